package com.torvodor.rtwl.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torvodor.client.utilities.CustomUILabels;
import com.torvodor.client.utilities.HttpMessage;
import com.torvodor.client.worklist.core.data.DisplayInfo;
import com.torvodor.client.worklist.core.data.WorklistEntry;
import com.torvodor.client.worklist.display.RealTimeStudyListPanel;
import com.torvodor.client.worklist.display.util.ColumnMap;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.viewer.customtag.CustomTagConfigurationManager;
import com.torvodor.viewer.remote.client.WorklistLinkHistory;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.pacs.services.AssignmentExamIDDto;
import com.zennerel.pacs.services.AssignmentService;
import com.zennerel.worklist.definition.DisplayColumn;
import com.zennerel.worklist.definition.StatusDef;
import com.zennerel.worklist.definition.WorklistBlockDefinition;
import com.zennerel.worklist.definition.WorklistBlockLink;
import com.zennerel.worklist.definition.WorklistDefinition;
import com.zennerel.xstream.PacsXStream;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.UIManager;

import org.junit.ClassRule;
import org.junit.Test;

import stubs.pacs.StandInServerRule;

/**
 * The worklist page's dictionary and list of worklists, a worklist saved by the worklist
 * management screen and a custom tag column it adds, the Custom Search's default columns (and the header edit's and default
 * sort's columns among them), studies associated with a worklist and
 * removed from it, a block's exams unassigned and reassigned, and the count of a worklist of two blocks (and its
 * copy for a second panel), through the viewer's worklist client against the stand-in PACS server.
 */
public class WorklistManagementServiceTest {

    /**
     * One server for the class: the viewer's worklist subscriptions share one dispatcher, registered with the
     * notification channel of the first server they subscribe to (WorklistSubscription.subscribe).
     */
    @ClassRule
    public static StandInServerRule itsServer = new StandInServerRule();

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

        // the worklist page's UI defaults and custom tag names, as the viewer loads them
        loadDisplayResource(aServerURL);
        CustomTagConfigurationManager.getInstance().initializeCustomTagValues(aServerURL);
        WorklistDefinition aSaved = aService.getWorklist(1);
        ColumnMap aMap = ColumnMap.createColumnMap(new DisplayInfo(aSaved, aService), null, aServerURL);
        int anIndex = aMap.getColumnIndex("CustomTag1");
        assertEquals("Referring site", aMap.getColumnHeaderName(anIndex));

        // the worklist's rows as its subscription delivers them; the CT's cell reads the study's value
        listing(aServerURL, "administrator", aService, aSaved);
        WorklistEntry anEntry;
        do {
            anEntry = itsEntries.poll(30, TimeUnit.SECONDS);
            assertNotNull(anEntry);
        } while (!"ACC2001".equals(anEntry.getAccessionNumber()));
        assertEquals("North clinic", WorklistEntry.class.getMethod(aMap.getDisplayMethodName(anIndex)).invoke(anEntry));
    }

    @Test
    public void customSearchColumnsHaveTheirHeadersAndTheStudysValues() throws Exception {
        String aServerURL = itsServer.getServerURL();
        itsServer.startViewerAs("radiologist", "radiologist1");
        loadDisplayResource(aServerURL);
        CustomUILabels.init(new URL(aServerURL));
        WorklistManagementService aService = new WorklistManagementService(aServerURL);
        ColumnMap aMap = customSearchColumnMap(aServerURL, aService);
        // ColumnHeaders makes a header only for a column with a header name
        List<String> aHeaders = new ArrayList<String>();
        for (int anIndex = 0; anIndex < aMap.size(); anIndex++) {
            aHeaders.add(aMap.getColumnHeaderName(anIndex));
        }
        assertEquals("[Diagnostic, Patient Name, Date Of Birth, Age / Sex, MRN, Date, Referring Physician, Study Description, Modality, "
            + "Institution Name, Priors, Images, IPID]", aHeaders.toString());

        listing(aServerURL, "radiologist", aService, aService.getWorklist(1));
        WorklistEntry anEntry;
        do {
            anEntry = itsEntries.poll(30, TimeUnit.SECONDS);
            assertNotNull(anEntry);
        } while (!"ACC2001".equals(anEntry.getAccessionNumber()));
        List<Object> aValues = new ArrayList<Object>();
        for (String aHeader : Arrays.asList("Date Of Birth", "Age / Sex", "Referring Physician", "Institution Name", "Priors", "IPID")) {
            aValues.add(WorklistEntry.class.getMethod(aMap.getDisplayMethodName(aHeaders.indexOf(aHeader))).invoke(anEntry));
        }
        assertEquals("[14-Mar-1970, 55Y F, HOUSE, GREGORY, Main building, 1, MAIN]", aValues.toString());
    }

    @Test
    public void headerEditMapsEachCustomSearchHeaderBackAndAListWithoutSortFindsTheDefaultColumn() throws Exception {
        String aServerURL = itsServer.getServerURL();
        itsServer.startViewerAs("radiologist", "radiologist1");
        loadDisplayResource(aServerURL);
        WorklistManagementService aService = new WorklistManagementService(aServerURL);
        ColumnMap aMap = customSearchColumnMap(aServerURL, aService);
        // the header edit's Apply maps each header back to its column through the server's list of columns
        // (ColumnHeaders.loadDefaultAvailableColumns, to which it adds the status dimensions such as Diagnostic)
        List<String> anAllColumns = new ArrayList<String>();
        for (String aName : PreferenceManager.getInstance().getServerConfiguration()
                .getTorvodorServerProperty("Torvodor.RealTimeStudyList.AllColumns", "").split(",")) {
            anAllColumns.add(aName.trim());
        }
        for (int anIndex = 0; anIndex < aMap.size(); anIndex++) {
            assertTrue(aMap.getName(anIndex), aMap.isStatusColumn(anIndex) || anAllColumns.contains(aMap.getName(anIndex).trim()));
        }
        // a list relaunched without a sort column sorts by the display resource's default column (WorklistDisplay.init)
        assertEquals("Date", aMap.getColumnHeaderName(aMap.getColumnIndex(UIManager.getDefaults().getString("WD.defaultsortMethodName.worklist"))));
        assertEquals("Patient Name",
            aMap.getColumnHeaderName(aMap.getColumnIndex(UIManager.getDefaults().getString("WD.defaultsortMethodName.patientlist"))));
    }

    /** @return the column map of the Custom Search result (Quick Filters): the RealTime Study List's default columns. */
    private static ColumnMap customSearchColumnMap(String theServerURL, WorklistManagementService theService) throws Exception {
        WorklistDefinition aSearch = theService.getWorklist(1);
        aSearch.setColumns(RealTimeStudyListPanel.getDefaultQWLDisplayColumns().toArray(new DisplayColumn[0]));
        return ColumnMap.createColumnMap(new DisplayInfo(aSearch, theService), null, theServerURL);
    }

    /** The worklist page's UI defaults, as WorklistLauncher.setUIDefaults loads them. */
    private static void loadDisplayResource(String theServerURL) throws Exception {
        PacsXStream anXStream = new PacsXStream();
        String aResource = HttpMessage.sendGETMessage(theServerURL + "servlet/com.torvodor.servlet.util.GetWorklistDisplayResource?version=V6").getData().trim();
        UIManager.getDefaults().putAll((Properties) anXStream.fromXML((String) anXStream.fromXML(aResource)));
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

        WorklistInstance aListing = listing(aServerURL, "radiologist", aService, aService.getWorklist(1));
        assertEquals("[1001, 1002, 1003, 1004]", listed(aListing, 4));

        assertTrue(aService.removeStudy(1, "MRN1003", "MAIN", null, "ACC2004", "A", null, null, null, null, "radiologist").contains("Successful"));
        assertEquals("[1001, 1002, 1003]", listed(aListing, 3));
        List<WorklistLinkHistory> anEvents = WebServiceClientCache.getInstance().getWorklistServiceClient(aServerURL)
            .getLatestAssignRemoveEvents("MRN1003", "MAIN", "ACC2004", "A");
        assertEquals(1, anEvents.size());
        assertEquals("RemoveOrder CT and MR", anEvents.get(0).getEventType() + " " + anEvents.get(0).getWorklistName());
    }

    @Test
    public void unassignAndReassignOfTheBlockChangeItsExamsAssignment() throws Exception {
        String aServerURL = itsServer.getServerURL();
        assertTrue(AuthenticationUtils.verifyCredentialsWithPassword(aServerURL, "administrator", "administrator1"));
        PreferenceManager.getInstance().loadPreferences(aServerURL, "administrator");
        WorklistManagementService aService = new WorklistManagementService(aServerURL);
        WorklistInstance aListing = listing(aServerURL, "administrator", aService, aService.getWorklist(1));
        assertEquals("AS", assignment(aListing, "AS"));
        // the block's exams, as WorklistBlockPanel sends them
        List<AssignmentExamIDDto> anExams = new ArrayList<AssignmentExamIDDto>();
        for (WorklistEntry anEntry : aListing.getEntriesByExamKey().values()) {
            AssignmentExamIDDto anExam = new AssignmentExamIDDto();
            anExam.setStudyInstanceUID(anEntry.getStudyInstanceUID());
            anExam.setPatientID(anEntry.getPatientID());
            anExam.setIpid(anEntry.getPtIDIssuer());
            anExam.setAccessionNumber(anEntry.getAccessionNumber());
            anExams.add(anExam);
        }
        AssignmentService anAssignment = WebServiceClientCache.getInstance().getAssignmentService(aServerURL);
        anAssignment.unassignExams(anExams);
        assertEquals("", assignment(aListing, ""));
        anAssignment.reassignExams(anExams);
        assertEquals("AS", assignment(aListing, "AS"));
    }

    @Test
    public void countOfAWorklistOfTwoBlocksKeepsTheMoreRecordsOfTheBlockOverItsLimitAndACopyOfItCounts() throws Exception {
        String aServerURL = itsServer.getServerURL();
        itsServer.startViewerAs("radiologist", "radiologist1");
        WorklistManagementService aService = new WorklistManagementService(aServerURL);
        // the CT and MR block, listing at most one exam, is the main block; the Unread block, within its limit, the other
        WorklistDefinition aWorklist = aService.getWorklist(1);
        Map<Integer, WorklistBlockDefinition> aBlocks = new HashMap<Integer, WorklistBlockDefinition>();
        for (int anID : new int[] {1, 2}) {
            aBlocks.put(anID, aService.getBlock(anID));
        }
        aBlocks.get(1).setMaxExams(1);
        WorklistBlockLink aMain = aWorklist.getBlocks()[0];
        WorklistBlockLink anOther = new WorklistBlockLink();
        anOther.setBlockID(2);
        aWorklist.setBlocks(new WorklistBlockLink[] {aMain, anOther});

        // the worklist tree's count, as RealTimeStudyListPanel subscribes it
        BlockingQueue<Boolean> aMore = new LinkedBlockingQueue<Boolean>();
        WorklistCountAggregator aCount = new WorklistCountAggregator(aWorklist, aService, "radiologist");
        aCount.subscribe((theCount, hasMoreRecords, theID) -> aMore.add(theCount >= 0 && hasMoreRecords), aBlocks);
        moreRecords(aMore);
        // the Unread block, within its limit, reports its count again
        aMore.clear();
        WorklistInstance.getInstance(aCount.getInstanceBlockMapCopy().get(2)).attachCountObserver(aCount);
        moreRecords(aMore);

        // a second panel takes its owner's count
        BlockingQueue<Boolean> aCopied = new LinkedBlockingQueue<Boolean>();
        new WorklistCountAggregator(aCount, aService, "radiologist", (theCount, hasMoreRecords, theID) -> aCopied.add(theCount >= 0 && hasMoreRecords));
        assertEquals(Boolean.TRUE, aCopied.poll(30, TimeUnit.SECONDS));
    }

    /** Waits (30 s at most for each count) for a count that has more records than listed. */
    private static void moreRecords(BlockingQueue<Boolean> theCounts) throws InterruptedException {
        Boolean aMore;
        do {
            aMore = theCounts.poll(30, TimeUnit.SECONDS);
            assertNotNull(aMore);
        } while (!aMore);
    }

    /** @return the CT's status in the Assignment dimension (7) of the listing, once it is theExpected (or after 20 s). */
    private static String assignment(WorklistInstance theListing, String theExpected) throws InterruptedException {
        String aStatus = null;
        for (int aTry = 0; aTry < 100 && !theExpected.equals(aStatus); aTry++) {
            Thread.sleep(200);
            for (WorklistEntry anEntry : theListing.getEntriesByExamKey().values()) {
                if ("ACC2001".equals(anEntry.getAccessionNumber())) {
                    aStatus = anEntry.getStatusByDimId(7);
                }
            }
        }
        return aStatus;
    }

    private final BlockingQueue<WorklistEntry> itsEntries = new LinkedBlockingQueue<WorklistEntry>();
    private final WorklistInstance.ContentObserver itsObserver = new WorklistInstance.ContentObserver() {
        public void examChanged(WorklistEntry[][] theEntries, WorklistInstance theInstance) {
            for (WorklistEntry[] aRow : theEntries) {
                itsEntries.addAll(Arrays.asList(aRow));
            }
        }

        public void examRemoved(String theOrderID, WorklistInstance theInstance) {
        }

        public void showExtendedSearchStatus(String theStatus) {
        }
    };

    /** Subscribes to the worklist's listing as the worklist page does; its rows come to itsEntries. */
    private WorklistInstance listing(String theServerURL, String theUser, WorklistManagementService theService,
            WorklistDefinition theWorklist) {
        WorklistInstance aListing = WorklistInstance.getInstance(theServerURL, theUser, theWorklist,
            theService.getBlock(theWorklist.getBlocks()[0].getBlockID()), theService.getDictionary(), false, true);
        aListing.attachContentObserver(itsObserver, false);
        return aListing;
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
