/*
 * Offers a menu command that clears a fusion window's manual registration by resetting its
 * registration matrix to the identity matrix. getMenuItem builds the item and enables it only when
 * a non-identity registration is stored, and execute does the reset. Both act only when the found
 * window is a SeriesMprFusionWindow.
 */
package com.torvodor.viewer.command.threed;

import com.torvodor.viewer.command.ThreeDWindowCommandAdapter;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.container.threed.SeriesMprFusionWindow;
import com.torvodor.viewer.container.threed.hdrcMath;
import com.torvodor.viewer.render3d.RenderControlFusion;
import com.fovia.hdrcsrv.MATRIX44D;

import javax.swing.JMenuItem;

public class FusionRegistrationDelete extends ThreeDWindowCommandAdapter {

    public JMenuItem [] getMenuItem(Object theSource) {

        JMenuItem aMenuItem = new JMenuItem("Delete Registration");

        AbstractSeries3DWindow aSeries3dWindow = findSeries3DWindow(theSource);
        if (aSeries3dWindow instanceof SeriesMprFusionWindow) {

            RenderControlFusion aRenderControl = (RenderControlFusion)aSeries3dWindow.getRenderControl();
            MATRIX44D aRegistrationMatrix = aRenderControl.getRegistrationMatrix();
            // The item is greyed out when the matrix equals the identity matrix, since there is
            // then no registration to delete.
            aMenuItem.setEnabled(!hdrcMath.areMatricesEqual(aRegistrationMatrix, hdrcMath.IDENTITY_MATRIX));
            aMenuItem.addActionListener(createActionListenerWithSource(aSeries3dWindow));

        }

        // Any other window gets an item with no listener, left in its default enabled state.
        return new JMenuItem[] {aMenuItem};

    }

    public void execute(Object theSource) {

        AbstractSeries3DWindow aSeries3dWindow = findSeries3DWindow(theSource);
        if (aSeries3dWindow instanceof SeriesMprFusionWindow) {

            RenderControlFusion aRenderControl = (RenderControlFusion)aSeries3dWindow.getRenderControl();
            aRenderControl.setRegistrationMatrix(hdrcMath.IDENTITY_MATRIX);

        }

    }

}
