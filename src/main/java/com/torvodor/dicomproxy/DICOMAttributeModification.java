/*
 * Records one change to an attribute: its group and element, the action code and, for REPLACE, the
 * new value as text. DICOMDataObjectEditor passes arrays of these records to applyModifications.
 */
package com.torvodor.dicomproxy;

/**
 * A change to one attribute: REPLACE (1) sets theNewValue, REMOVE (0) removes the attribute.
 */
public class DICOMAttributeModification {
    /**
     * Codes for itsAction; the constructor stores any other number without a check.
     */
    public static final int REMOVE = 0;
    public static final int REPLACE = 1;

    private final int itsGroup;
    private final int itsElement;
    private final int itsAction;
    private final String itsNewValue;

    public DICOMAttributeModification(int theGroup, int theElement, int theAction, String theNewValue) {
        itsGroup = theGroup;
        itsElement = theElement;
        itsAction = theAction;
        itsNewValue = theNewValue;
    }

    public int getGroup() {
        return itsGroup;
    }

    public int getElement() {
        return itsElement;
    }

    public int getAction() {
        return itsAction;
    }

    public String getNewValue() {
        return itsNewValue;
    }
}
