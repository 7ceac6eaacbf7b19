package com.torvodor.viewer.command.image;

import com.torvodor.renderer.presentation.NippleLocation;
import com.torvodor.renderer.presentation.PresentationStateUtils;
import com.torvodor.viewer.container.BreastLandmarksImageWindow;
import com.torvodor.viewer.container.ImageWindow;

import java.awt.Point;
import java.awt.event.MouseEvent;

/**
 * This class is reponsible for moving the nipple location.
 */
public class NippleLocationEdit
{
    private Point m_firstPoint = null;
    private Point m_secondPoint = null;
    private NippleLocation m_nippleLocation = null;

    /**
     * Constructs the NippleLocationEdit class.
     */
    public NippleLocationEdit()
    {
    }

    /**
     * Process a user selection.  The user has already selected an annotation to edit, by mouse clicking.
     *
     * @param theMouseEvent The mouse event that ready to be processed.
     * @param theSource The object which generated the event.
     * @param nippleLocation The object being changed.
     */
    public void processSelection(MouseEvent theMouseEvent, Object theSource, NippleLocation nippleLocation)
    {
        ImageWindow imageWindow = (ImageWindow)theSource;

        // Asserts run only when assertions are enabled. Otherwise a null nippleLocation fails
        // later, in processMouseAction.
        assert(imageWindow instanceof BreastLandmarksImageWindow);
        assert(nippleLocation != null);
        m_nippleLocation = nippleLocation;

        // Annotation must always be visible, otherwise this will be too confusing for the user.
        imageWindow.getSeriesWindow().getOwner().getOwner().setAnnotationVisible(true);

        // The first point is kept in image coordinates, the same space that processMouseAction
        // uses for its deltas.
        Point pointInIC = PresentationStateUtils.getPointInImageCoordinates(imageWindow, theMouseEvent.getPoint());
        m_firstPoint = pointInIC;
    }

    /**
     * respond to a <code>mouseReleased</code> event.
     *
     * @param theMouseEvent the mouse event object
     * @param theSource the object causing the event
     */
    public void mouseReleased(MouseEvent theMouseEvent, Object theSource)
    {
        processMouseAction(theMouseEvent, theSource);
        // Consuming the release marks the event as handled.
        theMouseEvent.consume();
    }

    /**
     * respond to a <code>mouseDragged</code> event.
     *
     * @param theMouseEvent the mouse event object
     * @param theSource the object causing the event
     */
    public void mouseDragged(MouseEvent theMouseEvent, Object theSource)
    {
        processMouseAction(theMouseEvent, theSource);
    }

    /**
     * processSelection must come first, since it sets m_firstPoint and m_nippleLocation. The move
     * is incremental: a previous point of (40,60) and a current point of (43,58) move the location
     * by (3,-2). The current point then becomes the base for the next event.
     */
    private void processMouseAction(MouseEvent theMouseEvent, Object theSource)
    {
        ImageWindow imageWindow = (ImageWindow)theSource;
        Point pointInIC = null;
        pointInIC = PresentationStateUtils.getPointInImageCoordinates(imageWindow, theMouseEvent.getPoint());
        m_secondPoint = new Point(0, 0);

        m_secondPoint.x = pointInIC.x;
        m_secondPoint.y = pointInIC.y;

        int deltax = m_secondPoint.x - m_firstPoint.x;
        int deltay = m_secondPoint.y - m_firstPoint.y;

        m_nippleLocation.move(deltax, deltay, imageWindow);

        m_firstPoint = pointInIC;
    }
}
