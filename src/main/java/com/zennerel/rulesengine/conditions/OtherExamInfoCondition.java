/*
 * Compares one piece of exam information that isn't read from DICOM, chosen by an OtherExamInfoTag
 * such as Facility, with the condition's value as a string. The target supplies at most one value,
 * so the list handed on for comparison has zero or one entry.
 */
package com.zennerel.rulesengine.conditions;

import com.zennerel.rulesengine.conditions.ConditionTarget.OtherExamInfoTag;
import com.zennerel.rulesengine.valuetypes.StringValue;
import com.zennerel.rulesengine.valuetypes.TargetValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Compares exam information that isn't DICOM (facility, specialty, storing AE title).
 */
public class OtherExamInfoCondition extends ValueCondition {

    private final OtherExamInfoTag itsOtherExamInfoTag;

    public OtherExamInfoCondition(final OtherExamInfoTag theTag, final String theValueToCompare,
            final ComparisonOp theComparisonOp) {
        super(theValueToCompare, theComparisonOp);
        itsOtherExamInfoTag = theTag;
    }

    public OtherExamInfoTag getOtherExamInfoTag() {
        return itsOtherExamInfoTag;
    }

    @Override
    protected List<TargetValue> getTargetValues(final ConditionTarget theTarget) {
        List<TargetValue> aResult = new ArrayList<TargetValue>();
        String aValue = theTarget.getOtherExamInfo(itsOtherExamInfoTag);
        // A missing value gives no entry at all rather than a value holding null, so EMPTY holds.
        if (aValue != null) {
            aResult.add(new StringValue(aValue));
        }
        return aResult;
    }

    @Override
    public String toString() {
        return describe(String.valueOf(itsOtherExamInfoTag));
    }
}
