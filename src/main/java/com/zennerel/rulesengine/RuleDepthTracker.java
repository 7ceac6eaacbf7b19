package com.zennerel.rulesengine;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks the rules being evaluated, one inside another, so that a rule that refers to itself
 * (directly or through other rules) stops instead of recursing forever.
 */
public class RuleDepthTracker {

    private final List<String> itsCallStack = new ArrayList<String>();

    /**
     * @return false when the rule is already being evaluated (a circular reference); true when it
     *         was entered.
     */
    public boolean enter(final String theRuleName, final Rule.Type theType) {
        String aKey = theType + ":" + theRuleName;
        if (itsCallStack.contains(aKey)) {
            return false;
        }
        itsCallStack.add(aKey);
        return true;
    }

    public void exit() {
        if (!itsCallStack.isEmpty()) {
            itsCallStack.remove(itsCallStack.size() - 1);
        }
    }
}
