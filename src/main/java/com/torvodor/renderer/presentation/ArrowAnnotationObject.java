package com.torvodor.renderer.presentation;

import com.torvodor.viewer.util.AnnotationUtils;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

/**
 * This class provides support for ArrowAnnotationObjects.
 * 
 * <p><b>Class Overview:</b> this class resolves the way that an 
 * ArrowAnnotation is modeled in PS3.4 when interpreting the Presentation State SOP Class. 
 * It converts an ArrowAnnotation into a GraphicAnnotationObject and back.
 * </p>
 * <pre>
 * GraphicAnnotationObject<----ArrowAnnotationObject
 *         |                   |
 *         |                   |
 *         |                   |
 *    GraphicObjects               TextObject
 *   |       |(2)                      
 *   |       |                         
 * PolylineGraphicObject                
 * </pre>
 * <p>
 * <b>Detailed Description:</b> this class is used to represent a PS3.4 Graphic annotation
 * object holding the line and the arrow head as polylines and the label as a text object.
 * </p>
 * 
 *  
 * @see GraphicAnnotationObject
 */
public class ArrowAnnotationObject extends GraphicAnnotationObject {
	//holds the length of the arrow head branches, computed from the screen diagonal
	private static int arrowLength;
	
	//this is the default length of the arrow in precentage of the screen
	private static final int PRECENTAGE_ARROW_LENGTH = 2;
	
	//this is the default radian value, for the size of the arrow head
	public static final double RADARROWHEAD = Math.PI/6;
	
	/**
	 * @param theArrowAnnotation; the Arrow Annotation
	 * @param theReferencedImages; the referenced images
	 * @param dimension; the dimension of the screen
	 * @return GraphicAnnotationObject; this will return a graphic object with
	 * polylines and a text object
	 */
	public static GraphicAnnotationObject getGraphicAnnotationObject(ArrowAnnotation theArrowAnnotation, Vector<ReferencedImage> theReferencedImages, Dimension dimension){
		// Returns null when the annotation is null or no text object is built; callers must handle
		// a null result.
		if(theArrowAnnotation != null){
			ArrowAnnotationObject arrowAnnotationObject = new ArrowAnnotationObject();
			
			// Set the referenced images and the Layer
			arrowAnnotationObject.setReferencedImageSequence(theReferencedImages);
			arrowAnnotationObject.setGraphicLayerName(theArrowAnnotation.getLayerName());
			
			// Get the text object
			TextObject textObject = arrowAnnotationObject.getTextObject(theArrowAnnotation);
			
			//calculating the arrow length
			double diagonal=Math.sqrt((dimension.getHeight())*(dimension.getHeight())+(dimension.getWidth())*dimension.getWidth());
			// The arrow head length is a share of the screen diagonal. For example, 1280x1024
			// gives a diagonal of about 1639.2, and 2% of that rounds to 33 pixels.
			int precentage=PRECENTAGE_ARROW_LENGTH;
			// arrowLength is static and shared by all instances. It must be set here, before
			// getPolylineGraphicObject runs, because getArrowEndpoints reads it. Each call
			// overwrites the value left by the previous call.
			arrowLength=(int)Math.round(calculatePrecentage(diagonal,precentage));
			
			if(textObject != null){
				
				// Add the text annotation
				arrowAnnotationObject.addTextObject(textObject);
				
				//get the array of polyline objects 
				PolylineGraphicObject[] polylineGraphicObjects = arrowAnnotationObject.getPolylineGraphicObject(theArrowAnnotation);
				
				// Add the polyline objects 
				if(polylineGraphicObjects != null) {
					// Slot 1 stays null when the arrow head points could not be built, so null
					// entries are skipped. This leaves just the line.
					for(int i = 0; i < polylineGraphicObjects.length; i++){
						if(polylineGraphicObjects[i] != null){
							arrowAnnotationObject.addGraphicObject(polylineGraphicObjects[i]);
						}
					}
				}
				
				// Return the arrow annotation object
				return arrowAnnotationObject;
			}
		}
		return null;
	}
	
	/**
	 * 
	 * @param diagonal; the diagonal of the screen
	 * @param precentage; the precentage of the length of the arrow
	 * @return the rounded precentage of the diagonal
	 */
	private static double calculatePrecentage(double diagonal, int precentage){
		double precentageFactor=((double)precentage /100);
		// The value is already rounded here, so the second Math.round in the caller changes
		// nothing.
		return(Math.round(diagonal * precentageFactor));
		
	}
	
	/**
	 *@param theArrowAnnotation; the ArrowAnnotation containing the data
	 *@return; returns polyline objects for the line and the arrow head of the ArrowAnnotation
	 */
	private PolylineGraphicObject[] getPolylineGraphicObject(ArrowAnnotation theArrowAnnotation){
		if(theArrowAnnotation != null){
			java.awt.Point startPoint = theArrowAnnotation.getStartPoint();
			java.awt.Point endPoint = theArrowAnnotation.getEndPoint();
			
			if(startPoint != null && endPoint != null){
				// Slot 0 holds the line and slot 1 holds the arrow head; slot 1 may stay null.
				PolylineGraphicObject[] polyLineGraphicObjects = new PolylineGraphicObject[2];
				
				//lets lay out the line 
				{
					PolylineGraphicObject polyline = new PolylineGraphicObject();
					float[] graphicsData={(float)startPoint.x, (float)startPoint.y, (float)endPoint.x, (float)endPoint.y};
					polyline.setGraphicData(graphicsData);
					polyline.setGraphicAnnotationUnits(GraphicObject.MeasurementUnits.PIXEL);
					polyLineGraphicObjects[0]=polyline;
				}
				
				//lays out the arrow
				{
					Point2D.Float[] arrowEndPoints = getArrowEndpoints(startPoint,endPoint);
					if(arrowEndPoints != null && arrowEndPoints.length == 3 && arrowEndPoints[0] != null && arrowEndPoints[1] != null && arrowEndPoints[2] != null){
						
						PolylineGraphicObject arrowHead = new PolylineGraphicObject();
						// The arrow head is stored as an open V: one branch end, then the tip,
						// then the other branch end.
						float[] graphicsData={(float)arrowEndPoints[1].getX(),(float)arrowEndPoints[1].getY(),
								(float)arrowEndPoints[0].getX(),(float)arrowEndPoints[0].getY(),
								(float)arrowEndPoints[2].getX(),(float)arrowEndPoints[2].getY()};
						arrowHead.setGraphicData(graphicsData);
						arrowHead.setGraphicAnnotationUnits(GraphicObject.MeasurementUnits.PIXEL);
						
						polyLineGraphicObjects[1]=arrowHead;
				
					}
				}
				
				return polyLineGraphicObjects;
			}
		}
		return null;
	}
	
	/**
	 * 
	 * @param theArrowAnnotation; arrow annotation
	 * @return returns the textobject representation of the arrow annotation
	 */
	private TextObject getTextObject(ArrowAnnotation theArrowAnnotation){
		if(theArrowAnnotation != null){
			// Create the text object
			TextObject textObject = new TextObject();
			
			// Get the anchor point
			java.awt.Point probeLabelPoint = theArrowAnnotation.getAnchorPoint(null);
			java.awt.Rectangle localLabelBoundingBox = theArrowAnnotation.getLabelBoundingBox();
			
			// Set the anchor point of the text object
			if(probeLabelPoint != null) {
				textObject.setAnchorPoint(new Point2D.Float((float) probeLabelPoint.x, (float) probeLabelPoint.y));
				textObject.setAnchorPointAnnotationUnits(GraphicObject.MeasurementUnits.PIXEL);
			}
			textObject.setAnchorPointVisibility(theArrowAnnotation.isLabelAnchor());
			
			// Set the text value of the text object
			textObject.setUnformattedTextValue(theArrowAnnotation.getLabel());
			
			// Set the bounding box of the text object
			if(localLabelBoundingBox != null) {
				textObject.setBoundingBoxCoordinates((float)localLabelBoundingBox.x, (float)localLabelBoundingBox.y,
						(float)localLabelBoundingBox.width, (float)localLabelBoundingBox.height);
			}
			// PIXEL units and centre justification are set even when no bounding box was copied.
			textObject.setBoundingBoxAnnotationUnits(GraphicObject.MeasurementUnits.PIXEL);
			textObject.setBoundingBoxTextHorizontalJustification(TextObject.HorizontalJustification.CENTER);
			
			return textObject;
		}
		return null;
	}
	
	/**
	 * helper method to get the points where the arrow head are
	 * @param theStartPoint; the start point of the line
	 * @param theEndPoint; the end point of the line
	 * @return; returns an array of points 0 is the tip of the arrow head, 1 is the end of one branch of the arrow 2 is the other.
	 */
	private Point2D.Float[] getArrowEndpoints(Point theStartPoint, Point theEndPoint){
		if(theStartPoint != null && theEndPoint != null){
			// Find which side the branches of the arrow head are on
			boolean flippedx = (theStartPoint.x < theEndPoint.x)?true:false;
			
			// Find the slope of the ruler
			double ruleRotation = AnnotationUtils.angleRadians(theStartPoint, theEndPoint);
			// 0,0
			java.awt.geom.Point2D startPoint1 = new Point2D.Float(0,0);
			// the points are rotated directly with respect to the start point
			
			java.awt.geom.Point2D endPoint1 = new Point2D.Float(arrowLength, 0);
			
			Point2D.Float[] arrowEndPoints = new Point2D.Float[3];
			
			AffineTransform at = new AffineTransform();
			// The transform is centred on the start point, so the head sits at the start point and
			// not at the end point.
			at.setToTranslation(theStartPoint.x, theStartPoint.y);
			at.rotate(ruleRotation);
			// Rotate to flip the triangle
			double addRot = (flippedx) ? RADARROWHEAD : 2.6179938779914944;
			at.rotate(addRot);
			// The source points are Point2D.Float, so the point AffineTransform allocates for a
			// null destination is also a Point2D.Float. That is what makes the cast valid.
			arrowEndPoints[0] = (Point2D.Float) at.transform(startPoint1, null);
			arrowEndPoints[1] = (Point2D.Float) at.transform(endPoint1, null);
			// Rotate to flip the fin of the arrow 
			double finRot = RADARROWHEAD * ((flippedx) ? -2.0f : 2.0f);
			at.rotate(finRot);
			arrowEndPoints[2] = (Point2D.Float) at.transform(endPoint1, null);
			return arrowEndPoints;
		}
		return null;
	}
	
	//this method produces an arrow annotation based on the graphic annotation object
	/**
	 * @param theGraphicAnnotationObject; - the arrow graphic annotation object
	 * @return the arrow annotation, or null if the data is incomplete
	 */
	public static ArrowAnnotation getArrowAnnotation(GraphicAnnotationObject theGraphicAnnotationObject) {
		if(theGraphicAnnotationObject != null){
			
			Vector<GraphicObject> graphicsObjects = theGraphicAnnotationObject.getGraphicObjects();
			
			// Placeholders for variables that get used to construct the actual ArrowAnnotation.
			java.awt.Point startPoint = null;
			java.awt.Point endPoint = null;
			String label = null;
			boolean labelAnchor  = false;
			java.awt.geom.Rectangle2D.Float labelBoundingBox = null;
			java.awt.Point anchorPoint = null;
			
			// First step in articulating the Arrow object is to get the
			// polyline.  dicom allows for a bunch of polylines
			// so the vector is there, but only the first one is used
			// as the line of the arrow.
			if(graphicsObjects != null && graphicsObjects.size() >= 1) {
				// Only the first graphic object is read. The arrow head polyline is ignored and
				// gets recomputed from the line's end points.
				GraphicObject measurementPolyLine = graphicsObjects.elementAt(0);
				if(measurementPolyLine != null) {
					float[] graphicDataArray = measurementPolyLine.getGraphicData();
					
					// Make sure we have atleast 4 elements, 2 points make a line; with less we dont draw the line
					if(graphicDataArray.length >= 4) {
						// The float to int casts truncate toward zero, so 10.9 becomes 10.
						startPoint = new Point((int) graphicDataArray[0], (int) graphicDataArray[1]);
						endPoint = new Point((int) graphicDataArray[2], (int) graphicDataArray[3]);
					}
				}
			}
			
			// Second step in articulating the Arrow object is to get the
			// label from the first text object.
			Vector<TextObject> measurementAnchorTextObjects = theGraphicAnnotationObject.getTextObjects();
			if(measurementAnchorTextObjects != null && measurementAnchorTextObjects.size() >= 1) {
				TextObject measureTextObject = measurementAnchorTextObjects.elementAt(0);
				if(measureTextObject != null) {
					labelAnchor = measureTextObject.getAnchorPointVisibility();
					label = measureTextObject.getUnformattedTextValue();
					labelBoundingBox = measureTextObject.getBoundingBoxCoordinates();
					java.awt.geom.Point2D.Float textObjectAnchorPoint = measureTextObject.getAnchorPoint();
					if(textObjectAnchorPoint != null) {
						anchorPoint = new Point((int) textObjectAnchorPoint.x, (int) textObjectAnchorPoint.y);
					}
				}
			}
			
			ArrowAnnotation arrowAnnotation = null;

			// Without a line or a label no annotation is built, and null is returned.
			if(startPoint != null && endPoint != null && label != null) {
				// Construct the ArrowAnnotation
				arrowAnnotation = new ArrowAnnotation(startPoint, endPoint, label);
				
				// Set the label anchor, anchor point and label bounding box
				arrowAnnotation.setLabelAnchor(labelAnchor);
				if(anchorPoint != null) {
					arrowAnnotation.setAnchorPoint(anchorPoint);
				}
				if(labelBoundingBox != null) {
					Rectangle labelBoundingBoxRect = new Rectangle((int) labelBoundingBox.x, (int) labelBoundingBox.y,
							(int) labelBoundingBox.width, (int) labelBoundingBox.height);
					arrowAnnotation.setLabelBoundingBox(labelBoundingBoxRect);
				} else {
					// With no stored bounding box, one sized to the label text is placed at the
					// line's end point.
					java.awt.Rectangle textBounds = AnnotationUtils.getTextBounds(label);
					textBounds.setLocation(endPoint.x, endPoint.y);
					arrowAnnotation.setLabelBoundingBox(textBounds);
				}
			}
			return arrowAnnotation;
		}
		return null;
	}
}
