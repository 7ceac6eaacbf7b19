/*
 * Builds the single-column Swing table model behind a list of actions a user can pick, mapping
 * each action key to a display name. At construction it gathers the viewer commands not on a fixed
 * exclusion list, then the custom OS and drop commands and macros from MacroManager, into a full
 * map. It then copies that full map into a second map sorted by display name, which backs the
 * rows. The comparator of the sorted map reads display names from the full map, so a key must
 * enter the full map before the sorted map and leave the sorted map before the full map. Searching
 * refills the sorted map with a filtered subset of the full map, reloading restores every entry,
 * and each change fires a table-data event.
 */
package com.torvodor.viewer.synth.ui.macro;

import com.torvodor.util.StringUtils;
import com.torvodor.viewer.command.ViewerCommand;
import com.zennerel.pacs.services.MacroCustomCommand;
import com.zennerel.pacs.services.MacroDto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.table.AbstractTableModel;

import org.apache.log4j.Logger;

/**
 * AvailableActionsTableModel contains all the actions available 
 * within this viewer application: the viewer commands, the custom OS and drop
 * commands and the macros. The Available Actions panel is filled
 * with the help of this Table Model. 
 * Unsupported viewer commands are left out of the maps.
 * 
 */
public class AvailableActionsTableModel extends AbstractTableModel {
	private static final int COLUMN_COUNT = 1;
	/**
	 * Keys shown as rows, ordered by display name through ValueComparator; after a search this is
	 * a subset of itsAllActionMap, and row n is the n-th key in this order.
	 */
	private Map<String, String> itsAvailableActionMap;
	/**
	 * Every known action key mapped to its display name; ValueComparator also looks display names
	 * up in this map, so both maps share this state.
	 */
	private Map<String, String> itsAllActionMap;
	/**
	 * Codes reported by isUnSupportedCommentAction; filled once in initData and not changed by any
	 * method here.
	 */
	private HashSet<String> aUnSupportedCommentActionSet;
	private static final long serialVersionUID = 1L;
    private static String TITLE = " Available Actions ";
    private static Logger itsLogger = Logger.getLogger(AvailableActionsTableModel.class);

    /**
     * Default Constructor
     */
    public AvailableActionsTableModel() {
        // The maps are built only here; later changes come through the add, remove, search and
        // reload methods.
        initData();
    }

    /**
     * This Method is responsible to initialize the data by Iterating the Viewer Commands and 
     * adding them to the Available Actions Table Model, skipping the unsupported actions,
     * and then adding the macros and the custom OS commands. 
     */
    private void initData() {
        try{
        	// Viewer command keys on this list are kept out of itsAllActionMap; matching is by
        	// exact key string.
        	ArrayList<String> anUnSupportedActionList=new ArrayList<String>();
        	anUnSupportedActionList.add("IMAGE_ANGLE_MEASUREMENT");
        	anUnSupportedActionList.add("IMAGE_ANNOTATION_EDIT");
        	anUnSupportedActionList.add("ANNOTATION_EDIT_FORWARDER");
        	anUnSupportedActionList.add("ANNOTATION_DELETE_SELECTED_FORWARDER");
        	anUnSupportedActionList.add("ASERIES_SET_MOUSE_MODE");
        	anUnSupportedActionList.add("ASERIES_SET_CYCLE_MOUSE_MODE");
        	anUnSupportedActionList.add("ASERIES_CONFIGURE_CYCLE_MOUSE_MODE");
        	anUnSupportedActionList.add("APP_STUDY_WINDOW_LAYOUT_MENU");
        	anUnSupportedActionList.add("IMAGE_THREE_IN_ONE_TOOL");
        	anUnSupportedActionList.add("IMAGE_TRANSICIAL_TOOL");
        	anUnSupportedActionList.add("IMAGE_JOINT_LINE_TOOL");
        	anUnSupportedActionList.add("ASERIES_WINDOW_LEVEL");
        	anUnSupportedActionList.add("IMAGE_PAN");
        	anUnSupportedActionList.add("IMAGE_PAN_RIGHT_3");
        	anUnSupportedActionList.add("IMAGE_PAN_UP_3");
        	anUnSupportedActionList.add("IMAGE_PAN_DOWN_3");
        	anUnSupportedActionList.add("IMAGE_WINDOW_LEVEL");
        	anUnSupportedActionList.add("IMAGE_HORIZONTAL_PLUMB_LINE_TOOL");
        	anUnSupportedActionList.add("IMAGE_VERTICAL_PLUMB_LINE_TOOL");
        	anUnSupportedActionList.add("IMAGE_CLIPBOARD_HANDLER");
        	anUnSupportedActionList.add("MOUSE_MODE_INVERT");
        	anUnSupportedActionList.add("IMAGE_PAN_ZOOM_COMBO");
        	anUnSupportedActionList.add("IMAGE_TEXT_ANNOTATION_TOOL");
        	anUnSupportedActionList.add("IMAGE_ARROW_ANNOTATION_TOOL");
        	anUnSupportedActionList.add("IMAGE_CALIBRATION_TOOL");
        	anUnSupportedActionList.add("IMAGE_COBB_ANGLE_MEASUREMENT");
        	anUnSupportedActionList.add("IMAGE_MAGNIFY_GLASS_TOOL");
        	anUnSupportedActionList.add("IMAGE_BINOCULAR_TOOL");
        	anUnSupportedActionList.add("IMAGE_HOTLIGHT_TOOL");
        	anUnSupportedActionList.add("IMAGE_LINE_MEASUREMENT");
        	anUnSupportedActionList.add("PAIRED_INVERT_COMMAND");
        	anUnSupportedActionList.add("IMAGE_DUAL_LINK_MAGNIFY_GLASS_TOOL");
        	anUnSupportedActionList.add("IMAGE_SPINE_LABEL_TOOL");
        	anUnSupportedActionList.add("IMAGE_NULL_IMAGE_COMMAND");
        	anUnSupportedActionList.add("IMAGE_PROBE_MEASUREMENT");
        	anUnSupportedActionList.add("IMAGE_ROI_MEASUREMENT");
        	anUnSupportedActionList.add("IMAGE_CIRCLE_MEASUREMENT");
        	anUnSupportedActionList.add("IMAGE_CIRCLE_TOOL");
        	anUnSupportedActionList.add("IMAGE_ROI_WINDOWLEVEL_TOOL");
        	anUnSupportedActionList.add("IMAGE_ZOOM_4");
        	anUnSupportedActionList.add("IMAGE_ZOOM_MINUS_4");
        	anUnSupportedActionList.add("IMAGE_THREED_CURSOR");
        	anUnSupportedActionList.add("IMAGE_ZOOM");
        	anUnSupportedActionList.add("THREED_LINE_MEASUREMENT");
        	anUnSupportedActionList.add("THREED_ANGLE_MEASUREMENT");
        	anUnSupportedActionList.add("IMAGE_ZOOM_MENU");
        	anUnSupportedActionList.add("THREED_CHANGE_RENDER_TYPE_MIP");
        	anUnSupportedActionList.add("ASERIES_PAGE");
        	anUnSupportedActionList.add("IMAGE_SET_KEY_IMAGE");
        	anUnSupportedActionList.add("THREED_SET_KEY_IMAGE");
        	anUnSupportedActionList.add("IMAGE_DISPLAY_CAD_MARKINGS");
        	anUnSupportedActionList.add("ASERIES_3D_MENU");
        	anUnSupportedActionList.add("THREED_ANNOTATION_EDIT");
        	anUnSupportedActionList.add("THREED_POINTER_TEXT_ANNOTATION");
        	anUnSupportedActionList.add("THREED_COBB_ANGLE_MEASUREMENT");
        	anUnSupportedActionList.add("THREED_DOUBLE_CLICK_ACTION");
        	anUnSupportedActionList.add("THREED_PROBE_MEASUREMENT");
        	anUnSupportedActionList.add("THREED_ROI_MEASUREMENT");
        	anUnSupportedActionList.add("THREED_TEXT_ANNOTATION");
        	anUnSupportedActionList.add("THREED_CHANGE_RENDER_TYPE");
        	anUnSupportedActionList.add("SERIES_CINE_MOUSE_CONTROL");
        	anUnSupportedActionList.add("THREED_PRESET_MENU");
        	anUnSupportedActionList.add("THREED_COLOUR_MAP_MENU");
        	anUnSupportedActionList.add("THREED_REGION_ANALYSIS_AREA_MEASUREMENT");
        	anUnSupportedActionList.add("THREED_REGION_ANALYSIS_VOLUME_MEASUREMENT");
        	anUnSupportedActionList.add("CUTLINES");
        	anUnSupportedActionList.add("IMAGE_ANNOTATION_DELETE_SELECTED");
        	anUnSupportedActionList.add("STUDY_DELETE_PRESENTATION_MENU");
        	anUnSupportedActionList.add("THREED_BASE_WINDOW_LEVEL");
        	anUnSupportedActionList.add("THREED_OVERLAY_WINDOW_LEVEL");
        	anUnSupportedActionList.add("STUDY_STRUCTURED_REPORTS");
        	anUnSupportedActionList.add("THREED_SLAB_MANIPULATION_TOOL");
        	anUnSupportedActionList.add("IMAGE_SINGLE_IMAGE_TOGGLE");
        	anUnSupportedActionList.add("THREED_SHOOT_RAY");
        	anUnSupportedActionList.add("STUDY_SAVE_PRESENTATION");
        	anUnSupportedActionList.add("STUDY_SAVE_HANGING_PROTOCOL");
        	anUnSupportedActionList.add("THREED_ROTATE_AXIS");
        	anUnSupportedActionList.add("THREED_ROTATE_ORBIT");
        	anUnSupportedActionList.add("APP_RECENT_STUDIES_VIEW");
        	anUnSupportedActionList.add("THREED_FUSION_BLENDING");
        	anUnSupportedActionList.add("SERIES_FUSE_WITH_MENU");
        	anUnSupportedActionList.add("STUDY_LOAD_HANGING_PROTOCOL");
        	anUnSupportedActionList.add("STUDY_COMPARISON_STUDY_MENU");
        	anUnSupportedActionList.add("STUDY_LOAD_PRESENTATION_MENU");
        	anUnSupportedActionList.add("STUDY_MANAGE_HANGING_PROTOCOL");
        	anUnSupportedActionList.add("IMAGE_MASK_TOOL");
        	anUnSupportedActionList.add("THREED_DISPLAY_IN_PLACE_MPR_FUSION_WINDOW");
        	anUnSupportedActionList.add("APP_OPEN_STUDY_DIALOG");
        	anUnSupportedActionList.add("IMAGE_ORIENTATION_MENU");
        	anUnSupportedActionList.add("SERIES_PICK_MENU");
        	anUnSupportedActionList.add("STUDY_PRESENTATION_STATES");
        	anUnSupportedActionList.add("PRESET_MENU_BONE");
        	anUnSupportedActionList.add("PRESET_MENU_BONE_ENDOSC_FLY");
        	anUnSupportedActionList.add("PRESET_MENU_BONE_SCN");
        	anUnSupportedActionList.add("PRESET_MENU_BONE_THICK_FMIP");
        	anUnSupportedActionList.add("PRESET_MENU_BONE_TRSCN");
        	anUnSupportedActionList.add("PRESET_MENU_HEAD_NECK_FLY_END");
        	anUnSupportedActionList.add("PRESET_MENU_HEART_FLY");
        	anUnSupportedActionList.add("PRESET_MENU_FACE");
        	anUnSupportedActionList.add("PRESET_MENU_BONE_MSCL");
        	anUnSupportedActionList.add("PRESET_MENU_PET_START");
        	anUnSupportedActionList.add("PRESET_MENU_FACE");
        	anUnSupportedActionList.add("ASERIESRIGHT_CLICK_MENU");
        	anUnSupportedActionList.add("KEYIMAGE_DELETE_ALL_KEY_IMAGES");
        	anUnSupportedActionList.add("STUDY_SLICE_POSITION_INDICATOR_TOGGLE");
        	anUnSupportedActionList.add("SERIES_SORT_MENU");
        	anUnSupportedActionList.add("STUDY_SPINE_LABEL_OPTIONS_MENU");
        	anUnSupportedActionList.add("IMAGE_SPINE_LABEL_PREFERENCES_MENU");
        	anUnSupportedActionList.add("APP_SHOW_STATDX");
        	anUnSupportedActionList.add("IMAGE_WINDOW_LEVEL_MENU");
        	anUnSupportedActionList.add("THREED_WINDOW_LEVEL");
        	anUnSupportedActionList.add("DELETE_ANNOTATION");
        	anUnSupportedActionList.add("SERIES_AUTO_SCROLL");
        	anUnSupportedActionList.add("MAMMO_3D_2D_TOGGLE");
        	anUnSupportedActionList.add("APP_AUTO_REGISTRATION");
        	
        	// Separate from the exclusion list above: these codes are not removed from the table,
        	// they are only reported by isUnSupportedCommentAction.
        	aUnSupportedCommentActionSet= new HashSet<String>();
        	aUnSupportedCommentActionSet.add("SWITCH_MAIN_BROWSER_TO_LOCAL_STUDY");
        	aUnSupportedCommentActionSet.add("OPEN_MANAGEMENT_PAGES");
        	aUnSupportedCommentActionSet.add("OPEN_NEW_LOCAL_STUDY_BROWSER");
        	aUnSupportedCommentActionSet.add("OPEN_NEW_QUERY_SEARCH_BROWSER");
        	aUnSupportedCommentActionSet.add("OPEN_NEW_REAL_TIME_WORKLIST_BROWSER");
        	aUnSupportedCommentActionSet.add("OPEN_NEW_RECENTLY_VIEWED_BROWSER");
        	aUnSupportedCommentActionSet.add("OPEN_NEW_TEACHING_WORKLIST_BROWSER");
        	aUnSupportedCommentActionSet.add("SWITCH_MAIN_BROWSER_TO_PATIENT_RECORD");
        	aUnSupportedCommentActionSet.add("SWITCH_MAIN_BROWSER_TO_QUERY_SEARCH");
        	aUnSupportedCommentActionSet.add("SWITCH_MAIN_BROWSER_TO_REAL_TIME_WORKLIST");
        	aUnSupportedCommentActionSet.add("SWITCH_MAIN_BROWSER_TO_RECENTLY_VIEWED");
        	aUnSupportedCommentActionSet.add("SWITCH_MAIN_BROWSER_TO_TEACHING_WORKLIST");
        	
        	itsAllActionMap = new HashMap<String,String>();
        	
        	// Each viewer command key becomes an action key with getCommandName as its display
        	// name; a command whose name is null or empty is skipped as well as the excluded ones.
        	HashMap<String, ViewerCommand> aViewerCommandList = ViewerCommand.getViewerCommands();
        	Set<String> aViewerCommandSet = aViewerCommandList.keySet();
        	Iterator<String> anIterater = aViewerCommandSet.iterator();
        	while (anIterater.hasNext()) {
				String aKey = anIterater.next();
				String aValue = aViewerCommandList.get(aKey).getCommandName();
				
				if(!StringUtils.isNullOrEmpty(aValue) && !anUnSupportedActionList.contains(aKey)) {
					itsAllActionMap.put(aKey, aValue);
				}
			}
			// Runs after the viewer commands are added, so a custom or macro key equal to a viewer
			// command key replaces that entry's display name.
			addMacrosAndOsCommands();
			// keys sorted by their display names
			itsAvailableActionMap = new TreeMap<String,String>(new ValueComparator(itsAllActionMap));
			itsAvailableActionMap.putAll(itsAllActionMap);
        }catch (Exception theException) {
        	// The exception is logged and not rethrown, so construction still completes.
        	itsLogger.error("Exception while initializing the data by Iterating the Viewer Commands and adding it to Available Actions Table :" + theException.getMessage());
		}
    }

    /**
     * Add ALL the Macro and the OS Custom Commands
     */
    private void addMacrosAndOsCommands() {
    	// Types XML, JPEG or both, ignoring case, give key "DropAction: " plus the code; type
    	// OSAction gives "OSAction: " plus the code; both show as "Custom: " plus the name, and
    	// any other or empty type is skipped. For example, type "jpeg", code "C7" and name
    	// "Export" give key "DropAction: C7" shown as "Custom: Export".
    	Collection<MacroCustomCommand> anOsCommandList = MacroManager.getInstance().getOSCommandMap().values();
    	String commandType;
    	for (MacroCustomCommand command : anOsCommandList) {
    		commandType = command.getCommandType();
    		if(!StringUtils.isNullOrEmpty(commandType)) {
    			if(commandType.equalsIgnoreCase("XML") || commandType.equalsIgnoreCase("JPEG") || commandType.equalsIgnoreCase("both")) {
    				itsAllActionMap.put("DropAction: "+command.getKey().getCommandCode(), "Custom: "+command.getKey().getCommandName());
    			}else if(commandType.equalsIgnoreCase("OSAction")) {
    				itsAllActionMap.put("OSAction: "+command.getKey().getCommandCode(), "Custom: "+command.getKey().getCommandName());
    			}
    		}
		}
    	
    	// Macros use their own macro code as key, with display "Macro: " plus the name; added
    	// last, a macro whose code equals an earlier key overwrites that entry.
    	List<MacroDto> aMacroList = MacroManager.getInstance().getMacrosList();
    	for (MacroDto aMacroDto : aMacroList) {
    		itsAllActionMap.put(aMacroDto.getMacroCode(), "Macro: "+ aMacroDto.getMacroName());
		}
	}

    /**
     * This Method gets the Row Count of the Table
     *
     * @return the row count
     */
    @Override
    public int getRowCount() {
        // Counts only the entries currently shown, which may be a search result.
        return itsAvailableActionMap.size();
    }

    /**
     * This Method gets the Column Name for the given column no
     *
     * @param theColumn column no
     * 
     * @return the Column name
     */
    @Override
    public String getColumnName(int theColumn) {
        // Every column index gets the same header.
        return TITLE;
    }

    
    /**
     * This Method  gets the all the Column Names.
     *
     * @return the Column Names
     */
    public String[] getColumnNames() {
        return new String[] { TITLE };
    }

    /**
     *  This Method gets the Value at a particular cell
     *
     * @param theRow the Row no
     * @param theColumn the col no
     * 
     * @return the Value at the cell
     */
    @Override
    public Object getValueAt(int theRow, int theColumn) {
        if (theColumn == 0) {
            // The sorted keys are copied into a list on each call so they can be indexed by row;
            // row 0 holds the smallest display name. Any column other than 0 yields an empty
            // string.
            List<String> keys = new ArrayList<String>(itsAvailableActionMap.keySet());
            return itsAvailableActionMap.get(keys.get(theRow));
        }
        return "";
    }

    /**
     * Returns the number of columns
     *
     * @return the column count
     */
    @Override
    public int getColumnCount() {
        return COLUMN_COUNT;
    }

    /**
     * Remove the custom OS or drop command
     *
     * @param commandType type of the command
     * @param theSelectedOsCommandCode code of the command to remove
     */
    public void removeAvailableOsCommand(String commandType, String theSelectedOsCommandCode) {
		String aKey=null;
		// The key is rebuilt with the same prefixes as in addMacrosAndOsCommands and
		// addNewOsCommand; an unknown type leaves aKey null, so nothing is removed and no event
		// fires.
		if(commandType.trim().equalsIgnoreCase("OSAction")) {
			aKey="OSAction: "+theSelectedOsCommandCode;
		}else if(commandType.equalsIgnoreCase("XML") || commandType.equalsIgnoreCase("JPEG") || commandType.equalsIgnoreCase("both")) {
			aKey="DropAction: "+theSelectedOsCommandCode;
		}
		if(!StringUtils.isNullOrEmpty(aKey)) {
			// The sorted map goes first because its comparator still needs this key's display name
			// from itsAllActionMap to find the entry; removing from itsAllActionMap first would
			// break that lookup.
			itsAvailableActionMap.remove(aKey);
			itsAllActionMap.remove(aKey);
			fireTableDataChanged();
		}
	}

	/**
     * Add a custom OS or drop command to the collection
     *
     * @param osCommandName name of the command to add
     * @param commandType type of the command
     */
    public void addNewOsCommand(String osCommandName,String commandType) {
		String aDisplayKeyName=null;
		String aDisplayName=null;
		// The code in the key comes from MacroManager by name, so the command should already be
		// registered there under osCommandName.
		if(commandType.equalsIgnoreCase("XML") || commandType.equalsIgnoreCase("JPEG") || commandType.equalsIgnoreCase("both")) {
			aDisplayKeyName="DropAction: "+MacroManager.getInstance().getCodeByName(osCommandName);
		}else if(commandType.equalsIgnoreCase("OSAction")) {
			aDisplayKeyName="OSAction: "+MacroManager.getInstance().getCodeByName(osCommandName);
		}
		if(!StringUtils.isNullOrEmpty(aDisplayKeyName)) {
			aDisplayName="Custom: "+osCommandName;
			// itsAllActionMap is updated before the sorted map so the comparator can find the new
			// display name when placing the key. The entry is shown even if an active search
			// filter would not match it.
			itsAllActionMap.put(aDisplayKeyName, aDisplayName);
			itsAvailableActionMap.put(aDisplayKeyName, aDisplayName);
			fireTableDataChanged();
		}
	}

	/**
	 * @param aSelectedRow the selected row, or a negative value for none
	 * @return Selected Row Key and Value
	 */
	public String[] getKeyAndValue(int aSelectedRow) {
		String aKey = "";
		String aValue = "";
		
		// A negative row, meaning no selection, returns two empty strings; any other row is
		// resolved in the shown order, as in getValueAt.
		if(aSelectedRow > -1) {
			List<String> keys = new ArrayList<String>(itsAvailableActionMap.keySet());
			aKey = keys.get(aSelectedRow);
			aValue = itsAvailableActionMap.get(aKey);
		}
		return new String[]{aKey, aValue};
	}
	
	/**
	 * Shows only the actions whose names contain the search value, ignoring case
	 *
	 * @param theSearchValue the text to search for
	 */
	public void searchByCommandName(String theSearchValue) {
		// The same TreeMap and comparator are reused, so results stay sorted by display name.
		itsAvailableActionMap.clear();
		
		List<String> aKeys = new ArrayList<String>(itsAllActionMap.keySet());
		for (String aKey : aKeys) {
			String aValue = itsAllActionMap.get(aKey);
			// Matching is a case-insensitive substring test on the display name, prefixes
			// included; for example "mac" matches every "Macro: ..." entry. An empty search value
			// matches every entry.
			if(aValue.toUpperCase().startsWith(theSearchValue.toUpperCase()) || aValue.toUpperCase().contains(theSearchValue.toUpperCase())) {
				itsAvailableActionMap.put(aKey, aValue);
			}
		}
		
		fireTableDataChanged();
	}
	
	/**
	 * Reload Default Values
	 */
	public void reloadDefaultValues() {
		itsAvailableActionMap.clear();
		// Restores every entry of itsAllActionMap, undoing any search filter.
		itsAvailableActionMap.putAll(itsAllActionMap);
		
		fireTableDataChanged();
	}
	
	/**
	 * This Method is used to check whether the Action Command is unsupported as a comment command. 
	 * 
	 * @param theCommandCode the command code
	 * @return true If the Action Command is not supported as a comment command.
	 */
	public boolean isUnSupportedCommentAction(String theCommandCode){
		// Only the codes added in initData return true; unlike the exclusion list, these actions
		// still appear in the table.
		return aUnSupportedCommentActionSet.contains(theCommandCode);
	}
	
	/**
	 * Compares keys by their values in the given map
	 */
	private static final class ValueComparator implements Comparator<String> {
		private Map<String, String> itsComparatorMap;

		private ValueComparator(Map<String, String> theMap) {
			itsComparatorMap = theMap;
		}

		@Override
		public int compare(String theString01, String theString02) {
			// When the map is null or either key has no display name, the first key is reported as
			// the smaller one.
			if (itsComparatorMap != null) {
				if( itsComparatorMap.get(theString01) != null && itsComparatorMap.get(theString02) != null ) {
					int aResult = itsComparatorMap.get(theString01).compareTo(itsComparatorMap.get(theString02));
					return aResult != 0 ? aResult : theString01.compareTo(theString02);
				} else
					return -1;
			}
			return -1;
		}

	}
	
}
