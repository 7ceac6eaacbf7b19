// Stand-in for the 3D volume-rendering engine (client side of the separate render server), which is not available here.
package com.fovia.hdrc;

import com.fovia.hdrcsrv.VOLUME_DATA_PARAMS;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The connection to the render server. The stand-in runs its jobs at once: a custom data set
 * gives a volume with the size and spacing that its ini file names.
 */
public class hdrcServerContext {
    /** The state of a server job. */
    public static class JobInfo {
        private final int itsProgress;
        private final int itsErrorCode;

        JobInfo(int theProgress, int theErrorCode) {
            itsProgress = theProgress;
            itsErrorCode = theErrorCode;
        }

        public int getProgress() {
            return itsProgress;
        }

        public int getErrorCode() {
            return itsErrorCode;
        }
    }

    private long itsLastJob;
    private final Map<Long, Object> itsJobResults = new HashMap<Long, Object>();

    /** The stand-in has no server to connect to. */
    public hdrcServerContext(String theHost, int thePort) throws IOException {
    }

    public int getServerVersion() {
        return 2012110901;
    }

    public void disconnect() throws IOException {
        itsJobResults.clear();
    }

    /** Reads the data set's ini file: width, height, depth, spx, spy, spz and relevantbits. */
    public synchronized long startJobLoadCustomDataset(int theLoaderId, String theIniFile) throws IOException {
        Properties anIni = new Properties();
        try (InputStream anInput = new FileInputStream(theIniFile)) {
            anIni.load(anInput);
        }
        VOLUME_DATA_PARAMS aParams = new VOLUME_DATA_PARAMS();
        aParams.Dimension.x = Integer.parseInt(anIni.getProperty("width", "0").trim());
        aParams.Dimension.y = Integer.parseInt(anIni.getProperty("height", "0").trim());
        aParams.Dimension.z = Integer.parseInt(anIni.getProperty("depth", "0").trim());
        aParams.Spacing.x = Double.parseDouble(anIni.getProperty("spx", "1").trim());
        aParams.Spacing.y = Double.parseDouble(anIni.getProperty("spy", "1").trim());
        aParams.Spacing.z = Double.parseDouble(anIni.getProperty("spz", "1").trim());
        aParams.RelevantBits = Integer.parseInt(anIni.getProperty("relevantbits", "16").trim());
        aParams.BitsPerPixel = aParams.RelevantBits;
        aParams.HighBit = aParams.RelevantBits - 1;
        itsJobResults.put(++itsLastJob, new hdrcVolumeDataContext(aParams));
        return itsLastJob;
    }

    public synchronized long startJobCreateOctree(long theVolumeId, boolean theKeepData, int theSmoothType)
            throws IOException {
        itsJobResults.put(++itsLastJob, new hdrcOctreeContext());
        return itsLastJob;
    }

    public synchronized JobInfo getJobInfo(long theJob) throws IOException {
        return itsJobResults.containsKey(theJob) ? new JobInfo(100, 0) : new JobInfo(0, -1);
    }

    public synchronized void cancelJob(long theJob) throws IOException {
    }

    public synchronized hdrcVolumeDataContext finishJobCustomLoadDataset(long theJob) throws IOException {
        return (hdrcVolumeDataContext) itsJobResults.remove(theJob);
    }

    public synchronized hdrcOctreeContext finishJobCreateOctree(long theJob) throws IOException {
        return (hdrcOctreeContext) itsJobResults.remove(theJob);
    }

    public hdrcRenderEngineContext createRenderEngine(int theUnused) throws IOException {
        return new hdrcRenderEngineContext();
    }
}
