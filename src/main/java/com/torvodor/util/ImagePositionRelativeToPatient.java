/*
 * Holds one patient-space position as a Point3d and converts it to and from the DICOM text form,
 * where the three coordinates are separated by backslashes. Every constructor and the parser turn
 * a negative zero into positive zero. Arithmetic methods work on a copy of the stored point. They
 * either wrap the result in a new instance or return a bare Point3d, so an instance is never
 * changed after construction.
 */
package com.torvodor.util;

import java.text.ParseException;
import java.util.StringTokenizer;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;

public class ImagePositionRelativeToPatient
{
    /**
     * Never handed out directly: getPosition returns a copy, and add and sub copy it before
     * changing anything.
     */
    private final Point3d itsPosition;
    private static final long serialVersionUID = -3007616844468838654L;

    public ImagePositionRelativeToPatient(double theX, double theY, double theZ)
    {
        // -0.0 == 0 is true, so the ternary maps -0.0 to 0 and leaves every other value, NaN
        // included, unchanged.
        itsPosition = new Point3d((theX == 0) ? 0   : theX, (theY == 0) ? 0 : theY,
                                   (theZ == 0) ? 0  : theZ);
    }

    public ImagePositionRelativeToPatient(double[] theXYZ)
    {
        // Reads only indices 0 to 2: a shorter array throws ArrayIndexOutOfBoundsException, and
        // extra elements are ignored.
        itsPosition = new Point3d((theXYZ[0] == 0) ? 0 : theXYZ[0], (theXYZ[1] == 0) ? 0 : theXYZ[1],
                                   (theXYZ[2] == 0) ? 0 : theXYZ[2]);
    }

    public ImagePositionRelativeToPatient(Tuple3d thePositions)
    {
        itsPosition = new Point3d((thePositions.x == 0) ? 0 : thePositions.x, (thePositions.y == 0) ? 0 : thePositions.y,
                                   (thePositions.z == 0) ? 0 : thePositions.z);
    }

    public ImagePositionRelativeToPatient(ImagePositionRelativeToPatient theObject)
    {
        // getPosition() already returns a copy, so there is no need to copy it here.
        // coverity[uninit_member]
        itsPosition = theObject.getPosition();
    }

    /**
     *  Gets a copy of the Position
     * @return a Point3d that is a copy of the interior position
     */
    public final Point3d getPosition()
    {
        return new Point3d(itsPosition);
    }

    public double getX()
    {
        return itsPosition.x;
    }
    public double getY()
    {
        return itsPosition.y;
    }
    public double getZ()
    {
        return itsPosition.z;
    }

    public static ImagePositionRelativeToPatient parseObject(String theDICOMString) throws ParseException
    {
        if (theDICOMString == null)
        {
            throw new ParseException("theDICOMString is null", 0);
        }
        ImagePositionRelativeToPatient aReturn = null;
        int anIndex  = 0;
        try
        {
            // StringTokenizer drops empty tokens, so a doubled backslash is skipped rather than
            // read as a missing value: 1\\2\3 still gives 1, 2 and 3.
            StringTokenizer aNumberList = new StringTokenizer(theDICOMString, "\\");
            double[] aNumberSet = new double[3];

            while (aNumberList.hasMoreElements())
            {
                // Checked before the token is read, so a fourth value fails with offset 3 instead
                // of overflowing the three-element array.
                if (anIndex >= 3)
                {
                    throw new ParseException("Too many numbers in Image Position (Patient): "+ theDICOMString, anIndex);
                }
                String aNumber = aNumberList.nextToken();
                double aDouble = Double.parseDouble(aNumber);
                // anIndex is incremented only after a successful parse, so on failure it still
                // names the bad component: 1.5\abc\3 is reported as component 1.
                aNumberSet[anIndex++] = (aDouble == 0)? 0: aDouble;
            }

            // Also covers the empty string, where no tokens leave anIndex at 0.
            if (anIndex != 3)
            {
                throw new ParseException("Not enough numbers in Image Position (Patient): "+ theDICOMString, anIndex);
            }
            aReturn = new ImagePositionRelativeToPatient(aNumberSet);
        }
        catch (ParseException anException)
        {
            // Rethrown untouched so the count errors above are not rewrapped by the generic
            // handler below.
            throw anException;
        }
        catch (Exception anException)
        {
            // A NumberFormatException from Double.parseDouble ends up here, using the index of the
            // failing component as the error offset.
            ParseException aNewException = new ParseException(
                "Error encountered while parsing component " + anIndex + " of: "+ theDICOMString, anIndex);

            // Keep the original failure as the cause
            aNewException.initCause(anException);


            throw aNewException;
        }
        return aReturn;

    }

    public ImagePositionRelativeToPatient sub(ImagePositionRelativeToPatient theOther)
    {
        Point3d aPosition = new Point3d(this.itsPosition);
        aPosition.sub(theOther.itsPosition);
        return new ImagePositionRelativeToPatient(aPosition);
    }

    public ImagePositionRelativeToPatient add(ImagePositionRelativeToPatient theOther)
    {
        Point3d aPosition = new Point3d(this.itsPosition);
        aPosition.add(theOther.itsPosition);
        return new ImagePositionRelativeToPatient(aPosition);
    }

    /**
     * Returns a new Point3d rather than an instance and leaves the tuple argument unchanged.
     */
    public Point3d sub(Tuple3d theOther)
    {
        Point3d aPosition = new Point3d(this.itsPosition);
        aPosition.sub(theOther);
        return aPosition;
    }

    public Point3d add(Tuple3d theOther)
    {
        Point3d aPosition = new Point3d(this.itsPosition);
        aPosition.add(theOther);
        return aPosition;
    }

    /**
     * Straight-line distance, in the same units as the coordinates.
     */
    public double distance(ImagePositionRelativeToPatient theOther)
    {
        return this.itsPosition.distance(theOther.itsPosition);
    }

    public double distance(Point3d theOther)
    {
        return this.itsPosition.distance(theOther);
    }

    /**
     *  Prints out the Position in DICOM format.
     */
    @Override
    public String toString()
    {
        // Each ternary promotes the int 0 to double, so (1.5, 0, -2) prints as 1.5\0.0\-2.0, which
        // parseObject reads back to the same values.
        StringBuilder aResult = new StringBuilder(64);
        aResult.append( (itsPosition.x == 0) ? 0 : itsPosition.x );
        aResult.append("\\");
        aResult.append( (itsPosition.y == 0) ? 0 : itsPosition.y );
        aResult.append("\\");
        aResult.append( (itsPosition.z == 0) ? 0 : itsPosition.z );

        return aResult.toString();
    }
}
