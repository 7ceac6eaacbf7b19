/*
 * Starts the viewer launch service after a one-time environment setup. initializeLaunchService
 * refuses to run when another launch service process exists, then sets the installation directory,
 * default authenticator, URL handler factory and logging. In single-user mode one service listens
 * on the default port. Otherwise a monitor thread starts a master on the default port plus a
 * per-session service, then pings the master's Register path every two seconds, which also
 * registers this session's port, and restarts the master when it stops answering.
 */
package com.zennerel.pacs.viewer.launch.service;

import com.torvodor.util.TORVODOREnv;
import com.torvodor.util.AuthenticationAwareUrlStreamHandlerFactory;
import com.torvodor.util.DirectoryLocator;
import com.torvodor.util.MultisiteAuthenticator;
import com.torvodor.viewer.service.ViewerLogUtils;

import java.io.File;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class ViewerLaunchServiceMain {

	private static final Logger itsLogger = Logger.getLogger(ViewerLaunchServiceMain.class);

	public static boolean initializeLaunchService(){
		// The count includes this process, so more than one means another instance is already
		// running.
		if (TORVODOREnv.getUserProcessCount("aViewerLaunchService.exe") > 1){
			System.out.println("The viewer launch service is already running.");
			return false;
		}
		try {
			File currentInstallationDir = ViewerLaunchServiceUtils.getCurrentViewerInstallationFolder();
			DirectoryLocator.setDefaultApplicationInstallationDirectory(currentInstallationDir);
			DirectoryLocator.setApplicationInstallationDirectory(currentInstallationDir);
			// Use the multisite authenticator as the default authenticator.
			Authenticator.setDefault(MultisiteAuthenticator.getInstance());
			AuthenticationAwareUrlStreamHandlerFactory.install();
			ViewerLogUtils.initLogging(false, false, false, ViewerLogUtils.getLogFilePath("ViewerLaunchServiceLog"), "TorvodorViewer-log4j.xml", "Viewer Launch Service Log");
			itsLogger.info("Log4j was initialized successfully.");
			itsLogger.info("Native library directory: " + DirectoryLocator.getNativeLibraryDirectory());
			itsLogger.info("Working directory: " + System.getProperty("user.dir"));
		} catch (Exception e) {
			// Setup failures are only printed; the method still returns true and startup
			// continues.
			System.err.println("Failed to initialize the service: " + e.getMessage());
		}
		return true;
	}

	public static void main(String[] args) {

		if (!initializeLaunchService()){
			return;
		}	
		
		if (ViewerLaunchService.isSingleUserMode()){
			itsLogger.info("Start viewer launch service as single user mode.");
			ViewerLaunchService service = new ViewerLaunchService(ViewerLaunchService.getDefaultPort());
			service.start();
		}
		else{
			itsLogger.info("Start viewer launch service as multiple users mode.");
			ViewerLaunchServiceMonitor monitor = new ViewerLaunchServiceMonitor();
			new Thread(monitor).start();
		}
	}
	
	private static class ViewerLaunchServiceMonitor implements Runnable{

		@Override
		public void run() {
			itsLogger.info("ViewerLaunchServiceMonitor: monitor is started.");
			
			// A false start is treated as another master already running; the monitor goes on to
			// start its own service either way.
			ViewerLaunchServiceMaster masterService = new ViewerLaunchServiceMaster();
			if (masterService.start()){
				itsLogger.info("Master service is launched successfully.");
			}else{
				itsLogger.info("Faild to launch master service .");			
			}
			
			ViewerLaunchService service = new ViewerLaunchService();
			if (!service.start()){
				itsLogger.error("ViewerLaunchServiceMonitor: Could not start viewer launch service.");
				return;
			}
			
			URL pingURL = getPingURL(service);
			
			if (pingURL == null){
				itsLogger.error("ViewerLaunchServiceMonitor: Ping url is null, stop monitor.");
				return;
			}

			// Each ping reaches the Register handler with this session's ID and port, so a newly
			// started master learns the mapping within one cycle. The loop never exits; errors are
			// logged and interrupts ignored.
			while (true){
				try {
					boolean isMasterServiceRunning = pingMasterService(pingURL);
					if (!isMasterServiceRunning){
						itsLogger.info("The master service is not online, trying to start a master service.");
						//there may be a dead master. Shutdown it just in case.
						masterService.shutdown();
						if (masterService.start()){
							itsLogger.info("ViewerLaunchServiceMonitor: Master service is started successfully.");
						}else{
							itsLogger.info("ViewerLaunchServiceMonitor: Master service is already running.");			
						}
					}	
				} catch (Exception e) {
					itsLogger.error(e);
				}
				try {
					TimeUnit.SECONDS.sleep(2);
				} catch (InterruptedException e) {
				}
			}			
		}
		
		private boolean pingMasterService(URL pingURL){
			// Ping the master service; it is online if it answers with HTTP 200.
			ViewerLaunchServiceUtils.HttpResponseContent responseContent = ViewerLaunchServiceUtils.sendRequest(pingURL, 2000, false);
			if (responseContent != null && HttpURLConnection.HTTP_OK == responseContent.getResponseCode()){
				return true;
			} 
			return false;			
		}
	}
	
	private static URL getPingURL(ViewerLaunchService service){
		StringBuilder builder = new StringBuilder();
		// Example: session 42 on port 5001 gives the loopback host and default port followed by
		// /servlet/com.zennerel.ViewerLaunchService.Register?sessionId=42&port=5001, which the
		// registration handler reads as a register call.
		builder.append("http://")
			   .append(ViewerLaunchService.getLoopback()).append(":").append(ViewerLaunchService.getDefaultPort())
			   .append("/servlet/com.zennerel.ViewerLaunchService.Register")
			   .append("?sessionId=").append(service.getSessionId())
			   .append("&port=").append(service.getPort());
		try {
			return new URL(builder.toString());
		} catch (MalformedURLException e) {
			itsLogger.error("ViewerLaunchServiceMonitor: ", e);
		}
		// A null return makes the monitor stop before entering its loop.
		return null;
	}
	
}
