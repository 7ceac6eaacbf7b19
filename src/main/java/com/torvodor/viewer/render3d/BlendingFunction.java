/*
 * Blends two 8-bit image buffers into a destination buffer byte by byte. A stored fraction picks
 * the mode: at exactly 0.5 the pixels are summed with saturation at 255, otherwise each pair is
 * interpolated by that fraction after a buffer length check.
 */
package com.torvodor.viewer.render3d;

import com.fovia.hdrc.hdrcIBlendedRCFunction;
import com.fovia.hdrc.utils.interpolation.hdrcInterpolation;

import org.apache.log4j.Logger;

public class BlendingFunction implements AbstractBlendingFunction,hdrcIBlendedRCFunction {
	private static final Logger itsLogger = Logger.getLogger(BlendingFunction.class);
	/**
	 * The default 0.5 selects the additive path, and so does setBlendingPercentage(50).
	 */
	private double itsOverlayPercent = 0.5;
	private int itsImageWidth;
	private int itsImageHeight;
	
	@Override
	public void blend(int width, int height, byte[] dest, byte[] src0, byte[] src1) {
		if (itsOverlayPercent == 0.5){
			blendFunctionAdditive(width, height, dest, src0, src1);
			return;
		}

		itsImageWidth = width;
		itsImageHeight = height;
		if(!validateImageBuffers(src0, src1))
			return;

		//blend percentage		
		int total = dest.length;
		double val0 = 0, val1 = 0;
		double blendedVal = 0;
		for (int i = 0; i < total; i++) {
			// Java bytes are signed, so adding 256 to a negative byte recovers its unsigned 0..255
			// value; for example, -56 becomes 200.
			val0 = src0[i] < 0 ? src0[i] + 256 : src0[i];
			val1 = src1[i] < 0 ? src1[i] + 256 : src1[i];
			blendedVal = hdrcInterpolation.lerp(val0, val1, itsOverlayPercent);
			dest[i] = (byte) blendedVal;
		}
	}
	
	//checks image pixels buffers
	private boolean validateImageBuffers(byte[] src0, byte[] src1)
	{
		boolean bValidate = false;
		
		// Equal lengths pass without any check; otherwise only the shorter buffer must hold
		// exactly width*height bytes, one per pixel.
		if (src0.length != src1.length) {
			boolean bSrc0LenGreater = src0.length > src1.length;
			if (bSrc0LenGreater) {
				if (itsImageWidth * itsImageHeight != src1.length) {
					itsLogger.error("src1 buffer is not 8-bits per pixel");
					return bValidate;
				}
			} else {
				if (itsImageWidth * itsImageHeight != src0.length) {
					itsLogger.error("src0 buffer is not 8-bits per pixel");
					return bValidate;
				}
			}
		}
		bValidate = true; //validation passed
		return bValidate;
	}
	
	private void blendFunctionAdditive(int width, int height, byte[] dest, byte[] src0, byte[] src1) {
		int total = dest.length;
		int val0 = 0, val1 = 0;
		for (int i = 0; i < total; i++) {
			val0 = src0[i] < 0 ? src0[i] + 256 : src0[i];
			val1 = src1[i] < 0 ? src1[i] + 256 : src1[i];
			// Saturating sum: 200 + 100 = 300 is clamped to 255, which is stored as byte -1.
			if ((val0 + val1) < 255)
				dest[i] = (byte) (val0 + val1);
			else
				dest[i] = (byte) 255;
		}					
	}
	
	/**
	 * @param overlayPercent the overlayPercent to set
	 */
	public void setBlendingPercentage(double overlayPercent) {
		// A percentage is stored as a clamped fraction: 150 becomes 1.0 and -10 becomes 0.0.
		itsOverlayPercent = overlayPercent/100.0;
		if(itsOverlayPercent>1.0) itsOverlayPercent=1.0;
		if(itsOverlayPercent<0.0) itsOverlayPercent=0.0;	
	}

	
	/**
	 * @return the overlayPercent
	 */
	public double getBlendingPercentage() {
		return itsOverlayPercent * 100;
	}

}
