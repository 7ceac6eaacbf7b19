package com.torvodor.viewer.command.threed;

import com.torvodor.util.CursorManager;
import com.torvodor.viewer.command.ThreeDWindowCommandAdapter;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;

import java.awt.Cursor;
import java.io.IOException;

import javax.swing.JMenuItem;

import org.apache.log4j.Logger;

/**
 * Cini control command implementation is used to view the maximum intensity
 * projection of the 3D volume by continuous moving of the slabs from the given
 * view point.
 * <p>
 * The cini control is started or stopped by invoking the Cini Control command
 * from the right click menu of a 3D series window, which calls the
 * <code>execute</code> method.
 * 
 */
public class CiniControl extends ThreeDWindowCommandAdapter {
	/**
	 * The log4j log for this class
	 */
	private static final Logger itsLogger = Logger
			.getLogger(CiniControl.class);

	/**
	 * represents the Cursor for Cini Control which will be displayed when the
	 * user has invoked
	 */
	private static final Cursor itsCursor = CursorManager.getCustomCursor(
			"cursors/CineCursor.png", 15, 15);

	/**
	 * Default frame rate used when the cini is started.
	 */
	private static final int DEFAULT_FRAME_RATE = 5;

	/**
	 * Menu item to represent this command.
	 */
	private JMenuItem[] itsMenuItem = new JMenuItem[1];

	/**
	 * {@inheritDoc }
	 * 
	 * @return The cursor for the cini control
	 */
	@Override
	public Cursor getCursor() {
		return itsCursor;
	}

	/**
	 * Gets the CineControl menu item
	 * 
	 * @param theSource
	 *            : The source object the parameters from which could be
	 *            inferred.
	 * @return : Array containing the cini control menu item.
	 */

	@Override
	public JMenuItem[] getMenuItem(Object theSource) {
		// This is checked only when JVM assertions are enabled; otherwise a null source goes on to
		// findSeries3DWindow.
		assert theSource != null;
		AbstractSeries3DWindow aSeries3DWindow = findSeries3DWindow(theSource);
		// A new item and listener are built on every call, replacing the previous item in the
		// shared array.
		itsMenuItem[0] = new JMenuItem("CiniControl");
		itsMenuItem[0]
				.addActionListener(createActionListenerWithSource(aSeries3DWindow));
		return itsMenuItem;
	}

	/**
	 * {@inheritDoc }
	 * <p>
	 * Finds the series3dwindow from the input parameters and then runs the cini
	 * for the 3d volume depending on whether it is already running or not. If
	 * not already running , then start transformation on the source window.
	 * </p>
	 * 
	 * @param theSource
	 *            : The source object to be used for finding the source window
	 *            and run the cini.
	 */
	@Override
	public void execute(Object theSource) {
		AbstractSeries3DWindow aSeries3DWindow = findSeries3DWindow(theSource);
		if (aSeries3DWindow != null) {
			CiniController aCiniController = aSeries3DWindow
					.getCiniController();
			if (aCiniController != null) {
				// The same command toggles: it stops a running cini and starts one otherwise.
				if (aCiniController.isRunning()) {
					aCiniController.stopCini();
				} else {
					try {
						// Order matters. setToInitialOffset writes into the matrix captured here
						// and recomputes the depth bounds that setInitialPosition reads below.
						aCiniController.initializeTransformation();
						aCiniController.setToInitialOffset();
					} catch (IOException anException) {
						// The IOException is only logged; start-up continues with the depth values
						// already stored.
						itsLogger.error(
								"Error while calculating the depth value.",
								anException);
					}
					// The depth is truncated to int here, e.g. 37.8 becomes 37.
					int aMinimumVolumeDepth = (int) aCiniController
							.getMinimumVolumeDepth();
					aCiniController.setThreadMode(CiniController.ThreadMode.LOOP);
					boolean aSetInitialPosition = aCiniController
							.setInitialPosition(aMinimumVolumeDepth);
					// Thread and dialog start only when the first position is a valid
					// transformation.
					if (aSetInitialPosition) {
						aCiniController.setFrameRate(DEFAULT_FRAME_RATE);
						aCiniController.start();
					}
				}
			} else {
				itsLogger.error("Cini controller is invalid.");
			}
		}
	}
}
