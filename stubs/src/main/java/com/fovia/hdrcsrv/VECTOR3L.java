// Stand-in for the 3D volume-rendering engine (value type of its client API), which is not available here.
package com.fovia.hdrcsrv;

public class VECTOR3L {
    public int x;
    public int y;
    public int z;

    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
}
