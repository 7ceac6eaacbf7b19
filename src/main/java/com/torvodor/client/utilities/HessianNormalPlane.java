package com.torvodor.client.utilities;

/**
 * the Hessian normal form is equation of a plane in 3D: A * x + B * y + C * z + D = 0
 * where the unit normal = (A, B, C)
 * The plane does not need be normalized
 */
public class HessianNormalPlane {
	/**
	 * The normal is copied but not normalized, so distances scale with its length: normal (0,0,2)
	 * through (0,0,1) gives D = -2, and point (0,0,3) yields 4, not 2.
	 */
	double [] unitNormal_ = new double[3];
	double	constant_ = 0.;
	
	/**
	 * Both arrays must have length 3; the normal is copied, so later changes to the caller's array
	 * do not affect the plane.
	 */
	public HessianNormalPlane(double [] normal, double [] ptOnPlane) {
		if (3 != normal.length) {
			throw new IllegalArgumentException("Normal not 3D");
		}
		if (3 != ptOnPlane.length) {
			throw new IllegalArgumentException("Point not 3D");
		}
		
		for (int i=0; i < 3; i++) {
			unitNormal_[i] = normal[i];
		}
		// plug a point on plane into normal * x = 0 to solve for D
		constant_ = -dot(normal, ptOnPlane);
	}
	// distance > 0 is on front side of plane, and that is 
	// is determined by which direction normal goes
	public double distance2Point(Point3D pt) {
		double [] array = new double[3];
		array[0] = pt.x;
		array[1] = pt.y;
		array[2] = pt.z;
		return distance2Point(array);	// scalar projection
	}

	// distance > 0 is on front side of plane, and that is 
	// is determined by which direction normal goes
	public double distance2Point(double [] ptIn3D) {
		if (3 != ptIn3D.length) {
			throw new IllegalArgumentException("Point not 3D");
		}
		// For normal (0,0,1) through (0,0,5): point (0,0,2) gives -3, behind the plane.
		double dist = dot(unitNormal_, ptIn3D) + constant_;
		return dist;	// scalar projection
	}
	
	public String toString() {
		return "" + unitNormal_[0] + "x + " + unitNormal_[1] + "y + " + unitNormal_[2] + "z + " + constant_ + " = 0";
	}
	
	static double dot(double [] a, double [] b) {
		return (a[0]*b[0]) + (a[1]*b[1]) + (a[2]*b[2]);
	}

}
