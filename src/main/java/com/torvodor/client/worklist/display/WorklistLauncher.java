/*
 * Builds and drives a client-side worklist view for one server. The constructor reduces the server
 * URL to protocol, host and port, loads UI defaults from a resource servlet, fetches worklist
 * summaries and privilege properties, and settles the briefcase defaults. loadWorklist tears down
 * the previous view, creates one WorklistInstance per block of the chosen definition, hands a
 * DisplayInfo to the WorklistDisplay and starts a new StudyCachingManager; closeWorklist and
 * destroy undo these steps. Server definition changes reach DefinitionChangeHandler, which
 * refreshes the selection list and reloads the open worklist on the Swing thread.
 * WorklistStatusAggregator folds per-block subscription statuses into a status indicator and
 * connectivity notifications, while getNextExamList and getPreviousExamList order studies across
 * blocks for next/previous navigation.
 */
package com.torvodor.client.worklist.display;

import com.torvodor.client.utilities.HttpMessage;
import com.torvodor.client.utilities.cache.StudyCacheManagerServiceInvoker;
import com.torvodor.client.worklist.core.cache.StudyCachingManager;
import com.torvodor.client.worklist.core.data.DisplayInfo;
import com.torvodor.client.worklist.core.util.ConnectivityStatusObserver;
import com.torvodor.client.worklist.core.util.WorklistUtils;
import com.torvodor.client.worklist.display.util.ActionLauncher;
import com.torvodor.client.worklist.display.util.WorklistLogManager;
import com.torvodor.client.worklist.display.widget.ViewManager;
import com.torvodor.client.worklist.display.widget.WorklistDisplay;
import com.torvodor.client.worklist.display.widget.WorklistSelectionPanel;
import com.torvodor.client.worklist.display.widget.WorklistStatusPanel;
import com.torvodor.models.ExamKey;
import com.torvodor.preferences.EnumPreferenceTypes;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.WorklistPreferences;
import com.torvodor.rtwl.client.WorklistInstance;
import com.torvodor.rtwl.client.WorklistManagementService;
import com.torvodor.rtwl.client.WorklistSubscription;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.util.StringUtils;
import com.torvodor.util.URLInfo;
import com.torvodor.util.status.ErrorResponse;
import com.torvodor.viewer.app.TorvodorBrowser;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.app.OpenStudyRequest;
import com.torvodor.viewer.container.ImageViewerContentPane;
import com.torvodor.viewer.model.UserBriefcase;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.viewer.notification.NotificationManager;
import com.zennerel.worklist.definition.DisplayColumn;
import com.zennerel.worklist.definition.WorklistBlockDefinition;
import com.zennerel.worklist.definition.WorklistBlockLink;
import com.zennerel.worklist.definition.WorklistDefinition;
import com.zennerel.worklist.definition.WorklistDictionary;
import com.zennerel.worklist.message.WorklistDefChanged;
import com.zennerel.xstream.PacsXStream;

import java.awt.Color;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;

import org.apache.log4j.Logger;

public class WorklistLauncher {
    
    private static final Logger itsLogger = Logger.getLogger(WorklistLauncher.class);
    
    /**
     * Read only when logging has not been initialized yet, where it is passed to
     * WorklistLogManager.initLogging; volatile so a value set on another thread before
     * construction is seen.
     */
    public static volatile boolean isCommandLine = false;
    
    /**
     * Severity codes understood by addToLog: this one goes to Logger.error and SEVERITY_WARN to
     * Logger.warn. addToLog also maps 50000 to fatal, 20000 to info and 10000 to debug, and logs
     * nothing for any other value.
     */
    public static final int SEVERITY_ERROR = 40000;
    public static final int SEVERITY_WARN = 30000;
    /**
     * UIManager key read by setComponentBackgroundColor; its value goes through Color.decode, so
     * it must be a numeric color string that decode accepts.
     */
    public static final String BACKGROUND_COLOR = "WD.color.dark.background";
    
    /**
     * Static, so one list serves every launcher; guarded by synchronizing on the list itself, and
     * fireOpenStudyRequest passes the calling launcher to each listener so listeners can tell
     * sources apart.
     */
    private static final ArrayList<OpenStudyRequest> itsOpenStudyRequestListeners = new ArrayList<OpenStudyRequest>();

    private WorklistDisplay itsWorklistDisplay;
    private WorklistSelectionPanel itsSelectionPanel;
    
    /**
     * Maps a block ID to the WorklistInstance created for that block in loadWorklist; emptied by
     * closeWorklist. Every access synchronizes on the map because status callbacks and
     * getWorklistInstance can run on other threads.
     */
    private final HashMap<Integer, WorklistInstance> worklistInstances = new HashMap<Integer, WorklistInstance>();
    
    private final ActionLauncher itsActionLauncher;
    
    /**
     * Replaced on each successful loadWorklist and shut down by closeWorklist and destroy;
     * replacement in loadWorklist synchronizes on this launcher, matching the synchronized getter.
     */
    private StudyCachingManager itsStudyCachingManager;
    
    /**
     * Guarded by synchronizing on the list; addWorklistChangeListener rejects duplicates, and
     * destroy empties it.
     */
    private final ArrayList<WorklistChangeListener> itsWorklistChangeListeners = new ArrayList<WorklistChangeListener>();
    /**
     * Holds only protocol, host and port plus a trailing slash, or null when the constructor's URL
     * could not be parsed; used as the key for the service, notification and briefcase lookups.
     */
    private final String itsServerURL;
    private final WorklistPanel itsMainPanel;
    private final WorklistManagementService itsWorklistService;
	private final ImageViewerContainer itsImageViewerContainer;
    private JPanel itsOwner;
    public final TorvodorBrowser.ViewerType itsViewerType;
    
    /**
     * Written only by WorklistStatusAggregator.setStatusIndicator under statusSync; isConnected()
     * also reports false once destroy has run.
     */
    private boolean isConnected = false;
    private UserBriefcase userBriefcase;
	/**
	 * Filled once in the constructor by parsing the server's privilege info as properties text;
	 * read for "voiceclip", "ortholink" and the "username" fallback in loadWorklist. Left empty if
	 * the fetch fails.
	 */
	private final Properties privilegeProps = new Properties();
	
	/**
	 * Lock shared by destroyed, isConnected and lastLoadedWorklistID, so status checks and the
	 * destroy flag are read consistently across threads.
	 */
	private final Object statusSync = new Object();
	private boolean destroyed = false;
	// holds the last loaded/selected worklist ID
	private int lastLoadedWorklistID = -1;
	/**
	 * Set by initBriefcase from the briefcase's name; stays -1 when briefcases are disabled or no
	 * worklist carries that name.
	 */
	private int briefcaseId = -1;
	    
    /**
     * UI resource properties assembled by setUIDefaults; kept so later calls without a forced
     * reload re-apply them without an HTTP request. A launcher built from an existing one starts
     * with a clone of that launcher's set.
     */
    private Properties itsPropertySet;
    /**
     * Cache used by getWorklists(boolean) for the two realtime viewer types only; other viewer
     * types fetch from the server on every call.
     */
    private WorklistDefinition[] itsWorklist;
    /**
     * Weak references, so observers no longer reachable elsewhere drop out: register and
     * unregister purge cleared entries, and setStatusIndicator skips them.
     */
    private final ArrayList<WeakReference<ConnectivityStatusObserver>> connectivityStatusObservers = new ArrayList<WeakReference<ConnectivityStatusObserver>>();
    private final WorklistStatusAggregator statusAggregator = new WorklistStatusAggregator();
	/**
	 * Static, so UserBriefcase construction is serialized across all launchers, not only within
	 * one.
	 */
	private static final Object userBriefCaseLock = new Object();
    
    /**
     * Registered with WorklistSubscription at the end of the constructor; its handler returns
     * early once isDestroyed() is true or no selection panel exists.
     */
    private final DefinitionChangeHandler defChangeHandler = new DefinitionChangeHandler();
    
	/**
	 * @param theServerURL - the server URL.
	 * @param theImageViewerContainer 
	 * @param theOwner - owning JPanel, used when executing wl actions via mouse clicks.
	 * @param isAClone 
	 * @param theExistingWorklistLauncher
	 */
	public WorklistLauncher(String theServerURL, TorvodorBrowser.ViewerType theViewerType, ImageViewerContainer theImageViewerContainer, JPanel theOwner, boolean isAClone, WorklistLauncher theExistingWorklistLauncher) {
		
        itsOwner = theOwner;
	    // A clone takes its worklist list from the container's current launcher instead of asking
	    // the server again; for a non-clone, or a clone without a container, this stays null.
	    WorklistLauncher originator = isAClone && theImageViewerContainer != null ? theImageViewerContainer.getWorklistLauncher() : null;
	    
	    // Copying the worklist array and property set lets getWorklists(false) and setUIDefaults
	    // below reuse them without server round trips. The Properties clone is a shallow Hashtable
	    // copy.
	    if (theExistingWorklistLauncher != null) {
	    	itsWorklist = theExistingWorklistLauncher.getWorklists(false).clone();
	    	itsPropertySet = (Properties)theExistingWorklistLauncher.getPropertySet().clone();
	    }
	    
		if (itsLogger.isDebugEnabled()) {
			itsLogger.debug("WorklistLauncher ctor entered, theServerURL = " + theServerURL + ", calling init");
		}
		
		itsImageViewerContainer = theImageViewerContainer;
		
		long aTime = System.currentTimeMillis();
		// Logging is set up once per JVM; later launchers skip initLogging and the isCommandLine
		// flag has no further effect.
		if (!WorklistLogManager.isInit()) {
		    WorklistLogManager.initLogging(isCommandLine);
		}
		
		// A positive tooltipDismissDelay preference (default 3000 ms) changes the shared
		// ToolTipManager for the whole application; zero or a negative value leaves it untouched.
		int aTooltipDelay = PreferenceManager.getInstance().getPreferenceAsInt("tooltipDismissDelay", 3000);
		if (aTooltipDelay > 0) {
		    ToolTipManager.sharedInstance().setDismissDelay(aTooltipDelay);
		}
		
		String aServerURL;
		try {
			// Only protocol, host and port of the given URL are kept, and a trailing slash is
			// added if missing. A parse failure leaves the URL null, which later skips storing the
			// selection panel and loading privileges.
			URLInfo aServerURLInfo = new URLInfo(theServerURL);
			String aServerName = aServerURLInfo.getHost();
			aServerURL = new URLInfo(aServerURLInfo.getProtocol(), aServerName, aServerURLInfo.getPort(), null).toString();
			if (!aServerURL.endsWith("/")) {
				aServerURL = aServerURL + "/";
			}
			
		} catch (MalformedURLException anException) {
			itsLogger.error("Unable to parse server hostname from URL \"" + theServerURL + "\"", anException);
			aServerURL = null;
		}
		
		itsViewerType = theViewerType;
		itsServerURL = aServerURL;
        // The management service comes from the shared WebServiceClientCache, keyed by the reduced
        // URL, so launchers for the same server share it.
        itsWorklistService = WebServiceClientCache.getInstance().getWorklistManagementService(itsServerURL);
		
		// Only non-clones load UI defaults. The document base is built from the full original URL;
		// if that fails it stays null, and setUIDefaults then builds no servlet URL.
		if (!isAClone) {
			URL aDocumentBase = null;
			try {
				aDocumentBase = new URL(theServerURL);
			} catch (Exception anException) {
				itsLogger.error("Error while initializing", anException);
			}
			try {
				setUIDefaults(aDocumentBase, false);
			} catch (Exception anException) {
				itsLogger.error("Error wihle setting UI defaults.", anException);
			}
		}
		
		itsMainPanel = new WorklistPanel();
		// A clone's display is built from the service's cached dictionary rather than a fresh
		// dictionary fetch.
		itsWorklistDisplay = new WorklistDisplay(this, isAClone ? itsWorklistService.getCachedDictionary() : itsWorklistService.getDictionary());
		itsActionLauncher = new ActionLauncher(this);
		
		// The briefcase object is created before the selection panel; initBriefcase at the end of
		// the constructor reuses it and creates one only if this step did not.
		createBriefcase(); 
		
		WorklistSelectionPanel aWorklistSelectionPanel;
		try {
		    WorklistDefinition[] worklists;
		    // The originator's cached list avoids a second server fetch for clones; otherwise
		    // getWorklists(false) may still answer from the copied itsWorklist.
		    if (originator != null) {
		        worklists = originator.getCachedWorklists();
		    } else {
                worklists = getWorklists(false);
            }
		     
		    // The realtime study list variant uses the panel constructor that takes an extra empty
		    // string.
		    if (itsViewerType == TorvodorBrowser.ViewerType.AMICASREALTIMESTUDYLIST) {
		    	aWorklistSelectionPanel = new WorklistSelectionPanel(worklists, this, "");
	    	} else {
	    		aWorklistSelectionPanel = new WorklistSelectionPanel(worklists, this);
	    	}
	    	
		} catch (Exception anException) {
			// The exception is logged and rethrown, so construction fails instead of producing a
			// launcher without a selection panel.
			itsLogger.error("Error while initializing WorklistSelectionPanel", anException);
			// Need to rethrow this                               
			throw anException;
		}

	    // name the components
	    if (itsServerURL != null) {
	    	// The panel is stored only when the server URL parsed; otherwise itsSelectionPanel
	    	// stays null, which methods such as getSelectedWorklistID and reLaunchWorklist check
	    	// for.
	    	itsSelectionPanel = aWorklistSelectionPanel;
	    	itsSelectionPanel.setName("jPanel_WorklistSelectionPanel");
	    	
	    	StringReader aStringReader = null;
			try {
			    // The privilege info string is parsed as java.util.Properties text. Any failure is
			    // logged and leaves privilegeProps empty, so getVoiceClipAvailable and
			    // getOrthoLinkAvailable return false.
			    String privilegeInfo =  WebServiceClientCache.getInstance().getWorklistServiceClient(itsServerURL).getPrivilegeInfo();
			    aStringReader = new StringReader(privilegeInfo);
			    privilegeProps.load(aStringReader);
			} catch (Exception anException) {
			    itsLogger.error("Failed to retrieve privilege information", anException);
			} finally {
			    if (aStringReader != null) {
			        aStringReader.close();
			    }
			}
		}
	    
		if (itsLogger.isDebugEnabled()) {
			itsLogger.debug("WorklistLauncher.init() ran in " + (System.currentTimeMillis() - aTime) + " ms.");
			itsLogger.debug("WorklistLauncher ctor returning");
		}
		// Must run after the selection panel is stored, because for viewer types other than the
		// realtime worklist it reads the panel's worklist list.
		initBriefcase();
		
		// Registered last, so the handler is not reachable through WorklistSubscription until
		// every field above is set.
		WorklistSubscription.addListener(defChangeHandler);
	}
    
	/**
	 * Creates the briefcase only when UserBriefcase is enabled, under the static lock shared by
	 * all launchers.
	 */
	private void createBriefcase() {
	    if (UserBriefcase.isEnabled()) {
	    	synchronized (userBriefCaseLock) {
			    userBriefcase = new UserBriefcase(itsServerURL);
			}
	    }
	}
	
	/**
	 * Ensures a briefcase exists, resolves briefcaseId by name, then makes the briefcase the
	 * default when the current default is unset or gone. Example: current default TWL 0 and
	 * briefcaseId 12 gives setBriefcaseAsDefaultTWL(12). If the briefcase is not found,
	 * briefcaseId is -1; a current default of -1 then equals it, so nothing is changed.
	 */
	private void initBriefcase() {
	    if (UserBriefcase.isEnabled()) {
	    	synchronized (userBriefCaseLock) {
			    if (userBriefcase == null) {
			        userBriefcase = new UserBriefcase(itsServerURL);
			    }
			}
	    	WorklistDefinition[] aList;
	    	// The realtime worklist viewer looks for the briefcase among folders fetched from the
	    	// server; other viewer types search the selection panel's list.
	    	if (itsViewerType == TorvodorBrowser.ViewerType.AMICASREALTIMEWORKLIST) {
	    		aList = getWorklists(itsServerURL, WorklistDefinition.Type.Folder);
	    	} else {
	    		aList = itsSelectionPanel.getWorklists();
	    	}
		    briefcaseId = getWorklistIdFromName(aList, userBriefcase.getUserBriefcaseName());
		    
		    int currDefaultTWLId = userBriefcase.getCurrentDefaultTWLId();
	        if ((currDefaultTWLId <= 0 || !worklistExists(aList, currDefaultTWLId)) && currDefaultTWLId != briefcaseId) {
	            userBriefcase.setBriefcaseAsDefaultTWL(briefcaseId);
	        }
	        // The RTSL default is adjusted only when the ortho splash screen is disabled; the rule
	        // is the same as for the TWL default above.
	        if (!PreferenceManager.getInstance().getServerConfiguration().isOrthoSplashScreenEnabled()) {
	        	int currDefaultRTSLWLId = userBriefcase.getCurrentDefaultRTSLWLId();
	        	if ((currDefaultRTSLWLId <= 0 || !worklistExists(aList, currDefaultRTSLWLId)) && currDefaultRTSLWLId != briefcaseId) {
	        		userBriefcase.setBriefcaseAsDefaultRTSLWL(briefcaseId);
	        	}
	        }
	    }
	}
	
	/**
	 * Get list of worklists available for given user name
	 * 
	 * @param theServerURL
	 * @return array of worklist definitions, or zero length array if user is not authorized
	 */
	public static WorklistDefinition[] getWorklists(String theServerURL, WorklistDefinition.Type wlType) {
		// The all-worklists privilege is checked first; if only the own-worklists privilege is
		// held, the second argument to getWorklistsSummary becomes true. A null wlType is passed
		// through unchanged, as the study list does.
		boolean canViewAll = PreferenceManager.getInstance().hasPrivilege("wl.manage.all.worklists");
		boolean canViewOther = PreferenceManager.getInstance().hasPrivilege("wl.manage.own.worklists");
		
		WorklistManagementService service = WebServiceClientCache.getInstance().getWorklistManagementService(theServerURL);
		try {
			if (canViewAll) {
				return service.getWorklistsSummary(wlType, false, true);
			} else if (canViewOther) {
				return service.getWorklistsSummary(wlType, true, true);
			}
		} catch (Exception anException) {
			// After an exception the method falls through to the warning and the empty array
			// below, so the same warning also follows a server failure.
			itsLogger.warn("Caught exception while retrieving list of worklists", anException);
		}
				
		// Reached when the user has neither privilege or the fetch threw; callers receive an empty
		// array, never null, from this path.
		logMessage("User has access to worklist but has no privilege to view any worklists", SEVERITY_WARN);
		return new WorklistDefinition[0];
	}
	
	/**
	 * Get list of worklists available for given user name (if any).
	 * 
	 * @return a list of worklist definitions.
	 */
	public WorklistDefinition[] getWorklists(boolean isForceReload) {
	    // Both realtime viewer types cache in itsWorklist and refetch when it is null, empty or a
	    // reload is forced, so an empty server answer is fetched again on the next call. Other
	    // viewer types fetch folders every time and ignore isForceReload.
	    if (itsViewerType == TorvodorBrowser.ViewerType.AMICASREALTIMEWORKLIST) {
	    	 if ( itsWorklist == null ||itsWorklist.length == 0  || isForceReload ) {
	    		 itsWorklist = getWorklists(itsServerURL,WorklistDefinition.Type.Worklist);
	    	 }
	    	return itsWorklist;
	    } else if (itsViewerType == TorvodorBrowser.ViewerType.AMICASREALTIMESTUDYLIST) {
	    	if ( itsWorklist == null || itsWorklist.length == 0 || isForceReload ) {
	    		itsWorklist = getWorklists(itsServerURL, null);
	    	}
	    	return itsWorklist;
	    } else {
	    	return getWorklists(itsServerURL, WorklistDefinition.Type.Folder);
	    }
	}
	
	/**
	 * Launch WorklistSelectionPanel.
	 */
	public void launchWorklist() {
		// Shows the selection panel without loading a worklist; the background color is read from
		// UIManager defaults, so setUIDefaults must already have stored BACKGROUND_COLOR.
		itsLogger.debug("launchWorklist(): entered, creating WorklistSelectionPanel");
		itsMainPanel.addSelectionPanel(itsSelectionPanel);
		setComponentBackgroundColor(itsMainPanel);
		itsLogger.debug("launchWorklist(): returning");
	}

	/**
	 * Launch the specified worklist by ID.
	 *
	 * @param worklistId a worklist's unique identifier.
	 */
	public void launchWorklist(int worklistId) {
		// HACK to prevent loading the worklist based on the selection of the combo box when RTSL panel is up.
		if (itsOwner instanceof RealTimeStudyListPanel) {
			((RealTimeStudyListPanel) itsOwner).loadWorklist(worklistId, true);
		} else if (itsSelectionPanel != null && itsSelectionPanel.selectWorklist(worklistId)) {
		    // Triggers a call to loadWorklist(..), via the itemStateChanged(..) listener.
		    return;
		} else
		    launchWorklist(); // Will launch the selection panel
	}
	
	/**
	 * Linear search of the selection panel's list; returns null when the ID is -1, the list is
	 * null, or no definition has that ID. The first match wins if IDs repeat.
	 */
	public String getWorklistNameById(int theWorklistId) {
		WorklistDefinition[] aList = itsSelectionPanel.getWorklists();
		
		if (aList != null && theWorklistId != -1) {
			for (WorklistDefinition anAList : aList) {
				if (theWorklistId == anAList.getId())
					return anAList.getName();
			}
		} else {
			return null;
		}
		return null;
	}
	
	public int getBriefcaseId() {
	    return briefcaseId;
	}
	
	/**
	 * True only when the last loaded worklist is found in the selection list with type Search;
	 * false when nothing is loaded.
	 */
	public boolean isQuerWorklist() {
		return checkWorklistType(getLastLoadedWorklistID(), WorklistDefinition.Type.Search);
	}
	
	public boolean isTeachingFolder() {
		return checkWorklistType(getLastLoadedWorklistID(), WorklistDefinition.Type.Folder);
	}
	
	/**
	 * Looks the ID up in the selection panel's list, not on the server, so a loaded worklist
	 * missing from that list yields false.
	 */
	private boolean checkWorklistType(int theWorklistID, WorklistDefinition.Type theType) {
		WorklistDefinition[] aList = itsSelectionPanel.getWorklists();
		
		if (aList != null && theWorklistID != -1) {
			for (WorklistDefinition anAList : aList) {
				if (theWorklistID == anAList.getId())
					return anAList.getWorklistType() == theType;
			}
		}
		
		return false;
	}
	
	/**
	 * Exact, case-sensitive name match; the first match wins. Returns -1 for a null list, a null
	 * or empty name, or no match.
	 */
	private int getWorklistIdFromName(WorklistDefinition[] aList, String worklistName) {
	    if (aList != null && worklistName != null && worklistName.length() > 0) {
			for (WorklistDefinition wl : aList) {
				if (wl.getName().equals(worklistName))
					return wl.getId();
			}
	    }
	    return -1;
	}
	
	/**
	 * Checks ID membership only; a null list counts as not containing the ID.
	 */
	private boolean worklistExists(WorklistDefinition[] aList, int wlId) {
	    if (aList != null) {
    		for (WorklistDefinition wl : aList) {
    			if (wl.getId() == wlId)
    				return true;
    		}
	    }
	    return false;
	}
	
	/** 
	 * This method is called to refresh the worklist
	 */
	public void reLaunchWorklist() {
		// Does nothing without a selection panel. The view list mode is reset to NONE before the
		// selected worklist is launched again.
		if (itsSelectionPanel != null) {
			int aSelectedWorklistID = itsSelectionPanel.getSelectedWorklistID();
			itsWorklistDisplay.setViewListMode(WorklistDisplay.ViewListMode.NONE);
			// reset the ID and set it to unselected. otherwise launchWorklist can ignore it.
			clearLastLoadedWorklistID(aSelectedWorklistID);
			launchWorklist(aSelectedWorklistID);
		}
	}

    /** 
     * This method is called to refresh the worklist
     */
    public void reLaunchWorklist(int theRelaunchWLID) {
   		// If the selection is what is loaded, the load marker is cleared and theRelaunchWLID is
   		// launched; otherwise the selection itself is loaded and theRelaunchWLID is ignored.
   		// Example: selected 5, loaded 5, relaunch 9 clears 5 and launches 9; selected 5, loaded 3
   		// launches 5.
   		if (itsSelectionPanel != null) {
   			int aSelectedWorklistID = itsSelectionPanel.getSelectedWorklistID();
   			// in this case, we still need to make sure the selected worklist has been loaded
   			if (aSelectedWorklistID == getLastLoadedWorklistID()) {
   				clearLastLoadedWorklistID(aSelectedWorklistID);
   				launchWorklist(theRelaunchWLID);
   			} else {
   				launchWorklist(aSelectedWorklistID);
   			}
  
   		}
   	}
    
	/**
	 * Order matters: UI defaults are refetched, the worklist list is force-reloaded and pushed
	 * into the panel before the relaunch reads the panel's selection, and set-change listeners get
	 * the same array afterwards.
	 */
	public void reLoadWorklists() {
		try {
			// A null server URL makes the URL constructor throw; that is logged and the worklist
			// reload still proceeds.
			URL aURL = new URL(itsServerURL);
			setUIDefaults(aURL, true);
		} catch (Exception anException) {
			itsLogger.error("Error while initializing WorklistSelectionPanel", anException);
		}
		
		WorklistDefinition[] wls = getWorklists(true);
		itsSelectionPanel.setWorklists(wls);
		this.reLaunchWorklist();      
		 
		notifyWorklistSetChangeListeners(wls);
	}
	
	
	/**
	 * Save the worklist block
	 * @param worklistBlock
	 */
	public void saveWorklistBlock(WorklistBlockDefinition worklistBlock) {
		// Renames the block to a suggested name that avoids the names of all existing blocks
		// (short form) and sets the display name to match. A null block skips renaming but is
		// still passed to saveBlock.
		if (worklistBlock != null) {
			List<String> existingBlocks = new ArrayList<String>();
			WorklistBlockDefinition[] blocks = itsWorklistService.getBlocksShortForm(false);
			if (blocks != null && blocks.length > 0) {
				for (WorklistBlockDefinition block : blocks) {
					existingBlocks.add(block.getName());
				}
			}
			worklistBlock.setName(WorklistUtils.getSuggestedName(worklistBlock.getName(), existingBlocks));
			worklistBlock.setDisplayName(worklistBlock.getName());
		}
		itsWorklistService.saveBlock(worklistBlock);
	}
	
	/**
	 * save the worklist
	 * @param worklist
	 */
	public void saveWorklist(WorklistDefinition worklist) {
		// A null worklist is ignored without contacting the service.
		if (worklist != null) {
			itsWorklistService.saveWorklist(worklist);
		}
	}
	
	/**
	 * Reload all the worklists and try to retain the one with the id theReloadWLID
	 * @param theReloadWLID
	 */
    public void reLoadWorklists(int theReloadWLID) {
        // Same sequence as reLoadWorklists(), but relaunches through reLaunchWorklist(int) so the
        // given ID can replace the loaded one.
        try {
            URL aURL = new URL(itsServerURL);
            setUIDefaults(aURL, true);
        } catch (Exception anException) {
            itsLogger.error("Error while initializing WorklistSelectionPanel", anException);
        }
        
        WorklistDefinition[] wls = getWorklists(true);
        itsSelectionPanel.setWorklists(wls);
        this.reLaunchWorklist(theReloadWLID);
        
        notifyWorklistSetChangeListeners(wls);
    }
    
	/**
	 * Get id of the selected worklist.
	 *
	 * @return the status of selected worklist id.
	 */
	public int getSelectedWorklistID() {
		// Returns -1 when no selection panel exists, the same value used for "nothing loaded".
		return itsSelectionPanel != null ? itsSelectionPanel.getSelectedWorklistID() : -1;
	}
	
    /**
     * Same as getWorklists(false); the result is cached only for the two realtime viewer types.
     */
    public WorklistDefinition[] getCachedWorklists() {
        return getWorklists(false);
    }
    
    public boolean getVoiceClipAvailable(){
    	// Privilege values compare case-insensitively with "true"; a missing key gives false.
    	return "true".equalsIgnoreCase( privilegeProps.getProperty("voiceclip") );
    }
    
    public boolean getOrthoLinkAvailable(){
    	return "true".equalsIgnoreCase( privilegeProps.getProperty("ortholink") );
    }
	
	public WorklistDictionary getWorklistDictionary() {
	    return getWorklistDictionary(false);
	}
	
	/**
	 * Get the WorklistDictionary from the server.
	 *
	 * @param isForcedReload - if true, get the dictionary directly from db, otherwise read from cache.
	 * @return the WorklistDictionary.
	 */
	public WorklistDictionary getWorklistDictionary(boolean isForcedReload) {
		// Whether the dictionary comes from cache or a fresh read is decided by the service from
		// isForcedReload.
		return itsWorklistService.getDictionary(isForcedReload);
	}
	
	/**
	 * Get the list of blocks from WorklistBlockLink, under the given worklist definitions.
	 *
	 * @param worklistId
	 * @return the List of WorklistBlockDefinition.
	 */
	public List<WorklistBlockDefinition> getBlocks(int worklistId) {
		// Resolves each block link of the worklist with its own service call, in link order;
		// unknown block IDs are skipped, and an unknown worklist yields an empty list, never null.
		List<WorklistBlockDefinition> blocks = new ArrayList<WorklistBlockDefinition>();
		WorklistDefinition worklist = itsWorklistService.getWorklist(worklistId);
		if ( worklist != null ) {
			WorklistBlockLink[] blockLinks = worklist.getBlocks();
			if (blockLinks.length > 0) {
				for (WorklistBlockLink worklistBlockLink : blockLinks) {
					WorklistBlockDefinition block = itsWorklistService.getBlock(worklistBlockLink.getBlockID());
					if ( block != null ) {
						blocks.add(block);
					}
				}
			}
		}
		return blocks;
	}
	/*
	 * Code for loading a worklist
	 */
	public void loadWorklist(int theWorklistId, boolean forceRefreshDictionary) {
		logMessage("Request to load worklist " + theWorklistId);
		long aTime = System.currentTimeMillis();

		// The current name is kept so the catch block can restore the status panel after a failed
		// load.
		String worklistName = getStatusPanel().getWorklistName();
		try {
			// The previous worklist is torn down first: display cleared, block instances dropped,
			// statuses reset and the caching manager stopped.
			closeWorklist();

			StudyCacheManagerServiceInvoker.getInstance().resetAutoCachingStatuses();
			WorklistDefinition aWorklist =  null;
			WorklistBlockDefinition aWorklistBlock = null;
			boolean isEnableHyperLink = false;
			boolean isCustomSearch = false;
			itsWorklistDisplay.refreshDictionary(forceRefreshDictionary);

			// Non-positive IDs denote a temporary query worklist supplied by a
			// RealTimeStudyListPanel owner; with any other owner both values stay null and the
			// method logs an error and returns.
			if (theWorklistId <= 0) {
			    if (itsOwner instanceof RealTimeStudyListPanel) {
			        aWorklistBlock =  ((RealTimeStudyListPanel) itsOwner).getTempQueryWorklistBlock();
			        aWorklist =  ((RealTimeStudyListPanel) itsOwner).getTempQueryWorklist();
			        isCustomSearch = ((RealTimeStudyListPanel) itsOwner).isCustomSearch();
				}
				// sanity check
				if (aWorklist == null || aWorklistBlock == null) {
					itsLogger.error("Unable to construct the temporary worklist. Exiting.");
					return;
				}
			} else {
				// Server definitions get the user's saved column preferences applied before
				// display; temporary worklists keep their own columns.
				aWorklist = itsWorklistService.getWorklist(theWorklistId);
				if (aWorklist != null)
					setUsersColumns(aWorklist);
			}

			if (aWorklist == null) {
				if (itsLogger.isDebugEnabled())
					itsLogger.debug("The worklist is not available for the worklistID:" + theWorklistId);
				return;
			}

			// The name becomes a hyperlink for a Search worklist last updated by the current user
			// (case-insensitive), or for anyone with the define-worklists privilege, but never for
			// a custom search.
			if (!isCustomSearch) {
				String aWorkListUpdateUserName = aWorklist.getUpdateUser();
				if ((!StringUtils.isNullOrEmpty(aWorkListUpdateUserName) && aWorklist.getWorklistType() == WorklistDefinition.Type.Search && aWorkListUpdateUserName.equalsIgnoreCase(getUserName())) || PreferenceManager.getInstance().hasPrivilege("mp.configuration.defineworklists"))
					isEnableHyperLink = true;
			}

			getStatusPanel().setWorklistName(aWorklist.getName(), isEnableHyperLink);
			// Recorded before the display is built, so relaunch checks see this ID even if a later
			// step throws; the catch block does not reset it.
			synchronized (statusSync) {
                lastLoadedWorklistID = aWorklist.getId();
            }
			
			logMessage("Loaded definition. Worklist name: " + aWorklist.getName());

			String aUserName = getUserName();
			// An empty authenticated name falls back to the "username" privilege property, which
			// may itself be null.
			if (aUserName == null || aUserName.equals("")) {
				itsLogger.warn("User is not authenticated");
				aUserName = privilegeProps.getProperty("username");
			}
			
			NotificationManager.getInstance(itsServerURL).getClientID();
			DisplayInfo displayInfo;
			// A temporary worklist with a negative ID is displayed from its own block; otherwise
			// DisplayInfo is built from the definition and the service.
			if (aWorklist.getId() < 0 && aWorklistBlock != null) {
				displayInfo = new DisplayInfo(aWorklist, aWorklistBlock);
			} else {
				displayInfo = new DisplayInfo(aWorklist, itsWorklistService);
			}
			// reset the worklist instances with the new blocks
			synchronized (worklistInstances) {
                // One instance per block link, keyed by the block's own ID; a block ID linked
                // twice keeps only the last instance, and the main-block flag is passed through.
                for (WorklistBlockLink link : displayInfo.getWorklistDefinition().getBlocks()) {
                    WorklistBlockDefinition block = displayInfo.getBlock(link.getBlockID());
                    WorklistInstance wli = WorklistInstance.getInstance(itsServerURL, aUserName, aWorklist, block, itsWorklistService.getDictionary(), false, link.isMainBlock());
                    worklistInstances.put(block.getBlockID(), wli);
                }
            }
			
			// Reset after the map is filled, so the aggregator tracks exactly the new instances
			// and each starts as New until its first status arrives.
			statusAggregator.reset();
			// if in edit column name mode, the edit component is removed from worklist panel
			// need refresh the view port.
			if (itsWorklistDisplay.isColumnHeaderInEditMode()) {
				itsWorklistDisplay.refreshViewPort();
			}
			// The requested ID is passed, so a temporary query shows its non-positive ID here
			// rather than the definition's ID.
			itsWorklistDisplay.setWorklistID(String.valueOf(theWorklistId));
			itsWorklistDisplay.setUsername(aUserName);
            itsWorklistDisplay.setDisplayInfo(displayInfo);
			logMessage("Initialized worklist client configuration");

			logMessage("Requesting Worklist " + aWorklist.getName());
			itsWorklistDisplay.setViewListMode(WorklistDisplay.ViewListMode.NONE);
			
			itsWorklistDisplay.init();
			itsMainPanel.addComponents(itsSelectionPanel, itsWorklistDisplay);
			
			logMessage("Starting StudyCachingManager...");
			// Synchronized on this, matching getStudyCachingManager; a manager still present is
			// shut down and unregistered before its replacement starts.
			synchronized (this) {
				if (itsStudyCachingManager != null) {
                        itsStudyCachingManager.shutdown();
                        itsStudyCachingManager.unregisterPropertyChangeListeners();
                        itsStudyCachingManager = null;
                }
				itsStudyCachingManager = new StudyCachingManager(this, aUserName);
				itsStudyCachingManager.start();
			}

			// Listeners hear of the new worklist only on success; the catch path sends no
			// notification.
			notifyWorklistChangeListeners(aWorklist);
			itsLogger.info("WorklistLauncher.loadWorklist ran in " + (System.currentTimeMillis() - aTime) + " ms.");
		} catch (Exception anException) {
		    // On failure the previous name comes back without a hyperlink and the status indicator
		    // is set to 1, the value the aggregator uses for new or disconnected connections.
		    getStatusPanel().setWorklistName(worklistName, false);
		    getStatusPanel().setStatusIndicator(1);
            logMessage("WorklistDisplay intitalization Error", SEVERITY_ERROR, anException, itsLogger);
            itsLogger.error("WorklistDisplay intitalization Error", anException);
        }
	}
	
	/**
	 * Handles server definition-change events: each event ID is processed once, column-only
	 * changes to worklists the user has overridden are ignored, the worklist list is refreshed,
	 * and the open worklist is reloaded when it is the one affected.
	 */
	private class DefinitionChangeHandler implements WorklistSubscription.WorklistDefChangeListener {
		/**
		 * Every processed event ID is remembered for the handler's lifetime, including events
		 * later ignored as column-only.
		 */
		private final HashSet<String> handledEventIDs = new HashSet<String>();
		
		/**
		 * Fetches the list with a forced reload; set-change listeners are told only when the owner
		 * is a RealTimeStudyListPanel, and the selection panel is updated when present.
		 */
		public void populateWorklists() {
			WorklistDefinition[] aWorklistDefinition = getWorklists(true);
			// HACK to prevent populating the list based on the selection of the combo box when RTSL panel is up.
			if (itsOwner instanceof RealTimeStudyListPanel) {
			    notifyWorklistSetChangeListeners(aWorklistDefinition);
			}
			
			if (itsSelectionPanel != null) {
			    itsSelectionPanel.setWorklists(aWorklistDefinition);
			}
		}
		
		@Override
		public void worklistDefChanged(WorklistDefChanged event) {
			if (itsSelectionPanel == null || isDestroyed())
				return;
			
			// check to see if the event has been handled already
			if (handledEventIDs.contains(event.getEventID()))
				return;
			
			// If this event is related to user overriding the columns for this worklist, 
			// do nothing. No need to log this event as it happens pretty frequently.
			handledEventIDs.add(event.getEventID());
			// A saved column preference for that worklist is applied over the server's columns in
			// setUsersColumns, so a columns-only change does not alter what the user sees.
			if (event.isColumnsChangeOnly() && hasUserOverriddenWorklistColumns(event.getAffectedWorklistID())) {
				return;
			}

			populateWorklists();
			
			// The ID is captured now so the deferred task reloads the worklist current at event
			// time; clear and the relaunch run on the Swing event thread, where clear is
			// documented to run.
			int loadedWorklistID = getLastLoadedWorklistID();
            if (loadedWorklistID == event.getAffectedWorklistID()) {
                SwingUtilities.invokeLater(() -> {
                    clear();
                    launchWorklist(loadedWorklistID);
                });
            }
		}
	}
	
	// Listener interface that is used to monitor worklst change requests. 
	public interface WorklistChangeListener {
		
		/**
		 * @param theWorklistID Each listener should ignore notifications related to worklists whose IDs are not of their interest.
		 * @param theWorklistCount
		 */
		void worklistCountChanged(int theWorklistID, String theWorklistCount);
		/**
		 * Delivered by notifyWorklistSetChangeListenersOfCountReset to every registered listener,
		 * each deciding by ID whether it cares.
		 */
		void worklistCountReset(int theWorklistID);
		/**
		 * Called after a successful loadWorklist with the new definition, and with null by
		 * clear().
		 */
		void worklistChanged(WorklistDefinition theWorklist);
		// Some updates to the worklist set may come from direct user interation with WorklistSelectionPanel.
		// In this case, a single listener (i.e. the one called during worklistSetChanged(..)) should ensure there is a proper handling 
		// of updates, i.e. reusing existing references of WorklistDefinition objects, etc. 
		void worklistSetChanged(WorklistDefinition[] theNewWorklistSet);
	}

    /**
     * True if any preference item exists for the worklist ID, whatever the item holds.
     */
    private boolean hasUserOverriddenWorklistColumns(int affectedWorklistID) {
    	WorklistPreferences prefs = PreferenceManager.getInstance().getWorklistPreferences();
    	if (prefs != null) {
    	 	Vector<WorklistPreferences.WorklistPreferenceItem> aWorklistPreference = prefs.getWorklistPreference();
    	 	if (aWorklistPreference != null) {
    	 		for (WorklistPreferences.WorklistPreferenceItem aWorklistPreferenceValue : aWorklistPreference) {
    	 			if (aWorklistPreferenceValue.getWorklistId() == affectedWorklistID)
    	 				return true;
    	 		}
    	 	}		
        }
    	return false;
    }
    
    /**
     * Replaces the definition's columns with the first preference item for its ID. Example of
     * multi-sort: columns [A, B], sort column "A@1,B@2", sort type "ascending,descending" give A
     * index "1" ascending and B index "2" descending. Single sort: sort column "B", sort type
     * "descending" gives B index "1", not ascending. Negative (temporary) IDs are skipped.
     */
    private void setUsersColumns(WorklistDefinition theWorklistDefinition) {
        if (theWorklistDefinition == null || theWorklistDefinition.getId() < 0)
            return;
        
        WorklistPreferences prefs = PreferenceManager.getInstance().getWorklistPreferences();
        if (prefs == null) return;
 	 	Vector<WorklistPreferences.WorklistPreferenceItem> aWorklistPreference = prefs.getWorklistPreference();
 	 	if (aWorklistPreference == null) 
 	 		return;
 	 	
 	 	for (WorklistPreferences.WorklistPreferenceItem aWorklistPreferenceValue : aWorklistPreference) {
 	 		if (aWorklistPreferenceValue.getWorklistId() != theWorklistDefinition.getId()) continue;
 	 		Vector<String> aColumnHeaderName = aWorklistPreferenceValue.getColumnHeaderNames();
 	 		Vector<String> aColumnHeaderWidth = aWorklistPreferenceValue.getColumnHeaderWidth();
 	 		// If the typeof sort is an ascending order it is set to true either descending set to false
 	 		String sortColumn = aWorklistPreferenceValue.getSortColumn();
 	 		String sortType = aWorklistPreferenceValue.getSortType();
 	 		String[] sortColumns = null;
 	 		String[] sortTypes = null;
 	 		// A comma marks the multi-sort form; sort column and sort type are then split into
 	 		// parallel arrays indexed by column position.
 	 		if (sortColumn.contains(",")) {
 	 			sortColumns = sortColumn.split(",");
 	 			sortTypes = sortType.split(",");
 	 		}
 	 		
 	 		// Columns are replaced only when the item lists at least one header name; otherwise
 	 		// the server's columns stay.
 	 		if (aColumnHeaderName != null && aColumnHeaderName.size() > 0) {
 	 			ArrayList<DisplayColumn> cols = new ArrayList<DisplayColumn>();
 	 			for (int i = 0; i < aColumnHeaderName.size(); i ++) {
 	 				DisplayColumn col = new DisplayColumn();
 	 				col.setName(aColumnHeaderName.elementAt(i));
 	 				// Widths are optional and positional; a list shorter than the names leaves
 	 				// later columns without a width.
 	 				if (aColumnHeaderWidth != null && i < aColumnHeaderWidth.size())
 	 					col.setWidth(Integer.parseInt(aColumnHeaderWidth.elementAt(i)));
 	 				
 	 				 // Positional matching: the i-th sort entry applies only if its name part
 	 				 // before "@" equals the i-th column's name.
 	 				 if (sortColumns != null && sortColumns.length > i) { // the new changes to sort
 	 					 String sortCol = sortColumns[i];
 	 					 if (!StringUtils.isNullOrEmpty(sortCol)) {
	 	 					 String[] nameAndSortIndex = sortCol.split("@");
	 	 					 if (col.getName().equals(nameAndSortIndex[0])) {
	 	 			 	 	   	     col.setSortIndex(nameAndSortIndex[1]);
	 	 					    	 col.setAscending("ascending".equalsIgnoreCase(sortTypes[i]));
	 	 					     }
 	 					 }
 	 				 } else { // There is only one column for sort (backward compatibility)
 	 					 if (!StringUtils.isNullOrEmpty(col.getName()) && col.getName().equals(sortColumn)) {
 	    			 	   	     col.setSortIndex("1");
 	    			    	     col.setAscending("ascending".equalsIgnoreCase(sortType));
 	    			         }
 	 				 }
 	 				
 	 				cols.add(col);
 	 			}
 	 			// The array written back uses the order of the saved header names.
 	 			theWorklistDefinition.setColumns(cols.toArray(new DisplayColumn[cols.size()]));
 	 		}
 	 		// only the first matching preference is applied
 	 		return;
 	 	}
    }
    
    /**
     * Returns null for an unknown block ID or after closeWorklist has emptied the map.
     */
    public WorklistInstance getWorklistInstance(int blockID) {
        synchronized (worklistInstances) {
            return worklistInstances.get(blockID);
		}
    }
	
	 /**
     * This needs to be executed on the EDT, so it should
     * be safe to reference instance variables from within the
     * method.
     */
    public void clear() {
    	// Beyond closeWorklist, also empties the status panel's name, re-adds the panel components
    	// and notifies listeners with null.
    	try {
        	closeWorklist();

            StudyCacheManagerServiceInvoker.getInstance().resetAutoCachingStatuses();
            itsWorklistDisplay.clear();
            getStatusPanel().setWorklistName("");
            itsMainPanel.addComponents(itsSelectionPanel, itsWorklistDisplay);
            
            notifyWorklistChangeListeners(null);
        } catch (Exception anException) {
        	logMessage("WorklistLauncher.clear error", SEVERITY_ERROR, anException, itsLogger);
            itsLogger.error("WorklistLauncher.clear error", anException);
        }
    }
    
    /**
     * Used only by destroy; all connection teardown happens in closeWorklist.
     */
    private void closeAllWorklistConnections() {
        closeWorklist();
    }
    
    /**
     * Tears down in order: display contents, block instances, status tracking, caching manager.
     * Any Throwable is logged and swallowed so callers such as loadWorklist continue.
     */
    public void closeWorklist() {
        try {
            if (itsWorklistDisplay != null) {
                itsWorklistDisplay.clear();
            }
            synchronized (worklistInstances) {
				worklistInstances.clear();
            }
            statusAggregator.reset();
        	if (itsStudyCachingManager != null) {
        	    itsStudyCachingManager.shutdown();
        	    itsStudyCachingManager.unregisterPropertyChangeListeners();
                itsStudyCachingManager = null;
            }
            
        } catch (Throwable th) {
        	itsLogger.error("Failed to close worklists",th);
        }
    }

	public WorklistPanel getWorklistPanel() {
		return itsMainPanel;
	}
    
    public ImageViewerContainer getImageViewerContainer() {
    	return itsImageViewerContainer;
    }
    
	    /**
	     * Builds the next-study order for the current exam: exams from visible blocks (main blocks
	     * only in consolidated view) are collected, then rotated so entries after the current exam
	     * come first. Example with the default precedence: [X, C, Y] with C current in that block
	     * gives [Y, X]; the current exam is dropped. Returns an empty list when no worklist is
	     * selected.
	     */
	    public synchronized List<NextPrevStudyWithBlock> getNextExamList(ExamKey theExamKey) {
	    	if (itsWorklistDisplay == null || itsSelectionPanel == null || itsWorklistDisplay.getDisplayInfo().getWorklistDefinition().getName() == null) {
	    		logMessage("Worklist is not yet selected", SEVERITY_WARN, itsLogger);
	    		return new ArrayList<NextPrevStudyWithBlock>();
	    	}
			boolean radStreamEnabled = PreferenceManager.getInstance().hasPrivilege("vw.canviewworklist") && PreferenceManager.getInstance().getServerConfiguration().isRadStreamEnabled();
			boolean aGetNextByAcuityFlag = radStreamEnabled && PreferenceManager.getInstance().getPreferenceAsBoolean("nextStudyByAcuity", false);
			String aGetNextByPrecedence = 	PreferenceManager.getInstance().getPreference("nextStudyByPrecedence", EnumPreferenceTypes.GotoNextStudyPrecedence.NEXT.getNextStudyPrecedence());
			
			int aBlockID = itsImageViewerContainer.getBlockID();
			AtomicBoolean  isCurrentStudyInTopOfCurrentBlock = new AtomicBoolean();
			
			List<NextPrevStudyWithBlock> aList = new ArrayList<NextPrevStudyWithBlock>();
			WorklistDefinition worklistDef = itsWorklistDisplay.getDisplayInfo().getWorklistDefinition();
			WorklistBlockLink[] blocks = worklistDef.getBlocks();
			boolean consolidatedView = itsWorklistDisplay.isConsolidatedView();
			for (WorklistBlockLink bl : blocks) {
				if (consolidatedView && !bl.isMainBlock()) {
                    continue;  
                }
				// getNextStudy returns false after a guarded current block has replaced the list,
				// which stops collection from later blocks.
				if ( !getNextStudy(bl, aList, aBlockID, bl.getBlockID(), aGetNextByPrecedence, theExamKey, aGetNextByAcuityFlag, isCurrentStudyInTopOfCurrentBlock) ) {
                    break;
                }
			}

			List<NextPrevStudyWithBlock> aTempList = new ArrayList<NextPrevStudyWithBlock>(aList);
			List<NextPrevStudyWithBlock> aRemovedTempList = new ArrayList<NextPrevStudyWithBlock>();
			
			// Rotation is skipped for top-of-worklist precedence, and for top-of-current-block
			// precedence when the current exam already heads its block.
			if (!EnumPreferenceTypes.GotoNextStudyPrecedence.TOP_OF_WORKLIST.getNextStudyPrecedence().equals(aGetNextByPrecedence) && (!isCurrentStudyInTopOfCurrentBlock.get()  || !EnumPreferenceTypes.GotoNextStudyPrecedence.TOP_OF_CURRENT_WORKLIST_BLOCK.getNextStudyPrecedence().equals(aGetNextByPrecedence))) {
				Iterator<NextPrevStudyWithBlock> anIterators = aTempList.iterator();
				
				while (anIterators.hasNext()) {
					NextPrevStudyWithBlock aNextPrevStudyWithBlock = anIterators.next();
					// With top-of-current-block precedence, removal stops at the first entry of
					// the current block, so that block and everything after it lead. Example: [P]
					// then [X, C, Y] in the current block gives [X, C, Y, P].
					if (aBlockID == aNextPrevStudyWithBlock.getBlockID() && EnumPreferenceTypes.GotoNextStudyPrecedence.TOP_OF_CURRENT_WORKLIST_BLOCK.getNextStudyPrecedence().equals(aGetNextByPrecedence))
                        break;   
					anIterators.remove();
					
					// Entries equal to the current exam are dropped rather than moved to the end;
					// the copy found in the current block ends the rotation.
					if (!theExamKey.equals(aNextPrevStudyWithBlock.getExamKey()))
						aRemovedTempList.add(aNextPrevStudyWithBlock);
					else if (aBlockID == aNextPrevStudyWithBlock.getBlockID()) {
						break;
					}
				}
			}
			
			// When the current exam heads its block under top-of-current-block precedence, the
			// unrotated list is kept and only that exam is removed. Example: [P] then [C, Y] gives
			// [P, Y].
			if (isCurrentStudyInTopOfCurrentBlock.get() && EnumPreferenceTypes.GotoNextStudyPrecedence.TOP_OF_CURRENT_WORKLIST_BLOCK.getNextStudyPrecedence().equals(aGetNextByPrecedence)) {
				Iterator<NextPrevStudyWithBlock> anIterators = aTempList.iterator();
				while (anIterators.hasNext()) {
					NextPrevStudyWithBlock aNextPrevStudyWithBlock = anIterators.next();
					if (aBlockID == aNextPrevStudyWithBlock.getBlockID() && EnumPreferenceTypes.GotoNextStudyPrecedence.TOP_OF_CURRENT_WORKLIST_BLOCK.getNextStudyPrecedence().equals(aGetNextByPrecedence) && theExamKey.equals(aNextPrevStudyWithBlock.getExamKey())) {
						anIterators.remove();
						break;
					}
				}
			}	
			
			List<NextPrevStudyWithBlock> aNextStudysList = new ArrayList<NextPrevStudyWithBlock>(aTempList);
			aNextStudysList.addAll(aRemovedTempList);
			
			return aNextStudysList;
	    }
	    
	    /**
	     * Adds one block's exams to aList and returns whether later blocks should still be
	     * collected. Hidden blocks contribute nothing. A guarded block is ignored unless it is the
	     * current block and precedence is not top-of-worklist; then it replaces everything
	     * gathered so far and stops collection.
	     */
	    private boolean getNextStudy(WorklistBlockLink bl, List<NextPrevStudyWithBlock> aList, int aBlockID, int worklistBlockId, String aGetNextByPrecedence, ExamKey theExamKey, boolean aGetNextByAcuityFlag, AtomicBoolean  isCurrentStudyInTopOfCurrentBlock) {
			if (bl.isHideBlock()) {
			    return true;
			}
			
			if (bl.isGuardedBlock()) {
			    if (worklistBlockId != aBlockID || EnumPreferenceTypes.GotoNextStudyPrecedence.TOP_OF_WORKLIST.getNextStudyPrecedence().equals(aGetNextByPrecedence)) {
                    return true;
			    }
			    aList.clear();
			    
			    ViewManager aCurrentViewManager = itsWorklistDisplay.getViewManager(worklistBlockId);
                // Ordering: by precedence unless precedence is NONE, then by acuity if that flag
                // is set, otherwise plain order.
                List<ExamKey> currentExamList = !EnumPreferenceTypes.GotoNextStudyPrecedence.NONE.getNextStudyPrecedence().equals(aGetNextByPrecedence) ? aCurrentViewManager.getNextExamListByPrecedence(theExamKey) : aGetNextByAcuityFlag ? aCurrentViewManager.getNextExamListByAcuity(theExamKey) : aCurrentViewManager.getNextExamListByOrder(); 
                if (worklistBlockId == aBlockID) {
                    // indexOf returns -1 when the exam is absent, so the flag is true only when
                    // the current exam is first in its own block.
                    isCurrentStudyInTopOfCurrentBlock.set(currentExamList.indexOf(theExamKey) == 0);
                }
                for(ExamKey key : currentExamList) {
                    aList.add(new NextPrevStudyWithBlock(worklistBlockId, key));
                }
			    return false;
			}
			
			ViewManager aCurrentViewManager = itsWorklistDisplay.getViewManager(worklistBlockId);
			// Non-guarded blocks pass the current exam to the precedence ordering only for the
			// current block and null for the others.
			List<ExamKey> currentExamList = !EnumPreferenceTypes.GotoNextStudyPrecedence.NONE.getNextStudyPrecedence().equals(aGetNextByPrecedence)? aCurrentViewManager.getNextExamListByPrecedence(worklistBlockId == aBlockID ? theExamKey : null) : aGetNextByAcuityFlag ? aCurrentViewManager.getNextExamListByAcuity(theExamKey) : aCurrentViewManager.getNextExamListByOrder(); 
			if (worklistBlockId == aBlockID) {
				isCurrentStudyInTopOfCurrentBlock.set(currentExamList.indexOf(theExamKey) == 0);
			}
			for(ExamKey key : currentExamList) {
			    aList.add(new NextPrevStudyWithBlock(worklistBlockId, key));
			}
			
			return true;
		}
		
		/**
		 * Builds the previous-study order: exams in plain block order are rotated so the current
		 * exam leads, then reversed. Example: [X, C, Y] with C current gives [C, Y, X], reversed
		 * to [X, Y, C], so the exam before C comes first and C comes last.
		 */
		public synchronized List<NextPrevStudyWithBlock> getPreviousExamList(ExamKey theExamKey) {
			if (isDestroyed() || itsSelectionPanel == null || itsWorklistDisplay.getDisplayInfo().getWorklistDefinition().getName() == null) {
				logMessage("Worklist is not yet selected", SEVERITY_WARN, itsLogger);
				return new ArrayList<NextPrevStudyWithBlock>();
			}
			
			boolean radStreamEnabled = PreferenceManager.getInstance().hasPrivilege("vw.canviewworklist") && PreferenceManager.getInstance().getServerConfiguration().isRadStreamEnabled();
			String aGetNextByPrecedence = PreferenceManager.getInstance().getPreference("nextStudyByPrecedence", EnumPreferenceTypes.GotoNextStudyPrecedence.NEXT.getNextStudyPrecedence());
			// Acuity ordering counts here only when precedence is NONE, matching the branch where
			// getNextStudy orders by acuity; in that case no previous list is offered.
			boolean aGetNextByAcuityFlag = EnumPreferenceTypes.GotoNextStudyPrecedence.NONE.getNextStudyPrecedence().equals(aGetNextByPrecedence) && radStreamEnabled && PreferenceManager.getInstance().getPreferenceAsBoolean("nextStudyByAcuity", false);
			if (aGetNextByAcuityFlag) {
				itsLogger.warn("Previous button should not be enabled when get by acuity is on");
				return new ArrayList<NextPrevStudyWithBlock>();
			}
			
			int aBlockID = itsImageViewerContainer.getBlockID();
			List<NextPrevStudyWithBlock> aList = new ArrayList<NextPrevStudyWithBlock>();
			WorklistDefinition worklistDef = itsWorklistDisplay.getDisplayInfo().getWorklistDefinition();
			WorklistBlockLink[] blocks = worklistDef.getBlocks();
			// if it is consolidated view, Previous button should be disabled on non-Master block
			if ( itsWorklistDisplay.isConsolidatedView() ) {
				for ( WorklistBlockLink bl : blocks ) {
					if ( bl.isMainBlock() ) {
						if ( !getPreviousStudy(bl, aList, aBlockID, bl.getBlockID()) ) {
                            break;
                        }
					}
				}
			} else {
				for ( WorklistBlockLink bl : blocks ) {
					if ( !getPreviousStudy(bl, aList, aBlockID, bl.getBlockID()) ) {
                        break;   
                    }
				}
			}
			
			List<NextPrevStudyWithBlock> aTempList = new ArrayList<NextPrevStudyWithBlock>(aList);
			List<NextPrevStudyWithBlock> aRemovedTempList = new ArrayList<NextPrevStudyWithBlock>();
			
			Iterator<NextPrevStudyWithBlock> anIterators = aTempList.iterator();
			
			while (anIterators.hasNext()) {
				NextPrevStudyWithBlock aNextPrevStudyWithBlock = anIterators.next();
				// The current exam stops the scan and stays in place; everything before it moves
				// behind the remainder.
				if (aBlockID == aNextPrevStudyWithBlock.getBlockID() && theExamKey.equals(aNextPrevStudyWithBlock.getExamKey())) {
				    break;
				}
				aRemovedTempList.add(aNextPrevStudyWithBlock);
				anIterators.remove();
			}
			
			List<NextPrevStudyWithBlock> aPrevStudysList = new ArrayList<NextPrevStudyWithBlock>(aTempList);
			aPrevStudysList.addAll(aRemovedTempList);
			Collections.reverse(aPrevStudysList);
			return aPrevStudysList;
		}
		
		/**
		 * Same block rules as getNextStudy but always in plain order; a guarded block replaces the
		 * list whenever it is the current block, whatever the precedence.
		 */
		private boolean getPreviousStudy(WorklistBlockLink bl, List<NextPrevStudyWithBlock> aList, int aBlockID, int worklistBlockId) {
			if (bl.isHideBlock())
                return true;
            
            if (bl.isGuardedBlock()) {
                if (worklistBlockId != aBlockID) {
                    return true;
                }
                aList.clear();
                
                ViewManager aCurrentViewManager = itsWorklistDisplay.getViewManager(worklistBlockId);
                List<ExamKey> currentExamList = aCurrentViewManager.getNextExamListByOrder();
                for(ExamKey key : currentExamList) {
                    aList.add(new NextPrevStudyWithBlock(worklistBlockId, key));
                }
                
                return false;
            }
            
            ViewManager aCurrentViewManager = itsWorklistDisplay.getViewManager(worklistBlockId);
			List<ExamKey> currentExamList = aCurrentViewManager.getNextExamListByOrder();
            for(ExamKey key : currentExamList) {
                aList.add(new NextPrevStudyWithBlock(worklistBlockId, key));
            }
			return true;
		}
			
	public void launchViewer(String theStudyInstanceUID, Object theStudyContext) {
        // Delegates with isNextPrevious false; the ActionLauncher receives this launcher's server
        // URL.
        launchViewer(theStudyInstanceUID, theStudyContext, false);
    }
	
	public void launchViewer(String theStudyInstanceUID, Object theStudyContext, boolean isNextPrevious) {
		itsActionLauncher.itsLaunchableMethods.launchViewer(itsServerURL, theStudyInstanceUID, theStudyContext, isNextPrevious);
	}
	public void launchViewer(ExamKey examKey, Object theStudyContext, boolean isNextPrevious){
		// Unpacks the exam key into study UID, patient ID, ipid and accession number for the
		// launchable method.
		itsActionLauncher.itsLaunchableMethods.launchViewer(itsServerURL, examKey.getStudyInstanceUID(), examKey.getPatientID(), examKey.getIpid(),examKey.getAccessionNumber(),null,null,null,null, theStudyContext, isNextPrevious);
	}
	/**
	 * @param theStudyInstanceUID the study instance UID.
	 */
	public void launchViewer2(String theStudyInstanceUID, boolean moveToBackUponLaunch, Object theStudyContext) {
	    // Passes moveToBackUponLaunch through unchanged together with the server URL.
	    itsActionLauncher.itsLaunchableMethods.launchViewer2(itsServerURL, theStudyInstanceUID, moveToBackUponLaunch, theStudyContext);
	}

	public WorklistDisplay getWorklistDisplay() {
		return itsWorklistDisplay;
	}
	
	public final ActionLauncher getActionLauncher() {
		return itsActionLauncher;
	}
	
    public WorklistStatusPanel getStatusPanel() {
        // No null check: callers need a selection panel, which exists only when the server URL
        // parsed.
        return itsSelectionPanel.getStatusPanel();
    }

	public String getServerURL() {
		return itsServerURL;
	}
	
	public int getLastLoadedWorklistID() {
        // Read under statusSync so a concurrent loadWorklist or clear is seen consistently.
        synchronized (statusSync) {
            return lastLoadedWorklistID;
        }
    }
	
	/**
	 * @param matchingID
	 */
	public void clearLastLoadedWorklistID(int matchingID) {
        // Compare-and-reset: with 7 loaded, clearLastLoadedWorklistID(5) leaves 7 and
        // clearLastLoadedWorklistID(7) sets -1.
        synchronized (statusSync) {
        	if (lastLoadedWorklistID == matchingID)
        		lastLoadedWorklistID = -1;
        }
    }
	
	/**
	 * Synchronized on this, the lock loadWorklist holds while swapping managers; it may return
	 * null when nothing is loaded.
	 */
	public synchronized StudyCachingManager getStudyCachingManager() {
		return itsStudyCachingManager;
	}
	
	/**
	 * Purges cleared references while scanning and returns early if an equal observer is already
	 * registered, so observers are never listed twice.
	 */
	public void registerConnectivityStatusObserver(final ConnectivityStatusObserver theObserver) {
		synchronized (connectivityStatusObservers) {
			for (final Iterator<WeakReference<ConnectivityStatusObserver>> anIterator = connectivityStatusObservers.iterator(); anIterator.hasNext();) {
				final WeakReference<ConnectivityStatusObserver> anObserverReference = anIterator.next();
				final ConnectivityStatusObserver anObserver = anObserverReference.get();
				if (anObserver == null) {
					anIterator.remove();
				} else if (anObserver.equals(theObserver)) {
					return;
				}
			}
			connectivityStatusObservers.add(new WeakReference<ConnectivityStatusObserver>(theObserver));
		}
	}
	
	/**
	 * Removes the first equal observer and purges cleared references seen before it; an
	 * unregistered observer is a no-op.
	 */
	public void unregisterConnectivityStatusObserver(final ConnectivityStatusObserver theObserver) {
		synchronized (connectivityStatusObservers) {
			for (final Iterator anIterator = connectivityStatusObservers.iterator(); anIterator.hasNext();) {
				final WeakReference anObserverReference = (WeakReference)anIterator.next();
				final ConnectivityStatusObserver anObserver = (ConnectivityStatusObserver)anObserverReference.get();
				if (anObserver == null) {
					anIterator.remove();
				} else if (Objects.equals(anObserver, theObserver)) {
					anIterator.remove();
					break;
				}
			}
		}
	}
	
	/**
	 * @param theListener
	 */
	public static void addOpenStudyRequestListener(final OpenStudyRequest theListener) {
		// Duplicates are allowed; a listener added twice is notified twice.
		synchronized (itsOpenStudyRequestListeners) {
			itsOpenStudyRequestListeners.add(theListener);
		}
	}
	
	/**
	 * @param theListener
	 */
	public static void removeOpenStudyRequestListener(final OpenStudyRequest theListener) {
		synchronized (itsOpenStudyRequestListeners) {
			itsOpenStudyRequestListeners.remove(theListener);
		}
	}
	
	/**
	 * @param theImageViewerContainer - for which the open study request was placed
	 * @param theStudyInstanceUID - the study instance UID for which the open request was placed
	 * @param thePrimary
	 */
	public void fireOpenStudyRequest(final ImageViewerContainer theImageViewerContainer, final String theStudyInstanceUID, final boolean thePrimary) {
		// Listeners run while the list lock is held, so a callback must not add or remove
		// open-study listeners through this class.
		synchronized (itsOpenStudyRequestListeners) {
			for (final Iterator<OpenStudyRequest> anIterator = itsOpenStudyRequestListeners.iterator(); anIterator.hasNext();) {
				final OpenStudyRequest aListener = anIterator.next();
				aListener.studyOpenRequestPlaced(theImageViewerContainer, theStudyInstanceUID, this, thePrimary);
			}
		}
	}
	
    /**
     * Runs once: the flag is set under statusSync and later calls return immediately. Afterwards
     * isConnected() is false, getSelectedColumnName returns "", isAscending returns true, and the
     * definition-change handler ignores events.
     */
    public void destroy() {
    	if (itsLogger.isDebugEnabled())
    		itsLogger.debug("WorklistLauncher.destroy() called");
    	synchronized (statusSync) {
            if (destroyed)
                return;
            destroyed = true;
        }
    	try {
	        if (itsStudyCachingManager != null) {
	            itsStudyCachingManager.shutdown();
	            itsStudyCachingManager.unregisterPropertyChangeListeners();
	            itsStudyCachingManager = null;
	        }
	        
	        // Runs after the caching manager is already stopped here, so closeWorklist only clears
	        // the display, instances and statuses.
	        closeAllWorklistConnections();
	
	        if (itsWorklistDisplay != null) {
	            // The display is shut down and nulled last, after everything that reads it has
	            // been stopped.
	            itsWorklistDisplay.shutdown();
	            itsWorklistDisplay = null;
	        }
	        
	        itsOwner = null;
			
			itsWorklistChangeListeners.clear();

        } catch (Exception anException) {
        	itsLogger.error("Caught exception in destroy()", anException);
        }
    }
    
    /**
     * @return true if there is at least one open AND active connection with the 
     * server, false otherwise
     */
    public boolean isConnected() {

    	synchronized (statusSync) {
            // Reports false once destroyed, even if the aggregator last saw every connection up.
            return !destroyed && isConnected;
        }
    	
    }
    
    public static void logMessage(final String theMessage) {
        // 20000 is the code addToLog maps to info.
        addToLog(theMessage, 20000, null, itsLogger);
    }

    public static void logMessage(final String theMessage, final int theSeverity) {
    	addToLog(theMessage, theSeverity, null, itsLogger);
    }

    public static void logMessage(final String theMessage, final int theSeverity, final Logger theLogger) {
    	addToLog(theMessage, theSeverity, null, theLogger);
    }

	public static void logMessage(final String theMessage, final int theSeverity, final Throwable theThrowable) {
		addToLog(theMessage, theSeverity, theThrowable, itsLogger);
	}

	public static void logMessage(final String theMessage, final int theSeverity, final Throwable theThrowable, final Logger theLogger) {
	    addToLog(theMessage, theSeverity, theThrowable, theLogger);
	}

	/**
	 * Maps a severity code to a Log4j level: 50000 fatal, SEVERITY_ERROR error, SEVERITY_WARN
	 * warn, 20000 info, 10000 debug; a throwable is attached when given. Other codes log nothing.
	 */
	public static void addToLog(final String theLine, final int theSeverity, final Throwable theThrowable, final Logger theLogger) {
		if (theSeverity == 50000) {
			if (theThrowable != null)
				theLogger.fatal(theLine, theThrowable);
			else 
				theLogger.fatal(theLine);
		} else if (theSeverity == SEVERITY_ERROR) {
			if (theThrowable != null)
				theLogger.error(theLine, theThrowable);
			else 
				theLogger.error(theLine);
		} else if (theSeverity == SEVERITY_WARN) {
		    if (theThrowable != null)
                theLogger.warn(theLine, theThrowable);
            else 
                theLogger.warn(theLine);
		} else if (theSeverity == 20000) {
		    if (theThrowable != null)
                theLogger.info(theLine, theThrowable);
            else 
                theLogger.info(theLine);
		} else if (theSeverity == 10000) {
		    if (theThrowable != null)
                theLogger.debug(theLine, theThrowable);
            else 
                theLogger.debug(theLine);
		}
	}
	
	/**
	 * 
	 * @param component   		component
	 */
	public static void setComponentBackgroundColor(JComponent component){
		// A missing or non-numeric value makes Color.decode throw, so the key must be present in
		// UIManager defaults before this runs.
		String colorValue = UIManager.getDefaults().getString(BACKGROUND_COLOR);
		component.setBackground(Color.decode(colorValue));
	}

	private Properties getPropertySet()
	{
		return itsPropertySet;
	}
	
	/**
	 * Loads UI resource properties from the server's resource servlet into UIManager, then fills
	 * unset XML factory system properties. With a cached set and no forced reload, the cached set
	 * is re-applied to UIManager only and no request is made.
	 */
	private void setUIDefaults(final URL theDocbase, final boolean isForceReload)
	{
		itsLogger.info("WorklistDisplay.setUIDefaults() called");
		if (itsPropertySet != null && !isForceReload) {
			UIManager.getDefaults().putAll(itsPropertySet);
			return;
		}
		
		long aTime = System.currentTimeMillis();

		String theURL = "";

		// A new empty set replaces the cache before the request, so a failed load leaves only the
		// defaults added below.
		itsPropertySet  = new Properties();
		
		// pick apart theDocbase to reconstruct a URL for the worklist display resource servlet
		if (theDocbase != null) {
			String protocol = theDocbase.getProtocol();
			// Only http and https document bases produce a servlet URL; any other protocol leaves
			// it empty.
			if (protocol.equalsIgnoreCase("http") || protocol.equalsIgnoreCase("https")) {
				StringBuilder aBuffer = new StringBuilder();
				aBuffer.append(protocol);
			    aBuffer.append("://");
			    aBuffer.append(theDocbase.getHost());
			    int aPort = theDocbase.getPort();
			    // getPort returns -1 when the URL names no port, and then none is appended.
			    if (aPort != -1) {
			        aBuffer.append(":");
			        aBuffer.append(aPort);
			    }
			    String resourcePath = "/servlet/com.torvodor.servlet.util.GetWorklistDisplayResource";
				resourcePath += "?version=V6";
			    aBuffer.append(resourcePath);
			    
			    theURL = aBuffer.toString();
			}
		}

		// now use the full URL to reference the servlet to fetch the resource properties
		HttpMessage.HTTPReturn aReturn = HttpMessage.sendGETMessage(theURL);

		if (aReturn != null && aReturn.getData() != null) {
		    String anXMLString = aReturn.getData().trim();
			PacsXStream xstream = new PacsXStream();
			// The response is decoded twice: first into a String, then that String into the
			// Properties object or an ErrorResponse.
			anXMLString = (String) xstream.fromXML(anXMLString);
			Object propsObject = xstream.fromXML(anXMLString);
			// On an ErrorResponse the set stays empty and UIManager is not updated, though the
			// defaults below are still recorded.
			if (propsObject instanceof ErrorResponse) {
				itsLogger.warn("Fail to parse WorklistDisplayResource properties as property");
			} else {
				itsPropertySet = (Properties) propsObject;
				itsLogger.info("Successfully loaded WorklistDisplayResource properties from " + theURL);
				UIManager.getDefaults().putAll(itsPropertySet);
			}
		} else {
			itsLogger.info("WorklistDisplay.setUIDefaults(): Could not load WorklistDisplayResource properties from url=" + theURL);
		}

		// Each XML property is set only if the JVM lacks it: first from the "WD."-prefixed
		// UIManager key (possibly just loaded from the servlet), else a fixed class name. The
		// choice is stored in itsPropertySet, so a cached call later re-applies it to UIManager,
		// not to system properties.
		String aProperty = System.getProperty("javax.xml.parsers.DocumentBuilderFactory");
		if (aProperty == null) {
			aProperty = UIManager.getDefaults().getString("WD.javax.xml.parsers.DocumentBuilderFactory");
			if (aProperty == null) {
				aProperty = "org.apache.xerces.jaxp.DocumentBuilderFactoryImpl";
			}
			System.setProperty("javax.xml.parsers.DocumentBuilderFactory", aProperty);
			itsPropertySet.put("javax.xml.parsers.DocumentBuilderFactory", aProperty);
		}
		aProperty = System.getProperty("org.apache.xml.dtm.DTMManager");
		if (aProperty == null) {
			aProperty = UIManager.getDefaults().getString("WD.org.apache.xml.dtm.DTMManager");
			if (aProperty == null) {
				aProperty = "org.apache.xml.dtm.ref.DTMManagerDefault";
			}
			System.setProperty("org.apache.xml.dtm.DTMManager", aProperty);
			itsPropertySet.put("org.apache.xml.dtm.DTMManager", aProperty);
		}
		aProperty = System.getProperty("javax.xml.transform.TransformerFactory");
		if (aProperty == null) {
			aProperty = UIManager.getDefaults().getString("WD.javax.xml.transform.TransformerFactory");
			if (aProperty == null) {
				aProperty = "org.apache.xalan.processor.TransformerFactoryImpl";
			}
			System.setProperty("javax.xml.transform.TransformerFactory", aProperty);
			itsPropertySet.put("javax.xml.transform.TransformerFactory", aProperty);
		}
        aProperty = System.getProperty("javax.xml.parsers.SAXParserFactory");
        if (aProperty == null) {
            aProperty = UIManager.getDefaults().getString("WD.javax.xml.parsers.SAXParserFactory");
            if (aProperty == null) {
                aProperty = "org.apache.xerces.jaxp.SAXParserFactoryImpl";
            }
            System.setProperty("javax.xml.parsers.SAXParserFactory", aProperty);
            itsPropertySet.put("javax.xml.parsers.SAXParserFactory", aProperty);
        }
        aProperty = System.getProperty("org.xml.sax.driver");
        if (aProperty == null) {
            aProperty = UIManager.getDefaults().getString("WD.org.xml.sax.driver");
            if (aProperty == null) {
                aProperty = "org.apache.xerces.parsers.SAXParser";
            }
            System.setProperty("org.xml.sax.driver", aProperty);
            itsPropertySet.put("org.xml.sax.driver", aProperty);
        }
        aProperty = System.getProperty("org.apache.xerces.xni.parser.XMLParserConfiguration");
        if (aProperty == null) {
            aProperty = UIManager.getDefaults().getString("WD.org.apache.xerces.xni.parser.XMLParserConfiguration");
            if (aProperty == null) {
                aProperty = "org.apache.xerces.parsers.IntegratedParserConfiguration";
            }
            System.setProperty("org.apache.xerces.xni.parser.XMLParserConfiguration", aProperty);
            itsPropertySet.put("org.apache.xerces.xni.parser.XMLParserConfiguration", aProperty);
        }
		aProperty = System.getProperty("org.apache.xml.dtm.DTMManager");
		if (aProperty == null) {
			aProperty = UIManager.getDefaults().getString("WD.org.apache.xml.dtm.DTMManager");
			if (aProperty == null) {
				aProperty = "org.apache.xml.dtm.ref.DTMManagerDefault";
			}
			System.setProperty("org.apache.xml.dtm.DTMManager", aProperty);
			itsPropertySet.put("org.apache.xml.dtm.DTMManager", aProperty);
		}

		// The color scheme is set to "dark" whatever the servlet returned, both in UIManager and
		// in the cached set.
		String worklistColorScheme = "dark";
		UIManager.getDefaults().put("worklistColorScheme", worklistColorScheme);
		itsPropertySet.put("worklistColorScheme", worklistColorScheme);

		itsLogger.info("WorklistDisplay.setUIDefaults ran in " + (System.currentTimeMillis() - aTime) + " ms.");
	}
	
	public void addWorklistChangeListener(final WorklistChangeListener theListener) {
        synchronized (itsWorklistChangeListeners) {
            // Duplicates are rejected by equals, so a listener is notified once per event.
            if (!itsWorklistChangeListeners.contains(theListener) ) {
                itsWorklistChangeListeners.add(theListener);
            }
        }
    }
    
    public void removeWorklistChangeListener(final WorklistChangeListener theListener) {
        synchronized (itsWorklistChangeListeners) {
            itsWorklistChangeListeners.remove(theListener);
        }
    }
    
    /**
     * The size is read before locking and used only for the log line; listeners run while the list
     * lock is held.
     */
    private void notifyWorklistChangeListeners(final WorklistDefinition theWorklist) {
		itsLogger.info("Notified:" + itsWorklistChangeListeners.size());
    	synchronized (itsWorklistChangeListeners) {
        	for (WorklistChangeListener aListener : itsWorklistChangeListeners) {
        		aListener.worklistChanged(theWorklist);
        	}
        }
    }
    
    private void notifyWorklistSetChangeListeners(final WorklistDefinition[] newWorklistSet) {
    	// Same pattern as notifyWorklistChangeListeners, delivering the whole new worklist array
    	// to every listener.
    	itsLogger.info("Notified:" + itsWorklistChangeListeners.size());
    	synchronized (itsWorklistChangeListeners) {
        	for (WorklistChangeListener aListener : itsWorklistChangeListeners) {
        		aListener.worklistSetChanged(newWorklistSet);
        	}
        }
    }
    
    
    /**
     * Forwards a count change for one worklist ID to every listener; each listener filters by ID.
     */
    private void notifyWorklistSetChangeListenersOfCountChange(int theWorklistId, String theWorklistCount) {
    	if (itsLogger.isDebugEnabled())
    		itsLogger.debug("Received notification of worklist count changed for worklist = " + String.valueOf(theWorklistId) + ", count = " + theWorklistCount);
    	synchronized (itsWorklistChangeListeners) {
        	for (WorklistChangeListener aListener : itsWorklistChangeListeners) {
        		aListener.worklistCountChanged(theWorklistId, theWorklistCount);
        	}
        }
    }
    
    /**
     * Public entry point that forwards a count reset for one worklist ID to every listener.
     */
    public void notifyWorklistSetChangeListenersOfCountReset(int theWorklistId) {
        if (itsLogger.isDebugEnabled())
            itsLogger.debug("Received notification of worklist reset for worklist = " + String.valueOf(theWorklistId) );
        synchronized (itsWorklistChangeListeners) {
            for (WorklistChangeListener aListener : itsWorklistChangeListeners) {
                aListener.worklistCountReset(theWorklistId);
            }
        }
    }
    
    /**
     * @return JPanel
     */
    public JPanel getOwner() {
    	// Null after destroy.
    	return itsOwner;
    }
    
    public String getSelectedColumnName() {
    	// Returns "" once destroyed instead of touching the nulled display.
    	return isDestroyed() ? "" : itsWorklistDisplay.getSelectedColumnName();
    }
    
    public boolean isAscending() {
    	// Returns true once destroyed instead of touching the nulled display.
    	return isDestroyed() ? true : itsWorklistDisplay.isAscending();
    }

	private boolean isDestroyed() {
		synchronized (statusSync) {
			return destroyed;
		}
	}
	
	public ImageViewerContentPane getImageViewerContentPane() {
		return itsImageViewerContainer.getImageViewerContentPane();
	}
    
    /**
     * Tracks the latest subscription status of each block instance, turns them into a status-panel
     * indicator and announces connect/disconnect transitions to connectivity observers.
     */
    private class WorklistStatusAggregator implements WorklistInstance.StatusObserver {
        /**
         * Keys are exactly the instances captured at the last reset; status reports from any other
         * instance are ignored.
         */
        private final HashMap<WorklistInstance, WorklistSubscription.Status> statusMap = new HashMap<>();
        
        /**
         * Snapshots the instances, detaches from the old ones, and seeds each new one as New. The
         * two locks are never held together, and attachment happens after the statusMap lock is
         * released, so a status callback during attachment can take that lock.
         */
        public void reset() {
            List<WorklistInstance> instances;
            synchronized (worklistInstances) {
                instances = new ArrayList<>(worklistInstances.values());
            }
            synchronized (statusMap) {
                for (WorklistInstance inst: statusMap.keySet()) {
                    inst.detachObserver(this);
                }
                statusMap.clear();
                
                for (WorklistInstance inst: instances) {
                    statusMap.put(inst, WorklistSubscription.Status.New);
                }
            }
            
            for (WorklistInstance inst: instances) {
                inst.attachStatusObserver(this);
            }
        }
        
        /**
         * Traced: {Subscribed, Connected} gives 2; {Subscribed} alone gives 3; any New or
         * Disconnected gives 1 and stops the scan; an empty map gives 4. The result does not
         * depend on map order. Only New or Disconnected make the state disconnected, so an empty
         * map counts as connected.
         */
        private void setStatusIndicator() {
            // Set indicator according to rules: 
            // for each connection set 
            //      1 if new or disconnected,  
            //      2 if subscribing or unsubscribed or connected, 
            //      3 if subscribed and no connection is at 2
            // 4 when there are no connections
            int indicatorColor = 4;
            boolean connected = true;
            synchronized (statusMap) {
                for (WorklistSubscription.Status stat: statusMap.values()){
                    switch(stat) {
                    case Disconnected:
                    case New:
                        indicatorColor = 1;
                        connected = false;
                        break;
                    case Connected:
                    case Subscribing:
                    case Unsubscribed:
                        indicatorColor = 2;
                        break;
                    case Subscribed:
                        if (indicatorColor != 2)
                            indicatorColor = 3;
                        break;
                    default:
                        break;
                    }
                    if (!connected)
                        break;
                }
            }
            if (itsLogger.isDebugEnabled())
                itsLogger.debug("Setting worklist indicator to " + indicatorColor);
            try {
                // A failure to update the panel, for example without a selection panel, is logged
                // and does not block the connectivity update below.
                getStatusPanel().setStatusIndicator(indicatorColor);
            } catch (Exception ex) {
                itsLogger.error("Failed to set the status indicator", ex);
            }
            
            final boolean connectionStatusChanged;
            synchronized (statusSync) {
                // Observers hear only of transitions; a recomputation with the same connectivity
                // returns here.
                connectionStatusChanged = isConnected != connected;
                isConnected = connected;
            }
            
            if (!connectionStatusChanged)
                return;
            if (itsLogger.isDebugEnabled())
                itsLogger.debug("Worklist connection status changed to " + (connected ? "connected" : "disconnected"));
            
            final WeakReference<ConnectivityStatusObserver>[] observers;
            synchronized (connectivityStatusObservers) {
                // Observers are snapshotted under the lock and called outside it; an exception
                // from one observer is logged and the rest are still notified.
                observers = connectivityStatusObservers.toArray(new WeakReference[connectivityStatusObservers.size()]);
            }
            for (final WeakReference<ConnectivityStatusObserver> ref: observers) {
                final ConnectivityStatusObserver observer = ref.get();
                if (observer == null)
                    continue;
                
                try {
                    if (connected)
                        observer.notifyConnected();
                    else
                        observer.notifyDisconnected();
                } catch (Exception ex) {
                    itsLogger.error("Failed to notify connectivity observer", ex);
                }
            }
        }
        
        @Override
        public void worklistStatusChanged(WorklistSubscription.Status status, WorklistInstance instance) {
            if (itsLogger.isDebugEnabled())
                itsLogger.debug("Worklist status: " + status + " for " + instance.getInstanceName());
            
            synchronized (statusMap) {
                if (!statusMap.containsKey(instance)) {
                    return;
                }
                statusMap.put(instance, status);
            }
            SwingUtilities.invokeLater(WorklistStatusAggregator.this::setStatusIndicator);
        }
    }
    
    /**
     * Any exception from the authentication lookup yields "", which loadWorklist treats as
     * unauthenticated.
     */
    public String getUserName(){
    	String aUserName = "";
	    try {
		    aUserName = AuthenticationUtils.getAuthenticatedUserName(itsServerURL);
	    } catch (Exception e) {
	    }
		
		return aUserName;

	}


}
