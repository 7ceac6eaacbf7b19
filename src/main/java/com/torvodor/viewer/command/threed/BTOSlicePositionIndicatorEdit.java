/*
 * Handles mouse drags on a BTO slice position indicator, either moving the indicator within the
 * window or moving its slice bar to change the slab position in the volume. The caller must set
 * the indicator and edit mode before a drag, and mousePressed must record the starting point. Each
 * drag acts on the delta from the previous point. Release clears the indicator and mode, so later
 * drags do nothing until they are set again. Indicator moves are constrained to the border the
 * indicator sits on and stored on the window as fractional coordinates. Slice bar moves map the
 * pointer to a clamped fraction of the volume and set the slab start from it.
 */
package com.torvodor.viewer.command.threed;

import com.torvodor.client.utilities.VectorMath;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.render3d.RenderControl;
import com.torvodor.viewer.render3d.annotations.BTOSlicePositionIndicator;
import com.torvodor.viewer.util.BTOUtilities;
import com.fovia.hdrc.hdrcRenderControl;
import com.fovia.hdrc.utils.hdrc3DHelpers;
import com.fovia.hdrcsrv.RENDER_PARAMS;
import com.fovia.hdrcsrv.VECTOR3D;
import com.fovia.hdrcsrv.VOLUME_DATA_PARAMS;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

import org.apache.log4j.Logger;

public class BTOSlicePositionIndicatorEdit {
	private static final Logger itsLogger = Logger.getLogger(BTOSlicePositionIndicatorEdit.class);
	
	/**
	 * Stays null, with the mode NONE, until set. After release both are null, which matches
	 * neither drag branch.
	 */
	private BTOSlicePositionIndicator itsIndicator = null;
	private BTOSlicePositionIndicator.EditMode itsEditMode =  BTOSlicePositionIndicator.EditMode.NONE;;
	/**
	 * moveIndicator reads this without a null check, so mousePressed must run before a drag.
	 */
	private Point itsPreviousPoint = null;
		
	public BTOSlicePositionIndicatorEdit() {
	}
	
	public void setAnnotationAndEditMode(BTOSlicePositionIndicator theIndicator, BTOSlicePositionIndicator.EditMode theEditMode) {
		itsIndicator = theIndicator;
		itsEditMode = theEditMode;
	}
	
	public void mousePressed(MouseEvent theMouseEvent, AbstractSeries3DWindow source) {
		itsPreviousPoint = theMouseEvent.getPoint();
	}
	
	public void mouseReleased(MouseEvent theMouseEvent, AbstractSeries3DWindow theWindow) {
		setAnnotationAndEditMode(null, null);
	}

	public void mouseDragged(MouseEvent theMouseEvent, AbstractSeries3DWindow theWindow) {
		if (itsIndicator == null || theWindow == null || theWindow.getRenderControl() == null) return;
		
		if (itsEditMode == BTOSlicePositionIndicator.EditMode.MOVE_INDICATOR) {
			moveIndicator(theMouseEvent, theWindow);
			// Only indicator moves repaint here.
			theWindow.repaint();
		}
		else if (itsEditMode == BTOSlicePositionIndicator.EditMode.MOVE_SLICEBAR) {
			moveSliceBar(theMouseEvent, theWindow);
		}
		
		// Updated on every accepted drag, whatever the mode, so deltas stay incremental.
		itsPreviousPoint = theMouseEvent.getPoint();
	}
	
	private void moveIndicator(MouseEvent theMouseEvent, AbstractSeries3DWindow theWindow) {
		hdrcRenderControl anHdrcRenderControl = theWindow.getRenderControl().asHdrcRenderControl();
		Dimension aWindowDimensions = new Dimension(anHdrcRenderControl.getWidth(), anHdrcRenderControl.getHeight()); 

		// Get the amount we moved.
		Point aCurrentPoint = theMouseEvent.getPoint();
		int aDeltaX = aCurrentPoint.x - itsPreviousPoint.x;
		int aDeltaY = aCurrentPoint.y - itsPreviousPoint.y;
		// Border constraint is always on for indicator moves.
		Point aNewLocInScreenCoords = getNewLocation(aDeltaX, aDeltaY, true, aWindowDimensions);
		Point2D.Double aNewLocInFractionalCoords = itsIndicator.convertScreenCoordsToFractional(aNewLocInScreenCoords, aWindowDimensions);
		theWindow.setSlicePositionIndicatorLocation(aNewLocInFractionalCoords, false);
	}
	
	// Constrain the movement to the axis of the border closest to the movement.
	private Point getNewLocation(int theDeltaX, int theDeltaY, boolean theConstrainToBorder, 
							     Dimension theWindowDimensions) {
		// With fractional X strictly between 0 and 1 the indicator lies on a top or bottom border,
		// so only X moves. With Y strictly inside, only Y moves. At a corner the axis with the
		// larger delta wins. For example, at (0,0) a drag of dx=5, dy=-3 moves X by 5.
		Point2D.Double aLocationFC = itsIndicator.getLocation();
		Point aLocationSC = itsIndicator.convertFractionalCoordsToScreen(aLocationFC, theWindowDimensions);
		if (theConstrainToBorder) {
			Point2D.Double aLocationFrac = itsIndicator.getLocation();
			if (!VectorMath.significantEquals(aLocationFrac.getX(), 0.0) && 
					!VectorMath.significantEquals(aLocationFrac.getX(), 1.0)) {
				aLocationSC.x += theDeltaX;
			}
			else if (!VectorMath.significantEquals(aLocationFrac.getY(), 0.0) &&
					 !VectorMath.significantEquals(aLocationFrac.getY(), 1.0)) {
				aLocationSC.y += theDeltaY;
			}
			else {
				if (Math.abs(theDeltaX) > Math.abs(theDeltaY)) {
					aLocationSC.x += theDeltaX;			
				}
				else {
					// A tie in delta size moves along Y.
					aLocationSC.y += theDeltaY;			
				}
			}
		}
		else {
			aLocationSC.x += theDeltaX;
			aLocationSC.y += theDeltaY;		
		}
		return aLocationSC;
	}
	
	private void moveSliceBar(MouseEvent theMouseEvent, AbstractSeries3DWindow theWindow) {
		RenderControl aRenderControl = theWindow.getRenderControl();
		hdrcRenderControl anHdrcRenderControl = aRenderControl.asHdrcRenderControl();
		RENDER_PARAMS aRenderParams = anHdrcRenderControl.getRenderParamsCached();
		if (Math.abs(aRenderParams.getSlabThickness() - 4000) < 0.01) return;
		Dimension aWindowDimensions = new Dimension(anHdrcRenderControl.getWidth(), anHdrcRenderControl.getHeight()); 
		Rectangle anIndicatorBbox = itsIndicator.getBoundingBox(aWindowDimensions);
		double anIndicatorBorderThickness = itsIndicator.getBorderThickness();
		// The drawing area excludes the border plus one pixel on each side. For example, width 100
		// with border 2 gives 94.
		double anIndicatorDrawingAreaSize = itsIndicator.getSize(aWindowDimensions).width - 2 * (anIndicatorBorderThickness + 1);
		double aFractionalSliceThickness = itsIndicator.getSliceThickness();
		BTOUtilities.IndicatorViewType anIndicatorViewType = itsIndicator.getViewType();
		VECTOR3D aViewDir = aRenderParams.Transform.getZVector();
		
		boolean aReversedViewDir = false;
		double aFractionalMidSlicePosition = 0.0;
		// For example, in a CC view the pointer 49 px right of the box with border 2 gives
		// (49-2)/94 = 0.5. View types other than CC and ML leave the fraction at 0, which the
		// clamp then raises.
		if (anIndicatorViewType == BTOUtilities.IndicatorViewType.CC) {
			aFractionalMidSlicePosition = (theMouseEvent.getX() - anIndicatorBbox.x - anIndicatorBorderThickness) / anIndicatorDrawingAreaSize;
			if (aViewDir.x > 0) {
				aReversedViewDir= true;
			}
		}
		else if (anIndicatorViewType == BTOUtilities.IndicatorViewType.ML) {
			// ML views use Y. The reversal test uses the view's z component, or its y component
			// when the indicator is coronal.
			aFractionalMidSlicePosition = (theMouseEvent.getY() - anIndicatorBbox.y - anIndicatorBorderThickness) / anIndicatorDrawingAreaSize;
			if (!itsIndicator.isCoronal()) {
				if (aViewDir.z > 0) {
					aReversedViewDir = true;
				}								
			}
			else {
				if (aViewDir.y > 0) {
					aReversedViewDir = true;
				}				
			}

		}
		
		// Constrain the new slice position within the bounds of the image set.
		double aMinPosition = 0.01 - aFractionalSliceThickness / 2;
		double aMaxPosition = 0.99 + aFractionalSliceThickness / 2;
		// The bounds let the slab centre pass the 0.01 and 0.99 margins by half its thickness. For
		// example, thickness 0.1 allows centres from -0.04 to 1.04.
		aFractionalMidSlicePosition = Math.max(aMinPosition, Math.min(aMaxPosition, aFractionalMidSlicePosition));
		if (aReversedViewDir) {
			// The flip happens after clamping; the range is symmetric about 0.5, so the value
			// stays in bounds.
			aFractionalMidSlicePosition = 1.0 - aFractionalMidSlicePosition;
		}
		// For example, a centre of 0.5 with thickness 0.1 gives a start of 0.45, passed on as 45
		// percent.
		double aFractionalSliceStartPosition = aFractionalMidSlicePosition - aFractionalSliceThickness / 2.0;
		VOLUME_DATA_PARAMS aVolumeParams = aRenderControl.getHdrcVolumeDataParamsCached();
		VECTOR3D[] aVolumeBoxPoints = hdrc3DHelpers.getVolumeBoxPoints(aVolumeParams);

		// Update the slice position.
		try {
			hdrc3DHelpers.setPercentageIntoVolume(100.0 * aFractionalSliceStartPosition, anHdrcRenderControl, aVolumeBoxPoints);
		} catch (Exception e) {
			// Any failure is only logged and the slice stays where it was.
			itsLogger.error("Failed to set the new slice position", e);
		}
	}
}
