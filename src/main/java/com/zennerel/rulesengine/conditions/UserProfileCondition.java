/*
 * Compares one field of the user's profile, named by any tag string, with the condition's value as
 * a string. The target looks the field up, and a missing field leaves nothing to compare.
 */
package com.zennerel.rulesengine.conditions;

import com.zennerel.rulesengine.valuetypes.StringValue;
import com.zennerel.rulesengine.valuetypes.TargetValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Compares a field of the user's profile, such as "Location".
 */
public class UserProfileCondition extends ValueCondition {

    private final String itsUserProfileTag;

    public UserProfileCondition(final String theUserProfileTag, final String theValueToCompare,
            final ComparisonOp theComparisonOp) {
        super(theValueToCompare, theComparisonOp);
        itsUserProfileTag = theUserProfileTag;
    }

    public String getUserProfileTag() {
        return itsUserProfileTag;
    }

    @Override
    protected List<TargetValue> getTargetValues(final ConditionTarget theTarget) {
        List<TargetValue> aResult = new ArrayList<TargetValue>();
        String aValue = theTarget.getUserProfileInfo(itsUserProfileTag);
        // A null field gives an empty list, so under ComparisonOp.matches EMPTY and NOT_EQUALS
        // hold and every other comparison fails.
        if (aValue != null) {
            aResult.add(new StringValue(aValue));
        }
        return aResult;
    }

    @Override
    public String toString() {
        return describe("User " + itsUserProfileTag);
    }
}
