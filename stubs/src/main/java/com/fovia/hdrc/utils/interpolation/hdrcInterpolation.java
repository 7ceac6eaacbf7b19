// Stand-in for the 3D volume-rendering engine (its interaction helpers), which is not available here.
package com.fovia.hdrc.utils.interpolation;

public class hdrcInterpolation {
    /** theFrom at 0, theTo at 1. */
    public static double lerp(double theFrom, double theTo, double theFraction) {
        return theFrom + (theTo - theFrom) * theFraction;
    }
}
