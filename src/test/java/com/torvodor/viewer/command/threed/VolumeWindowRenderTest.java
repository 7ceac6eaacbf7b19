package com.torvodor.viewer.command.threed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.fovia.hdrc.hdrcOctreeContext;
import com.fovia.hdrc.hdrcRCEventListener;
import com.fovia.hdrc.hdrcRenderControl;
import com.fovia.hdrc.hdrcServerContext;
import com.fovia.hdrc.hdrcVolumeDataContext;
import com.fovia.hdrcsrv.POLYGON_PARAMS;
import com.fovia.hdrcsrv.RENDER_PARAMS;
import com.fovia.hdrcsrv.VOLUME_DATA_PARAMS;
import com.torvodor.viewer.render3d.Render3dUtils;
import com.torvodor.viewer.render3d.RenderControl;
import com.torvodor.viewer.render3d.RenderControlSingle;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The volume window of an MPR viewport over the render engine: after its Reset it still captures
 * images of its size (Create MPR Series, Save 3D Image), and rotating it renders the frames that
 * Record 3D Movies records.
 */
public class VolumeWindowRenderTest {

    @Test
    public void resetWindowCapturesImagesOfItsSize() throws Exception {
        RenderControlSingle aWindow = volumeWindow();
        // the Reset applies the initial 3D parameters whole (ResetThreed.set3DInitialParameters)
        RENDER_PARAMS anInitial = Render3dUtils.getInitial3dRenderParams(aWindow, null);
        anInitial.Mask |= 0x4001;
        aWindow.setHdrcRenderParams(anInitial);

        BufferedImage anImage = aWindow.getOffScreenRenderedImage(false);
        assertEquals(496, anImage.getWidth());
        assertEquals(464, anImage.getHeight());
    }

    @Test
    public void rotationRendersTheFramesOfAMovie() throws Exception {
        RenderControlSingle aWindow = volumeWindow();
        // as MPRMovieRecorderDialog: a frame rendered after a turn of the view is one of the movie
        final List<RENDER_PARAMS> aMovie = new ArrayList<RENDER_PARAMS>();
        aWindow.addEventListener(new hdrcRCEventListener() {
            private boolean isTurned;

            public void renderParamsChanged(hdrcRenderControl theControl, RENDER_PARAMS theParams) {
                isTurned = theParams.Mask == 62;
            }

            public void frameRendered(hdrcRenderControl theControl, RENDER_PARAMS theParams) {
                if (isTurned) {
                    aMovie.add(theParams);
                    isTurned = false;
                }
            }

            public void polygonParamsChanged(hdrcRenderControl theControl, POLYGON_PARAMS thePolygon) {
            }

            public void finalRenderRequested(hdrcRenderControl theControl) {
            }

            public void frameDiscarded(hdrcRenderControl theControl, RENDER_PARAMS theParams) {
            }
        });
        // the rotate mouse mode's drag in the middle of the window, 4 moves of 10 pixels
        hdrcCPRotateAdapter aRotation = new hdrcCPRotateAdapter((RenderControl) aWindow);
        aRotation.mousePressed(new MouseEvent(aWindow, MouseEvent.MOUSE_PRESSED, 0, 0, 200, 200, 1, false));
        for (int aMove = 1; aMove <= 4; aMove++) {
            aRotation.mouseDragged(new MouseEvent(aWindow, MouseEvent.MOUSE_DRAGGED, 0, 0, 200 + 10 * aMove, 200, 1, false));
        }

        assertEquals(4, aMovie.size());
        // each frame keeps the view it was rendered with, as the movie's Play shows them
        assertNotEquals(aMovie.get(0).Transform.getZVector().x, aMovie.get(3).Transform.getZVector().x, 1e-6);
        assertEquals(aWindow.getHdrcRenderParamsCached().Transform.getZVector().x, aMovie.get(3).Transform.getZVector().x, 1e-9);
    }

    /** A 500 x 470 volume window on the engine, with a CT volume of 512 x 512 x 119 voxels. */
    private static RenderControlSingle volumeWindow() throws Exception {
        RenderControlSingle aWindow = new RenderControlSingle(null, null, RenderControl.AXIAL_ORIENTATION, null, true,
            false, false);
        VOLUME_DATA_PARAMS aVolume = new VOLUME_DATA_PARAMS();
        aVolume.Dimension.x = 512;
        aVolume.Dimension.y = 512;
        aVolume.Dimension.z = 119;
        aVolume.Spacing.z = 5;
        aWindow.init(new hdrcServerContext("localhost", 0), new hdrcVolumeDataContext(aVolume), new hdrcOctreeContext());
        // the window's first size, taken here rather than on the event thread (the window has no render context)
        aWindow.removeComponentListener(aWindow.getComponentListeners()[0]);
        aWindow.setSize(500, 470);
        aWindow.updateImageSize(false);
        return aWindow;
    }
}
