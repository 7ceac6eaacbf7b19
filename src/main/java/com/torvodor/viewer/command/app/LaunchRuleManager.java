/*
 * Menu command that opens the rule management dialog over the current viewer frame. It passes the
 * dialog the study locator's server URL and import and export flags read from the user's
 * privileges. getMenuItem wraps execute in a single menu entry, and isAvailable gates the whole
 * command on a separate management privilege.
 */
package com.torvodor.viewer.command.app;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.command.AppWindowCommandAdapter;
import com.torvodor.viewer.synth.ui.rulesengine.RuleManagementDialog;
import com.torvodor.viewer.util.StudyLocator;

import javax.swing.JFrame;
import javax.swing.JMenuItem;

public class LaunchRuleManager extends AppWindowCommandAdapter {

	public LaunchRuleManager() {
	
	}

	public void execute(Object theSource) {
		
		// Get viewerApp
		ImageViewerContainer viewerApp = findAppWindow(theSource).getOwner();
		StudyLocator aStudyLocator = viewerApp.getStudyLocator();

		JFrame frame = viewerApp.getCurrentFrame();

		String aServerURL=aStudyLocator.getServerURL();
		
		// Import and export are checked on their own, apart from the management privilege in
		// isAvailable, so the dialog can open with either, both or neither enabled.
		boolean aCanImport = PreferenceManager.getInstance().hasPrivilege("re.importrules"); 
		boolean aCanExport = PreferenceManager.getInstance().hasPrivilege("re.exportrules");
		
		RuleManagementDialog.showDialog(frame, aCanImport, aCanExport, aServerURL);
		
	}

	public JMenuItem[] getMenuItem(Object theSource) {
		JMenuItem[] menuItem = new JMenuItem[1];
		menuItem[0] = new JMenuItem("Manage Rules...");
		menuItem[0].addActionListener(createActionListenerWithSource(theSource));
		return menuItem;
	}
	
	
					
	/**
	 * @return true if the user has the privilege to access the Rule Manager
	 */
	public boolean isAvailable() {
		return PreferenceManager.getInstance().hasPrivilege("re.managerules");
	}
	
	
}
