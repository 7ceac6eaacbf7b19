// Stand-in for the 3D volume-rendering engine (value type of its client API), which is not available here.
package com.fovia.hdrcsrv;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The parameters of one rendered view. Mask tells which fields are set, FlagsMask which bits of
 * Flags. The files are the engine's settings XML (Settings/RenderParams).
 */
public class RENDER_PARAMS {
    public static final int RENDER_TYPE = 0x1, TRANSFORM = 0x3e, ZOOM = 0x40, COLOR_MODEL = 0x80, QUALITY = 0x100,
            LIGHT_MODEL = 0x200, DESIRED_FPS = 0x400, RENDER_RANGE_MIN_MAX = 0x800, RENDER_RANGES = 0x1000,
            VIEW_ANGLE = 0x2000, SLAB_THICKNESS = 0x4000, CUT_PLANES = 0x8000, CROP_BOX = 0x10000,
            BACK_COLOR = 0x20000, BRIGHTNESS = 0x40000, SHININESS = 0x80000, REFLECTION = 0x100000,
            RAYCASTING_PRECISION = 0x200000, RENDER_SAMPLES = 0x400000, GRAD_INSEN_SLAB = 0x800000,
            RENDER_IMAGE_SIZE = 0x1000000;
    public static final int RENDER_RANGE_COUNT = 8, CUT_PLANE_COUNT = 16;

    public int Mask;
    public int Flags;
    public int FlagsMask;
    public int RenderType;
    public MATRIX44D Transform = new MATRIX44D();
    public float Zoom = 1;
    public int ColorModel;
    public int Quality;
    public int LightModel;
    public int DesiredFPS;
    public int RenderRangeMin;
    public int RenderRangeMax;
    public RENDER_RANGE_PARAMS[] RenderRanges = new RENDER_RANGE_PARAMS[RENDER_RANGE_COUNT];
    public float ViewAngle;
    public float SlabThickness;
    public int GradInsenSlab;
    public CROP_BOX_PARAMS CropBox = new CROP_BOX_PARAMS();
    public int BackColor;
    public int Brightness;
    public int Shininess;
    public int Reflection;
    public int RaycastingPrecision;
    public int RenderSamples;
    public int CutPlanesMode;
    public CUT_PLANE_PARAMS[] CutPlanes = new CUT_PLANE_PARAMS[CUT_PLANE_COUNT];
    public SIZE RenderImageSize = new SIZE();

    public RENDER_PARAMS() {
        Transform.setIdentity();
        for (int i = 0; i < RenderRanges.length; i++) {
            RenderRanges[i] = new RENDER_RANGE_PARAMS();
        }
        for (int i = 0; i < CutPlanes.length; i++) {
            CutPlanes[i] = new CUT_PLANE_PARAMS();
        }
    }

    /** A deep copy. */
    public RENDER_PARAMS ourClone() {
        RENDER_PARAMS aCopy = new RENDER_PARAMS();
        aCopy.take(this, ~0);
        aCopy.Flags = Flags;
        aCopy.Mask = Mask;
        aCopy.FlagsMask = FlagsMask;
        return aCopy;
    }

    /**
     * Takes over the fields that theOther's Mask marks and the Flags bits that its FlagsMask
     * marks; the masks are joined.
     */
    public void combineWith(RENDER_PARAMS theOther) {
        take(theOther, theOther.Mask);
        Flags = (Flags & ~theOther.FlagsMask) | (theOther.Flags & theOther.FlagsMask);
        Mask |= theOther.Mask;
        FlagsMask |= theOther.FlagsMask;
    }

    private void take(RENDER_PARAMS theOther, int m) {
        if (theOther == this) {
            // the fields are already this object's own
            return;
        }
        if ((m & RENDER_TYPE) != 0) RenderType = theOther.RenderType;
        if ((m & TRANSFORM) != 0) Transform = new MATRIX44D(theOther.Transform);
        if ((m & ZOOM) != 0) Zoom = theOther.Zoom;
        if ((m & COLOR_MODEL) != 0) ColorModel = theOther.ColorModel;
        if ((m & QUALITY) != 0) Quality = theOther.Quality;
        if ((m & LIGHT_MODEL) != 0) LightModel = theOther.LightModel;
        if ((m & DESIRED_FPS) != 0) DesiredFPS = theOther.DesiredFPS;
        if ((m & RENDER_RANGE_MIN_MAX) != 0) {
            RenderRangeMin = theOther.RenderRangeMin;
            RenderRangeMax = theOther.RenderRangeMax;
        }
        if ((m & RENDER_RANGES) != 0) {
            RenderRanges = new RENDER_RANGE_PARAMS[theOther.RenderRanges.length];
            for (int i = 0; i < RenderRanges.length; i++) {
                RENDER_RANGE_PARAMS r = theOther.RenderRanges[i];
                RenderRanges[i] = r == null ? null : new RENDER_RANGE_PARAMS(r);
            }
        }
        if ((m & VIEW_ANGLE) != 0) ViewAngle = theOther.ViewAngle;
        if ((m & SLAB_THICKNESS) != 0) SlabThickness = theOther.SlabThickness;
        if ((m & CUT_PLANES) != 0) {
            CutPlanesMode = theOther.CutPlanesMode;
            CutPlanes = new CUT_PLANE_PARAMS[theOther.CutPlanes.length];
            for (int i = 0; i < CutPlanes.length; i++) {
                CUT_PLANE_PARAMS p = theOther.CutPlanes[i];
                CutPlanes[i] = new CUT_PLANE_PARAMS();
                CutPlanes[i].Type = p.Type;
                CutPlanes[i].Status = p.Status;
                CutPlanes[i].Plane = new PLANEEQF(p.Plane.a, p.Plane.b, p.Plane.c, p.Plane.d);
            }
        }
        if ((m & CROP_BOX) != 0) {
            CropBox = new CROP_BOX_PARAMS();
            copyRange(theOther.CropBox.getXr(), CropBox.getXr());
            copyRange(theOther.CropBox.getYr(), CropBox.getYr());
            copyRange(theOther.CropBox.getZr(), CropBox.getZr());
        }
        if ((m & BACK_COLOR) != 0) BackColor = theOther.BackColor;
        if ((m & BRIGHTNESS) != 0) Brightness = theOther.Brightness;
        if ((m & SHININESS) != 0) Shininess = theOther.Shininess;
        if ((m & REFLECTION) != 0) Reflection = theOther.Reflection;
        if ((m & RAYCASTING_PRECISION) != 0) RaycastingPrecision = theOther.RaycastingPrecision;
        if ((m & RENDER_SAMPLES) != 0) RenderSamples = theOther.RenderSamples;
        if ((m & GRAD_INSEN_SLAB) != 0) GradInsenSlab = theOther.GradInsenSlab;
        // an engine renders at its window's size: it takes no empty image size (fresh parameters hold 0x0)
        if ((m & RENDER_IMAGE_SIZE) != 0 && theOther.RenderImageSize.cx > 0 && theOther.RenderImageSize.cy > 0) {
            RenderImageSize = new SIZE();
            RenderImageSize.cx = theOther.RenderImageSize.cx;
            RenderImageSize.cy = theOther.RenderImageSize.cy;
        }
    }

    private static void copyRange(RANGE_PARAMS theFrom, RANGE_PARAMS theTo) {
        theTo.Min = theFrom.Min;
        theTo.Max = theFrom.Max;
    }

    // ----- the settings XML -----

    /** Reads the settings XML; false, with the fields unchanged, when it can't be read. */
    public boolean loadFromXML(String thePath) {
        try (InputStream anInput = new FileInputStream(thePath)) {
            return loadFromXML(anInput);
        } catch (Exception anException) {
            return false;
        }
    }

    public boolean loadFromXML(InputStream theInput) {
        Element rp;
        try {
            Document aDocument = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(theInput);
            NodeList aList = aDocument.getElementsByTagName("RenderParams");
            rp = (Element) (aList.getLength() > 0 ? aList.item(0) : aDocument.getDocumentElement());
        } catch (Exception anException) {
            return false;
        }
        Mask = integer(rp, "Mask", Mask);
        Flags = integer(rp, "Flags", Flags);
        FlagsMask = integer(rp, "FlagsMask", FlagsMask);
        RenderType = integer(rp, "RenderType", RenderType);
        Element t = child(rp, "Transform");
        if (t != null) {
            double[] v = new double[16];
            for (int i = 0; i < 16; i++) {
                v[i] = number(t, "m" + (i / 4 + 1) + (i % 4 + 1), 0);
            }
            Transform = new MATRIX44D(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10], v[11],
                    v[12], v[13], v[14], v[15], true);
        }
        Zoom = (float) number(rp, "Zoom", Zoom);
        ColorModel = integer(rp, "ColorModel", ColorModel);
        Quality = integer(rp, "Quality", Quality);
        LightModel = integer(rp, "LightModel", LightModel);
        DesiredFPS = integer(rp, "DesiredFPS", DesiredFPS);
        RenderRangeMin = integer(rp, "RenderRangeMin", RenderRangeMin);
        RenderRangeMax = integer(rp, "RenderRangeMax", RenderRangeMax);
        Element ranges = child(rp, "RenderRanges");
        if (ranges != null) {
            int r = 0;
            for (Element range : children(ranges, "RenderRange")) {
                if (r >= RenderRanges.length) break;
                RENDER_RANGE_PARAMS rrp = new RENDER_RANGE_PARAMS();
                rrp.Type = integer(range, "Type", 0);
                rrp.Status = integer(range, "Status", 0);
                rrp.iPnt = integer(range, "iPnt", 0);
                int p = 0;
                for (Element point : children(range, "ColoredPoint")) {
                    if (p >= rrp.aPnt.length) break;
                    COLORED_POINT cp = rrp.aPnt[p++];
                    cp.c = color(child(point, "Color"), "");
                    cp.c2 = color(child(point, "Color2"), "2");
                    cp.x = integer(point, "X", 0);
                    cp.y = integer(point, "Y", 0);
                    cp.y2 = integer(point, "Y2", 0);
                    cp.lighting1 = integer(point, "Lighting", 0);
                    cp.lighting2 = integer(point, "Lighting2", 0);
                }
                RenderRanges[r++] = rrp;
            }
        }
        ViewAngle = (float) number(rp, "ViewAngle", ViewAngle);
        SlabThickness = (float) number(rp, "SlabThickness", SlabThickness);
        Element box = child(rp, "CropBox");
        if (box != null) {
            RANGE_PARAMS[] r = {CropBox.getXr(), CropBox.getYr(), CropBox.getZr()};
            for (int i = 0; i < 3; i++) {
                String axis = "xyz".substring(i, i + 1);
                r[i].Min = integer(box, axis + "min", r[i].Min);
                r[i].Max = integer(box, axis + "max", r[i].Max);
            }
        }
        if (child(rp, "BackColor") != null) BackColor = color(child(rp, "BackColor"), "");
        Brightness = integer(rp, "Brightness", Brightness);
        Shininess = integer(rp, "Shininess", Shininess);
        Reflection = integer(rp, "Reflection", Reflection);
        RaycastingPrecision = integer(rp, "RaycastingPrecision", RaycastingPrecision);
        RenderSamples = integer(rp, "RenderSamples", RenderSamples);
        CutPlanesMode = integer(rp, "CutPlanesMode", CutPlanesMode);
        Element planes = child(rp, "CutPlanes");
        if (planes != null) {
            int i = 0;
            for (Element plane : children(planes, "CutPlane")) {
                if (i >= CutPlanes.length) break;
                CUT_PLANE_PARAMS cpp = CutPlanes[i++];
                cpp.Type = integer(plane, "Type", 0);
                cpp.Status = integer(plane, "Status", 0);
                Element eq = child(plane, "Plane");
                if (eq != null) {
                    cpp.Plane = new PLANEEQF((float) number(eq, "a", 0), (float) number(eq, "b", 0),
                            (float) number(eq, "c", 0), (float) number(eq, "d", 0));
                }
            }
        }
        Element size = child(rp, "RenderImageSize");
        if (size != null) {
            RenderImageSize.cx = integer(size, "cx", 0);
            RenderImageSize.cy = integer(size, "cy", 0);
        }
        return true;
    }

    public boolean saveToXML(String thePath) {
        try (OutputStream anOutput = new FileOutputStream(new File(thePath))) {
            return saveToXML(anOutput);
        } catch (Exception anException) {
            return false;
        }
    }

    public boolean saveToXML(OutputStream theOutput) {
        StringBuilder s = new StringBuilder("<Settings><Version>2300</Version><RenderParams>");
        tag(s, "Mask", Mask).tag(s, "Flags", Flags).tag(s, "FlagsMask", FlagsMask).tag(s, "RenderType", RenderType);
        s.append("<Transform>");
        double[] v = {Transform.m11, Transform.m12, Transform.m13, Transform.m14, Transform.m21, Transform.m22,
            Transform.m23, Transform.m24, Transform.m31, Transform.m32, Transform.m33, Transform.m34, Transform.m41,
            Transform.m42, Transform.m43, Transform.m44};
        for (int i = 0; i < 16; i++) {
            tag(s, "m" + (i / 4 + 1) + (i % 4 + 1), v[i]);
        }
        s.append("</Transform>");
        tag(s, "Zoom", Zoom).tag(s, "ColorModel", ColorModel).tag(s, "Quality", Quality)
            .tag(s, "LightModel", LightModel).tag(s, "DesiredFPS", DesiredFPS)
            .tag(s, "RenderRangeMin", RenderRangeMin).tag(s, "RenderRangeMax", RenderRangeMax);
        s.append("<RenderRanges>");
        for (RENDER_RANGE_PARAMS rrp : RenderRanges) {
            if (rrp == null) continue;
            s.append("<RenderRange>");
            tag(s, "Type", rrp.Type).tag(s, "Status", rrp.Status).tag(s, "iPnt", rrp.iPnt);
            for (int p = 0; p < rrp.iPnt && p < rrp.aPnt.length; p++) {
                COLORED_POINT cp = rrp.aPnt[p];
                s.append("<ColoredPoint>");
                color(s, "Color", "", cp.c);
                color(s, "Color2", "2", cp.c2);
                tag(s, "X", cp.x).tag(s, "Y", cp.y).tag(s, "Y2", cp.y2).tag(s, "Lighting", cp.lighting1)
                    .tag(s, "Lighting2", cp.lighting2);
                s.append("</ColoredPoint>");
            }
            s.append("</RenderRange>");
        }
        s.append("</RenderRanges>");
        tag(s, "ViewAngle", ViewAngle).tag(s, "SlabThickness", SlabThickness);
        s.append("<CropBox>");
        RANGE_PARAMS[] r = {CropBox.getXr(), CropBox.getYr(), CropBox.getZr()};
        for (int i = 0; i < 3; i++) {
            String axis = "xyz".substring(i, i + 1);
            tag(s, axis + "max", r[i].Max).tag(s, axis + "min", r[i].Min);
        }
        s.append("</CropBox>");
        color(s, "BackColor", "", BackColor);
        tag(s, "Brightness", Brightness).tag(s, "Shininess", Shininess).tag(s, "Reflection", Reflection)
            .tag(s, "RaycastingPrecision", RaycastingPrecision).tag(s, "RenderSamples", RenderSamples)
            .tag(s, "CutPlanesMode", CutPlanesMode);
        s.append("<CutPlanes>");
        for (CUT_PLANE_PARAMS cpp : CutPlanes) {
            s.append("<CutPlane>");
            tag(s, "Type", cpp.Type).tag(s, "Status", cpp.Status);
            s.append("<Plane>");
            tag(s, "a", cpp.Plane.a).tag(s, "b", cpp.Plane.b).tag(s, "c", cpp.Plane.c).tag(s, "d", cpp.Plane.d);
            s.append("</Plane></CutPlane>");
        }
        s.append("</CutPlanes><RenderImageSize>");
        tag(s, "cx", RenderImageSize.cx).tag(s, "cy", RenderImageSize.cy);
        s.append("</RenderImageSize></RenderParams></Settings>");
        try {
            theOutput.write(s.toString().getBytes(StandardCharsets.UTF_8));
            theOutput.flush();
            return true;
        } catch (Exception anException) {
            return false;
        }
    }

    private RENDER_PARAMS tag(StringBuilder s, String theName, Object theValue) {
        s.append('<').append(theName).append('>').append(theValue).append("</").append(theName).append('>');
        return this;
    }

    /** Colours are stored as red in the low byte, then green, blue and alpha. */
    private void color(StringBuilder s, String theName, String theSuffix, int theColor) {
        s.append('<').append(theName).append('>');
        tag(s, "Alpha" + theSuffix, (theColor >>> 24) & 255).tag(s, "Red" + theSuffix, theColor & 255)
            .tag(s, "Green" + theSuffix, (theColor >> 8) & 255).tag(s, "Blue" + theSuffix, (theColor >> 16) & 255);
        s.append("</").append(theName).append('>');
    }

    private static int color(Element theColor, String theSuffix) {
        if (theColor == null) return 0;
        return integer(theColor, "Red" + theSuffix, 0) | integer(theColor, "Green" + theSuffix, 0) << 8
            | integer(theColor, "Blue" + theSuffix, 0) << 16 | integer(theColor, "Alpha" + theSuffix, 0) << 24;
    }

    private static Element child(Element theParent, String theName) {
        for (Node n = theParent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals(theName)) return (Element) n;
        }
        return null;
    }

    private static java.util.List<Element> children(Element theParent, String theName) {
        java.util.List<Element> aList = new java.util.ArrayList<Element>();
        for (Node n = theParent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals(theName)) aList.add((Element) n);
        }
        return aList;
    }

    private static double number(Element theParent, String theName, double theDefault) {
        Element e = child(theParent, theName);
        return e == null ? theDefault : Double.parseDouble(e.getTextContent().trim());
    }

    private static int integer(Element theParent, String theName, int theDefault) {
        Element e = child(theParent, theName);
        return e == null ? theDefault : (int) Long.parseLong(e.getTextContent().trim());
    }

    // ----- accessors -----

    public int getMask() { return Mask; }
    public void setMask(int theValue) { Mask = theValue; }
    public int getFlags() { return Flags; }
    public void setFlags(int theValue) { Flags = theValue; }
    public int getFlagsMask() { return FlagsMask; }
    public void setFlagsMask(int theValue) { FlagsMask = theValue; }
    public int getRenderType() { return RenderType; }
    public void setRenderType(int theValue) { RenderType = theValue; }
    public MATRIX44D getTransform() { return Transform; }
    public void setTransform(MATRIX44D theValue) { Transform = theValue; }
    public float getZoom() { return Zoom; }
    public void setZoom(float theValue) { Zoom = theValue; }
    public int getColorModel() { return ColorModel; }
    public void setColorModel(int theValue) { ColorModel = theValue; }
    public int getQuality() { return Quality; }
    public void setQuality(int theValue) { Quality = theValue; }
    public int getLightModel() { return LightModel; }
    public void setLightModel(int theValue) { LightModel = theValue; }
    public int getDesiredFPS() { return DesiredFPS; }
    public void setDesiredFPS(int theValue) { DesiredFPS = theValue; }
    public int getRenderRangeMin() { return RenderRangeMin; }
    public void setRenderRangeMin(int theValue) { RenderRangeMin = theValue; }
    public int getRenderRangeMax() { return RenderRangeMax; }
    public void setRenderRangeMax(int theValue) { RenderRangeMax = theValue; }
    public RENDER_RANGE_PARAMS[] getRenderRanges() { return RenderRanges; }
    public void setRenderRanges(RENDER_RANGE_PARAMS[] theValue) { RenderRanges = theValue; }
    public float getViewAngle() { return ViewAngle; }
    public void setViewAngle(float theValue) { ViewAngle = theValue; }
    public float getSlabThickness() { return SlabThickness; }
    public void setSlabThickness(float theValue) { SlabThickness = theValue; }
    public int getGradInsenSlab() { return GradInsenSlab; }
    public void setGradInsenSlab(int theValue) { GradInsenSlab = theValue; }
    public CROP_BOX_PARAMS getCropBox() { return CropBox; }
    public void setCropBox(CROP_BOX_PARAMS theValue) { CropBox = theValue; }
    public int getBackColor() { return BackColor; }
    public void setBackColor(int theValue) { BackColor = theValue; }
    public int getBrightness() { return Brightness; }
    public void setBrightness(int theValue) { Brightness = theValue; }
    public int getShininess() { return Shininess; }
    public void setShininess(int theValue) { Shininess = theValue; }
    public int getReflection() { return Reflection; }
    public void setReflection(int theValue) { Reflection = theValue; }
    public int getRaycastingPrecision() { return RaycastingPrecision; }
    public void setRaycastingPrecision(int theValue) { RaycastingPrecision = theValue; }
    public int getRenderSamples() { return RenderSamples; }
    public void setRenderSamples(int theValue) { RenderSamples = theValue; }
    public int getCutPlanesMode() { return CutPlanesMode; }
    public void setCutPlanesMode(int theValue) { CutPlanesMode = theValue; }
    public CUT_PLANE_PARAMS[] getCutPlanes() { return CutPlanes; }
    public void setCutPlanes(CUT_PLANE_PARAMS[] theValue) { CutPlanes = theValue; }
    public SIZE getRenderImageSize() { return RenderImageSize; }
    public void setRenderImageSize(SIZE theValue) { RenderImageSize = theValue; }
}
