package com.torvodor.viewer.util;

import com.torvodor.client.utilities.VectorMath;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.presentation.SpineLabeling.ParseUtilities;
import com.torvodor.study.model.Image;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.fovia.hdrcsrv.VECTOR3D;

import java.text.DecimalFormat;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class RegionAnalysisUtils {

	/**
	 * Inner non-static class, so instances need an enclosing RegionAnalysisUtils, which is why
	 * getPlaneEquation is not static. The distance field holds the plane's D term, not a distance.
	 */
	public class PlaneEquation {
		public Vector3d normalVector3d;
		public Vector3d normalizedNormalVector3d;
		public double distance;
		public double getDistance() {
			return distance;
		}
		public void setDistance(double distance) {
			this.distance = distance;
		}

		public Vector3d getNormalVector3d() {
			return normalVector3d;
		}
		public void setNormalVector3d(Vector3d normalVector3d) {
			this.normalVector3d = normalVector3d;
		}
		public Vector3d getNormalizedNormalVector3d() {
			return normalizedNormalVector3d;
		}
		public void setNormalizedNormalVector3d(Vector3d normalizedVector3d) {
			this.normalizedNormalVector3d = normalizedVector3d;
		}
	}

	/**
	 * Calculates the volume of a spherical cap cut from a sphere by a plane.<br>
	 * <br>
	 * V = pi*h*(3a^2+h^2)/6
	 * <br>
	 * R=Radius of the Sphere<br>
	 * d=distance from the center of the sphere to the cutting plane<br>
	 * h=height of the cap, h=R-d<br>
	 * a=radius of the cap base, a=sqrt(R^2-d^2)<br>
	 * <br>
	 * Returns 0 when the cap is degenerate.
	 * @param distanceToThisSlice The distance between the sphere center and the cutting plane
	 * @param radiusOfROI The radius of the ROI
	 * @return The volume of the Spherical Cap
	 */
	public static double calculateSphericalCapVolume(double distanceToThisSlice, double radiusOfROI) {
		double aSphericalCapVolume = 0;
		// Despite the name, this is the cap height h = R - d.
		double aDistanceToSphereCenter = radiusOfROI - distanceToThisSlice;
		// This is the base radius a. When |d| > R it is the square root of a negative, which gives
		// NaN.
		double aRadius = Math.sqrt(radiusOfROI*radiusOfROI-distanceToThisSlice*distanceToThisSlice);
		// Caps thinner than 0.0001, or with a base radius below that, yield 0; d >= R always lands
		// here. Example: R=10, d=6 gives h=4, a=8 and V = pi/6*4*(192+16) ≈ 435.6.
		if( (aRadius < 0.0001)  ||  (aDistanceToSphereCenter < 0.0001) )
		{
			return aSphericalCapVolume;
		}
		double aH = aDistanceToSphereCenter;
		double aR = aRadius;

		aSphericalCapVolume = (Math.PI/6) * aH * (3*(aR*aR) + (aH*aH));
		return aSphericalCapVolume;
	}

	/**
	 * Calculates the signed distance between a 3 dimensional point and a plane<br>
	 * Given the equation of a plane: Ax+By+Cz+D=0<br>
	 * The normal vector <A,B,C> is perpendicular to the plane<br>
	 * <br>
	 * The distance for a plane and a point is given by<br>
	 *       (Ax+By+Cz+D)<br>
	 *       -------------<br>
	 *       ||(A,B,C)||<br>
	 * <br>
	 * 
	 * @param centerDicomPoint the point
	 * @param normalVector the plane normal (A,B,C)
	 * @param D the plane's D value
	 * @return The signed distance to a point from the plane.
	 */
	public static double getDistanceFromPointToPlane(Point3d centerDicomPoint, Vector3d normalVector, double D) {
		// Positive on the side the normal points to. Example: normal (0,0,2), D=-10 and point
		// (0,0,8) give (16-10)/2 = 3.
		double aSquareRootNVector = Math.sqrt(normalVector.x*normalVector.x + normalVector.y*normalVector.y + normalVector.z*normalVector.z);
		double aDistance = (normalVector.x*centerDicomPoint.x + normalVector.y*centerDicomPoint.y + normalVector.z*centerDicomPoint.z+D)/aSquareRootNVector;
		return aDistance;
	}

	/**
	 * Generates and returns the equation of the plane of the given image, using its first image position and orientation.<br>
	 * <br>
	 * Deriving the equation of the plane:<br>
	 * <br>
	 * Ax+By+Cz+D=0<br>
	 * A,B,C are the components of the normal to the plane n=(A,B,C)<br>
	 * Vector S=(x,y,z) lies in plane if and only if the vector connecting S to a given point in the plane,<br>
	 * say P1=(x1,y1,z1), is perpendicular to n. This means that (S-P1)dot n=0<br>
	 * <br>
	 * A(x-x1)+B(y-y1)+C(z-z1)=0<br>
	 * <br>
	 * D=-(Ax1+By1+Cz1)<br>
	 * <br>
	 * @param theImage
	 * @return A plane equation object.
	 */
	public PlaneEquation getPlaneEquation(Image theImage) {
		double theD=0;
		PlaneEquation aPlane = new PlaneEquation();
		// Only frame 0's position and orientation are used; the two orientation rows are crossed
		// to get the normal.
		double [] aImagePosition1 = ParseUtilities.parse1DArray(theImage.getImagePositionPt(0));	
		double [][] aImageOrientPt = ParseUtilities.parse2DArray(theImage.getImageOrientPt(0));	
		double [] aNormalVector = VectorMath.crossProduct(aImageOrientPt[0], aImageOrientPt[1]);
		aPlane.setNormalVector3d(new Vector3d(aNormalVector));
		//normalize vector
		double aSquareRootNVector = Math.sqrt(aNormalVector[0]*aNormalVector[0] + aNormalVector[1]*aNormalVector[1] + aNormalVector[2]*aNormalVector[2]);
		aPlane.setNormalizedNormalVector3d(new Vector3d(aNormalVector[0]/aSquareRootNVector,aNormalVector[1]/aSquareRootNVector,aNormalVector[2]/aSquareRootNVector));
		// D is built from the unnormalized normal, so pair it with normalVector3d, not the
		// normalized one, when measuring distances.
		for (int i = 0; i < 3; i++) {
			theD +=  -aNormalVector[i] * aImagePosition1[i];
		}
		aPlane.setDistance(theD);
		return aPlane;
	}

	/**
	 * Returns the bounding box corner points for a given radius, in the plane spanned by the viewport's X and Y vectors.
	 * The first point A is (centerPoint - xvector*radius - yvector*radius)<br> 
	 * and the second point B is (centerPoint + xvector*radius + yvector*radius)<br>
	 * @param theViewport
	 * @param centerPoint
	 * @param theRadius
	 * @return An array where the 0 index is the A point and the 1 index is the B point.
	 */
	public static VECTOR3D[] getBoundPointVectors(AbstractSeries3DWindow theViewport, Point3d centerPoint, double theRadius) {
		// A and B are opposite corners of a square of side 2*theRadius along the viewport axes.
		VECTOR3D xvector = theViewport.getRenderParams().Transform.getXVector();
		VECTOR3D yvector = theViewport.getRenderParams().Transform.getYVector();
		VECTOR3D aBoundPoints[] = new VECTOR3D[2];
		aBoundPoints[0] = new VECTOR3D(
				centerPoint.x - xvector.x*theRadius - yvector.x*theRadius,
				centerPoint.y - xvector.y*theRadius - yvector.y*theRadius,
				centerPoint.z - xvector.z*theRadius - yvector.z*theRadius);
		aBoundPoints[1] = new VECTOR3D(
				centerPoint.x + xvector.x*theRadius + yvector.x*theRadius,
				centerPoint.y + xvector.y*theRadius + yvector.y*theRadius,
				centerPoint.z + xvector.z*theRadius + yvector.z*theRadius);
		return aBoundPoints;
	}

	/**
	 * @param area Area in square millimeter
	 * @return The formatted area in square cm or square mm depending on the measurement unit preference. 
	 */
	public static String formatArea(double area) {
		StringBuilder value = new StringBuilder();

		String unitQualifier;

		// roiToolMeasurement true shows the area in square cm, false in square mm
		if ( PreferenceManager.getInstance().getSitePreferenceAsBoolean("roiToolMeasurement", true) ){
			// 100 mm² per cm². Example: 2500 gives "Area: 25cm²", with no space before the unit.
			// The preference defaults to cm².
			area = area / 100;
			unitQualifier = "cm\u00B2" ;
		}else{
			unitQualifier = "mm\u00B2";
		}

		value.append("Area: ").append(DECIMAL_FORMAT.format(area)).append(unitQualifier);

		return value.toString(); 
	}

	/**
	 * At most two decimals, no grouping, and values below 1 print without a leading zero.
	 */
	public static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("###.##"); 

	/**
	 *  Performs check to see if the volume for the current ROI or slab contour annotation can be displayed on the viewport.<br>
	 * 	It returns false if the series is mammo.<br>
	 * 	It returns false if the image set has fewer than 3 images.<br>
	 *  It returns false if the image stack contains multiframe images.<br>
	 * @param theImageSet
	 * @return true if the ROI volume annotation can be drawn on the image, 
	 */
	public static boolean canDisplayVolumeAnnotation(ReadOnlyImageSet theImageSet){
		// Checks run in order: mammo, then fewer than 3 images, then multiframe. Only the first
		// image is inspected for modality and frame count.
		if("MG".equalsIgnoreCase(theImageSet.getFirstImage().getOwner().getModality())){return false;}
		if(theImageSet.getImageList().size()<3){return false;}
		if(theImageSet.getFirstImage().getNumberOfFrames()>1){return false;}
		return true;
	}

}
