/*
 * Configures the parent slab-thickness command with the fixed arguments 5 and +1.
 */
package com.torvodor.viewer.command.threed;

public class IncreaseMPRSlabThickness extends AdjustMPRSlabThickness {

    public IncreaseMPRSlabThickness() {
        super(5, +1);
    }
    
}
