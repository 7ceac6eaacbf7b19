// Stand-in for the 3D volume-rendering engine (client side of the separate render server), which is not available here.
package com.fovia.hdrc;

import com.fovia.hdrcsrv.RENDER_PARAMS;

import java.io.IOException;

public interface hdrcIRenderParamsReceiver {
    RENDER_PARAMS getRenderParamsCached();

    int setRenderParams(RENDER_PARAMS theParams) throws IOException;

    void renderFinal(boolean theNotify, int theStage) throws IOException;
}
