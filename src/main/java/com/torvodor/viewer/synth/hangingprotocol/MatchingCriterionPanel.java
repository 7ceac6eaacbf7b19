/*
 * Edits one hanging-protocol matching criterion as a single row of Swing controls and turns it
 * into a remote MatchingCriterion. The field combo box drives the row: itemStateChanged swaps in a
 * fitting operation combo box and shows the body-part combo, the month-range panel or the
 * free-text parameter, prefilling the text from the study when one is set. Picking the extra rule
 * entry in the field list opens a rule selector dialog and, on success, switches the row into rule
 * mode, where only the rule name shows and the add and close buttons act on the rule.
 * getMatchingCriterion reads whichever controls fit the current mode and field, and the owner
 * hears of every rule-mode change.
 */
package com.torvodor.viewer.synth.hangingprotocol;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.Study;
import com.torvodor.util.MatchingCriteria;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.remote.client.Field;
import com.torvodor.viewer.remote.client.MatchingCriterion;
import com.torvodor.viewer.remote.client.Operation;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.DraggablePanel;
import com.torvodor.viewer.synth.ui.common.RoundedTextField;
import com.torvodor.viewer.synth.ui.common.SimpleDocument;
import com.torvodor.viewer.synth.ui.rulesengine.RuleSelectorDialog;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.zennerel.rulesengine.Rule;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

/**
 * Listens only to the field combo box; the buttons get their own anonymous listeners.
 */
public class MatchingCriterionPanel extends DraggablePanel implements ItemListener
{
	/**
	 * Set as action commands on the buttons so listeners added through addActionListener can tell
	 * which of the two fired.
	 */
	public static final String ADD_MATCHING_CRITERION_COMMAND = "AddMatchingCriterion";
	public static final String REMOVE_MATCHING_CRITERION_COMMAND = "RemoveMatchingCriterion";
    /**
     * Appended as the last field entry; because the field list then mixes Field values with this
     * String, selections are compared with equals rather than cast.
     */
    private static final String itsRuleMenuItemText = "RULE...";

    /**
     * Holds the Field values for primary or comparison studies plus the rule entry, minus
     * ANATOMICAL_BODY_PART when there are no body parts.
     */
    private JComboBox itsFieldComboBox;
	/**
	 * Replaced by a new instance whenever the field changes, and each new one is added again at
	 * grid column 1.
	 */
	private JComboBox itsOperationComboBox;
	/**
	 * Shares grid columns 2 and 3 with the first parameter field; itemStateChanged keeps only one
	 * of them visible.
	 */
	private JComboBox itsBodyPartsComboBox;
	/**
	 * Month-range row shown only while STUDY_DATE is the selected field.
	 */
	private JPanel itsStudyDatePanel;

	private RoundedTextField itsParameter1TextField = new RoundedTextField(
        new SimpleDocument(), "", 32);
	private RoundedTextField itsParameter2TextField = new RoundedTextField(
        new SimpleDocument(), "", 32);
	/**
	 * Spans grid columns 0 to 3 over the field, operation and parameter controls and is visible
	 * only in rule mode.
	 */
	private RoundedTextField itsRuleNameTextField = new RoundedTextField(
        new SimpleDocument(), "", 16);
	
	/**
	 * Both month lists hold the strings "3" through "15", which getMatchingCriterion copies
	 * unchanged into value1 and value2.
	 */
	private JComboBox itsFromMonthComboBox;
	private JComboBox itsToMonthComboBox;

	/**
	 * Outside rule mode the panel's own handlers for these buttons return at once, so only
	 * listeners added through addActionListener act on them.
	 */
	private JButton itsCloseButton = WidgetFactory.getInstance().getJButton("-");
	private JButton itsAddButton = WidgetFactory.getInstance().getJButton("+");
	
	/**
	 * May be null; null or empty removes the body-part field from the field list.
	 */
	private final Set<String> itsBodyParts;
	private boolean itsIsPrimaryStudyCriterion;
	/**
	 * Source of the prefilled parameter text; when null, prefill is skipped or yields an empty
	 * string.
	 */
	private Study itsStudy;
    /**
     * Last non-rule field selection, restored when the rule dialog is dismissed outside rule mode.
     */
    private Object itsPreviousFieldSelection = null;
	/**
	 * Starts false and changes only through setRuleMode, which also updates the GUI and tells the
	 * owner.
	 */
	private boolean itsIsInRuleMode;
	// A hook back into the criteria panel that contains
	// this instance.
	private final CriterionPanelOwner itsOwner;

	private static final Logger itsLogger = Logger.getLogger(MatchingCriterionPanel.class);
	
	/**
	 * updateGui must follow initGui because it sets the visibility of the controls initGui
	 * creates.
	 */
	public MatchingCriterionPanel(
			Set<String> theBodyParts,
			boolean theIsPrimaryStudyCriterion,
			Study theStudy,
			CriterionPanelOwner theOwner)
	{
		super();
		itsOwner = theOwner;
		itsBodyParts = theBodyParts;
		itsIsPrimaryStudyCriterion = theIsPrimaryStudyCriterion;
		itsStudy = theStudy;

		initGui();
		updateGui();

		// JComboBox ignores a non-editable selection that is not in its list, so this has no
		// effect if EQUALS is absent from the initial operation list.
		itsOperationComboBox.setSelectedItem(MatchingCriteria.Operation.EQUALS);
	}
	
	/**
	 * value1 goes into the text field, the body-part combo and the from-month combo at once,
	 * because which of them getMatchingCriterion reads depends on the field; the combos ignore
	 * values outside their lists.
	 */
	public void setMatchingCriterion(MatchingCriteria.Field theField,
								     MatchingCriteria.Operation theOperation,
								     String theValue1,
			 						 String theValue2,
								     String theRuleName)
	{
		// Must come first: a changed field selection fires itemStateChanged, which swaps in a new
		// operation combo box and may prefill the text field, and the lines below overwrite both.
		itsFieldComboBox.setSelectedItem(theField);
		itsOperationComboBox.setSelectedItem(theOperation);
		itsParameter1TextField.setText(theValue1);
		itsBodyPartsComboBox.setSelectedItem(theValue1);
		itsFromMonthComboBox.setSelectedItem(theValue1);
		itsToMonthComboBox.setSelectedItem(theValue2);
		itsRuleNameTextField.setText(theRuleName);
        // A null or empty rule name leaves the mode as it is and does not leave rule mode.
        if (!StringUtils.isNullOrEmpty(theRuleName))
        {
            setRuleMode(true);
        }
	}
	
	/**
	 * In rule mode the result carries only the rule name; otherwise it carries the mapped field
	 * and operation and values taken from the control that matches the field, e.g. STUDY_DATE with
	 * "3" and "6" gives IS_OLDER, value1 "3", value2 "6".
	 */
	public MatchingCriterion getMatchingCriterion()
	{
		MatchingCriterion aCriterion = new MatchingCriterion();

        if (itsIsInRuleMode)
        {
            aCriterion.setRuleName(itsRuleNameTextField.getText());
        }
        else
        {
            aCriterion.setField(
				getRemoteField((MatchingCriteria.Field) itsFieldComboBox.getSelectedItem()));
			aCriterion.setOperation(
				getRemoteOperation((MatchingCriteria.Operation) itsOperationComboBox.getSelectedItem()));

			if (MatchingCriteria.Field.ANATOMICAL_BODY_PART.equals(
                itsFieldComboBox.getSelectedItem()))
			{
				Object abpSelected = itsBodyPartsComboBox.getSelectedItem();
				// An empty body-part list leaves no selection, which becomes an empty string.
				aCriterion.setValue1(abpSelected == null ? "" : abpSelected.toString());
			}
			else if (MatchingCriteria.Field.STUDY_DATE.equals(
                itsFieldComboBox.getSelectedItem()))
			{
				Object fromSelected = itsFromMonthComboBox.getSelectedItem();
				Object toSelected = itsToMonthComboBox.getSelectedItem();
				// Replaces the operation set above, since the operation combo box is hidden for
				// study dates.
				aCriterion.setOperation(getRemoteOperation(MatchingCriteria.Operation.IS_OLDER));
				aCriterion.setValue1(fromSelected == null ? "" : fromSelected.toString());
				aCriterion.setValue2(toSelected == null ? "" : toSelected.toString());
			}
			else
			{
				aCriterion.setValue1(itsParameter1TextField.getText());
				aCriterion.setValue2(itsParameter2TextField.getText());
			}
        }
		return aCriterion;
	}


    public boolean isInRuleMode()
    {
        return itsIsInRuleMode;
    }


	/**
	 * Builds every control, installs a six-column grid in which several controls share cells, and
	 * wires the buttons; each row keeps its own visibility rules in updateGui and
	 * itemStateChanged.
	 */
	private void initGui()
	{
		// Installed before any component is created, since Swing components take their UI delegate
		// when constructed.
		LookAndFeelManager.setSynthLookAndFeel();

		if(itsIsPrimaryStudyCriterion)
		{
			itsFieldComboBox = new JComboBox(MatchingCriteria.getPrimaryStudyFields());
		}
		else
		{
			itsFieldComboBox = new JComboBox(MatchingCriteria.getComparisonStudyFields());
		}
        // Added after the field list so the rule entry always comes last.
        itsFieldComboBox.addItem(itsRuleMenuItemText);

		itsOperationComboBox = new JComboBox(MatchingCriteria.getNonAbpOperations());

		// A null set yields an empty combo box instead of failing.
		itsBodyPartsComboBox = new JComboBox((itsBodyParts != null) ? itsBodyParts.toArray() : new String[0]);
		if (itsBodyPartsComboBox.getItemCount() > 0)
		{
			itsBodyPartsComboBox.setSelectedIndex(0);
		}

		if (itsBodyParts == null || itsBodyParts.size() == 0)
		{
			itsFieldComboBox.removeItem(MatchingCriteria.Field.ANATOMICAL_BODY_PART);
		}
        // Remember the current selection so that we can revert to it
        // if the user cancels the rule selector.
        itsPreviousFieldSelection = itsFieldComboBox.getSelectedItem();

		// Hidden until the body-part field is chosen.
		itsBodyPartsComboBox.setVisible(false);
		// Added only after the initial items and selections are set up, so building the lists does
		// not run itemStateChanged.
		itsFieldComboBox.addItemListener(this);

		GridBagLayout layout = new GridBagLayout();
		layout.rowWeights = new double[] {0.1};
		layout.rowHeights = new int[] {32};
		// Columns 2 and 3 take the extra width; the rest keep their minimum widths.
		layout.columnWeights = new double[] {0.0, 0.0, 0.1, 0.1, 0.0, 0.0};
		layout.columnWidths = new int[] {50, 50, 50, 50, 40, 40};
		setLayout(layout);

		add(itsFieldComboBox, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
		add(itsOperationComboBox, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
		// The parameter field, the body-part combo and the rule name below share cells, so
		// visibility decides which one shows.
		add(itsParameter1TextField, new GridBagConstraints(2, 0, 2, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
		add(itsBodyPartsComboBox, new GridBagConstraints(2, 0, 2, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
		add(itsRuleNameTextField, new GridBagConstraints(0, 0, 4, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
		add(itsCloseButton, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
		add(itsAddButton, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

		// Study date GUI stuff
		itsStudyDatePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
		itsStudyDatePanel.add(new JLabel("is older from"));
		// The month lists read as "is older from X to Y month" together with the labels around
		// them.
		itsFromMonthComboBox = new JComboBox(new String[] {"3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15"});
		itsToMonthComboBox = new JComboBox(new String[] {"3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15"});
		itsStudyDatePanel.add(itsFromMonthComboBox);
		itsStudyDatePanel.add(new JLabel("to"));
		itsStudyDatePanel.add(itsToMonthComboBox);
		itsStudyDatePanel.add(new JLabel("month"));
		itsStudyDatePanel.setVisible(false);
		itsFromMonthComboBox.setCursor(Cursor.getDefaultCursor());
		itsToMonthComboBox.setCursor(Cursor.getDefaultCursor());
		// Overlaps the operation and parameter columns; the operation combo is hidden while this
		// panel is shown.
		add(itsStudyDatePanel, new GridBagConstraints(1, 0, 2, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

		itsFieldComboBox.setCursor(Cursor.getDefaultCursor());
		itsOperationComboBox.setCursor(Cursor.getDefaultCursor());
		itsParameter1TextField.setCursor(Cursor.getDefaultCursor());
		itsParameter2TextField.setCursor(Cursor.getDefaultCursor());
		itsCloseButton.setCursor(Cursor.getDefaultCursor());
		itsAddButton.setCursor(Cursor.getDefaultCursor());
		itsBodyPartsComboBox.setCursor(Cursor.getDefaultCursor());
		itsRuleNameTextField.setCursor(Cursor.getDefaultCursor());
        
        // Rule name does not need to be editable.
        itsRuleNameTextField.setEditable(false);

		itsAddButton.setActionCommand(ADD_MATCHING_CRITERION_COMMAND);
		itsCloseButton.setActionCommand(REMOVE_MATCHING_CRITERION_COMMAND);
        // Both handlers run alongside any listener added through addActionListener for the same
        // click.
        itsAddButton.addActionListener(
            new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent theEvent)
                {
                    onAddButtonClick();
                }
            });
        itsCloseButton.addActionListener(
            new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent theEvent)
                {
                    onCloseButtonClick();
                }
            });

		// Fixed preferred size of 840 by 34 pixels for each row.
		this.setPreferredSize(new Dimension(840, 34));
	}
	
	/**
	 * Shows either the rule name alone or the field, operation and parameter controls; in non-rule
	 * mode the body-part combo and month panel keep the visibility itemStateChanged last gave
	 * them.
	 */
	private void updateGui()
	{
		itsRuleNameTextField.setVisible(itsIsInRuleMode);
		itsFieldComboBox.setVisible(!itsIsInRuleMode);
		itsOperationComboBox.setVisible(!itsIsInRuleMode);
		itsParameter1TextField.setVisible(!itsIsInRuleMode);
		itsParameter2TextField.setVisible(!itsIsInRuleMode);
        if (itsIsInRuleMode)
        {
            itsAddButton.setToolTipText("Select a different rule");
            itsCloseButton.setToolTipText("Revert to non-rule criteria");
            itsBodyPartsComboBox.setVisible(false);
            itsStudyDatePanel.setVisible(false);
        }
        else
        {
            itsAddButton.setToolTipText(null);
            itsCloseButton.setToolTipText(null);
        }
	}

	/**
	 * Exposed so the owning panel can reach the row's buttons directly.
	 */
	public JButton getAddButton()
	{
		return itsAddButton;
	}
	
	public JButton getCloseButton()
	{
		return itsCloseButton;
	}
    
    /**
     * Attaches the listener to both buttons instead of the panel; the action command tells add
     * from remove.
     */
    @Override
	public void addActionListener(ActionListener theListener)
	{
		itsAddButton.addActionListener(theListener);
		itsCloseButton.addActionListener(theListener);
	}

	/**
	 * Maps the local field enum to the remote one by explicit comparison, returning null for any
	 * value not tested here; theField must not be null, since equals is called on it.
	 */
	private Field getRemoteField(MatchingCriteria.Field theField)
	{
		if(theField.equals(MatchingCriteria.Field.STUDY_MODALITY))
			return Field.STUDY_MODALITY;
		if(theField.equals(MatchingCriteria.Field.STUDY_DESCRIPTION))
			return Field.STUDY_DESCRIPTION;
		if(theField.equals(MatchingCriteria.Field.ANATOMICAL_BODY_PART))
			return Field.ANATOMICAL_BODY_PART;
		if(theField.equals(MatchingCriteria.Field.STATION_NAME))
			return Field.STATION_NAME;
		if(theField.equals(MatchingCriteria.Field.STUDY_DATE))
			return Field.STUDY_DATE;
		if(theField.equals(MatchingCriteria.Field.AETITLE))
			return Field.AETITLE;
		if(theField.equals(MatchingCriteria.Field.INSTITUTION_NAME))
			return Field.INSTITUTION_NAME;
		if(theField.equals(MatchingCriteria.Field.SERIES_MODALITY))
			return Field.SERIES_MODALITY;
		if(theField.equals(MatchingCriteria.Field.SERIES_DESCRIPTION))
			return Field.SERIES_DESCRIPTION;
		return null;
	}
	
	/**
	 * Same explicit mapping for operations, returning null for any value not tested here.
	 */
	private Operation getRemoteOperation(MatchingCriteria.Operation theOperation)
	{
		if(theOperation.equals(MatchingCriteria.Operation.CONTAINS))
			return Operation.CONTAINS;
		if(theOperation.equals(MatchingCriteria.Operation.DOES_NOT_CONTAIN))
			return Operation.DOES_NOT_CONTAIN;
		if(theOperation.equals(MatchingCriteria.Operation.EQUALS))
			return Operation.EQUALS;
		if(theOperation.equals(MatchingCriteria.Operation.DOES_NOT_EQUAL))
			return Operation.DOES_NOT_EQUAL;
		if(theOperation.equals(MatchingCriteria.Operation.STARTS_WITH))
			return Operation.STARTS_WITH;
		if(theOperation.equals(MatchingCriteria.Operation.DOES_NOT_START_WITH))
			return Operation.DOES_NOT_START_WITH;
		if(theOperation.equals(MatchingCriteria.Operation.ENDS_WITH))
			return Operation.ENDS_WITH;
		if(theOperation.equals(MatchingCriteria.Operation.DOES_NOT_END_WITH))
			return Operation.DOES_NOT_END_WITH;
		if(theOperation.equals(MatchingCriteria.Operation.INCLUDES))
			return Operation.INCLUDES;
		if(theOperation.equals(MatchingCriteria.Operation.DOES_NOT_INCLUDE))
			return Operation.DOES_NOT_INCLUDE;
		if(theOperation.equals(MatchingCriteria.Operation.IS_OLDER))
			return Operation.IS_OLDER;
		if(theOperation.equals(MatchingCriteria.Operation.REGULAR_EXPRESSION))
			return Operation.REGULAR_EXPRESSION;
		return null;
	}

	/**
	 * Each selection change fires a DESELECTED and a SELECTED event; only the SELECTED one is
	 * handled.
	 */
	@Override
	public void itemStateChanged(ItemEvent e)
	{
		if(e.getStateChange() != ItemEvent.SELECTED)
			return;

		// Set again because this handler may create new combo boxes.
		LookAndFeelManager.setSynthLookAndFeel();

        Object aSelectedItem = itsFieldComboBox.getSelectedItem();
        if (aSelectedItem instanceof String &&
            itsRuleMenuItemText.equals(aSelectedItem))
        {
            ImageViewerContainer anImageViewerContainer = itsOwner.getImageViewerContainer();
            // Without a container or current frame the dialog cannot be parented, so nothing is
            // done.
            if (anImageViewerContainer != null &&
                anImageViewerContainer.getCurrentFrame() != null)
            {
                // Hide the field combo box popup before showing the modal dialog.
                itsFieldComboBox.hidePopup();

                // The privilege result is passed to the dialog along with the owner's frame and
                // base browser URL.
                boolean aCanManageRules = PreferenceManager.getInstance().hasPrivilege(
                    "re.managerules");
                RuleSelectorDialog aDialog = RuleSelectorDialog.showDialog(
                    anImageViewerContainer.getCurrentFrame(), Rule.Type.STUDY,
                    aCanManageRules, anImageViewerContainer.getBaseBrowserURL());
                // A status of 0 with a non-empty rule name counts as a chosen rule; anything else
                // falls through to the revert branch.
                if (aDialog.getStatus() == 0 &&
                    !StringUtils.isNullOrEmpty(aDialog.getSelectedRule()))
                {
                    itsRuleNameTextField.setText(aDialog.getSelectedRule());
                    setRuleMode(true);
                }
                else if (!itsIsInRuleMode)
                {
                    // Revert the field combo selection, but ensure not to
                    // recursively enter the combo box handling.
                    itsFieldComboBox.removeItemListener(this);
                    itsFieldComboBox.setSelectedItem(itsPreviousFieldSelection);
                    itsFieldComboBox.addItemListener(this);
                }
            }
        }
		else
		{
			// Only real field choices are remembered, so a cancelled rule dialog can return to
			// one.
			itsPreviousFieldSelection = aSelectedItem;
			if(MatchingCriteria.Field.ANATOMICAL_BODY_PART.equals(itsFieldComboBox.getSelectedItem()))
			{
				// The operation combo box is replaced, not refilled, so the previous operation
				// choice is lost and the new list's first item is selected.
				remove(itsOperationComboBox);
				itsOperationComboBox = new JComboBox(MatchingCriteria.getAbpOperations());
				itsBodyPartsComboBox.setVisible(true);
				// Selects the first body part when nothing is selected, so getMatchingCriterion
				// gets a value.
				if(itsBodyPartsComboBox.getSelectedItem() == null
				   && itsBodyPartsComboBox.getItemCount() > 0)
				{
					itsBodyPartsComboBox.setSelectedIndex(0);
				}
				itsParameter1TextField.setVisible(false);
				itsStudyDatePanel.setVisible(false);
				add(itsOperationComboBox,
					new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
				itsOperationComboBox.setCursor(Cursor.getDefaultCursor());
			}
			else if(MatchingCriteria.Field.STUDY_DATE.equals(itsFieldComboBox.getSelectedItem()))
			{
				// The study-date row needs no operation choice; getMatchingCriterion forces
				// IS_OLDER.
				itsOperationComboBox.setVisible(false);
				itsBodyPartsComboBox.setVisible(false);
				itsParameter1TextField.setVisible(false);
				itsStudyDatePanel.setVisible(false);
				itsStudyDatePanel.setVisible(true);
			}
			else if(MatchingCriteria.Field.SERIES_MODALITY.equals(itsFieldComboBox.getSelectedItem())
			      || MatchingCriteria.Field.SERIES_DESCRIPTION.equals(itsFieldComboBox.getSelectedItem())
			      || MatchingCriteria.Field.SERIES_NUMBER.equals(itsFieldComboBox.getSelectedItem()))
			{
				// Series fields get their own operation list, built the same way as the other
				// branches.
				remove(itsOperationComboBox);
				itsOperationComboBox = new JComboBox(MatchingCriteria.getSeriesOperations());
				itsBodyPartsComboBox.setVisible(false);
				itsParameter1TextField.setVisible(true);
				itsStudyDatePanel.setVisible(false);
				add(itsOperationComboBox,
					new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
				itsOperationComboBox.setCursor(Cursor.getDefaultCursor());

				if (MatchingCriteria.Field.SERIES_MODALITY.equals(itsFieldComboBox.getSelectedItem()))
				{
					// Prefills from the study's DICOM object using the given group and element
					// pair.
					setParameterText(0x0008, 0x0060);
				}
				else if (MatchingCriteria.Field.SERIES_DESCRIPTION.equals(itsFieldComboBox.getSelectedItem()))
				{
					setParameterText(0x0008, 0x0103);
				}
				else
				{
					// Series number
					setParameterText(0x0020, 0x0011);
				}
			}
			else
			{
				remove(itsOperationComboBox);
				itsOperationComboBox = new JComboBox(MatchingCriteria.getNonAbpOperations());
				itsBodyPartsComboBox.setVisible(false);
				itsParameter1TextField.setVisible(true);
				itsStudyDatePanel.setVisible(false);
				add(itsOperationComboBox,
					new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
				itsOperationComboBox.setCursor(Cursor.getDefaultCursor());

				if(MatchingCriteria.Field.STUDY_MODALITY.equals(itsFieldComboBox.getSelectedItem()))
				{
					setParameterText(0x0008, 0x0060);
				}
				else if(MatchingCriteria.Field.STUDY_DESCRIPTION.equals(itsFieldComboBox.getSelectedItem()))
				{
					setParameterText(0x0008, 0x1030);
				}
				else if(MatchingCriteria.Field.STATION_NAME.equals(itsFieldComboBox.getSelectedItem()))
				{
					setParameterText(0x0008, 0x1010);
				}
				else if(MatchingCriteria.Field.AETITLE.equals(itsFieldComboBox.getSelectedItem()))
				{
					// AE title and institution come from Study getters rather than from the DICOM
					// object.
					itsParameter1TextField.setText(itsStudy != null ? itsStudy.getStoringAETitle() : "");
				}
				else if(MatchingCriteria.Field.INSTITUTION_NAME.equals(itsFieldComboBox.getSelectedItem()))
				{
					itsParameter1TextField.setText(itsStudy != null ? itsStudy.getInstitution() : "");
				}
			}
		}
		// Lays the panel out again after components were removed, added or shown.
		validate();
	}

	/**
	 * A null study leaves the text unchanged; any exception is logged and the text is left as it
	 * was, with the tag printed in decimal, e.g. 0x0008 and 0x0060 log as "8:96".
	 */
	private void setParameterText(int theDicomTagGroup, int theDicomTagElement)
	{
		if(itsStudy != null)
		{
			try
			{
				itsParameter1TextField.setText(
						itsStudy.getDICOMObject().getString(theDicomTagGroup, theDicomTagElement));
			}
			catch (Exception e)
			{
				itsLogger.error("Unable to retrieve dicom tag value " + theDicomTagGroup +
					":" + theDicomTagElement, e);
			}
		}
	}

	/**
	 * Does nothing when the mode is unchanged, so the owner is only told of real changes.
	 */
	private void setRuleMode(boolean theRuleMode)
	{
		if (theRuleMode != itsIsInRuleMode)
		{
        	itsIsInRuleMode = theRuleMode;
			updateGui();
        	itsOwner.ruleModeChanged(this);
		}
	}


    /**
     * Handler for click on the close button; while in rule mode
     * it reverts to non-rule criteria.
     */
    protected void onCloseButtonClick()
    {
        if (!itsIsInRuleMode)
            return;
        // Selecting the first field may fire itemStateChanged, which replaces the operation combo
        // box, so resetting the operation afterwards acts on the new one.
        itsFieldComboBox.setSelectedIndex(0);
        itsOperationComboBox.setSelectedIndex(0);
        setRuleMode(false);
    }


    /**
     * Handler for click on the add button; while in rule mode
     * it lets the user select a different rule.
     */
    protected void onAddButtonClick()
    {
        // Outside rule mode the add action is left to listeners added through addActionListener.
        if (!itsIsInRuleMode)
            return;

        ImageViewerContainer anImageViewerContainer = itsOwner.getImageViewerContainer();
        boolean aCanManageRules = PreferenceManager.getInstance().hasPrivilege(
            "re.managerules");
        RuleSelectorDialog aDialog = RuleSelectorDialog.showDialog(
            anImageViewerContainer.getCurrentFrame(), Rule.Type.STUDY,
            aCanManageRules, anImageViewerContainer.getBaseBrowserURL());
        // A cancelled or empty choice keeps the current rule and stays in rule mode.
        if (aDialog.getStatus() == 0 &&
            !StringUtils.isNullOrEmpty(aDialog.getSelectedRule()))
        {
            itsRuleNameTextField.setText(aDialog.getSelectedRule());
        }
    }
}
