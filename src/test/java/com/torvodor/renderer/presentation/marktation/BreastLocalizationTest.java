package com.torvodor.renderer.presentation.marktation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A mammography localization point whose results the native side reports. */
public class BreastLocalizationTest {

    /**
     * The first report of the native side (an unlinked point in the upper outer quadrant, middle
     * third depth, 3.2 cm from the nipple) is complete, and has its text, when the listeners hear
     * of it.
     */
    @Test
    public void listenersSeeTheFirstReportComplete() {
        final BreastLocalization aLocalization = new BreastLocalization(BreastLocalization.ViewType.CC,
                BreastLocalization.Laterality.RIGHT, 100, 200);
        final Object[] aSeen = new Object[2];
        aLocalization.addListener(new BreastLocalizationChangeListener() {
            public void ContentChanged(BreastLocalization theSource) {
                aSeen[0] = theSource.isComplete();
                aSeen[1] = theSource.toString();
            }
        });

        aLocalization.setAttributesFromNative(1, 6, 2, 4.5f, 3.2f, -1, 10);

        assertEquals(Boolean.TRUE, aSeen[0]);
        assertTrue((String) aSeen[1], ((String) aSeen[1]).contains("upper outer quadrant"));
    }
}
