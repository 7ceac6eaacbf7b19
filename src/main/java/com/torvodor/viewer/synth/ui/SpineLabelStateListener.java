/*
 * Callback for spine label settings: receives changes to mode, direction, a keyed checkbox, the L6
 * checkbox and the disk label location; only the mode change returns a boolean to the caller.
 */
package com.torvodor.viewer.synth.ui;

import com.torvodor.preferences.model.SpineLabelPreferences;

import java.awt.geom.Point2D;

public interface SpineLabelStateListener {

	boolean handleModeChange(SpineLabelPreferences.SpineLabelingMode theSelectedMode);

	void handleDirectionChange(SpineLabelPreferences.Direction theSelectedDirection);

	void handleCheckboxChange(String theKey);

	void handleL6CheckboxChange(boolean theState);

	void handleDiskLabelLocationChange(Point2D.Float theFloat);

}
