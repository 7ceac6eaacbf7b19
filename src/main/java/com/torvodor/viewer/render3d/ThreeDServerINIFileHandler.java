package com.torvodor.viewer.render3d;

import com.torvodor.decompression.Renderable;
import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.dicomproxy.DICOMUtils;
import com.torvodor.renderer.AMBufferRenderer;
import com.torvodor.renderer.AMFileRenderer;
import com.torvodor.renderer.RendererException;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.ImageFrame;
import com.torvodor.study.model.ImageFrameDiskCacheWriter;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.study.model.StudyEvent;
import com.torvodor.study.model.StudyInfo;
import com.torvodor.study.util.FileLocator;
import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.util.ImagePositionRelativeToPatient;
import com.torvodor.util.ServerInfo;
import com.torvodor.util.WindowCenter;
import com.torvodor.util.WindowWidth;
import com.torvodor.viewer.app.ImageCacheManager;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.util.WindowLevelUtils;
import com.torvodor.viewer.model.ImageRequestListener;
import com.torvodor.viewer.model.ImageSetElement;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.model.StudyManagerStudyDataModel;
import com.fovia.hdrcsrv.VECTOR3D;
import com.zennerel.pacs.preferences.ClosestServerManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * The ThreeDServerINIFileHandler handles the loading of the
 * requsted ImageSet for 3D by checking if the requested ImageSet is already
 * loaded or not. It issues a load request in case the desired ImageSet
 * is not already loaded.
 * Also it is responsible for creating the server ini file associated with the ImageSet.
 */



public class ThreeDServerINIFileHandler {
    private static final Logger itsLogger =  Logger.getLogger(ThreeDServerINIFileHandler.class);

    /**
     * The lock used for ensuring thread safety
     */
    private final Object itsImageLoadingLock = new Object();

    /** Boolean flag to note that all the necessary images required for
     * creating the serverini file are loaded from the PACS
     */
    private boolean itsAllImagesLoadedAlready = false;

    /**
     * The ImageSet for which server ini file needs to be created.
     * This image set will be used to load the renderables and then
     * generate a server ini file to be used by TorvodorRenderingVolume to
     * render slices
     */
    private ReadOnlyImageSet itsImageSet;
    /**
     * This will hold the serverINI file that should be
     * created.
     */
    private File itsServerINIFile;
    /**
     * Call-back interface for handling the events associated
     * upon loading the ImageSet
     */
    private RenderContext.RenderingContextLoadListener itsLoadListener;

    /**
     * This variable holds information whether this ServerINIFileHandler
     * will behave as blocking call or
     * will behave as a non-blocking call and returns asap.
     */
    private boolean itsBlocking;

    /**
     * Boolean flag to indicate if we are already waiting
     * for the image loading to complete.
     * This flag controls whether to wait on the WAIT on itsImageLoadingLock
     * instance when user clicks on the Cancel button
     */
    private boolean isWaitingForImageLoad;

    /**
     * The actual amount of reduction required
     * on the number of slices from the original image set
     * for the 3D rendering.
     */
    private int itsAmountToReduce = 1;


    // Client of this class can use these
    // information for implementing the optimised volume loading behavior.
    private int itsWindowCenter = -1;
    /**
     * This stays -1 until a build finds a mid-slice window level.
     */
    private int itsWindowWidthValue = -1;
    private int itsMinPixelValue;
    private int itsMaxPixelValue;
    /**
     * This is replaced by the first image's normalizer during a build.
     */
    private float itsSlopeNormalizer = 1.0f;
    /**
     * This stays -1 unless a PET slice near the centre gives a positive max.
     */
    private int itsDefaultPixelRangeForPET = -1;
    private boolean itsDataHasModalityLUT = false;

    /**
     * This is the study manager instance that is used for caching the images
     * and performing other necessary actions relating to handling of the images.
     */
    private StudyManager itsStudyManager;

    /**
     * The no of frames in the given image for which
     * we need to load the renderables and then create the server
     * ini file
     */
    private int itsLoadingRequstedFrameCount = 0;

    /**
     * Flag to denote if the 3d processing is cancelled and thus
     * should request all the processing to be stopped as if a fatal exception
     * is detected during the 3d processing
     */
    private boolean itsIsCancelled;

    /**
     * Constructor for the instantiation of this object.
     */
    public ThreeDServerINIFileHandler(ReadOnlyImageSet theImageSet, File theServerINIFile,
                                      RenderContext.RenderingContextLoadListener theListener, StudyManager theStudyManager) {
        // This constructor keeps a reduction of 1 and non-blocking caching.
        itsImageSet = theImageSet;
        itsServerINIFile = theServerINIFile;
        itsStudyManager = theStudyManager;
        itsLoadListener = theListener;
    }

    /**
     * Constructor for the instantiation of this object.
     */
    public ThreeDServerINIFileHandler(ReadOnlyImageSet theImageSet, File theServerINIFile,
                                      RenderContext.RenderingContextLoadListener theListener, StudyManager theStudyManager,
                                      int theAmountToReduce, boolean theBlocking) {
        itsImageSet = theImageSet;
        itsServerINIFile = theServerINIFile;
        itsStudyManager = theStudyManager;
        itsLoadListener = theListener;
        // theAmountToReduce must be at least 1, since it is used as a divisor in
        // create3DServerINIFile and hasRequiredRenderablesCachedInDisk.
        itsAmountToReduce = theAmountToReduce;
        itsBlocking = theBlocking;
    }

    /**
     * Try to create a server .ini file by downloading all the necessary images required for the creation of this file.
     * An image returned to this point means that an image with all necessary frames loaded from the PACS.
     * this is a blocking call that doesn't return until all images are loaded and the server .ini file
     * creation completes.
     *
     * @throws FileNotFoundException thrown if server .ini file is not created successfully due to either
     *                               user cancel or failure to load renderables.
     */
    public synchronized void create3DServerINIFile()
        throws FileNotFoundException {

        // The first image of the image set
        Image anImage = itsImageSet.getImageSetElement(0).getImage();
        // The two lists are filled in parallel by hasRequiredRenderablesCachedInDisk.
        ArrayList<String> aFilenameList = new ArrayList<String>();
        ArrayList<ImageFramePair> anImageList = new ArrayList<ImageFramePair>();
        itsLogger.info("Analysing the Image cache folder.... " + this);
        if (itsLoadListener != null) {
            itsLoadListener.progressStart(100, "Analysing the Image cache folder....");
        }
        // This is the integer percentage of slices kept; for example, a reduction of 3 gives 33.
        // itsAmountToReduce must be at least 1, since 0 throws ArithmeticException here.
        int aPercent = 100 / itsAmountToReduce;
        //if lossless is requested, check whether the renderables are cached
        boolean aLossless = StudyManager.getLossless();
        // check whether all necessary renderables are cached.
        if (!hasRequiredRenderablesCachedInDisk(itsImageSet, itsAmountToReduce, aFilenameList, anImageList, aLossless)) {
            // The first check may have added entries before it found a gap, so both lists are
            // emptied and refilled by the second check.
            aFilenameList.clear();
            anImageList.clear();
            if (itsLoadListener != null) {
                itsLoadListener.progressStart(100, " Caching " + aPercent + "% images....");
            }
            //if some of the images are not cached : download the images
            //The images should be downloaded with an optimized resolution for 3D rendering
            itsLogger.info("Not all images are available in cache ..... Accessing ImageCacheManager API to pre-cache the specified ImageSet " + this);

            //now start pre-caching the imageset for 3d. Whether this call is blocking or non-blocking
            //depends upon the itsBlocking flag
            ImageCacheManager.getInstance().cacheImageSetFor3D(itsImageSet, 0, itsLoadListener, itsAmountToReduce, itsBlocking);
            // This is reached whether the caching call blocked or not. Success is decided only by
            // the second disk check below.
            itsLogger.info("ImageCacheManager API completed the loading " + this);

            //check the cancel flag
            if (isCancelled()) {
                itsLogger.info("createServerINIFile: user aborted");
                return;
            }
            //check again whether all necessary renderables are cached.
            if (!hasRequiredRenderablesCachedInDisk(itsImageSet, itsAmountToReduce, aFilenameList, anImageList, aLossless)) {
                // A second miss is fatal and is reported as FileNotFoundException, the same as a
                // later build failure.
                itsLogger.warn("createServerINIFile: Unable to access all renderables");
                throw new FileNotFoundException("Unable to access all renderabls required for ServerINIFile");
            }
            if (itsLoadListener != null) {
                itsLoadListener.progressFinish();
            }
            //check the cancel flag
            if (isCancelled()) {
                itsLogger.info("createServerINIFile: user aborted");
                return;
            }
        } else // there are enough renderables in the disk cachyto create the ini file
        {
            //reset the number of frames to download
            itsLoadingRequstedFrameCount = anImage.getNumberOfFrames();
            //check the cancel flag
            if (isCancelled()) {
                itsLogger.warn("createServerINIFile: user aborted");
                return;
            }
        }
        // This applies on both branches. ImageLoadingRequestHandler treats the load as complete
        // once this many frame events arrive, and only the first frame is requested.
        itsLoadingRequstedFrameCount = 1; //download only the first frame

        boolean loadFirstFrame = true;
        //If we extracted any images, look first to determine if the first is available.
        ImageFrame aFirstImageFrame = anImage.getImageFrame(0);
        if (aFirstImageFrame != null) {
            Renderable aFirstRenderable = aFirstImageFrame.getRenderable();
            // A renderable with a zero native pointer counts as not loaded, so the first frame is
            // requested again. create3DServerIniFile reads its size and bits from this frame.
            if (aFirstRenderable != null && aFirstRenderable.getNativePtr() != 0) {
                loadFirstFrame = false;
            }
        }

        if (loadFirstFrame) {
            downloadFirstImage(anImage); //the only frame to-download is the first one
        }

        itsLogger.info("createServerINIFile: After all renderables downloaded " + this);

        //Now create the serverINI file by analyzing the cached images
        try {
            //check the cancel flag
            if (isCancelled()) {
                itsLogger.info("createServerINIFile: user aborted");
                return;
            }
            if (itsLoadListener != null) {
                itsLogger.info("Analysing the cached images.... " + this);
                itsLoadListener.progressStart(100, "Analysing the cached images....");
            }
            itsLogger.info("calling create3DServerIniFile " + this);
            // Both lists come from the same successful disk check, so entry i of the file names
            // and entry i of the image pairs describe the same slice.
            create3DServerIniFile(itsImageSet, itsServerINIFile, anImage, aFilenameList.toArray(new String[aFilenameList.size()]), anImageList.toArray(new ImageFramePair[anImageList.size()]));
        }
        catch (Exception anException) {
            // Every failure here, including InvalidDICOMImageException, reaches the caller as
            // FileNotFoundException with the cause's message appended. The cause's stack trace is
            // not passed on.
            itsLogger.warn("createServerINIFile: unable to create serverINIFile");
            throw new FileNotFoundException("Unable to create ServerINIFile" + anException.getMessage());
        }
    } //end - create3DServerINIFile

    /**
     * Build the server .ini file given the first image and the files names associated with this study.
     *
     * @param theImageSet             the image set instance for which we creating the server.ini
     * @param theServerINIFile        the server .ini file to which we are writing
     * @param theFirstImage           first image associated with the server .ini file
     * @param theFilenameStringArray  list of file names
     * @param theImageArray           the image and frame number of every slice
     */
    private void create3DServerIniFile(ReadOnlyImageSet theImageSet, File theServerINIFile, Image theFirstImage,
                                       String[] theFilenameStringArray, ImageFramePair[] theImageArray)
        throws Exception, DICOMProxyException {
        // If the first image provided is null, throw an exception.
        if (theFirstImage == null) {
            itsLogger.warn("createServerINIFile: Invalid first image!!");
            throw new InvalidDICOMImageException("Invalid first image");
        }

        /** check if all necessary images are readable at this point */
        Deque<Image> images = new ArrayDeque<Image>(0);
        // images can become non-empty only inside this branch, so the high-priority request below
        // is reached only with a non-null aStudyDataModel.
        StudyManagerStudyDataModel aStudyDataModel = itsStudyManager.getStudyDataModel(theImageSet.getStudy().getStudyInstanceUID());
        if (aStudyDataModel != null) {
            // First image
            DICOMDataObjectProxy aFirstDdoProxy = theFirstImage.getDICOMObject();
            if (aFirstDdoProxy == null) {
                // Images whose DICOM object proxy is still null get a high-priority load. The call
                // below blocks until that loading completes, before any header is read.
                images.add(theFirstImage);
            }
            // All other images
            for (int anIndex = 0; anIndex < theImageArray.length; anIndex++) {
                Image anImage = theImageArray[anIndex].itsImage;
                if (anImage == null) {
                    itsLogger.warn("createServerINIFile: Invalid image set!!");
                    throw new InvalidDICOMImageException("Invalid image set");
                }
                DICOMDataObjectProxy aDDOProxy = anImage.getDICOMObject();
                if (aDDOProxy == null) {
                    images.add(anImage);
                }
            }
        }
        if (!images.isEmpty()) {
            aStudyDataModel.setHighPriorityLoadingCompleted(false);
            aStudyDataModel.addHighPriorityRequestToDemoFileLoader(images);
            itsStudyManager.waitForHighPriorityLoadingToComplete(theImageSet.getStudy().getStudyInstanceUID());
        }

        /**
         * for BTO images min max can't be retrieved here as they will be overwritten when the ocr complete and proxy is updated
         * this will be solved by retrieving min max pixel value before the image is cached on the server (caching includes ocr for BTO images)
         */
        boolean isBTO = theFirstImage.isBreastTomoImage();

        /**Read the DICOM header information of the first image */
        DICOMDataObjectProxy aFirstDdoProxy = theFirstImage.getDICOMObject();
        if (aFirstDdoProxy == null) {
            itsLogger.warn("createServerINIFile: Invalid DICOMObject for the first image!!");
            throw new InvalidDICOMImageException("Invalid DICOMObject for first image");
        }

        // Get the first Renderable.  The native pointer will be updated after_image_load
        // if necessary.
        ImageFrame aFirstImageFrame = theFirstImage.getImageFrame(0);
        if (aFirstImageFrame == null) {
            itsLogger.warn("createServerINIFile: Invalid image frame for the first image!!");
            throw new InvalidDICOMImageException("Invalid image frame for the first image");
        }
        Renderable aFirstRenderable = aFirstImageFrame.getRenderable();
        if (aFirstRenderable == null) {
            itsLogger.warn("createServerINIFile: Invalid renderable for the first image!!");
            throw new InvalidDICOMImageException("Invalid renderable for the first image");
        }
        // Get the properties of the first renderable
        short aFirstBitsAllocated = aFirstRenderable.getBitsAllocated();
        int aFirstWidth = aFirstRenderable.getColumns();
        int aFirstHeight = aFirstRenderable.getRows();
        // Width, height and bits allocated must all be positive. Otherwise nothing is written and
        // the else branch throws.
        if (aFirstWidth > 0 && aFirstHeight > 0 && aFirstBitsAllocated > 0) {
            boolean isFirstSigned = aFirstRenderable.isSigned();
            float aFirstSlope = this.getSlope(theFirstImage);
            float aFirstIntercept = this.getIntercept(theFirstImage);
            //get the right slopeNormalizer for RendererFacade
            itsSlopeNormalizer = (float) theFirstImage.getRescaleSlopeNormalizer();
            // Slope and intercept are both divided by the first image's normalizer. For example,
            // slope 2, intercept -1024 and normalizer 2 give 1 and -512.
            aFirstSlope /= itsSlopeNormalizer;
            aFirstIntercept /= itsSlopeNormalizer;
            float[] aFirstPixelSpacing = RenderContext.parseDicomString(theFirstImage.getPixelSpacing(0), 2);

            int[] aFirstMinMaxPixelValue = new int[]{0, 0};
            // Header values are preferred, and the first frame is scanned only when they are
            // absent. If the scan fails too, the range stays 0 to 0 before the transform below.
            if (!getMinMaxPixelValueFromImage(aFirstDdoProxy, aFirstMinMaxPixelValue)) {
                // Change to an AMBufferRenderer if we can get double mapping to work.
                AMFileRenderer aFileRenderer = null;
                // Every lockHandle must be matched by unlockHandle. The finally block unlocks only
                // for a non-zero handle.
                long aFirstDdoHandle = aFirstDdoProxy.lockHandle();
                try {
                    aFileRenderer = new AMFileRenderer(aFirstDdoHandle, aFirstImageFrame.getFrameNumber(),
                                                       aFirstRenderable.getNativePtr(), itsSlopeNormalizer);
                    // get the initial Min / Max values.
                    if (!aFileRenderer.getMinMaxPixelValue(aFirstMinMaxPixelValue)) {
                        aFirstMinMaxPixelValue[0] = 0;
                        aFirstMinMaxPixelValue[1] = 0;
                    }
                }
                catch (RendererException anException) {
                    itsLogger.error("ThreedServerINIFileHandler: Caught Renderer Exception", anException);
                }
                finally {
                    if (aFileRenderer != null) {
                        try {
                            // A dispose failure is only logged, so the handle below is still
                            // unlocked.
                            aFileRenderer.dispose();
                        }
                        catch (Exception anException) {
                            itsLogger.error("ThreedServerINIFileHandler: Caught Renderer Exception", anException);
                        }
                    }
                    if (aFirstDdoHandle != 0) {
                        aFirstDdoProxy.unlockHandle();
                    }
                }
            }
            // Fix the stored values using the Intercept as an offset, multiplied by the slope.
            // Use floor/ceil so we go over the max and min.
            aFirstMinMaxPixelValue[0] = (int) Math.floor(aFirstMinMaxPixelValue[0] * aFirstSlope + aFirstIntercept);
            // For example, stored 3 and 10 with slope 0.5 and intercept -0.2 give floor(1.3) = 1
            // and ceil(4.8) = 5.
            aFirstMinMaxPixelValue[1] = (int) Math.ceil(aFirstMinMaxPixelValue[1] * aFirstSlope + aFirstIntercept);

            // Set up for study wide analysis.
            /*
             * Retreive the slice count
             */
            int aSliceCount = theFilenameStringArray.length;
            /*
             * Use these values as the basis for knowing how far apart the slices are
             */
            ImageSetElement aFirstImageSetElement = itsImageSet.getImageSetElement(0);
            ImageSetElement aLastImageSetElement = itsImageSet.getImageSetElement((aSliceCount - 1) * itsAmountToReduce);
            // spz is the average gap between the two elements' patient positions, or 0 when either
            // position is unknown.
            double aSpz = getZPixelSpacing(aSliceCount, aFirstImageSetElement, aLastImageSetElement);

            // Open a stream for writing to the server .ini file.
            PrintStream aPrintStream = new PrintStream(new FileOutputStream(theServerINIFile));
            // TODO: determine where to get this information for a given image.
            // Get information, write data information to the stream
            aPrintStream.println("[data]");             // Header
            // Header keys come first. minstoredvalue and maxstoredvalue follow after the loop, and
            // the per-slice keys come last.
            aPrintStream.println("width=" + aFirstWidth);           // Width
            aPrintStream.println("height=" + aFirstHeight);           // Height
            aPrintStream.println("depth=" + aSliceCount);    // Depth
            aPrintStream.println("spx=" + aFirstPixelSpacing[0]);   // X Spacing from the dicom
            aPrintStream.println("spy=" + aFirstPixelSpacing[1]);   // Y Spacing from the dicom
            aPrintStream.println("spz=" + aSpz);
            aPrintStream.println("nonregular2regular=true");            // Use resampling for irregular spacing
            aPrintStream.println("relevantbits=" + aFirstBitsAllocated);        // Bits Allocated
            aPrintStream.println("signed=" + isFirstSigned);     // Signed or not
            aPrintStream.println("brandxrenderables=true");            // TODO: Remove this
            aPrintStream.println("reformat=true");          // Allow reformat setting
            aPrintStream.println("usingoctree=true");           // Data is processed to an octree server
            aPrintStream.println("reformatslopeintercept=true");  // Reformat needs to know slope and intercept
            aPrintStream.println("slope=" + aFirstSlope);         // From the Dicom
            aPrintStream.println("intercept=" + aFirstIntercept); // From the Dicom

            // Buffer for image information: Orientation, Position, Slope, Intercept, and Paths.
            ByteArrayOutputStream anImageInformationByteStream = new ByteArrayOutputStream();
            // Per-slice entries are buffered in memory so they land after minstoredvalue and
            // maxstoredvalue, which are known only after every slice has been read.
            PrintStream anImageInformationPrintStream = new PrintStream(anImageInformationByteStream);

            // Study-wide min and max, starting from the first image's values
            int aMinPixelValue = aFirstMinMaxPixelValue[0];
            int aMaxPixelValue = aFirstMinMaxPixelValue[1];
            // These are sentinels. A window is stored only if a mid-slice window level replaced
            // both of them.
            int aMinWindowCenter = Integer.MAX_VALUE;
            int aMaxWindowWidth = Integer.MIN_VALUE;
            int[] aMinMaxPixelValues = new int[]{0, 0};
            // This is the largest signed 16-bit value. Scanned maxima above it are clamped before
            // the slope and intercept are applied.
            int supportedMaxPixelValue = 32767;
            // aGotMinMax is declared outside the loop. For BTO images the header read is skipped,
            // so the check below sees the value left by the previous slice.
            boolean aGotMinMax = false;
            // Process all the images specified by the filename array
            for (int anIndex = 0; anIndex < theImageArray.length; anIndex++) {
                // theImageArray and theFilenameStringArray were filled in step by
                // hasRequiredRenderablesCachedInDisk, so one index names one slice in both.
                Image anImage = theImageArray[anIndex].itsImage;
                int anImageFrameNumber = theImageArray[anIndex].itsFrameNumber;
                if (anImage == null) {
                    itsLogger.warn("createServerINIFile: Invalid image set!!");
                    throw new InvalidDICOMImageException("Invalid image set");
                }
                // Get the header information from each of the images.
                DICOMDataObjectProxy aDDOProxy = anImage.getDICOMObject();

                // Is it possible that the slope, intercept, etc. vary from one images
                // to the other in a given series.  If so, we may need to account for this in our
                // calculations below.  Keeping track of the min/max values from the images (below)
                // is making the (possibly incorrect) assumption that all the images have the same
                // slope and intercept.
                float aSlope = getSlope(anImage) / itsSlopeNormalizer;
                // Every slice uses the first image's normalizer, so the slope@ and intercept@
                // entries below compare directly with the header values. The modality LUT flag
                // stays true once any slice has a LUT.
                float anIntercept = getIntercept(anImage) / itsSlopeNormalizer;
                // Data contains a modality LUT.
                itsDataHasModalityLUT |= imageHasModalityLUT(aDDOProxy);
                // TODO: determine if a particular image can contain irregular spacing.



                try {
                    // BTO slices never use the header min and max here.
                    if (!isBTO) //will be skipped for BTO images
                    {
                        // For all images other than the first, either get the stored values, or build them.
                        // We'll need to normalize the min and max based on the slope and intercept given.
                        aMinMaxPixelValues[0] = 0;
                        aMinMaxPixelValues[1] = 0;
                        aGotMinMax = getMinMaxPixelValueFromImage(aDDOProxy, aMinMaxPixelValues);
                    }
                    // We may be able to execute without calculating the min max value, but fail to generate any images
                    // in this case just get max min by going thru the image.
                    if (!aGotMinMax || (aMinMaxPixelValues[0] == 0 && aMinMaxPixelValues[1] == 0)) {
                        // Change to an AMBufferRenderer if we can get double mapping to work.
                        AMBufferRenderer aFileRenderer = null;
                        // The scan uses this image's own normalizer, not itsSlopeNormalizer.
                        long aDdoHandle = aDDOProxy.lockHandle();
                        try {
                            ImageFrame anImageFrame = anImage.getImageFrame(anImageFrameNumber);
                            if (anImageFrame != null) {
                                Renderable aRenderable = anImageFrame.getRenderable();
                                if (aRenderable != null) {
                                    aFileRenderer = new AMBufferRenderer(aDdoHandle, anImageFrame.getFrameNumber(),
                                                                         aRenderable.getNativePtr(), anImage.getRescaleSlopeNormalizer());
                                    // get the Min / Max values, if it's a valid object
                                    aGotMinMax = aFileRenderer.getMinMaxPixelValue(aMinMaxPixelValues);
                                    if (aGotMinMax == true) {
                                        // Scanned maxima above 32767 are clamped, with a warning.
                                        if (aMinMaxPixelValues[1] > supportedMaxPixelValue) {
                                            itsLogger.warn("Maximum pixel value : " + aMinMaxPixelValues[1]
                                                               + " for the SOPInstanceUID : " + anImage.getSOPInstanceUID() + " is high " +
                                                               "and will be clamped to the supported value to " + supportedMaxPixelValue);
                                            aMinMaxPixelValues[1] = supportedMaxPixelValue;
                                        }
                                        if (itsLogger.isDebugEnabled()) {
                                            itsLogger.debug(String
                                                                .format("MinMaxPixelvalue of the image is %d %d", aMinMaxPixelValues[0], aMinMaxPixelValues[1]));
                                        }
                                    }
                                    else {
                                        itsLogger.warn("Invalid MinMaxPixelvalues ");
                                    }
                                }
                                else {
                                    itsLogger.warn(String
                                                       .format("Invalid Renderable for the Image Frame of the Image %s", anImage.getServerIndependentSOPInstanceUID()));
                                }
                            }
                            else {
                                itsLogger.warn("Invalid image frame");
                            }
                        }
                        catch (RendererException anException) {
                            itsLogger.error("ThreedServerINIFileHandler: Caught Renderer Exception",
                                            anException);
                        }
                        finally {
                            if (aFileRenderer != null) {
                                aFileRenderer.dispose();
                            }
                            if (aDdoHandle != 0) {
                                aDDOProxy.unlockHandle();
                            }
                        }
                    }

                    /**MIN MAX values in the image shall not been equal, otherwise wwl given from the server for 3D study is black (max=min).*/
                    if (aGotMinMax && (aMinMaxPixelValues != null && aMinMaxPixelValues.length > 1 && aMinMaxPixelValues[0] != aMinMaxPixelValues[1])) {
                        // Fix the stored values using the Intercept as an offset, multiplied by the slope.
                        // Use floor/ceil so we go over the max and min.
                        aMinMaxPixelValues[0] = (int) Math.floor(aMinMaxPixelValues[0] * aSlope + anIntercept);
                        aMinMaxPixelValues[1] = (int) Math.ceil(aMinMaxPixelValues[1] * aSlope + anIntercept);
                        // Only a slice whose min differs from its max contributes to the
                        // study-wide range. A flat slice is still written to the file but leaves
                        // the range unchanged.
                        aMinPixelValue = Math.min(aMinMaxPixelValues[0], aMinPixelValue); // Update min and max for the study
                        aMaxPixelValue = Math.max(aMinMaxPixelValues[1], aMaxPixelValue);
                        if (itsLogger.isDebugEnabled()) {
                            itsLogger.debug("Min and Max Pixel value for the image " + anImage.getServerIndependentSOPInstanceUID() + " is Min=" + aMinMaxPixelValues[0] + " Max=" + aMinMaxPixelValues[1]);
                        }
                        if (anImage.isPETImage()) {
                            // For example, 20 slices give centerSlice 9 and a window of 5, so
                            // indices 4 to 14 take part. The PET range is the largest positive
                            // rescaled max among them.
                            int centerSlice = (theImageArray.length - 1) / 2;
                            // we take max pixel value as our reference default values for the PET Images and ignore the 25% slices of the image at the beginning and end of the stack
                            if ((Math.abs(anIndex - centerSlice) <= (theImageArray.length / 4))) {
                                // the default pixel height wont be same for all the pet images. It is the maximum pixel value of the image stack
                                if ((itsDefaultPixelRangeForPET < 0 || itsDefaultPixelRangeForPET < aMinMaxPixelValues[1]) && aMinMaxPixelValues[1] > 0) {
                                    itsDefaultPixelRangeForPET = aMinMaxPixelValues[1];
                                }
                            }
                        }
                    }
                }
                catch (Exception anException) {
                    // A min/max failure is only logged. The slice is still written with its
                    // orientation, position and path.
                    itsLogger.warn("Failed to find the min max from the image " + anImage.getServerIndependentSOPInstanceUID(), anException);
                }

                try {
                    // here we are retrieving the system generated window and level values.
                    // by deault we are not caring about the slope and intercept here
                    int[] aWlValues = new int[]{0, 0};
                    // The window level comes from the slice where anIndex + 1 equals half the
                    // slice count, e.g. index 9 of 20. With a single slice no index matches, and
                    // the window stays -1.
                    if (getSystemGeneratedWindowLevel(aDDOProxy, anImageFrameNumber, aWlValues)) {
                        // let us set system generated window and level values from the mid slice
                        if ((anIndex + 1) == theImageArray.length / 2) {
                            aMinWindowCenter = aWlValues[0];
                            aMaxWindowWidth = aWlValues[1];
                        }
                    }
                }
                catch (Exception anException) {
                    itsLogger.warn("Failed to find the window and level from the image " + anImage.getServerIndependentSOPInstanceUID(), anException);
                }


                // Get the image orientation and position base on the DICOM string found in the dataobject.
                float[] anImagePosition;
                float[] anImageOrientation;
                try {
                    // Any parse failure aborts the whole build, even after earlier slices were
                    // processed.
                    anImagePosition = RenderContext.parseDicomString(anImage.getImagePositionPt(anImageFrameNumber), 3);
                    anImageOrientation = RenderContext.parseDicomString(anImage.getImageOrientPt(anImageFrameNumber), 6);
                }
                catch (Exception anException) {
                    itsLogger.warn("Failed to find the orientation and position from the image " + anImage.getServerIndependentSOPInstanceUID(), anException);
                    throw new InvalidDICOMImageException("invalid image");
                }

                // Every slice needs a full orientation and position; a missing or short one is a fatal error.
                if ((anImageOrientation == null) || (anImageOrientation.length < 6)) {
                    itsLogger.warn("createServerINIFile: image Orientation !!");
                    throw new InvalidDICOMImageException("invalid image Orientation");
                }
                else {
                    if (anImagePosition == null || anImagePosition.length < 3) {
                        itsLogger.warn("createServerINIFile: image Position !!");
                        throw new InvalidDICOMImageException("Invalid Image Position");
                    }
                }

                // Write out the image orientation vector: xVecX@8=1 xVecY@8=0 xVecZ@8=0 yVecX@8=0 yVecY@8=1 yVecZ@8=0
                anImageInformationPrintStream.println("xVecX@" + anIndex + "=" + anImageOrientation[0]);
                anImageInformationPrintStream.println("xVecY@" + anIndex + "=" + anImageOrientation[1]);
                anImageInformationPrintStream.println("xVecZ@" + anIndex + "=" + anImageOrientation[2]);
                anImageInformationPrintStream.println("yVecX@" + anIndex + "=" + anImageOrientation[3]);
                anImageInformationPrintStream.println("yVecY@" + anIndex + "=" + anImageOrientation[4]);
                anImageInformationPrintStream.println("yVecZ@" + anIndex + "=" + anImageOrientation[5]);

                // Write out the image position: posX@8=-168.817 posY@8=-53.519 posZ@8=167.300
                anImageInformationPrintStream.println("posX@" + anIndex + "=" + anImagePosition[0]);
                anImageInformationPrintStream.println("posY@" + anIndex + "=" + anImagePosition[1]);
                anImageInformationPrintStream.println("posZ@" + anIndex + "=" + anImagePosition[2]);

                // Slope and intercept: slope@16=1 intercept@16=600, omitted if the same as the referenced image.
                if (aSlope != aFirstSlope) {
                    anImageInformationPrintStream.println("slope@" + anIndex + "=" + aSlope);
                }
                if (anIntercept != aFirstIntercept) {
                    anImageInformationPrintStream.println("intercept@" + anIndex + "=" + anIntercept);
                }

                // Image file path: slice@i=xxxx
                anImageInformationPrintStream.println("slice@" + anIndex + "=" + theFilenameStringArray[anIndex]);
            } //end - for

            // Determine if our stored value range would be half the bit range, if so we need to shift it to have the original signed values
            if (isFirstSigned && (aMinPixelValue > aMaxPixelValue)) {
                // This subtracts 2^bits in total. For example, 16 bits turn a min of 40000 into
                // 40000 - 65536 = -25536. It applies only to signed data whose min came out above
                // its max.
                aMinPixelValue -= (1 << aFirstBitsAllocated) - 1;
                aMinPixelValue--;
            }

            // Write out the new min in max stored values to server ini file.
            aPrintStream.println("minstoredvalue=" + aMinPixelValue);
            aPrintStream.println("maxstoredvalue=" + aMaxPixelValue);

            // Write the image information out to the server info file
            aPrintStream.write(anImageInformationByteStream.toByteArray());
            anImageInformationPrintStream.close();
            aPrintStream.close();
            // These values, with the window values and the PET range, are what the public getters
            // return after a build.
            setMinPixelValue(aMinPixelValue);
            setMaxPixelValue(aMaxPixelValue);

            // let us store the system generated window center ans width of the 3D series
            if (aMinWindowCenter != Integer.MAX_VALUE && aMaxWindowWidth != Integer.MIN_VALUE) {
                setWindowCenter(aMinWindowCenter);
                setWindowWidth(aMaxWindowWidth);
            }
            // Now we are increasing our white box height to make plenty room for HU value, so we are storing original value back to the pixel range
            itsDefaultPixelRangeForPET = (int) (itsDefaultPixelRangeForPET * 1.25);
            itsLogger.info("create3DServerIniFile complete " + this);
        }
        else { //frame holder for RendererEngine does not have enough information, quit.
            itsLogger.error("createServerINIFile: Failed to build the server .ini file."
                                + " Invalid image info: Width = " + aFirstWidth + "; Height = " + aFirstHeight
                                + "; BitsAllocated = " + aFirstBitsAllocated);
            throw new InvalidDICOMImageException("Failed to build the server .ini file."
                                                     + "  Invalid image info: Width = " + aFirstWidth + "; Height = " + aFirstHeight + "; BitsAllocated = " + aFirstBitsAllocated);
        }
    }

    /**
     * Grab a slope from the dicom object, return one if we can't find one.
     *
     * @return Slope from the dicom object
     */
    private float getSlope(Image theImage) {
        // The slope defaults to 1 when the tag is absent or unparsable, or when the DICOM object
        // is null, since getString then throws inside the try.
        float aSlope = 1;
        DICOMDataObjectProxy aDdoProxy = theImage.getDICOMObject();
        try {
            float[] aSlopeArray = RenderContext.parseDicomString(aDdoProxy.getString("RescaleSlope"), 1);
            if (aSlopeArray != null && aSlopeArray.length > 0) {
                aSlope = aSlopeArray[0];
            }
        }
        catch (Exception anException) {
            itsLogger.warn("Problem retrieving rescale slope.", anException);
        }
        return aSlope;
    }

    /**
     * Grab an intercept value from the dicom object, return zero if we can't find one.
     *
     * @return Intercept from the dicom object.
     */
    private float getIntercept(Image theImage) {
        // The intercept defaults to 0 under the same conditions as in getSlope.
        float anIntercept = 0;
        try {
            DICOMDataObjectProxy aDdoProxy = theImage.getDICOMObject();
            float[] anInterceptArray = RenderContext.parseDicomString(aDdoProxy.getString("RescaleIntercept"), 1);
            if (anInterceptArray != null && anInterceptArray.length > 0) {
                anIntercept = anInterceptArray[0];
            }
        }
        catch (Exception anException) {
            itsLogger.warn("Problem retrieving rescale intercept.", anException);
        }
        return anIntercept;
    }

    /**
     * Retrieve the spacing of the z axis image locations
     *
     * @param aSliceCount           The number of images
     * @param aFirstImageSetElement The first image
     * @param aLastImageSetElement  The last image
     * @return the average distance between slices, or 0 if the positions are unknown
     */
    private double getZPixelSpacing(int aSliceCount, ImageSetElement aFirstImageSetElement,
                                    ImageSetElement aLastImageSetElement) {
        double aSpz = 0.0;
        if (aFirstImageSetElement == null || aLastImageSetElement == null) {
            return aSpz;
        }
        ImagePositionRelativeToPatient aFirstPosition =
            aFirstImageSetElement.getImage().getImagePositionRelativeToPatient(aFirstImageSetElement.getImageFrameNumber());
        ImagePositionRelativeToPatient aLastPosition =
            aLastImageSetElement.getImage().getImagePositionRelativeToPatient(aLastImageSetElement.getImageFrameNumber());
        if (aFirstPosition == null || aLastPosition == null) {
            return aSpz;
        }
        VECTOR3D aFirstSliceLocation = new VECTOR3D(aFirstPosition.getX(), aFirstPosition.getY(),
                                                    aFirstPosition.getZ());
        VECTOR3D aLastSliceLocation = new VECTOR3D(aLastPosition.getX(), aLastPosition.getY(), aLastPosition.getZ());
        // For example, positions 90 mm apart over 10 slices give 90 / 9 = 10.0. With one slice the
        // distance is 0, and 0.0 / 0 gives NaN.
        aSpz = aFirstSliceLocation.sub(aLastSliceLocation).length() / (aSliceCount - 1);
        return aSpz;
    }

    /**
     * This function returns the systen generated WindowLevel
     * NOTE :
     * By default it returns the system generated WL without Slope and intercept applied
     * replace last parameter (null) with TorvodorRenderingVolume.NormalizationScale.NORMALIZE_BY_Slope_AND_Intercept
     * to get WL with Slope and Intercept applied
     *
     * @throws DICOMProxyException if the dicom object can't be read
     */
    private boolean getSystemGeneratedWindowLevel(DICOMDataObjectProxy theProxy, int theFrameNumber,
                                                  int[] theWindowLevel) throws DICOMProxyException {
        if (theProxy != null) {
            WindowCenter aWindowCenter = new WindowCenter("");
            WindowWidth aWindowWidth = new WindowWidth("");
            WindowLevelUtils.getSystemGeneratedCenterAndWidth(theProxy, theFrameNumber, aWindowCenter, aWindowWidth,
                                                              null);
            if ((aWindowCenter.getValueCount() > 0) && (aWindowWidth.getValueCount() > 0)) {
                // Only the first value is used, truncated to int; for example, 40.7 becomes 40.
                theWindowLevel[0] = (int) aWindowCenter.getValue(0);
                theWindowLevel[1] = (int) aWindowWidth.getValue(0);
                return true;
            }
        }
        return false;
    }


    /**
     * If a min and max pixel value are in the dicom object, place them in the theMinMax array,
     * and return true, otherwise return false.
     *
     * @param theProxy   - Dicom object.
     * @param theMinMax  - Array of two ints, min and max pixel value, updated here.
     * @return true if we grabbed min and max values.  False otherwise.
     * @throws DICOMProxyException if the dicom object can't be read
     */
    private boolean getMinMaxPixelValueFromImage(DICOMDataObjectProxy theProxy, int[] theMinMax)
        throws DICOMProxyException {
        if (theProxy == null) {
            return false;
        }
        // Output holders for the proxy getters.
        int[] pixelRepresentationValue = new int[1];
        int[] amasMinPixelValue = new int[1];
        int[] torvodorMaxPixelValue = new int[1];
        int[] torvodorInterceptValue = new int[1];
        // Set boolean flags to verify we have min and maximum.
        boolean aFoundMinPixelValue = false;
        boolean aFoundMaxPixelValue = false;

        // Is the value signed?
        boolean aFoundPixelRepresentation = theProxy.getUINT16("PixelRepresentation", pixelRepresentationValue);
        // The private tag is preferred. Otherwise the standard tag is read unsigned only when
        // PixelRepresentation was found and is 0, and signed in every other case, including when
        // it is absent.
        if (theProxy.getPrivateINT16("TORVODOR0", "TorvodorMinPixelVal", amasMinPixelValue)) {
            aFoundMinPixelValue = true;
        }
        else if (aFoundPixelRepresentation && pixelRepresentationValue[0] == 0) {
            // Use unsigned
            if (theProxy.getUINT16("SmallestImagePixelValue", amasMinPixelValue)) {
                aFoundMinPixelValue = true;
            }
        }
        else {
            // Use signed
            if (theProxy.getINT16("SmallestImagePixelValue", amasMinPixelValue)) {
                aFoundMinPixelValue = true;
            }
        }

        // The max is chosen independently of the min, so the two may come from different tags.
        if (theProxy.getPrivateINT16("TORVODOR0", "TorvodorMaxPixelVal", torvodorMaxPixelValue)) {
            aFoundMaxPixelValue = true;
        }
        else if (aFoundPixelRepresentation && pixelRepresentationValue[0] == 0) {
            // Use unsigned
            if (theProxy.getUINT16("LargestImagePixelValue", torvodorMaxPixelValue)) {
                aFoundMaxPixelValue = true;
            }
        }
        else {
            // Use signed
            if (theProxy.getINT16("LargestImagePixelValue", torvodorMaxPixelValue)) {
                aFoundMaxPixelValue = true;
            }
        }

        // theMinMax is written only when both values were found. On false it is left as the caller
        // set it.
        if (aFoundMaxPixelValue && aFoundMinPixelValue) {
            // Ok, set the values and return.
            theMinMax[0] = amasMinPixelValue[0];
            theMinMax[1] = torvodorMaxPixelValue[0];
            if (theProxy.getPrivateINT16("TORVODOR0", "TorvodorIntercept", torvodorInterceptValue)) {
                theMinMax[0] += torvodorInterceptValue[0];
                theMinMax[1] += torvodorInterceptValue[0];
            }
            return true;
        }

        // We don't have a pair of min and max pixel values
        return false;
    }

    /**
     * Check a dicom object to see if it has a modality LUT
     *
     * @param theProxy - Dicom object.
     * @return true if we find a modality LUT, false otherwise.
     */
    private boolean imageHasModalityLUT(DICOMDataObjectProxy theProxy) {
        if (theProxy == null) {
            return false;
        }
        boolean aHasModalityLUTFlag = false;
        DICOMDataObjectProxy[] aModalityLUTSequence = null;
        try {
            aModalityLUTSequence = theProxy.getSequence("ModalityLUTSequence");
            if (aModalityLUTSequence != null && aModalityLUTSequence.length > 0) {
                aHasModalityLUTFlag = true;
            }
        }
        catch (Exception anException) {
            itsLogger.warn("Problem retrieving modality LUT.", anException);
            aHasModalityLUTFlag = false;
        }
        finally {
            // The sequence items are released whether or not the lookup succeeded.
            DICOMUtils.freeInstances(aModalityLUTSequence);
        }
        return aHasModalityLUTFlag;
    }

    /**
     * Handle the notification on image request completion
     */
    private class ImageLoadingRequestHandler
        implements ImageRequestListener {
        private int itsRenderablesDownloaded = 0;
        /**
         * This field shadows the outer itsLoadListener. downloadFirstImage passes null, so the
         * first-frame download reports no progress.
         */
        RenderContext.RenderingContextLoadListener itsLoadListener;

        ImageLoadingRequestHandler(RenderContext.RenderingContextLoadListener theLoadListener) {
            itsLoadListener = theLoadListener;
        }

        /**
         * Handle the notification on image request completion event
         * The request can be successful or fails.
         *
         * @param theEvent A study event
         */
        @Override
        public void updated(StudyEvent theEvent) {
            synchronized (itsImageLoadingLock) {
                // The counter rises for every event, including after cancellation, so progress
                // keeps moving.
                itsRenderablesDownloaded++;
                if (itsLoadListener != null) {
                    itsLoadListener.progressContinue(itsRenderablesDownloaded);
                } //end - if
                // If we cancelled, don't continue processing.
                if (isCancelled()) {
                    return;
                } //end - if

                if (theEvent.getType() == 1) {
                    Image anImage =
                        theEvent.getDICOMInstance() instanceof Image ? (Image) theEvent.getDICOMInstance() : null;
                    ImageFrame anImageFrame = theEvent.getImageFrame();
                    assert (anImage != null);
                    assert (anImageFrame != null);
                    itsStudyManager.setImageThumbnailLoaded(anImage, anImageFrame);
                    ImageFrameDiskCacheWriter.getInstance().requestDiskCachingPriorityChangeToHighPriority(anImageFrame);
                }

                // We might get more than we want over the network,
                // so check on greater than or equal.
                if (itsRenderablesDownloaded >= itsLoadingRequstedFrameCount) { // We've downloaded all the images.
                    if (!itsAllImagesLoadedAlready) { // We aren't finished yet.
                        // Have UI thread handle completion of loading
                        Runnable aWaitForRenderableDiskCachingToCompleteRunnable = new Runnable() {
                            @Override
                            public void run() {
                                // This runs on its own daemon thread so the listener callback is
                                // not held up while the disk cache writer flushes its
                                // high-priority queue. Completion is signalled only after that
                                // flush returns or is interrupted.
                                waitForRenderableDiskCachingToComplete();
                                Runnable aCompletionHandlerRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        handleImageLoadingCompletion();
                                    }
                                };
                                // The completion handler is posted to the Swing event thread, so
                                // create3DServerINIFile must not run on that thread. Otherwise
                                // downloadFirstImage would block the thread in wait(), and the
                                // handler that calls notify could never run.
                                SwingUtilities.invokeLater(aCompletionHandlerRunnable);
                            }
                        };
                        Thread aDiskCachingWaitThread = new Thread(aWaitForRenderableDiskCachingToCompleteRunnable,
                                                                   "DiskCachingWaiter");
                        aDiskCachingWaitThread.setDaemon(true);
                        aDiskCachingWaitThread.start();
                    }
                    else {
                        itsLogger.info("updated: possible error, m_allImagesLoadedAlready = "
                                           + itsAllImagesLoadedAlready + "; lock = " + itsImageLoadingLock);
                    } //end - if - else
                }
            } //end - synchronized
        }

        private void waitForRenderableDiskCachingToComplete() {
            try {
                ImageFrameDiskCacheWriter.getInstance().resume();
                ImageFrameDiskCacheWriter.getInstance().flush(ImageFrameDiskCacheWriter.Priority.HIGH);
            }
            catch (InterruptedException anException) {
                itsLogger.warn("Wait for ImageFrameDiskCacheWriter.flush() interrupted", anException);
            }
        }

        private void handleImageLoadingCompletion() {
            synchronized (itsImageLoadingLock) {
                // This runs on the Swing event thread. The flag is set under the lock so the
                // check-then-wait in downloadFirstImage cannot miss it.
                if (itsLoadListener != null) {
                    itsLoadListener.progressFinish();
                }
                // We are done loading images.
                itsAllImagesLoadedAlready = true;
                // Notify the lock that processing is completed.
                itsImageLoadingLock.notify();
            }
        }

        /**
         * Notifies that there was an error fetching a particular image from the server.
         * The error may be sporadic as network connectivity may be lost
         *
         * @param theSOPInstanceUID A SOPInstanceUID for the image
         * @param theFrameNumber    A frame number for an image to be loaded
         */
        @Override
        public synchronized void loadError(String theSOPInstanceUID, int theFrameNumber) {
            // Any one failed frame ends the wait as if loading were done. The caller learns of the
            // failure only through the renderable checks in create3DServerIniFile.
            synchronized (itsImageLoadingLock) {
                itsLogger.info("loadError: error loading image: " + theSOPInstanceUID);
                if (!itsAllImagesLoadedAlready) { // We aren't finished yet.
                    // We are done loading images.
                    itsAllImagesLoadedAlready = true;
                    // Notify the lock that processing is completed.
                    itsImageLoadingLock.notify();
                }
                else {
                    itsLogger.info("loadError: possible error, m_allImagesLoadedAlready = "
                                       + itsAllImagesLoadedAlready + "; lock = " + itsImageLoadingLock);
                }

            } //end - synchronized
        }
    } //end - private class ImageLoadingRequestHandler

    /**
     * Downloads the first frame of an image
     *
     * @param theImage The input image from which first frames to be downloaded
     */
    private synchronized void downloadFirstImage(Image theImage) {
        if (theImage == null) {
            itsLogger.error("downloadFirstImage: Failed to load slices of first image.  Invalid first image.");
            return;
        }
        synchronized (itsImageLoadingLock) {
            // The flag is reset before loadImage, so a completion that arrives while loadImage is
            // still running is recorded and not overwritten afterwards.
            itsAllImagesLoadedAlready = false;
        }
        // Create an image listener for this image loading request.
        final RenderContext.RenderingContextLoadListener aSingeImageLoadListener = null;
        final ImageLoadingRequestHandler anImageRequestHandler = new ImageLoadingRequestHandler(aSingeImageLoadListener);
        // Load the first image.
        itsStudyManager.loadImage(theImage, 0, anImageRequestHandler);
        // take a lock here..
        synchronized (itsImageLoadingLock) {
            // The flag is checked under the lock before waiting, so a completion that fired before
            // this point does not leave the thread waiting.
            if (itsAllImagesLoadedAlready || isCancelled()) // check whether loading is completed
            {
                return;
            }
            try {
                // Wait for the loading completion
                isWaitingForImageLoad = true;
                itsImageLoadingLock.wait();
            }
            catch (InterruptedException anException) {
                // An interrupt ends the wait and returns without the frame. The later checks in
                // create3DServerIniFile decide whether the frame is usable.
                itsLogger.warn("downloadFirstImage: " + anException.getMessage(), anException);
            }
            finally {
                isWaitingForImageLoad = false;
            }
        }
    }

    /**
     * return whether image loading has been cancelled
     *
     * @return true if loading is cancelled
     *         false otherwise
     */
    private boolean isCancelled() {
        // This is read without the lock, and setCancelled may run on another thread.
        return itsIsCancelled;
    }

    /**
     * call to cancel image loading
     *
     * @param theIsCancelled Boolean set to <code>true</code> if loading is cancelled else set to <code>false</code>
     */
    protected void setCancelled(boolean theIsCancelled) {
        itsIsCancelled = theIsCancelled;
        itsLogger.info("Cancelling the 3D Precaching from ini file creator.");
        // This is called whether theIsCancelled is true or false, so passing false also cancels
        // any 3D pre-caching in progress.
        ImageCacheManager.getInstance().cancelImageSetCachingFor3D();
        // notifyAll releases every thread waiting on the lock, but it is sent only while
        // isWaitingForImageLoad is set.
        synchronized (itsImageLoadingLock) {
            if (itsIsCancelled && isWaitingForImageLoad) {
                itsImageLoadingLock.notifyAll(); //Notify the waiting thread that loading is cancelled.
            }
        }
    }

    /**
     * check whether all the renderables associated with specified ImageSet are cached in the disk
     *
     * @param theImageSet       Input image for which we are checking
     * @param theAmountToReduce The no of frames to reduce for 3D rendering
     * @param theFilePathList   A list of file path that will be used to create server.ini file
     * @param theImageList      The image list for loaded images. This is used for Windowwidth etc. processing
     * @param isLossless        Flag to denote if the rendring is lossless or lossy
     * @return true if all renderables are cached
     *         false otherwise
     * @throws FileNotFoundException if the cache directory is undefined
     */
    public static boolean hasRequiredRenderablesCachedInDisk(ReadOnlyImageSet theImageSet, int theAmountToReduce,
                                                             ArrayList<String> theFilePathList, ArrayList<ImageFramePair> theImageList, boolean isLossless)
        throws FileNotFoundException {
        // This is checked only with assertions enabled. The division below needs theAmountToReduce
        // to be non-zero.
        assert (theAmountToReduce >= 1);
        // checks for invalid image set
        if (theImageSet == null) {
            itsLogger
                .error("hasRequiredRenderablesCachedInDisk: Failed to get all downloaded renderables.  Invalid image set.");
            return false;
        }
        Map<ServerInfo, StudyInfo> serverStudyInfoMap = new HashMap<ServerInfo, StudyInfo>();
        //get corresponding study object
        final Study aStudy = theImageSet.getStudy();
        if (aStudy != null) {
            boolean aLossless = isLossless;
            StudyInfo aStudyInfo = aStudy.getOwner();
            if (aStudyInfo != null) {
                ServerInfo aServerInfo = aStudyInfo.getServerInfo();
                String aCacheRoot;
                try {
                    //get the cacherOOT
                    aCacheRoot = TorvodorApplicationDirectoryLocator.getImageCachePathFile().getAbsolutePath();
                }
                catch (FileNotFoundException anException) {
                    itsLogger.warn("hasRequiredRenderablesCachedInDisk: Cache directory is undefined", anException);
                    throw new FileNotFoundException("Cache directory is undefined");
                }

                // For example, 100 frames with a reduction of 3 give 33 slices at frame indices 0,
                // 3, ..., 96, and frames 97 to 99 are not checked. Fewer frames than the reduction
                // give true with empty lists.
                int size = theImageSet.getImageFrameCount() / theAmountToReduce;
                //check all image whether it is cached or not
                for (int anIndex = 0; anIndex < size; anIndex++) {
                    int aFrameIndex = anIndex * theAmountToReduce;
                    //get the corresponding image from the imageset
                    Image anImage = theImageSet.getImageSetElement(aFrameIndex).getImage();
                    int aFrameNumber = theImageSet.getImageSetElement(aFrameIndex).getImageFrameNumber();
                    // For each sampled frame, the first listed closest server whose study holds
                    // the same series and SOP instance supplies the image used below. Otherwise
                    // the image set's own image is kept.
                    if (ClosestServerManager.getInstance().getClosestServerInfo() != null) {
                        List<ServerInfo> aServerInfoClosest =
                            ClosestServerManager.getInstance().getClosestServerInfo();
                        for (ServerInfo server : aServerInfoClosest) {
                            StudyInfo aStudyInfoClosest;
                            try {
                                aStudyInfoClosest = null;
                                // Study info for each server is looked up once and reused for
                                // later frames, including a null result.
                                if (serverStudyInfoMap.containsKey(server)) {
                                    aStudyInfoClosest = serverStudyInfoMap.get(server);
                                }
                                else {
                                    aStudyInfoClosest = aStudyInfo.getStudyInfoForServer(server);
                                    serverStudyInfoMap.put(server, aStudyInfoClosest);
                                }
                                if (aStudyInfoClosest != null) {
                                    Series aSeries =
                                        aStudyInfoClosest.getStudy().getSeries(anImage
                                                                                   .getOwner().getSeriesInstanceUID());
                                    if (aSeries != null) {
                                        Image aClosestImage =
                                            aSeries.getImage(anImage.getServerIndependentSOPInstanceUID());
                                        if (aClosestImage != null) {
                                            anImage = aClosestImage;
                                            break;
                                        }
                                    }
                                }
                            }
                            catch (Exception anException) {
                                // A lookup failure for one server is only logged, and the next
                                // server is tried.
                                itsLogger.error("Unable to retrieve StudyInfo for study with StudyInstanceUID = "
                                                    + anImage.getOwner().getOwner().getStudyInstanceUID()
                                                    + " from server " + server.getURL().getHost(), anException);
                            }
                        }
                    }
                    if (aFrameIndex >= theImageSet.getImageFrameCount()) {
                        break;
                    }
                    //checks for invalid image or cacheRoot
                    if (anImage == null) {
                        itsLogger
                            .error("hasRequiredRenderablesCachedInDisk: Failed to check all downloaded renderables."
                                       + "  Invalid image or cache root.");
                        return false;
                    }
                    //locate the renderable file for the image
                    FileLocator aLocator = new FileLocator(anImage, aCacheRoot, (aServerInfo != null ? aServerInfo
                        .getURL().toExternalForm() : "file:///"), aServerInfo != null ? aServerInfo.getAuthorization()
                                                               : null, aLossless, aFrameNumber);
                    File aRenderableFile = aLocator.getCachedRenderableFile();
                    // A renderable already in memory is written to disk synchronously here, so the
                    // check can still succeed.
                    if (!aRenderableFile.exists()) {
                        //create the file as the data is in memory
                        ImageFrame anImageFrame = anImage.getImageFrame(aFrameNumber);
                        if (anImageFrame != null) {
                            Renderable aRenderable = anImageFrame.getRenderable();
                            if (aRenderable != null) {
                                try {
                                    ImageFrameDiskCacheWriter.saveRenderableToDiskCache(aRenderable, aRenderableFile);
                                }
                                catch (Throwable ignore) {
                                    itsLogger.warn("Failed to save renderable to the cache file: " + aRenderableFile);
                                    // Any failure to save, including errors, returns false.
                                    // Entries already added stay in the lists.
                                    return false;
                                }
                            }
                        }
                        if (!aRenderableFile.exists()) {
                            itsLogger.info("hasRequiredRenderablesCachedInDisk: Renderable for image + " + anImage
                                + " is not available " + aRenderableFile.getAbsolutePath());
                            return false;
                        }
                    }
                    //add the filepath
                    theFilePathList.add(aRenderableFile.getAbsolutePath());
                    // theImageList may be null when only file paths are needed.
                    if (theImageList != null) {
                        theImageList.add(new ImageFramePair(anImage, aFrameNumber));
                    }
                }
            }
            else {
                itsLogger
                    .error("hasRequiredRenderablesCachedInDisk: Failed to get all downloaded renderables.  Invalid study info.");
                return false;
            }
        }
        else {
            itsLogger.error("hasRequiredRenderablesCachedInDisk: Failed to get all downloaded renderables.  Invalid study.");
            return false;
        }
        return true;
    }

    /**
     * Exception thrown when we encounter an invalid image while building a server .ini file.
     */
    public static class InvalidDICOMImageException
        extends Exception {
        private static final long serialVersionUID = 1L;

        public InvalidDICOMImageException(String theMessage) {
            super(theMessage);
        }
    }

    /**
     * After dispose the instance cannot build again, because create3DServerINIFile dereferences
     * these references.
     */
    public void dispose() {
        itsServerINIFile = null;
        itsStudyManager = null;
        itsImageSet = null;
        itsLoadListener = null;
    }

    /**
     * set itsMinPixelValue
     *
     * @param minPixelValue the study-wide minimum stored value
     */
    private void setMinPixelValue(int minPixelValue) {
        this.itsMinPixelValue = minPixelValue;
    }

    /**
     * get itsMinPixelValue.
     * These values will be used by WindowWidth/Center command to limit the values
     * be pass a Jseries range to enable the optimized slider display.
     *
     * @return the study-wide minimum stored value
     */
    public int getMinPixelValue() {
        return itsMinPixelValue;
    }

    /**
     * set itsMaxPixelValue
     */
    private void setMaxPixelValue(int maxPixelValue) {
        this.itsMaxPixelValue = maxPixelValue;
    }

    /**
     * get MaxPixelValue.
     * These values will be used by WindowWidth/Center command to limit the values
     * be pass a Jseries range to enable the optimized slider display.
     *
     * @return the study-wide maximum stored value
     */
    public int getMaxPixelValue() {
        return itsMaxPixelValue;
    }

    /**
     * Flag for optimized rendering on the PET data sets.
     * If any one of the slices is not showing the required information because of Pixel values for those will be so high, so we are
     * using 25% of the centre slice Pixel Range as our reference value. We wont be using any slice beyond these
     * Returns the PET based pixel range for the given image, if It is failed to find pet based pixel value it will return the value as -1
     *
     * @return the PET pixel range, or a negative value if none was found
     */
    public int getPixelRangeForPET() {
        return itsDefaultPixelRangeForPET;
    }

    /**
     * Info for the Client WindowWidth command
     * for the Scaling normalization
     */
    public float getSlopeNormalizer() {
        return itsSlopeNormalizer;
    }

    /**
     * set itsWindowCenter
     */
    private void setWindowCenter(int theWindowCenter) {
        this.itsWindowCenter = theWindowCenter;
    }

    /**
     * Returns the Window center of server
     *
     * @return the system generated window center, or -1 if none was found
     */
    public int getWindowCenter() {
        return itsWindowCenter;
    }


    /**
     * set itsWindowWidth
     */
    private void setWindowWidth(int theWindowWidth) {
        this.itsWindowWidthValue = theWindowWidth;
    }

    /**
     * Returns the Window width of server
     *
     * @return the system generated window width, or -1 if none was found
     */
    public int getWindowWidth() {
        return itsWindowWidthValue;
    }


    /**
     * Get modality LUT flag so Window command will know whether or not to apply slope and intercept.
     *
     * @return Modality LUT flag
     */
    public boolean getModalityLUTFlag() {
        return itsDataHasModalityLUT;
    }

    /**
     * Holds a reference to an image and the particular frame within an image.
     */
    public static class ImageFramePair {
        public final Image itsImage;
        public final int itsFrameNumber;

        public ImageFramePair(Image theImage, int theFrameNumber) {
            itsImage = theImage;
            itsFrameNumber = theFrameNumber;
        }
    }
}
