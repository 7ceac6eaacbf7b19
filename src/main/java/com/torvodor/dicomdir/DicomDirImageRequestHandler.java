/*
 * Renders each loaded image frame of a study to an image file in the background and reports
 * progress until every frame is done. `updated` receives study-model events. For each image-ready
 * event it takes references on the image and frame and queues a job on a one-thread executor. The
 * job looks up the frame's presentation state, initializes its window/level if needed, and saves
 * the frame to the path stored for it. It then releases the references and bumps a shared counter.
 * The counter and the all-loaded flag are guarded by `memberSync`, which `waitForAllImagesToLoad`
 * blocks on until the count reaches the study frame count or `loadError` ends the wait.
 */
package com.torvodor.dicomdir;

import com.torvodor.decompression.Renderable;
import com.torvodor.presentation.ImageFrameIPS;
import com.torvodor.presentation.SeriesIPS;
import com.torvodor.presentation.StudyIPS;
import com.torvodor.renderer.AMBufferRenderer;
import com.torvodor.renderer.TorvodorNativeRenderer;
import com.torvodor.renderer.RendererException;
import com.torvodor.renderer.RendererFatalException;
import com.torvodor.renderer.presentation.GrayscalePresentationState;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.renderer.viewer.ViewerFileRenderer;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.ImageFrame;
import com.torvodor.study.model.StudyEvent;
import com.torvodor.viewer.model.ImageRequestListener;

import java.io.File;
import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.log4j.Logger;

public class DicomDirImageRequestHandler implements ImageRequestListener {
    private static Logger itsLogger = Logger.getLogger(DicomDirImageRequestHandler.class);
    /**
     * Number of renderables downloaded. 
     */
    private int itsNumRenderablesDownloaded = 0;
    private StudyIPS itsStudyIPS;
    /**
     * Lock guarding `itsNumRenderablesDownloaded` and `itsAllImagesLoadedAlready`, and the monitor
     * that waiters sleep on and finishing jobs notify.
     */
    private final Object memberSync = new Object();
    private boolean itsIncludeAnnoation;
    private boolean itsAllImagesLoadedAlready = false;
    /**
     * Maps "<SOP instance UID>-F<frame number>" to the output file path for that frame.
     */
    private Hashtable<String, String> itsHtJPEGImagePath;
    private DicomDir itsDicomDir;
    /**
     * Expected number of finished jobs; it must be positive because the progress percentage
     * divides by it.
     */
    private int itsStudyFramesCount;
    private ExecutorService itsFixedThreadPool = null;

    /**
     * Stores the collaborators and creates the single worker thread that every render job runs on.
     */
    DicomDirImageRequestHandler(Object theAllImagesLoaded, int theRequestedRenderableCount, int theStudyFramesCount, StudyIPS theStudyIPS, boolean isAllImagesLoadedAlready, boolean isIncludeAnnoation, Hashtable<String, String> htJPEGImages, DicomDir theDicomDir) {
        itsDicomDir = theDicomDir;
        itsStudyIPS = theStudyIPS;
        itsIncludeAnnoation = isIncludeAnnoation;
        itsHtJPEGImagePath = htJPEGImages;
        itsStudyFramesCount = theStudyFramesCount;
        if (itsFixedThreadPool == null) {
            // With one worker, jobs run one at a time in submission order, so native rendering is
            // never done concurrently from here.
            itsFixedThreadPool = Executors.newFixedThreadPool(1, new ThreadFactory() {

                public Thread newThread(Runnable theR) {
                    return new Thread(theR, "Web Content Creation Thread");
                }
            });
        }
    }

    /**
     * Called by the study model when specific events occur with the
     * loading of data.  See StudyEvent.java for possible event types.
     */
    public void updated(StudyEvent theEvent) {
        try {
            if (theEvent.getType() == 1) { // image ready
                Image anImage = theEvent.getDICOMInstance() instanceof Image ? (Image) (theEvent.getDICOMInstance()) : null;
                ImageFrame anImageFrame = theEvent.getImageFrame();
                // Asserts only run with assertions enabled; otherwise a null image fails at
                // `grabInstance` and is logged by the catch below.
                assert anImage != null;
                assert anImageFrame != null;
                if (itsStudyIPS != null) {
                    // References are taken before queueing so the objects stay alive until the
                    // worker's finally block frees them.
                    anImage.grabInstance();
                    anImageFrame.grabInstance();
                    createJPEGImageForWebContent(anImage, anImageFrame); // put this image in the job queue.
                }
            } else if (theEvent.getType() == 4) { // all renderables loaded
                // No `notifyAll` here; waiters still see the flag because they wake every second
                // to recheck it.
                synchronized (memberSync) {
                    itsAllImagesLoadedAlready = true;
                }
            }
        } catch (Exception anException) {
            itsLogger.error("Caught unhandled exception from ImageRequestHandler", anException);
        }
    }

    /**
     * Queues one render job for the frame; the job always frees the two references and counts
     * itself as finished, whether it succeeds or fails.
     */
    private void createJPEGImageForWebContent(final Image theImage, final ImageFrame theImageFrame) {
        Runnable aRunnable = new Runnable() {

            public void run() {
                try {
                    PresentationState aPSObject = null;
                    String aSeriesInstanceUID = theImage.getOwner().getSeriesInstanceUID();
                    SeriesIPS aSeriesIPS = itsStudyIPS.getSeriesIps(aSeriesInstanceUID);
                    if (aSeriesIPS != null) {
                        String pi = null;
                        // `pi` stays null when the frame has no renderable, and it is passed to
                        // the IPS lookup as null.
                        if (theImageFrame.getRenderable() != null) {
                            pi = theImageFrame.getRenderable().getPhotometricInterpretation().toString();
                        }
                        ImageFrameIPS anImageIPS = aSeriesIPS.getImageFrameIps(theImage.getServerIndependentSOPInstanceUID(), theImageFrame.getFrameNumber(), pi);
                        aPSObject = anImageIPS.getPresentationState();
                        // Only grayscale states whose window/level was never set are initialized
                        // from the image before rendering.
                        if (aPSObject instanceof GrayscalePresentationState && !aPSObject.getWindowLevel().isInitialized()) {
                            initializeIPS(theImage, theImageFrame, aPSObject);//Init all preset to default WL values.
                        }
                    }
                    // When the series has no IPS, `aPSObject` is null and no file is written, but
                    // the job is still counted below.
                    if (aPSObject != null) {
                        ViewerFileRenderer aFileRenderer = new ViewerFileRenderer(theImage, theImageFrame, aPSObject);
                        // For example, UID "1.2.3" frame 2 gives the key "1.2.3-F2".
                        String aTempKey = theImage.getServerIndependentSOPInstanceUID() + "-F" + theImageFrame.getFrameNumber();
                        // A missing key yields a null path, and `new File(null)` throws
                        // `NullPointerException`, which is caught and logged below.
                        String aFilePath = itsHtJPEGImagePath.get(aTempKey);
                        aFileRenderer.setAnnotationVisible(itsIncludeAnnoation);
                        boolean aResult;
                        try {
                            aResult = aFileRenderer.saveImage(new File(aFilePath));
                        } finally {
                            // Freed in finally so the renderer is released even when `saveImage`
                            // throws.
                            aFileRenderer.freeInstance();
                        }
                        if (!aResult) {
                            itsLogger.error("Failed to create JPEG file in :" + aFilePath);
                        }
                    }

                } catch (Exception anException) {
                    itsLogger.info("", anException);
                    // Returning from the catch still runs the finally block, so failed frames also
                    // advance the count.
                    return;
                } finally {
                    if (theImage != null) {
                        theImage.freeInstance();
                    }
                    if (theImageFrame != null) {
                        theImageFrame.freeInstance();
                    }
                    synchronized (memberSync) {
                        itsNumRenderablesDownloaded++; // increment rendarables downloaded by 1 each time this method called.
                        // Counting failures too guarantees waiters are released once every queued
                        // frame has been attempted.
                        if (itsNumRenderablesDownloaded >= itsStudyFramesCount) {
                            itsAllImagesLoadedAlready = true;
                            memberSync.notifyAll();
                        }
                    }

                    // For example, 3 finished of 12 frames gives 300 / 12 = 25 percent.
                    int aPercentCompleted = (itsNumRenderablesDownloaded * 100) / itsStudyFramesCount;
                    itsDicomDir.notifyListeners(DicomDir.DICOMDirEventTag.PROGRESS, "Creating JPEG Images...", aPercentCompleted);
                }
            }
        };
        itsFixedThreadPool.submit(aRunnable);
    }
    /*
     * wait for all images to load
     */

    public void waitForAllImagesToLoad() {
        synchronized (memberSync) {
            while (!itsAllImagesLoadedAlready) {
                try {
                    // Timed waits make the loop recheck the flag every second, and interrupts are
                    // ignored so waiting continues.
                    memberSync.wait(1000);
                } catch (InterruptedException ex) {
                }
            }
        }
    }

    /**
     * A single load error ends waiting for the whole study, even while render jobs are still
     * queued.
     */
    public synchronized void loadError(String sopInstanceUID, int frameNumber) {
        synchronized (memberSync) {
            if (!itsAllImagesLoadedAlready) {
                itsAllImagesLoadedAlready = true;
                memberSync.notifyAll();
            }
        }
    }

    /**
     * Runs native window/level initialization against the locked DICOM object handle. Renderer
     * exceptions are logged and swallowed, with fatal ones also handed to the native renderer's
     * handler. Any other exception is rethrown.
     */
    public void initializeIPS(Image theImage, ImageFrame theImageFrame, PresentationState theImagePS) throws Exception {
        if (theImage == null || theImageFrame == null || theImagePS == null) {
            return; // could not find the iamge or image frame.
        }
        try {
            AMBufferRenderer aBufferRenderer = new AMBufferRenderer(theImage.getRescaleSlopeNormalizer());
            long anImageDicomObjectHandle = theImage.getDICOMObject().lockHandle();
            theImage.grabInstance();
            theImageFrame.grabInstance();
            try {
                Renderable aRenderable = theImageFrame.getRenderable();
                aBufferRenderer.initializePresentationState(anImageDicomObjectHandle, theImageFrame.getFrameNumber(), aRenderable.getNativePtr(), theImagePS);
            } finally {
                aBufferRenderer.dispose();
                aBufferRenderer = null;
                // The handle is unlocked only if locking returned a non-zero handle, matching the
                // lock taken above.
                if (anImageDicomObjectHandle != 0) {
                    theImage.getDICOMObject().unlockHandle();
                    anImageDicomObjectHandle = 0;
                }
                theImageFrame.freeInstance();
                theImage.freeInstance();
            }
        } catch (RendererFatalException anException) {
            itsLogger.fatal("initializeIPS : Caught Renderer Fatal Exception", anException);
            // Fatal native failures go to the shared handler rather than being rethrown to the
            // render job.
            TorvodorNativeRenderer.handleFatalException(anException);
        } catch (RendererException anException) {
            itsLogger.error("initializeIPS : Caught Renderer Exception", anException);
        } catch (Exception anException) {
            itsLogger.warn("Error in study exporting ", anException);
            throw anException;
        }
    }
    /**
     *  Shouldbe called to stop any threads that are running.
     */
    public void shoutdownThreads() {
        // Queued jobs still run after shutdown, but new submissions are rejected.
        itsFixedThreadPool.shutdown();
    }
}
