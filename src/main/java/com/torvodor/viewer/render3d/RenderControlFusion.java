package com.torvodor.viewer.render3d;

import com.torvodor.presentation.xml.XMLPrintStream;
import com.torvodor.presentation.xml.XMLUtility;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.viewer.command.threed.Zoom;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.container.threed.SeriesMprFusionWindow;
import com.torvodor.viewer.container.threed.hdrcMath;
import com.torvodor.viewer.util.PETUtils;
import com.fovia.hdrc.hdrcBlendedRenderControl;
import com.fovia.hdrc.hdrcOctreeContext;
import com.fovia.hdrc.hdrcRenderControl;
import com.fovia.hdrc.hdrcRenderEngineContext;
import com.fovia.hdrc.hdrcRenderQueue;
import com.fovia.hdrc.hdrcVolumeDataContext;
import com.fovia.hdrc.utils.hdrc3DHelpers;
import com.fovia.hdrcsrv.MATRIX44D;
import com.fovia.hdrcsrv.RENDER_PARAMS;
import com.fovia.hdrcsrv.SIZE;
import com.fovia.hdrcsrv.VECTOR3D;
import com.fovia.hdrcsrv.VOLUME_DATA_PARAMS;
import com.fovia.hdrcsrv.VOLVISIMAGE;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.LineBorder;
import javax.vecmath.Point3d;

import org.apache.log4j.Logger;

/**
 * Render control for fusion rendering of PET+CT.
 */
public class RenderControlFusion extends hdrcBlendedRenderControl implements RenderControl
{
    /**
     * A stream of XML settings for maximum intensity projection.
     */
    private static final ByteArrayInputStream FOVIA_MIP_XML = new ByteArrayInputStream(new String("<Settings><Version>2300</Version><RenderParams><Mask>2147483647</Mask><Flags>364</Flags><FlagsMask>1404</FlagsMask><RenderType>512</RenderType><Transform><m11>1.0</m11><m12>0.0</m12><m13>0.0</m13><m14>0.0</m14><m21>0.0</m21><m22>1.0</m22><m23>0.0</m23><m24>0.0</m24><m31>0.0</m31><m32>0.0</m32><m33>1.0</m33><m34>0.0</m34><m41>0.0</m41><m42>0.0</m42><m43>0.0</m43><m44>1.0</m44></Transform><Zoom>1.0</Zoom><ColorModel>1</ColorModel><Quality>3</Quality><LightModel>1</LightModel><DesiredFPS>8</DesiredFPS><RenderRangeMin>12288</RenderRangeMin><RenderRangeMax>23936</RenderRangeMax><RenderRanges><RenderRange><Type>1</Type><Status>0</Status><iPnt>6</iPnt><ColoredPoint><Color><Alpha>0</Alpha><Red>166</Red><Green>36</Green><Blue>45</Blue></Color><Color2><Alpha2>0</Alpha2><Red2>255</Red2><Green2>61</Green2><Blue2>71</Blue2></Color2><X>18848</X><Y>18</Y><Y2>0</Y2><Lighting>0</Lighting><Lighting2>0</Lighting2></ColoredPoint><ColoredPoint><Color><Alpha>0</Alpha><Red>207</Red><Green>125</Green><Blue>58</Blue></Color><Color2><Alpha2>0</Alpha2><Red2>255</Red2><Green2>187</Green2><Blue2>69</Blue2></Color2><X>21488</X><Y>85</Y><Y2>0</Y2><Lighting>0</Lighting><Lighting2>0</Lighting2></ColoredPoint><ColoredPoint><Color><Alpha>0</Alpha><Red>179</Red><Green>164</Green><Blue>159</Blue></Color><Color2><Alpha2>0</Alpha2><Red2>223</Red2><Green2>218</Green2><Blue2>231</Blue2></Color2><X>24768</X><Y>302</Y><Y2>0</Y2><Lighting>0</Lighting><Lighting2>0</Lighting2></ColoredPoint><ColoredPoint><Color><Alpha>0</Alpha><Red>199</Red><Green>177</Green><Blue>173</Blue></Color><Color2><Alpha2>0</Alpha2><Red2>254</Red2><Green2>254</Green2><Blue2>254</Blue2></Color2><X>30656</X><Y>1645</Y><Y2>0</Y2><Lighting>0</Lighting><Lighting2>0</Lighting2></ColoredPoint><ColoredPoint><Color><Alpha>0</Alpha><Red>155</Red><Green>177</Green><Blue>192</Blue></Color><Color2><Alpha2>0</Alpha2><Red2>214</Red2><Green2>240</Green2><Blue2>255</Blue2></Color2><X>47536</X><Y>3461</Y><Y2>0</Y2><Lighting>0</Lighting><Lighting2>0</Lighting2></ColoredPoint><ColoredPoint><Color><Alpha>0</Alpha><Red>144</Red><Green>155</Green><Blue>192</Blue></Color><Color2><Alpha2>0</Alpha2><Red2>194</Red2><Green2>210</Green2><Blue2>255</Blue2></Color2><X>60384</X><Y>387</Y><Y2>0</Y2><Lighting>0</Lighting><Lighting2>0</Lighting2></ColoredPoint></RenderRange><RenderRange><Type>1</Type><Status>0</Status><iPnt>0</iPnt></RenderRange><RenderRange><Type>1</Type><Status>0</Status><iPnt>0</iPnt></RenderRange><RenderRange><Type>1</Type><Status>0</Status><iPnt>0</iPnt></RenderRange><RenderRange><Type>1</Type><Status>0</Status><iPnt>0</iPnt></RenderRange><RenderRange><Type>1</Type><Status>0</Status><iPnt>0</iPnt></RenderRange><RenderRange><Type>1</Type><Status>0</Status><iPnt>0</iPnt></RenderRange><RenderRange><Type>1</Type><Status>0</Status><iPnt>0</iPnt></RenderRange></RenderRanges><ViewAngle>100.0</ViewAngle><SlabThickness>0.0</SlabThickness><CutTransparency>1</CutTransparency><CropBox><xmax>256</xmax><xmin>-256</xmin><ymax>256</ymax><ymin>-256</ymin><zmax>256</zmax><zmin>-256</zmin></CropBox><BackColor><Alpha>0</Alpha><Red>51</Red><Green>51</Green><Blue>50</Blue></BackColor><Brightness>234</Brightness><Shininess>255</Shininess><Reflection>99</Reflection><RaycastingPrecision>41</RaycastingPrecision><RenderSamples>0</RenderSamples><CutPlanesMode>2</CutPlanesMode><CutPlanes><CutPlane><Type>0</Type><Status>0</Status><Plane><a>0.0</a><b>0.0</b><c>1.0</c><d>370.5</d></Plane></CutPlane><CutPlane><Type>0</Type><Status>0</Status><Plane><a>0.0</a><b>0.0</b><c>-1.0</c><d>370.5</d></Plane></CutPlane><CutPlane><Type>0</Type><Status>0</Status><Plane><a>1.0</a><b>0.0</b><c>0.0</c><d>249.51172</d></Plane></CutPlane><CutPlane><Type>0</Type><Status>0</Status><Plane><a>-1.0</a><b>0.0</b><c>0.0</c><d>249.51172</d></Plane></CutPlane><CutPlane><Type>0</Type><Status>0</Status><Plane><a>0.0</a><b>-1.0</b><c>0.0</c><d>249.51172</d></Plane></CutPlane><CutPlane><Type>0</Type><Status>0</Status><Plane><a>0.0</a><b>1.0</b><c>-0.0</c><d>249.51172</d></Plane></CutPlane><CutPlane><Type>0</Type><Status>0</Status><Plane><a>0.0</a><b>-1.0</b><c>0.0</c><d>117.52236</d></Plane></CutPlane><CutPlane><Type>0</Type><Status>0</Status><Plane><a>-1.0</a><b>0.0</b><c>0.0</c><d>256.0</d></Plane></CutPlane><CutPlane><Type>0</Type><Status>0</Status><Plane><a>0.0</a><b>1.0</b><c>0.0</c><d>256.0</d></Plane></CutPlane><CutPlane><Type>0</Type><Status>0</Status><Plane><a>0.0</a><b>-1.0</b><c>0.0</c><d>111.0</d></Plane></CutPlane><CutPlane><Type>0</Type><Status>0</Status><Plane><a>0.0</a><b>0.0</b><c>1.0</c><d>256.0</d></Plane></CutPlane><CutPlane><Type>0</Type><Status>0</Status><Plane><a>0.0</a><b>0.0</b><c>-1.0</c><d>256.0</d></Plane></CutPlane><CutPlane><Type>0</Type><Status>0</Status><Plane><a>0.0</a><b>0.0</b><c>0.0</c><d>0.0</d></Plane></CutPlane><CutPlane><Type>0</Type><Status>0</Status><Plane><a>0.0</a><b>0.0</b><c>0.0</c><d>0.0</d></Plane></CutPlane><CutPlane><Type>0</Type><Status>0</Status><Plane><a>0.0</a><b>0.0</b><c>0.0</c><d>0.0</d></Plane></CutPlane><CutPlane><Type>0</Type><Status>0</Status><Plane><a>0.0</a><b>0.0</b><c>0.0</c><d>0.0</d></Plane></CutPlane></CutPlanes><RenderImageSize><cx>336</cx><cy>640</cy></RenderImageSize><NumRenderingThreads>256</NumRenderingThreads><StereoMode>0</StereoMode><StereoSeparation>0.0</StereoSeparation><LightParamsAttach>0</LightParamsAttach><LightParamsDirX>0.0</LightParamsDirX><LightParamsDirY>0.0</LightParamsDirY><LightParamsDirZ>0.0</LightParamsDirZ></RenderParams><ControlParams><Mask>2147483647</Mask><ControlSize><cx>0</cx><cy>0</cy></ControlSize><ForceRenderStage>1</ForceRenderStage><HighlightCoord><m11>0</m11><m12>0</m12><m13>0</m13><m14>0</m14><m21>0</m21><m22>0</m22><m23>0</m23><m24>0</m24><m31>0</m31><m32>0</m32><m33>0</m33><m34>0</m34><m41>0</m41><m42>0</m42><m43>0</m43><m44>0</m44></HighlightCoord><CenterOfRotation><x>0</x><y>0</y><z>0</z></CenterOfRotation><CompressionType>0</CompressionType><CompressionParam>0</CompressionParam></ControlParams></Settings>").getBytes());
    /**
     * Serializable.
     */
    private static final long serialVersionUID = -6090797205123557629L;

    /** logger. */
    private static Logger itsLogger = Logger.getLogger(RenderControlFusion.class);
    /** initialized. */
    private boolean itsIsInitialized;
    /** objects synch object. */
    private Object itsInitializeLock;
    /** Serializes calls to release session resources */
    private static Object itsRenderContextReleaseLock = new Object();

    /** orientation. */
    private RenderControl.Orientation3D itsBaseOrientation;
    /** cvr in full volume. */
    private boolean itsCvrInFullVolume;
    /** render context base. */
    private RenderContext itsRenderContextBase;
    /** render context overlay. */
    private RenderContext itsRenderContextOverlay;
    /** center/fill modes. */
    private boolean itsIsZoomInCenterAndFillMode;
    /** orientation to use when in fill mode. */
    private RenderControl.Orientation3D itsOrientationForFillMode = RenderControl.Orientation3D.UNKNOWN;
    /** highlighted. */
    private boolean itsIsHighlighted = false;
    /** registration. */
    private boolean itsIsInRegistrationMode;
    /** registration transformation. */
    private MATRIX44D itsRegistrationRotation;
    /** registration translation */
    private VECTOR3D itsRegistrationTranslation;
    /** listeners. */
    private List<RegistrationListener> itsRegistrationListeners;
    /** is disposed flag */
    private boolean isDisposed = false;
    /** is refresh timer stopped **/
    private boolean isTimerStopped = false;

    /** The Region Analysis Area Model for the Base (CT) volume. */
    private RegionAnalysisAreaModel itsRegionAnalysisBaseAreaModel = null;
    /** The Region Analysis Area Model for the Overlay (PT) volume. */
    private RegionAnalysisAreaModel itsRegionAnalysisOverlayAreaModel = null;

    /**
     * Constructor.
     * 
     * @param theRenderContextBase
     * @param theRenderContextOverlay
     */
    public RenderControlFusion(final RenderContext theRenderContextBase, final RenderContext theRenderContextOverlay, final Orientation3D theBaseOrientation,
            final Rectangle theInitialWindowSize)
    {
        // Initiate an empty PET CT Fusion Renderer
        try
        {
            // Creates an empty blended renderer. The real contexts are attached in initialize once
            // both base and overlay are known.
            super.init(null, (hdrcVolumeDataContext[]) null, (hdrcOctreeContext[]) null);
        }
        catch (final IOException exception)
        {
            // do nothing
        }
        // Both the flag and the lock must exist before initialize runs below.
        itsIsInitialized = false;
        itsInitializeLock = new Object();

        itsBaseOrientation = theBaseOrientation;
        itsOrientationForFillMode = itsBaseOrientation;
        itsCvrInFullVolume = false;
        itsRenderContextBase = theRenderContextBase;
        itsRenderContextOverlay = theRenderContextOverlay;
        itsIsZoomInCenterAndFillMode = true;
        itsIsInRegistrationMode = false;
        itsRegistrationRotation = new MATRIX44D(hdrcMath.IDENTITY_MATRIX);
        itsRegistrationTranslation = hdrcMath.EMPTY_VECTOR;
        itsRegistrationListeners = new ArrayList<RegistrationListener>();

        // The size is set before initialize, so the first render already uses the window size.
        if (theInitialWindowSize != null)
            setSize(theInitialWindowSize.width, theInitialWindowSize.height);
        // Prepare base and overlay renderers before we access the blend
        // function.
        initialize();

        // Set the border.
        setBorder();

        // Show the orientation cube, hide the FPS display.
        setShowOrientationCube(true);
        setShowFPSFlag(false);
    }

    /**
     * Initialize async render queues of the fusion renderer.
     */
    private void initialize()
    {
        // Guards against initializing twice when both context setters run at nearly the same time.
        synchronized (itsInitializeLock)
        {
            // Each volume is assigned to a separate rendering stream: the BASE
            // is volume 0 and the OVERLAY is volume 1.
            if (!itsIsInitialized && itsRenderContextBase != null && itsRenderContextOverlay != null)
            {
                try
                {
                    // Queue order is fixed: index 0 is the base and index 1 is the overlay. Every
                    // specific-index call in this class relies on that order.
                    init(itsRenderContextBase.getServerContext(),//
                            new hdrcVolumeDataContext[] { itsRenderContextBase.getVolumeContext(), itsRenderContextOverlay.getVolumeContext() },//
                            new hdrcOctreeContext[] { itsRenderContextBase.getOctreeContext(), itsRenderContextOverlay.getOctreeContext() });

                    // We are now going to set two parameter sets. One for the
                    // base, and one for the overlay.
                    final RENDER_PARAMS aRenderParamsBase = new RENDER_PARAMS();
                    final RENDER_PARAMS aRenderParamsOverlay = new RENDER_PARAMS();

                    // Both volumes start from the MIP settings.
                    FOVIA_MIP_XML.reset();
                    aRenderParamsBase.loadFromXML(FOVIA_MIP_XML);

                    FOVIA_MIP_XML.reset();
                    aRenderParamsOverlay.loadFromXML(FOVIA_MIP_XML);

                    // The superclass call sets the initial parameters without recomputing the
                    // registration, which stays at identity.
                    super.setRenderParamsSpecific(0, aRenderParamsBase, true);
                    super.setRenderParamsSpecific(1, aRenderParamsOverlay, true);

                    // Apply the base orientation.
                    applyOrientation();

                    // Create the blending function.
                    m_blendFunc = new BlendingFunction();
                    // set/getBlendingPercentage use m_blendFunc, so they depend on initialize
                    // having got this far.
                    setBlendFunction(m_blendFunc);

                    // Perform first render.
                    renderFinal();

                    // Initialization is done
                    itsIsInitialized = true;
                }
                catch (final Exception anException)
                {
                    itsLogger.error("Could not initialize fusion rendering.", anException);
                }
            }
        }
    }

    /**
     * Set the blending percentage.
     * 
     * @param theBlendingPercentage
     *            the blending percentage.
     */
    public void setBlendingPercentage(final double theBlendingPercentage)
    {
        ((AbstractBlendingFunction) m_blendFunc).setBlendingPercentage(theBlendingPercentage);
    }

    /**
     * Get the blending percentage.
     * 
     * @return the blending percentage.
     */
    public double getBlendingPercentage()
    {
        return ((AbstractBlendingFunction) m_blendFunc).getBlendingPercentage();
    }

    /**
     * Set the border depending on the base orientation.
     */
    private void setBorder()
    {
        // Border width is 2 when highlighted and 1 otherwise; the colour follows the base
        // orientation.
        setBorder(new LineBorder(Render3dUtils.getColorForWindowType(itsBaseOrientation), itsIsHighlighted ? 2 : 1));
    }

    /**
     * Apply the base orientation.
     */
    private void applyOrientation()
    {
        try
        {
            // Each orientation maps to its view; any other value, including UNKNOWN, falls back to
            // axial. On failure the stored orientation is kept and a warning is logged.
            switch (itsBaseOrientation)
            {
                case INFERIOR:
                {
                    setAxial();
                    break;
                }

                case SUPERIOR:
                {
                    setAntiAxial();
                    break;
                }

                case LEFT:
                {
                    setAntiSagittal();
                    break;
                }

                case RIGHT:
                {
                    setSagittal();
                    break;
                }

                case ANTERIOR:
                {
                    setCoronal();
                    break;
                }

                case POSTERIOR:
                {
                    setAntiCoronal();
                    break;
                }

                // Default to axial.
                default:
                {
                    setAxial();
                    break;
                }
            }
        }
        catch (final IOException anException)
        {
            itsLogger.warn("Could not apply orientation " + itsBaseOrientation.name() + ".", anException);
        }
    }

    /**
     * Override.
     */
    @Override
    public void updateImageSize(final boolean theDoZoom)
    {
        // Captured before m_width and m_height are overwritten; the zoom ratio needs the previous
        // size.
        final int oldWidth = m_width;
        final int oldHeight = m_height;

        // TODO resample images to the display size when needed.
        m_width = getWidth();
        m_height = getHeight();

        RENDER_PARAMS rp = getRenderParamsCached();

        // When the mask is 0 no cached value has been set yet, so use the
        // getRenderParams call; otherwise clone and use the cached values.
        if (rp.Mask == 0)
        {
            // A cached Mask of 0 means nothing is cached yet, so the engine is queried. An
            // IOException leaves rp as the cached value.
            try
            {
                rp = getRenderParams();
            }
            catch (final IOException e)
            {
                // Ignored.
            }
        }
        else
        {
            // Clone so that the cached params are not altered while they are
            // used in this routine.
            rp = rp.ourClone();
        }

        if (rp == null)
        {
            return;
        }

        // Both masks are cleared so that only the fields changed below are sent. If nothing
        // changed, no parameters are set and nothing is rendered.
        rp.FlagsMask = 0;
        rp.Mask = 0;

        if (theDoZoom)
        {
            // Adjust the zoom level to maintain consistent working zoom.
            // assume new height/width is pythagoreon triangle
            if (m_bAutoAdjustZoom)
            {
                rp.Mask |= 0x40;
                // Keeps the apparent size constant by scaling zoom with the window diagonal.
                // Example: 400x300 (diagonal 500) to 800x600 (diagonal 1000) doubles the zoom.
                final float oldDiag = (float) Math.sqrt(oldWidth * oldWidth + oldHeight * oldHeight);
                final float newDiag = (float) Math.sqrt(m_width * m_width + m_height * m_height);
                rp.Zoom *= (newDiag / oldDiag);
                // Clamped to the range 0.001 to 16. An infinite ratio from a zero old diagonal
                // ends up at 16.
                rp.Zoom = Math.max(rp.Zoom, 0.001f);
                rp.Zoom = Math.min(rp.Zoom, 16.0f);
            }
            // Fill mode runs after auto-adjust, so its zoom wins when both are on.
            if (itsIsZoomInCenterAndFillMode)
            {
                rp.Zoom = Render3dUtils.getCenterAndFillZoomValue(this);
                rp.Mask |= 0x40;
            }
        }

        // Adjust the render image size to the new display surface dims, unless
        // its already there.

        final SIZE size = rp.RenderImageSize;
        final int widMod16 = getImageWidth(m_width);
        final int hgtMod16 = getImageHeight(m_height);

        // The render image is resized only when its size differs from the display-derived size.
        // Each side is kept at 16 or more.
        if ((size.cx != widMod16) || (size.cy != hgtMod16))
        {
            // Do NOT alter values within the actual object pointed to by
            // rp.RenderImageSize; create a new one instead.
            final SIZE sz = new SIZE();
            // Keep each side at least 16.
            sz.cx = Math.max(16, widMod16);
            sz.cy = Math.max(16, hgtMod16);
            rp.Mask |= 0x1000000;
            rp.RenderImageSize = sz;
        }

        // Failures in setting or rendering are swallowed, so a resize never throws to the caller.
        if (rp.Mask != 0)
        {
            try
            {
                setRenderParams(rp, false);
                render();
                renderFinal();
            }
            catch (final Exception anyException)
            {
                // Ignored.
            }
        }
    }

    /**
     * @return true if the renderer is fully initialized.
     */
    @Override
    public boolean isInitialized()
    {
        boolean anIsInitialized = false;
        // Read under the same lock initialize uses to set the flag, so the latest value is seen.
        synchronized (itsInitializeLock)
        {
            anIsInitialized = itsIsInitialized;
        }
        return anIsInitialized;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public hdrcRenderControl asHdrcRenderControl()
    {
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public hdrcRenderEngineContext getHdrcRenderEngineContext()
    {
        return getRenderEngineContext();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int setHdrcRenderParams(final RENDER_PARAMS theRenderParams) throws IOException
    {
        return setRenderParams(theRenderParams);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int setHdrcRenderParams(final RENDER_PARAMS theRenderParams, final boolean theNotify) throws IOException
    {
        return setRenderParams(theRenderParams, theNotify);
    }

    /**
     * @return the render params which are currently in effect for the 3D
     *         engine.
     */
    @Override
    public RENDER_PARAMS getHdrcRenderParams() throws IOException
    {
        return getRenderParams();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RENDER_PARAMS getHdrcRenderParamsCached()
    {
        return getRenderParamsCached();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public VOLUME_DATA_PARAMS getHdrcVolumeDataParamsCached()
    {
        VOLUME_DATA_PARAMS aVolumeDataParams = null;
        // Null when there is no volume context or the query fails.
        final hdrcVolumeDataContext aVolumeDataContext = getVolumeDataContext();
        if (aVolumeDataContext != null)
        {
            try
            {
                aVolumeDataParams = aVolumeDataContext.getVolumeDataParams(true);
            }
            catch (final IOException anException)
            {
                itsLogger.warn("Could not retrieve cached volume data parameters.", anException);
            }
        }
        return aVolumeDataParams;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setBaseOrientation(final Orientation3D theBaseOrientation, final boolean theRefresh)
    {
        // A null orientation keeps the current one, but the border is still reset and the
        // orientation is reapplied when refresh is requested.
        if (theBaseOrientation != null)
        {
            itsBaseOrientation = theBaseOrientation;
            itsOrientationForFillMode = theBaseOrientation;
        }
        setBorder();
        if (theRefresh)
        {
            applyOrientation();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Orientation3D getBaseOrientation()
    {
        return itsBaseOrientation;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isClonedWindow()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isGroupedWindow()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setRenderContext(final RenderContext theRenderContext, final RENDER_PARAMS theRenderParams)
    {
        itsRenderContextBase = theRenderContext;
        // Initializes only once the overlay context is also set; otherwise it waits for
        // setRenderContextOverlay.
        initialize(); // may initialize now since setRenderContext has been
        // called for both base and overlay
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RenderContext getRenderContext()
    {
        return itsRenderContextBase;
    }

    /**
     * Write xml.
     * 
     * @param theStream
     *            output.
     */
    @Override
    public void writeXML(final XMLPrintStream theStream)
    {
        try
        {
            boolean aBaseHasColourMap = false;
            boolean anOverlayHasColourMap = false;
            // Colour-map flags are true only when the parent is an AbstractSeries3DWindow that
            // names a map for that volume (0 = base, 1 = overlay).
            if (getParent() instanceof AbstractSeries3DWindow)
            {
                final AbstractSeries3DWindow aParent = (AbstractSeries3DWindow) getParent();
                aBaseHasColourMap = (aParent.getColourMapName(0) != null);
                anOverlayHasColourMap = (aParent.getColourMapName(1) != null);
            }
            final RenderParamXMLWrapper aWrapper = RenderParamXMLWrapper.getInstance();

            // Element order is Base, Overlay, blending percentage, presentation mode, then
            // fill-mode orientation. An exception is logged and may leave the output incomplete.
            theStream.println(XMLUtility.startTag(getClass().getName()));

            theStream.println(XMLUtility.startTag("Base"));
            RENDER_PARAMS aRenderParams = getRenderParamsSpecific(0, false);
            String aRenderParamString = aWrapper.compressRenderControlString(aRenderParams, aBaseHasColourMap);
            theStream.print(aRenderParamString);
            theStream.println(XMLUtility.endTag("Base"));

            theStream.println(XMLUtility.startTag("Overlay"));
            aRenderParams = getRenderParamsSpecific(1, false);
            aRenderParamString = aWrapper.compressRenderControlString(aRenderParams, anOverlayHasColourMap);
            theStream.print(aRenderParamString);
            theStream.println(XMLUtility.endTag("Overlay"));

            theStream.printElement("BLENDING_PERCENTAGE", String.valueOf(getBlendingPercentage()));
            // Fill mode is written as SCALE_TO_FIT and anything else as MAGNIFY.
            theStream.printElement("PresentationMode",
                    itsIsZoomInCenterAndFillMode ? PresentationState.PresentationMode.SCALE_TO_FIT.name() : PresentationState.PresentationMode.MAGNIFY.name());
            theStream.printElement("FillModeOrient", itsOrientationForFillMode.name());
            theStream.println(XMLUtility.endTag(getClass().getName()));
        }
        catch (final Exception anException)
        {
            itsLogger.error("Caught exception while parsing the xml", anException);
        }
    }

    @Override
    public BufferedImage getOffScreenRenderedImage(boolean showOrientationCube) throws IOException
    {
        // Renders both volumes synchronously on their engine contexts using clones of the cached
        // parameters, then blends them. The result is null if either image is missing or the sizes
        // or byte counts differ.
        BufferedImage anOffScreenRenderedImage = null;

        // Get the current Render params for both base and overlay renderers
        final RENDER_PARAMS aBaseRenderParams = m_renderQueues.get(0).getRenderParamsCached().ourClone();
        final RENDER_PARAMS anOverlayRenderParams = m_renderQueues.get(1).getRenderParamsCached().ourClone();

        // Get the renderer engine context
        hdrcRenderEngineContext aBaseRenderEngine;
        hdrcRenderEngineContext anOverlayRenderEngine;
        aBaseRenderEngine = m_renderQueues.get(0).getRenderEngineContext();
        anOverlayRenderEngine = m_renderQueues.get(1).getRenderEngineContext();

        // Set the render parameters in the render engine
        aBaseRenderEngine.setRenderParams(aBaseRenderParams);
        anOverlayRenderEngine.setRenderParams(anOverlayRenderParams);

        // Create the request structs
        final VOLVISIMAGE aBaseReq = new VOLVISIMAGE();
        final VOLVISIMAGE anOverlayReq = new VOLVISIMAGE();

        // Stage 1 asks each engine for a final render.
        aBaseReq.Stage = 1;// Render
        // Final
        anOverlayReq.Stage = 1;// Render
        // Final

        final VOLVISIMAGE aBaseRes = new VOLVISIMAGE();
        final VOLVISIMAGE anOverlayRes = new VOLVISIMAGE();

        aBaseRenderEngine.render(aBaseReq, aBaseRes);
        anOverlayRenderEngine.render(anOverlayReq, anOverlayRes);

        // Extract BufferedImages from the render engine contexts
        final BufferedImage aBaseBufferedImage = getBufferedImageFromRenderResult(aBaseRes, aBaseRenderParams.RenderImageSize);
        final BufferedImage anOverlayBufferedImage = getBufferedImageFromRenderResult(anOverlayRes, anOverlayRenderParams.RenderImageSize);

        if (aBaseBufferedImage != null && anOverlayBufferedImage != null && aBaseBufferedImage.getWidth() == anOverlayBufferedImage.getWidth()
                && aBaseBufferedImage.getHeight() == anOverlayBufferedImage.getHeight())
        {
            // Create an intermediate image for the fused output
            final BufferedImage anIntermediateImage = new BufferedImage(aBaseBufferedImage.getWidth(), aBaseBufferedImage.getHeight(), aBaseBufferedImage.getType());

            final WritableRaster aBaseRas = aBaseBufferedImage.getRaster();
            final WritableRaster anOverlayRas = anOverlayBufferedImage.getRaster();
            final WritableRaster anOutputRas = anIntermediateImage.getRaster();

            final DataBuffer aBaseDataBuffer = aBaseRas.getDataBuffer();
            final DataBuffer anOverlayDataBuffer = anOverlayRas.getDataBuffer();
            final DataBuffer anOutputDataBuffer = anOutputRas.getDataBuffer();

            final DataBufferByte aBaseDataBufferByte = (DataBufferByte) aBaseDataBuffer;
            final DataBufferByte anOverlayDataBufferByte = (DataBufferByte) anOverlayDataBuffer;
            final DataBufferByte anOutputDataBufferByte = (DataBufferByte) anOutputDataBuffer;

            final byte[] aBaseBytes = aBaseDataBufferByte.getData();
            final byte[] anOverlayBytes = anOverlayDataBufferByte.getData();
            final byte[] anOutputBytes = anOutputDataBufferByte.getData();

            if (aBaseBytes.length == anOverlayBytes.length && aBaseBytes.length == anOutputBytes.length)
            {
                // Blends straight into the intermediate image's backing bytes; all three arrays
                // must have the same length.
                m_blendFunc.blend(aBaseBufferedImage.getWidth(), aBaseBufferedImage.getHeight(), anOutputBytes, aBaseBytes, anOverlayBytes);

                // Redrawn into TYPE_INT_RGB so the result does not depend on the engine's image
                // type.
                anOffScreenRenderedImage = new BufferedImage(anIntermediateImage.getWidth(), anIntermediateImage.getHeight(), BufferedImage.TYPE_INT_RGB);
                final Graphics aGraphics = anOffScreenRenderedImage.getGraphics();

                aGraphics.drawImage(anIntermediateImage, 0, 0, anIntermediateImage.getWidth(), anIntermediateImage.getHeight(), null);
            }
        }

        return anOffScreenRenderedImage;
    }

    /**
     * Extract a Buffered Image from the render result.
     * 
     * @param theRes
     * @param theImageSize
     * @return the image, or null if there is no data or it could not be
     *         created.
     */
    private BufferedImage getBufferedImageFromRenderResult(final VOLVISIMAGE theRes, final SIZE theImageSize)
    {

        BufferedImage aBufferedImage = null;
        if (theRes.Data != null)
        {
            // Only result types 257, 514 and 1027 map to a standard image type. Any other type
            // stays TYPE_CUSTOM, which the BufferedImage constructor rejects, so all three
            // attempts fail and null is returned.
            int aBufferType = BufferedImage.TYPE_CUSTOM;
            switch (theRes.Type)
            {
            case 257:
                aBufferType = BufferedImage.TYPE_BYTE_GRAY;
                break;
            case 514:
                // 16-bit grey: the blend works on 8-bit samples, so each pixel keeps the high byte
                // of its two (low byte first), as copied below.
                aBufferType = BufferedImage.TYPE_BYTE_GRAY;
                break;
            case 1027:
                aBufferType = BufferedImage.TYPE_3BYTE_BGR;
                break;
            default:
                itsLogger.warn("Unknown buffer type " + String.valueOf(theRes.Type));
                break;
            }

            // Up to three attempts; each failure is logged with its attempt number.
            for (int i = 0; i < 3 && aBufferedImage == null; i++)
            {
                try
                {
                    aBufferedImage = new BufferedImage(theImageSize.cx, theImageSize.cy, aBufferType);
                }
                catch (final Exception anException)
                {
                    itsLogger.warn("Error while getting the buffer image on attempt " + String.valueOf(i + 1) + ".", anException);
                }
            }
            if (aBufferedImage == null)
            {
                itsLogger.error("Could not create buffered image after maximum number of retries.");
            }
            else
            {
                final WritableRaster aDstRas = aBufferedImage.getRaster();
                final DataBuffer aDstDataBuffer = aDstRas.getDataBuffer();
                final DataBufferByte aDstDataBufferByte = (DataBufferByte) aDstDataBuffer;
                final byte[] aDstData = aDstDataBufferByte.getData();
                final byte[] aSrcData = theRes.Data;
                final boolean aIsUShort = (theRes.Type == 514);
                // Pixels are copied only when the result holds at least as many bytes as the image
                // needs. Otherwise the image is returned with its zero-filled initial contents.
                if (aDstData.length * (aIsUShort ? 2 : 1) <= aSrcData.length)
                {
                    if (aIsUShort)
                    {
                        for (int j = 0; j < aDstData.length; j++)
                        {
                            aDstData[j] = aSrcData[2 * j + 1];
                        }
                    }
                    else
                    {
                        System.arraycopy(aSrcData, 0, aDstData, 0, aDstData.length);
                    }
                }
            }
        }
        return aBufferedImage;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCenterAndFillMode(final boolean theIsInCenterAndFillMode)
    {
        itsIsZoomInCenterAndFillMode = theIsInCenterAndFillMode;
    }

    /**
     * Set model-dependent fill mode state.
     * 
     * @param theIsInCenterAndFillMode
     *            zoom to fill the pane
     * @param theOrientation
     *            the relevant orientation for fill mode zoom calculations
     */
    @Override
    public void setCenterAndFillMode(final boolean theIsInCenterAndFillMode, final Orientation3D theOrientation)
    {
        itsIsZoomInCenterAndFillMode = theIsInCenterAndFillMode;
        // A null orientation is stored as UNKNOWN, so getOrientationForFillMode never returns null
        // through this path.
        itsOrientationForFillMode = theOrientation == null ? Orientation3D.UNKNOWN : theOrientation;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getCenterAndFillMode()
    {
        return itsIsZoomInCenterAndFillMode;
    }

    /**
     * Get the orientation for use while in fill mode
     * 
     * @return the orientation for fill mode
     */
    @Override
    public Orientation3D getOrientationForFillMode()
    {
        return itsOrientationForFillMode;
    }

    /**
     * {@inheritDoc}
     * 
     * @param theOrientation
     *            The current orientation of the camera.
     */
    @Override
    public void setCurrentOrientation(final Orientation3D theOrientation)
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isValidTransformation(final MATRIX44D theTransform)
    {
        return isValidTransformation(theTransform, false);
    }

    /**
     * {@inheritDoc}
     * 
     * @param useFullVolume
     *            whether to use the full volume to calculate the position in
     *            the volume (in case of PET/CT)
     */
    @Override
    public boolean isValidTransformation(final MATRIX44D theTransform, final boolean useFullVolume)
    {
        boolean anIsValid = false;
        try
        {
            double aPercentageIntoVolume = 0;
            final VOLUME_DATA_PARAMS aVolumeDataParams = getHdrcVolumeDataParamsCached();
            final VECTOR3D[] aVolumeBoxPoints = hdrc3DHelpers.getVolumeBoxPoints(aVolumeDataParams);
            // Both bounds are strict. Without full volume the position must lie between 1% and
            // 99%; with it, between 0% and 100%. Example: 0.5% is valid only in full-volume mode.
            // Any exception yields false.
            aPercentageIntoVolume = hdrc3DHelpers.getPercentageIntoVolume(theTransform, aVolumeBoxPoints);
            if (((!useFullVolume) && (aPercentageIntoVolume > 1.0) && (aPercentageIntoVolume < 99.0)) || (useFullVolume && (aPercentageIntoVolume > 0.0) && (aPercentageIntoVolume < 100.0)))
                anIsValid = true;
        }
        catch (final Exception anException)
        {
            itsLogger.warn(anException.getMessage());
        }
        return anIsValid;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCvrInFullVolume(final boolean theCvrInFullVolume)
    {
        itsCvrInFullVolume = theCvrInFullVolume;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getCvrInFullVolume()
    {
        return itsCvrInFullVolume;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setBorderHighlight(final boolean theIsHighlighted)
    {
        itsIsHighlighted = theIsHighlighted;
        setBorder();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dispose(final AbstractSeries3DWindow parent, final boolean removeAll)
    {
        // Hidden at once so the control stops showing while resources are released.
        this.setVisible(false);
        final Thread aThread = new Thread("Render Fusion Control - Release server 3D Session resources ")
        {
            @Override
            public void run()
            {
                try
                {
                    // The lock is static, so session releases from all fusion controls run one at
                    // a time.
                    synchronized (itsRenderContextReleaseLock)
                    {
                        itsLogger.info("Releasing the session resource");
                        releaseSessionResources();
                        m_queue = null;
                        // Removal from the parent is a Swing operation and must run on the event
                        // dispatch thread.
                        SwingUtilities.invokeLater(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                itsLogger.info("Removing itself from parent");
                                if (parent != null)
                                {
                                    if (removeAll)
                                    {
                                        parent.removeAll();
                                    }
                                    else
                                    {
                                        parent.remove(asHdrcRenderControl());
                                    }
                                }
                            }
                        });
                    }
                }
                catch (final IOException theException)
                {
                    theException.printStackTrace();
                }
            }
        };
        // The release thread starts only when both contexts are present and the 3D server is
        // running; otherwise it is only logged.
        if (itsRenderContextBase != null && itsRenderContextOverlay != null)
        {
            if (itsRenderContextBase.is3DServerRunning())
            {
                aThread.start();
            }
            else
            {
                itsLogger.error("3D engine is not available.Failed to release the session resource.");
            }
        }
        // Make sure the renderer is immediately no longer used
        isDisposed = true;
    }

    /**
     * {@inheritDoc}
     * 
     * @param arg0
     */
    @Override
    public void actionPerformed(final ActionEvent arg0)
    {
        // After dispose, the first timer event stops its own timer; later events are ignored. The
        // event source must be a Timer.
        if (isDisposed)
        {
            if (!isTimerStopped)
            {
                final Timer timer = (Timer) arg0.getSource();
                timer.stop();
                isTimerStopped = true;
            }
        }
        else
            super.actionPerformed(arg0);
    }

    /**
     * Re-apply the given base and overlay render parameters: first all but the
     * transformation-related parameters to each renderer, then the
     * transformation-related base parameters.
     * 
     * @param theBaseRenderParams
     * @param theOverlayRenderParams
     */
    public void restoreRenderParams(final RENDER_PARAMS theBaseRenderParams, final RENDER_PARAMS theOverlayRenderParams)
    {
        try
        {
            // Clones are used so the caller's parameter objects keep their masks.
            RENDER_PARAMS aBaseRenderParams;

            // Apply all but the transformation-related parameters.
            aBaseRenderParams = theBaseRenderParams.ourClone();
            // Non-transformation bits go through this class's setRenderParamsSpecific. Because
            // bits 0x3e are cleared, the registration is not recomputed here.
            aBaseRenderParams.setMask(aBaseRenderParams.getMask() & ~0x3e);
            if (aBaseRenderParams.getMask() != 0)
                setRenderParamsSpecific(0, aBaseRenderParams, false);

            // Apply all but the transformation-related parameters.
            final RENDER_PARAMS anOverlayRenderParams = theOverlayRenderParams.ourClone();
            anOverlayRenderParams.setMask(anOverlayRenderParams.getMask() & ~0x3e);
            if (anOverlayRenderParams.getMask() != 0)
                setRenderParamsSpecific(1, anOverlayRenderParams, false);

            // Now set the transformation-related base parameters.
            aBaseRenderParams = theBaseRenderParams.ourClone();
            // Only the base receives the transformation bits. setRenderParams then derives the
            // overlay transform when a registration is in effect.
            aBaseRenderParams.setMask(aBaseRenderParams.getMask() & 0x3e);
            if (aBaseRenderParams.getMask() != 0)
            {
                // Force new 3D transform if volume goes out of view.
                if (!(isValidTransformation(aBaseRenderParams.getTransform())))
                {
                    // Clearing the pan re-centres the volume when the restored transform would
                    // leave too little of it in view.
                    aBaseRenderParams.getTransform().setOffsetVector(hdrcMath.EMPTY_VECTOR);
                }
                setRenderParams(aBaseRenderParams, false);
            }

            // Re-calculate the zoom factor to stick with the current window
            // size.
            updateImageSize(true);
        }
        catch (final IOException anException)
        {
            itsLogger.warn("Could not restore parameters.", anException);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int setRenderParams(final RENDER_PARAMS theRenderParams, final boolean theNotifyLinked) throws IOException
    {
        // With a non-identity registration, a transformation change (any of bits 0x3e) cannot go
        // to both queues unchanged. The base takes the given transform, and the overlay takes one
        // derived from it, so the two views stay in register. With identity registration,
        // everything goes straight to the superclass.
        int aResult = 0;
        // If transformation parameters are set while a registration is in
        // effect, the base gets them and the overlay gets the registered
        // transformation derived from the base.
        // This way the two views will remain in register.
        if (((theRenderParams.getMask() & 0x3e) != 0) && !hdrcMath.areMatricesEqual(getRegistrationMatrix(), hdrcMath.IDENTITY_MATRIX))
        {
            // Set common params to both.
            final RENDER_PARAMS aCommonParams = theRenderParams.ourClone();
            // Everything except the transformation bits is applied to both renderers through the
            // superclass.
            aCommonParams.setMask(aCommonParams.getMask() & ~0x3e);
            if (aCommonParams.getMask() != 0)
                aResult = super.setRenderParams(aCommonParams, theNotifyLinked);

            // Set fusion params to base.
            if (aResult == 0)
            {
                // Each step runs only if the previous one returned 0, so a failing step leaves the
                // later queues untouched and its code is returned.
                final RENDER_PARAMS aBaseParams = theRenderParams.ourClone();
                aBaseParams.setMask(aBaseParams.getMask() & 0x3e);
                // Apply changes to base parameters.
                aResult = super.setRenderParamsSpecific(0, aBaseParams, theNotifyLinked);

                if (aResult == 0)
                {
                    // Set overlay parameters that are transformation dependent.
                    final RENDER_PARAMS anOverlayParams = new RENDER_PARAMS();
                    // 62 is 0x3e, the same transformation bits, so only the derived transform is
                    // applied to the overlay.
                    anOverlayParams.setTransform(getOverlayTransformFromBase());
                    anOverlayParams.setMask(62);
                    aResult = super.setRenderParamsSpecific(1, anOverlayParams, theNotifyLinked);
                }
            }
        }
        else
            aResult = super.setRenderParams(theRenderParams, theNotifyLinked);

        return aResult;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int setRenderParamsSpecific(final int theQueueIndex, final RENDER_PARAMS theRenderParams, final boolean theNotifyLinked) throws IOException
    {
        // Any transformation change made on a single queue is treated as a registration change.
        // The registration is recomputed from the current base and overlay transforms, and
        // listeners are notified if it differs.
        final int aResult = super.setRenderParamsSpecific(theQueueIndex, theRenderParams, theNotifyLinked);

        // Update registration matrix if transformation parameters are involved.
        if ((theRenderParams.getMask() & 0x3e) != 0)
        {
            setRegistrationMatrixIfChanged(getRegistrationFromBaseAndOverlay());
        }

        return aResult;
    }

    /**
     * Get the cached render params of the given renderer.
     * 
     * @param theQueueIndex
     *            0=BASE 1=OVERLAY.
     * @return the render params or null.
     */
    public RENDER_PARAMS getRenderParamsSpecificCached(final int theQueueIndex)
    {
        RENDER_PARAMS aRenderParams = null;
        try
        {
            // Null when the engine query fails.
            aRenderParams = getRenderParamsSpecific(theQueueIndex, true);
        }
        catch (final IOException anException)
        {
            itsLogger.warn("Could not obtain specific render params (" + String.valueOf(theQueueIndex) + ").", anException);
        }
        return aRenderParams;
    }

    /**
     * VolumeDataParams from the underlying 3D engine for the given specific
     * volume.
     * 
     * @param theQueueIndex
     *            0=base 1=overlay.
     * @param theUseCached
     *            if true, uses cached contents, if false will get a new
     *            snapshot from server...
     * @return the volume data params.
     */
    public VOLUME_DATA_PARAMS getVolumeDataParamsSpecific(final int theQueueIndex, final boolean theUseCached) throws IOException
    {
        // The index must be 0 (base) or 1 (overlay); any other value goes outside the context
        // array.
        return getVolumeDataContexts()[theQueueIndex].getVolumeDataParams(theUseCached);
    }

    /**
     * @param theQueueIndex
     *            0=base 1=overlay.
     * @return the render engine context for the specific index.
     * @throws IOException
     */
    public hdrcRenderEngineContext getRenderEngineContextSpecific(final int theQueueIndex) throws IOException
    {
        // Same index rule: 0 is the base queue and 1 is the overlay queue.
        return m_renderQueues.get(theQueueIndex).getRenderEngineContext();
    }

    /**
     * Query the base and overlay values at the given image point. Output
     * formatted so as to allow addition to main label.
     * 
     * @param the2DPoint
     *            point to query
     * @return the base values followed by the overlay values
     */
    @Override
    public String getValuesForProbe(final Point the2DPoint)
    {
        final StringBuffer result = new StringBuffer();
        // The area models are created on first use and then reused. The overlay model is created
        // only when the parent is a SeriesMprFusionWindow.
        if (the2DPoint != null)
        {
            // Validate the Region Analysis Area Models for base and overlay
            if (itsRegionAnalysisBaseAreaModel == null)
            {
                // TODO - All of this dependent on nature of parent -
                // AbstractSeries3DWindow
                itsRegionAnalysisBaseAreaModel = new RegionAnalysisAreaModel(new Point3d(0, 0, 0), 0, ((SeriesMprFusionWindow) getParent()).getImageSetBase(),
                        ((AbstractSeries3DWindow) this.getParent()).getStudyManager(), (AbstractSeries3DWindow) this.getParent(), m_renderQueues.get(0).getRenderEngineContext(), itsRenderContextBase.getVolumeContext());

                if (this.getParent() instanceof SeriesMprFusionWindow)
                {
                    itsRegionAnalysisOverlayAreaModel = new RegionAnalysisAreaModel(new Point3d(0, 0, 0), 0, ((SeriesMprFusionWindow) this.getParent()).getImageSetOverlay(),
                            ((AbstractSeries3DWindow) this.getParent()).getStudyManager(), (AbstractSeries3DWindow) this.getParent(), m_renderQueues.get(1).getRenderEngineContext(), itsRenderContextOverlay.getVolumeContext());
                }

            }

            // Now query and format for output
            result.append(PETUtils.getBaseAreaModelSuvProperties(itsRegionAnalysisBaseAreaModel.getPixelForPoint(the2DPoint)));
            result.append(itsRegionAnalysisOverlayAreaModel.getPixelForPoint(the2DPoint));
        }
        return result.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getROIStatistics(final Point theTop, final Point theBottom, final Point theLeft, final Point theRight)
    {

        final StringBuffer result = new StringBuffer();
        // The rectangle is built from the left and right x values and the top and bottom y values.
        final Point upperLeftPoint = new Point(theLeft.x, theTop.y);
        final Point bottomRightPoint = new Point(theRight.x, theBottom.y);
        // Validate the Region Analysis Area Models for base and overlay
        if (itsRegionAnalysisBaseAreaModel == null)
        {
            itsRegionAnalysisBaseAreaModel = new RegionAnalysisAreaModel(new Point3d(0, 0, 0), 0, ((SeriesMprFusionWindow) getParent()).getImageSetBase(), ((AbstractSeries3DWindow) this.getParent()).getStudyManager(),
                    (AbstractSeries3DWindow) this.getParent(), m_renderQueues.get(0).getRenderEngineContext(), itsRenderContextBase.getVolumeContext());

            if (this.getParent() instanceof SeriesMprFusionWindow)
            {
                itsRegionAnalysisOverlayAreaModel = new RegionAnalysisAreaModel(new Point3d(0, 0, 0), 0, ((SeriesMprFusionWindow) this.getParent()).getImageSetOverlay(),
                        ((AbstractSeries3DWindow) this.getParent()).getStudyManager(), (AbstractSeries3DWindow) this.getParent(), m_renderQueues.get(1).getRenderEngineContext(), itsRenderContextOverlay.getVolumeContext());
            }
        }

        // Now query and format for output
        itsRegionAnalysisBaseAreaModel.calculateAreaMeasurements(upperLeftPoint, bottomRightPoint, (AbstractSeries3DWindow) this.getParent());
        result.append(PETUtils.getBaseAreaModelSuvProperties(itsRegionAnalysisBaseAreaModel.getLabelString()));

        itsRegionAnalysisOverlayAreaModel.calculateAreaMeasurements(upperLeftPoint, bottomRightPoint, (AbstractSeries3DWindow) this.getParent());
        result.append(itsRegionAnalysisOverlayAreaModel.getLabelString());

        return result.toString();
    }

    /**
     * Get the voxel values inside the ellipse bounded by the given points.
     */
    @Override
    public int[] getPixelValuesInEllipse(final Point theTop, final Point theBottom, final Point theLeft, final Point theRight)
    {
        int[] aVoxelValues = null;
        // The ellipse is given by the four extreme points (right, left, top,
        // bottom) of its bounding rectangle. The image points inside it are
        // collected and their values queried from each renderer.

        final int aAxisRadiusX = Math.abs(theRight.x - theLeft.x) / 2;
        final int aAxisRadiusY = Math.abs(theBottom.y - theTop.y) / 2;
        final int theCenterX = theLeft.x + aAxisRadiusX;
        final int theCenterY = theTop.y + aAxisRadiusY;

        // Integer halving makes a width or height under 2 pixels give a zero radius. Example:
        // left.x=10, right.x=11 gives rx=0, and the method returns null. With left.x=10 and
        // right.x=15, rx=2 and the centre x is 12.
        if ((aAxisRadiusX > 0) && (aAxisRadiusY > 0))
        {
            final StringBuffer result = new StringBuffer();
            int aCounts = 0;
            Point[] aPoints = null;
            RENDER_PARAMS[] aRenderParams = new RENDER_PARAMS[2];
            // Cursor render type is set on clones, so the cached parameters of both renderers keep
            // their own RenderType.
            aRenderParams[0] = getHdrcRenderParamsCached().ourClone();
            aRenderParams[0].RenderType = 2048; // cursor
            aRenderParams[1] = getRenderParamsSpecificCached(1).ourClone();
            aRenderParams[1].RenderType = 2048; // cursor
            hdrcRenderEngineContext[] aREC = new hdrcRenderEngineContext[2];
            aREC[0] = m_renderQueues.get(0).getRenderEngineContext();
            aREC[1] = m_renderQueues.get(1).getRenderEngineContext();
            final RenderContext[] aRC = new RenderContext[2];
            aRC[0] = itsRenderContextBase;
            aRC[1] = itsRenderContextOverlay;
            try
            {
                // One pass per renderer: index 0 is the base, 1 is the overlay. The points are
                // rebuilt in each pass and queried through the matching RenderContext.
                for (int aPos = 0; aPos < 2; aPos++)
                {
                    aCounts = 0;

                    // Allocate enough room for the whole bounding box.
                    aPoints = new Point[((2 * aAxisRadiusX) + 1) * ((2 * aAxisRadiusY) + 1)];

                    // Per-step increments of the error term: ry² is added to aPositionMD on every
                    // X step, and rx² is taken off aPositionMN on every Y step.
                    final int aSlopeMD = aAxisRadiusY * aAxisRadiusY;
                    final int aSlopeMN = aAxisRadiusX * aAxisRadiusX;
                    int aPositionMD = 0;
                    // Starts at rx²·ry. Example: rx=2 and ry=1 give slopes 1 and 4 and a start of
                    // 4. The walk then emits rows cy-1 and cy+1 for x in cx-1..cx+1 (6 points),
                    // and the centre row adds 5 more, so 11 of the 15 slots are used.
                    int aPositionMN = aAxisRadiusX * aAxisRadiusX * aAxisRadiusY;
                    int aPositionX = 0;
                    int aPositionY = aAxisRadiusY;
                    int aBalance = 0;

                    // Walks the first-quadrant arc of the ellipse with an integer midpoint-style
                    // error term. aBalance picks the step: below zero, one row pair is filled and
                    // Y drops by one; at zero or above, X grows by one. The loop ends once Y has
                    // reached 0 and X has reached the X radius.
                    while ((aPositionY > 0) || (aPositionX < aAxisRadiusX))
                    {
                        // Walk the ellipse outline in the first quadrant:
                        // Y moves from the radius down to 0 while X moves from
                        // 0 up to the radius; each row is filled symmetrically
                        // about the center.

                        if (aBalance < 0)
                        {
                            // For y>0
                            aBalance += aPositionMN;
                            aPositionMN -= aSlopeMN;
                            // For y=>0

                            int[] aRows = { theCenterY - aPositionY, theCenterY + aPositionY };
                            for (int aCntX = theCenterX - aPositionX; aCntX <= theCenterX + aPositionX; aCntX++)
                                for (int aYi = 0; aYi < 2; aYi++)
                                {
                                    int aCntY = aRows[aYi];
                                    aPoints[aCounts] = new Point();
                                    aPoints[aCounts].x = aCntX;
                                    aPoints[aCounts].y = aCntY;
                                    aCounts++;
                                }

                            aPositionY--;
                        }
                        if (aBalance >= 0)
                        {
                            aPositionMD += aSlopeMD;
                            aBalance -= aPositionMD;
                            aPositionX++;
                        }
                    } // end assemble Y points

                    // add y points on X line
                    for (int aCntX = theCenterX - aAxisRadiusX; aCntX <= theCenterX + aAxisRadiusX; aCntX++)
                    {
                        int aCntY = theCenterY;
                        aPoints[aCounts] = new Point();
                        aPoints[aCounts].x = aCntX;
                        aPoints[aCounts].y = aCntY;
                        aCounts++;
                    }

                    // ... and get their values from the server
                    aVoxelValues = aRC[aPos].getPixelValuesForImagePoints(aCounts, aPoints, aRenderParams[aPos]);
                }

            }
            catch (final Exception theException)
            {
                itsLogger.error("Exception while getting the ROI Stats", theException);
            }
        }
        else
            return null;

        return aVoxelValues;

    }

    /**
     * Format an string with values coming from the BASE volume renderer..
     */
    private String formatPixelValueForBaseImage(String theValue)
    {
        // Prefixes every line with "B: ". Example: "12\n34" becomes "B: 12\nB: 34"; an empty
        // string is returned unchanged.
        if (!theValue.isEmpty())
        {
            theValue = "B: " + theValue.replaceAll("\n", "\nB: ");
        }
        return theValue;
    }

    /**
     * Set the render context on overlay.
     * 
     * @param theRenderContextOverlay
     */
    public void setRenderContextOverlay(final RenderContext theRenderContextOverlay, final RENDER_PARAMS theRenderParams)
    {
        itsRenderContextOverlay = theRenderContextOverlay;
        // Initializes only once the base context is also set; otherwise it waits for
        // setRenderContext.
        initialize(); // may initialize now since setRenderContext has been
        // called for both base and overlay
    }

    /**
     * Registration support
     * 
     * @param theRegistrationListener
     */
    public void addRegistrationListener(final RegistrationListener theRegistrationListener)
    {
        synchronized (itsRegistrationListeners)
        {
            // Null and duplicate listeners are ignored.
            if ((theRegistrationListener != null) && !itsRegistrationListeners.contains(theRegistrationListener))
            {
                itsRegistrationListeners.add(theRegistrationListener);
            }
        }
    }

    /**
     * Registration support
     * 
     * @param theRegistrationListener
     */
    public void removeRegistrationListener(final RegistrationListener theRegistrationListener)
    {
        synchronized (itsRegistrationListeners)
        {
            if ((theRegistrationListener != null) && itsRegistrationListeners.contains(theRegistrationListener))
            {
                itsRegistrationListeners.remove(theRegistrationListener);
            }
        }
    }

    /**
     * Registration support
     */
    public void startRegistrationMode()
    {
        // Listeners are notified only on an actual mode change.
        if (!itsIsInRegistrationMode)
        {
            itsIsInRegistrationMode = true;
            notifyRegistrationModeChanged();
        }
    }

    /**
     * Registration support
     */
    public void stopRegistrationMode()
    {
        if (itsIsInRegistrationMode)
        {
            itsIsInRegistrationMode = false;
            notifyRegistrationModeChanged();
        }
    }

    /**
     * Registration support
     */
    public boolean isInRegistrationMode()
    {
        return itsIsInRegistrationMode;
    }

    /**
     * Registration support
     */
    public void setRegistrationMatrix(final MATRIX44D theRegistrationMatrix)
    {
        // Set new transformation on fusion renderer.
        final MATRIX44D aRegistrationMatrix = constructRegistrationMatrix(//
                theRegistrationMatrix.getXVector(), //
                theRegistrationMatrix.getYVector(), //
                theRegistrationMatrix.getZVector(), //
        theRegistrationMatrix.getOffsetVector());

        // The overlay is pushed only on a real change, and only after both queues exist, i.e.
        // after initialize has succeeded.
        if (setRegistrationMatrixIfChanged(aRegistrationMatrix) && (m_renderQueues != null) && (m_renderQueues.size() == 2))
        {
            try
            {
                // Update registration in overlay renderer.
                final RENDER_PARAMS anOverlayParams = new RENDER_PARAMS();
                anOverlayParams.setTransform(getOverlayTransformFromBase());
                anOverlayParams.setMask(62);
                // Apply changes to overlay renderer only.
                super.setRenderParamsSpecific(1, anOverlayParams, true);
            }
            catch (final Exception anException)
            {
                itsLogger.warn("Problem applying new translation vector.", anException);
            }
        }
    }

    /**
     * Registration support
     * 
     * @return a new matrix built from the registration rotation and
     *         translation
     */
    public MATRIX44D getRegistrationMatrix()
    {
        // A new matrix is built on every call, so callers may modify the result without touching
        // the stored registration.
        final MATRIX44D aRegistrationMatrix = //
                constructRegistrationMatrix(//
                        itsRegistrationRotation.getXVector(), //
                        itsRegistrationRotation.getYVector(), //
                        itsRegistrationRotation.getZVector(), //
                        itsRegistrationTranslation);

        return aRegistrationMatrix;
    }

    /**
     * Registration support
     */
    private boolean setRegistrationMatrixIfChanged(final MATRIX44D theRegistrationMatrix)
    {
        boolean aChanged = false;
        // Listeners are notified only when the matrix actually differs from the stored one, so
        // repeated identical updates are silent.
        if (!hdrcMath.areMatricesEqual(theRegistrationMatrix, getRegistrationMatrix()))
        {
            // Rotation and translation are stored apart. The stored rotation keeps the identity's
            // offset, so multiplying by it in getOverlayTransformFromBase rotates without
            // shifting.
            itsRegistrationRotation = constructRegistrationMatrix(//
                    theRegistrationMatrix.getXVector(), //
                    theRegistrationMatrix.getYVector(), //
                    theRegistrationMatrix.getZVector(), //
                    null);
            itsRegistrationTranslation = theRegistrationMatrix.getOffsetVector();
            // Notify listeners.
            notifyRegistrationChanged();
            aChanged = true;
        }

        return aChanged;
    }

    /**
     * The rotation component of the overlay transformation can be defined as
     * the base transformation plus the registration rotation. The translation
     * can be defined as the sum of base translation and registration
     * translation, followed by transformation to the overlay coordinate system.
     * 
     * @return the transformation that should be applied to the overlay renderer
     *         (based on the base renderer).
     */
    private MATRIX44D getOverlayTransformFromBase()
    {
        MATRIX44D anOverlayTransform = null;
        MATRIX44D aBaseTransform = null;
        try
        {
            // Apply registration to base transformation.
            aBaseTransform = getRenderParamsSpecific(0, true).getTransform();

            // Only the base rotation is kept here; the translation is computed separately below.
            anOverlayTransform = constructRegistrationMatrix(//
                    aBaseTransform.getXVector(), //
                    aBaseTransform.getYVector(), //
                    aBaseTransform.getZVector(), //
                    null);

            // Apply registration (rotation only). Registration is done with
            // reference to inferior base orientation.
            anOverlayTransform = anOverlayTransform.mul(//
                    hdrcMath.getBaseTransformation(getBaseOrientation()).getTranspose());
            // Registration is defined relative to the inferior orientation. The result is R_base ·
            // Bᵀ · R_reg · B, where B is the base transformation for the current orientation.
            anOverlayTransform = anOverlayTransform.mul(itsRegistrationRotation);
            anOverlayTransform = anOverlayTransform.mul(hdrcMath.getBaseTransformation(getBaseOrientation()));

            // Calculate new overlay pan.
            VECTOR3D aTranslation = aBaseTransform.getOffsetVector().add(itsRegistrationTranslation);
            // The overlay pan is the registration rotation applied to (base offset + registration
            // translation).
            aTranslation = itsRegistrationRotation.mul(aTranslation);
            anOverlayTransform.setOffsetVector(aTranslation);
        }
        catch (final IOException anException)
        {
            itsLogger.warn("Could not retrieve base transformation.", anException);
        }

        // Null when the base transform cannot be read.
        return anOverlayTransform;
    }

    private MATRIX44D getRegistrationFromBaseAndOverlay()
    {
        MATRIX44D aRegistration = null;

        try
        {
            final MATRIX44D aBaseTransform = getRenderParamsSpecific(0, true).getTransform();
            final MATRIX44D anOverlayTransform = getRenderParamsSpecific(1, true).getTransform();

            final MATRIX44D aBaseRotation = constructRegistrationMatrix(//
                    aBaseTransform.getXVector(), //
                    aBaseTransform.getYVector(), //
                    aBaseTransform.getZVector(), //
                    null);
            final MATRIX44D anOverlayRotation = constructRegistrationMatrix(//
                    anOverlayTransform.getXVector(), //
                    anOverlayTransform.getYVector(), //
                    anOverlayTransform.getZVector(), //
                    null);

            final VECTOR3D aBaseOffset = aBaseTransform.getOffsetVector();
            final VECTOR3D anOverlayOffset = anOverlayTransform.getOffsetVector();

            // In order to calculate the registration rotation, first convert the
            // base and overlay transformations to a reference that is the
            // inferior orientation. This is the reference frame that the
            // registration rotation is defined in.
            final MATRIX44D aConvertMatrix = hdrcMath.getBaseTransformation(getBaseOrientation()).getTranspose();
            // Brings both rotations into the inferior-referenced frame that
            // getOverlayTransformFromBase uses.
            final MATRIX44D aBaseRotationWrtInferior = aBaseRotation.mul(aConvertMatrix);
            final MATRIX44D anOverlayRotationWrtInferior = anOverlayRotation.mul(aConvertMatrix);

            // Now we can calculate the registration rotation and offset.
            final MATRIX44D aRegistrationRotation = aBaseRotationWrtInferior.getTranspose().mul(anOverlayRotationWrtInferior);
            // This inverts getOverlayTransformFromBase. Starting from R_o = R_b·Bᵀ·R·B, it gives R
            // = (R_b·Bᵀ)ᵀ·(R_o·Bᵀ). From t_o = R·(t_b + t), it gives t = Rᵀ·t_o − t_b, using
            // transpose as the inverse of a rotation.
            final VECTOR3D aRegistrationOffset = //
                    aRegistrationRotation.getTranspose().mul(anOverlayOffset).sub(aBaseOffset);

            aRegistration = constructRegistrationMatrix(//
                    aRegistrationRotation.getXVector(), //
                    aRegistrationRotation.getYVector(), //
                    aRegistrationRotation.getZVector(), //
                    aRegistrationOffset);
        }
        catch (final IOException anException)
        {
            itsLogger.warn("Could not obtain base or overlay transform.", anException);
        }

        // Null when either transform cannot be read.
        return aRegistration;
    }

    /**
     * Utility method to get a registration matrix.
     * 
     * @param theX
     * @param theY
     * @param theZ
     * @param theT
     * @return a new 4D transformation matrix.
     */
    private static MATRIX44D constructRegistrationMatrix(//
            final VECTOR3D theX,//
            final VECTOR3D theY,//
            final VECTOR3D theZ,//
            final VECTOR3D theT)
    {
        // Starting from identity keeps the fourth row and column of an affine matrix. A null
        // translation leaves the identity's offset in place.
        final MATRIX44D aM = new MATRIX44D(hdrcMath.IDENTITY_MATRIX);
        aM.setXVector(theX);
        aM.setYVector(theY);
        aM.setZVector(theZ);
        if (theT != null)
        {
            aM.setOffsetVector(theT);
        }

        return aM;
    }

    /**
     * Notify listeners of changes in registration mode.
     */
    private void notifyRegistrationModeChanged()
    {
        List<RegistrationListener> aListenerList = null;
        synchronized (itsRegistrationListeners)
        {
            // The listener list is copied under the lock, so listeners may add or remove listeners
            // while being notified.
            aListenerList = new ArrayList<RegistrationListener>(itsRegistrationListeners);
        }

        for (final RegistrationListener aListener : aListenerList)
        {
            // One failing listener is logged and does not stop the others.
            try
            {
                aListener.registrationModeChanged(this);
            }
            catch (final Exception anException)
            {
                itsLogger.warn("Error encountered while notifying a listener of a registration mode change.", anException);
            }
        }
    }

    /**
     * Notify listeners of changes to registration.
     */
    private void notifyRegistrationChanged()
    {
        List<RegistrationListener> aListenerList = null;
        synchronized (itsRegistrationListeners)
        {
            aListenerList = new ArrayList<RegistrationListener>(itsRegistrationListeners);
        }

        for (final RegistrationListener aListener : aListenerList)
        {
            try
            {
                aListener.registrationChanged(this);
            }
            catch (final Exception anException)
            {
                itsLogger.warn("Error encountered while notifying a listener of a registration change.", anException);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MATRIX44D transformationToBeApplied(final Zoom.ZoomType theZoomType, final double theInputZoom, final Dimension theWindowSize)
    {
        return null;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.fovia.hdrc.hdrcBlendedRenderControl#paintImage(java.awt.Graphics)
     */
    @Override
    protected void paintImage(final Graphics theGraphics)
    {

        // Each volume image is rescaled to the output size before the superclass blends them,
        // since blending assumes matching dimensions.
        final BufferedImage anImage1 = (BufferedImage) m_arrImages[0];
        final BufferedImage anImage2 = (BufferedImage) m_arrImages[1];

        final int aWidth = m_outputImage.getWidth();
        final int aHeight = m_outputImage.getHeight();

        if ((anImage1.getWidth() != aWidth) || (anImage1.getHeight() != aHeight))
        {
            m_arrImages[0] = getScaledImage(anImage1, aWidth, aHeight);
        }

        if ((anImage2.getWidth() != aWidth) || (anImage2.getHeight() != aHeight))
        {
            m_arrImages[1] = getScaledImage(anImage2, aWidth, aHeight);
        }

        super.paintImage(theGraphics);
    }

    /**
     * Scale the image appropriately
     * 
     * @param theImage
     * @param theWidth
     * @param theHeight
     * @return BufferedImage The scaled image.
     */
    private BufferedImage getScaledImage(BufferedImage theImage, int theWidth, int theHeight)
    {
        final BufferedImage aResizedImage = new BufferedImage(theWidth, theHeight, theImage.getType());
        final Graphics2D aGraphics2D = aResizedImage.createGraphics();
        aGraphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        aGraphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        aGraphics2D.drawImage(theImage, 0, 0, theWidth, theHeight, null);
        aGraphics2D.dispose();

        return aResizedImage;
    }

    /**
     * @see com.fovia.hdrc.hdrcRenderControl#setOrientation(double, double,
     *      double, double, double, double, double, double, double)
     *      updates image after applying orientation
     */
    @Override
    public void setOrientation(double rightX, double rightY, double theRightZ, double theDownX, double theDownY, double theDownZ, double theLookX, double theLookY, double theLookZ) throws IOException
    {
        super.setOrientation(rightX, rightY, theRightZ, theDownX, theDownY, theDownZ, theLookX, theLookY, theLookZ);
        // Queues a final render so the image reflects the new orientation.
        this.asHdrcRenderControl().getQueue().renderFinal();
    }

    @Override
    protected void fireFrameRendered(RENDER_PARAMS renderParams)
    {
        super.fireFrameRendered(renderParams);

        // Every rendered frame triggers a final render, a repaint and a revalidate. Failures are
        // logged and not rethrown.
        try
        {
            this.asHdrcRenderControl().getQueue().renderFinal();
            this.repaint();
            this.revalidate();
        }
        catch (Exception exception)
        {
            itsLogger.error("Error occured while refreshing RenderControl", exception);
        }
    }

    /**
     * Listener for registration changes of a fusion render control.
     */
    public interface RegistrationListener
    {
        /**
         * Notification of a change in the registration mode of the given fusion
         * render control.
         * 
         * @param theFusionControl
         */
        public void registrationModeChanged(RenderControlFusion theFusionControl);

        /**
         * Notification of a change in the registration of the fusion control.
         * 
         * @param theFusionControl
         */
        public void registrationChanged(RenderControlFusion theFusionControl);
    }
}
