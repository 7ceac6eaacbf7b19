package com.torvodor.preferences.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Combined MOUSE_KEY+TOOL item used by the preference setting
 *
 */
public class MouseActionPreference {
    
    private Map<MouseActionItem.MouseKey, MouseActionItem> mouseActionsMap = new HashMap<MouseActionItem.MouseKey, MouseActionItem>();

    public Map<MouseActionItem.MouseKey, MouseActionItem> getMouseActionsMap() {
        return mouseActionsMap;
    }
    public void setMouseActionsMap(Map<MouseActionItem.MouseKey, MouseActionItem> mouseActionsMap) {
        this.mouseActionsMap = mouseActionsMap;
    }
    
    /**
     * Position picks the key: "ROI, Zoom,Pan" gives LEFT:ROI, CENTER:Zoom, RIGHT:Pan. A string
     * without a comma, including "", gives only LEFT mapped to null. A null input throws.
     */
    public Map<MouseActionItem.MouseKey, MouseActionItem> fromString(String formattedStr) {
        String[] mouseModeItems = formattedStr.split(",");
        // The result is a new map. The mouseActionsMap field is left unchanged.
        Map<MouseActionItem.MouseKey, MouseActionItem> mouseActionMaps = new HashMap<MouseActionItem.MouseKey, MouseActionItem>();
        for (int index = 0; index < mouseModeItems.length; index++) {
            // Items after the sixth get a null key, so each one replaces the one before it.
            MouseActionItem.MouseKey mouseEventKey = getMouseEventKey(index);
            if (mouseModeItems.length > 1) {
                mouseActionMaps.put(mouseEventKey, new MouseActionItem(mouseModeItems[index].trim(), mouseEventKey));
            } else {
                mouseActionMaps.put(mouseEventKey, null);
            }
        }
        return mouseActionMaps;
    }

	/**
	 * default ordering of the mouse actions: maps the index to its MouseKey
	 *  
	 * @param index
	 * @return the key, or null for an unknown index
	 */
	public static MouseActionItem.MouseKey getMouseEventKey(int index) {
	    // Indexes 0 to 5 follow the declaration order of MouseKey.
	    switch (index){
	    case 0:
	        return MouseActionItem.MouseKey.LEFT;
	    case 1:
	        return MouseActionItem.MouseKey.CENTER;
	    case 2:
	        return MouseActionItem.MouseKey.RIGHT;
	    case 3:
	        return MouseActionItem.MouseKey.WHEEL;
	    case 4:
	        return MouseActionItem.MouseKey.FRONT;
	    case 5:
	        return MouseActionItem.MouseKey.REAR;
	    default:
	       return null;
	    }
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Values are written in the index order of getMouseEventKey, so fromString maps them back
		// to the same keys. Any other keys follow. Null values are skipped.
		Map<MouseActionItem.MouseKey, MouseActionItem> remaining = new HashMap<MouseActionItem.MouseKey, MouseActionItem>(mouseActionsMap);
		List<MouseActionItem> items = new ArrayList<MouseActionItem>();
		for (int index = 0; getMouseEventKey(index) != null; index++) {
			MouseActionItem.MouseKey key = getMouseEventKey(index);
			if (remaining.containsKey(key)) {
				items.add(remaining.remove(key));
			}
		}
		items.addAll(remaining.values());
		sb.append(formatMouseModeItems(items));
		return sb.toString();
	}

	/**
	 * print all the actions as comma separated values.
	 * 
	 * @param mouseModeList
	 * @return the comma separated actions
	 */
	private static String formatMouseModeItems(List<MouseActionItem> mouseModeList) {
		// An empty or null list gives "". Commas appear only between items, never at either end.
		String formattedStr = "";
		if (mouseModeList != null) {
			for (MouseActionItem item : mouseModeList) {
				if (item == null) {
					continue;
				}
				if (formattedStr.length() > 0) {
					formattedStr += ",";
				}
				formattedStr += item.toString();
			}
		}
		return formattedStr;
	}


    
}
