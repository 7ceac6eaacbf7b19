/*
 * Stand-in for the PACS server, which can't be had here: its page
 * merge-management/WorklistAssociateRemoveOrders.jsp, with which the viewer associates a study with a
 * worklist of StandInWorklistsManagement or removes it from one. The study is named by its
 * StudyInstanceUID (acctype S) or its accession (A), with its patient's ID and issuer. The stand-in
 * keeps, while it runs, the studies associated with each worklist, which the worklist lists beside
 * those that meet its filters, and the latest assign or remove event of each worklist for a study,
 * which StandInWorklist answers. The server (StandInPacsServer) dispatches the path here.
 */
package stubs.pacs;

import com.torvodor.models.Study;
import com.torvodor.viewer.remote.client.WorklistLinkHistory;
import com.torvodor.viewer.remote.client.WorklistLinkHistoryArray;
import com.zennerel.worklist.definition.WorklistDefinition;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class StandInWorklistAssociation {

    private static final Logger itsLogger = Logger.getLogger(StandInWorklistAssociation.class);

    static final String PATH = "/merge-management/WorklistAssociateRemoveOrders.jsp";

    /** The StudyInstanceUIDs of the studies associated with each worklist, by worklist id. */
    private static final Map<Integer, Set<String>> itsStudies = new ConcurrentHashMap<Integer, Set<String>>();

    /**
     * The latest assign or remove event of each worklist for a study: by patient ID and issuer,
     * then "S" and the StudyInstanceUID or "A" and the accession, then the worklist's name.
     */
    private static final Map<String, Map<String, WorklistLinkHistory>> itsEvents = new ConcurrentHashMap<String, Map<String, WorklistLinkHistory>>();

    /** Forgets the associations and events of a former start. */
    static void start() {
        itsStudies.clear();
        itsEvents.clear();
    }

    /**
     * Associates the study (action Associate) with the worklist worklistid, or removes it (Remove),
     * keeps the event and answers "Associate Successful" or "Remove Successful"; a failure text
     * for an unknown worklist, study or action.
     */
    static void answer(HttpServletRequest theRequest, HttpServletResponse theResponse, String theLogin) throws IOException {
        String anAction = String.valueOf(theRequest.getParameter("action"));
        String aType = theRequest.getParameter("acctype");
        String aKey = "A".equals(aType) ? theRequest.getParameter("accession") : theRequest.getParameter("studyinstanceuid");
        String aPatientId = theRequest.getParameter("patientid");
        String anIssuer = theRequest.getParameter("ptidissuer");
        String aPatient = aPatientId + "^" + anIssuer;
        String anId = String.valueOf(theRequest.getParameter("worklistid")).trim();
        WorklistDefinition aWorklist = anId.matches("-?\\d+") ? StandInWorklistsManagement.worklist(Integer.parseInt(anId)) : null;
        List<String> aStudies = studies(aPatientId, anIssuer, aType, aKey);
        String anAnswer;
        if (aWorklist == null) {
            anAnswer = "Failed: there is no worklist " + anId;
        } else if (aStudies.isEmpty()) {
            anAnswer = "Failed: there is no study " + aKey + " of patient " + aPatient;
        } else if (!anAction.equals("Associate") && !anAction.equals("Remove")) {
            anAnswer = "Failed: unknown action " + anAction;
        } else {
            Set<String> anAssociated = itsStudies.computeIfAbsent(aWorklist.getId(), aWorklistId -> ConcurrentHashMap.newKeySet());
            if (anAction.equals("Associate")) {
                anAssociated.addAll(aStudies);
            } else {
                anAssociated.removeAll(aStudies);
            }
            WorklistLinkHistory anEvent = new WorklistLinkHistory();
            anEvent.setAccessionNumber(aKey);
            anEvent.setEventType(anAction.equals("Associate") ? "AssignOrder" : "RemoveOrder");
            anEvent.setReason(theRequest.getParameter("reason") == null ? "" : theRequest.getParameter("reason"));
            anEvent.setWorklistName(aWorklist.getName());
            itsEvents.computeIfAbsent(eventKey(aPatientId, anIssuer, aType, aKey), aStudy -> new ConcurrentHashMap<String, WorklistLinkHistory>()).put(aWorklist.getName(), anEvent);
            itsLogger.info(anEvent.getEventType() + " of " + aType + " " + aKey + " of patient " + aPatient + " with worklist " + aWorklist.getName()
                + " by " + theRequest.getParameter("user") + " (" + theLogin + ") at " + new Date() + ", reason \"" + anEvent.getReason()
                + "\", source worklist " + theRequest.getParameter("sourceworklistname") + ", target worklist " + theRequest.getParameter("targetworklistname"));
            anAnswer = anAction + " Successful";
        }
        theResponse.setContentType("text/plain; charset=UTF-8");
        theResponse.getOutputStream().write(anAnswer.getBytes(StandardCharsets.UTF_8));
    }

    /** @return the keys (Study.getKeyIdentifier) of the patient's studies of the StudyInstanceUID (theType S) or the accession (A). */
    private static List<String> studies(String thePatientId, String theIssuer, String theType, String theKey) throws IOException {
        List<String> aUIDs = new ArrayList<String>();
        for (Study aStudy : StandInStudyFiles.storedStudies()) {
            String aStudyKey = "A".equals(theType) ? aStudy.getAccessionnumber() : "S".equals(theType) ? aStudy.getStudyinstanceuid() : null;
            if (aStudyKey != null && aStudyKey.equals(theKey) && Objects.equals(aStudy.getPatientid(), thePatientId) && Objects.equals(aStudy.getPtIdIssuer(), theIssuer)) {
                aUIDs.add(aStudy.getKeyIdentifier());
            }
        }
        return aUIDs;
    }

    /** @return whether the study is associated with the worklist. */
    static boolean isAssociated(int theWorklistId, String theStudyInstanceUID) {
        return itsStudies.getOrDefault(theWorklistId, Set.of()).contains(theStudyInstanceUID);
    }

    /** @return the latest assign or remove event of each worklist for the patient's study or accession. */
    static WorklistLinkHistoryArray events(String thePatientId, String thePtIdIssuer, String theOrderKey, String theOrderKeyType) {
        WorklistLinkHistoryArray anEvents = new WorklistLinkHistoryArray();
        anEvents.getItem().addAll(itsEvents.getOrDefault(eventKey(thePatientId, thePtIdIssuer, theOrderKeyType, theOrderKey), Map.of()).values());
        return anEvents;
    }

    /** @return the key of a study's events in itsEvents. */
    private static String eventKey(String thePatientId, String theIssuer, String theType, String theKey) {
        return thePatientId + "^" + theIssuer + "^" + theType + theKey;
    }
}
