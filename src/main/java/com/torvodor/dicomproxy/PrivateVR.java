package com.torvodor.dicomproxy;

/**
 * A private attribute of a creator: setGroup gives its group and setElement its slot (the low
 * byte of the element). The creator's block in the group is found, or reserved, when the
 * attribute is put into a data object.
 */
public class PrivateVR extends VRProxy {
    private final String itsCreator;
    private int itsGroup = DICOMDictionary.TORVODOR_GROUP;
    private int itsSlot;

    public PrivateVR(String theCreator) {
        this(theCreator, DICOMDataObjectProxy.LITTLE_ENDIAN);
    }

    /** theEndian is the byte order of the data object (values are held the same way in either). */
    public PrivateVR(String theCreator, int theEndian) {
        super(null, new DICOMAttribute(0, "LO"));
        itsCreator = theCreator;
    }

    public void setGroup(int theGroup) {
        itsGroup = theGroup;
        updateVR();
    }

    public void setElement(int theElement) {
        itsSlot = theElement & 0xFF;
        updateVR();
    }

    private void updateVR() {
        String aVR = DICOMDictionary.getVR((itsGroup << 16) | 0x1000 | itsSlot);
        itsAttribute.itsVR = aVR.equals("UN") ? "LO" : aVR;
    }

    /** Sets the tag from the creator's block in theObject, reserving a block when there is none. */
    void bind(ReadWritableDICOMDataObjectProxy theObject) throws DICOMProxyException {
        int aTag = theObject.findPrivateTag(itsCreator, itsGroup, itsSlot);
        if (aTag == -1) {
            int aBlock = 0x10;
            while (aBlock <= 0xFF && theObject.itsAttributes.containsKey((itsGroup << 16) | aBlock)) {
                aBlock++;
            }
            if (aBlock > 0xFF) {
                throw new DICOMProxyException("No free private block in group " + Integer.toHexString(itsGroup));
            }
            theObject.putString((itsGroup << 16) | aBlock, "LO", itsCreator);
            aTag = (itsGroup << 16) | (aBlock << 8) | itsSlot;
        }
        itsAttribute.itsTag = aTag;
    }
}
