package com.torvodor.util;

/**
 * Handles the Long String value representation
 */
public class DICOMLOValueHandler extends DICOMValueHandler
{
	public DICOMLOValueHandler(String theDICOMString)
	{
		super(theDICOMString);
	}
	/**
	 * Get a value at a certain index
	 * @param theIndex
	 * @return String value at the specified index
	 */
	public String getValue(int theIndex)
	{
		// Same rule as getStringValue: an index outside 0 to count-1 returns null.
		return super.getStringValue(theIndex);
	}
}
