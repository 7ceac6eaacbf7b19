package com.torvodor.viewer.app.keyboardshortcuts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * Singleton keyboard shortcut mode for cine playback during image review. It adds cine control
 * actions and drops inherited paging, annotation and magnify actions.
 */
class KeyboardShortcutCineMode extends KeyboardShortcutImageReviewMode {
	
	// singleton instance
	private static KeyboardShortcutCineMode sInstance;
	
	// in what user contexts, this mode is applicable
	private static List<KeyboardShortcutMode.UserContext> sUserContextList = new ArrayList<UserContext>(Arrays.asList(
			UserContext.IMAGE_REVIEW));
	// list of new configurable actions introduced in this mode
	private static List<String> sIntroducedConfigurableActionsList = new ArrayList<String>(Arrays.asList(
			"SERIES_CINE_CYCLE_BACK", 
			"SERIES_CINE_CYCLE_FORWARD", 
			"SERIES_CINE_ADVANCE_SERIES_NEXT", 
			"SERIES_CINE_ADVANCE_SERIES_PREVIOUS", 
			"SERIES_CINE_FASTER",
			"SERIES_CINE_SLOWER", 
			"SERIES_CINE_TOGGLE_BOUNCE_LOOP"));
	// list of inherited configurable actions which are unsupported in this mode
	private static List<String> sUnsupportedInheritedConfigurableActionsList = new ArrayList<String>(Arrays.asList(
			"ANNOTATION_EDIT_FORWARDER",
			"APP_ANNOTATION_VISIBILITY_TOGGLE",
			"ANNOTATION_DELETE_SELECTED_FORWARDER",
			"ASERIES_PAGE_M1",
			"ASERIES_PAGE_P1",
			"ADVANCE_SERIES_PREVIOUS",
			"ADVANCE_SERIES_NEXT",
			"ASERIES_PAGE_DOWN",
			"ASERIES_PAGE_UP",
			"ASERIES_PAGE_UP_KEY",
			"IMAGE_DUAL_LINK_MAGNIFY_GLASS_TOOL",
			"ASERIES_SET_MOUSE_MODE_BINOCULAR",
			"ASERIES_SET_MOUSE_MODE_HOTLIGHT"));
	// mouse modes to set in this mode
	private static List<String> sMouseModesList = new ArrayList<String>(Arrays.asList(
			"mouseModeCine"));
	/**
	 * Private here, while the 3D mode's prefix field is protected.
	 */
	private static String sDisplayPrefix = "Cine";
	
	/**
	 * @return singleton instance
	 */
	public static KeyboardShortcutCineMode getInstance() {
		// Built on the first call and reused afterwards.
		if (sInstance == null) {
			sInstance = new KeyboardShortcutCineMode(sDisplayPrefix);
		}
		return sInstance;
	}

	/**
	 * constructor
	 */
	protected KeyboardShortcutCineMode() {
		// Does not call init, so the lists below are not applied.
		;
	}
	
	/**
	 * constructor
	 * @param theDisplayPrefix
	 */
	private KeyboardShortcutCineMode(String theDisplayPrefix) {
		// Null is passed where the 3D mode passes its unsupported non-configurable list.
		init(new Vector<UserContext>(sUserContextList),
			sDisplayPrefix,
			new Vector<String>(sIntroducedConfigurableActionsList),
			null,
			new Vector<String>(sUnsupportedInheritedConfigurableActionsList),
			null,
			new Vector<String>(sMouseModesList));
	}
}
