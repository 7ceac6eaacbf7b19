package com.torvodor.viewer.container;
import com.torvodor.decompression.Renderable;
import com.torvodor.imageprocessor.BodyPartRegion;
import com.torvodor.presentation.usregions.USRegionsUtility;
import com.torvodor.renderer.AMBufferRenderer;
import com.torvodor.renderer.RenderingPerformanceDataCollector;
import com.torvodor.renderer.presentation.IPSOverlayInterface;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.ImageFrame;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.study.model.StudyEvent;
import com.torvodor.util.StopWatch;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.command.image.WindowLevelMenu;
import com.torvodor.viewer.model.ImageRequestListener;
import com.torvodor.viewer.render.RenderWindow;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.util.MammoUtils;
import com.torvodor.viewer.util.ToolTipTimer;
import com.torvodor.viewer.util.ZoomPanUtilities;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.HashMap;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * This class implements the part of the 2D image rendering functionality.
 */
public class ImageWindow extends DragAndDropWindow implements IPSOverlayInterface {

    private static final Logger m_logger = Logger.getLogger(ImageWindow.class);
    private Study m_study;
    private Series m_series;
    private Image m_image;
    private ImageFrame m_imageFrame;
    private PresentationState m_psObject;
    private ImageFrameUpdatedHandler m_imageFrameUpdateHandler;
    private boolean m_imageLoadingInProgress;
    private AbstractSeriesWindow m_seriesWindow;
    private RenderWindowHotspot m_renderWindowHotspot = null;
    private RenderWindow m_renderWindow;
    private ImageWindowOverlay m_imageWindowOverlay;
    private boolean m_userPromptedToCalibrateImage = false;
    protected float m_fCurrZoomX = -1.0F;
    protected float m_fCurrZoomY = -1.0F;
    private boolean m_bUpdateZoomValues = true;
    private boolean itsRenderingErrorMessageDisplayed = false;
    private boolean itsWindowLevelErrorMessageDisplayed = false;
    private String itsRequestedImageFrameKey;
    private HashMap<String, Long> itsImageFrameLoadRequestStartTimeHolder;
    private volatile boolean deferDisplayingOverlays = false;

    /**
     * Shows a tool tip while the mouse is over the warning indicator hot spot.
     */
    private class RenderWindowHotspot extends MouseMotionAdapter {
        /**
         * The tool tip area spans x 28 to 41 and y 52 to 65 of the render component.
         */
        Rectangle m_hotSpot = new Rectangle(28, 52, 14, 14);
        ToolTipTimer ttt = new ToolTipTimer("SOME TEXT");

        public RenderWindowHotspot() {}

        @Override
        public void mouseMoved(MouseEvent e) {
            if (m_hotSpot.contains(e.getPoint())) {
                ttt.overComponent(true);
            } else {
                ttt.overComponent(false);
            }
        }
    }
    private RenderingPerformanceDataCollector.PerformanceCounter itsUpdatedMethodCounter;
    private IDPerformanceDataCollector itsIDPerformanceDataCollector;

    /**
     * Class to process image frame update events.
     */
    private class ImageFrameUpdatedHandler implements ImageRequestListener {

        // handler which gets called back after the image model is set in this object and completly rendered.
        private SetImageModelCompletedHandler itsSetImageModelCompletedHandler;

        // The model is not updated from the server or aldready client unregisterred from the model
        private volatile boolean itsUpdatedOrUnregisterred = false;

        // true if this class has been disposed.
        private volatile boolean disposed = false;

        /**
         * This method updates the associated image.
         */
        public void updated(StudyEvent theEvent) {
            // The handler acts at most once: only type 1 events pass, and only while it is neither
            // already updated nor disposed.
            if (theEvent.getType() != 1 || itsUpdatedOrUnregisterred || disposed) {
                // The image got updated from server or the event is not used.
                return;
            }

            long aTimeTakenToLoadImage = 0;

            // Returns before grabInstance(), so no frame reference is taken on this path.
            if (itsRequestedImageFrameKey == null) {
                m_logger.error("itsRequestedImageFrameKey is null");
                return;
            }

            // Elapsed load time in nanoseconds since the request was recorded. Removing the entry
            // keeps the map from holding finished requests; a missing entry gives 0.
            if (itsImageFrameLoadRequestStartTimeHolder != null) {
                Long aTime = itsImageFrameLoadRequestStartTimeHolder.remove(
                        itsRequestedImageFrameKey);
                if (aTime == null) {
                    aTimeTakenToLoadImage = 0;
                } else {
                    aTimeTakenToLoadImage = System.nanoTime() - aTime.longValue();
                }
            }
            final ImageFrame anImageFrame = theEvent.getImageFrame();
            if (anImageFrame == null) {
                m_logger.error("Image frame is null");
                return;
            }
            // Make a reference for the image frame so that it will not be released
            anImageFrame.grabInstance();
            // Any DICOM instance that is not an Image gives null here.
            final Image anImage = theEvent.getDICOMInstance()
                    instanceof Image
                    ? (Image) theEvent.getDICOMInstance() : null;
            if (anImage == null) {
                m_logger.error("Image is null");
                return;
            }
            // Marks updated is called
            itsUpdatedOrUnregisterred = true;

            if (itsIDPerformanceDataCollector != null) {
                itsIDPerformanceDataCollector.updateDataCollector(anImageFrame.getRenderable(), aTimeTakenToLoadImage);
            }

            Runnable aRunnable = new Runnable() {

                public void run() {
                    // With invokeLater the handler can be disposed between queuing and running.
                    // The grabbed reference is then freed here because the try/finally below is
                    // skipped.
                    if (disposed) {
                        anImageFrame.freeInstance();
                        return;
                    }
                    // Stays true until the render window is given the model, so any return or
                    // exception before that point frees the grabbed reference in the finally
                    // block.
                    boolean aMustReleaseImageFrame = true;
                    try {
                        // Starts time counters
                        startTimer(itsUpdatedMethodCounter);

                        StopWatch stopWatch = new StopWatch(
                                "PROFILE: ImageFrameUpdated event");

                        stopWatch.start();

                        // Returning here still runs the finally block, so the frame is freed, the
                        // completion handler is called and this handler is disposed.
                        if (m_renderWindow == null) {
                            return;
                        }

                        // 2D Manipulators are set on the image model but displying that to screen is deferred
                        // until after the Image Model is fully rendered
                        deferDisplayingOverlays = true; // Defer until all GS, WL, Pan, Zoom, Flip and Rotate is completed

                        m_userPromptedToCalibrateImage = false;

                        // Releases the previous frame's reference before this field takes over the
                        // new one.
                        if (m_imageFrame != null) {
                            m_imageFrame.freeInstance();
                        }
                        m_imageFrame = anImageFrame;

                        // Update the rendering engine with the new image
                        setImage(anImage, anImageFrame.getFrameNumber());

                        m_series = m_image.getOwner();
                        // The rendering error flag is reset only when the study changes, so the
                        // error dialog appears at most once per study. The window/level flag is
                        // reset for every image.
                        if (m_study != m_series.getOwner()) {
                            itsRenderingErrorMessageDisplayed = false;
                        }
                        itsWindowLevelErrorMessageDisplayed = false;
                        m_study = m_series.getOwner();
                        setRenderError(null);

                        // Registers the study of the displayed image with the study manager.
                        getStudyManager().addDisplayedStudyID(m_study.
                                getStudyInstanceUID());

                        if (m_logger.isDebugEnabled()) {
                            String anImageRenderLog = "updated(): ";
                            Study aPrimaryStudy = getStudyManager().
                                    getPrimaryStudy();
                            String aPrimaryStudyUID = aPrimaryStudy.
                                    getStudyInstanceUID();
                            String aStudyUID = m_study.getStudyInstanceUID();

                            if (getStudyManager().isSecondaryViewerMode()) {
                                anImageRenderLog = "Image for Secondary Viewer ";
                            }
                            if (aStudyUID != null && aPrimaryStudyUID != null
                                    && !aPrimaryStudyUID.equals(aStudyUID)) {
                                anImageRenderLog += "Primary Study's Patient: " + aPrimaryStudy.getPatientName() +
                                        " Primary Accession#: " + aPrimaryStudy.getAccessionNumber();
                            }
                            anImageRenderLog += " Patient: " + m_study.getPatientName()
                                    + " Accession#: " + m_study.getAccessionNumber()
                                    + " Series#: " + m_series.getSeriesNumber();
                            anImageRenderLog += " SOP Instance UID : " + m_image.
                                    getServerIndependentSOPInstanceUID() + "-F" + getImageNumberText();
                            m_logger.debug(anImageRenderLog);
                        }
                        // set to false to indicate that the image loading has been completed
                        synchronized (this) {
                            m_imageLoadingInProgress = false;
                        }
                        // if the presentation state is invalid then initialize it with the image size
                        if (!m_psObject.isValidPSObject()) {
                            // Get the Renderable object from the image frame
                            Renderable aRenderable = anImageFrame.getRenderable();
                            // Now set the size of the image (well, really the size to load the image at)
                            m_psObject.setImageSize(aRenderable.getColumns(), aRenderable.getRows());
                            // Now set the valid flag for this presentation state object
                            m_psObject.setValidPSObject(true);
                        }
                        if (m_seriesWindow instanceof Series2DWindow) {
                            try {
                                ((Series2DWindow) m_seriesWindow).
                                        updateCineControlIfMF(m_image);
                            } catch (Exception theException) {
                                m_logger.error("Exception while updating the auto cine frame rate.",
                                        theException);
                            }
                        }
                        // Cleared just before setModel(), so from here the finally block leaves
                        // the reference to m_imageFrame instead of freeing it.
                        aMustReleaseImageFrame = false;
                        assert m_renderWindow != null;
                        m_renderWindow.setModel(anImage, anImageFrame);
                        BodyPartRegion aDetector = null;

                        // Do the body tissue scan for mammography images
                        if (m_series != null && MammoUtils.isMGWorkflowSupported(m_series.getModality())) {
                            // Get the renderable object from the image frame.
                            Renderable aRenderable = getImageFrameModel().getRenderable();

                            // Scanned images skip the tissue scan and get the whole frame as the
                            // region, for example a 2000 x 2500 frame gives bounds (0, 0, 2000,
                            // 2500).
                            if (isManufacturerPACSGEAR() || isDetectorTypeFilm()) {
                                m_logger.info(
                                        "Skipping Body Tissue Scan for scanned images");
                                if (aRenderable != null) {
                                    anImage.setBodyPartRegionBounds(0, 0, aRenderable.getColumns(),
                                            aRenderable.getRows(), m_imageFrame.getFrameNumber());
                                }
                            } else {
                                if (aRenderable != null) {
                                    readBodyPartRegionCoordinatesFromDDO(anImage,
                                            aRenderable.getColumns(),
                                            aRenderable.getRows(), m_imageFrame);
                                }
                            }
                        }
                        m_psObject.setEventNotificationRequired(false);
                        // Removing previously set Probe Annotation object from Previously displayed images
                        m_psObject.removeProbeAnnotation();
                        updatePanValueFromGSPS(m_psObject, anImage, theEvent.getImageFrame());

                        // A presentation state that is not initialized gets a full initialization.
                        // An existing one is kept and only its clamping, zoom/pan, window/level
                        // mode and display area are adjusted.
                        if (!m_psObject.isInitialized()) {
                            initPSObject(anImage, theEvent.getImageFrame(), aDetector);
                        } else {
                            if (m_psObject.isClampWindowLevel()) {
                                // Instead of clamping the window & level to some data type limits,
                                // this preference flag enables one to have initial window width & level values
                                // set to the auto-generated W&L.
                                if (getApplyAutoWLInsteadOfClamp()) {
                                    if (!isValidWindowLevel()) {
                                        m_logger.info("Clamping the invalid wondow and level vallues for best initial display");
                                        AMBufferRenderer aRenderer = getRenderer();
                                        int[] aWLValues = new int[2];
                                        aRenderer.
                                                getAutoGeneratedWindowLevel(aWLValues);
                                        m_psObject.setWindowLevel(aWLValues[0],
                                                aWLValues[1]);
                                    }
                                } else {
                                    m_psObject.clampCurrentWindowLevelValues(ImageWindow.this);
                                }
                            }
                            // A zoom/pan that is not initialized is set up from the frame; an
                            // initialized one is kept or refit below.
                            if (!m_psObject.getZoomPan().isInitialized()) {
                                initZoomFactor(anImageFrame, aDetector);
                            } else {
                                ZoomPanUtilities.ZoomPanData aZoomPanData = null;
                                // Zoom and pan are recomputed from the current bounds only for
                                // this kind of presentation state. They use the image size after
                                // the current rotation, and each mode has its own fit. Other modes
                                // keep the stored zoom and pan.
                                if (m_psObject.isTorvodorGSPS()) {
                                    PresentationState.PresentationMode aPresentationMode = m_psObject.
                                            getPresentationMode();
                                    Renderable aRenderable = m_imageFrame.
                                            getRenderable();
                                    Dimension anImageSize = ZoomPanUtilities.getImageSize(
                                            aRenderable.getColumns(),
                                            aRenderable.getRows(),
                                            m_psObject.getRotation());
                                    if (aPresentationMode == PresentationState.PresentationMode.SCALE_TO_FIT) {
                                        // In this mode(scale to fit), Zoom and pan values are pre-determined
                                        aZoomPanData
                                                = ZoomPanUtilities.getZoomPanCenterAndFill(
                                                anImageSize, getBounds());

                                        m_psObject.setZoomPan(aZoomPanData.
                                                getZoom(), aZoomPanData.
                                                getPanX(), aZoomPanData.
                                                getPanY(),
                                                aPresentationMode);

                                    } else if (aPresentationMode
                                            == PresentationState.PresentationMode.INTELLIGENT) {
                                        aZoomPanData = getBestCenterAndFill(
                                                anImageSize, getBounds());
                                        // Set the values in the Presentation object.
                                        m_psObject.setZoomPan(aZoomPanData.
                                                getZoom(), aZoomPanData.
                                                getPanX(), aZoomPanData.
                                                getPanY(), aPresentationMode);

                                    } else if (aPresentationMode
                                            == PresentationState.PresentationMode.SYNCHORINZED_INTELLIGENT_ZOOM) {
                                        aZoomPanData = getSynchronizedZoomPan(
                                                anImageSize, getBounds());
                                        m_psObject.setZoomPan(aZoomPanData.
                                                getZoom(), aZoomPanData.
                                                getPanX(), aZoomPanData.
                                                getPanY(),
                                                aPresentationMode);
                                    }
                                }
                            }
                            if (m_seriesWindow instanceof Series2DWindow) {
                                // If series window mode is system generated WL, then set the window level for current image.
                                if (((Series2DWindow) m_seriesWindow).
                                        isInSystemGeneratedWLMode()) {
                                    setSystemGeneratedDefaultWL();
                                    ((Series2DWindow) m_seriesWindow).
                                            setSelectedWindowLevelPresetName(
                                                    WindowLevelMenu.SYSTEMGENERATEDWL + "_");
                                } else if (((Series2DWindow) m_seriesWindow).
                                        isInAutoWLMode()) {
                                    setAutoGeneratedWL();
                                    ((Series2DWindow) m_seriesWindow).
                                            setSelectedWindowLevelPresetName(
                                                    WindowLevelMenu.AUTOWL);
                                }
                            }
                            // Make sure the presentation state's source display area matches the image size. If not, fix the display
                            Dimension aDisplaySize = m_psObject.getDisplayArea().
                                    getSize();
                            final Renderable aRenderable = anImageFrame.
                                    getRenderable();
                            // A display area whose size differs from the frame is reset to the
                            // frame size and keeps its pan origin. For example, a 512 x 512 frame
                            // with a 256 x 256 area becomes (panX, panY, 512, 512).
                            if (aRenderable.getColumns() != aDisplaySize.
                                    getWidth()
                                    || aRenderable.getRows() != aDisplaySize.
                                    getHeight()) {
                                m_logger.warn("Wrong display found in the Presetationstate object.");
                                m_psObject.setDisplayArea(m_psObject.getPanX(),
                                        m_psObject.getPanY(),
                                        aRenderable.getColumns(),
                                        aRenderable.getRows());
                            }
                        }

                        // Handle type US:
                        if (getImageModel() != null && getImageModel().getOwner() != null && "US".equals(getImageModel().getOwner().getModality())) {
                            USRegionsUtility.updateUSRegions(m_psObject, getImageModel());
                        }
                        if (isCADMarkingsVisible() && getImageModel() != null && getImageModel().getOwner() != null
                                && MammoUtils.isMGWorkflowSupported(
                                getImageModel().getOwner().getModality())
                                && getImageModel().getCADMarkingsAndFindings() != null) {
                            // Add the markings
                            updateCADMarkings();
                        }

                        getOwner().getOwner().updateCrossReferenceLine(
                                ImageWindow.this, false);
                        getOwner().getOwner().updateSlicePositionIndicator(
                                ImageWindow.this);

                        // Determine whether we need a warning indicator...
                        Study studyModel = m_seriesWindow.getOwner().getOwner().
                                getStudy();
                        boolean drawWarning = isWarningIndicatorRequired();

                        if (studyModel != null && m_study != null) {

                            // We have a warning indicator if this changed
                            if ((!m_study.equals(studyModel)
                                    && (getWindowNumber() == 0 || (ImageWindow.this instanceof KeyImageWindow)))
                                    || getOwner().getOwner().getOwner().getOwner().
                                    displayFloatableForeignStudyIndicator()) {
                                drawWarning = true;

                                // At most one hotspot listener is attached. It is created once and
                                // removed when the studies match again.
                                if (m_renderWindowHotspot == null) {
                                    m_renderWindowHotspot = new RenderWindowHotspot();
                                    if (m_renderWindow != null) {
                                        m_renderWindow.getComponent().
                                                addMouseMotionListener(m_renderWindowHotspot);
                                    }
                                }
                            } else {
                                // They are the same now ...
                                if (m_renderWindowHotspot != null) {
                                    if (m_renderWindow != null) {
                                        m_renderWindow.getComponent().
                                                removeMouseMotionListener(m_renderWindowHotspot);
                                    }
                                    m_renderWindowHotspot = null;
                                }
                            }
                        }

                        m_imageWindowOverlay.setWarningIndicator(drawWarning);

                        // A pending series-level manipulation request is consumed once, and the
                        // series window is switched out of image-level manipulation.
                        synchronized (this) {
                            if (m_psObject != null
                                    && hasPendingSeriesLevelManipulationRequest()) {
                                setPendingSeriesLevelManipulationRequest(false);
                                if (m_seriesWindow instanceof Series2DWindow) {
                                    ((Series2DWindow) m_seriesWindow).
                                            setImageLevelManipulation(false);
                                }
                            }
                        }

                        // Toggle the field of view display so that it is refreshed for the new image.
                        if (m_seriesWindow instanceof Series2DWindow) {
                            try {
                                ImageViewerContainer imageViewerContainer = getOwner().getOwner().getOwner().getOwner().getOwner().getOwner().getOwner();
                                // Switching the field of view display off and on forces it to
                                // refresh for the new image. Nothing happens when it is off.
                                if (imageViewerContainer.getDisplayFov()) {
                                    imageViewerContainer.setDisplayFov(false);
                                    imageViewerContainer.setDisplayFov(true);
                                }
                            } catch (Exception e) {
                                m_logger.warn(
                                        "Unexpected issue obtaining imageViewerContainer.", e);
                            }
                        }

                        // Update the title to reflect the new image frame.
                        if (m_seriesWindow != null) {
                            // The title shows the new frame.
                            m_seriesWindow.updateWindowTitle();
                        }
                        if (isForeignPREnabled()) {
                            // The cached zoom is updated only when both cached values differ from
                            // the presentation state's zoom and updates are allowed.
                            if (m_fCurrZoomX != m_psObject.getZoomFactor() && m_fCurrZoomY != m_psObject.getZoomFactor()
                                    && m_bUpdateZoomValues) {
                                m_fCurrZoomX = (float) m_psObject.getZoomFactor();
                                m_fCurrZoomY = (float) m_psObject.getZoomFactor();
                            }
                            if (m_renderWindow != null) {
                                // Setting the bounds to their current values makes the window lay
                                // out again with the new zoom.
                                Rectangle aBounds = getBounds();
                                setBounds(aBounds.x, aBounds.y, aBounds.width,
                                        aBounds.height);
                            }
                        }
                        // Cleared before forceRepaint() so the repaint draws the overlays for the
                        // fully set up image.
                        deferDisplayingOverlays = false; // We can re-enable overlaying now
                        forceRepaint();
                        // The study manager is told the load request is done only after the
                        // repaint has been requested.
                        getStudyManager().imageLoadRequestProcessed();
                        if (m_logger.isDebugEnabled()) {
                            m_logger.debug(stopWatch.formatTime(" total time"));
                        }
                    } catch (Throwable t) {
                        m_logger.error("Exception occurred during loading of native image", t);
                        // Use the boolean flag to display the message one time only.
                        if (!itsRenderingErrorMessageDisplayed) {
                            m_logger.error(
                                    "Unable to render images for diagnostic viewing.\n"
                                    + "Please contact your PACS Administrator to obtain log files for TORVODOR.");
                            itsRenderingErrorMessageDisplayed = true;
                            SynthDialog.showMessageDialogInEventThread(
                                    "Unable to render images for diagnostic viewing.\n"
                                    + "Please contact your PACS Administrator",
                                    "Image Rendering Exception", JOptionPane.ERROR_MESSAGE);
                        }
                    } finally {
                        deferDisplayingOverlays = false; // We can re-enable overlaying now
                        // The completion handler is called on every path through run(), including
                        // early return and exceptions. Its own exceptions are caught so the
                        // cleanup after it still happens.
                        if (itsSetImageModelCompletedHandler != null
                                && theEvent.getType() == 1) {
                            try {
                                itsSetImageModelCompletedHandler.completed(anImage, anImageFrame);
                            } catch (Exception anException) {
                                m_logger.error("Caught unhandled exception from "
                                        + "SetImageModelCompletedHandler", anException);
                            }
                        }
                        //Remove the current object from the listener
                        if (m_imageFrameUpdateHandler != null) {
                            m_imageFrameUpdateHandler.dispose();
                            m_imageFrameUpdateHandler = null;
                        }
                        // Should release the reference to the image frame 
                        if (aMustReleaseImageFrame) {
                            anImageFrame.freeInstance();
                        }
                    }
                    // Stops time counters
                    stopTimer(itsUpdatedMethodCounter, "updated");
                }
            };
            // Swing state is touched only on the event dispatch thread, so the work runs inline
            // there and is queued from any other thread.
            if (SwingUtilities.isEventDispatchThread()) {
                aRunnable.run();
            } else {
                if (m_logger.isDebugEnabled()) {
                    m_logger.debug("image load callback " + anImage.
                            getServerIndependentSOPInstanceUID() + "-" + anImageFrame.getFrameNumber());
                }
                SwingUtilities.invokeLater(aRunnable);
            }
        }
    }
}
