package com.torvodor.viewer.synth.osc.ui;

import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.command.study.TechnologistViewer;
import com.torvodor.viewer.synth.osc.model.OSCStudySummary;

import java.text.SimpleDateFormat;

import javax.swing.JFrame;

public class OSCLaunchTechPanelCommand extends OSCActionCommand {

	private static final long serialVersionUID = 1L;

	/**
	 * constructor for the launch tech panel command
	 * @param theSummary
	 */
    public OSCLaunchTechPanelCommand(OSCStudySummary theSummary){
    	super(theSummary);
    }

	/**
	 * getIconTemplateFilename Description: getter for the svg template filename for the tech panel icon
	 * @return String the tempate filename
	 */
    public String getIconTemplateFilename() {
		
		return "patdashboard/OSCTechPanel.svgt";
	}

	/**
	 * getToolTipText Description: gets the tool tip text to be used on the icon for launching the tech panel
	 * @return String the text
	 */
	public String getToolTipText() {
		return "Tech Panel";
	}
	
	/**
	 * executeCommand Description: called to launch the tech panel
	 * @param inIGObject
	 * @throws Exception
	 */	
	public void executeCommand(Object inIGObject) throws Exception {
		super.executeCommand(inIGObject);						
		OSCStudySummary aStudySummary = getStudySummary();		
		// The summary and its study locator are both required; otherwise the command throws.
		if (aStudySummary != null && aStudySummary.getStudyLocator() != null) {	   
		    JFrame currentFrame = null;
		    // A source that is not an ImageViewerContainer leaves currentFrame null instead of
		    // failing the command.
		    try {
		    	ImageViewerContainer aContainer = (ImageViewerContainer)inIGObject;      
		    	currentFrame = aContainer.getCurrentFrame();
		    } catch ( Exception ex) {}		    			
			TechnologistViewer commandTP = new TechnologistViewer();
			// Study date and time are split into an 8-digit year-month-day string and a 6-digit
			// 24-hour time string. Both are null when the study has no date.
			commandTP.execute( currentFrame, aStudySummary.getStudyLocator().getServerURL(),
					aStudySummary.getStudyInstanceUID(),
					aStudySummary.getPatientID(), 
					aStudySummary.getPtIDIssuer(),
					aStudySummary.getAccessionNumber(),
					aStudySummary.getPatientName(), 
					aStudySummary.getPatientBirthDateFormatted(),                     
					aStudySummary.getPatientSex(), 
					aStudySummary.getStudyDescription(),
					aStudySummary.getSeriesModalitiesString(),
					aStudySummary.getStudyDateAndTime() != null ? new SimpleDateFormat("yyyyMMdd").format(aStudySummary.getStudyDateAndTime()) : null, 
				    aStudySummary.getStudyDateAndTime() != null ? new SimpleDateFormat("HHmmss").format(aStudySummary.getStudyDateAndTime()) : null,
				    aStudySummary.getPatientAge());
		}else throw new Exception("Invalid study summary object found.");
	}


}
