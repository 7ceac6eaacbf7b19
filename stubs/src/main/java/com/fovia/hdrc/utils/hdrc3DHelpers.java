// Stand-in for the 3D volume-rendering engine (its geometry helpers), which is not available here.
package com.fovia.hdrc.utils;

import com.fovia.hdrc.hdrcRenderControl;
import com.fovia.hdrcsrv.MATRIX44D;
import com.fovia.hdrcsrv.PLANEEQF;
import com.fovia.hdrcsrv.RENDER_PARAMS;
import com.fovia.hdrcsrv.SIZE;
import com.fovia.hdrcsrv.VECTOR3D;
import com.fovia.hdrcsrv.VOLUME_DATA_PARAMS;

import java.awt.Color;
import java.awt.Graphics;
import java.io.IOException;

/**
 * Geometry of the volume and its views. Volume coordinates are millimetres with the origin at
 * the centre of the volume. A view's transform has the screen's right, down and viewing
 * directions as its x, y and z axes, and the point at the centre of the render image as offset;
 * a zoom of 1 shows one voxel (of the x spacing) per pixel.
 */
public class hdrc3DHelpers {
    /** Half the length of the lines that getLineOfIntersection returns, in mm. */
    private static final double LINE_HALF_LENGTH = 10000;

    public static double getPixelsPerMillimeter(double theSpacing, float theZoom) {
        return theZoom / theSpacing;
    }

    public static double getZoomForPixelsPerMillimeter(double theSpacing, double thePixelsPerMillimeter) {
        return thePixelsPerMillimeter * theSpacing;
    }

    /** The render image location of a volume point; z is its distance in front of the view's plane. */
    public static VECTOR3D volume2ProjectionPlane(double x, double y, double z, float theZoom, double theSpacing,
            MATRIX44D theTransform, SIZE theImageSize) {
        double aPixelsPerMm = getPixelsPerMillimeter(theSpacing, theZoom);
        VECTOR3D d = new VECTOR3D(x, y, z).sub(theTransform.getOffsetVector());
        return new VECTOR3D(d.dot(theTransform.getXVector()) * aPixelsPerMm + theImageSize.cx / 2.0,
                d.dot(theTransform.getYVector()) * aPixelsPerMm + theImageSize.cy / 2.0,
                d.dot(theTransform.getZVector()));
    }

    /** The point of the view's plane under a render image location. */
    public static VECTOR3D renderImageLoc2VolumeCoordinates(double x, double y, MATRIX44D theTransform,
            SIZE theImageSize, float theZoom, VOLUME_DATA_PARAMS theVolume) {
        double aMmPerPixel = 1.0 / getPixelsPerMillimeter(theVolume.Spacing.x, theZoom);
        return theTransform.getOffsetVector()
                .add(theTransform.getXVector().scale((x - theImageSize.cx / 2.0) * aMmPerPixel))
                .add(theTransform.getYVector().scale((y - theImageSize.cy / 2.0) * aMmPerPixel));
    }

    /** The patient-space description of the rendered image of theParams; theVolumeOffset is the volume centre. */
    public static hdrcDICOMImageDesc foviaRefToDICOM(RENDER_PARAMS theParams, double theSpacing,
            VECTOR3D theVolumeOffset) {
        hdrcDICOMImageDesc aDesc = new hdrcDICOMImageDesc();
        MATRIX44D t = theParams.Transform;
        double aMmPerPixel = 1.0 / getPixelsPerMillimeter(theSpacing, theParams.Zoom);
        aDesc.m_xDir = t.getXVector();
        aDesc.m_yDir = t.getYVector();
        aDesc.m_xDir.normalize();
        aDesc.m_yDir.normalize();
        aDesc.m_spacingX = aMmPerPixel;
        aDesc.m_spacingY = aMmPerPixel;
        aDesc.m_loc = renderImageLoc2VolumeCoordinates(0.5, 0.5, t, theParams.RenderImageSize, theParams.Zoom,
                spacing(theSpacing)).add(theVolumeOffset);
        return aDesc;
    }

    private static VOLUME_DATA_PARAMS spacing(double theSpacing) {
        VOLUME_DATA_PARAMS aVolume = new VOLUME_DATA_PARAMS();
        aVolume.Spacing = new VECTOR3D(theSpacing, theSpacing, theSpacing);
        return aVolume;
    }

    /** The plane a*x + b*y + c*z + d = 0 of a view: its normal is the viewing direction. */
    public static PLANEEQF getPlaneEquation(MATRIX44D theTransform) {
        VECTOR3D n = theTransform.getZVector();
        n.normalize();
        return new PLANEEQF((float) n.x, (float) n.y, (float) n.z,
                (float) -n.dot(theTransform.getOffsetVector()));
    }

    /**
     * The line where the planes n.p = d meet, as two points far apart on either side of the
     * point of the line nearest the origin; null for parallel planes.
     */
    public static VECTOR3D[] getLineOfIntersection(PLANEEQF theFirst, PLANEEQF theSecond) {
        VECTOR3D n1 = new VECTOR3D(theFirst.a, theFirst.b, theFirst.c);
        VECTOR3D n2 = new VECTOR3D(theSecond.a, theSecond.b, theSecond.c);
        VECTOR3D aDirection = n1.cross(n2);
        double aDet = aDirection.dot(aDirection);
        if (aDet < 1e-12) {
            return null;
        }
        VECTOR3D aPoint = n2.cross(aDirection).scale(theFirst.d).add(aDirection.cross(n1).scale(theSecond.d))
                .scale(1.0 / aDet);
        aDirection.normalize();
        return new VECTOR3D[] {aPoint.sub(aDirection.scale(LINE_HALF_LENGTH)),
            aPoint.add(aDirection.scale(LINE_HALF_LENGTH))};
    }

    /** The point where three planes a*x + b*y + c*z + d = 0 meet; null if they don't meet in one point. */
    public static VECTOR3D getPointOfIntersection(PLANEEQF theFirst, PLANEEQF theSecond, PLANEEQF theThird) {
        VECTOR3D n1 = new VECTOR3D(theFirst.a, theFirst.b, theFirst.c);
        VECTOR3D n2 = new VECTOR3D(theSecond.a, theSecond.b, theSecond.c);
        VECTOR3D n3 = new VECTOR3D(theThird.a, theThird.b, theThird.c);
        double aDet = n1.dot(n2.cross(n3));
        if (Math.abs(aDet) < 1e-12) {
            return null;
        }
        return n2.cross(n3).scale(-theFirst.d).add(n3.cross(n1).scale(-theSecond.d))
                .add(n1.cross(n2).scale(-theThird.d)).scale(1.0 / aDet);
    }

    /**
     * The part of the segment theLine[0]-theLine[1] inside the rectangle from theRect[0] to
     * theRect[1] (x and y; z follows along); null when none of it is inside.
     */
    public static VECTOR3D[] clipLineToRectangle(VECTOR3D[] theLine, VECTOR3D[] theRect) {
        VECTOR3D p = theLine[0];
        VECTOR3D d = theLine[1].sub(p);
        double[] aRange = {0, 1};
        if (!clip(-d.x, p.x - Math.min(theRect[0].x, theRect[1].x), aRange)
                || !clip(d.x, Math.max(theRect[0].x, theRect[1].x) - p.x, aRange)
                || !clip(-d.y, p.y - Math.min(theRect[0].y, theRect[1].y), aRange)
                || !clip(d.y, Math.max(theRect[0].y, theRect[1].y) - p.y, aRange)) {
            return null;
        }
        return new VECTOR3D[] {p.add(d.scale(aRange[0])), p.add(d.scale(aRange[1]))};
    }

    /** One edge of the Liang-Barsky clip: keeps the part where theDenominator * t <= theNumerator. */
    private static boolean clip(double theDenominator, double theNumerator, double[] theRange) {
        if (theDenominator == 0) {
            return theNumerator >= 0;
        }
        double t = theNumerator / theDenominator;
        if (theDenominator < 0) {
            theRange[0] = Math.max(theRange[0], t);
        } else {
            theRange[1] = Math.min(theRange[1], t);
        }
        return theRange[0] <= theRange[1];
    }

    /** The eight corners of the volume. */
    public static VECTOR3D[] getVolumeBoxPoints(VOLUME_DATA_PARAMS theVolume) {
        double hx = theVolume.Dimension.x * theVolume.Spacing.x / 2;
        double hy = theVolume.Dimension.y * theVolume.Spacing.y / 2;
        double hz = theVolume.Dimension.z * theVolume.Spacing.z / 2;
        VECTOR3D[] aCorners = new VECTOR3D[8];
        for (int i = 0; i < 8; i++) {
            aCorners[i] = new VECTOR3D((i & 1) == 0 ? -hx : hx, (i & 2) == 0 ? -hy : hy, (i & 4) == 0 ? -hz : hz);
        }
        return aCorners;
    }

    /** How far, in percent, the view's plane lies into the box along the viewing direction. */
    public static double getPercentageIntoVolume(MATRIX44D theTransform, VECTOR3D[] theBox) {
        double[] aRange = depthRange(theTransform.getZVector(), theBox);
        return 100.0 * (theTransform.getOffsetVector().dot(unit(theTransform.getZVector())) - aRange[0])
                / (aRange[1] - aRange[0]);
    }

    /** Moves the view's plane along the viewing direction to thePercentage into the box. */
    public static void setPercentageIntoVolume(double thePercentage, hdrcRenderControl theControl, VECTOR3D[] theBox)
            throws IOException {
        RENDER_PARAMS aParams = new RENDER_PARAMS();
        aParams.Mask = RENDER_PARAMS.TRANSFORM;
        aParams.Transform = new MATRIX44D(theControl.getRenderParamsCached().Transform);
        VECTOR3D z = unit(aParams.Transform.getZVector());
        double[] aRange = depthRange(z, theBox);
        double aShift = aRange[0] + thePercentage / 100.0 * (aRange[1] - aRange[0])
                - aParams.Transform.getOffsetVector().dot(z);
        aParams.Transform.setOffsetVector(aParams.Transform.getOffsetVector().add(z.scale(aShift)));
        theControl.setRenderParams(aParams);
    }

    private static VECTOR3D unit(VECTOR3D v) {
        VECTOR3D u = new VECTOR3D(v);
        u.normalize();
        return u;
    }

    private static double[] depthRange(VECTOR3D theDirection, VECTOR3D[] theBox) {
        VECTOR3D z = unit(theDirection);
        double[] aRange = {Double.MAX_VALUE, -Double.MAX_VALUE};
        for (VECTOR3D aCorner : theBox) {
            aRange[0] = Math.min(aRange[0], aCorner.dot(z));
            aRange[1] = Math.max(aRange[1], aCorner.dot(z));
        }
        return aRange;
    }

    /** Turns thePoint in place by theAngle (radians) about the axis theAxis through the origin. */
    public static void rotatePointAroundVector(VECTOR3D thePoint, VECTOR3D theAxis, double theAngle) {
        VECTOR3D k = unit(theAxis);
        double c = Math.cos(theAngle), s = Math.sin(theAngle);
        VECTOR3D r = thePoint.scale(c).add(k.cross(thePoint).scale(s)).add(k.scale(k.dot(thePoint) * (1 - c)));
        thePoint.x = r.x;
        thePoint.y = r.y;
        thePoint.z = r.z;
    }

    /** Each axis' share of a direction: the components divided by the sum of their sizes. */
    public static VECTOR3D getContributions(VECTOR3D theDirection) {
        double aSum = Math.abs(theDirection.x) + Math.abs(theDirection.y) + Math.abs(theDirection.z);
        return aSum == 0 ? new VECTOR3D() : theDirection.scale(1.0 / aSum);
    }

    /** 2 * axis, plus 1 for a negative direction: 0 +x, 1 -x, 2 +y, 3 -y, 4 +z, 5 -z. */
    public static int getPrimaryBias(VECTOR3D theContributions) {
        return bias(theContributions, -1);
    }

    public static int getSecondaryBias(int thePrimary, VECTOR3D theContributions) {
        return bias(theContributions, thePrimary / 2);
    }

    /** Whether the second axis has at least theThreshold of the first one's share. */
    public static boolean getHasSecondaryBias(double theThreshold, int thePrimary, VECTOR3D theContributions) {
        double[] c = {theContributions.x, theContributions.y, theContributions.z};
        int aSecondary = getSecondaryBias(thePrimary, theContributions) / 2;
        return Math.abs(c[aSecondary]) >= theThreshold * Math.abs(c[thePrimary / 2]);
    }

    private static int bias(VECTOR3D theContributions, int theSkippedAxis) {
        double[] c = {theContributions.x, theContributions.y, theContributions.z};
        int aBest = -1;
        for (int i = 0; i < 3; i++) {
            if (i != theSkippedAxis && (aBest < 0 || Math.abs(c[i]) > Math.abs(c[aBest]))) {
                aBest = i;
            }
        }
        return 2 * aBest + (c[aBest] > 0 ? 0 : 1);
    }

    /** The orientation cube is part of the rendering, which the stand-in leaves out. */
    public static void drawOrientationCube(Graphics theGraphics, Color theEdgeColor, Color theFaceColor, int x, int y,
            int theWidth, int theHeight, RENDER_PARAMS theParams) {
    }
}
