// Stand-in for the 3D volume-rendering engine (its helpers), which is not available here.
package com.fovia.hdrc.utils;

import com.fovia.hdrcsrv.VECTOR3D;

/** Where a rendered image lies in patient space: its first pixel, row and column directions and pixel spacing. */
public class hdrcDICOMImageDesc {
    public VECTOR3D m_loc;
    public VECTOR3D m_xDir;
    public VECTOR3D m_yDir;
    public double m_spacingX;
    public double m_spacingY;
}
