// Stand-in for the 3D volume-rendering engine (its interaction helpers), which is not available here.
package com.fovia.hdrc.interact;

import java.awt.event.MouseEvent;

/** Turns mouse drags into view changes; the event forms hand on to the x, y forms. */
public class hdrcAdaptor {
    public void mousePressed(MouseEvent theEvent) {
        mousePressed(theEvent.getX(), theEvent.getY());
    }

    public void mouseDragged(MouseEvent theEvent) {
        mouseDragged(theEvent.getX(), theEvent.getY());
    }

    public void mouseReleased(MouseEvent theEvent) {
        mouseReleased(theEvent.getX(), theEvent.getY());
    }

    public void mousePressed(int x, int y) {
    }

    public void mouseDragged(int x, int y) {
    }

    public void mouseReleased(int x, int y) {
    }
}
