package com.torvodor.rtwl.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torvodor.client.worklist.core.data.WorklistEntry;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.viewer.remote.client.WorklistLinkHistory;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.worklist.definition.StatusDef;
import com.zennerel.worklist.definition.WorklistBlockLink;
import com.zennerel.worklist.definition.WorklistDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;

import stubs.pacs.StandInServerRule;

/**
 * The worklist page's dictionary and list of worklists, a worklist saved by the worklist
 * management screen, and studies associated with a worklist and removed from it, through the
 * viewer's worklist client against the stand-in PACS server.
 */
public class WorklistManagementServiceTest {

    @Rule
    public StandInServerRule itsServer = new StandInServerRule();

    @Test
    public void savedWorklistIsListedWithThoseOfTheServer() throws Exception {
        String aServerURL = itsServer.getServerURL();
        assertTrue(AuthenticationUtils.verifyCredentialsWithPassword(aServerURL, "radiologist", "radiologist1"));
        WorklistManagementService aService = new WorklistManagementService(aServerURL);
        List<String> aStatusNames = new ArrayList<String>();
        for (StatusDef aStatus : aService.getDictionary().getStatuses()) {
            aStatusNames.add(aStatus.getName());
        }
        assertTrue(aStatusNames.contains("Unread"));
        assertEquals("Unread", aService.getStatusDisplayName("UR"));

        WorklistDefinition aWorklist = new WorklistDefinition();
        aWorklist.setName("My CT");
        aWorklist.setWorklistType(WorklistDefinition.Type.Worklist);
        aWorklist.setEnabled(true);
        aWorklist.setBlocks(aService.getWorklist(1).getBlocks());
        aService.saveWorklist(aWorklist);

        List<String> aNames = new ArrayList<String>();
        for (WorklistDefinition aSummary : aService.getWorklistsSummary(WorklistDefinition.Type.Worklist, true, true)) {
            aNames.add(aSummary.getName());
        }
        assertEquals("[CT and MR, My CT, Unread]", aNames.toString());
        WorklistBlockLink aLink = aService.getWorklist(aWorklist.getId()).getBlocks()[0];
        assertEquals("CT and MR", aService.getBlock(aLink.getBlockID()).getName());
    }

    @Test
    public void associatedStudiesAreListedInTheWorklistUntilRemoved() throws Exception {
        String aServerURL = itsServer.getServerURL();
        assertTrue(AuthenticationUtils.verifyCredentialsWithPassword(aServerURL, "radiologist", "radiologist1"));
        PreferenceManager.getInstance().loadPreferences(aServerURL, "radiologist");
        WorklistManagementService aService = new WorklistManagementService(aServerURL);
        // the chest X-ray (by its study) and the bone scan (by its accession) are neither CT nor MR
        assertTrue(aService.associateStudy(1, "MRN1002", "MAIN", "SMITH^JOHN", "ACC2003", "S", "follow-up", "CT and MR", "CT and MR",
            "1.2.826.0.1.3680043.2.1143.1003", "radiologist").contains("Successful"));
        assertTrue(aService.associateStudy(1, "MRN1003", "MAIN", null, "ACC2004", "A", null, null, null, null, "radiologist").contains("Successful"));
        assertFalse(aService.associateStudy(99, "MRN1003", "MAIN", null, "ACC2004", "A", null, null, null, null, "radiologist").contains("Successful"));

        WorklistDefinition aWorklist = aService.getWorklist(1);
        WorklistInstance aListing = WorklistInstance.getInstance(aServerURL, "radiologist", aWorklist,
            aService.getBlock(aWorklist.getBlocks()[0].getBlockID()), aService.getDictionary(), false, true);
        aListing.attachContentObserver(new WorklistInstance.ContentObserver() {
            public void examChanged(WorklistEntry[][] theEntries, WorklistInstance theInstance) {
            }

            public void examRemoved(String theOrderID, WorklistInstance theInstance) {
            }

            public void showExtendedSearchStatus(String theStatus) {
            }
        }, false);
        assertEquals("[1001, 1002, 1003, 1004]", listed(aListing, 4));

        assertTrue(aService.removeStudy(1, "MRN1003", "MAIN", null, "ACC2004", "A", null, null, null, null, "radiologist").contains("Successful"));
        assertEquals("[1001, 1002, 1003]", listed(aListing, 3));
        List<WorklistLinkHistory> anEvents = WebServiceClientCache.getInstance().getWorklistServiceClient(aServerURL)
            .getLatestAssignRemoveEvents("MRN1003", "MAIN", "ACC2004", "A");
        assertEquals(1, anEvents.size());
        assertEquals("RemoveOrder CT and MR", anEvents.get(0).getEventType() + " " + anEvents.get(0).getWorklistName());
    }

    /** @return the last part of the UIDs of the worklist's studies, once it lists theCount (or after 20 s). */
    private static String listed(WorklistInstance theListing, int theCount) throws InterruptedException {
        Set<String> aStudies = new TreeSet<String>();
        for (int aTry = 0; aTry < 100 && aStudies.size() != theCount; aTry++) {
            Thread.sleep(200);
            aStudies.clear();
            for (String aKey : theListing.getEntriesByExamKey().keySet()) {
                aStudies.add(aKey.substring(aKey.lastIndexOf('.') + 1));
            }
        }
        return aStudies.toString();
    }
}
