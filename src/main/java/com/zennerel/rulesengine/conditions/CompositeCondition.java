/*
 * Evaluates a list of sub conditions joined by AND or OR, stopping at the first sub condition that
 * decides the result. It keeps each sub condition's parent pointing back at it: insertion sets the
 * parent and removal clears it. After a tree is read from XML, restoreParents walks it depth first
 * to set the parents again. getAllSubConditions flattens the tree with this composite first, then
 * each sub tree in list order.
 */
package com.zennerel.rulesengine.conditions;

import com.zennerel.rulesengine.RuleContext;
import com.zennerel.rulesengine.RuleDepthTracker;

import java.util.ArrayList;
import java.util.List;

/**
 * Conditions joined by AND or OR.
 */
public class CompositeCondition extends Condition {

    public enum CompositionOp {
        AND, OR
    }

    private CompositionOp itsCompositionOp;

    private final List<Condition> itsSubConditions = new ArrayList<Condition>();

    public CompositeCondition(final CompositionOp theCompositionOp) {
        itsCompositionOp = theCompositionOp;
    }

    public CompositionOp getCompositionOp() {
        return itsCompositionOp;
    }

    public void setCompositionOp(final CompositionOp theCompositionOp) {
        itsCompositionOp = theCompositionOp;
    }

    /**
     * AND holds when every sub condition holds (and there is at least one), OR when one does.
     */
    @Override
    public int evaluate(final ConditionTarget theTarget, final RuleContext theContext, final RuleDepthTracker theTracker) {
        // An empty composite gives 0 for AND as well as for OR, so it never holds.
        if (itsSubConditions.isEmpty()) {
            return 0;
        }
        for (Condition aCondition : itsSubConditions) {
            // Any positive score counts as a match. The composite returns only 1 or 0, not the sub
            // condition's score.
            boolean isMatched = aCondition.evaluate(theTarget, theContext, theTracker) > 0;
            if (itsCompositionOp == CompositionOp.OR && isMatched) {
                return 1;
            }
            if (itsCompositionOp == CompositionOp.AND && !isMatched) {
                return 0;
            }
        }
        // Reached only when no sub condition decided the result: for AND every one matched, for OR
        // none did.
        return (itsCompositionOp == CompositionOp.AND) ? 1 : 0;
    }

    @Override
    public CompositeCondition deepCopy() {
        // The XML copy made in Condition has the same class, so the cast holds, and the copy has
        // no parent.
        return (CompositeCondition) super.deepCopy();
    }

    @Override
    public List<Condition> getAllSubConditions() {
        List<Condition> aResult = super.getAllSubConditions();
        for (Condition aCondition : itsSubConditions) {
            aResult.addAll(aCondition.getAllSubConditions());
        }
        return aResult;
    }

    public int getNumberOfImmediateSubConditions() {
        return itsSubConditions.size();
    }

    public Condition getSubConditionAt(final int theIndex) {
        return itsSubConditions.get(theIndex);
    }

    public int indexOf(final Condition theCondition) {
        for (int i = 0; i < itsSubConditions.size(); i++) {
            // Compares by identity, so an equal but separate condition isn't found.
            if (itsSubConditions.get(i) == theCondition) {
                return i;
            }
        }
        return -1;
    }

    public void appendSubCondition(final Condition theCondition) {
        insertSubCondition(theCondition, itsSubConditions.size());
    }

    public void insertSubCondition(final Condition theCondition, final int theIndex) {
        // theIndex must be from 0 to the current size, else the list throws before the parent is
        // set.
        itsSubConditions.add(theIndex, theCondition);
        theCondition.setParent(this);
    }

    /**
     * @return the position the condition had, or -1 when it isn't a sub condition of this one.
     */
    public int removeSubCondition(final Condition theCondition) {
        int anIndex = indexOf(theCondition);
        if (anIndex >= 0) {
            itsSubConditions.remove(anIndex);
            theCondition.setParent(null);
        }
        return anIndex;
    }

    @Override
    void restoreParents() {
        for (Condition aCondition : itsSubConditions) {
            aCondition.setParent(this);
            aCondition.restoreParents();
        }
    }

    @Override
    public String toString() {
        return itsCompositionOp.toString();
    }
}
