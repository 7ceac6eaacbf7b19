package com.torvodor.viewer.container.threed;

import static org.junit.Assert.assertEquals;

import com.fovia.hdrcsrv.MATRIX44D;
import com.fovia.hdrcsrv.VECTOR3D;
import com.torvodor.viewer.render3d.Render3dUtils;
import com.torvodor.viewer.render3d.RenderControl;
import com.torvodor.viewer.render3d.RenderControlSingle;

import org.junit.Test;

/**
 * An MPR view of each standard orientation looks at the plane that Render3dUtils gives it, with
 * the standard orientation labels on its left, right, top and bottom edges.
 */
public class MprViewGeometryTest {

    @Test
    public void standardMprViewsShowTheirPlaneWithStandardLabels() {
        // left, right, top and bottom edge, then the viewing direction (the plane's normal)
        Object[][] aViews = {
            {RenderControl.AXIAL_ORIENTATION, "R L A P F"},
            {RenderControl.SAGITTAL_ORIENTATION, "A P H F L"},
            {RenderControl.CORONAL_ORIENTATION, "R L H F A"}};
        for (Object[] aView : aViews) {
            RenderControl.Orientation3D anOrientation = (RenderControl.Orientation3D) aView[0];
            RenderControlSingle aControl = new RenderControlSingle(null, null, anOrientation, null, false, false, true);
            MATRIX44D aPlane = Render3dUtils.getInitialMprRenderParams(aControl, null).Transform;
            VECTOR3D aRight = aPlane.getXVector();
            VECTOR3D aDown = aPlane.getYVector();
            String aLabels = String.join(" ", AbstractSeries3DWindow.getPrimaryBiasLabel(aRight),
                AbstractSeries3DWindow.getPrimaryBiasLabel(aRight.scale(-1)), AbstractSeries3DWindow.getPrimaryBiasLabel(aDown),
                AbstractSeries3DWindow.getPrimaryBiasLabel(aDown.scale(-1)), AbstractSeries3DWindow.getPrimaryBiasLabel(aPlane.getZVector()));
            assertEquals(anOrientation.name(), aView[1], aLabels);
        }
    }
}
