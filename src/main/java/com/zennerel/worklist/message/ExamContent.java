package com.zennerel.worklist.message;

import com.torvodor.worklist.data.Exam;

/**
 * The exams of a worklist instance, with their count and whether more exams matched than were sent.
 */
public class ExamContent extends WorklistNotification {

    private Exam[] exams;

    private int worklistExamCount;

    private boolean overLimit;

    public ExamContent() {
    }

    public Exam[] getExams() {
        return exams;
    }

    public int getWorklistExamCount() {
        return worklistExamCount;
    }

    public boolean isOverLimit() {
        return overLimit;
    }
}
