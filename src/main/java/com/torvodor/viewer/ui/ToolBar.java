package com.torvodor.viewer.ui;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.KeyboardShortcutPreferences;
import com.torvodor.preferences.model.ToolBarActionItem;
import com.torvodor.preferences.model.ToolBarButton;
import com.torvodor.preferences.model.ToolBarButtonItem;
import com.torvodor.study.model.Study;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.app.keyboardshortcuts.KeyboardShortcutManager;
import com.torvodor.viewer.command.CommandAdapter;
import com.torvodor.viewer.command.CommandFactory;
import com.torvodor.viewer.command.ViewerCommand;
import com.torvodor.viewer.command.app.StudyLayoutMenu;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.images.LoadImages;
import com.torvodor.viewer.synth.ui.widget.IconState;
import com.torvodor.viewer.synth.ui.widget.ToolToggleButton;
import com.torvodor.viewer.util.FontIconSizeUtils;
import com.zennerel.viewer.synth.ui.ActionButtonManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JToolBar;
import javax.swing.border.EmptyBorder;

import org.apache.log4j.Logger;

/**
 * Abstract tool bar whose buttons come from the preference named by getToolbarPreferenceKey(). The
 * constructor registers it with the preference manager, the image viewer container and the study
 * manager, and dispose() removes those three registrations and the keyboard shortcut listener.
 */
public abstract class ToolBar extends JToolBar
        implements ImageViewerContainer.FullScreenListener, PreferenceManager.PreferenceChangeListener,
        StudyManager.PrimaryStudyChangedListener {
        
    private static final long serialVersionUID = 1L;

    protected static final String GAP = "Gap";

    protected static Logger m_logger = Logger.getLogger(ToolBar.class);

    /**
     * Maps a mouse-mode action name to the class of the CommandAdapter that getCommandWidget loads
     * by reflection. The keys must match the names tested in isCustomModeCommand.
     */
    private static HashMap<String, String> itsCustomModeClassList = new HashMap<String, String>();

    private StudyWindowManager itsStudyWindowManager;

    /**
     * Determines whether the tool bar buttons are to be wrapped around according to they need to be placed on subsequent rows.
     */
    private boolean isWrapingRequired = false;

    private FlowLayout itsFlowLayout;

    private boolean isDisposed = false;

    protected CommandActionListener itsActionListener;

    /**
     * Keyed by command class, so a later item with the same class replaces the earlier entry.
     * handleKeyboardShortcutChange uses it to find the widget whose tooltip needs updating.
     */
    protected Map<String, CommandProperties> itsCommandProperties = new HashMap<String, CommandProperties>();

    /**
     * Prefix of the action names that denote mouse modes.
     */
    private final String MOUSE_MODE_PREFIX = "MouseMode";

    private final KeyboardShortcutPreferences.KeyboardShortcutPreferenceChangeListener itsKeyboardShortcutListener =
            new KeyboardShortcutPreferences.KeyboardShortcutPreferenceChangeListener() {
        public void keyboardShortcutPreferenceChanged(String theCommandCode) {
            handleKeyboardShortcutChange(theCommandCode);
        }
    };

    static {
        itsCustomModeClassList.put("mouseModeDualLinkMagnifyGlass",
                "com.torvodor.viewer.command.study.DualLinkMagnifyGlassMouseModeCommand");
        itsCustomModeClassList.put("mouseModeInvert", "com.torvodor.viewer.command.study.InvertMouseModeCommand");
    }

    /**
     * @return the itsStudyWindowManager
     */
    public StudyWindowManager getStudyWindowManager() {
        return itsStudyWindowManager;
    }

    /**
     * @param theStudyWindowManager the itsStudyWindowManager to set
     */
    public void setStudyWindowManager(StudyWindowManager theStudyWindowManager) {
        this.itsStudyWindowManager = theStudyWindowManager;
    }

    /**
     * Constructor
     * 
     * @param theStudyWindowManager
     */
    public ToolBar(StudyWindowManager theStudyWindowManager) {
        // The manager and the action listener must be set before initToolBarItems(), which uses
        // both. The manager must be non-null, because it is dereferenced below.
        this.itsStudyWindowManager = theStudyWindowManager;
        this.itsActionListener = new CommandActionListener(itsStudyWindowManager);
        // This calls the abstract getToolbarPreferenceKey() while the subclass constructor has not
        // yet run, so that implementation must not depend on subclass instance fields.
        initToolBarItems();
        setOpaque(true);
        setFloatable(false);
        // The dark grey is used only when the preference is absent.
        setBackground(PreferenceManager.getInstance().
                getPreferenceAsColor("appToolbarColor", new Color(36, 36, 36)));
        // The layout is set after the items are added, so it replaces whatever layout they were
        // added under.
        itsFlowLayout = new FlowLayout(FlowLayout.LEFT, 3, 3);
        setLayout(itsFlowLayout);
        PreferenceManager.getInstance().addPreferenceChangeListener(this);
        itsStudyWindowManager.getImageViewerContainer().addScreenViewChangeListener(this);
        itsStudyWindowManager.getStudyManager().addPrimaryStudyChangeListener(this);
    }

    /**
     * Builds the tool bar items and listens for changes to the keyboard shortcuts. Updates the tool bar tooltips when the
     * shortcuts are changed.
     */
    protected void initToolBarItems() {
        // Clearing first keeps a repeated call from appending a second set of buttons.
        removeAll();
        initToolBarActions();
        // Repaint the toolbar
        validate();
        repaint();
        // The same listener each time, so a rebuild registers none more; dispose removes it.
        PreferenceManager.getInstance().addKeyboardShortcutPreferenceChangeListener(itsKeyboardShortcutListener);
    }

    public abstract String getToolbarPreferenceKey();

    /**
     * Adds one component per configured item, in preference order. An item becomes a
     * StudyLayoutMenu, a mouse-mode button or a command button, with optional 12x12 separators
     * before and after it. Items whose widget cannot be built, or whose adapter is unavailable,
     * add nothing. A null item list leaves the tool bar empty.
     */
    private void initToolBarActions() {
        ToolBarButton appToolbarPrefs = PreferenceManager.getInstance().getPreferenceAsToolBarButton(getToolbarPreferenceKey());
        List<ToolBarButtonItem> aToolBarWindowItems = appToolbarPrefs.getToolBarButtonItems();

        // The size is appended to the icon name, e.g. "pan" with 24 gives "pan24". getIconMap
        // splits the last two characters back off, so the size must have exactly two digits.
        int anIconSize = FontIconSizeUtils.getPhysicalIconSize();

        if (aToolBarWindowItems != null) {
            for (ToolBarButtonItem toolBarButtonItem : aToolBarWindowItems) {
                ToolBarActionItem aToolBarActionItem = ActionButtonManager.getInstance().getToolBarAction(
                        toolBarButtonItem.getCommandCode());

                String aCommandCode = aToolBarActionItem.getCommandCode();
                ViewerCommand aCommand = ViewerCommand.getViewerCommand(aCommandCode);
                String aCommandClass = aCommand.getCommandClass();
                String aCommandName = aCommand.getCommandName();
                String aToolTipValue = aToolBarActionItem.getToolTip();
                // The item's own tooltip wins, and the command's tooltip is used when it is null
                // or empty.
                if (StringUtils.isNullOrEmpty(aToolTipValue))
                    aToolTipValue = aCommand.getToolTip();
                String aToolTipText = KeyboardShortcutManager.getInstance().buildTooltipText(aToolTipValue, aCommandCode);

                // The layout menu gets no separators and no CommandProperties entry, so shortcut
                // changes never update its tooltip.
                if (aCommandClass.equalsIgnoreCase("app.StudyLayout")) {
                    StudyLayoutMenu menu = new StudyLayoutMenu(itsStudyWindowManager);
                    add(menu);
                } else {
                    ButtonGroup buttonGroup = new ButtonGroup();
                    // Takes the text after the first space, e.g. "pkg Name" gives "Name". Without
                    // a space, indexOf returns -1 and the whole string is kept.
                    String anActionName = aCommandClass.substring(aCommandClass.indexOf(" ") + 1);

                    ActionListener listener = new MouseModeChangeListener(itsStudyWindowManager, anActionName);

                    // The prefix test ignores case, so "mouseModeInvert" matches "MouseMode".
                    boolean aMouseModeIndex = anActionName.toLowerCase().startsWith(MOUSE_MODE_PREFIX.toLowerCase());
                    if (aMouseModeIndex) {

                        // Non-null only for names listed in itsCustomModeClassList; otherwise the
                        // branch below builds a plain AppToolBarButton.
                        ToolToggleButton aCustomMouseModeButton = getCommandWidget(itsStudyWindowManager, anActionName, aToolTipText,
                                true);

                        if (aCustomMouseModeButton != null) {
                            // The inner button found by reflection, rather than the wrapper, goes
                            // into the group and into CommandProperties, so tooltip updates apply
                            // to it.
                            AbstractButton aToolActionButton = getToolActionButton(aCustomMouseModeButton);

                            if (aToolBarActionItem.getGapBeforeCommand())
                                addSeparator(new Dimension(12, 12));

                            add(aCustomMouseModeButton);

                            if (aToolBarActionItem.getGapAfterCommand())
                                addSeparator(new Dimension(12, 12));
                            // Mouse-mode buttons use MouseModeChangeListener, not
                            // itsActionListener, and carry no CommandAdapter.
                            aCustomMouseModeButton.addActionListener(listener);
                            buttonGroup.add(aToolActionButton);
                            itsCommandProperties.put(aCommandClass, new CommandProperties());
                            CommandProperties aCommandProperties = itsCommandProperties.get(aCommandClass);
                            if (aCommandProperties == null) {
                                m_logger.warn("Command Properties for command " + aCommandClass + " is not initialized.");
                                continue;
                            }
                            aCommandProperties.setWidget(aToolActionButton);

                        } else {

                            // Unlike command buttons, this button receives the command class
                            // rather than the command code.
                            AppToolBarButton componentForMouseMode = getComponentForMouseMode(aToolBarActionItem.getIconName()
                                    + anIconSize, aCommandClass, aToolTipText);
                            if (componentForMouseMode != null) {
                                if (aToolBarActionItem.getGapBeforeCommand())
                                    addSeparator(new Dimension(12, 12));

                                add(componentForMouseMode);

                                if (aToolBarActionItem.getGapAfterCommand())
                                    addSeparator(new Dimension(12, 12));
                                componentForMouseMode.addActionListener(listener);
                                buttonGroup.add(componentForMouseMode);
                                itsCommandProperties.put(aCommandClass, new CommandProperties());
                                CommandProperties aCommandProperties = itsCommandProperties.get(aCommandClass);
                                if (aCommandProperties == null) {
                                    m_logger.warn("Command Properties for command " + aCommandClass + " is not initialized.");
                                    continue;
                                }
                                aCommandProperties.setWidget(componentForMouseMode);
                            }
                        }
                    } else {

                        // The adapter is used without a null check, so the factory must return one
                        // for every configured class.
                        CommandAdapter commandAdapter = CommandFactory.createCommandAdapter(aCommandClass);
                        ToolToggleButton aCommandToggleWidget = commandAdapter.getCommandWidget(itsStudyWindowManager, aCommandName,
                                aToolTipText, true);

                        // An AppToolBarButton is the fallback when the adapter supplies no toggle
                        // widget.
                        if (aCommandToggleWidget == null) {
                            AppToolBarButton component = getComponentForCommand(aCommandCode, aToolBarActionItem.getIconName()
                                    + anIconSize, aToolTipText);
                            if (component == null) {
                                continue;
                            }
                            // Unavailable commands add no component and no CommandProperties
                            // entry.
                            if (commandAdapter.isAvailable()) {
                                component.addActionListener(itsActionListener);
                                // CommandActionListener reads the adapter back from the event
                                // source, so every button it listens to needs one.
                                component.setCommandAdapter(commandAdapter);

                                if (aToolBarActionItem.getGapBeforeCommand())
                                    addSeparator(new Dimension(12, 12));

                                add(component);

                                if (aToolBarActionItem.getGapAfterCommand())
                                    addSeparator(new Dimension(12, 12));
                                itsCommandProperties.put(aCommandClass, new CommandProperties());
                                CommandProperties aCommandProperties = itsCommandProperties.get(aCommandClass);
                                if (aCommandProperties == null) {
                                    m_logger.warn("Command Properties for command " + aCommandClass + " is not initialized.");
                                    continue;
                                }
                                aCommandProperties.setWidget(component);

                            }
                        } else if (aCommandToggleWidget != null) {
                            if (commandAdapter.isAvailable()) {
                                // CommandActionListener acts only when the event source is an
                                // AppToolBarButton.
                                aCommandToggleWidget.addActionListener(itsActionListener);

                                if (aToolBarActionItem.getGapBeforeCommand())
                                    addSeparator(new Dimension(12, 12));

                                add(aCommandToggleWidget);

                                if (aToolBarActionItem.getGapAfterCommand())
                                    addSeparator(new Dimension(12, 12));

                                itsCommandProperties.put(aCommandClass, new CommandProperties());
                                CommandProperties aCommandProperties = itsCommandProperties.get(aCommandClass);
                                if (aCommandProperties == null) {
                                    m_logger.warn("Command Properties for command " + aCommandClass + " is not initialized.");
                                    continue;
                                }
                                aCommandProperties.setWidget(aCommandToggleWidget);
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * Creates and returns a tool bar compatible button to represent a specified command.
     *
     * @param theCommandCode The code of the command to be represented by the button.
     * @param theIconNameWithSize The filename and size of the icon used to represent this command.
     * @return AppToolBarButton containing the button initialized and ready to be added to the tool bar.
     */
    private AppToolBarButton getComponentForCommand(String theCommandCode, String theIconNameWithSize,
            String theTitle) {
        // Get the icon representation of this command (NORMAL, SELECTED, DISABLED)
        Map<IconState, Icon> iconMap = getIconMap(theIconNameWithSize);
        // Only the NORMAL icon is used. The map must be non-null.
        Icon toolBarActionIcon = iconMap.get(IconState.NORMAL);

        // Create a tool bar button representing this command
        AppToolBarButton button = new AppToolBarButton(toolBarActionIcon, theCommandCode, theTitle);
        // The 2-pixel empty border applies to command buttons only; mouse-mode buttons keep their
        // default border.
        button.setBorder(new EmptyBorder(2, 2, 2, 2));

        return button;
    }

    /**
     * Tries the preloaded default icons first, then loads "toolbar/<name>.svgt" at the size taken
     * from the last two characters. "pan24" loads "pan" at 24. A one-digit size breaks the split:
     * "pan8" yields the suffix "n8" and parseInt throws NumberFormatException.
     */
    private Map<IconState, Icon> getIconMap(String theIconNameWithSize) {
        // Get the icon representation of this command (NORMAL, SELECTED, DISABLED)
        Map<IconState, Icon> iconMap = ActionButtonManager.getInstance().getDefaultIconList(theIconNameWithSize);
        if (iconMap == null) {
            // The last two characters of the name hold the icon size
            String anIconName = theIconNameWithSize.substring(0, (theIconNameWithSize.length() - 2));
            String anIconSize = theIconNameWithSize.substring(anIconName.length());
            iconMap = LoadImages.getIconMap("toolbar/" + anIconName + ".svgt", Integer.parseInt(anIconSize));
        }
        return iconMap;
    }

    /**
     * get the Widget for the ToolActionButton corresponding to the Mouse Mode name passed
     *
     * @return the widget of the custom mouse mode command, or null if there is none
     */
    public ToolToggleButton getCommandWidget(Object theRealSource, String theMouseModeName, String theToolTip, boolean theVisible) {
        // Returns null for names that are not custom modes. A null name throws in
        // isCustomModeCommand.
        if (isCustomModeCommand(theMouseModeName) && (itsCustomModeClassList != null) && !itsCustomModeClassList.isEmpty()) {
            if (itsCustomModeClassList.containsKey(theMouseModeName)) {
                String aClassName = itsCustomModeClassList.get(theMouseModeName);
                Class aCommandClass = null;
                try {
                    // The class must have a public no-argument constructor and implement
                    // CommandAdapter. Any failure is logged at debug level and null is returned,
                    // which sends the caller to the plain-button path.
                    aCommandClass = Class.forName(aClassName);
                    if (aCommandClass == null) {
                        return null;
                    }
                    CommandAdapter aCommandAdapter = (CommandAdapter) aCommandClass.newInstance();
                    return aCommandAdapter.getCommandWidget(theRealSource, theMouseModeName, theToolTip, theVisible);
                } catch (Exception anException) {
                    m_logger.debug("Set Mouse Mode: Mouse Mode not found for Class: " + aClassName);
                }
            }
        } else
            return null;

        return null;

    }

    /**
     * Calls a public no-argument getToggleButton() by reflection. Returns null when the method is
     * missing, throws, or does not yield an AbstractButton.
     */
    private AbstractButton getToolActionButton(ToolToggleButton aCommandWidget) {

        Class aClass = aCommandWidget.getClass();
        try {
            if (aClass == null)
                return null;
            Method aGetterMethod = aClass.getMethod("getToggleButton");

            Object aResult = aGetterMethod.invoke(aCommandWidget);
            if (!(aResult instanceof AbstractButton))
                return null;
            return (AbstractButton) aResult;
        } catch (Exception anException) {
            m_logger.warn("Set Mouse Mode: Mouse Mode not found for Class: " + aClass);
        }

        return null;

    }

    private AppToolBarButton getComponentForMouseMode(String theIconNameWithSize, String theCommand, String theTitle) {
        Map<IconState, Icon> iconMap = getIconMap(theIconNameWithSize);
        Icon toolBarActionIcon = iconMap.get(IconState.NORMAL);
        AppToolBarButton appToolBarButton = new AppToolBarButton(toolBarActionIcon, theCommand, theTitle);
        return appToolBarButton;
    }

    /**
     * The icon size follows the current font-based physical icon size.
     */
    public Icon getToolbarIcon(String theCommand) {
        int aToolbarHeight = FontIconSizeUtils.getPhysicalIconSize();
        return getToolbarIcon(theCommand, aToolbarHeight);
    }

    /**
     * Calculates the default height of the toolbar, taking into account the size of the icons the toolbar buttons and control the
     * 10 pixels spacing.
     * 
     * @return The default height of the toolbar.
     */
    public int getDefaultToolbarHeight() {
        int aToolbarHeight = FontIconSizeUtils.getPhysicalIconSize();
        // With 24-pixel icons and insets of 2 at the top and bottom, this is 24 + 2 + 2 + 10 = 38.
        return (aToolbarHeight + getInsets().top + getInsets().bottom + 10);
    }

    /**
     * Loads the SVG at the requested size first, then falls back to a PNG in a size folder, e.g.
     * "toolbar/24/pan.png". Returns null when both are missing.
     */
    public Icon getToolbarIcon(String iconName, int iconSize) {
        Icon icon = LoadImages.getImage("toolbar/" + iconName + ".svgt", iconSize);
        if (icon == null) {
            // Fall back to the PNG icon when the SVG icon is missing.
            m_logger.warn("Missing AppToolbar icon:" + iconName + ".svgt");
            icon = LoadImages.getImage("toolbar/" + iconSize + "/" + iconName + ".png");
        }
        return icon;
    }

    /**
     * Listener for Mouse Mode buttons and menu items.
     */
    private static final class MouseModeChangeListener implements ActionListener {
        private StudyWindowManager itsStudyContainer;

        private String itsActionName;

        public MouseModeChangeListener(StudyWindowManager itsStudyWindowManager, String theActionName) {
            itsStudyContainer = itsStudyWindowManager;
            itsActionName = theActionName;
        }

        public void actionPerformed(ActionEvent theActionEvent) {
            // Each click forwards this button's fixed action name to the mouse mode manager.
            itsStudyContainer.getMouseModeManager().mouseModeUpdate(itsActionName);
        }
    }

    static class CommandActionListener implements ActionListener {

        private StudyWindowManager itsStudyContainer;

        public CommandActionListener(StudyWindowManager theStudyWindowManager) {
            itsStudyContainer = theStudyWindowManager;
        }

        public void actionPerformed(final ActionEvent e) {
            // Events from other sources are ignored. The button's adapter must be set before it is
            // clicked.
            if (e.getSource() instanceof AppToolBarButton) {
                AppToolBarButton button = (AppToolBarButton) e.getSource();
                CommandAdapter commandInterface = button.getCommandAdapter();
                commandInterface.execute(itsStudyContainer);
            }
        }
    }

    /**
     * Hides the toolbar in full screen mode or when the toolbar preference is off.
     */
    public void screenViewingModeChanged(boolean fullScreenMode) {
        // Visible only outside full screen and while "appToolbarVisible" is true, which is the
        // default.
        boolean isVisible = (!fullScreenMode && PreferenceManager.getInstance().getPreferenceAsBoolean("appToolbarVisible", true));
        this.setVisible(isVisible);
    }

    public abstract void preferenceChanged(String thePreferenceName);

    /**
     * Shows the toolbar only while there is a primary study.
     */
    public void primaryStudyChanged(Study thePrimaryStudy) {
        if (thePrimaryStudy == null) {
            setVisible(false);
        } else {
            setVisible(true);
        }
    }

    /**
     * Dispose of the toolbar when no longer needed.
     */
    public void dispose() {
        if (isDisposed) {
            m_logger.warn("dispose() called multiple times");
        }
        PreferenceManager.getInstance().removePreferenceChangeListener(this);
        PreferenceManager.getInstance().removeKeyboardPreferenceChangeListener(itsKeyboardShortcutListener);
        itsStudyWindowManager.getImageViewerContainer().removeScreenViewChangeListener(this);
        itsStudyWindowManager.getStudyManager().removePrimaryStudyChangeListener(this);
        // The manager must not be used after this, because the reference is cleared.
        this.itsStudyWindowManager = null;
        isDisposed = true;
    }

    /**
     * Finalize method will remove listeners attached to the toolbar if they have not been removed.
     */
    @Override
    public void finalize() throws Throwable {
        // Runs dispose() only when it has not already been called.
        if (!isDisposed) {
            m_logger.warn("finalize() called before dipose() called, possible memory leak");
            dispose();
        }
        super.finalize();
    }

    @Override
    public void setBounds(int x, int y, int width, int height) {
        // Wrapping is recomputed after the superclass applies the new width.
        super.setBounds(x, y, width, height);
        if (isWrapingRequired) {
            wrapButtons();
        }
    }

    /**
     * Sets the toolbar preference to wrap button vertically within the toolbar as needed.
     * 
     * @param isWrap
     *            Determines whether the buttons are to be wrapped vertically within the toolbar as needed or not.
     */
    public void setWrapStyle(boolean isWrap) {
        this.isWrapingRequired = isWrap;
    }

    /**
     * Sets the toolbar buttons to be wrapped around according to the width of the tool bar and the size of the buttons.
     */
    private void wrapButtons() {
        // Child sizes are read under the tree lock so that layout cannot change them mid-scan.
        synchronized (getTreeLock()) {
            int currentWidth = getWidth();
            int componentCount = getComponentCount();
            Insets toolbarInsets = getInsets();

            int currentX = toolbarInsets.left;
            // Estimates the preferred height as if rows break on width. Both gaps are 3 here.
            // Example: width 100, left inset 2, default height 38, three visible buttons each
            // 40x30. X runs 2, 45, 88, 131; at 131 one row is added, giving 41 + 38 + 3 = 82, and
            // the final gap brings it to 85.
            int currentY = getDefaultToolbarHeight();
            int requiredPreferredHeight = currentY + (itsFlowLayout.getHgap());

            for (int i = 0; i < componentCount; i++) {
                Component component = getComponent(i);
                // Only visible components add width, but every component's height counts toward
                // the row height.
                if (component.isVisible()) {
                    currentX += component.getWidth() + (itsFlowLayout.getVgap());
                }

                // Find the tallest component so we can vertically align the buttons.
                currentY = Math.max(component.getHeight(), currentY);

                // The component that crosses the width is counted on the finished row. X restarts
                // at 0, not at the left inset.
                if (currentX >= currentWidth) {
                    requiredPreferredHeight += currentY + itsFlowLayout.getHgap();
                    currentX = 0;
                }
            }

            // Update the preferred height of the toolbar.
            requiredPreferredHeight += itsFlowLayout.getHgap();
            Dimension dimension = new Dimension(currentWidth, requiredPreferredHeight);
            setPreferredSize(dimension);
        }
    }

    /**
     * @return True, if this mouse mode is handled by a custom mouse mode command. Returns false, otherwise.
     */
    public boolean isCustomModeCommand(String mouseMode) {
        // The match is exact and case-sensitive, using the same names as the static class map.
        if (mouseMode.equals("mouseModeDualLinkMagnifyGlass") || mouseMode.equals("mouseModeInvert"))
            return true;
        else
            return false;

    }

    /* define command properties */
    public static class CommandProperties {
        private CommandAdapter itsCommandAdapter;

        private AbstractButton itsWidget;

        public CommandProperties() {
            super();
        }

        /**
         * @param theCommandAdapter
         */
        public CommandProperties(CommandAdapter theCommandAdapter) {
            super();
            itsCommandAdapter = theCommandAdapter;
        }

        /**
         * @return the itsCommandAdapter
         */
        public CommandAdapter getCommandAdapter() {
            return itsCommandAdapter;
        }

        /**
         * @return whether the command has a toggle state
         */
        public boolean getToggle() {
            return itsCommandAdapter.hasToggleState();
        }

        /**
         * @param theWidget the Widget to set
         */
        public void setWidget(AbstractButton theWidget) {
            itsWidget = theWidget;
        }

        /**
         * @return the Widget
         */
        public AbstractButton getWidget() {
            return itsWidget;
        }

    }

    /**
     * Updates the specified command's tooltip text to include the current keyboard shortcut in the tooltip text.
     *
     * @param theCommandCode The command that has had its keyboard binding changes.
     */
    protected void handleKeyboardShortcutChange(String theCommandCode) {
        // Determine if this command is represented on this tool bar
        ViewerCommand aCommand = ViewerCommand.getViewerCommand(theCommandCode);
        String aCommandClass = aCommand.getCommandClass();
        // Looks up by command class, the same key used when building, so commands that are not on
        // this tool bar are ignored. getViewerCommand must return non-null for the code.
        CommandProperties aCommandProperties = itsCommandProperties.get(aCommandClass);

        if (aCommandProperties != null) {
            // Get the tooltip text defined for this command either from the tool bar action
            // or from the command itself.
            String aToolTipText = null;
            ToolBarActionItem aToolBarActionItem = ActionButtonManager.getInstance().getToolBarAction(theCommandCode);
            if (aToolBarActionItem != null) {
                aToolTipText = aToolBarActionItem.getToolTip();
            }
            if (StringUtils.isNullOrEmpty(aToolTipText)) {
                aToolTipText = aCommand.getToolTip();
            }

            // When neither source has a tooltip, the current text is left as it is.
            if (!StringUtils.isNullOrEmpty(aToolTipText)) {
                // Compute the tooltip text to reflect the new keyboard shortcut
                String aNewToolTipText = KeyboardShortcutManager.getInstance().buildTooltipText(aToolTipText, theCommandCode);

                // Set the corrected tooltip text on the associated command.
                aCommandProperties.getWidget().setToolTipText(aNewToolTipText);
            }
        }
    }
}
