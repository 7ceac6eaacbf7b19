// Stand-in for the 3D volume-rendering engine (client side of the separate render server), which is not available here.
package com.fovia.hdrc;

/** The server's search structure over a loaded volume; the stand-in only names it. */
public class hdrcOctreeContext {
    private static long itsLastId;
    private final long itsNID;

    public hdrcOctreeContext() {
        synchronized (hdrcOctreeContext.class) {
            itsNID = ++itsLastId;
        }
    }

    public long getNID() {
        return itsNID;
    }

    public void releaseSessionResources() {
    }
}
