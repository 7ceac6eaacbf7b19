/*
 * Reads the ultrasound region sequence from a DICOM image into a parsed region sequence stored on
 * the image. It then draws each region, with its reference-pixel, Doppler sample volume and TM
 * line markers, as presentation-state annotations, and shows a text summary of the active region
 * in an image window. findUSRegions validates each region item and stores the result on the Image.
 * updateUSRegions calls it lazily, only for images whose owner reports modality "US" and only
 * while the presentation state has no region annotations. The static code-to-label tables, filled
 * once at class load, serve both the parser and the info dialog.
 */
package com.torvodor.presentation.usregions;

import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.dicomproxy.DICOMUtils;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.renderer.presentation.USRegionAnnotation;
import com.torvodor.renderer.presentation.USRegionArrowAnnotation;
import com.torvodor.renderer.presentation.USRegionLineAnnotation;
import com.torvodor.study.model.Image;
import com.torvodor.viewer.command.image.AnnotationEdit;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 * Static helpers only; the lookup tables below are shared class-wide and are read without locking
 * once class initialization has filled them.
 */
public class USRegionsUtility {
  /**
   * Receives the warnings logged when a region item is skipped because a mandatory attribute is
   * missing.
   */
  private static Logger m_logger = Logger.getLogger(USRegionsUtility.class);

  /**
   * Labels for region spatial format codes 0 to 5, read by the info dialog; code 3 also switches
   * the reference-pixel label and the Doppler scale line.
   */
  private static Hashtable<Integer, String> itsSpatialFormats = new Hashtable<Integer, String>(6);
  
  /**
   * Unit labels for codes 0 to 12, created and filled in the static block; any other code looks up
   * to null.
   */
  private static Hashtable<Integer, String> itsPhysicalUnits = null;
  
  /**
   * Maps region data type codes to labels; the parser stores the label, not the code, on each
   * region item, so a code outside 0 to 18 ends up as a null data type.
   */
  private static Hashtable<Integer, String> itsRegionDataTypes = null;
  
  /**
   * Bit 0 of Region Flags after decoding in findUSRegions: 1 means low priority, 0 high priority.
   */
  public static final int REGION_FLAG_LOWPRIORITY             = 1;
  public static final int REGION_FLAG_HIGHPRIORITY            = 0;
  /**
   * Bit 1 of Region Flags: 1 marks the region as protected.
   */
  public static final int REGION_FLAG_PROTECTED               = 1;
  public static final int REGION_FLAG_NOTPROTECTED            = 0;
  /**
   * Bit 2 of Region Flags: 1 means the Doppler scale is in frequency, 0 in velocity.
   */
  public static final int REGION_FLAG_FREQUENCY               = 1;
  public static final int REGION_FLAG_VELOCITY                = 0;
  public static final int REGION_FLAG_UNSPECIFIED             = 0;
  /**
   * The scroll values are not bit masks: bits 4 and 3 are joined as the text "b4b3" and parsed as
   * a decimal number, so "00" gives 0, "01" gives 1, "10" gives 10 and "11" gives 11.
   */
  public static final int REGION_FLAG_SCROLLING               = 1;
  public static final int REGION_FLAG_SWEEPING                = 10;
  public static final int REGION_FLAG_SWEEPINGTHENSCROLLING   = 11;

  /**
   * Labels for pixel component organization codes 0 to 3, used only by the info dialog.
   */
  private static Hashtable<Integer, String> itsPixelComponentOrganizations = null;

  /**
   * Maps pixel component data type codes to the labels that the parser stores on each region item.
   */
  private static Hashtable<Integer, String> itsPixelComponentDataTypes = null;
 
  static {
    // Runs once at class load; itsSpatialFormats already exists from its declaration, while the
    // other tables are created here before any method can read them.
    itsSpatialFormats.put(new Integer(0),     "None or Not Applicable");
    itsSpatialFormats.put(new Integer(1),     "2D (Tissue or Flow)");
    itsSpatialFormats.put(new Integer(2),     "M-Mode (Tissue or Flow)");
    itsSpatialFormats.put(new Integer(3),     "Spectral (CW or PW Doppler)");
    itsSpatialFormats.put(new Integer(4),     "Wave Form (Physiological Traces, Doppler Traces, ...)");
    itsSpatialFormats.put(new Integer(5),     "Graphics");
    
    itsPhysicalUnits = new Hashtable<Integer, String>(6);
	itsPhysicalUnits.put(new Integer(0),          "None or Not Applicable");
	itsPhysicalUnits.put(new Integer(1),          "Percent");
	itsPhysicalUnits.put(new Integer(2),          "dB");
	itsPhysicalUnits.put(new Integer(3),          "cm");
	itsPhysicalUnits.put(new Integer(4),          "seconds");
	itsPhysicalUnits.put(new Integer(5),          "hertz(seconds-1)");
	itsPhysicalUnits.put(new Integer(6),          "dB/seconds");
	itsPhysicalUnits.put(new Integer(7),          "cm/sec");
	itsPhysicalUnits.put(new Integer(8),          "cm2");
	itsPhysicalUnits.put(new Integer(9),          "cm2/sec");
	itsPhysicalUnits.put(new Integer(10),         "cm3");
	itsPhysicalUnits.put(new Integer(11),         "cm3/sec");
	itsPhysicalUnits.put(new Integer(12),         "degrees");
    
    itsRegionDataTypes = new Hashtable<Integer, String>(6);
	itsRegionDataTypes.put(new Integer(0),      "None or Not Applicable");
	itsRegionDataTypes.put(new Integer(1),      "Tissue");
	itsRegionDataTypes.put(new Integer(2),      "Color Flow");
	itsRegionDataTypes.put(new Integer(3),      "PW Spectral Doppler");
	itsRegionDataTypes.put(new Integer(4),      "CW Spectral Doppler");
	itsRegionDataTypes.put(new Integer(5),      "Doppler Mean Trace");
	itsRegionDataTypes.put(new Integer(6),      "Doppler Mode Trace");
	itsRegionDataTypes.put(new Integer(7),      "Doppler Max Trace");
	itsRegionDataTypes.put(new Integer(8),      "Volume Trace");
	itsRegionDataTypes.put(new Integer(9),      "d(volume)/dt Trace");
	itsRegionDataTypes.put(new Integer(10),     "ECG Trace");
	itsRegionDataTypes.put(new Integer(11),     "Pulse Trace");
	itsRegionDataTypes.put(new Integer(12),     "Phonocardiogram Trace");
	itsRegionDataTypes.put(new Integer(13),     "Gray bar");
	itsRegionDataTypes.put(new Integer(14),     "Color bar");
	itsRegionDataTypes.put(new Integer(15),     "Integrated Backscatter");
	itsRegionDataTypes.put(new Integer(16),     "Area Trace");
	itsRegionDataTypes.put(new Integer(17),     "d(area)/dt");
	itsRegionDataTypes.put(new Integer(18),     "Other Physiological (Amplitude vs. Time) input");
	
	itsPixelComponentOrganizations = new Hashtable<Integer, String>(6);
	itsPixelComponentOrganizations.put(new Integer(0), "Bit Aligned Positions");
	itsPixelComponentOrganizations.put(new Integer(1), "Ranges");
	itsPixelComponentOrganizations.put(new Integer(2), "Table Look Up");
	itsPixelComponentOrganizations.put(new Integer(3), "Code Sequence Look Up");
	
	itsPixelComponentDataTypes = new Hashtable<Integer, String>(6);
	itsPixelComponentDataTypes.put(new Integer(0),      "None or Not Applicable");
	itsPixelComponentDataTypes.put(new Integer(1),      "Tissue");
	itsPixelComponentDataTypes.put(new Integer(2),      "Spectral Doppler");
	itsPixelComponentDataTypes.put(new Integer(3),      "Color Flow Velocity");
	itsPixelComponentDataTypes.put(new Integer(4),      "Color Flow Variance");
	itsPixelComponentDataTypes.put(new Integer(5),      "Color Flow Itensity");
	itsPixelComponentDataTypes.put(new Integer(6),      "Gray Bar");
	itsPixelComponentDataTypes.put(new Integer(7),      "Color Bar");
	itsPixelComponentDataTypes.put(new Integer(8),      "Integrated Backscatter");
	itsPixelComponentDataTypes.put(new Integer(9),      "Computed Border");
	itsPixelComponentDataTypes.put(new Integer(10),     "Tissue Classification");
  }

	  /**
	   * Adds region, arrow and line annotations to the presentation state from the image's parsed
	   * regions, parsing them first if needed. It does nothing once the state already holds region
	   * annotations, so repeated calls add no duplicates. A null presentation state is ignored,
	   * but theImage must be non-null whenever the state has no regions yet.
	   */
	  public static void updateUSRegions(PresentationState psObject, Image theImage)
	  {
		  if ( psObject == null )
		  {
			  return;
		  }

		  // Any existing region annotation means the regions were already added, and the whole
		  // method is then a no-op.
		  Vector aRegions = psObject.getUSRegionAnnotations();
		  if ( aRegions.size() == 0 )
		  {
			  // A non-null cached sequence is used directly; only a null one triggers a parse.
			  USRegionsSequence anUSRegionsSequence = theImage.getUSRegionsSequence();
			  if ( anUSRegionsSequence == null )
			  {
				  DICOMDataObjectProxy aDDO = null;
		          // The DICOM object read and the parse run while holding the image's monitor, so
		          // other blocks synchronized on the same image cannot interleave with them.
		          synchronized( theImage )
		          {
		        	  aDDO = theImage.getDICOMObject();
		        	  if ( aDDO != null )
		        	  {
		        		  // Only images whose owner reports modality "US" are parsed; for other
		        		  // images the sequence stays null and no annotations are added.
		        		  if ( ( theImage.getOwner() != null ) &&
		        			   ( "US".equals( theImage.getOwner().getModality() ) ) )
		        		  {
		        			  USRegionsUtility.findUSRegions( theImage, aDDO );
		        		  }		        		  
		        	  }
		          }
		          // Re-read after parsing, because findUSRegions stores its result on the image
		          // instead of returning it, and leaves it unset when there is no region sequence
		          // or parsing throws.
		          anUSRegionsSequence = theImage.getUSRegionsSequence();
			  }
			  
			  // Still null means the image is not US, has no DICOM object or region sequence, or
			  // parsing failed; no annotations are added then.
			  if ( anUSRegionsSequence != null )
			  {
				  USRegionAnnotation anUSRegion = null;
				  USRegionsSequenceItem anUSRegionsSequenceItem = null;
				  int aRegionsCount = anUSRegionsSequence.getItemCount();
				  // Each non-null item becomes one region annotation plus up to two arrows and one
				  // line.
				  for( int i = 0; i < aRegionsCount; i ++ )
				  {
					  anUSRegionsSequenceItem = anUSRegionsSequence.getUSRegionsSequenceItem( i );					  
					  if ( anUSRegionsSequenceItem != null )
					  {
						  // The region annotation is created first because the marker positions
						  // below are offset by its bounds.
						  anUSRegion = new USRegionAnnotation( anUSRegionsSequenceItem );
						  psObject.addUSRegion( anUSRegion, true );
						  if ( anUSRegionsSequenceItem.isReferencePixelPresent() == true )
						  {
							  // The reference pixel is relative to the region, so a copy is
							  // shifted by the region origin into image coordinates, and the
							  // item's own point is left unchanged.
							  Point pointTemp = new Point( anUSRegionsSequenceItem.getReferencePixel() );
							  if ( pointTemp != null )
							  {
								  Point arrowEnd = new Point( 0, 0 );
								  Rectangle regionBounds = anUSRegion.getBounds();
								  pointTemp.x += regionBounds.x;
								  pointTemp.y += regionBounds.y;
								 
								  // Default arrow tail, 50 to the right and 20 below the marker;
								  // it stays when the marker is on or above the region's top edge.
								  arrowEnd.x = pointTemp.x + 50;
								  arrowEnd.y = pointTemp.y + 20;
								  boolean arrowDown = false;
								  
								  if ( pointTemp.y > regionBounds.y )
								  {
									  // The tail moves outside the region on the side nearer the
									  // marker. For example, bounds y=100 and height=200 with
									  // pixel y=30 give marker y=130, top distance 30 and bottom
									  // distance 170, so the tail goes to y=80 and the arrow
									  // points down. With pixel y=150 the tail goes to y=320
									  // instead.
									  int aDistanceTop = pointTemp.y - regionBounds.y;
									  int aDistanceBottom = regionBounds.y + regionBounds.height - pointTemp.y;
									  if ( aDistanceBottom > aDistanceTop )
									  {
										  arrowEnd.y = regionBounds.y - 20;
										  arrowDown = true;
									  }
									  else
									  {
										  // Equal distances also land here, with the tail below
										  // the region.
										  arrowEnd.y = regionBounds.y + regionBounds.height + 20;
									  }									  
								  }
								  
								  String strLabel = "Reference Pixel";
								  // Spatial format 3 is the spectral Doppler format in
								  // itsSpatialFormats; there the reference pixel is labelled as
								  // the baseline.
								  if ( anUSRegionsSequenceItem.getRegionSpatialFormat() == 3 )
								  {
									  strLabel = "Doppler Baseline";
								  }
								  USRegionArrowAnnotation refPixel = new USRegionArrowAnnotation( pointTemp, arrowEnd, strLabel, arrowDown );
		 						  psObject.addUSRegionArrow( refPixel, true );
							  }
						  }
						  
						  // A position of (0, 0) is treated as absent and gets no arrow.
						  Point pointTemp = new Point( anUSRegionsSequenceItem.getDopplerSampleVolumePosition() );
						  if ( ( pointTemp != null )
							   &&
							   ( ( pointTemp.x > 0 ) || ( pointTemp.y > 0 ) )
							 )
						  {
							  Point arrowEnd = new Point( 0, 0 );
							  Rectangle regionBounds = anUSRegion.getBounds();
							  // Same placement as the reference-pixel arrow: shift into image
							  // coordinates, then move the tail outside the region on the nearer
							  // side.
							  pointTemp.x += regionBounds.x;
							  pointTemp.y += regionBounds.y;
							 
							  arrowEnd.x = pointTemp.x + 50;
							  arrowEnd.y = pointTemp.y + 20;
							  boolean arrowDown = false;
							  
							  if ( pointTemp.y > regionBounds.y )
							  {
								  int aDistanceTop = pointTemp.y - regionBounds.y;
								  int aDistanceBottom = regionBounds.y + regionBounds.height - pointTemp.y;
								  if ( aDistanceBottom > aDistanceTop )
								  {
									  arrowEnd.y = regionBounds.y - 20;
									  arrowDown = true;
								  }
								  else
								  {
									  arrowEnd.y = regionBounds.y + regionBounds.height + 20;
								  }									  
							  }
							  
							  String strLabel = "Doppler Sample Volume Position";
							  USRegionArrowAnnotation refPixel = new USRegionArrowAnnotation( pointTemp, arrowEnd, strLabel, arrowDown );
	 						  psObject.addUSRegionArrow( refPixel, true );
						  }
						  
						  Point tmLineStart = anUSRegionsSequenceItem.getTMLinePositionStart();
						  Point tmLineEnd = anUSRegionsSequenceItem.getTMLinePositionEnd();
						  // Drawn when either end has any coordinate above zero; unlike the
						  // arrows, these points are passed as stored, without the region origin
						  // added.
						  if ( ( tmLineStart != null ) && ( tmLineEnd != null ) 
							   &&
							   ( ( tmLineStart.x > 0 ) || ( tmLineStart.y > 0 ) || ( tmLineEnd.x > 0 ) || ( tmLineEnd.y > 0 ) )
							 )
						  {
							  USRegionLineAnnotation tmLine = new USRegionLineAnnotation( tmLineStart, tmLineEnd, "TMLine" );
							  psObject.addUSRegionLine( tmLine, true );
						  }						  
					  }
				  }
			  }			  
		  }
	  }

	  /**
	   * Parses each item of the DICOM region sequence into a region sequence item and stores the
	   * resulting sequence on the image. Items missing a mandatory attribute are logged and
	   * skipped, and optional attributes are set only when present. Null arguments or an invalid
	   * DICOM object leave the image untouched. Any exception is printed and swallowed, so callers
	   * learn the outcome only from the image's sequence.
	   */
	  public static void findUSRegions( Image theImage, DICOMDataObjectProxy theDDO )
	  {
		  int aRegionsCount = 0;
		  DICOMDataObjectProxy[] aDOUSRegionsSequence = null;
		  DICOMDataObjectProxy anItem = null;

		  if ( ( theImage == null ) || ( theDDO == null ) )
		  {
			  return;
		  }
  		
  		// The outer try catches every failure; the inner try/finally only makes sure the sequence
  		// proxies are released.
  		try {
  			// An invalid DICOM object is handled like a missing sequence: nothing is parsed or
  			// stored.
  			DICOMDataObjectProxy aDDO = theDDO.isValid() ? theDDO : null;
  			aDOUSRegionsSequence = aDDO == null ? null : aDDO.getSequence( "SequenceOfUltrasoundRegions" );
		
			// Once a sequence is present, the result is stored even if every item was skipped;
			// because updateUSRegions only tests for null, an empty stored sequence prevents a
			// later re-parse.
			if ( aDOUSRegionsSequence != null )
			{
				aRegionsCount = aDOUSRegionsSequence.length;
				try {
					// The finally below frees the item proxies whether or not the loop completes.
					USRegionsSequence anUSRegionsSequence = new USRegionsSequence();
					
					for( int i = 0; i < aRegionsCount; i ++ )
			  		{
			  			anItem = aDOUSRegionsSequence[i];
			  			if ( ( anItem != null ) && ( anItem.isValid() ) )
			  			{
							// One-element arrays act as output parameters: each getter reports
							// presence through its return value and writes the value into element
							// 0.
							long aLongValue[] = new long[1];
							double aDoubleValue[] = new double[1];
							int anIntValue[] = new int[1];
							String aStringValue = null;
							Rectangle aRectangle = new Rectangle();
							Point aPoint = new Point();
							int anIntTemp = 0;
							boolean valuePresent = false;
						  	// A fresh item per region, so a skipped region leaves nothing behind
						  	// in the sequence.
						  	USRegionsSequenceItem anUSRegionsSequenceItem = new USRegionsSequenceItem();
						  	
						  	// Location, physical units and deltas, spatial format, data type and flags are mandatory;
						  	// a region missing any of them is skipped.

						  	// Region Location
		  					if ( ( valuePresent = anItem.getUINT32( "RegionLocationMinX0", aLongValue ) ) == true )
		  					{
		  						// Each nested read runs only if the previous one succeeded, so
		  						// valuePresent ends false if any of the four corner values is
		  						// missing.
		  						aRectangle.x = (int) aLongValue[0];
			  					if ( ( valuePresent = anItem.getUINT32( "RegionLocationMinY0", aLongValue ) ) == true )
		  						{
		  							aRectangle.y = (int) aLongValue[0];
		  							if ( ( valuePresent = anItem.getUINT32( "RegionLocationMaxX1", aLongValue ) ) == true )
		  							{
		  								// Max values become width and height: MinX0 10 and MaxX1
		  								// 310 give width 300. The cast to int keeps the low 32
		  								// bits of the unsigned value.
		  								aRectangle.width = (int) aLongValue[0] - aRectangle.x;
		  								if ( ( valuePresent = anItem.getUINT32( "RegionLocationMaxY1", aLongValue ) ) == true )
		  								{
		  									aRectangle.height = (int) aLongValue[0] - aRectangle.y;
		  									// Bounds are set only after all four values have been
		  									// read.
		  									anUSRegionsSequenceItem.setRegionBounds( aRectangle );
		  								}
		  							}
		  					  	}
		  					}
		  					if ( valuePresent == false )
		  					{
		  						m_logger.warn( "Invalid region. Region location values were not present." );
		  						continue;
		  					}
		  					
		  					// Physical Units
		  					if ( ( valuePresent = anItem.getUINT16( "PhysicalUnitsXDirection", anIntValue ) ) == true )
		  					{
		  						anUSRegionsSequenceItem.setPhysicalUnitsX( anIntValue[0] );
		  					}
		  					// Each mandatory check tests the flag just written by its own read, so
		  					// an earlier success cannot mask a later missing value.
		  					if ( valuePresent == false )
		  					{
		  						m_logger.warn( "Invalid region. Physical Units X Direction value not present." );
		  						continue;
		  					}
		  					if ( ( valuePresent = anItem.getUINT16( "PhysicalUnitsYDirection", anIntValue ) ) == true )
		  					{
		  						anUSRegionsSequenceItem.setPhysicalUnitsY( anIntValue[0] );
		  					}
		  					if ( valuePresent == false )
		  					{
		  						m_logger.warn( "Invalid region. Physical Units Y Direction value not present." );
		  						continue;
		  					}
		  					
		  					// Physical Deltas
		  					if ( ( valuePresent = anItem.getDOUBLE( "PhysicalDeltaX", aDoubleValue ) ) == true )
		  					{
		  						anUSRegionsSequenceItem.setPhysicalDeltaX( aDoubleValue[0] );
		  					}
		  					if ( valuePresent == false )
		  					{
		  						m_logger.warn( "Invalid region. Physical Delta X value not present." );
		  						continue;
		  					}
		  					if ( ( valuePresent = anItem.getDOUBLE( "PhysicalDeltaY", aDoubleValue ) ) == true )
		  					{
		  						anUSRegionsSequenceItem.setPhysicalDeltaY( aDoubleValue[0] );
		  					}
		  					if ( valuePresent == false )
		  					{
		  						m_logger.warn( "Invalid region. Physical Delta Y value not present." );
		  						continue;
		  					}

		  					// Reference Pixel
		  					if ( ( valuePresent = anItem.getINT32( "ReferencePixelX0", aLongValue ) ) == true )
		  					{
		  						// Both coordinates must be present for the setter to run; a
		  						// missing one leaves the region without a reference pixel but
		  						// keeps the region.
		  						aPoint.x = (int) aLongValue[0];
		  						if ( ( valuePresent = anItem.getINT32( "ReferencePixelY0", aLongValue ) ) == true )
		  						{
		  							aPoint.y = (int) aLongValue[0];
		  							anUSRegionsSequenceItem.setReferencePixel( aPoint );
		  						}
		  					}
		  					
		  					// Referece Pixel Physical Values
		  					if ( ( valuePresent = anItem.getDOUBLE( "ReferencePixelPhysicalValueX", aDoubleValue ) ) == true )
		  					{
		  						// Optional physical values at the reference pixel, each set
		  						// independently of the other.
		  						anUSRegionsSequenceItem.setReferencePixelPhysicalValueX( aDoubleValue[0] );
		  					}
		  					if ( ( valuePresent = anItem.getDOUBLE( "ReferencePixelPhysicalValueY", aDoubleValue ) ) == true )
		  					{
		  						anUSRegionsSequenceItem.setReferencePixelPhysicalValueY( aDoubleValue[0] );
		  					}

		  					// Region Spatial Format
		  					if ( ( valuePresent = anItem.getUINT16( "RegionSpatialFormat", anIntValue ) ) == true )
		  					{
		  						anUSRegionsSequenceItem.setRegionSpatialFormat( anIntValue[0] );
		  					}
		  					if ( valuePresent == false )
		  					{
		  						m_logger.warn( "Invalid region. Region Spatial Format value not present." );
		  						continue;
		  					}
		  					
		  					// Region Data Type
		  					if ( ( valuePresent = anItem.getUINT16( "RegionDataType", anIntValue ) ) == true )
		  					{
		  						// The label from itsRegionDataTypes is stored instead of the code.
		  						anUSRegionsSequenceItem.setRegionDataType( itsRegionDataTypes.get( new Integer( anIntValue[0] ) ) );
		  					}
		  					if ( valuePresent == false )
		  					{
		  						m_logger.warn( "Invalid region. Region Data Type value not present." );
		  						continue;
		  					}

		  					//Region Flags
		  					if ( ( valuePresent = anItem.getUINT32( "RegionFlags", aLongValue ) ) == true ) 
		  					{
		  						// Reversing the binary text makes index 0 the least significant
		  						// bit, and the appended zeros guarantee at least five characters,
		  						// so every length check below passes. Example: flags 21 (binary
		  						// 10101) give "1010100000": low priority, not protected, frequency
		  						// scale, and bits 4 and 3 read as "10", which is sweeping.
		  						aStringValue = new StringBuffer( Integer.toBinaryString( (int) aLongValue[0] ) ).reverse().toString() + "00000";
		  						anIntTemp = 0;
		  						if ( aStringValue.length() > 0 )
		  						{
		  							// Only a set bit changes the item; a clear bit leaves the
		  							// item's default.
		  							anIntTemp = Integer.parseInt( aStringValue.substring( 0, 1 ) );
		  							if ( anIntTemp == USRegionsUtility.REGION_FLAG_LOWPRIORITY )
		  							{
		  								anUSRegionsSequenceItem.setLowPriority( true );
		  							}
		  						}
		  						if ( aStringValue.length() > 1 )
		  						{
		  							anIntTemp = Integer.parseInt( aStringValue.substring( 1, 2 ) );
		  							if ( anIntTemp == USRegionsUtility.REGION_FLAG_PROTECTED )
		  							{
		  								anUSRegionsSequenceItem.setProtected( true );
		  							}
		  						}
		  						if ( aStringValue.length() > 2 )
		  						{
		  							anIntTemp = Integer.parseInt( aStringValue.substring( 2, 3 ) );
		  							if ( anIntTemp == USRegionsUtility.REGION_FLAG_FREQUENCY )
		  							{
		  								anUSRegionsSequenceItem.setDopplerScaleFrequency( true );
		  							}
		  						}
		  						if ( aStringValue.length() > 4 )
		  						{
		  							// Bit 4 comes first so the two characters read as a decimal
		  							// number matching the scroll constants: bits 4,3 of 0,1 give
		  							// 1, and 1,1 give 11.
		  							anIntTemp = Integer.parseInt( aStringValue.substring( 4, 5 ) + aStringValue.substring( 3, 4 ) );
		  							anUSRegionsSequenceItem.setRegionScrollingType( anIntTemp );
		  						}
		  					}
		  					if ( valuePresent == false )
		  					{
		  						m_logger.warn( "Invalid region. Region Flags value not present." );
		  						continue;
		  					}

		  					//Pixel Component Organization
		  					if ( ( valuePresent = anItem.getUINT16( "PixelComponentOrganization", anIntValue ) ) == true )
		  					{
		  						// Pixel component organization and everything that depends on it
		  						// are optional; the region is kept when it is absent.
		  						int pixelComponentOrg = anIntValue[0];
		  						anUSRegionsSequenceItem.setPixelComponentOrganization( pixelComponentOrg );
		  						// Organizations 0 and 1 read a mask or a range here; 2 and 3 have
		  						// no case and are handled by the table branch below.
		  						switch( pixelComponentOrg )
		  						{
		  							case 0:
		  								//Pixel Component Mask
		  								if ( ( valuePresent = anItem.getUINT32( "PixelComponentMask", aLongValue ) ) == true )
		  								{
		  									anUSRegionsSequenceItem.setPixelComponentMask( aLongValue[0] );
		  								}
		  								break;
		  								
		  							case 1:
		  								//Pixel Component Range Start
		  								if ( ( valuePresent = anItem.getUINT32( "PixelComponentRangeStart", aLongValue ) ) == true )
		  								{
		  									// The stop value is read only when the start value was
		  									// present.
		  									anUSRegionsSequenceItem.setPixelComponentRangeStart( aLongValue[0] );
		  									//Pixel Component Range Stop
		  									if ( ( valuePresent = anItem.getUINT32( "PixelComponentRangeStop", aLongValue ) ) == true )
		  									{
		  										anUSRegionsSequenceItem.setPixelComponentRangeStop( aLongValue[0] );
		  									}		  									
		  								}

		  								break;
		  						}
		  						  						
		  						//Pixel Component Physical Units
		  						if ( ( valuePresent = anItem.getUINT16( "PixelComponentPhysicalUnits", anIntValue ) ) == true )
		  						{
		  							anUSRegionsSequenceItem.setPixelComponentPhysicalUnits( anIntValue[0] );
		  						}
		  						//Pixel Component Data Type
		  						if ( ( valuePresent = anItem.getUINT16( "PixelComponentDataType", anIntValue ) ) == true )
		  						{
		  							// As with the region data type, the label rather than the code
		  							// is stored, and unknown codes give null.
		  							anUSRegionsSequenceItem.setPixelComponentDataType( itsPixelComponentDataTypes.get( new Integer( anIntValue[0] ) ) );
		  						}
		  						
		  						// Organizations 0 and 1 can carry break-point tables; 2 and 3
		  						// carry lookup tables.
		  						if ( ( pixelComponentOrg == 0 )
		  							 ||
		  							 ( pixelComponentOrg == 1 )
		  						   )
		  						{
		  							//Number Of Table Break Points
		  							if ( ( valuePresent = anItem.getUINT32( "NumberOfTableBreakPoints", aLongValue ) ) == true )
		  							{
		  								// The count sizes the arrays handed to the getters, which
		  								// fill them in place; a count of zero stores the count but
		  								// reads no tables.
		  								int aNumOfTableBreakPoints = (int) aLongValue[0];
		  								anUSRegionsSequenceItem.setNumberOfTableBreakPoints( aNumOfTableBreakPoints );
		  								if ( aNumOfTableBreakPoints > 0 )
		  								{
		  									//Table of X Break Points
		  									long aLongArray[] = new long[aNumOfTableBreakPoints];
		  									//Table of Y Break Points
		  									double aDoubleArray[] = new double[aNumOfTableBreakPoints];
		  									// X and Y tables are read independently, so either may
		  									// be set without the other.
		  									if ( ( valuePresent = anItem.getUINT32( "TableOfXBreakPoints", aLongArray ) ) == true )
		  									{
		  										anUSRegionsSequenceItem.setTableOfXBreakPoints( aLongArray );
		  									}
		  									if ( ( valuePresent = anItem.getDOUBLE( "TableOfYBreakPoints", aDoubleArray ) ) == true )
		  									{
		  										anUSRegionsSequenceItem.setTableOfYBreakPoints( aDoubleArray );
		  									}
		  								}
		  							}
		  						}
		  						else
			  					if ( ( pixelComponentOrg == 2 )
			  						 ||
			  						 ( pixelComponentOrg == 3 )
			  					   )
	  							{
	  								//Number Of Table Entries
	  								if ( ( valuePresent = anItem.getUINT32( "NumberOfTableEntries", aLongValue ) ) == true )
	  								{
	  									// The count sizes the lookup tables below; zero stores the
	  									// count and skips them.
	  									int aNumOfTableEntries = (int) aLongValue[0];
	  									anUSRegionsSequenceItem.setNumberOfTableEntries( aNumOfTableEntries );
	  									if ( aNumOfTableEntries > 0 )
		  								{
		  									//Table Of Pixel Values
	  										long aLongArray[] = new long[aNumOfTableEntries];
	  										if ( ( valuePresent = anItem.getUINT32( "TableOfPixelValues", aLongArray ) ) == true )
	  										{
	  											anUSRegionsSequenceItem.setTableOfPixelValues( aLongArray );
	  										}
		  								
	  										// Organization 2 pairs the pixel values with float
	  										// parameter values; organization 3 pairs them with
	  										// coded entries.
	  										if ( pixelComponentOrg == 2 )
			  								{
	  											//Table Of Parameter Values
	  											float aFloatArray[] = new float[aNumOfTableEntries];
	  											if ( ( valuePresent = anItem.getFLOAT( "TableOfParameterValues", aFloatArray ) ) == true )
	  											{
	  												anUSRegionsSequenceItem.setTableOfParameterValues( aFloatArray );
	  											}
			  								}
			  								else
		  									if ( pixelComponentOrg == 3 )
			  								{
		  										//Pixel Value Mapping Code Sequence
		  										DICOMDataObjectProxy[] aPixelValueMappingCodeSequence = anItem.getSequence( "PixelValueMappingCodeSequence" );
		  										DICOMDataObjectProxy aPixelValueMappingCodeSequenceItem = null;
		  										if ( aPixelValueMappingCodeSequence != null )
		  										{
			  										try
			  										{
			  											int aPixelValueMappingCodeSequenceItemCount = aPixelValueMappingCodeSequence.length;
			  											// A count mismatch is only logged; every item of the
			  											// code sequence is still read, whatever the table
			  											// size.
			  											if ( aPixelValueMappingCodeSequenceItemCount != aNumOfTableEntries )
			  											{
			  												m_logger.warn("The Pixel Value Mapping Code Sequence item count is not equal to the Number of Table Entries." );
			  											}
			  											PixelValueMappingCodeSequence aCodeSequence = new PixelValueMappingCodeSequence();
			  											PixelValueMappingCodeSequenceItem aCodeSequenceItem = null;
			  											for( int j = 0; j < aPixelValueMappingCodeSequenceItemCount; j ++ )
			  											{
			  												aPixelValueMappingCodeSequenceItem = aPixelValueMappingCodeSequence[j];
			  												// Null or invalid code items are dropped, so the
			  												// stored code sequence can be shorter than the
			  												// table.
			  												if ( ( aPixelValueMappingCodeSequenceItem == null )
			  													 ||
			  													 ( aPixelValueMappingCodeSequenceItem.isValid() == false )
			  												   )
			  												{
				  												continue;
			  												}
			  												aCodeSequenceItem = new PixelValueMappingCodeSequenceItem();
			  												aStringValue = aPixelValueMappingCodeSequenceItem.getString( "CodeValue" );
			  												// Items with an empty code value are dropped as
			  												// well; designator and meaning are read only for
			  												// kept items.
			  												if ( aStringValue.length() > 0 )
		  													{
				  												aCodeSequenceItem.setCodeValue( aStringValue );
				  												aStringValue = aPixelValueMappingCodeSequenceItem.getString( "CodingSchemeDesignator" );
				  												aCodeSequenceItem.setCodingSchemeDesignator( aStringValue );
				  												aStringValue = aPixelValueMappingCodeSequenceItem.getString( "CodeMeaning" );
				  												aCodeSequenceItem.setCodeMeaning( aStringValue );
				  												aCodeSequence.addItem( aCodeSequenceItem );
		  													}
			  											}
			  											// The code sequence is stored even when all of its
			  											// items were dropped.
			  											anUSRegionsSequenceItem.setPixelValueMappingCodeSequence( aCodeSequence );
			  										}
			  										finally
			  										{
			  											// Frees the code item proxies even when reading them
			  											// throws.
			  											DICOMUtils.freeInstances( aPixelValueMappingCodeSequence );
			  										}
		  										}
			  								}
	  									}
	  								}
			  					}		  								  						
		  						
		  					}
		  					
		  					//Transducer frequency
		  					if ( ( valuePresent = anItem.getUINT32( "TransducerFrequency", aLongValue ) ) == true )
		  					{
		  						// This and the attributes below are optional and are set only when
		  						// present.
		  						anUSRegionsSequenceItem.setTransducerFrequency( aLongValue[0] );
		  					}
		  					
		  					//Pulse Repetition Frequency
		  					if ( ( valuePresent = anItem.getUINT32( "PulseRepetitionFrequency", aLongValue ) ) == true )
		  					{
		  						anUSRegionsSequenceItem.setPulseRepetitionFrequency( aLongValue[0] );
		  					}
		  					
		  					//Doppler Correction Angle
		  					if ( ( valuePresent = anItem.getDOUBLE( "DopplerCorrectionAngle", aDoubleValue ) ) == true )
		  					{
		  						anUSRegionsSequenceItem.setDopplerCorrectionAngle( aDoubleValue[0] );
		  					}
		  					
		  					//Steering Angle
		  					if ( ( valuePresent = anItem.getDOUBLE( "SteeringAngle", aDoubleValue ) ) == true )
		  					{
		  						anUSRegionsSequenceItem.setSteeringAngle( aDoubleValue[0] );
		  					}
		  					
		  					//Doppler Sample Volume Position
		  					if ( ( valuePresent = anItem.getINT32( "DopplerSampleVolumeXPosition", aLongValue ) ) == true )
		  					{
		  						// Set only when both coordinates are present.
		  						aPoint.x = (int) aLongValue[0];
		  						if ( ( valuePresent = anItem.getINT32( "DopplerSampleVolumeYPosition", aLongValue ) ) == true )
		  						{
		  							aPoint.y = (int) aLongValue[0];
		  							anUSRegionsSequenceItem.setDopplerSampleVolumePosition( aPoint );
		  						}
		  					}
		  					
		  					//TMLine positions
		  					if ( ( valuePresent = anItem.getINT32( "TMLinePositionX0", aLongValue ) ) == true )
		  					{
		  						// The start is set once X0 and Y0 are read, while the end needs
		  						// all four values, so an item can carry a start without an end.
		  						aPoint.x = (int) aLongValue[0];
		  						if ( ( valuePresent = anItem.getINT32( "TMLinePositionY0", aLongValue ) ) == true )
		  						{
		  							aPoint.y = (int) aLongValue[0];
		  							anUSRegionsSequenceItem.setTMLinePositionStart( aPoint );
		  							if ( ( valuePresent = anItem.getINT32( "TMLinePositionX1", aLongValue ) ) == true )
		  							{
		  								aPoint.x = (int) aLongValue[0];
		  								if ( ( valuePresent = anItem.getINT32( "TMLinePositionY1", aLongValue ) ) == true )
		  								{
		  									aPoint.y = (int) aLongValue[0];
		  									anUSRegionsSequenceItem.setTMLinePositionEnd( aPoint );
		  								}
		  							}
		  					  	}
		  					}
		  					
		  					// Only regions that passed every mandatory check reach this line.
		  					anUSRegionsSequence.addItem( anUSRegionsSequenceItem );
		  				}
			  		}	  					
					theImage.setUSRegionsSequence( anUSRegionsSequence );
				}
				finally
				{
					// Frees the region item proxies on both normal exit and error.
					DICOMUtils.freeInstances( aDOUSRegionsSequence );
				}
			}
			
			
  		} catch( Exception anException ) {
  			// A failure thrown mid-loop, before the sequence is stored, is only printed; the image
  			// then keeps whatever sequence it already had.
  			anException.printStackTrace();
  		}		
	  }

	/**
	 * Shows a plain dialog describing the active region annotation when regions are visible in the
	 * given window. Nothing is shown when the window, its image or the active region is missing.
	 * It is also skipped when the annotation's bounds no longer contain the region's stored
	 * bounds.
	 */
	public static void displayUSRegionInfo( ImageWindow imageWindow ) {

		if ( ( imageWindow == null ) || ( imageWindow.isUSRegionsVisible() == false ) )
		{
			return;
		}
		
		Image anImage = imageWindow.getImageModel();
		if ( anImage == null )
		{
			return;
		}

		// The active region is read from AnnotationEdit rather than from imageWindow.
		USRegionAnnotation activeUSRegion = AnnotationEdit.getActiveUSRegion();
		if ( activeUSRegion != null )
		{
			USRegionsSequenceItem regionSequenceItem = activeUSRegion.getRegionItem();
			// The dialog appears only if the annotation's current bounds fully contain the region
			// bounds read from the DICOM data.
			if ( ( regionSequenceItem != null ) &&
				 ( activeUSRegion.getBounds().contains( regionSequenceItem.getRegionBounds() ) )
			   )
			{
				StringBuffer aStrBuff = new StringBuffer();
				Point point = null;
				int regionSpatialFormat = regionSequenceItem.getRegionSpatialFormat();
				int regionScrollingType = regionSequenceItem.getRegionScrollingType();
				int pixelCompOrg = regionSequenceItem.getPixelComponentOrganization();
				
				aStrBuff.append( "Region Spatial Format : " );
				// Codes outside 0 to 5 print as "null", since Hashtable.get returns null and
				// StringBuffer.append writes null as that text.
				aStrBuff.append(  USRegionsUtility.itsSpatialFormats.get( new Integer( regionSpatialFormat ) ) );
				aStrBuff.append(" \nRegion Data Type : " );
				aStrBuff.append( regionSequenceItem.getRegionDataType() );
				aStrBuff.append( " \nRegion Flags : " );
				aStrBuff.append( " \n          Priority : " );
				aStrBuff.append( regionSequenceItem.isLowPriority() ? "Low" : "High" );
				aStrBuff.append( " \n          Protected : " );
								aStrBuff.append( regionSequenceItem.isProtected() ? "Yes" : "No" );
				// The Doppler scale type is shown only for the spectral format, code 3.
				if ( regionSpatialFormat == 3 )
				{
					aStrBuff.append( " \n          Doppler Scale Type : " );
					aStrBuff.append( regionSequenceItem.isDopplerScaleFrequency() ? "Frequency" : "Velocity" );
				}
				// Zero means no scroll type; a value other than 1, 10 or 11 prints the heading
				// with nothing after it.
				if ( regionScrollingType > 0 )
				{
					aStrBuff.append( " \n          Region Scrolling Type : " );
					switch( regionScrollingType )
					{
						case REGION_FLAG_SCROLLING:	
							aStrBuff.append( "Scrolling" );
							break;
							
						case REGION_FLAG_SWEEPING:
							aStrBuff.append( "Sweeping" );
							break;
							
						case REGION_FLAG_SWEEPINGTHENSCROLLING:
							aStrBuff.append( "Sweeping then Scrolling" );
							break;
					}
				}
				aStrBuff.append(  " \nRegion Physical Delta X : " );
				aStrBuff.append( regionSequenceItem.getPhysicalDeltaX() );
				aStrBuff.append( " \nRegion Physical Delta Y : " );
				aStrBuff.append( regionSequenceItem.getPhysicalDeltaY() );
				aStrBuff.append( " \nRegion Physical Units X : " );
				// Unit codes outside 0 to 12 print as "null".
				aStrBuff.append( USRegionsUtility.getPhysicalUnitsString( regionSequenceItem.getPhysicalUnitsX() ) );
				aStrBuff.append( " \nRegion Physical Units Y : " );
				aStrBuff.append( USRegionsUtility.getPhysicalUnitsString( regionSequenceItem.getPhysicalUnitsY() ) );
				
				if ( regionSequenceItem.isReferencePixelPresent() )
				{
					point = regionSequenceItem.getReferencePixel();
					if ( point != null )
					{
						aStrBuff.append( " \nReference Pixel (X, Y) : " );
						aStrBuff.append( point.x ).append( ", " ).append( point.y );
					}
				}
				
				// Organization 0 is not described, since only values above zero pass this test.
				if ( pixelCompOrg > 0 )
				{
					aStrBuff.append( " \nPixel Component Organization : " );
					aStrBuff.append( USRegionsUtility.itsPixelComponentOrganizations.get( new Integer( pixelCompOrg ) ) );
					aStrBuff.append( " \n         Data Type : " );
					aStrBuff.append( regionSequenceItem.getPixelComponentDataType() );
					aStrBuff.append( " \n         Physical Units : " );
					aStrBuff.append( USRegionsUtility.itsPhysicalUnits.get( new Integer( regionSequenceItem.getPixelComponentPhysicalUnits() ) ) );
				}
				
				// (0, 0) is treated as no position, matching updateUSRegions.
				point = regionSequenceItem.getDopplerSampleVolumePosition();
				if ( ( point != null )
					 &&
					 ( ( point.x > 0 ) || ( point.y > 0 ) )
				   )
				{
					aStrBuff.append(" \nDoppler Sample Volumne Position (X, Y) : " );
					aStrBuff.append( point.x ).append( ", " ).append( point.y );
				}
				
				// Only the start point is tested, so a line whose start is (0, 0) is not reported
				// even if its end is set.
				point = regionSequenceItem.getTMLinePositionStart();
				if ( ( point != null )
					 &&
					 ( ( point.x > 0 ) || ( point.y > 0 ) )
				   )
				{
					aStrBuff.append(" \nTMLine : Present" );					
				}
								
				LookAndFeelManager.setSynthLookAndFeel();
				// The StringBuffer is shown as its text; DEFAULT_OPTION has the same value as
				// PLAIN_MESSAGE, so the dialog shows no icon.
				JOptionPane.showMessageDialog( imageWindow, aStrBuff, "Region Information", JOptionPane.DEFAULT_OPTION );
			}
		}
	}
  
  /**
   * Label for a physical units code; returns null for any code outside 0 to 12.
   */
  public static String getPhysicalUnitsString( int theEnum )
  {
  	return( itsPhysicalUnits.get( new Integer( theEnum ) ) );
  }
}
