/*
 * Opens the workflow status dialog for one study summary, passing the study's identifying fields.
 * The study date and time and the patient birth date are first turned into DICOM-formatted
 * strings. A missing date becomes an empty string rather than null.
 */
package com.torvodor.viewer.synth.osc.ui;

import com.torvodor.util.DICOMDateFormat;
import com.torvodor.util.DICOMTimeFormat;
import com.torvodor.viewer.synth.osc.model.OSCStudySummary;
import com.torvodor.viewer.synth.ui.WorkflowStatusUpdationDialog;

import java.util.Date;

/**
 *
 * OSCChangeWorkflowCommand is the comamnd to open the <code>WorkflowStatusUpdationDialog</code> 
 * UI.
 *
 */
public class OSCChangeWorkflowCommand extends OSCActionCommand {
	private static final long serialVersionUID = 1L;

    /**
     * Constructor
     * @param theStudySummary
     */
    public OSCChangeWorkflowCommand(OSCStudySummary theStudySummary) {
    	super(theStudySummary);
    }
    
	@Override
	public String getIconTemplateFilename() {
        return "patdashboard/OSCCheck.svgt";		
	}
	
	@Override
	public String getToolTipText() {
		return "Change workflow status";
	}
    
	/**
	 * Execute the command.
	 * @param theSource
	 * @throws Exception
	 */
	@Override
	public void executeCommand(Object theSource) throws Exception {
		OSCStudySummary studySummary = getStudySummary();
    	Date aDate = studySummary.getStudyDateAndTime();
    	String aDateFormat = "";
    	String aTimeFormat = "";
        // With no study date, both the date and the time strings stay empty.
        if ( aDate != null ) {
        	aDateFormat = DICOMDateFormat.format(aDate);
        	aTimeFormat = DICOMTimeFormat.format(aDate);
        }
        String aPatientBirthDateFormat = "";
        if (studySummary.getPatientBirthDate() != null) {
        	aPatientBirthDateFormat = DICOMDateFormat.format(studySummary.getPatientBirthDate());
        }

    	
		// No parent component is given, and the argument before the patient age is passed as null.
		WorkflowStatusUpdationDialog.showDialog(null, studySummary.getStudyLocator(), 
				studySummary.getStudyInstanceUID(), studySummary.getPatientName(), 
				studySummary.getPatientID(), studySummary.getPtIDIssuer(),
				aPatientBirthDateFormat, studySummary.getPatientSex(),
				aDateFormat, aTimeFormat, studySummary.getAccessionNumber(), 
				studySummary.getStudyDescription(), studySummary.getSeriesModalitiesString(), 
				null, studySummary.getPatientAge());
    }

}
