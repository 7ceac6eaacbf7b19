package com.torvodor.util;

/**
 * The operating system's directories for application settings and documents, as an
 * OSDirectoryLocatorFactory provides them.
 */
public interface OSDirectoryLocator
{
    /**
     * @return the directory for the user's roaming settings.
     */
    String getUserSpecificRoamingSettingsPath();

    /**
     * @return the directory for the user's local settings.
     */
    String getUserSpecificLocalSettingsPath();

    /**
     * @return the directory for the user's local settings that need no elevated rights, or null.
     */
    String getUserSpecificLocalLowSettingsPath();

    /**
     * @return the directory for documents shared by all users.
     */
    String getSharedLocalDocumentPath();

    /**
     * @return whether the operating system is 64 bit.
     */
    boolean is64BitOS();
}
