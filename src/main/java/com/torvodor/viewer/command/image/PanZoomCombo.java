package com.torvodor.viewer.command.image;

import com.torvodor.util.CursorManager;
import com.torvodor.viewer.container.MouseModeSet;

import java.awt.Cursor;
import java.awt.event.KeyEvent;

import org.apache.log4j.Logger;

/**
 * PanZoomCombo is a command uses Pan to pan the image and also sets the cursor to a combination of pan and zoom
 *
 */
public class PanZoomCombo extends Pan {
	
	/**
	 * Device-independent logging of class-level and other infrequently occurring events
	 */
	private static Logger m_logger = Logger.getLogger(PanZoomCombo.class);

	public PanZoomCombo() {
		super();
	}
	public PanZoomCombo(String mode, int amount) {
		super(mode, amount);
	}
	public PanZoomCombo(int amount) {
		super(amount);
	}

	private static final Cursor itsCursor = CursorManager.getCustomCursor("cursors/ZoomPanCursor.png", 15, 15);
	
	public Cursor getCursor () {
		return itsCursor;
	}
	
	/**
	 * Any key press switches the series window's mouse handler to the combined zoom/pan mode. The
	 * key itself is not inspected.
	 */
	@Override
	public void keyPressed(KeyEvent theEvent) {
		m_logger.info("keyPressed: setting zoom/pan cursor mouse mode");
        MouseModeSet aToolManager = findImageWindow(theEvent.getSource()).getSeriesWindow().getMouseModeHandler();
		aToolManager.setInternalMouseMode("mouseModeZoomPan", true);
	}
}
