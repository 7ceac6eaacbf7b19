// Stand-in for the 3D volume-rendering engine (value type of its client API), which is not available here.
package com.fovia.hdrcsrv;

public class QUATD {
    public double x;
    public double y;
    public double z;
    public double w;
}
