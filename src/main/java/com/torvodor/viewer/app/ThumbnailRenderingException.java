package com.torvodor.viewer.app;

/**
 * 
 * This class is thrown if any exception happens during thumbnail rendering.
 * 
 */
public class ThumbnailRenderingException extends Exception
{

   private static final long serialVersionUID = 1L;

   /**
    * Default Constructor Declaration for ThumbnailRenderingException.
    */
   public ThumbnailRenderingException()
   {
      // Without arguments, the message is a fixed text and the cause is null.
      this("Exception occurred while rendering thumbnails");
   }

   /**
    * Constructor Declaration for ThumbnailRenderingException.
    * 
    * @param theMessage
    */
   public ThumbnailRenderingException(String theMessage)
   {
      this(theMessage, null);
   }

   /**
    * Constructor Declaration for ThumbnailRenderingException.
    * 
    * @param theMessage
    * @param theThrowable
    */
   public ThumbnailRenderingException(String theMessage, Throwable theThrowable)
   {
      super(theMessage, theThrowable);
   }

}
