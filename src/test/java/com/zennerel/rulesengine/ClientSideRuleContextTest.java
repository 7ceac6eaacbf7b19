package com.zennerel.rulesengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zennerel.rulesengine.conditions.ComparisonOp;
import com.zennerel.rulesengine.conditions.CompositeCondition;
import com.zennerel.rulesengine.conditions.Condition;
import com.zennerel.rulesengine.conditions.ConditionTarget;
import com.zennerel.rulesengine.conditions.DicomTag;
import com.zennerel.rulesengine.conditions.DicomTagCondition;
import com.zennerel.rulesengine.conditions.ImageCountCondition;
import com.zennerel.rulesengine.conditions.RuleCondition;
import com.zennerel.rulesengine.conditions.StatusInfo;
import com.zennerel.rulesengine.valuetypes.StringValue;
import com.zennerel.rulesengine.valuetypes.TargetValue;

import com.torvodor.util.AuthenticationUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import stubs.pacs.StandInServerRule;

/**
 * Rules saved by the rule dialogs on the server, looked up by name through the viewer's rule context
 * and evaluated against a series; renamed as the rule dialogs do it; exported to a rules file and
 * imported again as the rule import dialog does.
 */
public class ClientSideRuleContextTest {

    @org.junit.Rule
    public StandInServerRule itsServer = new StandInServerRule();

    private static final DicomTag MODALITY = new DicomTag(0x0008, 0x0060, "Modality", 0);

    /** A CT series of 120 images. */
    private static final ConditionTarget CT_SERIES = new ConditionTarget() {
        public String getIdentifier() {
            return "Series_1";
        }

        public StatusInfo getStatusInfo(final int theDimensionId) {
            return new StatusInfo();
        }

        public String getUserProfileInfo(final String theTag) {
            return null;
        }

        public String getOtherExamInfo(final OtherExamInfoTag theTag) {
            return null;
        }

        public List<TargetValue> getDicomAttrValues(final DicomTag theDicomTag) {
            List<TargetValue> aValues = new ArrayList<TargetValue>();
            if (MODALITY.equalsByTagNumber(theDicomTag)) {
                aValues.add(new StringValue("CT"));
            }
            return aValues;
        }

        public String getImageCount() {
            return "120";
        }
    };

    private RuleContext context() throws Exception {
        String aServerURL = itsServer.getServerURL();
        assertTrue(AuthenticationUtils.verifyCredentialsWithPassword(aServerURL, "administrator", "administrator1"));
        return new ClientSideRuleContext(aServerURL);
    }

    private static void add(final RuleContext theContext, final String theName, final Condition theCondition) {
        assertTrue(theContext.addRule(theName, theCondition.toXml(), Rule.Type.SERIES));
    }

    @Test
    public void savedRulesReferringToRulesAreEvaluated() throws Exception {
        RuleContext aContext = context();
        CompositeCondition aBigCT = new CompositeCondition(CompositeCondition.CompositionOp.AND);
        aBigCT.appendSubCondition(new DicomTagCondition(MODALITY, "ct", ComparisonOp.EQUALS));
        aBigCT.appendSubCondition(new ImageCountCondition("100", ComparisonOp.GREATER_THAN));
        CompositeCondition aSmallOrBigCT = new CompositeCondition(CompositeCondition.CompositionOp.OR);
        aSmallOrBigCT.appendSubCondition(new ImageCountCondition("10", ComparisonOp.LESS_THAN));
        aSmallOrBigCT.appendSubCondition(new RuleCondition("BigCT", Rule.Type.SERIES));
        add(aContext, "BigCT", aBigCT);
        add(aContext, "SmallOrBigCT", aSmallOrBigCT);
        add(aContext, "MR", new DicomTagCondition(MODALITY, "MR", ComparisonOp.EQUALS));
        assertFalse(aContext.addRule("MR", aBigCT.toXml(), Rule.Type.SERIES));

        assertEquals(1, aContext.getRule("SmallOrBigCT", Rule.Type.SERIES)
                .evaluate(CT_SERIES, aContext, new RuleDepthTracker()));
        assertEquals(0, aContext.getRule("MR", Rule.Type.SERIES)
                .evaluate(CT_SERIES, aContext, new RuleDepthTracker()));
        assertEquals(null, aContext.getRule("Unknown", Rule.Type.SERIES));
    }

    @Test
    public void circularReferenceIsFoundAndEvaluatesToNoMatch() throws Exception {
        RuleContext aContext = context();
        add(aContext, "A", new RuleCondition("B", Rule.Type.SERIES));
        add(aContext, "B", new RuleCondition("A", Rule.Type.SERIES));
        Rule aRule = aContext.getRule("A", Rule.Type.SERIES);

        assertTrue(new RuleDependencyTracker(aRule, aContext).foundCircularReference());
        assertEquals(0, aRule.evaluate(CT_SERIES, aContext, new RuleDepthTracker()));
    }

    @Test
    public void exportedRulesImportWithTheirDependenciesAndConflicts() throws Exception {
        RuleContext aContext = context();
        add(aContext, "Uses", new RuleCondition("Used", Rule.Type.SERIES));
        add(aContext, "Used", new ImageCountCondition("1", ComparisonOp.EQUALS));
        File aFile = File.createTempFile("rules", ".rules");
        aFile.deleteOnExit();
        List<RuleInfo> aSelected = RuleImportExport.addDependencies(
                new ArrayList<RuleInfo>(Arrays.asList(new RuleInfo("Uses", Rule.Type.SERIES))), aContext);
        assertEquals(2, RuleImportExport.exportRulesToFile(aSelected, aContext, aFile));
        assertTrue(RulesEngineServiceWrapper.deleteRule("Uses", Rule.Type.SERIES, itsServer.getServerURL()));

        List<List<RuleInfo>> aResult = RuleImportExport.importRules(RuleImportExport.readRulesFile(aFile), false, aContext);

        assertEquals(Arrays.asList(new RuleInfo("Uses", Rule.Type.SERIES)), aResult.get(0));
        assertEquals(Arrays.asList(new RuleInfo("Used", Rule.Type.SERIES)), aResult.get(1));
        assertFalse(aContext.getConditionXml("Uses", Rule.Type.SERIES).isEmpty());
    }

    @Test
    public void ruleRenamedWhileEditedKeepsItsNewCondition() throws Exception {
        RuleContext aContext = context();
        String aServerURL = itsServer.getServerURL();
        add(aContext, "Old", new ImageCountCondition("1", ComparisonOp.EQUALS));
        String aCondition = new DicomTagCondition(MODALITY, "CT", ComparisonOp.EQUALS).toXml();
        // ConditionEditorDialog.onOkButtonClick reserves the new name, RuleManagementDialog.onEdit updates and deletes the original
        assertTrue(RulesEngineServiceWrapper.addRule("New", "", Rule.Type.SERIES, aServerURL));
        assertTrue(RulesEngineServiceWrapper.updateRule("New", "Old", aCondition, Rule.Type.SERIES, aServerURL));
        RulesEngineServiceWrapper.deleteRule("Old", Rule.Type.SERIES, aServerURL);

        assertEquals(1, aContext.getRule("New", Rule.Type.SERIES).evaluate(CT_SERIES, aContext, new RuleDepthTracker()));
        assertEquals(null, aContext.getRule("Old", Rule.Type.SERIES));
    }
}
