/*
 * Describes one worklist as a bean. Every field has a setter and a getter except updateTime, which
 * can only be set. The blocks, display columns, action names, caching options and status-change
 * action are held as references and returned as they are, so a caller that changes a returned
 * array also changes the definition.
 */
package com.zennerel.worklist.definition;

/**
 * A worklist: its blocks, columns, actions and options.
 */
public class WorklistDefinition {

    private int id;

    private String name;

    /**
     * One of Worklist, Folder or Search; SubscribeRequest writes the same enum into each worklist
     * instance ID it builds.
     */
    private Type worklistType;

    private boolean enabled;

    private boolean forceCount;

    private boolean consolidatedView;

    private WorklistBlockLink[] blocks;

    private DisplayColumn[] columns;

    /**
     * Action names held as plain strings, unlike the ActionItem objects a WorklistButton holds.
     */
    private String[] actions;

    private String doubleClickAction;

    private CachingOptions cachingOptions;

    private StatusChangeAction statusChangeAction;

    /**
     * An int id, like StatusFilter's dimension ID; WorklistDictionary turns such ids into names by
     * comparing their decimal strings.
     */
    private int primaryDimensionID;

    private String baseColor;

    private String ownColor;

    private String updateUser;

    /**
     * Written only through setUpdateTime; no getter here reads it back.
     */
    private long updateTime;

    public WorklistDefinition() {
    }

    public int getId() {
        return id;
    }

    public void setId(final int theId) {
        id = theId;
    }

    public String getName() {
        return name;
    }

    public void setName(final String theName) {
        name = theName;
    }

    public Type getWorklistType() {
        return worklistType;
    }

    public void setWorklistType(final Type theWorklistType) {
        worklistType = theWorklistType;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(final boolean theEnabled) {
        enabled = theEnabled;
    }

    public boolean isForceCount() {
        return forceCount;
    }

    public void setForceCount(final boolean theForceCount) {
        forceCount = theForceCount;
    }

    public boolean isConsolidatedView() {
        return consolidatedView;
    }

    public void setConsolidatedView(final boolean theConsolidatedView) {
        consolidatedView = theConsolidatedView;
    }

    public WorklistBlockLink[] getBlocks() {
        return blocks;
    }

    /**
     * Stores the caller's array itself, so later changes to that array show through getBlocks.
     */
    public void setBlocks(final WorklistBlockLink[] theBlocks) {
        blocks = theBlocks;
    }

    public DisplayColumn[] getColumns() {
        return columns;
    }

    public void setColumns(final DisplayColumn[] theColumns) {
        columns = theColumns;
    }

    public String[] getActions() {
        return actions;
    }

    public void setActions(final String[] theActions) {
        actions = theActions;
    }

    public String getDoubleClickAction() {
        return doubleClickAction;
    }

    public void setDoubleClickAction(final String theDoubleClickAction) {
        doubleClickAction = theDoubleClickAction;
    }

    public CachingOptions getCachingOptions() {
        return cachingOptions;
    }

    public void setCachingOptions(final CachingOptions theCachingOptions) {
        cachingOptions = theCachingOptions;
    }

    public StatusChangeAction getStatusChangeAction() {
        return statusChangeAction;
    }

    public void setStatusChangeAction(final StatusChangeAction theStatusChangeAction) {
        statusChangeAction = theStatusChangeAction;
    }

    public int getPrimaryDimensionID() {
        return primaryDimensionID;
    }

    public void setPrimaryDimensionID(final int thePrimaryDimensionID) {
        primaryDimensionID = thePrimaryDimensionID;
    }

    public String getBaseColor() {
        return baseColor;
    }

    public void setBaseColor(final String theBaseColor) {
        baseColor = theBaseColor;
    }

    public String getOwnColor() {
        return ownColor;
    }

    public void setOwnColor(final String theOwnColor) {
        ownColor = theOwnColor;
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
     * The kinds of worklists.
     */
    public enum Type {
        /**
         * String concatenation puts the constant names, such as Worklist, into SubscribeRequest's
         * worklist instance ID, so renaming a constant changes those IDs.
         */
        Worklist, Folder, Search
    }
}
