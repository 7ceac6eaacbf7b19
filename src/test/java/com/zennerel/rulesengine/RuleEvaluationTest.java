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

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Rules stored as XML, looked up by name in a rule context and evaluated against a series.
 */
public class RuleEvaluationTest {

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

    private static RuleInfo rule(final String theName, final Condition theCondition) {
        return new RuleInfo(theName, Rule.Type.SERIES, theCondition.toXml());
    }

    @Test
    public void rulesReferringToRulesAreEvaluatedFromTheirXml() {
        CompositeCondition aBigCT = new CompositeCondition(CompositeCondition.CompositionOp.AND);
        aBigCT.appendSubCondition(new DicomTagCondition(MODALITY, "ct", ComparisonOp.EQUALS));
        aBigCT.appendSubCondition(new ImageCountCondition("100", ComparisonOp.GREATER_THAN));
        CompositeCondition aSmallOrBigCT = new CompositeCondition(CompositeCondition.CompositionOp.OR);
        aSmallOrBigCT.appendSubCondition(new ImageCountCondition("10", ComparisonOp.LESS_THAN));
        aSmallOrBigCT.appendSubCondition(new RuleCondition("BigCT", Rule.Type.SERIES));
        RuleContext aContext = new InMemoryRuleContext(Arrays.asList(rule("BigCT", aBigCT),
                rule("SmallOrBigCT", aSmallOrBigCT),
                rule("MR", new DicomTagCondition(MODALITY, "MR", ComparisonOp.EQUALS))));

        assertEquals(1, aContext.getRule("SmallOrBigCT", Rule.Type.SERIES)
                .evaluate(CT_SERIES, aContext, new RuleDepthTracker()));
        assertEquals(0, aContext.getRule("MR", Rule.Type.SERIES)
                .evaluate(CT_SERIES, aContext, new RuleDepthTracker()));
    }

    @Test
    public void circularReferenceIsFoundAndEvaluatesToNoMatch() {
        RuleContext aContext = new InMemoryRuleContext(Arrays.asList(
                rule("A", new RuleCondition("B", Rule.Type.SERIES)),
                rule("B", new RuleCondition("A", Rule.Type.SERIES))));
        Rule aRule = aContext.getRule("A", Rule.Type.SERIES);

        assertTrue(new RuleDependencyTracker(aRule, aContext).foundCircularReference());
        assertEquals(0, aRule.evaluate(CT_SERIES, aContext, new RuleDepthTracker()));
    }

    @Test
    public void exportedRulesImportWithTheirDependenciesAndConflicts() throws Exception {
        RuleContext aSource = new InMemoryRuleContext(Arrays.asList(
                rule("Uses", new RuleCondition("Used", Rule.Type.SERIES)),
                rule("Used", new ImageCountCondition("1", ComparisonOp.EQUALS))));
        File aFile = File.createTempFile("rules", ".rules");
        aFile.deleteOnExit();
        List<RuleInfo> aSelected = RuleImportExport.addDependencies(
                new ArrayList<RuleInfo>(Arrays.asList(new RuleInfo("Uses", Rule.Type.SERIES))), aSource);
        assertEquals(2, RuleImportExport.exportRulesToFile(aSelected, aSource, aFile));

        RuleContext aTarget = new InMemoryRuleContext(Arrays.asList(rule("Used", new ImageCountCondition("5", ComparisonOp.EQUALS))));
        List<List<RuleInfo>> aResult = RuleImportExport.importRules(RuleImportExport.readRulesFile(aFile), false, aTarget);

        assertEquals(Arrays.asList(new RuleInfo("Uses", Rule.Type.SERIES)), aResult.get(0));
        assertEquals(Arrays.asList(new RuleInfo("Used", Rule.Type.SERIES)), aResult.get(1));
        assertFalse(aTarget.getConditionXml("Uses", Rule.Type.SERIES).isEmpty());
    }
}
