/*
 * Stand-in for two outside web applications that the viewer reaches over HTTP and that can't be had here: the
 * Patient Synopsis, which the Patient Record embeds (its address is the QueryHost of the PatientSynopsis
 * application data of authData.properties), and the OrthoCase program, which OrthoLink launches (the QueryHost of
 * the OrthoLink application data). Each answers a plain page that names what it was asked for; the OrthoCase
 * launches are printed on the server's console. The server (StandInPacsServer) dispatches their paths here.
 */
package stubs.pacs;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StandInApplicationPages {

    public static final String PATIENT_SYNOPSIS_PATH = "/patientSynopsis";
    public static final String ORTHO_CASE_PATH = "/OrthoCase/launch";

    public static void answer(String theTarget, HttpServletRequest theRequest, HttpServletResponse theResponse) throws IOException {
        // the arguments as sent: the Patient Synopsis' query begins with a second '?' (PatientSynopsis.getPsUrl)
        Map<String, String> anArguments = new LinkedHashMap<String, String>();
        String aQuery = theRequest.getQueryString() == null ? "" : theRequest.getQueryString().replaceFirst("^\\?+", "");
        for (String aPair : aQuery.split("&")) {
            String[] aParts = aPair.split("=", 2);
            if (!aParts[0].isEmpty()) {
                anArguments.put(URLDecoder.decode(aParts[0], "UTF-8"), aParts.length > 1 ? URLDecoder.decode(aParts[1], "UTF-8") : "");
            }
        }
        String aTitle;
        if (PATIENT_SYNOPSIS_PATH.equals(theTarget)) {
            aTitle = "Patient Synopsis of patient " + anArguments.get("patientID") + " (" + anArguments.get("ptIdIssuer") + ")";
        } else {
            aTitle = "OrthoCase launched for study " + anArguments.get("studyInstanceUID") + ", patient " + anArguments.get("patientID")
                + ", accession " + anArguments.get("accessionNumber");
            // on the server's console: the launch reaches no program
            System.out.println(aTitle);
        }
        StringBuilder aPage = new StringBuilder("<html><head><title>").append(escape(aTitle)).append("</title></head><body><h3>")
            .append(escape(aTitle)).append("</h3><p>A page of the stand-in for an outside application.</p><table>");
        for (Map.Entry<String, String> anArgument : anArguments.entrySet()) {
            aPage.append("<tr><td>").append(escape(anArgument.getKey())).append("</td><td>").append(escape(anArgument.getValue())).append("</td></tr>");
        }
        theResponse.setContentType("text/html; charset=UTF-8");
        theResponse.getOutputStream().write(aPage.append("</table></body></html>").toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String theText) {
        return theText.replace("&", "&amp;").replace("<", "&lt;");
    }
}
