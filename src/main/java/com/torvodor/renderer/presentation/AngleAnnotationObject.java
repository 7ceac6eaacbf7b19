/*
 * Converts angle annotations to and from a presentation-state form made of one text object and one
 * polyline graphic object, with both in pixel units. getGraphicAnnotationObject builds the text
 * part from the label, anchor and label box, and the polyline part from the first end point,
 * vertex and second end point, plus two T-line points for joint-line annotations.
 * getAngleAnnotation reads only the first graphic object and the first text object back. It picks
 * the joint-line type when the polyline holds ten or more values and the plain angle type when it
 * holds six to nine.
 */
package com.torvodor.renderer.presentation;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

public class AngleAnnotationObject extends GraphicAnnotationObject  	
{
	/**
	 * Returns null for null input, and also when either part cannot be built. For example, an
	 * angle whose vertex is null yields no polyline, so no object is returned, even though a text
	 * object was made.
	 */
	public static GraphicAnnotationObject getGraphicAnnotationObject(AngleAnnotation theAngleAnnotation, Vector<ReferencedImage> theReferencedImages)
	{
		if(theAngleAnnotation != null)
		{
			AngleAnnotationObject anAngleAnnotationObject = new AngleAnnotationObject();
			anAngleAnnotationObject.setReferencedImageSequence(theReferencedImages);	
			anAngleAnnotationObject.setGraphicLayerName(theAngleAnnotation.getLayerName());


			TextObject textObject = anAngleAnnotationObject.getTextObject(theAngleAnnotation);
			PolylineGraphicObject polylineGraphicObject = anAngleAnnotationObject.getPolylineGraphicObject(theAngleAnnotation);
			if(textObject != null && polylineGraphicObject != null)
			{
				anAngleAnnotationObject.addTextObject(textObject);
				anAngleAnnotationObject.addGraphicObject(polylineGraphicObject);
		
				return anAngleAnnotationObject;
			}	
		}
		
		return null;
	}
	

	/**
	 * The anchor point is only set, and marked as pixels, when the annotation has one. Anchor
	 * visibility, label text, bounding-box units and centred justification are set in every case.
	 */
	public TextObject getTextObject(AngleAnnotation theAngleAnnotation)
	{
		if(theAngleAnnotation != null)
		{
			TextObject aTextObject = new TextObject();
						
			
			Point anAnchorPoint = theAngleAnnotation.getAnchorPoint(null);
			Rectangle aLabelBoundingBox = theAngleAnnotation.getLabelBoundingBox();
			
			if(anAnchorPoint != null)
			{
				Point2D.Float aPoint2D_Float = new Point2D.Float(anAnchorPoint.x, anAnchorPoint.y);
				aTextObject.setAnchorPoint(aPoint2D_Float);
				aTextObject.setAnchorPointAnnotationUnits(GraphicObject.MeasurementUnits.PIXEL);
			}
			aTextObject.setAnchorPointVisibility(theAngleAnnotation.isLabelAnchor());
			
			aTextObject.setUnformattedTextValue(theAngleAnnotation.getLabel());
			
			if(aLabelBoundingBox != null)
			{
				aTextObject.setBoundingBoxCoordinates(aLabelBoundingBox.x,aLabelBoundingBox.y,aLabelBoundingBox.width,aLabelBoundingBox.height);
			}
			
			// The bounding-box units are set to pixels even when no box was copied above.
			aTextObject.setBoundingBoxAnnotationUnits(GraphicObject.MeasurementUnits.PIXEL);

			aTextObject.setBoundingBoxTextHorizontalJustification(TextObject.HorizontalJustification.CENTER); 
									
			return aTextObject;
		}
		
		return null;
	}
		
	/**
	 * The instanceof test is needed because overloads are chosen at compile time. Passing a
	 * JointLineAnnotation typed as AngleAnnotation would otherwise reach the six-value overload
	 * and drop the T-line points.
	 */
	public PolylineGraphicObject getPolylineGraphicObject(AngleAnnotation theAngleAnnotation)
	{
		float[] aGraphicsData = null;
		
		if(theAngleAnnotation != null)
		{			
			if(theAngleAnnotation instanceof JointLineAnnotation)
			{
				aGraphicsData = getGraphicsData((JointLineAnnotation)theAngleAnnotation);
			}
			else
			{
				aGraphicsData = getGraphicsData(theAngleAnnotation);
			}
					
			if(aGraphicsData != null)
			{
				PolylineGraphicObject aPolyLineGraphicObject = new PolylineGraphicObject();
						
				aPolyLineGraphicObject.setGraphicData(aGraphicsData);			
						
				aPolyLineGraphicObject.setGraphicAnnotationUnits(GraphicObject.MeasurementUnits.PIXEL);
						
				return aPolyLineGraphicObject;										
			}	
		}
			
		return null;
	}
	
	
	/**
	 * Lays the points out as first end, vertex, second end. For example, (10,20), (30,40) and
	 * (50,60) give {10,20,30,40,50,60}. Returns null if any of the three points is missing.
	 */
	private float[] getGraphicsData(AngleAnnotation theAngleAnnotation)
	{
		Point aFirstEndPoint = theAngleAnnotation.getFirstEndPoint();
		Point aSecondEndPoint =  theAngleAnnotation.getSecondEndPoint();
		Point aVertex = theAngleAnnotation.getVertex();
		
		if(aFirstEndPoint != null && aSecondEndPoint != null && aVertex != null)
		{
			float aGraphicsData[] =
			{
				aFirstEndPoint.x,aFirstEndPoint.y,
				aVertex.x,aVertex.y,
				aSecondEndPoint.x,aSecondEndPoint.y
			};	
	
			return aGraphicsData;
		}
		
		return null;
	}
	
	/**
	 * Produces ten values: the same first six as the angle form, then the T-line start and end
	 * points. If any of the five points is null it returns null instead of falling back to the
	 * six-value form.
	 */
	private float[] getGraphicsData(JointLineAnnotation thejointLineAnnotation)
	{
		Point aTLineStartPoint = thejointLineAnnotation.getTLineStartPoint();
		Point aTLineEndPoint = thejointLineAnnotation.getTLineEndPoint();
		
		Point aFirstEndPoint = thejointLineAnnotation.getFirstEndPoint();
		Point aSecondEndPoint =  thejointLineAnnotation.getSecondEndPoint();
		Point aVertex = thejointLineAnnotation.getVertex();
		
		if(aFirstEndPoint!= null && aSecondEndPoint != null && aVertex != null && aTLineStartPoint != null && aTLineEndPoint != null)
		{
			float aGraphicsData[] =
			{
				aFirstEndPoint.x,aFirstEndPoint.y,
				aVertex.x,aVertex.y,
				aSecondEndPoint.x,aSecondEndPoint.y,
				aTLineStartPoint.x,aTLineStartPoint.y,
				aTLineEndPoint.x,aTLineEndPoint.y
			};	
	
			return aGraphicsData;
		}
		
		return null;
	}
	
	

	/**
	 * Rebuilds an annotation from the pixel-unit data written by the methods above. Coordinates
	 * are truncated by int casts, so 12.7 becomes 12. The method returns null if the first graphic
	 * object is not in pixels, holds fewer than six values, or if no label can be read.
	 */
	public static AngleAnnotation getAngleAnnotation(GraphicAnnotationObject theGraphicAnnotationObject)
	{
		if(theGraphicAnnotationObject != null)
		{
			Vector<GraphicObject> aGraphicObjects = theGraphicAnnotationObject.getGraphicObjects();
			Point aFirstEndPoint = null;
			Point aSecondEndPoint = null;
			Point aVertex = null;
			
			String aLabel = null;
			Point anAnchorPoint = null;
			Point aTLineStartPoint = null;
			Point aTLineEndPoint = null;
			boolean anAnchorPointVisibility = false;
			Rectangle2D.Float aBoundingBoxCoordinates = null;
			
			
			if(aGraphicObjects != null && aGraphicObjects.size() >= 1)
			{
				GraphicObject aGraphicObject = aGraphicObjects.elementAt(0);
				if(aGraphicObject != null && aGraphicObject.getGraphicAnnotationUnits() == GraphicObject.MeasurementUnits.PIXEL)
				{		
					float[] aGraphicData = aGraphicObject.getGraphicData();
					// The ten-value test must come first, because a ten-value array also passes
					// the six-value test. Any values beyond the tenth are ignored.
					if(aGraphicData.length >= 10)
					{
						aFirstEndPoint = new Point((int)aGraphicData[0],(int)aGraphicData[1]);
						aVertex = new Point((int)aGraphicData[2],(int)aGraphicData[3]);
						aSecondEndPoint = new Point((int)aGraphicData[4],(int)aGraphicData[5]);	
						aTLineStartPoint = new Point((int)aGraphicData[6],(int)aGraphicData[7]);	
						aTLineEndPoint = new Point((int)aGraphicData[8],(int)aGraphicData[9]);																
					}
					else if(aGraphicData.length >= 6)
					{
						aFirstEndPoint = new Point((int)aGraphicData[0],(int)aGraphicData[1]);
						aVertex = new Point((int)aGraphicData[2],(int)aGraphicData[3]);
						aSecondEndPoint = new Point((int)aGraphicData[4],(int)aGraphicData[5]);								
					}						
				}
			}
			
			Vector<TextObject> aTextObjects = theGraphicAnnotationObject.getTextObjects();
			if(aTextObjects != null && aTextObjects.size() >= 1)
			{
				TextObject aTextObject = aTextObjects.elementAt(0);
				if(aTextObject != null)
				{
					String aValue;
					
					anAnchorPointVisibility = aTextObject.getAnchorPointVisibility();
					
					aValue = aTextObject.getUnformattedTextValue();			
					
					aLabel = aValue;
					// Appends a degree sign when it is missing, so "45" becomes "45°" while "45°"
					// stays unchanged. A null text leaves the label null, which later prevents any
					// annotation from being built.
					if(aValue != null && !aValue.endsWith("\u00b0"))
					{
						aLabel = aValue + "\u00b0";
					}																
								
					aBoundingBoxCoordinates = 	aTextObject.getBoundingBoxCoordinates();		
					Point2D.Float point = aTextObject.getAnchorPoint();
					if (point != null)
					{
						anAnchorPoint = new Point((int)point.getX(),(int)point.getY());
					}
				}
			}
			

			AngleAnnotation anAnnotation = null;

			// The plain angle case requires the T-line points to be unset, which only happens when
			// the polyline held six to nine values.
			if(aFirstEndPoint != null && aSecondEndPoint != null && aVertex != null && aLabel != null && aTLineStartPoint == null && aTLineEndPoint == null)
			{				
				anAnnotation = new AngleAnnotation(aVertex, aFirstEndPoint, aSecondEndPoint, aLabel);
				
				anAnnotation.setLabelAnchor(anAnchorPointVisibility);
				anAnnotation.setLabel(aLabel);							
				
				if(anAnchorPoint != null)
				{
					anAnnotation.setAnchorpoint(anAnchorPoint);
				}	
				
				if(aBoundingBoxCoordinates != null)
				{
					// The float label box is truncated to an integer Rectangle.
					Rectangle aBoundingBox = new Rectangle((int)aBoundingBoxCoordinates.getX(),	(int)aBoundingBoxCoordinates.getY(), (int)aBoundingBoxCoordinates.getWidth(), (int)aBoundingBoxCoordinates.getHeight());
					anAnnotation.setLabelBoundingBox(aBoundingBox);
				}
			}
			else if(aFirstEndPoint != null && aSecondEndPoint != null && aVertex != null && aLabel != null && aTLineStartPoint != null && aTLineEndPoint != null)
			{				
				// This branch is reached only when all ten polyline values were read and a label
				// exists.
				anAnnotation = new JointLineAnnotation(aVertex, aFirstEndPoint, aSecondEndPoint, aTLineStartPoint, aTLineEndPoint, aLabel);
				
				anAnnotation.setLabelAnchor(anAnchorPointVisibility);
				anAnnotation.setLabel(aLabel);							
				
				if(anAnchorPoint != null)
				{
					anAnnotation.setAnchorpoint(anAnchorPoint);
				}	
				
				if(aBoundingBoxCoordinates != null)
				{
					Rectangle aBoundingBox = new Rectangle((int)aBoundingBoxCoordinates.getX(),	(int)aBoundingBoxCoordinates.getY(), (int)aBoundingBoxCoordinates.getWidth(), (int)aBoundingBoxCoordinates.getHeight());
					anAnnotation.setLabelBoundingBox(aBoundingBox);
				}					
			}
										
			return anAnnotation;
		}
		
		return null;
	}	
}
