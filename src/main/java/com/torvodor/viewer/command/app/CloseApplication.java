/*
 * Closes the viewer application after an optional yes/no confirmation, then runs the shutdown
 * sequence. The dialog appears when prompting is on and image viewers are open, or whenever the QC
 * editor is open; before it, an active merge PACS viewer frame may be raised. Once confirmed, and
 * unless ImageViewerContainer.abortShutdown vetoes it, it resolves the auto-logout timeout, may
 * publish a Logout event to configured XML integrations, may fire the user logout web service
 * event, destroys third-party apps, releases shared singletons and closes the container instance.
 * executeWithResult reports whether the close went ahead; execute drops that result.
 */
package com.torvodor.viewer.command.app;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.rtwl.client.WorklistSubscription;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.app.ViewerApplicationState;
import com.torvodor.viewer.command.AppWindowCommandAdapter;
import com.torvodor.viewer.container.ImageViewerContentPane;
import com.torvodor.viewer.integration.xml.ExternalAppsLoginManager;
import com.torvodor.viewer.integration.xml.StudyContextPublisher;
import com.torvodor.viewer.integration.xml.ThirdPartyIntegrationManager;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.util.StudyLocator;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.dicom.manager.ReportInstanceFactory;
import com.zennerel.pacs.services.UserProfileManagementService;
import com.zennerel.performance.PerformanceMetrics;
import com.zennerel.viewer.notification.NotificationManager;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

public class CloseApplication extends AppWindowCommandAdapter {
  private static final Logger itsLogger = Logger.getLogger(CloseApplication.class);

  /**
   * These defaults are always overwritten, since every constructor chains to the four-argument
   * one.
   */
  private boolean itsPromptToClose = true;
  private boolean itsExitProcess = true;
  private boolean itsExitStudyCacheManager = false;
  /**
   * Text shown after any login note in the confirmation dialog.
   */
  private String itsPromptMessage;

  private static final String DEFAULT_PROMPT_MESSAGE =
      "Are you sure you want to exit the application?";

  /**
   * Parameterized constructor
   *
   * @param thePromptToClose if TRUE, prompt the user before closing the app.
   *
   * @param theExitProcess if TRUE, exit the process after closing the app.
   *
   * @param thePromptMessage the message shown in the close confirmation dialog.
   *
   * @param theExitStudyCacheManager if TRUE, also shut down the study cache manager
   *
   */
  public CloseApplication(boolean thePromptToClose, boolean theExitProcess, String thePromptMessage, boolean theExitStudyCacheManager) {
    itsPromptToClose = thePromptToClose;
    itsExitProcess = theExitProcess;
    itsPromptMessage = thePromptMessage;
    itsExitStudyCacheManager = theExitStudyCacheManager;
  }

 /**
   * Parameterized constructor
   *
   * @param thePromptToClose if TRUE, prompt the user before closing the app.
   *
   * @param theExitProcess if TRUE, exit the process after closing the app.
   *
   * @param theExitStudyCacheManager if TRUE, also shut down the study cache manager
   *
   */
  public CloseApplication(boolean thePromptToClose, boolean theExitProcess, boolean theExitStudyCacheManager) {
    this(thePromptToClose, theExitProcess, DEFAULT_PROMPT_MESSAGE, theExitStudyCacheManager);
  }

  /**
   * Defaults: prompt, exit the process, and leave the study cache manager running.
   */
  public CloseApplication() {
    this(true, true, DEFAULT_PROMPT_MESSAGE, false);
  }

  /* (non-Javadoc)
   * @see com.torvodor.viewer.command.Command#execute(java.lang.Object)
   */
  public void execute(Object source) {
    // The outcome is discarded; callers needing it use executeWithResult.
    executeWithResult(source);
  }

  /**
   * Executes the command and reports whether the application was closed.
   * 
   * @param source Source object
   * @return true if the close was confirmed and performed
   */
  public boolean executeWithResult(Object source) {
    // The source must be an ImageViewerContentPane, otherwise the cast throws ClassCastException.
    ImageViewerContainer viewerApp = ((ImageViewerContentPane) source).getOwner();
    // Starts as YES so that when no dialog is shown the close proceeds directly.
    int result = JOptionPane.YES_OPTION;
	boolean isImageViewersOpen = false;

    // With prompting off this is false, which also skips raising the merge PACS frame below.
    isImageViewersOpen = viewerApp.isImageViewersOpen() && itsPromptToClose;

    if (isImageViewersOpen) {
    	boolean userHasAccesstoImageViewer = PreferenceManager.getInstance().hasPrivilege("vw.access.viewer");
    	if(userHasAccesstoImageViewer) {
    		ImageViewerContainer viewer = ViewerApplicationState.getActiveViewer();
    		if(null!=viewer) {
    			boolean isMergePACSViewerOpen = viewer.getWorkflowManager().isMergePACSViewerActive();
    			JFrame aCurrentActiveFrame = viewer.getCurrentFrame();
    			if(null != aCurrentActiveFrame && isMergePACSViewerOpen) {
    				aCurrentActiveFrame.setVisible(true);
    				// Switching always-on-top on and straight off brings the frame to the front
    				// without leaving it pinned above other windows.
    				aCurrentActiveFrame.setAlwaysOnTop(true);
    				aCurrentActiveFrame.setAlwaysOnTop(false);
    			}
    		}
    	}
    }
    
    // An open QC editor forces the dialog even when prompting is off or no image viewers are open.
    if (isImageViewersOpen || ImageViewerContainer.isQCEditorOpen()) {
    	StringBuilder anLoginDisplayStringBuilder = new StringBuilder();
        if(viewerApp.isItsPromptUserLoginInfo() && (null != viewerApp.getItsAlreadyAuthenticatedUser() &&
        		null != viewerApp.getItsCurrentLoginUser())) {
        	anLoginDisplayStringBuilder.append("The Viewer is running currently using login ").append(viewerApp.getItsAlreadyAuthenticatedUser());
        	anLoginDisplayStringBuilder.append(System.getProperty("line.separator"));
        } 
        // A non-empty login note gets a trailing space before the prompt message; with no note the
        // prompt stands alone.
        String aDisplayMsg = anLoginDisplayStringBuilder.toString().length()>0 ? anLoginDisplayStringBuilder.toString() + " " : "";
    	// The Synth look and feel applies only while the dialog is up and is reset as soon as it
    	// returns.
    	LookAndFeelManager.setSynthLookAndFeel();
        result = JOptionPane.showConfirmDialog(
            null, aDisplayMsg + itsPromptMessage,
            "Application Close Confirmation",
            JOptionPane.YES_NO_OPTION
        );
        LookAndFeelManager.resetSystemLookAndFeel();
    }

    if(result == JOptionPane.YES_OPTION) {
        // A veto from abortShutdown turns the result into NO, so the method returns false and
        // nothing is torn down.
        if(!ImageViewerContainer.abortShutdown(itsExitProcess)) {
        	int anAutologoutTimeout;
            // Without the overwrite privilege the server timeout is used; with it, a positive
            // local autologoutTimeout wins, while zero, negative or unset (default -1) falls back
            // to the server value. E.g. local 30 gives 30, local 0 gives the server value.
            if (!PreferenceManager.getInstance().hasPrivilege("vw.overwrite.autologout.timeout")) {
            	anAutologoutTimeout = PreferenceManager.getInstance().getServerConfiguration().getViewerAutologoutTimeout();
            } else {
            	Integer aLocalUserTimeout = PreferenceManager.getInstance().getLocalPreferencesAsInt("autologoutTimeout",-1);
            	if (aLocalUserTimeout <= 0) {
            		anAutologoutTimeout = PreferenceManager.getInstance().getServerConfiguration().getViewerAutologoutTimeout();
            	}  else {
            		anAutologoutTimeout = aLocalUserTimeout;
            	}
            }

            // The Logout event is published only when auto-logout is off (timeout zero or less) or
            // the process is not exiting; e.g. timeout 15 with exit true skips it.
            if((anAutologoutTimeout <= 0) || (!itsExitProcess)) {
            	boolean aUserHasAccessToXMLIntegration = PreferenceManager.getInstance().hasPrivilege("vw.canuseviewerxmlintegration");
            	if (aUserHasAccessToXMLIntegration && !ViewerApplication.isViewerLaunchedFromCD()) {
            		try {
            			StudyLocator aStudyLocator = viewerApp.getStudyLocator();
            			StudyContextPublisher anInstance = StudyContextPublisher.getInstance();
            			boolean isViewerXMLConfigured = anInstance.isViewerXMLConfigured(aStudyLocator, aStudyLocator.getUsername());
            			if (isViewerXMLConfigured) {
               		  		ThirdPartyIntegrationManager aThirdPartyIntegrationManager = anInstance.
               		  		getThirdPartyConfiguration(aStudyLocator, aStudyLocator.getUsername());
               		  		ExternalAppsLoginManager aThirdPartyExternalAppsLoginManager =
               		  			ExternalAppsLoginManager.getInstance();

               		  		aThirdPartyExternalAppsLoginManager.launchandPublishXMLIntegrationApplication(StudyContextPublisher.EventType.Logout.toString(),
               		  				aStudyLocator,aThirdPartyIntegrationManager);
            			}
            		} catch(Exception anException) {
            			itsLogger.error("Caught Exception while publishing Logout event. " + anException.getMessage(),
            					anException);
            		}
            	}
            }

            // The web service logout event is tied to prompting, so a no-prompt close sends none.
            if (itsPromptToClose) {
            	fireUserLogOutEvent();
            }

        	// In automation mode, Logout timing starts here, before teardown.
        	if (ViewerApplication.isArgumentPresent("automationMode")){
        		PerformanceMetrics.getInstance().startTiming(StudyContextPublisher.EventType.Logout.toString(), System.currentTimeMillis());
        	}
        	// This reads a privilege from PreferenceManager, so it runs before the preference
        	// manager is released below.
        	destroyThirdPartyApplication(viewerApp);
        	WorklistSubscription.shutdown();
        	NotificationManager.releaseInstance();
        	// release the preference manager configuration
            PreferenceManager.releaseInstance();
            // destroy the report instance
            ReportInstanceFactory.removeAll();
        	// The exit-process and study cache flags decide how far the close goes beyond the
        	// current frame.
        	viewerApp.closeInstance(viewerApp.getCurrentFrame(), true, itsExitProcess, itsExitStudyCacheManager);
        } else {
        	result = JOptionPane.NO_OPTION;
        }
    }
    // True only when the dialog was skipped or answered Yes and no veto occurred.
    return result == JOptionPane.YES_OPTION;
  }
  
  /**
   * If the viewer is launched from local folder or CD, then no need to fire the logout event.
   */
  private void fireUserLogOutEvent() {
      // Skipped for local folder or CD launches; otherwise the service for the server root URL
      // comes from the client cache, and any error is logged rather than thrown.
      if(!ViewerApplication.isViewerLaunchedFromLocalOrCD()) {
          try {
              UserProfileManagementService service = WebServiceClientCache.getInstance().getUserProfileManagementService(ViewerApplication.getServerRootURL());
              service.fireUserLogoutEvent();
          } catch (Exception anException) {
            itsLogger.error("Error sending user logout event while closing the viewer", anException);
          }
      }
  }
  
  /**
   * Destroy the Third Party Application during viewer logout
   * @param viewerApp ViewerContainer
   */
  private void destroyThirdPartyApplication(ImageViewerContainer viewerApp ){
	  // Uses the same privilege, CD and XML-configured checks as the Logout publish but sends the
	  // destroyapplication event, and runs whatever the timeout; errors are logged and swallowed.
	  boolean aUserHasAccessToXMLIntegration = PreferenceManager.getInstance().hasPrivilege("vw.canuseviewerxmlintegration");
	  if (aUserHasAccessToXMLIntegration && !ViewerApplication.isViewerLaunchedFromCD()) {
		  try {
			  StudyLocator aStudyLocator = viewerApp.getStudyLocator();
			  StudyContextPublisher anInstance = StudyContextPublisher.getInstance();
			  boolean isViewerXMLConfigured = anInstance.isViewerXMLConfigured(aStudyLocator, aStudyLocator.getUsername());
			  if (isViewerXMLConfigured) {
				  ThirdPartyIntegrationManager aThirdPartyIntegrationManager = anInstance.
				  getThirdPartyConfiguration(aStudyLocator, aStudyLocator.getUsername());
				  ExternalAppsLoginManager aThirdPartyExternalAppsLoginManager =
					  ExternalAppsLoginManager.getInstance();
				  aThirdPartyExternalAppsLoginManager.launchandPublishXMLIntegrationApplication("destroyapplication",
						  aStudyLocator,aThirdPartyIntegrationManager);            		  
			  }
		  } catch(Exception anException) {
			  itsLogger.error("Caught Exception while publishing Logout event. " + anException.getMessage(),
					  anException);
		  }
	  }
  }
}
