package com.zennerel.dicom.validations;

/** Short String (SH): up to 16 characters, no control characters. */
public class ShortString extends VRValue {
    public ShortString(String theValue) {
        super(theValue, "SH", 16);
    }

    @Override
    String check(String theValue) {
        return checkText(theValue);
    }
}
