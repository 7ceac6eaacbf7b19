/*
 * Compares a DICOM attribute of the target with the condition's value. The target reads the
 * attribute's values, possibly several or from sequence items, by the stored DicomTag.
 */
package com.zennerel.rulesengine.conditions;

import com.zennerel.rulesengine.valuetypes.TargetValue;

import java.util.List;

/**
 * Compares the values of a DICOM attribute of the target.
 */
public class DicomTagCondition extends ValueCondition {

    private final DicomTag itsDicomTag;

    public DicomTagCondition(final DicomTag theDicomTag, final String theValueToCompare, final ComparisonOp theComparisonOp) {
        super(theValueToCompare, theComparisonOp);
        itsDicomTag = theDicomTag;
    }

    public DicomTag getDicomTag() {
        return itsDicomTag;
    }

    @Override
    protected List<TargetValue> getTargetValues(final ConditionTarget theTarget) {
        return theTarget.getDicomAttrValues(itsDicomTag);
    }

    @Override
    public String toString() {
        // Shows the tag with its group, element, keyword, index and sub tag, as DicomTag.toString
        // builds them.
        return describe("DICOM " + itsDicomTag);
    }
}
