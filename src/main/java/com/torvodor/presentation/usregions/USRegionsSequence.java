/*
 * Keeps an ordered, growable list of ultrasound region items, filled through addItem and read back
 * by position or as the whole list.
 */
package com.torvodor.presentation.usregions;

import java.util.Vector;

/**
 * This class holds the GSPS Ultrasound Regions Sequence data. 
 */
public class USRegionsSequence
{
	private Vector<USRegionsSequenceItem> itsUSRegionsSequenceItems;
	
	
	public USRegionsSequence()
	{
		if(itsUSRegionsSequenceItems == null)
		{
			itsUSRegionsSequenceItems = new Vector<USRegionsSequenceItem>();
		}
	}
	
	public Vector<USRegionsSequenceItem> getUSRegionsSequenceItems()
	{
		// Returns the stored Vector itself, so changes a caller makes to it change this sequence.
		return itsUSRegionsSequenceItems;
	}
	
	public void addItem(USRegionsSequenceItem theUSRegionsSequenceItem)
	{
		itsUSRegionsSequenceItems.add(theUSRegionsSequenceItem);
	}
	
	public int getItemCount()
	{
		return itsUSRegionsSequenceItems.size();
	}
	
	public USRegionsSequenceItem getUSRegionsSequenceItem(int theIndex)
	{
		// Vector.get throws ArrayIndexOutOfBoundsException when theIndex is outside
		// 0..getItemCount()-1.
		return itsUSRegionsSequenceItems.get(theIndex);
	}

}
