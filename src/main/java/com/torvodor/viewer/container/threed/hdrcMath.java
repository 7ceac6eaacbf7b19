/*
 * Static helpers for 3D view math on the rendering library's matrix, vector and quaternion types.
 * A fixed table gives each 3D orientation a starting transform. A trackball drag becomes a
 * quaternion by lifting two screen points onto a unit sphere and combining them, and a quaternion
 * becomes a rotation-only matrix. Other helpers compare matrices exactly or within a tolerance,
 * carry a zoom between volumes of different spacing, and write a matrix to a comma-separated
 * string and read it back in the same field order.
 */
package com.torvodor.viewer.container.threed;

import com.torvodor.viewer.render3d.RenderControl;
import com.fovia.hdrc.utils.hdrc3DHelpers;
import com.fovia.hdrcsrv.MATRIX44D;
import com.fovia.hdrcsrv.QUATD;
import com.fovia.hdrcsrv.VECTOR3D;
import com.fovia.hdrcsrv.VOLUME_DATA_PARAMS;

import java.awt.Point;
import java.util.HashMap;
import java.util.Map;

public class hdrcMath {
	public final static MATRIX44D IDENTITY_MATRIX = new MATRIX44D();
	public final static VECTOR3D EMPTY_VECTOR = new VECTOR3D(0.0, 0.0, 0.0);
	
	static {
		IDENTITY_MATRIX.setIdentity();
	}
	
	/**
	 * Filled once at class load with six entries. Each upper 3x3 block holds exactly one +1 or -1
	 * per row and column, and the last row and column match the identity, so every base transform
	 * only swaps or flips axes and adds no translation.
	 */
	private static Map<RenderControl.Orientation3D, MATRIX44D> itsBaseTransforms = new HashMap<RenderControl.Orientation3D, MATRIX44D>(); 
			
	static {
		itsBaseTransforms.put(RenderControl.Orientation3D.INFERIOR, 
			new MATRIX44D(	+1.0,	0.0,	0.0,	0.0,
							0.0,	+1.0,	0.0,	0.0,
							0.0,	0.0,	+1.0,	0.0,
							0.0,	0.0,	0.0,	1.0,	true));
		itsBaseTransforms.put(RenderControl.Orientation3D.SUPERIOR, 
			new MATRIX44D(	-1.0,	0.0,	0.0,	0.0,
							0.0,	+1.0,	0.0,	0.0,
							0.0,	0.0,	-1.0,	0.0,
							0.0,	0.0,	0.0,	1.0,	true));
		itsBaseTransforms.put(RenderControl.Orientation3D.RIGHT, 
			new MATRIX44D(	0.0,	0.0,	+1.0,	0.0,
							-1.0,	0.0,	0.0,	0.0,
							0.0,	-1.0,	0.0,	0.0,
							0.0,	0.0,	0.0,	1.0,	true));
		itsBaseTransforms.put(RenderControl.Orientation3D.LEFT, 
			new MATRIX44D(	0.0,	0.0,	-1.0,	0.0,
							+1.0,	0.0,	0.0,	0.0,
							0.0,	-1.0,	0.0,	0.0,
							0.0,	0.0,	0.0,	1.0,	true));
		itsBaseTransforms.put(RenderControl.Orientation3D.ANTERIOR, 
			new MATRIX44D(	+1.0,	0.0,	0.0,	0.0,
							0.0,	0.0,	1.0,	0.0,
							0.0,	-1.0,	0.0,	0.0,
							0.0,	0.0,	0.0,	1.0,	true));
		itsBaseTransforms.put(RenderControl.Orientation3D.POSTERIOR, 
			new MATRIX44D(	-1.0,	0.0,	0.0,	0.0,
							0.0,	0.0,	-1.0,	0.0,
							0.0,	-1.0,	0.0,	0.0,
							0.0,	0.0,	0.0,	1.0,	true));
	}
	
	/**
	 * Returns a new MATRIX44D constructed from the table entry rather than the stored entry
	 * itself.
	 */
	public static MATRIX44D getBaseTransformation(RenderControl.Orientation3D theOrientation3d) {
		return new MATRIX44D(itsBaseTransforms.get(theOrientation3d));
	}
	
	/**
	 * Compares all sixteen fields with exact equality; two nulls count as equal, and one null
	 * against a matrix counts as different.
	 */
	public static boolean areMatricesEqual(MATRIX44D theFirstMatrix, MATRIX44D theSecondMatrix) {
		boolean anAreEqual = true;
		
		MATRIX44D first = theFirstMatrix;
		MATRIX44D second = theSecondMatrix;
		
		if (first == null) {
			anAreEqual = (second == null);
		} else if (second == null) {
			anAreEqual = false;
		} else if (first.m11 != second.m11 || first.m21 != second.m21 || first.m31 != second.m31 || first.m41 != second.m41 ||
				   first.m12 != second.m12 || first.m22 != second.m22 || first.m32 != second.m32 || first.m42 != second.m42 ||
				   first.m13 != second.m13 || first.m23 != second.m23 || first.m33 != second.m33 || first.m43 != second.m43 ||
				   first.m14 != second.m14 || first.m24 != second.m24 || first.m34 != second.m34 || first.m44 != second.m44) {
			anAreEqual = false;
		}
		
		return anAreEqual;
	}
	
	/**
	 * Uses the same null rules as the exact version, but a pair of fields matches while their
	 * absolute difference is at most theTolerance. With 1e-6, 0.5 against 0.5000005 matches, while
	 * 0.5 against 0.502 makes the result false.
	 */
	public static boolean areMatricesEqual(MATRIX44D theFirstMatrix, MATRIX44D theSecondMatrix, double theTolerance) {
		boolean anAreEqual = true;
		
		MATRIX44D first = theFirstMatrix;
		MATRIX44D second = theSecondMatrix;
		
		if (first == null) {
			anAreEqual = (second == null);
		} else if (second == null) {
			anAreEqual = false;
		} else if (Math.abs(first.m11 - second.m11) > theTolerance || Math.abs(first.m21 - second.m21) > theTolerance || Math.abs(first.m31 - second.m31) > theTolerance || Math.abs(first.m41 - second.m41) > theTolerance ||
				   Math.abs(first.m12 - second.m12) > theTolerance || Math.abs(first.m22 - second.m22) > theTolerance || Math.abs(first.m32 - second.m32) > theTolerance || Math.abs(first.m42 - second.m42) > theTolerance ||
				   Math.abs(first.m13 - second.m13) > theTolerance || Math.abs(first.m23 - second.m23) > theTolerance || Math.abs(first.m33 - second.m33) > theTolerance || Math.abs(first.m43 - second.m43) > theTolerance ||
				   Math.abs(first.m14 - second.m14) > theTolerance || Math.abs(first.m24 - second.m24) > theTolerance || Math.abs(first.m34 - second.m34) > theTolerance || Math.abs(first.m44 - second.m44) > theTolerance) {
				
			anAreEqual = false;
		}
		
		return anAreEqual;
	}
	
	// ***** QUATERNIONS / TRACKBALL FUNCTIONS *****	
	
	public static QUATD bmlQuatFromTrackBallPoints(Point ptCenter, Point ptPos, Point ptPrev, double dRadius)
	{
		Point vTo = new Point(ptCenter.x - ptPrev.x, ptCenter.y - ptPrev.y);
		Point vFrom = new Point(ptCenter.x - ptPos.x, ptCenter.y - ptPos.y);

		VECTOR3D vSphereFrom = new VECTOR3D();
		VECTOR3D vSphereTo = new VECTOR3D();

		double dSqLen = 0.0;

		//
		// Transform current pos to 3D position (a.k.a. sphere@ origin, radius 1.0)
		//
		vSphereFrom.x = vFrom.x/dRadius;
		vSphereFrom.y = vFrom.y/dRadius;
		dSqLen = vSphereFrom.x*vSphereFrom.x + vSphereFrom.y*vSphereFrom.y;
		// Dividing by dRadius maps a point dRadius pixels from the center onto the unit circle,
		// and z is the sphere's height above it. For example, center (100,100), ptPos (150,100)
		// and radius 100 give (-0.5, 0), squared length 0.25 and z about 0.866.
		vSphereFrom.z = Math.sqrt(1 - dSqLen);

		// At or past the radius, z is NaN or zero and the drag yields null instead of a rotation;
		// ptPos (220,100) with the same center and radius gives squared length 1.44. The previous
		// point below is held to the same rule, so callers must handle null.
		if (dSqLen >= 1.0) return null;

		//
		// Transform previous pos to 3D position (a.k.a. sphere@ origin, radius 1.0)
		//
		vSphereTo.x = vTo.x/dRadius;
		vSphereTo.y = vTo.y/dRadius;
		dSqLen = vSphereTo.x*vSphereTo.x + vSphereTo.y*vSphereTo.y;
		vSphereTo.z = Math.sqrt(1 - dSqLen);

		if (dSqLen >= 1.0) return null;

		QUATD q = bmlQuatFromBallPoints(vSphereFrom, vSphereTo);
		return q;
	}

	/**
	 * For unit vectors, putting the cross product in x, y, z and the dot product in w gives a unit
	 * quaternion. It turns about an axis perpendicular to both vectors, by twice the angle between
	 * them.
	 */
	public static QUATD bmlQuatFromBallPoints(VECTOR3D vFrom, VECTOR3D vTo)
	{
		QUATD q = new QUATD();

		q.x = vFrom.y*vTo.z - vFrom.z*vTo.y;
		q.y = vFrom.z*vTo.x - vFrom.x*vTo.z;
		q.z = vFrom.x*vTo.y - vFrom.y*vTo.x;

		q.w = vFrom.x*vTo.x + vFrom.y*vTo.y + vFrom.z*vTo.z;

		return q;
	}

	/**
	 * Applies the standard unit-quaternion formulas without normalizing q. Example: q = (0, 0, sin
	 * 45°, cos 45°), a 90 degree turn about z, gives m11 = 0, m12 = -1, m21 = 1, m22 = 0 and m33 =
	 * 1.
	 */
	public static MATRIX44D bmlQuatToMatrix(QUATD q)
	{
		double m11, m12, m13, m21, m22, m23, m31, m32, m33;
		double x,y,z,w;
		MATRIX44D m;

		x = q.x;
		y = q.y;
		z = q.z;
		w = q.w;

		m11 = 1 - 2*(y*y + z*z);
		m12 = 2*(x*y - z*w);
		m13 = 2*(x*z + y*w);

		m21 = 2*(x*y + z*w);
		m22 = 1 - 2*(x*x + z*z);
		m23 = 2*(y*z - x*w);

		m31 = 2*(x*z - y*w);
		m32 = 2*(y*z + x*w);
		m33 = 1 - 2*(x*x + y*y);

		//
		// Fill output matrix (rotation only, no translation)
		//
		m = new MATRIX44D();
		
		m.m11 = m11; m.m21 = m21; m.m31 = m31; m.m41 = 0;
		m.m12 = m12; m.m22 = m22; m.m32 = m32; m.m42 = 0;
		m.m13 = m13; m.m23 = m23; m.m33 = m33; m.m43 = 0;
		m.m14 = 0; m.m24 = 0; m.m34 = 0; m.m44 = 1;

		return m;
	}
	
	/**
	 * Keeps pixels per millimeter constant across volumes. One helper turns the source zoom and
	 * the source x spacing into pixels per millimeter, and a second helper finds the zoom that
	 * gives that value at the destination x spacing; y and z spacing are never read.
	 */
	public static float convertZoom(float theSourceZoom, VOLUME_DATA_PARAMS theSourceVdp, VOLUME_DATA_PARAMS theDestVdp) {
		double dSpacing = theSourceVdp.Spacing.x;
		double theSourcePixelsPerMm = hdrc3DHelpers.getPixelsPerMillimeter(dSpacing, theSourceZoom);
		
		dSpacing = theDestVdp.Spacing.x;
		float anAdjustedZoom = (float) hdrc3DHelpers.getZoomForPixelsPerMillimeter(dSpacing, theSourcePixelsPerMm);
		
		return anAdjustedZoom;
	}
	
	/**
	 * Fields go row by row, m11 to m14 then m21 onward, joined by commas with none trailing.
	 * Java's double text reparses to the same value in matrixFromString.
	 */
	public static String matrixToString(MATRIX44D theMatrix) {
		String theString = theMatrix.m11 + ",";
		theString += theMatrix.m12 + ",";
		theString += theMatrix.m13 + ",";
		theString += theMatrix.m14 + ",";
		theString += theMatrix.m21 + ",";
		theString += theMatrix.m22 + ",";
		theString += theMatrix.m23 + ",";
		theString += theMatrix.m24 + ",";
		theString += theMatrix.m31 + ",";
		theString += theMatrix.m32 + ",";
		theString += theMatrix.m33 + ",";
		theString += theMatrix.m34 + ",";
		theString += theMatrix.m41 + ",";
		theString += theMatrix.m42 + ",";
		theString += theMatrix.m43 + ",";
		theString += theMatrix.m44 + "";
		return theString;
	}
	
	/**
	 * Fewer than sixteen parts throws ArrayIndexOutOfBoundsException, a non-numeric part throws
	 * NumberFormatException, and parts past the sixteenth are ignored.
	 */
	public static MATRIX44D matrixFromString(String theString) {
		MATRIX44D aMatrix44d = new MATRIX44D();
		String[] aSplit = theString.split(",");
		aMatrix44d.m11 = new Double(aSplit[0]);
		aMatrix44d.m12 = new Double(aSplit[1]);
		aMatrix44d.m13 = new Double(aSplit[2]);
		aMatrix44d.m14 = new Double(aSplit[3]);
		aMatrix44d.m21 = new Double(aSplit[4]);
		aMatrix44d.m22 = new Double(aSplit[5]);
		aMatrix44d.m23 = new Double(aSplit[6]);
		aMatrix44d.m24 = new Double(aSplit[7]);
		aMatrix44d.m31 = new Double(aSplit[8]);
		aMatrix44d.m32 = new Double(aSplit[9]);
		aMatrix44d.m33 = new Double(aSplit[10]);
		aMatrix44d.m34 = new Double(aSplit[11]);
		aMatrix44d.m41 = new Double(aSplit[12]);
		aMatrix44d.m42 = new Double(aSplit[13]);
		aMatrix44d.m43 = new Double(aSplit[14]);
		aMatrix44d.m44 = new Double(aSplit[15]);
		return aMatrix44d;
	}
}
