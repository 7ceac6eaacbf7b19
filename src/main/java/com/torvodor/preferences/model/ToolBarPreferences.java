/*
 * Builds the default toolbar setups from a fixed table of action items. A static initializer fills
 * one map from command code to item, and each item carries a group string. The public ToolBar
 * builders take those shared items out of the map in a hand-written order, and getDefaultToolBar
 * picks one of these builders by group string. Window toolbars take a separate path:
 * getToolBarButton picks a private builder by window key, and each builder makes new key-and-group
 * pairs, plus an optional array of description fields, without reading the map. Two ViewerCommand
 * flags change which entries appear, and nothing writes the map after the static initializer.
 */
package com.torvodor.preferences.model;

import com.torvodor.viewer.command.ViewerCommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Holds the static registry of toolbar action items and builds the default toolbars. Group
 * toolbars (ToolBar) are built from registered items. Window toolbars (ToolBarButton) are built
 * from key and group strings. Every member is static. Each builder call returns new list and
 * toolbar objects, but the action items inside ToolBar lists are the shared instances from the
 * registry.
 */
public class ToolBarPreferences {
	//all app toolbar items are here
	private static final Logger itsLogger = Logger.getLogger(ToolBarPreferences.class);
	/**
	 * Single registry of every action item, keyed by command code. It is written only in the
	 * static initializer below and only read after that. Java's class-initialization rules make
	 * those writes visible to every thread that uses the class, so reads need no extra locking.
	 * HashMap keeps no order, so display order comes only from the sequence of add() calls in each
	 * builder method, never from iterating this map.
	 */
	private static Map<String, ToolBarActionItem> itsAppToolBarItems = 
		new HashMap<String, ToolBarActionItem>();
	static {
		// Every default list below fetches items with get() using these exact, case-sensitive key
		// strings. If a key is renamed here but not in the builders, get() returns null and the
		// null goes into the list unchecked. If a key is repeated, the later put silently replaces
		// the earlier entry, because HashMap.put overwrites. The last argument is always one of
		// the group strings, and all but "thumbnailViewerSeriesLayoutToolBarItems" are keys that
		// getDefaultToolBar accepts.
		itsAppToolBarItems.put("APP_STUDY_LAYOUT", new ToolBarActionItem("APP_STUDY_LAYOUT", "StudyLayout", "Any", "Study Layout", "Study Layout", "", false, false, "appToolBarItems"));	
		// Index 1 of getDefaultAppToolBarItems. The 2D app window lists it only among its
		// full-list extras, so a caller asking for the fixed list never sees it in that window.
		itsAppToolBarItems.put("THIRD_PARTY_SYNCHRONIZATION", new ToolBarActionItem("THIRD_PARTY_SYNCHRONIZATION", "3rdPartySynch", "Any", "3rdPartySynchronization", "3rdPartySynchronization", "Synchronizes with third party applications", false, false, "appToolBarItems"));
		// Index 2 of the app default list and, like the entry above, only a full-list extra in the
		// 2D app window. It is a separate registration from STUDY_VOICECLIP in the study group,
		// and the two keys are not interchangeable.
		itsAppToolBarItems.put("APP_VOICE_CLIP", new ToolBarActionItem("APP_VOICE_CLIP", "ShowVoiceClip", "Any", "Show Voice Clipt", "Show Voice Clip", "", false, false, "appToolBarItems"));
		// One of three registrations whose third argument is "MG" instead of "Any"; the other two
		// are PAIRED_INVERT_COMMAND and MAMMO_3D_2D_TOGGLE. At index 3 of the app default list it
		// is the entry that the optional auto-registration item directly follows.
		itsAppToolBarItems.put("SCROLL_MG_PRIORS", new ToolBarActionItem("SCROLL_MG_PRIORS", "ScrollMGPrior", "MG", "Scroll MG Priors", "Scroll MG Priors", "", false, false, "appToolBarItems"));
		// Its index in the app default list depends on the auto-registration flag: 4 with the flag
		// off, 5 with it on. In the 2D app window it comes right after SCROLL_MG_PRIORS in the
		// fixed part.
		itsAppToolBarItems.put("STEP_SHIFT_PREVIOUS_HP_SP", new ToolBarActionItem("STEP_SHIFT_PREVIOUS_HP_SP", "StepShiftPreviousHpSp", "Any", "Apply Previous HP/SP", "Apply Previous HP/SP", "", false, false, "appToolBarItems"));
		// The STUDY_ prefix does not decide the group; this entry belongs to "appToolBarItems". It
		// is used by the app and study default lists, by the 2D app window fixed list and by the
		// study 2D window full list, and each window builder gives it the same app group string.
		itsAppToolBarItems.put("STUDY_HANGING_PROTOCOL", new ToolBarActionItem("STUDY_HANGING_PROTOCOL", "HangingProtocol", "Any", "Hanging Protocol", "Hanging Protocol", "", false, false, "appToolBarItems"));
		// Every list here that holds the previous step, the hanging protocol and this next step
		// keeps the three adjacent and in that order, both in getDefaultAppToolBarItems and in
		// getAppToolBar2DWindow.
		itsAppToolBarItems.put("STEP_SHIFT_NEXT_HP_SP", new ToolBarActionItem("STEP_SHIFT_NEXT_HP_SP", "StepShiftNextHpSp", "Any", "Apply Next HP/SP", "Apply Next HP/SP", "", false, false, "appToolBarItems"));
		// The second argument "DICOMOverlayToggle" is also given to THREED_DICOM_OVERLAY_TOGGLE,
		// so only the map key tells these two entries apart. This key is listed by the app default
		// list and by the 2D, thumbnail and QC window builders.
		itsAppToolBarItems.put("APP_DICOM_OVERLAY_TOGGLE", new ToolBarActionItem("APP_DICOM_OVERLAY_TOGGLE", "DICOMOverlayToggle", "Any", "DICOM Overlay Toggle App Level", "DICOM Overlay Toggle App Level", "Shows/hides DICOM overlays at the application level (i.e. for all displayed studies)", false, false, "appToolBarItems"));
		// Not part of getDefaultAppToolBarItems. The 2D app window is the only builder that names
		// it, in its fixed part. Its second argument is shared with THREED_DISPLAY_FOV_TOGGLE.
		itsAppToolBarItems.put("APP_DISPLAY_FOV_TOGGLE", new ToolBarActionItem("APP_DISPLAY_FOV_TOGGLE", "DisplayFOVToggle", "Any", "Displayed FOV Match", "Displayed FOV Match", "Link/Unlink FOV at the application level (i.e. for all displayed studies)", false, false, "appToolBarItems"));
		// Listed in four places: the app default list and the fixed lists of the 2D, thumbnail and
		// QC app windows.
		itsAppToolBarItems.put("APP_ANNOTATION_VISIBILITY_TOGGLE", new ToolBarActionItem("APP_ANNOTATION_VISIBILITY_TOGGLE", "AnnotationVisibiltyToggle", "Any", "Annotation Visibility Toggle", "Annotation Visibility Toggle", "Shows/hides annotations.", false, false, "appToolBarItems"));
		// Listed by the app default list and by the 2D and thumbnail windows, but not by the QC
		// window.
		itsAppToolBarItems.put("APP_DICOM_6000_OVERLAY_TOGGLE", new ToolBarActionItem("APP_DICOM_6000_OVERLAY_TOGGLE", "DICOM6000OverlayToggle", "Any", "DICOM 6000 Overlay Toggle", "DICOM 6000 Overlay Toggle", "Shows/hides DICOM 6000 overlays.", false, false, "appToolBarItems"));
		// In the thumbnail window this is the twelfth and last item, so anything added to that
		// builder after it would come at the end.
		itsAppToolBarItems.put("APP_CADSR_VISIBILITY_TOGGLE", new ToolBarActionItem("APP_CADSR_VISIBILITY_TOGGLE", "CADSRVisibilityToggle", "Any", "CADSR Visibility Toggle", "CADSR Visibility Toggle", "Shows/hides CAD Structured Reports (Mammo).", false, false, "appToolBarItems"));
		// Index 11 of the app default list with the auto-registration flag off, or 12 with it on.
		// It is also in the 2D app window fixed list.
		itsAppToolBarItems.put("APP_SHOW_PATIENT_DASHBOARD", new ToolBarActionItem("APP_SHOW_PATIENT_DASHBOARD", "OpenPatientDashboard", "Any", "Patient Record/Thumbnail Viewer Toggle", "Patient Record/Thumbnail Viewer Toggle", "Shows/hides the Thumbnail Viewer for Mammo studies; shows/hides the Patient Record for studies of other modalities.", false, false, "appToolBarItems"));
		// Sits between the patient dashboard item and the recently viewed item, both in the app
		// default list and in the 2D app window fixed list.
		itsAppToolBarItems.put("IM_CLIENT", new ToolBarActionItem("IM_CLIENT", "ShowIMClient", "Any", "Launch Merge Messenger", "Launch Merge Messenger", "Launches Merge Messenger", false, false, "appToolBarItems"));
		// Despite the STUDY_ prefix this is an app-group entry, and the 2D app window refers to it
		// with "appToolBarItems".
		itsAppToolBarItems.put("STUDY_RECENTLY_VIEWED", new ToolBarActionItem("STUDY_RECENTLY_VIEWED", "RecentlyViewedStudies", "Any", "Recently Viewed Studies", "Recently Viewed Studies", "", false, false, "appToolBarItems"));
		// The four worklist navigation entries from here on sit together at indices 14 to 17 of
		// the app default list with the flag off. In the 2D app window they appear only as
		// full-list extras, in this same order.
		itsAppToolBarItems.put("APP_WORKLIST_PREV_STUDY", new ToolBarActionItem("APP_WORKLIST_PREV_STUDY", "WorklistPrevStudy", "Any", "Get Previous Study", "Get Previous Study", "", false, false, "appToolBarItems"));
		itsAppToolBarItems.put("APP_WORKLIST_NEXT_STUDY", new ToolBarActionItem("APP_WORKLIST_NEXT_STUDY", "WorklistNextStudy", "Any", "Get Next Study", "Get Next Study", "", false, false, "appToolBarItems"));
		// The key and the second argument are different strings. The builders and
		// getToolBarActionItem find items only by the key.
		itsAppToolBarItems.put("APP_WORKLIST_NEXT_STUDY_MARK_CURRENT_READ", new ToolBarActionItem("APP_WORKLIST_NEXT_STUDY_MARK_CURRENT_READ", "WorklistUnlockMarkReadAllStudies", "Any", "Get Next Study and Mark Current as Read", "Get Next Study and Mark Current as Read", "", false, false, "appToolBarItems"));
		// Last of the four worklist navigation entries. In the 2D app window full list it is
		// followed by SAVE_VIEWER_ANNOTATIONS and then the close-study item.
		itsAppToolBarItems.put("APP_WORKLIST_SKIP_TO_NEXT_STUDY", new ToolBarActionItem("APP_WORKLIST_SKIP_TO_NEXT_STUDY", "WorklistSkipAndUnlockAllStudiesGetNextStudy", "Any", "Skip Current Study and Get Next Study", "Skip Current Study and Get Next Study", "", false, false, "appToolBarItems"));
		// Index 18 of the app default list with the flag off. APP_CALL_MD and APP_MD_CONNECTED
		// stay adjacent, in this order, both in the app default list and in the 2D app window.
		itsAppToolBarItems.put("APP_CALL_MD", new ToolBarActionItem("APP_CALL_MD", "ConveyResults", "Any", "Convey Results", "Convey Results", "Sets Convey Results workflow status.", false, false, "appToolBarItems"));
		itsAppToolBarItems.put("APP_MD_CONNECTED", new ToolBarActionItem("APP_MD_CONNECTED", "TalkToMD", "Any", "Talk To MD", "Talk To MD", "Sets Talk To MD workflow status.", false, false, "appToolBarItems"));
		// The only registration that passes true as its first boolean argument; every other entry
		// passes false, false. It is in the app default list and the 2D app window, and it is the
		// last fixed item of the QC window.
		itsAppToolBarItems.put("OPEN_PDF_HELP_FILE", new ToolBarActionItem("OPEN_PDF_HELP_FILE", "Help", "Any", "Help", "Help", "", true, false, "appToolBarItems"));
		// Although it sets a mouse mode, it is registered in the app group, and the QC window
		// refers to it with "appToolBarItems" rather than the mouse-mode group. The QC window is
		// the only builder that lists it.
		itsAppToolBarItems.put("ASERIES_SET_MOUSE_MODE_MASK_TOOL", new ToolBarActionItem("ASERIES_SET_MOUSE_MODE_MASK_TOOL", "MaskToolMouseMode", "Any", "Pixel Masking", "Pixel Masking", "Sets the mouse mode to Pixel Masking.", false, false, "appToolBarItems"));
		// Like the mask tool above, only the QC window names this entry, at index 11, directly
		// after the mask tool.
		itsAppToolBarItems.put("ASERIES_SET_FREE_TEXT_ANNOTATION_TOOL", new ToolBarActionItem("ASERIES_SET_FREE_TEXT_ANNOTATION_TOOL", "FreeTextAnnotationMouseMode", "Any", "Burnt-In Text", "Burnt-In Text", "Sets the mouse mode to Burnt-In Text.", false, false, "appToolBarItems"));
		// The four QC_ entries are in no ToolBar default list, and the QC window is their only
		// builder. There QC_SAVE_IMAGE and QC_DELETE_MASK sit at indices 12 and 13.
		itsAppToolBarItems.put("QC_SAVE_IMAGE", new ToolBarActionItem("QC_SAVE_IMAGE", "SaveImage", "Any", "Save Masks/Text", "Save Masks/Text", "Saves the masks and burnt-in text of the image.", false, false, "appToolBarItems"));
		itsAppToolBarItems.put("QC_DELETE_MASK", new ToolBarActionItem("QC_DELETE_MASK", "DeleteMask", "Any", "Delete Mask/Text", "Delete Mask/Text", "Deletes the masks and burnt-in text of the image.", false, false, "appToolBarItems"));
		// In the QC window the app overlay and annotation toggles sit between the delete-mask item
		// and this one, so the QC_ entries are not contiguous there.
		itsAppToolBarItems.put("QC_SAVE_PRESENTATION", new ToolBarActionItem("QC_SAVE_PRESENTATION", "SavePresentation", "Any", "Save Presentation Changes", "Save Presentation Changes", "Saves the presentation changes.", false, false, "appToolBarItems"));
		itsAppToolBarItems.put("QC_SEND_CIMS", new ToolBarActionItem("QC_SEND_CIMS", "SendToCIMS", "Any", "Send to CIMS", "Send to CIMS", "Sends the QC changes to CIMS.", false, false, "appToolBarItems"));
		// Index 21 of the app default list with the flag off, just before the close-study item. In
		// the 2D app window it is the last fixed item before the full-list extras.
		itsAppToolBarItems.put("APP_PRINT_DICOM", new ToolBarActionItem("APP_PRINT_DICOM", "DICOMPrint", "Any", "Print DICOM", "Print DICOM", "Launches the print dialog and allowing selected images to be printed to a DICOM printer.", false, false, "appToolBarItems"));
		// The second argument "Close" is shared with STUDY_CLOSE_WINDOW and
		// ASERIES_CLEAR_SERIES_WINDOW. This key ends the app default list, at index 22 with the
		// flag off or 23 with it on.
		itsAppToolBarItems.put("APP_WORKLIST_CLOSE_STUDY", new ToolBarActionItem("APP_WORKLIST_CLOSE_STUDY", "Close", "Any", "Close Study", "Close Study", "Close Study:Closes the study.Honors the Skip Update Status for Close Viewer user preference with respect to automatically unlocking studies.", false, false, "appToolBarItems"));
		itsAppToolBarItems.put("APP_USER_RULES", new ToolBarActionItem("APP_USER_RULES", "LaunchRuleManager", "Any", "Launch Rule Manager", "Launch Rule Manager", "Launches the Rule Management dialog", false, false, "appToolBarItems"));
		// The map reads IS_AUTO_REGISTRATION_ENABLED only once, while the class is being
		// initialized. getDefaultAppToolBarItems and getAppToolBar2DWindow read the same flag on
		// every call. The two reads must agree. If the flag was false at load time but is true at
		// a later call, get("APP_AUTO_REGISTRATION") returns null, and that null is added to the
		// toolbar list without any check.
		if(ViewerCommand.IS_AUTO_REGISTRATION_ENABLED){
			// Its fourth and fifth arguments differ, while in most entries the two display strings
			// are equal. In the 2D app window it takes index 3, right after the page mode,
			// whenever the flag is on at call time.
			itsAppToolBarItems.put("APP_AUTO_REGISTRATION", new ToolBarActionItem("APP_AUTO_REGISTRATION", "AutoRegistration", "Any", "Auto Registration", "Auto Registration Toggle", "Auto Registration Toggle", false, false, "appToolBarItems"));
		}
		//mouse mode toolbar items
		itsAppToolBarItems.put("ASERIES_SET_MOUSE_MODE_THREEINONETOOL", new ToolBarActionItem("ASERIES_SET_MOUSE_MODE_THREEINONETOOL", "ThreeInOneMouseMode", "Any", "Three In One Tool", "Three In One Tool", "", false, false, "appMouseModeToolBarItems"));
		// The key has no ASERIES_ prefix, and every list spells it that way. It is the first item
		// of the mouse-mode default list and of all four app window toolbars.
		itsAppToolBarItems.put("SET_MOUSE_MODE_WINDOWLEVEL", new ToolBarActionItem("SET_MOUSE_MODE_WINDOWLEVEL", "WindowLevelMouseMode", "Any", "Window Level", "Window Level", "", false, false, "appMouseModeToolBarItems"));
		// Index 1 of the mouse-mode default list. The 2D and QC windows list it only as a
		// full-list extra, and the 3D window does not list it.
		itsAppToolBarItems.put("SET_MOUSE_MODE_ROIWINDOWLEVEL", new ToolBarActionItem("SET_MOUSE_MODE_ROIWINDOWLEVEL", "ROIWindowLevelMouseMode", "Any", "ROI Window Level", "ROI Window Level", "", false, false, "appMouseModeToolBarItems"));
		// Second item in each of the four app window toolbars, and index 2 of the mouse-mode
		// default list.
		itsAppToolBarItems.put("ASERIES_SET_MOUSE_MODE_ZOOMPAN", new ToolBarActionItem("ASERIES_SET_MOUSE_MODE_ZOOMPAN", "ZoomPanMouseMode", "Any", "Zoom/Pan 2D", "Zoom/Pan 2D", "", false, false, "appMouseModeToolBarItems"));
		// In the default list zoom and pan are kept apart from zoom/pan, at indices 19 and 20 with
		// the region flag off. The 2D, 3D and QC windows list both only as full-list extras, zoom
		// first.
		itsAppToolBarItems.put("ASERIES_SET_MOUSE_MODE_ZOOM", new ToolBarActionItem("ASERIES_SET_MOUSE_MODE_ZOOM", "ZoomMouseMode", "Any", "Zoom 2D", "Zoom 2D", "", false, false, "appMouseModeToolBarItems"));
		itsAppToolBarItems.put("ASERIES_SET_MOUSE_MODE_PAN", new ToolBarActionItem("ASERIES_SET_MOUSE_MODE_PAN", "PanMouseMode", "Any", "Pan 2D Window", "Pan 2D Window", "", false, false, "appMouseModeToolBarItems"));
		// Not in getDefaultAppMouseModeToolBarItems, yet third in the fixed lists of the 2D, 3D
		// and QC windows, so those window builders are the only ones that name it.
		itsAppToolBarItems.put("ASERIES_SET_MOUSE_MODE_PAGE", new ToolBarActionItem("ASERIES_SET_MOUSE_MODE_PAGE", "PageMouseMode", "Any", "Page 2D Window", "Page 2D Window", "", false, false, "appMouseModeToolBarItems"));	
		// The 2D window full list puts skimming before auto scrolling. The default list and the 3D
		// full list put auto scrolling first, so the order differs from builder to builder.
		itsAppToolBarItems.put("ASERIES_SET_MOUSE_MODE_AUTOSCROLLING", new ToolBarActionItem("ASERIES_SET_MOUSE_MODE_AUTOSCROLLING", "AutoScrollMouseMode", "Any", "Auto Scrolling", "Auto Scrolling", "", false, false, "appMouseModeToolBarItems"));
		itsAppToolBarItems.put("ASERIES_SET_MOUSE_MODE_SKIMMING", new ToolBarActionItem("ASERIES_SET_MOUSE_MODE_SKIMMING", "SkimmingMouseMode", "Any", "Skimming", "Skimming", "", false, false, "appMouseModeToolBarItems"));
		// In the 2D window it is fixed at index 3 or 4, depending on the auto-registration flag.
		// In the 3D window it is only a full-list extra.
		itsAppToolBarItems.put("ASERIES_SET_MOUSE_MODE_MAGNIFY", new ToolBarActionItem("ASERIES_SET_MOUSE_MODE_MAGNIFY", "MagnifyMouseMode", "Any", "Magnify", "Magnify", "Sets the mouse mode to Magnify.", false, false, "appMouseModeToolBarItems"));
		// The thumbnail window has this in its fixed list at index 4. The 2D window has it only
		// among its full-list extras.
		itsAppToolBarItems.put("ASERIES_SET_MOUSE_MODE_DUAL_LINK_MAGNIFY", new ToolBarActionItem("ASERIES_SET_MOUSE_MODE_DUAL_LINK_MAGNIFY", "DualLinkMagnifyGlassMouseMode", "Any", "Dual Link Magnify Glass", "Dual Link Magnify Glass", "", false, false, "appMouseModeToolBarItems"));
		
		// Binocular and hot light sit at indices 2 and 3 of the thumbnail window. In the 2D window
		// both are full-list extras, next to each other.
		itsAppToolBarItems.put("ASERIES_SET_MOUSE_MODE_BINOCULAR", new ToolBarActionItem("ASERIES_SET_MOUSE_MODE_BINOCULAR", "BinocularMouseMode", "Any", "Binocular", "Binocular", "Sets the mouse mode to Binocular (Mammo tool).", false, false, "appMouseModeToolBarItems"));
		itsAppToolBarItems.put("ASERIES_SET_MOUSE_MODE_HOTLIGHT", new ToolBarActionItem("ASERIES_SET_MOUSE_MODE_HOTLIGHT", "HotlightMouseMode", "Any", "Hot Light", "Hot Light", "Sets the mouse mode to Hot Light.", false, false, "appMouseModeToolBarItems"));
		// Near the end of the default list, at index 24 with the region flag off. The 2D and QC
		// windows list it in the fixed part, the 3D window only in the full list.
		itsAppToolBarItems.put("ASERIES_SET_MOUSE_MODE_PROBE", new ToolBarActionItem("ASERIES_SET_MOUSE_MODE_PROBE", "ProbeMouseMode", "Any", "Probe", "Probe", "Sets the mouse mode to Probe.", false, false, "appMouseModeToolBarItems"));
		// Both region analysis keys are registered with no flag check, so a get() for them does
		// not depend on any flag value at class load. The mouse-mode default list and the 2D app
		// window list them, each time behind the same call-time flag.
		itsAppToolBarItems.put("ASERIES_SET_MOUSE_MODE_REGION_ANALYSIS_VOLUME_MEASUREMENT", new ToolBarActionItem("ASERIES_SET_MOUSE_MODE_REGION_ANALYSIS_VOLUME_MEASUREMENT", "RegionAnalysisVolumeMouseMode", "Any", "Region Analysis Volume", "Region Analysis Volume", "Sets the mouse mode to Region Analysis Volume.", false, false, "appMouseModeToolBarItems"));
		itsAppToolBarItems.put("ASERIES_SET_MOUSE_MODE_REGION_ANALYSIS_AREA_MEASUREMENT", new ToolBarActionItem("ASERIES_SET_MOUSE_MODE_REGION_ANALYSIS_AREA_MEASUREMENT", "RegionAnalysisAreaMouseMode", "Any", "Region Analysis Area", "Region Analysis Area", "Sets the mouse mode to Region Analysis Area.", false, false, "appMouseModeToolBarItems"));
		// The last item of the mouse-mode default list, at index 25 with the region flag off or 27
		// with it on. The 2D window has it in the fixed part, the 3D window only in the full list.
		itsAppToolBarItems.put("ASERIES_SET_MOUSE_MODE_THREEDCURSOR", new ToolBarActionItem("ASERIES_SET_MOUSE_MODE_THREEDCURSOR", "ThreeDCursorMouseMode", "Any", "3D Cursor", "3D Cursor", "Sets the mouse mode to 3D Cursor.", false, false, "appMouseModeToolBarItems"));
		// The vertical and horizontal plumb line entries carry the same display strings. Only the
		// key and the second argument set them apart.
		itsAppToolBarItems.put("ASERIES_SET_MOUSE_MODE_VERTICAL_PLUMBLINETOOL", new ToolBarActionItem("ASERIES_SET_MOUSE_MODE_VERTICAL_PLUMBLINETOOL", "VerticalPlumbLineMouseMode", "Any", "Plumb Line Tool", "Plumb Line Tool", "", false, false, "appMouseModeToolBarItems"));
		// The horizontal variant is not in the mouse-mode default list. The 2D window full list
		// names it, just before the vertical one.
		itsAppToolBarItems.put("ASERIES_SET_MOUSE_MODE_HORIZONTAL_PLUMBLINETOOL", new ToolBarActionItem("ASERIES_SET_MOUSE_MODE_HORIZONTAL_PLUMBLINETOOL", "HorizontalPlumbLineMouseMode", "Any", "Plumb Line Tool", "Plumb Line Tool", "", false, false, "appMouseModeToolBarItems"));
		// Lookups must use the key as spelled here, TRANSICIALTOOL. The second argument spells the
		// word differently, and get() matches keys only.
		itsAppToolBarItems.put("ASERIES_SET_MOUSE_MODE_TRANSICIALTOOL", new ToolBarActionItem("ASERIES_SET_MOUSE_MODE_TRANSICIALTOOL", "TransischialMouseMode", "Any", "Transischial Tool", "Transischial Tool", "", false, false, "appMouseModeToolBarItems"));
		itsAppToolBarItems.put("ASERIES_SET_MOUSE_MODE_JOINTLINETOOL", new ToolBarActionItem("ASERIES_SET_MOUSE_MODE_JOINTLINETOOL", "JointLineMouseMode", "Any", "Joint Line Tool", "Joint Line Tool", "", false, false, "appMouseModeToolBarItems"));
		// One of four mouse modes in the fixed list of all four app windows; the other three are
		// window level, zoom/pan and pointer text.
		itsAppToolBarItems.put("ASERIES_SET_MOUSE_MODE_LINEMEASUREMENT", new ToolBarActionItem("ASERIES_SET_MOUSE_MODE_LINEMEASUREMENT", "LineMeasurementMouseMode", "Any", "Line Measurement", "Line Measurement", "Sets the mouse mode to Line Measurement.", false, false, "appMouseModeToolBarItems"));
		// Angle, Cobb angle and text are fixed in the 2D, 3D and QC windows but absent from the
		// thumbnail window.
		itsAppToolBarItems.put("ASERIES_SET_MOUSE_MODE_ANGLEMEASUREMENT", new ToolBarActionItem("ASERIES_SET_MOUSE_MODE_ANGLEMEASUREMENT", "AngleMeasurementMouseMode", "Any", "Angle Measurement", "Angle Measurement", "Sets the mouse mode to Angle Measurement.", false, false, "appMouseModeToolBarItems"));
		itsAppToolBarItems.put("ASERIES_SET_MOUSE_MODE_COBBANGLE", new ToolBarActionItem("ASERIES_SET_MOUSE_MODE_COBBANGLE", "CobbAngleMouseMode", "Any", "Cobb Angle", "Cobb Angle", "Sets the mouse mode to Cobb Angle.", false, false, "appMouseModeToolBarItems"));
		// Index 12 of the mouse-mode default list. The 2D, 3D and QC windows all place it in the
		// full-list extras only.
		itsAppToolBarItems.put("ASERIES_SET_MOUSE_MODE_CALIBRATE", new ToolBarActionItem("ASERIES_SET_MOUSE_MODE_CALIBRATE", "CalibrateMouseMode", "Any", "Calibrate", "Calibrate", "Sets the mouse mode to Cobb Angle.", false, false, "appMouseModeToolBarItems"));
		itsAppToolBarItems.put("ASERIES_SET_MOUSE_MODE_TEXT", new ToolBarActionItem("ASERIES_SET_MOUSE_MODE_TEXT", "TextMouseMode", "Any", "Text", "Text", "Sets the mouse mode to Text.", false, false, "appMouseModeToolBarItems"));
		// Fixed in all four app windows. In the thumbnail window it is at index 6, just before the
		// ROI item.
		itsAppToolBarItems.put("ASERIES_SET_MOUSE_MODE_POINTERTEXT", new ToolBarActionItem("ASERIES_SET_MOUSE_MODE_POINTERTEXT", "PointerTextMouseMode", "Any", "Pointer Text", "Pointer Text", "Sets the mouse mode to Pointer Text.", false, false, "appMouseModeToolBarItems"));
		// Fixed in the 2D, thumbnail and QC windows. The 3D window lists it only in the full list.
		itsAppToolBarItems.put("ASERIES_SET_MOUSE_MODE_ROI", new ToolBarActionItem("ASERIES_SET_MOUSE_MODE_ROI", "ROIMouseMode", "Any", "ROI", "ROI", "Sets the mouse mode to ROI.", false, false, "appMouseModeToolBarItems"));
		// The region analysis pair is inserted right after this item, both in the mouse-mode
		// default list and in the 2D app window. Among the window builders only the 2D app window
		// names it.
		itsAppToolBarItems.put("ASERIES_SET_MOUSE_MODE_CIRCLEMEASUREMENT", new ToolBarActionItem("ASERIES_SET_MOUSE_MODE_CIRCLEMEASUREMENT", "mouseModeCircleMeasurement", "Any", "Circle Measurement", "Circle Measurement", "Sets the mouse mode to Circle Measurement.", false, false, "appMouseModeToolBarItems"));
		itsAppToolBarItems.put("ASERIES_SET_MOUSE_MODE_CIRCLE", new ToolBarActionItem("ASERIES_SET_MOUSE_MODE_CIRCLE", "mouseModeCircle", "Any", "Circle", "Circle", "Sets the mouse mode to Circle.", false, false, "appMouseModeToolBarItems"));
		// In the 2D app window the spine label is the last mouse mode before the app items begin.
		// In the 3D window it is the last full-list extra.
		itsAppToolBarItems.put("ASERIES_SET_MOUSE_MODE_SPINELABEL", new ToolBarActionItem("ASERIES_SET_MOUSE_MODE_SPINELABEL", "SpineLabelMouseMode", "Any", "Spine Label", "Spine Label", "", false, false, "appMouseModeToolBarItems"));
				
		//threed toolbar items
		itsAppToolBarItems.put("THREED_COLOUR_BAR_TOGGLE", new ToolBarActionItem("THREED_COLOUR_BAR_TOGGLE", "ColourBarToggle", "Any", "Toggle Color Bar", "Toggle Color Bar", "Toggles viewport color bar on/off", false, false, "threedToolBarItems"));
		// Index 1 of the threed default list and the first item of the fusion window, which is the
		// only window builder that names it.
		itsAppToolBarItems.put("THREED_FUSION_REGISTRATION_TOGGLE", new ToolBarActionItem("THREED_FUSION_REGISTRATION_TOGGLE", "FusionRegistrationToggle", "Any", "Registration Toggle", "Registration Toggle", "Toggles registration of fused images on/off.", false, false, "threedToolBarItems"));
		// Wherever a window lists this slab toggle, the two thickness items follow it directly: in
		// the single MIP, grouped MIP and floatable windows. The single MPR window has the
		// thickness items without the toggle.
		itsAppToolBarItems.put("THREED_MPR_SLAB_TOGGLE", new ToolBarActionItem("THREED_MPR_SLAB_TOGGLE", "MPRSlabToggle", "Any", "Slab Toggle", "RSlab Toggle", "Toggles slab mode on/off.", false, false, "threedToolBarItems"));
		// The _2 key is the increase and _1 the decrease. Every list that holds both puts _2
		// first: the threed default list and four series window builders.
		itsAppToolBarItems.put("THREED_ADJUST_MPR_SLAB_THICKNESS_2", new ToolBarActionItem("THREED_ADJUST_MPR_SLAB_THICKNESS_2", "IncreaseMPRSlabThickness", "Any", "Increase Slab Thickness by 5mm", "Increase Slab Thickness by 5mm", "Increases slab thickness by 5mm.", false, false, "threedToolBarItems"));
		itsAppToolBarItems.put("THREED_ADJUST_MPR_SLAB_THICKNESS_1", new ToolBarActionItem("THREED_ADJUST_MPR_SLAB_THICKNESS_1", "DecreaseMPRSlabThickness", "Any", "Decrease Slab Thickness by 5mm", "Decrease Slab Thickness by 5mm", "Decreases slab thickness by 5mm.", false, false, "threedToolBarItems"));
		// Axial, sagittal and coronal always appear together in that order: in the default list
		// and in the single MPR, single MIP, grouped MIP, floatable and fusion windows.
		itsAppToolBarItems.put("THREED_AXIAL_ORIENTATION", new ToolBarActionItem("THREED_AXIAL_ORIENTATION", "AxialOrientation", "Any", "Axial Orientation", "Axial Orientation", "Displays an Axial view of the volume from the Inferior", false, false, "threedToolBarItems"));
		itsAppToolBarItems.put("THREED_SAGITTAL_ORIENTATION", new ToolBarActionItem("THREED_SAGITTAL_ORIENTATION", "SagittalOrientation", "Any", "Sagittal Orientation", "Sagittal Orientation", "Displays a Sagittal view of the volume from the Left.", false, false, "threedToolBarItems"));
		itsAppToolBarItems.put("THREED_CORONAL_ORIENTATION", new ToolBarActionItem("THREED_CORONAL_ORIENTATION", "CoronalOrientation", "Any", "Coronal Orientation", "Coronal Orientation", "Displays a Coronal view of the volume from the Anterior.", false, false, "threedToolBarItems"));
		// The second argument holds two words separated by a space, as do several entries below.
		// This class passes each such string through as one value.
		itsAppToolBarItems.put("THREED_CHANGE_RENDER_TYPE_CVR", new ToolBarActionItem("THREED_CHANGE_RENDER_TYPE_CVR", "ChangeRenderType CVR", "Any", "Show CVR", "Show CVR", "", false, false, "threedToolBarItems"));
		// The default list orders these three as render type, spinning MIP, show MIP. The MIP and
		// floatable windows order them show MIP, spinning MIP, render type.
		itsAppToolBarItems.put("THREED_SPINNING_MIP_TOGGLE", new ToolBarActionItem("THREED_SPINNING_MIP_TOGGLE", "SpinningMipToggle", "Any", "Spinning MIP Toggle", "Spinning MIP Toggle", "", false, false, "threedToolBarItems"));
		itsAppToolBarItems.put("THREED_SHOW_MIP", new ToolBarActionItem("THREED_SHOW_MIP", "ShowMIP MIP", "Any", "Show MIP", "Show MIP", "", false, false, "threedToolBarItems"));
		// Named only by the default list and by the single MPR and fusion windows.
		itsAppToolBarItems.put("THREED_COLOUR_MAP_TOOL", new ToolBarActionItem("THREED_COLOUR_MAP_TOOL", "ColourMapTool", "Any", "Color Map Tool", "Color Map Tool", "Selects Color Map to apply", false, false, "threedToolBarItems"));
		// At index 1 in the single MPR, single MIP and floatable windows. In the fusion window it
		// is at index 2, after the fusion toggle and the series overlay toggle.
		itsAppToolBarItems.put("THREED_RESET_ORIGINAL_2D_DATASET", new ToolBarActionItem("THREED_RESET_ORIGINAL_2D_DATASET", "ResetToOriginal2DDataSet", "Any", "Switch to 2D", "Switch to 2D", "", false, false, "threedToolBarItems"));
		// In the series 2D window the five display entries from here to the floating multi MPR one
		// come right after PAIRED_INVERT_COMMAND, in the order they are registered here.
		itsAppToolBarItems.put("THREED_DISPLAY_IN_PLACE_MIP_WINDOW", new ToolBarActionItem("THREED_DISPLAY_IN_PLACE_MIP_WINDOW", "DisplaySingleMipWindow 1", "Any", "One Click MIP", "One Click MIP", "One Click MIP:Generates a MIP of the series and displays it in this series viewport", false, false, "threedToolBarItems"));
		itsAppToolBarItems.put("THREED_DISPLAY_IN_PLACE_SPINNING_MIP_WINDOW", new ToolBarActionItem("THREED_DISPLAY_IN_PLACE_SPINNING_MIP_WINDOW", "DisplaySingleSpinningMipWindow","Any", "Spinning MIP", "Spinning MIP", "Generates a animated MIP of the series and displays it in this series viewport", false, false, "threedToolBarItems"));
		itsAppToolBarItems.put("THREED_DISPLAY_TERARECON_WINDOW", new ToolBarActionItem("THREED_DISPLAY_TERARECON_WINDOW", "DisplayTerareconWindow", "Any", "TeraRecon", "TeraRecon", "Launches the series in TeraRecon.", false, false, "threedToolBarItems"));
		itsAppToolBarItems.put("THREED_DISPLAY_IN_PLACE_MPR_WINDOW", new ToolBarActionItem("THREED_DISPLAY_IN_PLACE_MPR_WINDOW", "DisplaySingleMprWindow 1","Any", "One Click MPR", "One Click MPR", "Generates an MPR of the series and displays it in this series viewport", false, false, "threedToolBarItems"));
		// Listed by the default list and by the series 2D, single MPR, single MIP, floatable and
		// fusion windows. In the floatable window it is the last item.
		itsAppToolBarItems.put("THREED_DISPLAY_FLOATING_MULTI_MPR_WINDOW", new ToolBarActionItem("THREED_DISPLAY_FLOATING_MULTI_MPR_WINDOW", "DisplayFloatingMultiMprWindow","Any", "3D Create MPR Slab View", "3D Create MPR Slab View", "3D Create MPR Slab View:Opens a new window displaying MPR views and slab volume", false, false, "threedToolBarItems"));
		// Shares the second argument "SetKeyImage" with IMAGE_SET_KEY_IMAGE. It is fixed in the
		// single MPR, grouped MPR, floatable and fusion windows, but only a full-list extra in the
		// single and grouped MIP windows.
		itsAppToolBarItems.put("THREED_SET_KEY_IMAGE", new ToolBarActionItem("THREED_SET_KEY_IMAGE", "SetKeyImage", "Any", "Set 3D Key Image", "Set 3D Key Image", "Captures a 3D key image.", false, false, "threedToolBarItems"));
		// Not in the threed default list. Only the 3D app window names it, at index 8, as the
		// first threed item after the mouse modes.
		itsAppToolBarItems.put("THREED_GROUP_KEY_IMAGE", new ToolBarActionItem("THREED_GROUP_KEY_IMAGE", "GroupKeyImage", "Any", "Group Key Image", "Group Key Image", "Group Key Image", false, false, "threedToolBarItems"));
		// Named by the default list, the 3D app window and the grouped MPR and grouped MIP
		// windows, but by neither single window.
		itsAppToolBarItems.put("THREED_LINK_TO_3D", new ToolBarActionItem("THREED_LINK_TO_3D", "LinkToThreeD", "Any", "Link Toggle", "Link Toggle", "", false, false, "threedToolBarItems"));
		// Present in every 3D series window and in the 3D app window. Its second argument
		// "ShowAnnotations" is shared with STUDY_SHOW_ANNOTATIONS.
		itsAppToolBarItems.put("THREED_SHOW_ANNOTATIONS", new ToolBarActionItem("THREED_SHOW_ANNOTATIONS", "ShowAnnotations", "Any", "Show | Hide Annotations", "Show | Hide Annotations", "", false, false, "threedToolBarItems"));
		// Used by the default list, the 3D app window and the grouped MPR window.
		itsAppToolBarItems.put("THREED_REFERENCE_LINES_VISIBILITY_TOGGLE", new ToolBarActionItem("THREED_REFERENCE_LINES_VISIBILITY_TOGGLE", "ToggleReferenceLines", "Any", "Show|Hide Reference Lines", "Show|Hide Reference Lines", "", false, false, "threedToolBarItems"));
		// Only the default list and the 3D app window name it. The 3D series windows use
		// ASERIES_DICOM_OVERLAY_TOGGLE instead.
		itsAppToolBarItems.put("THREED_DICOM_OVERLAY_TOGGLE", new ToolBarActionItem("THREED_DICOM_OVERLAY_TOGGLE", "DICOMOverlayToggle", "Any", "DICOM Overlay Toggle 3D Window", "DICOM Overlay Toggle 3D Window", "", false, false, "threedToolBarItems"));
		// Not in the threed default list. The 3D app window is the only builder that names it.
		itsAppToolBarItems.put("THREED_DISPLAY_FOV_TOGGLE", new ToolBarActionItem("THREED_DISPLAY_FOV_TOGGLE", "DisplayFOVToggle", "Any", "Displayed FOV Match 3D Window", "Displayed FOV Match 3D Window", "", false, false, "threedToolBarItems"));
		// Last of the threed default list at index 23 and last of the 3D app window fixed list at
		// index 14. It is also present in every 3D series window.
		itsAppToolBarItems.put("THREED_RESET_BUTTON", new ToolBarActionItem("THREED_RESET_BUTTON", "ResetThreed", "Any", "Reset", "Reset", "", false, false, "threedToolBarItems"));
		// The map key and the first argument are different strings. Builders fetch this entry by
		// KEYIMAGE_FORCE_SAVE_ANNOTATIONS, and getToolBarActionItem called with the first-argument
		// string returns null. Its group is the study group, although it sits among the threed
		// registrations, and it is index 0 of the study default list.
		itsAppToolBarItems.put("KEYIMAGE_FORCE_SAVE_ANNOTATIONS", new ToolBarActionItem("PROCESS_PENDING_KEY_IMAGES_ANNOTATIONS", "ProcessPendingKeyImageAnnotations", "Any", "Image Layout", "Image Layout", "", false, false, "studyToolBarItems"));
		
		//study toolbar items
		itsAppToolBarItems.put("RESET_PRESENTATION", new ToolBarActionItem("RESET_PRESENTATION", "ResetPresentation", "Any", "Reset Presentation", "Reset Presentation", "", false, false, "studyToolBarItems"));
		// Index 3 of the study default list and index 1 of the study 2D window. Its second
		// argument "Layout" is shared with SERIES_IMAGE_LAYOUT.
		itsAppToolBarItems.put("STUDY_SERIES_LAYOUT", new ToolBarActionItem("STUDY_SERIES_LAYOUT", "Layout", "Any", "Series Layout", "Series Layout", "", false, false, "studyToolBarItems"));
		// The key is spelled TOOGLE, and both builders that fetch it use exactly that spelling.
		// The key strings must stay identical in all three places for the lookup to match.
		itsAppToolBarItems.put("STUDY_DICOM_OVERLAY_TOOGLE", new ToolBarActionItem("STUDY_DICOM_OVERLAY_TOOGLE", "DICOMOverlayStudyToggle", "Any", "DICOM Overlay Toggle Study Level", "DICOM Overlay Toggle Study Level", "", false, false, "studyToolBarItems"));
		// Fixed in the study 2D window. It is also in the key image window, which gives it the
		// study group even though that toolbar is a series one.
		itsAppToolBarItems.put("STUDY_SHOW_CROSSREFERENCE_LINES", new ToolBarActionItem("STUDY_SHOW_CROSSREFERENCE_LINES", "ShowCrossReferenceLines", "Any", "Cross-Reference Lines Toggle", "Cross-Reference Lines Toggle", "", false, false, "studyToolBarItems"));
		// Fixed in the study 2D and key image windows. In the key image window it comes before the
		// cross-reference item, and in the study lists it comes after it.
		itsAppToolBarItems.put("STUDY_SHOW_ANNOTATIONS", new ToolBarActionItem("STUDY_SHOW_ANNOTATIONS", "ShowAnnotations", "Any", "Show|Hide 2D Annotations", "Show|Hide 2D Annotations", "", false, false, "studyToolBarItems"));
		// Index 7 of the study default list and index 4 of the study 2D window fixed list.
		itsAppToolBarItems.put("STUDY_SERIES_SYNCHRONIZATION", new ToolBarActionItem("STUDY_SERIES_SYNCHRONIZATION", "SeriesSynchronization", "Any", "Auto Series Synchronization", "Auto Series Synchronization", "", false, false, "studyToolBarItems"));
		// At index 8 in the study default list. The study 2D window names it only as a full-list
		// extra.
		itsAppToolBarItems.put("STUDY_VOICECLIP", new ToolBarActionItem("STUDY_VOICECLIP", "VoiceClip", "Any", "VoiceClip", "VoiceClip", "", false, false, "studyToolBarItems"));
		// Teaching, associate worklist and grant access are all only full-list extras in the study
		// 2D window.
		itsAppToolBarItems.put("STUDY_TEACHING", new ToolBarActionItem("STUDY_TEACHING", "TeachingTags", "Any", "Study Tagging", "Study Tagging", "", false, false, "studyToolBarItems"));
		itsAppToolBarItems.put("STUDY_ASSOCIATE_WORKLIST", new ToolBarActionItem("STUDY_ASSOCIATE_WORKLIST", "AssociateWorklist", "Any", "Associate Worklist", "Associate Worklist", "", false, false, "studyToolBarItems"));
		// Workflow status is fixed in the study 2D window at index 5, while the teaching and
		// associate entries registered just before it are extras there.
		itsAppToolBarItems.put("STUDY_WORKFLOW_STATUS", new ToolBarActionItem("STUDY_WORKFLOW_STATUS", "WorkflowStatus", "Any", "Workflow Status", "Workflow Status", "", false, false, "studyToolBarItems"));
		itsAppToolBarItems.put("STUDY_GRANT_ACCESS", new ToolBarActionItem("STUDY_GRANT_ACCESS", "GrantAccess", "Any", "Grant Access", "Grant Access", "", false, false, "studyToolBarItems"));
		// The order and report viewers are fixed in the study 2D window. The ER, tech and operator
		// viewers registered between them are full-list extras there.
		itsAppToolBarItems.put("STUDY_ORDER_VIEWER", new ToolBarActionItem("STUDY_ORDER_VIEWER", "OrderViewer", "Any", "Order Viewer", "Order Viewer", "Opens the Order Viewer.", false, false, "studyToolBarItems"));
		itsAppToolBarItems.put("STUDY_ER_VIEWER", new ToolBarActionItem("STUDY_ER_VIEWER", "ERViewer", "Any", "ER Viewer", "ER Viewer", "", false, false, "studyToolBarItems"));
		itsAppToolBarItems.put("STUDY_TECH_VIEWER", new ToolBarActionItem("STUDY_TECH_VIEWER", "TechnologistViewer", "Any", "Tech Viewer", "Tech Viewer", "", false, false, "studyToolBarItems"));
		itsAppToolBarItems.put("STUDY_OPERATOR_VIEWER", new ToolBarActionItem("STUDY_OPERATOR_VIEWER", "OperatorViewer", "Any", "Operator Viewer", "Operator Viewer", "", false, false, "studyToolBarItems"));
		// Index 17 of the study default list, just before the close item. The QC window also names
		// it as a full-list extra.
		itsAppToolBarItems.put("STUDY_REPORT_VIEWER", new ToolBarActionItem("STUDY_REPORT_VIEWER", "ReportViewer", "Any", "Report Viewer", "Report Viewer", "Opens the Report Viewer", false, false, "studyToolBarItems"));
		// Not in the study default list. The study 2D window names it in its fixed part, at index
		// 8.
		itsAppToolBarItems.put("STUDY_COMMENTS_VIEWER", new ToolBarActionItem("STUDY_COMMENTS_VIEWER", "CommentsViewer", "Any", "Comments Viewer", "Comments Viewer", "", false, false, "studyToolBarItems"));
		// The key is spelled PRESENTATON, and the study 2D window uses this exact spelling for its
		// last full-list extra.
		itsAppToolBarItems.put("STUDY_APPLY_PRESENTATON", new ToolBarActionItem("STUDY_APPLY_PRESENTATON", "ApplyPresentation", "Any", "Apply Presentation", "Apply Presentation", "", false, false, "studyToolBarItems"));
		// Last of the study default list at index 18 and last of the study 2D fixed list at index
		// 9. That window adds its full-list extras after it, so in the full list it is no longer
		// last.
		itsAppToolBarItems.put("STUDY_CLOSE_WINDOW", new ToolBarActionItem("STUDY_CLOSE_WINDOW", "Close", "Any", "Close Study (Prompt for Study Status)", "Close Study (Prompt for Study Status)", "Closes the study and prompts for study status update if appropriate.", false, false, "studyToolBarItems"));
		
		//series (2D) toolbar items
		itsAppToolBarItems.put("SERIES_CINE", new ToolBarActionItem("SERIES_CINE", "CineMouseMode", "Any", "Toggle Cine", "Toggle Cine", "Turns cine on/off", false, false, "seriesToolBarItems"));
		// Its second argument is the same as that of THREED_SET_KEY_IMAGE, so only the key tells
		// the 2D and 3D key image items apart.
		itsAppToolBarItems.put("IMAGE_SET_KEY_IMAGE", new ToolBarActionItem("IMAGE_SET_KEY_IMAGE", "SetKeyImage", "Any", "Set Key Image", "Set Key Image", "Captures a key image.", false, false, "seriesToolBarItems"));
		// Select image and select series stay adjacent: indices 2 and 3 in the series default
		// list, and 8 and 9 in the series 2D window.
		itsAppToolBarItems.put("IMAGE_SELECT", new ToolBarActionItem("IMAGE_SELECT", "Select Image", "Any", "Select", "Select", "Select images.", false, false, "seriesToolBarItems"));
		itsAppToolBarItems.put("IMAGE_SELECT_SERIES", new ToolBarActionItem("IMAGE_SELECT_SERIES", "Select Series", "Any", "Select Series", "Select Series", "Select a series of images.", false, false, "seriesToolBarItems"));
		// A separate entry from SET_MOUSE_MODE_WINDOWLEVEL, even though both carry "Window Level"
		// as display strings. The series lists use this key, and the app lists use the other.
		itsAppToolBarItems.put("ASERIES_WINDOW_LEVEL", new ToolBarActionItem("ASERIES_WINDOW_LEVEL", "WindowLevel", "Any", "Window Level", "Window Level", "", false, false, "seriesToolBarItems"));
		// Named by eight window builders: series 2D, key image and all six 3D series windows. It
		// is the first item in every 3D series window except fusion.
		itsAppToolBarItems.put("ASERIES_DICOM_OVERLAY_TOGGLE", new ToolBarActionItem("ASERIES_DICOM_OVERLAY_TOGGLE", "DICOMOverlaySeriesToggle", "Any", "DICOM Overlay Series Toggle", "DICOM Overlay Series Toggle", "", false, false, "seriesToolBarItems"));
		// First item of the key image window, and index 6 in the series default list.
		itsAppToolBarItems.put("SERIES_IMAGE_LAYOUT", new ToolBarActionItem("SERIES_IMAGE_LAYOUT", "Layout", "Any", "Image Layout", "Image Layout", "", false, false, "seriesToolBarItems"));
		// Index 7 in the series default list and index 14 in the series 2D window, where the Mammo
		// 3D/2D toggle is placed in front of it.
		itsAppToolBarItems.put("SERIES_GLOBAL_STACK_WINDOW", new ToolBarActionItem("SERIES_GLOBAL_STACK_WINDOW", "GlobalStackWindow", "Any", "Global Stack Window", "Global Stack Window", "Toggles global stack mode (display all series in this viewport) on and off.", false, false, "seriesToolBarItems"));
		// Third argument "MG". It is the first item of the series 2D window and the single item of
		// the breast landmark window, which gives it the group "image.PairedInvert" rather than
		// the group registered here.
		itsAppToolBarItems.put("PAIRED_INVERT_COMMAND", new ToolBarActionItem("PAIRED_INVERT_COMMAND", "PairedInvert", "MG", "Paired Invert", "Paired Invert", "", false, false, "seriesToolBarItems"));
		// Index 12 and last in the series default list, and index 13 in the series 2D window. It
		// is one of the three "MG" entries.
		itsAppToolBarItems.put("MAMMO_3D_2D_TOGGLE", new ToolBarActionItem("MAMMO_3D_2D_TOGGLE", "Mammo3D2DToggle", "MG", "Mammo 3D/2D Toggle", "Mammo 3D/2D Toggle", "", false, false, "seriesToolBarItems"));
		// Group window and manual link window stay adjacent, in this order, in both series lists.
		itsAppToolBarItems.put("SERIES_GROUP_WINDOW", new ToolBarActionItem("SERIES_GROUP_WINDOW", "GroupWindow", "Any", "Group Window", "Group Window", "Adds/removes the selected series viewport to/from the grouped series viewports.  Selected operations (e.g. window/level) are applied to all viewports in the group.", false, false, "seriesToolBarItems"));
		itsAppToolBarItems.put("SERIES_MANUAL_LINK_WINDOW", new ToolBarActionItem("SERIES_MANUAL_LINK_WINDOW", "ManualLinkWindow", "Any", "Manual Link Window", "Manual Link Window", "", false, false, "seriesToolBarItems"));
		// Last in the series 2D, single MPR and fusion windows and in the single MIP fixed list.
		// It is also index 2 of the key image window.
		itsAppToolBarItems.put("ASERIES_CLEAR_SERIES_WINDOW", new ToolBarActionItem("ASERIES_CLEAR_SERIES_WINDOW", "Close", "Any", "Clear Series Window", "Clear Series Window", "", false, false, "seriesToolBarItems"));	
			
		//thumbnail viewer series layout toolbar items
		itsAppToolBarItems.put("STUDY_SERIES_LAYOUT_2x4", new ToolBarActionItem("STUDY_SERIES_LAYOUT_2x4", "Series Layout 2x4", "Any", "Series Layout 2x4", "Series Layout 2x4", "", false, false, "thumbnailViewerSeriesLayoutToolBarItems"));
		// Only getDefaultThumbnailViewerSeriesLayoutToolBar fetches these three layout items, in
		// the order 2x4, 1x4, 1x2.
		itsAppToolBarItems.put("STUDY_SERIES_LAYOUT_1x4", new ToolBarActionItem("STUDY_SERIES_LAYOUT_1x4", "Series Layout 1x4", "Any", "Series Layout 1x4", "Series Layout 1x4", "", false, false, "thumbnailViewerSeriesLayoutToolBarItems"));
		itsAppToolBarItems.put("STUDY_SERIES_LAYOUT_1x2", new ToolBarActionItem("STUDY_SERIES_LAYOUT_1x2", "Series Layout 1x2", "Any", "Series Layout 1x2", "Series Layout 1x2", "", false, false, "thumbnailViewerSeriesLayoutToolBarItems"));

		// Registered with empty labels and description in the "appToolBarItems" group. It is not
		// part of getDefaultAppToolBarItems and is available only through the lookup methods.
		itsAppToolBarItems.put("GAP", new ToolBarActionItem("GAP", "GAP", "Any", "", "", "", false, false, "appToolBarItems"));	    
	}	

	/**
	 * Returns an empty ToolBar rather than null. The "generalToolBarItems" key is therefore known
	 * but has no default items, which callers can tell apart from the null an unknown key gives.
	 */
	public static ToolBar getDefaultGeneralToolBarItems(){
		// A new empty ArrayList is made on each call, so no two calls hand ToolBar the same list
		// object.
		ToolBar aBar = new ToolBar(new ArrayList<ToolBarActionItem>());
		return aBar;
	}
	
	/**
	 * Each call builds a fresh list and a fresh ToolBar, but the elements are the same instances
	 * held in itsAppToolBarItems. Changing state on an item taken from here changes it for every
	 * toolbar and every later call. The list has 13 items. MAMMO_3D_2D_TOGGLE comes last here even
	 * though it is registered right after PAIRED_INVERT_COMMAND, because the add() calls alone set
	 * the order.
	 */
	public static ToolBar getDefaultSeriesToolBarItems( ) {
		// The list is new on each call. Its elements come from the map, so they may be the same
		// objects as in toolbars built earlier or later.
		List<ToolBarActionItem> aToolBarButtonItems = new ArrayList<ToolBarActionItem>();
		// Index 0. The series 2D window holds this same key at index 6.
		aToolBarButtonItems.add(itsAppToolBarItems.get("SERIES_CINE"));	
		aToolBarButtonItems.add(itsAppToolBarItems.get("IMAGE_SET_KEY_IMAGE"));
		aToolBarButtonItems.add(itsAppToolBarItems.get("IMAGE_SELECT"));
		aToolBarButtonItems.add(itsAppToolBarItems.get("IMAGE_SELECT_SERIES"));	
		aToolBarButtonItems.add(itsAppToolBarItems.get("ASERIES_WINDOW_LEVEL"));
		aToolBarButtonItems.add(itsAppToolBarItems.get("ASERIES_DICOM_OVERLAY_TOGGLE"));
		aToolBarButtonItems.add(itsAppToolBarItems.get("SERIES_IMAGE_LAYOUT"));
		aToolBarButtonItems.add(itsAppToolBarItems.get("SERIES_GLOBAL_STACK_WINDOW"));	
		// Index 8. In this list PAIRED_INVERT_COMMAND follows the global stack item, whereas the
		// series 2D window puts it first.
		aToolBarButtonItems.add(itsAppToolBarItems.get("PAIRED_INVERT_COMMAND"));	
		aToolBarButtonItems.add(itsAppToolBarItems.get("SERIES_GROUP_WINDOW"));	
		aToolBarButtonItems.add(itsAppToolBarItems.get("SERIES_MANUAL_LINK_WINDOW"));	
		// Index 11. This clear item is last in several window builders, but not in this list.
		aToolBarButtonItems.add(itsAppToolBarItems.get("ASERIES_CLEAR_SERIES_WINDOW"));	
		// Index 12 and the last element. This method reads no flag, so the list holds 13 elements
		// on every call.
		aToolBarButtonItems.add(itsAppToolBarItems.get("MAMMO_3D_2D_TOGGLE"));
		ToolBar aBar = new ToolBar(aToolBarButtonItems);
		return aBar;
	}

	/**
	 * 19 items. STUDY_HANGING_PROTOCOL also appears in the app default list as the same shared
	 * instance, so a change to it shows in both toolbars.
	 */
	public static ToolBar getDefaultStudyToolBarItems( ) {
		// Unlike the app and mouse-mode lists, this method reads no flag, so its count of 19 never
		// varies.
		List<ToolBarActionItem> aToolBarButtonItems = new ArrayList<ToolBarActionItem>();
		// Index 0. It is fetched by its map key, which differs from the first argument given at
		// registration.
		aToolBarButtonItems.add(itsAppToolBarItems.get("KEYIMAGE_FORCE_SAVE_ANNOTATIONS"));
		aToolBarButtonItems.add(itsAppToolBarItems.get("RESET_PRESENTATION"));	
		// Index 2. The same instance is also at index 5 or 6 of the app default list, depending on
		// the auto-registration flag.
		aToolBarButtonItems.add(itsAppToolBarItems.get("STUDY_HANGING_PROTOCOL"));
		aToolBarButtonItems.add(itsAppToolBarItems.get("STUDY_SERIES_LAYOUT"));	
		aToolBarButtonItems.add(itsAppToolBarItems.get("STUDY_DICOM_OVERLAY_TOOGLE"));
		aToolBarButtonItems.add(itsAppToolBarItems.get("STUDY_SHOW_CROSSREFERENCE_LINES"));
		aToolBarButtonItems.add(itsAppToolBarItems.get("STUDY_SHOW_ANNOTATIONS"));
		aToolBarButtonItems.add(itsAppToolBarItems.get("STUDY_SERIES_SYNCHRONIZATION"));	
		// Index 8. This is STUDY_VOICECLIP, a separate entry from APP_VOICE_CLIP in the app list.
		aToolBarButtonItems.add(itsAppToolBarItems.get("STUDY_VOICECLIP"));
		aToolBarButtonItems.add(itsAppToolBarItems.get("STUDY_TEACHING"));	
		aToolBarButtonItems.add(itsAppToolBarItems.get("STUDY_ASSOCIATE_WORKLIST"));
		aToolBarButtonItems.add(itsAppToolBarItems.get("STUDY_WORKFLOW_STATUS"));	
		aToolBarButtonItems.add(itsAppToolBarItems.get("STUDY_GRANT_ACCESS"));
		// Indices 13 to 16 hold the order, ER, tech and operator viewers, and the report viewer
		// follows at 17.
		aToolBarButtonItems.add(itsAppToolBarItems.get("STUDY_ORDER_VIEWER"));	
		aToolBarButtonItems.add(itsAppToolBarItems.get("STUDY_ER_VIEWER"));
		aToolBarButtonItems.add(itsAppToolBarItems.get("STUDY_TECH_VIEWER"));
		aToolBarButtonItems.add(itsAppToolBarItems.get("STUDY_OPERATOR_VIEWER"));	
		aToolBarButtonItems.add(itsAppToolBarItems.get("STUDY_REPORT_VIEWER"));
		// Index 18, the last element.
		aToolBarButtonItems.add(itsAppToolBarItems.get("STUDY_CLOSE_WINDOW"));
		ToolBar aBar = new ToolBar(aToolBarButtonItems);
		return aBar;
	}
	
	/**
	 * 24 items, taken in this order from the threed group. Several window builders reuse the same
	 * keys by string rather than by instance.
	 */
	public static ToolBar getDefaultThreeDToolBarItems() {
		// No flag is read here, so the list always holds 24 items.
		List<ToolBarActionItem> aToolBarButtonItems = new ArrayList<ToolBarActionItem>();
		// Index 0. The 2D app window also names this key, with the threed group string.
		aToolBarButtonItems.add(itsAppToolBarItems.get("THREED_COLOUR_BAR_TOGGLE"));	
		aToolBarButtonItems.add(itsAppToolBarItems.get("THREED_FUSION_REGISTRATION_TOGGLE"));
		aToolBarButtonItems.add(itsAppToolBarItems.get("THREED_MPR_SLAB_TOGGLE"));	
		aToolBarButtonItems.add(itsAppToolBarItems.get("THREED_ADJUST_MPR_SLAB_THICKNESS_2"));
		aToolBarButtonItems.add(itsAppToolBarItems.get("THREED_ADJUST_MPR_SLAB_THICKNESS_1"));
		aToolBarButtonItems.add(itsAppToolBarItems.get("THREED_AXIAL_ORIENTATION"));	
		aToolBarButtonItems.add(itsAppToolBarItems.get("THREED_SAGITTAL_ORIENTATION"));
		aToolBarButtonItems.add(itsAppToolBarItems.get("THREED_CORONAL_ORIENTATION"));	
		// Indices 8, 9 and 10 hold render type, spinning MIP and show MIP.
		aToolBarButtonItems.add(itsAppToolBarItems.get("THREED_CHANGE_RENDER_TYPE_CVR"));
		aToolBarButtonItems.add(itsAppToolBarItems.get("THREED_SPINNING_MIP_TOGGLE"));	
		aToolBarButtonItems.add(itsAppToolBarItems.get("THREED_SHOW_MIP"));
		aToolBarButtonItems.add(itsAppToolBarItems.get("THREED_COLOUR_MAP_TOOL"));	
		// Index 12. The five display items follow at indices 13 to 17.
		aToolBarButtonItems.add(itsAppToolBarItems.get("THREED_RESET_ORIGINAL_2D_DATASET"));
		aToolBarButtonItems.add(itsAppToolBarItems.get("THREED_DISPLAY_IN_PLACE_MIP_WINDOW"));	
		aToolBarButtonItems.add(itsAppToolBarItems.get("THREED_DISPLAY_IN_PLACE_SPINNING_MIP_WINDOW"));
		aToolBarButtonItems.add(itsAppToolBarItems.get("THREED_DISPLAY_TERARECON_WINDOW"));
		aToolBarButtonItems.add(itsAppToolBarItems.get("THREED_DISPLAY_IN_PLACE_MPR_WINDOW"));	
		aToolBarButtonItems.add(itsAppToolBarItems.get("THREED_DISPLAY_FLOATING_MULTI_MPR_WINDOW"));
		// Index 18. The group key image entry registered right after it is left out of this list.
		aToolBarButtonItems.add(itsAppToolBarItems.get("THREED_SET_KEY_IMAGE"));	
		aToolBarButtonItems.add(itsAppToolBarItems.get("THREED_LINK_TO_3D"));
		aToolBarButtonItems.add(itsAppToolBarItems.get("THREED_SHOW_ANNOTATIONS"));
		aToolBarButtonItems.add(itsAppToolBarItems.get("THREED_REFERENCE_LINES_VISIBILITY_TOGGLE"));
		aToolBarButtonItems.add(itsAppToolBarItems.get("THREED_DICOM_OVERLAY_TOGGLE"));
		// Index 23 and the last element. THREED_DISPLAY_FOV_TOGGLE, registered just before it, is
		// left out of this list.
		aToolBarButtonItems.add(itsAppToolBarItems.get("THREED_RESET_BUTTON"));	
		ToolBar aBar = new ToolBar(aToolBarButtonItems);
		return aBar;
	}
	
	/**
	 * The two region analysis items are always registered in the map. They are listed only when
	 * IS_REGION_ANALYSIS_ENABLED is true at the time of the call. They go right after the circle
	 * measurement item, so every later item shifts by two positions. Worked count: with the flag
	 * off there are 26 items and the spine label is at index 17. With it on there are 28 items and
	 * the spine label is at index 19.
	 */
	public static ToolBar getDefaultAppMouseModeToolBarItems() {
		// The list ends up with 26 or 28 elements, depending on the region analysis flag at the
		// moment of the call.
		List<ToolBarActionItem> aToolBarButtonItems = new ArrayList<ToolBarActionItem>();
		// Index 0. The page mode, which follows zoom/pan in the window builders, is not part of
		// this list.
		aToolBarButtonItems.add(itsAppToolBarItems.get("SET_MOUSE_MODE_WINDOWLEVEL"));	
		aToolBarButtonItems.add(itsAppToolBarItems.get("SET_MOUSE_MODE_ROIWINDOWLEVEL"));
		aToolBarButtonItems.add(itsAppToolBarItems.get("ASERIES_SET_MOUSE_MODE_ZOOMPAN"));	
		aToolBarButtonItems.add(itsAppToolBarItems.get("ASERIES_SET_MOUSE_MODE_AUTOSCROLLING"));
		aToolBarButtonItems.add(itsAppToolBarItems.get("ASERIES_SET_MOUSE_MODE_SKIMMING"));
		aToolBarButtonItems.add(itsAppToolBarItems.get("ASERIES_SET_MOUSE_MODE_MAGNIFY"));	
		aToolBarButtonItems.add(itsAppToolBarItems.get("ASERIES_SET_MOUSE_MODE_DUAL_LINK_MAGNIFY"));
		aToolBarButtonItems.add(itsAppToolBarItems.get("ASERIES_SET_MOUSE_MODE_BINOCULAR"));	
		// Index 8 holds hot light, and the measurement items follow at indices 9 to 12.
		aToolBarButtonItems.add(itsAppToolBarItems.get("ASERIES_SET_MOUSE_MODE_HOTLIGHT"));
		aToolBarButtonItems.add(itsAppToolBarItems.get("ASERIES_SET_MOUSE_MODE_LINEMEASUREMENT"));	
		aToolBarButtonItems.add(itsAppToolBarItems.get("ASERIES_SET_MOUSE_MODE_ANGLEMEASUREMENT"));
		aToolBarButtonItems.add(itsAppToolBarItems.get("ASERIES_SET_MOUSE_MODE_COBBANGLE"));	
		// Index 12 holds calibrate, between Cobb angle and text.
		aToolBarButtonItems.add(itsAppToolBarItems.get("ASERIES_SET_MOUSE_MODE_CALIBRATE"));
		aToolBarButtonItems.add(itsAppToolBarItems.get("ASERIES_SET_MOUSE_MODE_TEXT"));	
		aToolBarButtonItems.add(itsAppToolBarItems.get("ASERIES_SET_MOUSE_MODE_POINTERTEXT"));
		aToolBarButtonItems.add(itsAppToolBarItems.get("ASERIES_SET_MOUSE_MODE_ROI"));	
		// Index 16. The plain circle mode registered after it is not in this list.
		aToolBarButtonItems.add(itsAppToolBarItems.get("ASERIES_SET_MOUSE_MODE_CIRCLEMEASUREMENT"));		
		//add region analysis if it is enabled
		if(ViewerCommand.IS_REGION_ANALYSIS_ENABLED){
			// Indices 17 and 18 when the flag is on.
			aToolBarButtonItems.add(itsAppToolBarItems.get("ASERIES_SET_MOUSE_MODE_REGION_ANALYSIS_VOLUME_MEASUREMENT"));
			aToolBarButtonItems.add(itsAppToolBarItems.get("ASERIES_SET_MOUSE_MODE_REGION_ANALYSIS_AREA_MEASUREMENT"));
		}
		// Index 17 with the flag off, 19 with it on.
		aToolBarButtonItems.add(itsAppToolBarItems.get("ASERIES_SET_MOUSE_MODE_SPINELABEL"));
		// Index 18 with the region flag off, 20 with it on. Zoom and pan follow it.
		aToolBarButtonItems.add(itsAppToolBarItems.get("ASERIES_SET_MOUSE_MODE_THREEINONETOOL"));
		aToolBarButtonItems.add(itsAppToolBarItems.get("ASERIES_SET_MOUSE_MODE_ZOOM"));
		aToolBarButtonItems.add(itsAppToolBarItems.get("ASERIES_SET_MOUSE_MODE_PAN"));
		// Index 21 with the flag off. Only the vertical plumb line is listed here, not the
		// horizontal one.
		aToolBarButtonItems.add(itsAppToolBarItems.get("ASERIES_SET_MOUSE_MODE_VERTICAL_PLUMBLINETOOL"));
		aToolBarButtonItems.add(itsAppToolBarItems.get("ASERIES_SET_MOUSE_MODE_TRANSICIALTOOL"));	
		aToolBarButtonItems.add(itsAppToolBarItems.get("ASERIES_SET_MOUSE_MODE_JOINTLINETOOL"));
		aToolBarButtonItems.add(itsAppToolBarItems.get("ASERIES_SET_MOUSE_MODE_PROBE"));
		// The last element, at index 25 or 27.
		aToolBarButtonItems.add(itsAppToolBarItems.get("ASERIES_SET_MOUSE_MODE_THREEDCURSOR"));	

		ToolBar aToolBar = new ToolBar(aToolBarButtonItems);
		return aToolBar;
	}
	
	/**
	 * Display order is the order of these add() calls. Auto registration, when present, goes after
	 * SCROLL_MG_PRIORS.
	 */
	public static ToolBar getDefaultAppToolBarItems() {
		// The list ends up with 23 or 24 elements, depending on the auto-registration flag as read
		// on this call.
		List<ToolBarActionItem> aToolBarButtonItems = new ArrayList<ToolBarActionItem>();
		// Index 0.
		aToolBarButtonItems.add(itsAppToolBarItems.get("APP_STUDY_LAYOUT"));
		aToolBarButtonItems.add(itsAppToolBarItems.get("THIRD_PARTY_SYNCHRONIZATION"));
		aToolBarButtonItems.add(itsAppToolBarItems.get("APP_VOICE_CLIP"));
		aToolBarButtonItems.add(itsAppToolBarItems.get("SCROLL_MG_PRIORS"));
		// This tests the same flag that guards the registration in the static block. Only because
		// of that can get() here be sure to find an entry. With the flag on, the list holds 24
		// items and auto registration sits at index 4. With it off, the list holds 23 items and
		// STEP_SHIFT_PREVIOUS_HP_SP moves up to index 4.
		if(ViewerCommand.IS_AUTO_REGISTRATION_ENABLED){
			// Index 4 when present.
			aToolBarButtonItems.add(itsAppToolBarItems.get("APP_AUTO_REGISTRATION"));
		}
		aToolBarButtonItems.add(itsAppToolBarItems.get("STEP_SHIFT_PREVIOUS_HP_SP"));
		// Index 5 with the flag off. The same instance is at index 2 of the study default list.
		aToolBarButtonItems.add(itsAppToolBarItems.get("STUDY_HANGING_PROTOCOL"));
		aToolBarButtonItems.add(itsAppToolBarItems.get("STEP_SHIFT_NEXT_HP_SP"));
		// With the flag off, indices 7 to 10 hold the overlay, annotation, 6000 overlay and CADSR
		// toggles. The thumbnail window ends with the same four, in the same order.
		aToolBarButtonItems.add(itsAppToolBarItems.get("APP_DICOM_OVERLAY_TOGGLE"));
		aToolBarButtonItems.add(itsAppToolBarItems.get("APP_ANNOTATION_VISIBILITY_TOGGLE"));
		aToolBarButtonItems.add(itsAppToolBarItems.get("APP_DICOM_6000_OVERLAY_TOGGLE"));
		aToolBarButtonItems.add(itsAppToolBarItems.get("APP_CADSR_VISIBILITY_TOGGLE"));
		aToolBarButtonItems.add(itsAppToolBarItems.get("APP_SHOW_PATIENT_DASHBOARD"));
		aToolBarButtonItems.add(itsAppToolBarItems.get("IM_CLIENT"));
		aToolBarButtonItems.add(itsAppToolBarItems.get("STUDY_RECENTLY_VIEWED"));
		// With the flag off, indices 14 to 17 hold the four worklist navigation items.
		aToolBarButtonItems.add(itsAppToolBarItems.get("APP_WORKLIST_PREV_STUDY"));
		aToolBarButtonItems.add(itsAppToolBarItems.get("APP_WORKLIST_NEXT_STUDY"));
		aToolBarButtonItems.add(itsAppToolBarItems.get("APP_WORKLIST_NEXT_STUDY_MARK_CURRENT_READ"));
		aToolBarButtonItems.add(itsAppToolBarItems.get("APP_WORKLIST_SKIP_TO_NEXT_STUDY"));
		aToolBarButtonItems.add(itsAppToolBarItems.get("APP_CALL_MD"));
		aToolBarButtonItems.add(itsAppToolBarItems.get("APP_MD_CONNECTED"));
		// The help item, at index 20 with the flag off.
		aToolBarButtonItems.add(itsAppToolBarItems.get("OPEN_PDF_HELP_FILE"));
		aToolBarButtonItems.add(itsAppToolBarItems.get("APP_PRINT_DICOM"));
		// The last element, at index 22 or 23.
		aToolBarButtonItems.add(itsAppToolBarItems.get("APP_WORKLIST_CLOSE_STUDY"));
		ToolBar aBar = new ToolBar(aToolBarButtonItems);
		return aBar;
	}
	
	/**
	 * Three layout items. Their group string is not handled by getDefaultToolBar, so this method
	 * is the only way to get their default list.
	 */
	public static ToolBar getDefaultThumbnailViewerSeriesLayoutToolBar() {
		// Three items and no flag, so the size is always 3.
		List<ToolBarActionItem> aToolBarButtonItems = new ArrayList<ToolBarActionItem>();
		aToolBarButtonItems.add(itsAppToolBarItems.get("STUDY_SERIES_LAYOUT_2x4"));	
		aToolBarButtonItems.add(itsAppToolBarItems.get("STUDY_SERIES_LAYOUT_1x4"));
		aToolBarButtonItems.add(itsAppToolBarItems.get("STUDY_SERIES_LAYOUT_1x2"));
		ToolBar aBar = new ToolBar(aToolBarButtonItems);
		return aBar;
	}
	
	/**
	 * isFullList only adds items, so the full list is always the fixed list or a superset of it.
	 * In most builders the extras go after the fixed items, so the fixed list is also the prefix
	 * of the full list. The exception is the 2D app window, where the close-study item is added
	 * after the extras so it stays last in both variants. Some builders ignore the flag, so for
	 * those windows both public methods return the same items.
	 */
	public static ToolBarButton getFullListToolBarButton(String key){
		// Passes true, so each builder that reads the flag appends its extras to the fixed items.
		return getToolBarButton(key, true);
	}
	
	/**
	 * Same dispatch as getFullListToolBarButton, with isFullList false. An unknown key or a null
	 * key is logged as a warning and returns null, so callers must handle null.
	 */
	public static ToolBarButton getDefaultToolBarButton(String key){
		// Passes false, so each builder that reads the flag returns only its shorter fixed list.
		return getToolBarButton(key, false);
	}
	
	/**
	 * Get appToolBar.2DWindow fixed list or full list
	 * @param isFullList
	 * @return
	 */
	private static ToolBarButton getAppToolBar2DWindow(boolean isFullList){
		// The entries here are built from a key string and a group string. They are not looked up
		// in itsAppToolBarItems, and nothing in this class checks that a key is registered there.
		// The group string follows the group the item was registered under. For example,
		// THREED_COLOUR_BAR_TOGGLE is given "threedToolBarItems" and SCROLL_MG_PRIORS is given
		// "appToolBarItems".
		List<ToolBarButtonItem> aToolBarButtonItems = new ArrayList<ToolBarButtonItem>();
		// Index 0. The first three entries, window level, zoom/pan and page, are the same and in
		// the same order as in the 3D and QC windows.
		aToolBarButtonItems.add(new ToolBarButtonItem("SET_MOUSE_MODE_WINDOWLEVEL", "appMouseModeToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("ASERIES_SET_MOUSE_MODE_ZOOMPAN", "appMouseModeToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("ASERIES_SET_MOUSE_MODE_PAGE", "appMouseModeToolBarItems"));
		// This flag is read on every call. The matching map entry exists only if the flag was true
		// when the class loaded.
		if(ViewerCommand.IS_AUTO_REGISTRATION_ENABLED){
			// Index 3 when present, and every later index shifts by one.
			aToolBarButtonItems.add(new ToolBarButtonItem("APP_AUTO_REGISTRATION", "appToolBarItems"));
		}
		// Index 3 with both flags off.
		aToolBarButtonItems.add(new ToolBarButtonItem("ASERIES_SET_MOUSE_MODE_MAGNIFY", "appMouseModeToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("ASERIES_SET_MOUSE_MODE_PROBE", "appMouseModeToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("ASERIES_SET_MOUSE_MODE_THREEDCURSOR", "appMouseModeToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("ASERIES_SET_MOUSE_MODE_LINEMEASUREMENT", "appMouseModeToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("ASERIES_SET_MOUSE_MODE_ANGLEMEASUREMENT", "appMouseModeToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("ASERIES_SET_MOUSE_MODE_COBBANGLE", "appMouseModeToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("ASERIES_SET_MOUSE_MODE_TEXT", "appMouseModeToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("ASERIES_SET_MOUSE_MODE_POINTERTEXT", "appMouseModeToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("ASERIES_SET_MOUSE_MODE_ROI", "appMouseModeToolBarItems"));
		// Index 12 with both flags off.
		aToolBarButtonItems.add(new ToolBarButtonItem("ASERIES_SET_MOUSE_MODE_CIRCLEMEASUREMENT", "appMouseModeToolBarItems"));
		//add region analysis if it is enabled
		if(ViewerCommand.IS_REGION_ANALYSIS_ENABLED){
			// Indices 13 and 14 with the region flag on, each one higher if auto registration is
			// also on.
			aToolBarButtonItems.add(new ToolBarButtonItem("ASERIES_SET_MOUSE_MODE_REGION_ANALYSIS_VOLUME_MEASUREMENT", "appMouseModeToolBarItems"));
			aToolBarButtonItems.add(new ToolBarButtonItem("ASERIES_SET_MOUSE_MODE_REGION_ANALYSIS_AREA_MEASUREMENT", "appMouseModeToolBarItems"));
		}
		// Index 13 with both flags off. It is the last mouse mode of the fixed part.
		aToolBarButtonItems.add(new ToolBarButtonItem("ASERIES_SET_MOUSE_MODE_SPINELABEL", "appMouseModeToolBarItems"));
		// Index 14 with both flags off, 17 with both on. The app items begin here.
		aToolBarButtonItems.add(new ToolBarButtonItem("SCROLL_MG_PRIORS", "appToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("STEP_SHIFT_PREVIOUS_HP_SP", "appToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("STUDY_HANGING_PROTOCOL", "appToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("STEP_SHIFT_NEXT_HP_SP", "appToolBarItems"));
		// The only threed-group entry in this window.
		aToolBarButtonItems.add(new ToolBarButtonItem("THREED_COLOUR_BAR_TOGGLE", "threedToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("APP_DICOM_OVERLAY_TOGGLE", "appToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("APP_DISPLAY_FOV_TOGGLE", "appToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("APP_ANNOTATION_VISIBILITY_TOGGLE", "appToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("APP_DICOM_6000_OVERLAY_TOGGLE", "appToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("APP_CADSR_VISIBILITY_TOGGLE", "appToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("APP_SHOW_PATIENT_DASHBOARD", "appToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("IM_CLIENT", "appToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("STUDY_RECENTLY_VIEWED", "appToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("APP_CALL_MD", "appToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("APP_MD_CONNECTED", "appToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("OPEN_PDF_HELP_FILE", "appToolBarItems"));
		// Index 30 with both flags off. It is the last fixed item before the extras and the
		// close-study item.
		aToolBarButtonItems.add(new ToolBarButtonItem("APP_PRINT_DICOM", "appToolBarItems"));
		// Worked count with both feature flags off: 31 fixed items, then these 22 extras for the
		// full list, then the close item. That gives 32 items in the fixed list and 54 in the full
		// list. Each flag that is on adds to both totals: 1 for auto registration and 2 for region
		// analysis.
		if(isFullList) {
			// First of the 22 extras, at index 31 with both flags off.
			aToolBarButtonItems.add(new ToolBarButtonItem("ASERIES_SET_MOUSE_MODE_THREEINONETOOL", "appMouseModeToolBarItems"));
			aToolBarButtonItems.add(new ToolBarButtonItem("SET_MOUSE_MODE_ROIWINDOWLEVEL", "appMouseModeToolBarItems"));	
			aToolBarButtonItems.add(new ToolBarButtonItem("ASERIES_SET_MOUSE_MODE_ZOOM", "appMouseModeToolBarItems"));
			aToolBarButtonItems.add(new ToolBarButtonItem("ASERIES_SET_MOUSE_MODE_PAN", "appMouseModeToolBarItems"));
			aToolBarButtonItems.add(new ToolBarButtonItem("ASERIES_SET_MOUSE_MODE_SKIMMING", "appMouseModeToolBarItems"));
			aToolBarButtonItems.add(new ToolBarButtonItem("ASERIES_SET_MOUSE_MODE_AUTOSCROLLING", "appMouseModeToolBarItems"));
			aToolBarButtonItems.add(new ToolBarButtonItem("ASERIES_SET_MOUSE_MODE_DUAL_LINK_MAGNIFY", "appMouseModeToolBarItems"));
			aToolBarButtonItems.add(new ToolBarButtonItem("ASERIES_SET_MOUSE_MODE_BINOCULAR", "appMouseModeToolBarItems"));
			aToolBarButtonItems.add(new ToolBarButtonItem("ASERIES_SET_MOUSE_MODE_HOTLIGHT", "appMouseModeToolBarItems"));
			// The horizontal plumb line comes before the vertical one, the reverse of their
			// registration order.
			aToolBarButtonItems.add(new ToolBarButtonItem("ASERIES_SET_MOUSE_MODE_HORIZONTAL_PLUMBLINETOOL", "appMouseModeToolBarItems"));
			aToolBarButtonItems.add(new ToolBarButtonItem("ASERIES_SET_MOUSE_MODE_VERTICAL_PLUMBLINETOOL", "appMouseModeToolBarItems"));
			aToolBarButtonItems.add(new ToolBarButtonItem("ASERIES_SET_MOUSE_MODE_TRANSICIALTOOL", "appMouseModeToolBarItems"));
			aToolBarButtonItems.add(new ToolBarButtonItem("ASERIES_SET_MOUSE_MODE_JOINTLINETOOL", "appMouseModeToolBarItems"));
			aToolBarButtonItems.add(new ToolBarButtonItem("ASERIES_SET_MOUSE_MODE_CALIBRATE", "appMouseModeToolBarItems"));
			// From here on the extras change from mouse modes to app items.
			aToolBarButtonItems.add(new ToolBarButtonItem("APP_STUDY_LAYOUT", "appToolBarItems"));
			aToolBarButtonItems.add(new ToolBarButtonItem("THIRD_PARTY_SYNCHRONIZATION", "appToolBarItems"));
			aToolBarButtonItems.add(new ToolBarButtonItem("APP_VOICE_CLIP", "appToolBarItems"));
			aToolBarButtonItems.add(new ToolBarButtonItem("APP_WORKLIST_PREV_STUDY", "appToolBarItems"));
			aToolBarButtonItems.add(new ToolBarButtonItem("APP_WORKLIST_NEXT_STUDY", "appToolBarItems"));
			aToolBarButtonItems.add(new ToolBarButtonItem("APP_WORKLIST_NEXT_STUDY_MARK_CURRENT_READ", "appToolBarItems"));
			aToolBarButtonItems.add(new ToolBarButtonItem("APP_WORKLIST_SKIP_TO_NEXT_STUDY", "appToolBarItems"));
			// The last extra, directly before the close-study item.
			aToolBarButtonItems.add(new ToolBarButtonItem("SAVE_VIEWER_ANNOTATIONS", "appToolBarItems"));
		}		
		// This is added after the isFullList block, so APP_WORKLIST_CLOSE_STUDY is the last item
		// in both the fixed and the full variant.
		aToolBarButtonItems.add(new ToolBarButtonItem("APP_WORKLIST_CLOSE_STUDY", "appToolBarItems"));
		// No description items are passed for this window (null), unlike the series, study and QC
		// windows. The trailing string and zero arguments are the same as in every builder here
		// except the breast landmark one.
		ToolBarButton aToolBarButton = new ToolBarButton(aToolBarButtonItems, null, "not_applicable", "not_applicable", "SansSerif", 0, 0, "SansSerif", 0, 0);
		// A new ToolBarButton is built on each call, so no two callers receive the same object.
		return aToolBarButton;
	}
	
	/**
	 * Get appToolBar.3DWindow fixed list or full list
	 * @param isFullList
	 * @return
	 */
	private static ToolBarButton getDefaultAppToolBar3DWindow(boolean isFullList) {
		
		// No flags are read here, so only isFullList changes the result.
		List<ToolBarButtonItem> aToolBarButtonItems = new ArrayList<ToolBarButtonItem>();
		// Index 0. The list starts the same way as the 2D and QC windows.
		aToolBarButtonItems.add(new ToolBarButtonItem("SET_MOUSE_MODE_WINDOWLEVEL", "appMouseModeToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("ASERIES_SET_MOUSE_MODE_ZOOMPAN", "appMouseModeToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("ASERIES_SET_MOUSE_MODE_PAGE", "appMouseModeToolBarItems"));
		// Indices 3 to 7 hold the measurement and text modes.
		aToolBarButtonItems.add(new ToolBarButtonItem("ASERIES_SET_MOUSE_MODE_LINEMEASUREMENT", "appMouseModeToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("ASERIES_SET_MOUSE_MODE_ANGLEMEASUREMENT", "appMouseModeToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("ASERIES_SET_MOUSE_MODE_COBBANGLE", "appMouseModeToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("ASERIES_SET_MOUSE_MODE_TEXT", "appMouseModeToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("ASERIES_SET_MOUSE_MODE_POINTERTEXT", "appMouseModeToolBarItems"));
		// Index 8. From here to the end of the fixed part every entry is a threed-group item.
		aToolBarButtonItems.add(new ToolBarButtonItem("THREED_GROUP_KEY_IMAGE", "threedToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("THREED_LINK_TO_3D", "threedToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("THREED_SHOW_ANNOTATIONS", "threedToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("THREED_REFERENCE_LINES_VISIBILITY_TOGGLE", "threedToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("THREED_DICOM_OVERLAY_TOGGLE", "threedToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("THREED_DISPLAY_FOV_TOGGLE", "threedToolBarItems"));
		// Index 14, the last fixed item.
		aToolBarButtonItems.add(new ToolBarButtonItem("THREED_RESET_BUTTON", "threedToolBarItems"));
		// Fixed list has 15 items; the full list adds 10 mouse modes after them, for 25. The 3D
		// window has no feature-flag checks, so these counts never vary.
		if(isFullList) {
			// Index 15, the first full-list extra.
			aToolBarButtonItems.add(new ToolBarButtonItem("ASERIES_SET_MOUSE_MODE_ZOOM", "appMouseModeToolBarItems"));
			aToolBarButtonItems.add(new ToolBarButtonItem("ASERIES_SET_MOUSE_MODE_PAN", "appMouseModeToolBarItems"));
			aToolBarButtonItems.add(new ToolBarButtonItem("ASERIES_SET_MOUSE_MODE_AUTOSCROLLING", "appMouseModeToolBarItems"));
			aToolBarButtonItems.add(new ToolBarButtonItem("ASERIES_SET_MOUSE_MODE_SKIMMING", "appMouseModeToolBarItems"));
			aToolBarButtonItems.add(new ToolBarButtonItem("ASERIES_SET_MOUSE_MODE_MAGNIFY", "appMouseModeToolBarItems"));
			aToolBarButtonItems.add(new ToolBarButtonItem("ASERIES_SET_MOUSE_MODE_PROBE", "appMouseModeToolBarItems"));
			aToolBarButtonItems.add(new ToolBarButtonItem("ASERIES_SET_MOUSE_MODE_THREEDCURSOR", "appMouseModeToolBarItems"));
			aToolBarButtonItems.add(new ToolBarButtonItem("ASERIES_SET_MOUSE_MODE_CALIBRATE", "appMouseModeToolBarItems"));
			aToolBarButtonItems.add(new ToolBarButtonItem("ASERIES_SET_MOUSE_MODE_ROI", "appMouseModeToolBarItems"));
			// Index 24, the last item of the full list.
			aToolBarButtonItems.add(new ToolBarButtonItem("ASERIES_SET_MOUSE_MODE_SPINELABEL", "appMouseModeToolBarItems"));
		}
		// Like the 2D app window, this window passes null for the description items.
		ToolBarButton aToolBarButton = new ToolBarButton(aToolBarButtonItems, null, "not_applicable", "not_applicable", "SansSerif", 0, 0, "SansSerif", 0, 0);
		return aToolBarButton;
	} 
	
	/**
	 * Get appToolBar.ThumbnailWindow fixed list or full list
	 * @param isFullList
	 * @return
	 */
	private static ToolBarButton getDefaultAppToolBarThumbnailsWindow(boolean isFullList) {
		
		// isFullList is never read here, so both public entry points return the same 12 items.
		List<ToolBarButtonItem> aToolBarButtonItems = new ArrayList<ToolBarButtonItem>();
		// Index 0. This window has no page mode after zoom/pan.
		aToolBarButtonItems.add(new ToolBarButtonItem("SET_MOUSE_MODE_WINDOWLEVEL", "appMouseModeToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("ASERIES_SET_MOUSE_MODE_ZOOMPAN", "appMouseModeToolBarItems"));
		// Indices 2 to 4 hold binocular, hot light and dual link magnify.
		aToolBarButtonItems.add(new ToolBarButtonItem("ASERIES_SET_MOUSE_MODE_BINOCULAR", "appMouseModeToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("ASERIES_SET_MOUSE_MODE_HOTLIGHT", "appMouseModeToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("ASERIES_SET_MOUSE_MODE_DUAL_LINK_MAGNIFY", "appMouseModeToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("ASERIES_SET_MOUSE_MODE_LINEMEASUREMENT", "appMouseModeToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("ASERIES_SET_MOUSE_MODE_POINTERTEXT", "appMouseModeToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("ASERIES_SET_MOUSE_MODE_ROI", "appMouseModeToolBarItems"));
		// Index 8. The last four items are app-level toggles.
		aToolBarButtonItems.add(new ToolBarButtonItem("APP_DICOM_OVERLAY_TOGGLE", "appToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("APP_ANNOTATION_VISIBILITY_TOGGLE", "appToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("APP_DICOM_6000_OVERLAY_TOGGLE", "appToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("APP_CADSR_VISIBILITY_TOGGLE", "appToolBarItems"));
		// Null description items, like the other app windows except QC.
		ToolBarButton aToolBarButton = new ToolBarButton(aToolBarButtonItems, null, "not_applicable", "not_applicable", "SansSerif", 0, 0, "SansSerif", 0, 0);
		return aToolBarButton;
	} 
	
	/**
	 * Get appToolBar.QCWindow fixed list or full list
	 * @param isFullList
	 * @return
	 */
	private static ToolBarButton getDefaultAppToolBarQCWindow(boolean isFullList) {
		// No feature flags are read here, so the counts depend only on isFullList.
		List<ToolBarButtonItem> aToolBarButtonItems = new ArrayList<ToolBarButtonItem>();
		// Indices 0 to 9 are mouse modes, and the QC-specific items begin at index 10.
		aToolBarButtonItems.add(new ToolBarButtonItem("SET_MOUSE_MODE_WINDOWLEVEL", "appMouseModeToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("ASERIES_SET_MOUSE_MODE_ZOOMPAN", "appMouseModeToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("ASERIES_SET_MOUSE_MODE_PAGE", "appMouseModeToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("ASERIES_SET_MOUSE_MODE_PROBE", "appMouseModeToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("ASERIES_SET_MOUSE_MODE_LINEMEASUREMENT", "appMouseModeToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("ASERIES_SET_MOUSE_MODE_ANGLEMEASUREMENT", "appMouseModeToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("ASERIES_SET_MOUSE_MODE_COBBANGLE", "appMouseModeToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("ASERIES_SET_MOUSE_MODE_TEXT", "appMouseModeToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("ASERIES_SET_MOUSE_MODE_POINTERTEXT", "appMouseModeToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("ASERIES_SET_MOUSE_MODE_ROI", "appMouseModeToolBarItems"));
		// Index 10.
		aToolBarButtonItems.add(new ToolBarButtonItem("ASERIES_SET_MOUSE_MODE_MASK_TOOL", "appToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("ASERIES_SET_FREE_TEXT_ANNOTATION_TOOL", "appToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("QC_SAVE_IMAGE", "appToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("QC_DELETE_MASK", "appToolBarItems"));
		// Indices 14 and 15 hold the two app toggles.
		aToolBarButtonItems.add(new ToolBarButtonItem("APP_DICOM_OVERLAY_TOGGLE", "appToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("APP_ANNOTATION_VISIBILITY_TOGGLE", "appToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("QC_SAVE_PRESENTATION", "appToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("QC_SEND_CIMS", "appToolBarItems"));
		// Index 18, the last fixed item.
		aToolBarButtonItems.add(new ToolBarButtonItem("OPEN_PDF_HELP_FILE", "appToolBarItems"));
		// Fixed list has 19 items and the full list has 24. STUDY_REPORT_VIEWER is given its own
		// registered group, "studyToolBarItems", even though it appears in an app toolbar.
		if(isFullList) {
			// Index 19, the first full-list extra.
			aToolBarButtonItems.add(new ToolBarButtonItem("SET_MOUSE_MODE_ROIWINDOWLEVEL", "appMouseModeToolBarItems"));	
			aToolBarButtonItems.add(new ToolBarButtonItem("ASERIES_SET_MOUSE_MODE_ZOOM", "appMouseModeToolBarItems"));
			aToolBarButtonItems.add(new ToolBarButtonItem("ASERIES_SET_MOUSE_MODE_PAN", "appMouseModeToolBarItems"));
			aToolBarButtonItems.add(new ToolBarButtonItem("ASERIES_SET_MOUSE_MODE_CALIBRATE", "appMouseModeToolBarItems"));
			// Index 23, the last item of the full list.
			aToolBarButtonItems.add(new ToolBarButtonItem("STUDY_REPORT_VIEWER", "studyToolBarItems"));
		}

		// This is the same seven-entry description set used by the series windows. In every such
		// set only SeriesDate is passed false. All other entries are true.
		ToolBarDescItem[] aToolBarDescItems = {
				new ToolBarDescItem("StudyIcon", true),
				new ToolBarDescItem("SeriesNumber", true),
				new ToolBarDescItem("SeriesDescription", true),
				new ToolBarDescItem("SeriesDate", false),
				new ToolBarDescItem("SeriesTime", true),
				new ToolBarDescItem("CurrentWindowLevel", true),
				new ToolBarDescItem("CurrentZoom", true)
		};
		// QC is the only app window that passes a description array.
		ToolBarButton aToolBarButton = new ToolBarButton(aToolBarButtonItems, aToolBarDescItems, "not_applicable", "not_applicable", "SansSerif", 0, 0, "SansSerif", 0, 0);
		return aToolBarButton;
	}

	
	/**
	 * Get studyToolBar.2DWindow fixed list or full list
	 * @param isFullList
	 * @return
	 */
	private static ToolBarButton getDefaultStudyToolBar2DWindow(boolean isFullList){
		
		// No feature flags are read here, so only isFullList changes the count.
		List<ToolBarButtonItem> aToolBarButtonItems = new ArrayList<ToolBarButtonItem>();
		// Index 0.
		aToolBarButtonItems.add(new ToolBarButtonItem("RESET_PRESENTATION", "studyToolBarItems"));	
		aToolBarButtonItems.add(new ToolBarButtonItem("STUDY_SERIES_LAYOUT", "studyToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("STUDY_SHOW_CROSSREFERENCE_LINES", "studyToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("STUDY_SHOW_ANNOTATIONS", "studyToolBarItems"));	
		aToolBarButtonItems.add(new ToolBarButtonItem("STUDY_SERIES_SYNCHRONIZATION", "studyToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("STUDY_WORKFLOW_STATUS", "studyToolBarItems"));	
		aToolBarButtonItems.add(new ToolBarButtonItem("STUDY_ORDER_VIEWER", "studyToolBarItems"));
		// Index 7, the report viewer.
		aToolBarButtonItems.add(new ToolBarButtonItem("STUDY_REPORT_VIEWER", "studyToolBarItems"));	
		aToolBarButtonItems.add(new ToolBarButtonItem("STUDY_COMMENTS_VIEWER", "studyToolBarItems"));
		// Index 9.
		aToolBarButtonItems.add(new ToolBarButtonItem("STUDY_CLOSE_WINDOW", "studyToolBarItems"));	
		// Fixed list has 10 items and the full list has 21. STUDY_HANGING_PROTOCOL is given
		// "appToolBarItems" because that is the group it was registered under, even though it sits
		// in a study toolbar.
		if(isFullList) {
			// Index 10, the first full-list extra.
			aToolBarButtonItems.add(new ToolBarButtonItem("STUDY_HANGING_PROTOCOL", "appToolBarItems"));
			aToolBarButtonItems.add(new ToolBarButtonItem("STUDY_DICOM_OVERLAY_TOOGLE", "studyToolBarItems"));	
			aToolBarButtonItems.add(new ToolBarButtonItem("STUDY_VOICECLIP", "studyToolBarItems"));	
			aToolBarButtonItems.add(new ToolBarButtonItem("STUDY_TEACHING", "studyToolBarItems"));
			aToolBarButtonItems.add(new ToolBarButtonItem("STUDY_ASSOCIATE_WORKLIST", "studyToolBarItems"));	
			aToolBarButtonItems.add(new ToolBarButtonItem("STUDY_GRANT_ACCESS", "studyToolBarItems"));	
			aToolBarButtonItems.add(new ToolBarButtonItem("STUDY_ER_VIEWER", "studyToolBarItems"));
			aToolBarButtonItems.add(new ToolBarButtonItem("STUDY_TECH_VIEWER", "studyToolBarItems"));
			aToolBarButtonItems.add(new ToolBarButtonItem("STUDY_OPERATOR_VIEWER", "studyToolBarItems"));	
			aToolBarButtonItems.add(new ToolBarButtonItem("ADD_STUDY_COMMENTS", "studyToolBarItems"));
			// Index 20, the last item of the full list.
			aToolBarButtonItems.add(new ToolBarButtonItem("STUDY_APPLY_PRESENTATON", "studyToolBarItems"));	
		}

		// Nine description entries, all passed true. Unlike the series sets, this set carries
		// patient and study fields rather than series fields.
		ToolBarDescItem[] aToolBarDescItems = {
				new ToolBarDescItem("StudyIcon", true),
				new ToolBarDescItem("PatientName", true),
				new ToolBarDescItem("IPID", true),
				new ToolBarDescItem("PatientMRN", true),
				new ToolBarDescItem("Modality", true),
				new ToolBarDescItem("StudyDescription", true),
				new ToolBarDescItem("AccessionNumber", true),
				new ToolBarDescItem("StudyDate", true),
				new ToolBarDescItem("StudyTime", true)
		};
		// Each call builds a new description array along with the new ToolBarButton.
		ToolBarButton aToolBarButton = new ToolBarButton(aToolBarButtonItems, aToolBarDescItems, "not_applicable", "not_applicable", "SansSerif", 0, 0, "SansSerif", 0, 0);
		return aToolBarButton;
	}
	
	/**
	 * Get seriesToolBar.2DWindow fixed list or full list
	 * @param isFullList
	 * @return
	 */
	private static ToolBarButton getDefaultSeriesToolBar2DWindow(boolean isFullList) {
		
		// This builder takes isFullList but never reads it. Both public entry points return the
		// same 18 items.
		List<ToolBarButtonItem> aToolBarButtonItems = new ArrayList<ToolBarButtonItem>();
		// Index 0. The list starts with paired invert, followed by five threed display items at
		// indices 1 to 5.
		aToolBarButtonItems.add(new ToolBarButtonItem("PAIRED_INVERT_COMMAND", "seriesToolBarItems"));	
		aToolBarButtonItems.add(new ToolBarButtonItem("THREED_DISPLAY_IN_PLACE_MIP_WINDOW", "threedToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("THREED_DISPLAY_IN_PLACE_SPINNING_MIP_WINDOW", "threedToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("THREED_DISPLAY_TERARECON_WINDOW", "threedToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("THREED_DISPLAY_IN_PLACE_MPR_WINDOW", "threedToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("THREED_DISPLAY_FLOATING_MULTI_MPR_WINDOW", "threedToolBarItems"));	
		// Index 6, where the series-group items resume.
		aToolBarButtonItems.add(new ToolBarButtonItem("SERIES_CINE", "seriesToolBarItems"));	
		aToolBarButtonItems.add(new ToolBarButtonItem("IMAGE_SET_KEY_IMAGE", "seriesToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("IMAGE_SELECT", "seriesToolBarItems"));	
		aToolBarButtonItems.add(new ToolBarButtonItem("IMAGE_SELECT_SERIES", "seriesToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("ASERIES_WINDOW_LEVEL", "seriesToolBarItems"));	
		aToolBarButtonItems.add(new ToolBarButtonItem("ASERIES_DICOM_OVERLAY_TOGGLE", "seriesToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("SERIES_IMAGE_LAYOUT", "seriesToolBarItems"));	
		// Index 13.
		aToolBarButtonItems.add(new ToolBarButtonItem("MAMMO_3D_2D_TOGGLE", "seriesToolBarItems"));	
		aToolBarButtonItems.add(new ToolBarButtonItem("SERIES_GLOBAL_STACK_WINDOW", "seriesToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("SERIES_GROUP_WINDOW", "seriesToolBarItems"));	
		aToolBarButtonItems.add(new ToolBarButtonItem("SERIES_MANUAL_LINK_WINDOW", "seriesToolBarItems"));
		// Index 17, the last item.
		aToolBarButtonItems.add(new ToolBarButtonItem("ASERIES_CLEAR_SERIES_WINDOW", "seriesToolBarItems"));	

		ToolBarDescItem[] aToolBarDescItems = {
				new ToolBarDescItem("StudyIcon", true),
				new ToolBarDescItem("SeriesNumber", true),
				new ToolBarDescItem("SeriesDescription", true),
				new ToolBarDescItem("SeriesDate", false),
				new ToolBarDescItem("SeriesTime", true),
				new ToolBarDescItem("CurrentWindowLevel", true),
				new ToolBarDescItem("CurrentZoom", true)
		};
		// Each call builds a new ToolBarButton with a new description array.
		ToolBarButton aToolBarButton = new ToolBarButton(aToolBarButtonItems, aToolBarDescItems, "not_applicable", "not_applicable", "SansSerif", 0, 0, "SansSerif", 0, 0);
		return aToolBarButton;
	}
	
	/**
	 * Get seriesToolBar.KeyImageWindow fixed list or full list
	 * @param isFullList
	 * @return
	 */
	private static ToolBarButton getDefaultSeriesKeyImageWindow(boolean isFullList) {
		
		// This builder reads isFullList, unlike the series 2D window just above.
		List<ToolBarButtonItem> aToolBarButtonItems = new ArrayList<ToolBarButtonItem>();
		// Index 0.
		aToolBarButtonItems.add(new ToolBarButtonItem("SERIES_IMAGE_LAYOUT", "seriesToolBarItems"));	
		aToolBarButtonItems.add(new ToolBarButtonItem("ASERIES_DICOM_OVERLAY_TOGGLE", "seriesToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("ASERIES_CLEAR_SERIES_WINDOW", "seriesToolBarItems"));
		// Index 3. A study-group item inside a series window.
		aToolBarButtonItems.add(new ToolBarButtonItem("STUDY_SHOW_ANNOTATIONS", "studyToolBarItems"));
		// Index 4, the last fixed item.
		aToolBarButtonItems.add(new ToolBarButtonItem("STUDY_SHOW_CROSSREFERENCE_LINES", "studyToolBarItems"));
		// Five fixed items; the full list appends two more, for 7.
		if(isFullList) {
			aToolBarButtonItems.add(new ToolBarButtonItem("ADD_STUDY_COMMENTS", "studyToolBarItems"));
			aToolBarButtonItems.add(new ToolBarButtonItem("DICOM_SEND_KEY_IMAGES", "studyToolBarItems"));	
		}
		
		ToolBarDescItem[] aToolBarDescItems = {
				new ToolBarDescItem("StudyIcon", true),
				new ToolBarDescItem("SeriesNumber", true),
				new ToolBarDescItem("SeriesDescription", true),
				new ToolBarDescItem("SeriesDate", false),
				new ToolBarDescItem("SeriesTime", true),
				new ToolBarDescItem("CurrentWindowLevel", true),
				new ToolBarDescItem("CurrentZoom", true)
		};
		// Each call builds a new ToolBarButton.
		ToolBarButton aToolBarButton = new ToolBarButton(aToolBarButtonItems, aToolBarDescItems, "not_applicable", "not_applicable", "SansSerif", 0, 0, "SansSerif", 0, 0);
		return aToolBarButton;
	}
	
	/**
	 * Get seriesToolBar.3DSingleMPRWindow fixed list
	 * @return
	 */
	private static ToolBarButton getDefaultSeriesToolBar3DSingleMPRWindow() {
		
		// The builder has no isFullList parameter. getToolBarButton calls it the same way for both
		// public entry points, so both return these 13 items.
		List<ToolBarButtonItem> aToolBarButtonItems = new ArrayList<ToolBarButtonItem>();
		// Index 0.
		aToolBarButtonItems.add(new ToolBarButtonItem("ASERIES_DICOM_OVERLAY_TOGGLE", "seriesToolBarItems"));	
		// Index 1.
		aToolBarButtonItems.add(new ToolBarButtonItem("THREED_RESET_ORIGINAL_2D_DATASET", "threedToolBarItems"));	
		aToolBarButtonItems.add(new ToolBarButtonItem("THREED_SHOW_ANNOTATIONS", "threedToolBarItems"));	
		// Index 3.
		aToolBarButtonItems.add(new ToolBarButtonItem("THREED_SET_KEY_IMAGE", "threedToolBarItems"));
		// Indices 4 and 5 hold the two thickness items.
		aToolBarButtonItems.add(new ToolBarButtonItem("THREED_ADJUST_MPR_SLAB_THICKNESS_2", "threedToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("THREED_ADJUST_MPR_SLAB_THICKNESS_1", "threedToolBarItems"));	
		// Indices 6 to 8 hold the three orientations.
		aToolBarButtonItems.add(new ToolBarButtonItem("THREED_AXIAL_ORIENTATION", "threedToolBarItems"));	
		aToolBarButtonItems.add(new ToolBarButtonItem("THREED_SAGITTAL_ORIENTATION", "threedToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("THREED_CORONAL_ORIENTATION", "threedToolBarItems"));
		// Index 9.
		aToolBarButtonItems.add(new ToolBarButtonItem("THREED_COLOUR_MAP_TOOL", "threedToolBarItems"));	
		// Index 10.
		aToolBarButtonItems.add(new ToolBarButtonItem("THREED_DISPLAY_FLOATING_MULTI_MPR_WINDOW", "threedToolBarItems"));
		// Index 11.
		aToolBarButtonItems.add(new ToolBarButtonItem("THREED_RESET_BUTTON", "threedToolBarItems"));	
		// Index 12, the last item.
		aToolBarButtonItems.add(new ToolBarButtonItem("ASERIES_CLEAR_SERIES_WINDOW", "seriesToolBarItems"));

		ToolBarDescItem[] aToolBarDescItems = {
				new ToolBarDescItem("StudyIcon", true),
				new ToolBarDescItem("SeriesNumber", true),
				new ToolBarDescItem("SeriesDescription", true),
				new ToolBarDescItem("SeriesDate", false),
				new ToolBarDescItem("SeriesTime", true),
				new ToolBarDescItem("CurrentWindowLevel", true),
				new ToolBarDescItem("CurrentZoom", true)
		};
		ToolBarButton aToolBarButton = new ToolBarButton(aToolBarButtonItems, aToolBarDescItems, "not_applicable", "not_applicable", "SansSerif", 0, 0, "SansSerif", 0, 0);
		return aToolBarButton;	
	}
	
	/**
	 * Get seriesToolBar.3DGroupedMPRWindow fixed list
	 * @return
	 */
	private static ToolBarButton getDefaultSeriesToolBar3DGroupedMPRWindow() {
		
		// No flag parameter, so both public entry points return these six items.
		List<ToolBarButtonItem> aToolBarButtonItems = new ArrayList<ToolBarButtonItem>();
		// Index 0.
		aToolBarButtonItems.add(new ToolBarButtonItem("ASERIES_DICOM_OVERLAY_TOGGLE", "seriesToolBarItems"));	
		aToolBarButtonItems.add(new ToolBarButtonItem("THREED_SHOW_ANNOTATIONS", "threedToolBarItems"));	
		aToolBarButtonItems.add(new ToolBarButtonItem("THREED_SET_KEY_IMAGE", "threedToolBarItems"));	
		aToolBarButtonItems.add(new ToolBarButtonItem("THREED_RESET_BUTTON", "threedToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("THREED_REFERENCE_LINES_VISIBILITY_TOGGLE", "threedToolBarItems"));	
		// Index 5, the last item.
		aToolBarButtonItems.add(new ToolBarButtonItem("THREED_LINK_TO_3D", "threedToolBarItems"));	

		ToolBarDescItem[] aToolBarDescItems = {
				new ToolBarDescItem("StudyIcon", true),
				new ToolBarDescItem("SeriesNumber", true),
				new ToolBarDescItem("SeriesDescription", true),
				new ToolBarDescItem("SeriesDate", false),
				new ToolBarDescItem("SeriesTime", true),
				new ToolBarDescItem("CurrentWindowLevel", true),
				new ToolBarDescItem("CurrentZoom", true)
		};
		ToolBarButton aToolBarButton = new ToolBarButton(aToolBarButtonItems, aToolBarDescItems, "not_applicable", "not_applicable", "SansSerif", 0, 0, "SansSerif", 0, 0);
		return aToolBarButton;	
	}
	
	/**
	 * Get seriesToolBar.3DSingleMIPWindow fixed list or full list
	 * @param isFullList
	 * @return
	 */
	private static ToolBarButton getDefaultSeriesToolBar3DSingleMIPWindow(boolean isFullList) {
	
		List<ToolBarButtonItem> aToolBarButtonItems = new ArrayList<ToolBarButtonItem>();
		// Index 0.
		aToolBarButtonItems.add(new ToolBarButtonItem("ASERIES_DICOM_OVERLAY_TOGGLE", "seriesToolBarItems"));	
		aToolBarButtonItems.add(new ToolBarButtonItem("THREED_RESET_ORIGINAL_2D_DATASET", "threedToolBarItems"));	
		// Indices 2 to 4 hold show MIP, spinning MIP and render type.
		aToolBarButtonItems.add(new ToolBarButtonItem("THREED_SHOW_MIP", "threedToolBarItems"));	
		aToolBarButtonItems.add(new ToolBarButtonItem("THREED_SPINNING_MIP_TOGGLE", "threedToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("THREED_CHANGE_RENDER_TYPE_CVR", "threedToolBarItems"));	
		aToolBarButtonItems.add(new ToolBarButtonItem("THREED_SHOW_ANNOTATIONS", "threedToolBarItems"));	
		// Index 6, the slab toggle, followed by the two thickness items.
		aToolBarButtonItems.add(new ToolBarButtonItem("THREED_MPR_SLAB_TOGGLE", "threedToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("THREED_ADJUST_MPR_SLAB_THICKNESS_2", "threedToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("THREED_ADJUST_MPR_SLAB_THICKNESS_1", "threedToolBarItems"));	
		aToolBarButtonItems.add(new ToolBarButtonItem("THREED_AXIAL_ORIENTATION", "threedToolBarItems"));	
		aToolBarButtonItems.add(new ToolBarButtonItem("THREED_SAGITTAL_ORIENTATION", "threedToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("THREED_CORONAL_ORIENTATION", "threedToolBarItems"));
		// Index 12.
		aToolBarButtonItems.add(new ToolBarButtonItem("THREED_RESET_BUTTON", "threedToolBarItems"));	
		aToolBarButtonItems.add(new ToolBarButtonItem("THREED_DISPLAY_FLOATING_MULTI_MPR_WINDOW", "threedToolBarItems"));	
		// Index 14.
		aToolBarButtonItems.add(new ToolBarButtonItem("ASERIES_CLEAR_SERIES_WINDOW", "seriesToolBarItems"));
		// 15 fixed items. The full list adds THREED_SET_KEY_IMAGE as the 16th, after
		// ASERIES_CLEAR_SERIES_WINDOW, so the clear item is last only in the fixed list.
		if(isFullList) {
			// Index 15, the only extra.
			aToolBarButtonItems.add(new ToolBarButtonItem("THREED_SET_KEY_IMAGE", "threedToolBarItems"));
		}

		ToolBarDescItem[] aToolBarDescItems = {
				new ToolBarDescItem("StudyIcon", true),
				new ToolBarDescItem("SeriesNumber", true),
				new ToolBarDescItem("SeriesDescription", true),
				new ToolBarDescItem("SeriesDate", false),
				new ToolBarDescItem("SeriesTime", true),
				new ToolBarDescItem("CurrentWindowLevel", true),
				new ToolBarDescItem("CurrentZoom", true)
		};
		ToolBarButton aToolBarButton = new ToolBarButton(aToolBarButtonItems, aToolBarDescItems, "not_applicable", "not_applicable", "SansSerif", 0, 0, "SansSerif", 0, 0);
		return aToolBarButton;	
	}
	
	/**
	 * Get seriesToolBar.3DGroupedMIPWindow fixed list or full list
	 * @param isFullList
	 * @return
	 */
	private static ToolBarButton getDefaultSeriesToolBar3DGroupedMIPWindow(boolean isFullList) {
		
		List<ToolBarButtonItem> aToolBarButtonItems = new ArrayList<ToolBarButtonItem>();
		// Compared with the single MIP window, this grouped one has no reset-to-2D, no floating
		// MPR and no clear item, and it adds LINK_TO_3D at index 5.
		aToolBarButtonItems.add(new ToolBarButtonItem("ASERIES_DICOM_OVERLAY_TOGGLE", "seriesToolBarItems"));	
		aToolBarButtonItems.add(new ToolBarButtonItem("THREED_SHOW_ANNOTATIONS", "threedToolBarItems"));	
		aToolBarButtonItems.add(new ToolBarButtonItem("THREED_SHOW_MIP", "threedToolBarItems"));	
		aToolBarButtonItems.add(new ToolBarButtonItem("THREED_SPINNING_MIP_TOGGLE", "threedToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("THREED_CHANGE_RENDER_TYPE_CVR", "threedToolBarItems"));	
		// Index 5.
		aToolBarButtonItems.add(new ToolBarButtonItem("THREED_LINK_TO_3D", "threedToolBarItems"));	
		aToolBarButtonItems.add(new ToolBarButtonItem("THREED_MPR_SLAB_TOGGLE", "threedToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("THREED_ADJUST_MPR_SLAB_THICKNESS_2", "threedToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("THREED_ADJUST_MPR_SLAB_THICKNESS_1", "threedToolBarItems"));	
		aToolBarButtonItems.add(new ToolBarButtonItem("THREED_AXIAL_ORIENTATION", "threedToolBarItems"));	
		aToolBarButtonItems.add(new ToolBarButtonItem("THREED_SAGITTAL_ORIENTATION", "threedToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("THREED_CORONAL_ORIENTATION", "threedToolBarItems"));
		// Index 12, the last fixed item.
		aToolBarButtonItems.add(new ToolBarButtonItem("THREED_RESET_BUTTON", "threedToolBarItems"));	
		// 13 fixed items. The full list appends THREED_SET_KEY_IMAGE as the 14th.
		if(isFullList) {
			// Index 13.
			aToolBarButtonItems.add(new ToolBarButtonItem("THREED_SET_KEY_IMAGE", "threedToolBarItems"));
		}

		ToolBarDescItem[] aToolBarDescItems = {
				new ToolBarDescItem("StudyIcon", true),
				new ToolBarDescItem("SeriesNumber", true),
				new ToolBarDescItem("SeriesDescription", true),
				new ToolBarDescItem("SeriesDate", false),
				new ToolBarDescItem("SeriesTime", true),
				new ToolBarDescItem("CurrentWindowLevel", true),
				new ToolBarDescItem("CurrentZoom", true)
		};
		ToolBarButton aToolBarButton = new ToolBarButton(aToolBarButtonItems, aToolBarDescItems, "not_applicable", "not_applicable", "SansSerif", 0, 0, "SansSerif", 0, 0);
		return aToolBarButton;	
	}
	
	/**
	 * Get seriesToolBar.3DFloatableWindow fixed list or full list
	 * @param isFullList
	 * @return
	 */
	private static ToolBarButton getDefaultSeriesToolBar3DFloatableWindow(boolean isFullList) {
	
		// isFullList is not read, so both public entry points return these 15 items.
		// THREED_SET_KEY_IMAGE is already part of the fixed list here.
		List<ToolBarButtonItem> aToolBarButtonItems = new ArrayList<ToolBarButtonItem>();
		// Index 0.
		aToolBarButtonItems.add(new ToolBarButtonItem("ASERIES_DICOM_OVERLAY_TOGGLE", "seriesToolBarItems"));	
		aToolBarButtonItems.add(new ToolBarButtonItem("THREED_RESET_ORIGINAL_2D_DATASET", "threedToolBarItems"));	
		aToolBarButtonItems.add(new ToolBarButtonItem("THREED_SHOW_MIP", "threedToolBarItems"));	
		aToolBarButtonItems.add(new ToolBarButtonItem("THREED_SPINNING_MIP_TOGGLE", "threedToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("THREED_CHANGE_RENDER_TYPE_CVR", "threedToolBarItems"));	
		aToolBarButtonItems.add(new ToolBarButtonItem("THREED_SHOW_ANNOTATIONS", "threedToolBarItems"));	
		// Index 6.
		aToolBarButtonItems.add(new ToolBarButtonItem("THREED_SET_KEY_IMAGE", "threedToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("THREED_MPR_SLAB_TOGGLE", "threedToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("THREED_ADJUST_MPR_SLAB_THICKNESS_2", "threedToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("THREED_ADJUST_MPR_SLAB_THICKNESS_1", "threedToolBarItems"));	
		aToolBarButtonItems.add(new ToolBarButtonItem("THREED_AXIAL_ORIENTATION", "threedToolBarItems"));	
		aToolBarButtonItems.add(new ToolBarButtonItem("THREED_SAGITTAL_ORIENTATION", "threedToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("THREED_CORONAL_ORIENTATION", "threedToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("THREED_RESET_BUTTON", "threedToolBarItems"));	
		// Index 14, the last item.
		aToolBarButtonItems.add(new ToolBarButtonItem("THREED_DISPLAY_FLOATING_MULTI_MPR_WINDOW", "threedToolBarItems"));	

		ToolBarDescItem[] aToolBarDescItems = {
				new ToolBarDescItem("StudyIcon", true),
				new ToolBarDescItem("SeriesNumber", true),
				new ToolBarDescItem("SeriesDescription", true),
				new ToolBarDescItem("SeriesDate", false),
				new ToolBarDescItem("SeriesTime", true),
				new ToolBarDescItem("CurrentWindowLevel", true),
				new ToolBarDescItem("CurrentZoom", true)
		};
		ToolBarButton aToolBarButton = new ToolBarButton(aToolBarButtonItems, aToolBarDescItems, "not_applicable", "not_applicable", "SansSerif", 0, 0, "SansSerif", 0, 0);
		return aToolBarButton;	
	}

	/**
	 * Get seriesToolBar.3DFusionWindow fixed list or full list
	 * @param isFullList
	 * @return
	 */
	private static ToolBarButton getDefaultSeriesToolBar3DFusionWindow(boolean isFullList) {
	
		// isFullList is not read, so both public entry points return these 12 items.
		// THREED_FUSION_REGISTRATION_TOGGLE comes first.
		List<ToolBarButtonItem> aToolBarButtonItems = new ArrayList<ToolBarButtonItem>();
		// Index 0.
		aToolBarButtonItems.add(new ToolBarButtonItem("THREED_FUSION_REGISTRATION_TOGGLE", "threedToolBarItems"));	
		aToolBarButtonItems.add(new ToolBarButtonItem("ASERIES_DICOM_OVERLAY_TOGGLE", "seriesToolBarItems"));	
		aToolBarButtonItems.add(new ToolBarButtonItem("THREED_RESET_ORIGINAL_2D_DATASET", "threedToolBarItems"));	
		aToolBarButtonItems.add(new ToolBarButtonItem("THREED_SHOW_ANNOTATIONS", "threedToolBarItems"));	
		aToolBarButtonItems.add(new ToolBarButtonItem("THREED_SET_KEY_IMAGE", "threedToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("THREED_AXIAL_ORIENTATION", "threedToolBarItems"));	
		aToolBarButtonItems.add(new ToolBarButtonItem("THREED_SAGITTAL_ORIENTATION", "threedToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("THREED_CORONAL_ORIENTATION", "threedToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("THREED_COLOUR_MAP_TOOL", "threedToolBarItems"));	
		aToolBarButtonItems.add(new ToolBarButtonItem("THREED_DISPLAY_FLOATING_MULTI_MPR_WINDOW", "threedToolBarItems"));
		aToolBarButtonItems.add(new ToolBarButtonItem("THREED_RESET_BUTTON", "threedToolBarItems"));	
		// Index 11, the last item.
		aToolBarButtonItems.add(new ToolBarButtonItem("ASERIES_CLEAR_SERIES_WINDOW", "seriesToolBarItems"));	

		ToolBarDescItem[] aToolBarDescItems = {
				new ToolBarDescItem("StudyIcon", true),
				new ToolBarDescItem("SeriesNumber", true),
				new ToolBarDescItem("SeriesDescription", true),
				new ToolBarDescItem("SeriesDate", false),
				new ToolBarDescItem("SeriesTime", true),
				new ToolBarDescItem("CurrentWindowLevel", true),
				new ToolBarDescItem("CurrentZoom", true)
		};
		ToolBarButton aToolBarButton = new ToolBarButton(aToolBarButtonItems, aToolBarDescItems, "not_applicable", "not_applicable", "SansSerif", 0, 0, "SansSerif", 0, 0);
		return aToolBarButton;	
	}
	
	/**
	 * Get imageToolBar.BreastLandMarkWindow fixed list
	 * @param isFullList (not applied to this )
	 * @return
	 */
	private static ToolBarButton getDefaultImageToolBarBreastLandMarkWindow(boolean isFullList) {
		
		// This list ends up with a single element.
		List<ToolBarButtonItem> aToolBarButtonItems = new ArrayList<ToolBarButtonItem>();
		// Single-item toolbar. The group string is "image.PairedInvert", not one of the group keys
		// used at registration.
		aToolBarButtonItems.add(new ToolBarButtonItem("PAIRED_INVERT_COMMAND", "image.PairedInvert"));	

		// The third argument is "always" here. Every other builder in this class passes
		// "not_applicable".
		ToolBarButton aToolBarButton = new ToolBarButton(aToolBarButtonItems, null, "always", "not_applicable", "SansSerif", 0, 0, "SansSerif", 0, 0);
		// Each call builds a new ToolBarButton.
		return aToolBarButton;
	}
	
	/**
	 * Get corresponding toolbar by key.
	 * @param key - toolbar identifier
	 * @param isFullList - true for full list, default (fixed) list otherwise
	 * @return
	 */
	private static ToolBarButton getToolBarButton( String key, boolean isFullList) {
		// Dispatch uses exact, case-sensitive matching with the literal on the left. A null key
		// therefore makes every equals() false and falls through to the warning instead of
		// throwing. Every branch builds a new ToolBarButton on each call. The title, single-MPR
		// and grouped-MPR branches do not pass isFullList on at all.
		ToolBarButton toolBar = null;
		// This branch calls the public title builder, which takes no flag. Every other branch
		// calls a private builder.
		if("appTitleToolBarItems".equals(key)) {
			toolBar = getDefaultAppTitleToolBar();
		}else if("appToolBar2DWindow".equals(key)) {
			// The 2D app window builder also reads both ViewerCommand flags at call time.
			toolBar = getAppToolBar2DWindow(isFullList);
		}else if("appToolBar3DWindow".equals(key)) {
			toolBar = getDefaultAppToolBar3DWindow(isFullList);
		}else if("appToolBarThumbnailWindow".equals(key)) {
			toolBar = getDefaultAppToolBarThumbnailsWindow(isFullList);
		}else if("appToolBarQCWindow".equals(key)) {
			toolBar = getDefaultAppToolBarQCWindow(isFullList);
		}else if("studyToolBar2DWindow".equals(key)) {
			toolBar = getDefaultStudyToolBar2DWindow(isFullList);
		}else if("seriesToolBar2DWindow".equals(key)) {
			toolBar = getDefaultSeriesToolBar2DWindow(isFullList);
		}else if("seriesToolBarKeyImageWindow".equals(key)) {
			toolBar = getDefaultSeriesKeyImageWindow(isFullList);
		}else if("seriesToolBar3DSingleMPRWindow".equals(key)) {
			toolBar = getDefaultSeriesToolBar3DSingleMPRWindow();
		}else if("seriesToolBar3DGroupedMPRWindow".equals(key)) {
			toolBar = getDefaultSeriesToolBar3DGroupedMPRWindow();
		}else if("seriesToolBar3DSingleMIPWindow".equals(key)) {
			toolBar = getDefaultSeriesToolBar3DSingleMIPWindow(isFullList);
		}else if("seriesToolBar3DGroupedMIPWindow".equals(key)) {
			toolBar = getDefaultSeriesToolBar3DGroupedMIPWindow(isFullList);
		}else if("seriesToolBar3DFloatableWindow".equals(key)) {
			toolBar = getDefaultSeriesToolBar3DFloatableWindow(isFullList);
		}else if("seriesToolBar3DFusionWindow".equals(key)) {
			toolBar = getDefaultSeriesToolBar3DFusionWindow(isFullList);
		}else if("imageToolBarBreastLandMarkWindow".equals(key)) {
			// The breast landmark builder receives the flag but builds the same single item either
			// way.
			toolBar = getDefaultImageToolBarBreastLandMarkWindow(isFullList);
		}else {
			// Through string concatenation a null key prints as "null". The method then returns
			// null, because toolBar still holds its initial value.
			itsLogger.warn("Unknown Toolbar preference key: " + key);
		}
		// Null comes back only when no branch matched. Each branch that matches assigns a newly
		// built ToolBarButton.
		return toolBar;
	}
	
	/**
	 * Get corresponding toolbar items by key.
	 * @param key - toolbar identifier
	 * @return
	 */
	public static ToolBar getDefaultToolBar(String key){
		// The accepted keys are the same group strings that end each registration in the static
		// block, except "thumbnailViewerSeriesLayoutToolBarItems". That group's default is
		// reachable only through getDefaultThumbnailViewerSeriesLayoutToolBar.
		// "generalToolBarItems" yields an empty ToolBar, not null. An unknown or null key yields
		// null after a warning.
		ToolBar toolBar = null;
		// Each branch calls a public builder, so the same result is also available directly.
		if("appToolBarItems".equals(key)) {
			toolBar = getDefaultAppToolBarItems();
		}
		else if("appMouseModeToolBarItems".equals(key)) {
			toolBar = getDefaultAppMouseModeToolBarItems();
		}
		else if("threedToolBarItems".equals(key)) {
			toolBar = getDefaultThreeDToolBarItems();
		}
		else if("studyToolBarItems".equals(key)) {
			toolBar = getDefaultStudyToolBarItems();
		}
		else if("seriesToolBarItems".equals(key)) {
			toolBar = getDefaultSeriesToolBarItems();
		}else if("generalToolBarItems".equals(key)){
			// The only branch whose result has no items.
			toolBar = getDefaultGeneralToolBarItems();
		}else {
			itsLogger.warn("Unknown Toolbar preference key: " + key);
		}
		// Null comes back only when no branch matched.
		return toolBar;
	}
	

	/**
	 * Get appTitle.toolbar fixed list.
	 * @return <code>ToolBarButton</code>
	 */
	public static ToolBarButton getDefaultAppTitleToolBar() {

		// 20 entries in total: 11 fields and 9 "GAP" separators. A GAP follows every field from
		// PatientName through Modality. There is none between StudyIcon and PatientName and none
		// after StudyDescription, so removing a field means removing its neighbouring GAP too.
		ToolBarDescItem[] toolBarDescItems = {
				new ToolBarDescItem("StudyIcon", true),
				new ToolBarDescItem("PatientName", true),
				new ToolBarDescItem("GAP", true),
				new ToolBarDescItem("PatientBirthdate", true),
				new ToolBarDescItem("GAP", true),
				new ToolBarDescItem("PatientSex", true),
				new ToolBarDescItem("GAP", true),
				new ToolBarDescItem("IPID", true),
				new ToolBarDescItem("GAP", true),
				new ToolBarDescItem("PatientMRN", true),
				new ToolBarDescItem("GAP", true),
				new ToolBarDescItem("StudyDate", true),
				new ToolBarDescItem("GAP", true),
				new ToolBarDescItem("StudyTime", true),
				new ToolBarDescItem("GAP", true),
				new ToolBarDescItem("AccessionNumber", true),
				new ToolBarDescItem("GAP", true),
				new ToolBarDescItem("Modality", true),
				new ToolBarDescItem("GAP", true),
				new ToolBarDescItem("StudyDescription", true)
		};
		// Only description entries are passed. The button item list is null rather than an empty
		// list.
		ToolBarButton aToolBarButton = new ToolBarButton(null, toolBarDescItems, "not_applicable", "not_applicable", "SansSerif", 0, 0, "SansSerif", 0, 0);
		// Each call builds a new array and a new ToolBarButton. getToolBarButton reaches this
		// method for "appTitleToolBarItems" whatever the flag value.
		return aToolBarButton;
	}
	
	/**
	 * Returns a read-only view of the live registry. put or remove through the view throws
	 * UnsupportedOperationException. The ToolBarActionItem values are still the shared instances,
	 * so their own state is not protected. Iteration follows HashMap order, not display order.
	 */
	public static Map<String, ToolBarActionItem> getToolBarActionItem() {
		// A new wrapper is returned on each call. It is backed by the map, so it reads the same
		// entries.
		return Collections.unmodifiableMap(itsAppToolBarItems);
	}
	
	/**
	 * Looks up the exact, case-sensitive command code. Returns null for any code that is not
	 * registered, including APP_AUTO_REGISTRATION when the flag was false at class load.
	 */
	public static ToolBarActionItem getToolBarActionItem(String theCommanCode){
		// No null key is ever stored, so a null code returns null just like an unknown one.
		return itsAppToolBarItems.get(theCommanCode);
	}
}
