package com.torvodor.viewer.command.threed;

import static org.junit.Assert.assertEquals;

import com.fovia.hdrcsrv.MATRIX44D;
import com.fovia.hdrcsrv.RENDER_PARAMS;
import com.fovia.hdrcsrv.VECTOR3D;
import com.torvodor.viewer.render3d.RenderControl;
import com.torvodor.viewer.render3d.RenderControlSingle;

import java.awt.event.MouseEvent;

import org.junit.Test;

/**
 * Dragging around the middle of the slab tool's view turns the other planes by about the angle
 * swept, in whole degrees, however slowly the mouse moves.
 */
public class SlabRotationTest {

    @Test
    public void slowDragTurnsThePlanes() {
        RenderControlSingle aSupport = new RenderControlSingle(null, null, RenderControl.AXIAL_ORIENTATION, null, false, false, true);
        RENDER_PARAMS aSupportParams = aSupport.getRenderParamsCached();
        aSupportParams.Transform = new MATRIX44D(new VECTOR3D(1, 0, 0), new VECTOR3D(0, 1, 0), new VECTOR3D(0, 0, 1), new VECTOR3D());
        aSupportParams.RenderImageSize.cx = 200;
        aSupportParams.RenderImageSize.cy = 200;
        RENDER_PARAMS aPlane = new RENDER_PARAMS();
        aPlane.Transform = new MATRIX44D(new VECTOR3D(1, 0, 0), new VECTOR3D(0, 0, 1), new VECTOR3D(0, -1, 0), new VECTOR3D());
        RotateAdapter anAdapter = new RotateAdapter(aSupport, aSupport);

        // 10 degrees around the view's middle (100, 100) in 25 moves of 0.4 degrees each
        anAdapter.handleMousePressed(drag(aSupport, 0), null);
        for (int aStep = 1; aStep <= 25; aStep++) {
            MATRIX44D aTurned = anAdapter.handleMouseDragged(drag(aSupport, aStep * 0.4), null, aPlane);
            if (aTurned != null) {
                aPlane.Transform = aTurned;
            }
        }
        // each turn is the angle gathered since the last one, rounded to whole degrees
        VECTOR3D aRight = aPlane.Transform.getXVector();
        assertEquals(10, Math.abs(Math.toDegrees(Math.atan2(aRight.y, aRight.x))), 3);
    }

    private static MouseEvent drag(RenderControlSingle theControl, double theDegrees) {
        double anAngle = Math.toRadians(theDegrees);
        return new MouseEvent(theControl, MouseEvent.MOUSE_DRAGGED, 0, 0, (int) Math.round(100 + 2000 * Math.cos(anAngle)),
            (int) Math.round(100 + 2000 * Math.sin(anAngle)), 1, false);
    }
}
