/*
 * Records one referenced image by SOP class and instance UID, both fixed at construction, together
 * with an optional list of frame numbers and a growable sequence of further referenced SOPs. Frame
 * numbers go in through addFrameNumber, which drops negatives, and come out as a fresh int array.
 * The SOP sequence is appended to by addReferencedSOP and handed out only as a read-only view.
 */
package com.torvodor.renderer.presentation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class ImageReferencedSOPSequenceItem 
{
	private final ArrayList<Integer> itsFrameNumbers = new ArrayList<Integer>();
	private final  String itsSopClassUID;
	private final  String itsSopInsUID;

    /** The set of SOPs that are referenced by an image. */
    private Vector<ReferencedSOP> itsReferencedSOPSequence;
	
	public ImageReferencedSOPSequenceItem (String theSOPClassUID, String theSOPInsUID)
	{
	    // Create the referenced SOP sequence & set the ref SOP attributes
	    itsReferencedSOPSequence = new Vector<ReferencedSOP>();

		itsSopClassUID = theSOPClassUID;
		itsSopInsUID = theSOPInsUID;
	}
	
	public ImageReferencedSOPSequenceItem (String theSOPClassUID, String theSOPInsUID, int theFrameNumber)
	{
		this(theSOPClassUID, theSOPInsUID);
		addFrameNumber(theFrameNumber);
	}
	
    public List<ReferencedSOP> getReferencedSOPSequence()
    {
    	// The view tracks later additions made through addReferencedSOP but rejects changes by the
    	// caller, so the Vector stays owned by this item.
    	return Collections.unmodifiableList(itsReferencedSOPSequence);
    }
    
    public void addReferencedSOP(String theSOPClassUID, String theSOPInsUID)
    {
        itsReferencedSOPSequence.add(new ReferencedSOP(theSOPClassUID, theSOPInsUID));
    }
    
 // -------------- Frame Number Support Methods ----------------

    public void addFrameNumber(int theFrameNUmberToAdd)
    {
        // Only values of zero or more are kept, so 0 is stored and -1 is ignored; passing -1 to
        // the three-argument constructor thus gives an item with no frames.
        if (theFrameNUmberToAdd > -1)
            itsFrameNumbers.add(theFrameNUmberToAdd);
    }

    public String getSOPClassUID()
    {
    	return itsSopClassUID;
    }
    
    public String getSOPInstanceUID()
    {
    	return itsSopInsUID;
    }

    public int getFrameNumberLength()
    {
        return itsFrameNumbers.size();
    }

    public int[] getFrameNumbers()
    {
        int[] frames;
        // The array is filled while holding the list's monitor and is newly allocated on each
        // call, so callers may change it without touching the stored frame numbers.
        synchronized (itsFrameNumbers)
        {
            frames = new int[itsFrameNumbers.size()];
            for (int i = 0; i < itsFrameNumbers.size(); i++)
            {
                frames[i] = itsFrameNumbers.get(i);
            }
        }
        return frames;
    }
}
