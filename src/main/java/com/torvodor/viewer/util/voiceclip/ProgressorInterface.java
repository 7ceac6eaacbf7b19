/*
 * Callback contract for recording and playback progress: set a value range and a millisecond
 * limit, then send repeated position updates.
 */
package com.torvodor.viewer.util.voiceclip;

public interface ProgressorInterface {
	
	public void setMinValue(int minimum);
	public void setMaxValue(int maximum);
	public void setCurrentMillisecondsLimit(int maximum);
	public void updateProgressorValues(final int currentLoc, final int currentMilliseconds);

}
