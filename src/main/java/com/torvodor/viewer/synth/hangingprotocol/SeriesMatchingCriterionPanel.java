package com.torvodor.viewer.synth.hangingprotocol;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.presentation.hangingprotocol.model.MatchingCriterion;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.DraggablePanel;
import com.torvodor.viewer.synth.ui.common.RoundedTextField;
import com.torvodor.viewer.synth.ui.common.SimpleDocument;
import com.torvodor.viewer.synth.ui.rulesengine.RuleSelectorDialog;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.zennerel.rulesengine.Rule;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JComboBox;

import org.apache.log4j.Logger;

/**
 * Provides UI for displaying a {@link MatchingCriterion} for a Series matching rule.
 * This class is used by {@link PresentationStepPanel}.
 */
public class SeriesMatchingCriterionPanel extends DraggablePanel implements ItemListener
{
	public static final String ADD_SERIES_MATCHING_CRITERION_COMMAND = "AddSeriesMatchingCriterion";
	public static final String REMOVE_SERIES_MATCHING_CRITERION_COMMAND = "RemoveSeriesMatchingCriterion";
	
	private static final String itsRuleMenuItemText = "RULE...";
	private static final Logger itsLogger = Logger.getLogger(SeriesMatchingCriterionPanel.class);
	
	private final PresentationStepPanel.SeriesPresentationPanel itsOwner;
	
	private JComboBox itsNameComboBox;
	private JComboBox itsOperationComboBox;
	private Object itsPreviousNameSelection;	
	
	private ReadOnlyImageSet itsImageSet;
	
	private MatchingCriterion itsDefaultCriterion;
	
	// Hold the settings of the criterion as originally given.
	private MatchingCriterion itsOriginalCriterion;
	
	private RoundedTextField itsParameter1TextField;
	private RoundedTextField itsParameter2TextField;
	private RoundedTextField itsRuleNameTextField;
	
	private JButton itsCloseButton;
	private JButton itsAddButton;
	
	
	private boolean itsIsInRuleMode; //if true then the criterion is rule based
	
	
    /**
     * Constructor, creates the panel for the given MatchingCriterion with event listeners. 
     * @param theCriterion - default {@link MatchingCriterion}
     * @param theImageSet - {@link ReadOnlyImageSet} holding the series data
     * @param theOwner - {@link PresentationStepPanel.SeriesPresentationPanel} hosting this panel
     */
	public SeriesMatchingCriterionPanel(MatchingCriterion theCriterion, ReadOnlyImageSet theImageSet, PresentationStepPanel.SeriesPresentationPanel theOwner)
	{
		// This stays a blank MatchingCriterion when no criterion is given. The given criterion's
		// field, operation, value and rule name are copied into it only in the else branch.
		itsOriginalCriterion = new MatchingCriterion();
		itsParameter1TextField = new RoundedTextField(new SimpleDocument(), "", 16);
		itsParameter2TextField = new RoundedTextField(new SimpleDocument(), "", 16);
		itsRuleNameTextField = new RoundedTextField(new SimpleDocument(), "", 16);
		
		itsCloseButton = WidgetFactory.getInstance().getJButton("-");
		itsAddButton = WidgetFactory.getInstance().getJButton("+");
		itsIsInRuleMode = false;
		
		itsOwner = theOwner;
		itsImageSet = theImageSet;
		
		if(theCriterion==null)
		{
			//no criterion given, initialize a default MatchingCriterion
			itsDefaultCriterion = new MatchingCriterion();
			itsDefaultCriterion.setDefaultImageSet(itsImageSet);
			itsDefaultCriterion.setField(MatchingCriterion.Field.SERIES_DESCRIPTION);
			itsDefaultCriterion.setOperation(MatchingCriterion.Operation.CONTAINS);
			itsDefaultCriterion.setDefaultValue();
		}
		else
		{
			// The given criterion is used as is, not copied. Picking a new field in the combo box
			// calls setField and setDefaultValue on this same object.
			itsDefaultCriterion = theCriterion;
			
			//keep the original data
			itsOriginalCriterion.setField(theCriterion.getField());
			itsOriginalCriterion.setOperation(theCriterion.getOperation());
			itsOriginalCriterion.setValue(theCriterion.getValue());
			itsOriginalCriterion.setRuleName(theCriterion.getRuleName());
			
			//the panel is in rule mode if the criterion is rule based
			itsIsInRuleMode = theCriterion.isRuleBased();
		}
		
		// initGui must run first because it creates the combo boxes that updateGui uses.
		initGui();	//initialize the UI
		updateGui();	//update the UI
	}
	
	   /**
     * Reads the control on the panel and returns the object model.
     * @return MatchingCriterion
     */
	public MatchingCriterion getMatchingCriterion()
	{
		// The result is always a new object. In rule mode only the rule name is set; otherwise
		// only the field, operation and value from the controls are set.
		MatchingCriterion aCriterion = new MatchingCriterion();
		
		if(itsIsInRuleMode) //rule based
		{
			aCriterion.setRuleName(itsRuleNameTextField.getText());
		}
		else
		{
			//data
			aCriterion.setField( (MatchingCriterion.Field)itsNameComboBox.getSelectedItem() );
			aCriterion.setOperation( (MatchingCriterion.Operation)itsOperationComboBox.getSelectedItem() );
			aCriterion.setValue(itsParameter1TextField.getText());
		}
		return aCriterion;
	}
	
	
    /**
     * @return MatchingCriterion as originally given to the panel
     */
	public MatchingCriterion getOriginalMatchingCriterion()
	{
		return itsOriginalCriterion;
	}
	
	
    /**
     * if true then the criteria is rule based
     * @return true when in rule mode. 
     */
	public boolean isInRuleMode()
	{
		return itsIsInRuleMode;
	}

	
    /**
     * Constructs the panel and sets the controls. GUI initialization method
     */
    private void initGui()
    {
    	LookAndFeelManager.setSynthLookAndFeel();
    	
    	// Initialize controls data
    	itsNameComboBox = new JComboBox(MatchingCriterion.Field.values());
    	// The rule entry is appended after every Field value, so it is the only String in the
    	// list. itemStateChanged relies on this to tell it apart from a field.
    	itsNameComboBox.addItem(itsRuleMenuItemText);
    	// The listener is detached while the initial selection is applied later in initGui, so
    	// the default criterion's field and value are kept as given.
    	itsNameComboBox.addItemListener(this);
    	// This is the field restored when the rule entry is picked and the dialog gives no rule.
    	itsPreviousNameSelection = itsNameComboBox.getSelectedItem();
    	
    	itsOperationComboBox = new JComboBox(MatchingCriterion.Operation.values());
    	
    	// Set the UI layout of the control
    	GridBagLayout layout = new GridBagLayout();
    	// There are six columns. Column 3 is the only one with a non-zero weight, so it takes all
    	// the extra width.
    	layout.rowWeights = new double[] { 0.1 };
    	layout.rowHeights = new int [] { 32 };
    	layout.columnWeights = new double[] { 0.0, 0.0, 0.0, 0.1, 0.0, 0.0};
    	layout.columnWidths = new int [] {  10, 10, 10, 250, 10, 10};		
		setLayout(layout);
		
		add(itsNameComboBox,
				new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.EAST, GridBagConstraints.BOTH,
						new Insets(5, 5, 5, 5), 0, 0));		
		add(itsOperationComboBox,
				new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.EAST, GridBagConstraints.BOTH,
						new Insets(5, 5, 5, 5), 0, 0));		
		add(itsParameter1TextField,
				new GridBagConstraints(2, 0, 2, 1, 0.0, 0.0,
						GridBagConstraints.EAST, GridBagConstraints.BOTH,
						new Insets(5, 5, 5, 5), 0, 0));		
		// The rule name field spans columns 0 to 3, the same cells as the name box, operation box
		// and value field. updateGui shows only one of the two sets for the current mode.
		add(itsRuleNameTextField,
			      new GridBagConstraints(0, 0, 4, 1, 0.0, 0.0,
			    		  GridBagConstraints.EAST, GridBagConstraints.BOTH,
			              new Insets(5, 5, 5, 5), 0, 0));
		add(itsCloseButton, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.EAST, GridBagConstraints.BOTH,
				new Insets(5, 5, 5, 5), 0, 0));	
		add(itsAddButton, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.EAST, GridBagConstraints.BOTH,
				new Insets(5, 5, 5, 5), 0, 0));
		
		// Make sure that the controls use the default cursor 
		// (by default, the cursor over the DraggablePanel is 'MOVE'). 
		itsNameComboBox.setCursor(Cursor.getDefaultCursor());
		itsOperationComboBox.setCursor(Cursor.getDefaultCursor());
		itsParameter1TextField.setCursor(Cursor.getDefaultCursor());
		itsParameter2TextField.setCursor(Cursor.getDefaultCursor());
		itsRuleNameTextField.setCursor(Cursor.getDefaultCursor());
		itsCloseButton.setCursor(Cursor.getDefaultCursor());
		itsAddButton.setCursor(Cursor.getDefaultCursor());
		
		// Set additional per-control properties 
		itsRuleNameTextField.setEditable(false);
		itsAddButton.setActionCommand(ADD_SERIES_MATCHING_CRITERION_COMMAND);
		itsCloseButton.setActionCommand(REMOVE_SERIES_MATCHING_CRITERION_COMMAND);
		itsAddButton.addActionListener(new ActionListener() {
			@Override
		    public void actionPerformed(ActionEvent theEvent){
				onAddButtonClick();}});
		itsCloseButton.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent theEvent){
				onCloseButtonClick();}});

		
		// Set the UI elements using the values from the backing object model 
		if(itsDefaultCriterion!=null)
		{
			itsNameComboBox.removeItemListener(this);
			itsNameComboBox.setSelectedItem(itsDefaultCriterion.getField());
			itsNameComboBox.addItemListener(this);
			itsPreviousNameSelection = itsNameComboBox.getSelectedItem();
			itsNameComboBox.setName("JComboBox_SeriesMatchingCriteriaField");
			
			itsOperationComboBox.setSelectedItem(itsDefaultCriterion.getOperation());
			itsOperationComboBox.setName("JComboBox_SeriesMatchingCriteriaOperation");
			
			itsParameter1TextField.setText(itsDefaultCriterion.getValue());
			itsParameter1TextField.setName("roundedtextField_SeriesMatchingCriteriaText");
			
			itsRuleNameTextField.setText(itsDefaultCriterion.getRuleName());
		}
		
		// Set the default control size 
		setPreferredSize(new Dimension(100, 34));
    }

    
    /**
     * Update the visibility etc. of the controls on the GUI
     */
	private void updateGui()
	{
		itsRuleNameTextField.setVisible(itsIsInRuleMode);
		itsNameComboBox.setVisible(!itsIsInRuleMode);
		itsOperationComboBox.setVisible(!itsIsInRuleMode);
		itsParameter1TextField.setVisible(!itsIsInRuleMode);
		itsParameter2TextField.setVisible(!itsIsInRuleMode);
		
		if (itsIsInRuleMode)
		{
			itsAddButton.setToolTipText("Select a different rule");
			itsCloseButton.setToolTipText("Revert to non-rule criteria");
		} 
		else 
		{
			itsAddButton.setToolTipText(null);
			itsCloseButton.setToolTipText(null);
		}		
	}
	
    
    /**
     * The add button contains the '+' symbol
     * @return JButton
     */
	public JButton getAddButton()
	{
		return itsAddButton;
	}

	
    /**
     * The close button contains the '-' symbol
     * @return JButton
     */
	public JButton getCloseButton()
	{
		return itsCloseButton;
	}

	
    /**
     * Both buttons share the external listener. It tells them apart by the ADD and REMOVE action
     * commands set in initGui.
     */
    @Override
	public void addActionListener(ActionListener a)
	{
    	itsAddButton.addActionListener(a);
    	itsCloseButton.addActionListener(a);
	}
	
	   
    @Override
	public void itemStateChanged(ItemEvent e)
	{
    	// A selection change also fires a DESELECTED event for the old item. Skipping it handles
    	// each change once.
    	if (e.getStateChange() != ItemEvent.SELECTED)
			return;
    	
    	Object aSelectedItem = itsNameComboBox.getSelectedItem();
    	
    	if (aSelectedItem instanceof String && itsRuleMenuItemText.equals(aSelectedItem))
    	{
    		ImageViewerContainer anImageViewerContainer = itsOwner.getOwner().getOwner().getImageViewerContainer();
    		
    		if (anImageViewerContainer != null && anImageViewerContainer.getCurrentFrame() != null )
    		{
    			// The popup is closed before the modal dialog opens.
    			itsNameComboBox.hidePopup();
    			
    			boolean aCanManageRules = PreferenceManager.getInstance().hasPrivilege("re.managerules");
    			RuleSelectorDialog aDialog = RuleSelectorDialog.showDialog(
    					anImageViewerContainer.getCurrentFrame(),
    					Rule.Type.SERIES,
    					aCanManageRules,
    					anImageViewerContainer.getBaseBrowserURL());
    			
    			// Rule mode is entered only when the dialog returns status 0 with a non-empty rule
    			// name. Any other result leaves the current mode in place.
    			if (aDialog.getStatus() == 0 && !StringUtils.isNullOrEmpty(aDialog.getSelectedRule()))
    			{
    				itsIsInRuleMode = true;
    				itsRuleNameTextField.setText(aDialog.getSelectedRule());
    				updateGui();
    				itsOwner.ruleModeChanged(this);
    			}
    			else if (!itsIsInRuleMode)
    			{
    				// The listener is detached while the previous field is restored. Otherwise the
    				// restore would re-enter this handler and reapply that field's default value.
    				itsNameComboBox.removeItemListener(this);
    				itsNameComboBox.setSelectedItem(itsPreviousNameSelection);
    				itsNameComboBox.addItemListener(this);
    			}
    		}
    	}
		else
		{
			// Element just selected
			MatchingCriterion.Field anItem = (MatchingCriterion.Field)aSelectedItem;
			itsPreviousNameSelection = aSelectedItem;
			
			if(e.getItem()==anItem)
			{
				itsDefaultCriterion.setField(anItem);
				itsDefaultCriterion.setDefaultValue();				
			
				itsOperationComboBox.setSelectedItem(itsDefaultCriterion.getOperation());
				itsParameter1TextField.setText(itsDefaultCriterion.getValue());
			}
		}
	}


	/**
	 * reverts to non-rule criteria when in rule mode (the '-' button was clicked)
	 */
	protected void onCloseButtonClick()
	{
		// Outside rule mode this handler does nothing. The '-' click then reaches only listeners
		// registered through addActionListener.
		if (!itsIsInRuleMode)
			return;
		
		itsIsInRuleMode = false;
		
		if(itsDefaultCriterion!=null)
		{
			itsNameComboBox.setSelectedItem(itsDefaultCriterion.getField());
			itsOperationComboBox.setSelectedItem(itsDefaultCriterion.getOperation());
			itsParameter1TextField.setText(itsDefaultCriterion.getValue());
			
			// A rule-based criterion may have no field. In that case the first field and operation
			// are selected, which also applies that field's defaults through itemStateChanged.
			if (itsDefaultCriterion.getField() == null)
			{
				itsNameComboBox.setSelectedIndex(0);
				itsOperationComboBox.setSelectedIndex(0);
			}
		}
		
		updateGui();
		// The owner is told the mode changed so it can react to the switch back to plain criteria.
		itsOwner.ruleModeChanged(this);	// Notify the container that the rule mode has changed 
	}
	

	/**
	 * opens the 'rule selector' dialog when the user presses the '+' button
	 * the selected rule name is then stored in itsRuleNameTextField
	 */
	protected void onAddButtonClick()
	{
		// Outside rule mode the '+' click reaches only listeners registered through
		// addActionListener.
		if (!itsIsInRuleMode)
			return;	//+ button acts only in Rule Mode
		
		//in rule mode, pop the dialog (select a different rule)
		ImageViewerContainer anImageViewerContainer = itsOwner.getOwner().getOwner().getImageViewerContainer();
		boolean aCanManageRules = PreferenceManager.getInstance().hasPrivilege("re.managerules");
		RuleSelectorDialog aDialog = RuleSelectorDialog.showDialog(
				anImageViewerContainer.getCurrentFrame(),
				Rule.Type.SERIES,
				aCanManageRules,
				anImageViewerContainer.getBaseBrowserURL());

		// Any other dialog status keeps the current rule name.
		if (aDialog.getStatus() == 0)
		{
			//update with new rule name 
			itsRuleNameTextField.setText(aDialog.getSelectedRule());
		}
	}
}
