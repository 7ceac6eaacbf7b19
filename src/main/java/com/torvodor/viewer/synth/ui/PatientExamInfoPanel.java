/*
 * Shows read-only patient and exam fields in a grid, filled from either a Study or an
 * OrderExamInfo through one private setData. Which ID fields are placed, and on which rows,
 * depends on MasterIDManager settings read once at construction. When master IDs are shown, each
 * setData call cancels the previous master ID callback and starts a new lookup whose callback
 * fills the master fields; until then they read "...". getPatientExamInHtml walks the component
 * tree to build an HTML summary of label and value pairs.
 */
package com.torvodor.viewer.synth.ui;

import com.torvodor.study.model.Study;
import com.torvodor.study.query.patient.MasterIDFetchUICallback;
import com.torvodor.study.query.patient.MasterIDManager;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.viewer.remote.client.OrderExamInfo;
import com.torvodor.viewer.remote.client.ReqProc;
import com.torvodor.viewer.remote.client.SrvReq;
import com.torvodor.viewer.ui.UIUtilities;
import com.zennerel.util.PatientIDPair;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.border.TitledBorder;

public class PatientExamInfoPanel extends GridBagLayoutPanel {

	/**
	 * The initial texts are placeholders that setData overwrites.
	 */
	private JLabel lblName = new JLabel( "Name: " ); //$NON-NLS-1$
	private JTextField txtNameField = new JTextField( "Patient Name  " ); //$NON-NLS-1$
	
	private JLabel lblDOB = new JLabel( "DOB: " ); //$NON-NLS-1$
	private JTextField txtDOBField = new JTextField( "DOB  " ); //$NON-NLS-1$
	
	private JLabel lblMRN = new JLabel( "MRN: " ); //$NON-NLS-1$
	private JTextField txtMRNField = new JTextField( "MRN  " ); //$NON-NLS-1$
	
	private JLabel lblIPID = new JLabel( "IPID: " ); //$NON-NLS-1$
	private JTextField txtIPIDField = new JTextField( "IPID  " ); //$NON-NLS-1$
	
	private JLabel lblMasterMRN = new JLabel(ClientDisplayUtils.getLabel("Patient.MasterID") + ": "); 
	private JTextField txtMasterMRNField = new JTextField( "..." ); 

	private JLabel lblMasterIPID = new JLabel("Master IPID: "); 
	private JTextField txtMasterIPIDField = new JTextField("..."); 

      
	private JLabel lblSex = new JLabel( ClientDisplayUtils.getLabel("Management.Patient.Sex") + ": " ); //$NON-NLS-1$
	private JTextField txtSexField = new JTextField( "Sex  " ); //$NON-NLS-1$
	
	private JLabel lblAccession = new JLabel( "Accession: " ); //$NON-NLS-1$
	private JTextField txtAccessionField = new JTextField( "Accession  " ); //$NON-NLS-1$
	
	private JLabel lblModality = new JLabel( "Modality: " ); //$NON-NLS-1$
	private JTextField txtModalityField = new JTextField( "Modality  " ); //$NON-NLS-1$
	
	private JLabel lblStartDatetime = new JLabel( "Procedure Start Date/Time: " ); //$NON-NLS-1$
	private JTextField txtStartDatetimeField = new JTextField( "StartDatetime  " ); //$NON-NLS-1$
	
	private JLabel lblReason = new JLabel( "Reason For Exam: " ); //$NON-NLS-1$
	private JTextField txtReasonField = new JTextField( "n/a  " ); //$NON-NLS-1$
	
	private JLabel lblDescription = new JLabel( "Exam Description: " ); //$NON-NLS-1$
	private JTextField txtDescriptionField = new JTextField( "Description  " ); //$NON-NLS-1$
	
    /**
     * Callback for the newest master ID lookup, kept so the next setData call can cancel it.
     */
    private MasterIDFetchUICallback itsMasterIDCallback;
	

	public PatientExamInfoPanel() {
		super( 3, 8 );
		
		setBorder(new TitledBorder(null, "Patient / Exam Information", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		
		int rowIndex = 0;
		
		putComponentAt( rowIndex, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NONE, GridBagConstraints.EAST, lblName );
		putComponentAt( rowIndex, 1, 1, 1, 1.0, 1.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, txtNameField );
		txtNameField.setEditable(false);
		
		putComponentAt( rowIndex, 2, 1, 1, 1.0, 1.0, GridBagConstraints.NONE, GridBagConstraints.EAST, lblDOB );
		putComponentAt( rowIndex, 3, 1, 1, 1.0, 1.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, txtDOBField );
		txtDOBField.setEditable(false);

		putComponentAt( rowIndex, 8, 1, 1, 1.0, 1.0, GridBagConstraints.NONE, GridBagConstraints.EAST, lblSex );
		putComponentAt( rowIndex, 9, 1, 1, 1.0, 1.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, txtSexField );
		txtSexField.setEditable(false);
		
		// Local IDs take columns 4 to 7 of the name row, and the row index advances so that the
		// master ID row falls below it.
		if (MasterIDManager.getInstance().shouldDisplayLocalID()){
			putComponentAt( rowIndex, 4, 1, 1, 1.0, 1.0, GridBagConstraints.NONE, GridBagConstraints.EAST, lblMRN );
			putComponentAt( rowIndex, 5, 1, 1, 1.0, 1.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, txtMRNField );
			txtMRNField.setEditable(false);
			putComponentAt( rowIndex, 6, 1, 1, 1.0, 1.0, GridBagConstraints.NONE, GridBagConstraints.EAST, lblIPID );
			putComponentAt( rowIndex, 7, 1, 1, 1.0, 1.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, txtIPIDField );
			txtIPIDField.setEditable(false);
			rowIndex++;
		}
		// Without local IDs, the master ID fields share the name row. The master IPID pair is
		// placed only when shouldDisplayMasterIPID is true, but setData still sets its text.
		if (MasterIDManager.getInstance().shouldDisplayMasterID()){
			putComponentAt( rowIndex, 4, 1, 1, 1.0, 1.0, GridBagConstraints.NONE, GridBagConstraints.EAST, lblMasterMRN );
			putComponentAt( rowIndex, 5, 1, 1, 1.0, 1.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, txtMasterMRNField );
			txtMasterMRNField.setEditable(false);
			if (MasterIDManager.getInstance().shouldDisplayMasterIPID()){
				putComponentAt( rowIndex, 6, 1, 1, 1.0, 1.0, GridBagConstraints.NONE, GridBagConstraints.EAST, lblMasterIPID );
				putComponentAt( rowIndex, 7, 1, 1, 1.0, 1.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, txtMasterIPIDField );
			}
			txtMasterIPIDField.setEditable(false);
			rowIndex++;
		}
  		
		putComponentAt( rowIndex, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NONE, GridBagConstraints.EAST, lblAccession );
		putComponentAt( rowIndex, 1, 1, 1, 1.0, 1.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, txtAccessionField );
		txtAccessionField.setEditable(false);
		
		putComponentAt( rowIndex, 2, 1, 1, 1.0, 1.0, GridBagConstraints.NONE, GridBagConstraints.EAST, lblModality );
		putComponentAt( rowIndex, 3, 1, 1, 1.0, 1.0, GridBagConstraints.NONE, GridBagConstraints.WEST, txtModalityField );
		txtModalityField.setEditable(false);
		
		putComponentAt( rowIndex, 4, 1, 1, 1.0, 1.0, GridBagConstraints.NONE, GridBagConstraints.EAST, lblStartDatetime );
		// A width of five spans columns 5 to 9, so the field ends at the same column as the sex
		// field above.
		putComponentAt( rowIndex, 5, 5, 1, 1.0, 1.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, txtStartDatetimeField );
		txtStartDatetimeField.setEditable(false);
		rowIndex++;
		
		putComponentAt( rowIndex, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NONE, GridBagConstraints.EAST, lblReason );
		// Spans columns 1 to 3, up to the description label in column 4.
		putComponentAt( rowIndex, 1, 3, 1, 1.0, 1.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, txtReasonField );
		txtReasonField.setEditable(false);
		
		putComponentAt( rowIndex, 4, 1, 1, 1.0, 1.0, GridBagConstraints.NONE, GridBagConstraints.EAST, lblDescription );
		putComponentAt( rowIndex, 5, 5, 1, 1.0, 1.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, txtDescriptionField );
		txtDescriptionField.setEditable(false);
	}
	
	/**
	 * A null study is replaced by a new empty Study, so every field is set from that object's
	 * values instead of throwing.
	 */
	public synchronized void SetData( Study study, List<SrvReq> reqProcs ) {
		
		if ( study == null ) {
			study = new Study();
		}
		
		setData(study.getPatientID(),
			study.getPtIDIssuer(),
			study.getAccessionNumber(), 
			study.getPatientName(),
			study.getPatientSex(), 
			study.getPatientBirthDate(), 
			study.getModality(),
			study.getStudyDate(),
			study.getStudyTime(),
			study.getStudyDescription(),
			reqProcs);
	}
	
	/**
	 * order must be non-null. The start date and start time are both taken from the single
	 * getDateTime value, formatted separately.
	 */
	public synchronized void SetData(OrderExamInfo order, List<SrvReq> reqProcs) {
		
		setData(order.getPatientId(), 
				order.getPtIDIssuer(), 
				order.getAccession(),
				order.getPatientName(),
				order.getPatientSex(),
				order.getPatientDob(),
				order.getModality(),
				UIUtilities.formatDate(order.getDateTime()), 
				UIUtilities.formatTime(order.getDateTime()),
				order.getDescription(),
				reqProcs);
	}
	
	/**
	 * Overwrites every field on each call, so nothing from an earlier patient or exam survives
	 * except what a later master ID callback writes.
	 */
	private void setData(String patientID, 
			 String ptIDIssuer,
			 String accessionNumber, 
			 String patientName, 
			 String patientSex, 
			 String patientDOB, 
			 String modality, 
			 String studyDate, 
			 String studyTime, 
			 String studyDescription,
			 List<SrvReq> reqProcs){
		
		// Cancels the previous call's lookup callback before the fields are rewritten for new
		// data.
		if(itsMasterIDCallback != null ) 
		{
			itsMasterIDCallback.cancel();
		}		

		txtNameField.setText( ClientDisplayUtils.formatDICOMPersonName( patientName ) );
		
		txtDOBField.setText( UIUtilities.formatDate( patientDOB ) );

		// Local MRN and IPID are set even when those fields were not placed in the layout.
		txtMRNField.setText(patientID);
		txtIPIDField.setText(ptIDIssuer);
		
		txtSexField.setText( ClientDisplayUtils.getFormattedSex( patientSex ) );
		
		txtAccessionField.setText( accessionNumber );
		
		txtModalityField.setText( modality );
		
		txtStartDatetimeField.setText( UIUtilities.formatDate( studyDate ) + " " + UIUtilities.formatTime( studyTime ) ); //$NON-NLS-1$
		txtDescriptionField.setText( studyDescription );
		
		// Only the first procedure of the first request supplies the reason. With no requests or
		// no procedures, the field shows "n/a  ".
		txtReasonField.setText( "n/a  " ); //$NON-NLS-1$
		if (reqProcs!=null && reqProcs.size()>0) {
			SrvReq srReq = reqProcs.get(0);		
			if (srReq.getReqProcs().size()>0) {
				txtReasonField.setText(srReq.getReqProcs().get(0).getReasonForExam());
			}		
		}
		
		// The master MRN and IPID fields are reset to "..." and keep that text until the callback
		// sets them from the lookup result.
		if (MasterIDManager.getInstance().shouldDisplayMasterID()){
			txtMasterMRNField.setText( "..." ); //$NON-NLS-1$
			txtMasterIPIDField.setText( "..." ); //$NON-NLS-1$
            // The lookup is keyed on the local patient ID and its issuer, the same values shown in
            // the MRN and IPID fields.
            PatientIDPair sourcePair = new PatientIDPair(patientID, ptIDIssuer);
            // The callback writes the returned master IPID and MRN over the "..." placeholders.
            itsMasterIDCallback = new MasterIDFetchUICallback(pair -> {
            	txtMasterIPIDField.setText(pair.getIpid());
            	txtMasterMRNField.setText(pair.getPid());
            }); 
            MasterIDManager masterIDManager = MasterIDManager.getInstance();
            masterIDManager.requestMasterID(sourcePair, itsMasterIDCallback);
		}
	}
	
	/**
	 * Reads only direct JScrollPane children of this panel, then each viewport child as a JPanel.
	 * Within each such panel a label's text is appended as-is, and a text field's text is appended
	 * followed by "<br>", so a label "Accession: " before a field "A123" yields "Accession:
	 * A123<br>". The pairing follows the children's order within each panel.
	 */
	public String getPatientExamInHtml(){
		StringBuilder patientExamInfo = new StringBuilder();
		patientExamInfo.append("<b>Patient/ Exam Information</b>").append("<br>");
		for(Component componenet : this.getComponents()){
			
			if(componenet instanceof JScrollPane){
				JViewport viewport = ((JScrollPane) componenet ).getViewport();
				Component[] componenetsInPatentInfo = viewport.getComponents();

				for(Component components : componenetsInPatentInfo ){

					// The cast requires every viewport child to be a JPanel.
					Component[] jPanelComponent =  ((JPanel) components).getComponents();

					for(Component patientInfoComponent : jPanelComponent){

						if(patientInfoComponent instanceof JLabel){
							patientExamInfo.append(((JLabel) patientInfoComponent).getText());

						}
						if(patientInfoComponent instanceof JTextField){
							patientExamInfo.append(((JTextField) patientInfoComponent).getText()).append("<br>");
						}
					}
				}
			}
		}
		return patientExamInfo.toString();
	}

	
}
