package com.torvodor.viewer.app;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.util.MultisiteAuthenticator;
import com.torvodor.viewer.command.study.ThirdPartySyncButtonManager;
import com.torvodor.viewer.embeddedbrowser.ChromiumBrowser;
import com.torvodor.viewer.images.LoadImages;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.LoginDialog;
import com.torvodor.viewer.synth.ui.widget.ButtonMenu;
import com.torvodor.viewer.synth.ui.widget.IconState;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.apache.log4j.Logger;

public class TorvodorBrowser extends HeadLessWindow implements OpenStudyRequest,
ThirdPartySyncButtonManager.ThirdPartySyncStateChangeListener,
ComponentListener
{

	// ------------------------------------------------------------------
	// Constants
	// ------------------------------------------------------------------

	private static final Logger itsLogger = Logger.getLogger(TorvodorBrowser.class);
	
	public enum ViewerType {
        PATIENTDASHBOARD, AMICASREALTIMEWORKLIST, AMICASQUERYSEARCH, LOCALSTUDYOPEN, CDVIEWER, 
        RECENTLYVIEWED, AMICASMANAGEMENTPAGES, LOGINTOAMICASSERVER, STATDX, TEACHINGFOLDERS, 
        AMICASREALTIMESTUDYLIST, MACROMANAGER, USERMANAGEMENT, DASHBOARD, AVAILABILITY
    }

	// ------------------------------------------------------------------
	// Inner Classes
	// ------------------------------------------------------------------

	private static class Viewer
	{
		private Object itsViewer;
		private String itsServerName;
		
		/**
		 * The title is only the host part of theServerURL, without scheme, port or path. An empty
		 * URL gives an empty title. A malformed URL is kept whole as the title and logged. A null
		 * URL throws at length().
		 */
		public Viewer(Object theContainer, String theServerURL, ViewerType theType)
		{
			if (theServerURL.length() == 0)
			{
				itsServerName = "";
			}
			else
			{
				try
				{
					URL anURL = new URL(theServerURL);
					itsServerName = anURL.getHost();
				}
				catch (MalformedURLException anException)
				{
					itsServerName = theServerURL;
					itsLogger.error("Invalid URL supplied in parameter theServerURL: " + theServerURL);
				}
			}

			itsViewer = theContainer;
		}

		public void setContainer(Container patientDashboard) {
		    itsViewer = patientDashboard;
        }

		public String getTitle()
		{
			return itsServerName;
		}

		public Object getContainer()
		{
			return itsViewer;
		}
	}
	
	private ViewerType itsViewType;
	private ViewerType itsLastStudyViewType;
	private JPanel itsViewerContainer;
	private JTabbedPane itsTabbedPane;
	private TorvodorBrowser itsPrimaryTorvodorBrowser;

    /**
     * Precondition: addViewerIconImages must already have stored an icon map for theViewerType.
     * Otherwise the first get() on itsIconMaps returns null and the call throws
     * NullPointerException.
     */
    private void addMenuItemToViewOptionMenu(String theMenuItem, ViewerType theViewerType) {

        JMenuItem aMenuItem = WidgetFactory.getInstance().getJMenuItem(theMenuItem);
        aMenuItem.addActionListener(new OpenViewerAction(theMenuItem, theViewerType, this));
        aMenuItem.setRolloverEnabled(true);
        aMenuItem.setIcon(itsIconMaps.get(theViewerType).get(IconState.NORMAL));
        aMenuItem.setSelectedIcon(itsIconMaps.get(theViewerType).get(IconState.SELECTED));
        aMenuItem.setDisabledIcon(itsIconMaps.get(theViewerType).get((IconState.DISABLED)));
        aMenuItem.setDisabledSelectedIcon(itsIconMaps.get(theViewerType).get(IconState.DISABLED_SELECTED));
        aMenuItem.setRolloverIcon(itsIconMaps.get(theViewerType).get(IconState.ROLLOVER));
        aMenuItem.setRolloverSelectedIcon(itsIconMaps.get(theViewerType).get(IconState.ROLLOVER_SELECTED));
        aMenuItem.setPressedIcon(itsIconMaps.get(theViewerType).get(IconState.PRESSED));
        aMenuItem.setFont(new Font("Arial", Font.PLAIN, 12));

        itsViewBtnMenu.addMenuItem(aMenuItem);
    }
	
	private static class OpenViewerAction implements ActionListener {
        
        private String itsView;
        private ViewerType itsViewerType;
        private TorvodorBrowser itsTorvodorBrowser;
        
        public OpenViewerAction(String theViewName, ViewerType theViewType, TorvodorBrowser theTorvodorBrowser) {
            itsView = theViewName;
            itsViewerType = theViewType;            
            itsTorvodorBrowser = theTorvodorBrowser;
        }

        /**
         * openViewer already records these types, but they are set again here unconditionally. So
         * the type is recorded even when openViewer logged an error and returned early. The
         * patient dashboard never replaces itsLastStudyViewType.
         */
        public void actionPerformed(ActionEvent theEvent) {
            itsTorvodorBrowser.openViewer(itsViewerType, itsView);
            // Save the loaded view type.
            itsTorvodorBrowser.itsViewType = itsViewerType;
            if (!ViewerType.PATIENTDASHBOARD.equals(itsViewerType))
            {
                itsTorvodorBrowser.itsLastStudyViewType = itsViewerType;
            }
            itsTorvodorBrowser.setBrowserTitle();
            itsTorvodorBrowser.setPageTitle();
            
        }
        
    }
	
		
	// ------------------------------------------------------------------
	// Instance Data
	// ------------------------------------------------------------------
	
	
	private ButtonMenu itsViewBtnMenu;
	private HashMap<String, Viewer> itsViewers;
    
    /**
     * This list is static, so every TorvodorBrowser window shares one server list. A server added by
     * a login in any window shows up in the views of all of them. The initial capacity of 5 is not
     * a limit.
     */
    private static Vector<String> itsServerURLList = new Vector<String>(5);

    private Map<ViewerType, Map<IconState, Icon>> itsIconMaps;

    private final boolean isPrimaryTorvodorBrowser;
    
    private static final int ICON_SIZE = 20;
    private static final String WORKLIST_TAB_BUTTON_SVGT = "patdashboard/WorklistTabButton.svgt";
    // used by recentlyViewedStudies  
    private static final String RECENTLY_VIEWED_TAB_BUTTON_SVGT = "patdashboard/RecentlyViewedTabButton.svgt";
    private static final String PATIENT_DASHBOARD_BUTTON_SVGT = "patdashboard/PatientDashboardButton.svgt";
    private static final String QUERY_TAB_BUTTON_SVGT = "patdashboard/QueryTabButton.svgt";
    private static final String MANAGEMENT_TAB_BUTTON_SVGT = "patdashboard/ManagementTabButton.svgt";
    private static final String DASHBOARD_TAB_BUTTON_SVG = "patdashboard/DashboardTabButton.svg";
    private static final String OPEN_STUDY_BUTTON_SVGT = "patdashboard/OpenStudyButton.svgt";
    private static final String LOGIN_SERVER_BUTTON_SVGT = "patdashboard/LoginServerButton.svgt";
    private static final String USER_MANAGEMENT_SVGT = "patdashboard/UserManagement.svgt";
    private static final String LOCATION_AVAILABILITY_SVGT = "patdashboard/LocationAvailability.svgt";
    private static final String OPEN_STATDX_BUTTON_SVGT = "patdashboard/OpenStatDXButton.svgt";
    private static final String RTSLTABBUTTON_SVGT = "patdashboard/RTSLTabButton.svgt";
    private static final String TEACHING_TAGS_BUTTON_SVGT = "patdashboard/TeachingTags.svgt";
    private static final String MACRO_BUTTON_SVGT = "toolbar/Macro.svgt";
    private static final String V6APPICON_PNG = "v6appicon.png";
	private boolean itsRegenerateRTWLMenu = true;

    private String itsServerURL;
    
    private boolean itsUserHadAccessToPatientDashboard = false;
    private boolean itsUserHadAccessToRTWL = false;
    private boolean itsUserHadAccessToQP = false;
    private boolean itsUserHadAccessToMgmtPages = false;
    private boolean itsUserHadAccecssToDashboard = false;
    private boolean itsUserHadAccessToUserPreference = false;
    private boolean itsUserHadAccessToStatDX = false;
    private boolean itsUserHadAccessToMultipleServers = false;
    private boolean itsUserHadAccessToLocalStudies = false;
    /**
     * Recently viewed studies and the macro manager default to accessible. The other flags stay
     * false until they are set.
     */
    private boolean itsUserHadAccessToRecentlyViewedStudies = true;
    private boolean itsUserHadAccessToTeachingFolders = false;
    private boolean itsUserHadAccesToMacroManager = true;
    /**
     * The map is built only once. After the first call, later changes to the access flags have no
     * effect unless itsIconMaps is set back to null. Only types the user may open get icons,
     * except AVAILABILITY, which always gets one.
     */
    private void addViewerIconImages() {
        if (itsIconMaps == null) {
            itsIconMaps = new HashMap<ViewerType, Map<IconState, Icon>>(11);
    
            if(itsUserHadAccessToQP) {
                itsIconMaps.put(ViewerType.AMICASQUERYSEARCH,
                        LoadImages.getIconMap(QUERY_TAB_BUTTON_SVGT, ICON_SIZE));
            }
            if(itsUserHadAccessToRTWL) {
                itsIconMaps.put(ViewerType.AMICASREALTIMEWORKLIST,
                        LoadImages.getIconMap(WORKLIST_TAB_BUTTON_SVGT, ICON_SIZE));
                itsIconMaps.put(ViewerType.AMICASREALTIMESTUDYLIST,
                        LoadImages.getIconMap(RTSLTABBUTTON_SVGT, ICON_SIZE));
            }
            if(itsUserHadAccessToLocalStudies) {
                itsIconMaps.put(ViewerType.LOCALSTUDYOPEN,
                        LoadImages.getIconMap(OPEN_STUDY_BUTTON_SVGT, ICON_SIZE));
            }
            if(itsUserHadAccessToRecentlyViewedStudies) {
                itsIconMaps.put(ViewerType.RECENTLYVIEWED,
                        LoadImages.getIconMap(RECENTLY_VIEWED_TAB_BUTTON_SVGT, ICON_SIZE));
            }
            if(itsUserHadAccessToPatientDashboard){           
                itsIconMaps.put(ViewerType.PATIENTDASHBOARD,
                        LoadImages.getIconMap(PATIENT_DASHBOARD_BUTTON_SVGT, ICON_SIZE));
            }
            if(itsUserHadAccessToMgmtPages) {
                itsIconMaps.put(ViewerType.AMICASMANAGEMENTPAGES,
                        LoadImages.getIconMap(MANAGEMENT_TAB_BUTTON_SVGT, ICON_SIZE));
                
            }
            if(itsUserHadAccecssToDashboard) {
                itsIconMaps.put(ViewerType.DASHBOARD, LoadImages.getIconMap(DASHBOARD_TAB_BUTTON_SVG, ICON_SIZE));
            }
            if(itsUserHadAccessToUserPreference) {
                itsIconMaps.put(ViewerType.USERMANAGEMENT,
                        LoadImages.getIconMap(USER_MANAGEMENT_SVGT, ICON_SIZE));
            }
            itsIconMaps.put(ViewerType.AVAILABILITY,
                    LoadImages.getIconMap(LOCATION_AVAILABILITY_SVGT, ICON_SIZE));
            if(itsUserHadAccessToMultipleServers) {
                itsIconMaps.put(ViewerType.LOGINTOAMICASSERVER,
                        LoadImages.getIconMap(LOGIN_SERVER_BUTTON_SVGT, ICON_SIZE));
            }
            if(itsUserHadAccessToStatDX) {
                itsIconMaps.put(ViewerType.STATDX,
                        LoadImages.getIconMap(OPEN_STATDX_BUTTON_SVGT, ICON_SIZE));
            }
            if(itsUserHadAccessToTeachingFolders) {
                itsIconMaps.put(ViewerType.TEACHINGFOLDERS,
                        LoadImages.getIconMap(TEACHING_TAGS_BUTTON_SVGT, ICON_SIZE));
            }
            if(itsUserHadAccesToMacroManager) {
                itsIconMaps.put(ViewerType.MACROMANAGER, LoadImages.getIconMap(MACRO_BUTTON_SVGT, ICON_SIZE));
            }
            if (ViewerApplication.isViewerLaunchedFromCD()) {
                Map<IconState, Icon> anIconMap = new HashMap<IconState, Icon>();
                // The CD viewer uses the same application image for every button state.
                for (IconState aState : IconState.values())
                    anIconMap.put(aState, LoadImages.getImage(V6APPICON_PNG));
                itsIconMaps.put(ViewerType.CDVIEWER, anIconMap);
            }
        }
    }

    public void openViewer(ViewerType theViewerType, String theTitleText) {
		
    	itsViewerContainer.setVisible(false);
        itsViewerContainer.removeAll();
        itsViewerContainer.setVisible(true);

        Vector<Viewer> aViewerList = getViewers(theViewerType);
		// The container has already been emptied by now, so a failed lookup leaves the view blank
		// and itsViewType unchanged.
		if ((aViewerList == null) ||
				(aViewerList.size() == 0) ||
				(itsViewerContainer == null))
		{
			itsLogger.error("openViewer(theViewerType = " + theViewerType.toString() +
					", theTitleText = " + theTitleText + "): unable to get viewer list");
			return;
		}
		
		if (aViewerList.size() == 1)
		{
			// A single viewer is added directly. Two or more go into the shared tabbed pane, one
			// tab per viewer, each titled with its server host.
			itsViewerContainer.add((Component) aViewerList.get(0).getContainer());
		}
		else
		{
			// The tabbed pane is emptied first so tabs from the previous view do not remain
			// alongside the new ones.
			itsTabbedPane.removeAll();
			itsTabbedPane.setName("DashboardTabbedPane");
			for (int anIndex = 0; anIndex < aViewerList.size(); anIndex++)
			{
				Viewer viewer = aViewerList.get(anIndex);
				itsTabbedPane.addTab(viewer.getTitle(), (Component)viewer.getContainer());
			}
			itsViewerContainer.add(itsTabbedPane);
		}
		itsViewerContainer.revalidate();
		itsViewerContainer.repaint();

		// Without a view button menu, the title goes to the plain label instead, and the header
		// components are loaded with false.
		if (itsViewBtnMenu != null) {
		    itsViewBtnMenu.setText(theTitleText);
		    itsViewBtnMenu.setName(theViewerType.name());
		    loadHeaderComponentsBasedOnView(theViewerType, true);
		} 
		else {
		    getViewOptionLabel().setText(theTitleText);
		    loadHeaderComponentsBasedOnView(theViewerType, false);
		}
		
		if (ViewerType.PATIENTDASHBOARD != theViewerType) {
            itsLastStudyViewType = theViewerType;
        }
		
		itsViewType = theViewerType;

        // Show the icon of the opened view on the window icon button.
        updateViewerIcon(theViewerType);

	}



    /**
     * If there is no icon map for the type, the button keeps the icons it already had.
     */
    private void updateViewerIcon(ViewerType theViewerType) {
        JButton aButton = getWindowIconButton();
        aButton.setRolloverEnabled(true);
        if (itsIconMaps.get(theViewerType) != null) {
            aButton.setIcon(itsIconMaps.get(theViewerType)
                            .get(IconState.NORMAL));
            aButton.setSelectedIcon(itsIconMaps.get(theViewerType)
                            .get(IconState.SELECTED));
            aButton.setDisabledIcon(itsIconMaps.get(theViewerType)
                            .get(IconState.DISABLED));
            aButton.setDisabledSelectedIcon(itsIconMaps.get(theViewerType)
                            .get(IconState.DISABLED_SELECTED));
            aButton.setRolloverIcon(itsIconMaps.get(theViewerType)
                            .get(IconState.ROLLOVER));
            aButton.setRolloverSelectedIcon(itsIconMaps.get(theViewerType)
                            .get(IconState.ROLLOVER_SELECTED));
            aButton.setPressedIcon(itsIconMaps.get(theViewerType)
                            .get(IconState.PRESSED));
        }
    }


	
	/**
	 * Asks for one viewer per known server and keeps each object once. Viewer does not override
	 * equals, so contains() compares by identity. Types cached without the server URL return the
	 * same object for every server, so they collapse to a single entry, which openViewer shows
	 * without tabs. With no servers the result is empty.
	 */
	public Vector<Viewer> getViewers(ViewerType theViewerType)
	{
		Vector<Viewer> aComponentList = new Vector<Viewer>();
		for (String aServerURL : itsServerURLList)
		{
			Viewer viewer = getViewer(theViewerType, aServerURL);
			if (!aComponentList.contains(viewer))
			{
				aComponentList.add(viewer);
			}
		}
		
		return aComponentList;
	}
	
	/**
	 * The cache key is the type name, plus the server URL for the per-server types, so each server
	 * gets its own instance. LOCALSTUDYOPEN, CDVIEWER, RECENTLYVIEWED, LOGINTOAMICASSERVER and
	 * STATDX get one instance per window. Any type not listed here yields null.
	 */
	private Viewer getViewer(ViewerType theViewerType, String theServerURL)
	{
		String aKey;
		Viewer aComponent = null;
	    // The patient dashboard entry is reused, but its container is replaced by
	    // getPatientDashboard() on every call. The other types keep the container they were first
	    // built with.
	    if (theViewerType.equals(ViewerType.PATIENTDASHBOARD))
		{
	    	aComponent = itsViewers.get(ViewerType.PATIENTDASHBOARD.name());
			if (aComponent == null) {
				aComponent = new Viewer(null, "", ViewerType.PATIENTDASHBOARD);
			}
			aComponent.setContainer(getPatientDashboard());
			itsViewers.put(ViewerType.PATIENTDASHBOARD.name(), aComponent); 
		}
	    else if (theViewerType.equals(ViewerType.AMICASREALTIMEWORKLIST))
        {
            aKey = makeKey(ViewerType.AMICASREALTIMEWORKLIST.name(), theServerURL);
            aComponent = itsViewers.get(aKey);
            if (aComponent == null)
            {
                aComponent = new Viewer(getRTWL(theServerURL), theServerURL, ViewerType.AMICASREALTIMEWORKLIST);
                itsViewers.put(aKey, aComponent);
            }
        }
	    else if (theViewerType.equals(ViewerType.AMICASREALTIMESTUDYLIST))
	    {
	        aKey = makeKey(ViewerType.AMICASREALTIMESTUDYLIST.name(), theServerURL);
            aComponent = itsViewers.get(aKey);
            if (aComponent == null)
            {
                aComponent = new Viewer(getRTSL(theServerURL), theServerURL, ViewerType.AMICASREALTIMESTUDYLIST);
                itsViewers.put(aKey, aComponent);
            }
        }
	    else if (theViewerType.equals(ViewerType.TEACHINGFOLDERS))
        {
	        aKey = makeKey(ViewerType.TEACHINGFOLDERS.name(), theServerURL);
            aComponent = itsViewers.get(aKey);
            if (aComponent == null)
            {
                aComponent = new Viewer(getTeachingFolders(theServerURL), theServerURL, ViewerType.TEACHINGFOLDERS);
                itsViewers.put(aKey, aComponent);
            }
        }
	    else if (theViewerType.equals(ViewerType.AMICASQUERYSEARCH)) {
            aComponent = itsViewers.get(ViewerType.AMICASQUERYSEARCH.name() + theServerURL);
            if (aComponent == null) {
                aComponent = new Viewer(getTorvodorQuerySearch(theServerURL), theServerURL, ViewerType.AMICASQUERYSEARCH);
                itsViewers.put(ViewerType.AMICASQUERYSEARCH.name() + theServerURL, aComponent);
            }
        }
	    else if (theViewerType.equals(ViewerType.LOCALSTUDYOPEN)) {
            aComponent = itsViewers.get(ViewerType.LOCALSTUDYOPEN.name() + "");
            if (aComponent == null) {
                aComponent = new Viewer(getFileSystemQueryPage(), "", ViewerType.LOCALSTUDYOPEN);
                itsViewers.put(ViewerType.LOCALSTUDYOPEN.name() + "", aComponent);
            }
        }
	    else if (theViewerType.equals(ViewerType.CDVIEWER)) {
            aComponent = itsViewers.get(ViewerType.CDVIEWER.name() + "");
            if (aComponent == null) {
                aComponent = new Viewer(getCDViewerQueryPage(), "", ViewerType.CDVIEWER);
                itsViewers.put(ViewerType.CDVIEWER.name() + "", aComponent);
            }
        }
	    else if (theViewerType.equals(ViewerType.RECENTLYVIEWED)) {
            aComponent = itsViewers.get(ViewerType.RECENTLYVIEWED.name() + "");
            if (aComponent == null) {
                // The page is built from whichever server is asked for first. It is cached under
                // the bare type name with an empty title, so later servers reuse that page.
                aComponent = new Viewer(getRecentlyViewedStudiesPage(theServerURL), "", ViewerType.RECENTLYVIEWED);
                itsViewers.put(ViewerType.RECENTLYVIEWED.name() + "", aComponent);
            }
        }
	    else if (theViewerType.equals(ViewerType.AMICASMANAGEMENTPAGES)) {
            aComponent = itsViewers.get(ViewerType.AMICASMANAGEMENTPAGES.name() + theServerURL);
               
            if (aComponent == null) {
                aComponent = new Viewer(getTorvodorManagementPage(theServerURL), theServerURL, ViewerType.AMICASMANAGEMENTPAGES);
                itsViewers.put(ViewerType.AMICASMANAGEMENTPAGES.name() + theServerURL, aComponent);
            } 
        }
	    else if (theViewerType.equals(ViewerType.DASHBOARD)) {
	        aComponent = itsViewers.get(ViewerType.DASHBOARD.name() + theServerURL);
            if (aComponent == null) {
                aComponent = new Viewer(getDashboard(theServerURL), theServerURL, ViewerType.DASHBOARD);
                itsViewers.put(ViewerType.DASHBOARD.name() + theServerURL, aComponent);
            } 
        }
	    else if (theViewerType.equals(ViewerType.LOGINTOAMICASSERVER)) {
            aComponent = itsViewers.get(ViewerType.LOGINTOAMICASSERVER.name() + "");
            if (aComponent == null) {
                aComponent = new Viewer(getLoginToTorvodorServerPanel(), "", ViewerType.LOGINTOAMICASSERVER);
                itsViewers.put(ViewerType.LOGINTOAMICASSERVER.name(), aComponent);
                
            }
        }
	    else if (theViewerType.equals(ViewerType.STATDX)) {
		    aComponent = itsViewers.get(ViewerType.STATDX.name() + "");
            if (aComponent == null) {
                aComponent = new Viewer(getStatDx(), "", ViewerType.STATDX);
                itsViewers.put(ViewerType.STATDX.name(), aComponent);
                
            }
        }
	    
	    return aComponent;
	}

	/**
	 * The URL does not depend on any server, which is why STATDX is cached without a server URL.
	 */
	private JPanel getStatDx() {
	    JPanel aPanel = new JPanel(new BorderLayout());
	    String aUrl = "https://torvodor.statdx.com/statdx/authenticate.go?vendor_id=VENDOR_ID&group_id=GROUP_ID&workstation_id=station-1&user_id=user-1";
	    aPanel.add(getWebBrowser(aUrl), BorderLayout.CENTER);
	    
        return aPanel;
    }

    private JPanel getLoginToTorvodorServerPanel () {
        // load the default skin
        LookAndFeelManager.setSynthLookAndFeel();
        LoginDialog aDialog = new Login(this);
        
        JPanel aPanel = new JPanel();
        // With default constraints, GridBagLayout centres the dialog's content pane inside the 400
        // by 400 panel.
        aPanel.setLayout(new GridBagLayout());
        aPanel.add((JPanel)aDialog.getContentPane());
        aPanel.setPreferredSize(new Dimension(400, 400));
        return aPanel;
    }
    
    private static class Login extends LoginDialog {

        private static final long serialVersionUID = -1171995426170348270L;
        
        private TorvodorBrowser itsTorvodorBrowser;
        
        public Login(TorvodorBrowser theTorvodorBrowser) {
            super(null, null, true, null, true, false);
                    
            itsTorvodorBrowser = theTorvodorBrowser;
        }
        
        
        /**
         * super.actionPerformed runs first so that getAction() reports the button just pressed.
         */
        public void actionPerformed(ActionEvent theEvent) {
            super.actionPerformed(theEvent);
            int anAction = getAction();
    
            if (anAction == LOGIN_ACTION) {
                MultisiteAuthenticator.getInstance().addPasswordAuthentication(
                        null,
                        -1,
                        null,
                        null,
                        new PasswordAuthentication(getUserName(), getPassword()
                                .toCharArray()));
                // The server must be in the shared list before openInitialStudyView runs, so that
                // getViewers includes it.
                itsTorvodorBrowser.addServer(getServerUrl());

                // The flag is set on the primary window before refreshPrimaryTorvodorBrowser below
                // rebuilds that window's view.
                if(itsTorvodorBrowser.itsPrimaryTorvodorBrowser != null) {
                    itsTorvodorBrowser.itsPrimaryTorvodorBrowser.itsRegenerateRTWLMenu = true;
                }
                itsTorvodorBrowser.openInitialStudyView(getServerUrl());
                itsTorvodorBrowser.restoreSavedWindowBounds();
                itsTorvodorBrowser.setMaximizeButtonActionListener();
                // Need to refresh the menu.
                itsTorvodorBrowser.refreshPrimaryTorvodorBrowser();
            }
            
            // Cancelling in the primary window leaves it open. Only a secondary window is
            // disposed, and its bounds are saved afterwards.
            if (anAction == CANCEL_ACTION && !itsTorvodorBrowser.isPrimaryTorvodorBrowser) {
                itsTorvodorBrowser.disposeBrowser();
                itsTorvodorBrowser.saveWindowBounds();
              
            }
        }
    }
    


    private void setMaximizeButtonActionListener() {
        JButton aRestoreButton = getRestoreButton();
        aRestoreButton.addActionListener(this);
        
    }
    
    /**
     * Precondition: itsPrimaryTorvodorBrowser is non-null. setBrowserTitle runs before itsTitle is
     * read, so the reopened view gets the current title. Reopening the same view type picks up
     * servers added since it was last built.
     */
    public void refreshPrimaryTorvodorBrowser() {
        ViewerType aViewType = itsPrimaryTorvodorBrowser.itsViewType;
        itsPrimaryTorvodorBrowser.setBrowserTitle();
        String aTitle = itsPrimaryTorvodorBrowser.itsTitle;
        itsPrimaryTorvodorBrowser.openViewer(aViewType, aTitle);
    
    }

    /**
     * itsServerURL is updated only on the worklist path. If the preference is absent, the worklist
     * is shown whenever the user has worklist access. The study list replaces the worklist when
     * isRtslEnabled() is true.
     */
    public void openInitialStudyView(String theServerURL) {
        boolean showWorklist = PreferenceManager.getInstance().getPreferenceAsBoolean(
                "showWorklistOnStartup", true);
        // Default to query search when the worklist is off at startup or not accessible.
        if (showWorklist && itsUserHadAccessToRTWL) {
            itsServerURL = theServerURL;
            if (!isRtslEnabled()) {
                openViewer(ViewerType.AMICASREALTIMEWORKLIST, "RealTime Worklist");
                getViewOptionLabel().setText("RealTime Worklist");
            } else {
                openViewer(ViewerType.AMICASREALTIMESTUDYLIST, "RealTime Study List");
                getViewOptionLabel().setText("RealTime Study List");
            }
            
        } else {
            openViewer(ViewerType.AMICASQUERYSEARCH, "Query Search");
            getViewOptionLabel().setText("Query Search");
        }
    }


    private void addServer(String theServerURL) {
        // Null and already-listed URLs are ignored, so each server appears once and gets one tab
        // per view.
        if (theServerURL != null && !itsServerURLList.contains(theServerURL)) {
            itsServerURLList.add(theServerURL);
        }
    }

    /**
     * Returns null and logs when the authenticated URL cannot be built. The caller then caches a
     * Viewer holding that null.
     */
    private ChromiumBrowser getTorvodorManagementPage(String theServerURL)
	{
		ChromiumBrowser browser = null;
		try
		{
			String aUrl = AuthenticationUtils.getAuthenticatedURL(theServerURL, "/merge-management/welcome.jsp?logout=false");
			browser = getWebBrowser(aUrl);
		}
		catch (UnknownHostException anException)
		{
			itsLogger.error("Unable to launch web browser.", anException);
		}
		catch (MalformedURLException anException)
		{
			itsLogger.error("Unable to launch web browser.", anException);
		}
		
		return (browser);
	}
	

}
