package com.torvodor.study.model;

import org.xml.sax.Attributes;

public class RTPLANSeries extends Series
{
    public RTPLANSeries()
    {
        // Only the no-argument constructor fixes the modality. The other two defer to Series.
        setModality("RTPLAN");
    }
    
    public RTPLANSeries(Attributes theAttributes)
    {
        super(theAttributes);
    }
    
    public RTPLANSeries(Study theOwner)
    {
        super(theOwner);
    }
    
    /**
     * Sets the modality of this RTPLANSeries; only "RTPLAN" is accepted.
     * @param theModality the modality, which must be "RTPLAN".
     * @exception RuntimeException if theModality is not "RTPLAN".
     */
    @Override
    public synchronized void setModality(String theModality)
    {
        // A null modality throws NullPointerException here, before the check.
        if(!theModality.equals("RTPLAN"))
        {
            throw new RuntimeException("Invalid modality for RTPLANSeries: " +
                    theModality + " != \"RTPLAN\"");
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
    
    private static final long serialVersionUID = 8726727052734516608L;
}
