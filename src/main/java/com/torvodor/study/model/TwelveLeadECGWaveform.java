/*
 * Gives DICOMWaveform a distinct subtype; each constructor hands SAX attributes or an owning
 * series straight to the parent, and the attribute setter is closed to further overriding.
 */
package com.torvodor.study.model;

import org.xml.sax.Attributes;

public class TwelveLeadECGWaveform extends DICOMWaveform {
    private static final long serialVersionUID = -4504629118940952676L;
    
    public TwelveLeadECGWaveform(Attributes theAttributes) {
        super(theAttributes);
    }

    public TwelveLeadECGWaveform(Series theOwner) {
        super(theOwner);
    }
    
    public TwelveLeadECGWaveform() {
    }
    
    /**
     * Sets the attributes of this object.
     * 
     * @param theAttributes the attributes to apply
     */
    @Override
    public final synchronized void setAttributes(Attributes theAttributes) {
        // The parent does all the work while this object's lock is held.
        super.setAttributes(theAttributes);
    }
}
