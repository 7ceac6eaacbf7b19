package com.torvodor.viewer.container;

import com.torvodor.decompression.Renderable;
import com.torvodor.imageprocessor.IntelligentZoomHandler;
import com.torvodor.renderer.presentation.CADMarkingSummary;
import com.torvodor.renderer.presentation.DICOMOverlay;
import com.torvodor.renderer.presentation.IPSOverlayInterface;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.renderer.presentation.PresentationStateUtils;
import com.torvodor.renderer.presentation.ZoomPan;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.ImageFrame;
import com.torvodor.study.model.Study;
import com.torvodor.study.query.patient.MasterIDFetchUICallback;
import com.torvodor.study.query.patient.MasterIDManager;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.model.ImageRequestListener;
import com.torvodor.viewer.render.HeavyweightRenderWindow;
import com.torvodor.viewer.render.LightweightRenderWindow;
import com.torvodor.viewer.render.RenderWindow;
import com.torvodor.viewer.util.MammoUtils;
import com.torvodor.viewer.util.SwingInvoker;
import com.torvodor.viewer.util.ZoomPanUtilities;
import com.zennerel.util.PatientIDPair;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * The image window component where the actual image is displayed.
 * This component delegates all drawing to a RenderWindow interface.
 */
public class ImageWindow extends DragAndDropWindow implements IPSOverlayInterface {
    private static final Logger m_logger = Logger.getLogger(ImageWindow.class);

    private Study m_study;
    private Image m_image;
    private ImageFrame m_imageFrame;
    /**
     * The PresentationState object for an image, specifically for a multiframe image
     */
    private PresentationState m_psObject;
    private String m_imageLoadError;
    private Object syncLoadError = new Object();

    private RenderWindow m_renderWindow;

    private ImageWindowOverlay m_imageWindowOverlay;

    // last zoom values per axis, -1 until set
    protected float m_fCurrZoomX = -1;
    protected float m_fCurrZoomY = -1;
    private boolean m_bUpdateZoomValues = true;

    private MasterIDFetchUICallback itsMasterIDCallback;

    /**
     * Listens for frame load results and reports failures back on the Swing event thread.
     */
    private class ImageFrameUpdatedHandler implements ImageRequestListener {
        private SetImageModelCompletedHandler itsSetImageModelCompletedHandler = null;

        private boolean isForeignPREnabled() {
            if (m_study != null) {
                List<String> aForeignPresentationList = getStudyManager().getAppliedForeignPresentations(m_study.getStudyInstanceUID());
                // True only when at least one foreign presentation is applied to this study.
                return (aForeignPresentationList != null && aForeignPresentationList.size() > 0);
            }
            return false;
        }

        protected boolean isValidWindowLevel() {

            double aWindowWidth = m_psObject.getWindowWidth();
            double aWindowCenter = m_psObject.getWindowCenter();
            int[] minMaxWindowLevel = getMinMaxWindowLevel();
            if (minMaxWindowLevel != null) {

                // The array holds, in order, minimum width, maximum width, minimum center and
                // maximum center. A null array means no limits, so any window/level passes.
                if (aWindowWidth < minMaxWindowLevel[0]
                        || aWindowWidth > minMaxWindowLevel[1]
                        || aWindowCenter < minMaxWindowLevel[2]
                        || aWindowCenter > minMaxWindowLevel[3]) {
                    // the primary PS Window/Level Parameters are out of range
                    return (false);
                }
            }
            return true;
        }

        @Override
        public void loadError(final String sopInstanceUID, final int frameNumber) {
            final Runnable aRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        System.out.println("IMAGE LOAD ERROR: " + sopInstanceUID + ":" + frameNumber);

                        // The model is cleared before the error is recorded. The finally block
                        // notifies listeners with nulls even if clearing throws.
                        ImageWindow.this.setImageModel(null, 0, null, itsSetImageModelCompletedHandler);

                        synchronized (syncLoadError) {
                            m_imageLoadError = "IMAGE LOAD ERROR: " + sopInstanceUID + ":" + frameNumber;
                        }
                        m_logger.warn(m_imageLoadError);
                    } finally {
                        notifyImageLoadListener(null, null);
                    }

                }
            };
            // The handler runs at once when already on the event thread, otherwise it is queued
            // there.
            if (SwingInvoker.isEventDispatchThread()) {
                aRunnable.run();
            } else {
                SwingInvoker.invokeLater(aRunnable);
            }
        }
    }

    /**
     * The getters below only log when called off the event thread; they still return the field.
     */
    public PresentationState getImageFrameIPS() {
        if (!SwingUtilities.isEventDispatchThread()) {
            m_logger.warn("getImageFrameIPS: not in Swing/AWT Event Thread");
        }
        return m_psObject;
    }

    /**
     * Sets the bounds and recomputes the zoom/pan for the new size.
     */
    @Override
    public void setBounds(int x, int y, int w, int h) {
        if (!SwingUtilities.isEventDispatchThread()) {
            m_logger.warn("setBounds: not in Swing/AWT Event Thread");
        }

        // Captured before super.setBounds so the old size is still available for the ratio and
        // old-center math below.
        Rectangle currentBounds = getBounds(); //get current bounds for computing difference in the square.
        Rectangle aNewBounds = new Rectangle(x, y, w, h);

        //set repaint to false to avoid repaint from this window at every bounds change.
        setRepaintCanvas(false);
        super.setBounds(x, y, w, h);

        // update the font size on the current viewport.
        adjustDICOMOverlayFont();

        if (m_psObject != null && m_imageFrame != null && m_image != null) {
            ZoomPanUtilities.ZoomPanData aZoomPanData = null;
            // Presentation state events are held back while zoom and pan are rewritten. They are
            // re-enabled after the overlay update.
            m_psObject.setEventNotificationRequired(false);
            double zoomFactor = 0.0;
            Renderable aRenderable = m_imageFrame.getRenderable();
            Dimension anImageSize = ZoomPanUtilities.getImageSize(aRenderable.getColumns(), aRenderable.getRows(), m_psObject.getRotation());

            PresentationState.PresentationMode aPresentationMode = m_psObject.getPresentationMode();

            zoomFactor = m_psObject.getZoomFactor();

            ImageViewerContainer imageViewerContainer = getImageViewerContainer();

            // A fresh fit is computed for scale-to-fit, for a zoom that was never set (zero or
            // below), and for magnify while the field-of-view ruler is shown.
            if (aPresentationMode == PresentationState.PresentationMode.SCALE_TO_FIT
                    || zoomFactor <= 0.0
                    || (aPresentationMode == PresentationState.PresentationMode.MAGNIFY
                        && imageViewerContainer.getDisplayFov())) {
                // Intelligent fill is used only for MG series showing an MG image, and never
                // inside a key image window.
                boolean useIntelligentForThisModality = MammoUtils.isModalityMG(m_study.getSeriesModalities()) && !MammoUtils.isNonMGImage(m_image);

                if (useIntelligentForThisModality && !(getSeriesWindow() instanceof SeriesKeyImageWindow)) {
                    aZoomPanData = getBestCenterAndFill(anImageSize, getBounds());
                    m_psObject.setZoomPan(aZoomPanData.getZoom(), aZoomPanData.getPanX(), aZoomPanData.getPanY(), PresentationState.PresentationMode.INTELLIGENT);
                } else {
                    Point panOffset = new Point();
                    float zoom = getFitToScreenZoomFactor(panOffset);
                    m_psObject.setZoomPan(zoom, panOffset.x, panOffset.y, PresentationState.PresentationMode.SCALE_TO_FIT);
                    // Both axes record the fit zoom, so a later magnify resize scales from it
                    // instead of from -1.
                    m_fCurrZoomX = zoom;
                    m_fCurrZoomY = zoom;
                }
            } else if (aPresentationMode == PresentationState.PresentationMode.INTELLIGENT) {
                aZoomPanData = getBestCenterAndFill(anImageSize, getBounds());
                m_psObject.setZoomPan(aZoomPanData.getZoom(), aZoomPanData.getPanX(), aZoomPanData.getPanY(), aPresentationMode);
            } else if (aPresentationMode == PresentationState.PresentationMode.SYNCHORINZED_INTELLIGENT_ZOOM) {
                aZoomPanData = getSynchronizedZoomPan(anImageSize, getBounds());
                m_psObject.setZoomPan(aZoomPanData.getZoom(), aZoomPanData.getPanX(), aZoomPanData.getPanY(), aPresentationMode);
            } else {

                // Zero or negative sizes on either the old or new bounds would make the ratios
                // below divide by zero, so no rescale is attempted.
                if (currentBounds.width <= 0 || currentBounds.height <= 0 || aNewBounds.width <= 0 || aNewBounds.height <= 0) {
                    return;
                }

                // Zoom or Magnify has updated, correct pan XY to keep the image center consistent.
                if (m_renderWindow instanceof LightweightRenderWindow || m_renderWindow instanceof HeavyweightRenderWindow) {
                    double m_panX = 0.0;
                    double m_panY = 0.0;
                    double currentZoomValue = 0.0;
                    currentZoomValue = getPresentationState().getZoomFactor();
                    m_panX = getPresentationState().getPanX();
                    m_panY = getPresentationState().getPanY();

                    // The per-axis zoom scales with the window's growth on that axis. Example:
                    // width 400 to 800 gives xRatio 2.0, so an m_fCurrZoomX of 0.5 becomes 1.0.
                    float xRatio = (float) aNewBounds.width / (float) currentBounds.width;
                    float yRatio = (float) aNewBounds.height / (float) currentBounds.height;

                    float bNewZoomX = xRatio * m_fCurrZoomX;
                    float bNewZoomY = yRatio * m_fCurrZoomY;

                    // -1 means no per-axis zoom has been recorded yet, so that axis keeps the
                    // presentation state's current zoom instead of scaling the sentinel.
                    if (m_fCurrZoomX == -1) {
                        bNewZoomX = (float) currentZoomValue;
                    }

                    if (m_fCurrZoomY == -1) {
                        bNewZoomY = (float) currentZoomValue;
                    }

                    double newZoomValue = 0;
                    //Set the smallest value as the new zoom value.
                    if (bNewZoomX <= bNewZoomY) {
                        newZoomValue = bNewZoomX;
                    } else {
                        newZoomValue = bNewZoomY;
                    }

                    // The unclamped per-axis values are stored, so the next resize scales from
                    // them rather than from the 0.1 floor.
                    m_fCurrZoomY = bNewZoomY;
                    m_fCurrZoomX = bNewZoomX;

                    // The zoom never drops below 0.1, however far the window shrinks.
                    if (newZoomValue < 0.1) {
                        newZoomValue = 0.10f;
                    }

                    int viewportW = currentBounds.width;
                    int viewportH = currentBounds.height;

                    int[] wh = new int[2];
                    getImageModel().getDimensions(wh);

                    int width = wh[0];
                    int height = wh[1];
                    assert (width > 0);
                    assert (height > 0);
                    // now compute the new center of the image, this is what is to be kept fixed when scaling it up or down.
                    double oldCenterX = viewportW / 2.0 - m_panX;
                    double oldCenterY = viewportH / 2.0 - m_panY;

                    double newCenterX = (oldCenterX * newZoomValue / currentZoomValue);
                    double newCenterY = (oldCenterY * newZoomValue / currentZoomValue);

                    m_panX = -(newCenterX - aNewBounds.width / 2.0);
                    m_panY = -(newCenterY - aNewBounds.height / 2.0);

                    // If the computed zoom/pan fails validation, the view falls back to a plain
                    // fit, and the per-axis zooms are reset to that fit.
                    if (PresentationStateUtils.isValidZoomPan(aNewBounds.getSize(), (int) m_panX, (int) m_panY,
                            newZoomValue, m_psObject.getDisplaySize())) {
                        m_bUpdateZoomValues = false;//blocks zoom value updates while this change is applied.
                        m_psObject.setZoomPan(newZoomValue, (int) m_panX, (int) m_panY, PresentationState.PresentationMode.MAGNIFY);
                        m_logger.debug("newzoom: " + newZoomValue + "from PS: " + m_psObject.getZoomFactor());
                        m_bUpdateZoomValues = true;//other notifications can be handled if required.
                    } else {
                        m_logger.warn("Invalid Zoom and Pan values found Zoom:" + newZoomValue + " PanX: " + m_panX + " PanY: " + m_panY);
                        m_logger.warn("Applying center and fill mode due to invalid zoom/pan values.");
                        Point panOffset = new Point();
                        float zoom = getFitToScreenZoomFactor(panOffset);
                        m_psObject.setZoomPan(zoom, panOffset.x, panOffset.y, PresentationState.PresentationMode.SCALE_TO_FIT);
                        m_fCurrZoomX = zoom;
                        m_fCurrZoomY = zoom;
                    }

                    // Hide and show Field of View ruler, used by Magnify control box.
                    if (imageViewerContainer.getDisplayFov()) {
                        imageViewerContainer.setDisplayFov(false);
                        imageViewerContainer.setDisplayFov(true);
                    }
                }
            }

            AbstractSeriesWindow aSeriesWindow = getOwner().getOwner();
            // The series title is refreshed only when manipulation applies at series level.
            if (!aSeriesWindow.isImageLevelManipulation()) {
                aSeriesWindow.updateWindowTitle();
            }
            updateImageWindowOverlay();
            // The second argument is false while an image load is still in progress.
            m_psObject.setEventNotificationRequired(true, !isImageLoadInProgress());
        }
        // reset repaint flag, after resize update is completed.
        setRepaintCanvas(true);
        
    }

    @Override
    public void paint(Graphics g) {
        if (!SwingUtilities.isEventDispatchThread()) {
            m_logger.warn("paint: not in Swing/AWT Event Thread");
        }
        super.paint(g);
        if (m_renderWindow != null) {
            if (this.getSeriesWindow() instanceof Series2DWindow && ((Series2DWindow) this.getSeriesWindow()).isAutoScroll()) {
                if (m_renderWindow instanceof LightweightRenderWindow) {
                    ((LightweightRenderWindow) m_renderWindow).setPresentationState(m_psObject, this);
                } else if (m_renderWindow instanceof HeavyweightRenderWindow) {
                    ((HeavyweightRenderWindow) m_renderWindow).setPresentationState(m_psObject, this, "ImageWindowPaint");
                }
            }

            // NOTE: must come after the call to setPresentationState().
            m_renderWindow.getComponent().repaint();
        }
    }

    @Override
    public Image getImageModel() {
        if (!SwingUtilities.isEventDispatchThread()) {
            m_logger.warn("getImageModel: not in Swing/AWT Event Thread");
        }
        return m_image;
    }

    public ImageFrame getImageFrameModel() {
        if (!SwingUtilities.isEventDispatchThread()) {
            m_logger.warn("getImageFrameModel: not in Swing/AWT Event Thread");
        }
        return m_imageFrame;
    }

    public PresentationState getPresentationState() {
        if (!SwingUtilities.isEventDispatchThread()) {
            m_logger.warn("getImageFrameIPS: not in Swing/AWT Event Thread");
        }
        return (m_psObject);
    }

    private PatientIDPair getMasterID(Study study, DICOMOverlay overlay, boolean theFullOverlay, String theModality) {

        // Any pending fetch is cancelled, so a late result cannot refresh an overlay that has
        // since been replaced.
        if (itsMasterIDCallback != null) {
            itsMasterIDCallback.cancel();
        }

        // When the master ID arrives, the callback reloads annotations on this overlay with the
        // same full-overlay flag and modality.
        itsMasterIDCallback = new MasterIDFetchUICallback((pair) -> overlay.refreshAnnotations(theFullOverlay, theModality, pair));

        return MasterIDManager.getMasterID(study, itsMasterIDCallback);

    }

    @Override
    public void setDICOMOverlayVisible(boolean value) {
        if (!SwingUtilities.isEventDispatchThread()) {
            m_logger.warn("setDICOMOverlay: not in Swing/AWT Event Thread");
        }
        if (m_psObject != null) {
            // A new overlay is built on every call, replacing any previous one on the presentation
            // state.
            DICOMOverlay dOverlay = new DICOMOverlay(this);
            m_psObject.setDICOMOverlay(dOverlay);

            Study aStudy = m_image.getOwner().getOwner();

            PatientIDPair masterID = getMasterID(aStudy, dOverlay, value, m_image.getOwner().getModality());

            // at this point masterID can and most likely is null, but we will load whatever information we know now and update later
            dOverlay.setMasterID(masterID);

            boolean aHasAnnotations = dOverlay.loadAnnotations(value, m_image.getOwner().getModality(), masterID);

            adjustDICOMOverlayFont();
            // With no annotations the overlay is switched off. Otherwise it is reoriented to the
            // current rotation and flip before being shown.
            if (!aHasAnnotations) {
                m_psObject.setUseDICOMOverlay(false);
            } else {
                dOverlay.reorientDICOMOverlay(m_psObject.getRotation(), m_psObject.isFlipHorizontal(), this);
                // When the flag is already on, listeners are told by name instead of through the
                // setter.
                if (!m_psObject.isUseDICOMOverlay()) {
                    m_psObject.setUseDICOMOverlay(true);
                } else {
                    m_psObject.notifyListeners("UseDicomOverlay");
                }
            }
        }

    }

    private void adjustDICOMOverlayFont() {
        if (m_psObject != null) {
            // -1 marks that the screen height has not been fetched, so it is read at most once for
            // both overlays.
            int screenHeight = -1;
            // update the font size on the overlay.
            DICOMOverlay aDICOMOverlay = m_psObject.getDICOMOverlay(this);
            if (aDICOMOverlay != null) {
                screenHeight = getCurrentScreenHeight();
                aDICOMOverlay.adjustOverlayFontViewport(screenHeight);
            }
            // update the font size on the Marking Summary.
            CADMarkingSummary aCADMarkingSummary = m_psObject.getCADMarkingSummary(null);
            if (aCADMarkingSummary != null) {
                if (screenHeight < 0) {
                    screenHeight = getCurrentScreenHeight();
                }
                aCADMarkingSummary.adjustOverlayFontViewport(screenHeight);
            }

        }

    }

    public void setDICOM6000OverlayVisible(boolean value) {
        if (!SwingUtilities.isEventDispatchThread()) {
            m_logger.warn("setDICOM6000Overlay: not in Swing/AWT Event Thread");
        }
        if (m_psObject != null) {
            m_psObject.setDICOM6000OverlayVisisble(value);
        }
    }

    @Override
    public boolean isSlicePositionIndicatorVisible() {
        if (getOwner() == null || getOwner().getOwner() == null) {
            return false;
        }
        return (getOwner().getOwner().isSlicePositionIndicatorVisible());
    }

    public void applyColorMap(boolean bApply) {
        presentationStateChanged(m_psObject, true, "ColorMap");
    }

    /**
     * Sets the icon burned into the image window overlay at the given position.
     */
    public void setAutoscrollIcon(java.awt.Image theImage, int x, int y) {
        if (!SwingUtilities.isEventDispatchThread()) {
            m_logger.warn("java.awt.Image theImage, int x, int y: not in Swing/AWT Event Thread");
        }
        m_imageWindowOverlay.setBurnedInIcon(theImage, x, y);
        forceRepaint();
    }

    /**
     * Same fit zoom, with the centering pan offset discarded.
     */
    public float getFitToScreenZoomFactor() {
        return getFitToScreenZoomFactor(new Point());
    }

    public float getFitToScreenZoomFactor(Point panOffset) {
        if (!SwingUtilities.isEventDispatchThread()) {
            m_logger.warn("getFitToScreenZoomFactor: not in Swing/AWT Event Thread");
        }
        if (m_image != null && m_imageFrame != null) {
            Renderable aRenderable = m_imageFrame.getRenderable();
            int imageWidth = aRenderable.getColumns();
            int imageHeight = aRenderable.getRows();
            if (m_psObject != null && m_psObject.isInitialized()) {
                // At 90 and 270 degrees the displayed width is the image's row count, so the axes
                // are swapped before the ratios.
                if (m_psObject.getRotation() == 90 || m_psObject.getRotation() == 270) {
                    // swap the dimensions for rotated images
                    int temp = imageWidth;
                    imageWidth = imageHeight;
                    imageHeight = temp;
                }
            }

            int screenWidth = getWidth();
            int screenHeight = getHeight();
            if (screenWidth != 0 && screenHeight != 0) {
                float widthRatio = screenWidth / (float) imageWidth;
                float heightRatio = screenHeight / (float) imageHeight;
                // The smaller ratio fits the whole image. Example: a 3000x4000 image in an 800x600
                // window gives 0.2667 and 0.15, so zoom is 0.15. The pan centers the image: x =
                // -(int)((450 - 800) / 2 + 0.5) = 174, y = 0.
                float optimalRatio = Math.min(widthRatio, heightRatio);

                if (panOffset != null) {
                    panOffset.x = -(int) ((imageWidth * optimalRatio - screenWidth) / 2.0f + 0.5f);
                    panOffset.y = -(int) ((imageHeight * optimalRatio - screenHeight) / 2.0f + 0.5f);
                }

                return (optimalRatio);
            } else {
                m_logger.debug("getFitToScreenZoomFactor: invalid screen sizes");
            }
        } else {
            m_logger.info("getFitToScreenZoomFactor: no image/frame objects set yet, using default pan/zoom.");
        }
        // Without an image, a frame or a nonzero window size, the fit is zoom 1 with zero pan.
        if (panOffset != null) {
            panOffset.x = 0;
            panOffset.y = 0;
        }
        return 1;
    }

    private ZoomPanUtilities.ZoomPanData getBestCenterAndFill(Dimension theImageSize, Rectangle theImageWindow) {
        ZoomPanUtilities.ZoomPanData aZoomPanData = null;
        // Only MG studies try intelligent fill. Any other modality, or any Throwable during the
        // attempt, falls back to plain center-and-fill.
        if (MammoUtils.isModalityMG(m_study.getSeriesModalities())) {
            try {
                ZoomPanUtilities.ZoomPanData aCFZoomPanData = ZoomPanUtilities.getZoomPanCenterAndFill(theImageSize, getBounds());

                // Intelligent zoom is tried only when tissue region detection succeeded. A missing
                // result or a zoom of zero or below keeps center-and-fill zoom with a fixed pan
                // offset.
                if (getImageModel().isTissueRegionDetectionSucceded()) {
                    aZoomPanData = ZoomPanUtilities.getZoomPanIntelligent(aCFZoomPanData, this);
                }

                if (aZoomPanData == null || aZoomPanData.getZoom() <= 0) {
                    aZoomPanData = aCFZoomPanData;
                    Point aPanOffset = new Point();
                    float aZoomFactor = (float) aZoomPanData.getZoom();
                    IntelligentZoomHandler.findFixedZoomPanoffset(aZoomFactor, this, aPanOffset);
                    aZoomPanData.setPanX(aPanOffset.x);
                    aZoomPanData.setPanY(aPanOffset.y);
                }
                return aZoomPanData;
            } catch (Throwable t) {
                m_logger.warn("Unknown Exception in getBestCenterAndFill.", t);
            }
        }

        aZoomPanData = ZoomPanUtilities.getZoomPanCenterAndFill(theImageSize, getBounds());
        return aZoomPanData;
    }

    /*
     Set Zoom and Pan value from GSPS.
     */
    protected void updatePanValueFromGSPS(PresentationState thePSObject, Image theImage, ImageFrame theImageFrame) {
        // The current component size is used as the viewport.
        updatePanValueFromGSPS(thePSObject, theImage, theImageFrame, getSize());
    }

    protected void updatePanValueFromGSPS(PresentationState thePSObject, Image theImage, ImageFrame theImageFrame, Dimension theSizeOfViewport) {
        ZoomPan aZoomPan = thePSObject.getZoomPan();
        //Check for values to restore from the GSPS and re-compute Pan XY to adjust Pan for different Zoom Factor.
        if (thePSObject.hasValuesToResoreFromGSPS() && !thePSObject.isOldGSPS()) {
            //First get the actual dimension of underlying window.
        	AbstractSeriesWindow anOwner = getOwner().getOwner();
            // Stays null when the owner is neither a 2D series window nor a key image window.
            Dimension aCalculatedImageWindowDimension = null;
            if (anOwner instanceof Series2DWindow) {
                aCalculatedImageWindowDimension = ((Series2DWindow) anOwner).getComputedImageWindowSize();
            } else if (anOwner instanceof SeriesKeyImageWindow) {
                aCalculatedImageWindowDimension = ((SeriesKeyImageWindow) anOwner).getComputedImageWindowSize();
            }

            //Check and set width and height or displaysize.
            Dimension aDisplaySize = thePSObject.getImageSize();
            Renderable aRenderable = theImageFrame.getRenderable();
            // The stored image size is corrected to the frame's columns and rows before any pan is
            // derived from the corner points.
            if ((aRenderable.getColumns() != aDisplaySize.getWidth()) || (aRenderable.getRows() != aDisplaySize.getHeight())) {
                aDisplaySize = new Dimension(aRenderable.getColumns(), aRenderable.getRows());
                thePSObject.setImageSize(aDisplaySize.width, aDisplaySize.height);
            }
            //Get the Top Left hand corner information:
            Point aTopLeftHandCorner = thePSObject.getTopLeftHandCorner();

            // For this GSPS kind, pan comes from the top left corner and the viewport. The other
            // kind fits both corners into the computed window size and always takes that zoom.
            if (thePSObject.isTorvodorGSPS()) {
                ZoomPanUtilities.ZoomPanData aZoomPanData = ZoomPanUtilities.getPanXYFromTLHC(aTopLeftHandCorner, thePSObject, theSizeOfViewport);
                aZoomPan.setPan(aZoomPanData.getPanX(), aZoomPanData.getPanY());

                //Only in magnify mode the zoom from the top left hand corner is applied.
                if (thePSObject.getPresentationMode() == PresentationState.PresentationMode.MAGNIFY) {
                    aZoomPan.setZoom(aZoomPanData.getZoom());
                }
            } else {
                //Otherwise calculate the Pan by the combined Zoom Factor.
                ZoomPanUtilities.ZoomPanData aZoomPanCenterAndFill = ZoomPanUtilities.getZoomPanCenterAndFill(aTopLeftHandCorner,
                        thePSObject.getBottomRightHandCorner(),
                        thePSObject, aCalculatedImageWindowDimension);
                aZoomPan.setPan(aZoomPanCenterAndFill.getPanX(), aZoomPanCenterAndFill.getPanY());

                aZoomPan.setZoom(aZoomPanCenterAndFill.getZoom());
            }
            thePSObject.clearGSPSValuesToResore();
        }
    }
}
