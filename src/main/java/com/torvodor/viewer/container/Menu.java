package com.torvodor.viewer.container;

/**
 * A right click menu of the viewer: its items in display order. {@link MenuSettings} builds one
 * per viewer context, and MenuCommandAdapter turns it into a popup menu.
 */
public class Menu
{
    private final MenuItem[] itsMenuItems;

    public Menu(MenuItem[] theMenuItems)
    {
        itsMenuItems = theMenuItems;
    }

    public MenuItem[] getMenuItems()
    {
        return itsMenuItems;
    }
}
