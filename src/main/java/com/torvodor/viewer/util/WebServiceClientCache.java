/*
 * Keeps one shared instance of each remote service client per server URL, so callers reuse a
 * client instead of building a new one on every call. Each getter adds a trailing slash to the URL
 * if it lacks one, then prefixes it with a fixed name to form the key. It returns the cached
 * object if present; otherwise it builds one, stores it and returns it. Most clients are built on
 * a ServerContext; a few get the static compression flag as well, and the rest are made by
 * WebServiceProxyClient.instantiateProxy. Each remove method must build exactly the key its getter
 * uses. Every instance method is synchronized on the single instance, which guards the shared
 * static map.
 */
package com.torvodor.viewer.util;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.rtwl.client.WorklistManagementService;
import com.torvodor.viewer.remote.client.AbpMapServiceClient;
import com.torvodor.viewer.remote.client.AccessControlServiceClient;
import com.torvodor.viewer.remote.client.TorvodorEventServiceClient;
import com.torvodor.viewer.remote.client.ConversionV5ToV6ServiceClient;
import com.torvodor.viewer.remote.client.CredentialServiceClient;
import com.torvodor.viewer.remote.client.CustomTagIntegrationServiceClient;
import com.torvodor.viewer.remote.client.DICOMPrintServiceClient;
import com.torvodor.viewer.remote.client.DicomQueryServiceClient;
import com.torvodor.viewer.remote.client.ExamServiceClient;
import com.torvodor.viewer.remote.client.FusionServiceClient;
import com.torvodor.viewer.remote.client.HangingProtocolServiceClient;
import com.torvodor.viewer.remote.client.IMUserDetailServiceClient;
import com.torvodor.viewer.remote.client.ImageSetService;
import com.torvodor.viewer.remote.client.IntegrationServiceClient;
import com.torvodor.viewer.remote.client.KeyImageSetServiceClient;
import com.torvodor.viewer.remote.client.OrderQueryServiceClient;
import com.torvodor.viewer.remote.client.PDEServiceClient;
import com.torvodor.viewer.remote.client.ProviderServiceClient;
import com.torvodor.viewer.remote.client.QCOperationClient;
import com.torvodor.viewer.remote.client.QuestionnaireServiceClient;
import com.torvodor.viewer.remote.client.RISIntegrationServiceClient;
import com.torvodor.viewer.remote.client.ReportViewerServiceClient;
import com.torvodor.viewer.remote.client.ServerConfigurationServiceClient;
import com.torvodor.viewer.remote.client.StudyCommentServiceClient;
import com.torvodor.viewer.remote.client.StudyPresentationServiceClient;
import com.torvodor.viewer.remote.client.StudyQueryServiceClient;
import com.torvodor.viewer.remote.client.StudyRouteServiceClient;
import com.torvodor.viewer.remote.client.TeachingTaggingServiceClient;
import com.torvodor.viewer.remote.client.UserPreferencesAccessServiceClient;
import com.torvodor.viewer.remote.client.ViewerEventsServiceClient;
import com.torvodor.viewer.remote.client.ViewerXMLRequestIntegrationServiceClient;
import com.torvodor.viewer.remote.client.ViewerXMLResponseIntegrationServiceClient;
import com.torvodor.viewer.remote.client.ViewerXmlIntegrationServiceClient;
import com.torvodor.viewer.remote.client.VoiceClipServiceClient;
import com.torvodor.viewer.remote.client.WebServiceProxyClient;
import com.torvodor.viewer.remote.client.WorkflowStatusServiceClient;
import com.torvodor.viewer.remote.client.WorklistServiceClient;
import com.torvodor.viewer.remote.server.ServerContext;
import com.zennerel.pacs.services.AssignmentService;
import com.zennerel.pacs.services.ConfigurationWebService;
import com.zennerel.pacs.services.MacroMgmtService;
import com.zennerel.pacs.services.RulesEngineWebService;
import com.zennerel.pacs.services.StudyFetchService;
import com.zennerel.pacs.services.TeachingFileWorkflowService;
import com.zennerel.pacs.services.TemplatedUserManagementService;
import com.zennerel.pacs.services.UserProfileManagementService;
import com.zennerel.pacs.services.VirtualStudyLocationService;

import java.util.HashMap;
import java.util.prefs.Preferences;

import org.apache.log4j.Logger;

/**
 * Caches references to all client implementations. Keys are a concatenation of
 * service client and server url.
 */
public class WebServiceClientCache {

	/**
	 * Read only when a ServerContext is built, in the Exam, KeyImageSet, UserPreferencesAccess and
	 * WorkflowStatus getters. Changing it later does not affect clients that are already cached;
	 * only clients created after a remove or clearCache see the new value.
	 */
	private static boolean isCompressionEnabled = true;

	/**
	 * Used only by initWSClient, for its per-client timing lines at debug level.
	 */
	private static final Logger itsLogger = Logger.getLogger(WebServiceClientCache.class);
	/**
	 * Built eagerly when the class loads. The constructor is private and this is the only instance
	 * created here, so the instance lock that synchronized methods take is one lock for the whole
	 * program.
	 */
	private static final WebServiceClientCache itsInstance = new WebServiceClientCache();
	/**
	 * A plain HashMap, so it is not thread-safe on its own. The synchronized instance methods
	 * guard it, and all of them lock the single instance. Values are stored as Object, and each
	 * getter casts the value it finds under its own prefix. Two service types must therefore never
	 * share a prefix, or the cast would throw ClassCastException. 48 is only the initial capacity;
	 * the map grows past it as needed.
	 */
	private static final HashMap<String, Object> itsClientCache = new HashMap<String, Object>(48);

	/**
	 * Private, so getInstance is the only way to reach the cache.
	 */
	private WebServiceClientCache() {
	}
	
	/**
	 * Returns the same eagerly built object on every call; no lazy creation or locking is needed.
	 */
	public final static WebServiceClientCache getInstance() {
		return itsInstance;
	}

	/**
	 * Drops every entry at once and closes nothing. Later getter calls build fresh clients, and
	 * these pick up the current compression flag.
	 */
	public synchronized void clearCache() {
		itsClientCache.clear();
	}
	
	/**
	 * Differs from the other getters. The slash is added only to the key, not to the URL itself,
	 * and the key has no "+" after the prefix. The client is built straight from the URL string
	 * rather than from a ServerContext. For example, "ab" gives key
	 * "WorklistManagementServiceab/", and the client is built with "ab". A later call with "ab/"
	 * maps to the same key and returns that client.
	 */
	public synchronized WorklistManagementService getWorklistManagementService(String theServerURL) {
		String aKey = "WorklistManagementService" + theServerURL;
		// A null URL throws NullPointerException here, before the map is touched.
		if (!aKey.endsWith("/"))
			aKey += "/";
		WorklistManagementService aClient = (WorklistManagementService) itsClientCache.get(aKey);
		if (aClient == null) {
			aClient = new WorklistManagementService(theServerURL);
			if (aClient != null)
				itsClientCache.put(aKey, aClient);
		}
		return aClient;
	}
	
	/**
	 * Shows the pattern most getters follow. The URL is normalized first, so the key and the
	 * ServerContext see the same string.
	 */
	public synchronized AbpMapServiceClient getAbpMapServiceClient(String theServerURL) {
		// With URL "ab", both the key and the context use "ab/", and a caller passing "ab/"
		// reaches the same entry. "ab//" already ends in a slash, stays as is, and gets a separate
		// entry.
		if(!theServerURL.endsWith("/"))
			theServerURL += "/";
		String aKey = "AbpMapServiceClient+" + theServerURL;
		// A miss returns null from the map, and this leads to a new client.
		AbpMapServiceClient aClient = (AbpMapServiceClient) itsClientCache.get(aKey);
		if (aClient == null) {
			aClient = new AbpMapServiceClient(new ServerContext(theServerURL));
			// The new client is stored before it is returned. The lock is held throughout, so two
			// threads cannot both build one for the same key.
			if (aClient != null)
				itsClientCache.put(aKey, aClient);
		}
		return aClient;	
	}

	/**
	 * Must use the same "AbpMapServiceClient+" prefix and slash rule as the getter, or the entry
	 * stays. If the key is absent, remove does nothing.
	 */
	public synchronized void removeAbpMapServiceClient(String theServerURL) {
		if(!theServerURL.endsWith("/"))
			theServerURL += "/";
		String aKey = "AbpMapServiceClient+" + theServerURL;
		itsClientCache.remove(aKey);
	}
	
	public synchronized AccessControlServiceClient getAccessControlServiceClient(String theServerURL) {
		if(!theServerURL.endsWith("/"))
			theServerURL += "/";
		String aKey = "AccessControlServiceClient+" + theServerURL;
		AccessControlServiceClient aClient = (AccessControlServiceClient) itsClientCache.get(aKey);
		if (aClient == null) {
			aClient = new AccessControlServiceClient(new ServerContext(theServerURL));
			if (aClient != null)
				itsClientCache.put(aKey, aClient);
		}
		return aClient;		
	}

	public synchronized void removeAccessControlServiceClient(String theServerURL) {
		if(!theServerURL.endsWith("/"))
			theServerURL += "/";
		String aKey = "AccessControlServiceClient+" + theServerURL;
		itsClientCache.remove(aKey);
	}
	
	/**
	 * Removes the entry under "TorvodorServerServiceClient+" plus the normalized URL, if there is
	 * one.
	 */
	public synchronized void removeTorvodorServerServiceClient(String theServerURL) {
		if(!theServerURL.endsWith("/"))
			theServerURL += "/";
		String aKey = "TorvodorServerServiceClient+" + theServerURL;
		itsClientCache.remove(aKey);
	}

	
	
	/**
	 * The method name lacks "Client", but the key it removes does include
	 * "AnnotationStateServiceClient+".
	 */
	public synchronized void removeAnnotationStateService(String theServerURL) {
		if(!theServerURL.endsWith("/"))
			theServerURL += "/";
		String aKey = "AnnotationStateServiceClient+" + theServerURL;
		itsClientCache.remove(aKey);
	}

	
	/**
	 * initWSClient also builds this client eagerly.
	 */
	public synchronized TorvodorEventServiceClient getTorvodorEventServiceClient(String theServerURL) {
		if(!theServerURL.endsWith("/"))
			theServerURL += "/";
		String aKey = "TorvodorEventServiceClient+" + theServerURL;
		TorvodorEventServiceClient aClient = (TorvodorEventServiceClient) itsClientCache.get(aKey);
		if (aClient == null) {
			aClient = new TorvodorEventServiceClient(new ServerContext(theServerURL));
			if (aClient != null)
				itsClientCache.put(aKey, aClient);
		}
		return aClient;		
	}

	public synchronized void removeTorvodorEventServiceClient(String theServerURL) {
		if(!theServerURL.endsWith("/"))
			theServerURL += "/";
		String aKey = "TorvodorEventServiceClient+" + theServerURL;
		itsClientCache.remove(aKey);
	}
	
	/**
	 * Cached under "ConversionV5ToV6ServiceClient+", and removed again by
	 * removeConversionV5ToV6ServiceClient.
	 */
	public synchronized ConversionV5ToV6ServiceClient getConversionV5ToV6ServiceClient(String theServerURL) {
		if(!theServerURL.endsWith("/"))
			theServerURL += "/";
		String aKey = "ConversionV5ToV6ServiceClient+" + theServerURL;
		ConversionV5ToV6ServiceClient aClient = (ConversionV5ToV6ServiceClient) itsClientCache.get(aKey);
		if (aClient == null) {
			aClient = new ConversionV5ToV6ServiceClient(new ServerContext(theServerURL));
			if (aClient != null)
				itsClientCache.put(aKey, aClient);
		}
		return aClient;		
	}
	
	public synchronized void removeConversionV5ToV6ServiceClient(String theServerURL) {
		if(!theServerURL.endsWith("/"))
			theServerURL += "/";
		String aKey = "ConversionV5ToV6ServiceClient+" + theServerURL;
		itsClientCache.remove(aKey);
	}

	
	/**
	 * Removes the entry under "DicomDevicesServiceClient+" plus the normalized URL; an absent key
	 * changes nothing.
	 */
	public synchronized void removeDicomDevicesServiceClient(String theServerURL) {
		if(!theServerURL.endsWith("/"))
			theServerURL += "/";
		String aKey = "DicomDevicesServiceClient+" + theServerURL;
		itsClientCache.remove(aKey);
	}

	
	/**
	 * Paired with removeDicomQueryServiceClient, which uses the same prefix.
	 */
	public synchronized DicomQueryServiceClient getDicomQueryServiceClient(String theServerURL) {
		if(!theServerURL.endsWith("/"))
			theServerURL += "/";
		String aKey = "DicomQueryServiceClient+" + theServerURL;
		DicomQueryServiceClient aClient = (DicomQueryServiceClient) itsClientCache.get(aKey);
		if (aClient == null) {
			aClient = new DicomQueryServiceClient(new ServerContext(theServerURL));
			if (aClient != null)
				itsClientCache.put(aKey, aClient);
		}
		return aClient;		
	}

	public synchronized void removeDicomQueryServiceClient(String theServerURL) {
		if(!theServerURL.endsWith("/"))
			theServerURL += "/";
		String aKey = "DicomQueryServiceClient+" + theServerURL;
		itsClientCache.remove(aKey);
	}
	
	public synchronized ExamServiceClient getExamServiceClient(String theServerURL) {
		if(!theServerURL.endsWith("/"))
			theServerURL += "/";
		String aKey = "ExamServiceClient+" + theServerURL;
		ExamServiceClient aClient = (ExamServiceClient) itsClientCache.get(aKey);
		if (aClient == null) {
			// Uses the two-argument ServerContext, so the compression flag is fixed into this
			// client when it is built.
			aClient = new ExamServiceClient(new ServerContext(theServerURL, isCompressionEnabled));
			if (aClient != null)
				itsClientCache.put(aKey, aClient);
		}
		return aClient;		
	}

	public synchronized void removeExamServiceClient(String theServerURL) {
		if(!theServerURL.endsWith("/"))
			theServerURL += "/";
		String aKey = "ExamServiceClient+" + theServerURL;
		itsClientCache.remove(aKey);
	}

	/**
	 * Built with the one-argument ServerContext, so compression is not passed.
	 */
	public synchronized HangingProtocolServiceClient getHangingProtocolServiceClient(String theServerURL) {
		if(!theServerURL.endsWith("/"))
			theServerURL += "/";
		String aKey = "HangingProtocolServiceClient+" + theServerURL;
		HangingProtocolServiceClient aClient = (HangingProtocolServiceClient) itsClientCache.get(aKey);
		if (aClient == null) {
			aClient = new HangingProtocolServiceClient(new ServerContext(theServerURL));
			if (aClient != null)
				itsClientCache.put(aKey, aClient);
		}
		return aClient;		
	}

	public synchronized void removeHangingProtocolServiceClient(String theServerURL) {
		if(!theServerURL.endsWith("/"))
			theServerURL += "/";
		String aKey = "HangingProtocolServiceClient+" + theServerURL;
		itsClientCache.remove(aKey);
	}

	public synchronized ImageSetService getImageSetService(String theServerURL) {
		if(!theServerURL.endsWith("/"))
			theServerURL += "/";
		String aKey = "ImageSetService+" + theServerURL;
		ImageSetService aClient = (ImageSetService) itsClientCache.get(aKey);
		if (aClient == null) {
			// Built as a proxy of the ImageSetService type rather than a concrete client class. It
			// passes true as the second argument, while the other proxy getters here pass false.
			aClient = new WebServiceProxyClient(new ServerContext(theServerURL)).instantiateProxy(ImageSetService.class,true);
			if (aClient != null)
				itsClientCache.put(aKey, aClient);
		}
		return aClient;		
	}

	public synchronized void removeImageSetService(String theServerURL) {
		if(!theServerURL.endsWith("/"))
			theServerURL += "/";
		String aKey = "ImageSetService+" + theServerURL;
		itsClientCache.remove(aKey);
	}

	/**
	 * Returns the cached proxy for the study fetch service, creating it if needed.
	 * @param theServerURL
	 * @return the study fetch service proxy
	 */
	public synchronized StudyFetchService getStudyFetchService(String theServerURL) {
		
		if(!theServerURL.endsWith("/"))
			theServerURL += "/";
		String aKey = "StudyFetchService+" + theServerURL;
		StudyFetchService aClient = (StudyFetchService) itsClientCache.get(aKey);
		if (aClient == null) {
			aClient = new WebServiceProxyClient(new ServerContext(theServerURL)).instantiateProxy(StudyFetchService.class,false);
			// Only a non-null proxy is cached. If instantiateProxy returns null, null goes to the
			// caller and the next call tries again.
			if (aClient != null)
				itsClientCache.put(aKey, aClient);
		}
		return aClient;		
	}

	public synchronized KeyImageSetServiceClient getKeyImageSetServiceClient(String theServerURL) {
		if(!theServerURL.endsWith("/"))
			theServerURL += "/";
		String aKey = "KeyImageSetServiceClient+" + theServerURL;
		KeyImageSetServiceClient aClient = (KeyImageSetServiceClient) itsClientCache.get(aKey);
		if (aClient == null) {
			// The compression flag is passed here as well; removeKeyImageSetServiceClient evicts
			// it so it can be rebuilt with the current flag.
			aClient = new KeyImageSetServiceClient(new ServerContext(theServerURL, isCompressionEnabled));
			if (aClient != null)
				itsClientCache.put(aKey, aClient);
		}
		return aClient;		
	}

	public synchronized void removeKeyImageSetServiceClient(String theServerURL) {
		if(!theServerURL.endsWith("/"))
			theServerURL += "/";
		String aKey = "KeyImageSetServiceClient+" + theServerURL;
		itsClientCache.remove(aKey);
	}

	/**
	 * Built with the plain ServerContext; removeOrderQueryServiceClient removes it.
	 */
	public synchronized OrderQueryServiceClient getOrderQueryServiceClient(String theServerURL) {
		if(!theServerURL.endsWith("/"))
			theServerURL += "/";
		String aKey = "OrderQueryServiceClient+" + theServerURL;
		OrderQueryServiceClient aClient = (OrderQueryServiceClient) itsClientCache.get(aKey);
		if (aClient == null) {
			aClient = new OrderQueryServiceClient(new ServerContext(theServerURL));
			if (aClient != null)
				itsClientCache.put(aKey, aClient);
		}
		return aClient;		
	}

	public synchronized void removeOrderQueryServiceClient(String theServerURL) {
		if(!theServerURL.endsWith("/"))
			theServerURL += "/";
		String aKey = "OrderQueryServiceClient+" + theServerURL;
		itsClientCache.remove(aKey);
	}
	
	/**
	 * Uses the "PDEServiceClient+" prefix; removePDEServiceClient uses the same prefix.
	 */
	public synchronized PDEServiceClient getPDEServiceClient(String theServerURL) {
		if(!theServerURL.endsWith("/"))
			theServerURL += "/";
		String aKey = "PDEServiceClient+" + theServerURL;
		PDEServiceClient aClient = (PDEServiceClient) itsClientCache.get(aKey);
		if (aClient == null) {
			aClient = new PDEServiceClient(new ServerContext(theServerURL));
			if (aClient != null)
				itsClientCache.put(aKey, aClient);
		}			
		return aClient;		
	}

	/**
	 * Only clearCache evicts this entry.
	 */
	public synchronized ProviderServiceClient getProviderServiceClient(String theServerURL) {
		if(!theServerURL.endsWith("/"))
			theServerURL += "/";
		String aKey = "ProviderServiceClient+" + theServerURL;
		ProviderServiceClient aClient = (ProviderServiceClient) itsClientCache.get(aKey);
		if (aClient == null) {
			aClient = new ProviderServiceClient(new ServerContext(theServerURL));
			if (aClient != null)
				itsClientCache.put(aKey, aClient);
		}			
		return aClient;		
	}
	
	public synchronized void removePDEServiceClient(String theServerURL) {
		if(!theServerURL.endsWith("/"))
			theServerURL += "/";
		String aKey = "PDEServiceClient+" + theServerURL;
		itsClientCache.remove(aKey);
	}
	
	/**
	 * Uses the "QuestionnaireServiceClient+" prefix, shared with removeQuestionnaireServiceClient.
	 */
	public synchronized QuestionnaireServiceClient getQuestionnaireServiceClient(String theServerURL) {
		if(!theServerURL.endsWith("/"))
			theServerURL += "/";
		String aKey = "QuestionnaireServiceClient+" + theServerURL;
		QuestionnaireServiceClient aClient = (QuestionnaireServiceClient) itsClientCache.get(aKey);
		if (aClient == null) {
			aClient = new QuestionnaireServiceClient(new ServerContext(theServerURL));
			if (aClient != null)
				itsClientCache.put(aKey, aClient);
		}
		return aClient;		
	}

	public synchronized void removeQuestionnaireServiceClient(String theServerURL) {
		if(!theServerURL.endsWith("/"))
			theServerURL += "/";
		String aKey = "QuestionnaireServiceClient+" + theServerURL;
		itsClientCache.remove(aKey);
	}

	
	/**
	 * Built with the plain ServerContext; removeReportViewerServiceClient uses the same key.
	 */
	public synchronized ReportViewerServiceClient getReportViewerServiceClient(String theServerURL) {
		if(!theServerURL.endsWith("/"))
			theServerURL += "/";
		String aKey = "ReportViewerServiceClient+" + theServerURL;
		ReportViewerServiceClient aClient = (ReportViewerServiceClient) itsClientCache.get(aKey);
		if (aClient == null) {
			aClient = new ReportViewerServiceClient(new ServerContext(theServerURL));
			if (aClient != null)
				itsClientCache.put(aKey, aClient);
		}
		return aClient;		
	}

	public synchronized void removeReportViewerServiceClient(String theServerURL) {
		if(!theServerURL.endsWith("/"))
			theServerURL += "/";
		String aKey = "ReportViewerServiceClient+" + theServerURL;
		itsClientCache.remove(aKey);
	}
		
	/**
	 * initWSClient builds this client eagerly; its remove method uses the same prefix.
	 */
	public synchronized StudyCommentServiceClient getStudyCommentServiceClient(String theServerURL) {
		if(!theServerURL.endsWith("/"))
			theServerURL += "/";
		String aKey = "StudyCommentServiceClient+" + theServerURL;
		StudyCommentServiceClient aClient = (StudyCommentServiceClient) itsClientCache.get(aKey);
		if (aClient == null) {
			aClient = new StudyCommentServiceClient(new ServerContext(theServerURL));
			if (aClient != null)
				itsClientCache.put(aKey, aClient);
		}
		return aClient;		
	}

	public synchronized void removeStudyCommentServiceClient(String theServerURL) {
		if(!theServerURL.endsWith("/"))
			theServerURL += "/";
		String aKey = "StudyCommentServiceClient+" + theServerURL;
		itsClientCache.remove(aKey);
	}

	/**
	 * Uses the "StudyPresentationServiceClient+" prefix, as its remove method does.
	 */
	public synchronized StudyPresentationServiceClient getStudyPresentationServiceClient(String theServerURL) {
		if(!theServerURL.endsWith("/"))
			theServerURL += "/";
		String aKey = "StudyPresentationServiceClient+" + theServerURL;
		StudyPresentationServiceClient aClient = (StudyPresentationServiceClient) itsClientCache.get(aKey);
		if (aClient == null) {
			aClient = new StudyPresentationServiceClient(new ServerContext(theServerURL));
			if (aClient != null)
				itsClientCache.put(aKey, aClient);
		}
		return aClient;		
	}

	public synchronized void removeStudyPresentationServiceClient(String theServerURL) {
		if(!theServerURL.endsWith("/"))
			theServerURL += "/";
		String aKey = "StudyPresentationServiceClient+" + theServerURL;
		itsClientCache.remove(aKey);
	}
	
	/**
	 * Paired with removeStudyRouteServiceClient.
	 */
	public synchronized StudyRouteServiceClient getStudyRouteServiceClient(String theServerURL) {
		if(!theServerURL.endsWith("/"))
			theServerURL += "/";
		String aKey = "StudyRouteServiceClient+" + theServerURL;
		StudyRouteServiceClient aClient = (StudyRouteServiceClient) itsClientCache.get(aKey);
		if (aClient == null) {
			aClient = new StudyRouteServiceClient(new ServerContext(theServerURL));
			if (aClient != null)
				itsClientCache.put(aKey, aClient);
		}		
		return aClient;		
	}
	
	public synchronized void removeStudyRouteServiceClient(String theServerURL) {
		if(!theServerURL.endsWith("/"))
			theServerURL += "/";

		String aKey = "StudyRouteServiceClient+" + theServerURL;
		itsClientCache.remove(aKey);
	}

	public synchronized UserPreferencesAccessServiceClient getUserPreferencesAccessServiceClient(String theServerURL) {
		if(!theServerURL.endsWith("/"))
			theServerURL += "/";
		String aKey = "UserPreferencesAccessServiceClient+" + theServerURL;
		UserPreferencesAccessServiceClient aClient = (UserPreferencesAccessServiceClient) itsClientCache.get(aKey);
		if (aClient == null) {
			// Built with the compression flag; only clearCache evicts this entry.
			aClient = new UserPreferencesAccessServiceClient(new ServerContext(theServerURL, isCompressionEnabled));
			if (aClient != null)
				itsClientCache.put(aKey, aClient);
		}		
		return aClient;		
	}
	
	public synchronized ViewerEventsServiceClient getViewerEventsServiceClient(String theServerURL) {
		if(!theServerURL.endsWith("/"))
			theServerURL = theServerURL + "/";
		String aKey = "ViewerEventsServiceClient+" + theServerURL;
		ViewerEventsServiceClient aClient = (ViewerEventsServiceClient) itsClientCache.get(aKey);
		if (aClient == null) {
			aClient = new ViewerEventsServiceClient(new ServerContext(theServerURL));
			if (aClient != null)
				itsClientCache.put(aKey, aClient);
		}		
		return aClient;		
	}
	
	public synchronized void removeViewerEventsServiceClient(String theServerURL) {
		if(!theServerURL.endsWith("/"))
			theServerURL += "/";
		String aKey = "ViewerEventsServiceClient+" + theServerURL;
		itsClientCache.remove(aKey);
	}

	/**
	 * Keys are case-sensitive, so "ViewerXmlIntegrationServiceClient+" and
	 * "ViewerXMLResponseIntegrationServiceClient+" name separate entries.
	 */
	public synchronized ViewerXmlIntegrationServiceClient getViewerXmlIntegrationServiceClient(String theServerURL) {
		if(!theServerURL.endsWith("/"))
			theServerURL += "/";
		String aKey = "ViewerXmlIntegrationServiceClient+" + theServerURL;
		ViewerXmlIntegrationServiceClient aClient = (ViewerXmlIntegrationServiceClient) itsClientCache.get(aKey);
		if (aClient == null) {
			aClient = new ViewerXmlIntegrationServiceClient(new ServerContext(theServerURL));
			if (aClient != null)
				itsClientCache.put(aKey, aClient);
		}			
		return aClient;		
	}

	public synchronized void removeViewerXmlIntegrationServiceClient(String theServerURL) {
		if(!theServerURL.endsWith("/"))
			theServerURL += "/";
		String aKey = "ViewerXmlIntegrationServiceClient+" + theServerURL;
		itsClientCache.remove(aKey);
	}

	
	/**
	 * Its remove method is removeViewerXMLResponseIntegrationServiceClient.
	 */
	public synchronized ViewerXMLResponseIntegrationServiceClient getViewerXMLResponseIntegrationServiceClient(String theServerURL) {
		if(!theServerURL.endsWith("/"))
			theServerURL += "/";
		String aKey = "ViewerXMLResponseIntegrationServiceClient+" + theServerURL;
		ViewerXMLResponseIntegrationServiceClient aClient = (ViewerXMLResponseIntegrationServiceClient) itsClientCache.get(aKey);
		if (aClient == null) {
			aClient = new ViewerXMLResponseIntegrationServiceClient(new ServerContext(theServerURL));
			if (aClient != null)
				itsClientCache.put(aKey, aClient);
		}			
		return aClient;		
	}
	
	/**
	 * Removed by removeViewerXMLRequestIntegrationService, whose name lacks "Client" but whose key
	 * matches this prefix.
	 */
	public synchronized ViewerXMLRequestIntegrationServiceClient getViewerXMLRequestIntegrationServiceClient(String theServerURL) {
		if(!theServerURL.endsWith("/"))
			theServerURL += "/";
		String aKey = "ViewerXMLRequestIntegrationServiceClient+" + theServerURL;
		ViewerXMLRequestIntegrationServiceClient aClient = (ViewerXMLRequestIntegrationServiceClient) itsClientCache.get(aKey);
		if (aClient == null) {
			aClient = new ViewerXMLRequestIntegrationServiceClient(new ServerContext(theServerURL));
			if (aClient != null)
				itsClientCache.put(aKey, aClient);
		}			
		return aClient;		
	}
	
	/**
	 * Only clearCache evicts this entry.
	 */
	public synchronized StudyQueryServiceClient getStudyQueryServiceClient(String theServerURL) {
		if(!theServerURL.endsWith("/"))
			theServerURL += "/";
		String aKey = "StudyQueryServiceClient+" + theServerURL;
		StudyQueryServiceClient aClient = (StudyQueryServiceClient) itsClientCache.get(aKey);
		if (aClient == null) {
			aClient = new StudyQueryServiceClient(new ServerContext(theServerURL));
			if (aClient != null)
				itsClientCache.put(aKey, aClient);
		}			
		return aClient;		
	}

	
	
	/**
	 * Removes only the Response entry; the Request and Xml integration entries stay.
	 */
	public synchronized void removeViewerXMLResponseIntegrationServiceClient(String theServerURL) {
		if(!theServerURL.endsWith("/"))
			theServerURL += "/";
		String aKey = "ViewerXMLResponseIntegrationServiceClient+" + theServerURL;
		itsClientCache.remove(aKey);
	}

	/**
	 * Uses the "VoiceClipServiceClient+" prefix, as its remove method does.
	 */
	public synchronized VoiceClipServiceClient getVoiceClipServiceClient(String theServerURL) {
		if(!theServerURL.endsWith("/"))
			theServerURL += "/";
		String aKey = "VoiceClipServiceClient+" + theServerURL;
		VoiceClipServiceClient aClient = (VoiceClipServiceClient) itsClientCache.get(aKey);
		if (aClient == null) {
			aClient = new VoiceClipServiceClient(new ServerContext(theServerURL));
			if (aClient != null)
				itsClientCache.put(aKey, aClient);
		}		
		return aClient;		
	}

	public synchronized void removeVoiceClipServiceClient(String theServerURL) {
		if(!theServerURL.endsWith("/"))
			theServerURL += "/";
		String aKey = "VoiceClipServiceClient+" + theServerURL;
		itsClientCache.remove(aKey);
	}
	
	public synchronized WorkflowStatusServiceClient getWorkflowStatusServiceClient(String theServerURL) {
		if(!theServerURL.endsWith("/"))
			theServerURL += "/";
		String aKey = "WorkflowStatusServiceClient+" + theServerURL;
		WorkflowStatusServiceClient aClient = (WorkflowStatusServiceClient) itsClientCache.get(aKey);
		if (aClient == null) {
			// The last of the four getters that pass the compression flag.
			aClient = new WorkflowStatusServiceClient(new ServerContext(theServerURL, isCompressionEnabled));
			if (aClient != null)
				itsClientCache.put(aKey, aClient);
		}		
		return aClient;		
	}
	
	public synchronized void removeWorkflowStatusServiceClient(String theServerURL) {
		if(!theServerURL.endsWith("/"))
			theServerURL += "/";
		String aKey = "WorkflowStatusServiceClient+" + theServerURL;
		itsClientCache.remove(aKey);
	}

	/**
	 * Shares its "WorklistServiceClient+" prefix with removeWorklistServiceClient; initWSClient
	 * builds it eagerly.
	 */
	public synchronized WorklistServiceClient getWorklistServiceClient(String theServerURL) {
		if(!theServerURL.endsWith("/"))
			theServerURL += "/";
		String aKey = "WorklistServiceClient+" + theServerURL;
		WorklistServiceClient aClient = (WorklistServiceClient) itsClientCache.get(aKey);
		if (aClient == null) {
			aClient = new WorklistServiceClient(new ServerContext(theServerURL));
			itsClientCache.put(aKey, aClient);
		}		
		return aClient;
	}

	
	/**
	 * The method name says Tagging, but the key prefix is "TeachingTaggingServiceClient+".
	 */
	public synchronized TeachingTaggingServiceClient getTaggingServiceClient(String theServerURL) {
		if(!theServerURL.endsWith("/"))
			theServerURL += "/";
		String aKey = "TeachingTaggingServiceClient+" + theServerURL;
		TeachingTaggingServiceClient aClient = (TeachingTaggingServiceClient) itsClientCache.get(aKey);
		if (aClient == null) {
			aClient = new TeachingTaggingServiceClient(new ServerContext(theServerURL));
			if (aClient != null)
				itsClientCache.put(aKey, aClient);
		}		
		return aClient;
	}

	public synchronized FusionServiceClient getFusionServiceClient(String theServerURL) {
		// Only a URL longer than five characters whose first five characters are "file:" (in any
		// case) is replaced, by the server URL from PreferenceManager.
		if (theServerURL.length() > 5) {
			// For example, "FILE:/x/y" lowercases its first five characters to "file:", so it is
			// replaced. The bare "file:" is only five characters long, so it is kept and becomes
			// "file:/".
			String aStartString = theServerURL.substring(0, 5).toLowerCase();
			if ("file:".equals(aStartString)) {
				// coming from an xml request host name is missing;
				theServerURL = PreferenceManager.getInstance().getServerURL();
			}
		}
		// Runs after the substitution, so the URL from PreferenceManager is normalized as well.
		if (!theServerURL.endsWith("/"))
			theServerURL += "/";
		
		// The key is built from the substituted URL. All "file:" URLs longer than five characters
		// therefore share the one client for the configured server.
		String aKey = "FusionServiceClient+" + theServerURL;
		FusionServiceClient aClient = (FusionServiceClient) itsClientCache.get(aKey);
		if (aClient == null) {
			aClient = new FusionServiceClient(new ServerContext(theServerURL));
			if (aClient != null)
				itsClientCache.put(aKey, aClient);
		}		
		return aClient;		
	}

	/**
	 * Built with the plain ServerContext; only clearCache evicts it.
	 */
	public synchronized CredentialServiceClient getCredentialServiceClient(String theServerURL) {
		if(!theServerURL.endsWith("/"))
			theServerURL += "/";
		String aKey = "CredentialServiceClient+" + theServerURL;
		CredentialServiceClient aClient = (CredentialServiceClient) itsClientCache.get(aKey);
		if (aClient == null) {
			aClient = new CredentialServiceClient(new ServerContext(theServerURL));
			if (aClient != null)
				itsClientCache.put(aKey, aClient);
		}			
		return aClient;
	}

	/**
	 * Uses the "IntegrationServiceClient+" prefix, which differs from the XML and custom tag
	 * integration prefixes.
	 */
	public synchronized IntegrationServiceClient getIntegrationServiceClient(String theServerURL) {
		if(!theServerURL.endsWith("/"))
			theServerURL += "/";
		String aKey = "IntegrationServiceClient+" + theServerURL;
		IntegrationServiceClient aClient = (IntegrationServiceClient) itsClientCache.get(aKey);
		if (aClient == null) {
			aClient = new IntegrationServiceClient(new ServerContext(theServerURL));
			if (aClient != null)
				itsClientCache.put(aKey, aClient);
		}		
		return aClient;		
	}

	/**
	 * Must match the "WorklistServiceClient+" prefix used by getWorklistServiceClient.
	 */
	public synchronized void removeWorklistServiceClient(String theServerURL) {
		if(!theServerURL.endsWith("/"))
			theServerURL += "/";
		String aKey = "WorklistServiceClient+" + theServerURL;
		itsClientCache.remove(aKey);
	}

	/**
	 * The first client that initWSClient builds.
	 */
	public synchronized ServerConfigurationServiceClient getServerConfigurationServiceClient(String theServerURL) {
		if(!theServerURL.endsWith("/"))
			theServerURL += "/";
		String aKey = "ServerConfigurationServiceClient+" + theServerURL;
		ServerConfigurationServiceClient aClient = (ServerConfigurationServiceClient) itsClientCache.get(aKey);
		if (aClient == null) {
			aClient = new ServerConfigurationServiceClient(new ServerContext(theServerURL));
			if (aClient != null)
				itsClientCache.put(aKey, aClient);
		}			
		return aClient;		
	}
	
	/**
	 * The method name drops "Service", but the key keeps the full
	 * "ServerConfigurationServiceClient+" prefix that the getter uses.
	 */
	public synchronized void removeServerConfigurationClient(String theServerURL) {
		if(!theServerURL.endsWith("/"))
			theServerURL += "/";
		String aKey = "ServerConfigurationServiceClient+" + theServerURL;
		itsClientCache.remove(aKey);
	}

	/**
	 * Defined ahead of its getter, with the same "IMUserDetailServiceClient+" key.
	 */
	public synchronized void removeIMUserDetailServiceClient(String theServerURL) {
		if(!theServerURL.endsWith("/"))
			theServerURL += "/";
		String aKey = "IMUserDetailServiceClient+" + theServerURL;
		itsClientCache.remove(aKey);
	}
	
	public synchronized IMUserDetailServiceClient getIMUserDetailServiceClient(String theServerURL) {
		if(!theServerURL.endsWith("/"))
			theServerURL += "/";
		String aKey = "IMUserDetailServiceClient+" + theServerURL;
		IMUserDetailServiceClient aClient = (IMUserDetailServiceClient) itsClientCache.get(aKey);
		if (aClient == null) {
			aClient = new IMUserDetailServiceClient(new ServerContext(theServerURL));
			if (aClient != null)
				itsClientCache.put(aKey, aClient);
		}			
		return aClient;		
	}

	/**
	 * Returns the cached proxy for the teaching file workflow service, creating it if needed.
	 * @param theServerURL
	 * @return the teaching file workflow service proxy
	 */
	public synchronized TeachingFileWorkflowService getTeachingFileWorkflowService(String theServerURL) {
		
		if(!theServerURL.endsWith("/"))
			theServerURL += "/";
		// The prefix is "TeachingFileWorkflow+", not the full type name.
		String aKey = "TeachingFileWorkflow+" + theServerURL;
		TeachingFileWorkflowService aClient = (TeachingFileWorkflowService) itsClientCache.get(aKey);
		if (aClient == null) {
			aClient = new WebServiceProxyClient(new ServerContext(theServerURL)).instantiateProxy(TeachingFileWorkflowService.class,false);
			if (aClient != null)
				itsClientCache.put(aKey, aClient);
		}
		return aClient;		
	}
	
	/**
	 * Static and not tied to the instance lock. It updates the in-memory flag and also writes the
	 * value to the user preferences node for this class's package, under "isCompressionEnabled".
	 */
	public static void setCompressionEnabled(boolean isCompressionEnabled) {
		WebServiceClientCache.isCompressionEnabled = isCompressionEnabled;
		// Preferences.userNodeForPackage keys the node by package, so any class in this package
		// shares it.
		Preferences prefs = Preferences.userNodeForPackage(WebServiceClientCache.class);
		prefs.putBoolean("isCompressionEnabled", isCompressionEnabled);
		
	}

	/**
	 * Returns the value held in memory; the stored preference is not read here.
	 */
	public static boolean isCompressionEnabled() {
		return isCompressionEnabled;
	}

	/**
	 * Warms the cache for one URL by calling eleven getters in a fixed order, each timed
	 * separately. Each getter takes the lock on its own, so other threads can run between calls.
	 * Clients already cached are not rebuilt, so their timings show only the lookup.
	 */
	public static void initWSClient(String theURL) {
		itsLogger.debug("Creating WS Clients---------COMPRESSION ENABLED----------------"+isCompressionEnabled);
		// The overall start time, which the final log line uses to report the total.
		long globalStartTime = System.nanoTime();
		WebServiceClientCache instance = WebServiceClientCache.getInstance();
		long wsStartTime = System.nanoTime();
		instance.getServerConfigurationServiceClient(theURL);
		// nanoTime differences are in nanoseconds, and multiplying by 1e-6 gives milliseconds. For
		// example, 2,500,000 ns is logged as 2.5ms.
		itsLogger.debug("WS Profile:Time taken to create getServerConfigurationServiceClient "+(System.nanoTime()-wsStartTime)*1e-6+"ms");
		wsStartTime = System.nanoTime();
		instance.getWorklistServiceClient(theURL);
		itsLogger.debug("WS Profile:Time taken to create getWorklistServiceClient "+(System.nanoTime()-wsStartTime)*1e-6+"ms");
		wsStartTime = System.nanoTime();
		instance.getUserPreferencesAccessServiceClient(theURL);
		itsLogger.debug("WS Profile:Time taken to create getUserPreferencesAccessServiceClient "+(System.nanoTime()-wsStartTime)*1e-6+"ms");
		wsStartTime = System.nanoTime();
		instance.getStudyCommentServiceClient(theURL);
		itsLogger.debug("WS Profile:Time taken to create getStudyCommentServiceClient "+(System.nanoTime()-wsStartTime)*1e-6+"ms");
		wsStartTime = System.nanoTime();
		instance.getKeyImageSetServiceClient(theURL);
		itsLogger.debug("WS Profile:Time taken to create getKeyImageSetServiceClient "+(System.nanoTime()-wsStartTime)*1e-6+"ms");
		wsStartTime = System.nanoTime();
		instance.getExamServiceClient(theURL);
		itsLogger.debug("WS Profile:Time taken to create getExamServiceClient(String) "+(System.nanoTime()-wsStartTime)*1e-6+"ms");
		wsStartTime = System.nanoTime();
		instance.getTorvodorEventServiceClient(theURL);
		itsLogger.debug("WS Profile:Time taken to create getTorvodorEventServiceClient "+(System.nanoTime()-wsStartTime)*1e-6+"ms");
		wsStartTime = System.nanoTime();
		instance.getWorkflowStatusServiceClient(theURL);
		itsLogger.debug("WS Profile:Time taken to create getWorkflowStatusServiceClient "+(System.nanoTime()-wsStartTime)*1e-6+"ms");
		wsStartTime = System.nanoTime();
		// The getter name here is getTemplateUserManagementService, but its key prefix is
		// "TemplatedUserManagementService+".
		instance.getTemplateUserManagementService(theURL);
		itsLogger.debug("WS Profile:Time taken to create getTemplateUserManagementService "+(System.nanoTime()-wsStartTime)*1e-6+"ms");
		wsStartTime = System.nanoTime();
		instance.getUserProfileManagementService(theURL);
		itsLogger.debug("WS Profile:Time taken to create getUserProfileManagementService "+(System.nanoTime()-wsStartTime)*1e-6+"ms");
		wsStartTime = System.nanoTime();
		instance.getRulesEngineWebService(theURL);
		itsLogger.debug("WS Profile:Time taken to create RulesEngineWebService "+(System.nanoTime()-wsStartTime)*1e-6+"ms");
		// The total includes the time for each debug call as well as each client build.
		itsLogger.debug("WS Profile: for creating the clients " + (System.nanoTime() - globalStartTime) * 1e-6 + "ms");
	}

	/**
	 * Uses the "CustomTagIntegrationServiceClient+" prefix; only clearCache evicts it.
	 */
	public synchronized CustomTagIntegrationServiceClient getCustomTagIntegrationServiceClient(String theServerURL) {
		if(!theServerURL.endsWith("/"))
			theServerURL += "/";
		String aKey = "CustomTagIntegrationServiceClient+" + theServerURL;
		CustomTagIntegrationServiceClient aClient = (CustomTagIntegrationServiceClient) itsClientCache.get(aKey);
		if (aClient == null) {
			aClient = new CustomTagIntegrationServiceClient(new ServerContext(theServerURL));
			if (aClient != null)
				itsClientCache.put(aKey, aClient);
		}			
		return aClient;
	}

	/**
	 * Built with the plain ServerContext under "RISIntegrationServiceClient+".
	 */
	public synchronized RISIntegrationServiceClient getRISIntegrationServiceClient(String theServerURL) {
		if(!theServerURL.endsWith("/"))
			theServerURL += "/";
		String aKey = "RISIntegrationServiceClient+" + theServerURL;
		RISIntegrationServiceClient aClient = (RISIntegrationServiceClient) itsClientCache.get(aKey);
		if (aClient == null) {
			aClient = new RISIntegrationServiceClient(new ServerContext(theServerURL));
			if (aClient != null)
				itsClientCache.put(aKey, aClient);
		}			
		return aClient;
	}

	public synchronized DICOMPrintServiceClient getDicomPrintServiceClient(String theServerURL) {
		if(!theServerURL.endsWith("/"))
			theServerURL += "/";
		// The key starts with a space and has a space before "+". Any code that builds this key
		// must reproduce " DicomPrintServiceClient +" exactly.
		String aKey = " DicomPrintServiceClient +" + theServerURL;
		DICOMPrintServiceClient aClient = (DICOMPrintServiceClient) itsClientCache.get(aKey);
		if (aClient == null) {
			aClient = new DICOMPrintServiceClient(new ServerContext(theServerURL));
			if (aClient != null)
				itsClientCache.put(aKey, aClient);
		}			
		return aClient;
	}

	
	public synchronized QCOperationClient getQCOperationClient(String theServerURL) {
		if(!theServerURL.endsWith("/"))
			theServerURL += "/";
		// The prefix holds a space before "+": "QCOperationClient +".
		String aKey = "QCOperationClient +" + theServerURL;
		QCOperationClient aClient = (QCOperationClient) itsClientCache.get(aKey);
		if (aClient == null) {
			aClient = new QCOperationClient(new ServerContext(theServerURL));
			if (aClient != null)
				itsClientCache.put(aKey, aClient);
		}			
		return aClient;
	}	 

	/**
	 * A proxy, cached only when instantiateProxy returns non-null; initWSClient calls it.
	 */
	public synchronized TemplatedUserManagementService getTemplateUserManagementService(String theServerURL) {
		if(!theServerURL.endsWith("/"))
			theServerURL += "/";
		String aKey = "TemplatedUserManagementService+" + theServerURL;
		TemplatedUserManagementService aClient = (TemplatedUserManagementService) itsClientCache.get(aKey);
		if (aClient == null) {
			aClient = new WebServiceProxyClient(new ServerContext(theServerURL)).instantiateProxy(TemplatedUserManagementService.class,false);
			if (aClient != null)
				itsClientCache.put(aKey, aClient);
		}
		return aClient;		
	}
	/**
	 * The same proxy pattern, with a local that starts as null and is replaced by the lookup
	 * result.
	 */
	public synchronized UserProfileManagementService getUserProfileManagementService (String serverUrl) {
		UserProfileManagementService proxy =  null;
		if(!serverUrl.endsWith("/"))
			serverUrl += "/";
		String key = "UserProfileManagementService+" + serverUrl;	
		proxy = (UserProfileManagementService) itsClientCache.get(key);
		if (proxy == null) {
			proxy = new WebServiceProxyClient(new ServerContext(serverUrl)).instantiateProxy(UserProfileManagementService.class,false);
			if (proxy != null)
				itsClientCache.put(key, proxy);
		}
		return proxy;
	}

	/**
	 * The last getter in initWSClient's sequence.
	 */
	public synchronized RulesEngineWebService getRulesEngineWebService(String theServerURL) {
		if(!theServerURL.endsWith("/"))
			theServerURL += "/";
		String aKey = "RulesEngineWebService+" + theServerURL;
		RulesEngineWebService aClient = (RulesEngineWebService) itsClientCache.get(aKey);
		if (aClient == null) {
			aClient = new WebServiceProxyClient(new ServerContext(theServerURL)).instantiateProxy(RulesEngineWebService.class,false);
			if (aClient != null)
				itsClientCache.put(aKey, aClient);
		}
		return aClient;
	}

	/**
	 * Removed by removeMacroMgmtService with the same "MacroMgmtService+" key.
	 */
	public synchronized MacroMgmtService getMacroMgmtService(String theServerURL) {
		if(!theServerURL.endsWith("/"))
			theServerURL += "/";
		String aKey = "MacroMgmtService+" + theServerURL;
		MacroMgmtService aClient = (MacroMgmtService) itsClientCache.get(aKey);
		if (aClient == null) {
			aClient = new WebServiceProxyClient(new ServerContext(theServerURL)).instantiateProxy(MacroMgmtService.class,false);
			if (aClient != null)
				itsClientCache.put(aKey, aClient);
		}
		return aClient;		
	}
	public synchronized void removeMacroMgmtService(String theServerURL) {
		if(!theServerURL.endsWith("/"))
			theServerURL += "/";
		String aKey = "MacroMgmtService+" + theServerURL;
		itsClientCache.remove(aKey);
	}

	/**
	 * A proxy built with false as the second argument; only clearCache evicts it.
	 */
	public synchronized VirtualStudyLocationService getVirtualStudyLocationService(String theServerURL) {
		if(!theServerURL.endsWith("/"))
			theServerURL += "/";
		String aKey = "VirtualStudyLocationService+" + theServerURL;
		VirtualStudyLocationService aClient = (VirtualStudyLocationService) itsClientCache.get(aKey);
		if (aClient == null) {
			aClient = new WebServiceProxyClient(new ServerContext(theServerURL)).instantiateProxy(VirtualStudyLocationService.class,false);
			if (aClient != null)
				itsClientCache.put(aKey, aClient);
		}
		return aClient;
	}
	
	/**
	 * A proxy cached under "AssignmentService+"; null results are not stored.
	 */
	public synchronized AssignmentService getAssignmentService(String theServerURL) {
		if(!theServerURL.endsWith("/"))
			theServerURL += "/";
		String aKey = "AssignmentService+" + theServerURL;
		AssignmentService aClient = (AssignmentService) itsClientCache.get(aKey);
		if (aClient == null) {
			aClient = new WebServiceProxyClient(new ServerContext(theServerURL)).instantiateProxy(AssignmentService.class,false);
			if (aClient != null)
				itsClientCache.put(aKey, aClient);
		}
		return aClient;
	}
	
	
	public synchronized void removeViewerXMLRequestIntegrationService(String theServerURL) {
		if(!theServerURL.endsWith("/"))
			theServerURL += "/";
		// Removes only the entry stored under "ViewerXMLRequestIntegrationServiceClient+" and the URL
		// with its trailing slash. An absent key is a no-op.
		String aKey = "ViewerXMLRequestIntegrationServiceClient+" + theServerURL;
		itsClientCache.remove(aKey);
	}
	
	/**
	 * The method name omits "Web", but the key uses "ConfigurationWebService+".
	 */
	public synchronized ConfigurationWebService getConfigurationService(String theServerURL) {
		if(!theServerURL.endsWith("/"))
			theServerURL += "/";
		String aKey = "ConfigurationWebService+" + theServerURL;
		ConfigurationWebService aClient = (ConfigurationWebService) itsClientCache.get(aKey);
		if (aClient == null) {
			aClient = new WebServiceProxyClient(new ServerContext(theServerURL)).instantiateProxy(ConfigurationWebService.class,false);
			if (aClient != null)
				itsClientCache.put(aKey, aClient);
		}
		return aClient;
	}
	
	/**
	 * Must keep the "ConfigurationWebService+" prefix that getConfigurationService uses.
	 */
	public synchronized void removeConfigurationService(String theServerURL) {
		if(!theServerURL.endsWith("/"))
			theServerURL += "/";
		String aKey = "ConfigurationWebService+" + theServerURL;
		itsClientCache.remove(aKey);
	}

}
