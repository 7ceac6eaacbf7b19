package com.torvodor.viewer.container.threed;

import com.torvodor.renderer.presentation.ColourMap;
import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.dnd.TorvodorDropTarget;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.render3d.RegionAnalysisAreaModel;
import com.torvodor.viewer.render3d.RegionAnalysisVolumeModel;
import com.torvodor.viewer.render3d.RenderContext;
import com.torvodor.viewer.render3d.RenderControl;
import com.torvodor.viewer.render3d.RenderControlFusion;
import com.torvodor.viewer.render3d.ThreeDServer;
import com.torvodor.viewer.render3d.annotations.AngleAnnotation;
import com.torvodor.viewer.render3d.annotations.ArrowAnnotation;
import com.torvodor.viewer.render3d.annotations.CobbAngleAnnotation;
import com.torvodor.viewer.render3d.annotations.MeasurementAnnotation;
import com.torvodor.viewer.render3d.annotations.ProbeAnnotation;
import com.torvodor.viewer.render3d.annotations.ROIAnnotation;
import com.torvodor.viewer.render3d.annotations.RegionAnalysisAreaAnnotation;
import com.torvodor.viewer.render3d.annotations.RegionAnalysisVolumeAnnotation;
import com.torvodor.viewer.render3d.annotations.TextAnnotation;
import com.torvodor.viewer.render3d.annotations.ThreeDAnnotation;
import com.fovia.hdrc.hdrcDrawListener;
import com.fovia.hdrc.utils.hdrc3DHelpers;
import com.fovia.hdrcsrv.PLANEEQF;
import com.fovia.hdrcsrv.RENDER_PARAMS;
import com.fovia.hdrcsrv.VECTOR3D;
import com.fovia.hdrcsrv.VOLUME_DATA_PARAMS;
import java.awt.Point;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class AbstractSeries3DWindow extends AbstractSeriesWindow implements
        hdrcDrawListener, TorvodorDropTarget.DropActionHandler, RenderContext.RenderContextListener, ThreeDServer.ThreeDServerStateChangeListener {

    protected static Logger itsLogger = Logger.getLogger(AbstractSeries3DWindow.class);

    private RenderControl itsRenderControl;

    private ArrayList<ThreeDAnnotation> itsAnnotations = new ArrayList<>();

    private static int iCount = 1;

    private float itsPreviousSlabThickness = -1.0F;

    private boolean itsIsDisposing = false;

    /**
     * Switches the window to a thin MIP slab and applies the render ranges of the given colour map.
     */
    private static boolean setColourMapForWindow(AbstractSeries3DWindow theMprWindow, ColourMap theColourMap,
                                                 int theImageIdx) {
        boolean bSuccess = true;
        try {
            // Fusion windows keep separate params for each image index, 0 for base and 1 for
            // overlay. Other windows use their single cached params, and theImageIdx only keys the
            // colour map name.
            RENDER_PARAMS aRenderParams = (theMprWindow instanceof SeriesMprFusionWindow) ?
                    ((RenderControlFusion) theMprWindow.getRenderControl())
                            .getRenderParamsSpecific(theImageIdx, true)
                    : theMprWindow.getRenderControl().getHdrcRenderParamsCached();

            // The render range min and max are read here, in that order, before the render type,
            // mask and slab are overwritten. createRenderRanges therefore gets the range that was
            // in effect when the call started.
            long[] aWindowWidthAndCenter = {aRenderParams.getRenderRangeMin(),
                    aRenderParams.getRenderRangeMax()};

            aRenderParams.setRenderType(128);
            aRenderParams.setMask(1);
            VOLUME_DATA_PARAMS aVolumeParams = theMprWindow instanceof SeriesMprFusionWindow ?
                    ((RenderControlFusion) theMprWindow.getRenderControl()).getVolumeDataParamsSpecific(theImageIdx, true)
                    : theMprWindow.getRenderControl().getHdrcVolumeDataParamsCached();
            // Slab thickness is the largest voxel spacing on any axis plus 0.1, so it always
            // exceeds the coarsest spacing. For example, a spacing of 0.7, 0.7 and 2.5 gives a
            // thickness of 2.6.
            double aNewSlabThickness = Math.max(Math.max(aVolumeParams.Spacing.x, aVolumeParams.Spacing.y),
                    aVolumeParams.Spacing.z) + 0.1;

            String aCurrentColourMapName = theMprWindow.getColourMapName(theImageIdx);
            // The old slab thickness is saved only while no colour map is applied yet (a name that
            // is null, empty or "None", case ignored). So applying a second map keeps the
            // thickness from before the first map rather than the thin slab set below.
            if (StringUtils.isNullOrEmpty(aCurrentColourMapName)
                    || aCurrentColourMapName.equalsIgnoreCase("None")) {
                theMprWindow.itsPreviousSlabThickness = aRenderParams.getSlabThickness();
            }

            aRenderParams.setSlabThickness((float) aNewSlabThickness);
            // setMask(1) above has already replaced every earlier mask bit. This adds one more
            // flag to that value, so the mask ends up as 1 | 0x4000 whatever it was before.
            aRenderParams.Mask |= 0x4000;
            theColourMap.createRenderRanges(aRenderParams, aWindowWidthAndCenter);

            if (theMprWindow instanceof SeriesMprFusionWindow) {
                ((RenderControlFusion) theMprWindow.getRenderControl())
                        .setRenderParamsSpecific(theImageIdx, aRenderParams, false);
            } else {
                theMprWindow.getRenderControl().setHdrcRenderParams(aRenderParams);
            }
        } catch (Exception anException) {
            if (!theMprWindow.itsIsDisposing) {
                // add this check to only log this when the application isn't
                // closing (and the mpr window is getting disposed)
                itsLogger.error("Error while setting HdrcRenderParams", anException);
            }
            bSuccess = false;
        }

        // The colour map name is recorded only when reading and writing the params threw nothing.
        // A failed call leaves the old name in place, and the next call still sees the window's
        // earlier state.
        if (bSuccess) {
            theMprWindow.setColourMapName(theImageIdx, theColourMap.getName());
        }
        return bSuccess;
    }

    /**
     * Applies the colour map to the other in-place MPR windows that show the same series as the
     * selected window. Windows are matched by series instance UID, ignoring case. A fusion
     * selection updates only fusion windows, and any other selection updates only non-fusion
     * windows.
     */
    private void syncInPlaceMPRViewports(AbstractSeries3DWindow theSelectedMprWindow, ColourMap theColourMapToSet,
                                         int theImageIdx) {

        String aSeriesUidToMatch = (theSelectedMprWindow.getImageSet().getFirstImage() != null
                && theSelectedMprWindow.getImageSet().getFirstImage().getOwner() != null) ?
                theSelectedMprWindow.getImageSet().getFirstImage().getOwner().getSeriesInstanceUID() : null;

        if (theSelectedMprWindow instanceof SeriesMprFusionWindow) {
            // For fusion windows the UID is taken from the overlay when theImageIdx is 1,
            // otherwise from the base. This replaces the UID read above from the window's own
            // image set.
            aSeriesUidToMatch = (theImageIdx == 1) ? ((SeriesMprFusionWindow) theSelectedMprWindow).getImageSetOverlay().getFirstImage() != null
                    && ((SeriesMprFusionWindow) theSelectedMprWindow).getImageSetOverlay().getFirstImage().getOwner() != null ?
                    ((SeriesMprFusionWindow) theSelectedMprWindow).getImageSetOverlay().getFirstImage().getOwner().getSeriesInstanceUID() : null
                    : ((SeriesMprFusionWindow) theSelectedMprWindow).getImageSetBase().getFirstImage() != null
                    && ((SeriesMprFusionWindow) theSelectedMprWindow).getImageSetBase().getFirstImage().getOwner() != null
                    ? ((SeriesMprFusionWindow) theSelectedMprWindow).getImageSetBase().getFirstImage().getOwner().getSeriesInstanceUID() : null;
        }

        InPlace3dWindowManager aWindowManager = theSelectedMprWindow.getOwner().getOwner().getOwner().getInPlace3dWindowManager();
        List<SeriesMPRWindow> aSeriesMPRWindows = aWindowManager.getSeriesMPRWindows();

        // The selected window is removed from the returned list, so the loop below visits only the
        // other windows.
        if (aSeriesMPRWindows.contains(theSelectedMprWindow)) {
            itsLogger.info("Removing selectedMprWindow from series MPRWindows.");
            aSeriesMPRWindows.remove(theSelectedMprWindow);
        }

        for (AbstractSeries3DWindow aWindow : aSeriesMPRWindows) {

            if (theSelectedMprWindow instanceof SeriesMprFusionWindow) {
                if (aWindow instanceof SeriesMprFusionWindow) {
                    SeriesMprFusionWindow aFusionWindow = (SeriesMprFusionWindow) aWindow;
                    ReadOnlyImageSet aBaseImageSet = aFusionWindow.getImageSetBase();

                    // Base and overlay are checked independently. A fusion window showing the
                    // series in both slots gets the map at index 0 and at index 1.
                    if (aBaseImageSet != null && aBaseImageSet.getFirstImage() != null
                            && aSeriesUidToMatch.equalsIgnoreCase(
                            aBaseImageSet.getFirstImage().getOwner().getSeriesInstanceUID())) {
                        setColourMapForWindow(aWindow, theColourMapToSet, 0);
                    }

                    // This check runs even when the base already matched, which is what lets both
                    // slots be updated.
                    ReadOnlyImageSet anOverlayImageSet = aFusionWindow.getImageSetOverlay();

                    if (anOverlayImageSet != null && anOverlayImageSet.getFirstImage() != null
                            && aSeriesUidToMatch.equalsIgnoreCase(
                            anOverlayImageSet.getFirstImage().getOwner().getSeriesInstanceUID())) {
                        setColourMapForWindow(aWindow, theColourMapToSet, 1);
                    }

                }
            } else {
                if (!(aWindow instanceof SeriesMprFusionWindow)) {
                    if (aSeriesUidToMatch.equalsIgnoreCase((aWindow.getImageSet().getFirstImage() != null
                            && aWindow.getImageSet().getFirstImage().getOwner() != null) ?
                            aWindow.getImageSet().getFirstImage().getOwner().getSeriesInstanceUID() : null)) {
                        setColourMapForWindow(aWindow, theColourMapToSet, 0);
                    }
                }
            }
        }
    }

    /**
     * Writes the current render params as XML into a "fovia" folder under the user's local log
     * directory. Nothing is written if that directory cannot be located or the folder cannot be
     * created.
     */
    private void logFoviaXml(boolean theSaveOverlay,  boolean theBeforeSetParams) {
        File aLogDirectory = null;
        File aFoviaDirectory = null;
        try {
            aLogDirectory = TorvodorApplicationDirectoryLocator.getUserSpecificLocalLogPathFile();
            aFoviaDirectory = new File(aLogDirectory, "fovia");

            if (!aFoviaDirectory.exists()) {
                if(!aFoviaDirectory.mkdirs()) {
                    itsLogger.info("Unable to create fovia directory");
                    return;
                }
            }

        } catch (FileNotFoundException e) {
            // at this point can't access any log directories.
            itsLogger.warn("Unable to locate user specific log file path. " + e.getMessage());
            return;
        }

        try {
            RENDER_PARAMS rpBase = null;
            if (this instanceof SeriesMprFusionWindow) {
                rpBase = ((RenderControlFusion) getRenderControl()).getRenderParamsSpecific(0, true);
            } else {
                rpBase = getRenderControl().getHdrcRenderParams();
            }
            String aXmlFileBase = aFoviaDirectory.getPath();
            // The file name is "rp-base-", then the base orientation, then a counter. iCount is
            // static, so it is shared by all windows and bumped once per file, which keeps names
            // distinct within a run. For example, if iCount is 3, the base file gets 3, the
            // overlay file gets 4 and the next call starts at 5.
            aXmlFileBase += ("\\rp-base-" + getRenderControl().getBaseOrientation() + iCount++ + ".xml");
            rpBase.saveToXML(aXmlFileBase);
        } catch (IOException e1) {
            itsLogger.warn("Unable to get RENDER_PARAMS for base series: " + e1.getMessage());
        }

        // theSaveOverlay must only be true when the render control is a RenderControlFusion.
        // Otherwise the cast throws ClassCastException, which the IOException catch does not
        // handle.
        if (theSaveOverlay) {
            try {
                RENDER_PARAMS rpOverlay = null;
                rpOverlay = ((RenderControlFusion) getRenderControl()).getRenderParamsSpecific(1, true);
                String aXmlFileOverlay = aFoviaDirectory.getPath();
                aXmlFileOverlay += ("\\rp-overlay-" + iCount++ + ".xml");
                rpOverlay.saveToXML(aXmlFileOverlay);
            } catch (IOException e1) {
                itsLogger.warn("Unable to get RENDER_PARAMS for overlay series: " + e1.getMessage());
            }
        }
    }

    /**
     * Adds a measurement annotation to the list of displayed annotations.
     *
     * @param theStartPoint Start point of the line.
     * @param theEndPoint   End point of the line.
     **/
    public MeasurementAnnotation addLineAnnotation(Point theStartPoint, Point theEndPoint) {
        // Adding annotations
        MeasurementAnnotation aMeasurementAnnotation = null;
        // Both screen points are mapped to volume coordinates. If either mapping or the cached
        // render params is null, nothing is added and null is returned. The annotation keeps the
        // plane of the current view transform, so it stays bound to the slice it was drawn on.
        try {
            VECTOR3D aStartAnnotationVector = get3DPoint(theStartPoint);
            VECTOR3D anEndAnnotationVector = get3DPoint(theEndPoint);
            RENDER_PARAMS anOtherrp = itsRenderControl.getHdrcRenderParamsCached();
            if (aStartAnnotationVector != null && anEndAnnotationVector != null && anOtherrp != null) {
                PLANEEQF aPlaneEquation = hdrc3DHelpers.getPlaneEquation(anOtherrp.Transform);
                aMeasurementAnnotation = new MeasurementAnnotation(aStartAnnotationVector,
                        anEndAnnotationVector, theStartPoint, theEndPoint, aPlaneEquation);
                itsAnnotations.add(aMeasurementAnnotation);
            }
        } catch (Exception anException) {
            itsLogger.warn("Error while adding the measurement annotations.", anException);
        }
        // The window repaints whether or not an annotation was added.
        repaint();

        return aMeasurementAnnotation;
    }

    /**
     * Adds an Angle measurement annotation to the list of displayed annotations.
     *
     * @param theVertex     Vertex point of the angle
     * @param theStartPoint First point of the annotation.
     * @param theEndPoint   Second point of the annotation.
     **/
    public AngleAnnotation addAngleAnnotation(Point theVertex, Point theStartPoint, Point theEndPoint) {
        AngleAnnotation anAngleAnnotation = null;
        try {
            VECTOR3D aStartAnnotationVector = get3DPoint(theStartPoint);
            VECTOR3D anEndAnnotationVector = get3DPoint(theEndPoint);
            VECTOR3D aVertexPoint = get3DPoint(theVertex);
            RENDER_PARAMS anOtherrp = itsRenderControl.getHdrcRenderParamsCached();
            if (aStartAnnotationVector != null && anEndAnnotationVector != null
                    && aVertexPoint != null && anOtherrp != null) {
                PLANEEQF aPlanEquation = hdrc3DHelpers.getPlaneEquation(anOtherrp.Transform);
                anAngleAnnotation = new AngleAnnotation(aVertexPoint, aStartAnnotationVector,
                        anEndAnnotationVector, theVertex, theStartPoint, theEndPoint, aPlanEquation);
                itsAnnotations.add(anAngleAnnotation);
            }
        } catch (Exception anException) {
            itsLogger.warn("Error while adding the angle annotations.", anException);
        }
        repaint();
        return anAngleAnnotation;
    }

    /**
     * Adds a Cobb Angle annotation to the list of displayed annotations.
     *
     * @param theFirstLineStartPoint  Point where first line annotation begins.
     * @param theFirstLineEndPoint    Point where first line annotation ends.
     * @param theSecondLineStartPoint Point where second line annotation begins.
     * @param theSecondLineEndPoint   Point where second line annotation ends.
     */
    public CobbAngleAnnotation addCobbAngleAnnotation(Point theFirstLineStartPoint, Point theFirstLineEndPoint,
                                                      Point theSecondLineStartPoint, Point theSecondLineEndPoint) {
        CobbAngleAnnotation aCobbAngleAnnotation = null;
        try {
            VECTOR3D aFirstLineStartPoint = get3DPoint(theFirstLineStartPoint);
            VECTOR3D aFirstLineEndPoint = get3DPoint(theFirstLineEndPoint);
            VECTOR3D aSecondLineStartPoint = get3DPoint(theSecondLineStartPoint);
            VECTOR3D aSecondLineEndPoint = get3DPoint(theSecondLineEndPoint);
            RENDER_PARAMS otherrp = itsRenderControl.getHdrcRenderParamsCached();
            // The screen points are checked along with their 3D mappings because the annotation
            // keeps both sets.
            if (aFirstLineStartPoint != null && aFirstLineEndPoint != null
                    && aSecondLineStartPoint != null && aSecondLineEndPoint != null
                    && theFirstLineStartPoint != null && theFirstLineEndPoint != null
                    && theSecondLineStartPoint != null && theSecondLineEndPoint != null && otherrp != null) {
                PLANEEQF planEquation = hdrc3DHelpers.getPlaneEquation(otherrp.Transform);
                aCobbAngleAnnotation = new CobbAngleAnnotation(aFirstLineStartPoint, aFirstLineEndPoint,
                        aSecondLineStartPoint, aSecondLineEndPoint, theFirstLineStartPoint,
                        theFirstLineEndPoint, theSecondLineStartPoint, theSecondLineEndPoint, planEquation);
                itsAnnotations.add(aCobbAngleAnnotation);
            }
        } catch (Exception anException) {
            itsLogger.warn("Error while adding the cobb angle annotation.", anException);
        }
        repaint();

        return aCobbAngleAnnotation;
    }

    /**
     * Adds a 3D text annotation to the list of 3D annotations.
     */
    public TextAnnotation addTextAnnotation(String theAnnotationText, Point thePoint) {
        TextAnnotation aTextAnnotation = null;
        try {
            VECTOR3D aTextAnnotationPoint = get3DPoint(thePoint);
            RENDER_PARAMS otherrp = itsRenderControl.getHdrcRenderParamsCached();
            if (aTextAnnotationPoint != null && otherrp != null) {
                PLANEEQF aPlanEquation = hdrc3DHelpers.getPlaneEquation(otherrp.Transform);
                aTextAnnotation = new TextAnnotation(aTextAnnotationPoint, aPlanEquation, theAnnotationText);
                itsAnnotations.add(aTextAnnotation);
            }
        } catch (Exception anException) {
            itsLogger.warn("Error while adding the text annotations.", anException);
        }
        repaint();
        return aTextAnnotation;
    }

    /**
     * Adds an arrow annotation to the list of displayed annotations.
     *
     * @param theStartPoint Start point of the line.
     * @param theEndPoint   End point of the line.
     */
    public ArrowAnnotation addArrowAnnotation(Point theStartPoint, Point theEndPoint, String theAnnotationText) {
        // Adding annotations
        ArrowAnnotation anArrowAnnotation = null;
        try {
            VECTOR3D anArrowStartPoint = get3DPoint(theStartPoint);
            VECTOR3D anArrowEndPoint = get3DPoint(theEndPoint);
            RENDER_PARAMS otherrp = itsRenderControl.getHdrcRenderParamsCached();
            if (anArrowStartPoint != null && anArrowEndPoint != null && otherrp != null) {
                PLANEEQF aPlanEquation = hdrc3DHelpers.getPlaneEquation(otherrp.Transform);
                anArrowAnnotation = new ArrowAnnotation(anArrowStartPoint,
                        anArrowEndPoint, aPlanEquation, theAnnotationText, theStartPoint, theEndPoint);
                itsAnnotations.add(anArrowAnnotation);
            }
        } catch (Exception anException) {
            itsLogger.warn("Error while adding the Arrow annotations.", anException);
        }
        repaint();
        return anArrowAnnotation;
    }

    /**
     * Adds a ROI Annotation to the list of displayed annotations.
     *
     * @param theFirstBoundsPoint initial point used to start creating a bounded annotation.
     */
    public ROIAnnotation addROIAnnotation(Point theFirstBoundsPoint) {
        ROIAnnotation aROIAnnotation = null;
        try {
            VECTOR3D aStartAnnotationVector = get3DPoint(theFirstBoundsPoint);
            RENDER_PARAMS anOtherrp = itsRenderControl.getHdrcRenderParamsCached();
            if (aStartAnnotationVector != null && anOtherrp != null) {
                PLANEEQF aPlanEquation = hdrc3DHelpers.getPlaneEquation(anOtherrp.Transform);
                // The ROI starts from a single bound point; this window is handed to the
                // annotation along with it.
                aROIAnnotation = new ROIAnnotation(this, aStartAnnotationVector,
                        theFirstBoundsPoint, aPlanEquation);
                itsAnnotations.add(aROIAnnotation);
            }
        } catch (Exception anException) {
            itsLogger.warn("Error while adding the ROI annotations.", anException);
        }
        repaint();
        return aROIAnnotation;
    }

    /**
     * Adds a Region Analysis Volume Annotation to the list of displayed annotations.
     *
     * @param theFirstBoundsPointIn3D initial 3D point used to start creating a bounded annotation.
     */
    public RegionAnalysisVolumeAnnotation addRegionAnalysisVolumeAnnotation(Point theLabelPoint,
                                                                            VECTOR3D theFirstBoundsPointIn3D, VECTOR3D theSecondBoundsPointIn3D,
                                                                            boolean isVolumeMeasurement, RegionAnalysisVolumeModel regionAnalysisModel) {
        RegionAnalysisVolumeAnnotation aRegionAnalysisAnnotation = null;
        try {
            RENDER_PARAMS anOtherrp = itsRenderControl.getHdrcRenderParamsCached();
            // Only the first 3D bound and the params are required. The second bound and the label
            // point are passed to the annotation as given.
            if (theFirstBoundsPointIn3D != null && anOtherrp != null) {
                PLANEEQF aPlaneEquation = hdrc3DHelpers.getPlaneEquation(anOtherrp.Transform);
                aRegionAnalysisAnnotation = new RegionAnalysisVolumeAnnotation(this, theFirstBoundsPointIn3D,
                        theSecondBoundsPointIn3D, theLabelPoint, aPlaneEquation, isVolumeMeasurement, regionAnalysisModel);
                itsAnnotations.add(aRegionAnalysisAnnotation);
            } else {
                itsLogger.error("Unable to get renderparams");
            }
        } catch (Exception anException) {
            itsLogger.error("Error while adding the Region Analysis Volume annotation", anException);
        }
        repaint();
        return aRegionAnalysisAnnotation;
    }

    /**
     * Adds a Region Analysis Area Annotation to the list of displayed annotations.
     *
     * @param theFirstBoundsPointIn3D initial 3D point used to start creating a bounded annotation.
     */
    public RegionAnalysisAreaAnnotation addRegionAnalysisAreaAnnotation(Point theLabelPoint,
                                                                        VECTOR3D theFirstBoundsPointIn3D, VECTOR3D theSecondBoundsPointIn3D,
                                                                        RegionAnalysisAreaModel regionAnalysisModel) {
        RegionAnalysisAreaAnnotation aRegionAnalysisAreaAnnotation = null;
        try {
            RENDER_PARAMS anOtherrp = itsRenderControl.getHdrcRenderParamsCached();
            if (theFirstBoundsPointIn3D != null && anOtherrp != null) {
                PLANEEQF aPlaneEquation = hdrc3DHelpers.getPlaneEquation(anOtherrp.Transform);
                aRegionAnalysisAreaAnnotation = new RegionAnalysisAreaAnnotation(this, theFirstBoundsPointIn3D,
                        theSecondBoundsPointIn3D, theLabelPoint, aPlaneEquation, regionAnalysisModel);
                itsAnnotations.add(aRegionAnalysisAreaAnnotation);
            } else {
                itsLogger.error("Unable to get renderparams");
            }
        } catch (Exception anException) {
            itsLogger.warn("Error while adding the Region Analysis Area annotations.", anException);
        }
        repaint();
        return aRegionAnalysisAreaAnnotation;
    }

    /**
     * Adds a Probe Annotation to the list of displayed annotations.
     *
     * @param theProbePoint initial point used to start creating a probe annotation.
     */
    public ProbeAnnotation addProbeAnnotation(Point theProbePoint) {
        ProbeAnnotation aProbeAnnotation = null;
        try {
            VECTOR3D a3DPoint = get3DPoint(theProbePoint);
            if (a3DPoint != null) {
                // Unlike the other annotation methods, a probe needs no render params or plane.
                // Its label is the value text the render control reports for the screen point.
                String aPixelValue = getRenderControl().getValuesForProbe(theProbePoint);
                aProbeAnnotation = new ProbeAnnotation(a3DPoint, aPixelValue);
                if (aProbeAnnotation != null) {
                    itsAnnotations.add(aProbeAnnotation);
                }
            }
        } catch (Exception anException) {
            itsLogger.warn("Error while adding the Probe annotations.", anException);
        }
        repaint();
        return aProbeAnnotation;
    }

    /**
     * Moves a Probe Annotation to a new point and updates its label.
     *
     * @param theProbePoint new point of the probe annotation.
     */
    public void updateProbeAnnotation(ProbeAnnotation theProbe, Point theProbePoint) {
        VECTOR3D a3DPoint = get3DPoint(theProbePoint);
        // A null probe leads only to a repaint. The screen point is still mapped to 3D first.
        if (theProbe != null) {
            theProbe.setProbePoint(a3DPoint);
            String aPixelValue = getRenderControl().getValuesForProbe(theProbePoint);
            theProbe.updateLabel(aPixelValue);
        }
        repaint();
    }

    /**
     * Gets the center point of the displayed image
     *
     * @return Coordinate of the image center point.
     */
    public VECTOR3D get3DCenterPoint() {
        // Returns the offset vector of the cached view transform, or null when no cached params
        // exist.
        RENDER_PARAMS aRenderParamsCached = getRenderControl().getHdrcRenderParamsCached();
        VECTOR3D aRenderImageLoc2VolumeCoordinates = null;
        if (aRenderParamsCached != null) {
            aRenderImageLoc2VolumeCoordinates = aRenderParamsCached.getTransform().getOffsetVector();
        }
        return aRenderImageLoc2VolumeCoordinates;
    }

}
