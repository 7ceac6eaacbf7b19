package com.torvodor.presentation.SpineLabeling;

import static org.junit.Assert.assertEquals;

import com.torvodor.client.utilities.Point3D;

import org.junit.Test;

/**
 * A manual spine label set moved one vertebra up past its top (the top label is put aside) and
 * back down (it comes back): the labels end where they started.
 */
public class SpineLabelSetTest {

    private static ManualSpineLabelSet labelSet(int theDirection, int... theVertebraIndexes) {
        ManualSpineLabelSet aSet = new ManualSpineLabelSet(null);
        for (int anIndex : theVertebraIndexes) {
            aSet.itsAnnotations.add(new DiskSpineLabelAnnotation(anIndex, null, new Point3D()));
        }
        aSet.itsDirection = theDirection;
        return aSet;
    }

    @Test
    public void labelsMovedUpAndBackKeepTheirRange() {
        // L3, L4, L5 labelled upwards, the next label chosen below them (L2)
        ManualSpineLabelSet anAscending = labelSet(SpineLabelSet.ASCENDING, 21, 22, 23);
        anAscending.setNextVertebraIndex(20);
        anAscending.increment();
        anAscending.decrement();
        assertEquals(21, anAscending.getFirstVertebraIndex());
        assertEquals(23, anAscending.getLastVertebraIndex());
        // L5, L4, L3 labelled downwards
        ManualSpineLabelSet aDescending = labelSet(SpineLabelSet.DESCENDING, 23, 22, 21);
        aDescending.setVertebraIndex(21);
        aDescending.increment();
        aDescending.decrement();
        assertEquals(23, aDescending.getFirstVertebraIndex());
        assertEquals(21, aDescending.getLastVertebraIndex());
    }
}
