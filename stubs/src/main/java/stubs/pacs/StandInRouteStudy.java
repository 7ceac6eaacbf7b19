/*
 * Stand-in for the PACS server, which can't be had here: the route-study servlet
 * (GET /servlet/com.torvodor.servlet.telmed.RouteStudy?actionType=...). getDestinationList answers the
 * destinations of routes.properties as the XML that RouteStudyDialog reads; queueStudy (target,
 * studyinstanceuid) queues the study for the destination; showQueueStatus (target) answers the page
 * of the destination's job counts that the dialog parses. The archives that routing sends to are
 * devices and are not rebuilt: the stand-in keeps the queued jobs (key images sent with
 * TeachingFileWorkflowService.sendKeyImageInstances too, listed on the status page with their images'
 * SOP instance UIDs), which stay new, and a job for a study it doesn't hold counts as an error.
 */
package stubs.pacs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;

public class StandInRouteStudy {

    /** The path of the servlet. */
    static final String PATH = "/servlet/com.torvodor.servlet.telmed.RouteStudy";

    private static final String[] FIELDS = {"type", "aetitle", "stationname", "devicedescription"};

    /** The StudyInstanceUIDs of the jobs queued for each destination ("type:aetitle"). */
    private static final Map<String, List<String>> itsQueues = new ConcurrentHashMap<String, List<String>>();

    static void answer(HttpServletRequest theRequest, HttpServletResponse theResponse) throws IOException {
        String anAction = String.valueOf(theRequest.getParameter("actionType"));
        String aTarget = theRequest.getParameter("target");
        StringBuilder anAnswer = new StringBuilder();
        if ("getDestinationList".equals(anAction)) {
            anAnswer.append("<destinations>");
            Properties aData = StandInData.properties("routes.properties");
            for (int anIndex = 1; aData.getProperty("destination." + anIndex + ".aetitle") != null; anIndex++) {
                anAnswer.append("<destination>");
                for (String aField : FIELDS) {
                    String aValue = aData.getProperty("destination." + anIndex + "." + aField, "");
                    anAnswer.append('<').append(aField).append('>').append(StringEscapeUtils.escapeXml(aValue)).append("</").append(aField).append('>');
                }
                anAnswer.append("</destination>");
            }
            anAnswer.append("</destinations>");
        } else if ("queueStudy".equals(anAction) && isDestination(aTarget)) {
            String aStudyInstanceUID = String.valueOf(theRequest.getParameter("studyinstanceuid"));
            queue(aTarget, aStudyInstanceUID);
            anAnswer.append("<html><body><p>Study ").append(StringEscapeUtils.escapeHtml(aStudyInstanceUID)).append(" queued for ")
                .append(StringEscapeUtils.escapeHtml(aTarget)).append("</p></body></html>");
        } else if ("showQueueStatus".equals(anAction) && isDestination(aTarget)) {
            int aNewCount = 0;
            int anErrorCount = 0;
            for (String aStudyInstanceUID : itsQueues.getOrDefault(aTarget, List.of())) {
                if (StandInStudyFiles.hasStudy(aStudyInstanceUID)) {
                    aNewCount++;
                } else {
                    anErrorCount++;
                }
            }
            // RouteStudyDialog reads the fourth text (new, in progress and completed jobs) and the
            // sixth (the errors) of the page
            anAnswer.append("<html><body><h3>Route queue</h3><p>").append(StringEscapeUtils.escapeHtml(aTarget))
                .append("</p><p>Jobs</p><p>New ").append(aNewCount).append(", In progress 0, Completed 0 jobs</p><p>Errors</p><p>Failed: ")
                .append(anErrorCount).append("</p>").append(keyImageJobs(aTarget)).append("</body></html>");
        } else {
            theResponse.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unknown action or destination: " + anAction + " " + aTarget);
            return;
        }
        theResponse.setContentType(anAction.equals("getDestinationList") ? "text/xml;charset=UTF-8" : "text/html;charset=UTF-8");
        theResponse.getOutputStream().write(anAnswer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Queues a job of the study for the destination. */
    static void queue(String theTarget, String theStudyInstanceUID) {
        itsQueues.computeIfAbsent(theTarget, aTarget -> new CopyOnWriteArrayList<String>()).add(theStudyInstanceUID);
    }

    /** The SOP instance UIDs of the key images that each job of a destination sends, by "type:aetitle#index of the job". */
    private static final Map<String, List<String>> itsKeyImages = new ConcurrentHashMap<String, List<String>>();

    /** Queues a job that sends the key images (theSOPInstanceUIDs) of the study to the destination. */
    static void queue(String theTarget, String theStudyInstanceUID, List<String> theSOPInstanceUIDs) {
        synchronized (itsKeyImages) {
            queue(theTarget, theStudyInstanceUID);
            itsKeyImages.put(theTarget + "#" + (itsQueues.get(theTarget).size() - 1), List.copyOf(theSOPInstanceUIDs));
        }
    }

    /** @return the page's paragraphs of the key-image jobs of the destination: the study and the images of each. */
    private static String keyImageJobs(String theTarget) {
        StringBuilder aJobs = new StringBuilder();
        List<String> aQueue = itsQueues.getOrDefault(theTarget, List.of());
        for (int anIndex = 0; anIndex < aQueue.size(); anIndex++) {
            List<String> anImages = itsKeyImages.get(theTarget + "#" + anIndex);
            if (anImages != null) {
                aJobs.append("<p>Key images of ").append(StringEscapeUtils.escapeHtml(aQueue.get(anIndex))).append(": ")
                    .append(StringEscapeUtils.escapeHtml(String.join(", ", anImages))).append("</p>");
            }
        }
        return aJobs.toString();
    }

    /** Whether theTarget ("type:aetitle") is a destination of routes.properties. */
    static boolean isDestination(String theTarget) throws IOException {
        Properties aData = StandInData.properties("routes.properties");
        for (int anIndex = 1; aData.getProperty("destination." + anIndex + ".aetitle") != null; anIndex++) {
            if ((aData.getProperty("destination." + anIndex + ".type") + ":" + aData.getProperty("destination." + anIndex + ".aetitle"))
                .equals(theTarget)) {
                return true;
            }
        }
        return false;
    }
}
