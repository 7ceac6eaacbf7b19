// Stand-in for the 3D volume-rendering engine (value type of its client API), which is not available here.
package com.fovia.hdrcsrv;

public class CROP_BOX_PARAMS {
    private RANGE_PARAMS xr = new RANGE_PARAMS();
    private RANGE_PARAMS yr = new RANGE_PARAMS();
    private RANGE_PARAMS zr = new RANGE_PARAMS();

    public RANGE_PARAMS getXr() { return xr; }
    public RANGE_PARAMS getYr() { return yr; }
    public RANGE_PARAMS getZr() { return zr; }
    public void setXr(RANGE_PARAMS theRange) { xr = theRange; }
    public void setYr(RANGE_PARAMS theRange) { yr = theRange; }
    public void setZr(RANGE_PARAMS theRange) { zr = theRange; }
}
