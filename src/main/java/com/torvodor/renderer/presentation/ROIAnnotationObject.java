/*
 * Converts between an ROIAnnotation and a graphic annotation object in both directions. The static
 * factory builds one text object for the label and one ellipse graphic object from the
 * annotation's two bounds points, with all coordinates in pixel units. getROIAnnotation reverses
 * this, reading only the first graphic object and the first text object. It rebuilds the label's
 * bounding box from the text object when one is present.
 */
package com.torvodor.renderer.presentation;

import com.torvodor.viewer.util.AnnotationUtils;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

public class ROIAnnotationObject extends GraphicAnnotationObject {

	/**
	 * Returns null for a null annotation; otherwise the result always holds exactly one text
	 * object and one ellipse, tagged with the given referenced images and the annotation's layer
	 * name.
	 */
	public static GraphicAnnotationObject getGraphicAnnotationObject( ROIAnnotation theROIAnnotation, Vector<ReferencedImage> theReferencedImages )
	{
		if( theROIAnnotation == null )
		{
			return null;
		}
		ROIAnnotationObject graphicObject = new ROIAnnotationObject();
		graphicObject.setReferencedImageSequence( theReferencedImages );
		graphicObject.setGraphicLayerName(theROIAnnotation.getLayerName());
		// The builder methods are instance methods, so they are called on the new object itself.
		graphicObject.addTextObject( graphicObject.getTextObject( theROIAnnotation ) );
		graphicObject.addGraphicObject( graphicObject.getEllipseGraphicObject( theROIAnnotation ) );
		return graphicObject;
	}

	public TextObject getTextObject( ROIAnnotation theROIAnnotation )
	{
		if( theROIAnnotation == null )
		{
			return null;
		}
		TextObject textObject = new TextObject();
		java.awt.Point anchorPt = theROIAnnotation.getLabelAnchorPoint();
		java.awt.Rectangle unAnchoredTextBB = theROIAnnotation.getLabelBoundingBox();
        	// The integer anchor point is widened to float because the text object stores a
        	// Point2D.Float.
        	textObject.setAnchorPoint( new java.awt.geom.Point2D.Float(anchorPt.x, anchorPt.y) );
		textObject.setAnchorPointAnnotationUnits(GraphicObject.MeasurementUnits.PIXEL);
		textObject.setAnchorPointVisibility(theROIAnnotation.isLabelAnchor());
		textObject.setUnformattedTextValue(theROIAnnotation.getLabel());
		// The label box is copied as given and marked as pixel units, with its text centred
		// horizontally.
		textObject.setBoundingBoxCoordinates( unAnchoredTextBB.x, unAnchoredTextBB.y, unAnchoredTextBB.width, unAnchoredTextBB.height);
		textObject.setBoundingBoxAnnotationUnits(GraphicObject.MeasurementUnits.PIXEL);
		textObject.setBoundingBoxTextHorizontalJustification(TextObject.HorizontalJustification.CENTER);
		return textObject;
	}

	/**
	 * Encodes the bounds as the four axis endpoints of the inscribed ellipse: left, right, top,
	 * bottom.
	 */
	public EllipseGraphicObject getEllipseGraphicObject( ROIAnnotation theROIAnnotation )
	{
		if( theROIAnnotation == null )
		{
			return null;
		}
		java.awt.Point topLeft = theROIAnnotation.getFirstBoundsPoint();
		java.awt.Point bottomRight = theROIAnnotation.getSecondBoundsPoint();

		EllipseGraphicObject graphicObj = new EllipseGraphicObject();
		int y_mid = (topLeft.y + bottomRight.y)/2;
		int x_mid = (topLeft.x + bottomRight.x)/2;
		// For example, topLeft (10,20) and bottomRight (30,60) give x_mid 20 and y_mid 40, so the
		// data is {10,40,30,40,20,20,20,60}; midpoints are truncated by integer division.
		float [] graphicData = {topLeft.x,y_mid,bottomRight.x, y_mid, x_mid, topLeft.y,x_mid,bottomRight.y};
		graphicObj.setGraphicData( graphicData );
		graphicObj.setGraphicAnnotationUnits(GraphicObject.MeasurementUnits.PIXEL);
		return graphicObj;
	}



	/**
	 * Returns null unless a pixel-unit graphic with at least eight values and a non-null label
	 * text are both found.
	 */
	public static ROIAnnotation getROIAnnotation( GraphicAnnotationObject graphicAnnotationObject )
	{
		if( graphicAnnotationObject == null )
		{
			return null;
		}
		java.awt.Point topLeft = null;
		java.awt.Point bottomRight = null;
		String text = null;
		java.awt.Point anchoredTextAnchoredPoint = null;
		boolean anchoredTextVisibility = false;

		Rectangle2D.Float annotationBB = null;

		Vector<GraphicObject> graphicObjects = graphicAnnotationObject.getGraphicObjects();
		if( graphicObjects != null && graphicObjects.size() >= 1 )
		{
			GraphicObject graphicObject = graphicObjects.elementAt(0);
			if( graphicObject != null &&
					graphicObject.getGraphicAnnotationUnits() == GraphicObject.MeasurementUnits.PIXEL)
			{
				//the graphic data is read as an ellipse without checking the graphic object kind
				float rect[] = graphicObject.getGraphicData();
				if( rect.length >= 8 )
				{
					// Indices 0 and 5 are the left x and top y, and 2 and 7 are the right x and
					// bottom y, so the example {10,40,30,40,20,20,20,60} yields (10,20) and
					// (30,60) again; the truncated midpoints are not used.
					topLeft = new java.awt.Point((int)rect[0], (int)rect[5]);
					bottomRight = new java.awt.Point((int)rect[2], (int)rect[7]);
				}
			}
		}

		Vector<TextObject> textObjects = graphicAnnotationObject.getTextObjects();
		if( textObjects.size() >= 1 )
		{
			TextObject textObject = textObjects.elementAt(0);
			if( textObject != null )
			{
				anchoredTextVisibility = textObject.getAnchorPointVisibility();
				text = textObject.getUnformattedTextValue();
				annotationBB = textObject.getBoundingBoxCoordinates();
				java.awt.geom.Point2D.Float annotationAnchorPt = textObject.getAnchorPoint();
				if( annotationAnchorPt != null )
				{
					anchoredTextAnchoredPoint =
						new java.awt.Point((int)annotationAnchorPt.x, (int)annotationAnchorPt.y);
				}
			}
		}

		ROIAnnotation theROIAnnotation = null;
		// The label anchor and bounding box are optional; only the bounds and text are required.
		if( topLeft != null && bottomRight != null && text != null )
		{
			String engLabel = text;

			theROIAnnotation = new ROIAnnotation(topLeft, bottomRight, engLabel );
			theROIAnnotation.setLabelAnchor( anchoredTextVisibility );
			if( anchoredTextAnchoredPoint != null )
			{
				theROIAnnotation.setLabelAnchorPoint( anchoredTextAnchoredPoint );
			}

			if( annotationBB != null )
			{
				java.awt.Rectangle unAnchoredTextBB =
						new java.awt.Rectangle((int)annotationBB.x, (int)annotationBB.y,
								(int)annotationBB.width, (int)annotationBB.height);
				theROIAnnotation.setLabelBoundingBox( unAnchoredTextBB );
			}
			else
			{
				// With no stored box, the text's measured size is placed with its top-left corner
				// at the bounds' horizontal midpoint and top edge, e.g. (20,20) for the example
				// bounds.
				Rectangle textBB = AnnotationUtils.getTextBounds(engLabel);
				java.awt.Point labelPt = new java.awt.Point((topLeft.x + bottomRight.x)/2,
						topLeft.y);
				textBB.setLocation( labelPt.x, labelPt.y );
				theROIAnnotation.setLabelBoundingBox(textBB);
			}
		}
		return theROIAnnotation;
	}

}
