package com.torvodor.renderer.presentation;

/**
 * This class is basically for maintaining the information related to mask parameters
 * for e.g. DSA,History etc. information related to a mask, like Mask Subtraction Frames 
 * used for the creation of Mask, Contrast Frame Averaging, masks and their related
 * TID offsets etc.
 * 
 */
public class Mask {
    
    public enum MaskOperation { NONE, AVG_SUB, TID, REV_TID }
    /**
     * Stays null until set; an unset mask is not NONE.
     */
    private MaskOperation itsMaskOperation;
    
    private int itsSubtractionItemID;        // Subtraction Item ID
    private int[] itsApplicableFrameRange;   // Application Frame Range
    private int[] itsMaskFrameNumbers;       // These are the mask frames used for creation of DSA
    private int itsContrastFrameAveraging;   // Contrast Frame Averaging
    private float itsMaskSubpixelShiftRow;   // Mask Subpixel Shift Row
    private float itsMaskSubpixelShiftColumn;// Mask Subpixel Shift Column
    private int itsTIDOffset;                // TID offset for respective mask
    
    public int[] getApplicableFrameRange() {
        return itsApplicableFrameRange;
    }
    
    /**
     * The array is stored by reference, not copied. Later changes to the caller's array show
     * through the getter, and the other array fields behave the same way.
     */
    public void setApplicableFrameRange(int[] theApplicableFrameRange) {
        itsApplicableFrameRange = theApplicableFrameRange;
    }
    
    public int getContrastFrameAveraging() {
        return itsContrastFrameAveraging;
    }
    
    public void setContrastFrameAveraging(int theContrastFrameAveraging) {
        itsContrastFrameAveraging = theContrastFrameAveraging;
    }
    
    public int[] getMaskFrameNumbers() {
        return itsMaskFrameNumbers;
    }
    
    public void setMaskFrameNumbers(int[] theMaskFrameNumbers) {
        itsMaskFrameNumbers = theMaskFrameNumbers;
    }
    
    public MaskOperation getMaskOperation() {
        return itsMaskOperation;
    }
    
    public void setMaskOperation(MaskOperation theMaskOperation) {
        this.itsMaskOperation = theMaskOperation;
    }
    
    public int getSubtractionItemID() {
        return itsSubtractionItemID;
    }
    
    public void setSubtractionItemID(int theSubtractionItemID) {
        this.itsSubtractionItemID = theSubtractionItemID;
    }
    
    /**
     * Row and column shifts are always set together; unset shifts stay 0.
     */
    public void setMaskSubpixelShift(float theMaskSubpixelShiftRow, 
                                     float theMaskSubpixelShiftColumn) {
        this.itsMaskSubpixelShiftRow = theMaskSubpixelShiftRow;
        this.itsMaskSubpixelShiftColumn = theMaskSubpixelShiftColumn;
    }
    
    public float getMaskSubpixelShiftRow() {
        return itsMaskSubpixelShiftRow;
    }
    
    public float getMaskSubpixelShiftColumn() {
        return itsMaskSubpixelShiftColumn;
    }
    
    public int getTIDOffset() {
        return itsTIDOffset;
    }
    
    public void setTIDOffset(int theTIDOffset) {
        this.itsTIDOffset = theTIDOffset;
    }
    
    @Override
    public String toString() {
        // Only the scalar fields and the operation are listed; the frame range and mask frame
        // arrays are left out.
        StringBuffer toString = new StringBuffer();
        toString.append(this.getClass().getName() + " [");
        toString.append(" Mask Operation :" + itsMaskOperation);
        toString.append(" Subtraction Item ID :" + itsSubtractionItemID);
        toString.append(" Contrast Frame Averaging :" 
                + itsContrastFrameAveraging);
        toString.append(" Mask Subpixel Shift Row : " 
                + itsMaskSubpixelShiftRow);
        toString.append(" Mask Subpixel Shift Column : " 
                + itsMaskSubpixelShiftColumn);
        toString.append(" TID Offset :" + itsTIDOffset);
        toString.append( "]");
        return toString.toString();
    }
}
