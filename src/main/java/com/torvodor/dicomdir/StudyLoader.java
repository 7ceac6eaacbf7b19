package com.torvodor.dicomdir;

import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.util.StudyLocator;
import com.zennerel.workflow.LaunchableExam;
import com.zennerel.workflow.WorkflowManager;
import com.zennerel.workflow.WorkflowMode;

import org.apache.log4j.Logger;

/*
* The class StudyLoader exists for the purpose of creating WorkflowManager instance
* which is necessary for getting a StudyManager instance, associated with the incoming
* search result object.  
* 
*/
public class StudyLoader implements Runnable {
	private static final Logger itsLogger = Logger.getLogger(StudyLoader.class);
	private StudyManager itsStudyManager;
	private String itsStudyInstanceUID;
	private StudyLocator itsStudyLocator;

	/**
	 * Constructor.
	 * @throws Exception if the study manager or workflow cannot be created
	 */
	public StudyLoader(final String theStudyInstanceUID, final StudyLocator theStudyLocator) throws Exception {
		// run() reaches the workflow through the StudyManager, so constructing the WorkflowManager
		// with it is what links the two, even though no reference is kept here.
		try {
			itsStudyInstanceUID = theStudyInstanceUID;
			itsStudyLocator = theStudyLocator;
			itsStudyManager = new StudyManager(false, false, false, null);
			new WorkflowManager(WorkflowMode.OPENEDSTUDYMANAGING, itsStudyManager);
		} catch (Exception anException) {			
			itsLogger.error(anException.getMessage(), anException);
			// Logged here and rethrown, so the caller still sees the failure.
			throw anException;
		}
	}

	@Override
	public void run() 
	{	
		// A failed launch is only logged. Callers of getStudyManager must check the manager's
		// state themselves.
		StudyManager.StudyChangeState aStudyChangeState = itsStudyManager.getWorkflowManager().launchExam(new LaunchableExam(itsStudyInstanceUID, itsStudyLocator));
		
		// compareTo of 0 means the launch returned exactly StudyChangeRequestFailed.
		if (aStudyChangeState.compareTo(StudyManager.StudyChangeState.StudyChangeRequestFailed) == 0)
		{
			itsLogger.error("Selected study does not contain any images. CD/DVD burning cannot proceed.");
		}
	}

	/**
	 * @return the study manager
	 */
	public StudyManager getStudyManager() {
		return itsStudyManager;
	}
}
