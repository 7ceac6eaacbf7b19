package com.zennerel.worklist.filter;

/**
 * A status, with its parameters, that a status filter accepts.
 */
public class StatusFilterItem {

    private String id;

    private String[] params;

    public StatusFilterItem() {
    }

    public String getId() {
        return id;
    }

    public void setId(final String theId) {
        id = theId;
    }

    public String[] getParams() {
        return params;
    }

    public void setParams(final String[] theParams) {
        params = theParams;
    }
}
