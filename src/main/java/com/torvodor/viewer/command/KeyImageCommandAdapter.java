package com.torvodor.viewer.command;

import com.torvodor.viewer.container.KeyImageWindow;
import com.torvodor.viewer.container.SeriesKeyImageWindow;
import com.torvodor.viewer.render.RenderWindow;

import java.awt.Cursor;
import java.awt.event.KeyEvent;

import org.apache.log4j.Logger;

public class KeyImageCommandAdapter extends CommandAdapter {

    /**
     * Logger for this class
     */
    private static final Logger m_logger =
        Logger.getLogger(KeyImageCommandAdapter.class);

    /**
     * Finds the KeyImageWindow to work with for the given source window.
     *
     * @param sourceWindow container of source
     */
    protected KeyImageWindow findKeyImageWindow(Object sourceWindow) {
        // Each branch casts to KeyImageWindow, so a render window's owner or a series' first image
        // window must be a key image window. Unknown types give null with a warning.
        KeyImageWindow theWindow = null;
        /*
         * Based upon the type of the sourceWindow, chain to the proper ImageWindow object.
         */
        if (sourceWindow instanceof RenderWindow) {
            theWindow = (KeyImageWindow)((RenderWindow)sourceWindow).getOwner();
        } else if (sourceWindow instanceof KeyImageWindow) {
            theWindow = (KeyImageWindow)sourceWindow;
        } else if (sourceWindow instanceof SeriesKeyImageWindow) {
            theWindow = (KeyImageWindow)((SeriesKeyImageWindow)sourceWindow).getFirstImageWindow();
        } else {
            m_logger.warn("findKeyImageWindow: invalid window type: " + (sourceWindow != null ? sourceWindow.toString() : "null"));
        }
        return theWindow;
    }

    /**
     * Get the mouse cursor that should be set when the command is active.
     */
    @Override
    public Cursor getCursor(Object source) {
        return getCursor();
    }

    /**
     * Perform the command associated with this instrument.  See base class
     * for details.
     */
    @Override
    public void keyPressed(KeyEvent e) {
        // execute is called even when no window was found, and then receives null.
        setModifiers(e.getModifiers());
        execute(findKeyImageWindow(e.getSource()));
    }

    /**
     * Return true if this instrument has a toggle on/off state
     */
    @Override
    public boolean hasToggleState() {
        return false;
    }

}
