/*
 * Converts web-service generated types into com.torvodor.models objects and translates between
 * XMLGregorianCalendar and Date. getStudySynopsis does the most work: besides copying fields it
 * joins modalities into one comma-separated string, reads diagnostic and lock state out of a
 * status list keyed by dimid, flattens the latest comment and maps registration status.
 * convertStudySynopsis is a plain field copy of an already flattened synopsis, and
 * convertHpSummary copies a hanging protocol summary.
 */
package com.torvodor.viewer.remote.client;

import com.torvodor.models.Study;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.log4j.Logger;

/**
 * Static converters from web-service types to com.torvodor.models objects. The date conversion
 * shares one calendar and is synchronized for that reason.
 */
public class WebServiceClientUtils {

    private static final Logger itsLogger = Logger
            .getLogger(WebServiceClientUtils.class);

    /**
     * Created once in the static block; if creation fails it stays null and only an error is
     * logged, and convertToXMLGregorianCalendar needs it non-null for any non-null date.
     */
    private static DatatypeFactory itsDataFactory = null;

    /**
     * Built with the JVM default time zone and locale, so dates converted through it carry that
     * zone's offset.
     */
    private static GregorianCalendar itsGregorianCalendar = new GregorianCalendar();

    // dimid values of the study status entries
    private static final Short DIAGNOSTIC_KEY = 0;

    /**
     * A status entry with this dimid supplies the locked status and the locked user.
     */
    private static final Short LOCKING_KEY = 5;

    static {
        // Runs once when the class loads, before any converter can use the factory.
        try {
            itsDataFactory = DatatypeFactory.newInstance();
        } catch (DatatypeConfigurationException e) {
            itsLogger.error("Unable to create DatatypeFactory!", e);
        }
    }

    public static Date convertToDate(XMLGregorianCalendar calendar) {
        // Null maps to null; otherwise the instant is taken through the calendar's own time zone,
        // so no offset is lost.
        if (calendar != null) {
            return calendar.toGregorianCalendar().getTime();
        }
        return null;
    }

    public static synchronized XMLGregorianCalendar convertToXMLGregorianCalendar(
            Date theDate) {
        // Null gives null; a non-null date is loaded into the shared calendar and the factory
        // builds a new XMLGregorianCalendar from its fields.
        if (theDate != null) {
            itsGregorianCalendar.setTime(theDate);
            return itsDataFactory.newXMLGregorianCalendar(itsGregorianCalendar);
        }
        return null;
    }

    /**
     * Converts a WebService StudySummary object to torvodor StudySynopsis object
     *
     * @param theStudySummary
     * @return StudySynopsis
     */
    public static com.torvodor.models.StudySynopsis getStudySynopsis(StudySummary theStudySummary) {

        // theStudySummary and its status list must be non-null; the status loop below walks the
        // list without a check.
        com.torvodor.models.StudySynopsis studySyn = new com.torvodor.models.StudySynopsis();
        studySyn.setStudyInstanceUid(theStudySummary.getStudyInstanceUid());
        studySyn.setDataSource(theStudySummary.getDataSource());
        studySyn.setDicomPatientName(theStudySummary.getDicomPatientName());
        studySyn.setPatientName(theStudySummary.getPatientName());
        studySyn.setPatientId(theStudySummary.getPatientId());
        studySyn.setPtIdIssuer(theStudySummary.getPtIdIssuer());
        studySyn.setPatientBirthDate(theStudySummary.getPatientBirthDate());
        studySyn.setPatientSex(theStudySummary.getPatientSex());
        studySyn.setPatientAge(theStudySummary.getPatientAge());
        studySyn.setAccessionNumber(theStudySummary.getAccessionNumber());
        studySyn.setNumStudyViewImages(theStudySummary.getNumStudyViewImages());
        // When the summary has no study date the synopsis keeps whatever default it was
        // constructed with.
        if (theStudySummary.getStudyDateTime() != null) {
            studySyn.setStudyDateTime(theStudySummary.getStudyDateTime()
                    .toGregorianCalendar().getTime());
        }
        studySyn.setRetrieveAETitles(theStudySummary.getRetrieveAETitles());
        studySyn.setFromExtendedNode(theStudySummary.isFromExtendedNode());

        StringBuilder modalityBuilder = new StringBuilder();
        List<SeriesSummary> aSeriesSummaryList = theStudySummary
                .getStudySeries();
        // Use the series modalities when series are available, otherwise
        // fall back to modalityInStudy or the single modality field
        if (aSeriesSummaryList != null && !aSeriesSummaryList.isEmpty()) {
            // Tracks modalities already written so each appears once; e.g. series with CT, null,
            // empty, CT and MR give "CT,MR" in first-seen order.
            List<String> aModalityList = new ArrayList<String>();
            for (SeriesSummary aSeriesSummary : aSeriesSummaryList) {
                // Null series entries are skipped rather than stopping the loop.
                if (aSeriesSummary != null) {
                    String aModality = aSeriesSummary.getModality();
                    if (aModality != null && aModality.length() > 0
                            && !aModalityList.contains(aModality)) {
                        // A comma goes before every value except the first, so there is no leading
                        // or trailing separator.
                        if (modalityBuilder.length() > 0) {
                            modalityBuilder.append(",");
                        }
                        modalityBuilder.append(aModality);
                        // Add modality to the modality list so that it will not
                        // be added again
                        aModalityList.add(aModality);
                    }
                }
            }
        } else {
            // This fallback is not de-duplicated: a modality-in-study list of CT, CT, MR yields
            // "CT,CT,MR"; with no list and no single modality the result is the empty string.
            List<String> modalityList = theStudySummary.getModalityInStudy();
            if (modalityList != null && !modalityList.isEmpty()) {
                for (String aModality : modalityList) {
                    if (modalityBuilder.length() > 0) {
                        modalityBuilder.append(",");
                    }
                    modalityBuilder.append(aModality);
                }
            } else if (theStudySummary.getModality() != null) {
                modalityBuilder.append(theStudySummary.getModality());
            }
        }
        // Set even when empty, so the synopsis modality is never null after this method.
        studySyn.setModality(modalityBuilder.toString());

        studySyn.setStudyDescription(theStudySummary.getStudyDescription());
        studySyn.setReferPhysician(theStudySummary.getReferPhysician());
        // get studyStatues
        List<StudyStatus> aStudyStatusList = theStudySummary.getStudyStatuses();
        // Entries with other dimids are ignored, and a later entry with the same dimid overwrites
        // an earlier one.
        for (StudyStatus aStatus : aStudyStatusList) {
            if (aStatus != null) {
                if (aStatus.getId().getDimid() == DIAGNOSTIC_KEY) {
                    studySyn.setDiagnosticStatus(aStatus.getStatus());
                } else if (aStatus.getId().getDimid() == LOCKING_KEY) {
                    studySyn.setLockedStatus(aStatus.getStatus());
                    // locked note is in the form of "user@host", just get the
                    // user name
                    String anUserAndHost = aStatus.getNote();
                    if (anUserAndHost != null) {
                        // split drops trailing empty strings, so "alice@ws1" gives alice, a note
                        // without @ is used whole, "@ws1" gives an empty name and "@" gives an
                        // empty array, which the length check skips.
                        String[] anUserAndHostArray = anUserAndHost.split("@");
                        if (anUserAndHostArray.length > 0) {
                            studySyn.setLockedUser(anUserAndHostArray[0]);
                        }
                    }
                }
            }
        }

        studySyn.setHasJailedImages(theStudySummary.isJailedImagesAvailable());
        studySyn.setIsJailedImagesFlagAvailable(theStudySummary.isJailedImagesFlagAvailable());

        SharedComment aSharedComment = theStudySummary.getLatestComment();
        // Both comment fields are set explicitly, to null when there is no latest comment, so no
        // value from construction survives.
        if (aSharedComment == null) {
            studySyn.setLatestCommentContent(null);
            studySyn.setLatestCommentErrorFlag(null);
        } else {
            studySyn.setLatestCommentContent(aSharedComment.getCommentContent());
            studySyn.setLatestCommentErrorFlag(aSharedComment.getErrorFlag());
        }
        studySyn.setReportCount(theStudySummary.getReportCount());
        studySyn.setStudyReportURL(theStudySummary.getStudyReportURL());
        studySyn.setPCSMatch(theStudySummary.isPcsMatch());
        studySyn.setMPIMatch(theStudySummary.isMpiMatch());

        // default to UNKNOWN
        studySyn.setRegistrationStatus(Study.RegistrationStatus.UNKNOWN);
        // Only AVAILABLE and NOT_AVAILABLE are mapped; null or any other value leaves the UNKNOWN
        // default set just above.
        if (theStudySummary.getRegistrationStatus() != null) {
            if (theStudySummary.getRegistrationStatus() == com.torvodor.viewer.remote.client.RegistrationStatus.AVAILABLE) {
                studySyn.setRegistrationStatus(Study.RegistrationStatus.AVAILABLE);
            } else if ((theStudySummary.getRegistrationStatus() == com.torvodor.viewer.remote.client.RegistrationStatus.NOT_AVAILABLE)) {
                studySyn.setRegistrationStatus(Study.RegistrationStatus.NOT_AVAILABLE);
            }
        }

        return (studySyn);
    }

    public static com.torvodor.models.StudySynopsis convertStudySynopsis(
            StudySynopsis wsSynopsis) {
        // Copies an already flattened web-service synopsis field for field, with no modality
        // rebuilding or lock-note parsing; wsSynopsis must be non-null.
        com.torvodor.models.StudySynopsis newSynopsis = new com.torvodor.models.StudySynopsis();

        newSynopsis.setStudyInstanceUid(wsSynopsis.getStudyInstanceUid());
        newSynopsis.setPatientName(wsSynopsis.getPatientName());
        newSynopsis.setPatientId(wsSynopsis.getPatientId());
        newSynopsis.setPtIdIssuer(wsSynopsis.getPtIdIssuer());
        newSynopsis.setPatientBirthDate(wsSynopsis.getPatientBirthDate());
        newSynopsis.setPatientSex(wsSynopsis.getPatientSex());
        newSynopsis.setAccessionNumber(wsSynopsis.getAccessionNumber());
        newSynopsis.setModality(wsSynopsis.getModality());
        newSynopsis.setStudyDescription(wsSynopsis.getStudyDescription());
        newSynopsis.setReferPhysician(wsSynopsis.getReferPhysician());
        newSynopsis.setDiagnosticStatus(wsSynopsis.getDiagnosticStatus());
        newSynopsis.setLockedStatus(wsSynopsis.getLockedStatus());
        newSynopsis.setLockedUser(wsSynopsis.getLockedUser());
        // These two flags are read as fields, not through getters, so they must stay visible
        // within this package.
        newSynopsis.setIsJailedImagesFlagAvailable(wsSynopsis.isJailedImagesFlagAvailable);
        newSynopsis.setHasJailedImages(wsSynopsis.hasJailedImages);
        newSynopsis.setLatestCommentContent(wsSynopsis.getLatestCommentContent());
        newSynopsis.setLatestCommentErrorFlag(wsSynopsis.getLatestCommentErrorFlag());
        newSynopsis.setReportCount(wsSynopsis.getReportCount());
        newSynopsis.setPCSMatch(wsSynopsis.isPCSMatch());
        newSynopsis.setMPIMatch(wsSynopsis.isMPIMatch());
        newSynopsis.setDataSource(wsSynopsis.getDataSource());
        newSynopsis.setRetrieveAETitles(wsSynopsis.getRetrieveAETitles());
        newSynopsis.setFromExtendedNode(wsSynopsis.isFromExtendedNode());

        // A null study date leaves the new synopsis's default in place.
        if (wsSynopsis.getStudyDateTime() != null) {
            newSynopsis.setStudyDateTime(wsSynopsis.getStudyDateTime()
                    .toGregorianCalendar().getTime());
        }

        // default to UNKNOWN
        newSynopsis.setRegistrationStatus(Study.RegistrationStatus.UNKNOWN);
        // Same mapping as in getStudySynopsis: a null or unmatched status remains UNKNOWN.
        if (wsSynopsis.getRegistrationStatus() != null) {
            if (wsSynopsis.getRegistrationStatus() == com.torvodor.viewer.remote.client.RegistrationStatus.AVAILABLE) {
                newSynopsis.setRegistrationStatus(Study.RegistrationStatus.AVAILABLE);
            } else if ((wsSynopsis.getRegistrationStatus() == com.torvodor.viewer.remote.client.RegistrationStatus.NOT_AVAILABLE)) {
                newSynopsis.setRegistrationStatus(Study.RegistrationStatus.NOT_AVAILABLE);
            }
        }

        return (newSynopsis);
    }

    /**
     * This method converts a Web Service based HangingProtocolSummary to a com.torvodor.models HangingProtocolSummary
     *
     * @param hpsummary
     * @return HangingProtocolSummary
     */
    public static com.torvodor.models.HangingProtocolSummary convertHpSummary(HangingProtocolSummary hpsummary) {
        // Both timestamps are converted without a null check, so the summary must carry a creation
        // and a last-modification time; only the ID, names, comparison UIDs and these times are
        // copied.
        com.torvodor.models.HangingProtocolSummary hp = new com.torvodor.models.HangingProtocolSummary();
        hp.setId(hpsummary.getId());
        hp.setName(hpsummary.getName());
        hp.setCreatedBy(hpsummary.getCreatedBy());
        hp.setLastModifiedBy(hpsummary.getLastModifiedBy());
        hp.setComparisonStudyInstanceUids(hpsummary.getComparisonStudyInstanceUids());
        hp.setCreationTime(hpsummary.getCreationTime().toGregorianCalendar().getTime());
        hp.setLastModificationTime(hpsummary.getLastModificationTime().toGregorianCalendar().getTime());
        return hp;
    }

}
