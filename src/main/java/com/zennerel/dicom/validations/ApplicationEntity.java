package com.zennerel.dicom.validations;

/** Application Entity (AE): up to 16 characters, no control characters. */
public class ApplicationEntity extends VRValue {
    public ApplicationEntity(String theValue) {
        super(theValue, "AE", 16);
    }

    @Override
    String check(String theValue) {
        return checkText(theValue);
    }
}
