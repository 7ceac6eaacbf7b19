package com.torvodor.viewer.render3d;

import com.torvodor.lang.MutableDouble;
import com.torvodor.presentation.xml.XMLPrintStream;
import com.torvodor.presentation.xml.XMLUtility;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.viewer.command.threed.Zoom;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.container.threed.hdrcMath;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.util.BTOUtilities;
import com.torvodor.viewer.util.StudyUtils;
import com.fovia.hdrc.hdrcOctreeContext;
import com.fovia.hdrc.hdrcRenderControl;
import com.fovia.hdrc.hdrcRenderEngineContext;
import com.fovia.hdrc.hdrcServerContext;
import com.fovia.hdrc.hdrcVolumeDataContext;
import com.fovia.hdrc.utils.hdrc3DHelpers;
import com.fovia.hdrcsrv.MATRIX44D;
import com.fovia.hdrcsrv.RENDER_PARAMS;
import com.fovia.hdrcsrv.SIZE;
import com.fovia.hdrcsrv.VECTOR3D;
import com.fovia.hdrcsrv.VOLUME_DATA_PARAMS;
import com.fovia.hdrcsrv.VOLVISIMAGE;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.LineBorder;
import javax.vecmath.Point3d;

import org.apache.log4j.Logger;

/**
 * Implements viewer specific operations/API in hdrcRenderControl for interfacing with the 3D render engine.
 * 
 * @see hdrcRenderControl
 */
public class RenderControlSingle extends hdrcRenderControl implements RenderControl,
        RenderContext.RenderContextListener
{
    private static final long serialVersionUID = 1L;
    private static Logger itsLogger = Logger.getLogger(RenderControlSingle.class);
    private Orientation3D itsBaseOrientation;
    private RenderContext itsRenderContext;
    private boolean isZoomInCenterAndFillMode = true;
    private Orientation3D itsOrientationForFillMode = Orientation3D.UNKNOWN;
    private boolean isForMpr = false;
    private boolean isGroupedViewPort = false;
    private boolean is3DCloneWindow;
    private float itsInitialSlabThickness = 10;
    private static Object itsRenderContextUpdatingLock = new Object();
    private static Object itsRenderContextReleaseLock = new Object();
    private boolean isFullVolumeRendered = false;
    private boolean isInitialized = false;
    private boolean itsIsHighlighted = false;
    private boolean isBTOImageSet = false;
    private boolean isPanBTOImage = true;
    private boolean isDisposed = false;
    private boolean isTimerStopped = false;
    private RegionAnalysisAreaModel itsRegionAnalysisAreaModel = null;

    /**
     * Constructs a new object with the given initial size, orientation and display parameters.
     */
    public RenderControlSingle(RenderContext theRenderContext, RENDER_PARAMS theRenderParams,
            Orientation3D theBaseOrientation, Rectangle theInitialViewportSize, boolean theIsGroupedViewPort,
            boolean theIs3dCloneWindow, boolean theIsForMpr)
    {
        itsBaseOrientation = theBaseOrientation;
        if (theInitialViewportSize != null)
        {
            setSize(theInitialViewportSize.width, theInitialViewportSize.height);
        }

        // Make sure the given parameters carry the full set of initial render settings
        if (theRenderParams != null)
        {
            // Bits are ORed in, so flags the caller already set are kept. The caller's object is
            // modified.
            theRenderParams.Mask = theRenderParams.Mask | 1 | 0x100 | 0x4000 | 0x40 | 0x800 | 0x3e | 0x1000000;
        }
        isGroupedViewPort = theIsGroupedViewPort;
        isForMpr = theIsForMpr;
        if (isGroupedViewPort)
            isPanBTOImage = false;
        setShowOrientationCube(true);
        // This must follow the assignments of isForMpr and isGroupedViewPort, because the initial
        // params depend on isForMpr. It must precede the fill-mode check below, because it sets
        // isBTOImageSet.
        setRenderContext(theRenderContext, theRenderParams);
        // A best-to-orientation set keeps UNKNOWN as its fill-mode orientation. Other sets follow
        // the base orientation.
        if (!isBTOImageSet)
            itsOrientationForFillMode = itsBaseOrientation;

        setBorder();

        // don't show the FPS
        setShowFPSFlag(false);
    }

    /**
     * Performs the swap of the internal RenderControl's data in the server and client.
     * 
     * @param theControl the RENDER_CONTROL to be swapped
     * @param theServer the hdrcServerContext associated with the RENDER_CONTROL
     * @param theVolumnData the hdrcVolumeDataContext associated with the RENDER_CONTROL
     * @param theOctree the hdrcOctreeContext associated with the RENDER_CONTROL
     */
    private void doFrameSwap(hdrcRenderControl theControl, hdrcServerContext theServer,
            hdrcVolumeDataContext theVolumnData, hdrcOctreeContext theOctree)
    {
        try
        {
            // The render params are read before the session is released and restored after init,
            // so the viewport keeps its view across the swap. An IOException at any step aborts
            // the rest and is only logged.
            RENDER_PARAMS aCurrentRenderParams = null;
            if (theControl != null)
                aCurrentRenderParams = theControl.getRenderParams();

            // Pending renders are dropped and streaming is broken before the session is released,
            // so no queued request runs against the old contexts.
            if (m_queue != null)
            {
                m_queue.clearQueue();
                m_queue.breakStreaming();
            }

            if (theControl != null)
            {
                theControl.releaseSessionResources();

                // do the actual swap
                synchronized (m_queue)
                {
                    theControl.init(theServer, theVolumnData, theOctree);
                }
                theControl.setRenderParams(aCurrentRenderParams, false);
            }
        }
        catch (IOException anException)
        {
            itsLogger.error(anException.getMessage(), anException);
        }
    }

    /**
     * Wrapper method to doFrameSwap(RENDER_CONTROL, hdrcServerContext, hdrcVolumeDataContext, hdrcOctreeContext) which
     * extracts the proper pieces from a RenderContext object for swapping.
     * 
     * @param theRenderContext the RenderContext whose data is to be swapped into the local RENDER_CONTROL
     */
    private void doFrameSwap(RenderContext theRenderContext)
    {
        hdrcServerContext aServerContext = theRenderContext.getServerContext();
        hdrcVolumeDataContext aVolumeContext = theRenderContext.getVolumeContext();
        hdrcOctreeContext aOctreeContext = theRenderContext.getOctreeContext();

        doFrameSwap(this, aServerContext, aVolumeContext, aOctreeContext);
    }

    /**
     * Apply the current base orientation.
     */
    private void applyOrientation()
    {
        try
        {
            switch (itsBaseOrientation)
            {
                case INFERIOR:
                    setAxial();
                    break;
                case SUPERIOR:
                    setAntiAxial();
                    break;
                case LEFT:
                    setAntiSagittal();
                    break;
                case RIGHT:
                    setSagittal();
                    break;
                case ANTERIOR:
                    setCoronal();
                    break;
                case POSTERIOR:
                    setAntiCoronal();
                    break;
                case ALIGNED:
                    setCurrentOrientation(Orientation3D.ALIGNED);
                    break;
                // UNKNOWN and any other value fall back to axial. An IOException leaves the
                // current orientation and is only logged.
                case UNKNOWN:
                default:
                    setAxial();
                    break;
            }
        }
        catch (IOException anException)
        {
            itsLogger.warn("Could not apply orientation " + itsBaseOrientation.name() + ".", anException);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvodor.viewer.render3d.RenderControl#setAxial()
     */
    public void setAxial() throws IOException
    {
        // Without a context this does nothing. For best-to-orientation sets, axial and anti-axial
        // both map to ALIGNED.
        if (itsRenderContext != null)
        {
            if (isBTOImageSet)
            {
                setCurrentOrientation(Orientation3D.ALIGNED);
            }
            else
            {
                super.setAxial();
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvodor.viewer.render3d.RenderControl#setAntiAxial()
     */
    public void setAntiAxial() throws IOException
    {
        if (itsRenderContext != null)
        {
            if (isBTOImageSet)
            {
                setCurrentOrientation(Orientation3D.ALIGNED);
            }
            else
            {
                super.setAntiAxial();
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvodor.viewer.render3d.RenderControl#setCoronal()
     */
    public void setCoronal() throws IOException
    {
        if (itsRenderContext != null)
        {
            if (isBTOImageSet)
            {
                setCurrentOrientation(Orientation3D.ANTERIOR);
            }
            else
            {
                super.setCoronal();
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvodor.viewer.render3d.RenderControl#setAntiCoronal()
     */
    public void setAntiCoronal() throws IOException
    {
        if (itsRenderContext != null)
        {
            if (isBTOImageSet)
            {
                setCurrentOrientation(Orientation3D.POSTERIOR);
            }
            else
            {
                super.setAntiCoronal();
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvodor.viewer.render3d.RenderControl#setSagittal()
     */
    public void setSagittal() throws IOException
    {
        if (itsRenderContext != null)
        {
            if (isBTOImageSet)
            {
                setCurrentOrientation(Orientation3D.RIGHT);
            }
            else
            {
                super.setSagittal();
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvodor.viewer.render3d.RenderControl#setAntiSagittal()
     */
    public void setAntiSagittal() throws IOException
    {
        if (itsRenderContext != null)
        {
            if (isBTOImageSet)
            {
                setCurrentOrientation(Orientation3D.LEFT);
            }
            else
            {
                super.setAntiSagittal();
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvodor.viewer.render3d.RenderControl#setCurrentOrientation(com.torvodor.viewer.render3d.RenderControl.Orientation3D)
     */
    public void setCurrentOrientation(Orientation3D theOrientation)
    {
        // Only best-to-orientation image sets are handled here. For any other set, or when there
        // is no context, this does nothing, including for ALIGNED.
        if (itsRenderContext != null && isBTOImageSet)
        {
            Dimension aWindowSize = new Dimension(getWidth(), getHeight());
            MATRIX44D aTransform = new MATRIX44D();
            MutableDouble aZoom = new MutableDouble(1.0);

            // Panning is turned off for ANTERIOR and POSTERIOR, and for grouped viewports, where
            // isPanBTOImage is false.
            BTOUtilities.get3DTransformParams(itsRenderContext.getImageSet(), Zoom.ZoomType.INTELLIGENT, 1.0,
                    aWindowSize, aZoom, aTransform, (isPanBTOImage) && ((theOrientation != Orientation3D.ANTERIOR)
                    && (theOrientation != Orientation3D.POSTERIOR)));

            // volume mapping will require rotation of the transform to get into the appropriate orientation
            RENDER_PARAMS aRenderParams = getHdrcRenderParamsCached();

            // Strict definition of left, right, anterior, posterior assumes the following rotation
            if ((theOrientation == Orientation3D.ANTERIOR) || (theOrientation == Orientation3D.POSTERIOR))
            {
                // These rotations must match those in updateImageSizeForBTO. Otherwise its matrix
                // comparison never matches and resizing loses the fit.
                MATRIX44D rotationMatrix = MATRIX44D.createRotateYMatrix(Math.PI / 2);
                aRenderParams.setTransform(aTransform.mul(rotationMatrix));
            }
            else if ((theOrientation == Orientation3D.LEFT) || (theOrientation == Orientation3D.RIGHT))
            {
                MATRIX44D rotationMatrix = MATRIX44D.createRotateXMatrix(Math.PI / 2);
                aRenderParams.setTransform(aTransform.mul(rotationMatrix));
            }
            else
            {
                aRenderParams.setTransform(aTransform);
            }

            aRenderParams.setZoom(aZoom.floatValue());

            // 126 is 0x7e, the same set of bits updateImageSizeForBTO uses when it replaces
            // transform and zoom.
            int aMask = 126;

            aRenderParams.setMask(aRenderParams.getMask() | aMask);

            try
            {
                setHdrcRenderParams(aRenderParams);
                renderFinal(false);
            }
            catch (Exception ex)
            {
                // Failures are logged without the exception and the view is left as it was.
                itsLogger.error("setAutoOrientation: Failed to set automatic orientation");
            }
        }
    }

    /**
     * Swaps the data of the updated RenderContext into this viewport.
     * 
     * @param theRenderContext the RenderContext that was updated; must be the one associated with this viewport
     */
    public synchronized void renderContextUpdated(RenderContext theRenderContext)
    {
        // Checked only when assertions are enabled. The lock order is this control first, then the
        // server context.
        assert (theRenderContext.equals(itsRenderContext));

        // do the actual swap
        synchronized (itsRenderContext.getServerContext())
        {
            doFrameSwap(theRenderContext);
        }
    }

    /**
     * Retrieves the RenderContext associated with this instance of RenderControl.
     * 
     * @return the RenderContext associated with this instance of RenderControl.
     */
    public synchronized RenderContext getRenderContext()
    {
        return itsRenderContext;
    }

    public void setBounds(int theXIndex, int theYIndex, int theWidth, int theHeight)
    {
        // The superclass is called only when the bounds actually change, so repeated identical
        // layouts do nothing.
        Rectangle rect = getBounds();
        if ((rect.getHeight() != theHeight) || (rect.getWidth() != theWidth) || (rect.getX() != theXIndex)
                || (rect.getY() != theYIndex))
            super.setBounds(theXIndex, theYIndex, theWidth, theHeight);
    }

    public void updateImageSize(boolean theDoZoom)
    {
        // The old size is kept before m_width and m_height are overwritten, because the zoom ratio
        // and the best-to-orientation check need it.
        int oldWidth = m_width;
        int oldHeight = m_height;
        m_width = getWidth();
        m_height = getHeight();

        // A Mask of 0 means the cache has not been filled, so the params are fetched from the
        // engine. Otherwise a clone is used, so clearing the masks below does not touch the cache.
        RENDER_PARAMS rp = getRenderParamsCached();
        if (rp.Mask == 0)
            try
            {
                rp = getRenderParams();
            }
            catch (IOException e)
            {
            }
        else
            rp = rp.ourClone();
        if (rp == null)
            return;
        // Masks start empty so that only fields changed below are sent. If nothing changes,
        // nothing is sent and no render happens.
        rp.FlagsMask = 0;
        rp.Mask = 0;

        if (theDoZoom)
        {
            // A best-to-orientation adjustment takes precedence. Auto-adjust and center-and-fill
            // apply only when it returns false.
            boolean updated = updateImageSizeForBTO(oldWidth, oldHeight, m_width, m_height, rp);
            if (!updated)
            {
                if (m_bAutoAdjustZoom)
                {
                    rp.Mask |= 0x40;
                    float oldDiag = (float) Math.sqrt(oldWidth * oldWidth + oldHeight * oldHeight);
                    // Scales zoom by the ratio of the new to the old window diagonal so the volume
                    // keeps its share of the window. For example, 400x300 has a diagonal of 500
                    // and 800x600 has 1000, so a zoom of 1.5 becomes 3.0. The result is then
                    // clamped to the range 0.001 to 16.
                    float newDiag = (float) Math.sqrt(m_width * m_width + m_height * m_height);
                    rp.Zoom *= newDiag / oldDiag;
                    // Safety clamping
                    rp.Zoom = Math.max(rp.Zoom, 0.001f);
                    rp.Zoom = Math.min(rp.Zoom, 16);
                }
                // Center-and-fill overrides any auto-adjusted zoom computed just above.
                if (isZoomInCenterAndFillMode)
                {
                    rp.Zoom = Render3dUtils.getCenterAndFillZoomValue(this);
                    rp.Mask |= 0x40;
                }
            }
        }

        // Control transfered image size, with a minimum of 16 in each direction
        SIZE size = rp.RenderImageSize;
        int widMod16 = getImageWidth(m_width);
        int hgtMod16 = getImageHeight(m_height);

        // A new size is sent only when it differs from the current one. Each side is at least 16.
        if ((size.cx != widMod16) || (size.cy != hgtMod16))
        {
            SIZE sz = new SIZE();
            sz.cx = Math.max(16, widMod16);
            sz.cy = Math.max(16, hgtMod16);
            rp.Mask |= 0x1000000;
            rp.RenderImageSize = sz;
        }

        if (rp.Mask != 0)
        {
            try
            {
                setRenderParams(rp, false);
                renderFinal(false);
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Helper function to {@link #updateImageSize(boolean)}. Related to BTO. Returns true if RENDER_PARAMS were both set
     * and updated.
     * 
     * @param theOldWidth Image width to transform from
     * @param theOldHeight Image height to transform from
     * @param theNewWidth Image width to transform to
     * @param theNewHeight Image height to transform to
     * @param theRenderParams Params to transform
     * @return true if BTO was successful
     */
    public boolean updateImageSizeForBTO(int theOldWidth, int theOldHeight, int theNewWidth, int theNewHeight,
            RENDER_PARAMS theRenderParams)
    {
        ReadOnlyImageSet anImageSet = itsRenderContext.getImageSet();

        // Returns false without touching theRenderParams for any other image set.
        if (!isBTOImageSet)
            return false;

        Dimension anOldWindowSize = new Dimension(theOldWidth, theOldHeight);
        Dimension aNewWindowSize = new Dimension(theNewWidth, theNewHeight);

        MutableDouble anIntelligentZoom = new MutableDouble(1.0);
        MATRIX44D anIntelligentTransform = new MATRIX44D();

        // Calculate the intelligent transform for the old window. Then compare
        // this to the current render params. If the calculated transform
        // matches the current render params, then the viewport is BTO.
        // So.... set the transform to the transform we *would have* calculated
        // for the *new* window and right away we have our BTO transform.
        // Panning is off for ANTERIOR and POSTERIOR, as in setCurrentOrientation.
        boolean aPanIntelligent = isPanBTOImage && (itsBaseOrientation != Orientation3D.ANTERIOR)
                && (itsBaseOrientation != Orientation3D.POSTERIOR);
        BTOUtilities.get3DTransformParams(anImageSet, Zoom.ZoomType.INTELLIGENT, 1.0, anOldWindowSize,
                anIntelligentZoom, anIntelligentTransform, aPanIntelligent);

        MATRIX44D rotationMatrix = null;
        if ((itsBaseOrientation == Orientation3D.ANTERIOR) || (itsBaseOrientation == Orientation3D.POSTERIOR))
        {
            rotationMatrix = MATRIX44D.createRotateYMatrix(Math.PI / 2);
        }
        else if ((itsBaseOrientation == Orientation3D.LEFT) || (itsBaseOrientation == Orientation3D.RIGHT))
        {
            rotationMatrix = MATRIX44D.createRotateXMatrix(Math.PI / 2);
        }

        if (rotationMatrix != null)
            anIntelligentTransform = anIntelligentTransform.mul(rotationMatrix);

        double aTolerance = 0.001;
        // The tolerance of 0.001 applies to both the matrix and the zoom. Any user pan, rotate or
        // zoom beyond it means the view is no longer best-to-orientation, so it is left alone.
        if (hdrcMath.areMatricesEqual(anIntelligentTransform, theRenderParams.Transform, aTolerance)
                && (Math.abs(anIntelligentZoom.doubleValue() - theRenderParams.Zoom) < aTolerance))
        {
            // When the size is unchanged, true is still returned, but the params are left
            // untouched.
            if ((theOldWidth != theNewWidth) || (theOldHeight != theNewHeight))
            {
                // Window is resizing. Adjust transform.
                MutableDouble aZoom = new MutableDouble(1.0);
                MATRIX44D aTransform = new MATRIX44D();

                BTOUtilities.get3DTransformParams(anImageSet, Zoom.ZoomType.INTELLIGENT, 1.0, aNewWindowSize, aZoom,
                        aTransform, aPanIntelligent);

                if (rotationMatrix != null)
                    aTransform = aTransform.mul(rotationMatrix);

                theRenderParams.setTransform(aTransform);
                theRenderParams.setZoom(aZoom.floatValue());
                // The current params were still the intelligent fit for the old window, so they
                // are replaced with the fit for the new window. The same rotation as above is
                // applied so that the next resize still recognises the transform.
                theRenderParams.Mask |= 0x7e;
            }

            // Keep the intelligent fit for auto-resizing windows
            return true;
        }

        // At this point, it's possible that the window is BTO with a fixed zoom. Handle this case.
        int aCurrentZoomPercent = Math.round(100 * theRenderParams.Zoom);

        // A fixed zoom counts as best-to-orientation only if the transform also matches the
        // fixed-zoom transform for the old window.
        if (Zoom.getFixedZoomAmounts().contains(aCurrentZoomPercent))
        {
            MATRIX44D aFixedZoomTransform = new MATRIX44D();
            BTOUtilities.get3DTransformParams(anImageSet, Zoom.ZoomType.FIXED, theRenderParams.Zoom, anOldWindowSize,
                    null, aFixedZoomTransform, isPanBTOImage);
            if (rotationMatrix != null)
                aFixedZoomTransform = aFixedZoomTransform.mul(rotationMatrix);

            if (hdrcMath.areMatricesEqual(aFixedZoomTransform, theRenderParams.Transform, aTolerance))
            {
                MATRIX44D aTransform = new MATRIX44D();

                BTOUtilities.get3DTransformParams(anImageSet, Zoom.ZoomType.FIXED, theRenderParams.Zoom,
                        aNewWindowSize, null, aTransform, isPanBTOImage);
                if (rotationMatrix != null)
                    aTransform = aTransform.mul(rotationMatrix);

                theRenderParams.setTransform(aTransform);
                // Do not change zoom, just keep the fixed zoom
                theRenderParams.Mask |= 0x3e;
                return true;
            }
        }
        // false tells the caller to fall back to the generic zoom handling.
        return false;
    }

    /**
     * Called after the RenderContext has been updated with new RENDER_PARAMS or data source.
     * 
     * @param theRenderContext the RenderContext whose RENDER_PARAMS or data source was updated
     */
    public void finishedRenderContextUpdated(RenderContext theRenderContext)
    {
        // This pairs with prepareRenderContextUpdated and re-enables final renders with a timeout
        // of 500.
        synchronized (m_queue)
        {
            m_queue.setNoFinalRenders(false);
            m_queue.setFinalRenderTimeout(500L);
        }
    }

    /**
     * Called before the RenderContext is updated with new RENDER_PARAMS or data source.
     * 
     * @param theRenderContext the RenderContext whose RENDER_PARAMS or data source is about to be updated
     */
    public void prepareRenderContextUpdated(RenderContext theRenderContext)
    {
        // Final renders are suspended and pending work is dropped while the context changes. A
        // timeout of -1 is set until finishedRenderContextUpdated restores it.
        synchronized (m_queue)
        {
            m_queue.setNoFinalRenders(true);
            m_queue.clearQueue();
            m_queue.breakStreaming();
            m_queue.setFinalRenderTimeout(-1L);
        }
    }

    /**
     * Called by the garbage collector before this object is reclaimed. The local rendercontext is checked to make sure
     * it has been disposed. If not, dispose is called and a warning is written to the logs.
     */
    public void finalize() throws Throwable
    {
        // A non-null context means dispose was never called, because dispose always clears it.
        if (itsRenderContext != null)
        {
            itsLogger.warn("finalize:  dispose not called correctly, possible memory leak");
            dispose(null, false);
        }

        super.finalize();
    }

    /**
     * Is this object initialized (ie. have is had its render parameters set?)
     * 
     * @return true if initialized, false otherwise
     */
    public boolean isInitialized()
    {
        return isInitialized;
    }

    /**
     * Return hdrcRenderControl object.
     * 
     * @return hdrcRenderControl object
     */
    public hdrcRenderControl asHdrcRenderControl()
    {
        return this;
    }

    /**
     * Return hdrcRenderEngineContext object associated with this hdrcRenderControl's RenderEngine
     * 
     * @return the hdrcRenderEngineContext object associated with this hdrcRenderControl's RenderEngine
     */
    public hdrcRenderEngineContext getHdrcRenderEngineContext()
    {
        return getRenderEngineContext();
    }

    /**
     * Sets the render parameters of this viewport by sending them to the render engine and refreshing the viewport.
     * 
     * @param theRenderParams the RENDER_PARAMS to be set
     * 
     * @return 0 is successful, otherwise error encountered
     */
    public int setHdrcRenderParams(RENDER_PARAMS theRenderParams) throws IOException
    {
        return setRenderParams(theRenderParams);
    }

    /**
     * Sets the render parameters of this viewport by sending them to the render engine and refreshing the viewport.
     * 
     * @param theRenderParams the RENDER_PARAMS to be set
     * @param theNotify the notify flag passed on to setRenderParams
     * @return the result of setRenderParams
     */
    public int setHdrcRenderParams(RENDER_PARAMS theRenderParams, boolean theNotify) throws IOException
    {
        return setRenderParams(theRenderParams, theNotify);
    }

    /**
     * Gets the render parameters for this viewport, which is by querying the render engine.
     * 
     * @return the RENDER_PARAMS for this viewport
     */
    public RENDER_PARAMS getHdrcRenderParams() throws IOException
    {
        return getRenderParams();
    }

    /**
     * Gets the locally cached render parameters.
     * 
     * @return the local cached RENDER_PARAMS
     */
    public RENDER_PARAMS getHdrcRenderParamsCached()
    {
        return getRenderParamsCached();
    }

    /**
     * Gets the locally cached volume data parameters.
     * 
     * @return the local cached VOLUME_DATA_PARAMS, or null if not available
     */
    public VOLUME_DATA_PARAMS getHdrcVolumeDataParamsCached()
    {
        VOLUME_DATA_PARAMS aVolumeDataParams = null;
        hdrcVolumeDataContext aVolumeDataContext = getVolumeDataContext();
        if (aVolumeDataContext != null)
        {
            try
            {
                aVolumeDataParams = aVolumeDataContext.getVolumeDataParams(true);
            }
            catch (IOException anException)
            {
                itsLogger.warn("Could not retrieve cached volume data parameters.", anException);
            }
        }

        return aVolumeDataParams;
    }

    /**
     * Sets the base orientation for this viewport. If theRefresh is true, this method will attempt to change the RENDER
     * PARAMS for the viewport to the new base orientation. Setting the base orientation will not change the current
     * orientation unless theRefresh is explicitly set to true.
     * 
     * @param theBaseOrientation the new base orientation for this viewport
     * @param theRefresh if true, change the current RENDER_PARAMS to match the new base orientation
     */
    public void setBaseOrientation(Orientation3D theBaseOrientation, boolean theRefresh)
    {
        itsBaseOrientation = theBaseOrientation;
        if (!isBTOImageSet)
            itsOrientationForFillMode = itsBaseOrientation;
        setBorder();

        if (theRefresh)
        {
            applyOrientation();
        }
    }

    /**
     * Retrieves the base orientation for this viewport.
     * 
     * @return the base orientation
     */
    public Orientation3D getBaseOrientation()
    {
        return itsBaseOrientation;
    }

    public boolean isClonedWindow()
    {
        return is3DCloneWindow;
    }

    public boolean isGroupedWindow()
    {
        return isGroupedViewPort;
    }

    /**
     * Method to update the RenderContext of this object. If theRenderParams is null, the newly added RenderContext is
     * inspected and the proper default RENDER_PARAMS are applied to this viewport. If new RENDER_PARAMS are provided,
     * they are simply applied to the viewport. Note that this method does NOT release the old RenderContext, but simply
     * adds itself to the new one.
     * 
     * @param theRenderContext the new RenderContext to be associated with this viewport
     * @param theRenderParams the new RENDER_PARAMS to be applied (if null, default RENDER_PARAMS based on the new
     *        RenderContext are used)
     */
    public void setRenderContext(RenderContext theRenderContext, RENDER_PARAMS theRenderParams)
    {
        // The lock is static, so context changes are serialized across every instance. The new
        // context is stored even when it cannot be initialized. In that case init is skipped,
        // isInitialized keeps its old value and the control is not added as a listener.
        synchronized (itsRenderContextUpdatingLock)
        {
            itsRenderContext = theRenderContext;
            
            if ((theRenderContext != null) && 
                ( itsRenderContext.getServerContext() != null) && 
                ( itsRenderContext.getVolumeContext() != null) && 
                ( itsRenderContext.getOctreeContext() != null) && 
                  itsRenderContext.is3DServerRunning() )
            {
                try
                {
                init(itsRenderContext.getServerContext(), itsRenderContext.getVolumeContext(), itsRenderContext
                        .getOctreeContext());

                // Add it to the render context listeners to get updates on the data or vc state
                itsRenderContext.addhdrcRenderControl(this);

                setBackground(Color.black);
                setForeground(Color.black);

                RENDER_PARAMS aRenderParams = theRenderParams;
                if (aRenderParams == null)
                {
                    // Without explicit params, the defaults come from the context. The series UID
                    // is null when the image set has no first image or that image has no owner.
                    if (isForMpr)
                        aRenderParams = Render3dUtils.getInitialMprRenderParams(this, theRenderContext);
                    else
                        aRenderParams = Render3dUtils.getInitial3dRenderParams(this, (theRenderContext.getImageSet()
                                .getFirstImage() != null) ? (theRenderContext.getImageSet().getFirstImage().getOwner() != null) ? theRenderContext.getImageSet().getFirstImage().getOwner().getSeriesInstanceUID() : null : null);
                }

                if (aRenderParams != null)
                {
                    setRenderParams(aRenderParams);
                    isInitialized = true;
                    // isBTOImageSet is known only after the initial params are applied.
                    // Orientation and fill-mode decisions that depend on it must run after this
                    // call.
                    isBTOImageSet = StudyUtils.isBTOImageSet(theRenderContext.getImageSet());
                    itsLogger.debug("initial slab thickness: " + itsInitialSlabThickness);
                    itsInitialSlabThickness = aRenderParams.getSlabThickness();
                }
                }
                catch (IOException anException)
                {
                	itsLogger.warn("setRenderContext failed "+anException.getMessage());
                }
            }
        }
    }

    public synchronized void writeXML(XMLPrintStream theStream)
    {
        try
        {
            boolean anIsMprWindow = false;
            boolean aHasColourMap = false;
            if (getParent() instanceof AbstractSeries3DWindow)
            {
                AbstractSeries3DWindow aParent = (AbstractSeries3DWindow) getParent();
                anIsMprWindow = aParent.isMprWindow();
                aHasColourMap = (aParent.getColourMapName(0) != null);
            }
            theStream.println(XMLUtility.startTag(this.getClass().getName()));
            
            // for mpr windows, include the color data only if a colormap is applied.
            // for non mpr windows, always include it.
            String aCompressRenderControlString = RenderParamXMLWrapper.getInstance().compressRenderControlString(
                    getRenderParamsCached(),!anIsMprWindow || aHasColourMap) ;
            theStream.print(aCompressRenderControlString);
            
            // Center-and-fill is stored as SCALE_TO_FIT, otherwise as MAGNIFY.
            theStream.printElement("PresentationMode", (this.isZoomInCenterAndFillMode) ? PresentationState.PresentationMode.SCALE_TO_FIT.name() : PresentationState.PresentationMode.MAGNIFY.name());
            theStream.printElement("FillModeOrient", itsOrientationForFillMode.name());
            theStream.println(XMLUtility.endTag(this.getClass().getName()));
        }
        catch (Exception anException)
        {
            itsLogger.error("Caught exception while parsing the xml", anException);
        }
    }

    public BufferedImage getOffScreenRenderedImage(boolean showOrientationCube) throws IOException
    {
        BufferedImage aPImgBuffer = null;
        // A clone is sent to the engine, so the cached params are left unchanged by this
        // off-screen render.
        RENDER_PARAMS aTemp = getRenderParamsCached().ourClone();

        hdrcRenderEngineContext aRenderEngine = getRenderEngineContext();
        aRenderEngine.setRenderParams(aTemp);

        VOLVISIMAGE aReq = new VOLVISIMAGE();
        VOLVISIMAGE aRes = new VOLVISIMAGE();
        aReq.Stage = 1;
        aRenderEngine.render(aReq, aRes);

        SIZE aRenderImageSize = aTemp.RenderImageSize;

        // map the engine's image type to the matching BufferedImage type
        int btype = 0;
        // An unmapped type leaves btype at 0, which is TYPE_CUSTOM. The BufferedImage constructor
        // rejects it, so all three attempts fail and null is returned.
        switch (aRes.Type)
        {
            case 257:
                btype = BufferedImage.TYPE_BYTE_GRAY;
                break;
            case 514:
                btype = BufferedImage.TYPE_USHORT_GRAY;
                break;
            case 1027:
                btype = BufferedImage.TYPE_3BYTE_BGR;
                break;
        }

        if (aRes.Data != null)
        {
            int count = 0;
            // Creation is tried up to three times. Failures are only logged.
            do
            {
                try
                {
                    aPImgBuffer = new BufferedImage(aRenderImageSize.cx, aRenderImageSize.cy, btype);
                }
                catch (Exception anException)
                {
                    itsLogger.warn("Error while getting the buffer image.", anException);
                }
                count++;
            }
            while (aPImgBuffer == null && count < 3);
            if (aPImgBuffer != null)
            {
                WritableRaster aRas = aPImgBuffer.getRaster();
                DataBuffer aDataBuffer = aRas.getDataBuffer();
                // 16-bit samples take two bytes each, low byte first.
                boolean aIsUShort = (aDataBuffer instanceof DataBufferUShort);
                int aNeededBytes = aIsUShort ? aDataBuffer.getSize() * 2
                        : ((DataBufferByte) aDataBuffer).getData().length;
                byte[] aImmdata = aRes.Data;
                // Pixels are copied only when the engine returned at least a full buffer.
                // Otherwise the blank image is returned.
                if (aNeededBytes <= aImmdata.length)
                {
                    if (aIsUShort)
                        ByteBuffer.wrap(aImmdata).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                                .get(((DataBufferUShort) aDataBuffer).getData());
                    else
                        System.arraycopy(aImmdata, 0, ((DataBufferByte) aDataBuffer).getData(), 0, aNeededBytes);
                    RENDER_PARAMS aRenderParams = getRenderParamsCached();
                    if (showOrientationCube && (aRenderParams != null)){
                    	// The cube side is 15% of the mean of width and height, clamped to between
                    	// 60 and 100. For example, 400x300 gives 52, raised to 60, and 800x600
                    	// gives 105, cut to 100. It is placed in the bottom-right corner of the
                    	// viewport size.
                    	int aCubeSize = ((m_width + m_height) >> 1) * 15 / 100;
		                aCubeSize = Math.max(aCubeSize, 60);
		                aCubeSize = Math.min(aCubeSize, 100);
                        hdrc3DHelpers.drawOrientationCube(aPImgBuffer.getGraphics(), m_UIColor3, 
                                                                                 m_UIColor2, 
                                                                                 m_width - aCubeSize,
                					                                                 m_height - aCubeSize,
                					                                                 aCubeSize, 
                					                                                 aCubeSize, 
                					                                                 aRenderParams);
                    }
                    // Copy into an RGB image without a transparency channel.
                    BufferedImage aBufferedImage = new BufferedImage(aPImgBuffer.getWidth(),
                    		aPImgBuffer.getHeight(), BufferedImage.TYPE_INT_RGB);
                    Graphics aGraphics = aBufferedImage.getGraphics();
                    aGraphics.drawImage(aPImgBuffer, 0, 0, aPImgBuffer.getWidth(),
                    		aPImgBuffer.getHeight(), null);
                    
                    aPImgBuffer = aBufferedImage;
                }

            }
            else
            {
                itsLogger.error("Failed to create buffered image ");
            }
        }

        return aPImgBuffer;
    }

    public void setCenterAndFillMode(boolean theCenterAndFillMode)
    {
        isZoomInCenterAndFillMode = theCenterAndFillMode;
    }

    public void setCenterAndFillMode(boolean theCenterAndFillMode, Orientation3D theOrientation)
    {
        isZoomInCenterAndFillMode = theCenterAndFillMode;
        itsOrientationForFillMode = (theOrientation == null) ? Orientation3D.UNKNOWN : theOrientation;
    }

    public boolean getCenterAndFillMode()
    {
        return isZoomInCenterAndFillMode;
    }

    public Orientation3D getOrientationForFillMode()
    {
        return itsOrientationForFillMode;
    }

    public boolean isValidTransformation(MATRIX44D theTransform)
    {
        return isValidTransformation(theTransform, false);
    }

    /**
     * A transform is valid only when it lies strictly inside the volume: between 1% and 99%, or
     * between 0% and 100% when useFullVolume is set. Any exception gives false.
     */
    public boolean isValidTransformation(MATRIX44D theTransform, boolean useFullVolume)
    {
        double aPercentageIntoVolume;
        try
        {
            aPercentageIntoVolume = 0.0;
            
            VOLUME_DATA_PARAMS aVolumeDataParams = getHdrcVolumeDataParamsCached();
            VECTOR3D[] aVolumeBoxPoints = hdrc3DHelpers.getVolumeBoxPoints(aVolumeDataParams);
            aPercentageIntoVolume = hdrc3DHelpers.getPercentageIntoVolume(theTransform, aVolumeBoxPoints);

            if (useFullVolume)
                return (aPercentageIntoVolume < 100.0 && aPercentageIntoVolume > 0.0) ? true : false;
            else
                return (aPercentageIntoVolume < 99.0 && aPercentageIntoVolume > 1.0) ? true : false;
        }
        catch (Exception anException)
        {
            itsLogger.warn(anException.getMessage());
        }

        return false;
    }

    public void setCvrInFullVolume(boolean theCvrInFullVolume)
    {
        isFullVolumeRendered = theCvrInFullVolume;
    }

    public boolean getCvrInFullVolume()
    {
        return isFullVolumeRendered;
    }

    /**
     * Returns an empty string for a null point. The model is created on first use and needs the
     * parent to be an AbstractSeries3DWindow. It keeps the parent's image set from that moment on.
     */
    public String getValuesForProbe(Point the2DPoint)
    {
        String result = "";
        if (the2DPoint != null)
        {
            if (itsRegionAnalysisAreaModel == null)
                itsRegionAnalysisAreaModel = new RegionAnalysisAreaModel(new Point3d(0, 0, 0), 0.0, ((AbstractSeries3DWindow) getParent()).getImageSet(), ((AbstractSeries3DWindow) getParent()).getStudyManager(), (AbstractSeries3DWindow) getParent(), null, null);

            result = itsRegionAnalysisAreaModel.getPixelForPoint(the2DPoint);
        }
        return result;
    }

    public String getROIStatistics(Point theTop, Point theBottom, Point theLeft, Point theRight)
    {
        // The rectangle is built from the four extreme points of the shape.
        Point upperLeftPoint = new Point(theLeft.x, theTop.y);
        Point bottomRightPoint = new Point(theRight.x, theBottom.y);

        if (itsRegionAnalysisAreaModel == null)
            itsRegionAnalysisAreaModel = new RegionAnalysisAreaModel(new Point3d(0, 0, 0), 0.0, ((AbstractSeries3DWindow) getParent()).getImageSet(), ((AbstractSeries3DWindow) getParent()).getStudyManager(), (AbstractSeries3DWindow) getParent(), null, null);

        itsRegionAnalysisAreaModel.calculateAreaMeasurements(upperLeftPoint, bottomRightPoint, (AbstractSeries3DWindow) getParent());
        return itsRegionAnalysisAreaModel.getLabelString();
    }

    public int[] getPixelValuesInEllipse(Point theTop, Point theBottom, Point theLeft, Point theRight)
    {
        // Radii use integer halves of the extents. For example, left 10 and right 21 give a radius
        // of 5 and a center of 15. A zero radius on either axis returns null.
        int aAxisRadiusX = Math.abs(theRight.x - theLeft.x) / 2;
        int aAxisRadiusY = Math.abs(theBottom.y - theTop.y) / 2;
        int theCenterX = theLeft.x + aAxisRadiusX;
        int theCenterY = theTop.y + aAxisRadiusY;
        int aCntX, aCntY;

        // Collect the screen points inside the ellipse
        if (aAxisRadiusX > 0 && aAxisRadiusY > 0)
        {
            int aCounts = 0;
            int aPositionMN;
            int aPositionMD;
            Point[] aPoints = null;

            try
            {
                // The array is sized for the full bounding box, so it can hold every point. It may
                // be only partly filled, which is why aCounts is passed on rather than its length.
                aPoints = new Point[(aAxisRadiusX * 2 + 1) * (aAxisRadiusY * 2 + 1)];
                int aSlopeMD = aAxisRadiusY * aAxisRadiusY;
                int aSlopeMN = aAxisRadiusX * aAxisRadiusX;
                aPositionMD = 0;
                aPositionMN = aAxisRadiusX * aAxisRadiusX * aAxisRadiusY;
                int aPositionX = 0;
                int aPositionY = aAxisRadiusY;
                int aBalance = 0;
                // This is an incremental ellipse walk. Each time the balance goes negative, the
                // span from -x to +x is emitted on both rows at +y and -y. The center row is added
                // separately after the loop.
                while (aPositionY > 0 || aPositionX < aAxisRadiusX)
                {
                    if (aBalance < 0)
                    {
                        aBalance += aPositionMN;
                        aPositionMN -= aSlopeMN;
                        int[] aRows = { theCenterY - aPositionY, theCenterY + aPositionY };
                        for (aCntX = theCenterX - aPositionX; aCntX <= theCenterX + aPositionX; aCntX++)
                        {
                            for (int aYi = 0; aYi < 2; aYi++)
                            {
                                aCntY = aRows[aYi];
                                aPoints[aCounts] = new Point();
                                aPoints[aCounts].x = aCntX;
                                aPoints[aCounts].y = aCntY;
                                aCounts++;
                            }
                        }
                        aPositionY--;
                    }
                    if (aBalance >= 0)
                    {
                        aPositionMD += aSlopeMD;
                        aBalance -= aPositionMD;
                        aPositionX++;
                    }
                }
                for (aCntX = theCenterX - aAxisRadiusX; aCntX <= theCenterX + aAxisRadiusX; aCntX++)
                {
                    aCntY = theCenterY;
                    aPoints[aCounts] = new Point();
                    aPoints[aCounts].x = aCntX;
                    aPoints[aCounts].y = aCntY;
                    aCounts++;
                }

                // A clone is changed, so the cached RenderType stays as it was.
                RENDER_PARAMS aRenderParams = getHdrcRenderParamsCached().ourClone();
                aRenderParams.RenderType = 2048;

                return getRenderContext().getPixelValuesForImagePoints(aCounts, aPoints, aRenderParams);
            }
            catch (Exception theException)
            {
                itsLogger.error("Exception while getting the Region Analysis values", theException);
            }
        }
        return null;

    }

    public void setBorderHighlight(boolean theIsHighlighted)
    {
        itsIsHighlighted = theIsHighlighted;
        setBorder();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvodor.viewer.render3d.RenderControl#transformationToBeApplied(com.torvodor.viewer.command.threed.Zoom$ZoomType,
     * double, java.awt.Dimension)
     */
    public MATRIX44D transformationToBeApplied(Zoom.ZoomType theZoomType, double theInputZoom, Dimension theWindowSize)
    {
        // Right now the only transform we will compute here is the BTO transform
        MATRIX44D aTransform = null;

        // Returns null unless the set is best-to-orientation and the base orientation is not LEFT,
        // RIGHT, ANTERIOR or POSTERIOR. Callers must handle null. The computed zoom is discarded.
        if ((isBTOImageSet) && (itsBaseOrientation != Orientation3D.LEFT) && (itsBaseOrientation != Orientation3D.RIGHT) && (itsBaseOrientation != Orientation3D.ANTERIOR) && (itsBaseOrientation != Orientation3D.POSTERIOR))
        {
            aTransform = new MATRIX44D();
            MutableDouble aZoom = new MutableDouble(1.0);

            BTOUtilities.get3DTransformParams(itsRenderContext.getImageSet(), theZoomType, theInputZoom, theWindowSize, aZoom, aTransform, isPanBTOImage);
        }

        return aTransform;
    }

    /**
     * {@inheritDoc}
     */
    /*
     * The freeing of server resources and the removal of the View from the parent container are done by a separate
     * thread, off the AWT event thread.
     */
    public void dispose(final AbstractSeries3DWindow theParent, final boolean theRemoveAll)
    {
        if (itsRenderContext != null && itsRenderContext.getImageSet() != null)
            itsLogger.debug("dispose: removing control associated with " + itsRenderContext.getImageSet().getImageSetDescription());

        // The order matters: hide first, then stop the redraw threads and timers, then release.
        // This keeps no repaint or timer tick from rendering against resources being released.
        setVisible(false);

        // Hit the pause button stops the redrawing thread and the timers that
        // would otherwise continue redrawing.

        try
        {
            stopThreads();
        }
        catch (InterruptedException theException)
        {
            /*
             * This exception happens when we're not able to stop the timer thread correctly in a timely fashion.
             * Not much we can do for this.
             */
        }

        // Releasing server resources can block, so it runs on a worker thread. It holds a lock
        // shared by all instances, so only one control releases at a time. Removal from the parent
        // is then posted to the event thread because it changes the Swing hierarchy.
        Thread aThread = new Thread("Render Control - Release server 3D Session resources ")
        {
            public void run()
            {
                try
                {
                    synchronized (itsRenderContextReleaseLock)
                    {
                        itsLogger.info("Releasing the session resource");
                        releaseSessionResources();
                        // Nullify the m_queue.
                        m_queue = null;
                        SwingUtilities.invokeLater(new Runnable()
                        {
                            public void run()
                            {
                                itsLogger.info("Removing itself from parent");

                                // the window might not have been set yet
                                if (theParent != null)
                                {
                                    if (theRemoveAll)
                                    {
                                        theParent.removeAll();
                                    }
                                    else
                                    {
                                        theParent.remove(asHdrcRenderControl());
                                    }
                                }
                            }
                        });
                    }
                }
                catch (IOException theException)
                {
                    theException.printStackTrace();
                }
            }
        };

        // Remove listeners from RenderContext
        if (itsRenderContext != null)
        {
            // When the 3D server is not running, the worker thread is never started. Session
            // resources are then not released, m_queue stays set and the control is not removed
            // from theParent.
            if (itsRenderContext.is3DServerRunning())
            {
                aThread.start();
            }
            else
            {
                itsLogger.error("3D engine is not available.Failed to release the session resource.");
            }

            itsRenderContext.removehdrcRenderControl(this);
        }

        // Listener removal and clearing the context happen right away, without waiting for the
        // worker thread. The null context is also how finalize tells that dispose ran.
        itsRenderContext = null;
        isDisposed = true;
    }

    /*
     * (non-Javadoc) This overridden actionPerformed method ensures that the timer is stopped once this control has been
     * disposed.
     * 
     * @see hdrcRenderControl#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed(ActionEvent theEvent)
    {
        // After dispose, the first tick stops the timer that fired it and later ticks are ignored.
        // The event source must be a Timer.
        if (isDisposed)
        {
            if (!isTimerStopped)
            {
                Timer timer = (Timer) theEvent.getSource();
                timer.stop();
                isTimerStopped = true;
            }

        }
        else
        {
            super.actionPerformed(theEvent);
        }

    }

    /**
     * Set the border based on whether this window is a 3D-only window or an MPR window.
     */
    private void setBorder()
    {
        // Only a standalone MPR viewport gets an orientation-coloured border, 2 pixels wide when
        // highlighted. All others get a plain cyan border.
        if (!isGroupedViewPort && isForMpr)
            setBorder(new LineBorder(Render3dUtils.getColorForWindowType(itsBaseOrientation), (itsIsHighlighted) ? 2 : 1));
        else
            setBorder(new LineBorder(Color.cyan));
    }
    
    /**
     * Called when frame rendered is completed.
     */
    @Override

    protected void fireFrameRendered(RENDER_PARAMS renderParams)
    {
        super.fireFrameRendered(renderParams);
        try
        {
            // Request a final render and refresh the viewport
            this.asHdrcRenderControl().getQueue().renderFinal();
            repaint();
            revalidate();
        }
        catch (Exception exception)
        {
            itsLogger.error("Error occured while refreshing RenderControl", exception);
        }
    }
}
