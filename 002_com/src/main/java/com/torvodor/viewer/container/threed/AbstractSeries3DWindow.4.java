package com.torvodor.viewer.container.threed;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.Study;
import com.torvodor.study.query.patient.MasterIDFetchUICallback;
import com.torvodor.study.query.patient.MasterIDManager;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.command.threed.MPRMovieRecorderDialog;
import com.torvodor.viewer.command.threed.SlabControl;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.dnd.TorvodorDropTarget;
import com.torvodor.viewer.images.LoadImages;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.render3d.RenderContext;
import com.torvodor.viewer.render3d.RenderControl;
import com.torvodor.viewer.render3d.ThreeDServer;
import com.torvodor.viewer.render3d.annotations.BTOSlicePositionIndicator;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.ui.common.MathUtils;
import com.torvodor.viewer.ui.WindowModel;
import com.torvodor.viewer.util.BTOUtilities;
import com.torvodor.viewer.util.StudyUtils;
import com.fovia.hdrc.hdrcDrawEvent;
import com.fovia.hdrc.hdrcDrawListener;
import com.fovia.hdrc.hdrcRenderControl;
import com.fovia.hdrc.utils.hdrc3DHelpers;
import com.fovia.hdrcsrv.MATRIX44D;
import com.fovia.hdrcsrv.RENDER_PARAMS;
import com.fovia.hdrcsrv.VECTOR3D;
import com.fovia.hdrcsrv.VOLUME_DATA_PARAMS;
import com.zennerel.util.PatientIDPair;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;

import org.apache.log4j.Logger;

import sun.swing.SwingUtilities2;

public abstract class AbstractSeries3DWindow extends AbstractSeriesWindow
        implements hdrcDrawListener, TorvodorDropTarget.DropActionHandler,
        RenderContext.RenderContextListener, ThreeDServer.ThreeDServerStateChangeListener {

    protected static Logger itsLogger = Logger.getLogger(AbstractSeries3DWindow.class);

    public static final Color DICOMOVERLAYCOLOR = Color.WHITE;

    private static final Font itsRenderFusionDropTargetFont = new Font("Dialog", Font.BOLD, 14);

    private MasterIDFetchUICallback itsMasterIDCallback;

    private static final Image SAGITTAL_LINKED_IMAGE =
            LoadImages.getImage("imageoverlay/OrangeLinkedOverlayT.svg", 20).getImage();
    private static final Image AXIAL_LINKED_IMAGE =
            LoadImages.getImage("imageoverlay/BlueLinkedOverlayT.svg", 20).getImage();
    private static final Image CORONAL_LINKED_IMAGE =
            LoadImages.getImage("imageoverlay/GreenLinkedOverlayT.svg", 20).getImage();
    private static final Image ANNOTATION_INDICATOR_IMAGE =
            LoadImages.getImage("imageoverlay/AnnotationsOverlayT.svgt", 20).getImage();

    private RenderContext itsRenderContext;
    private RenderControl itsRenderControl;
    private BTOSlicePositionIndicator itsSlicePositionIndicator = null;
    private boolean itsIsAnnotationVisible = true;

    private MPRMovieRecorderDialog.Mode itsMPRMovieRecording = MPRMovieRecorderDialog.Mode.NO_MODE;

    private Point itsAutoScrollPoint;
    private Image itsAutoScrollImage;
    private boolean itsIsSkimMode = false;

    private String itsStudyInstanceUID;

    private int itsIndicatorOffset = 40;

    private boolean isReferenceLinesVisible = true;


    /**
     * Any pending callback is cancelled before the field is replaced, and the new one repaints
     * when its result arrives. Synchronized so two callers cannot interleave the check, cancel and
     * replace on the shared field.
     */
    private synchronized PatientIDPair getMasterID(Study study) {
        if (itsMasterIDCallback != null) {
            itsMasterIDCallback.cancel();
        }

        itsMasterIDCallback = new MasterIDFetchUICallback(pair -> repaint());
        return MasterIDManager.getMasterID(study, itsMasterIDCallback);
    }

    /**
     * Determines whether the left and right overlays of a BTO image set have to be swapped.
     *
     * @return true if left corner overlay should be shown at the right side of the screen
     */
    protected boolean shouldSwapLeftRightOverlays(ReadOnlyImageSet theImageSet) {

        if (!shouldCustomizeOverlaysForBTO(theImageSet))
            return false;

        try {
            // The swap depends only on the row direction of the cached transform: a negative y
            // component swaps. Any failure reading the parameters falls back to no swap.
            RENDER_PARAMS aRenderParams = getRenderControl().asHdrcRenderControl().getRenderParamsCached();
            VECTOR3D aRowDir = aRenderParams.Transform.getXVector();
            return (aRowDir.y < 0);
        } catch (Exception ex) {
            itsLogger.warn("shouldSwapLeftRightOverlays: Could not determine image orientation.");
            return false;
        }
    }

    /**
     * Returns the laterality of the first image of the image set if it is set,
     * or null otherwise
     */
    private String getImageLaterality(ReadOnlyImageSet theImageSet) {
        com.torvodor.study.model.Image anImage = theImageSet.getFirstImage();
        if (anImage == null) {
            itsLogger.warn("No image in the image set");
            return null;
        }

        // Only the first laterality value, index 0, is considered. Null and empty both give null.
        String aLaterality = anImage.getLaterality(0);
        if (StringUtils.isNullOrEmpty(aLaterality)) {
            itsLogger.warn("No laterality value in the image in the image set.");
            return null;
        }

        return aLaterality;
    }

    /**
     * Calculates the dicom overlay position for the current image orientation based on laterality
     *
     */
    private DicomOverlayPosition getCurrentDicomOverlayPosition(ReadOnlyImageSet theImageSet) {
        if (!shouldCustomizeOverlaysForBTO(theImageSet)) {
            return DicomOverlayPosition.UNKNOWN;
        }
        try {
            RenderControl.Orientation3D baseOrientation = getBaseOrientation();
            // Aligned, inferior and superior views take the position from the bias label of the
            // row direction. All other orientations fall back to the image laterality.
            if (RenderControl.Orientation3D.ALIGNED.equals(baseOrientation)
                    || RenderControl.Orientation3D.INFERIOR.equals(baseOrientation)
                    || RenderControl.Orientation3D.SUPERIOR.equals(baseOrientation)) {

                String leftCenter = getPrimaryBiasLabel(itsRenderControl.getHdrcRenderParamsCached().getTransform().getXVector());

                // Labels not listed map to UNKNOWN. A null label makes the String switch throw,
                // which the catch below also turns into UNKNOWN.
                switch (leftCenter) {
                    case "P":
                    case "P/R":
                    case "P/L":
                        return DicomOverlayPosition.RIGHT;

                    case "A":
                    case "A/L":
                        return DicomOverlayPosition.LEFT;

                    case "R/P":
                    case "R":
                    case "R/A":
                    case "A/R":
                        return DicomOverlayPosition.LOWER;

                    case "L/A":
                    case "L":
                    case "L/P":
                        return DicomOverlayPosition.UPPER;

                    default:
                        itsLogger.info(" DicomOverlay location is unknown for Axial view Left-Center label:  "
                                + leftCenter);
                        return DicomOverlayPosition.UNKNOWN;
                }
            }

           // Any laterality containing "L" puts the overlay on the right. Null or any other value
           // puts it on the left.
           String laterality = getImageLaterality(theImageSet);

            if (laterality != null && laterality.contains("L")) {
                return DicomOverlayPosition.RIGHT;
            } else {
                return DicomOverlayPosition.LEFT;
            }

        } catch (Exception ex) {
            itsLogger.warn("getCurrentDicomOverlayPosition: Could not determine image orientation.");
            return DicomOverlayPosition.UNKNOWN;
        }
    }

    private enum DicomOverlayPosition {
        LEFT, RIGHT, UPPER, LOWER, UNKNOWN
    }

    protected boolean shouldCustomizeOverlaysForBTO(ReadOnlyImageSet theImageSet) {
        try {
            // Render types 128 and 256 never get BTO overlays. Any exception while checking,
            // including a missing render control, counts as false.
            return !(getRenderType() == 128 || getRenderType() == 256)
                    && StudyUtils.isBTOImageSet(theImageSet) && getRenderControl() != null;
        } catch (Exception e) {
            return false;
        }
    }

    public void postDraw(hdrcDrawEvent aDrawEvent) {
        // drawIndicator moves this offset 20 px left for each icon, so it must go back to 40 on
        // every draw. Without the reset, icons would drift further left with each repaint.
        itsIndicatorOffset = 40; // reset the indicator drawing mechanism
        // When the system property is "true" (any case), render parameters are logged on every
        // draw. Fusion windows pass true as the first argument.
        String abSaveParams = System.getProperty("fovia.saveToXml", "false");
        if (abSaveParams.equalsIgnoreCase("true")) {
            if (this instanceof SeriesMprFusionWindow) {
                logFoviaXml(true, false);

            } else {
                logFoviaXml(false, false);
            }

        }


        Graphics aGraphics = aDrawEvent.getGraphics();
        // We need to do this at the start of the draw to get the title updated
        // if the render params change.
        updateWindowTitle();

        // Ask the render control if the orientation cube should be shown.
        itsRenderControl.asHdrcRenderControl().setShowOrientationCube(isOrientationCubeNeeded());
        // Overlays are painted in this order, so later items appear on top of earlier ones.
        renderDICOMOverlay(aGraphics, isDICOMOverlayVisible(), DICOMOVERLAYCOLOR,
                itsRenderContext.getImageSet());

        boolean drawOrientationLabels = true;
        // no bias labels for BTO image sets
        if (getImageSet() != null && getImageSet().isBTOImageSet())
            drawOrientationLabels = false;
        if (drawOrientationLabels) {
            renderPrimaryBiasLabel(aGraphics, false);
        }

        if (isAnnotationsVisible()) {
            renderAnnotations(aGraphics);
        }

        if (isReferenceLinesVisible()) {
            VECTOR3D aPointOfIntersection = null;
            if (getOwner() instanceof Series3DWindowManager) {
                Series3DWindowManager anOwner = (Series3DWindowManager) getOwner();
                aPointOfIntersection = anOwner.getPointOfIntersection();
            }
            renderCrossReferenceLine(aGraphics, aPointOfIntersection);
            renderMPRSlabAnnotation(aGraphics, aPointOfIntersection);
        }

        renderWarnings(aGraphics);
        if (itsMPRMovieRecording != MPRMovieRecorderDialog.Mode.NO_MODE) {
            renderMovieRecordingIndicator(aGraphics);
        }

        if (itsAutoScrollImage != null && itsAutoScrollPoint != null) {
            aGraphics.drawImage(itsAutoScrollImage, itsAutoScrollPoint.x, itsAutoScrollPoint.y, null);
        }
        if (itsIsSkimMode) {
            renderSkimIndicator(aGraphics);
        }

        if (shouldRenderSlicePositionIndicator()) {
            renderSlicePositionIndicator(aGraphics);
        }
        // The indicator appears only when annotations are hidden and at least one exists.
        if (!itsIsAnnotationVisible && getAnnotation().size() > 0) {
            renderAnnotationIndicatorIcon(aGraphics);
        }

        if (isLinkTo3D()) {
            renderLinkIcon(aGraphics);
        }

        if (isWarningIndicatorRequired()) {
            renderWarningIcon(aGraphics);
        }

        // Drawn last so its translucent band covers every other overlay.
        renderFusionDropTarget(aGraphics);
    }

    /**
     * Renders the current slab thickness. The slab thickness will be
     * expressed in mm.
     *
     * @return The y coordinate just above the rendered slab thickness text,
     * or 0 if nothing was rendered.
     */
    public int renderSlabThickness(Graphics aGraphics, Map<Integer, Font> theFonts) {
        RenderControl aRenderControl = getRenderControl();
        if (aRenderControl != null) {
            try {
                RENDER_PARAMS aRenderParamsCached = aRenderControl.getHdrcRenderParamsCached();
                if (aRenderParamsCached == null) {
                    return 0;
                }
                String aText = getSlabThicknessDisplayText();
                if (StringUtils.isNullOrEmpty(aText)) {
                    return 0;
                }
                Font aFont = aGraphics.getFont();
                Color aColor = aGraphics.getColor();
                aGraphics.setColor(Color.YELLOW);
                // Text starting with "Slab Size: " is bold and everything else is plain. theFonts
                // must hold entries keyed by Font.BOLD and Font.PLAIN.
                if (aText.startsWith("Slab Size: ")) {
                    aGraphics.setFont(theFonts.get(Font.BOLD));
                } else {
                    aGraphics.setFont(theFonts.get(Font.PLAIN));
                }

                int aXPos = 3;
                FontMetrics aFontMetrics = aGraphics.getFontMetrics(aGraphics.getFont());

                // Baseline is 120 px above the bottom when the orientation cube is shown.
                // Otherwise it is two line heights plus 20 above the bottom, e.g. 600 - 2*15 - 20
                // = 550.
                int anOffSetToRender = isOrientationCubeNeeded() ? getHeight() - 120 : getHeight() - aFontMetrics.getHeight() * 2 - 20;

                // If BTO image is displayed from another side; place slab mode text on the right side
                if (shouldSwapLeftRightOverlays(getImageSet())) {
                    int aStringWidth = aFontMetrics.stringWidth(aText);
                    // Right-aligned with a 10 px margin when the overlays are swapped.
                    aXPos = getWidth() - (aStringWidth + 10);
                }
                aGraphics.drawString(aText, aXPos, anOffSetToRender);
                // Restore the font and colour so later overlays are not affected.
                aGraphics.setFont(aFont);
                aGraphics.setColor(aColor);
                // Top of the text line: baseline - font height + 1, e.g. 550 - 15 + 1 = 536.
                return anOffSetToRender - aFontMetrics.getHeight() + 1;
            } catch (Exception anException) {
                itsLogger.warn("Error while rendering the slab thickness.", anException);
                return 0;
            }
        }
        return 0;
    }

    private void addSlabThicknessToAnnotation(List<String> annotations) {
        String slabText = getSlabThicknessDisplayText();

        if (!StringUtils.isNullOrEmpty(slabText)) {
            if (slabText.startsWith("Slab Size: ")) {
                // The BOLD_ prefix marks the same slab-size text that renderSlabThickness draws in
                // bold.
                annotations.add("BOLD_" + slabText);
            } else {
                annotations.add(slabText);
            }
        }
    }

    private String getSlabThicknessDisplayText() {
        String aText = "";
        RenderControl aRenderControl = getRenderControl();
        RENDER_PARAMS aRenderParamsCached = aRenderControl.getHdrcRenderParamsCached();

        try {
            if (aRenderParamsCached != null) {
                // Both sides are rounded to two places before comparing. A thickness that rounds
                // to the maximum therefore shows as "Full Volume", as does a positive thickness
                // with slab mode off.
                double aSlabThickness = MathUtils.roundDouble(aRenderParamsCached.getSlabThickness(), 2);
                if (getSlabMode() && aSlabThickness > 0.0d && aSlabThickness < MathUtils.roundDouble(getMaximumSlabthickness(), 2)) {
                    aText = "Slab Size: " + aSlabThickness + " mm";
                } else if (aSlabThickness == 0.0d) {
                    if (isMprWindow()) {
                        // Hide slab mode state for MPRs
                        aText = "";
                    } else {
                        aText = "Slab Off";
                    }
                } else {
                    aText = "Full Volume";
                }
            }
        } catch (Exception anException) {
            itsLogger.warn("Error while the slab thickness.", anException);
        }
        // Stays empty when cached parameters are null, when an MPR window has zero thickness, or
        // on an error.
        return aText;
    }

    /**
     * Renders the warning icon in the top right corner.
     *
     */
    private void renderWarningIcon(Graphics theGraphics) {
        WindowModel aWindowModel = getStudyManager().getWindowModel(itsStudyInstanceUID);
        if (aWindowModel == null) {
            itsLogger.warn("renderWarningIcon: invalid window model");
            return;
        }
        Image aWarningOverlay = createWarningOverlay(aWindowModel.getWarningIcon());

        // The icon sits 10 px from the top and right edges. It moves 23 px lower when an MPR
        // window also shows the link icon.
        int YOffset = 10;
        if (isLinkTo3D() && (isMprWindow())) {
            YOffset += 23;    // allow space for the link icon
        }

        theGraphics.drawImage(aWarningOverlay, getWidth() - aWarningOverlay.getWidth(null) - 10,
                YOffset, null);
    }

    /**
     * Renders the DropTarget for the fusion
     *
     * @param theGraphics Graphics object
     */
    private void renderFusionDropTarget(Graphics theGraphics) {
        if (!getShowFusionTarget())
            return;
        Rectangle2D rect2d = getVisibleRect();

        double height = rect2d.getHeight();
        double width = rect2d.getWidth();
        double xCoord = rect2d.getX();
        double yCoord = rect2d.getY();
        // Let's figure out the height

        double onethirdheight = (height / 3.);
        double halfOfThird = onethirdheight / 2.;

        Rectangle2D targetRect = new Rectangle2D.Double();

        // Want the target rect to consume the bottom third
        // so the x, y coord need to set

        double yCoordTargetRect = 2. * onethirdheight;

        targetRect.setRect(xCoord, yCoordTargetRect, width, onethirdheight);

        // 40% alpha SRC_OVER keeps the image visible under the band.
        float alpha = 0.4f;
        int type = AlphaComposite.SRC_OVER;
        AlphaComposite composite = AlphaComposite.getInstance(type, alpha);
        ((Graphics2D) theGraphics).setComposite(composite);

        if (getCanFuseSeries()) {
            theGraphics.setColor(Color.BLUE);
        } else {
            theGraphics.setColor(Color.RED);
        }
        theGraphics.fillRect((int) xCoord, (int) (yCoord + yCoordTargetRect), (int) width, (int) onethirdheight);


        String fusionMsg = getCanFuseSeries() ? "Fuse Series" : "Fusion is not possible.\nIt is not supported for these series.";

        // Draw a Fuse Series message to the rect

        theGraphics.setFont(itsRenderFusionDropTargetFont);

        // Centred on the component width, measured with the current font.
        int x = (getWidth() / 2) - (SwingUtilities2.stringWidth(this, theGraphics.getFontMetrics(), fusionMsg) / 2);
        int y = (int) (yCoord + (2 * onethirdheight) + (halfOfThird - 15.));
        
        theGraphics.setColor(Color.YELLOW);
        theGraphics.drawString(fusionMsg, x, y);
        theGraphics.drawString("Display Series", x, (int)(y - onethirdheight));
    }

    /**
     * Create a new overlay image with warning icon overlaid on top of it.
     */
    private Image createWarningOverlay(ImageIcon theImageIcon) {
        // Remember to scale up drawing offsets if the image size or the pen
        // line changes
        int imageWidth = 50;
        int imageHeight = 50;
        // ARGB, so pixels outside the triangles stay transparent.
        BufferedImage bufferedImage = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB);

        Graphics g = bufferedImage.getGraphics();

        // draw the triangle
        int nW = (int) imageWidth;
        int nH = (int) imageHeight;
        int nX = nW / 2;
        int nY = 0;

        int[] ap_x = new int[3];
        int[] ap_y = new int[3];
        String aColorTheme = PreferenceManager.getInstance().getPreference("windowColorTheme", "MultiColor");

        // Gray colour themes and grayscale monitors get a dark gray triangle; everything else gets
        // red.
        if (aColorTheme.equals("GrayPattern") || aColorTheme.equals("TwoToneGray") || aColorTheme.equals("MultiGray") || ViewerApplication.systemHasGrayscaleMonitor()) // grayscale monitor
        {
            g.setColor(new Color(96, 96, 96));
        } else {
            g.setColor(new Color(200, 20, 20));
        }

        ap_x[0] = 0;
        ap_y[0] = nH;			// bottom left
        ap_x[1] = nW;
        ap_y[1] = nH;			// bottom right
        ap_x[2] = (int) (nW / 2);
        ap_y[2] = 0;			// top
        g.fillPolygon(ap_x, ap_y, 3);


        // The inner triangle has its apex at (25, 15) and its base at y = 43 from x = 11 to 39, so
        // it lies inside the outer triangle.
        nX = 25;
        nY = 15;
        nW = 14;
        nH = 28;

        // Paint the inside of the filled polygon of the exclamation mark a silver gray.

        g.setColor(new Color(236, 233, 216));

        ap_x[0] = (int) (nX - nW);
        ap_y[0] = (int) (nY + nH);			// bottom left
        ap_x[1] = (int) (nX + nW);
        ap_y[1] = (int) (nY + nH);			// bottom right
        ap_x[2] = (int) (nX);
        ap_y[2] = (int) (nY);				// top
        g.fillPolygon(ap_x, ap_y, 3);

        // draw the warning icon, if any
        ImageIcon warningImageIcon = theImageIcon;
        if (warningImageIcon != null) {
            Image anImage = warningImageIcon.getImage();
            // The icon is centred on x = 25, starts at y = 25 and is drawn at its own size. A null
            // icon leaves only the triangles.
            g.drawImage(anImage, 25 - warningImageIcon.getIconWidth() / 2, 25, anImage.getWidth(null), anImage.getHeight(null), null);
        }

        return bufferedImage;

    }

    protected void drawIndicator(Graphics theGraphics, Image theImage) {
        // Icons are stacked right to left at y = 10. The first lands at width - 40, the next at
        // width - 60, and so on.
        theGraphics.drawImage(theImage, getWidth() - itsIndicatorOffset, 10, null);
        itsIndicatorOffset += 20;
    }

    private void renderAnnotationIndicatorIcon(Graphics theGraphics) {
        drawIndicator(theGraphics, ANNOTATION_INDICATOR_IMAGE);
    }

    /**
     * Draw the linked icon on the image.
     *
     * @param aGraphics Graphics object
     */
    private void renderLinkIcon(Graphics aGraphics) {
        if (getOwner() instanceof Series3DWindowManager) {
            SlabControl aSlabControl = ((Series3DWindowManager) getOwner()).getSlabControl();
            if (aSlabControl != null) {
                AbstractSeries3DWindow anActiveSlabControl = aSlabControl.getActiveSlabControl();
                if (anActiveSlabControl != null) {
                    RenderControl.Orientation3D aBaseOrientation = anActiveSlabControl.getBaseOrientation();
                    // The icon follows the base orientation of the active slab-control window, not
                    // this one. Orientations are compared by reference, and any other orientation
                    // draws nothing.
                    if (aBaseOrientation == RenderControl.CORONAL_ORIENTATION) {
                        drawIndicator(aGraphics, CORONAL_LINKED_IMAGE);
                    } else if (aBaseOrientation == RenderControl.SAGITTAL_ORIENTATION) {
                        drawIndicator(aGraphics, SAGITTAL_LINKED_IMAGE);
                    } else if (aBaseOrientation == RenderControl.AXIAL_ORIENTATION) {
                        drawIndicator(aGraphics, AXIAL_LINKED_IMAGE);
                    }
                }
            }
        }
    }

    private void renderSkimIndicator(Graphics theGraphics) {
        // Checked again here, so a direct call outside postDraw still draws nothing when skim mode
        // is off.
        if (itsIsSkimMode) {
            theGraphics.setColor(Color.YELLOW);
            theGraphics.drawString("VOLUME IS BEING SKIPPED", 10, 50);
        }
    }

    private void renderSlicePositionIndicator(Graphics theGraphics) {
        if (itsSlicePositionIndicator == null) {
            return;
        }
        hdrcRenderControl aRenderControl = getRenderControl().asHdrcRenderControl();
        RENDER_PARAMS aRenderParams = aRenderControl.getRenderParamsCached();
        VOLUME_DATA_PARAMS aVolumeParams = getRenderControl().getHdrcVolumeDataParamsCached();
        MATRIX44D aTransform = aRenderParams.Transform;
        VECTOR3D aViewDir = aTransform.getZVector();
        double aStackDepth = itsSlicePositionIndicator.getStackDepthForSliceIndicator(aVolumeParams, this);
        double aSlabThickness = aRenderParams.getSlabThickness();
        // A slab thickness within 0.01 of 4000 is treated as full-volume mode.
        boolean anIsFullVolumeMode = Math.abs(aSlabThickness - 4000.0d) < 0.01d;
        // Slab thickness as a fraction of the stack depth, e.g. 10 / 200 = 0.05.
        double aFractionalSliceThickness = aSlabThickness / aStackDepth;
        itsSlicePositionIndicator.setSliceThickness(aFractionalSliceThickness, anIsFullVolumeMode);
        VECTOR3D[] aVolumeBoxPoints = hdrc3DHelpers.getVolumeBoxPoints(aVolumeParams);
        // Adding half the slab fraction makes the indicator mark the slab centre. For example, 40%
        // into the volume with a 0.05 slab gives 0.40 + 0.025 = 0.425.
        double aSlicePosition = hdrc3DHelpers.getPercentageIntoVolume(aTransform, aVolumeBoxPoints) / 100.0d + aFractionalSliceThickness / 2.0d;
        // Flipping to 1 - position keeps navigation in the stated direction whatever the sign of
        // the view direction.
        if (itsSlicePositionIndicator.getViewType() == BTOUtilities.IndicatorViewType.CC) {
            // Navigation direction should be bottom to top.
            if (aViewDir.x > 0.0d) {
                aSlicePosition = 1.0d - aSlicePosition;
            }
        } else if (itsSlicePositionIndicator.getViewType() == BTOUtilities.IndicatorViewType.ML) {
            if (!itsSlicePositionIndicator.isCoronal()) {
                // Navigation direction should be bottom to top.
                if (aViewDir.z > 0.0d) {
                    aSlicePosition = 1.0d - aSlicePosition;
                }
            } else {
                // Navigation direction should be anterior to posterior.
                if (aViewDir.y > 0.0d) {
                    aSlicePosition = 1.0d - aSlicePosition;
                }
            }
        }
        // Positions outside (0, 1] leave the indicator's previous position unchanged.
        if ((aSlicePosition > 0.0d) && (aSlicePosition <= 1.0d)) {
            itsSlicePositionIndicator.setSlicePosition(aSlicePosition);
        }
        itsSlicePositionIndicator.setLocation(getSlicePositionIndicatorLocation(), true);
        // Sized from the render control, not from this window.
        Dimension aControlDimensions = new Dimension(aRenderControl.getWidth(), aRenderControl.getHeight());
        itsSlicePositionIndicator.render(theGraphics, aControlDimensions);
    }

    private boolean shouldRenderSlicePositionIndicator() {
        // Drawn only when visible, not temporarily hidden, and BTO overlays apply.
        if (!isSlicePositionIndicatorVisible() || !shouldCustomizeOverlaysForBTO(getImageSet()) || isSlicePositionIndicatorTemporarilyHidden()) {
            return false;
        }
        return true;
    }

    public abstract boolean isLinkTo3D();

    protected void renderLinkIcon(Graphics theGraphics, Image theLinkedImage) {
        drawIndicator(theGraphics, theLinkedImage);
    }

}
