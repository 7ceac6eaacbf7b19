package com.torvodor.renderer.presentation;

/**
 * A ModalityLookupTable is used to preserve the pixel data of a VCRImage.
 */
public class ModalityLookupTable extends LookupTable
{

	/**
	 * Every override only delegates to LookupTable; this class adds no data or behaviour of its
	 * own.
	 */
	@Override
	public int[] getData() 
	{
		return super.getData();
	}
	
	@Override
	public void setData(int[] theData) 
	{
		super.setData(theData);
	}
	
	@Override
	public long getFirstMappedValue() 
	{
		return super.getFirstMappedValue();
	}

	@Override
	public void setFirstMappedValue(long theFirstMappedValue) 
	{
		super.setFirstMappedValue(theFirstMappedValue);
	}
	
	@Override
	public long getNumberOfBits() 
	{
		return super.getNumberOfBits();
	}
	
	@Override
	public void setNumberOfBits(long theNumberOfBits) 
	{
		super.setNumberOfBits(theNumberOfBits);
	}


	/**
	 * Constructor for a ModalityLookup Table object.
	 */
	public ModalityLookupTable()
	{
		// nothing to do
	}

	@Override
	public String toString()
	{
		return super.toString();
	}
}
