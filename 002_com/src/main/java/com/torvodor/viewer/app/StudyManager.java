package com.torvodor.viewer.app;
import com.torvodor.client.worklist.core.util.ComparisonStudyHolder;
import com.torvodor.client.worklist.core.util.ImageLoadHandler;
import com.torvodor.models.HangingProtocolSummary;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.presentation.KOManager;
import com.torvodor.presentation.StudyIPS;
import com.torvodor.presentation.StudyPresentationSteps;
import com.torvodor.presentation.hangingprotocol.model.HangingProtocolPresentation;
import com.torvodor.study.loader.DICOMInstanceLoadingRequest;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.PRSeries;
import com.torvodor.study.model.Study;
import com.torvodor.study.model.StudyInfo;
import com.torvodor.study.query.patient.MasterIDManager;
import com.torvodor.util.EventListener;
import com.torvodor.util.ReferenceCounted;
import com.torvodor.util.StopWatch;
import com.torvodor.util.imagetransfer.ImageTransferEventObject;
import com.torvodor.viewer.model.ImageState;
import com.torvodor.viewer.model.MFRequestsManager;
import com.torvodor.viewer.model.OrderReportKey;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.model.StudyManagerStudyDataModel;
import com.torvodor.viewer.remote.client.SrvReq;
import com.torvodor.viewer.remote.client.StudySummary;
import com.torvodor.viewer.synth.ui.model.UIWorkflowStatusUpdateBean;
import com.torvodor.viewer.ui.CompoundWindowModel;
import com.torvodor.viewer.util.StudyLocator;
import com.zennerel.dicom.manager.VoiceClipsInstance;
import com.zennerel.rulesengine.ClientSideRuleContext;
import com.zennerel.workflow.LaunchedExamContext;
import com.zennerel.workflow.LoadExamUtils;
import com.zennerel.workflow.WorkflowManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.apache.log4j.Logger;

/**
 * This is the master class for a viewer session.
 * It keeps track of the studies opened during the viewer session.
 * It keeps the state of the studies.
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
    
    private int itsWindowModelCtr = 1;
    
    /**
     * Static, so the lossy state applies to every StudyManager, not just this session.
     */
    private static boolean itsViewerLossyState = false;
    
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

    private final Map<String, List<String>> itsSelectedForeignPresentations = new HashMap<>();

    /**
     * Maps newly created studyinstance uid to study model.
     */
    private Map<String, Study> itsNewlyCreatedStudyMap = new HashMap<>(10); //Small number

    private MasterIDManager.MasterIDFetchCallback itsMasterIDCallback;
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
    
    private final List<String> itsCurrentStudyDeletedInstances = new ArrayList<>();
    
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


}
