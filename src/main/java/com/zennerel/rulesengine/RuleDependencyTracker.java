/*
 * Walks a rule's condition tree in the constructor, then the trees of the rules it refers to,
 * depth first, keeping the chain of rules being walked on a call stack. Each rule reference it
 * meets is added to an ordered set of dependencies and is followed the first time it is seen.
 * Meeting a rule that is already on the stack records the first cycle found. The results are read
 * afterwards through the accessors.
 */
package com.zennerel.rulesengine;

import com.zennerel.rulesengine.conditions.Condition;
import com.zennerel.rulesengine.conditions.ConditionSet;
import com.zennerel.rulesengine.conditions.RuleCondition;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Follows the rules that a rule refers to, through its RuleConditions, looking them up in a
 * RuleContext. It collects every rule referred to and finds circular references.
 */
public class RuleDependencyTracker {

    private final RuleContext itsContext;

    private final Set<RuleInfo> itsDependencies = new LinkedHashSet<RuleInfo>();

    private final List<RuleInfo> itsCallStack = new ArrayList<RuleInfo>();

    /**
     * Null until a cycle is found. It then holds the stack at that moment plus the rule that
     * closes the loop.
     */
    private List<RuleInfo> itsCircularCallStack;

    public RuleDependencyTracker(final Rule theRule, final RuleContext theContext) {
        itsContext = theContext;
        visit(new RuleInfo(theRule.getName(), theRule.getType()), theRule.getCondition());
    }

    private void visit(final RuleInfo theRuleInfo, final Condition theCondition) {
        // A rule already on the stack closes a cycle. Only the first cycle is kept, and the walk
        // stops here so the loop isn't followed forever.
        if (itsCallStack.contains(theRuleInfo)) {
            if (itsCircularCallStack == null) {
                itsCircularCallStack = new ArrayList<RuleInfo>(itsCallStack);
                itsCircularCallStack.add(theRuleInfo);
            }
            return;
        }
        // A rule the context can't find, or one without a condition, has nothing to follow.
        if (theCondition == null) {
            return;
        }
        itsCallStack.add(theRuleInfo);
        for (Condition aCondition : getAllConditions(theCondition)) {
            if (aCondition instanceof RuleCondition) {
                RuleCondition aRuleCondition = (RuleCondition) aCondition;
                RuleInfo aReferenced = new RuleInfo(aRuleCondition.getRuleName(), aRuleCondition.getRuleType());
                boolean isNew = itsDependencies.add(aReferenced);
                // A rule seen before is walked again only while it is still on the stack, so that
                // the visit can record the cycle. For A referring to B and B back to A, the stack
                // grows to A, B, and then meeting A records A, B, A.
                if (isNew || itsCallStack.contains(aReferenced)) {
                    Rule aRule = itsContext.getRule(aReferenced.getName(), aReferenced.getType());
                    visit(aReferenced, (aRule == null) ? null : aRule.getCondition());
                }
            }
        }
        // Pops this rule so that later sibling references to it are not mistaken for a cycle.
        itsCallStack.remove(itsCallStack.size() - 1);
    }

    /** @return every condition in the tree, including those inside condition sets. */
    private static List<Condition> getAllConditions(final Condition theCondition) {
        List<Condition> aResult = new ArrayList<Condition>();
        for (Condition aCondition : theCondition.getAllSubConditions()) {
            aResult.add(aCondition);
            // Also descends into a condition set's internal condition, so references nested there
            // are found.
            if (aCondition instanceof ConditionSet && ((ConditionSet) aCondition).getInternalCondition() != null) {
                aResult.addAll(getAllConditions(((ConditionSet) aCondition).getInternalCondition()));
            }
        }
        return aResult;
    }

    public boolean foundCircularReference() {
        return itsCircularCallStack != null;
    }

    /**
     * @return the rules referred to, directly or indirectly, in the order first met.
     */
    public List<RuleInfo> getDependencies() {
        // Returns a copy, so callers can't change the tracked set.
        return new ArrayList<RuleInfo>(itsDependencies);
    }

    /**
     * @return the chain of rules that forms the circular reference, one per line; empty when none.
     */
    public String prettyPrintCallStack() {
        StringBuilder aBuilder = new StringBuilder();
        if (itsCircularCallStack != null) {
            for (int i = 0; i < itsCircularCallStack.size(); i++) {
                RuleInfo aRuleInfo = itsCircularCallStack.get(i);
                if (i > 0) {
                    aBuilder.append("  calls ");
                }
                // For a BASIC cycle A, B, A this gives three lines, and every line after the first
                // starts with two spaces and "calls".
                aBuilder.append(aRuleInfo.getType()).append(" Rule \"").append(aRuleInfo.getName()).append("\"\n");
            }
        }
        return aBuilder.toString();
    }
}
