/*
 * DICOMPresentationState subtype that adds nothing but its type, so callers can tell this
 * presentation state apart. All construction and attribute loading is delegated.
 */
package com.torvodor.study.model;

import org.xml.sax.Attributes;

public class PseudoColorSoftcopyPresentationState extends DICOMPresentationState
{
    public PseudoColorSoftcopyPresentationState(Attributes theAttributes)
    {
        super(theAttributes);
    }

    /**
     * Passes the owning series up to the superclass; this class keeps no reference of its own.
     */
    public PseudoColorSoftcopyPresentationState(Series theOwner)
    {
        super(theOwner);
    }
    
    public PseudoColorSoftcopyPresentationState()
    {
    }
    
    @Override
    public final synchronized void setAttributes(Attributes theAttributes) 
    {
        super.setAttributes(theAttributes);
    }

    private static final long serialVersionUID = -3368138233066412910L;
}
