/*
 * Evaluates a condition by letting the subclass pick values out of the target and passing them,
 * with the condition's fixed text value, to its comparison operator, which alone decides the
 * match. The value and operator are set once at construction, and describe builds the readable
 * form from the same pair.
 */
package com.zennerel.rulesengine.conditions;

import com.zennerel.rulesengine.RuleContext;
import com.zennerel.rulesengine.RuleDepthTracker;
import com.zennerel.rulesengine.valuetypes.TargetValue;

import java.util.List;

/**
 * A condition that compares values read from the target with a value of its own.
 */
public abstract class ValueCondition extends Condition {

    private final String itsValueToCompare;

    private final ComparisonOp itsComparisonOp;

    protected ValueCondition(final String theValueToCompare, final ComparisonOp theComparisonOp) {
        itsValueToCompare = theValueToCompare;
        itsComparisonOp = theComparisonOp;
    }

    public String getValueToCompare() {
        return itsValueToCompare;
    }

    public ComparisonOp getComparisonOp() {
        return itsComparisonOp;
    }

    /** @return the target's values that the condition compares. */
    protected abstract List<TargetValue> getTargetValues(ConditionTarget theTarget);

    @Override
    public int evaluate(final ConditionTarget theTarget, final RuleContext theContext, final RuleDepthTracker theTracker) {
        // Gives 1 on a match and 0 otherwise; the context and depth tracker are not consulted.
        return itsComparisonOp.matches(getTargetValues(theTarget), itsValueToCompare) ? 1 : 0;
    }

    protected String describe(final String theSubject) {
        // Emptiness tests take no operand, so the value is left out of the text.
        if (itsComparisonOp == ComparisonOp.EMPTY || itsComparisonOp == ComparisonOp.NOT_EMPTY) {
            return theSubject + " " + itsComparisonOp;
        }
        return theSubject + " " + itsComparisonOp + " " + itsValueToCompare;
    }
}
