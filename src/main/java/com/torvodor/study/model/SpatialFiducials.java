/*
 * A DICOMInstance subclass with no state of its own. It overrides setAttributes only to delegate
 * to DICOMInstance while marking it final, so subclasses cannot replace how attributes are
 * applied.
 */
package com.torvodor.study.model;

import org.xml.sax.Attributes;

public class SpatialFiducials extends DICOMInstance {

    private static final long serialVersionUID = -582944561328745156L;


    public SpatialFiducials(Attributes theAttributes) {
        super(theAttributes);
    }


    public SpatialFiducials(Series theOwner) {
        super(theOwner);
    }


    public SpatialFiducials() {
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
