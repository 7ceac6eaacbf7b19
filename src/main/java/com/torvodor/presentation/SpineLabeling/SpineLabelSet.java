package com.torvodor.presentation.SpineLabeling;

import com.torvodor.client.utilities.HessianNormalPlane;
import com.torvodor.client.utilities.VectorMath;
import com.torvodor.presentation.StudyIPS;
import com.torvodor.presentation.xml.XMLPrintStream;
import com.torvodor.presentation.xml.XMLUtility;

import java.security.InvalidParameterException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 *
 * Class to hold the spine label annotations for a cervical, thoracic or
 * thoracic-lumbar series
 *
 */


public abstract class SpineLabelSet
{
    private static Logger itsLogger = Logger.getLogger(SpineLabelSet.class);

    public static final int UNDEFINED = 0;
    public static final int AUTOMATIC = 1;
    public static final int MANUAL = 2;

    public static final int ASCENDING = 1;	//direction increases
    public static final int DESCENDING = 2;

    public static final int UNKNOWN = -1;
    public static final int SAGITTAL = 0;
    public static final int CORONAL = 1;
    public static final int AXIAL = 2;

    /**
     * These are the distance tolerances, in mm, that betweenAnnotations uses to treat a slice as
     * lying on a labeled vertebra.
     */
    protected static final int CLOSE_ENOUGH_TO_CERVICAL_VERTEBRA = 2; 	//mm
    protected static final int CLOSE_ENOUGH_TO_THORACIC_VERTEBRA = 3; 	//mm
    protected static final int CLOSE_ENOUGH_TO_LUMBAR_VERTEBRA = 4; 	//mm

    public static boolean ENABLE_SPINELABEL = true;

    /**Error in magnitude of dirCos before assume n is perpendicular to slice plane*/
    protected final static double DirCos20= 0.06030737921409157;

    protected int itsType;
    protected int itsDirection;
    protected String itsFrameOfReference;
    protected SourceSet itsSourceImages;
    protected Vector<SpineLabelAnnotation> itsAnnotations;
    /**
     * These hold labels pushed past the ends by increment or decrement. The last one pushed is the
     * first one restored.
     */
    protected Vector<SpineLabelAnnotation> itsAboveRange;
    protected Vector<SpineLabelAnnotation> itsBelowRange;
    protected StudyIPS itsStudyIPS;
    protected int itsVIndex;	//index of the current vertebra, -1 if not set
    protected boolean itsUseL6; //whether the L6 label is used in this series
    protected Vector<ChangeListener> itsChangeListeners;
    protected boolean itsIsDirty;
    protected Vector<String> itsAssociatedOrientations; //image orientations associated with this label set

    public SpineLabelSet(StudyIPS theStudyIPS)
    {
        // The set starts UNDEFINED, so incIndex and decIndex apply no mode limits or L6 skips
        // until the mode is set.
        itsType = UNDEFINED;
        itsDirection = ASCENDING;
        itsFrameOfReference = null;
        itsSourceImages = new SourceSet();
        itsAnnotations = new Vector<SpineLabelAnnotation>();
        itsAboveRange = new Vector<SpineLabelAnnotation>();
        itsBelowRange = new Vector<SpineLabelAnnotation>();
        itsStudyIPS = theStudyIPS;
        itsType = 0;
        // 1 is a placeholder; the real starting index is assigned later.
        itsVIndex = 1; //will be overwritten by constructor/factory
        itsUseL6 = false;
        itsChangeListeners = new Vector<ChangeListener>();
        itsIsDirty = false;
        itsAssociatedOrientations = new Vector<String>();
    }

    public SpineLabelSet(String theFrameOfReference, StudyIPS theStudyIPS)
    {
        itsType = UNDEFINED;
        itsDirection = ASCENDING;
        itsFrameOfReference = theFrameOfReference;
        itsSourceImages = new SourceSet();
        itsAnnotations = new Vector<SpineLabelAnnotation>();
        itsAboveRange = new Vector<SpineLabelAnnotation>();
        itsBelowRange = new Vector<SpineLabelAnnotation>();
        itsStudyIPS = theStudyIPS;
        itsType = 0;
        itsVIndex = 1; //will be overwritten by constructor/factory
        itsUseL6 = false;
        itsChangeListeners = new Vector<ChangeListener>();
        itsIsDirty = false;
        itsAssociatedOrientations = new Vector<String>();
    }

    public int getType()
    {
        return itsType;
    }

    /**
     * If itsVIndex is UNKNOWN (labeling ran off an end), the labels are first reversed and the
     * direction flipped, so the removal happens at the opposite end.
     */
    public void deleteLast() 
    {
        if (getNumberOfLabels() > 0)
        {
            //If no next index is set, reverse the labels and restart from the opposite end
            if (itsVIndex == -1)
            {
            	reverseLabels();
            	if (itsDirection == ASCENDING)
	            {
	            	itsDirection = DESCENDING;
	            	itsVIndex = 0;
	            } else {
	            	itsDirection = ASCENDING;
	            	itsVIndex = 25;
	            }
            }
            int newIndex;

            // This is the index preceding the current one in labeling order; it becomes current
            // once the last label is gone.
            if (itsDirection == ASCENDING)
                 newIndex = decIndex(itsVIndex);
            else
                newIndex = incIndex(itsVIndex);

            //remove last entry and set itsVIndex to that for the one before, if still within C1-S1
            itsAnnotations.removeElementAt(itsAnnotations.size() - 1);

            // Once the set becomes empty, or when the step ran out of 0-25, itsVIndex keeps its
            // previous value.
            if (getNumberOfLabels() > 0 && 0 <= newIndex && newIndex <= 25)
                itsVIndex = newIndex;

            fireChangeEvent();
        }
    }

    public void clear()
    {
        // The above/below stacks and itsVIndex are not reset here.
        itsSourceImages.clear();
        itsAnnotations.clear();
        itsAssociatedOrientations.clear();
        fireChangeEvent();
    }

    public void setDirection(int theDirection) 
    {
        // Changing direction reverses the labels, which also resets itsVIndex to the index of the
        // new last label. An invalid value is only logged.
        if ((ASCENDING == theDirection) || (DESCENDING == theDirection)) 
        {
            if (itsDirection != theDirection) 
            {
                reverseLabels();
                itsDirection = theDirection;
                fireChangeEvent();
            }
        } else {
            itsLogger.error("Invalid parameter(Direction should be ASCENDING/DESCENDING) ");
        }
    }

    public int getDirection() 
    {
        return itsDirection;
    }

    protected void reverseLabels() 
    {
    	itsLogger.debug("SpineLabelSet.reverseLabels");
        if (null == itsAnnotations) 
        {
            return;
        }

        int length = itsAnnotations.size();
        // With fewer than two labels, itsVIndex is left untouched.
        if (length < 2) 
        {
            return;
        }
        
        Vector<SpineLabelAnnotation> reversedAnnotations = new Vector<SpineLabelAnnotation>(length);

        for (int i = 0, j = length - 1; i < length && j >= 0; i++, j--) 
        {
            // Removing from the tail empties itsAnnotations while the copy fills head first.
            reversedAnnotations.add(i, itsAnnotations.remove(j));
        }
        //the current index becomes that of the last label after reversing
        itsVIndex = reversedAnnotations.lastElement().getVertebraIndex();
        itsLogger.debug("Now m_vIndex= "+itsVIndex);
        itsAnnotations = reversedAnnotations;
    }

    /**To enable/disable use of L6 label for any sagittal series or new series being created*/
    public void setL6Enabled(boolean isUseL6)
    {
    	// Existing labels are not renumbered; only later stepping and limits change.
    	itsUseL6 = isUseL6;
    	fireChangeEvent();
    }

    public boolean getL6Enabled()
    {
    	return itsUseL6;
    }

    /**Move all existing labels in the current direction*/
    public void increment()
    {
		itsLogger.debug("increment labels");
		SpineLabelAnnotation anAnnotation;
        // An annotation already at the last vertebra cannot move up. It is parked in itsAboveRange
        // instead, and the loop revisits the slot it vacated.
        int length = itsAnnotations.size();
        for (int i=0; i<length; i++)
        {
            anAnnotation = itsAnnotations.get(i);
            int currentIndex = anAnnotation.getVertebraIndex();
            //If hit nr limit, move to other stack
            if (lastVertebra(currentIndex))
            {
                itsAboveRange.add(anAnnotation);
                itsAnnotations.remove(i);
                length--; //we just removed one
                itsLogger.debug("Moved #"+i+" to aboveRange");
                i--; //need to process the one we just "moved up" into this slot
            }
            else //renumber
            {
                int next = incIndex(currentIndex);
                itsLogger.debug("Increment was "+currentIndex +" renumbered " + next);
                anAnnotation.setVertebraIndex(next);
            }
        }

        //if we're can now move anything in from "below" we'll add it at "top" so it'll essentially switch ends of the range
        //Else the increment will go from being in the middle to at the bottom
        int bSize = itsBelowRange.size();
        // itsBelowRange acts as a stack: the most recently parked label comes back first, at the
        // front of the list.
        if (bSize > 0)
        	itsAnnotations.add(0, itsBelowRange.remove(bSize-1));

        if (!lastVertebra(itsVIndex) && itsVIndex != UNKNOWN)
        {
        	int next = incIndex(itsVIndex);
            itsLogger.debug("itsVIndex was "+itsVIndex +" next=" + next);
            itsVIndex = next;
        }
        // May reverse the labels and flip direction if the set can no longer grow upward.
        sanityCheckLabelRange();
        fireChangeEvent();
    }

    /**Decrement all existing labels*/
    public void decrement()
    {
        itsLogger.debug("Decrement labels");
        SpineLabelAnnotation anAnnotation;
        // Mirror of increment. Labels at index 0 are parked in itsBelowRange, and one label from
        // itsAboveRange is restored at the top end: last in an ascending set, first in a descending one.
        int length = itsAnnotations.size();
        for (int i=0; i<length; i++)
        {
            anAnnotation = itsAnnotations.get(i);
            int currentIndex = anAnnotation.getVertebraIndex();
            //If hit nr limit, move to other stack
            if (0 == currentIndex)
            {
                itsBelowRange.add(anAnnotation);
                itsAnnotations.remove(i);
                length--; //we just removed one
                itsLogger.debug("Moved #"+i+" to belowRange");
                i--; //need to process the one we just "moved up" into this slot
            }
            else //renumber
            {
                int next = decIndex(currentIndex);
                itsLogger.debug("Decrement was "+currentIndex+ " renumbered " + next);
                anAnnotation.setVertebraIndex(next);
            }
        }

        //if we're can now move anything in from "above" we'll add it at "bottom" so it'll essentially switch ends of the range
        //Else the decrement will go from being in the middle to at the top
        int aSize = itsAboveRange.size();
        if (aSize > 0)
            itsAnnotations.add((ASCENDING == itsDirection) ? itsAnnotations.size() : 0, itsAboveRange.remove(aSize-1));

    	// Neither 0 nor UNKNOWN has a lower index to step to, so itsVIndex stays as it is.
    	if (itsVIndex != 0 && itsVIndex != UNKNOWN)
    	{
	        int next = decIndex(itsVIndex);
	        itsLogger.debug("itsVIndex was "+itsVIndex + " next=" + next);
	        itsVIndex = next;
    	}
        itsLogger.debug("After decrementing anchor=" + getFirstVertebraIndex() +" next="+getVertebraIndex());
        sanityCheckLabelRange();
        fireChangeEvent();
    }

    /**
     * Check for # of labels vs range and see what we can do.
     * If not every vertebra is labeled and the labels can't move further in the
     * current direction, reverse the labels and switch direction.
     */
    protected void sanityCheckLabelRange()
    {
    	int numLabels = itsAnnotations.size();
    	if (numLabels == 0)
    		return;
    	
    	// A complete set is 26 labels with L6 or 25 without. A complete set is never reversed.
    	boolean allExist = itsUseL6 ? (numLabels == 26) : (numLabels == 25);
    	itsLogger.debug("SpineLabelSet.sanityCheckLabelRange"+" m_vIndex="+itsVIndex+" next="+getNextVertebraIndex()+" anchor=" + getFirstVertebraIndex()  +" allExist="+allExist + " direction="+(ASCENDING == itsDirection ? "Ascending" : "Descending"));
    	if (allExist)
    		return;
    	
    	if (ASCENDING == itsDirection)//either move from anchor to last or don't move
        {
        	//Can't move in current direction
        	if (itsVIndex == UNKNOWN || lastVertebra(itsVIndex))
        	{
        		itsLogger.debug("Ascending, didn't use full range, reverseLabels");
        		reverseLabels();
            	itsDirection = DESCENDING;
        	}

        }
        else //either move from last to anchor or don't move
        {
        	//Can't move in current direction
        	if (itsVIndex == UNKNOWN || itsVIndex == 0)
        	{
        		itsLogger.debug("Descending, didn't use full range, reverseLabels");
        		reverseLabels();
            	itsDirection = ASCENDING;
        	}
        }
    	itsLogger.debug("SpineLabelSet.sanityCheckLabelRange"+" now next="+getNextVertebraIndex()+" anchor=" + getFirstVertebraIndex()  +" direction="+(ASCENDING == itsDirection ? "Ascending" : "Descending"));
    }

    /** Indicates if user should be warned to scroll down to see labeled slices */
    public boolean isLabeledBelowRange()
    {
    	return itsBelowRange.size() > 0;
    }

    public boolean isLabeledAboveRange()
    {
    	return itsAboveRange.size() > 0;
    }

    /**Whether the index is the last vertebra that can be labeled, depending on type and L6 use*/
    public boolean lastVertebra(int theIndex)
    {
    	// The ternary binds last, so the test is (itsUseL6 || AUTOMATIC) ? index 25 : index 23.
    	// Automatic sets always end at 25; a set of any other mode ends at 23 unless L6 is used.
    	return (theIndex > 22 && (itsUseL6 || SpineLabelSet.AUTOMATIC == itsType ? 25 == theIndex : 23 == theIndex));
    }

    public int getVertebraIndex()
    {
        return itsVIndex;
    }

    /**Return the vertebraIndex of a label in the set or -1 if none defined*/
    public int getFirstVertebraIndex()
    {
    	// The anchor is the first annotation in list order with a known index, not necessarily the
    	// lowest index.
    	if (null != itsAnnotations)
        {
             Iterator iter = itsAnnotations.iterator();
             while (iter.hasNext())
             {
                 SpineLabelAnnotation annotation = (SpineLabelAnnotation) iter.next();
                 if (UNKNOWN != annotation.getVertebraIndex())
                     return annotation.getVertebraIndex();
             }
        }
        return UNKNOWN;  //undefined
    }

    /**Return the vertebraIndex of the last label counted from the first one in the current direction*/
    public int getLastVertebraIndex()
    {
        // Steps nLabels-1 times from the anchor, so the L6 skips are applied. For example, an
        // ascending automatic set without L6 with anchor 22 and 3 labels ends at 25.
        int anchor = getFirstVertebraIndex();
        int end = anchor;
        int nLabels = getNumberOfLabels();
        if (ASCENDING == itsDirection)
            for (int i=1; i<nLabels; i++)
                end = incIndex(end);
        else
            for (int i=1; i<nLabels; i++)
                end = decIndex(end);
    	return end;
    }

    public void setVertebraIndex(int theIndex)
    {
    	// The index is stored and the event fires even when it lies outside 0-25; the check
    	// afterwards only logs.
    	itsLogger.debug("setVertebraIndex index="+theIndex);
        itsVIndex = theIndex;
        fireChangeEvent();

        //Sanity check
        if (0  > theIndex || theIndex > 25)
            itsLogger.debug("Error: attempting to label outside range C1-S1. "+theIndex+" not in ["+0+"-"+25+"]");
    }

    /**
     * Never fires a change event. UNKNOWN is accepted as a "poison" value. An index outside 0-25
     * is only logged and leaves itsVIndex unchanged.
     */
    public void setNextVertebraIndex(int theIndex)
    {
    	itsLogger.debug("setNextVertebraIndex index="+theIndex);
    	if (theIndex == UNKNOWN) //allow "poison" index to be set
    		itsVIndex = theIndex;
    	else if (0 <= theIndex && theIndex <= 25) //within normal range
        {
	    	int nLabels = getNumberOfLabels();
    		if (nLabels == 0) //no labels yet, just set & return
    		{
    			itsVIndex = theIndex;
    	    }
    		else //check if contiguous to annotation range
            {
    	    	int anchor = getFirstVertebraIndex();
    	    	int other = getLastVertebraIndex();
                itsLogger.debug("SpineLabelSet.setNextVertebraIndex anchor=" + anchor + " other="+other);
                
                int first = Math.min(anchor, other);
                int last = Math.max(anchor, other);
                itsLogger.debug("SpineLabelSet.setNextVertebraIndex first=" + first + " nLabels="+nLabels + " last="+last);
                // itsVIndex is set to the span end, not to theIndex, so that getNextVertebraIndex
                // steps onto theIndex. For example, with labels 5..7 and theIndex 8, itsVIndex
                // becomes 7.
                if (incIndex(last)==theIndex) 
                {
                	//explicitly add labels above current 
                	itsVIndex = last;
                	return;
                } 
                else if (decIndex(first)==theIndex) 
                {
                	//explicitly add labels below current 
                	itsVIndex = first;
                	return;
                } 
                else
                {
                	itsLogger.debug("Error: attempting to set next label to be non-contiguous");
                	// An index not adjacent to either end of the labeled span blocks further
                	// labeling by setting UNKNOWN.
                	itsVIndex = UNKNOWN;
                }
                
            }
       }
       else 
       {
                itsLogger.debug("Error: attempting to setNextVertebraIndex outside range C1-S1. " + theIndex + " not in [" + 0 + "-" + 25 + "]");
       }
    }
    
    public boolean isL6Labeled() 
    {
    	boolean labeled  = false;
    	if (!itsUseL6)
    		labeled = false;
    	else 
        {
        	int anchor = getFirstVertebraIndex();
	    	int nLabels = getNumberOfLabels();
	    	int last = getLastVertebraIndex();
			int first = Math.min(anchor, last);
	        last = Math.max(anchor, last);
	        itsLogger.debug("SpineLabelSet.setNextVertebraIndex first=" + anchor + " nLabels=" + nLabels + " last="+ last);        	        
	        // True only when L6 is enabled and index 24 falls inside the span computed from the
	        // anchor.
	        if (first <= 24 && last >= 24) 
	        	labeled = true;
        }
    	return labeled;
    }


    public int getNextVertebraIndex() 
    {
        itsLogger.debug("getNextVertebraIndex m_vIndex=" + itsVIndex);
    	// With no labels, itsVIndex itself is the next index, unstepped.
    	if (getNumberOfLabels()== 0)
    		return itsVIndex;
    	int next = UNKNOWN;
        if (ASCENDING == itsDirection) 
        {
            if (itsVIndex == UNKNOWN)
                next = itsVIndex;
            else if (lastVertebra(itsVIndex)) 
            {
                itsLogger.debug("Error: attempting to label past S1");
                next = UNKNOWN;
            } 
            else
                next = incIndex(itsVIndex);
        } else {
            // This also catches UNKNOWN (-1).
            if (itsVIndex <= 0) 
            {
                itsLogger.debug("Error: attempting to label before C1");
                next = UNKNOWN;
            } else 
            {
                next = decIndex(itsVIndex);
            }
        }
    	return next;
    }

    /**
     * Returns the index one step up, or UNKNOWN at the top. Automatic: 25 is the top, and without
     * L6, 23 steps to 25. Manual: the top is 23 without L6 or 25 with it, and with L6, 22 steps to
     * 24. An UNDEFINED set just adds 1, with no limit and no skip.
     */
    public int incIndex(int theIndex) 
    {
        int next=UNKNOWN;
        //Special cases to add or skip L6 label by adding/skipping & then in/decrementing by 2
        //Starting anywhere in the list
    	if (AUTOMATIC == itsType && theIndex >= 25)
    		return UNKNOWN;
    	if (MANUAL == itsType && ((!itsUseL6 && theIndex >= 23) || (itsUseL6 && theIndex >= 25)))
    		return UNKNOWN;
        
   		next = theIndex+1;

    	if (AUTOMATIC == itsType)
    	{
    		//skips the L6 index when L6 is not used
    		if (!itsUseL6 && next == 24)
    			next = 25;
    	}
    	else if (MANUAL == itsType)
    	{
    		//skips index 23 when L6 is used
    		if (itsUseL6 && next == 23)
    			next = 24;
        }
        return next;        
    }

    /**
     * Mirror of incIndex. 0 or below gives UNKNOWN. Automatic without L6 steps 25 to 23, and
     * manual with L6 steps 24 to 22. Otherwise it subtracts 1, with no upper check.
     */
    public int decIndex(int theIndex)
    {
        int next = theIndex-1;
        if (theIndex <= 0) 
            next = UNKNOWN;
        else 
 
            if (AUTOMATIC == itsType) 
            {
            	//skips the L6 index when L6 is not used
            	if (!itsUseL6 && theIndex == 25)
            		next = 23;
            }
            else if (MANUAL == itsType)
            {
                if (itsUseL6 && theIndex == 24)
                	next = 22;
            }
        return next;
     }

    public int getNumberOfLabels()
    {
        if (itsAnnotations == null)
            return 0;
        else
            return itsAnnotations.size();
    }

    /**Return the label to use for displaying the disk selection
     * at the same orientation
     * @param theImageSelection
     * @return
     */
    public String getDiskLabel(ImageSelection theImageSelection)
    {
        // require label set, same frame of reference, axial slice projection to return label
        if (itsAnnotations.isEmpty())  return null;
        // Returns null unless there are labels, the image shares a frame of reference with a
        // source, and its projection plane code is axial.
        if (!hasSourceFOR(theImageSelection)) return null;	
        //can check sliceProjection first as that is cheaper than orientation strings
        if (AXIAL != sliceProjection(theImageSelection))  return null;	

        String thisOrient = theImageSelection.getImageOrientPt();
        itsLogger.debug("getDiskLabel same FOR, orientation="+thisOrient);

        //get labels above & below to use as defaults
        int [] verts = betweenAnnotations(theImageSelection);
        // createLabel must accept UNKNOWN entries, since betweenAnnotations may return them.
        String label = createLabel(verts);
        itsLogger.debug("for verts=["+verts[0]+","+verts[1]+"] label = "+label);
        return label;
    }


    //method to return the label for between (or exact) annotations
    protected abstract String createLabel(int [] theVerts);


    /**Confirm that the image selection has a frame of reference in common with
     * the spine label set*/
    protected boolean hasSourceFOR(ImageSelection theImageSelection)
    {
        // A matching source selection counts even without a frame of reference. Otherwise a null
        // frame of reference never matches.
        if (itsSourceImages.contains(theImageSelection))
            return true;

        //if not same selection, does it have the same FOR?
        String thisFOR = theImageSelection.getFrameOfReference();
        if (null == thisFOR)
            return false;

        Iterator iter = itsSourceImages.iterator();
        while (iter.hasNext())
        {
            ImageSelection srcIS = (ImageSelection)iter.next();
                String srcFOR = srcIS.getFrameOfReference();
            if (thisFOR.equals(srcFOR))
                return true;
        }
        return false;
    }

    /**Does the label set include a planar image with the same orientation as the supplied image selection?
     * @param is the image selection
     */
    public boolean hasSourceOrientation(ImageSelection is)
    {
        if (itsSourceImages.contains(is))
            return true;

        //if not same selection, does it have a comparable image orientation?
        String thisOrient = is.getImageOrientPt();
        if (null == thisOrient)
            return false;
        else
            return hasSourceOrientation(thisOrient);
    }
    /** Check for selection with corresponding image orientation in source list
     * @param thisOrient The image orientation
     */
    public boolean hasSourceOrientation(String thisOrient)
    {
        Iterator iter = itsSourceImages.iterator();
        while (iter.hasNext())
        {
            ImageSelection srcIs = (ImageSelection)iter.next();
            String srcOrient = srcIs.getImageOrientPt();
            if (thisOrient.equals(srcOrient))
            {
                itsLogger.debug("hasSourceOrientation non-source image has source orientation="+thisOrient);
                return true;
            }
        }
        return false; //not found
    }

    /**
     * @param theImageSelection - check if associated orientations contain the orientation of this image selection
     * @return
     */
    public boolean hasAssociatedOrientation(ImageSelection theImageSelection)
    {
        String thisOrient = theImageSelection.getImageOrientPt();
        if (null == thisOrient) return false;
        return hasAssociatedOrientation(thisOrient)>=0 ? true : false;
    }

    /**
     * Check for selection with corresponding image orientation in associated list
     * @param thisOrientataion The image orientation
     * @return index of matching entry or -1 if not found
     */
    protected int hasAssociatedOrientation(String thisOrientataion)
    {
        // The position is returned so that associateOrientation can remove the entry by index.
        int length = itsAssociatedOrientations.size();
        for (int i=0; i<length; i++)
        {
            String savedOrient = itsAssociatedOrientations.get(i);
            itsLogger.debug("hasAssociatedOrientation checking "+ thisOrientataion + " against associated "+savedOrient);
            if (thisOrientataion.equals(savedOrient))
            {
                return i;
            }
        }
        return -1; //not found
    }
    /**
     * Associate this orientation to be selectable when this is present in other image too,
     * like Mip sagittal
     * @param theImageSelection the image selection
     */
    public void associateOrientation(ImageSelection theImageSelection, boolean add)
    {
        String thisOrient = theImageSelection.getImageOrientPt();
        if (null == thisOrient)
            return;
        associateOrientation(thisOrient, add);

    }

    /**
     * Add and remove orientation from vector of associated orientations
     * @param theOrientation
     * @param add  true if we want to add, false if we want to remove
     */
    protected void associateOrientation(String theOrientation, boolean add)
    {
        // Adding an orientation that is already present does nothing, so the list holds no
        // duplicates.
        int idx = hasAssociatedOrientation(theOrientation);
        if (add)
        {
            if (idx < 0)
            {
                itsLogger.debug("AssociateOrientation adding unique idx="+idx);
                itsAssociatedOrientations.add(theOrientation);
            }
        }
        else
        {
            if (idx>=0)
            {
                itsLogger.debug("AssociateOrientation remove idx="+idx);
                itsAssociatedOrientations.remove(idx);
            }
        }
        // Marks the set dirty even when nothing changed, and fires no change event.
        isDirty(true);
    }

    /**Evaluate the intersection of the image slice plane with the
     * locations that the labeled disc annotations
     * lie within the volume. If between two labelled slices or coincident with
     * one of the slices return the two neighbouring vertebra indices;
     * if not in the volume return -1
     * @param theImageSelection The image selection path and attributes
     * @return array of two vertebra index values defining a range
     */
    protected int [] betweenAnnotations(ImageSelection theImageSelection)
    {
        //check if neighboring / between existing labels
        int [] verts = new int [] {UNKNOWN, UNKNOWN};
        // Walks the annotations in list order, skipping UNKNOWN indices. It returns [i,i] if the
        // slice is within tolerance of annotation i, and [lower,upper] for the first pair whose
        // signed distances change sign. Otherwise verts[0] is UNKNOWN or verts[1] stays UNKNOWN.
        double [] ip = ParseUtilities.parse1DArray(theImageSelection.getImagePositionPt());
        double [][] dircos = ParseUtilities.parse2DArray(theImageSelection.getImageOrientPt());

        itsLogger.debug("betweenAnnotations checking for slice IP ("+ip[0]+"," +ip[1]+","+ip[2]+")");
        //plane of the slice, used to measure the distance to each annotation
        double [] n = VectorMath.crossProduct(dircos[0], dircos[1]);
        // The normal is the row cosine crossed with the column cosine. Together with the image
        // position it defines the slice plane, and the sign of each distance tells which side of
        // the slice an annotation is on.
        HessianNormalPlane hnp = new HessianNormalPlane(n, ip);
        boolean isNegDist = true;
        boolean isFirst = true;
        double lastDist = 0.0f;
        
        Iterator<SpineLabelAnnotation> anIterator = itsAnnotations.iterator();
        while (anIterator.hasNext()) 
        {
            SpineLabelAnnotation annotation = anIterator.next();
            if (UNKNOWN == annotation.getVertebraIndex())
                continue;
            double dist = hnp.distance2Point(annotation.getCheckPoint3D());
            itsLogger.debug("   to "+annotation.getCheckPoint3D()+" is "+dist + "mm");
            // Tolerance grows down the spine: 2 mm for indices 0-6, 3 mm for 7-18, 4 mm for 19 and
            // up. For example, an annotation at index 20 that is 3.5 mm away counts as on the
            // slice.
            int closeEnough = CLOSE_ENOUGH_TO_CERVICAL_VERTEBRA; //mm
        	if (annotation.getVertebraIndex() >= 19) //lumbar
        		closeEnough = CLOSE_ENOUGH_TO_LUMBAR_VERTEBRA;
        	else if (annotation.getVertebraIndex() >= 7 ) //thoracic
        		closeEnough = CLOSE_ENOUGH_TO_THORACIC_VERTEBRA; 	
        	
            if (Math.abs(dist) <= closeEnough) 
            {
            	verts[0] = verts[1] = annotation.getVertebraIndex();
            	itsLogger.debug("Close enough +-"+closeEnough +" to "+verts[0]+ SpineLabel.getVertebraLabel(annotation.getVertebraIndex()));
                return verts;
            }

            if (isFirst) 
            {
                isNegDist = dist < 0.0f;
                lastDist = dist;
                verts[0] = annotation.getVertebraIndex();
                isFirst = false;
            } 
            else 
            {
            	// A sign flip means the slice passed between this annotation and the previous one.
            	// Min and max order the pair whatever the label direction.
            	if (isNegDist != dist < 0.0f) //different sign means have transitioned
                {
                    verts[1] = Math.max(verts[0], annotation.getVertebraIndex());
                    verts[0] = Math.min(verts[0], annotation.getVertebraIndex());
                    break;
                }
                else if (isNegDist && dist < lastDist || !isNegDist && dist > lastDist)
                {
                    //If they're on the same side & the distance is increasing we're going the wrong way!
                    verts[0] = UNKNOWN;
                    // Only the first annotation's distance is stored in lastDist. Any later one on
                    // the same side but farther out stops the walk with verts[0] = UNKNOWN.
                    break;
                }
            	else verts[0] = annotation.getVertebraIndex();
            }
        } 
        // If no crossing was found, verts[1] is still UNKNOWN and verts[0] holds the last
        // annotation visited.
        itsLogger.debug("   Found "+verts[0]+ "/" + verts[1]);
        return verts;
    }

    public String getFOR()
    {
        return itsFrameOfReference;
    }

    public void setFOR(String theFOR)
    {
        itsFrameOfReference = theFOR;
    }

    public StudyIPS getStudy()
    {
        return itsStudyIPS;
    }

    public void setStudy(StudyIPS theStudyIPS)
    {
        itsStudyIPS = theStudyIPS;
    }

    /**Determine whether an image lies along a plane that is Sagittal Coronal or Axial using orientation
     * This looks for definite orientations only, if not a clean Sag, Cor or Ax, returns UNKNOWN
     * @param theImageSelection The image selection
     * @return Integer value of SAGITTAL/CORONAL/AXIAL as applicable or UNKNOWN If can't determine projection
     */
    public int sliceProjectionStrict(ImageSelection theImageSelection)
    {
        int orient = UNKNOWN;
        // Without a study the orientation is not examined and UNKNOWN is returned.
        if (itsStudyIPS != null)
        {
            //Check image orientation & decide from that.
             double [][] dircos = ParseUtilities.parse2DArray(theImageSelection.getImageOrientPt());
             itsLogger.debug("dirCos[0] = ["+dircos[0][0]+","+dircos[0][1]+","+dircos[0][2]+"] dirCos[1]=["+dircos[1][0]+","+dircos[1][1]+","+dircos[1][2]+"]");
                // A plane is chosen when both in-plane direction cosines have a component below
                // DirCos20 along that axis. The tests run in the order sagittal, coronal, axial,
                // and the first match wins.
                if (Math.abs(dircos[0][0]) < DirCos20 && Math.abs(dircos[1][0]) < DirCos20)
                    orient = SAGITTAL;
                else if (Math.abs(dircos[0][1]) < DirCos20 && Math.abs(dircos[1][1]) < DirCos20)
                    orient = CORONAL;
                else if (Math.abs(dircos[0][2]) < DirCos20 && Math.abs(dircos[1][2]) < DirCos20)
                    orient = AXIAL;
        }
        itsLogger.debug("sliceProjection orientation="+(orient == SAGITTAL ? "Sagittal" : (orient == CORONAL ? "Coronal" : ( orient==AXIAL ? "Axial" :"UNKOWN") )));
        return orient;
    }
 	/**Return the DICOM plane on which the supplied image selection
 	 * lies within the volume
 	 * @param theImageSelection Image path and attributes
 	 * @return The DICOM plane as applicable: SAGITTAL, CORONAL or AXIAL, else UNKNOWN
 	 */
 	public int sliceProjection(ImageSelection theImageSelection)
     {
         // Unlike sliceProjectionStrict, this relies only on the selection's plane code ('S', 'C'
         // or 'A').
         char index = theImageSelection.getImageProjectionPlaneNameCode();
         if (index == 'S')
             return SAGITTAL;
         else if (index == 'C')
             return CORONAL ;
         else if (index == 'A')
             return AXIAL;
         else
             return UNKNOWN;
     }

     public boolean isDirty() {
         return itsIsDirty;
     }

     public void  isDirty(boolean isDirty) {
         this.itsIsDirty = isDirty;
     }

    public static String mode2String(int theMode)
   {
       if (AUTOMATIC == theMode)
       {
           return "Automatic";
       }
       if (MANUAL == theMode)
       {
           return "Manual";
       }
       // Only AUTOMATIC and MANUAL map to names. UNDEFINED throws.
       throw new InvalidParameterException("Unknown Spine Label Set mode: \"" + theMode + "\"");
   }

   public static int string2Mode(String theMode)
   {
       // The match is case-insensitive. A null argument throws NullPointerException.
       if (theMode.equalsIgnoreCase("Automatic"))
       {
           return AUTOMATIC;
       }

       if (theMode.equalsIgnoreCase("Manual"))
       {
           return MANUAL;
       }

       throw new InvalidParameterException("Unknown Spine Label Set mode: \"" + theMode + "\"");
   }

   public static String direction2String(int theDirection) 
   {
       if (ASCENDING == theDirection)
           return "Ascending";
       if (DESCENDING == theDirection)
           return "Descending";
       throw new InvalidParameterException("Unknown Spine Label Set direction: \"" + theDirection + "\"");
   }

   public static int string2direction(String theDirection)
   {
       if (theDirection.equalsIgnoreCase("Ascending"))
           return ASCENDING;
       if (theDirection.equalsIgnoreCase("Descending"))
           return DESCENDING;
       throw new InvalidParameterException("Unknown Spine Label Set direction: \"" + theDirection + "\"");
   }

    @Override
    public String toString()
    {
       String labels = "";
       Iterator<SpineLabelAnnotation> anIterator = itsAnnotations.iterator();
       while (anIterator.hasNext())
       {
           SpineLabelAnnotation annotation = anIterator.next();
           labels += SpineLabel.getVertebraLabel(annotation.getVertebraIndex()) +" ";
       }
       // Any mode other than AUTOMATIC prints as Manual.
       return "SpineLabelSet FOR="+itsFrameOfReference
       + "\n labels = ["+labels+"] current index="+itsVIndex+"/"+SpineLabel.getVertebraLabel(itsVIndex)
       + " # annotations=" + itsAnnotations.size()
       + " # below="+itsBelowRange.size() + " # above="+itsAboveRange.size()
       + " " + (itsType == AUTOMATIC ?"Automatic" : "Manual")
       + " " + (itsDirection == ASCENDING ?"Ascending" : "Descending")
       + " " + (itsUseL6 ? "using" : "not using") + " L6"
       + " is dirty=" + itsIsDirty;
    }

    //   **************   Change Event details:
    public void addChangeListener(ChangeListener theChangeListener)
    {

        itsChangeListeners.add(theChangeListener);
    }

    public void removeChangeListener(ChangeListener theChangeListener)
    {
        itsChangeListeners.remove(theChangeListener);
    }

    public Iterator<ChangeListener> iterator()
    {
        return itsChangeListeners.iterator();
    }

    protected void fireChangeEvent()
    {
        itsLogger.debug(Thread.currentThread().getName() + " SpineLabelSet.fireChangeEvent START");

        // Dirty is set before notifying, so listeners already see isDirty() as true.
        isDirty(true);

        ChangeEvent aChangeEvent = new ChangeEvent(this);
        // Listeners run synchronously on the calling thread in registration order. Adding or
        // removing a listener from inside stateChanged makes the Vector iterator throw
        // ConcurrentModificationException.
        Iterator<ChangeListener> iter = itsChangeListeners.iterator();
        while (iter.hasNext())
        {
            ChangeListener aChangeListener = iter.next();
            aChangeListener.stateChanged(aChangeEvent);
        }
        itsLogger.debug(Thread.currentThread().getName() + " SpineLabelSet.fireChangeEvent END");
    }


    /**Set of source image selections, compared with equals() in addition to
     * object identity*/
    class SourceSet extends HashSet
    {
        /**
         * A raw HashSet that is meant to hold only ImageSelection entries, compared by equals() as
         * well as by hash lookup.
         */
        public SourceSet() {
            super();
        }
        public SourceSet(int theInitialCapacity) {
            super(theInitialCapacity);
        }
        public boolean add(ImageSelection theImageSelection)
        {
            if (contains(theImageSelection))
                return false; //already contains entry;

            return super.add(theImageSelection);
        }
        //override the one the hashset calls
        @Override
        public boolean add(Object theObject)
        {
            // Casts the argument, so a non-ImageSelection element throws ClassCastException.
            itsLogger.debug("Error: SourceSet using generic add!");
            if (contains((ImageSelection)theObject))
                return false; //already contains entry;

            return super.add(theObject);
        }
        public boolean contains(ImageSelection theImageSelection)
        {
            //allow exact object equivalence to skip expensive test
            if (super.contains(theImageSelection))
                return true;

            // This is a linear scan with equals(). It runs only when the hash lookup misses.
            Iterator iter = this.iterator();
            while (iter.hasNext())
            {
                ImageSelection setIS = (ImageSelection)iter.next();
                if (theImageSelection.equals(setIS))
                    return true;
            }

            return false;
        }
    }

    public void writeXML(XMLPrintStream thePrintStream)
    {
        thePrintStream.println("<" + getNodeName() +" "+ getXmlAttributes() + ">\n");
        //write all associated orientations that are not source orientations

        int length = itsAssociatedOrientations.size();

        if (length > 0)
        {
            thePrintStream.println(XMLUtility.startTag("AssociatedOrientations"));

        	for (int i=0; i<length; i++)
                {
                        String savedOrient = itsAssociatedOrientations.get(i);

                        // Orientations that already match a source image are omitted, so the
                        // element can be written with no children.
                        if (!hasSourceOrientation(savedOrient)) {
                        	thePrintStream.printElement("Orientation", savedOrient);
                        }

                }

            thePrintStream.println(XMLUtility.endTag("AssociatedOrientations"));

        }
        
        if (itsAnnotations != null) 
        {
            Iterator<SpineLabelAnnotation> it = itsAnnotations.iterator();
            while(it.hasNext()) 
            {
                SpineLabelAnnotation annotation = it.next();
                annotation.writeXML(thePrintStream);
            }
        }

        thePrintStream.println("</" + getNodeName() + ">");
    }

    public String getNodeName () {
        // Uses the subclass's simple name, so each concrete set writes its own element name.
        return getClass().getSimpleName();
    }

    public String getXmlAttributes()
    {

        // Exactly five attributes, which readXML depends on. Any mode other than AUTOMATIC,
        // including UNDEFINED, is written as MANUAL.
        return "Mode=" + '"' + (AUTOMATIC ==  itsType ? "AUTOMATIC" : "MANUAL") + '"' + ' '
            + "FOR" + "=\"" + itsFrameOfReference + "\" "
            + "Direction" + "=\"" + (ASCENDING == itsDirection ? "ASCENDING" : "DESCENDING") + "\" "
            + "UseL6" + "=\"" + (itsUseL6 ? "TRUE" : "FALSE") + "\" "
            + "Current" + "=\"" + itsVIndex + "\"";
}

    /**
     * Mode and annotations are not read here. No change event fires, but each restored orientation
     * marks the set dirty through associateOrientation.
     */
    public void readXML(Node theXmlNode)
    {
        //get FOR
        if(theXmlNode != null)
        {
            NamedNodeMap attributes = theXmlNode.getAttributes();

            if (attributes != null)
            {
                // only read the attributes when all five are present
                int length = attributes.getLength();
                // Attributes are only read when exactly five are present, matching what
                // getXmlAttributes writes. With any other count, FOR, direction, L6 and the
                // current index all keep their prior values.
                if (length == 5) {
                    Node namedItem = attributes.getNamedItem("FOR");
                    if (namedItem != null) {
                        itsFrameOfReference = namedItem.getNodeValue();
                    }

                    //get direction
                    namedItem = attributes.getNamedItem("Direction");
                    itsDirection = ASCENDING; //default for when attribute is not found
                    if (namedItem != null) {
                        String nodeValue = namedItem.getNodeValue();
                        if (nodeValue != null && nodeValue.equalsIgnoreCase("DESCENDING")) {
                            itsDirection = DESCENDING;
                        }
                    }

                    //check for L6
                    namedItem = attributes.getNamedItem("UseL6");
                    itsUseL6 = false; //default for when attribute is not found
                    if (namedItem != null) {
                        String nodeValue = namedItem.getNodeValue();
                        if (nodeValue != null && nodeValue.equalsIgnoreCase("TRUE")) {
                            itsUseL6 = true;
                        }
                    }

                    //get current index
                    namedItem = attributes.getNamedItem("Current");
                    if (namedItem != null) {
                        String nodeValue = namedItem.getNodeValue();
                        if (nodeValue != null && nodeValue.length() > 0) {
                            try {
                                itsVIndex = Integer.parseInt(nodeValue);
                            } catch (NumberFormatException theException) {
                                itsLogger.error("Exception occurred while parsing the current index " + theException.getMessage());
                            }
                        }
                    }
                }
            }

            //process all associatedOrientations nodes
            Node node = XMLUtility.findSingleChildElement(theXmlNode, "AssociatedOrientations");
            if (node != null)
            {
                    Node nodes[] = XMLUtility.findMultipleChildElement(node, "Orientation");
                    if (nodes != null)
                    {
                            //iterate over array
                            for (int  i=0; i < nodes.length; i++)
                            {
                                if (nodes[i] != null)
                                {

                                    String tagText = XMLUtility.getTagText(nodes[i]);
                                    if (tagText != null)
                                    {
                                            associateOrientation(tagText, true);
                                    }
                                }
                            }
                    }
            }

        }//if null xml
    }

    /**
     * Blocked only for a single label at the last vertebra. Any other state is allowed, and an empty set
     * can always increment.
     */
    public boolean canIncrement() 
    {
        //Allowed unless there is a single label at the last index
    	return ((getNumberOfLabels()!=1) || !lastVertebra(itsVIndex));
    }

    /**
     * Blocked only for a single label at index 0.
     */
    public boolean canDecrement() 
    {
        //Allowed unless there is a single label at C1
        return ((getNumberOfLabels()!=1) || itsVIndex != 0);
    }

    public void setRelativeLocationOfDiskLabekl(float theRelativeX, float theRelativeY)
    {
        // The position is set through DiskSpineLabelAnnotation, not on this set's annotations. The
        // change event lets listeners see the new position.
        DiskSpineLabelAnnotation.setLocation(theRelativeX, theRelativeY);
        fireChangeEvent();
    }
}
