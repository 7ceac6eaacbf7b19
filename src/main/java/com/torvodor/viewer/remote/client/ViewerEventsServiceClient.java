/*
 * Logs a viewer's study events through a ViewerEventsService proxy that each instance builds in a
 * field initializer, before the constructor body runs, so the proxy is ready once construction
 * finishes.
 */
package com.torvodor.viewer.remote.client;

import com.torvodor.viewer.remote.server.ServerContext;

public class ViewerEventsServiceClient extends WebServiceProxyClient {

    /**
     * Created once per client instance and reused by every call.
     */
    private final ViewerEventsService itsViewerEventsService = instantiateProxy(ViewerEventsService.class, true);

    public ViewerEventsServiceClient(ServerContext theServerContext) {
        super(theServerContext);
    }

    /**
     * Only this method forwards to ViewerEventsService. The two methods below make no remote call
     * and return right away.
     */
    public void logRetrievingDicomImagesQueuedEvent(final ViewerEvent theViewerEvent) throws Exception {
        // The proxy call is not wrapped, so any failure it raises reaches the caller.
        itsViewerEventsService.logRetrievingDicomImagesQueuedEvent(theViewerEvent);
    }

    public void logViewingStudyStartedEvent(final ViewerEvent theViewerEvent) throws Exception {
    }

    public void logViewingStudyFinishedEvent(final ViewerEvent theViewerEvent, final int theFirstImageLoadTime, final int theNumberOfImages, final int theNumberOfLosslessImages, final int theNumberOfBytesRead) throws Exception {
    }
}
