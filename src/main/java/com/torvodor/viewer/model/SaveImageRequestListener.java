/*
 * Saves rendered image frames to files as study events arrive, one at a time on a single daemon
 * worker thread. updated() holds references on the event's image and frame and queues saveImage.
 * saveImage looks up the frame's presentation state in the study IPS by series UID, then by SOP
 * instance UID and frame number. It initializes an unset grayscale window level, renders to the
 * path the request gives and then frees the references. A counter guarded by the request's monitor
 * object tracks processed frames; reaching the total, or a load error, sets the done flag and
 * notifies one waiter, and progress and completion go back to the request.
 */
package com.torvodor.viewer.model;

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

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.log4j.Logger;

/**
 * Class that listens for {@link StudyEvent}s and saves the image.
 * 
 * 
 */
public class SaveImageRequestListener implements ImageRequestListener {

    private static final Logger itsLogger = Logger
            .getLogger(SaveImageRequestListener.class);

    /**
     * Counts frames processed, not frames saved: saveImage increments it in its finally block, so
     * a frame that failed to render still moves the job toward completion.
     */
    protected int itsSavedImageFrameCount = 0;

    protected StudyIPS itsStudyIPS;

    /**
     * Supplied by the request; the counter and the done flag change only while this lock is held,
     * so a thread waiting on it is woken at most once by this listener.
     */
    protected Object itsSaveImageMonitor;

    /**
     * Set once, by the last counted frame or by a load error, and checked first so notify is not
     * repeated.
     */
    protected boolean itsAllImagesSaved;

    private SaveImageRequest itsSaveImageRequest;

    protected int itsTotalImageFrameCount;

    private ExecutorService itsFileRenderingThreadPool;

    public SaveImageRequestListener(SaveImageRequest theSaveImageRequest) {
        itsSaveImageRequest = theSaveImageRequest;
        itsSaveImageMonitor = itsSaveImageRequest.getAllImagesSavedObject();
        itsStudyIPS = itsSaveImageRequest.getStudyIPS();
        itsTotalImageFrameCount = itsSaveImageRequest.getTotalImageFrameCount();
        // A fixed pool of one thread runs queued saves in submission order; the daemon flag keeps
        // this thread from holding the JVM open at exit.
        itsFileRenderingThreadPool = Executors.newFixedThreadPool(1,
                new ThreadFactory() {
                    public Thread newThread(final Runnable theRunnable) {
                        Thread aThread = new Thread(theRunnable,
                                "Macro: SaveImageRequestListener");
                        aThread.setDaemon(true);
                        return aThread;
                    }
                });
    }

    public void updated(final StudyEvent theEvent) {

        try {
            // Only events whose type is 1 lead to a save; other event types are ignored.
            if (theEvent.getType() == 1) {
                final Image anImage = theEvent.getDICOMInstance() instanceof Image ? (Image) theEvent
                        .getDICOMInstance() : null;
                final ImageFrame anImageFrame = theEvent.getImageFrame();

                assert anImage != null;
                assert anImageFrame != null;

                // With no study IPS nothing is queued, so the frame counter does not advance for
                // this event.
                if (itsStudyIPS != null) {
                    // References are taken on the calling thread and released in saveImage's
                    // finally block on the worker, so the image and frame stay alive while the
                    // task waits in the queue.
                    anImage.grabInstance();
                    anImageFrame.grabInstance();
                    Runnable aRunnable = new Runnable() {

                        public void run() {
                            saveImage(anImage, anImageFrame);
                        }
                    };
                    submitTask(aRunnable);
                }
            }

        } catch (Exception anException) {
            itsLogger.error(
                    "Caught unhandled exception from ImageRequestHandler",
                    anException);

        }

    }

    /**
     * Public so other work can share the same single worker; it then runs after every save already
     * queued.
     */
    public void submitTask(Runnable theRunnable) {
        itsFileRenderingThreadPool.submit(theRunnable);
    }

    /**
     * Saves the image.
     * 
     * @param theImage
     * @param theImageFrame
     */
    private void saveImage(Image theImage, ImageFrame theImageFrame) {
        boolean aResult = false;
        ViewerFileRenderer aFileRenderer = null;
        try {
            PresentationState aPSObject = null;
            String aSeriesInstanceUID = theImage.getOwner()
                    .getSeriesInstanceUID();
            // A missing series entry or frame entry throws here; the catch below logs it and skips
            // rendering, but the frame is still counted.
            SeriesIPS aSeriesIPS = itsStudyIPS.getSeriesIps(aSeriesInstanceUID);
            if (aSeriesIPS == null) {
                throw new Exception("aSeriesIPS == null for "
                        + aSeriesInstanceUID);
            }
            String aSOPInstanceUID = theImage.getServerIndependentSOPInstanceUID();
            ImageFrameIPS anImageIPS = aSeriesIPS.getImageFrameIps(
                    aSOPInstanceUID, theImageFrame.getFrameNumber());
            if (anImageIPS == null) {
                throw new Exception("anImageIPS == null for "
                        + aSOPInstanceUID);
            }
            aPSObject = anImageIPS.getPresentationState();
            // Only a grayscale state whose window level is not yet initialized is filled in from
            // the pixel data before rendering.
            if (aPSObject instanceof GrayscalePresentationState) {
                if (!aPSObject.getWindowLevel().isInitialized()) {
                    initializeIPS(theImage, theImageFrame, aPSObject);
                }
            }

            String aFilePath = itsSaveImageRequest.getImageFilePath(aSOPInstanceUID,
                    theImageFrame.getFrameNumber());
            itsLogger.debug("Loaded " + aFilePath + ". Saving Started...");
            aFileRenderer = new ViewerFileRenderer(theImage, theImageFrame, aPSObject, itsSaveImageRequest
                    .isIncludeDICOMOverlay());
            aFileRenderer.setAnnotationVisible(itsSaveImageRequest.isIncludeAnnotiations());
            aFileRenderer.setDICOM6000OverlayVisible(itsSaveImageRequest.isIncludeDICOM6000Overlay());
            aFileRenderer.setUSRegionsVisible(itsSaveImageRequest.isIncludeUSRegionMeasurement());
            
            // Failure comes back as false rather than an exception; it is logged as an error and
            // the frame still counts as processed.
            aResult = aFileRenderer.saveImage(itsSaveImageRequest.getZoomFactor(), new File(aFilePath));
            
            if (!aResult) {
                itsLogger.error("Failed to save the image file in :" + aFilePath);
            } 
            
        } catch (Exception anException) {
            itsLogger.info(anException.getMessage(), anException);
        } finally {
            if (aFileRenderer != null) {
                aFileRenderer.freeInstance();
            }

            if (theImage != null) {
                theImage.freeInstance();
            }
            if (theImageFrame != null) {
                theImageFrame.freeInstance();
            }

            // With a total of 3, the third frame to finish sets the flag and notifies; any later
            // increment finds the flag set and does not notify again.
            synchronized (itsSaveImageMonitor) {
                itsSavedImageFrameCount++;
                // If we have saved all images then notify the monitor.
                if (itsSavedImageFrameCount >= itsTotalImageFrameCount
                        && itsSaveImageMonitor != null && !itsAllImagesSaved) {
                    itsAllImagesSaved = true;
                    itsSaveImageMonitor.notify();
                }
            }

            // Reported outside the lock; completion fires only when the count equals the total
            // exactly, so a count that passes the total does not report completion here.
            itsSaveImageRequest.updateSaveProgress(itsSavedImageFrameCount, itsTotalImageFrameCount);
            if (itsTotalImageFrameCount == itsSavedImageFrameCount) {
                itsSaveImageRequest.saveCompleted();
            }
        }

    }
    
    /**
     * Indicates whether all the images are saved
     * 
     * @return
     */
    public boolean isAllImagesSaved() {
        return itsAllImagesSaved;
    }

    /**
     * A load error ends the wait early: it sets the done flag and wakes the waiter although not
     * all frames were counted, and it leaves the counter unchanged.
     */
    @Override
    public synchronized void loadError(String theSOPInstanceUID,
            int theFrameNumber) {
        itsLogger.warn("Failed to load the image with SOPInstanceUID "
                + theSOPInstanceUID + " Frame Number " + theFrameNumber);
        synchronized (itsSaveImageMonitor) {
            if (itsSaveImageMonitor != null && !itsAllImagesSaved) {
                itsAllImagesSaved = true;
                itsSaveImageMonitor.notify();
            }
        }
    }

    /**
     * Initializes the store values of the IPS of the image frame.
     * 
     * @param theImage
     * @param theImageFrame
     * @param theImagePS
     * @throws Exception
     */
    protected void initializeIPS(Image theImage, ImageFrame theImageFrame,
            PresentationState theImagePS) throws Exception {

        // Any missing input returns without work, leaving the presentation state as it was.
        if (theImage == null || theImageFrame == null || theImagePS == null) {
                return;
        }

        try {
            AMBufferRenderer aBufferRenderer = new AMBufferRenderer(theImage
                    .getRescaleSlopeNormalizer());
            // The DICOM handle lock and the extra references are held only while the native
            // renderer fills in the state; the inner finally disposes the renderer, unlocks the
            // handle and frees both references even if initialization throws.
            long anImageDicomObjectHandle = theImage.getDICOMObject()
                    .lockHandle();
            theImage.grabInstance();
            theImageFrame.grabInstance();
            try {
                Renderable aRenderable = theImageFrame.getRenderable();
                aBufferRenderer.initializePresentationState(
                        anImageDicomObjectHandle, theImageFrame
                                .getFrameNumber(), aRenderable.getNativePtr(),
                        theImagePS);

            } finally {
                aBufferRenderer.dispose();
                aBufferRenderer = null;
                if (anImageDicomObjectHandle != 0L) {
                    theImage.getDICOMObject().unlockHandle();
                    anImageDicomObjectHandle = 0L;
                }
                theImageFrame.freeInstance();
                theImage.freeInstance();
            }

        } catch (RendererFatalException anException) {
            itsLogger.fatal("initializeIPS : Caught Renderer Fatal Exception",
                    anException);
            TorvodorNativeRenderer.handleFatalException(anException);
        } catch (RendererException anException) {
            itsLogger.error("initializeIPS : Caught Renderer Exception",
                    anException);
        } catch (Exception anException) {
            itsLogger.warn("Error in study exporting ", anException);
            throw anException;
        }

    }

    /**
     * Dispose the instance.
     */
    public void dispose() {
        if (itsFileRenderingThreadPool != null) {
            // The request is released on the worker after the queued saves, which still use it.
            itsFileRenderingThreadPool.submit(new Runnable() {

                public void run() {
                    itsSaveImageRequest = null;
                }
            });
            // Shutdown lets queued tasks finish but refuses new ones; because the field becomes
            // null, submitTask must not be called after dispose.
            itsFileRenderingThreadPool.shutdown();
            itsFileRenderingThreadPool = null;
        } else {
            itsSaveImageRequest = null;
        }
    }
    
    
    /**
     * For requests that otherwise know they are done when they get
     * notifications.
     *  
     * @param theTotalImageFrameCount
     */
    public void setTotalImageFrameCount(int theTotalImageFrameCount) {
                
        // For callers that learn the total late: if the new total equals the frames already
        // processed, completion is reported at once, so a total of 4 set after 4 saves calls
        // saveCompleted here, without setting the done flag.
        synchronized (itsSaveImageMonitor) {
            itsTotalImageFrameCount = theTotalImageFrameCount;
            if (itsTotalImageFrameCount == itsSavedImageFrameCount) {
                itsSaveImageRequest.saveCompleted();
            }
        }
    }

}
