package com.torvodor.util;

/**
* Window Center paramater ([WW]00281050) 
*/
public class WindowCenter extends DICOMDSValueHandler
{
	/**
	* @param  theData The raw value handled by this ValueHandler
	*/
	public WindowCenter(final String theData)
	{
		// Raw text goes unchanged to the decimal-string handler.
		super(theData);
	}
}
