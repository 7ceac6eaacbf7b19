/*
 * Declares the key image shortcut mode, which applies only in the image review context. It adds
 * two key-image actions of its own and excludes a long set of zoom, flip, invert, window-level,
 * measurement, layout, paging and study-navigation actions taken from its ancestors. The static
 * lists are copied into `init` once, when `getInstance` first builds the singleton. That call also
 * registers the instance for image review. Its parent for the distance search in
 * `processKeyboardEvent` is found by calling the superclass's `getInstance` through reflection.
 */
package com.torvodor.viewer.app.keyboardshortcuts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * Represents the 'Key Image' named keyboard shortcut mode.  This class provides access to the actions that are
 * available in key image mode, and lists the inherited actions that aren't supported in it.
 */
class KeyboardShortcutKeyImageMode extends KeyboardShortcutImageReviewMode
{
    // CLASS
    //  CONSTANTS
    private static String sDisplayPrefix = "Key Image";

    //  STATIC MEMBERS
    private static KeyboardShortcutKeyImageMode sInstance = null;
    /**
     * Only `IMAGE_REVIEW`, so `init` adds this mode to that context's list and not to the
     * non-image review list.
     */
    private static List<UserContext> sUserContextList = new ArrayList<UserContext>(Arrays.asList(UserContext.IMAGE_REVIEW));
    /**
     * In `processKeyboardEvent` these are found in this mode's own introduced set and get distance
     * 0. If a keystroke maps both to one of these and to an ancestor's action, and both are
     * supported, this one is executed.
     */
    private static List<String> sIntroducedConfigurableActionsList = new ArrayList<String>(Arrays.asList(
            "KEYIMAGE_DELETE_KEY_IMAGE",
            "KEYIMAGE_CREATE_COLLAGE"));
    /**
     * Passed to `init` as the unsupported inherited configurable actions. Grouping is by blank
     * lines only, and the order has no effect because the list is only searched with `contains`.
     */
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
            "ASERIES_OPEN_KEY_IMAGE_WINDOW",
            "IMAGE_WINDOW_LEFT",
            "IMAGE_WINDOW_RIGHT",
            "IMAGE_LEVEL_INCREASE",
            "IMAGE_LEVEL_DECREASE",
            "WL_PRESETS_x",

            "ASERIES_SET_MOUSE_MODE_LINEMEASUREMENT",
            "ASERIES_SET_MOUSE_MODE_TEXT",
            "ASERIES_SET_MOUSE_MODE_PROBE",
            "ASERIES_SET_MOUSE_MODE_POINTERTEXT",
            "ASERIES_SET_MOUSE_MODE_ANGLEMEASUREMENT",
            "ASERIES_SET_MOUSE_MODE_COBBANGLE",
            "ASERIES_SET_MOUSE_MODE_ROI",
            "ANNOTATION_EDIT_FORWARDER",
            "DELETE_LAST_CREATED_SPINELABEL",
            
            "IMAGE_ZOOM_SYNCHORINZED_QUADRANT",
            "THREED_DISPLAY_FLOATING_MULTI_MPR_WINDOW",
            "THREED_DISPLAY_IN_PLACE_MIP_WINDOW",
            "THREED_DISPLAY_IN_PLACE_SPINNING_MIP_WINDOW",
            "THREED_DISPLAY_IN_PLACE_MPR_WINDOW",
            "SERIES_CINE",
            "ADVANCE_SERIES_PREVIOUS",
            "ADVANCE_SERIES_NEXT",
            "ASERIES_PAGE_DOWN",
            "ASERIES_PAGE_UP",
            "ASERIES_PAGE_UP_KEY",
            "ASERIES_PAGE_FIRST",
            "ASERIES_PAGE_LAST",
            "STUDY_LOAD_NEXT_SERIES_SET",
            "IMAGE_SET_KEY_IMAGE",
            "SERIES_GROUP_WINDOW",
            "STUDY_GROUP_ALL_WINDOWS",
            "SERIES_GLOBAL_STACK_WINDOW",
            
            "STUDY_OPEN_NEXT_PRIOR",
            "STUDY_OPEN_PREV_PRIOR",
            "OPEN_NEXT_RECENTLY_VIEWED_STUDY",
            "OPEN_PREVIOUS_RECENTLY_VIEWED_STUDY",
            
            "IMAGE_CLIPBOARD_HANDLER_FULL",
            "IMAGE_CLIPBOARD_HANDLER_SCREEN",
            "SERIES_CLONE_WINDOW",
            "APP_FULL_SCREEN_DISPLAY_MODE_TOGGLE",
            
            "ASERIES_SET_MOUSE_MODE_MAGNIFY",
            "ANNOTATION_DELETE_SELECTED_FORWARDER",
            "IMAGE_DUAL_LINK_MAGNIFY_GLASS_TOOL",
            "ASERIES_SET_MOUSE_MODE_BINOCULAR",
            "ASERIES_SET_MOUSE_MODE_HOTLIGHT",
            "THREED_RESET_ORIGINAL_2D_DATASET",
            "SCROLL_MG_PRIORS",
            "IMAGE_HOTLIGHT_TOOL",
            "IMAGE_DUAL_LINK_MAGNIFY_GLASS_TOGGLE",
            "CADSRT6000OVERLAY",
            "RELEASE_TOOL",
            "MAMMO_3D_2D_TOGGLE"));
    /**
     * The non-configurable counterpart of the list above. It covers numbered presets, fixed
     * layouts, shifted and alt presets, and stopping cine. Entries are compared as exact strings,
     * so each one must match the command code spelled out in full.
     */
    private static List<String> sUnsupportedInheritedNonConfigurableActionsList = new ArrayList<String>(Arrays.asList(
            "WL_PRESETS_0",
            "WL_PRESETS_1",
            "WL_PRESETS_2",
            "WL_PRESETS_3",
            "WL_PRESETS_4",
            "WL_PRESETS_5",
            "WL_PRESETS_6",
            "WL_PRESETS_7",
            "WL_PRESETS_8",
            "WL_PRESETS_9",
            // layout changes
            "STUDY_SERIES_LAYOUT_3x4",
            "STUDY_SERIES_LAYOUT_1x1",
            "STUDY_SERIES_LAYOUT_1x2_HK",
            "STUDY_SERIES_LAYOUT_1x3",
            "STUDY_SERIES_LAYOUT_2x2",
            "STUDY_SERIES_LAYOUT_2x3",
            "STUDY_SERIES_LAYOUT_2x4",
            "STUDY_SERIES_LAYOUT_3x3",
            // Remove window level presets shift, alt in Key Image mode
    		"ViewerCommand.WL_PRESETS_SHFT_0",
    		"ViewerCommand.WL_PRESETS_SHFT_1",
    		"ViewerCommand.WL_PRESETS_SHFT_2",
    		"ViewerCommand.WL_PRESETS_SHFT_3",
    		"ViewerCommand.WL_PRESETS_SHFT_4",
    		"ViewerCommand.WL_PRESETS_SHFT_5",
    		"ViewerCommand.WL_PRESETS_SHFT_6",
    		"ViewerCommand.WL_PRESETS_SHFT_7",
    		"ViewerCommand.WL_PRESETS_SHFT_8",
    		"ViewerCommand.WL_PRESETS_SHFT_9",
    		"ViewerCommand.WL_PRESETS_ALT_0",
    		"ViewerCommand.WL_PRESETS_ALT_1",
    		"ViewerCommand.WL_PRESETS_ALT_2",
    		"ViewerCommand.WL_PRESETS_ALT_3",
    		"ViewerCommand.WL_PRESETS_ALT_4",
    		"ViewerCommand.WL_PRESETS_ALT_5",
    		"ViewerCommand.WL_PRESETS_ALT_6",
    		"ViewerCommand.WL_PRESETS_ALT_7",
    		"ViewerCommand.WL_PRESETS_ALT_8",
    		"ViewerCommand.WL_PRESETS_ALT_9",
            
            "SERIES_STOP_CINE"));

    /**
     * `isMouseModeApplicable` does an exact, case-sensitive `contains` on this list, so it is true
     * only for this one name.
     */
    private static List<String> sMouseModesList = new ArrayList<String>(Arrays.asList("mouseModeKeyImage"));
    

    /**
     * Builds the instance lazily on the first call and returns that same object afterwards. This
     * keeps `init`, and with it the registration in the image review list, to a single run.
     * Subclasses also reach this method reflectively when they look up their parent.
     */
    public static KeyboardShortcutKeyImageMode getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new KeyboardShortcutKeyImageMode(sDisplayPrefix);
        }
        
        return sInstance;
    }


    /**
     * Does not call `init`, so an object built this way has empty action and mouse-mode lists and
     * is registered in no user context.
     */
    protected KeyboardShortcutKeyImageMode()
    {
    }
    
    
    // MEMBERS
    private KeyboardShortcutKeyImageMode(String theDisplayPrefix)
    {
        // Each static list is wrapped in a new `Vector` before `init` copies it again. The mode's
        // lists therefore share no storage with the static ones. `init` skips the `null`
        // introduced non-configurable argument, which leaves that list empty.
        this.init(new Vector<UserContext>(sUserContextList),
                  sDisplayPrefix,
                  new Vector<String>(sIntroducedConfigurableActionsList),
                  null, // nonconfigurable actions introduced by this mode
                  new Vector<String>(sUnsupportedInheritedConfigurableActionsList),
                  new Vector<String>(sUnsupportedInheritedNonConfigurableActionsList),
                  new Vector<String>(sMouseModesList));
    }
}
