package com.torvodor.client.utilities;

import java.awt.Point;

/*
* Class containing static methods for mathematical operations
* on points, vectors and planes.
*/
public class VectorMath
{
	/*
	 * Tolerance for floating point comparisons.
	 */
	private static final double FLOATING_POINT_TOLERANCE = Math.pow(2, -16);
	
	/*
	 * Constants for index of X, Y, and Z axes.
	 */
	private static final int  XAXIS = 0;
	private static final int  YAXIS = 1;
	private static final int  ZAXIS = 2;

	/*
	 * Constants for X, Y, and Z unit vectors. 
	 */
	private static final double[] X_UNIT = new double[] { 1, 0, 0 };
	private static final double[] Y_UNIT = new double[] { 0, 1, 0 };
	private static final double[] Z_UNIT = new double[] { 0, 0, 1 };

	/*
	 * Degree tolerance to consider unit vectors to be parallel
	 */
	private static final double PARALLEL_LIMIT = Math.cos( 5. * Math.PI / 180. );
	
	/*
	 * Index of point 0 (aka origin) in a coordinate axis set
	 */
	public static final int POINT0 = 0;

	/*
	 * Index of point 1 in a coordinate axis set
	 */
	public static final int POINT1 = 1;

	/*
	 * Calculate the line of intersection between two planes. 
	 * This method accepts arrays of points for each of two planes, and returns
	 * a structure containing two points on the intersection (x, y, z).
	 * 
	 * The plane parameters are specified as x and y axes, each consisting of the
	 * origin (point 0) and a point on that axis. The x and y axes become parallel to the row and
	 * column directions of the image.
	 * 
	 * Performs calculation by rotating Plane 2 into the coordinates of Plane 1,
	 * and calculating the intersection in those normalized coordinates.
	 * 
	 * @param anPlane1[3][3] - coordinate axes of the first plane
	 * @param anPlane2[3][3] - coordinate axes of the second plane
	 * @return [2][3] - two points on the line of intersection
	 * @throws ParallelPlaneException if the planes are (nearly) parallel to each other
	 */
	public static double[][] getPlaneIntersection2( double[][] anPlane1, double[][] anPlane2 )
			throws ParallelPlaneException
	{
		// Both rows are always written before returning. Two crossing axes fill [0] and [1]; one
		// crossing axis fills [0] and the combined direction fills [1].
		double[][] aan_ret = new double[2][3];
		/*
		 * Normalize (rotate) relative to plane 1.
		 */
		double[][] aan_normalized_plane2 = normalizeRelativeToBase( anPlane1, anPlane2 );
		/*
		 * Extract origin and points on axes from normalized plane 2.
		 */
		double[] an_origin = aan_normalized_plane2[ POINT0 ]; 
		double[] an_row_point = aan_normalized_plane2[ POINT1 ]; 
		double[] an_col_point = aan_normalized_plane2[ 2 ]; 
		/*
		 * Calculate unit vectors of x and y axes of the normalized (rotated) plane 2.
		 */
		double[] an_row_uv = getUnitVectorFromCoordinateAxes( aan_normalized_plane2, true );
		double[] an_col_uv = getUnitVectorFromCoordinateAxes( aan_normalized_plane2, false );
		/*
		 * Calculate whether the rotated axes cross plane 1 (are not parallel to it).
		 */
		double n_cos_row_angle = dotProduct( Z_UNIT, an_row_uv );
		double n_cos_col_angle = dotProduct( Z_UNIT, an_col_uv );
		// An axis counts as crossing unless it lies within 5 degrees of plane 1, that is, unless its
		// cosine with the z axis is at most the sine of 5 degrees. This also keeps the z
		// divisors below away from zero.
		double n_cross_limit = Math.sqrt( 1 - (PARALLEL_LIMIT * PARALLEL_LIMIT) );
		boolean f_row_intersects = Math.abs( n_cos_row_angle ) > n_cross_limit;
		boolean f_col_intersects = Math.abs( n_cos_col_angle ) > n_cross_limit;
		// Column result goes to [1][] if the row axis already produced [0][].
		int n_col_index = (f_row_intersects)? 1 : 0;
		if ( ! (f_row_intersects || f_col_intersects)  )
		{
			throw new ParallelPlaneException( false );
		}
		double n_factor;
		/*
		 * Project the origin along the row/col direction onto plane 1 (z=0).
		 * The row/col vector is scaled by a factor calculated as the amount
		 * (plus or minus) we need to move along the z axis to arrive at plane 1.
		 */
		if ( f_row_intersects )
		{
			// Example: origin (0,0,3) and row direction (0,0,1) give a factor of -3 and the point
			// (0,0,0) on plane 1.
			n_factor = -(an_origin[ ZAXIS ] / an_row_uv[ ZAXIS ]);
			for ( int i = 0; i < 3; ++i )
			{
				aan_ret[ 0 ][ i ] = an_origin[ i ] + (an_row_uv[ i ] * n_factor);
			}
		}
		if ( f_col_intersects )
		{
			n_factor = -(an_origin[ ZAXIS ] / an_col_uv[ ZAXIS ]);
			for ( int i = 0; i < 3; ++i )
			{
				aan_ret[ n_col_index ][ i ] = an_origin[ i ] + (an_col_uv[ i ] * n_factor);
			}
		}
		/*
		 * If only one of the axes crosses plane 1, the second point is found
		 * by projecting along the combined row/column direction.
		 */
		if ( f_row_intersects && f_col_intersects )
		{
			// Do nothing.  Already calculated intersection points.
		}
		else
		{
			// Only one axis passed the limit, so its |z| is above the limit while the other's is not.
			// Their z parts cannot cancel, so the sum has a nonzero z and the division below is
			// defined.
			double[] an_mixed_uv = unitizeVector( translatePoint( an_row_uv, an_col_uv ) );
			n_factor = -(an_origin[ ZAXIS ] / an_mixed_uv[ ZAXIS ]);
			for ( int i = 0; i < 3; ++i )
			{
				aan_ret[ 1 ][ i ] = an_origin[ i ] + (an_mixed_uv[ i ] * n_factor);
			}
		}
		return aan_ret;
	}
	
	/*
	 * Traces a point to the console.
	 * @param sPrefix - text to print before the point coordinates
	 * @param anPoint - coordinates to print after the prefix
	 */
	public static void tracePoint( String sPrefix, double[] anPoint )
	{
		System.out.println( sPrefix + "=[" + anPoint[ 0 ] + "," + anPoint[ 1 ] + "," + anPoint[ 2 ] + "]" );
	}
	
	/*
	 * Traces a coordinate axis set to the console.
	 * @param sPrefix - text to print before the origin and point axes coordinates
	 * @param anAxes[3][3] - coordinates to print after the prefix, [point][coordinate]
	 */
	public static void traceCoordinateAxes( String sPrefix, double[][] anAxes )
	{
		System.out.println( sPrefix );
		tracePoint( "      origin=", anAxes[ POINT0 ] );
		tracePoint( "         row=", anAxes[ POINT1 ] );
		tracePoint( "         col=", anAxes[ POINT1 + 1 ] );
	}
	
	/*
	 * Return whether two floating point values are equal, within the class's floating point tolerance.
	 */
	public static boolean significantEquals( double n1, double n2 )
	{
		// This is an absolute tolerance, not a relative one, of 2^-16 (about 1.5e-5), with a
		// strict comparison. NaN never compares equal.
		boolean f_in_tolerance = FLOATING_POINT_TOLERANCE > Math.abs(n1 - n2);
		return f_in_tolerance;
	}
	
	/*
	 * Return whether two floating point values are equal, within the specified tolerance.
	 * @param n1 the first number to check
	 * @param n2 the second number to check
	 * @param precision max allowable delta and still be equal
	 */
	public static boolean significantEqualsWithPrecision( double n1, double n2, double precision )
	{
		// Unlike significantEquals, a difference exactly equal to the precision still counts as
		// equal.
		boolean f_in_tolerance = precision >= Math.abs(n1 - n2);
		return f_in_tolerance;
	}

	/*
	 * Return a translated point by adding one point to another. 
	 */
	public static double[] translatePoint( double[] anPoint, double[] anOffset )
	{
		// Always returns a new three-element array; neither input is changed.
		double[] an_ret = new double[ 3 ];
		for ( int i = 0; i < 3; ++i )
		{
			an_ret[ i ] = anPoint[ i ] + anOffset[ i ];
		}
		return an_ret;
	}

	/*
	 * Scale a point around the origin and return the scaled point.
	 * @param anPoint - coordinates of point to be scaled
	 * @param nScaleFactor - scaling factor to apply to the point.  Greater than 1 increases vector length.
	 * @return - coordinates of the scaled point.
	 */
	public static double[] scaleAroundOrigin( double[] anPoint, double nScaleFactor )
	{
		double[] an_ret = new double[ 3 ];
		// The loop runs over the input length, but the result always has three entries. A longer
		// input throws ArrayIndexOutOfBoundsException, and a shorter one leaves trailing zeros.
		for ( int i = 0; i < anPoint.length; ++i )
		{
			an_ret[ i ] = anPoint[ i ] * nScaleFactor;
		}
		return an_ret;
	}

	/*
	 * Return a vector determined by two points.
	 */
	static public Point vectorFromPoints( Point A, Point B ) 
	{
		// The direction runs from A to B.
		Point vector = new Point ( B.x - A.x, B.y - A.y );
		return vector;
	}

	/*
	 * Return the dot product of two vectors.
	 * @return v1[ 0 ] * v2[ 0 ] + v1[ 1 ] * v2[ 1 ] + v1[ 2 ] * v2[ 2 ]
	 */
	static public double dotProduct( double[] anV1, double[] anV2 ) 
	{
		return anV1[ 0 ] * anV2[ 0 ] + anV1[ 1 ] * anV2[ 1 ] + anV1[ 2 ] * anV2[ 2 ];
	}

	static public int dotProduct( Point v1, Point v2 )
	{
		return v1.x * v2.x + v1.y * v2.y ;
	}

	/*
	 * Return coordinate axes (aanRelativeCoordinates) normalized (rotated) in the coordinate system 
	 * of the base axes (aanBaseCoordinates).
	 * 
	 * This method makes no attempt to center the relative axes to the base axes,
	 * but rather applies the same offset to relative points that is needed to bring the base origin to zero.
	 * The relative points are then rotated around [0,0,0] together with the base axes.
	 * @param aanBaseCoordinates[3][3] - origin and x/y axes to use as a base to normalize the relative axes in
	 * @param aanRelativeCoordinates[3][3] - axes which will be normalized in base axes coordinate system
	 * @return normalized relative coordinates
	 */
	public static double[][] normalizeRelativeToBase( double[][] aanBaseCoordinates,
			double[][] aanRelativeCoordinates )
	{
		// Work on copies so the caller's arrays are never written.
		double[][] aan_base = new double[3][3];
		double[][] aan_rel = new double[3][3];
		for ( int i = 0; i < 3; i++ )
			for ( int j = 0; j < 3; j++ )
			{
				aan_base[ i ][ j ] = aanBaseCoordinates[ i ][ j ];
				aan_rel[ i ][ j ] = aanRelativeCoordinates[ i ][ j ];
			}
		
		// Both sets get the base offset, so their relative position is kept. Example: base origin
		// (1,2,3) gives offset (-1,-2,-3), which moves a relative origin at (4,2,3) to (3,0,0).
		double[] an_offset = new double[3];
		for ( int i = 0; i < 3; i++ )
			an_offset[ i ] = -aanBaseCoordinates[ 0 ][ i ];
		// Translate plane to the origin for normalization
		for ( int n_point = 0; n_point < 3; ++n_point )
		{
			aan_base[ n_point ] = translatePoint( aan_base[ n_point ], an_offset );
		}

		for ( int n_point = 0; n_point < 3; ++n_point )
		{
			aan_rel[ n_point ] = translatePoint( aan_rel[ n_point ], an_offset );
		}
		
		// Rotate around Z so the base x axis lies in the x/z plane.
		double[] an_proj_unit_base_x = unitizeVector( projectPointToAxisZero( aan_base[ POINT1 ], ZAXIS ) );
		double[] cp1 = crossProduct( X_UNIT, an_proj_unit_base_x );
		// X_UNIT x u is (0, -u.z, u.y), so cp1[ZAXIS] is the sine of u's angle from the x axis.
		double n_angle1 = -Math.atan2( cp1[ ZAXIS ], an_proj_unit_base_x[ XAXIS ] );
		// Base and relative points get the same rotation in the same pass. Each later angle is
		// read from the already rotated base, so the Z, Y, X order cannot be changed.
		for ( int n_point = 0; n_point < 3; ++n_point )
		{
			aan_base[ n_point] = rotatePointAroundAxis( aan_base[ n_point], n_angle1, ZAXIS );
			aan_rel[ n_point] = rotatePointAroundAxis( aan_rel[ n_point], n_angle1, ZAXIS );
		}
		// Rotate around Y so the base x axis lies on the x axis.
		double[] cp2 = crossProduct( X_UNIT, aan_base[ POINT1] );
		// Here cp2[1] is minus the point's z. The point is not unitized, so the arcsine gives the
		// needed tilt only when the base x axis point is at unit distance from the origin.
		double n_angle2 = -Math.asin( cp2[ 1 ] );
		for ( int n_point = 0; n_point < 3; ++n_point )
		{
			aan_base[ n_point] = rotatePointAroundAxis( aan_base[ n_point], n_angle2, YAXIS );
			aan_rel[ n_point] = rotatePointAroundAxis( aan_rel[ n_point], n_angle2, YAXIS );
		}
		// Rotate around X so the base y axis lies in the x/y plane.
		double[] cp3 = crossProduct( Y_UNIT, aan_base[ 2 ] );
		// cp3[0] equals the base y axis point's z; as above, this needs that point at unit
		// distance from the origin.
		double n_angle3 = -Math.asin( cp3[ 0 ] );
		for ( int n_point = 0; n_point < 3; ++n_point )
		{
			aan_base[ n_point] = rotatePointAroundAxis( aan_base[ n_point], n_angle3, XAXIS );
			aan_rel[ n_point] = rotatePointAroundAxis( aan_rel[ n_point], n_angle3, XAXIS );
		}
		// Only the relative axes are returned; the rotated base copy is dropped.
		return aan_rel;
	}

	/*
	 * Rotate a point in 3-dimensional space around a particular axis.
	 * 
	 * Rotation around the Z axis through an angle a changes coordinates according to the formulas:
	 * 	x' = x.cos(a) - y.sin(a)
	 * 	y' = x.sin(a) + y.cos(a)
	 * 	z' = z
	 * Similar formulas hold for rotations around other axes. 
	 * Returns point rotated around the given axis.
	 * @param anPoint to be rotated around the given axis
	 * @param nAngle of the rotation around the given axis
	 * @param nAxis the index of the axis to rotate the point around 
	 * @return the rotated point as a new instance
	 */
	public static double[] rotatePointAroundAxis( double[] anPoint, double nAngle, int nAxis )
	{
		double[] an_rotated_point = new double[ 3 ];	
		// Cyclic indices keep each rotation right handed: around Z, x turns toward y; around X, y
		// turns toward z; around Y, z turns toward x. Example: (1,0,0) turned 90 degrees around Z
		// becomes (0,1,0), up to rounding.
		int n_x_dir = (nAxis + 1) % 3;
		int n_y_dir = (nAxis + 2) % 3;
		an_rotated_point[ nAxis ] = anPoint[ nAxis ];
		an_rotated_point[ n_x_dir ] = (anPoint[ n_x_dir ] * Math.cos( nAngle )) - (anPoint[ n_y_dir ] * Math.sin( nAngle ));
		an_rotated_point[ n_y_dir ] = (anPoint[ n_x_dir ] * Math.sin( nAngle )) + (anPoint[ n_y_dir ] * Math.cos( nAngle ));
		return an_rotated_point;
	}

	/*
	 * Return a point with a forced coordinate value of zero on the given axis.
	 * @param anPoint the coordinates of the point to modify (will not be modified)
	 * @param nAxis the index of the point coordinate index to set to zero 
	 * @return coordinates as a new instance, with the selected index set to zero
	 */
	public static double[] projectPointToAxisZero( double[] anPoint, int nAxis )
	{
		double[] an_projected_point = new double[ 3 ];
		for ( int i = 0; i < 3; ++i )
		{
			// An nAxis outside 0 to 2 returns an unchanged copy.
			an_projected_point[ i ] = (i == nAxis)? 0. : anPoint[ i ];
		}
		return an_projected_point;
	}

	/*
	 * Reduce a vector to a vector of length 1, while retaining the original
	 * direction of the original vector.
	 * 
	 * @param anVector[ 3 ] the vector as an array of size three (x, y, and z)
	 * @return unitized vector as an array of size three
	 */
	public static double[] unitizeVector( double[] anVector )
	{
		// A zero-length vector divides to NaN, which fails verifyUnitVector with a
		// RuntimeException.
		double n_length = getLength( anVector );
		double[] an_unit_vector = new double[ 3 ];
		for ( int i = 0; i < 3; i++ )
		{
			an_unit_vector[ i ] = anVector[ i ] / n_length;
		}
		verifyUnitVector( an_unit_vector );
		return an_unit_vector;
	}

	/*
	 * Calculates the cross product of two points in three space.
	 * The cross product is calculated per:
	 * 		i.				j.			   k
	 *  (p1[1] * p2[2]) - (p1[2] * p2[1]) , ...
	 * @param anPoint1 - first vector
	 * @param anPoint2 - second vector
	 * @return
	 * One-dimensional array with three entries.  The element values are 
	 * the i, j, and k values.
	 */
	public static double[] crossProduct( double[] anPoint1, double[] anPoint2 )
	{
		double[] an_cross_product = new double[ 3 ];	
		for ( int i = 0; i < 3; ++i ) 
		{
			// Cyclic indices give the standard product. Example: X_UNIT x Y_UNIT gives (0,0,1).
			int n_y_dir = (i + 1) % 3;
			int n_z_dir = (i + 2) % 3;
			an_cross_product[ i ] = (anPoint1[ n_y_dir ] * anPoint2[ n_z_dir ])
									- (anPoint1[ n_z_dir ] * anPoint2[ n_y_dir ]);
		}
		return an_cross_product;
	}
	
	/*
	 * Return length of a vector or point relative to the euclidian space origin
	 * (i.e. the point [ 0, 0, 0 ] ).
	 * @param anPoint coordinates of point to return length of relative to euclidian origin
	 * @return vector length
	 */
	public static double getLength( double[] anPoint )
	{
		return getLength( anPoint[ 0 ], anPoint[ 1 ], anPoint[ 2 ] );
	}
	
	/*
	 * Return length of a vector or point relative to the euclidian space origin
	 * @param x x coordinate of a point
	 * @param y y coordinate of a point
	 * @param z z coordinate of a point
	 * @return vector length
	 */
	public static double getLength( double x, double y, double z )
	{
		return Math.sqrt( (x * x) + (y * y) + (z * z) );
	}

	/*
	 * Return length of a 2-dimensional vector relative to the euclidian space origin.
	 * @param v a point, which is really a 2-d vector relative to the euclidian origin in the 2-d plane.
	 * @return vector length
	 */
	public static double getLength( Point v )
	{
		return Math.sqrt( (v.x * v.x) + (v.y * v.y) );
	}

	/*
	 * Return the vector from the origin to the point on the specified coordinate axis.
	 * This is returned as a vector starting at zero.
	 * @param aanAxes coordinate axes containing the origin and axis points
	 * @param fXaxis when set, method returns x axis vector, else y axis vector (z not supported yet)
	 * @return Specified axis vector starting at zero
	 */
	public static double[] getUnitVectorFromCoordinateAxes( double[][] aanAxes, boolean fXaxis )
	{
		double[] anUv = new double[ 3 ];
		// Row 1 holds the x axis point and row 2 the y axis point.
		int nAxis = (fXaxis)? 1 : 2;
		for ( int i = 0; i < 3; ++i )
		{
			anUv[ i ] = aanAxes[ nAxis ][ i ] - aanAxes[ 0 ][ i ];
		}
		return anUv;
	}

	/*
	 * Assert that the coordinate axes are well-constructed.
	 * Take pairs of points, and verify they are a unit distance.
	 * @param aanAxes coordinate axes containing the origin and unit vector values
	 * throws RuntimeException upon verification failure.
	 */
	public static void verifyCoordinateAxes( double[][] aanAxes )
	{
		// Only the two axis lengths are checked, not whether the axes are perpendicular.
		verifyUnitVector( getUnitVectorFromCoordinateAxes( aanAxes, true ) );
		verifyUnitVector( getUnitVectorFromCoordinateAxes( aanAxes, false ) );
	}
	
	/*
	 * Assert that the vector from [ 0, 0, 0 ] to the point is a unit vector.
	 * This means that the vector has length of one.
	 * throws RuntimeException upon verification failure.
	 */
	public static void verifyUnitVector( double[] anPoint )
	{
		verifyUnitVector( anPoint[ 0 ], anPoint[ 1 ], anPoint[ 2 ] );
	}

	/*
	 * Assert that the vector from [ 0, 0, 0 ] to the point is a unit vector.
	 * This means that the vector has length of one.
	 * throws RuntimeException upon verification failure.
	 */
	public static void verifyUnitVector( double x, double y, double z )
	{
		// Uses the same strict 2^-16 tolerance as significantEquals.
		double n_one = Math.pow( (x * x) + (y * y) + (z * z), .5 );
		if ( ! significantEquals( 1, n_one ) )
		{
			throw new RuntimeException( "Alleged unit vector (" + x + "," + y + "," + z + ") is off by " + (1 - n_one) );
		}
	}
	/*
	 * Assert that the vector from [ 0, 0, 0 ] to the point is a unit vector,
	 * within the given precision.
	 * throws RuntimeException upon verification failure.
	 */
	public static void verifyUnitVectorWithPrecision( double x, double y, double z, double precision )
	{
		double n_one = Math.pow( (x * x) + (y * y) + (z * z), .5 );
		if ( ! significantEqualsWithPrecision( 1, n_one, precision ) )
		{
			throw new RuntimeException( "Alleged unit vector (" + x + "," + y + "," + z + ") is off by " + (1 - n_one) );
		}
	}

	/**
	 * Returns two distinct rounded points where the line through aanLine's two points meets a
	 * rectangle inset 5% inside an nW by nH area, or null if there are none. The y coordinates of
	 * aanLine are scaled in place, so the caller's array changes and a repeated call scales them
	 * again.
	 */
	public static int[][] lineSegmentCrossingRectangle( double[][] aanLine, int nW, int nH, float nYScale )
	{
		aanLine[ 1 ][ 1 ] *= nYScale;
		aanLine[ 0 ][ 1 ] *= nYScale;
		int n_l = 0;
		int n_t = 0;
		int n_r = n_l + nW;
		int n_b = n_t + nH;
		// Move the edges inward by 5%.
		double n_offset = .05D;
		// Compound assignment to int truncates. Example: nW = 30 gives n_l = 1 and n_r = 28, from
		// 1.5 and 28.5.
		n_l += (n_offset * nW);
		n_t += (n_offset * nH);
		n_r -= (n_offset * nW);
		n_b -= (n_offset * nH);
		int[][] aan_ret = new int[ 2 ][ 2 ];
		for ( int point = 0; point < 2; ++point )
		{
			for ( int x = 0; x < 2; ++x )
			{
				// Integer.MIN_VALUE marks an unset point in both arrays. Edges are indexed left,
				// top, right, bottom.
				aan_ret[ point ][ x ] = Integer.MIN_VALUE;
			}
		}
		int[][] aan_points = new int[ 4 ][ 2 ];
		for ( int edge = 0; edge < 4; ++edge )
		{
			for ( int x = 0; x < 2; ++x )
			{
				aan_points[ edge ][ x ] = Integer.MIN_VALUE;
			}
		}
		boolean f_has_fixed_x = significantEquals( 0, aanLine[ 1 ][ 0 ] - aanLine[ 0 ][ 0 ] );
		boolean f_has_fixed_y = significantEquals( 0, aanLine[ 1 ][ 1 ] - aanLine[ 0 ][ 1 ] );
		// A line whose two points coincide within tolerance also takes this branch. Near-zero
		// deltas are handled by these two branches, so the divisions below never use a direction
		// component within tolerance of zero.
		if ( f_has_fixed_x )
		{
			int n_fixed_x = (int)Math.round( aanLine[ 0 ][ 0 ] );
			if ( (n_fixed_x >= n_l) && (n_fixed_x <= n_r) )
			{
				aan_points[ 0 ][ 0 ] = n_fixed_x;
				aan_points[ 0 ][ 1 ] = n_t;
				aan_points[ 2 ][ 0 ] = n_fixed_x;
				aan_points[ 2 ][ 1 ] = n_b;
			}
		}
		else if ( f_has_fixed_y )
		{
			int n_fixed_y = (int)Math.round( aanLine[ 0 ][ 1 ] );
			if ( (n_fixed_y >= n_t) && (n_fixed_y <= n_b) )
			{
				aan_points[ 1 ][ 0 ] = n_l;
				aan_points[ 1 ][ 1 ] = n_fixed_y;
				aan_points[ 3 ][ 0 ] = n_r;
				aan_points[ 3 ][ 1 ] = n_fixed_y;
			}
		}
		else 
		{
			double[] an_dir = new double[ 2 ];
			for ( int i = 0; i < 2; ++i )
			{
				an_dir[ i ] = aanLine[ 1 ][ i ] - aanLine[ 0 ][ i ];
			}
			// Find the points on all 4 edges of the rectangle.
			double n_delta_x = aanLine[ 0 ][ 0 ] - n_l;
			double n_steps = n_delta_x / an_dir[ 0 ];
			// Example: a line through (10,10) and (20,20) with n_l = 5 steps back 0.5 and gives y
			// = 5.
			double n_y = aanLine[ 0 ][ 1 ] - n_steps * an_dir[ 1 ];
			if ( (n_y >= n_t) && (n_y <= n_b) )
			{
				aan_points[ 0 ][ 0 ] = n_l;
				aan_points[ 0 ][ 1 ] = (int)Math.round( n_y );
			}
			n_delta_x = n_r - aanLine[ 0 ][ 0 ];
			n_steps = n_delta_x / an_dir[ 0 ];
			n_y = aanLine[ 0 ][ 1 ] + n_steps * an_dir[ 1 ];
			if ( (n_y >= n_t) && (n_y <= n_b) )
			{
				aan_points[ 2 ][ 0 ] = n_r;
				aan_points[ 2 ][ 1 ] = (int)Math.round( n_y );
			}
			// Do same thing in y direction.
			double n_delta_y = aanLine[ 0 ][ 1 ] - n_t;
			n_steps = n_delta_y / an_dir[ 1 ];
			double n_x = aanLine[ 0 ][ 0 ] - n_steps * an_dir[ 0 ];
			if ( (n_x >= n_l) && (n_x <= n_r) )
			{
				aan_points[ 1 ][ 0 ] = (int)Math.round( n_x );
				aan_points[ 1 ][ 1 ] = n_t;
			}
			n_delta_y = n_b - aanLine[ 0 ][ 1 ];
			n_steps = n_delta_y / an_dir[ 1 ];
			n_x = aanLine[ 0 ][ 0 ] + n_steps * an_dir[ 0 ];
			if ( (n_x >= n_l) && (n_x <= n_r) )
			{
				aan_points[ 3 ][ 0 ] = (int)Math.round( n_x );
				aan_points[ 3 ][ 1 ] = n_b;
			}
		}
		// Find 2 distinct points among the edge intersections.
		for ( int edge = 0; edge < 4; ++edge )
		{
			if ( (aan_points[ edge ][ 0 ] != Integer.MIN_VALUE) && (aan_points[ edge ][ 1 ] != Integer.MIN_VALUE) )
			{
				if ( aan_ret[ 0 ][ 0 ] == Integer.MIN_VALUE && aan_ret[ 0 ][ 1 ] == Integer.MIN_VALUE )
				{
					aan_ret[ 0 ][ 0 ] = aan_points[ edge ][ 0 ];
					aan_ret[ 0 ][ 1 ] = aan_points[ edge ][ 1 ];
				}
				else if ( !(aan_ret[ 0 ][ 0 ] == aan_points[ edge ][ 0 ]
					&& aan_ret[ 0 ][ 1 ] == aan_points[ edge ][ 1 ])
					&& (aan_ret[ 1 ][ 0 ] == Integer.MIN_VALUE
					&& aan_ret[ 1 ][ 1 ] == Integer.MIN_VALUE) )
				{
					aan_ret[ 1 ][ 0 ] = aan_points[ edge ][ 0 ];
					aan_ret[ 1 ][ 1 ] = aan_points[ edge ][ 1 ];
				}
			}
		}
		// With only one distinct point, the second row stays at Integer.MIN_VALUE and the result
		// is not null.
		if ( aan_ret[ 0 ][ 0 ] == Integer.MIN_VALUE && aan_ret[ 0 ][ 1 ] == Integer.MIN_VALUE )
		{
			// The line does not cross the rectangle.
			aan_ret = null;
		}
		return aan_ret;
	}

}
