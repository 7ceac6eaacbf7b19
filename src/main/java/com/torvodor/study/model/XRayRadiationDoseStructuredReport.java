/*
 * Gives DICOMStructuredReport a distinct subtype; each constructor hands SAX attributes or an
 * owning series straight to the parent, and the attribute setter is closed to further overriding.
 */
package com.torvodor.study.model;

import org.xml.sax.Attributes;

public class XRayRadiationDoseStructuredReport extends DICOMStructuredReport {

    private static final long serialVersionUID = -624938275496063362L;

    public XRayRadiationDoseStructuredReport(Attributes theAttributes) {
        super(theAttributes);
    }
    
    public XRayRadiationDoseStructuredReport(Series theOwner) {
        super(theOwner);
    }
    
    /**
     * Relies on the parent's own no-argument constructor.
     */
    public XRayRadiationDoseStructuredReport() {
    }
    
    /**
     * Sets the attributes of this object.
     * 
     * @param theAttributes the attributes to apply
     */
    @Override
    public final synchronized void setAttributes(Attributes theAttributes) {
        // Delegates to the parent while holding this object's lock.
        super.setAttributes(theAttributes);
    }
}
