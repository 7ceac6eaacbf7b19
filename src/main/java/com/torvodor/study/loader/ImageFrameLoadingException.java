package com.torvodor.study.loader;

import com.torvodor.study.model.Image;

/**
 * Thrown when an error occurs loading a frame in an image.
 */
public class ImageFrameLoadingException extends Exception
{
    /**
     * The number of the frame being loaded that failed
     */
    private int itsFrameNumber;
    
    /**
     * The image containing the frame that failed to be loaded
     */
    private Image itsImage;
    
    /**
     * Constructs an ImageFrameLoadingException with a String message, a cause, and the
     * image and frame that failed to be loaded
     * @param theMessage The associated String message
     */
    public ImageFrameLoadingException(
        final String theMessage,
        final Throwable theCause,
        final Image theImage,
        final int theFrameNumber
    ) {
        // Records which image and frame failed, so the handler does not need the request that
        // raised this.
        super(theMessage, theCause);
        itsImage = theImage;
        itsFrameNumber = theFrameNumber;
    } // end of constructor

    
    /**
     * Constructs an ImageFrameLoadingException with a Throwable containing the original
     * error causing this to be thrown as a cause
     * @param theCause The Throwable which is the cause of this being thrown
     */
    public ImageFrameLoadingException(final Throwable theCause)
    {
        // Leaves the image null and the frame number 0; setImage() and setFrameNumber() can fill
        // them in afterwards.
        super(theCause);
    } // end of constructor
    
    
    public synchronized int getFrameNumber() { return itsFrameNumber; }
    
    public synchronized void setFrameNumber(int theFrameNumber) { itsFrameNumber = theFrameNumber; }
    
    public synchronized Image getImage() { return itsImage; }
    
    public synchronized void setImage(Image theImage) { itsImage = theImage; }

} // end of class
