package com.torvodor.viewer.app;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.loader.DICOMInstanceLoadingRequest;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Study;
import com.torvodor.util.EventListener;
import com.torvodor.util.ReferenceCounted;
import com.torvodor.util.StopWatch;
import com.torvodor.util.imagetransfer.ImageTransferEventObject;
import com.torvodor.util.imagetransfer.ImageTransferManager;
import com.torvodor.viewer.model.ImageState;
import com.torvodor.viewer.model.OrderReportKey;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.model.StudyManagerStudyDataModel;
import com.torvodor.viewer.remote.client.OrderQueryServiceClient;
import com.torvodor.viewer.remote.client.SrvReq;
import com.torvodor.viewer.remote.client.StudySummary;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.model.UIWorkflowStatusUpdateBean;
import com.torvodor.viewer.ui.CompoundWindowModel;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.workflow.WorkflowManager;

import java.awt.Window;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class StudyManager extends ReferenceCounted implements DICOMInstanceLoadingRequest.LoadingCompletedListener, EventListener<ImageTransferEventObject> {
private static final Logger itsLogger = Logger.getLogger(StudyManager.class);
	public interface WorklistStatusChangedListener {
		public void worklistStatusChanged(String theStudyInstanceUID, int theLockState, UIWorkflowStatusUpdateBean theWorkflowStatusUpdateBean);
	}

	public interface CurrentHangingProtocolChangeListener {
		public void currentHangingProtocolChanged();
	}

	public interface FlaggedStateChangedListener {
		public void flaggedStateChanged(String theStudyInstanceUID);
	}
	public interface PrimaryStudyChangedListener {
		public void primaryStudyChanged(Study theStudy);
	}

	public interface StudyLockedListener {
		public void studyLocked(String theStudyInstanceUID);
	}
	
    public interface PatientRecordLoadingCompletionCallback {
        public void completeLoading();
    }
	public interface ImageStateChangedListener {
		public void imageStateChanged(ImageWithState[] theImageStates);
		public void resetImageSet(ReadOnlyImageSet theImageSet);
	}

	private final List<ImageStateChangedListener> itsImageStateChangedListeners = new ArrayList<ImageStateChangedListener>(5);
	/**
	 * Shared by every instance and filled once by the first constructor.
	 */
	private static final CompoundWindowModel[] itsCompoundWindowModels = new CompoundWindowModel[10];

	private static List<WorklistStatusChangedListener> itsSWorklistStatusChangedListenerListeners = new ArrayList<WorklistStatusChangedListener>(5);
	private static List<FlaggedStateChangedListener> itsFlaggedStateChangedListenerListeners = new ArrayList<FlaggedStateChangedListener>(5);
    private static List<StudyLockedListener> itsStudyLockedListeners = new ArrayList<StudyLockedListener>(5);

	private List<PrimaryStudyChangedListener> itsPrimaryStudyChangeListeners = new ArrayList<PrimaryStudyChangedListener>(5);

	private final Object itsCurrentHangingProtocolChangeListenersLock = new Object();
	private Set<CurrentHangingProtocolChangeListener> itsCurrentHangingProtocolChangeListeners = new HashSet<CurrentHangingProtocolChangeListener>(1);

	private final static Object itsPatientOrdersLock = new Object();
	/**
	 * Entries are removed only by resetPatientOrders; the map is shared by all viewers.
	 */
	private static Map<OrderReportKey, List<SrvReq>> itsPatientOrders = new HashMap<OrderReportKey, List<SrvReq>>(5);
	private ThumbnailManager itsThumbnailManager;
	private final Object itsStudyChangedListener = new Object();
	private boolean itsPatientRecordIsUpdated = false;
	/**
	 * Shared by all instances; the constructor and setLossyOverride both overwrite it.
	 */
	private static boolean itsViewerLossyState = false;
	private boolean itsJailedImageFlag = false;
	// this flag tells whether this is a secondary viewer or not, regardless of whether or not it shares sessions with a primary viewer
	private boolean itsSecondaryViewerFlag = false; 
	// this flag tells whether a secondary viewer shares the sessions with a primary viewer
	private boolean itsSecondaryViewerLinkedToPrimaryViewer = false;
	private boolean itsQCEditor = false;
	private boolean itsExportStudy = false;
	private StudyManager itsPrimaryStudyManager= null;
    private final boolean itsPreCacheDisabled;

    private boolean itsCancelCaching = false;
    private final Object itsCancelCachingLock = new Object(); // to serialize access to itsCancelCaching
    
    public class ImageWithState {
    	private Image itsImage;
    	private int itsImageFrameNumber;
    	private ImageState itsState;
    	
    	public ImageWithState(Image theImage, int theImageFrameNumber, ImageState theState){
    		itsImage = theImage;
    		itsImageFrameNumber = theImageFrameNumber;
    		itsState = theState;
    	}
    	public Image getImage(){
    		return itsImage;
    	}
    	public void setImage(Image theImage){
    		itsImage = theImage;
    	}
    	public int getImageFrameNumber(){
    		return itsImageFrameNumber;
    	}
    	public void setImageFrameNumber(int theImageFrameNumber){
    		itsImageFrameNumber = theImageFrameNumber;
    	}
    	public ImageState getState(){
    		return itsState;
    	}
    	public void setState(ImageState theState){
    		itsState = theState;
    	}
    }
    private final List<ImageWithState> itsImageStateBuffer = new ArrayList<ImageWithState>();
    private WorkflowManager itsWorkflowManager;
    private RegistrationManager itsRegistrationManager;
    /**
     * Volatile so a write from any thread is seen when finishLoadPatientRecord runs on the event
     * thread.
     */
    private volatile boolean itsComparisonStudyLoadingTerminated;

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
	    		if (itsImageStateBuffer.size() < 5000)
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
    
    /**
     * Registered by every constructor; it only logs the added study.
     */
    class ExampleForeignStudyAddedListener implements ForeignStudyAddedListener {

        @Override
        public void foreignStudyAdded(StudySummary study) {
            itsLogger.debug("foreignStudyAdded: " + study.toString() );
        }
        
    }

}
