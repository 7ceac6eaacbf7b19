/*
 * Builds one shared map from viewer command code to display name. It holds every registered viewer
 * command except those whose code is on a fixed exclusion list and those whose command is null or
 * has an empty name. The private constructor loads the exclusion list before filtering
 * ViewerCommand.getViewerCommands() against it. getSupportedMacroViewerCommands applies the same
 * filter to macro commands but returns a fresh map on each call. The add, update and remove
 * methods change the shared map in place, so anyone holding the map from
 * getSupportedViewerCommands sees their effects.
 */
package com.zennerel.viewer.synth.ui;

import com.torvodor.util.StringUtils;
import com.torvodor.viewer.command.ViewerCommand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * SupportedCommands is used to get only those viewerCommands which can be executed on 
 * current Release Viewer..
 * This class filters the unsupported commands out of the viewer commands.
 */
public class SupportedCommands  {

	/**
	 * This is the List of Unsupported action names
	 */
	private List <String> itsUnSupportedActionList = new ArrayList<String>();

	/**
	 * This is the List of supported viewer commands
	 */
	private Map<String, String> itsSupportedViewerCommands;

	/**
	 * This is the instance of SupportedCommands
	 */
	private static SupportedCommands itsSupportedCommands = new SupportedCommands();
	

	/**
	 * Runs once, when the static instance is created, so the supported map reflects only the
	 * viewer commands registered at that moment; later changes come only through the mutator
	 * methods below.
	 */
	private SupportedCommands()
	{
		// The map must exist before filtering starts, because the loop below puts entries into it
		// directly.
		itsSupportedViewerCommands = new HashMap<String, String>();
		// The exclusion list has to be filled before the loop. If this call came after it, every
		// contains check would see an empty list and nothing would be excluded.
		loadUnsupportedViewerCommands();
		HashMap<String, ViewerCommand> aViewerCommandList = ViewerCommand.getViewerCommands();
		// Iteration order of the source HashMap is undefined, but order does not matter because
		// the result is another map keyed by code.
		Iterator<Map.Entry<String, ViewerCommand>> aViewerCommandsSet = aViewerCommandList.entrySet().iterator();
		while(aViewerCommandsSet.hasNext()) 
		{
			Map.Entry<String, ViewerCommand> entry = aViewerCommandsSet.next();
			ViewerCommand aViewerCommand = entry.getValue();
			// contains scans the list in order, so each lookup is linear in the list size. For
			// example, a code such as IMAGE_PAN is on the list and is skipped even when its
			// command has a valid name.
			if(!(itsUnSupportedActionList.contains(entry.getKey())))
			{
				// Drops entries whose value is null or whose name is null or empty, so right after
				// construction no value in the map is null or empty.
				if( (aViewerCommand != null) && !StringUtils.isNullOrEmpty(aViewerCommand.getCommandName()) )
				{
					// Keys are command codes and values are display names; a later duplicate key
					// would overwrite, but source keys are already unique because they come from a
					// map.
					itsSupportedViewerCommands.put(entry.getKey(), aViewerCommand.getCommandName());
				}
				
			}
		}
	}
	
	/**
	 * This function return the Supported viewer macro commands.
	 * @param isShowAllMacros
	 * Flag to identify if macros related to all patients needs to be shown or not.
	 * @return
	 * Supported macro commands if present.
	 */
	public Map<String, String> getSupportedMacroViewerCommands(boolean isShowAllMacros)
	{
		// A new map is built per call, so changes a caller makes to the result never reach the
		// shared supported map.
		Map<String, String> aSupportedMacroViewerCommands = new HashMap<String, String>();
		HashMap<String, ViewerCommand> aViewerCommandList = new HashMap<String, ViewerCommand>();
		// The flag is passed straight through to choose which macro commands are returned; the
		// filtering below is the same for either value.
		aViewerCommandList.putAll(ViewerCommand.getMacroViewerCommands(isShowAllMacros));
		Iterator<Map.Entry<String, ViewerCommand>> aViewerCommandsSet = aViewerCommandList.entrySet().iterator();
		while(aViewerCommandsSet.hasNext()) 
		{
			Map.Entry<String, ViewerCommand> entry = aViewerCommandsSet.next();
			ViewerCommand aViewerCommand = entry.getValue();
			// Uses the same exclusion list and the same null and empty-name checks as the
			// constructor, so a macro whose code is on the list is left out just like a built-in
			// command.
			if(!(itsUnSupportedActionList.contains(entry.getKey())))
			{
				if( (aViewerCommand != null) && !StringUtils.isNullOrEmpty(aViewerCommand.getCommandName()) )
				{
					aSupportedMacroViewerCommands.put(entry.getKey(), aViewerCommand.getCommandName());
				}
			}
		}
		// Returns an empty map, not null, when no macro passes the filter.
		return aSupportedMacroViewerCommands;
	}
	
	/**
	 * This is used for providing the instance of SupportedCommands
	 */
	 public static SupportedCommands getInstance()
	 {
		 // Returns the instance created eagerly at class load, so every caller gets the same
		 // object and the same underlying map.
		 return itsSupportedCommands;
	 }
	 
	/**
	 * This method is to load all the Unsupported viewer commands
	 */
	private void loadUnsupportedViewerCommands()
	{
		// These codes are matched against the keys of the viewer and macro command maps; a code
		// that matches no key has no effect. Adding the same code twice, as happens further down,
		// does not change the contains result. The list is consulted only during construction and
		// in getSupportedMacroViewerCommands, never by addNewCommand.
		itsUnSupportedActionList.add("ANNOTATION_EDIT_FORWARDER");
		itsUnSupportedActionList.add("ANNOTATION_DELETE_SELECTED_FORWARDER");
		itsUnSupportedActionList.add("APP_STUDY_WINDOW_LAYOUT_MENU");
		itsUnSupportedActionList.add("IMAGE_ZOOM_MENU");
		itsUnSupportedActionList.add("MOUSE_MODE_INVERT");
		itsUnSupportedActionList.add("ASERIES_3D_MENU");			
		itsUnSupportedActionList.add("ASERIES_SET_MOUSE_MODE");
		itsUnSupportedActionList.add("ASERIES_SET_CYCLE_MOUSE_MODE");	
		itsUnSupportedActionList.add("ASERIES_CONFIGURE_CYCLE_MOUSE_MODE");
		itsUnSupportedActionList.add("IMAGE_HORIZONTAL_PLUMB_LINE_TOOL");
		itsUnSupportedActionList.add("IMAGE_VERTICAL_PLUMB_LINE_TOOL");
		itsUnSupportedActionList.add("IMAGE_THREE_IN_ONE_TOOL");
		itsUnSupportedActionList.add("IMAGE_TRANSICIAL_TOOL");
		itsUnSupportedActionList.add("IMAGE_JOINT_LINE_TOOL");
		itsUnSupportedActionList.add("IMAGE_WINDOW_LEVEL");
		itsUnSupportedActionList.add("IMAGE_PAN_ZOOM_COMBO");
		itsUnSupportedActionList.add("IMAGE_TEXT_ANNOTATION_TOOL");
		itsUnSupportedActionList.add("IMAGE_ARROW_ANNOTATION_TOOL");
		itsUnSupportedActionList.add("IMAGE_CALIBRATION_TOOL");
		itsUnSupportedActionList.add("IMAGE_COBB_ANGLE_MEASUREMENT");
		itsUnSupportedActionList.add("IMAGE_MAGNIFY_GLASS_TOOL");
		itsUnSupportedActionList.add("IMAGE_BINOCULAR_TOOL");
		itsUnSupportedActionList.add("IMAGE_HOTLIGHT_TOOL");
		itsUnSupportedActionList.add("IMAGE_LINE_MEASUREMENT");
		itsUnSupportedActionList.add("IMAGE_DUAL_LINK_MAGNIFY_GLASS_TOOL");
		itsUnSupportedActionList.add("IMAGE_SPINE_LABEL_TOOL");
		itsUnSupportedActionList.add("IMAGE_NULL_IMAGE_COMMAND");
		itsUnSupportedActionList.add("IMAGE_PROBE_MEASUREMENT");
		itsUnSupportedActionList.add("IMAGE_ROI_MEASUREMENT");
		itsUnSupportedActionList.add("IMAGE_CIRCLE_MEASUREMENT");
		itsUnSupportedActionList.add("IMAGE_CIRCLE_TOOL");
		itsUnSupportedActionList.add("IMAGE_ROI_WINDOWLEVEL_TOOL");
		itsUnSupportedActionList.add("IMAGE_THREED_CURSOR");
		itsUnSupportedActionList.add("IMAGE_ANGLE_MEASUREMENT");
		itsUnSupportedActionList.add("IMAGE_ANNOTATION_EDIT");
		itsUnSupportedActionList.add("IMAGE_PAN");
		itsUnSupportedActionList.add("IMAGE_PAN_RIGHT_3");
		itsUnSupportedActionList.add("IMAGE_PAN_UP_3");
		itsUnSupportedActionList.add("IMAGE_PAN_DOWN_3");
		itsUnSupportedActionList.add("IMAGE_CLIPBOARD_HANDLER");
		itsUnSupportedActionList.add("IMAGE_ZOOM_4");
		itsUnSupportedActionList.add("IMAGE_ZOOM_MINUS_4");		
		itsUnSupportedActionList.add("THREED_LINE_MEASUREMENT");
		itsUnSupportedActionList.add("THREED_ANGLE_MEASUREMENT");	
		itsUnSupportedActionList.add("IMAGE_MASK_TOOL");
		itsUnSupportedActionList.add("IMAGE_FREE_TEXT_ANNOTATION_TOOL");
		itsUnSupportedActionList.add("STUDY_USE_HANGING_PROTOCOL");
		itsUnSupportedActionList.add("SET_MOUSE_MODE_INVERT");
		itsUnSupportedActionList.add("IMAGE_ANNOTATION_DELETE_SELECTED");
		itsUnSupportedActionList.add("STUDY_DELETE_PRESENTATION_MENU");
		itsUnSupportedActionList.add("ASERIES_SET_MOUSE_MODE_HORIZONTAL_PLUMBLINETOOL");
		itsUnSupportedActionList.add("SWITCH_MAIN_BROWSER_TO_LOCAL_STUDY");
		itsUnSupportedActionList.add("SWITCH_MAIN_BROWSER_TO_PATIENT_RECORD");
		itsUnSupportedActionList.add("SWITCH_MAIN_BROWSER_TO_QUERY_SEARCH");
		itsUnSupportedActionList.add("SWITCH_MAIN_BROWSER_TO_REAL_TIME_WORKLIST");
		itsUnSupportedActionList.add("SWITCH_MAIN_BROWSER_TO_RECENTLY_VIEWED");
		itsUnSupportedActionList.add("SWITCH_MAIN_BROWSER_TO_TEACHING_WORKLIST");
		itsUnSupportedActionList.add("OPEN_NEW_LOCAL_STUDY_BROWSER");
		itsUnSupportedActionList.add("OPEN_NEW_QUERY_SEARCH_BROWSER");
		itsUnSupportedActionList.add("OPEN_NEW_REAL_TIME_WORKLIST_BROWSER");
		itsUnSupportedActionList.add("OPEN_NEW_RECENTLY_VIEWED_BROWSER");
		itsUnSupportedActionList.add("OPEN_NEW_TEACHING_WORKLIST_BROWSER");
		itsUnSupportedActionList.add("OPEN_MANAGEMENT_PAGES");
		itsUnSupportedActionList.add("STUDY_STRUCTURED_REPORTS");
		itsUnSupportedActionList.add("APP_SHOW_STATDX");
		itsUnSupportedActionList.add("THREED_TOGGLE_SLAB_MODE");
		itsUnSupportedActionList.add("THREED_SHOOT_RAY");
		itsUnSupportedActionList.add("STUDY_SAVE_PRESENTATION");
		itsUnSupportedActionList.add("STUDY_SAVE_HANGING_PROTOCOL");
		itsUnSupportedActionList.add("APP_RECENT_STUDIES_VIEW");
		itsUnSupportedActionList.add("STUDY_PRESENTATION_STATES");
		itsUnSupportedActionList.add("APP_OPEN_STUDY_DIALOG");
		itsUnSupportedActionList.add("THREED_DISPLAY_IN_PLACE_MPR_FUSION_WINDOW");				
		itsUnSupportedActionList.add("STUDY_MANAGE_HANGING_PROTOCOL");
		itsUnSupportedActionList.add("STUDY_LOAD_PRESENTATION_MENU");
		itsUnSupportedActionList.add("KEYIMAGE_FORCE_SAVE_ANNOTATIONS");
		itsUnSupportedActionList.add("KEYIMAGE_DELETE_ALL_KEY_IMAGES");
		itsUnSupportedActionList.add("PRESET_MENU_BONE");
		itsUnSupportedActionList.add("PRESET_MENU_BONE_ENDOSC_FLY");
		itsUnSupportedActionList.add("PRESET_MENU_BONE_MSCL");
		itsUnSupportedActionList.add("PRESET_MENU_BONE_SCN");
		itsUnSupportedActionList.add("PRESET_MENU_BONE_TRSCN");
		itsUnSupportedActionList.add("PRESET_MENU_BONE_THICK_FMIP");
		itsUnSupportedActionList.add("PRESET_MENU_FACE");
		itsUnSupportedActionList.add("PRESET_MENU_HEAD_NECK_FLY_END");
		itsUnSupportedActionList.add("PRESET_MENU_HEART_FLY");
		itsUnSupportedActionList.add("PRESET_MENU_PET_START");
		itsUnSupportedActionList.add("THREED_ANNOTATION_EDIT");		
		itsUnSupportedActionList.add("THREED_POINTER_TEXT_ANNOTATION");
		itsUnSupportedActionList.add("THREED_COBB_ANGLE_MEASUREMENT");
		itsUnSupportedActionList.add("THREED_DOUBLE_CLICK_ACTION");	
		itsUnSupportedActionList.add("THREED_PROBE_MEASUREMENT");
		itsUnSupportedActionList.add("THREED_ROI_MEASUREMENT");
		itsUnSupportedActionList.add("THREED_TEXT_ANNOTATION");
		itsUnSupportedActionList.add("SERIES_CINE_MOUSE_CONTROL");
		itsUnSupportedActionList.add("THREED_FUSION_BLENDING");
		itsUnSupportedActionList.add("THREED_ROTATE_AXIS");
		itsUnSupportedActionList.add("THREED_ROTATE_ORBIT");		
		itsUnSupportedActionList.add("IMAGE_SINGLE_IMAGE_TOGGLE");
		itsUnSupportedActionList.add("IMAGE_SINGLE_IMAGE_TOGGLE");		
		itsUnSupportedActionList.add("THREED_SLAB_MANIPULATION_TOOL");
		itsUnSupportedActionList.add("THREED_BASE_WINDOW_LEVEL");
		itsUnSupportedActionList.add("THREED_OVERLAY_WINDOW_LEVEL");
		itsUnSupportedActionList.add("SERIES_FUSE_WITH_MENU");		
		itsUnSupportedActionList.add("SERIES_PICK_MENU");		
		itsUnSupportedActionList.add("CUTLINES");
		itsUnSupportedActionList.add("THREED_CHANGE_RENDER_TYPE");
		itsUnSupportedActionList.add("THREED_PRESET_MENU");
		itsUnSupportedActionList.add("THREED_COLOUR_MAP_MENU");
		itsUnSupportedActionList.add("IMAGE_ORIENTATION_MENU");
		itsUnSupportedActionList.add("STUDY_COMPARISON_STUDY_MENU");
		itsUnSupportedActionList.add("STUDY_SLICE_POSITION_INDICATOR_TOGGLE");
		itsUnSupportedActionList.add("SERIES_SORT_MENU");
		itsUnSupportedActionList.add("STUDY_SPINE_LABEL_OPTIONS_MENU");		
		itsUnSupportedActionList.add("IMAGE_SPINE_LABEL_PREFERENCES_MENU");
		itsUnSupportedActionList.add("STUDY_LOAD_HANGING_PROTOCOL");
		itsUnSupportedActionList.add("IMAGE_WINDOW_LEVEL_MENU");
		itsUnSupportedActionList.add("THREED_WINDOW_LEVEL");
		itsUnSupportedActionList.add("ASERIESRIGHT_CLICK_MENU");
		itsUnSupportedActionList.add("IMAGE_DISPLAY_CAD_MARKINGS");
	}	
	
	/**
	 * This method will be called to get supported command list 
	 */
	public Map<String, String> getSupportedViewerCommands()
	{
		// Returns the live field rather than a copy, so callers that modify the returned map
		// change the shared state seen by isSupportedViewerCommand and every other caller.
		return itsSupportedViewerCommands;
	}
	
	/**
	 * This method will return true if provided String is present of supported command list 
	 * @param theCommandCode
	 */
	public boolean isSupportedViewerCommand(String theCommandCode)
	{
		// Looks up by command code, not by display name; a code removed through
		// removeSupportedCommand reports false from then on.
		return itsSupportedViewerCommands.containsKey(theCommandCode);
	}
	
	/**
	 * This method stores the new recorded command into the supported commands list.
	 * @param  String theCommandCode 
	 * 			CommandCode of the new command.
	 * @param  String theCommandName 
	 * 			String parameter containing the name of the new command.
	 */
	public void addNewCommand(String theCommandCode, String theCommandName){
		// Skips both the exclusion list and the empty-name check, so any code can be added this
		// way, including one on the exclusion list. An existing code has its name replaced.
		itsSupportedViewerCommands.put(theCommandCode,theCommandName);
	}
	
	/**
	 * This method updates the macro command.
	 * @param  String theOldMacroCode 
	 * 			Old macro code of the command.
	 * @param  String theNewMacroCode 
	 * 			New macro code of the command.
	 * @param  String theCommandName 					
	 * 			Name of the macro command.
	 */
	public void updateCommand(String theOldMacroCode, String theNewMacroCode, String theCommandName){
		// Removes first, then puts, so if the old and new codes are equal the entry survives with
		// the new name. If the old code is absent, the removal does nothing and the new entry is
		// still added.
		itsSupportedViewerCommands.remove(theOldMacroCode);
		// If the new code already belongs to another command, that command's name is overwritten,
		// and the map ends up with one entry fewer than before.
		itsSupportedViewerCommands.put(theNewMacroCode, theCommandName);		
	}
	
	/**
	 * This method is used to remove the command for the passed in parameter from the supported command list.
	 * @param theMacroCode
	 * Command Code of macro command to be removed.
	 */
	public void removeSupportedCommand(String theMacroCode){
		// Removing a code that is absent does nothing. Any code can be removed this way, not only
		// macros, and the macro-only wording in the name is not enforced.
		itsSupportedViewerCommands.remove(theMacroCode);
        }
}
