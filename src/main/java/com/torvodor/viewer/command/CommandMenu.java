/*
 * Shows a right-click popup menu built from a stored Menu, either on a mouse press or through an
 * explicit call for annotations. Each popup is built under the Synth look and feel, and a listener
 * on the popup switches back to the system look and feel when the popup is hidden. One static AWT
 * listener, shared by all instances, is registered on the toolkit each time a popup is shown. It
 * hides the current popup on the next mouse press outside menu elements and then unregisters
 * itself.
 */
package com.torvodor.viewer.command;

import com.torvodor.viewer.container.Menu;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.apache.log4j.Logger;

public class CommandMenu extends CommandAdapter {
    
    private static final Logger itsLogger = Logger.getLogger(CommandMenu.class);

    /**
     * Menu that every popup is built from; only the Menu constructor sets it.
     */
    private Menu itsMenu;
    
    public CommandMenu(Menu theMenu) {
        itsMenu = theMenu;
    }
    
    /**
     * Only logs a warning; itsMenu stays null.
     */
    public CommandMenu(String[] oldMenu) {
        itsLogger.warn("Should not be called");
    }
    
    public Cursor getCursor(Object source) {
        return getCursor();
    }

    /**
     * Creates and inserts a popup menu when the input mouse button is pressed.
     * 
     * @param e a MouseEvent object corresponding to an input mouse event
     * @param source the source
     */
    public synchronized void mousePressed(MouseEvent e, Object source) {
        // The inherited handler does nothing by default; the popup opens on press, not on release.
        super.mousePressed(e, source);
        doFastMousePressed(e, source);
    }

    /** @inheritDoc */    
   public synchronized void mouseReleased(MouseEvent e, Object source) {
          super.mouseReleased(e, source);
    }
    
    /**
     * Creates and displays popup menu options associated with an input mouse event.  
     * @param theMouseEvent a corresponding  mouse event
     * @param theSource the source object
     */
    public synchronized void showAnnotationRightClickMenu(MouseEvent theMouseEvent, Object theSource) {
        // The look and feel is switched before the menu components are created so that they pick
        // up Synth styling.
        LookAndFeelManager.setSynthLookAndFeel();
    
        boolean useStandardMenu = true;
            // Passes useStandardMenu as true, which the mouse-press path does not, and the popup
            // is shown at the click point without any offset.
            JPopupMenu rightClickPopupMenu = new MenuCommandAdapter(itsMenu, theSource, useStandardMenu).getMenu();
        
            rightClickPopupMenu.addPopupMenuListener(new PopupMenuListener() {

            public void popupMenuCanceled(PopupMenuEvent e) {
            }

            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                // Hiding the popup, whether through a chosen item or through the outside-press
                // listener, restores the system look and feel.
                LookAndFeelManager.resetSystemLookAndFeel();
            }

            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            }
            
        });        
        
        
            // Registering for mouse events across the whole application lets the shared listener
            // see presses that land outside the popup.
            Toolkit.getDefaultToolkit().addAWTEventListener(aListener, AWTEvent.MOUSE_EVENT_MASK);
        aListener.setPopUpMenu(rightClickPopupMenu);        
        rightClickPopupMenu.show(theMouseEvent.getComponent(), theMouseEvent.getX(), theMouseEvent.getY());   
        }
    
    /**
      * Creates and displays popup menu options associated with an input mouse event.  
     * @param e a MouseEvent object corresponding to an input mouse event
     * @param source the source
     */
    private synchronized void doFastMousePressed(MouseEvent e, Object source) {
        LookAndFeelManager.setSynthLookAndFeel();
        
            JPopupMenu rightClickPopupMenu = new MenuCommandAdapter(itsMenu, source).getMenu();

            rightClickPopupMenu.addPopupMenuListener(new PopupMenuListener() {

                public void popupMenuCanceled(PopupMenuEvent e) {
                }

                public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                    LookAndFeelManager.resetSystemLookAndFeel();
                }

                public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                }
            });
            
            
            Toolkit.getDefaultToolkit().addAWTEventListener(aListener, AWTEvent.MOUSE_EVENT_MASK);
            aListener.setPopUpMenu(rightClickPopupMenu);        


            // A wrapped-icon popup is centred on the click in both directions; any other popup is
            // centred horizontally with its top at the click. For a 200 by 120 popup clicked at
            // (300, 400), the wrapped one opens at (200, 340) and the other at (200, 400).
            if (rightClickPopupMenu instanceof CustomIconWrapPopupMenu)
            {
                rightClickPopupMenu.show(e.getComponent(), e.getX() - (rightClickPopupMenu.getPreferredSize().width/2), e.getY() - (rightClickPopupMenu.getPreferredSize().height/2));

            }
            else
            {
                rightClickPopupMenu.show(e.getComponent(), e.getX() - (rightClickPopupMenu.getPreferredSize().width/2), e.getY() );
            }
    }
    
    /**
     * Shared by every CommandMenu, so showing a new popup replaces whichever popup the listener
     * was tracking.
     */
    public static final MyAWTEventListener aListener = new MyAWTEventListener();
    
    /** {@inheritDoc} */
    public boolean hasToggleState() {
        return false;
    }
    
    /**
     * Hides the current popup menu when the mouse is pressed outside of it.
     */
    public static class MyAWTEventListener implements AWTEventListener {
            
            /**
             * Popup to hide on an outside press; once it is hidden this is null, and the listener
             * then ignores further events.
             */
            JPopupMenu itsPopUpMenu = null;
            
            public void setPopUpMenu(JPopupMenu thePopUpMenu) {
                itsPopUpMenu = thePopUpMenu;
            }
            
            /** {@inheritDoc} */
            public void eventDispatched(AWTEvent theEvent) {
                               
                // Only presses count, and presses whose source is the popup itself are ignored.
                if ((theEvent.getSource() != itsPopUpMenu) && (theEvent.getID() == MouseEvent.MOUSE_PRESSED) && (itsPopUpMenu != null) ) {
                    
                    Object aSource = theEvent.getSource();

    
                    // Menu items and submenus are MenuElements, so pressing them leaves the popup
                    // open for the selection; sources that are not components are ignored.
                    if (aSource instanceof Component && !(aSource instanceof MenuElement)) {
                    
                        itsPopUpMenu.setVisible(false);
                        itsPopUpMenu = null;
                        // Unregistering after hiding keeps the listener idle until the next popup
                        // registers it again.
                        Toolkit.getDefaultToolkit().removeAWTEventListener(this);
                    }
                } 
            }
        };
}
