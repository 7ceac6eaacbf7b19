/*
 * Converts a region analysis annotation, an ellipse with one text label, to and from the graphic
 * annotation form held in a presentation state. The forward factory builds one text object from
 * the label and one ellipse graphic object from the two bounds points. The reverse method reads
 * only the first graphic and the first text object back. The ellipse is stored in pixel units as
 * eight floats: the endpoints of the horizontal axis and then those of the vertical axis. The
 * reverse method takes the bounds points from indices 0, 5, 2 and 7, which undoes this layout.
 */
package com.torvodor.renderer.presentation;

import com.torvodor.util.StringUtils;
import com.torvodor.viewer.util.AnnotationUtils;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

/**
 * This class is a container for passing SVG Annotation information to the presentation state
 */
public class RegionAnalysisAnnotationObject extends GraphicAnnotationObject {

    //Factory for creating the GraphicAnnotationObject from a RegionAnalysisAnnotation
    public static GraphicAnnotationObject getGraphicAnnotationObject(RegionAnalysisAnnotation regionAnalysisAnnotation, Vector<ReferencedImage> theReferencedImages) {
       // A null annotation yields null rather than an empty object.
       if (regionAnalysisAnnotation != null) {

            RegionAnalysisAnnotationObject regionAnalysisAnnotationObject = new RegionAnalysisAnnotationObject();
            regionAnalysisAnnotationObject.setReferencedImageSequence(theReferencedImages);
            regionAnalysisAnnotationObject.setGraphicLayerName(regionAnalysisAnnotation.getLayerName());


            //normally more than one text object is in here but we are only worried about one here since Region Analysis tool has only one label
            regionAnalysisAnnotationObject.addTextObject(regionAnalysisAnnotationObject.getTextObject(regionAnalysisAnnotation));


            //The only thing we should have in the graphic list is the one Ellipse
            regionAnalysisAnnotationObject.addGraphicObject(regionAnalysisAnnotationObject.getEllipseGraphicObject(regionAnalysisAnnotation));

            return regionAnalysisAnnotationObject;
        } else
            return null;

    }

    //Create and return a TextObject with the data from the svg annotation
    public TextObject getTextObject(RegionAnalysisAnnotation regionAnalysisAnnotation) {
        if (regionAnalysisAnnotation != null) {
            TextObject textObject = new TextObject();
            // The annotation's label anchor point and label bounding box are dereferenced without
            // checks, so both must be non-null.
            Point anchorPoint = regionAnalysisAnnotation.getLabelAnchorPoint();
            Rectangle labelBoundingBox = regionAnalysisAnnotation.getLabelBoundingBox();

            textObject.setAnchorPoint(new Point2D.Float(anchorPoint.x,anchorPoint.y));
            textObject.setAnchorPointAnnotationUnits(GraphicObject.MeasurementUnits.PIXEL);
            textObject.setAnchorPointVisibility(regionAnalysisAnnotation.isLabelAnchor());
            textObject.setUnformattedTextValue(regionAnalysisAnnotation.getLabel());
            textObject.setBoundingBoxCoordinates(labelBoundingBox.x,labelBoundingBox.y,labelBoundingBox.width,labelBoundingBox.height);
            textObject.setBoundingBoxAnnotationUnits(GraphicObject.MeasurementUnits.PIXEL);
            textObject.setBoundingBoxTextHorizontalJustification(TextObject.HorizontalJustification.CENTER);

            return textObject;
        }
        return null;
    }

    //Create and return a EllipseGraphicObject with the data from the svg annotation
    public EllipseGraphicObject getEllipseGraphicObject(RegionAnalysisAnnotation regionAnalysisAnnotation) {
        if (regionAnalysisAnnotation != null) {

            Point aFirstPoint = regionAnalysisAnnotation.getFirstBoundsPoint();
            Point aSecondPoint = regionAnalysisAnnotation.getSecondBoundsPoint();
            EllipseGraphicObject graphicObject = new EllipseGraphicObject();

            // Integer division truncates: bounds (10,20) and (31,41) give centre (20,30).
            int centerX = (aFirstPoint.x + aSecondPoint.x) / 2;
            int centerY = (aFirstPoint.y+ aSecondPoint.y) / 2;


            // With the bounds above the data is [10,30, 31,30, 20,20, 20,41]. The first pair of
            // endpoints runs along the centre row from the first x to the second x. The second
            // pair runs down the centre column from the first y to the second y.
            float graphicsData[] = new float[]{aFirstPoint.x, centerY,
                    aSecondPoint.x, centerY,
                    centerX, aFirstPoint.y,
                    centerX, aSecondPoint.y};

            graphicObject.setGraphicData(graphicsData);
            graphicObject.setGraphicAnnotationUnits(GraphicObject.MeasurementUnits.PIXEL );
            return graphicObject;
        }
        return null;
    }

    //Create and return a region analysis annotation from the parsed graphic annotation contained in the presentation state
    public static RegionAnalysisAnnotation getRegionAnalysisAnnotation(GraphicAnnotationObject theGraphicAnnotationObject) {
        if (theGraphicAnnotationObject != null) {
            Point aFirstBoundsPoint = null;
            Point aSecondBoundsPoint = null;
            String aLabel = null;
            Point aAnchorPoint = null;
            boolean aAnchorPointVisibility = false;
            Rectangle2D.Float aBoundingBoxCoordinates = null;

            Vector<GraphicObject> aGraphics = theGraphicAnnotationObject.getGraphicObjects();
            if (aGraphics != null && aGraphics.size() >=1) {
                GraphicObject aGraphic = aGraphics.elementAt(0);

                // Only a first graphic in pixel units is read; any other case leaves the bounds
                // null, so the method returns null.
                if (aGraphic != null && aGraphic.getGraphicAnnotationUnits() == GraphicObject.MeasurementUnits.PIXEL ) {
                    float aGraphicData[] =  aGraphic.getGraphicData();

                    if (aGraphicData.length >= 8) {
                        // Index 0 is the first x and index 5 the first y, and indices 2 and 7 give
                        // the second point, so the example data restores (10,20) and (31,41). The
                        // casts truncate any fractional coordinates.
                        aFirstBoundsPoint = new Point((int)aGraphicData[0], (int)aGraphicData[5]);
                        aSecondBoundsPoint = new Point((int)aGraphicData[2], (int)aGraphicData[7]);
                    }
                }
            }


            Vector<TextObject> aTextObjectList = theGraphicAnnotationObject.getTextObjects();
            // getTextObjects must return a non-null Vector here, since its size is read without a
            // check.
            if (aTextObjectList.size() >= 1) {

                TextObject textObj = aTextObjectList.elementAt(0);

                if (textObj != null) {
                    aAnchorPointVisibility = textObj.getAnchorPointVisibility();
                    aLabel = textObj.getUnformattedTextValue();
                    aBoundingBoxCoordinates = textObj.getBoundingBoxCoordinates();
                    Point2D.Float point2D =  textObj.getAnchorPoint();
                    if (point2D != null) {
                        aAnchorPoint = new Point((int)point2D.x, (int)point2D.y);
                    }

                }
            }

            double radius = 10.0;
            boolean isVolumeMeasurement = false;

            //if we are volumetric use 'Vol:' as the identifier
            if (!StringUtils.isNullOrEmpty(aLabel) && aLabel.contains("Vol:")) {
                radius = 7.816;
                isVolumeMeasurement = true;
            }

            RegionAnalysisAnnotation regionAnalysisAnnotation = null;

            // An annotation is built only when both bounds points and a non-null label were found;
            // an empty label still passes this check.
            if (aFirstBoundsPoint != null && aSecondBoundsPoint != null && aLabel != null) {
                regionAnalysisAnnotation = new RegionAnalysisAnnotation(aFirstBoundsPoint,radius,isVolumeMeasurement);
                regionAnalysisAnnotation.setBoundsPoints(aFirstBoundsPoint, aSecondBoundsPoint);
                regionAnalysisAnnotation.setLabelAnchor(aAnchorPointVisibility);
                regionAnalysisAnnotation.setFirstBoundsPoint(null,aFirstBoundsPoint);
                regionAnalysisAnnotation.setSecondBoundsPoint(null,aSecondBoundsPoint);


                if (aAnchorPoint != null) {
                    regionAnalysisAnnotation.setLabelAnchorPoint(aAnchorPoint);
                }


                //If the text object bounding box is not null set the parameter otherwise use a default bounding box
                if (aBoundingBoxCoordinates != null) {
                    // Float coordinates of the stored box are truncated to whole pixels.
                    Rectangle aBBox = new Rectangle((int)aBoundingBoxCoordinates.x,(int)aBoundingBoxCoordinates.y,(int)aBoundingBoxCoordinates.width,(int)aBoundingBoxCoordinates.height);
                    regionAnalysisAnnotation.setLabelBoundingBox(aBBox);

                } else {
                    // Without a stored box, one is sized from the label text and placed with its
                    // top-left at the horizontal midpoint of the bounds and the first point's y.
                    // For bounds (10,20) and (31,41) that corner is (20,20).
                    Rectangle aBBox = AnnotationUtils.getTextBounds(aLabel);
                    Point aUpperLeft_Image_Coordinates = new Point((aFirstBoundsPoint.x+aSecondBoundsPoint.x)/2, aFirstBoundsPoint.y);
                    aBBox.setLocation(aUpperLeft_Image_Coordinates.x,aUpperLeft_Image_Coordinates.y);
                    regionAnalysisAnnotation.setLabelBoundingBox(aBBox);
                }


                regionAnalysisAnnotation.updateAnchorPoint();
                regionAnalysisAnnotation.setLabel(aLabel);

            }
            return  regionAnalysisAnnotation;
         }
        return null;
    }
}
