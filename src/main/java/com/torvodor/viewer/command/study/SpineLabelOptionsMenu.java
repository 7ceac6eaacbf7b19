/*
 * Adds a study-window menu entry, "Spine Label Options", built as a submenu with no items and
 * disabled. Its execute does nothing.
 */
package com.torvodor.viewer.command.study;

import com.torvodor.viewer.command.StudyWindowCommandAdapter;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.apache.log4j.Logger;

public class SpineLabelOptionsMenu extends StudyWindowCommandAdapter
{
    private static Logger m_logger = Logger.getLogger(SpineLabelOptionsMenu.class);

    /**
     * Does nothing
     */
    @Override
    public void execute(Object real_source)
    {
    }

    /**
     * Returns a single disabled "Spine Label Options" menu
     */
    @Override
    public JMenuItem[] getMenuItem(Object source)
    {
        JMenuItem[] m_menuItem = new JMenuItem[1];
        // createActionListenerWithSource() makes it handle the event
        m_menuItem[0] = new JMenu("Spine Label Options");
        // The item is disabled just after, so Swing delivers no clicks to this listener while it
        // stays disabled.
        m_menuItem[0].addActionListener(createActionListenerWithSource(source));
        m_menuItem[0].setEnabled(false);

        return m_menuItem;
    }
}
