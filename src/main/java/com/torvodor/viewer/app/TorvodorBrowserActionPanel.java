/*
 * Builds the row of launch buttons and status controls for the primary browser window and wires
 * each one to the parent browser. The constructor runs init once. For a primary parent, init adds
 * a button for each feature the user's privileges, the online state and the server configuration
 * allow; for any other parent it only hides the separator. Most launch buttons are OpenNewAction
 * subclasses whose click dispatches by ViewerType to the parent's open methods. The realtime
 * worklist and recently viewed buttons are ButtonMenus that build their menus on mouse press, and
 * the availability button loads the user profile on a SwingWorker before showing a dialog.
 */
package com.torvodor.viewer.app;

import com.torvodor.im.ui.IMClient;
import com.torvodor.im.ui.actions.IMUserStatusListing;
import com.torvodor.im.ui.actions.ShowIMClient;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.RecentStudiesHolder;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.TorvodorBrowser.ViewerType;
import com.torvodor.viewer.command.app.LaunchSecondaryViewer;
import com.torvodor.viewer.images.LoadImages;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.management.ManagementDialog;
import com.torvodor.viewer.synth.management.userprofile.UserProfileLicenseCredentialPanel;
import com.torvodor.viewer.synth.management.userprofile.UserProfilePropertiesDialog;
import com.torvodor.viewer.synth.osc.model.OSCStudySummary;
import com.torvodor.viewer.synth.osc.model.RecentlyViewedOSCStudySummary;
import com.torvodor.viewer.synth.osc.ui.RecentlyViewedStudiesPanel;
import com.torvodor.viewer.synth.ui.common.FixedFontMenuItem;
import com.torvodor.viewer.synth.ui.widget.ArrowButton;
import com.torvodor.viewer.synth.ui.widget.ArrowIcon;
import com.torvodor.viewer.synth.ui.widget.ButtonMenu;
import com.torvodor.viewer.synth.ui.widget.IconState;
import com.torvodor.viewer.synth.ui.widget.ShadedLabel;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.synth.ui.widget.WidgetUtils;
import com.torvodor.viewer.util.StudyLocator;
import com.zennerel.pacs.services.BasicUserProperties;
import com.zennerel.pacs.services.UserProfile;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EtchedBorder;

import org.apache.log4j.Logger;

/**
 * The action panel of the Torvodor Browser that holds the "Open New" viewer
 * buttons and the other controls like Availability, StatDX, etc.
 */
public class TorvodorBrowserActionPanel extends JPanel {

	private static final long serialVersionUID = -3216876276403136873L;
	
	/**
	 * Tooltips are HTML so Swing renders colored text and the br tags split the settings tooltip
	 * over three lines.
	 */
	private static final String USER_MANAGEMENT = "<html><FONT COLOR=#FFFF00>Settings<br>- Templates<br>- Worklists</html>";
	private static final String AVAILABILITY = "<html><FONT Color=#FFFF00>Set Location and Availability</html>";

    /**
     * Pixel size passed to LoadImages for the icon placed on every recent study menu item.
     */
    public static final int ICON_SIZE = 25;
	/**
	 * Set once by the constructor; every button and listener delegates to it, and init registers
	 * this panel back with it.
	 */
	private final TorvodorBrowser itsTorvodorBrowser;
    /**
     * Full "Open New" label; showComponents keeps exactly one of this and the dummy label below
     * visible.
     */
    private ShadedLabel itsOpenNewLabel;
    private ShadedLabel itsDummyOpenNewLabel;
    /**
     * Created lazily by getRealTimeWorkListButton and reused, so its listeners are attached only
     * once.
     */
    private ButtonMenu itsRealTimeWorkListButton;
    private JButton itsIMViewerButton;
    private JButton itsUserMgtButton;
    private JButton itsAvailabilityButton;
    /**
     * Holds the availability request that is in flight or last shown; showAvailability replaces it
     * only when it is null or reports complete.
     */
    private Availability itsAvailability;
    private ButtonMenu itsRecentStudiesMenuPopupButton;
    /**
     * Appended to the clinical warning text to pad it away from the next component.
     */
    private static final String WIDE_SPACE = "  ";

    private static final Logger itsLogger =
        Logger.getLogger(TorvodorBrowserActionPanel.class);

	/**
	 * All components are built during construction, so privileges and online state are read only
	 * at that moment.
	 */
	public TorvodorBrowserActionPanel(TorvodorBrowser theParent)
	{
		itsTorvodorBrowser = theParent;
		init();
	}

	/**
	 * Chooses the label by available width: with enoughRealEstate true the full label shows and
	 * the dummy hides, and with false the reverse. For example, showComponents(false) leaves only
	 * the "..." label visible.
	 */
	public void showComponents(boolean enoughRealEstate) {
        if(PreferenceManager.getInstance().getServerConfiguration().isViewerInNonDiagnosticMode()){
            getNonDiagnosticLabel().setVisible(true);
        }
        getDummyLeftViewLabel().setVisible(!enoughRealEstate);
        getLeftViewLabel().setVisible(enoughRealEstate);
    }

    /**
	 * Initialize the action panel.  Add the open new viewer buttons as well as other buttons.
	 */
	private void init()
	{
		// FlowLayout with RIGHT alignment packs the components against the right edge in the order
		// they are added, with 4 pixel horizontal gaps and no vertical gap.
		setBorder(null);
		this.setLayout(new FlowLayout(FlowLayout.RIGHT, 4, 0));

        // Only the primary browser gets controls; a secondary one leaves this panel empty and
        // hides the separator.
        if( itsTorvodorBrowser.isPrimaryTorvodorBrowser() )
        {
            // Online state is read once and reused by every gate below, so a later change in
            // connectivity does not add or remove buttons.
            boolean isOnline = PreferenceManager.getInstance().isOnline();
            itsTorvodorBrowser.setSeparatorVisible(true);
            if(PreferenceManager.getInstance().getServerConfiguration().isViewerInNonDiagnosticMode()){
                this.add(getNonDiagnosticLabel());
            }
            // Both labels are added here and showComponents toggles their visibility instead of
            // adding or removing components.
            this.add(getDummyLeftViewLabel());
            this.add(getLeftViewLabel());

            // The worklist entry needs both the worklist privilege and an online state; with RTSL
            // enabled a study list action button replaces the worklist menu button.
            if(PreferenceManager.getInstance().hasPrivilege("vw.canviewworklist") &&
                    isOnline) {
                if(!TorvodorBrowser.isRtslEnabled()) {
                    this.add(getRealTimeWorkListButton());
                }else{
                    OpenNewTorvodorBrowserAction aOpenNewTorvodorBrowserRTSLAction = new OpenNewTorvodorBrowserAction( itsTorvodorBrowser, ViewerType.AMICASREALTIMESTUDYLIST, "RealTime Study List" );
                    this.add( aOpenNewTorvodorBrowserRTSLAction.getActionButton() );
                }
            }

            if( IMClient.isSupported() )
            {
                // The down arrow sits east of the messenger button inside an etched panel, so the
                // two read as one control: the main button shows the client and the arrow opens
                // the status listing anchored to the arrow.
                ArrowButton arrowButton = WidgetFactory.getInstance().getArrowButton(ArrowIcon.Orientation.DOWN, ArrowIcon.Style.FILLED_TRIANGLE, 7,
                    Color.BLACK, new Color(206,206,206), Color.DARK_GRAY );

                Map<IconState, Icon> iconMap = LoadImages.getIconMap("im/icon_IMClient.svg", 20);
                itsIMViewerButton = WidgetFactory.getInstance().getJButton(iconMap);
                itsIMViewerButton.setToolTipText( "Merge Messenger" );
                itsIMViewerButton.setName("JButton_IMViewerButton");
                itsIMViewerButton.addActionListener( new ShowIMClient() );
                JPanel  imActionPanel = new JPanel(new BorderLayout(2, 0));
                imActionPanel.add(itsIMViewerButton, BorderLayout.CENTER);

                arrowButton.setToolTipText( "Merge Messenger" );
                arrowButton.addActionListener(new IMUserStatusListing(arrowButton));
                imActionPanel.add(arrowButton, BorderLayout.EAST);
                imActionPanel.setBorder(new EtchedBorder(EtchedBorder.LOWERED));

                this.add(imActionPanel);
            }

            // Each block below adds a button only when its privilege check passes, and most also
            // require being online; local study, separate server login and the final reference
            // button skip the online check.
            if (PreferenceManager.getInstance().hasPrivilege("teaching.global") && isOnline) {
                OpenNewTorvodorBrowserAction aOpenNewTorvodorBrowserQuerySearchAction = new OpenNewTorvodorBrowserAction(itsTorvodorBrowser, ViewerType.TEACHINGFOLDERS,  "Teaching Worklist");
                this.add(aOpenNewTorvodorBrowserQuerySearchAction.getActionButton());
            }

            if( PreferenceManager.getInstance().hasPrivilege("dashboard.querytab") && isOnline )
            {
                OpenNewTorvodorBrowserAction aOpenNewTorvodorBrowserQuerySearchAction = new OpenNewTorvodorBrowserAction( itsTorvodorBrowser, ViewerType.AMICASQUERYSEARCH,  "Query Search" );
                this.add( aOpenNewTorvodorBrowserQuerySearchAction.getActionButton() );
            }

            if( PreferenceManager.getInstance().hasPrivilege( "vw.access.local.studies" ) )
            {
                OpenNewTorvodorBrowserAction aOpenNewTorvodorBrowserLocalStudyOPenAction = new OpenNewTorvodorBrowserAction( itsTorvodorBrowser, ViewerType.LOCALSTUDYOPEN,  "Local Study" );
                this.add( aOpenNewTorvodorBrowserLocalStudyOPenAction.getActionButton() );
            }
            // hasPrivilegeForRecentStudies returns true, so the recently viewed menu depends only
            // on being online.
            if(hasPrivilegeForRecentStudies() && isOnline ) {
                this.add( getRecentStudiesMenuPopupButton() );
            }

            if( PreferenceManager.getInstance().hasPrivilege( "vw.access.separate.server" ) )
            {
                OpenNewTorvodorBrowserAction aOpenNewTorvodorBrowserLoginToTorvodorServerAction = new OpenNewTorvodorBrowserAction( itsTorvodorBrowser, ViewerType.LOGINTOAMICASSERVER,  "Login to Merge PACS Server" );
                this.add( aOpenNewTorvodorBrowserLoginToTorvodorServerAction.getActionButton() );
            }

            if( PreferenceManager.getInstance().hasPrivilege( "vw.access.mgmt.pages" ) && isOnline)
            {
              OpenNewTorvodorBrowserAction aOpenNewTorvodorBrowserManagementPageAction = new OpenNewTorvodorBrowserAction( itsTorvodorBrowser, ViewerType.AMICASMANAGEMENTPAGES,  "Management Pages" );
              this.add( aOpenNewTorvodorBrowserManagementPageAction.getActionButton() );
            }
            
            // The dashboard also needs an analytics server in the configuration, checked after
            // online and the privilege.
            if (isOnline && PreferenceManager.getInstance().hasPrivilege("vw.canviewdashboard")
                    && PreferenceManager.getInstance().isAnalyticsServerConfigured()) {
              OpenNewTorvodorBrowserAction aOpenNewTorvodorBrowserDashboardAction = new OpenNewTorvodorBrowserAction(itsTorvodorBrowser,
                      ViewerType.DASHBOARD, "Mini Dashboard");
              this.add(aOpenNewTorvodorBrowserDashboardAction.getActionButton());
            }

            // The settings button requires the manage preference privilege plus at least one of
            // the listed user, group, site or configuration privileges.
            if((PreferenceManager.getInstance().hasPrivilege("mp.usersgroups.managepref")) &&
								((PreferenceManager.getInstance().hasPrivilege("mp.usersgroups.users")) || 
								 (PreferenceManager.getInstance().hasPrivilege("mp.usersgroups.groups")) ||
								 (PreferenceManager.getInstance().hasPrivilege("mp.usersgroups.site")) ||
								 (PreferenceManager.getInstance().hasPrivilege("mp.configuration.defineworklists")) ||
								 ((PreferenceManager.getInstance().hasPrivilege("mp.configuration.defineworklist.block")) && PreferenceManager.getInstance().hasPrivilege("mp.configuration.defineworklists")) ||
								 (PreferenceManager.getInstance().hasPrivilege("mp.configuration.practices")) ||
								 (PreferenceManager.getInstance().hasPrivilege("mp.configuration.readingpoolmappings")) ||
								 (PreferenceManager.getInstance().hasPrivilege("mp.configuration.procedures")) || 
								 (PreferenceManager.getInstance().hasPrivilege("mp.configuration.orderers")))) {
                
                // The click opens the management dialog for the parent's server URL, parented to
                // the image viewer content pane.
                itsUserMgtButton = WidgetFactory.getInstance().getJButton(itsTorvodorBrowser.getIconMaps(ViewerType.USERMANAGEMENT));
                itsUserMgtButton.setToolTipText(USER_MANAGEMENT);
                itsUserMgtButton.setName(ViewerType.USERMANAGEMENT.toString());
                itsUserMgtButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent theE) {
                        ManagementDialog.showDialog(itsTorvodorBrowser.getServerURL(),
                        		                    itsTorvodorBrowser.getImageViewerContentPane());
                    }
                });

                this.add(itsUserMgtButton);
            }

            // Unlike the other controls, the availability button is added for every primary
            // browser without a privilege or online check.
            itsAvailabilityButton = WidgetFactory.getInstance().getJButton(itsTorvodorBrowser.getIconMaps(ViewerType.AVAILABILITY));
            itsAvailabilityButton.setToolTipText(AVAILABILITY);
            itsAvailabilityButton.setName(ViewerType.AVAILABILITY.toString());
            itsAvailabilityButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent theEvent) {
                    showAvailability();
                }
            });
            this.add(itsAvailabilityButton);

            if( PreferenceManager.getInstance().hasPrivilege("vw.access.statdx") )
            {
                OpenNewTorvodorBrowserAction aOpenNewTorvodorBrowserStatdxAction = new OpenNewTorvodorBrowserAction( itsTorvodorBrowser, ViewerType.STATDX,  "StatDX" );
                this.add( aOpenNewTorvodorBrowserStatdxAction.getActionButton() );
            }
        }
        else {
            itsTorvodorBrowser.setSeparatorVisible(false);
        }

        // Runs for both primary and secondary parents, so the browser always holds a reference to
        // its action panel.
        itsTorvodorBrowser.setActionPanel(this);
	}

    /**
     * Returns true, so this check never blocks the recent studies button.
     */
    private boolean hasPrivilegeForRecentStudies() {
        return true;
    }

    /**
     * Lazily builds the worklist button and returns the same instance afterward; the mouse
     * listener passes this instance to the parent so the parent can attach its worklist menu.
     */
    private ButtonMenu getRealTimeWorkListButton() {
        if(itsRealTimeWorkListButton == null) {
            itsRealTimeWorkListButton = WidgetFactory.getInstance().getButtonMenu(itsTorvodorBrowser.getIconMaps(ViewerType.AMICASREALTIMEWORKLIST));
            itsRealTimeWorkListButton.setToolTipText("RealTime Worklist");
            itsRealTimeWorkListButton.addMouseListener(new RTWLMenuMouseListener());
            itsRealTimeWorkListButton.addKeyListener(new RTWLKeyListener());
            itsRealTimeWorkListButton.setName(ViewerType.AMICASREALTIMEWORKLIST.toString());
        }
        return itsRealTimeWorkListButton;

    }

    /**
     * Lazily builds the recently viewed button; its menu is rebuilt from RecentStudiesHolder on
     * every mouse press rather than here.
     */
    private ButtonMenu getRecentStudiesMenuPopupButton() {
        if(itsRecentStudiesMenuPopupButton == null) {
            itsRecentStudiesMenuPopupButton = WidgetFactory.getInstance().getButtonMenu(itsTorvodorBrowser.getIconMaps(ViewerType.RECENTLYVIEWED));
            itsRecentStudiesMenuPopupButton.setToolTipText("Recently Viewed");
            itsRecentStudiesMenuPopupButton.addMouseListener(new RecentStudyMenuMouseListener());
            itsRecentStudiesMenuPopupButton.addKeyListener(new RecentStudyKeyListener());
            itsRecentStudiesMenuPopupButton.setName(ViewerType.RECENTLYVIEWED.toString());
        }
        return itsRecentStudiesMenuPopupButton;

    }


    class RTWLKeyListener extends KeyAdapter {

        @Override
         public void keyTyped(KeyEvent aKeyevent) {
            itsRealTimeWorkListButton.setVisible(false);
         }
    }
    class IMViewerButtonKeyListener extends KeyAdapter {

        @Override
        public void keyTyped(KeyEvent aKeyevent) {
            itsIMViewerButton.setVisible(false);
        }
    }


    class RecentStudyKeyListener extends KeyAdapter {

        @Override
        public void keyTyped(KeyEvent aKeyevent) {
            itsRecentStudiesMenuPopupButton.setVisible(false);
        }
    }

    /**
     * Acts on mousePressed rather than on a click, so the menu content is ready while the button
     * is still held.
     */
    class RTWLMenuMouseListener extends MouseAdapter{

       @Override
        public void mousePressed(MouseEvent e) {
           itsTorvodorBrowser.openNewRealTimeWorkList( getRealTimeWorkListButton() );
        }

    }

    class RecentStudyMenuMouseListener extends MouseAdapter{
      @Override
        public void mousePressed(MouseEvent e) {
            // Rebuilds the menu on each press so studies viewed since the last press appear.
            generateRecentStudiesMenu( getRecentStudiesMenuPopupButton() );
        }
    }

    private Component getLeftViewLabel() {
        if(itsOpenNewLabel == null) {
            itsOpenNewLabel = WidgetFactory.getInstance().getShadedLabel("Open New", new Color(240, 240, 240), Color.BLACK );
            itsOpenNewLabel.setFont(WidgetFactory.getInstance().getDefaultFont(Font.BOLD, 14));
            itsOpenNewLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        }
        return itsOpenNewLabel;
    }

    /**
     * Builds a new warning label on each call instead of caching it; the label is bold red with a
     * component name that locates it.
     */
    private Component getNonDiagnosticLabel() {
        ShadedLabel notDiagnosticLabel = WidgetFactory.getInstance().getShadedLabel("NOT FOR CLINICAL USE"+WIDE_SPACE, new Color(255, 0, 0), Color.BLACK );
        notDiagnosticLabel.setName("Pacs_Clinical_Warning");
        notDiagnosticLabel.setFont(WidgetFactory.getInstance().getDefaultFont(Font.BOLD, 14));
        notDiagnosticLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        return notDiagnosticLabel;
    }

    private Component getDummyLeftViewLabel() {
        if(itsDummyOpenNewLabel == null) {
            itsDummyOpenNewLabel = WidgetFactory.getInstance().getShadedLabel("...", new Color(240, 240, 240), Color.BLACK );
            itsDummyOpenNewLabel.setFont(WidgetFactory.getInstance().getDefaultFont(Font.BOLD, 14));
            itsDummyOpenNewLabel.setHorizontalAlignment(SwingConstants.RIGHT);
            itsDummyOpenNewLabel.setToolTipText("Open New");
        }
        return itsDummyOpenNewLabel;
    }

    /**
     * This generates the recent studies menu
     * @param theRecentStudiesButton the button menu the recent study items are added to
     */
    public void generateRecentStudiesMenu( ButtonMenu theRecentStudiesButton) {

        // Clears the previous items first; without this every press would append a duplicate set
        // of studies.
        theRecentStudiesButton.removeAllMenuItems();
        // One icon map is loaded per rebuild and only its NORMAL state is used on each item.
        Map<IconState, Icon> aIconMap = LoadImages.getIconMap("patdashboard/OSCViewer2.svgt", ICON_SIZE);
        ArrayList<RecentlyViewedOSCStudySummary> aLimitedRecentStudiesSummaryAsList =
                RecentStudiesHolder.getInstance().getLimitedRecentStudiesSummaryAsList();


        Iterator<RecentlyViewedOSCStudySummary> aIterator = aLimitedRecentStudiesSummaryAsList.iterator();

        while(aIterator.hasNext()){
            // Declared final so the anonymous listener below can capture the study summary for its
            // own item.
            final RecentlyViewedOSCStudySummary aRecentlyViewedStudySummary = aIterator.next();
            // A null issuer becomes an empty string so the text does not contain "null".
            String aPtIDIssuer =  "";
            if(aRecentlyViewedStudySummary.getPtIDIssuer() != null )
            {
                aPtIDIssuer = aRecentlyViewedStudySummary.getPtIDIssuer();
            }

            // Fields are joined with ", " in the order issuer, patient ID, formatted name,
            // accession, modalities, description; with a null issuer and patient ID 123 the text
            // starts with ", 123, ".
            String aDisplayText =
                    aPtIDIssuer + ", " + aRecentlyViewedStudySummary.getPatientID() + ", "
                            +   ClientDisplayUtils.formatDICOMPersonName(aRecentlyViewedStudySummary.getPatientName()) + ", "
                            + aRecentlyViewedStudySummary.getAccessionNumber() + ", "
                            + aRecentlyViewedStudySummary.getSeriesModalitiesString() + ", "
                            + aRecentlyViewedStudySummary.getStudyDescription();

            JMenuItem aMenuItem = new FixedFontMenuItem(aDisplayText);
            // FixedFontMenuItem is given an explicit 12 point plain font after construction.
            aMenuItem.setFont(new Font("MS Sans Serif", Font.PLAIN, 12));
            aMenuItem.setIcon(aIconMap.get(IconState.NORMAL));
            aMenuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent theEvent) {
                    performOpenSecondaryViewerAction(aRecentlyViewedStudySummary);
                }
            });
            theRecentStudiesButton.addMenuItem(aMenuItem);

        }

    }

    /**
     * Opens the chosen recent study in a secondary viewer; every failure, including a null summary
     * or a missing UID or locator, is thrown as an Exception and logged by the catch at the end,
     * so nothing reaches the caller.
     */
    private void performOpenSecondaryViewerAction(RecentlyViewedOSCStudySummary aRecentlyViewedStudySummary) {
        try {

            OSCStudySummary studySummary = aRecentlyViewedStudySummary;

            if(studySummary==null)
            {
                throw new Exception("Unable to launch secondary viewer: study summary is null.");
            }
            String studyInstanceUID = studySummary.getStudyInstanceUID();
            StudyLocator studyLocator = studySummary.getStudyLocator();
            // Both the study instance UID and the locator are needed by LaunchSecondaryViewer; if
            // either is null the else branch throws with both values in the message.
            if (studyInstanceUID != null && studyLocator != null) {
                itsLogger.info("executeCommand() should already be on AWT Swing Event Thread!");


                // The launch runs as a Runnable so it can execute on the Swing event thread
                // whichever thread called this method.
                Runnable aRunnable =  new Runnable(){
                    public void run()
                    {
                        LaunchSecondaryViewer secondaryViewerCommand =
                            new LaunchSecondaryViewer(studyInstanceUID, studyLocator, false, false );
                        // The start time is recorded just before execute so the viewer application
                        // can measure load time from this point.
                        ViewerApplication.setStartMillis(System.currentTimeMillis());
                        secondaryViewerCommand.execute(itsTorvodorBrowser.getPrimaryImageViewerContainer());

                        JPanel aRecentlyViewedStudiesPage = null;
                        try {
                            // After launching, the recently viewed page for the primary
                            // container's base URL is looked up; only a RecentlyViewedStudiesPanel
                            // gets the browser as listener and an open request for the same UID
                            // with false. Errors here are logged without undoing the launch.
                            aRecentlyViewedStudiesPage = itsTorvodorBrowser.getRecentlyViewedStudiesPage(itsTorvodorBrowser.getPrimaryImageViewerContainer().getBaseBrowserURL());
                            if (aRecentlyViewedStudiesPage instanceof RecentlyViewedStudiesPanel) {
                                RecentlyViewedStudiesPanel panel =
                                        (RecentlyViewedStudiesPanel) aRecentlyViewedStudiesPage;
                                panel.setOpenStudyRequestListener(itsTorvodorBrowser);
                                panel.fireOpenStudyRequest(studyInstanceUID, false);
                            }
                        } catch (Exception theException) {
                            itsLogger.error(theException);
                        }

                    }

                };

                // Runs inline when already on the event dispatch thread, which is the case for a
                // menu action, and otherwise queues it with invokeLater.
                if (SwingUtilities.isEventDispatchThread())
                {
                    aRunnable.run();
                }
                else
                {
                    SwingUtilities.invokeLater(aRunnable );
                }
            }
            else
            {
                throw new Exception("Unable to launch secondary viewer: Study instance UID " + studyInstanceUID
                        + " Study Locator :" + studyLocator);
            }
        }
        catch(Exception theException) {
            // Catches the exceptions thrown above as well as any from building the Runnable; the
            // error is logged with its message and stack and nothing is shown to the user.
            itsLogger.error(theException.getMessage(), theException);
        }

    }

    /**
     * Replaces the messenger button's icon and derives the other icon states from the same image;
     * itsIMViewerButton exists only when init ran for a primary browser with IMClient supported,
     * so callers need that to hold.
     */
    public void setIMUserStatusIcon(ImageIcon theIMUserStatusIcon) {
        itsIMViewerButton.setIcon(theIMUserStatusIcon);
        WidgetUtils.setIconStates(itsIMViewerButton, LoadImages.getIconMap(theIMUserStatusIcon));
    }

    /**
     * Gets the user profile in the background and then shows the
     * availability dialog for it
     */
    private void showAvailability() {
    	// A second click while a request is still pending does nothing; a new request starts only
    	// after the previous one has called display.
    	if (itsAvailability == null || itsAvailability.complete()) {
    		itsAvailability = new Availability();
    		
            // The profile is fetched in doInBackground off the event thread, and done runs on the
            // event thread so it can show dialogs.
            SwingWorker<UserProfile, Void> worker = new SwingWorker<UserProfile, Void>() {

                @Override
                public UserProfile doInBackground() {
                    return UserProfileManager.getUserProfile(itsTorvodorBrowser.getServerURL());
                }
                @Override
                public void done() {
                    UserProfile userProfile = null;
                    try {
                        // get rethrows any exception from doInBackground wrapped in
                        // ExecutionException; it is logged and the profile stays null.
                        userProfile = get();
                    } catch (Exception e) {
                        itsLogger.error("showAvailability() failed to get user profile.", e);
                    }
                    // A null profile shows an error message, then still goes to display so the
                    // request is marked complete and the button works again.
                    if (userProfile == null) {
                    	itsLogger.error("showAvailability() obtained a null user profile.");
                		JOptionPane.showMessageDialog(TorvodorBrowserActionPanel.this, 
                				                      "Could not obtain user profile.", 
                				                      "Location & Availability", 
                				                      JOptionPane.ERROR_MESSAGE, null);
                    }
            		itsAvailability.display(userProfile);
                }
            };
            worker.execute();
        }
    }
    
    /**
     * Class that creates and displays the availability dialog for the user.
     * takes a Merge UserProfile class to create a basic user property object
     * for the dialog.
     */
    private class Availability implements UserProfileLicenseCredentialPanel.NameProvider {
    	/**
    	 * Set by display; getName reads it, so getName depends on display having been called with
    	 * a non-null profile.
    	 */
    	private UserProfile userProfile = null;
    	/**
    	 * Flag that showAvailability checks to decide whether a new request may start.
    	 */
    	private boolean complete = false;
    	private UserProfilePropertiesDialog panel = null;
    	
    	public Availability() {}
    	
    	/**
    	 * Displays the availability dialog
    	 * @param userProfile The user profile for the user that is logged in
    	 */
    	public void display(UserProfile userProfile) {
    		this.userProfile = userProfile;
    		// With no profile no dialog is built; marking complete lets the next button click
    		// retry.
    		if (userProfile == null) {
    			complete = true;
    		} else {
                // Reader location properties for the login are fetched and used to populate the
                // dialog before it is shown.
                BasicUserProperties basicUserProperties = UserProfilePropertiesDialog.getBasicUserPropertyWithReaderLocationProperties(false, userProfile.getLogin());
                panel = new UserProfilePropertiesDialog(itsTorvodorBrowser, userProfile.getLogin());
                panel.populateBasicUserProperty(basicUserProperties);
                panel.display();
                // Set only after panel.display returns, so the request counts as pending until
                // then.
                complete = true;
    		}
    	}

    	/**
    	 * Returns the user's first name, or the login if there is none
    	 */
		public String getName() {
			// Falls back to the login when the first name is null or empty.
			return (StringUtils.isNullOrEmpty(userProfile.getFirstName()) ? 
					userProfile.getLogin() : userProfile.getFirstName());
		}
		
		/**
		 * Returns whether or not the Availability object has completed. 
		 * The complete flag is set once display() has been called.
		 * @return Value indicating whether Availability has completed
		 */
		public boolean complete() { return complete; }
    }
    
	/**
	 * Binds one ViewerType to a launch button; the click is routed to the matching open method on
	 * the parent browser.
	 */
	private static class OpenNewTorvodorBrowserAction extends OpenNewAction {
		private static final long serialVersionUID = 3145474956236327284L;
		protected final TorvodorBrowser itsTorvodorBrowswer;
		private ViewerType itsViewerType;

		public OpenNewTorvodorBrowserAction(TorvodorBrowser theParent,
				ViewerType theViewerType, String theToolTipText) {
			super(theParent, theViewerType, theToolTipText);
			itsTorvodorBrowswer = theParent;
			itsViewerType = theViewerType;
		}

		@Override
		public void actionPerformed(ActionEvent theE) {
			// Compares by identity, which holds for enum constants; a ViewerType not listed here
			// makes the click do nothing.
			if( itsViewerType == ViewerType.AMICASQUERYSEARCH )
			{
				itsTorvodorBrowswer.openNewQuerySearch();
			}
			else if( itsViewerType == ViewerType.AMICASREALTIMESTUDYLIST )
			{
				itsTorvodorBrowswer.openNewRTSL();
			}
			else if( itsViewerType == ViewerType.LOCALSTUDYOPEN )
			{
				itsTorvodorBrowswer.openNewLocalStudyOpen();
			}
			else if( itsViewerType == ViewerType.AMICASMANAGEMENTPAGES )
			{
				itsTorvodorBrowswer.openNewManagementPage();
			}
			else if( itsViewerType == ViewerType.DASHBOARD )
			{
				itsTorvodorBrowswer.openNewDashboard();
			}
			else if( itsViewerType == ViewerType.LOGINTOAMICASSERVER )
			{
				itsTorvodorBrowswer.openNewLoginToServer();
			}
			else if( itsViewerType == ViewerType.STATDX )
			{
				itsTorvodorBrowswer.openNewStatdx();
			}
			else if( itsViewerType == ViewerType.TEACHINGFOLDERS )
			{
				itsTorvodorBrowswer.openTeachingFolders();
			}
			
		}
	}
	
	/**
	 * Base action that owns one launch button per instance, using the parent's icon map for its
	 * ViewerType; subclasses supply actionPerformed.
	 */
	public static abstract class OpenNewAction extends AbstractAction
	{
		private static final long serialVersionUID = -6244785580315292339L;
		private String toolTipText = "";
		private JButton itsButton;
		private TorvodorBrowser itsParent;
		private ViewerType itsViewerType;
		
		public OpenNewAction( TorvodorBrowser theParent, ViewerType theViewerType, String theToolTipText )
		{
			itsParent = theParent;
			itsViewerType = theViewerType;
			toolTipText = theToolTipText;
			
			// Sets the action's small icon to the NORMAL state icon, so setAction on the button
			// shows that same icon.
			putValue( Action.SMALL_ICON, theParent.getIconMaps(theViewerType).get(IconState.NORMAL));
		}
		
		public JButton getActionButton()
		{
			// The button is created on the first call and the same one is returned afterward, so
			// init adds each action's single button.
			if( itsButton == null )
			{
				itsButton = WidgetFactory.getInstance().getJButton(itsParent.getIconMaps(itsViewerType));
				// setAction makes a click call this action's actionPerformed and copies action
				// properties such as the small icon onto the button.
				itsButton.setAction(this);
				// Set after setAction, which otherwise would set the tooltip from the action's
				// short description that this class never defines.
				itsButton.setToolTipText(toolTipText);
                itsButton.setName(itsViewerType.toString());
			}
			
			return itsButton;
		}
	}
}
