/*
 * Holds a rule's name and type, which fix its identity, plus condition XML that can be set after
 * construction. Equality and hashing use only name and type, so two infos for the same rule with
 * different XML are equal. The nested comparator sorts by type first, then by name.
 */
package com.zennerel.rulesengine;

import java.util.Comparator;

/**
 * Name, type and condition XML of a rule, as listed for export and import.
 */
public class RuleInfo {

    /**
     * Orders rules by type, then by name.
     */
    public static class RuleInfoComparator implements Comparator<RuleInfo> {
        @Override
        public int compare(final RuleInfo theFirst, final RuleInfo theSecond) {
            int aResult = theFirst.getType().compareTo(theSecond.getType());
            // Type order is the enum's declaration order. Names break ties by case-sensitive
            // String order, so "B" sorts before "a".
            return (aResult != 0) ? aResult : theFirst.getName().compareTo(theSecond.getName());
        }
    }

    private final String itsName;

    private final Rule.Type itsType;

    /**
     * This field is not final and takes no part in equals or hashCode, so setting it keeps a
     * RuleInfo's place in a hash set or map.
     */
    private String itsConditionXml;

    public RuleInfo(final String theName, final Rule.Type theType) {
        this(theName, theType, null);
    }

    public RuleInfo(final String theName, final Rule.Type theType, final String theConditionXml) {
        itsName = theName;
        itsType = theType;
        itsConditionXml = theConditionXml;
    }

    public String getName() {
        return itsName;
    }

    public Rule.Type getType() {
        return itsType;
    }

    public String getConditionXml() {
        return itsConditionXml;
    }

    public void setConditionXml(final String theConditionXml) {
        itsConditionXml = theConditionXml;
    }

    @Override
    public boolean equals(final Object theOther) {
        if (!(theOther instanceof RuleInfo)) {
            return false;
        }
        RuleInfo anOther = (RuleInfo) theOther;
        return itsType == anOther.itsType && itsName.equals(anOther.itsName);
    }

    @Override
    public int hashCode() {
        return itsName.hashCode() * 31 + (itsType == null ? 0 : itsType.hashCode());
    }

    @Override
    public String toString() {
        return itsName;
    }
}
