package com.torvodor.viewer.synth.ui;

import com.torvodor.util.StringUtils;

/**
 * A routing destination together with the text and tool-tip used to display it.
 */
public class RouteDestination {

	/**
	 * Describes the type of key for the destination
	 */
	private String type;

	/**
	 * The AE title of the destination.
	 */
	private String aeTitle;

	/**
	 * The user-friendly name displayed by the GUI
	 */
	private String stationName;

	/**
	 * Description of the destination device, used when no station name is available.
	 */
	private String deviceDescription;
	
	/**
	 * A flag which indicates that this destination was recently dispatched to.
	 */
	private boolean recentlyUsed;

	/**
	 * Indicates the value for the destination that will be available to the user.
	 * E.g. Station name, device description, or aeTitle
	 */
	private String cellValue;

	/**
	 * These tool-tips should correspond to the AeTitle of the destination.
	 */
	private String cellToolTip;

	public RouteDestination(String theType, String theAeTitle, String theStationName, String theDeviceDescription, boolean isRecentlyUsed)
	{
		type = theType;
		aeTitle = theAeTitle;
		stationName = theStationName;
		deviceDescription = theDeviceDescription;
		recentlyUsed = isRecentlyUsed;

		// Display precedence is station name, then device description, then AE title, and a null
		// or empty value counts as missing. For example, an empty station name with description
		// "CT room" shows "CT room".
		if (!StringUtils.isNullOrEmpty(theStationName))
		{
			cellValue = theStationName;
		}
		else if (!StringUtils.isNullOrEmpty(theDeviceDescription))
		{
			cellValue = theDeviceDescription;
		}
		else
		{
			// Just show AETitle as a last resort
			cellValue = theAeTitle;
		}

		// The tool-tip is always the AE title, whichever value is displayed.
		cellToolTip = theAeTitle;
	}

	/**
	 * @return the type
	 */
	public String getType()
	{
		return type;
	}

	/**
	 * @return the aeTitle
	 */
	public String getAeTitle()
	{
		return aeTitle;
	}

	/**
	 * @return the stationName
	 */
	public String getStationName()
	{
		return stationName;
	}

	/**
	 * @return the deviceDescription
	 */
	public String getDeviceDescription()
	{
		return deviceDescription;
	}

	/**
	 * @param cellValue the cellValue to set
	 */
	public void setCellValue(String cellValue)
	{
		// Overrides the derived display text. The tool-tip is not changed.
		this.cellValue = cellValue;
	}

	/**
	 * @return the cellValue
	 */
	public String getCellValue()
	{
		return cellValue;
	}

	/**
	 * @return the cellToolTip
	 */
	public String getCellToolTip()
	{
		return cellToolTip;
	}

	/**
	 * @return the recentlyUsed
	 */
	public boolean isRecentlyUsed()
	{
		return recentlyUsed;
	}

	/**
	 * @param recentlyUsed the recentlyUsed to set
	 */
	public void setRecentlyUsed(boolean recentlyUsed)
	{
		this.recentlyUsed = recentlyUsed;
	}

	/**
	 * Lists every field except cellToolTip.
	 */
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append("RouteDestination [");
		buf.append("type=");
		buf.append(type);
		buf.append(", cellValue=");
		buf.append(cellValue);
		buf.append(", aeTitle=");
		buf.append(aeTitle);
		buf.append(", stationName=");
		buf.append(stationName);
		buf.append(", deviceDescription=");
		buf.append(deviceDescription);
		buf.append(", isRecentlyUsed=");
		buf.append(recentlyUsed);
		buf.append("]");

		return buf.toString();
	}
}
