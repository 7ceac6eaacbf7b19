/*
 * Holds one dimension's status filter: the dimension ID, whether the listed statuses are included
 * or excluded, and the status items.
 */
package com.zennerel.worklist.filter;

/**
 * The statuses of one status dimension that a filter includes (or excludes).
 */
public class StatusFilter {

    private int dimensionID;

    private boolean include;

    /**
     * May be null; FilterSet.toString then writes only the dimension ID, its = or != sign and a
     * space.
     */
    private StatusFilterItem[] statuses;

    public StatusFilter() {
    }

    public int getDimensionID() {
        return dimensionID;
    }

    public void setDimensionID(final int theDimensionID) {
        dimensionID = theDimensionID;
    }

    public boolean isInclude() {
        return include;
    }

    public void setInclude(final boolean theInclude) {
        include = theInclude;
    }

    public StatusFilterItem[] getStatuses() {
        return statuses;
    }

    public void setStatuses(final StatusFilterItem[] theStatuses) {
        statuses = theStatuses;
    }
}
