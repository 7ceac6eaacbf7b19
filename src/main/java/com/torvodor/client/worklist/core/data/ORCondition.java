/*
 * Holds an OR of ANDCondition objects as a mutable list that starts empty.
 */
package com.torvodor.client.worklist.core.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a list of AND Condition.
 */
public class ORCondition {

    private List<ANDCondition> andConditions = new ArrayList<ANDCondition>();

    public List<ANDCondition> getAndConditions() {
        return andConditions;
    }

    public void setAndConditions(List<ANDCondition> andConditions) {
        // Replaces the held list outright, so later addANDCondition calls append to the list
        // passed in here.
        this.andConditions = andConditions;
    }

    public void addANDCondition(ANDCondition andCondition) {
        andConditions.add(andCondition);
    }
}
