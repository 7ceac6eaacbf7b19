/*
 * Builds a CT series in memory and runs five tests on it: splitting it into volumes, finding the
 * frame at a matching position, sorting by image number, sorting part of a series and an XML round
 * trip. Each image is made from SAX attributes with a z position, an axial orientation and 10 by
 * 10 pixels. The series holds two sweeps of ten slices at z 0 to 18, 2 mm apart, and three slices
 * at z 100, 120 and 140. Image numbers fall from 100 to 91 in the first sweep and from 90 to 81 in
 * the second, then run 200 to 202.
 */
package com.torvodor.viewer.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.torvodor.presentation.xml.XMLPrintStream;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.util.DefaultComparators;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.xml.sax.helpers.AttributesImpl;

/** Stacks of a CT series split for 3D, linked by position, sorted and saved with a key image. */
public class ImageSetTest
{
    private static Image addImage(Series theSeries, String theSOPInstanceUID, double theZ, String theImageNumber)
    {
        AttributesImpl anAttributes = new AttributesImpl();
        // DICOM multi-valued attributes are backslash-separated, so the position is (0, 0, z) and
        // the orientation puts rows along x and columns along y, giving a z normal.
        String[][] aValues = { { "SOPInstanceUID", theSOPInstanceUID }, { "ImagePositionPt", "0\\0\\" + theZ },
                { "ImageOrientPt", "1\\0\\0\\0\\1\\0" }, { "PixelSpacing", "1\\1" }, { "NRows", "10" }, { "NColumns", "10" },
                { "SliceThickness", "1" } };
        for (String[] aValue : aValues)
        {
            anAttributes.addAttribute("", aValue[0], aValue[0], "CDATA", aValue[1]);
        }
        Image anImage = new Image(Image.SOP_CLASS_UID_CT, anAttributes);
        anImage.setImageNumber(theImageNumber);
        theSeries.addDICOMInstance(anImage);
        return anImage;
    }

    /** Two sweeps of 10 slices, 2 mm apart, then 3 slices too far apart to make a volume. */
    private static ImageSet makeSeries()
    {
        Study aStudy = new Study();
        aStudy.setStudyInstanceUID("1.2");
        Series aSeries = new Series(aStudy);
        aSeries.setSeriesInstanceUID("1.2.1");
        aSeries.setModality("CT");
        aStudy.addSeries(aSeries);
        for (int aSweep = 0; aSweep < 2; aSweep++)
        {
            for (int aSlice = 0; aSlice < 10; aSlice++)
            {
                // Two sweeps of ten slices give 23 images in all once the three far slices are
                // added, numbered as the overview traces.
                addImage(aSeries, "s" + aSweep + "." + aSlice, aSlice * 2.0, Integer.toString(100 - 10 * aSweep - aSlice));
            }
        }
        for (int aSlice = 0; aSlice < 3; aSlice++)
        {
            // The 20 mm spacing, against 2 mm in the sweeps, keeps these three from forming a
            // volume.
            addImage(aSeries, "far" + aSlice, 100 + aSlice * 20.0, Integer.toString(200 + aSlice));
        }
        return new ImageSet(aSeries);
    }

    @Test
    public void ctSeriesSplitsIntoOneVolumePerSweep()
    {
        // The three far slices form no volume, so only the two 10-slice sweeps come back.
        List<ImageSet> aVolumes = ImageSetUtils.splitImageSet(makeSeries(), true);

        assertEquals(2, aVolumes.size());
        for (ImageSet aVolume : aVolumes)
        {
            assertEquals(10, aVolume.getImageFrameCount());
            assertTrue(aVolume.isValidFor3d());
        }
    }

    @Test
    public void linkedStackShowsTheSliceAtTheSamePosition()
    {
        ImageSet aSet = makeSeries();
        // Elements are in insertion order, so index 13 is slice 3 of the second sweep, at z = 6.
        Image aSixMillimetreSlice = aSet.getImageSetElement(13).getImage();

        // Frame 3 of the set is slice 3 of the first sweep, also at z = 6.
        assertEquals(3, aSet.getClosestFrameIndex(aSixMillimetreSlice, 0, 45));
    }

    @Test
    public void sortByImageNumberKeepsTheSetAndOrdersItsFrames()
    {
        ImageSet aSet = makeSeries();
        ArrayList<ReadOnlyImageSet.SortKey> aKeys = new ArrayList<ReadOnlyImageSet.SortKey>();
        // Tag 0x00200013 is DICOM Instance Number, and the expected results show this key sorts
        // ascending.
        aKeys.add(new ReadOnlyImageSet.SortKey(0x00200013, true));

        ImageSet aSorted = (ImageSet) aSet.sort(aKeys, null).get(0).getSortedImages();
        // The sorted order is copied onto the original set, so the set itself is reordered.
        aSet.setImageSetElements(aSorted.getImageSetElements());

        // Ascending order puts the smallest number, 81, first and 202 last at index 22 of the 23
        // images.
        assertEquals("81", aSet.getImageSetElement(0).getImage().getImageNumber());
        assertEquals("202", aSet.getImageSetElement(22).getImage().getImageNumber());
    }

    @Test
    public void sortedPartOfASeriesKeepsOnlyItsImages()
    {
        Series aSeries = makeSeries().getFirstImage().getOwner();
        ImageSet aPart = new ImageSet(aSeries.getOwner());
        // Only the first ten images of the series go into the part.
        aPart.add(aSeries, 0, 10);

        ReadOnlyImageSet aSorted = aPart.sort(DefaultComparators.getSeriesComparator(), DefaultComparators.getImageComparator());

        // Sorting must keep only those ten and must not pull in the other 13 images of the series.
        assertEquals(10, aSorted.getImageFrameCount());
    }

    @Test
    public void writtenSetIsReadBackAgainstItsStudy() throws Exception
    {
        ImageSet aSet = makeSeries();
        ByteArrayOutputStream aBytes = new ByteArrayOutputStream();
        XMLPrintStream aStream = new XMLPrintStream(aBytes);
        // The set is wrapped in an OverlayImageSet element because parse is given that element
        // name.
        aStream.println("<OverlayImageSet>");
        aSet.writeXML(aStream);
        aStream.println("</OverlayImageSet>");
        aStream.flush();

        ImageSet aRead = new ImageSet(aSet.getStudy());
        aRead.parse("OverlayImageSet", new ByteArrayInputStream(aBytes.toByteArray()));

        assertEquals(aSet.getImageFrameCount(), aRead.getImageFrameCount());
        // assertSame requires the parsed element to resolve to the study's own Image object, not
        // to an equal one.
        assertSame(aSet.getImageSetElement(22).getImage(), aRead.getImageSetElement(22).getImage());
    }
}
