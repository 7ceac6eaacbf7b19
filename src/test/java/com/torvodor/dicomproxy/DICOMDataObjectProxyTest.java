package com.torvodor.dicomproxy;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import org.junit.Test;

/** Frames of encapsulated pixel data as the decompressor reads them from a saved file. */
public class DICOMDataObjectProxyTest {

    /**
     * A JPEG image of two frames whose first frame spans two fragments: the basic offset table
     * gives each frame its own fragments.
     */
    @Test
    public void framesSpanningSeveralFragmentsAreFoundThroughTheOffsetTable() throws Exception {
        byte[] aFirstA = {1, 2, 3, 4};
        byte[] aFirstB = {5, 6, 7, 8};
        byte[] aSecond = {9, 10, 11, 12};
        ReadWritableDICOMDataObjectProxy anObject = new ReadWritableDICOMDataObjectProxy();
        anObject.itsTransferSyntax = "1.2.840.10008.1.2.4.50";
        anObject.putString(0x00020010, "UI", anObject.itsTransferSyntax);
        anObject.putString(0x00280008, "IS", "2");
        DICOMAttribute aPixelData = new DICOMAttribute(DICOMFileCodec.PIXEL_DATA, "OB");
        aPixelData.itsFragments = new ArrayList<byte[]>();
        // each fragment's item header takes 8 bytes: the second frame starts at 2 * (8 + 4)
        aPixelData.itsFragments.add(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(0).putInt(24).array());
        aPixelData.itsFragments.add(aFirstA);
        aPixelData.itsFragments.add(aFirstB);
        aPixelData.itsFragments.add(aSecond);
        anObject.putAttribute(aPixelData);
        ByteArrayOutputStream aFile = new ByteArrayOutputStream();
        anObject.saveToStream(aFile);

        ReadWritableDICOMDataObjectProxy aRead = new ReadWritableDICOMDataObjectProxy();
        aRead.loadFromStream(new ByteArrayInputStream(aFile.toByteArray()));
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, aRead.getFrame(0));
        assertArrayEquals(aSecond, aRead.getFrame(1));
        anObject.freeInstance();
        aRead.freeInstance();
    }
}
