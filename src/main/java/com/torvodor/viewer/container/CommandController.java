package com.torvodor.viewer.container;

/**
 * The callback takes no arguments, so implementers must re-read the current images themselves.
 */
public interface CommandController
{
    /***************************************************************************
     * This method is invoked when the collection of images being displayed
     * potentially changes.
     ***************************************************************************
     */
    void imageFrameCollectionChanged();
}
