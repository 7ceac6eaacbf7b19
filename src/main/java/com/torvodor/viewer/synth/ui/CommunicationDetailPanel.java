package com.torvodor.viewer.synth.ui;

import com.torvodor.study.model.Study;
import com.torvodor.viewer.remote.client.OrderExamInfo;
import com.torvodor.viewer.remote.client.Radiologist;
import com.torvodor.viewer.synth.documentviewer.CommentHistoryPanel;
import com.torvodor.viewer.synth.ui.radstream.RadStreamPhysicianInfo;
import com.zennerel.dicom.model.NonImageModel;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Logger;

public class CommunicationDetailPanel extends JPanel implements PhysicianInfoPanel.PrintController 
{
	private static final long serialVersionUID = 1L;
	private PhysicianInfoPanel contactInfoPanel;
	private CommunicationResultPanel communicationResultPanel;
	private PatientExamInfoPanel patientExamInfoPanel;
	private CommentHistoryPanel commentHistoryPanel;
	
	private static Logger itsLogger = Logger.getLogger(CommunicationDetailPanel.class);

    /**
     * Creates a new CommunicationDetailPanel.
     *
     * @param serverURL the server URL
     * @param theStudy The study whose Physician Info and Communication Log is to be displayed in the panel.
     * @param theReports List of reports for the given patient/study
     */
	public CommunicationDetailPanel(String serverURL, 
									Study theStudy, 
									List<NonImageModel> theReports,
									PatientExamInfoPanel patientExamInfoPanel) 
	{
		// Contact info goes on the left, the communication log in the center and comment history
		// along the bottom.
		setLayout(new BorderLayout(0, 0));
		this.patientExamInfoPanel = patientExamInfoPanel;
		// This panel is passed in as the PrintController whose doPrint is defined below.
		contactInfoPanel = new PhysicianInfoPanel(this);
		contactInfoPanel.setBorder(new TitledBorder("Contact Info"));
		
		// A null study gives empty identifiers rather than nulls to both child panels.
		String aPatientID = (theStudy == null) ? "" : theStudy.getPatientID();
		String aPtIDIssuer = (theStudy == null) ? "" : theStudy.getPtIDIssuer();
		String aStudyInstanceUID = (theStudy == null) ? "" : theStudy.getStudyInstanceUID();
		String anAccessionNumber = (theStudy == null) ? "" : theStudy.getAccessionNumber();
		// The comment history panel is created first because the communication result panel is
		// given a reference to it.
		commentHistoryPanel = new CommentHistoryPanel(null, serverURL, aPatientID, aPtIDIssuer, aStudyInstanceUID, anAccessionNumber, false, "", true);
		communicationResultPanel = new CommunicationResultPanel(serverURL, aStudyInstanceUID, aPatientID, aPtIDIssuer, anAccessionNumber, theReports, commentHistoryPanel);
		communicationResultPanel.setBorder(new TitledBorder("Communication Log"));
		
		add(contactInfoPanel, BorderLayout.WEST);
		add(communicationResultPanel, BorderLayout.CENTER);
		add(commentHistoryPanel, BorderLayout.SOUTH);
	}

    /**
     * Creates a new CommunicationDetailPanel.
     *
     * @param serverURL the server URL
     * @param theOrder The order whose Physician Info and Communication Log is to be displayed in the panel.
     * @param theReports List of reports for the given patient/order
     */
	public CommunicationDetailPanel(String serverURL, 
									OrderExamInfo theOrder, 
									List<NonImageModel> theReports,
									PatientExamInfoPanel patientExamInfoPanel)
	{
		setLayout(new BorderLayout(0, 0));
		
		this.patientExamInfoPanel =  patientExamInfoPanel;
		contactInfoPanel = new PhysicianInfoPanel(this);
		contactInfoPanel.setBorder(new TitledBorder("Contact Info"));
		
		// A null order gives empty identifiers, like the study constructor.
		String aPatientID = (theOrder == null) ? "" : theOrder.getPatientId();
		String aPtIDIssuer = (theOrder == null) ? "" : theOrder.getPtIDIssuer();
		
		// An order provides no study instance UID, so an empty one is passed on.
		String aStudyInstanceUID = "";
		String anAccessionNumber = (theOrder == null) ? "" : theOrder.getAccession();
		commentHistoryPanel = new CommentHistoryPanel(null, serverURL, aPatientID, aPtIDIssuer, aStudyInstanceUID, anAccessionNumber, false, "", true);
		// Unlike the comment history panel, which gets an empty UID, the result panel gets null
		// for the study UID.
		communicationResultPanel = new CommunicationResultPanel(serverURL, null, aPatientID, aPtIDIssuer, anAccessionNumber, theReports, commentHistoryPanel);
		communicationResultPanel.setBorder(new TitledBorder("Communication Log"));
		
		add(contactInfoPanel, BorderLayout.WEST);
		add(communicationResultPanel, BorderLayout.CENTER);
		add(commentHistoryPanel, BorderLayout.SOUTH);
	}

    /**
     * Sets the physician contact info.
     *
     * @param physicianInfo the physician info
     * @param radiologist the radiologist
     */
	public void setData(RadStreamPhysicianInfo physicianInfo, Radiologist radiologist ) {
		contactInfoPanel.setPhysicianInfo(physicianInfo, radiologist);
	}
	
	/**
	 * Prints out the report info and the communication log of the corresponding patient study.
	 *
	 */	
	@Override
	public void doPrint()
	{
		// The sections are gathered from the child panels in this order before printing starts.
		// Any failure is logged and not rethrown, so nothing is printed.
		try{
			ReportPrinter aReportPrinter = new ReportPrinter();
			
			//Set the Patient study Info
			aReportPrinter.setPatientExamInfo(patientExamInfoPanel.getPatientExamInHtml());
			
			//Set the report panel Info
			aReportPrinter.setCommunicationLogReport(communicationResultPanel.getReportInHtml());
			
			//Set the Communication Log info
			aReportPrinter.setCommunicationLog(communicationResultPanel.getReportCommunicationLogInHtml());
			
			//Set the Physician contact Info
			aReportPrinter.setPhysicianInfo(contactInfoPanel.getPhysiscianInfoInHtml());

			//Set the Comment History Info with Comments from the Comment History Panel
			aReportPrinter.setCommentHistory(commentHistoryPanel.getCommentHistoryInHtml());
			
			//start printing the Report with all the info
			aReportPrinter.printReport();
		}
		catch(Exception e){
			itsLogger.error("Exception while printing the Report.",e);
		}
	}

	/**
	 * removes listeners and disposes off resources
	 */
	public void dispose(){
		// Both fields are checked for null before their panels are released.
		if(commentHistoryPanel != null){
			commentHistoryPanel.removeListeners();
		}
		if(communicationResultPanel != null){
			communicationResultPanel.dispose();
		}
	}
}
