/*
 * Compares one field (status, parameter or notes) of the status the target reports for a dimension
 * number with the condition's value. The dimension name and value description are used only by
 * toString. They show the condition in readable form in place of the dimension number and raw
 * value.
 */
package com.zennerel.rulesengine.conditions;

import com.zennerel.rulesengine.valuetypes.StringValue;
import com.zennerel.rulesengine.valuetypes.TargetValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Compares the status, parameter or notes of one status dimension of the target.
 */
public class StatusCondition extends ValueCondition {

    /**
     * The part of the status that is compared.
     */
    public enum StatusField {
        STATUS, PARAMETER, NOTES
    }

    private final int itsDimensionId;

    private final String itsDimensionName;

    private final StatusField itsField;

    private final String itsValueDescription;

    public StatusCondition(final int theDimensionId, final String theDimensionName, final StatusField theField,
            final String theValueToCompare, final String theValueDescription, final ComparisonOp theComparisonOp) {
        super(theValueToCompare, theComparisonOp);
        itsDimensionId = theDimensionId;
        itsDimensionName = theDimensionName;
        itsField = theField;
        itsValueDescription = theValueDescription;
    }

    public int getDimensionId() {
        return itsDimensionId;
    }

    public StatusField getField() {
        return itsField;
    }

    @Override
    protected List<TargetValue> getTargetValues(final ConditionTarget theTarget) {
        List<TargetValue> aResult = new ArrayList<TargetValue>();
        StatusInfo anInfo = theTarget.getStatusInfo(itsDimensionId);
        if (anInfo != null) {
            // Any field other than STATUS and PARAMETER reads the notes. A null info or a null
            // field value leaves the list empty.
            String aValue = (itsField == StatusField.STATUS) ? anInfo.getStatus()
                    : (itsField == StatusField.PARAMETER) ? anInfo.getParameter() : anInfo.getNotes();
            if (aValue != null) {
                aResult.add(new StringValue(aValue));
            }
        }
        return aResult;
    }

    @Override
    public String toString() {
        // A null or empty description falls back to the raw compared value.
        String aValue = (itsValueDescription == null || itsValueDescription.length() == 0) ? getValueToCompare()
                : itsValueDescription;
        String aSubject = "Status " + itsDimensionName + " " + itsField;
        // EMPTY and NOT_EMPTY compare with no value, so the text ends at the operator, for example
        // "Status Reading NOTES empty".
        if (getComparisonOp() == ComparisonOp.EMPTY || getComparisonOp() == ComparisonOp.NOT_EMPTY) {
            return aSubject + " " + getComparisonOp();
        }
        return aSubject + " " + getComparisonOp() + " " + aValue;
    }
}
