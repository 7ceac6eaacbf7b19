package com.zennerel.worklist.definition;

import com.zennerel.util.MappedValue;

/**
 * A status dimension defined in the worklist dictionary.
 */
public class StatusDimension extends MappedValue {

    private int dimId;

    private boolean displayInUI;

    private boolean canBeFiltered;

    private boolean canTriggerAutocaching;

    public int getDimId() {
        return dimId;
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
        return (Integer) super.getId();
    }
}
