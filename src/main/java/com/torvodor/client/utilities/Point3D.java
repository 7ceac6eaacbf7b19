package com.torvodor.client.utilities;

import javax.vecmath.Point3d;

/**
 * A point in the 3D patient coordinate system of DICOM, in millimetres.
 */
public class Point3D extends Point3d
{
    /**
     * Creates the point (0, 0, 0).
     */
    public Point3D()
    {
        super();
    }

    public Point3D(double theX, double theY, double theZ)
    {
        super(theX, theY, theZ);
    }

    /**
     * @param theCoordinates the x, y and z coordinates.
     */
    public Point3D(double[] theCoordinates)
    {
        super(theCoordinates);
    }

    /**
     * Creates a copy of the point.
     */
    public Point3D(Point3D thePoint)
    {
        super(thePoint);
    }

    private static final long serialVersionUID = 1L;
}
