package com.torvodor.viewer.app.keyboardshortcuts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * Inherits the default mode's key filter and the status, macro and route helpers its constructor
 * calls.
 */
class KeyboardShortcutImageReviewMode extends KeyboardShortcutDefaultMode
{
	private static String sDisplayPrefix = "Image Review";
	private static KeyboardShortcutImageReviewMode sInstance = null;

	/**
	 * Image review only, narrower than the default mode, which also covers non-image review.
	 */
	private static List<KeyboardShortcutMode.UserContext> sUserContextList = new ArrayList<>(Arrays.asList(
            UserContext.IMAGE_REVIEW
    ));
	
	/**
	 * Must stay growable because the constructor appends runtime entries after these built-ins; a
	 * bare Arrays.asList list would throw on addAll.
	 */
	private static List<String> sIntroducedConfigurableActionsList = new ArrayList<>(Arrays.asList(
	      "IMAGE_INTELLIGENT_ZOOM",//Increase Zoom  
		   "IMAGE_ZOOM_FIT_TO_SCREEN",//Normal Zoom  
		   "IMAGE_FULL_RESOLUTION",
		   "IMAGE_ZOOM_4",
		   "IMAGE_ZOOM_MINUS_4",
		   "IMAGE_SHARPEN",//Sharpen  
		   "IMAGE_FLIP_HORIZONTAL",//Flip Horizontally  
		   "IMAGE_FLIP_VERTICAL",//Flip Vertically  
		   "IMAGE_ROTATE",//Rotate 90
		   "IMAGE_FLIP_RESET",
		   "APP_DICOM_OVERLAY_TOGGLE",
		   "APP_DICOM_6000_OVERLAY_TOGGLE",
		   "ASERIES_SET_MOUSE_MODE_THREEDCURSOR",//Toggle 3D Cursor 
		   "IMAGE_PAN_ZOOM_COMBO",//Toggle Zoom/Pan
		   "THIRD_PARTY_SYNCHRONIZATION",//Sync 3rd party module 
		   "STUDY_VOICECLIP_RECORD",//Record Voice Clip 
		   "STUDY_VOICECLIP_STOP",//Stop Recording 
		   "STUDY_VOICECLIP_PLAY_OR_SAVE",//Play or Save 
		   "IMAGE_INVERT",//Invert
		   "IMAGE_INTELLIGENT_INVERT",
		   "STUDY_INVERT",
		   "STUDY_ORDER_VIEWER",
		   "STUDY_REPORT_VIEWER",
		   "ASERIES_OPEN_KEY_IMAGE_WINDOW",
		   "APP_STUDY_LAYOUT_TOGGLE",
		   "IMAGE_WINDOW_LEFT",//W/L Left 
		   "IMAGE_WINDOW_RIGHT",//W/L Right 
		   "IMAGE_LEVEL_INCREASE",//W/L Up 
		   "IMAGE_LEVEL_DECREASE",//W/L Down  
		   "WL_PRESETS_x",//Custom W/L Preset
		   "ASERIES_SET_MOUSE_MODE_LINEMEASUREMENT",//Toggle Measure  mode
		   "ASERIES_SET_MOUSE_MODE_TEXT",//Toggle Text mode
		   "ASERIES_SET_MOUSE_MODE_PROBE",//Toggle Probe mode 
		   "ASERIES_SET_MOUSE_MODE_POINTERTEXT",//Arrow text mode 
		   "ASERIES_SET_MOUSE_MODE_ANGLEMEASUREMENT",//Toggle Angle mode 
		   "ASERIES_SET_MOUSE_MODE_COBBANGLE",//Toggle COBB angle mode 
		   "ASERIES_SET_MOUSE_MODE_ROI",//Toggle ROI mode 
		   "ANNOTATION_EDIT_FORWARDER",//Edit Annotation
		   "APP_ANNOTATION_VISIBILITY_TOGGLE",
		   "DELETE_LAST_CREATED_SPINELABEL",//Delete Last Annotation
		   "APP_CADSR_VISIBILITY_TOGGLE",//Show/Hide Reference Annotation 
		   "IMAGE_ZOOM_SYNCHORINZED_QUADRANT",
		   "APP_SHOW_PATIENT_DASHBOARD",//View Patient Info
		   "THREED_DISPLAY_FLOATING_MULTI_MPR_WINDOW",//Show Multiplanar(3D) View 
		   "THREED_DISPLAY_IN_PLACE_MIP_WINDOW",//Show/Hide MIP View  
		   "THREED_DISPLAY_IN_PLACE_SPINNING_MIP_WINDOW",//Show/Hide Spinning MIP View  
		   "THREED_DISPLAY_IN_PLACE_MPR_WINDOW",//Show/Hide MPR View  
		   "SERIES_CINE",//Start Cine
		   "ASERIES_PAGE_M1",//Previous Image 
		   "ASERIES_PAGE_P1",//Next Image 
		   "ADVANCE_SERIES_PREVIOUS",//Load Previous Series  
		   "ADVANCE_SERIES_NEXT",//Load Next Series   
		   "APP_MD_CONNECTED",//Confirm MD Order Card 
		   "APP_CALL_MD",//Call MD Order Card 
		   "APP_WORKLIST_NEXT_STUDY_MARK_CURRENT_READ",//Save to Server Order Card 
		   "STUDY_CLOSE_WINDOW",//Close All Order Card 
		   "APP_WORKLIST_CLOSE_STUDY",//Close Study Order Card 
		   "APP_WORKLIST_MARK_AS_READ_CLOSE_STUDY",//Mark As Read and Close Order<br>Card 
		   "STUDY_HANGING_HP_SP_PREV_STEP",//Previous Display Set 
		   "STUDY_HANGING_HP_SP_NEXT_STEP",//Next Display Set  
		   "STUDY_USE_PRESENTATION",//User Preset 
		   "STUDY_HANGING_PROTOCOL_BEST_HP",//Best Match Display Set 
		   "ASERIES_PAGE_DOWN",//Previous Frame 
		   "ASERIES_PAGE_UP",//Next Frame 
		   "ASERIES_PAGE_UP_KEY",//Page Up 
		   "ASERIES_PAGE_FIRST",//First Frame 
		   "ASERIES_PAGE_LAST",//Last Frame 
		   "STUDY_LOAD_NEXT_SERIES_SET",//Next Series Set 
		   "IMAGE_SET_KEY_IMAGE",//Key Image 
		   "IMAGE_SET_KEY_IMAGE_WITH_DESCRIPTION",//Key Image with Description  
		   "IMAGE_SET_KEY_IMAGE_WITHOUT_DESCRIPTION",//Key Image without Description 
		   "SERIES_GROUP_WINDOW",
		   "STUDY_GROUP_ALL_WINDOWS",
		   "SERIES_GLOBAL_STACK_WINDOW",//Reverse 
		   "STUDY_OPEN_NEXT_PRIOR",//Next  
		   "STUDY_OPEN_PREV_PRIOR",//Prior
		   "OPEN_NEXT_RECENTLY_VIEWED_STUDY",
		   "OPEN_PREVIOUS_RECENTLY_VIEWED_STUDY",
		   "IMAGE_CLIPBOARD_HANDLER_FULL",//Print to Clipboard 
		   "IMAGE_CLIPBOARD_HANDLER_SCREEN",
		   "IMAGE_PRINT",//Print  
		   "SERIES_CLONE_WINDOW",
		   "APP_FULL_SCREEN_DISPLAY_MODE_TOGGLE",//Toggle Full Screen 
		   "STUDY_CLIPBOARD_HANDLER_URL",//Copy URL
		   "ASERIES_SET_MOUSE_MODE_MAGNIFY",//Toggle Magnify mode  
		   "IMAGE_SAVE_SERIES",//Save Series
		   "APP_PRECACHING_TOGGLE",//Toggle Precaching 
		   "ANNOTATION_DELETE_SELECTED_FORWARDER",
		   "ASERIES_SET_MOUSE_MODE_DUAL_LINK_MAGNIFY",
		   "ASERIES_SET_MOUSE_MODE_BINOCULAR",
		   "ASERIES_SET_MOUSE_MODE_HOTLIGHT",
		   "IMAGE_SELECT",
		   "IMAGE_SELECT_SERIES",
		   "DUMP_DICOM",//Copy DICOM metadata to ...  
		   "CLEANUP_ALL_CHILD_DIALOGUES",
		   "IMAGE_VERTICAL_PLUMB_LINE_TOOL",//New Vertical Plumb Line   
		   "IMAGE_HORIZONTAL_PLUMB_LINE_TOOL",//New Horizontal Plumb Line  
		   "IMAGE_CIRCLE_MEASUREMENT",//New Circle Measurement
		   "IMAGE_CIRCLE_TOOL",//Toggle Circle measure mode  
		   "THREED_RESET_ORIGINAL_2D_DATASET",
		   "SCROLL_MG_PRIORS",
		   "IMAGE_HOTLIGHT_TOOL",//Toggle Hotlight mode  
		   "IMAGE_DUAL_LINK_MAGNIFY_GLASS_TOGGLE",//Toggle Dual-link Magnify  
		   "DICOM_SEND_KEY_IMAGES",//Save DICOM Key Images  
		   "RELEASE_TOOL",//Release All Tool Bindings
		   "MAMMO_3D_2D_TOGGLE",//Toggle 3D/2D
		   "THREED_DISPLAY_TERARECON_WINDOW"//3D Rendering
    ));
	
	/**
	 * Not user-configurable, and the constructor passes this list unchanged. Numbered presets,
	 * layouts and study steps live here, while the generic WL_PRESETS_x stays configurable.
	 */
	private static List<String> sIntroducedNonConfigurableActionsList = new ArrayList<>(Arrays.asList(   
	      "WL_PRESETS_0",//W/W preset 0   
	      "WL_PRESETS_1",//W/W preset 1   
	      "WL_PRESETS_2",//W/W preset 2   
	      "WL_PRESETS_3",//W/W preset 3   
	      "WL_PRESETS_4",//W/W preset 4   
	      "WL_PRESETS_5",//W/W preset 5   
	      "WL_PRESETS_6",//W/W preset 6   
	      "WL_PRESETS_7",//W/W preset 7   
	      "WL_PRESETS_8",//W/W preset 8   
	      "WL_PRESETS_9",//W/W preset 9   
	      "STUDY_SERIES_LAYOUT_3x4",//Layout 3 x 4
	      "STUDY_SERIES_LAYOUT_1x1",//Single Image Display Set
	      "STUDY_SERIES_LAYOUT_1x2_HK",//Horizontal Comparison
	      "STUDY_SERIES_LAYOUT_1x3",//Layout 1 x 3
	      "STUDY_SERIES_LAYOUT_2x2",//Layout 2 x 2
	      "STUDY_SERIES_LAYOUT_2x3",//Layout 2 x 3
	      "STUDY_SERIES_LAYOUT_2x4",//Layout 2 x 4
	      "STUDY_SERIES_LAYOUT_3x3",//Layout 3 x 3
	      "APP_STUDY_LAYOUT_1",//Study Layout 1
	      "APP_STUDY_LAYOUT_2",//Study Layout 2
	      "APP_STUDY_LAYOUT_3",//Study Layout 3
	      "APP_STUDY_LAYOUT_4",//Study Layout 4
	      "APP_STUDY_LAYOUT_5",//Study Layout 5
	      "APP_STUDY_LAYOUT_6",//Study Layout 6
	      "APP_STUDY_LAYOUT_7",//Study Layout 7
	      "APP_STUDY_LAYOUT_8",//Study Layout 8
	      "APP_STUDY_LAYOUT_9",//Study Layout 9
	      "STUDY_STEP_0",//Quadrant 1
	      "STUDY_STEP_1",//Quadrant 2
	      "STUDY_STEP_2",//Quadrant 3
	      "STUDY_STEP_3",//Quadrant 4
	      "STUDY_STEP_4",//Quadrant 5
	      "STUDY_STEP_5",//Quadrant 6
	      "STUDY_STEP_6",//Quadrant 7
	      "STUDY_STEP_7",//Quadrant 8
	      "STUDY_STEP_8",//Quadrant 9
	      "STUDY_STEP_9",//Quadrant 10
	      "ViewerCommand.WL_PRESETS_SHFT_0",//W/W preset of Line Chest  
	      "ViewerCommand.WL_PRESETS_SHFT_1",//W/W preset of Chest  
	      "ViewerCommand.WL_PRESETS_SHFT_2",//W/W preset of Mediastinum/Curved MPR  
	      "ViewerCommand.WL_PRESETS_SHFT_3",//W/W preset of Liver/Brain  
	      "ViewerCommand.WL_PRESETS_SHFT_4",//W/W preset of Lungs/Curved CPR   
	      "ViewerCommand.WL_PRESETS_SHFT_5",//W/W preset of Muscle/Pelvis  
	      "ViewerCommand.WL_PRESETS_SHFT_6",//W/W preset of Bone/Ileum  
	      "ViewerCommand.WL_PRESETS_SHFT_7",//W/W preset of Vessels/Curved MPR  
	      "ViewerCommand.WL_PRESETS_SHFT_8",//W/W preset of Curved CPR  
	      "ViewerCommand.WL_PRESETS_SHFT_9",//W/W preset of Reconstructed Surface  
	      "ViewerCommand.WL_PRESETS_ALT_0",//Custom W/W preset 0
	      "ViewerCommand.WL_PRESETS_ALT_1",//Custom W/W preset 1
	      "ViewerCommand.WL_PRESETS_ALT_2",//Custom W/W preset 2
	      "ViewerCommand.WL_PRESETS_ALT_3",//Custom W/W preset 3
	      "ViewerCommand.WL_PRESETS_ALT_4",//Custom W/W preset 4
	      "ViewerCommand.WL_PRESETS_ALT_5",//Custom W/W preset 5
	      "ViewerCommand.WL_PRESETS_ALT_6",//Custom W/W preset 6
	      "ViewerCommand.WL_PRESETS_ALT_7",//Custom W/W preset 7
	      "ViewerCommand.WL_PRESETS_ALT_8",//Custom W/W preset 8
	      "ViewerCommand.WL_PRESETS_ALT_9",//Custom W/W preset 9
	      "STUDY_STEP_10",//Quadrant 11
	      "STUDY_STEP_11",//Quadrant 12
	      "STUDY_STEP_12",//Quadrant 13
	      "STUDY_STEP_13",//Quadrant 14
	      "STUDY_STEP_14",//Quadrant 15
	      "STUDY_STEP_15",//Quadrant 16
	      "STUDY_STEP_16",//Quadrant 17
	      "STUDY_STEP_17",//Quadrant 18
	      "STUDY_STEP_18",//Quadrant 19
	      "STUDY_STEP_19",//Quadrant 20
	      "STUDY_STEP_20",//Quadrant 21 
	      "STUDY_STEP_21",//Quadrant 22 
	      "STUDY_STEP_22",//Quadrant 23 
	      "STUDY_STEP_23",//Quadrant 24 
	      "STUDY_STEP_24",//Quadrant 25 
	      "STUDY_STEP_25",//Quadrant 26 
	      "STUDY_STEP_26",//Quadrant 27 
	      "STUDY_STEP_27",//Quadrant 28 
	      "STUDY_STEP_28",//Quadrant 29 
	      "STUDY_STEP_29",//Quadrant 30 
	      "STUDY_STEP_30",//Quadrant 31 
	      "STUDY_STEP_31",//Quadrant 32 
	      "STUDY_STEP_32",//Quadrant 33 
	      "STUDY_STEP_33",//Quadrant 34 
	      "STUDY_STEP_34",//Quadrant 35 
	      "STUDY_STEP_35",//Quadrant 36 
	      "STUDY_STEP_36",//Quadrant 37 
	      "STUDY_STEP_37",//Quadrant 38 
	      "STUDY_STEP_38",//Quadrant 39 
	      "STUDY_STEP_39",//Quadrant 40 
	      "SERIES_STOP_CINE"//Stop Cine
    ));

	/**
	 * Hides the parent's static getInstance, so KeyboardShortcutDefaultMode.getInstance() still
	 * returns the system-wide instance, a separate object from this one. Creating this instance
	 * runs the parent's protected no-argument constructor, so the parent's init with its three
	 * actions is not run for it.
	 */
	public static KeyboardShortcutImageReviewMode getInstance()
	{
		if (sInstance == null)
		{
			sInstance = new KeyboardShortcutImageReviewMode(sDisplayPrefix);
		}
		return sInstance;
	}

	protected KeyboardShortcutImageReviewMode()
	{
	}
	
	/**
	 * Appends in a fixed order: workflow statuses, then macro codes, then route destinations, all
	 * after the built-in actions. The static list itself grows, so its contents at this moment are
	 * what init receives. Being private, this constructor is reached only through getInstance.
	 */
	private KeyboardShortcutImageReviewMode(String theDisplayPrefix)
	{
		//Add Workflow statuses to the list
		sIntroducedConfigurableActionsList.addAll(getDefaultWorkflowStatus());
		// Macro codes sit beside action names as plain strings; a macro code equal to an action
		// name appears twice.
		sIntroducedConfigurableActionsList.addAll(getMacrosList());
		//Add DICOM Devices to the list
		List<String> aRouteStudyDicomDevices = getRouteStudyDicomDevices();
		// Null means offline, no routing privilege or no targets; nothing is appended then.
		if (aRouteStudyDicomDevices != null) 
		{
			sIntroducedConfigurableActionsList.addAll(aRouteStudyDicomDevices);
		}
		// Fresh Vector copies, so later changes to the static lists do not reach the mode. Only
		// image review is passed as context, and the last three list arguments are null as in the
		// default mode.
		init(new Vector<KeyboardShortcutMode.UserContext>(sUserContextList), sDisplayPrefix,
            new Vector<String>(sIntroducedConfigurableActionsList), new Vector<String>(sIntroducedNonConfigurableActionsList),
            null, null, null);
	}

}
