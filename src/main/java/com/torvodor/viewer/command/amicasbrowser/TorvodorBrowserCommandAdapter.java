package com.torvodor.viewer.command.amicasbrowser;

import com.torvodor.viewer.app.TorvodorBrowser;
import com.torvodor.viewer.command.CommandAdapter;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.event.KeyEvent;

import javax.swing.JRootPane;

/**
 * Extends Adapter for commands that act on the browser
 * and are triggered by key presses.
 */
public class TorvodorBrowserCommandAdapter extends CommandAdapter {

    /**
     * Returns a cursor for this command. The default implementation returns
     * the cursor saved with the setCursor() method.  Derived classes can
     * override this method to define dynamic cursors.
     *
     * @return Cursor
     */
    public Cursor getCursor(Object theSource) {
        // The source is ignored, so every source gets the same stored cursor.
        return getCursor();
    }

    /**
     * When a key is pressed, the command is executed on the
     * browser containing the key event source.
     *
     * @param theKeyEvent The Key Event
     */
    public void keyPressed(KeyEvent theKeyEvent) {
        // The modifiers are recorded before execute so the command sees the keys held with this
        // press.
        setModifiers(theKeyEvent.getModifiers());
        // execute receives null when the key source is not inside a browser, so subclasses must
        // handle a null source.
        execute(getTorvodorBrowser(theKeyEvent.getSource()));
    }

    /**
     * Indicates if this is a ToggleState command.
     * By default, the command does not
     */
    public boolean hasToggleState() {
        return false;
    }

    /**
     * Finds the TorvodorBrowser associated with this component and returns it.
     * @param theComponent - A component that is contained in the TorvodorBrowser
     * @return the containing TorvodorBrowser, or null if there is none
     */
    private TorvodorBrowser getTorvodorBrowser(Object theComponent) {
        TorvodorBrowser anTorvodorBrowser = null;
        // The source must be a Component, or the cast throws.
        Component theSource = (Component)theComponent;

        // The walk stops at the first JRootPane on the way up. If that pane's parent is not a
        // browser, the result is null even when a browser lies further up.
        while (theSource != null) {
            if (theSource instanceof JRootPane) {
                Container aContainer = theSource.getParent();
                if (aContainer instanceof TorvodorBrowser) {
                   anTorvodorBrowser = (TorvodorBrowser)aContainer;
                }

                theSource = null;
            } else {
                theSource = theSource.getParent();
            }
        }

        return anTorvodorBrowser;
    }
}
