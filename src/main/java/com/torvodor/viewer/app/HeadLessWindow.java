/*
 * Builds an undecorated JFrame that draws its own title bar: a window icon button, two slots for
 * caller components, minimize, maximize/restore and close buttons, and a popup window menu. A
 * MouseInputHandler on the root pane and the title pane turns presses near the border into resizes
 * and other presses into moves, and can dock the window at screen edges on release. Maximizing
 * sets the bounds to the usable screen area and keeps the old bounds in itsBackupSize, which the
 * buttons, menu, drags and state listener share. Keyboard sizing moves and presses the real
 * pointer through a Robot, so that same mouse handler performs the resize. handleCloseWindow
 * detaches its listeners and disposes the frame.
 */
package com.torvodor.viewer.app;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.command.MenuCommandAdapter;
import com.torvodor.viewer.images.LoadImages;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.widget.IconState;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.synth.ui.widget.WidgetUtils;
import com.torvodor.viewer.util.WindowUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowStateListener;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputListener;

import org.apache.log4j.Logger;

import sun.java2d.SunGraphicsEnvironment;

/**
 * Implements ActionListener itself so the minimize, restore and close buttons share one handler,
 * actionPerformed, which tells them apart by event source.
 */
public class HeadLessWindow extends JFrame implements ActionListener {

    private static final long serialVersionUID = -6635053718454193232L;
    private static final Logger itsLogger = Logger.getLogger(HeadLessWindow.class);
    /**
     * These labels double as action commands, and TitleBarRightClickMenuItem compares against the
     * same constant objects.
     */
    private static final String CLOSE_MENU_ITEM = "Close";
    private static final String MAXIMIZE_MENU_ITEM = "Maximize";
    private static final String MINIMIZE_MENU_ITEM = "Minimize";
    private static final String SIZE_MENU_ITEM = "Size";
    private static final String MOVE_MENU_ITEM = "Move";
    private static final String RESTORE_MENU_ITEM = "Restore";
    private static final String TORVODOR_BROWSERS = "Merge Browsers";
    /**
     * createWindowIconButton derives the icon button's padding from both values, so changing one
     * changes the other's layout.
     */
    private static final int DEFAULT_TITLE_BAR_HEIGHT = 30;
    private static final int DEFAULT_ICON_SIZE = 20;
    /**
     * These are instance fields rather than constants so the constructor can swap both colors for
     * the light UI before initGUI and getTitlePane read them.
     */
    private Color DEFAULT_BACKGROUND_COLOR = new Color(56, 56, 56);
    private Color DEFAULT_TITLE_BAR_COLOR = new Color(45, 45, 45);
    /**
     * Applied in initGUI; adjust reads it back through getMinimumSize to stop resize drags below
     * 640 by 480.
     */
    private static final Dimension DEFAULT_WINDOW_MINIMUM_SIZE = new Dimension(640, 480);
    private JPanel itsContainer;
    private JPanel itsTitleBar;
    private JPanel itsActionPanel;
    private JButton itsMinimizeButton;
    private Map<IconState, Icon> itsMinimizeIconMap;
    private JButton itsRestoreButton;
    private Map<IconState, Icon> itsRestoreIconMap;
    private Map<IconState, Icon> itsMaximizeIconMap;
    private JButton itsCloseButton;
    private Map<IconState, Icon> itsCloseIconMap;
    /**
     * Tracks the emulated maximized state. handleRestoreWindow sets it, and drags and restores
     * clear it. This flag, not getExtendedState, decides the restore icon and which menu items are
     * enabled.
     */
    private boolean itsWindowMaximized = false;
    /**
     * Set when a drag begins on a maximized window and cleared on every release; mouseDragged then
     * halves the press offset if the window is at most half the monitor width.
     */
    private boolean itsWindowDraggedFromTop = false;
    private MouseInputHandler itsMouseInputListener;
    private JPopupMenu itsRightClickPopupMenu;
    private JMenuItem itsRestoreMenuItem;
    private JMenuItem itsMoveMenuItem;
    private JMenuItem itsMinimizeMenuItem;
    private JMenuItem itsMaximizeMenuItem;
    private JMenuItem itsSizeMenuItem;
    /**
     * Created in the constructor. It types Alt and M for the window menu, and it moves and presses
     * the pointer during keyboard sizing.
     */
    private Robot itsRobot; // java.awt.Robot.
    /**
     * Bounds to return to when leaving the maximized state. handleRestoreWindow writes them before
     * maximizing and adjust writes them after each resize step. The restore branch and
     * mouseReleased after a move read them.
     */
    private Rectangle itsBackupSize;
    private ComponentAdapter itsComponentListener;
    private WindowFrameStateChangeListener itsWindowFrameStateChangeListener;
    private JButton itsWindowIconButton;
    private JPanel itsTitleBarPanel;
    private JSeparator itsSeparator;
    private JPanel itsLeftTitleTextPanel;
    private JMenuItem itsCloseMenuItem;
    /**
     * First-press flags, one per arrow key, are set by executeResizeAction. The first press of a
     * direction moves the pointer onto an edge and presses button 1; later presses move it by 3
     * pixels.
     */
    private boolean isUpKeyPressedFirstTime;
    private KeyStroke itsUpKeyStroke;
    private ActionListener itsUpKeyAction;
    private KeyStroke itsLeftKeyStroke;
    private ActionListener itsLeftKeyAction;
    private KeyStroke itsDownKeyStroke;
    private ActionListener itsDownKeyAction;
    private KeyStroke itsRightKeyStroke;
    private ActionListener itsRightKeyAction;
    /**
     * True once an arrow key has moved the Robot-held pointer after grabbing an edge. While it is
     * set, mousePressed ends keyboard sizing, and executeEnterKeyAction clears it.
     */
    private boolean isMouseVirtuallyPressed;
    private boolean isLeftKeyPressedFirstTime;
    private boolean isDownKeyPressedFirstTime;
    private boolean isRightKeyPressedFirstTime;
    private KeyStroke itsEnterKeyStroke;
    private ActionListener itsEnterKeyAction;
    private KeyStroke itsEscKeyStroke;
    private ActionListener itsEscKeyAction;
    /**
     * These record which edge was grabbed first on each axis, so a later press of the opposite key
     * keeps moving that same edge instead of switching edges.
     */
    private boolean isUpkeyPressed;
    private boolean isDownKeyPressed;
    private boolean isRightKeyPressed;
    private boolean isLeftKeyPressed;
    /**
     * Bounds captured when Size is chosen; the Esc action puts them back.
     */
    private Rectangle itsResizeBackUpBounds;
    /**
     * Set by the Move menu item just before it sends Alt+Space through the Robot. The Alt+Space
     * action then consumes that one synthetic chord and resets the flag instead of reopening the
     * popup.
     */
    private volatile boolean itsMovingMenu;

    static {
        // Installs the Synth look and feel when the class loads, before the first instance creates
        // any component; the constructor and createRightClickMenu install it again.
        LookAndFeelManager.setSynthLookAndFeel();
    }

    public HeadLessWindow() {
        // The light UI swaps both colors here because initGUI and getTitlePane read them only
        // once, while building the panels.
        if (LookAndFeelManager.useLightUI()) {
            DEFAULT_BACKGROUND_COLOR = new Color(38, 38, 38);
            DEFAULT_TITLE_BAR_COLOR = new Color(32, 61, 93);
        }
        // The order matters. Icons load inside initGUI before the buttons are built from their
        // maps. installListener creates itsMouseInputListener before setRestoreButtonIcon calls
        // it. Any exception, such as Robot refusing low-level input control, is logged, and the
        // remaining steps are skipped.
        try {
            LookAndFeelManager.setSynthLookAndFeel();
            // This must happen while the frame is not yet displayable. Without the native frame,
            // this class supplies its own title bar, border resizing and moving.
            setUndecorated(true);
            itsRobot = new Robot();
            initGUI();
            installListener();
            setRestoreButtonIcon();
            createRightClickMenu();
        } catch (Exception theException) {
            itsLogger.error("Caught exception while constructing the head less window. " + theException.getMessage());
        }

    }

    /**
     * Returns the tracked flag, not the frame's extended state.
     */
    public boolean isWindowMaximized() {
        return itsWindowMaximized;
    }

    /**
     * Both the root pane and the title pane get the same handler instance, so its per-gesture
     * fields span events from either one. mouseClicked relies on the title pane registration to
     * detect double-clicks on the title pane.
     */
    private void installListener() {
        itsMouseInputListener = new MouseInputHandler();
        getRootPane().addMouseListener(itsMouseInputListener);
        getRootPane().addMouseMotionListener(itsMouseInputListener);
        getTitlePane().addMouseListener(itsMouseInputListener);
        getTitlePane().addMouseMotionListener(itsMouseInputListener);
        addComponentListener();
        // Keeps the restore button and minimizing in step when the window state changes through
        // setExtendedState or from outside the frame.
        itsWindowFrameStateChangeListener = new WindowFrameStateChangeListener();
        addWindowStateListener(itsWindowFrameStateChangeListener);

    }

    /**
     * DISPOSE_ON_CLOSE disposes only this frame. The new content pane has a 2-pixel gray line
     * border, with the title pane in NORTH and the viewer container in CENTER.
     */
    private void initGUI() {
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setTitle(TORVODOR_BROWSERS);
        setMinimumSize(DEFAULT_WINDOW_MINIMUM_SIZE);
        Image aImage = LoadImages.getImage("v6appicon.png").getImage();
        setIconImage(aImage);
        // Must run before getTitlePane below, because getCloseButton and getMinimizeButton build
        // their buttons from these maps.
        loadIcons();
        // Binds Alt+Space now. The arrow, Enter and Esc actions are only created here and are
        // bound later, by executeResizeAction.
        registerKeyboardAction();
        JPanel anOriginalContentPane = WidgetFactory.getInstance().getJPanel(new BorderLayout());
        anOriginalContentPane.setBorder(BorderFactory.createLineBorder(Color.gray, 2));
        anOriginalContentPane.add(getTitlePane(), BorderLayout.NORTH);
        anOriginalContentPane.add(getViewerContainer(), BorderLayout.CENTER);
        getContentPane().setBackground(DEFAULT_BACKGROUND_COLOR);
        setContentPane(anOriginalContentPane);

    }

    /**
     * The panel is created on the first call and cached. Every later call, including those that
     * add and remove mouse listeners, returns the same panel, 30 pixels high.
     */
    public Component getTitlePane() {
        if (itsTitleBar == null) {
            itsTitleBar = WidgetFactory.getInstance().getJPanel(new BorderLayout());
            itsTitleBar.setOpaque(true);
            itsTitleBar.setName("Panel_ViewerApplication_Titlebar");
            itsTitleBar.setBackground(DEFAULT_TITLE_BAR_COLOR);
            itsTitleBar.setPreferredSize(new Dimension(640, DEFAULT_TITLE_BAR_HEIGHT));
            itsTitleBar.add(getTitleBar(), BorderLayout.CENTER);
        }
        return itsTitleBar;
    }

    /**
     * Lays out three regions: the icon button at the line start, the caller text panel in the
     * center, and at the line end a row holding the action panel, separator, minimize, restore and
     * close buttons.
     */
    private Component getTitleBar() {
        if (itsTitleBarPanel == null) {
            itsTitleBarPanel = WidgetFactory.getInstance().getJPanel(new BorderLayout());
            itsTitleBarPanel.add(createWindowIconButton(), BorderLayout.LINE_START);
            itsTitleBarPanel.add(getLeftTitleTextPanel(), BorderLayout.CENTER);
            JPanel aRightButtonPanel = WidgetFactory.getInstance().getJPanel();

            // The default value for the alignment:
            int aVGap = 5;
            int aHGap = 4;

            // With 20-pixel icons and 5-pixel gaps above and below, the row's preferred height is
            // 5 + 20 + 5 = 30, matching DEFAULT_TITLE_BAR_HEIGHT.
            aRightButtonPanel.setLayout(new FlowLayout(FlowLayout.LEFT, aHGap, aVGap));

            aRightButtonPanel.add(getActionPanel());
            aRightButtonPanel.add(getSeparator());

            JButton aMinimizeButton = getMinimizeButton();
            // The gap difference 5 - 4 = 1 becomes a 1-pixel left border, and the width grows to
            // 21. The 4-pixel horizontal gap plus this border spaces minimize by 5, like the
            // vertical gap.
            aMinimizeButton.setBorder(BorderFactory.createEmptyBorder(0, aVGap - aHGap, 0, 0));
            aMinimizeButton.setPreferredSize(new Dimension(DEFAULT_ICON_SIZE + aVGap - aHGap, DEFAULT_ICON_SIZE));
            aRightButtonPanel.add(getMinimizeButton());
            aRightButtonPanel.add(getRestoreButton());
            // Align the close button to the right edge of the title bar
            JButton aCloseButton = getCloseButton();
            // The same 1-pixel adjustment on the right side makes the trailing 4-pixel gap plus
            // border equal 5 at the panel's edge.
            aCloseButton.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, aVGap - aHGap));
            aCloseButton.setPreferredSize(new Dimension(DEFAULT_ICON_SIZE + aVGap - aHGap, DEFAULT_ICON_SIZE));
            aRightButtonPanel.add(aCloseButton);
            itsTitleBarPanel.add(aRightButtonPanel, BorderLayout.LINE_END);
        }
        return itsTitleBarPanel;
    }

    private JPanel getLeftTitleTextPanel() {
        if (itsLeftTitleTextPanel == null) {
            itsLeftTitleTextPanel = WidgetFactory.getInstance().getJPanel();
            itsLeftTitleTextPanel.setLayout(new BorderLayout());
        }
        return itsLeftTitleTextPanel;
    }

    /**
     * BorderLayout lays out one component per region. This method fills the start of the center
     * panel and addToLeftTitleTextPanel fills its end. Both rely on the panel built during
     * construction.
     */
    public void setLeftTitleTextPanel(JComponent theLeftTitlePanel) {
        itsLeftTitleTextPanel.add(theLeftTitlePanel, BorderLayout.LINE_START);
    }

    protected JPanel getLeftPanel() {
        return itsLeftTitleTextPanel;
    }

    public void addToLeftTitleTextPanel(JComponent theComponent) {
        itsLeftTitleTextPanel.add(theComponent, BorderLayout.LINE_END);
    }
    
    /**
     * Null is ignored. The repaint covers the area the removed component occupied.
     */
    public void removeFromLeftTitleTextPanel(JComponent theComponent) {
        if( theComponent != null ) {
            itsLeftTitleTextPanel.remove(theComponent);
            repaint();
        }
    }

    /**
     * A vertical 2 by 20 line between the action panel and the window buttons, hidden until
     * setSeparatorVisible(true) is called.
     */
    private JSeparator getSeparator() {
        if (itsSeparator == null) {
            itsSeparator = new JSeparator(SwingConstants.VERTICAL);
            itsSeparator.setPreferredSize(new Dimension(2, DEFAULT_ICON_SIZE));
            itsSeparator.setAlignmentY(0.5f);
            itsSeparator.setForeground(new Color(89, 89, 89));
            itsSeparator.setBackground(new Color(194, 194, 194));
            itsSeparator.setVisible(false);
        }
        return itsSeparator;
    }
    
    public void setSeparatorVisible(boolean isVisible) {
        getSeparator().setVisible(isVisible);
    }

    /**
     * Hosts one caller component in its center, via setActionPanel. clearActionPanel empties it,
     * and both rely on the panel built in getTitleBar.
     */
    private JPanel getActionPanel() {
        if (itsActionPanel == null) {
            itsActionPanel = WidgetFactory.getInstance().getJPanel();
            itsActionPanel.setLayout(new BorderLayout());
        }
        return itsActionPanel;
    }

    public void setActionPanel(JComponent theActionPanel) {
        itsActionPanel.add(theActionPanel, BorderLayout.CENTER);
    }

    public void clearActionPanel() {
        itsActionPanel.removeAll();
    }

    /**
     * Each map holds one icon per IconState at 20 pixels. The restore button switches between
     * itsMaximizeIconMap and itsRestoreIconMap as the state changes.
     */
    public void loadIcons() {
        int aButtonSize = DEFAULT_ICON_SIZE;

        itsMinimizeIconMap = LoadImages.getIconMap("patdashboard/Minimize.svgt", aButtonSize);
        itsMaximizeIconMap = LoadImages.getIconMap("patdashboard/Maximize.svgt", aButtonSize);
        itsRestoreIconMap = LoadImages.getIconMap("patdashboard/Restore.svgt", aButtonSize);
        itsCloseIconMap = LoadImages.getIconMap("patdashboard/Close.svgt", aButtonSize);
    }
    
    /**
     * This method registers the keyboard action
     */
    private void registerKeyboardAction() {
        // The chord is bound under two conditions, so it fires whether the root pane itself or any
        // other component in the window has focus.
        KeyStroke aStroke = KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, InputEvent.ALT_DOWN_MASK);

        ActionListener anActionListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent theEvent) {
                // When the flag is set, this chord came from populateWindowsMenu's Robot
                // keystrokes, so the flag is cleared and no popup is shown.
                if (itsMovingMenu) {
                    itsMovingMenu = false;
                    return;
                }
                // A synthetic Alt press and release go out first. The menu items are then enabled
                // to match the state, and the popup opens at (0, 16) in the title pane.
                itsRobot.keyPress(KeyEvent.VK_ALT);
                itsRobot.keyRelease(KeyEvent.VK_ALT);
                enableAndDisableTitleBarMenuItem();
                itsRightClickPopupMenu.show(getTitlePane(), 0, 16);
            }
        };
        // when the root pane has the focus
        getRootPane().registerKeyboardAction(anActionListener, aStroke, JComponent.WHEN_FOCUSED);
        // when the window has the focus
        getRootPane().registerKeyboardAction(anActionListener, aStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);

        // Each arrow key, Enter and Esc gets an action object here, but none is bound until
        // registerkeyBoardAction runs from executeResizeAction. executeEnterKeyAction calls this
        // method again, which makes new objects and rebinds Alt+Space.
        itsUpKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0);
        itsUpKeyAction = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent theEvent) {
                executeUpKeyAction();
            }
        };
        itsLeftKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0);
        itsLeftKeyAction = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent theEvent) {
                executeLeftKeyAction();

            }
        };
        itsDownKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0);
        itsDownKeyAction = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent theEvent) {
                executeDownKeyAction();
            }
        };
        itsRightKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0);
        itsRightKeyAction = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent theEvent) {
                executeRightKeyAction();
            }
        };

        itsEnterKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
        itsEnterKeyAction = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent theEvent) {
                executeEnterKeyAction();
            }
        };
        itsEscKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        itsEscKeyAction = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent theEvent) {
                // Esc first ends sizing exactly as Enter does, releasing the Robot's button. Esc
                // is bound only after executeResizeAction has saved the bounds, so
                // getResizeBackUpBounds is set by the time it runs.
                executeEnterKeyAction();
                // Set the bounds to the value which it had before starting key
                // resize event.
                setBounds(getResizeBackUpBounds());
            }
        };
    }

    /**
     * Unlike registerKeyboardAction, which only binds Alt+Space, this binds the six sizing keys
     * under both focus conditions.
     */
    private void registerkeyBoardAction() {
        // when the root pane has the focus
        getRootPane().registerKeyboardAction(itsUpKeyAction, itsUpKeyStroke, JComponent.WHEN_FOCUSED);
        getRootPane().registerKeyboardAction(itsLeftKeyAction, itsLeftKeyStroke, JComponent.WHEN_FOCUSED);
        getRootPane().registerKeyboardAction(itsDownKeyAction, itsDownKeyStroke, JComponent.WHEN_FOCUSED);
        getRootPane().registerKeyboardAction(itsRightKeyAction, itsRightKeyStroke, JComponent.WHEN_FOCUSED);
        getRootPane().registerKeyboardAction(itsEnterKeyAction, itsEnterKeyStroke, JComponent.WHEN_FOCUSED);
        getRootPane().registerKeyboardAction(itsEscKeyAction, itsEscKeyStroke, JComponent.WHEN_FOCUSED);

        // when the window has the focus
        getRootPane().registerKeyboardAction(itsUpKeyAction, itsUpKeyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        getRootPane().registerKeyboardAction(itsLeftKeyAction, itsLeftKeyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        getRootPane().registerKeyboardAction(itsDownKeyAction, itsDownKeyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        getRootPane().registerKeyboardAction(itsRightKeyAction, itsRightKeyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        getRootPane().registerKeyboardAction(itsEnterKeyAction, itsEnterKeyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        getRootPane().registerKeyboardAction(itsEscKeyAction, itsEscKeyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    /**
     * Also removes Alt+Space. executeEnterKeyAction rebinds it right away through
     * registerKeyboardAction, and handleCloseWindow does not.
     */
    private void unRegisterkeyBoardAction() {
        KeyStroke aStroke = KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, InputEvent.ALT_DOWN_MASK);
        getRootPane().unregisterKeyboardAction(aStroke);
        getRootPane().unregisterKeyboardAction(itsEnterKeyStroke);
        getRootPane().unregisterKeyboardAction(itsEscKeyStroke);
        unRegisterRightAndLeftKeyAction();
        unRegisterUpAndDownKeyAction();
    }

    /**
     * Each axis can be unbound on its own. An up or down press removes left and right, and the
     * reverse, so one sizing session works on one axis.
     */
    private void unRegisterRightAndLeftKeyAction() {
        getRootPane().unregisterKeyboardAction(itsLeftKeyStroke);
        getRootPane().unregisterKeyboardAction(itsRightKeyStroke);
    }

    private void unRegisterUpAndDownKeyAction() {
        getRootPane().unregisterKeyboardAction(itsUpKeyStroke);
        getRootPane().unregisterKeyboardAction(itsDownKeyStroke);
    }

    /**
     * The padding is 5 on the top, left and right, and 30 - 5 - 20 = 5 at the bottom. The button
     * is therefore a fixed 30 by 30 square filling the title bar height.
     */
    private JButton createWindowIconButton() {
        if (itsWindowIconButton == null) {
            // The default value for the alignment.
            int aTop = 5;
            itsWindowIconButton = WidgetFactory.getInstance().getJButton(LoadImages.getImage("patdashboard/PatientDashboardButton.svgt", IconState.NORMAL, DEFAULT_ICON_SIZE));
            int aLeft = aTop;
            int aBottom = DEFAULT_TITLE_BAR_HEIGHT - aTop - DEFAULT_ICON_SIZE;

            int aRight = aLeft;
            itsWindowIconButton.setBorder(BorderFactory.createEmptyBorder(aTop, aLeft, aBottom, aRight));
            Dimension aPaddedButtonSize = new Dimension(DEFAULT_ICON_SIZE + aLeft + aRight, 
                    DEFAULT_ICON_SIZE + aTop + aBottom);
            itsWindowIconButton.setPreferredSize(aPaddedButtonSize);
            itsWindowIconButton.setMinimumSize(aPaddedButtonSize);
            itsWindowIconButton.setMaximumSize(aPaddedButtonSize);
            // A click opens the window menu just under the icon button, in title pane coordinates.
            // A double click closes the window through handleCloseWindow, after the first click of
            // the pair has already fired this action.
            itsWindowIconButton.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent theEvent) {
                    enableAndDisableTitleBarMenuItem();
                    itsRightClickPopupMenu.show(getTitlePane(), itsWindowIconButton.getX(), itsWindowIconButton.getY() + itsWindowIconButton.getHeight());
                }
            });
            itsWindowIconButton.addMouseListener(new MouseAdapter() {

                @Override
                public void mouseClicked(MouseEvent theEvent) {
                    if (theEvent.getClickCount() == 2) {
                        handleCloseWindow();
                    }
                }

            });
        }
        return itsWindowIconButton;
    }
    
    /**
     * Returns null until the title bar is built and after handleCloseWindow.
     */
    public JButton getWindowIconButton() {
        return itsWindowIconButton; 
    }
    
    /**
     * Close and minimize are built from their icon maps on first call and cached, with this frame
     * as their action listener.
     */
    public JButton getCloseButton() {
        if (itsCloseButton == null) {
            itsCloseButton = WidgetFactory.getInstance().getJButton(itsCloseIconMap);
            itsCloseButton.setToolTipText("Close");
            itsCloseButton.addActionListener(this);
        }
        return itsCloseButton;
    }

    public JButton getMinimizeButton() {
        if (itsMinimizeButton == null) {
            itsMinimizeButton = WidgetFactory.getInstance().getJButton(itsMinimizeIconMap);
            itsMinimizeButton.setToolTipText("Minimize");
            itsMinimizeButton.addActionListener(this);
        }
        return itsMinimizeButton;
    }

    /**
     * Sets the icon and tooltip of the restore button based on the window
     * state.
     */
    public void setRestoreButtonIcon() {
        // Driven by the itsWindowMaximized flag rather than the frame's real state. The call on
        // itsMouseInputListener means this must run after installListener.
        Rectangle aBounds = getBounds();
        itsMouseInputListener.getMaxiamumWindowSize();
        
        if (!itsWindowMaximized) {
            WidgetUtils.setIconStates(itsRestoreButton, itsMaximizeIconMap);
            itsWindowMaximized = false;
            itsRestoreButton.setToolTipText("Maximize");
        } else {
            if (itsBackupSize == null) {
                // This fallback backup has its origin at (0, 0) and is 2 pixels narrower and 3
                // shorter, so 1920 by 1080 gives 1918 by 1077.
                itsBackupSize = new Rectangle((int) aBounds.getWidth() - 2, (int) aBounds.getHeight() - 3);
            }
            setExtendedState(JFrame.MAXIMIZED_BOTH);
            WidgetUtils.setIconStates(itsRestoreButton, itsRestoreIconMap);
            itsWindowMaximized = true;
            itsRestoreButton.setToolTipText("Restore Down");
        }
    }

    /**
     * The first creation uses the restore icons, and setRestoreButtonIcon replaces them with the
     * maximize icons during construction. The name is set again on every call.
     */
    public JButton getRestoreButton() {
        if (itsRestoreButton == null) {
            itsRestoreButton = WidgetFactory.getInstance().getJButton(itsRestoreIconMap);
            itsWindowMaximized = false;
            itsRestoreButton.addActionListener(this);
        }
        itsRestoreButton.setName("Button_TorvodorRestore");
        return itsRestoreButton;
    }

    /**
     * Add a listener to hide the popup if the window is moved or resized.
     */
    private void addComponentListener() {
        // Kept in a field so handleCloseWindow can remove this exact listener.
        itsComponentListener = new ComponentAdapter() {
            @Override
            public void componentMoved(ComponentEvent evt) {
                itsRightClickPopupMenu.setVisible(false);
            }

            @Override
            public void componentResized(ComponentEvent evt) {
                itsRightClickPopupMenu.setVisible(false);
            }
        };
        addComponentListener(itsComponentListener);
    }

    /**
     * Updates the restore button when the window state changes, or minimizes
     * the window when the new state is iconified.
     */
    private class WindowFrameStateChangeListener extends ComponentAdapter implements WindowStateListener {

        @Override
        public void windowStateChanged(WindowEvent theEvent) {
            // ICONIFIED alone or combined with MAXIMIZED_BOTH counts as minimized, and that path
            // calls handleMinimizeWindow, which sets ICONIFIED again. Every other new state
            // refreshes the restore button from itsWindowMaximized.
            if (theEvent.getNewState() != JFrame.ICONIFIED
                    && theEvent.getNewState() != (JFrame.ICONIFIED | JFrame.MAXIMIZED_BOTH)) {
                setRestoreButtonIcon();
            } else {
                handleMinimizeWindow();
            }
        }
    }

    /**
     * mousePressed picks a resize cursor from where the press landed. mouseDragged resizes when
     * that cursor is nonzero and moves the window otherwise. mouseReleased docks or restores after
     * a move and clears the per-gesture state.
     */
    private class MouseInputHandler implements MouseInputListener {
        /**
         * The border zone is the outer 5 pixels of each edge. Corner zones reach 16 pixels along
         * an edge, so a press 10 pixels from the left inside the top strip still gets the diagonal
         * cursor.
         */
        private static final int BORDER_DRAG_THICKNESS = 5;

        private static final int CORNER_DRAG_WIDTH = 16;

        /**
         * The cursor type chosen at press. Zero, the value of Cursor.DEFAULT_CURSOR, means move
         * instead of resize, and every release clears it to zero.
         */
        private int itsDragCursor;

        /**
         * The press point in window coordinates. Moves subtract it from the screen point so the
         * window keeps its grip, and resizes use it to locate the dragged edge.
         */
        private int itsDragOffsetX;

        private int itsDragOffsetY;

        /**
         * The window width and height at the moment of the press. East and south resizes add the
         * part of the window beyond the press point to the pointer position.
         */
        private int itsDragWidth;

        private int itsDragHeight;

        private Cursor itsLastCursor;

        /**
         * Set by drags that have no resize cursor; tells mouseReleased to restore the backup size
         * and normal state.
         */
        private boolean itsWindowMoved;

        @Override
        public void mousePressed(MouseEvent theEvent) {
            // The press is converted to window coordinates. Resize data is captured only for a
            // resizable frame not in MAXIMIZED_BOTH, or a resizable dialog. Otherwise
            // itsDragCursor keeps 0 from the last release, and the drag moves the window.
            Point aDragWindowOffset = theEvent.getPoint();
            Component aSource = (Component) theEvent.getSource();
            Window aWindow = windowForEvent(theEvent);
            if (aWindow != null) {
                aWindow.toFront();
            }
            aDragWindowOffset = SwingUtilities.convertPoint(aSource, aDragWindowOffset, aWindow);

            Frame aFrame = null;
            Dialog aDialog = null;

            if (aWindow instanceof Frame) {
                aFrame = (Frame) aWindow;
            } else if (aWindow instanceof Dialog) {
                aDialog = (Dialog) aWindow;
            }

            // Dialogs and other windows get state 0, so only their isResizable decides.
            int aFrameState = (aFrame != null) ? aFrame.getExtendedState() : 0;

            itsDragOffsetX = aDragWindowOffset.x;
            itsDragOffsetY = aDragWindowOffset.y;

            if (((aFrame != null) && aFrame.isResizable() && ((aFrameState & Frame.MAXIMIZED_BOTH) == 0)) 
                    || ((aDialog != null) && aDialog.isResizable())) {
                itsDragWidth = aWindow.getWidth();
                itsDragHeight = aWindow.getHeight();
                itsDragCursor = getCursor(calculateCorner(aWindow, aDragWindowOffset.x, aDragWindowOffset.y));
            }
            if (itsLogger.isDebugEnabled() == true) {
                itsLogger.debug("Mouse virtually pressed in mouse event "+ isMouseVirtuallyPressed);
            }
            // The Robot presses only while isMouseVirtuallyPressed is false. A press seen while it
            // is true comes from elsewhere and ends keyboard sizing as Enter would.
            if (isMouseVirtuallyPressed) {
                executeEnterKeyAction();
            } 

        }

        @Override
        public void mouseReleased(MouseEvent theEvent) {
            Window aWindow = getWindow();
            // Docking is only supported on Windows 7 and Windows 8.
            if (canDock() && aWindow instanceof Frame && !isWindowMaximized() && itsDragCursor == 0) {
                // Docking follows only a move, not a resize, and only when not maximized. A
                // pointer at x = 0 snaps the window to the left half; with a 1920 by 1040 usable
                // area the bounds become (0, 0, 960, 1040). Past the summed monitor width minus
                // 10, it snaps to the right half at that width minus half. The top row or the
                // bottom 50 pixels maximize through handleRestoreWindow.
                if (canDockLeftMostMonitor()) {
                    Dimension aCalculatedDragWidthAndHeight = calculatesDragWidthAndHeight();
                    aWindow.setBounds(0, 0, (int) aCalculatedDragWidthAndHeight.getWidth(), (int) aCalculatedDragWidthAndHeight.getHeight());                    
                } else if(canDockRightMostMonitor()) {
                    Dimension aCalculatedDragWidthAndHeight = calculatesDragWidthAndHeight();
                    aWindow.setBounds(getTotalWidthoFMonitors() - (int) aCalculatedDragWidthAndHeight.getWidth(), 0, (int)aCalculatedDragWidthAndHeight.getWidth(), (int) aCalculatedDragWidthAndHeight.getHeight());
                }else if(canDockTopMostMonitor() || canDockBottomMostMonitor() ) {
                    handleRestoreWindow();
                } else if (itsWindowMoved) {
                    if (itsBackupSize != null) {
                        setSize(itsBackupSize.getSize());
                    }
                    itsWindowMaximized = false;
                    itsRestoreButton.setToolTipText("Maximize");
                    setExtendedState(JFrame.NORMAL);
                    WidgetUtils.setIconStates(itsRestoreButton, itsMaximizeIconMap);
                }
            }
            // After a resize, a still-invalid window is validated and repainted. mouseDragged
            // validates during the drag only while dynamic layout is active.
            if (itsDragCursor != 0 && aWindow != null && !aWindow.isValid()) {
                aWindow.validate();
                getRootPane().repaint();
            }
            // These values are per gesture and are cleared on every release.
            itsDragCursor = 0;
            itsWindowDraggedFromTop = false;
            itsWindowMoved = false;
        }

        /**
         * Shows a resize cursor over the border zones of a resizable, non-maximized window.
         * Elsewhere it puts back the cursor saved by mouseEntered.
         */
        @Override
        public void mouseMoved(MouseEvent theEvent) {
            Component aSource = (Component) theEvent.getSource();
            Window aWindow = windowForEvent(theEvent);
            Point aPoint = SwingUtilities.convertPoint(aSource, theEvent.getPoint(), aWindow);

            Frame aFrame = null;
            Dialog aDialog = null;

            if (aWindow instanceof Frame) {
                aFrame = (Frame) aWindow;
            } else if (aWindow instanceof Dialog) {
                aDialog = (Dialog) aWindow;
            }
            int aCursor = getCursor(calculateCorner(aWindow, aPoint.x, aPoint.y));
            if ((aCursor != 0)
                    && (((aFrame != null && aFrame.isResizable() && ((aFrame.getExtendedState() & Frame.MAXIMIZED_BOTH) == 0)) 
                    || ((aDialog != null) && aDialog.isResizable())))) {

                aWindow.setCursor(Cursor.getPredefinedCursor(aCursor));
            } else {
                aWindow.setCursor(itsLastCursor);
            }
        }

        /**
         * Applies the deltas, then enforces the minimum size. When the left or top edge moved,
         * meaning a nonzero x or y delta, the origin shifts back by the shortfall so the opposite
         * edge stays put. Example: width 700 with minimum 640 and a west drag of +100 gives x +
         * 100 and width 600. The 40-pixel shortfall then makes it x + 60 and width 640. The result
         * also becomes itsBackupSize.
         */
        private void adjust(Rectangle theBounds, 
                            Dimension theMin, 
                            int theDeltaX, int theDeltaY, 
                            int theDeltaWidth, int theDeltaHeight) {
            theBounds.x += theDeltaX;
            theBounds.y += theDeltaY;
            theBounds.width += theDeltaWidth;
            theBounds.height += theDeltaHeight;
            if ((theMin != null)) {
                if (theBounds.width < theMin.width) {
                    int correction = theMin.width - theBounds.width;
                    if (theDeltaX != 0) {
                        theBounds.x -= correction;
                    }
                    theBounds.width = theMin.width;
                }
                if (theBounds.height < theMin.height) {
                    int aCorrection = theMin.height - theBounds.height;
                    if (theDeltaY != 0) {
                        theBounds.y -= aCorrection;
                    }
                    theBounds.height = theMin.height;
                }
            }
            itsBackupSize = theBounds;
        }

        @Override
        public void mouseDragged(MouseEvent theEvent) {
            Component aSource = (Component) theEvent.getSource();
            Window aWindow = windowForEvent(theEvent);
            Point aPoint = SwingUtilities.convertPoint(aSource, theEvent.getPoint(), aWindow);
            // Dragging a maximized window first drops it to NORMAL with the maximize icons. It
            // also marks the drag as starting from maximized, for the offset rule in the move
            // branch below.
            if (itsWindowMaximized) {
                setExtendedState(JFrame.NORMAL); 
                WidgetUtils.setIconStates(itsRestoreButton, itsMaximizeIconMap);
                itsWindowMaximized = false;
                itsWindowDraggedFromTop = true;
                itsRestoreButton.setToolTipText("Maximize");
            }

            // Each case turns the pointer position into deltas. For east: pressed at x = 798 in an
            // 800-wide window gives offset 798, and at x = 850 the new width is 850 + (800 - 798)
            // = 852, a delta of 52. North and west move the origin by the pointer's travel and
            // shrink the size by the same amount, keeping the far edge fixed.
            if (itsDragCursor != 0) {
                Rectangle aRect = aWindow.getBounds();
                Rectangle aStartBounds = new Rectangle(aRect);
                Dimension aMin = aWindow.getMinimumSize();
                switch (itsDragCursor) {
                case Cursor.E_RESIZE_CURSOR:
                    adjust(aRect, aMin, 0, 0, aPoint.x + (itsDragWidth - itsDragOffsetX) - aRect.width, 0);
                    break;
                case Cursor.S_RESIZE_CURSOR:
                    adjust(aRect, aMin, 0, 0, 0, aPoint.y + (itsDragHeight - itsDragOffsetY) - aRect.height);
                    break;
                case Cursor.N_RESIZE_CURSOR:
                    adjust(aRect, aMin, 0, aPoint.y - itsDragOffsetY, 0, -(aPoint.y - itsDragOffsetY));
                    break;
                case Cursor.W_RESIZE_CURSOR:
                    adjust(aRect, aMin, aPoint.x - itsDragOffsetX, 0, -(aPoint.x - itsDragOffsetX), 0);
                    break;
                case Cursor.NE_RESIZE_CURSOR:
                    adjust(aRect, aMin, 0, aPoint.y - itsDragOffsetY, aPoint.x + (itsDragWidth - itsDragOffsetX) - aRect.width, -(aPoint.y - itsDragOffsetY));
                    break;
                case Cursor.SE_RESIZE_CURSOR:
                    adjust(aRect, aMin, 0, 0, aPoint.x + (itsDragWidth - itsDragOffsetX) - aRect.width, aPoint.y + (itsDragHeight - itsDragOffsetY) - aRect.height);
                    break;
                case Cursor.SW_RESIZE_CURSOR:
                    adjust(aRect, aMin, aPoint.x - itsDragOffsetX, 0, -(aPoint.x - itsDragOffsetX), aPoint.y + (itsDragHeight - itsDragOffsetY) - aRect.height);
                    break;
                case Cursor.NW_RESIZE_CURSOR:
                    adjust(aRect, aMin, aPoint.x - itsDragOffsetX, aPoint.y - itsDragOffsetY, -(aPoint.x - itsDragOffsetX), -(aPoint.y - itsDragOffsetY));
                    break;
                default:
                    break;
                }
                // Bounds are set only when adjust changed them. For example, a drag held at the
                // minimum size on an east edge leaves them equal.
                if (!aRect.equals(aStartBounds)) {
                    aWindow.setBounds(aRect);
                    if (Toolkit.getDefaultToolkit().isDynamicLayoutActive()) {
                        aWindow.validate();
                        getRootPane().repaint();
                    }
                }
            } else {
                // The window origin is the screen point minus the press offset, so a pointer at
                // (900, 400) with offset (300, 10) places it at (600, 390). After a drag from
                // maximized, half the offset is used if the window is at most half the monitor
                // width.
                itsWindowMoved = true;
                Point anEventLocationOnScreen = theEvent.getLocationOnScreen();
                if (itsWindowDraggedFromTop && getCurrentWidthoFMonitor()/2 >= aWindow.getWidth()) {
                    aWindow.setLocation(anEventLocationOnScreen.x - itsDragOffsetX/2, anEventLocationOnScreen.y - itsDragOffsetY/2);
                } else {
                    aWindow.setLocation(anEventLocationOnScreen.x - itsDragOffsetX, anEventLocationOnScreen.y - itsDragOffsetY);
                }
                
            }
        }

        @Override
        public void mouseEntered(MouseEvent theEvent) {
            // Saves the cursor in use on entry so mouseMoved and mouseExited can return to it,
            // then picks the cursor for the entry point.
            Window aWindow = windowForEvent(theEvent);
            itsLastCursor = aWindow.getCursor();
            mouseMoved(theEvent);
        }

        @Override
        public void mouseExited(MouseEvent theEvent) {
            Window aWindow = windowForEvent(theEvent);
            aWindow.setCursor(itsLastCursor);
        }

        /**
         * Only a left-button double-click whose source is the title pane itself toggles maximize
         * through handleRestoreWindow. Events whose source is the root pane or another component
         * are ignored here.
         */
        @Override
        public void mouseClicked(MouseEvent theEvent) {
            // Restore the window on double-clicking.
            if (((theEvent.getClickCount() == 2) && (theEvent.getButton() == MouseEvent.BUTTON1))
                    && (theEvent.getSource() == getTitlePane())) {
                restoreWinodow();
            }
        }
        
        /**
         * Sums the display-mode widths of every screen, so two 1920-wide monitors give 3840. The
         * right-dock test and the right-dock x position both use this sum measured from x = 0.
         */
        private int getTotalWidthoFMonitors() {
            int aWidth = 0;
            GraphicsEnvironment aGraphicsEnv = GraphicsEnvironment.getLocalGraphicsEnvironment();
            GraphicsDevice[] aGraphicsDevices = aGraphicsEnv.getScreenDevices();
            for(GraphicsDevice aGraphicsDevice : aGraphicsDevices) {
                DisplayMode aDisplayMode = aGraphicsDevice.getDisplayMode();
                aWidth += aDisplayMode.getWidth();
            }
            return aWidth;
        }
        
        /**
         * Both helpers read the full display mode of the device holding the window's graphics
         * configuration, not its usable area.
         */
        private int getCurrentHeightoFMonitor() {
            int aHeight = 0;
            Window aWindow = getWindow();
            GraphicsConfiguration config =  aWindow.getGraphicsConfiguration();
            GraphicsDevice myScreen = config.getDevice();
            DisplayMode aDisplayMode = myScreen.getDisplayMode();
            aHeight = aDisplayMode.getHeight();
            return aHeight;
        }
        
        private int getCurrentWidthoFMonitor() {
            int aWidth = 0;
            Window aWindow = getWindow();
            GraphicsConfiguration config =  aWindow.getGraphicsConfiguration();
            GraphicsDevice myScreen = config.getDevice();
            DisplayMode aDisplayMode = myScreen.getDisplayMode();
            aWidth = aDisplayMode.getWidth();
            return aWidth;
        }
        
        /**
         * @return returns the Dimension which is half the width and the full
         *         height of the usable bounds of the monitor under the pointer.
         */
        private Dimension calculatesDragWidthAndHeight() {
            Rectangle anUsableBound = WindowUtils.getUsableBounds(MouseInfo.getPointerInfo().getDevice());
            return new Dimension(anUsableBound.width/2, anUsableBound.height);
        }
        
        /**
         * @return true if cursor position reach the left most monitor.
         */
        private boolean canDockLeftMostMonitor() {
            // Compares the absolute pointer x with 0, so it fires only on the column at x = 0.
            return MouseInfo.getPointerInfo().getLocation().x == 0;
        }
        
        /**
         * @return true if cursor position reach the right most monitor.
         */
        private boolean canDockRightMostMonitor() {
            // The threshold is the summed monitor width minus 10, so with 3840 the pointer must be
            // at x > 3830.
            return MouseInfo.getPointerInfo().getLocation().x  >  getTotalWidthoFMonitors() - 10 ;
        }
        
        /**
         * @return true if cursor position reach the top most monitor.
         */
        private boolean canDockTopMostMonitor() {
            return MouseInfo.getPointerInfo().getLocation().y == 0;
        }
        
        /**
         * @return true if cursor position reach the bottom most monitor.
         */
        private boolean canDockBottomMostMonitor() {
            // The threshold comes from the height of the window's own monitor, so 1080 gives y >
            // 1030.
            return MouseInfo.getPointerInfo().getLocation().y > getCurrentHeightoFMonitor() - 50;
        }
        
        /**
         * @return true if operating system is <code>Windows 7</code> or <code>Windows 8</code>.
         */
        private boolean canDock() {
            // Compares the os.name system property with exactly two strings. Any other value turns
            // off docking in mouseReleased.
            return System.getProperty("os.name").equals("Windows 7") || 
                    System.getProperty("os.name").equals("Windows 8");
        }
        
        public void restoreWinodow() {
            handleRestoreWindow();
        }

        /**
         * Feeds the frame's current bounds to computeMaximizedBounds.
         */
        public Rectangle getMaxiamumWindowSize() {
            return computeMaximizedBounds(getWindow().getBounds());
        }

        /**
         * Builds an index into cursorMapping as row * 5 + column, with the column from x and the
         * row from y. Forcing the top inset to -3 shifts y by +3 and stretches the measured height
         * by 3. With other insets at zero on an 800 by 600 window, (400, 1) gives spot 4, row 0,
         * column 2, index 2, N_RESIZE. (400, 300) gives row 2 and index 12, which maps to 0, so no
         * resize.
         */
        private int calculateCorner(Window theWindow, 
                                    int theX,
                                    int theY) {
            Insets anInsets = theWindow.getInsets();

            anInsets.top = -3;

            int aPosX = calculatePosition(theX - anInsets.left, theWindow.getWidth() - anInsets.left - anInsets.right);

            int aPosY = calculatePosition(theY - anInsets.top, theWindow.getHeight() - anInsets.top - anInsets.bottom);

            if ((aPosX == -1) || (aPosY == -1)) {
                return -1;
            }
            return (aPosY * 5) + aPosX;

        }

        private int getCursor(int theCorner) {
            if (theCorner == -1) {
                return 0;
            }
            return cursorMapping[theCorner];
        }

        /**
         * The checks run in order, so the start zones win when the span is narrow. In an 800-pixel
         * span, 3 maps to 0, 10 to 1, 400 to 2, 790 to 3 and 797 to 4.
         */
        private int calculatePosition(int theSpot, int theWidth) {
            if (theSpot < BORDER_DRAG_THICKNESS) {
                return 0;
            }
            if (theSpot < CORNER_DRAG_WIDTH) {
                return 1;
            }
            if (theSpot >= (theWidth - BORDER_DRAG_THICKNESS)) {
                return 4;
            }
            if (theSpot >= (theWidth - CORNER_DRAG_WIDTH)) {
                return 3;
            }
            return 2;
        }

        /**
         * Uses the source itself when it is a window, otherwise its window ancestor.
         */
        private Window windowForEvent(MouseEvent theEvent) {
            Component aSource = (Component) theEvent.getSource();
            return (aSource instanceof Window ? (Window) aSource : 
                SwingUtilities.getWindowAncestor(aSource));
        }
    }

    /**
     * Returns the window for the window drag listener.
     * 
     * @return window for the window drag listener so we can drag it around.
     */
    public Window getWindow() {
        return this;
    }

    /*
     * Used along with the cursor mapping table to compute cursor corner. If
     * point is less than BORDER_DRAG_THICKNESS, 0 is returned. If it is less
     * than CORNER_DRAG_WIDTH 1 is returned. If point is >= than width -
     * BORDER_DRAG_THICKNESS, 4 is returned. If point is >= width -
     * CORNER_DRAG_WIDTH, 3 is returned. For all other cases, 2 is returned.
     */
    private static final int[] cursorMapping = new int[] { 
        Cursor.NW_RESIZE_CURSOR,
        Cursor.NW_RESIZE_CURSOR, 
        Cursor.N_RESIZE_CURSOR, 
        Cursor.NE_RESIZE_CURSOR,
        Cursor.NE_RESIZE_CURSOR, 
        Cursor.NW_RESIZE_CURSOR, 
        0, 
        0, 
        0, 
        Cursor.NE_RESIZE_CURSOR,
        Cursor.W_RESIZE_CURSOR, 
        0, 
        0, 
        0, 
        Cursor.E_RESIZE_CURSOR, 
        Cursor.SW_RESIZE_CURSOR, 
        0, 
        0, 
        0,
        Cursor.SE_RESIZE_CURSOR, 
        Cursor.SW_RESIZE_CURSOR, 
        Cursor.SW_RESIZE_CURSOR, 
        Cursor.S_RESIZE_CURSOR,
        Cursor.SE_RESIZE_CURSOR, 
        Cursor.SE_RESIZE_CURSOR 
    };

    /**
     * Detects the maximized frame bounds on a multiple monitor configuration.
     * 
     * @param theFrameRect
     *            the bounds of the main application window as currently
     *            positioned.
     * @return the largest region for maximizing on within the monitor array.
     */
    private Rectangle computeMaximizedBounds(Rectangle theFrameRect) {

        // A maxWindow rectangle stored in local preferences replaces the whole computation.
        PreferenceManager aNewPrefManager = PreferenceManager.getInstance();
        Rectangle aHardcodedRect = aNewPrefManager.getLocalPreferencesAsRectangle("maxWindow", null);
        if (aHardcodedRect != null) {
            return aHardcodedRect;
        }

        // Monitors whose bounds intersect the frame become the candidates.
        GraphicsConfiguration[] aMonitorGCs = MonitorConfigurationInfo.getMonitorGraphicsConfiguration();
        boolean[] anOkToMaximize = new boolean[aMonitorGCs.length];

        // mark the monitors that intersect the frame
        for (int anIndex = 0; anIndex < aMonitorGCs.length; anIndex++) {
            anOkToMaximize[anIndex] = theFrameRect.intersects(aMonitorGCs[anIndex].getBounds());
        }

        // find the monitor with the largest intersection
        int aMonitorWithLargestIntersection = 0;
        // The base monitor is the candidate whose intersection has the largest width plus height.
        // A 1600-wide frame with 1200 pixels on monitor 0 and 400 on monitor 1, both 1080 tall,
        // picks monitor 0, since 1200 + 1080 beats 400 + 1080. If no monitor intersects, the base
        // stays 0 and no candidates remain.
        Rectangle aMaxIntersectionRect = null;

        for (int anIndex = 0; anIndex < aMonitorGCs.length; anIndex++) {
            if (anOkToMaximize[anIndex]) {
                if (aMaxIntersectionRect == null) {
                    aMaxIntersectionRect = theFrameRect.intersection(aMonitorGCs[anIndex].getBounds());
                    aMonitorWithLargestIntersection = anIndex;
                } else {
                    Rectangle aTmpRect = theFrameRect.intersection(aMonitorGCs[anIndex].getBounds());
                    int aWidthDelta = aTmpRect.width - aMaxIntersectionRect.width;
                    int aHeightDelta = aTmpRect.height - aMaxIntersectionRect.height;
                    if ((aWidthDelta + aHeightDelta) > 0) {
                        aMaxIntersectionRect = aTmpRect;
                        aMonitorWithLargestIntersection = anIndex;
                    }
                }
            }
        }
        if (itsLogger.isDebugEnabled()) {
            itsLogger.info("monitor " + aMonitorWithLargestIntersection + " has biggest intersection region");
        }
        // trim out monitors with different color models
        for (int anIndex = 0; anIndex < aMonitorGCs.length; anIndex++) {
            if (anOkToMaximize[anIndex]
                    && !aMonitorGCs[aMonitorWithLargestIntersection].getColorModel().equals(aMonitorGCs[anIndex].getColorModel())) {
                anOkToMaximize[anIndex] = false;
            }
        }

        // trim out any that don't have the same size as the current monitor
        for (int anIndex = 0; anIndex < aMonitorGCs.length; anIndex++) {
            // don't check the current monitor
            if (anIndex != aMonitorWithLargestIntersection) {
                // check useful ones
                if (anOkToMaximize[anIndex]) {
                    if (aMonitorGCs[aMonitorWithLargestIntersection].getBounds().height != aMonitorGCs[anIndex].getBounds().height
                            || aMonitorGCs[aMonitorWithLargestIntersection].getBounds().width != aMonitorGCs[anIndex].getBounds().width) {
                        anOkToMaximize[anIndex] = false;
                    }
                }
            }
        }
        // form union of the bounds rectangle for all eligible monitors.
        Rectangle aCreateUnion = WindowUtils.getUsableBounds(
                aMonitorGCs[aMonitorWithLargestIntersection].getDevice());
        // The union starts from the base monitor's usable bounds and grows over each remaining
        // candidate. Two side-by-side 1920 by 1080 monitors with equal color models can thus yield
        // one rectangle spanning both.
        for (int anIndex = 0; anIndex < aMonitorGCs.length; anIndex++) {
            if (anOkToMaximize[anIndex]) {
                Rectangle aUsableBounds = WindowUtils.getUsableBounds(aMonitorGCs[anIndex].getDevice());
                aCreateUnion = aCreateUnion.union(aUsableBounds);
            }
        }
        return aCreateUnion;
    }

    private void createRightClickMenu() {
        LookAndFeelManager.setSynthLookAndFeel();
        itsRightClickPopupMenu = WidgetFactory.getInstance().getJPopupMenu();

        // Scale the default popup size with the menu scale factor.
        double aScale = MenuCommandAdapter.getScaleFactor();
        // For example, a factor of 1.5 gives 187.5, truncated to 187 for both width and height.
        int aBaseWidth = (int) (125 * aScale);
        int aBaseHeight = (int) (125 * aScale);

        itsRightClickPopupMenu.setPreferredSize(new Dimension(aBaseWidth, aBaseHeight));
        itsRestoreMenuItem = addTitleBarRightMenuItem(RESTORE_MENU_ITEM);
        itsRestoreMenuItem.setMnemonic(KeyEvent.VK_R);
        itsMoveMenuItem = addTitleBarRightMenuItem(MOVE_MENU_ITEM);
        itsMoveMenuItem.setMnemonic('M');
        itsSizeMenuItem = addTitleBarRightMenuItem(SIZE_MENU_ITEM);
        getSizeMenuItem().setMnemonic('S');
        itsMinimizeMenuItem = addTitleBarRightMenuItem(MINIMIZE_MENU_ITEM);
        itsMinimizeMenuItem.setMnemonic('n');
        itsMaximizeMenuItem = addTitleBarRightMenuItem(MAXIMIZE_MENU_ITEM);
        getMaximizeMenuItem().setMnemonic('x');
        // The Close label gets three trailing spaces, so its action command is reset to the bare
        // constant that the listener compares against.
        itsCloseMenuItem = addTitleBarRightMenuItem(CLOSE_MENU_ITEM + "   ");
        itsCloseMenuItem.setActionCommand(CLOSE_MENU_ITEM);
        itsCloseMenuItem.setMnemonic('C');
        itsCloseMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F4, InputEvent.ALT_MASK));
        itsRightClickPopupMenu.add(itsRestoreMenuItem);
        itsRightClickPopupMenu.add(itsMoveMenuItem);
        itsRightClickPopupMenu.add(getSizeMenuItem());
        itsRightClickPopupMenu.add(itsMinimizeMenuItem);
        itsRightClickPopupMenu.add(getMaximizeMenuItem());
        itsRightClickPopupMenu.addSeparator();
        itsRightClickPopupMenu.add(itsCloseMenuItem);
    }

    public JPopupMenu getRightClickMenu() {
        return itsRightClickPopupMenu;
    }

    /**
     * Without an explicit action command, a JMenuItem reports its text. Here that text is the same
     * constant string object, so the reference comparisons in TitleBarRightClickMenuItem match.
     */
    private JMenuItem addTitleBarRightMenuItem(String theMenuItem) {
        JMenuItem aMenuItem = new JMenuItem(theMenuItem);
        aMenuItem.addActionListener(new TitleBarRightClickMenuItem(aMenuItem));
        aMenuItem.setIconTextGap(5);
        return aMenuItem;
    }

    /**
     * Maps a menu item's action command to a window operation. Restore and Maximize both call
     * handleRestoreWindow, which toggles, and enableAndDisableTitleBarMenuItem leaves only the one
     * that fits the current state enabled. Move sets itsMovingMenu, sends Alt+Space and then types
     * M through the Robot.
     */
    public class TitleBarRightClickMenuItem implements ActionListener {
        private JMenuItem itsMenuItem;

        public TitleBarRightClickMenuItem(JMenuItem theMenuItem) {
            itsMenuItem = theMenuItem;
        }

        @Override
        public void actionPerformed(ActionEvent theEvent) {
            if (itsMenuItem.getActionCommand() == RESTORE_MENU_ITEM) {
                handleRestoreWindow();
            }
            if (itsMenuItem.getActionCommand() == MINIMIZE_MENU_ITEM) {
                handleMinimizeWindow();
            }
            if (itsMenuItem.getActionCommand() == MAXIMIZE_MENU_ITEM) {
                handleRestoreWindow();
            }
            if (itsMenuItem.getActionCommand() == MOVE_MENU_ITEM) {
                itsMovingMenu = true;
                populateWindowsMenu();
                itsRobot.keyPress(KeyEvent.VK_M);
                itsRobot.keyRelease(KeyEvent.VK_M);
            }
            if (itsMenuItem.getActionCommand() == SIZE_MENU_ITEM) {
                executeResizeAction();
            }
            if (itsMenuItem.getActionCommand() == CLOSE_MENU_ITEM) {
                handleCloseWindow();
            }

        }
    }

    /**
     * The event's x and y are used as offsets from the title pane's origin, so events from the
     * title pane open the menu at the pointer.
     */
    public void showRightClickMenu(MouseEvent theEvent) {
        enableAndDisableTitleBarMenuItem();
        itsRightClickPopupMenu.show(getTitlePane(), theEvent.getX(), theEvent.getY());
    }
    
    /**
     * Moves the mouse to the center of the window and enables the arrow key
     * resizing.
     */
    public void executeResizeAction() {
        Rectangle aBounds = getWindow().getBounds();
        // Saves the bounds for Esc, for example (100, 50, 800, 600), and puts the pointer at the
        // center, (500, 350). The first-press flags are then reset, and the sizing keys are bound
        // under both focus conditions.
        setResizeBackUpBounds(aBounds);
        int aPosX = (int) aBounds.getX() + ((int) aBounds.getWidth() / 2); 
        int aPosY = (int) aBounds.getY() + ((int) aBounds.getHeight() / 2);
        itsRobot.mouseMove(aPosX, aPosY);
        isUpKeyPressedFirstTime = true;
        isLeftKeyPressedFirstTime = true;
        isDownKeyPressedFirstTime = true;
        isRightKeyPressedFirstTime = true;
        registerkeyBoardAction();
    }

    private void setResizeBackUpBounds(Rectangle theBounds) {
        itsResizeBackUpBounds = theBounds;
    }

    private Rectangle getResizeBackUpBounds() {
        return itsResizeBackUpBounds;
    }

    /**
     * Minimize and Close are never touched here, so they stay enabled in both states.
     */
    public void enableAndDisableTitleBarMenuItem() {
        if (itsWindowMaximized) {
            itsMoveMenuItem.setEnabled(false);
            getSizeMenuItem().setEnabled(false);
            getMaximizeMenuItem().setEnabled(false);
            itsRestoreMenuItem.setEnabled(true);
        } else {
            itsMoveMenuItem.setEnabled(true);
            getSizeMenuItem().setEnabled(true);
            getMaximizeMenuItem().setEnabled(true);
            itsRestoreMenuItem.setEnabled(false);
        }
    }
    
    /**
     * Restore or maximize the window, depending on current window state.
     */
    public void handleRestoreWindow() {
        // The flag, not the extended state, decides whether this call maximizes or restores.
        Rectangle aBounds = getBounds();
        Rectangle aMaximumWindowSize = itsMouseInputListener.getMaxiamumWindowSize();
        
        // Limit the maximum width to the width of the monitor under the pointer.
        if(aMaximumWindowSize.width >  MouseInfo.getPointerInfo().getDevice().getDefaultConfiguration().getBounds().width ) {
            aMaximumWindowSize.width = MouseInfo.getPointerInfo().getDevice().getDefaultConfiguration().getBounds().width;
        }
        // If no backup exists yet, the fallback keeps the current origin and is 2 pixels narrower
        // and 3 shorter. The maximize branch below replaces it right away.
        if (itsBackupSize == null) {
            itsBackupSize = new Rectangle(aBounds.x, aBounds.y, (int) 
                    aBounds.getWidth() - 2, (int) aBounds.getHeight() - 3);
        }
        // Maximizing works through bounds: the current bounds become the backup, and the frame
        // takes the usable bounds of its current monitor, with its extended state left unchanged.
        if (itsWindowMaximized == false) {
            itsBackupSize = new Rectangle(aBounds);
            Rectangle usableBounds = SunGraphicsEnvironment.getUsableBounds(getGraphicsConfiguration().getDevice());
            setBounds(usableBounds);
            WidgetUtils.setIconStates(itsRestoreButton, itsRestoreIconMap);
            itsWindowMaximized = true;
            itsRestoreButton.setToolTipText("Restore Down");
            
        } else { // restore the backed up window size
            // Negative coordinates are clamped to 0, so a backup at (-200, 40) reappears at (0,
            // 40).
            if (itsBackupSize.x < 0) {
                itsBackupSize.x = 0;
            }
            if (itsBackupSize.y < 0) {
                itsBackupSize.y = 0;
            }
            setBounds(itsBackupSize);
            setExtendedState(JFrame.NORMAL);
            WidgetUtils.setIconStates(itsRestoreButton, itsMaximizeIconMap);
            itsWindowMaximized = false;
            itsRestoreButton.setToolTipText("Maximize");
        }
    }

    /**
     * Minimize the window.
     */
    public void handleMinimizeWindow() {
        setExtendedState(JFrame.ICONIFIED);
    }



    /**
     * Sends Alt+Space to open the window menu.
     */
    private void populateWindowsMenu() {
        // Alt goes down before Space and is released first. The resulting Alt+Space reaches this
        // frame's own binding, where itsMovingMenu consumes it.
        itsRobot.keyPress(KeyEvent.VK_ALT);
        itsRobot.keyPress(KeyEvent.VK_SPACE);
        itsRobot.keyRelease(KeyEvent.VK_ALT);
        itsRobot.keyRelease(KeyEvent.VK_SPACE);
    }

    /**
     * Listener for the min/max/restore/close button in the title bar.
     * 
     * @param theActionEvent
     *            the action that came in on the title bar.
     */
    @Override
    public void actionPerformed(ActionEvent theActionEvent) {
        // Sources are compared by reference with the three button fields. handleCloseWindow
        // removes these listeners and nulls the fields.
        if (theActionEvent.getSource() == itsMinimizeButton) {
            handleMinimizeWindow();
        } else if (theActionEvent.getSource() == itsRestoreButton) {
            handleRestoreWindow();
        } else if (theActionEvent.getSource() == itsCloseButton) {
            handleCloseWindow();
        }
    }

    /**
     * Tears down in a fixed order: mouse listeners off the root and title panes, the sizing and
     * Alt+Space keys unbound and their actions dropped, then the listeners stripped from the menu
     * items and buttons and the fields nulled. Next go the component and state listeners, the
     * title bar's and root pane's children, and finally dispose. It uses those fields without null
     * checks, so it expects the fully built window the constructor leaves.
     */
    public void handleCloseWindow() {
        getRootPane().removeMouseListener(itsMouseInputListener);
        getRootPane().removeMouseMotionListener(itsMouseInputListener);
        getTitlePane().removeMouseListener(itsMouseInputListener);
        getTitlePane().removeMouseMotionListener(itsMouseInputListener);
        unRegisterkeyBoardAction();
        itsUpKeyAction = null;
        itsDownKeyAction = null;
        itsEnterKeyAction = null;
        itsLeftKeyAction = null;
        itsEscKeyAction = null;
        itsRightKeyAction = null;
        // Every action listener on each of the six menu items and four buttons is removed, not
        // only the ones this class added.
        ActionListener[] anActionListeners = itsMaximizeMenuItem.getActionListeners();
        for (ActionListener anActionListener : anActionListeners) {
            itsMaximizeMenuItem.removeActionListener(anActionListener);
        }
        anActionListeners = itsMinimizeMenuItem.getActionListeners();
        for (ActionListener anActionListener : anActionListeners) {
            itsMinimizeMenuItem.removeActionListener(anActionListener);
        }
        anActionListeners = itsCloseMenuItem.getActionListeners();
        for (ActionListener anActionListener : anActionListeners) {
            itsCloseMenuItem.removeActionListener(anActionListener);
        }
        anActionListeners = itsMoveMenuItem.getActionListeners();
        for (ActionListener anActionListener : anActionListeners) {
            itsMoveMenuItem.removeActionListener(anActionListener);
        }
        anActionListeners = itsRestoreMenuItem.getActionListeners();
        for (ActionListener anActionListener : anActionListeners) {
            itsRestoreMenuItem.removeActionListener(anActionListener);
        }
        anActionListeners = itsSizeMenuItem.getActionListeners();
        for (ActionListener anActionListener : anActionListeners) {
            itsSizeMenuItem.removeActionListener(anActionListener);
        }
        anActionListeners = itsMinimizeButton.getActionListeners();
        for (ActionListener anActionListener : anActionListeners) {
            itsMinimizeButton.removeActionListener(anActionListener);
        }
        anActionListeners = itsWindowIconButton.getActionListeners();
        for (ActionListener anActionListener : anActionListeners) {
            itsWindowIconButton.removeActionListener(anActionListener);
        }
        anActionListeners = itsRestoreButton.getActionListeners();
        for (ActionListener anActionListener : anActionListeners) {
            itsRestoreButton.removeActionListener(anActionListener);
        }
        anActionListeners = itsCloseButton.getActionListeners();
        for (ActionListener anActionListener : anActionListeners) {
            itsCloseButton.removeActionListener(anActionListener);
        }
        MouseListener[] aMouseListeners = itsWindowIconButton.getMouseListeners();
        for (MouseListener aMouseListener : aMouseListeners) {
            itsWindowIconButton.removeMouseListener(aMouseListener);
        }
        itsRestoreButton = null;
        itsCloseButton = null;
        itsMinimizeButton = null;
        itsWindowIconButton = null;
        itsMaximizeMenuItem = null;
        itsMinimizeMenuItem = null;
        itsCloseMenuItem = null;
        itsMoveMenuItem = null;
        itsRestoreMenuItem.removeAll();
        itsRestoreMenuItem = null;
        itsSizeMenuItem = null;
        itsRightClickPopupMenu.removeAll();
        itsRightClickPopupMenu = null;
        removeComponentListener(itsComponentListener);
        removeWindowStateListener(itsWindowFrameStateChangeListener);
        itsMouseInputListener = null;
        itsComponentListener = null;
        itsWindowFrameStateChangeListener = null;
        itsTitleBarPanel.removeAll();
        itsTitleBarPanel = null;
        
        getRootPane().removeAll();
        dispose();
    }

    /**
     * Adds the caller's component to the center of the container made during construction;
     * BorderLayout lays out one component there.
     */
    public void setViewerContainer(JComponent theContainer) {
        itsContainer.add(theContainer, BorderLayout.CENTER);

    }

    private JPanel getViewerContainer() {
        if (itsContainer == null) {
            itsContainer = WidgetFactory.getInstance().getJPanel(new BorderLayout());
            itsContainer.setOpaque(true);
        }
        return itsContainer;
    }
    
    /**
     * These getters return null after handleCloseWindow.
     */
    public JMenuItem getMaximizeMenuItem() {
        return itsMaximizeMenuItem;
    }

    public JMenuItem getSizeMenuItem() {
        return itsSizeMenuItem;
    }
    
    public JMenuItem getCloseMenuItem() {
        return itsCloseMenuItem;
    }
    
    /**
     * The grab point is the top center, unless Down grabbed first, in which case the bottom edge
     * stays the target. The first press moves the pointer there and presses button 1 unless it is
     * already held. mousePressed then reads a north resize: at relative (400, 0), y + 3 = 3 falls
     * in row 0 and x in column 2, giving N_RESIZE. Later presses move the pointer 3 pixels beyond
     * the current edge, so mouseDragged moves that edge up by 3.
     */
    private void executeUpKeyAction() {
        Rectangle aBounds = getWindow().getBounds();
        int aPosX;
        int aPosY;
        if (!isDownKeyPressed) {
            aPosX = ((int) aBounds.getWidth() / 2) + (int) aBounds.getX();
            aPosY = (int) aBounds.getY();
        } else {
            aPosX = ((int) aBounds.getWidth() / 2) + (int) aBounds.getX();
            aPosY = (int) aBounds.getY() + (int) aBounds.getHeight() - 1;
        }
        if (isUpKeyPressedFirstTime) {
            itsRobot.mouseMove(aPosX, aPosY);
            isUpKeyPressedFirstTime = false;
            isUpkeyPressed = true;
            if (!isMouseVirtuallyPressed) {
                itsRobot.mousePress(InputEvent.BUTTON1_MASK);
            }
        } else {
            isMouseVirtuallyPressed = true;
            itsRobot.mouseMove(aPosX, aPosY - 3);
        }
        // Once Down has been pressed, isUpkeyPressed stays false, so Down keeps using the bottom
        // edge.
        if (isDownKeyPressed) {
            isUpkeyPressed = false;
        }
        // Unbinding Left and Right keeps this sizing session on the vertical axis.
        unRegisterRightAndLeftKeyAction();
    }

    /**
     * Mirrors executeUpKeyAction, with the grab point on the bottom edge at y + height - 1 unless
     * Up grabbed first. The relative y of height - 1, plus the 3-pixel top shift, lands in the
     * last 5 pixels of the measured span. With a zero bottom inset that gives row 4 and S_RESIZE.
     * Later presses move the pointer 3 pixels down.
     */
    private void executeDownKeyAction() {
        Rectangle aBounds = getWindow().getBounds();
        int aPosX;
        int aPosY;
        if (!isUpkeyPressed) {
            aPosX = ((int) aBounds.getWidth() / 2) + (int) aBounds.getX();
            aPosY = (int) aBounds.getY() + (int) aBounds.getHeight() - 1;
        } else {
            aPosX = ((int) aBounds.getWidth() / 2) + (int) aBounds.getX();
            aPosY = (int) aBounds.getY();
        }
        if (isDownKeyPressedFirstTime) {
            isDownKeyPressed = true;
            itsRobot.mouseMove(aPosX, aPosY);
            isDownKeyPressedFirstTime = false;
            if (!isMouseVirtuallyPressed) {
                itsRobot.mousePress(InputEvent.BUTTON1_MASK);
            }
        } else {
            isMouseVirtuallyPressed = true;
            itsRobot.mouseMove(aPosX, aPosY + 3);
        }
        if (isUpkeyPressed) {
            isDownKeyPressed = false;
        }
        unRegisterRightAndLeftKeyAction();
    }

    /**
     * The grab point is the left edge at x, unless Right grabbed first. A relative x of 0 gives
     * column 0 and, at mid height, row 2, so index 10 is W_RESIZE. Later presses move the pointer
     * 3 pixels left, and Up and Down are unbound so the session stays horizontal.
     */
    private void executeLeftKeyAction() {
        Rectangle aBounds = getWindow().getBounds();
        int aPosX;
        int aPosY;
        if (!isRightKeyPressed) {
            aPosX = (int) aBounds.getX();
            aPosY = (int) (aBounds.getY() + ((int) aBounds.getHeight() / 2));
        } else {
            aPosX = (int) aBounds.getWidth() + (int) aBounds.getX() - 2;
            aPosY = (int) aBounds.getY() + ((int) aBounds.getHeight() / 2);
        }
        if (isLeftKeyPressedFirstTime) {
            itsRobot.mouseMove(aPosX, aPosY);
            isLeftKeyPressedFirstTime = false;
            isLeftKeyPressed = true;
            if (!isMouseVirtuallyPressed) {
                itsRobot.mousePress(InputEvent.BUTTON1_MASK);
            }
        } else {
            isMouseVirtuallyPressed = true;
            itsRobot.mouseMove(aPosX - 3, aPosY);
        }
        if (isRightKeyPressed) {
            isLeftKeyPressed = false;
        }
        unRegisterUpAndDownKeyAction();

    }

    /**
     * The grab point is the right edge at x + width - 2. A relative width - 2 falls within the
     * last 5 pixels, giving column 4 and, at mid height, index 14, E_RESIZE. Later presses move
     * the pointer 3 pixels right.
     */
    private void executeRightKeyAction() {
        Rectangle aBounds = getWindow().getBounds();
        int aPosX;
        int aPosY;
        if (!isLeftKeyPressed) {
            aPosX = (int) aBounds.getWidth() + (int) aBounds.getX() - 2;
            aPosY = (int) aBounds.getY() + ((int) aBounds.getHeight() / 2);
        } else {
            aPosX = (int) aBounds.getX();
            aPosY = (int) (aBounds.getY() + ((int) aBounds.getHeight() / 2));
        }
        if (isRightKeyPressedFirstTime) {
            itsRobot.mouseMove(aPosX, aPosY);
            isRightKeyPressedFirstTime = false;
            isRightKeyPressed = true;
            if (!isMouseVirtuallyPressed) {
                itsRobot.mousePress(InputEvent.BUTTON1_MASK);
            }
        } else {
            isMouseVirtuallyPressed = true;
            itsRobot.mouseMove(aPosX + 3, aPosY);
        }
        if (isLeftKeyPressed) {
            isRightKeyPressed = false;
        }
        unRegisterUpAndDownKeyAction();
    }

    /**
     * The Robot's release reaches mouseReleased, which clears itsDragCursor. Because the gesture
     * was a resize, no docking happens there. The first-press flags are reset only by the next
     * executeResizeAction.
     */
    protected void executeEnterKeyAction() {
        // This releases the robot's button 1, unregisters the resize keys and registers Alt+Space
        // again. It also clears every direction flag, so the next Size choice starts fresh.
        itsRobot.mouseRelease(InputEvent.BUTTON1_MASK);
        unRegisterkeyBoardAction();
        registerKeyboardAction();
        isDownKeyPressed = false;
        isUpkeyPressed = false;
        isLeftKeyPressed = false;
        isRightKeyPressed = false;
        isMouseVirtuallyPressed = false;

    }
}
