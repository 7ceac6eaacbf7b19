package com.torvodor.viewer.command.threed;

import com.torvodor.viewer.command.ThreeDWindowCommandAdapter;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;

import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import org.apache.log4j.Logger;

/**
 * Filters mouse input while the render context of the 3D window is being updated; input is only
 * passed through when the window is found and not updating.
 *
 */
public class Common3DCommand extends ThreeDWindowCommandAdapter
{
    /**
     * Mouse events are dropped, not queued, while the render context updates or when no window is
     * found.
     */
    private static Logger itsLogger = Logger.getLogger(Common3DCommand.class);

    /**
     * Overrides before passing through in order to determine current operating state.
     */
    @Override
    public void mousePressed(MouseEvent e, Object source)
    {
        AbstractSeries3DWindow aSeries3DWindow = findSeries3DWindow(source);

        // Because dropped events are not replayed, a press can pass while its matching release is
        // dropped.
        if (aSeries3DWindow != null && !aSeries3DWindow.isRenderContextUpdating())
        {
            super.mousePressed(e, source);
        }
    }

    /**
     * Overrides before passing through in order to determine current operating state.
     */
    @Override
    public void mouseReleased(MouseEvent e, Object source)
    {
        AbstractSeries3DWindow aSeries3DWindow = findSeries3DWindow(source);

        if (aSeries3DWindow != null && !aSeries3DWindow.isRenderContextUpdating())
        {
            super.mouseReleased(e, source);
        }
    }

    /**
     * Overrides before passing through in order to determine current operating state.
     */
    @Override
    public void mouseDragged(MouseEvent e, Object source)
    {
        AbstractSeries3DWindow aSeries3DWindow = findSeries3DWindow(source);

        if (aSeries3DWindow != null && !aSeries3DWindow.isRenderContextUpdating())
        {
            super.mouseDragged(e, source);
        }
    }

    /**
     * Overrides before passing through in order to determine current operating state.
     */
    @Override
    public void mouseMoved(MouseEvent e, Object source)
    {
        AbstractSeries3DWindow aSeries3DWindow = findSeries3DWindow(source);

        if (aSeries3DWindow != null && !aSeries3DWindow.isRenderContextUpdating())
        {
            super.mouseMoved(e, source);
        }
    }

    /**
     * Overrides before passing through in order to determine current operating state.
     */
    @Override
    public void mouseWheelMoved(MouseWheelEvent e, Object source)
    {
        AbstractSeries3DWindow aSeries3DWindow = findSeries3DWindow(source);

        // Wheel events are filtered the same way, so zoom or scroll input during an update is
        // lost.
        if (aSeries3DWindow != null && !aSeries3DWindow.isRenderContextUpdating())
        {
            super.mouseWheelMoved(e, source);
        }
    }

}
