// Stand-in for the 3D volume-rendering engine (value type of its client API), which is not available here.
package com.fovia.hdrcsrv;

/** A point of a render range's transfer function: the voxel value x, opacities y and y2, colours c and c2. */
public class COLORED_POINT {
    public int x;
    public int y;
    public int y2;
    public int c;
    public int c2;
    public int lighting1;
    public int lighting2;

    public COLORED_POINT() {
    }

    public COLORED_POINT(COLORED_POINT theOther) {
        x = theOther.x;
        y = theOther.y;
        y2 = theOther.y2;
        c = theOther.c;
        c2 = theOther.c2;
        lighting1 = theOther.lighting1;
        lighting2 = theOther.lighting2;
    }
}
