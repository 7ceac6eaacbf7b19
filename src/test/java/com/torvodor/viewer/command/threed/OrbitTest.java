package com.torvodor.viewer.command.threed;

import static org.junit.Assert.assertEquals;

import com.fovia.hdrc.hdrcIRenderParamsReceiver;
import com.fovia.hdrcsrv.MATRIX44D;
import com.fovia.hdrcsrv.RENDER_PARAMS;
import com.fovia.hdrcsrv.VECTOR3D;

import org.junit.Test;

/**
 * Orbiting a 3D view with a drag at its border turns the view around the orbit center, which stays
 * at the same place in the view.
 */
public class OrbitTest {

    @Test
    public void orbitedCenterStaysInPlaceOnTheView() throws Exception {
        // a view 10 units in front of the volume, orbiting a point 3 units to the right of its
        // middle
        final RENDER_PARAMS aStart = new RENDER_PARAMS();
        aStart.Transform = new MATRIX44D(new VECTOR3D(1, 0, 0), new VECTOR3D(0, 1, 0), new VECTOR3D(0, 0, 1),
            new VECTOR3D(0, 0, -10));
        final RENDER_PARAMS[] aSent = new RENDER_PARAMS[1];
        hdrcOrbitAdaptor anOrbit = new hdrcOrbitAdaptor(new hdrcIRenderParamsReceiver() {
            public RENDER_PARAMS getRenderParamsCached() {
                return aStart;
            }

            public int setRenderParams(RENDER_PARAMS theParams) {
                aSent[0] = theParams;
                return 0;
            }

            public void renderFinal(boolean theNotify, int theStage) {
            }
        });
        VECTOR3D aCenter = new VECTOR3D(3, 0, 0);
        anOrbit.setCenterPoint(aCenter);
        anOrbit.mousePressed(5, 200);
        anOrbit.mouseDragged(25, 200);

        MATRIX44D aView = aSent[0].Transform;
        VECTOR3D aToCenter = aCenter.sub(aView.getOffsetVector());
        assertEquals(0.33, aView.getZVector().x, 0.01);
        assertEquals(3, aToCenter.dot(aView.getXVector()), 1e-9);
        assertEquals(0, aToCenter.dot(aView.getYVector()), 1e-9);
        assertEquals(Math.sqrt(109), aToCenter.length(), 1e-9);
    }
}
