package com.zennerel.worklist.definition;

/**
 * The statuses a worklist allows a user to set, and the dimensions cleared on a change.
 */
public class StatusChangeAction {

    private String[] allowedStatuses;

    private int[] unsetDimensions;

    public StatusChangeAction() {
    }

    public String[] getAllowedStatuses() {
        return allowedStatuses;
    }

    public void setAllowedStatuses(final String[] theAllowedStatuses) {
        allowedStatuses = theAllowedStatuses;
    }

    public int[] getUnsetDimensions() {
        return unsetDimensions;
    }

    public void setUnsetDimensions(final int[] theUnsetDimensions) {
        unsetDimensions = theUnsetDimensions;
    }
}
