package com.torvodor.viewer.command.threed;

import com.torvodor.util.CursorManager;

import java.awt.Cursor;

/**
 * Pan command shown with the combined zoom/pan cursor.
 */
public class PanZoomCombo extends Pan
{
	/** Cursor. */
	private static final Cursor itsCursor = CursorManager.getCustomCursor("cursors/ZoomPanCursor.png", 15, 15);

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.torvodor.viewer.command.threed.Common3DCommand#getCursor()
	 */
	@Override
	public Cursor getCursor()
	{
		// Only the cursor differs. Pressing, dragging and releasing behave exactly as in Pan.
		return itsCursor;
	}

}
