/*
 * Checks that icons copied between presentation states or cloned are independent copies of the
 * same kind.
 */
package com.torvodor.renderer.presentation;

import static org.junit.Assert.assertEquals;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

import org.junit.Test;

/** Icons of a presentation state copied to another image (key images, a delinked series), then moved. */
public class IconAnnotationTest {

    /**
     * One small image shared by the icons of both tests; only its presence matters.
     */
    private static final BufferedImage IMAGE = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);

    @Test
    public void movingTheCopiedIconLeavesTheOriginalInPlace() {
        IconAnnotation anIcon = new IconAnnotation(new ImageIcon(IMAGE), new Point(5, 6));
        GrayscalePresentationState aState = new GrayscalePresentationState();
        aState.addIcon(anIcon);
        GrayscalePresentationState aCopy = new GrayscalePresentationState();
        // The copy must hold its own icon object, so moving the copy's icon by (3, 4) to (8, 10)
        // leaves the original at (5, 6).
        aState.copyTo(aCopy, true);

        ((IconAnnotation) aCopy.getAnnotations(false)[0]).move(3, 4);

        assertEquals(new Point(5, 6), anIcon.getCoordinate());
    }

    @Test
    public void clonedIconsKeepTheirKind() {
        IWOverlayIcon anOverlayIcon = new IWOverlayIcon(IWOverlayIcon.WARNING_ICON, IMAGE, new Point(5, 6));
        assertEquals(anOverlayIcon, anOverlayIcon.clone());

        // The cursor's clone must still be a ThreeDCursorIcon, or the cast fails, and must keep
        // its location.
        ThreeDCursorIcon aCursor = new ThreeDCursorIcon(new Point(7, 8), new Dimension(64, 64));
        assertEquals(new Point(7, 8), ((ThreeDCursorIcon) aCursor.clone()).getCurrentLocation());
    }
}
