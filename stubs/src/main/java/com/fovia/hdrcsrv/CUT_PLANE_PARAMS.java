// Stand-in for the 3D volume-rendering engine (value type of its client API), which is not available here.
package com.fovia.hdrcsrv;

public class CUT_PLANE_PARAMS {
    public int Status;
    public int Type;
    public PLANEEQF Plane = new PLANEEQF();

    public int getStatus() { return Status; }
    public int getType() { return Type; }
    public PLANEEQF getPlane() { return Plane; }
    public void setStatus(int theStatus) { Status = theStatus; }
    public void setType(int theType) { Type = theType; }
    public void setPlane(PLANEEQF thePlane) { Plane = thePlane; }
}
