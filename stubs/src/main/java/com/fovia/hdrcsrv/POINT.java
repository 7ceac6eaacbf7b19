// Stand-in for the 3D volume-rendering engine (value type of its client API), which is not available here.
package com.fovia.hdrcsrv;

public class POINT {
    public int x;
    public int y;

    public POINT() {
    }

    public POINT(int theX, int theY) {
        x = theX;
        y = theY;
    }

    public int getX() { return x; }
    public int getY() { return y; }
}
