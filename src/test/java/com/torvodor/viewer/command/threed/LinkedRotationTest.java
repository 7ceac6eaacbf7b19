/*
 * Builds a 3D view and axial, coronal and sagittal MPR views, each given an orthonormal plane from
 * a right and a down direction, and joins them in one rotate adapter. A press on the 3D view and
 * ten drag events then turn the linked planes. The test reads the coronal view's cached transform
 * afterwards, so the rotation has to write into the linked control's cached parameters. The turned
 * plane must keep unit-length X and Y axes and an X axis at right angles to Z.
 */
package com.torvodor.viewer.command.threed;

import static org.junit.Assert.assertEquals;

import com.fovia.hdrcsrv.MATRIX44D;
import com.fovia.hdrcsrv.VECTOR3D;
import com.torvodor.viewer.render3d.RenderControl;
import com.torvodor.viewer.render3d.RenderControlSingle;

import java.awt.event.MouseEvent;

import org.junit.Test;

/**
 * Rotating a 3D view with the MPR views linked to it turns their planes, which stay square.
 */
public class LinkedRotationTest {

    @Test
    public void turnedPlaneStaysSquare() {
        RenderControlSingle aView = control(RenderControl.AXIAL_ORIENTATION, new VECTOR3D(1, 0, 0), new VECTOR3D(0, 1, 0));
        RenderControlSingle anAxial = control(RenderControl.AXIAL_ORIENTATION, new VECTOR3D(1, 0, 0), new VECTOR3D(0, 1, 0));
        RenderControlSingle aCoronal = control(RenderControl.CORONAL_ORIENTATION, new VECTOR3D(1, 0, 0), new VECTOR3D(0, 0, 1));
        RenderControlSingle aSagittal = control(RenderControl.SAGITTAL_ORIENTATION, new VECTOR3D(0, 1, 0), new VECTOR3D(0, 0, 1));
        hdrcCPRotateAdapter aRotation = new hdrcCPRotateAdapter(aView, anAxial, aCoronal, aSagittal);

        // a sideways drag of 10 moves of 10 pixels, 10 degrees each
        aRotation.mousePressed(new MouseEvent(aView, MouseEvent.MOUSE_PRESSED, 0, 0, 100, 100, 1, false));
        // Each event's x is absolute from the press at 100, running 110, 120 and so on to 200.
        for (int aMove = 1; aMove <= 10; aMove++) {
            aRotation.mouseDragged(new MouseEvent(aView, MouseEvent.MOUSE_DRAGGED, 0, 0, 100 + 10 * aMove, 100, 1, false));
        }

        MATRIX44D aPlane = aCoronal.getHdrcRenderParamsCached().Transform;
        // The 1e-9 tolerance is tight enough to catch scale or skew built up over the ten turns.
        assertEquals(1, aPlane.getXVector().length(), 1e-9);
        assertEquals(1, aPlane.getYVector().length(), 1e-9);
        assertEquals(0, aPlane.getXVector().dot(aPlane.getZVector()), 1e-9);
    }

    /** A view of the given orientation whose plane has the given right and down directions. */
    private static RenderControlSingle control(RenderControl.Orientation3D theOrientation, VECTOR3D theRight, VECTOR3D theDown) {
        RenderControlSingle aControl = new RenderControlSingle(null, null, theOrientation, null, false, false, true);
        // Z is right cross down, so the coronal plane gets (1,0,0) x (0,0,1) = (0,-1,0) and the
        // sagittal plane gets (0,1,0) x (0,0,1) = (1,0,0), with the offset at the origin.
        aControl.getHdrcRenderParamsCached().Transform = new MATRIX44D(theRight, theDown, theRight.cross(theDown), new VECTOR3D());
        return aControl;
    }
}
