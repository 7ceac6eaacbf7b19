/*
 * Toggles auto scroll on a 2D series window: one press starts scrolling from the press point and
 * switches the window's internal mouse mode, and the next press stops it and resets the mode.
 * While it is active, mouse moves steer the scroll and are consumed, and any key or wheel event
 * handled here stops it.
 */
package com.torvodor.viewer.command.series;

import com.torvodor.util.CursorManager;
import com.torvodor.viewer.command.SeriesWindowCommandAdapter;
import com.torvodor.viewer.container.Series2DWindow;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

/**
 * Implements auto scroll functionality. 
 */
public class AutoScroll extends SeriesWindowCommandAdapter {

	Point m_initialPoint;
	
	private static final Cursor AUTO_SCROLL_CURSOR = CursorManager.getCustomCursor("cursors/AutoScrollCursorNoMove.png", 15, 15);

	@Override
	public void mousePressed(MouseEvent e, Object source) {
		super.mousePressed(e, source);
		// If the event is already consumed after the superclass call, the toggle state is left
		// unchanged.
		if(e.isConsumed())
			return;
		
		Series2DWindow seriesWindow = findSeriesWindow(source);
		
		if (!seriesWindow.isAutoScroll()) {
			seriesWindow.getAutoScrollController().initScrolling(seriesWindow, e.getPoint());
			seriesWindow.getMouseModeHandler().setInternalMouseMode("mouseModeAutoScroll", false);
		} else {
			seriesWindow.getAutoScrollController().terminateAutoScroll();
			seriesWindow.getMouseModeHandler().resetInternalMouseMode();
		}
	}
	
	@Override
	public void mouseMoved(MouseEvent e, Object source) {
		super.mouseMoved(e, source);
		if(e.isConsumed())
			return;
		
		Series2DWindow seriesWindow = findSeriesWindow(source);
		if (seriesWindow.isAutoScroll()) {
			seriesWindow.getAutoScrollController().scroll(e.getPoint());
			// Consuming the move keeps later listeners from also acting on it while scrolling.
			e.consume();
		}
	}

	
	@Override
	public void processKeyEvent(KeyEvent e) {
		// Routes to the two-argument form, using the event's own source to find the window.
		processKeyEvent(e, e.getSource());
	}

	public void processKeyEvent(KeyEvent e, Object theSource) {
		Series2DWindow seriesWindow = findSeriesWindow(theSource);
		if (seriesWindow.isAutoScroll()) {
			seriesWindow.getAutoScrollController().terminateAutoScroll();
			seriesWindow.getMouseModeHandler().resetInternalMouseMode();
		}

	}
	
	@Override
	public void mouseWheelMoved(MouseWheelEvent e, Object source) {
		// Unlike press and move, the wheel stops auto scroll without checking whether the event
		// was consumed.
		super.mouseWheelMoved(e, source);
		
		Series2DWindow seriesWindow = findSeriesWindow(source);
		if (seriesWindow.isAutoScroll()) {
			seriesWindow.getAutoScrollController().terminateAutoScroll();
			seriesWindow.getMouseModeHandler().resetInternalMouseMode();
		}
	}
	
	@Override
	public Cursor getCursor() {
		return AUTO_SCROLL_CURSOR;
	}
}
