package com.torvodor.util;

public abstract class DICOMValueHandler
{
	private String[] itsValueSet = null;
	private int itsValueCount = 0;
	/**
	 * Setup the value in its string form
	 * @param theData
	 */
	public DICOMValueHandler(String theData)
	{
		parseObject(theData);
	}
	public void setData(String theData)
	{
		itsValueSet = null;
		itsValueCount = 0;
		parseObject(theData);
	}
	// Splits the multi-valued DICOM string on backslashes.
	private void parseObject(String theDICOMString)
	{
		int anIndex = 0;
		// Empty values between separators are kept, so a raw value A\\B gives three values and
		// later indexes stay in place. An empty string gives none, and a null string throws
		// NullPointerException.
		String[] aValueList = theDICOMString.length() == 0 ? new String[0] : theDICOMString.split("\\\\", -1);
		String aValue = null;
		itsValueCount = aValueList.length;
		itsValueSet = new String[itsValueCount];
		if (itsValueSet != null)
		{
			while(anIndex < aValueList.length)
			{
				aValue = null;
				aValue = aValueList[anIndex];
				if (aValue != null)
				{
					itsValueSet[anIndex++] = aValue;	
				}
			}
		}
		
	}
	/**
	 * Get the number of elements
	 * @return number of elements in this value
	 */
	public int getValueCount()
	{
		return itsValueCount;
	}
	/**
	 * Find the value at the specified index
	 * @param theIndex
	 * @return String value at the specified index
	 */
	public String getStringValue(int theIndex)
	{
		String aValue = null;
		// Out-of-range indexes return null rather than throwing.
		if (itsValueSet != null && theIndex >= 0 && theIndex < itsValueCount)
		{
			aValue = itsValueSet[theIndex];
		}
		return aValue;
	}
	/**
	 * Get the index position of a given value
	 * @param theValue String to find in this value
	 * @return int of value position or -1 of value not found
	 */
	public int getValueIndex(String theValue)
	{
		if (itsValueSet != null && theValue != null)
		{
			for (int i = 0; i < itsValueSet.length; i++)
			{
				if (theValue.equals(itsValueSet[i])) return i;
			}
		}
		return -1;
	}
}
