/*
 * Decides whether a list of target values satisfies one comparison against a condition's string
 * value; each constant carries the symbol its toString shows. matches first works out whether the
 * list is empty. EMPTY and NOT_EMPTY answer from that, NOT_EQUALS answers from EQUALS, and the
 * rest let each value's compareTo decide through holds.
 */
package com.zennerel.rulesengine.conditions;

import com.zennerel.rulesengine.valuetypes.TargetValue;

import java.util.List;

/**
 * The comparisons a condition makes between the target's values and its own value.
 */
public enum ComparisonOp {
    EQUALS("="),
    NOT_EQUALS("<>"),
    GREATER_THAN(">"),
    LESS_THAN("<"),
    GREATER_OR_EQUAL(">="),
    LESS_OR_EQUAL("<="),
    EMPTY("empty"),
    NOT_EMPTY("not empty");

    private final String itsSymbol;

    private ComparisonOp(final String theSymbol) {
        itsSymbol = theSymbol;
    }

    @Override
    public String toString() {
        return itsSymbol;
    }

    /**
     * EMPTY holds when no value is set; NOT_EQUALS when no value equals theValueToCompare; the
     * other comparisons when at least one value satisfies them.
     */
    public boolean matches(final List<TargetValue> theValues, final String theValueToCompare) {
        // A null value, or one that reports itself empty, doesn't count, so a list of only such
        // values, or no values at all, is empty.
        boolean isEmpty = true;
        for (TargetValue aValue : theValues) {
            if (aValue != null && !aValue.isEmpty()) {
                isEmpty = false;
            }
        }
        switch (this) {
            case EMPTY:
                return isEmpty;
            case NOT_EMPTY:
                return !isEmpty;
            case NOT_EQUALS:
                // Negating EQUALS makes an empty list satisfy NOT_EQUALS. For values a and b
                // compared with a, EQUALS holds on a, so NOT_EQUALS is false.
                return !EQUALS.matches(theValues, theValueToCompare);
            default:
                for (TargetValue aValue : theValues) {
                    // A null value, or a null result from compareTo, is skipped rather than ending
                    // the search.
                    Integer aComparison = (aValue == null) ? null : aValue.compareTo(theValueToCompare);
                    if (aComparison != null && holds(aComparison)) {
                        return true;
                    }
                }
                return false;
        }
    }

    private boolean holds(final int theComparison) {
        switch (this) {
            case EQUALS:
                return theComparison == 0;
            case GREATER_THAN:
                return theComparison > 0;
            case LESS_THAN:
                return theComparison < 0;
            case GREATER_OR_EQUAL:
                return theComparison >= 0;
            case LESS_OR_EQUAL:
                return theComparison <= 0;
            default:
                return false;
        }
    }
}
