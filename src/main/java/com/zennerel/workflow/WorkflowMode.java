/*
 * Lists the workflow modes a viewer can run in. Each mode carries four flags set at construction:
 * whether the exam is locked, whether its status is updated, whether memory availability is
 * checked and whether priors are queried. The static helpers answer mode questions by identity
 * comparison, so a null mode yields false from every one of them.
 */
package com.zennerel.workflow;

public enum WorkflowMode {

    /**
     * Argument order follows the constructor: lock, update status, check memory, query priors;
     * SECONDARYREVIEWING, for example, checks memory and queries priors but neither locks nor
     * updates status.
     */
    PRIMARYREADING(true, true, false, true),
    PRIMARYCDVIEWING(false, false, false, false),
    SECONDARYREADING(true, true, true, true),
    SECONDARYREVIEWING(false, false, true, true),
    QCVIEWING(true, true, false, true),
    JAILEDIMAGEVIEWING(false, false, false, false),
    OPENEDSTUDYMANAGING(false, false, true, false);

    /**
     * The flags can be changed through public setters, and since each constant is one shared
     * instance, a change is seen by every holder of that mode.
     */
    private boolean needLockExam;
    private boolean needUpdateStatus;
    private boolean needCheckMemoryAvailibility;
    private boolean needQueryPriors;

    /**
     * Assigns through the setters, so the constructor arguments are only the starting values.
     */
    WorkflowMode(boolean needLockExam, boolean needUpdateStatus, boolean needCheckMemoryAvailibility, boolean needQueryPriors)
    {
        setNeedLockExam(needLockExam);
        setNeedUpdateStatus(needUpdateStatus);
        setNeedCheckMemoryAvailibility(needCheckMemoryAvailibility);
        setNeedQueryPriors(needQueryPriors);
    }

    /**
     * @return the needLockExam
     */
    public boolean isNeedLockExam() {
        return needLockExam;
    }

    /**
     * @param needLockExam the needLockExam to set
     */
    public void setNeedLockExam(boolean needLockExam) {
        this.needLockExam = needLockExam;
    }

    /**
     * @return the needUpdateStatus
     */
    public boolean isNeedUpdateStatus() {
        return needUpdateStatus;
    }

    /**
     * @param needUpdateStatus the needUpdateStatus to set
     */
    public void setNeedUpdateStatus(boolean needUpdateStatus) {
        this.needUpdateStatus = needUpdateStatus;
    }

    /**
     * @return the needCheckMemoryAvailibility
     */
    public boolean isNeedCheckMemoryAvailibility() {
        return needCheckMemoryAvailibility;
    }

    /**
     * @param needCheckMemoryAvailibility the needCheckMemoryAvailibility to set
     */
    public void setNeedCheckMemoryAvailibility(boolean needCheckMemoryAvailibility) {
        this.needCheckMemoryAvailibility = needCheckMemoryAvailibility;
    }

    /**
     * @return the needQueryPriors
     */
    public boolean isNeedQueryPriors() {
        return needQueryPriors;
    }

    /**
     * @param needQueryPriors the needQueryPriors to set
     */
    public void setNeedQueryPriors(boolean needQueryPriors) {
        this.needQueryPriors = needQueryPriors;
    }
    
    public static boolean isInQCViewing(WorkflowMode workflowMode){
        return workflowMode == QCVIEWING;
    }

    public static boolean isInJailedViewing(WorkflowMode workflowMode){
        return workflowMode == JAILEDIMAGEVIEWING;
    }
    
    public static boolean isInPrimaryReading(WorkflowMode workflowMode){
        return workflowMode == PRIMARYREADING;
    }

    public static boolean isInSecondaryMode(WorkflowMode workflowMode){
        // Covers both secondary modes, unlike isInSecondaryReading, which matches only
        // SECONDARYREADING.
        return workflowMode == SECONDARYREADING || workflowMode == SECONDARYREVIEWING;
    }

    public static boolean isInSecondaryReading(WorkflowMode workflowMode){
        return workflowMode == SECONDARYREADING;
    }
    
    /**
     * Tells us if we are in CDViewing mode.
     * 
     * @param workflowMode the current workflow mode
     * @return true if we are in CDViewing caller mode
     */
    public static boolean isInCDViewing(WorkflowMode workflowMode)
    {
        return workflowMode == PRIMARYCDVIEWING;
    }
    
    public static boolean canHavePatientDashboard(WorkflowMode workflowMode){
        // Primary CD viewing, QC viewing, jailed viewing and opened-study managing are excluded.
        return (workflowMode == PRIMARYREADING) || (workflowMode == SECONDARYREADING)|| (workflowMode == SECONDARYREVIEWING);
    }

    public static boolean canLockPriors(WorkflowMode workflowMode)
    {
        // Unlike canHavePatientDashboard, this leaves out secondary reviewing.
        return ((workflowMode == PRIMARYREADING) || (workflowMode == SECONDARYREADING));
    }
}
