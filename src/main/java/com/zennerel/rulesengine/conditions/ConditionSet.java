package com.zennerel.rulesengine.conditions;

import java.util.List;

/**
 * A named condition kept as one item: it holds when its internal condition holds.
 */
public class ConditionSet extends CompositeCondition {

    private final String itsName;

    public ConditionSet(final String theName, final Condition theInternalCondition) {
        super(CompositionOp.AND);
        itsName = theName;
        if (theInternalCondition != null) {
            appendSubCondition(theInternalCondition);
        }
    }

    public String getName() {
        return itsName;
    }

    /**
     * @return the condition the set was made with; several sub conditions come back joined by AND.
     */
    public Condition getInternalCondition() {
        if (getNumberOfImmediateSubConditions() == 0) {
            return null;
        }
        if (getNumberOfImmediateSubConditions() == 1) {
            return getSubConditionAt(0);
        }
        CompositeCondition aResult = new CompositeCondition(CompositionOp.AND);
        for (int i = 0; i < getNumberOfImmediateSubConditions(); i++) {
            aResult.appendSubCondition(getSubConditionAt(i).deepCopy());
        }
        return aResult;
    }

    /** The set is shown and edited as one item, so its content isn't listed. */
    @Override
    public List<Condition> getAllSubConditions() {
        List<Condition> aResult = new java.util.ArrayList<Condition>();
        aResult.add(this);
        return aResult;
    }

    @Override
    public ConditionSet deepCopy() {
        return (ConditionSet) super.deepCopy();
    }

    @Override
    public String toString() {
        return itsName;
    }
}
