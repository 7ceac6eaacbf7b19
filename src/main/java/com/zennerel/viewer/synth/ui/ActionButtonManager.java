/*
 * Keeps, as one shared instance, the viewer's catalogue of toolbar commands, their configured
 * action items and a cache of icons keyed by icon name plus pixel size. initData must run first.
 * It loads icons and rebuilds the map from command code to action item out of six toolbar
 * preferences. It then builds the sorted list of available commands, whose toolbar names are read
 * from that map, and adds items for dynamic commands that lack one. Built-in icons load on a
 * background pool while server-uploaded icons are added on the caller's thread, so writes to the
 * static icon map synchronize on it.
 */
package com.zennerel.viewer.synth.ui;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.ToolBar;
import com.torvodor.preferences.model.ToolBarActionItem;
import com.torvodor.preferences.model.ToolBarButtonItem;
import com.torvodor.preferences.model.ToolBarPreferences;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.command.ViewerCommand;
import com.torvodor.viewer.images.LoadImages;
import com.torvodor.viewer.synth.ui.widget.IconState;
import com.torvodor.viewer.util.FontIconSizeUtils;
import com.zennerel.pacs.services.PreferenceDto;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.apache.log4j.Logger;

/**
 * Class to manage the Action Buttons and Icons
 *
 */
public class ActionButtonManager
{
    private static final String            TOOLBAR                         = "toolbar/";
    private static final String            SVGT                            = ".svgt";
    public static final String            TWOD_WINDOW                     = "2D Window";
    public static final String            THREED_WINDOW                   = "3D Window";
    public static final String            THUMBNAIL_WINDOW                = "Thumbnail Window";
    public static final String			KEY_IMAGE_WINDOW				= "KeyImage Window";
    public static final String            THREED_SINGLE_MPR_WINDOW        = "3D Single MPR Window";
    public static final String            THREED_GROUPED_MPR_WINDOW       = "3D Grouped MPR Window";
    public static final String            THREED_SINGLE_MIP_WINDOW        = "3D Single MIP Window";
    public static final String            THREED_GROUPED_MIP_WINDOW       = "3D Grouped MIP Window";
    public static final String			  QC_WINDOW                       = "QC Window";
    public static final String			  THREED_FLOATABLE_WINDOW         = "3D Floatable Window";
    public static final String            THREED_FUSION_WINDOW            = "3D Fusion Window";

    /**
     * Size used as the third entry of the supported sizes in addIcons when the toolbar size
     * differs from it.
     */
    public static final int                DEFAULT_ICON_SIZE               = 20;
    public static final String             MODALITY_SEPARATOR              = "-";
    public static final String            ALL_MODALITY                    = "Any";
    public static final String             NONE_MODALITY                   = "NONE";

    public static final String            ACTION_BUTTONS                  = "Action Buttons";
    public static final String            APP_TOOLBAR                     = "Application Toolbar";
    public static final String            STUDY_TOOLBAR                   = "Study Toolbar";
    public static final String            SERIES_TOOLBAR                  = "Series Toolbar";

    public static final String            DEFAULT_ICON                    = "Help";

    private static final Logger            itsLogger                       = Logger.getLogger(ActionButtonManager.class);

    /**
     * Read once when the singleton is built, so later changes to the returned map are seen only if
     * SupportedCommands hands out a live map.
     */
    private Map<String, String>            itsSupportedViewerCommands      = SupportedCommands.getInstance().getSupportedViewerCommands();

    /**
     * Command code to action item. It is cleared and refilled by loadToolBarActionItem or
     * loadTemplateToolBarActionItem, and extended by addMacro, addToolBarAction and the
     * dynamic-command step of initData.
     */
    private Map<String, ToolBarActionItem>  itsToolBarActionItemMap           = new HashMap <String, ToolBarActionItem>();

    /**
     * Kept sorted by command name after every add or remove, so the list handed out by
     * getAvailableCommands is always in display order.
     */
    private List<ToolBarButtonItem>        itsAvailableViewerCommands      = new ArrayList<ToolBarButtonItem>();

    /**
     * Decides the last argument of the setPreference call in addMacro: false after
     * loadTemplateToolBarActionItem, true after loadToolBarActionItem.
     */
    private boolean                        isTemplateAction;                                                // Whether it is used by Template or Default

    /**
     * Toolbar id to the label shown for it; it is filled only in the constructor and read through
     * getSeparatorDescription and getToolBarDescription.
     */
    private Map<String, String>            itsToolbarDescription           = new HashMap<String, String>();

    /**
     * Static and shared across threads; keys are an icon name directly followed by a size, such as
     * "Help20", and values hold one Icon per IconState.
     */
    private static Map<String, Map<IconState, Icon>>    itsDefaultIconsMap           = new TreeMap<String, Map<IconState, Icon>>();
    public static final String            COMMAND_SPLITER                 = "\\@\\";
    public static final String            TOOL_BAR_ITEMS                  = "ToolBarItems";

    private String                         itsServerURL;

    private Comparators                    aComparators;

    /**
     * Built eagerly during class initialisation, after the static icon map above, because static
     * fields initialise in declaration order.
     */
    private static ActionButtonManager    itsInstance                     = new ActionButtonManager();

    private static ActionButtonInstanceManager itsActionButtonInstanceManager = new ActionButtonInstanceManager();

    /**
     * Stays null until initializeTemplateManager runs; loadTemplateToolBarActionItem dereferences
     * it without a check.
     */
    private static ActionButtonInstanceManager itsActionButtonTemplateManager = null;

    private ActionButtonManager()
    {
        // ID for the Toolbar Description
        itsToolbarDescription.put("appToolBar2DWindow",        "App ToolBar");
        itsToolbarDescription.put("appToolBar3DWindow",        "3D App ToolBar");
        itsToolbarDescription.put("appToolBarThumbnailWindow", "Thumbnail Mouse Mode ToolBar");
        itsToolbarDescription.put("appToolBarQCWindow",        "QC App ToolBar");

        itsToolbarDescription.put("studyToolBar2DWindow",      "Study ToolBar");
        itsToolbarDescription.put("seriesToolBar2DWindow",     "Series ToolBar");
        itsToolbarDescription.put("seriesToolBarKeyImageWindow",     "KeyImage ToolBar");

        itsToolbarDescription.put("seriesToolBar3DSingleMPRWindow",    "MPR Single Series ToolBar");
        itsToolbarDescription.put("seriesToolBar3DGroupedMPRWindow",   "MPR Grouped Series ToolBar");
        itsToolbarDescription.put("seriesToolBar3DSingleMIPWindow",    "MIP Single Series ToolBar");
        itsToolbarDescription.put("seriesToolBar3DGroupedMIPWindow",   "MIP Grouped Series ToolBar");
        itsToolbarDescription.put("seriesToolBar3DFloatableWindow",    "Floatable ToolBar");
        itsToolbarDescription.put("seriesToolBar3DFusionWindow",        "3D MPR Fusion ToolBar");

        itsServerURL = null;

        aComparators = new Comparators();

        // Registers the listener for the lifetime of the singleton, so every later icon-size
        // change rebuilds the icon cache.
        PreferenceManager.getInstance().addPreferenceChangeListener(new PreferenceHandler());

    }

    private class PreferenceHandler implements PreferenceManager.PreferenceChangeListener
    {
        @Override
        public void preferenceChanged(String theKey)
        {
            // If Svg Icon Size is changed, re-initializing the Icons
            if (theKey.equals("iconSize"))
            {
                // addIcons clears the whole cache first, so icons cached on demand by the
                // getDefaultIconList lookups are dropped and reloaded at the new size.
                addIcons();
            }
        }
    }

    public static ActionButtonManager getInstance()
    {
        return itsInstance;
    }

    public ActionButtonInstanceManager getActionButtonInstanceManager()
    {
        return itsActionButtonInstanceManager;
    }

    public void initializeTemplateManager(HashMap<String, PreferenceDto> theTemplateSetting)
    {
        // Each call replaces the previous template manager, so earlier template settings are no
        // longer reachable from here.
        itsActionButtonTemplateManager = new ActionButtonInstanceManager(theTemplateSetting);

    }

    public ActionButtonInstanceManager getActionButtonTemplateManager()
    {
        return itsActionButtonTemplateManager;
    }

    public void addMacro(String theMacroCode, String theMacroName)
    {
        // Macros always belong to the general toolbar, and the "Macro: " prefix set next is what
        // getDefaultIconList later checks to pick the Macro icon.
        ToolBarButtonItem aToolBarButtonItem = new ToolBarButtonItem(theMacroCode, "generalToolBarItems");
        aToolBarButtonItem.setCommandName("Macro: " + theMacroName);

        addCommands(aToolBarButtonItem);

        // Action item for the macro: icon "Macro", valid for any modality, with the macro name
        // used for its name, tooltip and description.
        ToolBarActionItem aToolBarActionItem = new ToolBarActionItem(theMacroCode, "Macro",
                                                                      ALL_MODALITY, theMacroName, theMacroName, theMacroName, false, false, "generalToolBarItems");

        // Reads the stored general toolbar, or its default when none is stored, so the new item is
        // appended to the current configuration.
        ToolBar aToolBar = getToolBar("generalToolBarItems");

        aToolBar.addActionItem(aToolBarActionItem);

        addToolBarAction(theMacroCode, aToolBarActionItem);

        // Persists the whole general toolbar as its string form, not only the new item; the flag
        // is false while template actions are loaded.
        PreferenceManager.getInstance().setPreference("generalToolBarItems", aToolBar.toString(), !isTemplateAction);

        SupportedCommands.getInstance().addNewCommand(theMacroCode, aToolBarButtonItem.getCommandName());
    }


    public void initData(String theServerURL)
    {
        this.itsServerURL = theServerURL;
        // Errors in any step below are caught and logged, so a failing step skips the ones after
        // it but initData itself never throws.
        long aStartMillis = System.currentTimeMillis();
        itsLogger.info("Icons start to initialize");
        try
        {
            // Returns before the background icon tasks finish, so icons may still be arriving
            // while the steps below run.
            addIcons();
            loadToolBarActionItem();
            // Must follow loadToolBarActionItem, because each button item's toolbar name is looked
            // up in the action item map.
            populateToolBarButtonItems(itsSupportedViewerCommands, itsAvailableViewerCommands);
            generateToolBarActionItemForCustomCommand();
        }
        catch (Exception theException)
        {
            itsLogger.error("Exception while Initializing the Data for Action Button Configuration ", theException);
        }
        finally
        {
            long anEndMillis = System.currentTimeMillis();
            itsLogger.info("Icons initialize completed");
            itsLogger.info("Total milli seconds are consumed to initilize icons: " + (anEndMillis - aStartMillis));
        }
    }

    /**
     * Gives each dynamic viewer command that has no configured action item a default one with the
     * Help icon in the general toolbar, valid for any modality. Colons in its name, tooltip and
     * description become hyphens, so "Tool: A" is stored as "Tool- A". Commands that already have
     * an item are left as they are.
     */
    private void generateToolBarActionItemForCustomCommand()
    {
        HashMap<String, ViewerCommand> aDynamicViewerCommands =  ViewerCommand.getDynamicViewerCommands();
        aDynamicViewerCommands.forEach((aCommandCode, aViewerCommand)->
        {
            ToolBarActionItem aToolBarActionItem =  getToolBarAction(aCommandCode);
            if (aToolBarActionItem == null)
            {
                aToolBarActionItem = new ToolBarActionItem(aCommandCode, DEFAULT_ICON,
                        ActionButtonManager.ALL_MODALITY, aViewerCommand.getCommandName().replace(":", "-"),
                                    aViewerCommand.getToolTip().replace(":", "-"), aViewerCommand.getDescription().replace(":", "-"),
                                    false, false, "generalToolBarItems");
                addToolBarAction(aCommandCode, aToolBarActionItem);
            }
        });
    }

    /**
     * Turns each code-to-name entry into a button item, skipping blank names and items the target
     * list already contains by their equals. The list is then sorted by command name. Used both
     * for the shared available list and for the fresh macro lists built by
     * getOtherAvailableCommands.
     */
    private void populateToolBarButtonItems(Map<String, String> theSupportedViewerCommands, List<ToolBarButtonItem> theAvailableViewerCommands)
    {
        String aCommandCode;
        String aCommandName;
        ToolBarButtonItem aToolBarButtonItem;
        for (Iterator anIterator = theSupportedViewerCommands.keySet().iterator(); anIterator.hasNext();)
        {
            aCommandCode = (String) anIterator.next();
            aCommandName = theSupportedViewerCommands.get(aCommandCode);
            if (!StringUtils.isNullOrEmpty(aCommandName))
            {
                // getToolBarName falls back to "generalToolBarItems" when the code has no action
                // item.
                aToolBarButtonItem = new ToolBarButtonItem(aCommandCode, getToolBarName(aCommandCode));
                aToolBarButtonItem.setCommandName(aCommandName);
                if(!theAvailableViewerCommands.contains(aToolBarButtonItem))
                {
                    theAvailableViewerCommands.add(aToolBarButtonItem);
                }
            }
        }
        Collections.sort(theAvailableViewerCommands, aComparators);
    }

    /**
     * Rebuilds the action item map from the user's preferences, or from defaults where a toolbar
     * is not stored. The six toolbars are read in order and later ones overwrite earlier entries
     * with the same command code, so a code in both the study and general toolbars ends up with
     * the general toolbar's item.
     */
    public void loadToolBarActionItem()
    {
        isTemplateAction = false;

        String aToolBarItems[] = { "appToolBarItems", "appMouseModeToolBarItems", "threedToolBarItems",
                                              "studyToolBarItems", "seriesToolBarItems", "generalToolBarItems" };

        itsToolBarActionItemMap.clear();

        for (String aToolbarItem : aToolBarItems)
        {
            ToolBar aToolBar = getToolBar(aToolbarItem);
            List<ToolBarActionItem>  aToolBarActionItems = aToolBar.getToolBarActionItems();
            if (aToolBarActionItems != null)
            {
                for (ToolBarActionItem aToolBarActionItem : aToolBarActionItems)
                {
                    itsToolBarActionItemMap.put(aToolBarActionItem.getCommandCode(), aToolBarActionItem);
                }
            }
        }
    }

    /**
     * Same rebuild as loadToolBarActionItem but from the template manager, so
     * initializeTemplateManager must be called first. Toolbars the template lacks are skipped with
     * no fallback to defaults, which can leave the map with fewer entries.
     */
    public void loadTemplateToolBarActionItem()
    {
        isTemplateAction = true;
        String aToolBarItems[] = { "appToolBarItems", "appMouseModeToolBarItems", "threedToolBarItems",
                                              "studyToolBarItems", "seriesToolBarItems", "generalToolBarItems" };

        itsToolBarActionItemMap.clear();

        for (String aToolbarItem : aToolBarItems)
        {
            ToolBar aToolBar = itsActionButtonTemplateManager.getPreferenceAsToolBar(aToolbarItem);
            if (aToolBar != null)
            {
                List<ToolBarActionItem>  aToolBarActionItems = aToolBar.getToolBarActionItems();
                if (aToolBarActionItems != null)
                {
                    for (ToolBarActionItem aToolBarActionItem : aToolBarActionItems)
                    {
                        itsToolBarActionItemMap.put(aToolBarActionItem.getCommandCode(), aToolBarActionItem);
                    }
                }
            }
        }
    }



    /**
     * Rebuilds the icon cache for the current size settings. Built-in toolbar icons are loaded on
     * a fresh pool, one task per icon name, and the pool is shut down without waiting, so this
     * method returns while tasks may still run. Server-uploaded icons are then added on the
     * calling thread.
     */
    public void addIcons()
    {
        // Clear the itsDefaultIconsMap map if icon size is changed.
        itsDefaultIconsMap.clear();
        int anAppToolBarIconSize = FontIconSizeUtils.getPhysicalIconSize();
        // The toolbar size is taken 2 pixels below the physical toolbar icon size, so a physical
        // size of 22 gives 20.
        int aToolBarIconSize = FontIconSizeUtils.getToolbarPhysicalIconSize() - 2;

        int aSupportedIconSize[];
        // With the example above, 20 equals DEFAULT_ICON_SIZE and only two sizes are loaded;
        // otherwise 20 is added as a third size.
        if (ActionButtonManager.DEFAULT_ICON_SIZE == aToolBarIconSize)
        {
            aSupportedIconSize = new int[]{ anAppToolBarIconSize, aToolBarIconSize };
        }
        else
        {
            aSupportedIconSize = new int[]{ anAppToolBarIconSize, aToolBarIconSize, ActionButtonManager.DEFAULT_ICON_SIZE };
        }

        try
        {
            Set<String> aListOfIconNames = LoadImages.getListOfToolbarIcons();

            ExecutorService service = new FixedThreadPool();

            for (String anIconName : aListOfIconNames)
            {
            	 service.submit(new LoadIcons(anIconName, aSupportedIconSize));
            }
            // Lets the queued tasks finish and stops the pool afterwards; no thread here waits for
            // it.
            service.shutdown();
        }
        catch (Exception theException)
        {
            itsLogger.error("Exception while Initializing the Data for Action Button Configuration ", theException);
        }

        // Runs outside the try block, so server icons are still tried when listing or submitting
        // built-in icons fails.
        addServerIcons(aSupportedIconSize);
    }

    /**
     * With an unbounded queue a ThreadPoolExecutor only grows past its core size when the queue is
     * full, so this pool runs at most 3 threads.
     */
    private class FixedThreadPool extends ThreadPoolExecutor
    {
        private FixedThreadPool()
        {
            super(3, 5, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        }

        @Override
        protected void terminated()
        {
            super.terminated();
            // Runs once, after shutdown has been called and every queued icon task has finished.
            itsLogger.info("Background thread to load the icons is completed");
        }
    }

    /**
     * Loads one icon name at every supported size on a pool thread. Every task shares the same
     * size array.
     */
    private class LoadIcons implements Runnable
    {
        private int[]           itsSupportedIconSize;
        private String        itsIconName;

        public LoadIcons(String theIconName, int[] theSupportedIconSize)
        {
            this.itsIconName = theIconName;
            this.itsSupportedIconSize = theSupportedIconSize;
        }

        @Override
        public void run()
        {
            addDefaultIcons(itsIconName, itsSupportedIconSize);
        }
    }


    /**
     * Loads one built-in icon at each given size and caches it under the name as passed in. The
     * file path gets the "toolbar/" prefix and ".svgt" suffix only when missing, so "Zoom" and
     * "toolbar/Zoom.svgt" map to the same file but to different cache keys.
     */
    private void addDefaultIcons(String theIconName, int theSupportedIntArray[])
    {
        String anIconName = theIconName;
        if (!theIconName.startsWith(TOOLBAR))
        {
            theIconName = ActionButtonManager.TOOLBAR + theIconName;
        }
        if (!theIconName.endsWith(SVGT))
        {
            theIconName = theIconName + SVGT;
        }
        String aKey =null;


        Map<IconState, Icon> anIconMap;
        for (int aSupportedSize : theSupportedIntArray)
        {
            // The key uses the unmodified name, so "Zoom" at size 20 is stored as "Zoom20".
            aKey = anIconName + aSupportedSize;
            // The file is loaded outside the lock so that several pool threads can load in
            // parallel; only the map update is serialised.
            anIconMap = LoadImages.getIconMap(theIconName, aSupportedSize);
            synchronized (itsDefaultIconsMap)
            {
            	// A key already present is kept, so an icon cached first by another thread or
            	// lookup is not replaced.
            	if (!itsDefaultIconsMap.containsKey(aKey)){

                itsDefaultIconsMap.put(aKey, anIconMap);
            	}
            }
        }
    }

    /**
     * Fetches the server's list of uploaded toolbar icons and caches each at every supported size.
     * Nothing happens when no server URL was given to initData; any network or parse failure is
     * logged and ends the whole step.
     */
    private void addServerIcons(int[] theSupportedIntArray)
    {
        if (!StringUtils.isNullOrEmpty(itsServerURL))
        {
            try
            {
                String anIconPathUrlBase = itsServerURL + ((itsServerURL != null && !itsServerURL.endsWith("/")) ? "/" : "");
                URL anIconURL = new URL(anIconPathUrlBase + "servlet/com.torvodor.servlet.util.ToolbarIcons");
                BufferedReader aBufferedReader = new BufferedReader(new InputStreamReader(anIconURL.openStream()));
                String aLine;
                StringBuilder aStringBuilder = new StringBuilder();

                while ((aLine = aBufferedReader.readLine()) != null)
                {
                    // Lines are joined with no separator, so the listing is only split by the
                    // "<br>" markers handled in getUploadedIcons.
                    aStringBuilder.append(aLine);
                }
                aBufferedReader.close();
                List<String> aList = getUploadedIcons(aStringBuilder.toString());

                for (String anIconName : aList)
                {
                    addUploadedIcons(anIconName, new ImageIcon(new URL(anIconPathUrlBase + "images/" + TOOLBAR + anIconName)), theSupportedIntArray);
                }
            }
            catch (Exception theException)
            {
                itsLogger.error("Exception while Adding the Icons from Server Side to Viewer ", theException);
            }
        }
    }

    /**
     * Splits the servlet reply on "<br>" and keeps only non-empty ".png" names;
     * "a.png<br>b.gif<br>c.png" gives a.png and c.png.
     */
    private List<String> getUploadedIcons(String theCommand)
    {
        List<String> aListOfFiles = new ArrayList<String>();
        String[] aSplitIconNames = theCommand.split("<br>");
        for (String theIconName : aSplitIconNames)
        {
            if (!StringUtils.isNullOrEmpty(theIconName) && theIconName.endsWith(".png"))
            {
                aListOfFiles.add(theIconName);
            }
        }
        return aListOfFiles;
    }

    /**
     * Uploaded icons are single images, so the same Icon is stored for every IconState and under
     * every size key without rescaling. A key already taken, by a built-in icon or an earlier
     * upload, is kept and a warning is logged instead.
     */
    private void addUploadedIcons(String theIconName, Icon theIcon, int[] theSupportedIntArray)
    {
        try
        {
            Map<IconState, Icon> anIconMap = new HashMap<IconState, Icon>();

            for (IconState aState : IconState.values())
            {
                anIconMap.put(aState, theIcon);
            }

            for (int anIconSize : theSupportedIntArray)
            {
                synchronized (itsDefaultIconsMap)
                {
                    if(itsDefaultIconsMap.containsKey(theIconName + anIconSize))
                    {
                        itsLogger.warn("\"" +  theIconName + "\" uploaded icon name is already used."); // NON-NLS
                    }
                    else
                    {
                        itsDefaultIconsMap.put(theIconName + anIconSize, anIconMap);
                    }
                }
            }
        }
        catch (Exception theException)
        {
            itsLogger.error("Unable to add uploaded icons from server side: " + theException.getMessage()); // NON-NLS
        }
    }

    /**
     * The user's stored toolbar wins; the built-in default for the key is used only when nothing
     * is stored.
     */
    private ToolBar getToolBar(String theToolBarKey)
    {
        ToolBar aToolBar = PreferenceManager.getInstance().getPreferenceAsToolBar(theToolBarKey);
        if (aToolBar == null)
        {
            aToolBar = ToolBarPreferences.getDefaultToolBar(theToolBarKey);
        }
        return aToolBar;
    }

    public String getSeparatorDescription(String theToolBarDescription)
    {
        // Returns null for toolbar ids not put in by the constructor.
        return itsToolbarDescription.get(theToolBarDescription);
    }

    /**
     * Joins modalities with "-", so ["CT", "MR"] gives "CT-MR" and an empty list gives "".
     */
    public String getModalityValues(List<String> theModalities)
    {
        StringBuilder aStringBuilder = new StringBuilder();
        for (String aModality : theModalities)
        {
            if (aStringBuilder.length() != 0)
            {
                aStringBuilder.append(MODALITY_SEPARATOR);
            }
            aStringBuilder.append(aModality);
        }
        return aStringBuilder.toString();
    }

    public ToolBarActionItem getToolBarAction(String theCommandCode)
    {
        return itsToolBarActionItemMap.get(theCommandCode);
    }

    public void addToolBarAction(String theCommandCode, ToolBarActionItem theToolBarActionItem)
    {
        itsToolBarActionItemMap.put(theCommandCode, theToolBarActionItem);
    }

    /**
     * Removing the old code first keeps a renamed command from leaving a stale entry; when both
     * codes are equal this just replaces the item.
     */
    public void updateToolBarAction(String theCommandCode, ToolBarActionItem theToolBarActionItem, String theOldCommandCode)
    {
        itsToolBarActionItemMap.remove(theOldCommandCode);
        itsToolBarActionItemMap.put(theCommandCode, theToolBarActionItem);
    }

    public Map<String, Map<IconState, Icon>> getDefaultIconList()
    {
        // Read-only view, not a copy, so it reflects later cache changes, including the clear done
        // by addIcons.
        return Collections.unmodifiableMap(itsDefaultIconsMap);
    }

    /**
     * Looks up an icon by its combined name and size key, loading and caching it on a miss. If the
     * file cannot be loaded, the Help icon at that size is returned, which itself is null when
     * Help was not cached at that size.
     */
    public Map<IconState, Icon> getDefaultIconList(String theIconNameWithSize)
    {
        Map<IconState, Icon> aMap = null;

        synchronized (itsDefaultIconsMap)
        {
            aMap = itsDefaultIconsMap.get(theIconNameWithSize);

            if (aMap == null)
            {
                // The key is the icon name followed by a two-digit size
                String anIconName = theIconNameWithSize.substring(0, theIconNameWithSize.length() - 2);
                // For "Zoom20" the name is "Zoom" and the size 20; the file loaded is
                // "toolbar/Zoom.svgt" at 20 pixels.
                int anIconSize = Integer.parseInt(theIconNameWithSize.substring(anIconName.length()));
                Map<IconState, Icon> anIconMap = LoadImages.getIconMap(TOOLBAR + anIconName + SVGT, anIconSize);

                if (anIconMap != null)
                {
                    itsDefaultIconsMap.put(theIconNameWithSize, anIconMap);
                    aMap = anIconMap;
                }
                else
                {
                    aMap = itsDefaultIconsMap.get(DEFAULT_ICON + anIconSize);
                }
            }
        }
        return aMap;
    }

    /**
     * Resolves the icon for a command at a given size through its action item's icon name, loading
     * and caching the file on a miss and falling back to Help. Returns null when the code is
     * neither configured nor a known macro command.
     */
    public Map<IconState, Icon> getDefaultIconList(String theCommandCode, int theDefaultIconSize)
    {
        ToolBarActionItem aToolBarActionItem = getToolBarAction(theCommandCode);
        Map<IconState, Icon> aMap = null;

        // Commands without a configured action item (e.g. macros) get a default icon
        if (aToolBarActionItem == null)
        {
            // Includes every macro, and builds a new list on each call, so this path costs more
            // than a cached lookup.
            List<ToolBarButtonItem> anOtherAvailableCommands = getOtherAvailableCommands(true);

            for (ToolBarButtonItem anOtherAvailableCommand : anOtherAvailableCommands)
            {
                if (anOtherAvailableCommand.getCommandCode().equals(theCommandCode))
                {
                    // This temporary item is only used for its icon name here and is never added
                    // to the action item map.
                    aToolBarActionItem = new ToolBarActionItem(theCommandCode, getToolBarName(theCommandCode));

                    // Specific Default Icon Other than Help
                    if (anOtherAvailableCommand.getCommandName().startsWith("Macro: "))
                    {
                        aToolBarActionItem.setIconName("Macro");
                    }
                    else
                    {
                        aToolBarActionItem.setIconName(DEFAULT_ICON);
                    }

                    break;
                }
            }
        }

        if (aToolBarActionItem != null)
        {
            // First read is done without the lock; a miss is rechecked under the lock so two
            // threads do not both load and store the same icon.
            aMap = itsDefaultIconsMap.get(aToolBarActionItem.getIconName() + theDefaultIconSize);
            if (aMap == null)
            {
                synchronized (itsDefaultIconsMap)
                {
                    aMap = itsDefaultIconsMap.get(aToolBarActionItem.getIconName() + theDefaultIconSize);
                    if (aMap == null)
                    {
                        Map<IconState, Icon> anIconMap = LoadImages.getIconMap(TOOLBAR + aToolBarActionItem.getIconName() + SVGT, theDefaultIconSize);
                        if (anIconMap != null)
                        {
                            itsDefaultIconsMap.put(aToolBarActionItem.getIconName() + theDefaultIconSize, anIconMap);
                            aMap = anIconMap;
                        }
                        else
                        {
                            // The Help icon at the requested size, which is null if it was never
                            // cached at that size.
                            aMap = itsDefaultIconsMap.get(DEFAULT_ICON + theDefaultIconSize);
                        }
                    }
                }
            }
        }
        return aMap;
    }

    public List<ToolBarButtonItem> getAvailableCommands()
    {
        // Read-only view of the shared sorted list; it changes when commands are added or removed.
        return Collections.unmodifiableList(itsAvailableViewerCommands);
    }

    public List<ToolBarButtonItem> getOtherAvailableCommands(boolean isShowAllMacros)
    {
        // A fresh list per call, so the shared available list is not touched.
        List<ToolBarButtonItem> anOtherAvailableViewerCommands = new ArrayList<ToolBarButtonItem>();

        populateToolBarButtonItems(SupportedCommands.getInstance().getSupportedMacroViewerCommands(isShowAllMacros), anOtherAvailableViewerCommands);

        return anOtherAvailableViewerCommands;
    }

    /**
     * Sorting again after a removal is only done when the item was present.
     */
    public void removeCommand(ToolBarButtonItem theToolBarButtonItem)
    {
        if(itsAvailableViewerCommands.contains(theToolBarButtonItem))
        {
            itsAvailableViewerCommands.remove(theToolBarButtonItem);
            Collections.sort(itsAvailableViewerCommands, aComparators);
        }
    }

    /**
     * Adds only items not already present by equals, but re-sorts in either case.
     */
    public void addCommands(ToolBarButtonItem theToolBarButtonItem)
    {
        if(!itsAvailableViewerCommands.contains(theToolBarButtonItem))
        {
            itsAvailableViewerCommands.add(theToolBarButtonItem);
        }
        Collections.sort(itsAvailableViewerCommands, aComparators);
    }

    private static class Comparators implements Comparator<ToolBarButtonItem>
    {
        @Override
        public int compare(ToolBarButtonItem o1, ToolBarButtonItem o2)
        {
            // Case-sensitive natural order of command names, so "Zoom" sorts before "pan".
            return o1.getCommandName().compareTo(o2.getCommandName());
        }
    }

    private String getToolBarName(String theCommandCode)
    {
        ToolBarActionItem aToolBarActionItem = getToolBarAction(theCommandCode);

        if (aToolBarActionItem == null)
        {
            return "generalToolBarItems";
        }

        return aToolBarActionItem.getToolBarName();
    }

    /**
     * Gives the item its name from the supported commands and adds it to the available list. Codes
     * with no or a blank supported name are ignored, and the item is left unchanged.
     */
    public void updateToolBarActionItem(ToolBarButtonItem theToolBarActionItem)
    {
        String aCommandName = itsSupportedViewerCommands.get(theToolBarActionItem.getCommandCode());
        if (!StringUtils.isNullOrEmpty(aCommandName))
        {
            theToolBarActionItem.setCommandName(aCommandName);
            addCommands(theToolBarActionItem);
        }
    }

    public Map<String, String> getToolBarDescription()
    {
        return Collections.unmodifiableMap(itsToolbarDescription);
    }

}
