package com.torvodor.util;

/**
* Window Center/Width Explanation paramater ([WW]00281055) 
*/
public class WindowCenterWidthExplanation extends DICOMLOValueHandler
{
	/**
	* @param  theData The raw value handled by this ValueHandler
	*/
	public WindowCenterWidthExplanation(final String theData)
	{
		// Raw text goes unchanged to the long-string handler.
		super(theData);
	}
}
