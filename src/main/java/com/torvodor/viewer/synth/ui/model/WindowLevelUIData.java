package com.torvodor.viewer.synth.ui.model;

/**
 * Holds one window width and center, plus a flag saying whether they are used as given or adjusted
 * to a data set's pixel range. No range check is made on either value.
 */
public class WindowLevelUIData {

	/**
	 * private int itsWindowWidth
	 */
	private int itsWindowWidth;

	/**
	 * private int itsWindowCenter
	 */
	private int itsWindowCenter;
	
	/**
	 * Boolean flag indicating if center
	 * and width should be used as is or adjusted
	 * to fall within a given data set's pixel range.
	 */
	private boolean itsUseRange;
	
	/**
	 * Constructor for basic center/width values. Width and center
	 * will not be adjusted to fall within a series' pixel range.
	 * @param theWindowWidth
	 * @param theWindowCenter
	 */
	public WindowLevelUIData(int theWindowWidth, int theWindowCenter) {
		// Two-argument form: the use range flag defaults to false.
		this(theWindowWidth, theWindowCenter, false);
	}
	
	/**
	 * Constructor for width, center and additional use range flag.
	 * The use range flag indicates if the center and width should always
	 * fall within a given data set's pixel range or used as supplied
	 * without any adjustment.
	 * @param theWindowWidth int width
	 * @param theWindowCenter int center
	 * @param theUseRange boolean use range flag
	 */
	public WindowLevelUIData(int theWindowWidth, int theWindowCenter, boolean theUseRange) {
		itsWindowWidth = theWindowWidth;
		itsWindowCenter = theWindowCenter;
		itsUseRange = theUseRange;
	}

	/**
	 * @return the itsWindowCenter
	 */
	public int getWindowCenter() {
		return itsWindowCenter;
	}

	/**
	 * @param theWindowCenter
	 *            the itsWindowCenter to set
	 */
	public void setWindowCenter(int theWindowCenter) {
		itsWindowCenter = theWindowCenter;
	}

	/**
	 * @return the itsWindowWidth
	 */
	public int getWindowWidth() {
		return itsWindowWidth;
	}

	/**
	 * @param theWindowWidth
	 *            the itsWindowWidth to set
	 */
	public void setWindowWidth(int theWindowWidth) {
		itsWindowWidth = theWindowWidth;
	}

	/**
	 * @return the itsUseRange
	 */
	public boolean getUseRange() {
		return itsUseRange;
	}

	/**
	 * @param theUseRange flag indicating if width and center should
	 *                    be adjusted to fall in a series' pixel range
	 *                    or used as supplied
	 */
	public void setUseRange(boolean theUseRange) {
		itsUseRange = theUseRange;
	}
	
	/**
	 * Creates the following string representation:
	 * "WindowLevel[center = 10,width = 20,use range = true]"
	 */
	@Override
	public String toString() {
		// Center is printed before width, although the constructors take width first. new
		// WindowLevelUIData(20, 10, true) gives "WindowLevel[center = 10,width = 20,use range =
		// true]".
		StringBuffer buffer = new StringBuffer();
		buffer.append("WindowLevel[");
		buffer.append("center = ").append(itsWindowCenter).append(",");
		buffer.append("width = ").append(itsWindowWidth).append(",");
		buffer.append("use range = ").append(itsUseRange? "true": "false");
		buffer.append("]");
		return buffer.toString();
	}

}
