package com.torvodor.viewer.query;

import static org.junit.Assert.assertEquals;

import com.torvodor.models.Study;
import com.torvodor.viewer.synth.osc.model.DICOMQueryRetrieveStudySummary;
import com.torvodor.viewer.synth.osc.query.DICOMQueryRetrieve;
import com.torvodor.viewer.synth.osc.query.DICOMQueryRetrieveListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;

import stubs.pacs.StandInServerRule;

/**
 * The patient SMITH^JOHN, whose exam ACC2007 has no StudyInstanceUID: the Import page's DICOM
 * Q/R lists his study with a UID by name and by patient ID, and Add Priors on his CR finds the
 * exam without a UID, under its patient and accession.
 */
public class ExamWithoutUIDPriorsAndQueryTest {

    private static final String SMITHS_CR = "1.2.826.0.1.3680043.2.1143.1003";

    @Rule
    public StandInServerRule itsServer = new StandInServerRule();

    @Test
    public void smithsStudiesAreListedByQueryRetrieveAndAsPriors() throws Exception {
        itsServer.startViewerAs("radiologist", "radiologist1");
        assertEquals(List.of(SMITHS_CR), query("SMITH", null));
        assertEquals(List.of(SMITHS_CR), query(null, "MRN1002"));
        List<Study> aPriors = AddPriorsTest.priors(itsServer.getServerURL(), SMITHS_CR, "MRN1002");
        assertEquals(1, aPriors.size());
        // the key under which the worklist's table adds the prior (TableView.processStudyFound)
        assertEquals("MRN1002\\MAIN\\ACC2007", aPriors.get(0).getKeyIdentifier());
    }

    /** @return the StudyInstanceUIDs of the studies that a C-FIND of the archive, as the Import page's search asks it, lists. */
    private List<String> query(String thePatientName, String thePatientID) throws Exception {
        List<String> aStudies = new ArrayList<String>();
        BlockingQueue<String> anEnd = new LinkedBlockingQueue<String>();
        String aServerURL = itsServer.getServerURL().substring(0, itsServer.getServerURL().length() - 1);
        new DICOMQueryRetrieve(DICOMQueryRetrieve.CFINDREQUEST, aServerURL, "ARCHIVE", null, thePatientName, thePatientID, null, null, null, null)
            .execute(new DICOMQueryRetrieveListener() {
                public void updateQueryStatus(String theStatus, QueryStatus theQueryStatus) {
                    if (theQueryStatus == QueryStatus.FINISHED) {
                        anEnd.add(theStatus);
                    }
                }

                public void studyRetrieved(DICOMQueryRetrieveStudySummary theStudy) {
                    aStudies.add(theStudy.getStudyInstanceUID());
                }
            });
        assertEquals("Finished", anEnd.poll(30, TimeUnit.SECONDS));
        return aStudies;
    }
}
