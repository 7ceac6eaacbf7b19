package com.torvodor.viewer.app;

import com.torvodor.client.utilities.cache.StudyCacheManagerServiceInvoker;
import com.torvodor.client.worklist.core.util.ComparisonStudyHolder;
import com.torvodor.client.worklist.core.util.ImageLoadHandler;
import com.torvodor.models.StudySynopsis;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.presentation.KOManager;
import com.torvodor.presentation.StudyIPS;
import com.torvodor.study.loader.DICOMInstanceLoadingRequest;
import com.torvodor.study.model.ImageFrameDiskCacheWriter;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.study.model.StudyInfo;
import com.torvodor.util.DefaultComparators;
import com.torvodor.util.EventListener;
import com.torvodor.util.ReferenceCounted;
import com.torvodor.util.ServerInfo;
import com.torvodor.util.StringUtils;
import com.torvodor.util.imagetransfer.ImageTransferEventObject;
import com.torvodor.viewer.command.study.ThirdPartySyncButtonManager;
import com.torvodor.viewer.integration.xml.DictationResponseHandler;
import com.torvodor.viewer.model.ImageSet;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.model.StudyManagerStudyDataModel;
import com.torvodor.viewer.remote.client.OrderQueryServiceClient;
import com.torvodor.viewer.remote.client.SrvReq;
import com.torvodor.viewer.remote.client.StudySummary;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.ui.MultiAccessionsAssociationDialog;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.ui.CompoundWindowModel;
import com.torvodor.viewer.ui.UIUtilities;
import com.torvodor.viewer.util.MammoUtils;
import com.torvodor.viewer.util.StudyLocator;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.dicom.manager.VoiceClipsInstance;
import com.zennerel.pacs.preferences.ClosestServerManager;
import com.zennerel.performance.PerformanceMetrics;
import com.zennerel.rulesengine.ClientSideRuleContext;
import com.zennerel.workflow.LaunchedExamContext;
import com.zennerel.workflow.LoadExamUtils;
import com.zennerel.workflow.WorkflowManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.apache.log4j.Logger;

/**
 * Holds the data models and per-study managers of the launched exam, its priors and its foreign
 * studies. It also receives instance-loading completion and image-transfer events.
 */
public class StudyManager extends ReferenceCounted implements DICOMInstanceLoadingRequest.LoadingCompletedListener, EventListener<ImageTransferEventObject> {

	private static final Logger itsLogger = Logger.getLogger(StudyManager.class);
	
	private final Set<PriorsAddedListener> itsPriorsAddedListeners = new HashSet<>();

	private boolean isWarnedOnDuplicateStudies;
	
	public interface ImageSetsLoadedListener {
		public void imageSetLoaded(String theStudyUID);
	}

	public enum StudyChangeState {
		StudyChangedRequestSucceeded, 
		PrimaryStudyCleared, 
		UserCancelledRequest, 
		StudyChangeRequestFailed, 
		StudyChangeNavigationFailed,
		StudyDeleted,
		StudyChangeRequestSucceededMultiSUID, 
		StudyUnaccessible
	}
	
	/**
	 * This array is static, so all StudyManager instances share the same ten slots.
	 */
	private static final CompoundWindowModel[] itsCompoundWindowModels = new CompoundWindowModel[10];
	
	private final Object itsStudyIPSLock = new Object();
	private Map<String, StudyIPS> itsStudyIPSs = new HashMap<>(10); // uidStudyIPS, studyIPS
	
	private Map<String, KeyImageManager> itsKeyImageManagers = new HashMap<>(10);
	private Map<String, KOManager> itsKOManager = new HashMap<>(10);
	private static final Map<String, VoiceClipsInstance> itsVoiceClipsInstance = new WeakHashMap<>(10);

	private ScrollMGPriorMap itsScrollPriorsMap = new ScrollMGPriorMap(this);
	
	
	private final Object itsStudyDataModelMapLock = new Object();

	private List<Study> itsForeignStudiesList;

	private final Map<String, ComparisonStudyHolder> itsForeignStudiesMap = new HashMap<>();

	private ImageLoadHandler itsImageLoadHandler;

	private int itsWindowModelCtr = 1;

	private String itsBaseURL;  // todo: determine this from the StudyLocator

	private List<ReadOnlyImageSet> itsImageSetsViewed = new ArrayList<>();
	private List<ReadOnlyImageSet> itsImageSetsCached = new ArrayList<>();		

	private ClientSideRuleContext itsRuleContext = null;

	private LaunchedExamContext itsLaunchedExamContext;

	private WorkflowManager itsWorkflowManager;

	private final List<String> itsCurrentStudyDeletedInstances = new ArrayList<>();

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

}
