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
        ManualSpineLabelSet anAscending = labelSet(SpineLabelSet.ASCENDING, SpineLabel.L3, SpineLabel.L4, SpineLabel.L5);
        anAscending.setNextVertebraIndex(SpineLabel.L2);
        anAscending.increment();
        anAscending.decrement();
        assertEquals(SpineLabel.L3, anAscending.getFirstVertebraIndex());
        assertEquals(SpineLabel.L5, anAscending.getLastVertebraIndex());
        // L5, L4, L3 labelled downwards
        ManualSpineLabelSet aDescending = labelSet(SpineLabelSet.DESCENDING, SpineLabel.L5, SpineLabel.L4, SpineLabel.L3);
        aDescending.setVertebraIndex(SpineLabel.L3);
        aDescending.increment();
        aDescending.decrement();
        assertEquals(SpineLabel.L5, aDescending.getFirstVertebraIndex());
        assertEquals(SpineLabel.L3, aDescending.getLastVertebraIndex());
    }
}
