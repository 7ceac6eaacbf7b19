package com.torvodor.viewer.command.threed;

import com.torvodor.util.CursorManager;

import java.awt.Cursor;

/**
 * Window levels only the base image set. Presets and drags leave the overlay untouched.
 */
public class WindowLevelBase extends WindowLevel {

	/** cursors */
	private static final Cursor itsLevelCursor = CursorManager.getCustomCursor("cursors/WindowLevelBaseCursor.png", 15, 15);
	/**
	 * Own cursors, picked up through the getLevelCursor and getRangeCursor overrides.
	 */
	private static final Cursor itsRangeCursor = CursorManager.getCustomCursor("cursors/WindowRangeBaseCursor.png", 15, 15);
	
    /**
     * Construct a generic window level command. This will window level the
     * base only.
     */
    public WindowLevelBase() {
    	super(WL_Operation.WL_BASE, null);
    	
    }


    /**
     * Construct a window level command for the specified window level preset.
     *
     * @param thePresetName Window Level preset.
     */
    public WindowLevelBase(String thePresetName) {
    	super(WL_Operation.WL_BASE, thePresetName);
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
