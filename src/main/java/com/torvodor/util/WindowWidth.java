package com.torvodor.util;

/**
* Window Width parameter ([WW]00281051) 
*/
public class WindowWidth extends DICOMDSValueHandler
{
	/**
	* @param  theData The raw value handled by this ValueHandler
	*/
	public WindowWidth(final String theData)
	{
		// Raw text goes unchanged to the decimal-string handler.
		super(theData);
	}
}
