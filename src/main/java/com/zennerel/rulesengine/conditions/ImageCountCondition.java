/*
 * Compares the target's image count, which arrives as a string, with the condition's value,
 * reading the count as an integer value.
 */
package com.zennerel.rulesengine.conditions;

import com.zennerel.rulesengine.valuetypes.IntegerValue;
import com.zennerel.rulesengine.valuetypes.TargetValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Compares the number of images of the target.
 */
public class ImageCountCondition extends ValueCondition {

    public ImageCountCondition(final String theImageCount, final ComparisonOp theComparisonOp) {
        super(theImageCount, theComparisonOp);
    }

    public String getImageCount() {
        // The compared value is the image count itself; no separate field holds it.
        return getValueToCompare();
    }

    @Override
    protected List<TargetValue> getTargetValues(final ConditionTarget theTarget) {
        List<TargetValue> aResult = new ArrayList<TargetValue>();
        String aCount = theTarget.getImageCount();
        // A null count gives an empty list, which under ComparisonOp.matches satisfies only EMPTY
        // and NOT_EQUALS.
        if (aCount != null) {
            aResult.add(new IntegerValue(aCount));
        }
        return aResult;
    }

    @Override
    public String toString() {
        return describe("Image Count");
    }
}
