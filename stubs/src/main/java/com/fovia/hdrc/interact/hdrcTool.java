// Stand-in for the 3D volume-rendering engine (its interaction helpers), which is not available here.
package com.fovia.hdrc.interact;

import com.fovia.hdrc.hdrcRenderControl;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

/** A mouse tool over a render control: the listener calls hand on to the handle methods. */
public class hdrcTool implements MouseListener, MouseMotionListener, MouseWheelListener {
    protected hdrcRenderControl m_control;

    public void handleMousePressed(MouseEvent theEvent) {
    }

    public void handleMouseReleased(MouseEvent theEvent) {
    }

    public void handleMouseDragged(MouseEvent theEvent) {
    }

    public void mousePressed(MouseEvent theEvent) {
        handleMousePressed(theEvent);
    }

    public void mouseReleased(MouseEvent theEvent) {
        handleMouseReleased(theEvent);
    }

    public void mouseDragged(MouseEvent theEvent) {
        handleMouseDragged(theEvent);
    }

    public void mouseClicked(MouseEvent theEvent) {
    }

    public void mouseEntered(MouseEvent theEvent) {
    }

    public void mouseExited(MouseEvent theEvent) {
    }

    public void mouseMoved(MouseEvent theEvent) {
    }

    public void mouseWheelMoved(MouseWheelEvent theEvent) {
    }
}
