package com.torvodor.viewer.container.threed;

import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.util.DicomOverlayUtilities;

/**
 * Holds the base and overlay window/level arrays and their image sets for a 3D view.
 */
public class ThreeDOverlayValues
{
	private long[] itsBaseWindowLevelValue;

	private long[] itsOverlayWindowLevelValue;
	
	private ReadOnlyImageSet itsBaseImage;
	
	private ReadOnlyImageSet itsOverlayImage;
	
	/**
	 * The arrays are stored as passed, so callers holding them see any later change.
	 */
	public ThreeDOverlayValues(long[] theBaseWindowLevelValue, long[] theOverlayWindowLevelValues)
	{
		itsBaseWindowLevelValue = theBaseWindowLevelValue;
		itsOverlayWindowLevelValue = theOverlayWindowLevelValues;
	}

	/**
	 * @return the itsBaseWindowLevelValue
	 */
	public long[] getBaseWindowLevelValue()
	{
		return itsBaseWindowLevelValue;
	}

	/**
	 * @return the itsOverlayWindowLevelValue
	 */
	public long[] getOverlayWindowLevelValue()
	{
		return itsOverlayWindowLevelValue;
	}
	
	
	/**
	 * @return true if both base and overlay window level values are set
	 */
	public boolean isFusion()
	{
		// Only non-null is checked here; the length checks are in the isValid methods.
		return itsBaseWindowLevelValue != null && itsOverlayWindowLevelValue != null;
	}
	
	public boolean isValidBaseWindowLevel()
	{
		// Valid means exactly two values.
		return itsBaseWindowLevelValue != null && itsBaseWindowLevelValue.length == 2;
	}

	public boolean isValidOverlayWindowLevel()
	{
		return itsOverlayWindowLevelValue != null && itsOverlayWindowLevelValue.length == 2;
	}
	
	/**
	 * @param theGroup
	 * @param theElement
	 * @return true if the tag is hidden for 3D
	 */
	public boolean isHideFor3d(int theGroup, int theElement)
	{
		boolean isFound = false;
		// -1 in either part means no tag, so it is never hidden.
		if (theGroup == -1 || theElement == -1)
		{
			return isFound;
		}
		// The group and element string is parsed by Integer.decode into one combined number, which
		// is compared with the values below.
		int dicomTagValue = Integer.decode(DicomOverlayUtilities.getGroupElementString(theGroup, theElement));
		
		// Tags (0020,0013), (0020,1041) and (0018,0050)
		if (dicomTagValue == 2097171 || dicomTagValue == 2101313 || dicomTagValue == 1572944)
		{
			isFound = true;
		}
		return isFound;
	}

	/**
	 * @return the itsBaseImage
	 */
	public ReadOnlyImageSet getBaseImage()
	{
		return itsBaseImage;
	}

	/**
	 * @param itsBaseImage the itsBaseImage to set
	 */
	public void setBaseImage(ReadOnlyImageSet itsBaseImage)
	{
		this.itsBaseImage = itsBaseImage;
	}

	/**
	 * @return the itsOverlayImage
	 */
	public ReadOnlyImageSet getOverlayImage()
	{
		return itsOverlayImage;
	}

	/**
	 * @param itsOverlayImage the itsOverlayImage to set
	 */
	public void setOverlayImage(ReadOnlyImageSet itsOverlayImage)
	{
		this.itsOverlayImage = itsOverlayImage;
	}
}
