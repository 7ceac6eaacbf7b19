package com.torvodor.study.model;

import org.xml.sax.Attributes;

public class PRSeries extends Series
{
    public PRSeries()
    {
        // Only the no-argument constructor fixes the modality. The other two defer to Series.
        setModality("PR");
    }
    
    public PRSeries(Attributes theAttributes)
    {
        super(theAttributes);
    }
    
    public PRSeries(Study theOwner)
    {
        super(theOwner);
    }
    
    /**
     * Sets the modality of this PRSeries; only "PR" is accepted.
     * @param theModality the modality, which must be "PR".
     * @exception RuntimeException if theModality is not "PR".
     */
    @Override
    public synchronized void setModality(String theModality)
    {
        // A null modality throws NullPointerException here, before the check.
        if(!theModality.equals("PR"))
        {
            throw new RuntimeException("Invalid modality for PRSeries: " +
                    theModality + " != \"PR\"");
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
    
    private static final long serialVersionUID = -724849579645389119L;
}
