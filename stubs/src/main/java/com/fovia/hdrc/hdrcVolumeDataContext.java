// Stand-in for the 3D volume-rendering engine (client side of the separate render server), which is not available here.
package com.fovia.hdrc;

import com.fovia.hdrcsrv.VOLUME_DATA_PARAMS;

import java.io.IOException;

/** A volume loaded on the render server: its geometry, but no voxels in the stand-in. */
public class hdrcVolumeDataContext {
    private static long itsLastId;
    private final long itsId;
    private final VOLUME_DATA_PARAMS itsParams;

    public hdrcVolumeDataContext(VOLUME_DATA_PARAMS theParams) {
        synchronized (hdrcVolumeDataContext.class) {
            itsId = ++itsLastId;
        }
        itsParams = theParams;
    }

    public long getId() {
        return itsId;
    }

    public long getNID() {
        return itsId;
    }

    public VOLUME_DATA_PARAMS getVolumeDataParams() throws IOException {
        return itsParams;
    }

    public VOLUME_DATA_PARAMS getVolumeDataParams(boolean theUseCached) throws IOException {
        return itsParams;
    }

    /** No voxels are held here, so every bin stays empty. */
    public void getHistogram(int[] theHistogram) throws IOException {
        java.util.Arrays.fill(theHistogram, 0);
    }

    public void releaseSessionResources() throws IOException {
    }
}
