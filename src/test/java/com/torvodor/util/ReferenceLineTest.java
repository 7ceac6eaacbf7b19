/*
 * Builds an axial plane and a sagittal plane that share the origin, and checks the line where the
 * sagittal plane cuts the axial one, in the case where the sagittal image's top edge lies on the
 * axial plane.
 */
package com.torvodor.util;

import static org.junit.Assert.assertArrayEquals;

import javax.vecmath.Point2d;

import org.junit.Test;
import org.xml.sax.helpers.AttributesImpl;

import com.torvodor.study.model.Image;

/** The reference line that a sagittal image draws on an axial one. */
public class ReferenceLineTest
{
    /**
     * Each plane is 10 by 10 pixels with spacing 1 and is read from frame 0; the position string
     * also serves as the instance UID.
     */
    private static ImageOrientationPositionSpacingAndSize plane(String thePosition, String theOrientation)
    {
        AttributesImpl anAttributes = new AttributesImpl();
        String[][] aValues = { { "SOPInstanceUID", thePosition }, { "ImagePositionPt", thePosition },
                { "ImageOrientPt", theOrientation }, { "PixelSpacing", "1\\1" }, { "NRows", "10" }, { "NColumns", "10" } };
        for (String[] aValue : aValues)
        {
            anAttributes.addAttribute("", aValue[0], aValue[0], "CDATA", aValue[1]);
        }
        return new Image("1.2.840.10008.5.1.4.1.1.4", anAttributes).getImagePlanePositionAndBounds(0);
    }

    @Test
    public void aSagittalWhoseTopEdgeLiesOnTheAxialPlaneStillDrawsItsLine()
    {
        ImageOrientationPositionSpacingAndSize anAxial = plane("0\\0\\0", "1\\0\\0\\0\\1\\0");
        ImageOrientationPositionSpacingAndSize aSagittal = plane("0\\0\\0", "0\\1\\0\\0\\0\\-1");

        Point2d[] aLine = anAxial.intersectionLine(aSagittal);

        // The sagittal rows run along y and its columns run along negative z, so its top edge at z
        // = 0 lies in the axial plane. The expected line keeps x at 0 while y goes from 0 to 10,
        // which is 10 pixels times spacing 1.
        assertArrayEquals(new Point2d[] { new Point2d(0, 0), new Point2d(0, 10) }, aLine);
    }
}
