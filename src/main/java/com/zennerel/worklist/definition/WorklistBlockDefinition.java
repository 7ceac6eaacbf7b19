/*
 * Describes one worklist block as mutable data: its id and names, the filter set over its exams,
 * how many exams it shows and in which view, whether priors and the block itself are shown, the
 * statuses it hides, and who last changed it and when. Each property has a setter, but the update
 * time has no getter, so it can be written but not read back through this class.
 */
package com.zennerel.worklist.definition;

import com.zennerel.worklist.filter.FilterSet;

/**
 * A worklist block: a named filter over the exams, with how it is shown.
 */
public class WorklistBlockDefinition {

    private int blockID;

    private String name;

    private String displayName;

    private String description;

    /**
     * Null until set; ViewType offers Worklist and PatientList.
     */
    private ViewType defaultView;

    /**
     * Defaults to 0 and is stored as given; no bounds are checked here.
     */
    private int maxExams;

    private boolean showPriors;

    private boolean hideBlock;

    private FilterSet filters;

    /**
     * Together with hideStatusesExclude this holds a status list and a flag, both stored as given;
     * the class doesn't apply them itself.
     */
    private String[] hideStatuses;

    private boolean hideStatusesExclude;

    private String updateUser;

    private long updateTime;

    public WorklistBlockDefinition() {
    }

    public int getBlockID() {
        return blockID;
    }

    public void setBlockID(final int theBlockID) {
        blockID = theBlockID;
    }

    public String getName() {
        return name;
    }

    public void setName(final String theName) {
        name = theName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(final String theDisplayName) {
        displayName = theDisplayName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(final String theDescription) {
        description = theDescription;
    }

    public ViewType getDefaultView() {
        return defaultView;
    }

    public void setDefaultView(final ViewType theDefaultView) {
        defaultView = theDefaultView;
    }

    public int getMaxExams() {
        return maxExams;
    }

    public void setMaxExams(final int theMaxExams) {
        maxExams = theMaxExams;
    }

    public boolean isShowPriors() {
        return showPriors;
    }

    public void setShowPriors(final boolean theShowPriors) {
        showPriors = theShowPriors;
    }

    public boolean isHideBlock() {
        return hideBlock;
    }

    public void setHideBlock(final boolean theHideBlock) {
        hideBlock = theHideBlock;
    }

    public FilterSet getFilters() {
        return filters;
    }

    /**
     * Keeps the caller's filter set itself, so later changes to it show in this block.
     */
    public void setFilters(final FilterSet theFilters) {
        filters = theFilters;
    }

    public String[] getHideStatuses() {
        return hideStatuses;
    }

    /**
     * Stores the array itself, not a copy.
     */
    public void setHideStatuses(final String[] theHideStatuses) {
        hideStatuses = theHideStatuses;
    }

    public boolean isHideStatusesExclude() {
        return hideStatusesExclude;
    }

    public void setHideStatusesExclude(final boolean theHideStatusesExclude) {
        hideStatusesExclude = theHideStatusesExclude;
    }

    public String getUpdateUser() {
        return updateUser;
    }

    public void setUpdateUser(final String theUpdateUser) {
        updateUser = theUpdateUser;
    }

    public void setUpdateTime(final long theUpdateTime) {
        updateTime = theUpdateTime;
    }

    /**
     * How the exams of a block are shown by default.
     */
    public enum ViewType {
        Worklist, PatientList
    }
}
