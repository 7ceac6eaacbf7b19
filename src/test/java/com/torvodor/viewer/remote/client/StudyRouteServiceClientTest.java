/*
 * Routes two UIDs to one destination through StudyRouteServiceClient and reads that destination's
 * queue status text. The test expects the queue to start with no new entries and to end with one
 * new entry and one failed entry.
 */
package com.torvodor.viewer.remote.client;

import static org.junit.Assert.assertTrue;

import com.torvodor.util.AuthenticationUtils;
import com.torvodor.viewer.remote.server.ServerContext;

import org.junit.Rule;
import org.junit.Test;

import stubs.pacs.StandInServerRule;

/** A study routed through the viewer's route client is queued for its destination and counted in its queue status. */
public class StudyRouteServiceClientTest {

    @Rule
    public StandInServerRule itsServer = new StandInServerRule();

    @Test
    public void aRoutedStudyIsQueuedForItsDestination() throws Exception {
        String aServerURL = itsServer.getServerURL();
        assertTrue(AuthenticationUtils.verifyCredentialsWithPassword(aServerURL, "radiologist", "radiologist1"));
        StudyRouteServiceClient aClient = new StudyRouteServiceClient(new ServerContext(aServerURL));
        assertTrue(aClient.getTargetList().containsKey("DICOM:WORKSTATION3"));
        String aTarget = "DICOM:WORKSTATION3";
        // The status text is passed as the assertion message, so a failure shows what the queue
        // reported.
        assertTrue(aClient.showQueueStatus(aTarget), aClient.showQueueStatus(aTarget).contains("New 0,"));
        aClient.route(aTarget, "1.2.826.0.1.3680043.2.1143.1002");
        // This second route is expected to end up counted under "Failed: 1" rather than "New".
        aClient.route(aTarget, "1.2.3.4.5");
        String aStatus = aClient.showQueueStatus(aTarget);
        assertTrue(aStatus, aStatus.contains("New 1,") && aStatus.contains("Failed: 1"));
    }
}
