/*
 * Opens the technologist panel (TechUIMainPanel) for a study from three entry points: a study
 * window, a StudySynopsis, or separate patient and study fields. The first two convert their
 * source into the field form and delegate to the field overload. That overload alone calls
 * showDialog, and only when a study UID or the full patient ID, issuer and accession triple is
 * present. isSupported turns the command off for studies whose locator is a file URL, and
 * isAvailable ties it to the dashboard.verifytab privilege.
 */
package com.torvodor.viewer.command.study;

import com.torvodor.models.StudySynopsis;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.Study;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.MonitorConfigurationInfo;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.StudyWindowCommandAdapter;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.synth.patdashboard.PatientDashboard;
import com.torvodor.viewer.synth.ui.radstream.TechUIMainPanel;
import com.torvodor.viewer.util.StudyLocator;

import java.text.SimpleDateFormat;

import javax.swing.JFrame;

import org.apache.log4j.Logger;

/**
 * Utility class to run the Technologist Viewer given certain fields of the Patient
 */
public class TechnologistViewer extends StudyWindowCommandAdapter
{
	private static final Logger itsLogger = Logger.getLogger(TechnologistViewer.class);
	
	public TechnologistViewer()
	{
	}

	/* (non-Javadoc)
	 * @see com.torvodor.viewer.command.Command#execute(java.lang.Object)
	 */
	public void execute(Object theSource)
	{		
		StudyWindow		aStudyWindow = findStudyWindow(theSource);
		if (aStudyWindow == null)
		{
			return;
		}

		// The locator comes from the manager's primary study UID, while the fields passed below
		// come from the window's own study.
		StudyLocator aStudyLocator = aStudyWindow.getStudyManager().getStudyLocator(aStudyWindow.getStudyManager().getPrimaryStudyUID());
		Study aStudy = aStudyWindow.getStudy();
 		// Only a window study with a UID is passed on, so a study that has only patient fields
 		// never reaches the panel from here.
 		if (! StringUtils.isNullOrEmpty(aStudy.getStudyInstanceUID()))
		{
			JFrame aParentComponent = aStudyWindow.getImageViewerContainer().getCurrentFrame();
			
			// The Torvodor Browser window is used as the parent only if it is visible
			// (on the OS it may not have had setVisible(true) issued to it at this
			// point in time) and either multiple monitors exist or the command was
			// launched from the PatientDashboard, in which case it is used even on
			// a single monitor.
			if ( aStudyWindow.getImageViewerContainer().getPrimaryTorvodorBrowser().isVisible() && 
				 (	MonitorConfigurationInfo.getMonitorGraphicsConfiguration().length > 1 ||
					theSource instanceof PatientDashboard ) )
			{
				aParentComponent = aStudyWindow.getImageViewerContainer().getPrimaryTorvodorBrowser();
			}
			
			execute(	aParentComponent,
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
						aStudy.getPatientAge() );
		}
	}
	
	public void execute( JFrame		theParentComponent,
						 String		theServerRootUrl,
						 StudySynopsis	theStudy )
	{
		// A synopsis without a study UID is ignored even if its patient ID, issuer and accession
		// would pass the field overload's check.
		if ( ! StringUtils.isNullOrEmpty(theStudy.getStudyInstanceUid() ))
		{
			try
			{
				// The DICOM-form name is preferred; the display name is used only when it is null
				// or empty.
				String patientName = StringUtils.isNullOrEmpty( theStudy.getDicomPatientName() ) ? 
										theStudy.getPatientName() : theStudy.getDicomPatientName();
			
				// The single date/time is split into DICOM-style strings, date as yyyyMMdd and
				// time as HHmmss, so 9:05:03 becomes "090503". With no date/time both are null.
				execute(	theParentComponent,
							theServerRootUrl,
							theStudy.getStudyInstanceUid(),
							theStudy.getPatientId(),
							theStudy.getPtIdIssuer(),
							theStudy.getAccessionNumber(),
							patientName,
							theStudy.getPatientBirthDate(),
							theStudy.getPatientSex(),
							theStudy.getStudyDescription(),
							theStudy.getModality(),
							theStudy.getStudyDateTime() != null ? new SimpleDateFormat( "yyyyMMdd" ).format(theStudy.getStudyDateTime()) : null,
							theStudy.getStudyDateTime() != null ? new SimpleDateFormat( "HHmmss" ).format(theStudy.getStudyDateTime()) : null,
							theStudy.getPatientAge() );
			}
		    catch (Exception theException)
		    {
		       // The exception is logged and not rethrown, so the caller sees no failure and no
		       // panel.
		       itsLogger.error( "Exception while executing the Technologist Viewer Panel", theException );
		    }
		}
	}
	
	public void execute( JFrame		theParentComponent,
						 String		theServerRootUrl,
						 String 	theStudyInstanceUid,
						 String		thePatientId,
						 String		thePtIdIssuer,
						 String		theAccessionNumber,
						 String		thePatientName,
						 String		thePatientBirthDate,
						 String		thePatientSex,
						 String		theStudyDescription,
						 String		theModality,
						 String		theStudyDate,
						 String		theStudyTime,
						 String		thePatientAge )
	{
		// Either the study UID alone, or all three of patient ID, issuer and accession, must be
		// non-empty; otherwise nothing is shown or logged. For example, a null UID with an ID and
		// accession but an empty issuer opens nothing.
		if (  ! StringUtils.isNullOrEmpty(theStudyInstanceUid) ||
			  (	( ! StringUtils.isNullOrEmpty(thePatientId )) &&
				  ( ! StringUtils.isNullOrEmpty(thePtIdIssuer )) &&
				  ( ! StringUtils.isNullOrEmpty(theAccessionNumber )) ) )
		{
			TechUIMainPanel.showDialog(	theParentComponent,
										theServerRootUrl,
										theStudyInstanceUid,
										thePatientId,
										thePtIdIssuer,
										theAccessionNumber,
										thePatientName,
										thePatientBirthDate,
										thePatientSex,
										theStudyDescription,
										theModality,
										theStudyDate,
										theStudyTime, 
										thePatientAge);
		}
	}

	public boolean isSupported(StudyManager theStudyManager, Study theStudy,
							   ReadOnlyImageSet theImageSet, int theElementIndex)
	{
		// The locator is looked up by the given study's own UID, not the primary study's.
		return !(theStudyManager.getStudyLocator(theStudy.getStudyInstanceUID()).isFileURL());
	}

	public boolean isAvailable()
	{
		PreferenceManager aPrefMgr = PreferenceManager.getInstance();
		return aPrefMgr.hasPrivilege("dashboard.verifytab");
	}

}
