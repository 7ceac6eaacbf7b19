// Stand-in for the 3D volume-rendering engine (client side of the separate render server), which is not available here.
package com.fovia.hdrc;

/** Draws over a render control's image after each paint. */
public interface hdrcDrawListener {
    void postDraw(hdrcDrawEvent theEvent);
}
