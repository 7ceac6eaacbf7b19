package com.zennerel.dicom.validations;

/** Long String (LO): up to 64 characters, no control characters. */
public class LongString extends VRValue {
    public LongString(String theValue) {
        super(theValue, "LO", 64);
    }

    @Override
    String check(String theValue) {
        return checkText(theValue);
    }
}
