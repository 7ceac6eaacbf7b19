/*
 * Shows a patient's Patient Synopsis web page in an embedded Chromium browser, and on demand in a
 * full browser window run by the PSFullBrowser singleton. The constructor fetches server auth data
 * in a background worker and then loads the embedded browser. That auth data is cached in a static
 * field shared by every instance. Each load builds an encrypted URL off the event thread from the
 * auth data and the controller's query host and data, then loads it on the event thread. The
 * launch button opens the full browser and is disabled while it is open; updateBrowsers reloads
 * both browsers and enables the button again once the full browser is no longer launched.
 */
package com.torvodor.viewer.synth.patdashboard;

import com.torvodor.client.authentication.AuthData;
import com.torvodor.client.authentication.AuthManager;
import com.torvodor.client.authentication.ExternalAppParamController;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.Study;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.MonitorConfigurationInfo;
import com.torvodor.viewer.embeddedbrowser.ChromiumBrowser;
import com.torvodor.viewer.service.ViewerApplication;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.ExecutionException;

import javax.swing.JButton;
import javax.swing.SwingWorker;

import org.apache.log4j.Logger;

public class PatientSynopsis {
	
	private static final Logger itsLogger = Logger.getLogger(PatientSynopsis.class);
	private static final String APP_TYPE = "PatientSynopsis";
	private final String patientId;
    private ChromiumBrowser embeddedBrowser;
    private ChromiumBrowser fullBrowser;
	private final JButton fullPSLaunchBtn;
	private ExternalAppParamController eAppParamController;
	/**
	 * Static, so auth data fetched by one instance is reused by every later instance, and the
	 * server is queried only while this is still null.
	 */
	private static AuthData authData = null;
	
	public PatientSynopsis(Study study) throws Exception {
		this.patientId = study.getPatientID();
		eAppParamController = new ExternalAppParamController(study);
		// Width is 500 pixels and height is the largest monitor's height; the full browser is
		// created with the same size.
		embeddedBrowser = new ChromiumBrowser(500 , MonitorConfigurationInfo.getLargestMonitorSize().height);
		fullPSLaunchBtn = ExamTitlePanelWidgetFactory.getInstance().getPsButton("Launch Patient Synopsis");
		addButtonActionListener();
		getAuthData();
	}

	private void initEmbeddedBrowser() throws Exception {
		// A null or empty patient id stops the load with an exception, which the constructor
		// passes on to its caller.
		if(StringUtils.isNullOrEmpty(patientId)) {
			itsLogger.error("PatientId is missing; embedded browser might not be constructed for PatientSynopsis.");
			throw new Exception("PatienId is missing embedded browser might not be constructed for PatientSynopsis");
		} 
		loadEncrypedtUrl(embeddedBrowser);
		// If the full browser is already open, it is reloaded too, so both browsers show the same
		// patient.
		if(PSFullBrowser.getInstance().isFullBrowserLaunched()) 
			initFullBrowser();
	}

	private void addButtonActionListener() {
		fullPSLaunchBtn.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
			try {
				initFullBrowser();
			} catch (Exception exception) {
				itsLogger.error("Server Patient Synopsis Full-Browser can't initialize properly" + exception);
			}
			}
		});
	}
	
	private void initFullBrowser() throws Exception {
		// Created on the first launch and reused afterwards, so repeated launches reload one
		// browser.
		if(fullBrowser == null)
			fullBrowser = new ChromiumBrowser(500 , MonitorConfigurationInfo.getLargestMonitorSize().height);
		loadEncrypedtUrl(fullBrowser);
		PSFullBrowser.getInstance().loadBrowser(fullBrowser, fullPSLaunchBtn);
		// Stays disabled while the full browser is shown; updateBrowsers enables it again once
		// PSFullBrowser reports the full browser is no longer launched.
		fullPSLaunchBtn.setEnabled(false);
	}

	public void updateBrowsers() throws Exception {
		loadEncrypedtUrl(embeddedBrowser);
		if(PSFullBrowser.getInstance().isFullBrowserLaunched()) {
			initFullBrowser();
		} else if(!fullPSLaunchBtn.isEnabled())
			fullPSLaunchBtn.setEnabled(true);	
	}
	
	private String getPsUrl() throws Exception {
		// Needs cached auth data with a non-empty application-other value; without it no URL can
		// be built and an exception is thrown.
		if(authData != null && !StringUtils.isNullOrEmpty(authData.getApplicationOther())) {
			try {
				String queryData = eAppParamController.getUrlData(authData);
				String appRoot = eAppParamController.getQueryHost();
				if (appRoot == null) {
	                itsLogger.error("Failed to determine app url from Application Others.");
	                throw new Exception("Failed to determine app url from Application Others.");
	            }	
				// The result is the query host, then '?', then the encrypted argument string; for
				// example host H and arguments A give H?A.
				StringBuilder urlBuilder = new StringBuilder(appRoot).append("?");
				return  urlBuilder.append(AuthenticationUtils.getEncryptedUrlArguments(ViewerApplication.getServerRootURL(), appRoot, queryData, true)).toString();
			} catch (Exception e) {
				// Any failure inside the try, including the missing-host exception above, is
				// logged and rethrown wrapped in a new exception.
				itsLogger.error("Failed to construct url to embed Patient Synopsis within the application", e);
				throw new Exception("Failed to construct url to embed Patient Synopsis within the application " + e);
			}
		} else {
			itsLogger.error("Server config error: Other Data not configured on the server.");
			throw new Exception("Server config error: Other Data not configured on the server.");
		}
	}

	public ChromiumBrowser getEmbeddedBrowser() {
		return embeddedBrowser;
	}

	public JButton getFullPSLaunchBtn() {
		return fullPSLaunchBtn;
	}
	
	public static boolean canUserLaunchPS() {
		 // All three must hold: the launch privilege, the preference (false when unset) and the
		 // server-side configured flag.
		 if ( PreferenceManager.getInstance().hasPrivilege("vw.canlaunchpatientsynopsis") &&
				 PreferenceManager.getInstance().getPreferenceAsBoolean("showPatientSynopsisOnPR", false)) {
			 return isPatientSynopsisConfigured();
		} 
		return false;
	        
	}
	 
	public static boolean isPatientSynopsisConfigured() {
		return PreferenceManager.isPsConfigured;
	}
	
	/*
	 * Fetches the Patient Synopsis auth data in the background if it is not cached yet,
	 * then loads the embedded browser.
	 */ 
	private void getAuthData() throws Exception {
		// Only an instance created while the static cache is empty starts the background fetch;
		// later instances go straight to loading.
		if (authData == null) {
			SwingWorker<AuthData, Void> sw1 = new SwingWorker<AuthData, Void>() {
				@Override
				protected AuthData doInBackground() throws Exception {
					authData = AuthManager.getAuthData(ViewerApplication.getServerRootURL(), APP_TYPE, APP_TYPE);
	    			return authData;
				}
				
				protected void done() {
					try {
						// get() rethrows any failure from doInBackground as an ExecutionException,
						// which the catch below logs.
						authData = get();
						if(authData == null || StringUtils.isNullOrEmpty(authData.getApplicationOther())) {
							throw new Exception("Server config error: Other Data not configured on the server");
						}
						// Runs on the event thread after the fetch has finished, so this load sees
						// the fetched auth data.
						initEmbeddedBrowser();
					} catch (Exception exception) {
						itsLogger.error("Server config error: Other Data not configured on the server." + exception);
					} 
				}
			};
			sw1.execute();
		}
		// Runs at once without waiting for the worker. If the auth data is not cached yet, the URL
		// worker's getPsUrl throws and its done() logs the failure, and the load after the fetch
		// supplies the page.
		initEmbeddedBrowser();
	}
	
	private void loadEncrypedtUrl(ChromiumBrowser browser) {
		// A null browser is skipped without any load.
		if(browser != null) {
			SwingWorker<String, Void>  aWorker = new SwingWorker<String, Void> (){

				@Override
				protected String doInBackground() throws Exception {
					// getPsUrl runs off the event thread; its exceptions reach done() as an
					// ExecutionException.
					String browserUrl = getPsUrl();
					return browserUrl;
				}
				
				protected void done() {
					try {
						String browserUrl = get();
						// done() runs on the event thread, so the browser is updated from the
						// Swing thread.
						browser.loadUrl(browserUrl);
						browser.revalidate();
					} catch (InterruptedException | ExecutionException exception) {
						itsLogger.error("Could not encrypt the URL" + exception);
					}
				}
			};
				aWorker.execute();
		}	
	}

}
