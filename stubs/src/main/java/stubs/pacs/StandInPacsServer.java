/*
 * Stand-in for the PACS server, which can't be had here: a small server on this machine that
 * answers what the viewer's start, its study search and the opening of a study call. It publishes,
 * with CXF, the services of the project's own interfaces (<root>/torvodor-viewer-ws/<Service> and <root>/cxf/<Service>),
 * called operations only (one class a service, StandIn<Service>), and the servlets of the log-in, the domain list, the
 * custom UI labels, the shim configuration, the study query and availability (StandInStudyQuery), the
 * PDE history (StandInPDE), the worklist servlets (StandInWorklistsManagement, StandInWorklistAssociation), the
 * notification channel (StandInNotifications), the study info and instance files of the studies
 * (StandInStudyFiles) and the InsertFile and QueryInsertFileQueue servlets that store an object with its study (StandInInsertFile); it answers from the data files under stubs/pacs/ on the class path
 * (StandInData). Start: java stubs.pacs.StandInPacsServer [port].
 */
package stubs.pacs;

import com.torvodor.viewer.remote.client.AbpMapService;
import com.torvodor.viewer.remote.client.ConversionV5ToV6Service;
import com.torvodor.viewer.remote.client.CredentialService;
import com.torvodor.viewer.remote.client.CustomTagIntegrationService;
import com.torvodor.viewer.remote.client.DICOMPrintService;
import com.torvodor.viewer.remote.client.ExamService;
import com.torvodor.viewer.remote.client.FusionService;
import com.torvodor.viewer.remote.client.HangingProtocolService;
import com.torvodor.viewer.remote.client.IMUserDetailService;
import com.torvodor.viewer.remote.client.OrderQueryService;
import com.torvodor.viewer.remote.client.PDEService;
import com.torvodor.viewer.remote.client.KeyImageSetService;
import com.torvodor.viewer.remote.client.ProviderService;
import com.torvodor.viewer.remote.client.QCOperationService;
import com.torvodor.viewer.remote.client.QuestionnaireService;
import com.torvodor.viewer.remote.client.RISIntegrationService;
import com.torvodor.viewer.remote.client.ServerConfigurationService;
import com.torvodor.viewer.remote.client.StudyCommentService;
import com.torvodor.viewer.remote.client.TeachingTaggingService;
import com.torvodor.viewer.remote.client.TorvodorEventService;
import com.torvodor.viewer.remote.client.UserPreferencesAccessService;
import com.torvodor.viewer.remote.client.WebServiceClientConstants;
import com.torvodor.viewer.remote.client.WorkflowStatusService;
import com.torvodor.viewer.remote.client.ViewerXMLResponseIntegrationService;
import com.torvodor.viewer.remote.client.ViewerXmlIntegrationService;
import com.torvodor.viewer.remote.client.WorklistService;
import com.zennerel.pacs.services.AssignmentService;
import com.zennerel.pacs.services.ConfigurationWebService;
import com.zennerel.pacs.services.MacroMgmtService;
import com.zennerel.pacs.services.RulesEngineWebService;
import com.zennerel.pacs.services.StudyFetchService;
import com.zennerel.pacs.services.TeachingFileWorkflowService;
import com.zennerel.pacs.services.TemplatedUserManagementService;
import com.zennerel.pacs.services.UserProfileManagementService;
import com.zennerel.worklist.definition.WorklistsManagement;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.jws.WebService;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;

import org.apache.cxf.Bus;
import org.apache.cxf.BusFactory;
import org.apache.cxf.endpoint.Server;
import org.apache.cxf.jaxws.JaxWsServerFactoryBean;
import org.apache.cxf.phase.PhaseInterceptorChain;
import org.apache.cxf.transport.http.AbstractHTTPDestination;
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngine;
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngineFactory;
import org.apache.log4j.Logger;
import org.eclipse.jetty.http.HttpURI;
import org.eclipse.jetty.http.MetaData;
import org.eclipse.jetty.http.UriCompliance;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

public class StandInPacsServer {

    private static final Logger itsLogger = Logger.getLogger(StandInPacsServer.class);

    /** The name of the cookie that holds the session of a logged-in user. */
    public static final String COOKIE_NAME = "TorvodorUserId";

    private static final String USER_ATTRIBUTE = "stubs.pacs.user";

    /** The sessions of the logged-in users: cookie value to login. */
    private static final Map<String, String> itsSessions = new ConcurrentHashMap<String, String>();

    private final int itsPort;
    private final Bus itsBus;
    private final List<Server> itsServers = new ArrayList<Server>();
    private StandInStudyFiles itsStudyFiles;
    private final StandInIMServer itsIMServer = new StandInIMServer();

    public StandInPacsServer(int thePort) {
        itsPort = thePort;
        itsBus = BusFactory.newInstance().createBus();
    }

    public static void main(String[] theArgs) throws Exception {
        String aPort = theArgs.length > 0 ? theArgs[0] : StandInData.properties("standin.properties").getProperty("port");
        new StandInPacsServer(Integer.parseInt(aPort.trim())).start();
        System.out.println("Stand-in PACS server listening on http://localhost:" + aPort.trim() + "/");
    }

    /**
     * Publishes the services and the servlets on localhost at the port.
     */
    public void start() throws Exception {
        JettyHTTPServerEngine anEngine = new JettyHTTPServerEngineFactory(itsBus).createJettyHTTPServerEngine("localhost", itsPort, "http");
        itsStudyFiles = new StandInStudyFiles();
        anEngine.setHandlers(Collections.<Handler>singletonList(new ServletHandler(itsStudyFiles)));
        publish(ServerConfigurationService.class, new StandInServerConfiguration(), true);
        publish(ProviderService.class, new StandInProvider(), true);
        publish(IMUserDetailService.class, new StandInIMUserDetail(), true);
        publish(CustomTagIntegrationService.class, new StandInCustomTagIntegration(), true);
        publish(RISIntegrationService.class, new StandInRISIntegration(), true);
        publish(WorkflowStatusService.class, new StandInWorkflowStatus(), true);
        publish(StudyCommentService.class, new StandInStudyComment(), true);
        publish(QCOperationService.class, new StandInQCOperation(), true);
        publish(ExamService.class, new StandInExam(), true);
        publish(HangingProtocolService.class, new StandInHangingProtocol(), true);
        publish(AbpMapService.class, new StandInAbpMap(), true);
        publish(PDEService.class, new StandInPDE(), true);
        publish(KeyImageSetService.class, new StandInKeyImageSet(), true);
        publish(TorvodorEventService.class, new StandInTorvodorEvent(), true);
        publish(ConversionV5ToV6Service.class, new StandInConversionV5ToV6(), true);
        publish(TemplatedUserManagementService.class, new StandInTemplatedUserManagement(), false);
        publish(UserProfileManagementService.class, new StandInUserProfileManagement(), false);
        publish(MacroMgmtService.class, new StandInMacroMgmt(), false);
        publish(OrderQueryService.class, new StandInOrderQuery(), true);
        publish(TeachingFileWorkflowService.class, new StandInTeachingFileWorkflow(), false);
        publish(DICOMPrintService.class, new StandInDICOMPrint(), true);
        publish(FusionService.class, new StandInFusion(), true);
        publish(StudyFetchService.class, new StandInStudyFetch(), false);
        publish(WorklistService.class, new StandInWorklist(), true);
        publish(RulesEngineWebService.class, new StandInRulesEngine(), false);
        publish(ConfigurationWebService.class, new StandInConfiguration(), false);
        publish(CredentialService.class, new StandInCredential(), true);
        publish(ViewerXmlIntegrationService.class, new StandInViewerXmlIntegration(), true);
        publish(QuestionnaireService.class, new StandInQuestionnaire(), true);
        publish(TeachingTaggingService.class, new StandInTeachingTagging(), true);
        publish(UserPreferencesAccessService.class, new StandInUserPreferencesAccess(), true);
        publish(AssignmentService.class, new StandInAssignment(), false);
        publish(ViewerXMLResponseIntegrationService.class, new StandInViewerXMLResponseIntegration(), true);
        StandInWorklistsManagement.start();
        StandInWorklistAssociation.start();
        // a doubled slash in a path is taken as one, as a server does
        for (Connector aConnector : anEngine.getServer().getConnectors()) {
            HttpConfiguration aConfiguration = aConnector.getConnectionFactory(HttpConnectionFactory.class).getHttpConfiguration();
            aConfiguration.setUriCompliance(UriCompliance.LEGACY);
            aConfiguration.addCustomizer((theConnector, theConfiguration, theRequest) -> {
                MetaData.Request aRequest = theRequest.getMetaData();
                String aPath = aRequest.getURI().getPath();
                if (aPath != null && aPath.contains("//")) {
                    HttpURI aURI = HttpURI.build(aRequest.getURI()).path(aPath.replaceAll("/{2,}", "/"));
                    theRequest.setMetaData(new MetaData.Request(aRequest.getMethod(), aURI, aRequest.getHttpVersion(), aRequest.getFields(), aRequest.getContentLength()));
                }
            });
        }
        try {
            itsIMServer.start();
        } catch (Exception anException) {
            itsLogger.warn("The XMPP server of the messenger did not start", anException);
        }
    }

    public void stop() {
        itsIMServer.stop();
        for (Server aServer : itsServers) {
            aServer.destroy();
        }
        itsBus.shutdown(true);
        JettyHTTPServerEngineFactory.destroyForPort(itsPort);
        itsStudyFiles.delete();
    }

    /**
     * Publishes theImplementation, which holds the called operations of theService under their
     * own names and parameters, at the path the viewer's WebServiceProxyClient uses.
     */
    private <T> void publish(Class<T> theService, Object theImplementation, boolean theTorvodorContext) {
        Object aBean = Proxy.newProxyInstance(theService.getClassLoader(), new Class<?>[] {theService}, (aProxy, aMethod, theArgs) -> {
            if (aMethod.getDeclaringClass() == Object.class) {
                return aMethod.invoke(theImplementation, theArgs);
            }
            Method anOperation;
            try {
                anOperation = theImplementation.getClass().getMethod(aMethod.getName(), aMethod.getParameterTypes());
            } catch (NoSuchMethodException anException) {
                throw new UnsupportedOperationException(theService.getSimpleName() + "." + aMethod.getName() + " is not held by the stand-in PACS server");
            }
            try {
                return anOperation.invoke(theImplementation, theArgs);
            } catch (InvocationTargetException anException) {
                throw anException.getCause();
            }
        });
        // The service is published from the WSDL document that the viewer's client reads too.
        String aName = theService.getSimpleName();
        String aPath = (theTorvodorContext ? WebServiceClientConstants.WEB_CONTEXT : WebServiceClientConstants.MERGE_WEB_CONTEXT) + aName;
        String aNamespace = theService.getAnnotation(WebService.class).targetNamespace();
        JaxWsServerFactoryBean aFactory = new JaxWsServerFactoryBean();
        aFactory.setBus(itsBus);
        aFactory.setServiceClass(theService);
        aFactory.setServiceBean(aBean);
        aFactory.setWsdlLocation(theService.getClassLoader().getResource("META-INF/" + aName + ".wsdl").toString());
        aFactory.setServiceName(new QName(aNamespace, theTorvodorContext ? aPath : aName));
        aFactory.setEndpointName(new QName(aNamespace, aName + "Port"));
        aFactory.setAddress("http://localhost:" + itsPort + "/" + aPath);
        itsServers.add(aFactory.create());
    }

    /** The login of the user whose servlet request the thread answers. */
    private static final ThreadLocal<String> itsServletUser = new ThreadLocal<String>();

    /**
     * @return the login of the user whose service call (or servlet request) is being answered.
     */
    public static String currentUser() {
        if (PhaseInterceptorChain.getCurrentMessage() == null) {
            return itsServletUser.get();
        }
        HttpServletRequest aRequest = (HttpServletRequest) PhaseInterceptorChain.getCurrentMessage().get(AbstractHTTPDestination.HTTP_REQUEST);
        return (String) aRequest.getAttribute(USER_ATTRIBUTE);
    }

    /** @return whether the user has logged in to the server (the Operator panel shows him online). */
    static boolean hasSession(String theLogin) {
        return itsSessions.containsValue(theLogin);
    }

    /**
     * @return the login of a known user and password, else null.
     */
    static String checkPassword(String theLogin, String thePassword) throws IOException {
        if (theLogin == null || thePassword == null) {
            return null;
        }
        String aPassword = StandInServices.users().getProperty(theLogin + ".password");
        return thePassword.equals(aPassword) ? theLogin : null;
    }

    /**
     * @return the login of the request's session cookie or basic credentials, else null.
     */
    static String authenticatedUser(HttpServletRequest theRequest) throws IOException {
        if (theRequest.getCookies() != null) {
            for (Cookie aCookie : theRequest.getCookies()) {
                if (COOKIE_NAME.equals(aCookie.getName()) && itsSessions.containsKey(aCookie.getValue())) {
                    return itsSessions.get(aCookie.getValue());
                }
            }
        }
        String anAuthorization = theRequest.getHeader("Authorization");
        if (anAuthorization != null && anAuthorization.startsWith("Basic ")) {
            String aCredentials = new String(Base64.getDecoder().decode(anAuthorization.substring(6).trim()), StandardCharsets.UTF_8);
            int aColon = aCredentials.indexOf(':');
            if (aColon > 0) {
                return checkPassword(aCredentials.substring(0, aColon), aCredentials.substring(aColon + 1));
            }
        }
        return null;
    }

    /**
     * The servlets, and the check that a service call, a notification command, a call of the
     * study query, availability and study info servlets or an instance file request comes from a logged-in user (it passes a service call on to the services with the user's
     * login, or answers 401).
     */
    private static class ServletHandler extends AbstractHandler {

        private static final String REGISTER_PATH = "/servlet/MPMessaging/Register";

        private static final String TOOLBAR_ICONS_PATH = "/servlet/com.torvodor.servlet.util.ToolbarIcons";

        private final StandInStudyFiles itsStudyFiles;

        ServletHandler(StandInStudyFiles theStudyFiles) {
            itsStudyFiles = theStudyFiles;
        }

        @Override
        public void handle(String theTarget, Request theBaseRequest, HttpServletRequest theRequest, HttpServletResponse theResponse) throws IOException {
            itsServletUser.remove();
            if (StandInEmbeddedViewer.answers(theTarget)) {
                // checks the user itself: the launch service fetches a launch's key without a log-in
                StandInEmbeddedViewer.answer(theTarget, theRequest, theResponse);
                theBaseRequest.setHandled(true);
                return;
            }
            boolean aService = theTarget.startsWith("/torvodor-viewer-ws/") || theTarget.startsWith("/cxf/");
            boolean anInstanceFile = theTarget.startsWith(StandInStudyFiles.IMAGE_PATH);
            boolean aVoiceClipFile = theTarget.startsWith("/" + StandInVoiceClips.DEVICE + "\\");
            if (aService || REGISTER_PATH.equals(theTarget) || theTarget.startsWith("/servlet/com.") || anInstanceFile || aVoiceClipFile
                || theTarget.startsWith("/merge-management/") || StandInDiagnosticFiles.UPLOAD_PATH.equals(theTarget)
                || StandInProvider.ACCESS_CONTROLLER_PATH.equals(theTarget)) {
                String aLogin = authenticatedUser(theRequest);
                if (aLogin == null) {
                    theResponse.setHeader("WWW-Authenticate", "Basic realm=\"PACS\"");
                    theResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                    theBaseRequest.setHandled(true);
                    return;
                }
                theRequest.setAttribute(USER_ATTRIBUTE, aLogin);
                itsServletUser.set(aLogin);
                if (aService) {
                    return;
                }
            }
            if ("/viewer/welcomemrg".equals(theTarget)) {
                String aLogin = checkPassword(theRequest.getParameter("TorvodorUsername"), theRequest.getParameter("Password"));
                if (aLogin != null) {
                    logIn(theResponse, aLogin, UUID.randomUUID().toString(), "/viewer/");
                } else {
                    itsLogger.info("Refused log-in of " + theRequest.getParameter("TorvodorUsername"));
                    theResponse.sendRedirect("/viewer/login.jsp?error=true");
                }
            } else if ("/merge-viewer/login.jsp".equals(theTarget)) {
                // a log-in by the cookie of a session, or by user name and password
                String aSession = theRequest.getParameter("torvodorUserId");
                String aRedirect = theRequest.getParameter("redirectTo");
                String aLogin = aSession != null ? itsSessions.get(aSession) : checkPassword(theRequest.getParameter("amicasusername"), theRequest.getParameter("password"));
                if (aLogin != null && aRedirect != null) {
                    logIn(theResponse, aLogin, aSession != null ? aSession : UUID.randomUUID().toString(), aRedirect);
                } else {
                    StandInWebPages.page(theTarget, theRequest, theResponse);
                }
            } else if (REGISTER_PATH.equals(theTarget)) {
                StandInNotifications.command(theRequest, theResponse, (String) theRequest.getAttribute(USER_ATTRIBUTE));
            } else if (theTarget.startsWith("/MPMessaging/Notification/")) {
                StandInNotifications.stream(theTarget.substring("/MPMessaging/Notification/".length()), theResponse);
            } else if ("/servlet/com.torvodor.servlet.util.studyQuery".equals(theTarget)) {
                StandInStudyQuery.answer(theRequest, theResponse);
            } else if (("/" + WorklistsManagement.SERVLET_PATH).equals(theTarget)) {
                StandInWorklistsManagement.answer(theRequest, theResponse, (String) theRequest.getAttribute(USER_ATTRIBUTE));
            } else if (StandInWorklistAssociation.PATH.equals(theTarget)) {
                StandInWorklistAssociation.answer(theRequest, theResponse, (String) theRequest.getAttribute(USER_ATTRIBUTE));
            } else if (StandInDICOMQueryRetrieve.PATH.equals(theTarget)) {
                StandInDICOMQueryRetrieve.answer(theRequest, theResponse);
            } else if ("/servlet/com.torvodor.servlet.util.GetWorklistDisplayResource".equals(theTarget)) {
                StandInWorklistsManagement.displayResource(theResponse);
            } else if ("/servlet/com.zennerel.archive.AvailabilityStatusServlet".equals(theTarget)) {
                StandInStudyQuery.availability(theRequest, theResponse);
            } else if ("/servlet/com.torvodor.servlet.util.xmlCache".equals(theTarget)
                || "/servlet/com.torvodor.servlet.util.PresentationStateXMLCache".equals(theTarget)) {
                itsStudyFiles.studyInfo(theRequest, theResponse, theTarget.endsWith("PresentationStateXMLCache"));
            } else if ("/servlet/com.torvodor.pdelogger.PDEHistoryServlet".equals(theTarget)) {
                StandInPDE.history(theRequest, theResponse);
            } else if (StandInInsertFile.INSERT_PATH.equals(theTarget)) {
                StandInInsertFile.insert(theRequest, theResponse);
            } else if (StandInInsertFile.QUEUE_PATH.equals(theTarget)) {
                StandInInsertFile.queueStatus(theRequest, theResponse);
            } else if (anInstanceFile) {
                itsStudyFiles.instanceFile(theTarget, theRequest, theResponse);
            } else if (StandInRouteStudy.PATH.equals(theTarget)) {
                StandInRouteStudy.answer(theRequest, theResponse);
            } else if (aVoiceClipFile || theTarget.equals(StandInVoiceClips.GET_PATH) || theTarget.equals(StandInVoiceClips.SAVE_PATH)
                || theTarget.equals(StandInVoiceClips.PLAY_PATH)) {
                StandInVoiceClips.answer(theTarget, theRequest, theResponse, (String) theRequest.getAttribute(USER_ATTRIBUTE));
            } else if (StandInDeleteStudySeries.PATH.equals(theTarget)) {
                StandInDeleteStudySeries.answer(theRequest, theResponse);
            } else if (StandInTorvodorEvent.SERVLET_PATH.equals(theTarget)) {
                StandInTorvodorEvent.servlet(theRequest, theResponse, (String) theRequest.getAttribute(USER_ATTRIBUTE));
            } else if (TOOLBAR_ICONS_PATH.equals(theTarget)) {
                // the names of the toolbar icons uploaded to the server, each followed by <br>
                theResponse.setContentType("text/html");
                for (String anIcon : StandInData.values(StandInData.properties("standin.properties"), "toolbarIcons")) {
                    theResponse.getWriter().print(anIcon + "<br>");
                }
            } else if (StandInDiagnosticFiles.UPLOAD_PATH.equals(theTarget)) {
                StandInDiagnosticFiles.upload(theRequest, theResponse, (String) theRequest.getAttribute(USER_ATTRIBUTE));
            } else if (StandInAuthData.GET_PATH.equals(theTarget) || StandInAuthData.SET_PATH.equals(theTarget)) {
                StandInAuthData.answer(theTarget, theRequest, theResponse, (String) theRequest.getAttribute(USER_ATTRIBUTE));
            } else if (StandInJailDisplayStudy.PATH.equals(theTarget)) {
                StandInJailDisplayStudy.answer(theRequest, theResponse);
            } else if (StandInMasterIDQuery.PATH.equals(theTarget)) {
                StandInMasterIDQuery.answer(theRequest, theResponse);
            } else if (StandInXmlIntegration.PATH.equals(theTarget)) {
                StandInXmlIntegration.answer(theRequest, theResponse);
            } else if (StandInProvider.ACCESS_CONTROLLER_PATH.equals(theTarget)) {
                StandInProvider.accessController(theRequest, theResponse);
            } else if (StandInApplicationPages.PATIENT_SYNOPSIS_PATH.equals(theTarget) || StandInApplicationPages.ORTHO_CASE_PATH.equals(theTarget)) {
                StandInApplicationPages.answer(theTarget, theRequest, theResponse);
            } else if (StandInReports.PLAIN_TEXT_REPORT_PATH.equals(theTarget)) {
                StandInReports.plainTextReport(theRequest, theResponse);
            } else if (StandInWebPages.isWebPage(theTarget)) {
                StandInWebPages.page(theTarget, theRequest, theResponse);
            } else if ("/servlet/domainProvider".equals(theTarget)) {
                theResponse.setContentType("application/xml");
                StandInData.properties("domainProvider.properties").storeToXML(theResponse.getOutputStream(), null, "UTF-8");
            } else if ("/servlet/CustomUILabelsServlet".equals(theTarget)) {
                sendFile(theResponse, "CustomUILabels.properties", "text/plain; charset=UTF-8");
            } else if ("/restservices/shimDownloader/getShimConfig".equals(theTarget)) {
                sendFile(theResponse, "shimConfig.xml", "application/xml");
            } else {
                return;
            }
            theBaseRequest.setHandled(true);
        }

        private static void logIn(HttpServletResponse theResponse, String theLogin, String theSession, String theRedirect) throws IOException {
            itsSessions.put(theSession, theLogin);
            theResponse.addHeader("Set-Cookie", COOKIE_NAME + "=" + URLEncoder.encode(theSession, "UTF-8") + "; Path=/");
            theResponse.sendRedirect(theRedirect);
        }

        private static void sendFile(HttpServletResponse theResponse, String theName, String theContentType) throws IOException {
            byte[] aContent = StandInData.readFile(theName);
            if (aContent == null) {
                theResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
            } else {
                theResponse.setContentType(theContentType);
                theResponse.getOutputStream().write(aContent);
            }
        }
    }
}
