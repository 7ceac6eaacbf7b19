/*
 * Asks the subscription service for the exams of one worklist block. The full constructor stores
 * the client ID through the base class. It builds the worklist instance ID by joining six values
 * with colons: worklist ID, user ID, worklist type, exam limit, main-block flag and the filters'
 * toString. Block ID and name, worklist name and the two count flags are set later and stay out of
 * the ID. The no-argument constructor leaves the instance ID unset.
 */
package com.zennerel.worklist.message;

import com.zennerel.worklist.definition.WorklistDefinition;
import com.zennerel.worklist.filter.FilterSet;

/**
 * Subscribes the client to the exams of one worklist block. Requests made with the same worklist,
 * user, filters, exam limit, main-block flag and worklist type share one worklist instance ID.
 */
public class SubscribeRequest extends WorklistRequest {

    private int worklistID;

    private String userID;

    private FilterSet filters;

    private int maxExams;

    private boolean mainBlock;

    private WorklistDefinition.Type worklistType;

    private int blockID;

    private String blockName;

    private String worklistName;

    /**
     * Set only, with no getter here, and a separate field from forCount.
     */
    private boolean forceCount;

    private boolean forCount;

    public SubscribeRequest() {
    }

    public SubscribeRequest(final String theClientID, final int theWorklistID, final String theUserID,
            final FilterSet theFilters, final int theMaxExams, final boolean isMainBlock,
            final WorklistDefinition.Type theWorklistType) {
        setClientID(theClientID);
        worklistID = theWorklistID;
        userID = theUserID;
        filters = theFilters;
        maxExams = theMaxExams;
        mainBlock = isMainBlock;
        worklistType = theWorklistType;
        // Example: worklist 12, user "u1", type Worklist, 500 exams, main block, and filters that
        // write "PatientID=5;" give "12:u1:Worklist:500:true:PatientID=5;". Null filters are
        // written as "null".
        setWorklistInstanceID(theWorklistID + ":" + theUserID + ":" + theWorklistType + ":" + theMaxExams + ":"
                + isMainBlock + ":" + theFilters);
    }

    public int getWorklistID() {
        return worklistID;
    }

    public String getUserID() {
        return userID;
    }

    public FilterSet getFilters() {
        return filters;
    }

    public int getMaxExams() {
        return maxExams;
    }

    public WorklistDefinition.Type getWorklistType() {
        return worklistType;
    }

    /**
     * Does not rebuild the worklist instance ID, which keeps the type given to the constructor.
     */
    public void setWorklistType(final WorklistDefinition.Type theWorklistType) {
        worklistType = theWorklistType;
    }

    public int getBlockID() {
        return blockID;
    }

    public void setBlockID(final int theBlockID) {
        blockID = theBlockID;
    }

    public String getBlockName() {
        return blockName;
    }

    public void setBlockName(final String theBlockName) {
        blockName = theBlockName;
    }

    public String getWorklistName() {
        return worklistName;
    }

    public void setWorklistName(final String theWorklistName) {
        worklistName = theWorklistName;
    }

    public void setForceCount(final boolean isForceCount) {
        forceCount = isForceCount;
    }

    public boolean isForCount() {
        return forCount;
    }

    public void setForCount(final boolean isForCount) {
        forCount = isForCount;
    }
}
