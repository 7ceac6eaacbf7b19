/*
 * Keeps one ReportInstance per study UID in a static map, created on first request and optionally
 * loaded with cached study info, and keeps a second static cache of report lists keyed by the
 * study and patient identifiers. The instance map is guarded by the class monitor through
 * synchronized methods, while the report-list cache is guarded by itsPatientReportsLock.
 * getStudyReports reads the list cache first, then fetches reports by patient details when no
 * study UID is given, or through getSRModels, which gets the study's instance and stores its
 * reports. Removing an instance deletes the folders holding its encapsulated document files.
 */
package com.zennerel.dicom.manager;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.StudyInfo;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.synth.documentviewer.ReportViewerDialog;
import com.torvodor.viewer.synth.documentviewer.ReportViewerUtils;
import com.torvodor.viewer.util.FileUtils;
import com.zennerel.dicom.model.DOCModel;
import com.zennerel.dicom.model.DicomDOCSeries;
import com.zennerel.dicom.model.NonImageModel;
import com.zennerel.dicom.model.NonImageSeries;
import com.zennerel.dicom.model.SRModel;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * The Report Instance Factory to create the ReportInstance if not already
 * cached, else the cached reportInstance will be returned for further
 * operations.
 */
public class ReportInstanceFactory {

	private final static Logger itsLogger = Logger.getLogger(ReportInstanceFactory.class);

	/**
	 * The ReportInstance map with the Study Instance UID as key
	 */
	private static Map<String, ReportInstance> itsReportInstances = new HashMap<String, ReportInstance>(10);

	/**
	 * The local study marker.
	 */
	public static final String LOCAL_STUDY = "_LocalStudy";

	/**
	 * Static cache for study report.
	 */
	private static Map<String, List<NonImageModel>> itsStudyReports = new HashMap<String, List<NonImageModel>>(5);

	/**
	 * Default report tool tip.
	 */
	public static final String NO_REPORT_TOOL_TIP = "View Report";

	/**
	 * The object used to lock access to the report in-memory cache
	 */
	private static final Object itsPatientReportsLock = new Object();

	/**
	 * Get the ReportInstance for the given Study Instance UID
	 * 
	 * @param theStudyInstanceUID
	 * @return
	 */
	public static synchronized ReportInstance getInstance(final String theStudyInstanceUID) {
		// Delegates with caching requested, so a first call for a study also loads its cached
		// study info.
		return getInstance(theStudyInstanceUID, true);
	}

	/**
	 * Get the ReportInstance for the given Study Instance UID
	 * 
	 * @param theStudyInstanceUID
	 * @param isCachingSRRequired
	 * @return
	 */
	public static synchronized ReportInstance getInstance(final String theStudyInstanceUID,
			final boolean isCachingSRRequired) {
		ReportInstance anReportInstance = null;
		if (StringUtils.isNullOrEmpty(theStudyInstanceUID)) {
			itsLogger.error(
					"Trying to initialize the ReportInstance without passing a valid Study Instance UID. A valid Study Instance UID should be passed to get the instance of ReportInstance");
			return null;
		}
		// A hit returns the stored instance whatever isCachingSRRequired says; the flag only
		// matters on the first call for a study, because the new instance is stored in the map
		// either way.
		if (theStudyInstanceUID != null && itsReportInstances.keySet().contains(theStudyInstanceUID)) {
			itsLogger.debug("Getting the ReportInstance from the cache for '" + theStudyInstanceUID + "'");
			anReportInstance = itsReportInstances.get(theStudyInstanceUID);
		} else {
			anReportInstance = new ReportInstance(isCachingSRRequired);
			itsLogger.debug(
					"Constructing the ReportInstance since it is not available in the cache for : '" + theStudyInstanceUID + "'");
			// With caching requested, the study info is fetched and set before the instance is
			// stored, so later callers get an instance that already holds it; otherwise no study
			// info is set here.
			if (isCachingSRRequired) {
				itsLogger.info("Intiating caching the Reports for '" + theStudyInstanceUID
						+ "' ,since caching is requested.");
				final StudyInfo studyInfo = anReportInstance.getCachedStudyModelForReport(theStudyInstanceUID, false);
				anReportInstance.setStudyInfo(studyInfo);
			}
			itsReportInstances.put(theStudyInstanceUID, anReportInstance);
		}
		return anReportInstance;
	}

	/**
	 * Remove the ReportInstance for the given Study Instance UID
	 * 
	 * @param theStudyInstanceUID
	 * @return
	 */
	public static synchronized ReportInstance remove(String theStudyInstanceUID) {

		ReportInstance anReportInstance = null;
		// An unknown UID returns null and leaves the disk untouched.
		if (itsReportInstances.keySet().contains(theStudyInstanceUID)) {
			itsLogger.info("Removing the ReportInstance from the cache for the Study : '" + theStudyInstanceUID
					+ "' ,since requested.");
			anReportInstance = itsReportInstances.remove(theStudyInstanceUID);
			if (anReportInstance != null) {

				final Set<String> aReportSeriesSet = anReportInstance.getSeriesSet();
				for (String aSeriesInstaceUID : aReportSeriesSet) {
					NonImageSeries aNonImageSeries = anReportInstance.getSeries(aSeriesInstaceUID);
					// Encapsulated file paths are read only from DOCModel entries in
					// DicomDOCSeries series; every other series or model is skipped.
					if (!(aNonImageSeries instanceof DicomDOCSeries)) {
						continue;
					}
					final List<NonImageModel> aNonImageModelList = aNonImageSeries.getNonImageList();
					for (NonImageModel aNonImageModel : aNonImageModelList) {
						if (!((Object) aNonImageModel instanceof DOCModel)) {
							continue;
						}
						final DOCModel aModel = (DOCModel) (Object) aNonImageModel;
						final String anEncapuslatedFilePath = aModel.getEncapuslatedFilePath();
						if (!StringUtils.isNullOrEmpty(anEncapuslatedFilePath)) {
							// The parent folder is taken by cutting at the last backslash, e.g.
							// "C:\cache\1.2\doc.pdf" gives "C:\cache\1.2", and that whole folder
							// is deleted, not just the file.
							final File parentDirOfEncapsulatedFilePath = new File(anEncapuslatedFilePath.substring(0,
									anEncapuslatedFilePath.lastIndexOf("\\")));
							if (parentDirOfEncapsulatedFilePath.exists()) {
								try {
									FileUtils.delete(
											anEncapuslatedFilePath.substring(0, anEncapuslatedFilePath.lastIndexOf("\\")));
								} catch (Exception theException) {
									// A failed deletion is logged and the loop moves on to the
									// next model.
									itsLogger.error("Error while deleting temporary instances." + theException);
								}
							}
						}
					}
				}
			}
		}

		// The removed instance is returned without being freed; removeAll frees it, other callers
		// must do so themselves.
		return anReportInstance;
	}

	/**
	 * Remove all the cached ReportInstance , loaded during the current session.
	 */
	public static synchronized void removeAll() {
		ReportInstance aReportInstance = null;
		if ((itsReportInstances.keySet() != null) && (!itsReportInstances.keySet().isEmpty())) {
			// The keys are copied because remove() changes the map during the loop; iterating the
			// live key set would throw ConcurrentModificationException.
			final Set<String> cachedStudyInstanceUIDs = new HashSet<String>(itsReportInstances.keySet());
			for (String theStudyInstanceUID : cachedStudyInstanceUIDs) {
				// remove is synchronized on the same class monitor, which this thread already
				// holds, so the call re-enters it.
				aReportInstance = remove(theStudyInstanceUID);
				if (aReportInstance != null) {
					aReportInstance.freeInstance();
				}
			}
		}
	}

	/**
	 * 
	 * @param thePatientId
	 * @param thePtIdIssuer
	 * @param theAccessionNumber
	 * @param theStudyInstanceUID
	 * @param isFileURL
	 * @return the studyreports
	 */
	public static List<NonImageModel> getStudyReports(final String thePatientId, final String thePtIdIssuer,
			final String theAccessionNumber, final String theStudyInstanceUID, final boolean isFileURL) {

		// This lock is separate from the class monitor; because getSRModels calls the synchronized
		// getInstance while it is held, this lock is always taken before the class monitor on this
		// path.
		synchronized (itsPatientReportsLock) {

			// An empty patient ID yields a new empty list, never null, and nothing is cached.
			if (StringUtils.isNullOrEmpty(thePatientId)) {
				itsLogger.warn("Trying to get reports for a patient with null patient id");
				return new ArrayList<NonImageModel>();
			}

			// Check the cache
			List<NonImageModel> cachedReports = itsStudyReports
					.get(ReportViewerDialog.getKey(theStudyInstanceUID, thePatientId, thePtIdIssuer, theAccessionNumber));

			// A hit returns the cached list object itself, so every caller with the same
			// identifiers shares it.
			if (cachedReports != null) {
				return cachedReports;
			}

			List<NonImageModel> aReportsFromServer = null;
			// Return the reports from server and update the cache if not available in the cache
			if (StringUtils.isNullOrEmpty(theStudyInstanceUID)) {
				// Without a study UID a fresh, non-caching instance fetches reports by patient
				// details; this result is not put into itsStudyReports, so each such call fetches
				// again.
				ReportInstance anSRManager = new ReportInstance(false);
				itsLogger.debug("StudyInstanceUID is null. So retrieving the reports with patient details");
				aReportsFromServer = anSRManager.getSRModelFromHL7Reports(thePatientId, thePtIdIssuer,
						theAccessionNumber);
			} else {
				aReportsFromServer = getSRModels(theStudyInstanceUID, thePatientId, thePtIdIssuer, theAccessionNumber,
						isFileURL);
			}
			return aReportsFromServer;
		}
	}

	/**
	 * Gets the Report models
	 * 
	 * @param theStudyInstanceUID
	 * @param thePatientId
	 * @param thePtIdIssuer
	 * @param theAccessionNumber
	 * @param isFileURL
	 * @return
	 */
	private static List<NonImageModel> getSRModels(String theStudyInstanceUID, final String thePatientId,
			final String thePtIdIssuer, final String theAccessionNumber, final boolean isFileURL) {

		// Nanoseconds held as a double; the later difference times 1e-6 gives milliseconds, e.g.
		// 2,500,000 ns becomes 2.5 ms.
		final double startTime = System.nanoTime();

		// File URLs turn SR caching off, but this only has effect if no instance exists yet for
		// the study.
		final ReportInstance anSRManager = getInstance(theStudyInstanceUID, !isFileURL);

		List<NonImageModel> aReportsList = null;
		if (anSRManager != null) {
			aReportsList = anSRManager.getReports();
			// Stored under the same key getStudyReports looks up, so the next call with these
			// identifiers is served from the cache until resetStudyReports removes it.
			itsStudyReports.put(
					ReportViewerDialog.getKey(theStudyInstanceUID, thePatientId, thePtIdIssuer, theAccessionNumber),
					aReportsList);

			if (itsLogger.isDebugEnabled()) {
				itsLogger.debug("Time taken to get reports for (StudyInstanceUID:" + theStudyInstanceUID + " IPID:"
						+ thePtIdIssuer + " Pid:" + thePatientId + " AccNo:" + theAccessionNumber + ")"
						+ ((System.nanoTime() - startTime) * 1e-6) + "ms");
			}
		} else {
			itsLogger.warn("Unable to get the SRManager instance for the given Study Instance UID : "
					+ theStudyInstanceUID);
		}
		return aReportsList;
	}

	/**
	 * 
	 * @param thePatientId
	 * @param thePtIdIssuer
	 * @param theAccessionNumber
	 * @param theStudyInstanceUID
	 * @return the patientReports
	 */
	public static List<NonImageModel> getPatientReports(final String thePatientId, final String thePtIdIssuer,
			final String theAccessionNumber, final String theStudyInstanceUID) {
		// Always passes isFileURL false, so a newly created instance is asked to cache its
		// reports.
		return getStudyReports(thePatientId, thePtIdIssuer, theAccessionNumber, theStudyInstanceUID, false);
	}

	/**
	 * resets study reports
	 * 
	 * @param theStudyInstanceUID
	 * @param thePatientId
	 * @param thePtIdIssuer
	 * @param theAccessionNumber
	 */
	public static void resetStudyReports(String theStudyInstanceUID, String thePatientId, String thePtIdIssuer,
			String theAccessionNumber) {
		// Only the cached list is dropped; the ReportInstance in itsReportInstances stays, so the
		// next getStudyReports rebuilds the list from that same instance.
		synchronized (itsPatientReportsLock) {
			itsStudyReports
					.remove(ReportViewerDialog.getKey(theStudyInstanceUID, thePatientId, thePtIdIssuer, theAccessionNumber));
		}
	}

	/**
	 * 
	 * Gets the findings of the latest HTML report of the study, or the default report tool tip.
	 * 
	 * @return
	 */
	public static String getLatestReportFindings(final String theStudyInstanceUID) {

		String aLatestReportFindings = NO_REPORT_TOOL_TIP;
		// The online preference decides caching only when no instance exists yet; a cached
		// instance is returned unchanged.
		final ReportInstance anInstance = getInstance(theStudyInstanceUID,
				PreferenceManager.getInstance().isOnline());
		if (anInstance == null) {
			return aLatestReportFindings;
		}

		// Sorting works on a copy so the instance's own list keeps its order; after sorting,
		// element 0 is taken as the latest report.
		final List<NonImageModel> nonImageModelList = new ArrayList<NonImageModel>(anInstance.getReports());
		if (!nonImageModelList.isEmpty()) {
			ReportViewerUtils.getSortedReports(nonImageModelList);
			final NonImageModel aNonImageModel = nonImageModelList.get(0);
			// The default tip is kept unless the first report is an HTML SRModel with non-empty
			// parsed findings; a later SRModel is not looked at if the first report is of another
			// type.
			if (aNonImageModel instanceof SRModel) {
				final SRModel SRModelreport = (SRModel) aNonImageModel;
				if (ReportViewerUtils.isHtmlReport(SRModelreport)) {
					final StringBuilder reportFindings = new StringBuilder();
					reportFindings.append(ReportViewerUtils.parseReportImpressionandFindings(SRModelreport));
					if (reportFindings.length() > 0) {
						aLatestReportFindings = reportFindings.toString();
					}
				}
			}
		}
		return aLatestReportFindings;
	}
}
