/*
 * A DICOMInstance subclass with no state of its own. It overrides setAttributes only to delegate
 * to DICOMInstance while marking it final and synchronized, so subclasses cannot replace how
 * attributes are applied.
 */
package com.torvodor.study.model;

import org.xml.sax.Attributes;

public class StereometricRelationship extends DICOMInstance {

    private static final long serialVersionUID = -2923328797397445782L;


    public StereometricRelationship(Attributes theAttributes) {
        super(theAttributes);
    }


    public StereometricRelationship(Series theOwner) {
        super(theOwner);
    }


    public StereometricRelationship() {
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
