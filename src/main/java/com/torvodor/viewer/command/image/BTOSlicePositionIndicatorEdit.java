package com.torvodor.viewer.command.image;

import com.torvodor.client.utilities.VectorMath;
import com.torvodor.renderer.presentation.BTOSlicePositionIndicator;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.util.BTOUtilities;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

import org.apache.log4j.Logger;

/**
 * Handles the user interaction (mouse clicks and drags) to move and update the
 * BTO slice position indicator and to change the current frame.
 */
public class BTOSlicePositionIndicatorEdit {


   private static final Logger itsLogger = Logger
         .getLogger(BTOSlicePositionIndicatorEdit.class);
   
   /**
    * NONE makes later drags and releases do nothing until the next selection.
    */
   private enum EditMode {NONE, MOVE_INDICATOR, MOVE_SLICEBAR}
   /* The current edit mode. */
   private EditMode itsEditMode = EditMode.NONE;
   
   /* The previous handled mouse point. */
   private Point itsPreviousPoint = null;

   /* The object to edit. */
   private BTOSlicePositionIndicator itsIndicatorToEdit = null;

   /**
    * Sets up edit mode and saves other information relevant to the current
    * edit given the current mouse location.
    * @param theMouseEvent  The triggering mouse event.
    * @param theSource      The source ImageWindow
    * @param theIndicator   The indicator to edit.
    */
   public void processSelection(MouseEvent theMouseEvent,
         Object theSource, BTOSlicePositionIndicator theIndicator) {
      
      // Stored before the null check, so a null indicator also clears the previous one and
      // update() then returns at once.
      itsIndicatorToEdit = theIndicator;
      
      if (theIndicator == null) {
         itsLogger.warn("SlicePositionIndicatorEdit.processSelection " +
               "invoked with null argument.");
         return;
      }
      
      if (!(theSource instanceof ImageWindow)) {
         itsLogger.error(
               "SlicePositionIndicatorEdit.processSelection " +
               "invoked with invalid source.");
         return;
      }
      
      // The mode is fixed at selection; a drag that later leaves the slice bar keeps the same
      // mode.
      itsEditMode = getEditMode((ImageWindow)theSource, theMouseEvent.getPoint());
      itsPreviousPoint = theMouseEvent.getPoint();
   }
   
   
   /** Translates the current location to an edit mode */
   private EditMode getEditMode(ImageWindow theImageWindow, Point thePointInSC) {
      // While a 2D cine loop is running, neither the indicator nor the frame can be changed by
      // mouse.
      if (theImageWindow.getSeriesWindow() instanceof Series2DWindow &&
            ((Series2DWindow)theImageWindow.getSeriesWindow()).isCineRunning()) {
         return EditMode.NONE;
      }
      // The slice bar is tested first, so it wins where it overlaps the indicator body.
      if (itsIndicatorToEdit.isSliceBarSelected(thePointInSC, theImageWindow)) {
         return EditMode.MOVE_SLICEBAR;
      }
      if (itsIndicatorToEdit.isSelected(thePointInSC, theImageWindow)) {
         return EditMode.MOVE_INDICATOR;
      }
      
      return EditMode.NONE;
   }
   
   /**
    * Updates the indicator or the current frame with the new mouse coordinates.
    * 
    * @param e
    *            The mouse event that describes what happened.
    */
   public void mouseReleased(MouseEvent e, Object source) {
      update(e,source);
   }

   /**
    * Updates the indicator or the current frame with the new mouse coordinates.
    * 
    * @param e
    *            The mouse event that describes what happened.
    */
   public void mouseDragged(MouseEvent e, Object source) {
      update(e,source);
   }
   
   /**
    * Handles a MouseEvent that occurs after selection.
    * @param e      The Mouse event
    * @param source The ImageWindow.
    */
   private void update(MouseEvent e, Object source) {
      if (itsIndicatorToEdit == null) {
         return;
      }
      if (!(source instanceof ImageWindow)) {
         itsLogger.error("SlicePositionIndicatorEdit.updateAnnotation " +
               "invoked with invalid source.");
         return;
      }
      
      Point aCurrentPoint = e.getPoint();
      // Deltas are measured from the last handled event, not from the press point;
      // itsPreviousPoint is advanced after each update.
      int aDeltaX = aCurrentPoint.x - itsPreviousPoint.x;
      int aDeltaY = aCurrentPoint.y - itsPreviousPoint.y;
      
      ImageWindow anImageWindow = (ImageWindow)source;
      Point aNewLocInScreenCoords;

      switch (itsEditMode) {
      case MOVE_INDICATOR:
         aNewLocInScreenCoords = getNewLocation(aDeltaX, aDeltaY, true, anImageWindow);
         Point2D.Double aNewLocInFractionalCoords = itsIndicatorToEdit.convertScreenCoordsToFractional(
               aNewLocInScreenCoords, anImageWindow);
         anImageWindow.getSeriesWindow().setSlicePositionIndicatorLocation(
               aNewLocInFractionalCoords, true);
         break;
      case MOVE_SLICEBAR:
         // The slice bar uses the absolute mouse position, not the delta.
         updateFrame(aCurrentPoint.x, aCurrentPoint.y, anImageWindow);       
         break;
      default:
         break;
      }
      itsPreviousPoint = aCurrentPoint;
   }
   
   /** Adjusts the location in the indicated direction. If constrainToBorder, 
    * then the movement is  done in such a way that the indicator still sits on a
    * border  (top, bottom, left, or right). */
   private Point getNewLocation(int theDeltaX, int theDeltaY,
         boolean theConstrainToBorder, ImageWindow theImageWindow) {
      Point aLocationSC = itsIndicatorToEdit.getLocation(theImageWindow);
      if (theConstrainToBorder) {
         Point2D.Double aLocationFrac = itsIndicatorToEdit.getLocation();
         // A fractional X strictly between 0 and 1 means the indicator is on the top or bottom
         // border, so it moves only horizontally; a Y between 0 and 1 means a side border, so it
         // moves only vertically. At a corner the larger delta picks the axis, e.g. (5, -2) moves
         // x by 5.
         if (!VectorMath.significantEquals(aLocationFrac.getX(), 0.0) && 
               !VectorMath.significantEquals(aLocationFrac.getX(),1.0)) {
            aLocationSC.x += theDeltaX;
         } else if (!VectorMath.significantEquals(aLocationFrac.getY(), 0.0)
               && !VectorMath.significantEquals(aLocationFrac.getY(),1.0)) {
            aLocationSC.y += theDeltaY;
         } else if (Math.abs(theDeltaX) > Math.abs(theDeltaY)) {
            aLocationSC.x += theDeltaX;
         } else {
            aLocationSC.y += theDeltaY;
         }
      } else {
         aLocationSC.x += theDeltaX;
         aLocationSC.y += theDeltaY;
      }
      return aLocationSC;
   }
   
   private void updateFrame(int theMouseX, int theMouseY, 
         ImageWindow theImageWindow) {
      if (!(theImageWindow.getSeriesWindow() instanceof Series2DWindow)) {
         return;
      }
      
      double aFractionalSlicePosition = 0.0;
      double anIndicatorBorderThickness = itsIndicatorToEdit.getThickness(); 
      // Drawable length is the width minus thickness + 1 on each side, e.g. width 100 and
      // thickness 4 give 100 - 10 = 90.
      double anIndicatorDrawingAreaSize = itsIndicatorToEdit.getSize(theImageWindow).getX() - 2. * 
         (anIndicatorBorderThickness + 1.);

      BTOUtilities.IndicatorViewType anIndicatorViewType = itsIndicatorToEdit.getViewType();
      if (anIndicatorViewType == BTOUtilities.IndicatorViewType.CC) {
         // CC reads position along x, ML along y; any other view type keeps 0.0. E.g. left edge
         // 200, thickness 4, mouse x 249, length 90 give 45 / 90 = 0.5.
         aFractionalSlicePosition = (theMouseX - itsIndicatorToEdit.getLocation(theImageWindow).x -
               anIndicatorBorderThickness) / anIndicatorDrawingAreaSize;
      } else if (anIndicatorViewType == BTOUtilities.IndicatorViewType.ML) {
         aFractionalSlicePosition = (theMouseY - itsIndicatorToEdit.getLocation(theImageWindow).y -
               anIndicatorBorderThickness) / anIndicatorDrawingAreaSize;
      }
         
      final double aFloatTolerance = 0.0001;
      // A non-zero relative position for frame 0 means frames run opposite to the bar, so the
      // fraction is mirrored.
      if (Math.abs(BTOUtilities.getRelativeSlicePosition(
            theImageWindow.getImageModel(), 0, anIndicatorViewType)) > aFloatTolerance)  {
         aFractionalSlicePosition = 1.0 - aFractionalSlicePosition;
      }
      
      Series2DWindow aSeries2DWindow = (Series2DWindow)theImageWindow.getSeriesWindow();
      int aNumFrames = aSeries2DWindow.getTotalNumImageFrames();
      // E.g. 0.5 with 11 frames gives round(5.0) = 5; the clamp keeps clicks past either end of
      // the bar on the first or last frame, and gives 0 when there are no frames.
      int aNewSliceNumber = (int)Math.round(aFractionalSlicePosition * (aNumFrames-1));
      aNewSliceNumber = Math.max(0, Math.min(aNumFrames - 1, aNewSliceNumber));
      
      aSeries2DWindow.requestImageFrameIndexChange(aNewSliceNumber, null, true, false);
   }
}
