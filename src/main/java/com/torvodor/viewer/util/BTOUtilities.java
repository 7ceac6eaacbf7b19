package com.torvodor.viewer.util;

import com.torvodor.imageprocessor.IntelligentZoomHandler;
import com.torvodor.lang.MutableDouble;
import com.torvodor.study.model.Image;
import com.torvodor.util.ImageOrientationPositionSpacingAndSize;
import com.torvodor.util.ImageOrientationRelativeToPatient;
import com.torvodor.viewer.command.threed.Zoom;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.fovia.hdrcsrv.MATRIX44D;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.Arrays;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.apache.log4j.Logger;

/**
 * Utility class for BTO images
 */
public class BTOUtilities {
    
    public enum IndicatorViewType {CC, ML};


    /**
     * View codes are upper-cased before the lookup, so these entries must stay upper case.
     */
    private static final List<String> itsKnownCCViewCodes = Arrays.asList("CC", "CV", "FB", "XCC", "XCCL", "XCCM");

    private static final List<String> itsKnownMLViewCodes = Arrays.asList("ML", "MLO", "LM", "LMO", "SIO", "ISO", "AX", "AT");

    private static final Logger itsLogger = Logger.getLogger(BTOUtilities.class);

    /**
     * figures out the indicator view type of theImage from its view code.
     * Known CC view codes map to the ML indicator type and known ML view codes map to the CC indicator type.
     * @param theImage
     * @return the Indicator view type of theImage. If view cannot be figured out, return null
     */
    public static IndicatorViewType getIndicatorViewType (Image theImage) {
        IndicatorViewType aViewType = null;
        try {
            if (theImage == null) {
                return null;
            }
            String aViewCode = theImage.getViewCode();
            if (aViewCode == null) {
                return null;
            }
            String aViewCodeUpperCase = aViewCode.toUpperCase();
            
            // The mapping is deliberately crossed: a known CC view code gives the ML indicator
            // type, and a known ML view code gives CC.
            if (itsKnownCCViewCodes.contains(aViewCodeUpperCase)) {
                aViewType = IndicatorViewType.ML;
            }
            else if (itsKnownMLViewCodes.contains(aViewCodeUpperCase)){
                aViewType = IndicatorViewType.CC;
            }
        } catch (Exception ex) {
            aViewType = null;
        }
        return aViewType;
    }
    
    
    /**
     * Compute the position of a slice in a multi-frame image, as its distance from a reference end frame.
     * For a CC indicator view the x positions of the first and last frames are compared,
     * for an ML indicator view their z positions; the end frame with the larger value is the reference.
     * @param theMultiFrameImage A BTO formatted multi-frame image. If it is a single-frame image, 0.0 is returned.
     * @param theFrameNumber The frame number for which you want to get the slice position. Starting from zero.
     * @param theViewType The indicator view type of the image
     * @return The distance of the slice from the reference frame, or -1.0 if the first and last frames
     * have the same position along the compared axis.
     * @throws IllegalArgumentException if the image has more than one frame and theViewType is neither CC nor ML.
     */
    public static double getRelativeSlicePosition(Image theMultiFrameImage, int theFrameNumber, IndicatorViewType theViewType)
    {    
        int numFrames = theMultiFrameImage.getNumberOfFrames();
        
        // Single-frame images return 0.0 before the view type is checked, so a null view type only
        // throws when there are two or more frames.
        if (numFrames < 2)
            return 0.0;
        
        ImageOrientationPositionSpacingAndSize aFirst = theMultiFrameImage.getImagePlanePositionAndBounds(0);
        ImageOrientationPositionSpacingAndSize aLast = theMultiFrameImage.getImagePlanePositionAndBounds(numFrames-1);
        ImageOrientationPositionSpacingAndSize aFrame = theMultiFrameImage.getImagePlanePositionAndBounds(theFrameNumber);

        ImageOrientationPositionSpacingAndSize aReference = aFirst;
        
        if (theViewType == IndicatorViewType.CC){
            // -1.0 is a sentinel for "no direction". Real results are absolute distances, so they
            // are never negative.
            if (aLast.getImagePositionRelativeToPatient().getPosition().x == aFirst.getImagePositionRelativeToPatient().getPosition().x)
                return -1.0;  //overloading        
            // The end frame with the larger coordinate becomes the reference, so distances grow
            // away from it.
            if (aLast.getImagePositionRelativeToPatient().getPosition().x > aFirst.getImagePositionRelativeToPatient().getPosition().x)
                aReference = aLast;
        }
        else if(theViewType == IndicatorViewType.ML){
            if (aLast.getImagePositionRelativeToPatient().getPosition().z == aFirst.getImagePositionRelativeToPatient().getPosition().z)
                return -1.0;  //overloading        
            if (aLast.getImagePositionRelativeToPatient().getPosition().z > aFirst.getImagePositionRelativeToPatient().getPosition().z)
                aReference = aLast;
        }
        
        else{
            throw new IllegalArgumentException("Invalid ViewType passed to BTOUtilities.getSlicePosition");
        }
        
        // For example, a reference location of 40.0 and a frame location of 25.0 give 15.0.
        double aDistance = Math.abs(aFrame.getImageLocation() - aReference.getImageLocation());   
        return aDistance;
    }

    
    /**
     * Compute the 3D rendering transform and zoom for this image set.
     *
     * For the INTELLIGENT and CENTERANDFILL zoom types the zoom is computed so that the
     * image content fits the given window size; otherwise, or if the window size is null,
     * theInputZoom is used.
     *
     * If the image set is not a BTO image set or the parameters cannot be determined,
     * the identity transform and a zoom of 1.0 are returned.
     * @param theImageSet Must be a BTO image set
     * @param theZoomType The zoom type
     * @param theInputZoom The zoom factor to use when the zoom type does not compute its own zoom.
     * @param theWindowSize The current size of the display window in pixels (can be null)
     * @param theOutputZoom The zoom factor of the rendering transform. The zoom can be null, in which case it is not set.
     * @param theOutputTransform The full 3D rendering transform matrix (can be null).
     * @param thePanIsNeeded Set TRUE if panning is desired to align structures on image to the appropriate edge of the screen.
     */
    public static void get3DTransformParams(ReadOnlyImageSet theImageSet, Zoom.ZoomType theZoomType, double theInputZoom, Dimension theWindowSize,
            MutableDouble theOutputZoom, MATRIX44D theOutputTransform, boolean thePanIsNeeded)
    {
        // Non-BTO sets get the same fallback as a failure: identity transform and zoom 1.0. Either
        // output may be null and is then skipped.
        if (!theImageSet.isBTOImageSet()) {
            itsLogger.error("Invalid image set passed to getRenderingTransform");
            if (theOutputTransform != null)
               theOutputTransform.setIdentity();
            if (theOutputZoom != null)
                theOutputZoom.setValue(1.0);
            return;
        }
        Image anImage = null;
        try {
            anImage = theImageSet.getFirstImage();
            if (anImage != null) {

                //========================
                // Construct the view axes
                //========================

                // Normalized image axes of the first frame
                Vector3d anImageRowVec = anImage.getImageOrientRelativeToPatient(0).getRowVector();
                Vector3d anImageColVec = anImage.getImageOrientRelativeToPatient(0).getColumnVector();
                // The axes are normalized so that the dot-product comparisons in the zoom step and
                // the matrix axes written below are on a unit scale.
                anImageRowVec.normalize();
                anImageColVec.normalize();
                ImageOrientationRelativeToPatient anImageAxes = new ImageOrientationRelativeToPatient(anImageRowVec, anImageColVec);

                // Compute view axes by swapping and flipping image axes based on laterality and view type
                ImageOrientationRelativeToPatient aViewAxes = get3DTransformViewAxes(anImage, anImageAxes);

                //========================
                // Construct the zoom
                //========================

                double aZoom = theInputZoom;

                // Without a window size, the zoom stays theInputZoom and the pan stays zero.
                if (theWindowSize != null) {
                    // Fill-window zoom, accounting for image content and display window aspect ratio
                    aZoom = get3DTransformZoom(anImage, anImageAxes, aViewAxes, theZoomType, theInputZoom, theWindowSize);
                }

                //=========================================
                // Construct the translation component
                //=========================================

                Vector3d aTranslation =  new Vector3d();
                if(theWindowSize != null) {
                    aTranslation = get3DTransformPan(anImage, anImageAxes, aViewAxes, theZoomType, aZoom, theWindowSize, thePanIsNeeded);
                }

                //=================================================
                // Outputs
                //=================================================

                // Output the transform
                if (theOutputTransform != null) {
                    Vector3d aViewAxisX = aViewAxes.getRowVector();
                    Vector3d aViewAxisY = aViewAxes.getColumnVector();
                    Vector3d aViewAxisZ = aViewAxes.getNormalVector();
                    theOutputTransform.setXVector(aViewAxisX.x, aViewAxisX.y, aViewAxisX.z);
                    theOutputTransform.setYVector(aViewAxisY.x, aViewAxisY.y, aViewAxisY.z);
                    theOutputTransform.setZVector(aViewAxisZ.x, aViewAxisZ.y, aViewAxisZ.z);
                    theOutputTransform.setOffsetVector(aTranslation.x, aTranslation.y, aTranslation.z);
                }

                // Output the zoom
                if(theOutputZoom != null) {
                    theOutputZoom.setValue(aZoom);
                }

                // This return skips the identity fallback below, which is reached only when there
                // is no first image or an exception occurs.
                return;
            }
        }
        catch(Exception ex) {
            itsLogger.error("Failed to get 3D transform params", ex);
        }

        // Fail. Could not determine transform parameters
        // Output identity transform, unit zoom
        if (theOutputTransform != null)
           theOutputTransform.setIdentity();
        if (theOutputZoom != null)
            theOutputZoom.setValue(1.0);
    }

    /**
     * Construct view axes for rendering. The view x-axis is the image axis with the larger patient y component,
     * oriented according to laterality. The view y-axis is the other image axis, oriented downward (negative z)
     * for the ML indicator view type, and according to laterality otherwise.
     * @param theImage An image
     * @param theImageAxes The image axes
     * @return Viewer axes, with the view x-axis as row vector and the view y-axis as column vector
     */
    private static ImageOrientationRelativeToPatient get3DTransformViewAxes(Image theImage, ImageOrientationRelativeToPatient theImageAxes)
    {
        Vector3d anImageRowVec = theImageAxes.getRowVector();
        Vector3d anImageColVec = theImageAxes.getColumnVector();
        String aLaterality = theImage.getLaterality(0);
        // Because of the crossed mapping in getIndicatorViewType, this is true when the image
        // carries a known ML view code.
        boolean isMLView = (BTOUtilities.IndicatorViewType.CC == getIndicatorViewType(theImage));        
        
        // Swap the image axes if the column vector is closer to the patient y axis than the row vector
        Vector3d aViewAxisX = anImageRowVec;
        Vector3d aViewAxisY = anImageColVec;

        // The view x-axis is whichever image axis has the larger patient-y component in absolute
        // value.
        if (Math.abs(anImageColVec.y) > Math.abs(anImageRowVec.y)) {
            aViewAxisX = anImageColVec;
            aViewAxisY = anImageRowVec;
        }

        // For left laterality the x-axis is made to point toward negative patient y, and for right
        // toward positive y. Any other laterality leaves it unchanged.
        if ("L".equalsIgnoreCase(aLaterality) && aViewAxisX.y > 0.0) {
            aViewAxisX.negate();
        }
        else if ("R".equalsIgnoreCase(aLaterality) && aViewAxisX.y < 0.0) {
            aViewAxisX.negate();
        }

        // In ML views the y-axis is forced downward (non-positive z). Otherwise its patient-x sign
        // follows laterality, as for the x-axis.
        if (isMLView) {
            if (aViewAxisY.z > 0.0) {
                aViewAxisY.negate();
            }
        }
        else {
            if ("L".equalsIgnoreCase(aLaterality) && aViewAxisY.x > 0.0) {
                aViewAxisY.negate();
            }
            else if ("R".equalsIgnoreCase(aLaterality) && aViewAxisY.x < 0.0) {
                aViewAxisY.negate();
            }
        }
        
        return new ImageOrientationRelativeToPatient(aViewAxisX, aViewAxisY);
    }

    /**
     * Get the fill-window zoom factor that fits the image optimally in the display window.
     * @param theImage
     * @param theImageAxes The normalized image axes
     * @param theViewAxes The view axes, used to determine whether image x and y are swapped on screen
     * @param theZoomType The zoom type, such as INTELLIGENT, CENTERANDFILL, or FIXED
     * @param theInputZoom Zoom returned unchanged for zoom types other than INTELLIGENT and CENTERANDFILL
     * @param theWindowSize The current size of the display window in pixels
     * @return The zoom factor
     */
    private static double get3DTransformZoom(Image theImage, ImageOrientationRelativeToPatient theImageAxes,
        ImageOrientationRelativeToPatient theViewAxes, Zoom.ZoomType theZoomType, double theInputZoom, Dimension theWindowSize)
    {
        if (theZoomType != Zoom.ZoomType.INTELLIGENT && theZoomType != Zoom.ZoomType.CENTERANDFILL) {
            return theInputZoom;
        }
        int[] anImgSize = new int[2];
        theImage.getDimensions(anImgSize);
        // Image x and y count as swapped on screen when the view x-axis is closer to the image
        // column axis than to the image row axis.
        boolean aSwappedXY = Math.abs(theViewAxes.getRowVector().dot(theImageAxes.getColumnVector())) > Math.abs(theViewAxes.getRowVector().dot(theImageAxes.getRowVector()));

        Dimension aRoi = new Dimension(theWindowSize);
        if (theZoomType == Zoom.ZoomType.CENTERANDFILL) {
            // Fill whole image screen , zoom in to fill
            aRoi.width = aSwappedXY ? anImgSize[1] : anImgSize[0];
            aRoi.height = aSwappedXY ? anImgSize[0] : anImgSize[1];
        }
        else if (theZoomType == Zoom.ZoomType.INTELLIGENT) {
            // Fill the body part region of the image on screen, zoom in to fill
            Rectangle aBodyPartBBox = theImage.getBodyPartRegionBounds();
            if (aBodyPartBBox == null) {
                // Without body-part bounds, the whole image is the region of interest.
                aBodyPartBBox = new Rectangle(0, 0, anImgSize[0], anImgSize[1]);
            }

            // Image aspect may not match window aspect
            aRoi.width = (int)(aSwappedXY? aBodyPartBBox.getHeight() : aBodyPartBBox.getWidth());
            aRoi.height = (int)(aSwappedXY? aBodyPartBBox.getWidth() : aBodyPartBBox.getHeight());
        }

        // Set maximum zoom so that ROI is within window
        double aZoomH = theWindowSize.getWidth() / aRoi.width;
        double aZoomV = theWindowSize.getHeight() / aRoi.height;
        // The smaller factor keeps both dimensions inside the window. For example, a 1000x800
        // window and a 2000x1000 region give min(0.5, 0.8) = 0.5, returned as 0.495. A region of
        // zero width or height makes the division infinite or NaN.
        double aZoom = Math.min(aZoomH, aZoomV);

        // Scale down the zoom slightly so that image content does not coincide exactly with display window edge.
        return aZoom - 0.005;
    }

    /**
     * Get the pan transform for this image
     * @param theImage BTO composite image object
     * @param theImageAxes The direction vectors of the image (remapped to image axes)
     * @param theViewAxes The direction vectors of the displayed viewed (remapped to viewer axes)
     * @param theZoomType The current zoom type
     * @param theZoom The current zoom magnification
     * @param theWindowSize Size of the viewport window in pixels
     * @param alignChestWall set true to shift the image towards the window edge as well as centering the body part
     * @return A corrective pan from zero, containing structure to upper left of display window.
     */
    private static Vector3d get3DTransformPan(Image theImage, ImageOrientationRelativeToPatient theImageAxes,
        ImageOrientationRelativeToPatient theViewAxes, Zoom.ZoomType theZoomType, double theZoom, Dimension theWindowSize, boolean alignChestWall) {
        // CENTERANDFILL gets no pan; only INTELLIGENT and FIXED are panned.
        if (theZoomType != Zoom.ZoomType.INTELLIGENT && theZoomType != Zoom.ZoomType.FIXED) {
            return new Vector3d(0.0, 0.0, 0.0);
        }

        int[] anImgSize = new int[2];
        theImage.getDimensions(anImgSize);
        Rectangle aBodyPartBBox = theImage.getBodyPartRegionBounds(); // in image pixels
        if (aBodyPartBBox == null) {
            aBodyPartBBox = new Rectangle(0, 0, anImgSize[0], anImgSize[1]);
        }

        // The middle frame is used as the center plane; for example, 5 frames give frame 2.
        ImageOrientationPositionSpacingAndSize anIOPSS = theImage.getImagePlanePositionAndBounds(theImage.getNumberOfFrames()/2); // use image center plane

        Point3d aBBoxCenter = anIOPSS.getImagePositionRelativeToPatient(aBodyPartBBox.getCenterX(),  aBodyPartBBox.getCenterY()).getPosition();
        Point3d anImgCenter = anIOPSS.getImageCenterPositionRelativeToPatient().getPosition();
        Vector3d aCenteringPan = new Vector3d();
        // Moves the view from the image center to the body-part center, in patient coordinates.
        aCenteringPan.sub(aBBoxCenter, anImgCenter);

        // Shift BBox towards the edge of the window
        Vector3d aShiftDir = theViewAxes.getRowVector();
        // Half the window width converted to image pixels: a 1000-pixel window at zoom 0.5 gives
        // 1000.
        double aShiftAmount = theWindowSize.getWidth() / (2 * theZoom);

        if (alignChestWall) {
            if (Math.abs(theViewAxes.getColumnVector().y) > Math.abs(theViewAxes.getRowVector().y)) {
                aShiftDir = theViewAxes.getColumnVector();
                aShiftAmount = theWindowSize.getHeight() / (2 * theZoom);
            }

            // The shift direction is made to point toward non-positive patient y.
            if ( aShiftDir.y > 0) {
                aShiftDir.scale(-1.0);
            }

            // Subtracting half the body-part extent along the image axis closer to patient y leaves
            // its edge at the window edge, and that axis's pixel spacing turns pixels into patient units.
            if (Math.abs(theImageAxes.getColumnVector().y) > Math.abs(theImageAxes.getRowVector().y)) {
                aShiftAmount = (aShiftAmount - 0.5*aBodyPartBBox.height) * theImage.getImagePixelSpacing(0).y;
            }
            else {
                aShiftAmount = (aShiftAmount - 0.5*aBodyPartBBox.width) * theImage.getImagePixelSpacing(0).x;
            }
        }

        Vector3d aPan = new Vector3d();
        if (alignChestWall) {
            // This sets aPan to aShiftAmount times aShiftDir; the centering pan is added
            // afterwards.
            aPan.scale(aShiftAmount, aShiftDir);
        }
        aPan.add(aCenteringPan);
        return aPan;
    }

	/**
	 * This method determines if the image is non-standard (i.e. if the image is "flipped"
	 * up-down or left-right) according to the standards of mammography.
	 * <p>
	 * The result is cached on the image per frame.
	 * <p>
	 * If the image is not a mammogram or is a biopsy image, then, by definition, the image is not non-standard.
	 * @param theImage the image to query
	 * @param theFrameNumber Which frame? (zero-based)
	 * @return <code>true</code> if the image is non-standard oriented; <code>false</code> if the image
	 * is in standard mammo orientation. 
	 */
	public static boolean hasNonStandardMammoOrientation(Image theImage, int theFrameNumber) 
	{
        // A null from the cache means this frame has not been evaluated yet. Every branch below
        // stores its result, so the checks run at most once per frame.
        Boolean aNonStandard = theImage.isMGNonStandardOrientation(theFrameNumber);
        if (aNonStandard != null) {
            return aNonStandard.booleanValue();
        }
        
		// Non-mammography and biopsy images are standard by definition.
		if (MammoUtils.isNonMGImage(theImage) ||
				theImage.isMGBiopsy()) {
			theImage.addMGNonStandardOrientation(theFrameNumber,false);
			return false;
		}
		// the first step to being standard is that the row direction matches the laterality
		if (!BTOUtilities.hasStandardMammoRowDirection(theImage, theFrameNumber)) {
		    theImage.addMGNonStandardOrientation(theFrameNumber, true);
			return true;
		}
		
		// see if the column direction is standard for the view code
		if (!BTOUtilities.hasStandardMammoColumnDirection(theImage, theFrameNumber)) {
		    theImage.addMGNonStandardOrientation(theFrameNumber, true);
			return true;
		}
		
		// standard!
		theImage.addMGNonStandardOrientation(theFrameNumber, false);
		return false;
	}
	
	/**
	 * Is this image's column direction standard for its view code (top down for an ML view,
	 * matching the laterality for a CC view)?
	 * @param theImage the image to query
     * @param theFrameNumber the frame number to query
	 * @return <code>true</code> if standard (or if it cannot be determined)
	 */
	public static boolean hasStandardMammoColumnDirection(Image theImage, int theFrameNumber)
	{
 		try {
			// With no owner, or a non-MG modality, the direction counts as standard.
			if (theImage.getOwner() == null ||
					!"MG".equalsIgnoreCase(theImage.getOwner().getModality())) {
				return true;
			}
			ImageOrientationRelativeToPatient anImageOrient = theImage.getImageOrientRelativeToPatient(theFrameNumber);
			// When the frame has no orientation vectors, they are derived from the orientation
			// string. If that also fails, the direction counts as standard.
			if(anImageOrient == null){
				ImageOrientationPositionSpacingAndSize imageOrientPosition = IntelligentZoomHandler.getOrientationVectorsFromOrientationString(theImage, theFrameNumber);
				if (imageOrientPosition == null) return true;
				anImageOrient = imageOrientPosition.getImageOrientationRelativeToPatient();
			}
			
            Vector3d aColumnVec = anImageOrient.getColumnVector();
            String aViewCode = theImage.getViewCode();

            // In ML views the column must point down, meaning negative patient z.
            if (aViewCode != null && itsKnownMLViewCodes.contains(aViewCode.toUpperCase())) {
                return anImageOrient.getColumnVector().z < 0;
            }

            // View codes that are neither ML nor CC cannot be judged and count as standard.
            if (aViewCode == null || !itsKnownCCViewCodes.contains(aViewCode.toUpperCase())) {
				return true;
            }            
            
            String aLaterality = theImage.getLaterality(theFrameNumber);
            // Right laterality needs the column toward positive patient x. Any other value, null
            // included, needs negative x.
            if ("R".equalsIgnoreCase(aLaterality)) {
                return aColumnVec.x > 0;
            }
            else {
                return aColumnVec.x < 0;
            }
 		}
 		catch (Exception ex) {
            // Errors are logged, and the direction still counts as standard.
            itsLogger.warn("Could not determine image column direction.", ex);
 			return true;
 		}   
	}
	
	/**
	 * Is this image's row direction standard for its laterality?
	 * @param theImage the image to query
     * @param theFrameNumber the frame number to query
	 * @return <code>true</code> if standard (or if it cannot be determined)
	 */
	public static boolean hasStandardMammoRowDirection(Image theImage, int theFrameNumber)
	{
		try {
			if (theImage.getOwner() == null ||
					!"MG".equalsIgnoreCase(theImage.getOwner().getModality())) {
				return true;
			}
			ImageOrientationRelativeToPatient anImageOrient = theImage.getImageOrientRelativeToPatient(theFrameNumber); 
			if(anImageOrient == null){
				ImageOrientationPositionSpacingAndSize imageOrientPosition = IntelligentZoomHandler.getOrientationVectorsFromOrientationString(theImage, theFrameNumber);
				if (imageOrientPosition == null) return true;
				anImageOrient = imageOrientPosition.getImageOrientationRelativeToPatient();
			}
			
            Vector3d aRowVec = anImageOrient.getRowVector();
            String aLaterality = theImage.getLaterality(theFrameNumber);
            // Right laterality needs the row toward positive patient y. Any other value, null
            // included, needs negative y.
            if ("R".equalsIgnoreCase(aLaterality)) {
                return aRowVec.y > 0;
            }
            else {
                return aRowVec.y < 0;
            }
 		}
 		catch (Exception ex) {
            itsLogger.warn("Could not determine image row direction.", ex);
 			return true;
 		}   
	}


}
