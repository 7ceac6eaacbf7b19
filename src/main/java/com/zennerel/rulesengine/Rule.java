package com.zennerel.rulesengine;

import com.zennerel.rulesengine.conditions.Condition;
import com.zennerel.rulesengine.conditions.ConditionTarget;

/**
 * A named condition of a given type, evaluated against a condition target.
 */
public class Rule {

    /**
     * The kinds of rules; ELSE marks the fall-back step of a macro.
     */
    public enum Type {
        BASIC, SERIES, STUDY, ELSE
    }

    private final String itsName;

    private final Type itsType;

    private final Condition itsCondition;

    public Rule(final String theName, final Type theType, final Condition theCondition) {
        itsName = theName;
        itsType = theType;
        itsCondition = theCondition;
    }

    public String getName() {
        return itsName;
    }

    public Type getType() {
        return itsType;
    }

    public Condition getCondition() {
        return itsCondition;
    }

    /**
     * Evaluates the rule's condition.
     * @return a score greater than zero when the condition matches; zero when it doesn't, the rule
     *         has no condition, or the rule is already being evaluated (a circular reference).
     */
    public int evaluate(final ConditionTarget theTarget, final RuleContext theContext, final RuleDepthTracker theTracker) {
        if (itsCondition == null || !theTracker.enter(itsName, itsType)) {
            return 0;
        }
        try {
            return itsCondition.evaluate(theTarget, theContext, theTracker);
        } finally {
            theTracker.exit();
        }
    }
}
