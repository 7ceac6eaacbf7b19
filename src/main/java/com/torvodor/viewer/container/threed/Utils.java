package com.torvodor.viewer.container.threed;

import com.torvodor.client.utilities.Point3D;
import com.torvodor.decompression.Renderable;
import com.torvodor.decompression.Renderable.PhotometricInterpretationType;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.ImageFrame;
import com.torvodor.util.ApplicationDirectoryLocator;
import com.torvodor.util.ImagePositionRelativeToPatient;
import com.torvodor.util.PixelSpacing;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.container.SeriesWindowManager;
import com.torvodor.viewer.model.ImageSet;
import com.torvodor.viewer.model.ImageSetElement;
import com.torvodor.viewer.model.ImageSetUtils;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.model.SimpleImageSet;
import com.torvodor.viewer.render3d.RenderControl;
import com.torvodor.viewer.synth.ui.CropSeriesHandlerDialog;
import com.torvodor.viewer.synth.ui.CropSeriesHandlerDialog.CropResult;
import com.fovia.hdrc.utils.hdrc3DHelpers;
import com.fovia.hdrcsrv.PLANEEQF;
import com.fovia.hdrcsrv.RENDER_PARAMS;
import com.fovia.hdrcsrv.VECTOR3D;
import com.fovia.hdrcsrv.VOLUME_DATA_PARAMS;

import java.awt.Point;
import java.io.IOException;
import java.util.List;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * This class contains common generic methods that can be re-used for 3D window handling.
 */
public class Utils
{
	private static Logger itsLogger = Logger.getLogger(Utils.class);

	/** The maximum number of slices in a series that can be read at once. This maximum is imposed by the max heap size of 32-bit systems. */
	public static final int OS32BIT_MAXIMUM_NUMBER_OF_SLICES = 1500;

	/** Indicating the planes in cartesian axes. */
	private static final int xAxis = 1;
	private static final int yAxis = 2;
	private static final int zAxis = 3;

	/**
	 * Used only for plane matching; memory estimation uses the int axis constants above instead.
	 */
	enum Axis {
		X_AXIS,
		Y_AXIS,
		Z_AXIS
	};

	/**
	 * This plane finds a orthogonal plane that most closely matches the plane that the user is interacting with.
	 *
	 * @param thePlanEquation		A plane equation array of all Orthogonal Windows.
	 * @param the3DPlaneEquation	The plane equation that was last manipulated by the user.
	 * @return	The plane equation of the plane in thePlanEquation that matches the user plane most closely.
	 */
	public static PLANEEQF getMatchingPlaneEquation(PLANEEQF[] thePlanEquation, PLANEEQF the3DPlaneEquation)
	{
		PLANEEQF aMatchingPlaneEq = null;

		// Get the axis for which the value is most changing.
		Axis anAxis = getMaximumDisplacementAxis(the3DPlaneEquation);
		// Indices 0, 1 and 2 of thePlanEquation are read as axial, coronal and sagittal, so the
		// array needs at least three entries.
		float anAxial = 0, aCoronal = 0, aSagittal = 0;

		// A null axis, from a tie between the two largest components, leaves the result null.
		if (anAxis != null)
		{
			// Get the displacement with respect to the 3 planes.
			if (anAxis == Axis.X_AXIS)
			{
				anAxial = Math.abs(thePlanEquation[0].getA()) - Math.abs(the3DPlaneEquation.getA());
				aCoronal = Math.abs(thePlanEquation[1].getA()) - Math.abs(the3DPlaneEquation.getA());
				aSagittal = Math.abs(thePlanEquation[2].getA()) - Math.abs(the3DPlaneEquation.getA());
			}
			else if(anAxis == Axis.Y_AXIS)
			{
				anAxial = Math.abs(thePlanEquation[0].getB()) - Math.abs(the3DPlaneEquation.getB());
				aCoronal = Math.abs(thePlanEquation[1].getB()) - Math.abs(the3DPlaneEquation.getB());
				aSagittal = Math.abs(thePlanEquation[2].getB()) - Math.abs(the3DPlaneEquation.getB());
			}
			else if(anAxis == Axis.Z_AXIS)
			{
				anAxial = Math.abs(thePlanEquation[0].getC()) - Math.abs(the3DPlaneEquation.getC());
				aCoronal = Math.abs(thePlanEquation[1].getC()) - Math.abs(the3DPlaneEquation.getC());
				aSagittal = Math.abs(thePlanEquation[2].getC()) - Math.abs(the3DPlaneEquation.getC());
			}

			// A tie between axial and coronal goes to coronal; sagittal wins only when strictly
			// larger. Example: user plane (0.1, 0.2, 0.97) has Z dominant; window C components 1,
			// 0, 0 give differences 0.03, -0.97, -0.97, so the axial plane is returned.
			float aMaximum = anAxial;

			// Pick the plane with the largest difference.
			if (anAxial > aCoronal)
			{
				aMatchingPlaneEq = thePlanEquation[0];
				aMaximum = anAxial;
			}
			else
			{
				aMatchingPlaneEq = thePlanEquation[1];
				aMaximum = aCoronal;
			}

			if (aSagittal > aMaximum)
			{
				aMatchingPlaneEq = thePlanEquation[2];
			}
		}
		return aMatchingPlaneEq;
	}

	/**
	 * Returns the axis of the largest absolute normal component, or null when the largest ties
	 * with another, e.g. A = B = 0.7, C = 0.1.
	 */
	private static Axis getMaximumDisplacementAxis(PLANEEQF the3DPlaneEquation)
	{
		float aDisplacementWithRespectToX = Math.abs(the3DPlaneEquation.getA());
		float aDisplacementWithRespectToY = Math.abs(the3DPlaneEquation.getB());
		float aDisplacementWithRespectToZ = Math.abs(the3DPlaneEquation.getC());

		Axis aPlanAxis = null;

		if ((aDisplacementWithRespectToX > aDisplacementWithRespectToY) &&
			(aDisplacementWithRespectToX > aDisplacementWithRespectToZ))
		{
			aPlanAxis = Axis.X_AXIS;
		}
		else if ((aDisplacementWithRespectToY > aDisplacementWithRespectToX) &&
			     (aDisplacementWithRespectToY > aDisplacementWithRespectToZ))
		{
			aPlanAxis = Axis.Y_AXIS;
		}
		else if ((aDisplacementWithRespectToZ > aDisplacementWithRespectToX) &&
			     (aDisplacementWithRespectToZ > aDisplacementWithRespectToY))
		{
			aPlanAxis = Axis.Z_AXIS;
		}
		return aPlanAxis;
	}

	/**
	 * This method returns the orthogonal plane whose line of intersection with the given window's plane
	 * passes closest to the given point.
	 * The plane mathematical equation is in the format of a.x + b.y + c.z + d = 0.
	 * Algorithm:
	 * 1. Check if the passed in supportive window is of type CORONAL_ORIENTATION.
	 * 		If it is, the the two planes needed for the closest plane determination are sagittal and axial.
	 * 2. Check if the passed in supportive window is of type SAGITTAL_ORIENTATION.
	 * 		If it is, the the two planes needed for the closest plane determination are axial and coronal.
	 * 3. Check if the passed in supportive window is of type AXIAL_ORIENTATION.
	 * 		If it is, the the two planes needed for the closest plane determination are coronal and sagittal.
	 * 4. If step 1,2, and 3 fail, null is returned.
	 *
	 * For each of the two planes:
	 * Step a: Get the plane equation of the supportive plane.
	 * Step b: Get the plane equation of the main plane.
	 * Step c: Compute the "line of intersection" between the supportive and main planes.
	 * Step d: Project the line onto the supportive window and clip it to the renderer viewport.
	 * Step e: If the point lies within the tolerance of that line, the main plane is the closest plane.
	 *
	 * @param thePoint			The position of the mouse cursor in the window.
	 * @param theWindow			The window on which the user does the mouse click.
	 * @return	The closest plane. Possible orientation codes are CORONAL_ORIENTATION, SAGITTAL_ORIENTATION, AXIAL_ORIENTATION,
	 * 			or null if no plane is close enough.
	 */
	public static RenderControl.Orientation3D getClosestPlane(Point thePoint,
			                                                  AbstractSeries3DWindow theWindow) throws IOException
	{
		RenderControl.Orientation3D anOrientation = theWindow.getBaseOrientation();
		SeriesWindowManager aOwner = theWindow.getOwner();
		AbstractSeries3DWindow[] aMainWindows = null;
		// Main windows are found only through a Series3DWindowManager owner. Any other owner or
		// orientation leaves the result null.
		if (aOwner != null && aOwner instanceof Series3DWindowManager)
		{
			if (anOrientation == RenderControl.CORONAL_ORIENTATION)
			{
				aMainWindows = new AbstractSeries3DWindow[2];
				aMainWindows[0] = ((Series3DWindowManager)aOwner).getSeriesWindow(RenderControl.SAGITTAL_ORIENTATION);
				aMainWindows[1] = ((Series3DWindowManager)aOwner).getSeriesWindow(RenderControl.AXIAL_ORIENTATION);
			}
			if (anOrientation == RenderControl.SAGITTAL_ORIENTATION)
			{
				aMainWindows = new AbstractSeries3DWindow[2];
				aMainWindows[0] = ((Series3DWindowManager)aOwner).getSeriesWindow(RenderControl.AXIAL_ORIENTATION);
				aMainWindows[1] = ((Series3DWindowManager)aOwner).getSeriesWindow(RenderControl.CORONAL_ORIENTATION);
			}
			if (anOrientation == RenderControl.AXIAL_ORIENTATION)
			{
				aMainWindows = new AbstractSeries3DWindow[2];
				aMainWindows[0] = ((Series3DWindowManager)aOwner).getSeriesWindow(RenderControl.CORONAL_ORIENTATION);
				aMainWindows[1] = ((Series3DWindowManager)aOwner).getSeriesWindow(RenderControl.SAGITTAL_ORIENTATION);
			}
		}

		RenderControl.Orientation3D aBaseOrthogonalPlane = null;
		// Both other orthogonal windows must exist, otherwise nothing is tested.
		if (aMainWindows != null && aMainWindows.length == 2)
		{
			if (aMainWindows[0] != null && aMainWindows[1] != null)
			{
				RENDER_PARAMS aSupportRenderParams = null;
				RENDER_PARAMS aMainRenderParams = null;
				RenderControl aRenderControl = aMainWindows[0].getRenderControl();
				// Volume spacing comes from the first main window's render control, and its X
				// spacing is used when projecting onto this window for both tests.
				VOLUME_DATA_PARAMS aVolumDataParams = aRenderControl.getHdrcVolumeDataParamsCached();
				aSupportRenderParams = theWindow.getRenderControl().getHdrcRenderParamsCached();
				aMainRenderParams = aRenderControl.getHdrcRenderParamsCached();
				PLANEEQF aOurPlane = hdrc3DHelpers.getPlaneEquation(aSupportRenderParams.Transform);
				PLANEEQF aMainPlane = hdrc3DHelpers.getPlaneEquation(aMainRenderParams.Transform);
				// Both planes have d negated the same way before intersecting; negating only one
				// would shift the line.
				aOurPlane.d *= -1;
				aMainPlane.d *= -1;
				// Rectangle from the origin to this window's render image size. The line is
				// clipped to it so the test runs only against the visible part.
				VECTOR3D[] aScreenRect = {
					new VECTOR3D(0,0,0),
					new VECTOR3D(aSupportRenderParams.RenderImageSize.cx,
								aSupportRenderParams.RenderImageSize.cy,
								0)
				};
				VECTOR3D[] aLine = hdrc3DHelpers.getLineOfIntersection(aOurPlane, aMainPlane);
				if (aLine != null)
				{
					aLine[0] = hdrc3DHelpers.volume2ProjectionPlane(aLine[0].x, aLine[0].y, aLine[0].z,
							aSupportRenderParams.Zoom, aVolumDataParams.Spacing.x,
							aSupportRenderParams.Transform, aSupportRenderParams.RenderImageSize);
					aLine[1] = hdrc3DHelpers.volume2ProjectionPlane(aLine[1].x, aLine[1].y, aLine[1].z,
							aSupportRenderParams.Zoom, aVolumDataParams.Spacing.x,
							aSupportRenderParams.Transform, aSupportRenderParams.RenderImageSize);
					aLine = hdrc3DHelpers.clipLineToRectangle(aLine, aScreenRect);
					// The tolerance of 40 is in the same projected coordinates as the render image
					// size and the mouse point.
					if (aLine != null)
					{
						// Determine if the mouse point is with in the range of this line.
						if (isPointOnLine(thePoint.x, thePoint.y, aLine[0].x, aLine[0].y, aLine[1].x, aLine[1].y, 40))
						{
							aBaseOrthogonalPlane = aMainWindows[0].getBaseOrientation();
						}
					}
				}
				// The second window is tested on its own. If the point lies near both lines, its
				// orientation replaces the first one's.
				aRenderControl = aMainWindows[1].getRenderControl();
				aVolumDataParams = aRenderControl.getHdrcVolumeDataParamsCached();
				aSupportRenderParams = theWindow.getRenderControl().getHdrcRenderParamsCached();
				aMainRenderParams = aMainWindows[1].getRenderControl().getHdrcRenderParamsCached();
				aOurPlane = hdrc3DHelpers.getPlaneEquation(aSupportRenderParams.Transform);
				aMainPlane = hdrc3DHelpers.getPlaneEquation(aMainRenderParams.Transform);
				aOurPlane.d *= -1;
				aMainPlane.d *= -1;
				aLine = hdrc3DHelpers.getLineOfIntersection( aOurPlane, aMainPlane );
                if (aLine != null)
				{
					aLine[0] = hdrc3DHelpers.volume2ProjectionPlane(aLine[0].x, aLine[0].y, aLine[0].z,
							aSupportRenderParams.Zoom, aVolumDataParams.Spacing.x,
							aSupportRenderParams.Transform, aSupportRenderParams.RenderImageSize);
					aLine[1] = hdrc3DHelpers.volume2ProjectionPlane(aLine[1].x, aLine[1].y, aLine[1].z,
							aSupportRenderParams.Zoom, aVolumDataParams.Spacing.x,
							aSupportRenderParams.Transform, aSupportRenderParams.RenderImageSize);
					aLine = hdrc3DHelpers.clipLineToRectangle(aLine, aScreenRect);
					if (aLine != null)
					{
						// Determine if the mouse point is with in the range of this line.
						if (isPointOnLine(thePoint.x, thePoint.y, aLine[0].x, aLine[0].y, aLine[1].x, aLine[1].y, 40))
						{
							aBaseOrthogonalPlane = aMainWindows[1].getBaseOrientation();
						}
					}
				}
			}
		}

		return aBaseOrthogonalPlane;
	}

	/**
	 * Determine if the given point is on the given line.
	 *
	 * @param thex		point's x co-ord.
	 * @param they		point's y co-ord.
	 * @param theX0		x co-ord of the line's first end point.
	 * @param theY0		y co-ord of the line's first end point.
	 * @param theX1		x co-ord of the line's second end point.
	 * @param theY1		y co-ord of the line's second end point.
	 * @param theTolerance	The tolerance with in which the point will still be considered to be on the line. Should be a positve number.
	 * @return	true if the point is on the line. False, if it is not.
	 */
    public static boolean isPointOnLine(double thex, double they, double theX0, double theY0, double theX1, double theY1, double theTolerance)
    {
    	thex -= theX0;
    	they -= theY0;
    	double aXDiff = theX1 - theX0;
    	double aYDiff = theY1 - theY0;
    	// Projection parameter t of the point onto the segment, where 0 is the first end point and
    	// 1 the second. A zero-length segment makes this 0/0, which is NaN; NaN passes both clamps
    	// unchanged and the method then returns false.
    	double aLength = (thex * aXDiff + they * aYDiff) / (aXDiff * aXDiff + aYDiff * aYDiff);

    	// Clamping t to [0, 1] measures distance to the segment rather than the infinite line, so
    	// a point beyond an end is measured from that end.
    	if (aLength < 0)
    	{
    		aLength = 0;
    	}
    	if (aLength > 1)
    	{
    		aLength = 1;
    	}

    	aXDiff = thex - aLength * aXDiff;
    	aYDiff = they - aLength * aYDiff;
    	aLength = aXDiff * aXDiff + aYDiff * aYDiff;

    	// Squared distance is compared with squared tolerance, which avoids a square root.
    	// Example: segment (0,0)-(10,0), point (5,3), tolerance 4 gives t = 0.5 and squared
    	// distance 9 < 16, so true.
    	return aLength < theTolerance * theTolerance;
    }

	/**
	 * Returns true is the image set needs to be cropped before 3D visualization on a 32-bit system.
	 *
	 * @param theImageSet
	 * @return True if the image set should be cropped, else false.
	 */
	public static boolean isCropRequiredForImageSetFor32BitSystem(ReadOnlyImageSet theImageSet)
	{
		assert theImageSet != null;

		int anImageFrameCount = theImageSet.getImageFrameCount();

		// Only 32-bit systems with strictly more than 1500 frames need cropping; exactly 1500 is
		// loaded whole.
		if (anImageFrameCount > OS32BIT_MAXIMUM_NUMBER_OF_SLICES && !ApplicationDirectoryLocator.is64BitOS())
		{
			return true;
		}

		return false;
	}


	/**
	 * Displays the crop dialog if the image set needs to be cropped and returns the user's choice.
	 *
	 * @param theReadOnlyImageSet
	 * @return CropResult object containing user selected crop start and end index and the cropped ReadOnlyImageSet,
	 * 			or the original image set with -1 indexes if no crop is required.
	 */
	public static CropResult getCroppedImageSetFor32BitSystem(ReadOnlyImageSet theReadOnlyImageSet)
	{
		// Must run on the event dispatch thread because it may show the crop dialog.
		assert SwingUtilities.isEventDispatchThread();
		assert theReadOnlyImageSet != null;

		if (isCropRequiredForImageSetFor32BitSystem(theReadOnlyImageSet))
		{
			ImageSetElement anImageSetElement = theReadOnlyImageSet.getImageSetElement(0);
			ImageFrame anImageFrame = null;
			// The first frame goes to the dialog only when the first element has an image with at
			// least one frame; otherwise null is passed.
			if (anImageSetElement != null && anImageSetElement.getImage() != null && anImageSetElement.getImage().getNumberOfFrames() > 0)
			{
				anImageFrame = anImageSetElement.getImage().getImageFrame(0);
			}
			// The dialog is offered the range 1 to the frame count.
			CropResult aCropResult = CropSeriesHandlerDialog.showDialog(
					theReadOnlyImageSet, 1, theReadOnlyImageSet.getImageFrameCount(), anImageFrame);
			return aCropResult;
		}
		else
		{
			// No crop required: keep the original image set without a crop range.
			return new CropResult(theReadOnlyImageSet, -1, -1);
		}
	}

	/**
	 * Return a cropped image set if the start and end index are valid, otherwise the image set resulting from the crop dialog.
	 *
	 * @param theCropStartIndex
	 * @param theCropEndIndex
	 * @param theImageSet
	 * @return The cropped image set.
	 */
	public static ReadOnlyImageSet getCroppedImageSetFor32BitSystem(Integer theCropStartIndex, Integer theCropEndIndex, ReadOnlyImageSet theImageSet)
	{
		// Indexes are 0-based and inclusive. End must be above 0 and both below the frame count,
		// so a range of 2..5 yields four elements. A start past the end yields an empty set.
		if (theCropStartIndex != null && theCropEndIndex != null &&
			theCropStartIndex >= 0 && theCropEndIndex > 0 &&
			theCropStartIndex < theImageSet.getImageFrameCount() && theCropEndIndex < theImageSet.getImageFrameCount())
		{
			ImageSet aPreviewImageSet = new ImageSet(theImageSet.getStudy());

			if (aPreviewImageSet != null)
	        {
	            // BTO series don't return an accurate image frame count, handle differently here
	            if (theImageSet.isBTOImageSet())
	            {
	                // Every index reuses the first image, with the index passed alongside it.
	                Image image = theImageSet.getFirstImage();
	                for (int i = theCropStartIndex; i <= theCropEndIndex; i++)
	                {
	                	aPreviewImageSet.add(image, i);
	                } //for
	            } //if BTO
	            else
	            {
		            for (int i = theCropStartIndex ; i <= theCropEndIndex; i ++)
		            {
		            	aPreviewImageSet.add(theImageSet.getImageSetElement(i).getImage());
		            }
	            }
	        }

			return aPreviewImageSet;

		}
		else
		{
			// Crop series if applicable
			CropResult aCroppedImageSet = getCroppedImageSetFor32BitSystem(theImageSet);
			// A null dialog result falls through to the original image set.
			if (aCroppedImageSet != null)
			{
				return aCroppedImageSet.getImageSet();
			}
		}

		return theImageSet;
	}

	/**
	 * Computes the required number of bytes for the slices of a volume in the given range,
	 * including the bytes for the slices that are not loaded yet.
	 *
	 * @param theItsOriginalImageSet
	 * @param theImageFrame a loaded image frame
	 * @param startImage
	 * @param endImage
	 * @param buildVROnImport
	 * @return The required number of bytes.
	 * @throws IllegalArgumentException if the color mode is not monochrome, the pixel spacing is invalid
	 * 			or the changing axis can't be determined.
	 */
    public static long getMemoryRequirements(ReadOnlyImageSet theItsOriginalImageSet, ImageFrame theImageFrame,
                                    int startImage, int endImage,
                                    boolean buildVROnImport) throws IllegalArgumentException
    {

        itsLogger.info("Start Image index: " + startImage);
        itsLogger.info("End Image index: " + endImage);

        // Get the image
        ImageSetElement anImageSetElement = theItsOriginalImageSet.getImageSetElement(0);
        Image anImage = anImageSetElement.getImage();
        int aFrameNumber = anImageSetElement.getImageFrameNumber();

        // Extracting information from slice
        Renderable aRenderable = theImageFrame.getRenderable();
        int width = aRenderable.getColumns();
        int height = aRenderable.getRows();
        int bitsPerPixel = aRenderable.getBitsAllocated();
        // Anything above 8 bits allocated is costed at 2 bytes per pixel, 8 or fewer at 1.
        int bytesPerPixel = (bitsPerPixel > 8) ? 2 : 1;
        PhotometricInterpretationType aPhotometricInterpretation = aRenderable.getPhotometricInterpretation();

        // Only MONOCHROME1 and MONOCHROME2 are costed; every other photometric interpretation
        // throws.
        if (aPhotometricInterpretation == PhotometricInterpretationType.MONOCHROME1
                || aPhotometricInterpretation == PhotometricInterpretationType.MONOCHROME2)
        {

            // Determine voxel size.
            PixelSpacing aImagePixelSpacing = anImage.getImagePixelSpacing(aFrameNumber);
            float xCubicSpacing = (float) aImagePixelSpacing.getColumnSpacing();
            float yCubicSpacing = (float) aImagePixelSpacing.getRowSpacing();

            // Zero or negative spacing in either direction rejects the series before any position
            // is read.
            if (xCubicSpacing <= 0.0f || yCubicSpacing <= 0.0f)
            {
                throw new IllegalArgumentException("invalid DICOM file");
            }

            float cubicSpacing = (xCubicSpacing > yCubicSpacing) ? xCubicSpacing : yCubicSpacing;

            // Determine if moving along X, Y or Z
            int whichAxisIsChanging = determineChangingAxis(theItsOriginalImageSet, startImage);

            // Compute distance between first and end image
            Point3D startingPoint = getImagePosition(theItsOriginalImageSet, startImage - 1);
            Point3D endingPoint = getImagePosition(theItsOriginalImageSet, endImage - 1);

            // find the width of the volume
            float volumeExtent = 0;
            if (whichAxisIsChanging == xAxis)
            {
                volumeExtent = (float) Math.abs(endingPoint.x - startingPoint.x);
            }
            else if (whichAxisIsChanging == yAxis)
            {
                volumeExtent = (float) Math.abs(endingPoint.y - startingPoint.y);
            }
            else
            {
                volumeExtent = (float) Math.abs(endingPoint.z - startingPoint.z);
            }

            // number of slices in the range from start to end
            int numImages = endImage - startImage + 1;

            long totalRequiredMemory = 0;

            // Count the number of images in the volume if they were interpolated at the minimum spacing.
            float minSpacing = cubicSpacing;
            int maxVolumeImages = (int) (volumeExtent / minSpacing + 0.5f);
            // Bytes for each original and interpolated image
            int bytesPerOriginalImage = width * height * bytesPerPixel;
            int bytesPerVolumeImage = (int) (bytesPerOriginalImage * 1.240625 + 0.5);
            // Space for the interpolated volume
            long interpolatedVolumeSize = bytesPerVolumeImage * maxVolumeImages;

            // Space for the original images in the volume
            long sliceVolumeSize = bytesPerOriginalImage * numImages;

            // Computing total memory
            totalRequiredMemory = interpolatedVolumeSize + sliceVolumeSize;
            // the total memory is the size of the slices plus 5 percent
            totalRequiredMemory = (long) width * height * bytesPerPixel * numImages;
            // The value returned is the raw slice bytes plus 5 percent. The cast to long before
            // multiplying keeps width*height*bytes*slices from overflowing int. Example: 512 x 512
            // x 2 bytes x 300 slices = 157,286,400, times 1.05 gives 165,150,720.
            totalRequiredMemory = (long) (totalRequiredMemory * 1.05f);

            // count the number of images that were not loaded and need to be
            int numMissingImages = 0;
            // Counts slices from startImage to endImage inclusive whose image, first frame,
            // renderable or native pointer is absent. A null image counts as missing too.
            for (int i = startImage - 1; i < endImage; i++)
            {
                anImage = theItsOriginalImageSet.getImageSetElement(i).getImage();
                if (anImage != null)
                {
	                ImageFrame aImageFrame = anImage.getImageFrame(0);
	                // a frame without native pixel data still has to be loaded
	                if (aImageFrame == null || aImageFrame.getRenderable() == null
	                    || aImageFrame.getRenderable().getNativePtr() == 0)
	                {
	                    numMissingImages++;
	                }
                }
                else
                {
                    numMissingImages++;
                }
            }

            // compute the memory requirements of the missing images
            if (numMissingImages > 0)
            {
                // Slices without native pixel data are added again on top of the base estimate,
                // multiplied as long. At 512 x 512 x 2 bytes each missing slice adds 524,288.
                long missingImageSize = (long) numMissingImages * width * height * bytesPerPixel;
                totalRequiredMemory = totalRequiredMemory + missingImageSize;
            }

            return totalRequiredMemory;
        }
        else
        {
            throw new IllegalArgumentException("unsupported color mode");
        }
    }


    /**
     * Returns the patient position of the element at the given index, read with that element's own
     * frame number.
     */
    private static Point3D getImagePosition(ReadOnlyImageSet theImageSet, int startImage)
    {
        Image aImage = theImageSet.getImageSetElement(startImage).getImage();
        int aFrameNumber =  theImageSet.getImageSetElement(startImage).getImageFrameNumber();
        ImagePositionRelativeToPatient aImagePositionRelativeToPatient = aImage.getImagePositionRelativeToPatient( aFrameNumber);
        Point3D aPoint3D = new Point3D();

        aPoint3D.x = aImagePositionRelativeToPatient.getX();
        aPoint3D.y = aImagePositionRelativeToPatient.getY();
        aPoint3D.z = aImagePositionRelativeToPatient.getZ();

        return aPoint3D;
    }

    // Determines which axis changes most between two consecutive image positions
    // The dimension that changes can be X, Y, or Z
    private static int determineChangingAxis(  ReadOnlyImageSet theItsOriginalImageSet,    int startImage   )
    {
        Point3D currentPoint = getImagePosition(theItsOriginalImageSet, startImage - 1);
        Point3D nextPoint = getImagePosition(theItsOriginalImageSet, startImage);

        float dX = (float) Math.abs(nextPoint.x - currentPoint.x);
        float dY = (float) Math.abs(nextPoint.y - currentPoint.y);
        float dZ = (float) Math.abs(nextPoint.z - currentPoint.z);

        // 0 is never returned: every branch either sets an axis or throws.
        int whichAxisIsChanging = 0;
        // When the largest delta ties with another, e.g. dX = dZ = 2.5, the series is rejected.
        if (dX > dY)
        {
            if (dX > dZ)
            { // dX is largest
                whichAxisIsChanging = xAxis;
            }
            else if (dZ > dX)
            { // dZ is largest
                whichAxisIsChanging = zAxis;
            }
            else
            {
                throw new IllegalArgumentException("invalid 3D Series");
            }
        }
        else
        {
            // dX <= dY
            if (dY > dZ)
            {
                // dY is largest
                whichAxisIsChanging = yAxis;
            }
            else if (dZ > dY)
            {
                // dZ is largest
                whichAxisIsChanging = zAxis;
            }
            else
            {
                throw new IllegalArgumentException("invalid 3D Series");
            }
        }

        return whichAxisIsChanging;
    }


	/**
	 * Returns true if auto-splitting is enabled in the preferences for the modality (CT or MR) of the primary study.
	 * @param theStudyManager
	 * @return True if the series is split automatically, else false.
	 */
	public static boolean isSeriesSplit(StudyManager theStudyManager)
	{
		String aModality = theStudyManager.getPrimaryStudy().getModality();
		// Both preferences default to true. Modalities other than CT and MR are never reported as
		// split.
		Boolean aAutoSplitCTSeries = PreferenceManager.getInstance().getPreferenceAsBoolean("autoSplitCTSeries", true);
		Boolean aAutoSplitMRSeries = PreferenceManager.getInstance().getPreferenceAsBoolean("autoSplitMRSeries", true);

		return ("CT".equals(aModality) && aAutoSplitCTSeries) || ("MR".equals(aModality) && aAutoSplitMRSeries);
	}

	/**
	 * Returns The Image Set representative of UnSplit Series for which theSplitImageSet is the split for 3D.
	 *
	 * @param theStudyManager The study manager holding the raw image sets
	 * @param theSplitImageSet The split image set
	 * @return The UnSplit Image Series, or null if none is found.
	 */
	public static ReadOnlyImageSet getRawImageSet(StudyManager theStudyManager, SimpleImageSet theSplitImageSet )
	{
		if( theStudyManager != null && theSplitImageSet != null && theSplitImageSet.getStudy() != null)
		{
			String studyInstanceUID = theSplitImageSet.getStudy().getStudyInstanceUID();
			List<ImageSet> anImageSetsRaw = theStudyManager.getImageSetsRaw(studyInstanceUID);
			ImageSetElement aImageSetElement = theSplitImageSet.getImageSetElement(0);
			for(int anImageSetRowID = 0; anImageSetRowID < anImageSetsRaw.size() ; anImageSetRowID++)
			{
				ImageSet anImageSet = anImageSetsRaw.get(anImageSetRowID);
				// Matching uses only the first element's image and frame number. The first raw set
				// containing it is returned, -1 meaning not present.
				int anImageFrameIndex = anImageSet.getImageFrameIndex(aImageSetElement.getImage(), aImageSetElement.getImageFrameNumber());
				if( anImageFrameIndex != -1 )
				{
					return 	anImageSet;
				}
			}
		}
		return null;
	}

	/**
	 * Determines if the given image set or one of its subsets is applicable for 3d rendering.
	 * @param theImageSet
	 * @return True if the image set or one of its split image sets is valid for 3d, else false.
	 */
	public static boolean isImageSetOrSubsetValidFor3d(ReadOnlyImageSet theImageSet)
	{
		boolean anIsValidFor3d = false;

		if (theImageSet.isValidFor3d())
		{
			anIsValidFor3d = true;
		}
		else
		{
			// Splitting is tried only when the whole set is not valid; any non-empty split result
			// counts as valid.
			List<ImageSet> aSplitImageSets = ImageSetUtils.splitImageSet(theImageSet, true);
			if (aSplitImageSets != null && aSplitImageSets.size() > 0)
			{
				anIsValidFor3d = true;
			}
		}

        return anIsValidFor3d;
	}

	/**
	 * Returns the alternative render type for the render types 4096, 2048 and 32768 if the slab thickness is > 50mm,
	 * else returns the original RenderType.
	 *
	 * @param theSlabThickness
	 * @param theRenderType
	 * @return The render type to use.
	 */
	public static int getRenderTypeBasedonSlabThickness(float theSlabThickness, int theRenderType)
	{
		// Strictly greater: a 50 mm slab keeps the given type. Other render types are returned
		// unchanged at any thickness.
		if (theSlabThickness > 50.0f)
		{
			if (theRenderType == 4096)
			{
				return 1024;
			}
			else if (theRenderType == 2048)
			{
				return 512;
			}
			else if (theRenderType == 32768)
			{
				return 1048576;
			}
		}

		return theRenderType;
	}


}
