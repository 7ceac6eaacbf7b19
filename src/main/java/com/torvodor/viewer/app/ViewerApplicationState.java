package com.torvodor.viewer.app;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.util.MemoryWatcher;
import com.torvodor.viewer.util.StudyLocator;

/**
 * This class holds application-wide viewer state, including a MemoryEventNotificationHandler
 * shared by all viewers.
 *
 */
public class ViewerApplicationState {

    /**
     * All state is static and guarded by the class lock that the static synchronized methods take.
     */
    private static int numViewersOpened = 0;
    private static boolean viewerIsIdle = true;
    private static ImageViewerContainer.MemoryEventNotificationHandler memoryEventNotificationHandler;
    private static TorvodorBrowser torvodorBrowser;

    private static ImageViewerContainer activeViewer = null;

    /**
     * Method to set the Active imageViewer.
     * @param theActiveViewer - current Viewer to set.
     *
     */
    public static synchronized void setActiveViewer(ImageViewerContainer theActiveViewer) {

        activeViewer = theActiveViewer;
  }

    /**
     * Method to fetch the current active imageViewer.
     * @return ImageViewerContainer
     *
     */
    public static synchronized ImageViewerContainer getActiveViewer() {

      return activeViewer;
    }

    /**
     * Method to set whether a viewer is idle.
     * @param isIdle.
     *
     */

    public static synchronized void setViewerIdle(boolean isIdle) {
        viewerIsIdle = isIdle;
    }

    /**
     * Method to know whether the viewer is idle.
     * @return isIdle.
     *
     */
    public static synchronized boolean isViewerIdle() {

        return viewerIsIdle;
    }

    /**
     * Method to get the count of opened viewers.
     * @return numViewersOpened.
     *
     */
    public static synchronized int getViewerCount() {
        return numViewersOpened;
    }

    /**
     * Method to increase the count of opened viewers.
     *
     */
    public static synchronized void increaseViewerCount() {
         numViewersOpened++;

    }

    /**
     * Method to decrease the count of opened viewers.
     * if numViewersOpened if greater than Zero, then decreament the count by 1
     *
     */
    public static synchronized void decreaseViewerCount() {
         // The count never goes below zero, so extra decrements are ignored.
         if (numViewersOpened > 0) {
             numViewersOpened--;
         }
     }

    /**
     * This method will set up a memory event handler if absent.
     * If the handler not exists, create handler and add listener to a MemoryWatcher
     *
     */
    public static synchronized void setupMemoryEventNotification() {
       // The handler is created and registered with MemoryWatcher only once, however many viewers
       // call this.
       if (memoryEventNotificationHandler == null) {

          memoryEventNotificationHandler = new ImageViewerContainer.MemoryEventNotificationHandler();
          MemoryWatcher.getInstance().addMemoryEventNotificationListener(memoryEventNotificationHandler);
       }
    }

    /**
     * Method to createBrowser If Needed.
     * @param hasValidUrl - whether a valid URL is available, selecting the type of torvodorBrowser.
     * @param imageViewerContainer - ImageViewerContainer instacne
     * @param studyLocator - studylocator instance
     * @return TorvodorBrowser
     */
    public static synchronized TorvodorBrowser createBrowserIfNeeded(boolean hasValidUrl, ImageViewerContainer imageViewerContainer,
                                                                   StudyLocator studyLocator) {

       // The browser type is fixed on the first call, and later arguments are ignored until
       // disposeTorvodorBrowser runs.
       if (torvodorBrowser == null) {
          TorvodorBrowser.ViewerType viewerType = TorvodorBrowser.ViewerType.AMICASQUERYSEARCH;
          // No valid URL gives LOCALSTUDYOPEN. A valid URL without the worklist privilege gives
          // query search. With the privilege, the RTSL setting picks the study list or the
          // worklist.
          if (hasValidUrl) {
              if (PreferenceManager.getInstance().hasPrivilege("vw.canviewworklist")) {
                  viewerType = TorvodorBrowser.isRtslEnabled() ? 
                          TorvodorBrowser.ViewerType.AMICASREALTIMESTUDYLIST : TorvodorBrowser.ViewerType.AMICASREALTIMEWORKLIST;
              }
          } else {
              viewerType = TorvodorBrowser.ViewerType.LOCALSTUDYOPEN;
          }

          torvodorBrowser = new TorvodorBrowser(imageViewerContainer, studyLocator, viewerType);
          
      }
      
      return torvodorBrowser;

    }
    
    /**
     * Method to getTorvodorBrowserInstance.
     * @return TorvodorBrowser instance.
     */
    public static synchronized TorvodorBrowser getTorvodorBrowser() {

      return torvodorBrowser;

  }

    /**
     * Method to dispose TorvodorBrowser.
     */
    public static void disposeTorvodorBrowser() {
      TorvodorBrowser browser = null;
      // The field is detached under the class lock, so only one caller gets the browser to
      // dispose. Cleanup then runs outside the lock and does not block the other synchronized
      // methods.
      synchronized (ViewerApplicationState.class) {
         if (torvodorBrowser != null) {
            browser = torvodorBrowser;
            torvodorBrowser = null;
         }
     }
      if (browser != null) {
         browser.cleanupServerList();
         browser.disposeBrowser();
     }
  }

  
}
