/*
 * Checks one Integer String (IS) value: an optional sign and digits, then a range test against
 * Java int limits.
 */
package com.zennerel.dicom.validations;

/** Integer String (IS): an integer from -2^31 to 2^31-1, up to 12 characters. */
public class IntegerString extends VRValue {
    public IntegerString(String theValue) {
        super(theValue, "IS", 12);
    }

    @Override
    String check(String theValue) {
        if (!theValue.trim().matches("[+-]?\\d+")) {
            return "must be an integer";
        }
        // A long holds any 12-character value, so "2147483648" reaches the range test and is
        // rejected there rather than throwing.
        long aValue = Long.parseLong(theValue.trim().replace("+", ""));
        return aValue >= Integer.MIN_VALUE && aValue <= Integer.MAX_VALUE ? null : "is out of range";
    }
}
