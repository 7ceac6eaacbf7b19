package com.torvodor.renderer.presentation;

import static org.junit.Assert.assertEquals;

import com.torvodor.viewer.command.image.MagnificationMode;

import org.junit.After;
import org.junit.Test;

/** The magnify glass zoom, which the next glass opens with and the linked glasses step from. */
public class MagnifyGlassTest {

    @After
    public void restoreSharedZoom() {
        MagnificationMode.getInstance().setZoomFactor(MagnificationMode.DEFAULT_ZOOM_FACTOR);
    }

    /** Zooming the glass past its largest factor leaves the shared zoom at the factor the glass shows. */
    @Test
    public void zoomPastTheLargestFactorIsSharedAsShown() {
        MagnifyGlass aGlass = new MagnifyGlass(9.8, 100);
        aGlass.updateZoomFactor(1.0);

        assertEquals(10.0, aGlass.getZoomFactor(), 0.0);
        assertEquals(aGlass.getZoomFactor(), MagnificationMode.getInstance().getZoomFactor(), 0.0);
    }
}
