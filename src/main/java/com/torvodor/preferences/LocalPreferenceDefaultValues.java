package com.torvodor.preferences;

/**
 * These are defaults for the same-named keys in LocalPreferenceKey, minus _DEFAULT, in the units
 * their comments give. The quota is 32*1024 = 32768 MB and the cleanup frequency is 30*60 = 1800
 * seconds.
 */
public class LocalPreferenceDefaultValues
{

    /**
     * This preference controls whether or not worklist auto-cache is enabled
     */
    public static final boolean WL_AUTOCACHING_ENABLED_DEFAULT = true;

    /**
     * This preference is the disk quota (in MB) for the worklist auto-cache
     */
    public static final int WL_AUTOCACHING_DISKQUOTA_DEFAULT = 32*1024;

    /**
     * This preference is the frequency (in seconds) that the cache-cleanup thread is started
     */
    public static final int WL_AUTOCACHING_CLEANUP_FREQUENCY_DEFAULT = 30*60;

    /**
     * This preference is the maximum age (in minutes) that a study will stay in the cache, even if the disk quota has not been reached
     */
    public static final int WL_AUTOCACHING_MAXIMUM_AGE_DEFAULT = 0;

    /**
     * This preference is the number of download threads for worklist auto-cache
     */
    public static final int WL_AUTOCACHING_DOWNLOAD_THREADS_DEFAULT = 4;

    /**
     * This preference is the number of decompression threads for worklist auto-cache
     */
    public static final int WL_AUTOCACHING_DECOMPRESSION_THREADS_DEFAULT = 4;

}
