package com.torvodor.dicomproxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Part 10 files written and read back in each transfer syntax, as the study query reads them. */
public class DICOMDataObjectProxyTest {
    @Rule
    public TemporaryFolder itsFolder = new TemporaryFolder();

    private File write(String theTransferSyntax) throws Exception {
        ReadWritableDICOMDataObjectProxy anObject = new ReadWritableDICOMDataObjectProxy();
        anObject.replaceVR(VRProxy.getVR(anObject, 0x00100010, "Doe^Jane"));
        anObject.replaceVR(VRProxy.getVR(anObject, 0x0020000D, "1.2.3"));
        anObject.replaceVR(VRProxy.getVR(anObject, 0x00080018, "1.2.3.4.5"));
        anObject.replaceVR(VRProxy.getVR(anObject, 0x00280011, (short) 3));
        anObject.replaceVR(VRProxy.getVR(anObject, 0x00280030, "0.5\\0.25"));
        anObject.replaceVR(VRProxy.getVR(anObject, 0x7FE00010, ByteBuffer.wrap(new byte[] {1, 0, (byte) 0xFF, (byte) 0xFF})));
        PrivateVR anOriginal = new PrivateVR("TORVODOR0", anObject.getEndian());
        anOriginal.setGroup(0x0023);
        anOriginal.setElement(0x01);
        anOriginal.setData("9.8.7");
        anObject.replaceVR(anOriginal);
        anObject.addSequenceItem(0x00082112).replaceVR(VRProxy.getVR(anObject, 0x00081155, "5.6"));
        File aFile = itsFolder.newFile();
        anObject.saveToFile(aFile.getPath(), "TEST", theTransferSyntax);
        anObject.freeInstance();
        return aFile;
    }

    @Test
    public void readsBackWhatWasWrittenInEachTransferSyntax() throws Exception {
        for (String aSyntax : new String[] {"DICOM_CHAPTER_10_EXPLICIT_LITTLE_ENDIAN",
                "DICOM_CHAPTER_10_IMPLICIT_LITTLE_ENDIAN", "DICOM_CHAPTER_10_EXPLICIT_BIG_ENDIAN"}) {
            File aFile = write(aSyntax);
            DICOMDataObjectProxy aHeader = new ReadOnlyDICOMDataObjectProxy(aFile.getPath(), 0x7FE0, 0x0010, false, null, false);
            assertEquals(aSyntax, "Doe^Jane", aHeader.getString("PatientName"));
            assertEquals("1.2.3", aHeader.getString(0x0020, 0x000D));
            assertEquals("9.8.7", aHeader.getPrivateString("TORVODOR0", "OrigSOPInstUID"));
            int[] aColumns = new int[1];
            assertTrue(aHeader.getUINT16("Columns", aColumns));
            assertEquals(3, aColumns[0]);
            assertArrayEquals(new double[] {0.5, 0.25}, aHeader.getDOUBLEArray("PixelSpacing"), 0);
            DICOMDataObjectProxy[] anItems = aHeader.getSequence("SourceImageSequence");
            assertEquals("5.6", anItems[0].getString("ReferencedSOPInstanceUID"));
            DICOMUtils.freeInstances(anItems);
            assertNull("stops before the pixel data", aHeader.getBytes(0x7FE00010));
            assertFalse(aHeader.getUINT16("Rows", aColumns));
            aHeader.freeInstance();
            ReadWritableDICOMDataObjectProxy aWhole = new ReadWritableDICOMDataObjectProxy();
            aWhole.loadFromFile(aFile.getPath(), 0, 0, false);
            assertArrayEquals(new int[] {1, 65535}, aWhole.getUINT16Array(0x7FE0, 0x0010));
            aWhole.freeInstance();
        }
    }

    @Test
    public void modificationsReplaceAndRemove() throws Exception {
        ReadWritableDICOMDataObjectProxy anObject = new ReadWritableDICOMDataObjectProxy();
        anObject.loadFromFile(write("DICOM_CHAPTER_10_EXPLICIT_LITTLE_ENDIAN").getPath(), 0, 0, false);
        anObject.applyModifications(new DICOMAttributeModification[] {
            new DICOMAttributeModification(0x0010, 0x0010, 1, "Roe^Richard"),
            new DICOMAttributeModification(0x0023, 0x1001, 0, "")});
        assertEquals("Roe^Richard", anObject.getString("PatientName"));
        assertNull(anObject.getPrivateString("TORVODOR0", "OrigSOPInstUID"));
        anObject.freeInstance();
    }

    @Test
    public void releasedObjectsAndUnknownKeywordsFail() throws Exception {
        DICOMDataObjectProxy aHeader = new ReadOnlyDICOMDataObjectProxy(write("DICOM_CHAPTER_10_EXPLICIT_LITTLE_ENDIAN").getPath(),
                0, 0, false, null, false);
        aHeader.grabInstance();
        aHeader.freeInstance();
        assertEquals("Doe^Jane", aHeader.getString("PatientName"));
        assertTrue(aHeader.lockHandle() != 0);
        aHeader.freeInstance();
        assertTrue("a locked handle keeps the object", aHeader.isValid());
        aHeader.unlockHandle();
        assertFalse(aHeader.isValid());
        assertEquals(0, aHeader.lockHandle());
        try {
            aHeader.getString("PatientName");
            assertTrue("released", false);
        } catch (DICOMProxyException anException) {
            // expected
        }
        try {
            new ReadWritableDICOMDataObjectProxy().getString("NoSuchKeyword");
            assertTrue("unknown keyword", false);
        } catch (DICOMProxyException anException) {
            // expected
        }
    }
}
