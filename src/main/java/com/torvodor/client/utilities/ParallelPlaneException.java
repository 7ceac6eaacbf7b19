package com.torvodor.client.utilities;

/**
 * Thrown when two planes are (nearly) parallel, so that they have no line of intersection.
 */
public class ParallelPlaneException extends Exception
{
    private final boolean itsCoincident;

    /**
     * @param theCoincident whether the planes are the same plane.
     */
    public ParallelPlaneException(boolean theCoincident)
    {
        super(theCoincident ? "The planes coincide" : "The planes are parallel");
        itsCoincident = theCoincident;
    }

    /**
     * @return whether the planes are the same plane.
     */
    public boolean isCoincident()
    {
        return itsCoincident;
    }

    private static final long serialVersionUID = 1L;
}
