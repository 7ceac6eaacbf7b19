package com.torvodor.preferences.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The user's window/level presets as the preference keeps them: written with toString, read back
 * with fromString.
 */
public class WindowLevelPresetPreferencesTest {

    @Test
    public void presetNamedWithAnAmpersandIsReadBack() {
        WindowLevelPresetPreferences aPreferences = new WindowLevelPresetPreferences();
        aPreferences.setWindowLevelPresets("CT", new WindowLevelPresetPreferences.WindowLevelPreset[] {
            new WindowLevelPresetPreferences.WindowLevelPreset("Head & Neck", 350, 40, "HU", false, true, false) });
        WindowLevelPresetPreferences aRead = WindowLevelPresetPreferences.fromString(aPreferences.toString());
        assertEquals("Head & Neck", aRead.getWindowLevelPresets("CT")[0].getName());
    }
}
