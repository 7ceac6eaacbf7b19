/*
 * Stand-in for the PACS server, which can't be had here: the TorvodorEventService operations that
 * the viewer calls and the EventServlet, to which the viewer posts its export, print and QC events
 * (com.torvodor.event.Event as MPSerializer's JSON text). The server's event log is kept while the
 * server runs (events()); the server (StandInPacsServer) publishes the class on the project's own
 * service interface and dispatches the servlet's path here.
 */
package stubs.pacs;

import com.torvodor.event.Event;
import com.torvodor.util.MPDeserializer;
import com.torvodor.viewer.remote.client.ViewerEventInfo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** TorvodorEventService: the events the viewer logs, each a line "event user study [details]". */
public class StandInTorvodorEvent {

    public static final String SERVLET_PATH = "/servlet/com.torvodor.event.EventServlet";

    private static final List<String> itsEvents = Collections.synchronizedList(new ArrayList<String>());

    /** @return the events logged so far, oldest first. */
    public static List<String> events() {
        synchronized (itsEvents) {
            return new ArrayList<String>(itsEvents);
        }
    }

    private static boolean log(String theEvent, String theStudyInstanceUID, String theDetails) {
        return log(theEvent, StandInPacsServer.currentUser(), theStudyInstanceUID, theDetails);
    }

    static boolean log(String theEvent, String theLogin, String theStudyInstanceUID, String theDetails) {
        itsEvents.add(theEvent + " " + theLogin + " " + theStudyInstanceUID + (theDetails.isEmpty() ? "" : " " + theDetails));
        return true;
    }

    /** The EventServlet: keeps the event posted by the user and answers "true". */
    static void servlet(HttpServletRequest theRequest, HttpServletResponse theResponse, String theLogin) throws IOException {
        Event anEvent = (Event) MPDeserializer.deserialize(new String(theRequest.getInputStream().readAllBytes(), StandardCharsets.UTF_8), Event.class);
        Object aStudy = anEvent.eventData == null ? null : StandInWorklistsManagement.field(anEvent.eventData, "studyInstanceUID");
        log(anEvent.eventName, theLogin, String.valueOf(aStudy), "level=" + anEvent.eventLevel + " images=" + anEvent.numStudyImages
            + (anEvent.requestedChange == null ? "" : " change=" + anEvent.requestedChange) + (anEvent.errorMessage == null ? "" : " error=" + anEvent.errorMessage));
        theResponse.setContentType("text/plain");
        theResponse.getWriter().print("true");
    }

    private static String details(ViewerEventInfo theInfo) {
        return "accession=" + theInfo.getAccession() + " sopInstanceUid=" + theInfo.getSopInstanceUid();
    }

    public boolean logAnnotationsEvents(String theStudyInstanceUID, boolean isNew, boolean isMoved, boolean isDeleted) {
        return log("Annotations", theStudyInstanceUID, "new=" + isNew + " moved=" + isMoved + " deleted=" + isDeleted);
    }

    public boolean logKeyImageSetEvent(ViewerEventInfo theInfo) {
        return log("KeyImageSet", theInfo.getStudyInstanceUid(), details(theInfo));
    }

    public boolean logSpineLabelsEvents(String theStudyInstanceUID, boolean isNew, boolean isModified, boolean isDeleted, boolean isRead) {
        return log("SpineLabels", theStudyInstanceUID, "new=" + isNew + " modified=" + isModified + " deleted=" + isDeleted + " read=" + isRead);
    }

    public boolean logViewingStudyStartedEvent(ViewerEventInfo theInfo) {
        return log("ViewingStudyStarted", theInfo.getStudyInstanceUid(), details(theInfo));
    }

    public boolean logViewingStudyFinishedEvent(ViewerEventInfo theInfo) {
        return log("ViewingStudyFinished", theInfo.getStudyInstanceUid(), details(theInfo));
    }
}
