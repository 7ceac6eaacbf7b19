package com.torvodor.viewer.synth.osc.ui;

import com.torvodor.client.utilities.CustomUILabels;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.StatusPreference;
import com.torvodor.preferences.model.StatusPreferences;
import com.torvodor.viewer.app.TorvodorBrowser;
import com.torvodor.viewer.command.app.PreferenceMenu;
import com.torvodor.viewer.customtag.CustomTagConfigurationManager;
import com.torvodor.viewer.model.WorkflowStatus;
import com.torvodor.viewer.remote.client.TeachingTag;
import com.torvodor.viewer.remote.client.TeachingTagMetadata;
import com.torvodor.viewer.synth.osc.model.StudyQueryResultTableModel;
import com.torvodor.viewer.synth.ui.common.DynamicSplitPane;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.prefs.PreferenceChangeListener;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

/**
 * Search page that holds the query criteria and the result table, both set up from preferences; it
 * also listens for actions, preference and property changes, and browser focus.
 */
public class OSCQueryPageSearchPanel extends JPanel implements ActionListener, OSCActionCommandListener,
		PreferenceChangeListener, PropertyChangeListener,
		TorvodorBrowser.TorvodorBrowserFocusListener {

	/**
	 * CUSTOM is matched against preference strings through toString, so renaming a constant stops
	 * a stored range from matching.
	 */
	public static enum DateRangeType {
		LASTXHOURS, LASTXDAYS, LAST6MONTHS, LAST12MONTHS, YESTERDAY, THISMONTH,
		LASTMONTH, THISYEAR, LASTYEAR, CUSTOM, NORESTRICTION, TODAY
	};

	// List of Other Criterias
	private Vector<BasicSearchCriteria> itsOtherSearchCriteria;

	// List of Study criterias
	private Vector<BasicSearchCriteria> itsStudySearchCriteria;

	/* Used to store Date Range values */
	private Vector<DateRange> itsDateRange;

	// List of PatientIdIssuer for this Node
	private Vector<String> itsPtIDIssuerList;

	// List of modalities for this Node
	private Vector<String> itsModalityList;

	private Vector<BasicSearchCriteria> itsListSearchCriteria;

	private HashMap<SearchCriteriaType, BasicSearchCriteria> itsTypeAndSearchCriteriaMap;

	private HashMap<SearchCriteriaType, List<String>> itsSearchCriteriaHistory;

	private HashMap<String, TeachingTagMetadata> itsTeachingTagValues;

	private HashMap<String, List<String>> itsTeachingTagHistory;

	private String itsServerURL;

	// Vector members to store most basic preferences
	private Vector<String> itsDateRangeListProperty;

	private Vector<String> itsStudySearchCriteriaAvailabilityProperty;

	private Vector<String> itsModalityListProperty;

	private Vector<String> itsPtIDIssuerListProperty;

	private Vector<String> itsStudyStatusList;

	private Vector<String> itsStudyStatusProperty;

	private Map<Integer, List<WorkflowStatus>> itsWorkflowStatusDimensionAndStatusesMap;

	private Vector<String> itsStudySearchCriteriaVisibilityPreference;

	private Vector<String> itsStudySearchCriteriaVisibleButNotAvailable;

	private List<TeachingTag> itsAvailableTeachingTags = null;

	private Vector<TeachingTag> itsVisibleTeachingTags = null;

	private Vector<DateRange> itsTeachingTagDateRange;

	private DynamicSplitPane itsSplitPane;

	private JPanel itsSearchAndMessagePanel;

	private JLabel addSearchCriteriaMsgLabel;

	private StudyQueryResultTableModel itsQueryResultDataModel;

	private StudyQueryResultTable itsQueryResultTable;

	/**
	 * Builds the search criteria, date ranges, value lists and result table from the preference
	 * vectors and the teaching tag list, which must all be non-null beforehand. Each criterion is
	 * also stored in itsTypeAndSearchCriteriaMap under its type, one per type.
	 */
	private void initModel() {
		Vector<String> aCustomTagList = new Vector<String>();
		// A null map leaves the custom tag list empty. The same list feeds both the result table
		// model and the custom tag criteria.
		Map<String, String> itsCustomTagMap = CustomTagConfigurationManager
				.getInstance().getCustomTagDisplayName();
		if (itsCustomTagMap != null) {
			aCustomTagList.addAll(itsCustomTagMap.values());
		}
		itsTypeAndSearchCriteriaMap = new HashMap<SearchCriteriaType, BasicSearchCriteria>();
		itsOtherSearchCriteria = new Vector<BasicSearchCriteria>();
		// These criteria are created on every node, whatever the availability preference says.
		// "Recently Modified Patients" defaults to 10.
		BasicSearchCriteria aSearchCriteria = new BasicSearchCriteria(
				"Date Range", SearchCriteriaType.DATERANGE, "");
		itsOtherSearchCriteria.addElement(aSearchCriteria);
		itsTypeAndSearchCriteriaMap.put(SearchCriteriaType.DATERANGE,
				aSearchCriteria);

		aSearchCriteria = new BasicSearchCriteria("Start Date",
				SearchCriteriaType.STARTDATE, "");
		itsOtherSearchCriteria.addElement(aSearchCriteria);
		itsTypeAndSearchCriteriaMap.put(SearchCriteriaType.STARTDATE,
				aSearchCriteria);
		aSearchCriteria = new BasicSearchCriteria("End Date",
				SearchCriteriaType.ENDDATE, "");
		itsOtherSearchCriteria.addElement(aSearchCriteria);
		itsTypeAndSearchCriteriaMap.put(SearchCriteriaType.ENDDATE,
				aSearchCriteria);

		aSearchCriteria = new BasicSearchCriteria("Search Type",
				SearchCriteriaType.SEARCHTYPE, "");
		itsOtherSearchCriteria.addElement(aSearchCriteria);
		itsTypeAndSearchCriteriaMap.put(SearchCriteriaType.SEARCHTYPE,
				aSearchCriteria);

		aSearchCriteria = new BasicSearchCriteria("Recently Modified Patients",
				SearchCriteriaType.RECENTPATIENTS, "10");
		itsOtherSearchCriteria.addElement(aSearchCriteria);
		itsTypeAndSearchCriteriaMap.put(SearchCriteriaType.RECENTPATIENTS,
				aSearchCriteria);

		itsStudySearchCriteria = new Vector<BasicSearchCriteria>();
		itsListSearchCriteria = new Vector<BasicSearchCriteria>();

		// Starts as a copy of every name in the visibility preference. Each available criterion
		// and each available teaching tag below removes its own name, so what remains is visible
		// by preference but not offered by this node. The preference must be set before this
		// point, because copying a null collection throws.
		itsStudySearchCriteriaVisibleButNotAvailable = new Vector<String>(
				itsStudySearchCriteriaVisibilityPreference);

		// Runs before the table model is built. The model receives
		// itsWorkflowStatusDimensionAndStatusesMap as it stands after this call.
		initWorkflowStatusSearchCriteriaUI();

		itsQueryResultDataModel = new StudyQueryResultTableModel(
				getOSCActionCommandVisibilityList(),
				itsAvailableTeachingTags, aCustomTagList,
				itsWorkflowStatusDimensionAndStatusesMap);

		itsQueryResultTable = new StudyQueryResultTable(itsQueryResultDataModel);

		// Availability and visibility both match on the enum's toString, so preference strings
		// must spell the constant names exactly. A criterion that is available but not listed as
		// visible keeps whatever visibility its constructor gives it. The order of these blocks,
		// not the order in the preference, sets the order of itsStudySearchCriteria.
		if (itsStudySearchCriteriaAvailabilityProperty
				.contains(SearchCriteriaType.MRN.toString())) {

			aSearchCriteria = new BasicSearchCriteria(
					CustomUILabels.getLabel("MRN_DISPLAY_STRING"),
					SearchCriteriaType.MRN, "", false);
			if (itsStudySearchCriteriaVisibilityPreference.contains(aSearchCriteria
					.getSearchCriteriaType().toString())) {
				aSearchCriteria.setIsVisible(true);
			}
			itsStudySearchCriteria.addElement(aSearchCriteria);
			itsTypeAndSearchCriteriaMap.put(SearchCriteriaType.MRN,
					aSearchCriteria);

			itsStudySearchCriteriaVisibleButNotAvailable.remove(SearchCriteriaType.MRN
					.toString());
		}
		if (itsStudySearchCriteriaAvailabilityProperty
				.contains(SearchCriteriaType.PATIENTNAME.toString())) {
			aSearchCriteria = new BasicSearchCriteria("Patient Name",
					SearchCriteriaType.PATIENTNAME, "", false);
			if (itsStudySearchCriteriaVisibilityPreference.contains(aSearchCriteria
					.getSearchCriteriaType().toString())) {
				aSearchCriteria.setIsVisible(true);
			}
			itsStudySearchCriteria.addElement(aSearchCriteria);
			itsTypeAndSearchCriteriaMap.put(SearchCriteriaType.PATIENTNAME,
					aSearchCriteria);
			itsStudySearchCriteriaVisibleButNotAvailable
					.remove(SearchCriteriaType.PATIENTNAME.toString());
		}
		if (itsStudySearchCriteriaAvailabilityProperty
				.contains(SearchCriteriaType.PATIENTCODE.toString())) {
			aSearchCriteria = new BasicSearchCriteria("Patient Code",
					SearchCriteriaType.PATIENTCODE, "", false);
			if (itsStudySearchCriteriaVisibilityPreference.contains(aSearchCriteria
					.getSearchCriteriaType().toString())) {
				aSearchCriteria.setIsVisible(true);
			}
			itsStudySearchCriteria.addElement(aSearchCriteria);
			itsTypeAndSearchCriteriaMap.put(SearchCriteriaType.PATIENTCODE,
					aSearchCriteria);
			itsStudySearchCriteriaVisibleButNotAvailable
					.remove(SearchCriteriaType.PATIENTCODE.toString());
		}
		if (itsStudySearchCriteriaAvailabilityProperty
				.contains(SearchCriteriaType.PATIENTAGE.toString())) {
			aSearchCriteria = new BasicSearchCriteria("Patient Age",
					SearchCriteriaType.PATIENTAGE, "");
			if (itsStudySearchCriteriaVisibilityPreference.contains(aSearchCriteria
					.getSearchCriteriaType().toString())) {
				aSearchCriteria.setIsVisible(true);
			}
			itsStudySearchCriteria.addElement(aSearchCriteria);
			itsTypeAndSearchCriteriaMap.put(SearchCriteriaType.PATIENTAGE,
					aSearchCriteria);

			itsStudySearchCriteriaVisibleButNotAvailable
					.remove(SearchCriteriaType.PATIENTAGE.toString());
		}
		if (itsStudySearchCriteriaAvailabilityProperty
				.contains(SearchCriteriaType.ACCESSIONNUMBER.toString())) {
			aSearchCriteria = new BasicSearchCriteria("Accession Number",
					SearchCriteriaType.ACCESSIONNUMBER, "", false);
			if (itsStudySearchCriteriaVisibilityPreference.contains(aSearchCriteria
					.getSearchCriteriaType().toString())) {
				aSearchCriteria.setIsVisible(true);
			}
			itsStudySearchCriteria.addElement(aSearchCriteria);
			itsTypeAndSearchCriteriaMap.put(
					SearchCriteriaType.ACCESSIONNUMBER, aSearchCriteria);

			itsStudySearchCriteriaVisibleButNotAvailable
					.remove(SearchCriteriaType.ACCESSIONNUMBER.toString());
		}
		if (itsStudySearchCriteriaAvailabilityProperty
				.contains(SearchCriteriaType.STUDYDESCRIPTION.toString())) {
			aSearchCriteria = new BasicSearchCriteria("Study Description",
					SearchCriteriaType.STUDYDESCRIPTION, "");
			if (itsStudySearchCriteriaVisibilityPreference.contains(aSearchCriteria
					.getSearchCriteriaType().toString())) {
				aSearchCriteria.setIsVisible(true);
			}
			itsStudySearchCriteria.addElement(aSearchCriteria);
			itsTypeAndSearchCriteriaMap.put(
					SearchCriteriaType.STUDYDESCRIPTION, aSearchCriteria);

			itsStudySearchCriteriaVisibleButNotAvailable
					.remove(SearchCriteriaType.STUDYDESCRIPTION.toString());
		}
		if (itsStudySearchCriteriaAvailabilityProperty
				.contains(SearchCriteriaType.PHYSICIAN.toString())) {
			aSearchCriteria = new BasicSearchCriteria("Physician",
					SearchCriteriaType.PHYSICIAN, "");
			if (itsStudySearchCriteriaVisibilityPreference.contains(aSearchCriteria
					.getSearchCriteriaType().toString())) {
				aSearchCriteria.setIsVisible(true);
			}
			itsStudySearchCriteria.addElement(aSearchCriteria);
			itsTypeAndSearchCriteriaMap.put(SearchCriteriaType.PHYSICIAN,
					aSearchCriteria);

			itsStudySearchCriteriaVisibleButNotAvailable
					.remove(SearchCriteriaType.PHYSICIAN.toString());
		}
		if (itsStudySearchCriteriaAvailabilityProperty
				.contains(SearchCriteriaType.STATIONNAME.toString())) {
			aSearchCriteria = new BasicSearchCriteria("Station Name",
					SearchCriteriaType.STATIONNAME, "");
			if (itsStudySearchCriteriaVisibilityPreference.contains(aSearchCriteria
					.getSearchCriteriaType().toString())) {
				aSearchCriteria.setIsVisible(true);
			}
			itsStudySearchCriteria.addElement(aSearchCriteria);
			itsTypeAndSearchCriteriaMap.put(SearchCriteriaType.STATIONNAME,
					aSearchCriteria);

			itsStudySearchCriteriaVisibleButNotAvailable
					.remove(SearchCriteriaType.STATIONNAME.toString());
		}
		if (itsStudySearchCriteriaAvailabilityProperty
				.contains(SearchCriteriaType.MODALITY.toString())) {
			aSearchCriteria = new BasicSearchCriteria("Modality",
					SearchCriteriaType.MODALITY, "Any");
			if (itsStudySearchCriteriaVisibilityPreference.contains(aSearchCriteria
					.getSearchCriteriaType().toString())) {
				aSearchCriteria.setIsVisible(true);
			}
			// Modality and IPID go to the list criteria instead of the study criteria, and both
			// default to "Any".
			itsListSearchCriteria.addElement(aSearchCriteria);
			itsTypeAndSearchCriteriaMap.put(SearchCriteriaType.MODALITY,
					aSearchCriteria);

			itsStudySearchCriteriaVisibleButNotAvailable
					.remove(SearchCriteriaType.MODALITY.toString());
		}
		if (itsStudySearchCriteriaAvailabilityProperty
				.contains(SearchCriteriaType.IPID.toString())) {
			aSearchCriteria = new BasicSearchCriteria("IPID",
					SearchCriteriaType.IPID, "Any");
			if (itsStudySearchCriteriaVisibilityPreference.contains(aSearchCriteria
					.getSearchCriteriaType().toString())) {
				aSearchCriteria.setIsVisible(true);
			}
			itsListSearchCriteria.addElement(aSearchCriteria);
			itsTypeAndSearchCriteriaMap.put(SearchCriteriaType.IPID,
					aSearchCriteria);

			itsStudySearchCriteriaVisibleButNotAvailable
					.remove(SearchCriteriaType.IPID.toString());
		}

		initializeCustomTagSearchCriterias(aCustomTagList);

		itsDateRange = new Vector<DateRange>();
		for (String aRequestedDateRange : itsDateRangeListProperty) {
			// Entries for which fromString returns null are skipped, so an unrecognised preference
			// string drops that range without an error.
			DateRange aDateRange = DateRange.fromString(aRequestedDateRange);

			if (aDateRange != null) {
				itsDateRange.addElement(aDateRange);
			}
		}

		itsTeachingTagDateRange = new Vector<DateRange>();
		for (DateRange aDateRange : itsDateRange) {
			// Teaching tag searches offer every configured range except LASTXHOURS.
			if (aDateRange.getType() != DateRangeType.LASTXHOURS)
				itsTeachingTagDateRange.addElement(aDateRange);
		}

		itsPtIDIssuerList = new Vector<String>();
		if (itsPtIDIssuerListProperty.size() > 0)
			itsPtIDIssuerList.addAll(itsPtIDIssuerListProperty);

		itsModalityList = new Vector<String>();
		if (itsModalityListProperty.size() > 0)
			itsModalityList.addAll(itsModalityListProperty);

		// getStudyStatus also assigns itsStudyStatusList itself. The preference list is used only
		// when the site statuses give no entries.
		itsStudyStatusList = getStudyStatus();
		if (itsStudyStatusList.size() == 0 && itsStudyStatusProperty.size() > 0) {
			itsStudyStatusList.addAll(itsStudyStatusProperty);
		}

		itsTeachingTagValues = new HashMap<String, TeachingTagMetadata>();
		itsVisibleTeachingTags = new Vector<TeachingTag>();
		// Throws if itsAvailableTeachingTags is still null, so it must be loaded before initModel
		// runs. Every available tag gets an empty metadata entry keyed by its name, whether
		// visible or not, and a repeated name overwrites the earlier entry.
		for (TeachingTag aTag : itsAvailableTeachingTags) {
			if (itsStudySearchCriteriaVisibilityPreference.contains(aTag
					.getTagName())) {
				itsVisibleTeachingTags.add(aTag);

			}
			TeachingTagMetadata attm = new TeachingTagMetadata();
			attm.setTagName(aTag.getTagName());
			itsTeachingTagValues.put(aTag.getTagName(), attm);

			// USEDATE gets separate start and end entries only when CUSTOM is among the offered
			// date ranges.
			if (aTag.getTagName().equals("USEDATE")
					&& itsDateRangeListProperty.contains(DateRangeType.CUSTOM
							.toString())) {
				attm = new TeachingTagMetadata();
				attm.setTagName("USEDATESTARTDATE");
				itsTeachingTagValues.put("USEDATESTARTDATE",
						attm);

				attm = new TeachingTagMetadata();
				attm.setTagName("USEDATEENDDATE");
				itsTeachingTagValues.put("USEDATEENDDATE",
						attm);
			}
			itsStudySearchCriteriaVisibleButNotAvailable.remove(aTag
					.getTagName());
		}

		/*
		 * Binds the 'Enter' key on the result table to an EnterKeyAction.
		 */
		InputMap anInputMap = itsQueryResultTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		KeyStroke anEnterKey = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
		// Replaces the action that this input map already binds to Enter, so Enter on the table
		// runs EnterKeyAction without adding a new key binding.
		itsQueryResultTable.getActionMap().put(anInputMap.get(anEnterKey),
				new EnterKeyAction());

		// Both histories start empty on every initModel call.
		itsSearchCriteriaHistory = new HashMap<SearchCriteriaType, List<String>>();

		itsTeachingTagHistory = new HashMap<String, List<String>>();
	}

	/**
	 * Maps the status ids of the first site status dimension to display names. Falls back to the
	 * default status preferences when the site has none.
	 */
	private Vector<String> getStudyStatus() {
		itsStudyStatusList = new Vector<String>();
		StatusPreferences aStatusStatus = PreferenceManager
				.getInstance().getSiteStatusPreferences();
		if (aStatusStatus == null)
			aStatusStatus = StatusPreferences.getDefaultStatusPreferences();

		// Only the first status dimension is read, and an empty status array throws here.
		StatusPreference aDimension = aStatusStatus.getStatuses()[0];
		if (aDimension.getStatusItems() != null) {

			Map<String, String> statusIdNameMap = PreferenceMenu
					.getAllDiagnosticStatuses(itsServerURL);

			for (int anInt = 0; anInt < aDimension.getStatusItems().length; anInt++) {
				StatusPreference.StatusItem anItem = aDimension.getStatusItems()[anInt];
				// A status id with no entry in the name map adds null to the list.
				itsStudyStatusList.add(statusIdNameMap.get(anItem.getStatusID()));
			}
		}

		return itsStudyStatusList;
	}

	/**
	 * Lays out the criteria pane above the results in a vertical split, with the action panel
	 * below both.
	 */
	private void initGUI2() {
		setLayout(new BorderLayout());

		/*
		 * Text label that indicates when there are no search criterias in the
		 * top pane.
		 */
		addSearchCriteriaMsgLabel = WidgetFactory.getInstance().getJLabel(
				"(Please click on the edit Button to add search criteria)",
				JLabel.CENTER);

		itsSearchAndMessagePanel = getSearchAndMessagePanel();
		JPanel aResultPanel = getResultPanel();
		JPanel aPagingControlPanel = getActionPanel();

		itsSearchAndMessagePanel.setOpaque(true);
		JScrollPane aScrollPane = new JScrollPane(itsSearchAndMessagePanel,
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

		itsSplitPane = new DynamicSplitPane(DynamicSplitPane.VERTICAL_SPLIT);
		itsSplitPane.setName("DynamicSplitPane_QuickFilter");
		itsSplitPane.setTopComponent(aScrollPane);
		itsSplitPane.setBottomComponent(aResultPanel);
		itsSplitPane.setDividerSize(6);

		/*
		 * Initialize the top component with its preferred height.
		 */
		itsSplitPane.setDividerLocation(itsSearchAndMessagePanel
				.getPreferredSize().height);
		itsSplitPane.setTopComponentHeight(itsSearchAndMessagePanel
				.getPreferredSize().height);

		add(itsSplitPane, BorderLayout.CENTER);

		// The paging control sits outside the split pane, so moving the divider never hides it.
		add(aPagingControlPanel, BorderLayout.PAGE_END);

		addComponentListener(new OSCQComponentListener());
	}

}
