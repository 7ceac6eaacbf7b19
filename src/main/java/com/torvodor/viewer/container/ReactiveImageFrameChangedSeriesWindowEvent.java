package com.torvodor.viewer.container;

import com.torvodor.viewer.model.ImageSetElement;

import javax.vecmath.Point3d;

/**
 * This basically works just like a ImageFrameChangedSeriesWindowEvent, but it
 * also stores the positional deltas used in scrolling in addition to the
 * information about the scroll event.
 */
public class ReactiveImageFrameChangedSeriesWindowEvent extends ImageFrameChangedSeriesWindowEvent {
    
    /**
     * The caller's Point3d is kept by reference, so later changes to it show through
     * getPositionalDeltas.
     */
    private final Point3d itsPositionalDeltas;
    
    /**
     * Set once in the constructor and never changed.
     */
    private final boolean itsChangeDueToManualLinking;

    /**
     * Constructor with source, delta, image set support.
     * 
     * @param theSource
     * @param theDeltaChange
     * @param theNewFrame
     * @param thePositionalDeltas
     * @param theChangeDueToManualLinking
     */
    public ReactiveImageFrameChangedSeriesWindowEvent(Series2DWindow theSource, int theDeltaChange, ImageSetElement theNewFrame, Point3d thePositionalDeltas, boolean theChangeDueToManualLinking) {
        super(theSource, theDeltaChange, theNewFrame);
        
        itsChangeDueToManualLinking = theChangeDueToManualLinking;
        
        itsPositionalDeltas = thePositionalDeltas;
    }
    
    /**
     * Getter.
     * 
     * @return The positional deltas.
     */
    public final Point3d getPositionalDeltas() {
        // Returns the same mutable instance that was passed in, not a copy.
        return itsPositionalDeltas;
    }

    /**
     * Simple way to determine if this event was spawned due to manual linking.
     * @return True if the change was due to manual linking.
     */
    public final boolean isChangeDueToManualLinking() {
        return itsChangeDueToManualLinking;
    }
    
    
}
