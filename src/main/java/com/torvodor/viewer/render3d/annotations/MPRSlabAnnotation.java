/*
 * Draws a slab marker made of two lines, stored as volume-space endpoints, over a 3D render
 * window, and hit-tests screen points against those lines. Rendering projects each endpoint onto
 * the render image using the window's cached render and volume parameters. It clips each line to
 * the image rectangle, draws both lines, and then draws arrowed connector segments that run
 * perpendicular to the second line, near its midpoint, until they meet the first line. Selection
 * converts the screen point to volume coordinates and back through the same projection, so the
 * point and both lines share one frame, then stores the hit line in itsEditMode. renderSlab reads
 * that field to thicken the hit line, so the latest isSelected call shapes the next paint.
 */
package com.torvodor.viewer.render3d.annotations;

import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.render3d.Render3dUtils;
import com.torvodor.viewer.render3d.RenderControl;
import com.fovia.hdrc.utils.hdrc3DHelpers;
import com.fovia.hdrcsrv.RENDER_PARAMS;
import com.fovia.hdrcsrv.VECTOR3D;
import com.fovia.hdrcsrv.VOLUME_DATA_PARAMS;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.io.IOException;

public class MPRSlabAnnotation extends ThreeDAnnotation {
	
	// radius for line hit test
 	private static final int SLABANNOTATION_SENSITIVITY = 2;  
 	// length of the arrow arm for connector arrows
 	private static final int ARROW_ARM_LENGTH = 12;

	/**
	 * Only SELECT_FIRST_LINE, SELECT_SECOND_LINE or null are ever assigned in this class; the
	 * endpoint values are declared but never set here.
	 */
	public enum EditMode {SELECT_FIRST_LINE_START_POINT, SELECT_FIRST_LINE_END_POINT, 
		SELECT_SECOND_LINE_START_POINT, SELECT_SECOND_LINE_END_POINT, SELECT_FIRST_LINE, SELECT_SECOND_LINE};
		
	/**
	 * Endpoints in volume coordinates; each is passed to volume2ProjectionPlane before drawing or
	 * hit-testing.
	 */
	private VECTOR3D itsFirstLineStartPoint;
	private VECTOR3D itsFirstLineEndPoint;
	private VECTOR3D itsSecondLineStartPoint;
	private VECTOR3D itsSecondLineEndPoint;
	private Color itsColor;
	private boolean isActive;
	/**
	 * Null means the last hit test matched neither line; it starts null because the constructor
	 * never sets it.
	 */
	private EditMode itsEditMode;
	
	/**
	 * Stores the given references as they are; if any endpoint is null, render draws nothing and
	 * updateSelection leaves itsEditMode unchanged.
	 */
	public MPRSlabAnnotation(VECTOR3D theFirstLineStartPoint, VECTOR3D theFirstLineEndPoint, VECTOR3D theSecondLineStartPoint,
			VECTOR3D theSecondLineEndPoint, Color theColor, boolean theActiveState) {
		this.itsFirstLineStartPoint = theFirstLineStartPoint;
		this.itsFirstLineEndPoint = theFirstLineEndPoint;
		this.itsSecondLineStartPoint = theSecondLineStartPoint;
		this.itsSecondLineEndPoint = theSecondLineEndPoint;
		this.itsColor = theColor;
		this.isActive = theActiveState;
	}
	
	/**
	 * thePointOfIntersection must convert to a non-null point through Render3dUtils.get3dPoint, or
	 * nothing is drawn; any exception is logged and the frame is skipped rather than rethrown.
	 */
	public void render(Graphics theGraphics, VECTOR3D thePointOfIntersection, AbstractSeries3DWindow theWindow) {
		try {
			RenderControl aControl = theWindow.getRenderControl();
			RENDER_PARAMS aRenderParams = aControl.getHdrcRenderParamsCached();
			VOLUME_DATA_PARAMS aVolumeDataParams = aControl.getHdrcVolumeDataParamsCached();
			if ( (this.itsFirstLineStartPoint != null && this.itsFirstLineEndPoint != null && this.itsSecondLineStartPoint != null &&
					this.itsSecondLineEndPoint != null) && aRenderParams != null && aVolumeDataParams != null) {
				VECTOR3D[] aFirstLine = new VECTOR3D[2];
				VECTOR3D[] aSecondLine = new VECTOR3D[2];
				// The clip rectangle spans from (0,0) to the render image width and height, in the
				// same pixel frame that volume2ProjectionPlane returns.
				VECTOR3D[] aScreenRect = {new VECTOR3D(0,0,0), new VECTOR3D(aRenderParams.RenderImageSize.cx, aRenderParams.RenderImageSize.cy,0)};
				aFirstLine[0] = hdrc3DHelpers.volume2ProjectionPlane(this.itsFirstLineStartPoint.x, this.itsFirstLineStartPoint.y, this.itsFirstLineStartPoint.z, aRenderParams.Zoom, aVolumeDataParams.Spacing.x, aRenderParams.Transform, aRenderParams.RenderImageSize);
				aFirstLine[1] = hdrc3DHelpers.volume2ProjectionPlane(this.itsFirstLineEndPoint.x, this.itsFirstLineEndPoint.y, this.itsFirstLineEndPoint.z, aRenderParams.Zoom, aVolumeDataParams.Spacing.x, aRenderParams.Transform, aRenderParams.RenderImageSize);
				// A null clip result, which the check below treats as a line with no visible part,
				// suppresses the whole annotation and not just that line.
				aFirstLine = hdrc3DHelpers.clipLineToRectangle(aFirstLine, aScreenRect);
				aSecondLine[0] = hdrc3DHelpers.volume2ProjectionPlane(this.itsSecondLineStartPoint.x, this.itsSecondLineStartPoint.y, this.itsSecondLineStartPoint.z, aRenderParams.Zoom, aVolumeDataParams.Spacing.x, aRenderParams.Transform, aRenderParams.RenderImageSize);
				aSecondLine[1] = hdrc3DHelpers.volume2ProjectionPlane(this.itsSecondLineEndPoint.x, this.itsSecondLineEndPoint.y, this.itsSecondLineEndPoint.z, aRenderParams.Zoom, aVolumeDataParams.Spacing.x, aRenderParams.Transform, aRenderParams.RenderImageSize);
				aSecondLine = hdrc3DHelpers.clipLineToRectangle(aSecondLine, aScreenRect);
				VECTOR3D anInterSectionPoint = Render3dUtils.get3dPoint(aControl, thePointOfIntersection);
				if (anInterSectionPoint != null && aFirstLine != null && aSecondLine != null) {
					Line2D.Double aFLine = new Line2D.Double(aFirstLine[0].x, aFirstLine[0].y, aFirstLine[1].x, aFirstLine[1].y);
					Line2D.Double aSLine = new Line2D.Double(aSecondLine[0].x, aSecondLine[0].y, aSecondLine[1].x, aSecondLine[1].y);
					Point2D.Float aPointOfIntersection = new Point2D.Float((float)anInterSectionPoint.getX(), (float)anInterSectionPoint.getY());
					renderSlab(theGraphics, aFLine, aSLine, isActive);
				}
			} 
		} catch (Exception theException) {
			itsLogger.error("Error while rendering annotation :"+toString(), theException);
		}        
	}

	/**
	 * Sets the annotation colour and restores the old colour at the end; the stroke chosen here is
	 * left on the graphics object.
	 */
	private void renderSlab(Graphics theGraphics, Line2D.Double aFirstLine, Line2D.Double aSecondLine, boolean isActive) {
		Graphics2D aGraphics2D = (Graphics2D)theGraphics;
		Color anOldColor = aGraphics2D.getColor();
		aGraphics2D.setColor(this.itsColor);
		if (isActive) {
			aGraphics2D.setStroke(THICK_BASIC_STROKE);
		} else {
			aGraphics2D.setStroke(THIN_BASIC_STROKE);
		}
		Line2D aSlabLine1 = aFirstLine;
		Line2D aSlabLine2 = aSecondLine;
		// The selected line is drawn thick even when the annotation is inactive.
		if (this.itsEditMode == EditMode.SELECT_FIRST_LINE) {
			aGraphics2D.setStroke(THICK_BASIC_STROKE);
		}
		aGraphics2D.drawLine((int)aSlabLine1.getX1(), (int)aSlabLine1.getY1(), (int)aSlabLine1.getX2(), (int)aSlabLine1.getY2());
		if (this.itsEditMode == EditMode.SELECT_SECOND_LINE) {
			aGraphics2D.setStroke(THICK_BASIC_STROKE);
		}
		aGraphics2D.drawLine((int)aSlabLine2.getX1(), (int)aSlabLine2.getY1(), (int)aSlabLine2.getX2(), (int)aSlabLine2.getY2());
		// calc the slope of baseline to offset the connector
		double aSlope = (aSlabLine2.getY1() - aSlabLine2.getY2())/(aSlabLine2.getX1() - aSlabLine2.getX2());
		// For a horizontal second line the slope is zero and aRot is zero; for a vertical one the
		// division yields an infinite value and atan returns plus or minus pi/2.
		double aRot = Math.atan(aSlope);
		// Both connectors sit 150 pixels either side of the midpoint along the second line, and
		// each is 3000 pixels long, so they can reach a first line that lies far off screen.
		double anOffset = 150d;
		double aLength = 3000d;
		Point2D aSlabLine2MidPoint = midpoint(aSlabLine2);
		// calc connectors
		Line2D aConnector1Line = null;
		Line2D aConnector2Line = null;
		// if connector1 misses the first line, flip the direction and try once more
		for (int i = 0; i < 2; i++) {
			// Example: a second line from (100,200) to (300,200) has midpoint (200,200) and
			// rotation 0, so connector 1 becomes (350,200)-(350,3200). If the first line lies at
			// y=100, it misses, and the next pass uses length -3000, giving (350,200)-(350,-2800),
			// which meets it at (350,100).
			aConnector1Line = new Line2D.Double(anOffset,0,anOffset,aLength);
			aConnector2Line = new Line2D.Double(-anOffset,0,-anOffset,aLength);
			aConnector1Line = translateAndRotate(aConnector1Line, aRot, aSlabLine2MidPoint);
			aConnector2Line = translateAndRotate(aConnector2Line, aRot, aSlabLine2MidPoint);
			// Only connector 1 decides the flip; connector 2 is simply tried in whichever
			// direction connector 1 succeeded.
			Point anIntersection = getIntersection(aConnector1Line, aSlabLine1);
			if (anIntersection == null) {
				// Negating the length points the connectors to the other side of the second line;
				// after two misses both connectors stay null.
				aLength *= -1d;
				aConnector1Line = null;
				aConnector2Line = null;
			} else {
				// Trims the connector so it ends exactly at the first line, using the integer
				// point that getIntersection returns.
				aConnector1Line.setLine(aConnector1Line.getX1(), aConnector1Line.getY1(),
						anIntersection.getX(), anIntersection.getY());
				anIntersection = getIntersection(aConnector2Line, aSlabLine1);
				if (anIntersection != null) {
					aConnector2Line.setLine(aConnector2Line.getX1(), aConnector2Line.getY1(),
							anIntersection.getX(), anIntersection.getY());
					drawLineWithArrows(aGraphics2D, aConnector2Line);
				} else {
					aConnector2Line = null;
				}
				break;
			}
		}
		// Null here means neither direction reached the first line within 3000 pixels.
		if (aConnector1Line == null) {
			itsLogger.warn("Could not calculate connector line 1.");
		} else {
			drawLineWithArrows(aGraphics2D, aConnector1Line);
		}
		if (aConnector2Line == null) {
			itsLogger.warn("Could not calculate connector line 2.");
		} else {
			drawLineWithArrows(aGraphics2D, aConnector2Line);
		}
		aGraphics2D.setColor(anOldColor);
	}

	/**
	 * Has a side effect: a non-null point rewrites itsEditMode, which the next render uses to pick
	 * the thick line.
	 */
	@Override
	public boolean isSelected(Point thePoint, AbstractSeries3DWindow theWindow) {
		return getEditMode(thePoint, theWindow) != null;
	}

	public EditMode getEditMode() {
		return this.itsEditMode;
	}
	
	/**
	 * For a null point, returns the mode left by the previous hit test without recomputing it.
	 */
	private EditMode getEditMode(Point the2DPoint, AbstractSeries3DWindow theWindow) {
		if (the2DPoint != null) {
			updateSelection(the2DPoint, theWindow);
		}
		return this.itsEditMode;
	}

	/**
	 * Leaves itsEditMode unchanged when an endpoint or the cached parameters are null; an
	 * IOException from clipping clears it.
	 */
	private void updateSelection(Point the2DPoint, AbstractSeries3DWindow theWindow) {
		if (this.itsFirstLineStartPoint != null && this.itsFirstLineEndPoint != null && this.itsSecondLineStartPoint != null &&
				this.itsSecondLineEndPoint != null && the2DPoint != null) {
			try {
				RENDER_PARAMS aRenderParamsCached = theWindow.getRenderControl().getHdrcRenderParamsCached();
				VOLUME_DATA_PARAMS aVolumeDataParamsCached = theWindow.getRenderControl().getHdrcVolumeDataParamsCached();
				if (aRenderParamsCached != null && aVolumeDataParamsCached != null) {
					// Round-trips the screen point through volume coordinates so that it passes
					// through the same volume2ProjectionPlane call as the endpoints, and the
					// comparison happens in one frame.
					VECTOR3D pointToCheck = hdrc3DHelpers.renderImageLoc2VolumeCoordinates(the2DPoint.x, the2DPoint.y, aRenderParamsCached.Transform, aRenderParamsCached.RenderImageSize, aRenderParamsCached.Zoom, aVolumeDataParamsCached);
					if (pointToCheck != null) {
						// Index 4 holds the converted test point; indices 0 to 3 are the two
						// lines' endpoints in order.
						VECTOR3D[] pointsToConvert = {this.itsFirstLineStartPoint, this.itsFirstLineEndPoint, this.itsSecondLineStartPoint, this.itsSecondLineEndPoint, pointToCheck};
						VECTOR3D[] points = get3DPoints(theWindow.getRenderControl(), pointsToConvert);
						if (points != null){
							VECTOR3D[] firstLine = clipLineToRectangle(theWindow.getRenderControl(), points[0], points[1]);
							VECTOR3D[] secondLine = clipLineToRectangle(theWindow.getRenderControl(), points[2], points[3]);
							if (points != null && firstLine != null && secondLine != null) {
								// The first line is checked first, so when the point is within 2
								// pixels of both lines, SELECT_FIRST_LINE wins.
								if (isLineSelected(points[4], firstLine[0], firstLine[1], SLABANNOTATION_SENSITIVITY)) {
									this.itsEditMode = EditMode.SELECT_FIRST_LINE;
								} else if (isLineSelected(points[4], secondLine[0], secondLine[1], SLABANNOTATION_SENSITIVITY)) {
									this.itsEditMode = EditMode.SELECT_SECOND_LINE;
								} else {
									this.itsEditMode = null;
								}
							} else {
								this.itsEditMode = null;
							}
						} else {
							this.itsEditMode = null;
						}
					} else {
						this.itsEditMode = null;
					}
				}
			} catch (IOException e) {
				this.itsEditMode = null;
			}
		}
	}

	/**
	 * Returns an array of the input's length; entries stay null wherever the input entry is null
	 * or the cached parameters are missing.
	 */
	private static VECTOR3D[] get3DPoints(RenderControl theControl, VECTOR3D[] thePointsToConvert) {
		RENDER_PARAMS aRenderParams = theControl.getHdrcRenderParamsCached();
		VOLUME_DATA_PARAMS aVolumeDataParams = theControl.getHdrcVolumeDataParamsCached();
		VECTOR3D[] convertedPoints  = new VECTOR3D[thePointsToConvert.length];
		if (thePointsToConvert != null && aRenderParams != null && aVolumeDataParams != null) {
	        for (int i = 0; i < thePointsToConvert.length; i++) {
	            if (thePointsToConvert[i] != null) {
	            	convertedPoints[i] = hdrc3DHelpers.volume2ProjectionPlane(thePointsToConvert[i].x, thePointsToConvert[i].y, thePointsToConvert[i].z, aRenderParams.Zoom, aVolumeDataParams.Spacing.x, aRenderParams.Transform, aRenderParams.RenderImageSize);
	            }
	        }
		}
		return convertedPoints;
	}
	
	/**
	 * Clips against the current render image bounds; the IOException in the signature is what
	 * updateSelection catches.
	 */
	private static VECTOR3D[] clipLineToRectangle(RenderControl theControl, VECTOR3D theStartPoint, VECTOR3D theEndPoint) throws IOException {
		RENDER_PARAMS aRenderParams = theControl.getHdrcRenderParamsCached();
		VECTOR3D[] aScreenRect = {new VECTOR3D(0,0,0), new VECTOR3D(aRenderParams.RenderImageSize.cx,aRenderParams.RenderImageSize.cy,0)};
		VECTOR3D[] aLine = {theStartPoint, theEndPoint};
		aLine = hdrc3DHelpers.clipLineToRectangle(aLine, aScreenRect);
		return aLine;
	}

	/*
	 * Private method that calculates the midpoint of a line.
	 */
	private static Point2D midpoint( Line2D line ) {
		return new Point2D.Double((line.getX1() + line.getX2()) / 2, (line.getY1() + line.getY2()) / 2);
	}

	/*
	 * Private method to help move a line to a new position and rotate it.
	 * 
	 * This moves the given line by the translate point and then rotates it 
	 * by the given rotation around that point.
	 */
	private Line2D translateAndRotate( Line2D line, double rotate, Point2D translate ) {
		// Works on a copy, so the caller's line keeps its coordinates.
		Line2D newLine = new Line2D.Double(line.getP1(), line.getP2());
		AffineTransform tTransform = AffineTransform.getTranslateInstance(translate.getX(), translate.getY());
		// Rotating about the translate point after the shift pivots the line around the
		// destination, so a local offset of (150,0) ends up 150 pixels from that point along angle
		// rotate.
		AffineTransform rTransform = AffineTransform.getRotateInstance(rotate, translate.getX(), translate.getY());
		newLine.setLine(tTransform.transform(newLine.getP1(), null), tTransform.transform(newLine.getP2(), null));
		newLine.setLine(rTransform.transform(newLine.getP1(), null), rTransform.transform(newLine.getP2(), null));
		return newLine;
	}

	/*
	 * Return the intersection of the two given lines.
	 */
	private static Point getIntersection( Line2D line1, Line2D line2 ) {

		// if the lines do not intersect return null
		if( !line1.intersectsLine(line2) ) return null;

		// rename to short names
		double x1line1 = line1.getX1();
		double y1line1 = line1.getY1();
		double x2line1 = line1.getX2();
		double y2line1 = line1.getY2();

		double x1line2 = line2.getX1();
		double y1line2 = line2.getY1();
		double x2line2 = line2.getX2();
		double y2line2 = line2.getY2();

		// if either of the points are the same just return
		if( x1line1 == x1line2 && y1line1 == y1line2 ) return new Point((int)x1line1, (int)y1line1);
		if( x1line1 == x2line2 && y1line1 == y2line2 ) return new Point((int)x1line1, (int)y1line1);
		if( x2line1 == x1line2 && y2line1 == y1line2 ) return new Point((int)x2line1, (int)y2line1);
		if( x2line1 == x2line2 && y2line1 == y2line2 ) return new Point((int)x2line1, (int)y2line1);


		// Each segment becomes the line dy*x + dx*y + e = 0, with dy = y1 - y2 and dx = x2 - x1; e
		// is chosen so that the segment's first point satisfies the equation.
		double dyline1 = -(y2line1 - y1line1);
		double dxline1 = (x2line1 - x1line1);

		double dyline2 = -(y2line2 - y1line2);
		double dxline2 = (x2line2 - x1line2);

		double e = -(dyline1*x1line1) - (dxline1*y1line1);
		double f = -(dyline2*x1line2) - (dxline2*y1line2);

		// Cramer's rule on the two line equations. Example: (0,0)-(10,10) and (0,10)-(10,0) give
		// dy1=-10, dx1=10, dy2=10, dx2=10, e=0, f=-100 and determinant -200, so x = -(0 -
		// 10*(-100))/(-200) = 5 and likewise y = 5.
		double x = -(e*dxline2 - dxline1*f) / (dyline1*dxline2-dyline2*dxline1);
		double y = -(dyline1*f - dyline2*e) / (dyline1*dxline2-dyline2*dxline1);

		// The int casts truncate toward zero, so connector ends can be off by up to one pixel.
		return new Point((int)x, (int)y);
	}

	/*
	 * Draw the given line with arrows.
	 * 
	 * This draws the given line and then two arrows on each end of the line, pointing 
	 * out. The length of the arms of these arrows is defined by the ARROW_ARM_LENGTH 
	 * constant.
	 * 
	 */
	private void drawLineWithArrows( Graphics2D graphics, Line2D line ) {
		// draw line then arrows at each end of the line
		graphics.drawLine((int)line.getX1(), (int)line.getY1(), (int)line.getX2(), (int)line.getY2());
		// Each call treats the first point as the tip, so the two heads point outward at opposite
		// ends.
		drawArrow(graphics, line.getP1(), line.getP2());
		drawArrow(graphics, line.getP2(), line.getP1());
	}

	/*
	 * Draw the given arrow.
	 *
	 */
	private void drawArrow( Graphics2D graphics, Point2D tip, Point2D tail ) {

		Polygon arrow = new Polygon();

		double al = ARROW_ARM_LENGTH;
		double sx = tail.getX(), sy = tail.getY(), ex = tip.getX(), ey = tip.getY();

		// Adding pi reverses the tip direction, so the arms lean back toward the tail.
		double angle = Math.atan2(ey - sy, ex - sx) + Math.PI;

		// Example: tail (0,0) and tip (100,0) give an angle of pi, so the arms end near (89.6, 6)
		// and (89.6, -6) before the int casts, 30 degrees either side of the shaft.
		double x1 = ex + al * Math.cos(angle - Math.toRadians(30));
		double y1 = ey + al * Math.sin(angle - Math.toRadians(30));

		double x2 = ex + al * Math.cos(angle + Math.toRadians(30));
		double y2 = ey + al * Math.sin(angle + Math.toRadians(30));

		// The tip is added again as a closing vertex; fill draws the triangle formed by the tip
		// and the two arm ends.
		arrow.addPoint((int)ex, (int)ey);
		arrow.addPoint((int)x1, (int)y1);
		arrow.addPoint((int)x2, (int)y2);
		arrow.addPoint((int)ex, (int)ey);

		graphics.fill(arrow);
	}
}
