/*
 * Stand-in for the PACS server, which can't be had here: the QCOperationService operations that the
 * viewer calls, answering from the data files (StandInData, qc.properties) and the stand-in's state. The server
 * (StandInPacsServer) publishes the class on the project's own service interface; an operation
 * that the class doesn't hold answers with a fault. The QC operations (delete, merge, split and
 * move of series and images, tag edits) change the DICOM files of the study store
 * (StandInStudyFiles, one file <OrigSOPInstUID>.dcm an instance) at once and build the changed
 * studies' info anew; each answers with the id of its (finished) request.
 */
package stubs.pacs;

import com.torvodor.dicomproxy.DICOMAttributeModification;
import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.dicomproxy.ReadOnlyDICOMDataObjectProxy;
import com.torvodor.dicomproxy.ReadWritableDICOMDataObjectProxy;
import com.torvodor.models.Study;
import com.torvodor.viewer.remote.client.QcImage;
import com.torvodor.viewer.remote.client.QcImageList;
import com.torvodor.viewer.remote.client.QcOperationLevel;
import com.torvodor.viewer.remote.client.QcPatient;
import com.torvodor.viewer.remote.client.QcSeries;
import com.torvodor.viewer.remote.client.QcSeriesList;
import com.torvodor.viewer.remote.client.QcStudy;
import com.torvodor.viewer.remote.client.QcStudyList;
import com.torvodor.viewer.remote.client.QcStudyState;
import com.torvodor.viewer.remote.client.QcdicomTagsSummary;
import com.torvodor.viewer.remote.client.SeriesSummary;
import com.torvodor.viewer.remote.client.StudyInfo;
import com.torvodor.viewer.remote.client.StudyState;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

public class StandInQCOperation {

    private static final Logger itsLogger = Logger.getLogger(StandInQCOperation.class);

    private static final AtomicLong itsRequestIds = new AtomicLong();

    /** The study attributes that an instance takes from the study it moves into. */
    private static final int[] STUDY_TAGS = {0x00100010, 0x00100020, 0x00100021, 0x00100030, 0x00100040, 0x00101010, 0x0020000D,
        0x00080020, 0x00080030, 0x00080050, 0x00081030, 0x00080090, 0x00081010, 0x00080080, 0x00200052};

    /** The series attributes that an instance takes from the series it moves into. */
    private static final int[] SERIES_TAGS = {0x0020000E, 0x00200011, 0x0008103E, 0x00080060, 0x00080021, 0x00080031};

    public String getPendingQCReason(String theStudyInstanceUID) throws IOException {
        return StandInData.properties("studies.properties").getProperty("pendingQCReason." + theStudyInstanceUID, "");
    }

    /** Whether the study was deleted on the stand-in: it is then no more in its study store. */
    public boolean isStudyDeleted(String theStudyInstanceUID) {
        return !StandInStudyFiles.hasStudy(theStudyInstanceUID);
    }

    /** @return the user who holds the study's lock (WorkflowStatusService.lockExamStatus), else null. */
    public String getCurrentLockedUser(String theStudyInstanceUID) {
        return StandInWorkflowStatus.lockedUser(theStudyInstanceUID);
    }

    /**
     * @return the state of the study: ONLINE if the store holds it, RESTRICTED with its reason if it
     *         is pending QC (studies.properties pendingQCReason.<uid>), else NO_STUDY.
     */
    public QcStudyState getQCStudyState(String theStudyInstanceUID, boolean theCheckForPatientModification) throws IOException {
        QcStudyState aState = new QcStudyState();
        aState.setStudyInstanceUID(theStudyInstanceUID);
        aState.setPendingQCReason(getPendingQCReason(theStudyInstanceUID));
        aState.setState(!StandInStudyFiles.hasStudy(theStudyInstanceUID) ? StudyState.NO_STUDY
            : aState.getPendingQCReason().isEmpty() ? StudyState.ONLINE : StudyState.RESTRICTED);
        return aState;
    }

    /** Whether the study's state in the store is one whose images are no more online (deleted to the archive, near- or offline). */
    public boolean isStudyTobeRetrieved(String theStudyInstanceUID) {
        Study aStudy = StandInStudyFiles.study(theStudyInstanceUID);
        return aStudy != null && String.valueOf(aStudy.getAmicasstate()).matches("DELETED_.*|NEARLINE|OFFLINE");
    }

    /** @return the tags (qc.properties nonEditableTags.<level>, hexadecimal) that the tag editor may not change at the level. */
    public List<Integer> getNonEditableTags(String theStudyInstanceUID, QcOperationLevel theLevel) throws IOException {
        return tags("nonEditableTags." + theLevel.name());
    }

    /** @return the tags (qc.properties serverDependentNonEditableTags) that this server lets no one change. */
    public List<Integer> getServerDependentNonEditableTags() throws IOException {
        return tags("serverDependentNonEditableTags");
    }

    /** @return the site's issuer of patient IDs, the one its studies carry: the first of the RIS issuers (ris.properties). */
    public String getDefaultIPID() throws IOException {
        return new StandInRISIntegration().getPtIDIssuers().get(0).getPtIdIssuer();
    }

    /** Keeps the reason in the server's log. */
    public boolean createReasonForChangeEvent(String theStudyInstanceUID, String theSessionId, String theReasonForChange) {
        itsLogger.info("QC change of " + theStudyInstanceUID + " by " + StandInPacsServer.currentUser() + ": " + theReasonForChange);
        return true;
    }

    /** Keeps the reason given for a change of the study that the editor had open and closed, as an event of the server's log. */
    public boolean createReasonForCloseStudyEvent(QcdicomTagsSummary theClosedStudyInfo, String theSessionId, String theReasonForChange) {
        return StandInTorvodorEvent.log("ReasonForCloseStudy", StandInPacsServer.currentUser(), theClosedStudyInfo.getStudyInstanceUID(),
            "reason=" + theReasonForChange);
    }

    /**
     * @return the study of the store, with its info (StandInPDE.getStudy) and the time of its last
     *         change, or null if the store has no such study.
     */
    public QcStudy getQCStudy(String theStudyInstanceUID) {
        StudyInfo anInfo = new StandInPDE().getStudy(theStudyInstanceUID);
        if (anInfo == null) {
            return null;
        }
        Study aStudy = StandInStudyFiles.study(theStudyInstanceUID);
        anInfo.setModifiedDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS").format(aStudy.getModifieddate()));
        QcStudy aQcStudy = new QcStudy();
        aQcStudy.setStudyInstanceUID(theStudyInstanceUID);
        aQcStudy.setStudyInfo(anInfo);
        aQcStudy.setReadingphysician(aStudy.getReadingphysician());
        aQcStudy.setErrorseverity(aStudy.getErrorseverity());
        // the server's other numbers and flags of the study, which the viewer reads as numbers: none here
        for (String aField : new String[] {"accesstime", "amicasmachineid", "amicasstudyid", "archrestoredflag", "compressedimgflg",
            "migratedimgflag", "origstationid", "reconstimgflg", "risvalidated", "stationid", "telemedimageflag"}) {
            StandInNotifications.set(aQcStudy, aField, 0);
        }
        return aQcStudy;
    }

    /** @return the series of the study's files (UID, number, description, modality), in the order of their numbers. */
    public List<SeriesSummary> getSeriesSummary(String theStudyInstanceUID) throws Exception {
        Map<String, SeriesSummary> aSeries = new LinkedHashMap<String, SeriesSummary>();
        for (File aFile : instances(theStudyInstanceUID, null, null)) {
            Map<Integer, String> aValues = values(aFile, SERIES_TAGS);
            SeriesSummary aSummary = new SeriesSummary();
            aSummary.setSeriesInstanceUID(trim(aValues.get(0x0020000E)));
            aSummary.setSeriesNumber(trim(aValues.get(0x00200011)));
            aSummary.setSeriesDescription(trim(aValues.get(0x0008103E)));
            aSummary.setModality(trim(aValues.get(0x00080060)));
            aSeries.putIfAbsent(aSummary.getSeriesInstanceUID(), aSummary);
        }
        List<SeriesSummary> aSummaries = new ArrayList<SeriesSummary>(aSeries.values());
        aSummaries.sort(Comparator.comparingInt(aSummary -> String.valueOf(aSummary.getSeriesNumber()).matches("-?\\d+") ? Integer.parseInt(aSummary.getSeriesNumber()) : 0));
        return aSummaries;
    }

    /** Deletes the studies from the store, with their files. */
    public String deleteStudies(QcStudyList theStudyList, String theSessionId) throws Exception {
        for (QcStudy aStudy : theStudyList.getQCStudyList()) {
            StandInStudyFiles.current().remove(aStudy.getStudyInstanceUID().trim());
        }
        return String.valueOf(itsRequestIds.incrementAndGet());
    }

    /**
     * Gives the studies ("uid,uid,...") the patient of theNewPatientInfo (its name, id, issuer,
     * birth date and sex; null ones left as they are), the PDE history (StandInPDE) keeping each change.
     * @return "-1" where a new patient is asked for and another study of the store has that patient's
     *         id and issuer, else the id of the request.
     */
    public String moveStudies(String theStudyInstanceUIDs, QcdicomTagsSummary theNewPatientInfo, String theSessionId) throws Exception {
        List<String> aStudyInstanceUIDs = new ArrayList<String>();
        for (String aStudyInstanceUID : theStudyInstanceUIDs.split(",")) {
            aStudyInstanceUIDs.add(aStudyInstanceUID.trim());
        }
        if (theNewPatientInfo.isNewPatientCreation()) {
            for (Study aStudy : StandInStudyFiles.storedStudies()) {
                if (!aStudyInstanceUIDs.contains(aStudy.getStudyinstanceuid()) && String.valueOf(aStudy.getPatientid()).equals(theNewPatientInfo.getPatientID())
                    && String.valueOf(aStudy.getPtIdIssuer()).equals(String.valueOf(theNewPatientInfo.getPatientIDIssuer()))) {
                    return "-1";
                }
            }
        }
        Map<Integer, String[]> aValues = patientValues(theNewPatientInfo);
        for (String aStudyInstanceUID : aStudyInstanceUIDs) {
            StandInPDE.change(aStudyInstanceUID, null, aValues, StandInPacsServer.currentUser());
        }
        return String.valueOf(itsRequestIds.incrementAndGet());
    }

    /**
     * Gives each study of the source patient (patient id and issuer) the patient of the destination
     * patient's studies (name, id, issuer, birth date, sex), the PDE history keeping each change.
     */
    public String mergePatient(QcPatient theSourcePatient, QcPatient theDestinationPatient, String theSessionId, Boolean toKeepLinkStudiesWithOrder)
            throws Exception {
        List<String> aSources = new ArrayList<String>();
        String aDestination = null;
        for (Study aStudy : StandInStudyFiles.storedStudies()) {
            if (aStudy.getStudyinstanceuid() == null) {
                // an exam without a StudyInstanceUID has no files to change
                continue;
            } else if (isOf(aStudy, theSourcePatient)) {
                aSources.add(aStudy.getStudyinstanceuid());
            } else if (aDestination == null && isOf(aStudy, theDestinationPatient)) {
                aDestination = aStudy.getStudyinstanceuid();
            }
        }
        if (aSources.isEmpty() || aDestination == null) {
            throw new IllegalArgumentException("No studies of patient " + theSourcePatient.getPatientId() + " or " + theDestinationPatient.getPatientId());
        }
        Map<Integer, String> aPatient = values(instances(aDestination, null, null).get(0), 0x00100010, 0x00100020, 0x00100021, 0x00100030, 0x00100040);
        Map<Integer, String[]> aValues = new LinkedHashMap<Integer, String[]>();
        String[] aNames = {"PatientName", "PatientID", "IssuerOfPatientID", "PatientBirthDate", "PatientSex"};
        int anIndex = 0;
        for (Map.Entry<Integer, String> aValue : aPatient.entrySet()) {
            put(aValues, aValue.getKey(), aNames[anIndex++], trim(aValue.getValue()));
        }
        for (String aSource : aSources) {
            StandInPDE.change(aSource, null, aValues, StandInPacsServer.currentUser());
        }
        return String.valueOf(itsRequestIds.incrementAndGet());
    }

    private static boolean isOf(Study theStudy, QcPatient thePatient) {
        return String.valueOf(theStudy.getPatientid()).equals(String.valueOf(thePatient.getPatientId()).trim())
            && (thePatient.getPatientIDIssuer() == null || thePatient.getPatientIDIssuer().trim().equals(String.valueOf(theStudy.getPtIdIssuer())));
    }

    /**
     * Moves all the series of the source study into the destination study (as moveSeries numbers
     * them) and takes the source study, then empty, out of the store.
     */
    public String mergeStudy(QcStudy theSourceStudy, QcStudy theDestinationStudy, String theSessionId, Boolean toKeepLinkStudyWithOrder)
            throws Exception {
        String aSource = theSourceStudy.getStudyInstanceUID().trim();
        List<String> aSeries = new ArrayList<String>();
        for (SeriesSummary aSummary : getSeriesSummary(aSource)) {
            aSeries.add(aSummary.getSeriesInstanceUID());
        }
        moveSeries(String.join(",", aSeries), aSource, theDestinationStudy.getStudyInstanceUID().trim());
        StandInStudyFiles.current().remove(aSource);
        return done(theDestinationStudy.getStudyInstanceUID());
    }

    private static String trim(String theValue) {
        return theValue == null ? null : theValue.trim();
    }

    /** Deletes the series' instances. */
    public String deleteSeries(QcSeriesList theSeriesList, String theSessionId) throws Exception {
        for (QcSeries aSeries : theSeriesList.getQCSeriesList()) {
            for (File aFile : instances(aSeries.getOwner().getStudyInstanceUID(), aSeries.getSeriesInstanceUID(), null)) {
                delete(aFile);
            }
        }
        return done(theSeriesList.getQCSeriesList().get(0).getOwner().getStudyInstanceUID());
    }

    /** Deletes the images. */
    public String deleteImages(QcImageList theImageList, String theSessionId) throws Exception {
        String aStudyInstanceUID = theImageList.getQCImageList().get(0).getOwner().getOwner().getStudyInstanceUID();
        for (QcImage anImage : theImageList.getQCImageList()) {
            for (File aFile : instances(aStudyInstanceUID, null, Set.of(anImage.getSOPInstanceUID()))) {
                delete(aFile);
            }
        }
        return done(aStudyInstanceUID);
    }

    /** Moves the instances of the source series into the destination series (of the same or another study). */
    public String mergeSeries(QcSeries theSourceSeries, QcSeries theDestinationSeries, String theSessionId) throws Exception {
        String aSourceStudy = theSourceSeries.getOwner().getStudyInstanceUID();
        String aDestinationStudy = theDestinationSeries.getOwner().getStudyInstanceUID();
        moveInstances(instances(aSourceStudy, theSourceSeries.getSeriesInstanceUID(), null), aDestinationStudy,
            theDestinationSeries.getSeriesInstanceUID());
        return done(aSourceStudy, aDestinationStudy);
    }

    /** Moves the images ("uid,uid,...") into the destination series of its study. */
    public String moveImages(String theSOPInstanceUIDs, QcSeries theDestinationSeries, String theSessionId) throws Exception {
        String aDestinationStudy = theDestinationSeries.getParentQCStudy().getStudyInstanceUID();
        Set<String> aStudies = new LinkedHashSet<String>(List.of(aDestinationStudy));
        Set<String> anImages = new LinkedHashSet<String>(Arrays.asList(theSOPInstanceUIDs.split(",")));
        for (Study aStudy : StandInStudyFiles.storedStudies()) {
            String aStudyInstanceUID = aStudy.getStudyinstanceuid();
            List<File> aFiles = instances(aStudyInstanceUID, null, anImages);
            if (!aFiles.isEmpty()) {
                aStudies.add(aStudyInstanceUID);
                moveInstances(aFiles, aDestinationStudy, theDestinationSeries.getSeriesInstanceUID());
            }
        }
        return done(aStudies.toArray(new String[0]));
    }

    /**
     * Moves the series ("uid,uid,...") of the source study into the destination study, numbered
     * after the destination's highest series number (as the editor numbers them). A new study
     * (theNewStudyPatientInfo.isNewStudyCreation) that the store doesn't hold yet is made first,
     * with the values and workflow statuses of the source study and the values of the request.
     */
    public String moveSeries(String theSeriesInstanceUIDs, String theSourceStudyInstanceUID, String theDestinationStudyInstanceUID,
            QcdicomTagsSummary theNewStudyPatientInfo, String theSessionId) throws Exception {
        if (theNewStudyPatientInfo.isNewStudyCreation() && !StandInStudyFiles.hasStudy(theDestinationStudyInstanceUID.trim())) {
            newStudy(instances(theSourceStudyInstanceUID, theSeriesInstanceUIDs.split(",")[0], null).get(0),
                theDestinationStudyInstanceUID.trim(), theNewStudyPatientInfo);
            // the new study keeps the workflow statuses of the study that it is split from
            StandInWorkflowStatus.currentStatuses(theDestinationStudyInstanceUID.trim())
                .putAll(StandInWorkflowStatus.currentStatuses(theSourceStudyInstanceUID.trim()));
        }
        moveSeries(theSeriesInstanceUIDs, theSourceStudyInstanceUID, theDestinationStudyInstanceUID);
        return done(theSourceStudyInstanceUID, theDestinationStudyInstanceUID);
    }

    /**
     * Makes the new study of the store from theModel, an instance of a series moved into it: the
     * instance takes the study's UID and the patient and study values that theTags carry (the
     * others left as they are) and goes into the new study's folder as its first instance, of no
     * series number yet.
     */
    private static void newStudy(File theModel, String theStudyInstanceUID, QcdicomTagsSummary theTags) throws Exception {
        Map<Integer, String> aValues = new LinkedHashMap<Integer, String>();
        aValues.put(0x0020000D, theStudyInstanceUID);
        aValues.put(0x00200011, "0");
        Map<Integer, String[]> aTagValues = patientValues(theTags);
        aTagValues.putAll(studyValues(theTags));
        for (Map.Entry<Integer, String[]> aValue : aTagValues.entrySet()) {
            aValues.put(aValue.getKey(), aValue.getValue()[1]);
        }
        rewrite(theModel, theModel, aValues);
        ReadOnlyDICOMDataObjectProxy anObject = new ReadOnlyDICOMDataObjectProxy(theModel.getPath(), 0x7FE0, 0x0010,
            DICOMDataObjectProxy.areUnknownPrivateTagsAlwaysIgnored(), null, false);
        File aFolder;
        try {
            aFolder = StandInStudyFiles.current().addStudy(theStudyInstanceUID, anObject);
        } finally {
            anObject.freeInstance();
        }
        Files.move(theModel.toPath(), new File(aFolder, theModel.getName()).toPath());
    }

    private static void moveSeries(String theSeriesInstanceUIDs, String theSourceStudyInstanceUID, String theDestinationStudyInstanceUID)
            throws Exception {
        int aSeriesNumber = 0;
        for (File aFile : instances(theDestinationStudyInstanceUID, null, null)) {
            aSeriesNumber = Math.max(aSeriesNumber, Integer.parseInt(values(aFile, 0x00200011).get(0x00200011).trim()));
        }
        for (String aSeriesInstanceUID : theSeriesInstanceUIDs.split(",")) {
            List<File> aFiles = instances(theSourceStudyInstanceUID, aSeriesInstanceUID.trim(), null);
            moveInstances(aFiles, theDestinationStudyInstanceUID, null);
            aSeriesNumber++;
            for (File aFile : instances(theDestinationStudyInstanceUID, aSeriesInstanceUID.trim(), null)) {
                rewrite(aFile, aFile, Map.of(0x00200011, String.valueOf(aSeriesNumber)));
            }
        }
    }

    /**
     * Puts the images (sopInstanceUID, "uid,uid,...") of each series of the list into the new series
     * that the series names (its UID, number, description, date and time, modality; the images'
     * other values left as they are).
     */
    public void splitImagesToNewSeries(QcSeriesList theSeriesList, String theSessionId) throws Exception {
        for (QcSeries aSeries : theSeriesList.getQCSeriesList()) {
            String aStudyInstanceUID = aSeries.getOwner().getStudyInstanceUID();
            Map<Integer, String> aValues = new LinkedHashMap<Integer, String>();
            String[] aSeriesValues = {aSeries.getSeriesInstanceUID(), aSeries.getSeriesNumber(), aSeries.getSeriesDescription(),
                aSeries.getModality(), aSeries.getSeriesDate(), aSeries.getSeriesTime()};
            for (int anIndex = 0; anIndex < SERIES_TAGS.length; anIndex++) {
                aValues.put(SERIES_TAGS[anIndex], aSeriesValues[anIndex]);
            }
            for (File aFile : instances(aStudyInstanceUID, null, new LinkedHashSet<String>(Arrays.asList(aSeries.getSopInstanceUID().split(","))))) {
                rewrite(aFile, aFile, aValues);
            }
            done(aStudyInstanceUID);
        }
    }

    /**
     * Sets the edited patient, study and series values (those the summary marks modified) in the
     * study's instances, the series values in those of its series only; the PDE history
     * (StandInPDE) keeps each change.
     * @return "": the study stays where it is.
     */
    public String updateSeriesStudyPatientInfo(QcdicomTagsSummary theTags, String theSessionId) throws Exception {
        Map<Integer, String[]> aValues = new LinkedHashMap<Integer, String[]>();
        if (theTags.isPatientInfoModified()) {
            aValues.putAll(patientValues(theTags));
        }
        if (theTags.isStudyInfoModified()) {
            aValues.putAll(studyValues(theTags));
        }
        StandInPDE.change(theTags.getStudyInstanceUID(), null, aValues, StandInPacsServer.currentUser());
        if (theTags.isSeriesInfoModified()) {
            aValues.clear();
            put(aValues, 0x00200011, "SeriesNumber", theTags.getSeriesNumber());
            put(aValues, 0x0008103E, "SeriesDescription", theTags.getSeriesDescription());
            put(aValues, 0x00080021, "SeriesDate", theTags.getSeriesDate());
            put(aValues, 0x00080031, "SeriesTime", theTags.getSeriesTime());
            put(aValues, 0x00080070, "Manufacturer", theTags.getManufacturer());
            put(aValues, 0x00080080, "InstitutionName", theTags.getInstutionalName());
            put(aValues, 0x00081010, "StationName", theTags.getStationName());
            put(aValues, 0x00081070, "OperatorsName", theTags.getOperatorName());
            put(aValues, 0x00185100, "PatientPosition", theTags.getPatientPosition());
            StandInPDE.change(theTags.getStudyInstanceUID(), theTags.getSeriesInstanceUID(), aValues, StandInPacsServer.currentUser());
        }
        return "";
    }

    /** @return the patient's values of theTags (name, id, issuer, birth date, sex), by tag, each with its attribute's name. */
    private static Map<Integer, String[]> patientValues(QcdicomTagsSummary theTags) {
        Map<Integer, String[]> aValues = new LinkedHashMap<Integer, String[]>();
        put(aValues, 0x00100010, "PatientName", theTags.getPatientName());
        put(aValues, 0x00100020, "PatientID", theTags.getPatientID());
        put(aValues, 0x00100021, "IssuerOfPatientID", theTags.getPatientIDIssuer());
        put(aValues, 0x00100030, "PatientBirthDate", theTags.getPatientDOB());
        put(aValues, 0x00100040, "PatientSex", theTags.getPatientSex());
        return aValues;
    }

    /** @return the study's values of theTags, by tag, each with its attribute's name. */
    private static Map<Integer, String[]> studyValues(QcdicomTagsSummary theTags) {
        Map<Integer, String[]> aValues = new LinkedHashMap<Integer, String[]>();
        put(aValues, 0x00080020, "StudyDate", theTags.getStudyDate());
        put(aValues, 0x00080030, "StudyTime", theTags.getStudyTime());
        put(aValues, 0x00080050, "AccessionNumber", theTags.getAccessionNumber());
        put(aValues, 0x00080090, "ReferringPhysicianName", theTags.getReferringPhys());
        put(aValues, 0x00081030, "StudyDescription", theTags.getStudyDescription());
        put(aValues, 0x00081060, "NameOfPhysiciansReadingStudy", theTags.getReadingPhysician());
        put(aValues, 0x00101010, "PatientAge", theTags.getPatientAge());
        put(aValues, 0x00200010, "StudyID", theTags.getStudyID());
        return aValues;
    }

    private static void put(Map<Integer, String[]> theValues, int theTag, String theName, String theValue) {
        theValues.put(theTag, new String[] {theName, theValue});
    }

    private static List<Integer> tags(String theKey) throws IOException {
        List<Integer> aTags = new ArrayList<Integer>();
        for (String aTag : StandInData.values(StandInData.properties("qc.properties"), theKey)) {
            aTags.add(Integer.parseInt(aTag, 16));
        }
        return aTags;
    }

    /**
     * @return the instance files of the study: those of the series (if not null) and of the SOP
     *         instance UIDs (if not null).
     */
    static List<File> instances(String theStudyInstanceUID, String theSeriesInstanceUID, Set<String> theSOPInstanceUIDs)
            throws Exception {
        List<File> aFiles = new ArrayList<File>();
        // a UID may come with the padding of its DICOM value
        Set<String> aSOPInstanceUIDs = new LinkedHashSet<String>();
        for (String aSOPInstanceUID : theSOPInstanceUIDs == null ? Set.<String>of() : theSOPInstanceUIDs) {
            aSOPInstanceUIDs.add(aSOPInstanceUID.trim());
        }
        File aFolder = theStudyInstanceUID == null ? null : StandInStudyFiles.current().studyFolder(theStudyInstanceUID.trim());
        for (File aFile : aFolder == null ? new File[0] : aFolder.listFiles()) {
            if (theSOPInstanceUIDs != null && !aSOPInstanceUIDs.contains(aFile.getName().replaceFirst("\\.dcm$", ""))) {
                continue;
            }
            ReadWritableDICOMDataObjectProxy anObject = new ReadWritableDICOMDataObjectProxy();
            try {
                anObject.loadFromFile(aFile.getPath(), 0x7FE0, 0x0010, true);
                if (theSeriesInstanceUID == null || theSeriesInstanceUID.trim().equals(String.valueOf(anObject.getString(0x0020000E)).trim())) {
                    aFiles.add(aFile);
                }
            } finally {
                anObject.freeInstance();
            }
        }
        return aFiles;
    }

    /**
     * Moves the instance files into the destination study, with its patient and study values, and
     * into its series theSeriesInstanceUID with that series' values (if not null).
     */
    private static void moveInstances(List<File> theFiles, String theStudyInstanceUID, String theSeriesInstanceUID) throws Exception {
        Map<Integer, String> aValues = new LinkedHashMap<Integer, String>();
        List<File> aModels = instances(theStudyInstanceUID, theSeriesInstanceUID, null);
        if (aModels.isEmpty()) {
            throw new IllegalArgumentException("No series " + theSeriesInstanceUID + " in study " + theStudyInstanceUID);
        }
        aValues.putAll(values(aModels.get(0), STUDY_TAGS));
        if (theSeriesInstanceUID != null) {
            aValues.putAll(values(aModels.get(0), SERIES_TAGS));
        }
        File aFolder = StandInStudyFiles.current().studyFolder(theStudyInstanceUID.trim());
        for (File aFile : theFiles) {
            rewrite(aFile, new File(aFolder, aFile.getName()), aValues);
        }
    }

    /**
     * @return the values of the tags in the instance file, by tag.
     */
    static Map<Integer, String> values(File theFile, int... theTags) throws Exception {
        Map<Integer, String> aValues = new LinkedHashMap<Integer, String>();
        ReadWritableDICOMDataObjectProxy anObject = new ReadWritableDICOMDataObjectProxy();
        try {
            anObject.loadFromFile(theFile.getPath(), 0x7FE0, 0x0010, true);
            for (int aTag : theTags) {
                aValues.put(aTag, anObject.getString(aTag));
            }
        } finally {
            anObject.freeInstance();
        }
        return aValues;
    }

    /**
     * Sets the values (null ones left alone) in the instance file and saves it as theTarget (the
     * file itself or one in another study's folder, the file then deleted).
     */
    private static void rewrite(File theFile, File theTarget, Map<Integer, String> theValues) throws Exception {
        List<DICOMAttributeModification> aModifications = new ArrayList<DICOMAttributeModification>();
        for (Map.Entry<Integer, String> aValue : theValues.entrySet()) {
            if (aValue.getValue() != null) {
                aModifications.add(new DICOMAttributeModification(aValue.getKey() >>> 16, aValue.getKey() & 0xFFFF,
                    DICOMAttributeModification.REPLACE, aValue.getValue().trim()));
            }
        }
        ReadWritableDICOMDataObjectProxy anObject = new ReadWritableDICOMDataObjectProxy();
        try {
            anObject.loadFromFileWithPendingPixelDataStream(theFile.getPath());
            anObject.applyModifications(aModifications.toArray(new DICOMAttributeModification[0]));
            anObject.saveToFile(theTarget.getPath(), null, "DICOM_CHAPTER_10_EXPLICIT_LITTLE_ENDIAN");
        } finally {
            anObject.freeInstance();
        }
        if (!theTarget.equals(theFile)) {
            delete(theFile);
        }
    }

    static void delete(File theFile) throws IOException {
        if (!theFile.delete()) {
            throw new IOException("Cannot delete " + theFile);
        }
    }

    /**
     * Builds the info of the changed studies anew.
     * @return the id of the request, which is finished.
     */
    private static String done(String... theStudyInstanceUIDs) throws Exception {
        for (String aStudyInstanceUID : new LinkedHashSet<String>(Arrays.asList(theStudyInstanceUIDs))) {
            StandInStudyFiles.current().update(aStudyInstanceUID.trim());
        }
        return String.valueOf(itsRequestIds.incrementAndGet());
    }
}
