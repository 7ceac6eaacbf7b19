package com.torvodor.viewer.synth.osc.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torvodor.client.worklist.core.util.AvailabilityStatusManager;
import com.torvodor.models.Study;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.query.patient.ServerPatientInfoQuery;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.osc.ui.MultivariantSearchCriteria;
import com.zennerel.notifications.StudyQueryResult;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;

import stubs.pacs.StandInServerRule;

/**
 * A study found by a search, as the Query Search rows hold it, keeps its image counts for the
 * Patient Record, which opens a prior only when it has viewable images.
 */
public class SearchRowAvailabilityTest {

    @Rule
    public StandInServerRule itsServer = new StandInServerRule();

    @Test
    public void aSearchRowKeepsTheViewableImageCount() throws Exception {
        String aServerURL = itsServer.getServerURL();
        assertTrue(AuthenticationUtils.verifyCredentialsWithPassword(aServerURL, "radiologist", "radiologist1"));
        ViewerApplication.setServerRootURL(aServerURL);
        PreferenceManager.getInstance().loadPreferences(aServerURL, "radiologist");
        MultivariantSearchCriteria aCriteria = new MultivariantSearchCriteria(MultivariantSearchCriteria.SearchType.STUDYCRITERIA);
        aCriteria.setPatientName("DOE*");
        StudyQueryResult aResult = search(aServerURL, aCriteria);
        for (Study aStudy : aResult.getStudies()) {
            new ServerStudySummary(aStudy);
        }
        // DOE^JANE's MR, her CT's prior, has 180 viewable images
        assertEquals(180, AvailabilityStatusManager.getAvailableViewableImages("1.2.826.0.1.3680043.2.1143.1002"));
    }

    /** @return the result of a Query Search on the server, as the query's notification brings it. */
    static StudyQueryResult search(String theServerURL, MultivariantSearchCriteria theCriteria) throws Exception {
        BlockingQueue<StudyQueryResult> aResults = new LinkedBlockingQueue<StudyQueryResult>();
        new ServerPatientInfoQuery(theServerURL, null, theCriteria, false).executeAsync(new ServerPatientInfoQuery.AsyncResultHandler() {
            public boolean handleResult(ServerPatientInfoQuery theQuery, StudyQueryResult theResult) {
                return aResults.add(theResult);
            }

            public String getIdentifier() {
                return "Query";
            }
        });
        StudyQueryResult aResult = aResults.poll(30, TimeUnit.SECONDS);
        assertNotNull(aResult);
        return aResult;
    }
}
