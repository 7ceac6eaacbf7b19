/*
 * Holds the viewer's user preferences, site configurations, privileges and machine-local settings
 * in memory, and writes changes back to the server and to local properties files. Callers share
 * the instance from getInstance; loadPreferences fills everything from the server when a URL is
 * given, or from fixed privilege lists in offline and CD mode. Typed getters parse the stored
 * strings and fall back to caller defaults, while setters record edits in "modified" maps and
 * notify listeners. The listener registered in the constructor answers each notification by
 * rescheduling a server save and a local file save five seconds out, so bursts of edits collapse
 * into one write. Parsed overlays, toolbar buttons and keyboard shortcuts are cached in static
 * fields that are cleared when their source key changes.
 */
package com.torvodor.preferences;

import com.torvodor.client.authentication.AuthData;
import com.torvodor.client.authentication.AuthManager;
import com.torvodor.client.utilities.PasswordEncryption;
import com.torvodor.preferences.model.DicomOverlayPreference;
import com.torvodor.preferences.model.KeyboardShortcutPreferences;
import com.torvodor.preferences.model.MouseActionItem;
import com.torvodor.preferences.model.MouseActionPreference;
import com.torvodor.preferences.model.MouseModeListItem;
import com.torvodor.preferences.model.MouseModePreference;
import com.torvodor.preferences.model.QCTablePreference;
import com.torvodor.preferences.model.SeriesLayout;
import com.torvodor.preferences.model.ServerConfiguration;
import com.torvodor.preferences.model.StatusPreferences;
import com.torvodor.preferences.model.ToolBar;
import com.torvodor.preferences.model.ToolBarButton;
import com.torvodor.preferences.model.WindowLevelPresetPreferences;
import com.torvodor.preferences.model.WorklistPreferences;
import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.util.ApplicationDirectoryLocator;
import com.torvodor.util.EncryptedRollingFileAppender;
import com.torvodor.util.MPSerializer;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.MonitorConfigurationInfo;
import com.torvodor.viewer.container.MouseModeSet;
import com.torvodor.viewer.remote.client.AccessControlServiceClient;
import com.torvodor.viewer.remote.client.ServerConfigurationServiceClient;
import com.torvodor.viewer.remote.client.User;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.util.ClosestServerInfo;
import com.torvodor.viewer.util.FileUtils;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.pacs.preferences.ClosestServerManager;
import com.zennerel.pacs.services.ConfigurationDto;
import com.zennerel.pacs.services.PreferenceDto;
import com.zennerel.pacs.services.PrivilegeDto;
import com.zennerel.pacs.services.TemplatedUserManagementService;
import com.zennerel.viewer.synth.ui.ActionButtonManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import org.apache.log4j.Logger;

/**
 * PreferenceManager manages all the Viewer-related preferences
 */
public class PreferenceManager {

    /**
     * The default site id
     */
    public static final int DEFAULT_SITE_ID = 1;

    /**
     * Mode values stored in itsOnlineState; only MODE_ONLINE makes isOnline true, and the mode
     * passed to loadPreferences decides which privilege list is built and whether any server call
     * is made.
     */
    private static final int MODE_ONLINE = 0;

    /**
     * Offline mode: loadPreferences makes no server calls and grants a fixed list of local-viewing
     * privileges.
     */
    private static final int MODE_OFFLINE = 1;
    
    /**
     * CD mode: chosen by the public loadPreferences when no URL is given and the viewer was
     * launched from CD; it gets its own fixed privilege list and no server calls.
     */
    private static final int MODE_CD = 2;
    /**
     * The preferences map.
     */
    private Map<String, String> itsPreferenceMap = new HashMap<String, String>();

    /**
     * User preference edits not yet sent to the server; setPreference writes to both this map and
     * itsPreferenceMap, and savePreferences drains it, putting entries back if the send fails.
     */
    private Map<String, String> itsModifiedPreferenceMap = new HashMap<String, String>();

    /**
     * Keys the server marked final; setPreference and its overloads ignore writes to these keys
     * without notifying anyone.
     */
    private List<String> itsReadOnlyPreferences = new ArrayList<String>();

    /**
     * Site configuration keys the server marked final, rebuilt whenever site configurations are
     * fetched during load or restore.
     */
    private List<String> itsReadOnlyConfigurations = new ArrayList<String>();

    /**
     * Per-user, per-server settings read from itsLocalPrefFile; getLocalPreference consults this
     * first and the shared caching properties only on a miss.
     */
    private Properties itsUserLocalPreferences = new Properties();

    /**
     * Set by setLocalPreference and cleared after a successful write, so saveLocalPreferences
     * rewrites the per-user file only when something changed since the last write.
     */
    private boolean isLocalPreferenceModified = false;

    /**
     * Absolute path of the per-user config directory, set during loadPreferences; both the
     * per-user preference file and the per-user Caching.properties are resolved against it.
     */
    private String itsUserSpecificConfigDir;

    /**
     * Null until loadPreferences resolves it; saveLocalPreferences writes the per-user properties
     * here.
     */
    private File itsLocalPrefFile;

    /**
     * The first %s is the user name and the second the server host from getServerName; e.g. user
     * "user1" on host "srv1" gives PACSLocalData-user1-srv1.properties, and with no server URL the
     * host part is empty, giving PACSLocalData-user1-.properties.
     */
    private static final String PREF_LOCAL_FILENAME_PATTERN = "PACSLocalData-%s-%s.properties";

    /**
     * Shared Caching.properties file, resolved by loadCachingPropertiesIfModified;
     * saveCachingProperties writes to whatever file this last pointed at.
     */
    private File itsCachingPropertiesFile;

    /**
     * Machine-wide caching settings, seeded with defaults by the constructor and replaced
     * wholesale whenever the shared file is found newer; keys with the wl.autocaching. prefix and
     * closestServerConfiguration are routed here by setLocalPreference.
     */
    private final Properties itsCachingProperties = new Properties();
    
    /**
     * Last-modified time of the shared caching file when it was last read; it starts at 0, so the
     * first existing file (whose time differs from 0) is read, and later reads happen only when
     * the time changes.
     */
    private static long itsCachingPropertiesModifiedTimeStamp = 0; 

    public static final String CACHING_PROPERTIES_FILENAME = "Caching.properties";

    /**
     * Prefix that makes setLocalPreference store a key in the shared caching properties instead of
     * the per-user file.
     */
    public static final String WL_AUTOCACHING_PREFIX = "wl.autocaching.";

    /**
     * Per-host keys are this prefix plus the primary server host, optionally followed by the user
     * name or password suffix below; upgradeOldCachingProperties reads them to build a
     * closest-server entry and then removes all three.
     */
    public static final String WL_AUTOCACHING_CLOSESTSERVER_PREFIX = WL_AUTOCACHING_PREFIX + "closestserver.";

    /**
     * These empty defaults make a missing per-host entry read as an empty string, which the
     * upgrade then treats the same as absent through isNullOrEmpty.
     */
    public static final String WL_AUTOCACHING_CLOSESTSERVER_DEFAULT = "";

    public static final String WL_AUTOCACHING_CLOSESTSERVER_USERNAME_SUFFIX = ".username";

    public static final String WL_AUTOCACHING_CLOSESTSERVER_USERNAME_DEFAULT = "";

    public static final String WL_AUTOCACHING_CLOSESTSERVER_PASSWORD_SUFFIX = ".password";

    public static final String WL_AUTOCACHING_CLOSESTSERVER_PASSWORD_DEFAULT = "";

    /**
     * The site configuration map.
     */
    private HashMap<String, String> itsSitePreferenceMap = new HashMap<String, String>();

    /**
     * Site configuration edits waiting for savePreferences, which sends them for DEFAULT_SITE_ID.
     */
    private Map<String, String> itsModifiedSitePreferenceMap = new HashMap<String, String>();

    /**
     * Permitted privileges list.
     */
    private List<String> itsPrivilegeList = new ArrayList<String>();

    /**
     * Reloaded at the start of every full load, from the server URL when online and with a null
     * URL otherwise; load failures are logged and loading continues.
     */
    private final ServerConfiguration itsServerConfiguration;
    private static final Logger itsLogger = Logger.getLogger(PreferenceManager.class);
    /**
     * Created lazily by the synchronized getInstance.
     */
    private static PreferenceManager itsInstance; // The single static instance of this class
    /**
     * Volatile because it is read outside the locks; set at the end of the private loadPreferences
     * and again by the public one, and used there to skip a reload when URL, user and mode are
     * unchanged.
     */
    private volatile boolean itsInitialized = false;

    /**
     * Kept without a trailing slash; service clients are looked up with "/" appended again.
     */
    private String itsServerURL = null;
    /**
     * User name used in the local file name and in the reload comparison; itsUserLogin, not this,
     * is the id sent to the user management service.
     */
    private String itsUserName = null;
    /**
     * Client id taken from the server's client info during an online load; privilege, preference
     * and save calls all use it.
     */
    private String itsUserLogin = null;
    private TemplatedUserManagementService itsUserMgmtServiceClient = null;
    /**
     * Starts online, so isOnline reports true until a load chooses another mode.
     */
    private int itsOnlineState = MODE_ONLINE;
    /**
     * Set true before each server call and after successful sends; handleServerConnectionProblem
     * shows its dialog only while this is true and then clears it, so a run of failures yields one
     * dialog until a later call sets it again.
     */
    private boolean itsConnectedToServer = false;

    /**
     * Listeners told the key of each changed preference; the constructor places the saving
     * listener in this list first.
     */
    private final ArrayList<PreferenceChangeListener> itsPreferenceChangeListeners = new ArrayList<PreferenceChangeListener>();

    /**
     * Separate list for keyboard shortcut changes, notified with a command code rather than a
     * preference key.
     */
    private final ArrayList<KeyboardShortcutPreferences.KeyboardShortcutPreferenceChangeListener> itsKeyboardShortcutPreferenceChangeListeners = new ArrayList<KeyboardShortcutPreferences.KeyboardShortcutPreferenceChangeListener>();

    /**
     * One worker thread runs the delayed saves one at a time; dispose shuts it down with
     * shutdownNow.
     */
    private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    /**
     * Pending delayed server save; each change replaces it, so only the last change within five
     * seconds leads to a save.
     */
    private ScheduledFuture<?> saveServerFuture;

    /**
     * Pending delayed local-file save, replaced on each change in the same way as
     * saveServerFuture.
     */
    private ScheduledFuture<?> saveLocalFuture;

    // This object is used to lock the Preferences for doing any modifications to them
    private final Object itsPrefPrivLock = new Object();

    public static final int DEFAULT_NUMBER_OF_COMPARISON_STUDIES_IN_THUMBNAIL = 10;

    /**
     * Stored as enum constant names, e.g. "TOP", so they can be compared with string preference
     * values.
     */
    public static final String DEFAULT_VIEWER_THUMBNAIL_LOCATION = EnumPreferenceTypes.DisplayLocation.TOP.name();

    public static final String DEFAULT_APP_TOOLBAR_LOCATION = EnumPreferenceTypes.DisplayLocation.TOP.name();

    public static final int DEFAULT_LIMIT_PRECACHED_RELEVANT_PRIORS = 4;
    
    /**
     * Static flag set by loadAuthData's completion step on the event thread when the server
     * returns non-empty other data for the patient synopsis application.
     */
    public static boolean isPsConfigured = false;

    /**
     * Registering the saver first means every later notification schedules saves; seeding the
     * caching defaults lets caching keys resolve before any file has been read.
     */
    private PreferenceManager() {
        itsServerConfiguration = new ServerConfiguration();
        itsPreferenceChangeListeners.add(new InnerPreferenceChangeListener());
        setCachingPropertiesToDefaults();
    }

    /**
     * Returns the sole instance of this class creating it first if necessary
     */
    public synchronized static PreferenceManager getInstance() {
        // The method is synchronized on the class, so concurrent first calls create only one
        // instance.
        if (itsInstance == null) {
            itsInstance = new PreferenceManager();
        }

        return itsInstance;
    }

    /**
     * Shuts down the PreferenceManager.
     */
    public synchronized static void releaseInstance() {
        // Disposing cancels the delayed saves and performs them directly on the calling thread.
        if (itsInstance != null) {
            itsInstance.dispose();
        }
    }

    /**
     * Returns the server configuration used for this viewer session.
     */
    public ServerConfiguration getServerConfiguration() {
        return itsServerConfiguration;
    }

    /**
     * Get the value of a preference key.
     */
    public String getPreference(final String key) {
        // Reads take the shared lock so they do not interleave with the bulk rewrites done by
        // loads and reloads.
        synchronized (itsPrefPrivLock) {
            return itsPreferenceMap.get(key);
        }
    }

    /**
     * Get the value of a preference key, with a default value parameter to use if the preference key does not exist.
     */
    public String getPreference(final String key, final String defaultValue) {
        // Null covers both a missing key and a key stored with a null value.
        String value = getPreference(key);
        if (value == null) {
            value = defaultValue;
        }

        return value;
    }

    /**
     * Get the preference map.
     */
    public Map<String, String> getPreferences() {
        synchronized (itsPrefPrivLock) {
            // The unmodifiable view wraps the live map, so later changes show through it.
            return Collections.unmodifiableMap(itsPreferenceMap);
        }
    }

    /**
     * Get a preference key value as a boolean.
     */
    public boolean getPreferenceAsBoolean(final String key, final boolean defaultValue) {
        // Boolean.parseBoolean returns true only for "true" in any letter case; any other present
        // value, such as "yes", reads as false rather than as the default.
        return convertStringToBoolean(getPreference(key), defaultValue);
    }

    /**
     * Get a preference key value as an int.
     */
    public int getPreferenceAsInt(final String key, final int defaultValue) {
        // Text that is not an integer, e.g. "12px", logs a warning and returns the default.
        return convertStringToInt(key, getPreference(key), defaultValue);
    }

    public float getPreferenceAsFloat(final String key, final float defaultValue) {
        return convertStringToFloat(key, getPreference(key), defaultValue);
    }

    /**
     * Get the value of a preference key with modality.
     */
    public String getPreferenceForModality(final String key, final String modality) {
        // E.g. key "layout" with modality "CT" looks up "layout.CT" first and falls back to plain
        // "layout"; a null modality looks up "layout.null" before the fallback.
        final String prefKey = key + "." + modality;

        String prefValue = this.getPreference(prefKey);
        if (prefValue == null) {
            // If no value for the given modality, return the default value
            prefValue = this.getPreference(key);
        }
        return prefValue;
    }

    /**
     * Get a preference as a boolean with modality.
     */
    public boolean getPreferenceForModalityAsBoolean(final String key,
            final String modality,
            final boolean defaultValue) {
        final String value = getPreferenceForModality(key, modality);
        boolean bValue = defaultValue;

        if (value != null) {
            // Only a missing value yields the default; any present value is parsed, so an
            // unrecognised one becomes false.
            bValue = Boolean.parseBoolean(value);
        }
        return bValue;
    }

    /**
     * Get Preference For Modality As Layout
     */
    public SeriesLayout getPreferenceForModalityAsLayout(final String key,
            final String modality,
            final SeriesLayout defaultValue) {
        final String prefValue = getPreferenceForModality(key, modality);
        SeriesLayout layout = defaultValue;

        if (prefValue != null) {
            try {
                // "2x3" splits into "2" and "3", giving 2 rows and 3 columns; "2x" leaves no
                // second item and "ax3" fails to parse, so both log a warning and return the
                // default.
                final String[] items = prefValue.split("x");
                layout = new SeriesLayout(Integer.parseInt(items[0]), Integer.parseInt(items[1]));
            } catch (final Exception e) {
                itsLogger.warn(String.format(
                        "Invalid series layout format for modality %s, preference value: %s. Expecting: <rows>x<columns>",
                        modality, prefValue));
                layout = defaultValue;
            }
        }

        return layout;
    }

    /**
     * The delimiter is a regular expression for String.split; parts are trimmed and blank ones
     * dropped, e.g. " a, ,b " gives ["a","b"]. A missing, empty or all-blank value returns null
     * rather than an empty array.
     */
    public String[] getPreferenceAsArray(final String key, final String delimiter) {
        String[] resultArray = null;

        final String preference = getPreference(key);

        final List<String> valueList = new ArrayList<String>();
        if (preference != null && preference.length() > 0) {
            final String[] elements = preference.split(delimiter);
            for (final String element : elements) {
                if (element != null && element.trim().length() > 0) {
                    valueList.add(element.trim());
                }
            }
        }

        if (valueList.size() > 0) {
            resultArray = valueList.toArray(new String[valueList.size()]);
        }

        return resultArray;
    }

    /**
     * Get a preference as an array of strings, using a comma delimited list.
     */
    public String[] getPreferenceAsArray(final String key) {
        return getPreferenceAsArray(key, ",");
    }

    // Get a preference as a Color
    public Color getPreferenceAsColor(final String key, final Color defaultValue) {
        final String prefValue = getPreference(key);
        Color color = defaultValue;

        if (prefValue != null) {
            // Expects hex RRGGBB or RRGGBBAA; convertStringToColor returns null for bad hex, and
            // the check below turns that back into the default.
            color = convertStringToColor(key, prefValue, defaultValue);

            if (color == null) {
                color = defaultValue;
            }
        }

        return color;

    }

    /**
     * Get a preference as a <code>ToolBar</code>
     */
    public ToolBar getPreferenceAsToolBar(final String key) {
        ToolBar aBar = null;
        final String prefValue = getPreference(key);
        if (prefValue != null) {
            try {
                // Parse failures are logged and the method returns null; nothing is cached here,
                // unlike the toolbar button getter.
                aBar = ToolBar.fromString(prefValue, key);
            } catch (final Exception e) {
                itsLogger.warn("Exception parsing preference " + key + " as ToolBar. Preference value: "
                        + prefValue, e);
            }
        }

        return aBar;

    }

    /**
     * Get a preference as a <code>ToolBarButton</code>
     */
    public ToolBarButton getPreferenceAsToolBarButton(final String key) {
        // A key cached with a null value records a missing or unparsable preference so it is not
        // parsed again; containsKey tells that apart from a key that was never looked up.
        ToolBarButton aToolBarButton = null;
        boolean isCached = false;
        synchronized (toobarButtonPreferenceMap) {
            aToolBarButton = toobarButtonPreferenceMap.get(key);
            isCached = (aToolBarButton != null) || toobarButtonPreferenceMap.containsKey(key);
        }
        if (!isCached) {
            // Parsing runs outside the cache lock, so two threads may parse the same key at once;
            // the later put wins.
            final String aPreferenceValue = getPreference(key);
            if (aPreferenceValue != null) {
                try {
                    aToolBarButton = ToolBarButton.fromString(aPreferenceValue, key);

                } catch (final Exception e) {
                    itsLogger.warn("Exception parsing preference " + key + " as ToolBarButton. Preference value: "
                            + aPreferenceValue, e);
                }
            }
            synchronized (toobarButtonPreferenceMap) {
                // This cache is emptied by setPreference for any key containing "ToolBar", by
                // removePreference for the overlay modality key, and by reloadPreferences.
                toobarButtonPreferenceMap.put(key, aToolBarButton);
            }
        }
        return aToolBarButton;
    }

    /**
     * Check to see if the preference is read-only.
     */
    public boolean isPreferenceReadOnly(final String key) {
        synchronized (itsPrefPrivLock) {
            // Linear search of the final keys collected during the last load or reload.
            return itsReadOnlyPreferences.contains(key);
        }
    }

    /**
     * Get the user specific keyboard shortcuts for viewer
     */
    public KeyboardShortcutPreferences getUserKeyboardShortcutPreferences() {
        // The parsed shortcuts live in a static field shared by every instance; setting or
        // removing "userKeyboardShortCuts" and each load or reload reset it to null.
        boolean isCached = false;

        synchronized (syncObject) {
            // Null doubles as "not cached", so when the preference is absent the lookup and parse
            // repeat on every call.
            isCached = keyboardShortcutPreferences != null;
        }
        if (!isCached) {
            final String prefValue = this.getPreference("userKeyboardShortCuts");
            KeyboardShortcutPreferences keyBoardPref = null;

            if (prefValue != null) {
                keyBoardPref = KeyboardShortcutPreferences.fromString(prefValue);
            }
            synchronized (syncObject) {
                keyboardShortcutPreferences = keyBoardPref;
            }
        }
        return keyboardShortcutPreferences;
    }

    /**
     * Get the worklist custom filters preferences
     */
    public WorklistPreferences getWorklistPreferences() {
        // Parsed again on every call; no cache is kept for worklist filters.
        final String prefValue = getPreference("worklistPreferences");
        WorklistPreferences worklistPref = null;

        if (prefValue != null) {
            worklistPref = WorklistPreferences.fromString(prefValue);
        }
        return worklistPref;
    }

    /**
     * Get the custom search preferences
     */
    public WorklistPreferences getCustomSearchPreferences() {
        // Custom searches come from the site configuration map, not the user preferences, but
        // parse into the same type as worklist filters.
        final String prefValue = getSitePreference("customSearchPreferences");
        WorklistPreferences worklistPref = null;

        if (prefValue != null) {
            worklistPref = WorklistPreferences.fromString(prefValue);
        }
        return worklistPref;
    }

    /**
     * Get Window level preset default preferences
     */
    public WindowLevelPresetPreferences getWindowLevelPresetPreferences() {
        final String prefValue = getPreference("windowLevelPreferences");
        WindowLevelPresetPreferences windowLevelPresetsPref = null;

        if (prefValue != null) {
            windowLevelPresetsPref = WindowLevelPresetPreferences.fromString(prefValue);
        }
        return windowLevelPresetsPref;
    }

    /**
     * Get the Viewer Mouse Mode preference for a given type of Viewport and Modality
     */
    public MouseModePreference getMouseModePreference(final String viewPort, final String modality) {
        // E.g. viewport "series" and modality "MR" try "mouseMode.series.MR" and then
        // "mouseMode.series"; a null modality goes straight to the viewport key.
        String prefKey = "mouseMode" + "." + viewPort + "." + modality;
        if (modality == null) {
            prefKey = "mouseMode" + "." + viewPort;
        }
        String prefValue = this.getPreference(prefKey);
        // Use default if no value for the viewport and modality specified
        if (modality != null && prefValue == null) {
            prefKey = "mouseMode" + "." + viewPort;
            prefValue = this.getPreference(prefKey);
        }
        MouseModePreference mousePref = null;

        if (prefValue != null) {
            try {
                mousePref = MouseModePreference.fromString(prefValue);
            } catch (final Exception e) {
                itsLogger.warn("Exception parsing mouse mode preference. Preference value: " + prefValue
                        + ". Modality: " + modality + ". View port: " + viewPort, e);
            }
        }

        return mousePref;
    }

    /**
     * Get the Viewer Mouse Actions preference for a given type of Viewport
     */
    public MouseActionPreference getMouseActionPreference(final String viewPort) {
        // A new object is returned each call; for an empty or null viewport or an absent key it
        // keeps the map it was constructed with.
        final MouseActionPreference mouseActionPref = new MouseActionPreference();
        if ((!StringUtils.isNullOrEmpty(viewPort))) {
            final String prefValue = getPreference("mouseAction" + "."
                    + viewPort);
            if (prefValue != null) {
                final Map<MouseActionItem.MouseKey, MouseActionItem> fromString = mouseActionPref.fromString(prefValue);
                mouseActionPref.setMouseActionsMap(fromString);
            }
        }
        return mouseActionPref;
    }

    /**
     * Get the Set of tools in the preferences, depending on the type fo viewport 2d vs. 3d
     */
    public Set<String> getMouseModeTools(final String viewPort) {
        final Set<String> allTools = new HashSet<String>();
        String[] mouseToolPrefes = null;
        // "2D" selects the two 2D viewport names; any other value, "3D" included, selects the five
        // 3D names, and a null viewport throws NullPointerException.
        if (viewPort.equals("2D")) {
            mouseToolPrefes = new String[] { "series",
                    "keyImageSeries" };
        } else {
            mouseToolPrefes = new String[] {
                    "3DMprGroupSeries",
                    "3DMprSingleSeries",
                    "3DGroupSeries",
                    "3DSingleSeries",
                    "3DMprFusionSingleSeries" };
        }

        for (final String mouseToolPref : mouseToolPrefes) {
            // The default mouse modes of each listed viewport are merged into one set, so names
            // shared by several viewports appear once.
            final MouseModeListItem[] mouseModeList = MouseModeSet.getDefaultMouseModeForViewPort(mouseToolPref);

            for (int anIndex = 0; anIndex < mouseModeList.length; anIndex++) {
                allTools.add(mouseModeList[anIndex].getMouseModeName());
            }
        }

        return allTools;
    }

    /**
     * Sets the given preference value for the given key.
     */
    public void setPreference(final String key, final String value) {
        this.setPreference(key, value, true);
    }

    /**
     * Read-only keys are dropped without notice. Otherwise the value goes into both the live map
     * and the pending-save map, then caches derived from that key are reset so the next getter
     * parses the new value.
     */
    public void setPreference(final String key, final String value, final boolean notify) {
        if (!isPreferenceReadOnly(key)) {
            synchronized (itsPrefPrivLock) {
                itsPreferenceMap.put(key, value);
                itsModifiedPreferenceMap.put(key, value);
            }

            // The overlay modality list decides which key each modality reads, so any change to it
            // invalidates every cached overlay.
            if ("dicomOverLayModalities".equals(key)) {
                synchronized (dicomOverlayPreferenceMap) {
                    dicomOverlayPreferenceMap.clear();
                }
            }

            if ("userKeyboardShortCuts".equals(key)) {
                synchronized (syncObject) {
                    keyboardShortcutPreferences = null;
                }

            }
            // Matching is by substring, so a change to any key containing "ToolBar" clears every
            // cached button.
            if (key != null && key.contains("ToolBar")) {
                synchronized (toobarButtonPreferenceMap) {
                    toobarButtonPreferenceMap.clear();
                }
            }

            // With notify false nothing schedules a save; the edit waits in the pending map until
            // a later notification or dispose sends it.
            if (notify) {
                notifyPreferenceChangeListeners(key);
            }

        }
    }

    public void setPreference(final String key, final boolean value) {
        this.setPreference(key, String.valueOf(value));
    }

    public void setPreference(final String key, final boolean value, final boolean notify) {
        this.setPreference(key, String.valueOf(value), notify);
    }

    public void setPreference(final String key, final int value, final boolean notify) {
        this.setPreference(key, String.valueOf(value), notify);
    }

    public void setPreference(final String key, final int value) {
        this.setPreference(key, value, true);
    }

    /**
     * Get a preference from the Local Preferences object.
     */
    public String getLocalPreference(final String key) {
        String prefValue = null;

        // A null or empty key returns null without touching either property set.
        if (!StringUtils.isNullOrEmpty(key)) {
            // synchronized on handling of itsUserLocalPreferences
            synchronized (itsPrefPrivLock) {
                // The per-user file wins; only on a miss is the shared caching file re-read if its
                // timestamp changed, so edits made to it by another process are picked up here.
                prefValue = itsUserLocalPreferences.getProperty(key);
                if (prefValue != null) {
                    return prefValue;
                }
                loadCachingPropertiesIfModified();
                return itsCachingProperties.getProperty(key);
            }
        }
        return prefValue;
    }

    public String getLocalPreference(final String key, final String defaultValue) {
        String prefValue = this.getLocalPreference(key);
        if (prefValue == null) {
            prefValue = defaultValue;
        }
        return prefValue;
    }

    public Rectangle getLocalPreferencesAsRectangle(final String key, final Rectangle defaultValue) {
        // Expects "x,y,width,height", e.g. "10,20,800,600"; anything else yields the default.
        return convertStringToRectangle(key, this.getLocalPreference(key), defaultValue);
    }

    public int getLocalPreferencesAsInt(final String key, final int defaultValue) {
        return convertStringToInt(key, this.getLocalPreference(key), defaultValue);
    }

    public boolean getLocalPreferenceAsBoolean(final String key, final boolean defaultValue) {
        return convertStringToBoolean(this.getLocalPreference(key), defaultValue);
    }

    /**
     * Set a preference in the Local Preferences object.
     */
    public void setLocalPreference(final String key, final String value) {
        this.setLocalPreference(key, value, true);
    }

    public void setLocalPreference(final String key, final String value, final boolean notify) {
        // Keys with the wl.autocaching. prefix and closestServerConfiguration go to the shared
        // caching properties, all others to the per-user properties; both paths set the same
        // modified flag.
        if ((!StringUtils.isNullOrEmpty(key) && key.startsWith(WL_AUTOCACHING_PREFIX))
                || "closestServerConfiguration".equals(key)) {
            synchronized (itsPrefPrivLock) {
                // Properties rejects null values, so passing a null value here throws
                // NullPointerException.
                itsCachingProperties.setProperty(key, value);
                isLocalPreferenceModified = true;
            }
        } else {
            synchronized (itsPrefPrivLock) {
                itsUserLocalPreferences.put(key, value);
                isLocalPreferenceModified = true;
            }
        }
        // Notifying reaches the saving listener, which writes the caching file and, if flagged,
        // the per-user file five seconds later.
        if (notify) {
            notifyPreferenceChangeListeners(key);
        }
    }

    public void setLocalPreference(final String key, final Rectangle value) {
        this.setLocalPreference(key, convertRectangleToString(value), true);
    }

    /**
     * Gets site preference for the given key.
     */
    public String getSitePreference(final String key) {
        synchronized (itsPrefPrivLock) {
            return itsSitePreferenceMap.get(key);
        }

    }

    /**
     * Get a site preference , with a default value parameter to use if the preference key does not exist.
     */
    public String getSitePreference(final String key, final String defaultValue) {
        String result = getSitePreference(key);
        if (result == null) {
            result = defaultValue;
        }

        return result;
    }

    /**
     * Get a site configuration key value as a boolean.
     */
    public boolean getSitePreferenceAsBoolean(final String key, final boolean defaultValue) {
        // Same rule as the user getter: only a missing value yields the default, and unrecognised
        // text reads as false.
        final String value = getSitePreference(key);
        if (value == null) {
            return defaultValue;
        }
        return Boolean.parseBoolean(value);
    }

    /**
     * Get a preference as a Color
     */
    public Color getSitePreferenceAsColor(final String key, final Color defaultValue) {
        final String prefValue = getSitePreference(key);
        Color color = defaultValue;

        if (prefValue != null) {
            color = convertStringToColor(key, prefValue, defaultValue);

            if (color == null) {
                color = defaultValue;
            }
        }

        return color;

    }

    /**
     * Get a site configuration key value as an integer.
     */
    public int getSitePreferenceAsInt(final String key, final int defaultValue) {
        final String value = getSitePreference(key);
        int intValue = defaultValue;
        if (value != null) {
            try {
                // Unlike getPreferenceAsInt, a malformed value here falls back silently without a
                // warning.
                intValue = Integer.parseInt(value);
            } catch (final NumberFormatException e) {
                intValue = defaultValue;
            }
        }
        return intValue;
    }
    
    public StatusPreferences getSiteStatusPreferences() {
        // Parsed from the "statusSelection" site key on every call.
        final String value = getSitePreference("statusSelection");
        StatusPreferences statusPreferences = null;
        if (value != null) {
            statusPreferences = StatusPreferences.fromString(value);
        }

        return statusPreferences;
    }

    /**
     * Overlay cache keyed by modality; a null value records that no usable preference was found
     * for it.
     */
    private static final Map<String, DicomOverlayPreference> dicomOverlayPreferenceMap = new HashMap<String, DicomOverlayPreference>();
    /**
     * Guards keyboardShortcutPreferences in the getter and in setPreference and removePreference.
     */
    private static final Object syncObject = new Object();

    private static KeyboardShortcutPreferences keyboardShortcutPreferences;
    private static final Map<String, ToolBarButton> toobarButtonPreferenceMap = new HashMap<String, ToolBarButton>();

    /**
     * These six keys match the defaults seeded by setCachingPropertiesToDefaults.
     */
    public static final List<String> itsWorkflowAcceleratorPreferenceKeys = Arrays.asList(new String[] {
            "wl.autocaching.enabled", "wl.autocaching.diskquota", "wl.autocaching.cleanup.frequency",
            "wl.autocaching.maximum.age", "wl.autocaching.download.threads", "wl.autocaching.decompression.threads" });
        
    public DicomOverlayPreference getDicomOverlay(final String modality) {
        DicomOverlayPreference dicomOverlay = null;
        boolean isCached = false;
        synchronized (dicomOverlayPreferenceMap) {
            dicomOverlay = dicomOverlayPreferenceMap.get(modality);
            // A cached null is treated as a hit, so a modality with no usable overlay is not
            // looked up again until the cache is cleared.
            isCached = dicomOverlay != null || dicomOverlayPreferenceMap.containsKey(modality);
        }
        if (!isCached) {
            String prefKey = "dicomOverLay" + "." + modality;
            final String overLayModalities = this
                    .getPreference("dicomOverLayModalities");

            // The modality-specific key is kept when the modality is non-empty and the
            // "dicomOverLayModalities" list is either absent or contains it; matching uses
            // indexOf, a substring test. E.g. with list "CT,MR", modality "CT" reads
            // "dicomOverLay.CT" and "US" reads plain "dicomOverLay".
            if (StringUtils.isNullOrEmpty(modality)
                    || (!StringUtils.isNullOrEmpty(modality) && overLayModalities != null && overLayModalities
                            .indexOf(modality) < 0)) {
                prefKey = "dicomOverLay";
            }
            String prefValue = this.getPreference(prefKey);
            // Use default if no value for the modality specified
            if (prefValue == null && !prefKey.equals("dicomOverLay")) {
                prefValue = this.getPreference("dicomOverLay");
            }

            if (prefValue != null) {
                try {
                    dicomOverlay = DicomOverlayPreference.fromString(prefValue);
                } catch (final Exception e) {
                    itsLogger.warn("Exception parsing DicomOverlay preference. Preference value: " + prefValue
                            + ". Modality:" + modality, e);
                }
            }
            synchronized (dicomOverlayPreferenceMap) {
                // The modality as given, null included, is the cache key; HashMap accepts a null
                // key.
                dicomOverlayPreferenceMap.put(modality, dicomOverlay);
            }

        }
        return dicomOverlay;
    }

    /**
     * Set the site preference for the given key.
     */
    private void setSitePreference(final String key, final String value, final boolean notify) {
        // Writes both the live and pending site maps; the public overloads pass notify true, which
        // schedules a save.
        synchronized (itsPrefPrivLock) {
            itsSitePreferenceMap.put(key, value);
            itsModifiedSitePreferenceMap.put(key, value);
        }

        if (notify) {
            notifyPreferenceChangeListeners(key);
        }
    }

    public void setSitePreference(final String key, final String value) {
        setSitePreference(key, value, true);
    }

    public void setSitePreference(final String key, final boolean value) {
        setSitePreference(key, String.valueOf(value), true);
    }

    /**
     * Check to see if the privilege has been granted
     *
     * @param key
     * @return true if granted.
     */
    public boolean hasPrivilege(final String key) {
        synchronized (itsPrefPrivLock) {
            // Exact-match lookup against ids from the server or the fixed lists built in
            // loadPreferences.
            return itsPrivilegeList.contains(key);
        }
    }

    /**
     * Check if the viewer is on-line
     *
     * @return whether viewer is currently on-line
     */
    public boolean isOnline() {
        return itsOnlineState == MODE_ONLINE;
    }

    /**
     * Loads the preferences from the Server.
     *
     * @param theServerURL
     * @param theUserName
     * @param theMode
     */
    private void loadPreferences(String theServerURL, final String theUserName, final int theMode) {
        // Removing the last "/" from the Server URL.
        String aCleanServerURL = theServerURL;
        if (aCleanServerURL != null && aCleanServerURL.endsWith("/")) {
            aCleanServerURL = aCleanServerURL.substring(0, aCleanServerURL.length() - 1);
        }

        // If it was initialized already, we only re-load if one of its key factors (server URL, log in or mode) changed
        if (itsInitialized) {

            // The reload is skipped when the stored and given URLs are both null, whatever the
            // user and mode, or when URL and user match ignoring case and the mode is unchanged.
            // The null test uses the URL as passed, before slash removal.
            if (((itsServerURL == null) && (theServerURL == null))
                    || ((aCleanServerURL != null) && aCleanServerURL.equalsIgnoreCase(itsServerURL)
                    && (theUserName != null) && theUserName.equalsIgnoreCase(itsUserName)
                    && (theMode == itsOnlineState))) {
                itsLogger.info("Preferences already loaded");
                return;
            }
        }

        // Session fields are replaced before any server call, so a later failure still leaves the
        // new URL, user and mode in place.
        itsUserName = theUserName;
        itsServerURL = aCleanServerURL;
        itsOnlineState = theMode;

       
        String clientLogEncryptionKey = null;
        byte[] clientEncryptionKey = null;
        if (isOnline()) {
            // Client info supplies ClientID as the login, an optional log key, and an optional
            // store key given as Base64 text and decoded to bytes here.
            final Properties clientInfo = WebServiceClientCache.getInstance().getProviderServiceClient(itsServerURL + "/").getClientInfo();

            itsUserLogin = clientInfo.getProperty("ClientID");
            clientLogEncryptionKey = clientInfo.getProperty("ClientLogEncryptionKey");
            final String keyString = clientInfo.getProperty("ClientStoreEncryptionKey");
            if (keyString != null) {
           
                clientEncryptionKey = Base64.getDecoder().decode(keyString);
            }
            itsUserMgmtServiceClient = WebServiceClientCache.getInstance().getTemplateUserManagementService(
                    itsServerURL + "/");
        }

        // Offline, in CD mode, or when the server sends no store key, null is passed.
        PasswordEncryption.setEncryptionKey(clientEncryptionKey);

        if (StringUtils.isNullOrEmpty(clientLogEncryptionKey)) {
            itsLogger.info("No log encryption key for: " + itsUserLogin);
        } else {
            itsLogger.info("Setting log encryption key for: " + itsUserLogin);
        }
        // Called in every mode with whatever login and key are set at this point.
        EncryptedRollingFileAppender.setEncryptionKey(itsUserLogin, clientLogEncryptionKey);

        try {
            // Retrieving the TorvodorServer.properties.
            getServerConfiguration().load(isOnline() ? itsServerURL : null);
        } catch (final Exception e) {
            // log and continue
            itsLogger.warn("Failed to retrieve the TorvodorServer.properties configuration from the Server.", e);
        }

        // CD mode replaces any earlier privileges with this fixed list.
        if (itsOnlineState == MODE_CD) {
            itsLogger.info("Loading CD Viewer Privilege settings...");
            itsPrivilegeList.clear();
            itsPrivilegeList.add("vw.serieslevel.comparison");
            itsPrivilegeList.add("vw.access.viewer");
            itsPrivilegeList.add("vw.access.local.studies");
            itsPrivilegeList.add("vw.view.annotations");

            itsPrivilegeList.add("dashboard.reporttab");
            itsPrivilegeList.add("vw.access.study.presentation");
            itsPrivilegeList.add("vw.canviewforeignpresentation");
            itsPrivilegeList.add("vw.canaccesslossy");
            itsPrivilegeList.add("vw.canviewlosslessbydefault");
            itsPrivilegeList.add("vw.canlisten");
            itsPrivilegeList.add("vw.view.keyimages");
        }

        else if (isOnline()) {
            this.itsConnectedToServer = true;
            try {
                itsPrivilegeList.clear();
                final List<PrivilegeDto> privilegeList = itsUserMgmtServiceClient.getUserPrivileges(itsUserLogin);
                for (final PrivilegeDto privilege : privilegeList) {
                    itsPrivilegeList.add(privilege.getId());
                }
                // default privilege for all online mode users
                itsPrivilegeList.add("vw.access.cad.structured.reports");

            } catch (final Exception anException) {
                handleServerConnectionProblem(anException);
            }
        }

        // A separate test rather than part of the chain above; only offline mode reaches it, and
        // it replaces the list with its own fixed set.
        if (itsOnlineState == MODE_OFFLINE) { // Stand alone mode (offline)
            // Basic offline access to the viewer and local studies
            itsLogger.info("Using offline mode privilege settings (Image Viewer + Local Study))");
            itsPrivilegeList.clear();
            itsPrivilegeList.add("vw.serieslevel.comparison");
            itsPrivilegeList.add("vw.access.viewer");
            itsPrivilegeList.add("vw.access.local.studies");
            itsPrivilegeList.add("vw.view.annotations");
            itsPrivilegeList.add("vw.access.user.preferences");

            itsPrivilegeList.add("vw.access.mg.workflow");
            itsPrivilegeList.add("vw.access.cad.structured.reports");
        }
        // Gets the Site Configurations from the Server and stores it in the Map.
        if (isOnline()) {
            this.itsConnectedToServer = true;
            try {

                itsReadOnlyConfigurations.clear();
                // Getting the Site Configurations from the Server.
                final List<ConfigurationDto> confList = itsUserMgmtServiceClient.getSiteConfigurations(DEFAULT_SITE_ID);
                for (final ConfigurationDto conf : confList) {
                    itsSitePreferenceMap.put(conf.getId(), conf.getValue());
                    if (conf.isFinal()) {
                        itsReadOnlyConfigurations.add(conf.getId());
                    }
                }
            } catch (final Exception anException) {
                handleServerConnectionProblem(anException);
                itsLogger.error("failing retrieving site preferences, using defaults");

            }
        }

        // Gets the User Preferences from the Server for the current users and stores it in the Map.
        if (isOnline()) {
            this.itsConnectedToServer = true;
            try {
                itsReadOnlyPreferences.clear();
                // Getting the User Preferences from the Server.
                final List<PreferenceDto> prefList = itsUserMgmtServiceClient.getUserPreferences(itsUserLogin);
                for (final PreferenceDto pref : prefList) {
                    itsPreferenceMap.put(pref.getId(), pref.getValue());
                    if (pref.isFinal()) {
                        itsReadOnlyPreferences.add(pref.getId());
                    }
                }
                // reset the cached keyboard shortcuts
                keyboardShortcutPreferences = null;
            } catch (final Exception anException) {
                handleServerConnectionProblem(anException);
                itsLogger.error("failing retrieving user preferences, using defaults");
            }
        }

        FileInputStream in = null;

        try {
            // Gets the Local Preferences from the local file and stores it in the Map.
            itsUserSpecificConfigDir = TorvodorApplicationDirectoryLocator.getUserSpecificLocalConfigPathFile()
                    .getAbsolutePath();
            // The per-user Caching.properties is moved to the shared folder before the shared file
            // is read at the end of this block, so its values are included.
            upgradeOldCachingProperties();
            // The name depends on itsUserName and the host of itsServerURL, both set above, so
            // each user and server pair gets its own file.
            itsLocalPrefFile = new File(itsUserSpecificConfigDir, String.format(PREF_LOCAL_FILENAME_PATTERN,
                    itsUserName, getServerName()));

            if ((itsLocalPrefFile != null) && (itsLocalPrefFile.exists())) {
                in = new FileInputStream(itsLocalPrefFile);
                itsUserLocalPreferences.load(in);

                final LastViewerSessionQCOperationStatusManager itsQCOperationManager = new LastViewerSessionQCOperationStatusManager();
                // Reports a failed QC operation recorded in the local properties of the last
                // viewer session.
                itsQCOperationManager.warnOnQCOperationFail(itsUserLocalPreferences);
                final String prefValue = itsUserLocalPreferences
                        .getProperty("closestServerConfiguration");
                // A closestServerConfiguration found in the per-user file is moved to the shared
                // caching properties: the shared file is re-read first so its newer values are
                // kept, setLocalPreference routes the key there, both files are written, and then
                // both keys leave the in-memory user properties. The per-user file loses them only
                // at its next write.
                if (prefValue != null && !prefValue.isEmpty()) {
                    loadCachingPropertiesIfModified();
                    setLocalPreference("closestServerConfiguration", prefValue);
                    saveLocalPreferences();
                    itsUserLocalPreferences.remove("closestServerConfiguration");
                    itsUserLocalPreferences.remove("IsPreV7ClosestServerLoaded");
                }
            } else {
                // When the PACSLocalData file is absent, a file with the TorvodorLocalData- prefix
                // and the same user and host parts is copied to the new name, and deleted only if
                // the copy succeeded; the copy is not loaded in this pass.
                final File aLocalPrefFile = new File(itsUserSpecificConfigDir, String.format(
                        "TorvodorLocalData-%s-%s.properties", itsUserName, getServerName()));
                if ((aLocalPrefFile != null) && (aLocalPrefFile.exists())) {

                    final boolean isCopySuccessful = FileUtils.copy(aLocalPrefFile.getPath(),
                            itsLocalPrefFile.getPath());
                    // if copied successfully from old file name(TorvodorLocalData-) to new filename (PACSLocalData-)
                    if (isCopySuccessful) {
                        // delete the old file(TorvodorLocalData-)
                        aLocalPrefFile.delete();
                    }
                }
            }
            
            // Re-reads the shared caching file only if its timestamp changed since the last read.
            loadCachingPropertiesIfModified();

            // This notification lets listeners pick up the closest-server list and also schedules
            // both delayed saves.
            notifyPreferenceChangeListeners("closestServerConfiguration");

            // Sets "updateOrderReport" from the server feature flag only when the user has no
            // value yet.
            initializeUpdateOrderReportPreference();
            // The patient synopsis credentials are fetched in the background only for server
            // launches where the user holds the launch privilege and has "showPatientSynopsisOnPR"
            // set to true.
            if ((!ViewerApplication.isViewerLaunchedFromLocalOrCD()) && getInstance().hasPrivilege("vw.canlaunchpatientsynopsis") && getInstance().getPreferenceAsBoolean("showPatientSynopsisOnPR", false)) {
                loadAuthData(theServerURL, "PatientSynopsis","PatientSynopsis");
            }
        } catch (final FileNotFoundException anException) {
            itsLogger.warn(
                    "Exception while looking for Torvodor Application directory" + anException.getMessage(),
                    anException);
        } catch (final IOException e) {
            itsLogger.warn("Exception while loading local user preferences" + e.getMessage(), e);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (final IOException e) {
                itsLogger.warn("Exception while closing the file input stream " + e.getMessage(), e);
            }
        }

        // The icon size is derived from the monitor once, when neither local property set has a
        // value for it.
        if (getLocalPreference("iconSize") == null) {
            updateIconSizeBasedOnMonitorSize();
        }

        itsInitialized = true;
    }
    
    private void loadCachingPropertiesIfModified() {
        FileInputStream fis = null;
        File configFileFolder = null;
        try {
            // The shared folder is built under the shared local document path with backslash
            // separators and created if missing.
            String aSharedUserDirPath = ApplicationDirectoryLocator.getDefaultInstance().getSharedLocalDocumentPathFile() + "\\AMICAS\\config"; 
            configFileFolder = new File(aSharedUserDirPath);
            if(!configFileFolder.exists()) {
                configFileFolder.mkdirs();
            }
            itsCachingPropertiesFile = new File(configFileFolder, CACHING_PROPERTIES_FILENAME);
            // The file is read only when it exists and its modification time differs from the
            // stored one; clearing before the load drops the constructor defaults for any key the
            // file lacks.
            if ((itsCachingPropertiesFile != null && itsCachingPropertiesFile.exists())
                    && itsCachingPropertiesModifiedTimeStamp != itsCachingPropertiesFile.lastModified()) {
                // The timestamp is stored before reading, so a read that fails is not retried
                // until the file changes again.
                itsCachingPropertiesModifiedTimeStamp = itsCachingPropertiesFile.lastModified();
                fis = new FileInputStream(itsCachingPropertiesFile);
                itsCachingProperties.clear();
                itsCachingProperties.load(fis);
            }
        } catch (final FileNotFoundException anException) {
            itsLogger.error(
                    "Exception while looking for Torvodor Application directory" + anException.getMessage(),
                    anException);
        } catch (final IOException e) {
            itsLogger.error("Exception while loading local user preferences" + e.getMessage(), e);
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (final IOException e) {
                itsLogger.error("Exception while closing the file input stream " + e.getMessage(), e);
            }
        }
    }
    
    
    /**
     * Moves the per-user Caching.properties into the shared folder. Closest-server URL, user name
     * and encrypted password stored under the current host become an entry in the serialized
     * closest-server list, unless a server with that host name is already known; the per-host keys
     * are then removed and the result overwrites the shared file.
     */
    private void upgradeOldCachingProperties() {
        try {
            final File oldCachePropertiesFile = new File(itsUserSpecificConfigDir, CACHING_PROPERTIES_FILENAME);
            if (oldCachePropertiesFile.exists()) {
                final Properties oldCachingProperties = new Properties();
                try (final FileInputStream fis = new FileInputStream(oldCachePropertiesFile)) {
                    oldCachingProperties.load(fis);
                
                }
                if (!oldCachingProperties.isEmpty()) {
                    final String primaryServerName = getServerName();
                    final String aClosestServerURL = oldCachingProperties.getProperty(
                            WL_AUTOCACHING_CLOSESTSERVER_PREFIX + primaryServerName,
                            WL_AUTOCACHING_CLOSESTSERVER_DEFAULT);
                    if (!StringUtils.isNullOrEmpty(aClosestServerURL)) {
                        final URL anUrl = new URL(aClosestServerURL);
                        final boolean isProtocolHTTPS = anUrl.getProtocol().equalsIgnoreCase("https");
                        final String closestServerName = anUrl.getHost();
                        final String aClosestServerUsername = oldCachingProperties.getProperty(
                                WL_AUTOCACHING_CLOSESTSERVER_PREFIX + primaryServerName
                                        + WL_AUTOCACHING_CLOSESTSERVER_USERNAME_SUFFIX,
                                WL_AUTOCACHING_CLOSESTSERVER_USERNAME_DEFAULT);
                        final String anEncryptedPassword = oldCachingProperties
                                .getProperty(WL_AUTOCACHING_CLOSESTSERVER_PREFIX + primaryServerName
                                        + WL_AUTOCACHING_CLOSESTSERVER_PASSWORD_SUFFIX,
                                        WL_AUTOCACHING_CLOSESTSERVER_PASSWORD_DEFAULT);
                        // An entry is built only when host, user name and encrypted password are
                        // all present.
                        if (!StringUtils.isNullOrEmpty(closestServerName)
                                && !StringUtils.isNullOrEmpty(aClosestServerUsername)
                                && !StringUtils.isNullOrEmpty(anEncryptedPassword)) {
                            final ClosestServerInfo oldClosestServerInfo = new ClosestServerInfo(Boolean.valueOf(true), closestServerName, "", Boolean.valueOf(isProtocolHTTPS), aClosestServerUsername, anEncryptedPassword, null, null);
                            final ArrayList<ClosestServerInfo> serverInfos = new ArrayList<ClosestServerInfo>();
                            final List<ClosestServerInfo> serverPreference = ClosestServerManager.getInstance().getPreference();
                            if (serverPreference != null) {
                                serverInfos.addAll(serverPreference);
                            }
                            boolean loadedAlready = false;
                            for (final ClosestServerInfo aClosestServerInfo : serverInfos) {
                                // Hosts are compared ignoring case, so a server already in the
                                // closest-server preference is not added twice.
                                if (aClosestServerInfo.getHostname().equalsIgnoreCase(oldClosestServerInfo.getHostname())) {
                                    loadedAlready = true;
                                    break;
                                }
                            }
                            if (loadedAlready == false) {
                                serverInfos.add(oldClosestServerInfo);

                                // The whole list, already-known servers included, is serialized
                                // into closestServerConfiguration so the shared file written below
                                // carries it.
                                final String serializedList = MPSerializer.serialize(serverInfos.toArray(new ClosestServerInfo[serverInfos.size()]));

                                oldCachingProperties.setProperty("closestServerConfiguration", serializedList);

                            }
                        }
                    }
                    // The per-host keys are removed even when no entry was built, so they are
                    // never carried into the shared file.
                    oldCachingProperties.remove(WL_AUTOCACHING_CLOSESTSERVER_PREFIX + primaryServerName
            + WL_AUTOCACHING_CLOSESTSERVER_USERNAME_SUFFIX);
                    oldCachingProperties.remove(WL_AUTOCACHING_CLOSESTSERVER_PREFIX + primaryServerName);
                    oldCachingProperties.remove(WL_AUTOCACHING_CLOSESTSERVER_PREFIX + primaryServerName
                            + WL_AUTOCACHING_CLOSESTSERVER_PASSWORD_SUFFIX);
            
                    // The shared file is overwritten with the per-user contents; the per-user file
                    // is deleted only after the store succeeds.
                    final File upgradedFile = new File(ApplicationDirectoryLocator.getDefaultInstance()
                            .getSharedLocalDocumentPathFile() + "\\AMICAS\\config\\" + CACHING_PROPERTIES_FILENAME);
                    upgradedFile.getParentFile().mkdirs();
                    try (final FileOutputStream fos = new FileOutputStream(upgradedFile)) {
                        oldCachingProperties.store(fos, null);
                        itsLogger.info("Caching.Properties file is moved user shared folder:" + upgradedFile.getAbsolutePath());
                        if (oldCachePropertiesFile.exists()) {
                            oldCachePropertiesFile.delete();
                        }
                    } catch (Exception exp) {
                        itsLogger.error("Unable to upgrade the Caching.properties", exp);
                    }
                    itsLogger.info("caching property file is moved into common shared folder("
                            + ApplicationDirectoryLocator.getDefaultInstance().getSharedLocalDocumentPathFile()
                            + "\\AMICAS\\config" + ")");
                }
            }
        } catch (final FileNotFoundException anException) {
            itsLogger.warn(
                    "Exception while looking for Torvodor Application directory" + anException.getMessage(),
                    anException);
        } catch (final IOException e) {
            itsLogger.warn("Exception while loading local user preferences" + e.getMessage(), e);
        }
    }
    

    public String getUserLoginName() {
        return getUserLoginName(itsServerURL);
    }

    public String getUserLoginName(final String theServerURL) {
        // Asks the access control service for the current user; any failure is logged and returns
        // null, while success marks the server as connected.
        final AccessControlServiceClient aClient = WebServiceClientCache.getInstance()
                .getAccessControlServiceClient(theServerURL);

        try {
            final User aUser = aClient.getCurrentUser();
            this.itsConnectedToServer = true;
            return aUser.getLogin();
        } catch (final Exception theException) {
            itsLogger.error(" Error getting current user login name " + theException.getMessage());
            return null;
        }
    }

    synchronized public String getServerName() {
        final String serverURL = getServerURL();
        if (StringUtils.isNullOrEmpty(serverURL)) {
            return "";
        }
        final URI uri = URI.create(serverURL);
        return uri.getHost();
    }

    synchronized public String getServerURL() {
        return itsServerURL;
    }

    /**
     * Loads the preferences, going on-line when a server URL is given, otherwise in CD or off-line mode.
     */
    synchronized public void loadPreferences(final String theServerURL, final String theUserName) {
        // A non-empty URL loads online; otherwise CD mode if the viewer was launched from CD, else
        // offline. Both this object's monitor and the preference lock are held for the whole load,
        // so other callers wait, and an exception is logged while the loaded state stays as far as
        // it got.
        synchronized (itsPrefPrivLock) {
            try {
                if ((theServerURL != null) && (theServerURL.length() > 0)) {
                    loadPreferences(theServerURL, theUserName, MODE_ONLINE);
                    itsLogger.info("going on-line");
                } else if( ViewerApplication.isViewerLaunchedFromCD()) {
                    loadPreferences(null, theUserName, MODE_CD);
                    itsLogger.info("Launching Viewer from CD");
                } else {
                    loadPreferences(null, theUserName, MODE_OFFLINE);
                    itsLogger.info("going off-line");
                }
                itsInitialized = true;
            } catch (final Exception ex) {
                itsLogger.error("It is failed to load preferences", ex);
                // If we get exception, we will proceed with default values provided
            }
        }
    }

    /**
     * Add the preference change listener
     */
    public void addPreferenceChangeListener(final PreferenceChangeListener theListener) {
        synchronized (itsPreferenceChangeListeners) {
            // Duplicates are detected with equals and ignored.
            if (!itsPreferenceChangeListeners.contains(theListener)) {
                itsPreferenceChangeListeners.add(theListener);
            }
        }
    }

    /**
     * Remove the preference change listener
     */
    public void removePreferenceChangeListener(final PreferenceChangeListener theListener) {
        synchronized (itsPreferenceChangeListeners) {
            if (itsPreferenceChangeListeners.contains(theListener)) {
                itsPreferenceChangeListeners.remove(theListener);
            }
        }
    }

    /**
     * Notify all the preference change Listeners
     */
    private void notifyPreferenceChangeListeners(final String theKey) {
        Object[] listeners = null;

        synchronized (itsPreferenceChangeListeners) {
            // Copying the list lets listeners add or remove listeners during notification and
            // keeps the lock free while calling them.
            listeners = itsPreferenceChangeListeners.toArray();
        }

        // Each listener's failure is logged and the remaining listeners still run.
        for (final Object l : listeners) {
            try {
                ((PreferenceChangeListener) l).preferenceChanged(theKey);
            } catch (final Exception anException) {
                // Log the exception and continue
                itsLogger.warn("Preference Change notification failed for the key " + theKey, anException);
            }
        }

    }

    public void addKeyboardShortcutPreferenceChangeListener(
            final KeyboardShortcutPreferences.KeyboardShortcutPreferenceChangeListener theListener) {
        synchronized (itsKeyboardShortcutPreferenceChangeListeners) {
            if (!itsKeyboardShortcutPreferenceChangeListeners.contains(theListener)) {
                itsKeyboardShortcutPreferenceChangeListeners.add(theListener);
            }
        }
    }

    public void removeKeyboardPreferenceChangeListener(
            final KeyboardShortcutPreferences.KeyboardShortcutPreferenceChangeListener theListener) {
        synchronized (itsKeyboardShortcutPreferenceChangeListeners) {
            if (itsKeyboardShortcutPreferenceChangeListeners.contains(theListener)) {
                itsKeyboardShortcutPreferenceChangeListeners.remove(theListener);
            }
        }
    }

    /**
     * Removes the preference from the preference table.
     *
     * @param thePreferenceKey
     */
    public void removePreference(final String thePreferenceKey) {
        // Removing a key also drops it from the pending map, so the next save sends nothing for
        // it.
        synchronized (itsPrefPrivLock) {
            itsPreferenceMap.remove(thePreferenceKey);
            itsModifiedPreferenceMap.remove(thePreferenceKey);
        }
        // A removed overlay modality list clears both the overlay cache and the toolbar button
        // cache.
        if ("dicomOverLayModalities".equals(thePreferenceKey)) {
            synchronized (dicomOverlayPreferenceMap) {
                dicomOverlayPreferenceMap.clear();
            }
            synchronized (toobarButtonPreferenceMap) {
                toobarButtonPreferenceMap.clear();
            }
        }
        if ("userKeyboardShortCuts".equals(thePreferenceKey)) {
            synchronized (syncObject) {
                keyboardShortcutPreferences = null;
            }
        }
        notifyPreferenceChangeListeners(thePreferenceKey);
    }

    public void notifyKeyboardShortcutPreferenceChangeListeners(final String theCommandCode) {
        synchronized (itsKeyboardShortcutPreferenceChangeListeners) {
            // Listeners are called while the list lock is held, in registration order; a failing
            // listener is logged and the loop continues.
            for (int anIndex = 0; anIndex < itsKeyboardShortcutPreferenceChangeListeners.size(); anIndex++) {
                final KeyboardShortcutPreferences.KeyboardShortcutPreferenceChangeListener aListener = itsKeyboardShortcutPreferenceChangeListeners
                        .get(anIndex);
                try {
                    aListener.keyboardShortcutPreferenceChanged(theCommandCode);
                } catch (final Exception anException) {
                    // Log the exception and continue
                    itsLogger.warn("Keyboard shortcut preference change notification failed for the command code "
                            + theCommandCode, anException);
                }
            }
        }
    }

    /**
     * Preference Change Listener interface. Use it to implement a listener that would be notified whenever the specified key preference is
     * changed
     */
    public interface PreferenceChangeListener {
        /**
         * Notifies the listeners about the preference change event
         */
        void preferenceChanged(String theKey);
    }

    /**
     * Debounces saving: each change cancels the pending saves and schedules new ones five seconds
     * out, so e.g. ten edits one second apart lead to one server save and one local save about
     * five seconds after the last edit. Both saves are scheduled whatever key changed, and
     * cancel(true) interrupts a save already running on the scheduler thread.
     */
    private class InnerPreferenceChangeListener implements PreferenceChangeListener {

        /**
         * Schedules saving of the server and local preferences.
         */
        @Override
        public void preferenceChanged(final String theKey) {
            if (saveServerFuture != null && !saveServerFuture.isDone() && !saveServerFuture.isCancelled()) {
                saveServerFuture.cancel(true);
                saveServerFuture = null;
            }
            saveServerFuture = scheduler.schedule(() -> {
            savePreferences();
            }, 5, TimeUnit.SECONDS);

            if (saveLocalFuture != null && !saveLocalFuture.isDone() && !saveLocalFuture.isCancelled()) {
                saveLocalFuture.cancel(true);
                saveLocalFuture = null;
            }
            saveLocalFuture = scheduler.schedule(() -> {
                saveLocalPreferences();
            }, 5, TimeUnit.SECONDS);
        }

    }

    /**
     * Convert String into Color object
     */
    private Color convertStringToColor(final String key, final String prefValue, final Color defaultValue) {
        // E.g. "FF8000" gives red 255, green 128, blue 0 and alpha 255, while "FF800080" adds
        // alpha 128; only a length of exactly 8 reads alpha. Values shorter than six characters
        // return the default, and bad hex returns null.
        Color color = defaultValue;

        if ((prefValue != null) && (prefValue.length() >= 6)) {
            try {
                final int r = Integer.parseInt(prefValue.substring(0, 2), 16);
                final int g = Integer.parseInt(prefValue.substring(2, 4), 16);
                final int b = Integer.parseInt(prefValue.substring(4, 6), 16);

                int alpha = 255;
                if (prefValue.length() == 8) {
                    alpha = Integer.parseInt(prefValue.substring(6), 16);
                }

                color = new Color(r, g, b, alpha);
            } catch (final Exception e) {
                color = null;
                itsLogger.warn(String.format("Invalid Color format for preference %s, preference value: %s.",
                        key, prefValue));
            }

        }

        return color;
    }

    private static int convertStringToInt(final String key, final String prefValue, final int defaultValue) {
        // A missing value returns the default quietly; a malformed one returns it with a warning
        // naming the key.
        int intValue = defaultValue;
        if (prefValue != null) {
            try {
                intValue = Integer.parseInt(prefValue);
            } catch (final NumberFormatException e) {
                intValue = defaultValue;
                itsLogger.warn(String.format(
                        "Invalid format for preference %s, preference value: %s. (Expecting integer). ", key,
                        prefValue));
            }
        }
        return intValue;
    }

    private static boolean convertStringToBoolean(final String prefValue, final boolean defaultValue) {
        try {
            // A null value returns the default; any present value goes through
            // Boolean.parseBoolean.
            if (prefValue == null) {
                return defaultValue;
            }
            return Boolean.parseBoolean(prefValue);
        } catch (final Exception e) {
            itsLogger.warn(String.format("Invalid format format"));
            return defaultValue;
        }
    }

    private static float convertStringToFloat(final String key, final String prefValue, final float defaultValue) {
        // Same rule as the int conversion: null gives the default quietly, unparsable text gives
        // it with a warning.
        float fValue = defaultValue;
        if (prefValue != null) {
            try {
                fValue = Float.parseFloat(prefValue);
            } catch (final NumberFormatException e) {
                fValue = defaultValue;
                itsLogger.warn(String.format(
                        "Invalid format for preference %s, preference value: %s. (Expecting float). ", key,
                        prefValue));
            }
        }
        return fValue;
    }

    private static Rectangle convertStringToRectangle(final String key, final String prefValue,
            final Rectangle defaultRec) {
        // Needs exactly four comma-separated integers, e.g. "10,20,800,600"; other part counts
        // return the default without a warning. Parts are not trimmed individually, so "10,
        // 20,800,600" fails parsing and logs a warning.
        Rectangle rec = defaultRec;
        if ((prefValue != null) && (prefValue.length() > 0)) {
            String preference = prefValue.trim();
            final String[] params = preference.split(",");
            if (params.length == 4) {
                try {
                    final int x = Integer.parseInt(params[0]);
                    final int y = Integer.parseInt(params[1]);
                    final int width = Integer.parseInt(params[2]);
                    final int height = Integer.parseInt(params[3]);

                    rec = new Rectangle(x, y, width, height);
                } catch (final NumberFormatException e) {
                    rec = defaultRec;
                    itsLogger.warn(String
                            .format("Invalid format for preference %s, preference value: %s. (Expecting Rectangle: <x>,<y>,<width>,<height>). ",
                                    key, preference));
                }
            }
        }
        return rec;
    }

    private static String convertRectangleToString(final Rectangle rec) {
        // Produces the "x,y,width,height" form that convertStringToRectangle parses, e.g.
        // "10,20,800,600".
        return rec.x + "," + rec.y + "," + rec.width + "," + rec.height;
    }

    /**
     * Update Icon Size in viewer preference base on monitor's size
     */
    private void updateIconSizeBasedOnMonitorSize() {
        // Worked cases from the branches: 1280x800 gives SMALLEST, 1280x1024 and 1400x1050 give
        // SMALL, 1600x1200 gives MEDIUM, and anything wider or taller than 1600, e.g. 1920x1080,
        // gives LARGEST.
        final Dimension theLargestMonitorSize = MonitorConfigurationInfo.getLargestMonitorSize();
        EnumPreferenceTypes.IconSize iconSize = EnumPreferenceTypes.IconSize.LARGE;

        if ((theLargestMonitorSize.height <= 1600) && (theLargestMonitorSize.width <= 1600)) {
            if ((theLargestMonitorSize.width <= 1280) && (theLargestMonitorSize.height < 1024)) {
                iconSize = EnumPreferenceTypes.IconSize.SMALLEST;
            } else if ((theLargestMonitorSize.width <= 1400) && (theLargestMonitorSize.height < 1400)) {
                iconSize = EnumPreferenceTypes.IconSize.SMALL;
            } else if ((theLargestMonitorSize.width <= 1600) && (theLargestMonitorSize.height <= 1600)) {
                iconSize = EnumPreferenceTypes.IconSize.MEDIUM;
            }
        } else {
            iconSize = EnumPreferenceTypes.IconSize.LARGEST;
        }

        // Stored as a local preference with notify true, so the delayed saves write it to the
        // per-user file.
        setLocalPreference("iconSize", iconSize.toString());
    }

    private void handleServerConnectionProblem(final Exception theException) {
        // The dialog appears only while online and still marked connected; clearing the flag
        // suppresses further dialogs until a later call sets it again.
        if (isOnline() && this.itsConnectedToServer) {
            itsLogger.error("Could not connect to the server at " + itsServerURL, theException);

            this.itsConnectedToServer = false; // no connection any longer
            // display a dialog to notify the user
            SynthDialog
                    .showMessageDialogInEventThread(
                            "Connection to server failed.\n Switched to offline mode until connection is restored.",
                            "Server Connection Problem", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * shutdownNow stops the delayed saves, and both saves then run on the calling thread: the
     * server save only when online, the local save in every mode.
     */
    private void dispose() {
        scheduler.shutdownNow();
        if (isOnline()) { // We only need to save to the server if we were initially
            // connected to the server. Not otherwise.
            itsLogger
                    .debug("Trying to save the preferences to the Server, since the preference manager was requested to dispose itself.");

            savePreferences(); // save to the server (if possible)
            itsLogger.info("The preferences are saved into the Server successfully.");
        }

        // We always save the local preferences.
        itsLogger.debug("Trying to save the local preferences, since the preference manager was requested to dispose itself.");

        saveLocalPreferences();
        itsLogger.info("The local preferences are saved successfully");
    }

    public QCTablePreference getQCTableColumnPreferences(final String theQCTableType, final String theModality) {
        // A missing or empty value for the modality falls back to the key built with modality
        // "DEFAULT".
        String aSerializedInstance = getPreference(QCTablePreference
                .getKeyString(theQCTableType, theModality));
        if (StringUtils.isNullOrEmpty(aSerializedInstance)) {
            aSerializedInstance = getPreference(QCTablePreference.getKeyString(theQCTableType,
                    "DEFAULT"));
        }

        QCTablePreference aPreference = null;
        if (!StringUtils.isNullOrEmpty(aSerializedInstance)) {
            try {
                aPreference = QCTablePreference
                        .getDefaultQCColumnData(theQCTableType, theModality, aSerializedInstance);
            } catch (final Exception anException) {
                // Parse errors are passed to the connection handler as well as logged, so while
                // online and connected they also show the server dialog.
                handleServerConnectionProblem(anException);
                itsLogger.error("Exception while retrieving QC preferences",anException);
            }
        }
        return aPreference;
    }

    /**
     * Reloads the items already loaded.
     */
    public void reloadPreferences() {
        // Don't proceed if we are offline
        if (isOnline()) {
            this.itsConnectedToServer = true;
            try {
                synchronized (itsPrefPrivLock) {
                    // Getting the User Preferences from the Server.
                    final List<PreferenceDto> prefList = itsUserMgmtServiceClient
                            .getUserPreferences(itsUserLogin);
                    itsReadOnlyPreferences.clear();

                    itsPreferenceMap.clear();
                    keyboardShortcutPreferences = null;
                    itsModifiedPreferenceMap.clear();
                    for (final PreferenceDto pref : prefList) {
                        itsPreferenceMap.put(pref.getId(), pref.getValue());

                        if (pref.isFinal()) {
                            itsReadOnlyPreferences.add(pref.getId());
                        }
                    }

                    // clear the cached dicom overlays
                    synchronized (dicomOverlayPreferenceMap) {
                        dicomOverlayPreferenceMap.clear();
                    }

                    // clear the cached toolbar buttons
                    synchronized (toobarButtonPreferenceMap) {
                        toobarButtonPreferenceMap.clear();
                    }
                    // reload the tool bars
                    ActionButtonManager.getInstance().getActionButtonInstanceManager().loadAppToolBarActions();
                    ActionButtonManager.getInstance().getActionButtonInstanceManager().loadStudyToolBarActions();
                    ActionButtonManager.getInstance().getActionButtonInstanceManager().loadSeriesToolBarActions();

                }
            } catch (final Exception anException) {
                handleServerConnectionProblem(anException);
                itsLogger.error("failing retrieving user preferences, using defaults");
            }
        }
    }

    /**
     * restoreDefaultSitePreferencesValues - removes all the Site Preferences from the table and loads the Site Preferences from the server
     */
    public void restoreDefaultSitePreferencesValues() {
        // The server resets the site configurations first, then they are read back; pending site
        // edits are dropped. On failure the local map stays empty apart from whatever was read.
        itsSitePreferenceMap.clear();
        try {

            synchronized (itsPrefPrivLock) {
                itsModifiedSitePreferenceMap.clear();

                // resets the site configurations to their defaults on the server
                itsUserMgmtServiceClient.resetAllConfigurationsForSite(DEFAULT_SITE_ID);

                itsReadOnlyConfigurations.clear();
                // Getting the Site Configurations from the Server.
                final List<ConfigurationDto> confList = itsUserMgmtServiceClient.getSiteConfigurations(DEFAULT_SITE_ID);
                for (final ConfigurationDto conf : confList) {
                    itsSitePreferenceMap.put(conf.getId(), conf.getValue());
                    if (conf.isFinal()) {
                        itsReadOnlyConfigurations.add(conf.getId());
                    }
                }
            }
        } catch (final Exception anException) {
            handleServerConnectionProblem(anException);
            itsLogger.error("failing setting/retrieving site preferences, using defaults");

        }
    }

    /**
     * restoreDefaultUserPreferencesValues - removes all the User Preferences and loads the User Preferences from the server
     */
    public void restoreDefaultUserPreferencesValues() {
        try {
            // The login is fetched fresh from the access control service; the server resets that
            // user's preferences and reloadPreferences then replaces the local copy.
            final String currentUserLoginName = getUserLoginName(getServerURL());

            // resets the user preferences to their defaults on the server
            itsUserMgmtServiceClient.resetAllPreferencesForUser(currentUserLoginName);

            reloadPreferences();

        } catch (final Exception anException) {
            handleServerConnectionProblem(anException);
            itsLogger.error("failing restore user preferences, using defaults");

        }
    }

    /**
     * Get a server preference.
     */
    public String getServerPreference(final String thePreferenceKey) {
        // Asked live from the server on every call; nothing is cached.
        ServerConfigurationServiceClient client = WebServiceClientCache.getInstance()
                .getServerConfigurationServiceClient(itsServerURL);

        return client.getServerPreference(thePreferenceKey);
    }

    /**
     * Saves the modified site and user preferences to the server.
     */
    private void savePreferences() {
        // Sends pending site edits, then pending user edits, clearing each map as soon as it is
        // copied. On any failure every entry gathered in this pass is put back unless the key is
        // already pending again, so the next save resends it; offline nothing happens and the
        // pending maps keep growing.
        synchronized (itsPrefPrivLock) {
            if (isOnline()) {

                List<ConfigurationDto> modifiedSitePreferences = new ArrayList<ConfigurationDto>();
                List<PreferenceDto> modifiedPreferences = new ArrayList<PreferenceDto>();

                try {
                    // The site preferences that will be sent to the Server
                    for (final Map.Entry<String, String> entry : itsModifiedSitePreferenceMap.entrySet()) {
                        final ConfigurationDto conf = new ConfigurationDto();
                        conf.setId(entry.getKey());
                        conf.setValue(entry.getValue());
                        modifiedSitePreferences.add(conf);
                    }
                    itsModifiedSitePreferenceMap.clear();

                    // Send the new site preferences to the Server
                    if (modifiedSitePreferences.size() > 0) {
                        itsUserMgmtServiceClient.setSiteConfigurations(DEFAULT_SITE_ID, modifiedSitePreferences);
                        itsConnectedToServer = true;
                    }

                    // The user preferences that will be sent to the Server
                    for (final Map.Entry<String, String> entry : itsModifiedPreferenceMap.entrySet()) {
                        final PreferenceDto pref = new PreferenceDto();
                        pref.setId(entry.getKey());
                        pref.setValue(entry.getValue());
                        modifiedPreferences.add(pref);
                    }
                    itsModifiedPreferenceMap.clear();
                    // Send the new user preferences to the Server
                    if (modifiedPreferences.size() > 0) {
                        itsUserMgmtServiceClient.setUserPreferences(itsUserLogin, modifiedPreferences);
                        itsConnectedToServer = true;
                    }
                } catch (final Exception anException) {
                    handleServerConnectionProblem(anException);

                    // Put back the preferences that could not be saved to the server
                    synchronized (itsModifiedSitePreferenceMap) {
                        for (final ConfigurationDto aConfigurationDto : modifiedSitePreferences) {
                            if (!itsModifiedSitePreferenceMap.containsKey(aConfigurationDto.getId())) {
                                itsModifiedSitePreferenceMap.put(aConfigurationDto.getId(),
                                        aConfigurationDto.getValue());
                            }
                        }
                    }
                    synchronized (itsModifiedPreferenceMap) {
                        for (final PreferenceDto aPreferenceDto : modifiedPreferences) {
                            if (!itsModifiedPreferenceMap.containsKey(aPreferenceDto.getId())) {
                                itsModifiedPreferenceMap.put(aPreferenceDto.getId(), aPreferenceDto.getValue());
                            }
                        }
                    }
                }
            }
        }
    }

    private void saveCachingProperties() {
        // Writes the shared caching file on every local save, whether or not it changed; failures
        // are logged and the save continues with the per-user file.
        synchronized (itsCachingProperties) {

            FileOutputStream out = null;
            try {
                out = new FileOutputStream(itsCachingPropertiesFile.getAbsolutePath());
                itsCachingProperties.store(out, "");

            } catch (final Exception e) {
               itsLogger.warn(
                        "Exception while saving local caching properties" + e.getMessage(), e);

            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (final IOException e) {
                        // no actions taken
                    }
                }
            }
        }
    }
    private void saveLocalPreferences() {
        // The caching file is written first; the per-user file follows only when the modified flag
        // is set, and the flag is cleared only after a successful store.
        saveCachingProperties();
        
        synchronized (itsUserLocalPreferences) {
            FileOutputStream out = null;
            if (isLocalPreferenceModified) {
                try {   
                    out = new FileOutputStream(itsLocalPrefFile.getAbsolutePath());
                    itsUserLocalPreferences.store(out, "");
                    isLocalPreferenceModified = false;
                } catch (final Exception e) {
                    itsLogger.warn(
                            "Exception while saving local user preferences" + e.getMessage(), e);
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (final IOException e) {
                            // no actions taken
                        }
                    }
                }
            }
        }
    }

    /**
     * Defaults: autocaching on, disk quota 32768, cleanup frequency 1800, maximum age 0, four
     * download threads and four decompression threads, all stored as strings.
     */
    private void setCachingPropertiesToDefaults() {
        itsCachingProperties.setProperty("wl.autocaching.enabled",
                Boolean.toString(true));
        itsCachingProperties.setProperty("wl.autocaching.diskquota",
                Integer.toString(32768));
        itsCachingProperties.setProperty("wl.autocaching.cleanup.frequency",
                Integer.toString(1800));
        itsCachingProperties.setProperty("wl.autocaching.maximum.age",
                Integer.toString(0));
        itsCachingProperties.setProperty("wl.autocaching.download.threads",
                Integer.toString(4));
        itsCachingProperties.setProperty("wl.autocaching.decompression.threads",
                Integer.toString(4));
    }
    
    /**
     * Returns the live per-user properties, not a copy, so changes made through it bypass
     * setLocalPreference and the modified flag.
     */
    public Properties getPropertiesObject() {
        synchronized (itsPrefPrivLock) {
            return itsUserLocalPreferences;
        }
    }
    
    public File getLocalPrefFile() {
        return itsLocalPrefFile;
    }

    public List<String> getSuperUserTemplateNames() {
        // Read from the server properties with a built-in default; the whole value is trimmed but
        // each comma-separated name is not, so spaces around commas stay part of the names.
        final String superUserTemplateNames = getInstance().getServerConfiguration().getTorvodorServerProperty(
                "Pacs.Super_Users_DefaultPrivilegeTemplateName", "MERGE_SUPPORT Priv,Merge Support Priv").trim();

        if (StringUtils.isNullOrEmpty(superUserTemplateNames)) {
            return Collections.emptyList();
        }
        return Arrays.asList(superUserTemplateNames.split(","));
    }

    public List<String> getSuperGroupNames() {
        // Same rules as the template names: blank gives an empty list, and names are split on
        // commas without trimming each one.
        final String groupNames = getInstance().getServerConfiguration().getTorvodorServerProperty("Pacs.Super_Users_GroupName","MERGE_SUPPORT,Merge Support").trim();

        if (StringUtils.isNullOrEmpty(groupNames)) {
            return Collections.emptyList();
        }
        return Arrays.asList(groupNames.split(","));
    }
    
    public static String getCookieId() {
    
        return "TorvodorUserId";
    }

    public boolean isAnalyticsServerConfigured() {
        return getInstance().getServerConfiguration().isAnalyticsServerConfigured();
    }

    /**
     * The boolean overload stores "true" or "false" and notifies, which schedules the delayed
     * saves.
     */
    public void initializeUpdateOrderReportPreference() {
        final String aValue = PreferenceManager.getInstance().getPreference(
                "updateOrderReport", null);
        // no preference value available
        if (aValue == null) {
            PreferenceManager.getInstance().setPreference("updateOrderReport",
                PreferenceManager.getInstance().getServerConfiguration().isFeatureOn("Torvodor.UpdateOrderAndReport"));
        }
    }
    
    private void loadAuthData(final String theServerURL, String appType1, String appType2) {
        // The fetch runs on a background thread and done runs on the event thread; isPsConfigured
        // is set only when appType1 is "PatientSynopsis" and the returned other data is non-empty,
        // while failures or empty data are only logged.
        SwingWorker<AuthData, Void> sw1 = new SwingWorker<AuthData, Void>() {
            @Override
            protected AuthData doInBackground() throws Exception {
                AuthData  authData = AuthManager.getAuthData(theServerURL,appType1, appType2);
                return authData;
            }
            @Override
            protected void done() {
                try {
                    AuthData authData = get();
                    if (authData != null && ! StringUtils.isNullOrEmpty(authData.getApplicationOther())) {
                        if(appType1.equals("PatientSynopsis")) {
                            isPsConfigured = true;
                        }
                    } else {
                        itsLogger.error("Server config error: Other Data not configured on the server for application " + appType1 +", " + appType2);
                    }
                } catch (Exception exception) {
                    itsLogger.error("Server config error: Other Data not configured on the server for application  " + appType1 +", " + appType2 + exception,exception);
                }
            }
        };
        sw1.execute();
    }
}
