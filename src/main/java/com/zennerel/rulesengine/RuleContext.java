/*
 * Stores rules under a name and a type, so one name can hold a separate rule for each Rule.Type.
 */
package com.zennerel.rulesengine;

/**
 * Where rules are found and stored.
 */
public interface RuleContext {

    Rule getRule(String theName, Rule.Type theType);

    boolean ruleExists(String theRuleName, Rule.Type theRuleType);

    String getConditionXml(String theName, Rule.Type theType);

    boolean addRule(String theRuleName, String theConditionXml, Rule.Type theRuleType);

    boolean updateRule(String theRuleName, String theConditionXml, Rule.Type theRuleType);
}
