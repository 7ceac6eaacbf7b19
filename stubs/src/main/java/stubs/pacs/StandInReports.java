/*
 * Stand-in for the PACS server, which can't be had here: the report servlet
 * (servlet/com.torvodor.servlet.report.ReportPanel), which answers the plain-text report of an
 * accession of a patient from reports.properties (StandInData), or an empty page where there is none.
 * The server (StandInPacsServer) dispatches the servlet's path here.
 */
package stubs.pacs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StandInReports {

    public static final String PLAIN_TEXT_REPORT_PATH = "/servlet/com.torvodor.servlet.report.ReportPanel";

    public static void plainTextReport(HttpServletRequest theRequest, HttpServletResponse theResponse) throws IOException {
        String aReport = StandInData.properties("reports.properties").getProperty(theRequest.getParameter("patientid") + "." + theRequest.getParameter("accession"), "");
        theResponse.setContentType("text/plain; charset=UTF-8");
        theResponse.getOutputStream().write(aReport.getBytes(StandardCharsets.UTF_8));
    }
}
