/*
 * Holds the descriptors of a three-channel palette colour lookup table: for each of red, green and
 * blue it keeps a first mapped value, a bit count per entry, a plain data array and a separately
 * stored segmented data array. All state is set and read through paired setters and getters, with
 * no checks, no defaults beyond Java's zero and null, and no cross-channel consistency, so callers
 * fill each channel themselves. Arrays are held by reference, so a caller that changes an array
 * after setting it changes the table too.
 */
package com.torvodor.renderer.presentation;

public class PaletteColorLookupTable {

	
	/**
	 * The first value mapped to the first Element of
     * Red-Palette-Color-Lookup-Table-Data
     */
    private long itsRedPaletteFirstMappedValue;

    /**
	 * Number of bits for each entry in the Red-Palette-Color-Lookup-Table-Data
     */
    private long itsRedPaletteNumberOfBits;

    /**
	 * Data for Red-Palette-Color-Lookup-Table-Data
     */
    private int [] itsRedPaletteData;

    /**
     * Stored alongside itsRedPaletteData but never derived from or checked against it; either may
     * be null while the other is set.
     */
    private int [] itsRedPaletteSegmentedData ;
    /**
	 * The first value mapped to the first Element of
     * Green-Palette-Color-Lookup-Table-Data
     */
    private long itsGreenPaletteFirstMappedValue;

    /**
	 * Number of bits for each entry in the Green-Palette-Color-Lookup-Table-Data
     */
    private long itsGreenPaletteNumberOfBits;

    /**
	 * Data for Green-Palette-Color-Lookup-Table-Data
     */
    private int [] itsGreenPaletteData;

    /**
     * Green counterpart of itsRedPaletteSegmentedData, equally independent of the plain green
     * data.
     */
    private int [] itsGreenPaletteSegmentedData ;
    
    /**
	 * The first value mapped to the first Element of
     * Blue-Palette-Color-Lookup-Table-Data
     */
    private long itsBluePaletteFirstMappedValue;

    /**
	 * Number of bits for each entry in the Blue-Palette-Color-Lookup-Table-Data
     */
    private long itsBluePaletteNumberOfBits;

    /**
	 * Data for Blue-Palette-Color-Lookup-Table-Data
     */
    private int [] itsBluePaletteData;
    
    /**
     * Blue counterpart of itsRedPaletteSegmentedData, equally independent of the plain blue data.
     */
    private int [] itsBluePaletteSegmentedData ;
    /**
	 * @return Returns the itsRedPaletteData.
	 */
	public int[] getRedPaletteData() {
		// Returns the stored array itself, not a copy, so writes through it alter this table.
		return itsRedPaletteData;
	}
	/**
	 * @param itsRedPaletteData The itsRedPaletteData to set.
	 */
	public void setRedPaletteData(int[] itsRedPaletteData) {
		// The parameter shadows the field, so the this. qualifier is what makes the assignment
		// reach the field; the same holds in every array setter below.
		this.itsRedPaletteData = itsRedPaletteData;
	}
	
	/**
	 * Returns null until setRedPaletteSegmentedData has been called.
	 */
	public int[] getRedPaletteSegmentedData() {
		return itsRedPaletteSegmentedData;
	}
	public void setRedPaletteSegmentedData(int[] itsRedPaletteSegmentedData) {
		this.itsRedPaletteSegmentedData = itsRedPaletteSegmentedData;
	}
	
	/**
	 * Zero until set, since nothing here initialises it.
	 */
	public long getRedPaletteFirstMappedValue() {
        return itsRedPaletteFirstMappedValue;
    }

    public void setRedPaletteFirstMappedValue(long theRedPaletteFirstMappedValue) {
        itsRedPaletteFirstMappedValue = theRedPaletteFirstMappedValue;
    }

    public long getRedPaletteNumberOfBits() {
        return itsRedPaletteNumberOfBits;
    }

    /**
     * Takes any long; no range is enforced here.
     */
    public void setRedPaletteNumberOfBits(long theRedPaletteNumberOfBits) {
        itsRedPaletteNumberOfBits = theRedPaletteNumberOfBits;
    }
	/**
	 * @return Returns the itsGreenPaletteData.
	 */
	public int[] getGreenPaletteData() {
		return itsGreenPaletteData;
	}
	/**
	 * @param itsGreenPaletteData The itsGreenPaletteData to set.
	 */
	public void setGreenPaletteData(int[] itsGreenPaletteData) {
		this.itsGreenPaletteData = itsGreenPaletteData;
	}
	
	public int[] getGreenPaletteSegmentedData() {
		return itsGreenPaletteSegmentedData;
	}
	public void setGreenPaletteSegmentedData(int[] itsGreenPaletteSegmentedData) {
		this.itsGreenPaletteSegmentedData = itsGreenPaletteSegmentedData;
	}
	
	public long getGreenPaletteFirstMappedValue() {
        return itsGreenPaletteFirstMappedValue;
    }

    public void setGreenPaletteFirstMappedValue(long theGreenPaletteFirstMappedValue) {
        itsGreenPaletteFirstMappedValue = theGreenPaletteFirstMappedValue;
    }

    public long getGreenPaletteNumberOfBits() {
        return itsGreenPaletteNumberOfBits;
    }

    public void setGreenPaletteNumberOfBits(long theGreenPaletteNumberOfBits) {
        itsGreenPaletteNumberOfBits = theGreenPaletteNumberOfBits;
    }

	/**
	 * @return Returns the itsBluePaletteData.
	 */
	public int[] getBluePaletteData() {
		return itsBluePaletteData;
	}
	/**
	 * @param itsBluePaletteData The itsBluePaletteData to set.
	 */
	public void setBluePaletteData(int[] itsBluePaletteData) {
		this.itsBluePaletteData = itsBluePaletteData;
	}
	
	/**
	 * Returns null until setBluePaletteSegmentedData has been called.
	 */
	public int[] getBluePaletteSegmentedData() {
		return itsBluePaletteSegmentedData;
	}
	public void setBluePaletteSegmentedData(int[] itsBluePaletteSegmentedData) {
		this.itsBluePaletteSegmentedData = itsBluePaletteSegmentedData;
	}
	
	public long getBluePaletteFirstMappedValue() {
        return itsBluePaletteFirstMappedValue;
    }

    public void setBluePaletteFirstMappedValue(long theBluePaletteFirstMappedValue) {
        itsBluePaletteFirstMappedValue = theBluePaletteFirstMappedValue;
    }

    public long getBluePaletteNumberOfBits() {
        return itsBluePaletteNumberOfBits;
    }

    public void setBluePaletteNumberOfBits(long theBluePaletteNumberOfBits) {
        itsBluePaletteNumberOfBits = theBluePaletteNumberOfBits;
    }
    
    /**
     * Reports only the first mapped value and bit count of each channel; arrays are left out, so
     * it runs without error even while every array is still null.
     */
    public String toString(){
    	StringBuffer toString = new StringBuffer();
    	toString.append(this.getClass().getName() + " [ " );
    	toString.append(" Red Palette First Mapped Value : "+itsRedPaletteFirstMappedValue);
    	toString.append(" Red Palette Number Of Bits  : "+itsRedPaletteNumberOfBits);
    	toString.append(" Green Palette First Mapped Value : "+itsGreenPaletteFirstMappedValue);
    	toString.append(" Green Palette Number Of Bits  : "+itsGreenPaletteNumberOfBits);
    	toString.append(" Blue Palette First Mapped Value : "+itsBluePaletteFirstMappedValue);
    	toString.append(" Blue Palette Number Of Bits  : "+itsBluePaletteNumberOfBits);
    	
    	// Closes the bracket opened after the class name.
    	toString.append("]");
    	return toString.toString();
    }
	
}
