package com.zennerel.dicom.validations;

/** Person Name (PN): up to three groups of up to five ^-separated components, 64 characters each. */
public class PersonName extends VRValue {
    public PersonName(String theValue) {
        super(theValue, "PN", 194);
    }

    @Override
    String check(String theValue) {
        String[] aGroups = theValue.split("=", -1);
        if (aGroups.length > 3) {
            return "has more than three component groups";
        }
        for (String aGroup : aGroups) {
            if (aGroup.length() > 64) {
                return "a component group is longer than 64 characters";
            }
            if (aGroup.split("\\^", -1).length > 5) {
                return "has more than five name components";
            }
        }
        return checkText(theValue);
    }
}
