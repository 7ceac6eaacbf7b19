package com.torvodor.renderer.presentation;

import static org.junit.Assert.assertArrayEquals;

import java.awt.Point;

import org.junit.Test;

/** The annotations of an image that holds cut lines, as the image window walks them (marker mode, key images). */
public class SharedAnnotationSetTest {

    @Test
    public void annotationsOfAnImageWithCutLinesHoldTheCutLines() {
        GrayscalePresentationState aState = new GrayscalePresentationState();
        LineAnnotation aLine = new LineAnnotation(new Point(1, 2), new Point(30, 40), "");
        CutLines aCutLines = new CutLines("1.2.3.1.1");
        aState.getSharedAnnotationSet().addLine(aLine, true);
        aState.getSharedAnnotationSet().addCutLines(aCutLines, true);

        assertArrayEquals(new Annotation[] {aLine, aCutLines}, aState.getAnnotations(false));
    }
}
