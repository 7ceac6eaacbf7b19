package com.torvodor.viewer.integration.xml;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.Study;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.command.study.ThirdPartySyncButtonManager;
import com.torvodor.viewer.remote.client.ViewerXmlIntegrationServiceClient;
import com.torvodor.viewer.util.StudyLocator;
import com.torvodor.viewer.util.WebServiceClientCache;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Process-wide singleton that publishes study events to every configured third-party application
 * on one background thread. It reloads the configuration whenever the user or the server changes.
 */
public class StudyContextPublisher
{
	/**
	 * State of one publish call, held in itsContextList until the worker takes it.
	 */
	public class PublishingContext
	{
		private EventType itsEventType;

		private Study itsStudy;

		private StudyLocator itsStudyLocator;

		private Vector<String> itsAssociatedAccessions;

		public synchronized void setEventType(final EventType theEventType)
		{
			itsEventType = theEventType;
		}

		public synchronized EventType getEventType()
		{
			return itsEventType;
		}

		public synchronized void setPrimaryStudy(final Study theStudy)
		{
			itsStudy = theStudy;
		}

		public synchronized Study getPrimaryStudy()
		{
			return itsStudy;
		}

		public synchronized void setStudyLocator(final StudyLocator theStudyLocator)
		{
			itsStudyLocator = theStudyLocator;
		}

		public synchronized StudyLocator getStudyLocator()
		{
			return itsStudyLocator;
		}

		/**
		 * Replaces the previous list. Null or empty input leaves the context with no accessions.
		 */
		public synchronized void setAssociatedAccessions(final List<String> theAssociatedAccessions)
		{
			if ((itsAssociatedAccessions != null) && (itsAssociatedAccessions.size() > 0))
			{
				itsAssociatedAccessions.clear();
			}

			if ((theAssociatedAccessions != null) && (theAssociatedAccessions.size() > 0))
			{
				if (itsAssociatedAccessions == null)
				{
					itsAssociatedAccessions = new Vector<String>();
				}
				itsAssociatedAccessions.addAll(theAssociatedAccessions);
			}
		}

		/**
		 * Returns null rather than an empty list. Otherwise it returns a subList view over the
		 * internal vector, not a copy.
		 */
		public synchronized List<String> getAssociatedAccessions()
		{
			if ((itsAssociatedAccessions != null) && (itsAssociatedAccessions.size() > 0))
			{
				return itsAssociatedAccessions.subList(0, itsAssociatedAccessions.size());
			}
			else
			{
				return null;
			}
		}
	}// End of class PublishingContext

	public interface CompletionHandler
	{
		void handleCompletion(final Study theStudy, final Throwable theException);
	}

	public enum EventType
	{
		// single internal instance for a whole sessions
		Initialize,

		// Each internal instance per login
		Login,

		// Each internal instance per login
		Logout,

		// single internal instance for a whole sessions
		Destroy,

		// Each internal instance per openned study
		StudyOpen,

		// Each internal instance per closed study
		StudyClose,

		// Each internal instance per authenticated / new Dictation per Primary Study
		DictationStart,

		// Study switching
		StudySwitch,

		// Each internal instance for an additional prior to primary Study
		PriorStudyOpen,

		// This currently only happens when a report is dragged onto a study
		ReportMarktation,

		// Each internal instance for an series open event on a study
		SeriesOpen
	};// End of enum EventType

	private static final Logger itsLogger = Logger.getLogger(StudyContextPublisher.class);

	private static final StudyContextPublisher itsInstance = new StudyContextPublisher();

	public static final StudyContextPublisher getInstance()
	{
		return itsInstance;
	}

	public Map<String, IntegratedApplicationDefinition> getApplications()
	{
		if (itsThirdPartyIntegrationManager != null)
		{
			return Collections.unmodifiableMap(itsThirdPartyIntegrationManager.getApplicationDefinitions());
		}
		return null;
	}

	public Map<String, IntegratedApplicationDefinition> getSelectedApplicationDefinitions()
	{
		if (itsThirdPartyIntegrationManager != null)
		{
			return Collections.unmodifiableMap(itsThirdPartyIntegrationManager.getSelectedApplicationDefinitions());
		}
		return null;
	}

	public String getApplicationNames()
	{
		if (itsThirdPartyIntegrationManager != null)
		{
			return (itsThirdPartyIntegrationManager.getApplicationNames());
		}
		return "";
	}

	private static final long THREAD_IDLE_TIMEOUT = 45L;

	/**
	 * Must stay 1. Each task takes the context queued by its own publish call, and tasks run one
	 * at a time in submission order.
	 */
	private static final int MAXIMUM_THREADS = 1;

	private final ExecutorService itsExecutorService = createExecutorService();

	private static ExecutorService createExecutorService()
	{
		final ThreadPoolExecutor aService =
						new ThreadPoolExecutor(	1, StudyContextPublisher.MAXIMUM_THREADS, StudyContextPublisher.THREAD_IDLE_TIMEOUT, TimeUnit.SECONDS,
												new LinkedBlockingQueue<Runnable>(), new ThreadFactory()
												{
													@Override
													public Thread newThread(final Runnable theRunnable)
													{
														final Thread aThread = new Thread(theRunnable, "StudyContextPublisher");
														// Daemon, so a pending publish never keeps the JVM
														// from exiting.
														aThread.setDaemon(true);
														aThread.setPriority(Thread.NORM_PRIORITY);
														return aThread;
													}
												});
		// The worker exits after 45 idle seconds, and a new one is created for the next task.
		aService.allowCoreThreadTimeOut(true);
		return aService;
	}

	private ThirdPartyIntegrationManager itsThirdPartyIntegrationManager;

	private String itsUserID;

	private String itsServerURL;

	private Vector<PublishingContext> itsContextList = new Vector<>();

	private boolean isXMLConfigurationRetrived = false;

	// Output translation templates for which the external login information is always passed on
	private static final Set<String> alwaysDropExternalLoginInfoTemplates = new HashSet<String>();

	// always drop external login info for these types of integrated applications
	static
	{
		// The property holds comma-separated template names, each trimmed, so "a, b" yields "a"
		// and "b". A missing or empty property leaves the set empty.
		String alwayDropExternalLogInInfoApps = PreferenceManager.getInstance().getServerConfiguration().getViewerXMLIntegrationproperties("Always.DropExternalLoginInfo.TranslationTemplates", "");
		if (!StringUtils.isNullOrEmpty(alwayDropExternalLogInInfoApps))
		{
			alwayDropExternalLogInInfoApps = alwayDropExternalLogInInfoApps.trim();
			final String[] listOfDrops = alwayDropExternalLogInInfoApps.split(",");
			for (final String app : listOfDrops)
			{
				alwaysDropExternalLoginInfoTemplates.add(app.trim());
			}
		}

	}

	public void publish(	final EventType theEventType, final Study theStudy, final StudyLocator theStudyLocator, final List<String> theAssociatedAccessions,
							final String theUserID, final CompletionHandler theCompletionHandler) throws RejectedExecutionException
	{
		final PublishingContext aNewContext = new PublishingContext();
		aNewContext.setEventType(theEventType);
		aNewContext.setPrimaryStudy(theStudy);
		aNewContext.setStudyLocator(theStudyLocator);
		aNewContext.setAssociatedAccessions(theAssociatedAccessions);
		itsContextList.add(aNewContext);

		final Runnable aRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				ThirdPartyIntegrationManager aTool = null;
				PublishingContext aContext = null;

				synchronized (StudyContextPublisher.this)
				{
					// Reload when nothing is cached, or when the user or server URL differs from
					// the cached pair. theStudyLocator must not be null here.
					if ((itsThirdPartyIntegrationManager == null) || (itsUserID == null) || !itsUserID.equals(theUserID)
									|| (itsServerURL == null) || !itsServerURL.equals(theStudyLocator.getServerURL()))
					{
						itsThirdPartyIntegrationManager = getConfigurationFromServer(theStudyLocator, theUserID);
						itsUserID = theUserID;
						itsServerURL = theStudyLocator.getServerURL();
					}

					aTool = itsThirdPartyIntegrationManager;
					// There is one worker and an unbounded queue, so tasks run in the order
					// publish queued them. Each task takes the context its own publish call added.
					aContext = aNewContext;
					itsContextList.remove(aNewContext);
				}

				if ((aTool != null) && (aContext != null))
				{
					// The keys are copied so the loop walks a fixed set. A failure for one
					// application is logged and reported, then the loop moves on to the next.
					final Map<String, IntegratedApplicationDefinition> apps = new HashMap<>(aTool.getApplicationDefinitions());
					Iterator<String> i = apps.keySet().iterator();
					while (i.hasNext())
					{
						try
						{
							IntegratedApplicationDefinition app = aTool.getApplicationDefinitions().get(i.next());

							String externalLoginInfo = null;
							// Only applications whose output template is listed in the property
							// get the launcher's login data. All others publish with null.
							if (alwaysDropExternalLoginInfoTemplates.contains(app.getOutputTranslationTemplate()))
							{
								final IApplicationLauncher anApplicationInstance = ExternalAppsLoginManager.getAppLauncher(app.getApplicationType());
								if (anApplicationInstance != null)
								{
									externalLoginInfo = anApplicationInstance.getUserLoginInformation(app.getApplicationName());
								}
							}

							// This is set for every application, so anything a previous iteration
							// left behind after a throw is replaced before this publish.
							aTool.setExternalAuthenticationData(externalLoginInfo);
							aTool.publishContext(	aContext.getEventType().toString(), aContext.getPrimaryStudy(), aContext.getAssociatedAccessions(),
													aContext.getStudyLocator(), app.getPathname());

							// revert back the other info
							aTool.setExternalAuthenticationData(null);

						}// try
						catch (final ThreadDeath aThreadDeath)
						{
							itsLogger.error("Failed to write XML integration toolkit files for study " +theStudy.toString() + "; itsUserID = " + itsUserID + "; itsServerURL = " + itsServerURL, aThreadDeath);

							if (theCompletionHandler != null)
							{
								try
								{
									theCompletionHandler.handleCompletion(theStudy, aThreadDeath);
								}
								catch (final Throwable e1)
								{
								}
							}
							// Rethrown after notifying the handler so the worker thread can
							// actually stop. Failures inside the handler itself are ignored.
							throw aThreadDeath;
						}// catch
						catch (final Throwable aThrowable)
						{
							itsLogger.error("Failed to write XML integration toolkit files for study " +theStudy.toString() + "; itsUserID = " + itsUserID + "; itsServerURL = " + itsServerURL, aThrowable);

							if (theCompletionHandler != null)
							{
								try
								{
									theCompletionHandler.handleCompletion(theStudy, aThrowable);
								}// try
								catch (final ThreadDeath aThreadDeath)
								{
									throw aThreadDeath;
								}// catch
								catch (final Throwable e1)
								{
								}// catch
							}// End of if (theCompletionHandler != null)

						}// catch
					}// while (i.hasNext())

					// The handler can thus receive one call per failed application and then a
					// final call with a null exception.
					if (theCompletionHandler != null)
					{
						if (itsLogger.isDebugEnabled())
						{
							itsLogger.debug("Successfully wrote XML integration toolkit files for study " +
											theStudy.toString());
						}// End of if (itsLogger.isDebugEnabled())

						try
						{
							theCompletionHandler.handleCompletion(theStudy, null);
						}// try
						catch (final ThreadDeath aThreadDeath)
						{
							throw aThreadDeath;
						}// catch
						catch (final Throwable e1)
						{
						}// End of catch (final Throwable e1)
					}// End of if (theCompletionHandler != null)
				}// End of if ((aTool != null) && (aContext != null))
				else
				{
					itsLogger.info("Third Party Application configuration not found");

					// Update the sync button state with regard to VoiceLink compliance
					final ThirdPartySyncButtonManager aThirdPartySynchronizationInstance = ThirdPartySyncButtonManager.getInstance();
					aThirdPartySynchronizationInstance.changeSyncStatewithVoiceLinkCompliance(theStudy, theStudyLocator);

				}
			}
		};

		try
		{
			itsExecutorService.execute(aRunnable);
		}
		catch (final RejectedExecutionException anException)
		{
			itsLogger.error("Failed execute task to to write XML integration toolkit files for study " +theStudy.toString() + "; itsUserID = " + itsUserID + "; itsServerURL = " + itsServerURL, anException);

			if (theCompletionHandler != null)
			{
				try
				{
					theCompletionHandler.handleCompletion(theStudy, anException);
				}
				catch (final ThreadDeath aThreadDeath)
				{
					throw aThreadDeath;
				}
				catch (final Throwable e)
				{
				}
			}

			throw anException;
		}
	}

	public boolean isViewerXMLConfigured(final StudyLocator theStudyLocator, final String theUserID)
	{
		return getThirdPartyConfiguration(theStudyLocator, theUserID) != null;
	}

	public synchronized ThirdPartyIntegrationManager getThirdPartyConfiguration(final StudyLocator theStudyLocator, final String theUserID)
	{
		// Quick check of the flag for retrieved configuration
		if (isXMLConfigurationRetrived &&
			Objects.equals(theUserID, itsUserID) && theStudyLocator.getServerURL().equalsIgnoreCase(itsServerURL))
		{
			return itsThirdPartyIntegrationManager;
		}
		else
		{
			// the check here is similar with the one in "publish" above
			synchronized (StudyContextPublisher.this)
			{
				// This check is to ensure that when user switches from one account to another, the Viewer can retrieve the
				// XML configuration from the new account instead of still using the old one.
				if ((itsThirdPartyIntegrationManager == null) || (itsUserID == null) || !itsUserID.equals(theUserID)
								|| (itsServerURL == null) || !itsServerURL.equals(theStudyLocator.getServerURL()))
				{
					itsThirdPartyIntegrationManager = getConfigurationFromServer(theStudyLocator, theUserID);
					itsUserID = theUserID;
					itsServerURL = theStudyLocator.getServerURL();
					return itsThirdPartyIntegrationManager;
				}

				// Reached when the cached manager already matches this user and server exactly.
				return null;
			}
		}
	}

	private ThirdPartyIntegrationManager getConfigurationFromServer(final StudyLocator theStudyLocator, final String theUserID)
	{
		ThirdPartyIntegrationManager aResult = null;
		final ViewerXmlIntegrationServiceClient aClient =
						WebServiceClientCache.getInstance().getViewerXmlIntegrationServiceClient(theStudyLocator.getServerURL());

		try
		{
			String aConfigurationXML = null;
			// Without the privilege, the server is not contacted and the flag stays false, so
			// every later check asks again.
			if (PreferenceManager.getInstance().hasPrivilege("vw.canuseviewerxmlintegration"))
			{
				aConfigurationXML = aClient.getViewerXmlIntegration();

				// Whenever it is retrieved, set the flag indicating that it has been retrieved,
				// either as a null or a non-null string
				isXMLConfigurationRetrived = true;
			}

			// An empty string is treated like null, and no manager is created.
			if ((aConfigurationXML != null) && !aConfigurationXML.isEmpty())
			{
				aResult = new ThirdPartyIntegrationManager(theUserID, aConfigurationXML, false);
			}
			else
			{

				if (itsLogger.isDebugEnabled())
				{
					itsLogger.warn("StudyContextPublisher.getConfigurationFromServer: "
									+ "ViewerXmlIntegrationServiceClient.getViewerXmlIntegration() "
									+ "returned null XML string");
				}
			}
		}
		catch (final Exception anException)
		{
			itsLogger.error("Failed to create ThirdPartyIntegrationManager", anException);
		}

		return aResult;
	}

	public void waitForCompletion(final long theWaitSeconds) throws InterruptedException
	{
		// After this, publish throws RejectedExecutionException. The result of awaitTermination is
		// ignored, so this returns after the timeout even if a task is still running.
		itsExecutorService.shutdown();
		itsExecutorService.awaitTermination(theWaitSeconds, TimeUnit.SECONDS);
	}

	public void shutdownNow()
	{
		// Interrupts the running task and discards queued ones.
		itsExecutorService.shutdownNow();
	}
}
