/*
 * Keeps rules as RuleInfo entries in a private list and answers each lookup by a linear scan that
 * matches both type and name, so the same name can hold one rule per type. getRule parses the
 * stored condition XML into a new Rule on every call, addRule refuses a name and type already
 * present, and updateRule edits the matching entry in place.
 */
package com.zennerel.rulesengine;

import com.zennerel.rulesengine.conditions.Condition;

import java.util.ArrayList;
import java.util.List;

/**
 * RuleContext over a list of rules held in memory, such as the rules read from a rules file.
 */
public class InMemoryRuleContext implements RuleContext {

    private final List<RuleInfo> itsRules;

    public InMemoryRuleContext(final List<RuleInfo> theRules) {
        // Copies the list so later adds here leave the caller's list unchanged, and treats null as
        // no rules. The RuleInfo entries themselves are shared, so updateRule also changes them
        // for the caller.
        itsRules = (theRules == null) ? new ArrayList<RuleInfo>() : new ArrayList<RuleInfo>(theRules);
    }

    private RuleInfo find(final String theName, final Rule.Type theType) {
        for (RuleInfo aRuleInfo : itsRules) {
            // Returns the first entry that matches both type and name.
            if (aRuleInfo.getType() == theType && aRuleInfo.getName().equals(theName)) {
                return aRuleInfo;
            }
        }
        return null;
    }

    @Override
    public Rule getRule(final String theName, final Rule.Type theType) {
        RuleInfo aRuleInfo = find(theName, theType);
        // A known rule with missing or blank condition XML yields null here, while ruleExists
        // still reports it as present.
        if (aRuleInfo == null || aRuleInfo.getConditionXml() == null || aRuleInfo.getConditionXml().trim().isEmpty()) {
            return null;
        }
        return new Rule(theName, theType, Condition.fromXml(aRuleInfo.getConditionXml()));
    }

    @Override
    public boolean ruleExists(final String theRuleName, final Rule.Type theRuleType) {
        return find(theRuleName, theRuleType) != null;
    }

    @Override
    public String getConditionXml(final String theName, final Rule.Type theType) {
        RuleInfo aRuleInfo = find(theName, theType);
        return (aRuleInfo == null) ? null : aRuleInfo.getConditionXml();
    }

    @Override
    public boolean addRule(final String theRuleName, final String theConditionXml, final Rule.Type theRuleType) {
        if (ruleExists(theRuleName, theRuleType)) {
            return false;
        }
        itsRules.add(new RuleInfo(theRuleName, theRuleType, theConditionXml));
        return true;
    }

    @Override
    public boolean updateRule(final String theRuleName, final String theConditionXml, final Rule.Type theRuleType) {
        RuleInfo aRuleInfo = find(theRuleName, theRuleType);
        if (aRuleInfo == null) {
            return false;
        }
        aRuleInfo.setConditionXml(theConditionXml);
        return true;
    }
}
