package com.torvodor.viewer.app;
import com.torvodor.client.worklist.core.util.ComparisonStudyHolder;
import com.torvodor.client.worklist.core.util.ImageLoadHandler;
import com.torvodor.models.ExamKey;
import com.torvodor.models.HangingProtocolSummary;
import com.torvodor.models.StudySynopsis;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.presentation.StudyIPS;
import com.torvodor.study.loader.DICOMInstanceLoadingRequest;
import com.torvodor.study.loader.DemoFileDICOMInstanceLoadingRequest;
import com.torvodor.study.model.Study;
import com.torvodor.util.EventListener;
import com.torvodor.util.ReferenceCounted;
import com.torvodor.util.SortableArrayList;
import com.torvodor.util.StopWatch;
import com.torvodor.util.StringUtils;
import com.torvodor.util.imagetransfer.ImageTransferEventObject;
import com.torvodor.viewer.model.StudyManagerStudyDataModel;
import com.torvodor.viewer.remote.client.ExamServiceClient;
import com.torvodor.viewer.remote.client.PriorBuildingRequest;
import com.torvodor.viewer.remote.client.StudySummary;
import com.torvodor.viewer.remote.client.WorkflowStatusUpdateBean;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.model.UIStatusDimensionUpdateForm;
import com.torvodor.viewer.synth.ui.model.UIStatusUpdateOption;
import com.torvodor.viewer.synth.ui.model.UIWorkflowStatusUpdateBean;
import com.torvodor.viewer.ui.CompoundWindowModel;
import com.torvodor.viewer.util.PriorSearcher;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.workflow.LaunchedExamContext;
import com.zennerel.workflow.WorkflowManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 * Keeps the launched exam's studies, window model ids, hanging protocols, and study statuses for
 * one viewer. It also receives loading-completion and image-transfer events.
 */
public class StudyManager extends ReferenceCounted implements DICOMInstanceLoadingRequest.LoadingCompletedListener,
        EventListener<ImageTransferEventObject> {

  private static final Logger itsLogger = Logger.getLogger(StudyManager.class);
  // Responsible for mapping window models to window model ids
  private final static CompoundWindowModel itsCompoundWindowModels[] = new CompoundWindowModel[10];
  private CompoundWindowModel itsPrimaryStudyWindowModel = null;
  // A bridge between mammography models and UI classes. Call it mainly from UI classes to get and update mg model(root, prior, and focal)
  private ScrollMGPriorMap itsScrollPriorsMap = new ScrollMGPriorMap(this);
  // Map of foreign studies
  private final Map<String, ComparisonStudyHolder> itsForeignStudiesMap = new HashMap<String, ComparisonStudyHolder>();

  private final Object itsHPLock = new Object();
  /**
   * itsHangingProtocolList stores the Hanging Protocols returned as part of search results.
   */
  private List<HangingProtocolSummary> itsHangingProtocolList = null;

  /**
   * Shared by all StudyManager instances and guarded by the class lock in the static synchronized
   * methods. Once filled, it is never cleared here.
   */
  private static final HashSet<String> itsDiagnosticStatusesBeforeRead = new HashSet<String>();

  /**
   * Window model id counter. It starts at 1, and each call to assignWindowModels moves it forward.
   */
  private int itsWindowModelCtr = 1;

  /**
   * Jailed images.
   */
  private boolean itsJailedImageFlag = false;

  /**
   * The primary study viewer if this viewer is a secondary viewer.
   */
  private StudyManager itsPrimaryStudyManager = null;

  /**
   * Disable the caching or not
   */
  private final boolean itsPreCacheDisabled;

  // XML -related constants
  private final static String NODE_NAME = StudyManager.class.getName();
  private boolean itsCancelCaching = false;
  private final Object itsCancelCachingLock = new Object();

  private LaunchedExamContext itsLaunchedExamContext;
  private WorkflowManager itsWorkflowManager;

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

}
