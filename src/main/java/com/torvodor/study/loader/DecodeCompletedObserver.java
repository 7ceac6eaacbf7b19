package com.torvodor.study.loader;

/**
 * Class is an observer waiting for completion of a decode request.
 * Provides a callback to notify it when the request is completed.
 *
 */
public interface DecodeCompletedObserver
{
    /**
     * Called when decode of an image frame has completed
     *
     * @param theDecodingWorkRequest the decoding request that completed
     * @throws Exception if handling the notification fails
     */
    public void notifyDecodeRequestCompleted( DecodingWorkRequest theDecodingWorkRequest )
            throws Exception;
}
