/*
 * Runs a background thread that keeps shifting a 3D window's view by the current speed, applying
 * each new transform to the window's render control and refreshing cross-reference lines.
 * startScroll sets the scroll icon only if none is set, clears the stop flag and starts a new
 * thread. stopScroll clears the icon, raises the volatile stop flag and drops the thread
 * reference; the thread is not joined and ends after its current pass. setSpeed may change the
 * step while the thread runs. A speed of zero makes the loop render nothing, an invalid transform
 * resets the speed to zero, and an IOException stops the thread.
 */
package com.torvodor.viewer.command.threed;

import com.torvodor.viewer.container.SeriesWindowManager;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.container.threed.Series3DWindowManager;
import com.torvodor.viewer.render3d.RenderControl;
import com.fovia.hdrcsrv.MATRIX44D;
import com.fovia.hdrcsrv.RENDER_PARAMS;

import java.awt.Image;
import java.awt.Point;
import java.io.IOException;

import org.apache.log4j.Logger;

public class AutoScrollController {
    private static final Logger itsLogger = Logger.getLogger(AutoScrollController.class);

    private final AbstractSeries3DWindow itsSeries3DWindow;
    private int itsSpeed = 0;
    /**
     * Written by the caller's thread and read by the worker on every pass; being volatile makes a
     * stop request visible to the worker.
     */
    private volatile boolean itsStopScroll = false;

    private AutoScrollThread itsAutoScrollThread;

    public AutoScrollController(AbstractSeries3DWindow theSeries3DWindow) {
        itsSeries3DWindow = theSeries3DWindow;
    }

    /**
     * Reports only whether a thread reference is held. When the worker stops itself after an
     * IOException, the reference stays set, so this keeps returning true until stopScroll is
     * called.
     */
    public boolean isRunning() {
        return itsAutoScrollThread != null;
    }

    private void stopThread() {
        itsStopScroll = true;
    }

    private boolean isStopThread() {
        return itsStopScroll;
    }

    public void setSpeed(int theSpeed) {
        itsSpeed = theSpeed;
    }

    private int getSpeed() {
        return itsSpeed;
    }

    public void startScroll(Image theImage, Point thePoint) {
        if (itsSeries3DWindow.getAutoScrollIcon() == null) {
            itsSeries3DWindow.setAutoScrollIcon(theImage, thePoint);
        }

        // Resetting the flag is required because a previous stopScroll left it true. Since the
        // worker loop is a do-while, a stale true flag would let the new thread make one pass and
        // then exit.
        itsStopScroll = false;
        itsAutoScrollThread = new AutoScrollThread(itsSeries3DWindow, this);
        itsAutoScrollThread.start();
    }

    public void stopScroll() {
        // The icon is cleared even when no thread is running.
        itsSeries3DWindow.setAutoScrollIcon(null, null);
        if (itsAutoScrollThread != null) {
            stopThread();
            itsAutoScrollThread = null;
        }
    }

    /**
     * Only a Series3DWindowManager owner gets its lines updated and repainted; other owners are
     * left untouched.
     */
    private void updateCrossReferenceLine(AbstractSeries3DWindow theSeries3DWindow) throws IOException {
        SeriesWindowManager anOwner = theSeries3DWindow.getOwner();
        if (anOwner instanceof Series3DWindowManager) {
            ((Series3DWindowManager) anOwner).updateAllCrossReferenceLine();
            ((Series3DWindowManager) anOwner).repaint();
        }
    }

    /**
     * Builds a translation as an identity matrix whose m34 entry holds the delta, then multiplies
     * it on the right of the cached transform. For example, a speed of 3 puts 3 in m34. Only the
     * mask and the transform are set on the returned params.
     */
    private RENDER_PARAMS getNewTransformation(AbstractSeries3DWindow theSource, int theDeltaY) {
        RENDER_PARAMS aRenderParams = new RENDER_PARAMS();
        MATRIX44D aNewTransformMatrix = null;
        MATRIX44D aTransform = null;

        assert theSource.getRenderControl() != null;
        RenderControl aRenderControl = theSource.getRenderControl();
        aTransform = new MATRIX44D();
        aTransform.setIdentity();
        aTransform.m34 = theDeltaY;
        RENDER_PARAMS aSingleRP = aRenderControl.getHdrcRenderParamsCached();
        assert aSingleRP != null;

        MATRIX44D aTransformMatrix = aSingleRP.getTransform();
        aNewTransformMatrix = aTransformMatrix.mul(aTransform);
        aRenderParams.setMask(65598);
        aRenderParams.setTransform(aNewTransformMatrix);

        return aRenderParams;
    }

    /**
     * Static nested thread that reaches controller state only through the passed controller. It
     * runs at minimum priority and is non-daemon, so it keeps the JVM alive until the stop flag is
     * raised.
     */
    private static class AutoScrollThread extends Thread {
        private AbstractSeries3DWindow itsSource;
        private AutoScrollController itsAutoScrollController;

        public AutoScrollThread(AbstractSeries3DWindow theSeriesWindow, AutoScrollController theAutoScrollController) {
            super("AutoScrollThread");
            itsSource = theSeriesWindow;
            itsAutoScrollController = theAutoScrollController;
            setPriority(Thread.MIN_PRIORITY);
            setDaemon(false);
        }

        @Override
        public void run() {
            // The body runs once before the stop flag is first checked.
            do {
                if (itsAutoScrollController.getSpeed() != 0) {
                    int aDeltaY = itsAutoScrollController.getSpeed();
                    RENDER_PARAMS aRenderParams = itsAutoScrollController.getNewTransformation(itsSource, aDeltaY);
                    RenderControl aRenderControl = itsSource.getRenderControl();
                    assert aRenderControl != null;
                    if (aRenderControl.isValidTransformation(aRenderParams.Transform)) {
                        try {
                            aRenderControl.setHdrcRenderParams(aRenderParams);
                            itsAutoScrollController.updateCrossReferenceLine(itsSource);
                        } catch (IOException anException) {
                            itsLogger.warn("Error while updating the render parametrs ", anException);
                            // A failed update ends the loop through the shared stop flag.
                            itsAutoScrollController.stopThread();
                        }
                    } else {
                        // An out-of-range step zeroes the speed instead of ending the thread, so
                        // the loop keeps polling until a new non-zero speed is set or stopScroll
                        // is called.
                        itsAutoScrollController.setSpeed(0);
                    }
                }
            } while (!itsAutoScrollController.isStopThread());
        }
    }
}
