package com.torvodor.viewer.synth.ui.common;

import com.torvodor.viewer.command.CommandMenu;
import com.torvodor.viewer.command.app.StudyLayout;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.images.LoadImages;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.widget.ArrowIcon;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.ui.AppToolBarButton;
import com.torvodor.viewer.ui.LayoutModel;
import com.torvodor.viewer.util.FontIconSizeUtils;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * inherits AppToolBarButton and provides a JToolBar appearance by using JButton.
 * StudyLayoutSplitButton consists of a primary button appears on the button
 * face and an arrow button that opens a menu. The primary button allows you
 * toggle two layouts. The arrow button displays a context menu of commands you
 * can apply to the primary button.
 * 
 */

public class StudyLayoutSplitButton extends AppToolBarButton implements ActionListener {

    private static final String STUDY_LAYOUT = "Study Layout";
    private static final String COMPARISON_TOGGLE = "Comparison Toggle";
    private static final long serialVersionUID = 1L;
    private JToggleButton itsToggleButton;
    private JButton itsMenuButton;
    private PopupMenu itsPopupMenu;
    private int itsIconSize;
    private ToggleButtonActionListener itsToggleButtonActionListener;
    StudyWindowManager itsStudyContainer;

    public StudyLayoutSplitButton(StudyWindowManager theStudyContainer) {

        super(null, "StudyLayoutSplitButton");
        // The container must be set before initGUI, because initGUI calls setSuitableIcon and
        // setToggleButtonEnableStatus, which both read it.
        itsStudyContainer = theStudyContainer;
        initGUI();
    }

    /**
     * Initiate the GUI
     */

    private void initGUI() {
        // Every size in this component comes from this value. The worked numbers below assume 32.
        itsIconSize = FontIconSizeUtils.getPhysicalIconSize();
        LookAndFeelManager.setSynthLookAndFeel();

        /*
         * Creates the JToggleButton component here this component will display
         * the <code>ApplicationToggleButtonWindow</code> button.
         */
        itsToggleButton = new JToggleButton();
        itsToggleButton.setFocusable(false);
        itsToggleButton.setContentAreaFilled(false);
        itsToggleButton.setBorder(new EmptyBorder(0, 0, 0, 0));
        itsToggleButton
                .addActionListener(itsToggleButtonActionListener = new ToggleButtonActionListener());

        itsToggleButton.setToolTipText(COMPARISON_TOGGLE);

        /*
         * Creates the JButton component here this component will display the
         * menu.
         */
        ArrowIcon theArrowIcon = new ArrowIcon(ArrowIcon.Orientation.DOWN,
                itsIconSize / 4 - 2);
        // The arrow icon above is a quarter of the icon size less 2, so 32 gives 6. Icon sizes
        // under 12 give zero or less.
        theArrowIcon.setFillColor(Color.WHITE);
        itsMenuButton = WidgetFactory.getInstance().getJButton(
                theArrowIcon);
        itsMenuButton.setBorder(new LineBorder(Color.white));
        itsMenuButton.setContentAreaFilled(false);
        itsMenuButton.setOpaque(false);
        // Clicking the arrow button runs this class's actionPerformed, which shows the popup.
        itsMenuButton.addActionListener(this);
        // This EmptyBorder replaces the LineBorder set above, so it is the border in effect.
        itsMenuButton.setBorder(new EmptyBorder(1, 3, 1, 3));
        itsMenuButton.setBackground(Color.darkGray);
        itsMenuButton.setToolTipText(STUDY_LAYOUT);
        itsMenuButton.setName("jButton_menu");

        // This is the nested PopupMenu class, a JPopupMenu, not java.awt.PopupMenu.
        itsPopupMenu = new PopupMenu();
        // Menu items copy this background when they are created, so it has to be set before any
        // addAction call.
        itsPopupMenu.setBackground(Color.darkGray);

        // Width is the icon plus a quarter for the arrow (32 gives 40). The maximum width allows
        // one more pixel (41). Height stays at the icon size.
        setSize(itsIconSize + itsIconSize / 4, itsIconSize);
        setMaximumSize(new Dimension(itsIconSize + itsIconSize / 4 + 1,
                itsIconSize));
        BorderLayout aBorderLayout = new BorderLayout();
        aBorderLayout.setHgap(2);
        setLayout(aBorderLayout);
        add(itsToggleButton, BorderLayout.CENTER);
        add(itsMenuButton, BorderLayout.EAST);
        setName("ApplicationLayoutToggleButton");
        setOpaque(false);

        /*
         * looks for the appropriate icon for the ApplicationToggleButtonWindow
         * component according to the current layout model of the comparison
         * container
         */

        setSuitableIcon();
        // The toggle is enabled only when the container has a toggle layout model, the same
        // condition the toggle listener needs to switch away from the default.
        setToggleButtonEnableStatus();
    }

    /**
     * Add an action to appear in the popup menu.
     * 
     * @param theAction
     *            the action.
     */
    public void addAction(AbstractAction theAction) {
        // JPopupMenu.add(Action) builds the item through createActionComponent, so each item gets
        // the styling of the nested PopupMenu.
        itsPopupMenu.add(theAction);
    }

    /**
     * Returns the drop down menu thats linked to the study layout button.
     * 
     * @return theMenu the drop down menu thats linked to the study layout
     *         button.
     */
    public JPopupMenu getPopupMenu() {

        return itsPopupMenu;
    }

    /**
     * set the ToggleButtonActionListener enable status
     * 
     */
    public void setToggleButtonEnableStatus() {
        // The null check covers calls made before initGUI has created the toggle button.
        if (itsToggleButton != null
                && itsStudyContainer.getToggleLayoutModel() == null) {
            itsToggleButton.setEnabled(false);
        } else if (itsToggleButton != null) {
            itsToggleButton.setEnabled(true);
        }
    }

    /*
     * (non-Javadoc)
     * @see javax.swing.AbstractButton#isSelected()
     */
    @Override
    public boolean isSelected() {
        // Always reports selected. The state shown to the user is held by itsToggleButton.
        return true;

    }

    /**
     * @param theGraphics
     *            paints the custom colored round rectangle.
     */
    @Override
    protected void paintComponent(Graphics theGraphics) {
        Graphics2D a2DGraphics = (Graphics2D) theGraphics;
        a2DGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        a2DGraphics.setColor(Color.DARK_GRAY);
        // Fills the whole bounds without calling super. The two child buttons are still painted
        // over this fill, and the rounded outline comes from paintBorder.
        a2DGraphics.fillRoundRect(0, 0, getWidth(), getHeight(), 1, 1);
    }

    /*
     * (non-Javadoc)
     * @see javax.swing.AbstractButton#paintBorder(java.awt.Graphics)
     */
    @Override
    protected void paintBorder(Graphics theGraphics) {
        Graphics2D a2DGraphics = (Graphics2D) theGraphics;
        a2DGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        a2DGraphics.setColor(Color.LIGHT_GRAY);
        // Width and height are reduced by 1 so the 1-pixel stroke stays inside the component
        // bounds.
        a2DGraphics.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 8, 8);
    }

    /*
     * (non-Javadoc)
     * @see javax.swing.AbstractButton#setIcon(javax.swing.Icon)
     */
    @Override
    public void setIcon(Icon thaIcon) {
        // The argument is ignored. The icon is always derived from the container's current layout.
        setSuitableIcon();
    }

    /**
     * Sets a suitable icon
     */
    public void setSuitableIcon() {
        // getLayoutIconName reads rows and columns from this model, so a null model throws there.
        LayoutModel aCurrentLayoutModel = itsStudyContainer.getLayoutModel();

        // The second argument is what comes back for layouts with no icon mapping.
        String layoutIconName = getLayoutIconName(aCurrentLayoutModel, "");

        // The image is 6 pixels smaller than the icon size, so 32 gives 26.
        itsToggleButton.setIcon(LoadImages.getImage("toolbar/"+layoutIconName+".svgt",
                itsIconSize - 6));

        // Selection mirrors whether the current layout is the container's default.
        if (itsStudyContainer.isDefaultLayout(aCurrentLayoutModel)) {
            itsToggleButton.setSelected(true);

        } else {
            itsToggleButton.setSelected(false);
        }

    }

    @Override
    /**
     * @param theEvent
     *            that implements the functionality of menu button for primary
     *            button
     */
    public void actionPerformed(ActionEvent theEvent) {
        
        if (itsPopupMenu != null) {
        	// The shared CommandMenu listener is registered for application-wide mouse events and
        	// pointed at this popup before the popup is shown.
        	Toolkit.getDefaultToolkit().addAWTEventListener(CommandMenu.aListener, AWTEvent.MOUSE_EVENT_MASK);
            CommandMenu.aListener.setPopUpMenu(itsPopupMenu);
            // Opens the popup directly below this component, aligned to its left edge.
            itsPopupMenu.show(this, 0, getHeight());
        }
    }

    // ActionListener for the toggleButton
    private class ToggleButtonActionListener implements ActionListener {
        /**
         * toggle button event that implements the functionality of toggling the
         * layout model on button press
         * 
         * @param theEvent
         *            action event
         */
        public void actionPerformed(ActionEvent theEvent) {
            // Any non-default layout switches to a 1x1 layout. From the default layout it switches
            // to the toggle layout. With no toggle layout, nothing happens.
            LayoutModel aCurrentLayoutModel = itsStudyContainer.getLayoutModel();
            LayoutModel aToggleLayoutModel = itsStudyContainer
                    .getToggleLayoutModel();
            if (!itsStudyContainer.isDefaultLayout(aCurrentLayoutModel)) {
                new StudyLayout(itsStudyContainer)
                        .execute(new LayoutModel(1, 1));
            } else if (itsStudyContainer.isDefaultLayout(aCurrentLayoutModel)
                    && aToggleLayoutModel != null) {
                new StudyLayout(itsStudyContainer).execute(aToggleLayoutModel);
            }

        }
    }

    /**
     * Remove listeners
     */
    protected void removeListeners() {
        // Once both are removed, neither the toggle nor the arrow button reacts to clicks.
        itsToggleButton.removeActionListener(itsToggleButtonActionListener);
        itsMenuButton.removeActionListener(this);
    }

    /**
     * Gets the icon name that has to be set for a specific layout
     * 
     * @param theNewLayout
     *            Layout model for which the icon name has to be returned
     * @param anIconName
     *            name returned when no layout matches
     * @return the icon name corrasponding to the layout model
     */
	private String getLayoutIconName(LayoutModel theNewLayout, String anIconName) {
		// Only the row and column pairs below have an icon. Any other pair, such as 2x2, returns
		// anIconName unchanged.
		int aColumn = theNewLayout.getCols();
        int aRow = theNewLayout.getRows();
        if (aRow == 1 && aColumn == 1) {
            anIconName = "Study Layout 1";
        } else if (aRow == 1 && aColumn == 2) {
            anIconName = "Study Layout 2";
        } else if (aRow == 1 && aColumn == 3) {
            anIconName = "Study Layout 3";
        } else if (aRow == 1 && aColumn == 4) {
            anIconName = "Study Layout 4";
        } else if (aRow == 2 && aColumn == 1) {
            anIconName = "Study Layout 5";
        } else if (aRow == 3 && aColumn == 0) {
            anIconName = "Study Layout 6";
        } else if (aRow == 3 && aColumn == 1) {
            anIconName = "Study Layout 7";
        } else if (aRow == 3 && aColumn == 2) {
            anIconName = "Study Layout 8";
        } else if (aRow == 3 && aColumn == 3) {
            anIconName = "Study Layout 9";
        }
		return anIconName;
	}

    /**
     * a JPopupMenu consists of rows of JMenuItem components.
     */
    protected static class PopupMenu extends JPopupMenu {

        private static final long serialVersionUID = 1L;

        /**
         * Constructor
         */
        protected PopupMenu() {
            LookAndFeelManager.setSynthLookAndFeel();
        }

        /*
         * (non-Javadoc)
         * @see javax.swing.JPopupMenu#createActionComponent(javax.swing.Action)
         */
        @Override
        protected JMenuItem createActionComponent(Action theAction) {
            // Each item copies the popup background at creation time, paints no border, has no
            // icon-text gap and centres its text horizontally over the icon.
            JMenuItem aMenuItem = super.createActionComponent(theAction);
            aMenuItem.setBackground(getBackground());
            aMenuItem.setBorderPainted(false);
            aMenuItem.setIconTextGap(0);
            aMenuItem.setHorizontalTextPosition(SwingConstants.CENTER);
            return aMenuItem;

        }
    }

}
