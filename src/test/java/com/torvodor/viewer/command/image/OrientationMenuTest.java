/*
 * Places one image in an MG series and starts its presentation state rotated by 90 degrees and not
 * flipped. The wall-to-wall flip is then picked twice from the orientation menu, and the image
 * must still be flipped afterwards with the same rotation the first pick produced.
 */
package com.torvodor.viewer.command.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvodor.renderer.presentation.GrayscalePresentationState;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;

import org.junit.Test;
import org.xml.sax.helpers.AttributesImpl;

/** Wall-to-wall flip picked from the orientation menu on a turned mammogram. */
public class OrientationMenuTest
{
    @Test
    public void pickingWallToWallAgainKeepsTheImageFlipped()
    {
        Study aStudy = new Study();
        aStudy.setStudyInstanceUID("1.2");
        Series aSeries = new Series(aStudy);
        aSeries.setSeriesInstanceUID("1.2.1");
        // The MG modality of the series makes this a mammogram, which is the case under test.
        aSeries.setModality("MG");
        aStudy.addSeries(aSeries);
        AttributesImpl anAttributes = new AttributesImpl();
        anAttributes.addAttribute("", "SOPInstanceUID", "SOPInstanceUID", "CDATA", "1.2.1.1");
        Image anImage = new Image("1.2.840.10008.5.1.4.1.1.1.2", anAttributes);
        aSeries.addDICOMInstance(anImage);
        PresentationState aState = new GrayscalePresentationState();
        // This is the turned starting state: rotation 90 with no flip.
        aState.setRotateAndFlip((short) 90, false);

        OrientationMenu.doOrientation(OrientationMenu.FLIP_WALL_TO_WALL, aState, anImage, 0);
        // The rotation is recorded after the first pick, so the second pick must neither undo the
        // flip nor change the turn.
        short aRotation = aState.getOrientation().getRotation();
        OrientationMenu.doOrientation(OrientationMenu.FLIP_WALL_TO_WALL, aState, anImage, 0);

        assertTrue(aState.getOrientation().isFlip());
        assertEquals(aRotation, aState.getOrientation().getRotation());
    }
}
