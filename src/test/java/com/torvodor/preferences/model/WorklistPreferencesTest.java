package com.torvodor.preferences.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * A worklist's saved layout as the preferences keep it: columns, widths, sort and the consolidated
 * view flag, read back in the forms the flag is stored in.
 */
public class WorklistPreferencesTest {

    @Test
    public void savedLayoutIsReadBackPerWorklist() {
        WorklistPreferences aPreferences = WorklistPreferences.fromString(
            "3=PatientName:120:1:ascending,StudyDate:80,consolidatedView:yes;4=Modality:40,consolidatedView:OFF");
        WorklistPreferences.WorklistPreferenceItem aFirst = aPreferences.getWorklistPreference().get(0);
        assertEquals(3, aFirst.getWorklistId());
        assertEquals(Arrays.asList("PatientName", "StudyDate"), aFirst.getColumnHeaderNames());
        assertEquals(Arrays.asList("120", "80"), aFirst.getColumnHeaderWidth());
        assertTrue(aFirst.isConsolidatedView());
        assertFalse(aPreferences.getWorklistPreference().get(1).isConsolidatedView());
        assertEquals(null, WorklistPreferences.fromString("x=Modality:40"));
        // saved again (the worklist header edit's Apply) with an unsorted column
        assertEquals("3=PatientName:120:1:ascending,StudyDate:80", WorklistPreferences.fromString("3=PatientName:120:1:ascending,StudyDate:80").toString());
        // a sorted column kept without its sort type, before one kept with both
        assertEquals("3=PatientName:120:1,StudyDate:80:2:ascending", WorklistPreferences.fromString("3=PatientName:120:1,StudyDate:80:2:ascending").toString());
    }
}
