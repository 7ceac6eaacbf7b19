/*
 * A Series restricted to the modality "SMR" and reported as not containing images. The overriding
 * setModality rejects any other modality string with a RuntimeException before it delegates to
 * Series.
 */
package com.torvodor.study.model;

import org.xml.sax.Attributes;

public class SMRSeries extends Series {

    
    private static final long serialVersionUID = 5453644652263128934L;

    public SMRSeries() {
        setModality("SMR");
    }


    public SMRSeries(Attributes theAttributes) {
        super(theAttributes);
    }


    public SMRSeries(Study theOwner) {
        super(theOwner);
    }


    /* Overrides
     * @see com.torvodor.study.model.Series#setModality(java.lang.String)
     */
    @Override
    public synchronized void setModality(String theModality) {
        // A null modality throws NullPointerException here instead of the RuntimeException.
        if (!theModality.equals("SMR"))
            throw new RuntimeException("Invalid modality for SMRSeries: " + theModality + " != \"SMR\"");

        super.setModality(theModality); 
    }

    /* (non-Javadoc)
     * Overrides
     * @see com.torvodor.study.model.Series#isImageContainingType()
     */
    @Override
    public boolean isImageContainingType() {
        return false;
    }
}
