package com.zennerel.dicom.manager;

import com.torvodor.study.model.StudyInfo;
import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.util.ReferenceCounted;
import com.torvodor.viewer.app.NonImageSopClassUidCacher;
import com.torvodor.viewer.service.ViewerApplication;
import com.zennerel.dicom.model.NonImageSeries;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * This class defines the NonImage Study instance holding the non-image series of a study.
 */
public abstract class NonImageStudyInstance extends ReferenceCounted {

	private final static Logger itsLogger = Logger.getLogger(NonImageStudyInstance.class);

	private static final long serialVersionUID = 1L;

	protected StudyInfo studyInfo;

	/**
	 * The non-image series of this study, keyed by series instance UID.
	 */
	private final Map<String, NonImageSeries> itsNonImageSeriesMap = new LinkedHashMap<String, NonImageSeries>();

	/**
	 * Set the study info.
	 * 
	 * @param theStudyInfo the study info
	 */
	public abstract void setStudyInfo(StudyInfo theStudyInfo);

	/**
	 * Add series to the list
	 * 
	 * @param theSeries
	 */
	public void addNonImageSeries(NonImageSeries theSeries) {
		if (theSeries != null) {
			// Keyed by series UID, so a second series with the same UID replaces the first while
			// keeping its original insertion position.
			itsNonImageSeriesMap.put(theSeries.getSeriesInstanceUID(), theSeries);
		}
	}

	/**
	 * Get the set of series
	 * 
	 * @return
	 */
	public Set<String> getSeriesSet() {
		// Live key view: removing from it changes the map, and adding series while iterating it
		// throws ConcurrentModificationException.
		return itsNonImageSeriesMap.keySet();
	}

	/**
	 * Get the series
	 * 
	 * @param theSeriesInstanceUID
	 * @return
	 */
	public NonImageSeries getSeries(final String theSeriesInstanceUID) {
		NonImageSeries aNonImageSeries = null;
		if (itsNonImageSeriesMap.containsKey(theSeriesInstanceUID)) {
			aNonImageSeries = itsNonImageSeriesMap.get(theSeriesInstanceUID);
		}
		return aNonImageSeries;
	}

	public void removeNonImageSeries(final String theSeriesInstanceUID) {
		// An unknown UID is a no-op.
		if (itsNonImageSeriesMap.containsKey(theSeriesInstanceUID)) {
			itsNonImageSeriesMap.remove(theSeriesInstanceUID);
		}
	}

	public void removeAllNonImageSerieses() {
		itsNonImageSeriesMap.clear();

	}

	/**
	 * Initiate the non-Image cacher and store the instance for further use.
	 * 
	 * @param theStudyInstanceUIDList
	 *            UIDs of the studies
	 * @param theSOPClassUIDList
	 *            SOP class UIDs of the non-Image instances to cache
	 * @param retryForHFS
	 *            Force retry to Http if failed FT.
	 */
	public static Map<String, StudyInfo> cacheStudiesForSOPClass(final List<String> theStudyInstanceUIDList,
			final List<String> theSOPClassUIDList, boolean retryForHFS) {

		// Invalid input returns null, which callers must tell apart from an empty map.
		if ((theStudyInstanceUIDList == null) || (theStudyInstanceUIDList.isEmpty())) {
			itsLogger.warn("Trying to initiate caching for "
					+ "empty Study Instance UID list. A valid value should be passed to initiate caching.");
			return null;
		}
		if ((theSOPClassUIDList == null) || (theSOPClassUIDList.isEmpty())) {
			itsLogger.warn("Trying to initiate a Series level cacher without a valid "
					+ "SOP Class UID passed. A valid SOP class UID should be passed to cache Non Image instances");
			return null;
		}

		Map<String, StudyInfo> aCachedMap = new HashMap<String, StudyInfo>();
		for (String aStudyInstanceUID : theStudyInstanceUIDList) {
			// A new cacher is created for every study.
			NonImageSopClassUidCacher aCacher = new NonImageSopClassUidCacher();

			try {
				// Example: cache root "<cache>" and study "1.2" give "<cache>" + separator +
				// "1.2".
				final String aStudyFolderPath = getNonImageInstnacesPath(aStudyInstanceUID);
				final File file = new File(aStudyFolderPath);
				if (!file.exists()) {
					// mkdir creates only the last directory, so the cache root must already exist.
					// On failure the loop stops, and later studies are left out of the returned
					// map.
					if (!file.mkdir()) {
						itsLogger.error("Unable to find cache directory for: " + theSOPClassUIDList);
						break;
					}
				}

			} catch (FileNotFoundException exception) {
				itsLogger.error("Cache directory is undefined", exception);
				// A missing cache root also stops the loop, returning only the studies cached so
				// far.
				break;
			}

			final StudyInfo aStudyInfo = aCacher.cacheStudyBySopClassUid(aStudyInstanceUID, theSOPClassUIDList,
					retryForHFS);
			aCachedMap.put(aStudyInstanceUID, aStudyInfo);
		}

		itsLogger.debug("Initiating the DICOM SR caching for the Study ");
		return aCachedMap;
	}

	public static String getNonImageInstnacesPath(String theStudyInstanceUID) throws FileNotFoundException {

		// A viewer launched from CD caches under the CD cache path instead of the image cache.
		final String aStudyCacheFolder = String.format("%s%s%s", (ViewerApplication.isViewerLaunchedFromCD())
				? TorvodorApplicationDirectoryLocator.getCDViewerCachePathFile()
				: TorvodorApplicationDirectoryLocator.getImageCachePathFile().getAbsolutePath(),
				File.separatorChar, theStudyInstanceUID);
		return aStudyCacheFolder;
	}

	public StudyInfo getReportStudy() {
		return studyInfo;
	}

	public void dispose() {

		// Cleared after freeing so a second dispose does not free the study info again.
		if (studyInfo != null) {
			studyInfo.freeInstance();
			studyInfo = null;
		}

		itsNonImageSeriesMap.clear();
	}

	public abstract List<String> getCacheSOPClassUIDList();

	public int getSeriesSize() {
		if (itsNonImageSeriesMap != null) {
			return itsNonImageSeriesMap.size();
		}
		return 0;

	}

}
