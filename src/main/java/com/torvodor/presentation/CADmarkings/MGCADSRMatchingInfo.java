package com.torvodor.presentation.CADmarkings;

import com.torvodor.util.PixelSpacing;

/*
 * This class is used to save the matching information between MG image and CADSR
 * Currently only pixel spacing is needed to save in this class
 * It is used to adjust the marking position in calculating the location of the CADmarkings.
 */
public class MGCADSRMatchingInfo {
	
	private PixelSpacing itsImagerPixelSpacing;
	private PixelSpacing itsSRPixelSpacing;
	private PixelSpacing itsAdjustedPixelSpacing;
	
	public void setImagerPixelSpacing(PixelSpacing theImagerPixelSpacing) {
		
		itsImagerPixelSpacing = theImagerPixelSpacing;
	}
	
	public PixelSpacing getImagerPixelSpacing() 
	{
		return itsImagerPixelSpacing;
	}
	
	public void setSRPixelSpacing(PixelSpacing theSRPixelSpacing) 
	{
		itsSRPixelSpacing = theSRPixelSpacing;
	}
	
	public PixelSpacing getSRPixelSpacing() 
	{
		return itsSRPixelSpacing;
	}
	
	/*
	 * AdjustedPixelSpacing is the ratio of the current Imager pixel spacing and the original pixel spacing of CADSR
	 */
	public void adjustPixelSpacing()
	{
		// When either spacing is missing, nothing changes and any earlier adjusted value is kept.
		// When both are equal, an earlier adjusted value is reset to a ratio of one.
		if (isAdjustPixelSpacing()) {
			
			// The same object is updated in place, so a reference returned earlier sees the new
			// ratio.
			if (itsAdjustedPixelSpacing == null) {
				
				itsAdjustedPixelSpacing = new PixelSpacing(1.0, 1.0);
			}
			
			itsAdjustedPixelSpacing.x = itsImagerPixelSpacing.x / itsSRPixelSpacing.x;
			itsAdjustedPixelSpacing.y = itsImagerPixelSpacing.y / itsSRPixelSpacing.y;
		}
		else if (itsAdjustedPixelSpacing != null && itsImagerPixelSpacing != null && itsSRPixelSpacing != null) {
			
			itsAdjustedPixelSpacing.x = 1.0;
			itsAdjustedPixelSpacing.y = 1.0;
		}
	}
	
	private boolean isAdjustPixelSpacing() 
	{
		/*
		 * without both pixel spacings no adjusting is done
		 */
		if (itsImagerPixelSpacing == null || itsSRPixelSpacing == null) 
		{
			return false;
		}
		
		else if (itsImagerPixelSpacing.equals(itsSRPixelSpacing)) 
		{
			return false;
		}
		
		else 
		{	
		    return true;
		}
	}
	
	public PixelSpacing getAdjustedPixelSpacing() 
	{
		return itsAdjustedPixelSpacing;
	}
}
