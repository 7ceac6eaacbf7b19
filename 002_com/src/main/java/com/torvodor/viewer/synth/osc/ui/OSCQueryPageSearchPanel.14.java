package com.torvodor.viewer.synth.osc.ui;

import com.torvodor.client.worklist.core.util.AvailabilityStatusChangeEvent;
import com.torvodor.client.worklist.core.util.AvailabilityStatusChangeListener;
import com.torvodor.client.worklist.core.util.AvailabilityStatusClient;
import com.torvodor.client.worklist.core.util.AvailabilityStatusManager;
import com.torvodor.client.worklist.core.util.RetrieveManager;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.TorvodorBrowser;
import com.torvodor.viewer.model.WorkflowStatus;
import com.torvodor.viewer.remote.client.TeachingTag;
import com.torvodor.viewer.remote.client.TeachingTagMetadata;
import com.torvodor.viewer.remote.client.WorkflowStatusDimension;
import com.torvodor.viewer.remote.client.WorkflowStatusServiceClient;
import com.torvodor.viewer.synth.osc.model.OSCStudySummary;
import com.torvodor.viewer.synth.osc.model.StudyQueryResultTableModel;
import com.torvodor.viewer.synth.ui.TagsPanel;
import com.torvodor.viewer.synth.ui.common.DynamicSplitPane;
import com.torvodor.viewer.synth.ui.progressindicator.SpinningProgressIndicator;
import com.torvodor.viewer.ui.UIUtilities;
import com.torvodor.viewer.util.WebServiceClientCache;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.prefs.PreferenceChangeListener;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class OSCQueryPageSearchPanel extends JPanel implements ActionListener, OSCActionCommandListener, PreferenceChangeListener, PropertyChangeListener, TorvodorBrowser.TorvodorBrowserFocusListener {

	private static final Logger itsLogger = Logger.getLogger(com.torvodor.viewer.synth.osc.ui.OSCQueryPageSearchPanel.class);
	private JButton itsSearchButton;
	private StudyQueryResultTableModel itsQueryResultDataModel;
	private Vector<BasicSearchCriteria> itsStudySearchCriteria;
	private Vector<BasicSearchCriteria> itsListSearchCriteria;
	private Vector<ExtendedBasicSearchCriteria> itsExtendedListSearchCriteria;
	private HashMap<SearchCriteriaType, BasicSearchCriteria> itsTypeAndSearchCriteriaMap;
	private Map<Integer, ExtendedBasicSearchCriteria> itsExtendedSearchCriteriaMap;

	private HashMap<String, TeachingTagMetadata> itsTeachingTagValues;
	private HashMap<String, List<String>> itsTeachingTagHistory;
	private final Dimension itsScreenSize;

	/**
	 * Every command index read by this class (1, 2 and 12) must stay below this array's length of
	 * 15.
	 */
	private static final boolean[] enableList = { true, true, true, true, true, true, true, true, true, true, true, true,
			true, true, true };

	/*
	 * Since behaviors among different OSC action commands are interrelated, it
	 * is important to know the index number of each OSC action command instead
	 * of the relative position of it in the Operation column. In this class,
	 * some commands are enabled/disabled based on the enableList boolean array.
	 */
	private String itsServerURL;
	private int OSC_OPEN_PRIMARY_VIEWER_COMMAND_INDEX = 1;
	private int OSC_OPEN_SECONDARY_VIEWER_COMMAND_INDEX = 2;
	private int OSC_RETRIEVE_COMMAND_INDEX = 12;

	private SpinningProgressIndicator itsSpinningProgressIndicator;

	// Configurable search criteria
	private Vector<String> itsStudySearchCriteriaAvailabilityProperty;
	private Map<Integer, List<WorkflowStatus>> itsWorkflowStatusDimensionAndStatusesMap;
	private Vector<String> itsStudySearchCriteriaVisibilityPreference;
	private Vector<String> itsStudySearchCriteriaVisibleButNotAvailable;
	private Vector<TeachingTag> itsVisibleTeachingTags = null;

	private int itsParentWidth = 0;
	private TagsQueryPanel itsTeachingTagsPanel = null;

	private DynamicSplitPane itsSplitPane;
	public boolean itsTeachingDockFlag = true;
	private JPanel itsSearchAndMessagePanel;
	private Map<String, OSCStudySummary> itsSearchResults = new HashMap<String, OSCStudySummary>();

	/**
	 * The type is the workflow dimension id rather than a SearchCriteriaType, and the value stays
	 * null until set.
	 */
	public static class ExtendedBasicSearchCriteria extends SearchCriteria {
		private int itsSearchCriteriaType;
		private String itsValue;

		public ExtendedBasicSearchCriteria(String theCriteriaName, int theType, String theDefaultValue, boolean theAllowPersistValues) {
			super(theCriteriaName, theDefaultValue, theAllowPersistValues);
			itsSearchCriteriaType = theType;
		}

		public int getSearchCriteriaType() {
			return itsSearchCriteriaType;
		}

		public String getValue() {
			return itsValue;
		}

		public void setValue(String theValue) {
			itsValue = theValue;

		}
	}

	private class OSCQueryPageAvailabilityListener implements AvailabilityStatusChangeListener {

		public void handleAvailabilityStatusChangeEvent(AvailabilityStatusChangeEvent event) {
			int numStudies = itsQueryResultDataModel.getRowCount();
			for (int rowIndex = 0; rowIndex < numStudies; rowIndex++) {
				OSCStudySummary currentStudy = itsQueryResultDataModel.getStudySummaryAt(rowIndex);
				// The status map is keyed by study instance UID, so rows whose UID has no entry in
				// this event are left untouched.
				AvailabilityStatusClient.AvailabilityStatusContainer container = (AvailabilityStatusClient.AvailabilityStatusContainer) event.getUnmodifiableStatusMap().get(currentStudy.getStudyInstanceUID());
				if (container != null) {
					currentStudy.setAvailabilityStatus(container.getAvailabilityStatus());
					currentStudy.setTorvodorState(container.getTorvodorState());
					// availability status column
					itsQueryResultDataModel.fireTableCellUpdated(rowIndex, 15);

					// 101: study is available online
					if (!StringUtils.isNullOrEmpty(currentStudy.getStudyInstanceUID()) && (currentStudy.getAvailabilityStatus().intValue() == 101)) {
						// The action command list is read by fixed index, and the casts expect the
						// primary viewer, secondary viewer and retrieve commands at positions 1, 2
						// and 12.
						if (enableList[OSC_OPEN_PRIMARY_VIEWER_COMMAND_INDEX]) {
							OSCOpenPrimaryViewerCommand openPrimaryCommand = (OSCOpenPrimaryViewerCommand) currentStudy.getActionCommands().get(OSC_OPEN_PRIMARY_VIEWER_COMMAND_INDEX);
							openPrimaryCommand.setEnabled(true);
						}
						if (enableList[OSC_OPEN_SECONDARY_VIEWER_COMMAND_INDEX]) {
							OSCOpenSecondaryViewerCommand openSecondaryCommand = (OSCOpenSecondaryViewerCommand) currentStudy.getActionCommands().get(OSC_OPEN_SECONDARY_VIEWER_COMMAND_INDEX);
							openSecondaryCommand.setEnabled(true);
						}
						// This branch only turns the open commands on; it never disables them when
						// a study later leaves status 101.
						if (enableList[OSC_OPEN_PRIMARY_VIEWER_COMMAND_INDEX] || enableList[OSC_OPEN_SECONDARY_VIEWER_COMMAND_INDEX]) {
							itsQueryResultDataModel.fireTableCellUpdated(rowIndex, 1);
						}
					}

					// update Retrieve button when its state changes
					OSCRetrieveFromArchiveCommand retrieveCommand = (OSCRetrieveFromArchiveCommand) currentStudy.getActionCommands().get(OSC_RETRIEVE_COMMAND_INDEX);
					// Retrieve is allowed only when every condition holds, including that no
					// retrieval is already running for this UID.
					boolean enabled = enableList[OSC_RETRIEVE_COMMAND_INDEX] && !StringUtils.isNullOrEmpty(currentStudy.getStudyInstanceUID())
							&& AvailabilityStatusManager.enableRetrieveButton(currentStudy.getAvailabilityStatus())
							&& !RetrieveManager.getInstance().isRetrievalInProgress(currentStudy.getStudyInstanceUID());
					// Column 1 is refreshed only when the retrieve state actually flips, which
					// avoids a repaint for every event.
					if (enabled != retrieveCommand.isEnabled()) {
						retrieveCommand.setEnabled(enabled);
						itsQueryResultDataModel.fireTableCellUpdated(rowIndex, 1);
					}
				}
			}

		}
	}

	/**
	 * A null or empty list is a no-op, and removing a UID that is not in the results changes
	 * nothing.
	 */
	private void removeOCSSummary(ArrayList<String> suids) {
		if (null == suids || suids.isEmpty()) {
			return;
		}
		for (String suid : suids) {
			itsSearchResults.remove(suid);
			if (itsLogger.isDebugEnabled())
				itsLogger.debug("the remote study is removed from the search result, and will be replaced with the local one. suid: " + suid);
		}
	}

	public void setSearchComplete(String searchMessage) {
		// The count is taken before the map is cleared below, so the message reports this search's
		// results.
		int noOfSearchResult = itsSearchResults.size();
		// The server message is appended only when it holds more than whitespace.
		if (null != searchMessage && searchMessage.trim().length() > 0) { // show
																			// server's
																			// message
																			// also
																			// if
																			// any
			showMessage("Search Complete: " + noOfSearchResult + " Studies Found. Message From Server: " + searchMessage);
		}
		else {
			showMessage("Search Complete: " + noOfSearchResult + " Studies Found.");
		}
		// Results are keyed by study UID, so a study reported more than once appears only once in
		// the table.
		itsQueryResultDataModel.addStudySummaryList(itsSearchResults.values());
		itsSearchResults.clear();
		disableSearchSpinner();
	}

	public void disableSearchSpinner() {
		// Posted to the event dispatch thread, so this may be called from any thread; the null
		// check makes repeated calls harmless.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				itsSearchButton.setEnabled(true);
				if (itsSpinningProgressIndicator != null) {
					itsSpinningProgressIndicator.dispose();
					itsSpinningProgressIndicator = null;
				}
			}
		});
	}

	// Listen to panel re-size events
	private class OSCQComponentListener extends ComponentAdapter {
		public void componentResized(ComponentEvent theEvent) {
			itsParentWidth = getWidth();
			// Widths over 1200 are replaced by the screen width minus 150; for example, a 1920
			// pixel screen gives 1770.
			if (getWidth() > 1200) {
				itsParentWidth = itsScreenSize.width - 150;
			}
			notifyResizableListener(itsParentWidth);
			// The tag panel is rebuilt before the split pane is sized, so the divider uses the
			// search panel's height after repopulation.
			rebuildTeachingTagPanel();
			itsSplitPane.setTopComponentHeight(itsSearchAndMessagePanel.getPreferredSize().height);
			itsSplitPane.setDividerLocation(itsSearchAndMessagePanel.getPreferredSize().height);
		}
	}

	private void rebuildTeachingTagPanel() {
		// The teaching tags dock only when the effective width is at least 950.
		itsTeachingDockFlag = itsParentWidth >= 950;

		if (itsTeachingTagsPanel != null) {
			// Current edits are copied into the stored values before repopulating, so values
			// entered in the old panel survive the rebuild.
			itsTeachingTagsPanel.setVisible(false);

			TagsPanel aTagsPanel = itsTeachingTagsPanel.getTagsPanel();
			if (aTagsPanel != null) {
				// retrieve the last values in the teaching tag panel
				for (TeachingTagMetadata aValue : aTagsPanel.getAllValues()) {
					// Later values replace earlier ones for the same tag name.
					itsTeachingTagValues.put(aValue.getTagName(), aValue);
				}
			}

			List<TeachingTagMetadata> aTagValuesList = new ArrayList<TeachingTagMetadata>(itsTeachingTagValues.values());
			itsTeachingTagsPanel.repopulate(null, itsVisibleTeachingTags, aTagValuesList, itsTeachingTagHistory, itsTeachingDockFlag);
			itsTeachingTagsPanel.setVisible(true);
		}
	}

	private void initializeCustomTagSearchCriterias(Vector<String> customTagList) {
		if (customTagList != null) {
			for (int index = 0; index < customTagList.size(); index++) {
				// The first custom tag maps to CUSTOMTAG1. Enum.valueOf throws
				// IllegalArgumentException when the list holds more tags than there are CUSTOMTAG
				// constants.
				SearchCriteriaType customTagSearchCriteriaType = SearchCriteriaType.valueOf("CUSTOMTAG" + (index + 1));
				// A criterion is created only if it is listed as available; visibility is a
				// separate preference check.
				if (itsStudySearchCriteriaAvailabilityProperty.contains(customTagSearchCriteriaType.toString())) {
					BasicSearchCriteria aSearchCriteria = new BasicSearchCriteria(customTagList.get(index), customTagSearchCriteriaType, "");
					if (itsStudySearchCriteriaVisibilityPreference.contains(aSearchCriteria.getSearchCriteriaType().toString())) {
						aSearchCriteria.setIsVisible(true);
					}
					itsStudySearchCriteria.addElement(aSearchCriteria);
					itsTypeAndSearchCriteriaMap.put(customTagSearchCriteriaType, aSearchCriteria);
					// Once the criterion is available, it is dropped from the
					// visible-but-not-available list.
					itsStudySearchCriteriaVisibleButNotAvailable.remove(customTagSearchCriteriaType.toString());
				}
			}
		}
	}

	private void initWorkflowStatusSearchCriteriaUI() {
		itsWorkflowStatusDimensionAndStatusesMap = new HashMap<Integer, List<WorkflowStatus>>();
		itsExtendedListSearchCriteria = new Vector<ExtendedBasicSearchCriteria>();
		itsExtendedSearchCriteriaMap = new HashMap<Integer, ExtendedBasicSearchCriteria>();
		WorkflowStatusServiceClient aWorkflowStatusServiceClient = WebServiceClientCache.getInstance().getWorkflowStatusServiceClient(itsServerURL);
		List<WorkflowStatusDimension> workflowStatusDimensionsForUserStudySearch = aWorkflowStatusServiceClient.getDimensionsForUserSearchUI();
		for (WorkflowStatusDimension dimension : workflowStatusDimensionsForUserStudySearch) {
			int dimId = dimension.getDimId();
			// dimension 0 is the study status
			if (dimId == 0) {
				BasicSearchCriteria aSearchCriteria = new BasicSearchCriteria("Study Status", SearchCriteriaType.STUDYSTATUS, "Any");
				if (itsStudySearchCriteriaVisibilityPreference.contains(aSearchCriteria.getSearchCriteriaType().toString())) {
					aSearchCriteria.setIsVisible(true);
				}
				itsListSearchCriteria.addElement(aSearchCriteria);
				itsTypeAndSearchCriteriaMap.put(SearchCriteriaType.STUDYSTATUS, aSearchCriteria);
				itsStudySearchCriteriaVisibleButNotAvailable.remove(SearchCriteriaType.STUDYSTATUS.toString());
			} else {
				// This makes one service call per non-zero dimension, looked up by dimension name.
				itsWorkflowStatusDimensionAndStatusesMap.put(dimId, aWorkflowStatusServiceClient.getDimensionStatuses(dimension.getName()));
				ExtendedBasicSearchCriteria aSearchCriteria = new ExtendedBasicSearchCriteria(dimension.getName(), dimId, "Any", true);
				// Preferences store extended criteria as the decimal string of the dimension id,
				// for example "3".
				if (itsStudySearchCriteriaVisibilityPreference.contains(String.valueOf(aSearchCriteria.getSearchCriteriaType()))) {
					aSearchCriteria.setIsVisible(true);
				}
				itsExtendedListSearchCriteria.addElement(aSearchCriteria);
				itsExtendedSearchCriteriaMap.put(dimId, aSearchCriteria);
				itsStudySearchCriteriaVisibleButNotAvailable.remove(String.valueOf(dimId));
			}
		}
	}

	public void notifySearchAndMessagePanel(boolean enable, String message) {
		itsSearchButton.setEnabled(enable);
		showMessage(message);
	}

	/**
	 * Invalid dates disable Search and show the expected format; reset re-enables Search and
	 * clears the message.
	 */
	private class CustomDateRangeValidation implements DateRangeValidationListeners {

		public void update() {
			notifySearchAndMessagePanel(false, "Please enter dates in the format " + UIUtilities.DATE_FORMAT);
		}

		public void reset() {
			notifySearchAndMessagePanel(true, "");
		}
	}

}
