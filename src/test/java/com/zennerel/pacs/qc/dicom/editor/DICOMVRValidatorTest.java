package com.zennerel.pacs.qc.dicom.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The value checks per VR that the DICOM tag editor runs through its validator: one case for each rule. */
public class DICOMVRValidatorTest {
    private static int reasons(String theVRType, String theValue) {
        return DICOMVRValidator.validate(theVRType, theValue).getReasons().length;
    }

    /** Each value of a multi-valued string is checked; an empty value is valid; a VR with no check gives none. */
    @Test
    public void checksEachValueAndSkipsEmptyAndUnknown() {
        assertEquals(0, reasons("DS", "-1.5e3\\2"));
        assertEquals(2, reasons("DS", "x\\y"));
        assertEquals(0, reasons("CS", ""));
        assertNull(DICOMVRValidator.validate("OB", "anything"));
    }

    @Test
    public void rejectsValuesAgainstTheirVRsRule() {
        assertEquals(0, reasons("DA", "20240229"));
        assertEquals(1, reasons("DA", "20230229"));
        assertEquals(1, reasons("TM", "2460"));
        assertEquals(1, reasons("AS", "45Y"));
        assertEquals(1, reasons("UI", "1.02.3"));
        assertEquals(1, reasons("IS", "99999999999"));
        assertEquals(1, reasons("US", "65536"));
        assertEquals(1, reasons("CS", "lower"));
        assertEquals(1, reasons("SH", "seventeen chars.."));
    }
}
