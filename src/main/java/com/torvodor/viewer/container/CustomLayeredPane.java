/*
 * Builds a layered pane that keeps a default component filling its whole area and a dockable
 * toolbar, either the app toolbar or the thumbnail bar, that is pinned to one edge or slides out
 * from a draggable handle. The constructor wraps the dockable component and its pin buttons in a
 * DockableSlidingPanel. It stacks the handle and the sliding panel above the default component,
 * then calls updateDockablePanel, which reads a boolean preference for the panel type to choose
 * pinned or flyout mode. A process-wide AWT mouse listener hides a flown-out panel on outside
 * clicks and shows handles near the frame edges. Handles and hidden thumbnail panels live in
 * static collections shared by every instance, and dispose unregisters the global listener.
 */
package com.torvodor.viewer.container;

import com.torvodor.preferences.EnumPreferenceTypes;
import com.torvodor.preferences.EnumPreferenceTypes.DisplayLocation;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.app.MonitorConfigurationInfo;
import com.torvodor.viewer.container.DockableSlidingPanel.FlyoutStatus;
import com.torvodor.viewer.images.LoadImages;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.ui.AppToolbar;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

import org.apache.log4j.Logger;

/**
 * CustomLayeredPane is a class which sets up default component, dockable component and dockable sliding panel
 * 
 */
public class CustomLayeredPane extends JLayeredPane implements ComponentListener {
    private static final long serialVersionUID = 1L;

    private static final Logger itsLogger = Logger.getLogger(CustomLayeredPane.class);

    /**
     * The name string for MOVABLE HANDLE components.
     */
    public static final String MOVABLE_HANDLE = "MOVABLE_HANDLE";

    /**
     * Subtracted when placing the thumbnail handle after an overlap on the left or right edge; see
     * setGapForHandlesIfOverlaps.
     */
    private static final int STUDY_TOOLBAR_HEIGHT = 25;

    /**
     * The name string for SLIDING components' status.
     */
    public static final String FLYOUT_STATUS = "FLYOUT_STATUS";

    /**
     * Pixel spacing put between the app toolbar handle and the thumbnail handle when they overlap
     * on the top or bottom edge.
     */
    private static final int GAP = 5;

    /**
     * Pixel band inside each frame edge where a mouse move makes the registered handles visible;
     * it is widened by the app toolbar's size when that toolbar is docked.
     */
    private static final int TOLERANCE = 125;

    private JButton itsHandle;

    private DockableSlidingPanel itsDockableSlidingPanel;

    private JPanel itsDockablePanel;

    private JButton itsVerticalPinnableButton;

    private JButton itsHorizontalPinnableButton;

    private JPanel itsPinButtonPanel;

    private JComponent itsDockableComponent;

    private JComponent itsParentComponent;

    private JComponent itsDefaultComponent;

    private StudyWindowManager itsStudyWindowManager;

    private EnumPreferenceTypes.DisplayLocation itsDisplayLocation;

    private PanelType itsPanelType;

    /**
     * When true, updateDockablePanel registers the handle in itsHandles in flyout mode, so the
     * mouse-motion handler can show it; when false, a thumbnail panel goes into itsHiddenPanels
     * instead.
     */
    private boolean itsHandleVisibility;

    private MouseMotionHandler itsMouseMotionHandler;

    /**
	 * The Constant lineBorder.
	 */
    public static final LineBorder lineBorder = new LineBorder(Color.lightGray);

    /**
     * Handles of undocked panels, keyed by the panel type's enum name; static, so all panes share
     * one entry per type, and a later registration replaces an earlier one.
     */
    private static final HashMap<String, JButton> itsHandles = new HashMap<String, JButton>();

    /**
     * Thumbnail sliding panels whose handles are not shown; a click on any thumbnail handle slides
     * or hides them together with its own panel.
     */
    private static final Set<DockableSlidingPanel> itsHiddenPanels = new HashSet<DockableSlidingPanel>();

    private static final ImageIcon itsVerticalPinnableButtonIcon = LoadImages.getImage("rtsl/quickfilter.svg", 18);

    private static final ImageIcon itsHorizontalPinnableButtonIcon = LoadImages.getImage("rtsl/savedworklist.svg", 18);

    private static final ImageIcon itsThumbnailHandleIcon = LoadImages.getImage("ThumbnailHandleIcon.png");

    private static final ImageIcon itsAppToolbarHandleIcon = LoadImages.getImage("ApptoolbarHandleIcon.png");

    /**
     * Per-panel settings: the animation delay handed to DockableSlidingPanel, the handle icon, and
     * the preference key whose boolean value (default true) means docked.
     */
    public enum PanelType {
        APP_TOOLBAR(3, itsAppToolbarHandleIcon, "appToolbarVisible"), THUMBNAIL_TOOLBAR(2, itsThumbnailHandleIcon, "showThumbnails");

        /**
         * Delay for animation
         */
        private int itsAnimationDelay;

        private String itsVisibilityPreferenceKey;

        private ImageIcon itsHandleIcon;

        private PanelType(int theAnimationDelay, ImageIcon theHandleIcon, String theVisibilityPreferenceKey) {
            itsAnimationDelay = theAnimationDelay;
            itsHandleIcon = theHandleIcon;
            itsVisibilityPreferenceKey = theVisibilityPreferenceKey;
        }
    }

    /**
     * Mouse listener to handle mouse clicks & drags on the handle of the sliding panel.
     * 
     */
    private class HandleListener extends MouseAdapter implements ComponentListener {

        /**
         * Handle-local point where the current drag began; null between drags, reset on mouse
         * release.
         */
        Point currentPoint = null;

        /**
         * Offset of the latest drag event from currentPoint along the drag axis.
         */
        double delta = 0;

        /*
         * (non-Javadoc)
         * 
         * @see java.awt.event.MouseAdapter#mouseClicked(java.awt.event.MouseEvent)
         */
        @Override
        public void mouseClicked(MouseEvent e) {
            // The status is read once, before any sliding, so the own panel and every hidden
            // thumbnail panel get the same action: FLYIN slides them out, anything else hides
            // them.
            DockableSlidingPanel.FlyoutStatus aFlyoutStatus = itsDockableSlidingPanel.getFlyoutStatus();
            slideOrHidePanel(itsDockableSlidingPanel, aFlyoutStatus);

            if (itsPanelType == PanelType.THUMBNAIL_TOOLBAR) {
                for (DockableSlidingPanel dockableSlidingPanel : itsHiddenPanels) {
                    slideOrHidePanel(dockableSlidingPanel, aFlyoutStatus);
                }
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            currentPoint = null;
            delta = 0;
        }

        @Override
        public void mouseDragged(MouseEvent theEvent) {
            // The handle moves vertically for any location other than TOP or BOTTOM, including
            // null, and horizontally along the top or bottom edge.
            if (DisplayLocation.TOP != itsDisplayLocation && DisplayLocation.BOTTOM != itsDisplayLocation) {
                // The first drag event only records the grab point, and delta is still 0 from the
                // last release, so the handle does not jump. Later events measure from that point
                // in handle coordinates, so the grab point stays under the cursor; grabbing at
                // y=10 and dragging to y=16 gives delta 6 and moves the handle down 6.
                if (currentPoint != null) {
                    delta = theEvent.getPoint().getY() - currentPoint.getY();
                } else {
                    currentPoint = theEvent.getPoint();
                }
                int y = (int) delta + itsHandle.getY();
                // The upper clamp runs before the lower one, so a component shorter than 13 pixels
                // ends with y=0 rather than a negative value.
                if (null != itsDockableComponent && y > itsDockableComponent.getHeight() - 13) {
                    y = itsDockableComponent.getHeight() - 13;
                }
                if (y < 0) {
                    y = 0;
                }
                itsHandle.setLocation(itsHandle.getX(), y);
            } else {
                if (currentPoint != null) {
                    delta = theEvent.getPoint().getX() - currentPoint.getX();
                } else {
                    currentPoint = theEvent.getPoint();
                }
                int x = (int) delta + itsHandle.getX();
                if (null != itsDockableComponent && x > itsDockableComponent.getWidth() - 13) {
                    x = itsDockableComponent.getWidth() - 13;
                }
                if (x < 0) {
                    x = 0;
                }
                itsHandle.setLocation(x, itsHandle.getY());
            }
            // Marks the panel as having a user-placed handle; updateDockablePanel and
            // componentResized reset this flag.
            itsDockableSlidingPanel.setHandleDraggedFlag(true);
            itsHandle.revalidate();
        }

        @Override
        public void componentShown(ComponentEvent e) {
            // Each time a handle becomes visible, the two shared handles are checked for overlap
            // and moved apart.
            CustomLayeredPane.this.setGapForHandlesIfOverlaps();
        }

        @Override
        public void componentResized(ComponentEvent e) {
        }

        @Override
        public void componentMoved(ComponentEvent e) {
        }

        @Override
        public void componentHidden(ComponentEvent e) {
        }
    }

    /**
     * <p>controls the visibility of Sliding Panel and its handles based on mouse events.
     * <p>Only events from components inside the current frame of the ImageViewerContainer are handled
     * <p>Hides the flown out Sliding Panel on a click outside it and shows the handles when the mouse is near the frame edges
     * <p>The listener gets unregistered when component is disposed
     *
     */
    private class MouseMotionHandler implements AWTEventListener {
        /**
         * Container whose current frame bounds both the events handled and the edge-tolerance
         * geometry.
         */
        ImageViewerContainer itsContainer;

        DockableSlidingPanel itsPanel;

        private MouseMotionHandler(DockableSlidingPanel thePanel, ImageViewerContainer theContainer) {
            itsPanel = thePanel;
            itsContainer = theContainer;
        }

        @Override
        public void eventDispatched(AWTEvent theEvent) {
            try {
                // The listener receives mouse events from the whole application, so only
                // components inside the current frame of this container are handled, and events
                // from inside the sliding panel itself are ignored.
                if (theEvent instanceof MouseEvent && theEvent.getSource() instanceof Component
                        && SwingUtilities.isDescendingFrom((Component) theEvent.getSource(), itsContainer.getCurrentFrame())) {
                    MouseEvent anEvent = (MouseEvent) theEvent;
                    Component aSource = (Component) theEvent.getSource();
                    if (!SwingUtilities.isDescendingFrom(aSource, itsPanel)) {
                        // A click anywhere outside the panel, except on its own handle, hides the
                        // panel if it is flown out; a handle click is left to
                        // HandleListener.mouseClicked.
                        if (anEvent.getID() == MouseEvent.MOUSE_CLICKED && aSource != itsPanel.getHandle()) {
                            if (itsPanel.getFlyoutStatus() == FlyoutStatus.FLYOUT) {
                                hideDockablePanel(itsPanel);
                            }
                        } else if (anEvent.getID() == MouseEvent.MOUSE_MOVED) {
                            int aTolerance = TOLERANCE;
                            Point aPoint = anEvent.getLocationOnScreen();
                            SwingUtilities.convertPointFromScreen(aPoint, itsContainer.getCurrentFrame());
                            // With the app toolbar docked, the band grows by its preferred height
                            // on the top or bottom and by its preferred width on the left or
                            // right, so the band starts past the toolbar.
                            if (isComponentDocked("appToolbarVisible")) {
                                Dimension aPrefSize = itsContainer.getImageViewerContentPane().getAppToolbar().getPreferredSize();
                                EnumPreferenceTypes.DisplayLocation aDisplayLocation = itsContainer.getImageViewerContentPane()
                                        .getDisplayLocation();
                                aTolerance += (DisplayLocation.LEFT != aDisplayLocation && DisplayLocation.RIGHT != aDisplayLocation) ? aPrefSize.height
                                        : aPrefSize.width;
                            }
                            Rectangle aRect = itsContainer.getCurrentFrame().getBounds();
                            // True when the frame-relative point lies within aTolerance of any
                            // frame edge. For example, with a 1000-pixel-wide frame and a
                            // tolerance of 125, x=900 qualifies because 900 >= 875.
                            boolean canShow = (((aPoint.x >= 0 && aPoint.x <= aTolerance) || (aPoint.x >= (aRect.width - aTolerance) && aPoint.x <= aRect.width))
                                    || ((aPoint.y >= 0 && aPoint.y <= aTolerance) || (aPoint.y >= (aRect.height - aTolerance) && aPoint.y <= aRect.height)));
                            ImageViewerContainer anImageViewerContainer = itsStudyWindowManager.getOwner().getOwner();
                            // In full-screen mode handle visibility is left untouched by mouse
                            // moves.
                            if (!anImageViewerContainer.isFullScreenMode()) {
                                for (JButton aHandle : itsHandles.values()) {
                                    // Each handle's visibility comes from its FLYOUT_STATUS client
                                    // property. Near an edge it shows unless pinned; elsewhere it
                                    // shows only while flown out. A handle without the property
                                    // shows near an edge and hides elsewhere.
                                    if (canShow) {
                                        aHandle.setVisible(((FlyoutStatus) aHandle.getClientProperty(FLYOUT_STATUS) != FlyoutStatus.PIN));
                                    } else {
                                        aHandle.setVisible(((FlyoutStatus) aHandle.getClientProperty(FLYOUT_STATUS) == FlyoutStatus.FLYOUT));
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception theException) {
                // Any exception is logged and swallowed, so one bad event does not stop later AWT
                // event dispatch.
                itsLogger.error("Error processesing mouse event", theException);
            }
        }
    }

    /*
     * creates custom layeredPane which contains default component and dockable component
     */
    public CustomLayeredPane(final StudyWindowManager theStudyWindowManager, JComponent theParentComponent, JComponent theDefaultComponent,
            JComponent theDockableComponent, DisplayLocation theDisplayLocation, boolean theHandleVisibility, PanelType thePanelType) {
        itsStudyWindowManager = theStudyWindowManager;
        itsParentComponent = theParentComponent;
        itsDockableComponent = theDockableComponent;
        itsDefaultComponent = theDefaultComponent;
        itsDisplayLocation = theDisplayLocation;
        itsHandleVisibility = theHandleVisibility;
        itsPanelType = thePanelType;

        // The handle starts hidden; it becomes visible only through the mouse-motion handler or
        // the sliding panel.
        itsHandle = new JButton("");
        itsHandle.setContentAreaFilled(false);
        itsHandle.setName(MOVABLE_HANDLE);
        itsHandle.setIcon(itsPanelType.itsHandleIcon);
        itsHandle.setSize(new Dimension(30, 25));
        itsHandle.setVisible(false);
        CustomLayeredPane.HandleListener aHandleListener = new HandleListener();
        itsHandle.addMouseListener(aHandleListener);
        itsHandle.addMouseMotionListener(aHandleListener);
        itsHandle.addComponentListener(aHandleListener);

        itsDockablePanel = new JPanel();
        itsDockablePanel.setBorder(lineBorder);
        itsDockablePanel.setName(itsPanelType.toString());
        itsDockablePanel.setLayout(new BorderLayout());

        // The dockable component fills the centre; updateDockablePanel later adds the pin-button
        // panel on the east or north side.
        itsDockablePanel.add(itsDockableComponent, BorderLayout.CENTER);

        // Create the pin buttons of the dockable panel
        itsPinButtonPanel = WidgetFactory.getInstance().getJPanel();
        itsPinButtonPanel.setLayout(new BorderLayout());
        itsPinButtonPanel.setOpaque(true);
        // Both pin buttons share one listener, so either one toggles the same preference.
        CustomLayeredPane.PinButtonActionListener aPinButtonActionListener = new PinButtonActionListener();
        itsVerticalPinnableButton = WidgetFactory.getInstance().getJButton("");
        itsVerticalPinnableButton.setIcon(itsVerticalPinnableButtonIcon);
        itsVerticalPinnableButton.setPreferredSize(new Dimension(15, 14));
        itsVerticalPinnableButton.addActionListener(aPinButtonActionListener);
        itsHorizontalPinnableButton = WidgetFactory.getInstance().getJButton("");
        itsHorizontalPinnableButton.setIcon(itsHorizontalPinnableButtonIcon);
        itsHorizontalPinnableButton.setPreferredSize(new Dimension(15, 14));
        itsHorizontalPinnableButton.addActionListener(aPinButtonActionListener);

        // Sized from the dockable component before the sliding panel is built, since the panel is
        // handed to it directly.
        itsDockablePanel.setSize(itsDockableComponent.getPreferredSize());
        // creates new dockable sliding panel

        itsDockableSlidingPanel = new DockableSlidingPanel(itsParentComponent, itsDockablePanel, itsHandle, itsPanelType.itsAnimationDelay);
        itsDockableSlidingPanel.setName(thePanelType.toString());

        // The handle and sliding panel sit on PALETTE_LAYER so they paint above the default
        // component on DEFAULT_LAYER.
        add(itsDefaultComponent, JLayeredPane.DEFAULT_LAYER);
        add(itsHandle, JLayeredPane.PALETTE_LAYER);
        add(itsDockableSlidingPanel, JLayeredPane.PALETTE_LAYER);

        // The content pane may not exist yet while the viewer is being built, so the content
        // pane's dockable panels are refreshed only when it is present.
        ImageViewerContainer anImageViewerContainer = itsStudyWindowManager.getOwner().getOwner();
        if (anImageViewerContainer.getImageViewerContentPane() != null) {
            anImageViewerContainer.getImageViewerContentPane().updateDockablePanel();
        }
        itsMouseMotionHandler = new MouseMotionHandler(itsDockableSlidingPanel, anImageViewerContainer);
        // The listener is registered with the global Toolkit for mouse and motion events, so it
        // outlives this pane unless dispose removes it.
        Toolkit.getDefaultToolkit().addAWTEventListener(itsMouseMotionHandler, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);

        // With a null location the panel stays unconfigured until updateDockablePanel is called.
        if (itsDisplayLocation != null) {
            updateDockablePanel(itsDisplayLocation);
        }
    }

    public void updateDockablePanel(DisplayLocation theDisplayLocation) {
        itsDisplayLocation = theDisplayLocation;
        itsDockableSlidingPanel.setDisplayLocation(theDisplayLocation);
        // BorderLayout.NORTH and horizontal orientation remain in effect for a null location.
        Object aPosition = BorderLayout.NORTH;
        int anOrientation = SwingConstants.HORIZONTAL;
        if (DisplayLocation.TOP == itsDisplayLocation) {
            aPosition = BorderLayout.NORTH;
            anOrientation = SwingConstants.HORIZONTAL;
        } else if (DisplayLocation.LEFT == itsDisplayLocation) {
            aPosition = BorderLayout.WEST;
            anOrientation = SwingConstants.VERTICAL;
        } else if (DisplayLocation.BOTTOM == itsDisplayLocation) {
            aPosition = BorderLayout.SOUTH;
            anOrientation = SwingConstants.HORIZONTAL;
        } else if (DisplayLocation.RIGHT == itsDisplayLocation) {
            aPosition = BorderLayout.EAST;
            anOrientation = SwingConstants.VERTICAL;
        }
        if (itsDockableComponent instanceof AppToolbar) {
            ((AppToolbar) itsDockableComponent).setOrientation(anOrientation);
        }
        // Along the top or bottom the vertical pin button goes at the top of a pin panel placed
        // east; along the left or right the horizontal pin button goes at the east of a pin panel
        // placed north. The unused button is removed first so only one is ever shown.
        if (DisplayLocation.LEFT != itsDisplayLocation && DisplayLocation.RIGHT != itsDisplayLocation) {
            itsPinButtonPanel.remove(itsHorizontalPinnableButton);
            itsPinButtonPanel.add(itsVerticalPinnableButton, BorderLayout.NORTH);
            itsDockablePanel.add(itsPinButtonPanel, BorderLayout.EAST);
        } else {
            itsPinButtonPanel.remove(itsVerticalPinnableButton);
            itsPinButtonPanel.add(itsHorizontalPinnableButton, BorderLayout.EAST);
            itsDockablePanel.add(itsPinButtonPanel, BorderLayout.NORTH);
        }
        // In docked mode the panel is pinned at the mapped BorderLayout position, and its handle
        // is hidden and removed from both shared collections.
        if (isComponentDocked(itsPanelType.itsVisibilityPreferenceKey)) {
            // Space is reserved only when the current frame's bounds give a viewer monitor count
            // above 1; otherwise 0 is passed.
            setSpaceForComponent((canSetSpaceForComponent(itsStudyWindowManager)) ? itsDockablePanel.getPreferredSize().width : 0);
            itsDockableSlidingPanel.pinFlyoutPanel(aPosition.toString(), true);
            itsDockableSlidingPanel.setSize(itsDockablePanel.getPreferredSize());

            itsHandle.setVisible(false);
            itsHandles.remove(itsPanelType.toString());
            itsHiddenPanels.remove(itsDockableSlidingPanel);
        } else {
            setSpaceForComponent(0);
            // If a previous docking moved the sliding panel into the parent component, it is
            // unpinned and put back on this pane's palette layer, so it can fly out again.
            if (itsDockableSlidingPanel.getParent() == itsParentComponent) {
                itsDockableSlidingPanel.pinFlyoutPanel(aPosition.toString(), false);
                add(itsDockableSlidingPanel, JLayeredPane.PALETTE_LAYER);
            }
            itsDockableSlidingPanel.setHandleDraggedFlag(false);
            if (itsHandleVisibility) {
                itsHandles.put(itsPanelType.toString(), itsHandle);
            } else if (itsPanelType == PanelType.THUMBNAIL_TOOLBAR) {
                itsHiddenPanels.add(itsDockableSlidingPanel);
            }

            // Flyout mode always ends with the panel hidden, whatever state it had before.
            hideDockablePanel(itsDockableSlidingPanel);
        }

    }

    private void setSpaceForComponent(int theSpaceForComponent) {
        // Only left and right locations pass space to the study window manager; top and bottom
        // leave it unchanged.
        if ((DisplayLocation.LEFT == itsDisplayLocation || DisplayLocation.RIGHT == itsDisplayLocation)) {
            if (itsPanelType == PanelType.APP_TOOLBAR) {
                itsStudyWindowManager.setSpaceForAppToolbar(theSpaceForComponent, itsDisplayLocation);
            } else if (itsPanelType == PanelType.THUMBNAIL_TOOLBAR) {
                itsStudyWindowManager.setSpaceForThumbnailbar(theSpaceForComponent, itsDisplayLocation);
            }
        }
    }

    /**
     * Checks given component is docked by preferences
     * 
     * @return boolean - true if docked else false
     */
    public static boolean isComponentDocked(String theVisibilityPreferenceKey) {
        // A missing preference counts as docked, because the default passed here is true.
        return PreferenceManager.getInstance().getPreferenceAsBoolean(theVisibilityPreferenceKey, true);
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.JLayeredPane#doLayout()
     */
    @Override
    public void doLayout() {
        // Layout runs under the AWT tree lock, like the standard container layout code.
        synchronized (getTreeLock()) {
            int aWidth = getWidth();
            int aHeight = getHeight();

            for (Component aComponent : getComponents()) {
                // Every child is stretched to the full pane except the handle and the sliding
                // panel, which is named after the panel type; those two keep the bounds set by
                // dragging and sliding.
                if (!"MOVABLE_HANDLE".equals(aComponent.getName()) && !itsPanelType.toString().equals(aComponent.getName())) {
                    Rectangle rect = aComponent.getBounds();
                    // setBounds is called only when the bounds differ from the full pane, so
                    // unchanged children are not revalidated on every layout pass.
                    if (rect == null || rect.getHeight() != aHeight || rect.getWidth() != aWidth || rect.getX() != 0 || rect.getY() != 0) {
                        aComponent.setBounds(0, 0, aWidth, aHeight);
                    }
                }
            }
        }
    }

    private void setGapForHandlesIfOverlaps() {
        JButton aThumbnailHandle = itsHandles.get(PanelType.THUMBNAIL_TOOLBAR.name());
        JButton aAppToobarHandle = itsHandles.get(PanelType.APP_TOOLBAR.name());
        // Returns early unless both panel types have a registered handle and both are on screen,
        // because getLocationOnScreen needs a showing component.
        if (aThumbnailHandle == null || aAppToobarHandle == null || !aThumbnailHandle.isShowing() || !aAppToobarHandle.isShowing()) {
            return;
        }

        // Screen coordinates are compared because the two handles can belong to different layered
        // panes.
        Rectangle aThumbnailRect = new Rectangle(aThumbnailHandle.getLocationOnScreen(), aThumbnailHandle.getSize());
        Rectangle aAppToolbarRect = new Rectangle(aAppToobarHandle.getLocationOnScreen(), aAppToobarHandle.getSize());
        if (aThumbnailRect.contains(aAppToolbarRect) || aAppToolbarRect.contains(aThumbnailRect) || aThumbnailRect.intersects(aAppToolbarRect)) {
            if (DisplayLocation.LEFT != itsDisplayLocation && DisplayLocation.RIGHT != itsDisplayLocation) {
                // Along the top or bottom the thumbnail handle moves just past the app toolbar
                // handle's right edge. With the app handle at x=100 and width 30, x becomes 135,
                // and a 1000-wide dockable component takes the else branch. If x would pass the
                // width minus 13, the app handle moves left by its width plus 13 instead.
                int x = aAppToobarHandle.getX() + aAppToobarHandle.getWidth() + GAP;
                if (x > (itsDockableComponent.getWidth() - 13)) {
                    aAppToobarHandle.setLocation(aAppToobarHandle.getX() - aAppToobarHandle.getWidth() - 13, aAppToobarHandle.getY());
                } else {
                    aThumbnailHandle.setLocation(x, aThumbnailHandle.getY());
                }
            } else {
                // Along the left or right the target y is the app handle's bottom edge minus
                // STUDY_TOOLBAR_HEIGHT. If that passes the height minus 13, the app handle moves
                // up by its height plus 13 instead.
                int y = aAppToobarHandle.getY() + aAppToobarHandle.getHeight() - STUDY_TOOLBAR_HEIGHT;
                if (y > (itsDockableComponent.getHeight() - 13)) {
                    aAppToobarHandle.setLocation(aAppToobarHandle.getX(), aAppToobarHandle.getY() - aAppToobarHandle.getHeight() - 13);
                } else {
                    aThumbnailHandle.setLocation(aThumbnailHandle.getX(), y);
                }
            }
        }

    }

    @Override
    public void componentShown(ComponentEvent e) {
    }

    @Override
    public void componentResized(ComponentEvent e) {
        // After a resize a dragged handle position is discarded, an undocked panel is hidden, and
        // the reserved space is recomputed, since the monitor count may change with the frame
        // bounds.
        itsDockableSlidingPanel.setHandleDraggedFlag(false);
        if (!itsDockableSlidingPanel.isPanelDocked()) {
            hideDockablePanel(itsDockableSlidingPanel);
        }
        if (isComponentDocked(itsPanelType.itsVisibilityPreferenceKey)) {
            setSpaceForComponent((canSetSpaceForComponent(itsStudyWindowManager)) ? itsDockablePanel.getPreferredSize().width : 0);
        }

    }

    @Override
    public void componentMoved(ComponentEvent e) {
    }

    @Override
    public void componentHidden(ComponentEvent e) {
    }

    /**
     * Can set space for component.
     * 
     * @param theStudyWindowManager
     *            the study window manager
     * 
     * @return true, if successful
     */
    public static boolean canSetSpaceForComponent(StudyWindowManager theStudyWindowManager) {
        // Counts viewer monitors covered by the current frame's bounds; more than one allows space
        // to be reserved for a docked panel.
        return (MonitorConfigurationInfo.getViewerMonitorCount(theStudyWindowManager.getOwner().getOwner().getCurrentFrame().getBounds()) > 1);
    }

    private void slideOrHidePanel(DockableSlidingPanel theDockableSlidingPanel, DockableSlidingPanel.FlyoutStatus theFlyoutStatus) {
        if (theFlyoutStatus == FlyoutStatus.FLYIN) {
            theDockableSlidingPanel.slide();
        } else {
            hideDockablePanel(theDockableSlidingPanel);
        }
    }

    private void hideDockablePanel(DockableSlidingPanel theDockableSlidingPanel) {
        // Hiding sets the panel's component bounds, marks it FLYIN, and revalidates its handle, so
        // later clicks slide it out again.
        theDockableSlidingPanel.setComponentBounds();
        theDockableSlidingPanel.setPanelDocked(FlyoutStatus.FLYIN);
        theDockableSlidingPanel.getHandle().revalidate();
    }

    private class PinButtonActionListener implements ActionListener {

        /*
         * (non-Javadoc)
         * 
         * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            // Only the preference is flipped here; the pane itself is not changed by this call.
            PreferenceManager.getInstance().setPreference(itsPanelType.itsVisibilityPreferenceKey,
                    !isComponentDocked(itsPanelType.itsVisibilityPreferenceKey));
        }
    }

    /**
     * Releases the sliding panel and the global AWT listener. Because itsHandles and
     * itsHiddenPanels are static, the clear calls also drop entries registered by other panes. No
     * other method may be called afterwards, since the sliding panel and handle references are
     * null.
     */
    public void dispose() {
        itsDockableSlidingPanel.dispose();
        itsDockableSlidingPanel = null;
        itsHandle = null;
        itsHandles.clear();
        itsHiddenPanels.clear();
        if (itsMouseMotionHandler != null) {
            Toolkit.getDefaultToolkit().removeAWTEventListener(itsMouseMotionHandler);
            itsMouseMotionHandler = null;
        }
        removeAll();
    }

    /**
     * Show or Hide Dockable Status.
     * 
     * @param visibility
     *            the flag to show or hide
     */
    public void showOrHideDockableStatus(boolean visibility) {
        // Shows or hides the sliding panel, its wrapper and the dockable component together.
        itsDockableSlidingPanel.setVisible(visibility);
        itsDockablePanel.setVisible(visibility);
        itsDockableComponent.setVisible(visibility);

        ImageViewerContainer anImageViewerContainer = itsStudyWindowManager.getOwner().getOwner();
        // In full-screen mode the handle is hidden whatever the requested visibility.
        if (anImageViewerContainer.isFullScreenMode()) {
            itsHandle.setVisible(false);
        }
    }

}
