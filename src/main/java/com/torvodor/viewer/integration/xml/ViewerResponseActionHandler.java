/*
 * Base class for handlers that act on image viewer windows. Each handler holds one requested
 * action, a study status, an accession number and related inputs. Subclasses implement
 * performAction and combine the protected helpers to find study windows, close them, open or load
 * studies, update study status through the workflow manager, or start caching. Each helper writes
 * its outcome into one shared response code, which is read through getStatusCode and logged by
 * printMessage, so the most recent write wins. Swing work runs on the event thread: at once when
 * already there, otherwise queued with invokeLater. openStudy always queues, so its outcome is
 * written only after the queued task runs. Accession numbers and study UIDs are compared ignoring
 * case.
 */
package com.torvodor.viewer.integration.xml;

import com.torvodor.client.worklist.core.cache.StudyCachingManager;
import com.torvodor.client.worklist.display.NextPrevStudyWithBlock;
import com.torvodor.client.worklist.display.WorklistLauncher;
import com.torvodor.preferences.EnumPreferenceTypes;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.query.patient.TorvodorStudy;
import com.torvodor.study.query.patient.PatientInfo;
import com.torvodor.study.query.patient.ServerPatientInfoQuery;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.TorvodorBrowser;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.app.ViewerApplicationState;
import com.torvodor.viewer.command.app.LaunchSecondaryViewer;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.synth.osc.ui.MultivariantSearchCriteria;
import com.torvodor.viewer.util.StudyLocator;
import com.torvodor.viewer.util.StudyUtils;
import com.zennerel.workflow.WorkflowManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Holds one request's inputs and its outcome code. Fields are read and written both by the calling
 * thread and by tasks queued on the Swing event thread, with no synchronization between them.
 */
public abstract class ViewerResponseActionHandler
{
    // ---------- REGION instance data
    public enum ViewerActionResponseCode {
        /**
         * Outcome codes stored by the action and lookup helpers. printMessage treats
         * NO_STUDY_FOUND and INVALID_STUDY_WINDOW alike, and INVALID_EVENT has no branch there, so
         * it falls to the catch-all message.
         */
        NO_STUDY_FOUND, INVALID_STUDY_WINDOW, INVALID_EVENT, MORE_THAN_ONE_STUDY_WINDOW_FOUND, CLOSE_ACTION_SUCCESS, OPEN_ACTION_SUCCESS, ACTION_FAILURE,
        ACTION_SUCCESS, STUDY_FOUND, STUDY_ALREADY_OPEN, NO_ACTION
    }

    private static final Logger itsLogger = Logger.getLogger(ViewerResponseActionHandler.class);

    protected String itsAction;
    protected String itsAccessionNumber;
    protected String itsStudyInstanceUIDList;
    protected String itsServerURL;
    /**
     * Separator used by cacheStudy to join the associated accession numbers onto the main one.
     */
    private static final String COMMA_DELIMITER = ",";
    protected String itsStudyStatus;
    protected Set<String> itsAssociatedStudiesAccessionNumbers;
    /**
     * Stays null until a helper sets it; printMessage then logs its fallback message.
     */
    private ViewerActionResponseCode itsResponseStatusCode;
    /**
     * Set by the private updateStudyStatus when the workflow manager reports that it marked more
     * than one study, and reset to false at the start of every such update.
     */
    protected boolean itsMultipleStudyStatusesUpdated = false;


    // ---------- REGION Constructors
    public ViewerResponseActionHandler(String theStudyAction, String theStudyStatus, String theAccessionNumber,
                                       Set<String> theAssociatedStudiesAccessionNumbers) {
        // This form is for status-driven actions; itsStudyInstanceUIDList and itsServerURL stay
        // null.
        itsAction = theStudyAction;
        itsStudyStatus = theStudyStatus;
        itsAccessionNumber = theAccessionNumber;
        itsAssociatedStudiesAccessionNumbers = theAssociatedStudiesAccessionNumbers;
    }

    public ViewerResponseActionHandler(String theStudyAction, String theStudyInstanceUIDList, String theAccessionNumber,
                                       Set<String> theAssociatedStudiesAccessionNumbers, String theServerURL) {
        // This form is for caching and lookup. itsStudyStatus stays null, so calling
        // updateStudyStatus on such an instance records ACTION_FAILURE.
        itsAction = theStudyAction;
        itsStudyInstanceUIDList = theStudyInstanceUIDList;
        itsAccessionNumber = theAccessionNumber;
        itsAssociatedStudiesAccessionNumbers = theAssociatedStudiesAccessionNumbers;
        itsServerURL = theServerURL;
    }


    private void setStatus(ViewerActionResponseCode theStatusCode) {
        itsResponseStatusCode = theStatusCode;
    }

    /**
     * Returns whichever helper wrote the code last. After openStudy it may still hold an earlier
     * value until the queued task has run.
     */
    public ViewerActionResponseCode getStatusCode() {
        return itsResponseStatusCode;
    }

    // ---------- REGION Action methods
    // close study window
    protected void closeStudyWindow(final StudyWindow theStudyWindow) {
        // Runs the close on the event thread: directly when already there, otherwise posted with
        // invokeLater. In the posted case, exceptions from closeWindow are raised on the event
        // thread and never reach this catch.
        try {
            Runnable aRunnable = new Runnable() {
                @Override
                public void run() {
                    if (theStudyWindow != null) {
                        itsLogger.debug("Close Action initiated...");
                        // The accession number is looked up only when debug logging is on, so the
                        // message string is not built otherwise.
                        if (theStudyWindow.getStudy() != null && itsLogger.isDebugEnabled()) {
                            itsLogger.debug("Close Action initiated for study with Accession number = " + theStudyWindow.getStudy().getAccessionNumber());
                        }
                        theStudyWindow.closeWindow();
                        itsLogger.debug("Close Action Completed...");
                    }
                    else {
                        itsLogger.warn("Invalid study window");
                    }
                }
            };
            if (SwingUtilities.isEventDispatchThread()) {
                aRunnable.run();
            }
            else {
                SwingUtilities.invokeLater(aRunnable);
            }
        }
        catch (Exception anException) {
            itsLogger.warn("Error while closing the study window", anException);
            itsResponseStatusCode = ViewerActionResponseCode.ACTION_FAILURE;
        }
        // Records that the close was run or queued; when it was posted, closeWindow may not have
        // executed yet.
        itsResponseStatusCode = ViewerActionResponseCode.CLOSE_ACTION_SUCCESS;
    }

    //Update Study Status
    protected void updateStudyStatus(WorkflowManager theWorkflowManager) {
        // A null status fails. The NO_CHANGE preference value, compared ignoring case, leaves the
        // study untouched and records NO_ACTION. Any other value goes to the workflow manager, and
        // its mapped result becomes the response code.
        if (itsStudyStatus != null) {
            if (!itsStudyStatus.equalsIgnoreCase(EnumPreferenceTypes.ThirdPartyStudyStatus.NO_CHANGE.getStudyStatus())) {
                itsLogger.debug("Update Study Status Action initiated...");
                // The private overload also sets or clears itsMultipleStudyStatusesUpdated.
                itsResponseStatusCode = updateStudyStatus(theWorkflowManager, itsStudyStatus);
                itsLogger.debug("Update Study Status Action completed...");
            }
            else if (itsStudyStatus.equalsIgnoreCase(EnumPreferenceTypes.ThirdPartyStudyStatus.NO_CHANGE.getStudyStatus())) {
                itsResponseStatusCode = ViewerActionResponseCode.NO_ACTION;
            }
        }
        else {
            itsLogger.warn("Unable to update the study status. Invalid Study Status.");
            itsResponseStatusCode = ViewerActionResponseCode.ACTION_FAILURE;
        }
    }

    /**
     * Uses the same event-thread dispatch as closeStudyWindow. The window's container is resolved
     * inside the task, and the list is handed to ImageViewerContainer.loadNextStudy as given.
     */
    protected void loadNextStudy(final StudyWindow theStudyWindow, final List<NextPrevStudyWithBlock> nextStudyInstanceUIDs) {
        try {
            Runnable aRunnable = new Runnable() {
                @Override
                public void run() {
                    itsLogger.debug("Load Next Study Action initiated...");
                    ImageViewerContainer anImageViewerContainer = theStudyWindow.getImageViewerContainer();
                    anImageViewerContainer.loadNextStudy(nextStudyInstanceUIDs);
                    itsLogger.debug("Load Next Study Action completed...");
                }
            };
            if (SwingUtilities.isEventDispatchThread()) {
                aRunnable.run();
            }
            else {
                SwingUtilities.invokeLater(aRunnable);
            }
        }
        catch (Exception anException) {
            itsLogger.warn("Error while performing the load next study action.", anException);
            itsResponseStatusCode = ViewerActionResponseCode.ACTION_FAILURE;
        }
        // Set once the load has run or been queued, so it marks the request as accepted, not the
        // study as loaded.
        itsResponseStatusCode = ViewerActionResponseCode.OPEN_ACTION_SUCCESS;
    }

    /**
     * Variant for callers that already hold the container; it skips the window-to-container
     * lookup.
     */
    protected void loadNextStudy(final ImageViewerContainer theImageViewerContainer,
                                 final List<NextPrevStudyWithBlock> nextStudyInstanceUIDs) {
        try {
            Runnable aRunnable = new Runnable() {
                @Override
                public void run() {
                    itsLogger.debug("Load Next Study Action initiated...");
                    theImageViewerContainer.loadNextStudy(nextStudyInstanceUIDs);
                    itsLogger.debug("Load Next Study Action completed...");
                }
            };
            if (SwingUtilities.isEventDispatchThread()) {
                aRunnable.run();
            }
            else {
                SwingUtilities.invokeLater(aRunnable);
            }
        }
        catch (Exception anException) {
            itsLogger.warn("Error while performing the load next study action.", anException);
            itsResponseStatusCode = ViewerActionResponseCode.ACTION_FAILURE;
        }
        itsResponseStatusCode = ViewerActionResponseCode.OPEN_ACTION_SUCCESS;
    }

    /**
     * Scans every container in the static list, including ones that are not alive (findStudyWindow
     * skips those). Only each container's primary study window is checked, comparing UIDs ignoring
     * case. theStudyInstanceUID must be non-null because equalsIgnoreCase is called on it.
     */
    public boolean isStudyActive(String theStudyInstanceUID) {
        List<ImageViewerContainer> aStaticListOfDiagnosticViewers = ImageViewerContainer.getImageViewerContainerList();
        for (ImageViewerContainer anImageViewerContainer : aStaticListOfDiagnosticViewers) {
            StudyWindow aWindow = anImageViewerContainer.getImageViewerContentPane().getStudyWindowManager().getPrimaryStudyWindow();
            if (aWindow != null) {
                String aStudyInstanceUID = aWindow.getStudy().getStudyInstanceUID();
                if (theStudyInstanceUID.equalsIgnoreCase(aStudyInstanceUID)) {
                    return true;
                }
            }
            else {
                itsLogger.debug("Invalid Window");
            }
        }
        return false;
    }

    /**
     * True only when the container has a study manager and that manager reports a non-null primary
     * study UID; the UID's value is not examined.
     */
    public boolean hasActivePrimaryStudy(ImageViewerContainer theImageViewerContainer) {
        if (theImageViewerContainer.getStudyManager() != null) {
            String aPrimaryStudyUID = theImageViewerContainer.getStudyManager().getPrimaryStudyUID();
            if (aPrimaryStudyUID != null) {
                return true;
            }
        }
        return false;
    }
    /**
     * Routes the request through the container's primary browser, passing along the container's
     * worklist launcher and the primary flag. The primary browser must be non-null.
     */
    public void firestudyOpenRequest(ImageViewerContainer theImageViewerContainer, final String theStudyInstanceUID,
                                     final boolean thePrimary) {
        TorvodorBrowser aPrimaryTorvodorBrowser = theImageViewerContainer.getPrimaryTorvodorBrowser();
        WorklistLauncher aWorklistLauncher = theImageViewerContainer.getWorklistLauncher();
        aPrimaryTorvodorBrowser.studyOpenRequestPlaced(theImageViewerContainer, theStudyInstanceUID, aWorklistLauncher, thePrimary);
    }

    /**
     * Does nothing and records no code when the container has no study manager. A missing locator
     * or UID fails at once with ACTION_FAILURE and an exception. Everything else runs in a task
     * that is always posted with invokeLater, even from the event thread, so the outcome is
     * written later.
     */
    public void openStudy(final ImageViewerContainer theImageViewerContainer, final String theStudyInstanceUID,
                          final boolean isPrimaryBrowser, final TorvodorStudy theTorvodorStudy) throws Exception {
        StudyManager aStudyManager = theImageViewerContainer.getStudyManager();

        if (aStudyManager != null) {
            final StudyLocator aStudyLocator = theImageViewerContainer.getStudyLocator();
            if (aStudyLocator == null || theStudyInstanceUID == null) {
                setStatus(ViewerActionResponseCode.ACTION_FAILURE);
                throw new Exception("Unable to perform the action. StudyLocator is " + aStudyLocator + " , Study Instance UID " + theStudyInstanceUID);
            }

            Runnable aRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        TorvodorBrowser primaryTorvodorBrowser = theImageViewerContainer.getPrimaryTorvodorBrowser();

                        // In the primary browser, an already-open study continues to the launch
                        // only if closeSecondaryImageViewerByShowingWarning returns true.
                        // Otherwise its patient dashboard is selected and the request ends as
                        // STUDY_ALREADY_OPEN.
                        if (isPrimaryBrowser && primaryTorvodorBrowser != null && primaryTorvodorBrowser.isStudyOpened(theStudyInstanceUID)) {
                            if (!ImageViewerContainer.closeSecondaryImageViewerByShowingWarning(theStudyInstanceUID, false, false)) {
                                primaryTorvodorBrowser.selectPatientDashboard(theStudyInstanceUID);
                                itsLogger.warn("Study with study instance UID " + theStudyInstanceUID + " is already opened in the viewer.");
                                setStatus(ViewerActionResponseCode.STUDY_ALREADY_OPEN);
                                return;
                            }
                        }
                        else {
                            // Reached for secondary requests, or when the primary browser is
                            // absent or does not have the study open. A study showing in any
                            // container's primary window counts as already open.
                            if (isStudyActive(theStudyInstanceUID)) {
                                primaryTorvodorBrowser.selectPatientDashboard(theStudyInstanceUID);
                                itsLogger.warn("Study with study instance UID " + theStudyInstanceUID + " is already opened in the viewer.");
                                setStatus(ViewerActionResponseCode.STUDY_ALREADY_OPEN);
                                return;
                            }
                            else if (isPrimaryBrowser && isPrimaryViewerAction() && hasActivePrimaryStudy(theImageViewerContainer)) {
                                itsLogger.warn("Skipping the viewer action ' " + itsAction + " ' for the study with Accession number = " + itsAccessionNumber +
                                        ", since a primary study is already opened in the viewer.");
                                return;
                            }
                        }

                        if (isPrimaryBrowser) {
                            // For CLOSE_AND_OPEN_PRIMARY, the status update runs before the
                            // launch. ACTION_FAILURE stops the request, while NO_ACTION or
                            // ACTION_SUCCESS let the launch go ahead.
                            if (isUpdateStudyStatus()) {
                                updateStudyStatus(ImageViewerContainer.getPrimaryWorkflowManager());
                                if (getStatusCode() == ViewerActionResponseCode.ACTION_FAILURE) {
                                    return;
                                }
                            }
                            theImageViewerContainer.getWorklistLauncher().launchViewer(theStudyInstanceUID, theTorvodorStudy);
                        }
                        else {
                            //secondary
                            LaunchSecondaryViewer secondaryViewerCommand = new LaunchSecondaryViewer(
                                    theStudyInstanceUID, aStudyLocator, false,
                                    PreferenceManager.getInstance().getPreferenceAsBoolean(
                                            "lockAndUpdateStudyStatusInSecondaryViewer", false));
                            // The last constructor argument comes from the
                            // lockAndUpdateStudyStatusInSecondaryViewer preference, which defaults
                            // to false when unset; the command is then executed against this
                            // container.
                            secondaryViewerCommand.execute(theImageViewerContainer);
                        }
                        setStatus(ViewerActionResponseCode.OPEN_ACTION_SUCCESS);
                    }
                    catch (Exception anException) {
                        // The task runs later on the event thread, so its exceptions cannot reach
                        // openStudy's caller; they are logged and recorded as ACTION_FAILURE
                        // instead.
                        itsLogger.error("Caught exception while calling aStudyManager.setPrimaryStudy()", anException);
                        setStatus(ViewerActionResponseCode.ACTION_FAILURE);
                    }
                }
            };
            SwingUtilities.invokeLater(aRunnable);
        }
    }

    private boolean isUpdateStudyStatus() {
        // Compares itsAction with the preference enum's action string, ignoring case; itsAction
        // must be non-null.
        return itsAction.equalsIgnoreCase(EnumPreferenceTypes.ThirdPartyStudyAction.CLOSE_AND_OPEN_PRIMARY.getStudyAction());
    }


    private boolean isPrimaryViewerAction() {
        return itsAction.equalsIgnoreCase(EnumPreferenceTypes.ThirdPartyStudyAction.OPEN_AS_PRIMARY.getStudyAction());
    }
    // find the list of studies for the requested accession number
    protected ArrayList<TorvodorStudy> getListOfStudiesForTheRequestedAccessionNumber(String theServerURL) {
        ArrayList<TorvodorStudy> aStudyInstanceUIDList = new ArrayList<TorvodorStudy>();
        try {
            MultivariantSearchCriteria mvsc = new MultivariantSearchCriteria(MultivariantSearchCriteria.SearchType.STUDYCRITERIA);
            mvsc.setAccessionNumber(itsAccessionNumber);
            ServerPatientInfoQuery aQuery = new ServerPatientInfoQuery(theServerURL, null, mvsc, false);
            List<PatientInfo> aQuerySearchResult = aQuery.execute();
            if (aQuerySearchResult != null && !aQuerySearchResult.isEmpty()) {
                for (PatientInfo aPatientInfo : aQuerySearchResult) {
                    TorvodorStudy[] torvodorStudies = aPatientInfo.getTorvodorStudies();
                    for (TorvodorStudy aStudy : torvodorStudies) {
                        String anAccessionNumber = aStudy.getAccessionNumber();
                        if (StringUtils.isNullOrEmpty(anAccessionNumber)) {
                            // A null or empty study accession number becomes an empty string, so
                            // the comparison below never receives null.
                            anAccessionNumber = "";
                        }
                        if (itsAccessionNumber.equalsIgnoreCase(anAccessionNumber)) {
                            aStudyInstanceUIDList.add(aStudy);
                        }
                    }
                }
            }
        }
        catch (Exception anException) {
            itsLogger.warn("Error while Querying the study from the server for the accession number = "
                    + itsAccessionNumber, anException);
            setStatus(ViewerActionResponseCode.ACTION_FAILURE);
        }
        return aStudyInstanceUIDList;
    }

    /**
     * Subclass entry point. Implementations choose which helpers to call and in what order, and
     * the code they leave behind is what getStatusCode and printMessage report.
     */
    public abstract void performAction(final ImageViewerContainer theImageViewerContainer);

    // ---------- REGION Helper methods
    // find the primary StudyWindow for the requested accession number
    public StudyWindow findPrimaryStudyWindow(ImageViewerContainer theImageViewerContainer, String theAccessionNumber) {
        // Checks only the given container. It takes that container's primary window, then asks
        // that window's own manager for the primary window again. The accession number of that
        // window must match, ignoring case. Any miss, including an empty accession number, records
        // NO_STUDY_FOUND and returns null.
        if (!StringUtils.isNullOrEmpty(theAccessionNumber)) {
            if (itsLogger.isDebugEnabled()) {
                itsLogger.debug("find Primary StudyWindow for the requested accession number = " + theAccessionNumber);
            }
            StudyWindow aStudyWindow = theImageViewerContainer.getImageViewerContentPane().getStudyWindowManager().getPrimaryStudyWindow();
            if (aStudyWindow != null && aStudyWindow.getStudyWindowManager() != null) {
                StudyWindow aPrimaryWindow = aStudyWindow.getStudyWindowManager().getPrimaryStudyWindow();
                if (aPrimaryWindow != null) {
                    String anAccessionNumber = aPrimaryWindow.getStudy().getAccessionNumber();
                    if (itsLogger.isDebugEnabled()) {
                        itsLogger.debug("Accession number of active Primary Study is = " + anAccessionNumber);
                    }
                    if (theAccessionNumber.equalsIgnoreCase(anAccessionNumber)) {
                        itsLogger.info("Found Matching Primary Study for accession number = " + theAccessionNumber);
                        itsResponseStatusCode = ViewerActionResponseCode.STUDY_FOUND;
                        return aPrimaryWindow;
                    }
                }
            }
            itsLogger.warn("Cannot find study window for the requested accession number = " + theAccessionNumber);
        }
        else {
            itsLogger.warn("Invalid Accession number.");
        }
        itsResponseStatusCode = ViewerActionResponseCode.NO_STUDY_FOUND;
        return null;
    }

    // find the workflow manager for the requested accession number
    public WorkflowManager findWorkflowManager(String theAccessionNumber) {
        // The accession number is ignored; every call returns the shared primary workflow manager.
        return ImageViewerContainer.getPrimaryWorkflowManager();
    }

    // find the StudyWindow for the requested accession number
    public StudyWindow findStudyWindow(String theAccessionNumber) {
        // With an accession number, scans the primary windows of live containers. Exactly one
        // match is returned with STUDY_FOUND; no match or several matches return null. For
        // example, two live containers both showing ACC1 give null. A null or empty number falls
        // back to the active viewer's primary window.
        ArrayList<StudyWindow> aStudyWindows = new ArrayList<StudyWindow>();
        if (!StringUtils.isNullOrEmpty(theAccessionNumber)) {
            List<ImageViewerContainer> aStaticListOfDiagnosticViewers = ImageViewerContainer.getImageViewerContainerList();
            for (ImageViewerContainer anImageViewerContainer : aStaticListOfDiagnosticViewers) {
                // Containers that are not alive are skipped before their windows are read.
                if (!anImageViewerContainer.isAlive()) {
                    continue;
                }
                StudyWindow aWindow = anImageViewerContainer.getImageViewerContentPane().getStudyWindowManager().getPrimaryStudyWindow();
                if (aWindow != null) {
                    String aAccessionNumber = aWindow.getStudy().getAccessionNumber();
                    if (theAccessionNumber.equalsIgnoreCase(aAccessionNumber)) {
                        aStudyWindows.add(aWindow);
                    }
                }
            }
            if (!aStudyWindows.isEmpty()) {
                if (aStudyWindows.size() == 1) {
                    itsResponseStatusCode = ViewerActionResponseCode.STUDY_FOUND;
                    return aStudyWindows.get(0);
                }
                else {
                    itsResponseStatusCode = ViewerActionResponseCode.MORE_THAN_ONE_STUDY_WINDOW_FOUND;
                }
            }
        }
        else {
            // An empty accession number means whatever the active viewer shows, so any primary
            // window there counts as found.
            ImageViewerContainer aCurrentlyActiveDiagnosticViewer = ViewerApplicationState.getActiveViewer();
            if (aCurrentlyActiveDiagnosticViewer != null) {
                StudyWindow aWindow = aCurrentlyActiveDiagnosticViewer.getImageViewerContentPane().getStudyWindowManager().getPrimaryStudyWindow();
                if (aWindow != null) {
                    itsResponseStatusCode = ViewerActionResponseCode.STUDY_FOUND;
                    return aWindow;
                }
            }
        }
        itsResponseStatusCode = ViewerActionResponseCode.NO_STUDY_FOUND;
        itsLogger.warn("Cannot find study window for the requested accession number = " + theAccessionNumber);
        return null;
    }

    /**
     * Clears the multiple-update flag first, then maps the workflow result. FAILURE gives
     * ACTION_FAILURE, SUCCESS_MARKED_MULTIPLE sets the flag, and every result other than FAILURE
     * returns ACTION_SUCCESS.
     */
    private ViewerActionResponseCode updateStudyStatus(WorkflowManager theWorkflowManager, String theStudyStatus) {
        itsMultipleStudyStatusesUpdated = false;
        WorkflowManager.UnlockMarkResult result = theWorkflowManager.unLockAllStudiesAndMarkASResponseStatus(theStudyStatus);
        if (result == WorkflowManager.UnlockMarkResult.FAILURE) {
            itsLogger.warn("Load next study operation cancelled: An error occurred during study status update");
            return ViewerActionResponseCode.ACTION_FAILURE;
        }
        else if (result == WorkflowManager.UnlockMarkResult.SUCCESS_MARKED_MULTIPLE) {
            itsMultipleStudyStatusesUpdated = true;
        }
        itsLogger.debug("Update of study status Successful.");
        return ViewerActionResponseCode.ACTION_SUCCESS;
    }
    // ---------- REGION Utility Methods
    public void printMessage() {
        // Logs one info line per outcome code. A null code, or one without its own branch, falls
        // to the last message.
        if (ViewerActionResponseCode.CLOSE_ACTION_SUCCESS == itsResponseStatusCode) {
            itsLogger.info("Found Study with Accession Number "+itsAccessionNumber+". The study has been queued for the " + itsAction + " Action");
        }
        else if (ViewerActionResponseCode.OPEN_ACTION_SUCCESS == itsResponseStatusCode) {
            itsLogger.info("Found Study with Accession Number " +itsAccessionNumber+". The study has been queued for the " + itsAction + " Action");
        }
        else if (ViewerActionResponseCode.MORE_THAN_ONE_STUDY_WINDOW_FOUND == itsResponseStatusCode) {
            itsLogger.info("More than one Study with Accession Number " +itsAccessionNumber+ " was found, Cannot not proceed with the requested " + itsAction + " action.");
        }
        else if (ViewerActionResponseCode.STUDY_FOUND == itsResponseStatusCode) {
            itsLogger.info("Found a window for Study with Accession Number "+itsAccessionNumber);
        }
        else if (ViewerActionResponseCode.NO_STUDY_FOUND == itsResponseStatusCode || ViewerActionResponseCode.INVALID_STUDY_WINDOW == itsResponseStatusCode) {
            itsLogger.info("No Valid Study was found with Accession Number " +itsAccessionNumber+
                    " was found, Cannot not proceed with the requested " + itsAction + " action.");
        }
        else if (ViewerActionResponseCode.STUDY_ALREADY_OPEN == itsResponseStatusCode) {
            itsLogger.info("The Requested Action ' " + itsAction + "' has been skipped, since a viewer is already opened for the Study with Accession Number " +itsAccessionNumber+".");
        }
        else if (ViewerActionResponseCode.NO_ACTION == itsResponseStatusCode) {
            itsLogger.info("The Requested Action ' " + itsAction + "' has been skipped");
        }
        else if (ViewerActionResponseCode.ACTION_FAILURE == itsResponseStatusCode) {
            itsLogger.info("The Requested Action ' " + itsAction + "' failed to be processed for the Study with Accession Number " +itsAccessionNumber+".");
        }
        else if (ViewerActionResponseCode.ACTION_SUCCESS == itsResponseStatusCode) {
            itsLogger.info("The requested action succeeded");
        }
        else
        {
            itsLogger.info("Invalid Viewer action Response code.");
        }
    }
    /**
     * Uses the worklist launcher's caching manager when there is one. Otherwise it builds a new
     * manager for itsServerURL and the login name stored for that URL.
     */
    public void cacheStudy(ImageViewerContainer theImageViewerContainer, boolean isAddCacheListRequest) {
        WorklistLauncher aWorklistLauncher = theImageViewerContainer.getWorklistLauncher();
        StudyCachingManager aStudyCachingManager = null;
        if (aWorklistLauncher != null) {
            aStudyCachingManager = aWorklistLauncher.getStudyCachingManager();
        }
        if (aStudyCachingManager == null) {
            aStudyCachingManager = new StudyCachingManager(itsServerURL, PreferenceManager.getInstance().getUserLoginName(itsServerURL));
        }
        // Appends each associated accession number to the itsAccessionNumber field itself. For
        // example, A1 with {B2, C3} becomes A1,B2,C3 in the set's iteration order, and a second
        // call would append them again.
        if (!StringUtils.isNullOrEmpty(itsAccessionNumber) && itsAssociatedStudiesAccessionNumbers != null) {
            for (String aAccessionNumber : itsAssociatedStudiesAccessionNumbers) {
                itsAccessionNumber = itsAccessionNumber + COMMA_DELIMITER + aAccessionNumber;
            }
        }
        itsLogger.info("Sending the caching request: Action: " + itsAction + " StudyInstanceUID: " + itsStudyInstanceUIDList + " AccessionNumber: " + itsAccessionNumber);
        // StudyUtils turns the server URL, UID list and comma-joined accession numbers into the
        // list handed to the caching manager; isAddCacheListRequest is passed through unchanged.
        List<String> aStudyListToCache = StudyUtils.getStudyInstanceUIDList(itsServerURL, itsStudyInstanceUIDList, itsAccessionNumber);
        aStudyCachingManager.startStudyCaching(aStudyListToCache, isAddCacheListRequest);
    }
}
