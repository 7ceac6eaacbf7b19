/*
 * Builds and keeps in memory the toolbar button items for three toolbar groups: application
 * toolbars and series toolbars, each keyed by a window label, and one study toolbar list. Each
 * button is read from the template settings when they were supplied, otherwise from
 * PreferenceManager, and falls back to ToolBarPreferences defaults when neither yields one. Every
 * loaded item is passed to ActionButtonManager before it is stored. Deleting or re-coding a macro
 * updates ActionButtonManager, SupportedCommands and each persisted toolbar preference, then
 * applies the same change to the matching in-memory list. Removals set per-group changed flags,
 * which stay set until a caller resets them through the setters.
 */
package com.zennerel.viewer.synth.ui;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.ToolBar;
import com.torvodor.preferences.model.ToolBarActionItem;
import com.torvodor.preferences.model.ToolBarButton;
import com.torvodor.preferences.model.ToolBarButtonItem;
import com.torvodor.preferences.model.ToolBarPreferences;
import com.torvodor.util.StringUtils;
import com.zennerel.pacs.services.PreferenceDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * This class loads and stores toolbar actions from preferences. Helps to load the toolbar actions at the start and use
 * from different modules
 */
public class ActionButtonInstanceManager
{
   /**
    * Keyed by the window label ("2D Window", "QC Window", and so on), not by the preference key.
    * The preference key is used only for lookup, so the label strings in the load methods and in
    * both switch statements must match exactly.
    */
   private Map<String, List<ToolBarButtonItem>> itsAppToolBarItems = new HashMap<String, List<ToolBarButtonItem>>();
   /**
    * Replaced with a new list on each study load. A view returned earlier by getStudyToolBarItems
    * keeps pointing at the old list.
    */
   private List<ToolBarButtonItem> itsStudyToolBarItems = new ArrayList<ToolBarButtonItem>();
   /**
    * Same label keying as the application map. Each series load replaces only the value lists
    * inside this map, so map views returned earlier see the new lists.
    */
   private Map<String, List<ToolBarButtonItem>> itsSeriesToolBarItems = new HashMap<String, List<ToolBarButtonItem>>();
   /**
    * When non-null, buttons are looked up only in this map and never in PreferenceManager. A key
    * missing from it goes straight to the default button. Passing null to the constructor behaves
    * like the no-argument constructor.
    */
   public HashMap<String, PreferenceDto> itsTemplateSettings = null;
   /**
    * Only setRemovalFlag sets these flags, and only deleteMacro calls it, so updateMacro never
    * marks a group as changed. Nothing in this class clears them; callers reset them through the
    * setters.
    */
   private boolean itsSeriesToolBarItemsChanged = false; // This below are used to track toolbar changes in Preference dialog and show the changes in image window
   private boolean itsStudyToolBarItemsChanged = false;
   private boolean itsAppToolBarItemsChanged = false;
   private static final Logger itsLogger = Logger.getLogger(ActionButtonInstanceManager.class);

   /**
    * This method initialize the toolbar settings from preferences or default values
    */
   public ActionButtonInstanceManager()
   {
      // itsTemplateSettings is still null here, so every button comes from PreferenceManager or
      // the defaults.
      initData();
   }

   /**
    * This method initialize the toolbar settings from template
    * 
    * @param theTemplateSetting
    */
   public ActionButtonInstanceManager(HashMap<String, PreferenceDto> theTemplateSetting)
   {
      // This must be assigned before initData, because getToolBarButton reads it to choose where
      // each button comes from.
      itsTemplateSettings = theTemplateSetting;
      initData();
   }

   /**
    * Calling this again rebuilds rather than appends. Application and series entries are re-put
    * with fresh lists, and the study list is replaced. It also re-runs the ActionButtonManager
    * update for every item.
    */
   public void initData()
   {
      loadAppToolBarActions();
      loadStudyToolBarActions();
      loadSeriesToolBarActions();
   }

   /**
    * This method will load application toolbar setting in memory from preference
    */
   public void loadAppToolBarActions()
   {
      // Four application windows are loaded. removeButtonItem, updateButtonItem and setRemovalFlag
      // each list the same four preference keys.
      addAppToolBarItem("appToolBar2DWindow", "2D Window");
      addAppToolBarItem("appToolBar3DWindow", "3D Window");
      addAppToolBarItem("appToolBarThumbnailWindow", "Thumbnail Window");
      addAppToolBarItem("appToolBarQCWindow", "QC Window");
   }

   /**
    * This method will load study toolbar setting in memory from preference
    */
   public void loadStudyToolBarActions()
   {
      // The fresh list is needed because addStudyToolBarItems only appends. Without it, a second
      // load would duplicate every study item.
      itsStudyToolBarItems = new ArrayList<ToolBarButtonItem>();
      addStudyToolBarItems("studyToolBar2DWindow");
   }

   /**
    * This method will load series toolbar setting in memory from preference
    */
   public void loadSeriesToolBarActions()
   {
      // Eight series windows are loaded, each pairing a preference key with the label used as the
      // map key.
      addSeriesToolBarItem("seriesToolBar2DWindow", "2D Window");
      addSeriesToolBarItem("seriesToolBarKeyImageWindow", "KeyImage Window");
      addSeriesToolBarItem("seriesToolBar3DSingleMPRWindow", "3D Single MPR Window");
      addSeriesToolBarItem("seriesToolBar3DGroupedMPRWindow", "3D Grouped MPR Window");
      addSeriesToolBarItem("seriesToolBar3DSingleMIPWindow", "3D Single MIP Window");
      addSeriesToolBarItem("seriesToolBar3DGroupedMIPWindow", "3D Grouped MIP Window");
      addSeriesToolBarItem("seriesToolBar3DFloatableWindow", "3D Floatable Window");
      addSeriesToolBarItem("seriesToolBar3DFusionWindow", "3D Fusion Window");
   }

   /**
    * This method add application toolbar button in a map and it will be used by different modules
    * 
    * @param theApplicationKey
    * @param theWindowType
    */
   private void addAppToolBarItem(String theApplicationKey, String theWindowType)
   {

      // An empty list is put first, so the label has an entry even when the button has no items.
      // The switch-based remove and update methods call get(label).iterator() and rely on that
      // entry existing.
      itsAppToolBarItems.put(theWindowType, new LinkedList<ToolBarButtonItem>());
      // The returned button is dereferenced directly, relying on getToolBarButton's default
      // fallback.
      ToolBarButton aToolBarButton = getToolBarButton(theApplicationKey);
      List<ToolBarButtonItem> aToolBarButtonItems = aToolBarButton.getToolBarButtonItems();
      if (aToolBarButtonItems != null)
      {
         for (ToolBarButtonItem aToolBarActionItem : aToolBarButtonItems)
         {
            // The same item object that was passed to ActionButtonManager is the one stored in the
            // list.
            ActionButtonManager.getInstance().updateToolBarActionItem(aToolBarActionItem);
            itsAppToolBarItems.get(theWindowType).add(aToolBarActionItem);
         }
      }
   }

   /**
    * This method add study toolbar button in a list and it will be used by different modules
    * 
    * @param theStudyToolBarKey
    */
   private void addStudyToolBarItems(String theStudyToolBarKey)
   {
      // Unlike the application and series variants, this does not reset its target list. It
      // depends on loadStudyToolBarActions having just replaced it.
      ToolBarButton anStudyToolBarButton = getToolBarButton(theStudyToolBarKey);
      List<ToolBarButtonItem> anStudyToolBarActionItem = anStudyToolBarButton.getToolBarButtonItems();
      if (anStudyToolBarActionItem != null)
      {
         for (ToolBarButtonItem aToolBarActionItem : anStudyToolBarActionItem)
         {
            ActionButtonManager.getInstance().updateToolBarActionItem(aToolBarActionItem);
            itsStudyToolBarItems.add(aToolBarActionItem);
         }
      }
   }

   /**
    * This method add series toolbar button in a map and it will be used by different modules
    * 
    * @param theSeriesKey
    * @param theWindowType
    */
   private void addSeriesToolBarItem(String theSeriesKey, String theWindowType)
   {
      // The empty list is put up front for the same reason as in addAppToolBarItem: later lookups
      // by label must not find a missing entry.
      itsSeriesToolBarItems.put(theWindowType, new LinkedList<ToolBarButtonItem>());
      ToolBarButton anSeriesToolBarButton = getToolBarButton(theSeriesKey);
      List<ToolBarButtonItem> anSeriesToolBarActionItem = anSeriesToolBarButton.getToolBarButtonItems();
      if (anSeriesToolBarActionItem != null)
      {
         for (ToolBarButtonItem aToolBarActionItem : anSeriesToolBarActionItem)
         {
            ActionButtonManager.getInstance().updateToolBarActionItem(aToolBarActionItem);
            itsSeriesToolBarItems.get(theWindowType).add(aToolBarActionItem);
         }
      }
   }

   /**
    * This method returns the toolbar button from template settings or preference, falling back to the default
    * 
    * @param theToolBarKey
    * @return the toolbar button
    */
   private ToolBarButton getToolBarButton(String theToolBarKey)
   {
      // The lookup resolves as follows. With template settings that contain the key, the value is
      // parsed. With template settings that lack the key, the result stays null. Without template
      // settings, PreferenceManager is asked. Any null outcome, including a failed parse, ends at
      // ToolBarPreferences.getDefaultToolBarButton. For example, template settings holding only
      // "appToolBar2DWindow" give "appToolBarQCWindow" its default button.
      ToolBarButton aToolBarButton = null;
      if (itsTemplateSettings != null)
      {
         if (itsTemplateSettings.containsKey(theToolBarKey))
         {
            String aPreferenceValue = itsTemplateSettings.get(theToolBarKey).getValue();
            try
            {
               aToolBarButton = ToolBarButton.fromString(aPreferenceValue, "");
            }
            catch (Exception e)
            {
               // A parse failure is logged and swallowed, leaving the button null so the default
               // below is used instead.
               itsLogger.warn("Exception parsing preference " + theToolBarKey + " as ToolBarButton. Preference value: " + aPreferenceValue, e);
            }
         }
      }
      else
      {
         aToolBarButton = PreferenceManager.getInstance().getPreferenceAsToolBarButton(theToolBarKey);
      }
      if (aToolBarButton == null)
      {
         aToolBarButton = ToolBarPreferences.getDefaultToolBarButton(theToolBarKey);
      }
      return aToolBarButton;
   }

   /**
    * This method do same thing as preference manager but it is used for template settings
    * 
    * @param theKey
    * @return the toolbar, or null if it is not available
    */
   public ToolBar getPreferenceAsToolBar(String theKey)
   {
      // Mirrors getToolBarButton's source choice but has no default fallback. A missing key, an
      // empty value or a failed parse all return null. When template settings exist,
      // PreferenceManager is never consulted.
      ToolBar aBar = null;
      if (itsTemplateSettings != null)
      {
         if (itsTemplateSettings.containsKey(theKey))
         {
            String aPreferenceValue = itsTemplateSettings.get(theKey).getValue();
            // Null or empty values skip parsing entirely, so no warning is logged for them.
            if (!StringUtils.isNullOrEmpty(aPreferenceValue))
            {
               try
               {
                  // This passes the key as the second fromString argument, whereas
                  // getToolBarButton passes an empty string.
                  aBar = ToolBar.fromString(aPreferenceValue, theKey);
               }
               catch (Exception theException)
               {
                  itsLogger.warn("Exception parsing preference " + theKey + " as ToolBar. Preference value: " + aPreferenceValue, theException);
               }
            }
         }
      }
      else
      {
         aBar = PreferenceManager.getInstance().getPreferenceAsToolBar(theKey);
      }
      return aBar;
   }

   /**
    * This method return default behavior from preference
    * 
    * @param theToolBarKey
    * @return the default toolbar behavior
    */
   public String getDefaultBehavior(String theToolBarKey)
   {
      // This goes through the same template, preference and default resolution as loading does, so
      // it returns the default button's behavior when neither source has the key.
      return getToolBarButton(theToolBarKey).getDefaultToolbarBehavior();
   }

   /**
    * Maps a preference key to its in-memory list and removes the macro from it. Keys not listed
    * fall through without effect, because there is no default case.
    */
   private void removeButtonItem(String theToolBarButtonWindow, String theMacroCode)
   {
      switch (theToolBarButtonWindow)
      {
         case "appToolBar2DWindow":
            removeButtonItem(itsAppToolBarItems.get("2D Window").iterator(), theMacroCode);
            break;
         case "appToolBar3DWindow":
            removeButtonItem(itsAppToolBarItems.get("3D Window").iterator(), theMacroCode);
            break;
         case "appToolBarThumbnailWindow":
            removeButtonItem(itsAppToolBarItems.get("Thumbnail Window").iterator(), theMacroCode);
            break;
         case "appToolBarQCWindow":
            removeButtonItem(itsAppToolBarItems.get("QC Window").iterator(), theMacroCode);
            break;
         case "studyToolBar2DWindow":
            removeButtonItem(itsStudyToolBarItems.iterator(), theMacroCode);
            break;
         case "seriesToolBar2DWindow":
            removeButtonItem(itsSeriesToolBarItems.get("2D Window").iterator(), theMacroCode);
            break;
         case "seriesToolBarKeyImageWindow":
            removeButtonItem(itsSeriesToolBarItems.get("KeyImage Window").iterator(), theMacroCode);
            break;
         case "seriesToolBar3DSingleMPRWindow":
            removeButtonItem(itsSeriesToolBarItems.get("3D Single MPR Window").iterator(), theMacroCode);
            break;
         case "seriesToolBar3DGroupedMPRWindow":
            removeButtonItem(itsSeriesToolBarItems.get("3D Grouped MPR Window").iterator(), theMacroCode);
            break;
         case "seriesToolBar3DSingleMIPWindow":
            removeButtonItem(itsSeriesToolBarItems.get("3D Single MIP Window").iterator(), theMacroCode);
            break;
         case "seriesToolBar3DGroupedMIPWindow":
            removeButtonItem(itsSeriesToolBarItems.get("3D Grouped MIP Window").iterator(), theMacroCode);
            break;
         case "seriesToolBar3DFloatableWindow":
            removeButtonItem(itsSeriesToolBarItems.get("3D Floatable Window").iterator(), theMacroCode);
            break;
         case "seriesToolBar3DFusionWindow":
            removeButtonItem(itsSeriesToolBarItems.get("3D Fusion Window").iterator(), theMacroCode);
            break;
      }
   }

   /**
    * Removes a macro by command code, in this order: from ActionButtonManager's available
    * commands, from SupportedCommands, from every described toolbar button, and from the general
    * toolbar preference. Each toolbar button preference that held the macro is rewritten, and its
    * in-memory list and changed flag are updated.
    */
   public void deleteMacro(String theMacroCode)
   {
      // Remove macro from internal collection;
      Iterator<ToolBarButtonItem> anIterator = ActionButtonManager.getInstance().getAvailableCommands().iterator();
      while (anIterator.hasNext())
      {
         ToolBarButtonItem aToolBarButtonItem = anIterator.next();
         if (aToolBarButtonItem.getCommandCode().equals(theMacroCode))
         {
            ActionButtonManager.getInstance().removeCommand(aToolBarButtonItem);
            // Only the first command with this code is removed. The break also stops iterating
            // right after removeCommand changes the collection behind the iterator.
            break;
         }
      }

      // Now remove macro from supported commands
      SupportedCommands.getInstance().removeSupportedCommand(theMacroCode);

      // Now we need to look in each of toolbars (button and actions) and remove the button/action - if present.
      Set<String> aKeys = ActionButtonManager.getInstance().getToolBarDescription().keySet();
      for (String theToolBarButtonWindow : aKeys)
      {
         // Buttons are read from PreferenceManager here even when this instance was built from
         // template settings.
         ToolBarButton aToolBar = PreferenceManager.getInstance().getPreferenceAsToolBarButton(theToolBarButtonWindow);
         // The in-memory list, the changed flag and the stored preference are touched only when
         // the button actually contained the macro, so toolbars without it are left alone.
         if (aToolBar.removeButtonItem(theMacroCode))
         {
            removeButtonItem(theToolBarButtonWindow, theMacroCode);
            setRemovalFlag(theToolBarButtonWindow);
            // The modified button is serialized with toString and written back under the same key.
            PreferenceManager.getInstance().setPreference(theToolBarButtonWindow, aToolBar.toString());
         }
      }

      ToolBar aToolBar = PreferenceManager.getInstance().getPreferenceAsToolBar("generalToolBarItems");
      // The general toolbar preference may be absent, in which case it is skipped. It is rewritten
      // only when an action item was actually removed.
      if (aToolBar != null && aToolBar.removeActionItem(theMacroCode))
      {
         PreferenceManager.getInstance().setPreference("generalToolBarItems", aToolBar.toString());
      }
   }

   /**
    * This method will remove the macro from collection when the macro is deleted
    * 
    * @param theToolBarButtonItemIterator
    * @param theMacroCode
    */
   private void removeButtonItem(Iterator<ToolBarButtonItem> theToolBarButtonItemIterator, String theMacroCode)
   {
      // Stops at the first item whose command code matches, so later duplicates remain. Removal
      // goes through the iterator rather than the list, which avoids a
      // ConcurrentModificationException during the loop.
      Iterator<ToolBarButtonItem> anIterator = theToolBarButtonItemIterator;
      while (anIterator.hasNext())
      {
         ToolBarButtonItem aToolBarButtonItem = anIterator.next();
         if (aToolBarButtonItem.getCommandCode().equals(theMacroCode))
         {
            anIterator.remove();
            break;
         }
      }
   }

   /**
    * This method will be called after creating or updating a macro so that all the modules of 2d window can call this macro
    * 
    * @param theOldMacroCode
    * @param theNewMacroCode
    * @param theMacroName
    */
   public void updateMacro(String theOldMacroCode, String theNewMacroCode, String theMacroName)
   {
      // Remove macro from internal collection;
      Iterator<ToolBarButtonItem> anIterator = ActionButtonManager.getInstance().getAvailableCommands().iterator();
      while (anIterator.hasNext())
      {
         ToolBarButtonItem aToolBarButtonItem = anIterator.next();
         if (aToolBarButtonItem.getCommandCode().equals(theOldMacroCode))
         {
            ActionButtonManager.getInstance().removeCommand(aToolBarButtonItem);
            break;
         }
      }

      // Add the new ToolBarButtonItem to the ActionButtonManager
      ToolBarButtonItem aToolBarButtonItem = new ToolBarButtonItem(theNewMacroCode, "generalToolBarItems");
      aToolBarButtonItem.setCommandName("Macro: " + theMacroName);
      ActionButtonManager.getInstance().addCommands(aToolBarButtonItem);
      SupportedCommands.getInstance().updateCommand(theOldMacroCode, theNewMacroCode, aToolBarButtonItem.getCommandName());

      // Now get the toolbar ToolBarActionItem and update
      ToolBarActionItem aToolBarActionItem = ActionButtonManager.getInstance().getToolBarAction(theOldMacroCode);
      aToolBarActionItem.setCommandCode(theNewMacroCode);
      aToolBarActionItem.setCommandName("Macro: " + theMacroName);
      ActionButtonManager.getInstance().updateToolBarAction(theNewMacroCode, aToolBarActionItem, theOldMacroCode);

      // We have done the above in any case even if the new code is same as the old code. But if they are different then we need to go
      // through each of the toolbars and replace the old button item or action item with the macro replacement.
      if (!theOldMacroCode.equals(theNewMacroCode))
      {
         Set<String> aKeys = ActionButtonManager.getInstance().getToolBarDescription().keySet();
         for (String theToolBarButtonWindow : aKeys)
         {
            ToolBarButton aToolBarButton = PreferenceManager.getInstance().getPreferenceAsToolBarButton(theToolBarButtonWindow);
            // findCommand returns the item inside the loaded button, so changing it in place and
            // then serializing the whole button persists the new code and name.
            ToolBarButtonItem aMacroButtonItem = aToolBarButton.findCommand(theOldMacroCode);
            if (aMacroButtonItem != null)
            {
               aMacroButtonItem.setCommandCode(theNewMacroCode);
               aMacroButtonItem.setCommandName("Macro: " + theMacroName);
               // The in-memory list for this key is updated to match, using the same switch
               // mapping as removal.
               updateButtonItem(theToolBarButtonWindow, theOldMacroCode, theNewMacroCode, theMacroName);
               PreferenceManager.getInstance().setPreference(theToolBarButtonWindow, aToolBarButton.toString());
            }
         }

         ToolBar aToolBar = PreferenceManager.getInstance().getPreferenceAsToolBar("generalToolBarItems");
         if (aToolBar != null)
         {
            // The action is fetched by the new code, which works because updateToolBarAction above
            // has already re-registered it under that code.
            aToolBar.updateToolbarAction(theOldMacroCode, ActionButtonManager.getInstance().getToolBarAction(theNewMacroCode));
            PreferenceManager.getInstance().setPreference("generalToolBarItems", aToolBar.toString());
         }
      }

   }

   /**
    * This method will be called after creating or updating a macro so that all the modules within 2d window can call this macro
    * 
    * @param theToolBarButtonWindow
    * @param theOldMacroCode
    * @param theNewMacroCode
    * @param theMacroName
    */
   private void updateButtonItem(String theToolBarButtonWindow, String theOldMacroCode, String theNewMacroCode, String theMacroName)
   {
      // The same preference-key-to-list mapping as removeButtonItem. Unlisted keys do nothing.
      switch (theToolBarButtonWindow)
      {
         case "appToolBar2DWindow":
            updateButtonItem(itsAppToolBarItems.get("2D Window").iterator(), theOldMacroCode, theNewMacroCode, theMacroName);
            break;
         case "appToolBar3DWindow":
            updateButtonItem(itsAppToolBarItems.get("3D Window").iterator(), theOldMacroCode, theNewMacroCode, theMacroName);
            break;
         case "appToolBarThumbnailWindow":
            updateButtonItem(itsAppToolBarItems.get("Thumbnail Window").iterator(), theOldMacroCode, theNewMacroCode, theMacroName);
            break;
         case "appToolBarQCWindow":
            updateButtonItem(itsAppToolBarItems.get("QC Window").iterator(), theOldMacroCode, theNewMacroCode, theMacroName);
            break;
         case "studyToolBar2DWindow":
            updateButtonItem(itsStudyToolBarItems.iterator(), theOldMacroCode, theNewMacroCode, theMacroName);
            break;
         case "seriesToolBar2DWindow":
            updateButtonItem(itsSeriesToolBarItems.get("2D Window").iterator(), theOldMacroCode, theNewMacroCode, theMacroName);
            break;
         case "seriesToolBarKeyImageWindow":
            updateButtonItem(itsSeriesToolBarItems.get("KeyImage Window").iterator(), theOldMacroCode, theNewMacroCode, theMacroName);
            break;
         case "seriesToolBar3DSingleMPRWindow":
            updateButtonItem(itsSeriesToolBarItems.get("3D Single MPR Window").iterator(), theOldMacroCode, theNewMacroCode,
               theMacroName);
            break;
         case "seriesToolBar3DGroupedMPRWindow":
            updateButtonItem(itsSeriesToolBarItems.get("3D Grouped MPR Window").iterator(), theOldMacroCode, theNewMacroCode,
               theMacroName);
            break;
         case "seriesToolBar3DSingleMIPWindow":
            updateButtonItem(itsSeriesToolBarItems.get("3D Single MIP Window").iterator(), theOldMacroCode, theNewMacroCode,
               theMacroName);
            break;
         case "seriesToolBar3DGroupedMIPWindow":
            updateButtonItem(itsSeriesToolBarItems.get("3D Grouped MIP Window").iterator(), theOldMacroCode, theNewMacroCode,
               theMacroName);
            break;
         case "seriesToolBar3DFloatableWindow":
            updateButtonItem(itsSeriesToolBarItems.get("3D Floatable Window").iterator(), theOldMacroCode, theNewMacroCode,
               theMacroName);
            break;
         case "seriesToolBar3DFusionWindow":
            updateButtonItem(itsSeriesToolBarItems.get("3D Fusion Window").iterator(), theOldMacroCode, theNewMacroCode,
               theMacroName);
            break;
      }
   }

   /**
    * Groups the thirteen known preference keys into the three toolbar groups and marks the whole
    * group as changed. Any other key leaves every flag untouched.
    */
   private void setRemovalFlag(String theToolBarButtonWindow)
   {
      switch (theToolBarButtonWindow)
      {
         case "appToolBar2DWindow":
         case "appToolBar3DWindow":
         case "appToolBarThumbnailWindow":
         case "appToolBarQCWindow":
            itsAppToolBarItemsChanged = true;
            break;
         case "studyToolBar2DWindow":
            itsStudyToolBarItemsChanged = true;
            break;
         case "seriesToolBar2DWindow":
         case "seriesToolBarKeyImageWindow":
         case "seriesToolBar3DSingleMPRWindow":
         case "seriesToolBar3DGroupedMPRWindow":
         case "seriesToolBar3DSingleMIPWindow":
         case "seriesToolBar3DGroupedMIPWindow":
         case "seriesToolBar3DFloatableWindow":
         case "seriesToolBar3DFusionWindow":
            itsSeriesToolBarItemsChanged = true;
            break;
      }
   }

   /**
    * Returns true after any series toolbar lost a macro in deleteMacro, until a caller resets it
    * with the setter below.
    */
   public boolean getSeriesToolBarItemsChangedFlag()
   {
      return itsSeriesToolBarItemsChanged;
   }

   public void setSeriesToolBarItemsChangedFlag(boolean theSeriesToolBarItemsChanged)
   {
      this.itsSeriesToolBarItemsChanged = theSeriesToolBarItemsChanged;
   }

   /**
    * Same contract as the series flag, for the single study toolbar.
    */
   public boolean getStudyToolBarItemsChangedFlag()
   {
      return itsStudyToolBarItemsChanged;
   }

   public void setStudyToolBarItemsChangedFlag(boolean theStudyToolBarItemsChanged)
   {
      this.itsStudyToolBarItemsChanged = theStudyToolBarItemsChanged;
   }

   /**
    * Same contract as the series flag, for any of the four application toolbars.
    */
   public boolean getAppToolBarItemsChangedFlag()
   {
      return itsAppToolBarItemsChanged;
   }

   public void setAppToolBarItemsChangedFlag(boolean theAppToolBarItemsChanged)
   {
      this.itsAppToolBarItemsChanged = theAppToolBarItemsChanged;
   }

   /**
    * Re-codes and renames only the first item whose code matches the old code. The item is changed
    * in place, and the list size is never altered.
    */
   private void updateButtonItem(Iterator<ToolBarButtonItem> theToolBarButtonItemIterator, String theOldMacroCode, String theNewMacroCode,
      String theMacroName)
   {
      Iterator<ToolBarButtonItem> anIterator = theToolBarButtonItemIterator;
      while (anIterator.hasNext())
      {
         ToolBarButtonItem aToolBarButtonItem = anIterator.next();
         if (aToolBarButtonItem.getCommandCode().equals(theOldMacroCode))
         {
            aToolBarButtonItem.setCommandCode(theNewMacroCode);
            aToolBarButtonItem.setCommandName(theMacroName);
            break;
         }
      }
   }

   /**
    * Only the map is wrapped, so it cannot be modified. The lists it holds are the live
    * LinkedLists that deletion and update change.
    */
   public Map<String, List<ToolBarButtonItem>> getAppToolBarItems()
   {
      return Collections.unmodifiableMap(itsAppToolBarItems);
   }

   public Map<String, List<ToolBarButtonItem>> getSeriesToolBarItems()
   {
      // Same as the application view: the map is read-only, but its lists are the live ones that
      // change on reload, deletion or update.
      return Collections.unmodifiableMap(itsSeriesToolBarItems);
   }

   public List<ToolBarButtonItem> getStudyToolBarItems()
   {
      // The wrapper tracks only the current list. After loadStudyToolBarActions replaces the
      // field, a view obtained earlier no longer reflects new contents.
      return Collections.unmodifiableList(itsStudyToolBarItems);
   }
}
