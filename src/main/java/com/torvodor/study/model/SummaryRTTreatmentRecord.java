/*
 * Gives RTTreatmentRecord a distinct subtype; each constructor hands SAX attributes or an owning
 * series straight to the parent, and the attribute setter is closed to further overriding.
 */
package com.torvodor.study.model;

import org.xml.sax.Attributes;

public class SummaryRTTreatmentRecord extends RTTreatmentRecord {
    
    private static final long serialVersionUID = 4689963926233084218L;

    public SummaryRTTreatmentRecord(Attributes theAttributes) {
        super(theAttributes);
    }
    
    public SummaryRTTreatmentRecord(Series theOwner) {
        super(theOwner);
    }
    
    public SummaryRTTreatmentRecord() {
    }

    /**
     * Sets the attributes of this object.
     * 
     * @param theAttributes the attributes to apply
     */
    @Override
    public final synchronized void setAttributes(Attributes theAttributes) {
        // Holds this object's lock while the parent applies the attributes.
        super.setAttributes(theAttributes);
    }
}
