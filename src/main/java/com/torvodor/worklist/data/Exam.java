package com.torvodor.worklist.data;

import java.util.HashMap;
import java.util.Map;

/**
 * An exam as a worklist holds it: its values by tag, its modalities, stations, statuses, acuity
 * answers and explicit worklist links. Its key is the study instance UID.
 */
public class Exam {

    /**
     * The values an exam holds.
     */
    public enum Tag {
        StudyInstanceUID, AccessionNumber, PatientName, PatientID, IPID, BirthDate, PatientAge, PatientSex, PatientClass,
        PatientLocation, Procedure, ReqProcID, OrderReqProcID, RefPhysician, ReadingPhysician, InstitutionName, Facility,
        FacilityId, LicensureRegion, Specialty, Anatomy, DataSourceName, RetrieveAETitles, TorvodorState, ErrorSeverity,
        ExamLoadError, HL7Priority, DeadlineHL7Priority, HL7OrderStatus, ImageCount, ViewImageCount, ViewSeriesCount,
        VoiceClipCount, PriorCount, AnonFlag, StudyDateTimeLong, ObservationDateTime, StudyArrivedTime, StudyCompletedTime,
        StudyDueTime, CustomTag1, CustomTag2, CustomTag3, CustomTag4, CustomTag5, CustomTag6, CustomTag7, CustomTag8,
        CustomTag9, CustomTag10
    }

    private String key;

    private Map<Tag, Object> values = new HashMap<Tag, Object>();

    private String[] modalities;

    private String[] stationNames;

    private ExamStatus[] statuses;

    private AcuityAnswer[] acuityAnswers;

    private ExplicitLink[] explicitLinks;

    public Exam() {
    }

    public Exam(final String theStudyInstanceUID) {
        key = theStudyInstanceUID;
        setValue(Tag.StudyInstanceUID, theStudyInstanceUID);
    }

    public String getKey() {
        return key;
    }

    /** Sets a value; null removes it. */
    public void setValue(final Tag theTag, final Object theValue) {
        if (theValue == null) {
            values.remove(theTag);
        } else {
            values.put(theTag, theValue);
        }
    }

    /** @return the value as text, null when not set. */
    public String getStringValue(final Tag theTag) {
        Object aValue = values.get(theTag);
        return (aValue == null) ? null : aValue.toString();
    }

    /** @return the value as a number, or the default when it is not set or not a number. */
    public int getIntValue(final Tag theTag, final int theDefault) {
        return (int) getLongValue(theTag, theDefault);
    }

    /** @return the value as a number, or the default when it is not set or not a number. */
    public long getLongValue(final Tag theTag, final long theDefault) {
        Object aValue = values.get(theTag);
        if (aValue instanceof Number) {
            return ((Number) aValue).longValue();
        }
        if (aValue != null) {
            try {
                return Long.parseLong(aValue.toString().trim());
            } catch (NumberFormatException ex) {
                return theDefault;
            }
        }
        return theDefault;
    }

    public String[] getModalities() {
        return modalities;
    }

    public void setModalities(final String[] theModalities) {
        modalities = theModalities;
    }

    public String[] getStationNames() {
        return stationNames;
    }

    public void setStationNames(final String[] theStationNames) {
        stationNames = theStationNames;
    }

    public ExamStatus[] getStatuses() {
        return statuses;
    }

    public void setStatuses(final ExamStatus[] theStatuses) {
        statuses = theStatuses;
    }

    public AcuityAnswer[] getAcuityAnswers() {
        return acuityAnswers;
    }

    public ExplicitLink[] getExplicitLinks() {
        return explicitLinks;
    }
}
