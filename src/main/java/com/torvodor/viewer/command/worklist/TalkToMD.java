/*
 * Toggles the talk-to-MD workflow flag of the primary study. It gathers the base URL and study
 * UID, plus the patient ID, issuer and accession number when a primary study is loaded. It then
 * reads the status bean to see whether dimension 2's initial status is "CT", and passes the
 * inverse, together with the bean's requester login, to WorkflowStatusSet. The command is
 * available only with both the worklist privilege and RadStream enabled.
 */
package com.torvodor.viewer.command.worklist;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.Study;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.AppWindowCommandAdapter;
import com.torvodor.viewer.container.ImageViewerContentPane;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.synth.ui.model.UIWorkflowStatusUpdateBean;

/**
 * 
 * A command to allow user to talk to MD for the current study.
 * 
 *
 */
public class TalkToMD extends AppWindowCommandAdapter
{
    @Override
    public void execute(Object theSource)
    {
        ImageViewerContentPane appWindow = findAppWindow(theSource);
        StudyWindowManager aManager = appWindow.getStudyWindowManager();
        ImageViewerContainer aDiagnosticFrame = aManager.getImageViewerContainer();

    	StudyManager aStudyManager = aDiagnosticFrame.getStudyManager();

        String aURL          = aStudyManager.getBaseUrl();
    	String aStudyInstanceUID = aStudyManager.getPrimaryStudyUID();
    	Study study = aStudyManager.getPrimaryStudy();
    	// With no primary study, the patient ID, issuer and accession number are all passed on as
    	// null rather than stopping the command.
    	String patientID = study != null ? study.getPatientID() : null;
    	String ptIDIssuer = study != null ? study.getPtIDIssuer() : null;
    	String accessionNumber = study != null ? study.getAccessionNumber() : null;
        UIWorkflowStatusUpdateBean aStatusUpdateBean = aStudyManager.getStatusUpdateBean( aStudyInstanceUID );
        // This flag lives in dimension 2, unlike the dimension 1 used by ConveyResults. For
        // example, a current status of "CT" yields true here, so false is sent and the flag is
        // cleared.
        boolean talkToMDSet = "CT".equals( aStatusUpdateBean.getDimension( 2 ).getInitialStatusID() );
        String aUser = aStatusUpdateBean.getRequesterLogin();

        WorkflowStatusSet workflowStatusSetCommand = new WorkflowStatusSet();
        workflowStatusSetCommand.executeSetTalkToMD( aStudyManager, aURL, aStudyInstanceUID, patientID, ptIDIssuer, accessionNumber, ! talkToMDSet, aUser );
    }


    @Override
    public boolean hasToggleState() 
    { 
        return true;
    }
    
    /**
     * This command is available only with the worklist privilege
     * and RadStream enabled.
     */
    @Override
    public boolean isAvailable() 
    { 
        return (   PreferenceManager.getInstance().hasPrivilege("vw.canviewworklist") 
                && PreferenceManager.getInstance().getServerConfiguration().isRadStreamEnabled() );
    }
    
}
