package com.torvodor.presentation.SpineLabeling;

import com.torvodor.client.utilities.Point3D;
import com.torvodor.renderer.presentation.Annotation;
import com.torvodor.renderer.presentation.event.AnnotationAttributeEventListener;
import com.torvodor.util.PixelSpacing;

import java.awt.Font;
import java.awt.Point;

import javax.vecmath.Point2d;

import org.apache.log4j.Logger;

/**
 * Base class for spine label annotations. A label is visible only while its vertebra index lies in
 * C1..S1.
 */
public abstract class SpineLabelAnnotation extends Annotation {

	protected int itsVIndex = SpineLabel.NONE;
	protected ImageSelection itsImageSelection = null;
	protected boolean isVisible = false;
	protected Point3D itsImagePosition =new Point3D();

	private static Logger itsLogger = Logger.getLogger(SpineLabelAnnotation.class);
	public static final Font SPINELABEL_FONT = new Font("Arial", Font.PLAIN, 23);
	public static final int CROSS_HAIR_LENGTH = 2;
		
	public SpineLabelAnnotation(int theVIndex, ImageSelection theImageSelection, Point3D theImagePosition) {

		itsVIndex = theVIndex;
		itsImageSelection = theImageSelection;
		itsImagePosition.set(theImagePosition);
		// Visibility is derived from the index here and again in setVertebraIndex, so the two
		// places must stay in step.
		isVisible = SpineLabel.inVertebraRange(itsVIndex);
	}

	public int getVertebraIndex() {

		return itsVIndex;
	}

	public void setVertebraIndex(int theIndex) {

		itsVIndex = theIndex;
		isVisible = SpineLabel.inVertebraRange(itsVIndex);
	}

	public boolean isVisible() {
		return ( isVisible );
	}

	/**
	 * 
	 * @return Point3D The Point3D that defines the slice of this image
	 */
	public Point3D getImagePos() { return itsImagePosition; }

	/**
	 * 
	 * @return Point3D point to determinate of we need to select it or not
	 */
	public abstract Point3D getCheckPoint3D();

	/**
	 * Convert from dicom coordinates to image pixels.
	 * 
	 * @param thePoint3D - Point3D of disk
	 * @param theImagePositionPts - array of doubles for Point3D
	 * @param theImageOrientationPts - dimension array of directional cosines
	 * @param thePixelSpacing - PixelSpacing
	 * 
	 * @return Point2d containing the coordinates of the pixel
	 */
	public static Point2d dicom3DtoImage(	Point3D thePoint3D, double[] theImagePositionPts, double[][] theImageOrientationPts, PixelSpacing thePixelSpacing) {
		// Subtracts the image position, projects onto the row (index 0) and column (index 1)
		// direction cosines, then divides by pixel spacing. Example: point (110,20,5), position
		// (100,0,5), cosines [1,0,0] and [0,1,0], spacing 0.5 gives an offset of (10,20,0) mm and
		// pixel (20,40). The offset along the slice normal is dropped, and the result is not
		// rounded.
		double pt3Dx = thePoint3D.x;
		double pt3Dy = thePoint3D.y;
		double pt3Dz = thePoint3D.z;
		itsLogger.debug("SpineLabelRenderer.dicom3DtoImage point3D=" + thePoint3D
				+ " IP=(" + theImagePositionPts[0] + "," + theImagePositionPts[1] + "," + theImagePositionPts[2] + ")" 
				+ " pixelSpacing=" + thePixelSpacing
				+ "\ndirCosines=\n\t[" + theImageOrientationPts[0][0] + "," + theImageOrientationPts[0][1] + "," + theImageOrientationPts[0][2]
				+ "\n\t[" + theImageOrientationPts[1][0] + "," + theImageOrientationPts[1][1] + "," + theImageOrientationPts[1][2] + "]");
		//pt3D is the difference btwn dicom coordinates and image coordinates
		pt3Dx -= theImagePositionPts[0];
		pt3Dy -= theImagePositionPts[1];
		pt3Dz -= theImagePositionPts[2];

		itsLogger.debug("Translate to IP coordinates 3D point=(" + pt3Dx + "," + pt3Dy + "," + pt3Dz + ")");
		// x and y are saved because pt3Dx is overwritten on the next line before the second
		// projection uses its old value.
		double x = pt3Dx;
		double y = pt3Dy;
		
		pt3Dx = (x * theImageOrientationPts[0][0])+(y * theImageOrientationPts[0][1])+ (pt3Dz * theImageOrientationPts[0][2]);
		pt3Dy = (x * theImageOrientationPts[1][0])+(y * theImageOrientationPts[1][1])+ (pt3Dz * theImageOrientationPts[1][2]);
		itsLogger.debug("Rotated by DC 2D point=(" + pt3Dx + "," + pt3Dy + ")");
		double [] dicomPixels = new double[2];
		dicomPixels[0] = pt3Dx/thePixelSpacing.x;
		dicomPixels[1] = pt3Dy/thePixelSpacing.y;
		itsLogger.debug("Scaled from mm to pixels 2D point=(" + dicomPixels[0] + "," + dicomPixels[1] + ")");
		return new Point2d(dicomPixels[0],dicomPixels[1]);
	}	

	/**
	 * 
	 * @param thePointInIC - Point in image coordinates
	 * @param theImagePositionPts - array of doubles for Point3D
	 * @param theImageOrientationsPts - array of directional cosines
	 * @param thePixelSpacing - PixelSpacing
	 * @return Point3D in dicom coordinates
	 */
	public static Point3D get3DPoint(Point thePointInIC, double[] theImagePositionPts, double[][] theImageOrientationsPts, PixelSpacing thePixelSpacing) {
		
		// Inverse of dicom3DtoImage: converts pixels to mm, then steps from the image position
		// along both direction cosines. Example: pixel (20,40) with spacing 0.5 and the same
		// position and cosines gives (110,20,5).
		double x_m = thePointInIC.x * thePixelSpacing.x;
		double y_m = thePointInIC.y * thePixelSpacing.y;
		double x_d = theImagePositionPts[0];
		double y_d = theImagePositionPts[1];
		double z_d = theImagePositionPts[2];
		x_d += theImageOrientationsPts[0][0] * x_m;
		y_d += theImageOrientationsPts[0][1] * x_m;
		z_d += theImageOrientationsPts[0][2] * x_m;

		x_d += theImageOrientationsPts[1][0] * y_m;
		y_d += theImageOrientationsPts[1][1] * y_m;
		z_d += theImageOrientationsPts[1][2] * y_m;
		
		return new Point3D(x_d,y_d,z_d);
	}

	public Point3D get3DPoint(Point thePointInIC) {
		
		Point3D aPoint3D = null;
		if (itsImageSelection != null) {
			
			PixelSpacing aPixelSpacing = itsImageSelection.getPixelSpacing();
			double[] ip = ParseUtilities.parse1DArray(itsImageSelection.getImagePositionPt());
			double[][] dc = ParseUtilities.parse2DArray(itsImageSelection.getImageOrientPt());
			aPoint3D = SpineLabelAnnotation.get3DPoint(thePointInIC, ip, dc, aPixelSpacing);
		}else{
		
		/* without an image selection, fall back to the image position */
		aPoint3D = itsImagePosition;
		}
		
		// Without an image selection, this is the stored position object itself rather than a
		// copy, and thePointInIC is ignored.
		return aPoint3D;
	}

	@SuppressWarnings("unchecked")
	public boolean hasListener(AnnotationAttributeEventListener theListener) {
		return itsListeners.contains(theListener);
	}
	
	public ImageSelection getImageSelection(){
		
		return itsImageSelection;
	}
}
