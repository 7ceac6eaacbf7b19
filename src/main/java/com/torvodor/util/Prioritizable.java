package com.torvodor.util;

/**
 * This interface should be implemented by classes that have a priority field.
 *
 */
public interface Prioritizable<PriorityType>
{
    /**
     * Get the priority of this object.
     * 
     * @return the priority
     */
    public PriorityType getPriority();
    
    /**
     * Set the priority of this object.  Must be not null.
     * 
     * @param thePriority   the priority 
     */
    public void setPriority( PriorityType thePriority );
    
    /**
     * Create a new Prioritizable object based on the one specified. A priority value must be provided to override possible priority values inherited from this object.
     * 
     * @param thePriority Desired priority value of the new object.
     * 
     * @return new Prioritizable object
     */
    public Prioritizable<PriorityType> clone( PriorityType thePriority );
}
