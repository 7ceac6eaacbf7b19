package com.torvodor.preferences;

/**
 * Constants hold preference key text, and the worklist auto-cache keys use dotted lower-case text.
 * Most defaults live in the DefaultValues classes, but the cache pause pair keeps its defaults
 * here, beside the keys.
 */
public class LocalPreferenceKey {

	/**
	 * Values don't always spell the constant name, so trace stored entries by the value. For
	 * example, WEB_BROWSER_TABBED_VIEWPORT_RECT is "webBrowserViewport" and CLOSEST_SERVERS is
	 * "closestServerConfiguration".
	 */
	public static final String APP_WINDOW_RECT = "appWindow";
	public static final String SECONDARY_APP_WINDOW_RECT = "secondaryAppWindow";
	public static final String MAX_WINDOW_RECT = "maxWindow";	
    public static final String WEB_BROWSER_TABBED_VIEWPORT_RECT = "webBrowserViewport";
    public static final String PATIENT_PRIOR_THUMBNAILS_RECT = "patientPriorThumbnailsWindow";
    public static final String RECENT_STUDIES_DIALOG_RECT = "recentStudiesDialogWindow";
    public static final String SEPARATE_SERIES_WINDOW_RECT = "separateSeriesWindow";
    public static final String KEY_IMAGE_MONTAGE_RECT = "keyImageMontageWindow";
    public static final String KEY_IMAGE_MONTAGE_RECT_NON_PRIMARY = "keyImageMontageNonPrimaryWindow";
    public static final String SEPARATE_MPR_VIEWPORT_RECT = "separateMprWindow";
    public static final String SEPARATE_SINGLE3D_VIEWPORT_RECT = "separateSingle3DWindow";
    public static final String FOREIGN_QUERY_VIEWPORT_RECT = "foreignQueryWindow";
    public static final String SECONDARY_RTWL_VIEWPORT_RECT = "secondaryWorklistWindow";
    public static final String VOICE_LINK_RECT = "voiceLinkWindow";
    public static final String ICON_SIZE = "iconSize";
    public static final String AUTOLOGOUT_TIMEOUT = "autologoutTimeout";
    public static final String DEFAULT_PRINTER = "defaultPrinter";
    
    public static final String CACHE_PAUSE_INTERVAL = "cachePauseInterval"; //Value in minutes
    public static final String RESUME_CACHE_AFTER_PAUSE = "resumeCacheAfterPause";

    /**
     * Default for CACHE_PAUSE_INTERVAL, in minutes like the key.
     */
    public static final int CACHE_PAUSE_INTERVAL_DEFAULT = 0 ; 
    /**
     * Default for RESUME_CACHE_AFTER_PAUSE.
     */
    public static final boolean RESUME_CACHE_AFTER_PAUSE_DEFAULT = true;
    
    public static final String MERGE_MESSENGER_USER_STATUS_MESSAGE = "mergeMessengerUserStatusMessage";
    
    public static final String CLOSEST_SERVERS = "closestServerConfiguration";

    
    /**
     * This preference controls whether or not worklist auto-cache is enabled
     */
    public static final String WL_AUTOCACHING_ENABLED = "wl.autocaching.enabled"; 

    /**
     * This preference is the disk quota (in MB) for the worklist auto-cache
     */
    public static final String WL_AUTOCACHING_DISKQUOTA = "wl.autocaching.diskquota";

    /**
     * This preference is the frequency (in seconds) that the cache-cleanup thread is started
     */
    public static final String WL_AUTOCACHING_CLEANUP_FREQUENCY = "wl.autocaching.cleanup.frequency";

    /**
     * This preference is the maximum age (in minutes) that a study will stay in the cache, even if the disk quota has not been reached
     */
    public static final String WL_AUTOCACHING_MAXIMUM_AGE = "wl.autocaching.maximum.age";

    /**
     * This preference is the number of download threads for worklist auto-cache
     */
    public static final String WL_AUTOCACHING_DOWNLOAD_THREADS = "wl.autocaching.download.threads";

    /**
     * This preference is the number of decompression threads for worklist auto-cache
     */
    public static final String WL_AUTOCACHING_DECOMPRESSION_THREADS = "wl.autocaching.decompression.threads";
    
    /**
     * This preference is used to store the Last used Marktation Editor font size
     */
    public static final String MARKTATION_EDITOR_FONT_SIZE ="marktationEditorFontSize";
    
    
    public static final String OPTIMIZE_PAGING ="optimizePaging";

    
    
    
}
