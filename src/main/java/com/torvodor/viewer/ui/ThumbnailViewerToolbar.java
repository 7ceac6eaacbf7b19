/*
 * Builds the thumbnail viewer's toolbar by adding one button for each entry of the
 * thumbnailViewerSeriesLayoutToolBarItems preference after the base ToolBar items. Each button is
 * wired to a command adapter and recorded in itsCommandProperties under its command class, which
 * later tooltip refreshes read back. Preference changes to toolbar keys rebuild the items, and a
 * keyboard-shortcut change updates the tooltip of a button that is already registered. A
 * right-click on the bar opens a popup menu of user-preference items.
 */
package com.torvodor.viewer.ui;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.ToolBarActionItem;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.keyboardshortcuts.KeyboardShortcutManager;
import com.torvodor.viewer.command.CommandAdapter;
import com.torvodor.viewer.command.CommandFactory;
import com.torvodor.viewer.command.CommandMenu;
import com.torvodor.viewer.command.ViewerCommand;
import com.torvodor.viewer.command.app.PreferenceMenu;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.zennerel.viewer.synth.ui.ActionButtonManager;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class ThumbnailViewerToolbar extends ToolBar 
{
  private static final long serialVersionUID = 1L;
  
  private static Logger sLogger = Logger.getLogger(ThumbnailViewerToolbar.class);

  public ThumbnailViewerToolbar(StudyWindowManager theStudyWindowManager)
  {
    super(theStudyWindowManager);
    // Wrap style lets the buttons flow onto more rows instead of being clipped when the bar is
    // narrow.
    setWrapStyle(true);
    addMouseListener(new MenuPopupListener());
  }
  
  @Override
  protected void initToolBarItems() 
  {
    // Base items go first, so the layout buttons are always appended after them; doLayout then
    // positions the new children at once.
    super.initToolBarItems();
    initLayoutControls();
    doLayout();
  }
  
  private void initLayoutControls()
  {
    PreferenceManager prefManager = PreferenceManager
        .getInstance();
    com.torvodor.preferences.model.ToolBar toolbarPreference = prefManager
        .getPreferenceAsToolBar("thumbnailViewerSeriesLayoutToolBarItems");
    if (toolbarPreference != null) 
    {
      List<ToolBarActionItem> commandPrefs = toolbarPreference
          .getToolBarActionItems();
      // If the preference is absent, no layout buttons are added at all.
      int numEntries = commandPrefs.size();
      for (int i = 0; i < numEntries; i++) 
      {       
        ToolBarActionItem aToolBarActionItem = commandPrefs.get(i);
        String aCommandCode = aToolBarActionItem.getCommandCode();
        ViewerCommand aCommand = ViewerCommand.getViewerCommand(aCommandCode);
        String aToolTipValue = aToolBarActionItem.getToolTip();
        // A tooltip configured on the preference item wins; an empty or null one falls back to the
        // command's own tooltip before the shortcut text is added.
        if (StringUtils.isNullOrEmpty(aToolTipValue)) 
        {
          aToolTipValue = aCommand.getToolTip();
        }
        String aCommandClass = aCommand.getCommandClass();
        String aToolTipText = KeyboardShortcutManager.getInstance()
            .buildTooltipText(aToolTipValue, aCommandCode);

        // The button is built before the availability check, so an unavailable command still needs
        // a parseable command class here.
        AppToolBarButton component = getComponentForLayout(aCommandCode,aCommandClass,aToolTipText);
        CommandAdapter commandAdapter = CommandFactory
            .createCommandAdapter(aCommandClass);
        // Commands whose adapter reports unavailable are skipped entirely: no button, no
        // separators and no entry in itsCommandProperties.
        if ((component != null) && (commandAdapter.isAvailable())) 
        {
          if (aToolBarActionItem.getGapBeforeCommand()) 
          {
            // Gaps are 12 by 12 pixel separators placed on either side of the button as each
            // preference item requests.
            addSeparator(new Dimension(12, 12));
          }

          add(component);
          if (aToolBarActionItem.getGapAfterCommand()) 
          {
            addSeparator(new Dimension(12, 12));
          }
          component.setCommandAdapter(commandAdapter);
          component.addActionListener(itsActionListener);
          // Keying by command class means a later item with the same class replaces the earlier
          // entry, so only the last button gets shortcut tooltip updates.
          itsCommandProperties.put(aCommandClass, new CommandProperties(
              commandAdapter));
          CommandProperties aCommandProperties = itsCommandProperties
              .get(aCommandClass);
          if (aCommandProperties == null) 
          {
            sLogger.warn("Command Properties for command " + aCommandClass
                + " is not initialized."); 
          } 
          else 
          {
            aCommandProperties.setWidget(component);
          }
        }
      }
    }
  }
  
 
  private AppToolBarButton getComponentForLayout(String theCommandCode, String theCommand,
      String theTitle) {
    // The icon name comes from the text after the last dot, split on spaces; for example "x.Grid 2
    // 3" gives "Grid_2x3". Fewer than three space-separated tokens would throw
    // ArrayIndexOutOfBoundsException.
    int index = theCommand.lastIndexOf(".");
    String actionName = theCommand.substring(index + 1);
    String[] strings = actionName.split(" ");
    String iconName = strings[0] + "_" + strings[1] + "x" + strings[2];
    Icon toolBarActionIcon = getToolbarIcon(iconName);
    AppToolBarButton button = new AppToolBarButton(toolBarActionIcon,theCommandCode,theTitle);
    return button;
  }  

  
  public String getToolbarPreferenceKey() 
  { 
    return "appToolBarThumbnailWindow"; 
  }
  
  public void dispose() 
  { 
    super.dispose(); 
  }
  
  @Override
  public void preferenceChanged(String key) 
  {
    if (key.equals("appToolbarVisible")) 
    {
      // Visibility is read from thumbnailToolbarVisible, defaulting to true, and the parent is
      // validated so the surrounding layout reclaims or gives back the space.
      setVisible(PreferenceManager.getInstance().getPreferenceAsBoolean("thumbnailToolbarVisible",true));
      getParent().validate();
    } 
    else if ((key.equals("appToolBarThumbnailWindow")) ||
        key.equals("thumbnailViewerSeriesLayoutToolBarItems") ||
        key.equals("iconSize") || key.endsWith("ToolBarItems")) 
    {
      // Any key ending in ToolBarItems, the window's own key, or an icon-size change rebuilds
      // every item and then revalidates.
      initToolBarItems(); 
      revalidate(); 
    }   
  }
  
  public void screenViewingModeChanged(boolean fullScreenMode) 
  {
    
  }
  
  @Override
  protected void handleKeyboardShortcutChange(String theCommandCode)
  {
    ViewerCommand aCommand = ViewerCommand.getViewerCommand(theCommandCode);
    String aCommandClass = aCommand.getCommandClass();
    CommandProperties aCommandProperties = itsCommandProperties.get(aCommandClass);
    // Only commands that got a button in this toolbar are updated; others are ignored.
    if (aCommandProperties != null)
    {
      String aToolTipText = null;
      ToolBarActionItem aToolBarActionItem = ActionButtonManager.getInstance().getToolBarAction(theCommandCode);
      if (aToolBarActionItem != null)
      {
        aToolTipText = aToolBarActionItem.getToolTip();
      }
      if (StringUtils.isNullOrEmpty(aToolTipText))
      {
        aToolTipText = aCommand.getToolTip();
      }
      // When both tooltip sources are empty, the existing tooltip is left unchanged.
      if (!StringUtils.isNullOrEmpty(aToolTipText))
      {
        String aNewToolTipText = KeyboardShortcutManager.getInstance().buildTooltipText(aToolTipText, theCommandCode);
        aCommandProperties.getWidget().setToolTipText(aNewToolTipText);
      }
    }
  }

  private class MenuPopupListener extends MouseAdapter
  {
    private JPopupMenu itsRightClickPopupMenu;

    public void mousePressed(MouseEvent theEvent) 
    {
      // The menu only opens on a right button press and while managing user preferences is
      // available.
      if (PreferenceMenu.isManageUserPrefAvailable() && SwingUtilities.isRightMouseButton(theEvent)) 
      {
        
        // The Synth look and feel is active only while the popup is built and shown, then the
        // system look and feel is restored.
        LookAndFeelManager.setSynthLookAndFeel();
        itsRightClickPopupMenu = new JPopupMenu();   
        String aParentKey = "appToolBarThumbnailWindow";           
        PreferenceMenu aPreferenceMenu = new PreferenceMenu(aParentKey);
        JMenuItem[] aMenuItems = aPreferenceMenu.getMenuItem(ThumbnailViewerToolbar.this.getStudyWindowManager().getImageViewerContainer().getImageViewerContentPane());
        if (aMenuItems != null) 
        {
          for (int anIndex = 0; anIndex < aMenuItems.length; anIndex++) 
          {
            itsRightClickPopupMenu.add(aMenuItems[anIndex]);
          }
        }
        // The shared CommandMenu listener is registered for mouse events and given this popup, so
        // it can observe clicks around the menu.
        Toolkit.getDefaultToolkit().addAWTEventListener(
            CommandMenu.aListener,
            java.awt.AWTEvent.MOUSE_EVENT_MASK);
        CommandMenu.aListener.setPopUpMenu(itsRightClickPopupMenu);
        
        itsRightClickPopupMenu.show(theEvent.getComponent(), theEvent.getX(), theEvent.getY());
        LookAndFeelManager.resetSystemLookAndFeel();
      }
    }
  }
}
