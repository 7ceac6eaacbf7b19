package com.torvodor.viewer.command.app;

import com.torvodor.client.worklist.core.util.RetrieveManager;
import com.torvodor.viewer.command.AppWindowCommandAdapter;
import com.torvodor.viewer.synth.ui.RestoreComparisonStudiesDialog;

/**
 * A command that restores studies from the Archive to be used for Comparison. 
 */
public class RetrieveComparisonStudies extends AppWindowCommandAdapter
{

    /** Patient ID */
    private final String patientId;
    
    /** Patient ID issuer */
    private final String ptIdIssuer;
    
    /** Patient name */
    private final String patientName;
    
    /**
     * Constructor
     * 
     * @param patientId patient's ID
     * @param ptIdIssuer patient ID issuer
     * @param patientName patient name 
     */    
    public RetrieveComparisonStudies(String patientId, String ptIdIssuer, String patientName)
    {
        // Values are stored as given, and every execute uses the same patient.
        this.patientId = patientId; 
        this.ptIdIssuer = ptIdIssuer;
        this.patientName = patientName;
    }

    /* (non-Javadoc)
     * @see com.torvodor.viewer.command.Command#execute(java.lang.Object)
     */
    @Override
    public void execute(Object source)
    {
        RetrieveManager theMgr = RetrieveManager.getInstance();
        theMgr.requestDearchive(patientId, ptIdIssuer, patientName);
        // The dearchive request is made before the dialog is shown.
        RestoreComparisonStudiesDialog.showDialog(patientId, ptIdIssuer, patientName, -1);
    }
    
}
