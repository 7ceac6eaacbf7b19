/*
 * Base for launching and closing an exam application within a workflow. Subclasses implement
 * validation, the launch and close checks, and the launch and close themselves, while the
 * prior-related hooks default to doing nothing.
 */
package com.zennerel.workflow;

import com.torvodor.models.HangingProtocolSummary;
import com.torvodor.viewer.app.StudyManager;

import java.util.List;

public abstract class LaunchableAppManager  {
    protected WorkflowManager workflowManager;
    protected WorkflowMode workflowMode;
    protected LaunchedExamContext examContext;

    public LaunchableAppManager(WorkflowManager workflowManager) {
        this.workflowManager = workflowManager;
        // The mode is read once here, so the field does not follow later changes to the manager's
        // mode. workflowManager must be non-null.
        this.workflowMode = workflowManager.getWorkflowMode();
    }
    
    /**
     * examContext stays null until this is called.
     */
    public void setExamContext(LaunchedExamContext examContext) {
        this.examContext = examContext;
    }

    public abstract boolean validateStudyInfo() throws Exception;

    public abstract boolean preLaunchCheck();

    public abstract boolean launch();

    public abstract StudyManager.StudyChangeState preCloseCheck();
    
    public abstract boolean close(); 
    
    public void processAddedPriors(String priorsPath, boolean isComparisonSet) {   	
    	// do nothing
    }
    
	public void processHPSummaryList(List<HangingProtocolSummary> baHPSet){
		// do nothing
	}
}
