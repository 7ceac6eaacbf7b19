/*
 * Offers a lazily built "Rendering Engine" submenu of radio items, each carrying a renderer name
 * as its action command. Choosing an item passes that name to the image window found by the latest
 * getMenuItem call. The menu is created once and reused, but the target window is refreshed on
 * every getMenuItem call, so actionPerformed always acts on the window of the most recent request.
 */
package com.torvodor.viewer.command.image;

import com.torvodor.viewer.command.ImageWindowCommandAdapter;
import com.torvodor.viewer.container.ImageWindow;

import java.awt.event.ActionEvent;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;

import org.apache.log4j.Logger;

public class RenderEngineMenu extends ImageWindowCommandAdapter
{
    private static Logger m_logger = Logger.getLogger(RenderEngineMenu.class);
    /**
     * Single-slot array so getMenuItem can hand the menu back as the JMenuItem[] the adapter
     * expects; the slot stays null until the first getMenuItem call.
     */
    private JMenu[]           m_topLevelMenu  = new JMenu[1];
    private ImageWindow       m_imageWindow;

    @Override
    public void actionPerformed(ActionEvent actionEvent)
    {
        String engineType = actionEvent.getActionCommand();
        // m_imageWindow is set only in getMenuItem, so that call must have run before any item
        // fires.
        m_imageWindow.changeRenderer(engineType);
    }

    private void createMenu()
    {
        m_topLevelMenu[0] = new JMenu("Rendering Engine");

        JRadioButtonMenuItem menuItem = new JRadioButtonMenuItem("Lightweight (JPanel) Renderer");
        menuItem.addActionListener(this);
        menuItem.setActionCommand("lightweightrenderer");
        m_topLevelMenu[0].add(menuItem);

        menuItem = new JRadioButtonMenuItem("Heavyweight (Canvas) Renderer");
        menuItem.addActionListener(this);
        menuItem.setActionCommand("heavyweightrenderer");
        m_topLevelMenu[0].add(menuItem);
        menuItem = new JRadioButtonMenuItem("Null JPanel Renderer");
        menuItem.addActionListener(this);
        menuItem.setActionCommand("nulljpanelrenderer");
        m_topLevelMenu[0].add(menuItem);

        menuItem = new JRadioButtonMenuItem("Null Canvas Renderer");
        menuItem.addActionListener(this);
        menuItem.setActionCommand("nullcanvasrenderer");
        m_topLevelMenu[0].add(menuItem);
        
        m_topLevelMenu[0].add(menuItem);
    }

    @Override
    public JMenuItem[] getMenuItem(Object source)
    {
        m_imageWindow = findImageWindow(source);
        if (m_topLevelMenu[0] == null)
            createMenu();
        return m_topLevelMenu;
    }
}
