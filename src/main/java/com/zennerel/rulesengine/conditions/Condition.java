package com.zennerel.rulesengine.conditions;

import com.thoughtworks.xstream.XStream;
import com.zennerel.rulesengine.RuleContext;
import com.zennerel.rulesengine.RuleDepthTracker;

import java.util.ArrayList;
import java.util.List;

/**
 * A part of a rule: evaluated against a condition target, stored as XML.
 */
public abstract class Condition {

    private static final XStream itsXStream = createXStream();

    /** The composite that holds this condition; not stored in the XML, set again on reading. */
    private transient CompositeCondition itsParent;

    private static XStream createXStream() {
        XStream aXStream = new XStream();
        aXStream.allowTypesByWildcard(new String[] {"com.zennerel.rulesengine.**"});
        aXStream.alias("compositeCondition", CompositeCondition.class);
        aXStream.alias("conditionSet", ConditionSet.class);
        aXStream.alias("dicomTagCondition", DicomTagCondition.class);
        aXStream.alias("dicomTag", DicomTag.class);
        aXStream.alias("imageCountCondition", ImageCountCondition.class);
        aXStream.alias("statusCondition", StatusCondition.class);
        aXStream.alias("otherExamInfoCondition", OtherExamInfoCondition.class);
        aXStream.alias("userProfileCondition", UserProfileCondition.class);
        aXStream.alias("ruleCondition", RuleCondition.class);
        return aXStream;
    }

    public static Condition fromXml(final String theXml) {
        Condition aCondition = (Condition) itsXStream.fromXML(theXml);
        aCondition.restoreParents();
        return aCondition;
    }

    public String toXml() {
        return itsXStream.toXML(this);
    }

    /**
     * @return a score greater than zero when the target satisfies the condition, else zero.
     */
    public abstract int evaluate(ConditionTarget theTarget, RuleContext theContext, RuleDepthTracker theTracker);

    public CompositeCondition getParent() {
        return itsParent;
    }

    public void setParent(final CompositeCondition theParent) {
        itsParent = theParent;
    }

    /**
     * @return an independent copy of this condition and everything under it, without a parent.
     */
    public Condition deepCopy() {
        return fromXml(toXml());
    }

    /**
     * @return this condition followed by every condition under it, depth first.
     */
    public List<Condition> getAllSubConditions() {
        List<Condition> aResult = new ArrayList<Condition>();
        aResult.add(this);
        return aResult;
    }

    /** Sets the parent of every condition under this one. */
    void restoreParents() {
    }
}
