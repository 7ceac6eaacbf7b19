/*
 * Stand-in for the PACS server, which can't be had here: the PDEService (patient data edit)
 * operations that the viewer calls, and the PDE history servlet
 * (GET /servlet/com.torvodor.pdelogger.PDEHistoryServlet?suid=..[&getlatest=true]). It answers from the
 * study store (StandInStudyFiles) and keeps the log of the attribute changes that tag edits make
 * (change, called by StandInQCOperation.updateSeriesStudyPatientInfo): each edit rewrites the
 * study's DICOM files, and is pending while it does.
 */
package stubs.pacs;

import com.torvodor.dicomproxy.DICOMAttributeModification;
import com.torvodor.dicomproxy.ReadWritableDICOMDataObjectProxy;
import com.torvodor.models.Study;
import com.torvodor.viewer.remote.client.PatientInfo;
import com.torvodor.viewer.remote.client.StudyInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;

public class StandInPDE {

    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** The fields of the server's record of a study (which the study search answers), by the attribute that they hold. */
    private static final Map<Integer, String> RECORD_FIELDS = Map.of(0x00100021, "ptIdIssuer", 0x00100030, "patientbirthdate",
        0x00100040, "patientsex", 0x00101010, "patientage", 0x00080020, "studydate", 0x00080090, "referphysician",
        0x00080080, "dicomInstitutionName");

    /** The attribute changes of the tag edits, oldest first. */
    private static final List<Change> itsChanges = new CopyOnWriteArrayList<Change>();

    /** The studies whose files a tag edit is rewriting. */
    private static final Set<String> itsUpdating = ConcurrentHashMap.newKeySet();

    /** A change of an attribute of an instance. */
    private static final class Change {
        private final LocalDateTime itsTime = LocalDateTime.now();
        private String itsStudyInstanceUID;
        private String itsInstanceUID;
        private int itsTag;
        private String itsName;
        private String itsOldValue;
        private String itsNewValue;
        private String itsOperator;
    }

    /**
     * @return the patient of the study (its patient id and issuer those asked for), or null if the
     *         store has no such study of that patient.
     */
    public PatientInfo getPatientByPatientId(String theStudyInstanceUID, String thePatientID, String thePtIDIssuer) {
        Study aStudy = StandInStudyFiles.study(theStudyInstanceUID);
        if (aStudy == null || !String.valueOf(thePatientID).equals(aStudy.getPatientid())) {
            return null;
        }
        PatientInfo aPatient = new PatientInfo();
        aPatient.setId(patientRecordId(aStudy));
        aPatient.setPatientId(aStudy.getPatientid());
        aPatient.setPtIdIssuer(aStudy.getPtIdIssuer());
        aPatient.setPatientName(aStudy.getPatientDicomName());
        aPatient.setPatientDob(aStudy.getPatientbirthdate());
        aPatient.setPatientSex(aStudy.getPatientsex());
        aPatient.setConsolidationRequired(false);
        return aPatient;
    }

    /**
     * @return the study of the store, or null if it has no such study.
     */
    public StudyInfo getStudy(String theStudyInstanceUID) {
        Study aStudy = StandInStudyFiles.study(theStudyInstanceUID);
        if (aStudy == null) {
            return null;
        }
        StudyInfo aStudyInfo = new StudyInfo();
        aStudyInfo.setStudyInstanceUid(aStudy.getStudyinstanceuid());
        aStudyInfo.setTorvodorStudyUid(aStudy.getStudyinstanceuid());
        aStudyInfo.setId(patientRecordId(aStudy));
        aStudyInfo.setPatientId(aStudy.getPatientid());
        aStudyInfo.setPtIdIssuer(aStudy.getPtIdIssuer());
        aStudyInfo.setPatientName(aStudy.getPatientDicomName());
        aStudyInfo.setNPatientName(aStudy.getPatientDicomName());
        aStudyInfo.setPatientDob(aStudy.getPatientbirthdate());
        aStudyInfo.setPatientSex(aStudy.getPatientsex());
        aStudyInfo.setPatientAge(aStudy.getPatientage());
        aStudyInfo.setAccession(aStudy.getAccessionnumber());
        aStudyInfo.setStudyDescription(aStudy.getStudydescription());
        aStudyInfo.setModality(aStudy.getModalitiesInStudy());
        aStudyInfo.setStationName(aStudy.getStationname());
        aStudyInfo.setInstitution(aStudy.getDicomInstitutionName());
        aStudyInfo.setReferPhysician(aStudy.getReferphysician());
        aStudyInfo.setStudyDate(aStudy.getStudydate());
        aStudyInfo.setStudyTime(aStudy.getStudytime());
        aStudyInfo.setTorvodorState(aStudy.getAmicasstate());
        aStudyInfo.setNumSeries(String.valueOf(aStudy.getNstudyviewseries()));
        aStudyInfo.setNViewSeries(String.valueOf(aStudy.getNstudyviewseries()));
        aStudyInfo.setNumImages(String.valueOf(aStudy.getNumstudyimages()));
        aStudyInfo.setNViewImages(String.valueOf(aStudy.getNstudyviewimages()));
        return aStudyInfo;
    }

    /**
     * @return the server's record number of the study's patient: the number of the first study of
     *         the patient (patient id and issuer) in the study store.
     */
    static String patientRecordId(Study theStudy) {
        List<Study> aStudies;
        try {
            aStudies = StandInStudyFiles.storedStudies();
        } catch (IOException anException) {
            throw new IllegalStateException(anException);
        }
        for (int anIndex = 0; anIndex < aStudies.size(); anIndex++) {
            if (String.valueOf(aStudies.get(anIndex).getPatientid()).equals(theStudy.getPatientid())
                && String.valueOf(aStudies.get(anIndex).getPtIdIssuer()).equals(String.valueOf(theStudy.getPtIdIssuer()))) {
                return String.valueOf(anIndex + 1);
            }
        }
        return "0";
    }

    /**
     * @return the studies of the store among those asked for.
     */
    public List<StudyInfo> getStudies(List<String> theStudyInstanceUIDs) {
        List<StudyInfo> aStudies = new ArrayList<StudyInfo>();
        for (String aStudyInstanceUID : theStudyInstanceUIDs) {
            StudyInfo aStudy = getStudy(aStudyInstanceUID);
            if (aStudy != null) {
                aStudies.add(aStudy);
            }
        }
        return aStudies;
    }

    /**
     * Applies the study details edited in the Tech Panel to the study's files (see change, the
     * operator's changes kept in the history; an empty date stays as it is).
     */
    public void studyUpdateRequestForOrderAndReport(String theStudyInstanceUID, String thePatientName, String thePatientID, String thePtIDIssuer,
            String thePatientDOB, String thePatientSex, String theAccession, String theStudyDate, String theStudyDescription, String thePatientAge,
            String theReferPhysician, String theInstitution, String theOperator, String theReason, boolean isUpdateOrderAndReport) throws Exception {
        Map<Integer, String[]> aValues = new LinkedHashMap<Integer, String[]>();
        aValues.put(0x00100010, new String[] {"PatientName", thePatientName});
        aValues.put(0x00100020, new String[] {"PatientID", thePatientID});
        aValues.put(0x00100021, new String[] {"IssuerOfPatientID", thePtIDIssuer});
        aValues.put(0x00100030, new String[] {"PatientBirthDate", thePatientDOB.isEmpty() ? null : thePatientDOB});
        aValues.put(0x00100040, new String[] {"PatientSex", thePatientSex});
        aValues.put(0x00080050, new String[] {"AccessionNumber", theAccession});
        aValues.put(0x00080020, new String[] {"StudyDate", theStudyDate.isEmpty() ? null : theStudyDate});
        aValues.put(0x00081030, new String[] {"StudyDescription", theStudyDescription});
        aValues.put(0x00101010, new String[] {"PatientAge", thePatientAge});
        aValues.put(0x00080090, new String[] {"ReferringPhysicianName", theReferPhysician});
        aValues.put(0x00080080, new String[] {"InstitutionName", theInstitution});
        change(theStudyInstanceUID, null, aValues, theOperator);
    }

    /** Whether a tag edit of the study is rewriting its files (see change). */
    public boolean hasPendingStudyPatientUpdateCommand(String theStudyInstanceUID) {
        return itsUpdating.contains(theStudyInstanceUID);
    }

    /**
     * @return whether a tag edit changed the study after the time ("yyyy-MM-dd HH:mm:ss[.SSS]").
     */
    public boolean isPatientStudyUpdatedAfterDateTime(String theTime, String theStudyInstanceUID) {
        LocalDateTime aTime = LocalDateTime.parse(theTime.trim().substring(0, 19), TIMESTAMP);
        for (Change aChange : itsChanges) {
            if (aChange.itsStudyInstanceUID.equals(theStudyInstanceUID) && aChange.itsTime.isAfter(aTime)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the attributes (theValues: tag to name and value, a null value left alone) in the
     * instances of the study, of its series theSeriesInstanceUID only if that is not null, logs
     * each value changed as theOperator's and builds the study's info anew.
     */
    static void change(String theStudyInstanceUID, String theSeriesInstanceUID, Map<Integer, String[]> theValues, String theOperator)
            throws Exception {
        File aFolder = StandInStudyFiles.current().studyFolder(theStudyInstanceUID);
        if (aFolder == null) {
            throw new IllegalArgumentException("No study " + theStudyInstanceUID);
        }
        itsUpdating.add(theStudyInstanceUID);
        try {
            changeFiles(aFolder, theStudyInstanceUID, theSeriesInstanceUID, theValues, theOperator);
            for (Map.Entry<Integer, String> aField : RECORD_FIELDS.entrySet()) {
                if (theSeriesInstanceUID == null && theValues.containsKey(aField.getKey()) && theValues.get(aField.getKey())[1] != null) {
                    StandInNotifications.set(StandInStudyFiles.study(theStudyInstanceUID), aField.getValue(), theValues.get(aField.getKey())[1]);
                }
            }
            StandInStudyFiles.current().update(theStudyInstanceUID);
        } finally {
            itsUpdating.remove(theStudyInstanceUID);
        }
    }

    private static void changeFiles(File theFolder, String theStudyInstanceUID, String theSeriesInstanceUID, Map<Integer, String[]> theValues,
            String theOperator) throws Exception {
        for (File aFile : theFolder.listFiles()) {
            ReadWritableDICOMDataObjectProxy anObject = new ReadWritableDICOMDataObjectProxy();
            try {
                anObject.loadFromFileWithPendingPixelDataStream(aFile.getPath());
                if (theSeriesInstanceUID != null && !theSeriesInstanceUID.equals(anObject.getString(0x0020000E))) {
                    continue;
                }
                List<DICOMAttributeModification> aModifications = new ArrayList<DICOMAttributeModification>();
                for (Map.Entry<Integer, String[]> aValue : theValues.entrySet()) {
                    String anOldValue = anObject.getString(aValue.getKey());
                    String aNewValue = aValue.getValue()[1];
                    if (aNewValue != null && !aNewValue.equals(anOldValue == null ? null : anOldValue.trim())) {
                        aModifications.add(new DICOMAttributeModification(aValue.getKey() >>> 16, aValue.getKey() & 0xFFFF,
                            DICOMAttributeModification.REPLACE, aNewValue));
                        Change aChange = new Change();
                        aChange.itsStudyInstanceUID = theStudyInstanceUID;
                        // by the image's original (server-independent) UID, as the viewer looks its changes up
                        String anOrigSOPInstanceUID = anObject.getPrivateString("TORVODOR0", "OrigSOPInstUID");
                        aChange.itsInstanceUID = anOrigSOPInstanceUID != null ? anOrigSOPInstanceUID : anObject.getString(0x00080018);
                        aChange.itsTag = aValue.getKey();
                        aChange.itsName = aValue.getValue()[0];
                        aChange.itsOldValue = anOldValue;
                        aChange.itsNewValue = aNewValue;
                        aChange.itsOperator = theOperator;
                        itsChanges.add(aChange);
                    }
                }
                if (!aModifications.isEmpty()) {
                    anObject.applyModifications(aModifications.toArray(new DICOMAttributeModification[0]));
                    anObject.saveToFile(aFile.getPath(), null, "DICOM_CHAPTER_10_EXPLICIT_LITTLE_ENDIAN");
                }
            } finally {
                anObject.freeInstance();
            }
        }
    }

    /**
     * Answers the PDE history servlet with the changes of the study ("suid"), or with the latest
     * change of each attribute of each instance ("getlatest=true"), as PatientDemographicChange
     * elements.
     */
    static void history(HttpServletRequest theRequest, HttpServletResponse theResponse) throws IOException {
        String aStudyInstanceUID = String.valueOf(theRequest.getParameter("suid"));
        Map<String, Change> aChanges = new LinkedHashMap<String, Change>();
        for (Change aChange : itsChanges) {
            if (aChange.itsStudyInstanceUID.equals(aStudyInstanceUID)) {
                String aKey = "true".equalsIgnoreCase(theRequest.getParameter("getlatest")) ? aChange.itsInstanceUID + "/" + aChange.itsTag
                    : String.valueOf(aChanges.size());
                aChanges.remove(aKey);
                aChanges.put(aKey, aChange);
            }
        }
        StringBuilder anXML = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<PDEHistory>\n");
        for (Change aChange : aChanges.values()) {
            anXML.append("<PatientDemographicChange itsInstanceUID=\"").append(aChange.itsInstanceUID)
                .append("\" DICOMGroup=\"").append(aChange.itsTag >>> 16).append("\" DICOMElement=\"").append(aChange.itsTag & 0xFFFF)
                .append("\" AtrributeName=\"").append(StringEscapeUtils.escapeXml(aChange.itsName))
                .append("\" OldValue=\"").append(StringEscapeUtils.escapeXml(aChange.itsOldValue == null ? "" : aChange.itsOldValue.trim()))
                .append("\" NewValue=\"").append(StringEscapeUtils.escapeXml(aChange.itsNewValue))
                .append("\" itsTimestamp=\"").append(TIMESTAMP.format(aChange.itsTime))
                .append("\" itsOperator=\"[").append(StringEscapeUtils.escapeXml(aChange.itsOperator)).append("]\"/>\n");
        }
        theResponse.setContentType("text/xml; charset=UTF-8");
        theResponse.getOutputStream().write(anXML.append("</PDEHistory>\n").toString().getBytes(StandardCharsets.UTF_8));
    }
}
