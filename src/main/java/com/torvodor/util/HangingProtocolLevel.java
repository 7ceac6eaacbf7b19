package com.torvodor.util;

/**
 * The level of a hanging protocol: published to all users, or private to its user.
 */
public enum HangingProtocolLevel
{
    GLOBAL(0), USER(1);

    private final int itsLevel;

    private HangingProtocolLevel(int theLevel)
    {
        itsLevel = theLevel;
    }

    /**
     * @return the level's number as the server stores it.
     */
    public int getLevel()
    {
        return itsLevel;
    }
}
