package com.torvodor.viewer.command.study;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.Study;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.StudyWindowCommandAdapter;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.integration.voicelink.VoiceLinkController;
import com.torvodor.viewer.integration.voicelink.VoiceLinkException;
import com.torvodor.viewer.integration.xml.StudyContextPublisher;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.ui.UIUtilities;
import com.torvodor.viewer.util.StudyLocator;
import com.torvodor.viewer.util.SwingUtils;
import com.zennerel.workflow.XMLIntegratedAppsManager;

import java.awt.Frame;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * VoiceLink command launches the VoiceLink dictation application for the selected Study.
 * If the user is already logged into VoiceLink, the report for the selected study is opened in the existing viewer.
 */
public class VoiceLink extends StudyWindowCommandAdapter {
    /**
     * Shared by the command instances and the anonymous handlers below.
     */
    private static final Logger itsLogger = Logger.getLogger(VoiceLink.class);
    
    /**
     * When null, execute uses the study of the window the command was invoked from.
     */
    private Study itsStudy = null;


    /**
     * Default constructor.
     */
    public VoiceLink() {
    }

    /**
     * Constructs a launch Voicelink command for a given study.
     * 
     * @param theStudy the Study to launch VoiceLink for
     */
    public VoiceLink(Study theStudy) {
        itsStudy = theStudy;
    }

    /*
     * (non-Javadoc)
     * @see com.torvodor.viewer.command.Command#isSupported(com.torvodor.viewer.app.StudyManager,
     * com.torvodor.study.model.Study, com.torvodor.viewer.model.ReadOnlyImageSet, int)
     */
    @Override
    public boolean isSupported(StudyManager theStudyManager, Study theStudy, ReadOnlyImageSet theImageSet, 
            int theElementIndex) {
        // We don't support file urls
        return !theStudyManager.getStudyLocator(theStudy.getStudyInstanceUID()).isFileURL();
    }
    
    /* (non-Javadoc)
     * @see com.torvodor.viewer.command.StudyWindowCommandAdapter#isAvailable()
     */
    @Override
    public boolean isAvailable() {
        // Either privilege makes the command available. The VoiceLink launch itself is still gated
        // by isVoiceLinkAvailable, so a user with only the XML integration privilege gets just the
        // dictation start publication.
        return PreferenceManager.getInstance().hasPrivilege(
                "vw.canusevoicelink") ||
                PreferenceManager.getInstance().hasPrivilege("vw.canuseviewerxmlintegration");
    }
    
    /**
     * Builds the work as a Runnable so it always runs on the event dispatch thread, inline or
     * queued.
     */
    @Override
    public void execute(final Object theSource) {
        Runnable aRunnable = new Runnable() {
            @Override
            public void run() {
                // Switched to Synth for the VoiceLink dialogs and restored at the end of run, so
                // every path through the body has to fall through to the reset.
                LookAndFeelManager.setSynthLookAndFeel();

                VoiceLinkController aVoiceLinkController = VoiceLinkController.getInstance();
                // Any other source does nothing beyond the look-and-feel switch and reset.
                if ((theSource instanceof StudyWindow) || (theSource instanceof StudyWindowManager)) {
                    StudyWindow aStudyWindow = findStudyWindow(theSource);

                    // An explicitly given study takes precedence over the window's own study.
                    Study aCurrentStudy = itsStudy;
                    if (aCurrentStudy == null) {
                        aCurrentStudy = aStudyWindow.getStudy();
                    }

                    // Evaluated once up front; the same result decides both the dictation start
                    // publication and the later accession sync in the report.
                    boolean anAssociation = aStudyWindow.getStudyManager().associateOrdersToCurrentStudy();
                    //Build the study locator.
                    StudyLocator aStudyLocator = aStudyWindow.getStudyManager().getStudyLocator(aCurrentStudy.getStudyInstanceUID());
                    
                    // Without a locator nothing is published or launched.
                    if (aStudyLocator != null)
                    {
                        ThirdPartySyncButtonManager aThirdPartySyncButtonManager = ThirdPartySyncButtonManager.getInstance();
                        
                        // Read once and used both for the publication and for the accessions added
                        // to the report.
                        List<String> anAccessionList = aStudyWindow.getStudyManager().getAssociatedAccessions();
                        
                        // Associated Study...
                        if (anAssociation) {
                            // we need to publish a "DictationStart" (a.k.a."Edit) to the
                            // third party application.
                            publishDictationStartEventtoThirdParty(
                                    aStudyWindow,
                                    aCurrentStudy,
                                    aStudyLocator,
                                    anAccessionList);
                            
                            // Update the TPSA "lamp" icon in the associated studies panel
                            aThirdPartySyncButtonManager.setAssociatedExamsInSyncWithThirdPartyApplication(
                                    aStudyWindow.getStudyManager().getAssociatedStudies(),
                                    aStudyWindow.getStudyManager().getAssociatedOrders());
                        }
                        
                        // isVoiceLinkAvailable() will return true if the user has the proper vw.canusevoicelink privilege
                        if (ThirdPartySyncButtonManager.isVoiceLinkAvailable(aStudyLocator)) {
                            String aHostNameURL = aStudyLocator.getServerURL();
                            String aPatientID = aCurrentStudy.getPatientID();
                            String anAccessionNumber = aCurrentStudy.getAccessionNumber();

                            if (itsLogger.isInfoEnabled())
                                itsLogger.info("Launching VoiceLink for Patient ID = " + aPatientID +
                                        ", Accession Number = " + anAccessionNumber);

                            // Frame, study window and container are only handed to the controller
                            // on the first login. Once logged in, only openReport is called, so
                            // the settings from that first launch stay in place.
                            if (!aVoiceLinkController.isLoggedIn()) {
                                itsLogger.debug("VoiceLink(source):  Initial Log in");
                                Frame aFrame = SwingUtils.findParentFrame(aStudyWindow);
                                aVoiceLinkController.setFrame(aFrame);
                                aVoiceLinkController.setStudyWindow(aStudyWindow);
                                aVoiceLinkController.setImageViewerContainer(aStudyWindow.getImageViewerContainer());
                                aVoiceLinkController.launchVoicelink(aHostNameURL, anAccessionNumber, aPatientID);
                            }
                            else {
                                itsLogger.debug(
                                        "VoiceLink(source): If voice link already logged in, then, open the report for current study in the existing viewer.");
                                // Reuses the existing VoiceLink session instead of logging in
                                // again.
                                aVoiceLinkController.openReport(anAccessionNumber, aPatientID);
                            }
                            
                            // Runs after launch or openReport so the report is open before
                            // accessions are changed. Each step below also checks isReportOpened,
                            // so a report that failed to open is left alone.
                            if (anAssociation) {
                                // and add new associated accessions to the report
                                
                                // first remove any old associated accessions 
                                // Read the old associated accession numbers
                                // which are stored in the ThirdPartySyncButtonManager
                                List<String> anAccessionOldList = aThirdPartySyncButtonManager.getAssociatedAccessions();
                                
                                // and remove old associated accession numbers from the report
                                if (anAccessionOldList != null && anAccessionOldList.size() > 0 && aVoiceLinkController.isReportOpened()) {
                                    try {
                                        String[] anStrArr = new String[anAccessionOldList.size()];
                                        // toArray fills and returns the presized array.
                                        anStrArr = anAccessionOldList.toArray(anStrArr);
                                        aVoiceLinkController.removeAccessionsFromReport(anStrArr);
                                    } catch (VoiceLinkException anException) {
                                        // A removal failure is logged only; the addition below is
                                        // still attempted.
                                        itsLogger.warn("Unable to remove Associated Accessions to a report.", anException);
                                    }
                                }
                                
                                //
                                // Add any newly associated accessions to the report.
                                //
                                if (anAccessionList != null && anAccessionList.size() > 0 && aVoiceLinkController.isReportOpened()) {
                                    try {
                                        String[] anStrArr = new String[anAccessionList.size()];
                                        anStrArr = anAccessionList.toArray(anStrArr);
                                        aVoiceLinkController.addAccessionsToReport(anStrArr, aPatientID);
                                    } catch (VoiceLinkException anException) {
                                        // Logged only; the sync state below is still updated.
                                        itsLogger.warn("Unable to add Associated Accessions to a report.", anException);
                                    }
                                }
                                
                                //
                                // We believe launching of the Voicelink is successful if isLoggedIn() is true.
                                // The report may not be opened if the selected study accession number 
                                // is a problematical one.
                                //
                                if (aVoiceLinkController.isLoggedIn()) {
                                    //
                                    // Update selected study and related orders as owner by this
                                    // application
                                    //
                                    aThirdPartySyncButtonManager.changeThirdPartySyncButtonState(
                                            aCurrentStudy.getStudyInstanceUID(), ThirdPartySyncButtonManager.ThirdPartySyncState.OWNS_SYNC);
                                }
                                else {
                                    // The sync button state is left unchanged in this case.
                                    itsLogger.info("VoiceLink(source):  Failed to log into voice link application");   
                                }
                            }

                            //
                            // Update the active study and related orders as owner by this application
                            //
                            aThirdPartySyncButtonManager.setActiveStudyInSyncWithThirdPartyApplication(aCurrentStudy);
                        }
                        else {
                            // Any dictation start publication for an associated study above has
                            // already happened by this point.
                            itsLogger.warn("VoiceLink(source):  attempt to invoke voicelink without user privilege");
                        }
                    }
                }

                // Restores the look and feel set at the top of run.
                LookAndFeelManager.resetSystemLookAndFeel();
            }
        };
        
        // ensure that the application is executed on the EDT
        if (SwingUtilities.isEventDispatchThread()) {
            aRunnable.run();
        }
        else {
            // Queued work runs later, so execute returns before VoiceLink has been launched.
            SwingUtilities.invokeLater(aRunnable);
        }
    }

    /**
     * Dictation for {@code theCurrentStudy} with associated
     * accessions {@code theAssociatedAccessions} has
     * started. This will notify the third party of the dictation start
     * 
     * @param theStudyWindow
     * @param theCurrentStudy
     * @param theCurrentStudyLocator
     * @param theAssociatedAccessions
     */
    private void publishDictationStartEventtoThirdParty(
            StudyWindow theStudyWindow,
            Study theCurrentStudy,
            StudyLocator theCurrentStudyLocator,
            List<String> theAssociatedAccessions)
    {
        // Publication is skipped entirely without this privilege, even when VoiceLink itself is
        // launched.
        boolean aUserHasAccessToXMLIntegration = PreferenceManager.getInstance().hasPrivilege(
                "vw.canuseviewerxmlintegration");
        
        // Auto publishing is switched off here and this method does not switch it back on.
        if (aUserHasAccessToXMLIntegration)
        {    
            // Disable auto publishing of study context and publish the
            // current study manually.

            ThirdPartySyncButtonManager.getInstance().setAutoPublishStudyContext(false);
            
            XMLIntegratedAppsManager.publishStudyContext(
                    StudyContextPublisher.EventType.DictationStart,
                    theCurrentStudy,
                    theAssociatedAccessions,
                    theCurrentStudyLocator,
                    true); // published by VoiceLink
        }
    }
    
    /**
     * This method is called when the user launches the Voicelink plugin from the server-side RTWL application
     * 
     * @param theRootURL the server URL used for invoking the Voicelink plugin
     * @param theAccession the accession number of the study being launched
     * @param thePatientId the Patient ID of the study being launched
     * @param theImageViewerContainer an instance of the currently open image viewer.
     */
    public void launchFromRTWL(final String theRootURL, final String theAccession,
            final String thePatientId, final ImageViewerContainer theImageViewerContainer) {

        // Same EDT handling as execute.
        Runnable aRunnable = new Runnable() {
            @Override
            public void run() {
                // Publish a "Dictation Start" (a.k.a "Editing Start") event for the primary study
                if (theImageViewerContainer != null &&
                        theImageViewerContainer.getStudyManager() != null &&
                        theImageViewerContainer.getStudyManager().getPrimaryStudy() != null)
                {
                    // The primary study is used regardless of which window is active.
                    Study aPrimaryStudy = theImageViewerContainer.getStudyManager().getPrimaryStudy();
                    StudyLocator aStudyLocator = theImageViewerContainer.getStudyManager().getStudyLocator(
                            theImageViewerContainer.getStudyManager().getPrimaryStudyUID());
                    
                    // Published before the look-and-feel switch and the launch, so the third party
                    // is notified even if the launch does not succeed.
                    publishDictationStartEventtoThirdParty(
                            aPrimaryStudy,
                            aStudyLocator);
                }
                
                LookAndFeelManager.setSynthLookAndFeel();

                VoiceLinkController aVoiceLinkController = VoiceLinkController.getInstance();

                // Now, set the image viewer container on the VoiceLinkController.
                aVoiceLinkController.setImageViewerContainer(theImageViewerContainer);
                
                // setFrame is only called when a study window manager exists. The frame comes from
                // the first of its windows.
                if (theImageViewerContainer != null && theImageViewerContainer.getImageViewerContentPane() != null &&
                        theImageViewerContainer.getImageViewerContentPane().getStudyWindowManager() != null) {
                    Frame aFrame = SwingUtils.findParentFrame(
                            theImageViewerContainer.getImageViewerContentPane().getStudyWindowManager().getWindows()[0]);
                    aVoiceLinkController.setFrame(aFrame);
                }

                // Unlike execute, this always calls launchVoicelink and never checks isLoggedIn or
                // calls openReport.
                aVoiceLinkController.launchVoicelink(theRootURL, theAccession, thePatientId, true);

                // Restores the look and feel set before the launch.
                LookAndFeelManager.resetSystemLookAndFeel();
            }
        };
        
        // ensure that the application is executed on the EDT
        if (SwingUtilities.isEventDispatchThread()) {
            aRunnable.run();
        }
        else {
            // When called off the EDT, this method returns before the launch happens.
            SwingUtilities.invokeLater(aRunnable);
        }        
    }
    
    /**
     * Dictation for {@code theStudy}
     * has started. This will notify the third party of the dictation start
     * 
     * @param theStudy
     * @param theStudyLocator
     */
    private void publishDictationStartEventtoThirdParty(
            Study theStudy,
            StudyLocator theStudyLocator)
    {
        // Same privilege gate as the four-argument overload, but auto publishing is left untouched
        // and no accessions are passed.
        boolean aUserHasAccessToXMLIntegration = PreferenceManager.getInstance().hasPrivilege(
                "vw.canuseviewerxmlintegration");
        
        if (aUserHasAccessToXMLIntegration)
        {             
            // Only failures are reported. A successful completion does nothing.
            StudyContextPublisher.CompletionHandler aHandler = new StudyContextPublisher.CompletionHandler() {
                @Override
                public void handleCompletion(Study theStudy, Throwable theThrowable) {
                    // theStudy here is the handler's parameter, which shadows the method's
                    // argument, so the dialog describes the study the publisher reports on.
                    if (theThrowable != null) {
                        String aNewLine = System.getProperty("line.separator");
                        itsLogger.error("setPrimaryStudy: Study context publication completed with error: ", theThrowable);
                        
                        // The patient and study identifiers let the user tell which study the
                        // failed publication was for.
                        SynthDialog.showMessageDialogInEventThread(
                                theThrowable.getMessage() + aNewLine + aNewLine +
                                "Patient Name: " + ClientDisplayUtils.formatDICOMPersonName(theStudy.getPatientName()) + aNewLine +
                                "MRN: " + UIUtilities.formatString(theStudy.getPatientID()) + aNewLine +
                                "IPID: " + UIUtilities.formatString(theStudy.getPtIDIssuer()) + aNewLine +
                                "Accession Number: " + UIUtilities.formatString(theStudy.getAccessionNumber()) + aNewLine +
                                "Study Date: " + UIUtilities.formatDate(theStudy.getStudyDate()) + aNewLine +
                                "Study Description: " + UIUtilities.formatString(theStudy.getStudyDescription()),
                                "XML Desktop Integration Failure",
                                JOptionPane.WARNING_MESSAGE);
                    }
                }
            }; 
            
            StudyContextPublisher.getInstance().publish(
                    StudyContextPublisher.EventType.DictationStart, 
                    theStudy, 
                    theStudyLocator, 
                    null, 
                    theStudyLocator.getUsername(),
                    aHandler
                    );
            
            if (itsLogger.isDebugEnabled())
                itsLogger.debug("Published DictationStart Event for study " + 
                        theStudy);
        }
    }
}
