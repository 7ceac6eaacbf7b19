/*
 * Shows the workflow status update dialog for one study, reached either as a study window command
 * or through a separate entry point that takes server identifiers. The command path takes the
 * study UID from the constructor or from the source window, then passes the study and its locator
 * from the window's study manager to WorkflowStatusUpdationDialog. The identifier path builds its
 * own StudyLocator for the server and the authenticated user. It shows a study when a UID is
 * given, otherwise an order found by patient ID and accession number. Lookup failures are logged,
 * and missing identifiers bring up a message dialog.
 */
package com.torvodor.viewer.command.study;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.Study;
import com.torvodor.study.model.StudyInfo;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.StudyWindowCommandAdapter;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.remote.client.OrderExamInfo;
import com.torvodor.viewer.remote.client.OrderQueryServiceClient;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.WorkflowStatusUpdationDialog;
import com.torvodor.viewer.util.StudyLocator;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.pacs.qc.core.QCRequestManager;
import com.zennerel.workflow.LoadExamUtils;

import java.net.MalformedURLException;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

public class WorkflowStatus extends StudyWindowCommandAdapter {
    
    private static Logger itsLogger = Logger.getLogger(WorkflowStatus.class);
    /**
     * The study instance UID of the study.
     */
    private String itsStudyInstanceId;
    
    /**
     * Default constructor.
     */
    public WorkflowStatus()
    {
    }
    
    /**
     * Constructs a workflow status command for the specified study.
     * @param studyInstanceUID the study instance UID of the study.
     */
    public WorkflowStatus(String studyInstanceUID) {
        itsStudyInstanceId = studyInstanceUID;
    }

    /* (non-Javadoc)
     * @see com.torvodor.viewer.command.Command#execute(Object)
     */
    @Override
    public void execute(final Object theSource) {
        // The source must resolve to a study window, because the window is dereferenced below
        // without a null check.
        StudyWindow studyWindow = findStudyWindow(theSource);
        // The UID taken from the window is kept locally, so each execution uses the
        // source window's study.
        String aStudyInstanceId = itsStudyInstanceId;
        if (aStudyInstanceId == null) {
            aStudyInstanceId = studyWindow.getStudy().getStudyInstanceUID();
        }
        
        StudyInfo aStudyInfo = null;
        try {
            // Both the locator and the study are looked up by the same UID in the window's study
            // manager; the dialog gets no parent and no worklist ID on this path.
            StudyLocator aStudyLocator = studyWindow.getStudyManager().getStudyLocator(aStudyInstanceId);
            Study aStudy = studyWindow.getStudyManager().getStudy(aStudyInstanceId);
            WorkflowStatusUpdationDialog.showDialog(null, aStudy, aStudyLocator, null);
        } finally {
            if (aStudyInfo != null) {
                aStudyInfo.freeInstance();
            }
        }
    }
    
    /**
     * Shows the workflow status dialog for a study, or for an order when no study instance UID is given.
     */
    public void execute(final String theServerRootURL, final String theStudyInstanceUID, final String thePatientID, final String thePtIdIssuer,
                final String theAccessionNumber, final String theWorklistId) {
        
        StudyInfo aStudyInfo = null;
        Study aStudy = null;
        
        try {            
            // A non-empty study UID always takes precedence, so patient ID and accession number
            // are ignored whenever a UID is supplied.
            if (theStudyInstanceUID != null && !theStudyInstanceUID.isEmpty()) {
                StudyLocator aStudyLocator = new StudyLocator(theServerRootURL, AuthenticationUtils.getAuthenticatedUserName(theServerRootURL), "");
                aStudyInfo = LoadExamUtils.loadStudyInfo(aStudyLocator, theStudyInstanceUID, false, false, null);

                // When loading study info yields nothing, the study record is fetched from the QC
                // request manager instead; if that also fails, only an error is logged and no
                // dialog appears.
                if (aStudyInfo == null) {
                    aStudy = QCRequestManager.getStudy(theServerRootURL, theStudyInstanceUID);
                    if (aStudy == null) {
                        itsLogger.error("Cannot find study record for :" + theStudyInstanceUID);
                    } else {
                        WorkflowStatusUpdationDialog.showDialog(null, aStudy, aStudyLocator, theWorklistId);
                    }
                } else {
                    Study aStudyFromStudyInfo = aStudyInfo.getStudy();
                    WorkflowStatusUpdationDialog.showDialog(null, aStudyFromStudyInfo, aStudyLocator, theWorklistId);
                }
            } else {
                // The order path needs both patient ID and accession number to be non-empty; the
                // issuer is passed through as is and may be null or empty.
                if (thePatientID != null && !thePatientID.isEmpty() && theAccessionNumber != null && !theAccessionNumber.isEmpty()) {
                    StudyLocator aStudyLocator = new StudyLocator(theServerRootURL, 
                            AuthenticationUtils.getAuthenticatedUserName(theServerRootURL), "");
                    
                    OrderQueryServiceClient anOrderClient = WebServiceClientCache.getInstance().getOrderQueryServiceClient(theServerRootURL);
                    OrderExamInfo anOrderExamInfo = null;
                    try {
                        anOrderExamInfo = anOrderClient.getExamInfoForOrder(thePatientID, thePtIdIssuer, theAccessionNumber);
                        WorkflowStatusUpdationDialog.showDialog(null, anOrderExamInfo, aStudyLocator, theWorklistId);
                    } catch (Exception anException) {
                        itsLogger.error("Exception while getting an order exam info :" + anException.toString());
                    }
                } else {
                    // Show an alert - cannot launch without StudyInstanceUID or Order ID
                    final String title = "Study Information Exception";
                    final String message = "Unable to display the Workflow Status Update dialog because study information could not be obtained.\nPlease contact your PACS Administrator.";
                    
                    SynthDialog.showMessageDialogInEventThread(message, title, 0);
                    itsLogger.error("Workflow Status Updation Dialog cannot be launched. Both Study Instance UID and Order ID (patient ID + accession number) are empty.  StudyInstanceUID: " + theStudyInstanceUID);
                }
                
            }
        } catch (UnknownHostException theException) {
            itsLogger.error("Exception while getting an Authenticated user name :" + theException.getMessage());
        } catch (MalformedURLException theException) {
            itsLogger.error("Exception while getting an Authenticated user name :" + theException.getMessage());
        } finally {
            // Whichever of the study info or the fallback study was obtained is released here, on
            // success and on failure alike. The study taken from study info is not released
            // separately.
            if (aStudyInfo != null) {
                aStudyInfo.freeInstance();
            }
            if (aStudy != null) {
                aStudy.freeInstance();
            }
        }
    }

    /**
     * The study must have a locator in the manager, because it is dereferenced directly. Studies
     * addressed by a file URL report the command as unsupported.
     */
    @Override
    public boolean isSupported(StudyManager theStudyManager, Study theStudy, ReadOnlyImageSet theImageSet, int theElementIndex) {
        // We don't support file urls
        return !theStudyManager.getStudyLocator(theStudy.getStudyInstanceUID()).isFileURL();
    }
    
    /* (non-Javadoc)
     * @see com.torvodor.viewer.command.StudyWindowCommandAdapter#isAvailable()
     */
    @Override
    public boolean isAvailable() {
        // Availability depends solely on the "vw.canviewworkstation" privilege.
        boolean userCanViewKeyImages = PreferenceManager.getInstance().hasPrivilege("vw.canviewworkstation");
        return userCanViewKeyImages;
    }
    
}
