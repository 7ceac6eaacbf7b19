/*
 * Converts a Cobb angle annotation to and from a graphic annotation object made of one text object
 * for the label and two two-point polylines for the reference lines, all in pixel units.
 * getGraphicAnnotationObject fills a new instance through the instance methods getTextObject and
 * getPolylineGraphicObject. getCobbAngleAnnotation reads that same layout back: the two lines must
 * be the first graphic objects and the label the first text object. Coordinates stored as floats
 * come back truncated to ints, and a label that is read back gains a trailing degree sign if it
 * lacks one.
 */
package com.torvodor.renderer.presentation;

import com.torvodor.viewer.util.AnnotationUtils;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

public class CobbAngleAnnotationObject extends GraphicAnnotationObject {

	
	/**
	 * Builds a new annotation object tied to the given referenced images and to the annotation's
	 * layer. It adds the label as the text object and then the two reference lines as the first
	 * two graphic objects, in the order getCobbAngleAnnotation reads them back. Returns null for a
	 * null annotation.
	 */
	public static GraphicAnnotationObject getGraphicAnnotationObject(CobbAngleAnnotation theCobbAngle, Vector<ReferencedImage> theReferencedImages) {
		if (theCobbAngle != null) {
			CobbAngleAnnotationObject cobbAngleAnnotationObject = new CobbAngleAnnotationObject();
			cobbAngleAnnotationObject.setReferencedImageSequence(theReferencedImages);
			cobbAngleAnnotationObject.setGraphicLayerName(theCobbAngle.getLayerName());

			cobbAngleAnnotationObject.addTextObject(cobbAngleAnnotationObject.getTextObject(theCobbAngle));
			
			PolylineGraphicObject[] polylineGraphicObject = cobbAngleAnnotationObject.getPolylineGraphicObject(theCobbAngle);
			if (polylineGraphicObject != null) {
				for (int i = 0; i < polylineGraphicObject.length; i++) {
					cobbAngleAnnotationObject.addGraphicObject(polylineGraphicObject[i]);
				}
			}


			return cobbAngleAnnotationObject;
		}
		return null;
	}

	/**
	 * Copies the label, anchor and label box into a text object in pixel units. The anchor
	 * visibility flag is copied only when an anchor point exists. Without a bounding box the
	 * object keeps just the text and the centre justification.
	 */
	public TextObject getTextObject(CobbAngleAnnotation theCobbAngle) {
		if (theCobbAngle != null) {
			TextObject textObject = new TextObject();

			Point anchorPoint = theCobbAngle.getAnchorPoint(null);
			if (anchorPoint != null) {
				// Integer pixel coordinates widen to float exactly, so (120, 45) becomes (120.0,
				// 45.0).
				textObject.setAnchorPoint(new Point2D.Float(anchorPoint.x, anchorPoint.y));
				textObject.setAnchorPointAnnotationUnits(GraphicObject.MeasurementUnits.PIXEL);
				textObject.setAnchorPointVisibility(theCobbAngle.isLabelAnchor());
			}

			textObject.setUnformattedTextValue(theCobbAngle.getLabel());

			Rectangle labelBoundingBox = theCobbAngle.getLabelBoundingBox();
			if (labelBoundingBox != null) {
				textObject.setBoundingBoxCoordinates(labelBoundingBox.x, labelBoundingBox.y, labelBoundingBox.width, labelBoundingBox.height);			
				textObject.setBoundingBoxAnnotationUnits(GraphicObject.MeasurementUnits.PIXEL);
			}

			textObject.setBoundingBoxTextHorizontalJustification(TextObject.HorizontalJustification.CENTER);

			return textObject;
		}
		return null;
	}

	/**
	 * Returns two polylines, the first built from the first reference line and the second from the
	 * second. Each carries four floats x1, y1, x2, y2, so start (10, 20) and end (110, 25) give
	 * {10, 20, 110, 25}.
	 */
	public PolylineGraphicObject[] getPolylineGraphicObject(CobbAngleAnnotation theCobbAngle) {
		if (theCobbAngle != null) {
			Point startPointFirstRef = theCobbAngle.getStartPointFirstRef();
			Point endPointFirstRef = theCobbAngle.getEndPointFirstRef();
			
			Point startPointSecondRef = theCobbAngle.getStartPointSecondRef();
			Point endPointSecondRef = theCobbAngle.getEndPointSecondRef();

			PolylineGraphicObject[] polyLineGraphicObjects = new PolylineGraphicObject[2];
			polyLineGraphicObjects[0] = new PolylineGraphicObject();
			float[] graphicsDataFirstLine = new float[]{startPointFirstRef.x, startPointFirstRef.y, endPointFirstRef.x, endPointFirstRef.y};
			polyLineGraphicObjects[0].setGraphicData(graphicsDataFirstLine);
			polyLineGraphicObjects[0].setGraphicAnnotationUnits(GraphicObject.MeasurementUnits.PIXEL);

			polyLineGraphicObjects[1] = new PolylineGraphicObject();
			float[] graphicsDataSecondLine = new float[]{startPointSecondRef.x, startPointSecondRef.y, endPointSecondRef.x, endPointSecondRef.y};
			polyLineGraphicObjects[1].setGraphicData(graphicsDataSecondLine);
			polyLineGraphicObjects[1].setGraphicAnnotationUnits(GraphicObject.MeasurementUnits.PIXEL);

			return polyLineGraphicObjects;
		}
		return null;
	}

	/**
	 * This method creates CobbAngleAnnotation object based on given GraphicAnnotationObject
	 */
	public static CobbAngleAnnotation getCobbAngleAnnotation(GraphicAnnotationObject theGraphicAnnotationObject) {
		// Only the first two graphic objects and the first text object are read, and any further
		// entries are ignored. The result is null unless both lines yield four coordinates and the
		// text object has a label.
		if (theGraphicAnnotationObject != null) {
			
			Point startPointFirstRef = null;
			Point endPointFirstRef = null;
			Point startPointSecondRef = null;
			Point endPointSecondRef = null;
			
			String label = null;
			boolean anchorPointVisibility = false;
			Rectangle2D.Float boundingBoxCoordinates = null;
			Point anchorPoint = null;
			
			Vector<GraphicObject> graphicObjects = theGraphicAnnotationObject.getGraphicObjects();
			if ((graphicObjects != null) && (graphicObjects.size() >= 2)) {
				GraphicObject graphicObjectFirstLine = graphicObjects.elementAt(0);
				GraphicObject graphicObjectSecondLine = graphicObjects.elementAt(1);
				if ((graphicObjectSecondLine != null) && (graphicObjectFirstLine != null)) {
					float[] graphicDataOfFirstLine = graphicObjectFirstLine.getGraphicData();
					if (graphicDataOfFirstLine.length >= 4) {
						// The (int) cast truncates toward zero, so a stored 12.7 reads back as 12
						// and -3.5 as -3. A polyline with fewer than four values leaves its points
						// null, and then the whole result is null.
						startPointFirstRef = new Point((int) graphicDataOfFirstLine[0], (int) graphicDataOfFirstLine[1]);
						endPointFirstRef = new Point((int) graphicDataOfFirstLine[2], (int) graphicDataOfFirstLine[3]);
					}
					
					float[] graphicData = graphicObjectSecondLine.getGraphicData();
					if (graphicData.length >= 4) {
						startPointSecondRef = new Point((int) graphicData[0], (int) graphicData[1]);
						endPointSecondRef = new Point((int) graphicData[2], (int) graphicData[3]);
					}
				}
			}

			Vector<TextObject> textObjects = theGraphicAnnotationObject.getTextObjects();
			if ((textObjects != null) && (textObjects.size() >= 1)) {
				TextObject textObject = textObjects.elementAt(0);
				if (textObject != null) {
					anchorPointVisibility = textObject.getAnchorPointVisibility();
					label = textObject.getUnformattedTextValue();
					// Makes the label end with the degree sign, so a stored 23 becomes 23° while
					// 23° stays as it is.
					if ((label != null) && !label.endsWith("\u00b0")) {
						label += "\u00b0";
					}
					boundingBoxCoordinates = textObject.getBoundingBoxCoordinates();
					
					Point2D.Float point = textObject.getAnchorPoint();
					if (point != null) {
						anchorPoint = new Point((int) point.x, (int) point.y); 
					}
				}
			}

			CobbAngleAnnotation annotation = null;
			if ((startPointFirstRef != null) && (startPointSecondRef != null) && (label != null)
					&& (endPointFirstRef != null) && (endPointSecondRef != null)) {
				annotation = new CobbAngleAnnotation(startPointFirstRef, endPointFirstRef, 
						startPointSecondRef, endPointSecondRef, label);
				
				// setup graphic info
				annotation.setLabelAnchor(anchorPointVisibility);
				if (anchorPoint != null) {
					annotation.setAnchorPoint(anchorPoint);
				}

				if (boundingBoxCoordinates != null) {
					Rectangle boundingBox = new Rectangle((int) boundingBoxCoordinates.x, (int) boundingBoxCoordinates.y, 
							(int) boundingBoxCoordinates.width, (int) boundingBoxCoordinates.height);
					annotation.setLabelBoundingBox(boundingBox);
				} else {
					// With no stored box, the label box takes the size measured for the label text
					// and is placed at the start point of the second reference line.
					Rectangle textBounds = AnnotationUtils.getTextBounds(label);
					textBounds.setLocation(startPointSecondRef.x, startPointSecondRef.y);
					annotation.setLabelBoundingBox(textBounds);
				}
			}

			return annotation;
		}
		return null;
	}

}
