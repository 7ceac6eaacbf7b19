package com.torvodor.viewer.app;
import com.torvodor.client.worklist.display.RealTimeStudyListMainPanel;
import com.torvodor.client.worklist.display.RealTimeStudyListPanel;
import com.torvodor.client.worklist.display.WorklistLauncher;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.Study;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.command.study.ThirdPartySyncButtonManager;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.remote.client.UserPreferencesAccessServiceClient;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.images.ImageLoader;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.osc.ui.OSCQueryPageSearchPanel;
import com.torvodor.viewer.synth.patdashboard.PatientDashboard;
import com.torvodor.viewer.synth.ui.widget.ArrowIcon;
import com.torvodor.viewer.synth.ui.widget.ButtonMenu;
import com.torvodor.viewer.synth.ui.widget.IconState;
import com.torvodor.viewer.synth.ui.widget.ShadedLabel;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.synth.ui.widget.WidgetUtils;
import com.torvodor.viewer.util.WebServiceClientCache;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

public class TorvodorBrowser extends HeadLessWindow implements OpenStudyRequest, ThirdPartySyncButtonManager.ThirdPartySyncStateChangeListener, ComponentListener
{
   /**
    * Types of possible viewers to show up.
    */
   public static enum ViewerType
   {
      PATIENTDASHBOARD,
      AMICASREALTIMEWORKLIST,
      AMICASQUERYSEARCH,
      LOCALSTUDYOPEN,
      CDVIEWER,
      RECENTLYVIEWED,
      AMICASMANAGEMENTPAGES,
      LOGINTOAMICASSERVER,
      STATDX,
      TEACHINGFOLDERS,
      AMICASREALTIMESTUDYLIST,
      MACROMANAGER,
      USERMANAGEMENT,
      DASHBOARD,
      AVAILABILITY
   }

   /**
    * Logger for this class
    */
   private static final Logger itsLogger = Logger.getLogger(TorvodorBrowser.class);


   private ShadedLabel itsOpenNewWindowOptionLabel;
   private ButtonMenu itsViewBtnMenu;

   private Map<ViewerType, Map<IconState, Icon> > itsIconMaps;

   /**
    * Reference to the query page search panel
    */
   private OSCQueryPageSearchPanel itsOscQueryPageSearchPanel;
   /**
    * The title string representing the given browser.
    */
   private String itsTitle;
   /**
    * Whether this is the primary Torvodor Browser instance.
    */
   private final boolean isPrimaryTorvodorBrowser;
   /**
    * The type of the viewer being represented for this browser.
    */
   private ViewerType itsViewType;
   /**
    * Variable holding the screen size of the monitor on which the browser is being opened.
    */
   private Dimension itsScreenSize;
   /**
    * The menu item which triggers to open the patient dashboard.
    */
   private JMenuItem itsMenuItemPatientDashBoard;

   /**
    * The actual patient dashboard represented by tabbed pane
    */
   private static JTabbedPane itsDashboards;
   /**
    * The panel to hold the central viewer container.
    */
   private JPanel itsViewerContainer;
   /**
    * Listener for monitoring the tab pane state.
    */
   private ChangeListener itsDashboardChangeListener;
   /**
    * Listener for monitoring the close window event.
    */
   private WindowCloseListener itsWindowListener;
   /**
    * Icon for the Dashboard tab close button.
    */
   private ImageIcon itsTabCloseIcon;
   /**
    * Icon for the Dashboard tab close button on rollover.
    */
   private ImageIcon itsTabCloseRolloverIcon;

   /**
    * Map of all worklist launchers.
    */
   private HashMap<ViewerType, WorklistLauncher> itsWorklistLauncherMap;
   /**
    * To hold the server URL used to reach the web services.
    */
   private String itsServerURL;

   private boolean itsUserHadAccessToPatientDashboard = false;
   private boolean itsUserHadAccessToRTWL = false;
   private boolean itsUserHadAccessToQP = false;
   private boolean itsUserHadAccessToLocalStudies = false;
   /**
    * Recently viewed studies are offered by default; the other views start without access.
    */
   private boolean itsUserHadAccessToRecentlyViewedStudies = true;
   private boolean itsUserHadAccessToTeachingFolders = false;
   // Flag tells whether the current patient dashboard tab is the newly added one
   private boolean isNewDashboardAdded = false;
   private boolean isStateChangeEventEnabled;
   /**
    * Action panel instance for the browser
    */
   private TorvodorBrowserActionPanel itsTorvodorBrowserActionPanel;
   /**
    * To hold the boolean which tells the availability of RTSL feature.
    */
   private static Boolean itsRtslEnabled = null;   // will contain null if not computed
   /**
    * Label used to show the LDAP group warning in the title panel.
    */
   private JLabel itsLdapGroupWarningLabel;
   /**
    * Listener to notify about focus changes of the browser.
    */
   private TorvodorBrowserFocusListener itsTorvodorBrowserFocusListener;

   /**
    * Flag used to indicate whether to refresh the external browser for the selected study.
    */
   private boolean refreshPsBrowser = true;


   /**
    * Deliberately empty; closing is handled only through the browser's own controls.
    */
   private class WindowCloseListener extends WindowAdapter
   {
      /**
       * Does nothing on closing of the window.
       */
      public void windowClosing(WindowEvent windowEvent)
      {


      }
   }

   private static class OpenViewerAction implements ActionListener
   {
      private String itsView;
      private ViewerType itsViewerType;
      private TorvodorBrowser itsTorvodorBrowser;

      public OpenViewerAction(String theViewName, ViewerType theViewType, TorvodorBrowser theTorvodorBrowser)
      {
         itsView = theViewName;
         itsViewerType = theViewType;
         itsTorvodorBrowser = theTorvodorBrowser;
      }

      public void actionPerformed(ActionEvent theEvent)
      {
         // The viewer is opened before itsViewType changes; the title is then rebuilt from the new
         // type.
         itsTorvodorBrowser.openViewer(itsViewerType, itsView);
         itsTorvodorBrowser.itsViewType = itsViewerType;
         // Records the last view type other than the patient record.
         if(itsViewerType != ViewerType.PATIENTDASHBOARD)
            itsTorvodorBrowser.itsLastStudyViewType = itsViewerType;
         itsTorvodorBrowser.setBrowserTitle();
         itsTorvodorBrowser.setPageTitle();

      }
   }

   private void installListener()
   {
      itsWindowListener = new WindowCloseListener();
      addWindowListener(itsWindowListener);
      addDashboardChangeListener();
      addWindowEventListener();
      // Only the primary browser registers for third-party sync state changes.
      if(isPrimaryTorvodorBrowser)
         ThirdPartySyncButtonManager.getInstance().addThirdPartySyncStateChangeListener(this);
      addWindowFocusListener(new WindowFocusListener()
      {
         @Override
         public void windowLostFocus(WindowEvent theE)
         {
            // No focus listener may have been added yet, so a lost-focus event can go unreported.
            if (itsTorvodorBrowserFocusListener != null)
            {
               itsTorvodorBrowserFocusListener.notifyTorvodorBrowserFocusListener(false);
            }

         }

         @Override
         public void windowGainedFocus(WindowEvent theE)
         {

         }
      });
   }

   private void addDashboardChangeListener()

   {
      itsDashboardChangeListener = new ChangeListener()
      {
         public void stateChanged(ChangeEvent theEvent)
         {
            // While state change events are disabled, tab switches leave close buttons, listeners
            // and the active viewer untouched.
            if (isStateChangeEventEnabled())
            {
               Component aSelectedComponent = ((JTabbedPane) theEvent.getSource()).getSelectedComponent();
               int aTabCount = itsDashboards.getTabCount();
               int aIndexOfComponent = itsDashboards.indexOfComponent(aSelectedComponent);
               // Only the selected tab shows its close button; all other tab renderers hide
               // theirs.
               for (int anIndex = 0; anIndex < aTabCount; anIndex++)
               {
                  Component aTabComponentAt = itsDashboards.getTabComponentAt(anIndex);
                  if (aTabComponentAt instanceof DashboardTabRenderer)
                  {
                     ((DashboardTabRenderer) aTabComponentAt).showCloseButton(anIndex == aIndexOfComponent);
                  }
               }
               // A split pane tab carries the dashboard on top and may carry a RealTime Study List
               // below; any other tab component is shown as it is.
               if (aSelectedComponent instanceof JSplitPane)
               {
                  JSplitPane aSplitPane = (JSplitPane) aSelectedComponent;
                  Component aTopComponent = aSplitPane.getTopComponent();
                  Component aBottomComponent = aSplitPane.getBottomComponent();
                  if (aBottomComponent instanceof RealTimeStudyListMainPanel)
                  {
                     RealTimeStudyListPanel rtslPanel = ((RealTimeStudyListMainPanel) aBottomComponent).getRTSLPanel();
                     // Removing before adding keeps the title pane from holding the same menu
                     // adapter twice when this tab is selected again.
                     getTitlePane().removeMouseListener(rtslPanel.getMouseMenuAdapter());
                     getTitlePane().addMouseListener(rtslPanel.getMouseMenuAdapter());
                     TorvodorBrowser.this.addTorvodorBrowserFocusListener(rtslPanel);
                     TorvodorBrowser.this.addTorvodorBrowserResizeListener(rtslPanel);
                  }
                  // A newly added dashboard tab skips the external browser refresh and the
                  // third-party study switch notice; both run only when switching to an existing
                  // tab.
                  if (!isNewDashboardAdded)
                  {
                     if(aTopComponent instanceof PatientDashboard)
                     {
                        if (refreshPsBrowser)
                           ((PatientDashboard) aTopComponent).updateExternalBrowsers();
                        // The flag is reset after every selection, so setting it to false
                        // suppresses exactly one external browser refresh.
                        refreshPsBrowser = true;
                        StudyWindowManager anAssociatedStudyWindowManager = ((PatientDashboard) aTopComponent).getAssociatedStudyWindowManager();
                        notifyStudySwitchEventToThirdPartyXMLApplications(anAssociatedStudyWindowManager);
                     }
                  }
                  showSelectedTabComponentViewer(aTopComponent);
               } else
               {
                  showSelectedTabComponentViewer(aSelectedComponent);
               }
            }
         }

      };

      // itsDashboards is static, so this listener goes on the tabbed pane shared by every browser
      // instance that runs this method.
      itsDashboards.addChangeListener(itsDashboardChangeListener);
   }

   protected synchronized boolean isStateChangeEventEnabled()
   {
      return isStateChangeEventEnabled;
   }

   public synchronized void setStateChangeEventEnabled(boolean theIsStateChangeEventEnabled)
   {
      this.isStateChangeEventEnabled = theIsStateChangeEventEnabled;
   }

   public void loadIcons()
   {
      itsTabCloseIcon = ImageLoader.getImageIcon("dashboard_tab_close_button.gif");
      itsTabCloseRolloverIcon = ImageLoader.getImageIcon("dashboard_tab_close_over_button.gif");

      super.loadIcons();
   }

   /**
    * Shows the image viewer frame of the selected patient dashboard and makes it the active viewer.
    */
   private void showSelectedTabComponentViewer(Component theTopComponent)
   {
      if (theTopComponent instanceof PatientDashboard)
      {
         PatientDashboard aPatientDashboard = (PatientDashboard) theTopComponent;
         StudyWindowManager anAssociatedStudyWindowManager = aPatientDashboard.getAssociatedStudyWindowManager();
         // Extended state 0 is Frame.NORMAL, so the viewer frame is shown neither minimized nor
         // maximized before it becomes the active viewer.
         anAssociatedStudyWindowManager.getImageViewerContainer().getCurrentFrame().setVisible(true);
         anAssociatedStudyWindowManager.getImageViewerContainer().getCurrentFrame().setExtendedState(0);
         ViewerApplicationState.setActiveViewer(anAssociatedStudyWindowManager.getImageViewerContainer());
      }
   }

   /**
    * Publishes the study switch of the given study window manager to third party applications.
    */
   private void notifyStudySwitchEventToThirdPartyXMLApplications(StudyWindowManager theAssociatedStudyWindowManager)
   {
      // With no study window manager, nothing is published.
      if (theAssociatedStudyWindowManager != null)
      {
         StudyManager aStudyManager = theAssociatedStudyWindowManager.getStudyManager();
         Study aPrimaryStudy = aStudyManager.getPrimaryStudy();
         ThirdPartySyncButtonManager.getInstance().publishStudySwitchEventtoThirdParty(aStudyManager, aPrimaryStudy);
      }
   }

   private void initGUI()
   {
      try
      {
         // 0 is DO_NOTHING_ON_CLOSE; together with WindowCloseListener, a close request from the
         // window system leaves the window open.
         setDefaultCloseOperation(0);
         setMinimumSize(new Dimension(100, 40));
         itsScreenSize = Toolkit.getDefaultToolkit().getScreenSize();
         addActionPanel();
         addViewerContainer();
         // The title is computed before the menu text is set from it. itsViewType must be non-null
         // here whenever the view menu exists.
         setBrowserTitle();
         setPageTitle();
         if (itsViewBtnMenu != null)
         {
            itsViewBtnMenu.setText(itsTitle);
            itsViewBtnMenu.setName(itsViewType.name());
         }
         if (itsViewType != ViewerType.LOGINTOAMICASSERVER)
         {
            // Sizes follow the screen, e.g. 1920x1080 gives a minimum of 960x300 and a preferred
            // size of 1870x1030. The login view keeps the 100x40 minimum.
            setMinimumSize(new Dimension(itsScreenSize.width / 2, 300));
            setPreferredSize(new Dimension(itsScreenSize.width - 50, itsScreenSize.height - 50));
         }
         if (!ViewerApplication.isViewerLaunchedFromCD())
         {
         }
         pack();
      } catch (Exception anException)
      {
         // Any failure is only logged, so the window continues with whatever parts were built
         // before it.
         itsLogger.error("Caught exception while initializing GUI", anException);
      }
   }

   /**
    * Sets the window title, adding the selected worklist name for worklist views.
    */
   private void setPageTitle()
   {
      // Example: title "RealTime Worklist" with worklist "ER" gives "Merge RealTime Worklist:ER"
      // in the primary browser and "Merge:ER" elsewhere. An empty title gives just "Merge".
      String aTitle = "Merge";
      if (itsTitle != null && !itsTitle.equals(""))
      {
         aTitle = aTitle + " " + itsTitle;
         if (itsViewType == ViewerType.AMICASREALTIMEWORKLIST || itsViewType == ViewerType.TEACHINGFOLDERS)
         {
            String aWorklistName = null;
            if (itsWorklistLauncherMap.containsKey(itsViewType))
            {
               WorklistLauncher aWrkLauncher = itsWorklistLauncherMap.get(itsViewType);
               if (aWrkLauncher != null)
               {
                  aWorklistName = aWrkLauncher.getWorklistNameById(aWrkLauncher.getSelectedWorklistID());
               }
            }
            // Without a worklist name, the title stays "Merge" plus the view title and the menu
            // text is not changed.
            if (!StringUtils.isNullOrEmpty(aWorklistName))
            {
               if (isPrimaryTorvodorBrowser && itsViewBtnMenu != null)
               {
                  aTitle = aTitle + ":" + aWorklistName;
                  itsViewBtnMenu.setText(itsTitle + " - " + aWorklistName);
                  itsViewBtnMenu.setName(itsViewType.name());
               } else
               {
                  aTitle = "Merge:" + aWorklistName;
                  ShadedLabel aViewOptionLabel = getViewOptionLabel();
                  if (aViewOptionLabel != null)
                  {
                     aViewOptionLabel.setText(itsTitle + " - " + aWorklistName);
                  }
               }
            }
         }
      }
      setTitle(aTitle);
   }

   /**
    * Returns null for a viewer type with no icon map.
    */
   public Map<IconState, Icon> getIconMaps(ViewerType theViewerType)
   {
      return itsIconMaps.get(theViewerType);
   }

   public void enableAndDisableTitleBarMenuItem()
   {
      super.enableAndDisableTitleBarMenuItem();
      // The login view cannot be resized or maximized from the title bar menu.
      if (itsViewType == ViewerType.LOGINTOAMICASSERVER)
      {
         getSizeMenuItem().setEnabled(false);
         getMaximizeMenuItem().setEnabled(false);
      }
   }

   /**
    * Overridden so that the login screen does not restore the window
    */
   public void handleRestoreWindow()
   {
      // The login window never restores its size.
      if (itsViewType != ViewerType.LOGINTOAMICASSERVER)
      {
         super.handleRestoreWindow();
      }
   }


   private ShadedLabel getViewOptionLabel()
   {
      if (itsOpenNewWindowOptionLabel == null)
      {
         // The label is created once with the title current at that time; later changes go through
         // setText.
         itsOpenNewWindowOptionLabel = WidgetFactory.getInstance().getShadedLabel(itsTitle, new Color(240, 240, 240), Color.BLACK);
         itsOpenNewWindowOptionLabel.setPreferredSize(new Dimension(100, 20));
         itsOpenNewWindowOptionLabel.setFont(WidgetFactory.getInstance().getDefaultFont(Font.BOLD, 14));
      }
      return itsOpenNewWindowOptionLabel;
   }

   private void setQuerySearchDefaultFocus()
   {
      if (itsOscQueryPageSearchPanel != null)
      {
         itsOscQueryPageSearchPanel.requestFocusInInputField();
      }
   }

   /**
    * Method to add the container panel for the corresponding viewer
    */
   private void addViewerContainer()
   {
      // The container is created once and reused on later calls.
      if (itsViewerContainer == null)
      {
         itsViewerContainer = new JPanel(new GridLayout());
         itsViewerContainer.setOpaque(true);
         if (LookAndFeelManager.useLightUI())
         {
            itsViewerContainer.setBackground(new Color(199, 199, 199));
         } else
         {
            itsViewerContainer.setBackground(new Color(56, 56, 56));
         }

      }
      setViewerContainer(itsViewerContainer);
   }

   /**
    * Add the action panel corresponding to the given browser
    */
   private void addActionPanel()
   {
      // A secondary RealTime Study List browser gets no left title label at all. A CD launch shows
      // the plain label instead of the view menu.
      if (isPrimaryTorvodorBrowser())
      {
         if (!ViewerApplication.isViewerLaunchedFromCD())
         {
            setLeftTitleTextPanel(populateRightMenu());
         } else
            setLeftTitleTextPanel(getViewOptionLabel());

      } else if (itsViewType != ViewerType.AMICASREALTIMESTUDYLIST)
      {
         setLeftTitleTextPanel(getViewOptionLabel());
      }

      // Showing LDAP User group association warning msg.
      try
      {
         // The LDAP warning check needs the server, so it is skipped for CD launches.
         if (!ViewerApplication.isViewerLaunchedFromCD()) {
            UserPreferencesAccessServiceClient userPreferencesAccessService =
               WebServiceClientCache.getInstance().getUserPreferencesAccessServiceClient(itsServerURL);

            if (userPreferencesAccessService.isLDAPUserGroupMappingWarningRequired()) {
               itsLdapGroupWarningLabel = new JLabel();
               itsLdapGroupWarningLabel.setText("The Active user is mapped to multiple PACS Groups and the user will be getting the privileges of all the groups.");
               itsLdapGroupWarningLabel.setForeground(Color.LIGHT_GRAY);
               addToLeftTitleTextPanel(itsLdapGroupWarningLabel);

               int aWarningTimeout = userPreferencesAccessService.getLDAPUserGroupMappingWarningTimeout();
               // A timeout of zero or less falls back to 10000 ms, i.e. the warning stays for 10
               // seconds.
               aWarningTimeout = aWarningTimeout > 0 ? aWarningTimeout : 10000;

               // Each warning gets its own one-shot scheduler, which shuts itself down once the
               // label is removed.
               final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
               scheduler.schedule(() -> {
                  removeFromLeftTitleTextPanel(itsLdapGroupWarningLabel);
                  scheduler.shutdownNow();
               }, aWarningTimeout, TimeUnit.MILLISECONDS);
            }
         }
      } catch (final Exception theException) {
         // Any failure reaching the service only logs a warning; the title panel and action panel
         // are still set up.
         itsLogger.warn("Unable to access the Web Service 'UserPreferencesAccessServiceClient'. " + theException);
      }

      if (!ViewerApplication.isViewerLaunchedFromCD())
      {
         itsTorvodorBrowserActionPanel = new TorvodorBrowserActionPanel(this);
         if (itsTorvodorBrowserActionPanel != null)
         {
            setActionPanel(itsTorvodorBrowserActionPanel);

         }
      }
   }

   public boolean isPrimaryTorvodorBrowser()
   {
      return isPrimaryTorvodorBrowser;
   }


   /**
    * View types not listed here, such as MACROMANAGER, leave itsTitle unchanged.
    */
   private void setBrowserTitle()
   {
      if (itsViewType == ViewerType.PATIENTDASHBOARD)
         itsTitle = "Patient Record";
      else if (itsViewType == ViewerType.AMICASREALTIMEWORKLIST)
         itsTitle = "RealTime Worklist";
      else if (itsViewType == ViewerType.AMICASQUERYSEARCH)
         itsTitle = "Query Search";
      else if (itsViewType == ViewerType.AMICASREALTIMESTUDYLIST)
         itsTitle = "RealTime Study List";
      else if (itsViewType == ViewerType.LOCALSTUDYOPEN)
         itsTitle = "Local Study";
      else if (itsViewType == ViewerType.RECENTLYVIEWED)
         itsTitle = "Recently Viewed";
      else if (itsViewType == ViewerType.CDVIEWER)
         itsTitle = "CD/DVD Viewer";
      else if (itsViewType == ViewerType.AMICASMANAGEMENTPAGES)
         itsTitle = "Management Pages";
      else if (itsViewType == ViewerType.LOGINTOAMICASSERVER)
         itsTitle = "Login to Merge PACS Server";
      else if (itsViewType == ViewerType.STATDX)
         itsTitle = "StatDX";
      else if (itsViewType == ViewerType.TEACHINGFOLDERS)
         itsTitle = "Teaching Worklist";
   }

   /**
    * Tells whether the RealTime Study List is enabled; the preference is read only once.
    */
   public static boolean isRtslEnabled()
   {
      // The value is cached in a static field, so the preference is read once for all browsers. It
      // defaults to the server's ortho splash screen setting.
      if (itsRtslEnabled == null)
      {
         itsRtslEnabled = PreferenceManager.getInstance().
               getPreferenceAsBoolean("rtslEnabled", PreferenceManager.getInstance().getServerConfiguration().isOrthoSplashScreenEnabled());
      }
      return itsRtslEnabled;
   }

   /**
    * Gets the restore button option
    */
   public JButton getRestoreButton()
   {
      JButton aRestoreButton = super.getRestoreButton();

      // A secondary login window detaches itself from its restore button's action events.
      if (itsViewType == ViewerType.LOGINTOAMICASSERVER && !isPrimaryTorvodorBrowser)
      {
         aRestoreButton.removeActionListener(this);
      }
      return aRestoreButton;
   }


   /**
    * Method to populate the view menu of the action panel for primary browser
    */
   private ButtonMenu populateRightMenu()
   {
      // The button is created only once, but the menu items below are appended every time this
      // runs.
      if (itsViewBtnMenu == null)
      {
         itsViewBtnMenu = new ButtonMenu("Patient Record", null, new ArrowIcon(ArrowIcon.Orientation.DOWN, 11));
         itsViewBtnMenu.setIconTextGap(15);
         itsViewBtnMenu.setHorizontalTextPosition(SwingConstants.LEFT);
         itsViewBtnMenu.setForeground(new Color(240, 240, 240));
         itsViewBtnMenu.setFont(WidgetFactory.getInstance().getDefaultFont(Font.BOLD, 14));
         itsViewBtnMenu.setAlignmentY(JButton.CENTER_ALIGNMENT);
         itsViewBtnMenu.setFocusable(false);
         itsViewBtnMenu.addMouseListener(new MouseAdapter()
         {
            @Override
            public void mousePressed(MouseEvent theMouseEvent)
            {
               // Pressing the view menu in the worklist or teaching folder view notifies that
               // viewer type.
               if (itsViewType == ViewerType.AMICASREALTIMEWORKLIST)
               {
                  notifyViewerTypeToChangeWorklistFromEditMode(ViewerType.AMICASREALTIMEWORKLIST);
               } else if (itsViewType == ViewerType.TEACHINGFOLDERS)
               {
                  notifyViewerTypeToChangeWorklistFromEditMode(ViewerType.TEACHINGFOLDERS);
               }

            }
         });

      }
      if (itsUserHadAccessToPatientDashboard)
      {
         itsMenuItemPatientDashBoard = WidgetFactory.getInstance().getJMenuItem("Patient Record");
         itsMenuItemPatientDashBoard.addActionListener(new OpenViewerAction("Patient Record", ViewerType.PATIENTDASHBOARD, this));
         Map<IconState, Icon> anIconMap = itsIconMaps.get(ViewerType.PATIENTDASHBOARD);
         WidgetUtils.setIconStates(itsMenuItemPatientDashBoard, anIconMap);
         itsMenuItemPatientDashBoard.setFont(new Font("Arial", Font.PLAIN, (int) 12));
         // The patient record entry starts hidden.
         itsMenuItemPatientDashBoard.setVisible(false);
         itsViewBtnMenu.addMenuItem(itsMenuItemPatientDashBoard);
      }

      if (itsUserHadAccessToRTWL)
      {
         // Only one of the two entries is offered: the RealTime Study List replaces the RealTime
         // Worklist when it is enabled.
         if (!isRtslEnabled())
         {
            addMenuItemToViewOptionMenu("RealTime Worklist", ViewerType.AMICASREALTIMEWORKLIST);
         } else
         {
            addMenuItemToViewOptionMenu("RealTime Study List", ViewerType.AMICASREALTIMESTUDYLIST);
         }
      }
      if (itsUserHadAccessToQP)
      {
         addMenuItemToViewOptionMenu("Query Search", ViewerType.AMICASQUERYSEARCH);
      }
      if (itsUserHadAccessToLocalStudies)
      {
         addMenuItemToViewOptionMenu("Local Study", ViewerType.LOCALSTUDYOPEN);
      }
      if (itsUserHadAccessToRecentlyViewedStudies)
      {
         addMenuItemToViewOptionMenu("Recently Viewed", ViewerType.RECENTLYVIEWED);
      }
      if (itsUserHadAccessToTeachingFolders)
      {
         addMenuItemToViewOptionMenu("Teaching Worklist", ViewerType.TEACHINGFOLDERS);
      }
      return itsViewBtnMenu;
   }
}
