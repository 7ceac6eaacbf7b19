/*
 * Structured-report subtype with no state of its own. Its constructors and setAttributes forward
 * to DICOMStructuredReport unchanged.
 */
package com.torvodor.study.model;

import org.xml.sax.Attributes;

public class ProcedureLog extends DICOMStructuredReport
{
    public ProcedureLog(Attributes theAttributes)
    {
        super(theAttributes);
    }
    
    public ProcedureLog(Series theOwner)
    {
        super(theOwner);
    }
    
    /**
     * Relies on the superclass no-argument constructor and sets neither an owner nor attributes
     * here.
     */
    public ProcedureLog()
    {
    }
    
    @Override
    public final synchronized void setAttributes(Attributes theAttributes) 
    {
        super.setAttributes(theAttributes);
    }

    private static final long serialVersionUID = 6487903353161784979L;
}
