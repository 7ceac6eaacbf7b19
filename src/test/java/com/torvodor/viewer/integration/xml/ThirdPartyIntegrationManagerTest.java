package com.torvodor.viewer.integration.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The log-in context published to a configured dictation application through the server's servlet. */
public class ThirdPartyIntegrationManagerTest
{
    @Rule
    public TemporaryFolder itsFolder = new TemporaryFolder();

    @Test
    public void loginContextIsWrittenForTheApplication() throws Exception
    {
        final File anOutput = new File(itsFolder.getRoot(), "ris/context.xml");
        final File aQuietOutput = new File(itsFolder.getRoot(), "quiet.xml");
        String aConfiguration = "<Configuration><Application><applicationName>RIS</applicationName><outputPathname>" + anOutput
                + "</outputPathname><outputGenerateOnEvents>Login</outputGenerateOnEvents><outboundXMLEnabled>true</outboundXMLEnabled>"
                + "</Application><Application><applicationName>Quiet</applicationName><outboundXMLEnabled>false</outboundXMLEnabled></Application></Configuration>";
        ThirdPartyIntegrationManager aManager = new ThirdPartyIntegrationManager("bob", aConfiguration, false);
        final StringBuilder aRequest = new StringBuilder();
        HttpServer aServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        aServer.createContext("/servlet/com.torvodor.servlet.integration.XMLIntegrations", anExchange -> {
            aRequest.append(new String(anExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] anAnswer = ("<Applications><Application name=\"Quiet\"><Processor name=\"" + aQuietOutput + "\"><Context/></Processor></Application>"
                    + "<Application name=\"RIS\"><Processor name=\"" + anOutput + "\"><Context user=\"bob\"/></Processor></Application></Applications>")
                    .getBytes(StandardCharsets.UTF_8);
            anExchange.sendResponseHeaders(200, anAnswer.length);
            anExchange.getResponseBody().write(anAnswer);
            anExchange.close();
        });
        aServer.start();
        try
        {
            aManager.publishContext("Login", "http://127.0.0.1:" + aServer.getAddress().getPort(), false, null);
        }
        finally
        {
            aServer.stop(0);
        }

        assertEquals("userId=bob&eventType=Login&action=write", aRequest.toString());
        assertTrue(new String(Files.readAllBytes(anOutput.toPath()), StandardCharsets.UTF_8).contains("<Context user=\"bob\"/>"));
        assertFalse(aQuietOutput.exists());
        assertEquals(2, aManager.getApplications().size());
    }
}
