/*
 * Renders a stack of MPR slices from a 3D viewport on a background thread, writes each slice as a
 * DICOM file in a per-study cache folder and sends the files to the server as one new series. run
 * first clears any shift in the source window's transform, works out the start and end depth of
 * the volume along the view direction, and moves the view to the start. It then repeatedly moves
 * the view one overlap step further and renders an offscreen image. Every image becomes a DICOM
 * object that shares one new Series Instance UID, with its own SOP Instance UID and an instance
 * number counting up from 0. The saved files are handed, in capture order, to an image transfer
 * manager, and a ManageSeries instance is started on the queued transfers with the first image as
 * the thumbnail.
 */
package com.torvodor.viewer.command.threed;

import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.dicomproxy.MUIDFactoryProxy;
import com.torvodor.dicomproxy.PrivateVR;
import com.torvodor.dicomproxy.ReadWritableDICOMDataObjectProxy;
import com.torvodor.dicomproxy.VRProxy;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.util.imagetransfer.ImageTransferManager;
import com.torvodor.viewer.container.SeriesWindowManager;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.container.threed.Series3DWindow;
import com.torvodor.viewer.container.threed.Series3DWindowManager;
import com.torvodor.viewer.model.ImageSetElement;
import com.torvodor.viewer.render3d.Render3dUtils;
import com.torvodor.viewer.render3d.RenderControl;
import com.torvodor.viewer.synth.patdashboard.ManageSeries;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.util.BufferedImageToDCM;
import com.torvodor.viewer.util.StudyLocator;
import com.fovia.hdrc.utils.hdrc3DHelpers;
import com.fovia.hdrcsrv.MATRIX44D;
import com.fovia.hdrcsrv.RENDER_PARAMS;
import com.fovia.hdrcsrv.VECTOR3D;
import com.fovia.hdrcsrv.VOLUME_DATA_PARAMS;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Each instance carries one depth range and one overlap. The output folder is created in the
 * constructor, before start is called, and stopThread may be called from another thread while run
 * is working.
 */
public class CreateSeries extends Thread {
	
	private static Logger itsLogger = Logger.getLogger(CreateSeries.class);
    
	/**
	 * Source of the render parameters, depth range, study, modality, window description and
	 * frame-of-reference values. The captures themselves are rendered through its owner's 3D
	 * viewport.
	 */
	private final AbstractSeries3DWindow itsSource;

    /**
     * Low and high bound the depth range in getCurrentStartAndEndVolumeDepth. Their difference is
     * also used as the progress bar maximum.
     */
    private final int itsLowValue;
    private final int itsHighValue;
    /**
     * Used both as the loop step in run and as the translation applied before each capture.
     */
    private final int itsOverlap;
    private final MPRSeriesCreationHandlerDialog itsMPRSeriescreationDialog;

    private File itsMPRSeriesCreationDir;

    /**
     * Volatile so that a stopThread call from another thread is seen by the capture loop on its
     * next iteration.
     */
    private volatile boolean isStopThread = false;
    /**
     * Holds the image of instance 0 only. It stays null if that capture fails and is passed to
     * ManageSeries as the thumbnail.
     */
    private BufferedImage itsBufferImageForThumbnail;

    /**
     * The high value comes before the low value in this parameter list, so callers must keep that
     * order.
     */
    public CreateSeries(AbstractSeries3DWindow theSource,
                        int theHighValue,
                        int theLowValue,
                        int theOverlap,
                        MPRSeriesCreationHandlerDialog theSeriesCreationHandlerDialog) throws IOException {
        itsSource = theSource;
        itsLowValue = theLowValue;
        itsHighValue = theHighValue;
        itsOverlap = theOverlap;
        itsMPRSeriescreationDialog = theSeriesCreationHandlerDialog;
        // Builds the folder path as image cache, then the study's Study Instance UID, then "MPR
        // Series", so every series created for a study shares one folder.
        String aPath = TorvodorApplicationDirectoryLocator.getImageCachePathFile().getAbsolutePath() + File.separatorChar +
                itsSource.getImageSet().getStudy().getStudyInstanceUID() + File.separatorChar +
                "MPR Series";
        itsMPRSeriesCreationDir = new File(aPath);
        if (!itsMPRSeriesCreationDir.exists()) {
            itsMPRSeriesCreationDir.mkdirs();
        }
    }

    @Override
    public void run() {
        if (itsSource != null) {
            try {
                // Reset the Mask and Transform
                RENDER_PARAMS aRenderParam = itsSource.getRenderParams();
                // Only the m14, m24 and m34 entries are cleared, and m34 is the entry later used
                // to step the view. The depth range below is therefore computed from an unshifted
                // transform.
                if (aRenderParam.Transform.m34 != 0.0 || aRenderParam.Transform.m14 != 0.0 || aRenderParam.Transform.m24 != 0.0) {
                    aRenderParam.Mask = 14;
                    aRenderParam.Transform.m34 = 0;
                    aRenderParam.Transform.m14 = 0;
                    aRenderParam.Transform.m24 = 0;
                    itsSource.getRenderControl().setHdrcRenderParams(aRenderParam);
                    // Cross-reference lines are refreshed only for grouped viewports whose owner
                    // is a Series3DWindowManager.
                    if (itsSource.getIsGroupedViewPort() && itsSource.getOwner() instanceof Series3DWindowManager) {
                        ((Series3DWindowManager)itsSource.getOwner()).updateAllCrossReferenceLine();
                    }
                }
            } catch (IOException anException) {
                // On failure the thread carries on with whatever transform the window already had.
                itsLogger.warn("Error while setting the volume offset to initial value during series creation." + anException.getMessage(), anException);
            }
        }

        // Null when no volume data parameters are available. The loop is then skipped and the user
        // sees the failure message.
        double[] aDepth = getCurrentStartAndEndVolumeDepth(itsSource);
        if (aDepth != null) {
            setInitialPosition(aDepth[0]);
        }

        try {
            // Pauses half a second after repositioning, before the first capture. An interrupt
            // here is only logged and does not end the thread; stopThread is the way to cancel.
            Thread.sleep(500);
        } catch (InterruptedException anException) {
            itsLogger.warn("Error in series creation thread. ", anException);
        }
        // One series UID for the whole run, so every slice lands in the same series.
        String aSeriesInstanceUID = MUIDFactoryProxy.getUID();
        try {
            int anInstanceNumber = 0;
            // Insertion order matches instance order, and exportFilesToServer transfers the files
            // in that order.
            LinkedHashMap<String, String> aSavedDCMImageList = new LinkedHashMap<String, String>(5);
	    if (aDepth != null) {
		    // The index only counts steps and is not used inside the body. For example, a start of
		    // -80.4, an end of 50.9 and an overlap of 10 truncate to -80 and 50, giving indices
		    // -80, -70, ..., 50 and 14 captures. The step assumes a positive overlap.
		    for (int index = (int) aDepth[0]; index <= (int) aDepth[1]; index += itsOverlap) {
	                String aSopInstanceUID = MUIDFactoryProxy.getUID();
	                
	                // Checked before each capture. On a stop, files already written stay in the
	                // folder, and no message or progress change follows.
	                if (isStopThread()) {
	                    aSavedDCMImageList.clear();
	                    return;
	                }
	                // Null when the capture fails. saveToFile then returns false and the slice is
	                // skipped, but anInstanceNumber still increases, so a failed second slice
	                // leaves instance numbers 0, 1, 3 and so on.
	                ReadWritableDICOMDataObjectProxy aDDO = captureAndSaveImage(anInstanceNumber, aSeriesInstanceUID, aSopInstanceUID);
	                String aDCMFilePath = itsMPRSeriesCreationDir.getAbsolutePath() + File.separatorChar +
	                        aSopInstanceUID + ".dcm";
	                boolean saveToFile = saveToFile(aDCMFilePath, aDDO);
	                if (saveToFile) {
	                    aSavedDCMImageList.put(aSopInstanceUID, aDCMFilePath);
	                }
	                if (aDDO != null) {
	                    // Each DICOM object is freed in the same iteration, after it is saved.
	                    aDDO.freeInstance();
	                }
	                anInstanceNumber++;
	            }
	    }
            // Also reached when the depth range was null, because the loop never ran.
            if (aSavedDCMImageList.size() <= 0) {
                SynthDialog.showMessageDialogInEventThread("Failed to create MPR Series",
                        "MPR Series", 1);
                itsMPRSeriescreationDialog.setProgressBarVisibility(false);
                return;
            }
            // Without a study the saved files stay on disk, and no export or message follows.
            Study aStudy = (itsSource == null) ? null : itsSource.getImageSet().getStudy();
            if (aStudy != null) {
                try {
                    itsMPRSeriescreationDialog.setExportStatus(true);
                    exportFilesToServer(aSavedDCMImageList, aSeriesInstanceUID, aStudy,
                            itsSource.getStudyManager().getStudyLocator(aStudy.getStudyInstanceUID()));
                    // The progress bar is hidden once the export call returns; a failed export hides it
                    // below and tells the user.
                    itsMPRSeriescreationDialog.setProgressBarVisibility(false);
                } catch (Exception anException) {
                    itsLogger.warn("Error while exporting the files to the server.", anException);
                    itsMPRSeriescreationDialog.setProgressBarVisibility(false);
                    itsMPRSeriescreationDialog.setExportStatus(false);
                    SynthDialog.showMessageDialogInEventThread("Failed to create MPR Series",
                            "MPR Series", 1);
                }

            }
            aSavedDCMImageList.clear();
        } catch (Exception anException) {
            // Exceptions from capturing or saving end here. They are only logged, with no message
            // to the user and no change to the progress bar.
            itsLogger.error("Caught exception while creating the MPR series.", anException);
        }
    }

    public boolean isStopThread() {
        return isStopThread;
    }

    public void stopThread() {
        isStopThread = true;
    }

    /**
     * Moves the 3D viewport one overlap step along and renders it; the caller writes the file.
     * Returns null when the viewport, its render control or its cached parameters are missing,
     * when the new transform is rejected, or when rendering fails.
     */
    private ReadWritableDICOMDataObjectProxy captureAndSaveImage(int theInstanceNumber,
                                                                 String theSeriesInstanceUID,
                                                                 String theSopInstanceUID) {

        RENDER_PARAMS rp = new RENDER_PARAMS();
        MATRIX44D mtra = new MATRIX44D();
        if (itsSource != null && itsSource.getRenderControl() != null) {
            Series3DWindow aGet3DViewport = ((Series3DWindowManager)itsSource.getOwner()).get3DViewport();
            if (aGet3DViewport == null) {
                itsLogger.warn("3D viewport is null");
                return null;
            }
            RenderControl aRenderControl = aGet3DViewport.getRenderControl();
            if (aRenderControl == null) {
                itsLogger.warn("RenderControl is null");
                return null;
            }
            mtra.setIdentity();
            // An identity matrix with m34 set to the overlap. Multiplied on the right, it shifts
            // within the view's own frame. For example, with an unrotated transform at m34 = 30
            // and an overlap of 5, the result has m34 = 35.
            mtra.m34 = itsOverlap;

            ReadWritableDICOMDataObjectProxy aDDO = null;
            try {
                // The cached parameters are read again on every call rather than kept in a local
                // transform.
                RENDER_PARAMS singleRP = aRenderControl.getHdrcRenderParamsCached();
                if (singleRP == null) {
                    itsLogger.warn("Rendering parameters are null");
                    return null;
                }
                MATRIX44D m_transformMatrix = singleRP.getTransform();
                MATRIX44D mnew = m_transformMatrix.mul(mtra);
                rp.setMask(65598);
                rp.setTransform(mnew);
                // A rejected transform is not applied, and aDDO stays null.
                if (aRenderControl.isValidTransformation(rp.Transform, true)) {
                    aGet3DViewport.getRenderControl().setHdrcRenderParams(rp);
                    if (itsSource.getIsGroupedViewPort()) {
                        updateCrossReferenceLine(itsSource);
                    }
                    try {
                        BufferedImage anImage = aGet3DViewport.getOffScreenRenderedImage();
                        Study aStudy = aGet3DViewport.getImageSet().getStudy();
                        aDDO = createDICOMImage(anImage, theSopInstanceUID, theSeriesInstanceUID, aStudy, theInstanceNumber);
                        // Only the first instance supplies the thumbnail.
                        if (theInstanceNumber == 0) {
                            itsBufferImageForThumbnail = anImage;
                        }
                    } catch (Exception anException) {
                        itsLogger.warn("Error while rendering the offscreen buffer image. ", anException);
                    }
                }
            } catch (IOException anException) {
                itsLogger.warn("error in getting the render parameters during cine control.", anException);
            }

            return aDDO;
        }
        itsLogger.warn("Source is null");
        return null;

    }

    /**
     * Returns {start, end} along the view direction, or null when no volume data parameters could
     * be read. Each corner of the volume box is projected onto the transform's Z vector to get the
     * full extent, which the low and high values then trim.
     */
    private double[] getCurrentStartAndEndVolumeDepth(AbstractSeries3DWindow theSource) {
        double[] aCurrentDepth = new double[2];
        double aMinDepth = 0d;
        double aMaxDepth = 0d;
        VOLUME_DATA_PARAMS aVolumeDataParams = null;
        try {
            // The assert runs only when assertions are enabled; otherwise a null render control
            // throws inside the try and is logged.
            assert theSource.getRenderControl() != null;
            aVolumeDataParams = theSource.getRenderControl().getHdrcVolumeDataParamsCached();
            RENDER_PARAMS aRenderParams = theSource.getRenderParams();
            if (aRenderParams != null && aVolumeDataParams != null) {
                MATRIX44D aTransform = aRenderParams.Transform;
                VECTOR3D vecZ = aTransform.getZVector();
                VECTOR3D[] aVolumeBoxPoints = hdrc3DHelpers.getVolumeBoxPoints(aVolumeDataParams);
                // The minimum and maximum start at opposite extremes, so the first corner sets
                // both.
                double minDepth = Double.MAX_VALUE;
                double maxDepth = -Double.MAX_VALUE;
                for (VECTOR3D aVolumeBoxPoint : aVolumeBoxPoints) {
                    double aDepth = vecZ.dot(aVolumeBoxPoint);
                    if (aDepth < minDepth) {
                        minDepth = aDepth;
                    }
                    if (aDepth > maxDepth) {
                        maxDepth = aDepth;
                    }
                }
                aMinDepth = minDepth;
                aMaxDepth = maxDepth;
            }
        } catch (Exception anException) {
            itsLogger.warn("Error while setting the volume offset to initial value during series creation.", anException);
        }
	if (aVolumeDataParams == null) return null;
        // The full-range check compares high with Dimension.x whatever the orientation.
        if (itsLowValue == 1 && itsHighValue == aVolumeDataParams.Dimension.x) {
            aCurrentDepth[0] = aMinDepth;
            aCurrentDepth[1] = aMaxDepth;
        } else {
            double aOffset;
            if (theSource.getBaseOrientation() == RenderControl.AXIAL_ORIENTATION) {
                // For example, with Dimension.z = 100, Spacing.z = 2.0, high = 150, low = 20, a
                // minimum of -100 and a maximum of 100, the offset is 200 - 150 = 50. That gives a
                // start of -80 and an end of 50.
                aOffset = aVolumeDataParams.Dimension.z * aVolumeDataParams.Spacing.z - itsHighValue;
                aCurrentDepth[0] = aMinDepth + itsLowValue;
                aCurrentDepth[1] = aMaxDepth - aOffset;
            } else {
                aOffset = aVolumeDataParams.Dimension.x * aVolumeDataParams.Spacing.x - itsHighValue;
                aCurrentDepth[0] = aMinDepth + itsLowValue;
                aCurrentDepth[1] = aMaxDepth - aOffset;
            }
        }
        return aCurrentDepth;
    }

    /**
     * Shifts the source window's view to the start depth. The minimum is truncated toward zero, so
     * -80.7 becomes -80. Unlike captureAndSaveImage, it applies the transform without checking
     * that it is valid.
     */
    private void setInitialPosition(double theMinimum) {
	int offset = (int)theMinimum;
         RENDER_PARAMS rp = new RENDER_PARAMS();
         MATRIX44D mtra = new MATRIX44D();
         RenderControl aRenderControl = itsSource.getRenderControl();
         mtra.setIdentity();
         mtra.m34 = offset;
        try {
            if (aRenderControl!= null) {
                 RENDER_PARAMS singleRP = aRenderControl.getHdrcRenderParamsCached();
                 if (singleRP == null) {
                     return;
                 }
                 MATRIX44D transformMatrix = singleRP.getTransform();
                 MATRIX44D mnew = transformMatrix.mul(mtra);
                 rp.setMask(65598);
                 rp.setTransform(mnew);
                 aRenderControl.setHdrcRenderParams(rp);
                if (itsSource.getIsGroupedViewPort()) {
                    updateCrossReferenceLine(itsSource);
                }
            }
        } catch (IOException anException) {
            itsLogger.warn("errror while setting the render parameters for 3D cine", anException);
        }
    }

    /**
     * Does nothing when the owner is not a Series3DWindowManager.
     */
    private void updateCrossReferenceLine(AbstractSeries3DWindow series3DWindow) throws IOException {
        SeriesWindowManager owner = series3DWindow.getOwner();
        if (owner instanceof Series3DWindowManager) {
            ((Series3DWindowManager)owner).updateAllCrossReferenceLine();
        }
    }

    /**
     * Wraps the rendered image in a DICOM object for the study. It then adds the instance number,
     * a private element holding the creation description, and the frame-of-reference tags.
     */
    private ReadWritableDICOMDataObjectProxy createDICOMImage(BufferedImage itsBufferedImage,
                                                              String theSopInstanceUID,
                                                              String theSeriesInstanceUID,
                                                              Study study,
                                                              int theInstanceNumber) throws Exception {
        ReadWritableDICOMDataObjectProxy aDDO;
        Iterator<ImageSetElement> anImageSetElementList = itsSource.getImageSet().iterator();
        // Falls back to OT when the image set is empty or its first element has no image or no
        // owning series. Only the first element is examined.
        String aModality = "OT";
        if(anImageSetElementList.hasNext()) {
            ImageSetElement anImageSetElement = anImageSetElementList.next();
            Image anImage = anImageSetElement.getImage();
            Series aSeries = (anImage == null) ? null : anImage.getOwner();
            aModality = (aSeries == null) ? "OT" : aSeries.getModality();
        }
        aDDO = BufferedImageToDCM.createDCM(study, itsBufferedImage, theSopInstanceUID, theSeriesInstanceUID, aModality,
                Render3dUtils.get3dWindowDescription(itsSource));
        if (aDDO != null) {
            // (0020,0013) Instance Number
            VRProxy vrProxy = VRProxy.getVR(aDDO, 0x00200013, String.valueOf(theInstanceNumber));
            aDDO.replaceVR(vrProxy);

            // Private element (0023,0052) under the creator string TORVODOR0, replacing any
            // existing one.
            PrivateVR privateVR = new PrivateVR("TORVODOR0", aDDO.getEndian());
            privateVR.setGroup(0x23);
            privateVR.setElement(0x52);
            privateVR.setData(getMPRSeriesCreationDescription());
            aDDO.replaceVR(privateVR);

            addFORToDDO(aDDO, itsSource);
        }

        return aDDO;
    }

    /**
     * Returns false for a null path, a null object or an invalid object. Errors from the write
     * itself propagate as DICOMProxyException.
     */
    public boolean saveToFile(String theFile, DICOMDataObjectProxy theDDO) throws DICOMProxyException {
        boolean isSaved = false;
        if (theFile != null && theDDO != null && theDDO.isValid()) {
            theDDO.saveToFile(theFile);
            isSaved = true;
        }
        return isSaved;
    }

    /**
     * Joins the window description, slab thickness and overlap with commas. A description D, a
     * slab thickness of 5.0 and an overlap of 2 give "D,5.0,2".
     */
    public String getMPRSeriesCreationDescription() throws IOException {
        String aDescription = Render3dUtils.get3dWindowDescription(itsSource);
        String aSlabThickness = Float.toString(itsSource.getCurrentSlabThickness());
        String aOverlap = Integer.toString(itsOverlap);
        return aDescription + "," + aSlabThickness + "," + aOverlap;
    }
    
    private void exportFilesToServer(LinkedHashMap<String, String> savedDCMImageList,
                                     String theSeriesInstanceUID,
                                     Study theStudy, StudyLocator theStudyLocator) throws Exception {
        int count = 0;
        // The maximum is high minus low, not the number of saved files. Low 20 and high 150 give
        // 130, even when only 14 files exist.
        itsMPRSeriescreationDialog.setMaxNumberOfImages(itsHighValue - itsLowValue);
        itsMPRSeriescreationDialog.setProgressBarVisibility(true);
        // Transfers go to the container's base browser URL, using the credentials from the study's
        // locator.
        ImageTransferManager manager = new ImageTransferManager(itsSource.getImageViewerContainer().getBaseBrowserURL());
        manager.setPassword(theStudyLocator.getPassword());
        manager.setUserName(theStudyLocator.getUsername());

        Set<Map.Entry<String, String>> set = savedDCMImageList.entrySet();
        Iterator<Map.Entry<String, String>> iterator = set.iterator();
        ArrayList<String> qIDList = new ArrayList<String>();
        // The progress count is updated after each file is queued, in capture order.
        while (iterator.hasNext()) {
            count ++;
            Map.Entry<String, String> entry = iterator.next();
            String aSopIntanceUID = entry.getKey();
            File aFile = new File(entry.getValue());
            // A failure here stops the remaining transfers and reaches run's catch, which hides
            // the progress bar and shows the failure message.
            String qID = manager.transferDICOMFile(aFile, theStudy.getStudyInstanceUID(), theStudy.getPatientName(),
                    theStudy.getPatientID(), theStudy.getPtIDIssuer(), theStudy.getAccessionNumber(),
                    theStudy.getModality(), aSopIntanceUID, null);
            qIDList.add(qID);
            itsMPRSeriescreationDialog.setCurrentImageNumber(count);
        }
        // ManageSeries gets every queue ID in order, the number of saved files, and the thumbnail,
        // which may be null.
        ManageSeries status = new ManageSeries(qIDList, manager, theSeriesInstanceUID, theStudy.getStudyInstanceUID(),
                itsSource.getStudyManager(), savedDCMImageList.size(), itsBufferImageForThumbnail,
                Render3dUtils.get3dWindowDescription(itsSource));
        status.startMonitoring();
    }

    private void addFORToDDO(ReadWritableDICOMDataObjectProxy theDDO, AbstractSeries3DWindow theSourceWindow) throws
            IOException, DICOMProxyException {
        if (theSourceWindow != null) {
            String anImageOrientationPatient = theSourceWindow.getImageOrientationPatient();
            String anImagePosition = theSourceWindow.getImagePositionPatient();
            String anImagePixelSpacing = theSourceWindow.getPixelSpacing();
            String aFrameOfRefUID = theSourceWindow.getFrameOfRefUID();

            // The frame-of-reference UID is not part of this null check; the four tags are written
            // together or not at all.
            if (anImageOrientationPatient != null && anImagePosition != null && anImagePixelSpacing != null) {
                // Image Position (Patient), Image Orientation (Patient), Frame of Reference UID, Pixel Spacing
                theDDO.replaceVR(VRProxy.getVR(theDDO, 0x00200032, anImagePosition));
                theDDO.replaceVR(VRProxy.getVR(theDDO, 0x00200037, anImageOrientationPatient));
                theDDO.replaceVR(VRProxy.getVR(theDDO, 0x00200052, aFrameOfRefUID));
                theDDO.replaceVR(VRProxy.getVR(theDDO, 0x00280030, anImagePixelSpacing));
            }
        } else {
            // A null window leaves the DICOM object without position, orientation,
            // frame-of-reference or spacing tags.
            itsLogger.warn("Invalid rendering control");
        }
    }
}
