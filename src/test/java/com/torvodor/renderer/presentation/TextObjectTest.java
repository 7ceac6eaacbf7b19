package com.torvodor.renderer.presentation;

import static org.junit.Assert.assertEquals;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.lang.reflect.Proxy;

import javax.vecmath.Point2d;

import org.junit.Test;

/** The anchor point of a text overlay of a presentation state, placed on the screen. */
public class TextObjectTest {

    /**
     * An overlay that shows the image at twice its size: an anchor given in DISPLAY units is on the
     * screen already and keeps its place, while one in image PIXEL units is scaled, whatever the
     * units of the text's bounding box.
     */
    @Test
    public void displayAnchorIsNotConvertedAgain() {
        IPSOverlayInterface anOverlay = (IPSOverlayInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IPSOverlayInterface.class},
                (theProxy, theMethod, theArgs) -> theMethod.getName().equals("getPointInScreenCoordinates")
                        && theArgs[0] instanceof Point2d
                        ? new Point2d(((Point2d) theArgs[0]).x * 2, ((Point2d) theArgs[0]).y * 2) : null);
        TextObject aText = new TextObject();
        aText.setBoundingBoxAnnotationUnits(GraphicObject.MeasurementUnits.PIXEL);
        aText.setAnchorPoint(new Point2D.Float(30, 40));

        aText.setAnchorPointAnnotationUnits(GraphicObject.MeasurementUnits.DISPLAY);
        assertEquals(new Point(30, 40), aText.getAnchorPoint(anOverlay));

        aText.setAnchorPointAnnotationUnits(GraphicObject.MeasurementUnits.PIXEL);
        assertEquals(new Point(60, 80), aText.getAnchorPoint(anOverlay));
    }
}
