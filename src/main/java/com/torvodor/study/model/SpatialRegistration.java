/*
 * A DICOMInstance subclass with no state of its own. It overrides setAttributes only to delegate
 * to DICOMInstance while marking it final, so subclasses cannot replace how attributes are
 * applied.
 */
package com.torvodor.study.model;

import org.xml.sax.Attributes;

public class SpatialRegistration extends DICOMInstance {

    private static final long serialVersionUID = 3097902284406100119L;


    public SpatialRegistration(Attributes theAttributes) {
        super(theAttributes);
    }


    public SpatialRegistration(Series theOwner) {
        super(theOwner);
    }


    public SpatialRegistration() {
        super();
    }


    /* Overrides
     * @see com.torvodor.study.model.DICOMInstance#setAttributes(org.xml.sax.Attributes)
     */
    @Override
    public final synchronized void setAttributes(Attributes theAttributes) {
        super.setAttributes(theAttributes);
    }
}
