/*
 * Places one block in a worklist by its block id, with its caching priority and whether it is the
 * main, hidden or guarded block; every value is plain and settable.
 */
package com.zennerel.worklist.definition;

/**
 * The place of a worklist block in a worklist.
 */
public class WorklistBlockLink {

    /**
     * Refers to a block by number only; nothing here checks that such a block exists.
     */
    private int blockID;

    private int cachingPriority;

    /**
     * Each flag defaults to false and is set independently, so no rule here stops several links
     * from being main.
     */
    private boolean mainBlock;

    private boolean hideBlock;

    private boolean guardedBlock;

    public WorklistBlockLink() {
    }

    public int getBlockID() {
        return blockID;
    }

    public void setBlockID(final int theBlockID) {
        blockID = theBlockID;
    }

    public int getCachingPriority() {
        return cachingPriority;
    }

    public void setCachingPriority(final int theCachingPriority) {
        cachingPriority = theCachingPriority;
    }

    public boolean isMainBlock() {
        return mainBlock;
    }

    public void setMainBlock(final boolean theMainBlock) {
        mainBlock = theMainBlock;
    }

    public boolean isHideBlock() {
        return hideBlock;
    }

    public void setHideBlock(final boolean theHideBlock) {
        hideBlock = theHideBlock;
    }

    public boolean isGuardedBlock() {
        return guardedBlock;
    }

    public void setGuardedBlock(final boolean theGuardedBlock) {
        guardedBlock = theGuardedBlock;
    }
}
