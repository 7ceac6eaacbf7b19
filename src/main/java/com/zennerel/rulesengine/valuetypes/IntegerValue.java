/*
 * Holds a whole number as text and compares it by number with a condition's value.
 */
package com.zennerel.rulesengine.valuetypes;

/**
 * A whole-number value, compared by number.
 */
public class IntegerValue extends TargetValue {

    public IntegerValue(final String theValue) {
        super(theValue);
    }

    public IntegerValue(final int theValue) {
        super(String.valueOf(theValue));
    }

    @Override
    public Integer compareTo(final String theValueToCompare) {
        try {
            // Both sides are parsed as long, so values past the int range still compare; a null or
            // non-numeric operand, or a decimal such as "3.5", throws and the catch gives null.
            // "12" against " 7 " gives 1.
            long aValue = Long.parseLong(itsValue);
            long anOther = Long.parseLong(theValueToCompare.trim());
            return Long.compare(aValue, anOther);
        } catch (Exception ex) {
            return null;
        }
    }
}
