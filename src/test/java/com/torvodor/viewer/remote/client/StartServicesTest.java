package com.torvodor.viewer.remote.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torvodor.models.Study;
import com.torvodor.study.query.patient.ServerPatientInfoQuery;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.viewer.remote.server.ServerContext;
import com.torvodor.viewer.synth.osc.ui.MultivariantSearchCriteria;
import com.torvodor.viewer.synth.osc.ui.OSCQueryPageSearchPanel.DateRange;
import com.torvodor.viewer.synth.osc.ui.OSCQueryPageSearchPanel.DateRangeType;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.pacs.services.MacroMgmtService;
import com.zennerel.pacs.services.PrivilegeDto;
import com.zennerel.pacs.services.TemplatedUserManagementService;
import com.zennerel.notifications.StudyQueryResult;
import com.zennerel.pacs.services.UserProfileManagementService;
import com.zennerel.xstream.PacsXStream;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.pacs.StandInPacsServer;

/**
 * The calls of the viewer's start (log-in, then the services it reads its configuration
 * from) and of its study search, made through the viewer's own clients against the stand-in
 * PACS server.
 */
public class StartServicesTest {

    /**
     * Static because the server is started once in startServer and shared by every test in the
     * class until stopServer.
     */
    private static StandInPacsServer itsServer;
    private static String itsServerURL;

    @BeforeClass
    public static void startServer() throws Exception {
        // Binding a socket to port 0 makes the system pick a free port, whose number is kept once
        // the socket closes.
        int aPort;
        try (ServerSocket aSocket = new ServerSocket(0)) {
            aPort = aSocket.getLocalPort();
        }
        itsServer = new StandInPacsServer(aPort);
        itsServer.start();
        // The URL ends with a slash; where the viewer uses the URL without one, the test strips
        // it.
        itsServerURL = "http://localhost:" + aPort + "/";
        // the viewer's start installs a cookie manager that keeps the log-in cookie
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
    }

    @AfterClass
    public static void stopServer() {
        // Stops the server shared by all the tests once they have run.
        itsServer.stop();
    }

    @Test
    public void logInAcceptsOnlyTheUsersPassword() throws Exception {
        // The wrong password is tried first, so a session left by an earlier check cannot make the
        // rejection pass.
        assertFalse(AuthenticationUtils.verifyCredentialsWithPassword(itsServerURL, "radiologist", "wrong"));
        assertTrue(AuthenticationUtils.verifyCredentialsWithPassword(itsServerURL, "radiologist", "radiologist1"));
    }

    @Test
    public void startReadsTheUsersConfigurationFromTheServices() throws Exception {
        assertTrue(AuthenticationUtils.verifyCredentialsWithPassword(itsServerURL, "radiologist", "radiologist1"));
        // One context is shared by the configuration, provider and proxy clients below.
        ServerContext aContext = new ServerContext(itsServerURL);

        ServerConfigurationServiceClient aConfiguration = new ServerConfigurationServiceClient(aContext);
        // The properties arrive as XStream XML and are turned back into a Properties object before
        // reading.
        Properties aServerProperties = (Properties) new PacsXStream().fromXML(aConfiguration.getTorvodorServerProperties());
        assertEquals("true", aServerProperties.getProperty("Viewer.UseHeaderCache"));
        Properties aRules = (Properties) new PacsXStream().fromXML(aConfiguration.getServerPropertyFile("WorkflowRules.properties"));
        assertEquals("RAD,ER", aRules.getProperty("WorkflowsGroups"));
        // The server must report the same version label as the client classes on the test's
        // classpath.
        assertEquals(com.torvodor.util.Version.LABEL, aConfiguration.getViewerVersionOnServer());

        ProviderServiceClient aProviders = new ProviderServiceClient(aContext);
        assertEquals("radiologist", aProviders.getClientInfo().getProperty("ClientID"));
        assertEquals(3, aProviders.getAllGroups().size());
        assertEquals("Radiologists", new AccessControlServiceClient(aContext).getGroupName("radiologist"));

        WebServiceProxyClient aProxyClient = new WebServiceProxyClient(aContext);
        TemplatedUserManagementService aUserManagement = aProxyClient.instantiateProxy(TemplatedUserManagementService.class, false);
        List<String> aPrivileges = new ArrayList<String>();
        for (PrivilegeDto aPrivilege : aUserManagement.getUserPrivileges("radiologist")) {
            aPrivileges.add(aPrivilege.getId());
        }
        assertTrue(aPrivileges.contains("vw.access.viewer"));
        // The first entry of site configuration 1 must be marked final.
        assertTrue(aUserManagement.getSiteConfigurations(1).get(0).isFinal());
        assertEquals("0", aUserManagement.getUserPreferences("radiologist").get(0).getValue());
        // the viewer asks the cache with the server URL of its study locator, which has no trailing slash
        UserProfileManagementService aProfiles = WebServiceClientCache.getInstance().getUserProfileManagementService(itsServerURL.substring(0, itsServerURL.length() - 1));
        // The current time, as an XMLGregorianCalendar, goes with the update of the technologist's
        // properties.
        XMLGregorianCalendar aNow = DatatypeFactory.newInstance().newXMLGregorianCalendar(new GregorianCalendar());
        // The server picks the reader location from the workstation name "qc-workstation".
        com.zennerel.pacs.services.ReaderLocation aLocation = aProfiles.updateUserProperties("technologist", aNow, true, "qc-workstation").getMatchedReaderLocation();
        // Joining location and facility names checks both in one assertion: "QC room" at "Main
        // Hospital".
        assertEquals("QC room of Main Hospital", aLocation.getName() + " of " + aLocation.getFacility().getName());
        assertEquals("RIS Only", aProxyClient.instantiateProxy(MacroMgmtService.class, false).getAllMacroList("radiologist").get(0).getMacroName());

        assertTrue(new IMUserDetailServiceClient(aContext).isIMGroupActive());
        assertEquals("Referring site", new CustomTagIntegrationServiceClient(aContext).getCustomTagConfigValues().get("CustomTag1"));
        assertEquals("MAIN", new RISIntegrationServiceClient(aContext).getLocation().get(0).getId());
        WorkflowStatusService aWorkflow = aProxyClient.instantiateProxy(WorkflowStatusService.class, true);
        assertEquals(19, aWorkflow.getAllWorkFlowStatusDimensionForceComment().size());
        assertEquals(4, aWorkflow.getAllStatusDimensionsNoStudy().getDimensions().get(0).getStatuses().size());
    }

    @Test
    public void studySearchListsOnlyTheStudiesThatMeetTheCriteria() throws Exception {
        assertTrue(AuthenticationUtils.verifyCredentialsWithPassword(itsServerURL, "radiologist", "radiologist1"));
        // as the query page's search thread asks: a name, and a custom date range that leaves out the patient's other study
        MultivariantSearchCriteria aCriteria = new MultivariantSearchCriteria(MultivariantSearchCriteria.SearchType.STUDYCRITERIA);
        // Lower-case "doe" is expected to find the patient DOE^JANE's study, since ACC2001 is the
        // single result checked below.
        aCriteria.setPatientName("doe");
        aCriteria.setDateRange(new DateRange("Custom", DateRangeType.CUSTOM, "Custom"));
        aCriteria.setStartDate("01-Nov-2025");
        aCriteria.setEndDate("30-Nov-2025");
        BlockingQueue<StudyQueryResult> aResults = new LinkedBlockingQueue<StudyQueryResult>();
        // The handler runs on the query's thread; the queue passes its result to the test thread,
        // which waits in poll.
        new ServerPatientInfoQuery(itsServerURL, null, aCriteria, false).executeAsync(new ServerPatientInfoQuery.AsyncResultHandler() {
            @Override
            public boolean handleResult(ServerPatientInfoQuery theQuery, StudyQueryResult theResult) {
                aResults.add(theResult);
                return false;
            }

            @Override
            public String getIdentifier() {
                return "Query";
            }
        });
        // Waits at most 30 seconds for the single result the handler queues.
        StudyQueryResult aResult = aResults.poll(30, TimeUnit.SECONDS);
        // A response code of 1 is expected for this successful search.
        assertEquals(1, aResult.getResponseCode());
        List<String> anAccessions = new ArrayList<String>();
        for (Study aStudy : aResult.getStudies()) {
            anAccessions.add(aStudy.getAccessionnumber());
        }
        assertEquals(Arrays.asList("ACC2001"), anAccessions);
        // the results table asks for the comments and jailed images of each study found
        ExamIdentifier anExam = new ExamIdentifier();
        // The UID of the only study found identifies the exam whose comments and jailed images are
        // asked for.
        anExam.setStudyInstanceUid(aResult.getStudies()[0].getStudyinstanceuid());
        HashSet<String> aJailed = new HashSet<String>();
        // The map and the set are filled by the call, so an empty set after it means the study has
        // no jailed images.
        new StudyCommentServiceClient(new ServerContext(itsServerURL)).getLatestCommentsAndJailedImageStudies(Arrays.asList(anExam), new HashMap<String, SharedComment>(), aJailed);
        assertTrue(aJailed.isEmpty());
    }
}
