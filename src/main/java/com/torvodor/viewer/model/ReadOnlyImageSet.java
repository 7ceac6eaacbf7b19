package com.torvodor.viewer.model;

import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.util.ImagePositionRelativeToPatient;
import com.torvodor.viewer.app.RegistrationTransformation;
import com.torvodor.viewer.app.StudyManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.vecmath.Point3d;

/**
 *  Interface for a list of image frames. The interface
 *  is read-only. Classes that have to update or extend
 *  a list of image frames should extend {@link ImageSet}
 *  instead. This interface is the one that should be
 *  used by code that will just want to view or read 
 *  through a list of image frames.  
 */
public interface ReadOnlyImageSet {

    /**
     * Lookup result codes. All are negative, so any value >= 0 is a valid 0-based index into this
     * set and any negative value is a miss. The specific code tells the caller why no frame was
     * chosen. NOT_FOUND is the -1 that the single-reason lookups document. New codes must stay
     * negative and distinct from these six.
     */
    public static final int NOT_FOUND = -1;
    public static final int NOT_FOUND_NO_POSITION_OR_ORIENTATION = -2;
    public static final int NOT_FOUND_NO_IMAGES_SAME_AXIS = -3;
    public static final int NOT_FOUND_MULTIFRAME = -4;
    public static final int NOT_FOUND_MISSING_VIEW_DATA = -5;
    public static final int NOT_FOUND_NO_LINKING_ENABLED = -6;

    /**
     * Return the total number of frames in this image set
     * 
     * @return total number of frames
     */
    public abstract int getImageFrameCount();

    /**
     * Return the index of the frame corresponding to the given image
     * and frame number, if it exists, or NOT_FOUND (-1) otherwise.
     * 
     * @param theImage a single or multiple-frame image
     * @param theFrameNumber a frame number (1- based) within {@code theImage}
     * @return index of the frame if it exists, or NOT_FOUND (-1) otherwise.
     */
    public abstract int getImageFrameIndex(Image theImage, int theFrameNumber);

    /**
     * Return the image set element at the given position
     * 
     * @param theIndex 0-based index
     * @return image set element at index
     * 
     * @throws IndexOutOfBoundsException if the index is out of range (index < 0
     *             || index >= size())
     */
    public ImageSetElement getImageSetElement(int theIndex);

    /**
     * Returns the underlying image list. Use this only if you know what you are
     * doing. Otherwise use getImageSetElement(index).
     * 
     * @return underlying image list.
     */
    public List<Image> getImageList();

    /**
     * Returns the first image in the image set
     * This includes the pixel data but no image frame
     * TODO: convert this to first image set element
     * 
     * @return the first image in the set
     */
    public Image getFirstImage();

    /**
     *  Return the number of frames in the this image set
     *  corresponding to the specified series.
     *  
     * @param theSeries a series.
     * @return the number of frames corresponding to the specified series in
     *         this image set.
     */
    public int getSeriesFrameCountInCollection(Series theSeries);

    /**
     * Return the index of the first frame in this image set
     * corresponding to the specified series.
     * 
     * @param theSeries a series
     * @return the index of the first frame in this image set
     *         corresponding to the specified series.
     */
    public int getFirstFrameIndex(Series theSeries);

    /**
     * Return an array of doubles where the first element represents
     * the minimum slice thickness in the collection of images in this
     * set. The second element represents the maximum slice
     * thickness in the collection of images in this set.
     * @return an array of doubles where the first element represents
     *  the minimum slice thickness in the collection of images in this
     *  set. The second element represents the maximum slice
     *  thickness in the collection of images in this set.
     */
    public double[] getMinimumAndMaximumSliceThickness();

    /**
     * Returns the index of the frame in the collection that is closest to the 
     * image and frame number passed in, false otherwise
     * 
     * @param theImage
     * @param theFrameIndex
     * @param theSensitivity (e.g. a fraction of 1 used as counter for image closeness, larger value means more images eliminated)
     * @return index of image that is the closest to the image and frame
     *         specified by theImage and theFrameIndex, NOT_FOUND otherwise.
     */
    public int getClosestFrameIndex(Image theImage, int theFrameIndex,
            double theSensitivity);

    /**
     * Returns the index of the frame in the specified series that is closest to
     * the set of RCS coordinates passed in, NOT_FOUND otherwise.
     * 
     * @param theSeriesInstanceUID SeriesInstanceUID of the image series.
     * @param thePosition Set of RCS Coordinates.
     * 
     * @return Index of the frame in this result set that is closest to the point passed in.
     *         NOT_FOUND if there is no frame in this result set.
     */
    public int getIndexOfFrameClosestToPoint(String theSeriesInstanceUID,
            ImagePositionRelativeToPatient thePosition);

    /**
     * Returns the index of the frame in the collection that is closest to the
     * image and frame number passed in OR if theClosestPointToFrame is not null,
     * the frame that is closest to the point.
     * 
     * @param theImage
     * @param theFrameIndex
     * @param theOtherImage will use this image's geometry to find the closest match
     * @param theClosestPointToFrame if not null, this will over-ride the geometry from 
     *                             theImage/theFrameIndex and this point will be used
     *                             to find the closet match
     * @param theSensitivity which is just a percentage of a pixel 
     * @return index of image that is the closest to the image and frame
     *         specified by theImage and theFrameIndex, NOT_FOUND otherwise.
     */
    public int getClosestFrameIndex(Image theImage, int theFrameIndex,
            Image theOtherImage, Point3d theClosestPointToFrame,
            double theSensitivity);

    public int getClosestFrameIndexUsingRegistration(Image theImage,
            int theFrameIndex, RegistrationTransformation theRT);

    /**
     * 
     * @param theFrame
     * @param theFrameNumber
     * @param chkSpacing
     * @param chkOrientation
     * @param chkPosition
     * @return index of the frame in the collection that is paired with or similiar to
     *              the frame number passed in.
     * 
     * @retval >= 0 paired or close frame
     * @retval -1 (Not found) -> did specify at least position or orientation
     * @retval -2 (Not found) -> there are no images with the same orientation (i.e. looking at the light box or VR STC view)
     * @retval -3 (Not found) -> there is nothing with a slice spacing that we believe we can do anything useful with
     */
    public abstract int getPairedOrSimilarFrameIndex(Image theFrame,
            int theFrameNumber, boolean chkSpacing, boolean chkOrientation,
            boolean chkPosition);

    /**
     * Checks if the image set can be used in 3d
     * 
     * @return If is valid for 3d
     */
    public boolean isValidFor3d();

    /**
     * Checks if we think the order of the images in the series is "wrong".
     * 
     * NOTE: THIS IS VALID FOR OEM, do not call otherwise
     * 
     * @return true if order of images (dicom header) is ordered reverse of how we think it should be,
     * otherwise false
     */
    public boolean isImageIndexReversed();

    /**
     * Allows invalidation of an image set
     * 
     * @param isValid Is image set valid for use in 3d
     */
    public void setValidFor3d(boolean isValid);

    /**
     * Returns the elements of the set as an array. The method constructs a new
     * ImageSetElement array with a size that corresponds exactly to the number
     * of elements in the set. Returns an array that contains all the elements
     * in the set.
     * 
     * @return An array of all the elements in the set.
     */
    public ImageSetElement[] toArray();

    /**
     * Return an array of image set whose elements are images in this set
     * or the image set intersection if {@code theFirstIndex} or
     * {@code theLastIndex} is negative. Each resulting image set contains
     * only contiguous images. If two contiguous images belong to different
     * images series or image subsets, the images will appear within two
     * different resulting image sets.
     * 
     * @param theFirstIndex 0-based inclusive index or negative number for
     *               the beginning of the set intersection
     * @param theLastIndex 0-based exclusive index or negative number for
     *               the end of the set intersection.
     * @return
     */

    public abstract ArrayList<ReadOnlyImageSet>[] getContiguousSpans(
            int theFirstIndex, int theLastIndex);

    /**
     * Return an array of ImageSet objects, where each object
     * contains images with the same EchoNumber
     * 
     * @return an array of ImageSet objects, where each object
     *         contains images with the same EchoNumber
     */
    public abstract ArrayList<ReadOnlyImageSet>[] splitByEchoNumber();

    /**
     * Return true if this image set is a BTO image set
     * @return
     */
    public boolean isBTOImageSet();

    public boolean isBTOMultiframeSet();

    /**
     * Return an array of ReadOnlyImageSet objects that details the splitting of the frames
     * of the data set into sub-blocks of images that transition from one acquisition position
     * to another. Transition points are determined by searching for a negative change in image
     * position. Once a transition point is found, subsequent images
     * are compared with that position and if they match within some positive and negative bounds
     * then they are considered to be within the same acquisition protocol. The splitting
     * is done after all of these sequential positional changes are skipped over, and looks for
     * the next negative position change.
     * 
     * @param theBreakThreshold  is used to specify the positive and negative bounds above
     *             (as suggested by it's name) which is used to group together images which
     *             transition back to positions they have been in previously within the same data set.
     * @return
     */
    public abstract ArrayList<ReadOnlyImageSet>[] splitAtPositionalSequenceBreaks(
            int theBreakThreshold);

    /**
     * Returns an iterator over all the elements in this set
     * 
     * @return An iterator over all the elements in this set
     */
    Iterator<ImageSetElement> iterator();

    /**
     * Returns the number of elements in this set (its cardinality).
     * 
     * @return The number of elements in this set (its cardinality).
     */
    int size();

    /**
     * Returns true if this set contains no elements.
     * 
     * @return true if this set contains no elements.
     */
    boolean isEmpty();

    /**
     * Removes all elements from this set.
     */
    void clear();

    /**
     * Returns an arbitrary string representation. Should be unique for the
     * lifetime of the object, but JVM alterable.
     */
    String getImageSetDescription();

    /**
     * Gets the Image Set number, of the form Sstudyidxseriesidx.setnumber.subset e.g.
     * S22S1.1.1 or C2S2.3.1 for OEM and non OEM respectively.
     * 
     * This value is synthesized for OEM case as a combination of bullseye orientation and upper left hand
     * corner, and we are leaning on the winners balance / updateImageNumbers to come up with that for you.
     * 
     * @return The image set's DICOM type. In OEM, this will have a study  index and series index, or else
     * it will have the classification number for it.
     */
    String getImageSetNumber();

    /**
     * Gets the 'subset' component of the Image Set number.
     * This is the imageNumScheme described above.
     * 
     * @return Image Set number (final component) value.
     */
    int getImageSubsetNumber();

    /**
     * Returns the study that this image set belongs to (if any).
     */
    Study getStudy();

    /**
     * Sorts the list of images in {@code theImageSet} according to the specified
     * series comparator and image comparator. The resulting list of images can either
     * replace {code theImageSet} (destructive sorting) or became a new list of images
     * in a new copy of that image set (non-destructive sorting).
     * The second argument is the number of images in the sorted list that have the
     * same comparable value as the first image in the list and whose comparable value
     * is different from the first image.
     * 
     * @param theSeriesComparator
     * @param theImageComparator
     * @return
     */
    ReadOnlyImageSet sort(Comparator<Series> theSeriesComparator,
            Comparator<Image> theImageComparator);

    /**
     * Multi-key sort. It returns one SortResult per sorted set, each paired with its count,
     * instead of the single set that the comparator overload returns.
     */
    ArrayList<SortResult> sort(ArrayList<SortKey> theSortKeys,
            StudyManager theStudyManager);

    /**
     * Encapsulates a sort result.
     */
    public class SortResult {

        /** The one and only sorted series */
        private final ReadOnlyImageSet itsSortedImages;

        /**
         *  The number of images of this series
         *  in the sorted list that have the same
         *  comparable value as the first image in the
         *  series but whose comparable value is 
         *  different from the first image.
         */
        private final int itsSortedImageCount;

        /**
         *  Construction
         *  @param theSortedImages 
         *  @param theSortedImageCount  The number of images of this series
         *  in the sorted list that have the same
         *  comparable value as the first image in the
         *  series but whose comparable value is 
         *  different from the first image.
         */
        public SortResult(ReadOnlyImageSet theSortedImages,
                final int theSortedImageCount) {
            // Both fields are final and set only here, so a SortResult never changes after
            // construction. The image set is kept as the reference passed in.
            itsSortedImages = theSortedImages;
            itsSortedImageCount = theSortedImageCount;
        }

        /**
         *  Return the one and only sorted series 
         */
        public final ReadOnlyImageSet getSortedImages() {
            return itsSortedImages;
        }

        /**
         *  Return the number of images of this series
         *  in the sorted list that have the same
         *  comparable value as the first image in the
         *  series but whose comparable value is different
         *  from the first image.
         */
        public final int getSortedImageCount() {
            return itsSortedImageCount;
        }
    }

    /**
     * Encapsulates a sort key consisting of a
     * sort tag and a sort direction
     * (e.g. SERIES_RELEVANCE ASCENDING)
     */
    public class SortKey {

        // Contains the sort tag to use to sort
        // the elements in the list
        public final int itsTag;

        // True if sort should be ascending or
        // false if descending
        public final boolean itsAscending;

        /**
         *  Constructor
         */
        public SortKey(int theTag, boolean theAscendingFlag) {
            // Public final fields, so a key cannot change after construction and one instance can
            // be reused across sorts. The meaning of itsTag is left to the sort implementation.
            itsTag = theTag;
            itsAscending = theAscendingFlag;
        }
    }
}
