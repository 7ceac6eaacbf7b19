package com.torvodor.util;

import java.security.SecureRandom;

/**
 * Random identifiers that are, with overwhelming likelihood, unique among the processes
 * that draw them.
 */
public class RandomizedUniqueID
{
    private static final SecureRandom itsRandom = new SecureRandom();

    private RandomizedUniqueID()
    {
    }

    /**
     * @return a random positive number.
     */
    public static long getID()
    {
        return itsRandom.nextLong() & Long.MAX_VALUE;
    }
}
