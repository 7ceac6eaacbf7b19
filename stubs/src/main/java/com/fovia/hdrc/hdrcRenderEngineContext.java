// Stand-in for the 3D volume-rendering engine (client side of the separate render server), which is not available here.
package com.fovia.hdrc;

import com.fovia.hdrcsrv.POINT;
import com.fovia.hdrcsrv.RAYSTOPINFO;
import com.fovia.hdrc.utils.hdrc3DHelpers;
import com.fovia.hdrcsrv.RENDER_PARAMS;
import com.fovia.hdrcsrv.VECTOR3D;
import com.fovia.hdrcsrv.VOLUME_DATA_PARAMS;
import com.fovia.hdrcsrv.VOLVISIMAGE;

import java.io.IOException;

/** One render engine on the server. The stand-in draws nothing (its images are black); its rays stop at the volume box. */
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

    /**
     * The render stage (1) answers a black image of the render image size, three bytes a pixel
     * (type 1027, BGR); the stand-in draws nothing. Other stages (such as the 16-bit voxel values)
     * answer no data: it holds no voxels.
     */
    public int render(VOLVISIMAGE theRequest, VOLVISIMAGE theResult) throws IOException {
        theResult.Stage = theRequest.Stage;
        theResult.Type = theRequest.Stage == 1 ? 1027 : theRequest.Type;
        theResult.DataSize = theRequest.Stage == 1 ? 3 * itsParams.RenderImageSize.cx * itsParams.RenderImageSize.cy : 0;
        theResult.Data = theResult.DataSize > 0 ? new byte[theResult.DataSize] : null;
        return 0;
    }

    /**
     * Shoots a ray along the viewing direction through each render image point: it stops where it
     * enters the volume box for volume rendering (render types 128 and 256), else at the view's
     * plane when that lies in the box. The stand-in holds no voxels: a stop has voxel value 0, a
     * ray that misses the volume -1. Answers 0 when a ray stops, -1 when none does.
     */
    public int shootRay(POINT[] thePoints, RAYSTOPINFO[] theStops, int theCount) throws IOException {
        int aResult = -1;
        for (int i = 0; i < theCount; i++) {
            VECTOR3D aStop = itsVolume == null ? null : stop(thePoints[i]);
            theStops[i].VoxelValue = aStop == null ? -1 : 0;
            if (aStop != null) {
                theStops[i].vtx.x = aStop.x;
                theStops[i].vtx.y = aStop.y;
                theStops[i].vtx.z = aStop.z;
                aResult = 0;
            }
        }
        return aResult;
    }

    public int shootRayFast(POINT[] thePoints, RAYSTOPINFO[] theStops, int theCount) throws IOException {
        return shootRay(thePoints, theStops, theCount);
    }

    /** Where the ray through thePoint stops, or null if it misses the volume. */
    private VECTOR3D stop(POINT thePoint) throws IOException {
        VOLUME_DATA_PARAMS aVolume = itsVolume.getVolumeDataParams();
        VECTOR3D anOrigin = hdrc3DHelpers.renderImageLoc2VolumeCoordinates(thePoint.x, thePoint.y, itsParams.Transform,
                itsParams.RenderImageSize, itsParams.Zoom, aVolume);
        VECTOR3D aDirection = itsParams.Transform.getZVector();
        VECTOR3D aCorner = hdrc3DHelpers.getVolumeBoxPoints(aVolume)[7];
        double[] aPoint = {anOrigin.x, anOrigin.y, anOrigin.z};
        double[] aStep = {aDirection.x, aDirection.y, aDirection.z};
        double[] aHalf = {aCorner.x, aCorner.y, aCorner.z};
        // the part of the line anOrigin + t * aDirection inside the box, slab by slab
        double anEntry = -Double.MAX_VALUE;
        double anExit = Double.MAX_VALUE;
        for (int anAxis = 0; anAxis < 3; anAxis++) {
            if (Math.abs(aStep[anAxis]) < 1e-12) {
                if (Math.abs(aPoint[anAxis]) > aHalf[anAxis]) {
                    return null;
                }
            } else {
                double aFirst = (-aHalf[anAxis] - aPoint[anAxis]) / aStep[anAxis];
                double aSecond = (aHalf[anAxis] - aPoint[anAxis]) / aStep[anAxis];
                anEntry = Math.max(anEntry, Math.min(aFirst, aSecond));
                anExit = Math.min(anExit, Math.max(aFirst, aSecond));
            }
        }
        if (anEntry > anExit) {
            return null;
        }
        if (itsParams.RenderType == 128 || itsParams.RenderType == 256) {
            return anOrigin.add(aDirection.scale(anEntry));
        }
        return anEntry <= 0 && 0 <= anExit ? anOrigin : null;
    }

    public void releaseSessionResources() throws IOException {
        itsVolume = null;
        itsOctree = null;
    }
}
