package com.zennerel.rulesengine.conditions;

/**
 * A DICOM attribute, by group, element and keyword. A sub tag names an attribute inside the
 * items of this one, a sequence. The index picks one value of a multi-valued attribute (or one
 * item of a sequence), counting from 1; 0 means all of them.
 */
public class DicomTag {

    private final int itsGroup;

    private final int itsElement;

    private final String itsName;

    private final int itsIndex;

    private DicomTag itsSubTag;

    public DicomTag(final int theGroup, final int theElement, final String theName, final int theIndex) {
        itsGroup = theGroup;
        itsElement = theElement;
        itsName = theName;
        itsIndex = theIndex;
    }

    public int getGroup() {
        return itsGroup;
    }

    public int getElement() {
        return itsElement;
    }

    public String getName() {
        return itsName;
    }

    public int getIndex() {
        return itsIndex;
    }

    public DicomTag getSubTag() {
        return itsSubTag;
    }

    public void setSubTag(final DicomTag theSubTag) {
        itsSubTag = theSubTag;
    }

    /** @return the tag as one number, group in the high 16 bits. */
    public int getTagNumber() {
        return (itsGroup << 16) | itsElement;
    }

    /** @return "gggg,eeee" in upper-case hexadecimal. */
    public String getGroupElementString() {
        return String.format("%04X,%04X", itsGroup, itsElement);
    }

    public boolean equalsByTagNumber(final DicomTag theOther) {
        return theOther != null && theOther.itsGroup == itsGroup && theOther.itsElement == itsElement;
    }

    @Override
    public String toString() {
        StringBuilder aBuilder = new StringBuilder("(" + getGroupElementString() + ")");
        if (itsName != null && itsName.length() > 0) {
            aBuilder.append(' ').append(itsName);
        }
        if (itsIndex > 0) {
            aBuilder.append('[').append(itsIndex).append(']');
        }
        if (itsSubTag != null) {
            aBuilder.append(" > ").append(itsSubTag);
        }
        return aBuilder.toString();
    }
}
