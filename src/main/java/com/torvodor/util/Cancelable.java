package com.torvodor.util;

/**
 * An interface for cancelable objects, usually tasks.
 * 
 * @param <MarkerType> is the type of marker that this Cancelable uses to keep track 
 * of this "object".
 */
public interface Cancelable<MarkerType> 
{
    /**
     * Cancels the "object".
     * @return whether the "object" has been successfully cancelled
     */
    public boolean cancel();
    
    /**
     * Checks whether the "object" has been cancelled.
     * @return whether the "object" has been cancelled
     */
    public boolean isCancelled();
}
