// Stand-in for the 3D volume-rendering engine (value type of its client API), which is not available here.
package com.fovia.hdrcsrv;

/** One render range: iPnt points of aPnt are in use. */
public class RENDER_RANGE_PARAMS {
    public static final int MAX_POINTS = 64;
    public int Type;
    public int Status;
    public int iPnt;
    public COLORED_POINT[] aPnt = new COLORED_POINT[MAX_POINTS];

    public RENDER_RANGE_PARAMS() {
        for (int i = 0; i < aPnt.length; i++) {
            aPnt[i] = new COLORED_POINT();
        }
    }

    public RENDER_RANGE_PARAMS(RENDER_RANGE_PARAMS theOther) {
        Type = theOther.Type;
        Status = theOther.Status;
        iPnt = theOther.iPnt;
        aPnt = new COLORED_POINT[theOther.aPnt.length];
        for (int i = 0; i < aPnt.length; i++) {
            aPnt[i] = theOther.aPnt[i] == null ? new COLORED_POINT() : new COLORED_POINT(theOther.aPnt[i]);
        }
    }

    public int getType() { return Type; }
    public int getStatus() { return Status; }
    public int getIPnt() { return iPnt; }
    public COLORED_POINT[] getAPnt() { return aPnt; }
    public void setType(int theType) { Type = theType; }
    public void setStatus(int theStatus) { Status = theStatus; }
    public void setIPnt(int thePoints) { iPnt = thePoints; }

    /** Empty slots of the new array get fresh points. */
    public void setAPnt(COLORED_POINT[] thePoints) {
        aPnt = thePoints;
        for (int i = 0; aPnt != null && i < aPnt.length; i++) {
            if (aPnt[i] == null) {
                aPnt[i] = new COLORED_POINT();
            }
        }
    }
}
