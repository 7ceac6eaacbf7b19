package com.torvodor.viewer.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torvodor.util.AuthenticationUtils;
import com.torvodor.viewer.synth.osc.ui.MultivariantSearchCriteria;


import org.junit.Rule;
import org.junit.Test;

import stubs.pacs.StandInServerRule;

/**
 * The import wizard's check of a folder's patient and accession against the server (the
 * synchronous study query with DICOM names), against the stand-in PACS server.
 */
public class ImportPatientCheckTest {

    @Rule
    public StandInServerRule itsServer = new StandInServerRule();

    @Test
    public void knownPatientIsFoundByItsDicomName() throws Exception {
        String aServerURL = itsServer.getServerURL();
        // The check runs only after this login as radiologist has succeeded.
        assertTrue(AuthenticationUtils.verifyCredentialsWithPassword(aServerURL, "radiologist", "radiologist1"));
        MultivariantSearchCriteria aCriteria = new MultivariantSearchCriteria(MultivariantSearchCriteria.SearchType.STUDYCRITERIA);
        aCriteria.setPatientID("MRN1001");
        assertEquals("DOE^JANE", ImportLocalStudyWizard.checkServerForStudy(aServerURL, aCriteria).getPatientName());

        // A fresh criteria object, so the patient ID set above does not also narrow this second
        // query.
        aCriteria = new MultivariantSearchCriteria(MultivariantSearchCriteria.SearchType.STUDYCRITERIA);
        aCriteria.setAccessionNumber("IMPORT0001");
        assertNull(ImportLocalStudyWizard.checkServerForStudy(aServerURL, aCriteria));
    }
}
