package com.torvodor.renderer.presentation;

import com.torvodor.renderer.presentation.marktation.Marktation;
import com.torvodor.renderer.presentation.marktation.MarktationFactory;
import com.torvodor.study.model.Image;
import com.torvodor.util.StringUtils;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Map;
import java.util.Vector;

/**
 * GraphicObject converter class for CIRCLE type of annotation.
 */
public class CircleAnnotationObject extends GraphicAnnotationObject
{

    /**
     * GraphicObject converter method.
     * @param theCircleAnnotation circle annotation.
     * @param theReferencedImages ReferencedImage for this circle annotation.
     * @return GraphicAnnotationObject that holds circle annotation data
     */
    public static GraphicAnnotationObject getGraphicAnnotationObject(
        CircleAnnotation theCircleAnnotation, Vector<ReferencedImage> theReferencedImages)
    {
        // Returns null for a null annotation. Marktation info is attached only when the annotation
        // has a marktation.
        if (theCircleAnnotation == null)
        {
            return null;
        }
        CircleAnnotationObject aCircleAnnotationObject = new CircleAnnotationObject();
        aCircleAnnotationObject.setReferencedImageSequence(theReferencedImages);
        aCircleAnnotationObject.setGraphicLayerName(theCircleAnnotation.getLayerName());
        aCircleAnnotationObject.addTextObject(aCircleAnnotationObject.getTextObject(theCircleAnnotation));
        aCircleAnnotationObject.addGraphicObject(aCircleAnnotationObject.getCircleGraphicObject(theCircleAnnotation));
		Marktation marktation = theCircleAnnotation.getMarktation();
		if (marktation != null)
		{
			aCircleAnnotationObject.setMarktationInfo(convertMarktationStateToXML(marktation));
		}
        return aCircleAnnotationObject;
    }

    /**
     * convert a circle annotation text into an dom text object
     * @param theCircleAnnotation circle annotation.
     * @return TextObject
     */
    public TextObject getTextObject(CircleAnnotation theCircleAnnotation)
    {
        if (theCircleAnnotation == null)
        {
            return null;
        }
        TextObject aTextObject = new TextObject();

        // anchor point
        Point anAnchorPoint = theCircleAnnotation.getLabelAnchorPoint();
        if (anAnchorPoint != null)
        {
            // Anchor position and visibility are written only when an anchor point exists.
            aTextObject.setAnchorPoint(new Point2D.Float(anAnchorPoint.x, anAnchorPoint.y));
            aTextObject.setAnchorPointAnnotationUnits(GraphicObject.MeasurementUnits.PIXEL);
            aTextObject.setAnchorPointVisibility(theCircleAnnotation.isLabelAnchor());
        }
        // bounding box
        Rectangle aLabelBoundingBox = theCircleAnnotation.getLabelBoundingBox();
        aTextObject.setUnformattedTextValue(theCircleAnnotation.getLabel());
        // The label bounding box is dereferenced unconditionally, so the annotation must supply
        // one even when it has no anchor point.
        aTextObject.setBoundingBoxCoordinates(aLabelBoundingBox.x, aLabelBoundingBox.y, aLabelBoundingBox.width,
            aLabelBoundingBox.height);
        aTextObject.setBoundingBoxAnnotationUnits(GraphicObject.MeasurementUnits.PIXEL);
        aTextObject.setBoundingBoxTextHorizontalJustification(TextObject.HorizontalJustification.LEFT);
        return aTextObject;
    }

    /**
     * convert circle annotation into an dom graphic object
     * @param theCircleAnnotation circle annotation.
     * @return CircleGraphicObject
     */
    public CircleGraphicObject getCircleGraphicObject(CircleAnnotation theCircleAnnotation)
    {
        if (theCircleAnnotation == null)
        {
            return null;
        }
        //point1
        Point aFirstBoundsPoint = theCircleAnnotation.getFirstBoundsPoint();
        //point2
        Point aSecondBoundsPoint = theCircleAnnotation.getSecondBoundsPoint();
 
        // centerx (avg center x)
        // centery (avg center y)
        // x1 (point2 x coord)
        // y1 (centery)
        CircleGraphicObject aGraphicObject = new CircleGraphicObject();
 
        // [centerx, centery, x1, y1] 
        float aMidPointY = (aFirstBoundsPoint.y + aSecondBoundsPoint.y)/2;
        // Both sums are divided as ints before widening to float, so halves are dropped: bounds
        // (3,0) and (6,10) give a centre x of 4, not 4.5.
        float aMidPointX = (aFirstBoundsPoint.x + aSecondBoundsPoint.x)/2;
        // The layout is [centerx, centery, x1, y1], where (x1, y1) is the second bound's x at the
        // centre's height. Bounds (10,20) and (30,40) give [20, 30, 30, 30], radius 10.
        float [] aGraphicsData = new float[] {aMidPointX, aMidPointY, aSecondBoundsPoint.x, aMidPointY};
        aGraphicObject.setGraphicData(aGraphicsData);
        aGraphicObject.setGraphicAnnotationUnits(GraphicObject.MeasurementUnits.PIXEL);
        return aGraphicObject;
    }

    /**
     * convert dom graphic annotation object into  circle annotation object.
     * This method makes sense at renderer side, where we have image model data as well.
     * @param theGraphicAnnotationObject  graphic annotation object
     * @param theImage Image for this annotation.
     * @param theFrameNumber int
     * @return CircleAnnotation
     */
    public static CircleAnnotation getCircleAnnotation(GraphicAnnotationObject theGraphicAnnotationObject,
        Image theImage, int theFrameNumber)
    {
        if (theGraphicAnnotationObject == null)
        {
            return null;
        }
        Point aFirstBoundsPoint = null;
        Point aSecondBoundsPoint = null;
        String aLabel = null;
        Point anAnchorPoint = null;
        boolean anAnchorPointVisibility = false;
        Rectangle aBoundingBoxCoordinates = null;
        String aMarktationInfo = null;
        // In circle annotation we assume only one GraphicObject
        Vector<GraphicObject> aGraphicObjects = theGraphicAnnotationObject.getGraphicObjects();
        if (aGraphicObjects != null && !aGraphicObjects.isEmpty())
        {
            // Only the first graphic object is read, and only when its units are PIXEL. Other
            // units leave the bounds null, so no annotation is built.
            GraphicObject aGraphicObject = aGraphicObjects.elementAt(0);
            if (aGraphicObject != null 
                    && aGraphicObject.getGraphicAnnotationUnits() == GraphicObject.MeasurementUnits.PIXEL)
            {
                // Validates and sets the 4 parameter graphic data.
                float[] aGraphicData = aGraphicObject.getGraphicData();
                // [centerx, centery, x1, y1] 
                if(aGraphicData.length >= 4)
                {
                    double midPointX = aGraphicData[0];
                    double midPointY = aGraphicData[1];
                    double x1Point = aGraphicData[2];
                    double y1Point = aGraphicData[3];
                    // calculate dist (centerx, centery) and (x1, y1) to get radius
                    // midpoint = (centerx, centery) and x1point = (x1, y1)
                    double distance = Point2D.distance(midPointX, midPointY, x1Point, y1Point);
                    int topLeftXPoint = (int) (midPointX - distance);
                    int topLeftYPoint = (int) (midPointY - distance);
                    int bottomRightXPoint = (int) Math.abs(midPointX + distance);
                    int bottomRightYPoint = (int) Math.abs(midPointY + distance);
                    aFirstBoundsPoint = new Point(topLeftXPoint, topLeftYPoint);
                    aSecondBoundsPoint = new Point(bottomRightXPoint, bottomRightYPoint);
                }
            }
        }
        
        // In circle annotation we assume only one TextObject
        Vector<TextObject> aTextObjects = theGraphicAnnotationObject.getTextObjects();
        if (aTextObjects != null && !aTextObjects.isEmpty())
        {
            // Only the first text object is read; a missing bounding box or anchor point stays
            // null.
            TextObject aTextObject = aTextObjects.elementAt(0);
            if (aTextObject != null)
            {
                anAnchorPointVisibility = aTextObject.getAnchorPointVisibility();
                aLabel = aTextObject.getUnformattedTextValue();
                Rectangle2D.Float boundingBox = aTextObject.getBoundingBoxCoordinates();
                if(boundingBox != null)
                {
                    aBoundingBoxCoordinates = new Rectangle((int) boundingBox.x, (int) boundingBox.y,
                        (int) boundingBox.width, (int) boundingBox.height);
                }
                Point2D.Float aPoint = aTextObject.getAnchorPoint();
                if(aPoint != null)
                {
                    anAnchorPoint = new Point((int) aPoint.x, (int) aPoint.y);
                }
            }
        }
        CircleAnnotation aCircleAnnotation = null;
        // Without both bounds and a label the result is null. Anchor point, bounding box and
        // marktation may still be null.
        if (aFirstBoundsPoint != null && aSecondBoundsPoint != null && aLabel != null)
        {
			Marktation marktation = null;
			aMarktationInfo = theGraphicAnnotationObject.getMarktationInfo();
			// The marktation is rebuilt against the given image and frame only when stored info is
			// non-empty.
			if (!StringUtils.isNullOrEmpty(aMarktationInfo))
			{
				Map<String, String> marktationState = convertXMLToMarktationState(aMarktationInfo);
				marktation = MarktationFactory.createMarktation(theImage, theFrameNumber, marktationState);
			}
			aCircleAnnotation = new CircleAnnotation(theImage, theFrameNumber,
                aFirstBoundsPoint, aSecondBoundsPoint, aLabel, anAnchorPointVisibility,
                anAnchorPoint, aBoundingBoxCoordinates, marktation);
        }
        return aCircleAnnotation;
    }
}
