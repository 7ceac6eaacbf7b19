/*
 * Holds the magnifier's mode (normal or invert) and its zoom factor in a single shared instance,
 * which the preference menu and the magnify glass tool read and write.
 */
package com.torvodor.viewer.command.image;

public class MagnificationMode
{
	public static final int  NORMAL_MODE = 0;
	public static final int  INVERT_MODE = 1;
	public static final double DEFAULT_ZOOM_FACTOR = 1.5;
	public static MagnificationMode getInstance()
	{
		return itsMagnificationMode;
	}

	public int getMagnificationMode() {
		return itsMode;
	}

	public void setMagnificationMode(int theMode) {
		itsMode = theMode;
	}
	/**
	 * Created when the class loads, so getInstance never returns null.
	 */
	private static  MagnificationMode itsMagnificationMode = new MagnificationMode();
	
	private int itsMode = NORMAL_MODE;
	private double itsZoomFactor = DEFAULT_ZOOM_FACTOR;
	public double getZoomFactor()
	{
		return itsZoomFactor;
	}
	
	public void setZoomFactor(double theZoomFactor)
	{
		itsZoomFactor = theZoomFactor;
	}
}
