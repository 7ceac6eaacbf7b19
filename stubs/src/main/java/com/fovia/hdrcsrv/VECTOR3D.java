// Stand-in for the 3D volume-rendering engine (value type of its client API), which is not available here.
package com.fovia.hdrcsrv;

public class VECTOR3D {
    public double x;
    public double y;
    public double z;

    public VECTOR3D() {
    }

    public VECTOR3D(double theX, double theY, double theZ) {
        x = theX;
        y = theY;
        z = theZ;
    }

    public VECTOR3D(VECTOR3D theOther) {
        this(theOther.x, theOther.y, theOther.z);
    }

    public VECTOR3D(VERTEX3D theVertex) {
        this(theVertex.x, theVertex.y, theVertex.z);
    }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public void setX(double theX) { x = theX; }
    public void setY(double theY) { y = theY; }
    public void setZ(double theZ) { z = theZ; }

    /** Takes over theOther's components. */
    public void assign(VECTOR3D theOther) {
        x = theOther.x;
        y = theOther.y;
        z = theOther.z;
    }

    public VECTOR3D add(VECTOR3D theOther) {
        return new VECTOR3D(x + theOther.x, y + theOther.y, z + theOther.z);
    }

    public VECTOR3D sub(VECTOR3D theOther) {
        return new VECTOR3D(x - theOther.x, y - theOther.y, z - theOther.z);
    }

    public VECTOR3D scale(double theFactor) {
        return new VECTOR3D(x * theFactor, y * theFactor, z * theFactor);
    }

    public double dot(VECTOR3D theOther) {
        return x * theOther.x + y * theOther.y + z * theOther.z;
    }

    public VECTOR3D cross(VECTOR3D theOther) {
        return new VECTOR3D(y * theOther.z - z * theOther.y, z * theOther.x - x * theOther.z, x * theOther.y - y * theOther.x);
    }

    public double length() {
        return Math.sqrt(dot(this));
    }

    /** Scales this vector to unit length in place; a zero vector stays as it is. */
    public void normalize() {
        double aLength = length();
        if (aLength > 0) {
            x /= aLength;
            y /= aLength;
            z /= aLength;
        }
    }

    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
