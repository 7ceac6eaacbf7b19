/*
 * Gives this report kind its own type without adding fields or behaviour to DICOMStructuredReport.
 * All work is delegated upward.
 */
package com.torvodor.study.model;

import org.xml.sax.Attributes;

public class MammoCADStructuredReport extends DICOMStructuredReport
{
    public MammoCADStructuredReport(Attributes theAttributes)
    {
        super(theAttributes);
    }

    public MammoCADStructuredReport(Series theOwner)
    {
        super(theOwner);
    }

    public MammoCADStructuredReport()
    {
    }
    
    /**
     * Final and synchronized, so this object's lock is held while the superclass applies the
     * attributes.
     */
    @Override
    public final synchronized void setAttributes(Attributes theAttributes) 
    {
        super.setAttributes(theAttributes);
    }

    private static final long serialVersionUID = 301120447629872373L;
}
