/*
 * Entry point for launching an external OrthoLink application for a study. It looks up the
 * registered application data for the host, checks that an application name is configured, and
 * sends OrthoCase names on to OrthoCaseController. Any other name produces an error dialog.
 */
package com.torvodor.viewer.integration.ortholink;

import com.torvodor.client.authentication.AuthData;
import com.torvodor.client.authentication.AuthManager;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.integration.ortholink.orthocase.OrthoCaseController;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;

import java.awt.Frame;

import javax.swing.JOptionPane;

public class OrthoLinkController {
	public static final String ORTHO_LINK_APP_CODE = "OrthoLink";
	public static final String ORTHO_CASE_NAME = "OrthoCase";

	public static void OrthoLinkEntry(Frame frame, String hostURL, String theStudyInstanceUID) {
		String errorMsg = null;
		AuthData authData = getAuthData(hostURL);
		if (verifyConfiguration(authData, frame)) {
			String appName = authData.getApplicationName();
			if (StringUtils.isNullOrEmpty(appName) || appName.equalsIgnoreCase("Not Defined")) {
				errorMsg = "Non-launchable OrthoLink application: " + appName + "\n";
			} else if (appName.startsWith(ORTHO_CASE_NAME)) {
				OrthoCaseController.launchOrthoCase(frame, hostURL, theStudyInstanceUID, authData);
			} else {
				errorMsg = "Unsupported OrthoLink Application: " + appName + "\n";
			}
			if (errorMsg != null) {
				showSynthMessage(frame, errorMsg, "OrthoLink Error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Shows an error dialog and returns false when no application is registered, or when its name
	 * is null, empty or "Not Defined" in any letter case. Otherwise it returns true without
	 * showing anything.
	 */
	public static boolean verifyConfiguration(AuthData authData, Frame frame) {
		boolean res = true;
		if (authData == null) {
			showSynthMessage(frame, "OrthoLink Application not registered\n",
					"OrthoLink Error", JOptionPane.ERROR_MESSAGE);
			res = false;
		} else if (StringUtils.isNullOrEmpty(authData.getApplicationName()) ||
				authData.getApplicationName().equalsIgnoreCase("Not Defined")) {
			showSynthMessage(frame, "OrthoLink Application is not configured\n",
					"OrthoLink Error", JOptionPane.ERROR_MESSAGE);
			res = false;
		}
		return res;
	}

	private static AuthData getAuthData(String hostURL) {
		// The same app code is passed as both the second and the third argument.
		return AuthManager.getAuthData(hostURL, ORTHO_LINK_APP_CODE, ORTHO_LINK_APP_CODE);
	}

	/**
	 * The Synth look and feel applies only while this message is open. showMessageDialog blocks
	 * until the user closes it, so the reset runs after the dialog is dismissed.
	 */
	private static void showSynthMessage(Frame f, String txt, String title, int type){
		LookAndFeelManager.setSynthLookAndFeel();
		JOptionPane.showMessageDialog(f, txt, title, type);
		LookAndFeelManager.resetSystemLookAndFeel();
	}

}
