/*
 * Caches the studies named by a study instance UID list. The constructor passes that list, in the
 * position other handlers use for study status, to the five-argument base constructor along with
 * the server URL. It also keeps the event name, which decides the kind of cache request. Failures
 * are logged with their stack trace and not rethrown.
 */
package com.torvodor.viewer.integration.xml;

import com.torvodor.viewer.app.ImageViewerContainer;

import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Handler class to take care of the Study caching in Background while Opening
 * Study/Viewing Action for a Prior Study
 */
public class StudyCachingHandler extends ViewerResponseActionHandler {

	private static final Logger itsLogger = Logger.getLogger(StudyCachingHandler.class);

	private String itsEventName = null;

	private static final String CACHE_LIST = "CacheList";

	public StudyCachingHandler(String theStudyAction, String theStudyInstanceUIDList, String theAccessionNumber,
			Set<String> theAssociatedStudiesAccessionNumber, String theServerURL, String theEventName) {

		super(theStudyAction, theStudyInstanceUIDList, theAccessionNumber, theAssociatedStudiesAccessionNumber,
				theServerURL);
		itsEventName = theEventName;
	}

	@Override
	public void performAction(ImageViewerContainer theImageViewerContainer) {
		try {
			// Only the event name "CacheList", in any case, marks an add-to-cache-list request. A
			// null or any other name gives false.
			boolean isAddCacheListRequest = CACHE_LIST.equalsIgnoreCase(itsEventName);
			cacheStudy(theImageViewerContainer, isAddCacheListRequest);
		} catch (Exception anException) {
			itsLogger.error("Error while caching the study with StudyInstanceUID = " + itsStudyInstanceUIDList
					+ " Accession number = " + itsAccessionNumber, anException);
		}
	}

}
