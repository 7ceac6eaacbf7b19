package com.torvodor.study.model;

import org.xml.sax.Attributes;

public class KOSeries extends Series
{
    public KOSeries()
    {
        // Only the no-argument constructor fixes the modality. The other two defer to Series.
        setModality("KO");
    }
    
    public KOSeries(Attributes theAttributes)
    {
        super(theAttributes);
    }
    
    public KOSeries(Study theOwner)
    {
        super(theOwner);
    }
    
    /**
     * Sets the modality of this KOSeries; only "KO" is accepted.
     * @param theModality the modality, which must be "KO".
     * @exception RuntimeException if theModality is not "KO".
     */
    @Override
    public synchronized void setModality(String theModality)
    {
        // A null modality throws NullPointerException here, before the check.
        if(!theModality.equals("KO"))
        {
            throw new RuntimeException("Invalid modality for KOSeries: " +
                    theModality + " != \"KO\"");
        }

        super.setModality(theModality);
    }
    
    /**
     * Reports false so this series is treated as holding no images.
     */
    @Override
    public boolean isImageContainingType()
    {
        return false;
    }
    
    private static final long serialVersionUID = 5129382772855699673L;
}
