/*
 * Tracks one mouse gesture that edits a transicial line annotation. processSelection stores the
 * annotation and the press point in image coordinates, picks an edit mode by hit-testing handles
 * and labels, and sets the matching highlight or label lock. mouseDragged and mouseReleased then
 * use the movement since the last recorded point to move the whole annotation or a label, or to
 * rebuild the line geometry when a handle is dragged. All three methods share itsLineToEdit,
 * itsEditMode and itsFirstPoint, so processSelection must run first; without it the other two do
 * nothing because itsLineToEdit stays null. skipCommand lets a caller refuse the edit while
 * annotation editing is not validated for the study or a 2D cine is playing.
 */
package com.torvodor.viewer.command.image;

import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.renderer.presentation.PresentationStateUtils;
import com.torvodor.renderer.presentation.TransicialLineAnnotation;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.util.AnnotationUtils;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

/*
  Allows user to edit Transicial Line Annotation using mouse actions

  When created, starts tracking a mouse event whose start point nearby the transicial of selected Transicial Line Annotation.
  On mouseUp, ends tracking event and moves the selected annotation or label.

 */
public class TransicialLineAnnotationEdit {

    // Transicial Line Edit Modes
    private enum TransicialLineEditMode
    {
        /**
         * NONE is only the starting value, because getEditMode never returns it; MOVE_* modes
         * shift the annotation or a label by the pointer delta, and EDIT_* modes move one handle
         * and recompute the line geometry.
         */
        NONE, MOVE_FIRST_LINE_LABEL, MOVE_SECOND_LINE_LABEL, MOVE_BASE_LINE_LABEL, MOVE_ANNOTATION,
        EDIT_FIRST_LINE_START_POINT,EDIT_FIRST_LINE_END_POINT,EDIT_SECOND_LINE_START_POINT,EDIT_SECOND_LINE_END_POINT
    }
    // Local fields
    private TransicialLineAnnotation itsLineToEdit = null;
    /**
     * Set by getEditMode in each processSelection call with a non-null line and read by both mouse
     * handlers; while it is NONE both switches fall to their default branches and nothing is
     * changed.
     */
    private TransicialLineEditMode itsEditMode = TransicialLineEditMode.NONE;
    /**
     * Last processed pointer position in image coordinates; each drag and release measures its
     * delta against it and then replaces it, so deltas are incremental: press at (10,10), drag to
     * (14,12) moves by (4,2), and a next drag to (15,12) moves by (1,0).
     */
    private Point itsFirstPoint = null;
    /**
     * Copy of the current pointer position, used only to form the delta against itsFirstPoint.
     */
    private Point itsSecondPoint = null;

    /**
     * Selects transicial line annotation on given point and initiates a mouse event.
     * @param theMouseEvent its a user initiated mouse action.
     * @param theSource its a source that represents ImageWindow, where mouse action should be performed.
     * @param theLine represents Transicial Line annotation on which you need to perform mouse action.
     */
    public void processSelection( MouseEvent theMouseEvent, Object theSource, TransicialLineAnnotation theLine)
    {
        // Locate line annotation and start tracking mouse event
        if (theLine != null)
        {
            // A call with a null line changes nothing here, so the previous annotation, mode and
            // point remain in effect.
            itsLineToEdit = theLine;

            // The source must be an ImageWindow; any other object makes this cast throw
            // ClassCastException.
            ImageWindow anImageWindow = (ImageWindow) theSource;
            anImageWindow.getSeriesWindow().getOwner().getOwner().setAnnotationVisible(true);
            // Hit tests and deltas all work in image coordinates, so the screen point is converted
            // once here.
            Point aPointInIC = PresentationStateUtils.getPointInImageCoordinates( anImageWindow, theMouseEvent.getPoint());
            // Must follow the assignment of itsLineToEdit, because getEditMode returns
            // MOVE_ANNOTATION without testing anything when that field is null.
            itsEditMode = getEditMode(anImageWindow, aPointInIC);

            // Label modes both highlight and lock their label, endpoint modes only highlight their
            // handle, and MOVE_ANNOTATION highlights the whole annotation.
            if ( itsEditMode == TransicialLineEditMode.MOVE_FIRST_LINE_LABEL )
            {
                itsLineToEdit.setFirstLineLabelHighlight( true );
                itsLineToEdit.setFirstLineLabelLocked( true );
            }
            else if (itsEditMode == TransicialLineEditMode.MOVE_SECOND_LINE_LABEL)
            {
                itsLineToEdit.setSecondLineLabelHighlight( true );
                itsLineToEdit.setSecondLineLabelLocked( true);
            }
            else if (itsEditMode == TransicialLineEditMode.MOVE_BASE_LINE_LABEL)
            {
                itsLineToEdit.setBaseLineLabelHighlight( true ); 
                itsLineToEdit.setBaseLineLabelLocked( true ); 
            }
            else if (itsEditMode == TransicialLineEditMode.EDIT_FIRST_LINE_START_POINT)
            {
                itsLineToEdit.setFirstLineStartPointHighlight( true );
            }
            else if (itsEditMode == TransicialLineEditMode.EDIT_SECOND_LINE_START_POINT)
            {
                itsLineToEdit.setSecondLineStartPointHighlight( true );
            }
            else if (itsEditMode == TransicialLineEditMode.EDIT_FIRST_LINE_END_POINT)
            {
                itsLineToEdit.setFirstLineEndPointHighlight( true );
            }
            else if (itsEditMode == TransicialLineEditMode.EDIT_SECOND_LINE_END_POINT)
            {
                itsLineToEdit.setSecondLineEndPointHighlight( true );
            }
            else if (itsEditMode == TransicialLineEditMode.MOVE_ANNOTATION)
            {
                itsLineToEdit.setHighlight( true );
            }
            // Stored last so that the first drag measures its delta from the press point.
            itsFirstPoint = aPointInIC;
        }
    }

    /**
     * Finds the edit mode of the selected Transicial Line.
     * @param theImageWindow represents the image window on which EditMode need to be found.
     * @param thePointInIC represents the selected point in image coordinates.
     */
    private TransicialLineEditMode getEditMode( ImageWindow theImageWindow, Point thePointInIC)
    {
        // Fallback when no handle or label is hit, so pressing anywhere else on the selected line
        // moves the whole annotation.
        TransicialLineEditMode anEditMode = TransicialLineEditMode.MOVE_ANNOTATION;
        // Check whether the given start point is in selection of any line point.
        if (itsLineToEdit != null)
        {

            // Test order sets priority: handles win over labels, and first-line handles win over
            // second-line ones, so a press within range of both the first start handle and a label
            // edits the handle.
            if (PresentationStateUtils.isPointSelected(theImageWindow, thePointInIC, itsLineToEdit.getFirstLineAxisPoint(theImageWindow)))
            {
                return TransicialLineEditMode.EDIT_FIRST_LINE_START_POINT;
            }
            else if (PresentationStateUtils.isPointSelected(theImageWindow, thePointInIC, itsLineToEdit.getSecondLineAxisPoint(theImageWindow)))
            {
                return TransicialLineEditMode.EDIT_SECOND_LINE_START_POINT;
            }
            else if (PresentationStateUtils.isPointSelected(theImageWindow, thePointInIC, itsLineToEdit.getFirstLineEndPoint(theImageWindow)))
            {
                return TransicialLineEditMode.EDIT_FIRST_LINE_END_POINT;
            }
            else if (PresentationStateUtils.isPointSelected(theImageWindow, thePointInIC, itsLineToEdit.getSecondLineEndPoint(theImageWindow)))
            {
                return TransicialLineEditMode.EDIT_SECOND_LINE_END_POINT;
            }
            // Check whether the given start point is in selected line labels.
            else if (PresentationStateUtils.isLabelSelected(theImageWindow, thePointInIC, itsLineToEdit.getFirstLineLabelBoundingBox(theImageWindow)) )
            {
                return TransicialLineEditMode.MOVE_FIRST_LINE_LABEL;
            }
            else if (PresentationStateUtils.isLabelSelected(theImageWindow, thePointInIC, itsLineToEdit.getSecondLineLabelBoundingBox(theImageWindow)) )
            {
                return TransicialLineEditMode.MOVE_SECOND_LINE_LABEL;
            }
            else if (PresentationStateUtils.isLabelSelected(theImageWindow, thePointInIC, itsLineToEdit.getBaseLineLabelBoundingBox(theImageWindow)) )
            {
                return TransicialLineEditMode.MOVE_BASE_LINE_LABEL;
            }
        }
        // Reached only when nothing was hit or no annotation is set.
        return anEditMode;
    }  

    /**
     * Method is called when performing a mouseUp mouse event in ImageWindow.
     * @param theMouseEvent represents a MouseEvent.
     * @param theSource represents a source as ImageWindow.
     */
    public void mouseReleased(MouseEvent theMouseEvent, Object theSource)
    {
        if ( itsLineToEdit != null)
        {
            ImageWindow anImageWindow = (ImageWindow) theSource;
            Point aPointInIC = PresentationStateUtils.getPointInImageCoordinates( anImageWindow, theMouseEvent.getPoint() );
            itsSecondPoint = new Point( 0, 0 );
            itsSecondPoint.x = aPointInIC.x;
            itsSecondPoint.y = aPointInIC.y;
            // The delta is taken from the last drag position, not from the press, so the release
            // applies only the movement after the final drag.
            int aDeltax = itsSecondPoint.x - itsFirstPoint.x;
            int aDeltay = itsSecondPoint.y - itsFirstPoint.y;

            anImageWindow.getPresentationState();
            // Endpoint modes fall to the default branch because their geometry is rebuilt during
            // each drag, not on release.
            switch (itsEditMode )
            {
                // The three label modes share one moveLabel call that names no label; the
                // per-label highlight, lock and anchor flags set earlier are the only
                // label-specific state set in this class.
                case MOVE_FIRST_LINE_LABEL:
                case MOVE_SECOND_LINE_LABEL:
                case MOVE_BASE_LINE_LABEL:
                    {
                        itsLineToEdit.moveLabel(aDeltax, aDeltay, anImageWindow);
                        break;
                    }
                case MOVE_ANNOTATION:
                    {
                        itsLineToEdit.move(aDeltax, aDeltay, anImageWindow);
                        break;
                    }
                default:
                    {
                        break;
                    }
            }

            // Resetting to the release point means a repeated release at the same spot adds a zero
            // delta.
            itsFirstPoint = aPointInIC;
        }
    }

    /**
     * Method is called when performing a mouseDrag mouse event in ImageWindow.
     * @param theMouseEvent represents a MouseEvent.
     * @param theSource represents a source as ImageWindow.
     */
    public void mouseDragged( MouseEvent theMouseEvent, Object theSource)
    {
        if ( itsLineToEdit != null)
        {
            ImageWindow anImageWindow = (ImageWindow) theSource;
            // The raw window point is kept because the start-point branches below compare it with
            // axis points and pass it to updateBaselinePoints, while the image-coordinate point is
            // used for the projections.
            Point aMousePoint = theMouseEvent.getPoint();
            Point aPointInIC = PresentationStateUtils.getPointInImageCoordinates( anImageWindow, aMousePoint );
            itsSecondPoint = new Point( 0, 0 );
            itsSecondPoint.x = aPointInIC.x;
            itsSecondPoint.y = aPointInIC.y;
            int aDeltax = itsSecondPoint.x - itsFirstPoint.x;
            int aDeltay = itsSecondPoint.y - itsFirstPoint.y;
            
            // Captured before any baseline update in this call; the end-point cases below project
            // onto this baseline.
            Point aBaseLineStartPoint = itsLineToEdit.getBaseLineStartPoint();
            Point aBaseLineEndPoint = itsLineToEdit.getBaseLineEndPoint();
            boolean processLineEditCommands = false;

            switch ( itsEditMode )
            {
                case EDIT_FIRST_LINE_START_POINT:
                case EDIT_SECOND_LINE_START_POINT:
                case EDIT_FIRST_LINE_END_POINT:
                case EDIT_SECOND_LINE_END_POINT:
                    {   
                        // Handle modes only raise the flag; their geometry work runs in the block
                        // below, which needs the presentation state and display area.
                        processLineEditCommands = true;
                        break;
                    }
                case MOVE_FIRST_LINE_LABEL:
                    {
                        // Label moves set the label's anchor flag on every drag before shifting it
                        // by the incremental delta.
                        itsLineToEdit.setFirstLineLabelAnchor( true );
                        itsLineToEdit.moveLabel(aDeltax, aDeltay, anImageWindow);
                        break;
                    }
                case MOVE_SECOND_LINE_LABEL:
                    {
                        itsLineToEdit.setSecondLineLabelAnchor( true );
                        itsLineToEdit.moveLabel(aDeltax, aDeltay, anImageWindow);
                        break;
                    }
                case MOVE_BASE_LINE_LABEL:
                    {
                        itsLineToEdit.setBaseLineLabelAnchor( true );
                        itsLineToEdit.moveLabel(aDeltax, aDeltay, anImageWindow);
                        break;
                    }
                case MOVE_ANNOTATION:
                    {
                        // Shifts the whole annotation by the movement since the previous event,
                        // not since the press.
                        itsLineToEdit.move(aDeltax, aDeltay, anImageWindow);
                        break;
                    }
                default:
                    {
                        break;
                    }
            }
            
            if (processLineEditCommands)
            {
                Point anIntersectionPoint = null;
                Point aFirstLineIntersectionPoint;
                Point aSecondLineIntersectionPoint;
                Point anAxisPoint;
                PresentationState anImageFrameIPS = anImageWindow.getPresentationState();
                // If the presentation state or display area is missing, a handle drag changes no
                // geometry, yet itsFirstPoint is still updated at the end.
                if (anImageFrameIPS != null)
                {
                    Rectangle aDisplayArea = anImageFrameIPS.getDisplayArea();
                    if (aDisplayArea != null)
                    {
                        // Bounds at origin (0,0) with the display area's width and height, used as
                        // the limit passed to validatePoints.
                        Rectangle anImageSize = new Rectangle (aDisplayArea.getSize()) ;
                        if (anImageSize != null)
                        {
                            // Passes the image-coordinate pointer and those bounds to
                            // validatePoints before that point is used in the projections below.
                            PresentationStateUtils.validatePoints(aPointInIC, anImageSize);
                            switch ( itsEditMode )
                            {
                                // Dragging the first start handle rebuilds the baseline through
                                // the second line's axis point and the mouse, so the baseline
                                // pivots about the other line.
                                case EDIT_FIRST_LINE_START_POINT:
                                    anAxisPoint = itsLineToEdit.getSecondLineAxisPoint( anImageWindow );  
                                    // Skips the event when the mouse shares an x or a y with the
                                    // axis point; for example an axis point at (100,50) and a
                                    // mouse at (100,80) leave the annotation unchanged for that
                                    // drag.
                                    if ((anAxisPoint.x != aMousePoint.x) && ( anAxisPoint.y != aMousePoint.y) )
                                    {
                                        itsLineToEdit.updateBaselinePoints( anImageWindow, anAxisPoint, aMousePoint, false);
                                        // The pointer projected onto the rebuilt baseline becomes
                                        // the first line's new axis point.
                                        aFirstLineIntersectionPoint = PresentationStateUtils.getIntersectionPointofPerpendicularLineGivenAPoint( itsLineToEdit.getBaseLineStartPoint(), itsLineToEdit.getBaseLineEndPoint(), aPointInIC);
                                        // Both start points are re-projected onto the new baseline
                                        // from their unchanged end points, so neither line keeps
                                        // its old foot on the previous baseline.
                                        anIntersectionPoint = PresentationStateUtils.getIntersectionPointofPerpendicularLineGivenAPoint( itsLineToEdit.getBaseLineStartPoint(), itsLineToEdit.getBaseLineEndPoint(), itsLineToEdit.getFirstLineEndPoint() );
                                        itsLineToEdit.setFirstLineStartPoint( anIntersectionPoint );
                                        itsLineToEdit.setFirstLineAxisPoint( aFirstLineIntersectionPoint );

                                        anIntersectionPoint = PresentationStateUtils.getIntersectionPointofPerpendicularLineGivenAPoint( itsLineToEdit.getBaseLineStartPoint(), itsLineToEdit.getBaseLineEndPoint(), itsLineToEdit.getSecondLineEndPoint() );
                                        itsLineToEdit.setSecondLineStartPoint( anIntersectionPoint );
                                        // Labels are refreshed only after all points are set, so
                                        // they reflect the final geometry.
                                        itsLineToEdit.updateLabel(anImageWindow);
                                    }
                                    break;
                                // Mirror of the first start-handle case: the baseline pivots about
                                // the first line's axis point, and the pointer's projection
                                // becomes the second axis point.
                                case EDIT_SECOND_LINE_START_POINT:
                                    anAxisPoint = itsLineToEdit.getFirstLineAxisPoint( anImageWindow );
                                    if ((anAxisPoint.x != aMousePoint.x) && ( anAxisPoint.y != aMousePoint.y) )
                                    {
                                        itsLineToEdit.updateBaselinePoints( anImageWindow, anAxisPoint , aMousePoint, false);
                                        aSecondLineIntersectionPoint = PresentationStateUtils.getIntersectionPointofPerpendicularLineGivenAPoint( itsLineToEdit.getBaseLineStartPoint(), itsLineToEdit.getBaseLineEndPoint(), aPointInIC);
                                        anIntersectionPoint = PresentationStateUtils.getIntersectionPointofPerpendicularLineGivenAPoint( itsLineToEdit.getBaseLineStartPoint(), itsLineToEdit.getBaseLineEndPoint(), itsLineToEdit.getFirstLineEndPoint() );
                                        itsLineToEdit.setFirstLineStartPoint( anIntersectionPoint );
                                        anIntersectionPoint = PresentationStateUtils.getIntersectionPointofPerpendicularLineGivenAPoint( itsLineToEdit.getBaseLineStartPoint(), itsLineToEdit.getBaseLineEndPoint(), itsLineToEdit.getSecondLineEndPoint() );
                                        itsLineToEdit.setSecondLineStartPoint( anIntersectionPoint );
                                        itsLineToEdit.setSecondLineAxisPoint( aSecondLineIntersectionPoint );
                                        itsLineToEdit.updateLabel(anImageWindow);
                                    }
                                    break;
                                // Dragging an end handle keeps the baseline: the end point follows
                                // the pointer and the start point becomes the pointer's projection
                                // onto the baseline captured before the switch.
                                case EDIT_FIRST_LINE_END_POINT:
                                    anIntersectionPoint = PresentationStateUtils.getIntersectionPointofPerpendicularLineGivenAPoint( aBaseLineStartPoint, aBaseLineEndPoint, aPointInIC );
                                    itsLineToEdit.setFirstLineStartPoint( anIntersectionPoint );
                                    itsLineToEdit.setFirstLineEndPoint( aPointInIC );
                                    itsLineToEdit.updateLabel(anImageWindow);
                                    break;
                                case EDIT_SECOND_LINE_END_POINT:
                                    anIntersectionPoint = PresentationStateUtils.getIntersectionPointofPerpendicularLineGivenAPoint( aBaseLineStartPoint, aBaseLineEndPoint, aPointInIC );
                                    itsLineToEdit.setSecondLineStartPoint( anIntersectionPoint );
                                    itsLineToEdit.setSecondLineEndPoint( aPointInIC );
                                    itsLineToEdit.updateLabel(anImageWindow);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
            // Updated for every mode, including ones that changed nothing, so the next drag's
            // delta starts here.
            itsFirstPoint = aPointInIC;
         }
    }   

    /**
     * Skips the Transicial line edit commands when 
     * 1. Cine is playing.
     * 2. Changes are not validate for editing.
     * @param theEvent represents a MouseEvent.
     * @param theSource represents a source as ImageWindow.
     */
     public boolean skipCommand(MouseEvent theEvent, Object theSource)
     {
         ImageWindow anImageWindow = (ImageWindow) theSource;
         // Editing is refused first when the study's annotations fail validation, looked up by the
         // study instance UID from the image model's owner chain.
         if (!AnnotationUtils.validateEditingOfAnnotations(anImageWindow.getStudyManager(), anImageWindow.getImageModel().getOwner().getOwner().getStudyInstanceUID()))
         {
             return true;
         }
         // The cine check applies only to Series2DWindow; for any other series window type a
         // running cine never causes a skip.
         if ( anImageWindow.getSeriesWindow() instanceof Series2DWindow && ((Series2DWindow)anImageWindow.getSeriesWindow()).isCineRunning() )
         {
             return true;
         }
         // Both checks passed, so the edit commands may run.
         return false;
     }
}
