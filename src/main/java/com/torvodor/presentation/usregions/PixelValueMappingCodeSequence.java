/*
 * Keeps an ordered, growable list of pixel value mapping code items, filled through addItem and
 * read back by position. The measurement code reads the item whose index matches the matching
 * pixel-table entry, so item order must follow table order.
 */
package com.torvodor.presentation.usregions;

import java.util.Vector;

/**
 * This class holds the GSPS Pixel Value Mapping Code Sequence data. 
 */
public class PixelValueMappingCodeSequence
{
	private Vector<PixelValueMappingCodeSequenceItem> itsPixelValueMappingCodeSequenceItems;
	
	public PixelValueMappingCodeSequence()
	{
		if(itsPixelValueMappingCodeSequenceItems == null)
		{
			itsPixelValueMappingCodeSequenceItems = new Vector<PixelValueMappingCodeSequenceItem>();
		}
	}
	
	public Vector<PixelValueMappingCodeSequenceItem> getPixelValueMappingCodeSequenceItems()
	{
		// Returns the stored Vector itself, so changes a caller makes to it change this sequence.
		return itsPixelValueMappingCodeSequenceItems;
	}
	
	public void addItem(PixelValueMappingCodeSequenceItem thePixelValueMappingCodeSequenceItem)
	{
		itsPixelValueMappingCodeSequenceItems.add(thePixelValueMappingCodeSequenceItem);
	}
	
	public int getItemCount()
	{
		return itsPixelValueMappingCodeSequenceItems.size();
	}
	
	public PixelValueMappingCodeSequenceItem getPixelValueMappingCodeSequenceItem(int theIndex)
	{
		// Vector.get throws ArrayIndexOutOfBoundsException when theIndex is negative or not below
		// getItemCount().
		return itsPixelValueMappingCodeSequenceItems.get(theIndex);
	}

}
