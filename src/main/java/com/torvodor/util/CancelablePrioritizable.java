package com.torvodor.util;

/**
 * This interfaces allows for tasks to be able to be cancelled, but also
 * allows for controlling of the underlying priority.
 * 
 * @param <TaskMarkerType> is the type of marker that this Cancelable uses to keep track 
 * of this task
 * @param <PriorityType> is the class type that can be used to prioritize this Object
 */
public interface CancelablePrioritizable<TaskMarkerType, PriorityType> 
extends
    Cancelable<TaskMarkerType>, 
    Prioritizable<PriorityType>
{
}
