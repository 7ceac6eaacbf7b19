/*
 * Maps spine vertebrae between integer indices and text labels, and steps an index up or down the
 * spine. Indices 0 to 25 match the 26 entries of the label array, C1 through S1, and NONE (-1)
 * marks a result outside that range. COCCYX has an index but no label. The step methods and
 * lastVertebra follow the labeling mode and the L6 option, which decide where the walk ends and
 * whether L6 or L5 is passed over.
 */
package com.torvodor.viewer.synth.ui.common;

import com.torvodor.preferences.model.SpineLabelPreferences;

public class SpineLabelUtils {

    public static final int      NONE         = -1;         
    public static final int      C1           = 0;   
    public static final int      C2           = 1;
    public static final int      C3           = 2;
    public static final int      C4           = 3;
    public static final int      C5           = 4;
    public static final int      C6           = 5;
    public static final int      C7           = 6;
    public static final int      T1           = 7;
    public static final int      T2           = 8;
    public static final int      T3           = 9;
    public static final int      T4           = 10;
    public static final int      T5           = 11;
    public static final int      T6           = 12;
    public static final int      T7           = 13;
    public static final int      T8           = 14;
    public static final int      T9           = 15;
    public static final int      T10          = 16;
    public static final int      T11          = 17;
    public static final int      T12          = 18;
    public static final int      L1           = 19;
    public static final int      L2           = 20;
    public static final int      L3           = 21;
    public static final int      L4           = 22;
    public static final int      L5           = 23;
    public static final int      L6           = 24;
    public static final int      S1           = 25;
    public static final int      COCCYX       = 26;
	
	protected static final String[] m_vertebraeLabels = new String[]{
    	"C1", "C2", "C3", "C4",	"C5", "C6", "C7",
    	"T1", "T2", "T3", "T4", "T5", "T6", "T7", "T8", "T9", "T10", "T11", "T12", 
    	"L1", "L2", "L3", "L4", "L5",
    	"L6", "S1", 
    }; 
    
    
    /**
     * Return the array of vertebrae labels.
     * @return
     */
    public static String[] getVertebraLabels()
    {
    	// Returns the shared array itself, so a caller that writes into it changes the labels
    	// every other method here reads.
    	return m_vertebraeLabels;
    }
    
       
    /*
     * Returns the name of the vertebra or "NONE" if out of range
     * @arg theIndex the vertebra index
     */
    public static String getVertebraLabel(int theIndex) {
        // Both bounds are strict, so -1 and anything from 26 up, including COCCYX, give the text
        // "NONE".
        if (m_vertebraeLabels.length > theIndex && theIndex > NONE) {
            return m_vertebraeLabels[theIndex];
        }
        return "NONE";
    }

    /*
     * convert a vertabrae name (letter followed by number) to 
     * index for array of vertabrae names.
     * @param theName e.g. 'T9', 'L1'
     * @return e.g. 15,  19...
     */
    public static int string2Vertebra(String theName) {

        // A linear search that ignores case, so "t9" gives 15 and an unknown name gives NONE. A
        // null name throws NullPointerException at the first comparison.
        for (int i = 0; i < m_vertebraeLabels.length; i++) {
            if (theName.equalsIgnoreCase(m_vertebraeLabels[i])) {
                return i;
            }
        }
        return NONE;
    }
    
    /*
     * @return true if the index is in the range 0-25
     */
    public static boolean inVertebraRange(int theIndex) {
        // Both ends are inclusive: C1 (0) and S1 (25) pass, while NONE and COCCYX fail.
        return (C1 <= theIndex && theIndex <= S1);
    }
    
    /**
     * Without L6 and outside AUTOMATIC mode, the last label is L5. In AUTOMATIC mode, or whenever
     * L6 is used, it is S1.
     */
    public static boolean lastVertebra(SpineLabelPreferences.VertebraeLabel theLabel,SpineLabelPreferences.SpineLabelingMode theMode, boolean isUseL6)
    {
    	boolean last = false;
    	if(!isUseL6 && SpineLabelPreferences.SpineLabelingMode.AUTOMATIC != theMode)
    	{
    		last = SpineLabelPreferences.VertebraeLabel.L5 == theLabel;
    	}
    	else
    	{
    		last = SpineLabelPreferences.VertebraeLabel.S1 == theLabel;
    	}
    	
    	return last;
    }
    
    public static int incrementVertebraeIndex(int theIndex, SpineLabelPreferences.SpineLabelingMode theMode, boolean isUseL6)
    {
    	int next = SpineLabelUtils.NONE;
    	// AUTOMATIC mode stops at S1 whatever the L6 option, returning NONE for S1 and anything
    	// above it.
    	if (theMode == SpineLabelPreferences.SpineLabelingMode.AUTOMATIC &&
                theIndex >= SpineLabelUtils.S1)
        {
            return SpineLabelUtils.NONE;
        }
        else if (theMode == SpineLabelPreferences.SpineLabelingMode.MANUAL  && 
        		((!isUseL6 && theIndex >= SpineLabelUtils.L5)||
        		(isUseL6 && theIndex >= SpineLabelUtils.S1))	 ) 
        {            
            // MANUAL mode ends the walk at L5 without L6 and at S1 with it. Any other mode has no
            // upper bound and simply adds one.
            return SpineLabelUtils.NONE;
        }            
        
        next = theIndex + 1;
        
        if( theMode == SpineLabelPreferences.SpineLabelingMode.AUTOMATIC )
        {
	        // Without L6, automatic stepping jumps over L6: L5 (23) plus one is 24, which becomes
	        // S1 (25).
	        if (!isUseL6 && next == SpineLabelUtils.L6)
	        {
	            next = SpineLabelUtils.S1;
	        }
       }	       		
       else if (theMode == SpineLabelPreferences.SpineLabelingMode.MANUAL  && isUseL6) 
       {            
        	// With L6, manual stepping passes over L5: L4 (22) plus one is 23, which becomes L6
        	// (24).
        	if( next == L5 )
        	{
        		next = L6;
        	}
       } 

        return next;
    }
    
    public static int decrementVertebraeIndex(int theIndex, SpineLabelPreferences.SpineLabelingMode theMode, boolean isUseL6)
    {
    	int next = theIndex - 1;
    	// Index 0 (C1) and anything below give NONE, so stepping down ends at the top of the
    	// spine.
    	if( theIndex <= 0 )
        {
        	next = SpineLabelUtils.NONE;
        }
        else if( theMode == SpineLabelPreferences.SpineLabelingMode.AUTOMATIC 
        	    && !isUseL6 && theIndex == SpineLabelUtils.S1)
        {   
        	// Mirrors the automatic skip on the way up: S1 (25) goes back to L5 (23) when L6 is
        	// not used.
        	next = SpineLabelUtils.L5 ;               
            
        } 
        else if( theMode == SpineLabelPreferences.SpineLabelingMode.MANUAL  && isUseL6 )
        {
        	if( theIndex == L6 )
        	{
        		// Mirrors the manual skip on the way up: L6 (24) goes back to L4 (22), passing
        		// over L5.
        		next = L4;
        	}
        }
    	
    	return next;
    	
    }
    
}
