package com.torvodor.presentation.SpineLabeling;

import java.awt.Point;

public class SpineLabel {

	public static final int NONE = -1;
	public static final int C1 = 0;
	public static final int C2 = 1;
	public static final int C3 = 2;
	public static final int C4 = 3;
	public static final int C5 = 4;
	public static final int C6 = 5;
	public static final int C7 = 6;
	public static final int T1 = 7;
	public static final int T2 = 8;
	public static final int T3 = 9;
	public static final int T4 = 10;
	public static final int T5 = 11;
	public static final int T6 = 12;
	public static final int T7 = 13;
	public static final int T8 = 14;
	public static final int T9 = 15;
	public static final int T10 = 16;
	public static final int T11 = 17;
	public static final int T12 = 18;
	public static final int L1 = 19;
	public static final int L2 = 20;
	public static final int L3 = 21;
	public static final int L4 = 22;
	public static final int L5 = 23;
	public static final int L6 = 24;
	public static final int S1 = 25;
	public static final int COCCYX = 26;    
    
	/**
	 * Position in this array equals the constant's value, from C1 = 0 to S1 = 25. COCCYX (26) has
	 * no entry here.
	 */
	protected static final String[] itsVertebraeLabels = { "C1", "C2", "C3", "C4", "C5", "C6", "C7", "T1", "T2", "T3", "T4", "T5", "T6",
			"T7", "T8", "T9", "T10", "T11", "T12", "L1", "L2", "L3", "L4", "L5", "L6", "S1" };
	
	public static boolean spew = false;

	protected int itsVIndex = NONE;
	protected Point itsLPoint = new Point();
    
    public SpineLabel(short theVvertebraIndex, Point thelLabelPt) {
    	
        itsVIndex = theVvertebraIndex;
        // The coordinates are copied, so later changes to thelLabelPt do not move this label.
        itsLPoint.setLocation(thelLabelPt);
	}

    /**
	 * 
	 * @param theIndex - index of vertebra
	 * @return String for vertebra label
	 */
	public static String getVertebraLabel(int theIndex) {
				
    	// Indexes outside 0..25, including NONE and COCCYX, give "NONE" instead of throwing.
    	if( itsVertebraeLabels.length > theIndex && theIndex > NONE){
    		return itsVertebraeLabels[theIndex];
    		
    	}
    	return "NONE";
    }
       
    public String getVertebraLabel() {
    			
		// Unlike the static form, this does no range check, so NONE or COCCYX throws
		// ArrayIndexOutOfBoundsException.
		return itsVertebraeLabels[itsVIndex];
    }

	/**
	 * Parses theString to a vertebra. the theName has to be one of the content in the itsVertebraeLabels string
	 * array.
	 * 
	 * 
	 * @param theName - string for the vertebra name
	 * 
	 * @return integer value of one of the enumerated static constants
	 */
	public static int string2Vertebra(String theName) {
		// Matching ignores case, so "t10" gives 16. "COCCYX" is never found, and a null theName
		// throws NullPointerException.
		for (int i = 0; i < itsVertebraeLabels.length; i++)
			if (theName.equalsIgnoreCase(itsVertebraeLabels[i])) {
				return i;
			}
		return NONE;
	}
	/**
	 * 
	 * @return int for vertebra
	 */
	public int getVertebra() {

		return itsVIndex;
	}
	
	/**
	 * 
	 * @return Point of label 
	 */
	public Point getLabelPoint(){
			
		// This returns the held Point itself, so changes made by the caller move this label.
		return itsLPoint;
	}
	
		
	public static boolean inVertebraRange(int theIndex) {		
		// Only C1..S1 are in range. NONE and COCCYX are not.
		return (C1 <= theIndex && theIndex <= S1);
	}
	

	
   @Override
	public String toString(){
		
	   return "SpineLabel for index=" + itsVIndex + " is " + getVertebraLabel(itsVIndex) +	   " at (" + itsLPoint.x + "," + itsLPoint.y + ")";
	}
}
