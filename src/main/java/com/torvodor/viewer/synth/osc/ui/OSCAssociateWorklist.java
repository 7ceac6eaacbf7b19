/*
 * Defines a table action command that opens the worklist association dialog for its study summary,
 * supplying the icon template and tooltip the base class uses.
 */
package com.torvodor.viewer.synth.osc.ui;

import com.torvodor.viewer.synth.osc.model.OSCStudySummary;
import com.torvodor.viewer.synth.ui.StudyWorklistAssociationDialog;

/**
 * Class is used to associate the currently selected study to a given worklist.
 * 
 */
public class OSCAssociateWorklist extends OSCActionCommand {

    private static final long serialVersionUID = 1L;

    public OSCAssociateWorklist(OSCStudySummary theStudySummary) {
        super(theStudySummary);
    }

    public  String getIconTemplateFilename() {
        return "patdashboard/OSCAddToRTWL.svgt";
    }
    
    public String getToolTipText() {
        return "Associate Worklist";
    }
    
	/**
	 * Ignores the source and passes the current summary, which setStudySummary may have replaced
	 * since construction.
	 */
	public void executeCommand(Object thSource) throws Exception {
        OSCStudySummary studySummary = getStudySummary();
        StudyWorklistAssociationDialog.showDialog(studySummary);
    }
}
