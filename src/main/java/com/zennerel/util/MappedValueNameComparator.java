/*
 * Sorts mapped values by display name, ignoring case.
 */
package com.zennerel.util;

import java.util.Comparator;

/**
 * Orders mapped values by name, ignoring case.
 */
public class MappedValueNameComparator implements Comparator<MappedValue> {

    @Override
    public int compare(final MappedValue theFirst, final MappedValue theSecond) {
        // A null name sorts as the empty string, ahead of any non-empty name.
        String aFirst = (theFirst.getName() == null) ? "" : theFirst.getName();
        String aSecond = (theSecond.getName() == null) ? "" : theSecond.getName();
        return aFirst.compareToIgnoreCase(aSecond);
    }
}
