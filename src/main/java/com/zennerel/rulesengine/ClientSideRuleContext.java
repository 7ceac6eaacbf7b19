package com.zennerel.rulesengine;

import java.util.HashMap;

/**
 *
 *         RuleContext implementation used for rules with viewer client side.
 */
public class ClientSideRuleContext implements RuleContext {
    
    // access to a local cache for rules, to avoid too much traffic with the server.
    private HashMap<String, Rule> itsCachedRules = new HashMap<String, Rule>();
    
    // server URL to access the rule information stored on the server.
    private final String itsServerURL;
    
    /**
     * Constructor.
     * @param theServerURL the server URL used to access rules from the server.
     */
    public ClientSideRuleContext(final String theServerURL) {
        itsServerURL = theServerURL;
    }

    /**
     * Only SERIES and BASIC rules are cached, and other types go to the server on every call. The
     * key is the type and the name, so a SERIES rule and a BASIC rule with the same name are kept apart.
     */
    @Override
    public synchronized Rule getRule(String theName, Rule.Type theType) {
        if ((theType == Rule.Type.SERIES || theType == Rule.Type.BASIC)
                && itsCachedRules.containsKey(cacheKey(theName, theType))) {
            return itsCachedRules.get(cacheKey(theName, theType));
        }
        else {
            Rule aRule = RulesEngineServiceWrapper.getRule(theName, theType, itsServerURL);
            if (theType == Rule.Type.SERIES || theType == Rule.Type.BASIC) {
                // A null result is stored as well, so later calls for that name return null
                // without asking the server again.
                itsCachedRules.put(cacheKey(theName, theType), aRule);
            }
            return aRule;
        }
    }

    @Override
    public boolean ruleExists(final String theRuleName, final Rule.Type theRuleType) {
        return RulesEngineServiceWrapper.ruleExists(theRuleName, theRuleType, itsServerURL);
    }

    @Override
    public String getConditionXml(final String theName, final Rule.Type theType) {
        return RulesEngineServiceWrapper.getConditionXml(theName, theType, itsServerURL);
    }

    @Override
    public boolean addRule(final String theRuleName, final String theConditionXml, final Rule.Type theRuleType) {
        synchronized (this) {
            itsCachedRules.remove(cacheKey(theRuleName, theRuleType));
        }
        return RulesEngineServiceWrapper.addRule(theRuleName, theConditionXml, theRuleType, itsServerURL);
    }

    private static String cacheKey(final String theName, final Rule.Type theType) {
        return theType + "/" + theName;
    }

    /**
     * This goes straight to the server and drops the rule from itsCachedRules. Null is passed as the
     * original rule name.
     */
    @Override
    public boolean updateRule(final String theRuleName, final String theConditionXml, final Rule.Type theRuleType) {
        synchronized (this) {
            itsCachedRules.remove(cacheKey(theRuleName, theRuleType));
        }
        return RulesEngineServiceWrapper.updateRule(theRuleName, null, theConditionXml, theRuleType, itsServerURL);
    }
}
