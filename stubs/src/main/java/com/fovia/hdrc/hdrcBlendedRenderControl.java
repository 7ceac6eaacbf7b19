// Stand-in for the 3D volume-rendering engine (client side of the separate render server), which is not available here.
package com.fovia.hdrc;

import com.fovia.hdrcsrv.POLYGON_PARAMS;
import com.fovia.hdrcsrv.RENDER_PARAMS;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.IOException;
import java.util.Vector;

/**
 * A render control over several volumes, one render queue each, whose 8-bit images are blended
 * by m_blendFunc into m_outputImage. The stand-in's images are blank.
 */
public class hdrcBlendedRenderControl extends hdrcRenderControl {
    protected Vector<hdrcRenderQueue> m_renderQueues = new Vector<hdrcRenderQueue>();
    protected Image[] m_arrImages = new Image[0];
    protected BufferedImage m_outputImage;
    protected hdrcIBlendedRCFunction m_blendFunc;
    private hdrcVolumeDataContext[] itsVolumes = new hdrcVolumeDataContext[0];

    /** Null arrays leave the control without volumes. */
    public void init(hdrcServerContext theServer, hdrcVolumeDataContext[] theVolumes, hdrcOctreeContext[] theOctrees)
            throws IOException {
        m_renderQueues.clear();
        if (theServer == null || theVolumes == null) {
            return;
        }
        itsVolumes = theVolumes;
        m_volumeData = theVolumes[0];
        m_arrImages = new Image[theVolumes.length];
        m_outputImage = blankImage();
        for (int i = 0; i < theVolumes.length; i++) {
            m_arrImages[i] = blankImage();
            hdrcRenderEngineContext anEngine = theServer.createRenderEngine(0);
            anEngine.setVolumeData(theVolumes[i], theOctrees[i]);
            m_renderQueues.add(new hdrcRenderQueue(anEngine));
        }
        m_queue = m_renderQueues.get(0);
    }

    public hdrcVolumeDataContext[] getVolumeDataContexts() {
        return itsVolumes;
    }

    public void setBlendFunction(hdrcIBlendedRCFunction theFunction) {
        m_blendFunc = theFunction;
    }

    /** Sets the parameters on every queue. */
    public int setRenderParams(RENDER_PARAMS theParams, POLYGON_PARAMS thePolygon, boolean theNotify)
            throws IOException {
        if (theParams != null) {
            for (int i = 1; i < m_renderQueues.size(); i++) {
                m_renderQueues.get(i).setRenderParams(theParams);
            }
        }
        return super.setRenderParams(theParams, thePolygon, theNotify);
    }

    /** Sets the parameters of one queue; queue 0 is also the control's own view. */
    public int setRenderParamsSpecific(int theQueue, RENDER_PARAMS theParams, boolean theNotify) throws IOException {
        if (theQueue == 0) {
            return super.setRenderParams(theParams, null, theNotify);
        }
        m_renderQueues.get(theQueue).setRenderParams(theParams);
        repaint();
        return 0;
    }

    public RENDER_PARAMS getRenderParamsSpecific(int theQueue, boolean theUseCached) throws IOException {
        RENDER_PARAMS aParams = m_renderQueues.get(theQueue).getRenderParamsCached();
        return theUseCached ? aParams : aParams.ourClone();
    }

    private BufferedImage blankImage() {
        return new BufferedImage(Math.max(1, getWidth()), Math.max(1, getHeight()), BufferedImage.TYPE_BYTE_GRAY);
    }

    /** Blends the (blank) images of the two volumes and draws the result over the control. */
    protected void paintImage(Graphics theGraphics) {
        if (m_outputImage == null || m_arrImages.length != 2) {
            return;
        }
        if (m_blendFunc != null) {
            m_blendFunc.blend(m_outputImage.getWidth(), m_outputImage.getHeight(), bytes(m_outputImage),
                    bytes((BufferedImage) m_arrImages[0]), bytes((BufferedImage) m_arrImages[1]));
        }
        theGraphics.drawImage(m_outputImage, 0, 0, getWidth(), getHeight(), null);
    }

    private static byte[] bytes(BufferedImage theImage) {
        return ((DataBufferByte) theImage.getRaster().getDataBuffer()).getData();
    }
}
