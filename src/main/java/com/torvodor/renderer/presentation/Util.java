/*
 * Converts between annotation objects and graphic objects. createPolylineGraphicObject builds a
 * three-vertex polyline from an angle annotation; each of the other methods returns null for any
 * argument, so callers must handle a null result.
 */
package com.torvodor.renderer.presentation;

import java.awt.Point;

public class Util
{

    public TextAnnotation createTextAnnoation(TextObject theTextObject)
    {
        return null;
    }

    public TextObject createTextObject(TextAnnotation theTextAnnotation)
    {
        return null;
    }

    public GraphicLayer createGraphicLayer(PresentationState thePresentationState)
    {
        return null;
    }

    public LineAnnotation createLineAnnotation(GraphicObject theGraphicObject)
    {
        return null;
    }

    public PolylineGraphicObject createLineGraphicObject(LineAnnotation theLineAnnotation)
    {
        return null;
    }

    public ArrowGraphicObject createArrowObject(ArrowAnnotation theArrowAnnotation)
    {
        return null;
    }

    public ArrowAnnotation createArrowAnnoation(ArrowGraphicObject theArrowObject)
    {
        return null;
    }

    public AngleAnnotation createAngleAnnotation(PolylineGraphicObject thePolylineObject)
    {
        return null;
    }

    /**
     * Create a PolylineGraphicObject with three points derived from input angle annotation:
     * the first end point, the vertex and the second end point.
     * @param theAngleAnnotation -- The input angle annotation providing the points for the polyline
     * @return PolylineGraphicObject with three points describing an angle 
     */
    public PolylineGraphicObject createPolylineGraphicObject(AngleAnnotation theAngleAnnotation)
    {   
        // theAngleAnnotation and its three points must be non-null, or a NullPointerException
        // follows.
        Point firstEndPoint = theAngleAnnotation.getFirstEndPoint();
        Point secondEndPoint = theAngleAnnotation.getSecondEndPoint();
        Point vertex = theAngleAnnotation.getVertex();        
        PolylineGraphicObject polyLineGraphicObject = new PolylineGraphicObject();
        // Flat x,y pairs in drawing order (first end, vertex, second end), so the polyline bends
        // at the vertex; the int coordinates widen to float. First end (0,10), vertex (0,0) and
        // second end (10,0) give {0,10,0,0,10,0}.
        float[] graphicsData = new float[6];
        graphicsData[0] = firstEndPoint.x;
        graphicsData[1] = firstEndPoint.y;
        graphicsData[2] = vertex.x;
        graphicsData[3] = vertex.y;
        graphicsData[4] = secondEndPoint.x;
        graphicsData[5] = secondEndPoint.y;
        polyLineGraphicObject.setGraphicData(graphicsData);
        // The angle measurement is in PIXEL mode
        polyLineGraphicObject.setGraphicAnnotationUnits(GraphicObject.MeasurementUnits.PIXEL);
        return polyLineGraphicObject;
    }

    public CobbAngleAnnotation createCobbAngleAnnotation(MultilineGraphicObject theMultilineGraphicObject)
    {
        return null;
    }

    public MultilineGraphicObject createMultilineGraphicObject(CobbAngleAnnotation theCobbAngleAnnotation)
    {
        return null;
    }

    public ROIAnnotation createROIAnnotation(EllipseGraphicObject theEllipseGraphicObject)
    {
        return null;
    }

    public EllipseGraphicObject createEllipseGraphicObject(ROIAnnotation theROIAnnotation)
    {
        return null;
    }
}
