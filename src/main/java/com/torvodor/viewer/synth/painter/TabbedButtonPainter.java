package com.torvodor.viewer.synth.painter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

import javax.swing.plaf.synth.SynthConstants;
import javax.swing.plaf.synth.SynthContext;

/**
 * Tab-shaped button painter.
 */
public class TabbedButtonPainter extends CustomButtonPainter {

	/** Handle rotation angle property defined for button */
	public static final String HANDLE_ROTATION_ANGLE = "HANDLE_ROTATION_ANGLE";

	/** Handle color property defined for button */
	public static final String HANDLE_COLOR = "HANDLE_COLOR";

	/**
	 * This method paints the Button Background with enhanced icon capabilities.
	 * 
	 * @param theContext
	 *            the Synth Context
	 * @param theGraphics
	 *            Graphics to paint
	 * @param theX
	 *            x location
	 * @param theY
	 *            y location
	 * @param theWidth
	 *            width
	 * @param theHeight
	 *            height
	 */
	@Override
	public void paintButtonBackground(SynthContext theContext,
			Graphics theGraphics, int theX, int theY, int theWidth,
			int theHeight) {
		// call super button background
		super.paintButtonBackground(theContext, theGraphics, theX, theY,
				theWidth, theHeight);
		// This is a trapezoid outline over the super background, widest at the bottom. Its corners
		// mix theX and theY with sizes measured from 0. For example, 90 by 20 at the origin gives
		// (0,20),(10,0),(80,0),(90,20). Below 60 px wide, the top-left point gets a negative x.
		Polygon aPolygon = new Polygon();
		aPolygon.addPoint(theX, theHeight);
		aPolygon.addPoint((theWidth / 3) - 20, theY);
		aPolygon.addPoint(theWidth - (theWidth / 3) + 20, theY);
		aPolygon.addPoint(theWidth, theHeight);
		theGraphics.drawPolygon(aPolygon);
	}

	/**
	 * This method paints the Button Border with enhanced icon capabilities.
	 * 
	 * @param theContext
	 *            the Synth Context
	 * @param theGraphics
	 *            Graphics to paint
	 * @param theX
	 *            x location
	 * @param theY
	 *            y location
	 * @param theWidth
	 *            width
	 * @param theHeight
	 *            height
	 */
	@Override
	public void paintButtonBorder(SynthContext theContext,
			Graphics theGraphics, int theX, int theY, int theWidth,
			int theHeight) {
		super.paintButtonBorder(theContext, theGraphics, theX, theY, theWidth,
				theHeight);
		Graphics2D g2D = (Graphics2D) theGraphics;
		
		// The client properties must hold a Double and a Color, or the casts throw
		// ClassCastException. Without an angle, the outline is drawn unrotated.
		Double aRotationAngle = (Double) theContext.getComponent()
				.getClientProperty(HANDLE_ROTATION_ANGLE);
		
		Color aColor = (Color) theContext.getComponent().getClientProperty(
				HANDLE_COLOR);
		// if focused, draw a focus polygon
		if ((theContext.getComponentState() & SynthConstants.FOCUSED) != 0) {
			
			// When focused, the bottom is inset by width/10 minus 2 and raised 2 px. For example,
			// 100 by 30 gives (0,0),(100,0),(92,28),(8,28).
			Polygon aFocusPolygon = new Polygon();
			aFocusPolygon.addPoint(theX, theY);
			aFocusPolygon.addPoint(theWidth, theY);
			aFocusPolygon.addPoint(theWidth - (theWidth / 10) + 2, theHeight - 2);
			aFocusPolygon.addPoint((theWidth / 10) - 2, theHeight - 2);

			// White is set before either path, and the rotated path fills the shape in it.
			g2D.setColor(Color.WHITE);
			if (aRotationAngle != null) {
				transformAndDrawPolygon(theGraphics, aFocusPolygon,
						aRotationAngle, aColor);
			} else
			 {
				g2D.drawPolygon(aFocusPolygon);
			}

		} else {
			// When unfocused, 100 by 30 gives (0,0),(100,0),(90,30),(10,30).
			Polygon aPolygon = new Polygon();
			aPolygon.addPoint(theX, theY);
			aPolygon.addPoint(theWidth, theY);
			aPolygon.addPoint(theWidth - (theWidth / 10), theHeight);
			aPolygon.addPoint((theWidth / 10), theHeight);
			g2D.setColor(Color.WHITE);
			if (aRotationAngle != null) {
				transformAndDrawPolygon(theGraphics, aPolygon, aRotationAngle,
						aColor);
			} else
			 {
				g2D.drawPolygon(aPolygon);
			}
		}
	}
	
    /**
     * The shape is rotated by theAngle degrees about its bounding-box centre and filled in the
     * current color. It is then outlined with a 5 px stroke in theColor when one is given, and
     * that stroke and color stay set afterwards. For example, bounds of 100 by 30 at the origin
     * rotate about (50,15).
     */
    private void transformAndDrawPolygon(Graphics theGraphics, Polygon thePolygon, double theAngle,
           Color theColor) {
        // Create a rectangular outer boundary
        Rectangle aRect = thePolygon.getBounds();

        // Create a transformation
        AffineTransform aTransform = new AffineTransform();

        // Define the rotation
        aTransform.rotate(Math.toRadians(theAngle),
                // Calculate the center at which to rotate
                aRect.getX() + (aRect.width / 2), aRect.getY() + (aRect.height / 2));

        Graphics2D g2d = (Graphics2D) theGraphics;
        // Create a transformed shape, and apply it to the Graphics context
        g2d.fill(aTransform.createTransformedShape(thePolygon));

        if (theColor != null) {
            g2d.setColor(theColor);
            g2d.setStroke(new BasicStroke(5));
            g2d.draw(aTransform.createTransformedShape(thePolygon));
        }
    }
}
