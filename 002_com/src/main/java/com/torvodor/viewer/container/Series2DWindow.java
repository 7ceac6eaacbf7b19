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

public class Series2DWindow extends AbstractSeries2DWindow
    implements PreferenceManager.PreferenceChangeListener, EventListener<SeriesWindowEvent>, KeyListener
{
    
    /**
     * One-shot latch. waitUntilDone blocks the caller until imageLoaded fires, then rearms for the
     * next load, and requestTermination releases every blocked caller by interrupting it.
     */
    private static class RequestImageFrameChangeBlocker implements ImageWindow.ImageLoadComplete
    {

        private boolean itsDone;

        private Set<Thread> itsWaiters = new LinkedHashSet<>();

        @Override
        public void imageLoaded(Image theImage, ImageFrame theImageFrame)
        {
            synchronized (this)
            {

                itsDone = true;

                // notify() wakes one waiter. With several waiting threads, only that one sees
                // itsDone and resets it, and the others keep waiting.
                notify();
            }
        }

        private synchronized void waitUntilDone()
        {
            // The loop guards against spurious wake-ups. An interrupt ends the wait early even
            // though no image has loaded.
            while (!itsDone)
            {
                try
                {
                    itsWaiters.add(Thread.currentThread());

                    wait();
                } catch (InterruptedException anException)
                {
                    break;
                } finally
                {
                    // Runs on every exit from wait(), whether it was a wake-up or an interrupt, so
                    // itsWaiters only ever holds threads that are blocked right now.
                    itsWaiters.remove(Thread.currentThread());
                }
            }
            // Thread.interrupted() also clears the interrupt status. When it reports false,
            // itsDone is reset, so the next waitUntilDone blocks until the next imageLoaded. When
            // it reports true, itsDone is left as it was.
            if (!Thread.interrupted())
            {
                itsDone = false;
            }
        }

        private synchronized void requestTermination()
        {
            // Iterating is safe while holding the monitor. An interrupted waiter must get the lock
            // back before its finally block can remove itself from itsWaiters.
            for (Thread aThread : itsWaiters)
            {
                aThread.interrupt();
            }
        }
    }
    private static final long serialVersionUID = 2214273855653175395L;

    private static final Logger m_logger = Logger.getLogger( Series2DWindow.class );
    
    private static final int ALREADY_CURRENT = -1;
    private static final int AXIAL = 0;
    private static final int SAGITTAL = 1;
    private static final int CORONAL = 2;
    
    private static boolean fallbackRulesRetrieved = false;
    private static Rule modalityLutFallbackRule = null;
    private static Rule voiLutFallbackRule = null;
    
    private Boolean isCineRunningState = false;
    private ImageWindowManager m_imageWindowManager;
    private StudyIPS m_studyIPS;
    private final Map<String, StudyIPS> m_studyIPSMap = new HashMap<String, StudyIPS>();
    private TitleButtonBar m_titleButtonBar;
    private SeriesDropTarget m_seriesDropTarget;
    private TorvodorDragSource m_seriesDragSource;
    private TorvodorTransferable m_dndTransferable;
    private EmptyViewportMenu m_emptyViewportHandler;
    private boolean m_dicomOverlayState;
    private boolean m_dicom6000OverlayState;
    ColorMap m_colorMap = null;
    private ToolBarButton itsAppTitlebarPrefs;
    private double itsLinkingAngularTolerancePreference;
    private boolean itsLinkingUseViewModifierCodePreference;
    private boolean itsLinkingUsePresentationIntentTypePreference;
    private boolean itsLinkingUseBodyPartExaminedPreference;
    private CineController m_cineController;
    
    private final RequestImageFrameChangeBlocker itsRequestImageFrameChangeBlocker = new RequestImageFrameChangeBlocker();
    
    private AutoScrollController m_AutoScrollController;
    private MouseModeSet m_mouseModeHandler;
    private SeriesSort.SortType m_seriesSortType = null;

    private boolean m_globalStackMode;
    private boolean itsScrollMGMode;
    private boolean m_isGrouped;
    private boolean m_isScout = false;
    private String itsSelectedPresetName;
    private String itsSelectedVOILUTPresetName;
    private String itsZoomMode;
    private ReadOnlyImageSet itsCurrentSetInGlobalStack;
    
    private String itsWindowTitleString = "";

    /**
     * One entry per plane, indexed by AXIAL, SAGITTAL and CORONAL (0, 1, 2). Each starts as
     * ALREADY_CURRENT (-1).
     */
    private int[] m_manualLinkReferenceFrameIndices = 
    {
        ALREADY_CURRENT, ALREADY_CURRENT, ALREADY_CURRENT
    };

    private ImageWindow m_selectedImageWindow;
 
    private String windowLevelMode = null;
    private boolean isInSharedWLMode = false;
    
    private WindowLevelPresetData itsDefaultPresetForModality;
    private boolean itsAutoCineModalityPreference; 
    
    private PresentationState itsClonedOldPresentationState = null;
    private boolean m_inImageManipulationMode;
    /**
     * Volatile so a write from one thread is seen by others without locking.
     */
    private volatile boolean imageManipulationModeUpdated = false;
    private ReadOnlyImageSet currentlySelectedImageSet;
    private boolean itsPreserveWindowLevelMode = false;
    private MasterIDManager.MasterIDFetchCallback itsMasterIDCallback;
    
    public static enum MGImageSet
    {
        IMAGESET_3D,
        IMAGESET_2D
    }
    
    /**
     * One saved window state per mammography mode (3D or 2D). It is transient, so it is not
     * serialized with the window.
     */
    private final transient Map<MGImageSet, Series2DWindowBlob> itsMammoToggleBlob = new EnumMap<MGImageSet, Series2DWindowBlob>(
            MGImageSet.class);
    
    private MGImageSet itsToggleMode;
    private boolean isToggling = false;
    private transient ReadOnlyImageSet itsMammoToggleRequester;
    
    /**
     * Refreshes the window title on the event thread once the master ID request finishes, unless canceled.
     */
    private class MasterIDUpdateWindowTitleCallback implements MasterIDManager.MasterIDFetchCallback
    {
        /**
         * Volatile because cancel() and the request callbacks can run on different threads.
         */
        private volatile boolean canceled = false;

        @Override
        public void requestError()
        {
            if (canceled)
            {
                return;
            }
            // The title is refreshed on the event thread whether the master ID lookup fails or
            // succeeds.
            SwingUtilities.invokeLater(() -> Series2DWindow.this.updateWindowTitle(true));
        }

        @Override
        public void requestComplete(PatientIDPair pair)
        {
            if (canceled)
            {
                return;
            }
            SwingUtilities.invokeLater(() -> Series2DWindow.this.updateWindowTitle(true));
        }

        @Override
        public void cancel()
        {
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
        // Inherits only the annotation attributes, and the unused formodify flag is false.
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
        super( imageSet, seriesWindowManager );
        
        m_logger.debug( id( this ) + " constructing." );
        ViewPortAnnotations itsViewPortAnnotations = new ViewPortAnnotations(this);
        setViewPortAnnotations(itsViewPortAnnotations);
        
        LookAndFeelManager.resetSystemLookAndFeel();
        
        // Read after super(...), which is where itsImageSet is set.
        m_imageFrameCollection = super.itsImageSet;
        
        final LayoutModel modalityLayout = new LayoutModel( 1, 1 );
        boolean isAppliedForeignPS = false;

        StudyIPS aStudyIPS = null;
        // A null image set gives an empty window with no StudyIPS. The preference, invert and
        // scout steps further down are skipped as well.
        if (imageSet != null)
        {
            final String aStudyInstanceUID = imageSet.getStudy().getStudyInstanceUID();
            aStudyIPS = new StudyIPS(getStudyManager().getStudyIPS(aStudyInstanceUID), inherit, true);
            // This result decides two later steps: whether saved presentation attributes are
            // marked uninitialized, and whether study invert is applied.
            isAppliedForeignPS = updateWithForeignPresentations(aStudyIPS, imageSet);
            currentlySelectedImageSet = imageSet;
        }
        
        init( imageSet, aStudyIPS, modalityLayout );
        
        updateWindowLevelWithDefaultPreference(imageSet, itsDefaultPresetForModality);
        
        cloneSelectedImageWindowPS(imageSet);
        
        
        setSelected(false);
        
        m_emptyViewportHandler = new EmptyViewportMenu( this );
        this.addMouseListener( m_emptyViewportHandler );

        retrieveAppTitleToolBarPreferences("seriesToolBar2DWindow");
        
        PreferenceManager.getInstance().addPreferenceChangeListener( this );
        // The integer preference is widened to double, and defaults to 45 when unset.
        this.itsLinkingAngularTolerancePreference = PreferenceManager.getInstance().getPreferenceAsInt( "linkingAngularTolerance", 45 );
        this.itsLinkingUseViewModifierCodePreference = PreferenceManager.getInstance().getPreferenceAsBoolean( "linkingUseViewModifierCode", true );
        this.itsLinkingUsePresentationIntentTypePreference = PreferenceManager.getInstance().getPreferenceAsBoolean( "linkingUsePresentationIntentType", false );
        this.itsLinkingUseBodyPartExaminedPreference = PreferenceManager.getInstance().getPreferenceAsBoolean( "linkingUseBodyPartExamined", true );
        
        // Outside the QC editor, apply the global stack and image level manipulation preferences
        if (imageSet != null && !isContainedInQcEditor())
        {
            boolean modalityPreferenceGlobalStack = isGlobalStackWindowEnabled();
            
            setGlobalStack( modalityPreferenceGlobalStack );
            
            // obeyPreference is false only when this is both a BTO multi-frame set and a
            // multi-frame collection. In that case false is passed, so image-level manipulation is
            // forced off instead of following the preference.
            boolean obeyPreference = !isBTOMultiFrameSet() || !isMultiFrameCollection();
            setImageLevelManipulation( obeyPreference ? isImageLevelManipulationModePreferenceSet() : obeyPreference );
           
            
            // Without foreign presentation states, invert, orientation, sharpen, window/level and
            // zoom/pan are marked uninitialized on every frame, so none of those saved values
            // count as already set.
            if (!isAppliedForeignPS)
            {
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
                // Study invert is applied only when no hanging protocol and no presentation step
                // is selected, so those keep control of invert.
                if (aStudyManager != null && aStudyManager.getSelectedHangingProtocol() == null && aStudyManager.getCurrentStudyPresentationStep() == null)
                {
                    ImageWindowManager anImageWindowManager = getImageWindowManager();

                    //go bak into image manager and set the invert for all images that this series has
                    DragAndDropWindow[] allWindows = anImageWindowManager.getWindows();

                    for (DragAndDropWindow aDragAndDropWindow : allWindows)
                    {
                        if (aDragAndDropWindow instanceof ImageWindow)
                        {
                            ((ImageWindow)aDragAndDropWindow).setImageInvert( isStudyInvertSet() );
                        }
                    }                
                }
            }  
            
            m_isScout = hasScout();
        }
        
        // The window starts listening to its owner only after all of its state is set up.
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
        super( null, seriesWindowManager );
 
        m_logger.debug( id( this ) + " constructing." );
        
        // Boolean.parseBoolean returns true only for "true" in any case. A missing or different
        // tag text gives false.
        final boolean globalStack = Boolean.parseBoolean( ParseXML.getTagText( ParseXML.findSingleChildElement(seriesWindowNode, "GlobalStack") ) );
        final boolean isMGStackMode = Boolean.parseBoolean( ParseXML.getTagText( ParseXML.findSingleChildElement(seriesWindowNode, "MGStackMode") ) );
        final boolean imageLevelManipulation = Boolean.parseBoolean( ParseXML.getTagText( ParseXML.findSingleChildElement(seriesWindowNode, "ImageLevelManipulation") ) );
        final boolean grouped = Boolean.parseBoolean( ParseXML.getTagText( ParseXML.findSingleChildElement(seriesWindowNode, "Grouping") ) );
        final Node theNumberNode = ParseXML.findSingleChildElement(seriesWindowNode, "SeriesLayoutRows");
        final String theNumberstring = ParseXML.getTagText(theNumberNode);
        // Integer.parseInt throws NumberFormatException on text that is not an integer, including
        // null. Each numeric tag therefore has to be present and valid, or construction fails.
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
        // The saved ImageSetID picks the image set in the study manager's raw list for the saved
        // study.
        final ImageSet newImageSet = (ImageSet) studyManager.getImageSetsRaw(studyUID).get(imageSetID);
        
        StudyIPS studyIPS = new StudyIPS(studyManager.getStudyIPS(studyUID), StudyIPS.ANNOTATION_PRESENTATION_ATTRIBUTES, true);
        
        // A global-stack session saved the whole study's attributes. Otherwise only this series'
        // attributes are restored.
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
        
        // If init left no frame collection, none of the saved view state is restored, but mouse,
        // preference and owner listeners are still registered below.
        if (null != m_imageFrameCollection) {
            requestImageFrameIndexChange( currentImageNumber, null, false, false );
            setGlobalStack(globalStack);
            setScrollMGStack(isMGStackMode);
            
            // A saved false leaves image-level manipulation at whatever init set, and does not
            // turn it off.
            if (imageLevelManipulation) {
                setImageLevelManipulation(true);          
            }
            
            setGrouped(grouped);
            setDICOMOverlayVisible(seriesOverlaySetting);
            setDICOM6000OverlayVisible(seriesDICOM6000OverlaySetting);
            setColorMap(new ColorMap(colorMapFile));   

            // re-engage cine mode if it was saved as running
            if (autoCine)    
            {
                // the cine controller may not exist yet
                if (m_cineController == null)
                    m_logger.warn("constructor: unable to start Cine mode!");
                else
                {
                    // The frame rate is set before start() so cine runs at the saved rate from its
                    // first frame.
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

}
