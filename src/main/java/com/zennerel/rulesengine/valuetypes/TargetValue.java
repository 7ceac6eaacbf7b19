package com.zennerel.rulesengine.valuetypes;

/**
 * A value read from a condition target, compared with the value a condition holds.
 */
public abstract class TargetValue {

    protected final String itsValue;

    protected TargetValue(final String theValue) {
        itsValue = (theValue == null) ? "" : theValue.trim();
    }

    public boolean isEmpty() {
        return itsValue.length() == 0;
    }

    public String getValueAsString() {
        return itsValue;
    }

    /**
     * @return negative, zero or positive as this value is less than, equal to or greater than the
     *         given one; null when they can't be compared.
     */
    public abstract Integer compareTo(String theValueToCompare);

    @Override
    public String toString() {
        return itsValue;
    }
}
