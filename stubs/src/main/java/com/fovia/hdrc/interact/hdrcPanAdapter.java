// Stand-in for the 3D volume-rendering engine (its interaction helpers), which is not available here.
package com.fovia.hdrc.interact;

import com.fovia.hdrc.hdrcIRenderParamsReceiver;
import com.fovia.hdrc.hdrcVolumeDataContext;
import com.fovia.hdrcsrv.RENDER_PARAMS;
import com.fovia.hdrcsrv.VECTOR3D;

import java.io.IOException;

/** Moves the view in its plane so that the image follows the mouse. */
public class hdrcPanAdapter extends hdrcAdaptor {
    private final hdrcIRenderParamsReceiver itsControl;
    private double itsSpacing = 1;
    private RENDER_PARAMS itsStart;
    private int itsStartX;
    private int itsStartY;

    public hdrcPanAdapter(hdrcIRenderParamsReceiver theControl) {
        itsControl = theControl;
    }

    /** Takes the voxel spacing that turns pixels into millimetres. */
    public void getVolumeDataMetrics(hdrcVolumeDataContext theVolume) {
        try {
            itsSpacing = theVolume.getVolumeDataParams(true).Spacing.x;
        } catch (IOException anException) {
            itsSpacing = 1;
        }
    }

    public void mousePressed(int x, int y) {
        itsStart = itsControl.getRenderParamsCached().ourClone();
        itsStartX = x;
        itsStartY = y;
    }

    public void mouseDragged(int x, int y) {
        if (itsStart == null) {
            return;
        }
        double aMmPerPixel = itsSpacing / itsStart.Zoom;
        VECTOR3D aShift = itsStart.Transform.getXVector().scale((x - itsStartX) * aMmPerPixel)
                .add(itsStart.Transform.getYVector().scale((y - itsStartY) * aMmPerPixel));
        RENDER_PARAMS aParams = new RENDER_PARAMS();
        aParams.Mask = RENDER_PARAMS.TRANSFORM;
        aParams.Transform = new com.fovia.hdrcsrv.MATRIX44D(itsStart.Transform);
        aParams.Transform.setOffsetVector(itsStart.Transform.getOffsetVector().sub(aShift));
        try {
            itsControl.setRenderParams(aParams);
        } catch (IOException anException) {
            itsStart = null;
        }
    }

    public void mouseReleased(int x, int y) {
        if (itsStart != null) {
            mouseDragged(x, y);
            itsStart = null;
            try {
                itsControl.renderFinal(true, 0);
            } catch (IOException anException) {
                // the view keeps its last parameters
            }
        }
    }
}
