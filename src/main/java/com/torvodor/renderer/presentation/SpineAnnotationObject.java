package com.torvodor.renderer.presentation;

import com.torvodor.presentation.SpineLabeling.VertebraSpineLabelAnnotation;
import com.torvodor.viewer.util.AnnotationUtils;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.Vector;

/**
 * Builds the presentation-state graphic object for spine labels. A vertebra label gives a text
 * object plus polylines for the arrow and the edge cross. A disk label gives only a text object.
 */
public class SpineAnnotationObject extends GraphicAnnotationObject
{
	// Default length of the arrowhead sides in pixels
	private static final int ARROWLENGTH = 10;

	// Default arrowhead angle
	// (i.e., the angle between the body and the arrowhead) (30 degrees in radians)
	public static final double RADARROWHEAD = Math.PI / 6;

	/**
	 * This method gives us the GraphicAnnotationObject for a vertebra label,
	 * made of its text object and its polyline graphic objects
	 *
	 * @param theVertebreAnnotation
	 * @param theReferencedImages
	 * @param theIPSOverlayInterface
	 * @return GraphicAnnotationObject
	 */
	public static GraphicAnnotationObject getGraphicAnnotationObject(VertebraSpineLabelAnnotation theVertebreAnnotation,
			Vector<ReferencedImage> theReferencedImages,
			IPSOverlayInterface theIPSOverlayInterface)
	{
		if(theVertebreAnnotation != null)
		{
			SpineAnnotationObject spineAnnotationObject = new SpineAnnotationObject();
			spineAnnotationObject.setReferencedImageSequence(theReferencedImages);
			spineAnnotationObject.setGraphicLayerName(theVertebreAnnotation.getLayerName());
			spineAnnotationObject.addTextObject(spineAnnotationObject.getTextObject(theVertebreAnnotation, theIPSOverlayInterface));
			// The returned array can hold null slots, because the arrow body and arrowhead stay
			// null when there is no arrow end point. Each slot is checked before it is added.
			PolylineGraphicObject[] polylineGraphicObjects = spineAnnotationObject.getPolylineGraphicObject(theVertebreAnnotation, theIPSOverlayInterface);

			if(polylineGraphicObjects != null)
			{
				for (int i = 0; i < polylineGraphicObjects.length; i++)
				{
					if(polylineGraphicObjects[i] != null)
						spineAnnotationObject.addGraphicObject(polylineGraphicObjects[i]);
				}
			}
			return spineAnnotationObject;
		}
		return null;
	}


	/*
	 * This is used for writing the disk label layer, using the bounds of the overlay
	 */
	public static GraphicAnnotationObject getGraphicAnnotationObject(DiskLabelAnnotation theDiskLabel,
			Vector<ReferencedImage> theReferencedImages,
			IPSOverlayInterface theIPSOverlayInterface){
		// theIPSOverlayInterface is dereferenced here, so it must not be null.
		return getGraphicAnnotationObject(theDiskLabel, theReferencedImages, theIPSOverlayInterface.getBounds());
	}

	/*
	 * This is used for writing the disk label layer
	 */
	public static GraphicAnnotationObject getGraphicAnnotationObject(DiskLabelAnnotation theDiskLabel,
			Vector<ReferencedImage> theReferencedImages,
			Rectangle theBounds)
	{
		if(theDiskLabel != null){
			SpineAnnotationObject spineAnnotationObject = new SpineAnnotationObject();
			spineAnnotationObject.setReferencedImageSequence(theReferencedImages);
			spineAnnotationObject.setGraphicLayerName(theDiskLabel.getLayerName());
			spineAnnotationObject.addTextObject(spineAnnotationObject.getTextObject(theDiskLabel, theBounds));
			return spineAnnotationObject;
		}
		return null;
	}

	/*
	 * This method gives the TextObject for the disk label, in display units
	 */
	private TextObject getTextObject(DiskLabelAnnotation theDiskLabel, Rectangle theBounds)
	{
		if(theDiskLabel != null)
		{
			TextObject textObject = new TextObject();
			Rectangle labelBoundingBox = theDiskLabel.getLabelBoundingBox(theBounds);

			textObject.setUnformattedTextValue(theDiskLabel.getText());			
			textObject.setBoundingBoxCoordinates(labelBoundingBox.x, labelBoundingBox.y, labelBoundingBox.width, labelBoundingBox.height);
			// Disk labels are kept in DISPLAY units, measured against the given bounds. Vertebra
			// labels are stored in PIXEL units.
			textObject.setBoundingBoxAnnotationUnits(GraphicObject.MeasurementUnits.DISPLAY);
			textObject.setBoundingBoxTextHorizontalJustification(TextObject.HorizontalJustification.CENTER);
			return textObject;
		}
		return null;
	}


	/*
	 * This method provides Point2D of polygon rendered value in the imageCoordinates
	 */
	private PolylineGraphicObject[] getPolylineGraphicObject(VertebraSpineLabelAnnotation theVertebreAnnotation, IPSOverlayInterface theIPSOverlayInterface)
	{
		if(theVertebreAnnotation != null && theIPSOverlayInterface != null)
		{
			// Slot 0 is the arrow body and slot 1 the arrowhead. Slots 2 and 3 are the two strokes
			// of the cross at the start point. Slots 2 and 3 are always filled, while 0 and 1 may
			// stay null.
			PolylineGraphicObject[] polyLineGraphicObjects = new PolylineGraphicObject[4];
			Point anArrowEndPointIC = null;
			Point arrowStartPoint = theVertebreAnnotation.getEndPoint(theIPSOverlayInterface);
			Point arrowEndPoint = theVertebreAnnotation.getArrowEndPoint(theIPSOverlayInterface);

			if(arrowEndPoint != null)
			{
				anArrowEndPointIC = theIPSOverlayInterface.getPointInImageCoordinates(arrowEndPoint);
				Point anArrowStartPointIC = theIPSOverlayInterface.getPointInImageCoordinates(arrowStartPoint);

				polyLineGraphicObjects[0] = new PolylineGraphicObject();
				float[] graphicsData = {anArrowStartPointIC.x, anArrowStartPointIC.y, anArrowEndPointIC.x, anArrowEndPointIC.y };
				polyLineGraphicObjects[0].setGraphicData(graphicsData);
				polyLineGraphicObjects[0].setGraphicAnnotationUnits(GraphicObject.MeasurementUnits.PIXEL);

				// The head is anchored at the first argument. Passing the end point first puts the
				// head at the arrow's end and aims it back along the body.
				Point2D.Float[] arrowEndpoints = getArrowEndpoints(anArrowEndPointIC, anArrowStartPointIC);

				if(arrowEndpoints != null && arrowEndpoints.length == 3)
				{
					if(arrowEndpoints[0] != null && arrowEndpoints[1] != null && arrowEndpoints[2] != null)
					{
						polyLineGraphicObjects[1] = new PolylineGraphicObject();
						// The order side, tip, side draws the head as one open V-shaped polyline.
						float[] arrowGraphicsData = {arrowEndpoints[1].x, arrowEndpoints[1].y, arrowEndpoints[0].x, arrowEndpoints[0].y, arrowEndpoints[2].x, arrowEndpoints[2].y };
						polyLineGraphicObjects[1].setGraphicData(arrowGraphicsData);
						polyLineGraphicObjects[1].setGraphicAnnotationUnits(GraphicObject.MeasurementUnits.PIXEL);
					}

				}
			}
			//The following code is need to draw the edge cross of the Vertebra Label layer.
			/*
			 * So let us draw cross line to show the edge point of the vertebra		
			 */
			int lineLength = 2;
			Point aStartPointSC = theVertebreAnnotation.getStartPoint(theIPSOverlayInterface);
			Point aStartPointIC = theIPSOverlayInterface.getPointInImageCoordinates(aStartPointSC);
			polyLineGraphicObjects[2] = new PolylineGraphicObject();
			// The strokes run from (x+2, y-2) to (x-3, y+3) and from (x-2, y-2) to (x+3, y+3). For
			// a start of (100, 50) that gives (102,48)-(97,53) and (98,48)-(103,53).
			float[] graphicsDataCrossLine1 = { aStartPointIC.x +  lineLength , aStartPointIC.y  - lineLength , aStartPointIC.x -  (lineLength + 1), aStartPointIC.y + lineLength + 1};
			polyLineGraphicObjects[2].setGraphicData(graphicsDataCrossLine1);
			polyLineGraphicObjects[2].setGraphicAnnotationUnits(GraphicObject.MeasurementUnits.PIXEL);

			polyLineGraphicObjects[3] = new PolylineGraphicObject();
			float[] graphicsDataCrossLine2 = { aStartPointIC.x -  lineLength , aStartPointIC.y  - lineLength , aStartPointIC.x +  (lineLength + 1), aStartPointIC.y + lineLength + 1};
			polyLineGraphicObjects[3].setGraphicData(graphicsDataCrossLine2);
			polyLineGraphicObjects[3].setGraphicAnnotationUnits(GraphicObject.MeasurementUnits.PIXEL);

			return polyLineGraphicObjects;

		}
		return null;

	}

	/*
	 * This method gives the TextObject for the vertebare label
	 */
	private TextObject getTextObject(VertebraSpineLabelAnnotation theVertebreAnnotation, IPSOverlayInterface theIPSOverlayInterface)
	{
		if(theVertebreAnnotation != null)
		{

			TextObject textObject = new TextObject();
			Rectangle labelBoundingBox = theVertebreAnnotation.getLabelBoundingBox(theIPSOverlayInterface);
			Point aLocation = labelBoundingBox.getLocation();
			Point aPointInImageCoordinates = theIPSOverlayInterface.getPointInImageCoordinates(aLocation);
			Point aFarCornerInImageCoordinates = theIPSOverlayInterface.getPointInImageCoordinates(new Point(labelBoundingBox.x + labelBoundingBox.width, labelBoundingBox.y + labelBoundingBox.height));

			textObject.setUnformattedTextValue(theVertebreAnnotation.getLabel());			
			textObject.setBoundingBoxCoordinates(aPointInImageCoordinates.x, aPointInImageCoordinates.y, aFarCornerInImageCoordinates.x - aPointInImageCoordinates.x, aFarCornerInImageCoordinates.y - aPointInImageCoordinates.y);
			textObject.setBoundingBoxAnnotationUnits(GraphicObject.MeasurementUnits.PIXEL);
			textObject.setBoundingBoxTextHorizontalJustification(TextObject.HorizontalJustification.CENTER);
			return textObject;
		}
		return null;
	}

	/**
	 * Returns the endpoints of the head portion of the vector
	 * from theStartPoint to theEndPoint.
	 *
	 * @param theStartPoint
	 * @param theEndPoint
	 * @return the three arrowhead points, or null if a point is missing
	 */
	private Point2D.Float[] getArrowEndpoints(Point theStartPoint, Point theEndPoint)
	{
		if (theStartPoint != null && theEndPoint != null)
		{
			// Equal x values count as not rotating right. The choice decides which way the head
			// opens. Right gives sides at slope+30° and slope-30°. Otherwise the sides are at
			// slope+150° and slope+210°, which is 30° either side of the reversed direction.
			boolean rotateRight = (theStartPoint.x < theEndPoint.x);
			double rulerSlope = AnnotationUtils.angleRadians(theStartPoint, theEndPoint);

			// Create the three endpoints of the arrowhead
			Point2D start = new Point2D.Float(0, 0);
			// Each arrowhead side is ARROWLENGTH (10) long, measured from the tip at the origin.
			Point2D end = new Point2D.Float(ARROWLENGTH, 0);
			Point2D.Float[] out = new Point2D.Float[3];

			// Rotate and translate the endpoints to get the appropriate arrow position
			AffineTransform trans = new AffineTransform();		
			// AffineTransform concatenates, so the later rotations act on the points first and the
			// translation comes last. The sides therefore turn about the tip before being moved
			// onto theStartPoint.
			trans.setToTranslation(theStartPoint.x, theStartPoint.y);
			trans.rotate(rulerSlope);

			double arrowRotation = RADARROWHEAD;

			// 150 degrees in radians
			if(!rotateRight)
				arrowRotation = 2.6179938779914944;

			trans.rotate(arrowRotation);
			// out[0] is the origin mapped onto theStartPoint, which is the tip. The cast holds
			// because transform with a null destination returns a Point2D.Float for a
			// Point2D.Float source.
			out[0] = (Point2D.Float)trans.transform(start, null);
			out[1] = (Point2D.Float)trans.transform(end, null);

			//Rotate the other way
			arrowRotation = RADARROWHEAD *( (rotateRight) ? -2.0 : 2.0 );
			// This rotation stacks on the one already applied. A net swing of 60° puts the second
			// side mirrored across the body.
			trans.rotate(arrowRotation);
			out[2] = (Point2D.Float)trans.transform(end, null);
			return out;
		}
		return null;
	}


}
