/*
 * Builds a toolbar control that pairs a toggle button, which switches the study window manager's
 * mouse mode to the mask tool, with a small arrow button that pops up the mask tool preference
 * menu for the primary study's window. The toggle button's clicks and action events, and the outer
 * control's own action events, all go to one shared listener that calls mouseModeUpdate with the
 * command name given at construction. The control has a fixed size and paints its own dark gray
 * fill and light gray rounded border behind both buttons.
 */
package com.torvodor.viewer.command.study;

import com.torvodor.viewer.command.image.MaskToolPreferenceMenu;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.images.LoadImages;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.widget.ArrowIcon;
import com.torvodor.viewer.synth.ui.widget.IconState;
import com.torvodor.viewer.synth.ui.widget.ToolToggleButton;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.util.FontIconSizeUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;

public class MaskToolMouseModeButton extends ToolToggleButton {
    private static final long serialVersionUID  = 1L;

    private static final String CTRL_NAME = "MaskToolButton";
    private int itsPhysicalIconSize;

    private JToggleButton itsMaskButton;

    private static final String MASK_TOOL_BUTTON_ICON = "toolbar/MaskToolMouseMode.svgt";

    private String itsMaskToolActionCommand;

    private StudyWindowManager itsStudyWindowManager;

    private final MaskToolListenser itsListener = new MaskToolListenser();

    public MaskToolMouseModeButton(String theName, String theToolTip, StudyWindowManager theStudyWindowManager, boolean theVisible ) {
        super( null );
        itsMaskToolActionCommand = theName;
        itsStudyWindowManager = theStudyWindowManager;
        itsPhysicalIconSize = FontIconSizeUtils.getPhysicalIconSize();
        // The icon is loaded 6 px smaller than the physical icon size to leave a margin inside the
        // button, e.g. a physical size of 32 gives a 26 px icon.
        Map<IconState, Icon> anIconMap = LoadImages.getIconMap(MASK_TOOL_BUTTON_ICON, itsPhysicalIconSize-6);
        itsMaskButton = WidgetFactory.getInstance().getJToggleButton( anIconMap );
        itsMaskButton.setName( theName );
        itsMaskButton.setActionCommand( itsMaskToolActionCommand );
        // The same listener is added for both action and mouse events, so a single click reaches
        // it through mouseClicked and through actionPerformed.
        itsMaskButton.addActionListener( itsListener );
        itsMaskButton.addMouseListener( itsListener );

        itsMaskButton.setCursor( Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) );
        itsMaskButton.setToolTipText( theToolTip );

        
        // The arrow is a quarter of the icon size minus 2, e.g. 32 / 4 - 2 = 6 px.
        final ArrowIcon theArrowIcon = new ArrowIcon( ArrowIcon.Orientation.DOWN, itsPhysicalIconSize/4-2);
        theArrowIcon.setFillColor(Color.WHITE);
        
        final JButton anArrowButton = WidgetFactory.getInstance().getJButton( theArrowIcon);
        // The action is given the mask toggle button rather than the arrow so the popup is
        // anchored to it and the toggle can be selected when the menu is used.
        anArrowButton.addActionListener(new MaskToolMouseModeButton.MaskToolButtonAction(itsMaskButton));
        anArrowButton.setToolTipText(theToolTip + " Preferences");
        anArrowButton.setCursor( Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) );

        // The width adds a quarter of the icon size for the arrow column, e.g. 32 + 8 = 40 wide by
        // 32 high.
        final int aWidth = itsPhysicalIconSize+itsPhysicalIconSize/4;
        final int aHeight = itsPhysicalIconSize;
        // Setting size, minimum, maximum and preferred size to the same value keeps toolbar
        // layouts from stretching or shrinking the control.
        this.setSize(aWidth, aHeight);
        this.setMinimumSize( new Dimension( aWidth, aHeight ) );
        this.setMaximumSize( new Dimension( aWidth, aHeight) );
        this.setPreferredSize(new Dimension(aWidth, aHeight) );
        BorderLayout aBorderLayout = new BorderLayout();
        // A 1 px horizontal gap separates the toggle in the center from the arrow on the east
        // side.
        aBorderLayout.setHgap(1);
        this.setLayout(aBorderLayout);
        this.add(itsMaskButton, BorderLayout.CENTER);
        this.add(anArrowButton, BorderLayout.EAST);
        setVisible(theVisible);
        // Runs last, after the child buttons exist, so the outer control is named and also routed
        // through the shared listener.
        setAppToolBarButtonproperty();
    }

    public void refreshUI() {
        this.updateUI();
    }

    /* (non-Javadoc)
     * @see  com.torvodor.viewer.synth.ui.widget.ToolToggleButton#getToggleButton()
     */
    @Override
    public AbstractButton getToggleButton() {
        // Returns the inner toggle, so callers that select or query the tool act on the mask
        // button and not on the surrounding panel.
        return this.itsMaskButton;
    }

    private void setAppToolBarButtonproperty() {
        this.setName(CTRL_NAME);
        this.addActionListener(itsListener);
    }

    public void paintComponent(Graphics theGraphics) {
        Graphics2D graphics2D = (Graphics2D)theGraphics;
        graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics2D.setColor(Color.DARK_GRAY);
        // The fill is drawn before super.paintComponent so the default painting and the child
        // buttons appear on top of the dark background.
        graphics2D.fillRoundRect(0, 0, this.getWidth(), this.getHeight(), 1, 1);
        super.paintComponent(theGraphics);
    }

    protected void paintBorder(Graphics theGraphics) {
        Graphics2D graphics2D = (Graphics2D)theGraphics;
        graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics2D.setColor(Color.LIGHT_GRAY);
        // Width and height are reduced by 1 so the stroked outline stays inside the component's
        // bounds.
        graphics2D.drawRoundRect(0, 0, this.getWidth()-1, this.getHeight()-1, 8, 8);
    }

    private class MaskToolButtonAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        /**
         * Replaced on every arrow click by the popup that the preference menu returns for the
         * current primary study window.
         */
        private JPopupMenu itsPopupMenu;

        private final MaskToolPreferenceMenu itsMaskToolPreferenceMenu = new MaskToolPreferenceMenu();

        private JToggleButton itsMaskToolButton;

        public MaskToolButtonAction(JToggleButton theMaskButton) {
            // Runs once per control, because the action is created in the outer constructor.
            LookAndFeelManager.setSynthLookAndFeel();
            itsMaskToolButton = theMaskButton;
        }

        @Override
        public void actionPerformed(ActionEvent theEvent) {
            // The popup is built for the window of the primary study, looked up by UID through the
            // study manager.
            final String primaryStudyUID= itsStudyWindowManager.getStudyManager().getPrimaryStudyUID();
            final StudyWindow studyWindow = itsStudyWindowManager.getStudyWindow(primaryStudyUID);
            itsPopupMenu = itsMaskToolPreferenceMenu.getPopUpMenuItem(studyWindow);
            // A null popup means nothing happens: no menu, no mode change and no selection.
            if(null != itsPopupMenu) {
                // A second click on the arrow hides a menu that is already showing instead of
                // opening it again.
                if(itsPopupMenu.isVisible()) {
                    itsPopupMenu.setVisible(false);
                } else {
                    // The menu opens at x 0 of the toggle button and offset down by the button's y
                    // position plus its height, so it appears under the button.
                    itsPopupMenu.show( itsMaskToolButton, 0, itsMaskToolButton.getY() + itsMaskToolButton.getHeight() );
                }
                // Opening or closing the menu also switches to mask mode and selects the toggle,
                // so using the preferences always activates the tool.
                itsStudyWindowManager.getMouseModeManager().mouseModeUpdate( itsMaskToolActionCommand );
                itsMaskToolButton.setSelected( true );
            }
        }
    }

    private class MaskToolListenser extends MouseAdapter implements ActionListener {

        @Override
        public void mouseClicked(MouseEvent theEvent) {
            itsStudyWindowManager.getMouseModeManager().mouseModeUpdate( itsMaskToolActionCommand );
        }

        @Override
        public void actionPerformed(ActionEvent theEvent) {
            // Events whose command differs from the mask command, such as ones fired by the outer
            // control with another command, leave the mouse mode unchanged.
            if(theEvent.getActionCommand().equals(itsMaskToolActionCommand)) {
                itsStudyWindowManager.getMouseModeManager().mouseModeUpdate( itsMaskToolActionCommand );
            }
        }
    }
}
