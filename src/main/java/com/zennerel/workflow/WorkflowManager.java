/*
 * Opens and closes one exam at a time for a viewer session. launchExam checks memory and
 * permissions and closes the previous exam. It then loads study or order information, locks the
 * exam and its priors when the workflow needs it, and launches whichever of the
 * MergePACSViewerManager and XMLIntegratedAppsManager helpers are active. closeExam runs the
 * reverse path: it asks the helpers and the user, or an automatic rule, about workflow status,
 * then logs the close, runs queued close macros, closes the helpers and releases locks. Shared
 * state lives in launchableExam, launchedExamContext and flags such as allowedToLoadStudy, which
 * rejects a new launch while it is false. Prior studies and hanging protocols arrive
 * asynchronously through an OpenStudyBasicMessageHandler and are merged by
 * setupPriorsAndHangingProtocols; the launch, close and lock entry points are synchronized on the
 * instance.
 */
package com.zennerel.workflow;

import com.torvodor.client.config.SystemInformation;
import com.torvodor.client.worklist.core.util.AvailabilityStatusManager;
import com.torvodor.client.worklist.core.util.ImageLoadHandler;
import com.torvodor.models.ExamKey;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.Study;
import com.torvodor.study.model.StudyInfo;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.util.StopWatch;
import com.torvodor.util.StringUtils;
import com.torvodor.util.Version;
import com.torvodor.viewer.app.ExamLockManager;
import com.torvodor.viewer.app.ExamLockManagerOwner;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.app.StudyLockFailedException;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.app.StudyManager.StudyChangeState;
import com.torvodor.viewer.command.MacroCommandAdapter;
import com.torvodor.viewer.command.app.PreferenceMenu;
import com.torvodor.viewer.integration.xml.StudyContextPublisher;
import com.torvodor.viewer.query.OpenStudyBasicMessageHandler;
import com.torvodor.viewer.remote.client.TorvodorEventServiceClient;
import com.torvodor.viewer.remote.client.ExamServiceClient;
import com.torvodor.viewer.remote.client.LockStatus;
import com.torvodor.viewer.remote.client.OpenStudyDetails;
import com.torvodor.viewer.remote.client.OrderExamInfo;
import com.torvodor.viewer.remote.client.OrderQueryServiceClient;
import com.torvodor.viewer.remote.client.PriorBuildingRequest;
import com.torvodor.viewer.remote.client.SrvReq;
import com.torvodor.viewer.remote.client.StudySummary;
import com.torvodor.viewer.remote.client.ViewerEventInfo;
import com.torvodor.viewer.remote.client.WorkflowStatusServiceClient;
import com.torvodor.viewer.service.QCParams;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.StudyStatusUpdationDialog;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.model.UIStatusDimensionUpdateForm;
import com.torvodor.viewer.synth.ui.model.UIStatusUpdateOption;
import com.torvodor.viewer.synth.ui.model.UIWorkflowStatusUpdateBean;
import com.torvodor.viewer.util.MemoryUsageUtilities;
import com.torvodor.viewer.util.PriorSearcher;
import com.torvodor.viewer.util.StudyLocator;
import com.torvodor.viewer.util.SwingInvoker;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.notifications.OpenStudyQueryResult;
import com.zennerel.pacs.model.TransientMacro;
import com.zennerel.pacs.qc.core.QCRequestManager;
import com.zennerel.pacs.qc.core.util.QCOperationConstants;
import com.zennerel.pacs.qc.core.util.QCViewerUtil;
import com.zennerel.pacs.qc.editor.table.QCEditorStudy;
import com.zennerel.util.PriorsSelection;
import com.zennerel.util.SearchResultCodes;
import com.zennerel.viewer.systemstatus.StatusEventManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 * As the ExamLockManagerOwner of its ExamLockManager, it supplies study locators, status beans and
 * status clearing, all read from the current launchedExamContext.
 */
public class WorkflowManager implements ExamLockManagerOwner
{
  private static final Logger itsLogger = Logger.getLogger(WorkflowManager.class);
  private static final String STATUS_DIALOG_TITLE = "Update Exam Status";
  private static final int MIN_FREE_MEMORY = 20;  //MB

  /**
   * Fixed at construction; it decides whether locking, status updates, memory checks, XML apps and
   * prior locking apply.
   */
  private WorkflowMode workflowMode;
  /**
   * The exam requested by the last launch that passed its pre-launch checks; it is null before
   * that and after closeExam or abortLaunchingCleanup, which is how closeExam knows there is
   * nothing to close.
   */
  private LaunchableExam launchableExam;
  /**
   * Replaced by a fresh context on each launch that passes its checks, but not nulled on close;
   * the close only cleans its primary study info, so later getters still reach the last context.
   */
  private LaunchedExamContext launchedExamContext;

  // Helper managers
  private MergePACSViewerManager mpViewerManager;
  /**
   * Created only in primary or secondary reading. Every use in this class is guarded by
   * areXMLAppsActive, which can only become true in those modes because getXMLIntegratedApps
   * returns an empty string elsewhere.
   */
  private XMLIntegratedAppsManager xmlIntegratedAppsManager;
  /**
   * Created only when the workflow mode needs exam locking; isExamLocked, unlockExams, unlockStudy
   * and preCloseCheck treat a null manager as having no locks.
   */
  private ExamLockManager examLockManager;

  // Launching/loading mechanism
  private boolean mergePACSViewerIsEnabled = true;   // dynamically enabled or disabled
  /**
   * Recomputed at each launch: outside primary reading it is always true, and in primary reading
   * it follows mergePACSViewerIsEnabled.
   */
  private boolean isMergePACSViewerActive = false;   // any flags that will be used inside the launch flow
  private boolean areXMLAppsActive = false;
  /**
   * Aggregated message built from prior search result codes; it is written under
   * priorSearchStatusLock and read without it by getPriorSearchStatus.
   */
  private String priorSearchStatus;
  /**
   * Guards only the writes to priorSearchStatus, both in setPriorSearchStatus and in
   * setupPriorsAndHangingProtocols.
   */
  private final Object priorSearchStatusLock = new Object();
  /**
   * True while the study is open with partial prior results; volatile because openStudy sets it
   * and setupPriorsAndHangingProtocols, reached from the result observer, reads and clears it.
   */
  private volatile boolean isPartialResultUsed = false;
  /**
   * Current subscription for asynchronous prior and hanging protocol results; replaced on each
   * openStudy outside QC and released by stopOpenStudyBasicQuery.
   */
  private OpenStudyBasicMessageHandler openStudyBasicHandler = null;

  /**
   * One-shot flag: closeExam reads and clears it together, so it skips the status dialog and auto
   * status update for exactly one close.
   */
  private boolean skipNextStatusUpdate = false;

  /** Checked by launchExam() to see if a study is allowed to be loaded. While a study is
   * being loaded this flag is disabled, so that further requests are rejected until the
   * current one completes and resets this flag.
   */
  private boolean allowedToLoadStudy = true;
  /**
   * While true, closeExam skips the pre-close check and the status update; launchExam clears it
   * once the new exam passes its pre-launch checks.
   */
  private boolean reloadRequested = false;

  /**
   * Close macros keyed by XML app name; each one collects studies through addCloseEventMacro, and
   * all of them run and are cleared at the next closeExam.
   */
  private Map<String, TransientMacro> closeStudyMacros = new HashMap<>();

  /**
   * Single worker thread that runs the delayed reset of optimizePaging scheduled by
   * timedResetPaging.
   */
  private final ScheduledExecutorService nonPagingWorkflowResumeScheduler = Executors.newSingleThreadScheduledExecutor();
  /**
   * The pending paging reset, or null when none is scheduled; setOptimizePaging cancels it and the
   * task itself nulls it when it runs.
   */
  private ScheduledFuture<?> nonPagingWorkflowTaskFuture;
  /**
   * Held when reading optimizePaging and when changing nonPagingWorkflowTaskFuture, so that
   * scheduling and cancelling cannot interleave.
   */
  private final Object schedulerLock = new Object();

  private volatile boolean optimizePaging =  false; // set while paging should be optimized, reset by timedResetPaging()


  /**
   * Callback contract for the asynchronous prior and hanging protocol query; openStudy supplies an
   * anonymous implementation that queues results until the primary study summary is known, and
   * afterwards passes them straight on.
   */
  public interface OpenStudyBasicResultObserver
  {
    void processErrorMessage(String theMessage);
    void processResult(OpenStudyQueryResult aResult, String messageFromServer);
  }

  /**
   * Result of markExamsStatus and the unlock-and-mark methods: FAILURE until the primary exam's
   * status is sent, ONE after that, MULTIPLE once any associated study is also updated, and NONE
   * when no exams are locked.
   */
  public enum UnlockMarkResult
  {
    SUCCESS_MARKED_NONE, 
    SUCCESS_MARKED_ONE, 
    SUCCESS_MARKED_MULTIPLE, 
    FAILURE;
  }

  /**
   * Builds the helper managers the workflow mode allows, then registers itself with the
   * StudyManager as the last step, once every field is set.
   */
  public WorkflowManager(WorkflowMode workflowMode, StudyManager studyManager)
  {
    this.workflowMode = workflowMode;

    mpViewerManager = new MergePACSViewerManager(this, studyManager);

    // Without this step examLockManager stays null, and the session is treated as having no locks.
    if (workflowMode.isNeedLockExam())
      examLockManager = new ExamLockManager(this);

    if (canHaveXMLIntegratedApps())
      xmlIntegratedAppsManager = new XMLIntegratedAppsManager(this);

    studyManager.setWorkflowManager(this);
  }

  public WorkflowMode getWorkflowMode()
  {
    return workflowMode;
  }

  /**
   * Runs the whole launch and returns a StudyChangeState. Every early return made after
   * allowedToLoadStudy is cleared sets it back, either directly or through abortLaunchingCleanup.
   * Any Throwable is shown in an error dialog, cleaned up and reported as
   * StudyChangeRequestFailed.
   */
  public synchronized StudyChangeState launchExam(LaunchableExam theExamTobeLaunched)
  {
    StopWatch aStopWatch = new StopWatch("PROFILE: launchExam: ");
    aStopWatch.start();
    itsLogger.info("Elapsed time " + (System.currentTimeMillis() - ViewerApplication.getStartMillis()) + " ms");
    // A paging optimization left over from the previous exam is dropped at the start of each
    // launch.
    optimizePaging = false;
    StudyChangeState result = StudyChangeState.StudyChangedRequestSucceeded;

    try
    {
      // make sure the memory is correct before we launching a new exam.
      result = manageMemoryB4Launching();
      if (result != StudyChangeState.StudyChangedRequestSucceeded)
        return result;

      // While the flag is false a new request is rejected; setReloadRequested(true),
      // allowedToLoadStudy(true), closeExam and dispose can set it back to true.
      if (!allowedToLoadStudy)
      {
        itsLogger.warn("launchExam: exam cannot be launched while another is in progress");
        return StudyChangeState.StudyChangeRequestFailed;
      }

      // closeExam, called next, also sets the flag back to true whenever it fully closes an open
      // exam.
      allowedToLoadStudy = false; // We first set this value to false to block multiple
      // study loading requests.

      // close existing exam
      result = closeExam();
      // A cancelled or failed close leaves the previous exam open and locked, so the launch stops
      // here and new requests are accepted again.
      if (result == StudyChangeState.UserCancelledRequest || result == StudyChangeState.StudyChangeRequestFailed)
      {
        // allow a new request
        allowedToLoadStudy = true;
        return result;
      }

      // Study-type keys go through study info, validation and summaries; other keys are handled as
      // orders, which need an access check and order exam info.
      boolean isStudyType = theExamTobeLaunched.getExamKey().isStudyType();

      // A study UID equal to the literal "--1" is the no-further-exams case that the log message
      // describes; the previous exam has already been closed when this returns a navigation
      // failure.
      if (isStudyType && "--1".equals(theExamTobeLaunched.getStudyInstanceUID()))
      {
        itsLogger.info("launchExam: No further exams to load, closing viewer...");
        allowedToLoadStudy = true;
        return StudyChangeState.StudyChangeNavigationFailed;
      }

      long currentTimeMillis = System.currentTimeMillis();
      // The application start time is recorded only once, on the first launch; the cache start
      // time is refreshed on every launch.
      if (ViewerApplication.getStartMillis() == 0)
        ViewerApplication.setStartMillis(currentTimeMillis);
      ViewerApplication.setCacheStartTime(currentTimeMillis);

      ////// Parsing/updating the parameters
      boolean wasMergePACSViewerLaunched = isMergePACSViewerActive;
      // The old value, kept in wasMergePACSViewerLaunched, lets the previous viewer window be
      // closed whenever this launch ends without the viewer. Outside primary reading the viewer is
      // always on; in primary reading it follows activateMergePACSViewer.
      isMergePACSViewerActive = isInPrimaryReading() ? isMergePACSViewerActivated() : true;
      String activeApps = getXMLIntegratedApps();
      // XML apps count as active only when the publisher reports at least one application name,
      // and only in primary or secondary reading.
      areXMLAppsActive = !activeApps.isEmpty();

      itsLogger.info(String.format("Trying to launch the exam %s using %s%s%s. Workflow Mode: %s.", 
              theExamTobeLaunched.getExamKey().toString(),
              isMergePACSViewerActive? "Merge PACS Viewer" : "", 
                  (isMergePACSViewerActive && areXMLAppsActive)? "," : "", 
                      activeApps, workflowMode.toString()));

      // Example: the previous exam was open in the viewer and the viewer is now disabled in
      // primary reading, so its window is closed before anything new is launched.
      if (wasMergePACSViewerLaunched && !isMergePACSViewerActive)
        closePreviousMergePACSWindow(); // The previous Merge PACS exam has to be closed before launching the new one


      // Pre-Launch Rules Checking from MergePACS Viewer and Integrated Apps
      String errorMessage = null;

      // Order exams first need server-side access to the order, checked by patient ID, issuer and
      // accession; a denial sets the message shown below.
      if (!isStudyType)
      {
        OrderQueryServiceClient orderClient = WebServiceClientCache.getInstance().getOrderQueryServiceClient(ViewerApplication.getServerRootURL());
        if (!orderClient.hasAccessToOrder(theExamTobeLaunched.getExamKey().getPatientID(), theExamTobeLaunched.getExamKey().getIpid(), theExamTobeLaunched.getExamKey().getAccessionNumber()))
        {
          itsLogger.info("You do not have access permission to the alien exam: " + theExamTobeLaunched.getExamKey().toString());
          errorMessage = "You do not have access permission to the study, please contact PACS administrator.";
        }
      }

      // Only the first error is kept. The checks run as: order access, then no viewer or app
      // configured, then an order exam while the viewer is active, which the viewer cannot open.
      if (errorMessage == null)
      {
        if (!isMergePACSViewerActive && !areXMLAppsActive)
        {
          errorMessage = "No viewer/application is configured to be launched for the exam. Please check your preference setting.";
        }
        else if (!isStudyType && isMergePACSViewerActive)
        {
          errorMessage = "This exam can't be launched using Merge PACS Viewer. Please check your preference setting.";
          if (wasMergePACSViewerLaunched)
            closePreviousMergePACSWindow(); // The error may happen after the previous exam is closed
        }
      }

      // Every pre-launch error ends here: the message is logged and shown, the block is lifted,
      // and launchableExam and launchedExamContext keep their values from before this launch.
      if (errorMessage != null) // failed
      {
        itsLogger.warn(errorMessage);
        showWorkstationInfoDialog(errorMessage);
        allowedToLoadStudy = true;
        return StudyChangeState.StudyChangeRequestFailed;
      }

      ////// Starting the launching
      launchableExam = theExamTobeLaunched;
      // From here on, the failures that use abortLaunchingCleanup have a viewer, locks and context
      // info to release.
      reloadRequested = false;
      // Each launch gets a fresh context; both helpers receive the same object, so they share the
      // primary study, priors and statuses.
      launchedExamContext = new LaunchedExamContext(theExamTobeLaunched);

      if (isMergePACSViewerActive)
        mpViewerManager.setExamContext(launchedExamContext);
      if (areXMLAppsActive)
        xmlIntegratedAppsManager.setExamContext(launchedExamContext);


      // Loading exam data 
      boolean continueLaunch = true;
      // Study path: load and validate study info, let each helper veto, start image loading in the
      // background, then load the study summary and priors.
      if (isStudyType)
      {
        // This can fail after the previous exam has already been closed, so the old viewer window
        // is closed before cleanup.
        result = getStudyInfo();
        if (result != StudyChangeState.StudyChangedRequestSucceeded)
        {
          if (wasMergePACSViewerLaunched) // The error may happen after the previous exam is closed
            closePreviousMergePACSWindow();
          abortLaunchingCleanup();
          return result;
        }

        if (isMergePACSViewerActive)
        {
          // Only server exams count as image-less: the primary study is either missing or has
          // fewer than one study view image.
          if (wasMergePACSViewerLaunched && isExamHasNoImages())  // The new primary exam being loaded may have no images
            closePreviousMergePACSWindow();

          // Each helper can veto the launch in its pre-launch check; the viewer's check runs
          // before the XML apps' check.
          continueLaunch = mpViewerManager.preLaunchCheck();
          if (!continueLaunch)
          {
            abortLaunchingCleanup();
            result = StudyChangeState.StudyChangeRequestFailed;
            return result;
          }

        }

        if (areXMLAppsActive)
        {
          continueLaunch = xmlIntegratedAppsManager.preLaunchCheck();
          if (!continueLaunch)
          {
            abortLaunchingCleanup();
            result = StudyChangeState.StudyChangeRequestFailed;
            return result;
          }
        }


        // async download image set based of the primary study, which has the largest size
        if (isMergePACSViewerActive)
        {
          // The primary study's image sets start downloading on a daemon thread, so the summary
          // and prior search below run alongside it; the thread reads launchedExamContext only
          // when it runs.
          final Runnable aRunnable = new Runnable()
          {
            @Override
            public void run()
            {
              // load the image sets and comparison image sets
              mpViewerManager.loadImageSets(launchedExamContext.getPrimaryStudyUID());
            }
          };
          // A daemon thread, so it does not keep the application alive.
          final Thread aThread = new Thread(aRunnable, "PrimaryStudy_loadImageSets");
          aThread.setDaemon(true);
          aThread.start();
        }

        // part 2 of loading 
        continueLaunch = loadStudySummary();
        // loadStudySummary has already shown its error dialog when it returns false, so only
        // cleanup is left.
        if (!continueLaunch)
        {
          abortLaunchingCleanup();
          result = StudyChangeState.StudyChangeRequestFailed;
          return result;
        }

      }
      else
      {
        // Order path: the order exam info is fetched from the server. A null result shows a dialog
        // and resets only the load flag, since nothing has been locked or launched yet.
        OrderExamInfo orderExamInfo = LoadExamUtils.loadOrderExamInfo(launchableExam.getStudyLocator(), launchableExam.getExamKey().getPatientID(), launchableExam.getExamKey().getIpid(), launchableExam.getExamKey().getAccessionNumber());
        if (orderExamInfo == null)
        {
          String message = "Can't load the exam information from the server.";
          itsLogger.warn(message);
          showWorkstationInfoDialog(message);
          allowedToLoadStudy = true;
          return StudyChangeState.StudyChangeRequestFailed;
        }
        launchedExamContext.setOrderExamInfo(orderExamInfo);
      }

      // Logging the open event
      logExamOpenStartedEvent(launchedExamContext.getPrimaryStudyLocator(), launchedExamContext.getPrimaryStudy());


      // Lock the exam (and its priors) if the workflow requires it
      if (needLockTheExam())
      {
        // lockExam throws StudyLockFailedException for each lock outcome it does not accept;
        // handleStudyLockException shows the message and returns false when the exam must not
        // open.
        try
        {
          lockExam();
        }
        catch (StudyLockFailedException exp)
        {
          continueLaunch = handleStudyLockException(exp);  // It will display error messages inside this method
        }
      }

      // In QC viewing, a refused lock also closes the QC editor before cleanup.
      if (!continueLaunch)
      {
        if(WorkflowMode.isInQCViewing(workflowMode))
        {
          ImageViewerContainer.closeQCEditor(true);
        }
        abortLaunchingCleanup();
        result = StudyChangeState.StudyChangeRequestFailed;
        return result;
      }

      // Time to actually launch the new studies
      // Launching the MergePACSViewer
      if (isMergePACSViewerActive)
        continueLaunch = mpViewerManager.launch();

      // The viewer's launch result decides whether the XML apps are tried at all.
      if (!continueLaunch)
      {
        abortLaunchingCleanup();
        result = StudyChangeState.StudyChangeRequestFailed;
        return result;
      }

      // XML apps start only when the primary exam holds a lock. An exam that was allowed to open
      // without a lock, for example after LOCK_FAIL outside QC, is shown only in the viewer.
      if (areXMLAppsActive && isExamLocked(launchableExam.getExamKey()))
        continueLaunch = xmlIntegratedAppsManager.launch(); // only if the exam is locked

      if (!continueLaunch)
      {
        abortLaunchingCleanup();
        result = StudyChangeState.StudyChangeRequestFailed;
        return result;
      }

      // Placed last, so the block is lifted only after both launches returned true.
      setAllowToLoadStudyFlag();
    }
    catch (Throwable aThrowable)
    {
      // Unexpected errors, including runtime ones from helpers or services, end in cleanup and
      // StudyChangeRequestFailed.
      itsLogger.fatal("setPrimaryStudy: fatal exception when lauching studies; unknown error", aThrowable);
      SynthDialog.showMessageDialogInEventThread("Error while loading study", "Study Load Exception", JOptionPane.ERROR_MESSAGE, true);
      abortLaunchingCleanup();
      itsLogger.info(aStopWatch.formatTime("total method time"));
      result = StudyChangeState.StudyChangeRequestFailed;
      return result;
    }
    itsLogger.info(aStopWatch.formatTime("total method time"));

    return result;
  }

  /**
   * Always false for local exams, whatever their images.
   */
  private boolean isExamHasNoImages()
  {
    return launchedExamContext.isServerExam() && (launchedExamContext.getPrimaryStudy() == null || launchedExamContext.getPrimaryStudy().getNStudyViewImages() < 1);  // This is only for server exams
  }

  /**
   * Sets the flag back to true, except when the patient dashboard privilege applies, that is, in
   * primary reading with the viewer active or in a mode that can have a dashboard; in those cases
   * the flag keeps its current value.
   */
  private void setAllowToLoadStudyFlag()
  {
    // This setting of "allowedToLoadStudy" should come to last, after the loading request
    if (WorkflowMode.isInPrimaryReading(workflowMode))
    {
      // Primary reading with only XML apps always reopens loading.
      if (!isMergePACSViewerActive) // For primary reading with Integrated Apps only
        allowedToLoadStudy = true;
      else
      {
        // With the viewer active, users who hold the dashboard privilege leave the flag unchanged
        // here.
        if (!PreferenceManager.getInstance().hasPrivilege("vw.access.patient.dashboard"))
          allowedToLoadStudy = true;
      }
    }
    else if (WorkflowMode.canHavePatientDashboard(workflowMode))
    {
      if (!PreferenceManager.getInstance().hasPrivilege("vw.access.patient.dashboard"))
        allowedToLoadStudy = true;
    }
    else
      allowedToLoadStudy = true;
  }

  /**
   * Launches the current exam again. launchExam receives the reference before closeExam clears the
   * field, so the same exam reopens.
   */
  public synchronized StudyChangeState reloadExam()
  {
    return launchExam(launchableExam);
  }

  /**
   * Requires launchedExamContext to be set. Unlike closeExam, it always cleans the study info with
   * true and does not run close macros.
   */
  private void abortLaunchingCleanup()  // in case the launch action can't be satisfied via any exit point
  {
    // Only the viewer is closed here; no close event is logged and the XML apps manager is not
    // closed.
    if (isMergePACSViewerActive)
      mpViewerManager.close();

    // Releases every lock taken so far, including priors locked by lockExam.
    unlockExams();
    launchedExamContext.cleanUpPrimaryStudyInfo(true);
    launchableExam = null;
    allowedToLoadStudy = true;
  }

  /**
   * Returns an empty string outside primary and secondary reading, which keeps areXMLAppsActive
   * false in every other mode.
   */
  private String getXMLIntegratedApps()
  {
    String activeApps = "";
    if (canHaveXMLIntegratedApps())
      activeApps = StudyContextPublisher.getInstance().getApplicationNames();

    return activeApps;
  }

  /**
   * The same modes in which the constructor creates xmlIntegratedAppsManager.
   */
  private boolean canHaveXMLIntegratedApps()
  {
    return WorkflowMode.isInPrimaryReading(workflowMode) || WorkflowMode.isInSecondaryReading(workflowMode);
  }

  /**
   * All three conditions must hold: the mode needs locking, the user has the lock privilege, and
   * the exam is on a server.
   */
  private boolean needLockTheExam()
  {
    return workflowMode.isNeedLockExam() && PreferenceManager.getInstance().hasPrivilege("vw.canlockstudy") && launchableExam.isServerExam();
  }

  /** Checks whether the exam status update dialog needs to be shown when closing the exam.
   * 
   * @return <code>true</code> if Study Status updating is needed, <code>false</code> otherwise.
   */
  private boolean needShowUpdateStatusDialog()
  {
    boolean result = workflowMode.isNeedUpdateStatus();  // the updating-status flag is set by workflow mode
    if (result)
    {
      if (!examLockManager.areExamsLocked()) // Any locked exam in the session will trigger it
      {
        itsLogger.debug("No exams are locked - there's nothing to change status for.");
        return false;
      }
      
      // The primary bean is force-reloaded, so its initial status is read again before the check
      // below.
      UIWorkflowStatusUpdateBean aPrimaryStudyStatusBean = launchedExamContext.getStatusUpdateBean(launchableExam.getExamKey(), true);
      // An initial diagnostic status of "FI" shows the dialog only in QC viewing after QC
      // operations were performed; any other status keeps the true from the mode.
      if("FI".equals(aPrimaryStudyStatusBean.getDimension(0).getInitialStatusID()))
      {
        result = WorkflowMode.isInQCViewing(workflowMode) && QCParams.getInstance().isQCOperationsPerformed();
      }
    }
    else
      itsLogger.debug("Workflow mode does not require status update");
    return result;
  }

  /**
   * Study info can be loaded only when the exam has a study, and for server exams only when that
   * study is not offline.
   */
  private boolean canLoadStudyInfo()
  {
    boolean result = true;
    if (!launchableExam.hasStudy())
      result = false;
    else if (launchableExam.isServerExam())
      result = !AvailabilityStatusManager.isOfflineStudy(launchableExam.getStudyInstanceUID());

    return result;
  }

  /**
   * Loads the primary study info, trims it to the allowed series, then lets the active helpers
   * validate it. An access denial with the viewer active, or a failed validation, returns
   * StudyChangeRequestFailed; a null study info is left to the validators.
   */
  private StudyChangeState getStudyInfo() throws Exception
  {
    // One-element array used as an out-parameter that LoadExamUtils sets when access to the study
    // is refused.
    boolean[] accessDenied = { false }; // it's only for MergePACSViewer
    StudyChangeState result = StudyChangeState.StudyChangedRequestSucceeded;
    StudyInfo aStudyInfo = loadStudyInfo(accessDenied);          // Loading the actual primary study

    // Access denial counts only when the viewer is active; with XML apps alone the flow continues
    // to validation.
    if (isMergePACSViewerActive && accessDenied[0])
    {
      itsLogger.info("You do not have access permission to the study: suid: " + launchableExam.getStudyInstanceUID());
      SynthDialog.showMessageDialogInEventThread("You do not have access permission to the study, please contact PACS administrator.", "Study Load Error", JOptionPane.ERROR_MESSAGE);
      result = StudyChangeState.StudyChangeRequestFailed;
      allowedToLoadStudy = true;
      return result;
    }

    // Without a study nothing new is stored in the context, and validation below decides the
    // outcome.
    Study aStudy = aStudyInfo != null ? aStudyInfo.getStudy() : null;
    if (aStudy != null)
    {
      // Need to clear all non specified series
      List<String> anAllowedSeriesInstanceUIDs = launchableExam.getAllowedSeriesUIDs();
      // A null or empty allowed list keeps every series; otherwise all other series are removed
      // from aStudyInfo.
      if (anAllowedSeriesInstanceUIDs != null && !anAllowedSeriesInstanceUIDs.isEmpty())
        LaunchedExamContext.removeAllOtherSeries(aStudyInfo, anAllowedSeriesInstanceUIDs);

      // Set again after the series trimming; loadStudyInfo has already stored this same study info
      // object once.
      launchedExamContext.setPrimaryStudyInfo(aStudyInfo); // aStudy is already in itsStudyInfo
    }

    // Validation stops at the first helper that rejects.
    boolean validationResult = true;
    if(isMergePACSViewerActive)
      validationResult = mpViewerManager.validateStudyInfo();

    if(validationResult && areXMLAppsActive)
      validationResult = xmlIntegratedAppsManager.validateStudyInfo();

    if(!validationResult)
      result = StudyChangeState.StudyChangeRequestFailed;

    return result;
  }

  /**
   * Returns null when the study cannot be loaded (no study, or offline) or when loading throws;
   * exceptions are logged and not propagated.
   */
  private StudyInfo loadStudyInfo(boolean[] accessDenied)
  {
    StudyInfo aStudyInfo = null;
    // When canLoadStudyInfo is false, the accessDenied flag is left untouched and null is
    // returned.
    if (canLoadStudyInfo())
    {
      try
      {
        if (itsLogger.isDebugEnabled())
          itsLogger.debug("getStudyInfo: before loadStudyInfo()");
        // The jailed-viewing and primary-reading flags and the accessDenied array are passed
        // straight to LoadExamUtils.
        aStudyInfo = LoadExamUtils.loadStudyInfo(launchableExam.getStudyLocator(), launchableExam.getStudyInstanceUID(), WorkflowMode.isInJailedViewing(workflowMode), WorkflowMode.isInPrimaryReading(workflowMode), accessDenied);
        if (aStudyInfo != null && aStudyInfo.getStudy() != null)
          launchedExamContext.setPrimaryStudyInfo(aStudyInfo); // aStudy is already in itsStudyInfo

      }
      catch (Exception anException)
      {
        aStudyInfo = null;
        itsLogger.warn("Unable to access cache directory, please ensure all previous processed are terminated", anException);
      }
      if (itsLogger.isDebugEnabled())
        itsLogger.debug("getStudyInfo: loadStudyInfo() : EXIT");
    }
    return aStudyInfo;
  }

  /**
   * Returns false only after showing an error dialog. In jailed viewing nothing is fetched here,
   * but a fallback summary is still built from the primary study when one exists.
   */
  private boolean loadStudySummary()
  {
    boolean result = true;
    StudySummary aPrimaryStudySummary = null;
    ImageLoadHandler.LoadingErrorTypes imageSetLoadResult;
    String message = null;
    if (!WorkflowMode.isInJailedViewing(workflowMode))
    {
      try
      {
        // Server exams get their summary and priors through openStudy; CD viewing asks the viewer
        // manager for comparison summaries instead, and other local exams skip this step.
        if (launchableExam.isServerExam())
          aPrimaryStudySummary = openStudy(launchableExam.getStudyLocator(), launchedExamContext.getPrimaryStudy(), WorkflowMode.isInQCViewing(workflowMode));
        else if (WorkflowMode.isInCDViewing(workflowMode))
          mpViewerManager.setCDViewerComparisonStudySummaries(launchedExamContext.getPrimaryStudyUID());

        // load the image sets and comparison image sets
        if (isMergePACSViewerActive)
        {
          // The result of this call is checked; an error code with an empty message is not treated
          // as a failure.
          imageSetLoadResult = mpViewerManager.loadImageSets(launchedExamContext.getPrimaryStudyUID());
          if (imageSetLoadResult != ImageLoadHandler.LoadingErrorTypes.NO_ERROR)
          {
            message = ImageLoadHandler.getErrorMessage(imageSetLoadResult);
            if (!StringUtils.isNullOrEmpty(message))
            {
              result = false;
              SynthDialog.showMessageDialogInEventThread(message, "Study Load Error", JOptionPane.ERROR_MESSAGE, true);
            }
          }
        }

      }
      catch (Throwable t)
      {
        // Any throwable, such as a non-numeric timeout property in openStudy, leads to the same
        // comparison-study error dialog.
        result = false;
        SynthDialog.showMessageDialogInEventThread("Unable to Load Comparison Studies", "Study Load Error", JOptionPane.ERROR_MESSAGE, true);
        itsLogger.error("launchStudy() : Unable to Load Comparison Studies ", t);
      }
    }

    // Fallback when no summary was obtained (local exam, jailed viewing or a failed service call)
    // while a primary study exists.
    if (result && aPrimaryStudySummary == null && launchedExamContext.getPrimaryStudy() != null) // in case open study basic doesn't work
    {
      final Study primaryStudy = launchedExamContext.getPrimaryStudy();
      // A report count of -1 with no report URL is resolved through the server. Example: count -1
      // with an empty URL makes the call; count 2, or any URL, skips it.
      if (StringUtils.isNullOrEmpty(primaryStudy.getStudyReportURL()) && primaryStudy.getStudyReportCount().intValue() == -1)
      {
        // Report count is unknown, ask the server for it
        ExamServiceClient examClient = WebServiceClientCache.getInstance().getExamServiceClient(launchableExam.getStudyLocator().getServerURL());
        primaryStudy.setStudyReportCount(examClient.getDefaultReportServletReportCount(primaryStudy.getAccessionNumber()));
      }

      // The summary is built from the primary study and stored in the context, just as openStudy
      // stores the service's summary.
      aPrimaryStudySummary = LoadExamUtils.makeStudySummary(primaryStudy);
      launchedExamContext.setPrimaryStudySummary(aPrimaryStudySummary);
    }
    return result;
  }

  /**
   * Closes with no QC reason, so studyDeleted relies only on the server and series checks.
   */
  public synchronized StudyChangeState closeExam()
  {
    return closeExam(null);
  }
  /**
   * Queues a study for the named XML app's close macro; studies that are null or have no UID are
   * ignored, and later calls add to the same macro.
   */
  public void addCloseEventMacro(final String xmlAppName, Study theStudy)
  {
    if (theStudy == null || StringUtils.isNullOrEmpty(theStudy.getStudyInstanceUID()))
      return;

    // Reuses the app's existing macro when one is present; in that case the put below stores the
    // same object again.
    TransientMacro inMemoryMacro = closeStudyMacros.get(xmlAppName);
    if (inMemoryMacro == null)
      inMemoryMacro = new TransientMacro(xmlAppName);
    inMemoryMacro.getStudyList().add(theStudy);
    closeStudyMacros.put(xmlAppName, inMemoryMacro);
  }

  /**
   * Closes the current frame of the container that belongs to this manager, running through
   * SwingInvoker on the event dispatcher.
   */
  private void closePreviousMergePACSWindow()
  {
    // Captured because inside the anonymous Runnable "this" refers to the Runnable, not to the
    // manager.
    WorkflowManager workflowManager = this;
    final Runnable aRunnable = new Runnable()
    {
      @Override
      public void run()
      {
        ImageViewerContainer container = ImageViewerContainer.getViewerContainerbyWorkflowManager(workflowManager);
        if (container != null)
        {
          container.closeInstance(container.getCurrentFrame());
        }
      }
    };
    SwingInvoker.runInEventDispatcher(aRunnable, true);
  }

  /**
   * Returns UserCancelledRequest or StudyChangeRequestFailed while leaving the exam open and
   * locked. Any other result means the exam was fully closed; StudyChangeRequestSucceededMultiSUID
   * comes from a dialog answer of 3.
   */
  public synchronized StudyChangeState closeExam(QCOperationConstants.QCOperationsType theReason)
  {
    StudyChangeState result = StudyChangeState.StudyChangedRequestSucceeded;
    // With nothing launched there is nothing to close, and the load flag is left as it is.
    if (launchableExam == null)
      return result;

    itsLogger.info("Closing the exam: " + launchableExam.getStudyInstanceUID());
    // Pre-close checks and status updates run only for server exams that are not being reloaded
    // and not deleted; passing a QC reason counts as deleted.
    if (launchableExam.isServerExam() && !isReloadRequested() && !studyDeleted(theReason))
    {
      result = preCloseCheck();
      if (result == StudyChangeState.UserCancelledRequest || result == StudyChangeState.StudyChangeRequestFailed)
        return result;
      // 1 is what getStudyChangeState receives when neither the auto update nor the dialog runs,
      // so associated orders still get the primary's diagnostic status.
      int anAnswer = 1;
      
      // Read and cleared together, so a skip request covers exactly one close.
      boolean skipStatusUpdate = skipNextStatusUpdate;
      skipNextStatusUpdate = false;

      // Requires the workstation privilege. Outside QC viewing, the auto rule replaces the dialog
      // whenever its server property is set.
      if (canUserSetStatus() && !skipStatusUpdate)
      {
        if (!WorkflowMode.isInQCViewing(workflowMode) && isAutoStatusUpdateEnabled())
        {
          // Returns 1 when any displayed study changed status, otherwise 2.
          anAnswer = doAutoStatusUpdate();
        }
        else if (needShowUpdateStatusDialog())
          anAnswer = showExamStatusUpdationDialog();
      }

      // Cleared after the auto update, because the auto update walks through the displayed
      // studies.
      mpViewerManager.clearDisplayedStudies();

      // Maps the answer: 0 cancels, 3 gives the multi-SUID success, and any other value succeeds.
      result = getStudyChangeState(anAnswer);
      if (result == StudyChangeState.UserCancelledRequest)
      {
        itsLogger.info("Closing exam was cancelled by the user.");
        return result;
      }
    }
    // Everything below runs for each close that gets this far, including local, reloaded and
    // deleted exams; the event itself is logged only for server locators.
    logExamCloseEvent(launchedExamContext.getPrimaryStudyLocator(), launchedExamContext.getPrimaryStudy());

    // Each app's macro runs once with every study queued for it, then the map is emptied for the
    // next exam.
    if (!closeStudyMacros.isEmpty())
    {
      for (TransientMacro macro : closeStudyMacros.values())
        executeXMLCloseEventMacro(macro);

      closeStudyMacros.clear();
    }

    // Both helpers are closed before unlockExams releases the locks.
    if (isMergePACSViewerActive)
      mpViewerManager.close();

    if (areXMLAppsActive)
      xmlIntegratedAppsManager.close();

    unlockExams();
    // Clean-up stored study info.
    launchedExamContext.cleanUpPrimaryStudyInfo(!isMergePACSViewerActive);

    // Clean-up the launched study.
    launchableExam = null;

    // Loading is reopened after a full close.
    allowedToLoadStudy = true;

    return result;
  }

  /**
   * True when the server reports the primary study deleted, when the online study has no series
   * left, or when any QC reason is passed with a loaded study; false for exams without a study.
   */
  private boolean studyDeleted(QCOperationConstants.QCOperationsType theReason)
  {
    boolean result = false;
    if (this.launchableExam.hasStudy())
    {
      String aPrimaryStudyInstanceUID = launchedExamContext.getPrimaryStudyUID();
      // This asks the server on each close of an exam that has a study.
      boolean aIsStudyDeletedInServer = QCRequestManager.isStudyDeleted(getBaseUrl(),aPrimaryStudyInstanceUID);
      Study aStudy = launchedExamContext.getPrimaryStudy();
      if (aIsStudyDeletedInServer || ( aStudy != null && 
                                       ((QCViewerUtil.isOnlineStudy(aStudy) && aStudy.getSeriesCount()==0) || theReason != null)))
          result = true;        
    }  
    return result;
  }

  /**
   * Returns StudyChangeRequestFailed only when free memory is still below the limit after a second
   * collection request and the user answers No.
   */
  private StudyChangeState manageMemoryB4Launching()
  {
    itsLogger.info("Memory management before launching the exam.");
    StudyChangeState result = StudyChangeState.StudyChangedRequestSucceeded;
    StopWatch aStopWatch = new StopWatch("PROFILE: manageMemoryB4Launching: ");
    aStopWatch.start();
    MemoryUsageUtilities.logMemoryUsageInfo(true);

    // Garbage collection is requested on a separate daemon thread that is not joined, so the free
    // memory measured below may be read before it finishes.
    final Runnable aRunnable = new Runnable()
    {
      @Override
      public void run()
      {
        System.gc();  // order of running gc() vs showing lowMemoryDialog matters!
      }
    };
    final Thread aThread = new Thread(aRunnable, "gc");
    aThread.setDaemon(true);
    aThread.setPriority(Thread.NORM_PRIORITY);
    aThread.start();
    itsLogger.info(aStopWatch.formatLapTime("Garbage Collector run"));   // skip join for now

    // The threshold check runs only in modes that ask for it; the collection request above runs in
    // every mode.
    if (workflowMode.isNeedCheckMemoryAvailibility())
    {
      // Thresholds are in MB: the default 0 means unset, -1 from either preference turns the check
      // off, and a positive user value overrides the site value.
      int aUserMinMemoryPref = PreferenceManager.getInstance().getPreferenceAsInt("userOutOfMemoryWarningThreshold", 0);
      int aSiteMinMemoryPref = PreferenceManager.getInstance().getSitePreferenceAsInt("siteOutOfMemoryWarningThreshold", 0);
      if (aSiteMinMemoryPref != -1 && aUserMinMemoryPref != -1)  // -1 disables the low memory check
      {
        // Example: site 50 with user 0 gives a 50 MB limit; site 50 with user 30 gives 30; both at
        // 0 keep the 20 MB default.
        int aFreeMemLimit = MIN_FREE_MEMORY;  // set to MIN as default
        if (aSiteMinMemoryPref > 0)
          aFreeMemLimit = aSiteMinMemoryPref;
        if (aUserMinMemoryPref > 0)
          aFreeMemLimit = aUserMinMemoryPref;

        // Runtime.freeMemory gives the free bytes of the current heap; for example 31457280 bytes
        // becomes 30 MB after the two integer divisions.
        int aFreeMem = (int) (Runtime.getRuntime().freeMemory() / 1024 / 1024);
        itsLogger.info("Free java memory:" + aFreeMem + " (MB)");

        // Below the limit, a second gc request is made on this thread and memory is measured again
        // before any dialog appears.
        if (aFreeMem < aFreeMemLimit)
        {
          System.gc();  // need gc() since the early gc() may not trigger showing the dialog when aFreeMemLimit is too small
          itsLogger.info(aStopWatch.formatLapTime("Garbage Collector second run for low memory warning in secondary viewer "));  // skip join for now
          itsLogger.info("Requested garbage collection. Free java memory:" + aFreeMem + " (MB)");
          aFreeMem = (int) (Runtime.getRuntime().freeMemory() / 1024 / 1024);  // get the new value again
          if (aFreeMem < aFreeMemLimit)
          {
            itsLogger.warn("Low memory dialog displayed. Free memory:" + aFreeMem + "<" + aFreeMemLimit);
            // The question is shown in the Synth look and feel, and the system look and feel is
            // restored right after. Only an explicit No fails the request, so closing the dialog
            // lets the launch continue.
            LookAndFeelManager.setSynthLookAndFeel();
            final int anOption = JOptionPane.showOptionDialog(null, "Application is low on memory. Please close some viewers before opening a new one.\n" + "Are you sure you want to continue with opening a new viewer?", "Low Memory Warning", JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE, null, null, null);
            LookAndFeelManager.resetSystemLookAndFeel();
            if (anOption == JOptionPane.NO_OPTION)
            {
              result = StudyChangeState.StudyChangeRequestFailed;
            }
          }
        }
      }
    }
    itsLogger.info(aStopWatch.formatLapTime("Total memory management time"));

    return result;
  }

  /**
   * The viewer gets a veto only while exams are locked; the XML apps are asked only when the
   * viewer did not object.
   */
  private StudyChangeState preCloseCheck()
  {
    StudyChangeState result = StudyChangeState.StudyChangedRequestSucceeded;
    if (isMergePACSViewerActive && examLockManager != null && examLockManager.areExamsLocked())
    {
      result = mpViewerManager.preCloseCheck();
      itsLogger.info("PreClose Check result by MergePACS Viewer: " + result);
    }

    if (result == StudyChangeState.StudyChangedRequestSucceeded && areXMLAppsActive)
    {
      result = xmlIntegratedAppsManager.preCloseCheck();
      itsLogger.info("PreClose Check result by XML integrated Apps: " + result);
    }

    return result;
  }

  /**
   * Locks one study for the current session and returns LOCK_FAIL for a null or file locator;
   * otherwise it returns the lock manager's status.
   */
  public synchronized LockStatus lockStudy(final String theStudyInstanceUid)
  {
    LockStatus studyLockStatus = LockStatus.LOCK_FAIL;
    ExamKey examKey = new ExamKey(theStudyInstanceUid);
    if (itsLogger.isDebugEnabled())
      itsLogger.debug("lockStudy(SUID): called for SUID " + theStudyInstanceUid + ".");
    StudyLocator aLocator = getStudyLocator(examKey);
    // File-URL locators mark local studies, which are never locked.
    if (aLocator != null && !aLocator.isFileURL()) // only lock server study
    {
      studyLockStatus = examLockManager.lock(examKey,true);
      if (LockStatus.LOCK_FAIL.equals(studyLockStatus))
        itsLogger.warn("lockStudy(SUID): could not retrieve lock the study with StUID: " + theStudyInstanceUid + ".");
    }
    else
      itsLogger.info("lockStudy(SUID): called for a study that is local, nothing to be done.");

    if (itsLogger.isDebugEnabled())
      itsLogger.debug("lockStudy(SUID): complete for SUID: " + theStudyInstanceUid + ".");
    return studyLockStatus;
  }

  /**
   * Releases one study's lock; nothing happens in modes without a lock manager.
   */
  public synchronized void unlockStudy(final String theStudyInstanceUid)
  {
    if (examLockManager != null)
    {
      if (itsLogger.isDebugEnabled())
        itsLogger.debug("unlockStudy(): called for SUID: " + theStudyInstanceUid + ".");

      examLockManager.unlock(new ExamKey(theStudyInstanceUid));

      if (itsLogger.isDebugEnabled())
        itsLogger.debug("unlockStudy(): complete for SUID: " + theStudyInstanceUid + ".");
    }
  }

  /**
   * The owner callbacks read the current launchedExamContext, so they need a launch to have
   * created one.
   */
  @Override
  public StudyLocator getStudyLocator(ExamKey theExamKey)
  {
    return launchedExamContext.getStudyLocator(theExamKey);
  }

  @Override
  public UIWorkflowStatusUpdateBean getStatusUpdateBean(ExamKey theExamKey, boolean theForceReload)
  {
    return launchedExamContext.getStatusUpdateBean(theExamKey, theForceReload);
  }

  @Override
  public void clearExamStatus()
  {
    launchedExamContext.clearExamStatuses();
  }

  /**
   * Locks the primary exam, and its priors when allowed, in one request with the primary first.
   * handleExamLockStatus turns each outcome it does not accept into a StudyLockFailedException.
   */
  private synchronized void lockExam() throws StudyLockFailedException
  {
    if (itsLogger.isDebugEnabled())
      itsLogger.debug("lockStudy(): called.");

    StudyLocator aLocator = launchableExam.getStudyLocator();
    if (launchableExam.isServerExam())
    {
      itsLogger.debug("lockStudy(): retrieving status update bean for primary study.");
      ExamKey examKey = launchableExam.getExamKey();

      // A missing status bean aborts locking with an exception before any lock is requested.
      UIWorkflowStatusUpdateBean primaryUpdateBean = getStatusUpdateBean(examKey, false);

      if (primaryUpdateBean == null)
      {
        itsLogger.warn("lockStudy(): could not retrieve status update bean for primary study.");
        throw new StudyLockFailedException("unknown reason", examKey.toString(), null);
      }
      else
      {
        itsLogger.debug("lockStudy(): done retrieving status update bean for primary study.");
        boolean isPrimaryLockedInCurrentSession = false;
        LockStatus studyLockStatus = null;

        // A primary already locked in this viewer session becomes LOCK_EXIST with the in-session
        // flag and no prior locking; both branches of handleExamLockStatus then throw for it.
        if (ImageViewerContainer.isExamLockedInCurrentSession(examKey))
        {
          itsLogger.warn("Primary study is locked in current viewer session. \n SUID:" + launchableExam.getStudyInstanceUID());
          studyLockStatus = LockStatus.LOCK_EXIST;// If the study to be opened is already locked, we don't consider prior studies in this case
          isPrimaryLockedInCurrentSession = true;
        }
        else
        {
          // Prior keys are added only when the mode may lock priors; otherwise the list holds just
          // the primary.
          List<ExamKey> aListOfExamsToLock = getPriorExamKeysToLock();
          aListOfExamsToLock.add(0, examKey); // the primary study should always the first element
          studyLockStatus = examLockManager.lock(aListOfExamsToLock, true);
        }

        // When the primary study is not loaded, as for order exams, the description falls back to
        // an empty string and the accession to the exam key's.
        Study aPrimaryStudy = launchedExamContext.getPrimaryStudy();
        handleExamLockStatus(aLocator, examKey, aPrimaryStudy != null ? aPrimaryStudy.getStudyDescription() : "", aPrimaryStudy != null ? aPrimaryStudy.getAccessionNumber() : examKey.getAccessionNumber(), studyLockStatus, isPrimaryLockedInCurrentSession, true);
      }
    }
    else
      throw new StudyLockFailedException("study being local", launchableExam.getStudyInstanceUID(), null);
  }

  /**
   * Returns a new empty list unless the mode allows prior locking and needLockTheExam holds.
   */
  private List<ExamKey> getPriorExamKeysToLock()
  {
    List<ExamKey> aListOfStudiesToLock = new ArrayList<>();
    if (WorkflowMode.canLockPriors(workflowMode) && needLockTheExam())  // priors are only locked if the workflow mode allows it
    {
      aListOfStudiesToLock = launchedExamContext.getPriorStudyUidsToLock();
    }
    return aListOfStudiesToLock;
  }

  /**
   * With the viewer active, existing locks from other sessions are accepted. Without the viewer,
   * any status other than LOCK_SUCCESS throws, with permit set to false and no study UID.
   */
  private void handleExamLockStatus(StudyLocator aLocator, ExamKey examKey, String examDescription, String accessionNumber, LockStatus studyLockStatus, boolean isStudyLockedInCurrentSession, boolean isPermitExistingLocks) throws StudyLockFailedException
  {
    if(isMergePACSViewerActive)
      handleStudyLockStatus(aLocator, examKey.getStudyInstanceUID(), examDescription, accessionNumber, studyLockStatus, isStudyLockedInCurrentSession, isPermitExistingLocks);
    else if(!LockStatus.LOCK_SUCCESS.equals(studyLockStatus))
    {
      String aMessage = "Exam " + ClientDisplayUtils.formatDICOMTextString (examDescription) + " can't be locked. The requested operation is not allowed.";
      throw new StudyLockFailedException(aMessage, null, examDescription, accessionNumber, studyLockStatus, isStudyLockedInCurrentSession, false);
    }
  }
  
  /**
   * Throws on LOCK_FAIL, and on LOCK_EXIST when existing locks are not permitted or the lock is
   * held in this session; otherwise it returns normally. The exception carries the message the
   * user will see.
   */
  public void handleStudyLockStatus(StudyLocator aLocator, String studyUID, String studyDescription, String accessionNumber, LockStatus studyLockStatus, boolean isStudyLockedInCurrentSession, boolean isPermitExistingLocks) throws StudyLockFailedException
  {
    if (itsLogger.isDebugEnabled())
      itsLogger.debug(String.format("handleStudyLockStatus(): StudyLockStatus : %s \n SUID :%s \n Desc :%s \n Acc# : %s \n", studyLockStatus.toString(), studyUID, studyDescription, accessionNumber));
    if (LockStatus.LOCK_SUCCESS.equals(studyLockStatus))
    {
    }

    if (LockStatus.LOCK_EXIST.equals(studyLockStatus) && isPermitExistingLocks && !isStudyLockedInCurrentSession)
    {
    }

    // Example: LOCK_EXIST with permit true from another session returns normally; the same status
    // with the in-session flag throws.
    if (LockStatus.LOCK_FAIL.equals(studyLockStatus) || (LockStatus.LOCK_EXIST.equals(studyLockStatus) && (!isPermitExistingLocks || isStudyLockedInCurrentSession)))
    {
      // Asks the server which user holds the lock, for use in the message.
      String aLockedUser = QCRequestManager.getLockedUser(aLocator.getServerURL(),studyUID);

      // QC viewing uses a shorter message without the non-diagnostic note.
      if (WorkflowMode.isInQCViewing(workflowMode))
      {
        String aMessage = "Study " + ClientDisplayUtils.formatDICOMTextString(studyDescription) + " is locked by user " + aLockedUser + ". The requested operation is not allowed.";
        throw new StudyLockFailedException(aMessage, studyUID, studyDescription, accessionNumber, studyLockStatus, isStudyLockedInCurrentSession, isPermitExistingLocks);

      }

      String aMessage = "Unable to lock primary exam " + ClientDisplayUtils.formatDICOMTextString(studyDescription) + " with accession number " + accessionNumber + " due to the exam being locked by user " + aLockedUser + ".\n" + "Study is opened for non-diagnostic reading.";

      // A lock held in this session gets the cannot-open wording instead of the non-diagnostic
      // one.
      if (isStudyLockedInCurrentSession)
        aMessage = getStudyCannotOpenMessage(studyDescription, accessionNumber, "the exam being locked by user " + aLockedUser);

      throw new StudyLockFailedException(aMessage, studyUID, studyDescription, accessionNumber, studyLockStatus, isStudyLockedInCurrentSession, isPermitExistingLocks);
    }
  }


  /**
   * Releases all of the session's locks in one call, but only when some are held.
   */
  public synchronized void unlockExams()
  {
    itsLogger.debug("unlockExams(): called.");
    if (examLockManager != null && examLockManager.areExamsLocked())
      examLockManager.unlock();

    itsLogger.debug("unlockExams(): complete.");
  }

  /**
   * Shows the status dialog for the primary exam and all locked exams, then sends the primary's
   * dimensions when the answer is 1 or 3. Send failures are logged and the answer is still
   * returned.
   */
  private int showExamStatusUpdationDialog()
  {
    int anAnswer = 1;
    UIWorkflowStatusUpdateBean theWorkflowBean = getStatusUpdateBean(launchableExam.getExamKey(), true);
    anAnswer = StudyStatusUpdationDialog.showDialog(theWorkflowBean,
                                                    null, STATUS_DIALOG_TITLE, 
                                                    examLockManager.getLockedExams(),
                                                    launchedExamContext,
                                                    null /* primary study */,
                                                    true, true, 
                                                    WorkflowMode.isInQCViewing(workflowMode));

    // Answers 1 and 3 save the statuses. In QC viewing with a session ID and performed operations,
    // a reason-for-change event is also created from the dialog's reason text.
    if(anAnswer == 1  || (anAnswer == 3))
      try
      {
        WorkflowStatusServiceClient aWkFlStClient = WebServiceClientCache.getInstance().getWorkflowStatusServiceClient(getBaseUrl());
        aWkFlStClient.updateStatusDimensionsForExam(launchableExam.getExamKey(),theWorkflowBean.getWebServiceBean());

        if(WorkflowMode.isInQCViewing(workflowMode) &&
           QCParams.getInstance().getSessionId()!= null && 
           QCParams.getInstance().isQCOperationsPerformed())
        {
          QCRequestManager.getRequestClient(getBaseUrl()).createReasonForChangeEvent(launchedExamContext.getPrimaryStudyUID(), QCParams.getInstance().getSessionId(),StudyStatusUpdationDialog.itsReason.getText());
        }   
      } catch (Exception e)
      {
        itsLogger.error("Could not send updated status from status dialog to server.", e);
      }   
    else if(anAnswer == 2 && WorkflowMode.isInQCViewing(workflowMode) &&
              QCParams.getInstance().getSessionId()!= null && 
              QCParams.getInstance().isQCOperationsPerformed())
    {
      // Answer 2 saves no statuses but still records the QC reason under the same conditions;
      // answer 0 does neither.
      QCRequestManager.getRequestClient(getBaseUrl()).createReasonForChangeEvent(launchedExamContext.getPrimaryStudyUID(), QCParams.getInstance().getSessionId(),StudyStatusUpdationDialog.itsReason.getText());
    }

    return anAnswer;
  }


  /**
   * Null for local exams; the service clients that receive it here are used only on paths for
   * server exams.
   */
  private String getBaseUrl()
  {
    String baseURL = null;
   if (launchableExam.isServerExam())
     baseURL = launchableExam.getStudyLocator().getServerURL();
   return baseURL;
  }

  /**
   * Merges one asynchronous prior-search result. It updates the status message, adds priors to the
   * context, rechecks duplicates and hanging protocols, locks new priors and informs the viewer.
   * Response codes 1 and 3 end a partial-result session.
   */
  private void setupPriorsAndHangingProtocols(StudySummary primaryStudy, OpenStudyQueryResult queryResult)
  {
    boolean priorAdded = false;
    
    // Unlike setPriorSearchStatus, this always overwrites the message with the latest result's
    // codes.
    synchronized(priorSearchStatusLock)
    {
      priorSearchStatus = SearchResultCodes.getFinalMessage(new ArrayList<Integer>(Arrays.asList(queryResult.getQueryResultCodes())));
    }
    // A user who opened with partial results gets a status event when code 1 or 3 arrives, with
    // any error text appended.
    if(isPartialResultUsed &&(queryResult.getResponseCode() == 1 || queryResult.getResponseCode() == 3) )
    {
      String aMessage =  "Prior search is complete for the study with accession: "+primaryStudy.getAccessionNumber()+ 
          (StringUtils.isNullOrEmpty(priorSearchStatus) ? "" :" with ERROR: "+ priorSearchStatus);
      
      StatusEventManager.getInstance().notifyStatusEvent(6, aMessage);
    }
    
    // Code 3 only reports completion to the viewer; no priors or hanging protocols are taken from
    // it.
    if(queryResult.getResponseCode() == 3)
    {
      notifyPriorsAdded(priorSearchStatus, true);
      isPartialResultUsed = false;
      return;
    }
    
    priorAdded = launchedExamContext.setupPriors(queryResult);

    if (isMergePACSViewerActive)
    {
      // Duplicate warnings run when new priors arrived during a partial session; outside a partial
      // session they run for any code other than 2.
      if ((isPartialResultUsed && priorAdded) || (!isPartialResultUsed && queryResult.getResponseCode() != 2))
      {
        if (isPartialResultUsed)       
          itsLogger.info("Checking for duplicates with partial result.");
        mpViewerManager.checkAndWarnForDuplicateStudies();
      }
    }
    setupHangingProtocols(queryResult);

    // Example: a partial session receives code 1 with no new priors, so nothing is locked, the
    // viewer is told the search is complete and the partial flag is cleared.
    if (priorAdded || queryResult.getResponseCode() == 1)
    {
      if (priorAdded)
      {
        // lockAdditionalStudies() because the new priors were added, and they need to be checked for a lock as well
        lockAdditionalStudies();
      }
      
      //Notify the viewer that the studies are added and whether the prior search is complete.
      notifyPriorsAdded(priorSearchStatus, queryResult.getResponseCode() == 1);
      
      // Completion is marked both here and in the viewer's StudyManager.
      if(queryResult.getResponseCode() == 1)
      {
        isPartialResultUsed = false;
        setPriorSearchComplete(true);
        if (isMergePACSViewerActive)
          mpViewerManager.getStudyManager().setPriorSearchComplete(true);
      }
    }
  }

  /**
   * Hanging protocol summaries matter only to the viewer, so nothing happens with only XML apps
   * active.
   */
  private void setupHangingProtocols(OpenStudyQueryResult queryResult)
  {  
    if(isMergePACSViewerActive)
        mpViewerManager.processHPSummaryList(queryResult.getHpSummaries());
  }

  private void notifyPriorsAdded(String priorSearchResult, boolean complete)
  {
    if(isMergePACSViewerActive)
      mpViewerManager.processAddedPriors(priorSearchResult, complete);
  }

  /**
   * Locks priors that arrive after the first lock, under the same mode and privilege rules.
   */
  private void lockAdditionalStudies()
  {  
    if (examLockManager != null)
      examLockManager.lockAdditionalStudies(getPriorExamKeysToLock());
  }

  /**
   * Inverse flag: a complete search means no partial results are in use.
   */
  public void setPriorSearchComplete(boolean isSearchComplete)  
  {
    isPartialResultUsed = !isSearchComplete;
  }

  /**
   * Calls the openStudyBasic service for the primary study and returns its summary, or null.
   * Outside QC it first subscribes for asynchronous prior and hanging protocol results. If these
   * are not done within the configured timeout, it shows a warning dialog while a monitor thread
   * waits up to the give-up timeout.
   */
  public StudySummary openStudy(final StudyLocator theStudyLocator, final Study theStudy, boolean isQCEditor) throws Exception
  {
      ArrayList<OpenStudyQueryResult> openStudyQueryResultList = new ArrayList<>();
      StudySummary primaryStudy = null;
      StopWatch aStopWatch = new StopWatch("PROFILE: openStudy: ");
      aStopWatch.start();
      // A null study returns null without any service call.
      if (theStudy == null)
      {
        if(itsLogger.isDebugEnabled())
          itsLogger.debug("Unable to open study as the study model is null.");
      }else{
        if(itsLogger.isDebugEnabled())
          itsLogger.debug(aStopWatch.formatLapTime("Before creating  ExamServiceClient"));
        ExamServiceClient examClient = WebServiceClientCache.getInstance().getExamServiceClient(theStudyLocator.getServerURL());
        if(itsLogger.isDebugEnabled())
          itsLogger.debug(aStopWatch.formatLapTime("After creating  ExamServiceClient"));
        PriorsSelection aPriorSelectEnum = LoadExamUtils.getPriorSelectionCriteria();
        itsLogger.info("PriorStudiesSelection: " + aPriorSelectEnum.toString());
    
        PreferenceManager aPrefManager = PreferenceManager.getInstance();
        // The request asks for extended search results at priority 2 and takes the unread
        // preference as stored; voice clips are left out when the viewer is not active.
        PriorBuildingRequest aRequest = PriorSearcher.createPriorBuildingRequest(theStudy);
        aRequest.setExtendedSearchResultIncluded(true);
        aRequest.setPriority(2);
        aRequest.setUnverifiedTreatedAsUnread(aPrefManager.getPreferenceAsBoolean("considerAllUnverifiedAsUnread", false));
    
        // No voice clips without the Merge PACS Viewer
        if (!isMergePACSViewerActive)
          aRequest.setVoiceClipInformationIncluded(false);      
        
        // Setup additional details for the study
        OpenStudyDetails openStudyDetails = new OpenStudyDetails();
        // For QC launches the service fills openStudyDetails, which is handed to the context after
        // the call.
        openStudyDetails.setRequestForQCLaunch(isQCEditor);
        openStudyDetails.setPrimaryStudyInstanceUID(theStudy.getStudyInstanceUID());
        // Any earlier subscription is stopped and released before a new one starts, so results for
        // a previous exam do not reach this one.
        stopOpenStudyBasicQuery();
    
        if (!isQCEditor)//QC Viewing don't have Priors.
        {
          // Results can arrive before openStudyBasic returns. They are queued under the list's
          // lock and replayed once the summary is set, so no result is processed without a primary
          // summary.
          OpenStudyBasicResultObserver openStudyBasicObserver = new OpenStudyBasicResultObserver()
          {
    
            @Override
            public void processErrorMessage(String theMessage)
            {
              itsLogger.error(theMessage);
            }
    
            @Override
            public void processResult(OpenStudyQueryResult aResult, String messageFromServer)
            {
              synchronized (openStudyQueryResultList)
              {
                if (itsLogger.isDebugEnabled())
                  itsLogger.debug("StudyManager:ProcessResultresult: " + aResult.toString());
                // results arriving before the primary study summary are queued
                if (launchedExamContext.getPrimaryStudySummary() == null)
                  openStudyQueryResultList.add(aResult);
                else
                  setupPriorsAndHangingProtocols(launchedExamContext.getPrimaryStudySummary(), aResult);
              }
            }
          };
          // Subscribing before the call lets the request carry the notification client ID and
          // subscription ID.
          openStudyBasicHandler = new OpenStudyBasicMessageHandler(openStudyBasicObserver, theStudyLocator.getServerURL());
          openStudyBasicHandler.subscribe();
          aRequest.setNotificationClientID(openStudyBasicHandler.getClientNotificationId());
          aRequest.setSubscriptionID(openStudyBasicHandler.getSubcribeId());
        }
        String timeoutMessage = null;
        List<Integer> aPriorSearchResultCodes = new ArrayList<>();
        // One-element array the service fills with an operation ID; the handler keeps it for later
        // stop and partial-result requests.
        long[] operationId = { 0L };
        try
        {
          primaryStudy = examClient.openStudyBasic(aRequest, openStudyDetails,
                                                   aPrefManager.getPreferenceAsBoolean("includeUnreadAsComparison", false),
                                                   aPrefManager.getPreferenceAsBoolean("includeNewerThenPrimaryAsComparison", false),
                                                   aPrefManager.getPreferenceAsBoolean("showComparisonKeyImageMontage", false),
                                                   aPriorSearchResultCodes, operationId);
    
          // The summary is set and the queue replayed under the same lock processResult uses, so a
          // result is either queued before the replay or handled directly after it.
          if (primaryStudy != null)
          {
            synchronized (openStudyQueryResultList)
            {
              launchedExamContext.setPrimaryStudySummary(primaryStudy);
              openStudyQueryResultList.forEach(x -> {setupPriorsAndHangingProtocols(launchedExamContext.getPrimaryStudySummary(), x);});
            }
          }
          if (openStudyBasicHandler != null)
            openStudyBasicHandler.setOperationId(operationId[0]);
        }
        catch (Exception e)
        {
          // A failed call keeps the cached study data, adds code 401 to the search result codes
          // and prepares a message to show later.
          itsLogger.warn("ExamClient.OpenStudyBasic webservice call timeout. use old Primarystudy.", e);
          timeoutMessage = "Update primary study failed. Use cached study infomation.";
          aPriorSearchResultCodes.add(Integer.valueOf(401));
        }
    
        itsLogger.info(aStopWatch.formatLapTime(" openStudyBasic web service response time"));
        // Keeps the first non-null message only; later asynchronous results overwrite it through
        // setupPriorsAndHangingProtocols.
        setPriorSearchStatus(aPriorSearchResultCodes);
    
        boolean warningShowed = false;
        if (!isQCEditor)//QC Viewing don't have Priors.
        {
          // Both timeouts come from server properties in seconds, with defaults 3 and 36000; a
          // non-numeric value throws NumberFormatException out of openStudy.
          int timeout = Integer.parseInt(PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("Merge.OpenStudyBasic.TimeOutSecond", "3"));
          final int giveupTimeout = Integer.parseInt(PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("Merge.OpenStudyBasic.GiveupTimeOutSecond", "36000"));
    
          // The dialog is built whenever results are still pending at this point, but it is shown
          // only if they do not finish within the timeout.
          if (!openStudyBasicHandler.isComplete())
          { 
            String aWarningMessage = "The search for priors and hanging protocols is not complete." 
                                      + "\nClick OK to open the study now with partial results."
                                      + "\nOtherwise, this dialog will be closed and the study will be opened when the " 
                                      +"priors and hanging protocols are ready.";
            if (timeoutMessage != null)
              aWarningMessage = timeoutMessage +"\n"+aWarningMessage;
                  
            ImageViewerContainer anImangeViewerContainer = ImageViewerContainer.getViewerContainerbyWorkflowManager(this);
            final JDialog dialog = SynthDialog.createWarningDialog( anImangeViewerContainer!= null ? 
                                                                     anImangeViewerContainer.getCurrentFrame():null, 
                                                                     aWarningMessage,
                                                                     "Open Study Prior Search");
        
            // Example with the defaults: results done after 2 seconds mean the dialog is disposed
            // without being shown; after 10 seconds it is shown while the monitor waits up to
            // 36000 seconds.
            if (!openStudyBasicHandler.waitForCompletion(timeout))
            {
              // Copied into final locals for the Runnable, because the field can be replaced by a
              // later openStudy.
              final OpenStudyBasicMessageHandler handler = openStudyBasicHandler;
              final String primarySuid = launchedExamContext.getPrimaryStudyUID();
              final Runnable aRunnable = new Runnable()
              {
                @Override
                public void run()
                {
                  // When the results complete or the give-up time passes, the monitor hides and
                  // disables the dialog; a user who closes it with OK leaves it enabled.
                  if (!handler.waitForCompletion(giveupTimeout))
                    itsLogger.error("OpenStudyBasic, priors and hangingProtocols are not complete. Primary study opened with partial result. Priamry Study UID: " + primarySuid);
                  dialog.setVisible(false);
                  dialog.setEnabled(false);
                }
              };
             // Maximum priority and daemon status, so it reacts promptly and does not keep the
             // application alive.
             final Thread t = new Thread(aRunnable, "WorkflowManager-OpenStudyBasicMonitor");
             t.setPriority(Thread.MAX_PRIORITY);
             t.setDaemon(true);
             t.start();
              dialog.setVisible(true);
              // We check if the dialog was hidden via "ok" not by waitForCompletion returned above.
              if (dialog.isEnabled())
              {
                // Marks the session as partial and asks the service for the results gathered so
                // far under the saved operation ID.
                setPriorPartialResultUsed(true);
                // use the partial result returned so far
                examClient.getCurrentOpenStudyBasicResult(handler.getOperationId());
              }
              dialog.dispose();
            }
            dialog.dispose();
            warningShowed = true;
          }
        }
        // The timeout message gets its own error dialog only when the pending-results branch above
        // was not entered.
        if (!warningShowed && timeoutMessage !=null)
          SynthDialog.showMessageDialogInEventThread(timeoutMessage, "Study Load Error", JOptionPane.ERROR_MESSAGE, true);
    
        // Process the openStudy-details returned from web-service, used for launching the study in QC Editor.
        if (openStudyDetails.isRequestForQCLaunch())
        {
          // The details filled in by the service are stored for launching the QC editor.
          launchedExamContext.setStudyDetailsForQCEditor(openStudyDetails);
          itsLogger.info(aStopWatch.formatLapTime(" setStudyDetailsForQCEditor"));
        }
        if (itsLogger.isDebugEnabled())
          itsLogger.debug(aStopWatch.formatLapTime("Waiting for openStudyBasicHandler to complete"));
      }
      itsLogger.info(aStopWatch.formatTime(" Total Time"));
      return primaryStudy;
  }

  public String getPriorSearchStatus()
  {
    return priorSearchStatus;
  }

  /**
   * First call wins: the message is set only while the status is still null.
   */
  public void setPriorSearchStatus(List<Integer> priorSearchResultCodes)
  {
    synchronized(priorSearchStatusLock)
    {
      if (priorSearchStatus == null)
        priorSearchStatus = SearchResultCodes.getFinalMessage(priorSearchResultCodes);  
    }
  }
  public boolean isPriorPartialResultUsed()
  {
    return this.isPartialResultUsed;
  }
  public void setPriorPartialResultUsed(boolean partialResultUsed)
  {
    this.isPartialResultUsed = partialResultUsed;
  }
  
  /** Method for checking exceptions raised related to locking/unlocking the exam
   *  */
  public boolean handleStudyLockException(StudyLockFailedException studyLockExp)
  {
    // Returns true to open anyway after showing the message, and false to stop the launch.
    LockStatus aLockStatus = studyLockExp.getLockStatus();
    // An exception without a lock status is shown as lock-not-available, and the exam still opens
    // for non-diagnostic reading.
    if (aLockStatus == null)
    {
      String aMessage = "Unable to lock primary study due to " + studyLockExp.getMessage() + ".\nStudy is opened for non-diagnostic reading.";
      showLockNotAvailableMsgDialog(aMessage);
      itsLogger.warn(aMessage);
    }
    else
    {
      boolean denyToOpen;
      switch (aLockStatus)
      {
        case LOCK_SUCCESS:
          denyToOpen = false;
          break;
        case LOCK_EXIST:
          // An existing lock denies unless existing locks are permitted and the lock is not held
          // in this session.
          denyToOpen = studyLockExp.isPermitExistingLocks() && !studyLockExp.isStudyLockedInCurrentSession() ? false : true;
          break;
        case LOCK_FAIL:
          // Outside QC a failed lock still opens unless the in-session flag is set; QC viewing
          // always refuses.
          if (WorkflowMode.isInQCViewing(workflowMode))
            denyToOpen = true;
          else
            denyToOpen = studyLockExp.isStudyLockedInCurrentSession() ? true : false;
          break;
        default:
          denyToOpen = true;
          break;
      }
      // QC viewing uses the lock-not-available dialog; other modes show the workstation dialog and
      // log an error.
      if (denyToOpen)
      {
        if(WorkflowMode.isInQCViewing(workflowMode))
        {
          showLockNotAvailableMsgDialog(studyLockExp.getMessage());
        }
        else
        {
          showWorkstationInfoDialog(studyLockExp.getMessage());
          itsLogger.error(studyLockExp.getMessage());
        }
        return false;
      }
      // the exam can still be opened, just inform the user
      showWorkstationInfoDialog(studyLockExp.getMessage());
      itsLogger.error(studyLockExp.getMessage());
    }
    return true;
  }
  
  /**
   * Enabled when the auto status server property has any non-empty value; parseAutoStatusPrefs
   * reads what that value contains.
   */
  private boolean isAutoStatusUpdateEnabled()
  {
    return (!StringUtils.isNullOrEmpty(
                                      PreferenceManager.getInstance().getServerConfiguration().
                                      getTorvodorServerProperty("Torvodor.Viewer.AutoStatusUpdate", null)));
  }
  
  /**
   * Status changes at close require the workstation privilege.
   */
  public boolean canUserSetStatus()
  {
    return PreferenceManager.getInstance().hasPrivilege("vw.canviewworkstation");
  }

  /**
   * Always false in modes without a lock manager.
   */
  public boolean isExamLocked(ExamKey theExamKey)
  {
    return examLockManager == null ? false : examLockManager.isExamLocked(theExamKey);
  }

  /**
   * Stops the server operation, unsubscribes and clears the handler; once the field is null,
   * further calls do nothing.
   */
  public void stopOpenStudyBasicQuery()
  {
    if(openStudyBasicHandler != null)
    {
      openStudyBasicHandler.stopOperationOnServer();
      openStudyBasicHandler.unsubscribe();
      openStudyBasicHandler = null;
    }
  }
  
  public void dispose()
  {
    stopOpenStudyBasicQuery();
    // The primary info is cleaned only when the context holds a primary study UID, with the same
    // argument closeExam uses.
    if (launchedExamContext.getPrimaryStudyUID() != null)
    {
      launchedExamContext.cleanUpPrimaryStudyInfo(!isMergePACSViewerActive);
      allowedToLoadStudy = true; // reset this boolean
    }
  }

  /**
   * Splits the auto status property on commas and trims each part into dimension name, target
   * status, then the allowed current statuses. Example: "DimA, S2, S0 ,S1" gives [DimA, S2, S0,
   * S1]. An exception yields an empty list.
   */
  public static List<String> parseAutoStatusPrefs()
  {

    List<String> aPrefComponents = new ArrayList<>();

    try
    {
      // Preference is a comma separated list: dimension name, target status, then the statuses it may be changed from.
      String aServerProperty = PreferenceManager.getInstance().getServerConfiguration().
          getTorvodorServerProperty("Torvodor.Viewer.AutoStatusUpdate", "");

      String[] comps = aServerProperty.split(",");

      for (String comp : comps)
        aPrefComponents.add(comp.trim());
    }
    catch (Exception ex)
    {
      itsLogger.error("Exception while parsing the auto status update property (Torvodor.Viewer.AutoStatusUpdate).", ex);
      aPrefComponents = new ArrayList<>();
    }

    return aPrefComponents;
  }

  /**
   * Applies the auto status rule to each study shown in the viewer and returns 1 when any study
   * was updated, otherwise 2. Example: studies returning 2, 1, 2 give 1.
   */
  private synchronized int doAutoStatusUpdate()
  {
    int returnCode = 2;
    List<String> autoStatusUpdatePrefs = parseAutoStatusPrefs();
    // Copied so the loop runs over a snapshot of the displayed studies.
    List<String> studyInstanceUIDs = new ArrayList<>(mpViewerManager.getDisplayedStudies()); 
    for (String aStudyInstanceUID : studyInstanceUIDs)
    {
      int thisReturnCode = doAutoStatusUpdate(aStudyInstanceUID, autoStatusUpdatePrefs,   getStudyLocator(new ExamKey(aStudyInstanceUID)).getServerURL(), getStatusUpdateBean(aStudyInstanceUID));
      returnCode = thisReturnCode == 2 ? returnCode : thisReturnCode;
    }

    return returnCode;
  }

  /**
   * Returns 1 after sending an update, and 2 when nothing changes or anything fails. The dimension
   * name matches case-insensitively, the target must be a valid option of that dimension, and the
   * current status must be in the allowed list.
   */
  public static int doAutoStatusUpdate(String theStudyInstanceUID, List<String> thePrefComponents, String theServerURL, UIWorkflowStatusUpdateBean theStudyStatusBean)
  {
    try
    {
      // Fewer than three parts means there is no rule to apply.
      if (thePrefComponents.size() < 3)
        return 2;

      String targetDimensionName = thePrefComponents.get(0);
      String toStatusID = thePrefComponents.get(1);
      // subList is a view of the parts after index 1; for example [DimA, S2, S0, S1] gives [S0,
      // S1].
      List<String> fromStatusIDs = thePrefComponents.subList(2, thePrefComponents.size());

      // An empty server URL falls back to the application's root server.
      String aServerURL = StringUtils.isNullOrEmpty(theServerURL) ? ViewerApplication.getServerRootURL() : theServerURL;
      WorkflowStatusServiceClient aWkFlStClient = WebServiceClientCache.getInstance().getWorkflowStatusServiceClient(aServerURL);

      UIStatusDimensionUpdateForm targetDimension = null;

      // The first dimension whose name matches wins; if none matches, the error below is logged
      // and 2 returned.
      for (UIStatusDimensionUpdateForm dimension : theStudyStatusBean.getDimensions())
      {
        if (dimension.getName().compareToIgnoreCase(targetDimensionName) == 0)
        {
          targetDimension = dimension;
          break;
        }
      }

      // Check if the toStatus is a valid Status ID
      if ( (targetDimension != null) && (targetDimension.getStatusUpdateOption(toStatusID) != null))
      {
        String currentStatusID = targetDimension.getCurrentStatusID();
        // Example with [DimA, S2, S0, S1]: a current status of S1 becomes S2 with parameter and
        // note cleared; a current status of S3 is left alone and 2 is returned.
        if (fromStatusIDs.contains(currentStatusID))
        {
          targetDimension.setCurrentStatusID(toStatusID);
          targetDimension.setCurrentParameter(null);
          targetDimension.setNote(null);
          aWkFlStClient.updateStatusDimensionsForStudy(theStudyInstanceUID, theStudyStatusBean.getWebServiceBean());
          return 1;
        }
        return 2;
      }
      itsLogger.error("doAutoStatusUpdate(): Invalid toStatus in ReadingWorkflowManager.ToStatus Id is : " + toStatusID);
    }
    catch (Exception e)
    {
      itsLogger.error("doAutoStatusUpdate() : Failed to set study status.: " + theStudyInstanceUID, e);
    }
    return 2;
  }

  /**
   * Status bean for a study given by UID, without a forced reload.
   */
  public UIWorkflowStatusUpdateBean getStatusUpdateBean(String theStudyInstanceUID)
  {
    return getStatusUpdateBean(new ExamKey(theStudyInstanceUID), false);
  }
  
  /**
   * Sends one status bean to the server for its exam. A bean without a web-service bean is skipped
   * with a warning; service errors are logged and rethrown.
   */
  public void updateExamStatusByWebService(final UIWorkflowStatusUpdateBean theStatusUpdateBean) throws Exception
  {
    if (itsLogger.isDebugEnabled())
      itsLogger.debug("updateExamStatusByWebService: entered");
    if (theStatusUpdateBean == null || theStatusUpdateBean.getWebServiceBean() == null)
    {
      itsLogger.warn("updateExamStatusByWebService: unable to update the exam status in the database");
      return;
    }
    String aStudyInstanceUID = theStatusUpdateBean.getStudyInstanceUID();
    ExamKey examKey = new ExamKey(aStudyInstanceUID);
    // Order-only exams have no study UID, so the key is built from accession, patient ID and
    // issuer.
    if (StringUtils.isNullOrEmpty(aStudyInstanceUID)) // exam with no image (order status only)
      examKey = new ExamKey(theStatusUpdateBean.getAccessionNumber(), theStatusUpdateBean.getPatientID(), theStatusUpdateBean.getWebServiceBean().getPtIDIssuer());
    WorkflowStatusServiceClient aWkFlStClient = null;
    try
    {
      String theServerURL = getStudyLocator(examKey).getServerURL();
      
      // The exam's cached statuses are removed from the context before the update is sent.
      launchedExamContext.removeExamStatuses(examKey);
      aWkFlStClient = WebServiceClientCache.getInstance().getWorkflowStatusServiceClient(theServerURL);

      long wsStartTime = System.nanoTime();
      aWkFlStClient.updateStatusDimensionsForExam(examKey, theStatusUpdateBean.getWebServiceBean());
      if (itsLogger.isDebugEnabled())
        itsLogger.debug("WS Profile:Time taken to updateExamStatusByWebService " + ((System.nanoTime() - wsStartTime) * 1e-06) + "ms");

    }
    catch (Exception e)
    {
      itsLogger.error("Fail to set exam statuse: " + examKey.toString(), e);
      throw e;
    }
    finally
    {
      // Worklist listeners are notified about study-type exams even when the update failed.
      if (examKey.isStudyType())
        StudyManager.notifyWorklistStatusChangedListeners(aStudyInstanceUID,-1, theStatusUpdateBean);
    }
    if (itsLogger.isDebugEnabled())
      itsLogger.debug("updateExamStatusByWebService: returning");
  }
  
  /**
   * Used for a QC-edited study. Its diagnostic dimension is preset to "UV" as both current and
   * initial status, the dialog is shown, and the result is saved and written back as display text;
   * errors are only logged.
   */
  public void updateStudyStatus(QCEditorStudy theNewStudy)
  {
    try
    {
      UIWorkflowStatusUpdateBean aStatusUpdateBean = getStatusUpdateBean(theNewStudy.getStudyInstanceUID());
      //Set the diagnostic dimension status as UV.
      aStatusUpdateBean.getDimension(0).setCurrentStatusID("UV");
      aStatusUpdateBean.getDimension(0).setInitialStatusID("UV");
      List<ExamKey> anExamList = new ArrayList<>(1);
      anExamList.add(launchableExam.getExamKey());
      // The bean is sent after the dialog whatever the user answered.
      StudyStatusUpdationDialog.showDialog(aStatusUpdateBean, null, STATUS_DIALOG_TITLE,
          anExamList, launchedExamContext, theNewStudy.getStudy(), false, false, true);
      updateExamStatusByWebService(aStatusUpdateBean);
      String aStatusString = "";
      // An empty status ID leaves the study's display status empty.
      String aStatusID = aStatusUpdateBean.getDiagnosticDimension().getCurrentStatusID();
      if (StringUtils.isNullOrEmpty(aStatusID))
        itsLogger.warn("getStudyStatusString: status unavailable");
       else
        aStatusString = launchedExamContext.getStatusStringByID(aStatusID);
      theNewStudy.setDiagnosticStatus(aStatusString);
    }
    catch (Exception theException)
    {
      itsLogger.error("Exception setting study status for study " + theNewStudy.getStudyInstanceUID() + " exception:", theException);
    }
  }

  /**
   * Sets the diagnostic status of the primary exam, then of associated or synchronized studies,
   * then of associated orders. Values other than "DI" are first looked up as display names.
   */
  private UnlockMarkResult markExamsStatus(String theStatus)
  {
    long aTime = System.currentTimeMillis();
    UnlockMarkResult result = UnlockMarkResult.FAILURE;

    try
    {
      UIWorkflowStatusUpdateBean thePrimaryStudyStatusBean = getStatusUpdateBean(launchableExam.getExamKey(), true);

      String aStatusID = theStatus;
      // Example: a value equal to an option's display name, ignoring case, becomes that option's
      // status ID; with no match the input itself is used as the ID.
      if (!"DI".equals(theStatus))
        aStatusID = getDiagnosticStatusID(aStatusID, thePrimaryStudyStatusBean); // get corresponding status code from tag code

      if (aStatusID != null)
      {
        thePrimaryStudyStatusBean.getDimension(0).setCurrentStatusID(aStatusID);
        thePrimaryStudyStatusBean.getDimension(0).setCurrentParameter(null);
        thePrimaryStudyStatusBean.getDimension(0).setNote(null);
      }
      // The primary is sent even when aStatusID is null, which happens only for a null input; the
      // bean is then sent unchanged.
      updateExamStatusByWebService(thePrimaryStudyStatusBean);
      result = UnlockMarkResult.SUCCESS_MARKED_ONE;

      List<String> aStudyInstanceUIDs = new ArrayList<>();
      List<String> associatedAccessionNumbers = launchedExamContext.getAssociatedExamsHolder().getAssociatedAccessions();

      // Associated accessions take priority; without any, the studies in sync are used.
      if (associatedAccessionNumbers != null && !associatedAccessionNumbers.isEmpty())
        aStudyInstanceUIDs = launchedExamContext.getAssociatedExamsHolder().getSUIDListOfAssociatedStudies(associatedAccessionNumbers);
      else
        aStudyInstanceUIDs = launchedExamContext.getAssociatedExamsHolder().getSUIDListOfSyncStudies();

      if (aStudyInstanceUIDs != null && aStudyInstanceUIDs.size() > 0)
      {
        for (String aStudyInstanceUID : aStudyInstanceUIDs)
        {
          UIWorkflowStatusUpdateBean aStudyStatusBean = getStatusUpdateBean(new ExamKey(aStudyInstanceUID), true);
          if (aStudyStatusBean != null && aStatusID != null)
          {
            aStudyStatusBean.getDimension(0).setCurrentStatusID(aStatusID);
            aStudyStatusBean.getDimension(0).setCurrentParameter(null);
            aStudyStatusBean.getDimension(0).setNote(null);
            updateExamStatusByWebService(aStudyStatusBean);
            // Each associated study that has a bean raises the result to MULTIPLE.
            result = UnlockMarkResult.SUCCESS_MARKED_MULTIPLE;
          }
        }

        // update associated order status also
        Set<SrvReq> anOrderList = launchedExamContext.getAssociatedExamsHolder().getAssociatedOrders();
        // Orders are updated only when at least one associated study UID was found; each order
        // gets a fresh no-study bean set to the same status.
        if (anOrderList != null && !anOrderList.isEmpty())
        {
          for (SrvReq order : anOrderList)
          {
            WorkflowStatusServiceClient aWkFlStClient = WebServiceClientCache.getInstance().getWorkflowStatusServiceClient(
                getBaseUrl());
            UIWorkflowStatusUpdateBean aStatusUpdateBean = PreferenceMenu.getStatusUpdateBeanForNoStudy(false, getBaseUrl());
            if (aStatusUpdateBean != null && aStatusID != null)
            {
              aStatusUpdateBean.getDimension(0).setCurrentStatusID(aStatusID);
              aStatusUpdateBean.getDimension(0).setCurrentParameter(null);
              aStatusUpdateBean.getDimension(0).setNote(null);
              aWkFlStClient.updateStatusDimensionsForOrder(order.getPatientid(), order.getPtidissuer(),
                                                            order.getAccessionnumber(), aStatusUpdateBean.getWebServiceBean());
            }
          }

        }
      }
    }
    catch (Exception theException)
    {
      // A failure after the primary update keeps SUCCESS_MARKED_ONE or SUCCESS_MARKED_MULTIPLE.
      itsLogger.error("Exception while updating the exam status", theException);
    }

    if (itsLogger.isDebugEnabled())
    {
      aTime = System.currentTimeMillis() - aTime;
      itsLogger.debug("It takes " + aTime + " millisec to mark the exams's status .");
    }
    return result;
  }

  /**
   * Makes the next closeExam skip the status dialog and the auto update once.
   */
  public synchronized void skipStatusUpdate()
  {
    skipNextStatusUpdate = true;
  }
  /**
   * Marks the session's exams with the given response status and skips the status step of the next
   * close; the locks are released when closeExam calls unlockExams. It relies on examLockManager,
   * which exists only in modes that need locking.
   */
  public synchronized WorkflowManager.UnlockMarkResult unLockAllStudiesAndMarkASResponseStatus(String theResponse)
  {
    long aTime = System.currentTimeMillis();

    UnlockMarkResult result = UnlockMarkResult.FAILURE;
    if (!examLockManager.areExamsLocked())
      return UnlockMarkResult.SUCCESS_MARKED_NONE;

    
    result = markExamsStatus(theResponse);     //Update the response status
    // Set after marking, so the close that follows does not ask for a status again.
    skipNextStatusUpdate = true;

    if (itsLogger.isDebugEnabled())
    {
      aTime = System.currentTimeMillis() - aTime;
      itsLogger.debug("It takes " + aTime + " millisec to mark as specified status and unlock the studies.");
    }

    return result;
  }

  /**
   * Uses the literal "DI", which markExamsStatus passes on without a display-name lookup.
   */
  public synchronized WorkflowManager.UnlockMarkResult unLockAllStudiesAndMarkAsRead()
  {
    return unLockAllStudiesAndMarkASResponseStatus("DI");
  }

  /**
   * Turns the dialog or auto-update answer into a close result and updates associated orders for
   * answers 1 and 3. Example: 3 updates the orders and returns
   * StudyChangeRequestSucceededMultiSUID; 2 returns plain success; 0 returns UserCancelledRequest.
   */
  private StudyChangeState getStudyChangeState(int theUserAnswer)
  {
    StopWatch aStopWatch = new StopWatch("PROFILE: getStudyChangeState:");
    aStopWatch.start();
    // 0 cancels the close; 1 and 3 also update the associated orders
    if (theUserAnswer != 0)
    {
      if (theUserAnswer == 1 || theUserAnswer == 3)
      {
        // update associated order status also
        Set<SrvReq> anOrderList = launchedExamContext.getAssociatedExamsHolder().getAssociatedOrders();
        // Each associated order receives the primary study's current diagnostic status; a failure
        // on one order is logged and the loop moves on.
        if (anOrderList != null && !anOrderList.isEmpty())
        {
          for (SrvReq order : anOrderList)
          {
            try
            {
              WorkflowStatusServiceClient aWkFlStClient = WebServiceClientCache.getInstance().getWorkflowStatusServiceClient(getBaseUrl());
              UIWorkflowStatusUpdateBean aPrimaryStatusUpdateBean = getStatusUpdateBean(launchedExamContext.getPrimaryStudyUID());
              UIWorkflowStatusUpdateBean aStatusUpdateBean = PreferenceMenu.getStatusUpdateBeanForNoStudy(false, getBaseUrl());
              aStatusUpdateBean.getDimension(0).setCurrentStatusID(aPrimaryStatusUpdateBean.getDiagnosticDimension().getCurrentStatusID());
              aStatusUpdateBean.getDimension(0).setCurrentParameter(null);
              aStatusUpdateBean.getDimension(0).setNote(null);
              aWkFlStClient
                  .updateStatusDimensionsForOrder(order.getPatientid(), order.getPtidissuer(), order.getAccessionnumber(), aStatusUpdateBean.getWebServiceBean());
            }
            catch (Exception e)
            {
              itsLogger.warn("Problem updating diagnostic dimension for associated order.", e);
            }
          }
        }
      }

      if (theUserAnswer == 3)
        return StudyChangeState.StudyChangeRequestSucceededMultiSUID;

      return StudyChangeState.StudyChangedRequestSucceeded;
    }
    if (itsLogger.isDebugEnabled())
      itsLogger.debug(aStopWatch.formatTime("total method time"));

    return StudyChangeState.UserCancelledRequest;
  }

  public MergePACSViewerManager getMergePACSViewerManager()
  {
    return mpViewerManager;
  }

  public XMLIntegratedAppsManager getXmlIntegratedAppsManager()
  {
    return xmlIntegratedAppsManager;
  }

  /**
   * Logs an open event for server studies; failures are only logged, so they never stop the
   * launch.
   */
  private void logExamOpenStartedEvent(StudyLocator studyLocator, Study study)
  {
    if (canLogExamViewingEvents(studyLocator, study))
    {
      try
      {
        TorvodorEventServiceClient anTorvodorEventServiceClient = WebServiceClientCache.getInstance().getTorvodorEventServiceClient(studyLocator.getServerURL());
        ViewerEventInfo aViewerEventInfo = getViewerEventInfoFromStudy(study);
        long wsStartTime = System.nanoTime();
        anTorvodorEventServiceClient.logViewingStudyStartedEvent(aViewerEventInfo);
        itsLogger.info("WS Profile:Time taken to log the viewing study started event " + ((System.nanoTime() - wsStartTime) * 1e-06) + "ms");
      }
      catch (Exception aLogEventException)
      {
        itsLogger.warn("Failed to log viewing study started event", aLogEventException);
      }
    }
  }

  /**
   * Logs the close event for server studies; like the open event, failures are only logged.
   */
  private void logExamCloseEvent(StudyLocator studyLocator, Study study)
  {
    if (canLogExamViewingEvents(studyLocator, study))
    {
      try
      {
        TorvodorEventServiceClient anTorvodorEventServiceClient = WebServiceClientCache.getInstance().getTorvodorEventServiceClient(studyLocator.getServerURL());
        ViewerEventInfo aViewerEventInfo = getViewerEventInfoFromStudy(study);
        // With the viewer active, it supplies the count of primary study images viewed.
        if(isMergePACSViewerActive)
          aViewerEventInfo.setNumImagesViewed(mpViewerManager.getPrimaryStudyViewedImageCount());
        else
          aViewerEventInfo.setNumImagesViewed(-1); // viewed images are unknown outside the Merge PACS Viewer
        long wsStartTime = System.nanoTime();
        anTorvodorEventServiceClient.logViewingStudyFinishedEvent(aViewerEventInfo);
        itsLogger.info("WS Profile:Time taken to log the the viewing study finished event " + ((System.nanoTime() - wsStartTime) * 1e-06) + "ms");
      }
      catch (Exception aLogEventException)
      {
        itsLogger.warn("Failed to log viewing study finished event", aLogEventException);
      }
    }
  }

  /**
   * Only non-null, non-file locators qualify.
   */
  private boolean canLogExamViewingEvents(StudyLocator studyLocator, Study study)
  {
    return studyLocator != null && !studyLocator.isFileURL();  // only server exams
  }

  /**
   * True once a launch created a context whose primary exam key is set.
   */
  public boolean hasExamLaunched()
  {
    return launchedExamContext != null && launchedExamContext.getPrimaryExamKey() != null;
  }

  /**
   * Affects only later launches in primary reading, through the recomputation of
   * isMergePACSViewerActive.
   */
  public void activateMergePACSViewer(boolean theIsEnabled)
  {
    mergePACSViewerIsEnabled = theIsEnabled;
  }
  
  public boolean isMergePACSViewerActivated()
  {
    return mergePACSViewerIsEnabled;
  }

  private static ViewerEventInfo getViewerEventInfoFromStudy(Study study)
  {
    ViewerEventInfo aViewerEventInfo = new ViewerEventInfo();
    aViewerEventInfo.setStudyInstanceUid(study.getStudyInstanceUID());
    aViewerEventInfo.setAccession(study.getAccessionNumber());
    aViewerEventInfo.setPatientName(study.getPatientName());
    aViewerEventInfo.setPatientMRN(study.getPatientID());
    aViewerEventInfo.setPtIDIssuer(study.getPtIDIssuer());
    aViewerEventInfo.setModality(study.getSeriesModalitiesString());
    aViewerEventInfo.setNumStudyImages(study.getNumStudyImages());
    // Total physical memory in whole GiB, truncated: 17179869184 bytes gives 16, and 1.5 GiB gives
    // 1.
    aViewerEventInfo.setRamSize((int) (SystemInformation.getTotalPhysicalMemory() / (1024 * 1024 * 1024)));
    aViewerEventInfo.setViewerVersion(Version.LABEL);
    return aViewerEventInfo;
  }

  /**
   * Case-insensitive lookup by display name among the options of dimension 0; the input comes back
   * unchanged when no option matches.
   */
  private static String getDiagnosticStatusID(String theStatus, UIWorkflowStatusUpdateBean theStatusBean)
  {
    List<UIStatusUpdateOption> aStatuses = theStatusBean.getDimension(0).getStatuses();
    for (UIStatusUpdateOption aStatusOption : aStatuses)
    {
      if (aStatusOption.getDisplayName().equalsIgnoreCase(theStatus))
        return aStatusOption.getStatusID();
    }
    return theStatus;
  }
  
  public boolean isInPrimaryReading()
  {
    return WorkflowMode.isInPrimaryReading(workflowMode);
  }

  public boolean isInJailedImageViewing()
  {
    return WorkflowMode.isInJailedViewing(workflowMode);
  }
  
  /**
   * Lets outside callers set or lift the block that launchExam checks.
   */
  public synchronized void allowedToLoadStudy(boolean state)
  {
    allowedToLoadStudy = state;
  }
  
  /**
   * Requesting a reload lifts the load block and makes the next closeExam skip pre-close checks
   * and status updates.
   */
  public synchronized void setReloadRequested(boolean reloadRequested)
  {
    this.reloadRequested = reloadRequested;
    
    if(reloadRequested)
      allowedToLoadStudy = true;  // force loading
  }

  public synchronized boolean isReloadRequested()
  {
    return reloadRequested;
  }
  /**
   * Can be null before the first launch that passes its checks.
   */
  public synchronized LaunchedExamContext getLaunchedExamContext()
  {
    return launchedExamContext;
  }
  
  /**
   * Read under schedulerLock, although the field is also volatile.
   */
  public boolean getOptimizePaging()
  {
    synchronized (schedulerLock)
    {
      return optimizePaging;
    }
  }
  
  /**
   * Turns paging optimization on and cancels any pending reset, so the 2-second countdown starts
   * again at the next timedResetPaging call.
   */
  public void setOptimizePaging()
  {
    synchronized (schedulerLock)
    {
      this.optimizePaging = true;
      if (nonPagingWorkflowTaskFuture != null )
      {
        this.nonPagingWorkflowTaskFuture.cancel(true);
        nonPagingWorkflowTaskFuture = null;    
      }
    }
  }

  /**
   * Schedules optimizePaging to switch off after 2 seconds unless a reset is already pending.
   * Example: calls at 0 s and 1 s give a single reset at 2 s.
   */
  public void timedResetPaging()
  {
    synchronized (schedulerLock)
    {
      // an already scheduled reset is kept
      if (nonPagingWorkflowTaskFuture == null)
      {
        // The task also clears the future, so a later call can schedule again.
        Runnable task = () -> {
          optimizePaging = false;
          nonPagingWorkflowTaskFuture = null;
        }; 
        this.nonPagingWorkflowTaskFuture = nonPagingWorkflowResumeScheduler.schedule(task, 2, TimeUnit.SECONDS);
      }
    }
  }

  /**
   * Unlike the field, this is true only while a launched context has a primary exam key.
   */
  public synchronized boolean isMergePACSViewerActive()
  {
    return launchedExamContext != null && launchedExamContext.getPrimaryExamKey() != null && isMergePACSViewerActive;
  }
  
  // Static method utilities
  private static void showLockNotAvailableMsgDialog(String theMessage)
  {
    SynthDialog.showMessageDialogInEventThread(theMessage, "Study Locking Not Available", JOptionPane.INFORMATION_MESSAGE);
  }
  
  private static void showWorkstationInfoDialog(String theMessage)
  {
    SynthDialog.showMessageDialogInEventThread(theMessage, "Merge PACS Workstation", JOptionPane.INFORMATION_MESSAGE);
  }
  
  /**
   * Builds the cannot-open text from the description formatted for display, the accession and the
   * reason.
   */
  private static String getStudyCannotOpenMessage(String theStudyDesc, String theAccession, String message)
  {
    StringBuilder aMessage = new StringBuilder("Unable to lock primary exam ")
                    .append(ClientDisplayUtils.formatDICOMTextString (theStudyDesc)).append(" with accession number ")
                    .append(theAccession).append(" due to ").append(message).append(".\n").append("Study cannot be opened.");
    String aMessageString = aMessage.toString();
    return aMessageString;
  }
  
  /**
   * Shows that text in the workstation information dialog.
   */
  public static void showStudyCannotOpenMessage(String theStudyDesc, String theAccession, String message)
  {
    String msg = getStudyCannotOpenMessage(theStudyDesc, theAccession, message);
    SynthDialog.showMessageDialogInEventThread(msg, "Merge PACS Workstation", JOptionPane.INFORMATION_MESSAGE);
  }
  
  //Events
  private void executeXMLCloseEventMacro(final TransientMacro theInMemoryMacro)
  {
    // Each queued macro runs through SwingInvoker on the event dispatcher; closeExam calls this
    // once per app before clearing the map.
    final MacroCommandAdapter aMacroCmdAdapter = new MacroCommandAdapter(theInMemoryMacro, true);
    final Runnable aRunnable = new Runnable()
    {
      @Override
      public void run()
      {
        aMacroCmdAdapter.executeTransientMacro();
      }
    };
    SwingInvoker.runInEventDispatcher(aRunnable,true);
  }


}
