/*
 * Shows the ER Viewer dialog from three kinds of input: an open study window, a server URL with
 * patient and study identifiers, or a StudySynopsis. Each path gathers the same set of patient and
 * study fields and calls the static showDialog of the synth UI ERViewer. The identifier path first
 * loads full study info from the server, falls back to an order query when none is found, and
 * reports an error when neither gives data. isSupported excludes studies whose locator is a file
 * URL, and isAvailable depends on the ER work panel privilege.
 */
package com.torvodor.viewer.command.study;

import com.torvodor.models.StudySynopsis;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.Study;
import com.torvodor.study.model.StudyInfo;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.StudyWindowCommandAdapter;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.remote.client.OrderExamInfo;
import com.torvodor.viewer.remote.client.OrderQueryServiceClient;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.ui.UIUtilities;
import com.torvodor.viewer.util.StudyLocator;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.workflow.LoadExamUtils;

import java.net.MalformedURLException;
import java.net.UnknownHostException;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

public class ERViewer extends StudyWindowCommandAdapter {
    private static Logger itsLogger = Logger.getLogger( ERViewer.class );
    /**
     * Placeholder shown for both date and time when an order has no date-time.
     */
    private static final String DATETIME_UNAVAILABLE = "n/a";
    /**
     * Execute command - given a source with a StudyWindow and StudyLocator,
     * retrieve details and show dialog.
     */
    public void execute(Object source) {
        // The server URL comes from the locator of the primary study, while the displayed fields
        // come from this window's study. The dialog is opened with a null parent.
        StudyWindow aStudyWindow = findStudyWindow(source);
        StudyLocator aStudyLocator = aStudyWindow.getStudyManager().getStudyLocator(aStudyWindow.getStudyManager().getPrimaryStudyUID());
        Study aStudy = aStudyWindow.getStudy();
        com.torvodor.viewer.synth.ui.ERViewer.showDialog(null,
                                                       aStudyLocator.getServerURL(),
                                                       aStudy.getStudyInstanceUID(),
                                                       aStudy.getPatientID(),
        	                                           aStudy.getPtIDIssuer(),
                                                       aStudy.getAccessionNumber(),
                                                       aStudy.getPatientName(),
                                                       aStudy.getPatientBirthDate(),
                                                       aStudy.getPatientSex(),
                                                       aStudy.getStudyDescription(),
                                                       aStudy.getModality(),
                                                       aStudy.getStudyDate(),
                                                       aStudy.getStudyTime(),
                                                       aStudy.getPatientAge());
    }

    /**
     * Alternate execute command so does not require StudyWindow object to show
     * the dialog - loads the study info for the study instance UID, or falls back
     * to the order exam info, and shows the dialog
     * @param theParentComponent
     * @param theServerRootURL
     * @param theStudyInstanceUID
     * @param thePatientID
     * @param thePtIdIssuer
     * @param theAccessionNumber
     */
    public void execute(JFrame theParentComponent, String theServerRootURL, String theStudyInstanceUID, String thePatientID, String thePtIdIssuer, String theAccessionNumber) {
        StudyInfo studyInfo = null;
        try {
            // The locator carries the authenticated user name for this server and an empty third
            // argument. Failures resolving the host or parsing the URL are caught below, logged,
            // and end the call with no dialog.
            StudyLocator aStudyLocator = new StudyLocator(theServerRootURL, AuthenticationUtils.getAuthenticatedUserName(theServerRootURL), "");
            // A null or empty study UID skips the study lookup and goes straight to the order
            // fallback.
            if (!StringUtils.isNullOrEmpty(theStudyInstanceUID)) {
                studyInfo = LoadExamUtils.loadStudyInfo(aStudyLocator, theStudyInstanceUID, false);
            }
            if (studyInfo != null) {
            	Study aStudy = studyInfo.getStudy();
                // The caller's identifiers are passed through unchanged; only demographic and
                // study fields come from the loaded study.
                com.torvodor.viewer.synth.ui.ERViewer.showDialog(theParentComponent,
                                                               theServerRootURL,
                                                               theStudyInstanceUID,
                                                               thePatientID,
                                                               thePtIdIssuer,
                                                               theAccessionNumber,
                                                               aStudy.getPatientName(),
                                                               aStudy.getPatientBirthDate(),
                                                               aStudy.getPatientSex(),
                                                               aStudy.getStudyDescription(),
                                                               aStudy.getModality(),
                                                               aStudy.getStudyDate(),
                                                               aStudy.getStudyTime(),
                                                               aStudy.getPatientAge());

            } else {
                // Fallback path: the exam is looked up by patient ID, issuer and accession number
                // through the cached order query client for this server.
                OrderQueryServiceClient anOrderClient = WebServiceClientCache.getInstance().getOrderQueryServiceClient(theServerRootURL);
                OrderExamInfo anOrderExamInfo = null;
                try {
                    anOrderExamInfo = anOrderClient.getExamInfoForOrder(thePatientID,thePtIdIssuer, theAccessionNumber);
                    if (anOrderExamInfo != null) {
                        // Date and time are both formatted from the same date-time value. When it
                        // is null, both show "n/a".
                        String aDateString = anOrderExamInfo.getDateTime() != null ? UIUtilities.formatDate(anOrderExamInfo.getDateTime())
                            : DATETIME_UNAVAILABLE;
                        String aTimeString = anOrderExamInfo.getDateTime() != null ? UIUtilities.formatTime(anOrderExamInfo.getDateTime()) : DATETIME_UNAVAILABLE;

                        // Sex is formatted through ClientDisplayUtils, and age is passed as an
                        // empty string because it is not read from the order info.
                        com.torvodor.viewer.synth.ui.ERViewer.showDialog(theParentComponent,
                                                                       theServerRootURL,
                                                                       theStudyInstanceUID,
                                                                       thePatientID,
                                                                       thePtIdIssuer,
                                                                       theAccessionNumber,
                                                                       anOrderExamInfo.getPatientName(),
                                                                       anOrderExamInfo.getPatientDob(),
                                                                       ClientDisplayUtils.getFormattedSex(anOrderExamInfo.getPatientSex()),
                                                                       anOrderExamInfo.getDescription(),
                                                                       anOrderExamInfo.getModality(),
                                                                       aDateString,
                                                                       aTimeString,
                                                                       "");
                    } else {
                        // When neither a study nor an order is found, the user sees an error
                        // dialog and the identifiers are logged.
                        SynthDialog.showMessageDialogInEventThread("Unable to display the ER Viewer dialog because "
                                                                   + "study information could not be obtained.\n"
                                                                   + "Please contact your PACS Administrator.",
                                                                   "Study Information Exception",
                                                                   JOptionPane.ERROR_MESSAGE);

                        itsLogger.error("AssociateWorklist command: study and order both null, patientID " + thePatientID + " patientIDIssuer " + thePtIdIssuer + " Accession Number " + theAccessionNumber);
                    }

                } catch (Exception anException) {
                    // Any exception from the order lookup or from showing the dialog is logged
                    // only; no dialog is shown and nothing is rethrown.
                    itsLogger.error("Exception while getting an order exam info :" + anException.toString());
                }

            }
        } catch (UnknownHostException theException) {
            // Authentication-related failures end the call after logging, without showing a
            // dialog.
            itsLogger.error("Exception while getting an Authenticated user name :" + theException.getMessage());
            return;
        } catch (MalformedURLException theException) {
            itsLogger.error("Exception while getting an Authenticated user name :" + theException.getMessage());
            return;
        } finally {
            // Runs on every exit path, including the early returns, so loaded study info is always
            // released.
            if (studyInfo != null) {
                studyInfo.freeInstance();
            }
        }
    }

    /**
     * Execute command but with StudySynopsis object instead of full study details.
     * @param theParentComponent
     * @param theServerURL
     * @param theStudy
     */
    public void execute(JFrame theParentComponent, String theServerURL, StudySynopsis theStudy) {
    	// The DICOM patient name is preferred; the plain patient name is used only when the DICOM
    	// name is null or empty.
    	String  patientName = StringUtils.isNullOrEmpty(theStudy.getDicomPatientName()) ? theStudy.getPatientName() : theStudy.getDicomPatientName();
        // Both the date and the time shown are formatted from the synopsis's single study
        // date-time value.
        com.torvodor.viewer.synth.ui.ERViewer.showDialog(theParentComponent,
                                                       theServerURL,
                                                       theStudy.getStudyInstanceUid(),
                                                       theStudy.getPatientId(),
        	                                           theStudy.getPtIdIssuer(),
                                                       theStudy.getAccessionNumber(),
                                                       patientName,
                                                       theStudy.getPatientBirthDate(),
                                                       theStudy.getPatientSex(),
                                                       theStudy.getStudyDescription(), 
                                                       theStudy.getModality(),
                                                       UIUtilities.formatDate(theStudy.getStudyDateTime()),
                                                       UIUtilities.formatTime(theStudy.getStudyDateTime()),
                                                       theStudy.getPatientAge());
    }

    public boolean isSupported(StudyManager theStudyManager, Study theStudy, ReadOnlyImageSet theImageSet, int theElementIndex) {
        // Studies opened from a file URL are not supported.
        return !theStudyManager.getStudyLocator(theStudy.getStudyInstanceUID()).isFileURL();
    }
    /**
     * ER Viewer command is only available with the ER work panel access privilege
     */
    public boolean isAvailable() {
    	return PreferenceManager.getInstance().hasPrivilege("vw.access.er.workpanel");
    }
}
