package com.torvodor.util;

/**
 * This interface represents the type of all disk caching tasks.
 */
public interface DiskCachingTaskType
{
}
