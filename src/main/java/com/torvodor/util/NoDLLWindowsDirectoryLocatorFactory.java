package com.torvodor.util;

/**
 * Implementation of OSDirectoryLocator factory
 */
public class NoDLLWindowsDirectoryLocatorFactory extends OSDirectoryLocatorFactory
{
    /**
     * Get the OSDirectoryLocator.
     * 
     * @return the OSDirectoryLocator.
     */
    public OSDirectoryLocator getOSDirectoryLocator()
    {
        // Each call returns a new instance. All instances share the values cached by the static
        // initializer.
        return new NoDLLWindowsDirectoryLocator();
    }
}
