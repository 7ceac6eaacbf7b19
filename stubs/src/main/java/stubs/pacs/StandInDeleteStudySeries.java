/*
 * Stand-in for the PACS server, which can't be had here: the DeleteStudySeriesServlet, with which
 * the viewer deletes a series or an instance of a study (a voice clip's audio objects). The files
 * go from the study store (StandInStudyFiles) at once and the study's info follows. The server
 * (StandInPacsServer) dispatches the path here.
 */
package stubs.pacs;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class StandInDeleteStudySeries {

    private static final Logger itsLogger = Logger.getLogger(StandInDeleteStudySeries.class);

    public static final String PATH = "/servlet/com.torvodor.servlet.util.DeleteStudySeriesServlet";

    /**
     * Deletes the study's instances of the series seriesInstanceUID or the instance sopInstanceUID
     * (key images too where deleteKeyImage is true) and answers how many it deleted.
     */
    static void answer(HttpServletRequest theRequest, HttpServletResponse theResponse) throws IOException {
        String aStudy = theRequest.getParameter("studyInstanceUID");
        String aSeries = theRequest.getParameter("seriesInstanceUID");
        String anInstance = theRequest.getParameter("sopInstanceUID");
        File aFolder = aStudy == null ? null : StandInStudyFiles.current().studyFolder(aStudy);
        if (aFolder == null || aSeries == null && anInstance == null) {
            theResponse.sendError(HttpServletResponse.SC_BAD_REQUEST, "No such study, series or instance");
            return;
        }
        boolean isKeyImageDeleted = "true".equals(theRequest.getParameter("deleteKeyImage"));
        int aCount = 0;
        try {
            // the files of the series or the instance, as the QC operations find them
            for (File aFile : StandInQCOperation.instances(aStudy, aSeries, anInstance == null ? null : Set.of(anInstance))) {
                if (isKeyImageDeleted || !"KO".equals(String.valueOf(StandInQCOperation.values(aFile, 0x00080060).get(0x00080060)).trim())) {
                    StandInQCOperation.delete(aFile);
                    aCount++;
                }
            }
            StandInStudyFiles.current().update(aStudy);
        } catch (IOException anException) {
            throw anException;
        } catch (Exception anException) {
            throw new IOException(anException);
        }
        itsLogger.info("Deleted " + aCount + " instances of study " + aStudy);
        theResponse.setContentType("text/plain");
        theResponse.getWriter().println("Deleted " + aCount + " instances");
    }
}
