/*
 * Provides a one-item popup menu that switches a study window's mouse mode to burnt-in text. The
 * menu and its item are built once per instance. getPopUpMenuItem records the source window
 * manager and returns the shared popup. The item's listener acts on whichever manager was recorded
 * last, and does nothing until one has been recorded.
 */
package com.torvodor.viewer.command.study;

import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.images.LoadImages;
import com.torvodor.viewer.synth.ui.widget.IconState;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class FreeTextMenu
{

    private static final String FREE_TEXT_ANNOTATION = "apptoolbar/FreeTextAnnotationMouseMode.svgt";
    /**
     * Field initializers run in declaration order, so this map is loaded at 20 pixels before the
     * item below takes its NORMAL icon.
     */
    private Map<IconState, Icon> anIconMap = LoadImages.getIconMap(FREE_TEXT_ANNOTATION, 20);
    private final JMenuItem itsFreeTextMenuItem = new JMenuItem("Free Text", anIconMap.get(IconState.NORMAL));
    private final JPopupMenu itsPopupMenu = new JPopupMenu();
    private StudyWindowManager itsStudyWindowManager;

    public FreeTextMenu()
    {
        itsPopupMenu.add(itsFreeTextMenuItem);
        addActionListener();
    }

    private void addActionListener()
    {
        itsFreeTextMenuItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(final ActionEvent theEvent)
            {
                if (itsStudyWindowManager != null)
                {
                    itsStudyWindowManager.getMouseModeManager().mouseModeUpdate("mouseModeBurnt-InText");
                }
            }
        });
    }

    /**
     * Any other source returns null and leaves the recorded manager unchanged, so the popup keeps
     * acting on the earlier window.
     */
    public JPopupMenu getPopUpMenuItem(final Object theSource)
    {
        if (theSource instanceof StudyWindowManager)
        {
            itsStudyWindowManager = (StudyWindowManager) theSource;
            return itsPopupMenu;
        }
        return null;

    }
}
