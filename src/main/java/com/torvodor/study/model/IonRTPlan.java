/*
 * Ion-beam variant of RTPlan that adds no fields. Every constructor and setAttributes defer to
 * RTPlan.
 */
package com.torvodor.study.model;

import org.xml.sax.Attributes;

public class IonRTPlan extends RTPlan
{
    public IonRTPlan(Attributes theAttributes)
    {
        super(theAttributes);
    }
    
    public IonRTPlan(Series theOwner)
    {
        super(theOwner);
    }
    
    public IonRTPlan()
    {
    }

    /**
     * Declared final here although RTPlan leaves it overridable, which closes the override chain
     * at this class.
     */
    @Override
    public final synchronized void setAttributes(Attributes theAttributes) 
    {
        super.setAttributes(theAttributes);
    }
    
    private static final long serialVersionUID = 7194256682476453466L;
}
