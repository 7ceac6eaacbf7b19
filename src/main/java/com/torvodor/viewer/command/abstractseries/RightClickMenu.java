package com.torvodor.viewer.command.abstractseries;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.command.AbstractSeriesWindowCommandAdapter;
import com.torvodor.viewer.command.CommandAdapter;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.container.MouseModeSet;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.util.MouseClickTimer;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

/**
 * Shows a right click menu, depending on which window was clicked
 */
public class RightClickMenu extends AbstractSeriesWindowCommandAdapter {
	/**
	 * Default Constructor
	 */
	public RightClickMenu() {
		// Field initializers run right after super(), so m_timerCallback is already set when it is
		// passed to the timer here.
		super();

		// Create the MouseClickTimer
		m_mouseClickTimer = new MouseClickTimer(m_timerCallback);
	}

	/**
	 * Set the mouse cursor
	 * 
	 * @return a Cursor
	 */
	public Cursor getCursor(Object theSource) {
		return null;
	}

	/**
	 * Process the mouse press event
	 * 
	 * @param e
	 *            mouse press event
	 * @param source
	 *            recipient of event
	 */
	public synchronized void mousePressed(MouseEvent e, Object source) {
	    
		super.mousePressed(e, source);

		// Since the user has clicked, check to see if they are in 3D cine or
		// auto scroll mode, and simply stop it
		AbstractSeriesWindow seriesWindow = findAbstractSeriesWindow(source);
		// While 3D cine or auto-scroll runs, a press only stops it and restores the mouse mode,
		// and no menu appears.
		if (seriesWindow instanceof AbstractSeries3DWindow) {
		    AbstractSeries3DWindow realSeriesWindow = (AbstractSeries3DWindow) seriesWindow;
		    if (realSeriesWindow.isCiniRunning()) {
				realSeriesWindow.getCiniController().stopCini();
				realSeriesWindow.getMouseModeHandler().resetInternalMouseMode();
				return;
			}
		    if (realSeriesWindow.isAutoScrollRunning()) {
		        realSeriesWindow.getAutoScrollController().stopScroll();
		        realSeriesWindow.getMouseModeHandler().resetInternalMouseMode();
		        return;
		    }
		}
		
		// See if this is an annotations-based right click, and show the annotation-specific
		// popup menu item
		AnnotationRightClickMenu arcm = new AnnotationRightClickMenu();
		// An annotation menu takes precedence; the regular menu is considered only when none was
		// shown.
		boolean bShowingMenu = arcm.populateAnnotationRightClickMenu(e, source, seriesWindow);
		
		// Based on preferences, either show the delayed or non-delayed regular context menu
		if (!bShowingMenu) {
    		// With the delay on, the timer tells single from double clicks and reports through
    		// m_timerCallback. Otherwise the menu opens on press.
    		if(m_mouseClickTimer != null && 
    				PreferenceManager.getInstance().getPreferenceAsBoolean("delayedRightClickMenu", true) ) {
    			m_mouseClickTimer.mousePressed(e, source);
    		} else {
    			doFastMousePressed(e, source);
    		}
		}
	}

	/**
	 * Process the mouse release event
	 * 
	 * @param e
	 *            mouse release event
	 * @param source
	 *            recipient of event
	 */
	public synchronized void mouseReleased(MouseEvent e, Object source) {
		
		super.mouseReleased(e, source);

		// The preference is read again on release, so the timer gets both press and release only
		// if the preference holds at both moments.
		if(m_mouseClickTimer != null && 
				PreferenceManager.getInstance().getPreferenceAsBoolean("delayedRightClickMenu", true) )
			m_mouseClickTimer.mouseReleased(e);
		
    }

	/**
	 * Mouse has been clicked, show the menu so lets fire the "mousePressed" event on the command adapter's children
	 * 
	 * Fast mouse pressed event: bypass using the mouse click timers, and just quickly execute operations. This event
	 * is used by the timers for generating their events + whenever there is no delay in the presses occurs 
	 * (according to preferences).
	 * 
	 * @param e
	 *            mouse press event
	 * @param source
	 *            recipient of event
	 */
    private synchronized void doFastMousePressed(MouseEvent e, Object source) {
        // Synchronized so a call from the timer callback does not interleave with press or release
        // handling. Nothing is shown if the window has no menu.
        AbstractSeriesWindow seriesWindow = findAbstractSeriesWindow(source);
        CommandAdapter rightClickMenu = seriesWindow.getRightClickMenu();

        if (rightClickMenu != null) {
			rightClickMenu.mousePressed(e, source);
		}
		
	}
	
	/**
	 * Reset mouse mode
	 * 
	 * @param source
	 *            recipient of event
	 */
	public void switchToActionMouseMode(Object source) {
		AbstractSeriesWindow seriesWindow = findAbstractSeriesWindow(source);
		MouseModeSet mouseModeHandler = seriesWindow.getMouseModeHandler();
		mouseModeHandler.resetToCurrentInternalMouseMode(true);
	}

	/**
	 * Check whether the mouse mode handler is in advanced mode
	 * 
	 * @param source
	 *            recipient of event
	 */
	private boolean isAdvancedMouseMode(Object source) {
		AbstractSeriesWindow seriesWindow = findAbstractSeriesWindow(source);
		MouseModeSet mouseModeHandler = seriesWindow.getMouseModeHandler();
		return mouseModeHandler.isInAdvancedMode();
	}

	// -----------------
	//
	// Timer support for detecting mouse events
	//
	// -----------------
	
	private MouseClickTimer m_mouseClickTimer;
	
	/**
	 * A double click never opens the menu: in advanced mode it returns to the action mode,
	 * otherwise it cycles the mouse mode. Other click counts are ignored.
	 */
	private MouseClickTimer.Listener m_timerCallback = new MouseClickTimer.Listener() {
		/**
		 * Call on any event
		 * 
		 * @param event
		 *            mouse event
		 * @param nType
		 *            the click type: 2 for a double click, 1 for a single click
		 * @param source
		 *            this is the recipient of the event
		 */
		public void mouseClicked(MouseEvent event, int nType, Object source) {

			// A double click switches the mouse mode; a single click shows the menu.
			if (nType == 2) {
				if (isAdvancedMouseMode(source)) {
				    switchToActionMouseMode(source);
				} else {
				    MouseModeCycle mouseCycleMode = new MouseModeCycle();
				    mouseCycleMode.execute(source);
				}
			} else if(nType == 1) {
				doFastMousePressed(event, source);
			}
		}
	};
}
