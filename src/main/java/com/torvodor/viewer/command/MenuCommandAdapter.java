package com.torvodor.viewer.command;

import com.torvodor.preferences.EnumPreferenceTypes;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.app.KeyImageManager;
import com.torvodor.viewer.app.keyboardshortcuts.KeyboardShortcutManager;
import com.torvodor.viewer.container.AbstractSeries2DWindow;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.KeyImageWindow;
import com.torvodor.viewer.container.Menu;
import com.torvodor.viewer.container.MenuItem;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;

import java.awt.Font;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

import org.apache.log4j.Logger;

/**
 * Adapter that enables menu item commands. These commands differ from
 * tools in that they do not control a mouse instrument, keyboard event or
 * lens.
 */
public class MenuCommandAdapter {

    /**
     * Logger for this class
     */
    private static Logger itsLogger = Logger.getLogger(MenuCommandAdapter.class);

    /**
     * Menu widget for this instrument.
     */
    private JPopupMenu itsPopupMenu = null;

	/**
     * This method is made public for use by its subclasses.
     */
    public JPopupMenu getMenu() {
    	return itsPopupMenu;
    }

    /**
     * Source of event
     */
    private Object itsSource;

    /**
     * Constructor.
     * @param theMenu  Menu for hierarchy of popup menu.
     * @param source   Source of event
     */
    public MenuCommandAdapter(Menu theMenu, Object source) {
    	this(theMenu, source, false);
    }

    /**
     * Constructor.
     * @param theMenu  Menu for hierarchy of popup menu.
     * @param source   Source of event
     * @param useStandardMenu  This parameter is used to decide whether we need to show normal right click menu items or custom menu items
     */
    public MenuCommandAdapter(Menu theMenu, Object source, boolean useStandardMenu) {
        /*
         * Store the source of the event
         */
        itsSource = source;

        /**
         * Make appropriate widget
         */
        if (!useStandardMenu && canWrapRightClickMenuItems()) {
        	// This layout does not expand submenus; see addToIconWrapMenuItems.
        	itsPopupMenu = new CustomIconWrapPopupMenu();
        	addToIconWrapMenuItems(theMenu);
        }
        else {
        	itsPopupMenu = new JPopupMenu();
        	addToMenuItems(null, theMenu);
        }
    }

    /**
     * This method decides whether the button layout will be normal or custom depending on the basic right click menu
     * preference and the type of the source window
     */
    private boolean canWrapRightClickMenuItems() {
    	// Wrapping needs the basic right-click preference turned on, plus a 2D or 3D series
    	// window, or a plain ImageWindow that is not inside a QC editor.
    	if(PreferenceManager.getInstance().getPreferenceAsBoolean("showBasicRightClickMenu", false)) {
    		if( itsSource instanceof AbstractSeries2DWindow || itsSource instanceof AbstractSeries3DWindow ) {
	    		return true;
    		}
    		else if(itsSource.getClass().getName().equals("com.torvodor.viewer.container.ImageWindow")) {
    			// The class-name comparison matches ImageWindow itself only, not its subclasses.
    			ImageWindow imageWindow = (ImageWindow)itsSource;
    			if (!imageWindow.getImageViewerContainer().isQCEditor()) {
    				return true;
    			}
    		}
    	}
    	return false;
    }

    /**
     * Adds the JMenuItem object into itsPopupMenu menu system
     * @param theMenuWidget JMenuItem object into itsPopupMenu menu system.
     * This is null for the initial time (i.e., calling from constructor).
     * Then, it will be reset (as we iterate on sub-item(s) recursively) for every iteration.
     * @param theMenu menu whose items are added
     */
    private void addToMenuItems(JMenu theMenuWidget, Menu theMenu) {
        // Builds one menu level. Submenus recurse with their own JMenu as parent, and the top
        // level adds to itsPopupMenu.
        MenuItem[] menuItems = theMenu.getMenuItems();

        Font aFont = getMenuFont();
        // A SEPARATOR entry is held back until the next leaf item is actually added. Repeated
        // markers therefore become one separator, a trailing marker adds nothing, and skipped
        // commands leave no empty sections. The flag is local to each level, and a submenu in
        // between does not consume it.
        boolean isAddSeparator = false;

        for (int i = 0; i < menuItems.length; i++) {
            MenuItem anItem = menuItems[i];
            if(anItem.getSubMenu() != null) {
                JMenu subMenuWidget = new JMenu(anItem.getName());
                subMenuWidget.setFont(aFont);
                if(theMenuWidget != null) {
                    theMenuWidget.add(subMenuWidget);
                }
                else {
                    itsPopupMenu.add(subMenuWidget);
                }
                addToMenuItems(subMenuWidget, anItem.getSubMenu());
            } else {
                String aCommandCode = anItem.getViewerCommand();
                // "SEPARATOR" is a marker, not a command; every other leaf must name a viewer
                // command.
                if(aCommandCode.equals("SEPARATOR")) {
                    isAddSeparator = true;
                } else {
                	/*
                	 * First, get the class for the command code.
                	 */
                    ViewerCommand aCommand = ViewerCommand.getViewerCommand(aCommandCode);
                    if(aCommand == null) {
                        itsLogger.warn("Command is null for:" + aCommandCode);
                    } else {
                        try {
                            /**
                             * Get a menu widget from this viewer command
                             */
                            JMenuItem aJItem = null;

                            // Each command gets a fresh adapter. Any exception from here on is
                            // caught below, so a failing command drops only its own item.
                            CommandAdapter anAdapter = CommandFactory.createCommandAdapter(aCommand.getCommandClass());
                            // Skip commands that are not available or not supported for the image window's study and image set.
                            if(itsSource instanceof ImageWindow) {
                            	ImageWindow imageWindow = (ImageWindow)itsSource;
                            	// For an image window source, the owner chains must be set; a null
                            	// in them throws, and the item is logged and skipped.
                            	if(!anAdapter.isAvailable() || !anAdapter.isSupported(
                            			imageWindow.getStudyManager(),
                            			imageWindow.getImageModel().getOwner().getOwner(),
                            			imageWindow.getOwner().getOwner().getImageSet(), -1)) {
                            		continue;
                            	}
                            }
                            // Commands unavailable for this source are left out entirely.
                            if (anAdapter.isAvailable(itsSource)) {
                                JMenuItem[] customItems = anAdapter.getMenuItem(itsSource);
                                if (customItems != null) {
                                	// An empty array throws here, and the item is logged and
                                	// skipped. Only this first widget gets the command name, the
                                	// accelerator and any pending separator.
                                	aJItem = customItems[0];
                                /**
                                 * Set name and accelerator if widget returned from adapter
                                 * is not a menu (recursed above) - this is where recursion terminates
                                 */
                                if (aJItem != null) {
                                    // For a 3D key image the clone label is replaced, and the
                                    // normal name and accelerator are skipped.
                                    if (aCommandCode.equals("KEYIMAGE_OPEN_CLONE") &&
                                        itsSource instanceof KeyImageWindow &&
                                        KeyImageManager.is3DKeyImage(((KeyImageWindow)itsSource).getImageModel())) {
                                        aJItem.setText("Open Live 3D Key Image");
                                    } else


                                    if (aJItem != null && aCommand.getCommandName() != null && !aCommand.getCommandName().equals("")) {
                                        String aNameToDisplay = aCommand.getCommandName();
                                        String aPrimaryKeyboardShortcut =
                                        	KeyboardShortcutManager.getInstance().getPrimarykeyboardShortcut(
                                        		aCommandCode, null, null);
                                        // JMenu does not support accelerators, because its
                                        // setAccelerator throws an Error; hence the type check and
                                        // the Throwable catch.
                                        if(aPrimaryKeyboardShortcut != null &&
                                           aJItem instanceof JMenuItem && !(aJItem instanceof JMenu)) {
                                            KeyStroke anAccelerator = KeyboardShortcutManager.getInstance().getKeyStroke(aPrimaryKeyboardShortcut);
                                            try {
                                            	aJItem.setAccelerator(anAccelerator);
                                            } catch(Throwable e) {
                                            	itsLogger.warn("Unable to set accelerator for " + aNameToDisplay + ": " + e.getMessage());
                                            }
                                        }
                                        aJItem.setText(aNameToDisplay);
                                    }
                                    if (isAddSeparator) {
                                        if(theMenuWidget != null) {
                                            theMenuWidget.addSeparator();
                                        }
                                        else {
                                            itsPopupMenu.addSeparator();
                                        }
                                        isAddSeparator = false;
                                    }
                                    aJItem.setFont(aFont);
                                    // Items inside a submenu go to their JMenu; only top-level
                                    // items get the Preferences enable rule.
                                    if(theMenuWidget != null) {
                                        theMenuWidget.add(aJItem);
                                    }
                                    else {
                                        /**
                                         * The Preferences menu item is enabled only when its adapter is available.
                                         */
                                        if(PREFERENCES_STRING.equalsIgnoreCase(aCommand.getCommandName())) {
                                            aJItem.setEnabled(anAdapter.isAvailable());
                                        }
                                        itsPopupMenu.add(aJItem);
                                    }
                                }
                                // Add the remaining menu items, if any
                                for (int j = 1; j < customItems.length; j++) {
                                	// Extra widgets take their text from their component name and
                                	// get no accelerator or separator handling.
                                	aJItem = customItems[j];
                                	if(aJItem != null)  {
                                		aJItem.setText(aJItem.getName());
                                		aJItem.setFont(aFont);
                                		if(theMenuWidget != null){
                                			theMenuWidget.add(aJItem);
                                		}
                                		else {
                                			itsPopupMenu.add(aJItem);
                                		}

                                	}
                                }
                                }
                            }
                        } catch (Exception ex) {
                            itsLogger.warn("Exception while processing menu item:" + aCommand.getCommandClass(), ex);
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds the custom JMenuItem object into Custom Wrapped itsPopup menu system
     * @param theMenu menu whose items are added
     */
    private void addToIconWrapMenuItems(Menu theMenu) {
        // Flat variant for CustomIconWrapPopupMenu. Items are not checked for submenus, and every
        // entry is treated as a command, with the same skip, availability and per-item exception
        // rules as addToMenuItems.
        MenuItem[] menuItems = theMenu.getMenuItems();
        CustomIconWrapPopupMenu popupmenu = (CustomIconWrapPopupMenu)itsPopupMenu;
        boolean isAddSeparator = false;

        for (MenuItem item : menuItems) {
            String commandCode = item.getViewerCommand();
            if(commandCode.equals("SEPARATOR")) {
                isAddSeparator = true;
            } else {
            	/*
            	 * First, get the class for the command code.
            	 */
                ViewerCommand command = ViewerCommand.getViewerCommand(commandCode);
                if(command == null) {
                    itsLogger.warn("Command is null for:" + commandCode);
                } else {
                    try {
                        /**
                         * Get a menu widget from this viewer command
                         */
                        JMenuItem menuItem = null;

                        CommandAdapter adapter = CommandFactory.createCommandAdapter(command.getCommandClass());
                        // Skip commands that are not available or not supported for the image window's study and image set.
                        if(itsSource instanceof ImageWindow) {
                        	ImageWindow imageWindow = (ImageWindow)itsSource;
                        	if(!adapter.isAvailable() || !adapter.isSupported(
                        			imageWindow.getStudyManager(),
                        			imageWindow.getImageModel().getOwner().getOwner(),
                        			imageWindow.getOwner().getOwner().getImageSet(), -1)) {
                        		continue;
                        	}
                        }
                        if (adapter.isAvailable(itsSource)) {
                            JMenuItem[] customItems = adapter.getMenuItem(itsSource);
                            if (customItems != null) {
                            	menuItem = customItems[0];

                            	/**
                            	 * Set name and accelerator on the first widget returned from the adapter
                            	 */
                            	 if (menuItem != null) {

                            		 if (command.getCommandName() != null && !command.getCommandName().equals("")) {
                            			 String nameToDisplay = command.getCommandName();
                            			 String primaryKeyboardShortcut =
                            					 KeyboardShortcutManager.getInstance().getPrimarykeyboardShortcut(
                            							 commandCode, null, null);
                            			 if(primaryKeyboardShortcut != null &&
                            					 menuItem instanceof JMenuItem && !(menuItem instanceof JMenu)) {
                            				 KeyStroke accelerator = KeyboardShortcutManager.getInstance().getKeyStroke(primaryKeyboardShortcut);
                            				 try {
                            					 menuItem.setAccelerator(accelerator);
                            				 } catch(Throwable e) {
                            					 itsLogger.warn("Unable to set accelerator for " + nameToDisplay + ": " + e.getMessage());
                            				 }
                            			 }
                            			 // Wrapped items later lose this text, because
                            			 // addComponentToWrappedPopupMenu shows only the icon and
                            			 // uses the component name as tooltip.
                            			 menuItem.setText(nameToDisplay);
                            		 }
                            		 if (isAddSeparator) {
                            			 // The wrap menu puts separators on a full-width row.
                            			 popupmenu.addSeparator();
                            			 isAddSeparator = false;
                            		 }
                            		 /**
                            		  * The Preferences menu item is enabled only when its adapter is available.
                            		  */
                            		 if(PREFERENCES_STRING.equalsIgnoreCase(command.getCommandName())) {
                            			 menuItem.setEnabled(adapter.isAvailable());
                            		 }
                            	 }
                            	 // Add all menu items to the wrapped popup menu

                            	 for (JMenuItem customItem : customItems) {
                            		 if (customItem != null)  {
                            			 // Unlike addToMenuItems, the first widget is added here
                            			 // together with the rest. This command gets a full-width
                            			 // row, and every other widget becomes an icon cell.
                            			 if ("ASERIES_CONFIGURE_CYCLE_MOUSE_MODE".equals(commandCode)) {
                            				 popupmenu.addComponentToWrappedPopupMenu(customItem, false);
                            			 } else {
                            				 popupmenu.addComponentToWrappedPopupMenu(customItem, true);
                            			 }
                            		 }
                            	 }
                            }
                        }
                    } catch (Exception exp) {
                        itsLogger.warn("Exception while processing menu item:" + command.getCommandClass(), exp);
                    }
                }
            }
        }
    }

    /**
     * Name of the Preferences command
     */
    static private String PREFERENCES_STRING = "Preferences";

    /**
     * Returns the the local IconSize for Menu Font (format: MS Sans Serif, 0, Local Preference)
     * @return the Preference Font for Menu Panel
     *
     */
    static public Font getMenuFont() {

        EnumPreferenceTypes.IconSize anIconSize;
        try {
        	// valueOf throws on a missing (null) or unknown preference value, which falls back to
        	// size 20; a known value with no branch below gets 12.
        	anIconSize = EnumPreferenceTypes.IconSize.valueOf(PreferenceManager.getInstance().getLocalPreference("iconSize"));
        } catch(Throwable t) {
        	itsLogger.warn("No Local preference found for the Icon Size" +
        			" to get the Menu Font. Hence use the default font.");
        	return new Font("MS Sans Serif", Font.PLAIN, 20);
        }

        Font aFont = null;

        // Font size by icon size: SMALLEST 10, SMALL 12, MEDIUM 16, LARGE 18, LARGEST 20.
        if (anIconSize == EnumPreferenceTypes.IconSize.SMALLEST) {
            aFont = new Font("MS Sans Serif", Font.PLAIN, 10);
        }
        else if (anIconSize == EnumPreferenceTypes.IconSize.SMALL) {
            aFont = new Font("MS Sans Serif", Font.PLAIN, 12);
        }
        else if (anIconSize == EnumPreferenceTypes.IconSize.MEDIUM) {
            aFont = new Font("MS Sans Serif", Font.PLAIN, 16);
        }
        else if (anIconSize == EnumPreferenceTypes.IconSize.LARGE) {
            aFont = new Font("MS Sans Serif", Font.PLAIN, 18);
        }
        else if (anIconSize == EnumPreferenceTypes.IconSize.LARGEST) {
            aFont = new Font("MS Sans Serif", Font.PLAIN, 20);
        }
        else {
            aFont = new Font("MS Sans Serif", Font.PLAIN, 12);
        }

        return aFont;
    }

    /**
     * Returns the scale factor for Menu Tile (format: scale factor from Local Preference)
     * @return the Preference Scale Factor for Menu Panel
     *
     */
    static public double getScaleFactor() {

        double aScale = 1.0;
        EnumPreferenceTypes.IconSize anIconSize = EnumPreferenceTypes.IconSize.MEDIUM;

        // A missing or unreadable preference counts as MEDIUM (1.25), whereas getMenuFont falls
        // back to size 20.
        try {
        	anIconSize = EnumPreferenceTypes.IconSize.valueOf(PreferenceManager.getInstance().getLocalPreference("iconSize"));

        } catch(Exception e) {
        	anIconSize = EnumPreferenceTypes.IconSize.MEDIUM;
        }

        // A known value with no branch here keeps 1.0.
        if (anIconSize == EnumPreferenceTypes.IconSize.SMALLEST) {
            aScale = 1.0;
        }
        else if (anIconSize == EnumPreferenceTypes.IconSize.SMALL) {
            aScale = 1.12;
        }
        else if (anIconSize == EnumPreferenceTypes.IconSize.MEDIUM) {
            aScale = 1.25;
        }
        else if (anIconSize == EnumPreferenceTypes.IconSize.LARGE) {
            aScale = 1.35;
        }
        else if (anIconSize == EnumPreferenceTypes.IconSize.LARGEST) {
            aScale = 1.5;
        }

        return aScale;
    }
}
