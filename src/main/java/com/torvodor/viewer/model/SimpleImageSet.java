package com.torvodor.viewer.model;

import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.util.ImagePositionRelativeToPatient;
import com.torvodor.util.SortableArrayList;
import com.torvodor.viewer.app.RegistrationTransformation;
import com.torvodor.viewer.app.StudyManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;

/**
 * The SimpleImageSet is an ordered set of Images (and frames) from a single
 * Study. The images are stored in "SeriesOrder" order e.g. the elements of the
 * first Series are first, then the elements of the second series etc.
 */
public class SimpleImageSet implements ReadOnlyImageSet
{
	protected String m_imageSetDescription;

	public synchronized String getImageSetDescription()
	{
		return m_imageSetDescription;
	}
	
	protected String m_imageSetNumber;

	public synchronized String getImageSetNumber()
	{
		return m_imageSetNumber;
	}

	public synchronized int getImageSubsetNumber() {
		return m_imageSubsetNumber;
	}

	private int m_imageSubsetNumber;

	public synchronized void setImageSubsetNumber(int theNumber) {
		m_imageSubsetNumber = theNumber;
	}

    /**
     * Constructor
     *
     * @param associatedPrimaryStudy Study
     */
    public SimpleImageSet(Study associatedPrimaryStudy)
    {
        itsElements = new SortableArrayList<ImageSetElementImpl>();
        m_associatedPrimaryStudy = associatedPrimaryStudy;
    }

    /**
     * Constructor
     *
     * @param associatedPrimaryStudy      Study
     * @param theDescription the description of the new series
     * @param theSeriesNumber the number of the new series
     */
    public SimpleImageSet(Study associatedPrimaryStudy,
                                  String theDescription, String theSeriesNumber)
    {
        itsElements = new SortableArrayList<ImageSetElementImpl>();
        m_associatedPrimaryStudy = associatedPrimaryStudy;
        m_imageSetDescription = theDescription;
        m_imageSetNumber = theSeriesNumber;
    }

    /**
     * This constructor creates an ImageSet with the specified initial capacity,
     * that is empty (size == 0).
     *
     * @param theInitialCapacity capacity - the initial number of images the ImageSet can hold before
     *                it grows
     * @param associatedPrimaryStudy Study
     */
    public SimpleImageSet(int theInitialCapacity, Study associatedPrimaryStudy)
    {
        itsElements = new SortableArrayList<ImageSetElementImpl>(theInitialCapacity);
        m_associatedPrimaryStudy = associatedPrimaryStudy;
    }

    /**
     * This constructor creates an ImageSet from a Collection of Images.
     *
     * @param theAssociatedPrimaryStudy Study
     * @param theImages Collection
     */
    public SimpleImageSet(Study theAssociatedPrimaryStudy, Collection<Image> theImages)
    {
        itsElements = new SortableArrayList<ImageSetElementImpl>(theImages.size());
        m_associatedPrimaryStudy = theAssociatedPrimaryStudy;
        for (Image anImage : theImages)
        {
            add(anImage);
        }
    }

    //======================================================================
    // Non-Image Frame Search Operations
    //======================================================================
    public int getClosestFrameIndex(Image theImage,
                                             int theFrameNumber,
                                             double theAngularTolerance)
    {
        //TODO: revisit this class and make this do something.
        return -1;
    }

    public int getClosestFrameIndex( Image theTargetImage,
                                              int theFrameNumber,
                                              Image theReferenceImage,
                                              Point3d thePositionalOffsets,
                                              double theAngularTolerance)
    {
        //TODO: Currently this code is not hooked up to solve
        // this problem for CT/MR.
        return -1;
    }

    public int getClosestFrameIndexUsingRegistration(Image theTargetImage, int theFrameNumber, RegistrationTransformation transform)
    {
        //TODO: Currently this code is not hooked up to solve this problem
        // for CT/MR.
        return -1;
    }

    public ArrayList<ReadOnlyImageSet>[] getContiguousSpans(int theMinimumSpanLength, int theMaximumGap)
    {
        //TODO: Currently this code is not hooked up to solve this problem
        // for CT/MR.
        return null;
    }
    
    public ArrayList<ReadOnlyImageSet>[] splitAtPositionalSequenceBreaks(int theMinimumSetSize)
    {
        //TODO: Currently this code is not hooked up to solve this problem
        // for CT/MR.
        return null;
    }
    
    public ArrayList<ReadOnlyImageSet>[] splitByEchoNumber()
    {
    	//TODO: Currently this code is not hooked up to solve this problem
        // for CT/MR.
    	return null;
    }
    
    /**
     * Returns an array such that [minThickness, maxThickness], where
     * minThickness is the minimum of the slice thicknesses of all images in
     * the ImageSet, and maxThickness is the maximum of the slice thicknesses
     * of all images in the ImageSet. If any frame in the ImageSet has a slice
     * thickness that is not positive, or the ImageSet is empty, then both
     * values in the returned array are set to -1, otherwise the minimum and
     * maximum values are positive.
     *
     * @return array with 2 elements where the first is the minimum slice thickness,
     *         and the second is the maximum slice thickness
     */
    public double[] getMinimumAndMaximumSliceThickness()
    {
        // Min starts at Double.MAX_VALUE so the first positive thickness replaces it; max starts
        // at -1, which also marks that nothing was seen.
        double[] aReturn = new double[]{Double.MAX_VALUE, -1};

        for (ImageSetElementImpl anElement : itsElements)
        {
            Image aCurrentImage = anElement.getImage();
            int aCurrentFrameNumber = anElement.getImageFrameNumber();
            double aThickness = aCurrentImage.getSliceThickness(aCurrentFrameNumber);
            if (aThickness > 0) {
                if (aThickness < aReturn[0])
                {
                    aReturn[0] = aThickness;
                }
                if (aThickness > aReturn[1])
                {
                    aReturn[1] = aThickness;
                }
            }
            else {
                // One non-positive thickness invalidates the whole result, so both values are
                // forced to -1 and the scan stops.
                aReturn[0] = -1;
                aReturn[1] = -1;
                break;
            }
        }
        // Reached with aReturn[1] still -1 only when no thickness was seen, i.e. the set is empty;
        // this replaces the Double.MAX_VALUE start value with -1. Example: thicknesses 1.25 and
        // 2.5 give {1.25, 2.5}, while a single 0 anywhere gives {-1, -1}.
        if (aReturn[1] == -1) {
            aReturn[0] = -1;
        }
        return aReturn;
    }

    public synchronized int getFirstFrameIndex(Series theSeries)
    {
        // -1 when no frame of this Series has been added.
        SeriesInfo info = itsSeriesInfo.get(theSeries);
        
        if (info != null)
        {
            return info.getFirstFrameIndex();
        }

        return -1;
    }

    /**
     * Defaults to false; only setValidFor3d changes it.
     */
    private boolean m_validFor3d = false;

    public boolean isValidFor3d()
    {
        return m_validFor3d;
    }

    /** Use to set whether an image set should be used for 3D or not. Eg to
     * override the default, use in conjunction with sort() method, which
     * always returns false for this value.
     */
    public void setValidFor3d(boolean theValue)
    {
        m_validFor3d = theValue;
    }

    public synchronized ImageSetElement getImageSetElement(int theImageFrameIndex)
    {
    	int aFrameIndex = theImageFrameIndex;
    	// Out-of-range indices are clamped instead of rejected: with 10 elements, -3 maps to 0 and
    	// 12 maps to 9.
    	if (aFrameIndex < 0)
        	aFrameIndex = 0;
    	if (aFrameIndex >= itsElements.size())
    		aFrameIndex = itsElements.size() - 1;
    	// Only an empty set gets here with -1: the lower clamp sets 0, then the upper clamp sets
    	// size() - 1.
    	if (aFrameIndex == -1)
            throw new ArrayIndexOutOfBoundsException("getImageSetElement("
                    + theImageFrameIndex
                    + "): the ImageSet is empty");
    	
        return itsElements.get(aFrameIndex);
    }

    public int getImageFrameCount()
    {
        return size();
    }

    public int getImageFrameIndex(Image theImage, int theFrameNumber)
    {
    	for (int anIndex = 0; anIndex < itsElements.size(); ++anIndex)
    	{
    		ImageSetElement anElement = itsElements.get(anIndex);
    		// Images are matched by identity, not equals().
    		if (anElement.getImageFrameNumber() == theFrameNumber && anElement.getImage() == theImage)
    		{
    			return anIndex;
    		}
    	}
    	
        return NOT_FOUND;
    }
    
	public List<Image> getImageList()
    {
    	// The set collapses the many elements of a multi-frame Image to one entry, in the order of
    	// this set.
    	LinkedHashSet<Image> anImageSet = new LinkedHashSet<Image>();
		for (ImageSetElement anElement : itsElements)
		{
			anImageSet.add(anElement.getImage());
		}
		List<Image> imageList = new ArrayList<Image>();
		for (Image anImage : anImageSet)
		{
			imageList.add(anImage);
		}
		
		return imageList;   	
    }
	
    public Image getFirstImage()
    {
    	if (itsElements != null && !itsElements.isEmpty())
            return itsElements.get(0).getImage();
    	
    	return null;
    }
    private Boolean isBtoImageSet = null;
    public synchronized boolean isBTOImageSet()
    {
    	// The answer is taken from the first element only and cached; add() and clear() never
    	// reset the cache. An empty set returns false without caching, so the value is computed on
    	// a later call.
    	if(isBtoImageSet == null)
    	{
	    	// assume all images are BTO images or not
	        if (itsElements == null || itsElements.isEmpty())
	            return false;
	        
	        isBtoImageSet = itsElements.get(0).getImage().isBTOImage();
    	}
        return isBtoImageSet;
    }
    
    /**
    The method gives true if there is one multi-frame bto image in the series.
    **/
    private Boolean isBtoMultiframeSet = null;
    public synchronized boolean isBTOMultiframeSet(){
    	// True when any element is a BTO image with more than one frame. As above, an empty set
    	// returns false uncached, and a computed value is kept for good.
    	if(isBtoMultiframeSet == null){
	    	if (itsElements != null && !itsElements.isEmpty()){
	    		isBtoMultiframeSet = false;
	    		for (int i=0; i<itsElements.size(); i++){
	        		if(itsElements.get(i).getImage().isBTOImage() && (itsElements.get(i).getImage().getNumberOfFrames() > 1)){
	        			isBtoMultiframeSet = true;
	        			break;
	        		}else{
	        			isBtoMultiframeSet = false;
	        		}
	        	} 
	    	}
	    	else{
	    		return false;
	    	}
	    	return isBtoMultiframeSet;
    	}else{
    		return isBtoMultiframeSet;
    	}
    }
    
    
    /**
     * Returns the value indicating whether the indexing of the ImageSet frames
     * has been determined to be in a reversed order. The value is determined
     * once by {@link ImageSetUtils#isImageSetIndexReversed} and then cached.
     *
     * @return boolean indicating if indices are reversed.
     */
    private Boolean isIndexReversed = null;
    public synchronized boolean isImageIndexReversed()
    {
    	
    	// Computed once by ImageSetUtils and cached; later adds or clear() do not reset it.
    	if(isIndexReversed==null)
    	{
	    	isIndexReversed = ImageSetUtils.isImageSetIndexReversed(this);
    	}
 	
    	return isIndexReversed;
    }
    
    /**
     * Not supported by this ImageSet.
     *
     * @return always -1
     */
    public int getPairedOrSimilarFrameIndex(Image theTargetImage, int theFrameNumber, boolean theUseViewModifierCodePreference, boolean theUsePresentationIntentTypePreference, boolean theUseBodyPartExaminedPreference){
    	//TODO: Currently this code is not hooked up to solve this problem
        // for CT/MR.
    	
    	return -1;
    }
    
    public synchronized int getSeriesFrameCountInCollection(Series theSeries)
    {
        SeriesInfo info = itsSeriesInfo.get(theSeries);

        if (info != null)
        {
            // Number of frames of this Series added so far; -1 when none.
            return info.getTotalSeriesFramesInCollection();
        }
        
        return -1;
    }

    //======================================================================
    // Set-like Operations
    //======================================================================
    /* (non-Javadoc)
     * @see com.torvodor.viewer.model.ReadOnlyImageSet#iterator()
     */
    public synchronized Iterator<ImageSetElement> iterator()
    {
    	// Wraps the element iterator only to widen its element type. remove() deletes from the
    	// backing list but leaves the per-series counts and first indices as they were. Only
    	// creating the iterator holds this set's lock; traversal does not.
    	final Iterator<ImageSetElementImpl> anIterator = itsElements.iterator();
    	return new Iterator<ImageSetElement>()
    	{

			public boolean hasNext()
			{
				return anIterator.hasNext();
			}

			public ImageSetElement next()
			{
				return anIterator.next();
			}

			public void remove()
			{
				anIterator.remove();
			}};
    }

    public synchronized boolean isEmpty()
    {
        return itsElements.isEmpty();
    }

    public synchronized int size()
    {
        return itsElements.size();
    }

    public synchronized ImageSetElement[] toArray(ImageSetElement[] theDestination)
    {
        return itsElements.toArray(theDestination);
    }

    public synchronized ImageSetElement[] toArray()
    {
        return itsElements.toArray(new ImageSetElement[itsElements.size()]);
    }

    public synchronized void clear()
    {
        itsElements.clear();
        itsSeriesInfo.clear();
    }

    //======================================================================
    // Miscellaneous Operations
    //======================================================================
    public synchronized Study getStudy()
    {
        return m_associatedPrimaryStudy;
    }

    /**
     * Adds all frames of all Images of a Series to the ImageSet.
     * Use {@link #clear()} to empty the ImageSet.
     *
     * @param theSeries the Series whose Images are added
     */
    public synchronized void add(Series theSeries)
    {
        add(theSeries, 0, theSeries.getImageCount());
    }
    
    /**
     * Adds the frames of the Images of a Series to the ImageSet, starting at
     * {@code theFirstImageIndex} (inclusive) and ending at
     * {@code theEndImageIndex} (exclusive).
     * Use {@link #clear()} to empty the ImageSet.
     *
     * @param theSeries the Series whose Images are added
     * @param theFirstImageIndex index of the first Image of the Series to include
     * @param theEndImageIndex index of the first Image of the Series to exclude
     */
    public synchronized void add(Series theSeries, int theFirstImageIndex, int theEndImageIndex)
    {
        // Description and number come from the first Series added, unless a constructor set the
        // description; later adds never change them.
        if (m_imageSetDescription == null){
            m_imageSetDescription = theSeries.getSeriesDescription();
            m_imageSetNumber = theSeries.getSeriesNumber();
        }
        // These checks only run with assertions enabled; equal first and end indices add nothing.
        assert (theFirstImageIndex >= 0);
        assert (theFirstImageIndex <= theEndImageIndex);

        // Reserves one slot per Image up front; multi-frame Images grow the list further below.
        itsElements.ensureCapacity(itsElements.size() + theEndImageIndex - theFirstImageIndex);
        for (int anIndex = theFirstImageIndex; anIndex < theEndImageIndex; ++anIndex)
        {
            Image anImage = theSeries.getImage(anIndex);
            int aFrameCount = anImage.getNumberOfFrames();
            itsElements.ensureCapacity(itsElements.size() + aFrameCount);
            for (int aFrameNumber = 0; aFrameNumber < aFrameCount; ++aFrameNumber)
            {
                addInternal(anImage, aFrameNumber);
            }
        }
    }

    /**
     * Adds all frames of a single Image to the ImageSet.
     * Use {@link #clear()} to empty the ImageSet.
     *
     * @param theImage the Image to add
     */
    public synchronized void add(Image theImage)
    {
        // Falls back to the owning Series' description and number when none was set.
        if (m_imageSetDescription == null) {
            m_imageSetDescription = theImage.getOwner().getSeriesDescription();
            m_imageSetNumber = theImage.getOwner().getSeriesNumber();
        }
        int aFrameCount = theImage.getNumberOfFrames();
        itsElements.ensureCapacity(itsElements.size() + aFrameCount);
        for (int aFrameNumber = 0; aFrameNumber < aFrameCount; ++aFrameNumber)
        {
            addInternal(theImage, aFrameNumber);
        }
    }

    /**
     * Adds all frames of a list of Images to the ImageSet.
     * Use {@link #clear()} to empty the ImageSet.
     *
     * @param theImages the Images to add
     */
    public synchronized void add(List<Image> theImages)
    {
        for (Image anImage : theImages)
        {
            add(anImage);
        }
    }

    //======================================================================
    // Internal Operations
    //======================================================================
    protected void addInternal(Image theImage, int theFrameNumber)
    {
        Series aSeries = theImage.getOwner();
        // The new element always goes at the end, so the current size is its position; it is read
        // before the add so a new SeriesInfo records where the Series starts in this set.
        int anIndex = itsElements.size();

        SeriesInfo aSeriesInfo = itsSeriesInfo.get(aSeries);
        
        if (aSeriesInfo == null)
        {
            aSeriesInfo = addSeriesInfo(theImage, anIndex);
        }
        
        // The element's index in series is the count after incrementing, so it is 1-based: a
        // Series contributing 3 frames gets 1, 2 and 3, and a later add of the same Series
        // continues at 4.
        itsElements.add(anIndex, new ImageSetElementImpl(
                theImage,
                aSeriesInfo.incrementTotalSeriesFramesInCollection(1),
                theFrameNumber));
    }

    /**
     * Returns the SeriesInfo associated to the series of this image,
     * creating one with the given first frame index if none exists yet.
     *
     * @param theImage Image
     * @param theIndex the first frame index of the series in this ImageSet
     * @return SeriesInfo
     */
    private SeriesInfo addSeriesInfo(Image theImage, int theIndex)
    {
        Series aSeries = theImage.getOwner();
        SeriesInfo aSeriesInfo = itsSeriesInfo.get(aSeries);
        if (aSeriesInfo == null)
        {
            // The put sits behind a second null check so the first frame index is recorded once
            // per Series. The LinkedHashMap keeps Series in first-added order, which is the order
            // getAllSeries() returns before sorting.
            itsSeriesInfo.put(aSeries,
                    aSeriesInfo = new SeriesInfo(theIndex));
        }
        return aSeriesInfo;
    }

    public final List<Series> getAllSeries()
    {
        Set<Series> aSeriesSet = itsSeriesInfo.keySet();
        ArrayList<Series> aReturnList = new ArrayList<Series>(aSeriesSet.size());
        aReturnList.addAll(aSeriesSet);
        return aReturnList;
    }

    public ReadOnlyImageSet sort(Comparator<Series> theSeriesComparator,
                                         Comparator<Image> theImageComparator)
    {
        // Builds a new set instead of reordering this one; only the study is carried over, so
        // description and number come from the first image added, and isValidFor3d starts as
        // false.
        SimpleImageSet aResult = new SimpleImageSet(m_associatedPrimaryStudy);

        //First sort the Series
        SortableArrayList<Series> aSortedSeriesList = new SortableArrayList<Series>(itsSeriesInfo.size());
        aSortedSeriesList.addAll(getAllSeries());
        aSortedSeriesList.sort(theSeriesComparator);
        List<Image> anImagesInSet = getImageList();
        
        //Now sort the Images within each Series and add
        //them to the result.
        for (Series aSeries : aSortedSeriesList)
        {
            // Images come from this set's elements that belong to the Series.
            SortableArrayList<Image> aSortedImageList = new SortableArrayList<Image>();
            for (Image anImage : anImagesInSet)
            {
                if (aSeries.equals(anImage.getOwner()))
                {
                    aSortedImageList.add(anImage);
                }
            }
            aSortedImageList.sort(theImageComparator);
            
            aResult.add(aSortedImageList);
        }
        
        return aResult;
    }

    public synchronized ArrayList<SortResult> sort(ArrayList<SortKey> theSortKeys, StudyManager theStudyManager)
    {
        //Unsupported.
        throw new RuntimeException("SimpleImageSet does not support sorting the ImageSet");
    }

    //======================================================================
    // Internal Classes
    //======================================================================
    private final static class ImageSetElementImpl implements ImageSetElement
    {
        /**
         * 1-based position among the frames of the same Series in this set, as assigned in
         * addInternal.
         */
        public final int getImageFrameIndexInSeries()
        {
            return m_indexInSeries;
        }

        public final int getImageFrameNumber()
        {
            return m_frameNumber;
        }

        public final Image getImage()
        {
            return m_image;
        }

        ImageSetElementImpl(Image theImage, int theIndexInSeries, int theFrameNumber)
        {
            m_frameNumber = theFrameNumber;
            m_indexInSeries = theIndexInSeries;
            m_image = theImage;
        }

        private final Image m_image;
        private final int m_frameNumber;
        private final int m_indexInSeries;

		public String toString() {
            StringBuilder aBuffer = new StringBuilder(128);
            aBuffer.append("ImageSetElementImpl@");
            aBuffer.append(hashCode());
            aBuffer.append("[m_indexInSeries = ");
            aBuffer.append(m_indexInSeries);
            aBuffer.append(", m_frameNumber = ");
            aBuffer.append(m_frameNumber);
            aBuffer.append(", m_image = ");
            aBuffer.append(m_image.toString());
            aBuffer.append("]");
			return aBuffer.toString();
		}
		public String toDisplayString(){
            StringBuilder aBuffer = new StringBuilder(512);
            aBuffer.append("Index in Series =  ");
            aBuffer.append(m_indexInSeries);
            aBuffer.append("\nFrame number  = ");
            aBuffer.append(m_frameNumber);
            aBuffer.append("Image:\n");
            aBuffer.append(m_image.toDisplayString());
            return aBuffer.toString();
		}

    }
    
    /**
     * Per-Series bookkeeping: where the Series' first frame sits in this set and how many of its
     * frames were added.
     */
    private final static class SeriesInfo
    {
        SeriesInfo(int firstFrameIndex)
        {
            m_firstFrameIndex = firstFrameIndex;
        }

        final int getFirstFrameIndex()
        {
            return m_firstFrameIndex;
        }

        final synchronized int getTotalSeriesFramesInCollection()
        {
            return m_totalSeriesFramesInCollection;
        }

        final synchronized int incrementTotalSeriesFramesInCollection(
                int theSeriesFramesInCollectionIncrement)
        {
            return m_totalSeriesFramesInCollection += theSeriesFramesInCollectionIncrement;
        }

        private final int m_firstFrameIndex;
        private int m_totalSeriesFramesInCollection;
    }

    //======================================================================
    // Attributes
    //======================================================================
    private SortableArrayList<ImageSetElementImpl> itsElements;
    private Study m_associatedPrimaryStudy;
    private final LinkedHashMap<Series,SeriesInfo> itsSeriesInfo
            = new LinkedHashMap<Series,SeriesInfo>();

	public int getIndexOfFrameClosestToPoint(String theFrameOfReferenceUID,
			ImagePositionRelativeToPatient thePoint) {
		return -1;
	}

}
