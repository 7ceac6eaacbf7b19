/*
 * Provides a LookupTable type for VOI tables; each accessor and toString only calls the
 * LookupTable version, so data, first mapped value and bit count behave exactly as in the
 * superclass.
 */
package com.torvodor.renderer.presentation;

/**
 * VOILUTSequence accepts only this type in addVOILookupTable and removeVOILookupTable, not a
 * general LookupTable.
 */
public class VOILookupTable extends LookupTable
{

    /* (non-Javadoc)
     * @see com.torvodor.renderer.presentation.LookupTable#getData()
     */
    public int[] getData()
    {
        return super.getData();
    }

    /* (non-Javadoc)
     * @see com.torvodor.renderer.presentation.LookupTable#setData(int[])
     */
    public void setData(int[] theData)
    {
        super.setData(theData);
    }

    /* (non-Javadoc)
     * @see com.torvodor.renderer.presentation.LookupTable#getFirstMappedValue()
     */
    public long getFirstMappedValue()
    {
        return super.getFirstMappedValue();
    }

    /* (non-Javadoc)
     * @see com.torvodor.renderer.presentation.LookupTable#setFirstMappedValue(long)
     */
    public void setFirstMappedValue(long theFirstMappedValue)
    {
        super.setFirstMappedValue(theFirstMappedValue);
    }

    /* (non-Javadoc)
     * @see com.torvodor.renderer.presentation.LookupTable#getNumberOfBits()
     */
    public long getNumberOfBits()
    {
        return super.getNumberOfBits();
    }

    /* (non-Javadoc)
     * @see com.torvodor.renderer.presentation.LookupTable#setNumberOfBits(long)
     */
    public void setNumberOfBits(long theNumberOfBits)
    {
        super.setNumberOfBits(theNumberOfBits);
    }

    public String toString()
    {
        return super.toString();
    }

}
