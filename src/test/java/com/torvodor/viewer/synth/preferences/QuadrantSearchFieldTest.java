package com.torvodor.viewer.synth.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The overlay fields read the DICOM dictionary config/DICOM.dct of the installation directory
 * (the working directory): the search list holds "GGGG,EEEE Name" and the names map to their VR.
 */
public class QuadrantSearchFieldTest
{
    @Test
    public void dictionaryIsRead()
    {
        assertTrue(QuadrantSearchField.DICOM_OVERLAYS_SEARCH_LIST.contains("0010,0010 PatientName"));
        assertEquals("PN", QuadrantSearchField.DICOM_CODE_TO_TYPE_MAP.get("PatientName"));
        assertEquals("DS", QuadrantSearchField.DICOM_CODE_TO_TYPE_MAP.get("SliceLocation"));
    }
}
