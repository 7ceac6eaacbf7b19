/*
 * Builds a toolbar control from two buttons: a toggle that selects the free-text mouse mode and a
 * small arrow button that opens the free-text popup menu. Both report their mode change to the
 * mouse mode manager of the window manager given at construction. The name passed in serves as the
 * action command and as the mode value. The toggle icon, the arrow and the panel size are all
 * computed from the physical icon size.
 */
package com.torvodor.viewer.command.study;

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
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;

public class FreeTextMouseModeButton extends ToolToggleButton
{

    private static final long serialVersionUID = 1L;

    private int itsPhysicalIconSize;
    private JToggleButton itsFreeTextButton;
    private static final String FREE_BUTTON_BUTTON_ICON = "apptoolbar/FreeTextAnnotationMouseMode.svgt";

    /**
     * This value is used both as the toggle's action command and as the mode sent to the mouse
     * mode manager.
     */
    private String itsActionCommand;
    private StudyWindowManager itsStudyWindowManager;

    public FreeTextMouseModeButton(final String theName, final String theToolTip,
            final StudyWindowManager theStudyWindowManager, final boolean theVisible)
    {
        super(null);
        itsActionCommand = theName;
        itsStudyWindowManager = theStudyWindowManager;
        itsPhysicalIconSize = FontIconSizeUtils.getPhysicalIconSize();

        // The icon is drawn 6 pixels smaller than the physical icon size, so a size of 24 gives an
        // 18-pixel icon.
        Map<IconState, Icon> anIconMap = LoadImages.getIconMap(FREE_BUTTON_BUTTON_ICON, (itsPhysicalIconSize - 6));
        itsFreeTextButton = WidgetFactory.getInstance().getJToggleButton(anIconMap);
        itsFreeTextButton.setName(theName);
        itsFreeTextButton.setActionCommand(itsActionCommand);
        itsFreeTextButton.addActionListener(new FreeTextListener());
        itsFreeTextButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        itsFreeTextButton.setToolTipText(theToolTip);

        // The arrow size is a quarter of the icon size minus 2; a size of 24 gives 4.
        ArrowIcon theArrowIcon = new ArrowIcon(ArrowIcon.Orientation.DOWN, itsPhysicalIconSize / 4 - 2);
        theArrowIcon.setFillColor(Color.WHITE);

        JButton anArrowButton = WidgetFactory.getInstance().getJButton(theArrowIcon);
        anArrowButton.addActionListener(new FreeTextMouseModeAction());
        anArrowButton.setToolTipText(theToolTip + " Mouse mode");
        anArrowButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // The width adds a quarter of the icon size to make room for the arrow, so a size of 24
        // gives 30 by 24. Minimum, maximum and preferred sizes are set equal so that layouts
        // neither stretch nor shrink the control.
        int aWidth = itsPhysicalIconSize + itsPhysicalIconSize / 4;
        int aHeight = itsPhysicalIconSize;
        setSize(aWidth, aHeight);
        setMinimumSize(new Dimension(aWidth, aHeight));
        setMaximumSize(new Dimension(aWidth, aHeight));
        setPreferredSize(new Dimension(aWidth, aHeight));

        BorderLayout aBorderLayout = new BorderLayout();
        aBorderLayout.setHgap(1);
        setLayout(aBorderLayout);

        add(itsFreeTextButton, BorderLayout.CENTER);
        add(anArrowButton, BorderLayout.EAST);

        setVisible(theVisible);
    }

    /**
     * Opens or closes the free-text popup below the toggle. Whenever a popup is returned, it also
     * switches to this button's mode and marks the toggle selected, even when the click closes the
     * menu.
     */
    private class FreeTextMouseModeAction extends AbstractAction
    {

        private static final long serialVersionUID = 1L;
        private JPopupMenu itsPopupMenu;;
        /**
         * Each action creates one menu, and its popup is reused on every click.
         */
        private final FreeTextMenu itsFreeTextMenu = new FreeTextMenu();

        public FreeTextMouseModeAction()
        {
            // install the Synth look and feel so the popup menu is painted with its colors
            LookAndFeelManager.setSynthLookAndFeel();

        }

        public void actionPerformed(final ActionEvent theEvent) 
        {
            // The popup is fetched again on each click, which also records the current window
            // manager in the menu.
            itsPopupMenu = itsFreeTextMenu.getPopUpMenuItem(itsStudyWindowManager);
            if (itsPopupMenu != null)
            {
                if (itsPopupMenu.isVisible())
                {
                    itsPopupMenu.setVisible(false);
                }
                else
                {
                    // The coordinates are relative to the toggle. The toggle's y offset within
                    // this panel plus its height places the menu at or below the toggle's bottom
                    // edge.
                    itsPopupMenu.show(itsFreeTextButton, 0, itsFreeTextButton.getY() + itsFreeTextButton.getHeight());
                }
                itsStudyWindowManager.getMouseModeManager().mouseModeUpdate(itsActionCommand);
                itsFreeTextButton.setSelected(true);
            }
        }
    }

    private class FreeTextListener extends MouseAdapter implements ActionListener
    {

        /**
         * Only an event carrying this button's own command switches the mode.
         */
        public void actionPerformed(final ActionEvent theEvent)
        {
            if (theEvent.getActionCommand().equals(itsActionCommand))
            {
                itsStudyWindowManager.getMouseModeManager().mouseModeUpdate(itsActionCommand);
            }
        }

        public void mouseClicked(final MouseEvent theE)
        {
            itsStudyWindowManager.getMouseModeManager().mouseModeUpdate(itsActionCommand);

        }

    }
}
