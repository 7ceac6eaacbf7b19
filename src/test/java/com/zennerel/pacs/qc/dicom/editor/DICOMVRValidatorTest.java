package com.zennerel.pacs.qc.dicom.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The value checks per VR that the DICOM tag editor runs through its validator. */
public class DICOMVRValidatorTest {
    private static int reasons(String theVRType, String theValue) {
        return DICOMVRValidator.validate(theVRType, theValue).getReasons().length;
    }

    @Test
    public void acceptsWellFormedValues() {
        assertEquals(0, reasons("DA", "20240229"));
        assertEquals(0, reasons("TM", "235959.123"));
        assertEquals(0, reasons("AS", "045Y"));
        assertEquals(0, reasons("UI", "1.2.840.10008.1.2"));
        assertEquals(0, reasons("DS", "-1.5e3\\2"));
        assertEquals(0, reasons("PN", "Doe^Jane^^Dr"));
        assertEquals(0, reasons("CS", ""));
        assertNull(DICOMVRValidator.validate("OB", "anything"));
    }

    @Test
    public void rejectsMalformedValues() {
        assertEquals(1, reasons("DA", "20230229"));
        assertEquals(1, reasons("TM", "2460"));
        assertEquals(1, reasons("AS", "45Y"));
        assertEquals(1, reasons("UI", "1.02.3"));
        assertEquals(1, reasons("IS", "99999999999"));
        assertEquals(1, reasons("US", "65536"));
        assertEquals(1, reasons("CS", "lower"));
        assertEquals(1, reasons("SH", "seventeen chars.."));
        assertEquals(2, reasons("DS", "x\\y"));
    }
}
