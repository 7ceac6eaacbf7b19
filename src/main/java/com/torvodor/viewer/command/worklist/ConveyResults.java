/*
 * Toggles the convey-results workflow status of the primary study. It reads the study's status
 * bean and treats the flag as set when dimension 1's initial status ID is "CC". It then asks
 * WorkflowStatusSet to apply the opposite value, using the study manager's base URL. The command
 * reports a toggle state and is offered only when the user has the worklist privilege and
 * RadStream is enabled on the server.
 */
package com.torvodor.viewer.command.worklist;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.AppWindowCommandAdapter;
import com.torvodor.viewer.container.ImageViewerContentPane;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.synth.ui.model.UIWorkflowStatusUpdateBean;

/**
 * 
 * A command to toggle the convey results status for the current study.
 * 
 *
 */
public class ConveyResults extends AppWindowCommandAdapter
{
    
    @Override
    public void execute(Object theSource)
    {
        ImageViewerContentPane appWindow = findAppWindow(theSource);
        StudyWindowManager aManager = appWindow.getStudyWindowManager();
        ImageViewerContainer aDiagnosticFrame = aManager.getImageViewerContainer();

    	StudyManager aStudyManager = aDiagnosticFrame.getStudyManager();
    	String aURL = aStudyManager.getBaseUrl();
    	String aStudyInstanceUID = aStudyManager.getPrimaryStudyUID();
        UIWorkflowStatusUpdateBean aStatusUpdateBean = aStudyManager.getStatusUpdateBean( aStudyManager.getPrimaryStudyUID() );
        // The compare is null-safe for the status ID: a null or any other ID, such as "XX", counts
        // as not set, so the call below sets the flag; "CC" clears it.
        boolean conveyResultsSet = "CC".equals( aStatusUpdateBean.getDimension( 1 ).getInitialStatusID() );

        WorkflowStatusSet workflowStatusSetCommand = new WorkflowStatusSet();
        workflowStatusSetCommand.executeConveyResults( aStudyManager, aURL, aStudyInstanceUID, ! conveyResultsSet );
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
