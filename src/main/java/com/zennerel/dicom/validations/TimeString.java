package com.zennerel.dicom.validations;

/** Time (TM): HHMMSS.FFFFFF, any trailing part left out. */
public class TimeString extends VRValue {
    public TimeString(String theValue) {
        super(theValue, "TM", 16);
    }

    @Override
    String check(String theValue) {
        return isTime(theValue.trim()) ? null : "must be a valid time HHMMSS.FFFFFF";
    }
}
