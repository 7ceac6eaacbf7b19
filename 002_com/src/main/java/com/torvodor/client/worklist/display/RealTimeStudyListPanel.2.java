package com.torvodor.client.worklist.display;
import com.torvodor.client.worklist.core.data.FilterWorklistEntry;
import com.torvodor.client.worklist.display.widget.WorklistMenu;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.rtwl.client.WorklistCountAggregator;
import com.torvodor.rtwl.client.WorklistManagementService;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.TorvodorBrowser;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.remote.client.CredentialServiceClient;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.osc.ui.OSCQueryPageSearchPanel;
import com.torvodor.viewer.util.WebServiceClientCache;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.PatternSyntaxException;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.apache.log4j.Logger;

public class RealTimeStudyListPanel extends JPanel implements TorvodorBrowser.TorvodorBrowserFocusListener, TorvodorBrowser.TorvodorBrowserResizeListener, ModalityCheckBoxList.CheckBoxListListener
{

	private static final Logger itsLogger = Logger.getLogger(RealTimeStudyListPanel.class);

	/**
	 * Default set of values for "Due In" Time
	 */
	private static final List<String> itsDefaultDueIn = Arrays.asList(new String[] { "15m", "30m", "1h", "2h" });

	/**
	 * Default set of values for "Study Status"
	 */
	private static final List<String>itsDefaultStudyStatus = Arrays.asList(new String[] { "Orderd,Scheduled, Unverified, Unread,Read, Preliminary, Final" });

	private final String itsUserRegionsSymbol;
	private final String itsUserFacilitiesSymbol;

	private Map<OSCQueryPageSearchPanel.SearchCriteriaType, OSCQueryPageSearchPanel.BasicSearchCriteria> itsTypeAndSearchCriteriaMap;
	/** Key is the workflow status dimension, value is its extended search criteria */
	private Map<Integer, OSCQueryPageSearchPanel.ExtendedBasicSearchCriteria> itsWorkflowStatusDimensionAndSearchCriteriaMap;

	private int itsParentWidth = 0;
	private FilterWorklistEntry itsFilterWorklistEntry;

	private final Dimension itsScreenSize;
	private String itsServerURL;
	private final WorklistManagementService worklistService;
	private CredentialServiceClient itsCredentialService;
	private ImageViewerContainer itsImageViewerContainer;
	/**
	 * Used to show search criteria history
	 */
	private HashMap<OSCQueryPageSearchPanel.SearchCriteriaType, List<String>> itsSearchCriteriaHistory;
	private Vector<OSCQueryPageSearchPanel.BasicSearchCriteria> itsStudySearchCriteria;
	private Vector<OSCQueryPageSearchPanel.BasicSearchCriteria> itsOtherSearchCriteria;
	private Vector<OSCQueryPageSearchPanel.BasicSearchCriteria> itsFreeTextSearchCriteria;
	private Vector<OSCQueryPageSearchPanel.BasicSearchCriteria> itsListSearchCriteria;
	/** List of the workflow status search criteria */
	private Vector<OSCQueryPageSearchPanel.ExtendedBasicSearchCriteria> itsWorkflowStatusListSearchCriteria;

	private Vector<String> itsStudySearchCriteriaVisibilityPreference;
	private Vector<String> itsStudySearchCriteriaVisibleButNotAvailable;
	private Vector<String> itsStudySearchCriteriaAvailabilityProperty;
	private Vector<OSCQueryPageSearchPanel.DateRange> itsDateRange;
	private Vector<String> itsDateRangeListProperty;
	private Vector<String> itsModalityList;
	private Vector<String> itsModalityListProperty;
	private Vector<String> itsDueInList;
	private Vector<String> itsDueInListFromPropertyFile;

	private RtslActionListener itsRtslActionListener;
	private RtslComponentListener itsRtslComponentListener;


	private WorklistLauncher itsWorklistLauncher;
	private WorklistTree itsWorkListJtree;

	private Vector<String> itsStudyStatusListProperty;
	
	/** Boolean to indicate that user has any region privilege */
	private boolean itsUserHasAnyRegionPrivilege = false;
	/** Boolean to indicate that user has qc operation privilege */
	private boolean itsUserHasQcOperationPrivilege=false;

	private WorklistMenu itsMenuController;
	private final Map<Integer, WorklistCountAggregator> countAggregatorsMap = new HashMap<>();

	private MouseMenuAdapter itsMouseMenuAdapter;

	private static final String SAVED_SEARCH_NODE;
	private static final String BRIEFCASE_NODE;
	/** Source panel when this panel is created as a copy of another one */
	private RealTimeStudyListPanel itsRSTLOwner;
	private volatile boolean itsInitializing = false;


	public class MouseMenuAdapter extends MouseAdapter {
		private MouseMenuAdapter() {}

		@Override
		public void mousePressed(MouseEvent theEvent) {
			// The menu is rebuilt on every right-button press, then shown at the press point in
			// the pressed component's coordinates.
			if (SwingUtilities.isRightMouseButton(theEvent)) {
				itsMenuController.createMenu();
				itsMenuController.showMenu(theEvent.getComponent(), theEvent.getX(), theEvent.getY());
			}
		}
	}


	public RealTimeStudyListPanel(ImageViewerContainer theFrame, String theServerURL, int theParentWidth)
	{
		itsRtslActionListener = new RtslActionListener();
		itsRtslComponentListener = new RtslComponentListener();

		itsImageViewerContainer = theFrame;
		itsParentWidth = theParentWidth;
		itsScreenSize = Toolkit.getDefaultToolkit().getScreenSize();

		itsServerURL = theServerURL;
		// The worklist service is looked up by the application's server root URL. The credential
		// service uses the URL passed in.
		worklistService = WebServiceClientCache.getInstance().getWorklistManagementService(ViewerApplication.getServerRootURL());
		itsCredentialService = WebServiceClientCache.getInstance().getCredentialServiceClient(theServerURL);
		itsUserHasAnyRegionPrivilege = PreferenceManager.getInstance().hasPrivilege("wl.any.region.any.facility");
		itsUserHasQcOperationPrivilege=PreferenceManager.getInstance().hasPrivilege("vw.qc.basic");
		//Initialize user regions and facilities
		itsUserRegionsSymbol = itsCredentialService.getUserLicensureSymbol();
		itsUserFacilitiesSymbol = itsCredentialService.getUserFacilitiesSymbol();

		loadSearchCriteriaConfigSettings();
		initModel();
		loadUserInputHistories();
		initGUI();
		initListeners();

		loadDefaultWorklist();
		expandWorklistBasedOnUserPreference();

		// itsWorklistLauncher is dereferenced here, so it must already be set by the steps above.
		itsMenuController = new WorklistMenu(itsWorklistLauncher.getWorklistPanel().itsSelectionPanel);
		itsMouseMenuAdapter = new MouseMenuAdapter();
	}

	public RealTimeStudyListPanel(RealTimeStudyListPanel thePanel)
	{
		itsRSTLOwner = thePanel;
		// This flag is true only while this copy constructor runs.
		itsInitializing = true;

		itsRtslActionListener = new RtslActionListener();
		itsRtslComponentListener = new RtslComponentListener();

		itsImageViewerContainer = thePanel.itsImageViewerContainer;
		itsParentWidth = thePanel.itsParentWidth;
		itsScreenSize = thePanel.itsScreenSize;

		itsServerURL = thePanel.itsServerURL;
		worklistService = thePanel.worklistService;
		itsCredentialService = thePanel.itsCredentialService;
		itsUserHasAnyRegionPrivilege = thePanel.itsUserHasAnyRegionPrivilege;
		itsUserHasQcOperationPrivilege = thePanel.itsUserHasQcOperationPrivilege;
		itsUserRegionsSymbol = thePanel.itsUserRegionsSymbol;
		itsUserFacilitiesSymbol = thePanel.itsUserFacilitiesSymbol;

		itsMouseMenuAdapter = new MouseMenuAdapter();


		itsDateRangeListProperty = thePanel.itsDateRangeListProperty;
		itsStudySearchCriteriaAvailabilityProperty = thePanel.itsStudySearchCriteriaAvailabilityProperty;
		itsModalityListProperty = thePanel.itsModalityListProperty;
		itsDueInListFromPropertyFile = thePanel.itsDueInListFromPropertyFile;
		itsDueInList = thePanel.itsDueInList;
		itsStudySearchCriteriaVisibilityPreference  = thePanel.itsStudySearchCriteriaVisibilityPreference;

		// These maps and vectors are shared with the source panel, not copied. A change made
		// through either panel is seen by both.
		itsTypeAndSearchCriteriaMap = thePanel.itsTypeAndSearchCriteriaMap;
		itsWorkflowStatusDimensionAndSearchCriteriaMap = thePanel.itsWorkflowStatusDimensionAndSearchCriteriaMap;
		itsStudySearchCriteria = thePanel.itsStudySearchCriteria;
		itsOtherSearchCriteria = thePanel.itsOtherSearchCriteria;
		itsStudySearchCriteriaVisibleButNotAvailable = thePanel.itsStudySearchCriteriaVisibleButNotAvailable;
		itsDateRange = thePanel.itsDateRange;
		itsModalityList = thePanel.itsModalityList;
		itsSearchCriteriaHistory = thePanel.itsSearchCriteriaHistory;
		itsFreeTextSearchCriteria = thePanel.itsFreeTextSearchCriteria;
		itsListSearchCriteria = thePanel.itsListSearchCriteria;
		itsWorkflowStatusListSearchCriteria = thePanel.itsWorkflowStatusListSearchCriteria;

		initPatientDashBoardGUI(thePanel);
		itsMenuController = new WorklistMenu(itsWorklistLauncher.getWorklistPanel().itsSelectionPanel);

		//Cache the source worklist display
		itsWorklistLauncher.getWorklistDisplay().cacheSoureWorklistDisplay(thePanel.itsWorklistLauncher.getWorklistDisplay());
		//Now set the same worklist column settings to the new window
		itsWorklistLauncher.getWorklistDisplay().setViewListMode(thePanel.itsWorklistLauncher.getWorklistDisplay().getViewListMode());

		//Copying from original RTSL
		boolean isRequiredToDoSearch = true;
		if(thePanel.itsWorkListJtree!=null){
			//copy the expanded paths and the selection from the source tree
			Enumeration<TreePath> itsWorklistExpandedPath = thePanel.itsWorkListJtree.getExpandedDescendants(new TreePath(thePanel.itsWorkListJtree.getModel().getRoot()));
			itsWorkListJtree.expandPaths(itsWorklistExpandedPath);

			itsWorkListJtree.updateSelectionPaths(thePanel.itsWorkListJtree.getSelectionPath());
			// The search is skipped only when the source had a selection and the copied selection
			// lands on a worklist node. Otherwise, including when the source tree is null, a
			// search runs.
			if(thePanel.itsWorkListJtree.getSelectionPath()!=null && itsWorkListJtree.isWorklistNodeSelected()){
				isRequiredToDoSearch = false ;
			}
		}

		// The new panel's search fields take the source panel's current criteria before any search
		// is run.
		updateUIFromSearchCriteria(thePanel.getWorklistSearchCriteriaFromUI());

		if(isRequiredToDoSearch){
		//Let this function prepare the search criteria from the UI; the return value is ignored
		getWorklistSearchCriteriaFromUI();
		performSearch();
		}
		initListeners();

		// itsRSTLOwner was set at the start of this constructor, so the second argument is always
		// false here.
		loadWorklist(thePanel.itsWorklistLauncher.getLastLoadedWorklistID(), (itsRSTLOwner == null) );


		itsWorklistLauncher.getStatusPanel().copyStateFrom(thePanel.itsWorklistLauncher.getStatusPanel());

		itsFilterWorklistEntry = thePanel.itsWorklistLauncher.getWorklistDisplay().getColumnHeader().fillFilterWorklist();
		itsInitializing = false;
	}


	private void expandWorklistBasedOnUserPreference(){

		if(getPreferencesToExpandWorklistNode("Worklists")){
			expandWorklistTreeNode("Worklists");				
		}

		// Each node is expanded on its own preference, independent of the others.
		if(getPreferencesToExpandWorklistNode(SAVED_SEARCH_NODE)){
			expandWorklistTreeNode(SAVED_SEARCH_NODE);				
		}

		if(getPreferencesToExpandWorklistNode(BRIEFCASE_NODE)){
			expandWorklistTreeNode(BRIEFCASE_NODE);
		}

	}


	public WorklistCountAggregator getWorklistCountAggregatorForID(int theWorklistID) {
		// Other access to countAggregatorsMap must also lock on the map. Returns null when no
		// aggregator is registered for the ID.
		synchronized (countAggregatorsMap) {
			return countAggregatorsMap.get(theWorklistID);
		}
	}

	private void loadDefaultWorklist() {
		// -1 means no default worklist; only IDs of zero or more are selected.
		int aDefaultWorklistID = PreferenceManager.getInstance().getPreferenceAsInt("rtslDefaultWorklist", -1);

		if (aDefaultWorklistID >= 0) {
			selectWorklist(aDefaultWorklistID);
		}
	}



	private void loadSearchCriteriaConfigSettings()
	{

		// Date ranges fall back to NORESTRICTION when the server property is empty.
		Vector<String> initialValue = new Vector<>(Arrays.asList(new String[] { OSCQueryPageSearchPanel.DateRangeType.NORESTRICTION.toString() }));

		itsDateRangeListProperty = loadSearchCriteriaConfigSetting("Torvodor.RealTimeStudyList.DateRanges", initialValue, itsDefaultDateRanges, true);

		initialValue = new Vector<>();
		itsModalityListProperty = loadSearchCriteriaConfigSetting("Torvodor.RealTimeStudyList.Modalities", initialValue, itsDefaultModalities, false);

		//Get Due in list from the server configuration
		initialValue = new Vector<>();
		itsDueInListFromPropertyFile = loadSearchCriteriaConfigSetting("Torvodor.StudyTracking.DueInTime", initialValue, itsDefaultDueIn, false);

		initialValue = new Vector<>();
		itsStudySearchCriteriaAvailabilityProperty = loadSearchCriteriaConfigSetting("Torvodor.RealTimeStudyList.AvailableSearchCriteria", initialValue, itsDefaultAvailableStudySearchCriteria, true);

		// Study status
		initialValue = new Vector<>();
		itsStudyStatusListProperty = loadSearchCriteriaConfigSetting("Torvodor.RealTimeStudyList.StudyStatus", initialValue, itsDefaultStudyStatus, false);

		// load Search criteria visible to users
		itsStudySearchCriteriaVisibilityPreference = new Vector<>();
		String aServerVisibleStudySearchCriteriaProperty;
		// The visibility list comes from the user preference, not the server configuration. If the
		// preference is empty, the list stays empty rather than taking the default.
		aServerVisibleStudySearchCriteriaProperty = PreferenceManager.getInstance().getPreference("rtslSearchCriteriaVisibilityList", "DATERANGE, MRN, IPID, PATIENTNAME, STUDYDESCRIPTION, PHYSICIAN, MODALITY, FACILITY");
		if (!StringUtils.isNullOrEmpty(aServerVisibleStudySearchCriteriaProperty))
		{
			aServerVisibleStudySearchCriteriaProperty = aServerVisibleStudySearchCriteriaProperty.trim();

			try
			{
				// parse property into its separate space or comma-delimited elements
				String[] aStudySearchCriteriaVisibilityPreferenceList = aServerVisibleStudySearchCriteriaProperty.split("[ ,]+");
				itsStudySearchCriteriaVisibilityPreference = new Vector<>(Arrays.asList(aStudySearchCriteriaVisibilityPreferenceList));
			}
			catch (PatternSyntaxException anException)
			{
				itsLogger.warn("Unable to parse user preference rtslSearchCriteriaVisibilityList.VisibleStudySC: " + aServerVisibleStudySearchCriteriaProperty + ".  Using default value.");
				itsStudySearchCriteriaVisibilityPreference = new Vector<>(itsDefaultVisibleStudySearchCriteria);
			}
		}
	}

	private Vector<String> loadSearchCriteriaConfigSetting(String thePropertyName, Vector<String> theInitialValue, List<String> theDefault, boolean upperCase)
	{
		Vector<String> theResult = theInitialValue;
		// The default list is joined into one string, for example [15m, 30m, 1h, 2h] becomes "15m,
		// 30m, 1h, 2h". The server returns it when the property is unset, so the default goes
		// through the same split as a configured value.
		String aDefaultAsString = theDefault.toString().replace("[", "").replace("]", "");

		String aServerProperty = PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty(thePropertyName, aDefaultAsString);

		// When the server returns null or an empty string, the caller's initial vector is returned
		// unchanged. Callers therefore pass a fresh vector, or one that already holds a fallback
		// such as NORESTRICTION.
		if (!StringUtils.isNullOrEmpty(aServerProperty))
		{
			aServerProperty = aServerProperty.trim();
			// Only date ranges and available search criteria are upper-cased, so those values
			// compare as upper-case names. Modalities, due-in times and study statuses keep their
			// configured case.
			if (upperCase)
				aServerProperty = aServerProperty.toUpperCase();
			try
			{
				// parse property into its separate space or comma-delimited elements
				String[] aProperty = aServerProperty.split("[ ,]+");
				theResult = new Vector<>(Arrays.asList(aProperty));
			}
			catch (PatternSyntaxException anException)
			{
				itsLogger.warn("Unable to parse server property " + thePropertyName + ": " + aServerProperty + ".  Using default value.");
				theResult = new Vector<>(theDefault);
			}

		}
		return theResult;
	}

}
