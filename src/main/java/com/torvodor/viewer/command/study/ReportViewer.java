/*
 * Command that opens the report dialog for a study in the viewer, or for a synopsis from a given
 * server. The object-based path gets a study window and study from the source, which may be a 2D,
 * key-image or 3D series window or anything findStudyWindow can map. If none is found, it falls
 * back to the active viewer's first study window. It then checks isEnabled and isSupported, picks
 * a parent frame, builds a StudySynopsis from the study manager's copy of the study and passes it
 * with the study locator to ReportViewerDialog. isAvailable gates the command on a dashboard
 * privilege.
 */
package com.torvodor.viewer.command.study;

import com.torvodor.models.StudySynopsis;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.Study;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.util.DICOMDateTimeFormat;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.MonitorConfigurationInfo;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.app.ViewerApplicationState;
import com.torvodor.viewer.command.StudyWindowCommandAdapter;
import com.torvodor.viewer.container.ImageViewerContentPane;
import com.torvodor.viewer.container.KeyImageWindow;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.synth.documentviewer.ReportViewerDialog;
import com.torvodor.viewer.synth.patdashboard.PatientDashboard;
import com.torvodor.viewer.util.StudyLocator;
import com.torvodor.viewer.util.StudyUtils;
import com.zennerel.pacs.qc.core.util.BlindReaderUIUtilities;

import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JFrame;

import org.apache.log4j.Logger;

public class ReportViewer extends StudyWindowCommandAdapter 
{
    /**
     * Study to report on; when null, each execute call uses the study of the window it resolves
     * instead.
     */
    private String itsStudyInstanceUID; 
	private static final Logger itsLogger = Logger.getLogger(ReportViewer.class);

    public ReportViewer() {
        this(null);
    }

    public ReportViewer(String theStudyInstanceUid) {
        itsStudyInstanceUID = theStudyInstanceUid;
    }

    @Override
	public void execute(Object theSource) {
    	execute(theSource, false);
    }

    /**
     * forceOpen lets the dialog open even when isEnabled or isSupported is false; the
     * single-argument execute passes false, so in that case it returns without showing anything.
     */
    public void execute(Object theSource, Boolean forceOpen) {
        StudyWindow studyWindow = null;
        Study aStudy = null;
        // For series and key-image windows the study window is two owners up from the series
        // window, and the study comes from that window's image set.
        if(theSource instanceof Series2DWindow) {
        	Series2DWindow series2DWindow = (Series2DWindow)theSource;
            studyWindow = series2DWindow.getOwner().getOwner();
            aStudy = series2DWindow.getImageSet().getStudy();
        } else if(theSource instanceof KeyImageWindow) {
        	KeyImageWindow keyImageWindow = (KeyImageWindow)theSource;
            studyWindow = keyImageWindow.getSeriesWindow().getOwner().getOwner();
            aStudy = keyImageWindow.getSeriesWindow().getImageSet().getStudy();
        } else if(theSource instanceof AbstractSeries3DWindow) {
            AbstractSeries3DWindow abstractSeries3DWindow = (AbstractSeries3DWindow)theSource;
            studyWindow = abstractSeries3DWindow.getOwner().getOwner();  
            aStudy = abstractSeries3DWindow.getImageSet().getStudy();
        } else {
            // Other sources are mapped by the adapter's findStudyWindow; when that gives nothing
            // and the active viewer has a content pane, the first study window of its manager is
            // used.
            studyWindow = findStudyWindow(theSource);
            if (studyWindow == null) {
                ImageViewerContentPane imageViewerContentPane = ViewerApplicationState.getActiveViewer().getImageViewerContentPane();
                if(imageViewerContentPane != null) {
                    StudyWindowManager studyWindowManager = imageViewerContentPane.getStudyWindowManager(); 
                    studyWindow = studyWindowManager.getFirstStudyWindow();
                }
            }
            if(studyWindow != null) {
                aStudy = studyWindow.getStudy();
            }
        }
        if(studyWindow != null) {
            // Without a UID given at construction, the window's study UID is used for this call
            // only.
            String studyInstanceUID = itsStudyInstanceUID;
            if(studyInstanceUID == null) {
            	studyInstanceUID = aStudy.getStudyInstanceUID();
            }
            StudyManager aStudyManager = studyWindow.getStudyManager();
            StudyLocator aStudyLocator = aStudyManager.getStudyLocator(studyInstanceUID);
        	// Both checks look the study up by UID in the study manager, so a UID given at
        	// construction is judged against that study, not the one in the window.
        	if( !isEnabled(aStudyManager, aStudyManager.getStudy(studyInstanceUID), null) ||
        		!isSupported(aStudyManager, aStudyManager.getStudy(studyInstanceUID), null, -1)) {
        	    if(!forceOpen) {
        	        return;
        	    }
        	}
            JFrame aParent = studyWindow.getImageViewerContainer().getCurrentFrame();
            // The browser becomes the parent only when it is visible and either more than one
            // monitor configuration is reported or the source is the patient dashboard; for
            // example, one monitor and any other source keep the current frame.
            if (studyWindow.getImageViewerContainer().getPrimaryTorvodorBrowser().isVisible()
                    && (MonitorConfigurationInfo.getMonitorGraphicsConfiguration().length > 1 || theSource instanceof PatientDashboard)){
            	aParent = studyWindow.getImageViewerContainer().getPrimaryTorvodorBrowser();
            }
            // The study is fetched again from the manager by UID, replacing the window's study, so
            // the synopsis describes the study the UID names.
            aStudy = aStudyManager.getStudy(studyInstanceUID);
            Date studyDateTime = getStudyDateTime(aStudy);
            StudySynopsis studySynopsis = new StudySynopsis(studyInstanceUID,
                    aStudy.getPatientName(), aStudy.getPatientID(), aStudy.getPtIDIssuer(), aStudy.getPatientBirthDate(),
                    aStudy.getPatientSex(), aStudy.getAccessionNumber(), studyDateTime, aStudy.getModality(),
                    aStudy.getStudyDescription(), aStudy.getReferPhysician(), null, null, null, false, false, null,
                    null, -1, false);
            
            // Setting the patient age in the study synopsis
            studySynopsis.setMPIMatch(false);
            studySynopsis.setPatientAge(aStudy.getPatientAge());
            
            ReportViewerDialog.showDialog(aParent, studySynopsis, aStudyLocator);	
        } else {
            // Reached only when no study window came from the source or from the active viewer.
            itsLogger.warn("StudyWindow is not found for the StudyInstanceUID: "+itsStudyInstanceUID+". Unable to display the report.");
        }
    }
    
    /**
     * Joins the study's DICOM date and time strings into a Date. It returns null when the date is
     * missing or parsing throws. A missing time parses the date alone as yyyyMMdd, giving midnight
     * of that day.
     */
    private Date getStudyDateTime(Study theStudy) {
        Date studyDatetime = null;
        try {
            String studyDate = theStudy.getStudyDate();
            String studyTime = theStudy.getStudyTime();
            if (StringUtils.isNullOrEmpty(studyDate)) {
                return studyDatetime;
            }
            if (StringUtils.isNullOrEmpty(studyTime)) {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
                studyDatetime = formatter.parse(studyDate);
                return studyDatetime;
            }
            // The strings are joined without a separator, so an eight-digit date and a six-digit
            // time form one fourteen-digit string for DICOMDateTimeFormat.
            String studyDateTimeStr = studyDate + studyTime;
            return DICOMDateTimeFormat.parse(studyDateTimeStr);
        } 
        catch (Exception anException) {
            itsLogger.error("Exception found while parsing StudyDateTime :" + anException);
        }
        return studyDatetime;
    }

    /**
     * Opens the report dialog without any study window. The locator is built from the server URL,
     * the authenticated user name for that server, and the synopsis's patient ID, issuer and
     * accession number. Any failure is logged and not rethrown.
     */
    public void execute(JFrame parent, String theServerRootURL, StudySynopsis theStudySynopsis) {
        try {
            StudyLocator studyLocator = new StudyLocator(theServerRootURL,
                    AuthenticationUtils.getAuthenticatedUserName(theServerRootURL), "",
                    theStudySynopsis.getPatientId(), theStudySynopsis.getPtIdIssuer(),
                    theStudySynopsis.getAccessionNumber());
            ReportViewerDialog.showDialog(parent, theStudySynopsis, studyLocator);
        } 
        catch (UnknownHostException theException) {
            itsLogger.error("Exception while getting an Authenticated user name :" + theException.getMessage());
        }
        catch (MalformedURLException theException) {
            itsLogger.error("Exception while getting an Authenticated user name :" + theException.getMessage());
        }
        catch (Exception theException) {
            itsLogger.error("Exception creating the report viewer dialog:" + theException);
        }
    }
    
    @Override
    public boolean isEnabled(StudyManager theStudyManager, Study theStudy, ReadOnlyImageSet theImageSet) {
        boolean enabled = super.isEnabled(theStudyManager, theStudy, theImageSet);
        // Enabled needs the base check, the blind-reader view privilege, and either a non-empty
        // report URL on the study or a summary report count that StudyUtils.hasReport accepts. The
        // summary is fetched only when the URL is empty.
        return enabled && BlindReaderUIUtilities.hasPatientStudySeriesInfoViewPrivilege() &&
            (!StringUtils.isNullOrEmpty(theStudy.getStudyReportURL()) || 
            StudyUtils.hasReport(theStudyManager.getStudySummary(theStudy.getStudyInstanceUID()).getReportCount()));
    }

    @Override
    public boolean isSupported(StudyManager theStudyManager, Study theStudy,
            ReadOnlyImageSet theImageSet, int theElementIndex) {
        // Reports are not offered when the study's locator is a file URL.
        return !theStudyManager.getStudyLocator(theStudy.getStudyInstanceUID()).isFileURL();
    }

    @Override
    public boolean isAvailable() {
        // Depends only on the dashboard report-tab privilege, not on any study.
        return PreferenceManager.getInstance().hasPrivilege("dashboard.reporttab");
    }

}
