// Stand-in for the 3D volume-rendering engine (value type of its client API), which is not available here.
package com.fovia.hdrcsrv;

/** The plane a*x + b*y + c*z + d = 0. */
public class PLANEEQF {
    public float a;
    public float b;
    public float c;
    public float d;

    public PLANEEQF() {
    }

    public PLANEEQF(float theA, float theB, float theC, float theD) {
        a = theA;
        b = theB;
        c = theC;
        d = theD;
    }

    public float getA() { return a; }
    public float getB() { return b; }
    public float getC() { return c; }
    public float getD() { return d; }
}
