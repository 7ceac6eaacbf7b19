package com.torvodor.renderer.presentation;

/**
 * A lookup table: the first mapped input value, the bit count and the output entries.
 */
public class LookupTable {

    private long itsFirstMappedValue;

    private long itsNumberOfBits;

    private int[] itsData;

    /**
     *  Return the data array
     */
    public int[] getData() {
        // This returns the stored array itself, not a copy. setData keeps the caller's array, so
        // changes on either side are shared.
        return itsData;
    }

    /**
     * Set the data array
     * 
     * @param theData
     */
    public void setData(int[] theData) {
        itsData = theData;
    }

    /**
     * Get the first mapped value
     */
    public long getFirstMappedValue() {
        return itsFirstMappedValue;
    }

    /**
     * Set the First mapped value
     * 
     * @param theFirstMappedValue
     */
    public void setFirstMappedValue(long theFirstMappedValue) {
        itsFirstMappedValue = theFirstMappedValue;
    }

    /**
     * Get the number of bits 
     */
    public long getNumberOfBits() {
        return itsNumberOfBits;
    }

    /**
     * Set the Number of bits
     * 
     * @param theNumberOfBits
     */
    public void setNumberOfBits(long theNumberOfBits) {
        itsNumberOfBits = theNumberOfBits;
    }

    @Override
    public String toString() {
        // A null data array is printed as "null" rather than a length.
        return this.getClass().getName() + "[First Mapped Value :" + itsFirstMappedValue
                + " , Number Of Bits : " + itsNumberOfBits + "  , Data Length : "
                + (itsData == null ? "null" : itsData.length) + "]";
    }    
    

}
