package com.torvodor.renderer.presentation;

import static org.junit.Assert.assertEquals;

import com.torvodor.viewer.util.BTOUtilities;

import java.util.Vector;

import org.junit.Test;

/** The slice position indicator of a breast tomosynthesis view, saved in a presentation state and read back. */
public class BTOSlicePositionIndicatorObjectTest {

    @Test
    public void indicatorReadsBackWithItsViewType() {
        for (BTOUtilities.IndicatorViewType aViewType : new BTOUtilities.IndicatorViewType[] {
                BTOUtilities.IndicatorViewType.CC, BTOUtilities.IndicatorViewType.ML }) {
            GraphicAnnotationObject anObject = BTOSlicePositionIndicatorObject.getGraphicAnnotationObject(
                new BTOSlicePositionIndicator(aViewType), new Vector<ReferencedImage>(), null);

            assertEquals(aViewType, BTOSlicePositionIndicatorObject.getSlicePositionIndicator(anObject).getViewType());
        }
    }
}
