/*
 * Holds the row and column patient orientation and the imager pixel spacing of the source image.
 * getPatientOrientation joins the two orientation values into one multi-valued string.
 */
package com.torvodor.presentation.CADmarkings;

import com.torvodor.util.PixelSpacing;

/*
 * Holds the source image's patient orientation and imager pixel spacing.
 */

public class SourceImageInfo 
{
	private String itsPatientOrientationRow = null;
	private String itsPatientOrientationColumn = null;
	private PixelSpacing itsImagerPixelSpacing = null;
	
	public void setPatientOrientationRow(String thePatientOrientationRow)
	{
		itsPatientOrientationRow = thePatientOrientationRow;
	}
	
	public String getPatientOrientationRow() 
	{
		return itsPatientOrientationRow;
	}
	
	public void setPatientOrientationColumn(String thePatientOrientationColumn)
	{
		itsPatientOrientationColumn = thePatientOrientationColumn;
	}
	
	public String getPatientOrientationColumn() 
	{
		return itsPatientOrientationColumn;
	}
	
	public String getPatientOrientation()
	{
		String aPatientOrientation = null;
		
		aPatientOrientation = itsPatientOrientationRow;
		// Joins row and column with a single backslash, the DICOM multi-value separator. For
		// example, "A" and "R" give "A\R", and an unset value appears as the text "null".
		aPatientOrientation += "\\";
		aPatientOrientation += itsPatientOrientationColumn;		
		
		return aPatientOrientation;
	}
	
	public void setImagerPixelSpacing(PixelSpacing theImagerPixelSpacing)
	{
		itsImagerPixelSpacing = theImagerPixelSpacing;
	}
	
	public PixelSpacing getImagerPixelSpacing()
	{
		return itsImagerPixelSpacing;
	}
}
