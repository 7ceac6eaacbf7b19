/*
 * Pairs a worklist ID with the IDs of its associated groups; the ID can be set but has no getter
 * here.
 */
package com.zennerel.worklist.definition;

import java.util.List;

/**
 * The groups a worklist is associated with.
 */
public class WorklistGroups {

    private int id;

    private List<Integer> groups;

    public WorklistGroups() {
    }

    public void setId(final int theId) {
        id = theId;
    }

    public List<Integer> getGroups() {
        return groups;
    }

    public void setGroups(final List<Integer> theGroups) {
        groups = theGroups;
    }
}
