package com.torvodor.dicomproxy;

/**
 * One attribute of a data object as listed by DICOMDataObjectProxy.getAllDICOMElements():
 * its name, printable value, VR, value length and tag.
 */
public class DICOMElement {
    private final String itsName;
    private final String itsValue;
    private final String itsVR;
    private final int itsLength;
    private final int itsGroup;
    private final int itsElement;

    public DICOMElement(String theName, String theValue, String theVR, int theLength, int theGroup, int theElement) {
        itsName = theName;
        itsValue = theValue;
        itsVR = theVR;
        itsLength = theLength;
        itsGroup = theGroup;
        itsElement = theElement;
    }

    public String getName() {
        return itsName;
    }

    public int getGroup() {
        return itsGroup;
    }

    public int getElement() {
        return itsElement;
    }

    public String getPrintableGroup() {
        return String.format("0x%04X", itsGroup);
    }

    public String getPrintableElement() {
        return String.format("0x%04X", itsElement);
    }

    /** The value, or for bulk data its VR and length. */
    public String getPrintableValue() {
        return itsValue != null ? itsValue : "<" + itsVR + ", " + itsLength + " bytes>";
    }
}
