/*
 * Stand-in for the PACS server, which can't be had here: the voice clip servlets. SaveVoiceClip keeps
 * the WAVE file posted for a study (an empty one deletes it) with the login of the user who recorded
 * it, GetVoiceClip answers where the study's clip is (device and file) and who recorded it, the clip
 * file itself is served under its device, and PlayVoiceClip notes that a clip was played. The clips
 * are kept while the server runs. The server (StandInPacsServer) dispatches the paths here.
 */
package stubs.pacs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class StandInVoiceClips {

    private static final Logger itsLogger = Logger.getLogger(StandInVoiceClips.class);

    public static final String GET_PATH = "/servlet/com.torvodor.servlet.util.GetVoiceClip";
    public static final String SAVE_PATH = "/servlet/com.torvodor.servlet.util.SaveVoiceClip";
    public static final String PLAY_PATH = "/servlet/com.torvodor.servlet.util.PlayVoiceClip";

    /** The device (first path segment) under which the clip files are served. */
    public static final String DEVICE = "voiceclips";

    /** The WAVE files of the studies' clips, by StudyInstanceUID. */
    private static final Map<String, byte[]> itsClips = new ConcurrentHashMap<String, byte[]>();

    /** The logins of the users who recorded the clips, by StudyInstanceUID. */
    private static final Map<String, String> itsRecorders = new ConcurrentHashMap<String, String>();

    public static void answer(String theTarget, HttpServletRequest theRequest, HttpServletResponse theResponse, String theLogin) throws IOException {
        String aStudy = theRequest.getParameter("studyinstanceUID") != null ? theRequest.getParameter("studyinstanceUID") : theRequest.getParameter("STUDYINSTANCEUID");
        if (SAVE_PATH.equals(theTarget)) {
            byte[] aClip = theRequest.getInputStream().readAllBytes();
            if (aClip.length == 0) {
                itsClips.remove(aStudy);
                itsRecorders.remove(aStudy);
            } else {
                itsClips.put(aStudy, aClip);
                itsRecorders.put(aStudy, theLogin);
            }
            sendXML(theResponse, "<VoiceClipResponse><ErrorMessage>SUCCESS</ErrorMessage></VoiceClipResponse>");
        } else if (GET_PATH.equals(theTarget)) {
            if (!itsClips.containsKey(aStudy)) {
                // no clip: an empty answer
                theResponse.setContentType("text/xml");
            } else if ("true".equals(theRequest.getParameter("isWave"))) {
                theResponse.setHeader("isWaveConverted", "true");
            } else {
                sendXML(theResponse, "<VoiceClip><DeviceName>" + DEVICE + "</DeviceName><ObjectFile>" + aStudy + ".wav</ObjectFile><LoginID>"
                    + itsRecorders.get(aStudy) + "</LoginID></VoiceClip>");
            }
        } else if (PLAY_PATH.equals(theTarget)) {
            itsLogger.info(theLogin + " played the voice clip of " + aStudy);
        } else {
            // the clip file, "/<device>\<StudyInstanceUID>.wav"
            String aFile = theTarget.substring(DEVICE.length() + 2);
            byte[] aClip = aFile.endsWith(".wav") ? itsClips.get(aFile.substring(0, aFile.length() - 4)) : null;
            if (aClip == null) {
                theResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
            } else {
                theResponse.setContentType("audio/wav");
                theResponse.getOutputStream().write(aClip);
            }
        }
    }

    private static void sendXML(HttpServletResponse theResponse, String theXML) throws IOException {
        theResponse.setContentType("text/xml; charset=UTF-8");
        theResponse.getOutputStream().write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + theXML).getBytes(StandardCharsets.UTF_8));
    }
}
