// Stand-in for the 3D volume-rendering engine (client side of the separate render server), which is not available here.
package com.fovia.hdrc;

/** Blends the two 8-bit images of a blended render control into dest. */
public interface hdrcIBlendedRCFunction {
    void blend(int theWidth, int theHeight, byte[] theDest, byte[] theSource0, byte[] theSource1);
}
