package com.torvodor.viewer.remote.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torvodor.util.AuthenticationUtils;
import com.torvodor.viewer.remote.server.ServerContext;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.pacs.services.MacroMgmtService;
import com.zennerel.pacs.services.PrivilegeDto;
import com.zennerel.pacs.services.TemplatedUserManagementService;
import com.zennerel.pacs.services.UserProfileManagementService;
import com.zennerel.xstream.PacsXStream;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Properties;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.pacs.StandInPacsServer;

/**
 * The calls of the viewer's start (log-in, then the services it reads its configuration
 * from), made through the viewer's own clients against the stand-in PACS server.
 */
public class StartServicesTest {

    private static StandInPacsServer itsServer;
    private static String itsServerURL;

    @BeforeClass
    public static void startServer() throws Exception {
        int aPort;
        try (ServerSocket aSocket = new ServerSocket(0)) {
            aPort = aSocket.getLocalPort();
        }
        itsServer = new StandInPacsServer(aPort);
        itsServer.start();
        itsServerURL = "http://localhost:" + aPort + "/";
        // the viewer's start installs a cookie manager that keeps the log-in cookie
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
    }

    @AfterClass
    public static void stopServer() {
        itsServer.stop();
    }

    @Test
    public void logInAcceptsOnlyTheUsersPassword() throws Exception {
        assertFalse(AuthenticationUtils.verifyCredentialsWithPassword(itsServerURL, "radiologist", "wrong"));
        assertTrue(AuthenticationUtils.verifyCredentialsWithPassword(itsServerURL, "radiologist", "radiologist1"));
    }

    @Test
    public void startReadsTheUsersConfigurationFromTheServices() throws Exception {
        assertTrue(AuthenticationUtils.verifyCredentialsWithPassword(itsServerURL, "radiologist", "radiologist1"));
        ServerContext aContext = new ServerContext(itsServerURL);

        ServerConfigurationServiceClient aConfiguration = new ServerConfigurationServiceClient(aContext);
        Properties aServerProperties = (Properties) new PacsXStream().fromXML(aConfiguration.getTorvodorServerProperties());
        assertEquals("true", aServerProperties.getProperty("Viewer.UseHeaderCache"));
        Properties aRules = (Properties) new PacsXStream().fromXML(aConfiguration.getServerPropertyFile("WorkflowRules.properties"));
        assertEquals("RAD,ER", aRules.getProperty("WorkflowsGroups"));
        assertEquals(com.torvodor.util.Version.LABEL, aConfiguration.getViewerVersionOnServer());

        ProviderServiceClient aProviders = new ProviderServiceClient(aContext);
        assertEquals("radiologist", aProviders.getClientInfo().getProperty("ClientID"));
        assertEquals(2, aProviders.getAllGroups().size());
        assertEquals("Radiologists", new AccessControlServiceClient(aContext).getGroupName("radiologist"));

        WebServiceProxyClient aProxyClient = new WebServiceProxyClient(aContext);
        TemplatedUserManagementService aUserManagement = aProxyClient.instantiateProxy(TemplatedUserManagementService.class, false);
        List<String> aPrivileges = new ArrayList<String>();
        for (PrivilegeDto aPrivilege : aUserManagement.getUserPrivileges("radiologist")) {
            aPrivileges.add(aPrivilege.getId());
        }
        assertTrue(aPrivileges.contains("vw.access.viewer"));
        assertTrue(aUserManagement.getSiteConfigurations(1).get(0).isFinal());
        assertEquals("0", aUserManagement.getUserPreferences("radiologist").get(0).getValue());
        // the viewer asks the cache with the server URL of its study locator, which has no trailing slash
        UserProfileManagementService aProfiles = WebServiceClientCache.getInstance().getUserProfileManagementService(itsServerURL.substring(0, itsServerURL.length() - 1));
        XMLGregorianCalendar aNow = DatatypeFactory.newInstance().newXMLGregorianCalendar(new GregorianCalendar());
        assertEquals("QC room", aProfiles.updateUserProperties("technologist", aNow, true, "qc-workstation").getMatchedReaderLocation().getName());
        assertTrue(aProxyClient.instantiateProxy(MacroMgmtService.class, false).getAllMacroList("radiologist").isEmpty());

        assertFalse(new IMUserDetailServiceClient(aContext).isIMGroupActive());
        assertEquals("Referring site", new CustomTagIntegrationServiceClient(aContext).getCustomTagConfigValues().get("CustomTag1"));
        assertEquals("MAIN", new RISIntegrationServiceClient(aContext).getLocation().get(0).getId());
        WorkflowStatusService aWorkflow = aProxyClient.instantiateProxy(WorkflowStatusService.class, true);
        assertEquals(4, aWorkflow.getAllWorkFlowStatusDimensionForceComment().size());
        assertEquals(3, aWorkflow.getAllStatusDimensionsNoStudy().getDimensions().get(0).getStatuses().size());
    }
}
