/*
 * Command that opens the grant access dialog for the study summary it was built with.
 * executeCommand first runs the superclass step and then requires both a summary and that
 * summary's study locator. If either is missing, it throws an exception that says which one. When
 * both are present, the dialog opens with no parent component.
 */
package com.torvodor.viewer.synth.osc.ui;

import com.torvodor.viewer.synth.osc.model.OSCStudySummary;
import com.torvodor.viewer.synth.ui.GrantAccessDialog;
import com.torvodor.viewer.util.StudyLocator;

import org.apache.log4j.Logger;

public class OSCGrantAccessCommand extends OSCActionCommand {
	private static Logger itsLogger  = Logger.getLogger(OSCGrantAccessCommand.class);
	private static final long serialVersionUID = 1L;
	public OSCGrantAccessCommand(OSCStudySummary theStudySummary) {
		super(theStudySummary);
	}

	@Override
	public String getIconTemplateFilename() {
		return "patdashboard/OSCGrantAccess.svgt";
	}

	@Override
	public String getToolTipText() {
		return "Grant Access";
	}

	@Override
	public void executeCommand(Object inIGObject) throws Exception {
		super.executeCommand(inIGObject);
		OSCStudySummary aStudySummary = getStudySummary();
		if(aStudySummary != null){
			StudyLocator aStudyLocator = aStudySummary.getStudyLocator();
			if(aStudyLocator != null){
				GrantAccessDialog.showDialog(null, aStudySummary, aStudyLocator);
			}else throw new Exception("Invalid study locator.");
		}else throw new Exception("Invalid study summary object. Study summary object is " + aStudySummary);
		
	}	
}
