/*
 * Paints an arrow-shaped button on top of CustomButtonPainter. The superclass fills the gradient
 * and leaves the outline settings on the Graphics, and this class adds an arrow-shaped clip and
 * outline. The outline uses the colour, alpha and stroke that the superclass border method has
 * just set on the same Graphics.
 */
package com.torvodor.viewer.synth.painter;

import java.awt.Graphics;
import java.awt.Polygon;

import javax.swing.plaf.synth.SynthConstants;
import javax.swing.plaf.synth.SynthContext;

/**
 * This class defines the style for the arrow buttons.
 */
public class CustomArrowButtonPainter extends CustomButtonPainter {

    public void paintButtonBackground(SynthContext theContext, Graphics theGraphics, int theX, int theY, int theWidth,
            int theHeight) {

        super.paintButtonBackground(theContext, theGraphics, theX, theY, theWidth, theHeight);
        // The shape points to the left. For x = 0, y = 0, width 100 and height 30 the points are
        // (0,15), (20,0), (100,0), (100,30) and (20,30).
        Polygon aPolygon = new Polygon();
        aPolygon.addPoint(theX, theY + theHeight / 2);
        aPolygon.addPoint(theX + 20, theY);
        aPolygon.addPoint(theX + theWidth, theY);
        aPolygon.addPoint(theX + theWidth, theY + theHeight);
        aPolygon.addPoint(theX + 20, theY + theHeight);

        // The clip is set after the superclass fill, which draws on its own copy, so it bounds
        // only later drawing through this Graphics.
        theGraphics.setClip(aPolygon);

    }

    public void paintButtonBorder(SynthContext theContext, Graphics theGraphics, int theX, int theY, int theWidth,
            int theHeight) {

        super.paintButtonBorder(theContext, theGraphics, theX, theY, theWidth, theHeight);

        if ((theContext.getComponentState() & SynthConstants.FOCUSED) != 0) {

            // The outline sits 2 px inside the bounds: for width 100 the right edge is at x + 97
            // and the tip at x + 2.
            Polygon aFocusPolygon = new Polygon();
            aFocusPolygon.addPoint(theX + 2, theY + 2 + theHeight / 2);
            aFocusPolygon.addPoint(theX + 22, theY + 2);
            aFocusPolygon.addPoint(theX + 2 + theWidth - 5, theY + 2);
            aFocusPolygon.addPoint(theX + 2 + theWidth - 5, theY + 2 + theHeight - 5);
            aFocusPolygon.addPoint(theX + 22, theY + 2 + theHeight - 5);

            theGraphics.drawPolygon(aFocusPolygon);
        } else {
            // This shape points to the right. Apart from the first point, its coordinates come
            // from width and height alone, so for a 100 by 30 button at the origin the points are
            // (0,0), (90,0), (98,15), (90,30) and (0,30).
            Polygon aPolygon = new Polygon();
            aPolygon.addPoint(theX, theY);
            aPolygon.addPoint(theWidth - 10, theY);
            aPolygon.addPoint(theWidth - 2, theHeight / 2);
            aPolygon.addPoint(theWidth - 10, theHeight);
            aPolygon.addPoint(theX, theHeight);

            theGraphics.drawPolygon(aPolygon);
        }

    }
}
