package com.zennerel.dicom.validations;

/** Age String (AS): nnnD, nnnW, nnnM or nnnY. */
public class AgeString extends VRValue {
    public AgeString(String theValue) {
        super(theValue, "AS", 4);
    }

    @Override
    String check(String theValue) {
        return theValue.matches("\\d{3}[DWMY]") ? null : "must be three digits and D, W, M or Y, such as 045Y";
    }
}
