package com.torvodor.renderer.presentation;

import java.awt.Point;

/**
 * This class represents a Overlay plane, The overlay data is extracted from the DICOM IMAGE MODULE
 * 
 *
 */
public class OverlayPlane {
	
	/**
	 * The name of the overlay
	 */
	private String itsOverlayName;
	/**
	 *	The values of this attribute shall define the number of rows in the associated overlays
	 */
	private long itsOverlayRows;
	/**
	 * The values of this attribute shall define the number of columns in the associated overlays
	 */
	private long itsOverlayColumns;
	/**
	 * Define the number of bits allocated for each overlay
	 */
	private short itsOverlayBitsAllocated;
	
	/**
	 * Raw data of the overlay 
	 */
	private int [] itsOverlayData ;
	
	/**
	 * Rows and Columns specifying there the first pixel of the overlay is to be placed relative
	 * to the origin of the image
	 */
	private Point itsOverlayOrigin ;
	
	/**
	 * bit position in frame buffer where Overlay is stored
	 */
	private int itsOverlayBitPosition ;
	
	/**
	 * Boolean value says indicates whether the overlayPlane Display is true or false
	 */
	private boolean itsOverlayPlaneDisplay ;
	
	/**
	 * 
	 * @param theOverlayName The name of the Overlay plane.
	 */
	public void setOverlayName (String theOverlayName ) {
		itsOverlayName = theOverlayName ;
	}
	
	/**
	 * Returns the name of the Overlay Plane
	 * @return The name of the Overlay plane
	 */
	public String getOverlayName () {
		return itsOverlayName ;
	}
	
	public long getOverlayRows() {
        return itsOverlayRows;
    }

    public void setOverlayRows(long theOverlayRows) {
        itsOverlayRows = theOverlayRows;
    }
    
    public long getOverlayColumns() {
        return itsOverlayColumns;
    }

    public void setOverlayColumns(long theOverlayColumns) {
        itsOverlayColumns = theOverlayColumns;
    }
    
    public short getOverlayBitsAllocated() {
        return itsOverlayBitsAllocated;
    }

    public void setOverlayBitsAllocated(short theOverlayBitsAllocated) {
        itsOverlayBitsAllocated = theOverlayBitsAllocated;
    }
    
    /**
     * getOverlayData
     * A representation of the over laying imagery
     * @return The overlay data 
     */
    public int [] getOverlayData() {
        // Returns the stored array itself, so a caller's writes change this plane's data.
        return itsOverlayData;
    }
    
    /**
     * setOverlayData
     * A representation of the over laying imagery
     * @param theOverlayData The overlay data 
     */
    public void setOverlayData(int[] theOverlayData) {
         // Keeps the caller's array reference without copying it. Later changes to that array show
         // up here.
         itsOverlayData = theOverlayData;
    }
    
    public void setOverlayOrigin(int theOverlayOriginRow, int theOverlayOriginColumn){
    	// The row goes into Point.x and the column into Point.y. Read getOverlayOrigin().x as the
    	// row.
    	itsOverlayOrigin = new Point(theOverlayOriginRow, theOverlayOriginColumn);
    }
    
    public void setOverlayOrigin(Point theOverlayOrigin){
    	// Keeps the given Point itself, so moving that Point moves the origin.
    	itsOverlayOrigin = theOverlayOrigin; 
    }
	
    public Point getOverlayOrigin(){
    	// Returns the stored Point, not a copy.
    	return itsOverlayOrigin;
    }
    /**
     * setOverlayBitPosition
     * bit position in frame buffer where Overlay is stored
     * @param theOverlayBitPosition The overlay bit position 
     */
    public void setOverlayBitPosition(int theOverlayBitPosition){
    	 itsOverlayBitPosition = theOverlayBitPosition;
    }
   
    /**
     * getOverlayBitPosition
     * 
     * @return The overlay bit position
     */
    public int getOverlayBitPosition(){
    	return itsOverlayBitPosition;
    }
    
    /**
     * setOverlayPlaneDisplay
     * Indicates whether the overlay Plane is to be display or not
     * @param theOverlayPlaneDisplay
     */
    public void setOverlayPlaneDisplay(boolean theOverlayPlaneDisplay){
    	itsOverlayPlaneDisplay = theOverlayPlaneDisplay;
    }
    /**
     * isOverlayPlaneDisplay
     * Indicates whether the overlay Plane is to be display or not
     * @return The overlay plane display
     */
    public boolean isOverlayPlaneDisplay(){
    	return itsOverlayPlaneDisplay;
    }
    
    public String toString(){
    	StringBuffer toString = new StringBuffer();
    	toString.append(this.getClass().getName());
    	toString.append("[");
    	toString.append(" , Overlay Rows : "+itsOverlayRows);
    	toString.append(" , Overlay Columns : "+itsOverlayColumns);
    	toString.append(" , Overlay Bits Allocated : "+itsOverlayBitsAllocated);
    	// Prints -1 when no data is set, so a missing array can be told apart from an empty one of
    	// length 0.
    	toString.append(" , Overlay Data length : "+(itsOverlayData == null?"-1":itsOverlayData.length));
    	toString.append(" , Overlay Origin : "+(itsOverlayOrigin == null?"null":itsOverlayOrigin.toString()));
    	toString.append(" , Overlay Name : "+(itsOverlayName == null?"null":itsOverlayName.toString()));
    	toString.append(" , Overlay Plane Display : "+itsOverlayPlaneDisplay);
    	toString.append("]");
    	return toString.toString();
    }
}
