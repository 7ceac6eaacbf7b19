/*
 * Edits an existing line annotation with the mouse. processSelection hit-tests the press against
 * the line's start point, end point and label to pick an edit mode, and mouseDragged and
 * mouseReleased then apply changes for that mode. Both handlers take the offset from m_firstPoint,
 * the last pointer position, and then store the new position, so each event moves by the distance
 * since the previous one. On ultrasound images with more than one region, a release after a move
 * that puts the start point in a different region asks whether to update, delete or keep the line.
 * skipCommand reports when editing must not start.
 */
package com.torvodor.viewer.command.image;

import com.torvodor.presentation.usregions.USRegionsSequence;
import com.torvodor.renderer.presentation.LineAnnotation;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.renderer.presentation.PresentationStateUtils;
import com.torvodor.renderer.presentation.USRegionAnnotation;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.util.AnnotationUtils;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Objects;

import javax.swing.JOptionPane;

/**
 *
 * helper class for editing LineAnnotation
 *
 */
public class LineAnnotationEdit
{

   /**
    * NONE is only the starting value; getEditMode always returns one of the other four.
    */
   private enum LineEditMode
   {
      NONE, MOVE_LABEL, MOVE_ANNOTATION, EDIT_START_POINT, EDIT_END_POINT
   };

   /**
    * Set by processSelection; until then both mouse handlers do nothing, and later events act on
    * the last selected line.
    */
   private LineAnnotation m_lineToEdit = null;

   private LineEditMode m_editMode = LineEditMode.NONE;

   /**
    * Last pointer position in image coordinates; each handler measures its delta from here and
    * then replaces it.
    */
   private Point m_firstPoint = null;

   /**
    * Copy of the current pointer position, used to compute the delta.
    */
   private Point m_secondPoint = null;
   
   /**
    * Ultrasound region holding the start point when a move began; mouseReleased compares against
    * it.
    */
   private USRegionAnnotation m_CurrentRegion;


   /**
    *
    * @param mouseEvent
    * @param source
    * @param line
    *           - the LineAnnotation currently in operation
    */
   public void processSelection(
         MouseEvent mouseEvent, Object source, LineAnnotation line)
   {

      assert (line != null);
      m_lineToEdit = line;

      ImageWindow imageWindow = (ImageWindow) source;
      // Makes annotations visible so the line being edited is shown.
      imageWindow.getSeriesWindow().getOwner().getOwner().setAnnotationVisible(true);

      Point pointInIC =
            PresentationStateUtils.getPointInImageCoordinates(imageWindow, mouseEvent.getPoint());

      // The mode is chosen once per press and kept for the following drags and release.
      m_editMode = getEditMode(imageWindow, pointInIC);

      if (m_editMode == LineEditMode.MOVE_LABEL)
      {
         m_lineToEdit.setLabelHighlight(true);
         m_lineToEdit.setLabelLocked(true);
      }
      else if (m_editMode == LineEditMode.EDIT_START_POINT)
      {
         m_lineToEdit.setStartPointHighlight(true);
      }
      else if (m_editMode == LineEditMode.EDIT_END_POINT)
      {
         m_lineToEdit.setEndPointHighlight(true);
      }
      else if (m_editMode == LineEditMode.MOVE_ANNOTATION)
      {
         m_lineToEdit.setHighlight(true);
         // Remember the US region holding the start point of the line
         Image anImage = imageWindow.getImageModel();
         if (anImage != null)
         {
            Series aSeries = anImage.getOwner();
            if (aSeries != null && "US".equals(aSeries.getModality())) //$NON-NLS-1$
            {
               USRegionsSequence aRegionsSequence = anImage.getUSRegionsSequence();
               // Region tracking is done only with more than one region, the same condition
               // mouseReleased checks before comparing.
               if (aRegionsSequence != null && aRegionsSequence.getItemCount() > 1)
               {
                  PresentationState anImageFrameIPS = imageWindow.getPresentationState();
                  if (anImageFrameIPS != null)
                  {
                     m_CurrentRegion = anImageFrameIPS.getSelectedUSRegion(m_lineToEdit.getStartPoint());
                  }
               }
            }
         }
      }

      // The press position is the base for the first drag delta.
      m_firstPoint = pointInIC;
   }

   /**
    * Tests start point, then end point, then label, so a press over both an end point and the
    * label edits the end point; a press anywhere else moves the whole line.
    */
   private LineEditMode getEditMode(ImageWindow imageWindow, Point pointInIC)
   {
      LineEditMode editMode = LineEditMode.MOVE_ANNOTATION;

      assert (m_lineToEdit != null);

      if (PresentationStateUtils.isPointSelected(imageWindow, pointInIC, m_lineToEdit
            .getStartPoint(imageWindow)))
      {
         return LineEditMode.EDIT_START_POINT;
      }
      else if (PresentationStateUtils.isPointSelected(imageWindow, pointInIC, m_lineToEdit
            .getEndPoint(imageWindow)))
      {
         return LineEditMode.EDIT_END_POINT;
      }
      else if (PresentationStateUtils.isLabelSelected(imageWindow, pointInIC, m_lineToEdit
            .getLabelBoundingBox(imageWindow)))
      {
         return LineEditMode.MOVE_LABEL;
      }

      return editMode;
   }

   /**
    * Method to perform the command on mouse release.
    *
    * @param mouseEvent
    *           The mouse event that triggered this command.
    * @param source
    *           The source Object of the command.
    */
   public void mouseReleased(MouseEvent mouseEvent, Object source)
   {
      if (m_lineToEdit != null)
      {
         ImageWindow imageWindow = (ImageWindow) source;
         Point pointInIC =
               PresentationStateUtils.getPointInImageCoordinates(imageWindow, mouseEvent.getPoint());
         boolean aFlagImageUS = false;
         int anUSRegionCount = 0;
         
         if (imageWindow != null)
         {
            Image anImage = imageWindow.getImageModel();
            if (anImage != null)
            {
               Series aSeries = anImage.getOwner();
               if (aSeries != null)
               {
                  aFlagImageUS = "US".equals(aSeries.getModality()); //$NON-NLS-1$
                  if (aFlagImageUS)
                  {
	                   USRegionsSequence aRegionsSequence = anImage.getUSRegionsSequence();
	                   if (aRegionsSequence != null)
	                   {
	                	   anUSRegionCount = aRegionsSequence.getItemCount();
	                   }
                  }
               }
            }
         }

         // Delta from the last drag position, often (0,0) when the button is released where the
         // last drag ended. A last drag at (30,20) and a release at (32,21) give deltax 2 and
         // deltay 1.
         m_secondPoint = new Point(0, 0);
         m_secondPoint.x = pointInIC.x;
         m_secondPoint.y = pointInIC.y;
         int deltax = m_secondPoint.x - m_firstPoint.x;
         int deltay = m_secondPoint.y - m_firstPoint.y;
         // Null when there is no window, which makes the end-point and region branches skip their
         // work.
         PresentationState imageFrameIPS = imageWindow == null ? null : imageWindow.getPresentationState();

         switch (m_editMode)
         {
         case EDIT_START_POINT:
         case EDIT_END_POINT:
            if (imageFrameIPS != null)
            {
               // The point is validated against a rectangle at the origin with the display area's
               // size, not the display area's own position.
               Rectangle displayArea = imageFrameIPS.getDisplayArea();

               if (displayArea != null)
               {
                  Rectangle imageSize = new Rectangle(displayArea.getSize());

                  PresentationStateUtils.validatePoints(pointInIC, imageSize);

                  switch (m_editMode)
                  {

                  case EDIT_START_POINT:
                     m_lineToEdit.setStartPoint(pointInIC);
                     m_lineToEdit.updateLabel(imageWindow);
                     break;

                  case EDIT_END_POINT:
                     m_lineToEdit.setEndPoint(pointInIC);
                     m_lineToEdit.updateLabel(imageWindow);
                     break;

                  default:
                     break;

                  } // case

               }// displayArea
            }// imageFrameIPS
            break;
         case MOVE_LABEL:
            // The release passes the window to moveLabel; the drag variant does not.
            m_lineToEdit.moveLabel(deltax, deltay, imageWindow);
            break;
         case MOVE_ANNOTATION:
            // US images with multiple regions: ask the user when the start point changes region
        	 if (aFlagImageUS && anUSRegionCount > 1 && imageFrameIPS != null)
        	 {
        		 USRegionAnnotation newRegion = imageFrameIPS.getSelectedUSRegion(m_lineToEdit.getStartPoint());
        		 // Objects.equals treats two null regions as equal, so a start point that is
        		 // outside any region both times moves without asking.
        		 if (Objects.equals(m_CurrentRegion, newRegion))
        		 {
        			 m_lineToEdit.move(deltax, deltay, imageWindow);
        		 }
        		 else
        		 {
		            String msgWarning = "The initial point of the annotation has been changed.  Do you wish to update?";
		            String[] strOptions = { "Update" , "Delete" , "Ignore"};
		            
		            // The look and feel is switched only around the dialog and restored straight
		            // after it.
		            LookAndFeelManager.setSynthLookAndFeel();
		            // The returned index follows the options array: Update gives YES_OPTION,
		            // Delete NO_OPTION and Ignore CANCEL_OPTION. Closing the dialog gives
		            // CLOSED_OPTION, which falls to the default branch.
		            int showOptionDialog = JOptionPane.showOptionDialog(imageWindow, msgWarning, "US Regional Measurement", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, strOptions , "Update");
		            LookAndFeelManager.resetSystemLookAndFeel();
		            switch (showOptionDialog)
		            {
		            	case JOptionPane.YES_OPTION:
		            		m_lineToEdit.move(deltax, deltay, imageWindow);
		            		m_lineToEdit.updateLabel(imageWindow);
		            		break;
		            	case JOptionPane.NO_OPTION:
		            		// Delete removes the line from the presentation state without applying
		            		// the final delta.
		            		imageFrameIPS.removeLine(m_lineToEdit);
		            		break;
		            	default:
		            		// Ignore or a closed dialog keeps the line and applies the final delta
		            		// without refreshing the label.
		            		m_lineToEdit.move(deltax, deltay, imageWindow);
		            		break;
		            }
        		 }
        	 }
        	 else
        	 {
        		 m_lineToEdit.move(deltax, deltay, imageWindow);
        	 }
            break;

         default:
            break;
         }

         // Makes the next delta relative to this release.
         m_firstPoint = pointInIC;
      }
   }

   /**
    * Method to perform the command on mouse drag.
    *
    * @param mouseEvent
    *           The mouse event that triggered this command.
    * @param source
    *           The source Object of the command.
    */
   public void mouseDragged(MouseEvent mouseEvent, Object source)
   {
      if (m_lineToEdit != null)
      {
         ImageWindow imageWindow = (ImageWindow) source;
         Point pointInIC =
               PresentationStateUtils.getPointInImageCoordinates(imageWindow, mouseEvent.getPoint());

         m_secondPoint = new Point(0, 0);
         m_secondPoint.x = pointInIC.x;
         m_secondPoint.y = pointInIC.y;
         int deltax = m_secondPoint.x - m_firstPoint.x;
         int deltay = m_secondPoint.y - m_firstPoint.y;

         switch (m_editMode)
         {
         case EDIT_START_POINT:
         case EDIT_END_POINT:

            PresentationState imageFrameIPS = imageWindow.getPresentationState();

            if (imageFrameIPS != null)
            {
               Rectangle displayArea = imageFrameIPS.getDisplayArea();

               if (displayArea != null)
               {
                  Rectangle imageSize = new Rectangle(displayArea.getSize());

                  PresentationStateUtils.validatePoints(pointInIC, imageSize);

                  switch (m_editMode)
                  {

                  case EDIT_START_POINT:
                     m_lineToEdit.setStartPoint(pointInIC);
                     m_lineToEdit.updateLabel(imageWindow);
                     break;

                  case EDIT_END_POINT:
                     m_lineToEdit.setEndPoint(pointInIC);
                     m_lineToEdit.updateLabel(imageWindow);
                     break;

                  }// case

               }// displayArea
            }// imageFrameIPS

            break;

         case MOVE_LABEL:
            // Each drag step sets the label anchor and then moves the label by that step's delta.
            m_lineToEdit.setLabelAnchor(true);
            m_lineToEdit.moveLabel(deltax, deltay);
            break;

         case MOVE_ANNOTATION:
            // Drags move the whole line with no region check; that only happens on release.
            m_lineToEdit.move(deltax, deltay, imageWindow);
            break;

         }

         // Storing the position makes the next delta relative to this event: a press at (10,10)
         // and a drag to (13,10) move by 3,0, and a drag on to (15,12) moves by 2,2.
         m_firstPoint = pointInIC;
      }
   }

   public boolean skipCommand(MouseEvent e, Object source)
   {
      ImageWindow theWindow = (ImageWindow) source;
      // Editing is refused when the study manager does not allow it for the image's study.
      if (!AnnotationUtils.validateEditingOfAnnotations(theWindow.getStudyManager(), theWindow.getImageModel().getOwner().getOwner().getStudyInstanceUID()))
      {
         return true;
      }

      // Editing is also refused while a cine loop is running in a 2D series window.
      if (theWindow.getSeriesWindow() instanceof Series2DWindow &&
         ((Series2DWindow) theWindow.getSeriesWindow()).isCineRunning())
      {
         return true;
      }

      return false;
   }
}
