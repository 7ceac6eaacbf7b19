package com.torvodor.viewer.command.threed;

import com.torvodor.util.CursorManager;

import java.awt.Cursor;

/**
 * Window levels only the overlay image set.
 */
public class WindowLevelOverlay extends WindowLevel  {

	/** cursors */
	private static final Cursor itsLevelCursor = CursorManager.getCustomCursor("cursors/WindowLevelOverlayCursor.png", 15, 15);
	private static final Cursor itsRangeCursor = CursorManager.getCustomCursor("cursors/WindowRangeOverlayCursor.png", 15, 15);

    /**
     * Construct a generic window level command. This will window level the
     * overlay only.
     */
    public WindowLevelOverlay() {
    	// Overlay updates require a SeriesMprFusionWindow. update() skips the overlay on any other
    	// window.
    	super(WL_Operation.WL_OVERLAY, null);
    }


    /**
     * Construct a window level command for the specified window level preset.
     *
     * @param thePresetName Window Level preset.
     */
    public WindowLevelOverlay(String thePresetName) {
    	super(WL_Operation.WL_OVERLAY, thePresetName);
    }
 
    /* (non-Javadoc)
     * @see com.torvodor.viewer.command.threed.WindowLevel#getLevelCursor()
     */
    protected Cursor getLevelCursor() {
    	return itsLevelCursor;
    }
    
    /* (non-Javadoc)
     * @see com.torvodor.viewer.command.threed.WindowLevel#getRangeCursor()
     */
    protected Cursor getRangeCursor() {
    	return itsRangeCursor;
    }

}
