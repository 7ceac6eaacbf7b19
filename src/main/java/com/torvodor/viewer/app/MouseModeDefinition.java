/*
 * Builds, when the class loads, a fixed table of named mouse modes. Each mode maps mouse gestures
 * to command name strings: left click plain, with shift, ctrl or alt, and double-clicked, plus
 * right click, middle or wheel press, both buttons, wheel, meta-wheel, and for two modes the thumb
 * buttons. The static block fills the table and then lists every mode whose middle-press command
 * is SERIES_AUTO_SCROLL, leaving out the auto-scroll mode itself. It then reads the skim
 * preference. getMouseModeDefinition hands out the shared instances from the table, and
 * updateMouseModeDefinition switches the middle-press command of the listed modes between
 * SERIES_SKIM_PAGE and SERIES_AUTO_SCROLL, remembering the last choice in isSkimmingPreferred. The
 * instances are shared and have public setters, so a change made through a returned definition is
 * seen by every later lookup of that mode.
 */
package com.torvodor.viewer.app;

import com.torvodor.preferences.PreferenceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One set of gesture-to-command names. The constructors are private and are only called from the
 * static block, so callers get instances through getMouseModeDefinition.
 */
public class MouseModeDefinition {

	// ////////////////////////////////////////////////////////////
	// Mouse Modes
	//
	// Each mode maps the mouse actions (left, shift-left, ctrl-left,
	// alt-left, right, left-right, double-click, wheel, meta-wheel,
	// middle/wheel pressed and thumb buttons) to command names.
	//
	// ////////////////////////////////////////////////////////////

	/** mouse modes */
	public static final String KEY_IMAGE_MOUSE_MODE = "mouseModeKeyImage";
	/**
	 * These strings are the keys of itsDefinitions. A lookup with a string that was not used as a
	 * key in the static block returns null.
	 */
	public static final String WINDOW_LEVEL_MOUSE_MODE = "mouseModeWindowLevel";
	public static final String ROTATE_MOUSE_MODE = "mouseModeRotate";
	public static final String ZOOM_PAN_MOUSE_MODE = "mouseModeZoomPan";
	public static final String THREE_IN_ONE_MOUSE_MODE = "mouseModeThreeInOne";
	public static final String HORIZONTAL_PLUMB_LINE_MOUSE_MODE = "mouseModeHorizontalPlumbLine";
	public static final String VERTICAL_PLUMB_LINE_MOUSE_MODE = "mouseModeVerticalPlumbLine";
	public static final String TRANSICIAL_MOUSE_MODE = "mouseModeTransischial";
	public static final String JOINT_LINE_MOUSE_MODE = "mouseModeJointLine";
	public static final String PAGE_MOUSE_MODE = "mouseModePage";
	public static final String ZOOM_MOUSE_MODE = "mouseModeZoom";
	public static final String PAN_MOUSE_MODE = "mouseModePan";
	public static final String LINE_MEASUREMENT_MOUSE_MODE = "mouseModeLineMeasurement";
	public static final String ANGLE_MEASUREMENT_MOUSE_MODE = "mouseModeAngleMeasurement";
	public static final String MAGNIFY_MOUSE_MODE = "mouseModeMagnify";
	public static final String DUAL_LINK_MAGNIFY_GLASS_MOUSE_MODE = "mouseModeDualLinkMagnifyGlass";
	public static final String MASK_TOOL_MOUSE_MODE = "mouseModeMaskTool";
	public static final String FREE_TEXT_MOUSE_MODE = "mouseModeBurnt-InText";
	public static final String BINOCULAR_MOUSE_MODE = "mouseModeBinocular";
	public static final String HOTLIGHT_MOUSE_MODE = "mouseModeHotlight";
	public static final String PROBE_MOUSE_MODE = "mouseModeProbe";
	public static final String THREED_CURSOR_MOUSE_MODE = "mouseMode3DCursor";
	public static final String COBB_ANGLE_MOUSE_MODE = "mouseModeCobbAngle";
	public static final String CALIBRATE_MOUSE_MODE = "mouseModeCalibrate";
	public static final String TEXT_MOUSE_MODE = "mouseModeText";
	public static final String POINTER_TEXT_MOUSE_MODE = "mouseModePointerText";
	public static final String ROI_MOUSE_MODE = "mouseModeROI";
	public static final String CIRCLE_MEASUREMENT_MOUSE_MODE = "mouseModeCircleMeasurement";
	public static final String CIRCLE_MOUSE_MODE = "mouseModeCircle";
	public static final String ROIWINDOWLEVEL_MOUSE_MODE = "mouseModeROIWindowLevel";
	public static final String INVERT_MOUSE_MODE = "mouseModeInvert";
	public static final String SPINE_LABEL_MOUSE_MODE = "mouseModeSpineLabel";

	public static final String CINE_MOUSE_MODE = "mouseModeCine";
	public static final String AUTO_SCROLLING_MOUSE_MODE = "mouseModeAutoScroll";
	public static final String SKIMMING_MOUSE_MODE = "mouseModeSkimming";
	public static final String REGION_ANALYSIS_VOLUME_MOUSE_MODE = "mouseModeRegionAnalysisVolume";
	public static final String REGION_ANALYSIS_AREA_MOUSE_MODE = "mouseModeRegionAnalysisArea";

	public static final String THREED_WINDOW_LEVEL_MOUSE_MODE = "mouseMode3DWindowLevel";
	public static final String THREED_ROTATE_MOUSE_MODE = "mouseMode3DRotate";
	public static final String THREED_ROTATE_AXIS_MOUSE_MODE = "mouseMode3DRotateAxis";

	public static final String THREED_MPR_SLAB_MOUSE_MODE = "mouseMode3DMPRSlab";

	public static final String THREED_PAGE_MOUSE_MODE = "mouseMode3DPage";
	public static final String THREED_ZOOM_PAN_MOUSE_MODE = "mouseMode3DZoomPan";
	public static final String THREED_LINE_MEASUREMENT_MOUSE_MODE = "mouseMode3DLineMeasurement";
	public static final String THREED_ANGLE_MEASUREMENT_MOUSE_MODE = "mouseMode3DAngleMeasurement";
	public static final String THREED_COBB_ANGLE_MEASUREMENT_MOUSE_MODE = "mouseMode3DCobbAngleMeasurement";
	public static final String THREED_ROI_MEASUREMENT_MOUSE_MODE = "mouseMode3DROI";
	public static final String THREED_TEXT_ANNOTATION_MOUSE_MODE = "mouseMode3DTextAnnotation";
	public static final String THREED_POINTER_TEXT_ANNOTATION_MOUSE_MODE = "mouseMode3DArrowAnnotation";
	public static final String THREED_PROBE_MEASUREMENT_MOUSE_MODE = "mouseMode3DProbe";
	public static final String THREED_PAN_MOUSE_MODE = "mouseMode3DPan";
	public static final String THREED_ZOOM_MOUSE_MODE = "mouseMode3DZoom";
	public static final String THREED_AUTO_SCROLL_MOUSE_MODE = "mouseMode3DAutoScroll";
	public static final String THREED_AUTO_SKIM_MOUSE_MODE = "mouseMode3DAutoSkim";

	public static final String THREED_FUSION_BLENDING_MOUSE_MODE = "mouseModeFusionBlending";
	public static final String THREED_BASE_WINDOW_LEVEL_MOUSE_MODE = "mouseModeBaseWindowLevel";
	public static final String THREED_OVERLAY_WINDOW_LEVEL_MOUSE_MODE = "mouseModeOverlayWindowLevel";

	public static final String THREED_REGION_ANALYSIS_VOLUME_MOUSE_MODE = "mouseMode3DRegionAnalysisVolume";
	public static final String THREED_REGION_ANALYSIS_AREA_MOUSE_MODE = "mouseMode3DRegionAnalysisArea";
	public static final String EDIT_BREAST_LANDMARKS_MOUSE_MODE = "mouseModeEditBreastLandmarks";
	
	// The two no mouse tool modes, for 2D and 3D.
	public static final String NO_MOUSE_TOOL_MODE_2D = "noMouseToolModeFor2D";
	/**
	 * These two are the only entries built with the fifteen-argument constructor, so they are the
	 * only ones with preRight and thumb-button commands.
	 */
	public static final String NO_MOUSE_TOOL_MODE_3D = "noMouseToolModeFor3D";
	
	
	// the following is definition of group names
	public static final String GROUP_WINDOW_LEVEL = "WindowLevel";
	/**
	 * Most entries pass string literals equal to these constants, for example "WindowLevel",
	 * rather than the constants themselves. Changing a constant's value therefore does not change
	 * those entries. Only GROUP_EDIT_BREAST_LANDMARKS and GROUP_NO_MOUSE_TOOL are passed by
	 * reference.
	 */
	public static final String GROUP_THREE_IN_ONE_IMAGE_MANIPULATION = "ThreeInOneImageManipulation";
	public static final String GROUP_ZOOM_PAN = "ZoomPan";
	public static final String GROUP_ZOOM = "Zoom";
	public static final String GROUP_PAN = "Pan";
	
	public static final String GROUP_PAGE = "Page";
	public static final String GROUP_AUTOSCROLL = "AutoScroll";
	public static final String GROUP_SKIMMING = "Skimming";
	public static final String GROUP_LINE_MEASUREMENTS = "LineMeasurement";
	public static final String GROUP_ANGLE_MEASUREMENTS = "AngleMeasurement";
	
	public static final String GROUP_COBBANGLE = "CobbAngle";
	public static final String GROUP_TEXT = "Text";
	public static final String GROUP_ROI = "ROI";
	public static final String GROUP_POINTER_TEXT = "PointerText";
	public static final String GROUP_BLENDING = "FusionBlending";
	public static final String GROUP_PROBE = "Probe";
	/**
	 * The value "rotate" is the group of both ROTATE_MOUSE_MODE and THREED_ROTATE_AXIS_MOUSE_MODE.
	 * THREED_ROTATE_MOUSE_MODE uses "threeDRotate" instead.
	 */
	public static final String GROUP_ROTATE = "rotate";
	
	public static final String GROUP_REGION_ANALYSIS = "RegionAnalysis";
	public static final String GROUP_THREED_ROTATE = "threeDRotate";
	public static final String GROUP_NO_MOUSE_TOOL = "mouseToolActions";
	public static final String GROUP_EDIT_BREAST_LANDMARKS = "EditBreastLandmarks";
	
	// Definition Map ////////////////////////////////////////////
	private static HashMap<String, MouseModeDefinition> itsDefinitions;
	/**
	 * Filled once in the static block with the entries whose middle slot is SERIES_AUTO_SCROLL.
	 * For example, WINDOW_LEVEL_MOUSE_MODE and BINOCULAR_MOUSE_MODE are listed. MAGNIFY_MOUSE_MODE
	 * (middle SERIES_SKIM_PAGE) and CINE_MOUSE_MODE (middle IMAGE_WINDOW_LEVEL) are not, and no 3D
	 * entry qualifies.
	 */
	private static final List<String> PREFERENCE_DEPENDENT_MODES; // modes whose middle-button command follows the skim preference
	/**
	 * Holds the last value applied by updateMouseModeDefinition, which returns early when asked
	 * for the same value again. Its initializer runs before the static block because it is
	 * declared above it. If it were declared below, it would reset to false after the block had
	 * applied true. A later call with false would then return early and leave the listed modes on
	 * skimming.
	 */
	private static boolean isSkimmingPreferred = false;

	static {
		
		// This field is final and has no initializer, so the block must assign it exactly once. It
		// stays empty until the scan that runs after all puts.
		PREFERENCE_DEPENDENT_MODES = new ArrayList<String>();

		// Every put below uses a distinct key, so no entry replaces another.
		itsDefinitions = new HashMap<String, MouseModeDefinition>();

		// The twelve-argument order, used by every entry except the two no-tool modes, is: group,
		// left, preLeft, double-click, right, middle/wheel press, left-right, wheel, meta-wheel,
		// shift-left, ctrl-left, alt-left. Here that gives middle THREED_PAN, wheel THREED_PAGE,
		// and THREED_ROTATE_ORBIT for ctrl-left and alt-left. The commands match
		// THREED_ROTATE_MOUSE_MODE; only the group name differs.
		itsDefinitions.put(ROTATE_MOUSE_MODE, new MouseModeDefinition("rotate",
				"THREED_ROTATE_ORBIT",
				"THREED_ANNOTATION_EDIT",
				"THREED_DOUBLE_CLICK_ACTION",
				"ASERIESRIGHT_CLICK_MENU",
				"THREED_PAN", "THREED_PAN", "THREED_PAGE",
				"THREED_PAGE", "THREED_ANNOTATION_EDIT", "THREED_ROTATE_ORBIT",
				"THREED_ROTATE_ORBIT"));

		// The group is null. Apart from the left, double-click, right and wheel slots, every slot
		// holds IMAGE_NULL_IMAGE_COMMAND. That includes the middle slot, so the skim preference
		// leaves this mode alone.
		itsDefinitions.put(
				KEY_IMAGE_MOUSE_MODE,
				new MouseModeDefinition(null,
						"KEYIMAGE_DELETE_KEY_IMAGE",
						"IMAGE_NULL_IMAGE_COMMAND",
						"IMAGE_SINGLE_IMAGE_TOGGLE",
						"ASERIESRIGHT_CLICK_MENU",
						"IMAGE_NULL_IMAGE_COMMAND", "IMAGE_NULL_IMAGE_COMMAND",
						"ASERIES_PAGE_UP", "IMAGE_NULL_IMAGE_COMMAND",
						"IMAGE_NULL_IMAGE_COMMAND",
						"IMAGE_NULL_IMAGE_COMMAND",
						"IMAGE_NULL_IMAGE_COMMAND"));

		// The common 2D layout: middle SERIES_AUTO_SCROLL, left-right SERIES_SKIM_PAGE, wheel
		// ASERIES_PAGE_UP, meta-wheel IMAGE_ZOOM_4, shift ASERIES_PAGE_UP, ctrl IMAGE_PAN, alt
		// IMAGE_WINDOW_LEVEL. With the skim preference on, the middle slot becomes
		// SERIES_SKIM_PAGE, so middle press and left-right then trigger the same command.
		itsDefinitions.put(WINDOW_LEVEL_MOUSE_MODE, new MouseModeDefinition(
				"WindowLevel", "IMAGE_WINDOW_LEVEL",
				"IMAGE_ANNOTATION_EDIT",
				"IMAGE_SINGLE_IMAGE_TOGGLE",
				"ASERIESRIGHT_CLICK_MENU",
				"SERIES_AUTO_SCROLL", "SERIES_SKIM_PAGE", "ASERIES_PAGE_UP",
				"IMAGE_ZOOM_4", "ASERIES_PAGE_UP", "IMAGE_PAN",
				"IMAGE_WINDOW_LEVEL"));

		// Unlike the window-level layout, the wheel slot holds IMAGE_ZOOM_4 and the meta-wheel
		// slot pages.
		itsDefinitions.put(ZOOM_PAN_MOUSE_MODE, new MouseModeDefinition(
				"ZoomPan", "IMAGE_PAN_ZOOM_COMBO",
				"IMAGE_ANNOTATION_EDIT",
				"IMAGE_SINGLE_IMAGE_TOGGLE",
				"ASERIESRIGHT_CLICK_MENU",
				"SERIES_AUTO_SCROLL", "SERIES_SKIM_PAGE", "IMAGE_ZOOM_4",
				"ASERIES_PAGE_UP", "ASERIES_PAGE_UP", "IMAGE_PAN",
				"IMAGE_WINDOW_LEVEL"));

		// Right click and middle press both go to the tool itself rather than to the menu and
		// auto-scroll. Since the middle slot is not SERIES_AUTO_SCROLL, this mode is never listed.
		itsDefinitions.put(THREE_IN_ONE_MOUSE_MODE, new MouseModeDefinition(
				"ThreeInOneImageManipulation", "IMAGE_THREE_IN_ONE_TOOL",
				"IMAGE_ANNOTATION_EDIT",
				"IMAGE_SINGLE_IMAGE_TOGGLE",
				"IMAGE_THREE_IN_ONE_TOOL", "IMAGE_THREE_IN_ONE_TOOL",
				"IMAGE_ZOOM", "ASERIES_PAGE_UP", "ASERIES_PAGE_UP",
				"ASERIES_PAGE_UP", "IMAGE_PAN", "IMAGE_WINDOW_LEVEL"));

		// This is the tool layout shared by most 2D entries below. The wheel pages, meta-wheel and
		// shift-left use IMAGE_ZOOM rather than IMAGE_ZOOM_4, and the middle slot auto-scrolls, so
		// the entry follows the skim preference.
		itsDefinitions.put(HORIZONTAL_PLUMB_LINE_MOUSE_MODE,
				new MouseModeDefinition(null,
						"IMAGE_HORIZONTAL_PLUMB_LINE_TOOL",
						"IMAGE_ANNOTATION_EDIT",
						"IMAGE_SINGLE_IMAGE_TOGGLE",
						"ASERIESRIGHT_CLICK_MENU",
						"SERIES_AUTO_SCROLL", "SERIES_SKIM_PAGE",
						"ASERIES_PAGE_UP", "IMAGE_ZOOM", "IMAGE_ZOOM",
						"IMAGE_PAN", "IMAGE_WINDOW_LEVEL"));

		itsDefinitions
				.put(VERTICAL_PLUMB_LINE_MOUSE_MODE, new MouseModeDefinition(
						null, "IMAGE_VERTICAL_PLUMB_LINE_TOOL",
						"IMAGE_ANNOTATION_EDIT",
						"IMAGE_SINGLE_IMAGE_TOGGLE",
						"ASERIESRIGHT_CLICK_MENU",
						"SERIES_AUTO_SCROLL", "SERIES_SKIM_PAGE",
						"ASERIES_PAGE_UP", "IMAGE_ZOOM", "IMAGE_ZOOM",
						"IMAGE_PAN", "IMAGE_WINDOW_LEVEL"));

		itsDefinitions.put(TRANSICIAL_MOUSE_MODE, new MouseModeDefinition(null,
				"IMAGE_TRANSICIAL_TOOL",
				"IMAGE_ANNOTATION_EDIT",
				"IMAGE_SINGLE_IMAGE_TOGGLE",
				"ASERIESRIGHT_CLICK_MENU",
				"SERIES_AUTO_SCROLL", "SERIES_SKIM_PAGE", "ASERIES_PAGE_UP",
				"IMAGE_ZOOM", "IMAGE_ZOOM", "IMAGE_PAN", "IMAGE_WINDOW_LEVEL"));

		itsDefinitions.put(JOINT_LINE_MOUSE_MODE, new MouseModeDefinition(null,
				"IMAGE_JOINT_LINE_TOOL",
				"IMAGE_ANNOTATION_EDIT",
				"IMAGE_SINGLE_IMAGE_TOGGLE",
				"ASERIESRIGHT_CLICK_MENU",
				"SERIES_AUTO_SCROLL", "SERIES_SKIM_PAGE", "ASERIES_PAGE_UP",
				"IMAGE_ZOOM", "IMAGE_ZOOM", "IMAGE_PAN", "IMAGE_WINDOW_LEVEL"));

		// The Page, Zoom and Pan entries repeat the window-level layout and differ only in group
		// and left command.
		itsDefinitions.put(
				PAGE_MOUSE_MODE,
				new MouseModeDefinition("Page", "ASERIES_PAGE_UP",
						"IMAGE_ANNOTATION_EDIT",
						"IMAGE_SINGLE_IMAGE_TOGGLE",
						"ASERIESRIGHT_CLICK_MENU",
						"SERIES_AUTO_SCROLL", "SERIES_SKIM_PAGE",
						"ASERIES_PAGE_UP", "IMAGE_ZOOM_4", "ASERIES_PAGE_UP",
						"IMAGE_PAN", "IMAGE_WINDOW_LEVEL"));

		itsDefinitions.put(ZOOM_MOUSE_MODE, new MouseModeDefinition("Zoom",
				"IMAGE_ZOOM", "IMAGE_ANNOTATION_EDIT",
				"IMAGE_SINGLE_IMAGE_TOGGLE",
				"ASERIESRIGHT_CLICK_MENU",
				"SERIES_AUTO_SCROLL", "SERIES_SKIM_PAGE", "ASERIES_PAGE_UP",
				"IMAGE_ZOOM_4", "ASERIES_PAGE_UP", "IMAGE_PAN",
				"IMAGE_WINDOW_LEVEL"));

		itsDefinitions.put(PAN_MOUSE_MODE, new MouseModeDefinition("Pan",
				"IMAGE_PAN", "IMAGE_ANNOTATION_EDIT",
				"IMAGE_SINGLE_IMAGE_TOGGLE",
				"ASERIESRIGHT_CLICK_MENU",
				"SERIES_AUTO_SCROLL", "SERIES_SKIM_PAGE", "ASERIES_PAGE_UP",
				"IMAGE_ZOOM_4", "ASERIES_PAGE_UP", "IMAGE_PAN",
				"IMAGE_WINDOW_LEVEL"));

		itsDefinitions.put(LINE_MEASUREMENT_MOUSE_MODE,
				new MouseModeDefinition("LineMeasurement",
						"IMAGE_LINE_MEASUREMENT",
						"IMAGE_ANNOTATION_EDIT",
						"IMAGE_SINGLE_IMAGE_TOGGLE",
						"ASERIESRIGHT_CLICK_MENU",
						"SERIES_AUTO_SCROLL", "SERIES_SKIM_PAGE",
						"ASERIES_PAGE_UP", "IMAGE_ZOOM", "IMAGE_ZOOM",
						"IMAGE_PAN", "IMAGE_WINDOW_LEVEL"));

		itsDefinitions.put(ANGLE_MEASUREMENT_MOUSE_MODE,
				new MouseModeDefinition("AngleMeasurement",
						"IMAGE_ANGLE_MEASUREMENT",
						"IMAGE_ANNOTATION_EDIT",
						"IMAGE_SINGLE_IMAGE_TOGGLE",
						"ASERIESRIGHT_CLICK_MENU",
						"SERIES_AUTO_SCROLL", "SERIES_SKIM_PAGE",
						"ASERIES_PAGE_UP", "IMAGE_ZOOM", "IMAGE_ZOOM",
						"IMAGE_PAN", "IMAGE_WINDOW_LEVEL"));

		itsDefinitions.put(COBB_ANGLE_MOUSE_MODE, new MouseModeDefinition(null,
				"IMAGE_COBB_ANGLE_MEASUREMENT", "IMAGE_ANNOTATION_EDIT",
				"IMAGE_SINGLE_IMAGE_TOGGLE",
				"ASERIESRIGHT_CLICK_MENU",
				"SERIES_AUTO_SCROLL", "SERIES_SKIM_PAGE", "ASERIES_PAGE_UP",
				"IMAGE_ZOOM", "IMAGE_ZOOM", "IMAGE_PAN", "IMAGE_WINDOW_LEVEL"));

		itsDefinitions.put(PROBE_MOUSE_MODE,
				new MouseModeDefinition(null,
						"IMAGE_PROBE_MEASUREMENT",
						"IMAGE_ANNOTATION_EDIT",
						"IMAGE_SINGLE_IMAGE_TOGGLE",
						"ASERIESRIGHT_CLICK_MENU",
						"SERIES_AUTO_SCROLL", "SERIES_SKIM_PAGE",
						"ASERIES_PAGE_UP", "IMAGE_ZOOM", "IMAGE_ZOOM",
						"IMAGE_PAN", "IMAGE_WINDOW_LEVEL"));
		itsDefinitions
				.put(REGION_ANALYSIS_VOLUME_MOUSE_MODE,
						new MouseModeDefinition(null,
								"IMAGE_REGION_ANALYSIS_VOLUME_MEASUREMENT",
								"IMAGE_ANNOTATION_EDIT",
								 "IMAGE_SINGLE_IMAGE_TOGGLE",
								 "ASERIESRIGHT_CLICK_MENU",
								 "SERIES_AUTO_SCROLL", "SERIES_SKIM_PAGE",
								 "ASERIES_PAGE_UP", "IMAGE_ZOOM", "IMAGE_ZOOM",
								 "IMAGE_PAN", "IMAGE_WINDOW_LEVEL"));
		itsDefinitions
				.put(REGION_ANALYSIS_AREA_MOUSE_MODE,
						new MouseModeDefinition(null,
								"IMAGE_REGION_ANALYSIS_AREA_MEASUREMENT",
								"IMAGE_ANNOTATION_EDIT",
								 "IMAGE_SINGLE_IMAGE_TOGGLE",
								 "ASERIESRIGHT_CLICK_MENU",
								 "SERIES_AUTO_SCROLL", "SERIES_SKIM_PAGE",
								 "ASERIES_PAGE_UP", "IMAGE_ZOOM", "IMAGE_ZOOM",
								 "IMAGE_PAN", "IMAGE_WINDOW_LEVEL"));

		itsDefinitions.put(ROIWINDOWLEVEL_MOUSE_MODE, new MouseModeDefinition(
				null, "IMAGE_ROI_WINDOWLEVEL_TOOL",
				"IMAGE_ANNOTATION_EDIT",
				"IMAGE_SINGLE_IMAGE_TOGGLE",
				"ASERIESRIGHT_CLICK_MENU",
				"SERIES_AUTO_SCROLL", "SERIES_SKIM_PAGE", "ASERIES_PAGE_UP",
				"IMAGE_ZOOM", "IMAGE_ZOOM", "IMAGE_PAN", "IMAGE_WINDOW_LEVEL"));

		// Shift-left here is IMAGE_CIRCLE_MEASUREMENT, where its neighbours use IMAGE_ZOOM.
		itsDefinitions.put(ROI_MOUSE_MODE, new MouseModeDefinition(null,
				"IMAGE_ROI_MEASUREMENT",
				"IMAGE_ANNOTATION_EDIT",
				"IMAGE_SINGLE_IMAGE_TOGGLE",
				"ASERIESRIGHT_CLICK_MENU",
				"SERIES_AUTO_SCROLL", "SERIES_SKIM_PAGE", "ASERIES_PAGE_UP",
				"IMAGE_ZOOM", "IMAGE_CIRCLE_MEASUREMENT", "IMAGE_PAN",
				"IMAGE_WINDOW_LEVEL"));

		itsDefinitions.put(CIRCLE_MEASUREMENT_MOUSE_MODE,
				new MouseModeDefinition(null,
						"IMAGE_CIRCLE_MEASUREMENT",
						"IMAGE_ANNOTATION_EDIT",
						"IMAGE_SINGLE_IMAGE_TOGGLE",
						"ASERIESRIGHT_CLICK_MENU",
						"SERIES_AUTO_SCROLL", "SERIES_SKIM_PAGE",
						"ASERIES_PAGE_UP", "IMAGE_ZOOM", "IMAGE_ZOOM",
						"IMAGE_PAN", "IMAGE_WINDOW_LEVEL"));

		itsDefinitions.put(CIRCLE_MOUSE_MODE, new MouseModeDefinition(null,
				"IMAGE_CIRCLE_TOOL",
				"IMAGE_ANNOTATION_EDIT",
				"IMAGE_SINGLE_IMAGE_TOGGLE",
				"ASERIESRIGHT_CLICK_MENU",
				"SERIES_AUTO_SCROLL", "SERIES_SKIM_PAGE", "ASERIES_PAGE_UP",
				"IMAGE_ZOOM", "IMAGE_ZOOM", "IMAGE_PAN", "IMAGE_WINDOW_LEVEL"));

		itsDefinitions.put(TEXT_MOUSE_MODE,
				new MouseModeDefinition(null,
						"IMAGE_TEXT_ANNOTATION_TOOL",
						"IMAGE_ANNOTATION_EDIT",
						"IMAGE_SINGLE_IMAGE_TOGGLE",
						"ASERIESRIGHT_CLICK_MENU",
						"SERIES_AUTO_SCROLL", "SERIES_SKIM_PAGE",
						"ASERIES_PAGE_UP", "IMAGE_ZOOM", "IMAGE_ZOOM",
						"IMAGE_PAN", "IMAGE_WINDOW_LEVEL"));

		itsDefinitions.put(THREED_CURSOR_MOUSE_MODE, new MouseModeDefinition(
				null, "IMAGE_THREED_CURSOR", "IMAGE_ANNOTATION_EDIT",
				"IMAGE_SINGLE_IMAGE_TOGGLE",
				"ASERIESRIGHT_CLICK_MENU",
				"SERIES_AUTO_SCROLL", "SERIES_SKIM_PAGE", "ASERIES_PAGE_UP",
				"IMAGE_ZOOM", "IMAGE_ZOOM", "IMAGE_PAN", "IMAGE_WINDOW_LEVEL"));

		itsDefinitions.put(CALIBRATE_MOUSE_MODE,
				new MouseModeDefinition(null,
						"IMAGE_CALIBRATION_TOOL",
						"IMAGE_ANNOTATION_EDIT",
						"IMAGE_SINGLE_IMAGE_TOGGLE",
						"ASERIESRIGHT_CLICK_MENU",
						"SERIES_AUTO_SCROLL", "SERIES_SKIM_PAGE",
						"ASERIES_PAGE_UP", "IMAGE_ZOOM", "IMAGE_ZOOM",
						"IMAGE_PAN", "IMAGE_WINDOW_LEVEL"));

		itsDefinitions.put(POINTER_TEXT_MOUSE_MODE, new MouseModeDefinition(
				null, "IMAGE_ARROW_ANNOTATION_TOOL", "IMAGE_ANNOTATION_EDIT",
				"IMAGE_SINGLE_IMAGE_TOGGLE",
				"ASERIESRIGHT_CLICK_MENU",
				"SERIES_AUTO_SCROLL", "SERIES_SKIM_PAGE", "ASERIES_PAGE_UP",
				"IMAGE_ZOOM", "IMAGE_ZOOM", "IMAGE_PAN", "IMAGE_WINDOW_LEVEL"));

		// The middle slot is SERIES_SKIM_PAGE from the start, so the scan does not list this mode
		// and it skims whatever the preference says. The wheel drives the magnify tool instead of
		// paging.
		itsDefinitions.put(MAGNIFY_MOUSE_MODE,
				new MouseModeDefinition(null,
						"IMAGE_MAGNIFY_GLASS_TOOL",
						"IMAGE_ANNOTATION_EDIT",
						"IMAGE_SINGLE_IMAGE_TOGGLE",
						"ASERIESRIGHT_CLICK_MENU",
						"SERIES_SKIM_PAGE", "SERIES_SKIM_PAGE",
						"IMAGE_MAGNIFY_GLASS_TOOL", "IMAGE_ZOOM", "IMAGE_ZOOM",
						"IMAGE_PAN", "IMAGE_WINDOW_LEVEL"));

		// Right, middle, left-right and wheel all go to the dual-link tool. With no
		// SERIES_AUTO_SCROLL in the middle slot, the preference leaves it alone.
		itsDefinitions.put(DUAL_LINK_MAGNIFY_GLASS_MOUSE_MODE,
				new MouseModeDefinition(null,
						"IMAGE_DUAL_LINK_MAGNIFY_GLASS_TOOL",
						"IMAGE_ANNOTATION_EDIT",
						"IMAGE_SINGLE_IMAGE_TOGGLE",
						"IMAGE_DUAL_LINK_MAGNIFY_GLASS_TOOL",
						"IMAGE_DUAL_LINK_MAGNIFY_GLASS_TOOL",
						"IMAGE_DUAL_LINK_MAGNIFY_GLASS_TOOL",
						"IMAGE_DUAL_LINK_MAGNIFY_GLASS_TOOL", "IMAGE_ZOOM",
						"IMAGE_ZOOM", "IMAGE_PAN", "IMAGE_WINDOW_LEVEL"));

		// Right, left-right and wheel go to the binocular tool. The middle slot is still
		// SERIES_AUTO_SCROLL, so this mode is listed and follows the skim preference.
		itsDefinitions.put(BINOCULAR_MOUSE_MODE,
				new MouseModeDefinition(null,
						"IMAGE_BINOCULAR_TOOL",
						"IMAGE_ANNOTATION_EDIT",
						"IMAGE_SINGLE_IMAGE_TOGGLE",
						"IMAGE_BINOCULAR_TOOL",
						"SERIES_AUTO_SCROLL", "IMAGE_BINOCULAR_TOOL",
						"IMAGE_BINOCULAR_TOOL", "IMAGE_ZOOM", "IMAGE_ZOOM",
						"IMAGE_PAN", "IMAGE_WINDOW_LEVEL"));

		itsDefinitions.put(MASK_TOOL_MOUSE_MODE, new MouseModeDefinition(null,
				"IMAGE_MASK_TOOL",
				"IMAGE_ANNOTATION_EDIT",
				"IMAGE_SINGLE_IMAGE_TOGGLE",
				"ASERIESRIGHT_CLICK_MENU",
				"SERIES_AUTO_SCROLL", "SERIES_SKIM_PAGE", "ASERIES_PAGE_UP",
				"IMAGE_ZOOM", "IMAGE_ZOOM", "IMAGE_PAN", "IMAGE_WINDOW_LEVEL"));

		itsDefinitions.put(FREE_TEXT_MOUSE_MODE, new MouseModeDefinition(null,
				"IMAGE_FREE_TEXT_ANNOTATION_TOOL",
				"IMAGE_ANNOTATION_EDIT",
				"IMAGE_SINGLE_IMAGE_TOGGLE",
				"ASERIESRIGHT_CLICK_MENU",
				"SERIES_AUTO_SCROLL", "SERIES_SKIM_PAGE", "ASERIES_PAGE_UP",
				"IMAGE_ZOOM", "IMAGE_ZOOM", "IMAGE_PAN", "IMAGE_WINDOW_LEVEL"));

		// Same pattern as the binocular entry, and likewise listed through its SERIES_AUTO_SCROLL
		// middle slot.
		itsDefinitions.put(HOTLIGHT_MOUSE_MODE,
				new MouseModeDefinition(null,
						"IMAGE_HOTLIGHT_TOOL",
						"IMAGE_ANNOTATION_EDIT",
						"IMAGE_SINGLE_IMAGE_TOGGLE",
						"IMAGE_HOTLIGHT_TOOL",
						"SERIES_AUTO_SCROLL", "IMAGE_HOTLIGHT_TOOL",
						"IMAGE_HOTLIGHT_TOOL", "IMAGE_ZOOM", "IMAGE_ZOOM",
						"IMAGE_PAN", "IMAGE_WINDOW_LEVEL"));

		itsDefinitions.put(SPINE_LABEL_MOUSE_MODE, new MouseModeDefinition(
				null, "IMAGE_SPINE_LABEL_TOOL", "IMAGE_ANNOTATION_EDIT",
				"IMAGE_SINGLE_IMAGE_TOGGLE",
				"ASERIESRIGHT_CLICK_MENU",
				"SERIES_AUTO_SCROLL", "SERIES_SKIM_PAGE", "ASERIES_PAGE_UP",
				"IMAGE_ZOOM", "IMAGE_ZOOM", "IMAGE_PAN", "IMAGE_WINDOW_LEVEL"));

		// Middle, left-right and shift go to window level, wheel and meta-wheel to cine control,
		// and alt-left to IMAGE_ZOOM_4.
		itsDefinitions
				.put(CINE_MOUSE_MODE,
						new MouseModeDefinition(null,
								"SERIES_CINE_MOUSE_CONTROL",
								"IMAGE_ANNOTATION_EDIT",
								"IMAGE_SINGLE_IMAGE_TOGGLE",
								"ASERIESRIGHT_CLICK_MENU",
								"IMAGE_WINDOW_LEVEL", "IMAGE_WINDOW_LEVEL",
								"SERIES_CINE_MOUSE_CONTROL",
								"SERIES_CINE_MOUSE_CONTROL",
								"IMAGE_WINDOW_LEVEL", "IMAGE_PAN",
								"IMAGE_ZOOM_4"));

		// Every slot from middle through alt is SERIES_AUTO_SCROLL. The scan excludes this key
		// explicitly, so the preference never turns its middle press into skimming.
		itsDefinitions.put(AUTO_SCROLLING_MOUSE_MODE,
				new MouseModeDefinition(null,
						"SERIES_AUTO_SCROLL",
						"IMAGE_ANNOTATION_EDIT",
						"IMAGE_SINGLE_IMAGE_TOGGLE",
						"ASERIESRIGHT_CLICK_MENU",
						"SERIES_AUTO_SCROLL", "SERIES_AUTO_SCROLL",
						"SERIES_AUTO_SCROLL", "SERIES_AUTO_SCROLL",
						"SERIES_AUTO_SCROLL", "SERIES_AUTO_SCROLL",
						"SERIES_AUTO_SCROLL"));

		// Middle, left-right, wheel and meta-wheel all skim, and shift-left is THREED_PAGE.
		itsDefinitions.put(SKIMMING_MOUSE_MODE,
				new MouseModeDefinition(null,
						"SERIES_SKIM_PAGE",
						"IMAGE_ANNOTATION_EDIT",
						"IMAGE_SINGLE_IMAGE_TOGGLE",
						"ASERIESRIGHT_CLICK_MENU",
						"SERIES_SKIM_PAGE", "SERIES_SKIM_PAGE",
						"SERIES_SKIM_PAGE", "SERIES_SKIM_PAGE", "THREED_PAGE",
						"IMAGE_PAN", "IMAGE_WINDOW_LEVEL"));

		// 3D support
		///////////////////////////////////////
		// 3D only

		itsDefinitions.put(THREED_ROTATE_MOUSE_MODE, new MouseModeDefinition(
				"threeDRotate", "THREED_ROTATE_ORBIT",
				"THREED_ANNOTATION_EDIT",
				"THREED_DOUBLE_CLICK_ACTION",
				"ASERIESRIGHT_CLICK_MENU", "THREED_PAN",
				"THREED_PAN", "THREED_PAGE", "THREED_PAGE",
				"THREED_ANNOTATION_EDIT", "THREED_ROTATE_ORBIT",
				"THREED_ROTATE_ORBIT"));
		// Same layout as the rotate entries, with THREED_ROTATE_AXIS in the left, ctrl and alt
		// slots. Its group "rotate" equals ROTATE_MOUSE_MODE's.
		itsDefinitions.put(THREED_ROTATE_AXIS_MOUSE_MODE,
				new MouseModeDefinition("rotate","THREED_ROTATE_AXIS", "THREED_ANNOTATION_EDIT",
						"THREED_DOUBLE_CLICK_ACTION", "ASERIESRIGHT_CLICK_MENU",
						"THREED_PAN", "THREED_PAN", "THREED_PAGE", "THREED_PAGE",
						"THREED_ANNOTATION_EDIT", "THREED_ROTATE_AXIS", "THREED_ROTATE_AXIS"));

		// Both left and preLeft go to the slab tool, whereas other 3D entries use
		// THREED_ANNOTATION_EDIT for preLeft. Left-right is THREED_WINDOW_LEVEL.
		itsDefinitions.put(THREED_MPR_SLAB_MOUSE_MODE,
				new MouseModeDefinition(null, "THREED_SLAB_MANIPULATION_TOOL", "THREED_SLAB_MANIPULATION_TOOL",
						"THREED_DOUBLE_CLICK_ACTION", "ASERIESRIGHT_CLICK_MENU",
						"THREED_PAN", "THREED_WINDOW_LEVEL", "THREED_PAGE", "THREED_PAGE",
						"THREED_ANNOTATION_EDIT", "THREED_SLAB_MANIPULATION_TOOL", "THREED_SLAB_MANIPULATION_TOOL"));

		// No 3D entry puts SERIES_AUTO_SCROLL in the middle slot, so the skim preference never
		// touches them. Here middle, left-right, wheel and shift all page.
		itsDefinitions.put(THREED_WINDOW_LEVEL_MOUSE_MODE,
				new MouseModeDefinition("WindowLevel", "THREED_WINDOW_LEVEL", "THREED_ANNOTATION_EDIT",
						"THREED_DOUBLE_CLICK_ACTION", "ASERIESRIGHT_CLICK_MENU",
						"THREED_PAGE", "THREED_PAGE", "THREED_PAGE", "THREED_ZOOM",
						"THREED_PAGE", "THREED_PAN", "THREED_WINDOW_LEVEL"));
		// Middle press is window level, and meta-wheel and ctrl-left zoom. THREED_AUTO_SCROLL and
		// THREED_AUTO_SKIM below repeat this layout with a different group and left command.
		itsDefinitions.put(THREED_PAGE_MOUSE_MODE, new MouseModeDefinition(
				"Page", "THREED_PAGE", "THREED_ANNOTATION_EDIT", "THREED_DOUBLE_CLICK_ACTION",
				"ASERIESRIGHT_CLICK_MENU", "THREED_WINDOW_LEVEL", "THREED_PAGE",
				"THREED_PAGE", "THREED_ZOOM", "THREED_ANNOTATION_EDIT",
				"THREED_ZOOM", "THREED_WINDOW_LEVEL"));
		// This layout is shared with the eight measurement and annotation entries that follow:
		// middle and left-right pan, wheel and meta-wheel page, shift-left edits annotations, and
		// ctrl and alt page. Only the group and left command differ.
		itsDefinitions.put(THREED_LINE_MEASUREMENT_MOUSE_MODE,
				new MouseModeDefinition("LineMeasurement", "THREED_LINE_MEASUREMENT", "THREED_ANNOTATION_EDIT",
						"THREED_DOUBLE_CLICK_ACTION", "ASERIESRIGHT_CLICK_MENU",
						"THREED_PAN", "THREED_PAN", "THREED_PAGE", "THREED_PAGE",
						"THREED_ANNOTATION_EDIT", "THREED_PAGE", "THREED_PAGE"));
		itsDefinitions.put(THREED_ANGLE_MEASUREMENT_MOUSE_MODE,
				new MouseModeDefinition("AngleMeasurement", "THREED_ANGLE_MEASUREMENT", "THREED_ANNOTATION_EDIT",
						"THREED_DOUBLE_CLICK_ACTION", "ASERIESRIGHT_CLICK_MENU",
						"THREED_PAN", "THREED_PAN", "THREED_PAGE", "THREED_PAGE",
						"THREED_ANNOTATION_EDIT", "THREED_PAGE", "THREED_PAGE"));
		itsDefinitions.put(THREED_ROI_MEASUREMENT_MOUSE_MODE,
				new MouseModeDefinition("ROI", "THREED_ROI_MEASUREMENT", "THREED_ANNOTATION_EDIT",
						"THREED_DOUBLE_CLICK_ACTION", "ASERIESRIGHT_CLICK_MENU",
						"THREED_PAN", "THREED_PAN", "THREED_PAGE", "THREED_PAGE",
						"THREED_ANNOTATION_EDIT", "THREED_PAGE", "THREED_PAGE"));
		itsDefinitions.put(THREED_REGION_ANALYSIS_VOLUME_MOUSE_MODE,
				new MouseModeDefinition("RegionAnalysis", "THREED_REGION_ANALYSIS_VOLUME_MEASUREMENT", "THREED_ANNOTATION_EDIT",
						"THREED_DOUBLE_CLICK_ACTION", "ASERIESRIGHT_CLICK_MENU",
						"THREED_PAN", "THREED_PAN", "THREED_PAGE", "THREED_PAGE",
						"THREED_ANNOTATION_EDIT", "THREED_PAGE", "THREED_PAGE"));
		itsDefinitions.put(THREED_REGION_ANALYSIS_AREA_MOUSE_MODE,
				new MouseModeDefinition("RegionAnalysis", "THREED_REGION_ANALYSIS_AREA_MEASUREMENT", "THREED_ANNOTATION_EDIT",
						"THREED_DOUBLE_CLICK_ACTION", "ASERIESRIGHT_CLICK_MENU",
						"THREED_PAN", "THREED_PAN", "THREED_PAGE", "THREED_PAGE",
						"THREED_ANNOTATION_EDIT", "THREED_PAGE", "THREED_PAGE"));
		itsDefinitions.put(THREED_COBB_ANGLE_MEASUREMENT_MOUSE_MODE,
				new MouseModeDefinition("CobbAngle", "THREED_COBB_ANGLE_MEASUREMENT", "THREED_ANNOTATION_EDIT",
						"THREED_DOUBLE_CLICK_ACTION", "ASERIESRIGHT_CLICK_MENU",
						"THREED_PAN", "THREED_PAN", "THREED_PAGE", "THREED_PAGE",
						"THREED_ANNOTATION_EDIT", "THREED_PAGE", "THREED_PAGE"));
		itsDefinitions.put(THREED_TEXT_ANNOTATION_MOUSE_MODE,
				new MouseModeDefinition("Text", "THREED_TEXT_ANNOTATION", "THREED_ANNOTATION_EDIT",
						"THREED_DOUBLE_CLICK_ACTION", "ASERIESRIGHT_CLICK_MENU",
						"THREED_PAN", "THREED_PAN", "THREED_PAGE", "THREED_PAGE",
						"THREED_ANNOTATION_EDIT", "THREED_PAGE", "THREED_PAGE"));
		itsDefinitions.put(THREED_POINTER_TEXT_ANNOTATION_MOUSE_MODE,
				new MouseModeDefinition("PointerText", "THREED_POINTER_TEXT_ANNOTATION", "THREED_ANNOTATION_EDIT",
						"THREED_DOUBLE_CLICK_ACTION", "ASERIESRIGHT_CLICK_MENU",
						"THREED_PAN", "THREED_PAN", "THREED_PAGE", "THREED_PAGE",
						"THREED_ANNOTATION_EDIT", "THREED_PAGE", "THREED_PAGE"));
		itsDefinitions.put(THREED_PROBE_MEASUREMENT_MOUSE_MODE,
				new MouseModeDefinition("Probe", "THREED_PROBE_MEASUREMENT", "THREED_ANNOTATION_EDIT",
						"THREED_DOUBLE_CLICK_ACTION", "ASERIESRIGHT_CLICK_MENU",
						"THREED_PAN", "THREED_PAN", "THREED_PAGE", "THREED_PAGE",
						"THREED_ANNOTATION_EDIT", "THREED_PAGE", "THREED_PAGE"));
		itsDefinitions.put(THREED_AUTO_SCROLL_MOUSE_MODE,
				new MouseModeDefinition("AutoScroll", "THREED_AUTO_SCROLL", "THREED_ANNOTATION_EDIT",
						"THREED_DOUBLE_CLICK_ACTION", "ASERIESRIGHT_CLICK_MENU",
						"THREED_WINDOW_LEVEL", "THREED_PAGE", "THREED_PAGE",
						"THREED_ZOOM", "THREED_ANNOTATION_EDIT", "THREED_ZOOM",
						"THREED_WINDOW_LEVEL"));
		itsDefinitions.put(THREED_AUTO_SKIM_MOUSE_MODE,
				new MouseModeDefinition("Skimming", "THREED_AUTO_SKIM", "THREED_ANNOTATION_EDIT",
						"THREED_DOUBLE_CLICK_ACTION", "ASERIESRIGHT_CLICK_MENU",
						"THREED_WINDOW_LEVEL", "THREED_PAGE", "THREED_PAGE",
						"THREED_ZOOM", "THREED_ANNOTATION_EDIT", "THREED_ZOOM",
						"THREED_WINDOW_LEVEL"));
		// The wheel zooms, while meta-wheel, ctrl and alt page, and middle and left-right adjust
		// window level.
		itsDefinitions.put(THREED_ZOOM_PAN_MOUSE_MODE,
				new MouseModeDefinition("ZoomPan", "THREED_ZOOM_PAN_COMBO", "THREED_ANNOTATION_EDIT",
						"THREED_DOUBLE_CLICK_ACTION", "ASERIESRIGHT_CLICK_MENU",
						"THREED_WINDOW_LEVEL", "THREED_WINDOW_LEVEL", "THREED_ZOOM",
						"THREED_PAGE","THREED_ANNOTATION_EDIT", "THREED_PAGE", "THREED_PAGE"));
		itsDefinitions.put(THREED_PAN_MOUSE_MODE,
				new MouseModeDefinition("Pan", "THREED_PAN", "THREED_ANNOTATION_EDIT",
						"THREED_DOUBLE_CLICK_ACTION", "ASERIESRIGHT_CLICK_MENU",
						"THREED_ZOOM", "THREED_ZOOM", "THREED_PAGE", "THREED_PAGE",
						"THREED_ANNOTATION_EDIT", "THREED_PAGE", "THREED_WINDOW_LEVEL"));
		itsDefinitions.put(THREED_ZOOM_MOUSE_MODE, new MouseModeDefinition(
				"Zoom", "THREED_ZOOM", "THREED_ANNOTATION_EDIT",
				"THREED_DOUBLE_CLICK_ACTION", "ASERIESRIGHT_CLICK_MENU",
				"THREED_PAN", "THREED_PAN", "THREED_ZOOM", "THREED_PAGE",
				"THREED_ANNOTATION_EDIT", "THREED_PAGE", "THREED_WINDOW_LEVEL"));

		// Left, preLeft, double-click, meta-wheel and ctrl-left all go to blending. Middle press
		// and wheel page, and left-right pans.
		itsDefinitions.put(THREED_FUSION_BLENDING_MOUSE_MODE,
				new MouseModeDefinition("FusionBlending", "THREED_FUSION_BLENDING", "THREED_FUSION_BLENDING",
						"THREED_FUSION_BLENDING", "ASERIESRIGHT_CLICK_MENU",
						"THREED_PAGE", "THREED_PAN", "THREED_PAGE", "THREED_FUSION_BLENDING",
						"THREED_ZOOM", "THREED_FUSION_BLENDING", "THREED_PAGE"));
		// The base and overlay entries mirror each other. Base has alt-left
		// THREED_OVERLAY_WINDOW_LEVEL and overlay has THREED_BASE_WINDOW_LEVEL; the other slots
		// match.
		itsDefinitions.put(THREED_BASE_WINDOW_LEVEL_MOUSE_MODE,
				new MouseModeDefinition("WindowLevel", "THREED_BASE_WINDOW_LEVEL", "THREED_ANNOTATION_EDIT",
						"THREED_DOUBLE_CLICK_ACTION", "ASERIESRIGHT_CLICK_MENU",
						"THREED_PAGE", "THREED_PAGE", "THREED_PAGE", "THREED_ZOOM",
						"THREED_PAGE", "THREED_PAN", "THREED_OVERLAY_WINDOW_LEVEL"));
		itsDefinitions.put(THREED_OVERLAY_WINDOW_LEVEL_MOUSE_MODE,
				new MouseModeDefinition("WindowLevel", "THREED_OVERLAY_WINDOW_LEVEL", "THREED_ANNOTATION_EDIT",
						"THREED_DOUBLE_CLICK_ACTION", "ASERIESRIGHT_CLICK_MENU",
						"THREED_PAGE", "THREED_PAGE", "THREED_PAGE", "THREED_ZOOM",
						"THREED_PAGE", "THREED_PAN", "THREED_BASE_WINDOW_LEVEL"));

		// Most slots are IMAGE_WINDOW_LEVEL, including double-click and right click. The middle
		// slot is SERIES_AUTO_SCROLL, so this entry is listed and follows the skim preference.
		itsDefinitions.put(EDIT_BREAST_LANDMARKS_MOUSE_MODE,
				new MouseModeDefinition(GROUP_EDIT_BREAST_LANDMARKS, "IMAGE_WINDOW_LEVEL", "IMAGE_ANNOTATION_EDIT",
						"IMAGE_WINDOW_LEVEL", "IMAGE_WINDOW_LEVEL",
						"SERIES_AUTO_SCROLL", "IMAGE_WINDOW_LEVEL", "ASERIES_PAGE_UP",
						"IMAGE_WINDOW_LEVEL", "IMAGE_WINDOW_LEVEL", "IMAGE_WINDOW_LEVEL",
						"IMAGE_WINDOW_LEVEL"));
		
		// No mouse tool modes for 2D and 3D
		itsDefinitions.put(NO_MOUSE_TOOL_MODE_2D,
				new MouseModeDefinition(GROUP_NO_MOUSE_TOOL, "IMAGE_WINDOW_LEVEL","IMAGE_ANNOTATION_EDIT", "ANNOTATION_RIGHT_CLICK_MENU",
						"IMAGE_SINGLE_IMAGE_TOGGLE", "IMAGE_ZOOM", "SERIES_SKIM_PAGE",
						"IMAGE_WINDOW_LEVEL", "ASERIES_PAGE_UP", "IMAGE_WINDOW_LEVEL","ASERIES_PAGE_UP","IMAGE_PAN", "IMAGE_WINDOW_LEVEL","ADVANCE_SERIES_NEXT","ADVANCE_SERIES_PREVIOUS"));
		// Fifteen arguments select the constructor with preRight and thumb slots. After the group
		// the order is: left, preLeft, preRight, double-click, right, middle, left-right, wheel,
		// meta-wheel, shift, ctrl, alt, front thumb, rear thumb. This gives right THREED_ZOOM,
		// middle THREED_AUTO_SKIM, and thumbs THREED_PAGE_UP and THREED_PAGE_DOWN. The 2D entry
		// above has the same shape with middle SERIES_SKIM_PAGE, so neither is listed by the scan.
		itsDefinitions.put(NO_MOUSE_TOOL_MODE_3D,
				new MouseModeDefinition(GROUP_NO_MOUSE_TOOL, "THREED_WINDOW_LEVEL","THREED_ANNOTATION_EDIT", "ANNOTATION_RIGHT_CLICK_MENU",
						"THREED_DOUBLE_CLICK_ACTION", "THREED_ZOOM", "THREED_AUTO_SKIM",
						"THREED_PAGE", "THREED_PAGE", "THREED_ZOOM", "THREED_PAGE", "THREED_PAN", "THREED_WINDOW_LEVEL","THREED_PAGE_UP","THREED_PAGE_DOWN"));
		
		
		// Runs after every put so the list reflects the complete table. An entry put after this
		// loop would never be listed.
		Set<Map.Entry<String, MouseModeDefinition>> aDefinitionSet = itsDefinitions.entrySet();

		for (Map.Entry<String, MouseModeDefinition> aMouseModeDefintion : aDefinitionSet) {
			
			MouseModeDefinition aValue = aMouseModeDefintion.getValue();
			
			// Compares the middle slot ignoring case. Every entry above supplies a non-null middle
			// command, which this call needs, because a null would throw NullPointerException
			// during class initialization.
			boolean isMiddleMouseClickInAutoScrollMouseMode = aValue.getMiddleOrMouseWheelPressedCommand().equalsIgnoreCase("SERIES_AUTO_SCROLL");
			// Without this check, AUTO_SCROLLING_MOUSE_MODE would be listed, since its middle slot
			// is also SERIES_AUTO_SCROLL, and it would lose auto-scroll on middle press when
			// skimming is preferred.
			boolean isAutoScrollMouseMode = aMouseModeDefintion.getKey().equalsIgnoreCase(MouseModeDefinition.AUTO_SCROLLING_MOUSE_MODE);
			
			if ( (isMiddleMouseClickInAutoScrollMouseMode) && (!isAutoScrollMouseMode) ) {
				
				// HashMap iteration order is unspecified, so the list order carries no meaning.
				// updateMouseModeDefinition treats every listed mode the same.
				PREFERENCE_DEPENDENT_MODES.add(aMouseModeDefintion.getKey());
			}
		}
		
		//get skim preference here
		boolean aState = PreferenceManager.getInstance().getPreferenceAsBoolean("skimOnMiddleMouseDrag", true);
		// On false nothing is done, because isSkimmingPreferred is already false and the listed
		// modes still hold SERIES_AUTO_SCROLL.
		if(aState){ //need to setup middle mouse click action
			// Runs while isSkimmingPreferred is still false, so the early return is skipped. Every
			// listed mode gets SERIES_SKIM_PAGE before class initialization finishes and before
			// any lookup can return a definition.
			updateMouseModeDefinition(aState);
		}
	}

	// Mouse mode definition
	private String groupName;
	private String leftCommand;
	/**
	 * Holds IMAGE_ANNOTATION_EDIT or THREED_ANNOTATION_EDIT in most entries. The mask, slab,
	 * fusion and key-image entries hold other commands.
	 */
	private String preLeftCommand;
	private String doubleClickLeftCommand;
	private String rightCommand;
	/**
	 * The only slot changed by updateMouseModeDefinition, and only for the modes in
	 * PREFERENCE_DEPENDENT_MODES.
	 */
	private String middleOrMouseWheelPressedCommand;
	private String leftRightCommand;
	private String mouseWheelCommand;
	private String metaMouseWheelCommand;
	/**
	 * The fields are declared shift, alt, ctrl, but every constructor takes shift, ctrl, alt. The
	 * constructor bodies assign by name, so the order here has no effect.
	 */
	private String shiftLeftCommand;
	private String altLeftCommand;
	private String ctrlLeftCommand;
	/**
	 * Set only by the fifteen-argument constructor, so it is null for every entry except the two
	 * no-tool modes.
	 */
	private String frontThumbCommand;
	private String rearThumbCommand;
	/**
	 * Returns null for every entry except the two no-tool modes, whose value is
	 * ANNOTATION_RIGHT_CLICK_MENU.
	 */
	public String getPreRightCommand() {
		return preRightCommand;
	}

	/**
	 * Changes the shared registry instance, so every later lookup of that mode sees the new value.
	 */
	public void setPreRightCommand(String preRightCommand) {
		this.preRightCommand = preRightCommand;
	}

	private String preRightCommand;
	/**
	 * The twelve-argument form used by all entries except the two no-tool modes. It leaves
	 * preRightCommand and both thumb commands null. Ctrl comes before alt, so a table row that
	 * swaps those two strings swaps the two gestures without any error.
	 */
	private MouseModeDefinition(String groupName, String leftCommand,
			String preLeftCommand,
			String doubleClickLeftCommand,
			String rightCommand,
			String mouseWheelPressedOrMiddleCommand, String leftRightCommand,
			String mouseWheelCommand, String metaMouseWheelCommand,
			String shiftLeftCommand, String ctrlLeftCommand,
			String altLeftCommand) {
		super();
		
		this.groupName = groupName;
		this.leftCommand = leftCommand;
		this.preLeftCommand = preLeftCommand;
		this.doubleClickLeftCommand = doubleClickLeftCommand;
		this.rightCommand = rightCommand;
		// The scan at the end of the static block reads this slot right after all entries are
		// built.
		this.middleOrMouseWheelPressedCommand = mouseWheelPressedOrMiddleCommand;
		this.leftRightCommand = leftRightCommand;
		this.mouseWheelCommand = mouseWheelCommand;
		this.metaMouseWheelCommand = metaMouseWheelCommand;
		this.shiftLeftCommand = shiftLeftCommand;
		this.ctrlLeftCommand = ctrlLeftCommand;
		this.altLeftCommand = altLeftCommand;

		

	}
	
	// with front and rear thumb button commands
	private MouseModeDefinition(String groupName, String leftCommand,
			String preLeftCommand,
			String doubleClickLeftCommand,
			String rightCommand,
			String mouseWheelPressedOrMiddleCommand, String leftRightCommand,
			String mouseWheelCommand, String metaMouseWheelCommand,
			String shiftLeftCommand, String ctrlLeftCommand,
			String altLeftCommand,
			String frontThumbCommand,
			String rearThumbCommand) {
		// Same as the twelve-argument form plus the two thumb commands; preRightCommand stays
		// null.
		super();
		
		this.groupName = groupName;
		this.leftCommand = leftCommand;
		this.preLeftCommand = preLeftCommand;
		this.doubleClickLeftCommand = doubleClickLeftCommand;
		this.rightCommand = rightCommand;
		this.middleOrMouseWheelPressedCommand = mouseWheelPressedOrMiddleCommand;
		this.leftRightCommand = leftRightCommand;
		this.mouseWheelCommand = mouseWheelCommand;
		this.metaMouseWheelCommand = metaMouseWheelCommand;
		this.shiftLeftCommand = shiftLeftCommand;
		this.ctrlLeftCommand = ctrlLeftCommand;
		this.altLeftCommand = altLeftCommand;
		this.frontThumbCommand = frontThumbCommand;
		this.rearThumbCommand = rearThumbCommand;

	}
	
	// with pre-right and front and rear thumb button commands
	private MouseModeDefinition(String groupName, String leftCommand,
			String preLeftCommand,String preRightCommand,
			String doubleClickLeftCommand,
			String rightCommand,
			String mouseWheelPressedOrMiddleCommand, String leftRightCommand,
			String mouseWheelCommand, String metaMouseWheelCommand,
			String shiftLeftCommand, String ctrlLeftCommand,
			String altLeftCommand,
			String frontThumbCommand,
			String rearThumbCommand) {
		// The only form that sets preRightCommand. It takes preRight directly after preLeft,
		// shifting every later argument by one compared with the other forms.
		super();
		
		this.groupName = groupName;
		this.leftCommand = leftCommand;
		this.preLeftCommand = preLeftCommand;
		this.preRightCommand = preRightCommand;
		this.doubleClickLeftCommand = doubleClickLeftCommand;
		this.rightCommand = rightCommand;
		this.middleOrMouseWheelPressedCommand = mouseWheelPressedOrMiddleCommand;
		this.leftRightCommand = leftRightCommand;
		this.mouseWheelCommand = mouseWheelCommand;
		this.metaMouseWheelCommand = metaMouseWheelCommand;
		this.shiftLeftCommand = shiftLeftCommand;
		this.ctrlLeftCommand = ctrlLeftCommand;
		this.altLeftCommand = altLeftCommand;
		this.frontThumbCommand = frontThumbCommand;
		this.rearThumbCommand = rearThumbCommand;

	}

	
	
	/**
	 * Returns the pre-configured definition for the given mouse mode name.
	 * 
	 * @param mouseModeDefinitionName
	 * @return The pre-configured definition, or null if there is none.
	 */
	public static MouseModeDefinition getMouseModeDefinition(String mouseModeDefinitionName){
		
		// A name with no entry, including null, yields null, so callers must check before reading
		// commands. The returned instance is the map's own value, so setters on it change the mode
		// for every later caller.
		return 	itsDefinitions.get(mouseModeDefinitionName);
	}
	
	
	/**
	 * If user choose to use Skimming in preferenc scenario, switch the middle-mouse click action to Skim
	 * for those mouse modes that support this behavior; otherwise switch it back to auto-scroll.
	 * 
	 * @param useSkimming
	 */
	public static void updateMouseModeDefinition(boolean useSkimming) {
		
		//if current setting is what we needed, just return
		if(isSkimmingPreferred == useSkimming) return;
		
		// With true, WINDOW_LEVEL_MOUSE_MODE's middle slot goes from SERIES_AUTO_SCROLL to
		// SERIES_SKIM_PAGE. A second call with true returns early, and a call with false restores
		// SERIES_AUTO_SCROLL. Unlisted modes such as MAGNIFY_MOUSE_MODE keep their own middle
		// command either way.
		if(useSkimming){ // switch auto scroll to skimming
			
			for(String mode : PREFERENCE_DEPENDENT_MODES){
				// get cannot return null here, because the list holds the map's own keys and no
				// code in this class removes entries. Any value set earlier through
				// setMiddleOrMouseWheelPressedCommand on a listed mode is overwritten.
				itsDefinitions.get(mode).setMiddleOrMouseWheelPressedCommand("SERIES_SKIM_PAGE");
			}
		}
		else{ // switch to the default 
			
			for(String mode : PREFERENCE_DEPENDENT_MODES){
				// Writes back the value every listed mode held when the scan picked it.
				itsDefinitions.get(mode).setMiddleOrMouseWheelPressedCommand("SERIES_AUTO_SCROLL");
			}			
		}
		// Recorded after the loops so the early-return check compares against the state the listed
		// modes actually hold.
		isSkimmingPreferred = useSkimming;
	}

	/**
	 * May be null, since many 2D tool entries and the 3D slab entry pass null for the group.
	 */
	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getAltLeftCommand() {
		return altLeftCommand;
	}

	public void setAltLeftCommand(String altLeftCommand) {
		this.altLeftCommand = altLeftCommand;
	}

	public String getCtrlLeftCommand() {
		return ctrlLeftCommand;
	}

	public void setCtrlLeftCommand(String ctrlLeftCommand) {
		this.ctrlLeftCommand = ctrlLeftCommand;
	}

	/**
	 * For most 3D entries this is THREED_DOUBLE_CLICK_ACTION; the fusion entry uses
	 * THREED_FUSION_BLENDING.
	 */
	public String getDoubleClickLeftCommand() {
		return doubleClickLeftCommand;
	}

	public void setDoubleClickLeftCommand(String doubleClickLeftCommand) {
		this.doubleClickLeftCommand = doubleClickLeftCommand;
	}

	public String getLeftCommand() {
		return leftCommand;
	}

	public void setLeftCommand(String leftCommand) {
		this.leftCommand = leftCommand;
	}

	public String getLeftRightCommand() {
		return leftRightCommand;
	}

	public void setLeftRightCommand(String leftRightCommand) {
		this.leftRightCommand = leftRightCommand;
	}

	public String getMetaMouseWheelCommand() {
		return metaMouseWheelCommand;
	}

	public void setMetaMouseWheelCommand(String metaMouseWheelCommand) {
		this.metaMouseWheelCommand = metaMouseWheelCommand;
	}

	public String getMiddleOrMouseWheelPressedCommand() {
		return middleOrMouseWheelPressedCommand;
	}

	/**
	 * On a listed mode, a value set here lasts only until the next updateMouseModeDefinition call
	 * that changes state. Setting SERIES_AUTO_SCROLL on an unlisted mode does not add it to the
	 * list, which is built only once.
	 */
	public void setMiddleOrMouseWheelPressedCommand(
			String middleOrMouseWheelPressedCommand) {
		this.middleOrMouseWheelPressedCommand = middleOrMouseWheelPressedCommand;
	}

	public String getMouseWheelCommand() {
		return mouseWheelCommand;
	}

	public void setMouseWheelCommand(String mouseWheelCommand) {
		this.mouseWheelCommand = mouseWheelCommand;
	}

	public String getPreLeftCommand() {
		return preLeftCommand;
	}

	public void setPreLeftCommand(String preLeftCommand) {
		this.preLeftCommand = preLeftCommand;
	}

	public String getRightCommand() {
		return rightCommand;
	}

	public void setRightCommand(String rightCommand) {
		this.rightCommand = rightCommand;
	}

	public String getShiftLeftCommand() {
		return shiftLeftCommand;
	}

	public void setShiftLeftCommand(String shiftLeftCommand) {
		this.shiftLeftCommand = shiftLeftCommand;
	}

	/**
	 * Null except for the two no-tool modes: ADVANCE_SERIES_NEXT in 2D and THREED_PAGE_UP in 3D.
	 */
	public String getFrontThumbCommand() {
		return frontThumbCommand;
	}

	public void setFrontThumbCommand(String frontThumbCommand) {
		this.frontThumbCommand = frontThumbCommand;
	}

	/**
	 * Null except for the two no-tool modes: ADVANCE_SERIES_PREVIOUS in 2D and THREED_PAGE_DOWN in
	 * 3D.
	 */
	public String getRearThumbCommand() {
		return rearThumbCommand;
	}

	public void setRearThumbCommand(String rearThumbCommand) {
		this.rearThumbCommand = rearThumbCommand;
	}

}
