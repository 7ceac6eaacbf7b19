/*
 * Stand-in for the PACS server, which can't be had here: the UploadViewerDiagnosticFile servlet, which
 * keeps the ZIP archive of a viewer's diagnostic files (named in the request's fileName header) with
 * the user who sent it, while the server runs. The server (StandInPacsServer) dispatches the path here.
 */
package stubs.pacs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class StandInDiagnosticFiles {

    private static final Logger itsLogger = Logger.getLogger(StandInDiagnosticFiles.class);

    public static final String UPLOAD_PATH = "/servlet/UploadViewerDiagnosticFile";

    /** The archives received, by "<login>/<file name>". */
    private static final Map<String, byte[]> itsArchives = new ConcurrentHashMap<String, byte[]>();

    public static void upload(HttpServletRequest theRequest, HttpServletResponse theResponse, String theLogin) throws IOException {
        String aName = theRequest.getHeader("fileName");
        if (aName == null || !"POST".equals(theRequest.getMethod())) {
            theResponse.sendError(HttpServletResponse.SC_BAD_REQUEST, "A POST of a file named in the fileName header");
            return;
        }
        byte[] anArchive = theRequest.getInputStream().readAllBytes();
        itsArchives.put(theLogin + "/" + aName, anArchive);
        itsLogger.info("Received the diagnostic archive " + aName + " (" + anArchive.length + " bytes) of " + theLogin);
        theResponse.setContentType("text/plain; charset=UTF-8");
        theResponse.getOutputStream().write(("Received " + aName + "\n").getBytes(StandardCharsets.UTF_8));
    }
}
