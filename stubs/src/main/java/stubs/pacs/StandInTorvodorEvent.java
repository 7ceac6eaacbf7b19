/*
 * Stand-in for the PACS server, which can't be had here: the TorvodorEventService operations that
 * the viewer calls. The server's event log is kept while the server runs (events()); the server
 * (StandInPacsServer) publishes the class on the project's own service interface.
 */
package stubs.pacs;

import com.torvodor.viewer.remote.client.ViewerEventInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** TorvodorEventService: the events the viewer logs, each a line "event user study [details]". */
public class StandInTorvodorEvent {

    private static final List<String> itsEvents = Collections.synchronizedList(new ArrayList<String>());

    /** @return the events logged so far, oldest first. */
    static List<String> events() {
        synchronized (itsEvents) {
            return new ArrayList<String>(itsEvents);
        }
    }

    private static boolean log(String theEvent, String theStudyInstanceUID, String theDetails) {
        itsEvents.add(theEvent + " " + StandInPacsServer.currentUser() + " " + theStudyInstanceUID + (theDetails.isEmpty() ? "" : " " + theDetails));
        return true;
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
