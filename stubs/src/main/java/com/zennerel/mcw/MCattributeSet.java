/*
 * Stand-in for the com.zennerel.mcw DICOM toolkit, which no package registry serves. It keeps
 * only the members that the viewer calls, and does the work with the project's own DICOM
 * classes (com.torvodor.dicomproxy): part 10 read and write, attribute values by tag.
 */
package com.zennerel.mcw;

import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.dicomproxy.DICOMUtils;
import com.torvodor.dicomproxy.ReadWritableDICOMDataObjectProxy;
import com.torvodor.dicomproxy.VRProxy;

/** A set of attributes (a file's data set or a sequence item), values by packed tag. */
public class MCattributeSet {
    ReadWritableDICOMDataObjectProxy itsObject;

    MCattributeSet(ReadWritableDICOMDataObjectProxy theObject) {
        itsObject = theObject;
    }

    public boolean contains(int theTag) {
        try {
            return itsObject.getVR(theTag >>> 16, theTag & 0xFFFF) != null;
        } catch (DICOMProxyException anException) {
            throw new IllegalStateException(anException);
        }
    }

    /** Number of values (items for a sequence), 0 when absent. */
    public int getValueCount(int theTag) {
        DICOMDataObjectProxy[] anItems = items(theTag);
        if (anItems != null) {
            DICOMUtils.freeInstances(anItems);
            return anItems.length;
        }
        String aValue = string(theTag);
        return aValue == null || aValue.isEmpty() ? 0 : aValue.split("\\\\", -1).length;
    }

    /**
     * Value theIndex: an MCitem for a sequence, the bytes for binary data (OB, OW, UN), else the
     * string value; null when absent.
     */
    public Object getValue(int theTag, int theIndex) {
        DICOMDataObjectProxy[] anItems = items(theTag);
        if (anItems != null) {
            // the items stay alive with this set, which holds them
            DICOMUtils.freeInstances(anItems);
            return theIndex < anItems.length ? new MCitem((ReadWritableDICOMDataObjectProxy) anItems[theIndex]) : null;
        }
        String aVR = VRProxy.getVRType(theTag >>> 16, theTag & 0xFFFF);
        if (aVR.equals("OB") || aVR.equals("OW") || aVR.equals("UN")) {
            try {
                return theIndex == 0 ? itsObject.getBytes(theTag) : null;
            } catch (DICOMProxyException anException) {
                throw new IllegalStateException(anException);
            }
        }
        return getStringValue(theTag, theIndex);
    }

    /** Sets binary data (OB, OW). */
    public void setValue(int theTag, byte[] theValue) {
        try {
            itsObject.replaceVR(VRProxy.getVR(itsObject, theTag, java.nio.ByteBuffer.wrap(theValue)));
        } catch (DICOMProxyException anException) {
            throw new IllegalArgumentException(anException.getMessage(), anException);
        }
    }

    /** Adds an empty item to the sequence of theTag and returns it. */
    public MCitem addItem(int theTag) {
        try {
            return new MCitem(itsObject.addSequenceItem(theTag));
        } catch (DICOMProxyException anException) {
            throw new IllegalStateException(anException);
        }
    }

    public String getStringValue(int theTag, int theIndex) {
        String aValue = string(theTag);
        String[] aValues = aValue == null ? new String[0] : aValue.split("\\\\", -1);
        return theIndex < aValues.length ? aValues[theIndex] : null;
    }

    /** Sets the value, creating the attribute with the VR of the dictionary. */
    public void setValue(int theTag, String theValue) {
        try {
            itsObject.replaceVR(VRProxy.getVR(itsObject, theTag, theValue));
        } catch (DICOMProxyException anException) {
            throw new IllegalArgumentException(anException.getMessage(), anException);
        }
    }

    private String string(int theTag) {
        try {
            return itsObject.getString(theTag);
        } catch (DICOMProxyException anException) {
            throw new IllegalStateException(anException);
        }
    }

    private DICOMDataObjectProxy[] items(int theTag) {
        try {
            return itsObject.getSequence(theTag);
        } catch (DICOMProxyException anException) {
            throw new IllegalStateException(anException);
        }
    }
}
