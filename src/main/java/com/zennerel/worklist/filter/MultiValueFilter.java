package com.zennerel.worklist.filter;

/**
 * A filter on a field that matches any of several values (or none of them).
 */
public class MultiValueFilter {

    private String[] values;

    private boolean include;

    public MultiValueFilter() {
    }

    public String[] getValues() {
        return values;
    }

    public void setValues(final String[] theValues) {
        values = theValues;
    }

    public boolean isInclude() {
        return include;
    }

    public void setInclude(final boolean theInclude) {
        include = theInclude;
    }
}
