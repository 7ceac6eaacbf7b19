package com.torvodor.viewer.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.torvodor.client.worklist.core.data.WorklistEntry;
import com.torvodor.models.Study;
import com.torvodor.worklist.data.Exam;
import com.zennerel.notifications.StudyQueryResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;

import stubs.pacs.StandInServerRule;

/**
 * A worklist row's Add Priors as the worklist's TableView asks for it: the priors of the row's
 * study come on the notification channel to the observer, and the query completes.
 */
public class AddPriorsTest {

    @Rule
    public StandInServerRule itsServer = new StandInServerRule();

    @Test
    public void theCTsPriorIsThePatientsMR() throws Exception {
        itsServer.startViewerAs("radiologist", "radiologist1");
        List<String> aPriors = new ArrayList<String>();
        for (Study aPrior : priors(itsServer.getServerURL(), "1.2.826.0.1.3680043.2.1143.1001", "MRN1001")) {
            aPriors.add(aPrior.getStudyinstanceuid());
        }
        assertEquals(Arrays.asList("1.2.826.0.1.3680043.2.1143.1002"), aPriors);
    }

    /**
     * @return the priors that Add Priors finds for the row of the study of the patient (issuer MAIN), as the worklist
     *         lists it, once the query completed.
     */
    static List<Study> priors(String theServerURL, String theStudyInstanceUID, String thePatientId) throws Exception {
        List<Study> aPriors = new ArrayList<Study>();
        BlockingQueue<PriorsResultsMessageHandler.PriorsLoadingStatus> anEnd = new LinkedBlockingQueue<PriorsResultsMessageHandler.PriorsLoadingStatus>();
        PriorsNotificationsObserver anObserver = new PriorsNotificationsObserver() {
            public void processErrorMessage(PriorsResultsMessageHandler.PriorsLoadingStatus theStatus, String theStudyUID, String theMessage) {
                anEnd.add(theStatus);
            }

            public void processStudyFound(Object theKey, StudyQueryResult theResult, String theMessage) {
                aPriors.addAll(Arrays.asList(theResult.getStudies()));
            }

            public void processCompleted(PriorsResultsMessageHandler.PriorsLoadingStatus theStatus, String theStudyUID, String theMessage) {
                anEnd.add(theStatus);
            }
        };
        Exam anExam = new Exam(theStudyInstanceUID);
        anExam.setValue(Exam.Tag.PatientID, thePatientId);
        anExam.setValue(Exam.Tag.IPID, "MAIN");
        new PriorsResultsMessageHandler(anObserver, theServerURL).getPriorsFromServer(new WorklistEntry(anExam, "radiologist", null, true));
        PriorsResultsMessageHandler.PriorsLoadingStatus aStatus = anEnd.poll(30, TimeUnit.SECONDS);
        assertNotNull(aStatus);
        assertEquals(PriorsResultsMessageHandler.PriorsLoadingStatus.COMPLETED, aStatus);
        return aPriors;
    }
}
