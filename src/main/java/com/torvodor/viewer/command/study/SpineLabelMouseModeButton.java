/*
 * A composite toolbar control with two buttons side by side. On the left is a toggle that switches
 * the study window manager's mouse mode to spine labelling. On the right is a narrow arrow button
 * that opens a spine-label preferences popup for the primary study's window. The constructor
 * builds both child buttons, sizes the panel to the icon size plus a quarter, and lays them out
 * with a BorderLayout. A click on the toggle reaches the mouse mode manager both through the
 * action listener and through the mouse listener. The panel paints a dark filled background and a
 * light rounded border of its own.
 */
package com.torvodor.viewer.command.study;

import com.torvodor.viewer.command.image.SpineLabelPreferenceMenu;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.widget.ArrowIcon;
import com.torvodor.viewer.synth.ui.widget.IconState;
import com.torvodor.viewer.synth.ui.widget.ToolToggleButton;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.util.FontIconSizeUtils;
import com.zennerel.viewer.synth.ui.ActionButtonManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;

public class SpineLabelMouseModeButton extends ToolToggleButton {

    /**
     * Name given to this composite panel, separate from the inner toggle, which takes the name
     * passed to the constructor.
     */
    private static final String CTRL_NAME = "SpineLabelButton";
    private static final long serialVersionUID = 1L;
    private final JToggleButton itsSpineLabelButton;
    /**
     * Serves as the toggle's action command, as the value the action listener compares against,
     * and as the mode name sent to mouseModeUpdate.
     */
    private String itsSpineActionCommand;
    private StudyWindowManager itsStudyWindowManager;
    /**
     * One listener instance is registered on both the inner toggle and this panel, so an action
     * event from either reaches the manager when its command matches.
     */
    private SpineLabelMouseModeActionListener itsActionListener;

    public SpineLabelMouseModeButton(String theName, String theToolTip,
            StudyWindowManager theStudyWindowManager, boolean theVisible) {
        super(null);
        itsActionListener = new SpineLabelMouseModeActionListener();
        itsSpineActionCommand = theName;
        itsStudyWindowManager = theStudyWindowManager;
        // This one size drives the icon lookup, the arrow size and all of the panel's dimensions
        // below.
        int itsPhysicalIconSize = FontIconSizeUtils.getPhysicalIconSize();
        Map<IconState, Icon> anIconMap = ActionButtonManager.getInstance().getDefaultIconList("ASERIES_SET_MOUSE_MODE_SPINELABEL", itsPhysicalIconSize);
        itsSpineLabelButton = WidgetFactory.getInstance().getJToggleButton(anIconMap);
        itsSpineLabelButton.setName(theName);
        itsSpineLabelButton.setActionCommand(itsSpineActionCommand);
        itsSpineLabelButton.addActionListener(itsActionListener);
        // The mouse listener calls mouseModeUpdate on every click regardless of the action
        // listener, so one click can reach the manager by both routes.
        itsSpineLabelButton.addMouseListener(new SpineLabelMouseModeMouseListener());
        itsSpineLabelButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        itsSpineLabelButton.setToolTipText(theToolTip);


        // Add arrow to main button
        ArrowIcon theArrowIcon = new ArrowIcon(ArrowIcon.Orientation.DOWN, ((itsPhysicalIconSize / 4)-2));
        // The arrow is a quarter of the icon size less two pixels, so a 32-pixel icon gives a
        // 6-pixel arrow, filled white.
        theArrowIcon.setFillColor(Color.WHITE);
        JButton anArrowButton = WidgetFactory.getInstance().getJButton(theArrowIcon);
        // The action is given the toggle, not the arrow, so the popup is anchored under the
        // toggle.
        anArrowButton.addActionListener(new SpineLabelAction(itsSpineLabelButton));
        anArrowButton.setToolTipText(theToolTip + " Preferences");
        anArrowButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        // With a 32-pixel icon the panel is 40 by 32; the extra quarter is the room left for the
        // arrow in the EAST slot.
        int aWidth = itsPhysicalIconSize + (itsPhysicalIconSize / 4);
        int aHeight = itsPhysicalIconSize;

        // Setting the minimum, maximum and preferred sizes to the same value pins the size for
        // layouts that honour these hints.
        setSize(aWidth, aHeight);
        setMinimumSize(new Dimension(aWidth, aHeight));
        setMaximumSize(new Dimension(aWidth, aHeight));
        setPreferredSize(new Dimension(aWidth, aHeight));
        BorderLayout aBorderLayout = new BorderLayout();
        aBorderLayout.setHgap(1);
        // Leaves a one-pixel gap between the toggle and the arrow.
        setLayout(aBorderLayout);
        add(itsSpineLabelButton, BorderLayout.CENTER);
        add(anArrowButton, BorderLayout.EAST);
        setVisible(theVisible);
        setAppToolBarButtonproperty();

    }

    @Override
    public AbstractButton getToggleButton() {
        // Returns the inner toggle rather than this panel, so callers that query or set the
        // selection act on that button.
        return itsSpineLabelButton;
    }

    @Override
    public void refreshUI() {
        this.updateUI();
    }

    private void setAppToolBarButtonproperty() {
        this.setName(CTRL_NAME);
        this.addActionListener(itsActionListener);
    }

    private class SpineLabelMouseModeActionListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            // Events whose command differs from the name given at construction are ignored.
            if (e.getActionCommand().equals(itsSpineActionCommand)) {
                itsStudyWindowManager.getMouseModeManager().mouseModeUpdate(itsSpineActionCommand);
            }
        }
    }

    @Override
    public void paintComponent(Graphics theGraphics) {
        Graphics2D a2DGraphics = (Graphics2D) theGraphics;
        a2DGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        a2DGraphics.setColor(Color.DARK_GRAY);
        // Fills the whole bounds dark gray before the superclass paints, so anything it draws
        // lands on top; an arc of 1 keeps the corners nearly square.
        a2DGraphics.fillRoundRect(0, 0, this.getWidth(), this.getHeight(), 1, 1);
        super.paintComponent(theGraphics);
    }

    @Override
    protected void paintBorder(Graphics theGraphics) {
        Graphics2D a2DGraphics = (Graphics2D) theGraphics;
        a2DGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        a2DGraphics.setColor(Color.LIGHT_GRAY);
        // Width and height less one keep the stroke inside the bounds; the 8-pixel arc rounds the
        // border more than the fill.
        a2DGraphics.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 8, 8);
    }

    private class SpineLabelAction extends AbstractAction {

        private static final long serialVersionUID = 1L;
        /**
         * Replaced on each action with whatever the preference menu returns for the current study
         * window.
         */
        private JPopupMenu itsPopupMenu;
        private final SpineLabelPreferenceMenu itsSpineLabelPreferenceMenu;
        private JToggleButton itsSpineLabelButton;

        public SpineLabelAction(JToggleButton theSpineLabelButton) {
            // The preference menu is created once per action and reused on every click of the
            // arrow.
            itsSpineLabelPreferenceMenu = new SpineLabelPreferenceMenu();
            LookAndFeelManager.setSynthLookAndFeel();
            itsSpineLabelButton = theSpineLabelButton;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The popup is built for the window of the primary study, looked up by its UID on the
            // manager.
            final String primaryStudyUID = itsStudyWindowManager.getStudyManager().getPrimaryStudyUID();
            final StudyWindow studyWindow = itsStudyWindowManager.getStudyWindow(primaryStudyUID);
            itsPopupMenu = itsSpineLabelPreferenceMenu.getPopUpMenuItem(studyWindow);
            // A null popup does nothing; otherwise each click toggles it, hiding it if it is
            // shown.
            if (itsPopupMenu != null) {
                if (itsPopupMenu.isVisible()) {
                    itsPopupMenu.setVisible(false);
                } else {
                    // Coordinates are relative to the toggle, so with the toggle at y 0 and 32
                    // high the menu opens at y 32, just under its bottom edge.
                    itsPopupMenu.show(itsSpineLabelButton, 0, (itsSpineLabelButton.getY() + itsSpineLabelButton.getHeight())); // pop it up just below the spine label button
                }
            }
        }
    }

    private class SpineLabelMouseModeMouseListener implements MouseListener {

        @Override
        public void mouseClicked(MouseEvent e) {
            // Runs on every completed click with no check on the event.
            itsStudyWindowManager.getMouseModeManager().mouseModeUpdate(itsSpineActionCommand);
        }

        /**
         * Press, release, enter and exit take no action; only the full click is used.
         */
        @Override
        public void mousePressed(MouseEvent e) {
        }

        @Override
        public void mouseReleased(MouseEvent e) {
        }

        @Override
        public void mouseEntered(MouseEvent e) {
        }

        @Override
        public void mouseExited(MouseEvent e) {
        }
    }
}
