package com.zennerel.rulesengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.rulesengine.conditions.ComparisonOp;
import com.zennerel.rulesengine.conditions.ConditionTarget.OtherExamInfoTag;
import com.zennerel.rulesengine.conditions.OtherExamInfoCondition;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import stubs.pacs.StandInServerRule;

/**
 * The rule editor's Other Exam Info condition on the Facility: its values are the facilities that the
 * server shows in lists (as OtherExamInfoConditionDialog fills them), and a basic rule on one of
 * them is saved through the viewer's rule context.
 */
public class FacilityConditionTest {

    @org.junit.Rule
    public StandInServerRule itsServer = new StandInServerRule();

    @Test
    public void ruleOnAFacilityOfTheListIsSaved() throws Exception {
        itsServer.startViewerAs("radiologist", "radiologist1");
        List<String> aFacilities = WebServiceClientCache.getInstance().getCredentialServiceClient(itsServer.getServerURL()).getAllDisplayableFacilityNames();
        assertEquals(Arrays.asList("Main Hospital", "North Clinic"), aFacilities);

        ClientSideRuleContext aContext = new ClientSideRuleContext(itsServer.getServerURL());
        assertTrue(aContext.addRule("North", new OtherExamInfoCondition(OtherExamInfoTag.Facility, aFacilities.get(1), ComparisonOp.EQUALS).toXml(), Rule.Type.BASIC));
        assertTrue(aContext.getConditionXml("North", Rule.Type.BASIC).contains("North Clinic"));
    }
}
