package com.torvodor.viewer.util;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The JVM memory usage that the low-memory warning checks and shows: a viewer that has just
 * started, with a heap far below its maximum, is not low on memory.
 */
public class MemoryWatcherTest
{
    @BeforeClass
    public static void setThresholdsWithoutServer()
    {
        System.setProperty("com.torvodor.viewer.util.collection_threshold_percentage", "80");
        System.setProperty("com.torvodor.viewer.util.usage_threshold_percentage", "85");
        System.setProperty("com.torvodor.viewer.util.memory_warning_interval", "300");
    }

    @Test
    public void usageIsTheUsedShareOfTheMaximumHeap()
    {
        Runtime aRuntime = Runtime.getRuntime();
        double anExpected = 100.0 * (aRuntime.totalMemory() - aRuntime.freeMemory()) / aRuntime.maxMemory();
        assertEquals(Math.max(1, anExpected), MemoryWatcher.getInstance().getUsageInPercentage(), 10);
    }
}
