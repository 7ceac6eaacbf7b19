package com.torvodor.viewer.integration.xml;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.command.study.ThirdPartySyncButtonManager;
import com.torvodor.viewer.remote.client.ViewerXmlIntegrationServiceClient;
import com.torvodor.viewer.util.StudyLocator;
import com.torvodor.viewer.util.WebServiceClientCache;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
* Singleton which handles the one way connection from a reporting system (Third party integration) to an image viewer.
* For every application configured for reading, a monitor timer is created which polls the configured input location
* for status files and passes each file to the integration manager for processing.
*
*/
public class DictationResponseHandler
{
	/**
	 * Returns the shared handler, creating it on the first call.
	 */
	public static DictationResponseHandler	getInstance()
	{
		if (itsInstance == null)
		{
			itsInstance = new DictationResponseHandler();
		}
		return itsInstance;
	} // getInstance

	// Completion handler used for propagating exceptions up to a user interface.
	//
	public interface CompletionHandler
	{
		/**
		 * Called with the study and the RejectedExecutionException when the monitor task cannot be
		 * queued. Anything it throws other than ThreadDeath is swallowed.
		 */
		void handleCompletion(StudyLocator theStudyLocator, Throwable theException);
	} // CompletionHandler

	/**
	 * Creates a task that obtains XML status files from a third party reporting application.
	 */
	public void startResponsemonitorProcess(final StudyLocator theNewStudyLocator, final CompletionHandler theCompletionHandler)
	{
	    // Runs on the single-thread executor. Configuration loading and timer setup stay off the
	    // caller's thread, and successive requests run one at a time in submission order.
	    final Runnable aRunnable =
	        new Runnable()
	        {
	            @Override
				public void run()
	            {
	        		ThirdPartyIntegrationManager aThirdPartyConfiguration = null;
	        		
	        		// The manager is reloaded under the instance lock when none is cached or the
	        		// user or server changed. It is then copied to a local, so the rest of the run
	        		// works on one configuration.
	        		synchronized (DictationResponseHandler.this)
	        		{
		                // Make sure we have the right third party configuration to load.
		                if  (itsThirdPartyIntegrationManager == null ||
		                        (itsUserID == null ||
		                        !itsUserID.equals(theNewStudyLocator.getUsername())) ||
	                            (itsServerURL == null ||
	                            !itsServerURL.equals(theNewStudyLocator.getServerURL())))
		                {
                           // The lock is reentrant. getThirdPartyConfiguration takes the same
                           // monitor and also records the new user ID and server URL.
                           itsThirdPartyIntegrationManager = getThirdPartyConfiguration(theNewStudyLocator, theNewStudyLocator.getUsername());
		                }
		
		                aThirdPartyConfiguration = itsThirdPartyIntegrationManager;
	        		}

	        		if  (aThirdPartyConfiguration != null)
	        		{
	                    Map<String, IntegratedApplicationDefinition> anApplications = aThirdPartyConfiguration.getApplications();

	                    if  (anApplications != null && !anApplications.isEmpty())
	                    {
		                    Set<Entry<String, IntegratedApplicationDefinition>> anEntrySet = anApplications.entrySet();

		                    if  (!anEntrySet.isEmpty())
		                    {
		                        Iterator<Entry<String, IntegratedApplicationDefinition>> anIterator = anEntrySet.iterator();
		
			                    while (anIterator.hasNext())
			                    {
			                        Entry<String, IntegratedApplicationDefinition> anApplicationDefinition = anIterator.next(); 
			
			                        if  (anApplicationDefinition != null)
			                        {
					                    IntegratedApplicationDefinition anApplication = anApplicationDefinition.getValue();
			
					                    if  (anApplication != null)
					                    {
					                        boolean isThirdPartyAppEnabled = ThirdPartySyncButtonManager.isThirdPartyAppEnabled(theNewStudyLocator, anApplication.getApplicationName());
					
					                        // Only applications with input enabled, a non-empty
					                        // input path and enabled for this study are monitored.
					                        // The rest are only logged.
					                        if  (isApplicationConfiguredForRead(anApplication) && isThirdPartyAppEnabled)
					                        {
					                            if  (itsDictationApplicationResponseList == null)
					                            {
					                                itsDictationApplicationResponseList = new HashMap<String, IntegratedApplicationDefinition>();
					                                itsDictationApplicationResponseList.put(anApplication.getInputPathname(), anApplication);
					                            }
					                            else
					                            {
					                               // The map is keyed by input path. An application
					                               // sharing a path with an earlier one is skipped, so
					                               // the first definition keeps that path.
					                               if (!isConfiguredPathAlreadyAvailable(anApplication.getInputPathname()))
					                               {
					                            	   itsDictationApplicationResponseList.put(anApplication.getInputPathname(), anApplication);
					                               }
					                            }
					                        }
					                        else
					                        {
					                            itsLogger.warn("Third Party XML Integration application: " + anApplication.getApplicationName() + " not configured for Read.");
					                        } // else
					                    } // if
			                        } // if
			                    } // while
		                    } // if
	                    } // if
	        		}
	        		else
	        		{
	        		    itsLogger.warn("Third Party XML Integration application: Not Available.");
	        		} // else

                    // Runs even when no configuration was found. It stops the timers of earlier
                    // calls and starts a new one for every entry currently in the path map.
                    monitorResponseFromDictationSystem(theNewStudyLocator);
	            } // run
	        };

	    try
	    {
	        // If the executor rejects the task, the completion handler is told and the exception
	        // is rethrown to the caller.
	        itsExecutorService.execute(aRunnable);

	        // Everything was successful!
            return;
        }
	    catch (RejectedExecutionException anException)
	    {
	        itsLogger.error("Failed to execute task to Read the status file from XML integration toolkit for the Patient ID = " + theNewStudyLocator.getPatientID()
	                + "; Accession Number = " + theNewStudyLocator.getAccessionNumber() + "; itsUserID = " + itsUserID + "; itsServerURL = " + itsServerURL,
	                anException);

	        // Call the completion handler, to place the exception in the appropriate error handling scope.
	        //
	        if  (theCompletionHandler != null)
	        {
	            // ThreadDeath is rethrown so thread termination is not absorbed. Other failures
	            // from the handler are dropped, so the caller sees the original rejection.
	            try
	            {
	                theCompletionHandler.handleCompletion(theNewStudyLocator, anException);
	            }
	            catch (java.lang.ThreadDeath aThreadDeath)
	            {
	                throw aThreadDeath;
	            }
	            catch (Throwable aThrowable)
	            {
                    // Silent consumption
	            } // catch
	        } // if

	        // Rethrow the error, to maintain the error signal semantics of calling execute on the service.
	        //
	        throw anException;
	    } // catch
	} // startResponsemonitorProcess

	/**
	 * True once at least one timer has been started and stopResponsemonitorProcess has not run
	 * since.
	 */
	public boolean isProcessRunning()
	{
	    return (itsDictationApplicationResponseList != null) && (itsResponseMonitorTimerTaskList != null) && (itsResponseMonitorTimerTaskList.size() > 0);
	} // isProcessRunning

	/**
	 * Gives each registered input path its own single-thread timer. The timer polls that path
	 * every getInputPollingDelay() seconds, with the first poll immediately.
	 */
	private void monitorResponseFromDictationSystem(final StudyLocator theNewStudyLocator)
	{
	    // Timers from an earlier call are stopped, so each path is polled by one timer only.
	    if  (itsResponseMonitorTimerTaskList != null)
	    {
	        for  (ScheduledExecutorService aTimer : itsResponseMonitorTimerTaskList)
	        {
	            aTimer.shutdownNow();
	        } // for
	        itsResponseMonitorTimerTaskList.clear();
	    } // if

	    if  (itsDictationApplicationResponseList != null && !itsDictationApplicationResponseList.isEmpty())
	    {
	    	Set<Entry<String, IntegratedApplicationDefinition>> anEntrySet = itsDictationApplicationResponseList.entrySet();

            if  (!anEntrySet.isEmpty())
            {
	            Iterator<Entry<String, IntegratedApplicationDefinition>> anIterator = anEntrySet.iterator();

	            while (anIterator.hasNext())
	            {
	            	Entry<String, IntegratedApplicationDefinition> anApplicationIterator = anIterator.next(); 

                    Set<XMLInputLocationHolder> anInputFileList = new HashSet<XMLInputLocationHolder>();
                    // Used only when the map value is null. The task then gets an empty set and
                    // does nothing on each run.
                    int aPollingDelay = 1;

                    IntegratedApplicationDefinition anApplication = anApplicationIterator.getValue();

                    if  (anApplication != null)
                    {
                        XMLInputLocationHolder anInputLocation = new XMLInputLocationHolder();

	                    String anInputPathname = anApplication.getInputPathname();
	                    String anInputFilenamePrefix = anApplication.getInputFilenamePrefix();

                        anInputLocation.setPathname(anInputPathname);
                        anInputLocation.setFilenamePrefix(anInputFilenamePrefix);
                        anInputFileList.add(anInputLocation);
	                    aPollingDelay = anApplication.getInputPollingDelay();
                    } // if

                    if  (itsResponseMonitorTimerTaskList == null)
                    {
                        itsResponseMonitorTimerTaskList = new ArrayList<ScheduledExecutorService>();
                    }

                    // Built with the default thread factory, so its thread is not a daemon and
                    // lives until the next call here or stopResponsemonitorProcess shuts it down.
                    ScheduledExecutorService aResponseMonitorTimer = Executors.newSingleThreadScheduledExecutor();
                    ResponseStatusMonitorTask aResponseStatusMonitorTask = new ResponseStatusMonitorTask(anInputFileList, theNewStudyLocator.getServerURL());

                    // A polling delay of zero or less makes scheduleAtFixedRate throw
                    // IllegalArgumentException. That ends this setup run and leaves the remaining
                    // paths without timers.
                    aResponseMonitorTimer.scheduleAtFixedRate(aResponseStatusMonitorTask, 0, aPollingDelay, TimeUnit.SECONDS);
                    itsResponseMonitorTimerTaskList.add(aResponseMonitorTimer);
	            } // while
            } // if
	    } // if
	} // monitorResponseFromDictationSystem

	/**
	 * One monitored location, either a single file or a directory with an optional filename
	 * prefix. It also holds the file currently handed to the parser.
	 */
	public class XMLInputLocationHolder
	{
	    private String itsPathLocation;
        private String itsFilenamePrefix;
        private String itsInputFilename;

	    public String getPathLocation()
	    {
	        return itsPathLocation;
	    } // getPathLocation

        public String getFilenamePrefix()
        {
            return itsFilenamePrefix;
        } // getFilenamePrefix

	    public void setPathname(String thePathLocation)
	    {
	        itsPathLocation = thePathLocation;
	    } // setPathname

        public void setFilenamePrefix(String theFilenamePrefix)
        {
            itsFilenamePrefix = theFilenamePrefix;
        } // setFilenamePrefix

        /**
         * True only for an existing regular file with no prefix. When a prefix is set, the path is
         * scanned as a directory.
         */
        public boolean isFile()
        {
            File aFile = new File(itsPathLocation);

            return (aFile != null && aFile.isFile() && (itsFilenamePrefix == null || itsFilenamePrefix.isEmpty()));
        } // isFile

        public void setInputFilename(String theInputFilename)
        {
            itsInputFilename = theInputFilename;
        } // setInputFilename

        public String getInputFilename()
        {
            return itsInputFilename;
        } // getInputFilename
	} // XMLInputLocationHolder

	/**
	 * One poll of its locations. It reads the handler's current manager on every run, so a
	 * reloaded configuration takes effect on the next poll, and nothing is parsed while it is
	 * null.
	 */
	class ResponseStatusMonitorTask implements Runnable
	{
	    Set<XMLInputLocationHolder> itsInputPathnameList = null;
	    private String itsBaseURL;

	    public ResponseStatusMonitorTask(Set<XMLInputLocationHolder> theInputFileList, String theBaseURL)
	    {
	        itsInputPathnameList = theInputFileList;
	        itsBaseURL = theBaseURL;
	    } // ResponseStatusMonitorTask

        @Override
        public void run()
        {
            try
            {
                if  (itsInputPathnameList == null || itsInputPathnameList.isEmpty())
                {
                    // Nothing to monitor.
                    return;
                } // if

                if (itsThirdPartyIntegrationManager != null)
                {
                    Iterator<XMLInputLocationHolder> anInputPathnameIterator = itsInputPathnameList.iterator();

                    while (anInputPathnameIterator.hasNext())
                    {
                        XMLInputLocationHolder anInputPathname = anInputPathnameIterator.next();
                        String anInputFilename = anInputPathname.getPathLocation();
                        File anInputFile = new File(anInputFilename);

                        if  (anInputFile.exists())
                        {
                            String aFilenamePrefix = anInputPathname.getFilenamePrefix();

                            // A single status file is parsed and deleted; otherwise the directory is scanned.
                            if  (anInputPathname.isFile())
                            {
                                anInputPathname.setInputFilename(anInputFilename);
                                itsThirdPartyIntegrationManager.parseStatusContext(itsImageViewerContainer, anInputPathname, itsBaseURL);
                                // Deleting after parsing keeps the same file from being parsed on
                                // the next poll. The result of delete is not checked, so a file
                                // that stays on disk is parsed again.
                                anInputFile.delete();
                            }
                            else
                            {
	                            // Wildcards are matched against the whole name, so with prefix
	                            // "RPT" only names starting with "RPT" and ending in ".xml" are
	                            // accepted.
	                            File[] aListOfFiles = anInputFile.listFiles(new InputXMLFilter("*.xml"));

                                if  (!StringUtils.isNullOrEmpty(aFilenamePrefix))
                                {
                                    // When a prefix is set, this listing replaces the unfiltered
                                    // one above.
                                    aListOfFiles = anInputFile.listFiles(new InputXMLFilter(aFilenamePrefix + "*.xml") );
								}

                                // Read through the list of files to be processed in the monitored directory.
                                for  (File aList : aListOfFiles)
                                {
                                    anInputFilename = aList.getAbsolutePath();

                                    // The shared holder carries the current file to
                                    // parseStatusContext, so its input filename is overwritten for
                                    // each file.
                                    anInputPathname.setInputFilename(anInputFilename);

                                    File anInputFileFromList = new File(anInputFilename);

                                    // Checked again because a file may be gone between listing and
                                    // parsing.
                                    if  (anInputFileFromList.exists())
                                    {
                                        itsThirdPartyIntegrationManager.parseStatusContext(itsImageViewerContainer, anInputPathname, itsBaseURL);
                                        anInputFileFromList.delete();
                                    } // if
                                } // for
                            } // else
                        } // if
                    } // while
                } // if
            }
    	    catch (Exception anException)
    	    {
    	        // Catching here keeps the timer alive. An exception escaping run would cancel all
    	        // later runs of a fixed-rate task.
    	        itsLogger.warn("Error while reading the status from Third party." + anException.getMessage());
    	    } // catch
        } // run
    } // ResponseStatusMonitorTask

	/**
	 * FilenameFilter that matches file names against a simple wildcard pattern (* and ?).
	 */
	public static class InputXMLFilter implements FilenameFilter
	{
		private String itsPattern;

		public InputXMLFilter(String thePattern)
		{
			// Only "*" and "?" are translated. Other characters are taken literally.
			itsPattern = Pattern.quote(thePattern).replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q");
		} // InputXMLFilter

		@Override
		public boolean accept(@SuppressWarnings("unused") File theDir, String theName)
		{
	        // The pattern is compiled for each name and must match the whole name.
	        return Pattern.compile(itsPattern).matcher(theName).matches();
		} // accept
	} // InputXMLFilter

	private boolean isApplicationConfiguredForRead(IntegratedApplicationDefinition anApplication)
	{
	    // Input counts as enabled only for "true" in any letter case together with a non-null,
	    // non-empty input path.
	    return "true".equalsIgnoreCase(anApplication.getEnableInput()) && anApplication.getInputPathname() != null && !anApplication.getInputPathname().equalsIgnoreCase("");
	} // isApplicationConfiguredForRead

	/**
	 * Clears the registered paths and stops every timer with shutdownNow, which interrupts a poll
	 * in progress. The cached configuration and the task executor are kept.
	 */
	public void stopResponsemonitorProcess()
	{
        // Remove all entries in the Dictation response list.
        if  (itsDictationApplicationResponseList != null && itsDictationApplicationResponseList.size() > 0)
        {
            itsDictationApplicationResponseList.clear();
            itsDictationApplicationResponseList = null;
        } // if

        if  (itsResponseMonitorTimerTaskList != null)
        {
        	for  (ScheduledExecutorService aTimer : itsResponseMonitorTimerTaskList)
        	{
        		aTimer.shutdownNow();
        		aTimer = null;
        	} // for
        } // if

        itsResponseMonitorTimerTaskList = null;
	} // stopResponsemonitorProcess

	/**
	 * The caller must ensure the map is not null. Returns true when the path is already a key.
	 */
	private boolean isConfiguredPathAlreadyAvailable(String thePathName)
	{
	    boolean isConfiguredPathAlreadyAvailable = false;

	    if  (!itsDictationApplicationResponseList.isEmpty())
	    {
	    	IntegratedApplicationDefinition anApplicationDefinition = itsDictationApplicationResponseList.get(thePathName);

	    	isConfiguredPathAlreadyAvailable = anApplicationDefinition != null;
	    } // if

	    return isConfiguredPathAlreadyAvailable;
	} // isConfiguredPathAlreadyAvailable

    /**
     * This should be called early on to make sure the XML integration configuration is loaded (if the user has a role which permits it).
     * 
     * @param theStudyLocator the study locator.
     * 
     * @return true if the XML integration configuration has been loaded, false if it has not been loaded or was not retrieved from the
     *         server because it is not enabled, or the user does not have a role which permits access it.
     */
    public boolean initThirdPartyConfigurationIfAvailable(StudyLocator theStudyLocator)
    {
        return (getThirdPartyConfiguration(theStudyLocator, theStudyLocator.getUsername()) != null);
    } // initThirdPartyConfigurationIfAvailable

	/**
	 * Obtains XML integration configuration information from the server.
	 * @return The ThirdPartyIntegrationManager configured from the XML integration settings.
	 */
	public ThirdPartyIntegrationManager getThirdPartyConfiguration(StudyLocator theStudyLocator, String theUserID)
	{
		// Fast path without locking. Once a retrieval has been made, the cached manager is
		// returned for the same user (null-safe) and a server URL equal ignoring case, even when
		// that manager is null.
		if  (isXMLConfigurationRetrived &&
		     Objects.equals(theUserID, itsUserID) &&
		     theStudyLocator.getServerURL().equalsIgnoreCase(itsServerURL))
        {
            return itsThirdPartyIntegrationManager;
		} // if

	    synchronized (this)
	    {
            // Under the lock the comparison is case-sensitive. A reload also records the user and
            // server it was made for.
            if  (itsThirdPartyIntegrationManager == null || itsUserID == null || !itsUserID.equals(theUserID) || itsServerURL == null || !itsServerURL.equals(theStudyLocator.getServerURL()))
            {
                itsThirdPartyIntegrationManager = getConfigurationFromServer(theStudyLocator, theUserID);
                itsUserID = theUserID;
                itsServerURL = theStudyLocator.getServerURL();
                return itsThirdPartyIntegrationManager;
            }
	    }

	    return null;
	} // getThirdPartyConfiguration

	private ThirdPartyIntegrationManager getConfigurationFromServer(StudyLocator theStudyLocator, String theUserID)
	{
        ThirdPartyIntegrationManager aResult = null;
	    // The client comes from a cache keyed by server URL.
	    ViewerXmlIntegrationServiceClient aClient = WebServiceClientCache.getInstance().getViewerXmlIntegrationServiceClient(theStudyLocator.getServerURL());

	    try
	    {
		    String aConfigurationXML = null;

	        // If the user does not have the role, then this should not be executed
	        if (PreferenceManager.getInstance().hasPrivilege("vw.canuseviewerxmlintegration"))
	        {
	            aConfigurationXML = aClient.getViewerXmlIntegration();
	            // Set even when the server returns empty XML. The fast path in
	            // getThirdPartyConfiguration then serves the null result without asking again.
	            isXMLConfigurationRetrived = true;
	        }

            if  (aConfigurationXML != null && !aConfigurationXML.isEmpty())
            {
                aResult = new ThirdPartyIntegrationManager(theUserID, aConfigurationXML, false);
            } // if
	        else if (itsLogger.isDebugEnabled())
	        {
                itsLogger.warn(
                    "DictationResponseHandler.getConfigurationFromServer: ViewerXmlIntegrationServiceClient.getViewerXmlIntegration() returned null XML string"
                );
	        } // else
        }
	    catch (Exception anException)
	    {
            // Any failure yields null, which the caller stores as the current manager.
            itsLogger.error("Failed to create ThirdPartyIntegrationManager", anException);
        }

	    return aResult;
	} // getConfigurationFromServer

	private static ExecutorService createExecutorService() {
        // One thread with an unbounded queue, so submitted tasks run strictly in order. The idle
        // thread ends after 45 seconds and, being a daemon, never keeps the JVM alive.
        final ThreadPoolExecutor aService =
            new ThreadPoolExecutor(MAXIMUM_THREADS, MAXIMUM_THREADS,
                                                  THREAD_IDLE_TIMEOUT, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                                                  new ThreadFactory() {

                @Override
                public Thread newThread(Runnable theRunnable)
                {
                    final Thread aThread = new Thread(theRunnable, "DictationResponseHandler");
                    aThread.setDaemon(true);
                    aThread.setPriority(Thread.NORM_PRIORITY);
                    return aThread;
                }
            });
        // Allow the threads to expire always
        aService.allowCoreThreadTimeOut(true);
        return aService;
    } // createExecutorService

    /** Loads the third party response configuration from the given server.
     * @param theServerUrl the server URL.
     */
    public void    initializeResponseConfiguration(String theServerUrl)
    {
        ThirdPartyResponseConfigurationInstance aResponseEventManager = ThirdPartyResponseConfigurationInstanceManager.getUserConfigurationInstance();

        aResponseEventManager.loadConfiguration(theServerUrl);
    } // initializeResponseConfiguration

    public void setImageViewerContainer(ImageViewerContainer theViewerContainer)
    {
        itsImageViewerContainer = theViewerContainer;
    } // setImageViewerContainer

    private boolean isXMLConfigurationRetrived;
	private ImageViewerContainer itsImageViewerContainer;
	private ThirdPartyIntegrationManager itsThirdPartyIntegrationManager;
    private String itsUserID;
    private String itsServerURL;
	private static DictationResponseHandler itsInstance;
	private static final Logger itsLogger = Logger.getLogger(DictationResponseHandler.class);
	private final ExecutorService itsExecutorService;
	private Map<String, IntegratedApplicationDefinition> itsDictationApplicationResponseList;
	private List<ScheduledExecutorService> itsResponseMonitorTimerTaskList;
    private static final int MAXIMUM_THREADS = 1;
    private static final long THREAD_IDLE_TIMEOUT = 45L; // seconds.


	public DictationResponseHandler()
	{
		super();
		// Each instance gets its own executor. getInstance hands out a single shared instance.
		itsExecutorService = createExecutorService();
	} // DictationResponseHandler
} // DictationResponseHandler
