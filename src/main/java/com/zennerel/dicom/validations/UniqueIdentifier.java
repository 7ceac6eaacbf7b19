package com.zennerel.dicom.validations;

/** Unique Identifier (UI): up to 64 digits and periods, components without leading zeros. */
public class UniqueIdentifier extends VRValue {
    public UniqueIdentifier(String theValue) {
        super(theValue, "UI", 64);
    }

    @Override
    String check(String theValue) {
        String aValue = theValue.replace("\u0000", "");
        if (!aValue.matches("\\d+(\\.\\d+)*")) {
            return "must be digits separated by single periods";
        }
        for (String aComponent : aValue.split("\\.")) {
            if (aComponent.length() > 1 && aComponent.startsWith("0")) {
                return "a component has a leading zero";
            }
        }
        return null;
    }
}
