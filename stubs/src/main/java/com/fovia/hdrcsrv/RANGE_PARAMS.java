// Stand-in for the 3D volume-rendering engine (value type of its client API), which is not available here.
package com.fovia.hdrcsrv;

public class RANGE_PARAMS {
    public int Min;
    public int Max;

    public int getMin() { return Min; }
    public int getMax() { return Max; }
}
