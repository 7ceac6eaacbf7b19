/*
 * Copies the x, y and z ranges of a CROP_BOX_PARAMS into "min,max" strings and rebuilds a fresh
 * CROP_BOX_PARAMS from them.
 */
package com.torvodor.viewer.render3d;

import com.fovia.hdrcsrv.CROP_BOX_PARAMS;
import com.fovia.hdrcsrv.RANGE_PARAMS;

public class CropBoxSettings {
	
	public RangeSettings xr;
	public RangeSettings yr;
	public RangeSettings zr;

	/**
	 * theCropBox must not be null, but a null range inside it is kept as an empty string.
	 */
	public CropBoxSettings(CROP_BOX_PARAMS theCropBox){
		xr = new RangeSettings(theCropBox.getXr());
		yr = new RangeSettings(theCropBox.getYr());
		zr = new RangeSettings(theCropBox.getZr());
	}
	
	public CROP_BOX_PARAMS getCROP_BOX_PARAMS()
	{
		CROP_BOX_PARAMS aCrop_box_params = new CROP_BOX_PARAMS();
		aCrop_box_params.setXr(xr.getRANGE_PARAMS());
		aCrop_box_params.setYr(yr.getRANGE_PARAMS());
		aCrop_box_params.setZr(zr.getRANGE_PARAMS());
		return aCrop_box_params;
	}
	
	static class RangeSettings{
		private String itsRangeSettings = "";
		public RangeSettings(RANGE_PARAMS theRangeParams) {
			if(theRangeParams != null) {
				itsRangeSettings = theRangeParams.getMin()+","+theRangeParams.getMax();
			}
		}
		
		public RANGE_PARAMS getRANGE_PARAMS()
		{
			RANGE_PARAMS aRange_params = new RANGE_PARAMS();
			String[] aSplit = itsRangeSettings.split(",");
			// An empty string splits into one part, so a range copied from null yields a
			// RANGE_PARAMS whose Min and Max are not set here.
			if(aSplit!=null && aSplit.length>1)
			{
				aRange_params.Min = Integer.parseInt(aSplit[0]);
				aRange_params.Max = Integer.parseInt(aSplit[1]);
			}
			return aRange_params;
		}
		
	}
}
