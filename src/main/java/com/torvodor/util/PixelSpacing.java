package com.torvodor.util;

import java.text.ParseException;
import java.util.StringTokenizer;

import javax.vecmath.Tuple2d;

import org.apache.log4j.Logger;

/**
 * Part of the Key Attributes header, describes the row and column spacing in millimeters between two successive rows (column separation) or columns (row separation) of the patient (frame of reference is
 * relative to the patient volume). Two numeric values: row spacing, following by column spacing. Note: row spacing represents the vertical spacing. Column spacing represents the horizontal spacing. This
 * class provides functionality to format a DICOM formatted PixelSpacing string into a component 3 line vector of double precision (x,y) values. These values are Immutable. See JavaDoc for Tuple2d.
 * 
 */
public class PixelSpacing extends Tuple2d {
    private static final long serialVersionUID = -7693265650298926198L;
    private static final Logger itsLogger = Logger.getLogger(PixelSpacing.class);

    /**
     * @param theRowSpacing
     * @param theColumnSpacing
     */
    public PixelSpacing(double theRowSpacing, double theColumnSpacing) {
        // column spacing goes on X, row spacing on Y; -0.0 becomes 0.0
        super(theColumnSpacing == 0 ? 0 : theColumnSpacing, theRowSpacing == 0 ? 0 : theRowSpacing);
        // An invalid spacing is only logged and the object is still created. The other
        // constructors skip even this check.
        if (!isValid()) {
            itsLogger.warn("Pixel Spacing: Invalid pixel data for the image");
        }
    }

    /**
     * Create a spacing from a 2 entry array containing the row spacing followed by the column spacing - this is consistent with DICOM ordering.
     * 
     * @param theRowColumnSpacing first entry contains the row spacing and the second the column spacing.
     */
    public PixelSpacing(double theRowColumnSpacing[]) {
        // The array is in DICOM order, row then column, and is swapped into x as column and y as
        // row. For example, {0.5, 0.7} gives x 0.7 and y 0.5.
        super(theRowColumnSpacing[1] == 0 ? 0 : theRowColumnSpacing[1], theRowColumnSpacing[0] == 0 ? 0 : theRowColumnSpacing[0]);
    }

    /**
     * Create a spacing from a Tuple2d object where the Y values represents the row spacing and the X value the column spacing.
     * 
     * @param theRowColumnSpacing Y contains the row spacing and X the column spacing.
     */
    public PixelSpacing(Tuple2d theRowColumnSpacing) {
        // Tuple2D::Y is the row, Tuple2D::X is the column spacing.
        super(theRowColumnSpacing.x == 0 ? 0 : theRowColumnSpacing.x, theRowColumnSpacing.y == 0 ? 0 : theRowColumnSpacing.y);
    }

    /**
     * @return spacing in mm between each ROW (on the Y axis)
     */
    public double getRowSpacing() {
        return y;
    }

    /**
     * @return spacing in mm between each COLUMN (on the X axis)
     */
    public double getColumnSpacing() {
        return x;
    }

    /**
     * @return false if the row or column spacing is not greater than 0
     */
    public boolean isValid() {
        return (x > 0) && (y > 0);
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.vecmath.Tuple2d#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
        if (false == (obj instanceof double[])) {
            // Only a Tuple2d with equal x and y, or a double[] in DICOM order {row, column} with
            // equal values, compares equal.
            return super.equals(obj);
        }
        double[] otherSpacing = (double[]) obj;
        if (otherSpacing.length < 2) {
            return false;
        }
        if (getRowSpacing() != otherSpacing[0]) {
            return false;
        }
        if (getColumnSpacing() != otherSpacing[1]) {
            return false;
        }

        return true;
    }

    /**
     * @return the aspect ratio normalized such that a value of 1.0 is square, less than 1.0 means the vertical is oversampled, larger than 1.0 means the horizontal is oversampled..
     */
    public double getNormalizedAspectRatio() {
        // Column spacing over row spacing. For example, column 0.5 and row 0.25 give 2.0. A zero
        // row spacing gives Infinity or NaN, not an exception.
        return (x / y);
    }

    /**
     * parse DICOM standard text string of form <Row Spacing>\<Column Spacing>
     * 
     * @param theDICOMString
     * @throws ParseException
     */
    public static PixelSpacing parseObject(String theDICOMString) throws ParseException {

        if (null == theDICOMString) {
            throw new ParseException("theDICOMString is null", 0);
        }

        // Indices for the number formulation physical pixel spacing
        int anIndex = 0; // relative position in the character string
        try {

            // Parse based on expected character separator between two numbers (backslash)
            StringTokenizer aNumberList = new StringTokenizer(theDICOMString, "\\");

            // Collects the physical spacing measurements and arrange them in an array.
            double[] aNumberSet = new double[2];

            // Read every numeric component and assign to one of the two values in the pixel spacing.
            while (aNumberList.hasMoreElements()) {

                // A third token fails before its text is parsed.
                if (anIndex >= 2) {
                    throw new ParseException("Too many numbers in Pixel Spacing: " + theDICOMString, anIndex);
                }

                String aNumber = aNumberList.nextToken();
                // A DS value may end in a bare exponent marker ("e", "e+" or "e-") without digits; strip it before parsing.
                double aDouble = 0.0;
                if (aNumber != null) {
                    // Lower-casing lets an upper-case "E" be trimmed too. For example, "1.5E"
                    // becomes "1.5" and "2e-" becomes "2".
                    aNumber = aNumber.toLowerCase();
                    int aLength = aNumber.length();
                    if (aNumber.endsWith("e")) {
                        aNumber = aNumber.substring(0, aLength - 1);
                    } else if (aNumber.endsWith("e+") || aNumber.endsWith("e-")) {
                        aNumber = aNumber.substring(0, aLength - 2);
                    }
                }
                // treat a null value as 0 for now, Display and measurement will manage the error condition.
                aDouble = (aNumber == null ? 0 : Double.parseDouble(aNumber));
                // set the parsed value into the aNumberSet.
                aNumberSet[anIndex++] = (aDouble == 0 ? 0 : aDouble);
            }
            // Empty tokens are skipped, so "0.5\" gives one value and fails here.
            if (anIndex != 2) {
                throw new ParseException("Not enough numbers in Pixel Spacing: " + theDICOMString, anIndex);
            }
            PixelSpacing aReturn = new PixelSpacing(aNumberSet);
            return aReturn;
        } catch (ParseException anException) {
            // Rethrown unchanged so that the checks above are not rewrapped by the generic handler
            // below.
            throw anException;
        } catch (Exception anException) {
            // A NumberFormatException from Double.parseDouble is wrapped as the cause, with the
            // failing component index as the error offset.
            throw (ParseException) new ParseException("Error encountered while parsing component " + anIndex + " of: " + theDICOMString, anIndex).initCause(anException);
        }
    }

    /**
     * @return Row Spacing\Column Spacing converting -0.0 to 0.0
     */
    public String toString() {
        // Row (y) comes first, in DICOM order. For example, row 0.5 and column 0.7 give "0.5\0.7".
        return String.valueOf(y == 0 ? 0 : y) + "\\" + (x == 0 ? 0 : x);
    }
}
