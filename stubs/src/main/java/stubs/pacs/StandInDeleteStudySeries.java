/*
 * Stand-in for the PACS server, which can't be had here: the DeleteStudySeriesServlet, with which
 * the viewer deletes a series or an instance of a study (a voice clip's audio objects). The files
 * go from the study store (StandInStudyFiles) at once and the study's info follows. The server
 * (StandInPacsServer) dispatches the path here.
 */
package stubs.pacs;

import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.dicomproxy.ReadWritableDICOMDataObjectProxy;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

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
        for (File aFile : aFolder.listFiles()) {
            if (anInstance != null && !aFile.getName().equals(anInstance + ".dcm")) {
                continue;
            }
            boolean isDeleted;
            try {
                ReadWritableDICOMDataObjectProxy anObject = new ReadWritableDICOMDataObjectProxy();
                try {
                    anObject.loadFromFile(aFile.getPath(), 0x7FE0, 0x0010, true);
                    isDeleted = (aSeries == null || aSeries.equals(String.valueOf(anObject.getString(0x0020000E)).trim()))
                        && (isKeyImageDeleted || !"KO".equals(String.valueOf(anObject.getString(0x00080060)).trim()));
                } finally {
                    anObject.freeInstance();
                }
            } catch (DICOMProxyException anException) {
                throw new IOException(anException);
            }
            if (isDeleted) {
                if (!aFile.delete()) {
                    throw new IOException("Cannot delete " + aFile);
                }
                aCount++;
            }
        }
        try {
            StandInStudyFiles.current().update(aStudy);
        } catch (SAXException anException) {
            throw new IOException(anException);
        }
        itsLogger.info("Deleted " + aCount + " instances of study " + aStudy);
        theResponse.setContentType("text/plain");
        theResponse.getWriter().println("Deleted " + aCount + " instances");
    }
}
