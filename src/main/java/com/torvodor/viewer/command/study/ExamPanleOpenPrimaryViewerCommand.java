/*
 * Opens the study described by a synopsis as the primary study, starting from a study window.
 * execute accepts only a StudyWindowManager source. It finds the selection component that the
 * primary browser shows for the current primary study and sends that panel an open-study request
 * for the synopsis UID. If the study is open in the QC container, execute either shows the QC
 * frame or reports who holds the lock, and stops there. Otherwise it may run a macro and chooses a
 * study manager. It then calls setPrimaryStudy, which builds a LaunchableExam and launches it on
 * the event dispatch thread.
 */
package com.torvodor.viewer.command.study;

import com.torvodor.client.worklist.display.RealTimeStudyListMainPanel;
import com.torvodor.client.worklist.display.RealTimeStudyListPanel;
import com.torvodor.client.worklist.display.WorklistLauncher;
import com.torvodor.client.worklist.display.WorklistPanel;
import com.torvodor.models.StudySynopsis;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.RetrievableExam;
import com.torvodor.study.model.Study;
import com.torvodor.viewer.app.TorvodorBrowser;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.StudyWindowCommandAdapter;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.synth.osc.ui.OSCFileSystemQueryPanel;
import com.torvodor.viewer.synth.osc.ui.OSCQueryPageSearchPanel;
import com.torvodor.viewer.synth.osc.ui.RecentlyViewedStudiesPanel;
import com.torvodor.viewer.synth.ui.macro.MacroManager;
import com.torvodor.viewer.util.StudyLocator;
import com.zennerel.pacs.qc.core.QCRequestManager;
import com.zennerel.workflow.LaunchableExam;
import com.zennerel.workflow.WorkflowManager;
import com.zennerel.workflow.WorkflowMode;

import java.util.Date;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * The command is bound to one synopsis at construction, so every execute call opens that same
 * study.
 */
public class ExamPanleOpenPrimaryViewerCommand extends StudyWindowCommandAdapter
{

    private static final Logger itsLogger = Logger.getLogger(ExamPanleOpenPrimaryViewerCommand.class);
    /**
     * The constructor sets this value. execute reads it, and so does the runnable built in
     * setPrimaryStudy, which may run later on the event dispatch thread.
     */
    private StudySynopsis itsStudy;

    public ExamPanleOpenPrimaryViewerCommand(final StudySynopsis theStudy)
    {
        itsStudy = theStudy;
    }

    /**
     * Exceptions from the lookups and open requests are caught and logged, so callers never see a
     * failure. A source of any other type only logs an error.
     */
    public void execute(final Object theSource)
    {
        try
        {
            if (theSource instanceof StudyWindowManager)
            {
                final StudyWindowManager aSeriesWindowManager = (StudyWindowManager) theSource;

                // This flag is read before any open request is fired. At the end it decides
                // whether the launch goes through this container's study manager or through the
                // primary container's.
                final boolean aSecondaryViewerFlag = aSeriesWindowManager.getImageViewerContainer()
                        .isSecondaryViewerFlag();

                StudyManager aStudyManager = aSeriesWindowManager.getStudyManager();
                // The locator belongs to the current primary study, not to the synopsis being
                // opened. It is passed on to setPrimaryStudy, which throws when it is null.
                StudyLocator aStudyLocator = aStudyManager.getStudyLocator(aStudyManager.getPrimaryStudyUID());
                TorvodorBrowser aPrimaryTorvodorBrowser = aSeriesWindowManager.getImageViewerContainer()
                        .getPrimaryTorvodorBrowser();

                // The component shown for the current primary study decides which panel receives
                // the open request. If it matches none of the types below, no request is fired,
                // but the QC check, the macro and the launch still run.
                Object aBottomComponent = aPrimaryTorvodorBrowser.getStudySelectionComponent(aStudyManager
                        .getPrimaryStudyUID());

                String aStudyInstanceUid = itsStudy.getStudyInstanceUid();
                // This study, looked up in the same study manager, supplies the description and
                // accession number for the QC lock message and is handed to the macro.
                Study aStudy = aStudyManager.getStudy(aStudyInstanceUid);

                if (aBottomComponent instanceof OSCQueryPageSearchPanel)
                {
                    OSCQueryPageSearchPanel anOSCQuerySearch = (OSCQueryPageSearchPanel) aBottomComponent;
                    anOSCQuerySearch.fireOpenStudyRequest(aStudyInstanceUid, true);
                }
                else if (aBottomComponent instanceof OSCFileSystemQueryPanel)
                {
                    OSCFileSystemQueryPanel anOSCFileSystemQueryPanel = (OSCFileSystemQueryPanel) aBottomComponent;
                    anOSCFileSystemQueryPanel.fireOpenStudyRequest(aStudyInstanceUid, true);
                }
                else if (aBottomComponent instanceof WorklistPanel)
                {
                    // Worklist panels are reached through the launcher registered for the primary
                    // study UID. A null launcher skips the request without any message.
                    WorklistLauncher aWorklistLauncher = aPrimaryTorvodorBrowser
                            .getWorklistLauncher(aStudyManager.getPrimaryStudyUID());
                    if (aWorklistLauncher != null)
                    {
                        aWorklistLauncher.fireOpenStudyRequest(aWorklistLauncher.getImageViewerContainer(),
                                aStudyInstanceUid, true);
                    }
                }
                else if (aBottomComponent instanceof RealTimeStudyListPanel)
                {
                    // A real-time list panel carries its own launcher, and that launcher also
                    // supplies the viewer container the request is sent to.
                    WorklistLauncher aWorklistLauncher = ((RealTimeStudyListPanel) aBottomComponent).getLauncher();
                    aWorklistLauncher.fireOpenStudyRequest(aWorklistLauncher.getImageViewerContainer(),
                            aStudyInstanceUid, true);
                }
                else if (aBottomComponent instanceof RealTimeStudyListMainPanel)
                {
                    // The main panel wraps a real-time list panel, and that panel's launcher is
                    // used the same way as in the previous branch.
                    RealTimeStudyListPanel aRealTimeStudyListPanel = ((RealTimeStudyListMainPanel) aBottomComponent)
                            .getRTSLPanel();
                    if (aRealTimeStudyListPanel instanceof RealTimeStudyListPanel)
                    {
                        WorklistLauncher aWorklistLauncher = aRealTimeStudyListPanel
                                .getLauncher();
                        aWorklistLauncher.fireOpenStudyRequest(aWorklistLauncher.getImageViewerContainer(),
                                aStudyInstanceUid, true);
                    }
                }
                else if (aBottomComponent instanceof RecentlyViewedStudiesPanel)
                {
                    RecentlyViewedStudiesPanel aRecentlyViewedStudiesPanel = (RecentlyViewedStudiesPanel) aBottomComponent;
                    aRecentlyViewedStudiesPanel.fireOpenStudyRequest(aStudyInstanceUid, true);
                }

                // This QC check runs after the open request has already been fired. When the study
                // is open in QC, the method returns before any macro or launch.
                if (ImageViewerContainer.isOpenedInQC(aStudyInstanceUid))
                {
                    ImageViewerContainer aQCViewerContainer = ImageViewerContainer.getQCContainter();
                    // If QC holds the study as its primary, the existing QC frame is made visible
                    // again. Otherwise the lock owner is fetched from the QC container's server
                    // and named in the cannot-open message.
                    if (ImageViewerContainer.isStudyOpenedInQCAsPrimary(aStudyInstanceUid))
                    {
                        aQCViewerContainer.getCurrentFrame().setVisible(true);
                    }
                    else
                    {
                        String aLockedUser = QCRequestManager.getLockedUser(aQCViewerContainer.getStudyManager()
                                .getBaseUrl(), aStudyInstanceUid);
                        String aMessage = "the exam being locked by user " + aLockedUser;
                        WorkflowManager.showStudyCannotOpenMessage(aStudy.getStudyDescription(), aStudy
                                .getAccessionNumber(), aMessage);
                    }
                    return;
                }

                // The macro runs only when this container's workflow is in primary reading.
                if (aSeriesWindowManager.getImageViewerContainer().getWorkflowManager().isInPrimaryReading())
                {
                    MacroManager.getInstance().executeMacro(aStudy);
                }

                // In a secondary viewer the launch is redirected to the primary container's study
                // manager. The locator obtained earlier from the original study manager is kept.
                if (aSecondaryViewerFlag)
                {
                    ImageViewerContainer aPrimaryImageViewerContainer = aSeriesWindowManager
                            .getImageViewerContainer().getPrimaryTorvodorBrowser().getPrimaryImageViewerContainer();

                    aStudyManager = aPrimaryImageViewerContainer.getStudyManager();
                }

                setPrimaryStudy(aStudyManager, aStudyLocator);

            }
            else
            {
                itsLogger.error("ExamPanelOpenPrimaryViewerCommand: Unable to execute the command.");
            }
        }
        catch (Exception theException)
        {
            itsLogger.error("Caught exception while opening study: ", theException);
        }
    }

    /**
     * This method checks its inputs and then builds the launch runnable. A null locator or
     * synopsis makes it throw, and execute catches and logs that exception.
     */
    private void setPrimaryStudy(final StudyManager aStudyManager, final StudyLocator aStudyLocator) throws Exception
    {
        itsLogger.debug("executeCommand() should already be on AWT Swing Event Thread!");

        if (aStudyLocator != null && itsStudy != null)
        {
            // launch the exam in the given study manager's workflow
            Runnable aRunnable = new Runnable()
            {
                public void run()
                {
                    try
                    {
                        // When the synopsis has no study date, the exam is built with a null date.
                        Date studyDateTime = null;

                        if (itsStudy.getStudyDateTime() != null)
                        {
                            studyDateTime = itsStudy.getStudyDateTime();
                        }

                        // The retrievable exam carries the synopsis identity and retrieval
                        // details. The launchable exam pairs the same UID with the locator of the
                        // current primary study.
                        RetrievableExam exam = new RetrievableExam(
                                itsStudy.getStudyInstanceUid(),
                                itsStudy.getDataSource(),
                                studyDateTime,
                                itsStudy.getAccessionNumber(),
                                itsStudy.getPatientName(),
                                itsStudy.getPatientId(),
                                itsStudy.getPtIdIssuer(),
                                itsStudy.getRetrieveAETitles());
                        LaunchableExam launchableExam = new LaunchableExam(itsStudy.getStudyInstanceUid(),
                                aStudyLocator);
                        launchableExam.setRetrievableExam(exam);
                        // The preference defaults to false. When it is off, or when the given
                        // manager is not in secondary viewer mode, the exam launches in the given
                        // manager's workflow.
                        boolean secondaryStudyLockFlag = PreferenceManager.getInstance().getPreferenceAsBoolean(
                                "lockAndUpdateStudyStatusInSecondaryViewer", false);
                        if (secondaryStudyLockFlag && aStudyManager.isSecondaryViewerMode())
                        {
                            // The new study manager and its primary-reading workflow manager exist
                            // only for this launch. The launch is reached through the new study
                            // manager's getWorkflowManager rather than through the local
                            // reference.
                            StudyManager itsStudyManager = new StudyManager(false, false, false, null);
                            @SuppressWarnings("unused")
                            WorkflowManager itsWorkflowManager = new WorkflowManager(WorkflowMode.PRIMARYREADING,
                                    itsStudyManager);
                            itsStudyManager.getWorkflowManager().launchExam(launchableExam);
                        }
                        else
                        {
                            aStudyManager.getWorkflowManager().launchExam(launchableExam);
                        }

                    }
                    catch (Exception anException)
                    {
                        // Failures are logged here because the runnable may be queued with
                        // invokeLater. It then runs after execute's try block has already
                        // returned.
                        itsLogger.error("Caught exception while calling aStudyManager.setPrimaryStudy()", anException);
                    }
                }
            };
            // run directly on the event dispatch thread, otherwise queue it there
            if (SwingUtilities.isEventDispatchThread())
            {
                aRunnable.run();
            }
            else
            {
                SwingUtilities.invokeLater(aRunnable);
            }
        }
        else
        {
            // The message prints the locator value, which shows as null when a missing locator is
            // the cause.
            throw new Exception("Unable to perform the action. StudyLocator is " + aStudyLocator
                    + " , Study Instance UID " + itsStudy.getStudyInstanceUid());
        }

    }

}
