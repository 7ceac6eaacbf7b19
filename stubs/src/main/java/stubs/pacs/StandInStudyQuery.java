/*
 * Stand-in for the PACS server, which can't be had here: its study query servlet
 * (GET /servlet/com.torvodor.servlet.util.studyQuery), as the viewer's asynchronous study search
 * calls it, and the availability servlet that the list of studies found polls. It searches the
 * studies of the study store (StandInStudyFiles) by the criteria of the request and answers with
 * the query id; the studies found, with their current workflow statuses (StandInWorkflowStatus) and voice clips, go
 * to the client's subscription on the notification channel (StandInNotifications) as one StudyQueryResult.
 * A query without a client and subscription ("format=XML", "qType=multi" or "last") is answered at once
 * with the StudyQuery XML of the patients found, each with its studies. The studies' counts, descriptions
 * and patient names are those of the store, which QC and tag edits change.
 */
package stubs.pacs;

import com.torvodor.models.Study;
import com.torvodor.models.VoiceClip;
import com.torvodor.util.MPDeserializer;
import com.torvodor.util.MPSerializer;
import com.torvodor.viewer.synth.ui.ViewerDicomAU;
import com.zennerel.notifications.ExamAvailability;
import com.zennerel.notifications.StudyQueryResult;
import com.zennerel.pacs.services.ImageDto;
import com.zennerel.pacs.services.SeriesDto;
import com.zennerel.pacs.services.StudyDto;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;

public class StandInStudyQuery {

    private static final AtomicLong itsQueryIds = new AtomicLong();

    /** The criteria that are patterns (* and ? as wildcards, case ignored, matching the start of the value), by parameter. */
    private static final Map<String, Function<Study, String>> PATTERN_CRITERIA = new LinkedHashMap<String, Function<Study, String>>();

    static {
        PATTERN_CRITERIA.put("pname", Study::getPatientDicomName);
        PATTERN_CRITERIA.put("patientid", Study::getPatientid);
        PATTERN_CRITERIA.put("accession", Study::getAccessionnumber);
        PATTERN_CRITERIA.put("studydesc", Study::getStudydescription);
        PATTERN_CRITERIA.put("physician", Study::getReferphysician);
        PATTERN_CRITERIA.put("device", Study::getStationname);
        PATTERN_CRITERIA.put("institution", Study::getDicomInstitutionName);
        PATTERN_CRITERIA.put("ptidissuer", Study::getPtIdIssuer);
        PATTERN_CRITERIA.put("patientsex", Study::getPatientsex);
    }

    /** The SOP class of the voice clips (Basic Voice Audio Waveform Storage). */
    private static final List<String> VOICE_CLIPS = List.of(ViewerDicomAU.SOP_CLASS_UID);

    /** The days of an age unit of DICOM (AS) and of the query panel (X[D|W|M|Y], years without a unit). */
    private static final Map<String, Double> AGE_UNITS = Map.of("D", 1.0, "W", 7.0, "M", 365.25 / 12, "Y", 365.25, "", 365.25);

    /** The forms in which the viewer may send a date (its display format, DICOM, ISO, US). */
    private static final DateTimeFormatter[] DATE_FORMATS = {
        new DateTimeFormatterBuilder().parseCaseInsensitive().appendPattern("dd-MMM-yyyy").toFormatter(Locale.ENGLISH),
        DateTimeFormatter.BASIC_ISO_DATE, DateTimeFormatter.ISO_LOCAL_DATE, DateTimeFormatter.ofPattern("MM/dd/yyyy")};

    /**
     * Answers a query with its id and sends the studies found to the client's subscription
     * ("clientID", "subscriptionID"); "closeQuery" ends a query, whose results are all sent already.
     */
    static void answer(HttpServletRequest theRequest, HttpServletResponse theResponse) throws IOException {
        theResponse.setContentType("text/xml; charset=UTF-8");
        if (theRequest.getParameter("closeQuery") != null) {
            theResponse.getOutputStream().write("<Info/>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String aClientId = theRequest.getParameter("clientID");
        String aSubscriptionId = theRequest.getParameter("subscriptionID");
        List<Study> aStudies = search(theRequest);
        if (aClientId == null || aSubscriptionId == null) {
            theResponse.getOutputStream().write(studyQueryXML(aStudies, Boolean.parseBoolean(theRequest.getParameter("returnDICOMName")))
                .getBytes(StandardCharsets.UTF_8));
            return;
        }
        long aQueryId = itsQueryIds.incrementAndGet();
        theResponse.getOutputStream().write(("<Info><Queryid>" + aQueryId + "</Queryid></Info>").getBytes(StandardCharsets.UTF_8));
        theResponse.flushBuffer();
        StudyQueryResult aResult = new StudyQueryResult();
        StandInNotifications.set(aResult, "responseCode", 1);
        StandInNotifications.set(aResult, "studies", aStudies.toArray(new Study[0]));
        if (!StandInNotifications.send(aClientId, aSubscriptionId, aResult)) {
            theResponse.sendError(HttpServletResponse.SC_NOT_FOUND, "No notification client " + aClientId);
        }
    }

    /**
     * @return the StudyQuery XML of the studies' patients (by patient id and issuer), each with its
     *         studies, as the project's PatientInfoQueryResultContentHandler reads it: an element a
     *         field, named after its setter, the patient's ID its record number (StandInPDE.patientRecordId). Names are DICOM names ("DOE^JANE") if theDICOMNames,
     *         else display names ("DOE, JANE").
     */
    static String studyQueryXML(List<Study> theStudies, boolean theDICOMNames) {
        Map<String, StringBuilder> aPatients = new LinkedHashMap<String, StringBuilder>();
        for (Study aStudy : theStudies) {
            String aName = String.valueOf(aStudy.getPatientDicomName());
            aName = theDICOMNames ? aName : aName.replaceAll("\\^+$", "").replace("^", ", ");
            StringBuilder aPatient = aPatients.get(aStudy.getPatientid() + "\\" + aStudy.getPtIdIssuer());
            if (aPatient == null) {
                aPatient = new StringBuilder("<TorvodorPatient>");
                element(aPatient, "ID", StandInPDE.patientRecordId(aStudy));
                element(aPatient, "PtIDIssuer", aStudy.getPtIdIssuer());
                element(aPatient, "PatientName", aName);
                element(aPatient, "DisplayName", aName);
                aPatients.put(aStudy.getPatientid() + "\\" + aStudy.getPtIdIssuer(), aPatient);
            }
            aPatient.append("<TorvodorStudy>");
            Object[] aFields = {"StudyInstanceUID", aStudy.getStudyinstanceuid(), "PatientName", aName, "PatientID", aStudy.getPatientid(),
                "PtIDIssuer", aStudy.getPtIdIssuer(), "PatientBirthDate", aStudy.getPatientbirthdate(), "PatientSex", aStudy.getPatientsex(),
                "PatientAge", aStudy.getPatientage(), "AccessionNumber", aStudy.getAccessionnumber(), "StudyDate", aStudy.getStudydate(),
                "StudyTime", aStudy.getStudytime(), "Modality", aStudy.getModalitiesInStudy(), "StudyDescription", aStudy.getStudydescription(),
                "ReferPhysician", aStudy.getReferphysician(), "StationName", aStudy.getStationname(),
                "Institution", aStudy.getDicomInstitutionName(), "Facility", aStudy.getFacility(), "TorvodorState", aStudy.getAmicasstate(),
                "NumStudyImages", aStudy.getNumstudyimages(), "TotalNumberOfImages", aStudy.getNumstudyimages(),
                "NStudyViewSeries", aStudy.getNstudyviewseries(), "ErrorSeverity", aStudy.getErrorseverity()};
            for (int anIndex = 0; anIndex < aFields.length; anIndex += 2) {
                element(aPatient, (String) aFields[anIndex], aFields[anIndex + 1]);
            }
            aPatient.append("</TorvodorStudy>");
        }
        StringBuilder anXML = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><StudyQuery>");
        for (StringBuilder aPatient : aPatients.values()) {
            anXML.append(aPatient).append("</TorvodorPatient>");
        }
        return anXML.append("</StudyQuery>").toString();
    }

    private static void element(StringBuilder theXML, String theName, Object theValue) {
        if (theValue != null) {
            theXML.append('<').append(theName).append('>').append(StringEscapeUtils.escapeXml(theValue.toString()))
                .append("</").append(theName).append('>');
        }
    }

    /**
     * Answers the availability of the studies whose UIDs the request holds (a JSON array): those
     * of the study store by their state and image counts, none for the others.
     */
    static void availability(HttpServletRequest theRequest, HttpServletResponse theResponse) throws IOException {
        String[] aUIDs = (String[]) MPDeserializer.deserialize(new String(theRequest.getInputStream().readAllBytes(), StandardCharsets.UTF_8), String[].class);
        List<ExamAvailability> anAvailabilities = new ArrayList<ExamAvailability>();
        for (Study aStudy : StandInStudyFiles.storedStudies()) {
            if (Arrays.asList(aUIDs).contains(aStudy.getStudyinstanceuid())) {
                ExamAvailability anAvailability = new ExamAvailability();
                StandInNotifications.set(anAvailability, "studyInstanceUID", aStudy.getStudyinstanceuid());
                StandInNotifications.set(anAvailability, "jobQueueStatus", "None");
                StandInNotifications.set(anAvailability, "torvodorState", aStudy.getAmicasstate());
                StandInNotifications.set(anAvailability, "availableInstances", aStudy.getNumstudyimages());
                StandInNotifications.set(anAvailability, "totalInstances", aStudy.getNumstudyimages());
                StandInNotifications.set(anAvailability, "availableViewableInstances", aStudy.getNstudyviewimages());
                anAvailabilities.add(anAvailability);
            }
        }
        theResponse.setContentType("application/json; charset=UTF-8");
        theResponse.getOutputStream().write(MPSerializer.serialize(anAvailabilities.toArray(new ExamAvailability[0])).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @return the studies that meet the criteria of the request: qType "last" the studies of the
     *         "textVal" patients seen last, else those that match every criterion given.
     */
    static List<Study> search(HttpServletRequest theRequest) throws IOException {
        Properties aData = StandInData.properties("studies.properties");
        List<String> aJailed = StandInData.values(aData, "jailedStudies");
        boolean anExcludeJailed = Boolean.parseBoolean(theRequest.getParameter("excludeJailedStudies"));
        LocalDateTime[] aRange = dateRange(theRequest);
        List<Study> aStudies = new ArrayList<Study>();
        for (Study aStudy : StandInStudyFiles.storedStudies()) {
            LocalDateTime aTime = studyTime(aStudy);
            boolean aMatch = !(anExcludeJailed && aJailed.contains(aStudy.getStudyinstanceuid()))
                && (aRange == null || (aTime != null && !aTime.isBefore(aRange[0]) && aTime.isBefore(aRange[1])));
            for (Map.Entry<String, Function<Study, String>> aCriterion : PATTERN_CRITERIA.entrySet()) {
                String aValue = theRequest.getParameter(aCriterion.getKey());
                if (aMatch && aValue != null && aValue.trim().length() > 0) {
                    String aText = aCriterion.getValue().apply(aStudy);
                    aMatch = aText != null && StandInStudyFiles.wildcard(aValue.trim().replaceAll("\\s*[,^]\\s*", "^"), true).matcher(aText).matches();
                }
            }
            String anAge = theRequest.getParameter("pAge");
            aMatch = aMatch && (anAge == null || anAge.trim().isEmpty() || ageMatches(anAge, aStudy.getPatientage()));
            aMatch = aMatch && anyOf(theRequest.getParameter("modality"), aStudy.getModalitiesInStudy())
                && anyOf(theRequest.getParameter("studystatus"), StandInWorkflowStatus.diagnosticStatus(aStudy.getKeyIdentifier()));
            String aBirthDate = theRequest.getParameter("patientdob");
            if (aMatch && aBirthDate != null && aBirthDate.trim().length() > 0) {
                LocalDate aDate = date(aBirthDate);
                aMatch = aDate != null && aDate.equals(date(aStudy.getPatientbirthdate()));
            }
            if (aMatch) {
                StandInNotifications.set(aStudy, "statuses", StandInWorkflowStatus.studyStatuses(aStudy.getKeyIdentifier()));
                StandInNotifications.set(aStudy, "voiceClips", voiceClips(aStudy.getStudyinstanceuid()));
                aStudies.add(aStudy);
            }
        }
        if ("last".equals(theRequest.getParameter("qType"))) {
            aStudies.sort(Comparator.comparing(StandInStudyQuery::studyTime, Comparator.nullsLast(Comparator.<LocalDateTime>reverseOrder())));
            int aCount = Integer.parseInt(theRequest.getParameter("textVal").trim());
            Set<String> aPatients = new LinkedHashSet<String>();
            for (Study aStudy : aStudies) {
                if (aPatients.size() < aCount) {
                    aPatients.add(aStudy.getPatientid());
                }
            }
            aStudies.removeIf(aStudy -> !aPatients.contains(aStudy.getPatientid()));
        }
        return aStudies;
    }

    /**
     * @return the voice clips that the voice clip player stored with the study (its DICOM audio objects, as
     *         StudyFetchService.fetchStudy finds them), each named by the device that serves it; none for an exam without files.
     */
    private static VoiceClip[] voiceClips(String theStudyInstanceUID) throws IOException {
        List<VoiceClip> aClips = new ArrayList<VoiceClip>();
        try {
            StudyDto aStudy = theStudyInstanceUID == null ? null : new StandInStudyFetch().fetchStudy(theStudyInstanceUID, VOICE_CLIPS, false);
            for (SeriesDto aSeries : aStudy == null ? List.<SeriesDto>of() : aStudy.getSeries()) {
                for (ImageDto aClipObject : aSeries.getImages()) {
                    VoiceClip aClip = new VoiceClip();
                    StandInNotifications.set(aClip, "clientDevice", aClipObject.getDeviceName());
                    aClips.add(aClip);
                }
            }
        } catch (Exception anException) {
            throw new IOException(anException);
        }
        return aClips.toArray(new VoiceClip[0]);
    }

    /**
     * @return whether the patient's age (DICOM "055Y") is the age of the query ("55", "55Y", "6M"),
     *         compared in the query's unit, or lies in its range ("50Y-60Y", the bounds included).
     */
    static boolean ageMatches(String theQuery, String theAge) {
        Matcher anAge = Pattern.compile("(\\d+)\\s*([DWMY]?)").matcher(String.valueOf(theAge).trim().toUpperCase());
        if (!anAge.matches()) {
            return false;
        }
        double aDays = Integer.parseInt(anAge.group(1)) * AGE_UNITS.get(anAge.group(2));
        String[] aBounds = theQuery.trim().toUpperCase().split("-");
        for (int anIndex = 0; anIndex < aBounds.length; anIndex++) {
            Matcher aBound = Pattern.compile("(\\d+)([DWMY]?)").matcher(aBounds[anIndex].trim());
            if (!aBound.matches()) {
                return false;
            }
            // the age in the bound's unit, whole units as DICOM counts them
            int anAgeInUnit = aBound.group(2).equals(anAge.group(2)) || aBound.group(2).isEmpty() && anAge.group(2).equals("Y")
                ? Integer.parseInt(anAge.group(1)) : (int) Math.floor(aDays / AGE_UNITS.get(aBound.group(2)) + 1e-9);
            int aValue = Integer.parseInt(aBound.group(1));
            boolean aFailed = aBounds.length == 1 ? anAgeInUnit != aValue : anIndex == 0 ? anAgeInUnit < aValue : anAgeInUnit > aValue;
            if (aFailed) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return whether the study's modalities ("CT\SR") or status hold one of the wanted ("CT,MR"); true if none are wanted.
     */
    private static boolean anyOf(String theWanted, String theModalities) {
        if (theWanted == null || theWanted.trim().length() == 0) {
            return true;
        }
        List<String> aModalities = Arrays.asList(String.valueOf(theModalities).toUpperCase().split("[\\\\,\\s]+"));
        for (String aModality : theWanted.toUpperCase().split("[\\\\,\\s]+")) {
            if (aModalities.contains(aModality)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the start (inclusive) and end (exclusive) of the request's date range ("cannedDate":
     *         a number of days, or of hours with "isHourBasedSearch", Today, Yesterday,
     *         thisMonth, lastMonth, thisYear, lastYear, or Custom with "startDate" and "endDate"),
     *         or null for none.
     */
    private static LocalDateTime[] dateRange(HttpServletRequest theRequest) {
        String aRange = theRequest.getParameter("cannedDate");
        LocalDateTime aNow = LocalDateTime.now();
        LocalDate aToday = aNow.toLocalDate();
        if (aRange == null || aRange.trim().length() == 0) {
            return null;
        } else if (aRange.trim().matches("\\d+")) {
            long aCount = Long.parseLong(aRange.trim());
            boolean anHours = "TRUE".equalsIgnoreCase(theRequest.getParameter("isHourBasedSearch"));
            return new LocalDateTime[] {anHours ? aNow.minusHours(aCount) : aNow.minusDays(aCount), aNow.plusDays(1)};
        }
        LocalDate aStart;
        LocalDate anEnd;
        switch (aRange.trim()) {
            case "Today": aStart = aToday; anEnd = aToday.plusDays(1); break;
            case "Yesterday": aStart = aToday.minusDays(1); anEnd = aToday; break;
            case "thisMonth": aStart = aToday.withDayOfMonth(1); anEnd = aStart.plusMonths(1); break;
            case "lastMonth": anEnd = aToday.withDayOfMonth(1); aStart = anEnd.minusMonths(1); break;
            case "thisYear": aStart = aToday.withDayOfYear(1); anEnd = aStart.plusYears(1); break;
            case "lastYear": anEnd = aToday.withDayOfYear(1); aStart = anEnd.minusYears(1); break;
            case "Custom":
                aStart = date(theRequest.getParameter("startDate"));
                anEnd = date(theRequest.getParameter("endDate"));
                aStart = aStart == null ? LocalDate.MIN : aStart;
                anEnd = anEnd == null ? LocalDate.MAX.minusDays(1) : anEnd;
                anEnd = anEnd.plusDays(1);
                break;
            default: return null;
        }
        return new LocalDateTime[] {aStart.atStartOfDay(), anEnd.atStartOfDay()};
    }

    private static LocalDateTime studyTime(Study theStudy) {
        LocalDate aDate = date(theStudy.getStudydate());
        String aTime = theStudy.getStudytime() == null ? "" : theStudy.getStudytime().replaceAll("\\D", "");
        if (aDate == null) {
            return null;
        }
        aTime = (aTime + "000000").substring(0, 6);
        return aDate.atTime(Integer.parseInt(aTime.substring(0, 2)), Integer.parseInt(aTime.substring(2, 4)), Integer.parseInt(aTime.substring(4, 6)));
    }

    private static LocalDate date(String theText) {
        for (DateTimeFormatter aFormat : DATE_FORMATS) {
            try {
                return theText == null ? null : LocalDate.parse(theText.trim(), aFormat);
            } catch (RuntimeException anException) {
                // another form
            }
        }
        return null;
    }
}
