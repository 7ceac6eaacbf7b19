/*
 * Builds each context menu of the viewer once, in the class's static initializer, and hands the
 * same Menu objects out through static getters. Each menu is a fixed, ordered array of MenuItem
 * objects made from string keys; a two-argument MenuItem carries a nested Menu. The initializer
 * stores each finished menu through its setter. Only the study menu is also put into the
 * key-to-menu map that getPreference reads. The map field is initialized before the static block
 * runs, which the put call depends on.
 */
package com.torvodor.viewer.container;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds no instance state: every field is static, and the JVM runs the static block once, before
 * any static method here can return. As a result, callers always see fully built menus.
 */
public class MenuSettings {

    /**
     * The only key that the static block puts into menuMaps, so it is the only key for which
     * getPreference returns a menu.
     */
    public static final String STUDY_MENU = "studyMenu";

    /**
     * Never put into menuMaps, so getPreference(PATIENTDASHBOARD_MENU) returns null; use
     * getPatientDashboardMenu instead.
     */
    public static final String PATIENTDASHBOARD_MENU = "patientDashboardMenu";

    public static final String IMAGE_MENU = "imageMenu";

    public static final String BASIC_IMAGE_MENU = "basicImageMenu";

    public static final String FULL_SCREEN_IMAGE_MENU = "fullScreenImageMenu";

    public static final String KEY_IMAGE_MENU = "keyImageMenu";

    /**
     * Like every key constant except STUDY_MENU, this one is declared but never entered into
     * menuMaps here, so looking it up through getPreference yields null.
     */
    public static final String THREED_MPR_GROUP_SERIES_MENU = "threedMprGroupSeriesMenu";

    public static final String THREED_MPR_SINGLE_SERIES_MENU = "threedMprSingleSeriesMenu";

    public static final String THREED_MPR_FUSION_SINGLE_SERIES_MENU = "threedMprFusionSingleSeriesMenu";

    public static final String THREED_THREED_GROUP_SERIES_MENU = "threedThreedGroupSeriesMenu";

    public static final String THREED_THREED_SINGLE_SERIES_MENU = "threedThreedSingleSeriesMenu";

    /**
     * Each menu field is written exactly once by the static block, through its setter. The fields
     * with public setters can be replaced later by any caller.
     */
    private static Menu patientDashboardMenu;

    private static Menu studyMenu;

    private static Menu imageMenu;

    private static Menu basicImageMenu;

    /**
     * Has no matching key constant and no map entry, so getQcImageMenu is the only way to read it.
     */
    private static Menu qcImageMenu;

    private static Menu fullScreenImageMenu;

    private static Menu keyImageMenu;

    private static Menu threedMprGroupSeriesMenu;

    private static Menu threedMprSingleSeriesMenu;

    private static Menu threedThreedGroupSeriesMenu;

    private static Menu threedThreedSingleSeriesMenu;

    private static Menu threedMprFusionSingleSeriesMenu;

    /**
     * Like qcImageMenu, reachable only through its getter; it has no key constant.
     */
    private static Menu annotationMenu;

    /**
     * Must stay declared above the static block. Static initializers run in textual order, so
     * moving it below would leave it null when the block calls put. The 13 is only an initial
     * capacity, not a limit; the block adds a single entry.
     */
    private static HashMap<String, Menu> menuMaps = new HashMap<String, Menu>(13);

    static {
	//studyMenu
	List<MenuItem> menuItemList = new ArrayList<MenuItem>();
	// The study menu is built in a list and converted to an array at the end. The order of these
	// add calls is the order of the items in the menu.
	menuItemList.add(new MenuItem("STUDY_COMPARISON_STUDY_MENU"));
	menuItemList.add(new MenuItem("OPEN_STUDY_IN_RIS_MENU"));
	menuItemList.add(new MenuItem("APP_STUDY_WINDOW_LAYOUT_MENU"));
	// SEPARATOR is passed as a key like any other item. Each occurrence is a separate MenuItem
	// instance, and the same holds for every repeated key across all menus built here.
	menuItemList.add(new MenuItem("SEPARATOR"));
	menuItemList.add(new MenuItem("ASERIES_OPEN_KEY_IMAGE_WINDOW"));
	// The label plus a nested Menu forms a sub-level. This nested Menu is its own instance, so
	// changing it does not change the similar sub-level built for the full-screen menu.
	menuItemList.add(new MenuItem("Study Window Settings", new Menu(new MenuItem[] {
		new MenuItem("STUDY_DICOM_OVERLAY_TOOGLE"), new MenuItem("STUDY_SHOW_ANNOTATIONS"),
		new MenuItem("STUDY_SHOW_CROSSREFERENCE_LINES"), new MenuItem("STUDY_INVERT"),
		new MenuItem("APP_CADSR_VISIBILITY_TOGGLE"), new MenuItem("APP_DICOM_6000_OVERLAY_TOGGLE"),
		new MenuItem("STUDY_SLICE_POSITION_INDICATOR_TOGGLE"), new MenuItem("STUDY_SERIES_LAYOUT_MENU_3x3") })));
	menuItemList.add(new MenuItem("STUDY_EXPORT"));
	menuItemList.add(new MenuItem("STUDY_CLOSE_WINDOW"));
	menuItemList.add(new MenuItem("SEPARATOR"));
	menuItemList.add(new MenuItem("STUDY_SHOW_LOSSLESS"));
	menuItemList.add(new MenuItem("APP_PRECACHING_TOGGLE"));
	menuItemList.add(new MenuItem("APP_FULL_SCREEN_DISPLAY_MODE_TOGGLE"));
	menuItemList.add(new MenuItem("APP_LAUNCH_THUMBNAIL_VIEWER"));
	menuItemList.add(new MenuItem("KEYIMAGE_FORCE_SAVE_ANNOTATIONS"));
	menuItemList.add(new MenuItem("SEPARATOR"));
	menuItemList.add(new MenuItem("OPEN_PDF_HELP_FILE"));
	menuItemList.add(new MenuItem("DISPLAY_KEYBOARD_SHORTCUT_ASSIGNMENTS"));
	menuItemList.add(new MenuItem("APP_PREFERENCE_MENU"));
	menuItemList.add(new MenuItem("IMAGE_SPINE_LABEL_PREFERENCES_MENU"));
	menuItemList.add(new MenuItem("APP_ABOUT_DIALOG"));
	// Passing an array already sized to the list lets toArray fill it and return it. For the 20
	// items added above, that is a 20-element array.
	MenuItem[] menuItemArray = menuItemList.toArray(new MenuItem[menuItemList.size()]);
	Menu menu = new Menu(menuItemArray);
	// The field and the map entry below receive the same Menu object. Because setStudyMenu is
	// private and called only here, getStudyMenu() and getPreference(STUDY_MENU) keep returning
	// the same instance.
	setStudyMenu(menu);
	menuMaps.put(STUDY_MENU, menu);

	//patientDashboardMenu...
	menu = new Menu(new MenuItem[] { new MenuItem("OPEN_PDF_HELP_FILE"),
		new MenuItem("DISPLAY_KEYBOARD_SHORTCUT_ASSIGNMENTS"), new MenuItem("APP_PREFERENCE_MENU"),
		new MenuItem("APP_ABOUT_DIALOG") });
	// The dashboard menu reuses four keys from the tail of the study menu, as new MenuItem
	// instances. It is stored only in its field, not in menuMaps.
	setPatientDashboardMenu(menu);

	//imageMenu
	menu = new Menu(new MenuItem[] { new MenuItem("ASERIES_SET_MOUSE_MODE"),
		new MenuItem("STUDY_COMPARISON_STUDY_MENU"), new MenuItem("OPEN_STUDY_IN_RIS_MENU"),
		new MenuItem("SEPARATOR"), new MenuItem("SERIES_PICK_MENU"), new MenuItem("ASERIES_OPEN_KEY_IMAGE_SERIES"),
		new MenuItem("CUTLINES"), new MenuItem("ASERIES_3D_MENU"), new MenuItem("SERIES_LAUNCH_VITREA"),
		new MenuItem("SERIES_IMAGE_LAYOUT"), new MenuItem("SERIES_CLONE_WINDOW"),
		new MenuItem("ASERIES_CLEAR_SERIES_WINDOW"), new MenuItem("SERIES_OPEN_CINE_DIALOG"),
		new MenuItem("SEPARATOR"), new MenuItem("SERIES_SORT_MENU"), new MenuItem("SERIES_IMAGE_LEVEL_MANIPULATION"),
		new MenuItem("SERIES_GLOBAL_STACK_WINDOW"), new MenuItem("SERIES_GROUP_WINDOW"),
		new MenuItem("ASERIES_DICOM_OVERLAY_TOGGLE"), new MenuItem("IMAGE_DICOM6000_OVERLAY_MENU"),
		new MenuItem("IMAGE_DISPLAY_CAD_MARKINGS"), new MenuItem("IMAGE_DISPLAY_US_REGION_INFO"),
		new MenuItem("ASERIES_SLICE_POSITION_INDICATOR_TOGGLE"), new MenuItem("SERIES_MANUAL_LINK_WINDOW"),
		new MenuItem("SEPARATOR"), new MenuItem("IMAGE_SET_KEY_IMAGE"), new MenuItem("IMAGE_CALIBRATION_TOOL"),
		new MenuItem("IMAGE_INVERT"), new MenuItem("IMAGE_WINDOW_LEVEL_MENU"), new MenuItem("IMAGE_ZOOM_MENU"),
		new MenuItem("IMAGE_ORIENTATION_MENU"), new MenuItem("IMAGE_SHARPEN"), new MenuItem("IMAGE_SET_COLOR_MAP"),
		new MenuItem("IMAGE_PRINT"), new MenuItem("IMAGE_SELECT"), new MenuItem("IMAGE_SAVE"),
		new MenuItem("IMAGE_SAVE_SERIES"), new MenuItem("IMAGE_CLIPBOARD_HANDLER"), new MenuItem("STUDY_TEACHING"),
		new MenuItem("IMAGE_DISPLAY_DICOM_ATTRIBUTES"), new MenuItem("ASERIES_ENTER_SUV_INFO"),
		new MenuItem("SEPARATOR"), new MenuItem("APP_PREFERENCE_MENU"),
		new MenuItem("IMAGE_SPINE_LABEL_PREFERENCES_MENU") });
	// The image menu shares many keys with the full-screen and QC menus, but each is a separate
	// array. Adding or reordering an item here does not change the others.
	setImageMenu(menu);

	//qc image menu
	menu = new Menu(new MenuItem[] { new MenuItem("ASERIES_SET_MOUSE_MODE"), new MenuItem("SEPARATOR"),
		new MenuItem("SERIES_IMAGE_LAYOUT"), new MenuItem("ASERIES_CLEAR_SERIES_WINDOW"),
		new MenuItem("SERIES_OPEN_CINE_DIALOG"), new MenuItem("SEPARATOR"),
		new MenuItem("SERIES_IMAGE_LEVEL_MANIPULATION"), new MenuItem("ASERIES_DICOM_OVERLAY_TOGGLE"),
		new MenuItem("IMAGE_DICOM6000_OVERLAY_MENU"), new MenuItem("IMAGE_DISPLAY_CAD_MARKINGS"),
		new MenuItem("IMAGE_DISPLAY_US_REGION_INFO"), new MenuItem("ASERIES_SLICE_POSITION_INDICATOR_TOGGLE"),
		new MenuItem("SEPARATOR"), new MenuItem("IMAGE_CALIBRATION_TOOL"), new MenuItem("IMAGE_INVERT"),
		new MenuItem("IMAGE_WINDOW_LEVEL_MENU"), new MenuItem("IMAGE_ZOOM_MENU"),
		new MenuItem("IMAGE_ORIENTATION_MENU"), new MenuItem("IMAGE_SHARPEN"), new MenuItem("IMAGE_SET_COLOR_MAP"),
		new MenuItem("IMAGE_PRINT"), new MenuItem("IMAGE_SAVE"), new MenuItem("IMAGE_SAVE_SERIES"),
		new MenuItem("IMAGE_CLIPBOARD_HANDLER"), new MenuItem("IMAGE_DISPLAY_DICOM_ATTRIBUTES"),
		new MenuItem("ASERIES_ENTER_SUV_INFO"), new MenuItem("SEPARATOR"), new MenuItem("APP_PREFERENCE_MENU") });

	// The QC menu is a reduced copy of the image menu's keys. It drops, among others, the
	// comparison study, RIS, key image, clone window and sort entries; any shared change must be
	// repeated in both.
	setQcImageMenu(menu);

	//basic image menu
	menu = new Menu(new MenuItem[] { new MenuItem("ASERIES_SET_CYCLE_MOUSE_MODE") });
	// Holds a single item, ASERIES_SET_CYCLE_MOUSE_MODE, instead of the ASERIES_SET_MOUSE_MODE
	// used by the fuller menus.
	setBasicImageMenu(menu);

	//annotationMenu
	menu = new Menu(new MenuItem[] { new MenuItem("DELETE_ANNOTATION"), new MenuItem("DELETE_ALL_ANNOTATION") });
	// Built after the image menus but independent of them; the order of these setter calls has no
	// effect on the results.
	setAnnotationMenu(menu);

	//fullscreenImageMenu (essentially imageMenu + studyMenu)
	menu = new Menu(new MenuItem[] { new MenuItem("ASERIES_SET_MOUSE_MODE"), new MenuItem("SEPARATOR"),
		new MenuItem("STUDY_COMPARISON_STUDY_MENU"), new MenuItem("OPEN_STUDY_IN_RIS_MENU"),
		new MenuItem("APP_STUDY_WINDOW_LAYOUT_MENU"), new MenuItem("ASERIES_OPEN_KEY_IMAGE_WINDOW"),
		new MenuItem("SEPARATOR"), new MenuItem("SERIES_PICK_MENU"), new MenuItem("ASERIES_OPEN_KEY_IMAGE_SERIES"),
		new MenuItem("CUTLINES"), new MenuItem("ASERIES_3D_MENU"), new MenuItem("SERIES_LAUNCH_VITREA"),
		new MenuItem("SERIES_IMAGE_LAYOUT"), new MenuItem("STUDY_SPINE_LABEL_OPTIONS_MENU"),
		new MenuItem("SERIES_CLONE_WINDOW"), new MenuItem("ASERIES_CLEAR_SERIES_WINDOW"),
		new MenuItem("SERIES_OPEN_CINE_DIALOG"), new MenuItem("SEPARATOR"), new MenuItem("SERIES_SORT_MENU"),
		new MenuItem("SERIES_IMAGE_LEVEL_MANIPULATION"), new MenuItem("SERIES_GLOBAL_STACK_WINDOW"),
		new MenuItem("SERIES_GROUP_WINDOW"), new MenuItem("ASERIES_DICOM_OVERLAY_TOGGLE"),
		new MenuItem("IMAGE_DICOM6000_OVERLAY_MENU"), new MenuItem("IMAGE_DISPLAY_CAD_MARKINGS"),
		new MenuItem("ASERIES_SLICE_POSITION_INDICATOR_TOGGLE"), new MenuItem("SERIES_MANUAL_LINK_WINDOW"),
		new MenuItem("SEPARATOR"), new MenuItem("IMAGE_CALIBRATION_TOOL"), new MenuItem("IMAGE_SET_KEY_IMAGE"),
		new MenuItem("IMAGE_INVERT"), new MenuItem("IMAGE_WINDOW_LEVEL_MENU"), new MenuItem("IMAGE_ZOOM_MENU"),
		new MenuItem("IMAGE_ORIENTATION_MENU"), new MenuItem("IMAGE_SHARPEN"), new MenuItem("IMAGE_SET_COLOR_MAP"),
		new MenuItem("IMAGE_PRINT"), new MenuItem("IMAGE_SELECT"), new MenuItem("IMAGE_SAVE"),
		new MenuItem("IMAGE_SAVE_SERIES"),
		new MenuItem("STUDY_TEACHING"), new MenuItem("IMAGE_DISPLAY_DICOM_ATTRIBUTES"),
		new MenuItem("ASERIES_ENTER_SUV_INFO"), new MenuItem("SEPARATOR"),
		new MenuItem("Study Window Settings", new Menu(new MenuItem[] {
			new MenuItem("STUDY_DICOM_OVERLAY_TOOGLE"), new MenuItem("STUDY_SHOW_ANNOTATIONS"),
			new MenuItem("STUDY_SHOW_CROSSREFERENCE_LINES"), new MenuItem("STUDY_SERIES_SYNCHRONIZATION"),
			new MenuItem("APP_CADSR_VISIBILITY_TOGGLE"), new MenuItem("APP_DICOM_6000_OVERLAY_TOGGLE"),
			new MenuItem("STUDY_SERIES_LAYOUT_MENU_3x3"),
			new MenuItem("STUDY_SHOW_LOSSLESS") })),
		new MenuItem("SEPARATOR"), new MenuItem("APP_FULL_SCREEN_DISPLAY_MODE_TOGGLE"),
		new MenuItem("APP_LAUNCH_THUMBNAIL_VIEWER"), new MenuItem("KEYIMAGE_FORCE_SAVE_ANNOTATIONS"),
		new MenuItem("APP_PREFERENCE_MENU"), new MenuItem("IMAGE_SPINE_LABEL_PREFERENCES_MENU"),
		new MenuItem("APP_ABOUT_DIALOG") });
	// The Study Window Settings sub-level here differs from the study menu's: it adds
	// STUDY_SERIES_SYNCHRONIZATION and STUDY_SHOW_LOSSLESS, and leaves out STUDY_INVERT and
	// STUDY_SLICE_POSITION_INDICATOR_TOGGLE. It also adds STUDY_SPINE_LABEL_OPTIONS_MENU. Edits to
	// either sub-level must be made in both places.
	setFullScreenImageMenu(menu);

	//keyImageMenu
	menu = new Menu(new MenuItem[] { new MenuItem("ASERIES_DICOM_OVERLAY_TOGGLE"),
		new MenuItem("STUDY_SHOW_ANNOTATIONS"), new MenuItem("ASERIES_SLICE_POSITION_INDICATOR_TOGGLE"),
		new MenuItem("STUDY_SHOW_CROSSREFERENCE_LINES"), new MenuItem("SEPARATOR"),
		new MenuItem("KEYIMAGE_DELETE_KEY_IMAGE"), new MenuItem("KEYIMAGE_DESCRIBE_KEY_IMAGE"),
		new MenuItem("KEYIMAGE_OPEN_CLONE"), new MenuItem("KEYIMAGE_OPEN_AS_SERIES"),
		new MenuItem("IMAGE_PRINT"), new MenuItem("KEYIMAGE_PRINT_ALL"), new MenuItem("IMAGE_SAVE"),
		new MenuItem("IMAGE_SAVE_SERIES"), new MenuItem("KEYIMAGE_GENERATE_AS_JPEG"),
		new MenuItem("APP_PRINT_DICOM_KEY_IMAGES"), new MenuItem("DICOM_SEND_KEY_IMAGES"), new MenuItem("SEPARATOR"),
		new MenuItem("IMAGE_DISPLAY_DICOM_ATTRIBUTES"), new MenuItem("KEYIMAGE_DELETE_ALL_KEY_IMAGES"),
		new MenuItem("KEYIMAGE_FORCE_SAVE_ANNOTATIONS"),
		new MenuItem("APP_PREFERENCE_MENU"), new MenuItem("KEYIMAGE_CREATE_COLLAGE") });
	// Unlike the image-related menus, the key image menu starts with overlay and annotation
	// toggles rather than ASERIES_SET_MOUSE_MODE. It ends with KEYIMAGE_CREATE_COLLAGE after the
	// preference entry.
	setKeyImageMenu(menu);

	//3dMprGroupSeries
	menu = new Menu(new MenuItem[] { new MenuItem("ASERIES_SET_MOUSE_MODE"), new MenuItem("SEPARATOR"),
		new MenuItem("THREED_ZOOM"), new MenuItem("THREED_SET_KEY_IMAGE"), new MenuItem("THREED_GROUP_KEY_IMAGE"),
		new MenuItem("THREED_AXIAL_ORIENTATION"), new MenuItem("THREED_SAGITTAL_ORIENTATION"),
		new MenuItem("THREED_CORONAL_ORIENTATION"), new MenuItem("SEPARATOR"),
		new MenuItem("THREED_DICOM_OVERLAY_TOGGLE"), new MenuItem("THREED_SHOW_ANNOTATIONS"),
		new MenuItem("THREED_MPR_SLAB_TOGGLE"), new MenuItem("THREED_GROUP_UNGROUP"),
		new MenuItem("ASERIES_ENTER_SUV_INFO"), new MenuItem("SEPARATOR"),
		new MenuItem("THREED_WINDOW_LEVEL"),
		new MenuItem("SEPARATOR"),
		new MenuItem("THREED_ADJUST_MPR_SLAB_THICKNESS_1"), new MenuItem("THREED_ADJUST_MPR_SLAB_THICKNESS_2"),
		new MenuItem("THREED_MANUAL_SLAB"),
		new MenuItem("SEPARATOR"), new MenuItem("THREED_MPR_SERIES_CREATION_MENU"),
		new MenuItem("THREED_LINK_TO_3D"), new MenuItem("THREED_CINI_CONTROL"),
		new MenuItem("SEPARATOR"),
		new MenuItem("THREED_SAVE_3D_IMAGE"), new MenuItem("THREED_PRINT_3D_IMAGE"),
		new MenuItem("THREED_CLONE_WINDOW") });
	// The MPR group menu uses THREED_DICOM_OVERLAY_TOGGLE, where the 3D group menu uses
	// ASERIES_DICOM_OVERLAY_TOGGLE. It also carries the axial, sagittal and coronal orientation
	// items plus THREED_LINK_TO_3D and THREED_CINI_CONTROL.
	setThreedMprGroupSeriesMenu(menu);

	//3dMprSingleSeries
	menu = new Menu(new MenuItem[] { new MenuItem("ASERIES_SET_MOUSE_MODE"), new MenuItem("SEPARATOR"),
		new MenuItem("SERIES_FUSE_WITH_MENU"),
		new MenuItem("SEPARATOR"), new MenuItem("THREED_COLOUR_MAP_MENU"),
		new MenuItem("SEPARATOR"),
		new MenuItem("THREED_ZOOM"), new MenuItem("THREED_AXIAL_ORIENTATION"),
		new MenuItem("THREED_SAGITTAL_ORIENTATION"), new MenuItem("THREED_CORONAL_ORIENTATION"),
		new MenuItem("STUDY_COMPARISON_STUDY_MENU"),
		new MenuItem("SEPARATOR"),
		new MenuItem("THREED_DICOM_OVERLAY_TOGGLE"), new MenuItem("THREED_SHOW_ANNOTATIONS"),
		new MenuItem("ASERIES_ENTER_SUV_INFO"), new MenuItem("SEPARATOR"), new MenuItem("THREED_WINDOW_LEVEL"),
		new MenuItem("SEPARATOR"),
		new MenuItem("ASERIES_CLEAR_SERIES_WINDOW"), new MenuItem("SEPARATOR"),
		new MenuItem("THREED_SAVE_3D_IMAGE"), new MenuItem("THREED_PRINT_3D_IMAGE"),
		new MenuItem("THREED_CLONE_WINDOW") });
	// The fusion menu built next is this same list with two items inserted after
	// SERIES_FUSE_WITH_MENU. Any other change here has to be copied there to keep the two
	// matching.
	setThreedMprSingleSeriesMenu(menu);

	// Fusion Menu
	menu = new Menu(new MenuItem[] {new MenuItem("ASERIES_SET_MOUSE_MODE"), new MenuItem("SEPARATOR"),
		new MenuItem("SERIES_FUSE_WITH_MENU"), new MenuItem("THREED_FUSION_REGISTRATION_TOGGLE"),
		new MenuItem("THREED_FUSION_REGISTRATION_DELETE"),
		new MenuItem("SEPARATOR"), new MenuItem("THREED_COLOUR_MAP_MENU"),
		new MenuItem("SEPARATOR"),
		new MenuItem("THREED_ZOOM"), new MenuItem("THREED_AXIAL_ORIENTATION"),
		new MenuItem("THREED_SAGITTAL_ORIENTATION"), new MenuItem("THREED_CORONAL_ORIENTATION"),
		new MenuItem("STUDY_COMPARISON_STUDY_MENU"),
		new MenuItem("SEPARATOR"),
		new MenuItem("THREED_DICOM_OVERLAY_TOGGLE"), new MenuItem("THREED_SHOW_ANNOTATIONS"),
		new MenuItem("ASERIES_ENTER_SUV_INFO"), new MenuItem("SEPARATOR"), new MenuItem("THREED_WINDOW_LEVEL"),
		new MenuItem("SEPARATOR"),
		new MenuItem("ASERIES_CLEAR_SERIES_WINDOW"), new MenuItem("SEPARATOR"),
		new MenuItem("THREED_SAVE_3D_IMAGE"), new MenuItem("THREED_PRINT_3D_IMAGE"),
		new MenuItem("THREED_CLONE_WINDOW") });
	// Identical to the MPR single-series menu except for THREED_FUSION_REGISTRATION_TOGGLE and
	// THREED_FUSION_REGISTRATION_DELETE, which follow SERIES_FUSE_WITH_MENU.
	setThreedMprFusionSingleSeriesMenu(menu);

	//3dThreedGroup Series	
	menu = new Menu(new MenuItem[] { new MenuItem("ASERIES_SET_MOUSE_MODE"), new MenuItem("SEPARATOR"),
		new MenuItem("THREED_ZOOM"), new MenuItem("THREED_ROTATE"), new MenuItem("THREED_SET_KEY_IMAGE"),
		new MenuItem("THREED_GROUP_KEY_IMAGE"), new MenuItem("SEPARATOR"),
		new MenuItem("ASERIES_DICOM_OVERLAY_TOGGLE"), new MenuItem("THREED_SHOW_ANNOTATIONS"),
		new MenuItem("ASERIES_SLICE_POSITION_INDICATOR_TOGGLE"), new MenuItem("THREED_MPR_SLAB_TOGGLE"),
		new MenuItem("THREED_GROUP_UNGROUP"), new MenuItem("THREED_MIP_FULL_VOLUME"),
		new MenuItem("ASERIES_ENTER_SUV_INFO"), new MenuItem("SEPARATOR"),
		new MenuItem("THREED_WINDOW_LEVEL"),
		new MenuItem("THREED_PRESET_MENU"), new MenuItem("THREED_CHANGE_RENDER_TYPE"),
		new MenuItem("SEPARATOR"),
		new MenuItem("THREED_ADJUST_MPR_SLAB_THICKNESS_1"), new MenuItem("THREED_ADJUST_MPR_SLAB_THICKNESS_2"),
		new MenuItem("THREED_MANUAL_SLAB"),
		new MenuItem("SEPARATOR"), new MenuItem("THREED_MPR_MOVIE_RECORDED_MENU"),
		new MenuItem("THREED_MPR_SERIES_CREATION_MENU"), new MenuItem("SEPARATOR"),
		new MenuItem("THREED_SAVE_3D_IMAGE"), new MenuItem("THREED_PRINT_3D_IMAGE"),
		new MenuItem("THREED_CLONE_WINDOW") });
	// The 3D group menu differs from the 3D single-series menu below only by
	// THREED_GROUP_KEY_IMAGE and THREED_GROUP_UNGROUP. The single-series menu has
	// STUDY_COMPARISON_STUDY_MENU and ASERIES_CLEAR_SERIES_WINDOW instead.
	setThreedThreedGroupSeriesMenu(menu);

	//3dThreedSingleSeries
	menu = new Menu(new MenuItem[] { new MenuItem("ASERIES_SET_MOUSE_MODE"), new MenuItem("SEPARATOR"),
		new MenuItem("THREED_ZOOM"), new MenuItem("THREED_ROTATE"), new MenuItem("THREED_SET_KEY_IMAGE"),
		new MenuItem("STUDY_COMPARISON_STUDY_MENU"),
		new MenuItem("SEPARATOR"),
		new MenuItem("ASERIES_DICOM_OVERLAY_TOGGLE"), new MenuItem("THREED_SHOW_ANNOTATIONS"),
		new MenuItem("ASERIES_SLICE_POSITION_INDICATOR_TOGGLE"), new MenuItem("THREED_MPR_SLAB_TOGGLE"),
		new MenuItem("THREED_MIP_FULL_VOLUME"),
		new MenuItem("ASERIES_ENTER_SUV_INFO"), new MenuItem("SEPARATOR"),
		new MenuItem("THREED_WINDOW_LEVEL"),
		new MenuItem("THREED_PRESET_MENU"), new MenuItem("THREED_CHANGE_RENDER_TYPE"),
		new MenuItem("SEPARATOR"),
		new MenuItem("THREED_ADJUST_MPR_SLAB_THICKNESS_1"), new MenuItem("THREED_ADJUST_MPR_SLAB_THICKNESS_2"),
		new MenuItem("THREED_MANUAL_SLAB"),
		new MenuItem("SEPARATOR"), new MenuItem("THREED_MPR_MOVIE_RECORDED_MENU"),
		new MenuItem("THREED_MPR_SERIES_CREATION_MENU"), new MenuItem("ASERIES_CLEAR_SERIES_WINDOW"),
		new MenuItem("SEPARATOR"),
		new MenuItem("THREED_SAVE_3D_IMAGE"), new MenuItem("THREED_PRINT_3D_IMAGE"),
		new MenuItem("THREED_CLONE_WINDOW") });
	// Last step of the static block; once it finishes, every menu field holds a non-null Menu
	// unless a public setter later replaces it.
	setThreedThreedSingleSeriesMenu(menu);
    }


    /**
     * @return the patientDashboardMenu
     */
    public static Menu getPatientDashboardMenu() {
	// Returns the stored reference itself; nothing here copies it, so every caller receives the
	// same instance.
	return patientDashboardMenu;
    }

    /**
     * @param value
     *            the patientDashboardMenu to set
     */
    public static void setPatientDashboardMenu(Menu value) {
	// Replaces only the field. The menu stays out of menuMaps, so getPreference is unaffected.
	patientDashboardMenu = value;
    }

    
    /**
     * @return the studyMenu
     */
    public static Menu getStudyMenu() {
	return studyMenu;
    }

    /**
     * @param studyMenu
     *            the studyMenu to set
     */
    private static void setStudyMenu(Menu studyMenu) {
	// Private, so only the static block can set the study menu. This keeps the field and its
	// menuMaps entry pointing at one object.
	MenuSettings.studyMenu = studyMenu;
    }

    /**
     * @return the fullScreenImageMenu
     */
    public static Menu getFullScreenImageMenu() {
	return fullScreenImageMenu;
    }

    /**
     * @param fullScreenImageMenu
     *            the fullScreenImageMenu to set
     */
    public static void setFullScreenImageMenu(Menu fullScreenImageMenu) {
	// Replacing the full-screen menu does not touch the image or study menus it shares keys with.
	MenuSettings.fullScreenImageMenu = fullScreenImageMenu;
    }

    /**
     * @return the imageMenu
     */
    public static Menu getImageMenu() {
	return imageMenu;
    }

    /**
     * @param imageMenu
     *            the imageMenu to set
     */
    public static void setImageMenu(Menu imageMenu) {
	// After replacement, getImageMenu returns the new value; menus built earlier from the same
	// keys remain as they were.
	MenuSettings.imageMenu = imageMenu;
    }

    /**
     * @return the keyImageMenu
     */
    public static Menu getKeyImageMenu() {
	return keyImageMenu;
    }

    /**
     * @param keyImageMenu
     *            the keyImageMenu to set
     */
    public static void setKeyImageMenu(Menu keyImageMenu) {
	// Public like most setters here, so the key image menu can be swapped at run time.
	MenuSettings.keyImageMenu = keyImageMenu;
    }

    /**
     * @return the threedMprGroupSeriesMenu
     */
    public static Menu getThreedMprGroupSeriesMenu() {
	return threedMprGroupSeriesMenu;
    }

    /**
     * @param threedMprGroupSeriesMenu
     *            the threedMprGroupSeriesMenu to set
     */
    public static void setThreedMprGroupSeriesMenu(Menu threedMprGroupSeriesMenu) {
	// Changes only this field; no map entry exists for the MPR group key to keep in step.
	MenuSettings.threedMprGroupSeriesMenu = threedMprGroupSeriesMenu;
    }

    /**
     * @return the threedMprSingleSeriesMenu
     */
    public static Menu getThreedMprSingleSeriesMenu() {
	return threedMprSingleSeriesMenu;
    }

    /**
     * @param threedMprSingleSeriesMenu
     *            the threedMprSingleSeriesMenu to set
     */
    public static void setThreedMprSingleSeriesMenu(Menu threedMprSingleSeriesMenu) {
	// Does not update the fusion menu, which was built as a separate array from nearly the same
	// keys.
	MenuSettings.threedMprSingleSeriesMenu = threedMprSingleSeriesMenu;
    }

    /**
     * @return the threedThreedGroupSeriesMenu
     */
    public static Menu getThreedThreedGroupSeriesMenu() {
	return threedThreedGroupSeriesMenu;
    }

    /**
     * @param threedThreedGroupSeriesMenu
     *            the threedThreedGroupSeriesMenu to set
     */
    public static void setThreedThreedGroupSeriesMenu(Menu threedThreedGroupSeriesMenu) {
	// Overwrites the field alone; getPreference with THREED_THREED_GROUP_SERIES_MENU stays null
	// either way.
	MenuSettings.threedThreedGroupSeriesMenu = threedThreedGroupSeriesMenu;
    }

    /**
     * @return the threedThreedSingleSeriesMenu
     */
    public static Menu getThreedThreedSingleSeriesMenu() {
	return threedThreedSingleSeriesMenu;
    }

    /**
     * @param threedThreedSingleSeriesMenu
     *            the threedThreedSingleSeriesMenu to set
     */
    public static void setThreedThreedSingleSeriesMenu(Menu threedThreedSingleSeriesMenu) {
	// Same pattern as the other public setters: a plain static assignment with no map update.
	MenuSettings.threedThreedSingleSeriesMenu = threedThreedSingleSeriesMenu;
    }

    public static Menu getThreedMprFusionSingleSeriesMenu() {
	// Returns the fusion variant of the MPR single-series menu built in the static block.
	return threedMprFusionSingleSeriesMenu;
    }

    public static void setThreedMprFusionSingleSeriesMenu(Menu threedMprFusionSingleSeriesMenu) {
	MenuSettings.threedMprFusionSingleSeriesMenu = threedMprFusionSingleSeriesMenu;
    }

    public static Menu getAnnotationMenu() {
	// Returns the two-item delete menu unless a caller has replaced it through the setter below.
	return annotationMenu;
    }

    public static void setAnnotationMenu(Menu annotationMenu) {
        MenuSettings.annotationMenu = annotationMenu;
    }

    /**
     * @return the Menu associated with a key
     */
    public static Menu getPreference(String theKey) {
	// Reads menuMaps directly. For example, getPreference("studyMenu") returns the study menu,
	// while getPreference(IMAGE_MENU) returns null because only STUDY_MENU was ever put. Per
	// HashMap, a null key also yields null here, since no null key is stored.
	return menuMaps.get(theKey);
    }

    /**
     * @return the basicImageMenu
     */
    public static Menu getBasicImageMenu() {
	// Returns the single-item menu built in the static block.
	return basicImageMenu;
    }

    /**
     * @param basicImageMenu
     *            the basicImageMenu to set
     */
    private static void setBasicImageMenu(Menu basicImageMenu) {
	// Private, so the basic image menu cannot be replaced from outside the class.
	MenuSettings.basicImageMenu = basicImageMenu;
    }

    public static Menu getQcImageMenu() {
	// The QC menu has no map key, so this getter is its only access path.
	return qcImageMenu;
    }

    private static void setQcImageMenu(Menu qcImageMenu) {
	// Private and called only from the static block, so the QC menu is fixed after class
	// initialization.
	MenuSettings.qcImageMenu = qcImageMenu;
    }
    
}
