package com.torvodor.renderer.presentation;

import com.torvodor.client.utilities.Point3D;
import com.torvodor.study.model.Image;
import com.torvodor.viewer.container.ViewPortAnnotations;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;

import javax.vecmath.Point2d;

/**
 * This interface enables classes to call the various packages within the IPS API
 * to render overlays and other drawn objects in a GUI system.
 * 
 */
public interface IPSOverlayInterface
{
	/**
	 * Get the image number text associated with the IPS.
	 * 
	 * @return the image number text associated with the IPS
	 */
	public String getImageNumberText();
	

	/**
	 * Get the Compression text associated with the IPS.
	 * 
	 * @return the Compression text associated with the IPS
	 */
	public String getCompressionText();
	/**
	 * Another overlay text beside the image number and compression text. Unlike the compression
	 * text, it has no matching color accessor.
	 */
	public String getAdditionalInfoText();
	
	/**
	 * Get the Compression text color associated with the IPS.
	 * 
	 * @return the Compression text color associated with the IPS
	 */
	public Color getCompressionTextColor();

	/**
	 * Get the Lossy Compression Prefix text associated with the IPS.
	 * 
	 * @return the Lossy Compression Prefix associated with the IPS
	 */
	public String getLossyCompressionPrefix();

	
	/**
	 * Get the point in screen coordinates associated with the point 
	 * in image coordinates.
	 * @param imageCoordinates the image coordinates to convert to screen coordinates.
	 * @return the point in screen coordinates
	 */
	public Point getPointInScreenCoordinates(Point imageCoordinates);

	/**
	 * Get the boolean status for the annotation visibility in the view port.
	 * @return true if the annotation is visible.
	 */
	public boolean isAnnotationVisible();
	
	/**
	 * Get the boolean status for the cross reference lines visibility in the view port.
	 * @return true if the cross reference lines are visible.
	 */
	public boolean isCrossReferenceLinesVisible();


	/**
	 * Get the Rectangle of the Image in screen coordinates.
	 * 
	 * @return the bounds of the Image in screen coordinates.
	 */
	public Rectangle getRenderedImageBounds();

	/**
	 * Get the point in image coordinates associated with the point
	 * in screen coordinates.
	 * @param screenCoordinates the screen coordinates to convert to image coordinates.
	 * @return the point in image coordinates associated with the point in screen coordinates.
	 */
	public Point getPointInImageCoordinates(Point screenCoordinates);
	
	/**
	 * Returns true if all the points are within the image bounds.
	 * @param theScreenPoints the array of points to check.
	 * @param theDeltaX optional amount to move the points in X
	 * @param theDeltaY optional amount to move the points in Y
	 * @return true if all the points are within the image bounds
	 */
	public boolean arePointsWithinImageBounds(Point[] theScreenPoints,
			int theDeltaX, int theDeltaY);
	
	/**
	 * Get the rotation value.
	 * @return value.
	 */
	public short getRotation();


	/**
	 * Get the point in screen coordinates associated with the point 
	 * in image coordinates.
	 * @param theImageCoordinates
	 * @return the point in screen coordinates
	 */
	public Point2d getPointInScreenCoordinates(Point2d theImageCoordinates);

	/**
	 * Get the bounds (in screen coordinates) for this image.
	 * @return the bounds for this image
	 */
	public Rectangle getBounds();

	/**
	 * Convert a point in 3D image real world coordinates (represented in this Series coordinate
	 * system), to the point in screen coordinates.
	 * @param theImageCoordinates the image coordinates to convert to screen coordinates.
	 * @return the point in screen coordinates
	 */
	public Point getPointInScreenCoordinates(Point3D theImageCoordinates);
	
	/**
	 * Get the image model.
	 * @return the model
	 */
	public Image getImageModel();

	
	/**
	 * Goes with getImageModel(), which gives the image this frame number belongs to.
	 */
	public int getImageFrameNumber();
	
	/**
	 * Return the colorMap.
	 * @return the colorMap
	 */
	public short[] getColorMap();

	/**
	 * Get the rectangle in screen coordinates associated with the rectangle 
	 * in image coordinates.
	 * @param theScreenCoordinates rectangle to convert to screen coordinates.
	 * @return the rectangle in screen coordinates
	 **/
	public Rectangle getRectangleInScreenCoordinates(Rectangle theScreenCoordinates);
	
	/**
	 * Get the boolean status for the US region visibility.
	 * @return true if the US region is visible.
	 */
	public boolean isUSRegionsVisible();
	
	/**
	 * Get the boolean status for the CAD marking visibility.
	 * @return true if the cad marking is visible.
	 */
	public boolean isCADMarkingsVisible();
		
	/**
	 * Get the boolean status for the CAD marking summary visibility.
	 * @return true if the cad marking summary is visible.
	 */
	public boolean isCADMarkingsSummaryVisible();
	
	/**
	 * Get the boolean status for the slice position indicator visibility.
	 * @return true if the slice position indicator is visible.
	 */
	public boolean isSlicePositionIndicatorVisible();
	
	/**
	 * Get the maximum and minimum window level of the current
	 * image.
	 * @return an array containing the min. and max. window level
	 */
	public int[] getMinMaxWindowLevel();
	
	/**
	 * Returns the renderable annotation that displays the 3D cursor
	 * icons.
	 * @return the renderable annotation that displays the 
	 * 3D cursor icons.
	 */
	public ThreeDCursorIcon getThreeDCursor();
	
	
	/**
	 * The item class for the magnifying glass.
	 * @return the magnifying glass
	 */
	public MagnifyGlass getMagnifyGlass();
	
	/**
	 * The item class for the binocular.
	 * @return the binocular
	 */
	public Binocular getBinocular();
	
	/**
	 * The item class for the hotlight.
	 * @return the hotlight
	 */
	public HotLight getHotlight();

	/**
	 * Return the ViewPortAnnotations object associated with the image.
	 * @return the ViewPortAnnotations object
	 */
	public ViewPortAnnotations getViewPortAnnotations();

}
