package com.torvodor.client.worklist.display;
import com.torvodor.client.worklist.display.ModalityCheckBoxList.CheckBoxListListener;
import com.torvodor.client.worklist.display.RadioButtonList.RadioButtonListListener;
import com.torvodor.lang.MutableInteger;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.TorvodorBrowser.TorvodorBrowserFocusListener;
import com.torvodor.viewer.app.TorvodorBrowser.TorvodorBrowserResizeListener;
import com.torvodor.viewer.model.WorkflowStatus;
import com.torvodor.viewer.synth.osc.ui.DateRangeQueryPanel;
import com.torvodor.viewer.synth.osc.ui.OSCQueryPageSearchPanel.BasicSearchCriteria;
import com.torvodor.viewer.synth.osc.ui.OSCQueryPageSearchPanel.ExtendedBasicSearchCriteria;
import com.torvodor.viewer.synth.osc.ui.OSCQueryPageSearchPanel.SearchCriteriaType;
import com.torvodor.viewer.synth.ui.common.AutoCompleteTextField;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class RealTimeStudyListPanel extends JPanel implements TorvodorBrowserFocusListener,
TorvodorBrowserResizeListener, CheckBoxListListener {

	private JPanel itsStudyCriteriaParent;

	/**
	 * Only read by the ortho sizing, together with a nonzero list box panel height.
	 */
	private boolean itsToChangeLayout = false;

	private Map<SearchCriteriaType, BasicSearchCriteria> itsTypeAndSearchCriteriaMap;
	private Map<Integer,  ExtendedBasicSearchCriteria> itsWorkflowStatusDimensionAndSearchCriteriaMap;

	private HashMap<SearchCriteriaType, Component> itsTypeAndWidgetMap;
	private Map<Integer,  Component> itsWorkflowStatusDimensionAndWidgetMap;

	private HashMap<SearchCriteriaType, JLabel> itsTypeAndLabelMap;

	private int itsParentWidth = 0;

	private final Dimension itsScreenSize;

	private HashMap<SearchCriteriaType, List<String>> itsSearchCriteriaHistory;

	private Vector<BasicSearchCriteria> itsStudySearchCriteria;

	private RtslActionListener itsRtslActionListener;

	private JPanel itsStudyCriteriaPanel;

	private DateRangeQueryPanel itsPatientStudyDatePanel;

	/**
	 * Static, so every instance of this panel shares one column count.
	 */
	private static int itsTextFieldsColumns;

	private JPanel itsListBoxPanel;

	private int itsTextFieldVisibiltyCount;

	private static int itsCheckBoxHeight; // ortho

	private class QCCriteriaActionListener implements RadioButtonListListener {

		public void notifyRadioButtonListChanged(String theSelectedValue) {

			// Selecting "Duplicate MRN" empties and disables the MRN field, and any other choice
			// enables it again. Each selection therefore re-enables whichever field the previous
			// choice had disabled.
			if(theSelectedValue.equalsIgnoreCase("Duplicate MRN")){
				onDuplicateMrnSelection(false);
			}
			else{
				onDuplicateMrnSelection(true);
			}
			// Same rule for the accession field: only "Blank/No Accession Number" empties and
			// disables it. Both comparisons ignore case.
			if(theSelectedValue.equalsIgnoreCase("Blank/No Accession Number")){
				onEmptyAccessionNumberSelection(false);
			}
			else{
				onEmptyAccessionNumberSelection(true);
			}	
		}

		private void onDuplicateMrnSelection(boolean isClear) {
			Component aAccessionInputComp = itsTypeAndWidgetMap
					.get(SearchCriteriaType.MRN);
			if (aAccessionInputComp instanceof AutoCompleteTextField) {
				AutoCompleteTextField aMrnTextField = (AutoCompleteTextField) aAccessionInputComp;
				changeVisibility(isClear, aMrnTextField);
			}
		}

	}

	
	/**
	 * True only enables the field and keeps its text. False empties the text before disabling, so
	 * a disabled field never holds a stale value.
	 */
	private void changeVisibility(boolean isClear, AutoCompleteTextField theTextField){
		if (isClear) {
			theTextField.setEnabled(isClear);
		} else {			
			
			theTextField.setText("");
			theTextField.setEnabled(isClear);
		}		
	}
	
	public void onEmptyAccessionNumberSelection(boolean isClear){
		Component aAccessionInputComp = itsTypeAndWidgetMap
				.get(SearchCriteriaType.ACCESSIONNUMBER);
		if (aAccessionInputComp instanceof AutoCompleteTextField) {
			AutoCompleteTextField aAccessionTextField = (AutoCompleteTextField) aAccessionInputComp;
			changeVisibility(isClear,aAccessionTextField);
		}
	}
	
	private void createRadioBoxList(BasicSearchCriteria theTmpSC,
			Vector<String> theList, String theTitle,
			String theDefaultSearchItem,
			boolean isAutoSortItemsInList) {
		RadioButtonList aRadioButtonList = new RadioButtonList(theList, false,
				6, theDefaultSearchItem, isAutoSortItemsInList);

		QCCriteriaActionListener aRadioButtonListListener = new QCCriteriaActionListener();
		aRadioButtonList.addRadioButtonListListener(aRadioButtonListListener);

		// set to default if needed
		if (!StringUtils.isNullOrEmpty(theTmpSC.getValue())) {
			// A stored value missing from the list falls back to the default item. A blank stored
			// value leaves the list untouched. When the default is null, nothing is selected.
			String aSelectedItem = theDefaultSearchItem;
			if (theList.contains(theTmpSC.getValue())) {
				aSelectedItem = theTmpSC.getValue();
			}
			if (aSelectedItem != null) {
				aRadioButtonList.refreshItemsInList(Arrays
						.asList(new String[] { aSelectedItem }));
			}
		}

		aRadioButtonList.setName("radioButtonList_"
				+ theTmpSC.getSearchCriteriaType().name());
		
		// Registering the widget replaces any earlier one for the same criteria type.
		itsTypeAndWidgetMap.put(theTmpSC.getSearchCriteriaType(),
				aRadioButtonList);
	}

	private void createCheckBoxListPanel(BasicSearchCriteria theTmpSC,
			Vector<String> theList, String theTitle) {
		// "Any" is the default, with no special item.
		createCheckBoxListPanel(theTmpSC, theList, theTitle, "Any", null);
	}

	private void createCheckBoxListPanel(BasicSearchCriteria theTmpSC,
			Vector<String> theList, String theTitle,
			String theDefaultSearchItem, String theSpecialSearchItem) {
		createCheckBoxListPanel(theTmpSC, theList, theTitle,
				theDefaultSearchItem, theSpecialSearchItem, false, true);
	}

	private void createCheckBoxListPanel(BasicSearchCriteria theTmpSC,
			Vector<String> theList, String theTitle,
			String theDefaultSearchItem, String theSpecialSearchItem,
			boolean isCheckBoxFunctionIsRadioButton,
			boolean isAutoSortItemsInList) {
		// The default item is passed both as the top item and as the default selection.
		createSeparatorCheckBoxList(theTmpSC, theList, theTitle,
				theDefaultSearchItem, theDefaultSearchItem,
				theSpecialSearchItem, isCheckBoxFunctionIsRadioButton,
				isAutoSortItemsInList, false);
	}

	private void createSeparatorCheckBoxList(BasicSearchCriteria theTmpSC,
			Vector<String> theList, String theTitle,
			String theDefaultTopItem, String theDefaultSelectItem,
			String theSpecialSearchItem,
			boolean isCheckBoxFunctionIsRadioButton,
			boolean isAutoSortItemsInList, boolean isSeparator) {
		CheckBoxList aCheckBoxList = new CheckBoxList(theList, false, 6,
				theDefaultTopItem, theDefaultSelectItem,
				theSpecialSearchItem, isCheckBoxFunctionIsRadioButton,
				isAutoSortItemsInList, null, isSeparator);

		// set default selected if needed
		if (!StringUtils.isNullOrEmpty(theTmpSC.getValue())) {
			String aSelectedItem = theDefaultSelectItem;
			if (theList.contains(theTmpSC.getValue())) {
				aSelectedItem = theTmpSC.getValue();
			}
			if (aSelectedItem != null) {
				aCheckBoxList.refreshItemsInList(Arrays
						.asList(new String[] { aSelectedItem }));
			}
		}

		aCheckBoxList.setName("checkBoxList_"
				+ theTmpSC.getSearchCriteriaType().name());
		itsTypeAndWidgetMap.put(theTmpSC.getSearchCriteriaType(),
				aCheckBoxList);
	}

	/**
	 * Workflow lists match the stored value against display names, not the list's own strings.
	 * They are registered in the separate integer-keyed map.
	 */
	private void createSeparatorCheckBoxList(
			ExtendedBasicSearchCriteria theExtendedSearchTmpSC,
			Vector<WorkflowStatus> theList, String theTitle,
			String theDefaultSearchItem, String theSpecialSearchItem,
			boolean isCheckBoxFunctionIsRadioButton,
			boolean isAutoSortItemsInList, boolean isSeparator) {
		WorkflowStatusCheckBoxList aCheckBoxList = new WorkflowStatusCheckBoxList(
				theList, false, 6, theDefaultSearchItem,
				theDefaultSearchItem, theSpecialSearchItem,
				isCheckBoxFunctionIsRadioButton, isAutoSortItemsInList,
				null, isSeparator);

		// set default if needed
		if (!StringUtils.isNullOrEmpty(theExtendedSearchTmpSC
				.getValue())) {
			String aSelectedItem = theDefaultSearchItem;
			// No break is needed, because every match yields the same stored value.
			for (WorkflowStatus stat : theList) {
				if (stat.getWorkFlowDisplayName().equals(
						theExtendedSearchTmpSC.getValue())) {
					aSelectedItem = theExtendedSearchTmpSC.getValue();
				}
			}
			if (aSelectedItem != null) {
				aCheckBoxList.refreshItemsInList(Arrays
						.asList(new String[] { aSelectedItem }));
			}
		}

		itsWorkflowStatusDimensionAndWidgetMap.put(
				theExtendedSearchTmpSC.getSearchCriteriaType(),
				aCheckBoxList);
	}

	/**
	 * This does nothing when the type has no criteria entry, so no widget or label is registered.
	 */
	private void createTextField(SearchCriteriaType sc) {
		// get sc
		BasicSearchCriteria aTmpSC = itsTypeAndSearchCriteriaMap.get(sc);

		if (aTmpSC != null) {

			// label
			JLabel label = WidgetFactory.getInstance().getJLabel(
					aTmpSC.getCriteriaName() + ":", SwingConstants.LEFT);

			// for ortho button mode change the label from "Custom1" to
			// "Body Part"
			if (isOrthoMode() == true
					&& label.getText().equalsIgnoreCase("Custom1:")) {
				label.setText("Body Part:");
			}

			// text field
			AutoCompleteTextField textField = new AutoCompleteTextField();
			// Below 1200 px of screen width the field prefers 150 px, otherwise 160. The 90 px
			// minimum lets the grid shrink it.
			int preferredWidth = itsScreenSize.width < 1200 ? 150
					: 160;
			textField.setPreferredSize(new Dimension(preferredWidth, 20));
			textField.setMinimumSize(new Dimension(90, 20));
			textField.setName("roundedtextField_" + sc.name());
			if (!StringUtils.isNullOrEmpty(aTmpSC.getValue())) {
				textField.setText(aTmpSC.getValue());
			}
			List<String> aUserInputsHistory = getUserInputHistoryList(aTmpSC
					.getSearchCriteriaType());
			textField.setAutoCompletionList(aUserInputsHistory);
			textField.addActionListener(itsRtslActionListener);

			// add to map
			itsTypeAndWidgetMap.put(sc, textField);
			itsTypeAndLabelMap.put(sc, label);
		}
	}

	/**
	 * Creates and stores an empty list the first time a type is asked for. Later calls for that
	 * type return the same stored list.
	 */
	protected List<String> getUserInputHistoryList(SearchCriteriaType theCriteriaType) {
		List<String> aListOfUserInputs = itsSearchCriteriaHistory
				.get(theCriteriaType);
		if (aListOfUserInputs == null) {
			aListOfUserInputs = new ArrayList<String>();
			itsSearchCriteriaHistory.put(theCriteriaType,
					aListOfUserInputs);
		}
		return aListOfUserInputs;
	}

	public void buildSearchCriteriaPanelBasedOnVisibility() {
			// The panel stays hidden while it is cleared and refilled, and is shown only at the
			// end. A half-built panel is never painted.
			itsStudyCriteriaPanel.setVisible(false);
			itsStudyCriteriaPanel.removeAll();
				
			// Ortho recounts visible text fields before placement, because the sizing below
			// depends on that count.
			if(isOrthoMode()){
				setTextFieldVisibiltyCount();
			}
			
			GridBagConstraints c = new GridBagConstraints();
			c.anchor = GridBagConstraints.LINE_START;
			c.insets = new Insets(0, 0, 0, 0);

			MutableInteger aGridX = new MutableInteger(0);
			MutableInteger aGridY = new MutableInteger(0);
			MutableInteger aCtrlVisible = new MutableInteger(0);

			int aNumColumns = itsTextFieldsColumns;

			BasicSearchCriteria aTmpSC = itsTypeAndSearchCriteriaMap
					.get(SearchCriteriaType.DATERANGE);

			// date field
			if (aTmpSC != null && (aTmpSC.isVisible() || aTmpSC.isTemporarilyVisible())) {
				if (!isOrthoMode()) {
					// The negative left inset pulls the date widget 5 px left of its cell.
					c.insets.set(0, -5, 0, 0);

					c.fill = GridBagConstraints.NONE;
					c.gridwidth = 1;
					c.gridx = 0;
					c.gridy = 0;
					aGridX.setValue(0);
					aGridY.setValue(1);
					aCtrlVisible.setValue(1);
					placeSearchCriteriaWidget(c, aGridX, aGridY,
							aNumColumns,
							SearchCriteriaType.DATERANGE);

				} else {
					c.gridx = 0;
					c.gridy = 0;
					c.insets.set(0, 0, 0, 5);
					itsStudyCriteriaPanel.add(
							new JLabel("Date Range:", SwingConstants.LEFT), c);
					c.gridx = 1;
					c.gridy = 0;
					c.gridwidth = 10;
					c.insets.set(0, -5, 0, 0);
					itsStudyCriteriaPanel.add(itsPatientStudyDatePanel, c);

					c.fill = GridBagConstraints.NONE;
					c.gridwidth = 1;
					c.gridx = 0;
					c.gridy = 0;

					aGridX.setValue(0);
					aGridY.setValue(1);
					aCtrlVisible.setValue(1);
				}
			}

			// date of birth field
			boolean isPlaceSearchCriteriaDateOfBirth = false;
			aTmpSC = itsTypeAndSearchCriteriaMap
					.get(SearchCriteriaType.DATEOFBIRTH);
			if (aTmpSC != null && (aTmpSC.isVisible() || aTmpSC.isTemporarilyVisible())) {
				isPlaceSearchCriteriaDateOfBirth = true;
			}

			// The placement order sets each widget's grid position, and it differs by mode.
			// Reordering these calls rearranges the panel.
			if (isOrthoMode()) {
				placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns,
						SearchCriteriaType.PATIENTNAME);
				if (isPlaceSearchCriteriaDateOfBirth)
					placeSearchCriteriaWidget(c, aGridX, aGridY,
							aNumColumns,
							SearchCriteriaType.DATEOFBIRTH);
				placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns,
						SearchCriteriaType.MRN);
				placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns,
						SearchCriteriaType.STUDYDESCRIPTION);
				placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns,
						SearchCriteriaType.CUSTOMTAG1);
				placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns,
						SearchCriteriaType.PHYSICIAN);
				placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns,
						SearchCriteriaType.ACCESSIONNUMBER);
				placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns,
						SearchCriteriaType.STATIONNAME);
			} else {
				if (isPlaceSearchCriteriaDateOfBirth)
					placeSearchCriteriaWidget(c, aGridX, aGridY,
							aNumColumns,
							SearchCriteriaType.DATEOFBIRTH);
				placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns,
						SearchCriteriaType.MRN);
				placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns,
						SearchCriteriaType.PATIENTNAME);
				placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns,
						SearchCriteriaType.PHYSICIAN);
				placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns,
						SearchCriteriaType.STUDYDESCRIPTION);
				placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns,
						SearchCriteriaType.ACCESSIONNUMBER);
				placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns,
						SearchCriteriaType.STATIONNAME);
				placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns,
						SearchCriteriaType.CUSTOMTAG1);
			}

			// Custom tags 2 to 10 follow in the same order in both modes.
			placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns,
					SearchCriteriaType.CUSTOMTAG2);
			placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns,
					SearchCriteriaType.CUSTOMTAG3);
			placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns,
					SearchCriteriaType.CUSTOMTAG4);
			placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns,
					SearchCriteriaType.CUSTOMTAG5);
			placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns,
					SearchCriteriaType.CUSTOMTAG6);
			placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns,
					SearchCriteriaType.CUSTOMTAG7);
			placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns,
					SearchCriteriaType.CUSTOMTAG8);
			placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns,
					SearchCriteriaType.CUSTOMTAG9);
			placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns,
					SearchCriteriaType.CUSTOMTAG10);

			// size the criteria panel for ortho mode
			if (isOrthoMode()) {				
				// Ortho sizing example: with a layout change pending and a list box panel of
				// nonzero height, a parent width of 1000 gives a width of 560 and the list box
				// panel's height. Otherwise the width is half the parent. The height is
				// itsCheckBoxHeight above 1000 px of parent width and 20 more at 1000 or below.
				if (itsStudyCriteriaParent != null && itsToChangeLayout
						&& itsListBoxPanel.getPreferredSize().height != 0) {
					itsStudyCriteriaPanel
							.setPreferredSize(new Dimension(
									(itsParentWidth / 2) + 60,
									itsListBoxPanel.getPreferredSize().height));
				} else if (itsStudyCriteriaParent != null) {

					if (itsTextFieldVisibiltyCount != 0) {
						itsStudyCriteriaPanel.setPreferredSize(new Dimension(
								(itsParentWidth / 2),
								itsParentWidth > 1000 ? itsCheckBoxHeight
										: itsCheckBoxHeight + 20));
					} else {
						// No visible text fields leaves only a 0 x 50 area for the criteria panel.
						itsStudyCriteriaPanel.setPreferredSize(new Dimension(0,
								50));
					}

				}

			}
			aGridY.setValue(aGridY.intValue() + 1);
			aGridX.setValue(0);
			
			notifyResizableListener(0);
			// The placeholder takes row 0 and spans 6 columns. Its wording depends on the mode.
			if (isAllSearchCriteriaInvisible()) {
					c.gridx = 0;
					c.gridy = 0;
					c.gridwidth = 6;
					c.insets.set(2, 20, 8, 20);
					JLabel addSearchCriteriaMsgLabel = (isOrthoMode())?WidgetFactory.getInstance().getJLabel(
							"(Please right click to add search criteria)",
							SwingConstants.CENTER):WidgetFactory.getInstance().getJLabel(
							"(Please click on the edit Button to add search criteria)",
							SwingConstants.CENTER);
					addSearchCriteriaMsgLabel
							.setName("label_QuickFilterAddCriteria_Message");
					itsStudyCriteriaPanel.add(addSearchCriteriaMsgLabel, c);
			}
			
			itsStudyCriteriaPanel.setVisible(true);			
	}

	/**
	 * Only isVisible counts here, not isTemporarilyVisible. A criterion that is only temporarily
	 * visible still leaves this returning true. Null entries are skipped, a null workflow map
	 * counts as empty, and empty collections give true.
	 */
	private boolean isAllSearchCriteriaInvisible() {
		for (BasicSearchCriteria tmpSC : itsStudySearchCriteria) {
			if (tmpSC != null && tmpSC.isVisible()) {
				return false;
			}
		}

		if (itsWorkflowStatusDimensionAndSearchCriteriaMap != null) {
			for (ExtendedBasicSearchCriteria tmpSC : itsWorkflowStatusDimensionAndSearchCriteriaMap
					.values()) {
				if (tmpSC != null && tmpSC.isVisible()) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Label goes right-aligned in the current column and the input in the next, leaving aGridX two
	 * columns past its start. The constraints keep FIRST_LINE_START and the last insets for any
	 * later use.
	 */
	private void placeCustomDateRangeforOrtho(GridBagConstraints c,
			MutableInteger aGridX, MutableInteger aGridY,
			MutableInteger aCtrlVisible, JLabel label,
			Component inputComp) {

		c.gridx = aGridX.intValue();
		c.gridy = aGridY.intValue();

		c.insets.set(0, 0, 5, 5);
		c.anchor = GridBagConstraints.LINE_END;

		itsStudyCriteriaPanel.add(label, c);

		aGridX.setValue(c.gridx + 1);
		c.gridx = aGridX.intValue();
		aGridX.setValue(c.gridx + 1);

		c.gridy = aGridY.intValue();

		c.insets.set(0, 5, 7, 0);
		c.anchor = GridBagConstraints.FIRST_LINE_START;

		itsStudyCriteriaPanel.add(inputComp, c);

		aCtrlVisible.setValue(1);

	}
	
}
