package com.torvodor.viewer.command;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.MouseActionItem;

import java.util.HashMap;

/**
 * String ids for viewer commands, plus the few flags and the shared registry that go with them.
 * Every String and the first boolean here are compile-time constants, so their values are copied
 * into each class that reads them, and changing a value means recompiling those classes too.
 */
public class ViewerCommand {
	
	/**
	 * Code that uses these ids matches them by string value. A field can be renamed freely, but
	 * changing a value breaks anything that still holds the old string.
	 */
	public static final String 	STUDY_HANGING_HP_SP_NEXT_STEP = "STUDY_HANGING_HP_SP_NEXT_STEP";
	public static final String 	STUDY_HANGING_HP_SP_PREV_STEP = "STUDY_HANGING_HP_SP_PREV_STEP";
	public static final String 	STUDY_HANGING_PROTOCOL_BEST_HP = "STUDY_HANGING_PROTOCOL_BEST_HP";
	public static final String 	STUDY_USE_PRESENTATION = "STUDY_USE_PRESENTATION";
	public static final String 	STUDY_MANAGE_HANGING_PROTOCOL = "STUDY_MANAGE_HANGING_PROTOCOL";
	public static final String 	STUDY_SERIES_LAYOUT_MENU_3x3 = "STUDY_SERIES_LAYOUT_MENU_3x3";
	public static final String 	OPEN_NEXT_RECENTLY_VIEWED_STUDY = "OPEN_NEXT_RECENTLY_VIEWED_STUDY";
	public static final String 	OPEN_PREVIOUS_RECENTLY_VIEWED_STUDY = "OPEN_PREVIOUS_RECENTLY_VIEWED_STUDY";
	public static final String 	APP_PREFERENCE_MENU = "APP_PREFERENCE_MENU";
	public static final String 	APP_LAUNCH_THUMBNAIL_VIEWER = "APP_LAUNCH_THUMBNAIL_VIEWER";
	public static final String 	APP_SHOW_PATIENT_DASHBOARD = "APP_SHOW_PATIENT_DASHBOARD";
	public static final String 	APP_SHOW_STATDX = "APP_SHOW_STATDX";
	public static final String 	APP_WORKLIST_PREV_STUDY = "APP_WORKLIST_PREV_STUDY";
	public static final String 	APP_WORKLIST_NEXT_STUDY = "APP_WORKLIST_NEXT_STUDY";
	public static final String 	APP_WORKLIST_NEXT_STUDY_MARK_CURRENT_READ = "APP_WORKLIST_NEXT_STUDY_MARK_CURRENT_READ";
	public static final String 	APP_WORKLIST_SKIP_TO_NEXT_STUDY = "APP_WORKLIST_SKIP_TO_NEXT_STUDY";
	public static final String 	APP_WORKLIST_MARK_AS_READ_CLOSE_STUDY = "APP_WORKLIST_MARK_AS_READ_CLOSE_STUDY";
	public static final String 	APP_WORKLIST_CLOSE_STUDY = "APP_WORKLIST_CLOSE_STUDY";
	public static final String 	APP_CALL_MD = "APP_CALL_MD";
	public static final String 	APP_MD_CONNECTED = "APP_MD_CONNECTED";
	public static final String 	OPEN_PDF_HELP_FILE = "OPEN_PDF_HELP_FILE";
	public static final String 	APP_VOICE_CLIP = "APP_VOICE_CLIP";
	public static final String  THREED_CHANGE_RENDER_TYPE_MIP ="THREED_CHANGE_RENDER_TYPE_MIP";
	public static final String  THREED_CHANGE_RENDER_TYPE_CVR ="THREED_CHANGE_RENDER_TYPE_CVR";
	public static final String  THREED_SPINNING_MIP_TOGGLE = "THREED_SPINNING_MIP_TOGGLE";
	public static final String 	THREED_SHOW_MIP = "THREED_SHOW_MIP";
	public static final String 	SERIES_OPEN_CINE_DIALOG = "SERIES_OPEN_CINE_DIALOG";
	public static final String 	SERIES_SORT_MENU = "SERIES_SORT_MENU";
	public static final String 	SERIES_CLONE_WINDOW = "SERIES_CLONE_WINDOW";
	public static final String 	SERIES_IMAGE_LEVEL_MANIPULATION = "SERIES_IMAGE_LEVEL_MANIPULATION";
	public static final String 	IMAGE_DICOM6000_OVERLAY_MENU = "IMAGE_DICOM6000_OVERLAY_MENU";
	public static final String 	IMAGE_DISPLAY_CAD_MARKINGS = "IMAGE_DISPLAY_CAD_MARKINGS";
	public static final String  STUDY_STRUCTURED_REPORTS = "STUDY_STRUCTURED_REPORTS";
	public static final String  STUDY_PRESENTATION_STATES = "STUDY_PRESENTATION_STATES";
	public static final String  IMAGE_DISPLAY_US_REGION_INFO = "IMAGE_DISPLAY_US_REGION_INFO";
	public static final String  IMAGE_SPINE_LABEL_PREFERENCES_MENU = "IMAGE_SPINE_LABEL_PREFERENCES_MENU";
	public static final String 	STUDY_SPINE_LABEL_OPTIONS_MENU = "STUDY_SPINE_LABEL_OPTIONS_MENU";
	public static final String 	IMAGE_VOI_LUT = "IMAGE_VOI_LUT";
	public static final String 	STUDY_EXPORT = "STUDY_EXPORT";
	
	/**
	 * These four are lower-case kind values, not command ids. None of them equals any command id
	 * in this class.
	 */
	public static final String TYPE_MENU = "menu";
	public static final String TYPE_MENU_CHECKBOX = "checkbox";
	public static final String TYPE_MENU_RADIO = "radio";
	public static final String TYPE_ACTION = "action";
	
	public static final String 	THREED_RESET_BUTTON = "THREED_RESET_BUTTON";
	public static final String 	THREED_MANUAL_SLAB = "THREED_MANUAL_SLAB";
	
	/**
	 * The plain digit presets, the SHFT set and the ALT set each run 0 to 9. Only this group has
	 * the extra "_x" entry below.
	 */
	public static final String 	WL_PRESETS_0 = "WL_PRESETS_0";
    public static final String 	WL_PRESETS_1 = "WL_PRESETS_1";
    public static final String 	WL_PRESETS_2 = "WL_PRESETS_2";
    public static final String 	WL_PRESETS_3 = "WL_PRESETS_3";
    public static final String 	WL_PRESETS_4 = "WL_PRESETS_4";
    public static final String 	WL_PRESETS_5 = "WL_PRESETS_5";
    public static final String 	WL_PRESETS_6 = "WL_PRESETS_6";
    public static final String 	WL_PRESETS_7 = "WL_PRESETS_7";
    public static final String 	WL_PRESETS_8 = "WL_PRESETS_8";
    public static final String 	WL_PRESETS_9 = "WL_PRESETS_9";
    public static final String 	WL_PRESETS_x = "WL_PRESETS_x";
    /**
     * From here through WL_PRESETS_ALT_9 every value carries a "ViewerCommand." prefix that
     * WL_PRESETS_0 to WL_PRESETS_x do not. A string built from the field name alone will not match
     * these.
     */
    public static final String 	WL_PRESETS_SHFT_0 = "ViewerCommand.WL_PRESETS_SHFT_0";
    public static final String 	WL_PRESETS_SHFT_1 = "ViewerCommand.WL_PRESETS_SHFT_1";
    public static final String 	WL_PRESETS_SHFT_2 = "ViewerCommand.WL_PRESETS_SHFT_2";
    public static final String 	WL_PRESETS_SHFT_3 = "ViewerCommand.WL_PRESETS_SHFT_3";
    public static final String 	WL_PRESETS_SHFT_4 = "ViewerCommand.WL_PRESETS_SHFT_4";
    public static final String 	WL_PRESETS_SHFT_5 = "ViewerCommand.WL_PRESETS_SHFT_5";
    public static final String 	WL_PRESETS_SHFT_6 = "ViewerCommand.WL_PRESETS_SHFT_6";
    public static final String 	WL_PRESETS_SHFT_7 = "ViewerCommand.WL_PRESETS_SHFT_7";
    public static final String 	WL_PRESETS_SHFT_8 = "ViewerCommand.WL_PRESETS_SHFT_8";
    public static final String 	WL_PRESETS_SHFT_9 = "ViewerCommand.WL_PRESETS_SHFT_9";

    public static final String 	WL_PRESETS_ALT_0 = "ViewerCommand.WL_PRESETS_ALT_0";
    public static final String 	WL_PRESETS_ALT_1 = "ViewerCommand.WL_PRESETS_ALT_1";
    public static final String 	WL_PRESETS_ALT_2 = "ViewerCommand.WL_PRESETS_ALT_2";
    public static final String 	WL_PRESETS_ALT_3 = "ViewerCommand.WL_PRESETS_ALT_3";
    public static final String 	WL_PRESETS_ALT_4 = "ViewerCommand.WL_PRESETS_ALT_4";
    public static final String 	WL_PRESETS_ALT_5 = "ViewerCommand.WL_PRESETS_ALT_5";
    public static final String 	WL_PRESETS_ALT_6 = "ViewerCommand.WL_PRESETS_ALT_6";
    public static final String 	WL_PRESETS_ALT_7 = "ViewerCommand.WL_PRESETS_ALT_7";
    public static final String 	WL_PRESETS_ALT_8 = "ViewerCommand.WL_PRESETS_ALT_8";
    public static final String 	WL_PRESETS_ALT_9 = "ViewerCommand.WL_PRESETS_ALT_9";
    
    /**
     * These two values match their field names exactly, unlike the preset groups around them.
     */
    public static final String  ADVANCE_SERIES_NEXT = "ADVANCE_SERIES_NEXT";
    public static final String  ADVANCE_SERIES_PREVIOUS = "ADVANCE_SERIES_PREVIOUS";
	
	
	/**
	 * These values drop the THREED_ prefix that the field names carry, so compare against the
	 * value, not the name.
	 */
	public static final String 		THREED_PRESET_MENU_BONE_MSCL = "PRESET_MENU_BONE_MSCL";
	public static final String 		THREED_PRESET_MENU_BONE_ENDOSC_FLY = "PRESET_MENU_BONE_ENDOSC_FLY";
	public static final String 		THREED_PRESET_MENU_BONE_SCN = "PRESET_MENU_BONE_SCN";
	public static final String		THREED_PRESET_MENU_HEAD_NECK_FLY_END="PRESET_MENU_HEAD_NECK_FLY_END";
	public static final String		THREED_PRESET_MENU_HEART_FLY="PRESET_MENU_HEART_FLY";
	public static final String		THREED_PRESET_MENU_FACE = "PRESET_MENU_FACE";
	public static final String		THREED_PRESET_MENU_PET_START = "PRESET_MENU_PET_START";
	public static final String 		THREED_PRESET_MENU_BONE_THICK_FMIP="PRESET_MENU_BONE_THICK_FMIP";
	public static final String 		THREED_PRESET_MENU_BONE_TRSCN="PRESET_MENU_BONE_TRSCN";
	public static final String 		THREED_PRESET_MENU_BONE="PRESET_MENU_BONE";
	
	public static final String 		THREED_PAGE_UP = "THREED_PAGE_UP";
	public static final String 		THREED_PAGE_DOWN = "THREED_PAGE_DOWN";
	public static final String 		THREED_PAGE_START = "THREED_PAGE_START";
	public static final String 		THREED_PAGE_END = "THREED_PAGE_END";
	
	public static final String 		DELETE_LAST_CREATED_SPINELABEL = "DELETE_LAST_CREATED_SPINELABEL";
	
	public static final String 	THREED_POINTER_TEXT_ANNOTATION = "THREED_POINTER_TEXT_ANNOTATION";
	
	public static final String 	THREED_FLIP_HORIZONTAL = "THREED_FLIP_HORIZONTAL";
	public static final String 	THREED_FLIP_VERTICAL = "THREED_FLIP_VERTICAL";
	public static final String 	THREED_RESET_ORIGINAL_2D_DATASET = "THREED_RESET_ORIGINAL_2D_DATASET";
	public static final String 	THREED_REFERENCE_LINES_VISIBILITY_TOGGLE = "THREED_REFERENCE_LINES_VISIBILITY_TOGGLE";
	public static final String 	THREED_MIP_FULL_VOLUME = "THREED_MIP_FULL_VOLUME";
	public static final String 	THREED_3D_ROTATEX = "THREED_3D_ROTATEX";
	public static final String 	THREED_3D_ROTATEY = "THREED_3D_ROTATEY";
	public static final String 	THREED_3D_ROTATEZ = "THREED_3D_ROTATEZ";
	public static final String 	THREED_3D_ROTATE90X = "THREED_3D_ROTATE90X";
	public static final String 	THREED_3D_ROTATE90Y = "THREED_3D_ROTATE90Y";
	public static final String 	THREED_3D_ROTATE90Z = "THREED_3D_ROTATE90Z";
	
	public static final String 	DELETE_ANNOTATION ="DELETE_ANNOTATION";
	/**
	 * The value is "CUTLINES", without the _MENU suffix of the field name.
	 */
	public static final String 	CUTLINES_MENU= "CUTLINES";
	
	public static final String 	DELETE_ALL_ANNOTATION ="DELETE_ALL_ANNOTATION";
	public static final String 	DELETE_ALL_REGION_ANALYSIS_ANNOTATION ="DELETE_ALL_REGION_ANALYSIS_ANNOTATION";
	public static final String 	UNDO_ANNOTATION ="UNDO_ANNOTATION";

	/**
	 * The value omits the STUDY_ prefix of the field name.
	 */
	public static final String 	STUDY_THIRD_PARTY_SYNCHRONIZATION = "THIRD_PARTY_SYNCHRONIZATION";
	
	public static final String 	IM_CLIENT = "IM_CLIENT";
	/**
	 * The value is "XML_DROP_BUTTON", which shares no word with the STUDY_ part of the field name.
	 */
	public static final String 	STUDY_XML_DROP = "XML_DROP_BUTTON";
	
	public static final String 	IMAGE_THREE_IN_ONE_TOOL = "IMAGE_THREE_IN_ONE_TOOL";
	/**
	 * The ASERIES_SET_MOUSE_MODE_ ids are separate strings from the matching IMAGE_ tool ids, so a
	 * binding made to one does not fire the other.
	 */
	public static final String 	ASERIES_SET_MOUSE_MODE_THREEINONETOOL = "ASERIES_SET_MOUSE_MODE_THREEINONETOOL";
	public static final String 	ASERIES_SET_MOUSE_MODE_VERTICAL_PLUMBLINETOOL = "ASERIES_SET_MOUSE_MODE_VERTICAL_PLUMBLINETOOL";
	public static final String 	ASERIES_SET_MOUSE_MODE_HORIZONTAL_PLUMBLINETOOL = "ASERIES_SET_MOUSE_MODE_HORIZONTAL_PLUMBLINETOOL";
	public static final String 	IMAGE_TRANSICIAL_TOOL = "IMAGE_TRANSICIAL_TOOL";
	
	public static final String 	ASERIES_SET_MOUSE_MODE_TRANSICIALTOOL = "ASERIES_SET_MOUSE_MODE_TRANSICIALTOOL";
	public static final String 	IMAGE_HORIZONTAL_PLUMB_LINE_TOOL = "IMAGE_HORIZONTAL_PLUMB_LINE_TOOL";
	public static final String 	IMAGE_CIRCLE_MEASUREMENT = "IMAGE_CIRCLE_MEASUREMENT";
	public static final String 	IMAGE_CIRCLE_TOOL = "IMAGE_CIRCLE_TOOL";
	public static final String 	IMAGE_VERTICAL_PLUMB_LINE_TOOL = "IMAGE_VERTICAL_PLUMB_LINE_TOOL";
	public static final String 	ASERIES_SET_MOUSE_MODE_JOINTLINETOOL = "ASERIES_SET_MOUSE_MODE_JOINTLINETOOL";
	public static final String 	IMAGE_JOINT_LINE_TOOL = "IMAGE_JOINT_LINE_TOOL";
	
	
	public static final String SWITCH_MAIN_BROWSER_TO_REAL_TIME_WORKLIST = "SWITCH_MAIN_BROWSER_TO_REAL_TIME_WORKLIST";
	public static final String SWITCH_MAIN_BROWSER_TO_QUERY_SEARCH = "SWITCH_MAIN_BROWSER_TO_QUERY_SEARCH";
	public static final String SWITCH_MAIN_BROWSER_TO_LOCAL_STUDY = "SWITCH_MAIN_BROWSER_TO_LOCAL_STUDY";
	public static final String SWITCH_MAIN_BROWSER_TO_RECENTLY_VIEWED = "SWITCH_MAIN_BROWSER_TO_RECENTLY_VIEWED";
	public static final String SWITCH_MAIN_BROWSER_TO_TEACHING_WORKLIST = "SWITCH_MAIN_BROWSER_TO_TEACHING_WORKLIST";
	public static final String SWITCH_MAIN_BROWSER_TO_PATIENT_RECORD = "SWITCH_MAIN_BROWSER_TO_PATIENT_RECORD";

	public static final String OPEN_NEW_REAL_TIME_WORKLIST_BROWSER = "OPEN_NEW_REAL_TIME_WORKLIST_BROWSER";
	public static final String OPEN_NEW_TEACHING_WORKLIST_BROWSER = "OPEN_NEW_TEACHING_WORKLIST_BROWSER";
	
	public static final String OPEN_NEW_QUERY_SEARCH_BROWSER = "OPEN_NEW_QUERY_SEARCH_BROWSER";
	public static final String OPEN_NEW_LOCAL_STUDY_BROWSER = "OPEN_NEW_LOCAL_STUDY_BROWSER";
	public static final String OPEN_NEW_RECENTLY_VIEWED_BROWSER = "OPEN_NEW_RECENTLY_VIEWED_BROWSER";	
			
	public static final String OPEN_MANAGEMENT_PAGES = "OPEN_MANAGEMENT_PAGES";
	
	public static final String DISPLAY_KEYBOARD_SHORTCUT_ASSIGNMENTS = "DISPLAY_KEYBOARD_SHORTCUT_ASSIGNMENTS";
	public static final String CLEANUP_ALL_CHILD_DIALOGUES = "CLEANUP_ALL_CHILD_DIALOGUES";
	
	public static final String OPEN_STUDY_IN_RIS_MENU = "OPEN_STUDY_IN_RIS_MENU";
	
	public static final String DUMP_DICOM = "DUMP_DICOM";
	public static final String STUDY_COMMENTS_VIEWER = "STUDY_COMMENTS_VIEWER";
	public static final String STUDY_APPLY_PRESENTATON = "STUDY_APPLY_PRESENTATON";
	
	public static final String MARKTATION_REPORT_PREVIEW = "MARKTATION_REPORT_PREVIEW";
	
	public static final String QC_SAVE_PRESENTATION = "QC_SAVE_PRESENTATION";
	public static final String QC_SEND_CIMS = "QC_SEND_CIMS";
	
	public static final String IMAGE_MASK_TOOL = "IMAGE_MASK_TOOL";
	public static final String QC_SAVE_IMAGE = "QC_SAVE_IMAGE";
	public static final String QC_DELETE_MASK = "QC_DELETE_MASK";
	
	public static final String IMAGE_FREE_TEXT_ANNOTATION_TOOL = "IMAGE_FREE_TEXT_ANNOTATION_TOOL";
	/**
	 * The value names the annotation tool and omits "MOUSE_MODE", so it differs from the field
	 * name.
	 */
	public static final String ASERIES_SET_MOUSE_MODE_FREE_TEXT_TOOL = "ASERIES_SET_FREE_TEXT_ANNOTATION_TOOL";
	
	public static final String ADD_STUDY_COMMENTS = "ADD_STUDY_COMMENTS";
	public static final String DICOM_SEND_KEY_IMAGES = "DICOM_SEND_KEY_IMAGES";
	
	public static final String CLEAR_ACTIVE_XML_INTEGRATIONS = "CLEAR_ACTIVE_XML_INTEGRATIONS";
	
	public static final String ACTIVATE_MERGE_PACS_VIEWER = "ACTIVATE_MERGE_PACS_VIEWER";
	public static final String DEACTIVATE_MERGE_PACS_VIEWER = "DEACTIVATE_MERGE_PACS_VIEWER";
	
	public static final String LAUNCH_PRIMARY_VIEWER_NO_MACRO = "LAUNCH_PRIMARY_VIEWER_NO_MACRO";
	public static final String SAVE_VIEWER_ANNOTATIONS = "SAVE_VIEWER_ANNOTATIONS";
	
	public static final String SAVE_BREAST_MARKTATION_LANDMARKS = "SAVE_BREAST_MARKTATION_LANDMARKS";
	public static final String CLOSE_BREAST_MARKTATION_LANDMARKS_WINDOW = "CLOSE_BREAST_MARKTATION_LANDMARKS_WINDOW";

	public static final String RELEASE_TOOL = "RELEASE_TOOL";
	/**
	 * This is the only id here in mixed case, and string comparison is case sensitive, so
	 * "PREFERENCES" will not match it.
	 */
	public static final String PREFERENCES = "Preferences";

	public static final String MAMMO_3D_2D_TOGGLE = "MAMMO_3D_2D_TOGGLE";
	/**
	 * A dotted value unlike MAMMO_3D_2D_TOGGLE above. The two fields hold different strings and
	 * never match each other.
	 */
	public static final String MAMMO_TOGGLE_VIEWER_CMD = "series.Mammo3D2DToggle";
	
	
	/**
	 * Unlike the two flags below, this is a literal and never consults preferences, so only a
	 * rebuild changes it.
	 */
	public static final	boolean		IS_MARKTATION_ACCESSIBLE_FOR_RELEASE = false; 
	/**
	 * Read once, when this class initializes, so a later change to this server preference is not
	 * seen until the class is loaded again. If the lookup throws here, initialization fails with
	 * ExceptionInInitializerError and every later use of the class fails with
	 * NoClassDefFoundError. Reading a String constant from another class does not start this
	 * initialization, because those values are inlined; reading this field or the one below does.
	 */
	public static final boolean	IS_AUTO_REGISTRATION_ENABLED = (PreferenceManager.getInstance().getServerConfiguration().getBooleanPref("Pacs.UseAutoRegistration.Enable", true));
	/**
	 * The same single read as above, but with false passed in place of true.
	 */
	public static final boolean IS_REGION_ANALYSIS_ENABLED = (PreferenceManager.getInstance().getServerConfiguration().getBooleanPref("Pacs.UseRegionAnalysis.Enable", false));
	
	/**
	 * One map shared by the whole class. HashMap is not synchronized, so use from more than one
	 * thread must be coordinated by callers. A put under an existing key replaces the earlier
	 * entry, and a get for an unknown key returns null.
	 */
	private static HashMap<String, ViewerCommand> itsViewerCommands = new HashMap<String, ViewerCommand>();
		
	private String commandClass;
	private String commandName;
	private MouseActionItem.MouseType commandType;
	
	private String itsToolTip;
	
	private String itsDescription;
	
	private boolean useSourceCommandAdapter;

}
