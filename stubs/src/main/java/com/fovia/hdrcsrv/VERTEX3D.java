// Stand-in for the 3D volume-rendering engine (value type of its client API), which is not available here.
package com.fovia.hdrcsrv;

public class VERTEX3D {
    public double x;
    public double y;
    public double z;

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
}
