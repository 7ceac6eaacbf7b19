/*
 * Flips the slab mode held by a 3D window manager's slab control. This happens only when the
 * source resolves to a grouped 3D window whose owner is a Series3DWindowManager with a non-null
 * slab control; otherwise execute does nothing.
 */
package com.torvodor.viewer.command.threed;

import com.torvodor.viewer.container.SeriesWindowManager;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.container.threed.Series3DWindowManager;

/**
 *  <p>Description: Executes a toggle for slab mode.</p>
 */
public class ToggleSlabMode extends Common3DCommand {
    /**
     * Toggles the slab mode of the owning 3D window manager for grouped viewports.
     */
    @Override
    public void execute(Object theSource) {
        AbstractSeries3DWindow series3DWindow = findSeries3DWindow(theSource);
        if (series3DWindow != null) {
            // Slab mode lives on the manager rather than the window, so viewports that are not
            // grouped are left unchanged.
            if (series3DWindow.isGroupedViewPort()) {
                SeriesWindowManager anOwner = series3DWindow.getOwner();
                if (anOwner instanceof Series3DWindowManager) {
                    Series3DWindowManager aSeries3DWindowManager = (Series3DWindowManager) anOwner;
                    SlabControl aSlabControl = aSeries3DWindowManager.getSlabControl();
                    if (aSlabControl != null) {
                        aSlabControl.setSlabMode(!aSlabControl.getSlabMode());
                    }
                }
            }
        }
    }

}
