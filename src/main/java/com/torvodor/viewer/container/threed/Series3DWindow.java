/*
 * A 3D series viewport that draws overlays on each frame, links its render control to MPR
 * viewports, and switches its MIP between the full volume and a thinner slab. Overlays are drawn
 * in postDraw from the cached render and volume-data parameters. The createLinked* methods put
 * this window's render control and an MPR window's control into hdrcRenderControlLinkGroup
 * instances; the matching stop* methods and dispose end them. The full-volume state depends on two
 * fields together: itsFullVolumeState and itsCachedRPBeforeSettingFullVolumeMIPState.
 * setFullVolumeMIPState and resetSlabThickness fill that cache on entering the state and use or
 * clear it on leaving.
 */
package com.torvodor.viewer.container.threed;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.ToolBarButton;
import com.torvodor.preferences.model.ToolBarDescItem;
import com.torvodor.preferences.model.ToolBarPreferences;
import com.torvodor.presentation.StudyIPS;
import com.torvodor.study.model.Study;
import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.viewer.command.threed.SlabControl;
import com.torvodor.viewer.container.Menu;
import com.torvodor.viewer.container.MenuSettings;
import com.torvodor.viewer.container.SeriesWindowManager;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.render3d.Render3dUtils;
import com.torvodor.viewer.render3d.RenderContext;
import com.torvodor.viewer.render3d.RenderControl;
import com.torvodor.viewer.render3d.ThreeDAnimator;
import com.torvodor.viewer.render3d.ThreeDServer;
import com.torvodor.viewer.synth.ui.common.MathUtils;
import com.torvodor.viewer.synth.ui.progressindicator.SpinningProgressIndicator;
import com.torvodor.viewer.util.StudyUtils;
import com.fovia.hdrc.hdrcDrawEvent;
import com.fovia.hdrc.hdrcRenderControl;
import com.fovia.hdrc.utils.hdrc3DHelpers;
import com.fovia.hdrcsrv.MATRIX44D;
import com.fovia.hdrcsrv.RENDER_PARAMS;
import com.fovia.hdrcsrv.VECTOR3D;
import com.fovia.hdrcsrv.VOLUME_DATA_PARAMS;
import com.zennerel.pacs.qc.core.util.BlindReaderUIUtilities;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.SwingWorker;

/**
 * This class supports the basic operations on the 3D Window.
 */
public class Series3DWindow extends AbstractSeries3DWindow {
    /**
     * Slab thickness used for the full volume MIP state.
     */
    public static final int MIP_FULL_VOLUME = 4000;

    /**
     * A cached slab thickness equal to this value is not restored when setFullVolumeMIPState
     * leaves the full-volume state.
     */
    private static final int MIP_MIN_VOLUME = 0;

    /**
     * Serial Version UID
     */
    private static final long serialVersionUID = 1L;

    /**
     * Linked group instances for slab, 3d rotate and CVR rotate views.
     */
    private hdrcRenderControlLinkGroup itsLinkedSlabGroup;
    /**
     * While this group is non-null, isLinkTo3D reports true and setRenderType keeps the window
     * grouped.
     */
    private hdrcRenderControlLinkGroup itsLinkedToCVRGroup;
    /**
     * Created by createLinkedRotateViews and cleared together with itsLinkedToCVRGroup in
     * stopLinking3DView.
     */
    private hdrcRenderControlLinkGroup itsLinkedRotateGroup;

    /**
     * Returned by getStudyIPS; no assignment to it appears in this class.
     */
    private StudyIPS m_studyIPS;

    /**
     * This is to support whether the MIP is at its max slab thickness i.e., full
     * volume state. We need this since, we cant just rely on full Slab thickness
     * to determine whether it is MaxIP or not.
     */
    private boolean itsFullVolumeState = false;

    /**
     * Animator instance.
     */
    private ThreeDAnimator itsAnimator = new ThreeDAnimator(this);

    /**
     * This variables stores the render params before MIP is set to full volume
     * state.
     */
    private RENDER_PARAMS itsCachedRPBeforeSettingFullVolumeMIPState = null;

    /**
     * Backs the override pair isSlicePositionIndicatorTemporarilyHidden /
     * setSlicePositionIndicatorTemporarilyHidden; this class never sets it itself.
     */
    private boolean itsSlicePositionIndicatorTemporarilyHidden = false;

    /**
     * Read in postDraw through getCenterReferenceLineVisible; the blue centre lines are drawn only
     * while it is true.
     */
    private boolean isCenterReferenceLineVisible;

    /**
     * @param theRenderContext
     */
    public Series3DWindow(RenderContext theRenderContext, SeriesWindowManager theSeriesContainer,
            ReadOnlyImageSet theReadOnlyImageSet, RenderControl.Orientation3D theBaseOrientation,
            Rectangle theInitialViewPortSize, boolean isGroupViewPort) {
        super(theRenderContext, theSeriesContainer, theReadOnlyImageSet, theBaseOrientation, theInitialViewPortSize,
                isGroupViewPort);
    }

    /**
     * Creates a copy of the given window.
     * 
     * @param theSeries3DWindow
     */
    public Series3DWindow(Series3DWindow theSeries3DWindow) {
        // Java runs field initialisers after the super constructor, so the copy gets a new
        // animator, no link groups, a false full-volume flag and an empty render-params cache.
        super(theSeries3DWindow);
    }

    public Series3DWindow(RenderContext theRenderContext, SeriesWindowManager theSeriesContainer,
            ReadOnlyImageSet theReadOnlyImageSet, RenderControl.Orientation3D theBaseOrientation,
            Rectangle theInitialViewPortSize, boolean isGroupViewPort, boolean isDrawBorder) {
        super(theRenderContext, theSeriesContainer, theReadOnlyImageSet, theBaseOrientation, theInitialViewPortSize,
                isGroupViewPort, isDrawBorder);
    }

    /**
     * @param theRenderContext
     */
    public Series3DWindow(RenderContext theRenderContext, SeriesWindowManager theSeriesContainer,
            ReadOnlyImageSet theReadOnlyImageSet, RenderControl.Orientation3D theBaseOrientation,
            Rectangle theInitialViewPortSize, boolean isGroupViewPort, boolean isDrawBorder,
            Series3DWindowBlob theSeries3DWindowBlob) {
        super(theRenderContext, theSeriesContainer, theReadOnlyImageSet, theBaseOrientation, theInitialViewPortSize,
                isGroupViewPort, isDrawBorder);
        // A null blob leaves the window in the state built by the super constructor. Otherwise a
        // blob with hanging-protocol settings is restored from those, and any other blob through
        // restoreSPSettings.
        if (theSeries3DWindowBlob != null) {
            if (theSeries3DWindowBlob.getHangingProtocolSettings() != null)
                restoreHpSettings(theSeries3DWindowBlob);
            else
                restoreSPSettings(theSeries3DWindowBlob);
        }
    }

    /**
     * @param theSeriesContainer
     * @param theReadOnlyImageSet
     * @param theInitialViewPortSize
     * @param isDrawBorder
     * @param theBaseOrientation
     * @param isGroupViewPort
     * @param theSeries3DWindowBlob
     * @param buildRenderContext
     */
    public Series3DWindow(SeriesWindowManager theSeriesContainer, ReadOnlyImageSet theReadOnlyImageSet,
            RenderControl.Orientation3D theBaseOrientation, Rectangle theInitialViewPortSize, boolean isGroupViewPort,
            boolean isDrawBorder, Series3DWindowBlob theSeries3DWindowBlob, boolean buildRenderContext) {
        super(theSeriesContainer, theReadOnlyImageSet, theBaseOrientation, theInitialViewPortSize, isGroupViewPort,
                isDrawBorder, buildRenderContext);
        // Unlike the constructor above, the blob is not applied here; it is only kept in the
        // inherited itsBlobToRestore field.
        itsBlobToRestore = theSeries3DWindowBlob;
    }

    @Override
    public void postDraw(hdrcDrawEvent theDrawEvent) {
        // Overlay errors are caught and only logged, so super.postDraw at the end still runs for
        // every frame.
        try {
            Graphics aGraphics = theDrawEvent.getGraphics();
            // The yellow intersection cross is skipped for image sets that
            // StudyUtils.isBTOImageSet accepts; the reference lines are still drawn.
            if (!StudyUtils.isBTOImageSet(getImageSet())) {
                renderIntersectionPointOfThreePlanes(aGraphics);
            }
            renderViewPortReferenceLine(aGraphics);
        } catch (Exception anException) {
            itsLogger.warn("Error while rendering the Series3DWindow" + anException.getMessage());
        }
        super.postDraw(theDrawEvent);
    }

    /**
     * Render the intersection of three orthogonal planes.
     * 
     * @param theGraphics
     */
    private void renderIntersectionPointOfThreePlanes(Graphics theGraphics) {
        // Draws a 10-pixel yellow cross at the projected intersection point. It uses the owner's
        // intersection of all planes for a grouped viewport and falls back to the window's own 3D
        // centre point otherwise.
        VECTOR3D aPointOfIntersection = null;
        RENDER_PARAMS aRenderParamsCached = getRenderControl().getHdrcRenderParamsCached();
        VOLUME_DATA_PARAMS aVolumeDataParamsCached = getRenderControl().getHdrcVolumeDataParamsCached();

        // If the viewport is a grouped one then point of intersection should be of all the planes not of a single
        // plane.
        if (getOwner() instanceof Series3DWindowManager && isGroupedViewPort()) {
            aPointOfIntersection = ((Series3DWindowManager) getOwner()).getPointOfIntersection();
        }

        // The owner can return null, and a window that is not grouped never asks it, so both cases
        // use the 3D centre.
        if (aPointOfIntersection == null) {
            aPointOfIntersection = get3DCenterPoint();
        }

        // Projection uses only Spacing.x of the volume data. Example: a projected point of (100.7,
        // 50.2) is cast to (100, 50), giving a horizontal stroke from x 95 to 105 and a vertical
        // one from y 45 to 55.
        VECTOR3D v2p = hdrc3DHelpers.volume2ProjectionPlane(aPointOfIntersection.x, aPointOfIntersection.y,
                aPointOfIntersection.z, aRenderParamsCached.Zoom, aVolumeDataParamsCached.Spacing.x,
                aRenderParamsCached.Transform, aRenderParamsCached.RenderImageSize);
        theGraphics.setColor(Color.YELLOW);
        theGraphics.drawLine((int) v2p.x - 5, (int) v2p.y, (int) v2p.x + 5, (int) v2p.y);
        theGraphics.drawLine((int) v2p.x, (int) v2p.y - 5, (int) v2p.x, (int) v2p.y + 5);
    }

    /**
     * Draws two blue lines across the whole control through the projected offset of the current
     * transform, so they cross at the point that transform is centred on.
     */
    private void renderViewPortReferenceLine(Graphics theGraphics) {
        if (getCenterReferenceLineVisible()) {
            RENDER_PARAMS aRenderParamsCached = getRenderControl().getHdrcRenderParamsCached();
            VOLUME_DATA_PARAMS aVolumeDataParamsCached = getRenderControl().getHdrcVolumeDataParamsCached();

            // The offset vector is projected with the same zoom, spacing and image size as the
            // intersection cross, so both overlays share one screen mapping.
            VECTOR3D aOffsetVector = aRenderParamsCached.getTransform().getOffsetVector();
            VECTOR3D v2p = hdrc3DHelpers.volume2ProjectionPlane(aOffsetVector.x, aOffsetVector.y, aOffsetVector.z,
                    aRenderParamsCached.Zoom, aVolumeDataParamsCached.Spacing.x, aRenderParamsCached.Transform,
                    aRenderParamsCached.RenderImageSize);

            Dimension aSize = getRenderControl().asHdrcRenderControl().getSize();
            theGraphics.setColor(Color.BLUE);
            // The lines span 0 to the control's current width and height, so they reach the edges
            // after a resize without being recomputed.
            theGraphics.drawLine((int) v2p.x, 0, (int) v2p.x, aSize.height);
            theGraphics.drawLine(0, (int) v2p.y, aSize.width, (int) v2p.y);
        }
    }

    public void setCenterReferenceLineVisible(boolean theCenterReferenceLineVisibility) {
        isCenterReferenceLineVisible = theCenterReferenceLineVisibility;
    }

    public boolean getCenterReferenceLineVisible() {
        return isCenterReferenceLineVisible;
    }

    @Override
    public StudyIPS getStudyIPS() {
        return m_studyIPS;
    }

    @Override
    public boolean isLinkTo3D() {
        // Only the CVR-link group counts as the 3D link; slab and rotate groups do not affect this
        // result.
        return itsLinkedToCVRGroup != null;
    }

    @Override
    protected String getViewPort() {
        // The returned key depends only on whether this viewport is grouped.
        if (isGroupedViewPort())
            return "3DGroupSeries";
        else
            return "3DSingleSeries";
    }

    @Override
    protected Menu getMouseRightClickPreferenceMenu() {
        PreferenceManager aPreferenceManager = PreferenceManager.getInstance();
        // When the basic-menu preference is true, it wins over the grouped/single distinction. The
        // preference defaults to false when missing.
        if (aPreferenceManager.getPreferenceAsBoolean("showBasicRightClickMenu", false))
            return MenuSettings.getBasicImageMenu();
        else if (isGroupedViewPort())
            return MenuSettings.getThreedThreedGroupSeriesMenu();
        else
            return MenuSettings.getThreedThreedSingleSeriesMenu();
    }

    @Override
    protected String getTitleButtonBarPreferenceString(boolean isFloatableWindow) {
        // Grouped viewports always get the grouped key; only single viewports tell floatable
        // windows apart from docked ones.
        if (isGroupedViewPort())
            return "seriesToolBar3DGroupedMIPWindow";
        else {
            if (isFloatableWindow) {
                return "seriesToolBar3DFloatableWindow";
            } else {
                return "seriesToolBar3DSingleMIPWindow";
            }
        }
    }

    /**
     * This function will create a link between 3D SeriesWindow and MPR SeriesWindow so that changing the MIP slab
     * thickness on 3D viewport will update the MIP thickness on MPR viewport.
     * 
     * @param theSeriesMPRWindow
     */
    public void createLinkedSlabViews(SeriesMPRWindow theSeriesMPRWindow) {
        // Any existing slab group is stopped before being replaced, so calling this twice does not
        // leave two live groups driving the MPR control.
        if (itsLinkedSlabGroup != null) {
            itsLinkedSlabGroup.stopLinking();
        }

        RenderControl aRenderControl = theSeriesMPRWindow.getRenderControl();
        RenderControl a3DRenderControl = getRenderControl();

        if (aRenderControl != null && a3DRenderControl != null) {
            itsLinkedSlabGroup = new hdrcRenderControlLinkGroup();
            RENDER_PARAMS aLinkParms = new RENDER_PARAMS();
            // Only the render-parameter fields selected by this mask are shared through the group.
            aLinkParms.Mask = 16384;
            itsLinkedSlabGroup.setParamsToLink(aLinkParms);
            // The 3D control is added with the flag pair (true, false) and the MPR control with
            // (false, true). The rotate and CVR groups add both members as (true, true).
            itsLinkedSlabGroup.addControl(a3DRenderControl.asHdrcRenderControl(), true, false);
            itsLinkedSlabGroup.addControl(aRenderControl.asHdrcRenderControl(), false, true);
            itsLogger.info("createLinked3DView: starting linking of slab group");
        }
    }

    /**
     * This function will create a link between 3D SeriesWindow and MPR SeriesWindow so that changing the rotation on
     * 3D viewport will update the MPR viewport.
     * 
     * @param theSeriesMPRWindow
     */
    public void createLinkedRotateViews(SeriesMPRWindow theSeriesMPRWindow) {
        // As with the slab group, an earlier rotate group is stopped first. If either render
        // control is null, the stopped group stays in the field.
        if (itsLinkedRotateGroup != null) {
            itsLinkedRotateGroup.stopLinking();
        }

        RenderControl aRenderControl = theSeriesMPRWindow.getRenderControl();
        RenderControl a3DRenderControl = getRenderControl();

        if (aRenderControl != null && a3DRenderControl != null) {
            itsLinkedRotateGroup = new hdrcRenderControlLinkGroup();
            RENDER_PARAMS aLinkParms = new RENDER_PARAMS();
            aLinkParms.Mask = 16;
            itsLinkedRotateGroup.setParamsToLink(aLinkParms);
            itsLinkedRotateGroup.addControl(a3DRenderControl.asHdrcRenderControl(), true, true);
            itsLinkedRotateGroup.addControl(aRenderControl.asHdrcRenderControl(), true, true);
            itsLogger.info("createLinked3DView: starting linking of slab group");
        }
    }

    /**
     * This function will create a link between 3D SeriesWindow and MPR SeriesWindow so that changing the orientation
     * on 3D viewport will update the MPR viewport.
     * 
     * @param theSeriesMPRWindow
     */
    public void createLinked3DView(SeriesMPRWindow theSeriesMPRWindow) {
        // A null MPR window is ignored and any existing link is kept.
        if (theSeriesMPRWindow != null) {
            // Re-linking first stops and ungroups the old link. The later group() call can then
            // regroup based on the new MPR window's state.
            if (itsLinkedToCVRGroup != null) {
                itsLogger.warn("createLinked3DView: link already exists!");
                itsLinkedToCVRGroup.stopLinking();
                ungroup();
            }

            RenderControl aRenderControl = theSeriesMPRWindow.getRenderControl();
            RenderControl a3DRenderControl = getRenderControl();
            if (aRenderControl != null && a3DRenderControl != null) {
                // This window is grouped only when the MPR window's owner is a
                // Series3DWindowManager that reports that MPR window as grouped.
                SeriesWindowManager anOwner = theSeriesMPRWindow.getOwner();
                if (anOwner instanceof Series3DWindowManager) {
                    if (((Series3DWindowManager) anOwner).isGrouped(theSeriesMPRWindow) == true) {
                        group();
                    }
                }

                // This group's mask differs from the slab and rotate masks; both controls are
                // added with identical flags.
                itsLinkedToCVRGroup = new hdrcRenderControlLinkGroup();
                RENDER_PARAMS aLinkParms = new RENDER_PARAMS();
                aLinkParms.Mask = 2112;

                itsLinkedToCVRGroup.setParamsToLink(aLinkParms);
                itsLinkedToCVRGroup.addControl(a3DRenderControl.asHdrcRenderControl(), true, true);
                itsLinkedToCVRGroup.addControl(aRenderControl.asHdrcRenderControl(), true, true);

                /**
                 * Update the slab and orientation of 3D to the same as that of MPR when linking is established.
                 */
                RENDER_PARAMS aRenderParams = new RENDER_PARAMS();
                // One setHdrcRenderParams call pushes the MPR control's cached transform together
                // with the 3D control's own cached slab thickness.
                aRenderParams.Mask = 16400;
                aRenderParams.FlagsMask = 64;
                aRenderParams.Flags = 64;
                aRenderParams.setTransform(aRenderControl.getHdrcRenderParamsCached().Transform);
                aRenderParams.setSlabThickness(a3DRenderControl.getHdrcRenderParamsCached().getSlabThickness());
                // A failure here is logged only. The link group created above stays in place, so
                // isLinkTo3D already reports true.
                try {
                    a3DRenderControl.setHdrcRenderParams(aRenderParams);
                } catch (IOException anException) {
                    itsLogger.warn("Error while setting the slab thickness and liniking the view port");
                }
            }
        }
    }

    /**
     * Joins the owner's group only while the window is not in colour volume rendering. Exceptions
     * from the owner are logged, not rethrown, so callers go on linking.
     */
    private void group() {
        if (getOwner() instanceof Series3DWindowManager) {
            try {
                if (isInColorVolumeRendering() == false)
                    ((Series3DWindowManager) getOwner()).group(this);
            } catch (Exception anException) {
                itsLogger.warn("Exception while grouping 3D viewport", anException);
            }
        }
    }

    /**
     * This function stops the linking of 3D SeriesWindow and MPR SeriesWindow.
     */
    public void stopLinking3DView() {
        // Does nothing unless the CVR link exists; the rotate group is stopped only as part of
        // that. The slab group is left alone and is ended by stopLinkingSlabView.
        if (itsLinkedToCVRGroup != null) {
            itsLinkedToCVRGroup.stopLinking();
            if (itsLinkedRotateGroup != null) {
                itsLinkedRotateGroup.stopLinking();
            }
            // Clearing both fields makes isLinkTo3D return false and lets createLinkedRotateViews
            // and createLinked3DView start fresh.
            itsLinkedRotateGroup = null; // so linking is marked shutdown.
            itsLinkedToCVRGroup = null; // so linking is marked shutdown.
            ungroup();
        }
    }

    /**
     * Only an owner of type Series3DWindowManager is asked to ungroup; other owners are left as
     * they are.
     */
    private void ungroup() {
        if (getOwner() instanceof Series3DWindowManager) {
            ((Series3DWindowManager) getOwner()).unGroup(this);
        }
    }

    /**
     * This function will stop the linking between 3D SeriesWindow and MPR SeriesWindow with respect to the slab
     * changes.
     */
    public void stopLinkingSlabView() {
        // Nulling the field after stopping keeps a later createLinkedSlabViews or dispose from
        // stopping the same group twice.
        if (itsLinkedSlabGroup != null) {
            itsLinkedSlabGroup.stopLinking();
            itsLinkedSlabGroup = null;
        }
    }

    /**
     * Checks whether the MIP 3D viewport is at its max thickness i.e., full volume state.
     */
    public boolean getFullVolumeMIPState() {
        // Both conditions must hold. Example: with the flag set, a slab of 4000 gives true, but a
        // slab of 3999 or a flag left false gives false. If no cached params exist the result is
        // false.
        RENDER_PARAMS aRenderParamsCached = getRenderControl().getHdrcRenderParamsCached();
        boolean isThickMIPWithFullSlab = false;
        if (aRenderParamsCached != null)
            isThickMIPWithFullSlab = aRenderParamsCached.SlabThickness == MIP_FULL_VOLUME;
        return (itsFullVolumeState && isThickMIPWithFullSlab);
    }

    public void resetSlabThickness() throws IOException {

        // Reapplies whichever full-volume flag is currently stored, in the background like the
        // one-argument overload.
        resetSlabThickness(itsFullVolumeState);
    }

    /**
     * Updates the MIP 3D viewport to or from the full volume state.
     * 
     * @param isFullVolumeState
     */
    public void setFullVolumeMIPState(boolean isFullVolumeState) {
        // The flag is stored before the early return, so getFullVolumeMIPState reflects the
        // request even when nothing is re-rendered.
        itsFullVolumeState = isFullVolumeState;
        // Leaving the state with no cached params means the state was never entered through this
        // method or resetSlabThickness, so there is nothing to restore.
        if (!itsFullVolumeState && itsCachedRPBeforeSettingFullVolumeMIPState == null) {
            itsLogger.debug("Since itsCachedRPBeforeSettingFullVolumeMIPState is null viewport is in a normal mode");
            return;
        }

        try {
            RenderControl aRenderControl = getRenderControl();
            // Entering the state sets view mode 1, caches the current params, unlinks from the 3D
            // view, then applies full-thickness params with cut planes mode 0.
            if (itsFullVolumeState == true) {
                aRenderControl.asHdrcRenderControl().setViewMode(1);

                /*
                 * Cache the current render params so that they can be restored when leaving the full volume state.
                 */
                itsCachedRPBeforeSettingFullVolumeMIPState = aRenderControl.getHdrcRenderParamsCached();
                // The cache is filled on every call with true, so entering twice replaces the
                // earlier cache with the full-volume params.
                itsLogger.info("Setting full volume MIP mode");

                /*
                 * Unlink the 3D view before updating the cut planes.
                 */
                linkToThreeD(false);
                // A new params object with its own mask sends only the chosen fields, leaving the
                // rest of the control's state as it was.
                RENDER_PARAMS aRenderParams = new RENDER_PARAMS();
                aRenderParams.FlagsMask = 64;
                aRenderParams.Flags = 64;
                aRenderParams.setCutPlanesMode(0);
                aRenderParams.SlabThickness = MIP_FULL_VOLUME;
                /**
                 * Set the appropriate render type based on the the slab thickness
                 */
                aRenderParams.RenderType = Utils.getRenderTypeBasedonSlabThickness(aRenderParams.SlabThickness,
                        itsCachedRPBeforeSettingFullVolumeMIPState.getRenderType());
                // The render type comes from Utils.getRenderTypeBasedonSlabThickness, using the
                // full thickness and the render type cached just before.
                aRenderParams.Mask = 8404993;

                aRenderControl.setHdrcRenderParams(aRenderParams);
                itsLogger.info("Transform " + aRenderControl.getHdrcRenderParams().Transform);

                // Runs after the params are applied, so getSlabThickness already returns the
                // full-volume thickness when slab mode is updated.
                setSlabMode(getSlabThickness(), false);
            } else {
                // Leaving the state starts from view mode 0, slab 0 and render type 2048; the
                // cached values below may overwrite these defaults.
                aRenderControl.asHdrcRenderControl().setViewMode(0);
                itsLogger.info("Changing full volume MIP mode to normal mode");
                RENDER_PARAMS aRenderParams = new RENDER_PARAMS();
                aRenderParams.Mask = 16385;
                aRenderParams.SlabThickness = 0;
                aRenderParams.RenderType = 2048;

                /*
                 * We need to activate slab control, once the mode is set to MIP.
                 */
                setSlabMode(true);
                // Becomes true only when a real, thinner cached slab is restored, since only then
                // does the 3D link need to be rebuilt.
                boolean isLinkRequired = false;
                if (itsCachedRPBeforeSettingFullVolumeMIPState != null) {
                    /*
                     * Restore the cached render type. For render types 128 and 256 the slab thickness is set to
                     * MIP_FULL_VOLUME; otherwise a cached slab thickness below the maximum is restored.
                     */
                    aRenderParams.RenderType = itsCachedRPBeforeSettingFullVolumeMIPState.RenderType;
                    // For render types 128 and 256, which isColorVolume treats as colour volume,
                    // the slab is set to full thickness and view mode 1 is used.
                    if (aRenderParams.RenderType == 128 || aRenderParams.RenderType == 256) {
                        aRenderParams.setSlabThickness(MIP_FULL_VOLUME);
                        aRenderControl.asHdrcRenderControl().setViewMode(1);
                        setSlabMode(getSlabThickness(), false);
                    }
                    // This check runs after the colour branch and can override it. Example: cached
                    // type 128 with a cached slab of 20 and a maximum of 300 ends with slab 20 and
                    // view mode 0. A cached slab of 0 keeps the 4000 set above.
                    if (itsCachedRPBeforeSettingFullVolumeMIPState.SlabThickness != (float) MIP_MIN_VOLUME
                            && itsCachedRPBeforeSettingFullVolumeMIPState.SlabThickness < getMaximumSlabthickness()) {
                        aRenderControl.asHdrcRenderControl().setViewMode(0);
                        aRenderParams.SlabThickness = itsCachedRPBeforeSettingFullVolumeMIPState.SlabThickness;
                        isLinkRequired = true;
                    }
                }
                // The cache is cleared only after the params are applied. If this call throws, the
                // catch below logs it and the cache is kept.
                aRenderControl.setHdrcRenderParams(aRenderParams);

                itsCachedRPBeforeSettingFullVolumeMIPState = null;

                /**
                 * Re-enable the link with the 3D view when the cached slab thickness was restored and the view is not
                 * linked yet.
                 */
                if (isLinkRequired == true && isLinkTo3D() == false && getOwner() instanceof Series3DWindowManager) {
                    // The link is rebuilt through the owner's active slab control rather than on
                    // this window. It happens only when no 3D link exists yet and that control is
                    // present.
                    SlabControl aSlabControl = ((Series3DWindowManager) getOwner()).getSlabControl();
                    if (aSlabControl != null && aSlabControl.getActiveSlabControl() != null)
                        aSlabControl.getActiveSlabControl().linkToThreeD(true);
                }
            }
        } catch (Exception theException) {
            itsLogger.error(theException.getMessage(), theException);
        }
    }

    /**
     * Resets the slab thickness in the background, either to the full volume or to the DICOM slice thickness.
     * 
     * @param fullVolume
     *            boolean
     * @throws IOException
     */
    public void resetSlabThickness(boolean fullVolume) throws IOException {
        // The flag is set on the calling thread before the worker starts, so getFullVolumeMIPState
        // can change before the re-render finishes.
        itsFullVolumeState = fullVolume;

        // The indicator is disposed in done(), which SwingWorker runs on the event thread after
        // doInBackground returns, including after a logged exception.
        final SpinningProgressIndicator aSpinningProgressIndicator = new SpinningProgressIndicator(this);
        final SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
            @Override
            public Void doInBackground() {
                try {
                    // Unlike setFullVolumeMIPState, this path edits the control's cached params
                    // object and sends it back, instead of building a new RENDER_PARAMS.
                    hdrcRenderControl aRenderControl = getRenderControl().asHdrcRenderControl();
                    RENDER_PARAMS aRenderParams = aRenderControl.getRenderParamsCached();
                    // The branch reads itsFullVolumeState when the worker runs, not the argument,
                    // so a later call that changes the flag first decides which branch runs.
                    if (itsFullVolumeState) {
                        aRenderControl.setViewMode(1);
                        /*
                         * Cache the current render params so that they can be restored when leaving the full volume
                         * state.
                         */
                        itsCachedRPBeforeSettingFullVolumeMIPState = aRenderControl.getRenderParamsCached();
                        // Both branches use the same mask and flag bits and differ only in view
                        // mode, thickness and derived render type.
                        aRenderParams.Mask = 16385;
                        aRenderParams.FlagsMask = 64;
                        aRenderParams.Flags = 64;
                        aRenderParams.setSlabThickness(MIP_FULL_VOLUME);
                        // The render type is derived from the current cached render type at full
                        // thickness, using the same helper as setFullVolumeMIPState.
                        int aRenderingMode = Utils.getRenderTypeBasedonSlabThickness(MIP_FULL_VOLUME, aRenderParams.getRenderType());
                        aRenderParams.RenderType = aRenderingMode;
                        aRenderControl.setRenderParams(aRenderParams);
                        aRenderControl.renderFinal();
                    } else {
                        // The normal branch uses the DICOM slice thickness, cast to float, for
                        // both the slab and the render type choice.
                        aRenderControl.setViewMode(0);
                        aRenderParams.Mask = 16385;
                        aRenderParams.FlagsMask = 64;
                        aRenderParams.Flags = 64;
                        aRenderParams.setSlabThickness((float)getDICOMSliceThickness());
                        aRenderParams.RenderType = Utils.getRenderTypeBasedonSlabThickness((float)getDICOMSliceThickness(), aRenderParams.getRenderType());
                        aRenderControl.setRenderParams(aRenderParams);
                        aRenderControl.renderFinal();
                        // Clearing the cache makes a later setFullVolumeMIPState(false) return
                        // early, because there is nothing left to restore.
                        itsCachedRPBeforeSettingFullVolumeMIPState = null;
                    }
                } catch (Exception theException) {
                    // Errors are only logged, so the caller is never told that the background
                    // re-render failed.
                    itsLogger.error(theException.getMessage(), theException);
                }
                return null;
            }

            @Override
            public void done() {
                aSpinningProgressIndicator.dispose();
            }
        };
        // The text is set after the worker is created but before execute, so it is in place before
        // background work starts.
        aSpinningProgressIndicator.setText("Full volume Rendering in progress");
        worker.execute();
    }

    public void setPreset(String thePath, boolean isSubset) throws Exception {
        // A null control raises an Exception with a message; otherwise errors from loading or
        // applying the preset reach the caller unchanged.
        hdrcRenderControl aRenderControl = getRenderControl().asHdrcRenderControl();
        if (aRenderControl != null) {
            RENDER_PARAMS aRenderParamFromPreset = Render3dUtils.getRenderParamFromPreset(thePath, getRenderContext()
                    .getRenderRangeMinMaxValues(), isSubset);
            // When the current slab is thinner than the maximum, flag bit 32 is set in both
            // FlagsMask and Flags before applying. clearPreset applies the same rule.
            if (getSlabThickness() < getMaximumSlabthickness()) {
                aRenderParamFromPreset.FlagsMask = 32;
                aRenderParamFromPreset.Flags = 32;
            }
            aRenderControl.setRenderParams(aRenderParamFromPreset);
            // The selected preset is recorded only after the params were applied, so a failed load
            // leaves the previous selection in place.
            setSelectedPreset(thePath);
        } else
            throw new Exception("Failed to apply the preset becuase of invalid rendercontrol");
    }

    /**
     * Returns the directory of the series specific presets; the study UID is not used.
     */
    private static String getCacheDirectory(String studyUID, String seriesUID) {
        // The result is the viewer jar path plus "/bin/" plus the series UID. By Java string
        // concatenation, a null UID gives a path ending in "null".
        String presetPath = TorvodorApplicationDirectoryLocator.getViewerJarPath() + "/bin/";
        return presetPath + seriesUID;
    }

    @Override
    public void clearPreset() {
        RENDER_PARAMS aRenderParams = null;
        // Lookup order: a series-specific bone.xml under the viewer's bin folder, then bone.xml in
        // the 3D server executable folder, then built-in params.
        String aStrPresetPath = "";
        try {
            // If locating the server folder throws, the fallback path is reset in the catch below
            // instead of the exception being passed on.
            File aDirectory = ThreeDServer.get3DserverExecutableDirectory();
            aStrPresetPath = new File(aDirectory, "bone.xml").getAbsolutePath();

        } catch (Exception anException) {
            aStrPresetPath = "";
        }

        // The series UID comes from the first image's owner; a missing first image or owner sends
        // null into getCacheDirectory.
        String aSpecificDefaultPreset = getCacheDirectory(getRenderContext().getImageSet().getStudy()
                .getStudyInstanceUID(), getRenderContext().getImageSet().getFirstImage() != null
                && getRenderContext().getImageSet().getFirstImage().getOwner() != null ? getRenderContext()
                .getImageSet().getFirstImage().getOwner().getSeriesInstanceUID() : null)
                + "/bone.xml";

        try {
            // When the series-specific file exists it wins, and aStrPresetPath is set to it as
            // well.
            if ((new File(aSpecificDefaultPreset).exists())) {
                aStrPresetPath = aSpecificDefaultPreset;
                aRenderParams = Render3dUtils.getRenderParamFromPreset(aSpecificDefaultPreset, getRenderContext()
                        .getRenderRangeMinMaxValues(), true);
            } else if ((new File(aStrPresetPath).exists()))
                aRenderParams = Render3dUtils.getRenderParamFromPreset(aStrPresetPath, getRenderContext()
                        .getRenderRangeMinMaxValues(), true);
            else {
                // When no preset file is found, a minimal params object is built and the control
                // is set to axial before those params are applied.
                aRenderParams = new RENDER_PARAMS();
                aRenderParams.Mask = 321;
                aRenderParams.RenderType = 128;
                aRenderParams.Zoom = 1.0f;
                aRenderParams.Quality = 2;
                getRenderControl().asHdrcRenderControl().setAxial();
            }
            // Repeats setPreset's thin-slab rule so a cleared preset keeps the same flag state as
            // an applied one.
            if (getSlabThickness() < getMaximumSlabthickness()) {
                aRenderParams.FlagsMask = 32;
                aRenderParams.Flags = 32;
            }
            getRenderControl().setHdrcRenderParams(aRenderParams);
            // renderFinal is called on this window after the params are set. Only IOException is
            // caught; other exceptions reach the caller.
            renderFinal();
        } catch (IOException anException) {
            itsLogger.warn("Error while clearing the presets.", anException);
        }
    }

    @Override
    public void setRenderType(int theRenderType) throws Exception {
        /**
         * We will stop the animation and then set the render type.
         */
        ThreeDAnimator anAnimator = getAnimator();
        // The animator is stopped first so an animation does not keep changing params while the
        // render type switches.
        if (anAnimator != null) {
            anAnimator.stop();
        }
        super.setRenderType(theRenderType);
        // After switching, a 3D probe or ROI mouse mode is replaced with rotate when the window is
        // in colour volume rendering.
        if (isInColorVolumeRendering()) {
            String aMouseMode = ((Series3DWindowMouseModeSet) getMouseModeHandler()).getInternalMouseMode(0).getName();
            if (aMouseMode.equals("mouseMode3DProbe")
                    || aMouseMode.equals("mouseMode3DROI")) {
                getMouseModeHandler().setInternalMouseMode("mouseModeRotate");
            }
        }

        // Grouping is recomputed on every render type change: grouped while linked to 3D and not
        // in colour volume rendering, ungrouped otherwise.
        if (isLinkTo3D() == true && isInColorVolumeRendering() == false) {
            group();
        } else
            ungroup();
    }

    public void set3DSlabMode(boolean theMode) {
        // getSlabMode below decides the branch; setSelected is called first with the requested
        // mode.
        super.setSelected(theMode);
        try {
            hdrcRenderControl aRenderControl = getRenderControl().asHdrcRenderControl();
            // Slab mode applies the current slab thickness with renderFinal; otherwise a fixed
            // 2000 is applied with render() instead of renderFinal.
            if (getSlabMode()) {
                RENDER_PARAMS aRenderParams = new RENDER_PARAMS();
                aRenderParams.Mask = 16384;
                aRenderParams.FlagsMask = 64;
                aRenderParams.Flags = 64;
                aRenderParams.setSlabThickness(getCurrentSlabThickness());
                aRenderControl.setRenderParams(aRenderParams);
                aRenderControl.renderFinal();
            } else {
                RENDER_PARAMS aRenderParams = new RENDER_PARAMS();
                aRenderParams.Mask = 16384;
                aRenderParams.FlagsMask = 64;
                aRenderParams.Flags = 64;
                float slabAmount = 2000f;
                aRenderParams.setSlabThickness(slabAmount);
                aRenderControl.setRenderParams(aRenderParams);
                aRenderControl.render();
            }
        } catch (IOException anException) {
            // Only IOException is caught; a null render control would still propagate from here.
            itsLogger.warn("Unable to set the sab mode ", anException);
        }
    }

    @Override
    public AbstractSeries3DWindow getCloned3DWindow() {
        // Uses the copy constructor, so the clone starts unlinked and outside the full-volume
        // state.
        return new Series3DWindow(this);
    }

    @Override
    public void updateWindowTitle() {
        // The null check repeats inside the block, so both checks pass or fail together.
        if (getRenderControl() != null) {
            RenderControl aRenderControl = getRenderControl();

            if (aRenderControl != null) {
                // display the text pertaining to the study description
                PreferenceManager aPrefManager = PreferenceManager.getInstance();
                // Reads the 2D series toolbar preference and falls back to its default button when
                // none is stored.
                ToolBarButton anAppTitlebarPrefs = aPrefManager
                        .getPreferenceAsToolBarButton("seriesToolBar2DWindow");
                if (anAppTitlebarPrefs == null) {
                    anAppTitlebarPrefs = ToolBarPreferences.getDefaultToolBarButton("seriesToolBar2DWindow");
                }

                // Title order is fixed: window description first, then the VOL percentage if
                // present, then the preference-driven fields.
                ArrayList<String> theTitleString = new ArrayList<String>();

                theTitleString.add(Render3dUtils.get3dWindowDescription(this));
                // The volume percentage is left out for render types 128 and 256 and also when no
                // volume data params are cached.
                if (getRenderType() != 128 && getRenderType() != 256) {
                    MATRIX44D aTransform = getRenderParams().Transform;
                    VOLUME_DATA_PARAMS aVolumeDataParams = aRenderControl.getHdrcVolumeDataParamsCached();
                    if (aVolumeDataParams != null) {
                        VECTOR3D[] aVolumeBoxPoints = hdrc3DHelpers.getVolumeBoxPoints(aVolumeDataParams);
                        // The percentage comes from the current transform against the volume box
                        // corners and is rounded with precision 2 before display.
                        double aPercentageIntoVolume = MathUtils.roundDouble(hdrc3DHelpers.getPercentageIntoVolume(
                                aTransform, aVolumeBoxPoints), 2);
                        theTitleString.add("VOL=" + aPercentageIntoVolume + "%");
                    }
                }

                // Without an image set or study, only the description and optional VOL entry reach
                // the title.
                if (this.getImageSet() != null) {
                    Study aStudy = this.getImageSet().getStudy();
                    ToolBarDescItem[] aToolBarDescItems = anAppTitlebarPrefs.getToolBarDescItems();
                    // Without stored items, the defaults are series number, description and time,
                    // all visible.
                    if (aToolBarDescItems == null) {
                        aToolBarDescItems = new ToolBarDescItem[3];
                        aToolBarDescItems[0] = new ToolBarDescItem("SeriesNumber", true);
                        aToolBarDescItems[1] = new ToolBarDescItem("SeriesDescription", true);
                        aToolBarDescItems[2] = new ToolBarDescItem("SeriesTime", true);
                    }
                    if (aStudy != null) {
                        // Each visible item is added in preference order. During image-level
                        // manipulation, fields starting with "Current" or "current" are skipped.
                        for (int i = 0; i < aToolBarDescItems.length; i++) {
                            boolean aVisible = aToolBarDescItems[i].getVisible();
                            String aField = aToolBarDescItems[i].getFieldTag();
                            int aDICOMTag = aToolBarDescItems[i].getTag();
                            // skip over current* fields when at image level
                            if (aVisible && (!isImageLevelManipulation() || (!aField.startsWith("Current") && !aField
                                    .startsWith("current"))))
                            {
                                String aValue = ClientDisplayUtils.getTextField(aStudy, this.getImageSet(), aField,
                                        null, 0);
                                // The blind-reader filter runs on each value using the item's
                                // DICOM tag. A null result becomes an empty entry, so positions in
                                // the title stay the same.
                                aValue = BlindReaderUIUtilities.applyBlindReader(aValue, aDICOMTag);
                                if (aValue == null)
                                    aValue = "";
                                theTitleString.add(aValue);
                            }
                        }
                    }
                }
                // The whole list replaces the title text in one call.
                getTitleButtonBar().setTitleText(theTitleString, false);
            }
        }
    }

    public boolean isLinkTo3D(RenderControl theRenderControl) {
        // Stays -1 when no CVR group exists, so a missing group and a control absent from the
        // group both return false.
        int aControlIndex = -1;
        if (itsLinkedToCVRGroup != null) {
            aControlIndex = itsLinkedToCVRGroup.getControlIndex(theRenderControl.asHdrcRenderControl());
        }
        return (aControlIndex != -1);
    }

    @Override
    public void dispose() {
        // Each link group is stopped before the animator is disposed and before super.dispose; the
        // fields themselves are not cleared.
        if (itsLinkedRotateGroup != null) {
            itsLinkedRotateGroup.stopLinking();
        }
        if (itsLinkedSlabGroup != null) {
            itsLinkedSlabGroup.stopLinking();
        }
        if (itsLinkedToCVRGroup != null) {
            itsLinkedToCVRGroup.stopLinking();
        }
        if (itsAnimator != null) {
            itsAnimator.dispose();
        }
        // The superclass dispose runs last, after this class's links and animator are shut down.
        super.dispose();
    }

    /**
     * Stores the properties of the current Series3DWindow so that they can be restored.
     */
    public static class Series3DWindowBlob extends AbstractSeries3DWindow.AbstractSeries3DWindowBlob {
        /**
         * getNodeName returns this name and getWindowClassName returns this window's class name.
         */
        public final static String SERIES_3D_WINDOW_BLOB_NODE_NAME = "Series3DWindowBlob";

        /**
         * @param theSeries3dWindow
         * @throws Exception
         */
        public void initialize(Series3DWindow theSeries3dWindow) throws Exception {
            // This adds nothing to the superclass initialisation.
            super.initialize(theSeries3dWindow);
        }

        @Override
        public String getNodeName() {
            return SERIES_3D_WINDOW_BLOB_NODE_NAME;
        }

        @Override
        public String getWindowClassName() {
            return Series3DWindow.class.getName();
        }
    }

    @Override
    public boolean isMprWindow() {
        return false;
    }

    @Override
    protected boolean isOrientationCubeNeeded() {
        // Returns false for image sets StudyUtils.isBTOImageSet accepts, matching postDraw's
        // skipping of the intersection cross.
        if (StudyUtils.isBTOImageSet(getImageSet()))
            return false;
        else
            return true;
    }

    /**
     * Reads the current render params instead of the cached ones; missing params count as not
     * colour volume.
     */
    public boolean isColorVolume() {
        RENDER_PARAMS aRenderParams = getRenderParams();
        if (aRenderParams != null) {
            return aRenderParams.RenderType == 128
                    || aRenderParams.RenderType == 256;
        } else {
            return false;
        }
    }

    /**
     * Created with the window itself and non-null in the shown code; setRenderType stops it and
     * dispose disposes it.
     */
    public ThreeDAnimator getAnimator() {
        return itsAnimator;
    }

    @Override
    public boolean isSlicePositionIndicatorTemporarilyHidden() {
        return itsSlicePositionIndicatorTemporarilyHidden;
    }

    /**
     * Only stores the flag; drawing decisions based on it live outside this class.
     */
    @Override
    public void setSlicePositionIndicatorTemporarilyHidden(boolean isHidden) {
        itsSlicePositionIndicatorTemporarilyHidden = isHidden;
    }
}
