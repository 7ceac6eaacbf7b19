// Stand-in for the 3D volume-rendering engine (client side of the separate render server), which is not available here.
package com.fovia.hdrc;

import com.fovia.hdrcsrv.POLYGON_PARAMS;
import com.fovia.hdrcsrv.RENDER_PARAMS;

/** Told by a render control about changes of its parameters and about its frames. */
public interface hdrcRCEventListener {
    void renderParamsChanged(hdrcRenderControl theControl, RENDER_PARAMS theParams);

    void polygonParamsChanged(hdrcRenderControl theControl, POLYGON_PARAMS theParams);

    void finalRenderRequested(hdrcRenderControl theControl);

    void frameRendered(hdrcRenderControl theControl, RENDER_PARAMS theParams);

    void frameDiscarded(hdrcRenderControl theControl, RENDER_PARAMS theRevertToThese);
}
