package com.torvodor.rtwl.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torvodor.client.utilities.HttpMessage;
import com.torvodor.client.worklist.core.data.DisplayInfo;
import com.torvodor.client.worklist.core.data.WorklistEntry;
import com.torvodor.client.worklist.display.util.ColumnMap;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.viewer.customtag.CustomTagConfigurationManager;
import com.torvodor.viewer.service.ViewerApplication;
import com.zennerel.worklist.definition.DisplayColumn;
import com.zennerel.worklist.definition.StatusDef;
import com.zennerel.worklist.definition.WorklistBlockLink;
import com.zennerel.worklist.definition.WorklistDefinition;
import com.zennerel.xstream.PacsXStream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.UIManager;

import org.junit.Rule;
import org.junit.Test;

import stubs.pacs.StandInServerRule;

/**
 * The worklist page's dictionary and list of worklists, a worklist saved by the worklist
 * management screen and a custom tag column it adds, through the viewer's worklist client against
 * the stand-in PACS server.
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
    public void customTagColumnShowsItsNameAndTheStudysValue() throws Exception {
        String aServerURL = itsServer.getServerURL();
        assertTrue(AuthenticationUtils.verifyCredentialsWithPassword(aServerURL, "administrator", "administrator1"));
        ViewerApplication.setServerRootURL(aServerURL);
        PreferenceManager.getInstance().loadPreferences(aServerURL, "administrator");
        WorklistManagementService aService = new WorklistManagementService(aServerURL);
        // the worklist editor adds the custom tag's column ("Referring site", kept as CustomTag1)
        WorklistDefinition aWorklist = aService.getWorklist(1);
        List<DisplayColumn> aColumns = new ArrayList<DisplayColumn>(Arrays.asList(aWorklist.getColumns()));
        DisplayColumn aColumn = new DisplayColumn();
        aColumn.setName("CustomTag1");
        aColumns.add(aColumn);
        aWorklist.setColumns(aColumns.toArray(new DisplayColumn[0]));
        aService.saveWorklist(aWorklist);

        // the worklist page's UI defaults (WorklistLauncher.setUIDefaults) and custom tag names, as the viewer loads them
        PacsXStream anXStream = new PacsXStream();
        String aResource = HttpMessage.sendGETMessage(aServerURL + "servlet/com.torvodor.servlet.util.GetWorklistDisplayResource?version=V6").getData().trim();
        UIManager.getDefaults().putAll((Properties) anXStream.fromXML((String) anXStream.fromXML(aResource)));
        CustomTagConfigurationManager.getInstance().initializeCustomTagValues(aServerURL);
        WorklistDefinition aSaved = aService.getWorklist(1);
        ColumnMap aMap = ColumnMap.createColumnMap(new DisplayInfo(aSaved, aService), null, aServerURL);
        int anIndex = aMap.getColumnIndex("CustomTag1");
        assertEquals("Referring site", aMap.getColumnHeaderName(anIndex));

        // the worklist's rows as its subscription delivers them; the CT's cell reads the study's value
        BlockingQueue<WorklistEntry> anEntries = new LinkedBlockingQueue<WorklistEntry>();
        WorklistInstance.getInstance(aServerURL, "administrator", aSaved, aService.getBlock(aSaved.getBlocks()[0].getBlockID()),
                aService.getDictionary(), false, true).attachContentObserver(new WorklistInstance.ContentObserver() {
                    public void examChanged(WorklistEntry[][] theEntries, WorklistInstance theInstance) {
                        for (WorklistEntry[] aRow : theEntries) {
                            anEntries.addAll(Arrays.asList(aRow));
                        }
                    }

                    public void examRemoved(String theOrderID, WorklistInstance theInstance) {
                    }

                    public void showExtendedSearchStatus(String theStatus) {
                    }
                }, false);
        WorklistEntry anEntry;
        do {
            anEntry = anEntries.poll(30, TimeUnit.SECONDS);
            assertNotNull(anEntry);
        } while (!"ACC2001".equals(anEntry.getAccessionNumber()));
        assertEquals("North clinic", WorklistEntry.class.getMethod(aMap.getDisplayMethodName(anIndex)).invoke(anEntry));
    }
}
