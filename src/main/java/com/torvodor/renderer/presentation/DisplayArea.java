package com.torvodor.renderer.presentation;

import com.torvodor.util.PixelAspectRatio;
import com.torvodor.util.PixelSpacing;

import java.awt.Dimension;
import java.awt.Point;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * <code>DisplayArea</code> is used to specify a rectangular region in a DICOM 
 * image or overlay plane and the way in which it is to be presented visually. 
 * The data is initialized using DISPLAY AREA (DCM) PS 3.3 C.10.4 attributes of
 * the Value Mapping Module.
 * 
 */
public class DisplayArea
{
	/** This container holds the referenced image (SOP instances) in
	 * which the display area rectangle is to be applied. If not present, 
	 * the display area rectangle shall be applied to all images in
     * the series regardless of their display shutters.
	 */
	private final Set<ReferencedImage> itsReferencedImageSequence = new HashSet<ReferencedImage>();

	/** The Rectangle corner specified by the presentation mode, pixel offset and pixel magnification */
	private Point itsTopLeftHandCorner;

	/** The Rectangle corner specified by the presentation mode, pixel offset and pixel magnification */
	private Point itsBottomRightHandCorner;
	
	/** Relative horizontal and vertical physical sizes of the pixels. 
	 * The pixel spacing represents the length between pixels in 
	 * units of millimeters. The first value is the vertical spacing 
	 * (i.e., the distance between rows) and the second value is the
     *  horizontal spacing (i.e., the distance between columns). 
     *  If the pixel spacing is the same horizontally and vertically,
     *  then it is permitted that the Pixel Aspect Ratio attribute 
     *  be present in the image and, if present, shall be ignored. */
	private PixelSpacing itsPixelSpacing;
	
	/** This  is used when the pixels have been identified
	 * as non-square (refer PS 3.3 C.7.6.3.1.2). When present, 
	 * values specified should be used. When not present, square 
	 * pixels should be assumed. 
	 * If Pixel Spacing exists with unequal rows and columns entries, 
	 * this attribute shall be ignored. If interpolating images, 
	 * it is permitted to take into account both Pixel Aspect Ratio 
	 * and Pixel Spacing. */
	private PixelAspectRatio itsPixelAspectRatio;

	/** The zoom and pan utility class */
	private ZoomPan itsZoomPan;

	/** The size of the display area computed from the top left hand 
	 * corner and bottom right hand corners.
	 */
	private Dimension itsSize;

	/**
	 * Creates a new instance.
	 */
	public DisplayArea()
	{
		// The corners, zoom/pan and size start non-null so the setters below can update them in
		// place without null checks.
		itsTopLeftHandCorner = new Point();
		itsBottomRightHandCorner = new Point();
		itsZoomPan = new ZoomPan();
		itsSize = new Dimension();
	}

	/**
	 * Creates a new instance.
	 * @param theZoomPan a ZoomPan instance
	 * @param theSize a Dimension instance
	 * @param theTLHC a Point instance
	 * @param theBRHC a Point instance
	 */
	public DisplayArea( ZoomPan theZoomPan, Dimension theSize, Point theTLHC, Point theBRHC )
	{
		// Copies the size and both corners, so later changes to the caller's objects do not alter
		// this display area; the ZoomPan is kept by reference and shared with the caller.
		itsTopLeftHandCorner = new Point();
		itsBottomRightHandCorner = new Point();
		itsZoomPan = theZoomPan;
		itsSize = new Dimension( theSize );
		itsTopLeftHandCorner.setLocation( theTLHC );
		itsBottomRightHandCorner.setLocation( theBRHC );
	}

	/**
	 * @param theImage A ReferencedImage
	 */
	public void addReferencedImage( ReferencedImage theImage )
	{
		// Null is ignored, and an image equal to one already held is not added twice, so the set
		// holds each referenced image once.
		if ( theImage != null && !itsReferencedImageSequence.contains( theImage ) )
		{
			itsReferencedImageSequence.add( theImage );
		}
	}

	/**
	 * @param theSOPClassUID The SOPClassUID
	 * @param theSOPInsUID The SOPInsUID
	 * @param theFrameNumber The frame Number
	 */
	public void addReferencedImage( String theSOPClassUID, String theSOPInsUID, int theFrameNumber )
	{
		addReferencedImage( new ReferencedImage( theSOPClassUID, theSOPInsUID, theFrameNumber ) );
	}

	/**
	 * @param theReferencedImages A Vector of Referenced Images
	 */
	public void setReferencedImages( Vector<ReferencedImage> theReferencedImages )
	{
		// The old contents are dropped first, so passing null or an empty vector leaves no
		// referenced images.
		itsReferencedImageSequence.clear();
		if ( theReferencedImages != null )
		{
			Iterator<ReferencedImage> anIterator = theReferencedImages.iterator();
			while ( anIterator.hasNext() )
			{
				ReferencedImage aReferencedImage = anIterator.next();
				addReferencedImage( aReferencedImage );
			}
		}
	}

	/**
	 * Returns the top left hand corner of the selected rectangle.
	 * @return Point the top left hand corner of the selected rectangle.
	 */
	public Point getTopLeftHandCorner()
	{
		// Returns the stored Point itself, so a caller that moves it changes this display area.
		return itsTopLeftHandCorner;
	}

	/**
	 * Helper method used to set the Display area.
	 *
	 * @param theTopLeftRow top left row of the Display area
	 * @param theTopLeftColumn top left column of the Display area
	 * @param theBottomRightRow bottom right row of the Display area
	 * @param theBottomRightColumn bottom right column of the Display area
	 */
	public void setDisplayArea( int theTopLeftRow, int theTopLeftColumn, int theBottomRightRow, int theBottomRightColumn )
	{
		// The pan is set to the top left corner. The size is the difference of the corners, with
		// rows as width and columns as height. For example, (10, 20, 110, 220) gives a pan of (10,
		// 20) and a size of 100 x 200. Nothing checks that the bottom right lies below and right
		// of the top left, so reversed corners give a negative size.
		assert itsZoomPan != null;
		itsZoomPan.setPan( theTopLeftRow, theTopLeftColumn );

		itsSize.setSize( theBottomRightRow - theTopLeftRow, theBottomRightColumn - theTopLeftColumn );
		itsTopLeftHandCorner.setLocation( theTopLeftRow, theTopLeftColumn );
		itsBottomRightHandCorner.setLocation( theBottomRightRow, theBottomRightColumn );
	}

	/**
	 * Returns the bottom  right hand corner of the selected rectangle.
	 * @return Point the bottom  right hand corner of the selected rectangle.
	 */
	public Point getBottomRightHandCorner()
	{
		return itsBottomRightHandCorner;
	}

	/**
	 * @return the presentation mode
	 */
	public String getPresentationMode()
	{
		// Any mode other than the three below, including null, is reported as "SCALE TO FIT".
		String aPresentationMode = "SCALE TO FIT";

		PresentationState.PresentationMode aPM = itsZoomPan.getPresentationMode();
		if ( aPM == PresentationState.PresentationMode.SCALE_TO_FIT )
		{
			aPresentationMode = "SCALE TO FIT";
		}
		else
		if ( aPM == PresentationState.PresentationMode.MAGNIFY )
		{
			aPresentationMode = "MAGNIFY";
		}
		else
		if ( aPM == PresentationState.PresentationMode.TRUE_SIZE )
		{
			aPresentationMode = "TRUE SIZE";
		}
		return aPresentationMode;
	}

	/**
	 * @param thePresentationMode The presentation mode
	 */
	public void setPresentationMode( String thePresentationMode )
	{
		assert itsZoomPan != null;
		// Matching ignores case. A null or unrecognised string falls back to SCALE_TO_FIT.
		if ( thePresentationMode != null )
		{
			if ( thePresentationMode.equalsIgnoreCase( "SCALE TO FIT" ) )
			{
				itsZoomPan.setPresentationMode( PresentationState.PresentationMode.SCALE_TO_FIT );
			}
			else
			if ( thePresentationMode.equalsIgnoreCase( "MAGNIFY" ) )
			{
				itsZoomPan.setPresentationMode( PresentationState.PresentationMode.MAGNIFY );
			}
			else
			if ( thePresentationMode.equalsIgnoreCase( "TRUE SIZE" ) )
			{
				itsZoomPan.setPresentationMode( PresentationState.PresentationMode.TRUE_SIZE );
			}
			else
			{
				itsZoomPan.setPresentationMode( PresentationState.PresentationMode.SCALE_TO_FIT );
			}
		}
		else
		{
			itsZoomPan.setPresentationMode( PresentationState.PresentationMode.SCALE_TO_FIT );
		}
	}

	/**
	 * Method to return a copy of the presentation pixel spacing.
	 * @return double[] copy of the presentation pixel spacing.
	 */
	public double[] getPresentationPixelSpacing()
	{
		// Returns null when no spacing has been set. Otherwise it returns a new array each call,
		// so writing to it does not change the stored spacing.
		double[] aPixelSpacing = null;
		if ( itsPixelSpacing != null )
		{
			aPixelSpacing = new double[]{ itsPixelSpacing.x, itsPixelSpacing.y };
		}
		return aPixelSpacing;
	}

	/**
	 * Method to return a copy of the Presentation Pixel Aspect Ratio.
	 * @return A copy of the Presentation Pixel Aspect Ratio as
	 * {HorizontalPixelAspectratio,VerticalPixelAspectratio}.
	 */
	public int[] getPresentationPixelAspectRatio()
	{
		// Returns null when no aspect ratio has been set. Otherwise it returns a new two-element
		// array, horizontal value first.
		int[] aPixelAspectRatio = null;
		if ( itsPixelAspectRatio != null )
		{
			aPixelAspectRatio = new int[]{ itsPixelAspectRatio.getHorizontalPixelAspectRatio(), itsPixelAspectRatio.getVerticalPixelAspectRatio() };
		}
		return aPixelAspectRatio;
	}

	/**
	 * @param thePixelAspectratio The Presentation Pixel Aspect Ratio
	 */
	public void setPixelAspectRatio( PixelAspectRatio thePixelAspectratio )
	{
		itsPixelAspectRatio = thePixelAspectratio;
	}

	/**
	 * @return the presentation pixel magnification ratio
	 */
	public double getPresentationPixelMagnificationRatio()
	{
		assert itsZoomPan != null;
		return itsZoomPan.getZoom();
	}

	/**
	 * @param theZoom the presentation pixel magnification ratio
	 */
	public void setPresentationPixelMagnificationRatio( double theZoom )
	{
		assert itsZoomPan != null;
		itsZoomPan.setZoom( theZoom );
	}

	/**
	 * Returns the referencedImage sequence as a vector
	 * @return the referencedImage sequence as a vector
	 */
	public Vector<ReferencedImage> getReferencedImageSequence()
	{
		// Returns a new vector, so changes to it do not touch the set. Its order follows HashSet
		// iteration and is not the order in which images were added.
		return new Vector<ReferencedImage>( itsReferencedImageSequence );
	}

	/**
	 * Sets the pixel spacing.
	 * @param thePixelSpacing the pixel spacing.
	 */
	public void setPixelSpacing( PixelSpacing thePixelSpacing )
	{
		itsPixelSpacing = thePixelSpacing;
	}

	/**
	 * Sets the pixel spacing
	 * @param theRowPixelSpacing Row pixel spacing
	 * @param theColumnPixelSpacing Column pixel spacing
	 */
	public void setPixelSpacing( double theRowPixelSpacing, double theColumnPixelSpacing )
	{
		itsPixelSpacing = new PixelSpacing( theRowPixelSpacing, theColumnPixelSpacing );
	}

	/**
	 * Returns the Zoom and pan utility class
	 *
	 * @return the Zoom and pan utility class
	 */
	public ZoomPan getZoomPan()
	{
		return itsZoomPan;
	}
	
	/**
	 * Check if the image to which the display area has
	 * been mapped to is referenced by this display area.
	 * 
	 * @param theImage image to check against
	 * @param isMultiFrame whether the image is a multi-frame image
	 * @return true if the image is referenced by this display area
	 */
	public boolean isApplicable(ReferencedImage theImage, boolean isMultiFrame)
	{
		// Matching uses the two-argument equals, so the multi-frame flag decides how frames are
		// compared. An empty set always gives false here; hasReferencedImageSequence tells that
		// case apart.
		boolean isApplicable = false;
		for (ReferencedImage anImage : itsReferencedImageSequence){
			if(anImage.equals(theImage, isMultiFrame)){
				isApplicable = true;
				break;
			}
		}
		return isApplicable;	
	}
	
	public Dimension getImageSize()
	{
		// Returns the stored Dimension itself. Its width is the row span and its height is the
		// column span set by setDisplayArea.
		return itsSize;
	}

	public boolean hasReferencedImageSequence() {
		return !itsReferencedImageSequence.isEmpty();
	}
}
