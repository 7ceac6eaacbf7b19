package com.torvodor.viewer.container;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.renderer.presentation.Annotation;
import com.torvodor.renderer.presentation.Binocular;
import com.torvodor.renderer.presentation.IPSOverlayInterface;
import com.torvodor.renderer.presentation.MagnifyGlass;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.renderer.presentation.ThreeDCursorIcon;
import com.torvodor.renderer.presentation.event.AnnotationAttributeEventListener;
import com.torvodor.renderer.presentation.event.IPSChangeListener;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.ImageFrame;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.study.query.patient.MasterIDFetchUICallback;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.imageop.WindowLevelImageOperation;
import com.torvodor.viewer.render.HeavyweightRenderWindow;
import com.torvodor.viewer.render.LightweightRenderWindow;
import com.torvodor.viewer.render.NullCanvasRenderWindow;
import com.torvodor.viewer.render.NullJPanelRenderWindow;
import com.torvodor.viewer.render.RenderWindow;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.patdashboard.StudyPanel;
import com.torvodor.viewer.util.MammoUtils;
import com.torvodor.viewer.util.ToolTipTimer;
import com.zennerel.performance.PerformanceMetrics;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

import org.apache.log4j.Logger;

/**
 * An Image window represents an image within a series. It supports the Image
 * Information Overlay as well.
 */
public class ImageWindow extends DragAndDropWindow implements
        IPSOverlayInterface {
    private class RenderWindowHotspot extends MouseMotionAdapter {
        /**
         * A 14 by 14 hotspot at (28, 52) in the render component's coordinates. The tooltip is
         * shown only while the pointer is inside it.
         */
        Rectangle m_hotSpot = new Rectangle(28, 52, 14, 14);
        ToolTipTimer ttt = new ToolTipTimer("SOME TEXT");

        public RenderWindowHotspot() {

        }

        public void mouseMoved(MouseEvent e) {
            if (m_hotSpot.contains(e.getPoint())) {
                ttt.overComponent(true);
            } else {
                ttt.overComponent(false);
            }
        }
    }

    /**
     * Listener that repaints the presentation state when the three D cursor
     * annotation changes.
     */

    private class ThreeDCursorAnnotationChangeListener implements
            AnnotationAttributeEventListener {
        public void annotationAttributeChanged(Annotation theSrcAnnotation,
                String theActionName) {

            // Cursor changes that arrive while a load is pending are dropped instead of repainting
            // a half-loaded frame.
            if (!isImageLoadInProgress()) {
                presentationStateChanged(m_psObject, true, "ThreeDCursor");
            }
        }
    }

    private IPSAttributeListener itsIPSListener = new IPSAttributeListener();

    public interface ImageLoadComplete {
        void imageLoaded(Image image, ImageFrame imageFrame);
    }

    private static final long serialVersionUID = -6058674140337716590L;
    private static final Logger m_logger = Logger.getLogger(ImageWindow.class);
    private com.torvodor.study.model.Study m_study;
    private com.torvodor.study.model.Series m_series;
    private com.torvodor.study.model.Image m_image;

    private int m_imageFrameNumber;
    private int m_imageFrameNumberRequested;
    private com.torvodor.study.model.ImageFrame m_imageFrame;

    private com.torvodor.renderer.presentation.PresentationState m_psObject;
    private boolean m_psObjectDisposing = false;

    private ImageLoadComplete m_imageLoadComplete;
    private ImageFrameUpdatedHandler m_imageFrameUpdateHandler;

    private String m_imageLoadError;
    private Object syncLoadError = new Object();
    private boolean m_loggedImageLoadError = false;
    private boolean m_imageLoadingInProgress;

    private AbstractSeriesWindow m_seriesWindow;
    private ImageWindowManager m_owner;
    private RenderWindowHotspot m_renderWindowHotspot = null;
    private MouseListener m_selectedPanelMouseListener = null;
    private SelectedPanel.SelectionListener m_selectionListener;

    private RenderWindow m_renderWindow;
    private RenderWindowEventHandler m_eventHandler;
    private ImageWindowOverlay m_imageWindowOverlay;
    private boolean m_userPromptedToCalibrateImage = false;
    private static String m_defaultWindowType = "heavyweightrenderer";
    protected float m_fCurrZoomX = -1.0f;
    protected float m_fCurrZoomY = -1.0f;
    private boolean m_bUpdateZoomValues = true;
    private boolean itsRenderingErrorMessageDisplayed = false;
    private boolean itsWindowLevelErrorMessageDisplayed = false;
    private String itsRequestedImageFrameKey;
    private HashMap<String, Long> itsImageFrameLoadRequestStartTimeHolder;
    private WindowLevelImageOperation itsPendingWindowLevelOp = null;

    private ThreeDCursorIcon itsThreeDCursorIcon;
    private MagnifyGlass itsMagnifyGlass;
    private Binocular itsBinocular;

    private ThreeDCursorAnnotationChangeListener its3DCursorChangeListener = new ThreeDCursorAnnotationChangeListener();

    private boolean itsRepaintCanvas = true;

    private static final boolean AMR_IRD_USE_DDO = true;
    private static final boolean AMR_IRD_USE_IREAD_MAMMO_ALG = true;

    private boolean itsUnsavedPresentationExistsFlag;
    private boolean itsHasPendingSeriesLevelManipulationRequest = false;

    // Defers displaying IPS overlays.
    private volatile boolean deferDisplayingOverlays = false;

    /**
     * This array lists the properties that will be considered when comparing
     * presentation states between different Images. By comparing the two we can
     * easily indentify whether the current image has persistent changes or not.
     */
    private String itsPersistentChanges[] = { "Zoom Factor", "WindowLevel",
            "Invert", "Annotation", "Sharpen", "Orientation" };

    private final IPSChangeListener m_ipsChangeListener = new IPSChangeListener() {
        public void presentationStateChanged(
                PresentationState presentationState, String actionName) {
            m_logger.debug(id(ImageWindow.this) + " received " + actionName
                    + " notification from " + id(presentationState) + ".");
            ImageWindow.this.presentationStateChanged(presentationState,
                    actionName);
        }
    };

    private MasterIDFetchUICallback itsMasterIDCallback;

    /**
     * Creates a new <code>ImageWindow</code> instance.
     * 
     * @param seriesWindow
     *            series window that holds the image
     * @param parentAndselectionListener
     *            image window selection listener
     * @param imageModel
     *            image model, may represent an image with one or more frames
     * @param viewportNumber
     *            viewport number
     */
    public ImageWindow(AbstractSeriesWindow seriesWindow,
            ImageWindowManager parentAndselectionListener,
            Image imageModel, int viewportNumber) {
        // Starts on frame 0.
        this(seriesWindow, parentAndselectionListener,
                imageModel, 0, viewportNumber);
    }

    /**
     * Creates a new <code>ImageWindow</code> instance.
     * 
     * @param seriesWindow
     *            series window that holds the image
     * @param parentAndselectionListener
     *            image window selection listener
     * @param imageModel
     *            image model, may represent an image with one or more frames
     * @param frameNumber
     *            frame number
     * @param viewportNumber
     *            viewport number
     */
    public ImageWindow(AbstractSeriesWindow seriesWindow,
            ImageWindowManager parentAndselectionListener,
            Image imageModel, int frameNumber, int viewportNumber) {
        m_logger.debug(id(this) + " created for "
                + id(parentAndselectionListener) + ", "
                + id(seriesWindow) + ".");
        if (!SwingUtilities.isEventDispatchThread()) {
            m_logger.warn("ImageWindow  constructor: not in Swing/AWT Event Thread");
        }

        m_owner = parentAndselectionListener;
        setBorder(new LineBorder(new Color(0, 0, 0), 1));
        setBackground(Color.BLACK);

        m_seriesWindow = seriesWindow;
        m_image = imageModel;
        m_imageFrameNumber = frameNumber;

        m_selectionListener = parentAndselectionListener;
        setWindowNumber(viewportNumber);
        m_imageWindowOverlay = new ImageWindowOverlay(this, seriesWindow);
        m_selectedPanelMouseListener = new SelectedPanel.SelectedPanelMouseListener(
                this);

        if (m_selectionListener != null) {
            addSelectionListener(m_selectionListener);
        }
        // The renderer is created before the image model is set, so that the first load has a
        // render window to draw into.
        createRenderer(m_defaultWindowType);

        boolean processedImage = setImageModel(imageModel, frameNumber,
                null, null);

        if (ViewerApplication.isArgumentPresent("automationMode")
                && m_image != null) {
            PerformanceMetrics.getInstance().addViewport(
                    m_owner.getStudyManager().getPrimaryStudyUID(), this);
        }
        assert(processedImage);
        
        if (HeavyweightRenderWindow.MEASURE_EXECUTION_TIME)
            initDataCollectors(); 

        
        addComponentListener(new ComponentListener() {
            public void componentHidden(ComponentEvent theEvent) {
            }

            public void componentMoved(ComponentEvent theEvent) {
            }

            public void componentResized(ComponentEvent theEvent) {

                // Re-applies the current bounds through setBounds, but only while a render window
                // exists.
                if (m_renderWindow != null) {

                    Rectangle aBounds = getBounds();
                    setBounds(aBounds.x, aBounds.y, aBounds.width,
                            aBounds.height);
                }
            }

            public void componentShown(ComponentEvent theEvent) {
            }
        });

    }

    /**
     * Sets the image invert state i.e. inverted or not inverted.
     * 
     * @param isStudyInvert
     *            is inverted or not.
     */
    protected void setImageInvert(boolean isStudyInvert) {
        // Applies only when an owner exists, and changes the study-level presentation state rather
        // than this window's own.
        if (m_owner != null) { // Set for Study
            PresentationState aPresentationStateFromStudyIps = getPresentationStateFromStudyIps();

            if (aPresentationStateFromStudyIps != null) {
                aPresentationStateFromStudyIps.setInvert(isStudyInvert);
            }
        }
    }

    /**
     * Returns the current zoom level of the image at the X axis.
     * 
     * @return current zoom factor at X
     */
    public float getCurrentZoomX() {
        return m_fCurrZoomX;
    }

    /**
     * Returns the current zoom level of the image at the Y axis.
     * 
     * @return current zoom factor at Y
     */
    public float getCurrentZoomY() {
        return m_fCurrZoomY;
    }

    /**
     * Returns the <code>ImageViewerContainer</code> associated with this window
     * 
     * @return ImageViewer Container
     */
    public ImageViewerContainer getImageViewerContainer() {
        // Walks five owner levels up from the series window. Every level must be attached, so this
        // fails once dispose has cleared m_seriesWindow.
        return m_seriesWindow.getOwner().getOwner().getOwner()
                .getOwner().getOwner();
    }

    /**
     * Gets the series window this image window belongs to.
     * 
     * @return <code>SeriesWindow</code> associated with the image window
     */
    public AbstractSeriesWindow getSeriesWindow() {
        return m_seriesWindow;
    }

    /**
     * @return true if image is still loading
     */
    public synchronized boolean isImageLoadInProgress() {
        if (!SwingUtilities.isEventDispatchThread()) {
            m_logger.warn("isImageLoadInProgress: not on main Event thread");
        }
        // A pending ImageLoadComplete callback is what marks a load as in progress.
        // notifyImageLoadListener clears it, so this turns false once the image is painted with
        // notification or the window is purged.
        return m_imageLoadComplete != null;
    }

    /**
     * Takes the listener and clears it under the lock, then calls it outside the lock. This way
     * each registered listener runs at most once, even when a load finishes and a purge race. The
     * callback also runs without holding this window's monitor.
     */
    private void notifyImageLoadListener(Image image, ImageFrame imageFrame) {
        ImageLoadComplete imageLoadListener;
        synchronized (this) {
            imageLoadListener = m_imageLoadComplete;
            m_imageLoadComplete = null;
        }
        if (imageLoadListener != null) {
            imageLoadListener.imageLoaded(image, imageFrame);
        }
    }

    /**
     * @return true if error occurred while rendering
     */
    public boolean isLoadError() {
        boolean isError;
        // Error text has its own lock, separate from this window's monitor, so setting or reading
        // it never waits on a synchronized load-state call.
        synchronized (syncLoadError) {
            isError = (m_imageLoadError != null);
        }
        return isError;
    }

    /**
     * Renders an error message
     * 
     * @param g
     *            graphics context
     */
    public void renderErrorMessage(Graphics g) {
        if (!SwingUtilities.isEventDispatchThread()) {
            m_logger.warn("renderErrorMessage: not in Swing/AWT Event Thread");
        }

        if (!isLoadError()) {
            m_logger
                    .warn("renderErrorMessage: no error exist, returning...");
            return;
        }
        g.clearRect(0, 0, (int) getBounds().getWidth(), (int) getBounds()
                .getHeight());
        Font oldF = g.getFont();
        g.setColor(Color.WHITE);

        Font newF = new Font(oldF.getName(), oldF.getStyle(),

        20);
        g.setFont(newF);
        String errorMessage = null;
        synchronized (syncLoadError) {
            errorMessage = m_imageLoadError;
        }
        if (errorMessage != null) {
            // Splits the message at its first colon into two lines drawn at y 30 and y 60. For
            // example "Load failed: file missing" draws "Load failed" and then " file missing",
            // keeping the leading space. A message with no colon is drawn on one line.
            int indexOfColon = errorMessage.indexOf(":");
            if (indexOfColon < 0) {
                g.drawString(errorMessage, 10, 30);
            } else {
                g.drawString(errorMessage.substring(0, indexOfColon), 10, 30);
                g.drawString(errorMessage.substring(indexOfColon + 1), 10, 60);
            }
        }
        // The flag is never cleared in this class. The warning is therefore logged only on the
        // first call that reaches this point.
        if (!m_loggedImageLoadError) {
            m_logger.warn("unable to render ImageFrame: "
                    + m_imageLoadError);
            m_loggedImageLoadError = true;
        }
    }

    /**
     * Sets the render error message to display
     * 
     * @param theRenderError
     *            error message to display
     */
    public void setRenderError(String theRenderError) {
        synchronized (syncLoadError) {
            m_imageLoadError = theRenderError;
        }
    }

    /**
     * Sets image painted. Method also notifies any image load listeners
     * 
     * @param isNotificationRequired
     *            true if notification is required
     */
    public void setImagePainted(boolean isNotificationRequired) {
        StudyManager aStudyManager = getStudyManager();
        ImageViewerContainer anImageViewerContainer = null;

        if (!SwingUtilities.isEventDispatchThread()) {
            m_logger.warn("setImagePainted: not in Swing/AWT Event Thread");
        }

        if (isNotificationRequired) {
            notifyImageLoadListener(m_image, m_imageFrame);

            aStudyManager.setImageViewed(m_image, m_imageFrame);
        }

        boolean isMg = MammoUtils.isModalityMG(aStudyManager
                .getPrimaryStudy().getSeriesModalities());
        if (isMg
                && PreferenceManager
                        .getInstance()
                        .getPreferenceAsBoolean(
                                "showUnviewedImagesAfterLastHpStepMgOnly",
                                true)) {
            getImageViewerContainer().getImageViewerContentPane()

            .getAppToolbar().refreshUI();
        }

        if (m_study != null) {
            anImageViewerContainer = ImageViewerContainer
                    .getImageViewerContainer(m_study.getStudyInstanceUID());
        }

        // Falls back to the container found through the owner chain when the study is unset or has
        // no container registered under its UID.
        if (anImageViewerContainer == null) {
            anImageViewerContainer = getImageViewerContainer();
        }
        StudyWindow aStudyWindow = getOwner()
                .getOwner().getOwner().getOwner();

        if (aStudyWindow != null) {
            StudyPanel aStudyPanel = aStudyWindow.getStudyPanel();

            // Prior thumbnails are built once per study panel. The started flag is set before the
            // call, so later paints skip this block.
            if (aStudyPanel != null
                    && aStudyManager
                            .isShowThumbnailsForComparisonStudies()
                    && !aStudyManager
                            .isScrollMGPriorsSupportConfigured()
                    && !aStudyPanel.isPriorThumbnailsLoadingStarted()) {
                aStudyPanel.setPriorThumbnailsLoadingStarted(true);
                anImageViewerContainer
                        .loadPriorStudiesAndBuildThumbnails(aStudyWindow);
            }
        }

        // A start time of 0 means no time-to-first-image measurement is pending. Resetting it
        // below makes this block run once per start. Buckets are checked from the largest down;
        // for example 12000 ms is logged as MORE_THAN_10.
        long startMillis = ViewerApplication.getStartMillis();
        if ((startMillis != 0) && !aStudyManager.isPatientRecordUpdated()) {
            long totalTime = System.currentTimeMillis() - startMillis;
            if (totalTime > 15000L) {
                m_logger.info("TIME_TO_FIRST_IMAGE_MORE_THAN_15: "
                        + totalTime);
            } else if (totalTime > 10000L) {
                m_logger.info("TIME_TO_FIRST_IMAGE_MORE_THAN_10: "
                        + totalTime);
            } else if (totalTime > 5000L) {
                m_logger.info("TIME_TO_FIRST_IMAGE_MORE_THAN_5: "
                        + totalTime);
            } else {
                m_logger.info("TIME_TO_FIRST_IMAGE: " + totalTime);
            }

            ViewerApplication.resetStartMillis();

            // Loading the patient record starts only after the first image of a timed start has
            // been painted.
            aStudyManager.startLoadingPatientRecord(
                    getImageViewerContainer());

            if(m_image != null) {
                if (!StringUtils.isNullOrEmpty(m_image.getObjectFile())) {
                  m_logger.info("Lossy File Path: " + m_image.getObjectFile());
                }
                if (!StringUtils.isNullOrEmpty(m_image.getLLObjectFile())) {
                    m_logger.info("Lossless File Path: " + m_image.getLLObjectFile());
                }
            }
        }
    }

    /**
     * Refreshes the overlays and repaints, notifying the presentation state
     * change directly if no listener is attached.
     */
    public void forceRepaint() {
        // Overlay updates run with notifications off, so they do not each trigger a repaint. If
        // the IPS change listener is not attached, the change is delivered directly so that the
        // window still repaints.
        if (m_psObject != null) {
            setRepaintCanvas(false);
            m_psObject
                    .setEventNotificationRequired(false);

            setDICOMOverlayVisible(isDICOMOverlayVisible());
            updateImageWindowOverlay();

            m_psObject.setEventNotificationRequired(true);
            if (!m_psObject.hasIPSChangeListener(m_ipsChangeListener)) {
                m_logger
                        .warn("Presentation State is not attached with the listener.");
                presentationStateChanged(m_psObject,
                        "WindowForceRepaint");
            }
            setRepaintCanvas(true);
        }
    }

    public void setSelected(boolean theState) {
        super.setSelected(theState);
    }

    /**
     * Request focus on the render window component.
     * 
     */
    public void grabFocus() {
        if (m_renderWindow != null
                && m_renderWindow.getComponent() instanceof JComponent) {
            ((JComponent) m_renderWindow.getComponent()).grabFocus();
        } else {
            super.grabFocus();
        }
    }

    /**
     * Request input focus on the render component.
     * 
     */
    public boolean requestFocusInWindow() {
        // Returns false while no render window exists, for example after purgeData.
        if (m_renderWindow != null) {
            return m_renderWindow.getComponent()
                    .requestFocusInWindow();
        }

        return false;
    }

    protected void setSelectedState(boolean selectedState) {
        if (!SwingUtilities.isEventDispatchThread()) {
            m_logger.warn("setSelected: not in Swing/AWT Event Thread");
        }
        if (getSeriesWindow() instanceof Series2DWindow) {
            Series2DWindow seriesWindow = (Series2DWindow) getSeriesWindow();
            boolean renderSelectionBorder = false;
            // A selection border is drawn only when the layout has more than one cell, this window
            // is selected, and the series is in image-level manipulation. A key image window
            // simply mirrors the selected state.
            if (seriesWindow.getLayoutModel().getNumCells() > 1) {
                if (selectedState) {
                    if (seriesWindow.isImageLevelManipulation()) {
                        renderSelectionBorder = true;
                    }
                }
            } else {
                renderSelectionBorder = false;
            }
            m_imageWindowOverlay.setSelected(renderSelectionBorder);
        }

        else if (getSeriesWindow() instanceof SeriesKeyImageWindow) {
            m_imageWindowOverlay.setSelected(selectedState);
        }

        if (selectedState) {
            if (getSeriesWindow() instanceof Series2DWindow) {
                ((Series2DWindow) getSeriesWindow())
                        .setSelectedImageWindow(this);
                ((AbstractSeries2DWindow) getSeriesWindow())
                        .setSelected(selectedState);

            } else if (getSeriesWindow() instanceof SeriesKeyImageWindow) {
                ((SeriesKeyImageWindow) getSeriesWindow())
                        .setSelectedImageWindow(this);
                ((SeriesKeyImageWindow) getSeriesWindow())
                        .setSelected(selectedState);
            }
        }
        // The selection-changed event is sent only on selection, and only when the layout has more
        // than one cell.
        if ((getSeriesWindow().getLayoutModel().getNumCells() > 1)
                && selectedState) {
            SelectionChangedSeriesWindowEvent anEvent = getSeriesWindow() == null ? null
                    : new SelectionChangedSeriesWindowEvent(
                            getSeriesWindow(), getSeriesWindow());

            getSeriesWindow().getOwner().notifyListeners(anEvent);
        }
    }

    public void finalize() throws Throwable {
        // A non-null render window here means dispose was never called, so disposal is done from
        // the finalizer as a last resort.
        if (m_renderWindow != null) {
            m_logger
                    .error("finailize called prior to dispose; the design pattern is not followed and could indicate possible memory leaks");
            dispose();
        }
        super.finalize();
    }

    public void dispose() {
        if (!SwingUtilities.isEventDispatchThread()) {
            m_logger.warn("dispose: not on main Event thread");
        }

        m_logger.debug(id(this) + " disposing.");

        // purgeData destroys the renderer, which the assert below relies on. It also reads the
        // series window, so it must run before m_seriesWindow is cleared.
        purgeData();
        if (getSeriesWindow() instanceof SeriesKeyImageWindow)
            ((SeriesKeyImageWindow) getSeriesWindow())
                    .setSelectedImageWindow(null);

        assert (m_renderWindow == null);
        m_selectedPanelMouseListener = null;
        if (m_selectionListener != null) {
            removeSelectionListener(m_selectionListener);
            m_selectionListener = null;
        }
        if (m_imageWindowOverlay != null) {
            m_imageWindowOverlay.dispose();
            m_imageWindowOverlay = null;
        }
        m_seriesWindow = null;
        m_owner = null;

        itsIPSListener = null;
        its3DCursorChangeListener = null;

        super.dispose();
    }

    public void purgeData() {
        if (!SwingUtilities.isEventDispatchThread()) {
            m_logger.warn("purgeData: not in Swing/AWT Event Thread");
        }

        try {
            // get rid of any of our previous allocations
            destroyRenderer();

            if (m_imageFrame != null) {
                m_imageFrame.freeInstance();
                m_imageFrame = null;
            }

            if (m_imageFrameUpdateHandler != null) {
                m_imageFrameUpdateHandler.dispose();
                m_imageFrameUpdateHandler = null;
            }

            setImage(null, 0);
            m_series = null;
            m_study = null;
            setRenderError(null);

            assert (m_psObject == null);
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {

            // Runs in finally so that a waiting load listener is always released, here with null
            // image and frame, even when teardown throws. Otherwise isImageLoadInProgress would
            // keep reporting true for a window that has been purged.
            notifyImageLoadListener(null, null);
        }

    }

    /**
     * Order matters here. The hotspot listener is detached before the renderer is disposed. The
     * component is taken out of this container and the field is nulled afterwards, and the event
     * handler is disposed last. Calling this with no renderer only disposes a leftover event
     * handler.
     */
    protected void destroyRenderer() {
        if (m_renderWindow != null) {
            if (m_renderWindowHotspot != null) {
                m_renderWindow.getComponent()
                        .removeMouseMotionListener(m_renderWindowHotspot);
                m_renderWindowHotspot = null;
            }
            m_renderWindow.dispose();

            m_renderWindow.getComponent().removeMouseListener(
                    m_selectedPanelMouseListener);

            remove(m_renderWindow.getComponent());

            m_renderWindow = null;
        }
        if (m_eventHandler != null) {
            m_eventHandler.dispose();
            m_eventHandler = null;
        }
    }

    /**
     * Any type string that is not one of the three names, compared without regard to case, falls
     * through to the heavyweight renderer. This needs m_imageWindowOverlay and
     * m_selectedPanelMouseListener set beforehand, which is why the constructor creates them
     * first.
     */
    protected void createRenderer(String engineType) {
        if (engineType.equalsIgnoreCase("nulljpanelrenderer")) {
            m_renderWindow = new NullJPanelRenderWindow(this,
                    m_imageWindowOverlay);
        } else if (engineType.equalsIgnoreCase("nullcanvasrenderer")) {
            m_renderWindow = new NullCanvasRenderWindow(this,
                    m_imageWindowOverlay);
        } else if (engineType.equalsIgnoreCase("lightweightrenderer")) {
            m_renderWindow = new LightweightRenderWindow(this,
                    m_imageWindowOverlay);
        } else
            m_renderWindow = new HeavyweightRenderWindow(this,
                    m_imageWindowOverlay);

        add("Center", m_renderWindow.getComponent());
        m_renderWindow.getComponent().addMouseListener(
                m_selectedPanelMouseListener);

        m_eventHandler = new RenderWindowEventHandler(m_seriesWindow,
                this, m_renderWindow.getComponent());
    }

    protected void setHeavyWeightComponentsVisible(boolean isVisible) {

        // Only swaps between lightweight and heavyweight. A null renderer, or a renderer that
        // already matches, is left as it is.
        if (isVisible && m_renderWindow instanceof LightweightRenderWindow) {
            swapRenderer("heavyweightrenderer");
        } else if (!isVisible
                && m_renderWindow instanceof HeavyweightRenderWindow) {

            swapRenderer("lightweightrenderer");
        }
    }

    /**
     * Rebuilds the render window in place. The lightweight renderer is never reloaded. Nothing is
     * reloaded while a load is already running. For the null renderer types the first branch is
     * taken but does nothing.
     */
    private synchronized void swapRenderer(String engineType) {
        if (!SwingUtilities.isEventDispatchThread()) {
            m_logger.warn("isImageLoadInProgress: not on main Event thread");
        }

        destroyRenderer();
        createRenderer(engineType);
        if (engineType.equalsIgnoreCase(("lightweightrenderer"))) {
            return;
        }
        if (m_imageLoadingInProgress) {
            return;
        }
        // Switching to heavyweight reloads the current image at the frame number of the frame
        // already held. If either the image or the frame is missing, it loads an empty model
        // instead, so the new renderer never keeps stale content.
        if ((m_image != null && m_imageFrame != null)
                || !engineType.equals("heavyweightrenderer")) {
            if (engineType.equals("heavyweightrenderer"))
                setImageModel(m_image, m_imageFrame
                        .getFrameNumber(), null, null);
        } else {
            setImageModel(null, 0, null, null);
        }
    }

}
