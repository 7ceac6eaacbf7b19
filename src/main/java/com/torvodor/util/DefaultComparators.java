package com.torvodor.util;

import com.torvodor.study.model.DICOMInstance;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.viewer.model.ImageSet;

import java.util.Comparator;
import java.util.Date;

/**
 * This class contains comparators for sorting entities the default way.
 */
public class DefaultComparators
{
	/**
	 * Get the default series comparator.
	 * @return the default series comparator.
	 */
	public static final Comparator<Series> getSeriesComparator()
	{
		// Each getter returns the same shared instance, and none of the comparators declares
		// fields.
		return SERIES_COMPARATOR;
	}
	
	/**
	 * Get the default image comparator.
	 * @return the default image comparator.
	 */
	public static final Comparator<Image> getImageComparator()
	{
		return IMAGE_COMPARATOR;
	}

	/**
	 * Get the default image comparator for MG studies.
	 * @return the default image comparator for MG studies.
	 */
	public static final Comparator<Image> getMGImageComparator()
	{
		return TOMO_COMPARATOR;
	}	
	
	/**
	 * Get the default imageset comparator for MG studies.
	 * @return the default image comparator for MG studies.
	 */
	public static final Comparator<ImageSet> getMGImageSetComparator()
	{
		return BTO_COMPARATOR;
	}	
	
	/**
	 * Get the default non image DICOM instance comparator.
	 * @return the default non image DICOM instance comparator.
	 */
	public static final Comparator<DICOMInstance> getNonImageInstanceComparator()
	{
		return NON_IMAGE_INSTANCE_COMPARATOR;
	}	
			
	/**
	 * Series comparator, first sorts on series number, then on series date time.
	 */
	final static Comparator<Series> SERIES_COMPARATOR = new Comparator<Series>()
	{
		/**
		 * Compare the two series, first arg is less than, equal or greater than the 2nd
		 * 
		 * @param theSeries1 the first series 
		 * @param theSeries2 the second series 
		 * @return 0 if the two are equal; negative if series1 is less than series2; 
		 * 			positive if series 1 is greater than series2.
		 */
		@Override
		public int compare(Series theSeries1, Series theSeries2)
		{
			int aResult = 0;			
			// Null series sort before non-null ones, and two nulls are equal.
			if (theSeries1 == null && theSeries2 == null)
				return 0;
			if (theSeries1 == null)
				return -1;
			if (theSeries2 == null)
				return 1;
			String aSeriesNumber1String = theSeries1.getSeriesNumber();
			if (aSeriesNumber1String != null)
			{
				aSeriesNumber1String = aSeriesNumber1String.trim();
				if (aSeriesNumber1String.length() == 0)
					aSeriesNumber1String = null;
			}
			String aSeriesNumber2String = theSeries2.getSeriesNumber();
			if (aSeriesNumber2String != null)
			{
				aSeriesNumber2String = aSeriesNumber2String.trim();
				if (aSeriesNumber2String.length() == 0)
					aSeriesNumber2String = null;
			}
			// A blank series number counts as missing, and a missing number sorts before any
			// present one.
			if (aSeriesNumber1String != null || aSeriesNumber2String != null)
			{
				if (aSeriesNumber1String == null)
					return -1;
				if (aSeriesNumber2String == null)
					return 1;
				// Try to do this numerically
				boolean aCompareAsStrings = false;
				boolean aIsNumber1 = true;
				boolean aIsNumber2 = true;
				int aNumber1 = 0;
				try
				{
					aNumber1 = Integer.parseInt(aSeriesNumber1String);
				}
				catch (NumberFormatException anException)
				{
					aCompareAsStrings = true;
					aIsNumber1 = false;
				}
				int aNumber2 = 0;
				try
				{
					aNumber2 = Integer.parseInt(aSeriesNumber2String);
				}
				catch (NumberFormatException anException)
				{
					aCompareAsStrings = true;
					aIsNumber2 = false;
				}
				if (aCompareAsStrings)
				{
					// A number that parses as an int sorts before one that does not, and two that
					// do not are compared as strings. So "10" and "9" compare numerically with 9
					// first, while "10" sorts before "9a". Values outside the int range, such as
					// "3000000000", also count as not parsing.
					if (aIsNumber1 != aIsNumber2)
						aResult = aIsNumber1 ? -1 : 1;
					else
						aResult = aSeriesNumber1String.compareTo(aSeriesNumber2String);
				}
				else
				{
					// Comparing rather than subtracting keeps the result correct for numbers near
					// the int limits, where aNumber1 - aNumber2 could overflow.
					if (aNumber1 < aNumber2)
						aResult = -1;
					else if (aNumber1 == aNumber2)
						aResult = 0;
					else
						aResult = 1;
				}
			}
			if (aResult != 0)
				return aResult;
			String aDate1 = theSeries1.getSeriesDate();
			if (aDate1 != null)
			{
				aDate1 = aDate1.trim();
				if (aDate1.length() == 0)
					aDate1 = null;
			}
			String aDate2 = theSeries2.getSeriesDate();
			if (aDate2 != null)
			{
				aDate2 = aDate2.trim();
				if (aDate2.length() == 0)
					aDate2 = null;
			}
			// Dates are only read when the series numbers tie. A missing or blank date sorts
			// first, and times are read only when both dates are present.
			if (aDate1 != null || aDate2 != null)
			{
				if (aDate1 == null)
					return -1;
				if (aDate2 == null)
					return 1;
				// Add date and time
				String aTime1 = theSeries1.getSeriesTime();
				if (aTime1 != null)
				{
					aTime1 = aTime1.trim(); 
				}
				else
				{
					aTime1 = "";
				}
				String aTime2 = theSeries2.getSeriesTime();
				if (aTime2 != null)
				{
					aTime2 = aTime2.trim();					
				}	
				else
				{
					aTime2 = "";
				}
				// The trimmed time is appended directly to the date, so a missing time leaves the
				// date alone to be parsed. A date-time parsed as null sorts before a parsed one,
				// and when both are null the UID decides.
				Date aDateTime1 = DICOMDateTimeFormat.parse(aDate1 + aTime1);
				Date aDateTime2 = DICOMDateTimeFormat.parse(aDate2 + aTime2);
				if (aDateTime1 != null || aDateTime2 != null)
				{
					if (aDateTime1 == null)
						return -1;
					if (aDateTime2 == null)
						return 1;
					aResult = aDateTime1.compareTo(aDateTime2);
				}
			}
			if (aResult != 0)
				return aResult;
			String aUID1 = theSeries1.getSeriesInstanceUID();
			if (aUID1 != null)
				aUID1 = aUID1.trim();
			String aUID2 = theSeries2.getSeriesInstanceUID();
			if (aUID2 != null)
				aUID2 = aUID2.trim();
			if (aUID1 == null && aUID2 == null)
				return 0;
			if (aUID1 == null)
				return -1;
			if (aUID2 == null)
				return 1;
			// The final tie-break is the trimmed series instance UID, compared character by
			// character, so "1.2.10" sorts before "1.2.9". A blank UID is not treated as missing
			// here. 0 is returned only for equal UIDs or when both are missing.
			return aUID1.compareTo(aUID2);
		}
	};	
	
	
	/**
	 * Image comparator
	 */
	final static Comparator<Image> IMAGE_COMPARATOR = new Comparator<Image>()
	{
		/**
		 * Compare the two Images, first arg is less than, equal or greater than the 2nd
		 * 
		 * @param theImage1 the first image 
		 * @param theImage2 the second image 
		 * @return 0 if the two are equal; negative if image1 is less than image2; 
		 * 			positive if image 1 is greater than image2.
		 */
		@Override
		public int compare(Image theImage1, Image theImage2)
		{
			int aResult = 0;			
			if (theImage1 == null && theImage2 == null)
				return 0;
			if (theImage1 == null)
				return -1;
			if (theImage2 == null)
				return 1;
			// The criteria and edge rules are the same as for series: image number, then image
			// date and time, then the server-independent SOP instance UID.
			String aImageNumber1String = theImage1.getImageNumber();
			if (aImageNumber1String != null)
			{
				aImageNumber1String = aImageNumber1String.trim();
				if (aImageNumber1String.length() == 0)
					aImageNumber1String = null;
			}
			String aImageNumber2String = theImage2.getImageNumber();
			if (aImageNumber2String != null)
			{
				aImageNumber2String = aImageNumber2String.trim();
				if (aImageNumber2String.length() == 0)
					aImageNumber2String = null;
			}
			if (aImageNumber1String != null || aImageNumber2String != null)
			{
				if (aImageNumber1String == null)
					return -1;
				if (aImageNumber2String == null)
					return 1;
				// Try to do this numerically
				boolean aCompareAsStrings = false;
				boolean aIsNumber1 = true;
				boolean aIsNumber2 = true;
				int aNumber1 = 0;
				try
				{
					aNumber1 = Integer.parseInt(aImageNumber1String);
				}
				catch (NumberFormatException anException)
				{
					aCompareAsStrings = true;
					aIsNumber1 = false;
				}
				int aNumber2 = 0;
				try
				{
					aNumber2 = Integer.parseInt(aImageNumber2String);
				}
				catch (NumberFormatException anException)
				{
					aCompareAsStrings = true;
					aIsNumber2 = false;
				}
				if (aCompareAsStrings)
				{
					if (aIsNumber1 != aIsNumber2)
						aResult = aIsNumber1 ? -1 : 1;
					else
						aResult = aImageNumber1String.compareTo(aImageNumber2String);
				}
				else
				{
					if (aNumber1 < aNumber2)
						aResult = -1;
					else if (aNumber1 == aNumber2)
						aResult = 0;
					else
						aResult = 1;
				}
			}
			if (aResult != 0)
				return aResult;
			String aDate1 = theImage1.getImageDate();
			if (aDate1 != null)
			{
				aDate1 = aDate1.trim();
				if (aDate1.length() == 0)
					aDate1 = null;
			}
			String aDate2 = theImage2.getImageDate();
			if (aDate2 != null)
			{
				aDate2 = aDate2.trim();
				if (aDate2.length() == 0)
					aDate2 = null;
			}
			if (aDate1 != null || aDate2 != null)
			{
				if (aDate1 == null)
					return -1;
				if (aDate2 == null)
					return 1;
				// Add date and time
				String aTime1 = theImage1.getImageTime();
				if (aTime1 != null)
				{
					aTime1 = aTime1.trim(); 
				}
				else
				{
					aTime1 = "";
				}
				String aTime2 = theImage2.getImageTime();
				if (aTime2 != null)
				{
					aTime2 = aTime2.trim();					
				}	
				else
				{
					aTime2 = "";
				}
				Date aDateTime1 = DICOMDateTimeFormat.parse(aDate1 + aTime1);
				Date aDateTime2 = DICOMDateTimeFormat.parse(aDate2 + aTime2);
				if (aDateTime1 != null || aDateTime2 != null)
				{
					if (aDateTime1 == null)
						return -1;
					if (aDateTime2 == null)
						return 1;
					aResult = aDateTime1.compareTo(aDateTime2);
				}
			}
			if (aResult != 0)
				return aResult;
			String aUID1 = theImage1.getServerIndependentSOPInstanceUID();
			if (aUID1 != null)
				aUID1 = aUID1.trim();
			String aUID2 = theImage2.getServerIndependentSOPInstanceUID();
			if (aUID2 != null)
				aUID2 = aUID2.trim();
			if (aUID1 == null && aUID2 == null)
				return 0;
			if (aUID1 == null)
				return -1;
			if (aUID2 == null)
				return 1;
			return aUID1.compareTo(aUID2);
		}
	};		
	
	
	/**
	 * Non-Image DICOMInstance comparator.
	 */
	final static Comparator<DICOMInstance> NON_IMAGE_INSTANCE_COMPARATOR = 
		new Comparator<DICOMInstance>()
	{
		/**
		 * Compare the two DICOMInstances, first arg is less than, equal or greater than the 
		 * 2nd
		 * 
		 * @param theDICOMInstance1 the first image 
		 * @param theDICOMInstance2 the second image 
		 * @return 0 if the two are equal; negative if image1 is less than image2; 
		 * 			positive if image 1 is greater than image2.
		 */
		@Override
		public int compare(DICOMInstance theDICOMInstance1, DICOMInstance theDICOMInstance2)
		{
			int aResult = 0;			
			if (theDICOMInstance1 == null && theDICOMInstance2 == null)
				return 0;
			if (theDICOMInstance1 == null)
				return -1;
			if (theDICOMInstance2 == null)
				return 1;
			// The order is the same as IMAGE_COMPARATOR, using the instance's image number, image
			// date and time, and server-independent SOP instance UID.
			String aImageNumber1String = theDICOMInstance1.getImageNumber();
			if (aImageNumber1String != null)
			{
				aImageNumber1String = aImageNumber1String.trim();
				if (aImageNumber1String.length() == 0)
					aImageNumber1String = null;
			}
			String aImageNumber2String = theDICOMInstance2.getImageNumber();
			if (aImageNumber2String != null)
			{
				aImageNumber2String = aImageNumber2String.trim();
				if (aImageNumber2String.length() == 0)
					aImageNumber2String = null;
			}
			if (aImageNumber1String != null || aImageNumber2String != null)
			{
				if (aImageNumber1String == null)
					return -1;
				if (aImageNumber2String == null)
					return 1;
				// Try to do this numerically
				boolean aCompareAsStrings = false;
				boolean aIsNumber1 = true;
				boolean aIsNumber2 = true;
				int aNumber1 = 0;
				try
				{
					aNumber1 = Integer.parseInt(aImageNumber1String);
				}
				catch (NumberFormatException anException)
				{
					aCompareAsStrings = true;
					aIsNumber1 = false;
				}
				int aNumber2 = 0;
				try
				{
					aNumber2 = Integer.parseInt(aImageNumber2String);
				}
				catch (NumberFormatException anException)
				{
					aCompareAsStrings = true;
					aIsNumber2 = false;
				}
				if (aCompareAsStrings)
				{
					if (aIsNumber1 != aIsNumber2)
						aResult = aIsNumber1 ? -1 : 1;
					else
						aResult = aImageNumber1String.compareTo(aImageNumber2String);
				}
				else
				{
					if (aNumber1 < aNumber2)
						aResult = -1;
					else if (aNumber1 == aNumber2)
						aResult = 0;
					else
						aResult = 1;
				}
			}
			if (aResult != 0)
				return aResult;
			String aDate1 = theDICOMInstance1.getImageDate();
			if (aDate1 != null)
			{
				aDate1 = aDate1.trim();
				if (aDate1.length() == 0)
					aDate1 = null;
			}
			String aDate2 = theDICOMInstance2.getImageDate();
			if (aDate2 != null)
			{
				aDate2 = aDate2.trim();
				if (aDate2.length() == 0)
					aDate2 = null;
			}
			if (aDate1 != null || aDate2 != null)
			{
				if (aDate1 == null)
					return -1;
				if (aDate2 == null)
					return 1;
				// Add date and time
				String aTime1 = theDICOMInstance1.getImageTime();
				if (aTime1 != null)
				{
					aTime1 = aTime1.trim(); 
				}
				else
				{
					aTime1 = "";
				}
				String aTime2 = theDICOMInstance2.getImageTime();
				if (aTime2 != null)
				{
					aTime2 = aTime2.trim();					
				}	
				else
				{
					aTime2 = "";
				}
				Date aDateTime1 = DICOMDateTimeFormat.parse(aDate1 + aTime1);
				Date aDateTime2 = DICOMDateTimeFormat.parse(aDate2 + aTime2);
				if (aDateTime1 != null || aDateTime2 != null)
				{
					if (aDateTime1 == null)
						return -1;
					if (aDateTime2 == null)
						return 1;
					aResult = aDateTime1.compareTo(aDateTime2);
				}
			}
			if (aResult != 0)
				return aResult;
			String aUID1 = theDICOMInstance1.getServerIndependentSOPInstanceUID();
			if (aUID1 != null)
				aUID1 = aUID1.trim();
			String aUID2 = theDICOMInstance2.getServerIndependentSOPInstanceUID();
			if (aUID2 != null)
				aUID2 = aUID2.trim();
			if (aUID1 == null && aUID2 == null)
				return 0;
			if (aUID1 == null)
				return -1;
			if (aUID2 == null)
				return 1;
			return aUID1.compareTo(aUID2);
		}
	};			
	
	/**
	 * Image comparator for MG studies, synthetic 2D series always sort after other series.
	 */
	final static Comparator<Image> TOMO_COMPARATOR = new Comparator<Image>()
	{
		/**
		 * Compare the two Images, first arg is less than, equal or greater than the 2nd
		 * 
		 * @param theImage1 the first image 
		 * @param theImage2 the second image 
		 * @return 0 if the two are equal; negative if image1 is less than image2; 
		 * 			positive if image 1 is greater than image2.
		 */
		@Override
		public int compare(Image theImage1, Image theImage2)
		{	
			// Order of criteria: 0) series type (synthetic 2D sorts after others); 
			// 1) SC after non SC; 2) image number; 3) image date/time; 4) SOP ins UID
			if (theImage1 == null && theImage2 == null)
				return 0;
			if (theImage1 == null)
				return -1;
			if (theImage2 == null)
				return 1;
			// First get both series objects.
			Series aSeries1 = theImage1.getOwner();
			Series aSeries2 = theImage2.getOwner();
			// An image whose series is synthetic 2D sorts after one whose series is not. This rule
			// applies only when both images have an owning series. When it does not decide,
			// secondary capture images come after other images, and then IMAGE_COMPARATOR decides.
			if (aSeries1 != null && aSeries2 != null)
			{
				// Check for synthetic 2D / other series.
				if (aSeries1.isSynthetic2DMG() && !aSeries2.isSynthetic2DMG())
				{
					return 1;					
				}
				else if (!aSeries1.isSynthetic2DMG() && aSeries2.isSynthetic2DMG())
				{
					return -1;					
				}
			}
			// Check SC images.
			if (theImage1.isSecondaryCaptureImage() && !theImage2.isSecondaryCaptureImage())
			{
				// SC after non SC
				return 1;				
			}
			else if (theImage2.isSecondaryCaptureImage() && !theImage1.isSecondaryCaptureImage())
			{
				// SC after non SC
				return -1;				
			}	
			// Default to the normal image compare.
			return getImageComparator().compare(theImage1, theImage2);	
		}
	};			
	
	/**
	 * ImageSet comparator for MG Tomo series/frames; order larger number of frames before
	 * smaller (i.e., descending order).
	 */
	final static Comparator<ImageSet> BTO_COMPARATOR = new Comparator<ImageSet>()
	{
		/**
		 * Compare the two ImageSets, first arg is less than, equal or greater than the 2nd
		 * 
		 * @param theImageSet1 the first imageset
		 * @param theImageSet2 the second imageset
		 * @return 0 if the two are equal; negative if imageset1 is less than imageset2; 
		 * 			positive if imageset 1 is greater than imageset2.
		 */
		@Override
		public int compare(ImageSet theImageSet1, ImageSet theImageSet2)
		{	
			// Null sets sort first, and the rest go by frame count, larger first, so counts 12, 3,
			// 40 sort as 40, 12, 3. Equal counts compare as 0, with no further tie-break.
			if (theImageSet1 == null && theImageSet2 == null)
				return 0;
			if (theImageSet1 == null)
				return -1;
			if (theImageSet2 == null)
				return 1;
			// Order: descending order for frame counts.
			if (theImageSet1.getImageFrameCount() > theImageSet2.getImageFrameCount())
				return -1;				
			if (theImageSet1.getImageFrameCount() < theImageSet2.getImageFrameCount())
				return 1;							
			return 0;
		}
	};	
}
