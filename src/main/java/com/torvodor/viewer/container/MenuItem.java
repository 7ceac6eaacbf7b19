package com.torvodor.viewer.container;

/**
 * An entry of a {@link Menu}: either a viewer command code (or "SEPARATOR"), or a labelled
 * sub menu.
 */
public class MenuItem
{
    private final String itsName;
    private final Menu itsSubMenu;

    /**
     * @param theViewerCommand the code of the viewer command, or "SEPARATOR"
     */
    public MenuItem(String theViewerCommand)
    {
        this(theViewerCommand, null);
    }

    public MenuItem(String theName, Menu theSubMenu)
    {
        itsName = theName;
        itsSubMenu = theSubMenu;
    }

    public String getName()
    {
        return itsName;
    }

    public String getViewerCommand()
    {
        return itsName;
    }

    public Menu getSubMenu()
    {
        return itsSubMenu;
    }
}
