package com.torvodor.util;

/**
 * A reference counted object: each grabInstance() must be matched by a freeInstance(), and
 * the object releases its resources when the count reaches 0.
 */
public interface ReferenceCountedI
{
    /**
     * Increments the reference count by 1.
     */
    void grabInstance();

    /**
     * Decrements the reference count by 1.
     */
    void freeInstance();
}
