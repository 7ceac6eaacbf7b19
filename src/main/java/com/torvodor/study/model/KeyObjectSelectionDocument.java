/*
 * DICOMStructuredReport subtype that carries no extra state and exists as a distinct type.
 * Construction and attribute parsing run entirely in the superclass.
 */
package com.torvodor.study.model;

import org.xml.sax.Attributes;

public class KeyObjectSelectionDocument extends DICOMStructuredReport
{
    public KeyObjectSelectionDocument(Attributes theAttributes)
    {
        super(theAttributes);
    }

    public KeyObjectSelectionDocument(Series theOwner)
    {
        super(theOwner);
    }

    public KeyObjectSelectionDocument()
    {
    }
    
    @Override
    public final synchronized void setAttributes(Attributes theAttributes) 
    {
        super.setAttributes(theAttributes);
    }

    /**
     * Kept fixed so serialized instances stay readable after this class is recompiled.
     */
    private static final long serialVersionUID = -2204844495377791170L;
}
