/*
 * Stand-in for the PACS server, which can't be had here: the ExamService operations that the
 * viewer calls, answering from the data files (StandInData) and the stand-in's state. The server
 * (StandInPacsServer) publishes the class on the project's own service interface; an operation
 * that the class doesn't hold answers with a fault.
 */
package stubs.pacs;

import com.torvodor.dicomproxy.DICOMAttributeModification;
import com.torvodor.dicomproxy.ReadWritableDICOMDataObjectProxy;
import com.torvodor.models.HangingProtocolSummary;
import com.torvodor.models.Study;
import com.torvodor.models.StudySynopsis;
import com.torvodor.viewer.remote.client.HangingProtocol;
import com.torvodor.viewer.remote.client.IdentityStatus;
import com.torvodor.viewer.remote.client.OpenStudyDetails;
import com.torvodor.viewer.remote.client.PatientIdentity;
import com.torvodor.viewer.remote.client.PatientInfo;
import com.torvodor.viewer.remote.client.PriorBuildingRequest;
import com.torvodor.viewer.remote.client.PriorResults;
import com.torvodor.viewer.remote.client.StudyInfo;
import com.torvodor.viewer.remote.client.StudySummary;
import com.torvodor.viewer.remote.client.WebServiceClientUtils;
import com.torvodor.viewer.remote.client.WorkflowStatusUpdateBean;
import com.zennerel.notifications.OpenStudyQueryResult;
import com.zennerel.notifications.StudyQueryResult;
import com.zennerel.util.SearchResultCodes;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.ws.Holder;

public class StandInExam {

    public Integer getDefaultReportServletReportCount(String theAccessionNumber) throws IOException {
        for (Study aStudy : StandInStudyFiles.storedStudies()) {
            if (String.valueOf(aStudy.getAccessionnumber()).equals(theAccessionNumber)) {
                return aStudy.getReportCount();
            }
        }
        return 0;
    }

    /*
     * The priors of a study are the other studies of its patient (patient id and issuer) in
     * the study store (StandInStudyFiles); the hanging protocols offered with them are those kept by
     * StandInHangingProtocol that match the study.
     */

    private static final AtomicLong itsOperationIds = new AtomicLong();

    /** The results of the openStudyBasic operations not yet stopped, by operation id: client id, subscription id, result. */
    private static final Map<Long, Object[]> itsOperations = new ConcurrentHashMap<Long, Object[]>();

    /**
     * Fills the primary study's summary and the result codes, and sends the priors with the
     * hanging protocols that match the study to the request's notification client and subscription.
     *
     * @return the id of the operation.
     */
    public long openStudyBasic(PriorBuildingRequest theRequest, boolean theUseUnreadAsComparison, boolean theUseNewerThenPrimaryAsComparison,
            Holder<OpenStudyDetails> theOpenStudyDetails, Holder<StudySummary> thePrimaryStudy, Holder<List<Integer>> theSearchResultCodes)
            throws IOException {
        List<Study> aStudies = StandInStudyFiles.storedStudies();
        Study aPrimary = primary(aStudies, theRequest);
        thePrimaryStudy.value = summary(aPrimary, aStudies.indexOf(aPrimary) + 1);
        theSearchResultCodes.value = new ArrayList<Integer>(Arrays.asList(SearchResultCodes.SUCCESS));
        List<Study> aPriors = priors(aStudies, theRequest, false);
        if (theOpenStudyDetails.value != null && theOpenStudyDetails.value.isRequestForQCLaunch()) {
            detailsForQC(theOpenStudyDetails.value, aPriors);
        }
        // each prior goes into the list of its status (unread: its diagnostic status Unread), which the viewer
        // locks with the primary, and relevance (relevant: of the primary's modality), whose mammographies it stacks
        Map<String, List<StudySynopsis>> aLists = new LinkedHashMap<String, List<StudySynopsis>>();
        for (String aList : new String[] {"unreadRelevantStudies", "otherRelevantStudies", "unreadStudies", "otherStudies"}) {
            aLists.put(aList, new ArrayList<StudySynopsis>());
        }
        for (Study aPrior : aPriors) {
            boolean isUnread = "UR".equals(StandInWorkflowStatus.diagnosticStatus(aPrior.getKeyIdentifier()));
            boolean isRelevant = String.valueOf(aPrior.getModalitiesInStudy()).equals(aPrimary.getModalitiesInStudy());
            aLists.get((isUnread ? "unread" : "other") + (isRelevant ? "RelevantStudies" : "Studies")).add(synopsis(aPrior));
        }
        OpenStudyQueryResult aResult = new OpenStudyQueryResult();
        setInStudyQueryResult(aResult, "responseCode", 1);
        setInStudyQueryResult(aResult, "queryResultCodes", new Integer[] {SearchResultCodes.SUCCESS});
        for (Map.Entry<String, List<StudySynopsis>> aList : aLists.entrySet()) {
            StandInNotifications.set(aResult, aList.getKey(), aList.getValue());
        }
        List<HangingProtocolSummary> aProtocols = new ArrayList<HangingProtocolSummary>();
        for (com.torvodor.viewer.remote.client.HangingProtocolSummary aProtocol : StandInHangingProtocol.matching(StandInPacsServer.currentUser(), aPrimary, aPriors)) {
            aProtocols.add(WebServiceClientUtils.convertHpSummary(aProtocol));
        }
        StandInNotifications.set(aResult, "hpSummaries", aProtocols);
        long anOperationId = itsOperationIds.incrementAndGet();
        itsOperations.put(anOperationId, new Object[] {theRequest.getNotificationClientID(), theRequest.getSubscriptionID(), aResult});
        StandInNotifications.send(theRequest.getNotificationClientID(), theRequest.getSubscriptionID(), aResult);
        return anOperationId;
    }

    /**
     * Sends the result of an operation again, as far as it has come (the whole of it here).
     */
    public void getCurrentOpenStudyBasicResult(long theOperationId) {
        Object[] anOperation = itsOperations.get(theOperationId);
        if (anOperation != null) {
            StandInNotifications.send((String) anOperation[0], (String) anOperation[1], anOperation[2]);
        }
    }

    public void stopOpenStudyBasicService(long theOperationId) {
        itsOperations.remove(theOperationId);
    }

    /**
     * @return the other studies of the request's patient (with its study too if the request asks for it).
     */
    public PriorResults getPriors(PriorBuildingRequest theRequest) throws IOException {
        List<Study> aStudies = StandInStudyFiles.storedStudies();
        PriorResults aResults = new PriorResults();
        for (Study aPrior : priors(aStudies, theRequest, theRequest.isPrimaryStudyIncluded())) {
            aResults.getPriors().add(summary(aPrior, aStudies.indexOf(aPrior) + 1));
        }
        aResults.getResponseCodes().add(SearchResultCodes.SUCCESS);
        return aResults;
    }

    /**
     * Sends the other studies of the request's patient (those of getPriors), with their current
     * workflow statuses, to the request's notification client and subscription as a completed query;
     * the result is kept as those of openStudyBasic are, until the operation is stopped.
     *
     * @return the id of the operation.
     */
    public long getPriorsAsync(PriorBuildingRequest theRequest) throws IOException {
        List<Study> aPriors = priors(StandInStudyFiles.storedStudies(), theRequest, false);
        for (Study aPrior : aPriors) {
            StandInNotifications.set(aPrior, "statuses", StandInWorkflowStatus.studyStatuses(aPrior.getKeyIdentifier()));
        }
        StudyQueryResult aResult = new StudyQueryResult();
        StandInNotifications.set(aResult, "responseCode", 1);
        StandInNotifications.set(aResult, "queryResultCodes", new Integer[] {SearchResultCodes.SUCCESS});
        StandInNotifications.set(aResult, "studies", aPriors.toArray(new Study[0]));
        long anOperationId = itsOperationIds.incrementAndGet();
        itsOperations.put(anOperationId, new Object[] {theRequest.getNotificationClientID(), theRequest.getSubscriptionID(), aResult});
        StandInNotifications.send(theRequest.getNotificationClientID(), theRequest.getSubscriptionID(), aResult);
        return anOperationId;
    }

    public void stopAsyncQuery(Long theOperationId) {
        itsOperations.remove(theOperationId);
    }

    /**
     * The hanging protocols that match the request's study and its priors, as a study window
     * reloads them after a protocol was saved: the priors are all other priors, none relevant.
     */
    public void getHpRp(PriorBuildingRequest theRequest, boolean theUseUnreadAsComparison, boolean theUseNewerThenPrimaryAsComparison,
            Holder<List<com.torvodor.viewer.remote.client.HangingProtocolSummary>> theHangingProtocols, Holder<StudySummary> thePrimaryStudy,
            Holder<List<StudySummary>> theRelevantStudies, Holder<List<StudySummary>> theOtherStudies,
            Holder<List<WorkflowStatusUpdateBean>> theStudyStatuses, Holder<List<Integer>> theSearchResultCodes) throws IOException {
        List<Study> aStudies = StandInStudyFiles.storedStudies();
        Study aPrimary = primary(aStudies, theRequest);
        List<Study> aPriors = priors(aStudies, theRequest, false);
        thePrimaryStudy.value = summary(aPrimary, aStudies.indexOf(aPrimary) + 1);
        theHangingProtocols.value = StandInHangingProtocol.matching(StandInPacsServer.currentUser(), aPrimary, aPriors);
        theRelevantStudies.value = new ArrayList<StudySummary>();
        theOtherStudies.value = new ArrayList<StudySummary>();
        for (Study aPrior : aPriors) {
            theOtherStudies.value.add(summary(aPrior, aStudies.indexOf(aPrior) + 1));
        }
        theStudyStatuses.value = new ArrayList<WorkflowStatusUpdateBean>();
        theSearchResultCodes.value = new ArrayList<Integer>(Arrays.asList(SearchResultCodes.SUCCESS));
    }

    public HangingProtocol getHangingProtocol(int theProtocolId) {
        return StandInHangingProtocol.protocol(theProtocolId);
    }

    /** @return the study of theStudies under the key (Study.getKeyIdentifier: an exam without a StudyInstanceUID under its patient and accession), or null. */
    private static Study study(List<Study> theStudies, String theStudyInstanceUID) {
        for (Study aStudy : theStudies) {
            if (aStudy.getKeyIdentifier().equals(theStudyInstanceUID)) {
                return aStudy;
            }
        }
        return null;
    }

    /** @return the request's study; a study that the server doesn't hold is a fault. */
    private static Study primary(List<Study> theStudies, PriorBuildingRequest theRequest) {
        Study aPrimary = study(theStudies, theRequest.getStudyInstanceUID());
        if (aPrimary == null) {
            throw new IllegalArgumentException("No study " + theRequest.getStudyInstanceUID());
        }
        return aPrimary;
    }

    /** @return the priors of a study of the store, as getPriors answers them (a worklist row's count). */
    static List<Study> priors(List<Study> theStudies, Study theStudy) {
        PriorBuildingRequest aRequest = new PriorBuildingRequest();
        aRequest.setStudyInstanceUID(theStudy.getKeyIdentifier());
        return priors(theStudies, aRequest, false);
    }

    /**
     * @return the studies of the request's patient (by patient id and issuer, those of the
     *         request's study where the request has none), newest first; an exam without a StudyInstanceUID only where
     *         the request searches them (searchAlienExam).
     */
    private static List<Study> priors(List<Study> theStudies, PriorBuildingRequest theRequest, boolean theWithPrimary) {
        String aPatientId = theRequest.getPatientId();
        String anIssuer = theRequest.getPtIdIssuer();
        Study aPrimary = study(theStudies, theRequest.getStudyInstanceUID());
        if (aPatientId == null && aPrimary != null) {
            aPatientId = aPrimary.getPatientid();
            anIssuer = aPrimary.getPtIdIssuer();
        }
        List<Study> aPriors = new ArrayList<Study>();
        for (Study aStudy : theStudies) {
            if (String.valueOf(aStudy.getPatientid()).equals(aPatientId) && String.valueOf(aStudy.getPtIdIssuer()).equals(String.valueOf(anIssuer))
                    && (theWithPrimary || aStudy != aPrimary) && (aStudy.getStudyinstanceuid() != null || theRequest.isSearchAlienExam())) {
                aPriors.add(aStudy);
            }
        }
        aPriors.sort((aOne, anOther) -> String.valueOf(anOther.getStudydate()).compareTo(String.valueOf(aOne.getStudydate())));
        return aPriors;
    }

    /** @return the date and time of a study, or null. */
    static Date studyDate(Study theStudy) {
        try {
            String aTime = theStudy.getStudytime() == null ? "" : theStudy.getStudytime().replaceAll("\\D", "");
            return new SimpleDateFormat("yyyyMMddHHmmss").parse(theStudy.getStudydate() + (aTime + "000000").substring(0, 6));
        } catch (ParseException | RuntimeException anException) {
            return null;
        }
    }

    private static StudySummary summary(Study theStudy, int theId) {
        StudySummary aSummary = new StudySummary();
        aSummary.setId(theId);
        aSummary.setStudyInstanceUid(theStudy.getStudyinstanceuid());
        aSummary.setStudyDateTime(WebServiceClientUtils.convertToXMLGregorianCalendar(studyDate(theStudy)));
        aSummary.setStudyDescription(theStudy.getStudydescription());
        aSummary.setModality(theStudy.getModalitiesInStudy());
        aSummary.getModalityInStudy().addAll(Arrays.asList(String.valueOf(theStudy.getModalitiesInStudy()).split("\\\\")));
        aSummary.setStationName(theStudy.getStationname());
        aSummary.setInstitutionName(theStudy.getDicomInstitutionName());
        aSummary.setNumStudyImages(theStudy.getNumstudyimages());
        aSummary.setNumStudySeries(theStudy.getNstudyviewseries());
        aSummary.setNumStudyViewImages(theStudy.getNstudyviewimages());
        aSummary.setNumStudyViewSeries(theStudy.getNstudyviewseries());
        aSummary.setPatientName(theStudy.getPatientDicomName());
        aSummary.setDicomPatientName(theStudy.getPatientDicomName());
        aSummary.setPatientId(theStudy.getPatientid());
        aSummary.setPtIdIssuer(theStudy.getPtIdIssuer());
        aSummary.setAccessionNumber(theStudy.getAccessionnumber());
        aSummary.setReferPhysician(theStudy.getReferphysician());
        aSummary.setPatientBirthDate(theStudy.getPatientbirthdate());
        aSummary.setPatientSex(theStudy.getPatientsex());
        aSummary.setPatientAge(theStudy.getPatientage());
        aSummary.setReportCount(theStudy.getReportCount());
        aSummary.setTorvodorState(theStudy.getAmicasstate());
        return aSummary;
    }

    private static StudySynopsis synopsis(Study theStudy) {
        StudySynopsis aSynopsis = new StudySynopsis();
        aSynopsis.setStudyInstanceUid(theStudy.getStudyinstanceuid());
        aSynopsis.setPatientName(theStudy.getPatientDicomName());
        aSynopsis.setDicomPatientName(theStudy.getPatientDicomName());
        aSynopsis.setPatientId(theStudy.getPatientid());
        aSynopsis.setPtIdIssuer(theStudy.getPtIdIssuer());
        aSynopsis.setPatientBirthDate(theStudy.getPatientbirthdate());
        aSynopsis.setPatientSex(theStudy.getPatientsex());
        aSynopsis.setPatientAge(theStudy.getPatientage());
        aSynopsis.setAccessionNumber(theStudy.getAccessionnumber());
        aSynopsis.setStudyDateTime(studyDate(theStudy));
        aSynopsis.setModality(theStudy.getModalitiesInStudy());
        aSynopsis.setStudyDescription(theStudy.getStudydescription());
        aSynopsis.setReferPhysician(theStudy.getReferphysician());
        aSynopsis.setReportCount(theStudy.getReportCount());
        aSynopsis.setNumStudyViewImages(theStudy.getNstudyviewimages());
        return aSynopsis;
    }

    /** Sets a field that OpenStudyQueryResult has from StudyQueryResult, with no setter for it. */
    private static void setInStudyQueryResult(OpenStudyQueryResult theResult, String theField, Object theValue) {
        try {
            Field aField = StudyQueryResult.class.getDeclaredField(theField);
            aField.setAccessible(true);
            aField.set(theResult, theValue);
        } catch (ReflectiveOperationException anException) {
            throw new IllegalStateException("Cannot set " + theField, anException);
        }
    }

    /**
     * The study's lossless status: "DELETED_C" for a study no more in the store, else the states of
     * losslessStatus.<StudyInstanceUID> in studies.properties (a lossy state, then "O" where the
     * original images are held), none when not listed.
     */
    public List<String> getLosslessStatus(String theStudyInstanceUID) throws IOException {
        if (!StandInStudyFiles.hasStudy(theStudyInstanceUID)) {
            return new ArrayList<String>(List.of("DELETED_C"));
        }
        return StandInData.values(StandInData.properties("studies.properties"), "losslessStatus." + theStudyInstanceUID);
    }

    /**
     * The studies of the primary study's patient (its patient id and issuer) among the primary
     * study and the priors: those match the patient consolidation (PCS), with the patient; the
     * priors' study info (StandInPDE.getStudy). The stand-in has no other patient matching: no
     * study is grouped otherwise.
     */
    public void consolidatePriors(String thePrimaryStudyUID, List<String> thePriorStudyUIDs, Holder<List<String>> thePCSMatched,
            Holder<List<String>> theSOPGrouped, Holder<List<PatientInfo>> thePatients, Holder<List<StudyInfo>> thePriorStudyInfos) {
        StandInPDE aPDE = new StandInPDE();
        Study aPrimary = StandInStudyFiles.study(thePrimaryStudyUID);
        thePCSMatched.value = new ArrayList<String>();
        theSOPGrouped.value = new ArrayList<String>();
        thePatients.value = new ArrayList<PatientInfo>();
        thePriorStudyInfos.value = aPDE.getStudies(thePriorStudyUIDs == null ? new ArrayList<String>() : thePriorStudyUIDs);
        if (aPrimary != null) {
            thePCSMatched.value.add(thePrimaryStudyUID);
            for (StudyInfo aPrior : thePriorStudyInfos.value) {
                if (Objects.equals(aPrimary.getPatientid(), aPrior.getPatientId()) && Objects.equals(aPrimary.getPtIdIssuer(), aPrior.getPtIdIssuer())) {
                    thePCSMatched.value.add(aPrior.getStudyInstanceUid());
                }
            }
            PatientInfo aPatient = aPDE.getPatientByPatientId(thePrimaryStudyUID, aPrimary.getPatientid(), aPrimary.getPtIdIssuer());
            aPatient.getStudiesUsedForConsolidation().addAll(thePCSMatched.value);
            thePatients.value.add(aPatient);
        }
    }

    /**
     * @return IDENTICAL when the identities are of one patient (the same patient ID and issuer), UNKNOWN
     *         when one has no patient ID, else NOT_IDENTICAL.
     */
    public IdentityStatus isSamePatient(List<PatientIdentity> theIdentities) {
        for (PatientIdentity anIdentity : theIdentities) {
            if (anIdentity.getPatientID() == null || anIdentity.getPatientID().isEmpty()) {
                return IdentityStatus.UNKNOWN;
            }
            if (!anIdentity.getPatientID().equals(theIdentities.get(0).getPatientID())
                    || !Objects.equals(anIdentity.getPatientIPID(), theIdentities.get(0).getPatientIPID())) {
                return IdentityStatus.NOT_IDENTICAL;
            }
        }
        return IdentityStatus.IDENTICAL;
    }

    /**
     * Fills the details of a study opened in the QC editor: the studies of its patient among it
     * and its priors, with the patient, and the priors' study info (see consolidatePriors).
     */
    private void detailsForQC(OpenStudyDetails theDetails, List<Study> thePriors) {
        List<String> aPriorUIDs = new ArrayList<String>();
        for (Study aPrior : thePriors) {
            aPriorUIDs.add(aPrior.getStudyinstanceuid());
        }
        Holder<List<String>> aPCSMatched = new Holder<List<String>>();
        Holder<List<PatientInfo>> aPatients = new Holder<List<PatientInfo>>();
        Holder<List<StudyInfo>> aPriorStudyInfos = new Holder<List<StudyInfo>>();
        consolidatePriors(theDetails.getPrimaryStudyInstanceUID(), aPriorUIDs, aPCSMatched, new Holder<List<String>>(), aPatients, aPriorStudyInfos);
        theDetails.getPcsMatchedPriorsList().addAll(aPCSMatched.value);
        theDetails.getConsolidatedPatientInfoBasedOnPCS().addAll(aPatients.value);
        theDetails.getPriorStudyInfoList().addAll(aPriorStudyInfos.value);
    }

    /**
     * @return whether a user other than the caller changed the study in the store after theOldModifiedDate
     *         ("MM/dd/yyyy HH:mm:ss", the modified date of the study info that the viewer opened; null: ever).
     */
    public boolean hasModificationsFromOtherUsers(String theStudyInstanceUID, String theOldModifiedDate) throws ParseException {
        return StandInStudyFiles.changedByOthers(theStudyInstanceUID, theOldModifiedDate);
    }

    /** The number of the last anonymized patient. */
    private static final AtomicInteger itsAnonymized = new AtomicInteger();

    /**
     * The teaching worklist's anonymization: the patient name of every instance of the study in the
     * store becomes "ANONYMOUS^<n>", and the study's record and info are built anew from them.
     *
     * @return the new patient name, or a text starting with "Fail" if the store has no such study.
     */
    public String anonymizeStudy(String theStudyInstanceUid, String theTeachingWorklistID, String theUser) throws Exception {
        File aFolder = StandInStudyFiles.current().studyFolder(theStudyInstanceUid);
        if (aFolder == null) {
            return "Failed: no study " + theStudyInstanceUid;
        }
        String aName = "ANONYMOUS^" + itsAnonymized.incrementAndGet();
        DICOMAttributeModification[] aModifications = {new DICOMAttributeModification(
            0x0010, 0x0010, DICOMAttributeModification.REPLACE, aName)};
        for (File aFile : aFolder.listFiles((aDirectory, aFileName) -> aFileName.endsWith(".dcm"))) {
            ReadWritableDICOMDataObjectProxy anObject = new ReadWritableDICOMDataObjectProxy();
            try {
                anObject.loadFromFileWithPendingPixelDataStream(aFile.getPath());
                anObject.applyModifications(aModifications);
                anObject.saveToFile(aFile.getPath(), null, "DICOM_CHAPTER_10_EXPLICIT_LITTLE_ENDIAN");
            } finally {
                anObject.freeInstance();
            }
        }
        StandInStudyFiles.current().update(theStudyInstanceUid);
        return aName;
    }
}
