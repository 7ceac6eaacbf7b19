package com.torvodor.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The window/level presets of an image: the n-th name of the explanation goes with the n-th width
 * and center, also where a name or a value is left empty.
 */
public class WindowLevelPresetValuesTest {

    @Test
    public void anEmptyValueKeepsTheLaterPresetsInPlace() {
        int anIndex = new WindowCenterWidthExplanation("BRAIN\\\\BONE").getValueIndex("BONE");
        assertEquals(2, anIndex);
        assertEquals(2000, new WindowWidth("80\\350\\2000").getValue(anIndex), 0);
        assertEquals(500, new WindowCenter("40\\\\500").getValue(anIndex), 0);
        assertEquals(0, new WindowCenter("40\\\\500").getValue(1), 0);
    }
}
