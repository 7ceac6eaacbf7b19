/*
 * Holds a worklist's limits on cached assigned and MG priors and the statuses listed for
 * precaching, as plain settable values.
 */
package com.zennerel.worklist.definition;

import com.zennerel.worklist.filter.StatusFilterItem;

/**
 * The caching options of a worklist.
 */
public class CachingOptions {

    /**
     * Both limits default to 0 and are stored as given, negatives included; no range is enforced.
     */
    private int maxAssignedPriorsCached;

    private int maxMGPriorsCached;

    private StatusFilterItem[] precacheStatuses;

    public CachingOptions() {
    }

    public int getMaxAssignedPriorsCached() {
        return maxAssignedPriorsCached;
    }

    public void setMaxAssignedPriorsCached(final int theMaxAssignedPriorsCached) {
        maxAssignedPriorsCached = theMaxAssignedPriorsCached;
    }

    public int getMaxMGPriorsCached() {
        return maxMGPriorsCached;
    }

    public void setMaxMGPriorsCached(final int theMaxMGPriorsCached) {
        maxMGPriorsCached = theMaxMGPriorsCached;
    }

    public StatusFilterItem[] getPrecacheStatuses() {
        return precacheStatuses;
    }

    /**
     * Stores the caller's array itself, so later edits to it change these options.
     */
    public void setPrecacheStatuses(final StatusFilterItem[] thePrecacheStatuses) {
        precacheStatuses = thePrecacheStatuses;
    }
}
