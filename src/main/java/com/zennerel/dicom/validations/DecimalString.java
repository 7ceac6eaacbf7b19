package com.zennerel.dicom.validations;

/** Decimal String (DS): a fixed or floating point number of up to 16 characters. */
public class DecimalString extends VRValue {
    public DecimalString(String theValue) {
        super(theValue, "DS", 16);
    }

    @Override
    String check(String theValue) {
        return theValue.trim().matches("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?") ? null : "must be a decimal number";
    }
}
