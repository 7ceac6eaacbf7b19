package com.torvodor.study.loader;

/**
 * Interface for callers interested in receiving notification that a Renderable object is available.
 *
 */
public interface RenderableAvailableListener
{
    /**
     * Invoked upon notification that a Renderable that was requested is available.
     *
     * @param theImageSOPInstanceUID - the SOP instance UID of the image whose Renderable is available.
     * @param theFrameNumber - the frame number within the image of the available Renderable.
     * @param theImageRequest - the image loading request associated with this notification.
     */
    public void renderableAvailable(String theImageSOPInstanceUID, int theFrameNumber, DefaultImageLoadingRequest theImageRequest);
} // RenderableAvailableListener
