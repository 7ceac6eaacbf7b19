/*
 * Saves frames of the image window chosen from a study window as JPEG files under a configured
 * folder, one file per frame. The constructor picks the image window, then dropJPEG checks or
 * creates the destination folder and resolves the series, study, locator and IPS through the study
 * manager. It builds a subfolder of configured path, study UID and series UID, records a free file
 * name per frame in a table, and asks the study manager to load each frame with a
 * SaveImageRequestListener bound to this request. getImageFilePath returns those recorded paths,
 * and saveCompleted or updateSaveProgress release the listener.
 */
package com.torvodor.viewer.synth.ui.macro;

import com.torvodor.presentation.StudyIPS;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.viewer.app.KeyImageManager;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.model.SaveImageRequest;
import com.torvodor.viewer.model.SaveImageRequestListener;
import com.torvodor.viewer.util.StudyLocator;

import java.io.File;
import java.util.Hashtable;

import org.apache.log4j.Logger;

public class DropJPEGRequest implements SaveImageRequest {
    /**
     * Values compared against itsJPEGDropMode in dropJPEG; any other value only logs a warning and
     * saves nothing.
     */
    public static final int JPEGDropMode_ActiveSeries = 0;
    public static final int JPEGDropMode_ActiveImage = 1;

    /**
     * Not reassigned in this class, so requestImageSave always looks for an unused numbered name
     * instead of reusing an existing file's name.
     */
    private boolean itsRetainImagesInDestination = true;
    private static final Logger itsLogger = Logger.getLogger(DropJPEGRequest.class);
    private int itsJPEGDropMode;
    private String itsSaveSeriesPath;
    private String itsSaveFileType;
    private Study itsStudy;
    private Series itsSeries;
    private StudyLocator itsStudyLocator;
    private StudyManager itsStudyManager;
    private ImageWindow itsImageWindow;
    private String itsStudyInstanceUID;
    /**
     * Maps the key "<SOP instance UID>-F<frame index>" to the destination file path; filled by
     * requestImageSave and read by getImageFilePath.
     */
    private Hashtable<String, String> itsImagePathHashTable;
    private KeyImageManager itsKeyImageManager;
    private StudyIPS itsStudyIPS;
    private SaveImageRequestListener itsSaveImageRequestListener;
    /**
     * Created anew in initData and handed out by getAllImagesSavedObject; nothing in this class
     * locks or waits on it.
     */
    private Object itsAllImagesSaved;
    /**
     * Starts as the series-wide frame count, but in active-image mode dropJPEG overwrites it with
     * the selected image's frame count, which updateSaveProgress uses as its completion target.
     */
    private int itsTotalImageFrameCount;
    private boolean itsIncludeAnnotiations = false;
    private boolean itsIncludeDICOMOverlay = false;
    private boolean itsIncludeUSRegion = false;
    /**
     * These defaults are not changed anywhere in this class and are only reported through the
     * getters.
     */
    private double itsZoomFactor = 1.0;
    private String itsSeriesInstanceUID;

    public DropJPEGRequest(StudyWindow theStudyWindow, String theConfiguredFilePath,
                           int theJPEGDropMode, boolean saveAnnotation, boolean saveOverLays) {
        itsSaveSeriesPath = theConfiguredFilePath;
        itsSaveFileType = "jpg";
        itsJPEGDropMode = theJPEGDropMode;
        itsIncludeAnnotiations = saveAnnotation;
        itsIncludeDICOMOverlay = saveOverLays;


        // With a null study window itsImageWindow stays null, so initData later fails and no frame
        // is saved.
        if (theStudyWindow != null) {
            AbstractSeriesWindow aSeriesWindow = theStudyWindow.getSeriesWindowManager().getSelectedSeriesWindow();


            // Only a 2D series window offers a selected image window; for any other window, or
            // none selected, the first image window of the study window is used.
            if (aSeriesWindow instanceof Series2DWindow) {
                itsImageWindow = ((Series2DWindow)aSeriesWindow).getSelectedImageWindow();
            }

            if (itsImageWindow == null) {
                itsLogger.info("No series window selected, proceeding with the first Image Window");
                itsImageWindow = theStudyWindow.getFirstImageWindow();
            }
        }
    }

    /**
     * Resolves each object from the one before it: image window, study manager, owning series, its
     * UIDs, then locator, IPS and study by study UID. The first null throws, the exception is
     * logged and false is returned, leaving later fields unset. The key image manager falls back
     * to getKeyImageManager when none exists and is not null-checked.
     */
    private boolean initData() {
        try {
            if (itsImageWindow == null)
                throw new Exception("itsImageWindow == null");
            itsStudyManager = itsImageWindow.getStudyManager();
            if (itsStudyManager == null)
                throw new Exception("itsStudyManager == null");


            itsSeries = itsImageWindow.getImageModel().getOwner();
            if (itsSeries == null)
                throw new Exception("itsSeries == null");


            itsSeriesInstanceUID = itsSeries.getSeriesInstanceUID();
            itsStudyInstanceUID = itsSeries.getStudyInstanceUID();
            itsStudyLocator = itsStudyManager.getStudyLocator(itsStudyInstanceUID);
            if (itsStudyLocator == null)
                throw new Exception("itsStudyLocator == null");
            itsStudyIPS = itsStudyManager.getStudyIPS(itsStudyInstanceUID);
            if (itsStudyIPS == null)
                throw new Exception("itsStudyIPS == null");


            itsStudy = itsStudyManager.getStudyLoadIfNeeded(itsStudyInstanceUID);
            if (itsStudy == null)
                throw new Exception("itsStudy == null");


            itsKeyImageManager = itsStudyManager.
                    getExisitingKeyImageManager(itsStudyInstanceUID);
            if (itsKeyImageManager == null) {
                itsKeyImageManager = itsStudyManager.
                        getKeyImageManager(itsStudyInstanceUID);
            }

            // A fresh table and lock object on each successful call, so paths from an earlier drop
            // are not kept.
            itsImagePathHashTable = new Hashtable<String, String>();
            itsAllImagesSaved = new Object();
            return true;
        } catch (Exception anException) {
            itsLogger.error(anException.getMessage(), anException);
        }
        return false;
    }

    /**
     * Trims the configured path, then makes sure the folder exists; a null path throws here and
     * dropJPEG logs it as a warning. Example: "C:\out\" becomes "C:\out", and "C:\cfg\drop.xml"
     * becomes "C:\cfg".
     */
    private boolean isValidData() throws Exception {

        // if not folder name specified for the series, remove earlier fileseparator and use existing filename as folder name
        if(itsSaveSeriesPath.endsWith("\\")){
            itsSaveSeriesPath = itsSaveSeriesPath.substring(0, itsSaveSeriesPath.lastIndexOf("\\"));
        }

        // if configured path mistakenly has xml configuration file, remove xml file from configured path
        if(itsSaveSeriesPath.endsWith(".xml")){
            itsSaveSeriesPath = itsSaveSeriesPath.substring(0, itsSaveSeriesPath.lastIndexOf("\\"));
        }

        File aFilePath = new File(itsSaveSeriesPath);
        if (!aFilePath.exists()) {

            // mkdirs also creates missing parent folders; false means the folder could not be
            // made, and the drop is abandoned.
            boolean isDirCreated = aFilePath.mkdirs();
            if(!isDirCreated) {
                itsLogger.warn("Unable to create destination folder:" + itsSaveSeriesPath);
                return false;
            }


        }

        return true;

    }

    public void dropJPEG() {
        try {
            // The folder check runs before initData, so the destination folder is created even
            // when no image window or study can be resolved.
            if (!isValidData())
                return;
            if (!initData())
                return;

        } catch (Exception theException) {
            itsLogger.warn("Exception while validating configured path", theException);
            return;
        }

        try {
            itsTotalImageFrameCount = itsSeries.getImageFrameCount();
            // The listener is created before the frame-count check, so it exists even when the
            // drop stops early; dispose releases it.
            itsSaveImageRequestListener = new SaveImageRequestListener(this);
            if (itsTotalImageFrameCount <= 0)
                return;

            // Series whose description marks them as 3D key images are skipped without saving
            // anything.
            if(is3DKeyImageSeries(itsSeries)){
                // Dropping of Key Image series with 3D Overlay is not supported in SYNTH mode
                return;
            }


            // Example: configured "D:\jpeg", study "1.2.3" and series "4.5.6" give
            // "D:\jpeg\1.2.3\4.5.6\" on Windows. The trailing separator matters because
            // requestImageSave appends file names directly to this path.
            String aSeriesPath = String.format("%s%s%s%s%s%s", itsSaveSeriesPath, File.separatorChar, itsStudyInstanceUID, File.separatorChar,
                    itsSeriesInstanceUID, File.separatorChar);

            itsLogger.info(aSeriesPath);

            File aSeriesFolderPath = new File(aSeriesPath);
            if (!aSeriesFolderPath.exists()) {
                boolean isDirCreated = new File(aSeriesPath).mkdirs();

                if (!isDirCreated) {
                    itsLogger.error("Failed to create the directory:" + aSeriesPath);
                    return;
                }
            }

            int anImageIndex = 1;

            if (JPEGDropMode_ActiveImage == itsJPEGDropMode) {

                // Only one image is saved, so the reported total is its frame count. updateSaveProgress
                // treats a saved count equal to that total as done in this mode.
                Image anImage = itsImageWindow.getImageModel();
                itsTotalImageFrameCount = anImage.getNumberOfFrames();
                requestImageSave(aSeriesPath, anImageIndex, anImage);
            }

            else if (JPEGDropMode_ActiveSeries == itsJPEGDropMode) {
                // Every image of the series is queued, frame by frame, in list order.
                for (Image anImage : itsSeries.getImageList()) {
                    requestImageSave(aSeriesPath, anImageIndex, anImage);
                    anImageIndex++;
                }
            }

            else {
                itsLogger.warn("Selected JPEG drop mode is not supported");
            }


        } catch (Exception anException) {
            itsLogger.error("Caught Exception while dropping JPEG files " + anException.getMessage(), anException);
        }
    }

    /**
     * Queues one save per frame of the image. The table entry is written before loadImage is
     * called, so the path for a frame is already there when it is looked up by UID and frame
     * index.
     */
    private void requestImageSave(String theFolderPath, int theImageIndex, Image theImage) {
        int anImageFramesCount = theImage.getNumberOfFrames();
        for (int aFrameIndex = 0; aFrameIndex < anImageFramesCount; aFrameIndex++) {
            String anImageKey = getImagePathKey(theImage.getServerIndependentSOPInstanceUID(), aFrameIndex);
            // The file name holds the SOP instance UID, plus the frame index for a multi-frame
            // image, so frames of one image get distinct names.
            String anImageFileName = anImageFramesCount > 1
                    ? String.format("%s%s-F%d.%s", theFolderPath, theImage.getServerIndependentSOPInstanceUID(),
                    aFrameIndex, itsSaveFileType)
                    : String.format("%s%s.%s", theFolderPath,  theImage.getServerIndependentSOPInstanceUID(),
                    itsSaveFileType);

            // Example: if "…\1.2.9.jpg" exists the name becomes "…\1.2.9(0001).jpg", and if that
            // exists too "…\1.2.9(0002).jpg", until an unused name is found. The counter is
            // zero-padded to four digits.
            if(itsRetainImagesInDestination) {
                String currentImageFileName = anImageFileName;
                File anImageFilePath = new File(currentImageFileName);
                int noOfDuplicateImages = 1;
                //checking if an image with same name exists in destination folder
                while (anImageFilePath.exists()) {
                    //if image with same name exists in destination folder, append (0001),(0002),(0003), etc to image file name
                    currentImageFileName = String.format("%s%s%04d%s.%s", anImageFileName.
                            substring(0, anImageFileName
                                    .lastIndexOf("." + itsSaveFileType)), "(", noOfDuplicateImages, ")", itsSaveFileType);
                    anImageFilePath = new File(currentImageFileName);
                    noOfDuplicateImages++;
                }
                if (!anImageFileName.equals(currentImageFileName)) {
                    anImageFileName = currentImageFileName;
                }
            }
            //storing images drop requests and corresponding file paths.
            itsImagePathHashTable.put(anImageKey, anImageFileName);
            //sending the image drop requests to Jpeg save listerner so that image files are stored to given path.
            itsStudyManager.loadImage(theImage, aFrameIndex, itsSaveImageRequestListener);

            itsLogger.debug("SaveRequest " + anImageFileName);
        }
    }

    /**
     * Returns false for a null series or a series without a description; otherwise matches the two
     * description prefixes.
     */
    private boolean is3DKeyImageSeries(Series theSeries){
        boolean is3DkeyImage = false;

        if(theSeries != null && theSeries.getSeriesDescription() != null) {
            is3DkeyImage = theSeries.getSeriesDescription().startsWith("TORVODOR 3D Key Image") ||
                           theSeries.getSeriesDescription().startsWith("Merge 3D Key Image");
        }
        return is3DkeyImage;
    }

    /**
     * Example: UID "1.2.3" and frame 0 give "1.2.3-F0", the same suffix form used in multi-frame
     * file names.
     */
    private String getImagePathKey(String theServerIndependentSOPInstanceUID, int theFrameNumber) {
        return theServerIndependentSOPInstanceUID + "-F" + theFrameNumber;
    }

    @Override
    public int getTotalImageFrameCount() {
        return itsTotalImageFrameCount;
    }

    @Override
    public boolean isIncludeAnnotiations() {
        return itsIncludeAnnotiations;
    }

    @Override
    public boolean isIncludeDICOM6000Overlay() {
        return itsIncludeDICOMOverlay;
    }

    @Override
    public boolean isIncludeUSRegionMeasurement() {
        return itsIncludeUSRegion;
    }

    @Override
    public double getZoomFactor() {
        return itsZoomFactor;
    }

    @Override
    public synchronized String getImageFilePath(String theServerIndependentSOPInstanceUID, int theFrameNumber) {
        String anImageKey = getImagePathKey(theServerIndependentSOPInstanceUID, theFrameNumber);
        return itsImagePathHashTable.get(anImageKey);
    }

    @Override
    public StudyIPS getStudyIPS() {
        return itsStudyIPS;
    }

    @Override
    public void saveCompleted() {
        itsLogger.info("JPEG Drop is completed.");
        dispose();
    }

    /**
     * Safe to call more than once: the field is cleared after the first release.
     */
    public void dispose(){
        if(itsSaveImageRequestListener != null){
            itsSaveImageRequestListener.dispose();
            itsSaveImageRequestListener = null;
        }
    }

    @Override
    public void updateSaveProgress(int theSavedImageFrameCount, int theTotalImageFrameCount) {
        // In active-image mode the listener is released after the last frame of the image is saved.
        if (JPEGDropMode_ActiveImage == itsJPEGDropMode && (theSavedImageFrameCount == itsTotalImageFrameCount)) {
            itsLogger.info("JPEG Drop is completed.");
            dispose();
        }


        // Runs a garbage collection after every tenth saved frame (10, 20, …), and also when the
        // saved count is 0.
        if (theSavedImageFrameCount % 10 == 0) {
            System.gc();
        }
    }

    @Override
    public Object getAllImagesSavedObject() {
        return itsAllImagesSaved;
    }

    @Override
    public boolean isIncludeDICOMOverlay() {
        return itsIncludeDICOMOverlay;
    }
}
