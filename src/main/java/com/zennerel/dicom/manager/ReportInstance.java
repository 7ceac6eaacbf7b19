package com.zennerel.dicom.manager;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.ServerConfiguration;
import com.torvodor.study.model.BasicTextStructuredReport;
import com.torvodor.study.model.DICOMInstance;
import com.torvodor.study.model.DOCSeries;
import com.torvodor.study.model.EncapsulatedPDF;
import com.torvodor.study.model.SRSeries;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.study.model.StudyInfo;
import com.torvodor.study.util.FileLocator;
import com.torvodor.util.DICOMDateTimeFormat;
import com.torvodor.util.DateFormatUtilities;
import com.torvodor.util.SortableArrayList;
import com.torvodor.util.StringUtils;
import com.torvodor.util.URLInfo;
import com.torvodor.viewer.remote.client.ReportViewerServiceClient;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.dicom.model.BasicTextSRSeries;
import com.zennerel.dicom.model.DOCModel;
import com.zennerel.dicom.model.DicomDOCSeries;
import com.zennerel.dicom.model.NonImageModel;
import com.zennerel.dicom.model.NonImageSeries;
import com.zennerel.dicom.model.SRModel;
import com.zennerel.dicom.util.DicomDOCUtils;
import com.zennerel.dicom.util.DicomSRUtils;
import com.zennerel.dicom.util.UIDFactory;
import com.zennerel.mcw.MCfile;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * A data model to hold the information of Reports. The information is retrieved
 * from the Server or the Local Caching, based on the server setting.
 */
public class ReportInstance extends NonImageStudyInstance {

    /** The serialVersion UID **/
    private static final long serialVersionUID = 624920272679354295L;

    /** The logger instance **/
    private static final Logger itsLogger = Logger.getLogger(ReportInstance.class);

    /** The set of related reports of the study **/
    private Set<String> itsRelatedReportUIDs;

    /** The viewer service client reference to perform server side operations. */
    private ReportViewerServiceClient itsViewerServiceClient;

    /** The file root path to be used for accessing the Image path **/
    private String itsFileRootPath;

    /** The List of Sequences to be included from the report */
    private static List<String> itsIncludedSequences = new ArrayList<String>();

    /** The List of Content Items to be included from the report */
    private static List<String> itsIncludedContentItems = new ArrayList<String>();

    /** The List of Text Item values to be excluded from the report */
    private static List<String> itsExcludedTextItems = new ArrayList<String>();

    /** The Report Servlet Id to be used for retrieving server preferences **/
    private static final String REPORT_SERVLET_ID = "ReportServlet";

    /** The SR Report Servlet   */
    private static final String SR_REPORT_SERVLET = "com.torvodor.servlet.report.RetrieveReport";

    /** The Plain Text Report Servlet   */
    private static final String PLAIN_TEXT_REPORT_SERVLET = "com.torvodor.servlet.report.ReportPanel";

    /**
     * Holds whether the reports are required to be cached locally or not. This
     * is set to true, when the report retrieval is from the server.
     */
    private boolean isCachingRequired;

    static {
        // These lists are filled once, when the class loads, and are shared by all instances. Each
        // property is a comma-separated list: tokens are trimmed, and empty tokens and repeats are
        // dropped. For example, " A, B,,A " gives [A, B].
        ServerConfiguration aServerConfig = PreferenceManager.getInstance().getServerConfiguration();
        String aServerProperty = aServerConfig.getTorvodorServerProperty("Merge.Report.Rendering.IncludedSequences", "");
        if (!StringUtils.isNullOrEmpty(aServerProperty)) {
            try {
                StringTokenizer aTokenizer = new StringTokenizer(aServerProperty, ",");
                while (aTokenizer.hasMoreTokens()) {
                    String aSequence = aTokenizer.nextToken().trim();
                    if (!aSequence.isEmpty() && !itsIncludedSequences.contains(aSequence)) {
                        itsIncludedSequences.add(aSequence);
                    }
                }
            } catch (Exception e) {
                // A parsing failure is only logged, and the tokens added before it are kept.
                itsLogger.error("Configuration parsing exception, ignore it: " + aServerProperty, e);
            }
        }
        aServerProperty = aServerConfig.getTorvodorServerProperty("Merge.Report.Rendering.IncludedContentItems", "");
        if (!StringUtils.isNullOrEmpty(aServerProperty)) {
            try {
                StringTokenizer aTokenizer = new StringTokenizer(aServerProperty, ",");
                while (aTokenizer.hasMoreTokens()) {
                    String aCodeValue = aTokenizer.nextToken().trim();
                    if (!aCodeValue.isEmpty() && !itsIncludedContentItems.contains(aCodeValue)) {
                        itsIncludedContentItems.add(aCodeValue);
                    }
                }
            } catch (Exception e) {
                itsLogger.error("Configuration parsing exception, ignore it: " + aServerProperty, e);
            }
        }

        aServerProperty = aServerConfig.getTorvodorServerProperty("Merge.Report.Rendering.ExcludedTextItems", "");
        if (!StringUtils.isNullOrEmpty(aServerProperty)) {
            try {
                StringTokenizer aTokenizer = new StringTokenizer(aServerProperty, ",");
                while (aTokenizer.hasMoreTokens()) {
                    String aCodeValue = aTokenizer.nextToken().trim();
                    if (!aCodeValue.isEmpty() && !itsExcludedTextItems.contains(aCodeValue)) {
                        itsExcludedTextItems.add(aCodeValue);
                    }
                }
            } catch (Exception e) {
                itsLogger.error("Configuration parsing exception, ignore it: " + aServerProperty, e);
            }
        }
    }

    /**
     * Constructor.
     *
     * @param isCachingRequired
     *            <code>true</code> if caching is required.
     */
    public ReportInstance(boolean isCachingRequired) {
        // The service client is created only when caching is required. Only the caching branch of
        // getReports reaches the methods that use it.
        this.isCachingRequired = isCachingRequired;
        itsRelatedReportUIDs = new HashSet<String>();
        if (isCachingRequired) {
            try {
                URLInfo aServerURLInfo = new URLInfo(ViewerApplication.getServerRootURL());
                String aServerURL = aServerURLInfo.toString();
                // Makes sure the URL passed to the client cache always ends with "/".
                if (!aServerURL.endsWith("/")) {
                    aServerURL = aServerURL + "/";
                }
                itsViewerServiceClient = WebServiceClientCache.getInstance().getReportViewerServiceClient(aServerURL);
            } catch (Exception anException) {
                // On failure the client stays null, but construction still completes.
                itsLogger.error("Exception occured while initializing the ReportInstance.", anException);
            }
        }
    }

    /**
     * Sets the study and extracts its report series into the cache.
     *
     * @see NonImageStudyInstance#setStudyInfo(StudyInfo)
     */
    @Override
    public void setStudyInfo(StudyInfo theStudy) {
        // studyInfo must be assigned before extraction, because extraction and its logging read
        // it. A null study leaves the cache untouched.
        this.studyInfo = theStudy;
        extractReportSeriesFromStudy();
    }

    /**
     * Associates the particular report series with the current study in the
     * cache.
     *
     * @param theSeries
     *            the report series needs to be added
     */
    private void addReportSeries(NonImageSeries theSeries) {
        if (theSeries != null) {
            // The log dereferences studyInfo.getStudy(), so this method runs only after a study
            // has been set.
            itsLogger.info(new StringBuilder("Adding the Series '").append(theSeries.getSeriesInstanceUID()).append(
                    "' to the cache for the Study : '").append(studyInfo.getStudy().getStudyInstanceUID()).append(
                    "'").toString());
            super.addNonImageSeries(theSeries);
        }
    }

    /**
     * Checks if the report series in the study matches the Series Matching
     * Criteria
     *
     *
     * @param series
     *            the SR series which needs to be tested
     * @return <code>true</code> if it matches else <code>false</code>
     */
    private boolean doesSrSeriesHoldReport(SRSeries series) {
        // Read the property
        String regex = PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty(
                "Pacs.SeriesDescriptionMatchingcriterion", "");

        // The study note check comes first, so such series are rejected even when no matching
        // pattern is configured. The prefix test ignores case.
        String seriesDescription = series.getSeriesDescription();
        if(seriesDescription != null && seriesDescription.toLowerCase().startsWith("emageon study note")){
        	return false;
        }
        // If reg ex is not set consider all series
        if (StringUtils.isNullOrEmpty(regex))
            return true;
        else {
            // When a pattern is configured, a series without a description never matches.
            if (StringUtils.isNullOrEmpty(seriesDescription)) {
                return false;
            } else {
                // String.matches needs the whole description to match the pattern. For example,
                // "Report" does not match "Final Report", but ".*Report" does.
                return seriesDescription.matches(regex);
            }
        }
    }

    /**
     * Extracts the {@link SRSeries} and {@link DOCSeries} which contains the
     * report Instances.
     */
    private void extractReportSeriesFromStudy() {
        if (studyInfo != null) {
            Study study = studyInfo.getStudy();
            SortableArrayList<Series> nonImageSeriesList = study.getNonImageSeriesList();
            if (nonImageSeriesList != null && !nonImageSeriesList.isEmpty()) {
                if (itsLogger.isDebugEnabled()) {
                    itsLogger.debug("Found '" + nonImageSeriesList.size() + "' Non image Series for the Study : "
                            + study.getStudyInstanceUID() + "");
                }
                for (Series aSeries : nonImageSeriesList) {
                    // Only SR series that have instances are examined, and within them only
                    // BasicTextStructuredReport instances. Any other instances are ignored.
                    if (aSeries instanceof SRSeries && aSeries.getNonImageInstanceCount() > 0) {
                        List<SRModel> anSRList = new ArrayList<SRModel>();
                        // A series that fails the matching criteria leaves anSRList empty, so no
                        // series is added for it.
                        if (doesSrSeriesHoldReport((SRSeries) aSeries)) {
                            SortableArrayList<DICOMInstance> nonImageInstanceList = aSeries.getNonImageInstanceList();
                            for (DICOMInstance anInstance : nonImageInstanceList) {
                                if (anInstance instanceof BasicTextStructuredReport) {
                                    if (itsLogger.isDebugEnabled()) {
                                        itsLogger
                                                .debug("Constructing the SRModel from the Basic Text DICOM Instance for SOPInstanceUID : "
                                                        + anInstance.getSOPInstanceUID());
                                    }
                                    // getInstanceModel returns null when the file cannot be found
                                    // or parsed. Such instances are skipped and their UIDs are
                                    // never recorded, so checkIfAllReportsPresent will treat the
                                    // cache as incomplete.
                                    SRModel aSRModel = (SRModel) getInstanceModel(study.getStudyInstanceUID(),
                                            anInstance, false);
                                    if (aSRModel != null) {
                                        aSRModel.setPtIDIssuer(study.getPtIDIssuer());
                                        aSRModel.setPatientID(study.getPatientID());
                                        aSRModel.setAccessionNumber(study.getAccessionNumber());
                                        // The series modalities string is preferred, with the
                                        // study modality as the fallback.
                                        aSRModel.setBaseStudyModalities(
                                                !StringUtils.isNullOrEmpty(study.getSeriesModalitiesString())
                                                        ? study.getSeriesModalitiesString()
                                                        : study.getModality());
                                        // The study's description fills in only when the report
                                        // carries none of its own.
                                        if (StringUtils.isNullOrEmpty(aSRModel.getStudyDescription())
                                                && !StringUtils.isNullOrEmpty(study.getStudyDescription())) {
                                            aSRModel.setStudyDescription(study.getStudyDescription());
                                        }
                                        anSRList.add(aSRModel);
                                        // These UIDs are what checkIfAllReportsPresent compares
                                        // against the server's list, so every report that is kept
                                        // must be recorded here.
                                        itsRelatedReportUIDs.add(aSRModel.getSOPInstanceUID());
                                    }
                                }
                            }
                        }
                        // Series with no usable reports are never added to the cache.
                        if (!anSRList.isEmpty()) {
                            BasicTextSRSeries anSRSeries = new BasicTextSRSeries(aSeries.getSeriesInstanceUID());
                            anSRSeries.addNonImageModels(anSRList);
                            addReportSeries(anSRSeries);
                            if (itsLogger.isDebugEnabled()) {
                                itsLogger.debug("Adding the BasicTextSRSeries '" + anSRSeries.getSeriesInstanceUID()
                                        + "' with '" + anSRSeries.getReportCount() + "' SRModel to the cache.");
                            }
                        }
                    } else if (aSeries instanceof DOCSeries && aSeries.getNonImageInstanceCount() > 0) {
                        // DOC series get no description filter, and the study description is not
                        // copied to their models.
                        SortableArrayList<DICOMInstance> aEncapsulatedPDFInstanceList = aSeries
                                .getNonImageInstanceList();
                        List<DOCModel> anDOCModelList = new ArrayList<DOCModel>();
                        for (DICOMInstance anInstance : aEncapsulatedPDFInstanceList) {
                            if (anInstance instanceof EncapsulatedPDF) {
                                DOCModel aDOCModel = (DOCModel) getInstanceModel(study.getStudyInstanceUID(),
                                        anInstance, false);
                                if (aDOCModel != null) {
                                    aDOCModel.setPtIDIssuer(study.getPtIDIssuer());
                                    aDOCModel.setPatientID(study.getPatientID());
                                    aDOCModel.setAccessionNumber(study.getAccessionNumber());
                                    aDOCModel.setBaseStudyModalities(
                                            !StringUtils.isNullOrEmpty(study.getSeriesModalitiesString())
                                                    ? study.getSeriesModalitiesString()
                                                    : study.getModality());
                                    anDOCModelList.add(aDOCModel);
                                    itsRelatedReportUIDs.add(aDOCModel.getSOPInstanceUID());
                                }
                            }
                        }
                        if (!anDOCModelList.isEmpty()) {
                            DicomDOCSeries aDOCSeries = new DicomDOCSeries(aSeries.getSeriesInstanceUID());
                            aDOCSeries.addNonImageModels(anDOCModelList);
                            addReportSeries(aDOCSeries);
                        }
                    }
                }
            }
        }
    }

    /**
     * Retrieves the List of {@link SRModel}'s and {@link DOCModel}'s associated
     * to the current study from the cache.
     *
     * @return the List of {@link SRModel}'s and {@link DOCModel}'s associated
     *         to the current study
     */
    private List<NonImageModel> getReportsFromCache() {
        List<NonImageModel> aReportList = new ArrayList<NonImageModel>();
        Set<String> seriesSet = getSeriesSet();
        // A null series set gives an empty list and no log entry.
        if (seriesSet != null) {
            for (String theSeriesInstanceUID : seriesSet) {
                NonImageSeries anNonImageSeries = getSeries(theSeriesInstanceUID);
                if (anNonImageSeries instanceof BasicTextSRSeries) {
                    BasicTextSRSeries series = ((BasicTextSRSeries) anNonImageSeries);
                    if (series != null) {
                        aReportList.addAll(series.getReports());
                    }
                } else if (anNonImageSeries instanceof DicomDOCSeries) {
                    DicomDOCSeries series = ((DicomDOCSeries) anNonImageSeries);
                    if (series != null) {
                        aReportList.addAll(series.getEncapuslatedPDFReports());
                    }
                }
            }

            StringBuilder logInfo = new StringBuilder("Found '");
            logInfo.append(aReportList.size()).append("' Reports in the cache");
            if (studyInfo.getStudy() != null) {
                logInfo.append(" for the Study :'").append(studyInfo.getStudy().getStudyInstanceUID()).append("'");
            }
            itsLogger.info(logInfo.toString());
        }
        return aReportList;
    }

    /**
     * Checks whether all the reports related to the study present in the cached
     * model.
     *
     * @return <code>true</code> if all the reports present in the model else
     *         <code>false</code>.
     */
    private boolean checkIfAllReportsPresent() {
        boolean isAllReportsPresent = false;

        Study study = studyInfo.getStudy();
        List<String> aReportUIDsForStudy = itsViewerServiceClient.getReportUIDsForStudy(study.getPatientID(),
                study.getPtIDIssuer(), study.getAccessionNumber());
        // Both directions of containsAll must hold, so the cache counts as complete only when its
        // UIDs equal the server's set. For example, server {A,B} against cache {A} gives false,
        // and against cache {A,B,C} also gives false. A null or empty server list always gives
        // false, even when the cache is empty.
        if (aReportUIDsForStudy != null && !aReportUIDsForStudy.isEmpty()
                && itsRelatedReportUIDs.containsAll(aReportUIDsForStudy)
                && aReportUIDsForStudy.containsAll(itsRelatedReportUIDs)) {
            isAllReportsPresent = true;
        }

        return isAllReportsPresent;
    }

    /**
     * Clears the current study and its Series from the cache and tries to
     * cache it again.
     */
    private void clearAndReloadCache() {
        itsLogger.info(new StringBuilder("Clearing and initiating the report cache for the Study : ").append(
                studyInfo.getStudy().getStudyInstanceUID()).append(", since it found to be dirty").toString());
        // itsRelatedReportUIDs is cleared here, so only UIDs found again after the reload are kept.
        itsRelatedReportUIDs.clear();
        removeAllNonImageSerieses();

        // Try to cache it again.
        StudyInfo aNewStudyInstance = getCachedStudyModelForReport(studyInfo.getStudy().getStudyInstanceUID(), true);
        if (aNewStudyInstance != null) {
            setStudyInfo(aNewStudyInstance);
        }
    }

    /**
     * Checks if the Series given is of Type SR
     *
     * @param theSeriesInstanceUID
     *            the Series Instance UID for which the check needs to be done.
     * @return <code>true</code> if the series is of Type SR else
     *         <code>false</code>
     */
    public boolean isAnSRSeries(String theSeriesInstanceUID) {
        // Only series held in this instance's cache are known; any other UID gives false. The
        // modality comparison ignores case.
        String aModality = getModalityforSeries(theSeriesInstanceUID);
        if (!StringUtils.isNullOrEmpty(aModality)) {
            return "SR".equalsIgnoreCase(aModality);
        }

        return false;
    }

    /**
     * Checks if the Series given is of Type DOC.
     *
     * @param theSeriesInstanceUID
     *            the Series UID for which the check needs to be done.
     * @return <code>true</code> if the series is of type DOC else
     *         <code>false</code>.
     */
    public boolean isDOCSeries(String theSeriesInstanceUID) {
        // Same rule as isAnSRSeries, for the DOC modality.
        String aModality = getModalityforSeries(theSeriesInstanceUID);
        if (!StringUtils.isNullOrEmpty(aModality)) {
            return "DOC".equalsIgnoreCase(aModality);
        }

        return false;
    }

    /**
     * Retrieves the modality related to the Series UID given.
     *
     * @param theSeriesInstanceUID
     *            the Series Instance UID from which modality information needs
     *            to be retrieved.
     * @return the modality information if the Series Instance UID is available
     *         or <code>null</code>
     */
    private String getModalityforSeries(String theSeriesInstanceUID) {
        // Null or empty UIDs, and UIDs not in the series set, give null.
        if (StringUtils.isNullOrEmpty(theSeriesInstanceUID)) {
            return null;
        }

        Set<String> seriesSet = getSeriesSet();
        if (seriesSet != null && !seriesSet.isEmpty()) {
            if (seriesSet.contains(theSeriesInstanceUID)) {
                NonImageSeries aNonImageSeries = getSeries(theSeriesInstanceUID);
                if (aNonImageSeries != null) {
                    return aNonImageSeries.getModality();
                }
            }
        }

        return null;
    }

    /**
     * Fetches the unconverted Report Messages from the Server and stores into
     * the report cache. Only unconverted Reports are retrieved from the server.
     */
    private List<SRModel> getSRModelFromHL7Reports() {
        // Returns null rather than an empty list when the server has no unconverted reports or the
        // call fails. getReports relies on that null check.
        List<SRModel> theSRReports = null;
        List<SRModel> aSRReportListInDB = null;
        try {
        	Study study = studyInfo.getStudy();
            aSRReportListInDB =  itsViewerServiceClient.getUnconvertedReportsFromServer(study.getPatientID(), study.getPtIDIssuer(), study.getAccessionNumber());
            if (aSRReportListInDB != null && !aSRReportListInDB.isEmpty()) {
                theSRReports = new ArrayList<SRModel>();
                for (SRModel aSRModel : aSRReportListInDB) {
                    // A parse failure here is caught below. The models built so far are then
                    // returned but are not added to the cache.
                    aSRModel.setStudyDate(DICOMDateTimeFormat.parse(study.getStudyDate()));
                    aSRModel.setStudyDescription(study.getStudyDescription());
                    aSRModel.setStudyID(study.getStudyID());
                    aSRModel.setStudyInstanceUID(study.getStudyInstanceUID());
                    aSRModel.setStudyTime(DICOMDateTimeFormat.parse(study.getStudyTime()));
                    aSRModel.setReadingPhysician(study.getReadingPhysician());
                    aSRModel.setReferringPhysician(study.getReferPhysician());
                    aSRModel.setPtIDIssuer(study.getPtIDIssuer());
                    aSRModel.setPatientID(study.getPatientID());
                    theSRReports.add(aSRModel);
                    // Each UID is recorded before the series is cached, so the follow-up
                    // completeness check in getReports sees it.
                    itsRelatedReportUIDs.add(aSRModel.getSOPInstanceUID());
                }
                if (!theSRReports.isEmpty()) {
                    // These reports belong to no series of the study, so a new series UID is
                    // generated on every call.
                    BasicTextSRSeries anSRSeries = new BasicTextSRSeries(UIDFactory.getDICOMUID());
                    anSRSeries.addNonImageModels(theSRReports);
                    addReportSeries(anSRSeries);
                    if (itsLogger.isDebugEnabled()) {
                        itsLogger.debug("Adding the BasicTextSRSeries '" + anSRSeries.getSeriesInstanceUID()
                                + "' with '" + anSRSeries.getReportCount() + "' SRModel to the cache.");
                    }
                }
            }
        } catch (RemoteException aRemoteException) {
            itsLogger.error("A Remote Exception occured while getting unconverted reports" , aRemoteException);
        }catch (Exception anException) {
            itsLogger.error("An Exception occured while getting unconverted reports" , anException);
        }

        return theSRReports;
    }

    /**
     * Much the same as above method but don't cache the returned {@link SRModel} into in-memory cache as the getSRModelFromHL7Reports.
     *
     *
     */
    public List<NonImageModel> getSRModelFromHL7Reports(String patientId, String iPId, String accession) {
        List<NonImageModel> theSRReports = null;
        List<SRModel> aSRReportListInDB = null;
        // This overload needs no study on this instance. It passes the server root URL without
        // adding a trailing "/", fills in no study fields, and records no UIDs.
        ReportViewerServiceClient itsViewerServiceClient = WebServiceClientCache.getInstance().getReportViewerServiceClient(ViewerApplication.getServerRootURL());
        try {
            aSRReportListInDB =  itsViewerServiceClient.getUnconvertedReportsFromServer(patientId, iPId, accession);
            // Returns null when nothing is found or the call fails.
            if (aSRReportListInDB != null && !aSRReportListInDB.isEmpty()) {
                theSRReports = new ArrayList<NonImageModel>();
                for (SRModel aSRModel : aSRReportListInDB) {
                    theSRReports.add(aSRModel);
                }
            }
        } catch (RemoteException aRemoteException) {
            itsLogger.error("A Remote Exception occured while getting unconverted reports" , aRemoteException);
        }catch (Exception anException) {
            itsLogger.error("An Exception occured while getting unconverted reports" , anException);
        }

        return theSRReports;
    }

    /**
     * Retrieves the List of {@link SRModel}'s and {@link DOCModel}'s associated
     * to the current study.
     *
     * @return the List of {@link SRModel}'s and {@link DOCModel}'s associated
     *         to the current study
     */
    public List<NonImageModel> getReports() {
        List<NonImageModel> reportList = null;

        // With caching, the server's report servlet preference decides the path: the SR servlet
        // merges unconverted and cached reports, while the plain text servlet builds one SRModel.
        // Any other preference yields an empty list.
        if (isCachingRequired) {
            String aReportServlet = PreferenceManager.getInstance().getServerPreference(REPORT_SERVLET_ID);
            
            if (studyInfo != null) {
                if (SR_REPORT_SERVLET.equalsIgnoreCase(aReportServlet)) {
	                // The first check avoids contacting the server for unconverted reports when
	                // the cached UIDs already match the server's list.
	                if (!checkIfAllReportsPresent()) {
	                    List<SRModel> aHL7ReportList = getSRModelFromHL7Reports();
	                    if (aHL7ReportList != null ) {
	                        reportList = new ArrayList<NonImageModel>();
	                        reportList.addAll(aHL7ReportList);
	                    }
	
	                    // This second check runs after the unconverted reports have added their
	                    // UIDs. If the sets still differ, the cache is rebuilt from the files.
	                    if (!checkIfAllReportsPresent()) {
	                        clearAndReloadCache();
	                    }
	                }
	
	                // The cache is read only after any reload, so it reflects the rebuilt series.
	                List<NonImageModel> cachedReportList = getReportsFromCache();
	                if (cachedReportList != null && !cachedReportList.isEmpty()) {
	                    if ( reportList == null ) {
	                        reportList = new ArrayList<NonImageModel>();
	                    }
	                    // Without unconverted reports the cached list is taken whole. Otherwise a
	                    // cached report is added only if no equal report is already in the list,
	                    // and equality is judged by equals.
	                    if (reportList.isEmpty()) {
	                    	reportList.addAll(cachedReportList);
	                    } else {
	                        for (Iterator<NonImageModel> cachedReport = cachedReportList.iterator(); cachedReport.hasNext();) {
	                            NonImageModel aReportModel = cachedReport.next();
	                            if (!reportList.contains(aReportModel)) {
	                                reportList.add(aReportModel);
	                            }
	                        }
	                    }
	                }
                } else if ( hasPlainTextReportPreference() ) {
                    // Handles the text report here.
                    try {
                        // An empty response produces no report rather than an empty SRModel.
                        String aPlainTextReport = getPlainTextReport();
                        if ( !StringUtils.isNullOrEmpty(aPlainTextReport) ) {
                            reportList = new ArrayList<NonImageModel>();
                            reportList.add(transformTextReportToSRModel(aPlainTextReport));
                        }
                    } catch (IOException anIOException) {
                        // Errors are only logged, and the caller receives an empty list.
                        itsLogger.error(
                                "A Exception occured while retrieving text report from Server for study:" + studyInfo.getStudy().getStudyInstanceUID(),
                                anIOException);
                    } catch (ParseException aParsingException){
                        itsLogger.error(
                                "A Exception occured while transforming text report to SRModel for study:" + studyInfo.getStudy().getStudyInstanceUID(),
                                aParsingException);
                    }
                }
            }
        } else {
        	reportList = getReportsFromCache();
        }
        if (reportList != null) {
            return reportList;
        }

        // Never returns null. The empty list is immutable, so callers must not add to it.
        return Collections.emptyList();
    }

    /**
     * Retrieves the Study Model for the report cache by performing the caching
     * for the report specific SOP Classes.
     *
     * @param theStudyInstanceUID
     *            the study for which the request needs to be done
     * @param retryForHFS
     *            to allow retry for hFS if the file is missing
     * @return the {@link StudyInfo} of the cached study or <code>null</code> if
     *         there is any interruption in caching.
     */
    public StudyInfo getCachedStudyModelForReport(String theStudyInstanceUID, boolean retryForHFS) {
        // The bulk caching call takes a list, so the single UID is wrapped in one.
        List<String> aStudyInstanceUIDList = new ArrayList<String>();
        aStudyInstanceUIDList.add(theStudyInstanceUID);

        if (itsLogger.isDebugEnabled()) {
            itsLogger.debug("Initiating the Report caching for the Study " + theStudyInstanceUID);
        }

        // Only instances of the SOP classes from getCacheSOPClassUIDList are cached.
        Map<String, StudyInfo> cacheStudiesForSOPClass = NonImageStudyInstance.cacheStudiesForSOPClass(
                aStudyInstanceUIDList, getCacheSOPClassUIDList(), retryForHFS);

        // Null when the study is missing from the result map, for example when caching was
        // interrupted.
        StudyInfo studyInfo = cacheStudiesForSOPClass.get(theStudyInstanceUID);

        return studyInfo;
    }

    /**
     * Retrieves the model for the DICOM instance provided. Both SR and DOC
     * instances are handled.
     *
     * @param theStudyInstanceUID
     *            the parent Study Instance UID
     * @param anInstance
     *            the instance for which the model needs to be created.
     * @param theRetrieveLosslessFlag
     *            the flag used to specify the file type required. If true then
     *            the lossless file for a given instance is requested;
     *            otherwise, the default lossy.
     * @return the Model object related to the DICOM Instance else
     *         <code>null</code>.
     */
    private Object getInstanceModel(String theStudyInstanceUID, DICOMInstance anInstance,
            boolean theRetrieveLosslessFlag) {
        String aFilePath = null;

        // In local mode the file is resolved under itsFileRootPath, so setFileRootPath must be
        // called before the study is set.
        if (isCachingRequired) {
            aFilePath = FileLocator.getCachedFilePath(theStudyInstanceUID, anInstance,  theRetrieveLosslessFlag);
        } else {
            aFilePath = FileLocator.getLocalFilePath(theStudyInstanceUID, anInstance, theRetrieveLosslessFlag,
                    itsFileRootPath);
        }

        if (aFilePath != null) {
            File aFile = new File(aFilePath);

            // If the file is missing and is not a .demo file, look for the same
            // file with the .dem extension.
            if ((!aFilePath.endsWith(".demo")) && (!aFile.exists())) {
                int aDotIndex = aFilePath.lastIndexOf('.');
                // A path without a dot, or with its only dot at index 0, gets no fallback.
                if (aDotIndex > 0) {
                    String fileNameWithoutExt = aFilePath.substring(0, aDotIndex);
                    aFilePath = fileNameWithoutExt + ".dem";
                    aFile = new File(aFilePath);
                    if (!aFile.exists()) {
                        // Fall back to the .demo extension
                        aFile = new File(fileNameWithoutExt + ".demo");
                    }
                }
            }

            // aFilePath may still name the ".dem" file when the ".demo" file was chosen; only
            // aFile is used from here on.
            if (aFile.exists()) {
                Object aModel = null;
                try {
                    MCfile anMCfile = new MCfile();

                    anMCfile.readP10File(aFile.getAbsolutePath());

                    // The cache folder is needed only for PDF documents, which DicomDOCUtils may
                    // write into it.
                    String aStudyCacheFolder = getNonImageInstnacesPath(theStudyInstanceUID);
                    if (anInstance instanceof BasicTextStructuredReport) {
                        aModel = DicomSRUtils.getSRModelFromDcmFile(anMCfile, itsIncludedSequences,
                                itsIncludedContentItems, itsExcludedTextItems);
                    } else if (anInstance instanceof EncapsulatedPDF) {
                        aModel = DicomDOCUtils.getDOCModelFromMCfile(anMCfile, aStudyCacheFolder);
                    }
                    
                    anMCfile.dispose();
                } catch (Exception theException) {
                    itsLogger.error(" Error while creating the Nonimage Model.", theException);
                }

                // The model stays null for other instance types or when reading fails.
                return aModel;
            }
        }

        return null;
    }

    /**
     * Set the file root path to be used for accessing the Image path
     *
     * @param itsFileRootPath
     *            the provided path
     */
    public void setFileRootPath(String itsFileRootPath) {
        this.itsFileRootPath = itsFileRootPath;
    }

    /**
     * Request a plain text report for the current study from the server.
     *
     * @return String contains the plain text report
     * @throws IOException
     *             on exception
     */
    public String getPlainTextReport() throws IOException {

        Study study = studyInfo.getStudy();
        // "servlet/" is appended directly, so the server root URL is expected to end with "/".
        URL url = new URL(ViewerApplication.getServerRootURL() + "servlet/" + PLAIN_TEXT_REPORT_SERVLET + "?accession="
                + study.getAccessionNumber() + "&patientid=" + study.getPatientID() + "&ptidissuer="
                + study.getPtIDIssuer());

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setDoInput(true);

        StringBuffer buf = new StringBuffer();
        // Without an explicit charset, InputStreamReader decodes using the platform default.
        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        char[] buffer = new char[1024];

        int bytesRead = 0;
        // read returns -1 at the end of the stream, which ends the loop.
        while ((bytesRead = reader.read(buffer)) > 0) {
            buf.append(buffer, 0, bytesRead);
        }

        return buf.toString();
    }

    /**
     * Transform a plain text report to a SR report.
     *
     * @param thePlainTextReport
     *            The plain text report
     * @return The constructed SR report.
     * @throws ParseException on failure to parse the study dates
     */
    public SRModel transformTextReportToSRModel(String thePlainTextReport) throws ParseException {

        SRModel aSRmodel = new SRModel();
        List<String> aReportList = new ArrayList<String>();

        Study study = studyInfo.getStudy();
        aSRmodel.setPatientName(study.getPatientName());
        aSRmodel.setPatientID(study.getPatientID());
        aSRmodel.setPtIDIssuer(study.getPtIDIssuer());
        // Birth date is optional. Study time is used only together with a study date.
        if (study.getPatientBirthDate() != null)
            aSRmodel.setPatientDOB(DateFormatUtilities.parseDICOMDate(study.getPatientBirthDate()));
        aSRmodel.setPatientSex(study.getPatientSex());
        aSRmodel.setStudyInstanceUID(study.getStudyInstanceUID());
        // One study date fills the series, study and content dates alike.
        if (study.getStudyDate() != null) {
            if (study.getStudyTime() != null) {
                aSRmodel.setDateTime(DateFormatUtilities.parseDICOMDateTime(study.getStudyDate(), study.getStudyTime()));
                aSRmodel.setStudyTime(DateFormatUtilities.parseDICOMTime(study.getStudyTime()));
                aSRmodel.setContentTime(DateFormatUtilities.parseDICOMTime(study.getStudyTime()));
            }
            aSRmodel.setSeriesDate(DateFormatUtilities.parseDICOMDate(study.getStudyDate()));
            aSRmodel.setStudyDate(DateFormatUtilities.parseDICOMDate(study.getStudyDate()));
            aSRmodel.setContentDate(DateFormatUtilities.parseDICOMDate(study.getStudyDate()));
        }
        aSRmodel.setAccessionNumber(study.getAccessionNumber());
        aSRmodel.setStudyID(study.getStudyID());
        aSRmodel.setReferringPhysician(study.getReferPhysician());
        aSRmodel.setReadingPhysician(study.getReadingPhysician());
        // Reports built from plain text are always marked complete.
        aSRmodel.setStatus(SRModel.ReportStatus.COMPLETE);
        aSRmodel.setModality("SR");
        // Uses the same SOP class UID as the first entry of getCacheSOPClassUIDList.
        aSRmodel.setSOPClassUID("1.2.840.10008.5.1.4.1.1.88.11");
        aSRmodel.setInstitution(study.getInstitution());

        // The whole text becomes a single report entry.
        aReportList.add(thePlainTextReport);
        aSRmodel.setReports(aReportList);

        return aSRmodel;
    }

    /**
     * Clears the instance and related objects of this instance.
     */
    @Override
    public void dispose() {
        super.dispose();
    }

    /**
     * Retrieves the SOP Class UIDs of the report instances to be cached.
     *
     * @see NonImageStudyInstance#getCacheSOPClassUIDList()
     */
    @Override
    public List<String> getCacheSOPClassUIDList() {
        // A new list is built on every call, so callers may modify it.
        List<String> anInstaceList = new ArrayList<String>(2);
        anInstaceList.add("1.2.840.10008.5.1.4.1.1.88.11");
        anInstaceList.add("1.2.840.10008.5.1.4.1.1.104.1");

        return anInstaceList;
    }

    /**
     * Viewers launched from CD never use the plain text report, whatever the preference. Otherwise
     * the preference is compared ignoring case.
     */
    public static boolean hasPlainTextReportPreference() {
        if (ViewerApplication.isViewerLaunchedFromCD()) {
            return false;
        }

        return PLAIN_TEXT_REPORT_SERVLET.equalsIgnoreCase(PreferenceManager.getInstance().getServerPreference(
                REPORT_SERVLET_ID));
    }

}
