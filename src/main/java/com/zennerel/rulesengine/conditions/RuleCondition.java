package com.zennerel.rulesengine.conditions;

import com.zennerel.rulesengine.Rule;
import com.zennerel.rulesengine.RuleContext;
import com.zennerel.rulesengine.RuleDepthTracker;

import org.apache.log4j.Logger;

/**
 * Holds when another rule, looked up by name in the rule context, holds.
 */
public class RuleCondition extends Condition {

    private static final Logger itsLogger = Logger.getLogger(RuleCondition.class);

    private final String itsRuleName;

    private final Rule.Type itsRuleType;

    public RuleCondition(final String theRuleName, final Rule.Type theRuleType) {
        itsRuleName = theRuleName;
        itsRuleType = theRuleType;
    }

    public String getRuleName() {
        return itsRuleName;
    }

    public Rule.Type getRuleType() {
        return itsRuleType;
    }

    /**
     * A rule that can't be found, or that is already being evaluated (a circular reference), gives 0.
     */
    @Override
    public int evaluate(final ConditionTarget theTarget, final RuleContext theContext, final RuleDepthTracker theTracker) {
        Rule aRule = theContext.getRule(itsRuleName, itsRuleType);
        if (aRule == null) {
            itsLogger.error("Rule not found: " + itsRuleName);
            return 0;
        }
        return aRule.evaluate(theTarget, theContext, theTracker);
    }

    @Override
    public String toString() {
        return itsRuleName;
    }
}
