/*
 * DICOMInstance subtype that adds no fields. It forwards every constructor and setAttributes call
 * to DICOMInstance.
 */
package com.torvodor.study.model;

import org.xml.sax.Attributes;

public class RTPlan extends DICOMInstance
{
    public RTPlan(Attributes theAttributes)
    {
        super(theAttributes);
    }
    
    public RTPlan(Series theOwner)
    {
        super(theOwner);
    }
    
    public RTPlan()
    {
    }
    
    /**
     * Left non-final, unlike the subclass overrides here, so IonRTPlan can override it.
     */
    @Override
    public synchronized void setAttributes(Attributes theAttributes) 
    {
        super.setAttributes(theAttributes);
    }

    private static final long serialVersionUID = 6095509641351808195L;
}
