package com.torvodor.renderer.viewer;

/**
 * Exception for the view port annotation mask
 *
 */
public class ViewPortAnnotationMaskException extends Exception {
    private static final long serialVersionUID = 7105451458585515211L;

    /**
     * Class constructor
     */
    public ViewPortAnnotationMaskException(String theMessage) {
        super(theMessage);
    }

    /**
     * Keeps the cause, so the underlying failure's stack trace is reported together with the mask
     * error.
     */
    public ViewPortAnnotationMaskException(String theMessage,
            Throwable theThrowableException) {
        super(theMessage, theThrowableException);
    }

}//end class ViewPortAnnotationMaskException
