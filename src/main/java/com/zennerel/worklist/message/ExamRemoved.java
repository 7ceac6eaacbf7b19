package com.zennerel.worklist.message;

/**
 * An exam left a worklist instance.
 */
public class ExamRemoved extends WorklistNotification {

    private String examKey;

    public ExamRemoved() {
    }

    public String getExamKey() {
        return examKey;
    }
}
