package com.torvodor.renderer.presentation;

import com.torvodor.util.StringUtils;

import java.util.Arrays;

import javax.vecmath.Point2d;

/**
 * Please refer Part3 C.10.5.4.1 Graphic Annotation <br>
 * The GraphicObject class corresponds to two required attributes of Graphic
 * annotation sequence<br>
 * 1. Graphic Annotation Units - requires enumeration of PIXEL or DISPLAY 2.
 * Graphic Data
 * 
 */
public abstract class GraphicObject {

	public enum MeasurementUnits {
		PIXEL,
		DISPLAY
	};

	// Holds Pixel or Display
	private MeasurementUnits itsGraphicAnnotationUnits;

	// Various valid graphic types listed in Table C.10-13
	private float[] itsGraphicData;

	// Specifies whether or not the GraphicAnnotationObject
	// is filled;
	private boolean itsFilled;

	/**
	 * Gets an enum indicating if graphic annotation is expressed in pixels or
	 * display units.
	 * 
	 * @return "PIXEL" or "DISPLAY"
	 */
	public MeasurementUnits getGraphicAnnotationUnits() {
		return itsGraphicAnnotationUnits;
	}

	/**
	 * Sets an enum indicating if graphic annotation is expressed in pixels or
	 * display units.
	 * 
	 * @param theGraphicAnnotationUnits
	 *            "PIXEL" or "DISPLAY"
	 */
	public void setGraphicAnnotationUnits(MeasurementUnits theGraphicAnnotationUnits) {
		itsGraphicAnnotationUnits = theGraphicAnnotationUnits;
	}

	/**
	 * Returns a vector of floats corresponding to the individual points
	 * specified by Graphic Annotation Units.
	 * 
	 * @return
	 */
	public float[] getGraphicData() {
		return itsGraphicData;
	}
	
	/**
	 * Returns a vector of floats corresponding to the individual points
	 * specified by Graphic Annotation Units. If Graphic Annotation Unit is PIXEL then scale is taken into consideration.
	 * 
	 * @return
	 */
	public float[] getGraphicData(IPSOverlayInterface theIPSOverlayInterface) {
		// PIXEL data is converted to screen coordinates into a new array on each call, so the
		// interface and the stored data must be non-null. With an odd length the last slot stays
		// 0: length 5 gives [x0', y0', x1', y1', 0.0].
		if(itsGraphicAnnotationUnits == MeasurementUnits.PIXEL){
			float[] newGraphicDataInSC = new float[itsGraphicData.length];
			
			Point2d newPoint;
			for(int i=0; i<itsGraphicData.length; i+=2){
				//In case length is odd
				if(i + 1 < itsGraphicData.length){
					newPoint = new Point2d(itsGraphicData[i], itsGraphicData[i+1]);

					Point2d pointInScreenCoordinates = 
						theIPSOverlayInterface.getPointInScreenCoordinates(newPoint);
							
					newGraphicDataInSC[i] = (float) pointInScreenCoordinates.x; 
					newGraphicDataInSC[i+1] = (float) pointInScreenCoordinates.y;
				}
			}
			
			return newGraphicDataInSC;
		}
		
		// DISPLAY or unset units return the stored array itself, not a copy.
		return itsGraphicData;
	}

	/**
	 * Sets a vector of floats corresponding to the individual points specified
	 * by Graphic-Annotation-Units
	 * 
	 * @param theGraphicData
	 */
	public void setGraphicData(float[] theGraphicData) {
		// The array is stored by reference, so later changes by the caller change this object.
		itsGraphicData = theGraphicData;
	}

	/**
	 * Sets the value indiciating if the graphic object is filled
	 */
	public void setFilled(boolean aValue) {
		itsFilled = aValue;
	}

	/**
	 * Returns the value indicting if the graphicObject is filled
	 */
	public boolean getFilled() {
		return itsFilled;
	}
	
	public String toString(){
		StringBuffer toString = new StringBuffer();
		toString.append(getClass().getName());
		toString.append("[");
		// -1 marks null data, distinct from an empty array.
		toString.append("Graphic Data Length =" + (itsGraphicData == null?-1:itsGraphicData.length) + ",");
		toString.append("Graphic Annotation Units =" + itsGraphicAnnotationUnits );
		toString.append("]");
		return toString.toString();
	}
	
	public abstract String getGraphicType();
	
	/**
	 * Anything but DISPLAY, including null, is reported as "PIXEL".
	 */
	public String getGraphicAnnotationUnitsInString() {
		if(itsGraphicAnnotationUnits == MeasurementUnits.DISPLAY){
			return "DISPLAY";
		}
		
		return "PIXEL";
	}
	
	/**
	 * All parameters must match to consider two graphic objects are equal
	 */
	public boolean equals(Object o) {
		if (! (o instanceof GraphicObject)) {
			return false;
		} else if (o == this) {
			return true;
		} else {
			GraphicObject go= (GraphicObject) o;
			// short circuit logic
			boolean isEqual= StringUtils.equals(getGraphicType(), go.getGraphicType());
			if (isEqual) {
				// Get annotation units would get replaced by string comparison			
				isEqual = getGraphicAnnotationUnitsInString().compareTo(go.getGraphicAnnotationUnitsInString()) == 0;
				if (isEqual) {
					// Arrays.equals on floats compares bit patterns, so NaN equals NaN and 0.0
					// differs from -0.0. The filled flag is not compared.
					isEqual = Arrays.equals(getGraphicData(), go.getGraphicData());
				}
			}
			return isEqual;
		}
	}

}
