/*
 * Stand-in for the PACS server, which can't be had here: the master patient ID servlet
 * (servlet/com.torvodor.servlet.util.MasterIDQuery). The viewer posts the source pairs (patient
 * ID and issuer) it asks about as JSON; the answer is the JSON list of each source pair with its
 * master pair from masterIds.properties (<ID>^<issuer>=<master ID>^<master issuer>), an empty
 * pair for a patient the file doesn't name. The server (StandInPacsServer) dispatches the path here.
 */
package stubs.pacs;

import com.torvodor.study.query.patient.MasterIDManager;
import com.torvodor.study.query.patient.MasterIDQuery;
import com.torvodor.util.MPDeserializer;
import com.torvodor.util.MPSerializer;
import com.zennerel.util.MasterIDQueryResponse;
import com.zennerel.util.PatientIDPair;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StandInMasterIDQuery {

    public static final String PATH = "/servlet/com.torvodor.servlet.util.MasterIDQuery";

    public static void answer(HttpServletRequest theRequest, HttpServletResponse theResponse) throws IOException {
        MasterIDQuery.PIDList aSources;
        try {
            aSources = (MasterIDQuery.PIDList) MPDeserializer.deserialize(
                new String(theRequest.getInputStream().readAllBytes(), StandardCharsets.UTF_8), MasterIDQuery.PIDList.class);
        } catch (IllegalArgumentException anException) {
            theResponse.sendError(HttpServletResponse.SC_BAD_REQUEST, anException.getMessage());
            return;
        }
        Properties aMasterIDs = StandInData.properties("masterIds.properties");
        MasterIDQuery.MasterIDList anAnswer = new MasterIDQuery.MasterIDList();
        for (PatientIDPair aSource : aSources) {
            MasterIDQueryResponse aResponse = new MasterIDQueryResponse();
            aResponse.sourcePair = aSource;
            String[] aMaster = aMasterIDs.getProperty(aSource.toString(), MasterIDManager.NOT_AVAILABLE + "^" + MasterIDManager.NOT_AVAILABLE).split("\\^", 2);
            aResponse.masterPair = new PatientIDPair(aMaster[0], aMaster[1]);
            anAnswer.add(aResponse);
        }
        theResponse.setContentType("application/json; charset=UTF-8");
        theResponse.getOutputStream().write(MPSerializer.serialize(anAnswer).getBytes(StandardCharsets.UTF_8));
    }
}
