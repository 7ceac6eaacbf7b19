/*
 * Turns a line drawn on an ultrasound image into a measurement label. The public entry point picks
 * the region under the start point from the presentation state. When that region's item has no
 * pixel component organization, it scales the pixel deltas by the region's physical size per
 * pixel. The pixel-component helpers sample pixel values along the line through the window's
 * renderer and map them with bit-aligned, range, table or code-sequence rules, summing every
 * match. Each path returns "NA" when an input it needs is missing.
 */
package com.torvodor.presentation.usregions;

import com.torvodor.renderer.AMBufferRenderer;
import com.torvodor.renderer.TorvodorNativeRenderer;
import com.torvodor.renderer.RendererException;
import com.torvodor.renderer.RendererFatalException;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.renderer.presentation.USRegionAnnotation;
import com.torvodor.study.model.Image;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.util.AnnotationUtils;

import java.awt.Point;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * A Util class for measurement related to GSPS Ultrasound regions.
 */

public class USRegionMeasurementUtil 
{
	/**
	 * Shared by every label: at most two fraction digits, none shown when the value is whole, e.g.
	 * 3.14159 gives "3.14" and 2.0 gives "2".
	 */
	private static DecimalFormat decimalFormat = new DecimalFormat("###.##");
	private static Logger m_logger = Logger.getLogger(USRegionMeasurementUtil.class);
/**
 * Returns the measurement label for the line between the two points,
 * or "NA" when no ultrasound region applies.
 */
	public static String calculateMeasurementLength(Image theImage, PresentationState thePSObject, Point theStartPoint, Point theEndPoint)
	{
		Point firstPoint = theStartPoint;
		Point secondPoint = theEndPoint;
		
		// These asserts run only when the JVM has assertions enabled; otherwise null points fail
		// later when they are dereferenced.
		assert firstPoint != null;
		assert secondPoint != null;
		
		String label = "NA";
	
		if(thePSObject != null)
		{
			// Only the start point selects the region, so the end point may lie outside it.
			USRegionAnnotation anUSRegion = thePSObject.getSelectedUSRegion(theStartPoint);
			
			//If unable to get an ultrasound region at clicked location, return
			if ( anUSRegion == null ) {
				return label;
			}

			//If theImage isn't present, return
			if ( theImage == null ) {
				return label;	
			}

			USRegionsSequenceItem regionSequenceItem = anUSRegion.getRegionItem();
			
			//if region is present and pixel components are not, do basic calibration
			if( ( regionSequenceItem != null ) && 
				!regionSequenceItem.isPixelComponentOrganizationPresent() )
			{
				label = doBasicMeasurement(firstPoint, secondPoint, regionSequenceItem);
			}
		}
		
		return label;
	}
	
	public static String calculateMeasurementLength(Point startPoint, Point endPoint, ImageWindow imageWindow) 
	{
		// imageWindow is dereferenced at once, so it must not be null; the image model and the
		// presentation state may be null and then give "NA".
		return calculateMeasurementLength(imageWindow.getImageModel(), imageWindow.getPresentationState(), startPoint, endPoint);
	}
	
	/**
	 * Samples the pixels under the line and hands them to the mapping that matches the
	 * organization code 0 to 3; any other code leaves "NA".
	 */
	private static String doPixelComponentCalibration(Point firstPoint, Point secondPoint,
					ImageWindow imageWindow, USRegionsSequenceItem regionSequenceItem)
	{
		String label = "NA";
		int[] aPixels = getPixelArray( firstPoint, secondPoint, imageWindow );
		
		int pixelComponentOrg = regionSequenceItem.getPixelComponentOrganization();
	
		switch(pixelComponentOrg)
		{
		case 0: //bit aligned
						label = doMeasurementOnBitAlignedPixels(aPixels, regionSequenceItem);
					break;
					
		case 1: //ranges
						label = doMeasurementOnRangesPixels(aPixels, regionSequenceItem);
					break;
					
		case 2: //table look up
						label = doMeasurementOnTableLookUpPixels(aPixels, regionSequenceItem);
					break;
					
		case 3: //code sequence look up
						label = doMeasurementOnCodeSeqLookUpPixels(aPixels, regionSequenceItem);
					break;
		
					default:
					break;
		}
		
		return label;
}
 
/**
 * Each sampled pixel is compared with every pixel-table entry, and each match adds the numeric
 * code value of the code item at that same index. Repeated samples count each time. E.g. pixels
 * [5,5,7], table [5,7] and codes "1.5","2" give 1.5+1.5+2 = "5" plus the units.
 */
private static String doMeasurementOnCodeSeqLookUpPixels(int[] pixels, 
		USRegionsSequenceItem regionSequenceItem)
{
	String aLabel = "NA";
	long[] aTableOfPixelValues = regionSequenceItem.getTableOfPixelValues();
	
	PixelValueMappingCodeSequence aPixelValueMappingCodeSequence = 
		regionSequenceItem.getPixelValueMappingCodeSequence();
    
	double aMeasure = 0.0D;
	
	// Only a missing code sequence gives "NA"; if no pixel matches, the label reads "0" plus the
	// units.
	if( aPixelValueMappingCodeSequence == null )
	{
		return aLabel;
	}
	
	for ( int i = 0; i < pixels.length; i++ )
	{
		// The pixel table must hold at least getNumberOfTableEntries() values, or the index runs
		// past its end.
		for ( int j = 0; j < regionSequenceItem.getNumberOfTableEntries(); j++ )
		{
			if (pixels[i] == aTableOfPixelValues[j])
			{
				PixelValueMappingCodeSequenceItem aCodeSequenceItem = 
				aPixelValueMappingCodeSequence.getPixelValueMappingCodeSequenceItem(j);
				
				if ( aCodeSequenceItem != null )
				{
					aMeasure += Double.parseDouble(aCodeSequenceItem.getCodeValue());
				}
			}
		}
	}
	
	aLabel = decimalFormat.format(((aMeasure * 10.0) / 10.0) )  +  " " +
			 regionSequenceItem.getPixelComponentPhysicalUnits();
	
	return aLabel;
}

/**
 * Sums the parameter value whose pixel-table entry equals each sample. E.g. pixels [3,4], pixel
 * table [3,4] and parameters [0.5,1.25] give "1.75" plus the units.
 */
private static String doMeasurementOnTableLookUpPixels(int[] pixels, 
		USRegionsSequenceItem regionSequenceItem)
{
	String aLabel = "NA";
	long[] aTableOfPixelValues = regionSequenceItem.getTableOfPixelValues();
	float[] aTableOfParameterValues = regionSequenceItem.getTableOfParameterValues();
	
	double aMeasure = 0.0D;
	
	for ( int i = 0; i < pixels.length; i++ )
	{
		for ( int j = 0; j < regionSequenceItem.getNumberOfTableEntries(); j++ )
		{
			if (pixels[i] == aTableOfPixelValues[j])
			{
				aMeasure += aTableOfParameterValues[j];
			}
		}
	}
	aLabel = decimalFormat.format(((aMeasure * 10.0) / 10.0)) + " " +
			 regionSequenceItem.getPixelComponentPhysicalUnits();
	
	return aLabel;
}

/**
 * Samples outside the inclusive range start..stop are skipped. Samples inside it add a Y
 * breakpoint only when they equal an X breakpoint exactly; there is no interpolation. E.g. range
 * 0..100, X [10,20], Y [1,2] and pixels [10,15,20,200] give 1+2 = 3.
 */
private static String doMeasurementOnRangesPixels(int[] pixels, 
		USRegionsSequenceItem regionSequenceItem)
{
	String aLabel = "NA";
	long aRangeStart = regionSequenceItem.getPixelComponentRangeStart();
	long aRangeStop = regionSequenceItem.getPixelComponentRangeStop();
	long[] aTableOfXBreakPoints = regionSequenceItem.getTableOfXBreakPoints();
	double[] aTableOfYBreakPoints = regionSequenceItem.getTableOfYBreakPoints();
	
	double aMeasure = 0.0D;
	
	for ( int i = 0; i < pixels.length; i++ )
	{
		if ( ( pixels[i] >= aRangeStart) && ( pixels[i] <= aRangeStop ) )
		{
			for ( int j = 0; j < regionSequenceItem.getNumberOfTableBreakPoints(); j++ )
			{
				if ( pixels[i] == aTableOfXBreakPoints[j] )
				{
					aMeasure += aTableOfYBreakPoints[j];
				}
			}
		}
	}

	aLabel = decimalFormat.format(((aMeasure * 10.0) / 10.0)) + " " +
			 regionSequenceItem.getPixelComponentPhysicalUnits();
	
	return aLabel;
}

/**
 * Pulls the masked field out of each sample and compares it with the X breakpoints. E.g. mask 0xF0
 * has one trailing zero hex digit, so pixel 0x3A becomes 0x3A & 0xF0 = 0x30, shifted down to 3.
 */
private static String doMeasurementOnBitAlignedPixels(int[] pixels, 
		USRegionsSequenceItem regionSequenceItem) 
{
	String aLabel = "NA";
	long aMask = regionSequenceItem.getPixelComponentMask();

	int aLeastSigZerosCount = getLeastSigZerosCount(aMask);
	
	long[] aTableOfXBreakPoints = regionSequenceItem.getTableOfXBreakPoints();
	double[] aTableOfYBreakPoints = regionSequenceItem.getTableOfYBreakPoints();
	
	double aMeasure = 0.0D;
	long aPixelValue = 0;

	for ( int i = 0; i < pixels.length; i++ )
	{
		// The int sample is widened to long before masking, so the mask may use bits above 31
		// without changing the result for non-negative pixels.
		aPixelValue = pixels[i] & aMask;
		aPixelValue = shiftToRight(aPixelValue, aLeastSigZerosCount);
	
		for ( int j = 0; j < regionSequenceItem.getNumberOfTableBreakPoints(); j++ )
		{
			if ( aPixelValue == aTableOfXBreakPoints[j] )
			{
				aMeasure += aTableOfYBreakPoints[j];
			}
		}
	}

	aLabel = decimalFormat.format(((aMeasure * 10.0) / 10.0)) + " " +
			 regionSequenceItem.getPixelComponentPhysicalUnits();
	
	return aLabel;
}

/**
 * Drops aCount trailing hex digits, which divides by 16^aCount: shiftToRight(0x30, 1) is 3. The
 * hex text of aValue must have more than aCount digits; otherwise the substring is empty or has a
 * negative length, and parsing or substring throws.
 */
private static long shiftToRight(long aValue, int aCount)
{
	String aHexString = Long.toHexString(aValue);
	String aNewString = aHexString.substring(0, aHexString.length() - aCount);
	long aNewValue = Long.parseLong(aNewString, 16);
	
	return aNewValue;
}

/**
 * Counts trailing zero hex digits, not bits, so shifts come in whole nibbles: 0xF00 gives 2, while
 * 0x18 gives 0 even though its lowest three bits are zero.
 */
private static int getLeastSigZerosCount(long aValue)
{
	int aLeastSigZerosCount = 0;
	
	String aMaskHexString = Long.toHexString(aValue);
	
	String aChar = null;
	for ( int k = aMaskHexString.length() - 1; ( k >= 0 ); k-- )
	{
		aChar = aMaskHexString.substring(k, k + 1);

		if ( "0".equals(aChar) )
		{
			aLeastSigZerosCount++;
		}
		else
		{
			break;
		}
	}

	return aLeastSigZerosCount;
}

/**
 * Swaps the endpoints so the walk runs left to right. It collects the distinct grid points on the
 * line, orders them, and reads one scaled pixel value per point.
 */
private static int[] getPixelArray(Point firstPoint, Point secondPoint, ImageWindow imageWindow)
    {
    	int x1 = firstPoint.x;
    	int y1 = firstPoint.y;
    	
    	int x2 = secondPoint.x;
    	int y2 = secondPoint.y;
    	
    	int x= 0;
    	int y = 0;
    	
    	// The horizontal and sloped walks only step x upward, so the left endpoint must come
    	// first.
    	if ( x1 > x2 )
    	{
    		x2 = firstPoint.x;
    		y2 = firstPoint.y;
    		
    		x1 = secondPoint.x;
    		y1 = secondPoint.y;
    	}

		double deltaX = (double) Math.abs( x1 - x2 );
		double deltaY = (double)Math.abs( y1 - y2 );
    	
		// E.g. (0,0) to (3,4) has length 5, so the count is 6 and the array has 7 slots; slots
		// that no point fills keep 0.
		int aPixelCount =  (int)(Math.sqrt( ( deltaX * deltaX ) + ( deltaY * deltaY ) ) ) + 1;
		
		int[] aPixels = new int[aPixelCount + 1];
		
		int anIndex = 0;

		Vector<Point> aPointsSelected = new Vector<Point>();
		AMBufferRenderer aBufferRenderer = imageWindow.getRenderer();

		if ( null == aBufferRenderer )
		{
		    m_logger.warn("Failed to get pixel values for measurement. Renderer object is not present for the selected image.");
		    // Without a renderer the caller gets an all-zero array, not null.
		    return aPixels;
		}

		if ( ( deltaX == 0.0D ) )
		{
			//Vertical line
			if ( y1 > y2 )
			{
				for ( y = y1; y >= y2; y-- )
				{
					addPoint(aPointsSelected, x1, y);
				}
			}
			else
			{
				for ( y = y1; y <= y2; y++ )
				{
					addPoint(aPointsSelected, x1, y);
				}
			}
		}
		else if ( ( deltaY == 0.0D ) )
		{
			//Horizontal line
			for ( x = x1; x <= x2; x++ )
			{
				addPoint(aPointsSelected, x, y1);
			}
		}
		else
		{
			// The slope m is the tangent of the angle AnnotationUtils returns, and c is the
			// y-intercept through the first point. Walking once per x and once per y fills the
			// gaps a steep line would leave, and addPoint drops the points both walks hit.
			double angle = AnnotationUtils.angleFromXAxis(new Point(x1, y1), new Point(x2, y2));
			double m = Math.tan(angle);
			double c = y1 - (m * x1);
			
			//First go from x to x.
			for ( x = x1; x <= x2; x++ )
			{
				y = (int)Math.round(m * x + c);
				addPoint(aPointsSelected, x, y);
			}
			
			//Now go from y to y with x = ( y - c)/ m
			if ( y1 > y2 )
			{
				for ( y = y1; y >= y2; y-- )
				{
					x = (int)Math.round( ( y - c) / m );
					addPoint(aPointsSelected, x, y);
				}
			}
			else
			{
				for ( y = y1; y <= y2; y++ )
				{
					x = (int)Math.round( ( y - c) / m );
					addPoint(aPointsSelected, x, y);
				}
			}
		}
		
		//First sort the points so that they are sorted by their x components.
		Point point1 = null;
		Point point2 = null;
		// Exchange sort by ascending x: whenever a later point has smaller x, the two swap, and
		// point1 is updated to keep comparing against the slot's new value.
		for ( int i = 0; i < aPointsSelected.size(); i++ )
		{
			point1 = aPointsSelected.elementAt(i);
			
			for ( int j = i + 1; j < aPointsSelected.size(); j++ )
			{
				point2 = aPointsSelected.elementAt(j);
				
				if ( point1.x > point2.x )
				{
					aPointsSelected.set(i, point2);
					aPointsSelected.set(j, point1);
					point1 = point2;
				}
			}
		}
				
		//Now sort the points so that they are sorted by their y components.
		for ( int i = 0; i < aPointsSelected.size(); i++ )
		{
			point1 = aPointsSelected.elementAt(i);
			
			for ( int j = i + 1; j < aPointsSelected.size(); j++ )
			{
				point2 = aPointsSelected.elementAt(j);
				
				if ( y1 > y2 )
				{
					if ( point1.y < point2.y )
					{
						aPointsSelected.set(i, point2);
						aPointsSelected.set(j, point1);
						point1 = point2;
					}
				}
				else
				{
					if ( point1.y > point2.y )
					{
						aPointsSelected.set(i, point2);
						aPointsSelected.set(j, point1);
						point1 = point2;
					}
				}
			}
		}
				
		Iterator iter = aPointsSelected.iterator();
		
		while ( iter.hasNext() )
		{
			Point element = (Point) iter.next();
			try
			{
			// The index is advanced before getScaledPixelValue runs, so a read that throws leaves
			// its slot at 0 and later values still go to the following slots.
			aPixels[anIndex++] = (int) Math.round(aBufferRenderer.getScaledPixelValue(element.x, element.y));
			}
			catch (RendererFatalException anException)
			{
                m_logger.fatal("getPixelArray : Caught Renderer Fatal Exception", anException);
                // A fatal renderer error is logged and handed to the native renderer's handler,
                // then the loop goes on to the remaining points.
                TorvodorNativeRenderer.handleFatalException(anException);
			}
			catch (RendererException anException)
			{
				m_logger.error("getPixelArray : Caught Renderer Exception", anException);
			}
        	catch ( Exception anException )
        	{
				m_logger.warn("Error in getting the pixel value ", anException);
        	}
		}
    	
      return aPixels;
    }

/**
 * Adds the point only if an equal point is not already in the list. Each add scans the list under
 * its lock, so building n points costs O(n²) comparisons.
 */
private static void addPoint(Vector<Point> pointsArray, int x, int y)
{
	Point point = new Point(x,y);
	
	synchronized(pointsArray)
	{
		Iterator iter = pointsArray.iterator();
		
		while (iter.hasNext())
		{
			Point element = (Point) iter.next();
		
			if ( element.equals(point) )
			{
				return;
			}
		}
		
		pointsArray.add(point);
		return;
	}
}

/**
 * Multiplies the pixel deltas by the physical size per pixel. E.g. deltas 30 and 40 at 0.1 per
 * pixel become 3 and 4, giving distance 5. The label then depends on how the unit codes compare.
 */
private static String doBasicMeasurement(Point firstPoint, Point secondPoint, 
				USRegionsSequenceItem regionsSequenceItem)
{
	String label = "NA";
	
	//Get physical delta x and y to scale it with pixel delta x and y.
	double physicalDeltaX = regionsSequenceItem.getPhysicalDeltaX();
	double physicalDeltaY = regionsSequenceItem.getPhysicalDeltaY();
	
	//Calculate the pixel delta x and delta y
	double deltaX = Math.abs(firstPoint.x - secondPoint.x);
	double deltaY = Math.abs(firstPoint.y - secondPoint.y);
	
	//Physical Units of the region
	int physicalUnitsX = regionsSequenceItem.getPhysicalUnitsX();
    int physicalUnitsY = regionsSequenceItem.getPhysicalUnitsY();
	
	//Calculate the distance for x and y.
	double deltaXUnits = deltaX * physicalDeltaX;
	double deltaYUnits = deltaY * physicalDeltaY;

	// These strings serve only to spot scientific notation; Double.toString uses it below 1e-3 or
	// from 1e7 up, and "###.##" would show such small values as 0.
	String aDeltaXString = Double.toString(((deltaXUnits * 10.0) / 10.0));
	String aDeltaYString = Double.toString(((deltaYUnits * 10.0) / 10.0));
	
	//Calculate the distance.
	double distance =  Math.sqrt( ( deltaXUnits * deltaXUnits ) + ( deltaYUnits * deltaYUnits ) );
	String aDistanceString = Double.toString(((distance * 10.0) / 10.0));

	
	// Both unit codes are 0, so the distance is labelled " None".
	if ( ( physicalUnitsX == 0 ) && ( physicalUnitsY == 0 ) )
	{
		String aDistance = (aDistanceString.contains("E")) ?  //Use Scientific notation
                   			((aDistanceString)) : decimalFormat.format(((distance * 10.0) / 10.0) );
		label = aDistance  + " None";
	}
	else if ( physicalUnitsX == physicalUnitsY )
	{
		String aDistance = (aDistanceString.contains("E")) ? 
	               				aDistanceString : decimalFormat.format(((distance * 10.0) / 10.0) );
				               
					label = aDistance  + " " + 
							USRegionsUtility.getPhysicalUnitsString(physicalUnitsX);
	}
	else
	{
		String aDeltaX = (aDeltaXString.contains("E")) ? 
                				 aDeltaXString : decimalFormat.format(((deltaXUnits * 10.0) / 10.0));
		
				String aDeltaY = (aDeltaYString.contains("E")) ? 
                				 aDeltaYString : decimalFormat.format(((deltaYUnits * 10.0) / 10.0));
		
		// With mixed units, an axis that adds nothing (zero distance or unit code 0) is dropped if
		// the other axis has a positive unit. Otherwise both axis distances are shown with their
		// own units.
		if ( ( ( ( deltaXUnits == 0.00 ) || ( physicalUnitsX == 0 ) ) && ( physicalUnitsY > 0 ) ) )
		{
			label = "Y:" + aDeltaY + " " + 
			USRegionsUtility.getPhysicalUnitsString(physicalUnitsY);
		}
		else if ( ( ( ( deltaYUnits == 0.00 ) || ( physicalUnitsY == 0 ) ) && ( physicalUnitsX > 0 ) ) )
		{
			label = "X:" + aDeltaX + " " + 
			USRegionsUtility.getPhysicalUnitsString(physicalUnitsX);
		}
		else
		{
			label = "X:" + aDeltaX + " " + 
			USRegionsUtility.getPhysicalUnitsString(physicalUnitsX) + ", Y:" + 
			aDeltaY + " " + 
			USRegionsUtility.getPhysicalUnitsString(physicalUnitsY);
		}
	}
	
	return label;
}

}
