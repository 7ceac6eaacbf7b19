package com.zennerel.workflow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torvodor.models.StudySynopsis;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.viewer.query.OpenStudyBasicMessageHandler;
import com.torvodor.viewer.remote.client.ExamServiceClient;
import com.torvodor.viewer.remote.client.OpenStudyDetails;
import com.torvodor.viewer.remote.client.PriorBuildingRequest;
import com.torvodor.viewer.remote.client.StudySummary;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.notifications.OpenStudyQueryResult;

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
 * Opening a study as WorkflowManager.openStudy does it: its summary comes back from
 * ExamServiceClient.openStudyBasic, its priors on the notification channel to the
 * OpenStudyBasicMessageHandler's observer.
 */
public class OpenStudyPriorsTest {

    @Rule
    public StandInServerRule itsServer = new StandInServerRule();

    @Test
    public void priorsComeBackForAStudyWithAPriorOnly() throws Exception {
        String aServerURL = itsServer.getServerURL();
        assertTrue(AuthenticationUtils.verifyCredentialsWithPassword(aServerURL, "radiologist", "radiologist1"));
        // DOE^JANE's CT has her MR (unverified) as a prior; SMITH^JOHN's chest X-ray has none
        assertEquals(Arrays.asList("other 1.2.826.0.1.3680043.2.1143.1002"), openStudy(aServerURL, "1.2.826.0.1.3680043.2.1143.1001", "MRN1001", "ACC2001"));
        assertEquals(Arrays.asList(), openStudy(aServerURL, "1.2.826.0.1.3680043.2.1143.1003", "MRN1002", "ACC2003"));
        // her MR has the CT, unread, in the unread list, which the viewer locks with the primary
        assertEquals(Arrays.asList("unread 1.2.826.0.1.3680043.2.1143.1001"), openStudy(aServerURL, "1.2.826.0.1.3680043.2.1143.1002", "MRN1001", "ACC2002"));
        // GREEN^MARY's mammography has her read one of the year before as a relevant prior, which the viewer stacks
        assertEquals(Arrays.asList("relevant 1.2.826.0.1.3680043.2.1143.1006"), openStudy(aServerURL, "1.2.826.0.1.3680043.2.1143.1005", "MRN1004", "ACC2005"));
    }

    /** A prior that the server lists both as unread relevant and as unread is kept as unread relevant (LaunchedExamContext.setupPriors). */
    @Test
    public void priorListedAsRelevantAndUnreadStaysRelevant() {
        StudySynopsis aPrior = new StudySynopsis();
        aPrior.setStudyInstanceUid("1.2.826.0.1.3680043.2.1143.1001");
        LaunchedExamContext aContext = new LaunchedExamContext(new LaunchableExam("1.2.826.0.1.3680043.2.1143.1002", null));
        aContext.setupPriors(new OpenStudyQueryResult() {
            public List<StudySynopsis> getUnreadRelevantStudies() {
                return Arrays.asList(aPrior);
            }

            public List<StudySynopsis> getUnreadStudies() {
                return Arrays.asList(aPrior);
            }
        });
        assertArrayEquals(new String[] {aPrior.getStudyInstanceUid()}, aContext.getPriorsIDList(LaunchedExamContext.PriorTypeRequest.UNREADRELEVANT));
        assertArrayEquals(new String[0], aContext.getPriorsIDList(LaunchedExamContext.PriorTypeRequest.UNREADNONRELEVANT));
    }

    /** @return the UIDs of the priors offered with the study, each after the name of its list. */
    private static List<String> openStudy(String theServerURL, String theStudyInstanceUID, String thePatientId, String theAccessionNumber) throws Exception {
        BlockingQueue<OpenStudyQueryResult> aResults = new LinkedBlockingQueue<OpenStudyQueryResult>();
        OpenStudyBasicMessageHandler aHandler = new OpenStudyBasicMessageHandler(new WorkflowManager.OpenStudyBasicResultObserver() {
            public void processErrorMessage(String theMessage) {
            }

            public void processResult(OpenStudyQueryResult theResult, String theMessageFromServer) {
                aResults.add(theResult);
            }
        }, theServerURL);
        aHandler.subscribe();
        PriorBuildingRequest aRequest = new PriorBuildingRequest();
        aRequest.setStudyInstanceUID(theStudyInstanceUID);
        aRequest.setPatientId(thePatientId);
        aRequest.setPtIdIssuer("MAIN");
        aRequest.setNotificationClientID(aHandler.getClientNotificationId());
        aRequest.setSubscriptionID(aHandler.getSubcribeId());
        ExamServiceClient aClient = WebServiceClientCache.getInstance().getExamServiceClient(theServerURL);
        List<Integer> aCodes = new ArrayList<Integer>();
        StudySummary aPrimary = aClient.openStudyBasic(aRequest, new OpenStudyDetails(), false, false, false, aCodes, new long[1]);
        assertEquals(theAccessionNumber, aPrimary.getAccessionNumber());
        assertEquals(Arrays.asList(0), aCodes);
        OpenStudyQueryResult aResult = aResults.poll(30, TimeUnit.SECONDS);
        assertNotNull(aResult);
        assertEquals(1, aResult.getResponseCode());
        List<String> aPriors = new ArrayList<String>();
        for (StudySynopsis aPrior : aResult.getOtherStudies()) {
            aPriors.add("other " + aPrior.getStudyInstanceUid());
        }
        for (StudySynopsis aPrior : aResult.getUnreadStudies()) {
            aPriors.add("unread " + aPrior.getStudyInstanceUid());
        }
        for (StudySynopsis aPrior : aResult.getOtherRelevantStudies()) {
            aPriors.add("relevant " + aPrior.getStudyInstanceUid());
        }
        return aPriors;
    }
}
