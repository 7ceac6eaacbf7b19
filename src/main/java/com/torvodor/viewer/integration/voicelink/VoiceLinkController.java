package com.torvodor.viewer.integration.voicelink;

import com.torvodor.client.authentication.AuthData;
import com.torvodor.client.authentication.AuthManager;
import com.torvodor.client.worklist.display.NextPrevStudyWithBlock;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.command.worklist.WorklistNextPrevStudy;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.integration.BackgroundTaskWithProgress;
import com.torvodor.viewer.integration.ProgressDialog;
import com.torvodor.viewer.integration.voicelink.api.Talkstation;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.zennerel.workflow.WorkflowManager;

import java.awt.Frame;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 *Singleton class that controls the sending and receiving of data to and from PowerScribe.
 */
public class VoiceLinkController {
    private static final String VOICE_LINK_APP_CODE = "VoiceLink";

    private static VoiceLinkController INSTANCE = null; 
    
    /**
     * The PowerScribe object - this is the object used for all interactions and 
     * references to preform operations with PowerScribe.
     */
    private IVoiceLinkComponent itsVoicelink = null;

    /**
     * Main frame application, or <code>null</code>.
     */
    private Frame itsFrame;
     
    /**
     * Whether the attemp to login failed.
     */
    private boolean itsLoginFailed = false;

    /******
     * Whether we're currently logged in or not.
     *****/
    private boolean itsLoggedIn = false;

    /******
     * Accession number of the report PowerScribe is currently editing, if
     * there is one.
     *****/
    private String itsReportOpened = null;
    
    /******
     * Whether the report has been transcribed or not.
     *****/
    private boolean itsTranscribed = false;
    
    /**
     * Whether the report has been signed or not.
     */
    private boolean itsSigned = false;
    
    /**
     * Whether the report has been saved or not.
     */
    private boolean itsReportSaved = false;
   
    /******
     * Whether the VoiceLink window is minimized.
     **/
    private boolean itsWindowMinimized = false;
    
    /******
     * StudyWindow associated with this controller.
     *****/
    private StudyWindow itsStudyWindow;
    
    /******
     * The ImageViewerContainer that the instance of VoiceLinkController belongs to
     */
    private ImageViewerContainer itsImageViewerContainer;

    /**
     * Variable to avoid launching VoiceLink multiple times.
     **/
    private volatile boolean itsLaunchInProgress = false;
    
    /**
     * Accession of a report requested while VoiceLink was still launching.
     **/
    private String itsReportToOpen = "";
    
    /**
     * Auth data we last tried to log in with.
     */
    private AuthData itsAuthData = null;
    
    /**
     * In case we need to convert an accession number to something
     * specific to an application before we pass it to the 3rd party
     * app, this can be used. 
     * Set through the "AccessionAdapter" entry of the application other
     * settings (getAdapterIfExists instantiates the specified class).
     */
    private Object itsAccessionAdapter = null;

    /**
     * Root URL -> availability ("true"/"false")
     */
    private Map<String, String> itsAvailabilityMap = new HashMap<String, String>();

    private static Logger itsLogger = Logger.getLogger(VoiceLinkController.class);
    
    /**
     * The constructor is private so that getInstance stays the only way to obtain the controller.
     */
    private VoiceLinkController() {
    }

    /**
     * Gets instance of singleton.
     * 
     * @return VoiceLinkController
     */
    public synchronized static VoiceLinkController getInstance() {
        if (INSTANCE == null) {
            // Creation happens under the class lock of getInstance, so concurrent first calls get
            // the same instance.
            INSTANCE = new VoiceLinkController();
        }
        return INSTANCE;
    }

    /**
     * Launch VoiceLink in background. If VoiceLink is already in launching
     * state, the request is ignored. If VoiceLink's already opened, bring its
     * window to the top. Otherwise (VoiceLink is null) create VoiceLink object
     * and log in.
     * 
     * @param theAccession
     *            - accession id
     * @param theRootUrl
     *            - server string
     * @param theFromRTWLFlag
     *            - flag indicating if is called from Real Time WorkList
     * @param thePatientID
     *            - Patient ID
     */
    public synchronized void launchVoicelink(String theRootUrl, String theAccession, String thePatientID,
            boolean theFromRTWLFlag) {
        if (itsLaunchInProgress) {
            itsLogger.info("Launch is already in progress");
            return;
        }
        if (!isAvailable(theRootUrl, false)) {
            return;
        }
//      check if already started
        if (isLoggedIn()) {
            // do not bring commandline voicelink up if idle
            if (theFromRTWLFlag) {
                // An idle request from the worklist leaves an existing session and its window
                // untouched.
                return;
            }
            // VoiceLink was already created
            toggleWindow();
            if (theAccession != null) {
                openReport(theAccession, thePatientID);
            }
        } else {
            // here boolean value that is responsible for "open Accession" after launching should
            // always be equal to !=null. It means if accession is not empty, VoiceLink should be
            // launched with report, otherwise - without it.
            boolean aShowProgress = theAccession != null;
            boolean loggedIn = login(itsFrame, theRootUrl, aShowProgress);
            if (loggedIn && theAccession != null) {
                openReport(theAccession, thePatientID);
            }
        }
    }

    /**
     * Launch VoiceLink as a request that does not come from the Real Time WorkList.
     * 
     * @param theAccession
     * @param theRootUrl
     * @param thePatientID
     */
    public synchronized void launchVoicelink(String theRootUrl, String theAccession, String thePatientID) {
        launchVoicelink(theRootUrl, theAccession, thePatientID, false);
    }

    /**
     * Launch VoiceLink in background without the frame and in thread to not wait for this.
     * 
     * @param theRootUrl
     */
    public synchronized void launchVoicelinkQuietly(String theRootUrl) {
        if (itsLaunchInProgress) {
            return;
        }
        if (!isAvailable(theRootUrl, false)) {
            return;
        }
        // The flag is set before the task starts, so further launches are ignored and openReport
        // defers its request. LoginTask.doOnDoneEvent clears it, and so does LoginTask.done() when
        // reading the result throws.
        itsLaunchInProgress = true;
        // create auth data for previously logged user
        final AuthData aAuthData = AuthManager.getAuthData(theRootUrl, VOICE_LINK_APP_CODE, VOICE_LINK_APP_CODE);
        itsAuthData = aAuthData;
        // This must follow the assignment above, because getAdapterIfExists reads itsAuthData and
        // not the local variable.
        getAdapterIfExists();
        if (aAuthData != null && aAuthData.getUserName() != null && aAuthData.getPassword() != null
                && aAuthData.getApplicationName() != null) {
            // A null progress dialog means no dialog is shown. The method returns before the login
            // finishes.
            LoginTask aLoginTask = new LoginTask(null, aAuthData);
            aLoginTask.setCompletionListener();
            aLoginTask.execute();
        } else {
            itsLogger.warn("User is not authenticated. Do not launch.");
            itsLaunchInProgress = false;
        }
    }

    /**
     * Present log in screen to user.
     * 
     * @param theFrame
     * @param theRootUrl
     * @return true iff the login succeeded
     */
    public boolean login(Frame theFrame, String theRootUrl, boolean theShowProgress) {
        itsFrame = theFrame;
        String aRootUrl = theRootUrl;

        final AuthData aAuthData = AuthManager.getAuthData(theRootUrl, VOICE_LINK_APP_CODE, VOICE_LINK_APP_CODE);
        itsAuthData = aAuthData;
        // The order matters for the same reason: the adapter lookup reads itsAuthData.
        getAdapterIfExists();

        if (isLoggedIn() && itsVoicelink != null) {
            if (itsLogger.isDebugEnabled()) {
                itsLogger.debug("User already logged in");
            }
            return true;
        }

        boolean aShowProgress = theShowProgress;

        // This loop shows the credentials dialog while the auth data is incomplete or the previous
        // attempt failed. It exits when the user cancels or when an attempt leaves itsLoginFailed
        // false. The attempt's outcome comes from LoginTask.done(), which sets itsLoggedIn and
        // itsLoginFailed.
        while (true) {
            if ((aAuthData == null || aAuthData.getUserName() == null || aAuthData.getPassword() == null
                    || aAuthData.getApplicationName() == null)
                    || itsLoginFailed) {

                // The Synth look and feel is active only while the dialog is built and shown. It
                // is reset afterwards so other Swing components keep the system look and feel.
                LookAndFeelManager.setSynthLookAndFeel();
                boolean aToContinue = AuthManager.createAuthDialog(aRootUrl, aAuthData, theFrame,
                        VOICE_LINK_APP_CODE, itsLoginFailed);
                LookAndFeelManager.resetSystemLookAndFeel();

                if (!aToContinue) {
                    // The failure flag is reset on cancel, so the next login call does not open
                    // the dialog in the "login failed" state straight away.
                    itsLoginFailed = false;
                    break;
                }
                // Once the user has entered credentials, the retry always shows progress, even
                // when the caller asked for a silent login.
                aShowProgress = true;
            }

            if (itsLogger.isDebugEnabled()) {
                itsLogger.debug("Continue log in with:" + aAuthData.toString());
            }

            if (aShowProgress) {
                ProgressDialog aPd = null;
                // The look and feel is switched only while the dialog is constructed. The task is
                // started before the dialog becomes visible.
                LookAndFeelManager.setSynthLookAndFeel();
                aPd = new ProgressDialog(theFrame, "Authentication");
                LookAndFeelManager.resetSystemLookAndFeel();
                LoginTask aLoginTask = new LoginTask(aPd, aAuthData);
                aLoginTask.setCompletionListener();
                aLoginTask.execute();
                aPd.setVisible(true);
            } else {
                LoginTask aLoginTask = new LoginTask(null, aAuthData);
                aLoginTask.setCompletionListener();
                aLoginTask.execute();
            }
            
            if (itsLoginFailed == false)
                break;
        }
        
        // A successful login restores the window to the rectangle stored in the local preferences,
        // if there is one.
        if (isLoggedIn()) {
            restoreWindow(true);
        }

        return isLoggedIn();
    }

    /**
     * Add accessions to a report that has already been opened.
     * 
     * @param theAccessions
     *            The accessions
     * @param thePatientMRN
     *            The medical record number of the patient
     * @throws VoiceLinkException
     *             If any error occurs
     */
    public void addAccessionsToReport(String[] theAccessions, String thePatientMRN) throws VoiceLinkException {
        try {
            if (isReportOpened() == false) {
                // This exception is caught by the handler below and only logged, so the caller
                // sees a normal return.
                throw new VoiceLinkException("No opened reports");
            }
            if (itsAccessionAdapter != null && theAccessions != null) {
                for (int anInt = 0; anInt < theAccessions.length; ++anInt) {
                    // The adapter rewrites the caller's array in place, so after this call the
                    // caller's array holds the adapted accessions.
                    theAccessions[anInt] = ((AccessionAdapter) itsAccessionAdapter).adapt(theAccessions[anInt], thePatientMRN); 
                }
            } 
            itsVoicelink.addAccessions(theAccessions);
        } catch (Exception theException) {
            itsLogger.error("addAccessionsToReport failed", theException);
        }
    }

    /**
     * Remove accessions from a report that has already been opened.
     * 
     * @param theAccessions
     *            The accessions
     * @throws VoiceLinkException
     *             If any error occurs
     */
    public void removeAccessionsFromReport(String[] theAccessions) throws VoiceLinkException {
        try {
            if (isReportOpened() == false) {
                throw new VoiceLinkException("No opened reports");
            }
            itsVoicelink.removeAccessions(theAccessions);
        } catch (Exception theException) {
            itsLogger.error("removeAccessionsFromReport failed", theException);
        }
    }

    /**
     * Set the AutoNext flag to be either on or off.
     * 
     * @param theEnableFlag
     */
    public void setAutoNextEnable(boolean theEnableFlag) {
        try {
            // This does nothing until a component exists and the login has completed.
            if (itsVoicelink == null || isLoggedIn() == false) {
                return;
            }
            itsVoicelink.setAutoNextEnable(theEnableFlag);
        } catch (Exception theException) {
            itsLogger.error("setAutoNextEnable failed", theException);
        }
    }

    /**
     * Handle an open report event from the main viewer.
     * 
     * @param theRootUrl
     *            the TORVODOR root URL of the server that generated the request
     * @param theAccession
     *            the accession of the report to be opened
     * @param thePatientMRN
     *            the medical record number of the patient
     */
    public void openReport(String theRootUrl, String theAccession, String thePatientMRN) {
        // When not logged in, the launch logs in first and then opens the report itself.
        if (isLoggedIn() == false) {
            launchVoicelink(theRootUrl, theAccession, thePatientMRN);
        } else {
            openReport(theAccession, thePatientMRN);
        }
    }

    /**
     * Open the image editor for the provided accession and perform editing. In
     * this method we check status of report and then take appropriate action:
     * ask user what to do if the report exists or send report in editing state
     * to 3rd party application.
     * 
     * @param theAccession
     * @param thePatientMRN
     */
    public void openReport(String theAccession, String thePatientMRN) {
        try {
            if (itsLaunchInProgress) {
                itsLogger.info("Powerscribe is launching... will open report later.");
                // Only the latest request is kept: a second request during the launch replaces the
                // first. The MRN is not stored, so the deferred open in LoginTask.doOnDoneEvent
                // passes null for it.
                itsReportToOpen = theAccession;
                return;
            }
            if (itsVoicelink == null || isLoggedIn() == false) {
                return;
            }

            String anAccession = theAccession;
            if (itsAccessionAdapter != null) {
                // The adapted accession is the one compared with the opened report and then stored
                // by setReportOpened. itsReportOpened therefore always holds the adapted form.
                anAccession = ((AccessionAdapter) itsAccessionAdapter).adapt(anAccession, thePatientMRN);
            }
            if (itsLogger.isDebugEnabled()) {
                itsLogger.debug("Open Report for accession:" + anAccession);
            }
            // Check if there is already opened report
            if (isReportOpened()) {
                // And if the report opened is the same as passed in 
                if (getReportOpened().equals(anAccession)) {
                    itsLogger
                            .info("Second request to open report that is already opened. Just ignore.");
                    return;
                }
                // closeReport may ask the user to save the current report before the new one
                // replaces it.
                closeReport();
            }
            // The transcribed, signed and saved flags are reset here. This keeps the save prompt
            // in closeReport tied to the report opened below.
            setTranscribed(false);
            setSigned(false);
            setReportSaved(false);

            // Get report status
            int aStatus = itsVoicelink.getReportStatus(anAccession, thePatientMRN);
            itsLogger.info("Report has the status:" + aStatus);

            // if autoHide pref is set restore the window
            if (PreferenceManager.getInstance().getPreferenceAsBoolean("voiceLinkAutoHide", false)) {
                restoreWindow(false);
            }
            
            // Process the report based on it's status 
            //	3: create
            //	4: open unfinal
            //	7: open non-final report
            //	8: open final, create addendum
            switch (aStatus) {
            case 3:
                try {
                  itsVoicelink.createReport(anAccession, thePatientMRN);
                  // The report is recorded as opened only after createReport succeeds. On failure
                  // isReportOpened() stays false, because closeReport already cleared it.
                  setReportOpened(anAccession);
                } catch (VoiceLinkException e) {
                  handleCommonVoiceLinkException("Failed to create report with accession=" + anAccession, e);
                }
                focusOnViewer();
                
                if (itsLogger.isDebugEnabled()) {
                    Rectangle aWinSize = itsVoicelink.getWindowLocationAndSize();
                    itsLogger.debug("Create new report. Window size:" + aWinSize.width + "-" + aWinSize.height);
                }
                break;
            case 4:
                doOpenReport(anAccession, thePatientMRN, "UNFINAL");
                focusOnViewer();
                break;
            case 7:
                focusOnViewer();
                boolean aPromptUser = !PreferenceManager.getInstance().getPreferenceAsBoolean(
                        "automaticallyUpdateNonFinalReportInVoiceLink", false);
                // 0 is JOptionPane.YES_OPTION. When the preference turns the prompt off, the
                // report is opened as if the user had answered Yes. A closed dialog returns
                // CLOSED_OPTION (-1), which counts as No.
                int anOption = 0;
                if (aPromptUser) {
                    anOption = showSynthOptionDialog(itsFrame,
                            "UN-FINAL report exists. Do you want to EDIT the report?", "Voice Link",
                            JOptionPane.PLAIN_MESSAGE);
                }
                if (anOption == JOptionPane.YES_OPTION) {
                    if (PreferenceManager.getInstance().getPreferenceAsBoolean("voiceLinkAutoHide", false)) {
                        restoreWindow(false);
                    }
                    // Only the non-final case brings the window forward explicitly. The addendum
                    // case below opens the report without calling showWindow.
                    showWindow();
                    doOpenReport(anAccession, thePatientMRN, "UNFINAL");
                } else {
                    focusOnViewer();
                }
                if (itsLogger.isDebugEnabled()) {
                    Rectangle aWinSize = itsVoicelink.getWindowLocationAndSize();
                    itsLogger.debug("Opened non-final report. Window size:" + aWinSize.width + "-" + aWinSize.height);
                }
                break;
            case 8:
                focusOnViewer();
                aPromptUser = !PreferenceManager.getInstance().getPreferenceAsBoolean(
                        "automaticallyAddAddendumInVoiceLink", false);
                // The same default of YES_OPTION applies here: with
                // "automaticallyAddAddendumInVoiceLink" set, the addendum is opened without
                // asking.
                anOption = 0;
                if (aPromptUser) {
                    anOption = showSynthOptionDialog(itsFrame,
                            "FINAL report exists. Do you want to CREATE an addendum?", "Voice Link",
                            JOptionPane.PLAIN_MESSAGE);
                }
                if (anOption == JOptionPane.YES_OPTION) {
                    doOpenReport(anAccession, thePatientMRN, "FINAL");
                }
                // to select correct window
                focusOnViewer();
                if (itsLogger.isDebugEnabled()) {
                    Rectangle aWinSize = itsVoicelink.getWindowLocationAndSize();
                    itsLogger.debug("Opened final report. Window size:" + aWinSize.width + "-" + aWinSize.height);
                }
                break;
            default:
                itsLogger.warn("Unknown report status:" + aStatus);
            }
        } catch (Exception theException) {
            itsLogger.error("openReport failed", theException);
        }
    }

    private void doOpenReport(String theAccession, String thePatientMRN, String theTypeName) {
        try {
            itsVoicelink.openReport(theAccession, thePatientMRN);
            setReportOpened(theAccession);
        } catch (VoiceLinkReportInUseException anInUseException) {
            itsLogger.warn("The " + theTypeName + " report with accession=" + theAccession + " is locked by another user.", anInUseException);
            SynthDialog.showMessageDialogInEventThread("The " + theTypeName + " report with accession="+ theAccession + " is locked by another user.\n" +
            		   "Please contact your PowerScribe administrator.", "Cannot open the report", JOptionPane.ERROR_MESSAGE);
        } catch (VoiceLinkReportNoPrivilegeException aNoPrivilegeException) {
            itsLogger.warn("User has no privilege to edit reports created by other user.", aNoPrivilegeException);
            SynthDialog.showMessageDialogInEventThread("You do not have a privilege to edit reports created by other user.\n" +
                        "Please contact your PowerScribe administrator.", "Cannot open the report", JOptionPane.ERROR_MESSAGE);
        } catch (VoiceLinkException e) {
            handleCommonVoiceLinkException("Failed to open " + theTypeName + " report with accession=" + theAccession, e);
        }
    }
    
    /**
     * Closes the current report. Returns true if the user chose to save the
     * report before closing, false if not, and null if the user was not asked.
     */
    public Boolean closeReport() {
        Boolean aReturn = null;
        try {
            Object[] aOptionsVl = { "Yes", "No" };
            if (isLoggedIn() && isReportOpened()) {
                // For Talkstation the user is never asked to save. The state is only logged before
                // the report is discarded.
                if (itsVoicelink instanceof Talkstation) {
                    if (itsLogger.isDebugEnabled()) {
                        itsLogger.debug("The voicelink state for Acc #" + getReportOpened() + "is  "
                                + itsVoicelink.getState());
                    }
                } else {
                    // The prompt appears only when neither the saved nor the signed flag has been
                    // set since the report was opened.
                    if (!isReportSaved()&& !isSigned()) { // try to save the report
                        int n = showSynthOptionDialog(itsFrame, "The report for accession " + getReportOpened()
                                + " was not detected as being saved. \n"
                                + "Do you want to save the report?", "Save Report", JOptionPane.QUESTION_MESSAGE,
                                aOptionsVl, aOptionsVl[0]);
                        if (n == JOptionPane.YES_OPTION) {
                            saveReport();
                            aReturn = true;
                        } else {
                            aReturn = false;
                        }
                    }
                }
                // The report is discarded and cleared whatever the answer was, after the save when
                // the user chose to save.
                discardReport();
                setReportOpened(null);
            }
        } catch (Exception theException) {
            itsLogger.error("closeReport failed", theException);
        }
        return aReturn;
    }

    public void saveReport() {
        ProgressDialog aPd = null;
        LookAndFeelManager.setSynthLookAndFeel();
        aPd = new ProgressDialog(itsFrame, "Saving report");
        LookAndFeelManager.resetSystemLookAndFeel();
        SaveReportTask aSaveReportTask = new SaveReportTask(aPd);
        aSaveReportTask.setCompletionListener();
        aSaveReportTask.execute();
        aPd.setVisible(true);
    }

    public void discardReport() {
        if (itsVoicelink != null) {
            try {
                itsVoicelink.discardReport();
            } catch (VoiceLinkException e) {
                handleCommonVoiceLinkException("Failed to discard report", e);
            }
        }
    }

    public void closeStudy() {
        final StudyWindow aStudyWindow = findStudyWindow();
        Runnable aRunnable = new Runnable() {
            public void run() {
                updateStudyStatus(aStudyWindow);
                // Since we set the status to 'Read', the study is now closed
                if (aStudyWindow != null) {
                    aStudyWindow.closeWindow();
                }
            }
        };
        // The study window is looked up on the calling thread, and the status update and close run
        // on the event thread.
        if (SwingUtilities.isEventDispatchThread()) {
            aRunnable.run();
        } else {
            SwingUtilities.invokeLater(aRunnable);
        }
    }

    public void loadNextStudy() {
        final StudyWindow aStudyWindow = findStudyWindow();
        if (aStudyWindow != null) {
            Runnable aRunnable = new Runnable() {
                public void run() {
                    final ImageViewerContainer anImageViewerContainer = aStudyWindow.getImageViewerContainer();
                    // The list is taken before the studies are unlocked and marked read. The same
                    // list is used in both the delayed and the immediate load.
                    List<NextPrevStudyWithBlock> nextStudyInstanceUIDs = anImageViewerContainer.getNextExamList();
                    WorkflowManager.UnlockMarkResult result = updateStudyStatus(aStudyWindow);
                    if (result == WorkflowManager.UnlockMarkResult.SUCCESS_MARKED_MULTIPLE) { 
                        // The delay is in milliseconds and applies only after a successful
                        // multi-study mark. For example, 1500 loads the next study 1.5 s later on
                        // the scheduler's own thread rather than the event thread. 0 or a negative
                        // value loads it at once.
                        int delay = PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty (
                                "com.torvodor.viewer.app.StudyManager.delayAfterStatusUpdate", 0);
                        if (delay > 0) {
                            itsLogger.info(WorklistNextPrevStudy.getDelayMessage(delay));
                            ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
                            scheduler.schedule(() -> {
                                anImageViewerContainer.loadNextStudy(nextStudyInstanceUIDs);
                                // The single-thread scheduler is created for this one load and
                                // shut down after it runs.
                                scheduler.shutdownNow();
                            }, delay, TimeUnit.MILLISECONDS);
                            return;
                        }
                    } else if (result == WorkflowManager.UnlockMarkResult.FAILURE) {
                        itsLogger.warn("Load next study operation cancelled: An error" +
                        		"occurred during study status update");
                        // A failed status update, including a missing study window, stops the move
                        // to the next study.
                        return;
                    }
                    anImageViewerContainer.loadNextStudy(nextStudyInstanceUIDs);
                }
            };
            if (SwingUtilities.isEventDispatchThread()) {
                aRunnable.run();
            } else {
                SwingUtilities.invokeLater(aRunnable);
            }
        } else {
            itsLogger.warn("Unable to load next study. Could not locate study window");
        }
    }

    private WorkflowManager.UnlockMarkResult updateStudyStatus(StudyWindow theStudyWindow) {
        if (theStudyWindow == null) {
            itsLogger.warn("Unable to close the study. Could not locate study window");
            // A missing window is reported as FAILURE, so loadNextStudy treats it like a failed
            // status update.
            return WorkflowManager.UnlockMarkResult.FAILURE;
        }
        return theStudyWindow.getStudyManager().getWorkflowManager().unLockAllStudiesAndMarkAsRead();
    }
    
    public void restoreWindow(boolean theUsePrefs) {
        if (itsVoicelink == null) {
            return;
        }
        Rectangle aPrefRect = null;
        if (theUsePrefs) {
            // The stored rectangle may be absent, in which case the window is restored to its
            // default placement.
            aPrefRect = getWindowRect();
        }
        if (aPrefRect != null) {
            itsVoicelink.restoreWindow(aPrefRect);
        } else {
            itsVoicelink.restoreWindow();
        }
        itsWindowMinimized = false;
    }

    public void showWindow() {
        if (itsVoicelink == null) {
            return;
        }
        itsVoicelink.showWindow();
    }

    /**
     * Show VoiceLink window if it was minimized. Minimize it otherwise.
     */
    public void toggleWindow() {
        if (itsWindowMinimized) {
            restoreWindow(false);
            showWindow();
        } else {
            minimizeWindow();
        }
    }

    public void maximizeWindow() {
        // There is no null check here or in minimizeWindow, so callers must have a component set.
        itsVoicelink.maximizeWindow();
    }

    public void minimizeWindow() {
        // The minimized flag drives toggleWindow and stops storeWindowLocationAndSize from saving
        // the bounds.
        itsVoicelink.minimizeWindow();
        itsWindowMinimized = true;
    }

    /**
     * Keep size and location of the window. Called when, for example,
     * VoiceLink is deactivated by user.
     */
    public void storeWindowLocationAndSize() {
        // The bounds of a minimized window are not stored, so the last stored rectangle is kept.
        if (itsWindowMinimized) {
            itsLogger.info("VoiceLink window is minimized. Won't store location and size");
            return;
        }
        Rectangle aLocAndSize = itsVoicelink.getWindowLocationAndSize();
        if (aLocAndSize != null) {
            // Just in case...
            if (aLocAndSize.x < 0 || aLocAndSize.y < 0 || aLocAndSize.width < 200 || aLocAndSize.height < 100) {
                // Don't save this rect. It's invalid
                itsLogger.warn("Ignored request to store location and size:" + aLocAndSize);
                return;
            }
            PreferenceManager.getInstance().setLocalPreference("voiceLinkWindow", aLocAndSize);
        }
    }
    
    /******
     * Hide the VoiceLink window and update its location and size preferences locally.
     *****/
    public void hideWindow() {
        if (itsVoicelink != null) {
            // The bounds are stored before hiding, while the window still reports its visible
            // location and size.
            storeWindowLocationAndSize();
            itsVoicelink.hideWindow();
        }
    }

    /**
     * Close voice link and cleanup object - voice link can be relaunched for
     * the moment.
     * 
     * @param theStoreWindow
     */
    public void closeApplication(boolean theStoreWindow) {
        if (itsVoicelink != null) {
            if (theStoreWindow) {
                // A failure to store the bounds is only logged, so the application is still
                // closed.
                try {
                    storeWindowLocationAndSize();
                } catch (Exception e) {
                    itsLogger.warn("Could not store window location and size", e);
                }
            }
            itsVoicelink.closeApplication();
        }
    }

    /**
     * Closes the application, using the default settings (in this case:
     * store window data.
     * 
     * @see VoiceLinkController#closeApplication(boolean)
     */
    public void closeApplication() {
        closeApplication(true);
    }

    /**
     * Get a new implementation of the specified 3rd party application api for
     * VoiceLink (if needed<br>
     * 
     * @param theAppName
     *            The name of the application we want to connect to.
     * @return true iff initialization went good.
     */
    private boolean createVoiceLinkImplementation(String theAppName) {
        try {
            if (theAppName == null) {
                itsLogger
                        .warn("VoiceLinkController.createVoiceLinkImplementation called with appName == null. Returning false.");
                return false;
            }

            // The implementation is created once. Later calls with another application name keep
            // the first implementation.
            if (itsVoicelink != null) {
                // already created - don't need to redo
                return true;
            }
            itsLogger.info("VoiceLink " + theAppName);
            itsVoicelink = ApplicationFactory.getVoiceLinkApi(theAppName);
            if (itsVoicelink != null) {
                // The event listener is attached only when the implementation is first created.
                itsVoicelink.setVoiceLinkEventListener(new VoiceLinkEventListener());
                return true;
            } else {
                return false;
            }
        } catch (Exception theException) {
            itsLogger.warn(theException.toString());
            return false;
        }
    }

    private void getAdapterIfExists() {
        if (itsAuthData != null && itsAuthData.getApplicationOther() != null
                && itsAuthData.getApplicationOther().trim().length() > 0) {
            // The adapter is loaded once. Later auth data naming another AccessionAdapter does not
            // replace it.
            if (itsAccessionAdapter == null) {
                if (itsLogger.isInfoEnabled()) {
                    itsLogger.info("The application other is: " + itsAuthData.getApplicationOther());
                }

                try {
                    Map<String, String> aMap = parsePairs(itsAuthData.getApplicationOther());
                    String anAccessionAdapterClassName = aMap.get("AccessionAdapter");
                    if (anAccessionAdapterClassName != null && anAccessionAdapterClassName.trim().length() > 0) {
                        // The class named in the auth data needs an accessible no-argument
                        // constructor. It must implement AccessionAdapter, otherwise the casts in
                        // openReport and addAccessionsToReport fail and their own handlers log the
                        // error. Lookup and instantiation errors are only logged at info level.
                        Class anAccessionAdapterClass = Class.forName(anAccessionAdapterClassName);
                        if (anAccessionAdapterClass != null) {
                            itsAccessionAdapter = anAccessionAdapterClass.newInstance();
                        }
                    }
                } catch (Exception anException) {
                    if (itsLogger.isInfoEnabled()) {
                        itsLogger.info("Problem getting adapter class for VoiceLink" + anException);
                    }
                }
            }
        }
    }

    /**
     * Returns a map from Strings to Strings parsed from the input line. The
     * input line is a String of ampersand separated keys and values, such as:
     * name1=value1&name2=value2&... This method will parse the string as
     * name/value pairs separated by ampersand characters, extract the names
     * and associated values, and load them into the map it returns.
     * 
     * @param theLine
     *            a string to parse
     * @return Map of <key, value> pairs
     */
    private Map<String, String> parsePairs(String theLine) {
        Map<String, String> aMap = new HashMap();
        String aLine = theLine;
        // Worked example: "AccessionAdapter=a.B&x=1" gives {AccessionAdapter=a.B, x=1}. A later
        // duplicate key overwrites an earlier one, "k=" maps k to "", and a final segment without
        // '=' is dropped.
        while (aLine.length() > 0) {
            int anIndexI = aLine.indexOf((int) '&');
            if (anIndexI != -1) {
                int anIndexJ = aLine.indexOf((int) '=');
                if (anIndexJ != -1) {
                    String aName = aLine.substring(0, anIndexJ);
                    String aValue = aLine.substring(anIndexJ + 1, anIndexI);
                    aMap.put(aName, aValue);
                }
                aLine = aLine.substring(anIndexI);
                if (aLine.charAt(0) == '&') {
                    aLine = aLine.substring(1);
                }
            } else {
                int anIndexJ = aLine.indexOf((int) '=');
                if (anIndexJ != -1) {
                    String aName = aLine.substring(0, anIndexJ);
                    String aValue = aLine.substring(anIndexJ + 1);
                    aMap.put(aName, aValue);
                }
                break;
            }
        }
        return aMap;
    }

    public void setFrame(Frame theFrame) {
        itsFrame = theFrame;
    }

    /**
     * Returns the PowerScribe object
     */
    public IVoiceLinkComponent getVoicelink() {
        return itsVoicelink;
    }

    /**
     * 
     * Replaces the PowerScribe object if necessary (e.g. we can't find the
     * library).
     * 
     * @param theVoiceLink
     */
    public void setVoicelink(IVoiceLinkComponent theVoiceLink) {
        itsVoicelink = theVoiceLink;
    }

    public void setReportOpened(String theReportOpened) {
        itsReportOpened = theReportOpened;
    }

    public String getReportOpened() {
        return itsReportOpened;
    }

    public boolean isReportOpened() {
        return itsReportOpened != null;
    }

    public boolean isLoggedIn() {
        return itsLoggedIn;
    }

    public void setLoggedIn(boolean isLoggedIn) {
        itsLoggedIn = isLoggedIn;
    }

    public synchronized boolean isTranscribed() {
        return itsTranscribed;
    }

    public synchronized void setTranscribed(boolean theTranscribed) {
        itsTranscribed = theTranscribed;
    }

    public synchronized boolean isSigned() {
        return itsSigned;
    }

    public synchronized void setSigned(boolean theSigned) {
        itsSigned = theSigned;
    }

    public synchronized boolean isReportSaved() {
        return itsReportSaved;
    }

    public synchronized void setReportSaved(boolean theReportSaved) {
        itsReportSaved = theReportSaved;
    }

    public StudyWindow getStudyWindow() {
        return itsStudyWindow;
    }

    private void handleCommonVoiceLinkException(String theErrorString, VoiceLinkException e) {
        itsLogger.error(theErrorString, e);
        SynthDialog.showMessageDialogInEventThread("Please contact your 3rd party application administrator",
                "3rd party application error", JOptionPane.ERROR_MESSAGE);
    }

    private StudyWindow findStudyWindow() {
        StudyWindow[] aStudyWindows = null;
        if (itsImageViewerContainer != null) {
            StudyWindow[] aWindows = itsImageViewerContainer.getImageViewerContentPane().getStudyWindowManager()
                    .getWindows();
            if (aWindows != null && aWindows.length > 0) {
                aStudyWindows = aWindows;
            } else {
                itsLogger.info("ImageViewContainer has no study windows");
                return null;
            }
        } else {
            itsLogger.info("ImageViewerContainer is null");
            return null;
        }

        // find a primary study window
        for (int aCount = 0; aCount < aStudyWindows.length; ++aCount) {
            StudyWindow aStudyWindow = aStudyWindows[aCount];
            if (aStudyWindow != null && aStudyWindow.getStudyWindowManager() != null) {
                StudyWindow aPrimaryWindow = aStudyWindow.getStudyWindowManager().getPrimaryStudyWindow();
                if (aPrimaryWindow != null) {
                    return aPrimaryWindow;
                } else {
                    itsLogger.info("Primary Window:" + aCount + " not found");
                }
            } else {
                itsLogger.info("Study Window:" + aCount + " is null");
            }
        }
        itsLogger.info("Went through total of:" + aStudyWindows.length + " study windows. Did not find a primary one");
        return null;
    }

    public void setStudyWindow(StudyWindow theStudyWindow) {
        itsStudyWindow = theStudyWindow;
    }

    public ImageViewerContainer getImageViewerContainer() {
        return itsImageViewerContainer;
    }

    public void setImageViewerContainer(ImageViewerContainer theImageViewerContainer) {
        itsImageViewerContainer = theImageViewerContainer;
    }

    /**
     * Provides the application name specified in the template for our specific
     * server url.
     * 
     * @param theRootUrl
     *            The server url we want to know the associated application name
     *            for.
     * @return The application name or null if one is not available (e.g. no
     *         url, disconnected etc.)
     */
    public synchronized String getAppName(String theRootUrl) {
        Boolean anIsAval = isAvailable(theRootUrl);
        if (anIsAval == null || !anIsAval) {
            return null;
        }
        if (itsAuthData != null) {
            return itsAuthData.getApplicationName();
        }
        return null;
    }

    /**
     * Checks whether the VoiceLink integration is available and installed for
     * the given server.
     * 
     * @param theRootUrl
     *            The server the user has authenticated for
     * @return a Boolean that's true iff VoiceLink can be used with this server.
     *         returns null if there is no VoiceLink auth data.
     */
    public synchronized Boolean isAvailable(String theRootUrl) {
        boolean anIsAval = isAvailable(theRootUrl, true);
        // The null result depends on itsAuthData, which holds whatever auth data was fetched most
        // recently, possibly by another call. A cached "true" can therefore still come back as
        // null here.
        if (itsAuthData == null) {
            return null;
        }
        return anIsAval;
    }

    private synchronized boolean isAvailable(String theRootUrl, boolean theIsInstalled) {
        boolean anIsAvailable;

        if (StringUtils.isNullOrEmpty(theRootUrl)) {
            return false;
        }
        String aKey = theRootUrl;
        //remove ending slash from url, otherwise do not find cached value
        if (aKey.endsWith("/")) {
            aKey = aKey.substring(0, aKey.length() - 1);
        }
        // The cache key is only the URL, not theIsInstalled. Whichever call reaches a URL first
        // decides whether isInstalled() is part of the cached answer. For example, a first call
        // from launchVoicelink (false) caches a result without the install check, and a later
        // isAvailable(url) returns that same value. In this class the map is only ever added to,
        // so the privilege and auth data are read once per URL.
        if (!itsAvailabilityMap.containsKey(aKey)) {
            anIsAvailable = PreferenceManager.getInstance().hasPrivilege("vw.canusevoicelink");

            if (anIsAvailable) {
                itsAuthData = AuthManager.getAuthData(aKey, VOICE_LINK_APP_CODE, VOICE_LINK_APP_CODE);
                if (itsAuthData == null) {
                    // This returns without caching, so a URL with no auth data yet is checked
                    // again on the next call.
                    return false;
                }
                getAdapterIfExists();

                String anAppName = itsAuthData.getApplicationName();
                anIsAvailable = createVoiceLinkImplementation(anAppName) && itsVoicelink != null;
                if (!anIsAvailable) {
                    if (anAppName == null)
                        anAppName = "";

                    itsLogger
                            .warn("VoiceLinkController.isAvailable: createVoiceLinkImplementation failed for application "
                                    + anAppName);
                }

                if (anIsAvailable && theIsInstalled == true) {
                    anIsAvailable = itsVoicelink.isInstalled();
                }

                // test if we know what it is we need to talk to
                if (anIsAvailable) {
                    anIsAvailable = (itsAuthData != null && itsAuthData.getServer() != null);
                    if (!anIsAvailable) {
                        itsLogger.warn("VoiceLinkController.isAvailable: URL not found");
                    }
                }
            }
            // Values are stored as the strings "true"/"false". Only "true" counts as available on
            // later lookups.
            itsAvailabilityMap.put(aKey, anIsAvailable ? "true" : "false");
            return anIsAvailable;
        } else {
            return itsAvailabilityMap.get(aKey).equals("true");
        }
    }
    
    private int showSynthOptionDialog(Frame theFrame, String theText, String theTitle, int theType) {
        return showSynthOptionDialog(theFrame, theText, theTitle, theType, null, null);
    }
    
    private int showSynthOptionDialog(Frame theFrame, String theText, String theTitle, int theType, Object[] theOptions, Object theIniValue) {
        LookAndFeelManager.setSynthLookAndFeel();
        // With null options the standard Yes/No buttons are shown. Closing the dialog returns
        // JOptionPane.CLOSED_OPTION, which every caller treats as No.
        int option = JOptionPane.showOptionDialog(theFrame, theText, theTitle, JOptionPane.YES_NO_OPTION, theType, null, theOptions, theIniValue);
        LookAndFeelManager.resetSystemLookAndFeel();
        
        return option;
    }

    /**
     * Load window rect from preference manager.
     * 
     * @return Rect with window coordinates.
     */
    private Rectangle getWindowRect() {
        Rectangle aPrefRect = PreferenceManager.getInstance().getLocalPreferencesAsRectangle("voiceLinkWindow", null);
        return aPrefRect;
    }

    private boolean login(AuthData theAuth) {
        itsAuthData = theAuth;
        getAdapterIfExists();

        // make sure we have an object
        boolean isCreated = createVoiceLinkImplementation(theAuth.getApplicationName());
        // login(AuthData) creates the implementation only if none exists yet. If creation fails,
        // the task reports the login as failed.
        if (isCreated == false) {
            return false;
        }

            boolean isSuccessLogin = itsVoicelink.login(theAuth.getUserName(), theAuth.getPassword(), theAuth
                    .getServer(), theAuth.getApplicationOther());
        return isSuccessLogin;
    }

    /**
     * Puts the viewer frame to the front, or minimizes VoiceLink if specified
     * in preferences. Used when opening a report for placing the keyboard
     * focus on the viewer instead of voice link.
     */
    protected void focusOnViewer() {
        // With "voiceLinkAutoHide" set, VoiceLink is minimized instead of raising the viewer
        // frame. A null frame is then not needed.
        if (PreferenceManager.getInstance().getPreferenceAsBoolean("voiceLinkAutoHide", false)) {
            minimizeWindow();
        } else {
            if (itsFrame != null) {
                itsFrame.toFront();
            }
        }
    }

    /**
     * This Worker takes care of saving a report.
     */
    private class SaveReportTask extends BackgroundTaskWithProgress {

        public SaveReportTask(ProgressDialog thePD) {
            super(thePD);
        }

        public Boolean doInBackground() {
            if (itsVoicelink == null) {
                // With no component, the save reports failure without showing any dialog.
                return Boolean.FALSE;
            }
            boolean ok = false;
            try {
                itsVoicelink.saveReport();
                ok = true;
            } catch (VoiceLinkReportNoSoundException aNoSoundException) {
                // no sound when saving report
                showWindow();
            } catch (VoiceLinkException e) {
                handleCommonVoiceLinkException("Exception when saving report.", e);
            }
            return ok;
        }

        public void done()  {}

        public void doOnDoneEvent() {}
    }

    /**
     * This Worker takes care doing the log in to PowerScribe. We use the base
     * class to manage the Progress Dialog.
     */
    private class LoginTask extends BackgroundTaskWithProgress {

        private AuthData authData;

        public LoginTask(ProgressDialog thePD, AuthData theAuthData) {
            super(thePD);
            authData = theAuthData;
        }

        /**
         * The actual start of the login in separate thread.
         * 
         * @return Boolean successfully logged in or not.
         */
        public Boolean doInBackground() {
           boolean ok = login(authData);
           return ok;
        }

        /**
         * Handle login finished exceptions.
         */
        public void done() {
            try {
                itsLogger.info("LoginTask done");

                // get() returns the result of doInBackground. If it throws, itsLoggedIn and
                // itsLoginFailed keep their previous values.
                Boolean aLogB = get();
                itsLoggedIn = aLogB.booleanValue();
                itsLoginFailed = !itsLoggedIn;
            } catch (Exception theException) {
                itsLogger.error("Login thread exception" + theException.getMessage(), theException);
                itsLaunchInProgress = false;
            }
        }

        public void doOnDoneEvent() {
            itsLogger.info("LoginTask doOnDoneEvent");
            // The launch flag must be cleared before the pending report is opened. openReport
            // checks this flag first, and while it is still set it would only queue the accession
            // again. The pending open runs even when the login failed; openReport then returns
            // early because the user is not logged in.
            itsLaunchInProgress = false;
            // Put the viewer to the front or minimize VoiceLink.
            focusOnViewer();
            if (!itsReportToOpen.equals("")) {
                // Only the accession was queued, so the patient MRN is passed as null here. The
                // accession adapter and getReportStatus therefore get no MRN for a report that was
                // requested during the launch.
                openReport(itsReportToOpen, null);
                itsReportToOpen = "";
            }
        }
    }
    
    public int getAutoNextStatusFromUserProfile() {
    	// There is no null check; a component must have been created before this is called.
    	return itsVoicelink.getUserProfile(1);
    }
    
} // VoiceLinkController的类
