// Stand-in for the 3D volume-rendering engine (client side of the separate render server), which is not available here.
package com.fovia.hdrc;

import com.fovia.hdrcsrv.MATRIX44D;
import com.fovia.hdrcsrv.POLYGON_PARAMS;
import com.fovia.hdrcsrv.RENDER_PARAMS;
import com.fovia.hdrcsrv.VECTOR3D;

import javax.swing.JPanel;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A Swing view of one render engine. It keeps the view's parameters, tells its listeners of
 * changes and frames, and lets its draw listeners paint over the image, which the stand-in
 * leaves blank.
 */
public class hdrcRenderControl extends JPanel implements ActionListener, hdrcIRenderParamsReceiver {
    protected int m_width;
    protected int m_height;
    protected boolean m_bAutoAdjustZoom = true;
    protected Color m_UIColor2 = Color.white;
    protected Color m_UIColor3 = Color.gray;
    protected hdrcRenderQueue m_queue;
    protected RENDER_PARAMS m_renderParams = new RENDER_PARAMS();
    protected hdrcVolumeDataContext m_volumeData;
    protected boolean m_bShowOrientationCube;
    protected boolean m_bShowFPS;
    protected int m_viewMode;
    private final List<hdrcRCEventListener> itsEventListeners = new CopyOnWriteArrayList<hdrcRCEventListener>();
    private final List<hdrcDrawListener> itsDrawListeners = new CopyOnWriteArrayList<hdrcDrawListener>();

    public hdrcRenderControl() {
        setBackground(Color.black);
        // the render image follows the control's size; the zoom is kept in step from the second size on
        addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent theEvent) {
                updateImageSize(m_width > 0 && m_height > 0);
            }
        });
    }

    public void init(hdrcServerContext theServer, hdrcVolumeDataContext theVolume, hdrcOctreeContext theOctree)
            throws IOException {
        m_volumeData = theVolume;
        if (theServer != null) {
            hdrcRenderEngineContext anEngine = theServer.createRenderEngine(0);
            anEngine.setVolumeData(theVolume, theOctree);
            m_queue = new hdrcRenderQueue(anEngine);
            m_queue.setRenderParams(m_renderParams);
        }
    }

    public void releaseSessionResources() throws IOException {
        if (m_queue != null && m_queue.getRenderEngineContext() != null) {
            m_queue.getRenderEngineContext().releaseSessionResources();
        }
    }

    public void stopThreads() throws InterruptedException {
    }

    public hdrcRenderQueue getQueue() {
        return m_queue;
    }

    public hdrcRenderEngineContext getRenderEngineContext() {
        return m_queue == null ? null : m_queue.getRenderEngineContext();
    }

    public hdrcVolumeDataContext getVolumeDataContext() {
        return m_volumeData;
    }

    // ----- parameters -----

    public RENDER_PARAMS getRenderParamsCached() {
        return m_renderParams;
    }

    public RENDER_PARAMS getRenderParams() throws IOException {
        return m_renderParams.ourClone();
    }

    /** A copy of the view's parameters, which the stand-in's engine holds the same as the cache. */
    public RENDER_PARAMS getRenderParams(boolean theWait) throws IOException {
        return getRenderParams();
    }

    public int setRenderParams(RENDER_PARAMS theParams) throws IOException {
        return setRenderParams(theParams, true);
    }

    /** Takes over the fields that theParams' Mask marks; listeners hear of it when theNotify is set. */
    public int setRenderParams(RENDER_PARAMS theParams, boolean theNotify) throws IOException {
        return setRenderParams(theParams, null, theNotify);
    }

    public int setRenderParams(RENDER_PARAMS theParams, POLYGON_PARAMS thePolygon, boolean theNotify)
            throws IOException {
        if (theParams != null) {
            m_renderParams.combineWith(theParams);
            if (m_queue != null) {
                m_queue.setRenderParams(theParams);
            }
        }
        if (theNotify) {
            for (hdrcRCEventListener aListener : itsEventListeners) {
                if (theParams != null) {
                    aListener.renderParamsChanged(this, theParams);
                }
                if (thePolygon != null) {
                    aListener.polygonParamsChanged(this, thePolygon);
                }
            }
        }
        if (m_queue != null) {
            // the engine renders a frame of the changed view at once (the final frame comes with renderFinal)
            fireFrameRendered(m_renderParams);
        } else {
            repaint();
        }
        return 0;
    }

    // ----- rendering -----

    /** Renders a frame of the current parameters; the stand-in's frame is blank and comes at once. */
    public void render() throws IOException {
        fireFrameRendered(m_renderParams);
    }

    public void renderFinal() throws IOException {
        renderFinal(true);
    }

    public void renderFinal(boolean theNotify) throws IOException {
        renderFinal(theNotify, 0);
    }

    /** Asks for the final frame; the stand-in's frame is blank and comes at once. */
    public void renderFinal(boolean theNotify, int theStage) throws IOException {
        if (theNotify) {
            for (hdrcRCEventListener aListener : itsEventListeners) {
                aListener.finalRenderRequested(this);
            }
        }
        if (m_queue != null) {
            if (m_queue.getNoFinalRenders()) {
                return;
            }
            m_queue.renderFinal();
        }
        fireFrameRendered(m_renderParams);
    }

    /** Tells the listeners of a frame, with a copy of the parameters it was rendered with. */
    protected void fireFrameRendered(RENDER_PARAMS theParams) {
        RENDER_PARAMS aFrame = theParams.ourClone();
        for (hdrcRCEventListener aListener : itsEventListeners) {
            aListener.frameRendered(this, aFrame);
        }
        repaint();
    }

    public void actionPerformed(ActionEvent theEvent) {
        repaint();
    }

    protected void paintComponent(Graphics theGraphics) {
        super.paintComponent(theGraphics);
        paintImage(theGraphics);
        hdrcDrawEvent anEvent = new hdrcDrawEvent(this, theGraphics);
        for (hdrcDrawListener aListener : itsDrawListeners) {
            aListener.postDraw(anEvent);
        }
    }

    /** The rendered image would be drawn here; the stand-in has none. */
    protected void paintImage(Graphics theGraphics) {
    }

    /** The render image width for a control width: a multiple of 16. */
    protected int getImageWidth(int theWidth) {
        return theWidth - theWidth % 16;
    }

    protected int getImageHeight(int theHeight) {
        return theHeight - theHeight % 16;
    }

    public void updateImageSize(boolean theDoZoom) {
        m_width = getWidth();
        m_height = getHeight();
    }

    // ----- listeners -----

    public void addEventListener(hdrcRCEventListener theListener) {
        itsEventListeners.add(theListener);
    }

    public void removeEventListener(hdrcRCEventListener theListener) {
        itsEventListeners.remove(theListener);
    }

    public void addDrawListener(hdrcDrawListener theListener) {
        itsDrawListeners.add(theListener);
    }

    public void removeDrawListener(hdrcDrawListener theListener) {
        itsDrawListeners.remove(theListener);
    }

    // ----- view settings -----

    public void setShowOrientationCube(boolean theShow) {
        m_bShowOrientationCube = theShow;
    }

    public void setShowFPSFlag(boolean theShow) {
        m_bShowFPS = theShow;
    }

    public void setAutoAdjustZoom(boolean theAdjust) {
        m_bAutoAdjustZoom = theAdjust;
    }

    public void setViewMode(int theMode) throws IOException {
        m_viewMode = theMode;
    }

    public void zoomIn() {
        setZoom(m_renderParams.Zoom * 1.25f);
    }

    public void zoomOut() {
        setZoom(m_renderParams.Zoom / 1.25f);
    }

    private void setZoom(float theZoom) {
        RENDER_PARAMS aParams = new RENDER_PARAMS();
        aParams.Mask = RENDER_PARAMS.ZOOM;
        aParams.Zoom = theZoom;
        try {
            setRenderParams(aParams);
        } catch (IOException anException) {
            // the view keeps its zoom
        }
    }

    /** Looks along theLook with theRight to the right and theDown downwards, keeping the offset. */
    public void setOrientation(double theRightX, double theRightY, double theRightZ, double theDownX, double theDownY,
            double theDownZ, double theLookX, double theLookY, double theLookZ) throws IOException {
        RENDER_PARAMS aParams = new RENDER_PARAMS();
        aParams.Mask = RENDER_PARAMS.TRANSFORM;
        aParams.Transform = new MATRIX44D(new VECTOR3D(theRightX, theRightY, theRightZ),
                new VECTOR3D(theDownX, theDownY, theDownZ), new VECTOR3D(theLookX, theLookY, theLookZ),
                m_renderParams.Transform.getOffsetVector());
        setRenderParams(aParams);
    }

    public void setAxial() throws IOException {
        setOrientation(1, 0, 0, 0, 1, 0, 0, 0, 1);
    }

    public void setAntiAxial() throws IOException {
        setOrientation(-1, 0, 0, 0, 1, 0, 0, 0, -1);
    }

    public void setCoronal() throws IOException {
        setOrientation(1, 0, 0, 0, 0, -1, 0, 1, 0);
    }

    public void setAntiCoronal() throws IOException {
        setOrientation(-1, 0, 0, 0, 0, -1, 0, -1, 0);
    }

    public void setSagittal() throws IOException {
        setOrientation(0, -1, 0, 0, 0, -1, 1, 0, 0);
    }

    public void setAntiSagittal() throws IOException {
        setOrientation(0, 1, 0, 0, 0, -1, -1, 0, 0);
    }
}
