// Stand-in for the 3D volume-rendering engine (value type of its client API), which is not available here.
package com.fovia.hdrcsrv;

/**
 * A 4x4 matrix mRC (row R, column C). Its columns 1 to 3 are the view's x, y and z axes and
 * column 4 is the offset, so that a point p maps to m * (p, 1).
 */
public class MATRIX44D {
    public double m11, m12, m13, m14;
    public double m21, m22, m23, m24;
    public double m31, m32, m33, m34;
    public double m41, m42, m43, m44;

    public MATRIX44D() {
    }

    /** A copy of theOther; of no matrix (null), the empty (all zero) matrix. */
    public MATRIX44D(MATRIX44D theOther) {
        if (theOther != null) {
            set(theOther.toArray(), true);
        }
    }

    /** The x, y and z axes and the offset, as the four columns. */
    public MATRIX44D(VECTOR3D theX, VECTOR3D theY, VECTOR3D theZ, VECTOR3D theOffset) {
        setXVector(theX);
        setYVector(theY);
        setZVector(theZ);
        setOffsetVector(theOffset);
        m44 = 1;
    }

    /** Sixteen values given column by column: m11, m21, m31, m41, m12 and onward. */
    public MATRIX44D(double a1, double a2, double a3, double a4, double a5, double a6, double a7, double a8,
            double a9, double a10, double a11, double a12, double a13, double a14, double a15, double a16) {
        this(a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11, a12, a13, a14, a15, a16, false);
    }

    /** Sixteen values given row by row when theRowMajor is set, else column by column. */
    public MATRIX44D(double a1, double a2, double a3, double a4, double a5, double a6, double a7, double a8,
            double a9, double a10, double a11, double a12, double a13, double a14, double a15, double a16,
            boolean theRowMajor) {
        set(new double[] {a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11, a12, a13, a14, a15, a16}, theRowMajor);
    }

    private void set(double[] v, boolean theRowMajor) {
        double[] r = v;
        if (!theRowMajor) {
            r = new double[16];
            for (int i = 0; i < 16; i++) {
                r[(i % 4) * 4 + i / 4] = v[i];
            }
        }
        m11 = r[0]; m12 = r[1]; m13 = r[2]; m14 = r[3];
        m21 = r[4]; m22 = r[5]; m23 = r[6]; m24 = r[7];
        m31 = r[8]; m32 = r[9]; m33 = r[10]; m34 = r[11];
        m41 = r[12]; m42 = r[13]; m43 = r[14]; m44 = r[15];
    }

    private double[] toArray() {
        return new double[] {m11, m12, m13, m14, m21, m22, m23, m24, m31, m32, m33, m34, m41, m42, m43, m44};
    }

    public void setIdentity() {
        set(new double[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1}, true);
    }

    /** this * theOther. */
    public MATRIX44D mul(MATRIX44D theOther) {
        double[] a = toArray();
        double[] b = theOther.toArray();
        double[] r = new double[16];
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                for (int k = 0; k < 4; k++) {
                    r[i * 4 + j] += a[i * 4 + k] * b[k * 4 + j];
                }
            }
        }
        MATRIX44D aResult = new MATRIX44D();
        aResult.set(r, true);
        return aResult;
    }

    /** this * (p, 1): the point p transformed, offset included. */
    public VECTOR3D mul(VECTOR3D p) {
        return new VECTOR3D(m11 * p.x + m12 * p.y + m13 * p.z + m14,
                m21 * p.x + m22 * p.y + m23 * p.z + m24,
                m31 * p.x + m32 * p.y + m33 * p.z + m34);
    }

    public MATRIX44D getTranspose() {
        MATRIX44D aResult = new MATRIX44D();
        aResult.set(toArray(), false);
        return aResult;
    }

    public static MATRIX44D createRotateXMatrix(double theAngle) {
        double c = Math.cos(theAngle), s = Math.sin(theAngle);
        return new MATRIX44D(1, 0, 0, 0, 0, c, -s, 0, 0, s, c, 0, 0, 0, 0, 1, true);
    }

    public static MATRIX44D createRotateYMatrix(double theAngle) {
        double c = Math.cos(theAngle), s = Math.sin(theAngle);
        return new MATRIX44D(c, 0, s, 0, 0, 1, 0, 0, -s, 0, c, 0, 0, 0, 0, 1, true);
    }

    public static MATRIX44D createRotateZMatrix(double theAngle) {
        double c = Math.cos(theAngle), s = Math.sin(theAngle);
        return new MATRIX44D(c, -s, 0, 0, s, c, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, true);
    }

    public VECTOR3D getXVector() { return new VECTOR3D(m11, m21, m31); }
    public VECTOR3D getYVector() { return new VECTOR3D(m12, m22, m32); }
    public VECTOR3D getZVector() { return new VECTOR3D(m13, m23, m33); }
    public VECTOR3D getOffsetVector() { return new VECTOR3D(m14, m24, m34); }

    public void setXVector(VECTOR3D v) { setXVector(v.x, v.y, v.z); }
    public void setYVector(VECTOR3D v) { setYVector(v.x, v.y, v.z); }
    public void setZVector(VECTOR3D v) { setZVector(v.x, v.y, v.z); }

    public void setOffsetVector(VECTOR3D v) { setOffsetVector(v.x, v.y, v.z); }

    public void setXVector(double x, double y, double z) { m11 = x; m21 = y; m31 = z; }
    public void setYVector(double x, double y, double z) { m12 = x; m22 = y; m32 = z; }
    public void setZVector(double x, double y, double z) { m13 = x; m23 = y; m33 = z; }
    public void setOffsetVector(double x, double y, double z) { m14 = x; m24 = y; m34 = z; }

    public double getM11() { return m11; }
    public double getM12() { return m12; }
    public double getM13() { return m13; }
    public double getM14() { return m14; }
    public double getM21() { return m21; }
    public double getM22() { return m22; }
    public double getM23() { return m23; }
    public double getM24() { return m24; }
    public double getM31() { return m31; }
    public double getM32() { return m32; }
    public double getM33() { return m33; }
    public double getM34() { return m34; }
    public double getM41() { return m41; }
    public double getM42() { return m42; }
    public double getM43() { return m43; }
    public double getM44() { return m44; }
    public void setM44(double theValue) { m44 = theValue; }
}
