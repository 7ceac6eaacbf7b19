/*
 * Builds a lookup table from command ids to ViewerCommand descriptors, each holding an adapter
 * string, a display name that seeds the tooltip, a description, a source-adapter flag and a mouse
 * type. Class initialization reads two server preferences and registers the fixed entries. It then
 * merges those from PopulateViewerCommands and last one per macro from MacroManager, so a later
 * source replaces an earlier one under the same id. Callers fetch entries by id, usually with the
 * constants declared here, and the static add, update and remove methods edit the same shared map.
 * Entries are shared, so setter calls on one reach every holder.
 */
package com.torvodor.viewer.command;

import com.torvodor.preferences.EnumPreferenceTypes;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.MouseActionItem;
import com.torvodor.viewer.synth.ui.macro.MacroManager;
import com.zennerel.pacs.services.MacroDto;

import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * String ids for viewer commands, plus the few flags and the shared registry that go with them.
 * Every String and the first boolean here are compile-time constants, so their values are copied
 * into each class that reads them, and changing a value means recompiling those classes too.
 * <p>
 * Holds a static registry from key string to ViewerCommand, filled once when the class is
 * initialized. The first constructor argument of every fixed entry follows a "scope.Name" pattern,
 * optionally followed by space-separated arguments, e.g. "image.Zoom 4" or "threed.Rotate3D X 90".
 * Constructors with two, three, four and five arguments are used. The five-argument form always
 * passes false and MouseActionItem.MouseType.Tool. The four-argument form appears once, for
 * STUDY_REPORT_VIEWER, and passes true.
 */
public class ViewerCommand {
	
	/**
	 * These ids equal string keys put in the static block, where the keys are written as literals
	 * rather than through these constants. Renaming a value here without changing the matching put
	 * makes the lookup miss. For example STUDY_HANGING_HP_SP_NEXT_STEP finds the entry with
	 * adapter string "study.StepShiftHpSp 1", and the PREV id below finds the same adapter with
	 * -1.
	 */
	public static final String 	STUDY_HANGING_HP_SP_NEXT_STEP = "STUDY_HANGING_HP_SP_NEXT_STEP";
	public static final String 	STUDY_HANGING_HP_SP_PREV_STEP = "STUDY_HANGING_HP_SP_PREV_STEP";
	/**
	 * Maps to "study.UseBestHangingProtocol" with no argument, unlike STUDY_USE_PRESENTATION
	 * below, whose adapter string ends in a fixed 0 ("study.UseStudyPresentation 0").
	 */
	public static final String 	STUDY_HANGING_PROTOCOL_BEST_HP = "STUDY_HANGING_PROTOCOL_BEST_HP";
	public static final String 	STUDY_USE_PRESENTATION = "STUDY_USE_PRESENTATION";
	public static final String 	STUDY_MANAGE_HANGING_PROTOCOL = "STUDY_MANAGE_HANGING_PROTOCOL";
	/**
	 * Its registered entry runs "study.SeriesWindowLayoutMenu 3 3" with an empty command name. The
	 * constructor copies the name into the tooltip, so the tooltip also starts out empty until
	 * setToolTip or updateViewerCommand changes it.
	 */
	public static final String 	STUDY_SERIES_LAYOUT_MENU_3x3 = "STUDY_SERIES_LAYOUT_MENU_3x3";
	/**
	 * The NEXT id is registered with argument 1 and a label about the older study, and the
	 * PREVIOUS id with -1 and a label about the newer study. The adapter receives only the signed
	 * argument, so keep each sign with its id when editing either entry.
	 */
	public static final String 	OPEN_NEXT_RECENTLY_VIEWED_STUDY = "OPEN_NEXT_RECENTLY_VIEWED_STUDY";
	public static final String 	OPEN_PREVIOUS_RECENTLY_VIEWED_STUDY = "OPEN_PREVIOUS_RECENTLY_VIEWED_STUDY";
	/**
	 * Maps to "app.PreferenceMenu", whose command name is the same text as the PREFERENCES
	 * constant further down. The two strings are independent literals, so editing one does not
	 * change the other.
	 */
	public static final String 	APP_PREFERENCE_MENU = "APP_PREFERENCE_MENU";
	public static final String 	APP_LAUNCH_THUMBNAIL_VIEWER = "APP_LAUNCH_THUMBNAIL_VIEWER";
	/**
	 * Registered with adapter "app.OpenPatientDashboard". The id and the adapter name share no
	 * words, so a text search for one does not turn up the other.
	 */
	public static final String 	APP_SHOW_PATIENT_DASHBOARD = "APP_SHOW_PATIENT_DASHBOARD";
	public static final String 	APP_SHOW_STATDX = "APP_SHOW_STATDX";
	/**
	 * The worklist ids map to adapters in the worklist scope, none of which take arguments. For
	 * example APP_WORKLIST_NEXT_STUDY_MARK_CURRENT_READ maps to
	 * "worklist.WorklistUnlockMarkReadAllStudies" and APP_WORKLIST_SKIP_TO_NEXT_STUDY to
	 * "worklist.WorklistSkipAndUnlockAllStudiesGetNextStudy".
	 */
	public static final String 	APP_WORKLIST_PREV_STUDY = "APP_WORKLIST_PREV_STUDY";
	public static final String 	APP_WORKLIST_NEXT_STUDY = "APP_WORKLIST_NEXT_STUDY";
	public static final String 	APP_WORKLIST_NEXT_STUDY_MARK_CURRENT_READ = "APP_WORKLIST_NEXT_STUDY_MARK_CURRENT_READ";
	public static final String 	APP_WORKLIST_SKIP_TO_NEXT_STUDY = "APP_WORKLIST_SKIP_TO_NEXT_STUDY";
	public static final String 	APP_WORKLIST_MARK_AS_READ_CLOSE_STUDY = "APP_WORKLIST_MARK_AS_READ_CLOSE_STUDY";
	public static final String 	APP_WORKLIST_CLOSE_STUDY = "APP_WORKLIST_CLOSE_STUDY";
	/**
	 * APP_CALL_MD runs "worklist.ConveyResults" and APP_MD_CONNECTED runs "worklist.TalkToMD", so
	 * the id alone does not reveal the adapter; find the matching put in the static block.
	 */
	public static final String 	APP_CALL_MD = "APP_CALL_MD";
	public static final String 	APP_MD_CONNECTED = "APP_MD_CONNECTED";
	public static final String 	OPEN_PDF_HELP_FILE = "OPEN_PDF_HELP_FILE";
	public static final String 	APP_VOICE_CLIP = "APP_VOICE_CLIP";
	/**
	 * The two render-type ids share the adapter "threed.ChangeRenderType" and differ only in the
	 * trailing MIP or CVR argument. THREED_CHANGE_RENDER_TYPE is registered on the same adapter
	 * with no argument at all.
	 */
	public static final String  THREED_CHANGE_RENDER_TYPE_MIP ="THREED_CHANGE_RENDER_TYPE_MIP";
	public static final String  THREED_CHANGE_RENDER_TYPE_CVR ="THREED_CHANGE_RENDER_TYPE_CVR";
	public static final String  THREED_SPINNING_MIP_TOGGLE = "THREED_SPINNING_MIP_TOGGLE";
	/**
	 * THREED_SHOW_MIP runs "threed.ShowMIP MIP", an adapter separate from the render-type change
	 * above even though both pass MIP.
	 */
	public static final String 	THREED_SHOW_MIP = "THREED_SHOW_MIP";
	/**
	 * These series ids map to series-scoped adapters with no arguments. For example
	 * SERIES_CLONE_WINDOW maps to "series.CloneWindow", a different adapter from
	 * "threed.CloneWindow" under THREED_CLONE_WINDOW.
	 */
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
	/**
	 * No put in the static block uses this value, so a lookup with it finds an entry only if the
	 * dynamic command list or a macro code supplies the same string.
	 */
	public static final String 	IMAGE_VOI_LUT = "IMAGE_VOI_LUT";
	/**
	 * Maps to "study.CreateDICOMDir"; the id and the adapter name differ, so search the static
	 * block by id when tracing it.
	 */
	public static final String 	STUDY_EXPORT = "STUDY_EXPORT";
	
	/**
	 * These four lowercase values are not keys of the registry, and nothing in this class reads
	 * them. getViewerCommand("menu") would find an entry only if a dynamic or macro id were that
	 * exact string, since HashMap compares keys with equals, which is case-sensitive for String.
	 */
	public static final String TYPE_MENU = "menu";
	public static final String TYPE_MENU_CHECKBOX = "checkbox";
	public static final String TYPE_MENU_RADIO = "radio";
	public static final String TYPE_ACTION = "action";
	
	/**
	 * THREED_RESET_BUTTON maps to "threed.ResetThreed" with the short name "Reset", and
	 * THREED_MANUAL_SLAB maps to "threed.ManualSlabAdjust". Both use the two-argument constructor,
	 * so their descriptions start empty and their type is Action.
	 */
	public static final String 	THREED_RESET_BUTTON = "THREED_RESET_BUTTON";
	public static final String 	THREED_MANUAL_SLAB = "THREED_MANUAL_SLAB";
	
	/**
	 * WL_PRESETS_0 to WL_PRESETS_9 are bare keys: digit n maps to "series.WLPresetForwarder
	 * WLPresets n", labelled "Window Level Preset n". WL_PRESETS_x instead maps to
	 * "image.WindowLevel WLLastManual -1", which uses a different scope and adapter.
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
     * Unlike the plain presets, these values start with the "ViewerCommand." prefix, and the keys
     * put in the static block carry the same prefix. A lookup with the bare text
     * "WL_PRESETS_SHFT_3" therefore misses. WL_PRESETS_SHFT_3, whose value is
     * "ViewerCommand.WL_PRESETS_SHFT_3", finds "series.WLPresetForwarder WLShiftPresets 3",
     * labelled "Window Level Preset 13".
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

    /**
     * The same prefix rule applies as for the shifted presets. Digit n passes "WLAltPresets n" to
     * the forwarder while the label shows 20 + n, so WL_PRESETS_ALT_4 is labelled "Window Level
     * Preset 24" but its adapter still receives 4.
     */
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
     * ADVANCE_SERIES_NEXT and ADVANCE_SERIES_PREVIOUS run "series.AdvanceSeries 1" and
     * "series.AdvanceSeries -1". These are the very adapter strings the
     * SERIES_CINE_ADVANCE_SERIES_* entries use, so only names and descriptions tell the two pairs
     * apart.
     */
    public static final String  ADVANCE_SERIES_NEXT = "ADVANCE_SERIES_NEXT";
    public static final String  ADVANCE_SERIES_PREVIOUS = "ADVANCE_SERIES_PREVIOUS";
	
	
	/**
	 * Each value drops the THREED_ prefix of its constant name and equals a registry key. For
	 * example THREED_PRESET_MENU_FACE holds "PRESET_MENU_FACE", which maps to
	 * "threed.Apply3DPreset Face". Passing the constant's name text as a string would miss.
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
	/**
	 * The BONE entry maps to "threed.Apply3DPreset" with no preset argument, while every sibling
	 * in this group passes one, such as Bone_SCN or PET_Start.
	 */
	public static final String 		THREED_PRESET_MENU_BONE="PRESET_MENU_BONE";
	
	/**
	 * These ids map to "threed.Page" with up, down, first and last. This mirrors the 2D
	 * "abstractseries.Page" entries, which use the same four words.
	 */
	public static final String 		THREED_PAGE_UP = "THREED_PAGE_UP";
	public static final String 		THREED_PAGE_DOWN = "THREED_PAGE_DOWN";
	public static final String 		THREED_PAGE_START = "THREED_PAGE_START";
	public static final String 		THREED_PAGE_END = "THREED_PAGE_END";
	
	/**
	 * Maps to "image.DeleteLastCreatedSpineLabel" through the three-argument constructor, so the
	 * entry is an Action carrying a description.
	 */
	public static final String 		DELETE_LAST_CREATED_SPINELABEL = "DELETE_LAST_CREATED_SPINELABEL";
	
	/**
	 * The id runs "threed.ArrowAnnotationTool" and is registered as a Tool through the
	 * five-argument constructor with an empty description.
	 */
	public static final String 	THREED_POINTER_TEXT_ANNOTATION = "THREED_POINTER_TEXT_ANNOTATION";
	
	/**
	 * The 3D flips go through the rotate adapter as "threed.Rotate H" and "threed.Rotate V",
	 * whereas the 2D flips pass a number to "image.Flip".
	 */
	public static final String 	THREED_FLIP_HORIZONTAL = "THREED_FLIP_HORIZONTAL";
	public static final String 	THREED_FLIP_VERTICAL = "THREED_FLIP_VERTICAL";
	public static final String 	THREED_RESET_ORIGINAL_2D_DATASET = "THREED_RESET_ORIGINAL_2D_DATASET";
	public static final String 	THREED_REFERENCE_LINES_VISIBILITY_TOGGLE = "THREED_REFERENCE_LINES_VISIBILITY_TOGGLE";
	public static final String 	THREED_MIP_FULL_VOLUME = "THREED_MIP_FULL_VOLUME";
	/**
	 * The rotate ids pass an axis letter, then a degree count, to "threed.Rotate3D":
	 * THREED_3D_ROTATEX sends "X 1" for one degree and THREED_3D_ROTATE90X sends "X 90".
	 * THREED_ROTATE is separate and passes only "90" to "threed.Rotate".
	 */
	public static final String 	THREED_3D_ROTATEX = "THREED_3D_ROTATEX";
	public static final String 	THREED_3D_ROTATEY = "THREED_3D_ROTATEY";
	public static final String 	THREED_3D_ROTATEZ = "THREED_3D_ROTATEZ";
	public static final String 	THREED_3D_ROTATE90X = "THREED_3D_ROTATE90X";
	public static final String 	THREED_3D_ROTATE90Y = "THREED_3D_ROTATE90Y";
	public static final String 	THREED_3D_ROTATE90Z = "THREED_3D_ROTATE90Z";
	
	public static final String 	DELETE_ANNOTATION ="DELETE_ANNOTATION";
	/**
	 * The value "CUTLINES", not the constant's name, is the registry key. A lookup through
	 * CUTLINES_MENU finds "image.CutLinesMenu".
	 */
	public static final String 	CUTLINES_MENU= "CUTLINES";
	
	/**
	 * These delete ids map to image-scoped adapters. The region-analysis delete is registered
	 * whether or not IS_REGION_ANALYSIS_ENABLED is true, because the static block never reads that
	 * flag.
	 */
	public static final String 	DELETE_ALL_ANNOTATION ="DELETE_ALL_ANNOTATION";
	public static final String 	DELETE_ALL_REGION_ANALYSIS_ANNOTATION ="DELETE_ALL_REGION_ANALYSIS_ANNOTATION";
	/**
	 * No put in the static block uses "UNDO_ANNOTATION"; it resolves only through the dynamic list
	 * or a macro code of that text.
	 */
	public static final String 	UNDO_ANNOTATION ="UNDO_ANNOTATION";

	/**
	 * The value drops the STUDY_ prefix and equals the key "THIRD_PARTY_SYNCHRONIZATION", which
	 * maps to "study.ThirdPartySynchronizationCommand".
	 */
	public static final String 	STUDY_THIRD_PARTY_SYNCHRONIZATION = "THIRD_PARTY_SYNCHRONIZATION";
	
	public static final String 	IM_CLIENT = "IM_CLIENT";
	/**
	 * STUDY_XML_DROP holds "XML_DROP_BUTTON", and no fixed entry uses that key, so it resolves
	 * only when a dynamic or macro id of that text exists.
	 */
	public static final String 	STUDY_XML_DROP = "XML_DROP_BUTTON";
	
	/**
	 * These ids come in pairs. The IMAGE_ id is a Tool-type entry naming the image adapter, here
	 * "image.ThreeInOneTool". The ASERIES_SET_MOUSE_MODE_ id is an Action that passes a mode word
	 * to "abstractseries.SetMouseMode", here "mouseModeThreeInOne".
	 */
	public static final String 	IMAGE_THREE_IN_ONE_TOOL = "IMAGE_THREE_IN_ONE_TOOL";
	public static final String 	ASERIES_SET_MOUSE_MODE_THREEINONETOOL = "ASERIES_SET_MOUSE_MODE_THREEINONETOOL";
	public static final String 	ASERIES_SET_MOUSE_MODE_VERTICAL_PLUMBLINETOOL = "ASERIES_SET_MOUSE_MODE_VERTICAL_PLUMBLINETOOL";
	public static final String 	ASERIES_SET_MOUSE_MODE_HORIZONTAL_PLUMBLINETOOL = "ASERIES_SET_MOUSE_MODE_HORIZONTAL_PLUMBLINETOOL";
	/**
	 * The values and adapter strings are matched as exact text. The transicial tool maps to
	 * "image.TransicialTool" and its mouse-mode id passes "mouseModeTransischial", so each
	 * spelling must stay as written for lookups by these strings to keep matching.
	 */
	public static final String 	IMAGE_TRANSICIAL_TOOL = "IMAGE_TRANSICIAL_TOOL";
	
	public static final String 	ASERIES_SET_MOUSE_MODE_TRANSICIALTOOL = "ASERIES_SET_MOUSE_MODE_TRANSICIALTOOL";
	/**
	 * The plumb-line ids share "image.PlumbLineTool" and differ only in the H or V argument
	 * appended to it.
	 */
	public static final String 	IMAGE_HORIZONTAL_PLUMB_LINE_TOOL = "IMAGE_HORIZONTAL_PLUMB_LINE_TOOL";
	/**
	 * The circle ids append an enum constant name to "image.CircleTool", so
	 * IMAGE_CIRCLE_MEASUREMENT runs "image.CircleTool WITHMEASUREMENT". Renaming that constant in
	 * EnumPreferenceTypes changes the adapter string.
	 */
	public static final String 	IMAGE_CIRCLE_MEASUREMENT = "IMAGE_CIRCLE_MEASUREMENT";
	public static final String 	IMAGE_CIRCLE_TOOL = "IMAGE_CIRCLE_TOOL";
	public static final String 	IMAGE_VERTICAL_PLUMB_LINE_TOOL = "IMAGE_VERTICAL_PLUMB_LINE_TOOL";
	public static final String 	ASERIES_SET_MOUSE_MODE_JOINTLINETOOL = "ASERIES_SET_MOUSE_MODE_JOINTLINETOOL";
	public static final String 	IMAGE_JOINT_LINE_TOOL = "IMAGE_JOINT_LINE_TOOL";
	
	
	/**
	 * Each switch id passes an index to the SwitchBrowserView adapter. As the labels state, 0 is
	 * the real-time worklist, 1 query search, 2 local study, 3 recently viewed, 4 teaching
	 * worklist and 5 patient record.
	 */
	public static final String SWITCH_MAIN_BROWSER_TO_REAL_TIME_WORKLIST = "SWITCH_MAIN_BROWSER_TO_REAL_TIME_WORKLIST";
	public static final String SWITCH_MAIN_BROWSER_TO_QUERY_SEARCH = "SWITCH_MAIN_BROWSER_TO_QUERY_SEARCH";
	public static final String SWITCH_MAIN_BROWSER_TO_LOCAL_STUDY = "SWITCH_MAIN_BROWSER_TO_LOCAL_STUDY";
	public static final String SWITCH_MAIN_BROWSER_TO_RECENTLY_VIEWED = "SWITCH_MAIN_BROWSER_TO_RECENTLY_VIEWED";
	public static final String SWITCH_MAIN_BROWSER_TO_TEACHING_WORKLIST = "SWITCH_MAIN_BROWSER_TO_TEACHING_WORKLIST";
	public static final String SWITCH_MAIN_BROWSER_TO_PATIENT_RECORD = "SWITCH_MAIN_BROWSER_TO_PATIENT_RECORD";

	/**
	 * The open-new ids use their own index order for the OpenNewBrowser adapter: 0 real-time
	 * worklist, 1 teaching worklist, 2 query search, 3 local study, 4 recently viewed, 5
	 * management pages. Query search is therefore 1 when switching but 2 when opening a new
	 * window, so indices cannot be copied between the two families.
	 */
	public static final String OPEN_NEW_REAL_TIME_WORKLIST_BROWSER = "OPEN_NEW_REAL_TIME_WORKLIST_BROWSER";
	public static final String OPEN_NEW_TEACHING_WORKLIST_BROWSER = "OPEN_NEW_TEACHING_WORKLIST_BROWSER";
	
	public static final String OPEN_NEW_QUERY_SEARCH_BROWSER = "OPEN_NEW_QUERY_SEARCH_BROWSER";
	public static final String OPEN_NEW_LOCAL_STUDY_BROWSER = "OPEN_NEW_LOCAL_STUDY_BROWSER";
	public static final String OPEN_NEW_RECENTLY_VIEWED_BROWSER = "OPEN_NEW_RECENTLY_VIEWED_BROWSER";	
			
	public static final String OPEN_MANAGEMENT_PAGES = "OPEN_MANAGEMENT_PAGES";
	
	/**
	 * DISPLAY_KEYBOARD_SHORTCUT_ASSIGNMENTS maps to "app.DisplayKeyboardShortcuts", and
	 * CLEANUP_ALL_CHILD_DIALOGUES maps to the browser-scoped CleanupChildWindows adapter.
	 */
	public static final String DISPLAY_KEYBOARD_SHORTCUT_ASSIGNMENTS = "DISPLAY_KEYBOARD_SHORTCUT_ASSIGNMENTS";
	public static final String CLEANUP_ALL_CHILD_DIALOGUES = "CLEANUP_ALL_CHILD_DIALOGUES";
	
	public static final String OPEN_STUDY_IN_RIS_MENU = "OPEN_STUDY_IN_RIS_MENU";
	
	/**
	 * DUMP_DICOM runs "image.DumpDICOMAttributes", a separate adapter from
	 * "image.DisplayDICOMAttributes" under IMAGE_DISPLAY_DICOM_ATTRIBUTES.
	 */
	public static final String DUMP_DICOM = "DUMP_DICOM";
	public static final String STUDY_COMMENTS_VIEWER = "STUDY_COMMENTS_VIEWER";
	/**
	 * The value matches the put key letter for letter and maps to
	 * "study.ApplyPresentationStateCommand". Changing the spelling on only one side makes the
	 * lookup miss.
	 */
	public static final String STUDY_APPLY_PRESENTATON = "STUDY_APPLY_PRESENTATON";
	
	/**
	 * No put in the static block uses "MARKTATION_REPORT_PREVIEW", so a lookup finds it only
	 * through a dynamic or macro id of that text.
	 */
	public static final String MARKTATION_REPORT_PREVIEW = "MARKTATION_REPORT_PREVIEW";
	
	/**
	 * QC_SAVE_PRESENTATION runs "app.SavePresentationChanges" and the send id below runs
	 * "app.SendToPlugin". Both come from the two-argument constructor, so their descriptions are
	 * empty.
	 */
	public static final String QC_SAVE_PRESENTATION = "QC_SAVE_PRESENTATION";
	public static final String QC_SEND_CIMS = "QC_SEND_CIMS";
	
	/**
	 * IMAGE_MASK_TOOL is a Tool entry on "image.MaskTool". Its save and delete companions are
	 * Actions: QC_SAVE_IMAGE on "app.SaveImage" and QC_DELETE_MASK on
	 * "image.DeleteViewerAnnotations".
	 */
	public static final String IMAGE_MASK_TOOL = "IMAGE_MASK_TOOL";
	public static final String QC_SAVE_IMAGE = "QC_SAVE_IMAGE";
	public static final String QC_DELETE_MASK = "QC_DELETE_MASK";
	
	public static final String IMAGE_FREE_TEXT_ANNOTATION_TOOL = "IMAGE_FREE_TEXT_ANNOTATION_TOOL";
	/**
	 * The value is "ASERIES_SET_FREE_TEXT_ANNOTATION_TOOL", not the constant's name. That is the
	 * put key whose adapter passes "mouseModeBurnt-InText" to "abstractseries.SetMouseMode".
	 */
	public static final String ASERIES_SET_MOUSE_MODE_FREE_TEXT_TOOL = "ASERIES_SET_FREE_TEXT_ANNOTATION_TOOL";
	
	/**
	 * ADD_STUDY_COMMENTS runs "study.AddStudyComments" and DICOM_SEND_KEY_IMAGES runs
	 * "app.DICOMSendKeyImages"; both are Actions built with descriptions.
	 */
	public static final String ADD_STUDY_COMMENTS = "ADD_STUDY_COMMENTS";
	public static final String DICOM_SEND_KEY_IMAGES = "DICOM_SEND_KEY_IMAGES";
	
	/**
	 * Maps to "worklist.ClearViewerXMLIntegrationList" as an Action with a description.
	 */
	public static final String CLEAR_ACTIVE_XML_INTEGRATIONS = "CLEAR_ACTIVE_XML_INTEGRATIONS";
	
	/**
	 * The activate and deactivate ids map to two separate worklist adapters rather than one
	 * adapter with an on/off argument.
	 */
	public static final String ACTIVATE_MERGE_PACS_VIEWER = "ACTIVATE_MERGE_PACS_VIEWER";
	public static final String DEACTIVATE_MERGE_PACS_VIEWER = "DEACTIVATE_MERGE_PACS_VIEWER";
	
	/**
	 * LAUNCH_PRIMARY_VIEWER_NO_MACRO maps to "worklist.LaunchPrimaryViewerNoMacro", and
	 * SAVE_VIEWER_ANNOTATIONS maps to "app.SaveViewerAnnotations".
	 */
	public static final String LAUNCH_PRIMARY_VIEWER_NO_MACRO = "LAUNCH_PRIMARY_VIEWER_NO_MACRO";
	public static final String SAVE_VIEWER_ANNOTATIONS = "SAVE_VIEWER_ANNOTATIONS";
	
	/**
	 * Neither landmark id has a put in the static block, so both resolve only through the dynamic
	 * list or a macro code of the same text.
	 */
	public static final String SAVE_BREAST_MARKTATION_LANDMARKS = "SAVE_BREAST_MARKTATION_LANDMARKS";
	public static final String CLOSE_BREAST_MARKTATION_LANDMARKS_WINDOW = "CLOSE_BREAST_MARKTATION_LANDMARKS_WINDOW";

	/**
	 * RELEASE_TOOL maps to "app.ReleaseToolInAdvancedMouseMode" as an Action.
	 */
	public static final String RELEASE_TOOL = "RELEASE_TOOL";
	/**
	 * PREFERENCES is not a registry key. Its text equals the command name given to the
	 * APP_PREFERENCE_MENU entry, so it suits a comparison with getCommandName(), not a
	 * getViewerCommand lookup.
	 */
	public static final String PREFERENCES = "Preferences";

	/**
	 * MAMMO_3D_2D_TOGGLE is the key. MAMMO_TOGGLE_VIEWER_CMD holds that entry's adapter string
	 * "series.Mammo3D2DToggle", so it matches getCommandClass() of the entry rather than any key.
	 */
	public static final String MAMMO_3D_2D_TOGGLE = "MAMMO_3D_2D_TOGGLE";
	public static final String MAMMO_TOGGLE_VIEWER_CMD = "series.Mammo3D2DToggle";
	
	
	/**
	 * Nothing in this class reads this flag. Because its value is folded into readers' compiled
	 * code, a block a reader guards with it stays skipped for as long as the flag is false.
	 */
	public static final	boolean		IS_MARKTATION_ACCESSIBLE_FOR_RELEASE = false; 
	/**
	 * The initializer calls a method, so this is not a compile-time constant. It is evaluated
	 * once, during class initialization and before the registry map exists, since static
	 * initializers run in source order. A later change to "Pacs.UseAutoRegistration.Enable" is not
	 * seen while the class stays loaded. PreferenceManager must already be usable when
	 * ViewerCommand is first touched, because an exception here fails class initialization with
	 * ExceptionInInitializerError.
	 */
	public static final boolean	IS_AUTO_REGISTRATION_ENABLED = (PreferenceManager.getInstance().getServerConfiguration().getBooleanPref("Pacs.UseAutoRegistration.Enable", true));
	/**
	 * This flag is read once in the same way as the one above, but passes false next to its key
	 * where that flag passes true. The static block registers the region-analysis tools without
	 * consulting it.
	 */
	public static final boolean IS_REGION_ANALYSIS_ENABLED = (PreferenceManager.getInstance().getServerConfiguration().getBooleanPref("Pacs.UseRegionAnalysis.Enable", false));
	
	/**
	 * One map shared by the whole class. HashMap is not synchronized, so use from more than one
	 * thread must be coordinated by callers. A put under an existing key replaces the earlier
	 * entry, and a get for an unknown key returns null.
	 * Keyed by command name. A put with a key that is already present silently replaces the
	 * earlier value, so each key must be unique across this block and the two merged maps. HashMap
	 * keeps no insertion order, so iterating it does not reproduce the order of the puts below.
	 * Writes made during static initialization become visible to every thread once the class is
	 * initialized. Any change to the map after that point would need its own synchronization.
	 */
	private static HashMap<String, ViewerCommand> itsViewerCommands = new HashMap<String, ViewerCommand>();
		
	/**
	 * Macro entries put "MacroCommandAdapter" followed by the macro code here, and the GAP entry
	 * puts the bare "GAP". There is no setter, so the value stays as constructed.
	 */
	private String commandClass;
	// Properties that can be set via constructor
	private String commandName;
	/**
	 * Defaults to Action through the constructor chain and is Tool only where the five-argument
	 * form passes it. setCommandType can change it later on the shared instance.
	 */
	private MouseActionItem.MouseType commandType;
	
	// Properties
	private String itsToolTip;
	
	/**
	 * Empty for entries built with the two-argument constructor. For dynamic entries it holds the
	 * "commandDescription" value, which is null when that inner key is absent.
	 */
	private String itsDescription;
	
	/**
	 * There is no setter, so the value given at construction is kept for the life of the entry.
	 * Macro and dynamic entries get false through the three-argument chain.
	 */
	private boolean useSourceCommandAdapter;

	/**
	 * Declared above the static block, which matters because static initializers run in source
	 * order and the block logs in its first statement. With this declaration below the block,
	 * itsLogger would still be null there and class initialization would fail.
	 */
	private static final Logger itsLogger = Logger.
			getLogger(ViewerCommand.class);

    static {
    	// The start and completion messages bracket the whole registration, including the dynamic
    	// and macro merges. A start message with no matching completion message in the log points
    	// to an exception raised during registration.
    	itsLogger.info("loading viewer commands Started.");
                            
		//Abstract Annotation commands
        itsViewerCommands.put("IMAGE_ANGLE_MEASUREMENT", new ViewerCommand( "image.AngleMeasurementTool", "Image Angle Measurement", "", false, MouseActionItem.MouseType.Tool));
        // Five-argument entries pass an empty description explicitly because that form requires
        // one, and they become Tool entries. ANNOTATION_EDIT_FORWARDER just below uses the
        // three-argument form, so it is an Action with useSourceCommandAdapter false.
        itsViewerCommands.put("IMAGE_ANNOTATION_EDIT", new ViewerCommand( "image.AnnotationEdit", "Image Annotation Edit", "", false, MouseActionItem.MouseType.Tool));
        itsViewerCommands.put("ANNOTATION_EDIT_FORWARDER", new ViewerCommand( "series.AnnotationEditForwarder", "Series Annotation Edit", "Selects all annotations."));
        // Two-argument entries such as this one get an empty description and a tooltip equal to
        // their name, here "Delete Selected Image Annotations".
        itsViewerCommands.put("IMAGE_ANNOTATION_DELETE_SELECTED", new ViewerCommand( "image.DeleteSelectedAnnotations", "Delete Selected Image Annotations"));
        itsViewerCommands.put("ANNOTATION_DELETE_SELECTED_FORWARDER", new ViewerCommand( "series.DeleteSelectedAnnotationsForwarder", "Delete Selected Series Annotations", "Deletes all currently-selected annotations in the viewport."));
        itsViewerCommands.put("IMAGE_SINGLE_IMAGE_TOGGLE", new ViewerCommand( "image.SingleImageToggle", "Single Image Toggle"));
        // The right-click menus are registered under the abstractseries scope as Tool entries, so
        // getCommandType reports Tool for them, just as for the mouse tools.
        itsViewerCommands.put("ASERIESRIGHT_CLICK_MENU", new ViewerCommand( "abstractseries.RightClickMenu", "Right Click Menu", "", false, MouseActionItem.MouseType.Tool));
        itsViewerCommands.put("ANNOTATION_RIGHT_CLICK_MENU", new ViewerCommand( "abstractseries.AnnotationRightClickMenu", "Annotation Right Click Menu", "", false, MouseActionItem.MouseType.Tool));
        itsViewerCommands.put("SERIES_AUTO_SCROLL", new ViewerCommand( "series.AutoScroll", "Auto Scroll", "", false, MouseActionItem.MouseType.Tool));
        itsViewerCommands.put("SERIES_REGISTRATION_MANUAL_ADJUST", new ViewerCommand( "series.RegistrationManualAdjust", "Registration Manual Adjust", "", false, MouseActionItem.MouseType.Tool));
        itsViewerCommands.put("SERIES_SKIM_PAGE", new ViewerCommand( "series.SkimPage", "Skim Page", "", false, MouseActionItem.MouseType.Tool));
        itsViewerCommands.put("ASERIES_PAGE", new ViewerCommand( "abstractseries.Page", "Page", "", false, MouseActionItem.MouseType.Tool));
        // ASERIES_PAGE_UP and ASERIES_PAGE_UP_KEY carry the same adapter string, name and
        // description. They differ only in command type: Tool here and Action for the _KEY entry.
        itsViewerCommands.put("ASERIES_PAGE_UP", new ViewerCommand( "abstractseries.Page up", "Page Up", "Returns to the previous set of n images, where n is the number of images displayed at a time in the series window (based on the Image Layout).", false, MouseActionItem.MouseType.Tool));
        itsViewerCommands.put("ASERIES_PAGE_UP_KEY", new ViewerCommand( "abstractseries.Page up", "Page Up", "Returns to the previous set of n images, where n is the number of images displayed at a time in the series window (based on the Image Layout)."));
        // Page down is registered only in the three-argument form, so its single entry is an
        // Action.
        itsViewerCommands.put("ASERIES_PAGE_DOWN", new ViewerCommand( "abstractseries.Page down", "Page Down", "Advances to the next set of n images, where n is the number of images displayed at a time in the series window (based on the Image Layout)."));
        // The single-step entries pass signed offsets, "-1" and "+1", while first and last pass
        // words. All four share the adapter "abstractseries.Page".
        itsViewerCommands.put("ASERIES_PAGE_M1", new ViewerCommand( "abstractseries.Page -1", "Return to Previous Image", "Navigates to the previous image in the series viewport."));
        itsViewerCommands.put("ASERIES_PAGE_P1", new ViewerCommand( "abstractseries.Page +1", "Advance to Next Image", "Advances to the next image."));
        itsViewerCommands.put("ASERIES_PAGE_FIRST", new ViewerCommand( "abstractseries.Page first", "Go to First Image in Series", "Navigates to the first image in the series."));
        itsViewerCommands.put("ASERIES_PAGE_LAST", new ViewerCommand( "abstractseries.Page last",  "Go to Last Image in Series", "Navigates to the last image in the series."));
        // FIXED 100 passes a mode word followed by a value to the zoom adapter, unlike the bare
        // numeric steps below. The number is kept as text inside the adapter string.
        itsViewerCommands.put("IMAGE_FULL_RESOLUTION", new ViewerCommand( "image.Zoom FIXED 100", "Zoom to Full Resolution", "Shows the images in this series viewport (and any other grouped series viewports) at full resolution."));
        // The zoom ids pass one signed step. IMAGE_ZOOM sends 2 and IMAGE_ZOOM_4 sends 4, both as
        // Tool, while IMAGE_ZOOM_MINUS_4 sends -4 as an Action.
        itsViewerCommands.put("IMAGE_ZOOM", new ViewerCommand( "image.Zoom 2", "Increase Zoom Level by 2", "", false, MouseActionItem.MouseType.Tool));
        // Keyword arguments are carried as exact text in the adapter string. The key
        // IMAGE_ZOOM_SYNCHORINZED_QUADRANT and its argument share the spelling SYNCHORINZED, and a
        // lookup must use the key letter for letter.
        itsViewerCommands.put("IMAGE_INTELLIGENT_ZOOM", new ViewerCommand( "image.Zoom INTELLIGENT_ZOOM", "Intelligent zoom"));
        itsViewerCommands.put("IMAGE_ZOOM_FIT_TO_SCREEN", new ViewerCommand( "image.Zoom FIT_TO_SCREEN", "Center and Zoom/Synchronized Intelligent Zoom", "Applies Intelligent Synchronized Zoom for Mammo images; Centers and zooms for other modalities."));
        itsViewerCommands.put("IMAGE_ZOOM_SYNCHORINZED_QUADRANT", new ViewerCommand( "image.Zoom SYNCHORINZED_QUADRANT_ZOOM", "Synchronized Quadrant View", "Presents the Synchronized Quadrant View (Mammo)."));
        itsViewerCommands.put("IMAGE_ZOOM_4", new ViewerCommand( "image.Zoom 4", "Increase Zoom Level by 4", "Increases the zoom factor (zooms in).", false, MouseActionItem.MouseType.Tool));
        itsViewerCommands.put("IMAGE_ZOOM_MINUS_4", new ViewerCommand( "image.Zoom -4",  "Decrease Zoom Level by 4", "Decreases the zoom factor (zooms out)."));
        itsViewerCommands.put("IMAGE_PAN", new ViewerCommand( "image.Pan", "Pan", "", false, MouseActionItem.MouseType.Tool));
        // The pan entries pass a direction word followed by an amount, for example "right 3". All
        // three are two-argument Actions, unlike the IMAGE_PAN Tool above.
        itsViewerCommands.put("IMAGE_PAN_RIGHT_3", new ViewerCommand( "image.Pan right 3", "Pan Right"));
        itsViewerCommands.put("IMAGE_PAN_UP_3", new ViewerCommand( "image.Pan up 3", "Pan Up by 3"));
        itsViewerCommands.put("IMAGE_PAN_DOWN_3", new ViewerCommand( "image.Pan down 3", "Pan Down by 3"));
        // IMAGE_WINDOW_LEVEL is the Tool form of "image.WindowLevel". The four entries below add a
        // sub-operation and a signed step, such as "WindowLeft -1" and "LevelIncrease +1", and are
        // Actions.
        itsViewerCommands.put("IMAGE_WINDOW_LEVEL", new ViewerCommand( "image.WindowLevel", "Window Level", "", false, MouseActionItem.MouseType.Tool));
        itsViewerCommands.put("IMAGE_WINDOW_LEFT", new ViewerCommand( "image.WindowLevel WindowLeft -1", "Decrease Window (Window/Level)", "Decreases the Window (Window/Level) for the images in this series viewport (and any other grouped series viewports)."));
        itsViewerCommands.put("IMAGE_WINDOW_RIGHT", new ViewerCommand( "image.WindowLevel WindowRight +1", "Increase Window (Window/Level)", "Increases the Window (Window/Level) for the images in this series viewport (and any other grouped series viewports)."));
        itsViewerCommands.put("IMAGE_LEVEL_INCREASE", new ViewerCommand( "image.WindowLevel LevelIncrease +1", "Increase Level (Window/Level)", "Increases the Level (Window/Level) for the images in this series viewport (and any other grouped series viewports)."));
        itsViewerCommands.put("IMAGE_LEVEL_DECREASE", new ViewerCommand( "image.WindowLevel LevelDecrease -1", "Decrease Level (Window/Level)", "Decreases the Level (Window/Level) for the images in this series viewport (and any other grouped series viewports)."));
        
        // ASERIES_SET_MOUSE_MODE passes no mode word; the ASERIES_SET_MOUSE_MODE_* entries further
        // down append one, such as mouseModeZoom.
        itsViewerCommands.put("ASERIES_SET_MOUSE_MODE", new ViewerCommand( "abstractseries.SetMouseMode", "Set Mouse Mode"));
        // This cycle entry has an empty name, so its tooltip is also empty until it is set later.
        itsViewerCommands.put("ASERIES_SET_CYCLE_MOUSE_MODE", new ViewerCommand( "abstractseries.SetCycleMouseMode", ""));
        itsViewerCommands.put("ASERIES_CONFIGURE_CYCLE_MOUSE_MODE", new ViewerCommand( "abstractseries.ConfigureMouseCycleModeList", "Configure Mouse mode cycle"));
        // These keys are the values of the DELETE_* constants above, so lookups through those
        // constants land on these entries.
        itsViewerCommands.put("DELETE_ANNOTATION", new ViewerCommand( "image.DeleteAnnotation", "Delete Annotation"));
        itsViewerCommands.put("DELETE_ALL_ANNOTATION", new ViewerCommand( "image.DeleteAllAnnotation", "Delete All Annotations"));
        itsViewerCommands.put("DELETE_ALL_REGION_ANALYSIS_ANNOTATION", new ViewerCommand( "image.DeleteAllRegionAnalysisAnnotation",  "Delete All Region Analysis Annotations"));
        itsViewerCommands.put("CUTLINES", new ViewerCommand( "image.CutLinesMenu", "Cut Lines"));
        // QC_SAVE_IMAGE and QC_DELETE_MASK are keyed by the values of the constants of the same
        // names. One is app-scoped and the other image-scoped.
        itsViewerCommands.put("QC_SAVE_IMAGE", new ViewerCommand( "app.SaveImage", "Save Masks/Text"));
        itsViewerCommands.put("QC_DELETE_MASK", new ViewerCommand( "image.DeleteViewerAnnotations", "Delete Mask/Text"));
        
        //Misc
        itsViewerCommands.put("STUDY_HANGING_PROTOCOL", new ViewerCommand( "study.HangingProtocol","Hanging Protocol"));
        // STUDY_HANGING_PROTOCOL uses the bare "study.HangingProtocol", and SCROLL_MG_PRIORS maps
        // to "study.ScrollMGPriorsCommand".
        itsViewerCommands.put("SCROLL_MG_PRIORS", new ViewerCommand( "study.ScrollMGPriorsCommand","Scroll MG Priors"));
        itsViewerCommands.put("RESET_PRESENTATION", new ViewerCommand( "study.ResetPresentation", "Reset Presentation"));        
        
        // These two use dedicated StepShiftPreviousHpSp and StepShiftNextHpSp adapters.
        // STUDY_HANGING_HP_SP_PREV_STEP and NEXT_STEP later pass -1 and 1 to the shared
        // "study.StepShiftHpSp", so the two pairs are separate entries with separate adapters.
        itsViewerCommands.put("STEP_SHIFT_PREVIOUS_HP_SP", new ViewerCommand( "study.StepShiftPreviousHpSp", "Apply Previous HP/SP"));
        itsViewerCommands.put("STEP_SHIFT_NEXT_HP_SP", new ViewerCommand( "study.StepShiftNextHpSp", "Apply Next HP/SP"));

        //Series layout (big list)
        itsViewerCommands.put("STUDY_SERIES_LAYOUT", new ViewerCommand( "study.SeriesLayout", "Series Layout"));
        // The layout arguments are two numbers in the order the label shows them: "2 4" is
        // labelled 2x4 and "1 4" 1x4. The bare STUDY_SERIES_LAYOUT entry above passes no pair.
        itsViewerCommands.put("STUDY_SERIES_LAYOUT_2x4", new ViewerCommand( "study.SeriesLayout 2 4", "Series Layout 2x4", "Sets the series layout to 2x4."));
        itsViewerCommands.put("STUDY_SERIES_LAYOUT_1x4", new ViewerCommand( "study.SeriesLayout 1 4", "Series Layout 1x4"));
        itsViewerCommands.put("STUDY_SERIES_LAYOUT_1x1", new ViewerCommand( "study.SeriesLayout 1 1", "Series Layout 1x1", "Sets the series layout for this study window to 1x1."));
        itsViewerCommands.put("STUDY_SERIES_LAYOUT_1x2", new ViewerCommand( "study.SeriesLayout 1 2", "Series Layout 1x2"));
        // This entry passes "101 201" instead of a plain pair like its neighbours. The value is
        // kept as written, and the description states which layout results in each case.
        itsViewerCommands.put("STUDY_SERIES_LAYOUT_1x2_HK", new ViewerCommand( "study.SeriesLayout 101 201", "Series Layout 1x2 or 2x1", "Sets the series layout to 1x2 if the Study Layout is 1x1; sets the series layout to 2x1 otherwise."));
        
        
        itsViewerCommands.put("STUDY_SERIES_LAYOUT_1x3", new ViewerCommand( "study.SeriesLayout 1 3", "Series Layout 1x3", "Sets the series layout to 1x3."));
        itsViewerCommands.put("STUDY_SERIES_LAYOUT_2x1", new ViewerCommand( "study.SeriesLayout 2 1", "Series Layout 2x1"));
        itsViewerCommands.put("STUDY_SERIES_LAYOUT_3x1", new ViewerCommand( "study.SeriesLayout 3 1", "Series Layout 3x1"));
        itsViewerCommands.put("STUDY_SERIES_LAYOUT_2x2", new ViewerCommand( "study.SeriesLayout 2 2", "Series Layout 2x2", "Sets the series layout to 2x2."));
        itsViewerCommands.put("STUDY_SERIES_LAYOUT_3x2", new ViewerCommand( "study.SeriesLayout 3 2", "Series Layout 3x2"));
        itsViewerCommands.put("STUDY_SERIES_LAYOUT_3x3", new ViewerCommand( "study.SeriesLayout 3 3", "Series Layout 3x3", "Sets the series layout to 3x3."));
        itsViewerCommands.put("STUDY_SERIES_LAYOUT_4x3", new ViewerCommand( "study.SeriesLayout 4 3", "Series Layout 4x3"));
        itsViewerCommands.put("STUDY_SERIES_LAYOUT_3x4", new ViewerCommand( "study.SeriesLayout 3 4", "Series Layout 3x4", "Sets the series layout to 3x4."));
        itsViewerCommands.put("STUDY_SERIES_LAYOUT_4x2", new ViewerCommand( "study.SeriesLayout 4 2",  "Series Layout 4x2"));
        itsViewerCommands.put("STUDY_SERIES_LAYOUT_2x3", new ViewerCommand( "study.SeriesLayout 2 3", "Series Layout 2x3", "Sets the series layout to 2x3."));
        // Prior navigation passes a signed step to the single "study.OpenNextPrior" adapter: +1
        // for the next comparison study and -1 for the previous one.
        itsViewerCommands.put("STUDY_OPEN_NEXT_PRIOR", new ViewerCommand( "study.OpenNextPrior +1", "Open Next Prior", "Provides rapid review of the next comparison study."));
        itsViewerCommands.put("STUDY_OPEN_PREV_PRIOR", new ViewerCommand( "study.OpenNextPrior -1", "Open Previous Prior", "Provides rapid review of the previous comparison study."));
        //step commands
        int maxStepsToAllow = 39; 
        // The loop bound is inclusive, so maxStepsToAllow = 39 yields 40 entries, STUDY_STEP_0
        // through STUDY_STEP_39. Each adapter gets the zero-based index while the label and
        // description show it plus one. For i = 5 the key is "STUDY_STEP_5", the adapter
        // "app.HandleHPStep 5" and the label "Study Step 6". Raising the bound to 49 adds ten more
        // keys; lookups past the bound miss.
        for ( int i = 0; i <= maxStepsToAllow; i++ ) {
            // String.valueOf(i+1) computes the sum before concatenation. Writing "Study Step " + i
            // + 1 instead would produce "Study Step 51" for i = 5, because string concatenation is
            // evaluated left to right.
            itsViewerCommands.put("STUDY_STEP_" + String.valueOf(i), new ViewerCommand( "app.HandleHPStep " + String.valueOf(i), "Study Step " + String.valueOf(i+1), "Presents step " + String.valueOf(i+1) + " of the current hanging protocol."));
        }

		//STUDY_DICOM_OVERLAY_TOOGLE
		itsViewerCommands.put("STUDY_DICOM_OVERLAY_TOOGLE", new ViewerCommand( "study.DICOMOverlayStudyToggle", "DICOM Overlay Toggle Study Level"));
		
		//STUDY_SHOW_CROSSREFERENCE_LINES
		itsViewerCommands.put("STUDY_SHOW_CROSSREFERENCE_LINES", new ViewerCommand( "study.ShowCrossReferenceLines", "Cross-Reference Lines Toggle"));
		
		//STUDY_SHOW_ANNOTATIONS
		itsViewerCommands.put("STUDY_SHOW_ANNOTATIONS", new ViewerCommand( "study.ShowAnnotations", "Show|Hide 2D Annotations"));
		
		// slice position indicator toggle
		itsViewerCommands.put("STUDY_SLICE_POSITION_INDICATOR_TOGGLE", new ViewerCommand( "study.SlicePositionIndicatorStudyToggle", "Show Slice Position Indicators"));

		// series synchronization
		itsViewerCommands.put("STUDY_SERIES_SYNCHRONIZATION", new ViewerCommand( "study.SeriesSynchronization", "Auto Series Synchronization"));

		//for 3rd party synchronization   
		itsViewerCommands.put("THIRD_PARTY_SYNCHRONIZATION", new ViewerCommand( "study.ThirdPartySynchronizationCommand","3rdPartySynchronization", "Synchronizes with third party applications."));

		// im client
		itsViewerCommands.put("IM_CLIENT", new ViewerCommand( "app.ShowIMClient",  "Launch Contoso Messenger", "Launches Contoso Messenger."));
		
		//STUDY_VOICECLIP
        itsViewerCommands.put("STUDY_VOICECLIP", new ViewerCommand( "study.VoiceClip", "VoiceClip"));
        //These are the definitions for VoiceClip submenus
        //Record
        itsViewerCommands.put("STUDY_VOICECLIP_RECORD", new ViewerCommand( "study.VoiceClip Record", "VoiceClip Record", "Records a Voice Clip."));
        //PlayOrSave
        itsViewerCommands.put("STUDY_VOICECLIP_PLAY_OR_SAVE", new ViewerCommand( "study.VoiceClip PlayOrSave", "VoiceClip Play/Save", "Plays the associated Voice Clip."));
        //Stop
        itsViewerCommands.put("STUDY_VOICECLIP_STOP", new ViewerCommand( "study.VoiceClip Stop", "VoiceClip Stop", "Stops recording, saves, and closes the Voice Clip."));
        //STUDY_TEACHING
        itsViewerCommands.put("STUDY_TEACHING", new ViewerCommand( "study.TeachingTags", "Study Tagging"));
        //STUDY_RECENTLY_VIEWED
        itsViewerCommands.put("STUDY_RECENTLY_VIEWED", new ViewerCommand( "study.RecentlyViewedStudies", "Recently Viewed Studies"));
        // associate worklist
        itsViewerCommands.put("STUDY_ASSOCIATE_WORKLIST", new ViewerCommand( "study.AssociateWorklist", "Associate Worklist"));
        //STUDY_WORKFLOW_STATUS
        itsViewerCommands.put("STUDY_WORKFLOW_STATUS", new ViewerCommand( "study.WorkflowStatus", "Workflow Status"));
        //STUDY_GRANT_ACCESS
        itsViewerCommands.put("STUDY_GRANT_ACCESS", new ViewerCommand( "study.GrantAccess", "Grant Access"));
        //STUDY_ORDER_VIEWER
        itsViewerCommands.put("STUDY_ORDER_VIEWER", new ViewerCommand( "study.OrderViewer", "Order Viewer", "Opens the Order Viewer."));
        //STUDY_ER_VIEWER
        itsViewerCommands.put("STUDY_ER_VIEWER", new ViewerCommand( "study.ERViewer", "ER Viewer"));
        //STUDY_TECH_VIEWER
        itsViewerCommands.put("STUDY_TECH_VIEWER", new ViewerCommand( "study.TechnologistViewer", "Tech Viewer"));
        //STUDY_OPERATOR_VIEWER
        itsViewerCommands.put("STUDY_OPERATOR_VIEWER", new ViewerCommand( "study.OperatorViewer", "Operator Viewer"));
        //STUDY_REPORT_VIEWER
        itsViewerCommands.put("STUDY_REPORT_VIEWER", new ViewerCommand( "study.ReportViewer", "Report Viewer", "Opens the Report Viewer.", true));
        //STUDY_COMMENTS_VIEWER
        itsViewerCommands.put("STUDY_COMMENTS_VIEWER", new ViewerCommand( "study.CommentsViewer", "Comments Viewer"));
        //STUDY_APPLY_PRESENTATON
        itsViewerCommands.put("STUDY_APPLY_PRESENTATON", new ViewerCommand( "study.ApplyPresentationStateCommand",  "Apply Presentation State"));
        //STUDY_CLOSE_WINDOW
        itsViewerCommands.put("STUDY_CLOSE_WINDOW", new ViewerCommand( "study.CloseStudyWindow", "Close Study (Prompt for Study Status)", "Closes the study and prompts for study status update if appropriate."));
        //STUDY_LOAD_NEXT_SERIES_SET
        itsViewerCommands.put("STUDY_LOAD_NEXT_SERIES_SET", new ViewerCommand( "study.LoadNextSeriesSet",  "Load Next Series Set", "Loads the next set of series into the study window."));

        //COMMANDS on application level 
        itsViewerCommands.put("CLOSE_APP_WINDOW", new ViewerCommand( "app.CloseApplicationForwarder", "Close Application", "Exits the Workstation."));

        // IMAGE_PAN_ZOOM_COMBO is a Tool on "image.PanZoomCombo" with a non-empty description,
        // which the five-argument form takes as its third argument.
        itsViewerCommands.put("IMAGE_PAN_ZOOM_COMBO", new ViewerCommand( "image.PanZoomCombo","Pan Zoom Combo", "Activates the Zoom/Pan tool.", false, MouseActionItem.MouseType.Tool));
        
        itsViewerCommands.put("IMAGE_THREE_IN_ONE_TOOL", new ViewerCommand( "image.ThreeInOneTool","3 In 1 Tool", "", false, MouseActionItem.MouseType.Tool));
        itsViewerCommands.put("IMAGE_HORIZONTAL_PLUMB_LINE_TOOL", new ViewerCommand( "image.PlumbLineTool H","Horizontal Plumb Line Tool", "", false, MouseActionItem.MouseType.Tool));
        // The name() calls run during class initialization, so EnumPreferenceTypes is loaded
        // before the registry is complete. The resulting string ends in the declared constant
        // name, WITHMEASUREMENT or WITHOUTMEASUREMENT.
        itsViewerCommands.put("IMAGE_CIRCLE_MEASUREMENT", new ViewerCommand( "image.CircleTool "+EnumPreferenceTypes.CircleToolType.WITHMEASUREMENT.name(), "Circle Measurement Tool", "", false, MouseActionItem.MouseType.Tool));
        itsViewerCommands.put("IMAGE_CIRCLE_TOOL", new ViewerCommand( "image.CircleTool "+EnumPreferenceTypes.CircleToolType.WITHOUTMEASUREMENT.name(), "Circle Tool", "", false, MouseActionItem.MouseType.Tool));
        itsViewerCommands.put("IMAGE_VERTICAL_PLUMB_LINE_TOOL", new ViewerCommand( "image.PlumbLineTool V","Vertical Plumb Line Tool", "", false, MouseActionItem.MouseType.Tool));
        itsViewerCommands.put("IMAGE_TRANSICIAL_TOOL", new ViewerCommand( "image.TransicialTool","Transischial Tool", "", false, MouseActionItem.MouseType.Tool));
        itsViewerCommands.put("IMAGE_JOINT_LINE_TOOL", new ViewerCommand( "image.JointLineTool","Joint Line Tool", "", false, MouseActionItem.MouseType.Tool));
        

        itsViewerCommands.put("IMAGE_LINE_MEASUREMENT", new ViewerCommand( "image.LineMeasurementTool","Line Measurement", "", false, MouseActionItem.MouseType.Tool));
        itsViewerCommands.put("IMAGE_COBB_ANGLE_MEASUREMENT", new ViewerCommand( "image.CobbAngleMeasurementTool","Cobb Angle Measurement", "", false, MouseActionItem.MouseType.Tool));
        itsViewerCommands.put("IMAGE_PROBE_MEASUREMENT", new ViewerCommand( "image.ProbeMeasurementTool","Probe Measurement", "", false, MouseActionItem.MouseType.Tool));
        // Like the circle tools, these append an enum constant name, giving for instance
        // "image.RegionAnalysisMeasurementTool VOLUMEMEASUREMENT". They are registered as Tools
        // whatever the region-analysis preference holds.
        itsViewerCommands.put("IMAGE_REGION_ANALYSIS_VOLUME_MEASUREMENT", new ViewerCommand( "image.RegionAnalysisMeasurementTool "+EnumPreferenceTypes.RegionAnalysisToolType.VOLUMEMEASUREMENT.name(), "Region Analysis Volume Measurement", "", false, MouseActionItem.MouseType.Tool));
        itsViewerCommands.put("IMAGE_REGION_ANALYSIS_AREA_MEASUREMENT", new ViewerCommand( "image.RegionAnalysisMeasurementTool "+EnumPreferenceTypes.RegionAnalysisToolType.AREAMEASUREMENT.name(), "Region Analysis Area Measurement", "", false, MouseActionItem.MouseType.Tool));
        itsViewerCommands.put("IMAGE_ROI_MEASUREMENT", new ViewerCommand( "image.ROIMeasurementTool","ROI Measurement", "", false, MouseActionItem.MouseType.Tool)); 
        itsViewerCommands.put("IMAGE_TEXT_ANNOTATION_TOOL", new ViewerCommand( "image.TextTool","Text Annotation Tool", "", false, MouseActionItem.MouseType.Tool));

        itsViewerCommands.put("IMAGE_THREED_CURSOR", new ViewerCommand( "image.ThreeDCursor", "3D Cursor", "", false, MouseActionItem.MouseType.Tool));
        itsViewerCommands.put("IMAGE_CALIBRATION_TOOL", new ViewerCommand( "image.CalibrationTool","Calibration Tool", "", false, MouseActionItem.MouseType.Tool));
        itsViewerCommands.put("IMAGE_ARROW_ANNOTATION_TOOL", new ViewerCommand( "image.ArrowTool","Arrow Annotation Tool", "", false, MouseActionItem.MouseType.Tool));
        // The null-image command has an empty name and so an empty tooltip; otherwise it is a
        // normal two-argument Action entry.
        itsViewerCommands.put("IMAGE_NULL_IMAGE_COMMAND", new ViewerCommand( "image.NullImageCommand",""));

        // IMAGE_ROTATE passes no angle. The three flip entries pass 0, 1 or 2 to "image.Flip", and
        // the descriptions give these as reset, horizontal and vertical.
        itsViewerCommands.put("IMAGE_ROTATE", new ViewerCommand( "image.Rotate", "Rotate Clockwise", "Rotates the image 90 degrees clockwise."));
        itsViewerCommands.put("IMAGE_FLIP_RESET", new ViewerCommand( "image.Flip 0",  "Reset Image Orientation", "Resets the orientation of the image to its original value."));
        itsViewerCommands.put("IMAGE_FLIP_HORIZONTAL", new ViewerCommand( "image.Flip 1", "Horizontal Flip", "Flips the image horizontally."));
        itsViewerCommands.put("IMAGE_FLIP_VERTICAL", new ViewerCommand( "image.Flip 2", "Vertical Flip", "Flips the image vertically."));

        // Among the key-image entries in this group, only KEYIMAGE_DELETE_KEY_IMAGE is a Tool. The
        // others use the two-argument form and are Actions with empty descriptions.
        itsViewerCommands.put("KEYIMAGE_DELETE_KEY_IMAGE", new ViewerCommand( "keyimage.DeleteKeyImage", "Delete Key Image", "Deletes the selected key image.", false, MouseActionItem.MouseType.Tool));
        itsViewerCommands.put("KEYIMAGE_DESCRIBE_KEY_IMAGE", new ViewerCommand( "keyimage.DescribeKeyImage", "Describe Key Image"));
        itsViewerCommands.put("KEYIMAGE_OPEN_CLONE", new ViewerCommand( "keyimage.OpenKeyImageClone", "Open Copy of Key Image"));
        itsViewerCommands.put("KEYIMAGE_OPEN_AS_SERIES", new ViewerCommand( "keyimage.OpenKeyImageAsSeries", "Open Original Series"));
        itsViewerCommands.put("KEYIMAGE_PRINT_ALL", new ViewerCommand( "keyimage.PrintAllKeyImages",  "Print All Key Images"));
        itsViewerCommands.put("KEYIMAGE_GENERATE_AS_JPEG", new ViewerCommand( "keyimage.GenerateKeyImageAsJPEG",  "Save All Key Images (JPEG)"));
        itsViewerCommands.put("KEYIMAGE_DELETE_ALL_KEY_IMAGES", new ViewerCommand( "keyimage.ResetV5KeyImageConversion",  "Reload V5 Key Images"));
        itsViewerCommands.put("KEYIMAGE_CREATE_COLLAGE", new ViewerCommand( "keyimage.CreateCollage", "Create Key Image Collage"));
        // add magnify glass tool handler
        itsViewerCommands.put("IMAGE_MAGNIFY_GLASS_TOOL", new ViewerCommand( "image.MagnifyGlassTool", "Magnify Glass Tool", "", false, MouseActionItem.MouseType.Tool));
        // The binocular id maps to "image.DualLinkBinocularTool" as a Tool, and its mouse-mode
        // twin later passes mouseModeBinocular.
        itsViewerCommands.put("IMAGE_BINOCULAR_TOOL", new ViewerCommand( "image.DualLinkBinocularTool", "Binocular Tool", "", false, MouseActionItem.MouseType.Tool));
        // pixel masking tool
        itsViewerCommands.put("IMAGE_MASK_TOOL", new ViewerCommand( "image.MaskTool","Pixel Masking", "", false, MouseActionItem.MouseType.Tool));
        // free text annotation tool
        itsViewerCommands.put("IMAGE_FREE_TEXT_ANNOTATION_TOOL", new ViewerCommand( "image.FreeTextTool","Burnt-In Text", "", false, MouseActionItem.MouseType.Tool));
        // hotlight
        itsViewerCommands.put("IMAGE_HOTLIGHT_TOOL", new ViewerCommand( "image.HotlightTool", "Hotlight Tool", "", false, MouseActionItem.MouseType.Tool));
        // dual link magnify glass tool
        itsViewerCommands.put("IMAGE_DUAL_LINK_MAGNIFY_GLASS_TOOL", new ViewerCommand( "image.DualLinkMagnifyGlassTool", "Dual Link Magnify Glass", "Activates the dual link magnifying glass Mammo tool.", false, MouseActionItem.MouseType.Tool));
        // The dual-link toggle is a study-scoped Action,
        // "study.DualLinkMagnifyGlassMouseModeCommand", while the tool it relates to above is an
        // image-scoped Tool.
        itsViewerCommands.put("IMAGE_DUAL_LINK_MAGNIFY_GLASS_TOGGLE", new ViewerCommand( "study.DualLinkMagnifyGlassMouseModeCommand",  "Dual Link Magnify toggle", "Toggles the dual link magnifying glass Mammo tool."));
        itsViewerCommands.put("IMAGE_SPINE_LABEL_TOOL", new ViewerCommand( "image.SpineLabelTool","Spine Label Tool", "", false, MouseActionItem.MouseType.Tool));
        //CINE MOUSE CONTROL
        itsViewerCommands.put("SERIES_CINE_MOUSE_CONTROL", new ViewerCommand( "series.CineMouseControl", "Cine Mouse Control", "", false, MouseActionItem.MouseType.Tool));
        // Cine direction, speed and loop mode use separate adapters with no arguments. The advance
        // entries below instead pass 1 and -1 to "series.AdvanceSeries".
        itsViewerCommands.put("SERIES_CINE_CYCLE_BACK", new ViewerCommand( "series.CineCycleBack", "Cine Cycle Backwards", "Sets the direction of the cine to cycle backwards through the images."));
        itsViewerCommands.put("SERIES_CINE_CYCLE_FORWARD", new ViewerCommand( "series.CineCycleForward", "Cine Cycle Forwards", "Sets the direction of the cine to cycle forwards through the images."));
        itsViewerCommands.put("SERIES_CINE_FASTER", new ViewerCommand( "series.CineFaster", "Cine Cycle Faster",  "Increases the speed of the cine."));
        itsViewerCommands.put("SERIES_CINE_SLOWER", new ViewerCommand( "series.CineSlower", "Cine Cycle Slower",  "Decreases the speed of the cine."));
        itsViewerCommands.put("SERIES_CINE_TOGGLE_BOUNCE_LOOP", new ViewerCommand( "series.CineToggleBounceLoop", "Cine Toggle Bounce/Loop", "Toggles between Bounce mode and Loop mode for the cine."));
        itsViewerCommands.put("SERIES_CINE_ADVANCE_SERIES_NEXT", new ViewerCommand( "series.AdvanceSeries 1", "Cine Next Series", "Advances to the next series."));
        itsViewerCommands.put("SERIES_CINE_ADVANCE_SERIES_PREVIOUS", new ViewerCommand( "series.AdvanceSeries -1", "Cine Previous Series",  "Returns to the previous series."));
        // ROI-Based WindowLevel Tool
        itsViewerCommands.put("IMAGE_ROI_WINDOWLEVEL_TOOL", new ViewerCommand( "image.ROIWindowLevelTool", "ROI Window Level Tool", "", false, MouseActionItem.MouseType.Tool));

        //THREED
        itsViewerCommands.put("THREED_PAN", new ViewerCommand( "threed.Pan", "Pan 3D Window", "", false, MouseActionItem.MouseType.Tool));
        // The 3D mouse tools follow the 2D ones under the threed scope, each registered as a Tool
        // through the five-argument form.
        itsViewerCommands.put("THREED_WINDOW_LEVEL", new ViewerCommand( "threed.WindowLevel", "Window/Level Presets", "", false, MouseActionItem.MouseType.Tool));
        itsViewerCommands.put("THREED_ZOOM", new ViewerCommand( "threed.Zoom", "Zoom 3D", "", false, MouseActionItem.MouseType.Tool));
        itsViewerCommands.put("THREED_PAGE", new ViewerCommand( "threed.Page", "Page 3D Window", "", false, MouseActionItem.MouseType.Tool));
        // The 3D page entries are Actions with descriptions, while THREED_PAGE above is the Tool
        // form of the same "threed.Page" adapter.
        itsViewerCommands.put("THREED_PAGE_UP", new ViewerCommand( "threed.Page up", "3D Page Up", "Navigates in a forward direction through the volume towards the last slice."));
        itsViewerCommands.put("THREED_PAGE_DOWN", new ViewerCommand( "threed.Page down", "3D Page Down", "Navigates in a reverse direction through the volume towards the first slice."));
        itsViewerCommands.put("THREED_PAGE_START", new ViewerCommand( "threed.Page first", "3D Page Start", "Navigates to the first slice in the volume."));
        itsViewerCommands.put("THREED_PAGE_END", new ViewerCommand( "threed.Page last", "3D Page End", "Navigates to the last slice in the volume."));
        itsViewerCommands.put("THREED_SHOOT_RAY", new ViewerCommand( "threed.ShootRay",  "Shoot Ray"));
        itsViewerCommands.put("THREED_ROTATE", new ViewerCommand( "threed.Rotate 90", "3D Rotate", "Rotates the volume 90 degrees."));
        itsViewerCommands.put("THREED_3D_ROTATEX", new ViewerCommand( "threed.Rotate3D X 1", "3D X Rotation", "Rotates the volume 1 degree around the X axis."));
        itsViewerCommands.put("THREED_3D_ROTATEY", new ViewerCommand( "threed.Rotate3D Y 1", "3D Y Rotation", "Rotates the volume 1 degree around the Y axis."));
        itsViewerCommands.put("THREED_3D_ROTATEZ", new ViewerCommand( "threed.Rotate3D Z 1", "3D Z Rotation", "Rotates the volume 1 degree around the Z axis."));
        itsViewerCommands.put("THREED_3D_ROTATE90X", new ViewerCommand( "threed.Rotate3D X 90",  "3D X 90 Rotation", "Rotates the volume 90 degrees around the X axis."));
        itsViewerCommands.put("THREED_3D_ROTATE90Y", new ViewerCommand( "threed.Rotate3D Y 90",  "3D Y 90 Rotation", "Rotates the volume 90 degrees around the Y axis."));
        itsViewerCommands.put("THREED_3D_ROTATE90Z", new ViewerCommand( "threed.Rotate3D Z 90", "3D Z 90 Rotation", "Rotates the volume 90 degrees around the Z axis."));
        itsViewerCommands.put("THREED_SLAB_MANIPULATION_TOOL", new ViewerCommand( "threed.SlabManipulationTool", "Slab Manipulation Tool", "", false, MouseActionItem.MouseType.Tool));
        
        // THREED_MIP_FULL_VOLUME maps to "threed.OpenFullVolumeMIP"; the id and the adapter name
        // differ.
        itsViewerCommands.put("THREED_MIP_FULL_VOLUME", new ViewerCommand( "threed.OpenFullVolumeMIP",  "Show Full MIP Volume"));
        itsViewerCommands.put("THREED_DOUBLE_CLICK_ACTION", new ViewerCommand( "threed.DoubleClickAction", "3D Double Click Action"));
        itsViewerCommands.put("THREED_LINE_MEASUREMENT", new ViewerCommand( "threed.LineMeasurement", "3D Line Measurement", "", false, MouseActionItem.MouseType.Tool));
        itsViewerCommands.put("THREED_ANGLE_MEASUREMENT", new ViewerCommand( "threed.AngleMeasurement", "3D Angle Measurement", "", false, MouseActionItem.MouseType.Tool));

        itsViewerCommands.put("THREED_ANNOTATION_EDIT", new ViewerCommand( "threed.AnnotationEdit", "3D Annotation Edit", "3D Annotation Edit", false, MouseActionItem.MouseType.Tool));
        itsViewerCommands.put("THREED_ROTATE_ORBIT", new ViewerCommand( "threed.RotateOrbit", "Rotate Orbit", "", false, MouseActionItem.MouseType.Tool));
        itsViewerCommands.put("THREED_ROTATE_AXIS", new ViewerCommand( "threed.RotateAxis", "Rotate Axis", "", false, MouseActionItem.MouseType.Tool));
        itsViewerCommands.put("THREED_AUTO_SCROLL", new ViewerCommand( "threed.AutoScroll",  "Auto Scroll 3D Window", "", false, MouseActionItem.MouseType.Tool));
        itsViewerCommands.put("THREED_AUTO_SKIM", new ViewerCommand( "threed.AutoSkimming", "Auto Skim", "", false, MouseActionItem.MouseType.Tool));
        itsViewerCommands.put("THREED_ZOOM_PAN_COMBO", new ViewerCommand( "threed.PanZoomCombo", "3D Zoom Pan", "", false, MouseActionItem.MouseType.Tool));
        itsViewerCommands.put("THREED_GROUP_UNGROUP", new ViewerCommand( "threed.GroupUngroup", "Group/Ungroup"));
        itsViewerCommands.put("THREED_SHOW_ANNOTATIONS", new ViewerCommand( "threed.ShowAnnotations",  "Show|Hide 3D Annotations"));
        //MPR slab
        itsViewerCommands.put("THREED_MPR_SLAB_TOGGLE", new ViewerCommand( "threed.MPRSlabToggle",  "Slab Toggle", "Toggles slab mode on/off."));
        //MPRVIEWER
        itsViewerCommands.put("THREED_DISPLAY_IN_PLACE_MIP_WINDOW", new ViewerCommand( "series.DisplaySingleMipWindow 1", "One Click MIP", "Generates a MIP of the series and displays it in this series viewport."));
        // These ids start with THREED_ but their adapters are series-scoped, such as
        // "series.DisplaySingleSpinningMipWindow". The prefix of an id does not fix the scope of
        // its adapter.
        itsViewerCommands.put("THREED_DISPLAY_IN_PLACE_SPINNING_MIP_WINDOW", new ViewerCommand( "series.DisplaySingleSpinningMipWindow", "Spinning MIP", "Generates a animated MIP of the series and displays it in this series viewport."));
        itsViewerCommands.put("THREED_DISPLAY_TERARECON_WINDOW", new ViewerCommand( "series.DisplayTerareconWindow", "TeraRecon", "Launches the image in TeraRecon viewer and displays it in this study viewport."));
        itsViewerCommands.put("THREED_DISPLAY_IN_PLACE_MPR_WINDOW", new ViewerCommand( "series.DisplaySingleMprWindow 1", "One Click MPR", "Generates an MPR of the series and displays it in this series viewport."));
        itsViewerCommands.put("THREED_DISPLAY_IN_PLACE_MPR_FUSION_WINDOW", new ViewerCommand( "series.DisplaySingleMprFusionWindow 1", "One Click Fusion MPR"));
        itsViewerCommands.put("THREED_DICOM_OVERLAY_TOGGLE", new ViewerCommand( "threed.DICOMOverlayToggle", "DICOM Overlay Toggle 3D Window"));
        //MPRWINDOW
        itsViewerCommands.put("THREED_DISPLAY_FOV_TOGGLE", new ViewerCommand( "threed.DisplayFOVToggle", "Displayed FOV Match 3D Window"));
        // The key-image trio passes Default, Description or DropDown to "threed.SetKeyImage", the
        // same three words the 2D trio later passes to "image.SetKeyImage".
        itsViewerCommands.put("THREED_SET_KEY_IMAGE_WITHOUT_DESCRIPTION", new ViewerCommand( "threed.SetKeyImage Default", "Add 3D Key Image", "Captures a 3D key image."));
        itsViewerCommands.put("THREED_SET_KEY_IMAGE_WITH_DESCRIPTION", new ViewerCommand( "threed.SetKeyImage Description", "Add 3D Key Image with Description", "Captures a 3D key image with Description."));
        itsViewerCommands.put("THREED_SET_KEY_IMAGE", new ViewerCommand( "threed.SetKeyImage DropDown", "Add 3D Key Image Options", "Captures a 3D key image with  or without Description."));
        itsViewerCommands.put("THREED_GROUP_KEY_IMAGE", new ViewerCommand( "threed.GroupKeyImage", "Group Key Image"));
        itsViewerCommands.put("THREED_SAVE_3D_IMAGE", new ViewerCommand( "threed.SaveThreeDImage", "Save 3D Image"));
        // The slab-thickness ids use separate Decrease and Increase adapters with no amount in the
        // string; the 5mm step appears only in the text.
        itsViewerCommands.put("THREED_MPR_SERIES_CREATION_MENU", new ViewerCommand( "threed.MPRSeriesCreationMenu", "Create MPR Series..."));
        itsViewerCommands.put("THREED_ADJUST_MPR_SLAB_THICKNESS_1", new ViewerCommand( "threed.DecreaseMPRSlabThickness", "Decrease Slab Thickness by 5mm", "Decreases slab thickness by 5mm."));
        itsViewerCommands.put("THREED_ADJUST_MPR_SLAB_THICKNESS_2", new ViewerCommand( "threed.IncreaseMPRSlabThickness", "Increase Slab Thickness by 5mm", "Increases slab thickness by 5mm."));
        itsViewerCommands.put("THREED_PRINT_3D_IMAGE", new ViewerCommand( "threed.PrintThreeDImage", "Print Image"));
        itsViewerCommands.put("THREED_MANUAL_SLAB", new ViewerCommand( "threed.ManualSlabAdjust", "Manually Change Slab Thickness..."));
        
        //MPR Orientation Menu
        itsViewerCommands.put("THREED_ANTERIOR_ORIENTATION", new ViewerCommand( "threed.AnteriorOrientation", "Anterior Orientation", "Displays a Coronal view of the volume from the Anterior."));
        // Each orientation id has its own adapter. The axial, sagittal and coronal entries below
        // are separate adapters again, not aliases of these.
        itsViewerCommands.put("THREED_POSTERIOR_ORIENTATION", new ViewerCommand( "threed.PosteriorOrientation", "Posterior Orientation", "Displays a Coronal view of the volume from the Posterior."));
        itsViewerCommands.put("THREED_SUPERIOR_ORIENTATION", new ViewerCommand( "threed.SuperiorOrientation", "Superior Orientation", "Displays an Axial view of the volume from the Superior."));
        itsViewerCommands.put("THREED_INFERIOR_ORIENTATION", new ViewerCommand( "threed.InferiorOrientation", "Inferior Orientation", "Displays an Axial view of the volume from the Inferior."));
        itsViewerCommands.put("THREED_RIGHT_ORIENTATION", new ViewerCommand( "threed.RightOrientation", "Right Orientation", "Displays a Sagittal view of the volume from the Right."));
        itsViewerCommands.put("THREED_LEFT_ORIENTATION", new ViewerCommand( "threed.LeftOrientation", "Left Orientation", "Displays a Sagittal view of the volume from the Left."));
        
        itsViewerCommands.put("THREED_AXIAL_ORIENTATION", new ViewerCommand( "threed.AxialOrientation", "Axial Orientation", "Displays an Axial view of the volume from the Inferior."));
        itsViewerCommands.put("THREED_SAGITTAL_ORIENTATION", new ViewerCommand( "threed.SagittalOrientation", "Sagittal Orientation", "Displays a Sagittal view of the volume from the Left."));
        itsViewerCommands.put("THREED_CORONAL_ORIENTATION", new ViewerCommand( "threed.CoronalOrientation", "Coronal Orientation", "Displays a Coronal view of the volume from the Anterior."));
        itsViewerCommands.put("THREED_FLIP_HORIZONTAL", new ViewerCommand( "threed.Rotate H", "3D Horizontal Flip", "Flips the image horizontally."));
        itsViewerCommands.put("THREED_FLIP_VERTICAL", new ViewerCommand( "threed.Rotate V", "3D Vertical Flip", "Flips the image vertically."));

        //others
        itsViewerCommands.put("THREED_LINK_TO_3D", new ViewerCommand( "threed.LinkToThreeD", "Link Toggle"));
        // THREED_CLONE_WINDOW maps to "threed.CloneWindow", which is distinct from the series
        // clone adapter under SERIES_CLONE_WINDOW.
        itsViewerCommands.put("THREED_CLONE_WINDOW", new ViewerCommand( "threed.CloneWindow", "Clone Window"));
        itsViewerCommands.put("THREED_CINI_CONTROL", new ViewerCommand( "threed.CiniControl", "Cine 3D Window"));
        itsViewerCommands.put("THREED_RESET_BUTTON", new ViewerCommand( "threed.ResetThreed",  "Reset"));
        itsViewerCommands.put("THREED_RESET_ORIGINAL_2D_DATASET", new ViewerCommand( "threed.ResetToOriginal2DDataSet",  "Switch to 2D"));

                //Slab mode
        itsViewerCommands.put("THREED_TOGGLE_SLAB_MODE", new ViewerCommand( "threed.ToggleSlabMode",  "Slab Toggle", "Toggles slab mode on/off."));

        // Registration toggle and delete are two separate Action adapters rather than one adapter
        // with an argument.
        itsViewerCommands.put("THREED_FUSION_REGISTRATION_TOGGLE", new ViewerCommand( "threed.FusionRegistrationToggle",  "Registration Toggle", "Toggles registration of fused images on/off."));
        itsViewerCommands.put("THREED_FUSION_REGISTRATION_DELETE", new ViewerCommand( "threed.FusionRegistrationDelete", "Delete Registration", "Deletes the saved registration of fused images."));
        
        //Colour bar toggle on/off
        itsViewerCommands.put("THREED_COLOUR_BAR_TOGGLE", new ViewerCommand( "threed.ColourBarToggle",  "Toggle Color Bar", "Toggles viewport color bar on/off"));
        //Colour map menu
        itsViewerCommands.put("THREED_COLOUR_MAP_MENU", new ViewerCommand( "threed.ColourMapMenu", "Colour Map Menu", "Selects Colour Map to apply"));
        
        //Color map tool
        itsViewerCommands.put("THREED_COLOUR_MAP_TOOL", new ViewerCommand( "threed.ColourMapTool", "Color Map Tool", "Selects Color Map to apply"));
        //Fusion Blending
        itsViewerCommands.put("THREED_FUSION_BLENDING", new ViewerCommand( "threed.FusionBlending",  "Enable Blending", "Enables blending of fused series", false, MouseActionItem.MouseType.Tool));
        //Window Level for base and overlay image in Fused MPR view
        itsViewerCommands.put("THREED_BASE_WINDOW_LEVEL", new ViewerCommand( "threed.WindowLevelBase", "Window Level Base Image", "Adjust the Window Level of the Base Image", false, MouseActionItem.MouseType.Tool));
        // The base and overlay window/level entries are Tools with descriptions, set through the
        // five-argument form.
        itsViewerCommands.put("THREED_OVERLAY_WINDOW_LEVEL", new ViewerCommand( "threed.WindowLevelOverlay", "Window Level Overlay Image", "Adjust the Window Level of the Overlay Image", false, MouseActionItem.MouseType.Tool));
        // From here the entries set a mouse mode by passing a mode word to
        // "abstractseries.SetMouseMode", for example "mouseModeWindowLevel". They are Actions,
        // unlike the Tool entries that carry the tools themselves.
        itsViewerCommands.put("SET_MOUSE_MODE_WINDOWLEVEL", new ViewerCommand( "abstractseries.SetMouseMode mouseModeWindowLevel", "Window Level"));
        itsViewerCommands.put("ASERIES_SET_MOUSE_MODE_THREEINONETOOL", new ViewerCommand( "abstractseries.SetMouseMode mouseModeThreeInOne", "Three In One Tool"));
        itsViewerCommands.put("ASERIES_SET_MOUSE_MODE_VERTICAL_PLUMBLINETOOL", new ViewerCommand( "abstractseries.SetMouseMode mouseModeVerticalPlumbLine", "Vertical Plumb Line Tool"));
        itsViewerCommands.put("ASERIES_SET_MOUSE_MODE_HORIZONTAL_PLUMBLINETOOL", new ViewerCommand( "abstractseries.SetMouseMode mouseModeHorizontalPlumbLine", "Horizontal Plumb Line Tool"));
        itsViewerCommands.put("ASERIES_SET_MOUSE_MODE_TRANSICIALTOOL", new ViewerCommand( "abstractseries.SetMouseMode mouseModeTransischial", "Transischial Tool"));
        itsViewerCommands.put("ASERIES_SET_MOUSE_MODE_JOINTLINETOOL", new ViewerCommand( "abstractseries.SetMouseMode mouseModeJointLine", "Joint Line Tool"));
        itsViewerCommands.put("SET_MOUSE_MODE_ROIWINDOWLEVEL",  new ViewerCommand( "abstractseries.SetMouseMode mouseModeROIWindowLevel", "ROI Window Level"));
        itsViewerCommands.put("SET_MOUSE_MODE_INVERT", new ViewerCommand( "abstractseries.SetMouseMode mouseModeInvert", "Invert"));
        itsViewerCommands.put("ASERIES_SET_MOUSE_MODE_ZOOMPAN", new ViewerCommand( "abstractseries.SetMouseMode mouseModeZoomPan",  "Zoom/Pan 2D"));
        itsViewerCommands.put("ASERIES_SET_MOUSE_MODE_ZOOM", new ViewerCommand( "abstractseries.SetMouseMode mouseModeZoom", "Zoom 2D"));
        itsViewerCommands.put("ASERIES_SET_MOUSE_MODE_PAN", new ViewerCommand( "abstractseries.SetMouseMode mouseModePan", "Pan 2D Window"));
        itsViewerCommands.put("ASERIES_SET_MOUSE_MODE_PAGE", new ViewerCommand( "abstractseries.SetMouseMode mouseModePage", "Page 2D Window"));
        itsViewerCommands.put("ASERIES_SET_MOUSE_MODE_AUTOSCROLLING", new ViewerCommand( "abstractseries.SetMouseMode mouseModeAutoScroll", "Auto Scrolling"));
        itsViewerCommands.put("ASERIES_SET_MOUSE_MODE_MAGNIFY", new ViewerCommand( "abstractseries.SetMouseMode mouseModeMagnify", "Magnify", "Sets the mouse mode to Magnify."));
        itsViewerCommands.put("ASERIES_SET_MOUSE_MODE_BINOCULAR", new ViewerCommand( "abstractseries.SetMouseMode mouseModeBinocular", "Binocular", "Sets the mouse mode to Binocular (Mammo tool)."));
        itsViewerCommands.put("ASERIES_SET_MOUSE_MODE_HOTLIGHT", new ViewerCommand( "abstractseries.SetMouseMode mouseModeHotlight", "Hot Light", "Sets the mouse mode to Hot Light."));
        itsViewerCommands.put("ASERIES_SET_MOUSE_MODE_DUAL_LINK_MAGNIFY", new ViewerCommand( "abstractseries.SetMouseMode mouseModeDualLinkMagnifyGlass", "Dual Link Magnify Glass"));
        itsViewerCommands.put("ASERIES_SET_MOUSE_MODE_MASK_TOOL", new ViewerCommand( "abstractseries.SetMouseMode mouseModeMaskTool", "Pixel Masking"));
        itsViewerCommands.put("ASERIES_SET_FREE_TEXT_ANNOTATION_TOOL", new ViewerCommand( "abstractseries.SetMouseMode mouseModeBurnt-InText", "Burnt-In Text"));
        itsViewerCommands.put("ASERIES_SET_MOUSE_MODE_SKIMMING",  new ViewerCommand( "abstractseries.SetMouseMode mouseModeSkimming", "Skimming"));
        itsViewerCommands.put("ASERIES_SET_MOUSE_MODE_PROBE", new ViewerCommand( "abstractseries.SetMouseMode mouseModeProbe", "Probe", "Sets the mouse mode to Probe."));
        itsViewerCommands.put("ASERIES_SET_MOUSE_MODE_REGION_ANALYSIS_VOLUME_MEASUREMENT", new ViewerCommand( "abstractseries.SetMouseMode mouseModeRegionAnalysisVolume", "Region Analysis Volume", "Sets the mouse mode to Region Analysis Volume."));
        itsViewerCommands.put("ASERIES_SET_MOUSE_MODE_REGION_ANALYSIS_AREA_MEASUREMENT", new ViewerCommand( "abstractseries.SetMouseMode mouseModeRegionAnalysisArea", "Region Analysis Area", "Sets the mouse mode to Region Analysis Area."));
        itsViewerCommands.put("ASERIES_SET_MOUSE_MODE_THREEDCURSOR", new ViewerCommand( "abstractseries.SetMouseMode mouseMode3DCursor", "3D Cursor", "Sets the mouse mode to 3D Cursor."));
        itsViewerCommands.put("ASERIES_SET_MOUSE_MODE_LINEMEASUREMENT", new ViewerCommand( "abstractseries.SetMouseMode mouseModeLineMeasurement", "Line Measurement", "Sets the mouse mode to Line Measurement."));
        itsViewerCommands.put("ASERIES_SET_MOUSE_MODE_ANGLEMEASUREMENT", new ViewerCommand( "abstractseries.SetMouseMode mouseModeAngleMeasurement", "Angle Measurement", "Sets the mouse mode to Angle Measurement."));
        itsViewerCommands.put("ASERIES_SET_MOUSE_MODE_COBBANGLE", new ViewerCommand( "abstractseries.SetMouseMode mouseModeCobbAngle", "Cobb Angle", "Sets the mouse mode to Cobb Angle."));
        itsViewerCommands.put("ASERIES_SET_MOUSE_MODE_CALIBRATE", new ViewerCommand( "abstractseries.SetMouseMode mouseModeCalibrate", "Calibrate"));
        itsViewerCommands.put("ASERIES_SET_MOUSE_MODE_TEXT", new ViewerCommand( "abstractseries.SetMouseMode mouseModeText",  "Text", "Sets the mouse mode to Text."));
        itsViewerCommands.put("ASERIES_SET_MOUSE_MODE_POINTERTEXT", new ViewerCommand( "abstractseries.SetMouseMode mouseModePointerText", "Pointer Text", "Sets the mouse mode to Pointer Text."));
        itsViewerCommands.put("ASERIES_SET_MOUSE_MODE_ROI", new ViewerCommand( "abstractseries.SetMouseMode mouseModeROI", "ROI", "Sets the mouse mode to ROI."));
        // The circle-measurement and plain-circle mode entries share the label "Circle" and differ
        // in the mode word and description, so the tooltip alone does not tell them apart.
        itsViewerCommands.put("ASERIES_SET_MOUSE_MODE_CIRCLEMEASUREMENT", new ViewerCommand( "abstractseries.SetMouseMode mouseModeCircleMeasurement", "Circle", "Sets the mouse mode to Circle Measurement."));
        itsViewerCommands.put("ASERIES_SET_MOUSE_MODE_CIRCLE", new ViewerCommand( "abstractseries.SetMouseMode mouseModeCircle", "Circle", "Sets the mouse mode to Circle."));
        itsViewerCommands.put("ASERIES_SET_MOUSE_MODE_SPINELABEL", new ViewerCommand( "abstractseries.SetMouseMode mouseModeSpineLabel",  "Spine Label"));

        
        itsViewerCommands.put("THREED_LINK_TO_3D", new ViewerCommand( "threed.LinkToThreeD", "Link Toggle"));

        //app
        itsViewerCommands.put("APP_DICOM_6000_OVERLAY_TOGGLE", new ViewerCommand( "app.DICOM6000OverlayToggle", "DICOM 6000 Overlay Toggle", "Shows/hides DICOM 6000 overlays."));
        // These app-level toggles take no arguments. DICOM overlay toggles exist at several
        // levels, app, study, series and 3D window, each on its own adapter.
        itsViewerCommands.put("APP_DICOM_OVERLAY_TOGGLE", new ViewerCommand( "app.DICOMOverlayToggle", "DICOM Overlay Toggle App Level", "Shows/hides DICOM overlays at the application level (i.e. for all displayed studies)."));
        itsViewerCommands.put("APP_DISPLAY_FOV_TOGGLE", new ViewerCommand( "app.DisplayFOVToggle", "Displayed FOV Match", "Links/unlinks display of FOV at the application level (i.e. for all displayed studies)."));
        itsViewerCommands.put("APP_ANNOTATION_VISIBILITY_TOGGLE", new ViewerCommand( "app.AnnotationVisibiltyToggle", "Annotation Visibility Toggle", "Shows/hides annotations."));

        itsViewerCommands.put("QC_SAVE_PRESENTATION", new ViewerCommand( "app.SavePresentationChanges", "Save Presentation Changes"));
        itsViewerCommands.put("QC_SEND_CIMS", new ViewerCommand( "app.SendToPlugin", "Send to CIMS"));
        itsViewerCommands.put("APP_CADSR_VISIBILITY_TOGGLE", new ViewerCommand( "app.CADSRMouseModeCommand", "CADSR Visibility Toggle", "Shows/hides CAD Structured Reports (Mammo)."));
        itsViewerCommands.put("APP_OPEN_STUDY_DIALOG", new ViewerCommand( "app.OpenStudyDialog", "Open Study Dialog"));        
        
        // The study-layout entries pass a single index from 1 to 9 rather than a number pair. The
        // descriptions state the arrangement for each; for example 5 gives 2x1.
        itsViewerCommands.put("APP_STUDY_LAYOUT", new ViewerCommand( "app.StudyLayout", "Study Layout"));
        itsViewerCommands.put("APP_STUDY_LAYOUT_1", new ViewerCommand( "app.StudyLayout 1", "Study Layout 1", "Sets the study layout to 1x1."));
        itsViewerCommands.put("APP_STUDY_LAYOUT_2", new ViewerCommand( "app.StudyLayout 2", "Study Layout 2", "Sets the study layout to 1x2."));
        itsViewerCommands.put("APP_STUDY_LAYOUT_3", new ViewerCommand( "app.StudyLayout 3", "Study Layout 3", "Sets the study layout to 1x3."));
        itsViewerCommands.put("APP_STUDY_LAYOUT_4", new ViewerCommand( "app.StudyLayout 4", "Study Layout 4", "Sets the study layout to 1x4."));
        itsViewerCommands.put("APP_STUDY_LAYOUT_5", new ViewerCommand( "app.StudyLayout 5",  "Study Layout 5", "Sets the study layout to 2x1."));

        itsViewerCommands.put("APP_STUDY_LAYOUT_6", new ViewerCommand( "app.StudyLayout 6", "Study Layout 6", "Sets the study layout to two rows: two studies in the first row; one study in the second row."));
        itsViewerCommands.put("APP_STUDY_LAYOUT_7", new ViewerCommand( "app.StudyLayout 7", "Study Layout 7", "Sets the study layout to two rows: one study in the first row; two studies in the second row."));
        itsViewerCommands.put("APP_STUDY_LAYOUT_8", new ViewerCommand( "app.StudyLayout 8", "Study Layout 8", "Sets the study layout to two columns: one study in the first column; two studies in the second column."));
        itsViewerCommands.put("APP_STUDY_LAYOUT_9", new ViewerCommand( "app.StudyLayout 9", "Study Layout 9", "Sets the study layout to two columns: two studies in the first column; one study in the second column."));

        // The comparison toggle passes "true" to the same "app.StudyLayout" adapter that
        // APP_STUDY_LAYOUT and APP_STUDY_WINDOW_LAYOUT_MENU use bare.
        itsViewerCommands.put("APP_STUDY_LAYOUT_TOGGLE",  new ViewerCommand( "app.StudyLayout true", "Comparison Toggle",  "Toggles between the default study layout (1x1) and the currently-selected study layout."));
        itsViewerCommands.put("APP_RECENT_STUDIES_VIEW", new ViewerCommand( "app.RecentStudiesView", "Recent Studies"));
        itsViewerCommands.put("APP_AUTO_REGISTRATION", new ViewerCommand( "app.AutoRegistration", "Auto Registration"));
        itsViewerCommands.put("KEYIMAGE_FORCE_SAVE_ANNOTATIONS", new ViewerCommand( "study.ProcessPendingKeyImageAnnotations","Image Layout"));
        // SERIES_CINE toggles while SERIES_STOP_CINE only stops, each through its own adapter.
        itsViewerCommands.put("SERIES_CINE", new ViewerCommand( "series.Cine", "Toggle Cine", "Turns cine on/off."));
        itsViewerCommands.put("SERIES_STOP_CINE", new ViewerCommand( "series.StopCine", "Stop Running Cine", "Stops the currently-running cine."));
        itsViewerCommands.put("ASERIES_WINDOW_LEVEL", new ViewerCommand( "series.WindowLevel", "Series Window Level"));
        // These 2D key-image entries pass Default, Description or DropDown to "image.SetKeyImage",
        // matching the 3D trio registered earlier.
        itsViewerCommands.put("IMAGE_SET_KEY_IMAGE_WITHOUT_DESCRIPTION", new ViewerCommand( "image.SetKeyImage Default", "Add KeyImage", "Captures a key image."));
        itsViewerCommands.put("IMAGE_SET_KEY_IMAGE_WITH_DESCRIPTION", new ViewerCommand( "image.SetKeyImage Description", "Add KeyImage With Description", "Captures a key image and adds description."));
        itsViewerCommands.put("IMAGE_SET_KEY_IMAGE", new ViewerCommand( "image.SetKeyImage DropDown", "Set KeyImage", "Captures a key image with or without description."));
        
        // In the fixed block, SERIES_IMAGE_LAYOUT_3x2 is the only image-layout entry with a fixed
        // pair; the bare entry passes none.
        itsViewerCommands.put("SERIES_IMAGE_LAYOUT", new ViewerCommand( "series.ImageLayout", "Image Layout"));
        itsViewerCommands.put("SERIES_IMAGE_LAYOUT_3x2", new ViewerCommand( "series.ImageLayout 3 2", "Image Layout 3x2"));
        itsViewerCommands.put("SERIES_GLOBAL_STACK_WINDOW", new ViewerCommand( "series.GlobalStackWindow", "Global Stack Window", "Toggles global stack mode (display all series in this viewport) on and off."));
        // Grouping uses one adapter per level: "series.GroupWindow" for the selected viewport and
        // "study.GroupAllWindows" for all of them.
        itsViewerCommands.put("SERIES_GROUP_WINDOW", new ViewerCommand( "series.GroupWindow", "Group Window", "Adds/removes the selected series viewport to/from the grouped series viewports.  Selected operations (e.g. window/level) are applied to all viewports in the group."));
        itsViewerCommands.put("STUDY_GROUP_ALL_WINDOWS", new ViewerCommand( "study.GroupAllWindows", "Group All Windows", "Groups/ungroups all series viewports.  Selected operations (e.g. window/level) are applied to all grouped viewports."));
        itsViewerCommands.put("SERIES_MANUAL_LINK_WINDOW", new ViewerCommand( "series.ManualLinkWindow", "Manual Link Window"));
        
        itsViewerCommands.put("ASERIES_CLEAR_SERIES_WINDOW", new ViewerCommand( "abstractseries.ClearSeriesWindow", "Clear Series Window"));
        itsViewerCommands.put("ASERIES_DICOM_OVERLAY_TOGGLE", new ViewerCommand( "abstractseries.DICOMOverlaySeriesToggle","DICOM Overlay Series Toggle"));
        itsViewerCommands.put("ASERIES_SLICE_POSITION_INDICATOR_TOGGLE", new ViewerCommand( "abstractseries.SlicePositionIndicatorSeriesToggle", "Show Slice Position Indicator"));
        itsViewerCommands.put("ASERIES_ENTER_SUV_INFO", new ViewerCommand( "abstractseries.SUVParametersTool", "SUV Parameters"));
        
        // Mammo comparison
        itsViewerCommands.put("PAIRED_INVERT_COMMAND", new ViewerCommand( "image.PairedInvert", "Paired Invert"));
        //threed
        itsViewerCommands.put("THREED_COBB_ANGLE_MEASUREMENT", new ViewerCommand( "threed.CobbAngleMeasurement", "3D Cobb Angle Measurement", "", false, MouseActionItem.MouseType.Tool));
        itsViewerCommands.put("THREED_ROI_MEASUREMENT", new ViewerCommand( "threed.ROIMeasurement", "3D ROI Measurement", "", false, MouseActionItem.MouseType.Tool));        
        itsViewerCommands.put("THREED_REGION_ANALYSIS_AREA_MEASUREMENT", new ViewerCommand( "threed.RegionAnalysisAreaMeasurement", "3D Region Analysis Area Measurement", "", false, MouseActionItem.MouseType.Tool));
        itsViewerCommands.put("THREED_REGION_ANALYSIS_VOLUME_MEASUREMENT", new ViewerCommand( "threed.RegionAnalysisVolumeMeasurement", "3D Region Analysis Volume Measurement", "", false, MouseActionItem.MouseType.Tool));        
        itsViewerCommands.put("THREED_TEXT_ANNOTATION", new ViewerCommand( "threed.TextAnnotationTool", "3D TextAnnotation", "", false, MouseActionItem.MouseType.Tool));
        itsViewerCommands.put("THREED_POINTER_TEXT_ANNOTATION", new ViewerCommand( "threed.ArrowAnnotationTool", "3D ArrowAnnotation", "", false, MouseActionItem.MouseType.Tool));
        itsViewerCommands.put("THREED_PROBE_MEASUREMENT", new ViewerCommand( "threed.ProbeMeasurement", "3D Probe Measurement", "", false, MouseActionItem.MouseType.Tool));
        itsViewerCommands.put("THREED_REFERENCE_LINES_VISIBILITY_TOGGLE", new ViewerCommand( "threed.ToggleReferenceLines", "Show|Hide Reference Lines"));
        itsViewerCommands.put("THREED_CHANGE_RENDER_TYPE_MIP", new ViewerCommand( "threed.ChangeRenderType MIP", "Change Render to MIP"));
        itsViewerCommands.put("THREED_SPINNING_MIP_TOGGLE", new ViewerCommand( "threed.SpinningMipToggle", "Spinning MIP Toggle"));
        itsViewerCommands.put("THREED_CHANGE_RENDER_TYPE_CVR", new ViewerCommand( "threed.ChangeRenderType CVR", "Change Render to CVR"));
        itsViewerCommands.put("THREED_SHOW_MIP", new ViewerCommand( "threed.ShowMIP MIP", "Show MIP"));
        itsViewerCommands.put("THREED_DISPLAY_FLOATING_MULTI_MPR_WINDOW", new ViewerCommand( "series.DisplayFloatingMultiMprWindow", "3D Create MPR Slab View", "Opens a new window displaying MPR views and slab volume."));
        itsViewerCommands.put("THREED_PRESET_MENU", new ViewerCommand( "threed.PresetMenu","Color Presets"));
        itsViewerCommands.put("THREED_CHANGE_RENDER_TYPE", new ViewerCommand( "threed.ChangeRenderType", "Change Rendering Type"));
        //MPRVIEW menu
        itsViewerCommands.put("THREED_MPR_MOVIE_RECORDED_MENU", new ViewerCommand( "threed.MPRMovieRecorderMenu", "Record 3D Movies..."));

        itsViewerCommands.put("STUDY_COMPARISON_STUDY_MENU", new ViewerCommand( "study.ComparisonStudyMenu", "Load Comparison Study"));
        itsViewerCommands.put("OPEN_STUDY_IN_RIS_MENU", new ViewerCommand( "study.OpenStudyInRISCommand", "Open Study In RIS"));        
        
        // APP_STUDY_WINDOW_LAYOUT_MENU reuses the bare "app.StudyLayout" adapter of
        // APP_STUDY_LAYOUT under another name; the two keys remain separate entries.
        itsViewerCommands.put("APP_STUDY_WINDOW_LAYOUT_MENU", new ViewerCommand( "app.StudyLayout", "Application Layout"));        
        
        //presentation state commands
        itsViewerCommands.put("STUDY_SAVE_PRESENTATION", new ViewerCommand( "study.SaveStudyPresentation", "Save Study Presentation"));
        itsViewerCommands.put("STUDY_LOAD_PRESENTATION_MENU", new ViewerCommand( "study.LoadStudyPresentationMenu", "Load Study Presentation"));
        itsViewerCommands.put("STUDY_DELETE_PRESENTATION_MENU", new ViewerCommand( "study.DeleteStudyPresentationMenu", "Delete Study Presentation"));
        itsViewerCommands.put("ASERIES_OPEN_KEY_IMAGE_WINDOW", new ViewerCommand( "abstractseries.OpenKeyImageWindow", "Open Key Image Viewport", "Launches the key image viewport/window."));
        itsViewerCommands.put("ASERIES_OPEN_KEY_IMAGE_SERIES", new ViewerCommand( "abstractseries.OpenKeyImageSeries", "Open Key Image Series"));
        
        itsViewerCommands.put("MAMMO_3D_2D_TOGGLE", new ViewerCommand( "series.Mammo3D2DToggle",  "Mammo 3D/2D Toggle"));
        
        // The preset entries differ only in the digit and the label number, and the long
        // description text is repeated in each. Changing that text means editing all thirty
        // forwarder entries.
        itsViewerCommands.put("WL_PRESETS_0", new ViewerCommand( "series.WLPresetForwarder WLPresets 0",  "Window Level Preset 0", "Applies Window/Level preset 0 to the images in this series viewport (and any other grouped series viewports).  The preset index matches that shown in the right-click menu under Window/Level, and also in the Window/Level Presets Management dialog."));
        itsViewerCommands.put("WL_PRESETS_1", new ViewerCommand( "series.WLPresetForwarder WLPresets 1",  "Window Level Preset 1", "Applies Window/Level preset 1 to the images in this series viewport (and any other grouped series viewports).  The preset index matches that shown in the right-click menu under Window/Level, and also in the Window/Level Presets Management dialog."));
        itsViewerCommands.put("WL_PRESETS_2", new ViewerCommand( "series.WLPresetForwarder WLPresets 2",  "Window Level Preset 2", "Applies Window/Level preset 2 to the images in this series viewport (and any other grouped series viewports).  The preset index matches that shown in the right-click menu under Window/Level, and also in the Window/Level Presets Management dialog."));
        itsViewerCommands.put("WL_PRESETS_3", new ViewerCommand( "series.WLPresetForwarder WLPresets 3",  "Window Level Preset 3", "Applies Window/Level preset 3 to the images in this series viewport (and any other grouped series viewports).  The preset index matches that shown in the right-click menu under Window/Level, and also in the Window/Level Presets Management dialog."));
        itsViewerCommands.put("WL_PRESETS_4", new ViewerCommand( "series.WLPresetForwarder WLPresets 4",  "Window Level Preset 4", "Applies Window/Level preset 4 to the images in this series viewport (and any other grouped series viewports).  The preset index matches that shown in the right-click menu under Window/Level, and also in the Window/Level Presets Management dialog."));
        itsViewerCommands.put("WL_PRESETS_5", new ViewerCommand( "series.WLPresetForwarder WLPresets 5",  "Window Level Preset 5", "Applies Window/Level preset 5 to the images in this series viewport (and any other grouped series viewports).  The preset index matches that shown in the right-click menu under Window/Level, and also in the Window/Level Presets Management dialog."));
        itsViewerCommands.put("WL_PRESETS_6", new ViewerCommand( "series.WLPresetForwarder WLPresets 6",  "Window Level Preset 6", "Applies Window/Level preset 6 to the images in this series viewport (and any other grouped series viewports).  The preset index matches that shown in the right-click menu under Window/Level, and also in the Window/Level Presets Management dialog."));
        itsViewerCommands.put("WL_PRESETS_7", new ViewerCommand( "series.WLPresetForwarder WLPresets 7",  "Window Level Preset 7", "Applies Window/Level preset 7 to the images in this series viewport (and any other grouped series viewports).  The preset index matches that shown in the right-click menu under Window/Level, and also in the Window/Level Presets Management dialog."));
        itsViewerCommands.put("WL_PRESETS_8", new ViewerCommand( "series.WLPresetForwarder WLPresets 8",  "Window Level Preset 8", "Applies Window/Level preset 8 to the images in this series viewport (and any other grouped series viewports).  The preset index matches that shown in the right-click menu under Window/Level, and also in the Window/Level Presets Management dialog."));
        itsViewerCommands.put("WL_PRESETS_9", new ViewerCommand( "series.WLPresetForwarder WLPresets 9",  "Window Level Preset 9", "Applies Window/Level preset 9 to the images in this series viewport (and any other grouped series viewports).  The preset index matches that shown in the right-click menu under Window/Level, and also in the Window/Level Presets Management dialog."));
        // WL_PRESETS_x is not a numbered preset: it goes to the image window/level adapter with
        // WLLastManual and -1.
        itsViewerCommands.put("WL_PRESETS_x", new ViewerCommand( "image.WindowLevel WLLastManual -1",  "Last Manual Window Level Preset", "Applies the last manually-selected window/level values."));
        itsViewerCommands.put("ViewerCommand.WL_PRESETS_SHFT_0", new ViewerCommand( "series.WLPresetForwarder WLShiftPresets 0",  "Window Level Preset 10", "Applies Window/Level preset 10 to the images in this series viewport (and any other grouped series viewports).  The preset index matches that shown in the right-click menu under Window/Level, and also in the Window/Level Presets Management dialog."));
        itsViewerCommands.put("ViewerCommand.WL_PRESETS_SHFT_1", new ViewerCommand( "series.WLPresetForwarder WLShiftPresets 1",  "Window Level Preset 11", "Applies Window/Level preset 11 to the images in this series viewport (and any other grouped series viewports).  The preset index matches that shown in the right-click menu under Window/Level, and also in the Window/Level Presets Management dialog."));
        itsViewerCommands.put("ViewerCommand.WL_PRESETS_SHFT_2", new ViewerCommand( "series.WLPresetForwarder WLShiftPresets 2",  "Window Level Preset 12", "Applies Window/Level preset 12 to the images in this series viewport (and any other grouped series viewports).  The preset index matches that shown in the right-click menu under Window/Level, and also in the Window/Level Presets Management dialog."));
        itsViewerCommands.put("ViewerCommand.WL_PRESETS_SHFT_3", new ViewerCommand( "series.WLPresetForwarder WLShiftPresets 3",  "Window Level Preset 13", "Applies Window/Level preset 13 to the images in this series viewport (and any other grouped series viewports).  The preset index matches that shown in the right-click menu under Window/Level, and also in the Window/Level Presets Management dialog."));
        itsViewerCommands.put("ViewerCommand.WL_PRESETS_SHFT_4", new ViewerCommand( "series.WLPresetForwarder WLShiftPresets 4",  "Window Level Preset 14", "Applies Window/Level preset 14 to the images in this series viewport (and any other grouped series viewports).  The preset index matches that shown in the right-click menu under Window/Level, and also in the Window/Level Presets Management dialog."));
        itsViewerCommands.put("ViewerCommand.WL_PRESETS_SHFT_5", new ViewerCommand( "series.WLPresetForwarder WLShiftPresets 5",  "Window Level Preset 15", "Applies Window/Level preset 15 to the images in this series viewport (and any other grouped series viewports).  The preset index matches that shown in the right-click menu under Window/Level, and also in the Window/Level Presets Management dialog."));
        itsViewerCommands.put("ViewerCommand.WL_PRESETS_SHFT_6", new ViewerCommand( "series.WLPresetForwarder WLShiftPresets 6",  "Window Level Preset 16", "Applies Window/Level preset 16 to the images in this series viewport (and any other grouped series viewports).  The preset index matches that shown in the right-click menu under Window/Level, and also in the Window/Level Presets Management dialog."));
        itsViewerCommands.put("ViewerCommand.WL_PRESETS_SHFT_7", new ViewerCommand( "series.WLPresetForwarder WLShiftPresets 7",  "Window Level Preset 17", "Applies Window/Level preset 17 to the images in this series viewport (and any other grouped series viewports).  The preset index matches that shown in the right-click menu under Window/Level, and also in the Window/Level Presets Management dialog."));
        itsViewerCommands.put("ViewerCommand.WL_PRESETS_SHFT_8", new ViewerCommand( "series.WLPresetForwarder WLShiftPresets 8",  "Window Level Preset 18", "Applies Window/Level preset 18 to the images in this series viewport (and any other grouped series viewports).  The preset index matches that shown in the right-click menu under Window/Level, and also in the Window/Level Presets Management dialog."));
        itsViewerCommands.put("ViewerCommand.WL_PRESETS_SHFT_9", new ViewerCommand( "series.WLPresetForwarder WLShiftPresets 9",  "Window Level Preset 19", "Applies Window/Level preset 19 to the images in this series viewport (and any other grouped series viewports).  The preset index matches that shown in the right-click menu under Window/Level, and also in the Window/Level Presets Management dialog."));
        itsViewerCommands.put("ViewerCommand.WL_PRESETS_ALT_0", new ViewerCommand( "series.WLPresetForwarder WLAltPresets 0",  "Window Level Preset 20", "Applies Window/Level preset 20 to the images in this series viewport (and any other grouped series viewports).  The preset index matches that shown in the right-click menu under Window/Level, and also in the Window/Level Presets Management dialog."));
        itsViewerCommands.put("ViewerCommand.WL_PRESETS_ALT_1", new ViewerCommand( "series.WLPresetForwarder WLAltPresets 1",  "Window Level Preset 21", "Applies Window/Level preset 21 to the images in this series viewport (and any other grouped series viewports).  The preset index matches that shown in the right-click menu under Window/Level, and also in the Window/Level Presets Management dialog."));
        itsViewerCommands.put("ViewerCommand.WL_PRESETS_ALT_2", new ViewerCommand( "series.WLPresetForwarder WLAltPresets 2",  "Window Level Preset 22", "Applies Window/Level preset 22 to the images in this series viewport (and any other grouped series viewports).  The preset index matches that shown in the right-click menu under Window/Level, and also in the Window/Level Presets Management dialog."));
        itsViewerCommands.put("ViewerCommand.WL_PRESETS_ALT_3", new ViewerCommand( "series.WLPresetForwarder WLAltPresets 3",  "Window Level Preset 23", "Applies Window/Level preset 23 to the images in this series viewport (and any other grouped series viewports).  The preset index matches that shown in the right-click menu under Window/Level, and also in the Window/Level Presets Management dialog."));
        itsViewerCommands.put("ViewerCommand.WL_PRESETS_ALT_4", new ViewerCommand( "series.WLPresetForwarder WLAltPresets 4",  "Window Level Preset 24", "Applies Window/Level preset 24 to the images in this series viewport (and any other grouped series viewports).  The preset index matches that shown in the right-click menu under Window/Level, and also in the Window/Level Presets Management dialog."));
        itsViewerCommands.put("ViewerCommand.WL_PRESETS_ALT_5", new ViewerCommand( "series.WLPresetForwarder WLAltPresets 5",  "Window Level Preset 25", "Applies Window/Level preset 25 to the images in this series viewport (and any other grouped series viewports).  The preset index matches that shown in the right-click menu under Window/Level, and also in the Window/Level Presets Management dialog."));
        itsViewerCommands.put("ViewerCommand.WL_PRESETS_ALT_6", new ViewerCommand( "series.WLPresetForwarder WLAltPresets 6",  "Window Level Preset 26", "Applies Window/Level preset 26 to the images in this series viewport (and any other grouped series viewports).  The preset index matches that shown in the right-click menu under Window/Level, and also in the Window/Level Presets Management dialog."));
        itsViewerCommands.put("ViewerCommand.WL_PRESETS_ALT_7", new ViewerCommand( "series.WLPresetForwarder WLAltPresets 7",  "Window Level Preset 27", "Applies Window/Level preset 27 to the images in this series viewport (and any other grouped series viewports).  The preset index matches that shown in the right-click menu under Window/Level, and also in the Window/Level Presets Management dialog."));
        itsViewerCommands.put("ViewerCommand.WL_PRESETS_ALT_8", new ViewerCommand( "series.WLPresetForwarder WLAltPresets 8",  "Window Level Preset 28", "Applies Window/Level preset 28 to the images in this series viewport (and any other grouped series viewports).  The preset index matches that shown in the right-click menu under Window/Level, and also in the Window/Level Presets Management dialog."));
        itsViewerCommands.put("ViewerCommand.WL_PRESETS_ALT_9", new ViewerCommand( "series.WLPresetForwarder WLAltPresets 9",  "Window Level Preset 29", "Applies Window/Level preset 29 to the images in this series viewport (and any other grouped series viewports).  The preset index matches that shown in the right-click menu under Window/Level, and also in the Window/Level Presets Management dialog."));               
        
        // 3D presets
        itsViewerCommands.put("PRESET_MENU_BONE_MSCL", new ViewerCommand( "threed.Apply3DPreset Bone_MSCL", "Preset Bone MSCL"));
        // The preset argument text differs from the key in case and punctuation; for example
        // PRESET_MENU_BONE_ENDOSC_FLY passes "Bone_Endosc-fly" and PRESET_MENU_HEART_FLY passes
        // "Heart_Fly2". The argument, not the key, names the preset.
        itsViewerCommands.put("PRESET_MENU_BONE_ENDOSC_FLY", new ViewerCommand( "threed.Apply3DPreset Bone_Endosc-fly", "Preset Bone ENDOSC Fly"));
        itsViewerCommands.put("PRESET_MENU_BONE_SCN", new ViewerCommand( "threed.Apply3DPreset Bone_SCN", "Preset Bone SCN"));
        itsViewerCommands.put("PRESET_MENU_HEAD_NECK_FLY_END", new ViewerCommand( "threed.Apply3DPreset Head-Neck_Fly-end", "Preset Head Neck Fly End"));
        itsViewerCommands.put("PRESET_MENU_HEART_FLY", new ViewerCommand( "threed.Apply3DPreset Heart_Fly2", "Preset Heart Fly"));
        itsViewerCommands.put("PRESET_MENU_FACE", new ViewerCommand( "threed.Apply3DPreset Face", "Preset Face"));
        itsViewerCommands.put("PRESET_MENU_PET_START", new ViewerCommand( "threed.Apply3DPreset PET_Start", "Preset PET Start "));
        itsViewerCommands.put("PRESET_MENU_BONE_THICK_FMIP", new ViewerCommand( "threed.Apply3DPreset Bone_Thick-FMIP", "Preset Bone Thick FMIP"));
        itsViewerCommands.put("PRESET_MENU_BONE_TRSCN", new ViewerCommand( "threed.Apply3DPreset Bone_TRSCN",  "Preset Bone TRSCN"));
        itsViewerCommands.put("PRESET_MENU_BONE", new ViewerCommand( "threed.Apply3DPreset", "Preset Bone"));
        //advance series
        itsViewerCommands.put("ADVANCE_SERIES_NEXT", new ViewerCommand( "series.AdvanceSeries 1", "Next Series", "Loads the next series into the viewport."));
        itsViewerCommands.put("ADVANCE_SERIES_PREVIOUS", new ViewerCommand( "series.AdvanceSeries -1", "Previous Series", "Loads the previous series into the viewport."));
        //Patient Record
        itsViewerCommands.put("APP_SHOW_PATIENT_DASHBOARD", new ViewerCommand( "app.OpenPatientDashboard", "Patient Record/Thumbnail Viewer Toggle", "Shows/hides the Thumbnail Viewer for Mammo studies; shows/hides the Patient Record for studies of other modalities."));
        //StatDx
        itsViewerCommands.put("APP_SHOW_STATDX", new ViewerCommand( "app.OpenStatDX", "StatDX"));

        //worklist commands
        itsViewerCommands.put("APP_WORKLIST_PREV_STUDY", new ViewerCommand( "worklist.WorklistPrevStudy", "Get Previous Study"));
        itsViewerCommands.put("APP_WORKLIST_NEXT_STUDY", new ViewerCommand( "worklist.WorklistNextStudy", "Get Next Study"));
        itsViewerCommands.put("APP_WORKLIST_NEXT_STUDY_MARK_CURRENT_READ", new ViewerCommand( "worklist.WorklistUnlockMarkReadAllStudies", "Get Next Study and Mark Current as Read", "Marks the current study as READ and loads the next study."));
        itsViewerCommands.put("APP_WORKLIST_SKIP_TO_NEXT_STUDY", new ViewerCommand( "worklist.WorklistSkipAndUnlockAllStudiesGetNextStudy", "Skip Current Study and Get Next Study"));
        itsViewerCommands.put("APP_WORKLIST_MARK_AS_READ_CLOSE_STUDY", new ViewerCommand( "worklist.MarkAsReadAndCloseStudy", "Mark Study as Read and Close Study", "Marks the current study as READ and closes the study."));
        itsViewerCommands.put("APP_WORKLIST_CLOSE_STUDY", new ViewerCommand( "worklist.CloseStudy", "Close Study", "Closes the study.  Honors the 'Skip Update Status for Close Viewer' user preference with respect to automatically unlocking studies."));
        itsViewerCommands.put("APP_CALL_MD", new ViewerCommand( "worklist.ConveyResults",  "Convey Results", "Sets 'Convey Results' workflow status."));
        itsViewerCommands.put("APP_MD_CONNECTED", new ViewerCommand( "worklist.TalkToMD", "Talk To MD", "Sets 'Talk To MD' workflow status."));

        itsViewerCommands.put("APP_VOICE_CLIP", new ViewerCommand( "app.ShowVoiceClip", "Show Voice Clip"));
        itsViewerCommands.put("OPEN_PDF_HELP_FILE", new ViewerCommand( "app.OpenPDFHelpFile", "Help"));
        itsViewerCommands.put("APP_ABOUT_DIALOG", new ViewerCommand( "app.AboutDialog", "About"));
        // APP_FULL_SCREEN_DISPLAY_MODE_TOGGLE passes the word toggle as its argument, while
        // APP_PRECACHING_TOGGLE takes none.
        itsViewerCommands.put("APP_FULL_SCREEN_DISPLAY_MODE_TOGGLE", new ViewerCommand( "app.FullScreenDisplayMode toggle", "Toggle Full Screen Mode", "Toggles to/from full screen mode."));
        itsViewerCommands.put("APP_PRECACHING_TOGGLE", new ViewerCommand( "app.PreCachingToggle", "Disable Image Pre-caching", "Enables/disables image pre-caching."));

        //hanging protocol commands
        itsViewerCommands.put("STUDY_SAVE_HANGING_PROTOCOL", new ViewerCommand( "study.SaveHangingProtocol", "Save Hanging Protocol"));
        // STUDY_USE_HANGING_PROTOCOL passes a fixed 0, just as STUDY_USE_PRESENTATION does to its
        // adapter, while the step entries pass signed 1 and -1.
        itsViewerCommands.put("STUDY_LOAD_HANGING_PROTOCOL", new ViewerCommand( "study.LoadHangingProtocolMenu",  "Hanging Protocol Menu"));
        itsViewerCommands.put("STUDY_USE_HANGING_PROTOCOL", new ViewerCommand( "study.UseHangingProtocol 0", "Use Hanging Protocol"));
        itsViewerCommands.put("STUDY_HANGING_HP_SP_PREV_STEP", new ViewerCommand( "study.StepShiftHpSp -1", "Use Previous Step", "Presents the previous step of the current hanging protocol."));
        itsViewerCommands.put("STUDY_HANGING_HP_SP_NEXT_STEP", new ViewerCommand( "study.StepShiftHpSp 1", "Use Next Step", "Presents the next step of the current hanging protocol."));
        itsViewerCommands.put("STUDY_HANGING_PROTOCOL_BEST_HP", new ViewerCommand( "study.UseBestHangingProtocol", "Use Best Hanging Protocol", "Applies the best-matched hanging protocol."));
        itsViewerCommands.put("STUDY_USE_PRESENTATION", new ViewerCommand( "study.UseStudyPresentation 0", "Use Study Presentation", "Applies the study presentation for this study."));
        itsViewerCommands.put("STUDY_MANAGE_HANGING_PROTOCOL", new ViewerCommand( "study.ManageHangingProtocols", "Manage Hanging Protocols"));
        itsViewerCommands.put("OPEN_NEXT_RECENTLY_VIEWED_STUDY", new ViewerCommand( "study.OpenRecentlyViewedStudy 1", "Open Previous Recently Viewed Study", "Loads the older recently-viewed study."));
        itsViewerCommands.put("OPEN_PREVIOUS_RECENTLY_VIEWED_STUDY", new ViewerCommand( "study.OpenRecentlyViewedStudy -1", "Open Next Recently Viewed Study", "Loads the newer recently-viewed study."));
        itsViewerCommands.put("STUDY_EXPORT", new ViewerCommand( "study.CreateDICOMDir", "Study Export"));
        
        itsViewerCommands.put("STUDY_SERIES_LAYOUT_MENU_3x3", new ViewerCommand( "study.SeriesWindowLayoutMenu 3 3", ""));
        itsViewerCommands.put("APP_PREFERENCE_MENU", new ViewerCommand( "app.PreferenceMenu", "Preferences"));
        itsViewerCommands.put("APP_LAUNCH_THUMBNAIL_VIEWER", new ViewerCommand( "app.LaunchThumbnailViewer", "Show Thumbnail Viewer"));
        itsViewerCommands.put("STUDY_SHOW_LOSSLESS", new ViewerCommand( "study.ShowLossless", "Show Lossy"));
        itsViewerCommands.put("STUDY_INVERT", new ViewerCommand( "study.InvertToggle", "Study Invert Toggle", "Inverts the images displayed in all series viewports for this study."));
        itsViewerCommands.put("DELETE_LAST_CREATED_SPINELABEL", new ViewerCommand( "image.DeleteLastCreatedSpineLabel", "Delete last spine label", "Deletes the last spine label created in the viewport."));
        itsViewerCommands.put("IMAGE_INVERT", new ViewerCommand( "image.Invert", "Image Invert", "Inverts the window/level of the image."));
        // IMAGE_INVERT and IMAGE_INTELLIGENT_INVERT share "image.Invert", and only the latter
        // passes 1.
        itsViewerCommands.put("IMAGE_INTELLIGENT_INVERT", new ViewerCommand( "image.Invert 1", "Intelligent Invert", "Inverts the window/level of the image (Intelligent Invert for Mammo images)."));
        itsViewerCommands.put("IMAGE_WINDOW_LEVEL_MENU", new ViewerCommand( "image.WindowLevelMenu", "Window/Level"));
        itsViewerCommands.put("IMAGE_ZOOM_MENU", new ViewerCommand( "image.ZoomMenu", "Zoom"));
        itsViewerCommands.put("IMAGE_ORIENTATION_MENU", new ViewerCommand( "image.OrientationMenu", "Orientation"));
        itsViewerCommands.put("IMAGE_SHARPEN", new ViewerCommand( "image.Sharpen", "Sharpness", "Cycles through the sharpen filters."));
        itsViewerCommands.put("IMAGE_SET_COLOR_MAP", new ViewerCommand( "image.SetColorMap", "Color Maps"));
        itsViewerCommands.put("IMAGE_PRINT", new ViewerCommand( "image.Print", "Print", "Launches the print dialog, allowing the current image to be printed."));
        itsViewerCommands.put("APP_PRINT_DICOM", new ViewerCommand( "app.DICOMPrint", "Print DICOM", "Launches the print dialog and allowing selected images to be printed to a DICOM printer."));  
        itsViewerCommands.put("APP_USER_RULES", new ViewerCommand( "app.LaunchRuleManager", "Launch Rule Manager", "Launches the Rule Management dialog"));
               
        itsViewerCommands.put("APP_PRINT_DICOM_KEY_IMAGES", new ViewerCommand( "app.DICOMPrint","DICOM Print Key Images", "Launches the print dialog, allowing key images to be printed to a DICOM printer." ));        

        itsViewerCommands.put("APP_PRINT_DICOM_KEY_IMAGES", new ViewerCommand( "app.DICOMPrint","DICOM Print Key Images", "Launches the print dialog, allowing key images to be printed to a DICOM printer." ));        
        // Selection passes Image or Series to "image.Select". The clipboard entries pass nothing,
        // 1 or 2, and the descriptions tie 1 to screen resolution and 2 to full resolution.
        itsViewerCommands.put("IMAGE_SELECT", new ViewerCommand( "image.Select Image", "Select", "Select images."));
        itsViewerCommands.put("IMAGE_SELECT_SERIES", new ViewerCommand( "image.Select Series", "Select Series", "Select a series of images."));
        itsViewerCommands.put("IMAGE_SAVE", new ViewerCommand( "image.Save", "Save 2D Image"));
        itsViewerCommands.put("IMAGE_SAVE_SERIES", new ViewerCommand( "image.SaveSeries", "Save Series", "Displays the Save Series dialog, allowing the user to set various options, and then save the series to the file system."));
        itsViewerCommands.put("IMAGE_CLIPBOARD_HANDLER", new ViewerCommand( "image.ImageClipBoardHandler", "Copy to Clipboard"));
        itsViewerCommands.put("IMAGE_CLIPBOARD_HANDLER_SCREEN", new ViewerCommand( "image.ImageClipBoardHandler 1", "Copy to Clipboard Screen Resolution", "Copies the image to the clipboard at screen resolution."));
        itsViewerCommands.put("IMAGE_CLIPBOARD_HANDLER_FULL", new ViewerCommand( "image.ImageClipBoardHandler 2", "Copy to Clipboard Full Resolution", "Copies the image to the clipboard at full resolution."));
        itsViewerCommands.put("STUDY_CLIPBOARD_HANDLER_URL", new ViewerCommand( "study.StudyClipBoardHandlerURL",  "Copy Study URL to Clipboard", "Copies the study URL to the clipboard."));
        itsViewerCommands.put("IMAGE_DISPLAY_DICOM_ATTRIBUTES", new ViewerCommand( "image.DisplayDICOMAttributes", "Display DICOM Attributes"));
        //Vitrea
        itsViewerCommands.put("SERIES_LAUNCH_VITREA", new ViewerCommand( "series.LaunchVitrea", "Launch Vitrea"));
        itsViewerCommands.put("SERIES_CLONE_WINDOW", new ViewerCommand( "series.CloneWindow", "Clone Series Window", "Creates a new window that is a copy of the current series viewport."));
        itsViewerCommands.put("SERIES_OPEN_CINE_DIALOG", new ViewerCommand( "series.OpenCineDialog", "Cine"));
        itsViewerCommands.put("SERIES_SORT_MENU", new ViewerCommand( "series.SortSeriesMenu", "Sort"));
        itsViewerCommands.put("SERIES_PICK_MENU", new ViewerCommand( "series.PickSeriesMenu", "Pick Series"));
        itsViewerCommands.put("SERIES_FUSE_WITH_MENU", new ViewerCommand( "series.FuseWithMenu", "Fuse With"));
        itsViewerCommands.put("SERIES_IMAGE_LEVEL_MANIPULATION", new ViewerCommand( "series.ImageLevelManipulation", "Image Level Manipulation"));
        itsViewerCommands.put("IMAGE_DICOM6000_OVERLAY_MENU", new ViewerCommand( "image.DICOM6000OverlayMenu",  "Show DICOM6000 Overlay"));
        itsViewerCommands.put("IMAGE_DISPLAY_CAD_MARKINGS", new ViewerCommand( "image.DisplayCADMarkings", "CAD Markings"));
        itsViewerCommands.put("STUDY_STRUCTURED_REPORTS", new ViewerCommand( "study.StructuredReports", "Structured Reports"));
        itsViewerCommands.put("STUDY_PRESENTATION_STATES", new ViewerCommand( "study.PresentationStates", "Presentation States"));
        itsViewerCommands.put("IMAGE_DISPLAY_US_REGION_INFO", new ViewerCommand( "image.DisplayUSRegionInfo", "Display US Region Info"));  
        itsViewerCommands.put("IMAGE_SPINE_LABEL_PREFERENCES_MENU", new ViewerCommand( "image.SpineLabelPreferenceMenu", "Spine label preferences"));  
        itsViewerCommands.put("STUDY_SPINE_LABEL_OPTIONS_MENU", new ViewerCommand( "study.SpineLabelOptionsMenu", "Spine Label Options"));  
        itsViewerCommands.put("ASERIES_3D_MENU", new ViewerCommand( "abstractseries.ThreeDMenu", "3D"));  
        
        // commands to switch the main browser view
        itsViewerCommands.put("SWITCH_MAIN_BROWSER_TO_REAL_TIME_WORKLIST", new ViewerCommand( "amicasbrowser.SwitchBrowserView 0", "Switch to RealTime Worklist", "Switches to the RealTime Worklist page in the current window."));  
        itsViewerCommands.put("SWITCH_MAIN_BROWSER_TO_QUERY_SEARCH", new ViewerCommand( "amicasbrowser.SwitchBrowserView 1", "Switch to Query Search", "Switches to the Query Search page in the current window."));  
        itsViewerCommands.put("SWITCH_MAIN_BROWSER_TO_LOCAL_STUDY", new ViewerCommand( "amicasbrowser.SwitchBrowserView 2", "Switch to Local Study", "Switches to the Local Study page in the current window."));  
        itsViewerCommands.put("SWITCH_MAIN_BROWSER_TO_RECENTLY_VIEWED", new ViewerCommand( "amicasbrowser.SwitchBrowserView 3", "Switch to Recently Viewed", "Switches to the Recently Viewed page in the current window."));  
        itsViewerCommands.put("SWITCH_MAIN_BROWSER_TO_TEACHING_WORKLIST", new ViewerCommand( "amicasbrowser.SwitchBrowserView 4", "Switch to Teaching Worklist", "Switches to the Teaching Worklist page in the current window."));  
        itsViewerCommands.put("SWITCH_MAIN_BROWSER_TO_PATIENT_RECORD", new ViewerCommand( "amicasbrowser.SwitchBrowserView 5", "Switch to Patient Record", "Switches to the Patient Record page in the current window."));  

        // commands to open a new browser
        itsViewerCommands.put("OPEN_NEW_REAL_TIME_WORKLIST_BROWSER", new ViewerCommand( "amicasbrowser.OpenNewBrowser 0", "Open new RealTime Worklist", "Opens a new window showing the RealTime Worklist page."));
        itsViewerCommands.put("OPEN_NEW_TEACHING_WORKLIST_BROWSER", new ViewerCommand( "amicasbrowser.OpenNewBrowser 1", "Open new Teaching Worklist", "Opens a new window showing the Teaching Worklist page."));
        itsViewerCommands.put("OPEN_NEW_QUERY_SEARCH_BROWSER", new ViewerCommand( "amicasbrowser.OpenNewBrowser 2", "Open new Query Search", "Opens a new window showing the Query Search page."));
        itsViewerCommands.put("OPEN_NEW_LOCAL_STUDY_BROWSER", new ViewerCommand( "amicasbrowser.OpenNewBrowser 3", "Open new Local Study", "Opens a new window showing the Local Study page."));
        itsViewerCommands.put("OPEN_NEW_RECENTLY_VIEWED_BROWSER", new ViewerCommand( "amicasbrowser.OpenNewBrowser 4", "Open new Recently Viewed", "Opens a new window showing the Recently Viewed page."));
        itsViewerCommands.put("OPEN_MANAGEMENT_PAGES", new ViewerCommand( "amicasbrowser.OpenNewBrowser 5", "Open Management Pages", "Opens a new window showing the management pages."));
        
        // Display configured keyboard shortcuts
        itsViewerCommands.put("DISPLAY_KEYBOARD_SHORTCUT_ASSIGNMENTS", new ViewerCommand( "app.DisplayKeyboardShortcuts",  "Display Assigned Keyboard Shortcuts", "Displays the dialog listing the keyboard shortcuts assignments for the current user."));
        
        itsViewerCommands.put("CLEANUP_ALL_CHILD_DIALOGUES", new ViewerCommand( "amicasbrowser.CleanupChildWindows", "Cleanup All Child Dialogues", "Close all the child dialogues except Fabrikam browser and image viewer container."));
        itsViewerCommands.put("DUMP_DICOM", new ViewerCommand( "image.DumpDICOMAttributes", "Dump DICOM Attributes", "Dump DICOM Header Attributes"));
        itsViewerCommands.put("ADD_STUDY_COMMENTS", new ViewerCommand( "study.AddStudyComments", "Add Study Comments", "Add Comments to the Study"));
        itsViewerCommands.put("DICOM_SEND_KEY_IMAGES", new ViewerCommand( "app.DICOMSendKeyImages", "DICOM Send Key Images", "Send Key Images to DICOM Destination"));
        itsViewerCommands.put("CLEAR_ACTIVE_XML_INTEGRATIONS", new ViewerCommand( "worklist.ClearViewerXMLIntegrationList", "Clear active XML integrations", "Clear list of active XML integrations"));
        
        itsViewerCommands.put("ACTIVATE_MERGE_PACS_VIEWER", new ViewerCommand( "worklist.ActivateMergePACSViewer", "Activate Contoso PACS Viewer for primary viewer launches", "Indicates that the Contoso PACS viewer should be used/launched for primary viewer launches"));
        itsViewerCommands.put("DEACTIVATE_MERGE_PACS_VIEWER", new ViewerCommand( "worklist.DeactivateMergePACSViewer", "Deactivate Contoso PACS Viewer for primary viewer launches", "Indicates that the Contoso PACS viewer should not be used/launched for primary viewer launches"));
        itsViewerCommands.put("LAUNCH_PRIMARY_VIEWER_NO_MACRO", new ViewerCommand( "worklist.LaunchPrimaryViewerNoMacro", "Launch the primary viewer without macro", "Launches the primary viewer but does not execute the macro configured for this action (if any)"));
        // GAP does not follow the scope.Name form: its adapter string has no dot and no scope
        // part. Its empty name also leaves the tooltip empty.
        itsViewerCommands.put("GAP", new ViewerCommand( "GAP",  ""));
        itsViewerCommands.put("SAVE_VIEWER_ANNOTATIONS", new ViewerCommand( "app.SaveViewerAnnotations",  "Save Viewer Annotations", "Save Viewer Annotations"));
        itsViewerCommands.put("RELEASE_TOOL", new ViewerCommand( "app.ReleaseToolInAdvancedMouseMode", "Release Tool", "When the \"Assign Mouse Button Actions\" preference is enabled, this releases the currently-selected tool, and restores the mouse actions/tools configured in your preferences."));
        
        // Dynamic entries merge after every fixed put, so a dynamic id equal to a fixed key
        // replaces the fixed entry. putAll copies the pairs, and the temporary map is not kept.
        itsViewerCommands.putAll(getDynamicViewerCommands());
        // Macros merge last and win over both fixed and dynamic entries on a shared id. Passing
        // true includes every macro whatever its published state. MacroManager must be usable
        // during ViewerCommand's class initialization for this call to succeed.
        itsViewerCommands.putAll(getMacroViewerCommands(true));

       // Reached only if every put and both merges complete; an exception earlier skips this
       // message and fails class initialization.
       itsLogger.info("loading viewer commands completed.");
    }

	// get macro viewer commands
	public static HashMap<String, ViewerCommand> getMacroViewerCommands(boolean isShowAllMacros) {

		// A new map is built on each call, so the caller owns it and editing it does not touch the
		// registry until the caller merges it.
		HashMap<String,ViewerCommand> aMacroViewerCommands = new HashMap<String, ViewerCommand>();
		// The for-each below needs a non-null list; an empty list gives an empty result.
		List<MacroDto> aMacros = MacroManager.getInstance().getMacrosList();

		for (MacroDto aMacro : aMacros) {
			// With isShowAllMacros true, the || short-circuits and isPublished is not called. With
			// false, only published macros are added.
			if (isShowAllMacros || aMacro.isPublished()) {
				// The macro code is both the map key and the argument after "MacroCommandAdapter".
				// Code "M7" named "Lung" becomes key "M7", adapter "MacroCommandAdapter M7", name
				// "Macro: Lung" and description "Lung execution". Two macros with the same code
				// leave only the later one in list order.
				aMacroViewerCommands.put(aMacro.getMacroCode(),
					new ViewerCommand(("MacroCommandAdapter " + aMacro.getMacroCode()), "Macro: " + aMacro.getMacroName(),
										aMacro.getMacroName() + " execution"));
			}
		}
		return (aMacroViewerCommands);
	}

	// get dynamic viewer commands
	public static HashMap<String, ViewerCommand> getDynamicViewerCommands() {
		// Returns an empty map rather than null when nothing is configured, so the putAll in the
		// static block can take the result directly.
		HashMap<String, ViewerCommand> aDynamicViewerCommands = new HashMap<String, ViewerCommand>();
		// PopulateViewerCommands supplies, per command code, an inner map of named string fields.
		// A null or empty result falls to the warning branch.
		HashMap<String, HashMap<String,String>> aDynamicCommandList = PopulateViewerCommands.getDynamicViewerCommands();
		if(aDynamicCommandList != null && !aDynamicCommandList.isEmpty()){
			populateViewerCommands(aDynamicViewerCommands,aDynamicCommandList);
		} else {
			// The warning is logged on every call that finds nothing, including the call made
			// during class initialization.
			itsLogger.warn("There is no dynamic viewer command.");
		}
		return (aDynamicViewerCommands);
	}

	// populating dynamic viewer commands into viewer command map.
	private static void populateViewerCommands(HashMap<String, ViewerCommand> theDynamicViewerCommands,HashMap<String, HashMap<String,String>> theViewerCommandList) {
		// The outer map is a HashMap, so iteration order is unspecified. Each code is a distinct
		// key written into a fresh map, so the order does not change the result.
		for( String aCommandCode : theViewerCommandList.keySet()){
			// Each inner map must be non-null, since its get calls follow directly.
			HashMap<String,String> currentViewerCommand = theViewerCommandList.get(aCommandCode);
			// Only the inner keys commandClass, commandName and commandDescription are read; a
			// missing one becomes null in the entry, and any other inner keys are ignored. The
			// three-argument constructor makes every dynamic entry an Action with
			// useSourceCommandAdapter false and a tooltip equal to its name.
			theDynamicViewerCommands.put(aCommandCode,
					new ViewerCommand(currentViewerCommand.get("commandClass"), 
							currentViewerCommand.get("commandName"),
							currentViewerCommand.get("commandDescription")));
		}
	}

	
	/**
	 * Returns the shared instance itself. setToolTip, setDescription or setCommandType on the
	 * result changes what every later caller of this method sees for that id.
	 */
	public static ViewerCommand getViewerCommand(String theIdentifier) {
		return(itsViewerCommands.get(theIdentifier));
	}

	// Constructors ============================================================

	/**
	 * Constructor (not public because all commands come from within this class).
	 */
	private ViewerCommand(String theAdapterClass, String theCommandName) {
		// Fills in an empty description and continues the chain. All four constructors end in the
		// five-argument one, which is the only one that assigns fields.
		this(theAdapterClass, theCommandName, "");
	}

	private ViewerCommand(String theAdapterClass, String theCommandName, String theDescription) {
		// Defaults the source-adapter flag to false before passing on.
		this(theAdapterClass, theCommandName, theDescription, false);
	}

	private ViewerCommand(String theAdapterClass, String theCommandName, String theDescription, boolean theSourceCommandAdapter) {
		// Defaults the command type to MouseActionItem.MouseType.Action, so only callers that pass
		// Tool explicitly get Tool entries.
		this(theAdapterClass, theCommandName, theDescription, theSourceCommandAdapter, MouseActionItem.MouseType.Action);
	}

	/**
	 * Receives the defaults filled in by the shorter constructors through this(...). No argument
	 * is checked, so a null adapter, name or description is stored as given, as happens for
	 * dynamic entries with missing inner keys.
	 */
	private ViewerCommand(String theAdapterClass, String theCommandName, String theDescription, boolean theSourceCommandAdapter, MouseActionItem.MouseType theCommandType) {
		commandClass = theAdapterClass;
		commandName = theCommandName;
		// The tooltip starts as the command name and changes only through setToolTip or
		// updateViewerCommand, while getCommandName keeps returning the original.
		itsToolTip = theCommandName;
		itsDescription = theDescription;
		useSourceCommandAdapter = theSourceCommandAdapter;		
		commandType = theCommandType;
	}

	// Properties ==============================================================

	public void setToolTip(String theToolTip) {
		// Changes only this instance, but registry entries are shared, so the new tooltip appears
		// for every holder of the entry.
		itsToolTip = theToolTip;
	}

	public String getToolTip() {
		return(itsToolTip);
	}

	public void setDescription(String theDescription) {
		// Replaces the description without touching the name or the tooltip.
		itsDescription = theDescription;
	}

	public String getCommandClass() {
		// Returns the full adapter string with its arguments, for example "image.Zoom FIXED 100".
		return(commandClass);
	}

	public String getCommandName() {
		// Returns the name passed at construction, which stays the same even after the tooltip is
		// changed.
		return(commandName);
	}

	public String getDescription() {
		return(itsDescription);
	}

	public MouseActionItem.MouseType getCommandType() {
		// Returns Action unless the entry was built with Tool or setCommandType changed it.
		return(commandType);
	}

	public void setCommandType(MouseActionItem.MouseType theCommandType) {
		// Takes effect on the shared instance, so it changes the type for every later lookup of
		// this entry, fixed entries included.
		commandType = theCommandType;
	}

	/**
	 * Returns the flag set at construction; with no setter, it cannot change afterwards.
	 */
	public boolean useSourceCommadAdapter() {
		return(useSourceCommandAdapter);
	}

	// Public Methods ==========================================================

	/**
	 * Returns the map of registered viewer commands.
	 */	
	public static HashMap<String, ViewerCommand> getViewerCommands() {
		// Returns the live registry, not a copy. A put or remove on the returned map changes what
		// getViewerCommand returns, bypassing the add, update and remove methods here.
		return(itsViewerCommands);
	}

	
	/**
	 * Builds the same shape of entry as getMacroViewerCommands and puts it directly, so any
	 * existing entry under theMacroCode, fixed or dynamic, is replaced.
	 */
	public static void addViewerCommands(String theMacroCode, String theMacroName) {
		itsViewerCommands.put(theMacroCode, new ViewerCommand(("MacroCommandAdapter " + theMacroCode), "Macro: " + theMacroName,
				theMacroName + " execution"));
	}

	public static void updateViewerCommands(String theMacroCode, String theMacroName, String theOldMacroCode) {
		// The put runs when theMacroCode is not yet registered or when theOldMacroCode is.
		// Renaming M1 to M2 with M1 present removes M1 and adds M2, and keeping the code M1
		// replaces M1 with the new name. If M2 already exists and M1 does not, nothing changes.
		if (itsViewerCommands.get(theMacroCode) == null || itsViewerCommands.containsKey(theOldMacroCode)) {
			// remove the old entry first so an unchanged macro code keeps its updated command
			itsViewerCommands.remove(theOldMacroCode);
			itsViewerCommands.put(theMacroCode, new ViewerCommand(("MacroCommandAdapter " + theMacroCode), "Macro: " + theMacroName,
					theMacroName + " execution"));
		}
	}

	
	/**
	 * Edits the entry in place when theCommandCode is registered and does nothing otherwise.
	 * setToolTip and setDescription change the shared instance, so earlier holders of the
	 * reference see the new text, and the put stores that same instance under the same key.
	 */
	public static void updateViewerCommand(String theCommandCode, String theToolTip, String theDescription) {
		if (itsViewerCommands.get(theCommandCode) != null || itsViewerCommands.containsKey(theCommandCode)) {
			ViewerCommand aViewerCommand = itsViewerCommands.get(theCommandCode);
			aViewerCommand.setToolTip(theToolTip);
			aViewerCommand.setDescription(theDescription);
			itsViewerCommands.put(theCommandCode, aViewerCommand);
		}
	}

	public static void removeViewerCommands(String theMacroCode) {
		// Works for any key, not only macro codes, so passing a fixed id such as IMAGE_PAN drops
		// that entry and only a later put restores it. An absent key leaves the map unchanged.
		itsViewerCommands.remove(theMacroCode);
	}
}
