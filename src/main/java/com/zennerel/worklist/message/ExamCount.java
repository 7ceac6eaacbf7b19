package com.zennerel.worklist.message;

/**
 * The number of exams of a worklist instance.
 */
public class ExamCount extends WorklistNotification {

    private int worklistExamCount;

    public ExamCount() {
    }

    public int getWorklistExamCount() {
        return worklistExamCount;
    }
}
