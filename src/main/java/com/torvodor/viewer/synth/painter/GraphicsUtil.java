/*
 * Shared image helpers for painters: rotating an image about its centre, supplying a small arrow
 * image pointing in any of four directions, and building source-over alpha composites. The two
 * arrow images are built on first request and cached in static fields. Each request then returns a
 * new rotated copy, because filtering with a null destination allocates a fresh image.
 */
package com.torvodor.viewer.synth.painter;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;

import javax.swing.SwingConstants;

/**
 * Some common graphics routine that will be shared by painters to avoid code duplication.
 */
public class GraphicsUtil {

	private static BufferedImage	downArrowIcon			= null;
	private static BufferedImage	downArrowDisabledIcon	= null;

	public static BufferedImage getRotatedImage(BufferedImage theImage, int angle) {
		AffineTransform tx = new AffineTransform();
		int width = theImage.getWidth();
		int height = theImage.getHeight();
		// The pivot is the integer centre, so for an odd width such as 11 it sits at 5 rather than
		// 5.5.
		tx.rotate(Math.toRadians(angle), width/2, height/2);
		AffineTransformOp	affineTransformOp = new AffineTransformOp(tx, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
		return affineTransformOp.filter(theImage, null);
	}

	public static BufferedImage getArrowImage(int direction, boolean isDisabled) {
		if (downArrowIcon == null) 
			downArrowIcon = createArrowIcon(false);
		if (downArrowDisabledIcon == null) 
			downArrowDisabledIcon = createArrowIcon(true);

		BufferedImage image =	downArrowIcon;
		if (isDisabled) 
			image = downArrowDisabledIcon;
		AffineTransform tx = new AffineTransform();
		// The pivot always comes from the enabled icon; both icons are 10 by 10, so the centre is
		// (5, 5).
		int imageWidth = downArrowIcon.getWidth();
		int imageHeight = downArrowIcon.getHeight();

		// The base icon points down, so SOUTH needs no turn. Positive angles turn clockwise on
		// screen, so 90 points the arrow left and 270 points it right. Any other direction keeps
		// the identity transform and returns a downward copy.
		switch (direction) {
			case SwingConstants.NORTH: // Direction up
				tx.rotate(Math.toRadians(180), imageWidth/2, imageHeight/2);
				break;

			case SwingConstants.EAST: // Direction right
				tx.rotate(Math.toRadians(270), imageWidth/2, imageHeight/2);
				break;

			case SwingConstants.SOUTH: // Direction down
				tx.rotate(Math.toRadians(0), imageWidth/2, imageHeight/2);
				break;

			case SwingConstants.WEST: // Direction left
				tx.rotate(Math.toRadians(90), imageWidth/2, imageHeight/2);
				break;
		}

		AffineTransformOp	affineTransformOp = new AffineTransformOp(tx, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
		return affineTransformOp.filter(image, null);
	}
	
	private static BufferedImage createArrowIcon(boolean isDisabled) {
		int arrowWidth = 10;
		int arrowHeight = 10;
		BufferedImage image = new BufferedImage(arrowWidth, arrowHeight, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics2D				= (Graphics2D) image.getGraphics();
		graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
		graphics2D.setColor(Color.BLACK);
		if (isDisabled) graphics2D.setColor(Color.GRAY);
		Polygon pol = new Polygon();
		// The points (0,0), (5,2), (10,0) and (5,10) form a downward arrowhead with a shallow
		// notch in its top edge, since 10 / 4 is 2 in integer arithmetic.
		pol.addPoint(0, 0);
		pol.addPoint(arrowWidth / 2, arrowHeight / 4);
		pol.addPoint(arrowWidth, 0);
		pol.addPoint(arrowWidth / 2, arrowHeight);
		graphics2D.fillPolygon(pol);
		return image;
	}
	
	public static Composite getAlphaComposite(float alpha) {
		// alpha must lie between 0 and 1; AlphaComposite.getInstance throws
		// IllegalArgumentException otherwise.
		int type = AlphaComposite.SRC_OVER;
		return (AlphaComposite.getInstance(type, alpha));
	}


}
