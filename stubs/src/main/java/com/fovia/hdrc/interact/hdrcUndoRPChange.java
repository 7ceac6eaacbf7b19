// Stand-in for the 3D volume-rendering engine (its interaction helpers), which is not available here.
package com.fovia.hdrc.interact;

import com.fovia.hdrc.hdrcRenderControl;
import com.fovia.hdrcsrv.RENDER_PARAMS;

/** A change of a view's parameters that can be taken back. */
public class hdrcUndoRPChange {
    private final hdrcRenderControl itsControl;
    private final RENDER_PARAMS itsBefore;
    private final RENDER_PARAMS itsAfter;

    public hdrcUndoRPChange(hdrcRenderControl theControl, RENDER_PARAMS theBefore, RENDER_PARAMS theAfter) {
        itsControl = theControl;
        itsBefore = theBefore.ourClone();
        itsAfter = theAfter.ourClone();
    }
}
