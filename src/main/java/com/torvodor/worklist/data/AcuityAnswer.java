package com.torvodor.worklist.data;

/**
 * An answer to an acuity question of an exam: the question, its weighting factor and the answer (numbers as text).
 */
public class AcuityAnswer {

    private String name;

    private String factor;

    private String answer;

    public AcuityAnswer() {
    }

    public String getName() {
        return name;
    }

    public String getFactor() {
        return factor;
    }

    public String getAnswer() {
        return answer;
    }

    @Override
    public String toString() {
        return name + ": " + answer + " x " + factor;
    }
}
