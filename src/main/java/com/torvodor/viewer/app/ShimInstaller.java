package com.torvodor.viewer.app;

import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.util.StopWatch;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.util.FileUtils;
import com.zennerel.pacs.viewer.launch.service.ViewerLaunchServiceUtils;
import com.zennerel.viewer.systemstatus.StatusEventManager;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * This class is implemented to perform version check of shim applications and
 * download the necessary shims from the server to the workstation and launch
 * the applications once the download is completed. Following are the features
 * perform by this class. 1. Establish connection with server to get the list of
 * shim applications available in the server. 2. Extract the existing shim
 * application details from the current workstation. 3. Compare the version from
 * server and from the existing list of applications available in the
 * workstation. 4. Backup the existing shim applications to 'ShimBackup' folder
 * in the local workstation. 5. Download the shim application from the server to
 * 'ShimCode' folder in the local workstation. 6. Show a Message dialog to user
 * for prompting the download steps and its progress. 7. Allow user to cancel
 * the ongoing download. 8. Upon to successful completion of download, launch the
 * shim applications from the local workstation.
 * 
 */
public class ShimInstaller implements ShimDownloadProgressListener {

	private static enum DownloadStatus {
		COMPLETED, PROGRESS
	}

	private static final Logger itsLogger = Logger
			.getLogger(ShimInstaller.class);

	private static final String VERSION_FILENAME = "ShimVersion.properties";
	private static final String SHIM_APP_BASE_PATH = "\\Phoenix\\ShimCode";
	private static final String OLD_SHIM_APP_BASE_PATH = "\\Phoenix\\ShimBackup";

	private final Set<ShimCodeApplicationDefinition> totalApps;
	private final Set<ShimCodeApplicationDefinition> appsPreparationInProgress;
	private final Map<String, ShimCodeApplicationDefinition> appsReadyToLaunch;
	private boolean appReadyToUpdate = false;
	private final Set<String> appsFailedToLaunch;

	private ShimDownloader downloader;
	private ShimDownloadStatusDialog messageDialog;

	private Map<String, String> shimVersionMap;
	private File shimAppInstallationDirectory = null;
	private final String serverURL;

	public ShimInstaller(String theShimCodeUrl) {

		this.serverURL = theShimCodeUrl;
		totalApps = new HashSet<ShimCodeApplicationDefinition>();
		appsReadyToLaunch = new HashMap<String, ShimCodeApplicationDefinition>();
		appsPreparationInProgress = new HashSet<ShimCodeApplicationDefinition>();
		shimVersionMap = new HashMap<String, String>();
		messageDialog = new ShimDownloadStatusDialog(this);
		appsFailedToLaunch = new HashSet<String>();
		intializeShimCodeDefinitionList();
		extractExistingShimConfig();
	}

	/**
	 * This function is implemented to obtain the XML information from server,
	 * parse and collect the list of necessary shims requested by the current
	 * configuration.
	 */
	private void intializeShimCodeDefinitionList() {

		try {
			StopWatch aStopWatch = new StopWatch(
					"PROFILE:  intializeShimCodeDefinitionList: ");
			aStopWatch.start();
			String aListofShimProperties = retrieveShimcodeRootProperties();
			itsLogger
					.debug(aStopWatch
							.formatLapTime("Time taken for retrive the shimcode properties from server :"));
			if (!StringUtils.isNullOrEmpty(aListofShimProperties)) {
				aStopWatch.resetLapTime();
				Document xml = convertStringToDocument(aListofShimProperties);
				itsLogger.debug(aStopWatch
						.formatLapTime("Time taken for convertStringToDocument :"));
				NodeList aNode = xml
						.getElementsByTagName("ShimApplication");
				if (aNode.getLength() > 0) {
					for (int index = 0; index < aNode.getLength(); index++) {
						Node aRootNode = aNode.item(index);
						ShimCodeApplicationDefinition app = ShimCodeApplicationDefinition
								.fromXML(aRootNode);
						if (app != null) {
							if (hasPathsInsideShimFolder(app)) {
								totalApps.add(app);
							} else {
								itsLogger
										.error("Ignoring the shim application with file names outside of its folder : "
												+ app.getName());
							}
						}
					}
				} else {
					/*
					 * Check for error marker in the XML data.
					 */
					NodeList errorNode = xml
							.getElementsByTagName("Error");
					boolean isErrorHappened = false;
					if (errorNode != null && errorNode.getLength() > 0) {
						isErrorHappened = Boolean.parseBoolean(errorNode
								.item(0).getTextContent());
						String detailMessage = null;
						NodeList detailNode = xml
								.getElementsByTagName("Detail");
						if (detailNode != null && detailNode.getLength() > 0) {
							detailMessage = detailNode.item(0).getTextContent();
						}
						if (isErrorHappened) {
							itsLogger
									.error("Error occurred while launching Shim applications. Error message from server : "
											+ detailMessage);
						} else {
							itsLogger
									.info("Shim applications are not supposed to be launched. Detail message from server: "
											+ detailMessage);
						}
					} else {
						itsLogger
								.warn("Unable to obtain Shim application details from the server. Please contact System administrator for more details.");
					}
				}
			} else {
				itsLogger
						.error("Unable to obtain the Shim application details from server.");
			}
			aStopWatch.stop();
		} catch (Exception anException) {
			itsLogger
					.error("Exception occurred while loading shim configuration from the server.",
							anException);
		}
		try {
			shimAppInstallationDirectory = TorvodorApplicationDirectoryLocator
					.getUserSpecificElevatedLocalSettingsPathFile();
		} catch (FileNotFoundException exception) {
			itsLogger
					.error("Exception occurred while trying to access the user specific local setting directory",
							exception);
		}
	}

	/**
	 * This function is implemented to start downloading the necessary shim
	 * applications to the workstation.
	 * */

	public void start() {
		generateVersionfile();
		List<ShimCodeApplicationDefinition> readyToDownload = cleanupExistingInstallation();
		messageDialog
				.setVisible(readyToDownload != null ? readyToDownload.size() > 0
						: false);
		downloader = new ShimDownloader(readyToDownload, serverURL);
		downloader.addShimDownloadProgressListener(this);
		downloader.start();
	}

	/**
	 * This function is implemented to cancel the ongoing download process.
	 */

	public void cancelDownload() {
		downloader.cancelDownload();
	}

	/**
	 * Generation the version file based on version of each application and stored in the user specific local settings directory
	 */

	private void generateVersionfile() {

		StopWatch aStopWatch = new StopWatch("PROFILE:  generateVersionfile: ");
		aStopWatch.start();
		FileOutputStream aStream = null;
		File versionFile = new File(shimAppInstallationDirectory,
				VERSION_FILENAME);
		Properties aPropertySet = new Properties();
		try {
			if (totalApps != null && !totalApps.isEmpty()) {
				aStream = new FileOutputStream(versionFile);
				for (ShimCodeApplicationDefinition application : totalApps) {
					aPropertySet.setProperty(application.getName(),
							application.getVersion());
					itsLogger.debug("Shim Version file is generated");
				}
				aPropertySet.store(aStream, "Generated file, do not edit.");
			}
		} catch (IOException anIOException) {
			itsLogger.error("Unbale to find the version file path :"
					+ versionFile, anIOException);
		} finally {
			if (aStream != null) {
				try {
					aStream.close();
				} catch (IOException anException) {
					itsLogger.error("Unable to close the stream of file ",
							anException);
				}
			}
		}
		if (itsLogger.isDebugEnabled())
			itsLogger.debug(aStopWatch
					.formatLapTime("Time taken for generated version file :"));
	}

	/**
	 * Perform to clean up existing shim applications in the work station if
	 * found
	 */

	private List<ShimCodeApplicationDefinition> cleanupExistingInstallation() {
		StopWatch aStopWatch = new StopWatch(
				"PROFILE:  cleanupExistingInstallation: ");
		aStopWatch.start();
		List<ShimCodeApplicationDefinition> readyForDownload = new ArrayList<ShimCodeApplicationDefinition>();
		List<ShimCodeApplicationDefinition> needCleanup = new ArrayList<ShimCodeApplicationDefinition>();

		appsPreparationInProgress.addAll(totalApps);

		for (ShimCodeApplicationDefinition application : totalApps) {
			File targetFilePath = new File(shimAppInstallationDirectory,
					SHIM_APP_BASE_PATH + "\\" + application.getName());

			if (targetFilePath.exists()) {
				boolean isVersionMatched = compareShimVersion(
						application.getName(), application.getVersion());
				if (itsLogger.isDebugEnabled()) {
					itsLogger
							.debug(aStopWatch
									.formatLapTime("Time taken for compareShimVersion :"));
					itsLogger
							.debug("Compare shim versions is completed.App name is :"
									+ application.getName());
				}
				if (isVersionMatched) {
					/*
					 * Version matched and not queued for download.
					 */
					if (checkExistingAppIntegrity(application)) {
						/*
						 * Move application from 'appsPreparationInProgress' to
						 * 'appsReadyToLaunch' list and no need to cleanup portion.
						 */
						appsPreparationInProgress.remove(application);
						appsReadyToLaunch.put(application.getName(),
								application);
					} else {
						needCleanup.add(application);
					}
				} else {
					/*
					 * Version not matched. Track it for cleanup process
					 */
					needCleanup.add(application);
				}
			} else {
				/*
				 * Newly added shim applications. But has to be downloaded.
				 */
				readyForDownload.add(application);
			}
		}
		List<ShimCodeApplicationDefinition> cleanup = cleanup(needCleanup);
		if (!cleanup.isEmpty()) {
			appReadyToUpdate = true;
		}
		readyForDownload.addAll(cleanup);
		aStopWatch.stop();
		return readyForDownload;
	}

	public List<ShimCodeApplicationDefinition> cleanup(
			List<ShimCodeApplicationDefinition> appsToClean) {
		StopWatch aStopWatch = new StopWatch("PROFILE:  cleanup: ");
		aStopWatch.start();
		List<ShimCodeApplicationDefinition> appsToDownload = new ArrayList<ShimCodeApplicationDefinition>();
		List<ShimCodeApplicationDefinition> appsToBackup = new ArrayList<ShimCodeApplicationDefinition>();
		boolean canProceedFurther = false;
		for (ShimCodeApplicationDefinition application : appsToClean) {
			File targetFilePath = new File(shimAppInstallationDirectory,
					OLD_SHIM_APP_BASE_PATH + "\\" + application.getName());
			if (targetFilePath.exists()) {
				/*
				 * Backup Folder already exists. Need to delete this backup shim
				 * folder.
				 */
				try {
					if (application.getMainExecutable().toLowerCase()
							.endsWith(".bat")) {
						File shutDownExcecutable = new File(
								shimAppInstallationDirectory, SHIM_APP_BASE_PATH
										+ "\\" + application.getName() + "\\"
										+ application.getMainShutdownExecutable());
						canProceedFurther = executeCommand(shutDownExcecutable);
					} else {
						canProceedFurther = ViewerLaunchServiceUtils
								.forceShutdownProcess(application
										.getMainExecutable());
					}
					if (canProceedFurther) {
						try {
							FileUtils.delete(targetFilePath);
						} catch (IOException anIOException) {
							itsLogger
									.error("Error occured while deleting the File :"
											+ targetFilePath, anIOException);
						}
						appsToBackup.add(application);
					} else {
						itsLogger
								.warn("Unable to add the application in to the backup list :"
										+ application.getName());
					}
				} catch (SecurityException exception) {
					itsLogger
							.error("Exception occured while terminating the process",
									exception);
				}
			} else {
				appsToBackup.add(application);
			}
		}

		itsLogger.debug(aStopWatch
				.formatLapTime("Time taken for to clean up the apps"));
		aStopWatch.resetLapTime();
		for (ShimCodeApplicationDefinition app : appsToBackup) {
			File targetFilePath = new File(shimAppInstallationDirectory,
					SHIM_APP_BASE_PATH + "\\" + app.getName());
			File targetBackup = new File(shimAppInstallationDirectory,
					OLD_SHIM_APP_BASE_PATH + "\\" + app.getName());
			if (!targetBackup.getParentFile().exists()) {
				targetBackup.getParentFile().mkdirs();
			}
			if (targetFilePath.exists()) {
				try {
					if (app.getMainExecutable().toLowerCase().endsWith(".bat")) {
						File shutDownExcecutable = new File(
								shimAppInstallationDirectory, SHIM_APP_BASE_PATH
										+ "\\" + app.getName() + "\\"
										+ app.getMainShutdownExecutable());
						canProceedFurther = executeCommand(shutDownExcecutable);
					} else {
						canProceedFurther = ViewerLaunchServiceUtils
								.forceShutdownProcess(app.getMainExecutable());
					}
					if (canProceedFurther) {
						try {
							FileUtils.move(targetFilePath, targetBackup);
							appsToDownload.add(app);
						} catch (IOException anException) {
							itsLogger
									.error("Eception occurred while backup the application "
											+ app.getName(), anException);
						}
					} else {
						itsLogger
								.warn("Unable to backup the applications :"
										+ app.getName());
					}
				} catch (SecurityException exception) {
					itsLogger
							.error("Exception occured while terminating the process",
									exception);
				}
			} else {
				appsToDownload.add(app);
			}
		}
		itsLogger.debug(aStopWatch
				.formatLapTime("Time taken for back up the apps :"));
		aStopWatch.stop();
		return appsToDownload;
	}

	private boolean checkExistingAppIntegrity(
			ShimCodeApplicationDefinition app) {
		StopWatch aStopWatch = new StopWatch(
				"PROFILE:  notifyCheckExistingAppIntegrity: ");
		aStopWatch.start();

		List<String> files = app.getFiles();
		for (String fileName : files) {
			File targetFilePath = new File(shimAppInstallationDirectory,
					SHIM_APP_BASE_PATH + "\\" + app.getName() + "\\" + fileName);
			if (targetFilePath.exists()) {
				String md5Checksum = getMD5Checksum(targetFilePath
						.getAbsolutePath());
				if (md5Checksum != null
						&& md5Checksum.equals(app.getCheckSum(fileName))) {
					itsLogger
							.debug(aStopWatch
									.formatLapTime("making copy of ExistingAppIntegrity of application: "
											+ fileName));
				} else {
					itsLogger
							.debug(aStopWatch
									.formatLapTime("making copy of ExistingAppIntegrity of application: "
											+ fileName));
					return false;
				}
			} else {
				itsLogger
						.debug(aStopWatch
								.formatLapTime("making copy of ExistingAppIntegrity of application: "
										+ fileName));
				return false;
			}
		}
		itsLogger.info(aStopWatch.formatLapTime("Total Time of ExistingAppIntegrity : "
				+ app.getName()));
		return true;
	}

	@Override
	public void updateStatus(ShimCodeApplicationDefinition app,
			int progressPercentage) {
		messageDialog.updateFields(app.getName());
		messageDialog.updateDownloadStatus(DownloadStatus.PROGRESS,
				progressPercentage);
	}

	@Override
	public void downloadCompleted(ShimCodeApplicationDefinition app) {
		messageDialog.updateDownloadStatus(DownloadStatus.COMPLETED, 100);
		appsPreparationInProgress.remove(app);
		appsReadyToLaunch.put(app.getName(), app);
	}

	@Override
	public void downloadComplete() {
		if (!appsPreparationInProgress.isEmpty()) {
			messageDialog.updateFields("Error while downloading the Shim applications");
		}
		messageDialog.dispose();
		launchShimcodeViewers();
	}

	/**
	 * Perform to compare the version of existing application down in user
	 * workstation and obtained from server. This function will be called for
	 * comparing the shim application available in user workstation and from the
	 * server. If the version is matching then the installer will skip the
	 * downloading shim application from server and launch the existing shim
	 * application from the workstation. Otherwise existing shim application will
	 * be backed up and replaced by the application from the server.
	 * 
	 * @param shimApplication
	 *            This represents the name of shim to be checked in the user
	 *            workstation.
	 * @param incomingVersion
	 *            This represents the version of incoming shim application from
	 *            server.
	 * @return Return true for successful comparison and false for any other
	 *         states.
	 */
	private boolean compareShimVersion(String shimApplication,
			String incomingVersion) {
		if (!StringUtils.isNullOrEmpty(shimApplication)
				&& !StringUtils.isNullOrEmpty(incomingVersion)
				&& shimVersionMap.containsKey(shimApplication)) {

			String existingVersion = shimVersionMap.get(shimApplication);
			itsLogger.debug("The incoming shim application '" + shimApplication
					+ "' has the matching version already installed in the System.");
			return incomingVersion.equalsIgnoreCase(existingVersion);
		}

		itsLogger.debug("The incoming shim application '" + shimApplication
				+ "' has mismatched version in the workstation. Need replacement.");
		return false;
	}

	/**
	 * This function will be called upon startup of shim installer and is
	 * implemented to obtain the list of existing shim applications in the user
	 * workstation.
	 */
	private void extractExistingShimConfig() {

		File aVersionFile = new File(shimAppInstallationDirectory,
				VERSION_FILENAME);
		if (aVersionFile.exists()) {
			Properties aPropertySet = new Properties();
			try {
				aPropertySet.load(new FileInputStream(aVersionFile));
				for (String key : aPropertySet.stringPropertyNames()) {
					String version = aPropertySet.getProperty(key);
					if (!StringUtils.isNullOrEmpty(version)) {
						shimVersionMap.put(key, version.trim());
					}
				}
				itsLogger
						.info("Completed extracting the existing Shim application details from '"
								+ shimAppInstallationDirectory + "'");
			} catch (IOException anIOException) {
				itsLogger
						.error("Exception occurred while extracting the existing shim application details from the system.",
								anIOException);
			}
		} else {
			itsLogger
					.warn("Unable to find the existing shim applications in the system. The installer considers this as first time viewer launch in the user account.");
		}
	}

	/**
	 * This function is implemented to calculate the checksum of file. This
	 * checksum will be compared with the checksum of the server version of
	 * file. If it finds mismatch then the existing shimcode application will be
	 * backed up and replaced with the application from the server.
	 */
	private String getMD5Checksum(String shimFilename) {

		if (StringUtils.isNullOrEmpty(shimFilename)) {
			return null;
		}
		File fileTobeProcessed = new File(shimFilename);
		if (!fileTobeProcessed.exists()) {
			itsLogger
					.error("Unable to find the given file '" + shimFilename
							+ "' for checksum calculation.");
			return null;
		}
		InputStream inputStream = null;
		MessageDigest md5 = null;
		try {
			inputStream = new FileInputStream(shimFilename);
			md5 = MessageDigest.getInstance("MD5");
			byte[] bufferSize = new byte[1024];
			int count;
			do {
				count = inputStream.read(bufferSize);
				if (count > 0) {
					md5.update(bufferSize, 0, count);
				}
			} while (count != -1);
			byte[] digest = md5.digest();

			StringBuilder hash = new StringBuilder();
			for (int index = 0; index < digest.length; index++)
				hash.append(Integer.toString(
						(digest[index] & 0xff) + 0x100, 16).substring(1));
			itsLogger.debug("Calculated the Hashcode '" + hash.toString()
					+ "' for the file '" + shimFilename + "'");
			return hash.toString();
		} catch (IOException exception) {
			itsLogger
					.error("Unable to calculate the message digest for the given file '"
							+ shimFilename + "'", exception);
			return null;
		} catch (NoSuchAlgorithmException exception) {
			itsLogger.error(
					"Exception occurred while trying to calculate MD5 hash: ",
					exception);
			return null;
		} finally {
			/*
			 * Errors while closing the stream are ignored.
			 */
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException ignoreException) {
				}
			}
		}
	}

	private static boolean staysInsideFolder(File theFolder,
			String theRelativePath) {
		try {
			String aFolderPath = theFolder.getCanonicalPath();
			String aTargetPath = new File(theFolder, theRelativePath)
					.getCanonicalPath();
			return aTargetPath.startsWith(aFolderPath + File.separator);
		} catch (IOException anIOException) {
			return false;
		}
	}

	private static boolean hasPathsInsideShimFolder(
			ShimCodeApplicationDefinition app) {
		File aShimFolder = new File(SHIM_APP_BASE_PATH);
		if (StringUtils.isNullOrEmpty(app.getName())
				|| !staysInsideFolder(aShimFolder, app.getName())) {
			return false;
		}
		File anAppFolder = new File(aShimFolder, app.getName());
		if (!StringUtils.isNullOrEmpty(app.getMainExecutable())
				&& !staysInsideFolder(anAppFolder, app.getMainExecutable())) {
			return false;
		}
		if (!StringUtils.isNullOrEmpty(app.getMainShutdownExecutable())
				&& !staysInsideFolder(anAppFolder,
						app.getMainShutdownExecutable())) {
			return false;
		}
		List<String> files = app.getFiles();
		if (files != null) {
			for (String fileName : files) {
				if (!StringUtils.isNullOrEmpty(fileName)
						&& !staysInsideFolder(anAppFolder, fileName)) {
					return false;
				}
			}
		}
		return true;
	}

	public boolean isProcessRunning(String runningAppName, String absolutePath) {
		boolean process = false;
		BufferedReader input = null;
		try {
			if (runningAppName == null || runningAppName.indexOf('"') >= 0) {
				itsLogger.warn("Invalid process name : " + runningAppName);
				return false;
			}
			String aQueryName = runningAppName.replace("\\", "\\\\").replace(
					"'", "\\'");
			StringBuilder appName = new StringBuilder("name='");
			Process p = Runtime.getRuntime().exec(
					new String[] { "wmic", "process", "where",
							"\"" + appName.append(aQueryName + "'") + "\"",
							"get", "ExecutablePath" });
			input = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			while ((line = input.readLine()) != null) {
				if (line.contains(absolutePath)) {
					process = true;
					break;
				}
			}
		} catch (Exception anException) {
			itsLogger.error(
					"Unable to get the list of active processes in the System.",
					anException);
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException anIoException) {
					itsLogger.error("Unable to close the stream file, ",
							anIoException);
				}
			}
		}
		return process;
	}

	private boolean executeCommand(File commandToBeExecuted) {
		try {
			boolean isShutDownProcessExecuted = false;
			if (commandToBeExecuted.exists()) {
				Process aProcess = Runtime.getRuntime().exec(
						commandToBeExecuted.toString());
				aProcess.waitFor();
				isShutDownProcessExecuted = true;
			} else {
				itsLogger
						.warn("Unable to find specified path for executing the shutdown process : "
								+ commandToBeExecuted);
			}
			return isShutDownProcessExecuted;

		} catch (Exception exception) {
			itsLogger
					.error("Exception occurred while executing the batch file : ",
							exception);
			return false;
		}
	}

	public final void launchShimcodeViewers() {
		itsLogger.debug("Perform to launch the shim's applications");

		Thread launchShimCode = new Thread(new Runnable() {
			private final Map<String, Integer> numOfTimesShimRetries = new HashMap<String, Integer>();
			private File executable = null;
			boolean processRunning, launched;

			@Override
			public void run() {
				for (ShimCodeApplicationDefinition app : appsReadyToLaunch
						.values()) {
					executable = new File(shimAppInstallationDirectory,
							SHIM_APP_BASE_PATH + "\\" + app.getName() + "\\"
									+ app.getMainExecutable());
					processRunning = isProcessRunning(
							app.getMainExecutable(),
							executable.getAbsolutePath());
					if (!processRunning) {
						launched = launchShim(executable.getAbsolutePath(),
								app.getArgs());
						if (!launched) {
							itsLogger
									.error("Unable to launch the shim application :"
											+ app.getMainExecutable());
							appsFailedToLaunch.add(app.getMainExecutable());
							numOfTimesShimRetries.put(app.getName(), 4);
						}
					}
				}
				if (appsFailedToLaunch != null && appsFailedToLaunch.size() > 0) {
					while (!numOfTimesShimRetries.isEmpty()) {
						for (ShimCodeApplicationDefinition app : appsReadyToLaunch
								.values()) {
							if (appsFailedToLaunch.contains(app
									.getMainExecutable())) {
								if (numOfTimesShimRetries.containsKey(app
										.getName())) {
									if (numOfTimesShimRetries.get(app.getName()) > 0) {
										executable = new File(
												shimAppInstallationDirectory,
												SHIM_APP_BASE_PATH + "\\"
														+ app.getName() + "\\"
														+ app.getMainExecutable());
										processRunning = isProcessRunning(
												app.getMainExecutable(),
												executable.getAbsolutePath());
										if (!processRunning) {
											Integer retryCount = numOfTimesShimRetries
													.get(app.getName());
											launched = launchShim(
													executable.getAbsolutePath(),
													app.getArgs());
											if (launched) {
												numOfTimesShimRetries.remove(app
														.getName());
												appsFailedToLaunch.remove(app
														.getMainExecutable());
											} else {
												itsLogger
														.error("Unable to launch the shim application :"
																+ app.getMainExecutable());
												numOfTimesShimRetries.put(
														app.getName(),
														retryCount = retryCount - 1);
											}
										} else {
											numOfTimesShimRetries.remove(app
													.getName());
										}
									} else {
										numOfTimesShimRetries.remove(app
												.getName());
									}
								}
							}
						}
						try {
							Thread.sleep(5000);
						} catch (InterruptedException anInterruptException) {
							itsLogger
									.error("Exception occurrred while keeping the Shim launcher thread to wait for some time.",
											anInterruptException);
						}
					}
				}
				if (appsFailedToLaunch != null && !appsFailedToLaunch.isEmpty()) {
					StringBuilder failedToLaunch = new StringBuilder();
					for (String appFailedToLaunch : appsFailedToLaunch) {
						failedToLaunch.append(appFailedToLaunch);
						failedToLaunch.append(" ");
					}
					showBalloonMessage("Unable to launch the following list of applications : "
							+ failedToLaunch);
				}
			}
		});
		launchShimCode.start();
	}

	/**
	 * Perform to launch the necessary shim applications. The launching of shim
	 * application will be done by using Java Runtime.getRuntime() method and
	 * then passes the parameters for launching the shim application.
	 * 
	 * @param aShimExecutable
	 *            This represents the shim application to be launched in the
	 *            workstation.
	 * @param runtimeArguments
	 *            The arguments passed to the shim application.
	 */
	public boolean launchShim(String aShimExecutable, String runtimeArguments) {
		boolean aLaunchShim = false;
		String[] aShimParameters = new String[2];
		aShimParameters[0] = aShimExecutable;
		aShimParameters[1] = StringUtils.isNullOrEmpty(runtimeArguments) ? ""
				: runtimeArguments;

		if (aShimExecutable.toLowerCase().endsWith(".exe")
				|| aShimExecutable.toLowerCase().endsWith(".bat")) {
			try {
				File aFile = new File(aShimExecutable.toString());
				Runtime.getRuntime().exec(aShimParameters, null,
						new File(aFile.getParent()));
				aLaunchShim = true;

			} catch (IOException anIOException) {
				itsLogger
						.error("Exception occurred while launching the shim is "
								+ aShimExecutable, anIOException);
			}
		}
		return aLaunchShim;
	}
	private String retrieveShimcodeRootProperties() {
		StringBuilder anXML = null;
		URLConnection aURLConnection = null;
		InputStream anInputStream = null;
		BufferedReader bufferedReader = null;
		try {
			anXML = new StringBuilder();
			StringBuilder aQueryUrlString = new StringBuilder();
			aQueryUrlString.append(serverURL);
			aQueryUrlString.append("/restservices/shimDownloader/getShimConfig");
			URL aQueryURL = new URL(aQueryUrlString.toString());
			aURLConnection = aQueryURL.openConnection();
			bufferedReader = new BufferedReader(new InputStreamReader(
				aURLConnection.getInputStream(), "UTF-8"));
			for (String value = bufferedReader.readLine(); value != null; value = bufferedReader
				.readLine()) {
				anXML.append(value);
			}
			itsLogger.debug("Completed to read the List of properties from Server");
			return anXML.toString();
		} catch (Exception anException) {
			itsLogger
					.error("Exception occurred while requesting server for Shim application details.",
							anException);
			return null;
		} finally {
			if (anInputStream != null) {
				try {
					anInputStream.close();
				} catch (IOException anIOException) {
					itsLogger
							.error("Exception occurred while closing the stream.",
									anIOException);
				}
			}
		}
	}

	private Document convertStringToDocument(String aShimXMLString) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			// Do not resolve external entities in the server response
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document aShimXMLDocuments = builder.parse(new InputSource(
				new StringReader(aShimXMLString)));
			itsLogger.debug("Completed the conversion of string of shims into XML document");
			return aShimXMLDocuments;
		} catch (Exception anException) {
			itsLogger
					.error("Exception occurred while parsing the xml document.",
							anException);
		}
		return null;
	}

	private void showBalloonMessage(final String message) {
		Thread balloonThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					StatusEventManager.getInstance().notifyStatusEvent(
							1,
							message);
				}catch (Exception anException) {
					itsLogger.error(
							"Caught with exception while creating/showing tray icon message.", anException);
				}
			}
		});
		balloonThread.start();
	}

	public void showTrayIcon() {
		if (appReadyToUpdate) {
			showBalloonMessage("Found mismatch with currently installed shim applications. "
					+ "The existing shims will be automatically upgraded to the version from server.");
		}
	}

	/**
	 * This class is implemented to show the download progress of shim
	 * application from the server.
	 */

	private class ShimDownloadStatusDialog extends SynthDialog {

		private static final long serialVersionUID = 1L;
		private String dialogTitle = "Shim Download Status";
		private JProgressBar itsProgressBar;
		private JLabel itsDownloadStatusLabel;
		private JLabel itsShimNameLabel;
		private JButton itsCancelButton;
		private ShimInstaller installer;

		private ShimDownloadStatusDialog(ShimInstaller parent) {

			super(null, "", false, true);
			initGUI();
			installer = parent;
		}

		private void initGUI() {
			setTitle(dialogTitle);
			setResizable(false);
			setPreferredSize(new Dimension(400, 150));
			this.getContentPane().setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.gridy = 1;
			c.insets = new Insets(10, 15, 5, 5);
			c.anchor = GridBagConstraints.LINE_END;
			this.getContentPane().add(new JLabel("Shim Name:"), c);
			c.gridx = 1;
			itsShimNameLabel = new JLabel();
			c.anchor = GridBagConstraints.LINE_START;
			this.getContentPane().add(itsShimNameLabel, c);
			c.gridx = 0;
			c.gridy = 2;
			c.anchor = GridBagConstraints.LINE_END;
			itsDownloadStatusLabel = new JLabel("Download Progress:");
			this.getContentPane().add(itsDownloadStatusLabel, c);
			c.gridx = 1;
			itsProgressBar = new JProgressBar(1, 100);
			itsProgressBar.setPreferredSize(new Dimension(120, 20));
			itsProgressBar.setValue(1);
			itsProgressBar.setStringPainted(true);
			itsProgressBar.setVisible(false);
			c.anchor = GridBagConstraints.LINE_START;
			this.getContentPane().add(itsProgressBar, c);
			c.gridx = 0;
			c.gridwidth = 2;
			c.insets = new Insets(10, 10, 5, 10);
			itsCancelButton = WidgetFactory.getInstance().getJButton("Cancel");
			itsCancelButton.addActionListener(this);
			JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER,
					0, 0));
			buttonPanel.add(itsCancelButton);
			c.gridy = 9;
			c.anchor = GridBagConstraints.CENTER;
			c.insets = new Insets(15, 0, 10, 0);
			this.getContentPane().add(buttonPanel, c);
			pack();
		}

		@Override
		public void actionPerformed(ActionEvent theEvent) {
			Object aSource = theEvent.getSource();
			if (aSource.equals(itsCancelButton)) {
				installer.cancelDownload();
				dispose();
			}
		}

		private void updateFields(String theShimName) {

			itsShimNameLabel.setText(theShimName);
			itsProgressBar.setVisible(true);
		}

		private void updateDownloadStatus(DownloadStatus status,
				int thePercentage) {
			switch (status) {
			case PROGRESS:
				itsProgressBar.setValue(thePercentage);
				itsDownloadStatusLabel.setText("Download Progress:");
				break;
			case COMPLETED:
				itsProgressBar.setValue(thePercentage);
				itsDownloadStatusLabel.setText("Download Complete:");
				break;
			default:
				break;
			}
		}
	}
}
