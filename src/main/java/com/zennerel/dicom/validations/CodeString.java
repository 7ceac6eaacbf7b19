package com.zennerel.dicom.validations;

/** Code String (CS): up to 16 upper case letters, digits, spaces and underscores. */
public class CodeString extends VRValue {
    public CodeString(String theValue) {
        super(theValue, "CS", 16);
    }

    @Override
    String check(String theValue) {
        return theValue.matches("[A-Z0-9 _]*") ? null : "only upper case letters, digits, space and underscore are allowed";
    }
}
