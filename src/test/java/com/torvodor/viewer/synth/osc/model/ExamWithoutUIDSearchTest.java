package com.torvodor.viewer.synth.osc.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.torvodor.viewer.synth.osc.ui.MultivariantSearchCriteria;
import com.zennerel.notifications.StudyQueryResult;

import org.junit.Rule;
import org.junit.Test;

import stubs.pacs.StandInServerRule;

/**
 * An exam without a StudyInstanceUID (the server's Pacs.AlienExamsSupported on) is found by Query
 * Search's accession, and its row is keyed by its patient ID, issuer and accession.
 */
public class ExamWithoutUIDSearchTest {

    @Rule
    public StandInServerRule itsServer = new StandInServerRule();

    @Test
    public void examWithoutUIDIsFoundByItsAccession() throws Exception {
        itsServer.startViewerAs("radiologist", "radiologist1");
        MultivariantSearchCriteria aCriteria = new MultivariantSearchCriteria(MultivariantSearchCriteria.SearchType.STUDYCRITERIA);
        aCriteria.setAccessionNumber("ACC2007");
        StudyQueryResult aResult = SearchRowAvailabilityTest.search(itsServer.getServerURL(), aCriteria);
        assertEquals(1, aResult.getStudies().length);
        assertNull(aResult.getStudies()[0].getStudyinstanceuid());
        assertEquals("MRN1002\\MAIN\\ACC2007", new ServerStudySummary(aResult.getStudies()[0]).getKeyIdentifier());
    }
}
