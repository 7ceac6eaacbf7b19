/*
 * Shows a popup of window level choices for the first image window of a series when a
 * series-window button is pressed. The series window is looked up once, when the listener is
 * created. Its image window manager is read again on every press, so the popup reflects the
 * windows present at that moment. On a press, the menu items are built while the Synth look and
 * feel is set, the popup is taken from them, and the look and feel is reset. The popup is then
 * handed to the shared CommandMenu listener and shown below the button.
 */
package com.torvodor.viewer.command.series;

import com.torvodor.viewer.command.CommandMenu;
import com.torvodor.viewer.command.SeriesWindowCommandAdapter;
import com.torvodor.viewer.command.image.WindowLevelMenu;
import com.torvodor.viewer.container.DragAndDropWindow;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.ImageWindowManager;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;

import org.apache.log4j.Logger;

/**
 * This command shows the window level popup menu for the first image window of a series
 *
 */
public class WindowLevel extends SeriesWindowCommandAdapter
{
    /**
     * Replaced with a new menu on every press that finds an image window, so it holds only the
     * most recent one.
     */
    WindowLevelMenu itsWindowLevelMenu;
	
	private static Logger itsLogger=Logger.getLogger(WindowLevel.class);

	/**
	 * Create the listener that shows the window level popup menu
	 * 
	 */
     @Override
    public ActionListener createActionListenerWithSource(Object theSource)
    {
        final Series2DWindow aSeriesWindow = findSeriesWindow(theSource);
        // When pressed, build the window level menu and show it under the button
        return new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent theEvent)
            {
                ImageWindowManager anImageWindowManager = aSeriesWindow.getImageWindowManager();
                if(anImageWindowManager != null) {
                    DragAndDropWindow[] aWindows = anImageWindowManager.getWindows();
                    // Only the first window in the manager's order is used; if there are none, or
                    // the first is not an ImageWindow, no popup is shown and an error is logged.
                    if((aWindows.length > 0) && aWindows[0] instanceof ImageWindow) {
                        itsWindowLevelMenu = new WindowLevelMenu();
                        
                        // The Synth look and feel is active only while the menu items are created,
                        // and is reset once the popup is in hand, so components built later get
                        // the system look and feel.
                        LookAndFeelManager.setSynthLookAndFeel();
                        ImageWindow anImageWindow = (ImageWindow)aWindows[0];
                        JMenuItem[] aMenuItem = itsWindowLevelMenu.getMenuItem(anImageWindow);
                        JPopupMenu aPopupMenu = null;
                        // The variable is overwritten on each pass, so the popup shown is the
                        // first sub-element of the last menu item returned.
                        for(int aIndex = 0; aIndex < aMenuItem.length; aIndex++) {
                            MenuElement aMenuElement = aMenuItem[aIndex];
                            MenuElement [] aMenuSubElements = aMenuElement.getSubElements();
                            aPopupMenu =  (JPopupMenu)aMenuSubElements[0];
                        }
                        aPopupMenu.setFocusable(false);
                        LookAndFeelManager.resetSystemLookAndFeel();
                        // The shared CommandMenu listener is added to the default toolkit for
                        // mouse events and given this popup; what it does with them lives in
                        // CommandMenu.
                        Toolkit.getDefaultToolkit().addAWTEventListener(CommandMenu.aListener, AWTEvent.MOUSE_EVENT_MASK);
                        CommandMenu.aListener.setPopUpMenu(aPopupMenu);
                        JButton aButton = (JButton)theEvent.getSource();
                        // Placed at x 0 and y equal to the button height, so the popup's top edge
                        // sits just below the button.
                        aPopupMenu.show(aButton, 0, aButton.getHeight());
              
                    }else {
                        itsLogger.error("Invalid image window.");
                    }
                }
            }
        };
    }
}
