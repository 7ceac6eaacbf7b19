/*
 * Holds text and compares it with a condition's value, ignoring case.
 */
package com.zennerel.rulesengine.valuetypes;

/**
 * A text value, compared ignoring case.
 */
public class StringValue extends TargetValue {

    public StringValue(final String theValue) {
        super(theValue);
    }

    @Override
    public Integer compareTo(final String theValueToCompare) {
        // A null operand counts as empty, so an empty value equals it; "abc" against " ABC " gives
        // 0.
        return itsValue.compareToIgnoreCase((theValueToCompare == null) ? "" : theValueToCompare.trim());
    }
}
