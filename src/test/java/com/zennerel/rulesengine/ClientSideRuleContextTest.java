package com.zennerel.rulesengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zennerel.rulesengine.conditions.ComparisonOp;
import com.zennerel.rulesengine.conditions.CompositeCondition;
import com.zennerel.rulesengine.conditions.Condition;
import com.zennerel.rulesengine.conditions.ImageCountCondition;
import com.zennerel.rulesengine.conditions.RuleCondition;

import com.torvodor.presentation.hangingprotocol.model.MatchingCriterion;
import com.torvodor.study.model.StudyInfo;
import com.torvodor.study.query.NonImageServerStudyInfoQuery;
import com.torvodor.study.query.ServerStudyInfoQuery;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.viewer.app.ServerStudyInfoLoader;
import com.torvodor.viewer.model.ImageSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.pacs.StandInServerRule;

/**
 * Series rules saved on the server through the viewer's rule context, as the rule dialogs save them, and matched
 * by a hanging protocol's rule criterion against a series of a study opened from the server.
 */
public class ClientSideRuleContextTest {

    @org.junit.Rule
    public StandInServerRule itsServer = new StandInServerRule();
    @org.junit.Rule
    public TemporaryFolder itsCache = new TemporaryFolder();

    private static void add(final RuleContext theContext, final String theName, final Condition theCondition) {
        assertTrue(theContext.addRule(theName, theCondition.toXml(), Rule.Type.SERIES));
    }

    /** @return the score of each rule, matched by a hanging protocol's rule criterion against the CT's 119-image series. */
    private List<Integer> scores(final ClientSideRuleContext theContext, final String... theRules) throws Exception {
        List<MatchingCriterion> aCriteria = new ArrayList<MatchingCriterion>();
        for (String aRule : theRules) {
            MatchingCriterion aCriterion = new MatchingCriterion();
            aCriterion.setRuleName(aRule);
            aCriteria.add(aCriterion);
        }
        return scores(theContext, aCriteria);
    }

    /** @return the score of each criterion against the CT's 119-image series. */
    private List<Integer> scores(final ClientSideRuleContext theContext, final List<MatchingCriterion> theCriteria) throws Exception {
        String aServerURL = itsServer.getServerURL();
        String aStudyInstanceUID = "1.2.826.0.1.3680043.2.1143.1001";
        StudyInfo aStudyInfo = new ServerStudyInfoLoader(
                new ServerStudyInfoQuery(aServerURL, null, aStudyInstanceUID, itsCache.newFolder(), true, true, false),
                new NonImageServerStudyInfoQuery(aServerURL, null, aStudyInstanceUID, itsCache.newFolder(), true, true)).execute();
        try {
            ImageSet aSeries = new ImageSet(aStudyInfo.getStudy().getSeries(1));
            List<Integer> aScores = new ArrayList<Integer>();
            for (MatchingCriterion aCriterion : theCriteria) {
                aScores.add(aCriterion.isMatch(theContext, aSeries));
            }
            return aScores;
        } finally {
            aStudyInfo.freeInstance();
        }
    }

    private ClientSideRuleContext context() throws Exception {
        assertTrue(AuthenticationUtils.verifyCredentialsWithPassword(itsServer.getServerURL(), "administrator", "administrator1"));
        return new ClientSideRuleContext(itsServer.getServerURL());
    }

    /** A rule that refers to another rule is matched through it; a circular reference matches nothing. */
    @Test
    public void savedRulesMatchTheSeries() throws Exception {
        ClientSideRuleContext aContext = context();
        CompositeCondition aSmallOrBig = new CompositeCondition(CompositeCondition.CompositionOp.OR);
        aSmallOrBig.appendSubCondition(new ImageCountCondition("10", ComparisonOp.LESS_THAN));
        aSmallOrBig.appendSubCondition(new RuleCondition("Big", Rule.Type.SERIES));
        add(aContext, "Big", new ImageCountCondition("100", ComparisonOp.GREATER_THAN));
        add(aContext, "SmallOrBig", aSmallOrBig);
        add(aContext, "One", new ImageCountCondition("1", ComparisonOp.EQUALS));
        add(aContext, "A", new RuleCondition("B", Rule.Type.SERIES));
        add(aContext, "B", new RuleCondition("A", Rule.Type.SERIES));
        assertEquals(Arrays.asList(1, 0, 0, 0), scores(aContext, "SmallOrBig", "One", "A", "Unknown"));
    }

    /**
     * A rule renamed in its editor: ConditionEditorDialog.onOkButtonClick reserves the new name, then
     * RuleManagementDialog.onEdit updates it with the new condition and deletes the original.
     */
    @Test
    public void ruleRenamedWhileEditedKeepsItsNewCondition() throws Exception {
        ClientSideRuleContext aContext = context();
        String aServerURL = itsServer.getServerURL();
        add(aContext, "Old", new ImageCountCondition("1", ComparisonOp.EQUALS));
        assertTrue(RulesEngineServiceWrapper.addRule("New", "", Rule.Type.SERIES, aServerURL));
        assertTrue(RulesEngineServiceWrapper.updateRule("New", "Old",
                new ImageCountCondition("100", ComparisonOp.GREATER_THAN).toXml(), Rule.Type.SERIES, aServerURL));
        RulesEngineServiceWrapper.deleteRule("Old", Rule.Type.SERIES, aServerURL);
        assertEquals(Arrays.asList(1, 0), scores(aContext, "New", "Old"));
    }

    /** A regular-expression criterion on the modality (CT) matches with upper-case literals, as with lower-case ones. */
    @Test
    public void regularExpressionMatchesIgnoringCase() throws Exception {
        List<MatchingCriterion> aCriteria = new ArrayList<MatchingCriterion>();
        for (String aPattern : new String[] {"CT", "C[A-Z]", "c."}) {
            MatchingCriterion aCriterion = new MatchingCriterion();
            aCriterion.setField(MatchingCriterion.Field.MODALITY);
            aCriterion.setOperation(MatchingCriterion.Operation.REGULAR_EXPRESSION);
            aCriterion.setValue(aPattern);
            aCriteria.add(aCriterion);
        }
        assertEquals(Arrays.asList(2, 1, 1), scores(context(), aCriteria));
    }

    /** A rule looked up before it is saved is found once saved through the context, and under its own type only. */
    @Test
    public void ruleSavedAfterALookupIsFoundUnderItsType() throws Exception {
        ClientSideRuleContext aContext = context();
        assertNull(aContext.getRule("Big", Rule.Type.SERIES));
        add(aContext, "Big", new ImageCountCondition("100", ComparisonOp.GREATER_THAN));
        assertEquals(Rule.Type.SERIES, aContext.getRule("Big", Rule.Type.SERIES).getType());
        assertNull(aContext.getRule("Big", Rule.Type.BASIC));
    }
}
