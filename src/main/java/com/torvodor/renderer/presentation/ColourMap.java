package com.torvodor.renderer.presentation;

import com.fovia.hdrcsrv.COLORED_POINT;
import com.fovia.hdrcsrv.RENDER_PARAMS;
import com.fovia.hdrcsrv.RENDER_RANGE_PARAMS;

import java.awt.Color;

import org.apache.log4j.Logger;

/**
 * Holds a named colour map as COLORED_POINT values and builds render ranges from it, spreading the
 * colours evenly across a window level.
 */
public class ColourMap {
	/**
	 * Logger
	 */
	private static final Logger itsLogger = Logger.getLogger(ColourMap.class);

	/**
	 * Maximum value to set the opacity in the render ranges.
	 */
	private static final int itsMaxOpacity = 4095;

	/**
	 * Maximum value for scalar value.
	 */
	private static final int itsMaxScalarValue = 65535;
	
	/**
	 * Value to set the brightness within the render ranges.
	 */
	private static final int itsBrightnessVal = 205;
	
	/**
	 * Maximum points in a RENDER_RANGE_PARAMS.
	 */
	private static final int itsMaxCPs = 50;

	/**
	 * Maximum RENDER_RANGE_PARAMS in a RENDER_PARAMS.
	 */
	private static final int itsMaxRRPs = 8;

	/**
	 * Colour Mapping color points
	 */
	protected COLORED_POINT[] itsMapColors = null;

	/**
	 * Colour Mapping name
	 */
	protected String itsName = null;
	
	/**
	 * ColourMap constructor
	 * 
	 * @param theMapName Colour Mapping name
	 * @param theMapColors Colour Mapping color points
	 */
	public ColourMap(final String theMapName, final COLORED_POINT[] theMapColors) {
		// A null colour array leaves itsMapColors null, but getMapColors and createRenderRanges
		// both need it set. Otherwise each point is built into a new array, so later changes to
		// the caller's array do not reach this map.
		itsName = theMapName;
		if (theMapColors != null) {
			itsMapColors = new COLORED_POINT[theMapColors.length];
			for (int i = 0; i < itsMapColors.length; i++) {
				itsMapColors[i] = new COLORED_POINT(theMapColors[i]);
			}
		}
	}

	/**
	 * Get Colour Mapping name
	 * 
	 * @return Colour Mapping name
	 */
	public String getName() {
		return itsName;
	}
	
	/**
	 * Colour Mapping colours
	 * 
	 * @return array of Color
	 */
	public Color[] getMapColors() {
		Color[] aColors = new Color[itsMapColors.length];
		for (int iMapIdx = 0; iMapIdx < itsMapColors.length; iMapIdx++) {
			// c holds the colour as BBGGRR, with red in the low byte and blue in bits 16 to 23.
			// For example, c = 0x0080FF gives R 255, G 128, B 0.
			int R = (itsMapColors[iMapIdx].c >> 0) & 255;
			int G = (itsMapColors[iMapIdx].c >> 8) & 255;
			int B = (itsMapColors[iMapIdx].c >> 16) & 255;
			aColors[iMapIdx] = new Color(R, G, B);
		}
		return aColors;
	}
	
	/**
	 * Create the render range parameters for the render parameters
	 * 
	 * @param theRenderParams Render parameters set with the render ranges
	 * @param theWindowLevel Window level min and max
	 */
	public void createRenderRanges(RENDER_PARAMS theRenderParams,long[] theWindowLevel)
	{
		if ((theRenderParams != null) && (theWindowLevel != null))
		{
			int aColorMapIdx = 0;

			COLORED_POINT[] aMapColors = itsMapColors;

			// Set default values for the render parameters. Brightness, Back color and Mask.
			theRenderParams.setBackColor(0);
			theRenderParams.setMask(theRenderParams.getMask() | 0x20000);
			theRenderParams.setBrightness(itsBrightnessVal);
			theRenderParams.setMask(theRenderParams.getMask() | 0x40000);

			// Each full render range holds itsMaxCPs points, and the last range holds the leftover
			// colours plus two. For 120 colours, arrpsReq = 2, aRemainder = 20 + 2 = 22 and
			// aUsedRRPs = 3. If that would leave no room for the two closing points, the excess
			// moves into one more range at the end. aUsedRRPs must not exceed itsMaxRRPs, which
			// caps a map at 396 colours.
			int aMapColorsLen = aMapColors.length;

			// Calculate the amount of render range parameters that are required if only looking at the colour mapping colour points. 
			int arrpsReq = aMapColorsLen / itsMaxCPs;
			// Calculate the remainder amount of colour mapping colour points as we go into a new render range parameter.
			int aRemainder = aMapColorsLen % itsMaxCPs;

			// Add extra points for the left most point and right most points. (Need to consider last remainder range)
			aRemainder += 2;

			// Points that would leave no room for the two closing points in the remainder range.
			int aExtraPnts = Math.max(0, aRemainder - (itsMaxCPs - 2));

			// Add a render range parameter for the remainder points.
			int aUsedRRPs = (aRemainder == 0)?arrpsReq:arrpsReq+1; 
			if (aExtraPnts > 0)
			{
				aUsedRRPs++;
			}
	
			// Define the amount of render range parameters we require
			theRenderParams.setRenderRanges(new RENDER_RANGE_PARAMS[itsMaxRRPs]);

			// Set the Mask so that the renderer uses the explicit render range entries.
			theRenderParams.setMask(theRenderParams.getMask() | 0x1000);

			// Create each render range parameter with a new object.
			RENDER_RANGE_PARAMS [] arrp = theRenderParams.getRenderRanges();
			for (int irrpArray = 0; irrpArray < itsMaxRRPs;irrpArray++)
			{	
				arrp[irrpArray] = new RENDER_RANGE_PARAMS();
			}

			// calculate the interval between colour mapping colour values for the Point X's.
			int aWindowWidth = (int)(theWindowLevel[1] - theWindowLevel[0]);
			// This is integer division over the window width. For a window of 0 to 1000 and 120
			// colours, 1000 / (120 - 2) = 8. A width smaller than the divisor gives 0, and x then
			// stops advancing.
			int xInterval = (aWindowWidth / (aMapColorsLen-arrpsReq));

			if(itsLogger.isDebugEnabled()) itsLogger.debug("# colour map values: "+ aMapColorsLen + "; xInterval: " + xInterval + "; WL Min/Max: " + theWindowLevel[1] + "/" + theWindowLevel[0]);

			int irrpIdx = 0;
			int iPntValue = itsMaxCPs; // default number of points in a render range parameter.
			int aPreviousX = 0;
			int aLastRRP = 0;
			int aXVal = 0;
			
			if (theWindowLevel[0] < 0)
			{
				// Special Condition: negative window level minimum.
				// Colours are shifted to point to what the value should be.
				if (xInterval > 0)
				{
					// Skips the colours that would fall below zero, because x is clamped at 0. For
					// a minimum of -100 and an xInterval of 8, colouring starts at index 12. The
					// index is clamped to the last colour.
					aColorMapIdx = (int)((-theWindowLevel[0])/xInterval);
					if (aColorMapIdx >= aMapColorsLen)
					{
						aColorMapIdx = aMapColorsLen-1;
					}
				}
			} 

			// For each render range.
			for (irrpIdx=0;irrpIdx < aUsedRRPs;irrpIdx++)
			{
				RENDER_RANGE_PARAMS rrp = arrp[irrpIdx];

				// If this is the last renderrange parameter then we only need the aRemainder number of points in it. The left most
				// and right most points are accounted for.
				if (irrpIdx == (aUsedRRPs-1))
				{
					// The last range gets the leftover colours plus the two edge points already
					// counted in aRemainder, or only the excess when it was split off.
					iPntValue = (aExtraPnts > 0) ? aExtraPnts : aRemainder;
				}
				else if ((aExtraPnts > 0) && (irrpIdx == (aUsedRRPs-2)))
				{
					iPntValue = aRemainder - aExtraPnts;
				}

				// Set the type and status of the render range parameter.
				rrp.setType(1);
				rrp.setStatus(0);
				
				// Set the number of points within this render range parameter.
				rrp.setIPnt(iPntValue);

				// Set the left most, right most and interim points within the render points order.
				int arrpIdx = 0;
				for (int iPnt=0;iPnt < rrp.iPnt;iPnt++)
				{
					// For the first render range parameter, then we add the first point for the leftmost and the second point
					// within the associated window level.
					if ((irrpIdx == 0) && (iPnt == 0))
					{
						// The leftmost point at x 0 takes the starting colour without advancing
						// the index. Values below the window minimum therefore share the colour of
						// the point at the minimum.
						rrp.aPnt[iPnt].x = 0;

						// As we have moved ahead by some colour points then the colour is the amount of points. Thus using the subsequent point within the colour mapping colour points.
						rrp.aPnt[iPnt].c = aMapColors[aColorMapIdx].c;
					}
					else
					{
						// If we are looping through point 1 on the first renderrange parameter then we move the next point, else we go with
						// the last point number and the increase in point coordinates of X.
						if ((irrpIdx == 0) && (iPnt == 1))
						{
							rrp.aPnt[iPnt].x = Math.max(0, (int)theWindowLevel[0]);
							// As we have not moved ahead any Point X's as yet, we set the previous to this value.
							aPreviousX = rrp.aPnt[iPnt].x;
						}
						else // The Point X's will be the same value as the previous if we don't add 1 for the first one in a the subsequent renderrange parameters.
						{
							// The first point of each later range sits 1 past the previous x, so x
							// never repeats across ranges. aPreviousX still advances a full
							// interval. With a previous x of 500 and an xInterval of 8, the next
							// range runs 501, 516, 524.
							aXVal = (iPnt == 0)?aPreviousX+1:aPreviousX+xInterval; // ensure value increments if in range.
							rrp.aPnt[iPnt].x = aXVal;
							aPreviousX += xInterval;
						}

						// As we have moved ahead by some colour points then the colour is the amount of points. Thus using the subsequent point within the colour mapping colour points.
						rrp.aPnt[iPnt].c = aMapColors[aColorMapIdx++].c;

						// Once the colours run out, the remaining points repeat the last colour.
						if (aColorMapIdx >= aMapColorsLen)
						{
							aColorMapIdx = aMapColorsLen-1;
						}
					}
					// Set the opacity, and lighting1 to 1.
					rrp.aPnt[iPnt].y = itsMaxOpacity;
					rrp.aPnt[iPnt].lighting1 = 1;

					arrpIdx++;
				}

				
				// aLastRRP reaches aUsedRRPs only on the final range, which is where the closing
				// points are appended.
				if (++aLastRRP == aUsedRRPs)
				{
					// arrpIdx - 1 is the last point written. If it is below the window maximum, a
					// point at the maximum, clamped to 0..itsMaxScalarValue, is added. A point at
					// itsMaxScalarValue always ends the range, so scalars above the window keep
					// the last colour. iPnt is raised before each write, so this range ends with
					// one or two more points than aRemainder.
					if (rrp.aPnt[arrpIdx-1].x < theWindowLevel[1])
					{
						// The last point is below the window level maximum, so add a point at the
						// window level maximum, clamped to the scalar range.
						rrp.iPnt++; 
						rrp.aPnt[arrpIdx].x = Math.max(0, Math.min(itsMaxScalarValue, (int)theWindowLevel[1]));	
						rrp.aPnt[arrpIdx].c = aMapColors[aColorMapIdx].c;
						rrp.aPnt[arrpIdx].y = itsMaxOpacity;
						rrp.aPnt[arrpIdx].lighting1 = 1;	
						arrpIdx++;
					}

					// Point x is the maximum scalar value.
					rrp.iPnt++; 
					rrp.aPnt[arrpIdx].x = itsMaxScalarValue;	
					rrp.aPnt[arrpIdx].c = aMapColors[aColorMapIdx].c;
					rrp.aPnt[arrpIdx].y = itsMaxOpacity;
					rrp.aPnt[arrpIdx].lighting1 = 1;
				}
			} // END for each render range.

		} // END window level and renderParams check.
	} // END createRenderRanges
}
