/*
 * Checks that removing one of two angles sharing a vertex removes only that one.
 */
package com.torvodor.renderer.presentation;

import static org.junit.Assert.assertSame;

import java.awt.Point;

import org.junit.Test;

/** Angles measured on one image, one of them then deleted. */
public class AngleAnnotationTest {

    @Test
    public void deletingAnAngleKeepsTheOtherAngleAtTheSameVertex() {
        AngleAnnotation aFirst = new AngleAnnotation(new Point(50, 50), new Point(10, 10), new Point(90, 10), "90");
        AngleAnnotation aSecond = new AngleAnnotation(new Point(50, 50), new Point(10, 90), new Point(90, 10), "45");
        PresentationState aState = new GrayscalePresentationState();
        aState.addAngle(aFirst);
        aState.addAngle(aSecond);

        // The angles share vertex (50, 50) and end point (90, 10), differing in one end and label;
        // the first must stay at index 0.
        aState.removeAngle(aSecond);

        assertSame(aFirst, aState.getAngleAnnotations().get(0));
    }
}
