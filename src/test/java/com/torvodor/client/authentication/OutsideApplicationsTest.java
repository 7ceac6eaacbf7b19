/*
 * Logs in as the radiologist on the rule's server, sets the viewer's root URL and loads that
 * user's preferences, then checks two outside web pages over HTTP. For each of two patients it
 * builds the Patient Synopsis query from a study holding only patient ID and issuer and expects
 * the page to name that patient. It then builds the OrthoLink query for one study UID and expects
 * the page to name that study's patient and accession.
 */
package com.torvodor.client.authentication;

import static org.junit.Assert.assertTrue;

import com.torvodor.client.utilities.HttpMessage;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.Study;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.patdashboard.PatientSynopsis;

import org.junit.Rule;
import org.junit.Test;

import stubs.pacs.StandInServerRule;

/**
 * The outside web applications of the stand-in's application data: the Patient Synopsis that the radiologist's
 * Patient Record embeds (a page for each patient, at the address PatientSynopsis builds) and the OrthoCase program
 * that OrthoLink launches with the study's values (as OrthoCaseController sends them).
 */
public class OutsideApplicationsTest {

    @Rule
    public StandInServerRule itsServer = new StandInServerRule();

    @Test
    public void synopsisOfEachPatientAndOrthoCaseLaunchOfTheStudy() throws Exception {
        String aServerURL = itsServer.getServerURL();
        assertTrue(AuthenticationUtils.verifyCredentialsWithPassword(aServerURL, "radiologist", "radiologist1"));
        ViewerApplication.setServerRootURL(aServerURL);
        PreferenceManager.getInstance().loadPreferences(aServerURL, "radiologist");
        // canUserLaunchPS may turn true only some time after the preferences load, so it is polled
        // every 100 ms for at most 100 tries, about 10 seconds, before the assertion.
        for (int aTry = 0; aTry < 100 && !PatientSynopsis.canUserLaunchPS(); aTry++) {
            Thread.sleep(100);
        }
        assertTrue(PatientSynopsis.canUserLaunchPS());

        AuthData aSynopsis = AuthManager.getAuthData(aServerURL, "PatientSynopsis", "PatientSynopsis");
        for (String aPatient : new String[] {"MRN1001", "MRN1002"}) {
            Study aStudy = new Study();
            aStudy.setPatientID(aPatient);
            aStudy.setPtIDIssuer("MAIN");
            ExternalAppParamController aController = new ExternalAppParamController(aStudy);
            String aQuery = aController.getUrlData(aSynopsis);
            // The synopsis URL puts the arguments, encrypted for that host, after a question mark,
            // while the OrthoLink URL below joins host and query as they are.
            String aURL = aController.getQueryHost() + "?" + AuthenticationUtils.getEncryptedUrlArguments(aServerURL, aController.getQueryHost(), aQuery, true);
            assertTrue(HttpMessage.sendGETMessage(aURL).getData().contains("Patient Synopsis of patient " + aPatient + " (MAIN)"));
        }

        // Built from the server and a study UID alone, so the patient and accession in the
        // expected text come from the server's data for that study.
        ExternalAppParamController aController = new ExternalAppParamController(aServerURL, "1.2.826.0.1.3680043.2.1143.1003");
        String aQuery = aController.getUrlData(AuthManager.getAuthData(aServerURL, "OrthoLink", "OrthoLink"));
        assertTrue(HttpMessage.sendGETMessage(aController.getQueryHost() + aQuery).getData()
            .contains("OrthoCase launched for study 1.2.826.0.1.3680043.2.1143.1003, patient MRN1002, accession ACC2003"));
    }
}
