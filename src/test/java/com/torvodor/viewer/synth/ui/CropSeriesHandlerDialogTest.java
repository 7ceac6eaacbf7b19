package com.torvodor.viewer.synth.ui;

import static org.junit.Assert.assertEquals;

import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.viewer.model.ImageSet;

import org.junit.Test;
import org.xml.sax.helpers.AttributesImpl;

/** The crop range that OK hands to the 3D window, as indices of the whole series. */
public class CropSeriesHandlerDialogTest
{
    @Test
    public void okWithImages50To100KeepsTheSeriesEnd()
    {
        Study aStudy = new Study();
        Series aSeries = new Series(aStudy);
        aStudy.addSeries(aSeries);
        // OK copies images 50 to 100 (indices 49 to 99) into the cropped set and passes low + 1 and high
        ImageSet aCroppedSet = new ImageSet(aStudy);
        for (int anIndex = 0; anIndex < 51; anIndex++)
        {
            Image anImage = new Image(Image.SOP_CLASS_UID_CT, new AttributesImpl());
            aSeries.addDICOMInstance(anImage);
            aCroppedSet.add(anImage);
        }

        CropSeriesHandlerDialog.CropResult aResult = new CropSeriesHandlerDialog.CropResult(aCroppedSet, 50, 100);

        assertEquals(49, aResult.getStartIndex());
        assertEquals(99, aResult.getEndIndex());
    }
}
