/*
 * Starts the study cache manager executable as a separate process and waits until its RMI service
 * can be looked up on the local registry. A static block fixes the executable, its arguments,
 * working directory and retry settings once per class load. getLaunchCommandArray turns these into
 * the final command line, replacing directory placeholders and appending log, JVM and cache
 * options. launchStudyCacheManagerApplication keeps launches apart with an object lock within this
 * JVM and a lock file across processes. It launches only when it holds that file lock or cannot
 * open it, then polls the registry for the service name.
 */
package com.torvodor.client.utilities.cache;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.util.PortNumberProvider;
import com.torvodor.util.StringUtils;
import com.torvodor.util.StudyCacheManagerRMIPortNumberManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RemoteStub;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Class to launch aStudyCacheMgr.exe (StudyCacheManagerApplication java class).
 * 
 */
public class StudyCacheManagerLauncher {

	/**
	 * Placeholders of the form ${...} are resolved by replaceDirectoryParameters each time the
	 * command array is built, not here.
	 */
	static String itsExecutableCommand = "${amicasviewer.home}\\bin\\aStudyCacheMgr.exe";
	/**
	 * Filled only by the static block; an element equal to -workingdir is not passed on but makes
	 * the element after it the working directory.
	 */
	static ArrayList<String> itsExecutableCommandArgs = new ArrayList<String>();
	static String itsWorkingDirectory;
	/**
	 * Number of retries after the first attempt; launch adds one, so the value 2 gives three
	 * passes, and a negative value stops the launch.
	 */
	static int itsLaunchRetryCount;

	/**
	 * How long each pass polls for the service; a value of zero or less is replaced by ten seconds
	 * at launch time.
	 */
	static long itsLaunchRetryIntervalMillis;

	/**
	 * Serialises launches between threads of this JVM; other processes are kept apart by the lock
	 * file instead.
	 */
	private static Object itsLaunchInProgressLock;

	private final static PortNumberProvider itsPortNumberProvider;

	// Initialize launch parameters; debug options come from system properties
	static {
		/**
		 * To enable debugging of the StudyCacheManagerApplication process, set the
		 * system properties read below. The type of debugging used in this
		 * situation is a remote JVM.
		 */
		boolean aDebugRequest = "true".equalsIgnoreCase(System.getProperty("com.torvodor.client.utilities.cache.StudyCacheManagerLauncher.debug","false"));
		int aDebugPort = 0;
		try { 
			// A missing value defaults to 0, and an unparseable one is caught and also gives 0,
			// which leaves debugging off.
			aDebugPort = Integer.parseInt(System.getProperty("com.torvodor.client.utilities.cache.StudyCacheManagerLauncher.debugPort","0"));
		} catch(Exception anException) {
			aDebugPort = 0;
		}
		if(aDebugRequest && (aDebugPort > 0) ) {
			String aSuspend = System.getProperty("com.torvodor.client.utilities.cache.StudyCacheManagerLauncher.debugSuspend","n").toLowerCase();
			// Any suspend value other than n or y, with case ignored, falls back to n.
			if( "n".equals(aSuspend) || "y".equals(aSuspend))
				;
			else
				aSuspend = "n";
			// The debug -J options are added before the classpath and -run arguments, so they come
			// first in the launched command.
			itsExecutableCommandArgs.add("-J-Xdebug");
			itsExecutableCommandArgs.add("-J-Xnoagent");
			itsExecutableCommandArgs.add("-J-Djava.compiler=none");
			itsExecutableCommandArgs.add("-J-Xrunjdwp:transport=dt_socket,server=y,address="+aDebugPort+",suspend="+aSuspend);
		}
		
		itsExecutableCommandArgs.add("-J-Djava.class.path=${amicasviewer.home}\\TorvodorViewer.jar");
		itsExecutableCommandArgs.add("-run");
		itsExecutableCommandArgs.add("com.torvodor.client.utilities.cache.StudyCacheManagerApplication");

		itsWorkingDirectory = "${amicasviewer.logdir}";

		itsLaunchRetryCount = 2;

		itsLaunchRetryIntervalMillis = 10 * 1000;

		itsLaunchInProgressLock = new Object();

		itsPortNumberProvider = new StudyCacheManagerRMIPortNumberManager();
	}

	/**
	 * Launch the StudyCacheManagerApplication. If the executable is already
	 * running, nothing is launched and true is returned. Returns false if the
	 * service could not be reached after launching.
	 */
	public static boolean launchStudyCacheManagerApplication()
			throws InterruptedException {
		synchronized (itsLaunchInProgressLock) {
			// A null command means the array was empty, which only happens when no executable is
			// set.
			String aCommand = getLaunchCommand();
			if (aCommand == null) {
				System.err.println("TORVODOR StudyCacheManagerApplication launch executable name is null");
				return false;
			}

			int aRetryCount = itsLaunchRetryCount;
			if (aRetryCount < 0) {
				System.err.println("WARNING: TORVODOR StudyCacheManagerApplication not launched because property WD.studycachemanager.launch.retries is less than 0");
				return false;
			}
			long aRetryWait = itsLaunchRetryIntervalMillis;
			if (aRetryWait <= 0)
				aRetryWait = 10 * 1000;
			// Plus one for the first try.
			aRetryCount++;
			// The static working directory is used unless a -workingdir argument overrides it
			// through the one-element return array.
			String aWorkingDir = getWorkingDirectory();
			String[] aWorkingDirReturn = new String[1];
			String[] aLaunchCommandArray = getLaunchCommandArray(aWorkingDirReturn);
			if (aWorkingDirReturn[0] != null) {
				aWorkingDir = aWorkingDirReturn[0];
			}

			// Pre-decrement: with a count of 3 the body runs with 2, 1 and 0, so the final pass is
			// the one where aRetryCount is 0.
			while (--aRetryCount >= 0) {
				FileOutputStream aLockStream = null;
				FileChannel aChannel = null;
				FileLock aLock = null;
				try {
					boolean anError = false;
					try {
						// If getLaunchingLockFile returns null this constructor throws, which is
						// caught and sets anError, so the pass still goes on to launch.
						aLockStream = new FileOutputStream(getLaunchingLockFile());
						aChannel = aLockStream.getChannel();
						// tryLock returns null instead of blocking when another process holds the
						// file lock; that pass then skips the launch and only polls.
						aLock = aChannel.tryLock();
					} catch (Exception anIgnored2) {
						anError = true;
						anIgnored2.printStackTrace();
					}

					// If another process holds the launch lock, just wait for the service below
					if ((aLock != null) || anError) {
						int aPortNumber = -1;
						try {
							// The service is looked up again while holding the lock, so a manager
							// started meanwhile by another process is not launched a second time.
							aPortNumber = itsPortNumberProvider.getPortNumber(true);
							Registry aRegistry = LocateRegistry.getRegistry("127.0.0.1", aPortNumber);
							RemoteStub aStub = (RemoteStub) aRegistry.lookup(com.torvodor.client.utilities.cache.StudyCacheManagerService.SERVICE_NAME);
							if (aStub != null) {
								return true;
							}
							
							
						} catch (Exception anIgnored) {
							// Nothing to log
						}
						try {
							// getLaunchCommand rebuilds the command array here only to print it.
							System.out.println("Launch StudyCacheManagerApplication: " + getLaunchCommand());
							if (aWorkingDir != null) {
								// The process is started without waiting for it; whether it is
								// ready is judged only by the registry lookups that follow.
								Runtime.getRuntime().exec(aLaunchCommandArray, null, new File(aWorkingDir));
							} else {
								Runtime.getRuntime().exec(aLaunchCommandArray);
							}
						} catch (Exception anException) {
							System.err.println("Unable to launch TORVODOR StudyCacheManagerApplication using command \"" + aCommand + "\" due to the following exception:");
							anException.printStackTrace();
							// A failed exec ends the launch at once instead of using the remaining
							// retries.
							return false;
						}
					}

				}finally {
					// The file lock is released right after the exec, before polling, so other
					// processes may poll or launch while this one waits.
					if (aLock != null) try{if (aLock.isValid()) aLock.release();} catch (IOException anIgnored3) {
					}
					if (aChannel != null) try{ aChannel.close();} catch (IOException anIgnored4) {
					}
					if (aLockStream != null) try{ aLockStream.close();} catch (IOException anIgnored4) {
					}
				}
				// The lookup runs at least once even if the deadline has passed, since the loop
				// test is at the bottom.
				long aWaitEndTime = System.currentTimeMillis() + aRetryWait;
				do {
					int aPortNumber = -1;
					try {
						aPortNumber = itsPortNumberProvider.getPortNumber(true);
						Registry aRegistry = LocateRegistry.getRegistry("127.0.0.1", aPortNumber);
						RemoteStub aStub = (RemoteStub) aRegistry.lookup(com.torvodor.client.utilities.cache.StudyCacheManagerService.SERVICE_NAME);
						if (aStub != null) {
							return true;
						}
						
						
					} catch (Exception anIgnored) {
						// Nothing to log
					}
					// On the final pass there is no sleep, so the service is looked up repeatedly
					// until the deadline.
					if (aRetryCount > 0) {
						Thread.sleep(1000);
					}
				} while (aWaitEndTime > System.currentTimeMillis());
			}
			return false;
		}
	}

	/**
	 * Get the command for launching the StudyCacheManagerApplication executable as a
	 * comma-delimited string, with each command element surrouned by basic
	 * double-quotes. If no command has been configured, returns null.
	 * Note: this is primarily used for logging purposes.
	 */
	public static String getLaunchCommand() {
		String[] aWorkingDir = new String[1];
		String[] aList = getLaunchCommandArray(aWorkingDir);
		StringBuffer aReturn = new StringBuffer();
		if (aList.length == 0)
			return null;

		// Example: elements a and b give "a", "b", each element in double quotes with a comma and
		// a space between them.
		for (int anIndex = 0; anIndex < aList.length; anIndex++) {
			if (anIndex > 0)
				aReturn.append(", ");
			aReturn.append('"');
			aReturn.append(aList[anIndex]);
			aReturn.append("\"");
		}

		return aReturn.toString();
	}

	/**
	 * Get the StudyCacheManagerApplication launch command, as an array. If no command
	 * has been configured, returns an empty array.
	 */
	public static String[] getLaunchCommandArray(String[] theWorkingDirReturn) {
		String anExecutable = itsExecutableCommand;
		if (anExecutable == null)
			return new String[0];

		ArrayList<String> aList = new ArrayList<String>();
		anExecutable = replaceDirectoryParameters(anExecutable);
		aList.add(anExecutable);
		for (int anIndex = 0; anIndex < itsExecutableCommandArgs.size(); anIndex++) {
			// The -workingdir pair is consumed here; if it is the last element, or the caller
			// passed no usable array, the directory is dropped.
			if ("-workingdir".equals(itsExecutableCommandArgs.get(anIndex))) {
				anIndex++;
				if ((anIndex < itsExecutableCommandArgs.size()) && (theWorkingDirReturn != null)
						&& (theWorkingDirReturn.length > 0)) {
					theWorkingDirReturn[0] = replaceDirectoryParameters(itsExecutableCommandArgs
							.get(anIndex).trim());
				}
			} else {
				aList.add(replaceDirectoryParameters(itsExecutableCommandArgs
						.get(anIndex)));
			}
		}
		// The -err, -out and -jvm options always follow the configured arguments; the -err and
		// -out files are placed in the log directory.
		aList.add("-err");
		
		File aDir = null;
		
		try {
			aDir = TorvodorApplicationDirectoryLocator.getLogPathFile();
		} catch (Exception anException) {
			anException.printStackTrace();
		}

		aList.add(aDir.getAbsolutePath() + File.separator + "StudyCacheMgr-err.txt");
		aList.add("-out");
		aList.add(aDir.getAbsolutePath() + File.separator + "StudyCacheMgr-out.txt");
		aList.add("-jvm");
		String anTorvodorViewerHome = TorvodorApplicationDirectoryLocator.getViewerJarPath();
		if (anTorvodorViewerHome == null) {
			throw new RuntimeException("Can't find jvm.dll - TorvodorApplicationDirectoryLocator.getViewerJarPath() returned null");
		}
		// The j9vm library under the private JRE is preferred; the server library path is used
		// when it is absent, without checking that it exists.
		String jvmPath = anTorvodorViewerHome + File.separator + "privatejre" + File.separator + "bin" + File.separator + "j9vm" + File.separator + "jvm.dll";
		if (!new File(jvmPath).exists()) {
			jvmPath = anTorvodorViewerHome + File.separator + "privatejre" + File.separator + "bin" + File.separator + "server" + File.separator + "jvm.dll";
		}
		aList.add(jvmPath);
		
		// Deleting the image cache on exit is on unless the preference is set to false.
		boolean aDeleteOnExit = PreferenceManager.getInstance().getPreferenceAsBoolean("deleteViewerImageCacheOnExit", true);
		if(aDeleteOnExit) {
			aList.add("-P-deleteonexit");
		}
		
		// A non-empty cache.path system property of this JVM is forwarded to the manager as a -P
		// option.
		String cachePath = System.getProperty("cache.path");
		if(!StringUtils.isNullOrEmpty(cachePath)) {
			aList.add("-Pcache.path=" + cachePath);
		}
		
		String[] anArray = new String[aList.size()];
		anArray = aList.toArray(anArray);
		return anArray;
	}

	/**
	 * Get the StudyCacheManagerApplication launch working directory.
	 */
	public static String getWorkingDirectory() {
		return replaceDirectoryParameters(itsWorkingDirectory);
	}

	/**
	 * Each placeholder is replaced in turn; if the log directory cannot be located the error is
	 * logged and ${amicasviewer.logdir} stays in the string.
	 */
	private static String replaceDirectoryParameters(String theString) {
		theString = StringUtils.replace(theString, "${java.home}", System
				.getProperty("java.home"));
		theString = StringUtils.replace(theString, "${amicasviewer.home}", TorvodorApplicationDirectoryLocator.getViewerJarPath());
		try {
			theString = StringUtils.replace(theString,	"${amicasviewer.logdir}", TorvodorApplicationDirectoryLocator.getLogPathFile().getAbsolutePath());
		} catch (FileNotFoundException anException) {
			itsLogger.error("Unable to get log directory",anException);
		}
		return theString;
	}
	
	public static File getLaunchingLockFile(){
		File aResult = null;
		try {
			// The lock file is per user; the directory is made if missing and createNewFile only
			// creates the file when it is absent.
			File aDirectory = TorvodorApplicationDirectoryLocator.getUserSpecificLocalTempPathFile();
			aResult = new File(aDirectory,"StudyCacheManagerLauncher.lock");
			if (!aDirectory.exists())
				aDirectory.mkdirs();
			aResult.createNewFile();
			return aResult;
		}catch (Exception anException) {
		}
		// Exceptions are swallowed: the result is null if the directory could not be located,
		// otherwise the File even when creating it failed.
		return aResult;
	}
	
	private final static Logger itsLogger = Logger.getLogger(StudyCacheManagerLauncher.class);
}
