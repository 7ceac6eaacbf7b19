// Stand-in for the 3D volume-rendering engine (value type of its client API), which is not available here.
package com.fovia.hdrcsrv;

/** A loaded volume: voxel counts, voxel spacing in mm, orientation, and the voxel format. */
public class VOLUME_DATA_PARAMS {
    public VECTOR3L Dimension = new VECTOR3L();
    public VECTOR3D Spacing = new VECTOR3D(1, 1, 1);
    public MATRIX44D Orientation = new MATRIX44D();
    public int BitsPerPixel;
    public int DataType;
    public int HighBit;
    public int RelevantBits;

    public VOLUME_DATA_PARAMS() {
        Orientation.setIdentity();
    }

    public VECTOR3L getDimention() { return Dimension; }
    public VECTOR3D getSpacing() { return Spacing; }
    public MATRIX44D getOrientation() { return Orientation; }
}
