package com.zennerel.pacs.qc.dicom.editor;

/**
 * One editable row of tag data: the tag as text and as an int, its VR, a description, and the old
 * and new values. Fields may be null, since nothing is checked here.
 */
public class DicomDataElement {
    /**
     * The DICOM tag information, e.g. (0008,0050),
     */
    private String itsDICOMTag;
    /**
     * The decoded description of the DICOM tag, e.g. accession number
     */
    private String itsDescription;
    /**
     * The old value of the tag before any updates.
     */
    private String itsOldValue;
    /**
     * The VR type.
     */
    private String itsVRType;
    /**
     * The new value entered by the user.
     */
    private String itsNewValue;
    /**
     * the int value of the DICOM Tag.
     */
    private int itsTag;

    public DicomDataElement(String theDICOMTag, int theTag, String theVRType, String theDescription,
            String theOldValue, String theNewValue) {
        itsDICOMTag = theDICOMTag;
        itsTag = theTag;
        itsVRType = theVRType;
        itsDescription = theDescription;
        itsOldValue = theOldValue;
        itsNewValue = theNewValue;
    }

    /**
     * Returns the whole tag text given to the constructor, e.g. "(0008,0050)", not a separate
     * group number.
     */
    public String getGroup() {
        return itsDICOMTag;
    }

    public String getDescription() {
        return itsDescription;
    }

    public void setDescription(String theDescription) {
        itsDescription = theDescription;
    }

    /**
     * getValue and setValue use the old value field. The user-entered value is reached only
     * through getNewValue and setNewValue.
     */
    public String getValue() {
        return itsOldValue;
    }

    public void setValue(String theValue) {
        itsOldValue = theValue;
    }

    public String getOldValue() {
        return itsOldValue;
    }

    public void setOldValue(String theOldValue) {
        itsOldValue = theOldValue;
    }

    public String getVRType() {
        return itsVRType;
    }

    public void setVRType(String theVRType) {
        itsVRType = theVRType;
    }

    public String getNewValue() {
        return itsNewValue;
    }

    public void setNewValue(String theNewValue) {
        itsNewValue = theNewValue;
    }

    public int getTag() {
        return itsTag;
    }

}
