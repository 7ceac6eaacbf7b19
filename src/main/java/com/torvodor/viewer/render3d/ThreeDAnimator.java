package com.torvodor.viewer.render3d;

import com.torvodor.presentation.xml.XMLObject;
import com.torvodor.presentation.xml.XMLPrintStream;
import com.torvodor.presentation.xml.XMLUtility;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.container.threed.Series3DWindow;
import com.torvodor.viewer.container.threed.hdrcMath;
import com.fovia.hdrcsrv.MATRIX44D;
import com.fovia.hdrcsrv.RENDER_PARAMS;

import java.io.Serializable;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

/**
 * This is a simple class to generate drive a Series3DWindow in a continuously rotating animation.
 */

public class ThreeDAnimator {
  private static Logger itsLogger = Logger.getLogger(ThreeDAnimator.class);

  //--------------------------------------------------------------------------------------------
  // Data Fields.
  //--------------------------------------------------------------------------------------------

  private Series3DWindow itsSeries3DWindow;
  private int itsFramesPerSecond = 16;
  private boolean itsFullQualityFlag = false;
  private AnimationThread itsAnimationThread;
  private MATRIX44D itsDeltaTransform;
  private boolean itsStopOnExternalTransformChange = true;

  //--------------------------------------------------------------------------------------------
  // Public static constants and enums.
  //--------------------------------------------------------------------------------------------

  private final static double DELTA = Math.PI / 64;

  /**
   * Each step is π/64, so 128 frames make a full turn. At the default 16 frames per second that
   * takes about 8 seconds, as long as rendering keeps up.
   */
  public final static MATRIX44D AXIAL_ROTATION = MATRIX44D.createRotateYMatrix(DELTA);
  public final static MATRIX44D CORONAL_ROTATION = MATRIX44D.createRotateXMatrix(DELTA);
  public final static MATRIX44D SAGITTAL_ROTATION = MATRIX44D.createRotateZMatrix(DELTA);

  //--------------------------------------------------------------------------------------------
  // Constructors.
  //--------------------------------------------------------------------------------------------

  public ThreeDAnimator(Series3DWindow theSeriesWindow) {
    itsSeries3DWindow = theSeriesWindow;
    // Copied so that setDeltaTransform(null), which sets the held matrix to identity in place,
    // cannot change the shared AXIAL_ROTATION constant.
    itsDeltaTransform = new MATRIX44D(AXIAL_ROTATION);
  }

  /**
   * Initializes this ThreeDAnimator from the specified blob.
   * If the blob was running then the new animation is started.
   */
  public synchronized void initializefromBlob(ThreeDAnimatorBlob theBlob) {
    itsFramesPerSecond = theBlob.itsFramesPerSecond;
    itsFullQualityFlag = theBlob.itsFullQualityFlag;
    itsStopOnExternalTransformChange = theBlob.itsStopOnExternalTransformChange;
    // A null or empty string keeps the current delta transform.
    if (!StringUtils.isNullOrEmpty(theBlob.itsDeltaTransform)) {
      itsDeltaTransform = hdrcMath.matrixFromString(theBlob.itsDeltaTransform);
    }
    // Started only after all fields are set, so the new thread sees the restored values.
    if (theBlob.itsIsRunning) {
      start();
    }
  }

  //--------------------------------------------------------------------------------------------
  // Finalization.
  //--------------------------------------------------------------------------------------------

  @Override
  public void finalize() throws Throwable {
    // The window is non-null only if dispose was never called.
    if (itsSeries3DWindow != null) {
      itsLogger.warn("finalize called prior to dispose: possible memory leak");
      dispose();
    }
    super.finalize();
  }
  
  /**
   * Stops before dropping the window; after this, start does nothing.
   */
  public void dispose() {
    stop();
    itsSeries3DWindow = null;
  }

  //--------------------------------------------------------------------------------------------
  // Public properties.
  //--------------------------------------------------------------------------------------------

  /**
   * Returns the current Series3DWindow used for the animation.
   */
  public synchronized Series3DWindow getSeries3DWindow() {
    return itsSeries3DWindow;
  }

  /**
   * Sets the frame rate in frames (rotations) per second. This will take effect
   * during the next iteration if this ThreeDAnimator is already running. As long
   * as the render duration exceeds the desired delay between frames, the actual
   * frame rate will be less than the desired frame rate. The frame rate is clamped to
   * a minimum value of 1.
   */
  public synchronized void setFrameRate(int theFPS) {
    itsFramesPerSecond = theFPS < 1 ? 1 : theFPS;
  }

  public synchronized int getFrameRate() {
    return itsFramesPerSecond;
  }

  private synchronized int getDesiredFrameTimeMillis() {
    // Integer division: 16 gives 62 ms and 3 gives 333 ms. Any rate above 1000 gives 0, which
    // means no sleep.
    return 1000 / itsFramesPerSecond;
  }

  /**
   * Sets the Delta Transform that will be applied between each animation frame.
   * If null value is passed, the transform is set to identity.
   */
  public synchronized void setDeltaTransform(MATRIX44D theTransform) {
    if (theTransform == null) {
      itsDeltaTransform.setIdentity();
    }
    else {
      itsDeltaTransform = new MATRIX44D(theTransform);
    }
  }

  /**
   * Returns a copy, so callers cannot change the matrix the animation thread reads.
   */
  public synchronized MATRIX44D getDeltaTransform() {
    return new MATRIX44D(itsDeltaTransform);
  }
  
  public synchronized boolean isRunning() {
    return (itsAnimationThread != null);
  }

  /**
   * If true, the animation will stop if it detects an external changes to the 3D transform matrix.
   */
  public synchronized void setStopOnExternalTransformChange(boolean theStopFlag) {
    itsStopOnExternalTransformChange = theStopFlag;
  }

  public synchronized boolean getStopOnExternalTransformChange() {
    return itsStopOnExternalTransformChange;
  }
  
  /**
   * If true, a full render is used for animation rather than the default "render"
   * used for manual manipulation -- see the comments in HdrcRenderControl for more
   * details.
   */
  public synchronized void setFullQualityFlag(boolean theFullQualityFlag) {
    itsFullQualityFlag = theFullQualityFlag;
  }

  /**
   * @see HdrcRenderControl
   */
  public synchronized boolean getFullQualityFlag() {
    return itsFullQualityFlag;
  }

  //--------------------------------------------------------------------------------------------
  // Public Methods.
  //--------------------------------------------------------------------------------------------

  public synchronized void start() {
    // Does nothing once disposed, since dispose drops the window. The thread runs at minimum
    // priority.
    if (!isRunning() && itsSeries3DWindow != null) {
      itsAnimationThread = new AnimationThread();
      itsAnimationThread.setPriority(Thread.MIN_PRIORITY);
      itsAnimationThread.start();
    }
  }
    
  public synchronized void stop() {
    if (isRunning()) {
      // The old thread may still be rendering its final frame after this. isRunning is already
      // false, so start can create a new thread at once.
      itsAnimationThread.interrupt();
      itsAnimationThread = null;
    }
  }
  
  //--------------------------------------------------------------------------------------------
  // Nested class: private AnimationThread
  //--------------------------------------------------------------------------------------------

  /**
   * This nested class encapsulates the series of steps for doing one matrix transform and render.
   */
  private class AnimationThread extends Thread {
    private MATRIX44D itsLatestTransform = null;

    protected AnimationThread() {
      super("AnimationThread for " + ThreeDAnimator.this.toString());
    }

    @Override
    public void run() {
      RenderControl aRenderControl = getSeries3DWindow().getRenderControl();
      if (aRenderControl == null) return;
      itsLatestTransform = null;
      RENDER_PARAMS aRenderParams = new RENDER_PARAMS();
      // The same mask is passed to the final renderFinal call.
      aRenderParams.setMask(62);
      try {
        while (!interrupted()) {
          long aStartTimeMillis = System.currentTimeMillis();
          // Without cached params, this frame only waits for its time slot.
          RENDER_PARAMS aCachedRendererParams = aRenderControl.getHdrcRenderParamsCached();
          if (aCachedRendererParams != null) {
            MATRIX44D aCachedTransform = aCachedRendererParams.getTransform();
            if (getStopOnExternalTransformChange()) {
              if (itsLatestTransform != null) {
                // The renderer's transform should still equal the one this thread set last; a
                // difference means something else moved the view. The first frame has nothing to
                // compare against.
                if (!hdrcMath.areMatricesEqual(aCachedTransform, itsLatestTransform)) {
                  // stop() clears the thread reference and interrupts this thread. The break still
                  // lets the final frame render.
                  ThreeDAnimator.this.stop();
                  break;
                }
              }
            }
            // The delta is applied to the renderer's current transform on every frame, so the
            // rotation accumulates.
            itsLatestTransform = aCachedTransform.mul(getDeltaTransform());
            aRenderParams.setTransform(itsLatestTransform);
            aRenderControl.setHdrcRenderParams(aRenderParams);
            if (getFullQualityFlag()) {
              aRenderControl.asHdrcRenderControl().renderFinal();
            }
            else {
              aRenderControl.asHdrcRenderControl().render();
            }
          }
          // Ensure a minimum delay of getDesiredFrameTimeMillis between cycles.
          long aSleepTime = aStartTimeMillis + getDesiredFrameTimeMillis() - System.currentTimeMillis();
          // For example, at 62 ms per frame a 40 ms render leads to a 22 ms sleep. An 80 ms render
          // gets no sleep, and the frame rate falls.
          if (aSleepTime > 0) {
            try {
              Thread.sleep(aSleepTime);
            }
            catch (InterruptedException anException) {
              // Interrupted while sleeping: leave the loop, but still render the final frame after
              // it. That final render runs on every normal exit, but not after an exception.
              break;
            }
          }
        }
        // Clean up: render a final frame.
        aRenderControl.asHdrcRenderControl().renderFinal(true, 62);
      } catch (Exception anException) {
        itsLogger.warn("Unknown exception in AnimationThread.run()", anException);
        // Clears the thread reference so that isRunning turns false and start can run again.
        ThreeDAnimator.this.stop();
      }
    }
  }

  //--------------------------------------------------------------------------------------------
  // Nested class: public ThreeDAnimatorBlob
  //--------------------------------------------------------------------------------------------

  /**
   * This nested static class is defined for persisting the state of a running animation.
   */
  public static class ThreeDAnimatorBlob implements XMLObject, Serializable {
    private static final long serialVersionUID = -6637364103346375214L;
    
    // XML tags:
    public final static String THREED_ANIMATOR_BLOB_NODE_NAME = "ThreeDAnimatorBlob";
    public final static String IS_RUNNING_TAG = "IsRunning";
    public final static String FRAMES_PER_SECOND_TAG = "FramesPerSecond";
    public final static String FULL_QUALITY_TAG = "FullQuality";
    public final static String DELTA_TRANSFORM_TAG = "DeltaTransform";
    public final static String STOP_ON_EXTERNAL_CHANGE_TAG = "StopOnExternalChange";
    
    // Data fields:
    private boolean itsIsRunning;
    private int itsFramesPerSecond;
    private boolean itsFullQualityFlag;
    private boolean itsStopOnExternalTransformChange;
    private String itsDeltaTransform;
    
    /**
     * Captures the animator's current settings and running state. initializefromBlob restarts the
     * animation if it was running.
     */
    public ThreeDAnimatorBlob(ThreeDAnimator theAnimator) {
      itsIsRunning = theAnimator.isRunning();
      itsFramesPerSecond = theAnimator.getFrameRate();
      itsFullQualityFlag = theAnimator.getFullQualityFlag();
      if (theAnimator.getDeltaTransform() != null) {
        itsDeltaTransform = hdrcMath.matrixToString(theAnimator.getDeltaTransform());
      }
      itsStopOnExternalTransformChange = theAnimator.getStopOnExternalTransformChange();
    }

    public ThreeDAnimatorBlob(Node theXmlNode) {
      readXML(theXmlNode);
    }

    // Implement the XMLObject interface

    @Override
    public String getNodeName() {
      return THREED_ANIMATOR_BLOB_NODE_NAME;
    }

    @Override
    public void readXML(Node theXmlNode) {
      // Tag names must match the ones written by writeXML.
      itsIsRunning = XMLUtility.getBoolean(theXmlNode, IS_RUNNING_TAG);
      itsFramesPerSecond = XMLUtility.getInteger(theXmlNode, FRAMES_PER_SECOND_TAG);
      itsFullQualityFlag = XMLUtility.getBoolean(theXmlNode, FULL_QUALITY_TAG);
      itsStopOnExternalTransformChange = XMLUtility.getBoolean(theXmlNode,
          STOP_ON_EXTERNAL_CHANGE_TAG);
      itsDeltaTransform = XMLUtility.getString(theXmlNode, DELTA_TRANSFORM_TAG);
    }

    @Override
    public void writeXML(XMLPrintStream thePrintStream) {
      thePrintStream.println(XMLUtility.startTag(getNodeName()));
      thePrintStream.printElement(IS_RUNNING_TAG, itsIsRunning);
      thePrintStream.printElement(FRAMES_PER_SECOND_TAG, itsFramesPerSecond);
      thePrintStream.printElement(FULL_QUALITY_TAG, itsFullQualityFlag);
      thePrintStream.printElement(STOP_ON_EXTERNAL_CHANGE_TAG, itsStopOnExternalTransformChange);
      thePrintStream.printElement(DELTA_TRANSFORM_TAG, itsDeltaTransform);
      thePrintStream.println(XMLUtility.endTag(getNodeName()));
    }
  }
}
