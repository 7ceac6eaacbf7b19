// Stand-in for the 3D volume-rendering engine (client side of the separate render server), which is not available here.
package com.fovia.hdrc;

import com.fovia.hdrcsrv.RENDER_PARAMS;

import java.io.IOException;

/** The queue of render requests of one engine; the stand-in keeps only the latest parameters. */
public class hdrcRenderQueue {
    private final hdrcRenderEngineContext itsEngine;
    private final RENDER_PARAMS itsParams = new RENDER_PARAMS();
    private boolean itsNoFinalRenders;
    private long itsFinalRenderTimeout = -1;

    public hdrcRenderQueue(hdrcRenderEngineContext theEngine) {
        itsEngine = theEngine;
    }

    public hdrcRenderEngineContext getRenderEngineContext() {
        return itsEngine;
    }

    public RENDER_PARAMS getRenderParamsCached() {
        return itsParams;
    }

    public synchronized void setRenderParams(RENDER_PARAMS theParams) throws IOException {
        itsParams.combineWith(theParams);
        if (itsEngine != null) {
            itsEngine.setRenderParams(theParams);
        }
    }

    public synchronized void renderFinal() throws IOException {
    }

    /** While set, final renders are held back. */
    public synchronized void setNoFinalRenders(boolean theNoFinalRenders) {
        itsNoFinalRenders = theNoFinalRenders;
    }

    public synchronized boolean getNoFinalRenders() {
        return itsNoFinalRenders;
    }

    /** How long, in ms, a final render may take; -1 for no limit. */
    public synchronized void setFinalRenderTimeout(long theTimeout) {
        itsFinalRenderTimeout = theTimeout;
    }

    public synchronized void clearQueue() {
    }

    public synchronized void breakStreaming() {
    }
}
