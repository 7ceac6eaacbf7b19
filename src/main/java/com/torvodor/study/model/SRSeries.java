/*
 * A Series restricted to the modality "SR" and reported as not containing images. The overriding
 * setModality rejects any other modality string with a RuntimeException before it delegates to
 * Series.
 */
package com.torvodor.study.model;

import org.xml.sax.Attributes;

public class SRSeries extends Series {

    private static final long serialVersionUID = 3659471123021256707L;


    public SRSeries() {
        setModality("SR");
    }


    public SRSeries(Attributes theAttributes) {
        super(theAttributes);
    }


    public SRSeries(Study theOwner) {
        super(theOwner);
    }


    /**
     * Overrides: call super.setModality but first do some constraint checking
     * @param theModality
     */
    @Override
    public synchronized void setModality(String theModality) {
        // The comparison is case-sensitive, so "sr" is rejected, and a null argument throws
        // NullPointerException.
        if (!theModality.equals("SR"))
            throw new RuntimeException("Invalid modality for SRSeries: " + theModality + " != \"SR\"");

        super.setModality(theModality);
    }


    /* (non-Javadoc)
     * @see com.torvodor.study.model.Series#isImageContainingType()
     */
    @Override
    public boolean isImageContainingType() {
        return false;
    }

}
