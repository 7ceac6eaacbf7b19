/*
 * Stand-in for the PACS server's DICOM query/retrieve servlet
 * (/servlet/com.torvodor.servlet.util.DICOMQueryRetrive?URL=<the server's dicomQuery URL>), which
 * can't be had here, nor can the DICOM devices behind it (dicomDevices.properties): the stand-in
 * answers from its own studies (the study store, StandInStudyFiles) as each device's. A C-FIND
 * ("request=CFIND") answers the studies that match the patient name, ID, issuer, accession and study
 * date of the request, in the lines the viewer reads (Query_Result_Start, a Study_Start ... Study_End
 * block of "key:value" lines a study, Query_Result_End), by StudyInstanceUID: an exam without one is
 * not among them; a C-MOVE ("request=CMOVE") of a study
 * answers its progress (START_OF_MOVE, a line a series, END_OF_MOVE): the study is in the stand-in's
 * store already, where a search finds it.
 */
package stubs.pacs;

import com.torvodor.models.Study;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StandInDICOMQueryRetrieve {

    /** The path of the servlet. */
    public static final String PATH = "/servlet/com.torvodor.servlet.util.DICOMQueryRetrive";

    static void answer(HttpServletRequest theRequest, HttpServletResponse theResponse) throws IOException {
        Map<String, String> aQuery = new HashMap<String, String>();
        String anInnerQuery = URI.create(String.valueOf(theRequest.getParameter("URL"))).getRawQuery();
        for (String aPair : String.valueOf(anInnerQuery).split("&")) {
            int anEquals = aPair.indexOf('=');
            if (anEquals > 0) {
                aQuery.put(aPair.substring(0, anEquals), URLDecoder.decode(aPair.substring(anEquals + 1), StandardCharsets.UTF_8));
            }
        }
        boolean aMove = "CMOVE".equals(aQuery.get("request"));
        theResponse.setContentType("text/plain; charset=" + (aMove ? "UTF-8" : "windows-1252"));
        PrintWriter aWriter = new PrintWriter(new OutputStreamWriter(theResponse.getOutputStream(), aMove ? StandardCharsets.UTF_8 : Charset.forName("windows-1252")));
        aWriter.println(aMove ? "START_OF_MOVE" : "Query_Result_Start");
        for (Study aStudy : StandInStudyFiles.storedStudies()) {
            if (aMove && String.valueOf(aStudy.getStudyinstanceuid()).equals(aQuery.get("studyUID"))) {
                for (int i = 0; aStudy.getSeries() != null && i < aStudy.getSeries().length; i++) {
                    aWriter.println("Moved series " + aStudy.getSeries()[i].getSeriesNumber() + " of " + aStudy.getStudyinstanceuid()
                        + " from " + aQuery.get("hostAETitle") + " to " + aQuery.get("targetAETitle"));
                }
            } else if (!aMove && aStudy.getStudyinstanceuid() != null && matches(aQuery, aStudy)) {
                aWriter.println("Study_Start");
                aWriter.println("StudyInstanceUID:" + aStudy.getStudyinstanceuid());
                aWriter.println("Patient_Name:" + aStudy.getPatientDicomName());
                aWriter.println("Patient_ID:" + aStudy.getPatientid());
                aWriter.println("IPID:" + aStudy.getPtIdIssuer());
                aWriter.println("Date_Of_Birth:" + isoDate(aStudy.getPatientbirthdate()));
                aWriter.println("Accession:" + aStudy.getAccessionnumber());
                aWriter.println("Study_Date:" + isoDate(aStudy.getStudydate()));
                aWriter.println("Study_Time:" + String.valueOf(aStudy.getStudytime()).replaceAll("^(\\d\\d)(\\d\\d)(\\d\\d).*", "$1:$2:$3"));
                aWriter.println("Study_Description:" + aStudy.getStudydescription());
                aWriter.println("Modality:" + aStudy.getModalitiesInStudy());
                aWriter.println("Referring_Physician:" + aStudy.getReferphysician());
                aWriter.println("In_Torvodor:" + StandInStudyFiles.hasStudy(aStudy.getStudyinstanceuid()));
                aWriter.println("Study_End");
            }
        }
        aWriter.println(aMove ? "END_OF_MOVE" : "Query_Result_End");
        aWriter.flush();
    }

    /** Every criterion given matches (names and IDs with the wildcards * and ?, the date as yyyyMMdd or a range from-to). */
    private static boolean matches(Map<String, String> theQuery, Study theStudy) {
        String[][] aCriteria = {{"patientName", theStudy.getPatientDicomName()}, {"patientID", theStudy.getPatientid()},
            {"ptIDIssuer", theStudy.getPtIdIssuer()}, {"accessionNumber", theStudy.getAccessionnumber()}};
        for (String[] aCriterion : aCriteria) {
            String aWanted = theQuery.get(aCriterion[0]);
            if (aWanted != null && !aWanted.isEmpty() && (aCriterion[1] == null || !StandInStudyFiles.wildcard(aWanted, false).matcher(aCriterion[1]).matches())) {
                return false;
            }
        }
        String aDates = theQuery.get("studyDate");
        if (aDates != null && !aDates.isEmpty()) {
            String[] aRange = (aDates.replace("-", "~") + "~").split("~", -1);
            String aDate = String.valueOf(theStudy.getStudydate());
            String aFrom = aRange[0].isEmpty() ? "00000000" : aRange[0];
            String aTo = aDates.contains("-") ? (aRange[1].isEmpty() ? "99999999" : aRange[1]) : aFrom;
            return aDate.compareTo(aFrom) >= 0 && aDate.compareTo(aTo) <= 0;
        }
        return true;
    }

    /** yyyyMMdd as yyyy-MM-dd. */
    private static String isoDate(String theDate) {
        return String.valueOf(theDate).replaceAll("^(\\d{4})(\\d\\d)(\\d\\d)$", "$1-$2-$3");
    }
}
