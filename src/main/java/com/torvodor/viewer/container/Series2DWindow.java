/*
 * Series2DWindow shows one image set of a study as a grid of image windows and keeps that grid in
 * step with the other series windows of the viewer. A window is built from an image set, a saved
 * XML node or a Series2DWindowBlob, and every path ends in init. init wires the window's own
 * StudyIPS presentation model, the title bar, drag and drop, the cine and auto-scroll controllers
 * and the ImageWindowManager. Frame changes go through requestImageFrameIndexChange, which runs on
 * the Swing event thread, loads consecutive frames into the image windows and then broadcasts a
 * frame-changed event; other windows answer it with positional, view-based or registration-based
 * linking. Global stack and scroll-MG stack modes replace the shown set with a combined set,
 * updateSharing decides how presentation attributes are shared across frames, and
 * Series2DWindowBlob captures the whole state for restore as XML or DICOM presentation states.
 */
package com.torvodor.viewer.container;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.ToolBarButton;
import com.torvodor.presentation.ImageFrameIPS;
import com.torvodor.presentation.SeriesIPS;
import com.torvodor.presentation.StudyIPS;
import com.torvodor.renderer.presentation.ColorMap;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.ImageFrame;
import com.torvodor.study.query.patient.MasterIDManager;
import com.torvodor.util.EventListener;
import com.torvodor.viewer.app.AutoScrollController;
import com.torvodor.viewer.app.CineController;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.dnd.TorvodorDragSource;
import com.torvodor.viewer.dnd.TorvodorTransferable;
import com.torvodor.viewer.dnd.SeriesDropTarget;
import com.torvodor.viewer.model.ImageSet;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.model.SeriesSort;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.model.WindowLevelPresetData;
import com.torvodor.viewer.ui.EmptyViewportMenu;
import com.torvodor.viewer.ui.LayoutModel;
import com.torvodor.viewer.ui.TitleButtonBar;
import com.torvodor.viewer.xml.ParseXML;
import com.zennerel.rulesengine.Rule;
import com.zennerel.util.PatientIDPair;
import java.awt.event.KeyListener;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;
import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.imageprocessor.BodyPartRegion;
import com.torvodor.presentation.hangingprotocol.model.SeriesSettings;
import com.torvodor.renderer.TorvodorNativeRenderer;
import com.torvodor.renderer.RendererException;
import com.torvodor.renderer.RendererFatalException;
import com.torvodor.renderer.presentation.PresentationState.PresentationMode;
import com.torvodor.study.model.Series;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.command.CommandAdapter;
import com.torvodor.viewer.command.image.OrientationMenu;
import com.torvodor.viewer.command.image.WindowLevelMenu;
import com.torvodor.viewer.command.series.ManualLinkWindow;
import com.torvodor.viewer.imageop.WindowLevelImageOperation;
import com.torvodor.viewer.model.ImageSetElement;
import com.torvodor.viewer.synth.ui.model.WindowLevelPresetManager;
import java.awt.geom.Point2D;
import java.util.List;
import com.torvodor.preferences.EnumPreferenceTypes;
import com.torvodor.renderer.presentation.CutLineAnnotation;
import com.torvodor.renderer.presentation.CutLines;
import com.torvodor.renderer.presentation.SharedAnnotationSet;
import com.torvodor.study.model.Study;
import com.torvodor.util.ImagePositionRelativeToPatient;
import com.torvodor.viewer.util.MammoUtils;
import com.torvodor.viewer.util.StudyUtils;
import com.fovia.hdrcsrv.MATRIX44D;
import com.fovia.hdrcsrv.VECTOR3D;
import java.util.Objects;
import java.util.Vector;
import com.torvodor.imageprocessor.IntelligentZoomHandler;
import com.torvodor.util.ImageOrientationPositionSpacingAndSize;
import com.torvodor.viewer.app.ImageCacheManager;
import com.torvodor.viewer.app.RegistrationTransformation;
import com.torvodor.viewer.command.CommandMenu;
import com.torvodor.viewer.imageop.PanImageOperation;
import com.torvodor.viewer.imageop.ZoomImageOperation;
import com.torvodor.viewer.util.ZoomPanUtilities;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import com.torvodor.util.ImageOrientationRelativeToPatient;
import com.torvodor.viewer.imageop.InvertImageOperation;
import java.awt.Cursor;
import com.torvodor.renderer.RenderingPerformanceDataCollector;
import com.torvodor.viewer.util.SwingInvoker;
import com.torvodor.preferences.model.ToolBarPreferences;
import com.torvodor.renderer.presentation.marktation.MarktationEditor;
import com.torvodor.viewer.command.image.FreeTextGlassPane;
import com.torvodor.viewer.command.image.TextGlassPane;
import com.torvodor.renderer.presentation.GrayscalePresentationState;
import com.torvodor.renderer.presentation.PresentationStateIOD;
import com.torvodor.study.model.DICOMInstance;
import com.torvodor.study.model.PRSeries;
import com.torvodor.viewer.command.study.OpenStudy;
import com.torvodor.viewer.command.study.UseForeignPresentation;
import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.preferences.model.ServerConfiguration;
import com.torvodor.util.WindowCenterWidthExplanation;
import com.torvodor.viewer.command.abstractseries.SetMouseMode;
import com.torvodor.viewer.dnd.SeriesTransferable;
import com.torvodor.viewer.model.MFRequestsManager;
import com.torvodor.viewer.render.HeavyweightRenderWindow;
import com.torvodor.viewer.ui.SeriesWindowTitleButtonBar;
import com.torvodor.viewer.util.FontIconSizeUtils;
import com.zennerel.rulesengine.ClientSideRuleContext;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.util.HashSet;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import com.torvodor.preferences.model.ToolBarDescItem;
import com.torvodor.renderer.presentation.ColorPresentationState;
import com.torvodor.renderer.presentation.WindowLevel;
import com.torvodor.viewer.command.series.ImageLayout;
import com.torvodor.viewer.command.util.WindowLevelUtils;
import com.zennerel.pacs.qc.core.util.BlindReaderUIUtilities;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import com.torvodor.presentation.StudyPresentationStep;
import com.torvodor.presentation.StudyPresentationUtil;
import com.torvodor.util.SortableArrayList;
import com.torvodor.viewer.app.KeyImageManager;
import java.awt.Dimension;
import com.torvodor.presentation.xml.XMLPrintStream;
import com.torvodor.presentation.xml.XMLUtility;
import com.torvodor.viewer.synth.preferences.ModalitySpecificPreferences;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Iterator;
import org.w3c.dom.NodeList;
import com.torvodor.renderer.presentation.Orientation;
import com.torvodor.viewer.util.BTOUtilities;
import java.awt.event.KeyEvent;
import javax.swing.border.Border;
import com.torvodor.presentation.StudyPresentationSteps;
import com.torvodor.renderer.presentation.FreeTextAnnotation;
import com.torvodor.renderer.presentation.MaskGlassAnnotation;
import com.torvodor.renderer.presentation.ReferencedSeriesSequenceElement;
import com.torvodor.viewer.service.ViewerApplication;
import com.zennerel.rulesengine.RuleDepthTracker;
import com.zennerel.rulesengine.SeriesConditionTarget;

public class Series2DWindow extends AbstractSeries2DWindow
    implements PreferenceManager.PreferenceChangeListener, EventListener<SeriesWindowEvent>, KeyListener
{
    
    /**
     * Lets a caller off the Swing thread block until a frame change has loaded its image.
     * requestImageFrameIndexChangeAndBlock passes this object as the load-complete callback, so
     * imageLoaded is the wake-up signal and waitUntilDone is the wait. dispose calls
     * requestTermination so that threads still waiting are interrupted rather than left hanging
     * after the window is gone. One instance serves every blocking request of its window.
     */
    private static class RequestImageFrameChangeBlocker implements ImageWindow.ImageLoadComplete
    {

        /**
         * Set by imageLoaded and cleared by waitUntilDone after a completed wait, so each blocking
         * request waits for its own load instead of returning at once on the previous request's
         * signal. Read and written only while holding this object's monitor.
         */
        private boolean itsDone;

        /**
         * Threads currently parked in waitUntilDone. Each thread adds itself just before wait and
         * removes itself in the finally block, so requestTermination only ever interrupts threads
         * that are really waiting.
         */
        private Set<Thread> itsWaiters = new LinkedHashSet<>();

        @Override
        public void imageLoaded(Image theImage, ImageFrame theImageFrame)
        {
            // The flag change and notify must both happen under the monitor that waitUntilDone
            // waits on; notify wakes a single thread, which fits one blocking caller per request.
            synchronized (this)
            {

                itsDone = true;

                notify();
            }
        }
        
        /**
         * Loops on the flag, so a thread woken before imageLoaded has run goes back to waiting.
         * Because the method is synchronized, wait releases the monitor, which is what lets
         * imageLoaded enter and set the flag.
         */
        private synchronized void waitUntilDone()
        {
            while (!itsDone)
            {
                try
                {
                    itsWaiters.add(Thread.currentThread());

                    wait();
                } catch (InterruptedException anException)
                {
                    // An interrupt, as sent by requestTermination, ends the wait even though no
                    // image was reported loaded; the finally clause still unregisters the thread.
                    break;
                } finally
                {
                    itsWaiters.remove(Thread.currentThread());
                }
            }
            // Thread.interrupted both tests and clears the calling thread's interrupt status. The
            // done flag is reset for the next request only when it returns false, so an
            // interrupted caller leaves the flag untouched.
            if (!Thread.interrupted())
            {
                itsDone = false;
            }
        }
        
        /**
         * Called from dispose. Interrupting each registered thread makes its wait throw
         * InterruptedException, so blocked callers return instead of waiting for a load that will
         * never be reported.
         */
        private synchronized void requestTermination()
        {
            for (Thread aThread : itsWaiters)
            {
                aThread.interrupt();
            }
        }
    }
    private static final long serialVersionUID = 2214273855653175395L;
	
	//////////////////////////////////////////////////////////
	//  Members
	//////////////////////////////////////////////////////////

	private static final Logger m_logger = Logger.getLogger( Series2DWindow.class );
    
    /**
     * Marks an axis with no manual link reference frame; the manual-link methods compare against
     * -1 or test for an index of at least 0.
     */
    private static final int ALREADY_CURRENT = -1;
    /**
     * Slots of m_manualLinkReferenceFrameIndices: slot 0 holds the reference for stack axis 'Z',
     * slot 1 for 'X' and slot 2 for 'Y', matching how every manual-link switch statement maps the
     * axis codes.
     */
    private static final int AXIAL = 0;
    private static final int SAGITTAL = 1;
    private static final int CORONAL = 2;
    
    /**
     * Static, so both fallback rules are looked up once, in the first init of any window, and then
     * shared by every Series2DWindow; updateWithForeignPresentations reads them for each foreign
     * presentation instance.
     */
    private static boolean fallbackRulesRetrieved = false;
    /**
     * While null the modality LUT fallback stays allowed. When set, updateWithForeignPresentations
     * evaluates it against each presentation's DICOM object and allows the fallback only for a
     * score above zero; voiLutFallbackRule works the same way for the VOI LUT.
     */
    private static Rule modalityLutFallbackRule = null;
    private static Rule voiLutFallbackRule = null;

    /**
     * Remembers that cine was running when setVisible(false) stopped it, so setVisible(true)
     * restarts cine only in windows that were playing before they were hidden.
     */
    private Boolean isCineRunningState = false;

	/**
	 * Used to display the images
	 */
	private ImageWindowManager m_imageWindowManager;


    /**
     * This window's own presentation model, layered on the study manager's StudyIPS for the same
     * study. init stores it here and also in m_studyIPSMap under its study instance UID;
     * purgeData(true) frees it.
     */
    private StudyIPS m_studyIPS;

    // cached presentation states, freed in purgeData
    private final Map<String, StudyIPS> m_studyIPSMap = new HashMap<String, StudyIPS>();
    /**
     * Title bar, drop target, drag source and transferable are created by init and released in
     * purgeData. init asserts that the drop target and drag source are null on entry, so purgeData
     * has to run before init is called a second time.
     */
    private TitleButtonBar m_titleButtonBar;
    private SeriesDropTarget m_seriesDropTarget;
    private TorvodorDragSource m_seriesDragSource;
    private TorvodorTransferable m_dndTransferable;
    private EmptyViewportMenu m_emptyViewportHandler;
    /**
     * Last requested overlay visibility. setDICOMOverlayVisible stores it even when there are no
     * image windows, and purgeData resets it to false.
     */
    private boolean m_dicomOverlayState;
    /**
     * setDICOM6000OverlayVisible pushes a change to the image windows only when the requested
     * value differs from this field.
     */
    private boolean m_dicom6000OverlayState;
    /**
     * Package-private. Null means no color map, and setColorMap then turns color mapping off in
     * every image window.
     */
    ColorMap m_colorMap = null;
    /**
     * Toolbar button preferences under the key seriesToolBar2DWindow, or their defaults; the
     * description items decide which fields updateWindowTitle shows and in which order.
     */
    private ToolBarButton itsAppTitlebarPrefs;
    /**
     * Linking preferences read in every constructor and refreshed by preferenceChanged. The
     * angular tolerance, default 45, goes to the closest-frame lookups of positional linking; the
     * three flags steer getPairedOrSimilarFrameIndex in view-based linking.
     */
    private double itsLinkingAngularTolerancePreference;
    private boolean itsLinkingUseViewModifierCodePreference;
    private boolean itsLinkingUsePresentationIntentTypePreference;
    private boolean itsLinkingUseBodyPartExaminedPreference;
    /**
     * Created by init and kept across later init calls, where updateControl refreshes it; dispose
     * disposes and drops it.
     */
    private CineController m_cineController;
    /**
     * Final and shared by all blocking frame-change requests of this window, which is why
     * waitUntilDone clears the done flag after each completed wait.
     */
    private final RequestImageFrameChangeBlocker itsRequestImageFrameChangeBlocker = new RequestImageFrameChangeBlocker();
    
    /**
     * Created lazily by init. setCursor terminates a running auto-scroll whenever the mouse mode
     * becomes anything other than auto-scroll.
     */
    private AutoScrollController m_AutoScrollController;
    /**
     * Rebuilt by refreshMouseModeCycle for the modality of the first image and disposed in
     * dispose.
     */
    private MouseModeSet m_mouseModeHandler;
    /**
     * Null means no explicit sort. setGlobalStack sets image-number ascending when it builds the
     * combined stack and clears it again when global stack is switched off.
     */
    private SeriesSort.SortType m_seriesSortType = null;

    /**
     * Global stack shows every raw image set of the study as one combined set, scroll-MG mode does
     * the same with the study manager's scroll list, and grouping copies one window's presentation
     * into grouped windows. setScrollMGStack only switches on while global stack is off.
     */
    private boolean m_globalStackMode;
    private boolean itsScrollMGMode;
    private boolean m_isGrouped;

    /** if my stack of images is a scout */
    private boolean m_isScout = false;
    /**
     * Preset name shown for command-bar purposes; set by the hanging-protocol code, init and
     * updateWindowLevelWithDefaultPreference, and cleared after deserialize applies a preserved
     * window level.
     */
    private String itsSelectedPresetName;

	/**
	 * The selected VOI LUT preset name.
	 */
	private String itsSelectedVOILUTPresetName;
    /**
     * Zoom mode name from the hanging protocol or setCurrentZoomMode; setCurrentZoomMode also
     * writes synchronized and quadrant modes into this field of the other Series2DWindows of the
     * study window.
     */
    private String itsZoomMode;

   /**
    * In global or scroll-MG stack mode, the original image set that holds the current frame.
    * requestImageFrameIndexChange compares against it to see when scrolling crosses into another
    * set, and then retitles the window and notifies listeners.
    */
   private ReadOnlyImageSet itsCurrentSetInGlobalStack;
    
    /**
     * Title text last handed to the title bar; updateWindowTitle skips the title bar update while
     * the new text equals it, unless forced.
     */
    private String itsWindowTitleString = "";

    /**
     * Manual-link reference frame index per stack axis, -1 while that axis is not manually linked.
     * Accessed under this object's monitor; purgeData replaces it with a fresh array of -1 values.
     */
    private int[] m_manualLinkReferenceFrameIndices = 
    {
        ALREADY_CURRENT, ALREADY_CURRENT, ALREADY_CURRENT
    };

    /**
     * Set through setSelectedImageWindow. requestImageFrameIndexChange gives the load callbacks to
     * this window, and updateSharing prefers its frame when share levels change.
     */
    private ImageWindow m_selectedImageWindow;

	//
	//	These variables keep track of the window/level mode whenever a window is
	//	deserialized.
	//
	private String windowLevelMode = null;

    /**
     * When true and the window is not in image-level manipulation, updateSharing shares window
     * level at series level, or at study level in a global stack with a common presentation.
     * setGrouped sets it to the opposite of the grouped flag.
     */
    private boolean isInSharedWLMode = false;


    /** holds the default preset for the series window based modality and user preference ( WL Preset ) */
    private WindowLevelPresetData itsDefaultPresetForModality;
    /**
     * Per-modality autoCineMultiframeImage preference, default true, read in init; with more than
     * five frames it starts cine there and gates updateCineControlIfMF.
     */
    private boolean itsAutoCineModalityPreference; 

	/**
	 * Copy of the selected image window's presentation state, kept so that its window/level,
	 * zoom and pan values can be carried over to the shared presentation state.
	 */
	private PresentationState itsClonedOldPresentationState = null;
    /**
     * When true each frame keeps its own presentation: updateSharing sets every shared attribute
     * to level NONE, and setImageLevelManipulation ungroups the window first.
     */
    private boolean m_inImageManipulationMode;
    /**
     * False until the first setImageLevelManipulation call, so that first call always runs its
     * sharing update and frame refresh even when the requested value equals the current one.
     */
    private volatile boolean imageManipulationModeUpdated = false;

    /** Holds the currently selected ImageSet assigned to this Series Window */
    private ReadOnlyImageSet currentlySelectedImageSet;
    /**
     * While true, init does not choose the modality's default window-level preset. Set by a
     * hanging-protocol window level and by a user-changed shared or foreign window level; the blob
     * constructor clears it again before it finishes.
     */
    private boolean itsPreserveWindowLevelMode = false;
    /**
     * Callback of the latest master ID request; updateWindowTitle cancels it before each new
     * request so a late answer for an older title cannot trigger another refresh.
     */
    private MasterIDManager.MasterIDFetchCallback itsMasterIDCallback;
	/////////////////////////////////////////////////////
	// Data for synchronized mammo toggle in 3D       //
	////////////////////////////////////////////////////
	/** Keys for itsMammoToggleBlob map: referring to 2D MG in 3D view and vice versa. */
	public static enum MGImageSet
    {
        /**
         * IMAGESET_3D and IMAGESET_2D key itsMammoToggleBlob; setSeriesData drops the key of the
         * view being shown, chosen by isBTOMultiFrameSet.
         */
        IMAGESET_3D,
        IMAGESET_2D
    }
    
    /**
     * Transient, so it is not kept when the window is serialized. Every access synchronizes on the
     * map itself; setSeriesData clears it when the new set is not from the same MG projection as
     * the active image.
     */
    private final transient Map<MGImageSet, Series2DWindowBlob> itsMammoToggleBlob = new EnumMap<MGImageSet, Series2DWindowBlob>(
            MGImageSet.class);
    
    /**
     * Only ever assigned a non-null value, by setToggleMode; setToggleMode compares it with the
     * current mode to decide isToggling.
     */
    private MGImageSet itsToggleMode;

    /** True if mammo image is toggling */
    private boolean isToggling = false;
	/**
	 * The image set from which the mammo toggle is requested. It is compared
	 * with the requester stored in a reserved blob to decide whether that blob
	 * may be reused.
	 */
	private transient ReadOnlyImageSet itsMammoToggleRequester;
    
    /**
     * Refreshes the window title on the event thread once the master ID request finishes, unless canceled.
     */
    private class MasterIDUpdateWindowTitleCallback implements MasterIDManager.MasterIDFetchCallback
    {
        /**
         * Volatile so a cancel issued from updateWindowTitle is seen by the thread that later
         * delivers the master ID answer.
         */
        private volatile boolean canceled = false;

        @Override
        public void requestError()
        {
            // A canceled callback belongs to an older title request and must not refresh the
            // title.
            if (canceled)
            {
                return;
            }
            // Forced because the master ID parts are added to the displayed title list only and
            // not to the cached title string, so an unforced update would see no change and skip
            // the title bar.
            SwingUtilities.invokeLater(() -> Series2DWindow.this.updateWindowTitle(true));
        }

        @Override
        public void requestComplete(PatientIDPair pair)
        {
            if (canceled)
            {
                return;
            }
            // Runs the refresh on the Swing event thread, where updateWindowTitle touches the
            // title bar.
            SwingUtilities.invokeLater(() -> Series2DWindow.this.updateWindowTitle(true));
        }

        @Override
        public void cancel()
        {
            // Only sets the flag; a request already in flight still completes, but its answer is
            // then ignored.
            canceled = true;
        }
    }
    
    /**
     * Creates a Series Window for the given image set.
     * @param seriesWindowManager The model that manages this series window.
     * @param imageSet ImageSet to show in the window
     */
    public Series2DWindow( SeriesWindowManager seriesWindowManager, ReadOnlyImageSet imageSet )
    {
        // New windows inherit the annotation attributes of the study manager's presentation model,
        // the same set the XML and blob constructors pass when they build a StudyIPS.
        this(seriesWindowManager, imageSet, StudyIPS.ANNOTATION_PRESENTATION_ATTRIBUTES, false);
    }
    
    /**
     * Creates a Series Window for the given image set.
     * 
     * @param seriesWindowManager
     *            The model that manages this series window.
     * @param imageSet
     *            The image set to show in this window be default when series window is invoked, else null..
     * @param inherit 
     *            The attributes from foreign presentation states that should get initialized before processing apply
     *            current attributes
     * @param formodify 
     *            Not used by this constructor.
     */
    public Series2DWindow( SeriesWindowManager seriesWindowManager, ReadOnlyImageSet imageSet, Collection<StudyIPS.PresentationAttribute> inherit, boolean formodify )
    {
        // The superclass keeps imageSet as itsImageSet, which the following lines read; the set
        // may be null for an empty viewport.
        super( imageSet, seriesWindowManager );
        
        m_logger.debug( id( this ) + " constructing." );
        // Per-window annotations are registered with the owning manager before init, since the
        // annotation accessors look them up through the owner.
        ViewPortAnnotations itsViewPortAnnotations = new ViewPortAnnotations(this);
        setViewPortAnnotations(itsViewPortAnnotations);
        
        // Resets the look and feel before any child component is created.
        LookAndFeelManager.resetSystemLookAndFeel();
        
        // Seeds the frame collection with the same set; init replaces it whenever the set is
        // non-null.
        m_imageFrameCollection = super.itsImageSet;
        
        // A new window starts with a single cell; the XML and blob constructors use their saved
        // rows and columns instead.
        final LayoutModel modalityLayout = new LayoutModel( 1, 1 );
        boolean isAppliedForeignPS = false;

        StudyIPS aStudyIPS = null;
        if (imageSet != null)
        {
            final String aStudyInstanceUID = imageSet.getStudy().getStudyInstanceUID();
            // Builds a window-specific StudyIPS over the study manager's model, taking over the
            // attributes named by inherit.
            aStudyIPS = new StudyIPS(getStudyManager().getStudyIPS(aStudyInstanceUID), inherit, true);
            // Applied before init so the foreign values are already in the model when the image
            // windows are created; the result decides below whether presentation attributes are
            // reset and whether the study invert is pushed down.
            isAppliedForeignPS = updateWithForeignPresentations(aStudyIPS, imageSet);
            currentlySelectedImageSet = imageSet;
        }
        
        // init builds the title bar, controllers and image windows for the set, or an empty black
        // viewport for null.
        init( imageSet, aStudyIPS, modalityLayout );
        
        // After init, so the window's StudyIPS exists; nothing happens when the modality has no
        // default preset or the preset is System Generated or Auto.
        updateWindowLevelWithDefaultPreference(imageSet, itsDefaultPresetForModality);
        
        cloneSelectedImageWindowPS(imageSet);
        
        
        // New windows start deselected, which clears the title bar selection and the selected
        // image panel.
        setSelected(false);
        
        // The empty-viewport menu listens to mouse events on the window itself; dispose removes
        // it.
        m_emptyViewportHandler = new EmptyViewportMenu( this );
        this.addMouseListener( m_emptyViewportHandler );

        retrieveAppTitleToolBarPreferences("seriesToolBar2DWindow");
        
        PreferenceManager.getInstance().addPreferenceChangeListener( this );
        this.itsLinkingAngularTolerancePreference = PreferenceManager.getInstance().getPreferenceAsInt( "linkingAngularTolerance", 45 );
        this.itsLinkingUseViewModifierCodePreference = PreferenceManager.getInstance().getPreferenceAsBoolean( "linkingUseViewModifierCode", true );
        this.itsLinkingUsePresentationIntentTypePreference = PreferenceManager.getInstance().getPreferenceAsBoolean( "linkingUsePresentationIntentType", false );
        this.itsLinkingUseBodyPartExaminedPreference = PreferenceManager.getInstance().getPreferenceAsBoolean( "linkingUseBodyPartExamined", true );
        
        // Outside the QC editor, apply the global stack and image level manipulation preferences
        if (imageSet != null && !isContainedInQcEditor())
        {
            // Global stack follows the per-modality globalStackWindow preference for the modality
            // of currentlySelectedImageSet, with CR-like modalities read as CR.
            boolean modalityPreferenceGlobalStack = isGlobalStackWindowEnabled();
            
            setGlobalStack( modalityPreferenceGlobalStack );
            
            // False only for a BTO multi-frame set that is also a multi-frame collection, and then
            // image-level manipulation is forced off; in every other case, for example a plain CT
            // set, the imageLevelManipulation preference decides.
            boolean obeyPreference = !isBTOMultiFrameSet() || !isMultiFrameCollection();
            setImageLevelManipulation( obeyPreference ? isImageLevelManipulationModePreferenceSet() : obeyPreference );
           
            
            if (!isAppliedForeignPS)
            {
                // Without a foreign presentation, the invert, orientation, sharpen, window level
                // and zoom/pan attributes of every frame's presentation state are flagged as not
                // initialized.
                for(final SeriesIPS seriesIps : m_studyIPS.getSeriesIpsMap().values())
                {
                    for(final ImageFrameIPS imageFrameIps : seriesIps.getImageFrameIpsMap().values())
                    {
                        final PresentationState presentationState = imageFrameIps.getPresentationState();
                        if(presentationState != null)
                        {
                            presentationState.getInvert().setInitialized(false);
                            presentationState.getOrientation().setInitialized(false);
                            presentationState.getSharpenAttribute().setInitialized(false);
                            presentationState.getWindowLevel().setInitialized(false);
                            presentationState.getZoomPan().setInitialized(false);
                        }
                    }
                }
            }
             
            // Without foreign presentation states, apply the study invert setting
            if (isStudyInvertSet() && !isAppliedForeignPS && m_imageWindowManager != null)                     
            {
                StudyManager aStudyManager = getStudyManager();
                // The study-wide invert is pushed into the image windows only when no hanging
                // protocol and no study presentation step is selected.
                if (aStudyManager != null && aStudyManager.getSelectedHangingProtocol() == null && aStudyManager.getCurrentStudyPresentationStep() == null)
                {
                    ImageWindowManager anImageWindowManager = getImageWindowManager();

                    //go bak into image manager and set the invert for all images that this series has
                    DragAndDropWindow[] allWindows = anImageWindowManager.getWindows();

                    // Entries of the manager that are not ImageWindow are skipped.
                    for (DragAndDropWindow aDragAndDropWindow : allWindows)
                    {
                        if (aDragAndDropWindow instanceof ImageWindow)
                        {
                            ((ImageWindow)aDragAndDropWindow).setImageInvert( isStudyInvertSet() );
                        }
                    }                
                }
            }  
            
            // Scout detection runs a server-configured rule; zoom events from a scout window are
            // neither sent on nor applied to it.
            m_isScout = hasScout();
        }
        
        // Registers for series window events through the owning manager; dispose removes the
        // listener again.
        getOwner().addListener(this);
    }

    /**
     * Creates a Series Window from a sessionnode.
     * 
     * @param seriesWindowManager
     *            The model that manages this series window.
     * @param seriesWindowNode
     *            the XML Dom node from which to load this series.
     */
    public Series2DWindow( SeriesWindowManager seriesWindowManager, Node seriesWindowNode )
    {
        // No image set yet; init below gets the set looked up from the saved study UID and image
        // set index.
        super( null, seriesWindowManager );
 
        m_logger.debug( id( this ) + " constructing." );
        
        // Boolean.parseBoolean yields false for null or any text other than true in any case, so a
        // missing flag reads as off. The Integer.parseInt calls below have no default and throw
        // NumberFormatException for null or non-numeric text, which aborts construction.
        final boolean globalStack = Boolean.parseBoolean( ParseXML.getTagText( ParseXML.findSingleChildElement(seriesWindowNode, "GlobalStack") ) );
        final boolean isMGStackMode = Boolean.parseBoolean( ParseXML.getTagText( ParseXML.findSingleChildElement(seriesWindowNode, "MGStackMode") ) );
        final boolean imageLevelManipulation = Boolean.parseBoolean( ParseXML.getTagText( ParseXML.findSingleChildElement(seriesWindowNode, "ImageLevelManipulation") ) );
        final boolean grouped = Boolean.parseBoolean( ParseXML.getTagText( ParseXML.findSingleChildElement(seriesWindowNode, "Grouping") ) );
        final Node theNumberNode = ParseXML.findSingleChildElement(seriesWindowNode, "SeriesLayoutRows");
        final String theNumberstring = ParseXML.getTagText(theNumberNode);
        final int rowsImageLayout = Integer.parseInt(theNumberstring);
        final int colsImageLayout = Integer.parseInt(ParseXML.getTagText( ParseXML.findSingleChildElement(seriesWindowNode, "SeriesLayoutCols") ));
        final boolean autoCine = Boolean.parseBoolean(ParseXML.getTagText( ParseXML.findSingleChildElement(seriesWindowNode, "AutoCineFlag" )));
        final int frameRate = Integer.parseInt(ParseXML.getTagText( ParseXML.findSingleChildElement(seriesWindowNode, "FrameRate" )));
        final int currentImageNumber = Integer.parseInt( ParseXML.getTagText( ParseXML.findSingleChildElement(seriesWindowNode, "CurrentImageNumber" )));
        final String seriesUID = ParseXML.getTagText( ParseXML.findSingleChildElement(seriesWindowNode, "SeriesInstanceUID"));
        final String studyUID = ParseXML.getTagText( ParseXML.findSingleChildElement(seriesWindowNode, "StudyInstanceUID"));
        final boolean seriesOverlaySetting = Boolean.parseBoolean(ParseXML.getTagText(ParseXML.findSingleChildElement(seriesWindowNode, "DicomOverlay")));
        final boolean seriesDICOM6000OverlaySetting = Boolean.parseBoolean(ParseXML.getTagText(ParseXML.findSingleChildElement(seriesWindowNode, "Dicom6000Overlay")));
        final int imageSetID = Integer.parseInt(ParseXML.getTagText(ParseXML.findSingleChildElement(seriesWindowNode, "ImageSetID" )));
        final String colorMapFile = ParseXML.getTagText(ParseXML.findSingleChildElement(seriesWindowNode, "ColorMap"));

        final StudyManager studyManager = getStudyManager();
        // The saved image set ID indexes the study's raw image set list; List.get throws for an
        // index outside it.
        final ImageSet newImageSet = studyManager.getImageSetsRaw(studyUID).get(imageSetID);
        
        StudyIPS studyIPS = new StudyIPS(studyManager.getStudyIPS(studyUID), StudyIPS.ANNOTATION_PRESENTATION_ATTRIBUTES, true);
        
        // A saved global stack stored the whole study presentation; otherwise only the series node
        // is read into the matching SeriesIPS.
        if (globalStack) {
            final Node studyNode = ParseXML.findSingleChildElement( seriesWindowNode, StudyIPS.class.getSimpleName() );
            studyIPS.readXML(studyNode);
        }
        else {
            // read the series attributes node
            final Node seriesnode = ParseXML.findSingleChildElement( seriesWindowNode, SeriesIPS.class.getSimpleName() );
            studyIPS.getSeriesIps(seriesUID).readXML(seriesnode);
        }
        
        init( newImageSet, studyIPS, new LayoutModel( rowsImageLayout, colsImageLayout ) );
        
        // init leaves the frame collection null for a null set, so the saved view settings are
        // applied only to a real series.
        if (null != m_imageFrameCollection) {
            // Queued for the Swing thread as a non-primary request that manual linking did not
            // trigger.
            requestImageFrameIndexChange( currentImageNumber, null, false, false );
            setGlobalStack(globalStack);
            setScrollMGStack(isMGStackMode);
            
            if (imageLevelManipulation) {
                setImageLevelManipulation(true);          
            }
            
            setGrouped(grouped);
            setDICOMOverlayVisible(seriesOverlaySetting);
            setDICOM6000OverlayVisible(seriesDICOM6000OverlaySetting);
            // A null file name means no color map.
            setColorMap(colorMapFile == null ? null : new ColorMap(colorMapFile));

            // re-engage cine mode if it was saved as running
            if (autoCine)    
            {
                // the cine controller may not exist yet
                if (m_cineController == null)
                    m_logger.warn("constructor: unable to start Cine mode!");
                else
                {
                    m_cineController.setFrameRate(frameRate);
                    m_cineController.start();
                }
            }
            
            m_isScout = hasScout();
        }
        
        setSelected(false);
        
        m_emptyViewportHandler = new EmptyViewportMenu( this );
        this.addMouseListener( m_emptyViewportHandler );
        
        retrieveAppTitleToolBarPreferences("seriesToolBar2DWindow");
        
        PreferenceManager.getInstance().addPreferenceChangeListener( this );
        this.itsLinkingAngularTolerancePreference = PreferenceManager.getInstance().getPreferenceAsInt( "linkingAngularTolerance", 45 );
        this.itsLinkingUseViewModifierCodePreference = PreferenceManager.getInstance().getPreferenceAsBoolean( "linkingUseViewModifierCode", true );
        this.itsLinkingUsePresentationIntentTypePreference = PreferenceManager.getInstance().getPreferenceAsBoolean( "linkingUsePresentationIntentType", false );
        this.itsLinkingUseBodyPartExaminedPreference = PreferenceManager.getInstance().getPreferenceAsBoolean( "linkingUseBodyPartExamined", true );
        
        getOwner().addListener(this);
    }

	public Series2DWindow(SeriesWindowManager theSeriesWindowManager,
			Series2DWindowBlob theAbstractSeriesWindowBlob) {
		// Image set and presentation come from the blob, so the superclass starts without a set.
		super(null, theSeriesWindowManager);

		m_logger.debug(id(this) + " constructing.");

		// Toolbar preferences are loaded here and again after restore, since updateWindowTitle
		// needs them during init.
		retrieveAppTitleToolBarPreferences("seriesToolBar2DWindow");

		boolean globalStack = theAbstractSeriesWindowBlob.isGlobalStack();
		boolean scrollMGStack = theAbstractSeriesWindowBlob.isMGStackMode();
		boolean aStackInPairedViewport = theAbstractSeriesWindowBlob
				.isStackInPairedViewport();
		boolean imageLevelManipulation = theAbstractSeriesWindowBlob
				.isImageLevelManipulation();
		// Grouping is dropped when image-level manipulation was saved, matching
		// setImageLevelManipulation, which ungroups a window before switching that mode on.
		boolean grouped = !imageLevelManipulation
				&& theAbstractSeriesWindowBlob.isGrouped();
		boolean manualLinked = theAbstractSeriesWindowBlob.isManualLinked();
		boolean autoCine = theAbstractSeriesWindowBlob.isAutoCine();
		boolean seriesOverlaySetting = theAbstractSeriesWindowBlob
				.isDICOMOverlayVisible();
		boolean slicePositionIndicatorSetting = theAbstractSeriesWindowBlob
				.isSlicePositionIndicatorVisible();
		Point2D slicePositionIndicatorLocation = theAbstractSeriesWindowBlob
				.getSlicePositionIndicatorLocation();
		int rowsImageLayout = theAbstractSeriesWindowBlob.getRowsImageLayout();
		int colsImageLayout = theAbstractSeriesWindowBlob.getColsImageLayout();
		int frameRate = theAbstractSeriesWindowBlob.getFrameRate();
		int currentImageNumber = theAbstractSeriesWindowBlob
				.getCurrentImageFrameIndex();
		int imageSetID = theAbstractSeriesWindowBlob.getImageSetID();
		String seriesUID = theAbstractSeriesWindowBlob.getSeriesInstanceUID(); // optional
		String studyUID = theAbstractSeriesWindowBlob.getStudyInstanceUID();
		String anImageSetSOPInstanceUID = theAbstractSeriesWindowBlob
				.getImageSetSOPInstanceUID(); // optional
		String aSelectedImageSOPInstanceUID = theAbstractSeriesWindowBlob
				.getSelectedImageSOPInstanceUID();
		String colorMapFile = theAbstractSeriesWindowBlob.getColorMapFileName();

		StudyManager studyManager = getStudyManager();

		ImageSet newImageSet;
		// Series of the saved series UID; used below to map the selected image to a frame and to
		// test for synthetic 2D MG.
		Series aSeries = studyManager.getStudy(studyUID).getSeries(seriesUID);
		// If the image set SOP UID is specified, then use that to construct the
		// new image set.
		if (anImageSetSOPInstanceUID != null
				&& !anImageSetSOPInstanceUID.equalsIgnoreCase("")) {
			newImageSet = studyManager.getImageSet(studyUID,
					anImageSetSOPInstanceUID);
			// When the found set does not start with the image whose UID identified it, the saved
			// frame number is replaced by the selected image's index in the new set, so the same
			// image is shown: if that image is at index 7, the window opens at 7.
			if ((newImageSet.size() > 0)
					&& !anImageSetSOPInstanceUID
							.equalsIgnoreCase(newImageSet.getImageSetElement(0)
									.getImage()
									.getServerIndependentSOPInstanceUID())
					&& (aSeries != null)) {
				// make sure to update the image frame index that we will
				// display initially
				Image aImage = aSeries.getImage(aSelectedImageSOPInstanceUID);
				int aCalculatedIndex = newImageSet.getImageFrameIndex(aImage, 0);
				// A negative result means the selected image is not in the set, and the saved
				// frame number is kept.
				if (aCalculatedIndex > -1) // if less than zero then not found
					currentImageNumber = aCalculatedIndex;
			}
		}
		// Otherwise, try to use the image set ID to construct the image set.
		else {
			List<ImageSet> imageSetsRaw = studyManager
					.getImageSetsRaw(studyUID);
			newImageSet = imageSetsRaw.get(imageSetID);
		}

		// Restore StudyIPS
		StudyIPS studyIPS = getStudyIPS(studyUID);
		// A fatal renderer error is passed to the renderer's fatal handler; any other renderer
		// error is only logged and construction continues with whatever was restored.
		try {
			restoreStudyIPS(studyIPS, theAbstractSeriesWindowBlob, newImageSet);
		} catch (RendererFatalException anException) {
			m_logger.fatal(
					"Series2DWindow : Caught Renderer Fatal Exception",
					anException);
			TorvodorNativeRenderer.handleFatalException(anException);
		} catch (RendererException anException) {
			m_logger.error("Series2DWindow : Caught Renderer Exception",
					anException);
		}
		SeriesSettings hpSettings = theAbstractSeriesWindowBlob
				.getHangingProtocolSettings();
		// ^ binds tighter than &&, so this reads: no hanging protocol, scroll-MG saved, and the
		// saved paired-viewport flag differs from the current mode. The study manager's stack mode
		// is then switched to match the blob.
		if (hpSettings == null && scrollMGStack && aStackInPairedViewport
				^ studyManager.isPairedViewportStackingMode()) {
			studyManager.switchCurrentStackMode();
		}
		// For synthetic 2D MG under a hanging protocol, the saved frame is kept only in a global
		// stack and only while it lies within the set; otherwise the window opens at frame 0.
		if ((aSeries != null) && aSeries.isSynthetic2DMG()) {
			if (hpSettings != null) {
				if (!hpSettings.isGlobalStack()
						|| (currentImageNumber > (newImageSet
								.getImageFrameCount() - 1)))
					currentImageNumber = 0;
			}
		} else if (hpSettings != null && hpSettings.getFirstImageRatio() != 0) {
			// Opens at a fraction of the set: 101 frames with a ratio of 0.5 give (101 - 1) * 0.5
			// = 50, and the cast truncates, so 100 frames with 0.33 give 99 * 0.33 = 32.67, which
			// becomes 32.
			currentImageNumber = (int) ((newImageSet.getImageFrameCount() - 1) * hpSettings
					.getFirstImageRatio());
		}
		// init runs after the StudyIPS restore so the new image windows start from the restored
		// presentation.
		init(newImageSet, studyIPS, new LayoutModel(rowsImageLayout,
				colsImageLayout));

		setImageLevelManipulation(imageLevelManipulation);
		// Without an image set SOP UID and outside image-level manipulation, the first image
		// window is told that a series-level manipulation request is pending.
		if (!imageLevelManipulation
				&& StringUtils.isNullOrEmpty(anImageSetSOPInstanceUID)
				&& (getFirstImageWindow() != null))
			getFirstImageWindow()
					.setPendingSeriesLevelManipulationRequest(true);

		// Now set the presentation state
		if (hpSettings != null && seriesUID != null) {
			// The hanging protocol's viewing settings go into the presentation state of the frame
			// shown first, or into frame 0's when that frame has none.
			SeriesIPS seriesIPS = studyIPS.getSeriesIps(seriesUID);
			ImageSetElement anImageSetElement = newImageSet
					.getImageSetElement(currentImageNumber);

			ImageFrameIPS ifIPS = seriesIPS.getImageFrameIps(anImageSetElement
					.getImage().getServerIndependentSOPInstanceUID(),
					anImageSetElement.getImageFrameNumber());
			if (ifIPS == null) {
				anImageSetElement = newImageSet.getImageSetElement(0);
				ifIPS = seriesIPS.getImageFrameIps(anImageSetElement.getImage()
						.getServerIndependentSOPInstanceUID(),
						anImageSetElement.getImageFrameNumber());
			}

			PresentationState psObject = ifIPS.getPresentationState();
			// Marks the state as coming from a hanging protocol.
			psObject.setLoadedFromHangingProtocol(true);

			// Zoom
			if (m_logger.isDebugEnabled())
				m_logger.debug("Zoom Mode=" + hpSettings.getZoomMode());
			// Zoom mode names map to presentation modes: FIXED, ZoomIncremental and MANUAL
			// magnify; intelligent, synchronized intelligent and both quadrant names get their own
			// modes; any other name scales to fit. Pan is cleared whenever a mode name is given.
			if (hpSettings.getZoomMode() != null) {
				if (hpSettings.getZoomFactor() != null) {
					psObject.setZoomFactor(hpSettings.getZoomFactor());
				}
				String hpZoomMode = hpSettings.getZoomMode();
				if (hpZoomMode.equals("FIXED")
						|| hpZoomMode.equals("ZoomIncremental")
						|| hpZoomMode.equals("MANUAL")) {
					psObject.setPresentationMode(PresentationMode.MAGNIFY);
				} else if (hpZoomMode.equals("INTELLIGENT_ZOOM")) {
					psObject.setPresentationMode(PresentationMode.INTELLIGENT);
				} else if (hpZoomMode.equals("SYNCHORINZED_INTELLIGENT_ZOOM")) {
					psObject.setPresentationMode(PresentationMode.SYNCHORINZED_INTELLIGENT_ZOOM);
				} else if (hpZoomMode.equals("QUADRANT_ZOOM")
						|| hpZoomMode.equals("SYNCHORINZED_QUADRANT_ZOOM")) {
					psObject.setPresentationMode(PresentationMode.QUADRANT);
				} else {
					psObject.setPresentationMode(PresentationMode.SCALE_TO_FIT);
				}
				this.itsZoomMode = hpZoomMode;
				psObject.getZoomPan().setPan(null);
			} else if (hpSettings.getZoomFactor() != null) {
				psObject.setZoomFactor(hpSettings.getZoomFactor());
				psObject.setPresentationMode(PresentationMode.MAGNIFY);
			} else {
				psObject.setPresentationMode(PresentationMode.SCALE_TO_FIT);
				psObject.getZoomPan().setPan(null);
			}

			// Orientation
			if (hpSettings.getOrientation() != null) {
				// Applies the named orientation to this frame's presentation state.
				OrientationMenu
						.doOrientation(hpSettings.getOrientation()
								.getOrientation(), psObject, anImageSetElement
								.getImage(), anImageSetElement
								.getImageFrameNumber());
			}

			// For MG studies, flips toward the chest wall as the protocol's wall-to-wall direction
			// asks.
			flipToChestWall(newImageSet, hpSettings, anImageSetElement,
					psObject);

			// Sharpening
			if (hpSettings.getSharpness() != null) {
				psObject.setSharpen(hpSettings.getSharpness().getSharpness());
			}

			psObject.setBodyPartRegionInfoFilePath(BodyPartRegion
					.getRegionInfoFilePath(anImageSetElement.getImage()));
			psObject.setInvert(hpSettings.isInvert());
			psObject.setAutoInvert(hpSettings.isAutoInvert());
			// Window and level start at 0. aWLSet records whether the protocol chose any window
			// level, and isUseSystemGeneratedWL keeps userChangedWindowLevel false for
			// system-generated values.
			double aWindow = 0, aLevel = 0;
			boolean aWLSet = false;
			boolean isUseSystemGeneratedWL = false;
			// Window Level
			String aWLPresetName = hpSettings.getWindowLevelPreset();
			if (aWLPresetName != null) {
				// System generated W/L
				if (aWLPresetName
						.startsWith(WindowLevelMenu.SYSTEMGENERATEDWL + "_")) {
					String aSystemName = aWLPresetName
							.substring(WindowLevelMenu.SYSTEMGENERATEDWL
									.length() + 1);
					// Need to use the system generated W/L
					if (aSystemName != null && !aSystemName.equals("")) {
						DICOMDataObjectProxy aDicom = anImageSetElement
								.getImage().getDICOMObject();
						// Returns width then center, or null when the DICOM object holds no such
						// preset.
						int[] aPresetValues = WindowLevelImageOperation
								.getPresetWindowLevel(aDicom, aSystemName);
						if (aPresetValues != null) {
							aWindow = aPresetValues[0];
							aLevel = aPresetValues[1];
							isUseSystemGeneratedWL = true;
							setSelectedWindowLevelPresetName(WindowLevelMenu.SYSTEMGENERATEDWL
									+ "_" + aSystemName);
						} else
							aWindow = -100002.0;
					} else {
						DICOMDataObjectProxy aDicom = anImageSetElement
								.getImage().getDICOMObject();
						if (aDicom == null)
							aWindow = -100002.0;
						else if (psObject.isVOILUTAvailable(anImageSetElement
								.getImage())) {
							aWindow = -100002.0;
							psObject.setVOILUTSelection(0);

						} else {
							// Filled with width and center by the call below; -1 left in either
							// slot means no value could be computed.
							int[] aWLValues = { -1, -1 };
							WindowLevelImageOperation
									.getSystemGeneratedCenterWidth(
											anImageSetElement.getImage(), 0,
											aWLValues);
							if (aWLValues == null || aWLValues[0] == -1
									|| aWLValues[1] == -1)
								aWindow = -100002.0;
							else {
								aWindow = aWLValues[0];
								aLevel = aWLValues[1];
								isUseSystemGeneratedWL = true;
								setSelectedWindowLevelPresetName(WindowLevelMenu.SYSTEMGENERATEDWL
										+ "_");
							}
						}
					}
					if (aWindow != -100003.0) {
						aWLSet = true;
					}
					// The full preset name, prefix included, becomes the window-level mode.
					setWindowLevelMode(aWLPresetName);
				} else if (aWLPresetName
						.startsWith(WindowLevelMenu.AUTOWL)) {
					// Auto also uses a marker width rather than real values.
					aWindow = -100001.0;
					setWindowLevelMode(WindowLevelMenu.AUTOWL);
					aWLSet = true;
				} else {
					// Presets are looked up per modality, taken from the series of the set's first
					// image.
					String aModality = newImageSet
							.getStudy()
							.getSeries(
									(newImageSet.getFirstImage() != null && newImageSet
											.getFirstImage().getOwner() != null) ? newImageSet
											.getFirstImage().getOwner()
											.getSeriesInstanceUID() : null)
							.getModality();
					WindowLevelPresetData wlPreset = WindowLevelPresetManager
							.getwindowLevelPresetManager().getPresetByName(
									aModality, hpSettings.getWindowLevelPreset());
					if (wlPreset != null) {
						aWindow = wlPreset.getWindowWidth();
						aLevel = wlPreset.getWindowCenter();
						aWLSet = true;
						// change to manual and set the W/L mode to shared
						// during sharing the manual
						// mode we will change to w/l preset mode
						setWindowLevelMode(WindowLevelMenu.MANUAL);
						isInSharedWLMode = true;
						updateSharing();
					}
				}
				// In image-level manipulation the preset name is also recorded on the frame's own
				// presentation state.
				if (aWLPresetName
						.startsWith(WindowLevelMenu.SYSTEMGENERATEDWL + "_")
						&& m_inImageManipulationMode)
					psObject.setWindowLevelPreset(aWLPresetName);
				else if (aWLPresetName
						.startsWith(WindowLevelMenu.AUTOWL)
						&& m_inImageManipulationMode)
					psObject.setWindowLevelPreset(WindowLevelMenu.AUTOWL);
			}

			// A manual window level is read only when no preset set one and the protocol does not
			// use lookup-table data. Text 400/40 gives width 400 and level 40; text starting with
			// the slash or lacking it is ignored, and a number that fails to parse is only logged.
			if (!aWLSet && !hpSettings.getUseLookUpTableData()) {
				// may have manual windowlevel values set
				String aWinLevel = hpSettings.getWindowlevel();
				int aDelIndex;
				if ((aWinLevel != null)
						&& ((aDelIndex = aWinLevel.indexOf("/")) > 0)) {
					try {
						aWindow = Double.parseDouble(aWinLevel
								.substring(0, aDelIndex));
						aLevel = Double.parseDouble(aWinLevel
								.substring(aDelIndex + 1));
						aWLSet = true;
						isInSharedWLMode = true;
						updateSharing();
						setWindowLevelMode(WindowLevelMenu.MANUAL);
					} catch (Exception e) {
						m_logger.warn("Invalid window/level for a hanging protocol"
								+ aWinLevel);
					}
				}
			}

			// Lookup table data
			if (hpSettings.getUseLookUpTableData()) {
				// Do not set a W/L preset name in this case
				psObject.setWindowLevel(-100003.0, aLevel);
				psObject.setUserChangedWindowLevel(false);
				psObject.setVOILUTSelection(hpSettings.getVoiLUTSelection());
				psObject.setWindowLevelPreset(null);
				psObject.setVOILUTPreset(hpSettings.getVOILUTPreset());
				psObject.getWindowLevel().setInitialized(false);
				this.setVOILUTPresetName(hpSettings.getVOILUTPreset());
			}

			// userChangedWindowLevel ends up true only for real values that are not system
			// generated: a manual 400/40 is flagged and clamped, while SYSTEMGENERATEDWL_ values
			// are neither flagged nor clamped.
			if (aWLSet) {
				psObject.setWindowLevel(aWindow, aLevel);
				psObject.setUserChangedWindowLevel((aWindow != -100002.0)
						&& !isUseSystemGeneratedWL);
				psObject.setWindowLevelPreset(aWLPresetName);
				if (aWindow != -100002.0
						&& aWindow != -100001.0) {
					if (aWLPresetName == null ||
							!aWLPresetName
									.startsWith(WindowLevelMenu.SYSTEMGENERATEDWL))
						psObject.getWindowLevel().setClampWindowLevel(true);
				} else {
					psObject.getWindowLevel().setInitialized(false);
				}
				if (m_logger.isDebugEnabled())
					m_logger.debug("HP used window/level values:" + aWindow
							+ "-" + aLevel);
				// Keeps the protocol's window level for the rest of this constructor; cleared
				// again once the restore has finished.
				this.itsPreserveWindowLevelMode = true;
			}
		}
		// a window/level mode saved in the blob wins
		if (theAbstractSeriesWindowBlob.getWindowlevelMode() != null)
			windowLevelMode = theAbstractSeriesWindowBlob.getWindowlevelMode();
		else if (seriesUID != null && !imageLevelManipulation) {
			SeriesIPS seriesIPS = studyIPS.getSeriesIps(seriesUID);
			if ((seriesIPS != null)
					&& (seriesIPS.getSharedPresentationState() != null)
					&& seriesIPS.getSharedPresentationState()
							.isUserChangedWindowLevel()) {
				PresentationState sharedPresentationState = seriesIPS
						.getSharedPresentationState();
				if (sharedPresentationState != null
						&& sharedPresentationState.isUserChangedWindowLevel()) {
					windowLevelMode = null;
					this.itsPreserveWindowLevelMode = true;
				}
			}
		}
		// Foreign presentations are applied after the hanging-protocol settings and after init.
		updateWithForeignPresentations(studyIPS, newImageSet);

		setGrouped(grouped);

		// Manual linking is restored by running the same command the menu uses.
		if (manualLinked) {
			CommandAdapter theCommand = new ManualLinkWindow();
			theCommand.execute(this);
		}

		if (m_imageFrameCollection != null) {
			// Global stack takes precedence over scroll-MG; scroll-MG first aligns the study
			// manager's paired-viewport stack mode with the protocol.
			if (globalStack) {
				setGlobalStack(true);
			} else if (scrollMGStack) {
				if ((hpSettings != null)
						&& hpSettings.isMGStackModeInPairedViewport()
						^ studyManager.isPairedViewportStackingMode()) {
					studyManager.switchCurrentStackMode();
				}
				setScrollMGStack(true);
			}
			if (theAbstractSeriesWindowBlob.getSeriesSortType() != null) {
				setSeriesSortType(theAbstractSeriesWindowBlob
						.getSeriesSortType());
			}
			setDICOMOverlayVisible(seriesOverlaySetting);
			setSlicePositionIndicatorVisible(slicePositionIndicatorSetting);
			setSlicePositionIndicatorLocation(
					slicePositionIndicatorLocation, false);
			if (colorMapFile != null) {
				setColorMap(new ColorMap(colorMapFile));
			}
			if (autoCine) {
				if (m_cineController == null) {
					m_logger
							.warn("constructor: unable to start Cine mode!");
				} else {
					m_cineController.setFrameRate(frameRate);
					m_cineController.start();
				}
			}
			m_isScout = hasScout();
		}
		// Restore is over, so later set changes may again choose modality default presets in init.
		this.itsPreserveWindowLevelMode = false;
		setSelected(false);

		m_emptyViewportHandler = new EmptyViewportMenu(this);
		addMouseListener(m_emptyViewportHandler);

		retrieveAppTitleToolBarPreferences("seriesToolBar2DWindow");

		PreferenceManager.getInstance().addPreferenceChangeListener(this);

		this.itsLinkingAngularTolerancePreference = PreferenceManager
				.getInstance().getPreferenceAsInt("linkingAngularTolerance",
						45);
		this.itsLinkingUseViewModifierCodePreference = PreferenceManager
				.getInstance().getPreferenceAsBoolean(
						"linkingUseViewModifierCode", true);
		this.itsLinkingUsePresentationIntentTypePreference = PreferenceManager
				.getInstance().getPreferenceAsBoolean(
						"linkingUsePresentationIntentType", false);
		this.itsLinkingUseBodyPartExaminedPreference = PreferenceManager
				.getInstance().getPreferenceAsBoolean(
						"linkingUseBodyPartExamined", true);

		// A protocol's manual-linking flag replaces the blob's; false clears the reference of the
		// current stack axis.
		if (hpSettings != null)
			setManuallyLinked(hpSettings.isManualLinking());

		getOwner().addListener(this);

		// set the layout
		boolean isRequiredToChangeImage = true;
		// In a global stack the saved index counts from the start of its own set, so frame counts
		// of all earlier sets are added: with image set ID 2 and earlier sets of 10 and 15 frames,
		// saved frame 3 becomes 28.
		if (hpSettings != null && hpSettings.isGlobalStack()) {
			int imageSetIndex = 0;
			for (ImageSet imageSet : studyManager.getImageSets(studyUID)) {
				if (imageSetIndex >= imageSetID)
					break;
				currentImageNumber += imageSet.getImageFrameCount();
				imageSetIndex++;
			}
			setLayoutModel(new LayoutModel(rowsImageLayout, colsImageLayout));
		} else if (hpSettings != null && hpSettings.isMGStackMode()) {
			// In MG stack mode the frame stays where setScrollMGStack put it.
			setLayoutModel(new LayoutModel(rowsImageLayout, colsImageLayout));
			isRequiredToChangeImage = false;
		}
		if (isRequiredToChangeImage)
			requestImageFrameIndexChange(currentImageNumber, null, false, false);

		// The saved mouse mode replaces the one init chose.
		if (theAbstractSeriesWindowBlob.getMouseMode() != null) {
			getMouseModeHandler().setInternalMouseMode(
					theAbstractSeriesWindowBlob.getMouseMode(), true);
		}

		// set window name
		if (newImageSet != null && !newImageSet.isEmpty()) {
			String tmpName;
			if (newImageSet.getImageSetDescription() != null)
				tmpName = ClientDisplayUtils
						.formatDICOMTextString(newImageSet
								.getImageSetDescription());
			else
				// use ImageSetNumber
				tmpName = ClientDisplayUtils
						.formatDICOMTextString(newImageSet.getImageSetNumber());

			if (!StringUtils.isNullOrEmpty(tmpName))
				setName(tmpName);
		}

	}

	////////////////////////////////////////////////////////
	// Event handling                                     //
	////////////////////////////////////////////////////////

	/**
	 * Dispatches series window events coming from other windows
	 * (or from this one, when the event is delivered to its source).
	 */
	@Override
	public void handleEvent(SeriesWindowEvent theEvent) {
		// Hidden windows ignore every event.
		if (this.isVisible()) {
			
			// Check for same origin of events.
			AbstractSeriesWindow aSource = theEvent.getSource();
			// An event this window sent is skipped unless it asks to be delivered to its source.
			if ((aSource != this) || (theEvent.deliverToSource())) {
				if (theEvent instanceof PSChangedSeriesWindowEvent) {
					handleEvent((PSChangedSeriesWindowEvent) theEvent);
				}
				else if (theEvent instanceof SelectionChangedSeriesWindowEvent) {
					handleEvent((SelectionChangedSeriesWindowEvent) theEvent);
				}
				else if (theEvent instanceof SeriesWindowResetManualLinkEvent) {
					// Only a manually linked window on the same stack axis resets its reference,
					// to its own current frame, so positional deltas are measured from the new
					// link point.
					if (isManuallyLinked() &&
						(((SeriesWindowResetManualLinkEvent) theEvent).getStackAxis() == getCurrentFrameMajorStackAxis())) {
						resetManualLinkReferenceImage(true);
					}
				}
				else if (theEvent instanceof ImageFrameChangedSeriesWindowEvent) {
						// Frame changes elsewhere are ignored while this window's cine is playing,
						// so linking and cross-reference updates do not compete with the cine.
						if(!m_cineController.isRunning()) {
					handleEvent((ImageFrameChangedSeriesWindowEvent) theEvent);
					updateCrossReferenceLinesBasedOnImageChangeEvent((ImageFrameChangedSeriesWindowEvent) theEvent);
					handleCutLineSelection();
						}
				}
				else if (theEvent instanceof ThreeDCursorChangedSeriesWindowEvent) {
					handleEvent((ThreeDCursorChangedSeriesWindowEvent) theEvent);
				}
				else if (theEvent instanceof CutLineSelectionEvent) {
					handleEvent((CutLineSelectionEvent) theEvent);
				}
				else if (theEvent instanceof ZoomChangedSeriesWindowEvent) {
					handleEvent((ZoomChangedSeriesWindowEvent) theEvent);
				}
				else if (theEvent instanceof ThreedPositionUpdateSeriesWindowEvent) {
					handleEvent((ThreedPositionUpdateSeriesWindowEvent) theEvent);
				}
			}
		}
	}

	/**
	 * Stores a blob for the mammo toggle under the given key, together with
	 * the image set from which the toggle was requested.
	 */
	public void reserveBlobForMammoToggle(MGImageSet theBlobKey,Series2DWindowBlob theBlob,ReadOnlyImageSet theAssocImageSet) {
		// The requester is stored both here and on the blob; getReservedBlobForMammoToggle hands
		// the blob back only while the two still match.
		setMammoToggleRequester(theAssocImageSet);
		theBlob.setMammoToggleRequester(theAssocImageSet);
		synchronized (itsMammoToggleBlob) {
			itsMammoToggleBlob.put(theBlobKey, theBlob);
		}
		if (m_logger.isDebugEnabled()) {
			m_logger.debug("Blob " + theBlobKey + " persisted for image " + theBlob.getSelectedImageSOPInstanceUID());
			m_logger.debug("The associated image set from which the toggle was requested is " + (theAssocImageSet != null ? theAssocImageSet.hashCode() : "null"));
		}
	}

	/**
	 * Returns the reserved blob for the key if it belongs to the current study
	 * and requester; otherwise drops it and returns null.
	 */
	public Series2DWindowBlob getReservedBlobForMammoToggle(MGImageSet theBlobKey) {
		// Returns the blob only if it belongs to the study of the active image and was reserved by
		// the current requester; otherwise it is removed so it cannot be returned later.
		synchronized (itsMammoToggleBlob) {
			Series2DWindowBlob aBlob = itsMammoToggleBlob.get(theBlobKey);
			if (aBlob != null) {
				// Determine if the requested stored blob is from the current study
				String currentStudyInstanceUID = null;
				// The current frame index may not be set, so only use it when valid.
				int elemIndex = getCurrentImageFrameIndex();
				Image activeImage = null;
				if (elemIndex >= 0) {
					ImageSetElement imageSetElem = m_imageFrameCollection.getImageSetElement(elemIndex);
					activeImage = imageSetElem.getImage();
				}
				// Try to obtain the image by another means.
				if (activeImage == null) {
					// Falls back to the selected image window, then the first image window, then
					// the set's first image.
					ImageWindow imageWnd = getSelectedImageWindow();
					if (imageWnd == null) {
						imageWnd = getFirstNonNullImageWindow();
					}
					if (imageWnd != null) {
						activeImage = imageWnd.getImageModel();
					}
					// Otherwise get the first image of the image set
					if (activeImage == null) {
						activeImage = m_imageFrameCollection.getFirstImage();
					}
				}
				if (activeImage != null) {
					// Image to series to study gives the study instance UID.
					currentStudyInstanceUID = activeImage.getOwner().getOwner().getStudyInstanceUID();
				}
				// Objects.equals treats two null UIDs as equal; the requester check compares image
				// sets with equals.
				if (java.util.Objects.equals(currentStudyInstanceUID, aBlob.getStudyInstanceUID()) 
						&& (getMammoToggleRequester() != null) && (getMammoToggleRequester().equals(aBlob.getMammoToggleRequester()))) {
					return aBlob;
				}
				else {
					// Since the requested stored blob is not from the current study and image set, 
					// remove it from the map.
					itsMammoToggleBlob.remove(theBlobKey);
				}
			}
			return null;
		}
	}
	
	public void setMammoToggleRequester(ReadOnlyImageSet theAssocImageSet) {
		itsMammoToggleRequester = theAssocImageSet;
	}

	public ReadOnlyImageSet getMammoToggleRequester() {
		return itsMammoToggleRequester;
	}
	
	/**
	 * Deselects highlighted cut lines in this window's image windows that do not
	 * match the image shown in the referenced series window.
	 */
	private void handleCutLineSelection() {
		
		// Errors are only logged, so one bad cut-line state does not stop event handling for the
		// remaining windows.
		try {
			if (getImageWindowManager() != null) {
				// Every cut line of every image window's shared annotations is checked against the
				// image shown in its referenced window.
				DragAndDropWindow[] aSelectedImageWindows = getImageWindowManager().getWindows();
				for (DragAndDropWindow aCurrentImageWindow : aSelectedImageWindows) {
					if (aCurrentImageWindow instanceof ImageWindow) {
						PresentationState aPresentationState = ((ImageWindow) aCurrentImageWindow).getPresentationState();
						if (aPresentationState != null) {
							SharedAnnotationSet aSharedAnnotationSet = aPresentationState.getSharedAnnotationSet();
							if (aSharedAnnotationSet != null) {
							     Vector<CutLines> aCutLinesSet =  aSharedAnnotationSet.getCutLines();
							     if (aCutLinesSet != null && aCutLinesSet.size() > 0) {
							    	 for (CutLines aCutLine : aCutLinesSet) {
							    		 deSelectUnMatchingCutLineSelection(aPresentationState,aCutLine);
							    	 }
							     }
							}
						}
					}
				}
			}
		} catch (Exception theException) {
			m_logger.error("Exception got while trying to deselect unmatching cutline selection ",theException);
		}
	}

	/**
	 * Space has changed for this SeriesWindow. Resize appropriately.
	 */
	@Override
	public void setSpaceForColourbar(int theSpaceForColourbar) {
		// Forwarded only when image windows exist; init hands the stored spaces on when it later
		// creates the manager.
		super.setSpaceForColourbar(theSpaceForColourbar);
		if (m_imageWindowManager != null) {
			m_imageWindowManager.setSpaceForColourbar(theSpaceForColourbar);
		}
	}
	
	/**
	 * Space has changed for this SeriesWindow. Resize appropriately.
	 */
	@Override
	public void setSpaceForApptoolbar(int theSpaceForApptoolbar) {
		// Same forwarding rule as the colour bar space.
		super.setSpaceForApptoolbar(theSpaceForApptoolbar);
		if (m_imageWindowManager != null) {
			m_imageWindowManager.setSpaceForAppToolbar(theSpaceForApptoolbar);
		}
	}
	
	/**
	 * Space has changed for this SeriesWindow. Resize appropriately.
	 */
	@Override
	public void setSpaceForThumbnailbar(int theSpaceForThumbnailbar, EnumPreferenceTypes.DisplayLocation theDisplayLocation) {
		// Stored on the superclass for each side; init passes left and right thumbnail spaces to a
		// new manager.
		super.setSpaceForThumbnailbar(theSpaceForThumbnailbar, theDisplayLocation);
		if (m_imageWindowManager != null) {
			m_imageWindowManager.setSpaceForThumbnailbar(theSpaceForThumbnailbar, theDisplayLocation);
		}
	}
	
	/**
	 * Finds the series windows showing the image set the cut line references; if an image window
	 * there shows an image other than the cut line's highlighted reference image, all cut lines of
	 * the given presentation state are deselected. Sets are compared with Objects.equals, images
	 * by identity.
	 */
	private void deSelectUnMatchingCutLineSelection(PresentationState aPresentationState, CutLines aCutLine) { 	
			ReadOnlyImageSet aReferencedImageSet = aCutLine.getReferencedImageSet();
			SeriesWindowManager aOwner = getOwner();
			DragAndDropWindow[] aSeriesWindows = aOwner.getWindows();
			for (DragAndDropWindow aSeriesWindow : aSeriesWindows) {
				// Check if the reference image set available in this series window
				ReadOnlyImageSet aSeriesWindowImageSet =
						((Series2DWindow)aSeriesWindow).getImageSet();
				if (Objects.equals(aReferencedImageSet, aSeriesWindowImageSet)) {
					// Find the image window with this reference image set available
					DragAndDropWindow[] aReferencedImageWindows =
							((Series2DWindow)aSeriesWindow).getImageWindowManager().getWindows();
					for (DragAndDropWindow aReferencedImageWindow : aReferencedImageWindows) {
						if (aReferencedImageWindow instanceof ImageWindow) {
							Image aImageModel = ((ImageWindow) aReferencedImageWindow).getImageModel();
							CutLineAnnotation aHighlightedCutLine = aCutLine.getHighlightedCutLine();
							if (aHighlightedCutLine != null) {
								if (aHighlightedCutLine.getReferenceImage() != aImageModel) {
									aPresentationState.deSelectCutLines(true);
								}
							}
						}
					}
			}
		}
	}
	
	/**
	 * Handled only by the window whose image set is the event's reference set, compared by
	 * identity; it scrolls to the referenced image at the frame number of its first frame, or 0
	 * when it has none.
	 */
	private void handleEvent(CutLineSelectionEvent theEvent) {
		if (theEvent.getReferenceImageSet() == getImageSet()) {
			Image aReferenceImage = theEvent.getCutline().getReferenceImage();
			ImageFrame aReferencedImageFrame = aReferenceImage.getImageFrame(0);
			int aImageFrameIndex = theEvent.getReferenceImageSet().getImageFrameIndex(aReferenceImage, (aReferencedImageFrame == null ? 0 : aReferencedImageFrame.getFrameNumber()));
			// Sent as a primary request flagged as manual-link triggered.
			requestImageFrameIndexChange(aImageFrameIndex, null, true, true);
		}
	}
	
	/**
	 * Chooses the window whose selected image draws cross-reference lines onto this one: for a
	 * reactive event, the selected series window of the selected study window, falling back to
	 * this study window; for a primary event, the event's source.
	 */
	private void updateCrossReferenceLinesBasedOnImageChangeEvent(
			ImageFrameChangedSeriesWindowEvent theEvent) {
		// Needs the whole owner chain: series window manager, study window and study window
		// manager.
		if (getOwner() != null && getOwner().getOwner() != null && getOwner().getOwner().getOwner() != null) {
			StudyWindow aStudyWindow = getOwner().getOwner();
			if (aStudyWindow.isCrossReferenceLinesVisible()) {
				// Update the cross reference lines with the selected series window in this study
				boolean isReactiveEvent = (theEvent instanceof ReactiveImageFrameChangedSeriesWindowEvent);
				AbstractSeriesWindow aSeriesWindow = null;
				if (isReactiveEvent) {
					// For a reactive event, use the selected series window of the selected study.
					StudyWindow aSelectedStudyWindow = null;
					StudyWindowManager aStudyWindowManager = aStudyWindow.getOwner();
					for (StudyWindow aCandidateStudyWindow : aStudyWindowManager.getWindows()) {
						if (aCandidateStudyWindow.isSelected()) {
							aSelectedStudyWindow = aCandidateStudyWindow;
							break;
						}
					}
					// If there is no selected study, let's just use this window's study.
					if (aSelectedStudyWindow == null) {
						aSelectedStudyWindow = aStudyWindow;
					}
					aSeriesWindow = aSelectedStudyWindow.getSeriesWindowManager().getSelectedSeriesWindow();
					// A selected window from another study is kept only when auto registration is
					// on and the two frames of reference are registered.
					if (aSeriesWindow != null && aSeriesWindow.getImageSet() != null) {
						// Ignore a selected series window from another study unless it is registered to this one.
						ReadOnlyImageSet selectedImageSet = aSeriesWindow.getImageSet();
						ReadOnlyImageSet imageSet = getImageSet();
						// Frames of reference are taken from the first image of each set.
						String sourceForUid = aSeriesWindow.getImageSet().getImageSetElement(0).getImage().getOwner().getFrameOfRefUID();
						boolean isRegistered = false;
						if (imageSet != null) {
							String targetForUid = getImageSet().getImageSetElement(0).getImage().getOwner().getFrameOfRefUID();
							isRegistered = 
									getImageViewerContainer().isAutoRegistrationEnabled() && getStudyManager().getRegistrationManager().isRegistered(targetForUid, sourceForUid);
						}
						if (imageSet != null && selectedImageSet != null && imageSet.getStudy() != selectedImageSet.getStudy()) {
							/* check if it is registered */
							if (!isRegistered) {
								aSeriesWindow = null;
							}
						}
					}
					// Regardless of what study the source window is in, look for other seriesWindow that have been manually
					// linked if no series window in the current study is selected.
					if (aSeriesWindow == null || aSeriesWindow.getImageSet() == null) {
						DragAndDropWindow[] aWindows = aStudyWindow.getSeriesWindowManager().getWindows();
						for (DragAndDropWindow aWindow : aWindows) {
							if (aWindow instanceof Series2DWindow && (aWindow != this)
									&& ((Series2DWindow) aWindow).getImageSet() != null && ((Series2DWindow) aWindow).isManuallyLinked()) {
								aSeriesWindow = (Series2DWindow) aWindow;
								if (aSeriesWindow.getImageSet() != null && aSeriesWindow.getImageSet().getStudy() == aStudyWindow.getStudy()) {
									break;
								}
							}
						}
					}
				}
				// Without any candidate the event's source draws the lines.
				if (aSeriesWindow == null) {
					aSeriesWindow = theEvent.getSource();
				}
				if (aSeriesWindow != null && getImageSet() != null && aSeriesWindow.getImageSet() != null) {
					Study study = aSeriesWindow.getImageSet().getStudy();
					String sourceForUid = aSeriesWindow.getImageSet().getImageSetElement(0).getImage().getOwner().getFrameOfRefUID();
					String targetForUid = getImageSet().getImageSetElement(0).getImage().getOwner().getFrameOfRefUID();
					boolean isRegistered = 
							getImageViewerContainer().isAutoRegistrationEnabled() && getStudyManager().getRegistrationManager().isRegistered(targetForUid, sourceForUid);
					// Lines are drawn only for the same study or a registered frame of reference.
					if (getImageSet().getStudy() == study || isRegistered) {
						super.updateCrossReferenceLines(aSeriesWindow);
					}
				}
				// The source's own selected image window then removes its cross-reference line.
				if (aSeriesWindow != null) {
					SeriesWindowManager aSeriesWindowManager = aSeriesWindow.getOwner();
					if (aSeriesWindowManager != null) {
						AbstractSeriesWindow aSelectedSeriesWindow = aSeriesWindowManager.getSelectedSeriesWindow();
						if (aSelectedSeriesWindow != null) {
							ImageWindow aSelectedImageWindow = aSelectedSeriesWindow.getSelectedImageWindow();
							if (aSelectedImageWindow != null) {
								PresentationState aPresentationState = aSelectedImageWindow.getPresentationState();
								if (aPresentationState != null) {
									aPresentationState.removeCrossReferenceLine();
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Selection has changed on some other series window.
	 * Update cross-reference lines, unless the change came from a mouse
	 * hover and hover updates are turned off.
	 */
	private void handleEvent(SelectionChangedSeriesWindowEvent theEvent) {
		// Mouse-hover selections update the lines only while the hover update option is on.
		if (this.isVisible()) {
			boolean updateXRefLines = true;
			if (!this.getMouseOverXRefUpdate() && theEvent.isMouseHoverSouceEventType())
			{
				updateXRefLines = false;
			}
			
			if(updateXRefLines)
			{
				updateCrossReferenceLines(theEvent.getNewSelection());	
			}
		}
	}

	/**
	 * The 3D cursor has moved. Shift to the image closest to the
	 * cursor position and update the 3D cursors.
	 */	
	
	private void handleEvent(ThreeDCursorChangedSeriesWindowEvent theEvent) { 
		// Scrolls to the frame nearest the 3D cursor first, then updates the cursors drawn in this
		// window.
		if (this.isVisible()) {
			do3DCursorLinking(theEvent);
			update3DCursors(theEvent);
		}
    }

	
	/**
	 * The key event here is linking of series. We have a number of strategies
	 * by which we might link two series: view-based, positional or
	 * registration-based. These are not exclusive.
	 * 
	 * Note that no linking is done here for the event source.
	 */
	private void handleEvent(ImageFrameChangedSeriesWindowEvent theEvent) {

		// Set only on the cross-sectional path; it also lets cross-reference lines follow a source
		// from another study below.
		boolean isRegistrationAvailable = false;
		// Check whether or not it was us who generated the event.
		AbstractSeriesWindow aSourceWindow = theEvent.getSource();
		if (aSourceWindow != this) {
			// Synchronize on this window incase we find ourself reset during
			// the event deal
			synchronized (this) {
				if ((m_imageFrameCollection == null) || (m_imageFrameCollection.isEmpty()))
					return;
			}
			
			// Find source series and image. Can and do have a number
			// of different methods for actual linking.
			Image anImage = theEvent.getImageFrameCollectionElement().getImage();
			int anImageFrameNumber = theEvent.getImageFrameCollectionElement().getImageFrameNumber();
			String aModality = anImage.getOwner().getModality();
			// In the QC editor linking is exact: the same image and frame number, or nothing.
			if (isContainedInQcEditor()) {
				// Link by image and frame number only.
				ReadOnlyImageSet anImageSet = this.getImageSet();
				if (anImageSet != null) {
					int aNewImageFrameIndex = anImageSet.getImageFrameIndex(anImage, anImageFrameNumber);
					if (aNewImageFrameIndex >= 0) {
						requestImageFrameIndexChange(aNewImageFrameIndex, null, false, false, true);
					}
				}
				return;
			}
			// MG/CR studies in this window are not auto-synchronized.
			if(MammoUtils.isModalityMG(getImageSet().getStudy().getSeriesModalities())||
					StudyUtils.isModalitySimilarToCR(getImageSet().getStudy().getSeriesModalities())
					){
				// Windows whose study contains MG or CR-like modalities are not linked to other
				// windows at all.
				m_logger.debug("handleEvent: skiping MG/CR for auto-synchornzation for now");
				return;
				
			}

			int aReturn;
			// Projection modalities link by view attributes first and fall back to position, with
			// registration not considered.
			if ("MG".equals(aModality) || "CR".equals(aModality)||"XR".equals(aModality))
			{
				aReturn = doViewBasedLinking(theEvent);
				// If view-based linking fails, do position-based
				if (aReturn < 0) {
					aReturn = doPositionalLinking(theEvent,false);
				}
			}
			else {
				// Find the element changed to
				ImageSetElement aChangedToElement = theEvent.getImageFrameCollectionElement();
				Image aChangedToImage = aChangedToElement.getImage();
				Series aChangedToSeries = aChangedToImage.getOwner();

				// Find FOR of destination series
				String targetFrameOfReferenceUid = aChangedToSeries.getFrameOfRefUID();
				// Find FOR of the source series, if available
				String sourceFrameOfReferenceUid = null;
		
				isRegistrationAvailable = false;
				if (this.getImageSet() != null) {
					Image aChangedFromImage = this.getImageSet().getFirstImage();
					Series aChangedFromSeries = aChangedFromImage.getOwner();
					sourceFrameOfReferenceUid = aChangedFromSeries.getFrameOfRefUID();
					// Registration counts only while auto registration is on and the study manager
					// has a registration between the two frames of reference.
					isRegistrationAvailable = 
						getImageViewerContainer().isAutoRegistrationEnabled() && getStudyManager().getRegistrationManager().isRegistered(targetFrameOfReferenceUid, sourceFrameOfReferenceUid);
				}
				
				// Try positional linking first
				aReturn = doPositionalLinking(theEvent, isRegistrationAvailable);
				
				// If positioning was not useful, try view based lookup
				if (aReturn == -2) { 
					aReturn = doViewBasedLinking(theEvent);
				}
				
				// If linking was unsuccessful, and we have a registration, use it
				if ((aReturn < 0) && (isRegistrationAvailable)) {
					aReturn = doRegistrationBasedLinking(theEvent,getStudyManager().getRegistrationManager().getRegistrationTransformation(targetFrameOfReferenceUid, sourceFrameOfReferenceUid));
				}
			}
			
			// Debugging...
			if (m_logger.isDebugEnabled()) {
				if (aReturn < 0) {
					m_logger.debug("Linking failed with status code " + Integer.toString(aReturn));
				}
			}
		}
		// Update cross-reference lines from the selected series window of the source
		SeriesWindowManager aSeriesWindowManager = aSourceWindow.getOwner();
		boolean isLinkedFromCurrentStudy = false;		
		
		// Cross-reference lines follow a frame change only in an unselected window whose study
		// window shows the lines, and only when the source is the selected window of its own
		// manager.
		if((getOwner().getSelectedSeriesWindow()!= this) && getOwner().getOwner().isCrossReferenceLinesVisible())
		{
			if (aSeriesWindowManager != null) {
				if (aSeriesWindowManager.getSelectedSeriesWindow() == aSourceWindow) {
					if ((getImageSet() != null) && (aSeriesWindowManager.getOwner() != null)) {
						isLinkedFromCurrentStudy = (getImageSet().getStudy() == aSeriesWindowManager.getOwner().getStudy());
						
						if (isLinkedFromCurrentStudy || isRegistrationAvailable) {
							super.updateCrossReferenceLines(aSeriesWindowManager.getSelectedSeriesWindow());
						}
					}
				}
			}
		}
		
	}

	/**
	 * Returns -3 with no set or no cursor image, -1 when already on the nearest frame, and
	 * otherwise the nearest frame index; a negative lookup result is passed back unchanged.
	 */
	private int do3DCursorLinking(ThreeDCursorChangedSeriesWindowEvent theEvent) {
		ReadOnlyImageSet aCollection;
		synchronized (this) {
			aCollection = m_imageFrameCollection;
		}
		// Have we anything to do...?
		if (aCollection == null) {
			return -3;
		}
		Image aReferenceImage = theEvent.getImageWindow().getImageModel();
		if (aReferenceImage == null) {
			return -3;
		}
		// FOR of the series holding the cursor
		String sourceFrameOfReferenceUid = aReferenceImage.getOwner().getFrameOfRefUID();
		
		// FOR of this window's series, if available
		String targetFrameOfReferenceUid = null;
		
		boolean isRegistrationAvailable = false;
		if (this.getImageSet() != null) {
			targetFrameOfReferenceUid = getImageSet().getFirstImage().getOwner().getFrameOfRefUID();
			isRegistrationAvailable = getImageViewerContainer().isAutoRegistrationEnabled() && getStudyManager().getRegistrationManager().isRegistered(targetFrameOfReferenceUid, sourceFrameOfReferenceUid);
		}
		ImagePositionRelativeToPatient a3DCursorPosition = getCursorPositionRelativeToPatient(theEvent);
		// Looks for the frame nearest the cursor in the cursor image's frame of reference.
		int aClosestImageFrameIndex = aCollection.getIndexOfFrameClosestToPoint(aReferenceImage.getOwner().getFrameOfRefUID(), a3DCursorPosition);
		// If look-up failed, and we have a registration, use it
		if ((aClosestImageFrameIndex < 0) && (isRegistrationAvailable)) {
			// Find our translation vector and apply it to the vector
			MATRIX44D transform = getStudyManager().getRegistrationManager().getRegistrationTransformMatrix(targetFrameOfReferenceUid, sourceFrameOfReferenceUid);
			VECTOR3D sourceImagePosition = new VECTOR3D(a3DCursorPosition.getX(),a3DCursorPosition.getY(),a3DCursorPosition.getZ());
			VECTOR3D targetImagePosition = transform.mul(sourceImagePosition);
			ImagePositionRelativeToPatient a3DCursorPositionTransformed = new ImagePositionRelativeToPatient(targetImagePosition.getX(),targetImagePosition.getY(),targetImagePosition.getZ());
			aClosestImageFrameIndex = aCollection.getIndexOfFrameClosestToPoint(targetFrameOfReferenceUid, a3DCursorPositionTransformed);
		}

		int aDelta = aClosestImageFrameIndex - getCurrentImageFrameIndex();
		if ((aClosestImageFrameIndex >= 0) && (aDelta != 0)) {
			// Flagged as 3D-cursor triggered, so requestImageFrameIndexChange attaches no load or
			// set-image callbacks.
			requestImageFrameIndexChange(aClosestImageFrameIndex, null, false, false, true);
		}
		return ((aClosestImageFrameIndex >= 0)&&(aDelta == 0)) ? -1 : aClosestImageFrameIndex;
		
	}
	
	/**
	 * 
	 * @param theEvent, a ThreeDCursorChangedSeriesWindowEvent for the 2D/3D cursor.
	 * @return the 3d position corresponding to the 2D cursor mouse input, or null if it cannot be computed.
	 */
	private ImagePositionRelativeToPatient getCursorPositionRelativeToPatient(
			ThreeDCursorChangedSeriesWindowEvent theEvent) {
		
		// The cursor point is in image pixel coordinates and is truncated to whole pixels before
		// being mapped onto the plane of the cursor's frame.
		Image aReferenceImage = theEvent.getImageWindow().getImageModel();
		
		ImageOrientationPositionSpacingAndSize anImagePlane = aReferenceImage.getImagePlanePositionAndBounds(
				theEvent.getImageWindow().getImageFrameNumber());
		
		Point2d aCursorPoint = theEvent.getCursorPointInImageCoordinates();
		if( (anImagePlane != null) && (aCursorPoint != null) ) {
			return anImagePlane.getImagePositionRelativeToPatient( (int) aCursorPoint.x, (int) aCursorPoint.y);
		}
		else {
			m_logger.debug("getCursorPositionRelativeToPatient is null: anImagePlane = " + anImagePlane +
					"; aCursorPoint = " + aCursorPoint);
			return null;
		}
	}
	
	/**
	 * Scrolls this window to the frame closest in position to the frame changed to in the event.
	 * Reactive events caused by manual linking, events without positional deltas and stack axes
	 * without a manual link reference use plain closest-position matching; otherwise the match is
	 * offset from the manual link reference frame by the event's positional delta.
	 * 
	 * @param theEvent the image frame change in another window
	 * @param isRegistrationAvailable whether registration based linking applies instead
	 * 
	 * @return the matched frame index, or
	 *         -1 if this window already shows the matched frame
	 *         -3 if this window has no image set
	 *         -6 if no match was found or registration based linking applies
	 */
	private int doPositionalLinking(ImageFrameChangedSeriesWindowEvent theEvent, 
			boolean isRegistrationAvailable) {
		
		// Copies the collection reference under the lock, then works only on the local copy.
		ReadOnlyImageSet aCollection;
		
		synchronized (this) {
			aCollection = m_imageFrameCollection;
		}
		
		if(aCollection == null) {
			return -3;
		}
		
		ImageSetElement aChangedToElement;
		
		aChangedToElement = theEvent.getImageFrameCollectionElement();
		// The stack axis of the frame the other window moved to selects which manual-link
		// reference applies.
		char aMajorStackAxisOfEvent = getMajorStackAxis(aChangedToElement);
		
		int aManualLinkReferenceImageFrameIndex = getManualLinkReferenceImageFrameIndex(aMajorStackAxisOfEvent);
		
		Point3d aPositionalDelta = null;
		
		boolean aChangeDueToManualLinking = false;
		boolean aReactiveEvent = false; // primary event
		
		// Primary events carry positional deltas; reactive events carry them too, plus whether
		// manual linking caused them.
		if(theEvent instanceof PrimaryImageFrameChangedSeriesWindowEvent) {
			aPositionalDelta = ((PrimaryImageFrameChangedSeriesWindowEvent)theEvent).getPositionalDeltas();
		}
		
		if(theEvent instanceof ReactiveImageFrameChangedSeriesWindowEvent) {
			ReactiveImageFrameChangedSeriesWindowEvent anEvent = (ReactiveImageFrameChangedSeriesWindowEvent)theEvent;
			aPositionalDelta = anEvent.getPositionalDeltas();
			
			aChangeDueToManualLinking = anEvent.isChangeDueToManualLinking();
			aReactiveEvent = true;
		}
		
		int aClosestImageFrameIndex = -6;
		boolean aManualLinkingTrigger = false;
		
		// Plain matching is used for reactive events caused by manual linking, for events without
		// deltas and for axes with no reference frame.
		if ( ( (aReactiveEvent) && (aChangeDueToManualLinking)) 
		     ||
			(aPositionalDelta == null)
			|| (aManualLinkReferenceImageFrameIndex == -1 )) {
			
			// plain closest-position matching
			if (
					( (!aReactiveEvent) || (aChangeDueToManualLinking) ) &&
					(getOwner().getOwner().isSeriesSynchronizationOn()) ) {
				
				// Only primary events, or reactive ones caused by manual linking, are matched, and
				// only while the study window synchronizes series.
				if (aChangedToElement != null) {
					aClosestImageFrameIndex = aCollection.getClosestFrameIndex(aChangedToElement.getImage(), 
						aChangedToElement.getImageFrameNumber(), itsLinkingAngularTolerancePreference);
				}
			}
		} 
		else { // match relative to the manual link reference frame
			
			// With a registration, relative matching is left to registration-based linking.
			if (isRegistrationAvailable)
				return -6;
			ImageSetElement aReferenceElement = aCollection.getImageSetElement(aManualLinkReferenceImageFrameIndex);
			
			if(aReferenceElement != null) {
				// Finds the frame whose offset from this window's reference frame matches the
				// source frame's offset from its own reference.
				aClosestImageFrameIndex = aCollection.getClosestFrameIndex(aChangedToElement.getImage(), 
						aChangedToElement.getImageFrameNumber(),
						aReferenceElement.getImage(), 
						aPositionalDelta,
						itsLinkingAngularTolerancePreference);
				
			}
			// Makes the resulting reactive event manual-link triggered, so other manually linked
			// windows follow it in turn.
			aManualLinkingTrigger = true;
		}
		
		int aDelta = aClosestImageFrameIndex - getCurrentImageFrameIndex();
		
		if(aClosestImageFrameIndex >= 0 && aDelta != 0) {
		
			// Tells the image cache which window follows a link before the frame is requested.
			ImageCacheManager.getInstance().setLinkedWindow(this);
			requestImageFrameIndexChange(aClosestImageFrameIndex, null, false, aManualLinkingTrigger);	
		}
		
		// A match at index 12 while already at 12 returns -1; from index 10 it requests 12 and
		// returns 12.
		return ( (aClosestImageFrameIndex >=0 )  && ( (aDelta == 0) ) ? -1 : aClosestImageFrameIndex);
	}

	/**
	 * Uses the registration transformation to find the frame matching the changed frame and scrolls
	 * this window to it.
	 * 
	 * @return the matched frame index, -1 if linking does not apply, -3 if this window has no image set,
	 *         -6 if no match was found
	 */
	private int doRegistrationBasedLinking(ImageFrameChangedSeriesWindowEvent theEvent, RegistrationTransformation transform) {
		
		ReadOnlyImageSet aCollection;
		
		synchronized (this) {
			aCollection = m_imageFrameCollection;
		}
		
		if(aCollection == null) {
			return -3;
		}
		
		// no linking until demo file loading of the study has completed
		if(!getStudyManager().isDemoFileLoadingCompleted(m_imageFrameCollection.getStudy().getStudyInstanceUID())) {
			return -1;
		}
		
		// reactive events are not linked
		if(theEvent instanceof ReactiveImageFrameChangedSeriesWindowEvent) {
			return -1;
		}
		
		ImageSetElement aChangedToElement;
		
		aChangedToElement = theEvent.getImageFrameCollectionElement();
		// Frames are related only on the same stack axis, so an axial change never moves a
		// sagittal view.
		char aMajorStackAxisOfEvent = getMajorStackAxis(aChangedToElement);
		
		ImageSetElement aReferenceElement = aCollection.getImageSetElement(this.getCurrentImageFrameIndex());
		char aMajorStackAxisOfRefElement = getMajorStackAxis(aReferenceElement);
		
		if (aMajorStackAxisOfEvent != aMajorStackAxisOfRefElement) {
			return -1;
		}
		
		int aClosestImageFrameIndex = -6;
		
		if(getOwner().getOwner().isSeriesSynchronizationOn()) {
			if (aReferenceElement != null) {
				
				// Maps the changed frame through the registration transform to the closest frame
				// here.
				aClosestImageFrameIndex = aCollection.getClosestFrameIndexUsingRegistration(aChangedToElement.getImage(), 
					aChangedToElement.getImageFrameNumber(), transform);
			}
			
			int aDelta = aClosestImageFrameIndex - getCurrentImageFrameIndex();

			if(aClosestImageFrameIndex >= 0 && aDelta != 0) {
			
				ImageCacheManager.getInstance().setLinkedWindow(this);
				// The resulting reactive request is flagged as manual-link triggered.
				requestImageFrameIndexChange(aClosestImageFrameIndex, null, false, true);	
			}
		}
		
		return aClosestImageFrameIndex;
	}

	private int doViewBasedLinking(ImageFrameChangedSeriesWindowEvent theEvent) {
		
		// Returns -5 while the study's demo files are still loading.
		if ((m_imageFrameCollection != null) && !getStudyManager().isDemoFileLoadingCompleted(m_imageFrameCollection.getStudy().getStudyInstanceUID()))
			return -5;
		
		ReadOnlyImageSet aCollection;
		
		synchronized (this) {
			aCollection = m_imageFrameCollection;
		}
		
		if(aCollection == null) {
			return -3;
		}
		
		// match by view attributes rather than by position
		int aClosestImageFrameIndex;
		
		// Finds the paired or similar image of the source frame, using view modifier code,
		// presentation intent type and body part examined as the preferences allow.
		aClosestImageFrameIndex = m_imageFrameCollection.getPairedOrSimilarFrameIndex(
			theEvent.getImageFrameCollectionElement().getImage(), 
			theEvent.getImageFrameCollectionElement().getImageFrameNumber(),			
			itsLinkingUseViewModifierCodePreference, 
			itsLinkingUsePresentationIntentTypePreference,
			itsLinkingUseBodyPartExaminedPreference);
		
		int aDelta = aClosestImageFrameIndex - getCurrentImageFrameIndex();
		if(aClosestImageFrameIndex >= 0 && aDelta != 0) {
			// The match is computed even with synchronization off, but the window only moves while
			// synchronization is on.
			if (getOwner().getOwner().isSeriesSynchronizationOn()) {
				ImageCacheManager.getInstance().setLinkedWindow(this);
				requestImageFrameIndexChange(aClosestImageFrameIndex, null, false, false);	
			}
		}
		
		return ( (aClosestImageFrameIndex >= 0) && (aDelta == 0) ? -1 : aClosestImageFrameIndex);
	}
	
	/**
	 * Runs only in grouped windows: copies window level, VOI LUT selection, presentation mode,
	 * invert, pan, sharpen and orientation from the source's first image window into each image
	 * window here, and zoom too unless display FOV is on.
	 */
	private void handleEvent(PSChangedSeriesWindowEvent theEvent) {
		if (isGrouped()) {
			if ( !(theEvent.getSource() instanceof Series2DWindow) ) {
				m_logger.warn("handleEvent: ERROR, source is NOT a Series2DWindow: " + theEvent.getSource().toString());
				return;
			}
			Series2DWindow sourceSeriesWindow = (Series2DWindow)theEvent.getSource();
			PresentationState sourcePs = sourceSeriesWindow.getFirstImageWindow().getPresentationState();
	        PresentationState destinationPs;
	        DragAndDropWindow[] windows = m_imageWindowManager.getWindows();
	        int length = windows.length;
	        for (int i = 0; i < length; i++) {
	        	SelectedPanel imageWindow = windows[i];
	            destinationPs = ((ImageWindow)imageWindow).getPresentationState();
	            if (destinationPs != null) {
	            	// Notifications are off while copying so the individual setters do not
	            	// broadcast; the finally block turns them back on even after a failure.
	            	destinationPs.setEventNotificationRequired(false);
	            	try {
	            		destinationPs.setWindowLevel(sourcePs.getWindowWidth(), sourcePs.getWindowCenter());
	            		destinationPs.setVOILUTSelection(sourcePs.getVOILUTSelection());
	            		destinationPs.setPresentationMode(sourcePs.getPresentationMode());
	            		destinationPs.setInvert(sourcePs.isInvert());
	            		// The fifth owner up holds the display FOV setting.
	            		if (!this.getOwner().getOwner().getOwner().getOwner().getOwner().getDisplayFov()) {// zoom factor is only copied when display FOV is off
	            			destinationPs.setZoomFactor(sourcePs.getZoomFactor());
	            		}
	            		destinationPs.setPanXY(sourcePs.getPanX(), sourcePs.getPanY());
	            		destinationPs.setSharpen(sourcePs.getSharpen());
	            		if (sourcePs.getOrientation() != null) {
	            			destinationPs.setRotateAndFlip(sourcePs.getOrientation().getRotation(), sourcePs.getOrientation().isFlip());
	            		}
	            		updateWindowTitle();
	            	} catch (Exception anException) {
	            		m_logger.error("Failed to perform group update on the image window", anException);
	            	} finally {
	            		destinationPs.setEventNotificationRequired(true);
	            	}
	            }
	        }
		}
		return;
	}
	
	private void handleEvent(ZoomChangedSeriesWindowEvent theEvent) {
		
		// Scout windows keep their own zoom.
		if(m_isScout) {
			return;
		}
		
		boolean displayFov = false;
		try {
			displayFov = getOwner().getOwner().getOwner().getOwner().getOwner().getDisplayFov();
		}
		catch(Exception e) {
			m_logger.warn("Unexpected error obtaining display FOV setting.", e);
		}
		
		if (m_imageWindowManager != null) {
			// Each result holds pixel spacing at index 0 and zoom at index 1, or null when a
			// window has no usable image.
			double[] sourcePixelSpacingAndZoom = ZoomPanUtilities.getPixelSpacingAndZoomFromWindow(theEvent.getSource());
			if ( sourcePixelSpacingAndZoom != null ) {
				DragAndDropWindow[] windows = m_imageWindowManager.getWindows();
				int length = windows.length;
				
				for (int i = 0; i < length; i++) {
					SelectedPanel selectedPanel = windows[i];
					ImageWindow imageWindow = ((ImageWindow)selectedPanel);
					double[] destinationPixelSpacingAndZoom = ZoomPanUtilities.getPixelSpacingAndZoomFromWindow(imageWindow);
					if ( destinationPixelSpacingAndZoom != null ) {
						// Keeps the same size per screen pixel: destination spacing 0.2, source
						// spacing 0.1 and source zoom 2 give a ratio of 2 and a new zoom of 4.
						double ratio = destinationPixelSpacingAndZoom[0] / sourcePixelSpacingAndZoom[0]; // ratio between the pixel spacing of images
						double oldZoom = destinationPixelSpacingAndZoom[1];  // current zoom factor 
						double newZoom = sourcePixelSpacingAndZoom[1] * ratio;   // zoom factor adjusted for pixel spacing differences
						
						// hide the window while it is updated
						boolean showWindow = false;
						// Hidden during the change unless a command triggered it, and shown again
						// in the finally block.
						if ( !theEvent.isEventTriggeredFromCommand() ) {
							imageWindow.setVisible(false);
							showWindow = true;
						}
						try {
							// Without display FOV the zoom operation always runs; with it, only
							// when the zoom actually changes.
							if (oldZoom != newZoom || !displayFov) { // set new zoom level
								new ZoomImageOperation(
									imageWindow,
									newZoom - oldZoom, 
									!theEvent.getFixedZoom(),
									PresentationState.PresentationMode.MAGNIFY,
									false)
									.execute(imageWindow);
								updateWindowTitle();
							}
							// With display FOV the pan is recomputed: fixed-zoom events use the
							// fixed-zoom offset, other events not triggered by a command centre
							// the image.
							if (displayFov) {
								Point aPanOffset = null;
								
								if(theEvent.getFixedZoom()) {
	
									aPanOffset = new Point();
									IntelligentZoomHandler.findFixedZoomPanoffset(			
											(float) newZoom, imageWindow, aPanOffset);
								}
								else if( !theEvent.isEventTriggeredFromCommand() )
								{
									aPanOffset = new Point();
									IntelligentZoomHandler.findCenteredZoomPanOffset((float) newZoom, imageWindow,
										aPanOffset);
								}
								
								if(aPanOffset != null) {
	
									PanImageOperation aPanOperation = new PanImageOperation(imageWindow, false,
										PresentationState.PresentationMode.MAGNIFY);
			
									aPanOperation.setPan(aPanOffset);
									aPanOperation.execute(imageWindow);		
								}
							}

						} catch (Exception ex) {
							m_logger.error("Error processing ZoomChangedSeriesWindowEvent", ex);
						} finally {
							if ( showWindow ) {
								imageWindow.setVisible(true);
							}
						}
					}
					else {
						// Windows without spacing only refresh their display FOV icon.
						imageWindow.updateDFOVImageIcon(displayFov);
					}
				}
			}
			else {
				// When the source has no spacing, only the first image window of the source window
				// refreshes its icon.
				DragAndDropWindow window = theEvent.getSource();
				if (window instanceof Series2DWindow){
					ImageWindow imageWindow = ((Series2DWindow)window).getFirstImageWindow();
					if (imageWindow != null){
						imageWindow.updateDFOVImageIcon(displayFov);
					}
				}
			}
		}
	}

	private void handleEvent(ThreedPositionUpdateSeriesWindowEvent theEvent) {
		m_logger.info("Handle ThreedPositionUpdateSeriesWindowEvent");
	}
	
	/**
	 * Updates the title button bar selection; deselection also clears the selected image panel.
	 */
	@Override
	protected void setSelectedState(boolean selectedState) {
		
		// Deselecting also clears the selected image panel; selecting only highlights the title
		// bar.
		if((selectedState == false) && (m_imageWindowManager != null)) {

			if(getTitleButtonBar() != null) {
				getTitleButtonBar().setSelected(false);
			}
			m_imageWindowManager.panelSelected(null);
		}
		
		if((selectedState == true) && (getTitleButtonBar() != null)) {
			getTitleButtonBar().setSelected(true);
		}
	}
	
	@Override
	public void notifyListeners(SeriesWindowEvent theEvent){
		
		// zoom changes are not passed on from a scout window
		if(theEvent instanceof ZoomChangedSeriesWindowEvent) {

			// Zoom changes from a scout window are not forwarded; everything else goes through the
			// owning manager to the other windows.
			if(!m_isScout) {
				itsSeriesWindowManager.notifyListeners(theEvent);
			}
		}
		else {
			itsSeriesWindowManager.notifyListeners(theEvent);
		}
	}
	
	public WindowLevelPresetData getDefaultPreset() {
		return itsDefaultPresetForModality;
	}
	
	@Override
	public LayoutModel getLayoutModel() {
		// Null while the window has no image windows.
		return m_imageWindowManager != null ? m_imageWindowManager.getLayoutModel() :null;
	}
	
	private void setLayoutModel(LayoutModel layoutModel){
		// Needs an image window manager.
		m_imageWindowManager.setLayoutModel(layoutModel);
	}

	@Override
	public ImageWindowManager getImageWindowManager(){
		return m_imageWindowManager;
	}
	
	@Override
	public TitleButtonBar getTitleButtonBar(){
		return m_titleButtonBar;
	}
	
	@Override
	public CommandAdapter getRightClickMenu(){
		// No menu when the selected image window shows no image.
		ImageWindow aselectedImageWindow = getSelectedImageWindow();
		if (aselectedImageWindow != null && aselectedImageWindow.getImageModel() == null) return null;
		
		if (isContainedInQcEditor()) return new CommandMenu(MenuSettings.getQcImageMenu());
		
		// With showBasicRightClickMenu off, full-screen mode picks the full-screen menu and
		// otherwise the normal image menu.
		if (!PreferenceManager.getInstance().getPreferenceAsBoolean("showBasicRightClickMenu", false)){
			return new CommandMenu( isFullScreenMode() ? MenuSettings.getFullScreenImageMenu() : MenuSettings.getImageMenu());
		} else {
			return new CommandMenu(MenuSettings.getBasicImageMenu());
		}

	}
	
	@Override
	public CommandAdapter getAnnotationRightClickMenu() {
		ImageWindow aselectedImageWindow = getSelectedImageWindow();
		if (aselectedImageWindow != null && aselectedImageWindow.getImageModel() == null) return null;
		
		Menu aMenu = MenuSettings.getAnnotationMenu(); 
		
		return new CommandMenu(aMenu);
	}
	
	@Override
	public MouseModeSet getMouseModeHandler(){
		return m_mouseModeHandler;
	}
	
	public AutoScrollController getAutoScrollController(){
		return m_AutoScrollController;
	}
	
	public boolean isAutoScroll(){
		// False when no controller exists.
		return m_AutoScrollController == null ? false : m_AutoScrollController.isRunning();
	}
	
	public CineController getCineController(){
		return m_cineController;
	}
	
	public boolean isCineRunning(){
		return m_cineController == null ? false : m_cineController.isRunning();
	}
	
	public ReadOnlyImageSet getImageSetGlobal() {
		// In a stacked mode, the original set holding the current frame; otherwise the window's
		// own set.
		if ( isGlobalStack() ) {
			return findSetInGlobalStack(getCurrentImageFrameIndex());
		}
		if ( isScrollMGStack() ) {
			return findSetInScrollMGStack(getCurrentImageFrameIndex());
		}
		return itsImageSet;
	}
	
	/**
	 * First raw image set of the study that contains the frame's image and frame number; null,
	 * with a warning, when none does.
	 */
	private ReadOnlyImageSet findSetInGlobalStack( int theFrameNumber ) {
		if( !isGlobalStack() ) return itsImageSet;
		ImageSetElement anElement = m_imageFrameCollection.getImageSetElement(theFrameNumber);
	    ImageSet[] allImageSets = getStudyManager().getImageSets(m_imageFrameCollection.getStudy().getStudyInstanceUID());
		for (ImageSet allImageSet : allImageSets) {
			int index = allImageSet.getImageFrameIndex(anElement.getImage(),
					anElement.getImageFrameNumber());
			if (index >= 0) {
				return allImageSet;
			}
		}

		m_logger.warn("Image Set not found");
		return null;
	}

	/**
	 * Start index of an image set within the stacked list: sets of 20, 30 and 15 frames put the
	 * third set at 20 + 30 = 50. An absent set gives 0 with a warning, the same value as for the
	 * first set.
	 */
	private int getFrameIndex(ReadOnlyImageSet theImageSet) {
		int aFrameIndex = 0;
		
		StudyManager studyManager = getStudyManager();
		
		ImageSet[] allImageSets;
		
		// Scroll-MG stacking over priors uses the image sets of every scrollable study; otherwise
		// only this study's.
		if(isScrollMGStack() && !studyManager.isPriorPartialResultUsed()) {
			
			List<ImageSet> anAllImageSets = new ArrayList<ImageSet>();
			
			for(String val : studyManager.getScrollableStudyInstanceUIDsList(true)) {
				
				anAllImageSets.addAll(Arrays.asList(studyManager.getImageSets(val)));
			}
			
			allImageSets = anAllImageSets.toArray(new ImageSet[anAllImageSets.size()]);
		}
		else {
			allImageSets = studyManager.getImageSets(m_imageFrameCollection.getStudy().getStudyInstanceUID());
		}
		
		for (ImageSet allImageSet : allImageSets) {
			if (theImageSet == allImageSet) {
				return aFrameIndex;
			}
			aFrameIndex += allImageSet.getImageFrameCount();
		}

		m_logger.warn("Image Set not found");
		return 0;
	}

	@Override
	public void preferenceChanged(String key) {
		
		PreferenceManager prefMgr = PreferenceManager.getInstance();
		
		// Keys ending in ToolBarItems also reload the title toolbar preferences.
		if("seriesToolBar2DWindow".equals(key) || (key.endsWith("ToolBarItems"))) {
			
			retrieveAppTitleToolBarPreferences("seriesToolBar2DWindow");
		}
		else if("linkingAngularTolerance".equals(key)) {
			
			itsLinkingAngularTolerancePreference = prefMgr.getPreferenceAsInt("linkingAngularTolerance", 45);
		}
		else if("linkingUseBodyPartExamined".equals(key)) {
			
			itsLinkingUseBodyPartExaminedPreference = prefMgr.getPreferenceAsBoolean("linkingUseBodyPartExamined", true);
		}
		else if("linkingUsePresentationIntentType".equals(key)) {
			
			itsLinkingUsePresentationIntentTypePreference = prefMgr.getPreferenceAsBoolean("linkingUsePresentationIntentType", false);
		}
		else if("linkingUseViewModifierCode".equals(key)) {
			
			itsLinkingUseViewModifierCodePreference = prefMgr.getPreferenceAsBoolean("linkingUseViewModifierCode", true);
		}
	}

    /**
     * Event sent when the image set of a <code>Series2DWindow</code> changes.
     */
    public class ImageSetChangeListener extends SeriesWindowEvent {

        private static final long serialVersionUID = -8533712334982098644L;

        /**
         * Constructor for ImageSetChangeListener.
         *
         * @param theSource The source of this event
         */
        public ImageSetChangeListener(AbstractSeriesWindow theSource) {
            super(theSource);
        }

        /**
         * Retrieve the type of event
         */
        @Override
        protected SeriesWindowEventType getEventType() {
            // Listeners see it as an image-changed event; it is sent after the window's set is
            // replaced or the stacked current set changes.
            return SeriesWindowEventType.ImageChangedEvent;
        }
    }

    /**
	 * Applies the specified cursor to the image windows and updates
	 * auto-scroll and ultrasound region state for the current mouse mode.
	 * @param theCursor the cursor to set
	 */
	@Override
	public void setCursor(Cursor theCursor) {
		// Logs a call from off the Swing thread but still applies the cursor.
		if (!SwingUtilities.isEventDispatchThread())
			m_logger.warn("setCursor: not in Swing/AWT Event Thread");
		
		if (m_imageWindowManager != null) {
			m_imageWindowManager.setCursor(theCursor);
			
			MouseModeSet toolManager = getMouseModeHandler();
			if (toolManager != null && toolManager.getCurrentMouseMode() != null) {
			
				//If we're switching to any mouse mode other than auto-scroll mode,
				//terminate auto-scroll mode
				if(!toolManager.getCurrentMouseMode().getName().equals("mouseModeAutoScroll")) {
					//If auto-scroll is running, terminate it
					if((m_AutoScrollController != null) && m_AutoScrollController.isRunning()) {
						// Any mouse mode other than auto-scroll ends a running auto-scroll.
						m_AutoScrollController.terminateAutoScroll();
					}
				}
				
				/*
				 Display the measurement regions given that the mouse mode set is
				 set to LineMeasurement for US studies. 
				*/
	            final ImageWindow imageWindow = getSelectedImageWindow();
	            // US measurement regions are only toggled for a selected image of modality US with
	            // a study window present; every other case returns here.
	            if (imageWindow == null)
	                return;
	            
	            Image image = imageWindow.getImageModel();
	            if (image == null)
	                return;
	            
	            Series series = image.getOwner();
	            if (series == null)
	                return;
				
				if(!"US".equals(series.getModality()))
					return;
				
				if (getOwner() == null ||
					getOwner().getOwner() == null)
					return;
				
				// Regions are visible only in line measurement mode.
				if(toolManager.getCurrentMouseMode().getName().
										equals("mouseModeLineMeasurement"))
					getOwner().getOwner().setUSRegionsVisible(true);
				else
					getOwner().getOwner().setUSRegionsVisible(false);
			}
		}			
	}
	
	public void setSelectedImageWindow(ImageWindow selectedWindow) {
		m_selectedImageWindow = selectedWindow;
	}
	
	@Override
	public ImageWindow getSelectedImageWindow() {
		return m_selectedImageWindow;
	}

	
	public ImageWindow getFirstImageWindow() {
		ImageWindow firstFound = null;
		if(m_imageWindowManager != null) {
			// Element 0 of the manager's windows cast to ImageWindow; null when there is no
			// manager.
			firstFound = (ImageWindow)m_imageWindowManager.getWindows()[0];
		}
		return firstFound;
	}
	
	/**
	 * Unlike getFirstImageWindow, skips entries that are not ImageWindow and tolerates a null
	 * window array.
	 */
	public ImageWindow getFirstNonNullImageWindow() {
		ImageWindow firstNonNullImageWindow = null;
		
		if(m_imageWindowManager != null) {
			if(m_imageWindowManager.getWindows() != null) {
				DragAndDropWindow[] windows = m_imageWindowManager.getWindows();
				for (DragAndDropWindow aDnDWindow : windows) {
					if (aDnDWindow instanceof ImageWindow) {
						firstNonNullImageWindow = (ImageWindow) aDnDWindow;
						break;
					}
				}

			}
		}
		return(firstNonNullImageWindow);
	}	

	@Override
	public boolean isGrouped() {
		return m_isGrouped;
	}


	@Override
	public void setGrouped(boolean isGrouped) {
		// Grouping and shared window level exclude each other: grouping turns shared mode off and
		// ungrouping turns it back on.
		this.m_isGrouped = isGrouped;
		isInSharedWLMode = !isGrouped;

		if(m_imageWindowManager != null) {

			if(m_isGrouped) {
				// Broadcasts this window's presentation so other grouped windows copy it.
				notifyListeners(new PSChangedSeriesWindowEvent(this));
			}

			// Pass this new state to all the images
			m_imageWindowManager.forceRepaint();
			updateImageWindowOverlay();
			repaint();
			updateWindowTitle();
		}
	}

	/**
	 * Identifies whether manual image frame linking is applied for the
	 * specified image stack axis.
	 * @param theAxisCode the ImageOrientationRelativeToPatient.getImageStackAxis()
	 * image stack axis for which to query manual linking
	 * @return whether manual image frame linking is applied
	 */
	private synchronized boolean isManuallyLinked(char theAxisCode) {
		// Maps axis to slot: 'X' to 1, 'Y' to 2, 'Z' to 0; any other code, such as '?', is never
		// linked.
		boolean aReturn = false;
		switch (theAxisCode) {
			case 'X':
				if (m_manualLinkReferenceFrameIndices[1] >= 0) {
					aReturn = true;
				}
				break;
			case 'Y':
				if (m_manualLinkReferenceFrameIndices[2] >= 0) {
					aReturn = true;
				}
				break;
			case 'Z':
				if (m_manualLinkReferenceFrameIndices[0] >= 0) {
					aReturn = true;
				}
				break;
			default:
				break;
		}
		
		return aReturn;
	}
	
	/**
	 * Identifies whether manual image frame linking is applied for the
	 * stack axis of the current image frame.
	 * @return whether manual image frame linking is applied
	 * @see #isManuallyLinked(char theAxisCode)
	 */
	public synchronized boolean isManuallyLinked() {
		char aStackAxis =
			getCurrentFrameMajorStackAxis();
		// '?' means no current frame or no orientation, which counts as not linked.
		if (aStackAxis != '?') {
			return isManuallyLinked(aStackAxis);
		}
		return false;
	}
	
	/**
	 * Retrieves the stack axis of the
	 * {@link ImageSetElement#getImage() image} of the current
	 * {@link #getCurrentImageFrameIndex() image frame}--relevant for manual
	 * linking.
	 * @return the stack axis of the image of the current frame, or '?' when
	 * it is unknown
	 * @see #setManuallyLinked(boolean isManuallyLinked)
	 */
	private char getCurrentFrameMajorStackAxis() {
		// Uses the current frame's element; '?' when no frame is current or there is no
		// collection.
		char aStackAxis = '?';
		int aCurrentFrameIndex = getCurrentImageFrameIndex();
		if (aCurrentFrameIndex >= 0 && m_imageFrameCollection != null) {
			aStackAxis =
				getMajorStackAxis(m_imageFrameCollection.getImageSetElement(aCurrentFrameIndex));
		}
		return aStackAxis;
	}
	
	/**
	 * Retrieves the stack axis of the specified
	 * {@link ImageSetElement target element}.
	 * @param anElement the target element to relate to
	 * @return the stack axis of the specified element, or '?' when it is
	 * unknown
	 * @see #setManuallyLinked(boolean isManuallyLinked)
	 */
	private static char getMajorStackAxis(ImageSetElement anElement) {
		// Reads the stack axis from the image's orientation relative to the patient for that
		// frame; '?' for a null element, null image or missing orientation.
		char aStackAxis = '?';
		if (anElement != null) {
			Image anImage = anElement.getImage();
			int aFrameNumber = anElement.getImageFrameNumber();
			ImageOrientationRelativeToPatient anOrientation =
				anImage == null? null: anImage.getImageOrientRelativeToPatient(aFrameNumber);
			if (anOrientation != null) {
				aStackAxis = anOrientation.getImageStackAxis();
			}
		}
		return aStackAxis;
	}
	
	/**
	 * Retrieves the reference frame index against which positional deltas
	 * are calculated for the specified image stack axis.
	 * @param theAxisCode the ImageOrientationRelativeToPatient.getImageStackAxis()
	 * image stack axis to which the target image frame belongs
	 * @return the reference frame index, or -1 if there is none
	 * @see #setManuallyLinked(boolean isManuallyLinked)
	 */
	private synchronized int getManualLinkReferenceImageFrameIndex(char theAxisCode) {
		// -1 both for an unknown axis and for an axis that is not linked.
		int aReturn = -1;
		switch (theAxisCode) {
			case 'X':
				aReturn = m_manualLinkReferenceFrameIndices[1];
				break;
			case 'Y':
				aReturn = m_manualLinkReferenceFrameIndices[2];
				break;
			case 'Z':
				aReturn = m_manualLinkReferenceFrameIndices[0];
				break;
			default:
				break;
		}

		return aReturn;
	}
	
	/**
	 * Retrieves the reference image against which positional deltas are
	 * calculated for the stack axis of the specified target.
	 * @param theTargetImage the target image to relate to
	 * @param theTargetFrameNumber the target frame to relate to
	 * @return the reference image, or null if there is none
	 * @see #setManuallyLinked(boolean isManuallyLinked)
	 */
	public synchronized Image getManualLinkReferenceImage
								(Image theTargetImage, int theTargetFrameNumber) {
		// Looks up the element at the stored reference index for the target's stack axis and
		// returns its image.
		ImageOrientationRelativeToPatient anOrientation =
			theTargetImage == null? null: theTargetImage.getImageOrientRelativeToPatient(theTargetFrameNumber);
		ImageSetElement anElement;
		Image aReturn = null;
		if (anOrientation != null) {
			anElement = null;
			switch (anOrientation.getImageStackAxis()) {
				case 'X':
					if (m_manualLinkReferenceFrameIndices[1] != -1) {
						anElement =
							m_imageFrameCollection.getImageSetElement(m_manualLinkReferenceFrameIndices[1]);
					}
					break;
				case 'Y':
					if (m_manualLinkReferenceFrameIndices[2] != -1) {
						anElement =
							m_imageFrameCollection.getImageSetElement(m_manualLinkReferenceFrameIndices[2]);
					}
					break;
				case 'Z':
					if (m_manualLinkReferenceFrameIndices[0] != -1) {
						anElement =
							m_imageFrameCollection.getImageSetElement(m_manualLinkReferenceFrameIndices[0]);
					}
					break;
				default:
					break;
			}
			if (anElement != null) {
				aReturn = anElement.getImage();
			}
		}
		
		return aReturn;
	}
	
	/**
	 * Retrieves the positional delta between the reference frame and the
	 * specified target frame.
	 * @param theTargetImageFrame the target image frame to relate to
	 * @return positional delta between the reference frame and
	 * specified target (NOTE: may be <b>null</b>)
	 * @see #setManuallyLinked(boolean isManuallyLinked)
	 */
	private synchronized Point3d getImageFramePositionalDeltas
								(ImageSetElement theTargetImageFrame) {
		// Target position minus reference position: a reference at z = 100 and a target at z =
		// 112.5 give (0, 0, 12.5). Null unless both frames share a non-null frame of reference UID
		// and both positions are known.
		Point3d aResult = null;
		int aReferenceFrameIndex =
			getManualLinkReferenceImageFrameIndex(getMajorStackAxis(theTargetImageFrame));
		
		if (aReferenceFrameIndex >= 0) {
			ImageSetElement aReferenceElement =
				m_imageFrameCollection.getImageSetElement(aReferenceFrameIndex);
			if (aReferenceElement != null && theTargetImageFrame != null) {
				Image aReferenceImage = aReferenceElement.getImage();
				Image aTargetImage = theTargetImageFrame.getImage();
				// only frames sharing the same frame of reference are compared
				if (aReferenceImage.getOwner().getFrameOfRefUID() != null &&
					aReferenceImage.getOwner().getFrameOfRefUID().equals
									(aTargetImage.getOwner().getFrameOfRefUID())) {
					ImagePositionRelativeToPatient ipr =
						aReferenceImage.getImagePositionRelativeToPatient(aReferenceElement.getImageFrameNumber());
					if (ipr != null) {
						Point3d aReferencePosition = ipr.getPosition();
						
						ImagePositionRelativeToPatient aTargetPosition =
							aTargetImage.getImagePositionRelativeToPatient(theTargetImageFrame.getImageFrameNumber());
						
						if (aTargetPosition != null) {
							// calculate position delta
							aResult = aTargetPosition.sub(aReferencePosition);
						}
					}
				}
			}
		}
		
		return aResult;
	}
	
	/**
	 * Stores the index of the reference image frame relative to which manual
	 * image frame linking is applied.
	 * @param theAxisCode the ImageOrientationRelativeToPatient.getImageStackAxis()
	 * image stack axis for which to set as reference the specified image frame
	 * index
	 * @param theIndex the index of the reference image frame
	 * @see #setManuallyLinked(boolean isManuallyLinked)
	 */
	private synchronized void setManualLinkReferenceImageFrameIndex
											(char theAxisCode, int theIndex) {
		// Unknown axis codes are ignored.
		switch (theAxisCode) {
			case 'X':
				m_manualLinkReferenceFrameIndices[1] = theIndex;
				break;
			case 'Y':
				m_manualLinkReferenceFrameIndices[2] = theIndex;
				break;
			case 'Z':
				m_manualLinkReferenceFrameIndices[0] = theIndex;
				break;
			default:
				break;
		}
	}
	
	/**
	 * Applies the specified linking state to the current image.
	 * @param isManuallyLinked whether to apply manual linking to the current
	 * image
	 */
	public void setManuallyLinked(boolean isManuallyLinked) {
		// With linking on, first broadcasts a reset so other manually linked windows on the same
		// axis take their current frames as reference; then stores this window's current frame for
		// its axis, or -1 to unlink.
		synchronized (this) {
			if (isManuallyLinked) {
				manualLinkEvent();
			}
			int aCurrentFrameIndex = getCurrentImageFrameIndex();
			if (aCurrentFrameIndex >= 0) {
				char aStackAxis =
					getCurrentFrameMajorStackAxis();
				if (aStackAxis != '?') {
					setManualLinkReferenceImageFrameIndex
						(aStackAxis, isManuallyLinked? aCurrentFrameIndex: -1);
				}
			}
		}
		// Pass this new state to all the images
		m_imageWindowManager.forceRepaint();
		updateImageWindowOverlay();
		repaint();
		updateWindowTitle();
	}
	
	/**
	 * Resets the reference image in its corresponding
	 * {@link ImageOrientationRelativeToPatient image orientation axis}
	 * to the current image.
	 * @param isManuallyLinked whether to apply manual linking to the
	 * reset linking reference image
	 */
	public void resetManualLinkReferenceImage
							(boolean isManuallyLinked) {
		// Same as setManuallyLinked without the broadcast and repaint; called when another window
		// resets the link on this axis.
		synchronized (this) {
			int aCurrentFrameIndex = getCurrentImageFrameIndex();
			if (aCurrentFrameIndex >= 0) {
				char aStackAxis =
					getCurrentFrameMajorStackAxis();
				if (aStackAxis != '?') {
					setManualLinkReferenceImageFrameIndex
						(aStackAxis, isManuallyLinked? aCurrentFrameIndex: -1);
				}
			}
		}
	}

	/**
	 * Update the image window overlay.
	 */
	private void updateImageWindowOverlay() {
		// Also re-enables presentation-state notifications, which copy loops such as the
		// grouped-window handler switch off.
		if(m_imageWindowManager != null) {
			SelectedPanel selectedPanel[] = m_imageWindowManager.getWindows();
			for(int i=0; i < selectedPanel.length; i++) {

				((ImageWindow)selectedPanel[i]).updateImageWindowOverlay();
				 
				//If the presentation state Object is not null,
				//call the setEventNotificationRequired on the PresentationState Object
				if(((ImageWindow)selectedPanel[i]).getPresentationState() != null)
					((ImageWindow)selectedPanel[i]).getPresentationState().setEventNotificationRequired(true);
			}
		}
	}
	
	/**
	 * Identifies whether the global stack mode is currently in effect.
     * @return whether the global stack mode is currently in effect
     */
	public boolean isGlobalStack() {
		return m_globalStackMode;
	}

	/**
	 * Applies or removes the global stack mode.
	 * @param value should the global stack mode be applied
	 */
	public void setGlobalStack(boolean value) {
		// Turning an inactive mode off is a no-op; turning it on runs even when already on and
		// rebuilds the combined set.
		synchronized(this) {
		    // Check for no change in state
		    if(!m_globalStackMode && !value){
		            return;
		    }

			m_globalStackMode = value;
			
			StudyManager studyManager =
					getStudyManager();
			// The raw image sets of the study are the parts of the combined stack.
			List<ImageSet> studyImageSets =
				studyManager.getImageSetsRaw(m_imageFrameCollection.getStudy().getStudyInstanceUID());
		
			if (m_globalStackMode) {
				// Any BTO image set in the study keeps global stack off.
				for (ImageSet imageSet: studyImageSets) {
					if (StudyUtils.isBTOImageSet(imageSet)) {
						m_globalStackMode = false;						
						return;
					}	
				}	
			}	
			
			// Element shown now, used to find the same image in the new set.
			ImageSetElement originalImageFrameCollectionElement =
				m_imageFrameCollection.getImageSetElement(getCurrentImageFrameIndex());
			
			// frames to keep track of images relative to which linking is applied
			ImageSetElement originalAxialManualLinkingReferenceImageFrameCollectionElement,
							originalSagittalManualLinkingReferenceImageFrameCollectionElement,
							originalCoronalManualLinkingReferenceImageFrameCollectionElement;
			
			// preserve current reference frames
			originalAxialManualLinkingReferenceImageFrameCollectionElement =
				isManuallyLinked('Z')?
				m_imageFrameCollection.getImageSetElement
							(getManualLinkReferenceImageFrameIndex
								('Z')):
				null;
			originalSagittalManualLinkingReferenceImageFrameCollectionElement =
				isManuallyLinked('X')?
				m_imageFrameCollection.getImageSetElement
							(getManualLinkReferenceImageFrameIndex
								('X')):
				null;
			originalCoronalManualLinkingReferenceImageFrameCollectionElement =
				isManuallyLinked('Y')?
				m_imageFrameCollection.getImageSetElement
							(getManualLinkReferenceImageFrameIndex
								('Y')):
				null;
	                        
			ImageSet newGlobalStackSeries = null;

			if (!m_globalStackMode) {
				// Leaving global stack clears the sort and returns to the raw image set holding
				// the current frame.
				m_seriesSortType = null; 
				
				//Get the array of image sets
				ImageSet[] allImageSets = studyManager.getImageSets(m_imageFrameCollection.getStudy().getStudyInstanceUID());
				ImageSet imageSet;

				//Find the image set that contains the current image frame
				for (int x = 0; x < allImageSets.length; x++) {
					imageSet = allImageSets[x];
					int index = imageSet.getImageFrameIndex(originalImageFrameCollectionElement.getImage(),
															originalImageFrameCollectionElement.getImageFrameNumber());
					if (index >= 0) {
						newGlobalStackSeries = imageSet;
						break;
					}
				}
				itsCurrentSetInGlobalStack = null;
			} else {
				// Entering remembers the current set as the stacked current set; the combined set
				// keeps its description and number.
				itsCurrentSetInGlobalStack = m_imageFrameCollection;
				m_seriesSortType = SeriesSort.SortType.SortImageNumberAscending;
				newGlobalStackSeries = new ImageSet(m_imageFrameCollection.getStudy());
				for (ImageSet studyImageSet : studyImageSets) {
					newGlobalStackSeries.addImageSet(studyImageSet);
				}
				m_logger.debug("Size of the imageset after applying GS is " + newGlobalStackSeries.size());
				newGlobalStackSeries.setImageSetDescription(m_imageFrameCollection.getImageSetDescription());
				newGlobalStackSeries.setImageSetNumber(m_imageFrameCollection.getImageSetNumber());
			}

		        // Runs after the mode flag changed, since global stack moves window level sharing
		        // to study level.
		        updateSharing();

			// A null result, when no set holds the current frame, leaves the window without a set.
			m_imageFrameCollection = newGlobalStackSeries;
			setImageSet(m_imageFrameCollection);

			if (newGlobalStackSeries != null) {
//				 Move to the image frame element in the global stack that matches current position
				// An index of -1 falls back to the first frame
				int anIndex =
					newGlobalStackSeries.getImageFrameIndex
											(originalImageFrameCollectionElement.getImage(),
											 originalImageFrameCollectionElement.getImageFrameNumber());
				// -1 falls back to frame 0; below, a reference not found in the new set stores -1
				// and so unlinks that axis.
				setCurrentImageFrameIndex(anIndex == -1? 0: anIndex);
				
				// resume frame locators
				if (originalAxialManualLinkingReferenceImageFrameCollectionElement != null) {
					anIndex =
						newGlobalStackSeries.getImageFrameIndex
										(originalAxialManualLinkingReferenceImageFrameCollectionElement.getImage(),
										 originalAxialManualLinkingReferenceImageFrameCollectionElement.getImageFrameNumber());
					setManualLinkReferenceImageFrameIndex
										('Z', anIndex);
				}
				
				if (originalSagittalManualLinkingReferenceImageFrameCollectionElement != null) {
					anIndex =
						newGlobalStackSeries.getImageFrameIndex
										(originalSagittalManualLinkingReferenceImageFrameCollectionElement.getImage(),
										 originalSagittalManualLinkingReferenceImageFrameCollectionElement.getImageFrameNumber());
					setManualLinkReferenceImageFrameIndex
										('X', anIndex);
				}
				
				if (originalCoronalManualLinkingReferenceImageFrameCollectionElement != null) {
					anIndex =
						newGlobalStackSeries.getImageFrameIndex
										(originalCoronalManualLinkingReferenceImageFrameCollectionElement.getImage(),
										 originalCoronalManualLinkingReferenceImageFrameCollectionElement.getImageFrameNumber());
					setManualLinkReferenceImageFrameIndex
										('Y', anIndex);
				}
			}
		}

		// Pass this new state to the image
		m_imageWindowManager.forceRepaint();
		updateImageWindowOverlay();
		repaint();
		updateWindowTitle();
		
		if (m_imageFrameCollection != null)
			getTitleButtonBar().studyChanged(m_imageFrameCollection.getStudy());
		notifyListeners(new ImageSetChangeListener(this));
		notifyListeners(new SelectionChangedSeriesWindowEvent(this, this));
		// Leaving global stack while scroll-MG was on rebuilds the scroll-MG stack on the restored
		// set.
		if (!m_globalStackMode && isScrollMGStack()) {
			setScrollMGStack(true);
		}
		// Mouse modes are rebuilt for the modality of the new set.
		refreshMouseModeCycle();
	}
    
    /**
     * preserve the window level when switching between images within the
     * viewport ?
     */
    private boolean isPreserveWindowLevelWithinViewport() {
        return PreferenceManager.getInstance().getPreferenceAsBoolean("preserveWindowLevelWithinViewport", false);
    }

	/**
	 * Identifies whether image-level manipulation is currently applied.
     * @return whether image-level manipulation is currently applied
     * @see #setImageLevelManipulation(boolean value)
	 */
	@Override
	public boolean isImageLevelManipulation() {
		return m_inImageManipulationMode;
	}

	public void setImageLevelManipulation(boolean value) {
		// Skips only repeated calls with an unchanged value.
		if (imageManipulationModeUpdated && m_inImageManipulationMode == value) {
			return;
		}
		
		imageManipulationModeUpdated = true;

		// A window cannot be grouped and manipulated per image at the same time, so it is
		// ungrouped first.
		if (isGrouped() && value)
		{
			m_logger.warn("WARNING: SeriesWindow has been ungrouped since a " +
                    "window cannot be both grouped and use image-level " +
                    "manipulation");
			setGrouped(false);
		}

		if (value) {
			// Image-level mode forces manual window level and turns shared window level off;
			// series-level mode turns it back on.
			isInSharedWLMode = false;
      		windowLevelMode = WindowLevelMenu.MANUAL;
			m_inImageManipulationMode = true;
		} else {
			isInSharedWLMode = true;
			m_inImageManipulationMode = false;
		}
		updateSharing();			
		// Reloads the current frame so the image windows pick up the new sharing.
		requestImageFrameIndexChange
							(getCurrentImageFrameIndex(),
							 null,
							 false,
							 false);
	}
	
	/**
	 * @return whether the displayed images are being inverted
	 */
	@Override
	public boolean isWindowsInverted() {

		// True if any image window's presentation is inverted.
		if(m_imageWindowManager != null) {
			SelectedPanel selectedPanel[] = m_imageWindowManager.getWindows();
			for(int i=0; i < selectedPanel.length; i++) {
				PresentationState psObject = ((ImageWindow)selectedPanel[i]).getPresentationState();
				if(psObject != null) {
					if(psObject.isInvert()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * @param value whether to invert the currently displayed images
	 */
	@Override
	public void setWindowsInverted(boolean value) {

		if(m_imageWindowManager != null) {
			SelectedPanel selectedPanel[] = m_imageWindowManager.getWindows();
			for(int i=0; i < selectedPanel.length; i++) {
				// Runs one invert operation per image window.
				new InvertImageOperation
								((ImageWindow)selectedPanel[i],
								 value,
								 true).execute(selectedPanel[i]);
			}
		}
	}
	
	/**
	 * @return whether the DICOM overlay and more Screen attributes are visible
	 */
	@Override
	public boolean isDICOMOverlayVisible() {
		return m_dicomOverlayState;
	}

	/**
	 * @return whether the DICOM 60XX overlay is visible
	 */
	@Override
	public boolean isDICOM6000OverlayVisible() {
		return m_dicom6000OverlayState;
	}
	
	public String getSelectedWindowLevelPresetName() {
		return itsSelectedPresetName;
	}
	
	public void setSelectedWindowLevelPresetName(String thePresetName) {
		itsSelectedPresetName = thePresetName;
	}

	public String getCurrentZoomMode()
	{
		return itsZoomMode;
	}

	/**
     * Apply the specified zoom mode.
     * @param theZoom The name of the zoom mode
     */
    public void setCurrentZoomMode(String theZoom)
    {
    	// synchronized and quadrant zoom modes are applied to all other series windows

        if ("SYNCHORINZED_INTELLIGENT_ZOOM".equals(theZoom) || "SYNCHORINZED_QUADRANT_ZOOM".equals(theZoom) || "QUADRANT_ZOOM".equals(theZoom))
        {
        	// Only these modes propagate; the other Series2DWindows just get the field, with no
        	// repaint.
        	DragAndDropWindow[] windows = getOwner().getOwner()
			.getSeriesWindowManager().getWindows();

            for (SelectedPanel selectedPanel : windows) {
                if (selectedPanel instanceof Series2DWindow) {
                    Series2DWindow series2DWindow = (Series2DWindow) selectedPanel;
                    if(series2DWindow != this)
                    {
                    	series2DWindow.itsZoomMode = theZoom;
                    }
                }
            }
        }
                itsZoomMode = theZoom;
		
    }
    
    /**
     * Makes the DICOM overlay and more Screen attributes visible.
     * @param value whether the DICOM overlay and more Screen attributes
     *              should be visible
     */
    @Override
    public void setDICOMOverlayVisible(boolean value) {
	// Without image windows, only the assignment after the block records the flag.
	if(m_imageWindowManager != null) {
	    m_dicomOverlayState = value;
	    SelectedPanel selectedPanel[] = m_imageWindowManager.getWindows();
	    for(int i=0; i < selectedPanel.length; i++) {
    	    	// Key image windows use their own overlay setter.
    	    	if(selectedPanel[i] instanceof KeyImageWindow) {
	    	    	((KeyImageWindow)selectedPanel[i]).setDICOMOverlayVisible(value);
    	    	}else {
        	    	((ImageWindow)selectedPanel[i]).setDICOMOverlayVisible(value);
    	    	}
	    	selectedPanel[i].repaint();
	    }
	    getTitleButtonBar().updateToggleButtonState();
	}
	m_dicomOverlayState = value;
    }

	/**
	 * Makes the DICOM 60XX overlay visible.
	 * @param value whether the DICOM 60XX overlay should be visible
	 */
	@Override
	public void setDICOM6000OverlayVisible(boolean value) {
		// Image windows are updated only on a change; the field is stored either way.
		if (m_dicom6000OverlayState != value) {
			if (m_imageWindowManager != null) {
				m_dicom6000OverlayState = value;
				SelectedPanel selectedPanel[] = m_imageWindowManager
						.getWindows();
				for (int i = 0; i < selectedPanel.length; i++) {
					((ImageWindow) selectedPanel[i])
							.setDICOM6000OverlayVisible(value);
					((ImageWindow) selectedPanel[i]).forceRepaint();
				}
			}
		}
		m_dicom6000OverlayState = value;
	}
	
	/**
	 * Set the color map.
	 *
	 * @param colorMap The color map to apply
	 */
	public void setColorMap(ColorMap colorMap)
	{
		m_colorMap = colorMap;
		
		if (m_imageWindowManager != null) {
		    // A null map switches color mapping off in each image window.
		    boolean bApplyColorMap = true;
		    if(m_colorMap == null)
			bApplyColorMap = false;
		    
		    SelectedPanel selectedPanel[] = m_imageWindowManager.getWindows();
		    for(int i=0; i < selectedPanel.length; i++) {
	    		((ImageWindow)selectedPanel[i]).applyColorMap(bApplyColorMap);
	    		selectedPanel[i].repaint();
		    }
		}
	}

	/**
	 * Retrieve the color map.
	 */
	public ColorMap getColorMap()
	{
		return m_colorMap;
	}
    
    /**
     * Null until initDataCollectors runs, which init does only when execution time measurement is
     * on; startTimer and stopTimer do nothing without a collector.
     */
    private RenderingPerformanceDataCollector.PerformanceCounter itsRequestFrameChangeCounter;

//*******************************************************************************************
//*******************************************************************************************
    @Override
    public void setAnnotationVisible(boolean isVisible)
    {
        if (m_imageWindowManager != null)
        {
            SelectedPanel[] allWindows = m_imageWindowManager.getWindows();
            for (int i = 0; i < allWindows.length; i++) 
            {
                ((ImageWindow)allWindows[i]).setAnnotationVisible(isVisible);
                ((ImageWindow)allWindows[i]).forceRepaint();
            }
            // Refreshes the title, which may show current-image fields.
            updateWindowTitle();        
        }
    }

//*******************************************************************************************
//*******************************************************************************************
    @Override
    public boolean isInMarkerMode() {
        // True if any image window is in marker mode.
        if (m_imageWindowManager != null)
        {
            SelectedPanel[] allWindows = m_imageWindowManager.getWindows();
            for (int i = 0; i < allWindows.length; i++) 
            {
                boolean isMarkerVisible = ((ImageWindow)allWindows[i]).isInMarkerMode();
                if (isMarkerVisible)
                    return true;
            }
        }
        return false;
    }

//*******************************************************************************************
//*******************************************************************************************
    @Override
    public void toggleToFullAnnotation(boolean permanent)
    {
        if (m_imageWindowManager != null)
        {
            SelectedPanel[] allWindows = m_imageWindowManager.getWindows();
            for (int i = 0; i < allWindows.length; i++) 
            {
                ((ImageWindow)allWindows[i]).toggleToFullAnnotation(permanent);
            }
        }
    }

//*******************************************************************************************
//*******************************************************************************************
    @Override
    public void toggleToMarker(boolean force) {
        if (m_imageWindowManager != null)
        {
            SelectedPanel[] allWindows = m_imageWindowManager.getWindows();
            for (int i = 0; i < allWindows.length; i++) 
            {
                ((ImageWindow)allWindows[i]).toggleToMarker(force);
            }
        }
    }
    
    @Override
    public void setUSRegionsVisible(boolean isVisible)
    {
        if (m_imageWindowManager != null)
        {
            SelectedPanel[] allWindows = m_imageWindowManager.getWindows();
            for (SelectedPanel window : allWindows) {
                ((ImageWindow)window).setUSRegionsVisible(isVisible);
                ((ImageWindow)window).forceRepaint();                
            }
        }
    }
    
//*******************************************************************************************
//*******************************************************************************************
    @Override
    public void updateCADMarkings()
    {
        if (m_imageWindowManager != null)
        {
            SelectedPanel[] allWindows = m_imageWindowManager.getWindows();
            for (int i = 0; i < allWindows.length; i++) 
            {
                ((ImageWindow)allWindows[i]).updateCADMarkings();
                ((ImageWindow)allWindows[i]).forceRepaint();
            }
        }
    }

    /**
     * This method returns the total number of image frames in this series.
     */
    public synchronized int getTotalNumImageFrames()
    {
        // 0 without a collection.
        if (m_imageFrameCollection != null)
            return m_imageFrameCollection.getImageFrameCount();
        else
            return 0;
    }
    
    public SeriesSort.SortType getSeriesSortType()
    {
        return m_seriesSortType;
    }
    
    public void setSeriesSortType(SeriesSort.SortType seriesSortType)
    {
        // Multi-frame images are not sorted; only the first element's image is checked.
        if (getImageFrameCollection().getImageSetElement(0).getImage().getNumberOfFrames() > 1)
        {
            m_logger.warn("setSeriesSortType: currently does not support sorting of MF images");
            return;
        }
        
        // Sorting writes elements back into the set, which needs a mutable ImageSet.
        if (!(getImageSet() instanceof ImageSet)) 
        {
            m_logger.warn("setSeriesSortType: invalid ImageSet type.. not supported: " + getImageSet());
            return;
        }
        
        m_seriesSortType = seriesSortType;
        m_logger.info("setSeriesSortType: " + seriesSortType);
        
        ImageSet currentImageSet = (ImageSet)getImageSet();
        
        // sort keys are DICOM tags: (0020,0032), (0008,0032), (0020,0013), (0018,0086)
        ArrayList<ReadOnlyImageSet.SortKey> sortKey = new ArrayList<ReadOnlyImageSet.SortKey>();
        // Each sort type adds one tag key with ascending or descending order; an unknown type
        // returns before anything changes.
        if (m_seriesSortType != null) {
            if (m_seriesSortType.equals(SeriesSort.SortType.SortImagePositionAscending))
                sortKey.add(new ReadOnlyImageSet.SortKey(2097202, true));
            else if (m_seriesSortType.equals(SeriesSort.SortType.SortImagePositionDescending))
                sortKey.add(new ReadOnlyImageSet.SortKey(2097202, false));
            else if (m_seriesSortType.equals(SeriesSort.SortType.SortImageTimeAscending))
                sortKey.add(new ReadOnlyImageSet.SortKey(524338, true));
            else if (m_seriesSortType.equals(SeriesSort.SortType.SortImageTimeDescending))
                sortKey.add(new ReadOnlyImageSet.SortKey(524338, false));
            else if (m_seriesSortType.equals(SeriesSort.SortType.SortImageNumberAscending)) 
                sortKey.add(new ReadOnlyImageSet.SortKey(2097171, true)); 
            else if (m_seriesSortType.equals(SeriesSort.SortType.SortImageNumberDescending))
                sortKey.add(new ReadOnlyImageSet.SortKey(2097171, false));
            else if (m_seriesSortType.equals(SeriesSort.SortType.SortImageEchoPositionAscending))
                sortKey.add(new ReadOnlyImageSet.SortKey(1572998, true));
            else if (m_seriesSortType.equals(SeriesSort.SortType.SortImageEchoPositionDescending))
                sortKey.add(new ReadOnlyImageSet.SortKey(1572998, false));
            else 
            {
                m_logger.warn("setSeriesSortType: unsupported type: " + seriesSortType);
                return;
            }
                        
            // Only a single sort result is accepted; more than one skips the sort.
            List<ReadOnlyImageSet.SortResult> sortResult = currentImageSet.sort(sortKey, m_imageWindowManager.getStudyManager());
            if (sortResult.size() > 0)
            {
                if (sortResult.size() > 1)
                {
                    m_logger.warn("setSeriesSortType: incorrect API usage; sort apply skipped!!"); 
                    return;
                }
                //
                // currently only a single sort is valid at any point.
                //
                ImageSet aSet = (ImageSet)sortResult.get(0).getSortedImages();
                // The sorted order is written into the current set, then setSeriesData reloads the
                // window, which resets overlays, grouping and global stack; those are saved before
                // and restored after.
                currentImageSet.setImageSetElements(aSet.getImageSetElements());
                
                boolean isDICOMOverlayVisible = isDICOMOverlayVisible();
                boolean isDICOM6000Visble = isDICOM6000OverlayVisible();
                
                boolean isGrouped = isGrouped();
                boolean isGlobalStack = isGlobalStack();
                
                setSeriesData(currentImageSet);
                
                //
                // restore the DICOM overlay state from before setSeriesData
                //
                setDICOMOverlayVisible(isDICOMOverlayVisible);
                setDICOM6000OverlayVisible(isDICOM6000Visble);
                //
                // restore the linking mode from before setSeriesData
                //
                setGrouped(isGrouped);
                setGlobalStack(isGlobalStack);

                // Reselects the window after the reload.
                requestSelection(this);
            }
            else
                m_logger.warn("setSeriesSortType: null results");
            
            repaint();
        }
    }
    
    /**
     * Builds text such as 6 of 30 for the frame at the current index plus the offset, prefixed
     * with an asterisk in stacked modes. In a global stack with sets of 20 and 30 frames and
     * current index 25, previousImageCount becomes 20 and the text is * 6 of 30.
     */
    public String getImageCountTitleString(int additionalOffset)
    {
    	int aSeriesFrameCount = 1;
        StringBuilder aString = new StringBuilder(16);

        ImageSetElement imageInfo = m_imageFrameCollection.getImageSetElement(getCurrentImageFrameIndex() + additionalOffset);
        int previousImageCount = 0;
        // Stacked modes count within the original set that holds the frame.
        if (m_globalStackMode || itsScrollMGMode)
        {
            aString.append("* ");
            try
            {
                StudyManager aStudyManager = getStudyManager();
                List<ImageSet> aImageSetsRaw = null;
                if (aStudyManager != null)
                {
                    String anImageSetDescription = m_imageFrameCollection.getImageSetDescription();
                    
                    // Scroll-MG sets listed under this description; when there are none, the MG
                    // position in the collection is used instead.
                    List<ImageSet> studyImageSets = aStudyManager.getScrollImageSetList(anImageSetDescription);
                    if (m_globalStackMode)
                    {
                        aImageSetsRaw = aStudyManager.getImageSetsRaw(m_imageFrameCollection.getStudy().getStudyInstanceUID());                        
                    }
                    else
                    {
                        if (studyImageSets == null)
                        {
                            int aFrameIndexInSeries = -1;
                            boolean isModalityMG = MammoUtils.isModalityMG(imageInfo.getImage().getOwner().getOwner().getSeriesModalities());
                            // For MG the position is the image's index in the collection and the
                            // count is the whole collection; other modalities count frames within
                            // their own series.
                            if (isModalityMG)
                                aFrameIndexInSeries = m_imageFrameCollection.getImageFrameIndex(imageInfo.getImage(), 0);
                            else
                                aFrameIndexInSeries = imageInfo.getImageFrameIndexInSeries();
                            aString.append(aFrameIndexInSeries == -1? "?" : String.valueOf(aFrameIndexInSeries + 1));
    
                            // Series Frame Count Determination
                            if (isModalityMG)
                                aSeriesFrameCount = m_imageFrameCollection.getImageFrameCount();
                            else
                                aSeriesFrameCount = m_imageFrameCollection.getSeriesFrameCountInCollection(imageInfo.getImage().getOwner());
                        }
                        else
                        {
                            aImageSetsRaw = studyImageSets;
                        }
                    }
    
                    if (aImageSetsRaw != null)
                    {
                        // Series Frame Count Determination
                        for (ImageSet aImageSet : aImageSetsRaw)
                        {
                            // Adds up frame counts of the sets before the one holding the frame.
                            int imageFrameIndex = aImageSet.getImageFrameIndex(imageInfo.getImage(), imageInfo.getImageFrameNumber());
                            if (imageFrameIndex != -1)
                            {
                                aSeriesFrameCount = aImageSet.getImageFrameCount();
                                break;
                            }
                            previousImageCount += aImageSet.getImageFrameCount();
                        }
                    }
                }
    
                // Image Index Determination
                if (aImageSetsRaw != null)
                {
                    // Position within that set is the index minus the frames of the earlier sets.
                    int aFrameIndexInSeries = getCurrentImageFrameIndex() + additionalOffset - previousImageCount;
                    aString.append(aFrameIndexInSeries == -1? "?" : String.valueOf(aFrameIndexInSeries + 1));
                }            
            }
            catch (Exception theException)
            {
                // Any failure shows a question mark.
                aString.append("? ");
            }
        }
        else
        {
            // Unstacked: MG uses the frame's index in the collection, others its index in their
            // series; -1 prints a question mark.
            int aFrameIndexInSeries = -1;
            boolean isModalityMG = MammoUtils.isModalityMG(imageInfo.getImage().getOwner().getOwner().getSeriesModalities());
            if (isModalityMG)
                aFrameIndexInSeries = m_imageFrameCollection.getImageFrameIndex(imageInfo.getImage(), imageInfo.getImageFrameNumber());
            else
                aFrameIndexInSeries = imageInfo.getImageFrameIndexInSeries();
            aString.append(aFrameIndexInSeries == -1? "?" : String.valueOf(aFrameIndexInSeries + 1));

            // Series Frame Count Determination
            if (isModalityMG)
                aSeriesFrameCount = m_imageFrameCollection.getImageFrameCount();
            else
                aSeriesFrameCount = m_imageFrameCollection.getSeriesFrameCountInCollection(imageInfo.getImage().getOwner());
        }

        aString.append(" of ");
        aString.append(aSeriesFrameCount == -1? "?" : String.valueOf(aSeriesFrameCount));
        
        return aString.toString();
    }
    
//-------------------------------------------------------------------------------------------
//-------------------------------------------------------------------------------------------
    private void processImageRequest(ImageWindow imageWindow, int requestedImage,
                                     ImageWindow.ImageLoadComplete imageLoadComplete, 
                                     ImageWindow.SetImageModelCompletedHandler theSetImageModelCompletedHandler)
    {
        // Gives one image window the element's image and frame; the window may refuse, which is
        // only logged.
        ImageSetElement imageInfo = m_imageFrameCollection.getImageSetElement(requestedImage);

        assert imageInfo != null;
        
        Image image           = imageInfo.getImage();
        int   imageFrameNumber = imageInfo.getImageFrameNumber();

        boolean processedImage = imageWindow.setImageModel(image,
                                                           imageFrameNumber,
                                                           imageLoadComplete,
                                                           theSetImageModelCompletedHandler);
        if (! processedImage)
        {
            m_logger.info("processImage: first image window cannot accept change image request");
        }
    }
    
    public void requestImageFrameIndexChangeAndBlock(int theRequestedImageFrame,
                                                     boolean thePrimaryRequest,
                                                     boolean theManualLinkingTriggeredFlag)
    {
        // The change runs on the Swing thread while this call waits for it, so a call made from
        // that thread is flagged with a warning and stack dump.
        if (SwingInvoker.isEventDispatchThread())
        {
            m_logger.warn("requestImageFrameIndexChangeBlock() should NOT be called from the SWING/AWT thread, or else it will block the UI");
            Thread.dumpStack();
        }
        
        startTimer(itsRequestFrameChangeCounter);
        // The blocker acts as load-complete callback and is handed to the last image window only.
        requestImageFrameIndexChange(theRequestedImageFrame, itsRequestImageFrameChangeBlocker, thePrimaryRequest, theManualLinkingTriggeredFlag);
        itsRequestImageFrameChangeBlocker.waitUntilDone();
        stopTimer(itsRequestFrameChangeCounter, "requestImageFrameIndexChangeAndBlock");
    }

    public void requestImageFrameIndexChange(int theRequestedImageFrame,
                                             ImageWindow.ImageLoadComplete imageLoadComplete,
                                             boolean thePrimaryRequest, 
                                             boolean theManualLinkingTriggeredFlag)
    {
        requestImageFrameIndexChange(theRequestedImageFrame,
                                     imageLoadComplete,
                                     thePrimaryRequest,
                                     theManualLinkingTriggeredFlag,
                                     false);
    }
    
    @Override
    public void requestImageFrameIndexChange(
            int theRequestedImageFrame,
            ImageWindow.ImageLoadComplete imageLoadComplete)
    {
        // The cache manager's active windows are reset before the request, and this window is
        // marked active with the requested frame after it is queued.
        ImageCacheManager.getInstance().resetActiveWindows(this);
        requestImageFrameIndexChange(theRequestedImageFrame, imageLoadComplete, true, false);
        ImageCacheManager.getInstance().setActiveWindow(this, true, theRequestedImageFrame);
    }

    /**
     * Bounds the frame to the set, records it as current and loads consecutive frames into the
     * image windows. The work runs as a Runnable on the Swing thread; a frame-changed event is
     * sent once the window holding the set-image callback has set its model.
     */
    @Override
    protected void requestImageFrameIndexChange(int theRequestedImageFrame,
                                                final ImageWindow.ImageLoadComplete imageLoadComplete,
                                                final boolean thePrimaryRequest,
                                                final boolean theManualLinkingTriggeredFlag,
                                                final boolean theThreeDCursorTriggeredFlag) {

        if (m_imageFrameCollection == null) {
            return;
        }
        // Clamps to 0 through count - 1: with 10 frames, -3 becomes 0 and 12 becomes 9.
        final int boundedRequestedFrameNumber = (theRequestedImageFrame < 0) ? 0 : (theRequestedImageFrame >= m_imageFrameCollection.getImageFrameCount()) ? m_imageFrameCollection.getImageFrameCount() - 1 : theRequestedImageFrame;
        // Read when the request is made, before the Runnable runs.
        final boolean aSelectedSeries = getOwner().getSelectedSeriesWindow() == this;

        Runnable aRunnable = new Runnable() {
            public void run() {
                // keep local references to callbacks and other state info in case
                // asynchronously changed elsewhere
                final SelectedPanel[] imageWindows = (m_imageWindowManager == null) ? null : m_imageWindowManager.getWindows();
                ImageWindow.SetImageModelCompletedHandler aSetImageModelCompletedCallback = null;
                ImageWindow.ImageLoadComplete aLoadCompleteCallback = null;
                ImageWindow.ImageLoadComplete aCallersLoadCompleteCallback = imageLoadComplete;
                int requestedFrameNumber = boundedRequestedFrameNumber;
                try{

                    // Without image windows the caller's callback is told nothing was loaded.
                    if (imageWindows == null) {
                        if (aCallersLoadCompleteCallback != null)
                            aCallersLoadCompleteCallback.imageLoaded(null,null);
                        return;
                    }
                    assert(m_imageWindowManager != null);
                    // An event is built only when the frame really changes; primary requests make
                    // a primary event, others a reactive event carrying the manual-linking flag.
                    int aDelta = requestedFrameNumber - getCurrentImageFrameIndex();
                    if (aDelta != 0) {
                        final ImageSetElement aTargetImageFrame = m_imageFrameCollection.getImageSetElement(requestedFrameNumber);
                        // Deltas from the manual-link reference on the target frame's axis.
                        final Point3d aPositionalDelta = getImageFramePositionalDeltas(aTargetImageFrame);
                        final ImageFrameChangedSeriesWindowEvent anEvent = thePrimaryRequest ?
                                new PrimaryImageFrameChangedSeriesWindowEvent(Series2DWindow.this, aDelta,
                                        aTargetImageFrame, aPositionalDelta) :
                                new ReactiveImageFrameChangedSeriesWindowEvent(Series2DWindow.this, aDelta,
                                        aTargetImageFrame, aPositionalDelta, theManualLinkingTriggeredFlag);
                        // defer event notification until the image model has been set
                        aSetImageModelCompletedCallback = new ImageWindow.SetImageModelCompletedHandler() {
                            @Override
                            public void completed(Image theImage, ImageFrame theImageFrame) {
                                try {
                                    notifyListeners(anEvent);
                                } catch(Exception anException) {
                                    m_logger.error("Caught unhandled exception from chained notifyListeners", anException);
                                }
                            }
                        };
                    }

                    // with a load-complete callback, every image window must be idle
                    // before the request is processed
                    ImageWindowProcessor aCompletionChecker = new ImageWindowProcessor() {
                        @Override
                        public boolean applyTo(ImageWindow theWindow, int theWindowIndex) {
                            return (imageLoadComplete == null) || ( ! theWindow.isImageLoadInProgress() );
                        }
                    };
                    int aRemainingWindowCount = applyToImageWindows(0, getImageWindowCount(), aCompletionChecker);
                    if (aRemainingWindowCount != getImageWindowCount()) {
                        // an image window is busy, so the request is dropped
                        imageLoadComplete.imageLoaded(null, null);
                        return;
                    }

                    // Set before loading, so getCurrentImageFrameIndex returns the new frame at
                    // once.
                    setCurrentImageFrameIndex(requestedFrameNumber);

                    // Window i gets frame requested + i: in a 2x2 layout of a 10-frame set,
                    // request 8 fills windows 0 and 1 with frames 8 and 9 and clears windows 2 and
                    // 3.
                    for (int windowCtr = 0; windowCtr < imageWindows.length; windowCtr++) {
                        // asynchronously set images in all image windows
                        ImageWindow imageWindow = (ImageWindow) imageWindows[windowCtr];

                        // register the callbacks with the selected image window, or with
                        // the first one when no selected window takes them
                        ImageWindow.SetImageModelCompletedHandler aCurrentSetImageModelCompletedCallback;
                        // The selected image window takes the callbacks; window 0 takes them as
                        // well unless this is the selected series with a selected image window,
                        // since && binds before ||.
                        if (getSelectedImageWindow() == imageWindow) {
                            aLoadCompleteCallback = imageLoadComplete;
                            aCurrentSetImageModelCompletedCallback = aSetImageModelCompletedCallback;
                            // Once a window holds the caller's callback, the error path no longer
                            // has to notify it.
                            aCallersLoadCompleteCallback = null;

                        } else if (aSelectedSeries && getSelectedImageWindow() != null || windowCtr != 0) {
                            aLoadCompleteCallback = null;
                            aCurrentSetImageModelCompletedCallback = null;

                        } else {
                            aLoadCompleteCallback = imageLoadComplete;
                            aCurrentSetImageModelCompletedCallback = aSetImageModelCompletedCallback;
                            aCallersLoadCompleteCallback = null;
                        }

                        // a blocking caller is given the load-complete callback in the last window
                        // only, so its latch is signalled once per request
                        if (imageLoadComplete instanceof RequestImageFrameChangeBlocker) {
                            // A blocker is given only to the window requested last, so
                            // waitUntilDone does not return before every window has been asked to
                            // load.
                            boolean isLastWindow = windowCtr == imageWindows.length - 1;
                            aLoadCompleteCallback = isLastWindow ? imageLoadComplete : null;
                            aCallersLoadCompleteCallback = isLastWindow ? null : imageLoadComplete;
                        }
                        // 3D cursor requests carry no callbacks.
                        if (theThreeDCursorTriggeredFlag) {
                            aLoadCompleteCallback = null;
                            aCurrentSetImageModelCompletedCallback = null;
                        }

                        // Frames past the end fall to the clearing branch below.
                        if (requestedFrameNumber < m_imageFrameCollection.getImageFrameCount()) {
                            processImageRequest(imageWindow, requestedFrameNumber++, aLoadCompleteCallback, aCurrentSetImageModelCompletedCallback);
                        }
                        else if (m_imageFrameCollection.getImageFrameCount() == 1 && itsToggleMode != null && windowCtr == 0) {
                            // in toggle mode with a single frame, request frame 1 instead of clearing the first window
                            processImageRequest(imageWindow, 1, aLoadCompleteCallback, aCurrentSetImageModelCompletedCallback);
                        }
                        else {
                            // windows past the last frame are cleared
                            boolean processedImage = imageWindow.setImageModel(null,
                                    0, aLoadCompleteCallback, aCurrentSetImageModelCompletedCallback );

                            assert processedImage;

                        }
                    }

                    // In a stacked mode, crossing into another original set copies its number and
                    // description onto the combined set, retitles the window and notifies
                    // listeners.
                    if (isGlobalStack()) {

                        final ImageSet aSet = (ImageSet)m_imageFrameCollection;
                        // update stored current image set and buttonbar if image set has changed
                        ReadOnlyImageSet aSetInGlobalSet = findSetInGlobalStack(boundedRequestedFrameNumber);

                        if (aSetInGlobalSet != null && !aSetInGlobalSet.equals(itsCurrentSetInGlobalStack)) {
                            itsCurrentSetInGlobalStack = aSetInGlobalSet;

                            aSet.setImageSetNumber(aSetInGlobalSet.getImageSetNumber());
                            aSet.setImageSetDescription(aSetInGlobalSet.getImageSetDescription());

                            m_titleButtonBar.resetSeriesWindowTitle(aSetInGlobalSet.getStudy());
                            notifyListeners(new ImageSetChangeListener(Series2DWindow.this));
                            notifyListeners(new SelectionChangedSeriesWindowEvent(Series2DWindow.this, Series2DWindow.this));
                        }
                    }
                    else if (isScrollMGStack()) {

                        final ImageSet aSet = (ImageSet)m_imageFrameCollection;
                        // update stored current image set and buttonbar if image set has
                        // changed
                        ReadOnlyImageSet aScrollMGSet = findSetInScrollMGStack(boundedRequestedFrameNumber);

                        if (aScrollMGSet != null && !aScrollMGSet.equals(itsCurrentSetInGlobalStack)){

                            itsCurrentSetInGlobalStack = aScrollMGSet;

                            aSet.setImageSetNumber(aScrollMGSet.getImageSetNumber());
                            aSet.setImageSetDescription(aScrollMGSet.getImageSetDescription());

                            m_titleButtonBar.resetSeriesWindowTitle(aScrollMGSet.getStudy());

                            updateWindowTitle();

                            m_imageWindowManager.forceRepaint();
                            Series2DWindow.this.repaint();
                            Series2DWindow.this.revalidate();

                            // tell the title bar about the study of the current scroll series
                            getTitleButtonBar().studyChanged(aScrollMGSet.getStudy());
                            notifyListeners(new ImageSetChangeListener(Series2DWindow.this));
                            notifyListeners(new SelectionChangedSeriesWindowEvent(Series2DWindow.this, Series2DWindow.this));
                        }
                    }
                }
                catch (RuntimeException anException) {
                    // Notifies whichever callback has not yet been handed to a window, so a
                    // blocked caller is released, then rethrows.
                    m_logger.error("Caught exception while processing image frame index change request", anException);
                    // notify whichever load-complete callback is still pending
                    if(aCallersLoadCompleteCallback != null)
                        aCallersLoadCompleteCallback.imageLoaded(null, null);
                    else if(aLoadCompleteCallback != null)
                        aLoadCompleteCallback.imageLoaded(null, null);
                    throw anException;
                }
            };
        };

        // Queued for the Swing event thread through SwingInvoker.
        SwingInvoker.runInEventDispatcher(aRunnable, false);
    }

    /**
     * Ignore any in-progress image requests that haven't already been satisfied.
     * Call this method prior to requesting a new image so that if there was
     * anything queued up previously, no additional image processing will
     * occur. The work is queued on the event dispatch thread.
     */
    public void ignoreCurrentRequests()
    {
        // A failure in one window is logged and the loop moves on to the next.
        Runnable aRunnable = () ->
        {
            final SelectedPanel[] imageWindows = (m_imageWindowManager == null) ? null : m_imageWindowManager.getWindows();
            if(imageWindows == null)
                return;
            for(int windowCtr = 0; windowCtr < imageWindows.length; windowCtr++)
            {
                ImageWindow imageWindow = (ImageWindow)imageWindows[windowCtr];
                try
                {
                    if(m_logger.isDebugEnabled())
                        m_logger.debug("Ignoring the current request in window " + windowCtr);
                    imageWindow.ignoreCurrentRequest();
                }
                catch(RuntimeException anException)
                {
                    m_logger.error("Caught exception while asking an image window to ignore the current request",
                            anException);
                }
            }
        };

        SwingInvoker.runInEventDispatcher(aRunnable, false);
    }

    /**
     * Convenience visitor method to perform an operation on zero or more of the
     * image windows.
     *
     * @param theStartingWindowIndex
     *            the index of the first image window to perform the operation
     *            on.
     * @param theEndingWindowIndex
     *            the index (non-inclusive) of the last image window to perform
     *            the operation on.
     * @param theProcessor
     *            called once for each image window starting from the specified
     *            start index. If the processor returns false, the processing of
     *            additional windows ceases.
     * @return the index of the last processed window plus one. The value will
     *         be equal to the <code>theEndingWindowIndex</code> if all windows
     *         are processed.
     */
    @Override
    protected int applyToImageWindows(int theStartingWindowIndex,
                                      int theEndingWindowIndex, ImageWindowProcessor theProcessor) {

        // Without windows nothing runs and the start index comes back. The end is clamped to the
        // window count, so asking for 0 to 10 with 4 windows visits 0 to 3 and returns 4 when no
        // processor stops early.
        SelectedPanel imageWindows[] = m_imageWindowManager == null ? null
                : m_imageWindowManager.getWindows();
        if (imageWindows == null) {
            return theStartingWindowIndex;
        }
        if (theEndingWindowIndex > imageWindows.length) {
            theEndingWindowIndex = imageWindows.length;
        }
        int aWindowIndex;
        for (aWindowIndex = theStartingWindowIndex; aWindowIndex < theEndingWindowIndex; aWindowIndex++) {
            if (!theProcessor.applyTo((ImageWindow) imageWindows[aWindowIndex],
                    aWindowIndex)) {
                break;
            }
        }
        return aWindowIndex;
    }

    @Override
    protected void finalize() throws Throwable {
        // A window still holding its manager or title bar was not disposed, so dispose runs here.
        if (m_imageWindowManager != null || m_titleButtonBar != null) {
            m_logger.warn("finalized() called without first calling dispose(); possible memory leaks due since design pattern not followed");

            dispose();
        }
        super.finalize();
    }

    @Override
    public void dispose() {
        m_logger.debug(id(this) + " disposing.");

        // Active text and marktation editors are closed first.
        TextGlassPane.disposeActiveInstance();
        FreeTextGlassPane.disposeActiveInstance();
        MarktationEditor.disposeActiveInstance();

        if (m_cineController != null) {
            m_cineController.dispose();
            m_cineController = null;
        }
        if(m_AutoScrollController != null)
        {
            m_AutoScrollController.dispose();
            m_AutoScrollController = null;
        }
        // Releases threads blocked in requestImageFrameIndexChangeAndBlock.
        itsRequestImageFrameChangeBlocker.requestTermination();

        // clear resources
        purgeData();

        if (m_imageWindowManager != null) {
            remove(m_imageWindowManager);
            m_imageWindowManager.freeInstance();
            m_imageWindowManager = null;
        }

        // remove listeners
        if (m_emptyViewportHandler != null) {
            removeMouseListener(m_emptyViewportHandler);
            m_emptyViewportHandler = null;
        }
        PreferenceManager.getInstance().removePreferenceChangeListener(this);

        if (m_mouseModeHandler != null) {
            m_mouseModeHandler.dispose();
            m_mouseModeHandler = null;
        }

        // Stops receiving series window events.
        getOwner().removeListener(this);

        m_selectedImageWindow = null;
        super.dispose();
    }

    @Override
    public void purgeData() {
        purgeData(true);
    }

    private void purgeData(boolean clearPresentationStates) {
        // Swing components are changed, so a call from another thread is logged with a stack dump
        // but still runs.
        if (!SwingInvoker.isEventDispatchThread()) {
            m_logger.warn("purgeData() called from non AWT Event Thread");
            Thread.dumpStack();
        }

        if (m_colorMap != null)
            m_colorMap = null;
        if (m_titleButtonBar != null) {
            remove(m_titleButtonBar);
            m_titleButtonBar.freeInstance();
            m_titleButtonBar = null;
        }
        if (m_seriesDragSource != null) {
            m_seriesDragSource.freeInstance();
            m_seriesDragSource = null;
        }
        m_dndTransferable = null;
        // Frame collection, stack mode, overlay, grouping and manual links are reset.
        m_imageFrameCollection = null;
        m_globalStackMode = false;
        m_dicomOverlayState = false;
        m_isGrouped = false;
        synchronized (this) {
            m_manualLinkReferenceFrameIndices = new int[] { -1, -1, -1 };
        }

        if (m_seriesDropTarget != null) {
            m_seriesDropTarget.dispose();
            m_seriesDropTarget = null;
        }
        if (m_imageWindowManager == null) {
            m_logger.debug(id(this) + " has no ImageWindowManager.");
        } else {
            m_logger.debug(id(this) + " clearing " + id(m_imageWindowManager));
            m_imageWindowManager.setSeriesData(null);
        }

        // With false, StudyIPS objects survive, so setSeriesData can reuse them for the same
        // study.
        if (clearPresentationStates) {
            for (StudyIPS studyIps : m_studyIPSMap.values())
                studyIps.freeInstance();
            m_studyIPSMap.clear();
            m_studyIPS = null;
        }

        // init adds the key listener again for an empty viewport.
        removeKeyListener(this);
    }

    private synchronized void retrieveAppTitleToolBarPreferences(String theKey) {
        ToolBarButton aSeriesToolBar = PreferenceManager.getInstance()
                .getPreferenceAsToolBarButton(theKey);
        // Falls back to the toolbar defaults for the key.
        if (aSeriesToolBar == null) {
            aSeriesToolBar = ToolBarPreferences.getDefaultToolBarButton(theKey);
        }
        itsAppTitlebarPrefs = aSeriesToolBar;
    }



    /**
     *
     * restore StudyIps object from the saved window blob.
     * if a presentation state series is given
     *       it restores the viewing attributes from its DICOM presentation states
     * else
     *       it reads the saved study IPS node
     * @param theStudyIPS
     * @param theAbstractSeriesWindowBlob
     * @param theNewImageSet :  Entire Image Set of the series
     * @throws RendererFatalException , RendererException
     */
    private void restoreStudyIPS(StudyIPS theStudyIPS, Series2DWindowBlob theAbstractSeriesWindowBlob,
            ImageSet theNewImageSet) throws RendererException, RendererFatalException {
        long aStartNanoTime = System.nanoTime();
        if (m_logger.isDebugEnabled()) {
            m_logger.debug("Series Instance UID  " + theAbstractSeriesWindowBlob.getSeriesInstanceUID());
            m_logger.debug("Series Manipulation Mode " + !theAbstractSeriesWindowBlob.isImageLevelManipulation()
                    + "  Global Stack" + theAbstractSeriesWindowBlob.isGlobalStack());

            m_logger.debug("SP load started " + aStartNanoTime);
        }
        // A PR series UID means the saved state lives in DICOM presentation states;
        // viewing-attribute sharing is set to NONE before they are restored.
        if ((theAbstractSeriesWindowBlob != null) && (theStudyIPS != null)
                && (theAbstractSeriesWindowBlob.getPRSeriesInstanceUID() != null)) {
            // disable sharing before restoring previous studyIPS

            theStudyIPS.setSharing(StudyIPS.VIEWING_PRESENTATION_ATTRIBUTES, StudyIPS.ShareLevel.NONE);

            List<String> aRelevantSOPInsUIDList = theAbstractSeriesWindowBlob.getRelevantSOPInsUIDList();
            if ((aRelevantSOPInsUIDList != null) && (!aRelevantSOPInsUIDList.isEmpty())) {

                // Whole-study restore for stacked modes or a missing set; otherwise only this
                // series.
                if ((theNewImageSet == null) || theAbstractSeriesWindowBlob.isGlobalStack()
                        || theAbstractSeriesWindowBlob.isMGStackMode()) {
                    // load all images SP info
                    restoreStudyIPSFromDICOMPresentationState(theStudyIPS, aRelevantSOPInsUIDList,
                            theAbstractSeriesWindowBlob.getPRSeriesInstanceUID());
                } else { // restore image level SP info

                    // Update existing series IPS with one being stored.
                    Series tmpSeries = theNewImageSet.getImageSetElement(0).getImage().getOwner();
                    if (theNewImageSet.getStudy() == null) {
                        m_logger.warn("tmpSeries.getOwner() is null");
                    }

                    if ((tmpSeries == null) || (tmpSeries.getSeriesInstanceUID() == null)) {
                        m_logger.error("Invalid series object found for the series " + tmpSeries);
                        restoreStudyIPSFromDICOMPresentationState(theStudyIPS, aRelevantSOPInsUIDList,
                                theAbstractSeriesWindowBlob.getPRSeriesInstanceUID());

                    } else {

                        String aSeriesInstanceUID = tmpSeries.getSeriesInstanceUID();
                        SeriesIPS aSeriesIPS = theStudyIPS.getSeriesIps(aSeriesInstanceUID);
                        if (aSeriesIPS != null) {
                            Series aPrSeries = aSeriesIPS.getParent().getStudy()
                                    .getSeries(theAbstractSeriesWindowBlob.getPRSeriesInstanceUID());

                            if (aPrSeries instanceof PRSeries) {
                                // Image-level: every saved presentation updates the whole series;
                                // series-level: only the current frame is updated.
                                if (theAbstractSeriesWindowBlob.isImageLevelManipulation()) {

                                    PresentationState.PresentationStateRestoreOptions aViewingAttibuteOption = PresentationState.PresentationStateRestoreOptions
                                            .viewingAttibuteOptionOnly();
                                    for (String aRelevantSopInsUID : aRelevantSOPInsUIDList) {
                                        DICOMInstance aNonImageInstance = aPrSeries
                                                .getNonImageInstance(aRelevantSopInsUID);
                                        PresentationStateIOD.updateSeriesIPS(aNonImageInstance.getDICOMObject(),
                                                theStudyIPS, aSeriesIPS.getSeriesInstanceUid(), aViewingAttibuteOption);
                                    }

                                } else {
                                    int aCurrentImageFrameIndex = theAbstractSeriesWindowBlob
                                            .getCurrentImageFrameIndex();

                                    if ((aCurrentImageFrameIndex >= 0)
                                            && (theNewImageSet.getImageFrameCount() > aCurrentImageFrameIndex)) {

                                        ImageSetElement aImageSetElement = theNewImageSet
                                                .getImageSetElement(aCurrentImageFrameIndex);
                                        Image aImage = aImageSetElement.getImage();

                                        if (aImage != null) {
                                            String aServerIndependentSOPInstanceUID = aImage
                                                    .getServerIndependentSOPInstanceUID();

                                            // 0 for a single-frame image, the saved frame index
                                            // for a multi-frame one: 1 frame gives 0, 30 frames
                                            // give 29 > 0 and so the saved index.
                                            int aImageFrameNumber = aImage.getNumberOfFrames() - 1;

                                            if (aImageFrameNumber > 0) {
                                                aImageFrameNumber = aCurrentImageFrameIndex;
                                            }

                                            PresentationState.PresentationStateRestoreOptions aViewingAttibuteOptionOnly = PresentationState.PresentationStateRestoreOptions
                                                    .viewingAttibuteOptionOnly();

                                            for (String aRelevantSopInsUID : aRelevantSOPInsUIDList) {
                                                DICOMInstance aNonImageInstance = aPrSeries
                                                        .getNonImageInstance(aRelevantSopInsUID);
                                                PresentationStateIOD.updateImageFrameIPS(aNonImageInstance
                                                        .getDICOMObject(), theStudyIPS,
                                                        aSeriesIPS.getSeriesInstanceUid(),
                                                        aServerIndependentSOPInstanceUID, aImageFrameNumber,
                                                        aViewingAttibuteOptionOnly);
                                            }

                                        }
                                    } else {
                                        m_logger.error("Invalid frame  Index found for the series "
                                                + aSeriesInstanceUID + " " + aCurrentImageFrameIndex);
                                    }
                                }
                            }
                        } else { // theSeriesIps is null

                            m_logger.error("Invalid series IPS object found for the series " + aSeriesInstanceUID);
                            restoreStudyIPSFromDICOMPresentationState(theStudyIPS, aRelevantSOPInsUIDList,
                                    theAbstractSeriesWindowBlob.getPRSeriesInstanceUID());
                        }

                    }
                } // end of if (newImageSet
            } else {
                m_logger.info("No relevant SOP Instance UIDs found.");
            }// end of if relevantSOPInsUIDList
        } else if ((theAbstractSeriesWindowBlob != null) && (theStudyIPS != null)) {

            // Without DICOM presentations, the StudyIPS node saved with the blob is read instead.
            Node aStudyIPSNode = theAbstractSeriesWindowBlob.getStudyIPSNode();
            if (aStudyIPSNode != null) {
                theStudyIPS.readXML(aStudyIPSNode);
            }

        }

        if (theAbstractSeriesWindowBlob != null) {
            // Auto invert and intelligent zoom are reapplied from the blob's per-image lists in
            // every case.
            restoreAutoInvert(theStudyIPS, theNewImageSet, theAbstractSeriesWindowBlob);
            restoreIntelligentZoom(theStudyIPS, theNewImageSet, theAbstractSeriesWindowBlob);
        }

        if (m_logger.isDebugEnabled()) {
            long anEndNanoTime = System.nanoTime();
            m_logger.debug("SP load finished " + anEndNanoTime);
            m_logger.debug("Time taken to load SP " + (anEndNanoTime - aStartNanoTime));
            m_logger.debug("-----------------------------------------------------");
        }
    }

    /**
     * restoreStudyIPSFromDICOMPresentationState.
     *
     * @param theStudyIPS StudyIPS
     * @param theRelevantSOPInsUIDList List<String>
     * @param theSeriesInstanceUID PRSeries SeriesInstanceUID
     * @throws RendererException RendererException
     * @throws RendererFatalException RendererFatalException
     */
    private void restoreStudyIPSFromDICOMPresentationState(StudyIPS theStudyIPS, List<String> theRelevantSOPInsUIDList,
            String theSeriesInstanceUID) throws RendererException, RendererFatalException {
        // load all images SP info from PR SOP
        Series aPrSeries = theStudyIPS.getStudy().getSeries(theSeriesInstanceUID);
        // Only a PRSeries is used; each listed instance updates the whole StudyIPS with viewing
        // attributes only.
        if (aPrSeries instanceof PRSeries) {
            PresentationState.PresentationStateRestoreOptions aPSRestoreOptions = PresentationState.PresentationStateRestoreOptions
                    .viewingAttibuteOptionOnly();

            for (String aRelevantSOPInsUID : theRelevantSOPInsUIDList) {
                DICOMInstance aNonImageInstance = aPrSeries.getNonImageInstance(aRelevantSOPInsUID);
                PresentationStateIOD.updateStudyIPS(aNonImageInstance.getDICOMObject(), theStudyIPS, aPSRestoreOptions);
            }
        }
    }

    /**
     * performs auto invert for the images in the Series based on the Auto Invert List
     * @param theStudyIPS
     * @param theImageSet
     * @param theAbstractSeriesWindowBlob
     */

    private void restoreAutoInvert(StudyIPS theStudyIPS, ReadOnlyImageSet theImageSet,
            Series2DWindowBlob theAbstractSeriesWindowBlob) {

        // Entries map SOP instance UID to frame number text; a bad entry is logged and skipped.
        Map<String, String> anAutoInvertedImagesSOPInstanceUIDList = theAbstractSeriesWindowBlob
                .getAutoInvertedImagesSOPInstanceUIDList();
        if (anAutoInvertedImagesSOPInstanceUIDList != null) {
            Set<Map.Entry<String, String>> anEntrySet = anAutoInvertedImagesSOPInstanceUIDList.entrySet();
            for (Map.Entry<String, String> anEntry : anEntrySet) {
                try {
                    String aSOPInstanceUID = anEntry.getKey();
                    int aFrameNumber = Integer.parseInt(anEntry.getValue());

                    // The series comes from the set's first image, so only frames of that series
                    // are found.
                    ImageSetElement anImageSetElement = theImageSet.getImageSetElement(0);
                    if ((anImageSetElement != null) && (anImageSetElement.getImage() != null)
                            && (anImageSetElement.getImage().getOwner() != null)) {
                        String aSeriesInstanceUID = anImageSetElement.getImage().getOwner().getSeriesInstanceUID();
                        SeriesIPS aSeriesIPS = theStudyIPS.getSeriesIps(aSeriesInstanceUID);
                        if (aSeriesIPS != null) {
                            ImageFrameIPS anImageIPS = aSeriesIPS.getImageFrameIps(aSOPInstanceUID, aFrameNumber);
                            if (anImageIPS != null) {
                                PresentationState aPSObject = anImageIPS.getPresentationState();
                                if (aPSObject != null) {

                                    aPSObject.setAutoInvert(true);
                                }
                            }
                        }
                    }
                } catch (Exception theException) {
                    m_logger.error("Error occured while processing the auto inverted image list");
                }
            }
        }
    }

    /**
     * Performs intelligent zoom for the images in the Series based on Quadrant Zoomed Image List
     * @param theStudyIPS
     * @param theImageSet
     * @param theAbstractSeriesWindowBlob
     */
    private void restoreIntelligentZoom(StudyIPS theStudyIPS, ReadOnlyImageSet theImageSet,
            Series2DWindowBlob theAbstractSeriesWindowBlob) {

        // Same walk as restoreAutoInvert; only grayscale presentations switch to intelligent mode.
        Map<String, String> aQuadrantZoomedImagesSOPInstanceUIDList = theAbstractSeriesWindowBlob
                .getQuadrantZoomedImagesSOPInstanceUIDList();
        if (aQuadrantZoomedImagesSOPInstanceUIDList != null) {
            Set<Map.Entry<String, String>> anEntrySet = aQuadrantZoomedImagesSOPInstanceUIDList.entrySet();
            for (Map.Entry<String, String> anEntry : anEntrySet) {
                try {
                    String aSOPInstanceUID = anEntry.getKey();
                    int aFrameNumber = Integer.parseInt(anEntry.getValue());

                    ImageSetElement anImageSetElement = theImageSet.getImageSetElement(0);
                    if ((anImageSetElement != null) && (anImageSetElement.getImage() != null)
                            && (anImageSetElement.getImage().getOwner() != null)) {
                        String aSeriesInstanceUID = anImageSetElement.getImage().getOwner().getSeriesInstanceUID();
                        SeriesIPS aSeriesIPS = theStudyIPS.getSeriesIps(aSeriesInstanceUID);
                        if (aSeriesIPS != null) {
                            ImageFrameIPS anImageIPS = aSeriesIPS.getImageFrameIps(aSOPInstanceUID, aFrameNumber);
                            if (anImageIPS != null) {
                                PresentationState aPSObject = anImageIPS.getPresentationState();
                                if (aPSObject instanceof GrayscalePresentationState) {
                                    aPSObject.setPresentationMode(PresentationState.PresentationMode.INTELLIGENT);
                                }
                            }
                        }
                    }
                } catch (Exception theException) {
                    m_logger.error("Error occured while processing the Quadrant Zoom image list");
                }
            }
        }
    }

    public void setSeriesData(ReadOnlyImageSet imageSet) {
        // No StudyIPS given and the current layout kept.
        setSeriesData(imageSet, null, null);
    }

    public void setSeriesData(ReadOnlyImageSet theImageSet, LayoutModel theLayoutModel) {
        setSeriesData(theImageSet, null, theLayoutModel);
    }

    /**
     * Method takes the series information.
     *
     * @param theImageSet ImageSet
     * @param theLayoutModel LayoutModel
     * @param forceClearPSData boolean
     */
    public void setSeriesData(final ReadOnlyImageSet theImageSet, final LayoutModel theLayoutModel,
                              boolean forceClearPSData) {
          // forceClearPSData makes the window rebuild its presentation even for a set from the
          // same study.
          setSeriesData(theImageSet, null, theLayoutModel, forceClearPSData);
    }

    /**
     * Method takes the series information.
     *
     * @param imageSet ImageSet
     * @param studyIps StudyIPS
     * @param layout LayoutModel
     */
    private void setSeriesData(final ReadOnlyImageSet imageSet, StudyIPS studyIps, LayoutModel layout) {
        setSeriesData(imageSet, studyIps, layout, false);
    }

    /**
     * Method takes the series information.
     *
     * @param imageSet ImageSet
     * @param studyIps StudyIPS
     * @param layout LayoutModel
     * @param forceClearPSData boolean
     */
    private void setSeriesData(final ReadOnlyImageSet imageSet, StudyIPS studyIps, LayoutModel layout,
                               boolean forceClearPSData) {
        // Tracks whether a foreign presentation set the window level, which keeps the modality
        // default from being applied below.
        boolean isForeignPSApplied = false;
        if (!SwingInvoker.isEventDispatchThread()) {
            m_logger.warn("setSeriesData() called from non AWT Event Thread");
            Thread.dumpStack();
        }
        if (layout == null) {
            layout = getLayoutModel();
        }

        // Recorded first: the modality preference lookups below read this set.
        currentlySelectedImageSet = imageSet;

        // the image frame collection is reused when the new image set belongs to the already loaded study
        boolean alreadyLoadedInImageFrameCollection = false;
        // A set from the study already shown counts as loaded, unless clearing is forced.
        if (!forceClearPSData && m_imageFrameCollection != null && imageSet != null
                && m_imageFrameCollection.getStudy().equals(
                imageSet.getImageSetElement(0).getImage().getOwner().getOwner())) {
            alreadyLoadedInImageFrameCollection = true;
        }

        boolean anGroupedStatus = false;
        // we need save persistence grouped status to apply again
        if (isGrouped()) {
            anGroupedStatus = true;
        }

        // For MG, toggle blobs survive only when the new set shows the same projection as the
        // active image, and then only the blob of the view now shown is dropped.
        if (m_imageFrameCollection != null
                && MammoUtils.isModalityMG(m_imageFrameCollection.getStudy().getSeriesModalities())) {

            // Obtain the selected or any active instance
            int elemIndex = getCurrentImageFrameIndex();

            Image activeImage = null;
            if (elemIndex >= 0) {
                ImageSetElement imageSetElem = m_imageFrameCollection.getImageSetElement(elemIndex);
                if (imageSetElem != null) {
                    activeImage = imageSetElem.getImage();
                }
            }

            if (activeImage == null) {
                ImageWindow imageWnd = getSelectedImageWindow();
                if (imageWnd == null) {
                    imageWnd = getFirstNonNullImageWindow();
                }
                if (imageWnd != null) {
                    activeImage = imageWnd.getImageModel();
                }

                if (activeImage == null) {
                    activeImage = m_imageFrameCollection.getFirstImage();
                }
            }

            synchronized (itsMammoToggleBlob) {
                // Keep the toggle state only when the new image shows the same MG projection as the active one
                if (imageSet != null && MammoUtils.areFromSameMGProjection(activeImage, imageSet.getFirstImage())) {
                    // drop the entry of the currently shown view
                    itsMammoToggleBlob.remove(isBTOMultiFrameSet() ? MGImageSet.IMAGESET_3D : MGImageSet.IMAGESET_2D);
                } else {
                    itsMammoToggleBlob.clear();
                }
            }
        }
        // Same study with global stack enabled: the window only moves within the existing stack
        // instead of rebuilding.
        if (studyIps == null && imageSet != null && alreadyLoadedInImageFrameCollection && isGlobalStackWindowEnabled()) {
            if (imageSet != null && !imageSet.isEmpty()) {
                setGlobalStack(isGlobalStackWindowEnabled());
            }
            // when global window is enabled for mg image then we get right image frame index.
            // so we must use only image frame index and paint the image.
            if (MammoUtils.isModalityMG(imageSet.getStudy().getSeriesModalities())) {
                // For MG the frame index is where the set starts in the stacked list.
                requestImageFrameIndexChange(getFrameIndex(imageSet), null, false, false);
            } else {
                try {
                    // get the image number of the first element of the newly selected series.
                    ImageSetElement imageSetElement = imageSet.getImageSetElement(0);
                    // Otherwise the index of the set's first element in the combined collection.
                    int aSelectedImageNumber = getImageFrameCollection().getImageFrameIndex(imageSetElement.getImage(),
                            imageSetElement.getImageFrameNumber());
                    updateSharing();
                    requestImageFrameIndexChange(aSelectedImageNumber, null, false, false);
                } catch (Exception theException) {
                    m_logger.info("Exception caught while getting selected image number: " + theException.getMessage());
                    m_logger.debug("Exception caught while getting selected image number: ", theException);
                    // On failure, the first frame of the set's series in the collection.
                    requestImageFrameIndexChange(m_imageFrameCollection.getFirstFrameIndex(imageSet.getImageSetElement(0).getImage().getOwner()), null, false, false);
                }
            }
        }
        else {
            // only do this is we are tracking the wl values
            if (isPreserveWindowLevelWithinViewport() && !isToggling()) {
                // before cleaning, clone current window and level value for the selected image window
                cloneSelectedImageWindowPS(imageSet);
            }
            // Presentations are cleared for a given StudyIPS, a new study or MG, except in the QC
            // editor.
            boolean clearPS = (studyIps != null || !alreadyLoadedInImageFrameCollection || MammoUtils
                    .isModalityMG(imageSet.getStudy().getSeriesModalities()))
                    && !isContainedInQcEditor();
            // so if this is not a qced image, and we contain stuff in the studyIPS map, and its from another study
            // we purge the studyPS
            if (!clearPS && m_studyIPSMap != null && imageSet != null && imageSet.getStudy() != null) {
                String newStudyInstanceUID = imageSet.getStudy().getStudyInstanceUID();
                if (m_studyIPSMap.containsKey(newStudyInstanceUID) && m_studyIPSMap.size() > 1) {
                    logger.warn("Study IPS has objects from other studies, Study IPS size is " + m_studyIPSMap.size());
                    clearPS = true;
                }
            }

            // cleanup old selections
            purgeData(clearPS);
            // After a purge with false, the old StudyIPS is reused.
            StudyIPS newStudyIps = m_studyIPS;

            if (newStudyIps == null && imageSet != null) {
                if (studyIps != null) {
                    newStudyIps = studyIps;
                } else {
                    String studyInstanceUid = imageSet.getStudy().getStudyInstanceUID();
                    newStudyIps = new StudyIPS(getStudyManager().getStudyIPS(studyInstanceUid),
                            StudyIPS.ANNOTATION_PRESENTATION_ATTRIBUTES, true);
                }
            }

            // Creates a thumbnail for a comparison study that has none.
            if (imageSet != null && !getImageViewerContainer().isQCEditor()
                    && getStudyManager().isShowThumbnailsForComparisonStudies()
                    && !getStudyManager().isScrollMGPriorsSupport()
                    && !getOwner().getOwner().getStudyPanel().hasThumbNail(imageSet)) {
                getOwner()
                        .getOwner()
                        .getStudyPanel()
                        .createThumbnail(true, true, new String[] { imageSet.getStudy().getStudyInstanceUID() });
            }
            // init rebuilds the window for the new set.
            init(imageSet, newStudyIps, layout);
            // apply foreign presentation states to the study
            if (imageSet != null && m_studyIPS != null) {
                StudyManager aStudyManager = getStudyManager();
                if (aStudyManager != null) {
                    // Foreign presentations registered for the study are added, then applied to
                    // this window's StudyIPS.
                    OpenStudy.addForeignPresentationState(aStudyManager, m_studyIPS.getStudyInstanceUid());
                }

                isForeignPSApplied = updateWithForeignPresentations(m_studyIPS, imageSet);
            }

            // update the window level, unless it was restored as part of any foreign presentations.
            if (isPreserveWindowLevelWithinViewport() && !isToggling()) {
                // if W/L mode is Auto
                if (isInAutoWLMode()) {
                    updateActivePresentationStateWindowLevel(imageSet, WindowLevelImageOperation.WindowLevelType.AUTO);
                }
                // if W/L mode is System Generated
                else if (isInSystemGeneratedWLMode()) {
                    updateActivePresentationStateWindowLevel(imageSet,
                            WindowLevelImageOperation.WindowLevelType.SYSTEM_GENERATED);
                }
                // if W/L mode is Manual
                else {
                    updateActivePresentationStateWindowLevel(imageSet, WindowLevelImageOperation.WindowLevelType.MANUAL);
                }
            }
            // update with the default preset preference
            else {
                // Otherwise the modality default applies unless a foreign presentation set the
                // level, in which case window level stops being shared.
                if (!isForeignPSApplied) {
                    updateWindowLevelWithDefaultPreference(imageSet, itsDefaultPresetForModality);
                } else {
                    isInSharedWLMode = false;
                }
            }
            // Grouped the selected image
            // we need save persistence grouped status to apply again
            if (anGroupedStatus) {
                // Grouping was saved before purgeData reset it.
                setGrouped(true);
            }
            if (imageSet != null && !imageSet.isEmpty()) {
                setGlobalStack(isGlobalStackWindowEnabled());
            }

        }

        if (imageSet != null) {
            // Without viewport preservation, the first frame starts with the study invert unless a
            // foreign presentation for this series can apply.
            if (!PreferenceManager.getInstance().getPreferenceAsBoolean("preserveWindowLevelWithinViewport", false)) {
                if (!UseForeignPresentation.canApplyForeignPresentation()
                        || !isSeriesContainForeignPresentation(imageSet, m_studyIPS)) {
                    // if the study inversion is set
                    // then we should ensure the new image window starts out in that state.
                    ImageFrameIPS imageFrameIps = getFirstImageFrameIPS(imageSet);
                    if (imageFrameIps != null) {
                        PresentationState psObject = imageFrameIps.getPresentationState();
                        psObject.setInvert(isStudyInvertSet());
                    }
                }
            }
        }
        boolean obeyPreference = !isBTOMultiFrameSet() || !isMultiFrameCollection();
        setImageLevelManipulation(obeyPreference ? isImageLevelManipulationModePreferenceSet()
                : obeyPreference);

        // if my stack of images is a scout
        m_isScout = hasScout();

        // Layout is revalidated before listeners hear about the new set.
        revalidate();
        notifyListeners(new ImageSetChangeListener(this));

        // Set the series name depending on the existence on the image set description
        if (imageSet != null && !imageSet.isEmpty()) {
            String tmpName = null;
            if (imageSet.getImageSetDescription() != null) {
                tmpName = ClientDisplayUtils.formatDICOMTextString(imageSet.getImageSetDescription());
            } else {
                tmpName = ClientDisplayUtils.formatDICOMTextString(imageSet.getImageSetNumber());
            }

            if (!StringUtils.isNullOrEmpty(tmpName)) {
                setName(tmpName);
            }
        }

        // Selects the window, then sets scroll-MG stacking for priors.
        requestSelection(this);
        setViewportForStackingMode(imageSet);
    }

	/**
	 * Clones the selected image window's presentation so its window level, zoom and pan can carry
	 * into the new set; nothing happens with no selected window or a null set.
	 */
	private void cloneSelectedImageWindowPS(ReadOnlyImageSet imageSet) {
		ImageWindow availableWindow = getSelectedImageWindow();
		if (availableWindow != null && imageSet != null) {
			PresentationState oldPresentationState = availableWindow.getPresentationState();
			if (oldPresentationState != null) {
				itsClonedOldPresentationState = oldPresentationState.clone();
			}
		}
	}


	//TODO: Place in window style class
	private static class EmptyWindowSimpleLineBorder extends LineBorder {

		private static final long serialVersionUID = 957455992148928140L;

		public EmptyWindowSimpleLineBorder() {
			// One-pixel gray border in 128, 128, 128.
			super(new java.awt.Color(0x80, 0x80, 0x80), 1);
		}

		@Override
		public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
			Color aColor = g.getColor();
			g.setColor(this.lineColor);

			// Draws only the bottom and right edges; the graphics color is restored afterwards.
			g.drawLine(x + 1, y + height - 1, width - 1, y + height - 1);
			g.drawLine(x + width - 1, 0, x + width - 1, height - 1);

			g.setColor(aColor);
		}

	}

	/**
	 * QC editor only: true titles the border Modified Image, false Original Image, and false also
	 * disables title bar actions.
	 */
	private boolean canModifyPresentation = true;

	/**
	 * For the primary study window with scroll-MG priors support: in paired-viewport mode only
	 * comparison studies are stacked; otherwise every set is.
	 */
	private void setViewportForStackingMode(final ReadOnlyImageSet imageSet) {
		if (getOwner() != null) {
			StudyWindow aStudyWindow = getOwner().getOwner();
			if (aStudyWindow != null) {
				StudyWindowManager aStudyWindowManager = aStudyWindow.getOwner();
				StudyManager aStudyManager = getStudyManager();
				if (aStudyWindowManager != null && imageSet != null && imageSet.getStudy() != null
						&& aStudyManager != null && aStudyManager.getPrimaryStudyUID() != null
						&& aStudyManager.isScrollMGPriorsSupport() && aStudyWindowManager.isPrimaryStudyWindow(aStudyWindow)) {
					if (getStudyManager().isPairedViewportStackingMode()) {
						setScrollMGStack(!getStudyManager().getPrimaryStudy().getStudyInstanceUID().equals(imageSet.getStudy().getStudyInstanceUID()));
					} else {
						setScrollMGStack(true);
					}
				}
			} else {
				m_logger.warn("Study Window is null");
			}
		} else {
			m_logger.warn("itsSeriesWindowManager is null");
		}
	}

	/**
	 * Looks up the ImageFrameIPS of the first frame of the first image in the specified image set.
	 *
	 * @param theImageSet the image set
	 * @return the first image frame's ImageFrameIPS, or null if it cannot be found
	 */
	private ImageFrameIPS getFirstImageFrameIPS(final ReadOnlyImageSet theImageSet) {
		// Needs a non-empty set whose first image has a series; returns the IPS of that image's
		// frame 0.
		if (theImageSet != null && theImageSet.getImageFrameCount() > 0) {
			ImageSetElement anImageSetElement = theImageSet.getImageSetElement(0);
			if (anImageSetElement != null) {
				Image anImage = anImageSetElement.getImage();
				if (anImage != null && anImage.getOwner() != null) {
					StudyIPS aStudyIPS = getStudyIPS(theImageSet.getStudy().getStudyInstanceUID());
					SeriesIPS aSeriesIPS = aStudyIPS.getSeriesIps(anImage.getOwner().getSeriesInstanceUID());
					if (aSeriesIPS != null) {
						return aSeriesIPS.getImageFrameIps(anImage.getServerIndependentSOPInstanceUID(), 0);
					}
				}
			}
		}
		return null;
	}


	/**
	 * Sets up sharing of the window level.  Without a cloned presentation state, a manual window level
	 * is copied into the shared presentation state; with one, the clone takes over the first frame's
	 * window level, pan, zoom and presentation mode.
	 *
	 * @param theImageSet
	 */
	private void updateSharedImagePresentationStateWindowLevel(final ReadOnlyImageSet theImageSet, final
	WindowLevelImageOperation.WindowLevelType theWLType) {
		// Called by updateAndShareWindowLevel when window level is preserved in the viewport or
		// the window is in scroll-MG stack.
		ImageFrameIPS imageFrameIps = getFirstImageFrameIPS(theImageSet);
		if (imageFrameIps != null) {
			StudyIPS aStudyIPS = imageFrameIps.getParent().getParent();
			if (itsClonedOldPresentationState == null) {
				if (theWLType == WindowLevelImageOperation.WindowLevelType.MANUAL) {
					PresentationState sharedPS = aStudyIPS.getSharedPresentationState();
					imageFrameIps.getPresentationState().copyTo(sharedPS, false);
					// copyTo is told not to copy everything; the user-changed flag is then set
					// explicitly.
					sharedPS.setUserChangedWindowLevel(true); // maintain flag
				}
			}
			if (itsClonedOldPresentationState != null) {
				itsClonedOldPresentationState.getWindowLevel().setWindowLevel(
						imageFrameIps.getPresentationState().getWindowLevel().getWindowWidth(),
						imageFrameIps.getPresentationState().getWindowLevel().getWindowCenter());
				Point aPanXY = imageFrameIps.getPresentationState().getZoomPan().getPanXY();
				if (aPanXY != null) {
					itsClonedOldPresentationState.getZoomPan().setPan(aPanXY.x, aPanXY.y);
				}
				itsClonedOldPresentationState.setZoomFactor(imageFrameIps.getPresentationState().getZoomPan().getZoom());
				itsClonedOldPresentationState.setPresentationMode(imageFrameIps.getPresentationState().getZoomPan().getPresentationMode());
			}
			// Viewing attributes are shared study-wide even when nothing was copied.
			aStudyIPS.setSharing(StudyIPS.VIEWING_PRESENTATION_ATTRIBUTES, StudyIPS.ShareLevel.STUDY);
		}
	}


	/**
	 * Copies the cloned window level, pan, zoom, presentation mode and invert into the study's shared
	 * {@link PresentationState} and shares it with the image set's first frame preferred.
	 *
	 * @param theImageSet
	 */
	private void updateActivePresentationStateWindowLevel(final ReadOnlyImageSet theImageSet, final
	WindowLevelImageOperation.WindowLevelType theWLType) {
		// Called from setSeriesData when window level is preserved within the viewport; the shared
		// state then passes its values to the first frame.
		ImageFrameIPS imageFrameIps = getFirstImageFrameIPS(theImageSet);
		if (imageFrameIps != null) {
			StudyIPS aStudyIPS = imageFrameIps.getParent().getParent();
			PresentationState sharedPS = aStudyIPS.getSharedPresentationState();
			if (itsClonedOldPresentationState != null) {
				sharedPS.getWindowLevel().setWindowLevel(
						itsClonedOldPresentationState.getWindowLevel().getWindowWidth(),
						itsClonedOldPresentationState.getWindowLevel().getWindowCenter());
				Point aPanXY = itsClonedOldPresentationState.getZoomPan().getPanXY();
				if (aPanXY != null) {
					sharedPS.getZoomPan().setPan(aPanXY.x, aPanXY.y);
				}
				sharedPS.setZoomFactor(itsClonedOldPresentationState.getZoomPan().getZoom());
				sharedPS.setPresentationMode(itsClonedOldPresentationState.getZoomPan().getPresentationMode());
				sharedPS.setInvert(itsClonedOldPresentationState.getInvert().isInvert());
			}
			// Moves the shared values onto the first frame's presentation.
			sharedPS.copyAttributes(imageFrameIps.getPresentationState());

			if (itsClonedOldPresentationState != null) {
				imageFrameIps.getPresentationState().setUserChangedWindowLevel(itsClonedOldPresentationState.isUserChangedWindowLevel());
			}

			Set<String> preferredImageFrames = new HashSet<String>(1);
			preferredImageFrames.add(imageFrameIps.getImageFrameIpsKey());
			// Copy so that removing INVERT does not change the shared constant set
			Set<StudyIPS.PresentationAttribute> viewingAttributes = new HashSet<StudyIPS.PresentationAttribute>(StudyIPS.VIEWING_PRESENTATION_ATTRIBUTES);
			viewingAttributes.remove(StudyIPS.PresentationAttribute.INVERT);

			// Shares at study level, preferring the first frame; invert is left out so each frame
			// keeps its own.
			aStudyIPS.setSharing(viewingAttributes, StudyIPS.ShareLevel.STUDY, preferredImageFrames);
		}
	}

	private void init(ReadOnlyImageSet imageSet, StudyIPS studyIps, LayoutModel theLayout) {

		// Must run on the Swing thread; builds everything for the set, or an empty black viewport
		// for null.
		if (!SwingInvoker.isEventDispatchThread()) {
			m_logger.warn("init() called from non AWT Event Thread");
			Thread.dumpStack();
		}

		if (HeavyweightRenderWindow.MEASURE_EXECUTION_TIME) {
			initDataCollectors();
		}

		// Server properties name the rules; empty names leave them null.
		if (!fallbackRulesRetrieved) {
			ServerConfiguration serverConfig = PreferenceManager.getInstance().getServerConfiguration();
			ClientSideRuleContext ruleContext = getStudyManager().getRuleContext();
			String modalityLutFallbackRuleName = serverConfig.getTorvodorServerProperty("Pacs.PresentationState.ModalityLutFallback.RuleName", "");
			if (!StringUtils.isNullOrEmpty(modalityLutFallbackRuleName)) {
				modalityLutFallbackRule = ruleContext.getRule(modalityLutFallbackRuleName, Rule.Type.BASIC);
			}
			String voiLutFallbackRuleName = serverConfig.getTorvodorServerProperty("Pacs.PresentationState.VoiLutFallback.RuleName", "");
			if (!StringUtils.isNullOrEmpty(voiLutFallbackRuleName)) {
				voiLutFallbackRule = ruleContext.getRule(voiLutFallbackRuleName, Rule.Type.BASIC);
			}
			fallbackRulesRetrieved = true;
		}

		assert(m_seriesDropTarget == null);
		assert(m_seriesDragSource == null);

		// Superclass set updated first, and again after the frame collection is assigned.
		setImageSet(imageSet);

		//Remove the old study IPS from the study if it no longer matches
		// the new study.
		if (m_studyIPS != null && !Objects.equals(m_studyIPS, studyIps)) {
			removeStudyIPS(m_studyIPS.getStudyInstanceUid());
			m_studyIPS = null;
		}

		if (imageSet != null) {

			setBorder(new EmptyBorder(0, 0, 1, 1));

			// Mouse modes follow the modality of the first image.
			if (m_mouseModeHandler == null) {
				m_mouseModeHandler = new SeriesWindowMouseModeSet(this, "series", imageSet.getImageSetElement(0).getImage().getOwner().getModality());
			} else {
				refreshMouseModeCycle();
			}

			Image aFirstImage = imageSet.getImageSetElement(0).getImage();
			Series tmpSeries = aFirstImage.getOwner();

			// Mark the SOPs in the series as active for MFRequestsManager
			MFRequestsManager mfRequestsManager = getStudyManager().getMFRequestsManager();
			// Every image of the set is marked active with the multi-frame requests manager.
			for (Image image : imageSet.getImageList()) {
				mfRequestsManager.addActiveSOP(image.getServerIndependentSOPInstanceUID());
			}

			//Set up Study/Series info structures for any new study.
			if (imageSet.getStudy() == null) {
				m_logger.warn("tmpSeries.getOwner() is null");
			}

			String aStudyInstanceUID = imageSet.getStudy().getStudyInstanceUID();
			if (studyIps == null) {
				m_logger.error("init(): A null Study IPS was passed in.");
			} else {
				// Added to the map only when it differs from the current one.
				if (!Objects.equals(studyIps, m_studyIPS)) {
					addStudyIPS(aStudyInstanceUID, studyIps);
					m_studyIPS = studyIps;
				}
			}

			// Make sure this series is properly added to the study IPS sharing.
			updateSharing();

			m_imageFrameCollection = imageSet;
			setImageSet(m_imageFrameCollection);

			assert(imageSet.equals(getImageSet()));

			// Default preset and window-level mode are chosen only when not preserving and the
			// shared level was not changed by the user.
			if (imageSet.getStudy() != null && !itsPreserveWindowLevelMode && studyIps != null && !studyIps.getSharedPresentationState().isUserChangedWindowLevel()) {
			    itsDefaultPresetForModality = WindowLevelPresetManager.getwindowLevelPresetManager().getDefaultPresetForModality(StudyUtils.getFirstImagingModality(imageSet.getStudy()));

				if (!isContainedInQcEditor()) {
					// An image with a VOI LUT takes the first window center/width explanation as
					// preset name; without one it uses the system-generated level.
					if (studyIps != null && studyIps.getSharedPresentationState().isVOILUTAvailable(aFirstImage)) {
						try {
							DICOMDataObjectProxy aDICOMObject = aFirstImage.getDICOMObject();
							if (aDICOMObject.getString("WindowCenterWidthExplanation") != null) {
								WindowCenterWidthExplanation aWindowCenterWidthExplanation = new WindowCenterWidthExplanation(aDICOMObject.getString("WindowCenterWidthExplanation"));
								String voiLUTPresetName = aWindowCenterWidthExplanation.getValue(0);
								setVOILUTPresetName(voiLUTPresetName);
							} else {
                                setWindowLevelMode(WindowLevelMenu.SYSTEMGENERATEDWL);
                                setSelectedWindowLevelPresetName(WindowLevelMenu.SYSTEMGENERATEDWL + "_");
							}
						} catch (DICOMProxyException exc) {
							exc.printStackTrace();
						}
					} else if(itsDefaultPresetForModality != null) {
					    // Apply the modality's default preset as the window level mode.
						if ("Auto".equalsIgnoreCase(itsDefaultPresetForModality.getPresetName())) {
                            setWindowLevelMode(WindowLevelMenu.AUTOWL);
						} else if ("System Generated".equalsIgnoreCase(itsDefaultPresetForModality.getPresetName())) {
                            setWindowLevelMode(WindowLevelMenu.SYSTEMGENERATEDWL);
						} else {
							setWindowLevelMode(itsDefaultPresetForModality.getPresetName());
						}
					} else {
						setWindowLevelMode(WindowLevelMenu.SYSTEMGENERATEDWL);
                        setSelectedWindowLevelPresetName(WindowLevelMenu.SYSTEMGENERATEDWL + "_");
					}
				}
			}

			// Each new set starts at frame 0.
			setCurrentImageFrameIndex(0);
			// Preference setting for Auto cine
			PreferenceManager aPrefManager = PreferenceManager.getInstance();
			this.itsAutoCineModalityPreference = aPrefManager.getPreferenceForModalityAsBoolean("autoCineMultiframeImage", tmpSeries.getModality(), true);

			// Initialize the auto-scroll controller.
			if (m_AutoScrollController == null) {
				m_AutoScrollController = new AutoScrollController(this);
			}

			//Initialize the cine controller.
			if (m_cineController == null) {
				m_cineController = new CineController(this);
			} else {
				m_cineController.updateControl();
			}
			boolean cineLoop = aPrefManager.getPreferenceForModalityAsBoolean("cineLoop", tmpSeries.getModality(), true);
			m_cineController.setCineLoop(cineLoop);

			// Set auto cine when this is a multi-frame image
			if (!isContainedInQcEditor()) {
				// More than five frames with auto cine: starts cine at 20 frames per second unless
				// the initial rate is automatic, and switches to the cine mouse mode.
				if (aFirstImage.getNumberOfFrames() > 5 && this.itsAutoCineModalityPreference) {
					// Use a fixed frame rate unless the initial frame rate is automatic.
				    if (!m_cineController.isInitialFrameRateAuto()) {
						m_cineController.setFrameRate(20);
					}
					m_cineController.start();
					new SetMouseMode("mouseModeCine").execute(this);
				} else {
					// US, or single-frame MG, stops a running cine and returns to window/level
					// mouse mode.
					if (("US".compareToIgnoreCase(tmpSeries.getModality()) == 0) ||
							((aFirstImage.getNumberOfFrames() == 1) && "MG".compareToIgnoreCase(tmpSeries.getModality()) == 0)) {
						if (m_cineController.isRunning()) {
							m_cineController.stop();
							new SetMouseMode("mouseModeWindowLevel").execute(this); //switch to window/level mouse mode when auto cine stops
						}
					}
				}
			}

			// In the QC editor the title bar uses the QC toolbar and is not added; a titled border
			// names the image as modified or original in white bold Arial.
			if (isContainedInQcEditor()) {
				m_titleButtonBar = new SeriesWindowTitleButtonBar(this, "appToolBarQCWindow", imageSet.getStudy());
				TitledBorder aTitledBorder = new TitledBorder(canModifyPresentation ? "Modified Image" : "Original Image");
				// Set the correct size of the QC fonts
				int fontSize = FontIconSizeUtils.getFontPhysicalIconSize();
				aTitledBorder.setTitleFont(new Font("Arial", Font.BOLD, fontSize));
				aTitledBorder.setTitleColor(Color.WHITE);
				aTitledBorder.setTitleJustification(2);
				setBorder(aTitledBorder);
			} else {
				m_titleButtonBar = new SeriesWindowTitleButtonBar(this, imageSet);
			}
			itsWindowTitleString = "";
			if (!isContainedInQcEditor()) {
				add(m_titleButtonBar, BorderLayout.NORTH);
			}
			// Create the drag source from the title bar's drag source.
			m_dndTransferable = new SeriesTransferable(this);
			// Drags start from the title bar's drag source and carry this window.
			m_seriesDragSource = new TorvodorDragSource(m_dndTransferable, m_titleButtonBar.getDragSource());

			// A manager with anything other than one cell is discarded and rebuilt.
			if (m_imageWindowManager != null && m_imageWindowManager.getLayoutModel().getNumCells() != 1) {
				remove(m_imageWindowManager);
				if (m_imageWindowManager != null) {
					m_imageWindowManager.freeInstance();
					m_imageWindowManager = null;
				}
			}
			// Null layout gives one cell.
			LayoutModel layoutModel = (theLayout == null ? new LayoutModel(1, 1) : theLayout);

			if (m_imageWindowManager == null) {
				// Stored toolbar and thumbnail spaces are handed to a new manager.
				m_imageWindowManager = new ImageWindowManager(layoutModel, this, m_imageFrameCollection);
				m_imageWindowManager.setSpaceForColourbar(itsSpaceForColourbar);
				m_imageWindowManager.setSpaceForAppToolbar(itsSpaceForApptoolbar);
				m_imageWindowManager.setSpaceForThumbnailbar(itsSpaceForLeftThumbnailbar, EnumPreferenceTypes.DisplayLocation.LEFT);
				m_imageWindowManager.setSpaceForThumbnailbar(itsSpaceForRightThumbnailbar, EnumPreferenceTypes.DisplayLocation.RIGHT);
				add(m_imageWindowManager);
			} else {
				m_imageWindowManager.setSeriesData(m_imageFrameCollection);
			}

			// Overlay state follows the study window.
			setDICOM6000OverlayVisible(getOwner().getOwner().isDICOM6000OverlayVisible());
			setDICOMOverlayVisible(getOwner().getOwner().isAllDICOMOverlayVisible());
			setSlicePositionIndicatorVisible(aPrefManager.getPreferenceForModalityAsBoolean("showSlicePositionIndicator", tmpSeries.getModality(), false));

			updateCADMarkings();
		} else {
			// Empty viewport: black background, bottom and right border, controllers kept, image
			// windows released and key events handled by the window itself.
			setBackground(Color.BLACK);
			setBorder(new EmptyWindowSimpleLineBorder());

			//Initialize the auto-scroll controller.
			if (this.m_AutoScrollController == null) {
				m_AutoScrollController = new AutoScrollController(this);
			}
			//Initialize the cine controller.
			if (this.m_cineController == null) {
				m_cineController = new CineController(this);
			}

			if (m_imageWindowManager != null) {
				//This window no longer shows a series, so release its image window manager.
				remove(m_imageWindowManager);
				m_imageWindowManager.freeInstance();
				m_imageWindowManager = null;
			}

			addKeyListener(this);
		}

		// The drop target is created last in both cases.
		m_seriesDropTarget = new SeriesDropTarget(this);
	}

	public void updateCineControlIfMF(Image theImage) {
		//----- Default cine action for auto-scrolling through multi-frame images
		//----- should be done if this is multi-frame image, or if existing cine is running
		if (theImage != null && theImage.getNumberOfFrames() > 5 && this.itsAutoCineModalityPreference && this.m_cineController != null && this.m_cineController.isRunning() && !m_cineController.hasAttemptedToGetAutoFrameRateFromDICOM()) {
			//----- Update frame rate of existing cine control
			m_cineController.updateCineControllerAutoFrameRate(theImage);
		}
	}

	//When this window shows no series, moves focus to the first image window of another series window in the owner.
	@Override
	public void setSelected(boolean theState) {

		// A selected empty viewport passes focus to the first image window of another
		// Series2DWindow in the owner.
		super.setSelected(theState);

		if ((m_imageWindowManager == null) && theState) {
			DragAndDropWindow[] windows = getOwner().getWindows();
			for (int i = 0; i < windows.length; i++) {
				if ((windows[i] != null) && windows[i] instanceof Series2DWindow && (((Series2DWindow) windows[i]).getFirstImageWindow() != null)) {
					((Series2DWindow) windows[i]).getFirstImageWindow().requestFocusInWindow();
					return;
				}
			}
		}
	}

	/**
	 * Applies the preset's width and center to the first frame and turns on shared window level so
	 * the series follows.
	 */
	private void updateWindowLevelWithDefaultPreference(ReadOnlyImageSet theImageSet, WindowLevelPresetData theDefaultPresetForModality)
	{
		//
		//	Don't bother trying to apply preset to image set.
		//
		if (theImageSet == null || theDefaultPresetForModality == null ||
				theDefaultPresetForModality.getPresetName().equalsIgnoreCase("System Generated") ||
				theDefaultPresetForModality.getPresetName().equalsIgnoreCase("Auto"))
		{
			return;
		}

		WindowLevel wlState = new WindowLevel(theDefaultPresetForModality.getWindowWidth(), theDefaultPresetForModality.getWindowCenter());

		if (theImageSet.getImageFrameCount() > 0)
		{
			ImageSetElement anImageSetElement = theImageSet.getImageSetElement(0);
			if (anImageSetElement != null)
			{

				Image anImage = anImageSetElement.getImage();

				if (anImage != null && anImage.getOwner() != null)
				{

					SeriesIPS aSeriesIPS = getStudyIPS(theImageSet.getStudy().getStudyInstanceUID()).getSeriesIps(anImage.getOwner().getSeriesInstanceUID());

					if (aSeriesIPS != null)
					{

						ImageFrameIPS imageFrameIps = aSeriesIPS.getImageFrameIps(anImage.getServerIndependentSOPInstanceUID(), 0);


						if (imageFrameIps != null)
						{

							PresentationState aPSObject = imageFrameIps.getPresentationState();
							//
							//	Set the preset's window level on the presentation state of the first frame.
							//
							aPSObject.setWindowLevel(wlState.getWindowWidth(), wlState.getWindowCenter());

							//
							//	Apply WL changes using other images in the image frame set for the current series
							//
							shareWindowLevelAttribute(aPSObject);

						}
					}
				}
			}
		}

		//
		//	Finally set the window level preset for command bar purposes.
		//
		setSelectedWindowLevelPresetName(theDefaultPresetForModality.getPresetName());
	}

	/**
	 * Turns the heavy weight components of this series window on or off. When the components are
	 * off the image windows are not visible.
	 */
	@Override
	public void setHeavyWeightComponentsVisible(boolean isVisible)
	{
		if (getImageWindowManager() != null)
		{
			getImageWindowManager().setHeavyWeightComponentsVisible(isVisible);
		}
	}

	@Override
	public String findPrivateTag(final String tagName)
	{
		// Window level from the first image window, shown only when window level applies and no
		// VOI LUT is selected. W 400, L 40 prints [W=400, L=40], or as a range [L=-160, U=240];
		// empty when not applicable, null without a presentation.
		if (tagName.equalsIgnoreCase("CurrentWindowLevel"))
		{
			ImageWindow iw = this.getFirstImageWindow();
			DecimalFormat df1 = new DecimalFormat("##");
			if (iw.getPresentationState() != null)
			{
				PresentationState psObject = iw.getPresentationState();

				boolean enableWindowLevel = true;
				if (psObject instanceof ColorPresentationState)
				{
					if (!psObject.isEnableColorWindowLevel())
					{
						enableWindowLevel = false;
					}
				}

				if (psObject != null && enableWindowLevel && psObject.getVOILUTSelection() < 0)
				{
					double width = psObject.getWindowWidth();
					double center = psObject.getWindowCenter();

					if (WindowLevelUtils.windowUsesRange(this))
					{
						return "[L=" + df1.format(center - width / 2) + ", U=" + df1.format(center + width / 2) + "]";
					}
					return "[W=" + df1.format(width) + ", L=" + df1.format(center) + "]";
				}
				return "";
			}
			return null;
		}
		else if (tagName.equalsIgnoreCase("CurrentZoom"))
		{
			ImageWindow iw = this.getFirstImageWindow();
			DecimalFormat df1 = new DecimalFormat("##");
			if (iw.getPresentationState() != null)
			{
				// Rounded percent: zoom 1.234 gives 123.4 + 0.5 = 123.9, cast to 123.
				int zoomPercent = (int) ((iw.getPresentationState().getZoomFactor() * 100) + 0.5);
				return "Zoom: " + df1.format(zoomPercent) + "%";
			}
			return null;
		}
		else
		{
			return null;
		}
	}

	private String getTextField(Study study, String tagName)
	{
		return getTextField(study, null, tagName, null, 0);
	}

	private String getTextField(ReadOnlyImageSet imageSet, String tagName, Image theImage, int theImageFrameNumber)
	{
		return getTextField(imageSet.getStudy(), imageSet, tagName, theImage, theImageFrameNumber);
	}

	private String getTextField(Study study,
			ReadOnlyImageSet imageSet, String tagName, Image theImage, int theImageFrameNumber)
	{
		// Private tags first; any other name goes to the display utilities.
		String privateTag = findPrivateTag(tagName);
		if (privateTag != null)
		{
			return privateTag;
		}

		return ClientDisplayUtils.getTextField(study, imageSet, tagName, theImage, theImageFrameNumber);
	}

	@Override
	public void updateWindowTitle()
	{
		updateWindowTitle(false);
	}

	/**
	 * Initialize window title string
	 */
	public synchronized void updateWindowTitle(final boolean theForceUpdate)
	{
		// Builds the title from patient fields when the patient differs from the primary study's,
		// study fields when the study differs from the study window's, then the toolbar's chosen
		// fields.
		startTimer(itsUpdateTitleCounter);

		List<String> strList = new ArrayList<>();
		StringBuilder aWindowTitleString = new StringBuilder();

		// A pending master ID callback for an older title is canceled.
		if (itsMasterIDCallback != null)
		{
			itsMasterIDCallback.cancel();
		}

		// Scroll-MG without global stack titles from the original set holding the current frame.
		ReadOnlyImageSet anImageSet = isGlobalStack() || !isScrollMGStack() ? getImageSet() : getImageSetGlobal();

		if (anImageSet != null)
		{

			Study study = anImageSet.getStudy();

			if (itsAppTitlebarPrefs == null)
			{
				retrieveAppTitleToolBarPreferences("seriesToolBar2DWindow");
			}
			ToolBarDescItem[] toolBarDescItems = itsAppTitlebarPrefs.getToolBarDescItems();

			if (toolBarDescItems == null)
			{
				// Defaults to series number, description and time.
				toolBarDescItems = new ToolBarDescItem[3];
				toolBarDescItems[0] = new ToolBarDescItem("SeriesNumber", true);
				toolBarDescItems[1] = new ToolBarDescItem("SeriesDescription", true);
				toolBarDescItems[2] = new ToolBarDescItem("SeriesTime", true);
			}

			//
			//	If this series window is not a manual or paired comparison of the same
			//	patient inside the current study. Then we must display enough information
			//	to indicate the user that it is *not* the same patient.
			//
			if (!getStudyManager().isPatientSameAsPrimaryStudyPatient(study))
			{
				// DICOM tag (0010,0010) Patient's Name
				String aPatientName = BlindReaderUIUtilities.applyBlindReader(getTextField(study, "PatientName"), 1048592);// anything that contains a PII
				if (aPatientName == null)
				{
					aPatientName = "";
				}
				strList.add(aPatientName);
				aWindowTitleString.append(aPatientName);

				//
				//	If master ID (EMPI) display is enabled, determine if we have the master id ready.
				//
				MasterIDManager masterIDManager = MasterIDManager.getInstance();
				boolean shouldDisplayLocal = masterIDManager.shouldDisplayLocalID();
				boolean shouldDisplayMaster = masterIDManager.shouldDisplayMasterID();
				boolean shouldDisplayMasterIPID = masterIDManager.shouldDisplayMasterIPID();

				PatientIDPair masterID = null;

				// Requests the master ID with a callback that refreshes the title once it arrives.
				if (shouldDisplayMaster)
				{
					itsMasterIDCallback = new MasterIDUpdateWindowTitleCallback();
					masterID = MasterIDManager.getMasterID(study, itsMasterIDCallback);
				}

				if (shouldDisplayLocal)
				{
					// DICOM tag (0010,0021) Issuer of Patient ID
					String aPtIDIssuer = BlindReaderUIUtilities.applyBlindReader(getTextField(study, "IPID"), 1048609);// anything that contains a PII
					if (aPtIDIssuer == null)
					{
						aPtIDIssuer = "";
					}
					strList.add(aPtIDIssuer);
				}
				if (shouldDisplayLocal)
				{
					// DICOM tag (0010,0020) Patient ID
					String aPatientID = BlindReaderUIUtilities.applyBlindReader(getTextField(study, "PatientID"), 1048608);// anything that contains a PII
					if (aPatientID == null)
					{
						aPatientID = "";
					}
					strList.add(aPatientID);
					aWindowTitleString.append(aPatientID);
				}

				// Master ID parts join the displayed list but not the cached string.
				if (masterID != null)
				{
					if (shouldDisplayMasterIPID)
					{
						strList.add(masterID.getIpid());
					}
				}

				if (masterID != null)
				{
					strList.add(masterID.getPid());
				}
			}

			//
			//	Do the same as what we did with patient if the series window is not a series from the
			//	same study as the current.
			//
			if (!getOwner().getOwner().getStudy().equals(study))
			{
				// DICOM tag (0008,0050) Accession Number
				String anAccessionNumber = BlindReaderUIUtilities.applyBlindReader(getTextField(study, "AccessionNumber"), 524368);// anything that contains a PII
				if (anAccessionNumber == null)
				{
					anAccessionNumber = "";
				}
				strList.add(anAccessionNumber);
				aWindowTitleString.append(anAccessionNumber);

				// DICOM tag (0008,0020) Study Date
				String aStudyDate = BlindReaderUIUtilities.applyBlindReader(getTextField(study, "StudyDate"), 524320);// anything that contains a PII
				if (aStudyDate == null)
				{
					aStudyDate = "";
				}
				strList.add(aStudyDate);
				aWindowTitleString.append(aStudyDate);
			}

			//
			//  Now allow user to select other string for the window title.
			//
			for (ToolBarDescItem aToolBarDescItem : toolBarDescItems)
			{
				boolean aVisible = aToolBarDescItem.getVisible();
				String aField = aToolBarDescItem.getFieldTag();
				int aDICOMTagInt = aToolBarDescItem.getTag();

				if (aVisible)
				{
					Image anImage = getFirstImageWindow() == null ? null : getFirstImageWindow().getImageModel();
					int aFrameNumber = getFirstImageWindow() == null ? 0 : getFirstImageWindow().getImageFrameNumber();

					//
					//		Fields about the current image are left out during image level manipulation.
					//
					if (!isImageLevelManipulation() || (!aField.startsWith("Current") && !aField.startsWith("current")))
					{
						String aPartOfTitleText = getTextField(anImageSet, aField, anImage, aFrameNumber);

						aPartOfTitleText = BlindReaderUIUtilities.applyBlindReader(aPartOfTitleText, aDICOMTagInt);// anything that contains a PII

						if (aPartOfTitleText == null)
						{
							aPartOfTitleText = "";
						}

						//
						//		An empty study icon is left out.
						//
						if (!"StudyIcon".equalsIgnoreCase(aField) || !aPartOfTitleText.isEmpty())
						{
							strList.add(aPartOfTitleText);
							aWindowTitleString.append(aPartOfTitleText);
						}
					}
				}
				// Without the patient, study and series view privilege and nothing to show, the
				// title is blanked.
				if (!BlindReaderUIUtilities.hasPatientStudySeriesInfoViewPrivilege() && strList.isEmpty())
				{
					getTitleButtonBar().setTitleText("");
				}
			}
		}

		boolean updateWindowTitle = false;

		// compareTo returns 0 when the strings are equal.
		if (theForceUpdate || itsWindowTitleString.compareTo(aWindowTitleString.toString()) != 0)
		{
			updateWindowTitle = true;
		}

		//
		//	Set the title when it changed or an update is forced.
		//
		if (getTitleButtonBar() != null && updateWindowTitle)
		{
			itsWindowTitleString = aWindowTitleString.toString();

			getTitleButtonBar().setTitleText(strList, true);
		}

		//
		//	Update the SequenceArrowIndicatorLabel if necessary
		//
		if (anImageSet != null)
		{
			if (getTitleButtonBar() != null)
			{
				// The stack indicator is refreshed when the title bar allows it for the set.
				boolean canEnable = getTitleButtonBar().canEnableArrowIndicator(anImageSet);
				if (canEnable)
				{
					getTitleButtonBar().updateStackIndicatorState();
				}
			}
		}

		stopTimer(itsUpdateTitleCounter, "updateWindowTitle");

	}

	/**
	 * Determine whether this window is hosted by the QC editor.
	 * @return true if the owner is a QC series window manager.
	 */
	public boolean isContainedInQcEditor()
	{
		// QC editor windows are owned by a QCSeriesWindowManager.
		return getOwner() instanceof QCSeriesWindowManager;
	}

	@Override
	public OutputStream writeXML()
	{
		m_logger.fatal("writeXML not implemented");
		return null;
	}

	@Override
	public void replaceWindow(InputStream inputStream)
	{
		processStream(inputStream);
	}

	@Override
	public String toString()
	{
		// Generate the basic string using the hashcode to make debugging easier.
		String superString = "SeriesWindow@" + Integer.toHexString(hashCode());
		ReadOnlyImageSet currentSeries = getImageSet();
		String seriesNumber = (currentSeries != null) ? currentSeries.getImageSetNumber() : "null series";
		String seriesDescription = (currentSeries != null) ? currentSeries.getImageSetDescription() : "";
		return superString + ";" + getClass().getName() + ";" + seriesNumber + "" + seriesDescription;
	}

	@Override
	public Object serialize()
	{
		// Capturing briefly leaves global stack; see the blob constructor.
		return new Series2DWindowBlob(this);
	}

	public Object serialize(boolean isCloneWindow)
	{
		return new Series2DWindowBlob(this, isCloneWindow);
	}

	public void deserialize(Object theObject)
	{
		deserialize(theObject, false);
	}

	/**
	 * Restore the window state from a saved blob.
	 * @param theObject the saved state
	 * @param theUsePreservedWL true to apply the window level stored in the blob
	 */
	public void deserialize(Object theObject, boolean theUsePreservedWL)
	{
		// Stops cine, finds the set by SOP UID or index, reloads through setSeriesData, then
		// reapplies modes, links, layout, frame, overlays and cine.
		if (theObject instanceof Series2DWindowBlob)
		{
			if (isCineRunning())
			{
				m_cineController.stop();
			}

			Series2DWindowBlob seriesWindowBlob = (Series2DWindowBlob) theObject;
			String aStudyInstanceUID = seriesWindowBlob.getStudyInstanceUID();
			ReadOnlyImageSet newImageSet = null;

			//
			//	Look up the image set by its SOP instance UID, or by its index when there is none.
			//
			String anImageSetSOPInstanceUID = seriesWindowBlob.getImageSetSOPInstanceUID();
			// SOP UID takes precedence; an index of -1 leaves the set null.
			if (anImageSetSOPInstanceUID != null && !anImageSetSOPInstanceUID.equalsIgnoreCase(""))
			{
				if (getStudyManager() != null && aStudyInstanceUID != null
						&& !anImageSetSOPInstanceUID.equalsIgnoreCase(""))
				{
					newImageSet = getStudyManager().getImageSet(aStudyInstanceUID, anImageSetSOPInstanceUID);
				}
			}
			else
			{
				int aImageSetID = seriesWindowBlob.getImageSetID();
				if (getStudyManager() != null && aStudyInstanceUID != null && aImageSetID > -1)
				{
					newImageSet = (ReadOnlyImageSet) getStudyManager().getImageSetsRaw(aStudyInstanceUID).get(aImageSetID);
				}
			}

			// Preserving the saved level forces series-level shared mode before the reload.
			if (theUsePreservedWL && !seriesWindowBlob.isImageLevelManipulation())
			{
				isInSharedWLMode = true;
				m_inImageManipulationMode = false;
				if (seriesWindowBlob.getWindowlevelMode() != null)
				{
					windowLevelMode = seriesWindowBlob.getWindowlevelMode();
				}
			}

			// The blob's StudyIPS is used when present.
			setSeriesData(newImageSet, seriesWindowBlob.getStudyIPS() == null ? null : seriesWindowBlob.getStudyIPS(), null);

			if (newImageSet != null && !getImageSet().isEmpty())
			{
				// Paired-viewport stack mode is aligned before scroll-MG is restored.
				if (seriesWindowBlob.isMGStackMode()
						&& seriesWindowBlob.isStackInPairedViewport() ^ getStudyManager().isPairedViewportStackingMode())
				{
					getStudyManager().switchCurrentStackMode();
				}
				setScrollMGStack(seriesWindowBlob.isMGStackMode());
				setGlobalStack(seriesWindowBlob.isGlobalStack());
				setImageLevelManipulation(seriesWindowBlob.isImageLevelManipulation());
				setGrouped(seriesWindowBlob.isGrouped());
				// Reference indices restored per axis as saved.
				setManualLinkReferenceImageFrameIndex('Z', seriesWindowBlob.getAxialManualLinkReferenceImageFrameIndex());
				setManualLinkReferenceImageFrameIndex('X', seriesWindowBlob.getSagittalManualLinkReferenceImageFrameIndex());
				setManualLinkReferenceImageFrameIndex('Y', seriesWindowBlob.getCoronalManualLinkReferenceImageFrameIndex());

				// Layout changed through the image layout command only when rows or columns
				// differ.
				if (getLayoutModel().getRows() != seriesWindowBlob.getRowsImageLayout()
						|| getLayoutModel().getCols() != seriesWindowBlob.getColsImageLayout())
				{
					CommandAdapter theCommand = new ImageLayout(seriesWindowBlob.getRowsImageLayout(),
							seriesWindowBlob.getColsImageLayout());
					theCommand.execute(this);
				}

				requestImageFrameIndexChange(seriesWindowBlob.getCurrentImageFrameIndex(), null, false, false);
				setDICOMOverlayVisible(seriesWindowBlob.isDICOMOverlayVisible());
				setSlicePositionIndicatorVisible(seriesWindowBlob.isSlicePositionIndicatorVisible());
				setSlicePositionIndicatorLocation(seriesWindowBlob.getSlicePositionIndicatorLocation(), false);
				setColorMap(seriesWindowBlob.getColorMapFileName() == null ? null
						: new ColorMap(seriesWindowBlob.getColorMapFileName()));

				if (seriesWindowBlob.isAutoCine())
				{
					if (m_cineController == null)
					{
						m_logger.warn("constructor: unable to start Cine mode!");
					}
					else
					{
						m_cineController.setFrameRate(seriesWindowBlob.getFrameRate());
						m_cineController.start();
					}
				}
			}

			//
			//	Apply the saved window level now, or defer it until the presentation state exists.
			//
			if (theUsePreservedWL && seriesWindowBlob.getWindowLevel() != null)
			{
				ImageWindow anImageWindow = getFirstImageWindow();
				if (anImageWindow != null)
				{
					WindowLevelImageOperation aWindowLevelImageOperation = new WindowLevelImageOperation(anImageWindow, false);
					aWindowLevelImageOperation.setWindowLevel((long) seriesWindowBlob.getWindowLevel().getWindowWidth(),
							(long) seriesWindowBlob.getWindowLevel().getWindowCenter(), true,
							WindowLevelImageOperation.WindowLevelType.MANUAL);
					if (anImageWindow.getPresentationState() != null)
					{
						aWindowLevelImageOperation.execute(anImageWindow);
						setSelectedWindowLevelPresetName(null);
					}
					else
					{
						anImageWindow.setPendingWindowLevelOp(aWindowLevelImageOperation);
					}
				}
			}
		}
		else
		{
			m_logger.warn("invalid object during deserialize");
		}
	}

	private static final String NODE_NAME = Series2DWindow.class.getName();

	// Keys for our XML representation
	private static final String GLOBAL_STACK_TAG = "GlobalStack";
	private static final String MG_STACK_MODE_TAG = "MGStackMode";
	private static final String STACK_PAIRED_VIEWPORT = "isStackInPairedViewport";
	private static final String IMAGE_LEVEL_MANIPULATION_TAG = "ImageLevelManipulation";
	private static final String MANUAL_LINKING_TAG = "ManualLinking";
	private static final String GROUPING_TAG = "Grouping";
	private static final String SERIES_SORT_TYPE_TAG = "SeriesSortType";
	private static final String AXIAL_MANUAL_LINK_TAG = "AxialManualLink";
	private static final String SAGITTAL_MANUAL_LINK_TAG = "SagittalManualLink";
	private static final String CORONAL_MANUAL_LINK_TAG = "CoronalManualLink";
	private static final String LAYOUT_ROWS_TAG = "SeriesLayoutRows";
	private static final String LAYOUT_COLS_TAG = "SeriesLayoutCols";
	private static final String AUTO_CINE_TAG = "AutoCineFlag";
	private static final String FRAME_RATE_TAG = "FrameRate";
	private static final String CURRENT_IMAGE_NUMBER_TAG = "CurrentImageNumber";
	private static final String SERIES_INSTANCE_UID_TAG = "SeriesInstanceUID";
	private static final String PR_SERIES_INSTANCE_UID_TAG = "PRSeriesInstanceUID";
	private static final String STUDY_INSTANCE_UID_TAG = "StudyInstanceUID";
	private static final String DICOM_OVERLAY_TAG = "DicomOverlay";
	private static final String DICOM6000_OVERLAY_TAG = "Dicom6000Overlay";
	private static final String AUTOINVERTED_IMAGES = "AutoInvertImages";
	private static final String QUADRANTZOOMED_IMAGES = "QuadrantZoomedImages";
	private static final String IMAGE_SET_ID_TAG = "ImageSetID";
	private static final String IMAGE_SET_SOP_INSTANCE_UID_TAG = "ImageSetSOPInstanceUID";
	private static final String SELECTED_IMAGE_SOP_INSTANCE_UID_TAG = "SelectedImageSOPInstanceUID";
	private static final String COLOR_MAP_TAG = "ColorMap";
	private static final String WINDOW_LEVEL_MODE_TAG = "WindowLevelMode";
	private RenderingPerformanceDataCollector.PerformanceCounter itsUpdateTitleCounter;

	/**
	 * Getter for XML root element name
	 * @return XML root element name
	 */
	public static String getXMLNodeName()
	{
		return NODE_NAME;
	}

	/**
	 * Getter for the StudyIPS which is specific to the series of this window.
	 * @return the StudyIPS of this window
	 */
	@Override
	public StudyIPS getStudyIPS()
	{
		return m_studyIPS;
	}

	@Override
	protected int getImageWindowCount()
	{
		// 0 without a manager.
		return m_imageWindowManager == null ? 0 : m_imageWindowManager.getWindows().length;
	}

    public int getCineFrameRate() {
        int aFrameRate = 0;
        if (m_cineController != null) {
            aFrameRate = m_cineController.getFrameRate();
        }
        return aFrameRate;
    }

    private RenderingPerformanceDataCollector itsDataCollector = null;

    // Timing is only recorded once the collectors have been created here.
    private synchronized void initDataCollectors() {
        // Creating the collector is what turns timing on for this window.
        itsRequestFrameChangeCounter = new RenderingPerformanceDataCollector.PerformanceCounter();
        itsDataCollector = new RenderingPerformanceDataCollector();
        itsUpdateTitleCounter = new RenderingPerformanceDataCollector.PerformanceCounter();
    }

    private synchronized void stopTimer(RenderingPerformanceDataCollector.PerformanceCounter theCounter,
                                        String theMethodName) {
        // No-op until initDataCollectors has run.
        if (itsDataCollector != null) {
            itsDataCollector.stoptTimer(theCounter, theMethodName);
        }
    }

    private synchronized void startTimer(RenderingPerformanceDataCollector.PerformanceCounter theCounter) {
        if (itsDataCollector != null) {
            itsDataCollector.startTimer(theCounter);
        }
    }

    public synchronized String getPerformanceInfo() {
        if (itsDataCollector != null) {
            return itsDataCollector.getInfoAsHTML("Series2DWindow(Class)");
        }
        return null;
    }

    public synchronized void clearPerformanceLog() {
        if (itsDataCollector != null) {
            itsDataCollector.clearPerformanceLog();
        }
    }


    /**
     * This class is used to serialize and deserialize series window data to and from a string.
     * It holds the layout, color map file name and display settings of a series window,
     * which allows the window to be restored when re-created.
     */
    public static class Series2DWindowBlob extends AbstractSeriesWindow.AbstractSeriesWindowBlob {

        /**
         * Element name of the blob in XML; getNodeName returns the same text.
         */
        public static final String SERIES_2D_WINDOW_BLOB_NODE_NAME = "Series2DWindowBlob";
        /**
         * Holds comma-separated SOP instance UIDs of the saved presentation states.
         */
        private static final String RELEVANT_PS_SOPUID_TAG = "RELEVANT_PS_SOPUID_TAG";
        private boolean itsGlobalStack;
        private boolean itsScrollMGStack;
        private boolean itsStackInPairedViewport;
        private boolean itsImageLevelManipulation;
        private boolean itsAutoCine;
        private boolean itsDICOMOverlayVisibility;
        private boolean itsSlicePositionIndicatorIsVisible;
        private Point2D itsSlicePositionIndicatorLocation;
        private boolean itsGrouped;
        private boolean itsManualLinked;
        private SeriesSort.SortType itsSeriesSortType;
        /**
         * Reference frame index per axis, -1 when not linked.
         */
        private int itsAxialManualLinkReferenceImageFrameIndex;
        private int itsSagittalManualLinkReferenceImageFrameIndex;
        private int itsCoronalManualLinkReferenceImageFrameIndex;
        private int itsRowsImageLayout;
        private int itsColsImageLayout;
        private int itsFrameRate;
        private int itsCurrentImageFrameIndex;
        /**
         * -1 until found; hanging-protocol blobs default to 1.
         */
        private int itsImageSetID = -1;
        private String itsImageSetSOPInstanceUID = "";
        private String itsSelectedImageSOPInstanceUID = "";
        private String itsSeriesInstanceUID;
        private String itsPRSeriesInstanceUID;
        private String itsStudyInstanceUID;
        private String itsColorMapFileName;
        private PRSeries itsPRSeries;
        private ArrayList<String> itsRelevantSOPInsUIDList;
        private StudyIPS itsStudyIPS;
        private Node itsStudyIPSNode;
        private SeriesSettings itsSeriesSettings;
        private String itsWindowLevelMode;
        private String itsMouseMode;
        /**
         * Comma-led lists of UID_frame entries, such as ,1.2.3_0,1.2.4_2.
         */
        private String itsAutoInvertedImages = "";
        private String itsQuadrantZoomedImages = "";
        private boolean isAPartOfPrimaryStudy;
        private Dimension itsFirstImageWindowDimension = null;
        private WindowLevel itsWindowLevel;
        /**
         * Not written to XML.
         */
        private ReadOnlyImageSet itsMammoToggleRequester;

        /**
         * Captures the state of the given series window.
         *
         * @param theSeries2DWindow Series2DWindow
         */
        public Series2DWindowBlob(Series2DWindow theSeries2DWindow) {
            this(theSeries2DWindow, false);
        }


        /**
         * Captures the state of the given series window.
         *
         * @param theSeries2DWindow Series2DWindow
         * @param isCloneWindow     true if the window is cloned
         */
        public Series2DWindowBlob(Series2DWindow theSeries2DWindow, boolean isCloneWindow) {
            itsGlobalStack = theSeries2DWindow.isGlobalStack();
            itsScrollMGStack = theSeries2DWindow.isScrollMGStack();
            itsStackInPairedViewport = theSeries2DWindow.getStudyManager().isPairedViewportStackingMode();
            // Captured before global stack is turned off, so it is the stacked index.
            itsCurrentImageFrameIndex = theSeries2DWindow.getCurrentImageFrameIndex();
            // Global stack is switched off while capturing so set, layout and IDs refer to the
            // original set, and switched back on at the end.
            if (itsGlobalStack) {
                theSeries2DWindow.setGlobalStack(false);
            }
            itsGrouped = theSeries2DWindow.isGrouped();
            itsWindowLevelMode = theSeries2DWindow.getWindowLevelMode();
            itsSeriesSortType = theSeries2DWindow.getSeriesSortType();
            itsManualLinked = theSeries2DWindow.isManuallyLinked();
            itsAxialManualLinkReferenceImageFrameIndex = theSeries2DWindow.getManualLinkReferenceImageFrameIndex('Z');
            itsSagittalManualLinkReferenceImageFrameIndex = theSeries2DWindow.getManualLinkReferenceImageFrameIndex('X');
            itsCoronalManualLinkReferenceImageFrameIndex = theSeries2DWindow.getManualLinkReferenceImageFrameIndex('Y');
            if ((theSeries2DWindow.getImageSet() != null) && (theSeries2DWindow.getImageWindowManager() != null)) {
                itsRowsImageLayout = theSeries2DWindow.getLayoutModel().getRows();
                itsColsImageLayout = theSeries2DWindow.getLayoutModel().getCols();
            }

            itsAutoCine = theSeries2DWindow.isCineRunning();
            itsFrameRate = theSeries2DWindow.getCineFrameRate();
            // Manipulation mode recorded only when the window has a StudyIPS.
            if (theSeries2DWindow.getStudyIPS() != null ) {
                itsImageLevelManipulation = theSeries2DWindow.isImageLevelManipulation();
            }

            ReadOnlyImageSet aImageSet = theSeries2DWindow.getImageSet();

            // In scroll-MG the original set holding the current frame is saved, not the combined
            // set.
            if (!itsGlobalStack && itsScrollMGStack) {
                aImageSet = theSeries2DWindow.getImageSetGlobal();
            }

            if (aImageSet != null) {
                ImageWindow anImageWindow = theSeries2DWindow.getFirstImageWindow();
                if (null != anImageWindow) {
                    Image anImage = anImageWindow.getImageModel();
                    if (null != anImage) {
                        itsSeriesInstanceUID = anImage.getOwner().getSeriesInstanceUID();
                    }
                }
                Study aStudy = aImageSet.getStudy();
                if (aStudy != null) {
                    itsStudyInstanceUID = aStudy.getStudyInstanceUID();
                    // A clone gets its own StudyIPS linked to the source; otherwise the window's
                    // is shared. grabInstance holds a reference that dispose releases.
                    if (isCloneWindow) {
                        itsStudyIPS = new StudyIPS(theSeries2DWindow.getStudyIPS(itsStudyInstanceUID),
                                KeyImageManager.SpineLabelSharingType.LINK_WITH_SOURCE_IPS);
                    } else {
                        itsStudyIPS = theSeries2DWindow.getStudyIPS(itsStudyInstanceUID);
                    }
                    if (itsStudyIPS != null) {
                        itsStudyIPS.grabInstance();
                    }
                    Image imageModel = theSeries2DWindow.getFirstNonNullImageWindow().getImageModel();
                    if (imageModel != null) {
                        itsSelectedImageSOPInstanceUID = theSeries2DWindow.getFirstNonNullImageWindow().getImageModel().getServerIndependentSOPInstanceUID();
                    }

                    // Records whether this is the primary study.
                    setPrimaryStudy(itsStudyInstanceUID.equalsIgnoreCase(theSeries2DWindow.getStudyManager().getPrimaryStudyUID()));

                    List<ImageSet> anImageSetsRaw = theSeries2DWindow.getStudyManager().getImageSetsRaw(itsStudyInstanceUID);
                    ImageSetElement aImageSetElement = aImageSet.getImageSetElement(0);
                    // Finds the raw set containing the set's first element; its position and first
                    // image UID identify the set on restore.
                    for (int anImageSetRowID = 0; anImageSetRowID < anImageSetsRaw.size(); anImageSetRowID++) {
                        int anImageFrameIndex = anImageSetsRaw.get(anImageSetRowID).
                                getImageFrameIndex(aImageSetElement.getImage(), aImageSetElement.getImageFrameNumber());
                        if (anImageFrameIndex != -1) {
                            itsImageSetID = anImageSetRowID;
                            ImageSetElement anImageSetElement = anImageSetsRaw.get(anImageSetRowID).getImageSetElement(0);
                            if (anImageSetElement != null) {
                                itsImageSetSOPInstanceUID = anImageSetElement.getImage().getServerIndependentSOPInstanceUID();
                            }
                            break;
                        }
                    }
                }
            }

            itsDICOMOverlayVisibility = theSeries2DWindow.isDICOMOverlayVisible();
            itsSlicePositionIndicatorIsVisible = theSeries2DWindow.isSlicePositionIndicatorVisible();
            itsSlicePositionIndicatorLocation = theSeries2DWindow.getSlicePositionIndicatorLocation();

            if (theSeries2DWindow.getColorMap() != null) {
                itsColorMapFileName = theSeries2DWindow.getColorMap().getColorMapFile();
            }

            ImageWindow firstImageWindow = theSeries2DWindow.getFirstImageWindow();
            if (firstImageWindow != null) {
                itsFirstImageWindowDimension = firstImageWindow.getSize();
            }

            if ((theSeries2DWindow.getStudyIPS() != null)) {
                if (itsStudyIPS == null) {
                    itsStudyIPS = new StudyIPS(theSeries2DWindow.getStudyIPS(), KeyImageManager.SpineLabelSharingType.LINK_WITH_SOURCE_IPS);
                }
                // Builds both lists from the image windows; a window whose current quadrant is not
                // 0 counts as quadrant zoomed.
                itsAutoInvertedImages = "";
                itsQuadrantZoomedImages = "";
                StringBuilder qzi = new StringBuilder();
                StringBuilder aii = new StringBuilder();
                ImageWindowManager anImageWindowManager = theSeries2DWindow.getImageWindowManager();
                if (anImageWindowManager != null) {
                    DragAndDropWindow[] aWindows = anImageWindowManager.getWindows();
                    if(aWindows != null){
                        for (DragAndDropWindow aWindow : aWindows) {
                            if(aWindow instanceof ImageWindow){
                                ImageWindow anImageWindow = (ImageWindow) aWindow;
                                Image anImageModel = anImageWindow.getImageModel();
                                if(anImageModel != null){
                                    String aSOPInstanceUID = anImageModel.getServerIndependentSOPInstanceUID();
                                    int anImageFrameNumber = anImageWindow.getImageFrameNumber();
                                    if( anImageWindow.getCurrentQuadrant() != 0){
                                        qzi.append(",").append(aSOPInstanceUID).append("_").append(anImageFrameNumber);
                                    }
                                    if(anImageWindow.isAutoInvert()){
                                        aii.append(",").append(aSOPInstanceUID).append("_").append(anImageFrameNumber);
                                    }
                                }
                            }
                        }
                    }
                }
                itsQuadrantZoomedImages = qzi.toString();
                itsAutoInvertedImages = aii.toString();
            }

            if (itsGlobalStack) {
                theSeries2DWindow.setGlobalStack(true);
            }
            if (firstImageWindow != null) {
                PresentationState aPresentationState = firstImageWindow.getPresentationState();
                // A user-changed window level is kept as whole numbers together with its VOI LUT
                // selection.
                if ((aPresentationState != null) && (aPresentationState.isUserChangedWindowLevel())) {
                    WindowLevel aLastWindowLevel = aPresentationState.getWindowLevel();
                    if (aLastWindowLevel != null) {
                        itsWindowLevel = new WindowLevel(
                                (long) aLastWindowLevel.getWindowWidth(), (long) aLastWindowLevel.getWindowCenter());
                        itsWindowLevel.setVOILUTSelection(aLastWindowLevel.getVOILUTSelection());
                    }
                }
            }
        }

        /**
         * Creates a new series window blob based on the settings.
         *
         * @param theSeriesSettings setting to apply
         */
        public Series2DWindowBlob(SeriesSettings theSeriesSettings) {
            // From hanging-protocol settings: layout defaults to one cell, a missing or -1 frame
            // index becomes 0, image set ID defaults to 1, and a positive cine rate turns on auto
            // cine.
            itsGlobalStack = theSeriesSettings.isGlobalStack();
            itsScrollMGStack = theSeriesSettings.isMGStackMode();
            itsStackInPairedViewport = theSeriesSettings.isMGStackModeInPairedViewport();
            itsImageLevelManipulation = false;
            itsGrouped = theSeriesSettings.isGrouped();
            itsRowsImageLayout = ((theSeriesSettings.getRowsImageLayout() != null) ? theSeriesSettings.getRowsImageLayout().intValue() : 1);
            itsColsImageLayout = ((theSeriesSettings.getColsImageLayout() != null) ? theSeriesSettings.getColsImageLayout().intValue() : 1);
            itsAutoCine = false;
            itsFrameRate = 0;
            Integer aCurrentFrameIndex = theSeriesSettings.getCurrentFrameIndex();
            itsCurrentImageFrameIndex = (((null != aCurrentFrameIndex) && (aCurrentFrameIndex.intValue() != -1)) ? aCurrentFrameIndex.intValue() : 0);
            itsSeriesInstanceUID = theSeriesSettings.getSeriesInstanceUID();
            itsImageSetID = ((theSeriesSettings.getImageSetID() != null) ? theSeriesSettings.getImageSetID().intValue() : 1);
            // A -1 image set ID is logged with a stack trace.
            if (itsImageSetID == -1) {
                m_logger.info("Image Set ID " + itsImageSetID, new Exception());
            }
            itsDICOMOverlayVisibility = theSeriesSettings.isDICOMOverlayVisibility();
            itsSlicePositionIndicatorIsVisible = theSeriesSettings.isSlicePositionIndicatorVisible();
            itsSlicePositionIndicatorLocation = theSeriesSettings.getSlicePositionIndicatorLocation();

            itsStudyInstanceUID = theSeriesSettings.getStudyInstanceUID();
            itsSeriesSettings = theSeriesSettings;
            itsSeriesSortType = theSeriesSettings.getSortOrder();

            itsImageLevelManipulation = theSeriesSettings.isImageLevelManipulation();
            itsMouseMode = theSeriesSettings.getMouseMode();

            itsColorMapFileName = theSeriesSettings.getColorMapFile();

            if ((theSeriesSettings.getCineFrameRate() != null) && (theSeriesSettings.getCineFrameRate().intValue() > 0)) {
                itsAutoCine = true;
                itsFrameRate = theSeriesSettings.getCineFrameRate();
            }
        }

        /**
         * Saves the PR series from specified info.
         *
         * @param thePRSeriesInfo             series info to use
         * @param theFirstImageWindowDimension window dim
         */
        private void savePresentationStateModelAsDICOM(StudyPresentationStep.PRSeriesInfo thePRSeriesInfo,
                                                       Dimension theFirstImageWindowDimension) {
            try {
                if (itsStudyIPS != null) {
                    SeriesIPS aSeriesIPS;
                    // Global stack saves the whole StudyIPS; otherwise the series IPS. The new PR
                    // series' instance UIDs become the relevant list, and it is merged into or
                    // added to the study.
                    if (itsGlobalStack) {
                        aSeriesIPS = null;
                    } else {
                        aSeriesIPS = itsStudyIPS.getSeriesIps(itsSeriesInstanceUID);
                    }
                    if (aSeriesIPS != null && aSeriesIPS.getParent() != null && aSeriesIPS.getParent().getStudy() != null) {
                        itsPRSeries = StudyPresentationUtil.saveSeriesIPSAsDICOM(
                                aSeriesIPS, thePRSeriesInfo, false, theFirstImageWindowDimension);
                        itsRelevantSOPInsUIDList = new ArrayList<String>();
                        if (itsPRSeries != null) {
                            SortableArrayList<DICOMInstance> aNonImageInstanceList = itsPRSeries.getNonImageInstanceList();
                            for (DICOMInstance anANonImageInstanceList : aNonImageInstanceList) {
                                String aInstanceUID = anANonImageInstanceList.getSOPInstanceUID();
                                itsRelevantSOPInsUIDList.add(aInstanceUID);
                            }
                            itsPRSeriesInstanceUID = thePRSeriesInfo.getPRSeriesInstanceUID();
                            Study aStudy = aSeriesIPS.getParent().getStudy();
                            if (aStudy != null) {
                                Series aSeries = aStudy.getSeries(itsPRSeriesInstanceUID);
                                if (aSeries != null) {
                                    aSeries.merge(itsPRSeries);
                                } else {
                                    aStudy.addSeries(itsPRSeries);
                                }
                            }
                        }
                    } else {
                        itsPRSeries = StudyPresentationUtil.saveStudyIPSAsDICOM(
                                itsStudyIPS, thePRSeriesInfo, false, theFirstImageWindowDimension);
                        itsRelevantSOPInsUIDList = new ArrayList<String>();
                        if (itsPRSeries != null) {
                            SortableArrayList<DICOMInstance> aNonImageInstanceList = itsPRSeries.getNonImageInstanceList();
                            for (DICOMInstance anANonImageInstanceList : aNonImageInstanceList) {
                                itsRelevantSOPInsUIDList.add(anANonImageInstanceList.getSOPInstanceUID());
                            }
                            itsPRSeriesInstanceUID = thePRSeriesInfo.getPRSeriesInstanceUID();
                        }
                    }
                }
            } catch (DICOMProxyException theException) {
                // DICOM errors are logged; the blob is then written without PR data.
                m_logger.error("Error while creating PR Series from StudyIPS ", theException);
            }
        }

        /**
         * Create SeriesWindowBlob from XML DOM Node.
         *
         * @param theNode - XML DOM Node
         */
        public Series2DWindowBlob(Node theNode) {
            readXML(theNode);
        }

        @Override
        public void readXML(Node theXmlNode) {
            // Reads the same tags writeXML writes.
            itsGlobalStack = XMLUtility.getBoolean(theXmlNode, "GlobalStack");
            itsScrollMGStack = XMLUtility.getBoolean(theXmlNode, "MGStackMode");
            itsStackInPairedViewport = XMLUtility.getBoolean(theXmlNode, "isStackInPairedViewport");
            itsImageLevelManipulation = XMLUtility.getBoolean(theXmlNode, "ImageLevelManipulation");

            itsGrouped = XMLUtility.getBoolean(theXmlNode, "Grouping");
            itsManualLinked = XMLUtility.getBoolean(theXmlNode, "ManualLinking");

            String aSeriesSortType = XMLUtility.getString(theXmlNode, "SeriesSortType");
            if (aSeriesSortType != null) {
                // valueOf throws for an unknown name.
                itsSeriesSortType = SeriesSort.SortType.valueOf(aSeriesSortType);
            }
            itsAxialManualLinkReferenceImageFrameIndex = XMLUtility.getInteger(theXmlNode, "AxialManualLink");
            itsSagittalManualLinkReferenceImageFrameIndex = XMLUtility.getInteger(theXmlNode, "SagittalManualLink");
            itsCoronalManualLinkReferenceImageFrameIndex = XMLUtility.getInteger(theXmlNode, "CoronalManualLink");
            itsRowsImageLayout = XMLUtility.getInteger(theXmlNode, "SeriesLayoutRows");
            itsColsImageLayout = XMLUtility.getInteger(theXmlNode, "SeriesLayoutCols");
            itsAutoCine = XMLUtility.getBoolean(theXmlNode, "AutoCineFlag");
            itsFrameRate = XMLUtility.getInteger(theXmlNode, "FrameRate");
            itsCurrentImageFrameIndex = XMLUtility.getInteger(theXmlNode, "CurrentImageNumber");
            itsSeriesInstanceUID = XMLUtility.getString(theXmlNode, "SeriesInstanceUID");
            itsStudyInstanceUID = XMLUtility.getString(theXmlNode, "StudyInstanceUID");

            itsImageSetID = XMLUtility.getInteger(theXmlNode, "ImageSetID");
            itsImageSetSOPInstanceUID = XMLUtility.getString(theXmlNode, "ImageSetSOPInstanceUID");
            itsSelectedImageSOPInstanceUID = XMLUtility.getString(theXmlNode, "SelectedImageSOPInstanceUID");

            itsDICOMOverlayVisibility = XMLUtility.getBoolean(theXmlNode, "DicomOverlay");
            itsSlicePositionIndicatorIsVisible = XMLUtility.getBoolean(theXmlNode, "SlicePositionIndicator");
            itsSlicePositionIndicatorLocation = XMLUtility.getPoint2D(theXmlNode, "SlicePositionIndicatorLocation");
            itsAutoInvertedImages = XMLUtility.getString(theXmlNode, "AutoInvertImages");
            itsQuadrantZoomedImages = XMLUtility.getString(theXmlNode, "QuadrantZoomedImages");
            itsColorMapFileName = XMLUtility.getString(theXmlNode, "ColorMap");
            itsWindowLevelMode = XMLUtility.getString(theXmlNode, "WindowLevelMode");

            if (itsRelevantSOPInsUIDList == null) {
                itsRelevantSOPInsUIDList = new ArrayList<String>();
            }
            itsRelevantSOPInsUIDList.clear();

            // The trailing comma written by writeXML adds no empty entry, since split drops
            // trailing empty strings.
            String relevantSOPInstanceUID = XMLUtility.getString(theXmlNode, "RELEVANT_PS_SOPUID_TAG");
            if (relevantSOPInstanceUID != null) {
                String[] sopIntanceUIDList = relevantSOPInstanceUID.split(",");
                itsRelevantSOPInsUIDList.addAll(Arrays.asList(sopIntanceUIDList));
            }
            // Without PR UIDs, the StudyIPS child node is kept for restoreStudyIPS.
            if (itsRelevantSOPInsUIDList.size() == 0) {
                itsStudyIPSNode = XMLUtility.findSingleChildElement(theXmlNode, StudyIPS.class.getSimpleName());
            }
            itsPRSeriesInstanceUID = XMLUtility.getString(theXmlNode, "PRSeriesInstanceUID");
        }

        @Override
        public void writeXML(XMLPrintStream thePrintStream) {
            writeXML(thePrintStream, null);
        }

        @Override
        public void writeXML(XMLPrintStream thePrintStream, StudyPresentationStep.PRSeriesInfo theSeriesInfo) {
            // With PR series info the presentation is saved as DICOM and referenced by UID;
            // otherwise the StudyIPS is written inline.
            thePrintStream.println(XMLUtility.startTag(getNodeName()));

            thePrintStream.printElement("GlobalStack", itsGlobalStack);
            thePrintStream.printElement("MGStackMode", itsScrollMGStack);
            thePrintStream.printElement("isStackInPairedViewport", itsStackInPairedViewport);

            thePrintStream.printElement("ImageLevelManipulation", itsImageLevelManipulation);

            thePrintStream.printElement("Grouping", itsGrouped);
            thePrintStream.printElement("ManualLinking", itsManualLinked);

            if (itsSeriesSortType != null) {
                thePrintStream.printElement("SeriesSortType", itsSeriesSortType.name());
            }
            thePrintStream.printElement("AxialManualLink", itsAxialManualLinkReferenceImageFrameIndex);
            thePrintStream.printElement("SagittalManualLink", itsSagittalManualLinkReferenceImageFrameIndex);
            thePrintStream.printElement("CoronalManualLink", itsCoronalManualLinkReferenceImageFrameIndex);

            thePrintStream.printElement("SeriesLayoutRows", itsRowsImageLayout);
            thePrintStream.printElement("SeriesLayoutCols", itsColsImageLayout);
            thePrintStream.printElement("AutoCineFlag", itsAutoCine);
            thePrintStream.printElement("FrameRate", itsFrameRate);
            thePrintStream.printElement("CurrentImageNumber", itsCurrentImageFrameIndex);
            thePrintStream.printElement("SeriesInstanceUID", itsSeriesInstanceUID);
            thePrintStream.printElement("StudyInstanceUID", itsStudyInstanceUID);

            thePrintStream.printElement("ImageSetID", itsImageSetID);
            thePrintStream.printElement("ImageSetSOPInstanceUID", itsImageSetSOPInstanceUID);
            thePrintStream.printElement("SelectedImageSOPInstanceUID", itsSelectedImageSOPInstanceUID);

            thePrintStream.printElement("DicomOverlay", itsDICOMOverlayVisibility);
            thePrintStream.printElement("SlicePositionIndicator", itsSlicePositionIndicatorIsVisible);
            thePrintStream.printElement("SlicePositionIndicatorLocation", itsSlicePositionIndicatorLocation);

            thePrintStream.printElement("AutoInvertImages", itsAutoInvertedImages);
            thePrintStream.printElement("QuadrantZoomedImages", itsQuadrantZoomedImages);

            thePrintStream.printElement("ColorMap", itsColorMapFileName);

            // Mode written only when non-empty.
            if (!StringUtils.isNullOrEmpty(itsWindowLevelMode)) {
                thePrintStream.printElement("WindowLevelMode", itsWindowLevelMode);
            }

            if (theSeriesInfo != null) {
                savePresentationStateModelAsDICOM(theSeriesInfo, itsFirstImageWindowDimension);
                if (itsRelevantSOPInsUIDList != null) {
                    Iterator<String> aKeys = itsRelevantSOPInsUIDList.iterator();
                    StringBuilder aSOPInsUIDs = new StringBuilder();
                    while (aKeys.hasNext()) {
                        aSOPInsUIDs.append(aKeys.next()).append(",");
                    }
                    thePrintStream.printElement("RELEVANT_PS_SOPUID_TAG", aSOPInsUIDs
                            .toString());
                }
            } else if (itsStudyIPS != null) {
                writeStudyIPSAsXML(thePrintStream);
            }
            if (itsPRSeriesInstanceUID != null && itsPRSeriesInstanceUID.length() > 0) {
                thePrintStream.printElement("PRSeriesInstanceUID", itsPRSeriesInstanceUID);
            }
            thePrintStream.println(XMLUtility.endTag(getNodeName()));
        }

        private void writeStudyIPSAsXML(XMLPrintStream thePrintStream) {
            if (itsStudyIPS != null) {
                // StudyIPS written to a buffer, parsed back into itsStudyIPSNode, and copied into
                // the stream.
                ByteArrayOutputStream aByteArrayOutputstream = new ByteArrayOutputStream();
                XMLPrintStream aXMLPrintStream = new XMLPrintStream(aByteArrayOutputstream);
                itsStudyIPS.writeXML(aXMLPrintStream, PresentationState.SaveOptions.SAVEIPSATTRIBUTES);
                String aStudyIPSString = aByteArrayOutputstream.toString();
                NodeList aNodeFromStream = XMLUtility.getNodeFromStream(new ByteArrayInputStream(aStudyIPSString
                        .getBytes()), StudyIPS.class.getSimpleName());
                if (aNodeFromStream != null && aNodeFromStream.getLength() > 0) {
                    itsStudyIPSNode = aNodeFromStream.item(0);
                }
                thePrintStream.print(aStudyIPSString);
            }
        }

        public boolean isGlobalStack() {
            return itsGlobalStack;
        }

        public boolean isMGStackMode() {
            return itsScrollMGStack;
        }

        public boolean isStackInPairedViewport() {
            return itsStackInPairedViewport;
        }

        public boolean isImageLevelManipulation() {
            return itsImageLevelManipulation;
        }

        public boolean isAutoCine() {
            return itsAutoCine;
        }

        public boolean isDICOMOverlayVisible() {
            return itsDICOMOverlayVisibility;
        }

        public boolean isSlicePositionIndicatorVisible() {
            return itsSlicePositionIndicatorIsVisible;
        }

        public Point2D getSlicePositionIndicatorLocation() {
            return itsSlicePositionIndicatorLocation;
        }

        public boolean isGrouped() {
            return itsGrouped;
        }

        public SeriesSort.SortType getSeriesSortType() {
            return itsSeriesSortType;
        }

        public boolean isManualLinked() {
            return itsManualLinked;
        }

        public int getAxialManualLinkReferenceImageFrameIndex() {
            return itsAxialManualLinkReferenceImageFrameIndex;
        }

        public int getSagittalManualLinkReferenceImageFrameIndex() {
            return itsSagittalManualLinkReferenceImageFrameIndex;
        }

        public int getCoronalManualLinkReferenceImageFrameIndex() {
            return itsCoronalManualLinkReferenceImageFrameIndex;
        }

        public int getRowsImageLayout() {
            return itsRowsImageLayout;
        }

        public int getColsImageLayout() {
            return itsColsImageLayout;
        }

        public int getFrameRate() {
            return itsFrameRate;
        }

        public int getCurrentImageFrameIndex() {
            return itsCurrentImageFrameIndex;
        }

        @Override
        public int getImageSetID() {
            return itsImageSetID;
        }

        @Override
        public String getImageSetSOPInstanceUID() {
            return itsImageSetSOPInstanceUID;
        }

        public String getSelectedImageSOPInstanceUID() {
            return itsSelectedImageSOPInstanceUID;
        }

        public String getSeriesInstanceUID() {
            return itsSeriesInstanceUID;
        }

        public String getStudyInstanceUID() {
            return itsStudyInstanceUID;
        }

        public String getColorMapFileName() {
            return itsColorMapFileName;
        }

        public String getMouseMode() {
            return itsMouseMode;
        }

        public String getWindowlevelMode() {
            return itsWindowLevelMode;
        }

        public void setWindowlevelMode(String windowlevelMode) {
            itsWindowLevelMode = windowlevelMode;
        }

        public StudyIPS getStudyIPS() {
            return itsStudyIPS;
        }

        public ReadOnlyImageSet getMammoToggleRequester() {
            return itsMammoToggleRequester;
        }

        public void setMammoToggleRequester(ReadOnlyImageSet theRequester) {
            itsMammoToggleRequester = theRequester;
        }

        @Override
        public String getNodeName() {
            return "Series2DWindowBlob";
        }

        public Node getStudyIPSNode() {
            return itsStudyIPSNode;
        }

        public ArrayList<String> getRelevantSOPInsUIDList() {
            return itsRelevantSOPInsUIDList;
        }

        public String getPRSeriesInstanceUID() {
            return itsPRSeriesInstanceUID;
        }

        @Override
        public SeriesSettings getHangingProtocolSettings() {
            return itsSeriesSettings;
        }

        private Map<String, String> getQuadrantZoomedImagesSOPInstanceUIDList() {
            return getImageSOPInstanceUIDList(itsQuadrantZoomedImages);
        }

        private Map<String, String> getAutoInvertedImagesSOPInstanceUIDList() {
            return getImageSOPInstanceUIDList(itsAutoInvertedImages);
        }

        Map<String, String> getImageSOPInstanceUIDList(String theFormatedUIDAndFramneNumberText) {
            // Parses ,1.2.3_0,1.2.4_2 into {1.2.3=0, 1.2.4=2}; the empty leading item and entries
            // without exactly one underscore are skipped. Null gives null.
            if (theFormatedUIDAndFramneNumberText != null) {
                String[] aSOPInstanceUIDAndFrameNumber = theFormatedUIDAndFramneNumberText.split(",");
                Map<String, String> imageIndex = new HashMap<String, String>();
                for (String anASOPInstanceUIDAndFrameNumber : aSOPInstanceUIDAndFrameNumber) {
                    if (anASOPInstanceUIDAndFrameNumber != null && anASOPInstanceUIDAndFrameNumber.contains("_")) {
                        String[] aSplit = anASOPInstanceUIDAndFrameNumber.split("_");
                        if (aSplit.length == 2) {
                            imageIndex.put(aSplit[0], aSplit[1]);
                        }
                    }
                }
                return imageIndex;
            }
            return null;
        }

        @Override
        public void dispose() {
            // The PR series is freed only if its study does not hold it; the StudyIPS reference
            // from grabInstance is always released.
            try {
                super.dispose();
                if (itsRelevantSOPInsUIDList != null) {
                    itsRelevantSOPInsUIDList.clear();
                }
                itsRelevantSOPInsUIDList = null;
                if (itsPRSeries != null) {
                    Study aOwner = itsPRSeries.getOwner();
                    if (aOwner != null) {
                        Series aSeries = aOwner.getSeries(itsPRSeries.getSeriesInstanceUID());
                        if (aSeries == null) {
                            itsPRSeries.freeInstance();
                        }
                    } else {
                        itsPRSeries.freeInstance();
                    }
                }
                itsPRSeries = null;
            } catch (Exception e) {
                m_logger.error("Error while disposing the window" + e.getMessage(), e);
            } finally {
                if (itsStudyIPS != null) {
                    itsStudyIPS.freeInstance();
                }
                itsStudyIPS = null;
            }
        }

        public void setPrimaryStudy(boolean isPrimaryStudy) {
            this.isAPartOfPrimaryStudy = isPrimaryStudy;
        }

        public boolean isAPartOfPrimaryStudy() {
            return isAPartOfPrimaryStudy;
        }

        public WindowLevel getWindowLevel() {
            return itsWindowLevel;
        }

    }

    public void updateKeyImageIcon() {
        ImageWindowManager anImageWindowManager = getImageWindowManager();
        if (anImageWindowManager != null) {
            DragAndDropWindow[] aWindows = anImageWindowManager.getWindows();
            if (aWindows != null) {
                for (DragAndDropWindow aWindow : aWindows) {
                    if (aWindow instanceof ImageWindow) {
                        ((ImageWindow) aWindow).updateKeyImageIcon();
                    }
                }
            }
        }
    }

    public void resetWindowLevelAndZoomPan() {
        ImageWindowManager anImageWindowManager = getImageWindowManager();
        if (anImageWindowManager != null) {
            DragAndDropWindow[] aWindows = anImageWindowManager.getWindows();
            if (aWindows != null) {
                for (DragAndDropWindow aWindow : aWindows) {
                    if (aWindow instanceof ImageWindow) {
                        ((ImageWindow) aWindow).resetWindowLevelAndZoomPan();
                    }
                }
            }
        }
    }

    public void forceRepaint() {
        // Only turns overlays on for visible windows when overlay is enabled, then refreshes the
        // title.
        boolean isOverlayVisible = isDICOMOverlayVisible();
        ImageWindowManager anImageWindowManager = getImageWindowManager();
        if (anImageWindowManager != null) {
            DragAndDropWindow[] aWindows = anImageWindowManager.getWindows();
            if (aWindows != null) {
                for (DragAndDropWindow aWindow : aWindows) {
                    if (aWindow instanceof ImageWindow) {
                        ImageWindow anImageWindow = (ImageWindow) aWindow;
                        if (anImageWindow.isVisible() && isOverlayVisible) {
                            anImageWindow.setDICOMOverlayVisible(true);
                        }
                    }
                }
            }
        }
        updateWindowTitle();
    }

    private boolean isGlobalStackWindowEnabled() {
        String seriesModality = (currentlySelectedImageSet == null) ? getSeriesModality()
                : currentlySelectedImageSet.getFirstImage().getOwner().getModality();

        // CR-like modalities use CR's preference.
        seriesModality = StudyUtils.isModalitySimilarToCR(seriesModality) ? "CR" : seriesModality;

        return PreferenceManager.getInstance().getPreferenceForModalityAsBoolean(
                "globalStackWindow",
                seriesModality,
                ModalitySpecificPreferences.getDefaultModalityPreference("globalStackWindow",
                        seriesModality));
    }

    private boolean isCommonGSPSAcrossGlobalStack() {
        // check for conflicts of the photometric interpretation type
	    try {
            // A MONOCHROME1 conflict disables the common presentation; a failed check falls
            // through to the preference.
            boolean interpretationConflict = isPhotometricInterpretationConflict();
            if(interpretationConflict){
                return false;
            }
        }
        catch (Exception theException){
            m_logger.warn("Exception occurred while checking the photometric interpretation type.", theException);

        }
        // continue with the modality preference handling
        String seriesModality = (currentlySelectedImageSet == null) ? getSeriesModality()
                : currentlySelectedImageSet.getFirstImage().getOwner().getModality();

        seriesModality = StudyUtils.isModalitySimilarToCR(seriesModality) ? "CR" : seriesModality;

        return PreferenceManager.getInstance().getPreferenceForModalityAsBoolean(
                "preserveViewportSettingsAcrossGlobalStack",
                seriesModality,
                ModalitySpecificPreferences.getDefaultModalityPreference("preserveViewportSettingsAcrossGlobalStack",
                        seriesModality));
    }
    /**
     * True once the study has both MONOCHROME1 and another non-empty interpretation: MONOCHROME1
     * with MONOCHROME2 returns true, MONOCHROME1 alone false.
     */
    private boolean isPhotometricInterpretationConflict(){
        if (this.getImageSet() == null || this.getImageSet().getStudy() == null){
            return false;
        }

        boolean foundMonochrome1 = false;
        boolean foundOther = false;

        SortableArrayList<Series> studySeries = this.getImageSet().getStudy().getSeriesList();

        for (Series currentSeries : studySeries) {
            SortableArrayList<Image> studyImages = currentSeries.getImageList();

            for (Image currentImage : studyImages) {
                String tempPI = currentImage.getPhotometricInterpretationFromStudyXML();

                if (tempPI != null) {
                    if (tempPI.trim().equalsIgnoreCase("MONOCHROME1")) {
                        foundMonochrome1 = true;
                        if (foundOther) {
                            return true;
                        }
                    } else if (!tempPI.trim().isEmpty()) {

                        foundOther = true;
                        if (foundMonochrome1) {
                            return true;
                        }
                    }
                }
            }

        }

        return false;

    }

    /**
     * get image Level Manipulation Mode preference set for current ImageSet
     * modality
     *
     * @return
     */
    private boolean isImageLevelManipulationModePreferenceSet() {
        String seriesModality = (currentlySelectedImageSet == null) ? getSeriesModality()
            : currentlySelectedImageSet.getFirstImage().getOwner().getModality();
        seriesModality = StudyUtils.isModalitySimilarToCR(seriesModality) ? "CR" : seriesModality;

        return PreferenceManager.getInstance().getPreferenceForModalityAsBoolean(
            "imageLevelManipulation", seriesModality,
            ModalitySpecificPreferences.getDefaultModalityPreference("imageLevelManipulation", seriesModality));
    }

    /**
     * return global invert preference set for the study which is the owner
     */
    private boolean isStudyInvertSet() {
        // Invert follows the owning study window.
        return getOwner().getOwner().isWindowsInverted();
    }

    /**
     * Stops sharing the window level attribute across the image set.
     */
    @Override
    public void unshareWindowLevelAttribute() {
        // No effect without an image set.
        if (itsImageSet != null) {
            isInSharedWLMode = false;
            updateSharing();
        }
    }

    /**
     * Returns whether the window level mode is system generated.
     * @return
     */
    public boolean isInSystemGeneratedWLMode() {
        // Matches any mode starting with the system-generated prefix.
        return !StringUtils.isNullOrEmpty(windowLevelMode)
                && windowLevelMode.startsWith(WindowLevelMenu.SYSTEMGENERATEDWL);
    }

    /**
     * Returns whether the window level mode is auto.
     * @return
     */
    public boolean isInAutoWLMode() {
        return !StringUtils.isNullOrEmpty(windowLevelMode)
                && windowLevelMode.equalsIgnoreCase(WindowLevelMenu.AUTOWL);
    }

    public String getWindowLevelMode() {
        return windowLevelMode;
    }

    @Override
    public void setWindowLevelMode(String windowLevelMode) {
        this.windowLevelMode = windowLevelMode;
    }

    private void shareWindowLevelAttribute(PresentationState thePS) {
        if (isImageLevelManipulation()) {
            m_logger.debug("SeriesWindow is in image level manipulation mode ");
        } else if (isInSharedWLMode) {
            m_logger.debug("SeriesWindow is in shared Window level mode");
        } else {
            isInSharedWLMode = true;
            updateSharing();
        }
    }

    /**
     * Implementation of KeyListener <br>
     *
     * @param keyEvent
     *            KeyEvent
     */
    @Override
    public void keyTyped(KeyEvent keyEvent) {
    }

    /**
     * Implementation of KeyListener <br>
     *
     * @param keyEvent
     *            KeyEvent
     */
    @Override
    public void keyPressed(KeyEvent keyEvent) {
        // Any throwable is printed rather than passed to the AWT event dispatch.
        try {
            processKeyboardEvents(keyEvent);
        } catch (Throwable anythingThrown) {
            anythingThrown.printStackTrace();
        }
    }

    /**
     * Implementation of KeyListener <br>
     *
     * @param keyEvent
     *            KeyEvent
     */
    @Override
    public void keyReleased(KeyEvent keyEvent) {
    }

    /**
     * Flips an MG image toward the chest wall as the hanging protocol settings ask.
     *
     * @param theImageSet
     */
    private void flipToChestWall(ImageSet theImageSet, SeriesSettings theHPSettings, ImageSetElement theImageSetElement,
        PresentationState thePSObject) {
        // MG studies only; a missing flip direction leaves the image alone.
        if (theImageSetElement.getImage() != null) {
            Series aSeries = theImageSetElement.getImage().getOwner();
            if (aSeries != null && MammoUtils.isModalityMG(theImageSet.getStudy().getSeriesModalities())) {
                OrientationMenu.WallToWallFlip aWallToWallFlipDirection = theHPSettings.getWallToWallFlipDirection();
                if (aWallToWallFlipDirection != null) {
                    flipToChestWall(aWallToWallFlipDirection, thePSObject, theImageSetElement.getImage(), theImageSetElement
                        .getImageFrameNumber());
                }
            }
        }
    }

    /**
     * @param theImage
     * @param theImageFrameNumber
     * @param thePSObject
     * @param theWallToWallAlignment
     *
     */
    private void flipToChestWall(OrientationMenu.WallToWallFlip theWallToWallAlignment, PresentationState thePSObject, Image theImage, int theImageFrameNumber) {
        try {

            // ORIGINAL changes nothing. DBT or non-standard orientation uses the default MG
            // orientation; otherwise a left breast asked to face right, or a right one asked left,
            // is flipped, and the direction is recorded in every case.
            if (theWallToWallAlignment != OrientationMenu.WallToWallFlip.ORIGINAL) {
                Orientation anOrientation = thePSObject.getOrientation();
                if (StudyUtils.isDBTStudy(theImage) || BTOUtilities.hasNonStandardMammoOrientation(theImage, theImageFrameNumber)) {
                    IntelligentZoomHandler.setDefaultOrientationFor2DMammoImage(theImage, theImageFrameNumber,
                        theWallToWallAlignment, anOrientation);
                } else {
                    String aLaterality = theImage.getLaterality(theImageFrameNumber);
                    if (("L".equalsIgnoreCase(aLaterality) && theWallToWallAlignment == OrientationMenu.WallToWallFlip.RIGHT)
                        || "R".equalsIgnoreCase(aLaterality) && theWallToWallAlignment == OrientationMenu.WallToWallFlip.LEFT) {
                        anOrientation.setWallToWallFlipDirection(theWallToWallAlignment);
                        thePSObject.flipWallToWall();
                    } else {
                        anOrientation.setWallToWallFlipDirection(theWallToWallAlignment);
                    }
                }
            }
        } catch (Exception anException) {
            m_logger.warn("Error while getting the DICOM Tag.", anException);
        }
    }

    /**
     * Function to return the window size of the current image window. It will be
     * the full window size if the layout is default, else the fraction of the full
     * window size based on the layout specified.
     *
     * @return Dimension
     */
    public Dimension getComputedImageWindowSize() {
        Dimension aSize = getSize();
        LayoutModel aLayoutModel = getLayoutModel();
        int aCols = aLayoutModel.getCols();
        int aRows = aLayoutModel.getRows();
        // A 1000x800 window in a 2x2 layout gives 500x400; integer division drops remainders.
        int aWidth = (aSize.width / aCols);
        int aHeight = (aSize.height / aRows);
        return new Dimension(aWidth, aHeight);
    }

    /**
     * To refresh the mouse modes in Multiple layout
     */
    public void refreshMouseModeCycle() {
        try {
            // Disposes the old mouse mode set and builds a new one; errors are logged.
            if (getImageSet() != null) {
                if (m_mouseModeHandler != null) {
                    m_mouseModeHandler.dispose();
                    m_mouseModeHandler = null;
                }
                m_mouseModeHandler = new SeriesWindowMouseModeSet(this, "series",
                    getImageSet().getImageSetElement(0).getImage().getOwner().getModality());
            }
        } catch (Exception theException) {
            m_logger.error("Exception got while refreshing mouse mode cycle.", theException);
        }
    }

    public void presentationStateChanged(String thePSChangedBy) {
        if (m_imageWindowManager != null)
            m_imageWindowManager.presentationStateChanged(thePSChangedBy);
    }

    // Returns the first image window of the Series2DWindow paired with this one, when it shows
    // a single-layout MG image
    public ImageWindow getLinkedImageWindow() {
        if (m_imageWindowManager != null) {
            DragAndDropWindow[] aWindows = getOwner().getWindows();
            // Windows pair by 1-based position: 1 with 2, 3 with 4. From position 3 it checks 4,
            // from 4 it checks 3; an odd last position has no partner.
            for (int anIndex = 1; anIndex <= aWindows.length; anIndex++) {
                if (aWindows[anIndex - 1] instanceof Series2DWindow) {
                    if (this == aWindows[anIndex - 1]) {
                        if (aWindows.length > 1) {
                            if ((anIndex % 2) != 0 && (anIndex < aWindows.length)) {
                                if (aWindows[anIndex] instanceof Series2DWindow) {
                                    return getImageWindow(aWindows, anIndex);
                                }
                            } else if (((anIndex % 2) == 0) && (anIndex <= aWindows.length)) {
                                if (aWindows[anIndex - 2] instanceof Series2DWindow) {
                                    return getImageWindow(aWindows, anIndex - 2);
                                }
                            }
                        }
                    }
                }
            }
            m_logger.info("No Valid Image Winodw");
            return null;
        }
        m_logger.info("No Valid Image Window manager");
        return null;
    }

    private ImageWindow getImageWindow(DragAndDropWindow[] aWindows, int anIndex) {

        ImageWindow anImageWindow = ((Series2DWindow)aWindows[anIndex]).getFirstImageWindow();
        // The partner counts only with a single layout and MG.
        if (anImageWindow != null && anImageWindow.isWindowInSingleLayout() && anImageWindow.isModalityMG()) {
            return anImageWindow;
        }
        return null;
    }

	public void setScrollMGStack(boolean isScrollMG) {
        // Stacking needs: no global stack, an MG study not for processing, scroll priors support
        // and no toggling; otherwise the mode is off.
        if (isScrollMG && !isGlobalStack() && m_imageFrameCollection != null
            && MammoUtils.isModalityMG(m_imageFrameCollection.getStudy().getSeriesModalities()) && !MammoUtils.isForProcessingImageSet(m_imageFrameCollection)
            && getStudyManager().isScrollMGPriorsSupport() && !isToggling()) {
            itsScrollMGMode = true;
            synchronized (this) {
                // The current element is remembered to find the same image in the stacked set; -1
                // falls back to 0.
                ImageSetElement anImageSetElement = m_imageFrameCollection.getImageSetElement(getCurrentImageFrameIndex());
                itsCurrentSetInGlobalStack = m_imageFrameCollection;
                ImageSet aScrollMGStackImageSets = new ImageSet(m_imageFrameCollection.getStudy());
                String anImageSetDescription = m_imageFrameCollection.getImageSetDescription();
                // The stack is the study manager's scroll list for this description; no list gives
                // an empty stacked set.
                List<ImageSet> studyImageSets = getStudyManager().getScrollImageSetList(anImageSetDescription);
                if (studyImageSets != null) {
                	for (ImageSet aImageSet: studyImageSets) {
                		aScrollMGStackImageSets.addImageSet(aImageSet);
                	}
                }
                m_logger.debug("Size of the imageset after applying GS is " + aScrollMGStackImageSets.size());
                aScrollMGStackImageSets.setImageSetDescription(m_imageFrameCollection.getImageSetDescription());
                aScrollMGStackImageSets.setImageSetNumber(m_imageFrameCollection.getImageSetNumber());
                m_imageFrameCollection = aScrollMGStackImageSets;
                setImageSet(m_imageFrameCollection);
                int anIndex = aScrollMGStackImageSets.getImageFrameIndex(anImageSetElement.getImage(), anImageSetElement.getImageFrameNumber());
                setCurrentImageFrameIndex(anIndex == -1 ? 0 : anIndex);
            }
            updateWindowTitle();
            m_imageWindowManager.forceRepaint();
            repaint();
            if (m_imageFrameCollection != null)
                getTitleButtonBar().studyChanged(m_imageFrameCollection.getStudy());
            if (getOwner() != null) {
                notifyListeners(new ImageSetChangeListener(this));
                notifyListeners(new SelectionChangedSeriesWindowEvent(this, this));
            }
        }
        else {
            m_logger.debug("No prior images are stacked in the viewport");
            itsScrollMGMode = false;
        }
    }

    public boolean isScrollMGStack() {
        return itsScrollMGMode;
    }

    private ReadOnlyImageSet findSetInScrollMGStack(int theFrameNumber) {
        // Original scroll set holding the frame; the window's own set when there is no list or
        // collection, null when no set holds it.
        if (m_imageFrameCollection == null)
            return itsImageSet;
        String anImageSetDescription = m_imageFrameCollection.getImageSetDescription();
        List<ImageSet> studyImageSets = getStudyManager().getScrollImageSetList(anImageSetDescription);
        if (studyImageSets == null) {
            m_logger.debug("Description was not found : " + anImageSetDescription);
            return itsImageSet;
        }
        ImageSet[] allImageSets = studyImageSets.toArray(new ImageSet[studyImageSets.size()]);
        ImageSetElement anElement = m_imageFrameCollection.getImageSetElement(theFrameNumber);
        for (int index = 0; index < allImageSets.length; index++) {
            int index1 = allImageSets[index].getImageFrameIndex(anElement.getImage(), anElement.getImageFrameNumber());
            if (index1 >= 0)
                return allImageSets[index];
        }
        m_logger.debug("Image Set not found in Scroll MG Stack");
        return null;
    }

    private void removeStudyIPS(String theStudyInstanceUID) {
        synchronized (m_studyIPSMap) {
            StudyIPS studyIps = m_studyIPSMap.remove(theStudyInstanceUID);
            // Frees the removed StudyIPS.
            if (studyIps != null) {
                studyIps.freeInstance();
            }
        }
    }

    private void addStudyIPS(String theStudyInstanceUID, StudyIPS theStudyIPS) {
        synchronized (m_studyIPSMap) {
            m_studyIPSMap.put(theStudyInstanceUID, theStudyIPS);
        }
    }

    /**
     * Method that will get the custom IPS for this window. If one does not
     * exist, it will get created. <BR>
     * 
     * <BR>
     */
    @Override
    public StudyIPS getStudyIPS(String theStudyInstanceUID) {
        StudyIPS aStudyIPS = m_studyIPSMap.get(theStudyInstanceUID);
        // Creates and caches a StudyIPS over the manager's for a study not yet in the map.
        if (aStudyIPS == null) {
            aStudyIPS = new StudyIPS(getStudyManager().getStudyIPS(theStudyInstanceUID),
                StudyIPS.ANNOTATION_PRESENTATION_ATTRIBUTES, true);
            addStudyIPS(theStudyInstanceUID, aStudyIPS);
        }
        return aStudyIPS;
    }

    /**
     * Updates and shares the window level values and records the resulting
     * window level mode.
     * @param thePresentationState
     * @param theWindowLevelType
     */
    @Override
    public void updateAndShareWindowLevel(PresentationState thePresentationState, WindowLevelImageOperation.WindowLevelType theWindowLevelType) {
    	// While toggling, the window level is shared instead of preserved per viewport
		if (isPreserveWindowLevelWithinViewport() && !isToggling()) {
            // Viewport preservation or scroll-MG shares the shown set's presentation; otherwise
            // series sharing is turned on. The mode then follows the type.
            ReadOnlyImageSet anImageSet;

            if (isScrollMGStack()) {
                anImageSet = getImageSetGlobal();
            } else {
                anImageSet = getImageSet();
            }

            updateSharedImagePresentationStateWindowLevel(anImageSet, theWindowLevelType);
        } else if (isScrollMGStack()) {
            updateSharedImagePresentationStateWindowLevel(getImageSetGlobal(), theWindowLevelType);
        } else {
            shareWindowLevelAttribute(thePresentationState);
        }
        if (theWindowLevelType == WindowLevelImageOperation.WindowLevelType.SYSTEM_GENERATED) {
            setWindowLevelMode(WindowLevelMenu.SYSTEMGENERATEDWL);
        } else if (theWindowLevelType == WindowLevelImageOperation.WindowLevelType.AUTO) {
            setWindowLevelMode(WindowLevelMenu.AUTOWL);
        } else {
            setWindowLevelMode(WindowLevelMenu.MANUAL);
        }
    }

    @Override
    public void setVisible(boolean isWindowVisible) {
        super.setVisible(isWindowVisible);
        // Hiding stops a running cine and remembers it; showing restarts only that cine.
        if (m_cineController != null) {

            if (!isWindowVisible && m_cineController.isRunning()) {
                isCineRunningState = true;
                m_cineController.stop();
            } else if (isWindowVisible && !m_cineController.isRunning() && isCineRunningState) {
                isCineRunningState = false;
                m_cineController.start();
            }
        }
    }

    // Update shared image presentation state
    private void updateSharing() {
        List<String> preferredImageFrameIpsKeys = null;
        // The selected window's frame key is preferred when share levels change.
        if (getSelectedImageWindow() != null) {
            PresentationState preferredPresentationState = getSelectedImageWindow().getPresentationState();
            if (preferredPresentationState != null && preferredPresentationState.getParent() != null) {
                preferredImageFrameIpsKeys =
                    Arrays.asList(preferredPresentationState.getParent().getImageFrameIpsKey());
            }

        }
        if (m_studyIPSMap.size() > 1) logger.warn("Series 2D window has more than one IPS. Size is " + m_studyIPSMap.size());
        for (StudyIPS studyIps : m_studyIPSMap.values()) {
            StudyIPS.ShareLevel level = StudyIPS.ShareLevel.NONE;

            // Window level: NONE per image or unshared; in a global stack STUDY with a common
            // presentation, else SERIES; SERIES otherwise.
            if (!m_inImageManipulationMode && isInSharedWLMode) {
                if (m_globalStackMode) {
                    if (isCommonGSPSAcrossGlobalStack()) {
                        level = StudyIPS.ShareLevel.STUDY;
                    } else {
                        level = StudyIPS.ShareLevel.SERIES;
                    }
                } else {
                    level = StudyIPS.ShareLevel.SERIES;
                }
            }
            // Only changed levels are set.
            if (studyIps.getSharing(StudyIPS.PresentationAttribute.WINDOW_LEVEL) != level) {
                studyIps.setSharing(StudyIPS.PresentationAttribute.WINDOW_LEVEL, level, preferredImageFrameIpsKeys);
            }

            level = StudyIPS.ShareLevel.NONE;
            // Invert, orientation, sharpen and zoom/pan: NONE per image, STUDY in a global stack,
            // else SERIES.
            if (!m_inImageManipulationMode) {
                if (m_globalStackMode) {
                    level = StudyIPS.ShareLevel.STUDY;
                } else {
                    level = StudyIPS.ShareLevel.SERIES;
                }
            }

            if (studyIps.getSharing(StudyIPS.PresentationAttribute.INVERT) != level) {
                studyIps.setSharing(StudyIPS.PresentationAttribute.INVERT, level, preferredImageFrameIpsKeys);
            }
            if (studyIps.getSharing(StudyIPS.PresentationAttribute.ORIENTATION) != level) {
                studyIps.setSharing(StudyIPS.PresentationAttribute.ORIENTATION, level, preferredImageFrameIpsKeys);
            }
            if (studyIps.getSharing(StudyIPS.PresentationAttribute.SHARPEN) != level) {
                studyIps.setSharing(StudyIPS.PresentationAttribute.SHARPEN, level, preferredImageFrameIpsKeys);
            }
            if (studyIps.getSharing(StudyIPS.PresentationAttribute.ZOOM_PAN) != level) {
                studyIps.setSharing(StudyIPS.PresentationAttribute.ZOOM_PAN, level, preferredImageFrameIpsKeys);
            }
        }

    }

	/**
     * changes window border to Modified Image/Original image if its contained in
     * QC Editor - Can Modify - true Modified/false Original
     */
    public void setModifyFlag(boolean theModifyFlag) {
        this.canModifyPresentation = theModifyFlag;
        Border aBorder = this.getBorder();
        // Retitles the QC border and enables or disables title bar actions.
        if (aBorder instanceof TitledBorder && isContainedInQcEditor()) {
            ((TitledBorder)aBorder).setTitle(canModifyPresentation ? "Modified Image" : "Original Image");
        }
        if (m_titleButtonBar != null) {
            m_titleButtonBar.setActionsDisabled(!theModifyFlag);
        }
    }

    public boolean canModify() {
        return this.canModifyPresentation;
    }

    /**
     * Returns if unsaved changes exist, on any ImageWindow, in the context of
     * QCEditor.
     *
     * @return boolean
     */
    public boolean isUnsavedChangesExists() {
        // Needs an image window manager.
        for (DragAndDropWindow anImageWindow: m_imageWindowManager.getWindows()) {
            if (anImageWindow instanceof ImageWindow && ((ImageWindow)anImageWindow).isUnsavedPresentationExists())
                return true;
        }
        return false;
    }

    /**
     * Sets the unsaved changes flag on every ImageWindow.
     */
    public void setUnsavedPresentationExists(boolean theChangesSavedFlag) {
        for (DragAndDropWindow anImageWindow: m_imageWindowManager.getWindows()) {
            if (anImageWindow instanceof ImageWindow)
                ((ImageWindow)anImageWindow).setUnsavedPresentationExists(theChangesSavedFlag);
        }
    }

	private boolean updateWithForeignPresentations(StudyIPS theStudyIPS,
			ReadOnlyImageSet theReadOnlyImageSet) {
		// Applies every selected foreign presentation of the study to theStudyIPS one instance at
		// a time; a failing instance is logged and the rest continue. True if any was applied.
		boolean isForeignPsApplied = false;
		List<PRSeries> aForeignPresentationList = getStudyManager()
				.getSelectedForeignPresentations(theStudyIPS.getStudyInstanceUid());
		if (aForeignPresentationList != null && !aForeignPresentationList.isEmpty()) {
			List<DICOMInstance> aPresentationInstanceList = new ArrayList<DICOMInstance>();
			for (PRSeries aForeignPresentation : aForeignPresentationList) {
				aPresentationInstanceList.addAll(aForeignPresentation.getNonImageInstanceList());
			}
			StudyPresentationSteps steps = getStudyManager()
					.getStudyPresentationList(theStudyIPS.getStudyInstanceUid());
			// For MG sets in intelligent, quadrant or synchronized zoom, the foreign display area
			// is excluded.
			boolean anExcludeDisplayArea = canExcludeDisplayArea(theStudyIPS, theReadOnlyImageSet);
			PresentationState.PresentationStateRestoreOptions anAnnotationWithViewingAttibuteOption = PresentationState.PresentationStateRestoreOptions.annotationWithViewingAttibuteOption(anExcludeDisplayArea);
			for (DICOMInstance aPresentationInstance : aPresentationInstanceList) {
				try {
					if (aPresentationInstance.getOwner() instanceof PRSeries) {
						anAnnotationWithViewingAttibuteOption.setShouldInterpretAsForeignAnnotation(true);
						PRSeries prSeries = (PRSeries) aPresentationInstance
								.getOwner();
						if (steps.isDefaultQCPresentation(prSeries) && !getImageViewerContainer().isQCEditor()) {
							anAnnotationWithViewingAttibuteOption.setShouldInterpretAsForeignAnnotation(true);
						}
					}
					boolean allowModalityLutFallback = true;
					// A rule score above zero allows modality LUT fallback; no rule allows it.
					if (modalityLutFallbackRule != null) {
						SeriesConditionTarget conditionTarget = new SeriesConditionTarget(aPresentationInstance.getDICOMObject(), getStudyManager().getBaseUrl(), null, null);
						int score = modalityLutFallbackRule.evaluate(conditionTarget, getStudyManager().getRuleContext(), new RuleDepthTracker());
						allowModalityLutFallback = score > 0;
					}

					anAnnotationWithViewingAttibuteOption.setCanFallbackForModalityLut(allowModalityLutFallback);

					boolean allowVoiLutFallback = true;
					if (voiLutFallbackRule != null) {
						SeriesConditionTarget conditionTarget = new SeriesConditionTarget(aPresentationInstance.getDICOMObject(), getStudyManager().getBaseUrl(), null, null);
						int score = voiLutFallbackRule.evaluate(conditionTarget, getStudyManager().getRuleContext(), new RuleDepthTracker());
						allowVoiLutFallback = score > 0;
					}

					anAnnotationWithViewingAttibuteOption.setCanFallbackForVoiLut(allowVoiLutFallback);

					// this updates the imageframe ips in the current study ips
					PresentationStateIOD.updateStudyIPS(aPresentationInstance.getDICOMObject(),
							theStudyIPS, anAnnotationWithViewingAttibuteOption);
					isForeignPsApplied = true;
				} catch (Exception e) {
					// only log this so that a problem with one presentation
					// doesn't stop the other presentations from being applied
					m_logger.warn("Encountered a problem applying foreign presentation.", e);
				}
			}
		}
		// A user-changed window level on any frame of the series clears the mode and preserves the
		// level; break leaves only that image's frame loop.
		if (isForeignPsApplied && null != theReadOnlyImageSet.getFirstImage()) {
			SeriesIPS aSeriesIPS = theStudyIPS.getSeriesIps(theReadOnlyImageSet
					.getFirstImage().getOwner().getSeriesInstanceUID());
			for (Image image : aSeriesIPS.getSeries().getImageList()) {
				if (image != null) {
					for (int imageFrameindex = 0; imageFrameindex < image.getNumberOfFrames(); imageFrameindex++) {
						String serverIndependentSOPInstanceUID = image.getServerIndependentSOPInstanceUID();
						ImageFrameIPS imageIPS =aSeriesIPS.getImageFrameIps(serverIndependentSOPInstanceUID, imageFrameindex);
						if(imageIPS.getPresentationState().isUserChangedWindowLevel()) {
							windowLevelMode = null;
							itsPreserveWindowLevelMode = true;
							break;
						}
					}						
				}
			}
		}
		return isForeignPsApplied;
	}

	/**
	 * For an MG study, returns true if the presentation state of the first
	 * frame of any image in the set uses intelligent, quadrant or synchronized
	 * intelligent zoom mode.
	 */
	private boolean canExcludeDisplayArea(StudyIPS theStudyIPS,
			ReadOnlyImageSet theReadOnlyImageSet) {
		boolean anExcludeDisplayArea = false;
		// Each image is checked against the StudyIPS of its own study, built fresh for another
		// study.
		if(MammoUtils.isModalityMG(theStudyIPS.getStudy().getSeriesModalities())) {
			List<Image> aImageList = theReadOnlyImageSet.getImageList();
			for (Image aImage : aImageList) {
				String studyInstanceUID = aImage.getOwner().getOwner().getStudyInstanceUID();
				if (!theStudyIPS.getStudyInstanceUid().equalsIgnoreCase(studyInstanceUID)) {
					theStudyIPS = new StudyIPS(getStudyManager().getStudyIPS(studyInstanceUID),StudyIPS.ANNOTATION_PRESENTATION_ATTRIBUTES,true);
				}
				String aSeriesInstanceUID = aImage.getOwner().getSeriesInstanceUID();
				SeriesIPS aSeriesIps = theStudyIPS.getSeriesIps(aSeriesInstanceUID);
				ImageFrameIPS aImageFrameIps = aSeriesIps.getImageFrameIps(
						aImage.getServerIndependentSOPInstanceUID(), 0);
				PresentationState aPresentationState = aImageFrameIps.getPresentationState();
				if (aPresentationState != null) {
					if (canExcludeDisplayArea(aPresentationState
							.getPresentationMode())) {
						m_logger.info("For MG study, zoom mode and factor is applied only from HP and The zoom value that comes from FP will be ignored.");
						anExcludeDisplayArea = true;
						break;
					}
				}
			}
		}
		return anExcludeDisplayArea;
	}

	/**
	 * Return true if <code>theSourcePresentationMode</code> is intelligent,
	 * quadrant or synchronized intelligent zoom.
	 */
	private boolean canExcludeDisplayArea(
			PresentationState.PresentationMode theSourcePresentationMode) {
		return PresentationState.PresentationMode.INTELLIGENT == theSourcePresentationMode
				|| PresentationState.PresentationMode.QUADRANT == theSourcePresentationMode
				|| PresentationState.PresentationMode.SYNCHORINZED_INTELLIGENT_ZOOM == theSourcePresentationMode;
	}

	public void addMaskGlassAnnotation(MaskGlassAnnotation annotation) {
		getViewPortAnnotations().addMaskGlass(annotation);
	}

	public void addFreeTextAnnotation(FreeTextAnnotation annotation) {
		getViewPortAnnotations().addFreeTextAnnotation(annotation);
	}

	public ViewPortAnnotations getViewPortAnnotations() {
		SeriesWindowManager manager = getOwner();

		return manager.getViewPortAnnotations(this);
	}

	public void setViewPortAnnotations(
			ViewPortAnnotations viewPortAnnotations) {
		SeriesWindowManager manager = getOwner();

		manager.setViewPortAnnotations(this, viewPortAnnotations);
	}

	public void removeMaskGlassAnnotation(MaskGlassAnnotation annotation) {
		getViewPortAnnotations().removeMaskGlass(annotation);
	}

	public void removeFreeTextAnnotation(FreeTextAnnotation annotation) {
		getViewPortAnnotations().removeFreeTextAnnotation(annotation);
	}

	public void clearViewPortAnnotations() {
		SeriesWindowManager manager = getOwner();

		manager.clearViewPortAnnotation(this);
	}

	public boolean isBTOMultiFrameSet() {
		boolean result = false;
		// False without a collection.
		if (m_imageFrameCollection != null) {
			result = m_imageFrameCollection.isBTOMultiframeSet();
		}
		return result;
	}

	public void manualLinkEvent() {
		// Tells windows to reset their manual-link reference on this window's current stack axis.
		SeriesWindowResetManualLinkEvent anEvent = new SeriesWindowResetManualLinkEvent(
				this, this.getCurrentFrameMajorStackAxis());
		this.notifyListeners(anEvent);
	}
	
	public void clearGSPSValues() {
		// Series level only: clears stored GSPS values on each frame of the first image's series.
		if (!this.isImageLevelManipulation()) {
			StudyIPS studyIPS = this.getStudyIPS();
			if (studyIPS != null && this.getImageSet() != null) {
				String seriesInstanceUID = null;
				ImageWindow anImageWindow = this.getFirstImageWindow();
				if (null != anImageWindow) {
					Image anImage = anImageWindow.getImageModel();
					if (null != anImage) {
						seriesInstanceUID = anImage.getOwner().getSeriesInstanceUID();
					}
				}
				SeriesIPS seriesIps = studyIPS.getSeriesIps(seriesInstanceUID);
				if (seriesIps != null) {
					Map<String, ImageFrameIPS> imageFrameIpsMap = seriesIps.getImageFrameIpsMap();
					if (imageFrameIpsMap != null) {
						for (String sopInstanceUid : imageFrameIpsMap.keySet()) {
							ImageFrameIPS imageFrameIPS = imageFrameIpsMap
									.get(sopInstanceUid);
							if (imageFrameIPS != null
									&& imageFrameIPS
											.getPresentationState() != null) {
								imageFrameIPS.getPresentationState()
										.clearGSPSValuesToResore();
							}
						}
					}
				}
			}
		}
	}

	/*
	 * Returns false on any failure
	 */
	private boolean hasScout() {
		// A server property names the scout rule; an empty name gives false. Needs an ImageSet,
		// and a score above zero means scout.
		boolean isScout = false;
		try {
			String scoutRuleName = PreferenceManager.getInstance()
					.getServerConfiguration()
					.getTorvodorServerProperty("Pacs.DFOV.Scouts.RuleName", "");

			if (StringUtils.isNullOrEmpty(scoutRuleName)) {
				return false;
			}

			if (getImageSet() instanceof ImageSet) {
				ImageSet theSet = (ImageSet) getImageSet();

				ClientSideRuleContext ruleContext = getStudyManager()
						.getRuleContext();
				if (ruleContext == null) {
					ruleContext = new ClientSideRuleContext(
							ViewerApplication.getServerRootURL());
				}

				Rule scoutRule = ruleContext.getRule(scoutRuleName,
						Rule.Type.SERIES);

				SeriesConditionTarget conditionTarget = new SeriesConditionTarget(
						null, ViewerApplication.getServerRootURL(), theSet,
						null);

				int score = scoutRule.evaluate(conditionTarget, ruleContext,
						new RuleDepthTracker());
				isScout = score > 0;
			}
		} catch (Exception x) {
			m_logger.error("Unable to evaluate if the window has a scout", x);
		}

		return isScout;
	}

	/**
	 * This method returns the VOI LUT preset name.
	 * 
	 * @return the itsSelectedVOILUTPresetName
	 */
	public String getVOILUTPresetName() {
		return itsSelectedVOILUTPresetName;
	}

	/**
	 * This method sets the VOI LUT preset name.
	 * 
	 * @param thePresetName
	 *            the preset name to set
	 */
	public void setVOILUTPresetName(String thePresetName) {
		itsSelectedVOILUTPresetName = thePresetName;
	}

	public void setToggleMode(MGImageSet theToggleMode, MGImageSet theCurrentMode) {
		// Null keeps the earlier toggle mode; toggling while the kept mode equals the current one.
		if (theToggleMode != null) {
			itsToggleMode = theToggleMode;
		}
		isToggling = itsToggleMode != null && itsToggleMode.equals(theCurrentMode);
	}

	public void resetToggling() {
		isToggling = false;
	}

	public boolean isToggling() {
		return isToggling;
	}

	private boolean isSeriesContainForeignPresentation(
			ReadOnlyImageSet seriesImageSet, StudyIPS studyIps) {
		// True if any selected foreign presentation references any frame of an image in the set,
		// by server-independent or plain SOP UID with 1-based frame numbers. Each handle is
		// unlocked and each IOD disposed.
		List<PRSeries> aForeignPresentationList = getStudyManager()
				.getSelectedForeignPresentations(studyIps.getStudyInstanceUid());
		if (aForeignPresentationList != null
				&& !aForeignPresentationList.isEmpty()) {
			List<DICOMInstance> aPresentationInstanceList = new ArrayList<DICOMInstance>();
			for (PRSeries aForeignPresentation : aForeignPresentationList) {
				if (aForeignPresentation.getNonImageInstanceList() != null) {
					aPresentationInstanceList
							.addAll(aForeignPresentation
									.getNonImageInstanceList());
				}
			}
			if (aPresentationInstanceList != null
					&& !aPresentationInstanceList.isEmpty()) {
				for (DICOMInstance aPresentationInstance : aPresentationInstanceList) {
					DICOMDataObjectProxy dicomProxyObj = aPresentationInstance.getDICOMObject();
					if (dicomProxyObj != null) {
						PresentationStateIOD presentationStateIodObj = PresentationStateIOD.getPresentationStateIOD(dicomProxyObj);
						long aDicomObjectHandle = dicomProxyObj.lockHandle();
						if (presentationStateIodObj != null) {
							try {

								if (TorvodorNativeRenderer.loadGSPSIOD(presentationStateIodObj, aDicomObjectHandle)) {
									for (Image image : seriesImageSet.getImageList()) {
										boolean isMf = (image.getNumberOfFrames() > 1) ? true	: false;
										List<ReferencedSeriesSequenceElement> referenceSeriesSequesnceList = presentationStateIodObj.getReferenceSeriesSequenceElementList(image.getOwner().getSeriesInstanceUID());
										if (referenceSeriesSequesnceList != null && !referenceSeriesSequesnceList.isEmpty()) {
											for (ReferencedSeriesSequenceElement elem : referenceSeriesSequesnceList) {
												if (elem != null) {
													for (int i = 0; i < image.getNumberOfFrames(); i++) {
														boolean aHasReference = elem.hasReferencedImage(image.getOwner().getSeriesInstanceUID(),
														image.getServerIndependentSOPInstanceUID(),
														i + 1, isMf);
														if (!aHasReference) {
															aHasReference = elem.hasReferencedImage(image.getOwner().getSeriesInstanceUID(),
															image.getSOPInstanceUID(),
															i + 1, isMf);
														}
														if (aHasReference) {
															return true;
														}
													}
												}
											}
										}
									}
								}
							} catch (RendererException
									| RendererFatalException e) {
								m_logger.warn("Some error occur while loading the GSPSIOD from the native side, "
										+ e.getMessage());
							} catch (Exception e) {
								m_logger.warn("Some error occur while checking that the current imageset contain forign presentation state "
										+ e.getMessage());
							} finally {
								if (aDicomObjectHandle != 0) {
									dicomProxyObj.unlockHandle();
									aDicomObjectHandle = 0;
								}
							}
						}
						if (presentationStateIodObj != null) {
							presentationStateIodObj.dispose();
						}
					}
				}
			}
		}
		return false;
	}
	
	private static String id(final Object o){
    	// Class simple name plus identity hash in hex, for log messages.
    	return o.getClass().getSimpleName()+"#"+Integer.toHexString(System.identityHashCode(o));
    }

}
