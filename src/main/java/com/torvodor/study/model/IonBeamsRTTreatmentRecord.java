/*
 * Specialises RTTreatmentRecord without adding any state. Construction and attribute loading are
 * passed straight to the superclass.
 */
package com.torvodor.study.model;

import org.xml.sax.Attributes;

public class IonBeamsRTTreatmentRecord extends RTTreatmentRecord
{
    public IonBeamsRTTreatmentRecord(Attributes theAttributes)
    {
        super(theAttributes);
    }
    
    public IonBeamsRTTreatmentRecord(Series theOwner)
    {
        super(theOwner);
    }
    
    public IonBeamsRTTreatmentRecord()
    {
    }
    
    /**
     * Marked final, so subclasses cannot change how attributes load. The work itself stays in the
     * superclass.
     */
    @Override
    public final synchronized void setAttributes(Attributes theAttributes) 
    {
        super.setAttributes(theAttributes);
    }

    private static final long serialVersionUID = 8609346315217682067L;
}
