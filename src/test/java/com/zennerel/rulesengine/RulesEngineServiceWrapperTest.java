package com.zennerel.rulesengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torvodor.util.AuthenticationUtils;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.ServerSocket;
import java.util.Collections;

import org.junit.Test;

import stubs.pacs.StandInPacsServer;

/**
 * A user rule saved by the rule manager, listed again and edited, through the viewer's rules engine
 * wrapper against the stand-in PACS server.
 */
public class RulesEngineServiceWrapperTest {

    @Test
    public void savedRuleIsListedAndEdited() throws Exception {
        int aPort;
        try (ServerSocket aSocket = new ServerSocket(0)) {
            aPort = aSocket.getLocalPort();
        }
        StandInPacsServer aServer = new StandInPacsServer(aPort);
        aServer.start();
        String aServerURL = "http://localhost:" + aPort + "/";
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
        try {
            assertTrue(AuthenticationUtils.verifyCredentialsWithPassword(aServerURL, "administrator", "administrator1"));
            // as the rule dialog adds one: its name first, then its condition under that name
            assertTrue(RulesEngineServiceWrapper.addRule("CT studies", "", Rule.Type.STUDY, aServerURL));
            assertTrue(RulesEngineServiceWrapper.updateRule("CT studies", "", "<condition>CT</condition>", Rule.Type.STUDY, aServerURL));
            assertFalse(RulesEngineServiceWrapper.addRule("CT studies", "<condition>MR</condition>", Rule.Type.STUDY, aServerURL));
            assertEquals(Collections.singletonList("CT studies"), RulesEngineServiceWrapper.getRuleNames(Rule.Type.STUDY, aServerURL));
            assertTrue(RulesEngineServiceWrapper.getRuleNames(Rule.Type.SERIES, aServerURL).isEmpty());

            assertTrue(RulesEngineServiceWrapper.updateRule("CT studies", null, "<condition>CT\\SR</condition>", Rule.Type.STUDY, aServerURL));
            assertEquals("<condition>CT\\SR</condition>", RulesEngineServiceWrapper.getConditionXml("CT studies", Rule.Type.STUDY, aServerURL));
        } finally {
            aServer.stop();
        }
    }
}
