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
        BlockingQueue<PriorsResultsMessageHandler.PriorsLoadingStatus> anEnd = new LinkedBlockingQueue<PriorsResultsMessageHandler.PriorsLoadingStatus>();
        PriorsNotificationsObserver anObserver = new PriorsNotificationsObserver() {
            public void processErrorMessage(PriorsResultsMessageHandler.PriorsLoadingStatus theStatus, String theStudyUID, String theMessage) {
                anEnd.add(theStatus);
            }

            public void processStudyFound(Object theKey, StudyQueryResult theResult, String theMessage) {
                for (Study aStudy : theResult.getStudies()) {
                    aPriors.add(aStudy.getStudyinstanceuid());
                }
            }

            public void processCompleted(PriorsResultsMessageHandler.PriorsLoadingStatus theStatus, String theStudyUID, String theMessage) {
                anEnd.add(theStatus);
            }
        };
        // the CT row of DOE^JANE, as the worklist lists it
        Exam anExam = new Exam("1.2.826.0.1.3680043.2.1143.1001");
        anExam.setValue(Exam.Tag.PatientID, "MRN1001");
        anExam.setValue(Exam.Tag.IPID, "MAIN");
        new PriorsResultsMessageHandler(anObserver, itsServer.getServerURL()).getPriorsFromServer(new WorklistEntry(anExam, "radiologist", null, true));
        PriorsResultsMessageHandler.PriorsLoadingStatus aStatus = anEnd.poll(30, TimeUnit.SECONDS);
        assertNotNull(aStatus);
        assertEquals(PriorsResultsMessageHandler.PriorsLoadingStatus.COMPLETED, aStatus);
        assertEquals(Arrays.asList("1.2.826.0.1.3680043.2.1143.1002"), aPriors);
    }
}
