/*
 * Holds one CAD marking as a type name plus a flat float array of coordinates, and turns it into
 * renderer graphic objects added to a PresentationState. Callers set the type and the data first,
 * either as a colon-separated string that is parsed into floats or as a ready array, and then call
 * updatePresentationstate. For MULTIPOINT the array is split into x/y pairs, each added as its own
 * cross-shaped point. Otherwise POLYLINE, CIRCLE, ELLIPSE or POINT is matched case-insensitively
 * and the whole array goes into one pixel-unit object. Missing inputs or an unknown type are
 * logged as warnings and nothing is added.
 */
package com.torvodor.presentation.CADmarkings;

import com.torvodor.renderer.presentation.CircleGraphicObject;
import com.torvodor.renderer.presentation.EllipseGraphicObject;
import com.torvodor.renderer.presentation.GraphicObject;
import com.torvodor.renderer.presentation.PointGraphicObject;
import com.torvodor.renderer.presentation.PolylineGraphicObject;
import com.torvodor.renderer.presentation.PresentationState;

import org.apache.log4j.Logger;

public class CADGraphicInfo 
{
	private static Logger m_logger = Logger.getLogger(CADGraphicInfo.class);
	
	/**
	 * Separator between the numeric values in the string form of the graphic data.
	 */
	private static final String SEPARATER_COLON = ":";
	
	/**
	 * Type names are compared case-insensitively against the trimmed type, so "polyline" and
	 * "Polyline" select the same object.
	 */
	private static final String POINT = "POINT";
	private static final String ELLIPSE = "ELLIPSE";
	private static final String CIRCLE = "CIRCLE";
	private static final String POLYLINE = "POLYLINE";
	private static final String MULTIPOINT = "MULTIPOINT";
	
	private String m_graphicType;
	/**
	 * Flat list of coordinate values as the renderer objects receive them; for MULTIPOINT it is
	 * read as consecutive x, y pairs. It is null when null or an empty string was set.
	 */
	private float[] m_graphicData;
	private String itsCodeValue;
	
	public float[] getGraphicData()
	{
		return m_graphicData;
	}
	
	public void setGraphicData(String theGraphicData)
	{
		m_graphicData = parseStringToFloatArray(theGraphicData);
	}
	
	public void setGraphicData(float[] theGraphicData)
	{
		m_graphicData = theGraphicData;
	}
	
	/**
	 * Graphic data may contain one or more set of co-ordinates, this function
	 * converts the String into the array object.
	 * @param theStrGraphicData 
	 * @return float[]
	 */
	private float[] parseStringToFloatArray(String theStrGraphicData)
	{
		// Stays null for null or empty input, which later makes updatePresentationstate log a
		// warning instead of adding a marking.
		float[] aFloatGraphicData = null;
		
		if(theStrGraphicData != null && theStrGraphicData.length() > 0)
		{
			// Example: "10.5:20\n:30" splits into "10.5", "20\n" and "30", which become {10.5f,
			// 20f, 30f}. String.split drops trailing empty pieces, so "1:2:" gives two values. An
			// empty piece in the middle, as in "1::2", or any non-numeric text reaches
			// Float.parseFloat and throws NumberFormatException.
			String[] aStrDataArray = theStrGraphicData.split(SEPARATER_COLON);
			if(aStrDataArray != null)
			{
				int aGraphicDataCount = aStrDataArray.length;
				aFloatGraphicData = new float[aGraphicDataCount];
				if(aFloatGraphicData != null)
				{
					for(int anIndex = 0; anIndex < aGraphicDataCount; anIndex++)
					{
						String aStrTemp = aStrDataArray[anIndex];
						
						// The replace removes newlines inside a piece as well as at its ends, so
						// "1\n2" is read as 12; the trim that follows removes surrounding spaces.
						aStrTemp = aStrTemp.replace("\n", ""); //Strip the Newline characters.
						if(aStrTemp != null)
						{
							aFloatGraphicData[anIndex] =  Float.parseFloat(aStrTemp.trim());
						}						
					}
				}
				
			}
		}
		
		return aFloatGraphicData;
	}
	
	/**
	 * Once the object is created, update the existing Presentation state, using this function.
	 * @param thePSObject
	 */
	public void updatePresentationstate(PresentationState thePSObject)
	{				
		// Reads the fields at call time, so the type and data must be set before this is called.
		addCADMarkings(thePSObject, getGraphicData(), getGraphicType());
	}
	
	
	public String getGraphicType() {
		return m_graphicType;
	}


	public void setGraphicType(String theGraphicType) {
		m_graphicType = theGraphicType;
	}


	/**
	 * Add the CAD marking to the Presentation State.
	 * @param thePSObject
	 * @param aGraphicData
	 * @param aGraphicType
	 */
	private void addCADMarkings(PresentationState thePSObject, float[] aGraphicData, String aGraphicType)
	{
		if(thePSObject != null && aGraphicData != null && aGraphicType != null)
		{			
			// Trimming lets a type such as " circle " still match the constants.
			aGraphicType = aGraphicType.trim();
			
			if(MULTIPOINT.compareToIgnoreCase(aGraphicType) == 0)
			{
				//Multipoint type is having the set of points
				for (int anIndex = 0; anIndex < aGraphicData.length; anIndex += 2)
				{
					// A fresh two-element array per point means each point object gets its own
					// pair rather than a shared one.
					float[] aNewData = new float[2];
					
					aNewData[0] = aGraphicData[anIndex];
					aNewData[1] = aGraphicData[anIndex+1];
					PointGraphicObject pointGraphicObject = getPointGraphicObject(aNewData);
					if(pointGraphicObject != null)
					{
						thePSObject.addCADMarkings(pointGraphicObject);
					}
					else
					{
						m_logger.warn("The point graphic object is null.");
					}									
				}
			}
			else
			{
				// Every type other than MULTIPOINT passes the whole array unchanged to a single
				// object.
				GraphicObject markings = getCADMarkings(aGraphicData, aGraphicType);
				if(markings != null)
				{
					thePSObject.addCADMarkings(markings);
				}
				else
				{
					m_logger.warn("The graphic object is null.");			
				}
			}
		}
		else
		{
			m_logger.warn("One or more invalid parameters received.");			
		}
		
	}
	
	/**
	 * returns the graphic object
	 * @param aGraphicData
	 * @param aGraphicType
	 * @return GraphicObject
	 */	
	private GraphicObject getCADMarkings(float[] aGraphicData, String aGraphicType)
	{
		// For an unknown type this logs a warning and returns null, so the caller logs a second
		// warning.
		if(aGraphicData != null && aGraphicType != null)
		{		
			 if(POLYLINE.compareToIgnoreCase(aGraphicType) == 0)
			 {
				 return getPolyLineGraphicObject(aGraphicData);				
			 }
			 else if(CIRCLE.compareToIgnoreCase(aGraphicType) == 0) 
			 {
				 return getCircleGraphicObject(aGraphicData);
			 }
			 else if(ELLIPSE.compareToIgnoreCase(aGraphicType) == 0)
			 {
				 return getEllipseGraphicObject(aGraphicData);
			 }
			 else if(POINT.compareToIgnoreCase(aGraphicType) == 0)
			 {				
				 // POINT hands over all values as one object, unlike MULTIPOINT, which makes one
				 // object per pair.
				 return getPointGraphicObject(aGraphicData);
			 }		
			 else
			 {
				 m_logger.warn("Unexpected graphic object type found.  Graphic type = " + aGraphicType);
			 }
		}
			
		return null;
	}
	
	/**
	 * returns Point Graphic Object
	 * @param aGrahicData
	 * @return PointGraphicObject
	 */
	private PointGraphicObject getPointGraphicObject(float[] aGrahicData)
	{		
		PointGraphicObject aPoint = null;
		
		if(aGrahicData != null)
		{		
			aPoint = new PointGraphicObject();
			if(aPoint != null)
			{
				// Every point marking is drawn as a cross with pixel units; ellipse, circle and
				// polyline get only their data and pixel units.
				aPoint.setPointType(PointGraphicObject.PointType.CROSS);
				aPoint.setGraphicData(aGrahicData);				
				aPoint.setGraphicAnnotationUnits(GraphicObject.MeasurementUnits.PIXEL);
			}
		}
		
		return aPoint;
	}
	
	/**
	 * returns  Ellipse Graphic Object
	 * @param aGraphicData
	 * @return EllipseGraphicObject
	 */
	private EllipseGraphicObject getEllipseGraphicObject(float[] aGraphicData)
	{
		EllipseGraphicObject aEllipse = null;
		if(aGraphicData != null)
		{		
			aEllipse = new EllipseGraphicObject();
			if(aEllipse != null)
			{
				aEllipse.setGraphicData(aGraphicData);							
				aEllipse.setGraphicAnnotationUnits(GraphicObject.MeasurementUnits.PIXEL);
			}
		}
		
		return aEllipse;
	}	
	
	
	/**
	 * returns Circle Graphic Object
	 * @param aGrahicData
	 * @return CircleGraphicObject
	 */
	private CircleGraphicObject getCircleGraphicObject(float[] aGrahicData)
	{
		CircleGraphicObject aCircle = null;		
		if(aGrahicData != null)
		{
			aCircle = new CircleGraphicObject();
			if(aCircle != null)
			{
				aCircle.setGraphicData(aGrahicData);
				aCircle.setGraphicAnnotationUnits(GraphicObject.MeasurementUnits.PIXEL);
			}
		}
		
		return aCircle;
	}
		
	/**
	 * returns the polyLine Graphic object
	 * @param aGraphicData
	 * @return PolylineGraphicObject
	 */
	private PolylineGraphicObject getPolyLineGraphicObject(float[] aGraphicData)
	{		
		PolylineGraphicObject aPolyLine = null;
		
		if(aGraphicData != null)
		{
			aPolyLine = new PolylineGraphicObject();
			if(aPolyLine != null)
			{
				aPolyLine.setGraphicData(aGraphicData);
				aPolyLine.setGraphicAnnotationUnits(GraphicObject.MeasurementUnits.PIXEL);
			}
		}
		
		return aPolyLine;
	}
	
	public void setCodeValue(String theCodeValue){itsCodeValue=theCodeValue;}
	public String getCodeValue(){return itsCodeValue;}
}
