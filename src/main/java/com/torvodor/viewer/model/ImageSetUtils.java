package com.torvodor.viewer.model;

import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.util.DefaultComparators;
import com.torvodor.util.ImageOrientationPositionSpacingAndSize;
import com.torvodor.viewer.util.StudyUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * 
 * Utility class for splitting and querying ImageSets.
 */
public class ImageSetUtils
{
	private static Logger itsLogger = Logger.getLogger(ImageSetUtils.class);
	/**
	 * Returns the argument itself when it already is an ImageSet, so anything later done to the
	 * result also changes the caller's set. Otherwise it builds a new ImageSet around the argument
	 * and copies the 3D flag, so isValidFor3d checks on the wrapper match the source.
	 */
	private static ImageSet getImageSetFromReadOnlyImageSet(ReadOnlyImageSet theReadOnlyImageSet)
	{
		ImageSet anImageSet = null;
		
		if (theReadOnlyImageSet instanceof ImageSet)
		{
			// theReadonlyImageSet already is an ImageSet, just cast it.
			anImageSet = (ImageSet) theReadOnlyImageSet;
		}
		else
		{
			// theReadonlyImageSet is not an ImageSet, so create one with
			// theReadOnlyImageSet in it, and copy the 3D validity flag.
			
			anImageSet = new ImageSet(theReadOnlyImageSet.getStudy());
			anImageSet.add(theReadOnlyImageSet);
			anImageSet.setValidFor3d(theReadOnlyImageSet.isValidFor3d());
		}
		
		return anImageSet;
	}

	/**
	 * Splits a ReadOnlyImageSet into a list of ImageSet(s). The images are first grouped by
	 * their parent Series, and each Series group is then split according to its modality.
	 * 
	 * @param theReadOnlyImageSet The ReadOnlyImageSet to be split
	 * @param theFor3d Indicates whether the split should create valid 3D stacks
	 * 
	 * @return List of split ImageSet(s), each assigned an image subset number.
	 */
	public static List<ImageSet> splitImageSet(ReadOnlyImageSet theReadOnlyImageSet, boolean theFor3d)
	{
		List<ImageSet> aSplitImageSetList = new ArrayList<ImageSet>();
		
		// Ensure theReadOnlyImageSet is an ImageSet, as the ImageSet utility
		// requests made further on require an ImageSet.
		
		ImageSet anImageSet = getImageSetFromReadOnlyImageSet(theReadOnlyImageSet);

		// Need to use a Map<Series, ImageSet> to separate an ImageSet into a subset of
		// ImageSets that consist only of ImageSetElements with the same parent Series.

		Map<Series, ImageSet> aSeriesImageSetMap = new HashMap<Series, ImageSet>();

		// Separate anImageSet into a Map<Series, ImageSet> first, by Series.
		
		List<Series> aSeriesList = anImageSet.getAllSeries();
		// With exactly one Series the original set is used whole, and duplicate elements are kept.
		// With no Series the map stays empty and the method returns an empty list.
		if (aSeriesList.size() == 1)
		{
			// anImageSet already contains ImageSetElements that have a single parent Series, 
			// no work necessary.
			
			aSeriesImageSetMap.put(aSeriesList.get(0), anImageSet);
		}
		else if (aSeriesList.size() > 1)
		{
			// anImageSet contains ImageSetElements that have multiple parent Series,
			// so we must reorganize it.
			
			Set<Image> set = new HashSet<Image>();
			
		    for (ImageSetElement anImageSetElement : anImageSet.toArray())
		    {
		       Image anImage = anImageSetElement.getImage();
				// There may be multiple (duplicate) ImageSetElements for the same Image.
				// Only need to add the Image once.
		       
		       if	(anImage != null && set.add(anImage))
		       {
		    	   // Images that have no owning Series are left out of every split set.
		    	   Series aSeries = anImage.getOwner(); 
			       if (aSeries != null)
			       {
			    	   ImageSet aSeriesImageSet = aSeriesImageSetMap.get(aSeries);
			    	   if (aSeriesImageSet == null)
			    	   {
			    		   aSeriesImageSet = new ImageSet(anImage.getOwner().getOwner());
			    		   aSeriesImageSetMap.put(aSeries, aSeriesImageSet);
			    	   }

			    	   aSeriesImageSet.add(anImage);
			       }
		       }
		    }

		    set.clear();
		}
		
		// Now split each Series ImageSet according to the modality of its Series.
		
		for (Map.Entry<Series, ImageSet> aSeriesImageSetEntry : aSeriesImageSetMap.entrySet())
		{
			Series aSeries = aSeriesImageSetEntry.getKey();
			ImageSet aSeriesImageSet = aSeriesImageSetEntry.getValue();
			
			if (aSeriesImageSet.size() > 0)
			{
				// Check to see if anImageSet is a BTOImageSet consisting of a single
				// multi-frame image. If so, just add it as it is, no splitting needed.
				
				List<Image> images = aSeriesImageSet.getImageList();
				// A BTO set holding one multi-frame image is returned whole. It skips both the
				// modality split and the 3D filter, so it is kept even when theFor3d is true.
				if (images.size() == 1 && aSeriesImageSet.isBTOImageSet() && images.get(0).getNumberOfFrames() > 1)
				{
					aSplitImageSetList.add(aSeriesImageSet);
				}
				else
				{
					String aModality = aSeries.getModality();
					if (aModality == null)
					{
						// No modality, handle it via the default case.
						
						aSplitImageSetList.addAll(ImageSetUtils.splitImageSetForDefault(aSeriesImageSet, theFor3d));
					}
					else if (StudyUtils.isModalitySimilarToCR(aModality) || StudyUtils.isOT_MG_ModalityRMI(aModality))
					{
						aSplitImageSetList.addAll(ImageSetUtils.splitImageSetForCr(aSeriesImageSet, theFor3d));
					}
					else if (aModality.equals("CT"))
					{
						aSplitImageSetList.addAll(ImageSetUtils.splitImageSetForCt(aSeriesImageSet, theFor3d));
					}
					else if (aModality.equals("MR"))
					{
						aSplitImageSetList.addAll(ImageSetUtils.splitImageSetForMr(aSeriesImageSet, theFor3d));
					}
					else if (aModality.equals("DX"))
					{
						aSplitImageSetList.addAll(ImageSetUtils.splitImageSetForCr(aSeriesImageSet, theFor3d));
					}
					else
					{
						// Any other modality is handled via the default case.
						
						aSplitImageSetList.addAll(ImageSetUtils.splitImageSetForDefault(aSeriesImageSet, theFor3d));
					}
				}
			}
		}
		
		// Every split ImageSet must be assigned its subset number.
		// A subset number of 0 is used when only one ImageSet
		// results from a split ImageSet operation. If more than one, start the
		// subset numbers for each ImageSet at 1.
		
		int aSubsetNumber = aSplitImageSetList.size() > 1 ? 1 : 0;
		
		// Numbers are handed out in list order. For example, three results get 1, 2 and 3, a
		// single result gets 0, and an empty list gets none.
		for (ReadOnlyImageSet aReadOnlyImageSet : aSplitImageSetList)
		{
			if (aReadOnlyImageSet instanceof ImageSet)
			{
				((ImageSet)aReadOnlyImageSet).setImageSubsetNumber(aSubsetNumber++);
			}
		}
		
		return aSplitImageSetList;
	}

	/**
	 * Utility method to separate a ReadOnlyImageSet into a list of ImageSet(s), for
	 * CR-like, DX and OT/MG images. Each image becomes its own ImageSet.
	 * Nothing is returned for 3D splits.
	 * 
	 * @param theReadOnlyImageSet The ReadOnlyImageSet to be split
	 * @param theFor3d Indicates whether the split should create valid 3D stacks or singles
	 * 
	 * @return List of single-image ImageSet(s), or an empty list for 3D.
	 */
	private static List<ImageSet> splitImageSetForCr(ReadOnlyImageSet theReadOnlyImageSet, boolean theFor3d)
	{
		List<ImageSet> aSplitImageSetList = new ArrayList<ImageSet>();
		
		// For 3D, CR-like, DX and OT/MG series contribute nothing to the split.
		if (theFor3d)
		{
			// These images are not used to generate a 3D volume, nothing to do.
		}
		else
		{
			// A frame count of 0 falls through both branches and yields an empty list.
			if (theReadOnlyImageSet.getImageFrameCount() == 1)
			{
				// mono-image, just add it.
				aSplitImageSetList.add(getImageSetFromReadOnlyImageSet(theReadOnlyImageSet));
			}
			else if (theReadOnlyImageSet.getImageFrameCount() > 1)
			{
				// One set is made per element, not per image, so duplicate elements of one image
				// produce separate sets. An element whose image yields no frames is dropped.
				ImageSetElement[] anImageSetElementList = theReadOnlyImageSet.toArray();
				for (int i=0; i<anImageSetElementList.length; i++)
				{
					ImageSet anImageSetToAdd = new ImageSet(theReadOnlyImageSet.getStudy());
					anImageSetToAdd.add(anImageSetElementList[i].getImage());
						
					if (anImageSetToAdd.getImageFrameCount() > 0)
					{
						aSplitImageSetList.add(anImageSetToAdd);
					}
				}
			}
		}
		
		return aSplitImageSetList;
	}
	
	/**
	 * Utility method to separate a ReadOnlyImageSet into a list of ImageSet(s), for
	 * CT images, first at positional sequence breaks and then into contiguous spans.
	 * 
	 * @param theReadOnlyImageSet The ReadOnlyImageSet to be split
	 * @param theFor3d Indicates whether only spans valid for 3D should be kept
	 * 
	 * @return List of split ImageSet(s).
	 */
	private static List<ImageSet> splitImageSetForCt(ReadOnlyImageSet theReadOnlyImageSet, boolean theFor3d)
	{
		List<ImageSet> aSplitImageSetList = new ArrayList<ImageSet>();
		
		// Ensure theReadOnlyImageSet is an ImageSet, as the ImageSet utility
		// requests made further on require an ImageSet.
		
		ImageSet anImageSet = getImageSetFromReadOnlyImageSet(theReadOnlyImageSet);
		
		// First, separate anImageSet at positional sequence breaks.
		
		ArrayList<ReadOnlyImageSet>[] aPositionalImageSetListArray = anImageSet.splitAtPositionalSequenceBreaks(8);
		
		// Now process each positional ImageSet by calculating contiguous spans and
		// add the span ImageSets to the aSplitImageSetList.
		
		// NOTE: the positional lists are processed from index 1 down to index 0.
		
		ArrayList<ReadOnlyImageSet> aPositionalImageSetList = null;

		for (int p=1; p>=0; p--)
		{
			aPositionalImageSetList = aPositionalImageSetListArray[p];
			
			for (ReadOnlyImageSet aReadOnlyPositionalImageSet : aPositionalImageSetList)
			{
				ImageSet aPositionalImageSet = getImageSetFromReadOnlyImageSet(aReadOnlyPositionalImageSet);
				// The try is per positional set. A failure loses only the rest of that set's
				// spans; spans already added stay in the result, and the loop goes on with the
				// next positional set.
				try
				{
					ArrayList<ReadOnlyImageSet>[] aSpanImageSetListArray = aPositionalImageSet.getContiguousSpans(8, 5);
	
					ArrayList<ReadOnlyImageSet> aSpanImageSetList = null;
	
					// NOTE: the span lists are processed from index 1 down to index 0.
					
					for (int s=1; s>=0; s--)
					{
						aSpanImageSetList = aSpanImageSetListArray[s];
					
						for (ReadOnlyImageSet aReadOnlySpanImageSet : aSpanImageSetList)
						{
							if (aReadOnlySpanImageSet.getImageFrameCount() > 0)
							{
								ImageSet aSpanImageSet = getImageSetFromReadOnlyImageSet(aReadOnlySpanImageSet);
								
								// For 3D, only spans flagged valid for 3D are kept. Otherwise
								// every non-empty span is kept.
								if (theFor3d && ! aSpanImageSet.isValidFor3d())
								{
									// Not valid for 3d, skip it.
								}
								else
								{
									aSplitImageSetList.add(aSpanImageSet);
								}
							}
						}
					}
				}
				catch (Exception anException)
				{
					itsLogger.warn("Problem with processing CT contiguous spans, some images not included in split.");
				}
			}
		}
		
		return aSplitImageSetList;
	}
	
	/**
	 * Utility method to separate a ReadOnlyImageSet into a list of ImageSet(s), for
	 * MR images, by echo number, temporal position identifier and positional sequence breaks.
	 *
	 * @param theReadOnlyImageSet The ReadOnlyImageSet to be split
	 * @param theFor3d Indicates whether the split should create valid 3D stacks
	 * 
	 * @return List of split ImageSet(s).
	 */

	@SuppressWarnings("unchecked")
	private static List<ImageSet> splitImageSetForMr(ReadOnlyImageSet theReadOnlyImageSet, boolean theFor3d)
	{
		List<ImageSet> aSplitImageSetList = new ArrayList<ImageSet>();

		// Ensure theReadOnlyImageSet is an ImageSet, as the ImageSet utility
		// requests made further on require an ImageSet.
		
		ImageSet anImageSet = getImageSetFromReadOnlyImageSet(theReadOnlyImageSet);
		
		// Split into echo number subsets (index 0) and the remaining sets (index 1).
		
		ArrayList<ReadOnlyImageSet>[] anEchoImageSetListArray = anImageSet.splitByEchoNumber();
		
		ArrayList<ReadOnlyImageSet> remainingImageSetList = anEchoImageSetListArray[1];
		for (ReadOnlyImageSet remainingNonEchoImageSet : remainingImageSetList)
		{
			if (remainingNonEchoImageSet.getImageFrameCount() > 0)
			{
				// When the sort returns null, that remainder set is skipped entirely.
				ReadOnlyImageSet aReadOnlySortedRemainingImageSet = remainingNonEchoImageSet.sort(DefaultComparators.getSeriesComparator(), DefaultComparators.getImageComparator());
				
				if (aReadOnlySortedRemainingImageSet != null)
				{
					ImageSet aSortedRemainingImageSet = getImageSetFromReadOnlyImageSet(aReadOnlySortedRemainingImageSet);
					
					// Now split into temporal position identifier (TPI) based ImageSet(s) and remaining.
					
					ArrayList<ReadOnlyImageSet>[] anTPIImageSetListArray = aSortedRemainingImageSet.splitByTemporalPostionIdentifier();

					ArrayList<ReadOnlyImageSet> anTPIImageSetList = anTPIImageSetListArray[0];
					for (ReadOnlyImageSet aReadOnlyTPIImageSet : anTPIImageSetList)
					{
						if (aReadOnlyTPIImageSet.getImageFrameCount() > 0)
						{
							ImageSet aTPIImageSet = getImageSetFromReadOnlyImageSet(aReadOnlyTPIImageSet);
							aSplitImageSetList.add(aTPIImageSet);
						}
					}

					// Now process the sets remaining after the TPI-based split by separating
					// them at positional sequence breaks.
					
					remainingImageSetList = anTPIImageSetListArray[1];
					
					// remainingImageSetList was reassigned just above. The outer loop still walks
					// the echo remainder, because an enhanced for evaluates its list only once.
					for (ReadOnlyImageSet remainingNonTPIImageSet : remainingImageSetList)
					{
						if (remainingNonTPIImageSet.getImageFrameCount() > 0)
						{
							aReadOnlySortedRemainingImageSet = remainingNonTPIImageSet.sort(DefaultComparators.getSeriesComparator(), DefaultComparators.getImageComparator());
							
							if (aReadOnlySortedRemainingImageSet != null)
							{
								aSortedRemainingImageSet = getImageSetFromReadOnlyImageSet(aReadOnlySortedRemainingImageSet);

								ArrayList<ReadOnlyImageSet>[] aPositionalImageSetListArray = aSortedRemainingImageSet.splitAtPositionalSequenceBreaks(8);

								// Process the positional lists from index 1 down to index 0.
								
								for (int p=1; p>=0; p--)
								{
									ArrayList<ReadOnlyImageSet> aPositionalImageSetList = aPositionalImageSetListArray[p];
									
									for (ReadOnlyImageSet aReadOnlyPositionalImageSet : aPositionalImageSetList)
									{
										if (aReadOnlyPositionalImageSet.getImageFrameCount() > 0)
										{
											ImageSet aPositionalImageSet = getImageSetFromReadOnlyImageSet(aReadOnlyPositionalImageSet);
											aSplitImageSetList.add(aPositionalImageSet);
										}
									}
								}
							}
						}
					}
				}
			}
		}
		
		// Add any echo number ImageSets after those from the remaining list.
		
		ArrayList<ReadOnlyImageSet> anEchoImageSetList = anEchoImageSetListArray[0];
		for (ReadOnlyImageSet aReadOnlyEchoImageSet : anEchoImageSetList)
		{
			if (aReadOnlyEchoImageSet.getImageFrameCount() > 0)
			{
				ImageSet anEchoImageSet = getImageSetFromReadOnlyImageSet(aReadOnlyEchoImageSet);
				aSplitImageSetList.add(anEchoImageSet);
			}
		}

		// Each candidate is re-split by contiguous spans with the 3D filter. Candidates with no
		// valid span disappear from the result.
		if (theFor3d)
		{
			// For 3D, each candidate set is further split into contiguous spans
			// valid for 3D via the default split.

			List<ImageSet> aCandidateSplitImageSetList = aSplitImageSetList;
			
			aSplitImageSetList = new ArrayList<ImageSet>(aCandidateSplitImageSetList.size());
			
			for (ImageSet aCandidateSplitImageSet : aCandidateSplitImageSetList)
			{
				List<ImageSet> aCandidateSecondarySplitImageSetList = splitImageSetForDefault(aCandidateSplitImageSet, true);
				
				aSplitImageSetList.addAll(aCandidateSecondarySplitImageSetList);
			}
		}
		
		return aSplitImageSetList;
	}
	
	/**
	 * Utility method to separate a ReadOnlyImageSet into a list of ImageSet(s) of
	 * contiguous spans, for images without a modality specific split.
	 * 
	 * @param theReadOnlyImageSet The ReadOnlyImageSet to be split
	 * 
	 * @param theFor3d Indicates whether only spans valid for 3D should be kept
	 * 
	 * @return List of split ImageSet(s).
	 */
	private static List<ImageSet> splitImageSetForDefault(ReadOnlyImageSet theReadOnlyImageSet, boolean theFor3d)
	{
		List<ImageSet> aSplitImageSetList = new ArrayList<ImageSet>();
		
		// Ensure theReadOnlyImageSet is an ImageSet, as the ImageSet utility
		// requests made further on require an ImageSet.
		
		ImageSet anImageSet = getImageSetFromReadOnlyImageSet(theReadOnlyImageSet);
		
		// Calculate contiguous spans and add the span ImageSets to the aSplitImageSetList.
		
		try
		{
			// The returned array has two span lists, walked index 1 first. If this throws, the
			// spans collected so far are returned.
			ArrayList<ReadOnlyImageSet>[] aSpanImageSetListArray = anImageSet.getContiguousSpans(8, 5);

			ArrayList<ReadOnlyImageSet> aSpanImageSetList = null;
			
			// NOTE: the span lists are processed from index 1 down to index 0.
			
			for (int s=1; s>=0; s--)
			{
				aSpanImageSetList = aSpanImageSetListArray[s];
				
				for (ReadOnlyImageSet aReadOnlySpanImageSet : aSpanImageSetList)
				{
					if (aReadOnlySpanImageSet.getImageFrameCount() > 0) // not sure can't be 0, but check
					{
						ImageSet aSpanImageSet = getImageSetFromReadOnlyImageSet(aReadOnlySpanImageSet);
						
						if (theFor3d && ! aSpanImageSet.isValidFor3d())
						{
							// Not valid for 3d, skip it.
							continue;
						}
						else
						{
							aSplitImageSetList.add(aSpanImageSet);
						}
					}
				}
			}
		}
		catch (Exception anException)
		{
			itsLogger.warn("Problem with processing contiguous spans, some images not included in split.");
		}
		
		return aSplitImageSetList;
	}
	
	/**
	 * Returns the first set, in list order, that holds an image whose server-independent SOP
	 * instance UID matches, ignoring case. Returns null if the list is null or nothing matches.
	 * theImageSetSOPInstanceUID must not be null whenever a set has elements, because
	 * equalsIgnoreCase is called on it.
	 */
	public static ReadOnlyImageSet getImageSet(List<ImageSet> theImageSetList, String theImageSetSOPInstanceUID)
	{
		ReadOnlyImageSet anImageSet = null;
		
		if (theImageSetList != null)
		{
			// Search through the list of ImageSets for the Image that has
			// a server independent SOP instance UID value equal to theImageSetSOPInstanceUID.

			for (ReadOnlyImageSet aReadOnlyImageSet : theImageSetList)
			{
				if (aReadOnlyImageSet != null)
				{
					for (ImageSetElement anImageSetElement : aReadOnlyImageSet.toArray())
					{
						String aServerIndependentSOPInstanceUID = anImageSetElement.getImage().getServerIndependentSOPInstanceUID();
						if (theImageSetSOPInstanceUID.equalsIgnoreCase(aServerIndependentSOPInstanceUID))
						{
							anImageSet = aReadOnlyImageSet;
							break;
						}
					}
					
					// The break above leaves only the element loop; this one stops the search over
					// sets.
					if (anImageSet != null)
					{
						break;
					}
				}
			}
		}
		
		return anImageSet;
	}
	
	/**
	 * Utility method to return the parent Series frameOfRefUid value. Intended for the first
	 * ImageSetElement of an ImageSet only.
	 * 
	 * @param theImageSet The ImageSet to get the frameOfRefUid value from
	 * 
	 * @return The parent Series frameOfRefUid String value of the first
	 * ImageSetElement of the ImageSet, or null if the ImageSet does not have an
	 * ImageSetElement at index 0 that references a Image object, or that
	 * Image objects owner reference is null.
	 */
	public static String getFrameOfRefUid(ReadOnlyImageSet theImageSet)
	{
		String aFrameOfRefUid = null;
		
		// The frame-count guard keeps the lookup of element 0 from running on an empty set.
		if (theImageSet != null && theImageSet.getImageFrameCount() > 0)
		{
			ImageSetElement anImageSetElement = theImageSet.getImageSetElement(0);
			if (anImageSetElement != null)
			{
				Image anImage = anImageSetElement.getImage();
				if (anImage != null)
				{
					Series aSeries = anImage.getOwner();
					if (aSeries != null)
					{
						aFrameOfRefUid = aSeries.getFrameOfRefUID();
					}
				}
			}
		}
		
		return aFrameOfRefUid;
	}
	
	/**
	 * Check if the imageSet index order is reversed, based on the distance along the normal
	 * from the first to the second image (or frame, for a single multi-frame image).
	 * @param imageSet
	 * @return true if that distance is negative, false otherwise
	 */
	public static  boolean isImageSetIndexReversed(ReadOnlyImageSet imageSet)
	{
		// Only the first two images, each at frame 0, or frames 0 and 1 of a lone multi-frame
		// image, decide the result. A distance of 0 counts as not reversed; for example -2.5 gives
		// true. Empty sets, a single single-frame image, and images with no frames all give false.
		List<Image> images = imageSet.getImageList();
		if(images.size() >= 2)
		{
			final Image im0 = images.get(0);
			final Image im1 = images.get(1);
			
			if(im0.getNumberOfFrames() > 0 && im1.getNumberOfFrames() > 0)
			{
				final ImageOrientationPositionSpacingAndSize imPos0 = im0.getImagePlanePositionAndBounds(0);
				final ImageOrientationPositionSpacingAndSize imPos1 = im1.getImagePlanePositionAndBounds(0);
				final double distanceAlongNormal = imPos1.getDistanceAlongNormal(imPos0);
				if(distanceAlongNormal >= 0)
					return false;
				else
					return true;
			}
		}
		else if(images.size() == 1)//multi-frame single image
		{
			final Image img = images.get(0);
			if(img.getNumberOfFrames() > 1)
			{
				final ImageOrientationPositionSpacingAndSize imPos0 = img.getImagePlanePositionAndBounds(0);
				final ImageOrientationPositionSpacingAndSize imPos1 = img.getImagePlanePositionAndBounds(1);
				final double distanceAlongNormal = imPos1.getDistanceAlongNormal(imPos0);
				if(distanceAlongNormal >= 0)
					return false;
				else return true;
			}
		}
		
		return false;
	}
	
}
