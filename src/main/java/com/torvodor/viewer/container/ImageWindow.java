/*
 * ImageWindow shows one image frame of a series inside a viewport and keeps the presentation
 * state, the render child component and the overlay in step with it. setImageModel asks the study
 * manager to load a frame. The inner ImageFrameUpdatedHandler receives the frame and moves the
 * work to the Swing event thread. There it binds the frame and its per-frame presentation state
 * from the study IPS through setImage, sets up window/level and zoom/pan, and repaints. Changes to
 * that state arrive through one IPSChangeListener and are pushed into the lightweight or
 * heavyweight render window by presentationStateChanged, which also flags unsaved changes for a
 * fixed set of tags. setBounds refits zoom and pan whenever the size changes, and dispose must run
 * before the window is dropped because it releases the frame reference, the renderer and the
 * listeners. Many methods check for the Swing event thread but only log a warning when called from
 * elsewhere.
 */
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
import com.torvodor.decompression.Renderable;
import com.torvodor.presentation.ImageFrameIPS;
import com.torvodor.presentation.SeriesIPS;
import com.torvodor.presentation.StudyIPS;
import com.torvodor.viewer.model.ImageRequestListener;
import com.torvodor.viewer.util.SwingInvoker;
import com.torvodor.imageprocessor.BodyPartRegion;
import com.torvodor.presentation.usregions.USRegionsUtility;
import com.torvodor.renderer.AMBufferRenderer;
import com.torvodor.renderer.RenderingPerformanceDataCollector;
import com.torvodor.study.model.StudyEvent;
import com.torvodor.util.StopWatch;
import com.torvodor.viewer.command.image.WindowLevelMenu;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.util.ZoomPanUtilities;
import java.awt.Dimension;
import javax.swing.JOptionPane;
import com.torvodor.imageprocessor.IntelligentZoomHandler;
import com.torvodor.renderer.presentation.CADMarkingSummary;
import com.torvodor.renderer.presentation.DICOMOverlay;
import com.torvodor.renderer.presentation.PresentationStateUtils;
import com.torvodor.renderer.presentation.ZoomPan;
import com.torvodor.study.query.patient.MasterIDManager;
import com.zennerel.util.PatientIDPair;
import java.awt.Point;
import java.util.List;
import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.renderer.presentation.WindowLevel;
import com.torvodor.viewer.synth.ui.model.WindowLevelPresetData;
import com.torvodor.viewer.util.BTOUtilities;
import com.torvodor.viewer.util.StudyUtils;
import java.awt.Cursor;
import java.io.InputStream;
import java.io.OutputStream;
import com.torvodor.client.utilities.Point3D;
import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.presentation.CADmarkings.CADMarkingsUtility;
import com.torvodor.presentation.SpineLabeling.ParseUtilities;
import com.torvodor.presentation.SpineLabeling.SpineLabelAnnotation;
import com.torvodor.renderer.presentation.ColorMap;
import com.torvodor.renderer.presentation.ColorPresentationState;
import com.torvodor.renderer.presentation.Orientation;
import com.torvodor.util.PixelSpacing;
import com.torvodor.viewer.command.util.WindowLevelUtils;
import java.awt.Component;
import java.text.DecimalFormat;
import javax.vecmath.Point2d;
import com.torvodor.imageprocessor.QuadrantViewHandler;
import com.torvodor.renderer.TorvodorNativeRenderer;
import com.torvodor.renderer.RendererException;
import com.torvodor.renderer.RendererFatalException;
import com.torvodor.renderer.presentation.GrayscalePresentationState;
import com.torvodor.renderer.presentation.HotLight;
import com.torvodor.renderer.presentation.IPSAttribute;
import com.torvodor.renderer.presentation.IPSAttributeChangeListener;
import com.torvodor.renderer.presentation.MaskROI;
import com.torvodor.viewer.app.ThumbnailManager;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.dicomproxy.DICOMUtils;
import com.torvodor.renderer.AMCanvasRenderer;
import com.torvodor.renderer.presentation.CutLines;
import com.torvodor.util.WindowCenter;
import com.torvodor.util.WindowWidth;
import java.util.Objects;

/**
 * An Image window represents an image within a series. It supports the Image
 * Information Overlay as well.
 */
public class ImageWindow extends DragAndDropWindow implements
        IPSOverlayInterface {

    /**
     * Shows a tool tip while the mouse is over the warning indicator hot spot.
     */
    private class RenderWindowHotspot extends MouseMotionAdapter {
        /**
         * Hot spot area in the render component's coordinates: a 14 by 14 pixel square whose
         * top-left corner is at (28, 52). mouseMoved tests each pointer position against it.
         */
        Rectangle m_hotSpot = new Rectangle(28, 52, 14, 14);
        ToolTipTimer ttt = new ToolTipTimer("SOME TEXT");
        /**
         * constructor
         */
        public RenderWindowHotspot() {

        }

        /**
         * tells the tooltip timer whether the mouse is inside the hotspot.
         *
         * @param e the mouse moved event
         */
        public void mouseMoved(MouseEvent e) {
            // Every move reports the current state, both inside and outside, so the timer learns
            // when the pointer leaves as well as when it enters. Example: a point at (30, 60) lies
            // in the square spanning x 28 to 41 and y 52 to 65, so overComponent(true) is sent;
            // (50, 60) sends false.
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
        /**
         * Called when the 3D cursor icon attached by setThreeDCursor changes. It re-applies the
         * presentation state with a forced repaint under the ThreeDCursor tag, which is not in
         * itsPersistentChanges and so does not flag unsaved changes.
         */
        public void annotationAttributeChanged(Annotation theSrcAnnotation,
                String theActionName) {

            // While a load is pending (a load listener is waiting) the repaint is skipped, because
            // the frame and its presentation state may be replaced when the load finishes.
            if (!isImageLoadInProgress()) {
                presentationStateChanged(m_psObject, true, "ThreeDCursor");
            }
        }
    }

    /**
     * One listener shared by the magnify glass, binocular and hotlight objects; their setters move
     * it from the old tool to the new one, and it forwards each tool's event tag to
     * presentationStateChanged. dispose nulls it.
     */
    private IPSAttributeListener itsIPSListener = new IPSAttributeListener();

	/** This is the ImageLoadComplete listener provided by the client calling setImageModel. It will be notified when the image has finished
	 *  loading.
	 */	
	public interface ImageLoadComplete {
  	  //handler called after image and image frame are loaded
         void imageLoaded(Image image, ImageFrame imageFrame);
    }

    private static final long serialVersionUID = -6058674140337716590L;

    /** logger */
    private static final Logger m_logger = Logger.getLogger(ImageWindow.class);
    /** study containing image */
    private com.torvodor.study.model.Study m_study;
   		
    // Model
    private com.torvodor.study.model.Series m_series;
    /** current image */
    private com.torvodor.study.model.Image m_image;

    /**
     * Frame number last given to setImage. getImageFrameNumber falls back to it while no frame is
     * loaded, and getPresentationStateFromStudyIps uses it to pick the per-frame presentation
     * state.
     */
    private int m_imageFrameNumber;
	/**
	 * Frame number of the outstanding load request. setImage resets it to -1, setImageModel sets
	 * it just before requesting a load, and unregisterListener uses it as the key when it removes
	 * the multiframe listener.
	 */
	private int m_imageFrameNumberRequested;
    /** current image frame */
    private com.torvodor.study.model.ImageFrame m_imageFrame;
    /**
     * The PresentationState object for an image, specifically for a multiframe image
     */
    private com.torvodor.renderer.presentation.PresentationState m_psObject;
    /**
     * Set when the bound state announces predispose; while true every notification from the state
     * is ignored. setImage clears it whenever a different presentation state is bound.
     */
    private boolean m_psObjectDisposing = false;

    /**
     * Listener waiting for the current load. A non-null value is what isImageLoadInProgress
     * reports as a load in progress; notifyImageLoadListener takes and clears it, so each listener
     * is called at most once.
     */
    private ImageLoadComplete m_imageLoadComplete;
    /**
     * Request listener for the frame being loaded. It is replaced on every setImageModel call that
     * loads, and disposed when its frame has been applied or the model is cleared.
     */
    private ImageFrameUpdatedHandler m_imageFrameUpdateHandler;

    /**
     * Error text drawn by renderErrorMessage; null means no error. Reads and writes are guarded by
     * syncLoadError because setters and the paint path may run on different threads.
     */
    private String m_imageLoadError;
    private Object syncLoadError = new Object();
    /**
     * Keeps renderErrorMessage from logging the same error on every paint; setImageModel clears it
     * for each new request.
     */
    private boolean m_loggedImageLoadError = false;
    /**
     * True from the moment a load is requested until the loaded frame is applied; swapRenderer
     * does not reload the image while it is set.
     */
    private boolean m_imageLoadingInProgress;

    /**
     * Owning series window; dispose nulls it, after which methods that dereference it cannot be
     * used.
     */
    private AbstractSeriesWindow m_seriesWindow;
    /**
     * Manager this window belongs to; the constructor also registers it as the selection listener.
     */
    private ImageWindowManager m_owner;
    /**
     * Tooltip listener for the warning indicator. It is added when the image comes from a study
     * other than the series window's study, and removed when they match again or the renderer is
     * destroyed.
     */
    private RenderWindowHotspot m_renderWindowHotspot = null;
    /**
     * Selection mouse listener that createRenderer adds to every render component it builds and
     * destroyRenderer removes again.
     */
    private MouseListener m_selectedPanelMouseListener = null;
    private SelectedPanel.SelectionListener m_selectionListener;
    /** Render Window (child component) */
    private RenderWindow m_renderWindow;
    /**
     * Event handler bound to the current render component; it is rebuilt whenever the renderer is
     * created and disposed along with it.
     */
    private RenderWindowEventHandler m_eventHandler;
    /** Overlay Handler */
    private ImageWindowOverlay m_imageWindowOverlay;


	/** Prevent double-prompting of the user to calibrate an uncalibrated image more than once.
	 * 
	 */
    private boolean m_userPromptedToCalibrateImage = false;
    /**
     * Renderer kind the constructor creates; createRenderer maps any name it does not recognize to
     * the heavyweight renderer.
     */
    private static String m_defaultWindowType = "heavyweightrenderer";

    // last zoom values per axis, -1 until set
    protected float m_fCurrZoomX = -1.0f;
    /**
     * setBounds scales each axis by its own resize ratio, so X and Y can drift apart;
     * presentationStateChanged resets both to the state's zoom when both differ from it.
     */
    protected float m_fCurrZoomY = -1.0f;
    /**
     * Cleared by setBounds only while it applies its own magnify zoom, so presentationStateChanged
     * does not overwrite the per-axis zoom values setBounds has just stored.
     */
    private boolean m_bUpdateZoomValues = true;
    /**
     * Shows the rendering failure dialog once per study: the updated handler sets it after the
     * dialog and clears it when a frame from a different study arrives.
     */
    private boolean itsRenderingErrorMessageDisplayed = false;

    // To avoid showing the same window level error message more than once.
	// If set to true, it indicates that the error message has been
	// displayed.
	private boolean itsWindowLevelErrorMessageDisplayed = false;
    /**
     * Key of the most recent load request, made of SOP instance UID, '@' and frame number; for
     * example UID 1.2.3 and frame 4 give 1.2.3@4. The updated handler uses it to find when the
     * request started.
     */
    private String itsRequestedImageFrameKey;
    /**
     * Request start times from System.nanoTime keyed like itsRequestedImageFrameKey. The map is
     * created on the first request, and an entry is removed when its frame arrives so the load
     * duration can be computed.
     */
    private HashMap<String, Long> itsImageFrameLoadRequestStartTimeHolder;
	/**
	 * Window/level operation to run once, the next time setImage binds a different presentation
	 * state; getAndResetPendingWindowLevelOp reads and clears it under one lock.
	 */
	private WindowLevelImageOperation itsPendingWindowLevelOp = null;

    private ThreeDCursorIcon itsThreeDCursorIcon;
    /**
     * Tool objects attached by their setters. While a tool is attached, itsIPSListener is
     * registered on it; an attached magnify glass also hides annotations in isAnnotationVisible.
     */
    private MagnifyGlass itsMagnifyGlass;
    private Binocular itsBinocular;

    /**
     * Listener registered on the 3D cursor icon by setThreeDCursor; dispose nulls it.
     */
    private ThreeDCursorAnnotationChangeListener its3DCursorChangeListener = new ThreeDCursorAnnotationChangeListener();

    // If set to true, indicates that the actual canvas repaint needs to be performed.
    private boolean itsRepaintCanvas = true;

    private static final boolean AMR_IRD_USE_DDO = true;
    private static final boolean AMR_IRD_USE_IREAD_MAMMO_ALG = true;

    /**
     * Set by presentationStateChanged when a change tag matches itsPersistentChanges; only
     * setUnsavedPresentationExists clears it again.
     */
    private boolean itsUnsavedPresentationExistsFlag;
  	  
	/**
	 * Set from outside through setPendingSeriesLevelManipulationRequest; the next applied frame
	 * clears it and takes a Series2DWindow out of image-level manipulation.
	 */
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

    /**
     * Receives every notification from the bound presentation state. setImage removes this single
     * instance from the old state before adding it to the new one, so the window listens only to
     * the state it currently shows.
     */
    private final IPSChangeListener m_ipsChangeListener = new IPSChangeListener() {
        public void presentationStateChanged(
                PresentationState presentationState, String actionName) {
            m_logger.debug(id(ImageWindow.this) + " received " + actionName
                    + " notification from " + id(presentationState) + ".");
            ImageWindow.this.presentationStateChanged(presentationState,
                    actionName);
        }
    };

    /**
     * Outstanding master ID lookup; getMasterID cancels it before starting a new one, so an answer
     * for an older overlay does not refresh annotations after the overlay has been replaced.
     */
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
        // Delegates with frame 0, the first frame of the image.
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
        // Construction is expected on the Swing event thread; elsewhere it only logs a warning and
        // carries on.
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
        // The overlay must exist before createRenderer runs, because the new render window
        // receives it.
        m_imageWindowOverlay = new ImageWindowOverlay(this, seriesWindow);
        // The selection mouse listener must also exist before createRenderer, which attaches it to
        // the render component.
        m_selectedPanelMouseListener = new SelectedPanel.SelectedPanelMouseListener(
                this);

        if (m_selectionListener != null) {
            addSelectionListener(m_selectionListener);
        }
        // The renderer is built before setImageModel so that a frame applied later has a render
        // window to be handed to.
        createRenderer(m_defaultWindowType);

        // setImageModel runs its setup at once on the event thread or queues it otherwise; in both
        // cases it returns true, so the assertion below holds.
        boolean processedImage = setImageModel(imageModel, frameNumber,
                null, null);

        // In automation mode the viewport is registered for performance metrics under the primary
        // study UID.
        if (ViewerApplication.isArgumentPresent("automationMode")
                && m_image != null) {
            PerformanceMetrics.getInstance().addViewport(
                    m_owner.getStudyManager().getPrimaryStudyUID(), this);
        }
        assert(processedImage);
        
        // Timing counters exist only when the heavyweight renderer's timing flag is on; otherwise
        // itsDataCollector stays null and startTimer and stopTimer do nothing.
        if (HeavyweightRenderWindow.MEASURE_EXECUTION_TIME)
            initDataCollectors(); 

        
        addComponentListener(new ComponentListener() {
            public void componentHidden(ComponentEvent theEvent) {
            }

            public void componentMoved(ComponentEvent theEvent) {
            }

            public void componentResized(ComponentEvent theEvent) {

                // A resize re-applies the current bounds through the overridden setBounds so that
                // zoom and pan are refitted to the new size; without a render window nothing is
                // done.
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
        // Looks the state up again through the study IPS for the current image and frame rather
        // than using m_psObject, and sets its invert flag; nothing changes without an owner, an
        // image or a series window.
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
        // Returns -1 until a zoom has been recorded; setBounds and presentationStateChanged keep
        // it in step with the presentation state.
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
        // Walks five owner links up from the series window; the chain is dereferenced directly, so
        // it fails once dispose has nulled the series window.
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
        // Being off the event thread only produces a warning; the answer still comes from the
        // waiting listener field.
        if (!SwingUtilities.isEventDispatchThread()) {
            m_logger.warn("isImageLoadInProgress: not on main Event thread");
        }
        return m_imageLoadComplete != null;
    }

    /**
     * Takes the waiting listener and clears the field in one synchronized block, then calls it
     * outside the lock. The listener is therefore notified once, and it can start another load
     * from its callback without this window's monitor held.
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

        // Paints only while an error text is set; a call without one logs a warning and returns.
        if (!isLoadError()) {
            m_logger
                    .warn("renderErrorMessage: no error exist, returning...");
            return;
        }
        // Clears the whole window area, then draws in white at 20 point using the current font's
        // name and style.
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
            // The text is split at its first colon, the part before it at y 30 and the rest at y
            // 60. Example: 'IMAGE LOAD ERROR: 1.2.3:0' draws 'IMAGE LOAD ERROR' and ' 1.2.3:0';
            // text without a colon stays on one line.
            int indexOfColon = errorMessage.indexOf(":");
            if (indexOfColon < 0) {
                g.drawString(errorMessage, 10, 30);
            } else {
                g.drawString(errorMessage.substring(0, indexOfColon), 10, 30);
                g.drawString(errorMessage.substring(indexOfColon + 1), 10, 60);
            }
        }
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
        // The study manager is needed below for viewed-image tracking, modality checks and the
        // patient record load.
        StudyManager aStudyManager = getStudyManager();
        ImageViewerContainer anImageViewerContainer = null;

        if (!SwingUtilities.isEventDispatchThread()) {
            m_logger.warn("setImagePainted: not in Swing/AWT Event Thread");
        }

        // With notification, the waiting load listener gets the current image and frame and the
        // study manager records the frame as viewed.
        if (isNotificationRequired) {
            notifyImageLoadListener(m_image, m_imageFrame);

            aStudyManager.setImageViewed(m_image, m_imageFrame);
        }

        // For a mammography primary study the application toolbar is refreshed when the preference
        // for unviewed images is on, which is its default.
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

        // Prefers the viewer container registered for this image's study UID and falls back to the
        // one reached through the owner chain.
        if (m_study != null) {
            anImageViewerContainer = ImageViewerContainer
                    .getImageViewerContainer(m_study.getStudyInstanceUID());
        }

        if (anImageViewerContainer == null) {
            anImageViewerContainer = getImageViewerContainer();
        }
        // Walks four owner links from the image window manager up to the study window.
        StudyWindow aStudyWindow = getOwner()
                .getOwner().getOwner().getOwner();

        if (aStudyWindow != null) {
            StudyPanel aStudyPanel = aStudyWindow.getStudyPanel();

            // Prior-study thumbnails are built once per study panel: the started flag is set
            // before the request, so later calls skip it.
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

        // The start time is nonzero only until resetStartMillis below clears it, so the
        // time-to-first-image log and the patient record load happen once per start.
        long startMillis = ViewerApplication.getStartMillis();
        if ((startMillis != 0) && !aStudyManager.isPatientRecordUpdated()) {
            long totalTime = System.currentTimeMillis() - startMillis;
            // Buckets the elapsed milliseconds into a log tag. Example: 7200 ms is not over 15000
            // or 10000 but is over 5000, so TIME_TO_FIRST_IMAGE_MORE_THAN_5: 7200 is logged.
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
        // Rebuilds the DICOM and image overlays with state notifications and canvas repaint both
        // off, so the overlay changes do not each trigger a render.
        if (m_psObject != null) {
            setRepaintCanvas(false);
            m_psObject
                    .setEventNotificationRequired(false);

            setDICOMOverlayVisible(isDICOMOverlayVisible());
            updateImageWindowOverlay();

            // Turning notification back on here is what the frame-loaded path relies on: it turns
            // notification off early and ends by calling this method.
            m_psObject.setEventNotificationRequired(true);
            // If this window's listener is not on the state, the render window would never receive
            // the update, so it is applied directly under the WindowForceRepaint tag.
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
        // Prefers the render component when it is a JComponent; with any other component or no
        // renderer this window takes focus itself.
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
        // Focus goes to the render component; without one the request fails and false is returned.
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
        // For a Series2DWindow the overlay draws a selection border only when the layout has more
        // than one cell, this window is selected and the series is in image-level manipulation. A
        // key image series window shows the border whenever this window is selected.
        if (getSeriesWindow() instanceof Series2DWindow) {
            Series2DWindow seriesWindow = (Series2DWindow) getSeriesWindow();
            boolean renderSelectionBorder = false;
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

        // On selection the owning series window is told which image window is selected and is
        // itself marked selected.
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
        // In layouts with more than one cell, a selection change event naming the series window as
        // both source and subject is sent to the listeners of the series window's owner.
        if ((getSeriesWindow().getLayoutModel().getNumCells() > 1)
                && selectedState) {
            SelectionChangedSeriesWindowEvent anEvent = getSeriesWindow() == null ? null
                    : new SelectionChangedSeriesWindowEvent(
                            getSeriesWindow(), getSeriesWindow());

            getSeriesWindow().getOwner().notifyListeners(anEvent);
        }
    }

    /**
     * If the renderer still exists when the object is finalized, dispose was never called, so an
     * error is logged and dispose runs now.
     */
    public void finalize() throws Throwable {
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

        // Tears down in order: purgeData releases the renderer, frame, image and state; a key
        // image series window forgets this selection; then listeners, overlay and owner links are
        // dropped. Calls that reach the owner chain fail afterwards.
        m_logger.debug(id(this) + " disposing.");

        purgeData();
        if (getSeriesWindow() instanceof SeriesKeyImageWindow)
            ((SeriesKeyImageWindow) getSeriesWindow())
                    .setSelectedImageWindow(null);

        // purgeData destroys the renderer, so none is expected here.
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

        // All steps share one try: a failure prints its stack trace and skips the remaining steps,
        // but the finally block still releases the waiting load listener with nulls.
        try {
            // get rid of any of our previous allocations
            destroyRenderer();

            // Drops this window's reference on the frame; frames are counted through grabInstance
            // and freeInstance.
            if (m_imageFrame != null) {
                m_imageFrame.freeInstance();
                m_imageFrame = null;
            }

            if (m_imageFrameUpdateHandler != null) {
                m_imageFrameUpdateHandler.dispose();
                m_imageFrameUpdateHandler = null;
            }

            // setImage with null also unbinds the presentation state and removes this window's
            // listener from it, which the assertion below expects.
            setImage(null, 0);
            m_series = null;
            m_study = null;
            setRenderError(null);

            assert (m_psObject == null);
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {

            notifyImageLoadListener(null, null);
        }

    }

    protected void destroyRenderer() {
        // Disposes the render window, detaches the listeners this class added to its component,
        // removes the component from this container, then disposes the event handler. Later calls
        // do nothing because each part is null-checked and nulled.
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

    protected void createRenderer(String engineType) {
        // Names compare case-insensitively; anything but the three named kinds,
        // heavyweightrenderer included, yields the heavyweight renderer. The component goes into
        // the center of this container, receives the selection mouse listener, and gets a new
        // event handler.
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

        // Showing heavyweight components turns a lightweight renderer into a heavyweight one, and
        // hiding them does the reverse; every other combination leaves the renderer alone.
        if (isVisible && m_renderWindow instanceof LightweightRenderWindow) {
            swapRenderer("heavyweightrenderer");
        } else if (!isVisible
                && m_renderWindow instanceof HeavyweightRenderWindow) {

            swapRenderer("lightweightrenderer");
        }
    }

    private synchronized void swapRenderer(String engineType) {
        // Rebuilds the render window and then reloads the current image only for the heavyweight
        // kind: the lightweight kind returns at once, and nothing is reloaded while a load is in
        // progress.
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
        // Heavyweight with an image and a frame requests the same image and frame number again;
        // heavyweight with either one missing clears the model. The null renderer kinds load
        // nothing.
        if ((m_image != null && m_imageFrame != null)
                || !engineType.equals("heavyweightrenderer")) {
            if (engineType.equals("heavyweightrenderer"))
                setImageModel(m_image, m_imageFrame
                        .getFrameNumber(), null, null);
        } else {
            setImageModel(null, 0, null, null);
        }
    }
	
	public void changeRenderer(String engineType)
	{
		// Logs the new renderer name and swaps the renderer right away through swapRenderer.
		if (!SwingUtilities.isEventDispatchThread()) m_logger.warn("changeRenderer: not in Swing/AWT Event Thread");
	    m_logger.info("changeRenderer: Default Renderer changed to: " + engineType);
	    m_logger.info("changeRenderer: this change takes effect when you restrart the viewer");
	    swapRenderer(engineType);		
	}

	public ImageWindowManager getOwner()
	{
		return m_owner;
	}
	
	/** Search for the IPS associated with the current image.
	 */
	protected PresentationState getPresentationStateFromStudyIps()
	{
		// Walks from the study IPS for the image's study UID to its series IPS and then to the
		// frame IPS for this SOP instance and m_imageFrameNumber. The photometric interpretation
		// is passed only when the frame's renderable has a nonzero native pointer, otherwise null.
		PresentationState psObject = null;

		if (m_image != null && m_seriesWindow != null)
        {
        	ImageFrame anImageFrame = m_image.getImageFrame(m_imageFrameNumber);
        	
        	String pi = null;
        	
        	if (anImageFrame != null && 
        		anImageFrame.getRenderable() != null && 
        		anImageFrame.getRenderable().getNativePtr() != 0)
        	{
        		pi = anImageFrame.getRenderable().getPhotometricInterpretation().toString();
        	}
        	
        	String studyInstanceUid = m_image.getOwner().getOwner().getStudyInstanceUID();
        	StudyIPS studyIps = m_seriesWindow.getStudyIPS(studyInstanceUid);
        	String seriesInstanceUid = m_image.getOwner().getSeriesInstanceUID();
        	SeriesIPS seriesIps = studyIps.getSeriesIps(seriesInstanceUid);
        	String sopInstanceUid = m_image.getServerIndependentSOPInstanceUID();
        	ImageFrameIPS imageFrameIps = seriesIps.getImageFrameIps(sopInstanceUid, m_imageFrameNumber, pi);
        	psObject = imageFrameIps.getPresentationState();
        	// In a grouped series the frame state copies the user-changed window/level flag from
        	// the series' shared state.
        	if (m_seriesWindow.isGrouped())
            {
                psObject.setUserChangedWindowLevel(seriesIps.getSharedPresentationState().isUserChangedWindowLevel());
            }
            
            // for a global stack, fall back to the study-wide window/level change state
            if (m_seriesWindow instanceof Series2DWindow && ((Series2DWindow) m_seriesWindow).isGlobalStack() && !psObject.isUserChangedWindowLevel())
            {
            	psObject.setUserChangedWindowLevel(studyIps.getSharedPresentationState().isUserChangedWindowLevel());
            }
        }
        
		return psObject;
	}

	protected void setImage(Image image, int frameNumber)
	{
		m_image = image;
		// A direct call means no load is outstanding, so the requested frame number goes back to
		// -1.
		m_imageFrameNumberRequested = -1;
		m_imageFrameNumber = frameNumber;

		PresentationState psObject = m_image == null ? null : getPresentationStateFromStudyIps();
		if (psObject != m_psObject)
		{
			if (m_psObject != null)
			{
				// The old state loses this window's listener, so its later changes no longer reach
				// this window.
				if (m_psObject.hasIPSChangeListener(m_ipsChangeListener))
				{
					m_logger.debug(id(this) + " removing listener from " + id(m_psObject) + ".");
					m_psObject.removeIPSChangeListener(m_ipsChangeListener);
				}
			}
			m_psObject = psObject;
			// A new state starts out not disposing, so notifications flow again after a predispose
			// of the previous one.
			m_psObjectDisposing = false;
			if (m_psObject != null)
			{
				setDICOM6000OverlayVisible(isDICOM6000OverlayVisible());
				// With paging optimization on, the DICOM overlay and image overlays are not
				// rebuilt here; forceRepaint at the end of a load rebuilds them.
				if (!m_seriesWindow.getStudyManager().getWorkflowManager().getOptimizePaging())
				{
				setDICOMOverlayVisible(isDICOMOverlayVisible());
				updateImageWindowOverlay();
				}
				m_logger.debug(id(this) + " adding listener to " + id(m_psObject) + ".");
				m_psObject.addIPSChangeListener(m_ipsChangeListener);
				
				// A pending window/level operation runs once against the new state and is cleared
				// in the same call, so it cannot reach a later image.
				WindowLevelImageOperation aPendingWindowLevelOp = getAndResetPendingWindowLevelOp();
				if (aPendingWindowLevelOp != null) 
				{
					aPendingWindowLevelOp.execute(this);
					
					// Reset the preset name since it has been overridden by this op.
					if (m_seriesWindow instanceof Series2DWindow) 
						((Series2DWindow) m_seriesWindow).setSelectedWindowLevelPresetName(null);
				}					
			}
		}
	}

	public boolean hasImageCalibrationBeenOffered()
	{
	    return m_userPromptedToCalibrateImage;
	}
	public void setImageCalibrationBeenOffered(boolean aState)
	{
	    m_userPromptedToCalibrateImage = aState;
	}

	
    /**
     * Callback given to setImageModel: it gets the image and frame once the load has been applied,
     * or nulls when the model is cleared or the load fails.
     */
    public interface SetImageModelCompletedHandler
    {
        //handler called after image and image frame are loaded and set inside image window/renderer/overlay stats panel etc
        public void completed(Image theImage, ImageFrame theImageFrame);
    }

	/**
	 * Requests a new image frame for this window, or clears the window when imageModel is null.
	 * The work runs at once on the event thread or is queued to it, so the method always returns
	 * true and results arrive only through the two callbacks.
	 */
	public boolean setImageModel(final Image imageModel, final int frameNumber, ImageLoadComplete imageLoadComplete, final SetImageModelCompletedHandler theSetImageModelCompletedHandler)
	{	
		Runnable aRunnable = new Runnable()
		{
		    
			public void run()
			{
				// Without a new listener, any earlier waiting listener is released with nulls
				// before the slot is reused.
				if (imageLoadComplete == null) notifyImageLoadListener(null, null);
				
				synchronized(this)
                {
                    // If a listener is still waiting here, the request is dropped with a warning
                    // and a stack dump rather than replacing it.
                    if (m_imageLoadComplete != null) 
                    { 
                        m_logger.warn("setImageModel: shouldn't happen");
                        Thread.dumpStack();
                        return;
                    }
					m_imageLoadComplete = imageLoadComplete;					
					m_loggedImageLoadError = false;
					m_imageLoadingInProgress = true;
				}

				// Loading needs an image, the manager's series window and that window's owner;
				// otherwise the else branch clears the window instead.
				if (imageModel != null  && 
					    getOwner().getOwner() != null &&
					    getOwner().getOwner().getOwner() != null)
				{			    
				    // The previous request's listener is unregistered only when the current image
				    // has more than one frame, then disposed so a late answer for it is ignored.
				    if (m_imageFrameUpdateHandler != null)
				    { 
				        //Only unregister if we had loaded a multiframe previously
				        if(m_image != null && m_image.getNumberOfFrames() > 1)
				        {
				            unregisterListener(m_imageFrameUpdateHandler, m_image, m_imageFrameNumberRequested);
				        }
				        m_imageFrameUpdateHandler.dispose();
				    }

				    //If the frame has been used to render at previous stages, but the sizes of the new image and
				    //the used frame do not match, free this image and start from scratch.
	                if (m_imageFrame != null && m_study != null)
	                {
	                    // Attempt to reuse the image frame but make sure it is of the same size
	                    // as the new image by looking at the renderable image size.
	                    Renderable aRenderable = m_imageFrame.getRenderable();
	                    // Reuse rules for the frame already held: it is dropped when lossless
	                    // loading is on, the frame is lossy and the study has a lossless status,
	                    // or when its columns or rows differ from the new image. Example: a
	                    // 512x512 frame kept for a 1024x1024 image is freed.
	                    boolean aLoadLosslessStudy = StudyManager.getLossless();
	
	                    boolean isLossLessAvailableForStudy = !StringUtils.isNullOrEmpty(m_study.getLosslessStatus());
	                    if (aRenderable != null)
	                    {
	                        int[] anImageDimension = new int[2];
	                        imageModel.getDimensions(anImageDimension);
	
	                        boolean anExistingRenderableIsLossy = aRenderable.isLossyImageCompression();
	                        if ((aLoadLosslessStudy && anExistingRenderableIsLossy)&& isLossLessAvailableForStudy)
	                        {
	                            aRenderable = null;
	                        }
	                        else if (aRenderable.getColumns() != anImageDimension[0] ||
	                                 aRenderable.getRows() != anImageDimension[1])
	                        {
	                            aRenderable = null;
	                        }
	                    }                      
	                    // if no renderable, or if renderable is wrong size, then we have to get a new one
	                    if (aRenderable == null)
	                    {	                      						
	                        m_imageFrame.freeInstance();
	                        m_imageFrame = null;	                      
	                    }
	                }		
					
					// A new handler per request means a late callback for an older request reaches
					// a disposed handler and is ignored.
					m_imageFrameUpdateHandler = new ImageFrameUpdatedHandler(theSetImageModelCompletedHandler);
					itsRequestedImageFrameKey = imageModel.getSOPInstanceUID() + "@" + frameNumber;
					if(itsImageFrameLoadRequestStartTimeHolder == null)
					{
					    itsImageFrameLoadRequestStartTimeHolder = new HashMap<String, Long>();
					}
					// The start time feeds the load duration the handler computes when the frame
					// arrives.
					itsImageFrameLoadRequestStartTimeHolder.put(itsRequestedImageFrameKey, System.nanoTime());
					// Recorded so a later setImageModel or ignoreCurrentRequest can unregister the
					// listener for this frame.
					m_imageFrameNumberRequested = frameNumber;
					
					// The last argument tells the study manager whether a load listener is waiting
					// for this request.
					getStudyManager().loadImage(imageModel, frameNumber, m_imageFrameUpdateHandler, (imageLoadComplete != null));
				}
				else
				{	
					setImage(null, 0); //since model is null, clear the current image and detach its IPS listener.
					m_series = null;
					m_study = null;    
					setRenderError(null);
					// A cleared window may prompt for calibration again with its next image.
					m_userPromptedToCalibrateImage = false;
					
					if (m_imageFrameUpdateHandler != null) { m_imageFrameUpdateHandler.dispose(); m_imageFrameUpdateHandler = null; }

					// Detaches the model from the renderer before freeing the frame, then repaints
					// the empty window; errors are printed and the callbacks in the finally block
					// still run.
					try
					{
					    if (m_renderWindow != null) m_renderWindow.setModel(null, null);
    					if (m_imageFrame != null) 
    					{
    						m_imageFrame.freeInstance();
    						m_imageFrame = null;
    					}
                        if (m_renderWindow != null) m_renderWindow.getComponent().repaint();
    					repaint();
					}
					catch (Throwable t) { t.printStackTrace(); }
					finally 
					{
					    // Both the completion handler and the load listener get nulls on this
					    // path; an exception from the handler is logged and does not stop the
					    // listener call.
					    if (theSetImageModelCompletedHandler != null) 
					    {
					        try { theSetImageModelCompletedHandler.completed(null, null); }
					        catch (Exception anException) { m_logger.error("caught exception while notifying SetImageModelCompletedHandler", anException); }					        
					    }
					    notifyImageLoadListener(null, null); 
					}
				}
			}
		};
		
		if (SwingInvoker.isEventDispatchThread())
		{
		    aRunnable.run();
		}
		else
		{
		    SwingInvoker.invokeLater(aRunnable);
		}
		
		return true;
	}
	
	public void ignoreCurrentRequest()
	{
	    // Stops waiting for the outstanding frame: on the event thread it unregisters the request
	    // listener from the study manager and releases the waiting load listener with nulls.
	    Runnable aRunnable = new Runnable()
        {
            public void run()
            {
                unregisterListener(m_imageFrameUpdateHandler, m_image, m_imageFrameNumberRequested);	                
                notifyImageLoadListener(null, null);                
            }
        };
        
        if (SwingInvoker.isEventDispatchThread())
        {
            aRunnable.run();
        }
        else
        {
            SwingInvoker.invokeLater(aRunnable);
        }
	}

	private void unregisterListener(ImageFrameUpdatedHandler imageFrameUpdateHandler, Image image, int frameNumber)
	{
	    // Unregisters at most once: the updated-or-unregistered flag is set first, so a repeat
	    // call or a late updated event returns early.
	    if (imageFrameUpdateHandler != null && !imageFrameUpdateHandler.itsUpdatedOrUnregisterred)
        {
            m_imageFrameUpdateHandler.itsUpdatedOrUnregisterred = true;
            
            if (m_logger.isDebugEnabled())
            {
                m_logger.debug("Unregistering image frame updated listener for image " + image.getSOPInstanceUID() + "-F" + frameNumber);
            }
            
            getStudyManager().unregisterMFLoadRequestListener(image, frameNumber, imageFrameUpdateHandler);
        }
	}

    private boolean isWarningIndicatorRequired()
    {
        // Compares this image's study with the study reached two owner links above the series
        // window, and returns false if either is missing.
        Study studyModel = m_seriesWindow.getOwner().getOwner().getStudy();

        boolean drawWarning = false;
        if (studyModel != null && m_study != null)
        {
	        boolean alwaysDisplayWarningOnPriors = PreferenceManager.getInstance().getPreferenceAsBoolean("displayWarningOnAllPriors", true);

	        // A warning is due when the studies differ; when the all-priors preference is on (its
	        // default), the study is not the primary study and this is window 0 or a key image
	        // window; or when the floating foreign-study indicator is on.
	        if (!m_study.equals(studyModel) || 
    			(alwaysDisplayWarningOnPriors && m_study != getStudyManager().getPrimaryStudy() && (getWindowNumber() == 0 || this instanceof KeyImageWindow)) ||
    			getOwner().getOwner().getOwner().getOwner().displayFloatableForeignStudyIndicator())
	        {
	            drawWarning = true;
	        }
        }
        return drawWarning;
    }
    
    /**
     * True only while the updated handler applies a loaded frame, so zoom, pan and window/level
     * settle before overlays are shown.
     */
    public boolean deferDisplayingOverlays() { return deferDisplayingOverlays; }
    
    
	/**
	 * Handles one frame request made by setImageModel. updated filters the event and grabs the
	 * frame on the calling thread, then applies it on the event thread; loadError clears the
	 * window and records an error text. After dispose, late callbacks only release their frame.
	 */
	private class ImageFrameUpdatedHandler implements ImageRequestListener
	{		

        // handler which gets called back after the image model is set in this object and completly rendered.
        private SetImageModelCompletedHandler itsSetImageModelCompletedHandler;

        // The model is not updated from the server or aldready client unregisterred from the model
        private volatile boolean itsUpdatedOrUnregisterred = false;

        // true if this class has been disposed.
        private volatile boolean disposed = false;
	    
		protected void dispose()
		{
		    // Drops the completion handler and marks the handler disposed; the flag is volatile
		    // because the queued runnable reads it on the event thread.
		    itsSetImageModelCompletedHandler = null;
		    disposed  = true;
		}
		
		public ImageFrameUpdatedHandler(SetImageModelCompletedHandler theSetImageModelCompletedHandler)
        {
            itsSetImageModelCompletedHandler = theSetImageModelCompletedHandler;
        }

        /**
         * This method updates the associated image.
         */
        public void updated(StudyEvent theEvent) {
            // Only events of type 1 are handled, and only the first one per handler: accepting an
            // event or unregistering sets the flag that makes later events return here.
            if (theEvent.getType() != 1 || itsUpdatedOrUnregisterred || disposed) {
                // The image got updated from server or the event is not used.
                return;
            }

            long aTimeTakenToLoadImage = 0;

            // Without a recorded request key there is nothing to match the event to, so it is
            // dropped.
            if (itsRequestedImageFrameKey == null) {
                m_logger.error("itsRequestedImageFrameKey is null");
                return;
            }

            // The start time is removed so the map does not grow; a missing entry gives a load
            // time of 0, which updateDataCollector does not record.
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
            // A missing frame or a DICOM instance that is not an Image drops the event with an
            // error.
            if (anImageFrame == null) {
                m_logger.error("Image frame is null");
                return;
            }
            // Make a reference for the image frame so that it will not be released
            anImageFrame.grabInstance();
            final Image anImage = theEvent.getDICOMInstance()
                    instanceof Image
                    ? (Image) theEvent.getDICOMInstance() : null;
            if (anImage == null) {
                m_logger.error("Image is null");
                return;
            }
            // Marks updated is called
            itsUpdatedOrUnregisterred = true;

            // Counters exist only in timing mode; they record decompression, load and native
            // timings for this frame.
            if (itsIDPerformanceDataCollector != null) {
                itsIDPerformanceDataCollector.updateDataCollector(anImageFrame.getRenderable(), aTimeTakenToLoadImage);
            }

            Runnable aRunnable = new Runnable() {

                public void run() {
                    // A handler disposed after the event was queued releases its reference and
                    // applies nothing.
                    if (disposed) {
                        anImageFrame.freeInstance();
                        return;
                    }
                    // Stays true until the frame is handed to the window; the finally block frees
                    // the grabbed reference only while it is still true.
                    boolean aMustReleaseImageFrame = true;
                    try {
                        // Starts time counters
                        startTimer(itsUpdatedMethodCounter);

                        StopWatch stopWatch = new StopWatch(
                                "PROFILE: ImageFrameUpdated event");

                        stopWatch.start();

                        // Returning inside the try still runs the finally block, which frees the
                        // frame and disposes the current handler.
                        if (m_renderWindow == null) {
                            return;
                        }

                        // 2D Manipulators are set on the image model but displying that to screen is deferred
                        // until after the Image Model is fully rendered
                        deferDisplayingOverlays = true; // Defer until all GS, WL, Pan, Zoom, Flip and Rotate is completed

                        // A newly shown image may prompt for calibration again.
                        m_userPromptedToCalibrateImage = false;

                        // The window holds one reference per frame: the old frame's reference is
                        // released and the one grabbed for the new frame is kept.
                        if (m_imageFrame != null) {
                            m_imageFrame.freeInstance();
                        }
                        m_imageFrame = anImageFrame;

                        // Update the rendering engine with the new image
                        setImage(anImage, anImageFrame.getFrameNumber());

                        // Series and study follow from the image's owners. The rendering error
                        // dialog flag resets only when the study changes, while the window/level
                        // error flag resets for every frame.
                        m_series = m_image.getOwner();
                        if (m_study != m_series.getOwner()) {
                            itsRenderingErrorMessageDisplayed = false;
                        }
                        itsWindowLevelErrorMessageDisplayed = false;
                        m_study = m_series.getOwner();
                        setRenderError(null);

                        // Records the study as displayed with the study manager.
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
                        // Updates the cine control for multiframe images; a failure is logged so
                        // the frame is still shown.
                        if (m_seriesWindow instanceof Series2DWindow) {
                            try {
                                ((Series2DWindow) m_seriesWindow).
                                        updateCineControlIfMF(m_image);
                            } catch (Exception theException) {
                                m_logger.error("Exception while updating the auto cine frame rate.",
                                        theException);
                            }
                        }
                        // From here the grabbed reference belongs to m_imageFrame and is released
                        // by the next load or by purgeData, so the finally block must not free it.
                        aMustReleaseImageFrame = false;
                        assert m_renderWindow != null;
                        m_renderWindow.setModel(anImage, anImageFrame);
                        // No detector is created on this path, so initZoomFactor below does not
                        // wait for region detection.
                        BodyPartRegion aDetector = null;

                        // Do the body tissue scan for mammography images
                        if (m_series != null && MammoUtils.isMGWorkflowSupported(m_series.getModality())) {
                            // Get the renderable object from the image frame.
                            Renderable aRenderable = getImageFrameModel().getRenderable();

                            // Images matching the fixed manufacturer name or a film detector type
                            // skip tissue detection and use the whole frame as the body part
                            // region; other mammography images read stored coordinates or run
                            // detection.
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
                        // Notifications stay off through the rest of the state setup; forceRepaint
                        // at the end turns them back on, so intermediate settings do not each
                        // trigger a render.
                        m_psObject.setEventNotificationRequired(false);
                        // Removing previously set Probe Annotation object from Previously displayed images
                        m_psObject.removeProbeAnnotation();
                        // Restores zoom and pan kept in a GSPS before the state is set up or
                        // adjusted below.
                        updatePanValueFromGSPS(m_psObject, anImage, theEvent.getImageFrame());

                        // A state seen for the first time gets full setup; a reused one has its
                        // window/level clamped if asked, its zoom/pan refitted for its mode, its
                        // window/level mode reapplied and its display area checked.
                        if (!m_psObject.isInitialized()) {
                            initPSObject(anImage, theEvent.getImageFrame(), aDetector);
                        } else {
                            // With the enableWindowClamping preference on, out-of-range values are
                            // replaced by the renderer's auto window/level; otherwise the state
                            // clamps them itself.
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
                            if (!m_psObject.getZoomPan().isInitialized()) {
                                initZoomFactor(anImageFrame, aDetector);
                            } else {
                                // For the GSPS kind the state's check reports, zoom and pan are
                                // recomputed for the current window size by presentation mode;
                                // MAGNIFY and any other mode keep their stored values.
                                ZoomPanUtilities.ZoomPanData aZoomPanData = null;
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
                            // Example: a 512x512 frame with a stored 1024x1024 display area gets
                            // its area reset to 512x512 at the current pan.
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
                        // CAD markings are added only when visible, for mammography-workflow
                        // modalities whose image carries markings and findings.
                        if (isCADMarkingsVisible() && getImageModel() != null && getImageModel().getOwner() != null
                                && MammoUtils.isMGWorkflowSupported(
                                getImageModel().getOwner().getModality())
                                && getImageModel().getCADMarkingsAndFindings() != null) {
                            // Add the markings
                            updateCADMarkings();
                        }

                        // Cross-reference lines and the slice position indicator are refreshed for
                        // the new frame.
                        getOwner().getOwner().updateCrossReferenceLine(
                                ImageWindow.this, false);
                        getOwner().getOwner().updateSlicePositionIndicator(
                                ImageWindow.this);

                        // Determine whether we need a warning indicator...
                        Study studyModel = m_seriesWindow.getOwner().getOwner().
                                getStudy();
                        // The helper decides whether the indicator is drawn; the block below tests
                        // a narrower condition, without the all-priors preference, to add or
                        // remove the tooltip hotspot listener.
                        boolean drawWarning = isWarningIndicatorRequired();

                        if (studyModel != null && m_study != null) {

                            // We have a warning indicator if this changed
                            if ((!m_study.equals(studyModel)
                                    && (getWindowNumber() == 0 || (ImageWindow.this instanceof KeyImageWindow)))
                                    || getOwner().getOwner().getOwner().getOwner().
                                    displayFloatableForeignStudyIndicator()) {
                                drawWarning = true;

                                if (m_renderWindowHotspot == null) {
                                    m_renderWindowHotspot = new RenderWindowHotspot();
                                    // The hotspot listener is created once and added only to an
                                    // existing render component.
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

                        // A pending series-level request is consumed by this frame, and a
                        // Series2DWindow leaves image-level manipulation.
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
                                // Seven owner links up reach the viewer container; switching the
                                // FOV display off and on again refreshes it for the new frame.
                                ImageViewerContainer imageViewerContainer = getOwner().getOwner().getOwner().getOwner().getOwner().getOwner().getOwner();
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
                            m_seriesWindow.updateWindowTitle();
                        }
                        // When foreign presentations are applied to this study, the per-axis zoom
                        // is synced from the state and the current bounds are re-applied so
                        // setBounds refits zoom and pan.
                        if (isForeignPREnabled()) {
                            if (m_fCurrZoomX != m_psObject.getZoomFactor() && m_fCurrZoomY != m_psObject.getZoomFactor()
                                    && m_bUpdateZoomValues) {
                                m_fCurrZoomX = (float) m_psObject.getZoomFactor();
                                m_fCurrZoomY = (float) m_psObject.getZoomFactor();
                            }
                            if (m_renderWindow != null) {
                                Rectangle aBounds = getBounds();
                                setBounds(aBounds.x, aBounds.y, aBounds.width,
                                        aBounds.height);
                            }
                        }
                        deferDisplayingOverlays = false; // We can re-enable overlaying now
                        // Rebuilds the overlays, turns state notification back on and repaints;
                        // the study manager is then told the request is done.
                        forceRepaint();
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
                        // The completion handler gets the image and frame even when applying
                        // failed; the type is always 1 here because other events returned earlier.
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
                            // Disposes whatever handler the window holds at this point and clears
                            // the field.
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
            // Callbacks off the event thread are queued to it; on it the frame is applied at once.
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

        private boolean isForeignPREnabled() {
            // True when the study manager lists at least one applied foreign presentation for this
            // study; false without a study.
            if (m_study != null) {
                List<String> aForeignPresentationList = getStudyManager().getAppliedForeignPresentations(m_study.getStudyInstanceUID());
                return (aForeignPresentationList != null && aForeignPresentationList.size() > 0);
            }
            return false;
        }

        protected boolean isValidWindowLevel() {

            // Checks the state's width and center against the renderer range laid out as [min
            // width, max width, min center, max center]. Example: range [1, 4096, -1024, 3071]
            // with width 5000 gives false. Without a range the values count as valid.
            double aWindowWidth = m_psObject.getWindowWidth();
            double aWindowCenter = m_psObject.getWindowCenter();
            int[] minMaxWindowLevel = getMinMaxWindowLevel();
            if (minMaxWindowLevel != null) {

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
            // Clears the window and only then records the error text; the order matters because
            // clearing the model resets the error to null. The waiting listener is released with
            // nulls either way.
            final Runnable aRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        System.out.println("IMAGE LOAD ERROR: " + sopInstanceUID + ":" + frameNumber);

                        // Passing the completion handler makes the clear path call it with nulls.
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
            if (SwingInvoker.isEventDispatchThread()) {
                aRunnable.run();
            } else {
                SwingInvoker.invokeLater(aRunnable);
            }
        }		
	}
    /**
     * Timing counters; null unless initDataCollectors ran.
     */
    private RenderingPerformanceDataCollector.PerformanceCounter itsUpdatedMethodCounter;
    private IDPerformanceDataCollector itsIDPerformanceDataCollector;

    public PresentationState getImageFrameIPS() {
        if (!SwingUtilities.isEventDispatchThread()) {
            m_logger.warn("getImageFrameIPS: not in Swing/AWT Event Thread");
        }
        // Same state as getPresentationState returns.
        return m_psObject;
    }

    /**
     * Sets the bounds and recomputes the zoom/pan for the new size.
     */
    @Override
    public void setBounds(int x, int y, int w, int h) {
        // Resizes the window and refits the image. SCALE_TO_FIT, an unset zoom (0 or less) and
        // MAGNIFY with the FOV display on are refitted from scratch; INTELLIGENT and synchronized
        // zoom use their helpers; any other mode scales the zoom by the resize ratio and keeps the
        // image point at the viewport center fixed.
        if (!SwingUtilities.isEventDispatchThread()) {
            m_logger.warn("setBounds: not in Swing/AWT Event Thread");
        }

        // The old bounds are kept to compute the per-axis resize ratios.
        Rectangle currentBounds = getBounds(); //get current bounds for computing difference in the square.
        Rectangle aNewBounds = new Rectangle(x, y, w, h);

        //set repaint to false to avoid repaint from this window at every bounds change.
        setRepaintCanvas(false);
        super.setBounds(x, y, w, h);

        // update the font size on the current viewport.
        adjustDICOMOverlayFont();

        if (m_psObject != null && m_imageFrame != null && m_image != null) {
            ZoomPanUtilities.ZoomPanData aZoomPanData = null;
            // State notifications stay off until the refit is done so each setter does not render
            // on its own.
            m_psObject.setEventNotificationRequired(false);
            double zoomFactor = 0.0;
            Renderable aRenderable = m_imageFrame.getRenderable();
            Dimension anImageSize = ZoomPanUtilities.getImageSize(aRenderable.getColumns(), aRenderable.getRows(), m_psObject.getRotation());

            PresentationState.PresentationMode aPresentationMode = m_psObject.getPresentationMode();

            zoomFactor = m_psObject.getZoomFactor();

            ImageViewerContainer imageViewerContainer = getImageViewerContainer();

            if (aPresentationMode == PresentationState.PresentationMode.SCALE_TO_FIT
                    || zoomFactor <= 0.0
                    || (aPresentationMode == PresentationState.PresentationMode.MAGNIFY
                        && imageViewerContainer.getDisplayFov())) {
                // Mammography images outside key image series use the intelligent fit; other
                // images use fit-to-screen and record that zoom for both axes.
                boolean useIntelligentForThisModality = MammoUtils.isModalityMG(m_study.getSeriesModalities()) && !MammoUtils.isNonMGImage(m_image);

                if (useIntelligentForThisModality && !(getSeriesWindow() instanceof SeriesKeyImageWindow)) {
                    aZoomPanData = getBestCenterAndFill(anImageSize, getBounds());
                    m_psObject.setZoomPan(aZoomPanData.getZoom(), aZoomPanData.getPanX(), aZoomPanData.getPanY(), PresentationState.PresentationMode.INTELLIGENT);
                } else {
                    Point panOffset = new Point();
                    float zoom = getFitToScreenZoomFactor(panOffset);
                    m_psObject.setZoomPan(zoom, panOffset.x, panOffset.y, PresentationState.PresentationMode.SCALE_TO_FIT);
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

                // A zero or negative old or new size has no ratio, so the refit is skipped after
                // restoring notification and canvas repaint.
                if (currentBounds.width <= 0 || currentBounds.height <= 0 || aNewBounds.width <= 0 || aNewBounds.height <= 0) {
                    m_psObject.setEventNotificationRequired(true, !isImageLoadInProgress());
                    setRepaintCanvas(true);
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

                    // Example: 400x300 growing to 800x300 with per-axis zooms of 0.5 gives 1.0 and
                    // 0.5, and the smaller, 0.5, becomes the zoom. An axis still at -1 uses the
                    // state's zoom instead.
                    float xRatio = (float) aNewBounds.width / (float) currentBounds.width;
                    float yRatio = (float) aNewBounds.height / (float) currentBounds.height;

                    float bNewZoomX = xRatio * m_fCurrZoomX;
                    float bNewZoomY = yRatio * m_fCurrZoomY;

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

                    m_fCurrZoomY = bNewZoomY;
                    m_fCurrZoomX = bNewZoomX;

                    // The zoom never goes below 0.1.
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

                    // Zoom and pan that fail the validity check fall back to fit-to-screen.
                    if (PresentationStateUtils.isValidZoomPan(aNewBounds.getSize(), (int) m_panX, (int) m_panY,
                            newZoomValue, m_psObject.getDisplaySize())) {
                        m_bUpdateZoomValues = false;//blocks zoom value updates while this change is applied.
                        // Stored in MAGNIFY mode, so the next resize with the FOV display off
                        // scales from this zoom again.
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

            // The series title is refreshed unless the series is in image-level manipulation;
            // notification is then restored and fires only when no load is pending.
            AbstractSeriesWindow aSeriesWindow = getOwner().getOwner();
            if (!aSeriesWindow.isImageLevelManipulation()) {
                aSeriesWindow.updateWindowTitle();
            }
            updateImageWindowOverlay();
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
            // During auto-scroll the state is pushed into the render window on every paint; the
            // render component is repainted whether or not that happened.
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

        // Starts an asynchronous master ID lookup whose callback refreshes the overlay
        // annotations; the returned pair may be null until that callback runs.
        if (itsMasterIDCallback != null) {
            itsMasterIDCallback.cancel();
        }

        itsMasterIDCallback = new MasterIDFetchUICallback((pair) -> overlay.refreshAnnotations(theFullOverlay, theModality, pair));

        return MasterIDManager.getMasterID(study, itsMasterIDCallback);

    }

    @Override
    public void setDICOMOverlayVisible(boolean value) {
        if (!SwingUtilities.isEventDispatchThread()) {
            m_logger.warn("setDICOMOverlay: not in Swing/AWT Event Thread");
        }
        // Builds a new DICOM overlay for the bound state on every call, loads annotations with
        // whatever master ID is known, and enables it only when it has annotations; if it was
        // already enabled, listeners hear a UseDicomOverlay notice instead.
        if (m_psObject != null) {
            DICOMOverlay dOverlay = new DICOMOverlay(this);
            m_psObject.setDICOMOverlay(dOverlay);

            // A current image is required; setImage binds a state only together with an image, so
            // the guard above covers it.
            Study aStudy = m_image.getOwner().getOwner();

            PatientIDPair masterID = getMasterID(aStudy, dOverlay, value, m_image.getOwner().getModality());

            // at this point masterID can and most likely is null, but we will load whatever information we know now and update later
            dOverlay.setMasterID(masterID);

            boolean aHasAnnotations = dOverlay.loadAnnotations(value, m_image.getOwner().getModality(), masterID);

            adjustDICOMOverlayFont();
            if (!aHasAnnotations) {
                m_psObject.setUseDICOMOverlay(false);
            } else {
                dOverlay.reorientDICOMOverlay(m_psObject.getRotation(), m_psObject.isFlipHorizontal(), this);
                if (!m_psObject.isUseDICOMOverlay()) {
                    m_psObject.setUseDICOMOverlay(true);
                } else {
                    m_psObject.notifyListeners("UseDicomOverlay");
                }
            }
        }

    }

    private void adjustDICOMOverlayFont() {
        // Sizes the DICOM overlay and CAD summary fonts from the current screen height, fetching
        // that height at most once.
        if (m_psObject != null) {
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
        // False when the owner chain is incomplete.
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
        // Forces a repaint so the burned-in icon appears at once.
        m_imageWindowOverlay.setBurnedInIcon(theImage, x, y);
        forceRepaint();
    }

    public float getFitToScreenZoomFactor() {
        return getFitToScreenZoomFactor(new Point());
    }

    public float getFitToScreenZoomFactor(Point panOffset) {
        // Returns the largest zoom at which the whole frame fits the window, and fills panOffset
        // to center it. Example: a 1000x2000 frame in a 500x500 window gives ratios 0.5 and 0.25,
        // zoom 0.25 and pan (124, 0). Width and height swap for 90 and 270 degree rotation once
        // the state is set up.
        if (!SwingUtilities.isEventDispatchThread()) {
            m_logger.warn("getFitToScreenZoomFactor: not in Swing/AWT Event Thread");
        }
        if (m_image != null && m_imageFrame != null) {
            Renderable aRenderable = m_imageFrame.getRenderable();
            int imageWidth = aRenderable.getColumns();
            int imageHeight = aRenderable.getRows();
            if (m_psObject != null && m_psObject.isInitialized()) {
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
        // Without an image, a frame or a nonzero window size the zoom is 1 and the pan (0, 0).
        if (panOffset != null) {
            panOffset.x = 0;
            panOffset.y = 0;
        }
        return 1;
    }

    private ZoomPanUtilities.ZoomPanData getBestCenterAndFill(Dimension theImageSize, Rectangle theImageWindow) {
        // For mammography studies, tries the intelligent zoom when tissue detection succeeded; if
        // that fails or gives zoom 0 or less, the center-and-fill zoom is kept with a pan from the
        // fixed-offset helper. Other studies, or any exception, get plain center-and-fill.
        ZoomPanUtilities.ZoomPanData aZoomPanData = null;
        if (MammoUtils.isModalityMG(m_study.getSeriesModalities())) {
            try {
                ZoomPanUtilities.ZoomPanData aCFZoomPanData = ZoomPanUtilities.getZoomPanCenterAndFill(theImageSize, getBounds());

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
        // Uses this window's current size as the viewport.
        updatePanValueFromGSPS(thePSObject, theImage, theImageFrame, getSize());
    }

    protected void updatePanValueFromGSPS(PresentationState thePSObject, Image theImage, ImageFrame theImageFrame, Dimension theSizeOfViewport) {
        // Runs only when the state holds GSPS values to restore and is not an old GSPS; the values
        // are cleared at the end so they apply once.
        ZoomPan aZoomPan = thePSObject.getZoomPan();
        //Check for values to restore from the GSPS and re-compute Pan XY to adjust Pan for different Zoom Factor.
        if (thePSObject.hasValuesToResoreFromGSPS() && !thePSObject.isOldGSPS()) {
            //First get the actual dimension of underlying window.
        	AbstractSeriesWindow anOwner = getOwner().getOwner();
            Dimension aCalculatedImageWindowDimension = null;
            if (anOwner instanceof Series2DWindow) {
                aCalculatedImageWindowDimension = ((Series2DWindow) anOwner).getComputedImageWindowSize();
            } else if (anOwner instanceof SeriesKeyImageWindow) {
                aCalculatedImageWindowDimension = ((SeriesKeyImageWindow) anOwner).getComputedImageWindowSize();
            }

            //Check and set width and height or displaysize.
            Dimension aDisplaySize = thePSObject.getImageSize();
            Renderable aRenderable = theImageFrame.getRenderable();
            // The image size is corrected to the frame's columns and rows before the corners are
            // converted.
            if ((aRenderable.getColumns() != aDisplaySize.getWidth()) || (aRenderable.getRows() != aDisplaySize.getHeight())) {
                aDisplaySize = new Dimension(aRenderable.getColumns(), aRenderable.getRows());
                thePSObject.setImageSize(aDisplaySize.width, aDisplaySize.height);
            }
            //Get the Top Left hand corner information:
            Point aTopLeftHandCorner = thePSObject.getTopLeftHandCorner();

            // One GSPS kind converts the top-left corner into a pan for this viewport and takes
            // its zoom only in MAGNIFY mode; the other derives zoom and pan from both corners and
            // the computed image window size.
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

    /**
     * Initializes the presentation state object for the image put in the window:
     * window/level, VOI LUT, invert, image size, orientation, zoom/pan and sharpen.
     */
    private void initPSObject(Image anImage, ImageFrame anImageFrame, BodyPartRegion aDetector) {
        // check for violations of the threading rule (all AWT and Swing manipulation must occur
        // on the AWT Event Dispatch Thread)
        if (!SwingUtilities.isEventDispatchThread()) {
            // Called for a state seen the first time. It sets window/level, VOI LUT, invert, image
            // size, orientation, zoom/pan and sharpen, each only where the state lacks a value.
            m_logger.warn("initPSObject: not in Swing/AWT Event Thread");
        }

        assert (m_psObject != null);

        // Keep a copy of the window/level values before they are changed below
        WindowLevel wlObj = m_psObject.getWindowLevel();

        int aVOILUTSelection = -1;
        // Copy of the incoming width and center; wlObj is the live object the steps below
        // overwrite, so decisions are made on this copy.
        WindowLevel aWindowLevel = new WindowLevel();
        aWindowLevel.setWindowLevel(wlObj.getWindowWidth(), wlObj.getWindowCenter());
        double windowWidth = wlObj.getWindowWidth();
        double windowCenter = wlObj.getWindowCenter();

        // With a VOI LUT available and none chosen, the first LUT (index 0) is chosen unless the
        // user has changed window/level; without a LUT the selection stays -1.
        if (m_psObject.isVOILUTAvailable(anImage)) {
            aVOILUTSelection = m_psObject.getVOILUTSelection();
            if ((aVOILUTSelection == -1) && (!m_psObject.isUserChangedWindowLevel())) {
                aVOILUTSelection = 0;
            }
        }
        m_psObject.setVOILUTSelection(aVOILUTSelection);
        m_psObject.setVOILUTFunction(m_psObject.getVOILUTFunction(anImage));
        Series2DWindow aSeriesWindow = null;
        AbstractSeriesWindow anOwner = getSeriesWindow();
        if (anOwner instanceof Series2DWindow) {
            aSeriesWindow = (Series2DWindow) anOwner;
        }

        boolean applySystemGeneratedWL = false;
        boolean applyAutoGeneratedWL = false;
        boolean applyVOILUT = false;
        // Special window width values mark auto, system generated or VOI LUT window/level
        if (aWindowLevel.getWindowWidth() == -100001.0) {
            applyAutoGeneratedWL = true;
        } else if (aWindowLevel.getWindowWidth() == -100002.0) {
            applySystemGeneratedWL = true;
        } else if (aWindowLevel.getWindowWidth() == -100003.0) {
            applyVOILUT = true;
        } else {
            // Otherwise the series window mode, then the stored preset name, choose the source; a
            // preset starting with the system-generated or auto prefix, or any VOI LUT preset,
            // overrides the mode.
            if (aSeriesWindow != null) {
                if (aSeriesWindow.isInAutoWLMode()) {
                    applyAutoGeneratedWL = true;
                } else if (aSeriesWindow.isInSystemGeneratedWLMode()) {
                    applySystemGeneratedWL = true;
                }
            }

            if ((m_psObject.getWindowLevelPreset() != null) && m_psObject.getWindowLevelPreset().startsWith(WindowLevelMenu.SYSTEMGENERATEDWL + "_")) {
                m_logger.debug("initPSObject() : Enabing applySystemGeneratedWL flag");
                applySystemGeneratedWL = true;
            } else if ((m_psObject.getWindowLevelPreset() != null) && m_psObject.getWindowLevelPreset().startsWith(WindowLevelMenu.AUTOWL)) {
                m_logger.debug("initPSObject() : Enabing applyAutoGeneratedWL flag");
                applyAutoGeneratedWL = true;
            } else if (m_psObject.getVOILUTPreset() != null) {
                m_logger.debug("initPSObject() : Enabing applyVOILUT flag");
                applyVOILUT = true;
            }
        }
        // An uninitialized window/level is filled by the render window. Then, unless the copy
        // holds the auto or system-generated marker, the series' VOI LUT preset or its default
        // preset (Auto, System Generated or explicit values) is applied.
        if (!m_psObject.getWindowLevel().isInitialized()) {
            // Get Defaults from Renderer and set them
            m_renderWindow.initializeIPS(anImage, anImageFrame, m_psObject);
            wlObj.setInitialized(true);
            if (aSeriesWindow != null) {
                if ((aWindowLevel.getWindowWidth() != -100002.0) && (aWindowLevel.getWindowWidth() != -100001.0)) {
                    String appliedVOILUTPresetName = aSeriesWindow.getVOILUTPresetName();
                    if (appliedVOILUTPresetName == null) {

                        WindowLevelPresetData aDefaultPreset = aSeriesWindow.getDefaultPreset();
                        if ((aDefaultPreset != null) && ("Auto".equalsIgnoreCase(aDefaultPreset.getPresetName())) && (aDefaultPreset.isDefault())) {
                            applyAutoGeneratedWL = true;
                            aSeriesWindow.setSelectedWindowLevelPresetName(WindowLevelMenu.AUTOWL);
                        } else if ((aDefaultPreset != null) && ("System Generated".equalsIgnoreCase(aDefaultPreset.getPresetName())) && (aDefaultPreset.isDefault())) {
                            applySystemGeneratedWL = true;
                            aSeriesWindow.setSelectedWindowLevelPresetName(WindowLevelMenu.SYSTEMGENERATEDWL + "_");
                        } else if (aDefaultPreset != null) {
                            m_psObject.setWindowLevel(aDefaultPreset.getWindowWidth(), aDefaultPreset.getWindowCenter(), this);
                            aSeriesWindow.setSelectedWindowLevelPresetName(aDefaultPreset.getPresetName());
                        }
                    } else {
                        if (m_psObject.getVOILUTPreset() == null) {
                            m_psObject.setVOILUTPreset(appliedVOILUTPresetName);
                        }
                    }
                }

                // get image level window/level for PET images when user changes or no image level w/l values.
                if (m_image.isPETImage() && (!aSeriesWindow.isImageLevelManipulation())) {
                    aSeriesWindow.updateAndShareWindowLevel(m_psObject, WindowLevelImageOperation.WindowLevelType.MANUAL);
                }
            }
        } else {

            // Select the system generated preset if the current values match it
            try {
                int[] aWLValue = new int[2];
                getRenderer().getSystemGeneratedWindowLevel(aWLValue);
                if ((aWLValue[0] == aWindowLevel.getWindowWidth()) && (aWLValue[1] == aWindowLevel.getWindowCenter())) {
                    if (aSeriesWindow != null) {
                        aSeriesWindow.setSelectedWindowLevelPresetName(WindowLevelMenu.SYSTEMGENERATEDWL + "_");
                    }
                }
            } catch (Throwable e) {
                m_logger.warn("unknown exception: ", e);
            }

        }
        // Apply Window/Level values if Hanging Protocol is setting it
        try {
            int[] aWLValues = new int[2];
            if (applySystemGeneratedWL) {
                // System-generated values are looked up only for states loaded from a hanging
                // protocol: first the preset named by the second underscore-separated part of the
                // preset name (for 'X_Y' that is Y), then the stored width and center unless they
                // hold the system-generated marker, else the renderer's best system-generated
                // values.
                if (m_psObject.isLoadedFromHangingProtocol()) {
                    DICOMDataObjectProxy aDICOMObject = anImage.getDICOMObject();
                    String[] presetName = m_psObject.getWindowLevelPreset() != null ? m_psObject.getWindowLevelPreset().split("_") : null;
                    int[] windowLevelValues = null;
                    if ((presetName != null) && (presetName.length > 1)) {
                        windowLevelValues = WindowLevelImageOperation.getPresetWindowLevel(aDICOMObject, presetName[1]);
                    }
                    if (windowLevelValues != null) {
                        setWindowLevelValues(wlObj, windowLevelValues[0], windowLevelValues[1], -1, true);
                    } else if (windowWidth != -100002.0) {

                        setWindowLevelValues(wlObj, windowWidth, windowCenter, -1, m_psObject.isUserChangedWindowLevel());
                    } else {
                        if ((m_psObject != null) && m_psObject.isInitialized()) {
                            // Setting the PS object again to renderer explicitly after the new study is open to update Bits used Info in
                            // Renderer, as many times its being set to 0 while calculating best WL.
                            getRenderer().setPresentationState(m_psObject, this);
                        }
                        getRenderer().getBestSystemGeneratedWindowLevel(aWLValues);
                        setWindowLevelValues(wlObj, aWLValues[0], aWLValues[1], aVOILUTSelection, (!m_psObject.isVOILUTAvailable(anImage)));
                    }

                }
                if (aSeriesWindow != null) {
                    // The series shows no preset name while a VOI LUT is selected.
                    aSeriesWindow.setSelectedWindowLevelPresetName(m_psObject.getVOILUTSelection() > -1 ? null : m_psObject.getWindowLevelPreset());
                }
                if (m_logger.isDebugEnabled()) {
                    m_logger.info("Applying System Generated Window Level values from HP. Window Width: " + aWLValues[0] + " Window Centre: " + aWLValues[1]);
                }
            } else if (applyAutoGeneratedWL) {
                // Auto window/level comes from the renderer, counts as a user change and clears
                // the VOI LUT selection.
                getRenderer().getAutoGeneratedWindowLevel(aWLValues);
                wlObj.setWindowLevel(aWLValues[0], aWLValues[1]);
                m_psObject.setWindowLevel(aWLValues[0], aWLValues[1]);
                wlObj.setVOILUTSelection(-1);
                m_psObject.setUserChangedWindowLevel(true);
                if (aSeriesWindow != null) {
                    aSeriesWindow.setSelectedWindowLevelPresetName(WindowLevelMenu.AUTOWL);
                }
                if (m_logger.isDebugEnabled()) {
                    m_logger.info("Applying Auto Window Level values from HP. Window Width: " + aWLValues[0] + " Window Centre: " + aWLValues[1]);
                }
            } else if (applyVOILUT) {
                // VOI LUT window/level comes from the LUT chosen by preset name or index; when
                // none is found, or no LUT is selected, width and center are set to 0 and replaced
                // by the check below.
                if (m_psObject.getVOILUTSelection() != -1) {
                    DICOMDataObjectProxy aDICOMObject = anImage.getDICOMObject();
                    double[] windowLevelValues = getWindowLevelValuesForVOILUT(aDICOMObject, m_psObject.getVOILUTPreset(), m_psObject.getVOILUTSelection());
                    if (windowLevelValues != null) {
                        setWindowLevelValues(wlObj, windowLevelValues[0], windowLevelValues[1], aVOILUTSelection, false);
                    } else {
                        setWindowLevelValues(wlObj, 0, 0, -1, false);
                    }
                } else {
                    setWindowLevelValues(wlObj, 0, 0, -1, false);
                }
            }
        } catch (Exception anException) {
            m_logger.warn("Caught exception while getting Widow/Level", anException);
        }
        // Width and center both 0 mean no usable values, so the renderer's best system-generated
        // values are applied and, when a VOI LUT exists, LUT 0 is selected if none was.
        if ((wlObj.getWindowCenter() == 0) && (wlObj.getWindowWidth() == 0)) {
            int[] aWLValues = new int[2];
            try {
                getRenderer().getBestSystemGeneratedWindowLevel(aWLValues);
                setWindowLevelValues(wlObj, aWLValues[0], aWLValues[1], aVOILUTSelection, (!m_psObject.isVOILUTAvailable(anImage)));
                if (m_psObject.isVOILUTAvailable(anImage)) {
                    if (aVOILUTSelection == -1) {
                        aVOILUTSelection = 0;
                    }
                    m_psObject.setVOILUTSelection(aVOILUTSelection);
                    m_psObject.setVOILUTFunction(m_psObject.getVOILUTFunction(anImage));
                }
                if (aSeriesWindow != null) {
                    aSeriesWindow.setSelectedWindowLevelPresetName(m_psObject.getVOILUTSelection() > -1 ? null : m_psObject.getWindowLevelPreset());
                }
                if (m_logger.isDebugEnabled()) {
                    m_logger.info("Window/Level values are bougs. Applying best system generated Window Level values. Window Width: " + aWLValues[0] + " Window Centre: " + aWLValues[1]);
                }
            } catch (Exception anException) {
                m_logger.warn("Window/Level for HP failed", anException);
            }
        }

        // Invert defaults to the manager's inverted setting.
        if (!m_psObject.getInvert().isInitialized()) {
            m_psObject.setInvert(getOwner().isWindowsInverted());
        }
        Dimension aDisplaySize = m_psObject.getImageSize();
        Renderable aRenderable = anImageFrame.getRenderable();

        if ((aRenderable.getColumns() != aDisplaySize.getWidth()) || (aRenderable.getRows() != aDisplaySize.getHeight())) {
            m_psObject.setImageSize(aRenderable.getColumns(), aRenderable.getRows());
        }

        Series series = anImage.getOwner();
        boolean isNonMG = ((series != null && !"MG".equals(series.getModality())) || MammoUtils.isNonMGImage(anImage));
        // Default orientation is set for mammography DBT images or images with non-standard
        // orientation; non-MG series and non-MG images skip this.
        if (!m_psObject.getOrientation().isInitialized() && !isNonMG && (StudyUtils.isDBTStudy(anImage) || BTOUtilities.hasNonStandardMammoOrientation(anImage, anImageFrame.getFrameNumber()))) {
            IntelligentZoomHandler.setDefaultOrientationFor2DMammoImage(anImage, anImageFrame.getFrameNumber(), m_psObject.getOrientation().getWallToWallFlipDirection(), m_psObject.getOrientation());
        }

        // Zoom and pan are set up once; a SCALE_TO_FIT state is refitted to the current bounds on
        // every later call.
        if (!m_psObject.getZoomPan().isInitialized()) {
            initZoomFactor(anImageFrame, aDetector);
        } else if (m_psObject.getPresentationMode() == PresentationState.PresentationMode.SCALE_TO_FIT) {
            Dimension anImageSize = ZoomPanUtilities.getImageSize(aRenderable.getColumns(), aRenderable.getRows(), m_psObject.getRotation());
            ZoomPanUtilities.ZoomPanData aZoomPanData = ZoomPanUtilities.getZoomPanCenterAndFill(anImageSize, this.getBounds());
            m_psObject.setPanXY(aZoomPanData.getPanX(), aZoomPanData.getPanY());
            m_psObject.setZoomFactor(aZoomPanData.getZoom());
        }

        // Sharpen defaults to NONE, and orientation to no rotation and no flip, while still
        // uninitialized.
        if (!m_psObject.getSharpenAttribute().isInitialized()) {
            m_psObject.setSharpen(PresentationState.SharpenAmount.NONE);
        }

        if (!m_psObject.getOrientation().isInitialized()) {
            m_psObject.setRotateAndFlip((short) 0, false);
        }
        //As image overlays are visible,so syncing the GSPS PS object immediately
        if (aVOILUTSelection >= 0) {
            m_psObject.setEventNotificationRequired(false);
            if (m_imageWindowOverlay != null) {
                m_imageWindowOverlay.updatePSWithImageOverlays(m_psObject, this);
            }
            m_psObject.setEventNotificationRequired(true, false);
        }
    }

    /**
     * Returns true if the current image frame has a MONOCHROME1 photometric interpretation.
     */
    public boolean isPhotometricInterpretationMonochrome1() {
        if (m_imageFrame != null && m_imageFrame.getRenderable() != null) {
            Renderable.PhotometricInterpretationType aPhotometricInterpretation = m_imageFrame.getRenderable().getPhotometricInterpretation();
            return (aPhotometricInterpretation == Renderable.PhotometricInterpretationType.MONOCHROME1);
        }
        return false;
    }

    private void initZoomFactor(ImageFrame theImageFrame, BodyPartRegion theDetector) {
        // Sets the first zoom and pan for the state's mode, defaulting the mode to INTELLIGENT for
        // mammography images and SCALE_TO_FIT for others; the pan starts at (0, 0) while zoom/pan
        // is uninitialized.
        boolean anIsMG = MammoUtils.isModalityMG(m_study.getSeriesModalities()) && !MammoUtils.isNonMGImage(m_image);
        Renderable aRenderable = theImageFrame.getRenderable();
        if (!m_psObject.getZoomPan().isInitialized()) {
            m_psObject.setPanXY(0, 0);
        }
        if (!m_psObject.getZoomPan().isPresentationModeInitialized()) { // default to intelligent for MG, scale to fit otherwise
            m_psObject.setPresentationMode(anIsMG ? PresentationState.PresentationMode.INTELLIGENT : PresentationState.PresentationMode.SCALE_TO_FIT);
        }

        ZoomPanUtilities.ZoomPanData aZoomPanData = null;
        Dimension anImageSize = ZoomPanUtilities.getImageSize(aRenderable.getColumns(), aRenderable.getRows(), m_psObject.getRotation());

        // MAGNIFY keeps the stored zoom and centers it; for mammography the pan comes from the
        // fixed-offset helper.
        if (m_psObject.getPresentationMode() == PresentationState.PresentationMode.MAGNIFY) {
            ZoomPanUtilities.ZoomPanData aZoomPanCF = ZoomPanUtilities.getZoomPanCenterAndFill(anImageSize, this.getBounds());
            double aZoomFactor = m_psObject.getZoomFactor();
            aZoomPanData = ZoomPanUtilities.getZoomPanMagnify(aZoomPanCF, aZoomFactor, anImageSize, this.getBounds(), false);
            //For MG studies, getZoomPanMagnify is setting incorrect pan offsets (works fine for native resolution). Compute appropriate offsets.
            if (anIsMG) {
                Point aPanOffset = new Point();
                IntelligentZoomHandler.findFixedZoomPanoffset((float) aZoomFactor, this, aPanOffset);
                aZoomPanData.setPanX(aPanOffset.x);
                aZoomPanData.setPanY(aPanOffset.y);
            }
        } else if (m_psObject.getPresentationMode() == PresentationState.PresentationMode.SCALE_TO_FIT) {
            aZoomPanData = ZoomPanUtilities.getZoomPanCenterAndFill(anImageSize, this.getBounds());
        } else if (
                m_psObject.getPresentationMode() == PresentationState.PresentationMode.INTELLIGENT
                || m_psObject.getPresentationMode() == PresentationState.PresentationMode.QUADRANT
                || m_psObject.getPresentationMode() == PresentationState.PresentationMode.SYNCHORINZED_INTELLIGENT_ZOOM
                ) {
            if (theDetector != null) {
                // wait for the detector to tell us that it has detected the content region before we process it
                theDetector.waitUntilDetected();
            }

            // QUADRANT mode computes the quadrant grid, starts at quadrant 1, shows it, and tells
            // the hanging protocol and the thumbnail about the step and count.
            if (m_psObject.getPresentationMode() == PresentationState.PresentationMode.QUADRANT) {
                findQuadrants();
                // start at the first quadrant
                setCurrentQuadrant(1);
                setCurrentSyncQuadrant(1);

                if (m_logger.isDebugEnabled()) {
                    m_logger.debug("Window with quadrant zoom. Total Quadrants:" + getQuadrantCount());
                }

                aZoomPanData = ZoomPanUtilities.getZoomPanForQuadrant(1, this);
                m_psObject.setPresentationMode(PresentationState.PresentationMode.QUADRANT);
                //Set current step of quadrants 
                getStudyManager().getSelectedHangingProtocol().setCurrentQuadrantStep(1);
                // update thumbnail
                getSeriesWindow().getOwner().getOwner().setHPTotalQuadrants(getQuadrantCount());
                this.updateThumbnailQuadrantRegion(aZoomPanData.getCurrentQuadrantRegion());
            } else if (m_psObject.getPresentationMode() == PresentationState.PresentationMode.SYNCHORINZED_INTELLIGENT_ZOOM) {
                ZoomPanUtilities.ZoomPanData aZoomPanDataCF = getSynchronizedZoomPan(anImageSize, this.getBounds());
                aZoomPanData = aZoomPanDataCF;
                m_psObject.setPresentationMode(PresentationState.PresentationMode.SYNCHORINZED_INTELLIGENT_ZOOM);
                // update thumbnail
                this.updateThumbnailQuadrantRegion(aZoomPanData.getCurrentQuadrantRegion());

            } else { // PresentationMode.INTELLIGENT
                ZoomPanUtilities.ZoomPanData aZoomPanDataCF = ZoomPanUtilities.getZoomPanCenterAndFill(anImageSize, this.getBounds());
                aZoomPanData = ZoomPanUtilities.getZoomPanIntelligent(aZoomPanDataCF, this);
                m_psObject.setPresentationMode(PresentationState.PresentationMode.INTELLIGENT);

                if (aZoomPanData != null) {
                    // update thumbnail
                    this.updateThumbnailQuadrantRegion(aZoomPanData.getCurrentQuadrantRegion());
                }
            }
            // When the mode's helper gave nothing, the best center-and-fill is used and the mode
            // becomes INTELLIGENT.
            if (aZoomPanData == null) {
                m_logger.warn("Unable to set requested zoom mode:" + m_psObject.getPresentationMode() + " Use center and fill");
                ZoomPanUtilities.ZoomPanData aZoomPanDataCF = getBestCenterAndFill(anImageSize, this.getBounds());
                aZoomPanData = aZoomPanDataCF;
                m_psObject.setPresentationMode(PresentationState.PresentationMode.INTELLIGENT);
            }
        }
        if (aZoomPanData != null) {
            m_psObject.setZoomFactor(aZoomPanData.getZoom());
            m_psObject.setPanXY(aZoomPanData.getPanX(), aZoomPanData.getPanY());
        }
    }

    /**
     * overwrites to prevent the setting the cursor
     *
     * @param theCursor the cursor to use (ignored)
     */
    @Override
    public void setCursor(Cursor theCursor) {
        // check for violations of the threading rule (all AWT and Swing manipulation must occur
        // on the AWT Event Dispatch Thread)
        if (!SwingUtilities.isEventDispatchThread()) {
            m_logger.warn("setCursor: not in Swing/AWT Event Thread");
        }


        // setting the cursor on an ImageWindow is almost always a programming error;
        // need to set the cursor on its children instead!
        m_logger.warn("setCursor: do NOT set the cursor on the ImageWindow; the cursor will never get reset!");
        Thread.dumpStack();
    }

    @Override
    public String toString() {
        // Unique object ID followed by series description and image number, or 'null Image object'
        // when no image is set.
        return StudyUtils.createUniqueObjectID(this)
                + ((m_image != null)
                        ? m_image.getOwner().getSeriesDescription() + ":" + m_image.getImageNumber()
                        : "null Image object");
    } // end class: RenderWindowHotspot

    @Override
    public OutputStream writeXML() {
        m_logger.warn("writeXML: unsupported");
        return null;
    }

    @Override
    public void replaceWindow(InputStream xmlInputStream) {
        m_logger.warn("replaceWindow: unsupported");
    }

    // IPSOverlayInterface methods
    @Override
    public boolean isDICOMOverlayVisible() {
        return getOwner().getOwner().isDICOMOverlayVisible();
    }

    private boolean isDICOM6000OverlayVisible() {
        if (getOwner() != null && getOwner().getOwner() != null) {
            return getOwner().getOwner().isDICOM6000OverlayVisible();
        }

        return false;
    }
	/**
	 * Timer for presentationStateChanged; null unless initDataCollectors ran.
	 */
	private RenderingPerformanceDataCollector.PerformanceCounter itsSetPsCounter;

	private void presentationStateChanged(PresentationState thePSObject, String actionName) {
		// This method is invoked when there is a change in the presentation state for this
		// image window (such as a change of zoom or pan factor, or window width/level).
		
		if (thePSObject != null) {
			// A predispose notice marks the state as disposing, and from then on every notice is
			// ignored until setImage binds another state. Otherwise the state is applied and
			// repainted; a WindowLevel change also refreshes image overlays with notification off,
			// and WindowLevel or Zoom Factor changes refresh the series title.
			if ("predispose".equals(actionName)) {
				m_psObjectDisposing = true;
			}
			if (m_psObjectDisposing) {
				return;
			}

			presentationStateChanged(thePSObject, true, actionName);

			if ("WindowLevel".equals(actionName)) {
				// Update the image overlays so that the actual width and level values are taken into account
				thePSObject.setEventNotificationRequired(false);
					if(m_imageWindowOverlay!=null)
						
						m_imageWindowOverlay.updatePSWithImageOverlays(m_psObject, this);
				thePSObject.setEventNotificationRequired(true, false);
			}
			
			if ("WindowLevel".equals(actionName) || "Zoom Factor".equals(actionName)) {
				// Window/level and zoom changes are reflected in the series window title.
				AbstractSeriesWindow seriesWindow = getOwner().getOwner();
				if (seriesWindow != null && (!seriesWindow.isImageLevelManipulation())) {
					seriesWindow.updateWindowTitle();
				}
			}
		} else {
			m_logger.warn( "Presentation State in Null for the action :"+actionName);
		}
	}
	
	public void resetWindowLevelAndZoomPan() {

		// Resets orientation, mode, zoom/pan and window/level to defaults for the current image;
		// it does nothing until image, frame, study and state are all set.
		if (m_imageFrame == null || m_image == null || m_study == null || m_psObject == null) {
			return;
		}
		
		boolean anIsMG = MammoUtils.isModalityMG(m_study.getSeriesModalities());
		boolean useBreastTomoLogic = anIsMG && (StudyUtils.isDBTStudy(m_image) || BTOUtilities.hasNonStandardMammoOrientation(m_image, m_imageFrame.getFrameNumber()));
		
		Orientation anOrientation = m_psObject.getOrientation();
		// Wall-to-wall flip is cleared first; DBT or non-standard mammography images then get
		// their default orientation, others no rotation and no flip.
		anOrientation.setWallToWallFlipped(false);
		
		PresentationState.PresentationMode defaultPresentationMode = anIsMG ? PresentationState.PresentationMode.INTELLIGENT : PresentationState.PresentationMode.SCALE_TO_FIT;
		m_psObject.setPresentationMode(defaultPresentationMode);
		// Notifications stay off for the rest of the reset and are re-enabled at the end, so the
		// individual changes are not announced one by one.
		m_psObject.setEventNotificationRequired(false);

		if (useBreastTomoLogic) {
			IntelligentZoomHandler.setDefaultOrientationFor2DMammoImage(m_image,m_imageFrame.getFrameNumber(), false, anOrientation);
		} else {
			m_psObject.setRotateAndFlip((short) 0, false);
		}
		
		// Mammography uses the intelligent zoom and updates the thumbnail's quadrant region,
		// keeping the previous zoom and pan if that yields nothing; others use fit-to-screen.
		if (anIsMG) {
			Renderable aRenderable = m_imageFrame.getRenderable();
			Dimension anImageSize = ZoomPanUtilities.getImageSize(aRenderable.getColumns(), aRenderable.getRows(), m_psObject.getRotation());
			ZoomPanUtilities.ZoomPanData aZoomPanDataCF = ZoomPanUtilities.getZoomPanCenterAndFill(anImageSize, getBounds());
	
			ZoomPanUtilities.ZoomPanData aZoomPanData = ZoomPanUtilities.getZoomPanIntelligent(aZoomPanDataCF, this);
			if (aZoomPanData != null) {
				updateThumbnailQuadrantRegion(aZoomPanData.getCurrentQuadrantRegion());
				m_psObject.setZoomFactor(aZoomPanData.getZoom());
				m_psObject.setPanXY(aZoomPanData.getPanX(), aZoomPanData.getPanY());
			}
		} else {

			Point panOffset = new Point();
			float zoom = getFitToScreenZoomFactor(panOffset);
			m_psObject.setZoomPan(zoom, panOffset.x, panOffset.y, m_psObject.getPresentationMode());
		}
		// Window/level returns to the renderer's best system-generated values and the user-changed
		// flag is cleared.
		setSystemGeneratedDefaultWL();
		
		AbstractSeriesWindow seriesWindow = getSeriesWindow();
		if (seriesWindow != null && (!seriesWindow.isImageLevelManipulation())) {
			seriesWindow.updateWindowTitle();
		}
		// Re-set the event notification to be true (restoring the PresentationState synchronization)
		m_psObject.setEventNotificationRequired(true, true);
	}
	
	/**
	 * Applies the presentation state to the render window and optionally repaints it.
	 */
	private void presentationStateChanged(PresentationState psSate, boolean forceRepaint, String thePSChangedBy) {
		
		// Pushes the state into a lightweight or heavyweight render window once a frame is loaded,
		// repainting when asked. It then syncs the cached per-axis zoom unless setBounds is
		// applying its own, and flags unsaved changes for tags in itsPersistentChanges: 'Zoom
		// Factor' does, 'ThreeDCursor' does not. The tag must not be null.
		if (psSate == null) {
			return;
		} else {
			assert (psSate.equals(m_psObject));
		}
		
		//Timing start point - used to measure the lag between changing the PS and actually applying 
		//the State to the renderer.
		startTimer(itsSetPsCounter);
		if(!SwingUtilities.isEventDispatchThread()) m_logger.warn("presentationStateChanged: not in Swing/AWT Event Thread");
		if(m_renderWindow!=null && m_renderWindow instanceof LightweightRenderWindow && m_imageFrame != null ) {
			LightweightRenderWindow demoPanel = (LightweightRenderWindow)m_renderWindow;
			demoPanel.setPresentationState(psSate,this);
			if(forceRepaint) repaint();
		}
		if(m_renderWindow!=null && m_renderWindow instanceof HeavyweightRenderWindow && m_imageFrame != null) {
			HeavyweightRenderWindow demoCanvas = (HeavyweightRenderWindow)m_renderWindow;
			demoCanvas.setPresentationState(psSate,this, thePSChangedBy);
			if(forceRepaint) demoCanvas.getComponent().repaint();
		}
		// The cached zoom is replaced only when both axes differ from the state's zoom.
		if ((m_fCurrZoomX != psSate.getZoomFactor())
			&& (m_fCurrZoomY != psSate.getZoomFactor())
			&& m_bUpdateZoomValues) {
			m_fCurrZoomX = (float) psSate.getZoomFactor();
			m_fCurrZoomY = (float) psSate.getZoomFactor();
		}
		
		stopTimer(itsSetPsCounter, "presentationStateChanged");
		
		for (String anChangeSource : itsPersistentChanges) {
			if (thePSChangedBy.equals(anChangeSource)) {
				setUnsavedPresentationExists(true);
				break;
			}
		}
	}

	@Override
	public String getImageNumberText() 
	{
		// Empty unless the series window is a Series2DWindow, which formats the count text for
		// this window number.
		String imageNumLine = "";
		int windowNumber = getWindowNumber();
		AbstractSeriesWindow seriesWindow = getOwner().getOwner();
		if(seriesWindow!=null && seriesWindow instanceof Series2DWindow) {
			Series2DWindow series2DWindow = (Series2DWindow)seriesWindow;
			imageNumLine = series2DWindow.getImageCountTitleString(windowNumber);
		}
		return imageNumLine;		
	}
	
	@Override
	public String getCompressionText()
	{
		// Empty unless the frame is lossy. Example: ratio 10 gives ' LOSSY COMPRESSION 10:1' for
		// mammography or lossless loading and ' 10:1' otherwise; a ratio of 0 or less gives the
		// unspecified-ratio text.
		String txt = "";
			
		if (m_study != null && m_imageFrame != null)
		{
			String lossyText = "";
			boolean isMg = MammoUtils.isModalityMG(m_study.getSeriesModalities());
			Renderable aRenderable = m_imageFrame.getRenderable();
			boolean isLossless = StudyManager.getLossless();

			if (aRenderable.isLossyImageCompression())
			{
				int compRatio = aRenderable.getCompressionRatio();
				
				if((isMg) || (isLossless))
				{
					lossyText = "LOSSY COMPRESSION ";
				} 
				
				if (compRatio > 0)
				{
					txt = " " + lossyText + compRatio + ":1";
				}
				else
				{
					txt = " LOSSY COMPRESSION with ratio unspecified";
				}
			}
		}

		return txt;
	}
	
	@Override
	public String getLossyCompressionPrefix() {
		// Reads the prefix preference with a built-in default; a null answer falls back to the
		// same default.
		String aLossyCompressionPrefix = PreferenceManager.getInstance().getPreference("lossyCompressionPrefix", "BOLDHILITE_LOSSY COMPRESSION");
		if (aLossyCompressionPrefix == null) {
			aLossyCompressionPrefix = "BOLDHILITE_LOSSY COMPRESSION";			// Should never get here but protect against it
			m_logger.warn("aLossyCompressionPrefix == null. Resetting to default value " + aLossyCompressionPrefix);
		}
		return aLossyCompressionPrefix;
	}
	
	public String getAdditionalInfoText(PresentationState thePresentationState)
	{
		// Builds extra title text from window/level and zoom (in image-level manipulation,
		// non-mammography only), the cine or auto-scroll frame rate, the sharpen amount and the
		// jailed viewer notice.
		String aTextLine = "";

		AbstractSeriesWindow seriesWindow = getOwner().getOwner();
		if (seriesWindow != null && seriesWindow instanceof Series2DWindow && (thePresentationState != null)) {
			Series2DWindow series2DWindow = (Series2DWindow) seriesWindow;
			if (series2DWindow.isImageLevelManipulation() && !MammoUtils.isModalityMG(m_study.getSeriesModalities())) {
				
				// Window/level is left out for color states with color window/level disabled, and
				// when a VOI LUT is selected and the user has not changed window/level; zoom is
				// still shown.
				boolean enableWindowLevel = true;
				if (thePresentationState instanceof ColorPresentationState && !thePresentationState.isEnableColorWindowLevel()) {
					enableWindowLevel = false;
				} else if (!thePresentationState.isUserChangedWindowLevel() &&
						thePresentationState.isVOILUTAvailable(getImageModel()) && 
						thePresentationState.getVOILUTSelection() > -1) {
					enableWindowLevel = false;
				}
				
				if (enableWindowLevel) {
					
					DecimalFormat df1 = new DecimalFormat("##");

					// The range form shows lower and upper bounds. Example: center 40 and width
					// 400 give [L=-160,U=240], otherwise [W=400,L=40]; zoom 0.753 shows as 75%.
					boolean useWindowRange = WindowLevelUtils.windowUsesRange(this);
					double center = thePresentationState.getWindowCenter();
					double width = thePresentationState.getWindowWidth();

					if (useWindowRange) {
						aTextLine += " [L=" + df1.format(center - (width / 2)) + ",U=" + df1.format(center + (width / 2)) + "]" + "; Zoom: " + Math.round(thePresentationState.getZoomFactor() * 100) + "%";
					} else {
						aTextLine += " [W=" + df1.format(width) + ",L=" + df1.format(center) + "]" + "; Zoom: " + Math.round(thePresentationState.getZoomFactor() * 100) + "%";
					}
				
				} else {
					aTextLine += " Zoom: " + Math.round(thePresentationState.getZoomFactor() * 100) + "%";
				}
			}
			
			if (series2DWindow.isCineRunning()) {
				aTextLine += " (" + series2DWindow.getCineController().getEffectiveFrameRate() + " fps)";
			} else if (series2DWindow.isAutoScroll()) {
				aTextLine += " (" + series2DWindow.getAutoScrollController().getEffectiveFrameRate() + " fps)";
			}
		}
		// A leading space separates the text from what precedes it in the title.
		if (aTextLine.length() > 0) {
			aTextLine = " " + aTextLine;
		}
		
		if (thePresentationState != null) {
			PresentationState.SharpenAmount sharpen = thePresentationState.getSharpen();
			if (sharpen != PresentationState.SharpenAmount.NONE) {
				aTextLine += " Sharpen: " + sharpen.getDisplayName();
			}
		}
		
		if (getStudyManager().isJailedImageViewerMode()) {
			aTextLine += " NON-DIAGNOSTIC VIEWING:  JAILED IMAGE VIEWER";
		}

		return aTextLine;
	}

	@Override
	public String getAdditionalInfoText() {
		return getAdditionalInfoText(m_psObject);
	}

	@Override
	public Color getCompressionTextColor()
	{
		// Red by default; yellow only for a positive ratio on a non-mammography study without
		// lossless loading. A loaded frame and a study are required.
		Color txtColor = Color.RED;
		
		int compRatio = m_imageFrame.getRenderable().getCompressionRatio();
		boolean isMg = MammoUtils.isModalityMG(m_study.getSeriesModalities());

        boolean isLossless = StudyManager.getLossless();
		
		if (compRatio > 0 && !isMg && !isLossless)
		{
			txtColor = Color.YELLOW;
		}
		
		return txtColor;
	}

		
	/**
	 * returns (x,y) point represented in screen coordinates window
	 * */
	@Override
	public Point getPointInScreenCoordinates(Point point) {
		return PresentationStateUtils.getPointInScreenCoordinates(m_psObject, getBounds(), point);
	}

	@Override
	public boolean isAnnotationVisible() {
		// Annotations show when the series window shows them and no magnify glass is attached;
		// true without a series window.
		boolean isAnnotationVisible = true;
		if (m_seriesWindow != null) {
			isAnnotationVisible = m_seriesWindow.isAnnotationsVisible() &&  itsMagnifyGlass==null;
		}
		return isAnnotationVisible;
	}
	
	/**
	 * Determines whether CAD Markings are Present for the Displayed
	 * Image for this Image Window
	 */
	public boolean isCADMarkerAvailble() {
		return CADMarkingsUtility.isCADMarkingsPresent(m_image);
	}
	
	public boolean isSpatialLocationsPreserved() {
		return m_image.isSpatialLocationsPreservedFlag();
	}
	
/**
 * 	Return true if the image has a non-empty OverlayType attribute; else false.
 */
	public boolean is6000OverlayAvailable() {
		if (m_image == null)
			return false;
		// A missing DICOM object or a proxy error also gives false.
		DICOMDataObjectProxy dDO = m_image.getDICOMObject();
		if (dDO == null)
			return false;
	
		try {
			String sVal = dDO.getString("OverlayType");
			if (sVal == null || sVal.length() <= 0)
				return false;
		} catch(DICOMProxyException e) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * 	Return true if 'PACSGEAR' search is a case-insensitive match; else false.
	 */
	private boolean isManufacturerPACSGEAR() {
		// Matches the Manufacturer attribute against one fixed name, ignoring case; a missing
		// value gives false, and a proxy error gives false after a warning.
		if (m_image == null)
			return false;
		DICOMDataObjectProxy dDO = m_image.getDICOMObject();
		if (dDO == null)
			return false;
	
		try {
			String sVal = dDO.getString("Manufacturer");
			if (sVal == null || sVal.length() <= 0)
				return false;
	
			if (sVal.compareToIgnoreCase("PACSGEAR") == 0)	// case-insensitive match found
				return true;
			else
				return false;
		} catch(DICOMProxyException e) {
			m_logger.warn( "Error in retrieving isManufacturerPACSGEAR attribute from DDO");
		}
		
		return false;
	}
	
	/**
	 * 	Return true or false for if the image is Film-based (the DetectorType is "FILM")
	 */
	private boolean isDetectorTypeFilm() {
		if (m_image == null)
			return false;
		DICOMDataObjectProxy dDO = m_image.getDICOMObject();
		if (dDO == null)
			return false;
		
		try {
			String sVal = dDO.getString("DetectorType");
			if (sVal == null || sVal.length() <= 0)
				return false;
	
			if (sVal.compareToIgnoreCase("FILM") == 0)	// case-insensitive match found
				return true;
			else
				return false;
		} catch(DICOMProxyException e) {
			m_logger.warn( "Error in retrieving DetectorType attribute from DDO");
		}
		
		return false;
	}
	
	public boolean isVOILUTAvailable() {
		if(m_psObject==null)return false;
		return  m_psObject.isVOILUTAvailable(m_image);
	}
	public AMBufferRenderer getRenderer() {
		// Returns the buffer renderer inside a heavyweight or lightweight render window; null for
		// the null renderer kinds or no renderer, so callers check for null.
		if(m_renderWindow instanceof HeavyweightRenderWindow ) {
			HeavyweightRenderWindow canvasRenderer = (HeavyweightRenderWindow)m_renderWindow;
			return canvasRenderer.getCanvasRenderer();
		} else if(m_renderWindow instanceof LightweightRenderWindow ) {
			LightweightRenderWindow jPanelRenderer = (LightweightRenderWindow)m_renderWindow;
			return jPanelRenderer.getBufferRenderer();
		}
		return null;
	}
	
	public Component getRendererWindow() {
		// Same choice as getRenderer, but returns the render window itself.
		if(m_renderWindow instanceof HeavyweightRenderWindow ) {
			HeavyweightRenderWindow canvasRenderer = (HeavyweightRenderWindow)m_renderWindow;
			return canvasRenderer;
		} else if(m_renderWindow instanceof LightweightRenderWindow ) {
			LightweightRenderWindow jPanelRenderer = (LightweightRenderWindow)m_renderWindow;
			return jPanelRenderer;
		}
		return null;
	}

	public void setAnnotationVisible(boolean isVisible) {
		// Re-applies the state under the Annotation tag, which flags the presentation as unsaved.
		presentationStateChanged(m_psObject,true, "Annotation");
	}
	
	
	public  boolean isInMarkerMode(){
	
		// True if any annotation that has a marker is currently shown as its visible marker.
		if(getPresentationState()!=null) {
			Annotation[] annotations = getPresentationState().getAnnotations(false);
			if(annotations!=null && annotations.length>0  ) {				
				for(Annotation ann:annotations) {
					if(ann.getMarktation()!=null && ann.isMarkerAvailable() &&
							ann.isMarkerVisible())
						return true;
				}
			}
		}

		return false;
	}
	
	public void toggleToFullAnnotation(boolean permanent){
		// Switches every annotation that has a marker to its full form.
		if(getPresentationState()!=null) {
			Annotation[] annotations = getPresentationState().getAnnotations(false);
			if(annotations!=null && annotations.length>0  ) {				
				for(Annotation ann:annotations) {
					if(ann.getMarktation()!=null && ann.isMarkerAvailable())
						ann.toggleToFullAnnotation(permanent);					
				}
			}
		}
	}
	public void toggleToMarker(boolean force) { 
		if(getPresentationState()!=null) {
			Annotation[] annotations = getPresentationState().getAnnotations(false);
			if(annotations!=null && annotations.length>0  ) {				
				for(Annotation ann:annotations) 
					if(ann.getMarktation()!=null && ann.isMarkerAvailable())
						ann.toggleToMarker(force);
			}
		}
	}

	public void presentationStateChanged(String thePSChangedBy) {
		presentationStateChanged(m_psObject,true, thePSChangedBy);
	}

	@Override
	public boolean isCrossReferenceLinesVisible() {
		// True when there is no series window.
		if (m_seriesWindow != null) {
			return m_seriesWindow.isCrossReferenceLinesVisible();
		}

		return true;
	}

	@Override
	public Point getPointInImageCoordinates(Point thePoint){
		return PresentationStateUtils.getPointInImageCoordinates(this, thePoint);
	}

	@Override
	public Rectangle getRenderedImageBounds()
	{
		return PresentationStateUtils.getRenderedImageBounds(this);
	}	

	@Override
	public short getRotation() {
		if (m_psObject != null) {
			return m_psObject.getRotation();
		}
		return 0;
	}

	@Override
	public boolean arePointsWithinImageBounds(Point[] pointsToCheck, int deltaX,int deltaY) {
		// Checks the points, shifted by deltaX and deltaY, against a rectangle at the origin with
		// the display area's size; false with no state or no display area.
		if(m_psObject!=null&& m_psObject.getDisplayArea()!=null) {
			 return PresentationStateUtils.isPointsWithInBounds(pointsToCheck,deltaX, deltaY, 
				new Rectangle(m_psObject.getDisplayArea().getSize()));
		}					
		return false;
	}
	

	@Override
	public Point2d getPointInScreenCoordinates(Point2d point2d) {
		return PresentationStateUtils.getPointInScreenCoordinates(this, point2d);
	}
	
	
	@Override
	public Point getPointInScreenCoordinates(Point3D thePoint) {
		// Maps a patient-space 3D point to image pixels using the frame's image position,
		// orientation and pixel spacing, then to screen coordinates, rounding to the nearest
		// pixel.
		int aFrameNumber = getImageFrameNumber();
		
		double[] imagePositionPts = ParseUtilities.parse1DArray(m_image.getImagePositionPt(aFrameNumber));
		double[][] imageOrientationPts = ParseUtilities.parse2DArray(m_image.getImageOrientPt(aFrameNumber));
		PixelSpacing pixelSpacing = m_image.getImagePixelSpacing(aFrameNumber);
		Point2d point2d= SpineLabelAnnotation.dicom3DtoImage(thePoint, imagePositionPts, imageOrientationPts, pixelSpacing);

		Point2d pointInScreenCoordinates = getPointInScreenCoordinates(point2d );
		
		return new Point((int)Math.round(pointInScreenCoordinates.x),(int)Math.round(pointInScreenCoordinates.y));
	}

	@Override
	public int getImageFrameNumber() {
		if(m_imageFrame!=null) return m_imageFrame.getFrameNumber(); else return m_imageFrameNumber;
	}

	public ColorMap getColorMapObject() {
		
		if(getSeriesWindow() instanceof Series2DWindow) {
			Series2DWindow seriesWindow = (Series2DWindow)getSeriesWindow();
			return seriesWindow.getColorMap();
		}
		return null;
	}
	
	/**
	 * 
	 * @return the colormap or null if one is not available
	 */
	@Override
	public short[] getColorMap() {
		if(getSeriesWindow() instanceof Series2DWindow) {
			Series2DWindow seriesWindow = (Series2DWindow)getSeriesWindow();
			if(seriesWindow.getColorMap()!=null)
				return seriesWindow.getColorMap().getColorMapValues();
		}
		return null;
	}
	
	@Override
	public Rectangle getRectangleInScreenCoordinates(Rectangle rectangle) {
		return PresentationStateUtils.getRectangleInScreenCoordinates(this, rectangle);
	}
	
	@Override
	public boolean isUSRegionsVisible() {
		if (m_seriesWindow != null) {
			return m_seriesWindow.isUSRegionsVisible();
		}

		return true;
	}
	
	public void setUSRegionsVisible(boolean theShowUSRegions) {
		if (m_psObject != null) {
			presentationStateChanged(m_psObject, true, "USRegions");
		}		
	}
	
	@Override
	public boolean isCADMarkingsVisible() {
		if (m_seriesWindow != null) {
			return m_seriesWindow.isCADMarkingsVisible();
		}

		return false;
	}
	

	public void updateCADMarkings()
	{
    	// Adds CAD markings and findings to the state with notification off, then sizes the
    	// summary font for the screen height; it returns early unless the image is from a
    	// mammography-workflow modality and has markings.
    	if (m_psObject == null ||
            getImageModel() == null ||
            getImageModel().getOwner() == null ||
            (!MammoUtils.isMGWorkflowSupported(getImageModel().getOwner().getModality())) ||
            getImageModel().getCADMarkingsAndFindings() == null)
        {
            return;
        }
        else
        {
            m_psObject.setEventNotificationRequired(false);
            CADMarkingsUtility.updateMarkingsAndFindings(m_psObject, getImageModel());
            CADMarkingSummary aCADMarkingSummary = m_psObject.getCADMarkingSummary(this);
            if ( aCADMarkingSummary != null )
            {
                    int screenHeight = getCurrentScreenHeight();
            	    aCADMarkingSummary.adjustOverlayFontViewport(screenHeight);
            }
            m_psObject.setEventNotificationRequired(true, false);
        }
        return;
      
	}

    /**
     * Get the min and max window levels for this image window.
     * 
     */
    @Override
    public int[] getMinMaxWindowLevel()
    {
     	// Returns the renderer's four-value range, or null without a renderer or when it reports
     	// none. A fatal renderer error goes to the native renderer's handler; any other exception
     	// logs and shows a dialog once until the next frame is applied.
     	try
		{
	        int[] WindowLevelRange = new int[4];
	        
			AMBufferRenderer aBufferRenderer = getRenderer();
			if (aBufferRenderer == null)
					return null;
						
			boolean minMaxWindowLevel = aBufferRenderer.getMinMaxWindowLevel(
																													WindowLevelRange);
			if (!minMaxWindowLevel)
				return null;
           
	        return WindowLevelRange; 
		}
		catch (RendererFatalException anException)
		{
			m_logger.fatal("getMinMaxWindowLevel : Caught Renderer Fatal Exception", anException);
		    TorvodorNativeRenderer.handleFatalException(anException);
			return null;
		}
		catch (RendererException anException)
		{
			m_logger.error("getMinMaxWindowLevel : Caught Renderer Exception", anException);
			return null;
		}
		catch (Exception anException)
		{
			m_logger.warn("Error in getting the window level values ", anException);
			if (!itsWindowLevelErrorMessageDisplayed)
			{
					m_logger.error("Unable to obtain window/level for this image.\nPlease contact your PACS Administrator to obtain log files for TORVODOR.");
					itsWindowLevelErrorMessageDisplayed = true;
	    		SynthDialog.showMessageDialogInEventThread("Unable to obtain window/level for this image.\nPlease contact your PACS Administrator",
							"Image Rendering Exception",
							0);				
			}
			return null;
		}
    }
	

    /**
     * Quadrant state for quadrant mode; the current quadrants start at 1 when initZoomFactor sets
     * up QUADRANT mode, and the grid sizes come from the setters below.
     */
    private int     itsCurrentQuarant = 0;
    private int     itsQuarantCountX =  0;
    private int     itsSyncQuarantCountX = 0;
    private int     itsQuarantCountY =  0;
    private int     itsSyncQuarantCountY = 0;
    private int     itsCurrentSyncQuarant = 0;

    /**
     * Computes intelligent zoom factor
     * @return returns the Factor to be applied for intelligent zooming.
     */
    public float getIntelligentZoomFactor()
    {
        // Falls back to fit-to-screen when tissue region detection did not succeed.
        if ( getImageModel().isTissueRegionDetectionSucceded() )
            return IntelligentZoomHandler.getIntelligentZoomFactor(this);
        else
            return getFitToScreenZoomFactor();
    }

    /**
     * Returns number of the current quadrant at screen
     * 
     * @return number of the current quadrant at screen
     */
    public int getCurrentQuadrant()
    {
        return itsCurrentQuarant;
    }

    public void setCurrentQuadrant(int newQuadrant)
    {
        itsCurrentQuarant = newQuadrant;
    }

    /**
     * Returns number of the current sync quadrant at screen
     * 
     * @return number of the current sync quadrant at screen
     */
    public int getCurrentSyncQuadrant()
    {
        return itsCurrentSyncQuarant;
    }

    public void setCurrentSyncQuadrant(int newSyncQuadrant)
    {
       itsCurrentSyncQuarant = newSyncQuadrant;
    }    

    /**
     * Evaluates optimal number of quadrants dynamic for using in quadrant view mode
     */
    public void findQuadrants()
    {
        QuadrantViewHandler.findOptimalQuadrantCount(this);
    }

    /**
     * Returns the sync quadrant count
     * @return The total number of sync quadrants used to cover an area of image view.
     */
     
    public int getSyncQuadrantCount()
    {
        // Example: 2 by 3 sync quadrants give 6.
        return itsSyncQuarantCountX*itsSyncQuarantCountY;
    }

    /**
     * Returns the quadrant count
     * @return The total number of quadrants used to cover an area of image view.
     */
    public int getQuadrantCount()
    {
        return itsQuarantCountX*itsQuarantCountY;
    }
    
    /**
     * Returns the Quadrant count on x-axis.
     * @return The number of Quadrants on x-axis.
     */
    public int getQuadrantCountX()
    {
        return itsQuarantCountX;        
    }
 
    /**
     * Returns the Quadrant count on y-axis.
     * @return The number of Quadrants on y-axis.
     */
    public int getQuadrantCountY()
    {
        return itsQuarantCountY;        
    }    
    
    public void setQuadrantCountX(int quadrantCountX)
    {
        itsQuarantCountX = quadrantCountX;        
    }

    public void setQuadrantCountY(int quadrantCountY)
    {
        itsQuarantCountY = quadrantCountY;        
    }

    public int getSyncQuadrantCountX()
    {
        return itsSyncQuarantCountX;
    }
    
    public int getSyncQuadrantCountY()
    {
        return itsSyncQuarantCountY;
    }

    public void setSyncQuadrantCountX(int theSyncQuadrantCountX)
    {
        itsSyncQuarantCountX = theSyncQuadrantCountX;
    }
    
    public void setSyncQuadrantCountY(int theSyncQuadrantCountY)
    {
        itsSyncQuarantCountY = theSyncQuadrantCountY;
    }

    /**
     * Method to verify if passed PS is a Keyobject Basic Ps
     *
     * @param theImageFrame the ImageFrame
     *
     * @param thePSObject The presentaion state object
     */
	public boolean isICACompatibleKeyObject(ImageFrame theImageFrame, PresentationState thePSObject)
	{
		// True only for an RGB frame shown with a grayscale state that carries a non-empty
		// presentation XML blob.
		boolean aResult = false;
		if (theImageFrame != null)
		{
			Renderable aRenderable = theImageFrame.getRenderable();
			if (aRenderable != null)
			{
				Renderable.PhotometricInterpretationType aPhotometricInterpretation = aRenderable.getPhotometricInterpretation();
				if (aPhotometricInterpretation == Renderable.PhotometricInterpretationType.RGB)
				{
					if (thePSObject instanceof GrayscalePresentationState)
					{
							aResult =
							!StringUtils.isNullOrEmpty(thePSObject.getPresentationXMLBlob() );
					}				
				}
			}
		}
		
		return aResult;
	}

   /**
    * This method returns the auto invert state.
    * 
    * @return boolean indicating the auto invert state
    */
    public boolean isAutoInvert()
    {
        // Reported only for grayscale states on mammography-workflow series; false otherwise.
        if(!SwingUtilities.isEventDispatchThread())
        {
        	m_logger.warn("setAutoInvert: not in Swing/AWT Event Thread");
        }
        if(m_psObject instanceof GrayscalePresentationState)
        {
            boolean isMG = MammoUtils.isMGWorkflowSupported(m_image.getOwner().getModality());
            if(isMG)
            {
                return ((GrayscalePresentationState)m_psObject).isAutoInvert();
            }
        }
        return false;
    }
	
    
    public void updateImageWindowOverlay()
    {
        if (m_imageWindowOverlay != null)
        {
            m_imageWindowOverlay.updatePSWithImageOverlays(m_psObject, this);
        }
    }
    
    /**
     * Returns the series of this image window.
     */
    public Series getSeries()
    {
        return m_series;        
    }
 
    /**
     * Set the canvas repaint flag.
     */
    private synchronized void setRepaintCanvas(boolean isRepaintCanvas)
    {
        // Synchronized with isRepaintCanvas; forceRepaint and setBounds clear it while they update
        // and set it again afterwards.
        itsRepaintCanvas = isRepaintCanvas;
    }

	/**
     * Get the canvas repaint flag.
     */
    public synchronized boolean isRepaintCanvas()
    {
       return itsRepaintCanvas;
    }



    @Override
    public ThreeDCursorIcon getThreeDCursor() 
    {
        return itsThreeDCursorIcon;
    }


    public void setThreeDCursor(ThreeDCursorIcon theThreeDCursor) 
    {
        // Moves the change listener from the old icon to the new one, then re-applies the state
        // under the Annotation tag, which flags the presentation as unsaved.
        if (itsThreeDCursorIcon != null)
            itsThreeDCursorIcon.removeAnnotationAttributeChangeListener(its3DCursorChangeListener); 
        itsThreeDCursorIcon = theThreeDCursor;
        if (itsThreeDCursorIcon != null)
            itsThreeDCursorIcon.addAnnotationAttributeChangeListener(its3DCursorChangeListener); 


    	presentationStateChanged(m_psObject, true,"Annotation");
    }


    public void removeThreeDCursor() 
    {
        setThreeDCursor(null);
    }
    
        
    private RenderingPerformanceDataCollector   itsDataCollector = null;
    
    private void initDataCollectors()
    {
        // Creates the timing counters and collectors; the constructor calls this only when timing
        // is measured.
        itsUpdatedMethodCounter = new RenderingPerformanceDataCollector.PerformanceCounter();
        itsSetPsCounter         = new RenderingPerformanceDataCollector.PerformanceCounter();
        itsDataCollector        = new RenderingPerformanceDataCollector();
        itsIDPerformanceDataCollector = new IDPerformanceDataCollector();
    }

    private synchronized void stopTimer(RenderingPerformanceDataCollector.PerformanceCounter theCounter, String theMethodName)
    {
        if (itsDataCollector != null)
            itsDataCollector.stoptTimer(theCounter, theMethodName);
    }

    private synchronized void startTimer(RenderingPerformanceDataCollector.PerformanceCounter theCounter)
    {
        if (itsDataCollector != null)
            itsDataCollector.startTimer(theCounter);
    }

    public String getPerformanceInfo()
    {
        // Joins the method timing table and the image loading table as HTML; empty when timing is
        // off.
        StringBuffer anInfoAsHTML = new StringBuffer();
        if (itsDataCollector != null)
            anInfoAsHTML = new StringBuffer(itsDataCollector.getInfoAsHTML("ImageWindow(Class)"));
        if (itsIDPerformanceDataCollector != null)
            anInfoAsHTML.append(itsIDPerformanceDataCollector.getInfoAsHTML("ImageLoading"));

        return anInfoAsHTML.toString();
    }

    public void clearPerformanceLog()
    {
        if (itsDataCollector != null)
            itsDataCollector.clearPerformanceLog();
        if (itsIDPerformanceDataCollector != null)
            itsIDPerformanceDataCollector.clearPerformanceLog();
    }

    @Override
    public MagnifyGlass getMagnifyGlass()
    {
        return itsMagnifyGlass;
    }
    
    private class IPSAttributeListener implements IPSAttributeChangeListener 
    {

        @Override
        public void ipsAttributeChanged(IPSAttribute theSourceObject) 
        {
            // Forwards a tool's attribute change as a state change tagged with the tool's event
            // tag, unless a load is pending.
            if (! isImageLoadInProgress())
                presentationStateChanged(m_psObject, true,
                                         theSourceObject.getEventTag());
        }
    };

    private HotLight itsHotlight;
    
    public void setMagnifyGlass(MagnifyGlass theMagnifyGlass)
    {
        // Moves the shared listener to the new glass; clearing the glass re-applies the state
        // under the Magnifier tag instead.
        if (itsMagnifyGlass != null)
            itsMagnifyGlass.removeIPSAttributeChangeListener(itsIPSListener);
        itsMagnifyGlass = theMagnifyGlass; 
        if (itsMagnifyGlass != null)
            itsMagnifyGlass.addIPSAttributeChangeListener(itsIPSListener);
        else
        	presentationStateChanged(m_psObject, true, "Magnifier");
    }
    
    @Override
    public Binocular getBinocular()
    {
        return itsBinocular;
    }

    
    public void setBinocular(Binocular theBinocular)
    {
        // Same pattern as setMagnifyGlass, using the Binocular tag when cleared.
        if (itsBinocular != null)
            itsBinocular.removeIPSAttributeChangeListener(itsIPSListener);
        itsBinocular = theBinocular; 
        if (itsBinocular != null)
            itsBinocular.addIPSAttributeChangeListener(itsIPSListener);
        else
            presentationStateChanged(m_psObject, true, "Binocular");
    }

    @Override
    public HotLight getHotlight()
    {
        return itsHotlight;
    }
    
    public void setHotlight(HotLight theHotlight)
    {
        if (itsHotlight != null)
            itsHotlight.removeIPSAttributeChangeListener(itsIPSListener);
        itsHotlight = theHotlight; 
        if (itsHotlight != null)
            itsHotlight.addIPSAttributeChangeListener(itsIPSListener);
        else
            presentationStateChanged(m_psObject, true, "Hotlight");
    }
    
    /**
     * @return the binocular or hotlight depending on action.
     */
    public MaskROI getActiveMask(String theAction)
    {
        if(theAction.equals("Binocular"))
            return itsBinocular;
        if(theAction.equals("Hotlight"))
            return itsHotlight;
    
        // Null for any other action name.
        return null;
    }
    
    /**
     * Method to show or hide the "User has selected the image as a Key Image".
     */
    public void updateKeyImageIcon()
    {
        if (m_imageWindowOverlay != null && m_psObject != null)
            m_imageWindowOverlay.updateKeyImageIcon(this, m_psObject);
    }

    /**
     * Method to show or hide "The user has selected the image"
     */
    public void updateSelectedImageIcon()
    {
        if (m_imageWindowOverlay != null && m_psObject != null)
            m_imageWindowOverlay.updateSelectedImageIcon(this, m_psObject);
    }
    
    /**
     * Method to show or hide if the overlay displays the DFOV or SFOV
     * @param displayFOV true if DFOV
     *                   false if SFOV
     */
    public void updateDFOVImageIcon(boolean displayFOV )
    {
        if (m_imageWindowOverlay != null && m_psObject != null)
            m_imageWindowOverlay.updateDFOVImageIcon(this, m_psObject, displayFOV );
    }
    

    /**
     * This function will regenerate the default window level for the image,
     * as the best system generated window level obtained from the renderer.
     * User changes of the window level are reset by this method.
     */
    private void setSystemGeneratedDefaultWL()
    {
        // The user-changed flag is cleared and the state handed to the renderer first, so the best
        // system-generated values are computed for the current state; failures are logged and
        // leave window/level unchanged.
        int[] aWLValues = new int[2];
        try
        {
            AMBufferRenderer aRenderer = getRenderer();
            if( aRenderer != null )
            {
                // As we are getting the best system generated window level,
                // restart from the clean state
                if( m_psObject != null && m_psObject.isInitialized() )
                {
                    m_psObject.setUserChangedWindowLevel(false);
                    aRenderer.setPresentationState(m_psObject, this);
                }

                aRenderer.getBestSystemGeneratedWindowLevel(aWLValues);
                PresentationState aPS = getPresentationState();
                if (aPS != null)
                    aPS.setWindowLevel(aWLValues[0], aWLValues[1]);
            }
        }
        catch (Exception anException)
        {
        	m_logger.warn("Failed to update the window level values ", anException);
        }
    }

    /**
     * This function will regenerate the auto generated window level
     * for the image, as obtained from the renderer, and apply it to the
     * presentation state.
     */
    public void setAutoGeneratedWL()
    {
        // Without a renderer nothing happens; failures are logged and leave window/level
        // unchanged.
        int[] aWLValues = new int[2];
        try
        {
            AMBufferRenderer aRenderer = getRenderer();
            if ( aRenderer != null )
            {
                aRenderer.getAutoGeneratedWindowLevel(aWLValues);
                PresentationState aPS = getPresentationState();
                if (aPS != null)
                    aPS.setWindowLevel(aWLValues[0], aWLValues[1]);
            }
        }
        catch (Exception anException)
        {
        	m_logger.warn("Failed to update the window level values ", anException);
        }
    }
    
    /**
     * This method updates the current image quadrant region at the tissue on the thumbnail view of the active series
     * with the dimensions of the passed quadrant region. The Quadrant Region is relative with the image dimensions which can be
     * smaller than that of the thumbnail size as the image area can be non-squarish.
     * @param theQuadrantRegion A rectangle representing the region which ideally should be displayed at the center of the thumbnail
     */
    public void updateThumbnailQuadrantRegion(Rectangle theQuadrantRegion)
    {
    	// Scales the region from image pixels to the 192-pixel thumbnail, adding the margins of
    	// the letterboxed image, then mirrors it for flipped images by laterality. The rectangle
    	// passed in is changed in place.
    	if ( theQuadrantRegion == null ){
    		return;
    	}
    	
        AbstractSeriesWindow aSeriesWindow = getSeriesWindow();

        // If series window is not open
        if (aSeriesWindow == null) return;

        // Obtain StudyManager and ImageSet
        StudyManager aStudyManager = null;
        ThumbnailManager aThumbnailManager = null;
        ReadOnlyImageSet anImageSet = null;
        Image anImageModel = null;
        ImageFrame anImageFrame = m_imageFrame;
        Renderable aRenderable = null;

        aStudyManager = aSeriesWindow.getStudyManager();
        if (aSeriesWindow instanceof Series2DWindow )
            anImageSet = ((Series2DWindow)aSeriesWindow).getImageSetGlobal();
        else
            anImageSet = aSeriesWindow.getImageSet();

        anImageModel = getImageModel();
        if(anImageFrame == null && anImageModel != null)
        {
        	// Without a loaded frame, frame 0 of the image supplies the size.
        	anImageFrame = anImageModel.getImageFrame(0);
        }
        if(anImageFrame != null)
        {
        	aRenderable = anImageFrame.getRenderable();
        }
        
        if(aStudyManager != null)
        {
        		aThumbnailManager = aStudyManager.getThumbnailManager();
        }
        if(anImageSet != null && aRenderable != null && aThumbnailManager != null)
        {        	
        	// Example: a 3000x4000 image scales by the smaller factor 0.048 and is 144 wide, so
        	// the x margin is 24.5 and the y margin 0.5; a region at x 1000 with width 1000
        	// becomes x 72, width 48.
        	final float aThumbnailSize = 192.0F;
    		final float aXFactor = aThumbnailSize/aRenderable.getColumns();
    		final float aYFactor = aThumbnailSize/aRenderable.getRows();
    		/* Default Scaling of image when it was added into a cache */
    		double aZoomFactor =  aXFactor <= aYFactor ? aXFactor : aYFactor;

    		//With Squarish Thumbnail image the image can have blank spaces (boundaries) at top/bottom or 
    		//left/right. We need to calculate these boundaries.
    		double aXShift = (aThumbnailSize - aRenderable.getColumns() * aZoomFactor)/2 + 0.5;
    		double aYShift = (aThumbnailSize - aRenderable.getRows() * aZoomFactor)/2 + 0.5;
    		
    		// Scale the quadrant region according to the zoom factor applied to the thumbnail image
    		theQuadrantRegion.x = (int) (theQuadrantRegion.x * aZoomFactor + aXShift);
    		theQuadrantRegion.y = (int) (theQuadrantRegion.y * aZoomFactor + aYShift);
    		theQuadrantRegion.width = (int) (theQuadrantRegion.width * aZoomFactor);
    		theQuadrantRegion.height = (int) (theQuadrantRegion.height * aZoomFactor);

    		//We need to laterality flip the quadrant region position if the PS orientation has flip.
    		//left laterality becomes right and vice versa.
			// note: right laterality will have the 0 as its x position
    		if(!StudyUtils.isDBTStudy(anImageModel) 
					&& !BTOUtilities.hasNonStandardMammoOrientation(anImageModel, anImageFrame.getFrameNumber()) )
    		{
    			Orientation anOrientation = m_psObject.getOrientation();
    			if(anOrientation != null && anOrientation.isFlip())
    			{
    				String aLaterality = anImageModel.getLaterality(anImageFrame.getFrameNumber());
    				// With a flip, 'L' or 'B' mirrors across the thumbnail: in the example x
    				// becomes |192 - 72 - 48| = 72; 'R' uses |72 - 192 + 48|, also 72.
    				if("L".equals(aLaterality) || "B".equals(aLaterality))
    				{
    					// note: left laterality should have the quadrant region position at right side.
    					// so deducting the total image width
    					theQuadrantRegion.x = Math.abs((int)(aThumbnailSize) - theQuadrantRegion.x - theQuadrantRegion.width);
    				} else if ("R".equals(aLaterality))
    				{
    					// note: right laterality should have the quadrant region position at left
    					//  deducting the width of the quadrant region from the total image width
    					theQuadrantRegion.x = Math.abs(theQuadrantRegion.x - (int)(aThumbnailSize) + theQuadrantRegion.width);
    				}
    			}
    		}
    		aThumbnailManager.updateThumbnailQuadrantRegion(anImageSet, theQuadrantRegion);
        }
    } 

    /**
     * This function verifies if the current image window and the image is valid to be rendered in MG Mode
     */
    public boolean isValidForIZandQV()
    {
        // Intelligent zoom and quadrant view need a mammography-workflow image with a state and
        // body part region bounds, a manager holding one window, and no rotation unless the image
        // is breast tomo or has non-standard orientation.
        if(m_image == null)
            return false;
        String aModality = null;
        
        Series aSeries = m_image.getOwner();
        if(aSeries != null)
            aModality = aSeries.getModality();
        if(!MammoUtils.isMGWorkflowSupported(aModality))
            return false;
        boolean aResult = true;
        if (m_psObject != null && m_image.getBodyPartRegionBounds() != null)
        {
            if( m_owner != null && m_owner.getWindows().length > 1 )
            {
                aResult = false;
            }
            
            // QV/IZ is not supported for rotated standard mammo images
            Orientation anOrientation = m_psObject.getOrientation();
            int aFrameNumber = (m_imageFrame == null) ? 0 : m_imageFrame.getFrameNumber();
            if ( anOrientation != null && 
            	anOrientation.getRotation() != 0 && !m_image.isBreastTomoImage() &&
            	(!BTOUtilities.hasNonStandardMammoOrientation(m_image, aFrameNumber)) )
            {
            	aResult = false;
            }
        }
        else
            aResult = false;
        
        return aResult;
    }


    /**
     * Gets the torvodor specific breast region cordinates from the DDO and loads into the 
     * ReferencedImageSequence attribute of the image boostrap.
     * 
     * @param theImage The image for which the coordinates have to be read
     * 
     * @param theImageWidth The image width
     * 
     * @param theImageHeight The image height
     * 
     * @param theImageFrame The current frame to be processsed
     */
    private void readBodyPartRegionCoordinatesFromDDO(Image theImage,
                                                      int theImageWidth,
                                                      int theImageHeight,
                                                      ImageFrame theImageFrame)
    {
        try
        {
            if( theImage.isBodyPartRegionLoaded() )
            {
                // Already processed the bountry info
                return;
            }
            
            
            // If it is breast tomo images, then we will always detect the region information
            // in the client side.
            
            // If it is the valid mammo image, then we will read the coordinates from 
            // the tag
            if( ! theImage.isBreastTomoImage() 
                    && theImage.isValidTORVODORMammoEdges() )
            {
                theImage.readBodyPartRegionCoordinatesFromDDO(theImageWidth, theImageHeight,
                                                              theImageFrame.getFrameNumber());
            }
            else
            {
                // detect the image region and store the data in the image bootstrap
                detectBodyPartRegion(theImage, getRenderer(), theImageFrame);
            }
        }
        catch (Exception anException)
        {
        	m_logger.error(anException.getMessage(), anException);
        }
    }
    
    /**
     * Detects the body part region if the information is not available in
     * Dicom file and loads into the ReferencedImageSequence attribute of the image model.
     * 
     * @param theImage The image for which the coordinates have to be read
     * 
     * @param theFrameNumber The current frame number to be processsed
     */
    private void detectBodyPartRegionAndPersistToFile(Image theImage, int theFrameNumber)
    {
        try
        {
            // Runs detection through the renderer and stores the file path on the state; when
            // detection yields nothing, the whole frame becomes the body part region.
            AMBufferRenderer aRenderer = getRenderer();
            String aRegionInfoFilePath = BodyPartRegion.getRegionInfoFilePath(getImageModel());
            m_psObject.setBodyPartRegionInfoFilePath(aRegionInfoFilePath);
            String aRegionBounds = aRenderer.detectBodyPartRegionAndPersistToFile(aRegionInfoFilePath);
            
            // if tissue region detection did not fail
            if( aRegionBounds != null )
            {
            	m_logger.info("Detected breast tissue region at the client side for the image #: "+getImageModel().getImageNumber());
                theImage.setBodyPartRegionBounds(aRegionBounds, theFrameNumber);
            }
            else
            {
                // if the tissue region detection failed then default to whole
                // image bounds by passing 0, 0 and image dimension
                // as parameters
                Renderable aRenderable = getImageFrameModel().getRenderable();
                if( aRenderable != null )
                {
                    theImage.setBodyPartRegionBounds(0, 0, 
                                                    aRenderable.getColumns(), 
                                                    aRenderable.getRows(),
                                                    theFrameNumber);
                }
            }
        }
        catch (RendererException anException)
        {
        	m_logger.error(anException.getMessage(), anException);
        }
    }

	
	/**
	* Detects the breast tissue region of the image once; falls back to the full image bounds.
	*/
	private void detectBodyPartRegion(Image theImage, AMBufferRenderer theRenderer, ImageFrame theImageFrame)
	{
		try
		{
			// Locking the image's detection object stops two callers for the same image from both
			// detecting; the loaded check inside the lock lets the second one return.
			synchronized (theImage.getSkinLineDetectionSync())
			{
				if (theImage.isBodyPartRegionLoaded())
					return;

				String aRegionBounds = theRenderer.detectBodyPartEdgesUsingIReadMammo();
				if (aRegionBounds != null)
				{
					m_logger.info("Detected breast tissue region for image " + theImage.getServerIndependentSOPInstanceUID() + "-F" + theImageFrame.getFrameNumber());
					theImage.setBodyPartRegionBounds(aRegionBounds, theImageFrame.getFrameNumber());
				}
				else
				{
					Renderable aRenderable =  theImageFrame.getRenderable();
					if (aRenderable != null)
					{
						theImage.setBodyPartRegionBounds(0, 0, aRenderable.getColumns(), aRenderable.getRows(), theImageFrame.getFrameNumber());
					}
				}
			}

		}
		catch (RendererException anException)
		{
			m_logger.error(anException.getMessage(), anException);
		}
	}
	
	private ZoomPanUtilities.ZoomPanData getSynchronizedZoomPan(Dimension theImageSize, Rectangle theImageWindow)
	{
		ZoomPanUtilities.ZoomPanData aZoomPanData = null;
		// Same fallback pattern as getBestCenterAndFill, using the synchronized intelligent zoom.
		if (MammoUtils.isModalityMG(m_study.getSeriesModalities()))
		{
			try
			{
				ZoomPanUtilities.ZoomPanData aCFZoomPanData = ZoomPanUtilities.getZoomPanCenterAndFill(theImageSize, getBounds());
				if (getImageModel().isTissueRegionDetectionSucceded())
					aZoomPanData = ZoomPanUtilities.getSynchronizedZoomPanIntelligent(aCFZoomPanData, this);
				
				if (aZoomPanData == null || aZoomPanData.getZoom() <= 0)
				{
					//If aZoomPanData is null or invalid (i.e. for failure cases), use center and fill zoom
					aZoomPanData = aCFZoomPanData;
					Point aPanOffset = new Point();

					float aZoomFactor = (float)aZoomPanData.getZoom();

					IntelligentZoomHandler.findFixedZoomPanoffset(aZoomFactor, this, aPanOffset);
					aZoomPanData.setPanX(aPanOffset.x);
					aZoomPanData.setPanY(aPanOffset.y);
				}
				return aZoomPanData;
			}
			catch (Throwable t)
			{
				m_logger.warn("Unknown Exception in getSynchronizedZoomPan.", t);
			}
		}
		aZoomPanData = ZoomPanUtilities.getZoomPanCenterAndFill(theImageSize, getBounds());
			
		
		return aZoomPanData;
	}
	
    public boolean isColorImage()
    {
    	ImageFrame anImageFrameModel = getImageFrameModel();
    	if (anImageFrameModel != null)
    	{
    		Renderable aRenderable = anImageFrameModel.getRenderable();
    		if (aRenderable != null)
    		{
    			if (aRenderable.getPhotometricInterpretation() == Renderable.PhotometricInterpretationType.RGB)
    			{
    				return true;
    			}
    		}
    	}
    	return false;
    }
  
    public void setCutLine(CutLines theCutLines) {
        m_psObject.addCutLines(theCutLines);
    }
  
    public void removeCutLines(String theCutLineUID) {
        m_psObject.removeCutLines(theCutLineUID);
    }
  
    public boolean hasCutLines(String theCutLineUID)  {
        return m_psObject.hasCutLines(theCutLineUID);
    }
  
    public void clipCursor(boolean isClip) {
        if (isClip)
    	{
    	    Rectangle aClipBounds = getBounds();
    	    Point aStartPoint = new Point(0,0);
    	    SwingUtilities.convertPointToScreen(aStartPoint,this);
    	    aClipBounds.setLocation(aStartPoint);
    	    AMCanvasRenderer.clipCursor(aClipBounds);
    	}
        else
        {
            AMCanvasRenderer.clipCursor(null);
        }

    }
  
    private static boolean getApplyAutoWLInsteadOfClamp() {
        // The enableWindowClamping preference, off by default, chooses auto window/level over
        // clamping in the updated handler.
        return PreferenceManager.getInstance().getPreferenceAsBoolean("enableWindowClamping",false);
    }
  
    /**
     * Keeps running statistics for image loading: decompression, overall load, and native
     * renderable load, header, allocation and pixel read times.
     */
    private static class IDPerformanceDataCollector {

        RenderingPerformanceDataCollector.PerformanceMeassure itsDecompressionMeassure;
        RenderingPerformanceDataCollector.PerformanceMeassure itsRenderableLoadingMeassureNative;
        RenderingPerformanceDataCollector.PerformanceMeassure itsRenderableHeaderLoadingMeassureNative;
        RenderingPerformanceDataCollector.PerformanceMeassure itsRenderableMemAllocationNative;
        RenderingPerformanceDataCollector.PerformanceMeassure itsRenderablePixelReadingNative;
        RenderingPerformanceDataCollector.PerformanceMeassure itsImageLoadingMeassure;

        public IDPerformanceDataCollector() {
            init();
        }

        private void init() {
    	    // clearPerformanceLog rebuilds every measure from zero the same way.
    	    itsDecompressionMeassure = new RenderingPerformanceDataCollector.PerformanceMeassure("Decompression",0.0);
      	    itsImageLoadingMeassure = new RenderingPerformanceDataCollector.PerformanceMeassure("ImageLoading",0.0);
      	    itsRenderableLoadingMeassureNative = new RenderingPerformanceDataCollector.PerformanceMeassure("RenderableLoadingNative",0.0);
      	    itsRenderableHeaderLoadingMeassureNative = new RenderingPerformanceDataCollector.PerformanceMeassure("RenderableHeaderLoading",0.0);
      	    itsRenderableMemAllocationNative = new RenderingPerformanceDataCollector.PerformanceMeassure("RenderableMemmoryAllocation",0.0);
      	    itsRenderablePixelReadingNative = new RenderingPerformanceDataCollector.PerformanceMeassure("RenderablePixelReading",0.0);
        }

        public void clearPerformanceLog() {
            init();
        }

        public String getInfoAsHTML(String theString) {
    	    StringBuffer aBuffer = new StringBuffer();
    	    String tableHeader = "<TABLE cellSpacing=0 cellPadding=0 width=\"100%\" border=1>";
    	    aBuffer.append(tableHeader);
    	    aBuffer.append("<tr bgcolor=#696969><td>" + theString + "</td><td>Avg</td><td>Count</td><td>Max</td><td>Min</td></tr> ");
    	    aBuffer.append(itsDecompressionMeassure.toHTML_TR());
    	    aBuffer.append(itsImageLoadingMeassure.toHTML_TR());
    	    aBuffer.append(itsRenderableLoadingMeassureNative.toHTML_TR());
    	    aBuffer.append(itsRenderableHeaderLoadingMeassureNative.toHTML_TR());
    	    aBuffer.append(itsRenderableMemAllocationNative.toHTML_TR());
    	    aBuffer.append(itsRenderablePixelReadingNative.toHTML_TR());
            aBuffer.append("</table>");
    	    return aBuffer.toString();
        }
            
        private void updateDataCollector(Renderable theRenderable, long theImageLoadingTime) {

            // Non-positive decompression or load times are skipped; the native times are
            // multiplied by 1E06 before they are recorded.
            long aDecompressionTime = theRenderable.getDecompressionTime();
            if (aDecompressionTime > 0)
    	        itsDecompressionMeassure.addInfo("Decompression",aDecompressionTime);
            if (theImageLoadingTime > 0)
                itsImageLoadingMeassure.addInfo("ImageLoading",theImageLoadingTime);
            itsRenderableLoadingMeassureNative.addInfo("RenderableLoadingNative",theRenderable.getTotalTimeTakenToLoad() * 1E06);
            itsRenderableHeaderLoadingMeassureNative.addInfo("RenderableHeaderLoading",theRenderable.getTimeTakenToLoadHeader() * 1E06);
            itsRenderableMemAllocationNative.addInfo("RenderableMemmoryAllocation",theRenderable.getTimeTakenToAllocateMemmory() * 1E06);
            itsRenderablePixelReadingNative.addInfo("RenderablePixelReading",theRenderable.getTimeTakenToLoadPixelData() * 1E06);
        }
    }
    
    public boolean isWindowInSingleLayout() {
  	    // True only when the manager's layout has exactly one cell.
  	    if ((getOwner() != null) && (getOwner().getLayoutModel() != null))
  		    return (getOwner().getLayoutModel().getNumCells()== 1);
  	    else
  		    return false;
    }
    
    public boolean isModalityMG() {
        if (m_series != null) {
    	    String aModality = m_series.getModality();
    	    return MammoUtils.isMGWorkflowSupported(aModality);
        }
        else {
    	    return false;
        }
    }

    @Override
    public boolean isCADMarkingsSummaryVisible() {
        if (m_seriesWindow != null) {
      	  return m_seriesWindow.isCADMarkingsSummaryVisible();
        }
        else {
      	  return false;
        }
    }
 
    public synchronized void setPendingWindowLevelOp(WindowLevelImageOperation theWindowLevelOp) {
        itsPendingWindowLevelOp = theWindowLevelOp;
    }
    
    private synchronized WindowLevelImageOperation getAndResetPendingWindowLevelOp() {
        WindowLevelImageOperation aTempWindowLevelOp = itsPendingWindowLevelOp;
        itsPendingWindowLevelOp = null;
        return aTempWindowLevelOp;
    }
     
    public synchronized void setPendingSeriesLevelManipulationRequest(boolean theValue) {
        itsHasPendingSeriesLevelManipulationRequest = theValue;
    }
    
    private synchronized boolean hasPendingSeriesLevelManipulationRequest() {
        return itsHasPendingSeriesLevelManipulationRequest;
    }

    
    /**
     * check for iMammo BTO image, BTO and MG images come in a same series,
     * all BTO images are rendered at 0 rotation.
     * Retain the rotated menu for MG and disable for BTO images.
     *
     */
    public Boolean hasMGModality(ImageWindow theImageWindow){
    	// Checks the given window, not this one: true when its image comes from a
    	// mammography-workflow series and either its rotation is 0 or it is a breast tomo image.
    	boolean aModalityMG = false;
    	Image anImage = null;
    	Orientation anOrientation = null;
    	PresentationState anImageFrameIPS = null;

    	if (theImageWindow != null) {
    		anImageFrameIPS = theImageWindow.getPresentationState();
    		if (anImageFrameIPS != null) {
    			anOrientation = anImageFrameIPS.getOrientation();
    		}
    		anImage = theImageWindow.getImageModel();
    		if ((anImage != null) && ((anOrientation != null && anOrientation.getRotation() == 0) || anImage.isBreastTomoImage())) {
    			Series aSeries = anImage.getOwner();
    			if (aSeries != null && MammoUtils.isMGWorkflowSupported(aSeries.getModality())) {
    				aModalityMG = true;
    			}
    		}
    	}

    	return(aModalityMG);
    }

    /**
     * Trying to find the rotated and mixed images at any given time in the layout
     * @param theImageWindow
     * @return
     */
    public Boolean hasMixedandRotatedImage(ImageWindow theImageWindow){
    	// Looks at the first image window of every visible Series2DWindow other than the given
    	// one. True when a non-zero rotation is seen once a non-tomo image has been found, when
    	// tomo and non-tomo images are mixed, or when the series window manager holds one window
    	// or none.
    	Image anImage = null;
    	Orientation anOrientation = null;
    	PresentationState anImageFrameIPS = null;
    	boolean hasBTOImages = false,hasNonBTOImages = false;
    	DragAndDropWindow[] aSeriesWindows = null;
    	boolean anIsAnyImageRotated = false;
    	int aVisibleWindowsCount = 0;

    	ImageWindowManager anImageWindowManager = theImageWindow.getOwner();

    	if(anImageWindowManager!=null){
    		AbstractSeriesWindow anAbstractSeriesWindow = anImageWindowManager.getOwner();

    		if(anAbstractSeriesWindow!=null){
    			SeriesWindowManager aSeriesWindowManager = anAbstractSeriesWindow.getOwner();

    			if(aSeriesWindowManager!=null){
    				aSeriesWindows = aSeriesWindowManager.getWindows();

    				if(aSeriesWindows!=null){
    					aVisibleWindowsCount = aSeriesWindows.length;
    				}
    			}
    		}
    	}

    	//Trying to find whether any of the rotated or mixed images are presented in the layout
    	if(aSeriesWindows!=null){
    		for(int anIndex =0; anIndex < aSeriesWindows.length;anIndex++) {
    			if(aSeriesWindows[anIndex] instanceof Series2DWindow){
    				Series2DWindow aSeries2DWindow = (Series2DWindow) aSeriesWindows[anIndex];
    				if(aSeries2DWindow!=null){
    					if(!aSeries2DWindow.isShowing()){ //Not visible in layout
							continue;
						}
						
    					ImageWindow aFirstImageWindow = aSeries2DWindow.getFirstImageWindow();
    					if(aFirstImageWindow != null && !Objects.equals(aFirstImageWindow, theImageWindow)) {
    						anImageFrameIPS = aFirstImageWindow.getPresentationState();
    						if (anImageFrameIPS != null) {
    							anOrientation = anImageFrameIPS.getOrientation();
    						}
    						anImage = aFirstImageWindow.getImageModel();
    						if(anImage != null){
    							if(anImage.isBreastTomoImage()) {
    								hasBTOImages = true;
    							}
    							else{
    								hasNonBTOImages = true;
    							}
    						}
    						if(anOrientation!= null && anOrientation.getRotation()!=0 && hasNonBTOImages){
    							anIsAnyImageRotated = true;
    						}
    					}
    				}
    			}
    		}
    	}
    	
    	boolean hasMixedImages = hasBTOImages && hasNonBTOImages;
    	if(anIsAnyImageRotated || hasMixedImages || aVisibleWindowsCount <= 1){
    		return Boolean.TRUE;
    	}
    	else{
    		return Boolean.FALSE;
    	}
    }
    
    /**
     *  Method to get the system generated window level for the image in the given image window
     * @param aImageWindow
     * @return
     */
    public int[] getSystemGenertedWindowLevel(ImageWindow aImageWindow)
    {
    	// Zeros are returned when there is no renderer, it reports no values, or it throws.
    	int[] aWLValues = new int[2];
    	AMBufferRenderer aBufferRenderer = aImageWindow.getRenderer();
    	try {
    		if(aBufferRenderer != null )
    		{
    			if (aBufferRenderer.getSystemGeneratedWindowLevel(aWLValues))
    			{
    				return aWLValues;
    			}
    		}

    	}
    	catch (RendererException e) {

    		m_logger.error("Error while getting system generated window level ",e);
    	} catch (RendererFatalException e) {

    		m_logger.error("Error while getting system generated window level ",e);
    	}
    	return aWLValues;
    }
    
    /**
     *  Method to get the auto window level for the image in the given image window
     * @param aImageWindow
     * @return
     */
    public int[] getAutoWindowLevel(ImageWindow aImageWindow)
    {
    	int[] aWLValues = new int[2];
    	AMBufferRenderer aBufferRenderer = aImageWindow.getRenderer();
    	try {
    		if(aBufferRenderer != null )
    		{
    			if (aBufferRenderer.getAutoGeneratedWindowLevel(aWLValues))
    			{
    				return aWLValues;
    			}
    		}

    	}
    	catch (RendererException e) {
    		m_logger.error("Error while getting auto window level ",e);
    	} catch (RendererFatalException e) {
    		m_logger.error("Error while getting auto window level ",e);
    	}
    	return aWLValues;
    }
    
    /**
     *  Method to last manually done window level for the image in the given image window
     * @param aImageWindow
     * @return
     */
    public int[] getLastManualWindowLevel(ImageWindow aImageWindow)
    {
    	// Zeros without a state or a manual window/level; otherwise the last manual width and
    	// center truncated to int.
    	int[] aWLValues = new int[2];
    	PresentationState aPresentationState= aImageWindow.getPresentationState();
    	if (aPresentationState != null)
    	{
    		WindowLevel aLastManualWindowLevel = aPresentationState.getLastManualWindowLevel();
    		if (aLastManualWindowLevel != null)
    		{
    			aWLValues[0] = (int)aLastManualWindowLevel.getWindowWidth();
    			aWLValues[1] = (int)aLastManualWindowLevel.getWindowCenter();
    			return aWLValues;
    		}
    		else
    		{
    			return aWLValues;
    		}
    	}
    	return aWLValues;
    }

    public boolean isUnsavedPresentationExists() {
        return itsUnsavedPresentationExistsFlag;
    }

    public void setUnsavedPresentationExists(boolean theUnsavedPresentationExistsFlag) {
        this.itsUnsavedPresentationExistsFlag = theUnsavedPresentationExistsFlag;
    }
    
    public void updateLatestAnnotationViewingAttributes() {
        // Copies viewing attributes from this window's state to the state kept in the study IPS
        // for the same image and frame, given the image size and this window's size.
        if( (m_image!=null) && (m_imageFrame!=null) && (m_psObject!=null) ) {
      	    StudyIPS aStudyIPS= this.getStudyManager().getStudyIPS(this.m_image.getOwner().getOwner().getStudyInstanceUID());
      	    if(aStudyIPS!=null) {
      	        PresentationState aGlobalPS= aStudyIPS.getSeriesIps(m_image.getOwner().getSeriesInstanceUID()).getImageFrameIps(this.m_image.getServerIndependentSOPInstanceUID(),m_imageFrame.getFrameNumber()).getPresentationState();
      	        int [] aSize = new int[2];
                this.m_image.getDimensions(aSize);
                Dimension imageSize = new Dimension(aSize[0],aSize[1]);
      	        m_psObject.transferViewingAttributesTo(aGlobalPS, imageSize, this.getSize());
      	    }
        }
    }
	
	@Override
	public ViewPortAnnotations getViewPortAnnotations(){
		ViewPortAnnotations annotations = null;
		if(getSeriesWindow() instanceof Series2DWindow){
			annotations = ((Series2DWindow)getSeriesWindow()).getViewPortAnnotations();
		}
		return annotations;
	}
	
	public String getAssociatedStudy()
	{
		if(m_study != null)
		{
			return m_study.getStudyInstanceUID();
		}
		return null;
	}
	
	public double[] getWindowLevelValuesForVOILUT(DICOMDataObjectProxy theDICOMObject, String thePresetName, int theIndex)throws Exception
	{
		// Finds window/level for a VOI LUT in the image's VOILUTSequence. With a preset name the
		// first item whose LUTExplanation matches, ignoring case, decides; otherwise the index
		// does, reset to 0 when out of range. Width and center are the values at that item's
		// position in the multi-valued WindowWidth and WindowCenter.
		DICOMDataObjectProxy [] aSequence = null;
		try
		{
			aSequence = theDICOMObject.getSequence("VOILUTSequence"); 
			if(aSequence == null)
			{	
				return null;
			}
			if((theIndex < 0) || (theIndex >= aSequence.length))
			{
                theIndex = 0;
			}
			double[] values = new double[2];
			for (int i = 0; i < aSequence.length; i ++)
			{
				if (thePresetName != null)
				{
					String aLUTExplanation = aSequence[i].getString("LUTExplanation"); 
					if (aLUTExplanation != null && aLUTExplanation.equalsIgnoreCase(thePresetName))
					{
						String aWindowWidth =  theDICOMObject.getString("WindowWidth");
						String aWindowCenter = theDICOMObject.getString("WindowCenter");
						// Without WindowWidth or WindowCenter the renderer's system-generated
						// values are returned, or zeros without a renderer.
						if (aWindowWidth == null || aWindowCenter == null)
						{
							AMBufferRenderer aBufferRenderer = getRenderer();
							if (aBufferRenderer != null)
							{
								int[] aWLValues = new int[2];
								aBufferRenderer.getSystemGeneratedWindowLevel(aWLValues);
								values[0] = aWLValues[0];
								values[1] = aWLValues[1];
							}
							
							return values;
						}
						
						WindowWidth windowWidth = new WindowWidth(aWindowWidth);
		                values[0] = windowWidth.getValue(i);
		                
		                WindowCenter  windowCenter = new WindowCenter(aWindowCenter);
		                values[1] = windowCenter.getValue(i);
	                    
						return values;
					}
				}
				else
				{
					if (theIndex == i)
					{
	                     String aWindowWidth =  theDICOMObject.getString("WindowWidth");
	                     String aWindowCenter = theDICOMObject.getString("WindowCenter");
	                     if (aWindowWidth == null || aWindowCenter == null)
							{
								AMBufferRenderer aBufferRenderer = getRenderer();
								if (aBufferRenderer != null)
								{
									int[] aWLValues = new int[2];
									aBufferRenderer.getSystemGeneratedWindowLevel(aWLValues);
									values[0] = aWLValues[0];
									values[1] = aWLValues[1];
								}
								return values;
			                }
			                
			                WindowWidth windowWidth = new WindowWidth(aWindowWidth);
			                values[0] = windowWidth.getValue(i);
			                
			                WindowCenter  windowCenter = new WindowCenter(aWindowCenter);
			                values[1] = windowCenter.getValue(i);
	                     return values;
					}
				}
				
			}
		}	
		catch (DICOMProxyException anException)
		{
			m_logger.warn("Exception in getWindowLevelValuesForVOILUT", anException);
			return null;
		}
		finally
		{
			// Sequence items are freed on every exit; null is returned when no item matched.
			DICOMUtils.freeInstances(aSequence);
		}
		return null;
	}


    private void setWindowLevelValues(WindowLevel theWindowLevel, double theWindowWidth, double theWindowCenter, int theVOILUTSelection, boolean isUserChangedWindowLevel){
        // Writes width and center to both the given window/level object and the bound state, then
        // sets the VOI LUT selection and the user-changed flag.
        theWindowLevel.setWindowLevel(theWindowWidth, theWindowCenter);
        this.m_psObject.setWindowLevel(theWindowWidth, theWindowCenter);
        theWindowLevel.setVOILUTSelection(theVOILUTSelection);
        this.m_psObject.setUserChangedWindowLevel(isUserChangedWindowLevel);
    }

    public void setImagePainted() {
        setImagePainted(true);
    }

    private static String id(Object o) {
        // Class name and identity hash in hex for log lines, for example ImageWindow#1b6d3586.
        return o.getClass().getSimpleName() + "#" + Integer.toHexString(System.identityHashCode(o));
    }

}
