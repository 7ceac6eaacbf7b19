package com.zennerel.rulesengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torvodor.util.AuthenticationUtils;

import java.util.Collections;

import org.junit.Test;

import stubs.pacs.StandInServerRule;

/**
 * A user rule saved by the rule manager, listed again and edited, through the viewer's rules engine
 * wrapper against the stand-in PACS server.
 */
public class RulesEngineServiceWrapperTest {

    @org.junit.Rule
    public StandInServerRule itsServer = new StandInServerRule();

    @Test
    public void savedRuleIsListedAndEdited() throws Exception {
        String aServerURL = itsServer.getServerURL();
        assertTrue(AuthenticationUtils.verifyCredentialsWithPassword(aServerURL, "administrator", "administrator1"));
        // as the rule dialog adds one: its name first, then its condition under that name
        assertTrue(RulesEngineServiceWrapper.addRule("CT studies", "", Rule.Type.STUDY, aServerURL));
        assertTrue(RulesEngineServiceWrapper.updateRule("CT studies", "", "<condition>CT</condition>", Rule.Type.STUDY, aServerURL));
        assertFalse(RulesEngineServiceWrapper.addRule("CT studies", "<condition>MR</condition>", Rule.Type.STUDY, aServerURL));
        assertEquals(Collections.singletonList("CT studies"), RulesEngineServiceWrapper.getRuleNames(Rule.Type.STUDY, aServerURL));
        assertTrue(RulesEngineServiceWrapper.getRuleNames(Rule.Type.SERIES, aServerURL).isEmpty());

        assertTrue(RulesEngineServiceWrapper.updateRule("CT studies", null, "<condition>CT\\SR</condition>", Rule.Type.STUDY, aServerURL));
        assertEquals("<condition>CT\\SR</condition>", RulesEngineServiceWrapper.getConditionXml("CT studies", Rule.Type.STUDY, aServerURL));
    }
}
