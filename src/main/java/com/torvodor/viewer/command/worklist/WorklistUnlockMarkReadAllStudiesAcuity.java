package com.torvodor.viewer.command.worklist;

import com.torvodor.preferences.PreferenceManager;

/**
 * This command is an alias for WorklistUnlockMarkReadAllStudies.
 * 
 * This command will only appear as available if the user has access to Worklist 
 * and if RADStream is enabled.
 * 
 *
 */
public class WorklistUnlockMarkReadAllStudiesAcuity extends WorklistUnlockMarkReadAllStudies {
	
	/**
	 * Unlike the parent, this checks privileges on every call, and it also requires RADStream to
	 * be enabled in the server configuration.
	 */
	@Override
	public boolean isAvailable() {
		// Determine if we have access to Worklist functions
		return PreferenceManager.getInstance().hasPrivilege("vw.canviewworklist")
				&& PreferenceManager.getInstance().getServerConfiguration().isRadStreamEnabled();
	}
}
