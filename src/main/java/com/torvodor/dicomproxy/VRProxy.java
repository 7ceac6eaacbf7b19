package com.torvodor.dicomproxy;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * One attribute (tag, VR, value) made for a ReadWritableDICOMDataObjectProxy. Once put into the
 * object with replaceVR, or found there with getVR, changes made through it go to the object.
 */
public class VRProxy {
    DICOMAttribute itsAttribute;
    ReadWritableDICOMDataObjectProxy itsOwner;

    VRProxy(ReadWritableDICOMDataObjectProxy theOwner, DICOMAttribute theAttribute) {
        itsOwner = theOwner;
        itsAttribute = theAttribute;
    }

    /** An empty attribute of the tag, with the VR of the dictionary. */
    public static VRProxy getVR(ReadWritableDICOMDataObjectProxy theObject, int theTag) throws DICOMProxyException {
        theObject.checkValid();
        return new VRProxy(theObject, new DICOMAttribute(theTag, DICOMDictionary.getVR(theTag)));
    }

    /** An attribute of the tag holding theValue (parsed for binary VRs such as US). */
    public static VRProxy getVR(ReadWritableDICOMDataObjectProxy theObject, int theTag, String theValue)
            throws DICOMProxyException {
        VRProxy aVR = getVR(theObject, theTag);
        aVR.setData(theValue);
        return aVR;
    }

    public static VRProxy getVR(ReadWritableDICOMDataObjectProxy theObject, int theTag, short theValue)
            throws DICOMProxyException {
        VRProxy aVR = getVR(theObject, theTag);
        aVR.itsAttribute.setNumbers(new double[] {
            aVR.itsAttribute.itsVR.equals("SS") ? theValue : theValue & 0xFFFF});
        return aVR;
    }

    /** An attribute of the tag holding the bytes remaining in theValue . */
    public static VRProxy getVR(ReadWritableDICOMDataObjectProxy theObject, int theTag, ByteBuffer theValue)
            throws DICOMProxyException {
        VRProxy aVR = getVR(theObject, theTag);
        ByteBuffer aBuffer = theValue.duplicate();
        byte[] aBytes = new byte[aBuffer.remaining()];
        aBuffer.get(aBytes);
        aVR.itsAttribute.itsValue = aBytes;
        return aVR;
    }

    /** The VR of (theGroup, theElement) in the dictionary, "UN" when unknown. */
    public static String getVRType(int theGroup, int theElement) {
        return DICOMDictionary.getVR((theGroup << 16) | theElement);
    }

    public void setData(String theValue) throws DICOMProxyException {
        try {
            itsAttribute.setString(theValue, itsOwner == null ? StandardCharsets.ISO_8859_1 : itsOwner.getCharset());
        } catch (NumberFormatException anException) {
            throw new DICOMProxyException("Bad value for VR " + itsAttribute.itsVR + ": " + theValue, anException);
        }
    }

    public int getGroup() {
        return itsAttribute.itsTag >>> 16;
    }

    public int getElement() {
        return itsAttribute.itsTag & 0xFFFF;
    }
}
