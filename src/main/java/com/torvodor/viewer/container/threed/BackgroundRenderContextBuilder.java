/*
 * Starts building a 3D render context for an image set on a worker thread as soon as it is
 * constructed, and relays the result to a single BackgroundRenderContextLoadListener. The worker
 * passes the server a building request that names this object as its load listener, so the
 * server's fullyLoaded, loadError and progressStart calls come back here. With a component, a
 * spinning progress indicator over it shows progress and error text. The constructor without a
 * component has no indicator and reports itself as in background. dispose cancels the build on the
 * server, marks the request cancelled and interrupts the worker.
 */
package com.torvodor.viewer.container.threed;

import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.render3d.RenderContext;
import com.torvodor.viewer.render3d.ThreeDServer;
import com.torvodor.viewer.synth.ui.progressindicator.SpinningProgressIndicator;
import com.torvodor.viewer.ui.Background3DLoadListener;

import javax.swing.JComponent;

import org.apache.log4j.Logger;

/**
 * This class monitors progress while building the rendering context in a server in the background.
 */
public class BackgroundRenderContextBuilder implements RenderContext.RenderingContextLoadListener{
    private static final Logger itsLogger = Logger.getLogger(BackgroundRenderContextBuilder.class);

    private JComponent itsComponent;
    private ReadOnlyImageSet itsImageSet;
    private ThreeDServer itsServer;
    /**
     * Receives the built context, or two nulls when the build fails.
     */
    private BackgroundRenderContextLoadListener itsListener;
    private SpinningProgressIndicator itsProgressIndicator;
    private Background3DLoadListener itsBackground3DLoadListener;
    private ThreeDServer.RenderContextBuildingRequest itsRenderContextBuildingRequest;
    /**
     * Passed to the server with each request and returned by isInBackground; only the constructor
     * without a component sets it.
     */
    private boolean itsInBackground = false;
    private Thread itsRenderContextBuilder;


    //Listener stub
    public static interface BackgroundRenderContextLoadListener {
        /**
         * On failure both arguments are null; on success the second is the load listener this
         * builder created and passed along with the request.
         */
        public void renderContextBuilt(RenderContext theRenderContext, Background3DLoadListener theBackground3DLoadListener);
    }

    public BackgroundRenderContextBuilder(JComponent theComponent, ReadOnlyImageSet theImageSet, ThreeDServer theServer, BackgroundRenderContextLoadListener theListener) {
        if (theComponent == null || theImageSet == null || theServer == null || theListener == null)
            throw new IllegalArgumentException("Illegal Arguments found.");

        itsComponent = theComponent;
        itsImageSet = theImageSet;
        itsServer = theServer;
        itsListener = theListener;

        itsProgressIndicator = new SpinningProgressIndicator(itsComponent);
        itsBackground3DLoadListener = new Background3DLoadListener();
        itsRenderContextBuilder = null;

        // The build starts as the last step, so the worker thread sees every field set above.
        requestRenderContext();
    }

    public BackgroundRenderContextBuilder(ReadOnlyImageSet theImageSet, ThreeDServer theServer, BackgroundRenderContextLoadListener theListener) {
        if (theImageSet == null || theServer == null || theListener == null)
            throw new IllegalArgumentException("Illegal Arguments found.");

        itsImageSet = theImageSet;
        itsServer = theServer;
        itsListener = theListener;
        itsInBackground = true;

        // With no indicator here, every callback that touches it checks for null first.
        itsProgressIndicator = null;
        itsBackground3DLoadListener = new Background3DLoadListener();
        itsRenderContextBuilder = null;

        requestRenderContext();
    }

    @Override
    public boolean isInBackground() {
        return itsInBackground;
    }

    private void requestRenderContext() {
        itsRenderContextBuilder = new Thread("Render Context Builder") {
            public void run() {

                try {
                    // The request is kept in a field so that loadError and dispose can later
                    // cancel it or tell whether the listener was already notified.
                    itsRenderContextBuildingRequest = new ThreeDServer.RenderContextBuildingRequest(itsImageSet, BackgroundRenderContextBuilder.this, itsBackground3DLoadListener);
                    itsLogger.info("Requesting Render Context " + itsRenderContextBuildingRequest);
                    itsServer.getRenderingContext(itsRenderContextBuildingRequest, itsInBackground);
                } catch (Exception theException) {
                    // An exception thrown while asking the server reaches the listener as a failed
                    // build with two nulls, the same as loadError.
                    itsLogger.error("Failed to build the 3D volume ", theException);
                    itsListener.renderContextBuilt(null,null);
                }
            }
        };

        // A non-daemon thread keeps the JVM running until the request returns.
        itsRenderContextBuilder.setDaemon(false);
        itsRenderContextBuilder.start();
    }

    @Override
    public void fullyLoaded(RenderContext theRenderContext) {
        // The listener is notified before the indicator is disposed.
        itsListener.renderContextBuilt(theRenderContext, itsBackground3DLoadListener);
        if (itsProgressIndicator != null) {
            itsProgressIndicator.dispose();
        }
    }

    @Override
    public void loadError(int theErrorCode, String theErrorMessage) {
        if (itsProgressIndicator != null) {
            itsProgressIndicator.setText(theErrorMessage);
            itsProgressIndicator.dispose();
        }
        // A failed build can report several load errors; the listener hears the first, and none
        // once dispose has cancelled the request.
        if (itsRenderContextBuildingRequest != null) {
            // Clearing the field before notifying makes this branch run at most once per request.
            itsRenderContextBuildingRequest = null;
            itsListener.renderContextBuilt(null, null);
        }
    }

    @Override
    public void progressContinue(int theCurrentStep) {

    }

    @Override
    public void progressFinish() {

    }

    @Override
    public void progressStart(int theTotalNumberOfSteps, String theMessage) {
        if (itsProgressIndicator != null) {
            itsProgressIndicator.setText(theMessage);
        }
    }

    @Override
    public boolean isFullyLoaded() {
        // Always reports fully loaded, whatever state the build is in.
        return true;
    }

    public void dispose() {

        if (itsProgressIndicator != null) {
            itsProgressIndicator.dispose();
            itsProgressIndicator = null;
        }

        // The server is asked to cancel only for a non-empty image set.
        if (itsServer != null && itsImageSet != null && !itsImageSet.isEmpty()) {
            itsServer.cancelRenderContextBuilding(itsImageSet);
        }

        if (itsRenderContextBuildingRequest != null) {
            itsRenderContextBuildingRequest.setCancelled(true);
            itsRenderContextBuildingRequest = null;
        }

        if (itsRenderContextBuilder != null) {
            // Interrupting only signals the worker; whether getRenderingContext stops depends on
            // the server.
            itsRenderContextBuilder.interrupt();
        }
    }


}
