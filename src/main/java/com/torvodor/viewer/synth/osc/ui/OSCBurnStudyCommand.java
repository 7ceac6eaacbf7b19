package com.torvodor.viewer.synth.osc.ui;

import com.torvodor.util.StringUtils;
import com.torvodor.viewer.command.study.CreateDICOMDir;
import com.torvodor.viewer.synth.osc.model.LocalStudySummary;
import com.torvodor.viewer.synth.osc.model.OSCStudySummary;

/**
 * Class is used to burn the existing studies to a CD/DVD.
 * 
 */
public class OSCBurnStudyCommand extends OSCActionCommand {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor for this class.
     * 
     * @param : theSummary - OSCStudySummary object 
     */
    public OSCBurnStudyCommand(OSCStudySummary theSummary) {
        super(theSummary);
    }
    
    /**
     * Called only when the factory created the command enabled. A null summary keeps that state.
     */
    protected void init()  {
        super.init();
        if (itsStudySummary != null) {
            // Local studies can always be burned. Others need a non-empty study UID that
            // CreateDICOMDir accepts.
            if (itsStudySummary instanceof LocalStudySummary) {
                setEnabled(true);
            } else {
                setEnabled(!StringUtils.isNullOrEmpty(itsStudySummary.getStudyInstanceUID()) &&
                    CreateDICOMDir.canEnableBurnCDButton(itsStudySummary.getStudyInstanceUID()));
            }
        }
    }

    public String getIconTemplateFilename() {
        return "patdashboard/OSCCDBurn.svgt";
    }

    public String getToolTipText() {
        return "Burn CD/DVD";
    }

    /**
     * Function is used to execute the command.
     * 
     * @param : theSource - Source of the object 
     * @return : N/A
     * @throws : Exception 
     */
    public void executeCommand(Object theSource) throws Exception {
        // The base method does nothing.
        super.executeCommand(theSource);
        
        OSCStudySummary studySummary = getStudySummary();
        // Throws when the summary was cleared after creation, for example through
        // setStudySummary(null).
        if (studySummary != null) {
            CreateDICOMDir burnCDCommand = new CreateDICOMDir();
            burnCDCommand.execute(studySummary);
        } else {
            throw new Exception("Invalid study summary object found.");
        }
    }
}
