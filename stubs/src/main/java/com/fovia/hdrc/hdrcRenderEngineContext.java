// Stand-in for the 3D volume-rendering engine (client side of the separate render server), which is not available here.
package com.fovia.hdrc;

import com.fovia.hdrcsrv.POINT;
import com.fovia.hdrcsrv.RAYSTOPINFO;
import com.fovia.hdrcsrv.RENDER_PARAMS;
import com.fovia.hdrcsrv.VOLVISIMAGE;

import java.io.IOException;

/** One render engine on the server. The stand-in renders nothing and its rays hit nothing. */
public class hdrcRenderEngineContext {
    private final RENDER_PARAMS itsParams = new RENDER_PARAMS();
    private hdrcVolumeDataContext itsVolume;
    private hdrcOctreeContext itsOctree;

    public void setVolumeData(hdrcVolumeDataContext theVolume, hdrcOctreeContext theOctree) throws IOException {
        itsVolume = theVolume;
        itsOctree = theOctree;
    }

    public int setRenderParams(RENDER_PARAMS theParams) throws IOException {
        itsParams.combineWith(theParams);
        return 0;
    }

    /** Answers with an empty image: DataSize 0 and no data. */
    public int render(VOLVISIMAGE theRequest, VOLVISIMAGE theResult) throws IOException {
        theResult.Stage = theRequest.Stage;
        theResult.Type = theRequest.Type;
        theResult.DataSize = 0;
        theResult.Data = null;
        return 0;
    }

    /** No ray stops anywhere: -1. */
    public int shootRay(POINT[] thePoints, RAYSTOPINFO[] theStops, int theCount) throws IOException {
        return -1;
    }

    public int shootRayFast(POINT[] thePoints, RAYSTOPINFO[] theStops, int theCount) throws IOException {
        return -1;
    }

    public void releaseSessionResources() throws IOException {
        itsVolume = null;
        itsOctree = null;
    }
}
