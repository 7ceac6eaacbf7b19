/*
 * Stand-in for the PACS server, which can't be had here: the OrderQueryService operations that the
 * viewer calls, answering from the data files (StandInData) and the stand-in's state. The server
 * (StandInPacsServer) publishes the class on the project's own service interface; an operation
 * that the class doesn't hold answers with a fault.
 */
package stubs.pacs;

import com.torvodor.models.Study;
import com.torvodor.viewer.remote.client.OrderExamInfo;
import com.torvodor.viewer.remote.client.Patient;
import com.torvodor.viewer.remote.client.PatientInfo;
import com.torvodor.viewer.remote.client.PatientKey;
import com.torvodor.viewer.remote.client.ReqProc;
import com.torvodor.viewer.remote.client.ReqProcArray;
import com.torvodor.viewer.remote.client.SchedProcStep;
import com.torvodor.viewer.remote.client.SrvReq;
import com.torvodor.viewer.remote.client.SrvReqArray;
import com.torvodor.viewer.remote.client.WebServiceClientUtils;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

/**
 * OrderQueryService: the orders of orders.properties, with the links of requested procedures to
 * studies made since (kept while the server runs), the patients of the studies of the study store.
 */
public class StandInOrderQuery {

    /** The requested procedures linked by hand: requested procedure id to StudyInstanceUID. */
    private static final Map<String, String> itsLinks = new ConcurrentHashMap<String, String>();

    /** @return the orders of orders.properties, their requested procedures with the links made since. */
    private static List<SrvReq> orders() throws IOException {
        List<SrvReq> anOrders = StandInData.beans(StandInData.properties("orders.properties"), "order", SrvReq.class);
        for (SrvReq anOrder : anOrders) {
            for (ReqProc aProcedure : anOrder.getReqProcs()) {
                if (itsLinks.containsKey(aProcedure.getReqprocid())) {
                    aProcedure.setGstudyinstanceuid(itsLinks.get(aProcedure.getReqprocid()));
                }
            }
        }
        return anOrders;
    }

    public SrvReqArray getOrders(String thePatientId, String thePtIdIssuer) throws IOException {
        return getOrderDetails(thePatientId, thePtIdIssuer, null);
    }

    /** The patient's orders, of one accession when theAccessionNumber is given. */
    public SrvReqArray getOrderDetails(String thePatientId, String thePtIdIssuer, String theAccessionNumber) throws IOException {
        SrvReqArray anOrders = new SrvReqArray();
        for (SrvReq anOrder : orders()) {
            if (anOrder.getPatientid().equals(thePatientId) && (thePtIdIssuer == null || thePtIdIssuer.equals(anOrder.getPtidissuer()))
                && (theAccessionNumber == null || theAccessionNumber.equals(anOrder.getAccessionnumber()))) {
                anOrders.getItem().add(anOrder);
            }
        }
        return anOrders;
    }

    /** Whether the study store holds an exam of that patient and accession (those without a StudyInstanceUID among them). */
    public boolean hasAccessToOrder(String thePatientId, String thePtIdIssuer, String theAccessionNumber) throws IOException {
        return exam(thePatientId, thePtIdIssuer, theAccessionNumber) != null;
    }

    /** The exam of the study store of that patient and accession (one without a StudyInstanceUID among them), else null. */
    private static Study exam(String thePatientId, String thePtIdIssuer, String theAccessionNumber) throws IOException {
        for (Study aStudy : StandInStudyFiles.storedStudies()) {
            if (String.valueOf(aStudy.getPatientid()).equals(thePatientId) && String.valueOf(aStudy.getPtIdIssuer()).equals(thePtIdIssuer)
                && String.valueOf(aStudy.getAccessionnumber()).equals(theAccessionNumber)) {
                return aStudy;
            }
        }
        return null;
    }

    /** The exam of that patient and accession as an order's exam (an exam opened by its accession), else null. */
    public OrderExamInfo getExamInfoForOrder(String thePatientId, String thePtIdIssuer, String theAccessionNumber) throws IOException {
        Study aStudy = exam(thePatientId, thePtIdIssuer, theAccessionNumber);
        if (aStudy == null) {
            return null;
        }
        OrderExamInfo anInfo = new OrderExamInfo();
        anInfo.setPatientId(thePatientId);
        anInfo.setPtIDIssuer(thePtIdIssuer);
        anInfo.setAccession(theAccessionNumber);
        anInfo.setPatientName(aStudy.getPatientDicomName());
        anInfo.setPatientDob(aStudy.getPatientbirthdate());
        anInfo.setPatientSex(aStudy.getPatientsex());
        anInfo.setDescription(aStudy.getStudydescription());
        anInfo.setModality(aStudy.getModalitiesInStudy());
        anInfo.setDateTime(WebServiceClientUtils.convertToXMLGregorianCalendar(StandInExam.studyDate(aStudy)));
        return anInfo;
    }

    /** The patient of the first study of the study store with that patient ID and issuer, else null. */
    public Patient getPatient(String thePatientId, String thePtIdIssuer) throws IOException {
        for (Study aStudy : StandInStudyFiles.storedStudies()) {
            if (String.valueOf(aStudy.getPatientid()).equals(thePatientId) && (thePtIdIssuer == null || thePtIdIssuer.equals(aStudy.getPtIdIssuer()))) {
                Patient aPatient = new Patient();
                PatientKey aKey = new PatientKey();
                aKey.setPatientid(thePatientId);
                aKey.setPtidissuer(aStudy.getPtIdIssuer());
                aPatient.setId(aKey);
                aPatient.setPatientname(aStudy.getPatientDicomName());
                aPatient.setPatientbirthdate(aStudy.getPatientbirthdate());
                aPatient.setPatientsex(aStudy.getPatientsex());
                return aPatient;
            }
        }
        return null;
    }

    public ReqProcArray getOrdersByPatientIDOrAccession(String thePatientId, String thePtIdIssuer, String theAccessionNumber, String theCannedDate,
            String theStartDate, String theEndDate, String thePageSize, String thePageNum, String theStudyInstanceUID) throws IOException {
        return search(aProcedure -> given(thePatientId, aProcedure.getPatientid()) && given(thePtIdIssuer, aProcedure.getPtidissuer())
            && given(theAccessionNumber, aProcedure.getAccessionnumber()), false, theCannedDate, theStartDate, theEndDate, thePageSize, thePageNum);
    }

    public ReqProcArray getUnlinkedOrdersByPatientIDOrAccession(String thePatientId, String thePtIdIssuer, String theAccessionNumber, String theCannedDate,
            String theStartDate, String theEndDate, String thePageSize, String thePageNum, String theStudyInstanceUID) throws IOException {
        return search(aProcedure -> given(thePatientId, aProcedure.getPatientid()) && given(thePtIdIssuer, aProcedure.getPtidissuer())
            && given(theAccessionNumber, aProcedure.getAccessionnumber()), true, theCannedDate, theStartDate, theEndDate, thePageSize, thePageNum);
    }

    public ReqProcArray getOrdersByPatientName(String thePatientName, String theCannedDate, String theStartDate, String theEndDate, String thePageSize,
            String thePageNum, String theStudyInstanceUID) throws IOException {
        return search(aProcedure -> given(thePatientName, aProcedure.getPatientInfo().getPatientName()), false, theCannedDate, theStartDate, theEndDate,
            thePageSize, thePageNum);
    }

    public ReqProcArray getUnlinkedOrdersByPatientName(String thePatientName, String theCannedDate, String theStartDate, String theEndDate, String thePageSize,
            String thePageNum, String theStudyInstanceUID) throws IOException {
        return search(aProcedure -> given(thePatientName, aProcedure.getPatientInfo().getPatientName()), true, theCannedDate, theStartDate, theEndDate,
            thePageSize, thePageNum);
    }

    public ReqProcArray getOrdersByStationName(String theStationName, String theCannedDate, String theStartDate, String theEndDate, String thePageSize,
            String thePageNum, String theStudyInstanceUID) throws IOException {
        return search(aProcedure -> onStation(aProcedure, theStationName), false, theCannedDate, theStartDate, theEndDate, thePageSize, thePageNum);
    }

    public ReqProcArray getUnlinkedOrdersByStationName(String theStationName, String theCannedDate, String theStartDate, String theEndDate, String thePageSize,
            String thePageNum, String theStudyInstanceUID) throws IOException {
        return search(aProcedure -> onStation(aProcedure, theStationName), true, theCannedDate, theStartDate, theEndDate, thePageSize, thePageNum);
    }

    /** The unlinked orders scheduled on the station of the study (its station name), any date. */
    public ReqProcArray getOrdersByStationAETitle(String theStudyInstanceUID, String thePageSize, String thePageNum) throws IOException {
        Study aStudy = StandInStudyFiles.study(theStudyInstanceUID);
        String aStation = aStudy == null || aStudy.getStationname() == null ? "" : aStudy.getStationname();
        return search(aProcedure -> onStation(aProcedure, aStation), true, "-1", "-1", "-1", thePageSize, thePageNum);
    }

    /**
     * Links the requested procedure to the study.
     *
     * @return false if there is no such requested procedure or study.
     */
    public boolean doManualLink(String theReqProcId, String theStudyInstanceUID) throws IOException {
        if (StandInStudyFiles.study(theStudyInstanceUID) == null) {
            return false;
        }
        for (SrvReq anOrder : orders()) {
            for (ReqProc aProcedure : anOrder.getReqProcs()) {
                if (aProcedure.getReqprocid().equals(theReqProcId)) {
                    itsLinks.put(theReqProcId, theStudyInstanceUID);
                    return true;
                }
            }
        }
        return false;
    }

    /** @return whether a criterion is not given ("-1" or empty) or matches the start of the value (wildcards * and ?). */
    private static boolean given(String theCriterion, String theValue) {
        return theCriterion == null || theCriterion.trim().isEmpty() || "-1".equals(theCriterion)
            || theValue != null && StandInStudyFiles.wildcard(theCriterion, true).matcher(theValue).matches();
    }

    private static boolean onStation(ReqProc theProcedure, String theStation) {
        for (SchedProcStep aStep : theProcedure.getSchedProcSteps()) {
            if (theStation.trim().length() > 0 && (given(theStation, aStep.getSchstationname()) || given(theStation, aStep.getStationaetitle()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the page thePageNum (from 1) of thePageSize requested procedures that meet theCriteria,
     *         not linked to a study if theUnlinked, scheduled in the dates asked, with one more when a
     *         further page follows; each with its patient (that of the study store, else of the data file).
     */
    private static ReqProcArray search(Predicate<ReqProc> theCriteria, boolean theUnlinked, String theCannedDate, String theStartDate, String theEndDate,
            String thePageSize, String thePageNum) throws IOException {
        LocalDate[] aDates = dates(theCannedDate, theStartDate, theEndDate);
        List<ReqProc> aFound = new ArrayList<ReqProc>();
        for (SrvReq anOrder : orders()) {
            for (ReqProc aProcedure : anOrder.getReqProcs()) {
                Patient aPatient = new StandInOrderQuery().getPatient(aProcedure.getPatientid(), aProcedure.getPtidissuer());
                if (aPatient != null) {
                    PatientInfo anInfo = new PatientInfo();
                    anInfo.setPatientId(aProcedure.getPatientid());
                    anInfo.setPtIdIssuer(aProcedure.getPtidissuer());
                    anInfo.setPatientName(aPatient.getPatientname());
                    anInfo.setPatientDob(aPatient.getPatientbirthdate());
                    anInfo.setPatientSex(aPatient.getPatientsex());
                    aProcedure.setPatientInfo(anInfo);
                } else if (aProcedure.getPatientInfo() == null) {
                    aProcedure.setPatientInfo(new PatientInfo());
                }
                boolean aLinked = aProcedure.getGstudyinstanceuid() != null && !aProcedure.getGstudyinstanceuid().isEmpty();
                if (theCriteria.test(aProcedure) && !(theUnlinked && aLinked) && scheduled(aProcedure, aDates)) {
                    aFound.add(aProcedure);
                }
            }
        }
        int aSize = Integer.parseInt(thePageSize.trim());
        int aFirst = Math.min(aFound.size(), (Integer.parseInt(thePageNum.trim()) - 1) * aSize);
        ReqProcArray aPage = new ReqProcArray();
        aPage.getItem().addAll(aFound.subList(aFirst, Math.min(aFound.size(), aFirst + aSize + 1)));
        return aPage;
    }

    /**
     * @return the first and last day of the dates asked, or null for any date: a number of days back
     *         to today ("0" today), "Yesterday", "thisMonth", "lastMonth", "thisYear", "lastYear", else the
     *         range of the start and end dates (yyyy-MM-dd, "-1" not given).
     */
    private static LocalDate[] dates(String theCannedDate, String theStartDate, String theEndDate) {
        LocalDate aToday = LocalDate.now();
        String aCanned = theCannedDate == null ? "" : theCannedDate.trim();
        if (aCanned.matches("\\d+")) {
            return new LocalDate[] {aToday.minusDays(Integer.parseInt(aCanned)), aToday};
        } else if (aCanned.equals("Yesterday")) {
            return new LocalDate[] {aToday.minusDays(1), aToday.minusDays(1)};
        } else if (aCanned.equals("thisMonth") || aCanned.equals("lastMonth")) {
            LocalDate aMonth = aToday.withDayOfMonth(1).minusMonths(aCanned.equals("lastMonth") ? 1 : 0);
            return new LocalDate[] {aMonth, aMonth.plusMonths(1).minusDays(1)};
        } else if (aCanned.equals("thisYear") || aCanned.equals("lastYear")) {
            LocalDate aYear = aToday.withDayOfYear(1).minusYears(aCanned.equals("lastYear") ? 1 : 0);
            return new LocalDate[] {aYear, aYear.plusYears(1).minusDays(1)};
        }
        boolean aStart = theStartDate != null && !"-1".equals(theStartDate);
        boolean anEnd = theEndDate != null && !"-1".equals(theEndDate);
        return aStart || anEnd ? new LocalDate[] {aStart ? LocalDate.parse(theStartDate) : LocalDate.MIN, anEnd ? LocalDate.parse(theEndDate) : LocalDate.MAX} : null;
    }

    /** @return whether a scheduled step of the procedure starts in the dates (any procedure when null). */
    private static boolean scheduled(ReqProc theProcedure, LocalDate[] theDates) {
        if (theDates == null) {
            return true;
        }
        for (SchedProcStep aStep : theProcedure.getSchedProcSteps()) {
            if (aStep.getProcstartdate() != null) {
                LocalDate aDate = LocalDate.parse(aStep.getProcstartdate().trim(), DateTimeFormatter.BASIC_ISO_DATE);
                if (!aDate.isBefore(theDates[0]) && !aDate.isAfter(theDates[1])) {
                    return true;
                }
            }
        }
        return false;
    }
}
