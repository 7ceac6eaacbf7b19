/*
 * Passes fixed negative steps, -5 and -1, to AdjustMPRSlabThickness.
 */
package com.torvodor.viewer.command.threed;

/**
 * @see  AdjustMPRSlabThickness 
 */
public class DecreaseMPRSlabThickness extends AdjustMPRSlabThickness
{
    public DecreaseMPRSlabThickness() 
    {
        super ( -5,-1 );
    }
}
