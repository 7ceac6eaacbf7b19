/*
 * Opens the key image viewport for a study window. Before showing it, execute makes sure the
 * images behind the key images are loaded. It queues high-priority loading for images that lack a
 * DICOM object and, study by study, requests loading and waits for completion. It then creates the
 * key image container once and makes it visible. Loading failures are logged and do not stop the
 * viewport from opening. The menu item follows the same rules as the key image series command:
 * hidden for local file studies, and disabled when there are no key images.
 */
package com.torvodor.viewer.command.abstractseries;

import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Study;
import com.torvodor.viewer.app.KeyImageManager;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.StudyWindowCommandAdapter;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.model.KeyImageSetElement;
import com.torvodor.viewer.model.StudyManagerStudyDataModel;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.util.StudyLocator;
import com.zennerel.performance.PerformanceMetrics;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;

import javax.swing.JMenuItem;

import org.apache.log4j.Logger;

public class OpenKeyImageWindow extends StudyWindowCommandAdapter {

    private static Logger m_logger = Logger.getLogger(OpenKeyImageWindow.class);

    /**
     * This method verifies the Image files loading is completed for all key
     * image elements. If not completed then it will allocate the high priority
     * loading for those Image files and wait for loading completion.
     * 
     * @param theStudyWindowManager
     * @param theKeyImageManager
     */
    public void execute(StudyWindowManager theStudyWindowManager, KeyImageManager theKeyImageManager) {
        // With no key images the method does nothing: no loading, no container and no visibility
        // change.
        if (theKeyImageManager.getNumKeyImages() > 0) {
            try {
                // The deque is never cleared. Each submission below includes every pending image
                // gathered so far, even images from studies handled earlier.
                Deque<Image> images = new ArrayDeque<Image>(0);
                ArrayList<String> studyInstanceUIDList = new ArrayList<String>();
                // The loop runs over frame count, not over the key image count checked above.
                for (int index = 0; index < theKeyImageManager.getImageFrameCount(); index++) {
                    final KeyImageSetElement aKeyImageSetElement = theKeyImageManager.getKeyImageSetElement(index);

                    // Get the study instance UID through the presentation state's parents
                    String aStudyInsUID = aKeyImageSetElement.getPresentationState().getParent().getParent().getParent()
                            .getStudyInstanceUid();
                    StudyManagerStudyDataModel aStudyDataModel = theStudyWindowManager.getStudyManager()
                            .getStudyDataModel(aStudyInsUID);
                    // Elements whose study has no data model are skipped, so they are neither
                    // queued nor waited on.
                    if (aStudyDataModel != null) {

                        // Add the high priority download request
                        if (aKeyImageSetElement.getImage() != null) {
                            DICOMDataObjectProxy aFirstDdoProxy = aKeyImageSetElement.getImage().getDICOMObject();
                            if (aFirstDdoProxy == null) {
                                // Only images with no DICOM object yet are queued for loading.
                                images.add(aKeyImageSetElement.getImage());
                            }

                            // Once anything is pending and demo loading is not finished, the
                            // latest request is cancelled and the high-priority flag is reset. The
                            // whole deque is then submitted again, even when the current element's
                            // image was already loaded.
                            if (!images.isEmpty()
                                    && aStudyDataModel.isDemoFileLoadingCompleted() == false) {

                                aStudyDataModel.terminateLatestRequest();
                                aStudyDataModel.setHighPriorityLoadingCompleted(false);
                                // add all the pending images to the high
                                // priority list at once
                                aStudyDataModel.addHighPriorityRequestToDemoFileLoader(images);
                                // Each study UID is recorded once, so the waiting loop requests
                                // and waits for each study a single time.
                                if (studyInstanceUIDList.contains(aStudyInsUID) == false) {
                                    studyInstanceUIDList.add(aStudyInsUID);
                                }
                            }
                        }
                    }
                }

                if (studyInstanceUIDList.size() > 0) {
                    m_logger.warn("Need to Wait for Demo Image file loading for creating the key image viewport ");
                }

                Iterator<String> anIterator = studyInstanceUIDList.iterator();
                while (anIterator.hasNext()) {

                    final String aStudyInstanceUID = anIterator.next();

                    m_logger.warn("Waiting for Demo Image file loading for creating the key image viewport "
                            + aStudyInstanceUID);

                    // Each study's loading is requested before its wait, and the studies are
                    // handled one after another in list order.
                    theStudyWindowManager.getStudyManager().requestDemoFileDICOMInstanceLoading(aStudyInstanceUID);
                    // Wait for high priority loading to complete
                    theStudyWindowManager.getStudyManager().waitForHighPriorityLoadingToComplete(aStudyInstanceUID);

                    if (m_logger.isDebugEnabled())
                        m_logger.debug("Demo files loading completed for SUID "
                                + aStudyInstanceUID);
                }
            } catch (Throwable theException) {
                // Any failure while queuing or waiting is logged, and execution falls through to
                // create and show the viewport.
                m_logger.error("Exception occured while wating for Demo files ",
                        theException);
            }

            // The container is created only on the first open; later calls reuse it.
            if (!theKeyImageManager.iskeyImageContainerCreated()) {
                theKeyImageManager.createKeyImageContainer(theStudyWindowManager);
            }

            // The response time is recorded only when the application runs with the automationMode
            // argument, keyed by the primary study's UID.
            if (ViewerApplication.isArgumentPresent("automationMode")) {
                PerformanceMetrics.getInstance().addViewerResponseTiming(
                        theStudyWindowManager.getPrimaryStudyWindow().getStudy().getStudyInstanceUID(),
                        System.currentTimeMillis());
            }

            theKeyImageManager.setVisible(true);
        }
    }

    @Override
    public void execute(Object source) {

        StudyWindow aStudyWindow = findStudyWindow(source);
        if (aStudyWindow != null) {
            KeyImageManager aKeyImageManager = aStudyWindow.getKeyImageManager();
            if (aKeyImageManager != null) {
                // The study window's owner is passed as the study window manager. Nothing happens
                // if the study window or its key image manager is missing.
                execute(aStudyWindow.getOwner(), aKeyImageManager);
            }
        }
    }

    @Override
    public JMenuItem[] getMenuItem(Object source) {
        JMenuItem[] menuItem = null;

        boolean isLocalStudy = false;
        StudyWindow aStudyWindow = findStudyWindow(source);

        // Defaults to true, so the item stays enabled when the key image count cannot be read.
        boolean isKeyImagePresent = true;

        if (aStudyWindow != null) {
            Study aStudy = aStudyWindow.getStudy();
            if (aStudy != null) {

                StudyManager aStudyManager = aStudyWindow.getStudyManager();
                if (aStudyManager != null) {
                    StudyLocator aStudyLocator = aStudyManager.getStudyLocator(aStudy.getStudyInstanceUID());
                    if (aStudyLocator != null) {
                        isLocalStudy = aStudyLocator.isFileURL();
                    }
                }
                
                KeyImageManager aKeyImageManager = aStudyWindow.getKeyImageManager();
                if (aKeyImageManager != null) {
                    isKeyImagePresent = aKeyImageManager.getNumKeyImages() > 0;
                }
            }
        }

        // Hide the feature for local studies
        if (!isLocalStudy) {
            menuItem = new JMenuItem[1];
            menuItem[0] = new JMenuItem("Open Key Image Viewport");
            menuItem[0].addActionListener(createActionListenerWithSource(source));
            menuItem[0].setEnabled(isKeyImagePresent);
        }
        return menuItem;
    }

    @Override
    public boolean isAvailable() {
        // Availability depends only on the user having the key image viewing privilege.
        boolean userCanViewKeyImages = PreferenceManager.getInstance()
                .hasPrivilege("vw.view.keyimages");
        return userCanViewKeyImages;
    }
}
