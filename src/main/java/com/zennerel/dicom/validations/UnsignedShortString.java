package com.zennerel.dicom.validations;

/** Unsigned Short (US) entered as text: a number from 0 to 65535. */
public class UnsignedShortString extends VRValue {
    public UnsignedShortString(String theValue) {
        super(theValue, "US", 5);
    }

    @Override
    String check(String theValue) {
        if (!theValue.trim().matches("\\d+")) {
            return "must be a number";
        }
        return Integer.parseInt(theValue.trim()) <= 65535 ? null : "must be from 0 to 65535";
    }
}
