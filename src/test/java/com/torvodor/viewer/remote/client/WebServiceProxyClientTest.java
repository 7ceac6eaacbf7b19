/*
 * Each test publishes one service interface as a CXF JAX-WS endpoint on a free local port, calls
 * the viewer's matching client, and checks what it returns. The endpoint's answers come from a
 * lambda wired in through a dynamic proxy. choosePort sets the base URL before each test, and
 * stopService destroys the endpoint after it. Every test must therefore assign itsServer.
 */
package com.torvodor.viewer.remote.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.torvodor.viewer.remote.server.ServerContext;
import com.zennerel.pacs.services.ViewerXMLRequestIntegrationService;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;

import javax.jws.WebService;
import javax.xml.namespace.QName;

import net.java.dev.jaxb.array.StringArray;

import org.apache.cxf.endpoint.Server;
import org.apache.cxf.jaxws.JaxWsServerFactoryBean;
import org.apache.cxf.transport.common.gzip.GZIPOutInterceptor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Clients of services that the start does not call build their proxies from the bundled
 * META-INF WSDL and reach a service published from the same document under the server URL plus
 * the web context.
 */
public class WebServiceProxyClientTest {

    private String itsServerURL;
    private Server itsServer;

    @Before
    public void choosePort() throws Exception {
        // Port 0 lets the operating system pick a free port. The socket closes at the end of the
        // try block, before CXF binds the port, so the port is only likely to still be free.
        try (ServerSocket aSocket = new ServerSocket(0)) {
            itsServerURL = "http://localhost:" + aSocket.getLocalPort() + "/";
        }
    }

    @After
    public void stopService() {
        // Runs unconditionally, so every test has to have created itsServer.
        itsServer.destroy();
    }

    /**
     * Publishes theService, answered by theHandler, where instantiateProxy looks for it.
     */
    private JaxWsServerFactoryBean service(Class<?> theService, boolean isTorvodor, InvocationHandler theHandler) {
        String aName = theService.getSimpleName();
        // For example, QuestionnaireService with isTorvodor true is published at WEB_CONTEXT +
        // "QuestionnaireService". Services that are not Torvodor's go under MERGE_WEB_CONTEXT
        // instead.
        String aPath = (isTorvodor ? WebServiceClientConstants.WEB_CONTEXT : WebServiceClientConstants.MERGE_WEB_CONTEXT) + aName;
        JaxWsServerFactoryBean aFactory = new JaxWsServerFactoryBean();
        aFactory.setServiceClass(theService);
        // The bean is a JDK proxy implementing the interface, so every web method call reaches
        // theHandler with the method and its argument array.
        aFactory.setServiceBean(Proxy.newProxyInstance(theService.getClassLoader(), new Class<?>[] {theService}, theHandler));
        // The interface's class loader must find META-INF/<simple name>.wsdl. The endpoint is
        // described by that same document.
        aFactory.setWsdlLocation(theService.getClassLoader().getResource("META-INF/" + aName + ".wsdl").toString());
        // The namespace comes from the interface's @WebService annotation. The local part is the
        // full path for Torvodor services and the bare simple name otherwise, and it has to match
        // the service name in the WSDL.
        aFactory.setServiceName(new QName(theService.getAnnotation(WebService.class).targetNamespace(), isTorvodor ? aPath : aName));
        aFactory.setAddress(itsServerURL + aPath);
        return aFactory;
    }

    @Test
    public void compressedDocumentLiteralReplyGivesTheAnswerArrays() throws Exception {
        // Echoing theArgs[2] ("No") as the second item shows the client sent its third argument in
        // that position.
        JaxWsServerFactoryBean aFactory = service(QuestionnaireService.class, true, (theProxy, theMethod, theArgs) -> {
            StringArray anAnswer = new StringArray();
            anAnswer.getItem().add("Pregnant?");
            anAnswer.getItem().add((String) theArgs[2]);
            return Collections.singletonList(anAnswer);
        });
        // the server compresses every reply whose request accepts gzip
        aFactory.getOutInterceptors().add(new GZIPOutInterceptor(0));
        itsServer = aFactory.create();
        List<String[]> anAnswers = new QuestionnaireServiceClient(new ServerContext(itsServerURL, true)).getTechQuestionsAnswers("P1", "ISS", "No");
        assertEquals(1, anAnswers.size());
        // Each StringArray's items come back as one String[] in the client's list.
        assertArrayEquals(new String[] {"Pregnant?", "No"}, anAnswers.get(0));
    }

    @Test
    public void rpcReplyGivesTheOrders() throws Exception {
        itsServer = service(OrderQueryService.class, true, (theProxy, theMethod, theArgs) -> {
            SrvReq anOrder = new SrvReq();
            // Joining the first two arguments with "-" makes "P1-ISS" prove that both parameters
            // reached the server in order.
            anOrder.setAccessionnumber(theArgs[0] + "-" + theArgs[1]);
            SrvReqArray anOrders = new SrvReqArray();
            anOrders.getItem().add(anOrder);
            return anOrders;
        }).create();
        List<SrvReq> anOrders = new OrderQueryServiceClient(new ServerContext(itsServerURL)).getOrders("P1", "ISS");
        assertEquals(1, anOrders.size());
        assertEquals("P1-ISS", anOrders.get(0).getAccessionnumber());
    }

    @Test
    public void pacsServiceFaultGivesNoViewerXml() throws Exception {
        itsServer = service(ViewerXMLRequestIntegrationService.class, false, (theProxy, theMethod, theArgs) -> {
            throw new com.zennerel.pacs.services.Exception_Exception("no such user", new com.zennerel.pacs.services.Exception());
        }).create();
        assertNull(new ViewerXMLRequestIntegrationServiceClient(new ServerContext(itsServerURL)).getViewerXML("radiologist", "<status/>", "in.xml"));
    }
}
