/*
 * Builds a form for editing a worklist definition's name, display flag, force-count flag, primary
 * dimension and two row-coloring choices, and writes the form back into a definition on request.
 * The constructor copies values from the given WorklistDefinition into the controls. It seeds the
 * two radio groups first from user preferences and then from the definition's own non-empty color
 * values, and only then calls initUI to lay everything out. saveData is the reverse path: it reads
 * every control into the definition passed to it. The two ButtonGroups are the state that links
 * the constructor, the two select methods and saveData.
 */
package com.torvodor.viewer.synth.ui.management.worklist.definition;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.rtwl.client.WorklistManagementService;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.synth.preferences.WorklistBaseColor;
import com.torvodor.viewer.synth.ui.common.FixedLengthSimpleDocument;
import com.torvodor.viewer.synth.ui.common.RoundedTextField;
import com.torvodor.viewer.util.SwingUtils;
import com.zennerel.util.MappedValue;
import com.zennerel.worklist.definition.StatusDimension;
import com.zennerel.worklist.definition.WorklistDefinition;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Edit panel for top-level worklist properties: name, display in list, force count,
 * primary dimension and row coloring.
 */

public class WorklistPropertiesEditPanel extends JPanel {

    private static final long serialVersionUID = -346046289381108178L;
    private final RoundedTextField nameField;
    private final JCheckBox displayInListCheck;
    private final JCheckBox forceCountCheck;
    private JRadioButton itsGreyAsBaseColor;

    private JRadioButton itsPrimaryDimensionAsBaseColor;
    private JRadioButton itsOrderPriorityAsBaseColor;
    private JRadioButton itsDueInAsBaseColor;
    private JRadioButton itsYesColumnCanShowTheirOwnColor;
    private JRadioButton itsNoColumnCanShowTheirOwnColor;
    private final JComboBox<MappedValue> primaryDimensionCombo;

    /**
     * After construction exactly one of the four base-color buttons is selected, because
     * selectBaseColorProperty's final else always selects one; saveData relies on this when it
     * reads getSelection().
     */
    ButtonGroup colorButtonGroup = new ButtonGroup();
    /**
     * selectOwnColorProperty's else branch likewise guarantees that one of the two own-color
     * buttons is selected from construction onward, which saveData needs.
     */
    ButtonGroup columnColorGroupButton = new ButtonGroup();

    public WorklistPropertiesEditPanel(WorklistManagementService service, WorklistDefinition worklist){
        nameField          = new RoundedTextField(new FixedLengthSimpleDocument(64), worklist.getName(), 20);

        displayInListCheck = new JCheckBox();
        displayInListCheck.setName("JCheckBox_DisplayInList");
        displayInListCheck.setSelected(worklist.isEnabled());
        
        forceCountCheck = new JCheckBox();
        forceCountCheck.setName("JCheckBox_ForceCount");
        forceCountCheck.setSelected(worklist.isForceCount());

        // Only dimensions flagged for display become combo items, and the saved primary dimension
        // is remembered only if it is among them; a saved dimension that is hidden or unknown
        // falls back to the first item.
        ArrayList<MappedValue> dims = new ArrayList<MappedValue>();
        StatusDimension dimension = null;
        for(StatusDimension dim: service.getDictionary().getDimensions()){
            if(dim.isDisplayInUI()){
                dims.add(dim);
                if(dim.getDimId()==worklist.getPrimaryDimensionID()){
                    dimension = dim; // record this selected dimension
                }
            }
        }
        primaryDimensionCombo = new JComboBox<MappedValue>(dims.toArray(new MappedValue[dims.size()]));
        primaryDimensionCombo.setName("JComboBox_PrimaryDimension");
        // When nothing matched, the first visible dimension is shown, so a later saveData writes
        // that item's ID in place of the previously stored one.
        if(dimension==null){
            primaryDimensionCombo.setSelectedIndex(0); // select default
        }else{
            primaryDimensionCombo.setSelectedItem(dimension); // select saved value
        }
        
        // Each button's action command is its enum constant's toString(), which is the string
        // saveData stores and the select methods compare against; the button label is a separate
        // display string.
        itsGreyAsBaseColor = new JRadioButton(WorklistBaseColor.WorklistColorProperty.GREY.getBaseColorString()); //$NON-NLS-1$
        itsGreyAsBaseColor.setActionCommand(WorklistBaseColor.WorklistColorProperty.GREY.toString());
        itsGreyAsBaseColor.setName("jRadioButton_GreyColor");

        itsPrimaryDimensionAsBaseColor = new JRadioButton(WorklistBaseColor.WorklistColorProperty.PRIMARY.getBaseColorString()); //$NON-NLS-1$
        itsPrimaryDimensionAsBaseColor.setActionCommand(WorklistBaseColor.WorklistColorProperty.PRIMARY.toString());
        itsPrimaryDimensionAsBaseColor.setName("jRadioButton_PrimaryDimension");

        itsOrderPriorityAsBaseColor = new JRadioButton(WorklistBaseColor.WorklistColorProperty.ORDERPRIORITY.getBaseColorString());
        itsOrderPriorityAsBaseColor.setActionCommand(WorklistBaseColor.WorklistColorProperty.ORDERPRIORITY.toString());
        itsOrderPriorityAsBaseColor.setName("jRadioButton_OrderPriority");

        itsDueInAsBaseColor = new JRadioButton(WorklistBaseColor.WorklistColorProperty.DUEIN.getBaseColorString());
        itsDueInAsBaseColor.setActionCommand(WorklistBaseColor.WorklistColorProperty.DUEIN.toString());
        itsDueInAsBaseColor.setName("jRadioButton_DueIn");

        itsYesColumnCanShowTheirOwnColor = new JRadioButton(WorklistBaseColor.WorklistOwnColorProperty.Y.getOwnColorStringValue()); //$NON-NLS-1$
        itsYesColumnCanShowTheirOwnColor.setActionCommand(WorklistBaseColor.WorklistOwnColorProperty.Y.toString());
        itsYesColumnCanShowTheirOwnColor.setName("jRadioButton_ShowOwnColor_Yes");

        itsNoColumnCanShowTheirOwnColor = new JRadioButton(WorklistBaseColor.WorklistOwnColorProperty.N.getOwnColorStringValue()); //$NON-NLS-1$
        itsNoColumnCanShowTheirOwnColor.setActionCommand(WorklistBaseColor.WorklistOwnColorProperty.N.toString());
        itsNoColumnCanShowTheirOwnColor.setName("jRadioButton_ShowOwnColor_No");

        colorButtonGroup.add(itsGreyAsBaseColor);
        colorButtonGroup.add(itsPrimaryDimensionAsBaseColor);
        colorButtonGroup.add(itsOrderPriorityAsBaseColor);
        colorButtonGroup.add(itsDueInAsBaseColor);

        columnColorGroupButton.add(itsYesColumnCanShowTheirOwnColor);
        columnColorGroupButton.add(itsNoColumnCanShowTheirOwnColor);
        
        // Preferences are applied first and the worklist's own settings second, so the definition
        // wins whenever it has a value; for example, a preference of GREY with an empty worklist
        // base color leaves Grey selected, while a worklist base color of DUEIN then switches the
        // selection to Due In.
        String aWorklistBaseValue = PreferenceManager.getInstance().getPreference(
                "worklistBaseColor", WorklistBaseColor.WorklistColorProperty.PRIMARY.toString());
        selectBaseColorProperty(aWorklistBaseValue);
        
        String aWorklistOwnValue = PreferenceManager.getInstance().getPreference(
                "worklistOwnColor", WorklistBaseColor.WorklistOwnColorProperty.N.getOwnColorStringValue());
        SelectOwnColorProperty(aWorklistOwnValue);
        
        if(!StringUtils.isNullOrEmpty(worklist.getBaseColor())){
        	selectBaseColorProperty(worklist.getBaseColor());
        }
        
        if(!StringUtils.isNullOrEmpty(worklist.getOwnColor())){
        	SelectOwnColorProperty(worklist.getOwnColor());
        }
        
        // Layout comes last, so every control it places is already built and has its initial
        // selection.
        initUI();
    }

    /**
     * Lays out five label-and-control rows in a GridBagLayout, with labels in column 0 and
     * controls in column 1. Row 4 holds a nested panel that stacks the base-color group above the
     * own-color group. The grid is placed at the top of this panel's BorderLayout, so any extra
     * height stays empty below it.
     */
    private void initUI() {

        setLayout(new BorderLayout());
        JPanel p = new JPanel(new GridBagLayout());
        p.setName("jPanel_WorklistEditPanel");
        
        p.add(new JLabel("Worklist Name"), getGridConstants(true,0,0));
        p.add(nameField, getGridConstants(false,1,0));

        p.add(new JLabel("Display in List"), getGridConstants(true,0,1));
        p.add(displayInListCheck, getGridConstants(false,1,1));

        p.add(new JLabel("Force Count"), getGridConstants(true,0,2));
        p.add(forceCountCheck, getGridConstants(false,1,2));

        p.add(new JLabel("Primary Dimension"), getGridConstants(true,0,3));
        p.add(primaryDimensionCombo, getGridConstants(false,1,3));

        p.add(new JLabel("Row Coloring"), getGridConstants(true,0,4));

        JPanel aTopPanel = new JPanel(); 
        aTopPanel.setBorder(BorderFactory.createTitledBorder("Base Color"));
	    aTopPanel.setLayout(new BoxLayout(aTopPanel, BoxLayout.Y_AXIS));
	    aTopPanel.add(Box.createRigidArea(new Dimension(5, 8)));
	    aTopPanel.add(itsGreyAsBaseColor);
	    aTopPanel.add(Box.createRigidArea(new Dimension(5, 0)));
	    aTopPanel.add(itsPrimaryDimensionAsBaseColor);
	    aTopPanel.add(Box.createRigidArea(new Dimension(5, 0)));
	    aTopPanel.add(itsOrderPriorityAsBaseColor);
	    aTopPanel.add(Box.createRigidArea(new Dimension(5, 0)));
	    aTopPanel.add(itsDueInAsBaseColor); 
	    SwingUtils.alignHorizontalAllComponents(aTopPanel,0); 
	    
        JPanel aBottonPanel = new JPanel(); 
        aBottonPanel.setBorder(BorderFactory.createTitledBorder("Columns Show Their Own Color"));
        aBottonPanel.setLayout(new BoxLayout(aBottonPanel, BoxLayout.Y_AXIS));
        aTopPanel.add(Box.createRigidArea(new Dimension(5, 8)));
        aBottonPanel.add(itsYesColumnCanShowTheirOwnColor);
        aBottonPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        aBottonPanel.add(itsNoColumnCanShowTheirOwnColor); 
        SwingUtils.alignHorizontalAllComponents(aBottonPanel,0); 
	    
        JPanel aWorklistBaseColorPanel = new JPanel(new BorderLayout());
        aWorklistBaseColorPanel.add(aTopPanel, BorderLayout.NORTH);
        aWorklistBaseColorPanel.add(aBottonPanel, BorderLayout.SOUTH);
        JPanel aPanel = new JPanel();
        aPanel.setBorder(BorderFactory.createEtchedBorder());
        aPanel.add(aWorklistBaseColorPanel);
        p.add(aPanel, getGridConstants(false,1,4));
        add(p,BorderLayout.PAGE_START);

        SwingUtils.alignHorizontalAllComponents(this, 0);
    }

    /**
     * Builds the constraints for one grid cell. Callers pass true for label cells, which then
     * stretch horizontally and get 95 pixels of extra internal width; control cells keep their
     * preferred size. All cells share the same insets, weight and west anchor, so both columns
     * line up on the left.
     */
    private GridBagConstraints getGridConstants(boolean fill, int x, int y) {
        GridBagConstraints c = new GridBagConstraints();
        if (fill) {
            c.fill = GridBagConstraints.HORIZONTAL;
            c.ipadx = 95;
        }
        c.gridx = x;
        c.gridy = y;
        c.insets = new Insets(5, 8, 5, 10);
        c.weightx = 1.0;
        c.anchor = GridBagConstraints.WEST;
        return c;
    }

    /**
     * Writes the controls into the given definition. An empty name throws before any setter runs,
     * which leaves the definition unchanged; only a zero-length name is refused, because the check
     * looks at length alone.
     */
    public void saveData(WorklistDefinition worklist) {
        if (nameField.getText().length() == 0) {
            throw new RuntimeException("Worklist name not specified");
        }
        worklist.setName(nameField.getText());
        worklist.setEnabled(displayInListCheck.isSelected());
        worklist.setForceCount(forceCountCheck.isSelected());
        
        
        // The cast requires the selected item's ID to be an Integer object.
        worklist.setPrimaryDimensionID((Integer)((MappedValue)primaryDimensionCombo.getSelectedItem()).getId());
        // What gets stored is the action command, the enum constant's toString(); the next
        // constructor run passes it back through selectBaseColorProperty to restore the choice.
        worklist.setBaseColor(colorButtonGroup.getSelection().getActionCommand()); 
        worklist.setOwnColor(columnColorGroupButton.getSelection().getActionCommand()); 
    }
    
    /**
     * Matches case-insensitively against GREY, ORDERPRIORITY and DUEIN. Anything else, including
     * null or an unrecognised string, selects Primary Dimension, so a call always leaves one
     * base-color button selected.
     */
    public void selectBaseColorProperty(String theBaseColor){
        if(WorklistBaseColor.WorklistColorProperty.GREY.toString().equalsIgnoreCase(theBaseColor)){
            itsGreyAsBaseColor.setSelected(true);
        }else if(WorklistBaseColor.WorklistColorProperty.ORDERPRIORITY.toString().equalsIgnoreCase(theBaseColor)){
            itsOrderPriorityAsBaseColor.setSelected(true);
        }else if(WorklistBaseColor.WorklistColorProperty.DUEIN.toString().equalsIgnoreCase(theBaseColor)){
            itsDueInAsBaseColor.setSelected(true);
        }else{
            itsPrimaryDimensionAsBaseColor.setSelected(true);
        }
    }

    /**
     * Only a case-insensitive match with N's toString() selects No; every other value, null
     * included, selects Yes.
     */
    public void SelectOwnColorProperty(String theOwnColor){
        if(WorklistBaseColor.WorklistOwnColorProperty.N.toString().equalsIgnoreCase(theOwnColor)){
        	itsNoColumnCanShowTheirOwnColor.setSelected(true);
        }else{
        	itsYesColumnCanShowTheirOwnColor.setSelected(true);
        }
    }
    
    /**
     * Reads the live text field, so the result includes unsaved edits and is not checked for
     * emptiness.
     */
    public String getWorklistName() {
        return nameField.getText();
    }
}
