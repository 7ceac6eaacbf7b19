/*
 * Defines the keyboard-shortcut mode for 3D image review as one shared instance that extends the
 * image-review mode. Static lists name the user context it applies to, the configurable actions it
 * adds and the mouse modes it sets. Two more lists name the inherited configurable and
 * non-configurable actions it marks unsupported. getInstance builds the instance on first use
 * through the private constructor, which hands copies of those lists to the inherited init.
 */
package com.torvodor.viewer.app.keyboardshortcuts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * Package-private, so only code in this package can refer to this type by name.
 */
class KeyboardShortcut3DMode extends KeyboardShortcutImageReviewMode {
	
	// singleton instance
	private static KeyboardShortcut3DMode sInstance;
	
	// in what user contexts, this mode is applicable
	private static List<KeyboardShortcutMode.UserContext> sUserContextList = new ArrayList<UserContext>(Arrays.asList(
			UserContext.IMAGE_REVIEW));
	// list of new configurable actions introduced in this mode
	private static List<String> sIntroducedConfigurableActionsList = new ArrayList<String>(Arrays.asList(
			"THREED_CORONAL_ORIENTATION", 
			"THREED_AXIAL_ORIENTATION", 
			"THREED_SAGITTAL_ORIENTATION", 
			"THREED_ROTATE", 
			"THREED_ANTERIOR_ORIENTATION", 
			"THREED_POSTERIOR_ORIENTATION",
			"THREED_SUPERIOR_ORIENTATION", 
			"THREED_INFERIOR_ORIENTATION", 
			"THREED_RIGHT_ORIENTATION", 
			"THREED_LEFT_ORIENTATION", 
			"THREED_3D_ROTATEX", 
			"THREED_3D_ROTATEY", 
			"THREED_3D_ROTATEZ", 
			"THREED_3D_ROTATE90X", 
			"THREED_3D_ROTATE90Y", 
			"THREED_3D_ROTATE90Z", 
			"THREED_FLIP_HORIZONTAL", 
			"THREED_FLIP_VERTICAL", 
			"THREED_PAGE_START", 
			"THREED_PAGE_END", 
			"THREED_PAGE_UP", 
			"THREED_PAGE_DOWN", 
			"THREED_SET_KEY_IMAGE",
			"THREED_SET_KEY_IMAGE_WITH_DESCRIPTION",
			"THREED_SET_KEY_IMAGE_WITHOUT_DESCRIPTION",
			"THREED_MPR_SLAB_TOGGLE",
			"THREED_FUSION_REGISTRATION_TOGGLE",
			"THREED_FUSION_REGISTRATION_DELETE",
			"THREED_ADJUST_MPR_SLAB_THICKNESS_2",
			"THREED_ADJUST_MPR_SLAB_THICKNESS_1",
			"THREED_RESET_ORIGINAL_2D_DATASET"));
	// mouse modes to set in this mode
	private static List<String> sMouseModesList = new ArrayList<String>(Arrays.asList(
			"mouseModeRotate",
			"mouseMode3DRotateAxis",
			"mouseMode3DWindowLevel",
            "mouseModeBaseWindowLevel",
            "mouseModeOverlayWindowLevel",
			"mouseMode3DZoom",
			"mouseMode3DPage",
			"mouseMode3DPan",
			"mouseMode3DZoomPan",
			"mouseMode3DAutoSkim",
			"mouseMode3DAngleMeasurement",
			"mouseMode3DCobbAngleMeasurement",
			"mouseMode3DLineMeasurement",
			"mouseMode3DTextAnnotation",
			"mouseMode3DROI",
			"mouseMode3DRegionAnalysisArea",
			"mouseMode3DRegionAnalysisVolume",
			"mouseMode3DArrowAnnotation",
			"noMouseToolModeFor3D",
			"mouseModeFusionBlending",
			"mouseMode3DProbe",
			"mouseMode3DMPRSlab"));
	// list of inherited configurable actions which are unsupported in this mode
	private static List<String> sUnsupportedInheritedConfigurableActionsList = new ArrayList<String>(Arrays.asList(
			"IMAGE_INTELLIGENT_ZOOM",
			"IMAGE_ZOOM_FIT_TO_SCREEN",
			"IMAGE_FULL_RESOLUTION",
			"IMAGE_ZOOM_4",
			"IMAGE_ZOOM_MINUS_4",
			"IMAGE_SHARPEN",
			"IMAGE_FLIP_HORIZONTAL",
			"IMAGE_FLIP_VERTICAL",
			"IMAGE_ROTATE",
			"IMAGE_FLIP_RESET",
			"ASERIES_SET_MOUSE_MODE_THREEDCURSOR",
			"IMAGE_PAN_ZOOM_COMBO",
			"IMAGE_INVERT",    
			"IMAGE_INTELLIGENT_INVERT",    
			"STUDY_INVERT",    
			"APP_STUDY_LAYOUT_TOGGLE",      
			"IMAGE_WINDOW_LEFT",     
			"IMAGE_WINDOW_RIGHT",      
			"IMAGE_LEVEL_INCREASE",     
			"IMAGE_LEVEL_DECREASE",      
			"WL_PRESETS_9",
			"WL_PRESETS_x",
			"ASERIES_SET_MOUSE_MODE_LINEMEASUREMENT",
			"ASERIES_SET_MOUSE_MODE_TEXT",
			"ASERIES_SET_MOUSE_MODE_PROBE",
			"ASERIES_SET_MOUSE_MODE_POINTERTEXT",
			"ASERIES_SET_MOUSE_MODE_ANGLEMEASUREMENT",
			"ASERIES_SET_MOUSE_MODE_COBBANGLE",
			"ASERIES_SET_MOUSE_MODE_ROI",
			"DELETE_LAST_CREATED_SPINELABEL",
			"APP_CADSR_VISIBILITY_TOGGLE",
			"IMAGE_ZOOM_SYNCHORINZED_QUADRANT",
			"THREED_DISPLAY_IN_PLACE_MIP_WINDOW",
			"THREED_DISPLAY_IN_PLACE_SPINNING_MIP_WINDOW",
			"THREED_DISPLAY_IN_PLACE_MPR_WINDOW",
			"SERIES_CINE",
			"ASERIES_PAGE_M1",
			"ASERIES_PAGE_P1",
			"ADVANCE_SERIES_PREVIOUS",
			"ADVANCE_SERIES_NEXT",
			"ASERIES_PAGE_DOWN",
			"ASERIES_PAGE_UP",
			"ASERIES_PAGE_FIRST",
			"ASERIES_PAGE_LAST",			
			"STUDY_LOAD_NEXT_SERIES_SET",
			"IMAGE_SET_KEY_IMAGE", 
			"SERIES_GROUP_WINDOW", 
			"STUDY_GROUP_ALL_WINDOWS", 
			"SERIES_GLOBAL_STACK_WINDOW", 
			"IMAGE_CLIPBOARD_HANDLER_FULL", 
			"IMAGE_CLIPBOARD_HANDLER_SCREEN", 
			"IMAGE_PRINT", 
			"SERIES_CLONE_WINDOW",
			"ASERIES_SET_MOUSE_MODE_MAGNIFY",
			"IMAGE_SAVE_SERIES",
			"IMAGE_DUAL_LINK_MAGNIFY_GLASS_TOOL",
			"ASERIES_SET_MOUSE_MODE_BINOCULAR",
			"ASERIES_SET_MOUSE_MODE_HOTLIGHT",
			"IMAGE_SELECT",
			"IMAGE_SELECT_SERIES",
			"IMAGE_DUAL_LINK_MAGNIFY_GLASS_TOGGLE",
			"THREED_RESET_ORIGINAL_2D_DATASET",
			"IMAGE_HOTLIGHT_TOOL",
			"SCROLL_MG_PRIORS",
			"CADSRT6000OVERLAY",
			"MAMMO_3D_2D_TOGGLE"));
	// list of inherited non-configurable actions which are unsupported in this mode
	private static List<String> sUnsupportedInheritedNonConfigurableActionsList = new ArrayList<String>(Arrays.asList(
			"STUDY_SERIES_LAYOUT_3x4",
			"STUDY_SERIES_LAYOUT_1x1",
			"STUDY_SERIES_LAYOUT_1x2_HK",
			"STUDY_SERIES_LAYOUT_1x3",
			"STUDY_SERIES_LAYOUT_2x2",
			"STUDY_SERIES_LAYOUT_2x3",
			"STUDY_SERIES_LAYOUT_2x4",
			"STUDY_SERIES_LAYOUT_3x3",
			"SERIES_STOP_CINE"));
	
	/**
	 * Passed to init as this mode's display prefix. It is static and not final, so a class in this
	 * package or a subclass can change it, and the value it holds at the first getInstance call is
	 * what init receives.
	 */
	protected static String sDisplayPrefix = "3D";
	
	/**
	 * @return singleton instance
	 */
	public static KeyboardShortcut3DMode getInstance() {
		// The first call builds and initializes the instance, and every later call returns that
		// same object without calling init again.
		if (sInstance == null) {
			sInstance = new KeyboardShortcut3DMode(sDisplayPrefix);
		}
		return sInstance;
	}

	/**
	 * constructor
	 */
	protected KeyboardShortcut3DMode() {
		// Performs no setup and never calls init, so this class applies none of its static lists
		// to an instance created through this constructor.
		;
	}
	
	/**
	 * constructor
	 * @param theDisplayPrefix
	 */
	private KeyboardShortcut3DMode(String theDisplayPrefix) {
		// Each static list is copied into a new Vector, so init gets its own collections and the
		// static lists are never handed over directly. The fourth argument is null. The
		// theDisplayPrefix parameter is not read, because the static sDisplayPrefix is passed
		// instead, so changing the argument has no effect.
		init(new Vector<UserContext>(sUserContextList),
			sDisplayPrefix,
			new Vector<String>(sIntroducedConfigurableActionsList), 
			null,
			new Vector<String>(sUnsupportedInheritedConfigurableActionsList),
			new Vector<String>(sUnsupportedInheritedNonConfigurableActionsList),
			new Vector<String>(sMouseModesList));
	}
	

}
