package com.torvodor.viewer.render3d.annotations;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.Image;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.container.threed.SeriesMPRWindow;
import com.torvodor.viewer.container.threed.SeriesMprFusionWindow;
import com.torvodor.viewer.render3d.Render3dUtils;
import com.torvodor.viewer.render3d.RenderControl;
import com.torvodor.viewer.render3d.RenderControlFusion;
import com.fovia.hdrc.utils.hdrc3DHelpers;
import com.fovia.hdrcsrv.PLANEEQF;
import com.fovia.hdrcsrv.RENDER_PARAMS;
import com.fovia.hdrcsrv.VECTOR3D;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.Objects;

import org.apache.commons.lang.builder.HashCodeBuilder;

public class CrossReferenceLine extends ThreeDAnnotation {

    public static enum EditMode {
        SELECT_LINE, SELECT_OBLIQUE_POINT;
    }
    
    /**
     * This is the odd, screen-adjusted tolerance passed to isLineSelected when hit testing the
     * line.
     */
    private int xRefLineSensitivity;
    private final static String XREFLINE_BASE_TOLERANCE_PROPERTY_KEY = "Torvodor.Viewer.CrossReferenceLine.BaseTolerance";
    
    final static float DASH_10[] = { 10.0f };
    private final static BasicStroke BASIC_STROKE_NORMAL = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, DASH_10, 0.0f);
    private final static BasicStroke BASIC_STROKE_ACTIVE = new BasicStroke(2.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f);
    private final static BasicStroke BASIC_STROKE_EDIT = new BasicStroke(2.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, DASH_10, 0.0f);

    /* The line end points which we get from the HDRC API. */
    private VECTOR3D itsStartPoint;
    /**
     * Both end points are null when no line could be computed, and isValid() checks exactly that.
     */
    private VECTOR3D itsEndPoint;
    
    private Color itsColor;
    private EditMode itsEditMode;

    private boolean itsIsActive;
    
    private VECTOR3D itsFirstObliquePoint;
    private VECTOR3D itsSecondObliquePoint;
    
    //indicates the default position of hurricane handles drawing on crossrefline
    private Point itsHurricaneStartPoint = new Point(-100, 0);
    /**
     * These are offsets from the handle centre, so each handle is drawn 100 px from it along the
     * line.
     */
    private Point itsHurricaneEndPoint = new Point(100, 0);
    
    /* The MPR windows this cross reference line interacts with. */
    private SeriesMPRWindow itsTargetMprWindow;
    private SeriesMPRWindow itsSourceMprWindow;
    
    /* Whether or not rotation handles should be drawn for this cross reference line. */
    private boolean itsDrawRotationHandles = true;

    /**
     * Constructor
     * 
     * @param theTargetMprWindow The MPR window in which the cross reference line is drawn (the one whose coordinate
     *            system is used).
     * @param theSourceMprWindow The MPR window which defines the cross reference line.
     */
    public CrossReferenceLine(SeriesMPRWindow theTargetMprWindow, SeriesMPRWindow theSourceMprWindow) {
        this(theTargetMprWindow, theSourceMprWindow, true, false);
    }
    
    /**
     * Constructor
     * 
     * @param theTargetMprWindow The MPR window in which the cross reference line is drawn (the one whose coordinate
     *            system is used).
     * @param theSourceMprWindow The MPR window which defines the cross reference line.
     * @param theDrawRotationHandles true if the rotation handles should be drawn for this cross reference line.
     * @param theIsActive true if the cross reference line should be rendered as active, false if they should be rendered
     *            as inactive.           
     */
    public CrossReferenceLine(SeriesMPRWindow theTargetMprWindow, SeriesMPRWindow theSourceMprWindow, boolean theDrawRotationHandles, boolean theIsActive) {
        // The sensitivity of the cross reference line is actually based on the resolution of the client.
        Dimension monitorSize = Toolkit.getDefaultToolkit().getScreenSize();
        int smallDisplayResolution = PreferenceManager.getInstance().getPreferenceAsInt("ScreenWidthSmallThreshold", 1200);
        int largeDisplayResolution = PreferenceManager.getInstance().getPreferenceAsInt("ScreenWidthLargeThreshold", 2100);
        
        // Read sensitivity based on server config, defaults to 9
        xRefLineSensitivity = PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty(XREFLINE_BASE_TOLERANCE_PROPERTY_KEY, 9);
        // Cross reference line sensitivity is based on client configuration. Set to half for small screens, use base for medium screens, and double for extra large screens.
        if ( monitorSize.height <= smallDisplayResolution ) {
            // Integer division truncates before the parity check below. The default of 9 becomes 4
            // on a small screen and then 5, stays 9 on a medium screen, and becomes 18 on a large
            // one and then 19.
            xRefLineSensitivity /= 2;
            
        } else if ( monitorSize.height > largeDisplayResolution ) {
            xRefLineSensitivity *= 2;
        }

        // Sensitivity needs to be odd.
        if (xRefLineSensitivity % 2 == 0) {
            xRefLineSensitivity++;
        }
        
        itsStartPoint = null;
        itsEndPoint = null;

        RENDER_PARAMS aTargetParams = null;
        RENDER_PARAMS aSourceParams = null;

        try {
            //Check if either target or source window is fusion window 
            if (theTargetMprWindow instanceof SeriesMprFusionWindow ||
                    theSourceMprWindow instanceof SeriesMprFusionWindow) {
                //Check if both windows are fusion windows
                if (theTargetMprWindow instanceof SeriesMprFusionWindow &&
                        theSourceMprWindow instanceof SeriesMprFusionWindow) {
                    //Get the fusion source and target windows
                    SeriesMprFusionWindow aSourceMprWindow = (SeriesMprFusionWindow) theSourceMprWindow;
                    SeriesMprFusionWindow aTargetMprWindow = (SeriesMprFusionWindow) theTargetMprWindow;
                    
                    //Get AimcasImageSet base UID of source window
                    String aSourceBaseUid = null;
                    Image sourceFirstBaseImage = aSourceMprWindow.getImageSetBase()
                            != null ? aSourceMprWindow.getImageSetBase()
                            .getFirstImage() : null;
                    if (sourceFirstBaseImage != null && sourceFirstBaseImage.getOwner() != null) {
                        aSourceBaseUid = sourceFirstBaseImage.getOwner()
                                .getSeriesInstanceUID();
                    }

                    //Get AimcasImageSet overlay UID of source window
                    String aSourceOverlayUid = null;
                    Image sourceFirstOverlayImage = aSourceMprWindow.getImageSetOverlay()
                            != null ? aSourceMprWindow.getImageSetOverlay()
                            .getFirstImage() : null;
                    if (sourceFirstOverlayImage != null && sourceFirstOverlayImage.getOwner() != null) {
                        aSourceOverlayUid = sourceFirstOverlayImage.getOwner()
                                .getSeriesInstanceUID();
                    }

                    //Get AimcasImageSet base UID of target window
                    String aTargetBaseUid = null;
                    Image targetFirstBaseImage = aTargetMprWindow.getImageSetBase()
                            != null ? aTargetMprWindow.getImageSetBase()
                            .getFirstImage() : null;
                    if (targetFirstBaseImage != null && targetFirstBaseImage.getOwner() != null) {
                        aTargetBaseUid = targetFirstBaseImage.getOwner()
                                .getSeriesInstanceUID();
                    }

                    //Get AimcasImageSet overlayUID of target window
                    String aTargetOverlayUid = null;
                    Image targetFirstOverlayImage = aTargetMprWindow.getImageSetOverlay()
                            != null ? aTargetMprWindow.getImageSetOverlay()
                            .getFirstImage() : null;
                    if (targetFirstOverlayImage != null && targetFirstOverlayImage.getOwner() != null) {
                        aTargetOverlayUid = targetFirstOverlayImage.getOwner()
                                .getSeriesInstanceUID();
                    }

                    // Render params index 0 belongs to the base image set and index 1 to the
                    // overlay, as the UID matches below show. Source and target indexes are chosen
                    // independently to pick the pair showing the same series. When nothing
                    // matches, both params stay null and no line is computed.
                    if (aTargetBaseUid != null && aTargetBaseUid.equals(aSourceBaseUid)) {
                        //Case when source window base UID matches target window base UID
                        aSourceParams = ((RenderControlFusion) aSourceMprWindow.getRenderControl())
                                .getRenderParamsSpecificCached(0);
                        aTargetParams = ((RenderControlFusion) aTargetMprWindow.getRenderControl())
                                .getRenderParamsSpecificCached(0);
                    } else if (aTargetBaseUid != null && aTargetBaseUid.equals(aSourceOverlayUid)) {
                        //Case when source window overlay UID matches target window base UID
                        aSourceParams = ((RenderControlFusion) aSourceMprWindow.getRenderControl())
                                .getRenderParamsSpecificCached(1);
                        aTargetParams = ((RenderControlFusion) aTargetMprWindow.getRenderControl())
                                .getRenderParamsSpecificCached(0);
                    } else if (aTargetOverlayUid != null
                            && aTargetOverlayUid.equals(aSourceBaseUid)) {
                        //Case when source base UID matches target overlay UID
                        aSourceParams = ((RenderControlFusion) aSourceMprWindow.getRenderControl())
                                .getRenderParamsSpecificCached(0);
                        aTargetParams = ((RenderControlFusion) aTargetMprWindow.getRenderControl())
                                .getRenderParamsSpecificCached(1);
                    } else if (aTargetOverlayUid != null
                            && aTargetOverlayUid.equals(aSourceOverlayUid)) {
                        //Case when source overlay UID matched target overlay UID
                        aSourceParams = ((RenderControlFusion) aSourceMprWindow.getRenderControl())
                                .getRenderParamsSpecificCached(1);
                        aTargetParams = ((RenderControlFusion) aTargetMprWindow.getRenderControl())
                                .getRenderParamsSpecificCached(1);
                    }

                } else if (!(theTargetMprWindow instanceof SeriesMprFusionWindow) &&
                        theSourceMprWindow instanceof SeriesMprFusionWindow) {
                    // Get the fusion source window
                    SeriesMprFusionWindow aSourceMprWindow = (SeriesMprFusionWindow) theSourceMprWindow;

                    // Get render params of mpr target window
                    aTargetParams = theTargetMprWindow.getRenderControl().getHdrcRenderParamsCached();

                    // Get AimcasImageSet UID of target
                    Image targetFirstImage = theTargetMprWindow.getImageSet() != null ? theTargetMprWindow
                            .getImageSet().getFirstImage() : null;
                    if (targetFirstImage != null && targetFirstImage.getOwner() != null
                            && targetFirstImage.getOwner().getSeriesInstanceUID() != null) {

                        // Get first TorvodorImageSetBase's image of source window
                        Image sourceFirstBaseImage = aSourceMprWindow.getImageSetBase() != null
                                ? aSourceMprWindow.getImageSetBase().getFirstImage() : null;
                        // Get first TorvodorImageSetOverlay's image of source window
                        Image sourceFirstOverlayImage = aSourceMprWindow.getImageSetOverlay() != null
                                ? aSourceMprWindow.getImageSetOverlay().getFirstImage() : null;
                        if (sourceFirstBaseImage != null && sourceFirstBaseImage.getOwner() != null
                                && targetFirstImage.getOwner().getSeriesInstanceUID()
                                .equals(sourceFirstBaseImage.getOwner().getSeriesInstanceUID())) {
                            aSourceParams = ((RenderControlFusion) aSourceMprWindow
                                    .getRenderControl()).getRenderParamsSpecificCached(0);
                        } else if (sourceFirstOverlayImage != null
                                && sourceFirstOverlayImage.getOwner() != null && targetFirstImage
                                .getOwner().getSeriesInstanceUID()
                                .equals(sourceFirstOverlayImage.getOwner().getSeriesInstanceUID())) {
                            aSourceParams = ((RenderControlFusion) aSourceMprWindow
                                    .getRenderControl()).getRenderParamsSpecificCached(1);
                        }
                    }
                } else if (theTargetMprWindow instanceof SeriesMprFusionWindow &&
                        !(theSourceMprWindow instanceof SeriesMprFusionWindow)){
                    // Get the fusion target window
                    SeriesMprFusionWindow aTargetMprWindow = (SeriesMprFusionWindow) theTargetMprWindow;
                    // Get render params of mpr source window
                    aSourceParams = theSourceMprWindow.getRenderControl().getHdrcRenderParamsCached();

                    // Get AimcasImageSet UID of source window
                    Image sourceFirstImage = theSourceMprWindow.getImageSet() != null
                            ? theSourceMprWindow.getImageSet().getFirstImage() : null;
                    if (sourceFirstImage != null && sourceFirstImage.getOwner() != null
                            && sourceFirstImage.getOwner().getSeriesInstanceUID() != null) {

                        // Get first TorvodorImageSetOverlay's image of target window
                        Image targetFirstOverlayImage = aTargetMprWindow.getImageSetOverlay() != null
                                ? aTargetMprWindow.getImageSetOverlay().getFirstImage() : null;
                        // Get first TorvodorImageSetBase's image of target window
                        Image targetFirstBaseImage = aTargetMprWindow.getImageSetBase() != null
                                ? aTargetMprWindow.getImageSetBase().getFirstImage() : null;
                        if (targetFirstBaseImage != null && targetFirstBaseImage.getOwner() != null
                                && sourceFirstImage.getOwner().getSeriesInstanceUID()
                                .equals(targetFirstBaseImage.getOwner().getSeriesInstanceUID())) {
                            aTargetParams = ((RenderControlFusion) aTargetMprWindow
                                    .getRenderControl()).getRenderParamsSpecificCached(0);
                        } else if (targetFirstOverlayImage != null
                                && targetFirstOverlayImage.getOwner() != null
                                && sourceFirstImage.getOwner().getSeriesInstanceUID()
                                .equals(targetFirstOverlayImage.getOwner().getSeriesInstanceUID())) {
                            aTargetParams = ((RenderControlFusion) aTargetMprWindow
                                    .getRenderControl()).getRenderParamsSpecificCached(1);
                        }
                    }

                }
            } else {
                //Case when both windows are mpr windows
                Image sourceFirstImage = theSourceMprWindow.getImageSet() != null ? theSourceMprWindow
                        .getImageSet().getFirstImage() : null;
                Image targetFirstImage = theTargetMprWindow.getImageSet() != null ? theTargetMprWindow.getImageSet()
                        .getFirstImage() : null;
                // Two plain MPR windows get a line only when their first images share a non-null
                // series instance UID. Otherwise the end points stay null and isValid() is false.
                if (targetFirstImage != null && sourceFirstImage != null && targetFirstImage.getOwner() != null
                        && sourceFirstImage.getOwner() != null
                        && targetFirstImage.getOwner().getSeriesInstanceUID() != null
                        && targetFirstImage.getOwner().getSeriesInstanceUID()
                        .equals(sourceFirstImage.getOwner().getSeriesInstanceUID())) {
                    aTargetParams = theTargetMprWindow.getRenderControl().getHdrcRenderParamsCached();
                    aSourceParams = theSourceMprWindow.getRenderControl().getHdrcRenderParamsCached();
                }
            }
        } catch (ArrayIndexOutOfBoundsException anUnusedException) {
            // No usable render params, so no line is computed.
            aSourceParams = null;
            aTargetParams = null;
        }

        // Determine the line of intersection if possible. This is returned in world coordinates.
        if ((aTargetParams != null) && (aSourceParams != null)) {
            // The d component of both plane equations is negated before computing the intersection.
            PLANEEQF aTargetPlane = hdrc3DHelpers.getPlaneEquation(aTargetParams.getTransform());
            PLANEEQF aSourcePlane = hdrc3DHelpers.getPlaneEquation(aSourceParams.getTransform());
            aTargetPlane.d *= -1;
            // These flips change the returned plane objects in place. They must happen before the
            // intersection call, which receives these same objects.
            aSourcePlane.d *= -1;

            VECTOR3D[] aLine = hdrc3DHelpers.getLineOfIntersection(aTargetPlane, aSourcePlane);
            // The start and end points are set only when at least two points come back. Otherwise
            // the line stays invalid, and render only logs a warning.
            if ((aLine != null) && (aLine.length > 1)) {
                itsStartPoint = aLine[0];
                itsEndPoint = aLine[1];
            }
        }

        // This will make sure the annotation starts off in a non edit mode.
        setEditMode(null);
        // The colour depends only on the source window's base orientation, so every line from one
        // source window is drawn the same colour.
        itsColor = Render3dUtils.getColorForWindowType(theSourceMprWindow.getBaseOrientation());
        itsTargetMprWindow = theTargetMprWindow;
        itsSourceMprWindow = theSourceMprWindow;
        itsDrawRotationHandles = theDrawRotationHandles;
        itsIsActive = theIsActive;
    }

    @Override
    public boolean equals(Object theOther) {
        boolean anEquals = true;
        if (theOther == null) {
            anEquals = false;
        }
        else if (!(theOther instanceof CrossReferenceLine)) {
            anEquals = false;
        }
        else {
            CrossReferenceLine anOther = (CrossReferenceLine)theOther;

            // Compare MPR windows and the start and end points.
            if ((getTargetMprWindow() != anOther.getTargetMprWindow()) || (getSourceMprWindow() != anOther.getSourceMprWindow())
                    || !isValid() || !anOther.isValid() || (getStartPoint().x != anOther.getStartPoint().x)
                    || (getStartPoint().y != anOther.getStartPoint().y) || (getStartPoint().z != anOther.getStartPoint().z)
                    || (getEndPoint().x != anOther.getEndPoint().x) || (getEndPoint().y != anOther.getEndPoint().y)
                    || (getEndPoint().z != anOther.getEndPoint().z)) {
                anEquals = false;
            }
        }
        return anEquals;
    }

    @Override
    public int hashCode() {
        int aHashCode = 0;
        // Invalid lines all hash to 0. The windows are left out of the hash, which stays
        // consistent with equals because equal lines always share their points.
        if (isValid()) {
            aHashCode = new HashCodeBuilder().append(itsStartPoint.x).append(itsStartPoint.y).append(itsStartPoint.z).append(itsEndPoint.x)
                    .append(itsEndPoint.y).append(itsEndPoint.z).toHashCode();
        }
        return aHashCode;
    }
    
    /**
     * @see com.torvodor.viewer.render3d.annotations.ThreeDAnnotation#isSelected()
     */
    @Override
    public boolean isSelected() {
        // Any non-null edit mode counts as selected, whether the line or a handle was hit.
        return getEditMode() != null;
    }

    /**
     * @see com.torvodor.viewer.render3d.annotations.ThreeDAnnotation#isSelected(java.awt.Point)
     */
    @Override
    public boolean isSelected(Point thePoint) {        
        return isSelected(thePoint, itsTargetMprWindow);
    }

    /**
     * @see com.torvodor.viewer.render3d.annotations.ThreeDAnnotation#isSelected(java.awt.Point,
     *      com.torvodor.viewer.container.threed.AbstractSeries3DWindow)
     */
    @Override
    public boolean isSelected(Point thePoint, AbstractSeries3DWindow theWindow) {
        // The window argument is checked only when assertions are enabled. Hit testing always uses
        // itsTargetMprWindow.
        assert theWindow.equals(itsTargetMprWindow);
        
        // This is not a pure query: it recomputes the edit mode from the point, which may toggle
        // the source window's border highlight.
        return (updateEditMode(thePoint) != null);
    }
    
    /**
     * Sets the edit mode for the cross reference line.
     * 
     * @param theEditMode
     */
    public void setEditMode(EditMode theEditMode) {
        // The border highlight is touched only when the mode actually changes. In the constructor
        // the mode is still null and null is passed, so this body is skipped; that matters because
        // itsSourceMprWindow is not assigned until afterwards.
        if (!Objects.equals(theEditMode, itsEditMode)) {
            itsEditMode = theEditMode;
            RenderControl aRenderControl = itsSourceMprWindow.getRenderControl();
            // Grouped windows never have their border highlight changed from here.
            if (!aRenderControl.isGroupedWindow()) {
                aRenderControl.setBorderHighlight(itsEditMode != null);
            }
        }
    }

    /**
     * Gets the edit mode for the cross reference line.
     * 
     * @return
     */
    public EditMode getEditMode() {
        return itsEditMode;
    }
    
    public void setIsActive(boolean theIsActive) {
        itsIsActive = theIsActive;
    }

    public boolean getIsActive() {
        return itsIsActive;
    }
    
    /**
     * Determines if the mouse cursor is over the line or oblique point.
     * 
     * @param the2dPoint The mouse position.
     */
    public EditMode updateEditMode(Point the2dPoint) {
        if ((itsStartPoint != null) && (itsEndPoint != null) && (the2dPoint != null)) {
            RenderControl aRenderControl = itsTargetMprWindow.getRenderControl();
            if (aRenderControl != null) {
                VECTOR3D[] a3dPointList = Render3dUtils.get3dPoints(aRenderControl, new VECTOR3D[] { itsStartPoint, itsEndPoint });
                VECTOR3D[] aClipLineToRectangle = Render3dUtils.clipLineToRectangle(aRenderControl, a3dPointList[0], a3dPointList[1]);

                // When clipping yields no usable segment, the edit mode is left as it was rather
                // than cleared. Only a missing render control clears it.
                if (aClipLineToRectangle != null && aClipLineToRectangle.length > 1 && aClipLineToRectangle[0] != null && aClipLineToRectangle[1] != null) {

                    VECTOR3D a3dPoint = new VECTOR3D(the2dPoint.x, the2dPoint.y, 0.0);
                    // Oblique handles are tested before the line, so a handle lying on the line
                    // wins. The handle positions are only set by renderLine, so before the first
                    // render with handles only the line can be hit.
                    if ((itsFirstObliquePoint != null && isPointSelected(a3dPoint, itsFirstObliquePoint))
                            || (itsSecondObliquePoint != null && isPointSelected(a3dPoint, itsSecondObliquePoint))) {
                        setEditMode(EditMode.SELECT_OBLIQUE_POINT);
                    } else if (isLineSelected(a3dPoint, aClipLineToRectangle[0], aClipLineToRectangle[1], xRefLineSensitivity)) {
                        setEditMode(EditMode.SELECT_LINE);
                    } else {
                        setEditMode(null);
                    }
                }
            } else {
                setEditMode(null);
            }
        }
        return itsEditMode;
    }
    
    /**
     * @return true if the line contains valid data, false otherwise.
     */
    public boolean isValid() {
        return (itsStartPoint != null) && (itsEndPoint != null);
    }
    
    /**
     * @return The MPR window in which this cross reference line is drawn.
     */
    public SeriesMPRWindow getTargetMprWindow() {
        return itsTargetMprWindow;
    }

    /**
     * @return The MPR window which defines this cross reference line.
     */
    public SeriesMPRWindow getSourceMprWindow() {
        return itsSourceMprWindow;
    }

    /**
     * @return the start point of the line.
     */
    public VECTOR3D getStartPoint() {
        return itsStartPoint;
    }

    /**
     * @return the end point of the line.
     */
    public VECTOR3D getEndPoint() {
        return itsEndPoint;
    }

    /**
     * @return the color used to render the line, based on the source window's orientation.
     */
    public Color getColor() {
        return itsColor;
    }

    /**
     * Renders the cross reference line.
     * 
     * @param theGraphics The graphics context in which to render.
     * @param thePointOfIntersection The point of intersection between two mpr windows.
     */
    public void render(Graphics theGraphics, VECTOR3D thePointOfIntersection) {

        if (!isValid()) {
            itsLogger.warn("Invalid cross reference line to be rendered.");

        }
        else {

            RenderControl aRenderControl = itsTargetMprWindow.getRenderControl();

            if ((itsStartPoint != null) && (itsEndPoint != null) && (aRenderControl != null)) {

                /* Clip the line to the control's size. */
                VECTOR3D[] aClip = null;
                VECTOR3D[] pointsToConvert = new VECTOR3D[] { itsStartPoint, itsEndPoint, thePointOfIntersection };
                VECTOR3D[] aPoints = Render3dUtils.get3dPoints(aRenderControl, pointsToConvert);
                if (aPoints != null) {
                    aClip = Render3dUtils.clipLineToRectangle(aRenderControl, aPoints[0], aPoints[1]);
                }

                if ((aClip != null) && (aClip[0] != null) && (aClip[1] != null)) {

                    // Clipped coordinates are truncated to whole pixels, not rounded.
                    Point aStartPoint = new Point((int)aClip[0].x, (int)aClip[0].y);
                    Point aEndPoint = new Point((int)aClip[1].x, (int)aClip[1].y);
                    Point intersectionPt = null;
                    // A missing intersection leaves this null, which makes renderLine fall back to
                    // the segment midpoint.
                    if (aPoints[2] != null) {
                        intersectionPt = new Point((int)aPoints[2].x, (int)aPoints[2].y);
                    }

                    if (theGraphics != null) {
                        /* Render line. */
                        renderLine(theGraphics, aStartPoint, aEndPoint, intersectionPt);
                    }
                }
            }
        }
    }

    /**
     * Renders the cross reference line between the two specified points.
     * 
     * @param theGraphics The graphics context in which to render.
     * @param theStartPoint The start point in 2D viewport coordinates.
     * @param theEndPoint The end point in 2D viewport coordinates.
     * @param theIntersectionPt The point around which the rotation handles are placed, or null.
     */
    private void renderLine(Graphics theGraphics, Point theStartPoint, Point theEndPoint, Point theIntersectionPt) {
        Graphics2D aGraphics2d = (Graphics2D)theGraphics;
        aGraphics2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Color anOldColor = aGraphics2d.getColor();
        Stroke anOldStroke = aGraphics2d.getStroke();
        aGraphics2d.setColor(itsColor);
        // The edit stroke takes precedence over the active stroke. Normal is dashed 1 px, active
        // is solid 2 px, and edit is dashed 2 px.
        if (itsEditMode != null) {
            aGraphics2d.setStroke(BASIC_STROKE_EDIT);
        }
        else if (itsIsActive) {
            aGraphics2d.setStroke(BASIC_STROKE_ACTIVE);
        }
        else {
            aGraphics2d.setStroke(BASIC_STROKE_NORMAL);
        }
        aGraphics2d.drawLine(theStartPoint.x, theStartPoint.y, theEndPoint.x, theEndPoint.y);

        // The stroke is restored before the handles are drawn, so they use the caller's stroke but
        // still this line's colour. The colour is restored only at the end, and the antialiasing
        // hint is left on.
        if (anOldStroke != null) {
            aGraphics2d.setStroke(anOldStroke);
        }

        if (itsDrawRotationHandles) {
            Line2D.Float aLine = new Line2D.Float(theStartPoint, theEndPoint);
            // A vertical line gives a division by zero, which in float arithmetic is infinite, and
            // atan of that is pi/2. The handles are then placed vertically.
            float aSlope = (aLine.y1 - aLine.y2) / (aLine.x1 - aLine.x2);
            double r = Math.atan(aSlope);

            /* Rotation handles should be drawn from the cross reference line logical center if intersection point is not found */
            int aMidX;
            int aMidY;
            // The intersection point is preferred so the handles stay centred where the two planes
            // cross. Using the midpoint of the clipped segment instead would shift them as the
            // line is clipped differently.
            if (theIntersectionPt != null) {
                aMidX = theIntersectionPt.x;
                aMidY = theIntersectionPt.y;
            } else {
                aMidX = (int) ((aLine.x1 + aLine.x2) / 2);
                aMidY = (int) ((aLine.y1 + aLine.y2) / 2);
            }

            // Each handle offset is translated to the centre and then rotated about it, so the
            // handles sit 100 px either side along the line. For a horizontal line centred at
            // (200,150) they land at (100,150) and (300,150).
            AffineTransform aTranslateInstance = AffineTransform.getTranslateInstance(aMidX, aMidY);
            Point2D aTransform1 = aTranslateInstance.transform(itsHurricaneStartPoint, null);
            Point2D aTransform2 = aTranslateInstance.transform(itsHurricaneEndPoint, null);
            AffineTransform aRotateInstance = AffineTransform.getRotateInstance(r, aMidX, aMidY);
            Point2D aNewStartPoint = aRotateInstance.transform(aTransform1, null);
            int aHotSpotFirstXPoint = (int) aNewStartPoint.getX();
            int aHotSpotFirstYPoint = (int) aNewStartPoint.getY();
            // draw hotspot
            renderHotSpot(theGraphics, aHotSpotFirstXPoint, aHotSpotFirstYPoint);

            Point2D aNewEndPoint = aRotateInstance.transform(aTransform2, null);
            int aHotSpotSecondXPoint = (int) aNewEndPoint.getX();
            int aHotSpotSecondYPoint = (int) aNewEndPoint.getY();
            // draw hotspot
            renderHotSpot(theGraphics, aHotSpotSecondXPoint, aHotSpotSecondYPoint);

            // These are stored in the same viewport pixel coordinates as the mouse point that
            // updateEditMode compares against them. They keep their last values while handles are
            // not drawn.
            itsFirstObliquePoint = new VECTOR3D(aHotSpotFirstXPoint, aHotSpotFirstYPoint, 0);
            itsSecondObliquePoint = new VECTOR3D(aHotSpotSecondXPoint, aHotSpotSecondYPoint, 0);
        }

        aGraphics2d.setColor(anOldColor);
    }


    /**
     * Render the handle around crossrefline for rotation
     * @param theGraphics
     * @param hotSpotSecondXPoint
     * @param hotSpotSecondYPoint
     */
    private void renderHotSpot(Graphics theGraphics, int hotSpotSecondXPoint, int hotSpotSecondYPoint) {
        // For a handle centred at (50,50), the dot fills (45,45) to (55,55). The ring's 22x22 box
        // starts at (39,39), and its two 120 degree arcs run from 0 to 120 and from 180 to 300
        // degrees.
        int size = 10;
        int hotSpotX = hotSpotSecondXPoint - size / 2;
        int hotSpotY = hotSpotSecondYPoint - size / 2;
        theGraphics.fillOval(hotSpotX, hotSpotY, size, size);

        theGraphics.drawArc(hotSpotX - 6, hotSpotY - 6, size + 12, size + 12, 0, 120);
        theGraphics.drawArc(hotSpotX - 6, hotSpotY - 6, size + 12, size + 12, 180, 120);
        // The arrow tips sit on the ring's left and right edges, x = 61 and x = 40 for a centre at
        // (50,50). Each tip lies 2 px off the ring's vertical centre, and each arrow points away
        // from its second point.
        drawArrowMarker(new Point(hotSpotX - 6 + size + 12, hotSpotY - 6 + (size + 12) / 2 + 2),
                        new Point(hotSpotX - 6 + size + 12, hotSpotY - 6), 7, 60f, theGraphics);
        drawArrowMarker(new Point(hotSpotX - 6 + 1, hotSpotY - 6 + (size + 12) / 2 - 2),
                        new Point(hotSpotX - 6 + 1, hotSpotY - 6 + size + 12 - 2), 7, 60f, theGraphics);
    }

    /**
     * Render arrow handle at drawArc boundary
     * @param theCurrentPoint
     * @param thePoint
     * @param theWidth
     * @param theAngle
     * @param theGraphics
     */
    public void drawArrowMarker(Point theCurrentPoint, Point thePoint, float theWidth,float theAngle, Graphics theGraphics) {
        Point aBasePoint = new Point();
        Point[] aArrowPoints = new Point[3];
        float[] aVecLine = { 0f, 0f };
        float[] aVecLeft = { 0f, 0f };
        aArrowPoints[0] = new Point(theCurrentPoint.x, theCurrentPoint.y);
        // The vector runs from thePoint to the tip. The two points must differ, because a zero
        // length makes both multipliers infinite.
        aVecLine[0] = (float) aArrowPoints[0].x - (float) thePoint.x;
        aVecLine[1] = (float) aArrowPoints[0].y - (float) thePoint.y;
        aVecLeft[0] = -aVecLine[1];
        aVecLeft[1] = aVecLine[0];
        float aLength = (float) Math.sqrt(aVecLine[0] * aVecLine[0] + aVecLine[1] * aVecLine[1]);

        // Since aVecLeft has the same length as aVecLine, each base corner lies theWidth / 2 from
        // the base point. A width of 7 gives a base about 7 px across.
        float aTanh = theWidth / (2 * aLength); // Multiplier to get the end points for the base of the arrow
        // This puts the base point theWidth / tanh(theAngle) from the tip, towards thePoint. With
        // theAngle 60, tanh is 1.0 in double precision, so the arrow is about theWidth (7 px)
        // long.
        float aTan = (float) (theWidth / (2.0 * (Math.tanh(theAngle) / 2.0) * aLength)); // Multipler to get the top point of arrow

        // *** Base Point
        aBasePoint.x = (int) ((float) aArrowPoints[0].x + -aTan * aVecLine[0]);
        aBasePoint.y = (int) ((float) aArrowPoints[0].y + -aTan * aVecLine[1]);

        // *** left point 1
        aArrowPoints[1] = new Point();
        aArrowPoints[1].x = (int) ((float) aBasePoint.x + aTanh * aVecLeft[0]);
        aArrowPoints[1].y = (int) ((float) aBasePoint.y + aTanh * aVecLeft[1]);

        // *** right point 2
        aArrowPoints[2] = new Point();
        aArrowPoints[2].x = (int) ((float) aBasePoint.x + -aTanh * aVecLeft[0]);
        aArrowPoints[2].y = (int) ((float) aBasePoint.y + -aTanh * aVecLeft[1]);
        Polygon aPolygon = new Polygon();
        aPolygon.addPoint(aArrowPoints[1].x, aArrowPoints[1].y);
        aPolygon.addPoint(aArrowPoints[0].x, aArrowPoints[0].y);
        aPolygon.addPoint(aArrowPoints[2].x, aArrowPoints[2].y);
        aPolygon.addPoint(aArrowPoints[1].x, aArrowPoints[1].y);
        theGraphics.fillPolygon(aPolygon);
    }
}
