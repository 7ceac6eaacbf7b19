/*
 * Launches OrthoCase for a study by sending an HTTP GET built from ExternalAppParamController's
 * query host and URL data. When no response comes back, it opens a troubleshooting page in the
 * system browser. Otherwise it shows a short "please wait" dialog. A configuration error from the
 * controller, or the message of any exception, is then shown in an error dialog.
 */
package com.torvodor.viewer.integration.ortholink.orthocase;

import com.torvodor.client.authentication.AuthData;
import com.torvodor.client.authentication.ExternalAppParamController;
import com.torvodor.client.utilities.HttpMessage;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.command.study.OrthoLink;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;

import java.awt.Desktop;
import java.awt.Frame;
import java.net.URI;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

public class OrthoCaseController {
	/**
	 * Log entries go under the OrthoLink class's logger category.
	 */
	private static Logger logger = Logger.getLogger(OrthoLink.class);
	
	public static void launchOrthoCase(Frame frame, String hostURL, String theStudyInstanceUID, AuthData authData) {
		String errorMsg = null;
		try {
			ExternalAppParamController eAppParamContorller = 
					new ExternalAppParamController(hostURL, theStudyInstanceUID);
			String queryData = eAppParamContorller.getUrlData(authData);
			// The query data is appended directly to the query host with no separator added, so it
			// must carry its own leading path or "?".
			HttpMessage.HTTPReturn response = HttpMessage.sendGETMessage(eAppParamContorller.getQueryHost() + queryData);
			if (response == null) {
				StringBuilder aTroubleShootingPageURL = new StringBuilder(eAppParamContorller.getiCAScheme());
				aTroubleShootingPageURL.append("://")
				.append(eAppParamContorller.getiCAServerHost())
				.append("/TemplatesDistribution/OrthoCase/launch_page.htm");
				showTroubleShootingPage(aTroubleShootingPageURL.toString());
			} else {
				JOptionPane optionPane = new JOptionPane("Launching OrthoCase, please wait.");
				final String title = "OrthoCase launching";
				LookAndFeelManager.setSynthLookAndFeel();
				final JDialog dialog = optionPane.createDialog(frame, title);
				// The dialog from createDialog is modal, so setVisible(true) blocks. The scheduled
				// task hides it after 2 seconds, which releases that call, and shutdownNow then
				// ends the scheduler's single thread.
				final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
		        scheduler.schedule(
		        		() -> {
		        			dialog.setVisible(false);
		        			scheduler.shutdownNow();
		        		}, 2, TimeUnit.SECONDS);
		        dialog.pack();
		        dialog.setAlwaysOnTop(false);
		        dialog.setVisible(true);
		        LookAndFeelManager.resetSystemLookAndFeel();
			}
			// Checked on both paths, so a config error is reported after the wait dialog or the
			// browser page.
			if (!StringUtils.isNullOrEmpty(eAppParamContorller.getConfigError())) {
				errorMsg = eAppParamContorller.getConfigError();
			}
		} catch (Exception e) {
			logger.error(e.getMessage());
			errorMsg = e.getMessage();
		}
		// If the caught exception had a null message, errorMsg stays null and no dialog appears.
		if (errorMsg != null) {
			LookAndFeelManager.setSynthLookAndFeel();
			JOptionPane.showMessageDialog(frame, errorMsg, "OrthoCase", JOptionPane.ERROR_MESSAGE);
			LookAndFeelManager.resetSystemLookAndFeel();
		}
	}
	
	private static void showTroubleShootingPage(final String theURL)
	{
		final java.awt.Desktop aDesktop = java.awt.Desktop.getDesktop();
		// When browsing is unsupported, the user sees nothing and the failure is only logged.
		if (aDesktop.isSupported(Desktop.Action.BROWSE)) {
			try {
				URI aURI = new URI(theURL);
				aDesktop.browse(aURI);
			}
			catch (Exception anException) {
				logger.error("Exception occured while displaying the trouble shooting page", anException);
			}
		} else {
			logger.error("Current platform doesn't support browse action");
		}
	}
}
