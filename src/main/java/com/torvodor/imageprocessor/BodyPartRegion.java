/*
 * Finds the body-part region of an image frame on a background thread and stores its bounds on the
 * Image, with a per-image file under a study folder of the GSPS cache directory as the renderer's
 * output target. detectBodyPartRegion builds that path with getRegionInfoFilePath, records the
 * image's server-independent SOP instance UID in a static list shared by all instances, and starts
 * a BodyPartRegionDetectThread. The thread renders through AMCanvasRenderer, removes the UID again
 * and sets the bounds. Callers can block in waitUntilDetected, which is released through
 * itsDetected and itsDetectedLock, either when the thread ends or at once when no thread is
 * started.
 */
package com.torvodor.imageprocessor;

import com.torvodor.decompression.Renderable;
import com.torvodor.renderer.AMCanvasRenderer;
import com.torvodor.renderer.TorvodorNativeRenderer;
import com.torvodor.renderer.RendererException;
import com.torvodor.renderer.RendererFatalException;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.ImageFrame;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.synth.ui.SynthDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 *  Body Part detection for the physical displayable region
 *  on the image. The Area should include both the breasts
 *  and the other region excluding the Labels,Markers,Burned Areas.
 *  Region Excludes only the background.
 **/

public class BodyPartRegion {
    private static Logger itsLogger =
      Logger.getLogger( BodyPartRegion.class );

    /**
     * Written under itsDetectedLock and also volatile. Nothing here sets it back to false, so
     * after one detection on this instance ends, later waits return at once.
     */
    private volatile boolean itsDetected;                                                 //Set once body part detection has finished

    /**
     * Monitor used both to wait for and to signal itsDetected.
     */
    private Object itsDetectedLock = new Object();

    /**
     * Static, so it spans every BodyPartRegion instance: it holds the UIDs of images whose
     * detection thread is running and also serves as its own lock.
     */
    private static ArrayList<String>itsBodyPartDetectionRequestVector = new ArrayList<String>();

    public BodyPartRegion () {
        itsDetected = false;
    }

    /**
     * cause a BodyPartRegionDetectThread to be spawned for the current ImageFrame
     *
     * @see com.torvodor.viewer.container.ImageWindow.getImageFrameModel
     */
    public void detectBodyPartRegion( ImageWindow theImageWindow ) {

        Image anImage = null;
        ImageFrame anImageFrame = null;

        if ( theImageWindow != null ) {
            anImage = theImageWindow.getImageModel();
            anImageFrame = theImageWindow.getImageFrameModel();

            // Both models are needed; a window lacking either starts nothing and leaves
            // itsDetected unchanged.
            if( ( anImage != null ) && ( anImageFrame !=null ) ) {
                detectBodyPartRegion( anImage, anImageFrame );
            }
        }
    }

    /**
     * Blocks until this instance's detection finishes, but for only about two seconds overall,
     * because the start time is taken once before the loop.
     */
    public void waitUntilDetected()
    {
        int aWaitMs = 2000;
        synchronized ( itsDetectedLock )
        {
            long aTimeNow = System.currentTimeMillis();
            while (!itsDetected)
            {
                try
                {
                    itsDetectedLock.wait( aWaitMs );
                } catch (InterruptedException e)
                {
                    // Restores the interrupt flag rather than leaving; the loop then reaches the
                    // timeout check.
                    Thread.currentThread().interrupt();
                }
                long aTimeAwake = System.currentTimeMillis();
                // Example: the wait starts at 10000 ms and an early wakeup comes at 10500 with
                // itsDetected still false; 500 is not over 2000, so it waits again, and a check at
                // 12001 gives up.
                if ( aTimeAwake - aTimeNow > aWaitMs )
                {
                    itsLogger.warn( "Timeout to prevent waiting forever... Should never happen. Tell Dana" );
                    break;
                }
            }
        }
    }

    /**
     * Starts detection only when the image has a cache path, has no bounds yet and its UID is not
     * already listed; in every other case itsDetected is set at once so waiters are not held.
     */
    public void detectBodyPartRegion( Image theImage, ImageFrame theImageFrame ) {

        String aRegionInfoFilePath = null;
        BodyPartRegionDetectThread aBodyPartRegionDetectThread = null;

        if( (theImage != null ) && (theImageFrame!=null) ) {
            // Null when the GSPS directory cannot be found or the image lacks a series, study or
            // study UID; then no thread is started.
            aRegionInfoFilePath = getRegionInfoFilePath( theImage );

            // Process Normally
            if(    ( aRegionInfoFilePath != null )                &&
                ( theImage.getBodyPartRegionBounds () == null ) ) {

                    synchronized ( itsBodyPartDetectionRequestVector ) {
                        // Check and add happen in one synchronized block, so two callers for the
                        // same image cannot both start a thread. If another instance already runs
                        // one, this instance starts none and its own waiters are released without
                        // waiting for it.
                        if(!itsBodyPartDetectionRequestVector.contains( theImage.getServerIndependentSOPInstanceUID() ) ) {
                            // The constructor grabs the frame instance; the thread frees it in its
                            // finally block.
                            aBodyPartRegionDetectThread = new BodyPartRegionDetectThread( theImage, theImageFrame, aRegionInfoFilePath );

                            itsBodyPartDetectionRequestVector.add(theImage.getServerIndependentSOPInstanceUID());

                            if( aBodyPartRegionDetectThread != null ) {
                                aBodyPartRegionDetectThread.start();
                            }
                        }
                    }
            }
        }
        else {
            itsLogger.warn( "Invalid Parameters!! Image will not be sent for Edge Detection Process." );
        }

        // No detection thread was started, so there is nothing to wait for
        if ( aBodyPartRegionDetectThread == null )
        {
            // notifyAll under the lock wakes every thread blocked in waitUntilDetected.
            synchronized (itsDetectedLock)
            {
                itsDetected = true;
                itsDetectedLock.notifyAll();
            }
        }
    }

    /**
     * Builds cache\studyUID\imageUID.Edges, creating the study folder if needed; cache C:\gsps,
     * study 1.2 and image 3.4 give C:\gsps\1.2\3.4.Edges. Returns null for a null image or a
     * missing cache path, series, study or study UID.
     */
    public static String getRegionInfoFilePath( Image theImage ) {

        String aRegionInfoCachePath = null;
        String aStudyInstanceUID = null;
        String aRegionInfoFilePath = null;
        Series aSeries = null;
        Study aStudy = null;
        File aBodyPartRegionInfoPath = null;

        // Check Object
        if( theImage != null ) {

            // Get Cache Path
            aRegionInfoCachePath = getCachePath();

            if( aRegionInfoCachePath != null ) {

                aSeries = theImage.getOwner();
                if( aSeries != null ) {

                    aStudy = aSeries.getOwner();
                    if( aStudy != null ) {

                        aStudyInstanceUID = aStudy.getStudyInstanceUID();
                        if ( aStudyInstanceUID != null ) {

                            aRegionInfoFilePath = aRegionInfoCachePath + "\\" + aStudyInstanceUID;
                            aBodyPartRegionInfoPath = new File( aRegionInfoFilePath );

                            // Regions Info Path Does not exist
                            if ( ! aBodyPartRegionInfoPath.exists () ) {
                                // The result of mkdirs is not used; the exists check below decides
                                // whether the image file name is appended.
                                aBodyPartRegionInfoPath.mkdirs();
                            }

                            // Check if index info path exists
                            if ( aBodyPartRegionInfoPath.exists() ) {
                                aRegionInfoFilePath = aRegionInfoFilePath + "\\" + theImage.getServerIndependentSOPInstanceUID()+".Edges";
                            }
                        }
                    }
                }
            }
        }

        return aRegionInfoFilePath;
    }

    /**
     * Absolute path of the GSPS directory, or null after logging when the locator throws
     * FileNotFoundException.
     */
    public static String getCachePath() {

        String aRegionInfoCachePath = null;

        try {
            aRegionInfoCachePath  = TorvodorApplicationDirectoryLocator.getGSPSPathFile().getAbsolutePath();
        }
        catch ( FileNotFoundException exception ) {
            itsLogger.warn( exception.getMessage() );
            exception.printStackTrace();
        }

        return aRegionInfoCachePath;
    }

    /**
     * This class is needed to perform body part detection in background.
     */
    class BodyPartRegionDetectThread extends Thread {

        private Image itsImage ;
        private String itsRegionInfoFilePath ;
        private ImageFrame itsImageFrame;

        BodyPartRegionDetectThread( Image theImage,  ImageFrame theImageFrame, String theRegionInfoFilePath ) {
            itsImage = theImage ;
            itsRegionInfoFilePath = theRegionInfoFilePath;
            itsImageFrame = theImageFrame;
            itsImageFrame.grabInstance();
        }

        /**
         * This form leaves itsRegionInfoFilePath unset.
         */
        BodyPartRegionDetectThread( Image theImage,  ImageFrame theImageFrame ) {
            itsImage = theImage;
            itsImageFrame = theImageFrame;
            itsImageFrame.grabInstance();
        }

        /**
         * Renders the frame to find the region and write it to the file, then in finally releases
         * the UID, renderer, DICOM handle and frame, and only after that sets the bounds and wakes
         * waiters.
         */
        public void run() {
            String aRegionBounds = null;
            AMCanvasRenderer aCanvasRenderer = null;
            int anImageHeight = 0, anImageWidth=0;
            // Locked before the try so the finally block can unlock it; the unlock there runs only
            // for a nonzero handle.
            long anImageDicomObjectHandle = itsImage.getDICOMObject ().lockHandle ();
            int aFrameNumber = 0;

            try {
                long aRenderableNativePtr = 0;
                Renderable aRenderable = null;

                if( itsImageFrame != null ) {
                    aFrameNumber = itsImageFrame.getFrameNumber();
                    aRenderable = itsImageFrame.getRenderable();
                    if( aRenderable != null ) {
                        aRenderableNativePtr = aRenderable.getNativePtr();
                        anImageHeight = aRenderable.getRows();
                        anImageWidth = aRenderable.getColumns();
                    }
                }

                // A zero native pointer means no renderable was found, so no detection runs and
                // aRegionBounds stays null.
                if( ( itsImage != null ) && ( aRenderableNativePtr != 0 ) ) {
                    aCanvasRenderer = new AMCanvasRenderer ( anImageDicomObjectHandle, aFrameNumber, aRenderableNativePtr, itsImage.getRescaleSlopeNormalizer() );

                    // Detect the body part region and save it to the file
                    aRegionBounds = aCanvasRenderer.detectBodyPartRegionAndPersistToFile( itsRegionInfoFilePath );
                }
            }
            catch ( RendererFatalException anException ) {
                // The three handlers show codes (0), (1) and (2) for fatal renderer, renderer and
                // other failures. Only a fatal one is passed to
                // TorvodorNativeRenderer.handleFatalException.
                itsLogger.fatal( "run : Caught Renderer Fatal Exception", anException );
                TorvodorNativeRenderer.handleFatalException( anException );

                // Display the Error Message.
                SynthDialog.showMessageDialogInEventThread(
                        "Error Processing MG Image (0).\n" +
                                "Please contact your PACS Administrator and restart the application.",
                        "Image Rendering Exception",
                        JOptionPane.ERROR_MESSAGE );
            }
            catch ( RendererException anException ) {
                itsLogger.error ("run : Caught Renderer Exception", anException);

                // Display the Error Message.
                SynthDialog.showMessageDialogInEventThread(
                        "Error Processing MG Image (1).\n" +
                                "Please contact your PACS Administrator and restart the application.",
                        "Image Rendering Exception",
                        JOptionPane.ERROR_MESSAGE );
            }
            catch ( Exception anException ) {
                itsLogger.warn( "Error in detecting the body part ", anException);

                // Display the Error Message.
                SynthDialog.showMessageDialogInEventThread(
                        "Error Processing MG Image (2).\n" +
                                "Please contact your PACS Administrator and restart the application.",
                        "Image Rendering Exception",
                        JOptionPane.ERROR_MESSAGE );
            }
            finally {
                try {
                    // Removed first, so isBodyPartDetectionInProgress turns false even if disposal
                    // fails; the bounds are set only later.
                    synchronized ( itsBodyPartDetectionRequestVector ) {
                        itsBodyPartDetectionRequestVector.remove(itsImage.getServerIndependentSOPInstanceUID());
                    }

                    // Disposal failures are only logged, so the handle and frame below are still
                    // released.
                    if ( aCanvasRenderer != null ) {
                        aCanvasRenderer.dispose ();
                    }
                }
                catch ( RendererException anException ) {
                    itsLogger.error ( "run : Caught Renderer Exception in final", anException);
                }
                catch ( Exception anException ) {
                    itsLogger.warn( "Error in detecting the body part in final", anException);
                }

                // Balances the lockHandle call made at the start of run.
                if ( anImageDicomObjectHandle != 0 ) {
                    itsImage.getDICOMObject ().unlockHandle ();
                    anImageDicomObjectHandle = 0;
                }

                itsImageFrame.freeInstance();
                itsImageFrame = null;
            }

            // Detected bounds are preferred; otherwise, if the frame size is known, the whole
            // frame is used, so 3328 columns by 4096 rows give bounds 0, 0, 3328, 4096. When
            // neither holds, the bounds stay unset.
            if ( itsImage != null ) {
                if ( aRegionBounds != null ) {
                    itsImage.setBodyPartRegionBounds( aRegionBounds, aFrameNumber );
                }
                else if ( ( anImageHeight > 0 ) && ( anImageWidth > 0 ) ) {

                    itsImage.setBodyPartRegionBounds( 0, 0, anImageWidth, anImageHeight, aFrameNumber );
                }
            }

            // Sets the flag of the enclosing BodyPartRegion, releasing waitUntilDetected on the
            // instance that started this thread.
            synchronized ( itsDetectedLock )
            {
                itsDetected = true;
                itsDetectedLock.notifyAll();
            }
        }
    }

    /**
     * Reads the shared list under its lock; true from the moment a thread is queued for that UID
     * until its finally block runs.
     */
    public static boolean isBodyPartDetectionInProgress(String serverIndependentSOPInstanceUID) {

        synchronized ( itsBodyPartDetectionRequestVector ) {
            return itsBodyPartDetectionRequestVector.contains( serverIndependentSOPInstanceUID );
        }
    }
}
