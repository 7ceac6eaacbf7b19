// Stand-in for the 3D volume-rendering engine (value type of its client API), which is not available here.
package com.fovia.hdrcsrv;

public class RAYSTOPINFO {
    public VERTEX3D vtx = new VERTEX3D();
    public int VoxelValue = -1;
}
