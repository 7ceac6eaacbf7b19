package com.zennerel.pacs.viewer.launch.service;

import com.torvodor.util.TORVODOREnv;
import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.util.AuthenticationAwareUrlStreamHandlerFactory;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.util.StringUtils;
import com.torvodor.util.SymmetricKeyProcesses;
import com.torvodor.util.URLEncoderUTF8;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.service.ViewerLaunchConstants;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.security.auth.module.NTSystem;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;

import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;
import javax.swing.JFrame;
import javax.swing.ProgressMonitor;
import javax.swing.ProgressMonitorInputStream;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Local HTTP service that installs a missing viewer version from the server and then launches it.
 * Settings read once per class load apply to every instance.
 */
public class ViewerLaunchService implements ViewerLaunchConstants {
	public static final String VIEWER_LAUNCH_SERVICE_LOCAL_CONTEXT = "/servlet/com.torvodor.embeddedviewer.localhost";

	public static final String VIEWER_LAUNCH_SERVICE_SERVER_CONTEXT = "/servlet/com.torvodor.servlet.integration.ViewerLaunchServiceServlet";

	static final String VIEWER_LAUNCH_SERVICE_SERVLET_CONTEXT = "/servlet/com.torvodor.security.EmbeddedViewerServlet";

	static final String VIEWER_LAUNCH_SERVICE_JCE_SERVLET_CONTEXT = "/servlet/com.torvodor.security.EmbeddedViewerServletJCE";

	static final String VIEWER_LAUNCH_SERVICE_GATEWAY_CONTEXT = "/servlet/com.torvodor.servlet.integration.EmbeddedGateway";

	static final String VIEWER_LAUNCH_SERVICE_REGISTER_CONTEXT = "/servlet/com.zennerel.ViewerLaunchService.Register";

	static final String DEFAULT_LOG_FILE_NAME = "ViewerLaunchServiceLog";

	static final String DEFAULT_LOG_FILE_TITLE = "Viewer Launch Service Log";

	// The lowest supported viewer version.
	private static final String MINIMUM_SUPPORTED_VERSION = "7.2.0.0";

	// The viewer installation package downloading path on the backend server.
	private static final String VIEWER_MSI_DOWNLOAD_PATH = "/download";

	// The viewer installation package file name format. %s is the version of viewer.
	private static final String VIEWER_MSI_FILE_NAME_WITH_VERSION = "Merge PACS Viewer Software_%s.msi";

	// The temporate file path for downloaded viewer installer
	private static final String VIEWER_MSI_FILE_TEMP_NAME = "Merge PACS Viewer Software.%s.tmp";

	// The viewer installation log file name.
	private static final String VIEWER_INSTALL_LOG_FILE_NAME = "installLog.txt";

	/*
	 * This property is used to determine whether the viewer launch service handles operation from multiple users (one viewer for each user) or a single user (only
	 * one viewer is launched no matter which user is logged on.)
	 */
	private static final String SERVICE_MODE_PROPERTY = "com.zennerel.pacs.viewer.launch.service.mode";

	// The value of the backend server mode property when the service is running in single user mode.
	private static final String SERVICE_MODE_PROPERTY_SINGLE_USER_VALUE = "singleuser";

	// The value of the backend server mode property when the service is running in multiple users mode. This the default mode.
	private static final String SERVICE_MODE_PROPERTY_MULTIPLE_USERS_VALUE = "  multipleusers";

	private static final Logger itsLogger = Logger.getLogger(ViewerLaunchService.class);

	// The port and loop back address on the which the viewer launch service will listen.
	private static int itsDefaultPort = 12001;

	private static String itsLoopbackAddress = "127.0.0.1";

	// True if this backend server is working as single user model. False otherwise.
	private static boolean itsSingleUserMode = false;

	private ReentrantLock itsViewerInstallLock = new ReentrantLock();

	private HttpServer itsServer = null;

	private final ViewerLaunchServiceHelper itsLaunchHelper;

	// The port the viewer launch service is listening.
	private int itsPort = 0;

	// The session id for the current viewer launch service.
	private final long itsSessionId;

	// This map caches the locations of all viewer installations. The key is the viewer version. the value is the location of the viewer.
	// This map should be used only if the key is available in the map. Otherwise, it should be refreshed.
	private Map<String, String> viewerLocationCache = null;

	private final ExecutorService executorService = Executors.newSingleThreadExecutor();

	// Reads the port, loopback address and service mode from the viewer configuration file.
	static {
		File installationDir = ViewerLaunchServiceUtils.getCurrentViewerInstallationFolder();
		File configFile = new File(installationDir.getAbsolutePath(), ViewerLaunchServiceUtils.VIEWER_CONFIGURATION_FILE_RELATIVE_PATH);
		if (configFile.exists()) {
			FileInputStream fis = null;
			try {
				Properties properties = new Properties();
				fis = new FileInputStream(configFile);
				properties.load(fis);
				itsDefaultPort = Integer.valueOf(properties.getProperty("com.zennerel.pacs.viewer.launch.service.port", "12001"));
				itsLoopbackAddress = properties.getProperty("com.zennerel.pacs.viewer.launch.service.loopback", "127.0.0.1");
				String mode = properties.getProperty(SERVICE_MODE_PROPERTY, SERVICE_MODE_PROPERTY_MULTIPLE_USERS_VALUE);
				// Only the exact text "singleuser", ignoring case, turns on single user mode. Any
				// other value, or no value, means multiple users.
				itsSingleUserMode = SERVICE_MODE_PROPERTY_SINGLE_USER_VALUE.equalsIgnoreCase(mode);
				itsLogger.info("Default port: " + itsDefaultPort + "; Loopback Address: " + itsLoopbackAddress + "; Service Model: "
						+ (itsSingleUserMode ? "single user" : "multiple users"));
			} catch (IOException ioe) {
				itsLogger.error("Failed to read configuration file: ", ioe);
			} catch (NumberFormatException nfe) {
				itsLogger.error("Port property is not a number: ", nfe);
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException ioe) {

					}
				}
			}
		} else {
			itsLogger.error("ViewerLaunchService configuration file does not exist: " + configFile.getAbsolutePath());
		}
	}

	/**
	 * A port of 0 makes start() bind to a system-assigned free port and record it in itsPort.
	 */
	ViewerLaunchService(int port) {
		this();
		itsPort = port;
	}

	ViewerLaunchService() {
		itsLaunchHelper = new ViewerLaunchServiceHelper();
		itsSessionId = TORVODOREnv.getWSessionID();
	}

	static boolean isSingleUserMode() {
		return itsSingleUserMode;
	}

	static int getDefaultPort() {
		return itsDefaultPort;
	}

	static String getLoopback() {
		return itsLoopbackAddress;
	}

	int getPort() {
		return itsPort;
	}

	long getSessionId() {
		return itsSessionId;
	}

	public void shutdown() {
		itsLogger.info("Viewer launch service is shutting down.");
		if (itsServer != null) {
			// The delay of 0 stops the server without waiting for exchanges in progress.
			itsServer.stop(0);
			itsServer = null;
		}
	}

	public boolean start() {
		try {
			// A backlog of 0 means the system default queue length.
			itsServer = HttpServer.create(new InetSocketAddress(itsLoopbackAddress, itsPort), 0);
			if (itsPort == 0) {
				// Get the port after it is assigned
				itsPort = itsServer.getAddress().getPort();
			}
			itsLogger.info("Viewer launch service started on port " + itsPort + " for user session: " + itsSessionId);
		} catch (BindException be) {
			itsLogger.error(String.format("Failed to start viewer launch service. The port %d is already used.", itsPort));
			return false;
		} catch (IOException ioe) {
			itsLogger.error("Failed to start viewer launch service: ", ioe);
			return false;
		}
		// Contexts must be registered before itsServer.start(). The JCE, plain and gateway servlet
		// paths all share one handler instance.
		Map<String, HttpHandler> contextMap = createServerContextMap();
		Set<Map.Entry<String, HttpHandler>> entrySet = contextMap.entrySet();
		for (Map.Entry<String, HttpHandler> entry : entrySet) {
			itsServer.createContext(entry.getKey(), entry.getValue());
		}

		// This specifies how connections are handled. This is the simplest way - using the cached thread pool.
		itsServer.setExecutor(Executors.newCachedThreadPool());

		// Start the service
		itsServer.start();

		return true;
	}

	Map<String, HttpHandler> createServerContextMap() {
		Map<String, HttpHandler> serverContextMap = new HashMap<String, HttpHandler>();
		ViewerLaunchServiceEmbeddedViewerJCEHandler jceHandler = new ViewerLaunchServiceEmbeddedViewerJCEHandler(this);
		serverContextMap.put(VIEWER_LAUNCH_SERVICE_JCE_SERVLET_CONTEXT, jceHandler);
		serverContextMap.put(VIEWER_LAUNCH_SERVICE_SERVLET_CONTEXT, jceHandler);
		serverContextMap.put(VIEWER_LAUNCH_SERVICE_GATEWAY_CONTEXT, jceHandler);
		serverContextMap.put(VIEWER_LAUNCH_SERVICE_SERVER_CONTEXT, new ViewerLaunchServiceServerHandler(this));
		serverContextMap.put(VIEWER_LAUNCH_SERVICE_LOCAL_CONTEXT, new ViewerLaunchServiceLocalHandler(this));
		return serverContextMap;
	}


	private static void initUITheme(Map<String, String> parameters) {

		// For a CD launch, the light UI and ortho splash flags from the request are replaced by
		// the ortho profile of the local study directory.
		boolean isViewerLaunchedFromCD = Boolean.parseBoolean(parameters.get("ViewerLaunchedFromCD"));
		String aLocalStudyDirectory = parameters.get("-PlocalStudyDirectory");
		boolean useLightUI = "true".equalsIgnoreCase(parameters.get("-PlightUI"));
		boolean orthoSplashScreen = "true".equalsIgnoreCase(parameters.get("-PorthoSplashScreen"));
		if (isViewerLaunchedFromCD) {
			orthoSplashScreen = ViewerApplication.isCDInOrthoProfile(aLocalStudyDirectory);
			useLightUI = orthoSplashScreen;
		}
		LookAndFeelManager.initLookAndFeel(useLightUI);
	}

	private static boolean isFromDesktop(Map<String, String> parameters){
		String isFromDesktop = parameters.get("launchedFromLocalApp");
		if ("true".equalsIgnoreCase(isFromDesktop)){
			return true;
		} else {
			return false;
		}
	}

	/**
	 * <p>
	 * This is the method that starts the viewer.
	 * </p>
	 *
	 * @param parameters
	 *            hash table of parameters
	 * @param exchg
	 *            The http exchage
	 * @throws ViewerLaunchServiceException
	 */
	protected void startViewer(final Map<String, String> parameters, final HttpExchange exchg) throws ViewerLaunchServiceException {

        String viewerVersion = parameters.get("viewerVersionOnServer");
        if (ViewerLaunchServiceUtils.compareVersions(viewerVersion, MINIMUM_SUPPORTED_VERSION) < 0) {
            throw new ViewerLaunchServiceException(String.format(
                    "The viewer version on the server is %s. The viewer launch service does not support viewer version lower than %s.", viewerVersion,
                    MINIMUM_SUPPORTED_VERSION));
        }

        String serverURL = ViewerLaunchServiceUtils.getServerURL(parameters);
        itsLogger.info("Enter StartViewer(), serverURL = " + serverURL);

        // The cache is reloaded only when the requested version is not already in it. Known
        // versions are served without scanning the installations.
        if (viewerLocationCache == null || !viewerLocationCache.containsKey(viewerVersion)) {
            itsLogger.info("Refreshing viewer location cache.");
            viewerLocationCache = ViewerLaunchServiceUtils.getViewerInstallations();
        }

        String viewerLocation = viewerLocationCache.get(viewerVersion);

        if (StringUtils.isNullOrEmpty(viewerLocation)) {
            // Viewer version does not exist. Install it.
            itsLogger.info(String.format("Viewer %s has not been installed", viewerVersion));

            if (StringUtils.isNullOrEmpty(serverURL)) {
                String msg = "The server URL is empty.";
                itsLogger.error(msg);
                throw new ViewerLaunchServiceException(msg);
            }

            boolean isFromDesktop = isFromDesktop(parameters);
            // A desktop launch sends its progress messages with a null destination instead of the
            // server URL.
            String messageDestination = isFromDesktop ? null : serverURL;

            // The lock is not waited for. A second request arriving during an install is told to
            // retry and returns without launching. The finally below unlocks only on a path where
            // tryLock succeeded.
            if (!itsViewerInstallLock.tryLock()) {
                ViewerLaunchServiceUtils.sendResponseMessage(messageDestination, false,
                        String.format("Another request is installing viewer from server %s. Please try again later.", serverURL), exchg);
                return;
            }
            try {
                ViewerLaunchServiceUtils.sendResponseMessage(messageDestination, false,
                        String.format("Installing viewer from server %s.", serverURL), exchg);
                itsLogger.info("Start installing viewer");
                initUITheme(parameters);
                installViewer(serverURL, parameters.get("viewerVersionOnServer"), ViewerLaunchServiceUtils.getCookie(parameters), isFromDesktop,
                        getOriginalURLString(parameters, exchg));
                itsLogger.info("Finished installing viewer");
            } catch (Exception e) {
                itsLogger.error("Failed to install viewer: ", e);
                // An install failure is shown to the user and ends the request; it is not thrown
                // back to the HTTP handler.
                ViewerLaunchServiceUtils.showErrorMessage(e.getMessage(), false);
                return;
            } finally {
                itsViewerInstallLock.unlock();
            }

            // Refresh viewer cache
            viewerLocationCache = ViewerLaunchServiceUtils.getViewerInstallations();
            viewerLocation = viewerLocationCache.get(viewerVersion);
            if (StringUtils.isNullOrEmpty(viewerLocation)) {
                String msg = String.format("Failed to install viewer %s.", viewerVersion);
                itsLogger.warn(msg);
                ViewerLaunchServiceUtils.showErrorMessage(msg, false);
                return;
            } else {
                itsLogger.info(String.format("Viewer %s installed: %s", viewerVersion, viewerLocation));
            }
        } else {
            itsLogger.info(String.format("Found viewer %s: %s", viewerVersion, viewerLocation));
        }

        parameters.put("viewerLocation", viewerLocation);

        itsLogger.info("Going to start viewer.");
        // The single-thread executor runs one launch at a time. Requests queued behind a slow
        // launch count against their own 60 second wait.
        Future<Boolean> future = executorService.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() throws ViewerLaunchServiceException {
                startViewerInternal(parameters, exchg);
                return true;
            }
        });

        try {
            // Wait for launch to finish.
            itsLogger.info("Wait for viewer launch to finish.");
            future.get(60, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            // cancel(true) interrupts the launch thread if it is still running, so a timed-out
            // request does not keep the launch going.
            future.cancel(true);
            String msg = "Viewer launch service is busy, please try again later.";
            itsLogger.warn(msg);
            throw new ViewerLaunchServiceException(msg);
        } catch (InterruptedException e) {
            // This should not happen.
            String msg = "Viewer launch is interrupted, please try again later!";
            itsLogger.warn(msg);
            throw new ViewerLaunchServiceException(msg);
        } catch (ExecutionException e) {
            // Re-throws the viewer launch service exception if it happwns
            Throwable throwable = e.getCause();
            // The launch's own exception is rethrown unchanged so its message reaches the caller.
            // Other causes are wrapped.
            if (throwable instanceof ViewerLaunchServiceException) {
                throw (ViewerLaunchServiceException) throwable;
            } else {
                throw new ViewerLaunchServiceException(throwable);
            }
        } finally {
            itsLogger.info("Exit StartViewer(), serverURL = " + serverURL);
        }
	}

	/**
	 *
	 * @param parameters
	 * @param exchg
	 * @throws ViewerLaunchServiceException
	 */
	private synchronized void startViewerInternal(final Map<String, String> parameters, final HttpExchange exchg) throws ViewerLaunchServiceException {
		itsLogger.info("Enter StartViewerInternal()");
		ViewerLaunchServiceUtils.sendResponseMessage(ViewerLaunchServiceUtils.getServerURL(parameters), false, "Launching viewer...", exchg);
		itsLaunchHelper.start(parameters);
		itsLogger.info("Exit StartViewerInternal()");
	}

	/**
	 * Build orignial url string
	 *
	 * @param parameters
	 *            query parameters
	 * @return original url string
	 */
	private static String getOriginalURLString(Map<String, String> parameters, HttpExchange exchg) {
		StringBuilder builder = new StringBuilder();
		String uriPath = exchg.getRequestURI().getPath();
		if (!VIEWER_LAUNCH_SERVICE_LOCAL_CONTEXT.equals(uriPath) && !VIEWER_LAUNCH_SERVICE_SERVER_CONTEXT.equals(uriPath)) {
			// Add the server URL to path if the request does not come from the server.
			builder.append(ViewerLaunchServiceUtils.getServerURL(parameters));
			builder.append(uriPath).append("?");
			String auth2 = parameters.get("auth2");
			if (StringUtils.isNullOrEmpty(auth2)) {
				itsLogger.error("The original auth is missing.");
				// An empty result means installViewer adds no LaunchURL property to the installer
				// command.
				return "";
			}
			builder.append("auth=").append(URLEncoderUTF8.encode(auth2));
			String iv2 = parameters.get("iv2");
			if (!StringUtils.isNullOrEmpty(iv2)) {
				builder.append("&iv=").append(URLEncoderUTF8.encode(iv2));
			}
		} else {
			builder.append("http://").append(ViewerLaunchService.getLoopback()).append(":").append(ViewerLaunchService.getDefaultPort()).append(exchg.getRequestURI().toString());
		}
		return builder.toString();
	}

	/**
	 * Install MSI
	 *
	 * @throws ViewerLaunchServiceException
	 */
	private void installViewer(String serverURL, String viewerVersionOnServer, String cookie, boolean isFromDesktop, String launchURL)
			throws ViewerLaunchServiceException {

		if (StringUtils.isNullOrEmpty(serverURL)) {
			throw new ViewerLaunchServiceException("Could not download viewer installer: The server url is not set.");
		}
		File tempFolder = null;
		try {
			tempFolder = TorvodorApplicationDirectoryLocator.getUserSpecificLocalTempPathFile();
		} catch (FileNotFoundException e) {
			throw new ViewerLaunchServiceException("Could not download viewer installer: The temp folder does not exist.");
		}
		String msiFileName = String.format(VIEWER_MSI_FILE_NAME_WITH_VERSION, viewerVersionOnServer);
		File msiFile = new File(tempFolder.getAbsolutePath() + File.separator + msiFileName);
		// The temporary name carries the current millisecond clock. The final MSI name exists only
		// after the download has been checked and renamed.
		String saveFilePath = tempFolder.getAbsolutePath() + File.separator + String.format(VIEWER_MSI_FILE_TEMP_NAME, System.currentTimeMillis());
		File savedFile = new File(saveFilePath);
		int contentLength = -1;

		// Delete the old MSI file. Throw if it failed to delete the existing installer package file
		if (msiFile.exists() && !msiFile.delete()) {
			throw new ViewerLaunchServiceException(String.format("Could not delete the old installer file %s", msiFile.getAbsolutePath()));
		}

		// The backend server uses SymmetricKeyProcess.encode to encode the Path for the downloading path. If there is % or other characters in the file name,
		// it may cause some issue.
		String encodedMSIFileName = SymmetricKeyProcesses.encode(msiFileName).replace("+", "%20");

		URL url = null;
		URL downloadUrl = null;

		try {
			url = new URL(serverURL);
		} catch (MalformedURLException e) {
			throw new ViewerLaunchServiceException(String.format("Could not download viewer installer: %s is not a valid url", serverURL));
		}

		try {
			downloadUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), VIEWER_MSI_DOWNLOAD_PATH + "/" + encodedMSIFileName);
		} catch (MalformedURLException e) {
			String urlString = url.getProtocol() + "://" + url.getHost() + ":" + url.getPort() + "/" + VIEWER_MSI_DOWNLOAD_PATH + "/" + encodedMSIFileName;
			throw new ViewerLaunchServiceException(String.format("Could not download viewer installer: %s is not a valid url", urlString));
		}

		// add a retry, with clean up of messages..
		int downloadRetry = 0;
		HttpURLConnection httpConn = null;
		int responseCode = -1;
		// At most 3 download attempts. A non-200 response, a connect timeout or an unusable
		// content type ends the install at once; only a failure while reading the body is retried.
		while (downloadRetry < 3) {
			downloadRetry++;
			// Reconnect without counting a retry after an authentication challenge has been handled
			while (true) {
				try {
					httpConn = (HttpURLConnection) downloadUrl.openConnection();
					if (!StringUtils.isNullOrEmpty(cookie)) {
						httpConn.addRequestProperty("Cookie", AuthenticationUtils.COOKIE_PREFIX + cookie);
					}
					responseCode = httpConn.getResponseCode();
				} catch (SocketTimeoutException e) {
					throw new ViewerLaunchServiceException(String.format("Could not download viewer installer: Timeout when tried to connect to the server %s.", serverURL));
				} catch (IOException e) {
					// keep the information message the same, but log with the details
					String msg = "Could not download viewer installer.";
					itsLogger.warn(msg + e.getMessage());
					// look for the special proxy message, clear it, and try again. If it is not the proxy-special, throw a normal exception
					if (AuthenticationAwareUrlStreamHandlerFactory.handleAuthenticationException(e, url.getHost())) {
						continue;
					} else {
				       throw new ViewerLaunchServiceException(msg, e);
					}
				}
				break;
			}

			if (responseCode != HttpURLConnection.HTTP_OK) {
				throw new ViewerLaunchServiceException("Could not download viewer installer: HTTP response code " + responseCode);
			}

			contentLength = httpConn.getContentLength();
			String contentTypeString = httpConn.getContentType();
			// A missing or non-"application" content type, such as "text/html" from an error or
			// login page, is treated as no installer being available.
			if (StringUtils.isNullOrEmpty(contentTypeString)) {
				throw new ViewerLaunchServiceException("Could not download viewer installer: The viewer MSI installer file either does not exist on the server or it is not accessible.");
			}

			ContentType contentType;
			try {
				contentType = new ContentType(contentTypeString);
			} catch (ParseException e) {
				throw new ViewerLaunchServiceException("Could not download viewer installer: The viewer MSI installer file either does not exist on the server or it is not accessible.");
			}

			// Should be requesting MSI which is an application app
			if (!"application".equalsIgnoreCase(contentType.getPrimaryType())) {
				throw new ViewerLaunchServiceException("Could not download viewer installer: The viewer MSI installer file either does not exist on the server or it is not accessible.");
			}

			ProgressMonitorInputStream progressMonitorInputStream = null;
			ProgressMonitor progress = null;
			boolean needToDeleteSavedFile = false;
			// The temporary file is opened without append, so each retry rewrites it from the
			// start.
			try (OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(saveFilePath),2048);) {

				try (InputStream inputStream = new BufferedInputStream(httpConn.getInputStream(),2048);) {
					String msg = String.format("Downloading %s from %s.", msiFileName, downloadUrl.getHost());
					itsLogger.info(msg);

					//show progress monitor above other windows
					JFrame jFrame= new JFrame();
					jFrame.setAlwaysOnTop(true);
					progressMonitorInputStream = new ProgressMonitorInputStream(jFrame, msg, httpConn.getInputStream());
					progress = progressMonitorInputStream.getProgressMonitor();
					// The progress dialog pops up almost at once. Its range runs from 0 to the
					// Content-Length, which is -1 when the server does not send one.
					progress.setMillisToDecideToPopup(1);
					progress.setMillisToPopup(1);
					progress.setMinimum(0);
					progress.setMaximum(contentLength);
					int bytesRead = -1;
					byte[] buffer = new byte[2048];
					while ((bytesRead = progressMonitorInputStream.read(buffer)) != -1) {
						outputStream.write(buffer, 0, bytesRead);
					}
				}
			} catch (IOException e) {
				// Cancelling in the progress dialog makes the read fail. The partial file is
				// removed and the method returns without installing.
				if (progress != null && progress.isCanceled()) {
					needToDeleteSavedFile = true;
					itsLogger.warn("Viewer installer downloading was canceled.");
					return;
				}
				if (downloadRetry == 3) { // something not working.. too many retries...
					needToDeleteSavedFile = true;
					throw new ViewerLaunchServiceException("Failed to download viewer installer.");
				}
				continue;
			} finally {
				// it is important to close the monitor input stream, so that the dialog box is closed *AND* that the garbage collection is happening..
				try {
					if (progressMonitorInputStream != null) {
						// The monitor owns a Swing dialog, so closing it is done on the event
						// dispatch thread.
						if (SwingUtilities.isEventDispatchThread()) {
							progressMonitorInputStream.close();
						} else {
							try {
								SwingUtilities.invokeAndWait(new ViewerLaunchService.CloseProgressMonitorRunnable(progressMonitorInputStream));
							} catch (InvocationTargetException | InterruptedException e2) {
								// ignore error in cleanup
							}
						}
					}
				} catch (IOException e) {
					// ignore error in cleanup
				}
				if (httpConn != null) {
					httpConn.disconnect();
				}
				if (needToDeleteSavedFile) {
					savedFile.delete();
				}
			}

			// If we got this far, we are complete
			break;
		}

		long fileSize = savedFile.length();
		// getContentLength() is -1 when the length is unknown or too large for an int. A file
		// length never equals -1, so such downloads always fail here, as do truncated ones.
		if (savedFile.exists() && contentLength == fileSize) {
			if (!savedFile.renameTo(msiFile)) {
				throw new ViewerLaunchServiceException(String.format("Failed to save viewer installer to %s.", msiFile.getAbsolutePath()));
			}
			try{
				// The signature is checked after the rename and before msiexec runs. A package
				// that fails the check is never executed.
				TORVODOREnv.verifyExecutableSignature(msiFile.getAbsolutePath(), "Example Vendor Corp");
			}
			catch (Exception ex){
				itsLogger.error("MSI signature verification failed.", ex);
				throw new ViewerLaunchServiceException("The integrity of the installation package could not be verified");
			}
			itsLogger.info("MSI installer package signature verified");
		} else {
			// It failed to download the viewer installer
			throw new ViewerLaunchServiceException("Failed to download viewer installer.");
		}

		File logFile = null;

		// Save the Viewer installation log to the following location. If it failed to get the Log file directory, save the log to the
		// current working directory
		try {
			logFile = new File(TorvodorApplicationDirectoryLocator.getLogPathFile().getAbsolutePath(), VIEWER_INSTALL_LOG_FILE_NAME);
		} catch (FileNotFoundException e) {
			itsLogger.warn("Log file directory does not exist: ", e);
			logFile = new File(VIEWER_INSTALL_LOG_FILE_NAME);
		}

		// Check if is admin and choose install location
		String userFragment = null;
		// MSIINSTALLPERUSER=1 with ALLUSERS=2 asks Windows Installer for a per-user install.
		// ALLUSERS=1 asks for a per-machine install.
		if (!isUserAdmin()) {
			itsLogger.info("non-admin user, viewer will be installed in user appdata directory.");
			userFragment = "MSIINSTALLPERUSER=1 ALLUSERS=2";

		} else {
			itsLogger.info("user is in admin group, viewer installation location will be determined by previous latest viewer's location.");
			userFragment = "ALLUSERS=1";
		}

		// The value is wrapped in double quotes with inner quotes doubled, so a URL with spaces or
		// quotes stays one property value.
		String launchURLParameter = StringUtils.isNullOrEmpty(launchURL) ? "" : "LaunchURL=\"" + quoteMsiPropertyValue(launchURL) +"\"";

		// Installer command line
		String aInstallerCommand = String.format("msiexec /package \"%s\" %s /lvx \"%s\" /passive %s", msiFile.getAbsolutePath(), userFragment, logFile.getAbsolutePath(), launchURLParameter );

		itsLogger.info("Installing viewer: " + aInstallerCommand);
		try {
			// Execute msiexec to install viewer
			Process process = Runtime.getRuntime().exec(aInstallerCommand);
			// Blocks until msiexec exits. Its exit code is not read; startViewer decides success
			// by looking for the installed version.
			process.waitFor();
		} catch (Exception e) {
			throw new ViewerLaunchServiceException(String.format("Failed to install viewer %s.", viewerVersionOnServer));
		}

		msiFile.delete();
	}

	// Windows Installer reads a doubled quotation mark inside a quoted property value as a literal quotation mark.
	private static String quoteMsiPropertyValue(String value) {
		// For example, a"b becomes a""b.
		return value.replace("\"", "\"\"");
	}

	private boolean isUserAdmin() {
		String userGroup = "user.name";

		try {
			itsLogger.info("user: " + System.getProperty(userGroup) +"  launchservice: "+this.getClass());
			NTSystem ntsystem = new NTSystem();
			String[] groups = ntsystem.getGroupIDs();

			for (String string : groups) {
				if (string.equals("S-1-5-32-544")) { // This is the id for the local administrator group on Windows. This is language independent
					return true;
				}
			}
			return false;
		}
		catch(Exception e){
			itsLogger.warn("Exception on getting user windows group,  assume NOT running as administrator. Please download viewer MSI, and manually install for AllUsers installation", e);
			// Any failure to read the groups falls back to a per-user install.
			return false;
		}
	}

	// Closes the progress monitor stream, which disposes its popup.
	static class CloseProgressMonitorRunnable implements Runnable {
		public CloseProgressMonitorRunnable(ProgressMonitorInputStream pmis) {

			this.pmis = pmis;
		}

		@Override
		public void run() {
			try {
				pmis.close();
			} catch (IOException e) {
				// Should never happen, no option to perform at this point
			}
		}

		ProgressMonitorInputStream pmis;
	}
}
