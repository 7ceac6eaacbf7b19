package com.torvodor.study.model;

import com.torvodor.decompression.Renderable;

/**
 * This factory takes the required minimum of arguments to construct an ImageFrame.
 */
public class SimpleImageFrameFactory {

    public static ImageFrame createImageFrame(String theSOPInstanceUID, int theFrameNumber, Renderable theRenderable) {
        // Stamps the frame with the current time in milliseconds, so two calls with the same
        // arguments differ in that value.
        return new ImageFrameImpl(theSOPInstanceUID, theFrameNumber, theRenderable, System.currentTimeMillis());
    } // createImageFrame()

}
