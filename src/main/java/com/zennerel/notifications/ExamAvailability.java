/*
 * Read-only holder for how much of a study is available: the study UID, queue and retrieval state
 * strings, an availability flag and three instance counts. With only a no-argument constructor and
 * getters, nothing in this class fills the fields, so unset strings read null and counts zero.
 */
package com.zennerel.notifications;

/**
 * How much of a study the server has available, and its retrieval state.
 */
public class ExamAvailability {

    private String studyInstanceUID;

    private String jobQueueStatus;

    private String torvodorState;

    /**
     * Kept as text, not a boolean, so the getter returns whatever string was supplied.
     */
    private String isAvailable;

    private int availableInstances;

    private int totalInstances;

    private int availableViewableInstances;

    public ExamAvailability() {
    }

    public String getStudyInstanceUID() {
        return studyInstanceUID;
    }

    public String getJobQueueStatus() {
        return jobQueueStatus;
    }

    public String getTorvodorState() {
        return torvodorState;
    }

    public String getIsAvailable() {
        return isAvailable;
    }

    public int getAvailableInstances() {
        return availableInstances;
    }

    public int getTotalInstances() {
        return totalInstances;
    }

    public int getAvailableViewableInstances() {
        return availableViewableInstances;
    }
}
