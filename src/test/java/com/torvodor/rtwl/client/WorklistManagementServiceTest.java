package com.torvodor.rtwl.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvodor.util.AuthenticationUtils;
import com.zennerel.worklist.definition.StatusDef;
import com.zennerel.worklist.definition.WorklistBlockLink;
import com.zennerel.worklist.definition.WorklistDefinition;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

import stubs.pacs.StandInServerRule;

/**
 * The worklist page's dictionary and list of worklists, and a worklist saved by the worklist
 * management screen, through the viewer's worklist client against the stand-in PACS server.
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
}
