/*
 * Decides whether two image sets, or the image sets behind two series windows, may be fused, and
 * whether one image set comes from a single series of a supported modality. The isFusionAllowed
 * overloads unwrap windows to their image sets and require both sides to be concrete ImageSet
 * instances whose isFusionPossible returns true; a null or any other ReadOnlyImageSet kind on
 * either side gives false. isSupportedImageSet takes one path for ImageSet and another for other
 * read-only sets, and both end in the modality test in isSupportedModality. No state is shared
 * between calls.
 */
package com.torvodor.viewer.fusion;

import com.torvodor.study.model.Series;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.model.ImageSet;
import com.torvodor.viewer.model.ImageSetElement;
import com.torvodor.viewer.model.ReadOnlyImageSet;

import java.util.List;

public class FusionUtils
{
	/**
	 * Only the target window is unwrapped here, and the source set goes on to the set overload, so
	 * the source must also be a concrete ImageSet to pass.
	 */
	public static boolean isFusionAllowed(ReadOnlyImageSet theSourceImageSet, AbstractSeriesWindow theTargetWindow)
	{
		if (theTargetWindow != null
			&& theTargetWindow.getImageSet() instanceof ImageSet)
		{
			ImageSet aTargetWindowImageSet = (ImageSet)theTargetWindow.getImageSet();
			return isFusionAllowed(theSourceImageSet, aTargetWindowImageSet);
		}
		
		return false;
	}

	
	public static boolean isFusionAllowed(ReadOnlyImageSet theSourceImageSet, ReadOnlyImageSet theTargetImageSet)
	{			
		boolean retSource=false;
		boolean retTarget=false;
		
		// A source that is not an ImageSet leaves retSource false, so the result is false whatever
		// the target says.
		if(theSourceImageSet != null
				&& theSourceImageSet instanceof ImageSet)
		{
			retSource = ((ImageSet)theSourceImageSet).isFusionPossible();

		} 
		
		if(theTargetImageSet != null
				&& theTargetImageSet instanceof ImageSet)
		{
			retTarget = ((ImageSet)theTargetImageSet).isFusionPossible();
		}
		
		return retSource && retTarget;
	}	
	
	
	public static boolean isFusionAllowed(AbstractSeriesWindow theSourceWindow, AbstractSeriesWindow theTargetWindow)
	{
		if (theSourceWindow != null
			&& theSourceWindow.getImageSet() instanceof ImageSet
			&& theTargetWindow != null
			&& theTargetWindow.getImageSet() instanceof ImageSet)
		{
			ImageSet aSourceWindowImageSet = (ImageSet)theSourceWindow.getImageSet();
			ImageSet aTargetWindowImageSet = (ImageSet)theTargetWindow.getImageSet();
			
			return aSourceWindowImageSet.isFusionPossible() && aTargetWindowImageSet.isFusionPossible();
		}
		
		return false;
	}
	
	/**
	 * Test if the image set is a CT, MR, PT or NM or a sub-image set 
	 * of one of these.
	 */
	public static boolean isSupportedImageSet(ReadOnlyImageSet theImageSet)
	{		
		boolean isSupported = true;
		
		if (theImageSet == null)
		{
			isSupported = false;
		}
		else if (theImageSet instanceof ImageSet)
		{
			// allow only one series
			ImageSet anImageSet = (ImageSet)theImageSet;
			List<Series> aSeriesList = anImageSet.getAllSeries();
			
			// A null list, an empty list, or two or more series all reject the set.
			if (aSeriesList != null
				&& aSeriesList.size() == 1)
			{
				Series aSeries = aSeriesList.get(0);
				
				if (!isSupportedSeries(aSeries))
				{
					isSupported = false;
				}
			}
			else 
			{
				isSupported = false;
			}
		}
		else
		{
			Series aSeries = null;
			
			// For other read-only sets, the elements must all share one owning series, compared by
			// reference, and null elements are skipped. For example, owners A, A, B reset aSeries
			// to null at B and stop the loop. A set whose elements are all null also leaves
			// aSeries null, so it is rejected.
			ImageSetElement[] aSet = theImageSet.toArray();
			
			for(ImageSetElement anImageSetElement : aSet)
			{
				if (anImageSetElement != null)
				{
					if (aSeries == null)
					{
						aSeries = anImageSetElement.getImage().getOwner();
					}
					else if (aSeries != anImageSetElement.getImage().getOwner())
					{
						aSeries = null;
						break;
					}
				}
			}
			
			// The empty branch keeps isSupported true, so sub-images of one series with a
			// supported modality pass.
			if (aSeries != null
				&& isSupportedModality(aSeries.getModality()))
			{
				// allow sub-images
			}
			else
			{
				isSupported = false;
			}
		}
		
		return isSupported;
	}

	
	/**
	 * Test if the series is a CT, MR, PT or NM
	 */
	public static boolean isSupportedSeries(Series theSeries)
	{
		return theSeries != null && isSupportedModality(theSeries.getModality());
	}

	/**
	 * Test if the modality is CT, MR, PT or NM
	 */
	public static boolean isSupportedModality(String theModality)
	{
		// The match is exact and case-sensitive, so "ct" or "CT " is rejected.
		return theModality != null
			&& (theModality.equals("CT")
				|| theModality.equals("MR")
				|| theModality.equals("PT")
				|| theModality.equals("NM"));
	}
}
