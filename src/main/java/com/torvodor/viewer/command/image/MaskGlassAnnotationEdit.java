package com.torvodor.viewer.command.image;

import com.torvodor.renderer.presentation.MaskGlassAnnotation;
import com.torvodor.renderer.presentation.PresentationStateUtils;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.util.AnnotationUtils;

import java.awt.Point;
import java.awt.event.MouseEvent;

import org.apache.log4j.Logger;

/**
 * This command allows editing the mask glass annotations of the supplied instances
 */
public class MaskGlassAnnotationEdit
{
    /**
     * Edit mode tells mouseDragged and mouseReleased how to apply the mouse delta. NONE holds only
     * until the first selection, and getEditMode never returns it.
     */
    private static final Logger itsLogger = Logger.getLogger(MaskGlassAnnotationEdit.class);
    // Edit mode will determine if the process is to allow moving of the whole annotation or
    // the movement of one of it's points
    private static enum MaskGlassEditMode
    {
        NONE, MOVE_ANNOTATION, MOVE_TOP_LEFT_POINT, MOVE_BOTTOM_RIGHT_POINT;
    }

    private MaskGlassAnnotation itsMaskToEdit = null;
    private MaskGlassEditMode itsEditMode = MaskGlassEditMode.NONE;
    private Point itsStartPoint = null;
    private Point itsEndPoint = null;

    /**
     * Process a user selection.  The user has already selected an annotation to edit, by mouse clicking.
     * It may be the mask itself, meaning change the location of the entire
     * mask, or it may be one of its corner points.
     *
     * @param theMouseEvent The mouse event that ready to be processed.
     * @param theSource     the object causing the event
     * @param theMask       the mask being edited
     */
    public void processSelection(MouseEvent theMouseEvent, Object theSource, MaskGlassAnnotation theMask)
    {
        //Let's verify that the object passed to the method is a valid MaskToolAnnotation
        if (theMask != null)
        {
            // The mask stays the edit target until another selection replaces it. The drag and
            // release handlers do nothing while this is null.
            itsMaskToEdit = theMask;
            ImageWindow anImageWindow = (ImageWindow) theSource;
            Point aPointInIC = theMouseEvent.getPoint();

            // The edit mode is determined in image coordinates.
            itsEditMode = getEditMode(anImageWindow, PresentationStateUtils.getPointInImageCoordinates(anImageWindow, aPointInIC));
            if (itsEditMode == MaskGlassEditMode.MOVE_TOP_LEFT_POINT)
            {
                itsMaskToEdit.setTopLeftPointHighlight(true);
            }
            else if (itsEditMode == MaskGlassEditMode.MOVE_BOTTOM_RIGHT_POINT)
            {
                itsMaskToEdit.setBottomRightPointHighlight(true);
            }
            else if (itsEditMode == MaskGlassEditMode.MOVE_ANNOTATION)
            {
                itsMaskToEdit.setHighlight(true);
            }
            // This is the anchor for the first delta. Each later drag or release moves it forward.
            itsStartPoint = aPointInIC;
        }
        else
        {
            itsLogger.warn("Invalid Mask Tool Annotation.");
        }
    }

    /**
     * Returns the EditMode to determine if the process is to allow moving of the whole annotation or
     * the movement of one of it's points
     *
     * @param theImageWindow imageWindow
     * @param theViewPoint   the selected point in image coordinates
     * @return the edit mode.
     */
    private MaskGlassEditMode getEditMode(ImageWindow theImageWindow, Point theViewPoint)
    {
        // A press that hits neither corner moves the whole mask.
        MaskGlassEditMode anEditMode = MaskGlassEditMode.MOVE_ANNOTATION;
        Point aPoint = null;
        // The bottom-right corner is tested first, so if both corners lie within selection range
        // of the point, as on a very small mask, the bottom-right corner wins.
        aPoint = itsMaskToEdit.getBottomRightPoint(theImageWindow);
        if (PresentationStateUtils.isPointSelected(theImageWindow, theViewPoint, aPoint))
        {
            anEditMode = MaskGlassEditMode.MOVE_BOTTOM_RIGHT_POINT;
        }
        else
        {
            aPoint = itsMaskToEdit.getTopLeftPoint(theImageWindow);
            if (PresentationStateUtils.isPointSelected(theImageWindow, theViewPoint, aPoint))
            {
                anEditMode = MaskGlassEditMode.MOVE_TOP_LEFT_POINT;
            }
        }
        return anEditMode;
    }

    /**
     * Process the mouseRelease event.
     *
     * @param theMouseEvent the mouseEvent
     * @param theSource the source of the event
     */
    public void mouseReleased(MouseEvent theMouseEvent, Object theSource)
    {
        if (itsMaskToEdit != null)
        {
            ImageWindow anImageWindow = (ImageWindow) theSource;
            Point aPointInIC = theMouseEvent.getPoint();

            itsEndPoint = new Point(0, 0);
            itsEndPoint.x = aPointInIC.x;
            itsEndPoint.y = aPointInIC.y;

            // The delta covers only the movement since the last drag, because each handler moves
            // itsStartPoint forward. For example, a last drag at (100,50) and a release at
            // (112,45) give (12,-5), so a top-left corner at (20,30) ends at (32,25).
            int aDeltax = itsEndPoint.x - itsStartPoint.x;
            int aDeltay = itsEndPoint.y - itsStartPoint.y;

            // compareTo of 0 on an enum means the same constant. A mode of NONE matches no branch,
            // so nothing moves.
            if (itsEditMode.compareTo(MaskGlassEditMode.MOVE_TOP_LEFT_POINT) == 0)
            {
                // The user is moving the top left point of this Mask Tool
                Point aTopLeftPoint = itsMaskToEdit.getTopLeftPoint();
                itsMaskToEdit.setTopLeftPoint(new Point(aTopLeftPoint.x + aDeltax, aTopLeftPoint.y + aDeltay), anImageWindow);
            }
            else if (itsEditMode.compareTo(MaskGlassEditMode.MOVE_BOTTOM_RIGHT_POINT) == 0)
            {
                // The user is moving the bottom right point of this Mask Tool
                Point aBottomRightPoint = itsMaskToEdit.getBottomRightPoint();
                itsMaskToEdit.setBottomRightPoint(new Point(aBottomRightPoint.x + aDeltax, aBottomRightPoint.y + aDeltay), anImageWindow);
            }
            else if (itsEditMode.compareTo(MaskGlassEditMode.MOVE_ANNOTATION) == 0)
            {
                // The user is moving the whole annotation
                itsMaskToEdit.move(aPointInIC, aDeltax, aDeltay, anImageWindow);
            }

            // The next movement starts from the current point.
            itsStartPoint = aPointInIC;
        }
    }

    /**
     * respond to a <code>mouseDragged</code> event.
     *
     * @param theMouseEvent the mouse event object
     * @param theSource     the object causing the event
     */
    public void mouseDragged(MouseEvent theMouseEvent, Object theSource)
    {
        if (itsMaskToEdit != null)
        {
            ImageWindow anImageWindow = (ImageWindow) theSource;
            Point aPointInIC = theMouseEvent.getPoint();

            itsEndPoint = new Point(0, 0);

            itsEndPoint.x = aPointInIC.x;
            itsEndPoint.y = aPointInIC.y;

            // The delta is incremental, from the previous drag point. Without the update at the
            // end, each drag would add the whole offset from the press again and the mask would
            // move too far.
            int aDeltax = itsEndPoint.x - itsStartPoint.x;
            int aDeltay = itsEndPoint.y - itsStartPoint.y;

            if (itsEditMode.compareTo(MaskGlassEditMode.MOVE_TOP_LEFT_POINT) == 0)
            {
                Point aTopLeftPoint = itsMaskToEdit.getTopLeftPoint();
                itsMaskToEdit.setTopLeftPoint(new Point(aTopLeftPoint.x + aDeltax, aTopLeftPoint.y + aDeltay), anImageWindow);
            }
            else if (itsEditMode.compareTo(MaskGlassEditMode.MOVE_BOTTOM_RIGHT_POINT) == 0)
            {
                Point aBottomRightPoint = itsMaskToEdit.getBottomRightPoint();
                itsMaskToEdit.setBottomRightPoint(new Point(aBottomRightPoint.x + aDeltax, aBottomRightPoint.y + aDeltay), anImageWindow);
            }
            else if (itsEditMode.compareTo(MaskGlassEditMode.MOVE_ANNOTATION) == 0)
            {
                itsMaskToEdit.move(aPointInIC, aDeltax, aDeltay, anImageWindow);
            }

            itsStartPoint = aPointInIC;
        }
    }

    /**
     * Returns true, so the command is not run, when annotation editing is not allowed for this
     * image's study or when cine is running in a 2D series window. Other series window types are
     * never skipped because of cine.
     */
    public boolean skipCommand(MouseEvent theEvent, Object theSource)
    {
        ImageWindow anImageWindow = (ImageWindow) theSource;

        if (!AnnotationUtils.validateEditingOfAnnotations(anImageWindow.getStudyManager(),
                                                          anImageWindow.getImageModel().getOwner().getOwner()
                                                                  .getStudyInstanceUID()))
        {
            return true;
        }

        if (anImageWindow.getSeriesWindow() instanceof Series2DWindow)
        {
            if (((Series2DWindow) anImageWindow.getSeriesWindow()).isCineRunning())
            {
                return true;
            }
        }

        return false;
    }

}
