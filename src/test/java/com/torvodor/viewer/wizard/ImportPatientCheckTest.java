package com.torvodor.viewer.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torvodor.util.AuthenticationUtils;
import com.torvodor.viewer.synth.osc.ui.MultivariantSearchCriteria;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.ServerSocket;

import org.junit.Test;

import stubs.pacs.StandInPacsServer;

/**
 * The import wizard's check of a folder's patient and accession against the server (the
 * synchronous study query with DICOM names), against the stand-in PACS server.
 */
public class ImportPatientCheckTest {

    @Test
    public void knownPatientIsFoundByItsDicomName() throws Exception {
        int aPort;
        try (ServerSocket aSocket = new ServerSocket(0)) {
            aPort = aSocket.getLocalPort();
        }
        StandInPacsServer aServer = new StandInPacsServer(aPort);
        aServer.start();
        String aServerURL = "http://localhost:" + aPort + "/";
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
        try {
            assertTrue(AuthenticationUtils.verifyCredentialsWithPassword(aServerURL, "radiologist", "radiologist1"));
            MultivariantSearchCriteria aCriteria = new MultivariantSearchCriteria(MultivariantSearchCriteria.SearchType.STUDYCRITERIA);
            aCriteria.setPatientID("MRN1001");
            assertEquals("DOE^JANE", ImportLocalStudyWizard.checkServerForStudy(aServerURL, aCriteria).getPatientName());

            aCriteria = new MultivariantSearchCriteria(MultivariantSearchCriteria.SearchType.STUDYCRITERIA);
            aCriteria.setAccessionNumber("IMPORT0001");
            assertNull(ImportLocalStudyWizard.checkServerForStudy(aServerURL, aCriteria));
        } finally {
            aServer.stop();
        }
    }
}
