// Stand-in for the 3D volume-rendering engine (value type of its client API), which is not available here.
package com.fovia.hdrcsrv;

public class VOLVISIMAGE {
    public int Stage;
    public int Type;
    public int DataSize;
    public byte[] Data;
}
