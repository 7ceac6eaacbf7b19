/*
 * Saves and restores a window's bounds through java.util.prefs, using the user node for the
 * runtime class's package. Bounds are stored as "x,y,width,height" under a key made from the
 * runtime class's simple name. saveWindowBounds writes only while the window is visible.
 * restoreSavedWindowBounds parses the stored text, passes it through WindowUtils.getValidBounds,
 * and applies the full bounds, or only the location when the saved size is below the minimum size.
 * A missing, malformed or non-numeric entry is logged and leads to no change.
 */
package com.torvodor.im.ui;

import com.torvodor.viewer.app.HeadLessWindow;
import com.torvodor.viewer.util.WindowUtils;

import java.awt.Rectangle;
import java.util.prefs.Preferences;

import org.apache.log4j.Logger;

/**
 * This class is for implementing some methods for window positon and location
 * storage.
 * 
 */
public class IMWindow extends HeadLessWindow {

	private static final long serialVersionUID = 1L;

	private Logger itsLogger = Logger.getLogger(IMWindow.class);

	/**
	 * Uses the runtime class, so each subclass gets its own key: a subclass named ChatWindow
	 * stores under "ChatWindow.Bounds".
	 */
	private final String itsBoundsPreferenceKey = getClass().getSimpleName()
			+ ".Bounds";

	protected void saveWindowBounds() {

		// A hidden window saves nothing, so the last stored bounds from a visible state are kept.
		if (isVisible()) {
			Preferences aPreferences = Preferences.userNodeForPackage(getClass());
			Rectangle aBounds = getBounds();
			if (aBounds != null) {
				aPreferences.put(itsBoundsPreferenceKey, aBounds.x + ","
						+ aBounds.y + "," + aBounds.width + "," + aBounds.height);
			}
		}

	}

	/**
	 * Sets this IMClient window to its saved bounds. If the saved size is
	 * smaller than the minimum size, only the location is restored.
	 */
	protected void restoreSavedWindowBounds() {
		Rectangle savedWindowBounds = getSavedWindowBounds();
		if (savedWindowBounds != null) {
			// The adjusted bounds are what gets applied, but the size test below uses the saved
			// values.
			Rectangle validBounds = WindowUtils.getValidBounds(
					savedWindowBounds, true);
			
				// With a minimum of 300x200, saved bounds of 250x400 fail the width check, so only
				// the location is applied.
				boolean isBiggerThanMinSize = savedWindowBounds.width >= getMinimumSize().width
						&& savedWindowBounds.height >= getMinimumSize().height;
				if (isBiggerThanMinSize) {
					setBounds(validBounds);
				} else {
					setLocation(validBounds.getLocation());
				}
		}
	}

	private Rectangle getSavedWindowBounds() {
		Preferences aPreferences = Preferences.userNodeForPackage(getClass());
		String boundInfos = aPreferences.get(itsBoundsPreferenceKey, null);
		if (boundInfos != null) {
			
				String[] prefsParts = boundInfos.split(",");
				// Exactly four parts are required: "100,50,400,300" gives Rectangle(100, 50, 400,
				// 300), while "100,50,400" is logged and gives null.
				if (prefsParts.length == 4) {
					try {
						int x = Integer.parseInt(prefsParts[0]);
						int y = Integer.parseInt(prefsParts[1]);
						int width = Integer.parseInt(prefsParts[2]);
						int height = Integer.parseInt(prefsParts[3]);

						return new Rectangle(x, y, width, height);
					} catch (NumberFormatException e) {
						itsLogger
								.error("Failed to get the saved window bounds.",
										e);
					}
				} else {
					itsLogger.info("Invalid Bound preferences.");
				}
			
		} else {
			itsLogger.info("Bounds received are null.");
		}
		return null;
	}
}
