package com.torvodor.dicomdir;

/**
 * This class is for Burner Exceptions.
 * 
 */
public class BurnerException extends Exception {

    /**
     * Default Serial VersionUID Number.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructs a BurnerException with the given message.
     */
    public BurnerException(String theException) {
        // Carries a message only; no cause is attached.
        super(theException);
    }

}
