/*
 * Callbacks the lock manager uses to find a study's server and user, refresh its status bean, and
 * clear status after unlocking all.
 */
package com.torvodor.viewer.app;

import com.torvodor.viewer.synth.ui.model.UIWorkflowStatusUpdateBean;
import com.torvodor.viewer.util.StudyLocator;

public interface StudyLockManagerOwner
{
	public StudyLocator getStudyLocator(String theStudyInstanceUid);
	
	public UIWorkflowStatusUpdateBean getStatusUpdateBean(String theStudyInstanceUid, boolean theRenew);
	
	public void clearStudyStatus();
}
