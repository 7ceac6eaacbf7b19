/*
 * Converts a TextAnnotation into a GraphicAnnotationObject holding one pixel-unit TextObject, and
 * back again. getTextObject copies the label text and bounding box into a centred TextObject with
 * no anchor point. getTextAnnotation reads the first TextObject's text and box to rebuild a
 * TextAnnotation, returning null when either is missing.
 */
package com.torvodor.renderer.presentation;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

public class TextAnnotationObject extends GraphicAnnotationObject {

	public static TextAnnotationObject getGraphicAnnotationObject(TextAnnotation theTextAnnotation,
			Vector<ReferencedImage> theReferencedImages){
		
		
		if(theTextAnnotation != null)
		{
			TextAnnotationObject textAnnotationObject = new TextAnnotationObject();
			textAnnotationObject.setReferencedImageSequence(theReferencedImages);
			textAnnotationObject.setGraphicLayerName(theTextAnnotation.getLayerName());
			textAnnotationObject.addTextObject(textAnnotationObject.getTextObject(theTextAnnotation));
			return textAnnotationObject;
		}
		return null;
	}
	
	/**
	 * Callers must pass a non-null annotation that has a non-null bounding box.
	 */
	private TextObject getTextObject(TextAnnotation theTextAnnotation){
		
		TextObject textObject = new TextObject();
		Rectangle labelBoundingBox = theTextAnnotation.getLabelBoundingBox();
		
		textObject.setAnchorPointAnnotationUnits(GraphicObject.MeasurementUnits.PIXEL);
		textObject.setUnformattedTextValue(theTextAnnotation.getText());			
		textObject.setBoundingBoxCoordinates(labelBoundingBox.x, labelBoundingBox.y, labelBoundingBox.width, labelBoundingBox.height);
		textObject.setBoundingBoxAnnotationUnits(GraphicObject.MeasurementUnits.PIXEL);
		textObject.setBoundingBoxTextHorizontalJustification(TextObject.HorizontalJustification.CENTER);
		
		// With no anchor, the text is placed by its bounding box alone, and the anchor is hidden.
		textObject.setAnchorPoint(null);
		textObject.setAnchorPointVisibility(false);
		
		return textObject;
	}
	
	/**
	 * 
	 * @param theGraphicAnnotationObject - graphicAnnotation object
	 * @return TextAnnotation 
	 */
	public static TextAnnotation getTextAnnotation(GraphicAnnotationObject theGraphicAnnotationObject)
	{
		if(theGraphicAnnotationObject != null)
		{
			TextAnnotation annotation = null;
			Point location = null;
			String label= null;
			Rectangle2D.Float boundingBoxCoordinates  = null ;
			Vector<TextObject> textObjects = theGraphicAnnotationObject.getTextObjects();
			// Only the first TextObject is used; any others are ignored.
			if(textObjects != null && textObjects.size() >= 1){
				
				TextObject textObject = textObjects.elementAt(0);
				if(textObject != null){
					label = textObject.getUnformattedTextValue();
					boundingBoxCoordinates = textObject.getBoundingBoxCoordinates();
					if(boundingBoxCoordinates != null){
						// The int casts truncate toward zero, so for example 12.9 becomes 12.
						location = new Point((int)boundingBoxCoordinates.x, (int)boundingBoxCoordinates.y);	
					}
				}
			}
			if(location != null && label != null){
				
				// The constructor measures a box from the text; it is then replaced by the stored
				// box so the saved size wins.
				annotation = new TextAnnotation(label, location);
				annotation.setLabelBoundingBox(new Rectangle((int)boundingBoxCoordinates.x, (int)boundingBoxCoordinates.y, (int)boundingBoxCoordinates.width, (int)boundingBoxCoordinates.height));
			}
			
			// Null when there is no text object, no text or no bounding box.
			return annotation;
		}
		return null;
	}
}
