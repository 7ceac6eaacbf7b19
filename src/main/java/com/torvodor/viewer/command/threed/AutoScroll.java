package com.torvodor.viewer.command.threed;

import com.torvodor.util.CursorManager;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.images.LoadImages;

import java.awt.Cursor;
import java.awt.Image;
import java.awt.event.MouseEvent;

/**
 * Handles mouse input during Auto Scroll.
 */
public class AutoScroll extends Common3DCommand {
	/**
	 * <code>AUTO_SCROLL_CURSOR_NOMOVE_IMAGE</code> is an image of a scroll symbol the shows that movement is
	 * possible both up and down from its center position. It is used to start the scrolling.
	 */
	private static final Image AUTO_SCROLL_CURSOR_NOMOVE_IMAGE = LoadImages
			.getImage("cursors/AutoScrollCursorNoMove.png").getImage();

	/**
	 * <code>AUTO_SCROLL_CURSOR_NOMOVE</code> is the cursor that is used for Auto Scroll.
	 */
	private static final Cursor AUTO_SCROLL_CURSOR_NOMOVE = CursorManager.getCustomCursor(
			"cursors/AutoScrollCursorNoMove.png", 0, 0);

	/**
	 * <code>AUTO_SCROLL_CURSOR_UP</code> is the cursor that is used for Auto Scroll moving upward, away from
	 * its center position.
	 */
	private static final Cursor AUTO_SCROLL_CURSOR_UP = CursorManager.getCustomCursor("cursors/AutoScrollCursorUp.png",
			0, 0);

	/**
	 * <code>AUTO_SCROLL_CURSOR_DOWN</code> is the cursor that is used for Auto Scroll moving downward, away from
	 * its center position.
	 */
	private static final Cursor AUTO_SCROLL_CURSOR_DOWN = CursorManager.getCustomCursor(
			"cursors/AutoScrollCursorDown.png", 0, 0);

	/**
	 * <code>AUTO_SCROLL_TOLERANCE</code> is a number of pixels of movement up and down from the center
	 * position.
	 */
	private static final int AUTO_SCROLL_TOLERANCE = 4;

	/**
	 * <code>itsStartY</code> is the y value of the location where Auto Scroll is first called. Vertical mouse
	 * movements will be measured with respect to this location.
	 */
	private int itsStartY;

	/**
	 * <code>itsAutoScrollController </code> is the auxiliary class that handles frame scrolling.
	 */
	private volatile AutoScrollController itsAutoScrollController;

	/**
	 * null = use AUTO_SCROLL_CURSOR_NOMOVE not null = use itsCursor
	 */
	private Cursor itsCursor;

	/**
	 * Gives a cursor for Auto Scroll.
	 * 
	 * @return Returns the Auto Scroll cursor. The cursor changes as the mouse moves up and down, away from the
	 *         center point.
	 */
	@Override
	public Cursor getCursor() {
		// Null until the first press or move sets a cursor, so the no-move cursor shows by
		// default.
		if (itsCursor != null) {
			return itsCursor;
		}
		return AUTO_SCROLL_CURSOR_NOMOVE;
	}

	/**
	 * Starts scrolling, or stops scrolling if it is already running.
	 * 
	 * @param theEvent
	 *            The mouse event that occurred.
	 * @param theSource
	 *            The window in which it occurred.
	 */
	@Override
	public void mousePressed(MouseEvent theEvent, Object theSource) {
		super.mousePressed(theEvent, theSource);
		// Assertions run only when enabled in the JVM.
		assert theSource != null;
		AbstractSeries3DWindow aSeries3DWindow = findSeries3DWindow(theSource);
		assert aSeries3DWindow != null;
		// Fetched before the consumed check, so mouseMoved has a controller even when the press
		// was consumed.
		itsAutoScrollController = aSeries3DWindow.getAutoScrollController();
		if (theEvent.isConsumed()) {
			return;
		}
		// A press toggles scrolling: the first starts it and the next stops it.
		if (aSeries3DWindow.isAutoScrollRunning()) {
			itsAutoScrollController.stopScroll();
			itsCursor = AUTO_SCROLL_CURSOR_NOMOVE;
		} else {
			itsAutoScrollController.startScroll(AUTO_SCROLL_CURSOR_NOMOVE_IMAGE, theEvent.getPoint());
			// Speed is measured from this Y, the point where scrolling started.
			itsStartY = theEvent.getY();
		}
	}

	/**
	 * Handles scroll commands when auto scrolling. When the mouse moves up or down, the scrolling speed is
	 * determined by distance from the center point.
	 * 
	 * @param theEvent
	 *            The mouse event that occurred.
	 * @param theSource
	 *            The window in which it occurred.
	 */
	@Override
	public void mouseMoved(MouseEvent theEvent, Object theSource) {
		super.mouseMoved(theEvent, theSource);
		AbstractSeries3DWindow aSeries3DWindow = findSeries3DWindow(theSource);
		assert aSeries3DWindow != null;
		if (aSeries3DWindow.isAutoScrollRunning()) {
			if (theEvent.isConsumed()) {
				return;
			}
			// Half-height of the dead zone is the image height minus 20. For example, a 40-pixel
			// image gives 20.
			int aCursorHeight = AUTO_SCROLL_CURSOR_NOMOVE_IMAGE.getHeight(null) - 20;
			int aDelta = theEvent.getPoint().y - itsStartY;
			aDelta = getScrollSpeed(aCursorHeight, aDelta);
			itsAutoScrollController.setSpeed(aDelta);
			// Consumed so other handlers of this move do not act on it.
			theEvent.consume();
		}
	}

	/**
	 * Determines the auto scrolling speed from the position of the mouse, and sets the corresponding cursor.
	 * This method also sets the value of itsCursor.
	 * 
	 * @param theCursorHeight
	 *            The height of the image AUTO_SCROLL_CURSOR_NOMOVE_IMAGE, less a margin.
	 * @param theDelta
	 *            The actual delta (difference between itsStartY and the point at which the move is detected.
	 * @return the delta used by itsAutoScrollController to actually do the scrolling.
	 */
	private int getScrollSpeed(int theCursorHeight, int theDelta) {
		// Below the dead zone the speed is negative and grows with the excess past the zone: 0 to
		// 9 divided by 4, 10 to 19 by 8, 20 or more by 16. With height 20, a delta of 35 gives an
		// excess of 15 and a speed of -1. Excesses under 4 give 0.
		if (theDelta >= theCursorHeight) {
			itsCursor = AUTO_SCROLL_CURSOR_DOWN;
			theDelta -= theCursorHeight;
			theDelta = (theDelta < 10) ? -(theDelta / 4) : (theDelta < 20) ? -(theDelta / 8) : -(theDelta / 16);
		} else if (theDelta <= -theCursorHeight) {
			itsCursor = AUTO_SCROLL_CURSOR_UP;
			// Above the dead zone the speed is positive. With height 20, a delta of -35 becomes
			// -16 and the speed is -(-16/8) = 2. A delta of -20 becomes -1 and gives 0.
			theDelta += theCursorHeight - 1;
			theDelta = (theDelta > -10) ? -(theDelta / 4) : (theDelta > -20) ? -(theDelta / 8) : -(theDelta / 16);
		} else if (theDelta < theCursorHeight && theDelta > -theCursorHeight) {
			// Inside the dead zone the speed is 0 and the no-move cursor is shown.
			itsCursor = AUTO_SCROLL_CURSOR_NOMOVE;
			theDelta = 0;
		}
		return theDelta;
	}

}//end class AutoScroll
