/*
 * Holds a block ID paired with an exam key; both are set only in the constructor and read through
 * getters, with no setters.
 */
package com.torvodor.client.worklist.display;

import com.torvodor.models.ExamKey;

public class NextPrevStudyWithBlock {

    private int itsBlockID;
    
    private ExamKey itsExamKey;
    
    public NextPrevStudyWithBlock(int theBlockID, ExamKey key) {
       itsBlockID = theBlockID;
       itsExamKey = key;       
    }
    public int getBlockID() {
        return itsBlockID;
    }
    
    public ExamKey getExamKey() {
        return itsExamKey;
    }
    
    /**
     * Renders only the exam key's text, leaving out the block ID; a null key makes this throw
     * NullPointerException.
     */
    public String toString() {
        return itsExamKey.toString();
    }
    
    
}
