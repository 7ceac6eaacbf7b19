/*
 * Exposes a dictionary dimension as a mapped value whose id is read as an integer, with flags for
 * display, filtering and autocaching.
 */
package com.zennerel.worklist.definition;

import com.zennerel.util.MappedValue;

/**
 * A status dimension defined in the worklist dictionary.
 */
public class StatusDimension extends MappedValue {

    private boolean displayInUI;

    private boolean canBeFiltered;

    private boolean canTriggerAutocaching;

    /** @return the id of the dimension, as a number. */
    public int getDimId() {
        Integer anId = getId();
        return (anId == null) ? 0 : anId;
    }

    public boolean isDisplayInUI() {
        return displayInUI;
    }

    public boolean isCanBeFiltered() {
        return canBeFiltered;
    }

    public boolean isCanTriggerAutocaching() {
        return canTriggerAutocaching;
    }

    public StatusDimension() {
        super(null, null);
    }

    @Override
    public Integer getId() {
        Object anId = super.getId();
        // A Number id is narrowed to int, so Long 7 gives 7; an id of another type, such as the
        // string "7", gives null, and getDimId then gives 0. equals and hashCode still use the
        // stored id.
        return (anId instanceof Number) ? Integer.valueOf(((Number) anId).intValue()) : null;
    }
}
