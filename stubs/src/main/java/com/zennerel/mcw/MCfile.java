/*
 * Stand-in for the com.zennerel.mcw DICOM toolkit, which no package registry serves. It keeps
 * only the members that the viewer calls, and does the work with the project's own DICOM
 * classes (com.torvodor.dicomproxy): part 10 read and write, attribute values by tag.
 */
package com.zennerel.mcw;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.List;

import com.torvodor.dicomproxy.DICOMElement;
import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.dicomproxy.ReadWritableDICOMDataObjectProxy;
import com.torvodor.dicomproxy.VRProxy;

/** A DICOM part 10 file: read, changed by tag and written. */
public class MCfile extends MCattributeSet {

    public MCfile() {
        super(newObject());
    }

    private static ReadWritableDICOMDataObjectProxy newObject() {
        try {
            return new ReadWritableDICOMDataObjectProxy();
        } catch (DICOMProxyException anException) {
            throw new IllegalStateException(anException);
        }
    }

    public void readP10File(String theFileName) {
        readP10File(theFileName, 0);
    }

    /**
     * Reads the file up to, not including, theStopTag (0 reads all); returns the file offset of
     * the stop attribute, or -1 when the whole file was read.
     */
    public long readP10File(String theFileName, int theStopTag) {
        try {
            itsObject.loadFromFile(theFileName, theStopTag >>> 16, theStopTag & 0xFFFF, false);
            return itsObject.getStopOffset();
        } catch (DICOMProxyException anException) {
            throw new UncheckedIOException(new IOException(anException.getMessage(), anException));
        }
    }

    public void readP10File(ReadableByteChannel theChannel) {
        try {
            itsObject.loadFromStream(Channels.newInputStream(theChannel));
        } catch (DICOMProxyException anException) {
            throw new UncheckedIOException(new IOException(anException.getMessage(), anException));
        }
    }

    public void writeP10File(String theFileName) {
        try {
            itsObject.saveToFile(theFileName);
        } catch (DICOMProxyException anException) {
            throw new UncheckedIOException(new IOException(anException.getMessage(), anException));
        }
    }

    public void writeP10File(WritableByteChannel theChannel) {
        OutputStream aStream = new BufferedOutputStream(Channels.newOutputStream(theChannel));
        try {
            itsObject.saveToStream(aStream);
            aStream.flush();
        } catch (DICOMProxyException | IOException anException) {
            throw new UncheckedIOException(new IOException(anException.getMessage(), anException));
        }
    }

    public void dispose() {
        itsObject.freeInstance();
    }

    public String getSOPInstanceUID() {
        return getStringValue(0x00080018, 0);
    }

    /** The transfer syntax of the file that was read; null when it is not known. */
    public MCtransferSyntax getTransferSyntax() {
        return MCtransferSyntax.getSyntax(getStringValue(0x00020010, 0));
    }

    /** Value theIndex, or theDefault when there is none. */
    public String getStringValue(int theTag, int theIndex, String theDefault) {
        String aValue = getStringValue(theTag, theIndex);
        return aValue == null ? theDefault : aValue;
    }

    /** Adds a value to the attribute, creating it when absent. */
    public void addValue(int theTag, String theValue) {
        String anOld = contains(theTag) ? joined(theTag) : null;
        setValue(theTag, anOld == null || anOld.isEmpty() ? theValue : anOld + "\\" + theValue);
    }

    private String joined(int theTag) {
        StringBuilder aBuilder = new StringBuilder();
        for (int i = 0; i < getValueCount(theTag); i++) {
            aBuilder.append(i > 0 ? "\\" : "").append(getStringValue(theTag, i));
        }
        return aBuilder.toString();
    }

    public boolean contains(MCtag theTag) {
        try {
            return itsObject.getPrivateString(theTag.itsCreator, theTag.itsSlot) != null;
        } catch (DICOMProxyException anException) {
            throw new IllegalStateException(anException);
        }
    }

    /** Adds the private attribute, empty, with its creator. */
    public void addAttribute(MCtag theTag, MCvr theVR) {
        try {
            itsObject.getVR(theTag.itsCreator, theTag.itsSlot);
        } catch (DICOMProxyException anException) {
            throw new IllegalStateException(anException);
        }
    }

    public void setValue(MCtag theTag, String theValue) {
        try {
            itsObject.getVR(theTag.itsCreator, theTag.itsSlot).setData(theValue);
        } catch (DICOMProxyException anException) {
            throw new IllegalArgumentException(anException.getMessage(), anException);
        }
    }

    /** Number of attributes in the data set (file meta information included). */
    public int size() {
        int aCount = 0;
        for (Object anEntry : elements()) {
            aCount += anEntry instanceof DICOMElement ? 1 : 0;
        }
        return aCount;
    }

    /**
     * Lists the attributes, a dcmdump-like listing: a heading for the file meta information and
     * one for the data set, then per attribute a line "GGGG EEEE  Name  VR: XX  VM: n" and a line
     * "(length) |value|". Sequence contents are not listed.
     */
    public void list(PrintStream theStream) {
        theStream.println("File Meta Information attributes:");
        boolean isDataSet = false;
        for (Object anEntry : elements()) {
            if (!(anEntry instanceof DICOMElement)) {
                continue;
            }
            DICOMElement anElement = (DICOMElement) anEntry;
            if (!isDataSet && anElement.getGroup() != 2) {
                theStream.println();
                theStream.println("Data Set attributes:");
                isDataSet = true;
            }
            String aValue = anElement.getPrintableValue();
            String aVR = VRProxy.getVRType(anElement.getGroup(), anElement.getElement());
            int aMultiplicity = aValue.isEmpty() ? 0 : aValue.split("\\\\", -1).length;
            theStream.println(String.format("%04X %04X %s  VR: %s  VM: %d", anElement.getGroup(), anElement.getElement(),
                    anElement.getName(), aVR, aMultiplicity));
            theStream.println(String.format("(%07d) |%s|", aValue.length(), aValue));
        }
    }

    @SuppressWarnings("unchecked")
    private List<Object> elements() {
        try {
            return (List<Object>) (List<?>) itsObject.getAllDICOMElements();
        } catch (DICOMProxyException anException) {
            throw new IllegalStateException(anException);
        }
    }
}
