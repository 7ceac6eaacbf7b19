package com.torvodor.viewer.render3d;

import com.torvodor.preferences.EnumPreferenceTypes;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.presentation.xml.XMLUtility;
import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.util.StudyUtils;
import com.fovia.hdrc.hdrcRenderControl;
import com.fovia.hdrc.utils.hdrc3DHelpers;
import com.fovia.hdrcsrv.CUT_PLANE_PARAMS;
import com.fovia.hdrcsrv.MATRIX44D;
import com.fovia.hdrcsrv.RENDER_PARAMS;
import com.fovia.hdrcsrv.VECTOR3D;
import com.fovia.hdrcsrv.VOLUME_DATA_PARAMS;

import java.awt.Color;
import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

/**
 * Static class that provides utility methods for 3D prepare.
 *
 */
public class Render3dUtils {

    private static Logger itsLogger = Logger.getLogger(Render3dUtils.class);

    private static final Color CORONAL_COLOR = new Color(32, 192, 32);
    private static final Color AXIAL_COLOR = new Color(32, 32, 192);
    private static final Color SAGITTAL_COLOR = new Color(220, 175, 0);


    private static final String RENDER_PARAM_XML_PATH;
    // translates the default rendering algorithm preference to the render type used by the 3D component.
    private static final Map<EnumPreferenceTypes.DefaultVRRenderingAlgorithm, Integer> itsVrAlgorithmToRenderTypeMap;
    private static final Map<RenderControl.Orientation3D, Color> itsOrientationToColorMap;

    static {
        // If the directory lookup throws, the path stays empty rather than the class failing to
        // load.
        String aPath = "";
            try {
                File aDirectory = ThreeDServer.get3DserverExecutableDirectory();
                    aPath = new File(aDirectory, "bone.xml").getAbsolutePath();
            } catch (Exception e) {
            }
        RENDER_PARAM_XML_PATH = aPath;

        itsVrAlgorithmToRenderTypeMap = new HashMap<EnumPreferenceTypes.DefaultVRRenderingAlgorithm, Integer>();
        itsVrAlgorithmToRenderTypeMap.put(EnumPreferenceTypes.DefaultVRRenderingAlgorithm.MIP,   2048);
        itsVrAlgorithmToRenderTypeMap.put(EnumPreferenceTypes.DefaultVRRenderingAlgorithm.CVR,   128);
        itsVrAlgorithmToRenderTypeMap.put(EnumPreferenceTypes.DefaultVRRenderingAlgorithm.AVE,   16384);
        itsVrAlgorithmToRenderTypeMap.put(EnumPreferenceTypes.DefaultVRRenderingAlgorithm.MINP,  32768);
        itsVrAlgorithmToRenderTypeMap.put(EnumPreferenceTypes.DefaultVRRenderingAlgorithm.FMIP,  4096);

        // Opposite directions share one color, so both views of a plane show the same color.
        itsOrientationToColorMap = new HashMap<RenderControl.Orientation3D, Color>();
        itsOrientationToColorMap.put(RenderControl.Orientation3D.INFERIOR, AXIAL_COLOR);
        itsOrientationToColorMap.put(RenderControl.Orientation3D.SUPERIOR, AXIAL_COLOR);
        itsOrientationToColorMap.put(RenderControl.Orientation3D.LEFT, SAGITTAL_COLOR);
        itsOrientationToColorMap.put(RenderControl.Orientation3D.RIGHT,SAGITTAL_COLOR);
        itsOrientationToColorMap.put(RenderControl.Orientation3D.ANTERIOR, CORONAL_COLOR);
        itsOrientationToColorMap.put(RenderControl.Orientation3D.POSTERIOR,CORONAL_COLOR);

    }

    /**
     * Obtains the 3d orientation from the given orientation string.
     *
     * @param theOrientation the string containing the orientation to translate.
     * @return the appropriate orientation.
     */
    public static RenderControl.Orientation3D get3dOrientationFromEnumString(String theOrientation) {
        RenderControl.Orientation3D a3dOrientation;

        try {
            // Exact enum names are tried first. Only plane names and their MPR_ORTHOGANAL_ forms
            // map to the three base orientations, and any other name yields UNKNOWN.
            a3dOrientation = RenderControl.Orientation3D.valueOf(theOrientation);
        } catch (Exception anUnusedException) {
            if (theOrientation.equals("AXIAL") || theOrientation.equals("MPR_ORTHOGANAL_AXIAL")) {
                a3dOrientation = RenderControl.AXIAL_ORIENTATION;
            } else if (theOrientation.equals("SAGITTAL") || theOrientation.equals("MPR_ORTHOGANAL_SAGITTAL")) {
                a3dOrientation = RenderControl.SAGITTAL_ORIENTATION;
            } else if (theOrientation.equals("CORONAL") || theOrientation.equals("MPR_ORTHOGANAL_CORONAL")) {
                a3dOrientation = RenderControl.CORONAL_ORIENTATION;
            } else {
                a3dOrientation = RenderControl.Orientation3D.UNKNOWN;
            }
        }
        return a3dOrientation;
    }


    /**
     * Obtains a string describing the kind of the given 3D window.
     * 
     * @param the3dWindow
     *            the 3D window being checked.
     * @return the string describing the kind of the given 3D window.
     */
    public static String get3dWindowDescription(AbstractSeries3DWindow the3dWindow) {
        // A null window gives an empty string, and an MPR window without an orientation gives just
        // "MPR".
        String aDescription = "";
        if (the3dWindow != null) {
            if (the3dWindow.isMprWindow()) {
                aDescription += "MPR";
                RenderControl.Orientation3D anOrientation = the3dWindow.getBaseOrientation();
                if (anOrientation != null) {
                    aDescription += " ";
                    switch (anOrientation) {
                    case INFERIOR:
                    case SUPERIOR:
                        aDescription += "Axial";
                        break;
                    case RIGHT:
                    case LEFT:
                        aDescription += "Sagittal";
                        break;
                    case ANTERIOR:
                    case POSTERIOR:
                        aDescription += "Coronal";
                        break;
                    default:
                        aDescription += "Oblique";
                        break;
                    }
                }
            } else {
                aDescription += "Volume Rendering";
            }
        }
        return aDescription;
    }

    /**
     * Obtains the center and fill value for the zoom of the given render
     * control.
     * 
     * @param theRenderControl
     *            The render control to be evaluated.
     * @return the center and fill value for the zoom.
     */
    public static float getCenterAndFillZoomValue(RenderControl theRenderControl) {
        float aZoomValue = 1.0f;
        VOLUME_DATA_PARAMS aVolumeDataParams = theRenderControl.getHdrcVolumeDataParamsCached();
        if (aVolumeDataParams != null) {
            // With no fill orientation the raw x/y volume dimensions are used. Otherwise the
            // volume box is projected onto that orientation's view plane.
            if (theRenderControl.getOrientationForFillMode() == RenderControl.Orientation3D.UNKNOWN) {
                hdrcRenderControl aHdrcRenderControl = theRenderControl.asHdrcRenderControl();
                // Each ratio is window pixels per voxel, and the smaller one is used so the whole
                // slice fits. Example: a 512x512 window and a 256x128 volume give 2 and 4, so the
                // zoom is 2.
                float aXRatio = (float) aHdrcRenderControl.getWidth() / aVolumeDataParams.getDimention().x;
                float aYRatio = (float) aHdrcRenderControl.getHeight() / aVolumeDataParams.getDimention().y;
                aZoomValue = aXRatio;
                if (aYRatio < aXRatio) {
                    aZoomValue = aYRatio;
                }
            } else {
                aZoomValue = getCenterAndFillZoomValue(theRenderControl, theRenderControl.getOrientationForFillMode());
            }
        }
        return aZoomValue;
    }

    /**
     * Obtains the center and fill value for the zoom of the given render
     * control and the orientation to be used.
     * 
     * @param theRenderControl
     *            The render control to be evaluated.
     * @param theOrientation
     *            the orientation for the image.
     * @return the center and fill value for the zoom.
     */
    public static float getCenterAndFillZoomValue(RenderControl theRenderControl, RenderControl.Orientation3D theOrientation) {
        float aZoomValue = 1.0f;
        VECTOR3D rowDir = new VECTOR3D(1, 0, 0);
        VECTOR3D colDir = new VECTOR3D(0, 1, 0);
        // Orientations outside the six listed keep the axial row and column directions.
        switch (theOrientation) {
        case INFERIOR:
        case SUPERIOR:
            rowDir = new VECTOR3D(1, 0, 0);
            colDir = new VECTOR3D(0, 1, 0);
            break;
        case RIGHT:
        case LEFT:
            rowDir = new VECTOR3D(0, 1, 0);
            colDir = new VECTOR3D(0, 0, -1);
            break;
        case ANTERIOR:
        case POSTERIOR:
            rowDir = new VECTOR3D(1, 0, 0);
            colDir = new VECTOR3D(0, 0, -1);
            break;
        default:
            break;
        }

        VOLUME_DATA_PARAMS aVolumeDataParams = theRenderControl.getHdrcVolumeDataParamsCached();
        if (aVolumeDataParams != null) {

            Dimension proj = getProjectedDimensions(aVolumeDataParams, rowDir, colDir);

            hdrcRenderControl aHdrcRenderControl = theRenderControl.asHdrcRenderControl();

            float aXRatio = (float) (aHdrcRenderControl.getWidth() / proj.getWidth());
            float aYRatio = (float) (aHdrcRenderControl.getHeight() / proj.getHeight());

            // A zero projected extent yields an infinite ratio, so the other axis decides the
            // zoom.
            aZoomValue = Math.min(aXRatio, aYRatio);
        }

        return aZoomValue;

    }

    /**
     * Obtains the dimension projected to a view plane defined by the two
     * directions.
     * 
     * @param theVolumeDataParams
     *            Volume data params containing the information relevant to
     *            projecting to the view plane.
     * @param theViewPlaneRow
     *            The horizontal direction of the view plane.
     * @param theViewPlaneCol
     *            the vertical direction of the view plane.
     * @return A dimension with the projected dimensions.
     */
    public static Dimension getProjectedDimensions(VOLUME_DATA_PARAMS theVolumeDataParams, VECTOR3D theViewPlaneRow, VECTOR3D theViewPlaneCol) {
        Dimension result = new Dimension(1, 1);
        double aspectRatio = 0;
        VECTOR3D dirX, dirY, dirZ;
        dirX = theVolumeDataParams.getOrientation().getXVector();
        dirY = theVolumeDataParams.getOrientation().getYVector();
        dirZ = dirX.cross(dirY);

        dirX.normalize();
        dirY.normalize();
        dirZ.normalize();

        // Slice spacing is expressed in units of in-plane x spacing, so the box is measured in
        // x-voxel units. For example, x spacing 0.5 and z spacing 2.0 give a ratio of 4, and 100
        // slices then span 400 units.
        aspectRatio = theVolumeDataParams.getSpacing().getZ() / theVolumeDataParams.getSpacing().getX();

        VECTOR3D[] corners = new VECTOR3D[8];
        dirX = dirX.scale(theVolumeDataParams.getDimention().getX());
        dirY = dirY.scale(theVolumeDataParams.getDimention().getY());
        dirZ = dirZ.scale(theVolumeDataParams.getDimention().getZ() * aspectRatio);

        // The four corners are half-diagonals of a box centred on the origin, each with a
        // different sign pattern on y and z. Negating them below yields the other four vertices.
        corners[0] = dirX.add(dirY).add(dirZ).scale(0.5);
        corners[1] = dirX.sub(dirY).add(dirZ).scale(0.5);
        corners[2] = dirX.add(dirY).sub(dirZ).scale(0.5);
        corners[3] = dirX.sub(dirY).sub(dirZ).scale(0.5);

        for (int i = 4; i < 8; ++i) {
            corners[i] = corners[i - 4].scale(-1.0);
        }

        theViewPlaneRow.normalize();
        theViewPlaneCol.normalize();
        double rMin = Double.MAX_VALUE;
        double rMax = Double.MIN_VALUE;

        double cMin = Double.MAX_VALUE;
        double cMax = Double.MIN_VALUE;

        for (int i = 0; i < 8; ++i) {
            double r = corners[i].dot(theViewPlaneRow);

            if (r < rMin) {
                rMin = r;
            }
            if (r > rMax) {
                rMax = r;
            }

            double c = corners[i].dot(theViewPlaneCol);

            if (c < cMin) {
                cMin = c;
            }
            if (c > cMax) {
                cMax = c;
            }
        }

        // Dimension.setSize with doubles rounds each extent up to the next integer. The result is
        // the bounding rectangle of the box's eight vertices projected onto the row and column
        // directions.
        result.setSize(rMax - rMin, cMax - cMin);

        return result;
    }


    /**
     * Obtains render parameters based on a input preset file.
     * 
     * @param thePresetPath
     *            the full filepath to the preset file to be used.
     * @param theMinMaxValues Min/max density values for the 3d windows.
     * @param theSubset <CODE>true</CODE> obtains a subset of the {@link RENDER_PARAMS}.
     * @return The 3d render parameters currently associated with the input
     *         preset file.
     */
    public static RENDER_PARAMS getRenderParamFromPreset(String thePresetPath, long[] theMinMaxValues, boolean theSubset) {
        assert (thePresetPath != null);
        RENDER_PARAMS aRenderParams = new RENDER_PARAMS();
        aRenderParams.loadFromXML(thePresetPath);

        CUT_PLANE_PARAMS[] aCutPlanes = aRenderParams.getCutPlanes();
        if (aCutPlanes != null) {
            for (CUT_PLANE_PARAMS aCutPlane : aCutPlanes) {
                // Every cut plane loaded from the preset gets status 0, whatever its state in the
                // file.
                aCutPlane.Status = 0;
            }
            aRenderParams.setCutPlanes(aCutPlanes);
        }

        aRenderParams.Mask |= 0x800000; 
        aRenderParams.setCutPlanesMode(0);

        aRenderParams.Mask |= 0x1000;
        // The first two entries are read as min and max, so the array must hold at least two
        // values.
        long min3DValue = theMinMaxValues[0];
        long max3DValue = theMinMaxValues[1];
        long delta = max3DValue - min3DValue;
        double scaling = delta;
        double offset = min3DValue;

        // rescale the preset points from the 16 bit range to the density range of the volume
        for (int anIndexX = 0; anIndexX < aRenderParams.RenderRanges.length; anIndexX++) {
            for (int anIndexY = 0; anIndexY < aRenderParams.RenderRanges[anIndexX].iPnt; anIndexY++) {
                int aValue = aRenderParams.RenderRanges[anIndexX].aPnt[anIndexY].x;
                // Example: with a volume range of -1024 to 3071 the delta is 4095. A preset point
                // at 32768 becomes 32768 * 4095 / 65535 - 1024 = 1023.53, which the cast truncates
                // to 1023.
                aRenderParams.RenderRanges[anIndexX].aPnt[anIndexY].x = (int) (aValue * scaling / 65535.0 + offset);
            }
        }
        if (theSubset) {
            // Subset mode clears these bits only after the two bits above are set, so 0x800000 and
            // 0x1000 always survive the subset.
            aRenderParams.Mask &= ~(0x3e | 0x40 | 1 | 0x4000 | 0x20000 | 0x800);
        }
        return aRenderParams;
    }

    /**
     * Obtains a {@link RENDER_PARAMS} converting from XML.
     * 
     * @param theXmlNode
     *            Xml node need to be converted into the render parameters.
     * @return {@link RENDER_PARAMS} obtained from the XML, or null on error.
     */
    public static RENDER_PARAMS getRenderParamsFromXMLNode( Node theXmlNode ) {
        try {
            String renderParams = XMLUtility.serialize(theXmlNode);
            RENDER_PARAMS aRender_params = RenderParamXMLWrapper.getInstance().deCompressRenderParams(renderParams);
            if (aRender_params != null) {
                // The mask is always overwritten with this fixed value, whatever mask the XML
                // carried.
                int anExpectedMask = 17193343;
                aRender_params.Mask = anExpectedMask;
            }
            // Only IOException is caught and turned into a null result. Any other exception
            // propagates to the caller.
            return aRender_params;

        } catch (IOException theException) {
            itsLogger.error("Error while geting the rendering parameters ", theException);
        }

        return null;
    }

    /**
     * Obtains the initial render params.
     * 
     * @param theRenderControl
     *            render control needed to obtain information relative to the
     *            series, image set, person, etc to be rendered.
     * @param theSeriesInstanceUid The UID from the series for which the render parameters will be obtained.
     * @return initial render parameters for the 3D window.
     */
    public static RENDER_PARAMS getInitial3dRenderParams(RenderControl theRenderControl, String theSeriesInstanceUid) {
        RENDER_PARAMS aRenderParams = null;

        RenderContext aRenderContext = theRenderControl.getRenderContext();
        boolean isBTOImageSet = false;
        if (aRenderContext != null) {
            isBTOImageSet = StudyUtils.isBTOImageSet(aRenderContext.getImageSet());
            if (isBTOImageSet) {
                aRenderParams = new RENDER_PARAMS();
                aRenderParams.setBackColor(0x000000);
                aRenderParams.setMask(0x20000);
            } else {
                // Presets are looked up in this order: a series-specific file, then the shared
                // preset beside the 3D server (never for cloned windows), then the built-in
                // defaults. BTO image sets skip the file lookups.
                String aSpecificDefaultPreset = TorvodorApplicationDirectoryLocator.getViewerJarPath() + "/bin/" + theSeriesInstanceUid + "/bone.xml";
                if (new File(aSpecificDefaultPreset).exists()) {
                    // configurable default rendering parameters
                    aRenderParams = Render3dUtils.getRenderParamFromPreset(aSpecificDefaultPreset, aRenderContext.getRenderRangeMinMaxValues(), false);
                } else if ((new File(RENDER_PARAM_XML_PATH)).exists() && (!theRenderControl.isClonedWindow())) {
                    aRenderParams = Render3dUtils.getRenderParamFromPreset(RENDER_PARAM_XML_PATH, aRenderContext.getRenderRangeMinMaxValues(), false);
                }
            }
        }
        if (aRenderParams == null) {
            aRenderParams = Render3dUtils.createInitial3dRenderParams();
        }

        if (aRenderParams != null) {
            Render3dUtils.apply3dUserPreferences(theRenderControl, aRenderParams);

            if (aRenderContext != null) {
                aRenderParams.Mask |= 0x800;

                long[] aSystemGeneratedMinMax = aRenderContext.getSystemGeneratedMinMax();
                // System-generated min/max is used only when it has exactly two entries. Index 0
                // is min and index 1 is max, and both are narrowed from long to int.
                if ((aSystemGeneratedMinMax != null) && (aSystemGeneratedMinMax.length == 2)) {
                    aRenderParams.RenderRangeMax = (int) (aSystemGeneratedMinMax[1]);
                    aRenderParams.RenderRangeMin = (int) (aSystemGeneratedMinMax[0]);
                } else {
                    aRenderParams.RenderRangeMax = aRenderContext.getRenderRangeMax();
                    aRenderParams.RenderRangeMin = aRenderContext.getRenderRangeMin();
                }
            }

            try {
                // This runs after apply3dUserPreferences, so its FlagsMask and Flags overwrite the
                // values the preferences step set. Render types 128 and 256 get view mode 1 and
                // flag 64; every other type gets view mode 0 and flag 32.
                if ((aRenderParams.RenderType == 128) || (aRenderParams.RenderType == 256)) {
                    theRenderControl.asHdrcRenderControl().setViewMode(1);

                    aRenderParams.FlagsMask = 64;
                    aRenderParams.Flags = 64;
                } else {
                    theRenderControl.asHdrcRenderControl().setViewMode(0);

                    aRenderParams.FlagsMask = 32;
                    aRenderParams.Flags = 32;
                }
            } catch (IOException anException) {
                itsLogger.warn("Error while Setting the View mode.", anException);
            }

            if (!isBTOImageSet) {
                // For every set except BTO the mask is replaced by all 31 non-sign bits, so the
                // bits OR-ed in above only matter for BTO image sets.
                aRenderParams.Mask = Integer.MAX_VALUE;
            }
        }

        return aRenderParams;
    }
    /**apply the user preferences for the default 3d window
     * @param theRenderControl The render control related to the series currently being used.
     * @param theRenderParams the render parameters to which the default parameters will be applied.
     */
    private static void apply3dUserPreferences(RenderControl theRenderControl, RENDER_PARAMS theRenderParams) {

        theRenderParams.Mask |= 0x40;
        // The zoom is computed from the control's cached volume data and falls back to 1 when none
        // is cached.
        theRenderParams.Zoom = Render3dUtils.getCenterAndFillZoomValue(theRenderControl);

        RenderControl.Orientation3D aDefaultOrientation = RenderControl.AXIAL_ORIENTATION;
        PreferenceManager aPreferenceManager = PreferenceManager.getInstance();
        float aDefaultSlabThickness = aPreferenceManager.getPreferenceAsFloat("defaultSlabThickness", 10f);
        if (theRenderControl.isGroupedWindow()) {
            theRenderParams.RenderType = 2048;

            String prefValue = aPreferenceManager.getPreference("defaultVRRenderingAlgorithm");
            EnumPreferenceTypes.DefaultVRRenderingAlgorithm aDefaultVRAlgorithm = EnumPreferenceTypes.DefaultVRRenderingAlgorithm.MIP;
            if (prefValue != null) {
                try {
                    // An unrecognised value is logged and MIP is kept, which maps to the same 2048
                    // type set above.
                    aDefaultVRAlgorithm = EnumPreferenceTypes.DefaultVRRenderingAlgorithm.valueOf(prefValue);
                } catch (Exception e) {
                    itsLogger.warn("Invalid format for preference: defaultVRRenderingAlgorithm. Value: " + prefValue);
                }
            }
            Integer anInteger = itsVrAlgorithmToRenderTypeMap.get(aDefaultVRAlgorithm);
            if (anInteger != null) {
                theRenderParams.RenderType = anInteger;
            }

            // Type 128 gets a fixed slab of 4000 instead of the preferred thickness, and it does
            // not get the 0x4000 bit or flag 64.
            if (theRenderParams.RenderType != 128) {
                theRenderParams.Mask |= 0x4000;
                theRenderParams.FlagsMask = 64;
                theRenderParams.Flags = 64;
                theRenderParams.setSlabThickness(aDefaultSlabThickness);
            } else {
                theRenderParams.setSlabThickness(4000f);
            }

            String aPrefVal = aPreferenceManager.getPreference("defaultObliqueOrientation");
            // Unlike the algorithm preference, an unrecognised non-empty value here makes valueOf
            // throw out of this method.
            EnumPreferenceTypes.DefaultObliqueOrientation aDefaultGroupViewOrientation =  StringUtils.isNullOrEmpty(aPrefVal) ? null : EnumPreferenceTypes.DefaultObliqueOrientation.valueOf(aPrefVal);
            if (aDefaultGroupViewOrientation != null) {
                if (aDefaultGroupViewOrientation == EnumPreferenceTypes.DefaultObliqueOrientation.SAGITTAL) {
                    aDefaultOrientation = RenderControl.SAGITTAL_ORIENTATION;
                } else if (aDefaultGroupViewOrientation == EnumPreferenceTypes.DefaultObliqueOrientation.CORONAL) {
                    aDefaultOrientation = RenderControl.CORONAL_ORIENTATION;
                }
            }

        } else {
            theRenderParams.Mask |= 0x4000;
            theRenderParams.FlagsMask = 64;
            theRenderParams.Flags = 64;
            theRenderParams.setSlabThickness(aDefaultSlabThickness);
            String aPrefVal = PreferenceManager.getInstance().getPreference("defaultMIPOrthogonalOrientation");

            // As with the oblique preference, an unrecognised non-empty value throws out of this
            // method.
            EnumPreferenceTypes.DefaultMIPOrthogonalOrientation aDefaultSingleViewOrientation = StringUtils.isNullOrEmpty(aPrefVal) ? null : EnumPreferenceTypes.DefaultMIPOrthogonalOrientation.valueOf(aPrefVal);
            if (aDefaultSingleViewOrientation != null) {
                if (aDefaultSingleViewOrientation == EnumPreferenceTypes.DefaultMIPOrthogonalOrientation.SAGITTAL) {
                    aDefaultOrientation = RenderControl.SAGITTAL_ORIENTATION;
                } else if (aDefaultSingleViewOrientation == EnumPreferenceTypes.DefaultMIPOrthogonalOrientation.CORONAL) {
                    aDefaultOrientation = RenderControl.CORONAL_ORIENTATION;
                }
            }
        }

        // An orientation the control already has always takes priority over the preference
        // defaults. The transform below must come after this step because it reads the resulting
        // base orientation.
        if (theRenderControl.getBaseOrientation() == RenderControl.Orientation3D.UNKNOWN) {
            theRenderControl.setBaseOrientation(aDefaultOrientation, false);
        }
        theRenderParams.Mask |= 0x3e;
        theRenderParams.Transform = getTransform(theRenderControl.getBaseOrientation());

        // This runs last for every 3D window, so it replaces the black background that BTO image
        // sets were given earlier.
        theRenderParams.BackColor = 0x000002;
    }

    /**
     * The sagittal and coronal matrices are signed permutations with determinant 1, so they rotate
     * without mirroring. Axial, UNKNOWN and oblique orientations all get the identity.
     */
    private static MATRIX44D getTransform(RenderControl.Orientation3D theOrientation){
        MATRIX44D aTransform = new MATRIX44D();
        if (theOrientation == RenderControl.SAGITTAL_ORIENTATION){
            aTransform.m11 = 0. ; aTransform.m21 =  1. ; aTransform.m31 =  0.;
            aTransform.m12 = 0. ; aTransform.m22 =  0. ; aTransform.m32 = -1.;
            aTransform.m13 = -1.; aTransform.m23 =  0. ; aTransform.m33 =  0.;
        } else if (theOrientation == RenderControl.CORONAL_ORIENTATION){
            aTransform.m11 = 1. ; aTransform.m21 =  0. ; aTransform.m31 =  0.;
            aTransform.m12 = 0. ; aTransform.m22 =  0. ; aTransform.m32 = -1.;
            aTransform.m13 = 0. ; aTransform.m23 =  1. ; aTransform.m33 =  0.;
        } else {
            aTransform.m11 = 1. ; aTransform.m21 =  0. ; aTransform.m31 =  0.;
            aTransform.m12 = 0. ; aTransform.m22 =  1. ; aTransform.m32 =  0.;
            aTransform.m13 = 0. ; aTransform.m23 =  0. ; aTransform.m33 =  1.;
        }
        return aTransform;
    }

    /**
     * Obtains initial parameters for MPR.
     * @param theRenderControl The render control for which the initial parameters will be created.
     * @param theRenderContext the context from the rendering engine
     * 
     * @return initial parameters for MPR.
     */
    public static RENDER_PARAMS getInitialMprRenderParams ( RenderControl theRenderControl, RenderContext theRenderContext ) {
        RENDER_PARAMS aRenderParams = new RENDER_PARAMS ();

        // Without a context, only the transform bits and the transform are set, and the other
        // fields keep their constructor values.
        if (theRenderContext != null) {
            aRenderParams.Mask |= 0x4941;
            aRenderParams.RenderType = 4096;
            aRenderParams.Quality = 2;
            aRenderParams.setSlabThickness(0);
            // Outside center-and-fill mode, the context's zoom is used as given.
            if ( !theRenderControl.getCenterAndFillMode() ) {
                aRenderParams.Zoom = theRenderContext.getZoom();
            } else {
                float aCenterAndFillZoomValue = Render3dUtils.getCenterAndFillZoomValue(theRenderControl);
                if (aCenterAndFillZoomValue != -1.0f) {
                    aRenderParams.Zoom = aCenterAndFillZoomValue;
                }
            }
            long[] aSystemGeneratedMinMax = theRenderContext.getSystemGeneratedMinMax();
            if ((aSystemGeneratedMinMax != null) && (aSystemGeneratedMinMax.length == 2)) {
                aRenderParams.RenderRangeMax = (int) (aSystemGeneratedMinMax[1]);
                aRenderParams.RenderRangeMin = (int) (aSystemGeneratedMinMax[0]);
            } else {
                aRenderParams.RenderRangeMax = theRenderContext.getRenderRangeMax();
                aRenderParams.RenderRangeMin = theRenderContext.getRenderRangeMin();
            }
        }

        aRenderParams.Mask |= 0x3e; 
        aRenderParams.Transform = getTransform(theRenderControl.getBaseOrientation());
        return aRenderParams;
    }

    /**
     * Creates the initial 3d params needed for the render.
     * @return  The initial 3d params.
     */
    public static RENDER_PARAMS createInitial3dRenderParams() {
        RENDER_PARAMS aRenderParams = new RENDER_PARAMS();

        aRenderParams.Mask = 321;
        aRenderParams.RenderType = 128;

        // The default transfer function has two points at 20000 and 60000 on the 16-bit scale.
        // getRenderParamFromPreset would rescale such points, but this path does not rescale them.
        aRenderParams.RenderRanges[0].iPnt = 2;
        aRenderParams.RenderRanges[0].aPnt[0].x = 20000;
        aRenderParams.RenderRanges[0].aPnt[0].y = 4096;
        aRenderParams.RenderRanges[0].aPnt[0].c = 0xFFFFFF;
        aRenderParams.RenderRanges[0].aPnt[1].x = 60000;
        aRenderParams.RenderRanges[0].aPnt[1].y = 4096;
        aRenderParams.RenderRanges[0].aPnt[1].c = 0xFFFFFF;

        aRenderParams.Zoom = 1;

        return aRenderParams;
    }

    /**
     * Obtains the rotation matrix for a rotation with respect to a given axis by a given angle.
     * 
     * @param theRenderControl The render control related to the displayed image.
     * @param anAngle the angle to be used for the rotation.
     * @param theAxis
     *            the axis for the rotation.
     * @return the rotation matrix that corresponds to the rotation about the given axis with the given angle.
     */
    public static MATRIX44D getRotationMatrix(RenderControl theRenderControl, double anAngle, String theAxis) {
        MATRIX44D aCreateRotateMatrix;
        // The axis name is matched ignoring case, and anything other than X, Y or Z throws.
        if (theAxis.compareToIgnoreCase("X") == 0) {
            aCreateRotateMatrix = MATRIX44D.createRotateXMatrix(anAngle);
        } else if (theAxis.compareToIgnoreCase("Y") == 0) {
            aCreateRotateMatrix = MATRIX44D.createRotateYMatrix(anAngle);
        } else if (theAxis.compareToIgnoreCase("Z") == 0) {
            aCreateRotateMatrix = MATRIX44D.createRotateZMatrix(anAngle);
        } else {
            itsLogger.error("Incorrect axis value " + theAxis);
            throw new RuntimeException("Bad axis value");
        }
        RENDER_PARAMS aRenderParamsCached = theRenderControl.getHdrcRenderParamsCached();
        // The new rotation is multiplied onto the cached transform, so it builds on the current
        // view orientation. Cached render params must therefore exist.
        MATRIX44D aRotationMatrix = aCreateRotateMatrix.mul(aRenderParamsCached.Transform);
        return aRotationMatrix;
    }

    /**
     * Converts a point in volume coordinates to coordinates on the current rendered view plane.
     * 
     * @param theRenderControl
     *            the render control related to the series.
     * @param thePointToConvert
     *            the vector to be converted.
     * @return the converted vector if successful; null if unsuccessful.
     */
    public static VECTOR3D get3dPoint(RenderControl theRenderControl, VECTOR3D thePointToConvert) {
        VECTOR3D aConvertedPoint = null;
        VECTOR3D[] aConverted3DPoints = get3dPoints(theRenderControl, new VECTOR3D[] {thePointToConvert});
        if (aConverted3DPoints != null && aConverted3DPoints.length == 1) {
            // Null when the batch conversion left the single entry unconverted.
            aConvertedPoint = aConverted3DPoints[0];
        }
        return aConvertedPoint;
    }
    
    /**
     * Converts a set of points in volume coordinates to coordinates on the current rendered view plane.
     * 
     * @param theRenderControl
     *            the render control related to the series.
     * @param thePointsToConvert
     *            the array of points to be converted.
     * @return the converted vectors; entries are null where a point could not be converted.
     */
    public static VECTOR3D[] get3dPoints(RenderControl theRenderControl, VECTOR3D[] thePointsToConvert) {
        // The result always has the input's length. An entry stays null for a null input point, or
        // when the context or cached params are missing.
        VECTOR3D[] aConvertedPoints = new VECTOR3D[thePointsToConvert.length];
        if (theRenderControl.getRenderContext() != null) {
            RENDER_PARAMS aRenderParams = theRenderControl.getHdrcRenderParamsCached();
            VOLUME_DATA_PARAMS aVolumeDataParams = theRenderControl.getHdrcVolumeDataParamsCached();
            if (aRenderParams != null && aVolumeDataParams != null) {
                for (int i = 0; i < thePointsToConvert.length; i++) {
                    if (thePointsToConvert[i] != null) {
                        // Only the x spacing is passed, so the projection scale is in x-voxel
                        // units, the same unit getProjectedDimensions uses.
                        aConvertedPoints[i] = hdrc3DHelpers.volume2ProjectionPlane(thePointsToConvert[i].x,
                                thePointsToConvert[i].y, thePointsToConvert[i].z, aRenderParams.Zoom, aVolumeDataParams.Spacing.x,
                                aRenderParams.Transform, aRenderParams.RenderImageSize);
                    }
                }
            }
        }
        return aConvertedPoints;
    }
    
    /**
     * Clips the given line to the current rendered images rectangular window.
     * 
     * @param theRenderControl
     *             Render control related to the series.
     * @param theStartPoint
     *            The start point of the line to be clipped.
     * @param theEndPoint
     *            The end point of the line to be clipped.
     * @return the adjusted line.
     */
    public static VECTOR3D[] clipLineToRectangle(RenderControl theRenderControl, VECTOR3D theStartPoint, VECTOR3D theEndPoint) {
        RENDER_PARAMS aRenderParams = theRenderControl.getHdrcRenderParamsCached();
        // The clip rectangle runs from the origin to the current render image size.
        VECTOR3D[] screenRect = new VECTOR3D[] {new VECTOR3D(0, 0, 0), new VECTOR3D(aRenderParams.RenderImageSize.cx, aRenderParams.RenderImageSize.cy, 0)};
        VECTOR3D[] aLine = new VECTOR3D[] {theStartPoint, theEndPoint};
        // If either endpoint is null, the pair is returned unclipped, still holding the null.
        if (aLine[0] != null && aLine[1] != null) {
            aLine = hdrc3DHelpers.clipLineToRectangle(aLine,screenRect);
        }
        return aLine;
    }

    /**
     * Get the color for an MPR window depending on the type of window.
     * @param theOrientation The  orientation for which the window color will be obtained.
     * @return the color associated with theOrientation.
     */
    public static Color getColorForWindowType(RenderControl.Orientation3D theOrientation) {
        // Only the six anatomical directions have a color, so UNKNOWN and other orientations
        // return null.
        return itsOrientationToColorMap.get(theOrientation);
    }
}
