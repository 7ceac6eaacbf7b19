package com.torvodor.viewer.util;

import com.torvodor.client.config.SystemInformation;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.ServerConfiguration;
import com.torvodor.util.StringUtils;

import org.apache.log4j.Logger;

/**
 * Utility class that knows how much memory to use for the image cache and
 * header cache
 */
public class MemoryUtils {
    // ===========================================================================
    // VARIABLES
    // ===========================================================================
    /** Static Logger */
    private final static Logger logger = Logger.getLogger(MemoryUtils.class);

    // ===========================================================================
    // CONSTANTS
    // ===========================================================================

    public static final long BYTES_PER_MB = 1048576;
    /**
     * This is a long, so the 2 * BYTES_PER_GB threshold in the static block is computed without
     * int overflow.
     */
    public static final long BYTES_PER_GB = 1073741824;

    // Local "Small" Image Cache Properties
    private final static String LOCAL_SMALL_MODEL_IMAGE_CACHE_RELATIVE_OLD = "com.torvodor.study.model.ImageFrameCache.MaxMemPercentSmall";
    private final static String LOCAL_SMALL_MODEL_IMAGE_CACHE_RELATIVE = "com.torvodor.viewer.util.MemoryUtils.ImageCacheSizeInPercentSmall";
    private final static String LOCAL_SMALL_MODEL_IMAGE_CACHE_ABSOLUTE = "com.torvodor.viewer.util.MemoryUtils.ImageCacheSizeInMbSmall";

    // Local "Large" Image Cache Properties
    private final static String LOCAL_LARGE_MODEL_IMAGE_CACHE_RELATIVE_OLD = "com.torvodor.study.model.ImageFrameCache.MaxMemPercentLarge";
    private final static String LOCAL_LARGE_MODEL_IMAGE_CACHE_RELATIVE = "com.torvodor.viewer.util.MemoryUtils.ImageCacheSizeInPercentLarge";
    private final static String LOCAL_LARGE_MODEL_IMAGE_CACHE_ABSOLUTE = "com.torvodor.viewer.util.MemoryUtils.ImageCacheSizeInMbLarge";

    // Server "Small" Image Cache Properties
    private final static String SERVER_SMALL_MODEL_IMAGE_CACHE_RELATIVE = "Viewer.SmallMemoryModel.ImageCacheSizeInPercent";
    private final static String SERVER_SMALL_MODEL_IMAGE_CACHE_ABSOLUTE = "Viewer.SmallMemoryModel.ImageCacheSizeInMb";

    // Server "Large" Image Cache Properties
    private final static String SERVER_LARGE_MODEL_IMAGE_CACHE_RELATIVE = "Viewer.LargeMemoryModel.ImageCacheSizeInPercent";
    private final static String SERVER_LARGE_MODEL_IMAGE_CACHE_ABSOLUTE = "Viewer.LargeMemoryModel.ImageCacheSizeInMb";

    // Local "Small" Header Cache Properties
    private final static String LOCAL_SMALL_MODEL_HEADER_CACHE_RELATIVE = "com.torvodor.viewer.util.MemoryUtils.HeaderCacheSizeInPercentSmall";
    private final static String LOCAL_SMALL_MODEL_HEADER_CACHE_ABSOLUTE = "com.torvodor.viewer.util.MemoryUtils.HeaderCacheSizeInMbSmall";

    // Local "Large" Header Cache Properties
    private final static String LOCAL_LARGE_MODEL_HEADER_CACHE_RELATIVE = "com.torvodor.viewer.util.MemoryUtils.HeaderCacheSizeInPercentLarge";
    private final static String LOCAL_LARGE_MODEL_HEADER_CACHE_ABSOLUTE = "com.torvodor.viewer.util.MemoryUtils.HeaderCacheSizeInMbLarge";

    // Server "Small" Header Cache Properties
    private final static String SERVER_SMALL_MODEL_HEADER_CACHE_RELATIVE = "Viewer.SmallMemoryModel.HeaderCacheSizeInPercent";
    private final static String SERVER_SMALL_MODEL_HEADER_CACHE_ABSOLUTE = "Viewer.SmallMemoryModel.HeaderCacheSizeInMb";

    // Server "Large" Header Cache Properties
    private final static String SERVER_LARGE_MODEL_HEADER_CACHE_RELATIVE = "Viewer.LargeMemoryModel.HeaderCacheSizeInPercent";
    private final static String SERVER_LARGE_MODEL_HEADER_CACHE_ABSOLUTE = "Viewer.LargeMemoryModel.HeaderCacheSizeInMb";

    // ===========================================================================
    // MEMBERS
    // ===========================================================================

    /** The suggested "best practice" image cache size (bytes) */
    private static long suggestedImageCacheSize = 0;
    /** The suggested "best practice" header cache size (bytes) */
    private static long suggestedHeaderCacheSize = 0;

    /** Static flag indicating whether to use safeguards or not */
    private static boolean safeGuardsInPlace = true;

    // ===========================================================================
    // INITIALIZATION
    // ===========================================================================

    /** Initialize the size of the caches being used */
    static {
        long virtualMemory         = SystemInformation.getAvailableVirtualMemory();
        long physicalMemory        = SystemInformation.getAvailablePhysicalMemory();
        // The smaller of the two figures is the basis for both the model choice and all percentage
        // calculations.
        long availableMemory       = Math.min(physicalMemory, virtualMemory); 

        if (logger.isInfoEnabled()) {
            logger.info("Available Physical Memory Size = "  + (physicalMemory / (BYTES_PER_MB)) + " MB");
            logger.info("Available Virtual Memory Size = "   + (virtualMemory / (BYTES_PER_MB)) + " MB");
            logger.info("Using Memory Size = "               + (availableMemory / (BYTES_PER_MB)) + " MB");
        }

        // The flag must be set before the getSuggestedSize calls below, which read it. It defaults
        // to "true" when the server does not define the property.
        safeGuardsInPlace = StringUtils.stringToBoolean(
                PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("Viewer.UseCacheSizingSafeguards", "true"));

        // If we have physical memory less than 2 GB or if we have virtual memory less than 2 GB
        if (availableMemory < (2 * BYTES_PER_GB) ) {

            // The arguments are min %, max %, default % and absolute floor in MB. For the small
            // model, the image cache is kept to 10–80% of memory, defaults to 40% and is never
            // below 25 MB.
            suggestedImageCacheSize = getSuggestedSize("image", 10, 80, 40, 25, availableMemory,
                    LOCAL_SMALL_MODEL_IMAGE_CACHE_RELATIVE, LOCAL_SMALL_MODEL_IMAGE_CACHE_RELATIVE_OLD, LOCAL_SMALL_MODEL_IMAGE_CACHE_ABSOLUTE,
                    SERVER_SMALL_MODEL_IMAGE_CACHE_RELATIVE, SERVER_SMALL_MODEL_IMAGE_CACHE_ABSOLUTE);

            // Header settings have no old property name, so the null skips that step.
            suggestedHeaderCacheSize = getSuggestedSize("header", 5, 40, 10, 5, availableMemory,
                    LOCAL_SMALL_MODEL_HEADER_CACHE_RELATIVE, null, LOCAL_SMALL_MODEL_HEADER_CACHE_ABSOLUTE,
                    SERVER_SMALL_MODEL_HEADER_CACHE_RELATIVE, SERVER_SMALL_MODEL_HEADER_CACHE_ABSOLUTE);

        } else {
            // For 2 GB and above, the image cache is kept to 10–60% of memory and defaults to 50%.
            suggestedImageCacheSize = getSuggestedSize("image", 10, 60, 50, 25, availableMemory,
                    LOCAL_LARGE_MODEL_IMAGE_CACHE_RELATIVE, LOCAL_LARGE_MODEL_IMAGE_CACHE_RELATIVE_OLD, LOCAL_LARGE_MODEL_IMAGE_CACHE_ABSOLUTE,
                    SERVER_LARGE_MODEL_IMAGE_CACHE_RELATIVE, SERVER_LARGE_MODEL_IMAGE_CACHE_ABSOLUTE);

            // For 2 GB and above, the header cache defaults to 5%, which is also its lower bound.
            suggestedHeaderCacheSize = getSuggestedSize("header", 5, 30, 5, 5, availableMemory,
                    LOCAL_LARGE_MODEL_HEADER_CACHE_RELATIVE, null, LOCAL_LARGE_MODEL_HEADER_CACHE_ABSOLUTE,
                    SERVER_LARGE_MODEL_HEADER_CACHE_RELATIVE, SERVER_LARGE_MODEL_HEADER_CACHE_ABSOLUTE);
        }
    }

    /** Hide the constructor */
    private MemoryUtils()
    {
    }

    // ===========================================================================
    // OTHER METHODS
    // ===========================================================================

    /**
     * Gets the suggested size of the cache (in bytes). Tries getting the value from local
     * properties first. Order of tries is:
     * 1. Local "New" relative cache size
     * 2. Local "Old" relative cache size (deprecated)
     * 3. Local absolute cache size
     * 4. Server relative cache size
     * 5. Server absolute cache size
     * 6. Just use our predetermined (hard-coded) relative cache size
     * @param cacheType the type of cache (used for logging)
     * @param minPercent (a) If the calculated (suggested size) is less than this percentage of the available memory, it is adjusted
     * @param maxPercent (b) If the calculated (suggested size) is greater than this percentage of the available memory, it is adjusted
     * @param defPercent (c) The percentage to use if it is not set in the preferences
     * @param absMinimum (d) If the calculated (suggested) size is less than this absolute number of megabytes, it is adjusted
     * @param availableMemory the available memory (like physical memory or virtual memory)
     * @param localRelative the name of the local new relative setting
     * @param localRelativeOld the name of the local old relative setting
     * @param localAbsolute the name of the local absolute setting
     * @param serverRelative the name of the server relative setting
     * @param serverAbsolute the name of the server absolute setting
     * @return the suggested size of the specified cache (in bytes)
     */
    private static long getSuggestedSize(String cacheType, int minPercent, int maxPercent, int defPercent, int absMinimum, long availableMemory,
            String localRelative, String localRelativeOld, String localAbsolute, String serverRelative, String serverAbsolute) {

        // Each step below runs only while suggestedSize is still 0, so the first source that
        // yields a positive size wins. Zero, negative or unparsable values fall through to the
        // next source.
        long suggestedSize = 0;
        String propertyUsed = null;
        int propertyValue = 0;

        // 1. Local "New" relative cache size
        if (suggestedSize == 0) {
            propertyValue = getLocalProperty(localRelative);
            if (propertyValue > 0) {
                propertyUsed = localRelative;
                // Multiplying before dividing keeps precision. With 4 GB available and 40, the
                // result is 4294967296 * 40 / 100 = 1717986918 bytes.
                suggestedSize = availableMemory * propertyValue / 100;
            }
        }

        // 2. Local "Old" relative cache size (deprecated)
        if (suggestedSize == 0 && localRelativeOld != null) {
            propertyValue = getLocalProperty(localRelativeOld);
            if (propertyValue > 0) {
                propertyUsed = localRelativeOld;
                suggestedSize = availableMemory * propertyValue / 100;
            }
        }

        // 3. Local absolute cache size
        if (suggestedSize == 0) {
            propertyValue = getLocalProperty(localAbsolute);
            if (propertyValue > 0) {
                propertyUsed = localAbsolute;
                // The int value is widened to long by the long constant, so large megabyte counts
                // do not overflow. For example, 512 gives 536870912 bytes.
                suggestedSize = propertyValue * BYTES_PER_MB;
            }
        }

        // 4. Server relative cache size
        if (suggestedSize == 0) {
            propertyValue = getServerProperty(serverRelative);
            if (propertyValue > 0) {
                propertyUsed = serverRelative;
                suggestedSize = availableMemory * propertyValue / 100;
            }
        }

        // 5. Server absolute cache size
        if (suggestedSize == 0) {
            propertyValue = getServerProperty(serverAbsolute);
            if (propertyValue > 0) {
                propertyUsed = serverAbsolute;
                suggestedSize = propertyValue * BYTES_PER_MB;
            }
        }

        // 6. If no property was specified at all, just use our pre-determined (hard-coded) cache size
        if (propertyUsed != null) {
            if (logger.isInfoEnabled()) {
                logger.info("Using " + (isLocalProperty(propertyUsed) ? "local" : "server") + " property " + propertyUsed + " with a value of " + String.valueOf(propertyValue) + " " + (isRelativeProperty(propertyUsed) ? "%" : "MB") + ", resulting in a suggested " + cacheType + " cache size of " + String.valueOf(suggestedSize / BYTES_PER_MB) + " MB");
            }
        } else {
            // This is the fallback when no local or server setting is positive.
            suggestedSize = availableMemory * defPercent / 100;
            if (logger.isInfoEnabled()) {
                logger.info("Using default relative value of " + String.valueOf(defPercent) + " %, resulting in a suggested " + cacheType + " cache size of " + String.valueOf(suggestedSize / BYTES_PER_MB) + " MB");
            }
        }

        // Safeguards keep the size within the relative bounds (a, b) and at or above the
        // absolute minimum (d)
        if (safeGuardsInPlace) {
            // Requires availableMemory to be positive, because a zero divisor throws here. The
            // ratio is truncated to a whole percent, so 39.9% counts as 39 and a size just under
            // minPercent is raised.
            int ratio = (int) (suggestedSize * 100L  / availableMemory);
            if (ratio < minPercent) {
                // Raise the size to exactly minPercent of available memory.
                suggestedSize = availableMemory * minPercent / 100;
                if (logger.isInfoEnabled()) {
                    logger.info("The suggested " + cacheType + " cache size was smaller than " + String.valueOf(minPercent) + " % of available memory so it has been adjusted to " + String.valueOf(suggestedSize / BYTES_PER_MB) + " MB");
                }
            } else if (ratio > maxPercent) {
                // Lower the size to exactly maxPercent of available memory.
                suggestedSize = availableMemory * maxPercent / 100;
                if (logger.isInfoEnabled()) {
                    logger.info("The suggested " + cacheType + " cache size was larger than " + String.valueOf(maxPercent) + " % of available memory so it has been adjusted to " + String.valueOf(suggestedSize / BYTES_PER_MB) + " MB");
                }
            }

            // This floor is applied after the percent bounds and can push the size above
            // maxPercent. For example, a small-model header cache with 40 MB available gets the
            // 10% default of 4 MB, which is within 5–40%, and is then raised to 5 MB.
            if (suggestedSize < (absMinimum * BYTES_PER_MB) ) {
                suggestedSize = absMinimum * BYTES_PER_MB;
                if (logger.isInfoEnabled()) {
                    logger.info("The suggested " + cacheType + " cache size was smaller than " + String.valueOf(absMinimum) + " MB so it has been adjusted to " + String.valueOf(suggestedSize / BYTES_PER_MB) + " MB");
                }
            }
        }
        return suggestedSize;
    }

    /** Returns true if the specified property is a local property */
    private static boolean isLocalProperty(String name) {
        // Server property names never match, so this is false for them. Callers here use it only
        // to choose the log wording.
        return (name.equals(LOCAL_SMALL_MODEL_IMAGE_CACHE_RELATIVE_OLD)
                || name.equals(LOCAL_SMALL_MODEL_IMAGE_CACHE_RELATIVE)
                || name.equals(LOCAL_SMALL_MODEL_IMAGE_CACHE_ABSOLUTE)
                || name.equals(LOCAL_LARGE_MODEL_IMAGE_CACHE_RELATIVE_OLD)
                || name.equals(LOCAL_LARGE_MODEL_IMAGE_CACHE_RELATIVE)
                || name.equals(LOCAL_LARGE_MODEL_IMAGE_CACHE_ABSOLUTE)
                || name.equals(LOCAL_SMALL_MODEL_HEADER_CACHE_RELATIVE)
                || name.equals(LOCAL_SMALL_MODEL_HEADER_CACHE_ABSOLUTE)
                || name.equals(LOCAL_LARGE_MODEL_HEADER_CACHE_RELATIVE)
                || name.equals(LOCAL_LARGE_MODEL_HEADER_CACHE_ABSOLUTE)
                );
    }

    /** Returns true if the specified property is a relative property */
    private static boolean isRelativeProperty(String name) {
        // Absolute property names return false, which makes the log report the value in MB.
        return (name.equals(LOCAL_SMALL_MODEL_IMAGE_CACHE_RELATIVE_OLD)
                || name.equals(LOCAL_SMALL_MODEL_IMAGE_CACHE_RELATIVE)
                || name.equals(LOCAL_LARGE_MODEL_IMAGE_CACHE_RELATIVE_OLD)
                || name.equals(LOCAL_LARGE_MODEL_IMAGE_CACHE_RELATIVE)
                || name.equals(SERVER_SMALL_MODEL_IMAGE_CACHE_RELATIVE)
                || name.equals(SERVER_LARGE_MODEL_IMAGE_CACHE_RELATIVE)
                || name.equals(LOCAL_SMALL_MODEL_HEADER_CACHE_RELATIVE)
                || name.equals(LOCAL_LARGE_MODEL_HEADER_CACHE_RELATIVE)
                || name.equals(SERVER_SMALL_MODEL_HEADER_CACHE_RELATIVE)
                || name.equals(SERVER_LARGE_MODEL_HEADER_CACHE_RELATIVE)
                );
    }

    /** Returns the local property value or 0 if it cannot be found */
    private static int getLocalProperty(String name)
    {
        int result = 0;
        // A missing or empty system property yields 0, which callers treat as unset.
        String value = System.getProperty(name, null);
        if (!StringUtils.isNullOrEmpty(value)) {
            try {
                result = Integer.parseInt(value);
            } catch (Exception e) {
                // An unparsable value is logged and treated as unset. Negative integers are
                // returned as they are, and callers skip them by requiring a positive value.
                logger.warn("Local Property " + name + " has a value of [" + value + "] which is not a valid integer.");
                result = 0;
            }
        }
        return result;
    }

    /** Returns the server property value or 0 if it cannot be found */
    private static int getServerProperty(String name)
    {
        ServerConfiguration serverConfig = PreferenceManager.getInstance().getServerConfiguration();
        // A default of 0 marks the property as unset for the caller's positive-value check.
        return serverConfig.getTorvodorServerProperty(name, 0);
    }

    /** Return the suggested image cache size (in bytes) */
    public static long getSuggestedImageCacheSize() {
        // Both sizes are fixed once when the class loads. Later property changes are not seen.
        return suggestedImageCacheSize;
    }

    /** Return the suggested header cache size (in bytes) */
    public static long getSuggestedHeaderCacheSize() {
        return suggestedHeaderCacheSize;
    }

}
