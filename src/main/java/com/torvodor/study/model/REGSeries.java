package com.torvodor.study.model;

import org.xml.sax.Attributes;

public class REGSeries extends Series
{
    public REGSeries()
    {
        // Only the no-argument constructor fixes the modality. The other two defer to Series.
        setModality("REG");
    }
    
    public REGSeries(Attributes theAttributes)
    {
        super(theAttributes);
    }
    
    public REGSeries(Study theOwner)
    {
        super(theOwner);
    }
    
    /**
     * Sets the modality of this REGSeries; only "REG" is accepted.
     * @param theModality the modality, which must be "REG".
     * @exception RuntimeException if theModality is not "REG".
     */
    @Override
    public synchronized void setModality(String theModality)
    {
        // A null modality throws NullPointerException here, before the check.
        if(!theModality.equals("REG"))
        {
            throw new RuntimeException("Invalid modality for REGSeries: " +
                    theModality + " != \"REG\"");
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
    
    private static final long serialVersionUID = 8642296805046435517L;
}
