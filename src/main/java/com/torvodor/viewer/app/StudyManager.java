package com.torvodor.viewer.app;
import com.torvodor.client.utilities.cache.StudyCacheManagerServiceInvoker;
import com.torvodor.client.worklist.core.util.AvailabilityStatusManager;
import com.torvodor.client.worklist.core.util.ComparisonStudyHolder;
import com.torvodor.client.worklist.core.util.ImageLoadHandler;
import com.torvodor.models.ExamKey;
import com.torvodor.models.HangingProtocolSummary;
import com.torvodor.models.StudySynopsis;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.ToolBarButton;
import com.torvodor.preferences.model.ToolBarDescItem;
import com.torvodor.preferences.model.ToolBarPreferences;
import com.torvodor.presentation.KOManager;
import com.torvodor.presentation.StudyIPS;
import com.torvodor.presentation.StudyPresentationStep;
import com.torvodor.presentation.StudyPresentationSteps;
import com.torvodor.presentation.StudyPresentationUtil;
import com.torvodor.presentation.hangingprotocol.model.HangingProtocolPresentation;
import com.torvodor.renderer.RendererException;
import com.torvodor.renderer.RendererFatalException;
import com.torvodor.renderer.TorvodorNativeRenderer;
import com.torvodor.renderer.presentation.marktation.Marktation;
import com.torvodor.study.loader.DICOMInstanceLoadingRequest;
import com.torvodor.study.loader.DemoFileDICOMInstanceLoadingRequest;
import com.torvodor.study.model.DICOMInstance;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.ImageFrame;
import com.torvodor.study.model.ImageFrameCache;
import com.torvodor.study.model.ImageFrameDiskCacheWriter;
import com.torvodor.study.model.PRSeries;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.study.model.StudyInfo;
import com.torvodor.study.query.patient.MasterIDFetchUICallback;
import com.torvodor.study.query.patient.MasterIDManager;
import com.torvodor.study.util.FileLocator;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.util.DefaultComparators;
import com.torvodor.util.EventListener;
import com.torvodor.util.ReferenceCounted;
import com.torvodor.util.ServerInfo;
import com.torvodor.util.SortableArrayList;
import com.torvodor.util.StopWatch;
import com.torvodor.util.StringUtils;
import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.util.URLInfo;
import com.torvodor.util.imagetransfer.ImageTransferEventObject;
import com.torvodor.util.imagetransfer.ImageTransferManager;
import com.torvodor.viewer.command.amicasbrowser.CleanupChildWindows;
import com.torvodor.viewer.command.image.MarktationManager;
import com.torvodor.viewer.command.study.AddStudyComments;
import com.torvodor.viewer.command.study.OperatorViewer;
import com.torvodor.viewer.command.study.StudySorter;
import com.torvodor.viewer.command.study.ThirdPartySyncButtonManager;
import com.torvodor.viewer.command.study.UseForeignPresentation;
import com.torvodor.viewer.integration.xml.DictationResponseHandler;
import com.torvodor.viewer.integration.xml.StudyContextPublisher;
import com.torvodor.viewer.integration.xml.ThirdPartyIntegrationManager;
import com.torvodor.viewer.model.ImageRequestListener;
import com.torvodor.viewer.model.ImageSet;
import com.torvodor.viewer.model.ImageSetElement;
import com.torvodor.viewer.model.ImageState;
import com.torvodor.viewer.model.MFRequestsManager;
import com.torvodor.viewer.model.OrderReportKey;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.model.StudyManagerStudyDataModel;
import com.torvodor.viewer.remote.client.ExamServiceClient;
import com.torvodor.viewer.remote.client.OrderQueryServiceClient;
import com.torvodor.viewer.remote.client.PriorBuildingRequest;
import com.torvodor.viewer.remote.client.SrvReq;
import com.torvodor.viewer.remote.client.StudyCommentServiceClient;
import com.torvodor.viewer.remote.client.StudySummary;
import com.torvodor.viewer.remote.client.WorkflowStatusUpdateBean;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.documentviewer.DocumentViewerManager;
import com.torvodor.viewer.synth.documentviewer.ReportViewerDialog;
import com.torvodor.viewer.synth.hangingprotocol.SaveHangingProtocolDialog;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.studypresentation.SaveStudyPresentationDialog;
import com.torvodor.viewer.synth.ui.ERViewer;
import com.torvodor.viewer.synth.ui.MultiAccessionsAssociationDialog;
import com.torvodor.viewer.synth.ui.RouteStudyDialog;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.VoiceClipDialog;
import com.torvodor.viewer.synth.ui.model.UIStatusDimensionUpdateForm;
import com.torvodor.viewer.synth.ui.model.UIStatusUpdateOption;
import com.torvodor.viewer.synth.ui.model.UIWorkflowStatusUpdateBean;
import com.torvodor.viewer.synth.ui.radstream.TechUIMainPanel;
import com.torvodor.viewer.ui.CompoundWindowModel;
import com.torvodor.viewer.ui.UIUtilities;
import com.torvodor.viewer.ui.WindowModel;
import com.torvodor.viewer.util.MammoUtils;
import com.torvodor.viewer.util.PriorSearcher;
import com.torvodor.viewer.util.StudyLocator;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.dicom.manager.ReportInstance;
import com.zennerel.dicom.manager.ReportInstanceFactory;
import com.zennerel.dicom.manager.VoiceClipsInstance;
import com.zennerel.pacs.preferences.ClosestServerManager;
import com.zennerel.pacs.qc.core.util.QCOperationConstants;
import com.zennerel.pacs.qc.editor.table.QCEditorStudy;
import com.zennerel.pacs.services.TeachingFileWorkflowService;
import com.zennerel.performance.PerformanceMetrics;
import com.zennerel.rulesengine.ClientSideRuleContext;
import com.zennerel.util.PatientIDPair;
import com.zennerel.workflow.LaunchedExamContext;
import com.zennerel.workflow.LoadExamUtils;
import com.zennerel.workflow.WorkflowManager;

import java.awt.Window;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * This is the master class for a viewer session.
 * It keeps track of the studies opened during the viewer session.
 * It keeps the state of the studies.
 * <p>
 * Holds the data models and per-study managers of the launched exam, its priors and its foreign
 * studies. It also receives instance-loading completion and image-transfer events.
 * <p>
 * Comprises the complete collection of information known about a set of primary and associated
 * comparison studies. Provides access to this information as well as to cached images.
 * <p>
 * Holds the viewer's per-study data, keyed by StudyInstanceUID. This covers presentation states,
 * presentation steps, key image managers, voice clips and window models for the primary, prior and
 * foreign studies. Separate lock objects guard the IPS map, the step map with the current PR UID,
 * and the hanging protocol fields.
 * <p>
 * Keeps the launched exam's studies, window model ids, hanging protocols, and study statuses for
 * one viewer. It also receives loading-completion and image-transfer events.
 * <p>
 * Reference counted. Receives loading-completed notices and image transfer events, and keeps
 * per-study flags, lock checks and title building for the viewer.
 */

public class StudyManager extends ReferenceCounted implements DICOMInstanceLoadingRequest.LoadingCompletedListener, EventListener<ImageTransferEventObject>
{
    /**
     * Listeners are held in a HashSet, so registering the same one twice has no effect and the
     * notification order is not defined.
     */
    public interface PriorsAddedListener
    {
        /**
         * @param theSearchQuery Search query from priors search
         * @param theLastSearch Last search to finish
         */
        void priorsAdded(String theSearchQuery, boolean theLastSearch);
    }

    /**
     * This listener only logs each study; a null summary would throw when toString is called.
     */
    class ExampleForeignStudyAddedListener implements ForeignStudyAddedListener
    {
        @Override
        public void foreignStudyAdded(StudySummary study)
        {
            itsLogger.debug("foreignStudyAdded: " + study.toString());
        }
    }

    public interface WorklistStatusChangedListener
    {
        /**
         * Method called to notify us that a study's status changed.
         * @param theStudyInstanceUid StudyInstanceUID of study with updated status.
         * @param theStatus The new status
         * @param theChangeLogRecord may be null
         */
        void worklistStatusChanged(String theStudyInstanceUid, int theStatus, UIWorkflowStatusUpdateBean theChangeLogRecord);
    }

    /**
     * Notified when the flagged state of a study changes.
     */
    public interface FlaggedStateChangedListener
    {
        /**
         * Method called to notify us that the flagged state changed
         * @param theFlaggedState
         */
        void flaggedStateChanged(String theFlaggedState);
    }

    /**
     * Exceptions thrown by implementations are caught and logged, and the remaining listeners are
     * still notified.
     */
    public interface ForeignStudyAddedListener
    {
        /**
         * Method called when a foreign study is added
         * @param theStudySummary The StudySummary added
         */
        void foreignStudyAdded(StudySummary theStudySummary);
    }
    public interface CurrentHangingProtocolChangeListener
    {
        /**
         * A notification that the current study in the current hanging protocol has changed.
         */
        void currentHangingProtocolChanged();
    }
    
    /**
     * A newly added listener first receives every buffered state change before any live change.
     */
    public interface ImageStateChangedListener
    {
        /**
         * A notification that the image states has been changed.
         * @param theImageStateChanges A list of the changes.
         */
        void imageStateChanged(ImageWithState[] theImageStateChanges);
        
        void resetImageSet(ReadOnlyImageSet theRoi);

    }

	/**
	 * Listeners of this kind are kept in a static list shared by every StudyManager instance.
	 */
	public interface StudyLockedListener
	{
		void studyLocked(String theStudyInstanceUID);
	}

    /** Listener for changes in the primary (current) study */
    public interface PrimaryStudyChangedListener
    {
        /**
         * notification that the primary (current) study changed.
         * @param theNewStudy the new primary (current) study model
         */
        public void primaryStudyChanged(Study theNewStudy);
    }

    private static final long serialVersionUID = 3013639270614661664L;

    /** Logger of the class */
    private static final Logger itsLogger = Logger.getLogger(StudyManager.class);

    /** Empty array of strings */
    private static final String[] EMPTY_STRING_ARRAY = new String[0];

    /** ID for LOCKED status name */
    public static final String LOCKED_STATUS_ID = "LO";
    /** ID for FINAL status name */
    public static final String FINAL_STATUS_ID = "FI";
    /** ID for READ status name */
    public static final String READ_STATUS_ID = "DI";
    /** ID for UNREAD status name */
    public static final String UNREAD_STATUS_ID = "UR";
    /** ID for UNVERIFIED status name */
    public static final String UNVERIFIED_STATUS_ID = "UV";
    /** ID for Scheduled Status */
    public static final String SCHEDULED_STATUS_ID = "SC";
    /** ID for Ordered Status */
    public static final String ORDERED_STATUS_ID = "OR";


    /** Diagnostic display index = 0 */
    public static final int DIAGNOSTIC_DIM = 0;

    /** Name of characteristicName for Merge 3D Key WEM images */
    public static final String MERGE_3D_KEY_IMAGE = "Merge 3D Key Image";
    /** Name of characteristicName for TORVODOR 3D Key WEM images */
    public static final String TORVODOR_3D_KEY_IMAGE = "TORVODOR 3D Key Image";
    /** Name of SeriesDescription that is assigned to secondary captures generated by MergePACS */
    public static final String SECONDARY_CAPTURE_KEY_IMAGE = "@KeyImage@ MergePACS Generated SC Series";

    /**
     * what is the maximum number of times we should attempt to load an image
     */
    public static final int MAX_SUCCESSIVE_ATTEMPTS = 2;

    /** List of the listeners for changes in the image state */
    private final List<ImageStateChangedListener> itsImageStateChangedListeners = new ArrayList<>(5);

    // List of listeners of changes in foreign studies
    private final List<ForeignStudyAddedListener> itsForeignStudyAddedListeners = new ArrayList<>(5);
    
    // List of listeners for changes to prior search status
    private final Set<PriorsAddedListener> itsPriorsAddedListeners = new HashSet<>();

    /**
     * Set only by the duplicate study warning. It is never reset, even by closeStudy.
     */
    private boolean isWarnedOnDuplicateStudies;

    /** Array of compound window models */
    private static final CompoundWindowModel[] itsCompoundWindowModels = new CompoundWindowModel[10];

    /** List of the listeners for changes in the worklist status */
    private static List<WorklistStatusChangedListener> itsSWorklistStatusChangedListenerListeners = new ArrayList<>(5);

    /** List of the listeners for changes in the flagged state */
    private static List<FlaggedStateChangedListener> itsFlaggedStateChangedListenerListeners = new ArrayList<>(5);

	/**
	 * Static, so registrations outlive a single session and are shared across all viewers.
	 */
	private static List<StudyLockedListener> itsStudyLockedListeners = new ArrayList<>(5);

    /**
     * Window model for the primary study.
     * itsPrimaryStudyWindowModel contains all the images in the prior series
     */
    private CompoundWindowModel itsPrimaryStudyWindowModel = null;

    /** 
     * Locking object to guard access to the the itsStudyIPSs map;
     */
    private final Object itsStudyIPSLock = new Object();

    /** Map to cache the StudyIPSs for each study 
     * by their StudyInstanceUID
     * */
    private Map<String, StudyIPS> itsStudyIPSs = new HashMap<>(10);

    private Map<String, KeyImageManager> itsKeyImageManagers = new HashMap<>(10);

    private Map<String, KOManager> itsKOManager = new HashMap<>(10);

    //key is study instance uid.
    private static final Map<String, VoiceClipsInstance> itsVoiceClipsInstance = new WeakHashMap<>(10);



    /** Locking object to guard access to the itsStudyPresentationSteps
     */
    private final Object itsStudySPLock = new Object();
    
    /** Map of PresentationSteps for each studyIpses UID */
    private final Map<String, StudyPresentationSteps> itsStudyPresentationSteps = new HashMap<>(5);

    /** listeners for change in the primary (current) study */
    private List<PrimaryStudyChangedListener> itsPrimaryStudyChangeListeners = new ArrayList<>(5);

    /** Map of scrollable prior series by study instantce uid 
     * It provides access to the scrollable priors of the current series.*/
    private ScrollMGPriorMap itsScrollPriorsMap = new ScrollMGPriorMap(this);

    /** Lock to guard access to the current hanging protocol change listener list */
    private final Object itsCurrentHangingProtocolChangeListenersLock = new Object();

    /** Set of the listeners for changes in the current hanging protocol */
    private Set<CurrentHangingProtocolChangeListener> itsCurrentHangingProtocolChangeListeners = new HashSet<>(1);


    /**
     * Map from an order report key to a list of SrvReqs.
     * This is a class static, shared by all viewers.
     */
    private final static Object itsPatientOrdersLock = new Object();
	/**
	 * Entries are removed only by resetPatientOrders; the map is shared by all viewers.
	 */
    private static Map<OrderReportKey, List<SrvReq>> itsPatientOrders = new HashMap<>(5);

    /**
     * Lock for the itsPrivateStudyModelMap.
     * Used to guard access, not the updating of the model.
     */
    private final Object itsStudyDataModelMapLock = new Object();

    /** Map of StudyManagerDataModels by their StudyInstanceUID
     * Private because it should be accessed by the locking methods.
     */
    private final Map<String, StudyManagerStudyDataModel> itsPrivateStudyModelMap = new HashMap<>(8);

    /** List of foreign studies associated with primary study */
    private List<Study> itsForeignStudiesList = null;
    /** Map of foreign studies by study instance uid */
    private final Map<String, ComparisonStudyHolder> itsForeignStudiesMap = new HashMap<>();

    /** list of foreign studies that are displayed */
    private Set<String> itsDisplayedStudies = new HashSet<>();
    /** Lock to guard access to the hanging protocol list */
    private final Object itsHPLock = new Object();
    /** List of hanging protocols applicable to the current study */
    private List<HangingProtocolSummary> itsHangingProtocolList = null;
    /** The hanging protocol that has been selected and applied to current study */
    private HangingProtocolPresentation itsSelectedHangingProtocol = null;

    /** Instance UID of the PR series that has been selected for display */
    private String itsCurrentPrSeriesInstanceUid = null;

    /**
     * Static, so the same set is shared by every StudyManager.
     */
    private static final HashSet<String> itsDiagnosticStatusesBeforeRead = new HashSet<>();

    /** Newly created local PR series */
    private PRSeries newlyCreatedLocalPRSeries;
    
    /**
     * Set of images that have been loaded during the viewing session. 
     */
    final Set<TransferredImageListElement> itsTransferredImages = new LinkedHashSet<>();
    
    /**
     * Thumbnails for each series in the current study and each prior study.
     */
    private ThumbnailManager itsThumbnailManager;
    
    /**
     * A watcher for changes to the primary study of this session.
     */
    private final Object itsStudyChangedListener = new Object();
    
    
    /**
     * Image load handler of this session; provides the MFRequestsManager.
     */
    private ImageLoadHandler itsImageLoadHandler;

    /*
     * Whether the patient record has been updated.
     */
    private boolean itsPatientRecordIsUpdated = false;

    /**
     * flag to be set when priors need to be appended to displayed MG/MANSFD series
     */
    private volatile boolean itsAppendPriorsToMGStack = false;
    
	/**
	 * The counter is pre-incremented before each assignment, so the first comparison study gets
	 * slot 2 and the next gets slot 3. Slot 0 is used for the primary study. The counter is shared
	 * by priors, CD viewer studies and the QC editor, and it is never reset here.
	 */
    private int itsWindowModelCtr = 1;
    
    /**
     * Static, so the lossy state applies to every StudyManager, not just this session.
     */
    private static boolean itsViewerLossyState = false;
    
  /**
   * Jailed images.
   */
    private boolean itsJailedImageFlag = false;
    
    //if this StudyManager is for a secondary viewer window, set to true:
    private boolean itsSecondaryViewerFlag = false;
    
    /**
     * Relevant only when this StudyManager serves a secondary viewer window.
     */
    private boolean itsSecondaryViewerLinkedToPrimaryViewer = false;
    /**
     * When true, MG images load for processing regardless of the user preference.
     */
    private boolean itsQCEditor = false;
    
	private boolean itsExportStudy = false;
    
    /**
     * if this StudyManager is for a secondary viewer window, it uses
     * its primary viewer as its StudyManager, and this points to the
     * primary StudyManager
     */
    private StudyManager itsPrimaryStudyManager = null;
    
    /**
     * Fixed at construction and cannot change for the life of this session.
     */
    private final boolean itsPreCacheDisabled;

    /**
     * This map goes from study UID to the selected foreign presentation series UIDs, in selection
     * order. Every access locks on the map itself.
     */
    private final Map<String, List<String>> itsSelectedForeignPresentations = new HashMap<>();

    /**
     * Maps newly created studyinstance uid to study model.
     */
    private Map<String, Study> itsNewlyCreatedStudyMap = new HashMap<>(10); //Small number

	/**
	 * Holds the most recent master ID fetch so that a newer title request can cancel it.
	 */
    private MasterIDManager.MasterIDFetchCallback itsMasterIDCallback;
  // XML -related constants
    private static final String NODE_NAME = StudyManager.class.getName();
    private String itsBaseURL;

	/** Instructs caching engine to stop processing immediately. */
    private boolean itsCancelCaching;
    private final Object itsCancelCachingLock = new Object();

    /**
     * Limit on size of state buffer. Most recent states always added
     * and oldest ones dropped once max is reached.
     */
    private static final int MAX_STATE_BUFFER_SIZE = 5000;

    /**
     * Buffer of state changes that happened before the first listener of state changed.
     * New listeners receive the buffered states when they are added.
     */
    private final List<ImageWithState> itsImageStateBuffer = new ArrayList<>();
    
    /**
     * Have we asked the user if the annotations should be saved?
     */
    private Set<String> itsUserHasBeenWarnedThatAnnotationsWillNotBeSaved = new HashSet<>(); // Small number
    
    /**
     * A vector of loaded image sets, which are used to build a history of what has been
     * viewed during the session.
     * 
     */
    private List<ReadOnlyImageSet> itsImageSetsViewed = new ArrayList<>();
    
	private List<ReadOnlyImageSet> itsImageSetsCached = new ArrayList<>();
	
	/**
	 * Unviewed MG Series for Priors navigation
	 */
	private final List<Image> itsUnviewedMgImages = new ArrayList<Image>();
	
    /**
     * A set of objects needed to send Keyimages to server
     */
    private static final Set<KeyImageManager.SendKeyImagesInfo> itsEntriesForKeyImageSending = new HashSet<>(); //Small number
    
    /**
     * Static and shared by every instance; the state requests in-memory decompressed images.
     */
    private static ImageState itsViewImageState = new ImageState(ImageState.PreCacheState.inMemoryDecompressed, true);
    
    private ClientSideRuleContext itsRuleContext = null;
    
    /**
     * The value 0 means the lock is clear, as opposed to LOCK_IN_USE.
     */
    public static final int LOCK_CLEAR = 0;
    public static final int LOCK_IN_USE = 1;

    private Set<Study> itsComparisonStudiesInReport = new HashSet<>();
	
    private LaunchedExamContext itsLaunchedExamContext;

    private WorkflowManager itsWorkflowManager;
    
    private RegistrationManager itsRegistrationManager;
    
    /**
     * Maintains a list of SOP instance UIDs that are deleted in the current
     * study.
     */
    private final List<String> itsCurrentStudyDeletedInstances = new ArrayList<>();
    
    /**
     * Volatile so a write from any thread is seen when finishLoadPatientRecord runs on the event
     * thread.
     */
	private volatile boolean itsComparisonStudyLoadingTerminated;
	
	private ArrayList<StudySummary> itsCDViewerStudySummaryList;

    /**
     * The image to be loaded along with frame number and state associated with the particular image.
     */
	public class ImageWithState
	{
	    /**
	     * Fields are mutable, so an instance placed in the state buffer can change after being
	     * recorded.
	     */
	    private Image itsImage;
	    private int itsImageFrameNumber;
	    private ImageState itsState;

	    /**
	     * Constructor for ImageState instances
	     * @param theImage the image for this conceptual image
	     * @param theImageFrameNumber frame number of this Image that represents the Conceptual Image (0/-1 if Single frame)
	     * @param theState the image state requested
	     */
	    public ImageWithState(Image theImage, int theImageFrameNumber, ImageState theState)
	    {
	        itsImage = theImage;
	        itsImageFrameNumber = theImageFrameNumber;
	        itsState = theState;
	    }

	    public Image getImage()
	    {
	        return itsImage;
	    }

	    public void setImage(Image theImage)
	    {
	        itsImage = theImage;
	    }
	    public int getImageFrameNumber()
	    {
	        return itsImageFrameNumber;
	    }
	    public void setImageFrameNumber(int theImageFrameNumber)
	    {
	        itsImageFrameNumber = theImageFrameNumber;
	    }

	    public ImageState getState()
	    {
	        return itsState;
	    }

	    public void setState(ImageState theState)
	    {
	        itsState = theState;
	    }
	}
	

	/**
	 * Warnings are tracked per study instance UID, so each study is asked about separately.
	 */
	public boolean hasUserHasBeenWarnedThatAnnotationsWillNotBeSaved(String theStudyInstanceUID)
	{
		return itsUserHasBeenWarnedThatAnnotationsWillNotBeSaved.contains(theStudyInstanceUID);
	}
	
	public void setUserHasBeenWarnedThatAnnotationsWillNotBeSaved(String theStudyInstanceUID)
	{
		itsUserHasBeenWarnedThatAnnotationsWillNotBeSaved.add(theStudyInstanceUID);
	}

	public boolean loadForProcessingMGImages()
    {
		// The QC editor always loads MG images for processing. Otherwise the MG modality
		// preference decides, defaulting to false.
		return  itsQCEditor || PreferenceManager.getInstance().getPreferenceForModalityAsBoolean(
		    "loadForProcessingImages", "MG", false);
    }

	/**
	 * Returns the already loaded StudyManagerStudyDataModel 
	 * and load the study if it is not already loaded.
	 * @param theStudyInstanceUID
	 * @return StudyManagerStudyDataModel.
	 */
    public StudyManagerStudyDataModel loadStudyIfNeededAndGetStudyDataModel(String theStudyInstanceUID)
    {
    	StopWatch aStopWatch = new StopWatch("PROFILE: loadStudyIfNeededAndGetStudyDataModel: ");
		aStopWatch.start();

        // The launched exam context must be set before this is called; unlike
        // isPrimaryStudyInstanceUID, there is no null check here.
        String itsPrimaryStudyInstanceUID = itsLaunchedExamContext.getPrimaryStudyUID();
        StudyManagerStudyDataModel aStudyModel;
        StudyManagerStudyDataModel aPrimaryModel;
		synchronized (itsStudyDataModelMapLock)
	{
			aStudyModel = itsPrivateStudyModelMap.get(theStudyInstanceUID);
            aPrimaryModel = itsPrivateStudyModelMap.get(itsPrimaryStudyInstanceUID);
        }
        // A missing study is loaded only when the primary study's model already exists, because
        // its StudyLocator is reused. If the primary model is absent, whatever the map held is
        // returned unchanged, possibly null.
        if (aPrimaryModel != null && aStudyModel == null)
	{
            StudyLocator aLocator = aPrimaryModel.getStudyLocator();
            // Fetched outside every lock so a slow study lookup does not block other threads. The
            // cost is that two callers can fetch the same study at once, which the re-check below
            // resolves.
            StudyInfo aStudyInfo = LoadExamUtils.loadStudyInfo(aLocator, theStudyInstanceUID, isJailedImageViewerMode(), true, null);
            itsLogger.debug(aStopWatch.formatLapTime("Time Taken for loadStudyInfo()"));
            if (null != aStudyInfo)
		{
                List<String> anAllowedSeriesInstanceUIDs = itsLaunchedExamContext.getAllowedSeriesInstanceUIDs();
                // Series filtering happens only for a non-empty allow list; a null or empty list
                // keeps every series of the study.
                if (anAllowedSeriesInstanceUIDs != null && !anAllowedSeriesInstanceUIDs.isEmpty())
                {
                    itsLogger.debug("removeAllOtherSeries() : called");
                    LaunchedExamContext.removeAllOtherSeries(aStudyInfo, anAllowedSeriesInstanceUIDs);
                    itsLogger.debug("Removed the series from study.");
                }
            }
            // Re-checks under this monitor because another thread may have loaded the same study
            // while the StudyInfo was being fetched. The winner keeps its model; a duplicate fetch
            // is released below and never turned into a second model.
            synchronized (this)
		{
				synchronized (itsStudyDataModelMapLock)
		{
					aStudyModel = itsPrivateStudyModelMap.get(theStudyInstanceUID);
                }
				if (aStudyModel != null)
			{
					if(aStudyInfo != null)
{
                    // The model created by the other thread wins, so this redundant StudyInfo is
                    // freed rather than loaded.
                    aStudyInfo.freeInstance();
					}
				}
				else if (aStudyInfo != null)
				{
					{
						aStudyModel = loadStudy(aStudyInfo, aLocator, false);

						itsLogger.debug(aStopWatch.formatLapTime("Time Taken for loadStudy()"));
	}
				}
			}
		}

		itsLogger.debug(aStopWatch.formatTime("total time"));
		return aStudyModel;
		}

    public List<String> getAllowedSeriesInstanceUIDs()
	{
		return getLaunchedExamContext().getAllowedSeriesInstanceUIDs();
	}

    /**
     * Returns the study instance UIDs of the scrollable priors
     * @param waitForCompletion - flag wether to wait for the load to complete
     * @return set of scrollable study instance UIDs
     */
    public Set<String> getScrollableStudyInstanceUIDsList(boolean waitForCompletion)
    {
        // Whether this blocks until the scrollable priors finish loading depends on
        // waitForCompletion.
        return itsScrollPriorsMap.getScrollableStudyInstanceUIDsList(waitForCompletion);
    }

    /**
	 * Returns the already loaded StudyManagerStudyDataModel
	 * @param theStudyInstanceUID
	 */
    public StudyManagerStudyDataModel getStudyDataModel(String theStudyInstanceUID)
	{
		StudyManagerStudyDataModel aModel;
        synchronized (itsStudyDataModelMapLock)
		{
		aModel = itsPrivateStudyModelMap.get(theStudyInstanceUID);
        }
		
		return aModel;
	}
    
	private void addStudyDataModel(String theStudyInstanceUID, StudyManagerStudyDataModel theStudyModel) 
         {
		StudyManagerStudyDataModel old;
        synchronized (itsStudyDataModelMapLock)
		{
		old = itsPrivateStudyModelMap.put(theStudyInstanceUID, theStudyModel);
		}
		// put replaces any existing model for the UID; only a first insertion is logged.
		if(old == null)
		{
			itsLogger.info("Adding study to itsPrivateStudyModelMap " + theStudyInstanceUID + " " + theStudyModel);
		}
	}
	
	private StudyManagerStudyDataModel removeStudyDataModel(String theStudyInstanceUID)
         {
		StudyManagerStudyDataModel aModel;
        synchronized (itsStudyDataModelMapLock)
	{
		aModel = itsPrivateStudyModelMap.remove(theStudyInstanceUID);
	}
		
		if(aModel != null)
	{
			// File loaders are shut down outside the map lock, once the model can no longer be
			// found through the map.
			aModel.shutdownFileLoaders();
		}
		// Logged even when nothing was removed, in which case the model shown and returned is
		// null.
		itsLogger.info("Removed study from itsPrivateStudyModelMap " + theStudyInstanceUID + " " + aModel);
		return aModel;
	}
	

	/**
	 * Class describing a transferred image, for the purpose of doing loads across viewer sessions
	 */
	private static class TransferredImageListElement
	{
		String itsStudyInstanceUID;
		private final String itsSOPInstanceUID;
		private final long itsTransferTime;
		private final String itsPatientId;
		private final String itsAccessionNumber;

		TransferredImageListElement(String theStudyInstanceUID, String theSOPInstanceUID, String thePatientId, String theAccessionNumber)
		{
			itsStudyInstanceUID = theStudyInstanceUID;
			itsSOPInstanceUID = theSOPInstanceUID;
			itsAccessionNumber = theAccessionNumber;
			itsPatientId = thePatientId;
			// The transfer time is fixed at construction; re-recording an image means creating a
			// new element, as addTransferredImage does.
			itsTransferTime = System.currentTimeMillis();
		}

		public final String getPatientId()
		{
			return itsPatientId;
		}

		public final String getAccessionNumner()
		{
			return itsAccessionNumber;
		}

		public final String getStudyInstanceUID()
		{
			return itsStudyInstanceUID;
		}
		
		public final String getSOPInstanceUID()
		{
			return itsSOPInstanceUID;
		}
		
		public final long getTransferTime()
		{
			return itsTransferTime;
		}

		
		@Override
		public boolean equals(Object theObject)
		{
			if (!(theObject instanceof TransferredImageListElement))
			{
				return false;
			}
			TransferredImageListElement other = (TransferredImageListElement)theObject;
			// Identity is the SOP Instance UID when present. Otherwise it is the concatenation of
			// patient id and accession number, where a null part concatenates as "null".
			return itsSOPInstanceUID != null ?
					itsSOPInstanceUID.equals(other.itsSOPInstanceUID) :
						(itsPatientId+itsAccessionNumber).equals(other.itsPatientId+other.itsAccessionNumber);
		}
		
		@Override
		public int hashCode()
		{
			// Hashes the same key that equals compares, so entries that compare equal land in the
			// same bucket.
			return itsSOPInstanceUID != null ? itsSOPInstanceUID.hashCode() :
				(itsPatientId+itsAccessionNumber).hashCode();
		}
		
		@Override
		public String toString()
		{
			long aTimeNow = System.currentTimeMillis();
			// The age is printed in seconds; an entry made 1500 ms ago shows 1.5.
			return super.toString() + " [itsStudyInstanceUID = " + itsStudyInstanceUID + ", itsSOPInstanceUID = " + itsSOPInstanceUID + ", itsTransferTime = " + itsTransferTime + ", itsPatientID = " + itsPatientId + ", itsAccessionNumber = " + itsAccessionNumber + " ("+((aTimeNow - itsTransferTime)/1000.0)+" seconds ago)" + "]";
		}
	}
	
	/**
	 * Records an image transferred to the local file system, to later invoke the loader
	 * @param theStudyInstanceUID Study Instance UID of related study
	 * @param theSOPInstanceUID SOP Instance UID of image
	 * @param thePatientId Account id of related patient
	 * @param theAccessionNumber Accession number of Study
	 */
	private synchronized void addTransferredImage(String theStudyInstanceUID, String theSOPInstanceUID, String thePatientId, String theAccessionNumber)
	{
		// Prunes before inserting so the new entry is never a candidate for removal in the same
		// call.
		pruneTransferredImagesList(theStudyInstanceUID, thePatientId + theAccessionNumber);
		TransferredImageListElement anElement = new TransferredImageListElement(theStudyInstanceUID, theSOPInstanceUID, thePatientId, theAccessionNumber);
		// Removing first moves an existing equal entry to the end of the insertion order with a
		// fresh transfer time. A plain add of an equal element would leave the old position and
		// timestamp. The set therefore stays ordered oldest to newest.
		itsTransferredImages.remove(anElement);
		itsTransferredImages.add(anElement);
	}
	
	// Transferred images older than five minutes (in milliseconds) are pruned from the list
	private void pruneTransferredImagesList(String theCurrentStudyInstanceUID, String thePatientIdAndAccessionNo)
	{
		// The cutoff is 300000 ms, which is five minutes. With the clock at 1,000,000 ms, entries
		// transferred before 700,000 ms are candidates for removal.
		long aPruneOlderThanTime = System.currentTimeMillis() - 300000L;
		Iterator<TransferredImageListElement> aList = itsTransferredImages.iterator();
		while (aList.hasNext())
		{
			TransferredImageListElement anElement = aList.next();
			// Stops at the first entry inside the window, which relies on the oldest-first order
			// kept by addTransferredImage. Everything after it is newer and is never examined.
			if (anElement.getTransferTime() >= aPruneOlderThanTime)
			{
				break;
			}
			// removing prior images by the same study instance uid may or may not be a good idea
			// consider the user analyzing images in the current study and in one prior.  as
			// soon as the user image set changes, the prior images related to the other prior will
			// be removed.
			
			if (anElement.getStudyInstanceUID() != null)
			{
				if ((!anElement.getStudyInstanceUID().equals(theCurrentStudyInstanceUID)))
			{
				aList.remove();
			}
			} // if we donot have study instance uid, base it on patient id and accession number
			else
			{
				if (!thePatientIdAndAccessionNo.equals(anElement.getPatientId() + anElement.getAccessionNumner()))
			{
				aList.remove();
			}
		}
	}
		}
	

	public boolean isPrimaryStudyInstanceUID(String theStudyInstanceUID)
   	{
		// Without a launched exam context no UID counts as primary.
		if (itsLaunchedExamContext != null)
   		{
   			return itsLaunchedExamContext.isPrimaryStudyInstanceUID(theStudyInstanceUID);
   		}
		else
   		{
			itsLogger.info("Primary Study InstanceUID is null");
   			return false;
   		}
		
   	}
   	
   	private synchronized LinkedHashSet<String> getTransferredImageSOPInstanceUIDS()
   	{
		// The capacity is sized so all elements fit under the default 0.75 load factor without
		// rehashing. For example, 9 elements give (9+3)*4/3 = 16. The result keeps the
		// oldest-first order, and entries keyed only by patient and accession contribute a null
		// UID.
		LinkedHashSet<String> aReturn = new LinkedHashSet<String>((itsTransferredImages.size() + 3) * 4 / 3);
   		
   		for (TransferredImageListElement anElement : itsTransferredImages)
   		{
   			aReturn.add(anElement.getSOPInstanceUID());
   		}
   		return aReturn;
   	}


	/**
	 * Gets the Thumbnails for each series in the current study and each prior study.
	 * @return Thumbnail manager for managing thumbnails.
	 */
    public ThumbnailManager getThumbnailManager()
    {
    	return itsThumbnailManager;
    }

	/**
	 * @return the session dedicated MFRequestsManager
	 */
	public MFRequestsManager getMFRequestsManager()
	{
		return itsImageLoadHandler.getMFRequestsManager();
	}


    /**
     * Adds a listener for priors being added.
     * @param theListener The new listener
     */
    public void addPriorsAddedListener(PriorsAddedListener theListener)
    {
        synchronized(itsPriorsAddedListeners)
        {
            itsPriorsAddedListeners.add(theListener);
        }
    }

    public void removePriorsAddedListener(PriorsAddedListener theListener)
    {
        synchronized(itsPriorsAddedListeners)
        {
            itsPriorsAddedListeners.remove(theListener);
        }
    }

    public void notifyPriorsAdded(String theSearchQuery, boolean theLastSearch)
    {
        // Window models are assigned before any listener is told that priors were added.
        assignWindowModels();
        Set<PriorsAddedListener> copy;
        synchronized(itsPriorsAddedListeners)
        {
            // Listeners are called on a copy taken under the lock. Callbacks can then add or
            // remove listeners without concurrent modification, and no lock is held while they
            // run.
            copy = new HashSet<>(itsPriorsAddedListeners);
        }
        copy.forEach(listener -> listener.priorsAdded(theSearchQuery, theLastSearch));
    }
    
    /**
     * Adds a listener for changes in the foreign studies.
     * @param theListener The new listener
     */
    public void addForeignStudyAddedListener(ForeignStudyAddedListener theListener)
    {
    	synchronized(itsForeignStudyAddedListeners)
    	{
    		// The duplicate check is active only when assertions are enabled. Otherwise a listener
    		// added twice is notified twice.
    		assert(!itsForeignStudyAddedListeners.contains(theListener));
    		itsForeignStudyAddedListeners.add(theListener);
    	}
    }

    /**
     * Removes a listener for changes in the foreign studies.
     * @param theListener The listener to remove
     */
    public void removeForeignStudyAddedListener(ForeignStudyAddedListener theListener)
    {
    	synchronized(itsForeignStudyAddedListeners)
    	{
    		if (!itsForeignStudyAddedListeners.contains(theListener))
    		{
    			itsLogger.info("removeForeignStudyAddedListener: listener not found: " + theListener);
    			// Removing an unknown listener is logged with a stack trace instead of throwing.
    			Thread.dumpStack();
    		}
    		else
    		{
    			itsForeignStudyAddedListeners.remove(theListener);
    		}
		}
    }
    
   	private void notifyForeignStudyAddedListeners(StudySummary theStudy)
       	{

		List<ForeignStudyAddedListener> copyOfChildren;

        // A snapshot of the list is taken so that listeners can unregister during notification.
        synchronized(itsForeignStudyAddedListeners)
            {
               copyOfChildren = new ArrayList<>(itsForeignStudyAddedListeners.size());
               copyOfChildren.addAll(itsForeignStudyAddedListeners);
            }
        for (ForeignStudyAddedListener listener : copyOfChildren)
            {
	        	// A failing listener is logged and the remaining listeners are still notified.
	        	try
	    {
	        		listener.foreignStudyAdded(theStudy);
    }
	        	catch (Exception e)
    {
	        		itsLogger.warn("notifyForeignStudyAddedListeners: exception thrown: " + theStudy);
	        		e.printStackTrace();
	        	}
        }
        }

    /* ******************************************************************************************
     *                                 Image state code
     ****************************************************************************************** */

    /**
     * Adds a listener for changes in the image state.
     * @param theListener The new listener
     */
    public void addImageStateChangedListener(ImageStateChangedListener theListener)
	{
        synchronized(itsImageStateChangedListeners)
		{
            // A listener registered twice is notified only once.
            if (!itsImageStateChangedListeners.contains(theListener))
            {
                itsImageStateChangedListeners.add(theListener);
            }
		}
        synchronized (itsImageStateBuffer)
        {
            // Replays the buffered states to the new listener, with an empty array when nothing is
            // buffered. This also happens when the listener was already registered, so adding it
            // twice delivers the buffer twice. The callback runs on the caller's thread while the
            // buffer lock is held.
            theListener.imageStateChanged(itsImageStateBuffer.toArray(new ImageWithState[0]));
        }
	}

    /**
     * Removes a listener for changes in the image state.
     * @param theListener The listener to remove
     */
    public void removeImageStateChangedListener(ImageStateChangedListener theListener)
	{
        synchronized(itsImageStateChangedListeners)
            {
	    	itsImageStateChangedListeners.remove(theListener);
        }
    }

    /**
     * Clears the image state cache and stops the caching engine.
     */
    private void clearImageStateCache()
    {
        synchronized(itsCancelCachingLock)
        {
            // Instruct caching engine to stop current processing.
            itsCancelCaching = true;

            // The lock order here is the cancel lock, then the listener list, then the buffer.
            // addImageStateChangedListener takes the listener and buffer locks one after the
            // other, not nested.
            synchronized(itsImageStateChangedListeners)
            {
                // Every listener is dropped, so a listener wanting further changes must register
                // again and will then receive the now empty buffer.
                itsImageStateChangedListeners.clear();
            }

            synchronized (itsImageStateBuffer)
            {
                itsImageStateBuffer.clear();
            }
        }
    }




    /**
     * A task that will be run after all the patient records have been loaded.
     */
    public static interface PatientRecordLoadingCompletionCallback
    {
         public void completeLoading();
    }

    /**
     * Runs entirely under itsCancelCachingLock, so a thread that takes that lock to set
     * itsCancelCaching waits for any notification in progress. Once the flag is set, states are
     * neither buffered nor delivered.
     */
    private void notifyImageStateChangedListeners(Image theImage, int theImageFrameNumber, ImageState theImageState){
    	// if we are processing a series of caching operations and the user has "canceled" the caching process, do not "notifyImageStateChangedListeners"
    	synchronized(itsCancelCachingLock) {
	    	if (itsCancelCaching) {
	    		return;
	    	}
	    	
	    	ImageWithState anImageWithState = new ImageWithState(theImage, theImageFrameNumber, theImageState);

		    // add image state to buffer, up to 5000 entries
	    	synchronized(itsImageStateBuffer){
	    		// Past 5000 entries new states are silently left out of the buffer, but listeners
	    		// are still notified of them.
	    		if (itsImageStateBuffer.size() < MAX_STATE_BUFFER_SIZE)
		    		itsImageStateBuffer.add(anImageWithState);
	    	}
			
			ImageWithState anImageStates[] = {anImageWithState};

	    	// Listeners run on a copy, so one may add or remove listeners from inside its
	    	// callback. An exception from one is logged and the rest still run.
	    	final List<ImageStateChangedListener> copyOfChildren; // used to make a thread-safe copy
			synchronized(itsImageStateChangedListeners) {
				copyOfChildren = new ArrayList<ImageStateChangedListener>( itsImageStateChangedListeners.size() );
				copyOfChildren.addAll( itsImageStateChangedListeners );
			}
			for ( ImageStateChangedListener listener : copyOfChildren ) {
				try {
					listener.imageStateChanged(anImageStates);
				} catch (Exception e) {
					itsLogger.warn("notifyImageStateChangedListeners: exception thrown: " + theImage);
					e.printStackTrace();
				}
			}
	   	}
    }

	/**
	 * Add the specified listener to the list of objects which will be notified
	 * when the primary study changes. If the specified listener was previously added, 
	 * nothing will happen when calling this method.
	 * 
	 * @param theListener - the listener to add to the list of listeners.
	 */
	public void addPrimaryStudyChangeListener(PrimaryStudyChangedListener theListener){
		// Adding the same listener twice leaves a single entry.
		synchronized(itsStudyChangedListener){
			if( !itsPrimaryStudyChangeListeners.contains(theListener) ) {
				itsPrimaryStudyChangeListeners.add(theListener);
			}
		}
	}

	/**
	 * Remove the specified listener from the list of objects which will be notified
	 * when the primary study changes.
	 * 
	 * @param theListener - the listener to remove from the list of listeners.
	 */
	public void removePrimaryStudyChangeListener(PrimaryStudyChangedListener theListener){
		synchronized(itsStudyChangedListener){
			if( itsPrimaryStudyChangeListeners.contains(theListener) ) {
				itsPrimaryStudyChangeListeners.remove(theListener);
			}
			else {
				itsLogger.warn("Attempted to remove a listener that has not been added:" + theListener );					
			}			
		}
	}

	
	/** 
	 * Tell all the primary study change listeners that the primary 
	 * study has changed.
	 * 
	 * @param newPrimaryStudy - the newly set primary study. Note: passing a 
	 *                          <code>null</code> newPrimaryStudy would suggest 
	 *                          that the viewer is closing.
	 */
	public void notifyPrimaryStudyChangeListeners(Study newPrimaryStudy){
		// Each listener's time is logged as a lap, and the total at the end.
		final StopWatch aStopWatch = new StopWatch("PROFILE:  notifyPrimaryStudyChangeListeners: ");
		aStopWatch.start();

		final List<PrimaryStudyChangedListener> copyOfChildren; // used to make a thread-safe copy
		itsLogger.debug("notifyPrimaryStudyChangeListeners: making copy of listeners");
		synchronized(itsStudyChangedListener){
			copyOfChildren = new ArrayList<PrimaryStudyChangedListener>( itsPrimaryStudyChangeListeners.size() );
			copyOfChildren.addAll( itsPrimaryStudyChangeListeners );
		}
		if ( itsLogger.isDebugEnabled() ){
			itsLogger.debug( aStopWatch.formatLapTime( "making copy of listeners"));
		}
		
		for ( PrimaryStudyChangedListener listener : copyOfChildren ) {
			

			itsLogger.info("notifyPrimaryStudyChangeListeners: notify listener: " + 
						   listener.getClass().getCanonicalName());

			// if one listener throws an exception, catch it, log it, and continue
			try{
				listener.primaryStudyChanged(newPrimaryStudy);
			}
			catch (Throwable t){
				itsLogger.warn("notifyPrimaryStudyChangeListeners: when changing to new primary study: " +
							   (newPrimaryStudy == null ? "Null PrimaryStudy(could be closing viewer)" : newPrimaryStudy.getStudyInstanceUID()), 
							   t);
				
				String contextText = "closing study";
				if (newPrimaryStudy != null){
					contextText = "changing study";
				}
				
				SynthDialog.showMessageDialogInEventThread("Unknown Exception when " + contextText + "!\n" +
						                        		   "If this occurs again, please restart the application.", 
						                        		   "Unknown Application Exception",
						                        		   JOptionPane.ERROR_MESSAGE);
			}
		
			
			itsLogger.info(aStopWatch.formatLapTime(listener.getClass().getSimpleName()));
		}
			
		itsLogger.info(aStopWatch.formatLapTime("total time"));
	}


	public void addCurrentHangingProtocolChangedListener(CurrentHangingProtocolChangeListener theListener) {
		synchronized(itsCurrentHangingProtocolChangeListenersLock) {
			itsCurrentHangingProtocolChangeListeners.add(theListener);
		}
	}

	
	public void removeCurrentHangingProtocolChangedListener(CurrentHangingProtocolChangeListener theListener) {
		synchronized(itsCurrentHangingProtocolChangeListenersLock) {
			itsCurrentHangingProtocolChangeListeners.remove(theListener);
		}
	}

	
	/**
	 * Unlike the other notifiers this iterates the live set while holding the lock. A listener
	 * must not add or remove hanging protocol listeners from inside its callback, and an exception
	 * from one stops the rest.
	 */
	public void notifyCurrentHangingProtocolChanged() {
		synchronized(itsCurrentHangingProtocolChangeListenersLock) {
			for (CurrentHangingProtocolChangeListener aListener : itsCurrentHangingProtocolChangeListeners) {
				aListener.currentHangingProtocolChanged();
			}
		}
	}

	
	/**
	 * Orders are cached per patient id, issuer and accession number for the life of the process. A
	 * null id or accession number returns a new empty list that is not cached. The remote query
	 * runs inside the lock, so concurrent lookups wait for it. The returned list is the cached
	 * instance, so changes to it change the cache.
	 */
	public static List<SrvReq> getPatientOrders(String thePatientId, String thePtIdIssuer, String theAccessionNumber, String theBaseUrl) {
		synchronized (itsPatientOrdersLock) {

			if(thePatientId == null) {
				itsLogger.warn("Trying to get orders for a patient with null patient id!");
				return new ArrayList<SrvReq>();
			}
			
			if(theAccessionNumber == null) {
				itsLogger.warn("Trying to get orders for a patient with null accession number!");
				return new ArrayList<SrvReq>();
			}		
			
			OrderReportKey anOrderKey = new OrderReportKey(thePatientId, thePtIdIssuer, theAccessionNumber);
			List<SrvReq> anOrdersList = itsPatientOrders.get(anOrderKey);
			
			//Cache the data
			if(anOrdersList == null) {
				OrderQueryServiceClient aOrderClient = WebServiceClientCache.getInstance().getOrderQueryServiceClient(theBaseUrl);	
				anOrdersList = aOrderClient.getOrderDetails(thePatientId, thePtIdIssuer, theAccessionNumber);

				// cache even if null
				if (anOrdersList == null) {
					anOrdersList = new ArrayList<SrvReq>();
					if (itsLogger.isDebugEnabled())
						itsLogger.debug("getPatientOrders retrieved none; caching empty: " + anOrderKey.toString());
				}
				else {
					if (itsLogger.isDebugEnabled())
						itsLogger.debug("getPatientOrders retrieved and caching: " + anOrderKey.toString());
				}
				itsPatientOrders.put(anOrderKey, anOrdersList);
			}
			else {
				if (itsLogger.isDebugEnabled())
					itsLogger.debug("getPatientOrders had cached: " + anOrderKey.toString());
			}
			
			return anOrdersList;
		}
	} 

	
	/**
	 * Null ids are ignored here for the same reason getPatientOrders never caches them.
	 */
	public static void resetPatientOrders(String thePatientId, String thePtIdIssuer, String theAccessionNumber) {
		synchronized (itsPatientOrdersLock) {

			if(thePatientId == null || theAccessionNumber == null) {
				return;
			}		
			
			OrderReportKey anOrderKey = new OrderReportKey(thePatientId, thePtIdIssuer, theAccessionNumber);
			itsPatientOrders.remove(anOrderKey);
			
		}
	} 

    /**
     * Static synchronized methods lock StudyManager.class, the same monitor the notify methods use
     * to copy the lists. The asserts reject duplicates only when assertions are enabled; otherwise
     * a duplicate is added and notified twice.
     */
    public static synchronized void addStudyLockedListener(StudyLockedListener listener) {
        assert ! itsStudyLockedListeners.contains(listener);
        itsStudyLockedListeners.add(listener);
    }

    
    public static synchronized void removeStudyLockedListener(StudyLockedListener listener) {
        assert itsStudyLockedListeners.contains(listener);
        itsStudyLockedListeners.remove(listener);
    }

    
    /**
     * No exception handling: a failing listener stops the remaining ones and the exception reaches
     * the caller.
     */
    public static void notifyStudyLockedListeners(String theStudyInstanceUID) {
        final List<StudyLockedListener> copyOfChildren; // used to make a thread-safe copy
        synchronized(StudyManager.class) {
            copyOfChildren = new ArrayList<StudyLockedListener>(itsStudyLockedListeners.size());
            copyOfChildren.addAll( itsStudyLockedListeners );
        }
        for ( StudyLockedListener listener : copyOfChildren ) {
            listener.studyLocked(theStudyInstanceUID);
        }
    }

	public static synchronized void addWorklistStatusChangedListener(WorklistStatusChangedListener listener) {
		assert ! itsSWorklistStatusChangedListenerListeners.contains(listener);
		itsSWorklistStatusChangedListenerListeners.add(listener);
	}

	
	public static synchronized void removeWorklistStatusChangedListener(WorklistStatusChangedListener listener) {
		assert itsSWorklistStatusChangedListenerListeners.contains(listener);
		itsSWorklistStatusChangedListenerListeners.remove(listener);
	}

	
	public static void notifyWorklistStatusChangedListeners(String theStudyInstanceUID, int theLockState, UIWorkflowStatusUpdateBean theBean) {
		final List<WorklistStatusChangedListener> copyOfChildren; // used to make a thread-safe copy
		synchronized(StudyManager.class) {
			copyOfChildren = new ArrayList<WorklistStatusChangedListener>( itsSWorklistStatusChangedListenerListeners.size() );
			copyOfChildren.addAll( itsSWorklistStatusChangedListenerListeners );
		}
		for ( WorklistStatusChangedListener listener : copyOfChildren ) {
			listener.worklistStatusChanged(theStudyInstanceUID, theLockState, theBean);
		}
	}

	/**
	 * Unlike the study locked and worklist lists, duplicates are skipped silently and removing an
	 * absent listener does nothing.
	 */
	public static synchronized void addFlaggedStateChangedListener(FlaggedStateChangedListener listener) {
		if(!itsFlaggedStateChangedListenerListeners.contains(listener))
			itsFlaggedStateChangedListenerListeners.add(listener);
	}

	
	public static synchronized void removeFlaggedStateChangedListener(FlaggedStateChangedListener listener) {
		itsFlaggedStateChangedListenerListeners.remove(listener);
	}

	
	public static void notifyFlaggedStateChangedListeners(String theStudyInstanceUID) {
		final List<FlaggedStateChangedListener> copyOfChildren; // used to make a thread-safe copy
		synchronized(StudyManager.class) {
			copyOfChildren = new ArrayList<FlaggedStateChangedListener>( itsFlaggedStateChangedListenerListeners.size() );
			copyOfChildren.addAll( itsFlaggedStateChangedListenerListeners );
		}
		for ( FlaggedStateChangedListener listener : copyOfChildren ) {
			listener.flaggedStateChanged(theStudyInstanceUID);
		}
	}

	/**
	 * The lossy state is static, so this affects every StudyManager. Only a switch to lossless
	 * touches the cache.
	 */
	public void setLossyOverride(boolean theLossyOverride) {
		
		itsViewerLossyState = theLossyOverride;		
		itsLogger.info("ViewerLossyState changed to " + itsViewerLossyState);
		if (itsViewerLossyState == false) {
			// switching from lossy to lossless
			ImageCacheManager.getInstance().stopCaching();
			String aPrimaryStudyInstanceUID = getPrimaryStudyUID();

			// now we'll clear all
			ImageCacheManager.getInstance().clearCache(aPrimaryStudyInstanceUID, aPrimaryStudyInstanceUID, true);
			itsLogger.info("Switched to lossless from lossy. Cache cleared.");
			
			// now we'll re-cache only if canautocache is true
		    if(!itsPreCacheDisabled && PreferenceManager.getInstance().hasPrivilege("vw.canautocache")) {
			    Set<String> aScrollableStudyInstanceUIDsList = getScrollableStudyInstanceUIDsList(true);
				// With scroll MG priors support and a non-empty set, every study in the set is
				// cached; otherwise only the primary study. The log line below names only the
				// primary study in either case.
				if(isScrollMGPriorsSupport() && !aScrollableStudyInstanceUIDsList.isEmpty()) {								
					for(String aStudyInstanceUID : aScrollableStudyInstanceUIDsList) {
				         ImageCacheManager.getInstance().cacheStudy(aStudyInstanceUID);
					}
				}
				else {
					ImageCacheManager.getInstance().cacheStudy(aPrimaryStudyInstanceUID);
				}
				itsLogger.info("Re-Caching study:" + aPrimaryStudyInstanceUID);
			}
			
		} else {
			itsLogger.info("Switched to lossy from lossless; no cache changes.");
		}
	}

	
	public static boolean getLossless(){
		return ( !itsViewerLossyState );
	}

	
	/**
	 * Keeps one lease per registered model. A different replacement model releases the old model's
	 * lease; re-adding the same instance does not acquire a second one.
	 */
	private void addManagedStudyDataModel(StudyManagerStudyDataModel theStudyDataModel) {
		itsLogger.debug("addManagedStudyDataModel(): called.");

		// figure out if we're replacing an existing study data model
		// or adding a new one.
		String aStudyInstanceUID = theStudyDataModel.getStudy().getStudyInstanceUID();
		StudyManagerStudyDataModel aCurrentModel = getStudyDataModel( aStudyInstanceUID );
		if( ( aCurrentModel != null ) && (!Objects.equals(theStudyDataModel, aCurrentModel )) ) {
			aCurrentModel.relinquishStudyLease();
		}
		addStudyDataModel(aStudyInstanceUID, theStudyDataModel);
		// do not lock the same study model twice
		if( theStudyDataModel != aCurrentModel ) {
			theStudyDataModel.acquireStudyLease();
		}
		itsLogger.debug("addManagedStudyDataModel(): exit");
	}

	private void removeManagedStudyDataModel(String theStudyInstanceUID) {
		itsLogger.debug("removeManagedStudyDataModel: enter");
		StudyManagerStudyDataModel aStudyDataModel;
		// A lease is released only if a model was registered under this UID.
		if( (aStudyDataModel = removeStudyDataModel(theStudyInstanceUID) ) != null ) {
			aStudyDataModel.relinquishStudyLease();
		}
		
		itsLogger.debug("removeManagedStudyDataModel: exit");
	}

	public boolean isJailedImageViewerMode() {
		return this.itsJailedImageFlag;
	}

	public boolean isSecondaryViewerMode() {
		return this.itsSecondaryViewerFlag;
	}

	
	public boolean isQCEditor() {
		return itsQCEditor;
	}

	public void setExportStudy(boolean theExportStudy) {
		itsExportStudy = theExportStudy;
	}

	
	public boolean isExportStudy() {
		return itsExportStudy;
	}

	
	public void setPrimaryStudyManager(StudyManager thePrimaryStudyManager) {
		// An inconsistent mode only logs a warning; the manager is assigned regardless.
		if(thePrimaryStudyManager != null && (!isSecondaryViewerLinkFlagMode() || !isSecondaryViewerMode()))
			itsLogger.warn("setPrimaryStudyManager: unknwn state: "+ isSecondaryViewerLinkFlagMode() + ":" + isSecondaryViewerMode());
		itsPrimaryStudyManager = thePrimaryStudyManager;
	}

	
	public boolean isSecondaryViewerLinkFlagMode() {
		return itsSecondaryViewerLinkedToPrimaryViewer;
	}

	/** Creates a new instance of StudyManager */
	public StudyManager(boolean theJailedImageViewer, 
			            boolean theSecondaryViewerFlag,
						boolean theSecondaryViewerLinkedToPrimaryViewer,
						Window parentComponent) 
	{
		this(theJailedImageViewer, theSecondaryViewerFlag, theSecondaryViewerLinkedToPrimaryViewer, parentComponent, false);
	}

	
	public StudyManager(boolean theJailedImageViewer,
						boolean theSecondaryViewerFlag,
						boolean theSecondaryViewerLinkedToPrimaryViewer,
						Window parentComponent, boolean theQCEditor) 
	{
        // Read once per instance. Only "true", in any case, disables precaching; an absent or
        // other value leaves it enabled.
        String prop = System.getProperty("com.torvodor.viewer.service.ViewerApplication.DisablePreCache", "false");
        itsPreCacheDisabled = "true".equalsIgnoreCase(prop);

		itsJailedImageFlag = theJailedImageViewer;
		itsSecondaryViewerLinkedToPrimaryViewer = theSecondaryViewerLinkedToPrimaryViewer;
		itsSecondaryViewerFlag = theSecondaryViewerFlag;
		itsQCEditor = theQCEditor;
		long aTime = System.currentTimeMillis();

		itsThumbnailManager = new ThumbnailManager(this);
	 	itsRegistrationManager = new RegistrationManager(this);
		
		// The ten shared models are created by the first instance; later instances see slot 0 set
		// and reuse them.
		if (itsCompoundWindowModels[0] == null) { // initialize static structure
			for(int i=0; i<10; i++){
				itsCompoundWindowModels[i] = new CompoundWindowModel(i);
			}
		}

		if (!itsPreCacheDisabled) {
			// launch ImageCacheManager thread in case autocaching is enabled
			ImageCacheManager aCacheManager = ImageCacheManager.getInstance();
			// The cache manager is a single thread shared by all instances and is started only if
			// not already alive. Minimum priority keeps caching behind other work.
			if (!aCacheManager.isAlive()) {
				aCacheManager.setPriority(Thread.MIN_PRIORITY);
				aCacheManager.start();
			}
		}
		addForeignStudyAddedListener(this.new ExampleForeignStudyAddedListener());

		// Every new instance resets the shared lossy state from privileges, replacing any earlier
		// setLossyOverride.
		itsViewerLossyState = useLossy();
		itsLogger.info("ViewerLossyState set to " + itsViewerLossyState);

		if(itsLogger.isDebugEnabled()){
			aTime = System.currentTimeMillis() - aTime;
			itsLogger.debug("StudyManager() ctor returning, elapsed time = " + aTime + " milliseconds");
		}

	}

	/**
	* Return true if the lossy images should be used.
	*/
	public static boolean useLossy() {
		if (itsLogger.isDebugEnabled()) {
			itsLogger.debug("VW_CANVIEWLOSSLESS " + PreferenceManager.getInstance().hasPrivilege("vw.canviewlossless"));
			itsLogger.debug("VW_CANVIEWLOSSLESSBYDEFAULT " + PreferenceManager.getInstance().hasPrivilege("vw.canviewlosslessbydefault"));
			itsLogger.debug("VW_CANACCESSLOSSY " + PreferenceManager.getInstance().hasPrivilege("vw.canaccesslossy"));
		}
		// Lossy when the lossless privilege is missing, or when lossless is not the default and
		// lossy access is granted. For example lossless true, lossless by default false, access
		// lossy true gives lossy; lossless false gives lossy whatever the other two are.
		return
			((!PreferenceManager.getInstance().hasPrivilege("vw.canviewlossless")) ||
			((!PreferenceManager.getInstance().hasPrivilege("vw.canviewlosslessbydefault")) && (PreferenceManager.getInstance().hasPrivilege("vw.canaccesslossy")))); 
	}	

	public void init() {
		ImageTransferManager.addListener(this);
	}

	/**
	 * The flag is cleared before the thread starts, so a termination requested earlier does not
	 * suppress this load. The daemon thread only posts finishLoadPatientRecord to the event thread
	 * and does not keep the JVM alive.
	 */
	public synchronized void startLoadingPatientRecord(final ImageViewerContainer theImageViewerContainer) {
        final PatientRecordLoadingCompletionCallback aCallback = new PatientRecordLoadingCompletionCallback() {
            private final ImageViewerContainer itsImageViewerContainer = theImageViewerContainer;
        
            @Override
            public void completeLoading() {
                Runnable aRunnable = () -> finishLoadPatientRecord(itsImageViewerContainer);
                SwingUtilities.invokeLater(aRunnable);
            }
        };

        // spawn a thread here whose callback schedules finishLoadPatientRecord() on the event thread
        Thread aComparisonStudyLoadingThread = new Thread(aCallback::completeLoading, "ComparisonStudyLoader");
        aComparisonStudyLoadingThread.setDaemon(true);
        itsComparisonStudyLoadingTerminated = false;
        aComparisonStudyLoadingThread.start();
 	}

    private synchronized void finishLoadPatientRecord(ImageViewerContainer theImageViewerContainer) {
        // When loading was terminated, the patient record is not loaded, but the workflow is still
        // allowed to load studies and the record is still marked updated.
        if (!itsComparisonStudyLoadingTerminated) {
            theImageViewerContainer.loadPatientRecordAfterTIME_TO_FIRST_IMAGE();
        }
        itsWorkflowManager.allowedToLoadStudy(true);
        // The start time is reset only once; after that it reads 0 and this is skipped.
        if(ViewerApplication.getStartMillis() != 0) {
            ViewerApplication.resetStartMillis();
        }
        itsPatientRecordIsUpdated = true;
    }

    public synchronized boolean isPatientRecordUpdated() {
    	return itsPatientRecordIsUpdated;
    }

    
    private synchronized void setPatientRecordIsUpdated(boolean updated) {
    	itsPatientRecordIsUpdated = updated;
    }

    public static interface ImageSetsLoadedListener
    {
        public void imageSetLoaded(String theStudyInstanceUID);
    }

    /**
     * Indicates the status of an attempt to change the studies. All the
     * possible reasons for the failure of setting a study are represented.
     */
    public enum StudyChangeState
    {
        /**
         * specifies that the study change request succeeded.
         */
        StudyChangedRequestSucceeded,
        /**
         * specifies that the primary study was cleared.
         */
        PrimaryStudyCleared,
        /**
         * this indicates that the request is cancelled by the user.
         */
        UserCancelledRequest,
        /**
         * this indicates that setting the study failed.
         */
        StudyChangeRequestFailed,
        /**
         * This return value specifies that the navigation failed.
         */
        StudyChangeNavigationFailed,
        /** This return value specifies that the study has been deleted. */
        StudyDeleted,

        /** request succeeded with multiple study UIDs */
        StudyChangeRequestSucceededMultiSUID,
        /** study is inaccessible */
        StudyUnaccessible
    }

	/**
	 * The foreign study is loaded with its image sets immediately. On failure only a warning is
	 * logged, and nothing is added to the foreign-study list or map.
	 */
	public synchronized void importAsForeignStudy(StudyLocator studyLocator, String studyInstanceUID) {
		StudyInfo studyInfo = LoadExamUtils.loadStudyInfo(studyLocator, studyInstanceUID, this.isJailedImageViewerMode());
		
		StudyManagerStudyDataModel aStudyDataModel = null;
		Study aStudy = null;
		if(studyInfo != null) {
			aStudy = studyInfo.getStudy();
			aStudyDataModel = loadStudy(studyInfo, studyLocator, true);
		}
		if(aStudyDataModel == null) {
			itsLogger.warn("importAsForeignStudy: failed:  " + studyLocator.toString() + ", studyUID: " + studyInstanceUID);
		} else {
			
			// generate a StudySummary for the foreign study
			StudySummary aForeignStudySummary = LoadExamUtils.makeStudySummary(aStudy);
			// The base URL is taken from the first foreign study only when none has been set yet.
			if (itsBaseURL == null) {
				itsBaseURL = studyLocator.getServerURL();
			}
			if(itsForeignStudiesList == null) {
				itsForeignStudiesList =  new ArrayList<>();
			}
			itsForeignStudiesList.add(aStudy);
			ComparisonStudyHolder study = new ComparisonStudyHolder(aForeignStudySummary);
			itsForeignStudiesMap.put(aForeignStudySummary.getStudyInstanceUid(), study);
			// The counter is incremented before use, so starting from 1 the first foreign study
			// gets window model 2.
			study.assignWindowModel(++itsWindowModelCtr,itsCompoundWindowModels);

			notifyForeignStudyAddedListeners(aForeignStudySummary);
		}
	}


	
	/** 
	 * @return true if the launch primary patient context was loaded and the GUI will be usable.
	 */
	public synchronized boolean preLaunchInitialization() {
		boolean success = true;

		
		// The cached copy of a local exam is deleted, and the call waits for the delete before
		// loading. This ensures the load sees the current exam.
		if(itsLaunchedExamContext.isLocalExam() &&  itsLaunchedExamContext.getPrimaryStudyUID() != null) {
			// local exams must be re-copied to the local cache.  (i.e. exam has possibly been 'appended')
			StudyCacheManagerServiceInvoker.getInstance().requestAndWaitForDeleteOfStudy(itsLaunchedExamContext.getPrimaryStudyUID());
		}

		// The previous handler is disposed before a new one replaces it. While this field is null,
		// loadImageSets returns NO_IMAGE_LOAD_HANDLER.
		if(itsImageLoadHandler != null) {
			itsImageLoadHandler.dispose();
			itsImageLoadHandler = null;
		}
		itsImageLoadHandler = new ImageLoadHandler(this);

		StudyInfo theStudyInfo = itsLaunchedExamContext.getPrimaryStudyInfo();
		StudyLocator theNewStudyLocator = itsLaunchedExamContext.getPrimaryStudyLocator();

		StudyManagerStudyDataModel aStudyDataModel = loadStudy(theStudyInfo, theNewStudyLocator, false);
		if (aStudyDataModel == null) {
			itsLogger.warn("launchStudy: study load failed: " + itsLaunchedExamContext.getPrimaryStudyUID() + " with locator: " + theNewStudyLocator);
			
			// If the study load failed then an error dialog is displayed to the user
			SynthDialog.showMessageDialogInEventThread(
					"Error while loading study's images",
					"Study Load Exception", 
					0, 
					true);
			success = false;
		}
		// Per-launch state is reset only after a successful primary load. On failure the previous
		// listeners, hanging protocol and deleted-instance list are kept.
		if(success) { 
			addManagedStudyDataModel(aStudyDataModel);
			itsPriorsAddedListeners.clear();
			setSelectedHangingProtocol(null);
			// The deleted-instance list is guarded by its own monitor, not by this object.
			synchronized (itsCurrentStudyDeletedInstances) {
				itsCurrentStudyDeletedInstances.clear();
			}
			itsWorkflowManager.setPriorPartialResultUsed(false);
			isWarnedOnDuplicateStudies = false; // reset on each new launch of primary so that the warning can appear again.
		}

		return success;
	}

	
	/**
	 * The rule context is created lazily. While the server URL preference is null or empty, it
	 * stays null and creation is retried on the next call.
	 */
	public synchronized ClientSideRuleContext getRuleContext() {
		if(itsRuleContext == null) {
			String serverUrl = PreferenceManager.getInstance().getServerURL();
			if(!StringUtils.isNullOrEmpty(serverUrl)) {
				itsRuleContext = new  ClientSideRuleContext(serverUrl);
			}
		}
		return itsRuleContext;			
	}

	public static void warnStudyHasNoImages(){
		warnStudyHasNoImages("Selected Study does not contain any images.");
	}

	/**
	 * Reuses the no-images dialog with a different message.
	 */
	public static void warnStudyIsNotFound() {
		warnStudyHasNoImages("Selected Study could not be found.");
	}

	public static void warnStudyHasNoImages(String theMessage){
		SynthDialog.showMessageDialogInEventThread(
				theMessage,
				"Study Load Exception",
				0,
				true  //theDisableModality=true because this method may be called in
				      //non-event dispatch thread and in that case you don't get a
				      //modal dialog anyway.
				);
	}

	/**
	 * Monitoring starts only for users with the XML integration privilege, and only when the
	 * third-party configuration initializes for this locator.
	 */
	public void monitorXMLDictationResponsePublisher(StudyLocator theStudyLocator) {
		boolean aUserHasAccessToXMLIntegration = PreferenceManager.getInstance().hasPrivilege("vw.canuseviewerxmlintegration");
		if (aUserHasAccessToXMLIntegration) {
			// ask 3rd party service if it is a third party configuration
			DictationResponseHandler aDictationResponseHandlerInstance = DictationResponseHandler.getInstance();
			if (aDictationResponseHandlerInstance.initThirdPartyConfigurationIfAvailable(theStudyLocator)) {
				DictationResponseHandler.CompletionHandler aHandler = new DictationResponseHandler.CompletionHandler() {
					@Override
					public void handleCompletion(StudyLocator theStudyLocator, Throwable theThrowable) {
						if (theThrowable != null) {
							String aNewLine = System.getProperty("line.separator");
							String anErrorMessage = "An error occurred during reading the Response file for 3rd Party Synchronization" + aNewLine + "The application is not able to monitor the status file from Third Party.";
							SynthDialog.showMessageDialogInEventThread(anErrorMessage + aNewLine + aNewLine + 
									"MRN: " +  UIUtilities.formatString(theStudyLocator.getPatientID()) + aNewLine +
									"Accession Number: " + UIUtilities.formatString(theStudyLocator.getAccessionNumber()) , 
									"XML Response Integration Failure", 
									2);
						}						
					}					
				};
				aDictationResponseHandlerInstance.startResponsemonitorProcess(theStudyLocator, aHandler);
				aDictationResponseHandlerInstance.setImageViewerContainer(getViewerContainer());
			}
		}
	}	

	/**
	 *  If a priors are associated with 3rd party app, it will open a dialog if needed for user input.
	 *  If it needs to show a dialog and user cancels the dialog then priors neither get loaded nor displayed.
	 * @return true will load the priors, false will not load the priors
	 */

	public synchronized boolean associateOrdersToCurrentStudy() {
		// If the preference is off, earlier associations are dropped and true is returned, so
		// priors load as usual. If neither the XML privilege nor a voice link is present, false is
		// returned and priors are not loaded.
		boolean aAssociatePref = PreferenceManager.getInstance().getPreferenceAsBoolean("associateAccessionsWithPrimaryStudyToThirdPatyApp", false);
		if (!aAssociatePref) {
			itsLaunchedExamContext.getAssociatedExamsHolder().clear();
			return true;
		}
		boolean aUserHasAccessToXMLIntegration = PreferenceManager.getInstance().hasPrivilege("vw.canuseviewerxmlintegration");
		boolean aVoiceLinkAvailable = ThirdPartySyncButtonManager.isVoiceLinkAvailable(itsLaunchedExamContext.getPrimaryStudyLocator());
		if (!aUserHasAccessToXMLIntegration && !aVoiceLinkAvailable) {
			return false;
		}
		// The two lists stay paired by index: the primary always comes first, and a prior is added
		// to both lists or to neither. Example: a primary without an accession and priors with A1
		// and A2 give UIDs [P, U1, U2] and accessions ["EMPTY", A1, A2].
		List<String> studyInstanceUIDs = new ArrayList<String>();
		studyInstanceUIDs.add(itsLaunchedExamContext.getPrimaryStudyUID());
		List<String> anAccList = new ArrayList<String>();
		String anAcc = itsLaunchedExamContext.getPrimaryStudy().getAccessionNumber();
		if (!StringUtils.isNullOrEmpty(anAcc)) {
			anAccList.add(anAcc);
		} else {
			anAccList.add("EMPTY");
		}
		for(ComparisonStudyHolder aComparisonStudy : itsLaunchedExamContext.getAllUnreadPriors()) {
			StudySynopsis aStudySynopsis = aComparisonStudy.getSynopsis();
			if(aStudySynopsis != null) {
				anAcc = aStudySynopsis.getAccessionNumber();
				if (!StringUtils.isNullOrEmpty(anAcc)) {
					studyInstanceUIDs.add(aStudySynopsis.getStudyInstanceUid());
					anAccList.add(anAcc);
				}
			}
		}
		List<SrvReq> anOrdList = new ArrayList<SrvReq>();
		OrderQueryServiceClient anOrderClient = WebServiceClientCache.getInstance().getOrderQueryServiceClient(itsLaunchedExamContext.getPrimaryStudyLocator().getServerURL());
		// A failed order query is only logged. The list then stays empty, so the dialog appears
		// only if associable priors exist.
		try {
			anOrdList = anOrderClient.getRelatedOrderDetails(itsLaunchedExamContext.getPrimaryStudy().getPatientID(), 
					itsLaunchedExamContext.getPrimaryStudy().getPtIDIssuer(), itsLaunchedExamContext.getPrimaryStudy().getAccessionNumber(), itsLaunchedExamContext.getPrimaryStudyUID());		
		} catch (Exception e) {
			itsLogger.error("Exception thrown by OrderQueryService.getRelatedOrderDetails", e);
		}
		if (anOrdList != null && !anOrdList.isEmpty()) {
			// Orders whose accession is already listed are dropped, so the dialog never offers the
			// same accession twice.
			anOrdList.removeIf(anOrd -> anAccList.contains(anOrd.getAccessionnumber()));
		}
		// The dialog appears only when there is more than the primary study or when unmatched
		// orders remain.
		if (studyInstanceUIDs.size() > 1 || (anOrdList != null && !anOrdList.isEmpty())) {
			// open dialog
			int aRetOption = MultiAccessionsAssociationDialog.showDialog(this.getViewerContainer().m_windowFrame, anOrdList, studyInstanceUIDs, anAccList, this);
			// Any nonzero result replaces earlier associations. A result of 0 keeps them as they
			// were and makes the method return false.
			if (aRetOption != 0) {
				itsLaunchedExamContext.getAssociatedExamsHolder().clear();
			}
			if (aRetOption == 1) {
				// associate studies
				for(String aStudyInstanceUID : studyInstanceUIDs) {
					if(itsLogger.isInfoEnabled())
						itsLogger.info("associateOrdersToCurrentStudy " + aStudyInstanceUID);
					Study aStudy = getStudyLoadIfNeeded(aStudyInstanceUID);
					itsLaunchedExamContext.getAssociatedExamsHolder().addAssociatedStudy(aStudy);
					getWorkflowManager().lockStudy(aStudyInstanceUID);
				}
				if (anOrdList != null && !anOrdList.isEmpty()) {
					itsLaunchedExamContext.getAssociatedExamsHolder().setAssociatedOrders(anOrdList);
				}
			}
			return (aRetOption != 0);
		}
		return true;
	}

	public List<String> getSUIDListOfSyncStudies() { return itsLaunchedExamContext.getAssociatedExamsHolder().getSUIDListOfSyncStudies(); }

	public List<String> getAssociatedAccessions() { return itsLaunchedExamContext.getAssociatedExamsHolder().getAssociatedAccessions(); }

	/**
	 * Each call starts its own daemon thread, so a running load does not keep the JVM alive. The
	 * listener is called on that thread, whether or not a load was needed and whatever the load
	 * result was.
	 */
	public void backgroundLoadImageSets(final String theStudyInstanceUID, final ImageSetsLoadedListener imageSetLoadListener) {

		Runnable aRunnable = new Runnable() {

			@Override
			public void run() {
				// Image sets are loaded only if the study has none yet.
				if(getImageSetsRaw(theStudyInstanceUID).isEmpty()) {
					loadImageSets(theStudyInstanceUID);
				}

				imageSetLoadListener.imageSetLoaded(theStudyInstanceUID);

			}
		};

		Thread aRunner = new Thread(aRunnable);
		aRunner.setDaemon(true);
		aRunner.setName("backgroundLoadImageSets: " + theStudyInstanceUID);
		aRunner.start();
	}

	public void addImageSetsToScrollPriorsMap(List<ImageSet> theImageSetList, Study theStudy) {
		itsScrollPriorsMap.addImageSets(theImageSetList, theStudy);
	}

	
	/**
	 * Returns false when there is no primary study. The preferences default to off for
	 * scrollMGPriors and on for autoSplitMGSeries.
	 */
	public boolean isScrollMGPriorsSupport() {
		Study primaryStudy = getPrimaryStudy();
		if(primaryStudy == null) {
			return false;
		}
		
		return MammoUtils.isModalityMG(primaryStudy.getSeriesModalities())
				&& itsLaunchedExamContext.isPrimaryStudyHasPriors() && PreferenceManager.getInstance()
				.getPreferenceForModalityAsBoolean("scrollMGPriors", 
						"MG", false)
				&& PreferenceManager.getInstance()
				.getPreferenceAsBoolean("autoSplitMGSeries", true);
	}

	/**
	 * Unlike isScrollMGPriorsSupport, this does not require the primary study to have priors.
	 */
	public boolean isScrollMGPriorsSupportConfigured() {
		Study primaryStudy = getPrimaryStudy();
		if(primaryStudy == null) {
			return false;
		}

		return PreferenceManager.getInstance()
				.getPreferenceForModalityAsBoolean("scrollMGPriors", 
						"MG", false)
				&& PreferenceManager.getInstance()
				.getPreferenceAsBoolean("autoSplitMGSeries", true)
				&& MammoUtils.isModalityMG(primaryStudy.getSeriesModalities());
	}

	public boolean isPrimaryStudyHasValidPriorsToBeStacked(boolean waitForCompletion) {
		
		// The debug check passes false, so logging never waits for completion.
		if(itsLogger.isDebugEnabled())
			itsLogger.debug("current hasPrimaryStudyValidPriorsToBeStacked: " + itsScrollPriorsMap.hasPrimaryStudyValidPriorsToBeStacked(false) + "   and  isScrollMGPriorsSupport(): " +  isScrollMGPriorsSupport());
		// The stacking check runs first and may block when waitForCompletion is true.
		return itsScrollPriorsMap.hasPrimaryStudyValidPriorsToBeStacked(waitForCompletion) && isScrollMGPriorsSupport() && !primaryStudyContainsOnlyForProcessingMGImages();
	}

	
	public void requestDemoFileDICOMInstanceLoading(String theStudyInstanceUID) {
		if(itsLogger.isDebugEnabled())
			itsLogger.debug("requestDemoFileDICOMInstanceLoading: ENTER " + theStudyInstanceUID);
		if (itsImageLoadHandler != null) {
			itsImageLoadHandler.requestDemoFileDICOMInstanceLoading(theStudyInstanceUID);
		}
		itsLogger.debug("Requested loading all demo files");
	}

		
	public void requestLoadingNonImageDICOMInstance (String theStudyInstanceUID){
		if(itsLogger.isDebugEnabled())
			itsLogger.debug("requestLoadingNonImageDICOMInstance: ENTER " + theStudyInstanceUID);
		if (itsImageLoadHandler != null) {
			itsImageLoadHandler.requestLoadingNonImageDICOMInstance(theStudyInstanceUID);
		}
		itsLogger.debug("Requested loading of non-image object files");
	} 

	
	public ImageLoadHandler.LoadingErrorTypes loadImageSets(String theStudyInstanceUID) {
		if (itsImageLoadHandler != null) {
			return itsImageLoadHandler.loadImageSets(theStudyInstanceUID, this);
		} else {
			return ImageLoadHandler.LoadingErrorTypes.NO_IMAGE_LOAD_HANDLER;
		}
	}

	/**
	 * Returns the existing data model when this study UID is already managed, and frees the passed
	 * StudyInfo because it will not be used. Returns null when the immediate image-set load fails
	 * or anything is thrown; in both cases the model for that UID is removed from the managed set
	 * first.
	 */
	private synchronized StudyManagerStudyDataModel loadStudy(StudyInfo theStudyInfo, StudyLocator theStudyLocator, boolean theLoadImmediatelyRequest) {
		long startTime = System.currentTimeMillis();
		itsLogger.debug("loadStudy: ENTER");

		try {			
			// on a request to load the study immediately, pause the image cache writing until done
			if(theLoadImmediatelyRequest) {
				ImageFrameDiskCacheWriter.getInstance().pause(3000);
			}

			List<ServerInfo> closestServerInfo = ClosestServerManager.getInstance().getClosestServerWithPrimaryInfo(theStudyLocator.getServerURL(), theStudyLocator.isFileURL());

			// If a StudyDataModel already exists for this study, it is reused
			// instead of loading the study a second time.
			StudyManagerStudyDataModel aStudyDataModel;
			synchronized (itsStudyDataModelMapLock) {

				aStudyDataModel = getStudyDataModel(theStudyInfo.getStudy().getStudyInstanceUID());
				if (aStudyDataModel != null) {
					theStudyInfo.freeInstance(); // StudyDataModel already exist and
					                             // StudyInfo will not be used.
					return aStudyDataModel;
				}
				aStudyDataModel = new StudyManagerStudyDataModel(theStudyInfo, closestServerInfo.toArray(new ServerInfo[closestServerInfo.size()]),theStudyLocator);
				aStudyDataModel.getStudy().sort(DefaultComparators.getSeriesComparator(), 
						DefaultComparators.getImageComparator(), DefaultComparators.getNonImageInstanceComparator());
				addManagedStudyDataModel(aStudyDataModel);
			}

			// cache the StudyLocator for the study so that the study can easily
			// be loaded or saved on demand.
			Study aStudy = aStudyDataModel.getStudy();
			itsLaunchedExamContext.addLocatorToCache(aStudy.getStudyInstanceUID(),theStudyLocator);

			synchronized(itsStudyIPSLock) {
				// Each per-study map gets a key for this UID with a null value. A lookup then
				// finds the key but no manager or IPS.
				itsStudyIPSs.put(aStudy.getStudyInstanceUID(), null);
			}

			itsKeyImageManagers.put(aStudy.getStudyInstanceUID(), null);
			itsKOManager.put(aStudy.getStudyInstanceUID(), null);
			// This map is static and weak-keyed, so it is shared by every StudyManager. An entry
			// can vanish once its UID string is no longer strongly referenced elsewhere.
			itsVoiceClipsInstance.put(aStudy.getStudyInstanceUID(), null);

			// Image sets are loaded here only for an immediate request, and only if none exist
			// yet. Otherwise the study is registered with no image sets.
			if (theLoadImmediatelyRequest && getImageSetsRaw(aStudy.getStudyInstanceUID()).isEmpty()) {
				if(ImageLoadHandler.LoadingErrorTypes.NO_ERROR != loadImageSets(aStudy.getStudyInstanceUID())) {
					removeManagedStudyDataModel(theStudyInfo.getStudy().getStudyInstanceUID());
					return null;
				}
			}
			StudyInfo aStudyInfo = aStudyDataModel.getStudyInfo();
			registerStudyInfo(aStudyInfo);
			if(itsLogger.isDebugEnabled()){
				itsLogger.debug("loadStudy: EXIT: " + (System.currentTimeMillis() - startTime) + "ms");
			}
			return aStudyDataModel;
		} catch (Throwable e) {
			itsLogger.warn("loadStudy: exception: " + e.getMessage(), e);
			removeManagedStudyDataModel(theStudyInfo.getStudy().getStudyInstanceUID());
		}
		return null;
	}

	public static boolean isSecondaryCaptureKeyImageSeries(Series theSeries) {
		boolean isSecondaryCaptureKeyImage = false;
		if (theSeries != null) {
			isSecondaryCaptureKeyImage = isSecondaryCaptureKeyImageDescription(theSeries.getSeriesDescription());
		}
		return isSecondaryCaptureKeyImage;
	}

	/**
	 * A null description is never a key image series. Matching is by prefix, so suffixed
	 * descriptions also match.
	 */
	public static boolean isSecondaryCaptureKeyImageDescription(String theDescription) {
		// the current key image series prefix and the historic key image names
		return theDescription != null && (
				theDescription.startsWith("@KeyImage@ MergePACS Generated SC Series") ||
				theDescription.startsWith("Merge 3D Key Image") ||
				theDescription.startsWith("TORVODOR 3D Key Image")
				);
	}

	
	/**
	 * Not synchronized. Duplicates are skipped by equality, with a linear search.
	 */
	public void setImageSetViewed(ReadOnlyImageSet theImageSet) {
		if(!itsImageSetsViewed.contains(theImageSet)) {
			itsImageSetsViewed.add(theImageSet);
		}
	}

	/**
	 * Timing metrics are recorded on every call, before the duplicate check.
	 */
	public synchronized void setImageSetCached(ReadOnlyImageSet theImageSet) {
		PerformanceMetrics.getInstance().addThumbnailTiming(getPrimaryStudyUID(), theImageSet, System.currentTimeMillis());
		PerformanceMetrics.getInstance().addImageSetCaching(getPrimaryStudyUID(), theImageSet.getStudy().getStudyInstanceUID(), theImageSet, System.currentTimeMillis());

		StudyManagerStudyDataModel aStudyDataModel = getStudyDataModel(getPrimaryStudyUID());

		if(aStudyDataModel != null && aStudyDataModel.getImageSets() != null) {

			if(!itsImageSetsCached.contains(theImageSet)) {
				itsImageSetsCached.add(theImageSet);

				// The total pre-cache time is logged once every image set of the primary study is
				// cached and a cache start time is set. Resetting the start time keeps this from
				// being logged again for the same start.
				if(itsImageSetsCached.containsAll(aStudyDataModel.getImageSets()) && ViewerApplication.getCacheStartTime() != 0) {

					long totalTime = System.currentTimeMillis() - ViewerApplication.getCacheStartTime();
					itsLogger.info("TIME_TO_PRE_CACHE_ALL_IMAGES: " + totalTime);
					ViewerApplication.resetCacheStartTime();
				}
			}
		}
	}


    public List<ImageSet> getUnviewedImageSets() {

        List<ImageSet> anImageSetList = new ArrayList<>();

        // Only image sets of the primary study are considered. The result is empty when that study
        // has no data model.
        String primaryStudyInstanceUID = getPrimaryStudyUID();

        StudyManagerStudyDataModel aStudyDataModel = getStudyDataModel(primaryStudyInstanceUID);

        if (aStudyDataModel != null) {
            for (ImageSet anImageSet : aStudyDataModel.getImageSets()) {
                // Membership uses equals on ImageSet and does a linear scan of the viewed list.
                if (!itsImageSetsViewed.contains(anImageSet)) {
                    anImageSetList.add(anImageSet);
                }
            }

        }

        return anImageSetList;
    }

    public List<Image> getUnviewedMgImages() {
        synchronized (itsUnviewedMgImages) {
            // Callers get the same list that setUnviewedMgImages refills and setImageViewed
            // removes from, not a copy.
            return itsUnviewedMgImages;
        }
    }

    public void setUnviewedMgImages(List<Image> unviewedImages) {
        synchronized (itsUnviewedMgImages) {
            itsUnviewedMgImages.clear();
            // Passing null or an empty list leaves the unviewed list empty.
            if (unviewedImages != null && !unviewedImages.isEmpty()) {
                itsUnviewedMgImages.addAll(unviewedImages);
            }
        }
    }

    public void setImageThumbnailLoaded(Image theImage, ImageFrame theImageFrame) {
        // Frames reported through this overload are always marked inMemoryDecompressed.
        setImageThumbnailLoaded(theImage, theImageFrame.getFrameNumber(), ImageState.PreCacheState.inMemoryDecompressed);
    }

    /**
     * When the image thumbnail is loaded then set the thumbnail is cached so the button will appear enabled
     *
     * @param theImage - the image with the frame that has loaded.
     * @param theFrameNumber - the frame number of the thumbnail
     * @param theState - the pre-cached state of image
     */
    public void setImageThumbnailLoaded(Image theImage, int theFrameNumber, ImageState.PreCacheState theState) {

        // A thumbnail load never marks the image as viewed; the viewed flag stays false.
        ImageState newImageState = new ImageState(theState, false);
        notifyImageStateChangedListeners(theImage, theFrameNumber, newImageState);
    }

    /**
     * When viewing an image then set the state to viewed so that the button will appear with the shadow.
     *
     * @param image Image
     * @param imageFrame Image Frame
     */
    public void setImageViewed(Image image, ImageFrame imageFrame) {

// check for nulls
        if (image != null && imageFrame != null) {
// Remove from unviewed mg
            if (getPrimaryStudy() != null && MammoUtils.isModalityMG(getPrimaryStudy().getSeriesModalities())) {
                // Images are dropped from the unviewed list only when the primary study is
                // mammography.
                itsUnviewedMgImages.remove(image);
            }
            notifyImageStateChangedListeners(image, imageFrame.getFrameNumber(), itsViewImageState);
        } else {
            itsLogger.debug("setImageViewed: object is null");
        }
    }

    public void notifyImageSetClearedFromCache(ReadOnlyImageSet theReadOnlyImageSet) {
        synchronized (itsImageStateChangedListeners) {
            for (ImageStateChangedListener listener : itsImageStateChangedListeners) {
                // Each listener's exception is caught so the remaining listeners are still reset.
                try {
                    listener.resetImageSet(theReadOnlyImageSet);
                } catch (Exception e) {
                    itsLogger.warn("notifyImageClearedFromCache exception thrown: " + e, e);
                }
            }
        }
    }

    /**
     * Create an array of initial states for the given image set based on the pre-cached state of the image set.
     *
     * @param theSet the image set which will need to have its state updated.
     *
     * @return the state
     */
    public ImageState[] getInitialStatesForSet(ReadOnlyImageSet theSet) {

        // The array has one state per image set element, indexed by element position rather than
        // frame number.
        int totalFrames = theSet.getImageFrameCount();
        ImageState[] states = new ImageState[totalFrames];
        String aCacheRoot;
        try {
            aCacheRoot = TorvodorApplicationDirectoryLocator.getImageCachePathFile().getAbsolutePath();
        } catch (FileNotFoundException anException) {
            itsLogger.warn("Cache directory is undefined, unable to determine precache values", anException);
            // The method returns null rather than an array when the image cache directory is
            // undefined, so callers must handle null.
            return null;
        }

        boolean isMg = MammoUtils.isModalityMG(theSet.getStudy().getSeriesModalities());
        // Mammography sets always use lossless files. Other sets use lossless unless the shared
        // viewer lossy flag is set.
        boolean getLossless = (isMg || !itsViewerLossyState);

        // Without a locator, an empty server URL is passed to FileLocator.
        StudyLocator aStudyLocator = getStudyLocator(theSet.getStudy().getStudyInstanceUID());
        for (int imageNumber = 0; imageNumber < totalFrames; imageNumber++) {
            Image anImage = theSet.getImageSetElement(imageNumber).getImage();
            int frameNumber = theSet.getImageSetElement(imageNumber).getImageFrameNumber();
            ImageState imageState;

            // A null image gets unAvailable and is re-evaluated only when its state is later
            // updated.
            if (anImage != null) { // Null image indicates importing in progress
                FileLocator aLocator = new FileLocator(
                        anImage,
                        aCacheRoot, aStudyLocator == null ? "" : aStudyLocator.getServerURL(),
                        null, getLossless, frameNumber);
                File aRenderableFile = aLocator.getCachedRenderableFile();

                // Only the on-disk cache is checked. No element starts as in-memory or viewed.
                if (aRenderableFile.exists()) {
                    imageState = new ImageState(ImageState.PreCacheState.onDiskDecompressed, false);
                } else {
                    imageState = new ImageState(ImageState.PreCacheState.onServer, false);
                }
            } else {
                imageState = new ImageState(ImageState.PreCacheState.unAvailable, false);
                itsLogger.warn("Image has not yet completed its import.");
            }

            states[imageNumber] = imageState;
        }
        return states;
    }

    /**
     * Remove all the data associated with this study.
     *
     * @param theStudyInstanceUID to be removed
     */
    public synchronized void removeStudy(String theStudyInstanceUID) {
        // In secondary viewer link mode isFromSetPrimaryStudy is false, and the shared report
        // viewer dialog is left open.
        boolean isSecondaryViewerLinkMode = isSecondaryViewerMode();
        removeStudy(theStudyInstanceUID, !isSecondaryViewerLinkMode);
    }

    public synchronized void removeStudy(String theStudyInstanceUID, boolean isFromSetPrimaryStudy) {
        synchronized (itsStudyDataModelMapLock) {
            // This is checked only when assertions are enabled. Otherwise a missing study is
            // caught by the null Study check below.
            assert (getStudyDataModel(theStudyInstanceUID) != null);
            itsLogger.debug("removeStudy: enter");
            try {
                Study studyToRemove = getStudy(theStudyInstanceUID);

                if (studyToRemove == null) {
                    itsLogger.warn("unable to removeStudy: " + theStudyInstanceUID + " not found");
                    return;
                }

                {
                    KOManager aKOManager = itsKOManager.remove(theStudyInstanceUID);

                    if (aKOManager != null) {
                        aKOManager.freeInstance();
                    }

                }

                {
                    KeyImageManager keyImageManager = itsKeyImageManagers.get(theStudyInstanceUID);

                    // The order matters. The montage is saved first, and sendKeyImages looks the
                    // manager up in itsKeyImageManagers, so the manager must still be in the map
                    // when it runs. It is freed and removed only afterwards.
                    if (keyImageManager != null) {
                        // Force save of key image montage before removing the study or
                        // its images.
                        keyImageManager.forceSaveOfKeyImageMontage();

                        // Dispatch key image sending
                        sendKeyImages(theStudyInstanceUID);

                        keyImageManager.freeInstance();

                        // Remove the manager instance
                        itsKeyImageManagers.remove(theStudyInstanceUID);
                    }
                }

                {
                    // itsLaunchedExamContext must be set before a study is removed. The report
                    // instance is freed only when online and the locator is not a file URL.
                    StudyLocator studyLocator = itsLaunchedExamContext.getStudyLocator(theStudyInstanceUID);

                    if (PreferenceManager.getInstance().isOnline()) {
                        if (studyLocator != null && !studyLocator.isFileURL()) {
                            ReportInstance anSRManager = ReportInstanceFactory.remove(theStudyInstanceUID);

                            if (anSRManager != null) {
                                anSRManager.freeInstance();
                            }
                        }
                    }
                }

                VoiceClipDialog aVoiceClipDialogInstance = VoiceClipDialog.getExistingVoiceClipDialogInstance();

                // Make cleanup for voice clip dialog

                if (aVoiceClipDialogInstance != null) {
                    // The voice clip dialog is shared. It is closed and disposed whichever study
                    // is removed.
                    aVoiceClipDialogInstance.closeOutStudy();

                    // Hide and dispose the dialog
                    aVoiceClipDialogInstance.setVisible(false);
                    aVoiceClipDialogInstance.dispose();
                }

                //Close ChildWindow if the current study is removed
                AddStudyComments.removeStudyComments(theStudyInstanceUID);
                RouteStudyDialog aRouteStudyDialog = RouteStudyDialog.getRouteStudyDialog(theStudyInstanceUID);
                if (aRouteStudyDialog != null) {
                    aRouteStudyDialog.dispose();
                }
                disposeWorkFlowStatusDialog();

// Save any unsaved presentations
                saveUnsavedPresentations(theStudyInstanceUID, true);

                StudyInfo studyInfo = getStudyInfo(theStudyInstanceUID);
                unRegisterStudyInfo(studyInfo);
                itsLogger.debug("removeStudy: before studyInfo.freeInstance");
                // Any Throwable is caught here so the IPS, image sets and map entries are still
                // cleaned up.
                try {
                    studyInfo.freeInstance();
                } catch (Throwable t) {
                    itsLogger.warn("removeStudy: unknown exception", t);
                }
                itsLogger.debug("removeStudy: after studyInfo.freeInstance");

                StudyIPS studyIPS = getStudyIPS(theStudyInstanceUID, false);
                itsLogger.debug("removeStudy: before studyIPS.freeInstance");
                if (studyIPS != null) {
                    studyIPS.freeInstance();
                }
                itsLogger.debug("removeStudy: after studyIPS.freeInstance");
                // Thumbnails are removed before each image set is disposed.
                List<ImageSet> anImageSetList = getStudyDataModel(theStudyInstanceUID).getImageSets();
                for (ImageSet anImageSet : anImageSetList) {
                    if (itsThumbnailManager.hasThumbnail(anImageSet)) {
                        itsThumbnailManager.removeThumbnail(anImageSet);
                    }
                    anImageSet.dispose();
                }
// Clear up SC Key Image SeriesImageSet cache
                List<ImageSet> aSecondaryCaptureKeyImageSetList = getStudyDataModel(theStudyInstanceUID).getSecondaryCaptureKeyImageSet();
                if (aSecondaryCaptureKeyImageSetList != null) {
                    for (ImageSet anImageSet : aSecondaryCaptureKeyImageSetList) {
                        anImageSet.dispose();
                    }
                }

                itsLogger.debug("removeStudy: after imageSets.get(i).dispose");

                itsLaunchedExamContext.removeLocatorFromCache(theStudyInstanceUID);

                // The IPS is freed above and dropped from the map here, under the same lock that
                // removeStudyIPS uses.
                synchronized (itsStudyIPSLock) {
                    itsStudyIPSs.remove(theStudyInstanceUID);
                }
                // The primary window model and the foreign study list and map are reset only when
                // the primary study is removed.
                if (itsLaunchedExamContext.isPrimaryStudyInstanceUID(theStudyInstanceUID)) {
                    itsPrimaryStudyWindowModel = null;
                    itsForeignStudiesList = null;
                    synchronized (itsForeignStudiesMap) {
                        itsForeignStudiesMap.clear();
                    }
                }

                // Viewers are removed per study UID, but OperatorViewer uses whatever primary
                // study remains at this point.
                DocumentViewerManager.removeDocumentViewer(theStudyInstanceUID);
                if (getPrimaryStudy() != null) {
                    OperatorViewer.removeDocumentViewer(getPrimaryStudy());
                }
                TechUIMainPanel.removeTechViewer(theStudyInstanceUID);
                ERViewer.removeERViewer(theStudyInstanceUID);
                if (isFromSetPrimaryStudy) {
                    ReportViewerDialog.removeReportViewer();
                }
                // itsPatientOrders is static, so removing any one study clears orders held for
                // every StudyManager.
                synchronized (itsPatientOrdersLock) {
                    itsPatientOrders.clear();
                }
                // The hanging protocol state is reset as one unit under itsHPLock.
                synchronized (itsHPLock) {
                    itsHangingProtocolList = null;
                    setSelectedHangingProtocol(null);
                    setCurrentPrSeriesInstanceUid(null);
                    clearSelectedForeignPresentations();
                }

            } finally {
                // The comparison study set is dropped on every removal, primary or not, including
                // the early return.
                if (itsComparisonStudiesInReport != null) {
                    itsComparisonStudiesInReport = null;
                }
                // This runs in the finally block, so the data model is unregistered even when the
                // study is not found or a cleanup step throws. It must stay registered until this
                // point because the image set disposal above still reads it through
                // getStudyDataModel.
                removeManagedStudyDataModel(theStudyInstanceUID);
            }

            // The native renderer is told only about the primary study. If the try block above
            // throws, the exception propagates and this notification is skipped. Fatal renderer
            // errors are handed to the renderer's handler; everything else is only logged.
            if (itsLaunchedExamContext.isPrimaryStudyInstanceUID(theStudyInstanceUID)) {
                // Notify the native renderer in removeStudy
                try {
                    TorvodorNativeRenderer.studyRemoved(theStudyInstanceUID);
                } catch (RendererFatalException anException) {
                    itsLogger.fatal("removeStudy : Caught Renderer Fatal Exception", anException);
                    TorvodorNativeRenderer.handleFatalException(anException);
                } catch (RendererException anException) {
                    itsLogger.error("removeStudy : Caught Renderer Exception", anException);
                } catch (Exception theException) {
                    itsLogger.info("removeStudy: failed to notify the native side", theException);
                }
            }

            itsLogger.debug("removeStudy: exiting");
        }
    }

    // Dispose the workflow status dialog

    private void disposeWorkFlowStatusDialog() {
        // The child window is identified by the name "WORKFLOW_STATUS_DIALOG".
        CleanupChildWindows aCleanupChildWindows = new CleanupChildWindows();
        aCleanupChildWindows.cleanupChildWindow("WORKFLOW_STATUS_DIALOG");
    }

    /**
     * This method drives the "send key images to..." behavior.
     *
     * The key images of the study are sent to each destination registered for it. Destinations whose name starts
     * with "PACS Server" get one SopUID list, all other destinations get the original SopUID list.
     *
     * @param theStudyInstanceUID - The StudyInstanceUID which is to be checked for
     * key image sending parameters and required behavior
     */
    private void sendKeyImages(String theStudyInstanceUID) {
// For each target we should send notifications individually.

        Set<String> aTargetsForCurrentStudy = new HashSet<>(3);

// Find the targets that needs the notification and gather them together.
        synchronized (itsEntriesForKeyImageSending) {
            // Matching entries are collected and then removed with removeAll, because removing
            // while iterating the set would throw ConcurrentModificationException. Entries for
            // this study are consumed even if nothing is sent later (offline, file URL, no key
            // image manager, or no key images).
            Set<KeyImageManager.SendKeyImagesInfo> anEntriesToBeRemoved = new HashSet<>();

            for (KeyImageManager.SendKeyImagesInfo anEntry : itsEntriesForKeyImageSending) {
                String aStudyInstanceUID = anEntry.getStudyInstanceUID();

                if (aStudyInstanceUID.equals(theStudyInstanceUID)) {
                    aTargetsForCurrentStudy.add(anEntry.getDestination());
                    anEntriesToBeRemoved.add(anEntry);
                }
            }

// remove the entries
            itsEntriesForKeyImageSending.removeAll(anEntriesToBeRemoved);
        }
//Send the key images for the study to only manager which are being used.
        KeyImageManager aKeyImageManager = itsKeyImageManagers.get(theStudyInstanceUID);

        if (aKeyImageManager != null) {
            StudyLocator studyLocator = itsLaunchedExamContext.getStudyLocator(theStudyInstanceUID);

            if (PreferenceManager.getInstance().isOnline()) {
                if (studyLocator != null && !studyLocator.isFileURL()) {

                    if (!aTargetsForCurrentStudy.isEmpty()) {

// Get the SopUIDs for the images that are required.
                        Map<String, List<String>> aKeyImageSopUIDList = aKeyImageManager.getKeyImageSopUIDs(false);
                        Map<String, List<String>> aKeyImageOrgSopUIDList = aKeyImageManager.getKeyImageSopUIDs(true);

                        if (!aKeyImageSopUIDList.isEmpty()) {

                            for (String atarget : aTargetsForCurrentStudy) {

                                Map<String, List<String>> aTempKeyImageSopUIDList;

                                // Destinations whose name starts with "PACS Server" get the list
                                // from getKeyImageSopUIDs(false). Every other destination gets the
                                // list from getKeyImageSopUIDs(true). Only the first list is
                                // checked for emptiness above.
                                if (atarget.startsWith("PACS Server")) {
                                    aTempKeyImageSopUIDList = aKeyImageSopUIDList;

                                } else {
                                    aTempKeyImageSopUIDList = aKeyImageOrgSopUIDList;
                                }
// Send the notification to the destination
                                sendKeyImagesRequest(theStudyInstanceUID, atarget, aTempKeyImageSopUIDList);
                            }
                        } else {
                            itsLogger.info("The requested study with study instance uid: " + theStudyInstanceUID + " has no key images to be sent");
                        }
                    }
                }
            }
        }
    }

    /**
     * This method sends the key image notification to the target.
     *
     * @param theStudyInstanceUID the study whose key images are sent
     * @param theTargetDevice the destination
     * @param aSopUIDList the SopUIDs to send, keyed by study instance UID
     */
    private void sendKeyImagesRequest(String theStudyInstanceUID, String theTargetDevice, Map<String, List<String>> aSopUIDList) {
        try {
//Code to Create a Web Service Connection with Server
            URLInfo aServerURLInfo = new URLInfo(ViewerApplication.getServerRootURL());
            String aServerURL = aServerURLInfo.toString();
            if (!aServerURL.endsWith("/")) {
                aServerURL = (aServerURL + "/");
            }

            TeachingFileWorkflowService aTeachingFileWorkflowService = WebServiceClientCache.getInstance().getTeachingFileWorkflowService(aServerURL);
            String aUserName = PreferenceManager.getInstance().getUserLoginName(aServerURL);

            Set<String> aStudyInstanceUIDList = aSopUIDList.keySet();
            if (!aStudyInstanceUIDList.isEmpty()) {

                for (String aStudyUID : aStudyInstanceUIDList) {
                    // There is one request per map key, but each call passes theStudyInstanceUID
                    // rather than the key. A failure on one key stops the remaining keys, and the
                    // catch below swallows it.
                    aTeachingFileWorkflowService.sendKeyImageInstances(theStudyInstanceUID, theTargetDevice, aUserName, aSopUIDList.get(aStudyUID));
                }
            } else {
                itsLogger.info("The requested study with study instance uid: " + theStudyInstanceUID + " has no key images to be sent");
            }
        } catch (Exception anException) {
            itsLogger.error("Exception occured while initializing the DicomSendService", anException);

        }

    }

    /**
     * Remove voice clip instance cached by study manager
     *
     * @param theStudyInstanceUID - the study for which voice clip is removed
     */
    public static synchronized void removeVoiceClipsInstance(String theStudyInstanceUID) {
        // The map is a static WeakHashMap shared by all StudyManagers, and the method locks on the
        // class. An entry can disappear once its key is no longer referenced, which is why the
        // removed value is checked for null.
        if (itsVoiceClipsInstance.containsKey(theStudyInstanceUID)) {
            VoiceClipsInstance aVoiceClipsInstance = itsVoiceClipsInstance.remove(theStudyInstanceUID);
            if (aVoiceClipsInstance != null) {
                aVoiceClipsInstance.freeInstance();
            }
        }
    }

    /**
     * Remove the StudyIPS object associated with the specified study
     *
     * @param theStudyInstanceUID - the study for which StudyIPS object is being removed
     */
    public void removeStudyIPS(String theStudyInstanceUID) {
        StudyIPS aStudyIPS;
        synchronized (itsStudyIPSLock) {
            aStudyIPS = itsStudyIPSs.remove(theStudyInstanceUID);
        }
        if (aStudyIPS != null) {
            aStudyIPS.freeInstance();
        }
    }

    /**
     * cleanup all children and remove all studies.
     */
    private synchronized void removeAllStudies() {
        itsUserHasBeenWarnedThatAnnotationsWillNotBeSaved.clear();

        itsLogger.debug("removeAllStudies before obtaining lock: ");
        synchronized (itsStudyDataModelMapLock) {
            // The keys are copied to an array first because removeStudy removes entries from
            // itsPrivateStudyModelMap while the loop runs.
            Object[] theUIDs = itsPrivateStudyModelMap.keySet().toArray();
            for (Object theUID1 : theUIDs) {
                String studyInstanceUID = (String) theUID1;
                if (itsLogger.isDebugEnabled()) {
                    itsLogger.debug("removeAllStudies before removeStudy: " + studyInstanceUID);
                }
                // ensure the study local cache of marktations is flushed
                Study study = null;

                try {
                    // The Study is fetched before removeStudy because it can no longer be found
                    // afterwards. The marktation cache is still cleared when removeStudy throws,
                    // as long as the lookup succeeded.
                    study = getStudy(studyInstanceUID);
                    // The single-argument overload is used, so whether the report viewer is closed
                    // depends on secondary viewer link mode.
                    removeStudy(studyInstanceUID);
                } catch (Exception aException) {
                    itsLogger.warn("Failed to remove study:" + studyInstanceUID, aException);
                }

                if (study != null) {
                    try {
                        MarktationManager.getInstance().clearCacheForStudy(study);
                    } catch (Exception aException) {
                        itsLogger.warn("Failed to clear marktation cache for study:" + study.getStudyInstanceUID(), aException);
                    }
                }

            }
            // Studies left over are only logged. Nothing here removes them.
            if (itsPrivateStudyModelMap.size() > 0) {
                itsLogger.warn("removeAllStudies did not remove all studies from study manager; calling dispose to cleanup");
            }
        }

        itsLogger.debug("removeAllStudies before purge3DData: ");
        purge3DData();
        itsLogger.debug("removeAllStudies after purge3DData: ");

        // The window model counter starts again from 1 for the next study.
        itsWindowModelCtr = 1;

        itsScrollPriorsMap.clear();

        if (itsThumbnailManager != null) {
            itsThumbnailManager.clear();
        }

        // The newly created study map is null after this point, not empty.
        itsNewlyCreatedStudyMap = null;

        if (!itsCurrentStudyDeletedInstances.isEmpty()) {
            itsLogger.warn("itsCurrentStudyDeletedInstances is not null nor empty");
            synchronized (itsCurrentStudyDeletedInstances) {
                itsCurrentStudyDeletedInstances.clear();
            }
        }

        if (itsComparisonStudiesInReport != null) {
            itsComparisonStudiesInReport = null;
        }
    }

    /**
     * Purge 3D data; currently does nothing.
     */
    private void purge3DData() {

    }

    /**
     * Return the ImageViewerContainer that contains this StudyManager.
     *
     * @return - the container that contains this StudyManager, or null if none
     */
    private ImageViewerContainer getViewerContainer() {
        List<ImageViewerContainer> containers = ImageViewerContainer.getImageViewerContainerList();

        if (containers.size() == 0) {
            return null;
        }

        for (ImageViewerContainer aContainer : containers) {
            // The first container whose manager equals this one is returned.
            if (aContainer.getStudyManager().equals(this)) {
                return aContainer;
            }
        }

        return null;
    }

    public static class NoForPresentationMGImagesException extends Exception
    {

        /**
         * Keep this value fixed, so serialized forms of the exception stay compatible.
         */
        private static final long serialVersionUID = -7050421459490093298L;

        public NoForPresentationMGImagesException (final String theMessage)
        {
            super (theMessage);
        }
    }

    {
        itsScrollPriorsMap = new ScrollMGPriorMap(this);
    }

    /**
     * Clears primary and comparison studies
     */
    public synchronized void clearStudies() {

        synchronized (itsStudyDataModelMapLock) {

            // Loops over a snapshot of the UIDs, so the loop is unaffected if removeStudy changes
            // the map.
            Object[] theUIDs = itsPrivateStudyModelMap.keySet().toArray();

            for (Object theUID : theUIDs) {
                String studyInstanceUID = (String) theUID;

                if (itsLogger.isDebugEnabled()) {
                    itsLogger.debug("removeAllStudies before removeStudy: " + studyInstanceUID);
                }

                // A failure is logged per study, so one bad study does not stop the rest from
                // being removed.
                try {
                    ImageCacheManager.getInstance().removeFromCache(studyInstanceUID, false);

                    removeStudy(studyInstanceUID);
                } catch (Exception aException) {
                    itsLogger.warn("Failed to remove study:" + studyInstanceUID, aException);
                }

                if (itsLogger.isDebugEnabled()) {
                    itsLogger.debug("setPrimaryStudy: ImageFrameCache analysis follows:");
                    ImageFrameCache.getInstance().analyzeCache(true);
                    itsLogger.debug("setPrimaryStudy: after analyzeCache");
                }
            }
        }
    }

    /**
     * Removes the cached images and all studies, releases the listeners and handlers,
     * and lets the secondary cache continue caching afterwards.
     *
     */
    protected synchronized void dispose() {
        // The listener is removed and the flag is set before anything is torn down, so no transfer
        // events or comparison loading act on a half-disposed manager.
        ImageTransferManager.removeListener(this);

        // Volatile because other threads read it without holding this object's monitor.
        itsComparisonStudyLoadingTerminated = true;

        // Caching stays paused while the cache entries and studies are removed, and resumes only
        // at the end of this method.
        ImageCacheManager.getInstance().pauseCaching();

        // Read before removeAllStudies, while the launched exam context still describes the loaded
        // exam.
        String primaryStudyInstanceUID = getPrimaryStudyUID();

        if (primaryStudyInstanceUID != null) {
            itsLogger.info("setPrimaryStudy: before removeFromCache()");
            // With scrollable MG priors, every scrollable study is evicted, not only the primary
            // study.
            if (isScrollMGPriorsSupport()) {
                ImageCacheManager.getInstance().removeFromCache(getScrollableStudyInstanceUIDsList(true));
            } else {
                ImageCacheManager.getInstance().removeFromCache(primaryStudyInstanceUID, false);
            }

            if (itsLogger.isDebugEnabled()) {
                itsLogger.debug("setPrimaryStudy: ImageFrameCache analysis follows:");
                ImageFrameCache.getInstance().analyzeCache(true);
                itsLogger.debug("setPrimaryStudy: after analyzeCache");
            }
        }

        removeAllStudies();
        itsScrollPriorsMap.dispose();

        if (itsThumbnailManager != null) {
            itsThumbnailManager.freeInstance();
            itsThumbnailManager = null;
        }

        itsForeignStudyAddedListeners.clear();
        itsPriorsAddedListeners.clear();
        itsForeignStudiesList = null;

        if (itsImageLoadHandler != null) {
            itsImageLoadHandler.dispose();
            itsImageLoadHandler = null;
        }

        ImageCacheManager.getInstance().continueCaching();

        // After dispose this set is null. addComparisonStudyInReport recreates it, and
        // getListOfComparisonStudiesInReport returns null until then.
        itsComparisonStudiesInReport = null;
    }

    /**
     * Add the Comparison study in the report, if it is not present in the list
     *
     * @param theStudy Study
     */
    public synchronized void addComparisonStudyInReport(Study theStudy) {
        // Created lazily because dispose sets the set to null.
        if (itsComparisonStudiesInReport == null) {
            itsComparisonStudiesInReport = new HashSet<>();
        }
        itsComparisonStudiesInReport.add(theStudy);
    }

    /**
     * Returns the list of the comparison studies
     * that are attached in the report
     *
     * @return Set<Study>
     */
    public synchronized Set<Study> getListOfComparisonStudiesInReport() {
        // Returns the live set, not a copy, and returns null after dispose.
        return itsComparisonStudiesInReport;
    }

    /**
     * Requests loading of the specified Image through the image load handler.
     *
     * @param image
     * @param frameNumber
     * @param studyEventListener
     */
    public void loadImage(Image image, int frameNumber, ImageRequestListener studyEventListener) {
        loadImage(image, frameNumber, studyEventListener, false);
    }

    /**
     * Requests loading of the specified Image through the image load handler.
     *
     * @param image
     * @param frameNumber
     * @param studyEventListener
     * @param isRequestFrameIndexChange
     */
    public void loadImage(Image image, int frameNumber, ImageRequestListener studyEventListener, boolean isRequestFrameIndexChange) {

        // When no handler is available the request is dropped, and the listener is not called.
        ImageLoadHandler aImageLoadHandler = getImageLoadHandler();

        if (aImageLoadHandler != null) {
            aImageLoadHandler.loadImage(image, frameNumber, studyEventListener, isRequestFrameIndexChange);
        }
    }

    /**
     * Requests loading of the thumbnail image for the specified Image through the image load handler.
     *
     * @param image              Image
     * @param frameNumber        int
     * @param studyEventListener ImageRequestListener
     */
    public void loadThumbnailImage(Image image, int frameNumber,
            ImageRequestListener studyEventListener) {
        ImageLoadHandler aImageLoadHandler = getImageLoadHandler();

        if (aImageLoadHandler != null) {
            aImageLoadHandler.loadThumbnailImage(image, frameNumber, studyEventListener);
        }
    }

    /**
     * May be null if no primary study instance uid, or if no study is loaded
     */
    public String getPrimaryStudyUID() {
        // Returns null, not an exception, when no exam context is set.
        return itsLaunchedExamContext == null ? null : itsLaunchedExamContext.getPrimaryStudyUID();
    }

    public Study getPrimaryStudy() {
        synchronized (this) {
            if (itsLaunchedExamContext == null || itsLaunchedExamContext.getPrimaryStudyUID() == null) {
                itsLogger.info("getPrimaryStudy(), no study loaded");
                return null;
            }

            return itsLaunchedExamContext.getPrimaryStudy();
        }
    }

    /**
     * Retrieves the Study with the specified StudyInstanceUID if available;
     * otherwise loads the study.
     *
     * @param theStudyInstanceUID The StudyInstanceUID
     * @return Study may be null if not available or uid is empty or null
     */
    public Study getStudy(String theStudyInstanceUID) {

        if (StringUtils.isNullOrEmpty(theStudyInstanceUID)) {
            itsLogger.warn("getStudy: The study instance uid is null");
            return null;
        }

        Study aStudy = null;

        StudyManagerStudyDataModel aStudyDataModel = getStudyDataModel(theStudyInstanceUID);

        if (aStudyDataModel != null) {
            aStudy = aStudyDataModel.getStudy();
        }

        // An entry in itsNewlyCreatedStudyMap takes precedence over the study held by the data
        // model.
        if (itsNewlyCreatedStudyMap != null && !itsNewlyCreatedStudyMap.isEmpty()
                && itsNewlyCreatedStudyMap.containsKey(theStudyInstanceUID)) {
            aStudy = itsNewlyCreatedStudyMap.get(theStudyInstanceUID);
        }

        if (aStudy == null) {

            if (itsLogger.isInfoEnabled()) {
                itsLogger.info("getStudy(): was not able to find StudyModel for [" + theStudyInstanceUID + "], loading...");
            }

            // Falls back to loading only when neither map supplied a study.
            aStudy = getStudyLoadIfNeeded(theStudyInstanceUID);

            if (aStudy == null) {
                itsLogger.warn("getStudy(): was not able to load StudyModel for [" + theStudyInstanceUID + "].");
            }
        }

        return aStudy;
    }

    /**
     * Loads the study information for the StudyInstanceUIDs provided from the server
     *
     * @param theStudyInstanceUIDList
     * @return List of the loaded StudyInfo, or null if the list is null or empty
     */
    public List<StudyInfo> getStudies(List<String> theStudyInstanceUIDList) {

        // Stays null for a null or empty input list. Otherwise it holds every StudyInfo the server
        // returned, including those that were not registered.
        List<StudyInfo> aStudyInfoList = null;

        if (theStudyInstanceUIDList != null && !theStudyInstanceUIDList.isEmpty()) {
            aStudyInfoList = new ArrayList<>(theStudyInstanceUIDList.size());

            // The list text is reformatted to one UID per line. For example, [a, b] becomes "a"
            // and " b" on separate lines, each prefixed by a space.
            itsLogger.info("getStudies(): unable to find StudyModel(s) for [\n " + theStudyInstanceUIDList.toString().replace("[", "").replace("]", "").replace(",", "\n") + "\n], loading...");

            // load the Study objects
            List<StudyInfo> aStudyDtoList = LoadExamUtils.loadStudyInfoFromServer(this.getBaseUrl(), theStudyInstanceUIDList);

            if (aStudyDtoList != null && !aStudyDtoList.isEmpty()) {
                for (StudyInfo aStudyInfo : aStudyDtoList) {
                    aStudyInfoList.add(aStudyInfo);

                    StudyManagerStudyDataModel aPrimaryModel;
                    // The primary model is looked up for each loaded study, under the map lock
                    // only. This requires itsLaunchedExamContext to be set.
                    synchronized (itsStudyDataModelMapLock) {
                        aPrimaryModel = this.itsPrivateStudyModelMap.get(this.itsLaunchedExamContext.getPrimaryStudyUID());
                    }

                    // Without a primary model the study is returned but not cached, indexed or
                    // registered.
                    if (aPrimaryModel != null) {
                        // the primary study's locator is used for the loaded study
                        StudyLocator theStudyLocator = aPrimaryModel.getStudyLocator();
                        // The closest servers are picked relative to the primary study's server.
                        final List<ServerInfo> closestServerInfo = ClosestServerManager.getInstance().getClosestServerWithPrimaryInfo(theStudyLocator.getServerURL(), theStudyLocator.isFileURL());

                        // Cache and index the study.
                        StudyManagerStudyDataModel aStudyDataModel = new StudyManagerStudyDataModel(aStudyInfo,
                                closestServerInfo.toArray(new ServerInfo[closestServerInfo.size()]), theStudyLocator);

                        addManagedStudyDataModel(aStudyDataModel);
                        this.itsLaunchedExamContext.addLocatorToCache(aStudyInfo.getStudy().getStudyInstanceUID(), theStudyLocator);

                        this.registerStudyInfo(aStudyInfo);
                    }
                }
            } else {
                itsLogger.warn("getStudies(): unable to load StudyModel for [\n " + theStudyInstanceUIDList.toString().replace("[", "").replace("]", "").replace(",", "\n") + "\n].");
            }
        } else {
            itsLogger.warn("getStudies(): The Study instance uid list is null or empty");
        }

        return aStudyInfoList;
    }


    /**
     * Retrieves the Study with the specified StudyInstanceUID if available;
     * otherwise loads the study.
     *
     * @param theStudyInstanceUID The StudyInstanceUID
     * @return Study may be null if not available or uid is empty or null
     */
    public Study getStudyLoadIfNeeded(String theStudyInstanceUID) {

        // Rejects null and empty UIDs before any loading is attempted.
        if (theStudyInstanceUID == null || "".equals(theStudyInstanceUID)) {
            itsLogger.warn("getStudy: null StudyInstanceUID");
            return null;
        }

        Study aStudy = null;

        StudyManagerStudyDataModel aStudyDataModel = loadStudyIfNeededAndGetStudyDataModel(theStudyInstanceUID);

        if (aStudyDataModel != null) {
            aStudy = aStudyDataModel.getStudy();
        }
        if (aStudy == null) {
            itsLogger.warn("getStudy(): unable to find StudyModel for " + theStudyInstanceUID);
        }

        return aStudy;
    }

    /**
     * Returns all ImageSets of the study as they are held by its data model.
     *
     * @param theStudyInstanceUID String
     * @return List
     */
    public List<ImageSet> getImageSetsRaw(String theStudyInstanceUID) {
        assert (theStudyInstanceUID != null);

        // An unknown study yields an empty list. A known study yields the data model's own list.
        List<ImageSet> anImageSetList = new ArrayList<>(0);

        StudyManagerStudyDataModel aStudyDataModel = getStudyDataModel(theStudyInstanceUID);

        if (aStudyDataModel != null) {
            anImageSetList = aStudyDataModel.getImageSets();
        }

        return anImageSetList;
    }

    /**
     * Returns the ImageSets of the study, loading them first if none are present.
     *
     * @param theStudyInstanceUID String
     * @return ImageSet[]
     */
    public ImageSet[] getImageSets(String theStudyInstanceUID) {
        assert (theStudyInstanceUID != null);

        // Stays null when the study is unknown. A known study without image sets gives an empty
        // array.
        ImageSet[] aReturn = null;

        StudyManagerStudyDataModel aStudyDataModel = getStudyDataModel(theStudyInstanceUID);

        if (aStudyDataModel != null) {
            List<ImageSet> anImageSetList = aStudyDataModel.getImageSets();

            // Image sets are loaded lazily, on the first request that finds none.
            if (anImageSetList.isEmpty()) {
                try {
                    aStudyDataModel.loadImageSets(this);
                } catch (NoForPresentationMGImagesException e) {
                    // An MG study without for-presentation images is logged, and whatever image
                    // sets exist are returned.
                    itsLogger.warn("MG study " + theStudyInstanceUID + " doesn't have for presentation images");
                }

                anImageSetList = aStudyDataModel.getImageSets();
            }

            aReturn = new ImageSet[anImageSetList.size()];

            if (!anImageSetList.isEmpty()) {
                aReturn = anImageSetList.toArray(aReturn);
            }
        }

        return aReturn;
    }

    /**
     * Returns the ImageSet of the Series, as held by the StudyManager.
     *
     * @param theSeries Series
     * @return ImageSet the ImageSet of the Series
     */
    public ImageSet getImageSet(Series theSeries) {
        ImageSet anImageSet = null;

        if (theSeries == null) {
            return anImageSet;
        }

        String aSeriesInstanceUID = theSeries.getTorvodorSeriesUID();

        // This may trigger loading of the study's image sets through getImageSets.
        ImageSet[] theImageSets = getImageSets(theSeries.getStudyInstanceUID());

        if (theImageSets != null) {
            for (ImageSet imageSet : theImageSets) {
                // Each image set is matched by the series of its first element, so every image set
                // must have at least one element.
                String iSeriesUID = imageSet.getImageSetElement(0).getImage().getOwner().getTorvodorSeriesUID();

                if (iSeriesUID != null && iSeriesUID.equals(aSeriesInstanceUID)) {
                    anImageSet = imageSet;
                    break;
                }
            }
        }

        return anImageSet;
    }

    /**
     * Used to get the ImageSet that contains the element of frame with theImageSetSOPInstanceUID
     *
     * @param theStudyInstanceUID       String
     * @param theImageSetSOPInstanceUID String
     * @return ImageSet
     */
    public ImageSet getImageSet(String theStudyInstanceUID, String theImageSetSOPInstanceUID) {

        ImageSet anImageSet = null;
        List<ImageSet> aImageSetsRaw = getImageSetsRaw(theStudyInstanceUID);

        ImageSetElement anImageSetElement;
        String aServerIndependentSOPInstanceUID;

        for (ImageSet anAImageSetsRaw : aImageSetsRaw) {
            anImageSet = anAImageSetsRaw;

            for (Iterator<ImageSetElement> anImageSetIterator = anImageSet.iterator(); anImageSetIterator.hasNext(); ) {
                anImageSetElement = anImageSetIterator.next();

                aServerIndependentSOPInstanceUID = anImageSetElement.getImage().getServerIndependentSOPInstanceUID();

                // case-insensitive comparison
                if (theImageSetSOPInstanceUID.equalsIgnoreCase(aServerIndependentSOPInstanceUID)) {
                    return anImageSet;
                }
            }
        }

        return null;
    }

    /**
     * Returns all Secondary Capture Key ImageSets by theStudyInstanceUID.
     *
     * @param theStudyInstanceUID String
     * @return ImageSet[]
     */
    public ImageSet[] getSecondaryCaptureKeyImageSets(String theStudyInstanceUID) {
        assert (theStudyInstanceUID != null);

        ImageSet[] aReturn = null;

        // The array is built while holding the map lock.
        synchronized (itsStudyDataModelMapLock) {
            StudyManagerStudyDataModel aStudyDataModel = getStudyDataModel(theStudyInstanceUID);

            if (aStudyDataModel != null) {
                List<ImageSet> aSecondaryCaptureImageSetList = aStudyDataModel.getSecondaryCaptureKeyImageSet();

                // A null list from the data model leaves the result null, just as an unknown study
                // does.
                if (aSecondaryCaptureImageSetList != null) {
                    aReturn = new ImageSet[aSecondaryCaptureImageSetList.size()];
                    aReturn = aSecondaryCaptureImageSetList.toArray(aReturn);
                }
            }
        }
        return aReturn;
    }

    /**
     * Returns whether the demo file loading of the study has completed; false if the study is unknown.
     *
     * @param theStudyInstanceUID String
     * @return boolean
     */
    public boolean isDemoFileLoadingCompleted(String theStudyInstanceUID) {
        assert (theStudyInstanceUID != null);

        StudyManagerStudyDataModel aContainer = getStudyDataModel(theStudyInstanceUID);

        // An unknown study counts as not completed.
        if (aContainer == null) {
            return false;
        }
        return aContainer.isDemoFileLoadingCompleted();
    }

    /**
     * Waits until the cached DEMO files are loaded
     *
     * @param theStudyInstanceUID String
     */
    public void waitForDemoFileLoadingCompleted(String theStudyInstanceUID) {
        assert (theStudyInstanceUID != null);

        long startTime = System.currentTimeMillis();

        StudyManagerStudyDataModel aContainer = getStudyDataModel(theStudyInstanceUID);

        // An unknown study returns at once with a warning instead of waiting.
        if (aContainer == null) {
            itsLogger.warn("waitForDemoFileLoadingCompleted(); unable to find StudyModel for " + theStudyInstanceUID);
        } else {
            aContainer.waitForDemoFileLoadingCompleted();
        }

        long totalTime = System.currentTimeMillis() - startTime;
        // Only waits longer than 5 ms are logged.
        if (totalTime > 5) {
            itsLogger.info("PROFILE: waitForDemoFileLoadingCompleted: total time " + totalTime + "ms");
        }
    }

    /**
     * Waits until the high priority loading of the study has completed
     *
     * @param theStudyInstanceUID String
     */
    public void waitForHighPriorityLoadingToComplete(String theStudyInstanceUID) {
        assert (theStudyInstanceUID != null);
        long startTime = System.currentTimeMillis();

        StudyManagerStudyDataModel aContainer = getStudyDataModel(theStudyInstanceUID);

        // An unknown study returns at once with a warning instead of waiting.
        if (aContainer == null) {
            itsLogger.warn("waitForHighPriorityLoadingToComplete(); unable to find StudyModel for " + theStudyInstanceUID);
        } else {
            aContainer.waitForHighPriorityLoadingCompleted();
        }

        long totalTime = System.currentTimeMillis() - startTime;
        if (totalTime > 5) {
            itsLogger.info("PROFILE: waitForHighPriorityLoadingToComplete: total time " + totalTime + "ms");
        }
    }

    /**
     * Waits until non-image files are loaded
     *
     * @param theStudyInstanceUID String
     */
    public void waitForNonImageFileLoadingCompleted(String theStudyInstanceUID) {
        assert (theStudyInstanceUID != null);
        long startTime = System.currentTimeMillis();

        StudyManagerStudyDataModel aContainer = getStudyDataModel(theStudyInstanceUID);

        // An unknown study returns at once with a warning instead of waiting.
        if (aContainer == null) {
            itsLogger.warn("waitForNonImageFileLoadingCompleted(): unable to find StudyModel for " + theStudyInstanceUID);
        } else {
            aContainer.waitForNonImageFileLoadingCompleted();
        }

        long totalTime = System.currentTimeMillis() - startTime;
        if (totalTime > 5) {
            itsLogger.info("PROFILE: waitForNonImageFileLoadingCompleted: total time " + totalTime + "ms");
        }
    }

    public String getUserName() {
        return "";
    }

    /**
     * Gets the study level information
     *
     * @param theStudyInstanceUID String
     * @return StudyInfo
     */
    public StudyInfo getStudyInfo(String theStudyInstanceUID) {
        assert (theStudyInstanceUID != null);

        StudyInfo aStudyInfo = null;

        StudyManagerStudyDataModel aStudyDataModel = getStudyDataModel(theStudyInstanceUID);

        if (aStudyDataModel != null) {
            aStudyInfo = aStudyDataModel.getStudyInfo();
        }

        return aStudyInfo;
    }


    /**
     * Gets the prior sequence number of a study.
     * The primary study gets 1, or the primary study manager's number in linked secondary viewer mode;
     * -1 if the study is not found.
     *
     * @param theStudyInstanceUid String
     * @return int
     */
    public int getPriorSequenceNumber(String theStudyInstanceUid) {
        int thePriorSequenceNumber = -1;

        // Requires itsLaunchedExamContext to be set.
        if (itsLaunchedExamContext.isPrimaryStudyInstanceUID(theStudyInstanceUid)) {

            // Linked secondary viewers take their number from the primary study manager, which
            // must be set in that mode.
            if (!isSecondaryViewerMode() || !isSecondaryViewerLinkFlagMode()) {
                thePriorSequenceNumber = 1;
            } else {

                String primaryStudyInstanceUID = getPrimaryStudyUID();
                thePriorSequenceNumber = itsPrimaryStudyManager.getPriorSequenceNumber(primaryStudyInstanceUID);
            }

        } else {
            // Priors from the exam context are checked before foreign comparison studies.
            ComparisonStudyHolder comparisonStudyHolder = itsLaunchedExamContext.getPriorStudyHolder(theStudyInstanceUid);

            if (comparisonStudyHolder != null) {
                thePriorSequenceNumber = comparisonStudyHolder.getPriorSequenceNumber();

            } else {
                comparisonStudyHolder = getForeignComparisonStudyHolder(theStudyInstanceUid);

                if (comparisonStudyHolder != null) {
                    thePriorSequenceNumber = comparisonStudyHolder.getPriorSequenceNumber();
                } else {
                    itsLogger.warn("Could not find the study in the priors(and foreignStudies) map. suid: " + theStudyInstanceUid);
                }

            }

        }

        return thePriorSequenceNumber;
    }

    /**
     * Returns the synopsis of the requested study from the launched exam context
     * or the foreign studies, or null if it is not found.
     */
    public synchronized StudySynopsis getStudySynopsis(String theStudyInstanceUid) {

        // The launched exam context is consulted first; the foreign studies map is only checked
        // when it has no synopsis.
        StudySynopsis aStudySynopsis = itsLaunchedExamContext.getStudySynopsis(theStudyInstanceUid);

        if (aStudySynopsis == null) {
            // Maybe it's a foreign study
            if (itsForeignStudiesMap.containsKey(theStudyInstanceUid)) {
                aStudySynopsis = itsForeignStudiesMap.get(theStudyInstanceUid).getSynopsis();
            }
        }

        return aStudySynopsis;
    }

    /**
     * Returns the summary of the requested primary, prior or foreign study,
     * or null if it is not found.
     */
    public synchronized StudySummary getStudySummary(String theStudyInstanceUid) {

        itsLogger.debug("getStudySummary() : called.");

        StudySummary aStudySummary = null;

        if (itsLaunchedExamContext.isPrimaryStudyInstanceUID(theStudyInstanceUid)) {
            aStudySummary = itsLaunchedExamContext.getPrimaryStudySummary();

        } else if (itsLaunchedExamContext.isPrior(theStudyInstanceUid)) {
            final ComparisonStudyHolder aPrior = itsLaunchedExamContext.getPriorStudyHolder(theStudyInstanceUid);

            aStudySummary = aPrior == null ? null : aPrior.getSummary();

            // When a prior has no summary, one is built from its synopsis, but only while the
            // primary study has a data model.
            if (aStudySummary == null) {
                final StudyManagerStudyDataModel aPrimaryDataModel = getStudyDataModel(getPrimaryStudyUID());

                if (aPrimaryDataModel != null) {
                    final StudySynopsis aStudySynopsis = aPrior.getSynopsis();

                    if (aStudySynopsis != null) {
                        aStudySummary = LoadExamUtils.makeStudySummary(aStudySynopsis);
                    }
                    // Stores the result on the prior holder, so later calls return it directly. A
                    // null result is also stored, and it is rebuilt on the next call.
                    aPrior.setSummary(aStudySummary);
                }
            }
        } else {
            // Neither primary nor prior, so the study can only be a foreign study. The result is
            // null if it is not in the map.
            if (itsForeignStudiesMap.containsKey(theStudyInstanceUid)) {
                aStudySummary = itsForeignStudiesMap.get(theStudyInstanceUid).getSummary();
            }
        }

        itsLogger.debug("getStudySummary() : Exit");

        return aStudySummary;
    }

    /**
     * Returns the KOManager of the requested study, creating it after the non image
     * instances are loaded. Returns null if the study is not found.
     *
     * @param theStudyInstanceUid
     * @return KOManager
     */
    public synchronized KOManager getKOManager(String theStudyInstanceUid) {
        StopWatch aStopWatch = new StopWatch("PROFILE: KOManager: ");
        aStopWatch.start();

        KOManager aKOManager = itsKOManager.get(theStudyInstanceUid);

        // KOManagers are cached per study UID. Only successful creations are cached, so a study
        // that is not found is looked up again on the next call.
        if (aKOManager == null) {

            Study aStudy = getStudy(theStudyInstanceUid);
            if (aStudy == null) {
                // Foreign studies are matched by exact, case-sensitive UID.
                if (itsForeignStudiesList != null) {
                    for (Study aForeignStudy : itsForeignStudiesList) {
                        if (aForeignStudy.getStudyInstanceUID().equals(theStudyInstanceUid)) {
                            aStudy = aForeignStudy;
                            break;
                        }
                    }
                }
            }

            if (aStudy != null) {
                itsLogger.debug("getKOManager(): waiting for non image instances  to be loaded");
                // Ensure the non image instances are loaded in cache
                requestLoadingNonImageDICOMInstance(theStudyInstanceUid);
                waitForNonImageFileLoadingCompleted(theStudyInstanceUid);

                itsLogger.debug(aStopWatch.formatLapTime("loading non image instances"));
                aKOManager = new KOManager(this, aStudy);
                itsKOManager.put(theStudyInstanceUid, aKOManager);
            }
        }

        itsLogger.info(aStopWatch.formatLapTime("total time for " + theStudyInstanceUid));

        return aKOManager;
    }

	public static synchronized VoiceClipsInstance getVoiceClipsInstance(String theStudyInstanceUid,
			boolean isFileURL) {
		// A null or empty UID returns null and caches nothing.
		if (StringUtils.isNullOrEmpty(theStudyInstanceUid)) {
			itsLogger.warn("Invalid studyinstanceuid value");
			return null;
		}

		VoiceClipsInstance aVoiceClipsInstance = itsVoiceClipsInstance.get(theStudyInstanceUid);
		if (aVoiceClipsInstance == null) {
			// Server access is used only when the preferences say online and the caller did not
			// pass a file URL. The instance is loaded and cached on first request per UID.
			aVoiceClipsInstance = new VoiceClipsInstance(PreferenceManager.getInstance().isOnline() && !isFileURL);
			aVoiceClipsInstance.loadStudy(theStudyInstanceUid);
			itsVoiceClipsInstance.put(theStudyInstanceUid, aVoiceClipsInstance);
		}
		return aVoiceClipsInstance;
	}

	
	public synchronized KeyImageManager getKeyImageManager(String theStudyInstanceUid) {

		KeyImageManager aKeyImageManager = itsKeyImageManagers.get(theStudyInstanceUid);

		if (aKeyImageManager == null) {

			// Studies that are not found are looked up among the foreign studies. When neither
			// source has the study, null is returned and nothing is cached, so a later call can
			// still create the manager.
			Study aStudy = getStudy(theStudyInstanceUid);

			if (aStudy == null) {

				//Handle the foreign presentations.
				if (itsForeignStudiesList != null) {
					for (Study aForeignStudy : itsForeignStudiesList) {
						if (aForeignStudy.getStudyInstanceUID().equals(theStudyInstanceUid)) {
							aStudy = aForeignStudy;
							break;
						}
					}
				}

			}

			if (aStudy != null) {
				aKeyImageManager = new KeyImageManager(this, aStudy, getStudySynopsis(theStudyInstanceUid));
				itsKeyImageManagers.put(theStudyInstanceUid, aKeyImageManager);
			}
		}
		return aKeyImageManager;
	}


	/**
	 * return the key image manager only if it already exists, without creating one
	 */
	public synchronized KeyImageManager getExisitingKeyImageManager(String theStudyInstanceUID) {
		return itsKeyImageManagers.get(theStudyInstanceUID);
	}

	/**
	 * Get the study presentation state data model.
	 */
	public StudyIPS getStudyIPS(String theStudyInstanceUID) {
		return getStudyIPS(theStudyInstanceUID, true);
	}

	public StudyIPS getStudyIPS(String theStudyInstanceUID, boolean theCreateFlag) {

		long aTime = System.currentTimeMillis();
		// The lock is held for the whole build, including loading presentation steps. Concurrent
		// callers for any study wait, and each UID gets one cached instance. With theCreateFlag
		// false, a missing entry just returns null.
		synchronized (itsStudyIPSLock) {
			StudyIPS aStudyIPS = itsStudyIPSs.get(theStudyInstanceUID);
			if (aStudyIPS == null && theCreateFlag) {
				StudyInfo aStudyInfo = getStudyInfo(theStudyInstanceUID);
				if (aStudyInfo != null) {
					aStudyIPS = new StudyIPS(aStudyInfo.getStudy());
				}

				if (aStudyIPS != null) {

					try {
						StudyPresentationSteps aStudyPresentationList = getStudyPresentationList(aStudyIPS.getStudy()
								.getStudyInstanceUID());

						if (aStudyPresentationList != null) {

							if (!isQCEditor()) {
								// now we will delete the local cache if newly
								// created PR contains in the study
								if (newlyCreatedLocalPRSeries != null && aStudyPresentationList.getMasterPRSeries() != null
										&& aStudyPresentationList.getMasterPRSeries().getSeriesInstanceUID()
												.equals(newlyCreatedLocalPRSeries.getSeriesInstanceUID())) {
									itsLogger.info("Newly created PR contains in Study.");

									// The server already holds the locally created PR, so the
									// local copy is dropped. Clearing the field sends the next
									// step down the branch that loads the latest annotations from
									// the server.
									StudyPresentationUtil.deleteLocalSPChache(theStudyInstanceUID);

									newlyCreatedLocalPRSeries = null;

								}

								// if a local PR still exists, apply it
								if (newlyCreatedLocalPRSeries != null) {
									File prDirectory = StudyPresentationUtil.getPRDirectory(
											newlyCreatedLocalPRSeries.getStudyInstanceUID(),
											newlyCreatedLocalPRSeries.getSeriesInstanceUID());
									HashMap<String, PRSeries> prSeriesFromLocalCache = StudyPresentationUtil
											.getPRSeriesFromLocalCache(prDirectory);
									PRSeries prSeries = prSeriesFromLocalCache.get(newlyCreatedLocalPRSeries
											.getSeriesInstanceUID());

									// restore a local PR
									if (aStudyPresentationList.getMasterPRSeries() == null) {
										aStudyPresentationList.setMasterPRSeries(prSeries);
										aStudyPresentationList.loadLatestAnnotations(aStudyIPS, getStudyLocator(
												theStudyInstanceUID).getServerURL());
									} else {

										// merging current PR to local PR. restore study , and set the flag annotation
										// changed to save .
										aStudyPresentationList.restoreStudyIPSFromDICOMPresentationState(aStudyIPS, prSeries,
												false, true);

										DICOMInstance nonImageInstance = aStudyPresentationList.getMasterPRSeries().getNonImageInstance(0);

										//This check is to verify if the PR master file is already transferred to the server.
										if(nonImageInstance != null && !this.getTransferredImageSOPInstanceUIDS().contains(nonImageInstance.getServerIndependentSOPInstanceUID())){
										
											itsLogger.debug("getStudyIPS: Merge the PR and request to save on close.");
											aStudyIPS.setAnnotationsChanged(true);
											StudyPresentationUtil.deleteLocalSPChache(theStudyInstanceUID);
										}

									}

								} else {
									// otherwise load the latest annotations
									aStudyPresentationList.loadLatestAnnotations(aStudyIPS, getStudyLocator(theStudyInstanceUID)
											.getServerURL());
								}

								PRSeries aDefaultQCStep = aStudyPresentationList.getDefaultQCStep();
								List<String> aSelectedForeignPresentations = itsSelectedForeignPresentations
										.get(theStudyInstanceUID);

								// When no foreign presentations were chosen for this study and
								// foreign presentations may be applied, every foreign presentation
								// of the study counts as selected.
								if (aSelectedForeignPresentations == null
										&& getStudyPresentationList(theStudyInstanceUID) != null
										&& UseForeignPresentation.canApplyForeignPresentation()) {

									Map<String, PRSeries> aForeignPresentations = getStudyPresentationList(
											theStudyInstanceUID).getForeignPresentations();
									if (aForeignPresentations != null) {
										aSelectedForeignPresentations = new ArrayList<String>(aForeignPresentations
												.keySet());
									}
								}
								// The default QC step is applied only when its series is among the
								// selected foreign presentations.
								if (aDefaultQCStep != null && aSelectedForeignPresentations != null
										&& aSelectedForeignPresentations.contains(aDefaultQCStep.getSeriesInstanceUID())) {
									aStudyPresentationList.loadDefaultQCPresentation(aStudyIPS, false, true);
								}
							} else {
								// In the QC editor the default QC presentation is always loaded,
								// and local PRs and latest annotations are skipped.
								aStudyPresentationList.loadDefaultQCPresentation(aStudyIPS);
							}

						}
					} catch (Throwable anException) {
						itsLogger.warn("Exception during loadStudy() loading LATEST_ANNOTATIONS: ", anException);
						// On any failure the partly built StudyIPS is freed and a plain one for
						// the same study is stored. The study still opens, just without
						// annotations, and the user is told. getStudyInfo returned non-null for
						// this UID above.
						aStudyIPS.freeInstance();
						aStudyIPS = new StudyIPS(getStudyInfo(theStudyInstanceUID).getStudy());

						SynthDialog.showMessageDialogInEventThread("Unable to Load Annotations or Study Presentation for this Study",
								"Study Load Exception", JOptionPane.ERROR_MESSAGE);
					}
					// The map is checked again because the build above can call back into this
					// class on the same thread. Any entry found there is replaced by the new
					// instance.
					if (itsStudyIPSs.get(theStudyInstanceUID) != null) {
						itsLogger
								.warn("getStudyIPS(): Map didn't include Study IPS for "
										+ theStudyInstanceUID
										+ " but now that we've constructed one the map now contains one.");
					}
					itsStudyIPSs.put(theStudyInstanceUID, aStudyIPS);
				}
			} // if (aStudyIPS == null && theCreateFlag) {

			// The elapsed time is computed only when debug logging is on, and a zero result is not
			// logged.
			if (itsLogger.isDebugEnabled()) {
				aTime = System.currentTimeMillis() - aTime;
				if (aTime > 0)
					itsLogger.debug("PROFILE: getStudyIPS: totaltime: " + aTime + "ms");
			}
			return aStudyIPS;
		}// synchronized (itsStudyIPSLock)
	}

	/** Get or create the presentation steps of the study. */
	public StudyPresentationSteps getStudyPresentationList(String theStudyInstanceUID)

	{
		StudyPresentationSteps aStudyPresentationSteps;

		// Only the map access is locked, so waiting for non-image loading does not block lookups
		// for other studies. Nothing is cached when the study is unknown or the build throws, so
		// null is returned and the next call tries again.
		synchronized (itsStudySPLock) {
			aStudyPresentationSteps = itsStudyPresentationSteps.get(theStudyInstanceUID);
		}

		if (aStudyPresentationSteps == null) {
			StopWatch aStopWatch = new StopWatch("PROFILE: getStudyPresentationList: " + theStudyInstanceUID);
			aStopWatch.start();
			try {
				if (itsLogger.isDebugEnabled())
					itsLogger.debug("Creating Study Presentation for the Study " + theStudyInstanceUID);
				// Wait for the non-image files (GSPS) to be
				// loaded
				itsLogger.debug("getStudyPresentationList(): waiting for GSPS to be loaded");
				// Steps are built only after the non-image files (GSPS) are loaded, so the steps
				// include those presentation states.
				waitForNonImageFileLoadingCompleted(theStudyInstanceUID);
				itsLogger.debug("getStudyPresentationList(): waiting for GSPS to be loaded...complete");

				Study aStudy = getStudy(theStudyInstanceUID);
				if (aStudy != null) {
					aStudyPresentationSteps = new StudyPresentationSteps(this, aStudy);
					synchronized (itsStudySPLock) {
						itsStudyPresentationSteps.put(theStudyInstanceUID, aStudyPresentationSteps);
					}

				}

			}

			catch (Exception theException) {

				itsLogger.error("Error occured while creating presentationstep for the study " + theStudyInstanceUID,
						theException);

			}
			itsLogger.info(aStopWatch.formatLapTime(":total time"));
		}
		return aStudyPresentationSteps;
	}

	public StudyLocator getStudyLocator(String theStudyInstanceUID) {
		StudyLocator aStudyLocator = null;

		StudyManagerStudyDataModel aStudyDataModel = getStudyDataModel(theStudyInstanceUID);
		if (aStudyDataModel != null)
			aStudyLocator = aStudyDataModel.getStudyLocator();

		if (aStudyLocator == null) {
			// The locator is looked up in order: the study's data model, the launched exam context
			// for this UID, the primary study's data model, and then the context's primary
			// locator. Null is returned, after a warning, only when all four fail.
			aStudyLocator = itsLaunchedExamContext.getStudyLocator(theStudyInstanceUID);
		}

		if (aStudyLocator == null) {
			aStudyDataModel = getStudyDataModel(getPrimaryStudyUID());
			if (aStudyDataModel != null)
				aStudyLocator = aStudyDataModel.getStudyLocator();
		}

		if (aStudyLocator == null) {
			aStudyLocator = itsLaunchedExamContext.getPrimaryStudyLocator();
		}

		if (aStudyLocator == null) {
			itsLogger.warn("Unable to find studyLocator for " + theStudyInstanceUID);
		}

		return aStudyLocator;
	}

	/**
	 * Returns the window model associated with the study.
	 */
	public WindowModel getWindowModel(String theStudyInstanceUID) {

		// A call off the event dispatch thread is only logged, and the lookup still proceeds.
		if (!SwingUtilities.isEventDispatchThread()) {
			itsLogger.warn("getWindowModel: not on main Swing thread!");
		}

		if (isPrimaryStudyInstanceUID(theStudyInstanceUID)) {
			synchronized (this) {
				return itsPrimaryStudyWindowModel;
			}
		} else {

			WindowModel aWindowModel = null;

			// Priors in the launched exam context take precedence over foreign studies with the
			// same UID.
			ComparisonStudyHolder priorStudyHolder = itsLaunchedExamContext.getPriorStudyHolder(theStudyInstanceUID);
			if (priorStudyHolder != null) {
				aWindowModel = priorStudyHolder.getWindowModel();
			} else if (itsForeignStudiesMap.containsKey(theStudyInstanceUID)) {
				aWindowModel = itsForeignStudiesMap.get(theStudyInstanceUID).getWindowModel();
			}

			if (aWindowModel == null) {
				itsLogger.warn("getWindowMode: invalid WindowModel: " + theStudyInstanceUID);
			}
			return aWindowModel;
		}
	}

	/**
	 * Uses the first compound window model for the primary study.
	 */
	public synchronized void setPrimaryStudyWindowModel() {
		itsPrimaryStudyWindowModel = itsCompoundWindowModels[0];
	}

	/**
	 * Checks if the patient associated with other study is same as in the
	 * primary study.
	 * 
	 * @param theStudyToCompare
	 *            - the study which needs to be verified
	 * @return true is matches otherwise false.
	 */
	public boolean isPatientSameAsPrimaryStudyPatient(Study theStudyToCompare) {
		synchronized (this) {
			boolean isSame = false;
			Study aPrimaryStudy = getPrimaryStudy();
			// Any null field on either side makes the result false.
			if (null != theStudyToCompare && null != aPrimaryStudy) {
				// Name, ID and IssuerOfPatientID of both studies are needed.

				String aPatientNameCompare = theStudyToCompare.getPatientName();
				String aPatientNamePrimary = aPrimaryStudy.getPatientName();
				String aPtIDIssuerCompare = theStudyToCompare.getPtIDIssuer();
				String aPtIDIssuerPrimary = aPrimaryStudy.getPtIDIssuer();
				String aPatientIdCompare = theStudyToCompare.getPatientID();
				String aPatientIdPrimary = aPrimaryStudy.getPatientID();

				// All of them must be non-null and match in a trimmed,
				// case insensitive string compare.
				if (aPatientNameCompare != null && aPatientNamePrimary != null && aPatientIdCompare != null
						&& aPatientIdPrimary != null && aPtIDIssuerCompare != null && aPtIDIssuerPrimary != null
						&& aPtIDIssuerCompare.trim().compareToIgnoreCase(aPtIDIssuerPrimary.trim()) == 0
						&& aPatientNameCompare.trim().compareToIgnoreCase(aPatientNamePrimary.trim()) == 0
						&& aPatientIdCompare.trim().compareToIgnoreCase(aPatientIdPrimary.trim()) == 0) {

					isSame = true;

				}
			}
			return isSame;
		}
	}

	/**
	 * get the next or previous prior relative to the current study
	 * 
	 * @param theCurrentStudyInstanceUID
	 * @return prior
	 */
	public String getPrior(String theCurrentStudyInstanceUID, boolean includeUnread, boolean theNext,
			boolean theIncludeAll) {
		return itsLaunchedExamContext.getPrior(theCurrentStudyInstanceUID, includeUnread, theNext, theIncludeAll);
	}

	public String[] getPriorsAsOtherPrimaryStudies() {
		return itsLaunchedExamContext.getPriorsIDList(LaunchedExamContext.PriorTypeRequest.INSAMEORDER);
	}

	public String[] getUnreadRelevantPriors() {
		return itsLaunchedExamContext.getPriorsIDList(LaunchedExamContext.PriorTypeRequest.UNREADRELEVANT);
	}

	public String[] getOtherRelevantPriors() {
		return itsLaunchedExamContext.getPriorsIDList(LaunchedExamContext.PriorTypeRequest.OTHERRELEVANT);
	}

	public String[] getAllUnreadPriors() {
		return itsLaunchedExamContext.getPriorsIDList(LaunchedExamContext.PriorTypeRequest.ALLUNREAD);
	}

	public String[] getOtherNonRelevantPriors() {
		return itsLaunchedExamContext.getPriorsIDList(LaunchedExamContext.PriorTypeRequest.OTHERNONRELEVANT);
	}

	public String[] getUnreadNonRelevantPriors() {
		return itsLaunchedExamContext.getPriorsIDList(LaunchedExamContext.PriorTypeRequest.UNREADNONRELEVANT);
	}

	public String[] getPriorsStudyInstanceUids() {
		return itsLaunchedExamContext.getPriorsIDList(LaunchedExamContext.PriorTypeRequest.ALL);
	}

	public synchronized void removePrior(String thePriorStudyInstanceUid) {
		itsLaunchedExamContext.removePrior(thePriorStudyInstanceUid);
		// The study is also dropped from the newly created study map, so a removed prior leaves no
		// entry behind.
		if (itsNewlyCreatedStudyMap != null) {
			itsNewlyCreatedStudyMap.remove(thePriorStudyInstanceUid);
		}
	}

	public void addPrior(Study theStudy) {
		ComparisonStudyHolder priorStudy = new ComparisonStudyHolder(LoadExamUtils.makeStudySummary(theStudy));
		priorStudy.assignWindowModel(++itsWindowModelCtr, itsCompoundWindowModels);
		itsLaunchedExamContext.addPrior(theStudy.getStudyInstanceUID(), priorStudy);
	}

	public String[] getForeignStudyInstanceUids() {
		synchronized (itsForeignStudiesMap) {
			// An empty map yields the shared zero-length array. Otherwise a new array is returned,
			// so callers never see the live key set.
			return itsForeignStudiesMap.isEmpty() ? EMPTY_STRING_ARRAY : itsForeignStudiesMap.keySet().toArray(
					EMPTY_STRING_ARRAY);
		}
	}

	public List<HangingProtocolSummary> getHangingProtocols() {
		synchronized (itsHPLock) {
			return itsHangingProtocolList;
		}
	}

	public HangingProtocolPresentation getSelectedHangingProtocol() {
		synchronized (itsHPLock) {
			return itsSelectedHangingProtocol;
		}
	}

	public void setSelectedHangingProtocol(HangingProtocolPresentation theSelectedHangingProtocol) {
		synchronized (itsHPLock) {
			itsSelectedHangingProtocol = theSelectedHangingProtocol;
		}
	}

	/**
	 * returns the current StudyPresentationStep of the primary study based on
	 * the current PR series instance UID
	 */
	public StudyPresentationStep getCurrentStudyPresentationStep() {
		// getStudyPresentationList takes this same lock again, which Java allows on the same
		// thread. If the steps must first be built, this lock stays held through the wait for
		// non-image loading.
		synchronized (itsStudySPLock) {
			if (itsCurrentPrSeriesInstanceUid != null && getPrimaryStudyUID() != null) {
				StudyPresentationSteps aStudyPresentationList = getStudyPresentationList(getPrimaryStudyUID());
				if (aStudyPresentationList != null) {
					return aStudyPresentationList.get(itsCurrentPrSeriesInstanceUid);
				}
			}
			return null;
		}
	}

	public void setCurrentPrSeriesInstanceUid(String theCurrentPrSeriesInstanceUid) {
		synchronized (itsStudySPLock) {
			itsCurrentPrSeriesInstanceUid = theCurrentPrSeriesInstanceUid;
		}
	}

	public void setCDViewerComparisonStudySummaries(String thePrimaryStudyInstanceUid) {
		// In secondary viewer mode the summaries come from the primary manager. Null entries, null
		// UIDs and the primary study itself (compared case-insensitively) are skipped.
		List<StudySummary> aStudySummaryList = isSecondaryViewerMode() ? itsPrimaryStudyManager
				.getCDViewerStudySummaryList() : itsCDViewerStudySummaryList;
		if (aStudySummaryList != null) {
			// every study other than the primary one is added as other relevant prior
			for (StudySummary aStudySummary : aStudySummaryList) {
				if (aStudySummary != null) {
					String aStudyInstanceUid = aStudySummary.getStudyInstanceUid();
					if (aStudyInstanceUid != null && !aStudyInstanceUid.equalsIgnoreCase(thePrimaryStudyInstanceUid)) {
						ComparisonStudyHolder comparisonStudy = new ComparisonStudyHolder(aStudySummary);
						comparisonStudy.assignWindowModel(++itsWindowModelCtr, itsCompoundWindowModels);
						itsLaunchedExamContext.addOtherRelevantPriors(comparisonStudy);
					}
				}
			}
		}
	}

	private void initWindowModelsForQCEditor() {
		// In QC editor mode, assign window models to all priors.
		if (this.isQCEditor()) {
			SortableArrayList<ComparisonStudyHolder> aComparisonstudies = itsLaunchedExamContext.getSortedAllPriors();
			if (aComparisonstudies != null) {
				for (ComparisonStudyHolder aComparison : aComparisonstudies) {
					// Every prior gets its own window model slot in QC editor mode, in the order
					// returned by the sorted list.
					aComparison.assignWindowModel(++itsWindowModelCtr, itsCompoundWindowModels);
				}
			}
		}
	}

  public void assignWindowModels(){

    boolean isLinkedSecondaryViewer = isSecondaryViewerMode() && isSecondaryViewerLinkFlagMode();
    if (isLinkedSecondaryViewer) {
      // A linked secondary viewer continues numbering from the primary viewer's counter, so ids it
      // hands out follow on from the ids the primary has already used.
      itsWindowModelCtr = itsPrimaryStudyManager.itsWindowModelCtr;

      // Only the primary window model field is guarded by this instance's monitor; the counter
      // copy above is not.
      synchronized (this) {
        itsPrimaryStudyWindowModel = (CompoundWindowModel) itsPrimaryStudyManager.getWindowModel(getPrimaryStudyUID());
      }
    }

    // collect all comparison studies
    int initSize = itsLaunchedExamContext.getPriorsSize();
    // The foreign-studies map is always read under its own lock. Here it only adds to the initial
    // capacity of the combined list.
    synchronized (itsForeignStudiesMap) {
      if (!itsForeignStudiesMap.isEmpty()) {
        initSize += itsForeignStudiesMap.size();
      }
    }
    SortableArrayList<ComparisonStudyHolder> aPriors = new SortableArrayList<ComparisonStudyHolder>(initSize);
    SortableArrayList<ComparisonStudyHolder> priorsAsOtherPrimaryStudies = itsLaunchedExamContext.getPriorsAsOtherPrimaryStudies();
    SortableArrayList<ComparisonStudyHolder> otherPriors = itsLaunchedExamContext.getOtherNonRelevantPriors();
    SortableArrayList<ComparisonStudyHolder> unreadPriors = itsLaunchedExamContext.getAllUnreadPriors();
    SortableArrayList<ComparisonStudyHolder> otherRelevantPriors = itsLaunchedExamContext.getOtherRelevantPriors();

    if (priorsAsOtherPrimaryStudies != null) {
      for (ComparisonStudyHolder comparisonStudy: priorsAsOtherPrimaryStudies) {
        if (comparisonStudy.getWindowModel() == null) {
          // In a linked secondary viewer, a study that already has a window model in the primary
          // viewer reuses the primary's prior sequence number, so both viewers agree on that
          // study's id. Any other study takes the next counter value.
          if (isLinkedSecondaryViewer && (itsPrimaryStudyManager.getWindowModel(comparisonStudy.getStudyInstanceUid()) != null)) {
            comparisonStudy.assignWindowModel(itsPrimaryStudyManager.getPriorSequenceNumber(comparisonStudy.getStudyInstanceUid()),
                                              itsCompoundWindowModels);
          } else {
            // Pre-increment: with the counter at 1, the first new study gets 2 and the next gets
            // 3. Studies treated as other primary studies are numbered first, so they get the
            // lowest new ids.
            comparisonStudy.assignWindowModel(++itsWindowModelCtr, itsCompoundWindowModels);
          }
        }
      }
    }
    // This order fixes the id order: unread priors, then other relevant priors, then non-relevant
    // priors, then foreign studies.
    aPriors.addAll(unreadPriors);
    aPriors.addAll(otherRelevantPriors);
    aPriors.addAll(otherPriors);

    synchronized (itsForeignStudiesMap) {
      aPriors.addAll(itsForeignStudiesMap.values());
    }

    for (ComparisonStudyHolder study: aPriors) {
      // skip priors already handled as other primary studies
      if ((priorsAsOtherPrimaryStudies != null) &&
          priorsAsOtherPrimaryStudies.contains(study)) {
        continue;
      }
      // Only studies without a window model get one. Calling this method again keeps earlier
      // assignments and never resets the counter.
      if (study.getWindowModel() == null) {
        if (isLinkedSecondaryViewer && (itsPrimaryStudyManager.getWindowModel(study.getStudyInstanceUid()) != null)) {
          study.assignWindowModel(itsPrimaryStudyManager.getPriorSequenceNumber(study.getStudyInstanceUid()), itsCompoundWindowModels);
        } else {
          study.assignWindowModel(++itsWindowModelCtr, itsCompoundWindowModels);
      }
    }
  }
  }

  /**
   * Reload hanging protocols from the first study's data source
   * - typically if re-search was being performed.
   */
  public void reloadHangingProtocols(boolean isResetCurrentProtocolNeeded) throws Exception {
    // Fresh HP list; the prior and status lists are passed as null, so only the hanging protocols
    // are refreshed and the prior counts log as 0.
    StudyManagerStudyDataModel aStudyDataModel = getStudyDataModel(getPrimaryStudyUID());
    // reload HPs only and keep the list of studyUid as it is
    loadHpRp(aStudyDataModel, new ArrayList<HangingProtocolSummary>(),
        null, null, null, isResetCurrentProtocolNeeded);
    notifyCurrentHangingProtocolChanged();
  }

  /**
   * Setup hanging protocols and update in-memory hanging protocol data
   *
   * @param theHangingProtocolSummaryList
   */
  public void setupHangingProtocols(List<HangingProtocolSummary> theHangingProtocolSummaryList) {
    boolean invalidHPDetected = false;
    // save hanging protocol summary list
    synchronized (itsHPLock) {
      if (theHangingProtocolSummaryList != null && theHangingProtocolSummaryList.size() > 0) {
        StringBuilder sb = new StringBuilder("openStudy:  HPs: ");
        for (HangingProtocolSummary hpSummary : theHangingProtocolSummaryList) {
          List<String> comparisonStudies = hpSummary.getComparisonStudyInstanceUids();
          sb.append(" '");
          sb.append(hpSummary.getName());
          sb.append("': ");
          sb.append(comparisonStudies != null ? comparisonStudies.toString() : "no comparison studies");
          sb.append(";");
          // check HP validity
          if (comparisonStudies != null && !comparisonStudies.isEmpty()) {
            // Blank UIDs are kept. A UID that is not a prior of the launched exam is removed from
            // the summary's own comparison list, so the caller's summaries are changed in place.
            for (Iterator<String> theIterator = comparisonStudies.iterator(); theIterator.hasNext();) {
              final String studyInstanceUid = theIterator.next();
              if (!StringUtils.isNullOrEmpty(studyInstanceUid) &&
                  !itsLaunchedExamContext.isPrior(studyInstanceUid)) {
                invalidHPDetected = true;
                itsLogger.error("openStudy: Invalid comparison study encountered for Hanging Protocol '" +
                                hpSummary.getName() + "' - the comparison study " + studyInstanceUid +
                                " is not a prior study of primary study: " + itsLaunchedExamContext.getPrimaryStudyUID());
                itsLogger.info("The prior studies are: " + itsLaunchedExamContext.dumpPriors());
                theIterator.remove();
              }
            }
          }
        }
        itsLogger.info(sb.toString());

        // The list is copied into a new list, but the summary objects are still shared with the
        // caller.
        itsHangingProtocolList = new ArrayList<HangingProtocolSummary>(theHangingProtocolSummaryList.size());
        itsHangingProtocolList.addAll(theHangingProtocolSummaryList);
      } else {
        // A null or empty list clears both the stored list and the selected protocol.
        itsHangingProtocolList = null;
        setSelectedHangingProtocol(null);
      }
      // Waiting threads are woken in both cases, including when no protocols were found.
      itsHPLock.notifyAll(); // notify waiting thread that HPs were retrieved
    }
    // The dialog is shown after the lock is released, so holding itsHPLock never waits on the
    // event thread.
    if (invalidHPDetected) {
      SynthDialog.showMessageDialogInEventThread("One of the hanging protocols has an invalid study which has been removed.",
              "Hanging Protocol Loading Error", JOptionPane.ERROR_MESSAGE, true);
    }
    // The MG workflow and precaching start from here only when partial prior results are in use.
    if (itsWorkflowManager.isPriorPartialResultUsed()) {
      //setup scroll mg if Hangingprotocols and priors have been retrieved
      handleMGWorkflow(false);
      //will setup precaching if HP have been retrieved
      handlePrecaching();
    }
  }

  private void handleMGWorkflow(boolean useSyncCall) {
    StopWatch aStopWatch = new StopWatch("PROFILE: MG study workflow ");
    // The stopwatch is started only when debug logging is on, and lap times are only logged in
    // that case.
    if (itsLogger.isDebugEnabled()) {
      aStopWatch.start();
    }
    if (isScrollMGPriorsSupportConfigured()) {
      itsScrollPriorsMap.loadPriorStudy(useSyncCall);
    }
    if (itsLogger.isDebugEnabled()) {
      itsLogger.debug(aStopWatch.formatLapTime("Done MG study workflow"));
    }
  }

  private void handlePrecaching() {
    StopWatch aStopWatch = new StopWatch("PROFILE: Pre-Caching ");
    if (itsLogger.isDebugEnabled()) {
      aStopWatch.start();
    }
    if (!itsPreCacheDisabled) {

      final ImageCacheManager anImageCacheManager = ImageCacheManager.getInstance();

      // Auto-caching needs the "vw.canautocache" privilege and no jailed images.
      if (!itsJailedImageFlag &&
          PreferenceManager.getInstance().hasPrivilege("vw.canautocache")) {

        final StudyManager studyManager = this;

        // The viewer is added to the cache manager on a daemon thread. This keeps the caller from
        // blocking, and the thread will not keep the JVM alive.
        Runnable aRunnable = new Runnable() {
          @Override
          public void run() {
            anImageCacheManager.addViewer(studyManager);
          }
        };

        Thread addViewerThread = new Thread(aRunnable, "addViewerToImageCacheManager");
        addViewerThread.setDaemon(true);
        addViewerThread.start();
        // The cancel flag has its own lock, separate from itsHPLock and this instance's monitor.
        synchronized(itsCancelCachingLock) {
            itsCancelCaching = false;
        }
      }
    }
    if (itsLogger.isDebugEnabled()) {
      itsLogger.debug (aStopWatch.formatLapTime("Done Pre-caching"));
    }

  }

  /**
   * Execute WebService to search for comparison and hanging protocol information
   * and initialize itsHangingProtocolList.
   *
   * @param thePrimaryStudyModel -- primary study data model.
   * @param theHangingProtocols -- hanging protocols returned by search request.
   * @param theRelevantPriors    -- relevant prior studies.
   * @param theOtherPriors       -- other prior studies.
   * @param theStudyStatusList   -- study statuses returned by search request.
   * @param isResetCurrentProtocolNeeded
   */
  private void loadHpRp(StudyManagerStudyDataModel thePrimaryStudyModel,
                        List<HangingProtocolSummary> theHangingProtocols, List<StudySummary> theRelevantPriors,
                        List<StudySummary> theOtherPriors, List<WorkflowStatusUpdateBean> theStudyStatusList,
                        boolean isResetCurrentProtocolNeeded) throws Exception {
    final StopWatch aStopWatch = new StopWatch("PROFILE: loadHpRp:");
    aStopWatch.start();
    // With no primary model, the method returns before touching itsHangingProtocolList, so the
    // current list and selection stay as they are.
    if (thePrimaryStudyModel == null) {
      itsLogger.debug("Unable to retrieve hanging protocols for null primary study!");
      return;
    }
    // A fresh empty list is passed so getHpRp always has a status list to fill. Callers that pass
    // null do not get the results back.
    if (theStudyStatusList == null) {
      theStudyStatusList = new ArrayList<WorkflowStatusUpdateBean>();
    }
    if (itsLogger.isDebugEnabled()) {
    	itsLogger.debug(aStopWatch.formatLapTime("Before creating  ExamServiceClient"));
    	itsLogger.debug("getComparisionStudies(): create ExamServiceClient");
    }
    ExamServiceClient examClient = WebServiceClientCache.getInstance().
            getExamServiceClient(thePrimaryStudyModel.getStudyLocator().getServerURL());
    if (itsLogger.isDebugEnabled()) {
    	itsLogger.debug(aStopWatch.formatLapTime("After creating  ExamServiceClient"));
    }
    long aTime = 0;
    itsLogger.debug( "getComparisionStudies(): done creating ExamServiceClient" );
    itsLogger.info( "getComparisionStudies(): retrieve hanging protocol information");
    aTime = System.currentTimeMillis();
    PreferenceManager aPrefManager = PreferenceManager.getInstance();
    // Both preferences default to true when they are not set.
    boolean aIncludeUnreadAsComparison = aPrefManager.getPreferenceAsBoolean("includeUnreadAsComparison", true);
    boolean aIncludeNewerThanPrimaryAsComparison = aPrefManager.getPreferenceAsBoolean("includeNewerThenPrimaryAsComparison", true);
    // set the comparison and hanging protocol lists
    if (itsLogger.isDebugEnabled()) {
    	itsLogger.debug(aStopWatch.formatLapTime("Before calling WS(getHpRp)"));
    }
    long wsStartTime = System.nanoTime();
    PriorBuildingRequest aRequest = PriorSearcher.createPriorBuildingRequest(thePrimaryStudyModel.getStudy());
    aRequest.setExtendedSearchResultIncluded(false);
    aRequest.setPriority(2);
    examClient.getHpRp(aRequest, theHangingProtocols, theRelevantPriors,
                          theOtherPriors,theStudyStatusList, aIncludeUnreadAsComparison,
                          aIncludeNewerThanPrimaryAsComparison);
    // Nanoseconds are scaled by 1e-6, so 25,000,000 ns is logged as 25.0ms.
    itsLogger.info("WS Profile:Time taken to get HP RP " + (System.nanoTime() - wsStartTime) * 1.0e-6 + "ms");
    itsLogger.info("loadHrPr:  Relevant Priors = " + (theRelevantPriors == null ? 0 : theRelevantPriors.size()) +
                   "; Other Priors = " + (theOtherPriors == null? 0: theOtherPriors.size()));
    aTime = System.currentTimeMillis() - aTime;
    itsLogger.info( "loadHpRp(): done retrieving hanging protocol information - elapsed time = "
        + aTime + " msec" );

    // A non-empty result replaces the stored list. The selection is cleared only when asked, so
    // the default protocol is chosen on the next open.
    if ((theHangingProtocols != null) && (theHangingProtocols.size() > 0)) {
      synchronized (itsHPLock) {
         itsHangingProtocolList = new ArrayList<HangingProtocolSummary>(theHangingProtocols.size());
         itsHangingProtocolList.addAll(theHangingProtocols);
         if (isResetCurrentProtocolNeeded) {
            //auto setting new HP null to trigger the default HP when first open
            setSelectedHangingProtocol(null);
         }
      }
    } else {
      // An empty or null result always clears both the list and the selection. Unlike
      // setupHangingProtocols, no waiting threads are notified here.
      synchronized (itsHPLock) {
         itsHangingProtocolList = null;
         setSelectedHangingProtocol(null);
      }
    }
    if (itsLogger.isDebugEnabled()) {
    	itsLogger.debug(aStopWatch.formatLapTime("After Creating HP List"));
    }
    itsLogger.debug(aStopWatch.formatTime("Total Time"));
  }

  @Override
  public void instanceLoadingCompleted(final DICOMInstanceLoadingRequest theRequest) {

    // If there is no load handler, the notification is dropped.
    ImageLoadHandler aImageLoadHandler = getImageLoadHandler();
    if (aImageLoadHandler != null) {
      aImageLoadHandler.instanceLoadingCompleted(theRequest);
    }
  }

  @Override
  public void highPriorityLoadingCompleted(final DICOMInstanceLoadingRequest theRequest) {

    // Only demo-file requests mark high-priority loading as complete. Other request types, and
    // studies with no data model, are ignored.
    if (theRequest instanceof DemoFileDICOMInstanceLoadingRequest) {
      Study aStudy = ((DemoFileDICOMInstanceLoadingRequest) theRequest).getStudy();

      StudyManagerStudyDataModel aStudyModel = getStudyDataModel(aStudy.getStudyInstanceUID());

      if (aStudyModel != null) {
        aStudyModel.setHighPriorityLoadingCompleted(true);
        itsLogger.debug("highPriorityLoadingCompleted notification");
      }
    }
  }

  public String getXMLNodeName() {
    return NODE_NAME;
  }

  /**
   * Is study Final
   *
   * @param theStudyInstanceUID
   */
  public synchronized boolean isStudyFinal(String theStudyInstanceUID) {
    UIWorkflowStatusUpdateBean updateBean = getStatusUpdateBean(theStudyInstanceUID);

    // The literal comes first, so a null initial status gives false.
    return "FI".equals(updateBean.getDimension(0).getInitialStatusID());
  }

  /**
   * Is study Read
   *
   * @param theStudyInstanceUID
   */
  public synchronized boolean isStudyRead(String theStudyInstanceUID) {
    return isStudyRead(theStudyInstanceUID, false);
  }

  /**
   * Is Study is Read
   *
   * @param theStudyInstanceUID
   */
  public synchronized boolean isStudyRead(String theStudyInstanceUID, boolean theReloadStatusBeanFlag) {
    try {
      UIWorkflowStatusUpdateBean aStatusUpdateBean = getStatusUpdateBean(theStudyInstanceUID, theReloadStatusBeanFlag);
      UIStatusDimensionUpdateForm aDiagDimUpdateForm = aStatusUpdateBean.getDiagnosticDimension();
      // A study counts as read when the initial status of the first dimension is at or after "DI"
      // in the diagnostic dimension's order.
      return aDiagDimUpdateForm.isStatusIDAtOrAfterStatusID(aStatusUpdateBean.getDimension(
          0).getInitialStatusID(), "DI");
    } catch (Throwable t) {
      SynthDialog.showMessageDialogInEventThread("Unable to get status for study with studyInstanceUID = " +
          theStudyInstanceUID + "\nPlease contact your PACS Administrator with the Study Instance UID.",
          "Status Status Warning", JOptionPane.WARNING_MESSAGE);
      itsLogger.warn("isStudyRead: unknown exception; studyInstanceUID =" + theStudyInstanceUID, t);
      return false;
    }
  }

  private static synchronized boolean statusesBeforeReadEmpty() {
    return itsDiagnosticStatusesBeforeRead.isEmpty();
  }

  private static synchronized
    void setupStatusesBeforeRead(final List<UIStatusUpdateOption> statusesList,
                                 UIStatusDimensionUpdateForm form) {
    // The set is filled only once, by the first caller that gets a status list. Later calls leave
    // it unchanged.
    if (itsDiagnosticStatusesBeforeRead.isEmpty() && statusesList != null) {
      for (UIStatusUpdateOption option: statusesList) {
        if (form.isStatusIDBeforeStatusID(option.getStatusID(),
                                          "DI")) {
          itsDiagnosticStatusesBeforeRead.add(option.getStatusID());
        }
      }
      // treat 'Unverified' as unread as well
      if (PreferenceManager.getInstance().getPreferenceAsBoolean("considerAllUnverifiedAsUnread", true)) {
        itsDiagnosticStatusesBeforeRead.add("UV");
      }
    }
  }

  private static synchronized boolean isStatusBeforeRead(final String statusId) {
    // Before initialization, use old method
    if (itsDiagnosticStatusesBeforeRead.isEmpty()) {
      itsLogger.warn("Statuses before read not initialized.");
      return (statusId.equals("OR") ||
		      statusId.equals("SC") ||
		      statusId.equals("UR"));
    }
    return (itsDiagnosticStatusesBeforeRead.contains(statusId));
  }

  /**
   * Is Study Status Prior To Read.
   *
   * @param theStudyInstanceUid
   */
  public boolean isStudyStatusSequenceBeforeRead(final String theStudyInstanceUid) {

    boolean isBeforeRead = false;
    String aStatusId;

    StudySynopsis aStudySynopsis = getStudySynopsis(theStudyInstanceUid);
    // The synopsis status is used directly only after the shared set is filled. Otherwise the
    // status bean is fetched so the set can be filled as a side effect.
    if ((aStudySynopsis != null) && (aStudySynopsis.getDiagnosticStatus() != null) &&
        !statusesBeforeReadEmpty()) {
      aStatusId = aStudySynopsis.getDiagnosticStatus();
    } else {
      try {
        UIWorkflowStatusUpdateBean updateBean = getStatusUpdateBean(theStudyInstanceUid);
        UIStatusDimensionUpdateForm aForm = updateBean.getDimension(0);
        // if studySynopsis contains diag status use it (could be updated
        // by WorkflowManager after viewer has been opened - the same data
        // returned by the status bean.
        if ((aStudySynopsis != null) && (aStudySynopsis.getDiagnosticStatus() != null)) {
          aStatusId = aStudySynopsis.getDiagnosticStatus();
        } else {
          aStatusId = aForm.getInitialStatusID();
        }
        setupStatusesBeforeRead(aForm.getStatuses(), aForm);
      } catch (Exception e) {
        SynthDialog.showMessageDialogInEventThread("Error Retrieving Study Status from Server",
                                                   "Study Load Error", JOptionPane.ERROR_MESSAGE);
        itsLogger.warn("getStudyStatusString: unknown exception for retrieving study status for studyInstanceUid: " +
                       theStudyInstanceUid, e);
        aStatusId = null;

        // try to get the status from study synopsis
        if (aStudySynopsis != null) {
          aStatusId = aStudySynopsis.getDiagnosticStatus();
        }
      }
    }
    // When no status is available, the study is reported as not before read.
    if (aStatusId == null) {
      itsLogger.warn("isStudyStatusSequenceBeforeRead: status unavailable for uid " +
                     theStudyInstanceUid);
    } else {
      isBeforeRead = isStatusBeforeRead(aStatusId);
    }
    return isBeforeRead;
  }

  public String getStudyStatusString(String theStudyInstanceUID) {

    return itsLaunchedExamContext.getStudyStatusString(theStudyInstanceUID);
  }

  public UIWorkflowStatusUpdateBean getStatusUpdateBean(String theStudyInstanceUID) {
    return getStatusUpdateBean(theStudyInstanceUID, false);
  }

  public UIWorkflowStatusUpdateBean getStatusUpdateBean(
      String theStudyInstanceUID, boolean theForceReload) {
    return itsLaunchedExamContext.getStatusUpdateBean(new ExamKey(theStudyInstanceUID), theForceReload);
  }

  public synchronized void setContainsV5Annotations(String theStudyInstanceUID,
                                                            boolean theValue) {
    StudyManagerStudyDataModel aModel = getStudyDataModel(theStudyInstanceUID);

    if (aModel == null) {
      itsLogger.error("setContainsV5Annotations: unable to retrieve StudyManagerStudyDataModel for study" +
          " with UID " + theStudyInstanceUID, new Exception("Exception generated to capture stack trace"));
      return;
    }

    aModel.setContainsV5Annotations(theValue);
  }

  public synchronized void setContainsV5KeyImages(String theStudyInstanceUID,
                                                          boolean theValue) {
    StudyManagerStudyDataModel aModel = getStudyDataModel(theStudyInstanceUID);

    if (aModel == null) {
      // Logged with its stack trace, not thrown; the flag is simply not set.
      Exception anException = new IllegalStateException("Unable to retrieve StudyManagerStudyDataModel for study.");
      itsLogger.error("setContainsV5KeyImages: unable to retrieve StudyManagerStudyDataModel for study" +
          " with UID " + theStudyInstanceUID, anException);
    } else {
      aModel.setContainsV5KeyImages(theValue);
    }
  }

  public synchronized void setConvertedAnnotationsNew(String theStudyInstanceUID) {
    StudyManagerStudyDataModel aModel = getStudyDataModel(theStudyInstanceUID);

    if (aModel == null) {
      itsLogger.warn("setConvertedAnnotationsNew: unable to retrieve StudyManagerStudyDataModel for study" +
          " with UID " + theStudyInstanceUID, new Exception("Exception generated to capture stack trace"));
      return;
    }

    // Only studies whose model holds V5 annotations are marked; all others are left unchanged.
    if (aModel.containsV5Annotations()) {
      StudyIPS anAnnotationsStudyIPS = getStudyIPS(theStudyInstanceUID);
      if (anAnnotationsStudyIPS != null) {
        // A reference on the StudyIPS is taken before its change flags are set.
        anAnnotationsStudyIPS.grabInstance(); // ref-counted wrapper increase
        anAnnotationsStudyIPS.setAnnotationsChanged(true);
        anAnnotationsStudyIPS.setSpineAnnotationsChanged(true);
        aModel.setAnnotationsNewFlag(true);
        aModel.setSpineLabelsNewFlag(true);
      } else {
        itsLogger.warn("setConvertedAnnotationsNew: encountered null StudyIPS.");
      }
    }
  }

  public synchronized void setConvertedKeyImagesChanged(String theStudyInstanceUID) {

    // A study without a key image manager is skipped.
    KeyImageManager aStudyKeyImageManager = getExisitingKeyImageManager(theStudyInstanceUID);
    if (aStudyKeyImageManager == null) {
      return;
    }
   aStudyKeyImageManager.setKeyImageChanged();
  }

  public synchronized void setAnnotationsNewFlag(String theStudyInstanceUID) {
    // Precondition: a data model must already exist for this UID, because it is used without a
    // null check.
    StudyManagerStudyDataModel aStudyDataModel = getStudyDataModel(theStudyInstanceUID);

    aStudyDataModel.setAnnotationsNewFlag(true);
    // regenerate key image for the study
    // so that annotations will be written along with key images.
    setConvertedKeyImagesChanged(theStudyInstanceUID);
    if (itsLogger.isDebugEnabled()) {
      itsLogger.debug("setAnnotationsNewFlag: " + theStudyInstanceUID);
    }
  }

    /** Action to be done at various steps of displaying info on title bar. */
    public static interface TitleLoadedAction
    {
        /** Executes code to load title and updates ui.
         * @param theTitle - title to display
         */
        public void titleLoaded(final String theTitle);
    }

    /**
     * To find out if annotations are new for a particular study
     * @param theStudyInstanceUID
     * @return a boolean which indicates if annotations are new or not for a particular study
     */
    public synchronized boolean isAnnotationsNew(String theStudyInstanceUID) {
    	// The study's data model must exist, because it is dereferenced without a null check.
    	StudyManagerStudyDataModel aStudyDataModel = getStudyDataModel(theStudyInstanceUID);
    	return aStudyDataModel.isAnnotationsNewFlag();

    }

    /**
     * Sets the annotation moved flag for a study
     * @param theStudyInstanceUID study uid
     */
     public synchronized void setAnnotationsMovedFlag(String theStudyInstanceUID) {
        StudyManagerStudyDataModel aStudyDataModel = getStudyDataModel(theStudyInstanceUID);
        aStudyDataModel.setAnnotationsMovedFlag(true);
        // Any annotation or spine label change also marks the converted key images of the study as
        // changed.
        setConvertedKeyImagesChanged(theStudyInstanceUID);
        if (itsLogger.isDebugEnabled()) {
            itsLogger.debug("setAnnotationsMovedFlag: " + theStudyInstanceUID);
        }
    }

    /**
     * To find out if annotation is moved for a particular study
     *
     * @param theStudyInstanceUID
     * @return a boolean which indicates if annotations are moved or not for a particular study
     */
     public synchronized boolean isAnnotationsMoved(String theStudyInstanceUID) {
    	StudyManagerStudyDataModel aStudyDataModel = getStudyDataModel(theStudyInstanceUID);
        return aStudyDataModel.isAnnotationsMovedFlag();
    }

    /**
     * Sets the annotations deleted flag for a study
     *
     * @param theStudyInstanceUID
     */
     public synchronized void setAnnotationsDeletedFlag(String theStudyInstanceUID) {
        StudyManagerStudyDataModel aStudyDataModel = getStudyDataModel(theStudyInstanceUID);
        aStudyDataModel.setAnnotationsDeletedFlag(true);
        setConvertedKeyImagesChanged(theStudyInstanceUID);
        if (itsLogger.isDebugEnabled()) {
            itsLogger.debug("setAnnotationsDeletedFlag: " + theStudyInstanceUID);
        }
    }

    /**
     * To find out if annotation is deleted for a particular study
     * @param theStudyInstanceUID
     * @return a boolean which indicates if annotations are deleted or not for a particular study
     */
     public synchronized boolean isAnnotationsDeleted(String theStudyInstanceUID) {
    	StudyManagerStudyDataModel aStudyDataModel = getStudyDataModel(theStudyInstanceUID);
        return aStudyDataModel.isAnnotationsDeletedFlag();
    }

    /**
     * To set spine labels new flag
     * @param theStudyInstanceUID
     */
     public synchronized void setSpineLabelsNewFlag(String theStudyInstanceUID) {
        StudyManagerStudyDataModel aStudyDataModel = getStudyDataModel(theStudyInstanceUID);
        aStudyDataModel.setSpineLabelsNewFlag(true);
        setConvertedKeyImagesChanged(theStudyInstanceUID);
        if (itsLogger.isDebugEnabled()) {
            itsLogger.debug("setSpineLabelsNewFlag: " + theStudyInstanceUID);
        }
    }

    /**
     * To find out if spine labels is new for a particular study
     * @param theStudyInstanceUID
     * @return a boolean which indicates if spine lebels are new or not for a particular study
     */
     public synchronized boolean isSpineLabelsNew(String theStudyInstanceUID) {
        StudyManagerStudyDataModel aStudyDataModel = getStudyDataModel(theStudyInstanceUID);
        return aStudyDataModel.isSpineLabelsNewFlag();
    }

    /**
     * To set spine labels modified flag
     * @param theStudyInstanceUID
     */
     public synchronized void setSpineLabelsModifiedFlag(String theStudyInstanceUID) {
        StudyManagerStudyDataModel aStudyDataModel = getStudyDataModel(theStudyInstanceUID);
        aStudyDataModel.setSpineLabelsModifiedFlag(true);
        setConvertedKeyImagesChanged(theStudyInstanceUID);
        if (itsLogger.isDebugEnabled()) {
            itsLogger.debug("setSpineLabelsModifiedFlag: " + theStudyInstanceUID);
        }
    }

    /**
     * To find out if spine labels is modified for a particular study
     * @param theStudyInstanceUID
     * @return a boolean which indicates if spine labels are modified or not for a particular study
     */
     public synchronized boolean isSpineLabelsModified(String theStudyInstanceUID) {
        StudyManagerStudyDataModel aStudyDataModel = getStudyDataModel(theStudyInstanceUID);
        return aStudyDataModel.isSpineLabelsModifiedFlag();
    }

    /**
     * To find out if spine labels is deleted for a particular study
     * @param theStudyInstanceUID
     * @return a boolean which indicates if spine labels are deleted or not for a particular study
     */
     public synchronized boolean isSpineLabelsDeleted(String theStudyInstanceUID) {
        StudyManagerStudyDataModel aStudyDataModel = getStudyDataModel(theStudyInstanceUID);
        return aStudyDataModel.isSpineLabelsDeletedFlag();
    }

    /**
     * Indicate whether or not the specified study contains V5 annotations.
     *
     * @param theStudyInstanceUID the study UID of the desired study
     *
     * @return true if the study data model reports V5 annotations; false otherwise
     *         (including if the specified study is not currently loaded in this viewer)
     */
    public synchronized boolean containsV5Annotations(String theStudyInstanceUID) {
		StudyManagerStudyDataModel aModel = getStudyDataModel(theStudyInstanceUID);

    	if (aModel == null) {

    	    // The new Exception only records the caller's stack in the log. Nothing is thrown, and
    	    // false is returned.
    	    itsLogger.error("containsV5Annotations: unable to retrieve StudyManagerStudyDataModel "
    	    		      + "for study with UID " + theStudyInstanceUID, new Exception("Exception generated to capture stack trace"));

    	    return false;
    	}

    	return aModel.containsV5Annotations();
    }

    /**
     * Indicate whether or not the specified study contains V5 key images.
     *
     * @param theStudyInstanceUID the study UID of the desired study
     *
     * @return true if the study data model reports V5 key images; false otherwise
     *         (including if the specified study is not currently loaded in this viewer)
     */
    public synchronized boolean containsV5KeyImages(String theStudyInstanceUID) {
    	StudyManagerStudyDataModel aModel = getStudyDataModel(theStudyInstanceUID);

    	if (aModel == null) {

    	    itsLogger.error("containsV5KeyImages: unable to retrieve StudyManagerStudyDataModel "
    	    		      + "for study with UID " + theStudyInstanceUID, new Exception("Exception generated to capture stack trace"));

    	    return false;
    	}

    	return aModel.containsV5KeyImages();
    }

    /**
     * Get status of all statues dimensions
     *
     * @param theStudyInstanceUID - the study UID of the desired study
     * @return - list of all status dimensions for the study, or null if they can't be retrieved
     */
    private synchronized List<UIStatusDimensionUpdateForm> getStatusesForAllDimensions(String theStudyInstanceUID){

        List<UIStatusDimensionUpdateForm> aDimList = null;
        StudyManagerStudyDataModel aModel = getStudyDataModel(theStudyInstanceUID);

        if (aModel == null) {

            itsLogger.info("getStatusesForAllDimensions: unable to retrieve StudyManagerStudyDataModel " +
                    "for study with UID " + theStudyInstanceUID);


        }else {
            UIWorkflowStatusUpdateBean aStatusBean = getStatusUpdateBean(theStudyInstanceUID);
            // The bean is first requested with the one-argument call. If it is missing or has no
            // dimensions, the two-argument call is tried once with true.
            if (aStatusBean == null || aStatusBean.getDimensions() == null ){
                aStatusBean = getStatusUpdateBean(theStudyInstanceUID, true);
            }
            if ( aStatusBean == null || aStatusBean.getDimensions() == null ){
                itsLogger.error("getStatusesForAllDimensions: unable to retrieve study status for study: " + theStudyInstanceUID);
            }else{
                aDimList = aStatusBean.getDimensions();
            }
        }
        return aDimList;
    }

    /**
     * Get status of all statues dimensions as a Map
     *
     * @return - map of all statuses dimensions(key) and associated status values for primary locator
     */
    public synchronized Map<String,List<String>> getStatusesForAllDimensionsInStrings() {
        // Only the primary study is consulted.
        List<UIStatusDimensionUpdateForm> aDimList = getStatusesForAllDimensions(this.getPrimaryStudyUID());
        if ( aDimList != null && !aDimList.isEmpty() ) {
            Map<String, List<String>> aMap = new HashMap<>(aDimList.size());
            for (UIStatusDimensionUpdateForm aDim : aDimList) {
                List<UIStatusUpdateOption> aStatusOptionList = aDim.getStatuses();
                List<String> aStatusList = new ArrayList<>(aStatusOptionList.size());
                for(UIStatusUpdateOption anOption : aStatusOptionList){
                    // Keys are "dimID_name" and values are "statusID_displayName". For example,
                    // dimension 2 named Read with status 5 Final gives key "2_Read" containing
                    // "5_Final".
                    aStatusList.add(anOption.getStatusID() + "_" + anOption.getDisplayName());
                }
                aMap.put(aDim.getDimID() + "_" + aDim.getName(), aStatusList);
            }
            return aMap;
        }else{
            if (itsLogger.isInfoEnabled()){
                itsLogger.info("Unable to retrieve statuses for all dimensions");
            }
            // Returns null, not an empty map, when no dimensions are found.
            return null;
        }
    }

    public synchronized  String getBaseUrl(){

    	// Once a server URL is cached it is returned without rechecking the primary study. A null
    	// result is not cached, so it is recomputed on the next call.
    	if( itsBaseURL != null){
    		return itsBaseURL;
    	}
    	String primaryStudyUID = getPrimaryStudyUID();
    	if (primaryStudyUID == null || getPrimaryStudy() == null || getStudyLocator(primaryStudyUID).isFileURL()) {
    		return null;
    	} else {
    		itsBaseURL = getStudyLocator(primaryStudyUID).getServerURL();
    		return itsBaseURL;
    	}

    }

    /**
     * Checks whether the current user may change the lock state of a study: either the study
     * is not locked or the lock is held by the current user.
     *
     * @param theStudyUID the study UID
     * @return true if the lock state may be changed
     */
    public synchronized boolean isAllowedToChangeLockState(String theStudyUID) {
    	try {
    		// Studies with no locator or with a file URL are local and can never be changed here.
    		if (getStudyLocator(theStudyUID) == null || getStudyLocator(theStudyUID).isFileURL()) {
    			itsLogger.warn("isAllowedToChangeLockState: should not be invoking this call with a local study");
    			itsLogger.warn("isAllowedToChangeLockState: possible unknwon error");
    			return false;
    		}
    		// Defaults to true, so a study with no locking user is treated as changeable.
    		boolean currentUserHasLock = true;
    		StudySynopsis aStudySynopsis = getStudySynopsis(theStudyUID);
    		String aLockedStatus = aStudySynopsis.getLockedStatus();
    		String aLockedUser = aStudySynopsis.getLockedUser();
    		String primaryStudyUID = getPrimaryStudyUID();
    		if (itsLogger.isDebugEnabled()) {
    			itsLogger.debug("user who has lock-> " + (aLockedUser == null ? "nobody" : aLockedUser));
    			itsLogger.debug("currrent user -> " + getStudyLocator(primaryStudyUID).getUsername());
    		}
    		if (aLockedUser != null) {
    			// The lock holder is compared, ignoring case, with the user of the primary study's
    			// locator, not the locator of theStudyUID.
    			currentUserHasLock = aLockedUser.equalsIgnoreCase(getStudyLocator(primaryStudyUID).getUsername());
    		}
    		// Only the status "LO" counts as locked. Any other value, including null, allows the
    		// change.
    		boolean isLocked = "LO".equals(aLockedStatus);
    		return !isLocked || currentUserHasLock;
    	} catch (Throwable t) {
    		SynthDialog.showMessageDialogInEventThread("Error Getting Study Status from Server", "Study Load Error", 0);
    		itsLogger.warn("isAllowedToChangeLockState(): unknown exception - " + theStudyUID, t);
    		return false;
    	}
    }

    private synchronized PatientIDPair getMasterIDForTitle(Study study, TitleLoadedAction action) {

	    // Only the latest title request may update the title. A fetch still pending for an earlier
	    // request is cancelled first.
	    if ( itsMasterIDCallback != null) {
		    itsMasterIDCallback.cancel();
	    }

	    // The callback rebuilds the title once the master ID arrives and hands it to the action.
	    itsMasterIDCallback = new MasterIDFetchUICallback(masterID -> action.titleLoaded(getTitleBarStudyString(study, masterID)));

		// The title is built at once from whatever this returns. Master ID parts are left out
		// while it is null.
		return MasterIDManager.getMasterID(study, itsMasterIDCallback);
    }

    
    /**
     * Not synchronized itself, but the master ID step locks this manager.
     */
    public  String getTitleBarStudyString(Study aStudy, TitleLoadedAction action){
    	
	    PatientIDPair masterID = getMasterIDForTitle(aStudy, action);
	    
	    return getTitleBarStudyString( aStudy,  masterID);
    }

    
    private String getTitleBarStudyString( Study aStudy, PatientIDPair masterID) {
    	
		StringBuilder windowTitle = new StringBuilder();
		boolean localIPIDDelimiter = false;
		// A null study yields an empty title.
		if (null != aStudy) {
			ToolBarButton anAppTitlebarPrefs = PreferenceManager.getInstance().getPreferenceAsToolBarButton("appTitleToolBarItems");
			if (null == anAppTitlebarPrefs) {
				anAppTitlebarPrefs = ToolBarPreferences.getDefaultToolBarButton("appTitleToolBarItems");
			}
			// Determine what info is to be appended to the window title
			ToolBarDescItem[] aToolBarDescItems = anAppTitlebarPrefs.getToolBarDescItems();
	
			// Used when the preference lists no items. The order matters because IPID just before
			// PatientMRN drives the delimiter handling below.
			if (aToolBarDescItems == null) {
				aToolBarDescItems = new ToolBarDescItem[5];
				aToolBarDescItems[0] = new ToolBarDescItem("PatientName", true);
				aToolBarDescItems[1] = new ToolBarDescItem("PatientBirthdate", true);
				aToolBarDescItems[2] = new ToolBarDescItem("PatientSex", true);
				aToolBarDescItems[3] = new ToolBarDescItem("IPID", true);
				aToolBarDescItems[4] = new ToolBarDescItem("PatientMRN", true);
				itsLogger.debug("Title items not in preferences. Use default.");
			}
			
			for (ToolBarDescItem aToolBarDescItem : aToolBarDescItems) {
				boolean aVisible = aToolBarDescItem.getVisible();
				String aField = aToolBarDescItem.getFieldTag();
	
				if (aVisible) {
					String aValue = ClientDisplayUtils.getTextField(aStudy, aField);
					if (aField.equals("PatientMRN")) {
						boolean displayLocalID = MasterIDManager.getInstance().shouldDisplayLocalID();
						boolean displayMasterID = MasterIDManager.getInstance().shouldDisplayMasterID();
						boolean displayMasterIPID = MasterIDManager.getInstance().shouldDisplayMasterIPID();
													
						if (displayLocalID) {
							if (ClientDisplayUtils.isPatientBannerToBeFormatted()) {
								windowTitle.append(ClientDisplayUtils.getLabel("Patient.LocalID")).append(" ");
							}
							windowTitle.append(aValue);
						}
						// The master ID parts need a fetched master ID. Each part is preceded by a
						// GAP field only when an earlier part of this item may have been appended.
						if (displayMasterIPID && masterID != null) {							
							if (displayLocalID) {
								windowTitle.append(ClientDisplayUtils.getTextField(aStudy, "GAP"));
							}
							if (ClientDisplayUtils.isPatientBannerToBeFormatted()) {
								windowTitle.append(ClientDisplayUtils.getLabel("Patient.MasterIPID")).append(" ");
							}
							windowTitle.append(masterID.getIpid());
						}
						if (displayMasterID && masterID != null) {
							
							if (displayLocalID || displayMasterIPID) {					
								windowTitle.append(ClientDisplayUtils.getTextField(aStudy, "GAP"));
							}
							windowTitle.append(ClientDisplayUtils.getMasterMRNDetail(masterID.getPid(), true));
						}	
					} else if (aField.equals("IPID")) {
						boolean displayLocalID = MasterIDManager.getInstance().shouldDisplayLocalID();
						if (displayLocalID) {
							if (ClientDisplayUtils.isPatientBannerToBeFormatted()) {
								windowTitle.append(ClientDisplayUtils.getLabel("Patient.LocalIPID")).append(" ");
							}
							windowTitle.append(aValue);
						} else {
							localIPIDDelimiter = true;
						}
					}
					else if (localIPIDDelimiter) {
						localIPIDDelimiter = false;
					}				
					else {
						windowTitle.append(aValue);
					}	
				}
			}
		}
		return windowTitle.toString();
	}


    /**
     * Get the list of new DICOM instances (from the specified current study) that were not created or modified
     * by the viewer.
     *
     * @param theOriginalStudy the original study from which these DICOM instances were loaded.
     * @param theUpdatedStudy the new study from which these DICOM instances are loaded- this should be the same
     * 				   as theOriginalStudy, but with the new or modified DICOM instances added to the study.
     * @param theTransferredImageSOPInstanceUIDs the SOP instance uids of instances originated from the viewer itself
     * @param theCurrentStudyDeletedInstances the SOP instance uids of instances deleted from the current study
     * @return the new DICOM instances not stored by the viewer
     */
    static List<DICOMInstance> getNewDICOMInstancesNotStoredByUs(Study theOriginalStudy, Study theUpdatedStudy, LinkedHashSet<String> theTransferredImageSOPInstanceUIDs,
    															 List<String> theCurrentStudyDeletedInstances) {
        LinkedList<DICOMInstance> aReturn = new LinkedList<DICOMInstance>();
        // Sized so that the default 0.75 load factor holds all image UIDs without a rehash. For
        // example, 30 images give (30 + 3) * 4 / 3 = 44 buckets, and 44 * 0.75 = 33, which covers
        // 30 entries. Non-image instances may still trigger growth.
        HashSet<String> anOriginalStudyInstanceSet = new HashSet<String>((theOriginalStudy.getNumStudyImages() + 3) * 4 / 3);

        //Put all original SOP Instance UIDs in a set
        SortableArrayList<Series> aSeriesList = theOriginalStudy.getSeriesList();
        for (Series aSeries : aSeriesList) {
            SortableArrayList<Image> anImageList = aSeries.getImageList();
            for (Image anImage : anImageList) {
                anOriginalStudyInstanceSet.add(anImage.getSOPInstanceUID());
            }
            SortableArrayList<DICOMInstance> anInstanceList = aSeries.getNonImageInstanceList();
            for (DICOMInstance anInstance : anInstanceList) {
                anOriginalStudyInstanceSet.add(anInstance.getSOPInstanceUID());
            }
        }

        // Non-image series are collected too, so instances moved between series kinds are not
        // reported as new.
        aSeriesList = theOriginalStudy.getNonImageSeriesList();
        for (Series aSeries : aSeriesList) {
            SortableArrayList<Image> anImageList = aSeries.getImageList();
            for (Image anImage : anImageList) {
                anOriginalStudyInstanceSet.add(anImage.getSOPInstanceUID());
            }
            SortableArrayList<DICOMInstance> anInstanceList = aSeries.getNonImageInstanceList();
            for (DICOMInstance anInstance : anInstanceList) {
                anOriginalStudyInstanceSet.add(anInstance.getSOPInstanceUID());
            }
        }

        //Go through the current SOP instance UIDs to find SOP instance UIDs not in the original set not generated by the viewer
        aSeriesList = theUpdatedStudy.getSeriesList();
        for (Series aSeries : aSeriesList) {
            SortableArrayList<Image> anImageList = aSeries.getImageList();
            for (Image anImage : anImageList) {
                String aSOPInstanceUID = anImage.getSOPInstanceUID();
                String aServerIndependentSOPInstanceUID = anImage.getServerIndependentSOPInstanceUID();
                // An instance is skipped if its SOP instance UID was already in the original
                // study, if it was deleted from the current study, or if it was transferred by the
                // viewer. The transferred check uses the server-independent UID, while the other
                // two checks use the plain SOP instance UID.
                if (anOriginalStudyInstanceSet.contains(aSOPInstanceUID)
                        || theTransferredImageSOPInstanceUIDs.contains(aServerIndependentSOPInstanceUID)
                        || theCurrentStudyDeletedInstances.contains(aSOPInstanceUID)) {
                    //nothing to do
                } else {  // otherwise, this is a new DICOM instance that we should add to the lists
                    aReturn.add(anImage);
                }
            }
            SortableArrayList<DICOMInstance> anInstanceList = aSeries.getNonImageInstanceList();
            for (DICOMInstance anInstance : anInstanceList) {
                String aSOPInstanceUID = anInstance.getSOPInstanceUID();
                String aServerIndependentSOPInstanceUID = anInstance.getServerIndependentSOPInstanceUID();
                if (anOriginalStudyInstanceSet.contains(aSOPInstanceUID)
                        || theTransferredImageSOPInstanceUIDs.contains(aServerIndependentSOPInstanceUID)
                        || theCurrentStudyDeletedInstances.contains(aSOPInstanceUID)) {
                    //nothing to do
                } else {  // otherwise, this is a new DICOM instance that we should add to the lists
                    aReturn.add(anInstance);
                }
            }
        }

        aSeriesList = theUpdatedStudy.getNonImageSeriesList();
        for (Series aSeries : aSeriesList) {
            SortableArrayList<Image> anImageList = aSeries.getImageList();
            for (Image anImage : anImageList) {
                String aSOPInstanceUID = anImage.getSOPInstanceUID();
                String aServerIndependentSOPInstanceUID = anImage.getServerIndependentSOPInstanceUID();
                if (anOriginalStudyInstanceSet.contains(aSOPInstanceUID)
                        || theTransferredImageSOPInstanceUIDs.contains(aServerIndependentSOPInstanceUID)
                        || theCurrentStudyDeletedInstances.contains(aSOPInstanceUID)) {
                    //nothing to do
                } else {
                    aReturn.add(anImage);
                }
            }
            SortableArrayList<DICOMInstance> anInstanceList = aSeries.getNonImageInstanceList();
            for (DICOMInstance anInstance : anInstanceList) {
                String aSOPInstanceUID = anInstance.getSOPInstanceUID();
                String aServerIndependentSOPInstanceUID = anInstance.getServerIndependentSOPInstanceUID();
                String aSOPClassUID = anInstance.getSOPClassUID();
                if (anOriginalStudyInstanceSet.contains(aSOPInstanceUID)
                        || theTransferredImageSOPInstanceUIDs.contains(aServerIndependentSOPInstanceUID)
                        || theCurrentStudyDeletedInstances.contains(aSOPInstanceUID)) {
                    //nothing to do
                } else if (aSOPClassUID.equals("1.2.840.10008.5.1.4.1.1.66.1")
                        || aSOPClassUID.equals("1.2.840.10008.5.1.4.1.1.66.3")) {
                    // instances of these SOP classes are not reported
                } else {
                    aReturn.add(anInstance);
                }
            }

        }
        return aReturn;
    }


    //ImageTransferManager Listener
    @Override
    public void handleEvent(ImageTransferEventObject theEvent) {
    	// Not synchronized. Each transfer event passes its study, SOP instance, patient ID and
    	// accession to addTransferredImage.
    	this.addTransferredImage(theEvent.getStudyInstanceUID(), theEvent.getSOPInstanceUID(), theEvent.getPatinentID(), theEvent.getAccession());
    }

    
    /**
     * Launch an exam from existing workflow manager.
     *
     * @throws InterruptedException
     */

    public void launchExam() throws InterruptedException {

	    // QC editor window models are initialized before anything else in the launch.
	    initWindowModelsForQCEditor();

	    // A fresh launch starts with the patient record not marked as updated.
	    setPatientRecordIsUpdated(false);

  		boolean startPreCaching = false;
    	// When a prior partial result is used, this waits up to 1000 ms on itsHPLock, or less if
    	// notified. The MG workflow is then skipped. wait() must hold the monitor, or
    	// IllegalMonitorStateException is thrown, and an interrupt escapes as
    	// InterruptedException.
    	if (itsWorkflowManager.isPriorPartialResultUsed()) {
			synchronized (itsHPLock) {
				itsHPLock.wait(1000);
			  }
		} else {
			handleMGWorkflow(true);
			startPreCaching = true;
		}
    	
    	// Notify anything subscribed to primary study changes
	    notifyPrimaryStudyChangeListeners(getPrimaryStudy());

        //check if the viewer displays FOV by default
	    ImageViewerContainer continer = getViewerContainer();
	    if (continer != null) {
		    // FOV display defaults to off when the preference is absent.
		    boolean displayFov = PreferenceManager.getInstance().getPreferenceAsBoolean("viewerDefaultsToDisplayFov", false);
		    continer.setDisplayFov(displayFov);
	    }

			handlePrecaching();


		// The 3D background loader starts only in primary reading, for an MG primary study, when
		// the container's 3D server has background loading enabled.
		if(itsWorkflowManager.isInPrimaryReading() && getPrimaryStudy() != null &&
               MammoUtils.isModalityMG(getPrimaryStudy().getSeriesModalities()) &&
               continer != null &&
               continer.getThreeDServer() != null &&
		        continer.getThreeDServer().isBackgroundLoadingEnabled()){
		        // Uses the launched exam context's primary study UID, which must be set.
		        launch3DBackgroundLoaderIfNeeded(itsLaunchedExamContext.getPrimaryStudyUID());
        }
    }

    public void setCDViewerStudySummaryList(ArrayList<StudySummary> theCDViewerStudySummaryList) {
        // The list is stored as given.
        itsCDViewerStudySummaryList = theCDViewerStudySummaryList;
    }

    
    public ArrayList<StudySummary> getCDViewerStudySummaryList() {
        return itsCDViewerStudySummaryList;
    }

    public void publishMarktationXML (List<Marktation> marktationSummaries) {
		// Publishing happens only if a primary study, its locator and a third-party manager for
		// that user are all present. Otherwise it does nothing.
		Study primaryStudy = getPrimaryStudy();
		if(primaryStudy != null) {
			StudyContextPublisher anInstance = StudyContextPublisher.getInstance();
			StudyLocator aStudyLocator = getStudyLocator(primaryStudy.getStudyInstanceUID());
			if(aStudyLocator != null) {
				ThirdPartyIntegrationManager aThirdPartyIntegrationManager = anInstance.getThirdPartyConfiguration(aStudyLocator, aStudyLocator.getUsername());
				if (aThirdPartyIntegrationManager != null) {
					aThirdPartyIntegrationManager.publishMarktationXML(marktationSummaries, aStudyLocator, primaryStudy);
				}
			}
		}
	}

	public Set<Study> getAssociatedStudies() {
		// itsLaunchedExamContext must be set before associated studies or orders are requested.
		return itsLaunchedExamContext.getAssociatedExamsHolder().getAssociatedStudies();
	}

	public Set<SrvReq> getAssociatedOrders() {
		return itsLaunchedExamContext.getAssociatedExamsHolder().getAssociatedOrders();
	}

    /**
     * Returns the List of ImageSet associated with the PrimaryStudy and the
     * Selected Prior
     *
     * @return List
     * @see ScrollMGPriorMap#getScrollableImageSetList(String)
     */
    public List<ImageSet> getScrollImageSetList (String theDescription)
    {
        return itsScrollPriorsMap.getScrollableImageSetList (theDescription);
    }

    /**
     * Checks whether the PairedViewportStackingMode is Enabled.
     *
     * @return boolean
     * @see ScrollMGPriorMap#isPairedViewportStackingMode()
     */
    public boolean isPairedViewportStackingMode ()
    {
        return itsScrollPriorsMap.isPairedViewportStackingMode ();
    }

    /**
     * Switches the Current StackMode of {@link ScrollMGPriorMap}
     *
     * @see ScrollMGPriorMap#switchCurrentStackMode()
     */
    public void switchCurrentStackMode ()
    {
        itsScrollPriorsMap.switchCurrentStackMode ();

    }

    /**
     * Sets the Current StackMode of {@link ScrollMGPriorMap}
     *
     * @param theScrollMode
     *            the {@link ScrollMGPriorMap.ScrollMGMode} to be set.
     * @see ScrollMGPriorMap#setStackMode(ScrollMGPriorMap.ScrollMGMode)
     */
    public void setStackMode (ScrollMGPriorMap.ScrollMGMode theScrollMode)
    {
        itsScrollPriorsMap.setStackMode (theScrollMode);
    }

    /**
     * @return The ImageSets provided by the
     *         {@link ScrollMGPriorMap} for paired viewport scrolling
     * @see ScrollMGPriorMap#getScrollPairedViewportImageSet()
     */
    public ImageSet[] getScrollPairedViewportImageSet ()
    {
        List<ImageSet> anImageSet =
                itsScrollPriorsMap.getScrollPairedViewportImageSet ();
        // The array is sized from the list, so toArray fills it in place.
        return anImageSet.toArray (new ImageSet[anImageSet.size ()]);

    }

    /**
     * Returns the List of Scrollable imageSets among the list of given imageSets
     * List.
     *
     * @param theImageSetList
     * @return List of Scrollable ImageSet
     * @see ScrollMGPriorMap#getScrollableImageSets(List)
     */

    public List<ImageSet> getScrollableImageSets (List<ImageSet> theImageSetList)
    {
        return itsScrollPriorsMap.getScrollableImageSets (theImageSetList);
    }

    /**
     * @param theStudyInstanceUID
     *            the StudyInstance UID of the displayed study to add
     */
    public synchronized void addDisplayedStudyID (
            String theStudyInstanceUID)
    {
        itsDisplayedStudies.add (theStudyInstanceUID);
    }

    /**
     * Increases the priority of the multi-frame image loaders.
     */
    public synchronized void imageLoadRequestProcessed ()
    {
        // The method holds the instance lock. With no multi-frame manager, nothing happens.
        MFRequestsManager anMFRequestsManager = itsImageLoadHandler
                .getMFRequestsManager ();

        if (anMFRequestsManager != null)
        {
            anMFRequestsManager.increaseMFLoadersPriority ();
        }

    }

    /**
     * Add a set of deleted Series and Instance object to a global list
     */
    public void addDeletedInstance (List<?> theDeletedInstanceList)
    {
        // UIDs are gathered into a local list first, so the shared list's lock is held only for
        // the single addAll.
        List<String> deletedInstances = new ArrayList<> ();

        for (Object aObject : theDeletedInstanceList)
        {
            // A Series contributes both its image and its non-image instances. Objects of any
            // other type are ignored.
            if (aObject instanceof Series)
            {
                // add all the sub objects
                Series aSeries = (Series) aObject;

                SortableArrayList<Image> anImageList = aSeries.getImageList ();
                for (Image anImage : anImageList)
                {
                    deletedInstances.add (anImage.getSOPInstanceUID ());
                }

                SortableArrayList<DICOMInstance> anInstanceList =
                        aSeries.getNonImageInstanceList ();
                for (DICOMInstance anInstance : anInstanceList)
                {
                    deletedInstances.add (anInstance.getSOPInstanceUID ());
                }

            }
            else if (aObject instanceof DICOMInstance)
            {
                deletedInstances.add (((DICOMInstance) aObject)
                        .getSOPInstanceUID ());
            }

        }

        // The shared list is guarded by its own monitor. Any reader must synchronize on it too.
        synchronized (itsCurrentStudyDeletedInstances)
        {
            itsCurrentStudyDeletedInstances.addAll (deletedInstances);
        }
    }

    /**
     * Set Selected Foreign Presentation for a particular StudyInstanceUid
     *
     * @param theStudyInstanceUID
     *            the StudyInstanceUid of Foreign Study
     * @param theForeignPresentationUid
     *            Presentation SeriesInstance Uid of Foreign study
     */
    public void addSelectedForeignPresentation (String theStudyInstanceUID,
            String theForeignPresentationUid)
    {
        // A null presentation UID is ignored. The same UID may be added more than once, and each
        // add appends another entry.
        if (theForeignPresentationUid != null)
        {
            synchronized (itsSelectedForeignPresentations)
            {
                List<String> aForeignPresentationUidList =
                        itsSelectedForeignPresentations.computeIfAbsent (
                                theStudyInstanceUID, k -> new ArrayList<> ());
                aForeignPresentationUidList.add (theForeignPresentationUid);
            }
        }
    }

    /**
     * removes Applied Foreign Presentation Series for a particular StudyUid
     *
     * @param theStudyInstanceUID
     *            StudyInstanceUid of the Foreign Study
     * @param thePRSeries
     *            PRSerie Object to be removed
     */
    public void removeSelectedForeignPresentation (
            String theStudyInstanceUID, PRSeries thePRSeries)
    {
        // A missing series or series UID clears every selection for the study rather than removing
        // nothing.
        if (thePRSeries == null
                || thePRSeries.getSeriesInstanceUID () == null)
        {
            removeForeignPresentation (theStudyInstanceUID);
        }
        else
        {
            synchronized (itsSelectedForeignPresentations)
            {
                List<String> aForeignPresentationUidList =
                        itsSelectedForeignPresentations
                                .get (theStudyInstanceUID);
                if (aForeignPresentationUidList != null)
                {
                    // List.remove(Object) drops only the first matching UID. A UID that was added
                    // twice stays selected once.
                    aForeignPresentationUidList
                            .remove (thePRSeries.getSeriesInstanceUID ());
                }
            }
        }
    }

    /**
     * Removes all the Applied Presentation Series for a particular
     * StudyInstanceUid
     */
    public void removeForeignPresentation (
            String theStudyInstanceUID)
    {
        synchronized (itsSelectedForeignPresentations)
        {
            List<String> aForeignPresentationUidList =
                    itsSelectedForeignPresentations.get (theStudyInstanceUID);
            if (aForeignPresentationUidList != null)
            {
                // The list is emptied but its entry stays in the map. After this,
                // getAppliedForeignPresentations returns an empty list instead of null.
                aForeignPresentationUidList.clear ();
            }
        }
    }

    /**
     * Returns the Applied Presentation UIds For a StudyInstanceUID
     *
     * @param theStudyInstanceUID
     *            StudyInstanceUID of Foreign Study
     * @return List of Applied Presentation UIds
     * @see #removeForeignPresentation(String)
     */
    public List<String> getAppliedForeignPresentations (String theStudyInstanceUID)
    {
        synchronized (itsSelectedForeignPresentations)
        {
            if (itsSelectedForeignPresentations.get (theStudyInstanceUID) != null)
            {
                // The unmodifiable view is backed by the stored list, so later adds and removes
                // show through it after the lock is released.
                return Collections
                        .unmodifiableList (itsSelectedForeignPresentations
                                .get (theStudyInstanceUID));
            }
            // Null is returned only for a study that never had a selection, or after
            // clearSelectedForeignPresentations.
            return null;
        }
    }

    /**
     * Removes all the Applied Selected Presentation For Foreign Studies
     * <p>
     *
     * @see #removeForeignPresentation(String)
     */
    public void clearSelectedForeignPresentations ()
    {
        synchronized (itsSelectedForeignPresentations)
        {
            itsSelectedForeignPresentations.clear ();
        }

    }

    /**
     * get the list of presentations of the foreign study applied to the primary
     * study.
     *
     * @param theStudyInstanceUID
     *            the StudyInstance UID of the foreign study.
     * @return list of series corresponding to the presentation state applied to
     *         the primary study.
     */
    public List<PRSeries> getSelectedForeignPresentations (
            String theStudyInstanceUID)
    {
        List<PRSeries> aSelectedForeignPresentationList;
        synchronized (itsSelectedForeignPresentations)
        {

            // The capacity is based on the number of studies in the map and only sizes the list.
            // The result is never null; it is empty when there is no presentation list or
            // selection.
            aSelectedForeignPresentationList =
                    new ArrayList<> (itsSelectedForeignPresentations.size ());
            StudyPresentationSteps aStudyPresentationSteps =
                    getStudyPresentationList (theStudyInstanceUID);
            if (aStudyPresentationSteps != null)
            {
                Map<String, PRSeries> aForeignPresentations =
                        aStudyPresentationSteps.getForeignPresentations ();

                List<String> aSelectedForeignPresentations =
                        itsSelectedForeignPresentations.get (theStudyInstanceUID);
                if (aSelectedForeignPresentations != null)
                {
                    // The result follows the selection order. A selected UID that is missing from
                    // the study's foreign presentations is logged and skipped.
                    for (String aForeignPresentationUid : aSelectedForeignPresentations)
                    {
                        PRSeries aForeignPresentation =
                                aForeignPresentations
                                        .get (aForeignPresentationUid);
                        if (aForeignPresentation != null)
                        {
                            aSelectedForeignPresentationList
                                    .add (aForeignPresentation);
                        }
                        else
                        {
                            itsLogger.warn ("Selected Foreign Presentation "
                                    + aForeignPresentationUid
                                    + " not found in available foreign presentations.");
                        }
                    }
                }
            }
        }
        return aSelectedForeignPresentationList;
    }

    /**
     * Updates the status of the given {@link QCEditorStudy} through the
     * workflow manager.
     *
     * @param theNewStudy
     *            it holds the all changes made to the reports and study info.
     */
    public void updateStudyStatus (QCEditorStudy theNewStudy)
    {
        itsWorkflowManager.updateStudyStatus (theNewStudy);
    }

    /**
     * Returns whether or not the study has any Jailed images.
     * <p>
     * This is a remote call when no study synopsis is available.
     *
     * @param theStudyInstanceUid
     * @return true if has jailed images.
     */
    public boolean isJailedStudy (String theStudyInstanceUid)
    {
        StudySynopsis aStudySynopsis =
                getStudySynopsis (theStudyInstanceUid);

        // The synopsis is preferred. The web service is called only when none is available, using
        // the client cached for the base URL.
        if (aStudySynopsis == null)
        {
            StudyCommentServiceClient aStudyCommentServiceClient =
                    WebServiceClientCache.getInstance ()
                            .getStudyCommentServiceClient (getBaseUrl ());
            return aStudyCommentServiceClient
                    .hasJailedImages (theStudyInstanceUid);
        }
        else
        {
            return aStudySynopsis.getHasJailedImages ();
        }
    }

    /**
     * Closes the exam opened in the QC editor forcefully.
     *
     * @param theReason
     *            Reason of the closing.
     * @return Status of closing.
     */
    public StudyChangeState closeQCEditorForceFully (QCOperationConstants.QCOperationsType theReason)
    {
        return getWorkflowManager ().closeExam (theReason);
    }

    /**
     * If partial results are been used then this method returns true, otherwise
     * false.
     */
    public boolean isPriorPartialResultUsed ()
    {
        return itsWorkflowManager.isPriorPartialResultUsed ();
    }

    public void appendToMGStackIfRequired (boolean theState)
    {
        itsAppendPriorsToMGStack = theState;
    }

    /**
     * Will return true if the viewer preference is set to control if thumbnails
     * should be displayed for comparison studies
     */
    public boolean isShowThumbnailsForComparisonStudies ()
    {
        // The fallback is false, so comparison thumbnails stay hidden unless the preference is
        // set.
        return PreferenceManager.getInstance ().getPreferenceAsBoolean (
                "showThumbnailsForComparisonStudies",
                false);
    }

    /**
     * Will return the maximum number of comparison study thumbnails that should
     * be displayed in the thumbnail panel
     */
    public int getMaximumNumberofComparisonStudyThumbnailsToDisplay ()
    {
        // This is read as a site preference, with 10 passed as the fallback.
        return PreferenceManager.getInstance ().getSitePreferenceAsInt (
                "maximumNumberofComparisonStudyThumbnailsToDisplay",
                10);
    }

    /**
     * Will return the list of comparison study that should be displayed in the
     * thumbnail panel
     */
    public List<String> getComparisonStudiesStudyInstanceUIDsToDisplayInThumbnail (
            String theStudyInstanceUID)
    {
        // Get the maximum number of comparison studies that should displayed in
        // Thumbnail
        int aNumberOfComparisonStudiesToDisplayInThumbnail =
                getMaximumNumberofComparisonStudyThumbnailsToDisplay ();

        List<String[]> aPriorLists = new ArrayList<> ();

        // When a prior is being viewed, the primary study becomes a comparison candidate ahead of
        // the priors.
        if (!isPrimaryStudyInstanceUID (theStudyInstanceUID))
        {
            aPriorLists.add (new String[] { getPrimaryStudyUID () });
        }
        List<String> aComparisonStudyInstanceUIDList = new ArrayList<> ();
        if (!PreferenceManager.getInstance ().getPreferenceAsBoolean (
                "showUnreadThumbnailsFirst", false))
        {
            aPriorLists.addAll (
                    Arrays.asList (
                            new String[][] { getUnreadRelevantPriors (),
                                    getOtherRelevantPriors () }));
            // Filter the comparison studies based on offline status after
            // getting the list of comparison studies to be displayed in the
            // thumbnail panel
            List<StudySynopsis> aComparisonStudyStudySynopsis =
                    new ArrayList<> ();
            for (String[] aPriorList : aPriorLists)
            {
                for (String aStudyInstanceUID : aPriorList)
                {
                    aComparisonStudyStudySynopsis
                            .add (getStudySynopsis (aStudyInstanceUID));
                }
            }
            // sort by study date / time
            Collections.sort (aComparisonStudyStudySynopsis,
                    new StudySorter ());
            // The viewed prior was added among the candidates above and is taken out only after
            // sorting. When the primary study is viewed, nothing is removed.
            if (!isPrimaryStudyInstanceUID (theStudyInstanceUID))
            {
                aComparisonStudyStudySynopsis
                        .remove (getStudySynopsis (theStudyInstanceUID));
            }
            for (StudySynopsis aStudySynopsis : aComparisonStudyStudySynopsis)
            {
                // Only online studies count toward the cap. An offline study is skipped without
                // using up a slot, so later studies can still fill the list.
                if (aComparisonStudyInstanceUIDList
                        .size () >= aNumberOfComparisonStudiesToDisplayInThumbnail)
                    break;
                if (!AvailabilityStatusManager
                        .isOfflineStudy (aStudySynopsis.getStudyInstanceUid ()))
                    aComparisonStudyInstanceUIDList
                            .add (aStudySynopsis.getStudyInstanceUid ());
            }
        }
        else
        {
            // When unread thumbnails come first, the order is kept exactly as listed: the primary
            // study (when a prior is being viewed), then unread relevant, then other relevant.
            // Nothing is sorted.
            aPriorLists.addAll (
                    Arrays.asList (
                            new String[][] { getUnreadRelevantPriors (),
                                    getOtherRelevantPriors () }));

            for (String[] aPriorList : aPriorLists)
            {
                for (String aStudyInstanceUID : aPriorList)
                {
                    // The viewed study is compared case-sensitively here. The foreign-study filter
                    // below and getComparisonStudySynopsis compare ignoring case.
                    if (isPrimaryStudyInstanceUID (theStudyInstanceUID)
                            || !aStudyInstanceUID.equals (theStudyInstanceUID))
                    {
                        if (aComparisonStudyInstanceUIDList
                                .size () >= aNumberOfComparisonStudiesToDisplayInThumbnail)
                        {
                            // This break only leaves the inner loop. Each later prior list then
                            // breaks on its first element, so the cap still holds.
                            break;
                        }
                        if (!AvailabilityStatusManager
                                .isOfflineStudy (aStudyInstanceUID))
                        {
                            aComparisonStudyInstanceUIDList
                                    .add (aStudyInstanceUID);
                        }
                    }
                }
            }
        }
        // Add foreign studies.
        for (String aStudyInstanceUID : getForeignStudyInstanceUids ())
        {
            if (!aStudyInstanceUID.equalsIgnoreCase (theStudyInstanceUID)
                    && !AvailabilityStatusManager
                            .isOfflineStudy (aStudyInstanceUID))
                aComparisonStudyInstanceUIDList.add (aStudyInstanceUID);
        }
        return aComparisonStudyInstanceUIDList;
    }

    public boolean isAllComparisonStudyHasNotDisplayedInThumbnail (
            boolean canLoadNonRelevantPriors)
    {
        int priorsCount = 0;
        if (canLoadNonRelevantPriors)
        {
            priorsCount =
                    getOtherNonRelevantPriors ().length
                            + getUnreadNonRelevantPriors ().length
                            + getOtherRelevantPriors ().length
                            + getUnreadRelevantPriors ().length
                            + getForeignStudyInstanceUids ().length;
        }
        else
        {
            priorsCount += getOtherRelevantPriors ().length
                    + getUnreadRelevantPriors ().length
                    + getForeignStudyInstanceUids ().length;
        }

        // If the comparison studies are more than the number of comparison
        // studies to be displayed in thumbnail.
        boolean aStatus =
                getMaximumNumberofComparisonStudyThumbnailsToDisplay () < priorsCount;

        if (!aStatus)
        {
            List<String[]> aPriorLists = null;
            if (canLoadNonRelevantPriors)
            {
                aPriorLists =
                        Arrays.asList (
                                new String[][] { getOtherNonRelevantPriors (),
                                        getUnreadNonRelevantPriors (),
                                        getOtherRelevantPriors (),
                                        getUnreadRelevantPriors (),
                                        getForeignStudyInstanceUids () });
            }
            else
            {
                aPriorLists =
                        Arrays.asList (
                                new String[][] {
                                        getOtherRelevantPriors (),
                                        getUnreadRelevantPriors (),
                                        getForeignStudyInstanceUids () });
            }
            // If any of the comparison studies is offline, it is not
            // displayed in the thumbnail panel, so set 'aStatus' to true.
            if (aPriorLists != null)
            {
                for (String[] aPriorList : aPriorLists)
                {
                    // Null prior arrays are skipped in this pass.
                    if (aPriorList != null)
                    {
                        for (String aStudyInstanceUID : aPriorList)
                        {
                            // Even when the count fits, a single offline study means not all of
                            // them can appear, so the result becomes true. The break leaves only
                            // the inner loop, and the outer loop cannot change the result after
                            // that.
                            if (AvailabilityStatusManager
                                    .isOfflineStudy (aStudyInstanceUID))
                            {
                                aStatus = true;
                                break;
                            }
                        }
                    }
                }
            }

        }
        return aStatus;
    }

    public int getOrderOfComparisonStudyToDisplayInThumbnail (
            String theStudyInstanceUID,
            Set<String> theDisplayedStudyInstanceUIDs, String suid,
            boolean canLoadNonRelevantPriors)
    {

        int aThumbnailIndex = 0;
        List<StudySynopsis> aComparisonStudyStudySynopsis = new ArrayList<> ();
        String[] otherNonRelevantPriors;
        String[] nonRelevantUnreadPriors;
        // When non-relevant priors may not be loaded, empty arrays stand in, so the loaders need
        // no null checks.
        if (canLoadNonRelevantPriors)
        {
            otherNonRelevantPriors = getOtherNonRelevantPriors ();
            nonRelevantUnreadPriors = getUnreadNonRelevantPriors ();
        }
        else
        {
            nonRelevantUnreadPriors = EMPTY_STRING_ARRAY;
            otherNonRelevantPriors = EMPTY_STRING_ARRAY;
        }
        // Both loaders must build the same order the thumbnail panel uses, or the returned index
        // will point at the wrong thumbnail.
        if (PreferenceManager.getInstance ().getPreferenceAsBoolean (
                "showUnreadThumbnailsFirst",
                false))
        {
            loadStudySynopsisForUnreadThumbnailsFirst (suid,
                    otherNonRelevantPriors, nonRelevantUnreadPriors,
                    aComparisonStudyStudySynopsis);
        }
        else
        {
            loadStudySynopsisForComparisonThumbnails (suid,
                    otherNonRelevantPriors, nonRelevantUnreadPriors,
                    aComparisonStudyStudySynopsis);
        }
        // Add foreign studies.
        for (String aStudyInstanceUID : getForeignStudyInstanceUids ())
        {
            if (!suid.equals (aStudyInstanceUID))
            {
                aComparisonStudyStudySynopsis
                        .add (getStudySynopsis (aStudyInstanceUID));
            }
        }

        for (StudySynopsis aStudySynopsis : aComparisonStudyStudySynopsis)
        {
            if (theDisplayedStudyInstanceUIDs
                    .contains (aStudySynopsis.getStudyInstanceUid ()))
            {
                if (!AvailabilityStatusManager.isOfflineStudy (
                        aStudySynopsis.getStudyInstanceUid ()))
                {
                    aThumbnailIndex++;
                    if (aStudySynopsis.getStudyInstanceUid ()
                            .equals (theStudyInstanceUID))
                    {
                        // The result is the one-based position of the study among those that are
                        // both in theDisplayedStudyInstanceUIDs and online, in thumbnail order.
                        // For example, with displayed online studies A, B and C, asking for B
                        // gives 2. A study that is not found gives the count of such studies, here
                        // 3, rather than a sentinel value.
                        return aThumbnailIndex;
                    }
                }
            }
        }
        return aThumbnailIndex;
    }

    private void loadStudySynopsisForComparisonThumbnails (String suid,
            String[] otherNonRelevantPriors,
            String[] nonRelevantUnreadPriors,
            List<StudySynopsis> comparisonStudyStudySynopsis)
    {

        boolean includePrimaryStudyAsPrior = !isPrimaryStudyInstanceUID (suid);
        // With chronological ordering, relevant and non-relevant priors form one sorted list.
        // Otherwise relevant priors come first as their own sorted group, then non-relevant ones.
        // The primary study goes only into the first group so that it appears once.
        if (PreferenceManager.getInstance ().getPreferenceAsBoolean (
                "orderPriorsChronologically",
                true))
        {
            comparisonStudyStudySynopsis.addAll (getComparisonStudySynopsis (
                    suid,
                    Arrays.asList (
                            new String[][] { getUnreadRelevantPriors (),
                                    getOtherRelevantPriors (),
                                    nonRelevantUnreadPriors,
                                    otherNonRelevantPriors }),
                    true, includePrimaryStudyAsPrior));
        }
        else
        {
            comparisonStudyStudySynopsis.addAll (getComparisonStudySynopsis (
                    suid,
                    Arrays.asList (
                            new String[][] { getUnreadRelevantPriors (),
                                    getOtherRelevantPriors () }),
                    true, includePrimaryStudyAsPrior));

            comparisonStudyStudySynopsis.addAll (getComparisonStudySynopsis (
                    suid,
                    Arrays.asList (
                            new String[][] { nonRelevantUnreadPriors,
                                    otherNonRelevantPriors }),
                    true, false));
        }
    }

    private void loadStudySynopsisForUnreadThumbnailsFirst (String suid,
            String[] otherNonRelevantPriors,
            String[] nonRelevantUnreadPriors,
            List<StudySynopsis> comparisonStudyStudySynopsis)
    {
        boolean includePrimaryStudyAsPrior = !isPrimaryStudyInstanceUID (suid);

        // With chronological ordering, all unread priors form one sorted group ahead of the read
        // ones. Otherwise a single unsorted list keeps the order unread relevant, unread
        // non-relevant, other relevant, other non-relevant.
        if (PreferenceManager.getInstance ().getPreferenceAsBoolean (
                "orderPriorsChronologically",
                true))
        {
            comparisonStudyStudySynopsis.addAll (getComparisonStudySynopsis (
                    suid,
                    Arrays.asList (
                            new String[][] { getUnreadRelevantPriors (),
                                    nonRelevantUnreadPriors }),
                    true, includePrimaryStudyAsPrior));

            comparisonStudyStudySynopsis.addAll (getComparisonStudySynopsis (
                    suid,
                    Arrays.asList (
                            new String[][] { getOtherRelevantPriors (),
                                    otherNonRelevantPriors }),
                    true, false));
        }
        else
        {
            comparisonStudyStudySynopsis.addAll (getComparisonStudySynopsis (
                    suid,
                    Arrays.asList (
                            new String[][] { getUnreadRelevantPriors (),
                                    nonRelevantUnreadPriors,
                                    getOtherRelevantPriors (),
                                    otherNonRelevantPriors }),
                    false, includePrimaryStudyAsPrior));
        }

    }

    /**
     * The primary study is prepended when requested, and suid is left out ignoring case. Sorting,
     * when asked, is applied to the whole combined list, so group order survives only across
     * separate calls.
     */
    private List<StudySynopsis> getComparisonStudySynopsis (String suid,
            List<String[]> aPriorLists, boolean isSortList,
            boolean includePrimaryStudyAsPrior)
    {
        List<String[]> priorLists = new ArrayList<> ();
        List<StudySynopsis> comparisonStudySynopsis = new ArrayList<> ();
        if (includePrimaryStudyAsPrior)
        {
            priorLists.add (new String[] { getPrimaryStudyUID () });
        }
        priorLists.addAll (aPriorLists);
        for (String[] aPriorList : priorLists)
        {
            for (String aStudyInstanceUID : aPriorList)
            {
                if (!suid.equalsIgnoreCase (aStudyInstanceUID))
                {
                    // A null synopsis from getStudySynopsis is added as is.
                    comparisonStudySynopsis
                            .add (getStudySynopsis (aStudyInstanceUID));
                }

            }
        }
        if (isSortList)
        {
            // sort by study date / time
            Collections.sort (comparisonStudySynopsis, new StudySorter ());
        }
        return comparisonStudySynopsis;

    }

    public static void queueForKeyImageSending (
            String theStudyInstanceUID, String theDestination)
    {
        // Both arguments must be non-empty. Otherwise the request is logged at info level and
        // dropped.
        if (StringUtils.isNullOrEmpty(theStudyInstanceUID))
        {
            itsLogger.info ("Unable to place a dicom send key image request as theStudyInstanceUID parameter is invalid ");
            return;
        }
        if (StringUtils.isNullOrEmpty (theDestination))
        {
            itsLogger.info ("Unable to place a dicom send key image request as thetarget parameter is invalid ");
            return;
        }
        // The set is static, so this lock spans every StudyManager instance.
        synchronized (itsEntriesForKeyImageSending)
        {
            itsEntriesForKeyImageSending
                    .add (new KeyImageManager.SendKeyImagesInfo (theStudyInstanceUID,
                            theDestination));
        }
    }

    private void registerStudyInfo (final StudyInfo theStudyInfo)
    {
        itsImageLoadHandler.registerStudyInfo (theStudyInfo);
    }

    private void unRegisterStudyInfo (StudyInfo theStudyInfo)
    {
        itsImageLoadHandler.unregisterStudyInfo (theStudyInfo);
    }

    /**
     * it unregisters the given instance LoadImageListener request.
     *
     * @param theImage
     *            image associated with the request
     * @param theFrameNumber
     *            frame number associated with the request
     * @param theRequestListener
     *            request to be unregistered.
     */
    public void unregisterMFLoadRequestListener (Image theImage,
            int theFrameNumber, ImageRequestListener theRequestListener)
    {
        MFRequestsManager anMFRequestsManager = getImageLoadHandler ()
                .getMFRequestsManager ();

        // With no multi-frame manager, there is nothing to unregister.
        if (anMFRequestsManager != null)
        {
            anMFRequestsManager.unregisterLoadRequestListener (theImage,
                    theFrameNumber, theRequestListener);
        }
    }

    private void launch3DBackgroundLoaderIfNeeded(String theStudyInstanceUID)
    {
        // A null or empty UID returns at once, before any image sets are looked up.
        if (StringUtils.isNullOrEmpty(theStudyInstanceUID)) {return;}

        ImageSet[] imageSets = getImageSets(theStudyInstanceUID);
        if (imageSets == null || imageSets.length == 0)
            return;

        String aCacheRoot = null;
        try
        {
            aCacheRoot = TorvodorApplicationDirectoryLocator.getImageCachePathFile().getAbsolutePath();
        }
        catch (FileNotFoundException fnf)
        {
           // When the image cache directory cannot be found, no cached files can be checked. No 3D
           // context is started and nothing is logged.
           return;
        }
        itsLogger.info("launch3DBackgroundLoaderIfNeeded iteration on image sets started");
        StudyLocator aStudyLocator = getStudyLocator(theStudyInstanceUID);
        for (ImageSet anImageSet : imageSets)
        {
            if (anImageSet.isBTOImageSet() && anImageSet.isValidFor3d())
            {
                boolean allPreCached = true;
                int totalFrames = anImageSet.getImageFrameCount();
                // The loop stops at the first frame whose renderable file is not in the cache.
                // With zero frames it never runs and allPreCached stays true, so the 3D context is
                // still started.
                for (int imageNumber = 0; allPreCached && imageNumber < totalFrames; imageNumber++)
                {
                    Image anImage = anImageSet.getImageSetElement(imageNumber).getImage();
                    // When no StudyLocator exists for the study, an empty server URL is passed
                    // instead of null.
                    FileLocator aLocator = new FileLocator(anImage, aCacheRoot, (aStudyLocator == null ? "" : aStudyLocator.getServerURL()), null, true, imageNumber);
                    File aRenderableFile = aLocator.getCachedRenderableFile();
                    allPreCached = aRenderableFile.exists();
                }
                if (allPreCached)
                {
                    // EDT safe
                    Runnable aRunnable = () -> getViewerContainer().getThreeDServer().startGeneratingRenderingContext(anImageSet);
                    SwingUtilities.invokeLater(aRunnable);
                }
            }
        }
        itsLogger.info("launch3DBackgroundLoaderIfNeeded iteration on image sets done");
    }

    public boolean isStudyStatusMatch(String studyInstanceUID, String matchingStudyStatusID) {
    	UIWorkflowStatusUpdateBean aStatusUpdateBean = getStatusUpdateBean(studyInstanceUID);
    	String aCurrentStudyStatusID = aStatusUpdateBean.getDiagnosticDimension().getCurrentStatusID();
    	return aCurrentStudyStatusID.equalsIgnoreCase(matchingStudyStatusID);
    }

    public void removeUnusedImageFrames(Image theImage)
    {
         ImageFrameCache.getInstance().removeUnusedImageFrames(theImage);
    }

    public boolean hasModificationsFromOtherUsers(String theStudyInstanceUID, Date theOldModifiedDate)
    {
        boolean isModified = false;
        try
        {
            String anOldModifiedDateFormattedString = null;
            if (theOldModifiedDate != null)
            {
                // The old date is sent with a 24-hour clock and no time zone, so the JVM default
                // time zone applies. A null date is sent as a null string.
                SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                anOldModifiedDateFormattedString = format.format(theOldModifiedDate);
            }
            ExamServiceClient aExamServiceClient = WebServiceClientCache.getInstance().getExamServiceClient(ViewerApplication.getServerRootURL());
            isModified = aExamServiceClient.hasModificationsFromOtherUsers(theStudyInstanceUID, anOldModifiedDateFormattedString);
        }
        catch (Exception exception)
        {
            itsLogger.error("Exception caught while trying to see if there are any modifications made by users other than the current user" +
                    " for the study " + theStudyInstanceUID + ", since the time study has been locked.", exception);
        }
        return isModified;
    }

    public Set<String> getDisplayedStudies()
    {
        return itsDisplayedStudies;
    }

    public void clearDisplayedStudies()
    {
        itsDisplayedStudies.clear();
    }

    public ComparisonStudyHolder getForeignComparisonStudyHolder(String theStudyInstanceUID)
    {
        synchronized (itsForeignStudiesMap)
        {
            if (itsForeignStudiesMap.isEmpty())
            {
                return null;
            }
            return itsForeignStudiesMap.get(theStudyInstanceUID);
        }
    }

    public boolean getappendToMGStackIfRequired()
    {
        return itsAppendPriorsToMGStack;
    }

    public void saveUnsavedPresentations(String theStudyInstanceUID, boolean isFromSetPrimaryStudy)
    {
        try {
            StudyPresentationSteps aStudyPresentationList;
            // The lock is held only while the map is read or written. It is not held during
            // savePresentation, which can show a confirm dialog and wait for the user.
            synchronized (itsStudySPLock)
            {
                aStudyPresentationList = itsStudyPresentationSteps.get(theStudyInstanceUID);
            }
            if (aStudyPresentationList != null)
            {
                if (isFromSetPrimaryStudy)
                {
                    savePresentation(aStudyPresentationList, theStudyInstanceUID);
                }
                // The entry is removed whether or not it was saved. When isFromSetPrimaryStudy is
                // false, the steps are dropped from the map unsaved.
                synchronized (itsStudySPLock)
                {
                   itsStudyPresentationSteps.remove(theStudyInstanceUID);
                }
            }
        }
        catch (Exception e)
        {
            itsLogger.error("removeStudy: failed gettingSPList" ,e);
        }
    }

    /**
     *  Saves the study presentation unless the user has the annotation save privilege;
     *  in QC editor mode the default QC presentation is saved.
     */
    private void savePresentation(StudyPresentationSteps theStudyPresentationSteps, String theStudyInstanceUID) throws IOException
    {
        itsLogger.debug("savePresentation() : Called.");
        boolean allowAnnotationSaveButton = PreferenceManager.getInstance().hasPrivilege("vw.saveviewerannotations");
        // with automaticallySaveAnnotationsOnExit set the annotations are saved without asking;
        // otherwise the user is asked if there are changes
        boolean isSPSaved = false;
        // In QC editor mode the privilege and the preference are ignored and the default QC
        // presentation is always saved. isSPSaved stays false there, so no PR series is kept for a
        // reload.
        if (!isQCEditor())
        {
            if (!allowAnnotationSaveButton)
            {
                // This defaults to true, so unless it is turned off the annotations are saved
                // without asking.
                boolean saveAnnotationChanges = PreferenceManager.getInstance().getPreferenceAsBoolean("automaticallySaveAnnotationsOnExit", true);
                if (!saveAnnotationChanges)
                {
                    // With automatic saving off, the user is asked only when the steps changed.
                    // Any answer but Yes, including closing the dialog, skips the save.
                    saveAnnotationChanges = theStudyPresentationSteps.isStudyPresentationStepsChanged();
                    // The confirm dialog is shown under the Synth look and feel. The system look
                    // and feel is restored afterwards.
                    LookAndFeelManager.setSynthLookAndFeel();
                    {
                        if (saveAnnotationChanges)
                        {
                            int n = JOptionPane.showConfirmDialog(null, "Do you want to save the annotation changes?", "Update Annotation State", JOptionPane.YES_NO_OPTION);
                            if (n != JOptionPane.YES_OPTION)
                            {
                                saveAnnotationChanges = false;
                            }
                        }
                    }
                    LookAndFeelManager.resetSystemLookAndFeel();
                }
                if (saveAnnotationChanges)
                {
                    isSPSaved = theStudyPresentationSteps.saveStudyPresentation();
                }
            }
        }
        else
        {
            theStudyPresentationSteps.saveDefaultQCPresentation();
        }

        //CloseSave dialog if it is open
        SaveStudyPresentationDialog.closeOpenedInstance();
        updatedLocalPRSeries(theStudyPresentationSteps, theStudyInstanceUID, isSPSaved);
    }

    private void updatedLocalPRSeries(StudyPresentationSteps theStudyPresentationSteps, String theStudyInstanceUID, boolean isSPSaved) throws IOException
    {
       // This is cleared first so that a PR series from an earlier study never carries over. It is
       // set again only when a reload is requested and the save succeeded.
       newlyCreatedLocalPRSeries = null;
       boolean isReloadRequested = getWorkflowManager().isReloadRequested();
       if (isReloadRequested && isSPSaved) //Keep it only if it is saved. If not, leave it.
       {
           newlyCreatedLocalPRSeries = theStudyPresentationSteps.getMasterPRSeries();
       }
       // The master PR series is read above, before the steps are freed.
       theStudyPresentationSteps.freeInstance();
       //Don't delete the local copy of the new PR, if we're going to reuse it
       if (!isReloadRequested)
       {
           // When a reload is pending, the new PR is reused, so its local cache is kept.
           StudyPresentationUtil.deleteLocalSPChache(theStudyInstanceUID);
       }
    }

    /**
     * Returns whether the updated study holds instances that were neither stored by us nor deleted.
     *
     * @return - boolean flag
     */
    public boolean hasNewInstance(Study theOriginalStudy, Study theUpdatedStudy)
    {
        // work on a copy of the deleted instances list
        List<String> deletedInstances = new ArrayList<String>(itsCurrentStudyDeletedInstances.size());
        deletedInstances.addAll(itsCurrentStudyDeletedInstances);

        List<DICOMInstance> aNewInstanceList = getNewDICOMInstancesNotStoredByUs(theOriginalStudy, theUpdatedStudy, getTransferredImageSOPInstanceUIDS(), deletedInstances);

        // If any new instances were added, return true otherwise false.
        return !aNewInstanceList.isEmpty();
    }

    public void setExamContext(LaunchedExamContext examContext)
    {
       // The listener is detached from the previous context before it is replaced, so that context
       // no longer triggers header updates. A null context simply clears it.
       if (itsLaunchedExamContext != null)
          itsLaunchedExamContext.setPriorReplacedListener(null);
       itsLaunchedExamContext = examContext;
       if (itsLaunchedExamContext != null)
          itsLaunchedExamContext.setPriorReplacedListener(s->notifyThumbnailHeaderUpdate(s));
    }

    public WorkflowManager getWorkflowManager()
    {
       return itsWorkflowManager;
    }

    public void setWorkflowManager(WorkflowManager wfManager)
    {
       itsWorkflowManager = wfManager;
    }

    public LaunchedExamContext getLaunchedExamContext()
    {
       return itsLaunchedExamContext;
    }

    public ImageLoadHandler getImageLoadHandler()
    {
        return itsImageLoadHandler;
    }

    public RegistrationManager getRegistrationManager()
    {
       return itsRegistrationManager;
    }

    /**
     * Returns false only when a step inside the try block fails. An exception from stopCaching or
     * clearImageStateCache above propagates to the caller instead.
     */
    public synchronized boolean closeStudy()
    {
        boolean result = true;

        // reset unviewed mg images list
        StopWatch aStopWatch = new StopWatch("PROFILE: closeStudy: ");
        itsImageSetsViewed.clear();
        itsImageSetsCached.clear();
        itsUnviewedMgImages.clear();
        itsRuleContext = null;

        //CloseHP dialog if it is open
        SaveHangingProtocolDialog.closeOpenedInstance();

        //Close the save presentation dialog if it is open
        SaveStudyPresentationDialog.closeOpenedInstance();

        if(getPrimaryStudyUID() != null)
        {
            itsLogger.info("closeStudy: before ImageCacheManager.getInstance().stopCaching() and clearImageStateCache()");
            ImageCacheManager.getInstance().stopCaching();
            clearImageStateCache();
            if (itsLogger.isDebugEnabled())
                itsLogger.debug(aStopWatch.formatLapTime("ImageCacheManager.getInstance().stopCaching() and clearImageStateCache()"));
        }

        try
        {
            if(getPrimaryStudyUID() != null)
            {
                itsLogger.info("closeStudy: before removeFromCache()");
                // With scrollable MG priors, every scrollable study is removed from the cache, not
                // only the primary one.
                if (isScrollMGPriorsSupport())
                {
                    ImageCacheManager.getInstance().removeFromCache(getScrollableStudyInstanceUIDsList(false));
                }
                else
                {
                    ImageCacheManager.getInstance().removeFromCache(getPrimaryStudyUID(), false);
                }
                if (itsLogger.isDebugEnabled())
                {
                    itsLogger.debug("closeStudy: ImageFrameCache analysis follows:");
                    ImageFrameCache.getInstance().analyzeCache(true);
                    itsLogger.debug("closeStudy: after analyzeCache");
                    itsLogger.debug(aStopWatch.formatLapTime("removeFromCache()"));
                }
            }
            if (itsLogger.isDebugEnabled())
                itsLogger.debug(aStopWatch.formatLapTime("closeStudy: before removeAllStudies()"));
            // The lap is reset so that the next lap time covers only removeAllStudies.
            aStopWatch.resetLapTime();

            // This is set before the studies are removed so that comparison loading sees the
            // termination while the removal runs. It is volatile so other threads see the change,
            // and it is not reset in this method.
            itsComparisonStudyLoadingTerminated = true;

            removeAllStudies();
            // Null tells the listeners that there is no primary study any more.
            notifyPrimaryStudyChangeListeners(null);

            itsLogger.info(aStopWatch.formatLapTime("removeAllStudies()"));
            // The image load handler is disposed only after all studies have been removed.
            if (itsImageLoadHandler != null)
            {
                itsImageLoadHandler.dispose();
                itsImageLoadHandler = null;
            }
        } catch (Throwable aThrowable)
        {
            itsLogger.error("removeAllStudies failed", aThrowable);
            result = false;
        }

        return result;
    }

    public boolean filterPrior(String theStudyInstanceUID)
    {
        // True means the prior is filtered out. Unknown, unavailable and non-MG studies are never
        // filtered here.
        if (StringUtils.isNullOrEmpty(theStudyInstanceUID)) return false;
        StudySynopsis studySynopsis = getStudySynopsis(theStudyInstanceUID);
        if (studySynopsis == null)
            return false;

        // skip studies that are not available
        if (!AvailabilityStatusManager.isStudyAvailable(theStudyInstanceUID)) return false;

        boolean loadForProcessingImages = PreferenceManager.getInstance().getPreferenceForModalityAsBoolean("loadForProcessingImages", "MG", false);
        String modality = studySynopsis.getModality();
        // The modality is matched as a substring, so a combined modality string that includes MG
        // also counts. Filtering applies only while the loadForProcessingImages preference is off.
        if (modality != null && modality.contains("MG") && loadForProcessingImages == false)
        {
            return studyContainsOnlyForProcessingMGImages(theStudyInstanceUID);
        }

        return false;
    }

    public boolean primaryStudyContainsOnlyForProcessingMGImages()
    {
        Study aPrimaryStudy = getPrimaryStudy();
        if (aPrimaryStudy != null && MammoUtils.isModalityMG(aPrimaryStudy.getSeriesModalities()))
        {
            String studyInstanceUID = aPrimaryStudy.getStudyInstanceUID();
            return studyContainsOnlyForProcessingMGImages(studyInstanceUID);
        }
        return false;
    }

    private void notifyThumbnailHeaderUpdate(String suid)
    {
        // This runs on the event dispatch thread. Any Throwable is logged so that it does not
        // escape into the event queue.
        Runnable updater = ()->
        {
            try
            {
                ReadOnlyImageSet[] anImageSets = getImageSets(suid);
                if (anImageSets != null)
                {
                    // Only the first image of the first image set is used to update the header. An
                    // empty image set array is skipped.
                    Image aImage = ((anImageSets.length > 0) ? anImageSets[0].getImageSetElement(0).getImage() : null);
                    if (aImage != null)
                        itsThumbnailManager.notifyToUpdateThumbnailHeader(aImage);
                }
            }
            catch (Throwable ex)
            {
                itsLogger.error("Error while updating thumbnail header info(removing + for SOP) failed for study:  " + suid, ex);
            }
        };
        SwingUtilities.invokeLater(updater);
    }

    public void checkAndWarnForDuplicateStudies()
    {
        // The warning is shown at most once per StudyManager. The flag is set only after the
        // dialog has closed without an exception.
        if (isNeedToWarnOnDuplicateStudies())
        {
            if (itsLaunchedExamContext.isDuplicateStudiesFound())
            {
                showWarningForDuplicateStudies();
            }
        }
    }

    public void setPriorSearchComplete(boolean complete)
    {
        itsScrollPriorsMap.setPriorSearchComplete(complete);
    }

    private void showWarningForDuplicateStudies()
    {
        Runnable aRunnable = new Runnable()
        {
            public void run()
            {
                try
                {
                    LookAndFeelManager.setSynthLookAndFeel();

                    JDialog dialog = SynthDialog.createWarningDialog(getViewerContainer() != null
                            ? getViewerContainer().getCurrentFrame() : null,
                            "The IPID, MRN, and accession number of this study match at least one other study in the system.\n" +
                        	"Reading this study could also cause status changes and/or reports to be generated for those matching studies. \n\n" +
                        	"Please consider additional QC before proceeding with the diagnostic read, or consider also reviewing the\n" +
                        	"matching studies while reading this study.", "Open Study");
                    // A one-thread scheduler hides the dialog after 5 seconds. Its task then shuts
                    // the scheduler down, so the thread does not outlive the dialog.
                    ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
                    scheduler.schedule(new Runnable() {
                      public void run() {
                          dialog.setVisible(false);
                          scheduler.shutdownNow();
                      }
                    }, 5, TimeUnit.SECONDS);
                    dialog.pack();
                    dialog.setVisible(true);
                    // After setVisible returns, the dialog is disposed and the warning is marked
                    // as shown.
                    dialog.dispose();

                    isWarnedOnDuplicateStudies = true;
                    LookAndFeelManager.resetSystemLookAndFeel();
                }
                catch (Exception exp)
                {
                    itsLogger.error(exp.getMessage());
                }
            }
        };
        SwingUtilities.invokeLater(aRunnable);
    }

    private boolean isNeedToWarnOnDuplicateStudies()
    {
        boolean needToWarn = false;
        boolean isCheckAndWarnForDuplicateStudies = PreferenceManager.getInstance().getServerConfiguration().getBooleanPref("Pacs.Viewer.CheckAndWarnForDuplicateStudies",true);
        boolean lockAndUpdateStatus = PreferenceManager.getInstance().getPreferenceAsBoolean("lockAndUpdateStudyStatusInSecondaryViewer", false);
        // Warn only when the server setting is on (it defaults to true) and the primary study's
        // status is still before read. The viewer must also be either a secondary viewer set to
        // lock and update status, or a normal viewer that is not in link flag, QC editor or export
        // mode.
        if (isCheckAndWarnForDuplicateStudies
            && ((isSecondaryViewerMode() && lockAndUpdateStatus) ||
                    !isSecondaryViewerMode() && !isSecondaryViewerLinkFlagMode() && !isQCEditor() && !isExportStudy())
            && isStudyStatusSequenceBeforeRead(getPrimaryStudyUID()))
        {
            needToWarn = true;
        }
        // Once the warning has been shown, this always returns false.
        return (needToWarn && !isWarnedOnDuplicateStudies);
    }

    public boolean studyContainsOnlyForProcessingMGImages(String theStudyInstanceUID)
    {
        StudyManagerStudyDataModel dataModel = getStudyDataModel(theStudyInstanceUID);
        // When no data model is cached, the study is loaded to get one. If there is still none,
        // the study is treated as not for-processing only.
        if (dataModel == null)
        {
            dataModel = loadStudyIfNeededAndGetStudyDataModel(theStudyInstanceUID);
        }
        if (dataModel != null)
        {
            return dataModel.isMGWithOnlyForProcessingImages();
        }
        return false;
    }
}
