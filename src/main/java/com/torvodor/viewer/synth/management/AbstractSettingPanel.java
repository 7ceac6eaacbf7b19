/*
 * Builds a base settings panel: the title and a spinner label share the top row, a separator sits
 * in row 1, and a content panel supplied by setContentPanel takes row 2. The constructor also
 * creates a set of named actions. Their actionPerformed reads the clicked button's text and calls
 * overridable hooks that do nothing here, such as reset, apply, moveUp and reloadSettings. The
 * hide/show-defaults action flips a shared flag, reloads, and relabels its button. Helpers group
 * templates by type into row lists and bind a row filter text box to a table.
 */
package com.torvodor.viewer.synth.management;

import com.torvodor.viewer.synth.images.ImageLoader;
import com.torvodor.viewer.synth.management.model.NamedObjectRowData;
import com.torvodor.viewer.synth.ui.common.DataTableContainer;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.zennerel.pacs.services.TemplateDto;
import com.zennerel.pacs.services.TemplateDtoType;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.SwingConstants;

public abstract class AbstractSettingPanel extends JPanel
{
    private static final long serialVersionUID = -1055954391316772779L;

    public static final String DEFAULT_SOURCE = "Default";

    
    /**
     * The title of the panel
     */
    protected JLabel mCategoryTitle;

    
    /**
     * The panel for this setting panel
     */
    protected JPanel mSettingsPanel;
    
    
    /**
     * Created once in the constructor; it is bound to a table and search columns only when
     * createTableFilter is called.
     */
    private final TableRowFilterTextBox itsTableRowFilterTextBox;

    // The resting location of the spinner
    private JLabel itsSpinnerPanel;

    private ActionButton itsResetButton;
    private ActionButton itsPreferenceButton;
    private ActionButton itsPrivilegeButton;
    private ActionButton itsConfigurationButton;
    private ActionButton itsUpButton;
    private ActionButton itsDownButton;
    private ActionButton itsEditPreferenceButton;
    private ActionButton itsToggleButton;

    /**
     * Starts false (all settings shown); only the toggle action changes it, and subclasses read it
     * through isHideDefaultSettings().
     */
    private boolean isHideDefaultSettings = false;
    
    /**
     * The constructor
     * 
     * @param theTitle
     *            The title for the panel
     */
    public AbstractSettingPanel(String theTitle)
    {
        
        
    	// The empty settings panel created here is never added to the layout; setContentPanel
    	// replaces the reference and adds the real one.
    	mCategoryTitle = new JLabel();
        mSettingsPanel = new JPanel();
        itsTableRowFilterTextBox = new TableRowFilterTextBox();
    	
        // Set the layout for the panel
        setLayout(new GridBagLayout());

        // Set the constraints
        GridBagConstraints aGridBagConstraints = new GridBagConstraints();
        // One constraints object is reused and mutated for every add, so each later component
        // inherits whatever earlier steps left set; the title goes into cell (0,0) and fills it.
        aGridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        aGridBagConstraints.fill = GridBagConstraints.BOTH;
        aGridBagConstraints.weightx = 1;
        aGridBagConstraints.gridx = 0;
        aGridBagConstraints.gridy = 0;
        
        
        // Set the title
        mCategoryTitle.setText(theTitle);
        mCategoryTitle.setFont(new Font(mCategoryTitle.getFont().getFontName(), Font.BOLD,
                mCategoryTitle.getFont().getSize() + 1));
        mCategoryTitle.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // Add it to the base panel
        add(mCategoryTitle, aGridBagConstraints);

        // with spinner
        aGridBagConstraints.gridx = 0;
        // gridx and gridy are still 0, so the spinner label shares cell (0,0) with the title,
        // anchored to its top-right corner with a 20-pixel right inset.
        aGridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
        aGridBagConstraints.fill = GridBagConstraints.VERTICAL;
        aGridBagConstraints.weightx = 2;
        aGridBagConstraints.ipadx = 20;
        aGridBagConstraints.insets = new Insets(0, 0, 0, 20);
        itsSpinnerPanel = WidgetFactory.getInstance().getJLabel("    ");
        add(itsSpinnerPanel, aGridBagConstraints);

        // Put in spacing between the title and the settings panel
        aGridBagConstraints.gridy = 1;
        aGridBagConstraints.fill = GridBagConstraints.BOTH;
        add(new JSeparator(), aGridBagConstraints);
        // Reserves a 40x40 area for the spinner even though its text is only spaces.
        itsSpinnerPanel.setPreferredSize(new Dimension(40, 40));
        
        setBorder(BorderFactory.createEtchedBorder());
        
        // Runs last, after the layout is built; the actions are not attached to any button here,
        // and subclasses fetch them through the getters.
        createActionButton();
    }
    

    
    
    /**
     * Row 2 gets weighty 1, so the content absorbs the extra vertical space. A second call adds
     * another panel to the same cell without removing the first; mSettingsPanel then refers only
     * to the newest one.
     */
    public void setContentPanel(JPanel theContentPanel)
    {
        // Build the sub setting panel
        GridBagConstraints aGridBagConstraints = new GridBagConstraints();
        aGridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        aGridBagConstraints.fill = GridBagConstraints.BOTH;
        aGridBagConstraints.weightx = 1;
        aGridBagConstraints.gridy = 2;
        aGridBagConstraints.weighty = 1;
        mSettingsPanel = theContentPanel;
        add(mSettingsPanel, aGridBagConstraints);
    }

    

    /**
     * The up and down actions use the two-argument constructor to get arrow icons; the rest are
     * text-only.
     */
    private void createActionButton()
    {
        itsResetButton = new ActionButton(ActionName.RESET.getActionName());
        itsPreferenceButton = new ActionButton(ActionName.APPLY_PREFERENCE.getActionName());
        itsPrivilegeButton = new ActionButton(ActionName.APPLY_PRIVILEGE.getActionName());
        itsConfigurationButton = new ActionButton(ActionName.APPLY_CONFIGURATION.getActionName());
        itsUpButton = new ActionButton(ActionName.MOVE_UP.getActionName(), true);
        itsDownButton = new ActionButton(ActionName.MOVE_DOWN.getActionName(), false);
        itsEditPreferenceButton = new ActionButton(ActionName.EDIT_PREFERENCE.getActionName());
        itsToggleButton = new ActionButton(ActionName.HIDE_DEFAULTS.getActionName());
    }

    /**
     * The result always holds three keys, each with a list that may be empty; templates of any
     * other type are dropped and input order is kept. Example: [PREFERENCE a, CONFIGURATION b,
     * PREFERENCE c] gives PREFERENCE [a, c], CONFIGURATION [b], PRIVILEGE []. A null list throws
     * from the for-each loop.
     */
    protected static Map<TemplateDtoType, List<NamedObjectRowData>> createTemplateRows(List<TemplateDto> theAllTemplates)
    {
        Map<TemplateDtoType, List<NamedObjectRowData>> aTemplateTypeMap = new HashMap<TemplateDtoType, List<NamedObjectRowData>>(
                3);
        aTemplateTypeMap.put(TemplateDtoType.CONFIGURATION, new ArrayList<NamedObjectRowData>());
        aTemplateTypeMap.put(TemplateDtoType.PREFERENCE, new ArrayList<NamedObjectRowData>());
        aTemplateTypeMap.put(TemplateDtoType.PRIVILEGE, new ArrayList<NamedObjectRowData>());

        for (TemplateDto aTemplateDto : theAllTemplates)
        {
            if (aTemplateDto.getType() == TemplateDtoType.CONFIGURATION)
            {
                aTemplateTypeMap.get(TemplateDtoType.CONFIGURATION).add(new NamedObjectRowData(aTemplateDto));
            }
            else if (aTemplateDto.getType() == TemplateDtoType.PREFERENCE)
            {
                aTemplateTypeMap.get(TemplateDtoType.PREFERENCE).add(new NamedObjectRowData(aTemplateDto));
            }
            else if (aTemplateDto.getType() == TemplateDtoType.PRIVILEGE)
            {
                aTemplateTypeMap.get(TemplateDtoType.PRIVILEGE).add(new NamedObjectRowData(aTemplateDto));
            }
        }
        return aTemplateTypeMap;
    }

    /**
     * Returns a square whose side is the parent's smaller side, so an 800x600 parent gives
     * 600x600. It must only be called once the panel has a parent, because getParent() is
     * dereferenced directly.
     */
    @Override
    public Dimension getPreferredSize()
    {
        Container aContainer = getParent();
        // Square sized to the smaller side of the parent
        int aSize = Math.min(aContainer.getHeight(), aContainer.getWidth());
        Dimension aDimension = new Dimension(aSize, aSize);
        return aDimension;
    }

    
    /**
     * theIndices lists the table columns the filter text is matched against; the component name
     * gives the box a fixed identifier.
     */
    protected void createTableFilter(JTable theTable, int... theIndices)
    {
        itsTableRowFilterTextBox.setSearcherTable(theTable);
        itsTableRowFilterTextBox.setSearchColumnIndex(theIndices);
        itsTableRowFilterTextBox.setName("jTextBox_SettingsFilter");
    }

    public TableRowFilterTextBox getTableRowFilterTextBox()
    {
        return itsTableRowFilterTextBox;
    }

    public JLabel getSpinnerPanel()
    {
        return itsSpinnerPanel;
    }

    /**
     * Dispatch depends on the label of the button that fires it, not on which action instance it
     * is, so one handler serves every action.
     */
    protected class ActionButton extends AbstractAction
    {
        private static final long serialVersionUID = 1L;

        public ActionButton(String theName)
        {
            putValue(NAME, theName);
        }

        public ActionButton(String theName, boolean theFlag)
        {
            putValue(NAME, theName);
            // theFlag true selects the up arrow and false the down arrow; if the image resource is
            // not found, getImageIcon returns null and the action has no icon.
            ImageIcon anImageIcon = ImageLoader.getImageIcon(theFlag ? "upArrow.png" : "downArrow.png");
            putValue(SMALL_ICON, anImageIcon);
            // Stores a left horizontal text position for the arrow actions under the key that
            // DataTableContainer defines.
            putValue(DataTableContainer.HORIZONTALTEXTPOSITION, SwingConstants.LEFT);
        }

        @Override
        public void actionPerformed(ActionEvent theEvent)
        {
            // The event source must be a JButton, or the cast fails. Its current text is compared
            // case-insensitively with the ActionName labels, so renaming a label changes which
            // branch runs.
            String aButtonName = ((JButton) theEvent.getSource()).getText();

            if (ActionName.RESET.getActionName().equalsIgnoreCase(aButtonName))
            {
                reset();
            }
            else if (ActionName.APPLY_CONFIGURATION.getActionName().equalsIgnoreCase(aButtonName))
            {
                // The apply branches pass the button text itself, so apply receives, for example,
                // "Apply Preference" and must tell the save type apart from that string.
                apply(aButtonName);
            }
            else if (ActionName.APPLY_PREFERENCE.getActionName().equalsIgnoreCase(aButtonName))
            {
                apply(aButtonName);
            }
            else if (ActionName.APPLY_PRIVILEGE.getActionName().equalsIgnoreCase(aButtonName))
            {
                apply(aButtonName);
            }
            else if (ActionName.MOVE_UP.getActionName().equalsIgnoreCase(aButtonName))
            {
                moveUp();
            }
            else if (ActionName.MOVE_DOWN.getActionName().equalsIgnoreCase(aButtonName))
            {
                moveDown();
            }
            else if (ActionName.EDIT_PREFERENCE.getActionName().equalsIgnoreCase(aButtonName))
            {
                edit();
            }
            else if (ActionName.HIDE_DEFAULTS.getActionName().equalsIgnoreCase(aButtonName))
            {
                // The flag is flipped before reloadSettings so the reload sees the new state.
                // Relabelling the button to "Show All" makes the next click match the SHOW_ALL
                // branch, which flips the flag back and restores "Hide Defaults".
                isHideDefaultSettings = !isHideDefaultSettings;
                reloadSettings();
                ((JButton) theEvent.getSource()).setText(ActionName.SHOW_ALL.getActionName());
            }
            else if (ActionName.SHOW_ALL.getActionName().equalsIgnoreCase(aButtonName))
            {
                isHideDefaultSettings = !isHideDefaultSettings;
                reloadSettings();
                ((JButton) theEvent.getSource()).setText(ActionName.HIDE_DEFAULTS.getActionName());
            }

        }

    }

    /**
     * Each label is both the button text and the key that actionPerformed matches on; SHOW_ALL has
     * no action of its own and is reached only by relabelling the toggle button.
     */
    enum ActionName
    {
        RESET("Reset"), APPLY_CONFIGURATION("Apply Configuration"), APPLY_PREFERENCE("Apply Preference"), APPLY_PRIVILEGE(
                "Apply Privilege"), MOVE_UP("Move UP"), MOVE_DOWN("Move Down"), EDIT_PREFERENCE("Edit Preferences"), HIDE_DEFAULTS(
                "Hide Defaults"), SHOW_ALL("Show All");

        private String itsActionName;

        ActionName(String theActionName)
        {
            itsActionName = theActionName;
        }

        public final String getActionName()
        {
            return itsActionName;
        }
    }

    /**
     * Each hook below is a no-op here; subclasses override the ones whose buttons they show.
     */
    public void reset()
    {
    };

    public void apply(String theSaveType)
    {
    };

    public void moveUp()
    {
    };

    public void moveDown()
    {
    };

    public void edit()
    {
    };

    public void reloadSettings()
    {
    };

    protected ActionButton getResetButton()
    {
        return itsResetButton;
    }

    protected ActionButton getToggleButton()
    {
        return itsToggleButton;
    }

    protected ActionButton getPreferenceButton()
    {
        return itsPreferenceButton;
    }

    protected ActionButton getPrivilegeButton()
    {
        return itsPrivilegeButton;
    }

    protected ActionButton getConfigurationButton()
    {
        return itsConfigurationButton;
    }

    protected ActionButton getMoveUpButton()
    {
        return itsUpButton;
    }

    protected ActionButton getDownButton()
    {
        return itsDownButton;
    }

    protected ActionButton getEditPreferenceButton()
    {
        return itsEditPreferenceButton;
    }

    public boolean isHideDefaultSettings()
    {
        return isHideDefaultSettings;
    }
}
