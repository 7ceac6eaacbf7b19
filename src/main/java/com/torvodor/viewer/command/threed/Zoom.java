package com.torvodor.viewer.command.threed;

import com.torvodor.util.CursorManager;
import com.torvodor.viewer.command.CommandAdapter;
import com.torvodor.viewer.command.ThreeDWindowCommandAdapter;
import com.torvodor.viewer.container.SeriesWindowManager;
import com.torvodor.viewer.container.ZoomChangedSeriesWindowEvent;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.container.threed.InPlace3dWindowManager;
import com.torvodor.viewer.container.threed.Series3DWindow;
import com.torvodor.viewer.container.threed.Series3DWindowManager;
import com.torvodor.viewer.container.threed.SeriesMPRWindow;
import com.torvodor.viewer.container.threed.hdrcMath;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.render3d.Render3dUtils;
import com.torvodor.viewer.render3d.RenderControl;
import com.torvodor.viewer.util.StudyUtils;
import com.fovia.hdrc.hdrcRenderControl;
import com.fovia.hdrc.interact.hdrcPanAdapter;
import com.fovia.hdrc.utils.hdrc3DHelpers;
import com.fovia.hdrcsrv.MATRIX44D;
import com.fovia.hdrcsrv.RENDER_PARAMS;
import com.fovia.hdrcsrv.VECTOR3D;
import com.fovia.hdrcsrv.VOLUME_DATA_PARAMS;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;

import org.apache.log4j.Logger;

/**
 * Command that handles zoom operations over mouse events for 3D series windows.
 */
public class Zoom extends ThreeDWindowCommandAdapter {

    private static final Logger itsLogger = Logger.getLogger(Zoom.class);

    /**
     * The different Zoom modes
     */
    public enum ZoomType {
        FIXED,          // zoom by a specified amount
        MANUAL,         // zoom by dragging the mouse up or down (accumulative)
        INCREMENTAL,    // zoom by small amount each time something happens (e.g., in or out)
        CENTERANDFILL,  // zoom to take up the entire height or width of the window
        INTELLIGENT
    }

    /**
     * Fixed zoom values we support
     */
    private static final List<Integer> itsFixedZoomAmounts = Arrays.asList(50, 100, 200, 300, 400);

    /**
     * The icon to be used as a cursor for this command.
     */
    private static final Cursor itsCursor = CursorManager.getCustomCursor("cursors/ZoomCursor.png", 15, 15);

    /**
     * The variables used to apply the zoom in/out fn of a mouse dragging
     */
    private Point itsStartPoint;
    private float itsCurrentZoomValue = 0.0f;
    private RENDER_PARAMS itsCurrentRenderParams = null;
    private static float itsMinZoomDelta = 0.1f;

    /**
     * Mode this zoom operates in
     */
    private ZoomType itsZoomMode;

    /**
     * The zoom amount to use if needed
     */
    private int itsZoomAmount = 0;

    /**
     * Should the viewer notify it's listeners when this event triggers?
     */
    private boolean itsNotify = true;

    /**
     * Create a default instance of zoom that does incremental zoom.
     */
    public Zoom() {
        itsZoomMode = ZoomType.INCREMENTAL;
        itsZoomAmount = 0;
    }

    /**
     * Create a zoom command that does a fixed zoom.
     *
     * @param theAmount the amount to zoom by
     * @param theNotify true if notify listeners
     */
    public Zoom(int theAmount, boolean theNotify) {
        // Delegates to the fixed-zoom constructor, then overrides the default of notifying
        // listeners.
        this(theAmount);
        itsNotify = theNotify;
    }

    /*
     * a fixed zoom value
     * if the amount is 100, nothing interesting happens. If the amount is greater than 100,
     * zooms in, if it is less than 100, zooms out.
     */
    private Zoom(int theAmount) {
        itsZoomMode = ZoomType.FIXED;
        itsZoomAmount = theAmount;
    }

    private Zoom(ZoomType theZoomMode) {
        itsZoomMode = theZoomMode;
    }

    /**
     * Get the menu items supported by this command.
     * Returns a sub-menu with submenuitems for each fixed zoom value, as well as a center and fill
     * option for non-BTO image sets.
     */
    @Override
    public JMenuItem[] getMenuItem(final Object source) {
        JMenu zoomMenu = new JMenu("Zoom");

        // The radio items share a group, so at most one can show as selected. None is preselected.
        ButtonGroup buttonGroup = new ButtonGroup();

        // Show a menu item for each of the default zoom values
        for (int aZoomPercent : itsFixedZoomAmounts) {
            JRadioButtonMenuItem menuItem = new JRadioButtonMenuItem("" + aZoomPercent + "%");
            // Each item gets its own fixed-zoom command, and that command notifies listeners.
            menuItem.addActionListener(new CommandAdapter.ActionListenerWithSource(new Zoom(aZoomPercent), source));

            buttonGroup.add(menuItem);
            zoomMenu.add(menuItem);
        }

        zoomMenu.addSeparator();

        boolean isBTO = false;
        // A source that is not an AbstractSeries3DWindow counts as non-BTO, so it gets the
        // center-and-fill item.
        if (source instanceof AbstractSeries3DWindow) {
            AbstractSeries3DWindow abstractSeries3DWindow = (AbstractSeries3DWindow) source;
            isBTO = StudyUtils.isBTOImageSet(abstractSeries3DWindow.getImageSet());
        }

        if (!isBTO) {
            JMenuItem menuItemCenterAndFill = new JMenuItem("Center and fill");
            menuItemCenterAndFill.addActionListener(new CommandAdapter.ActionListenerWithSource(
                    new Zoom(ZoomType.CENTERANDFILL), source));
            zoomMenu.add(menuItemCenterAndFill);
            zoomMenu.add(new JSeparator());
        }

        JMenuItem menuItemManualZoom = new JMenuItem("Manual Zoom");
        menuItemManualZoom.addActionListener(createActionListenerWithSource(source));

        return new JMenuItem[] { zoomMenu };
    }

    /**
     * Apply the current zoom method to the given series window
     */
    @Override
    public void execute(Object theSource) {
        if (!(theSource instanceof AbstractSeries3DWindow)) {
            return;
        }

        AbstractSeries3DWindow abstractSeries3DWindow = (AbstractSeries3DWindow)theSource;

        RenderControl aRenderControl = abstractSeries3DWindow.getRenderControl();
        hdrcRenderControl aHdrcRenderControl = aRenderControl.asHdrcRenderControl();
        ReadOnlyImageSet anImageSet = null;
        Dimension aWindowDimension = null;

        if (aRenderControl != null && aRenderControl.getRenderContext() != null) {
            anImageSet = aRenderControl.getRenderContext().getImageSet();
            aWindowDimension = new Dimension(aHdrcRenderControl.getWidth(), aHdrcRenderControl.getHeight());
        }

        try {
            itsCurrentRenderParams = aHdrcRenderControl.getRenderParamsCached();
            SeriesWindowManager owner = abstractSeries3DWindow.getOwner();

            if (itsZoomMode == ZoomType.FIXED) {

                // Allow FOV to change into next render request
                itsCurrentRenderParams.setMask(64);

                // Float division so that 50 gives 0.5; integer division would give 0. The menu
                // amounts map to 0.5–4.0. This value is set directly and does not pass through
                // applyZoom's clamp.
                float aFixedZoom = (float) itsZoomAmount / 100f;
                itsCurrentRenderParams.setZoom(aFixedZoom);

                MATRIX44D aTransform = aRenderControl.transformationToBeApplied(ZoomType.FIXED, aFixedZoom,
                        aWindowDimension);
                if (aTransform != null) {
                    itsCurrentRenderParams.setTransform(aTransform);
                    // Combined with the 64 set above, the mask equals the 0x7e that applyZoom
                    // uses.
                    itsCurrentRenderParams.Mask |= 0x3e;
                }

                // Render immediately
                aHdrcRenderControl.setRenderParams(itsCurrentRenderParams);
                aHdrcRenderControl.renderFinal();

                // Notify series window manager
                if (owner instanceof Series3DWindowManager) {
                    ((Series3DWindowManager)owner).setCenterAndFillMode(false, aRenderControl);
                }
                else {
                    aRenderControl.setCenterAndFillMode(false);
                }

                updateInPlaceMprSeriesViewports(abstractSeries3DWindow);
            }
            else if (itsZoomMode == ZoomType.CENTERANDFILL) {
                applyCenterAndFill(abstractSeries3DWindow);
                updateInPlaceMprSeriesViewports(abstractSeries3DWindow);
            }
            else if (itsZoomMode == ZoomType.MANUAL) {
            }
        }
        catch (IOException theException) {
            itsLogger.error("Unable to perform the zoom operation ", theException);
        }
    }

    /**
     * Apply a new zoom value to the given {@link AbstractSeries3DWindow} context.
     *
     * @param theParentAbstractSeries3DWindow  The 3d series window.
     * @param theZoom     The zoom value to be applied.
     * @return Applied zoom value.
     */
    public float applyZoom(AbstractSeries3DWindow theParentAbstractSeries3DWindow, float theZoom) {
        assert theParentAbstractSeries3DWindow != null;

        RenderControl aRenderControl = theParentAbstractSeries3DWindow.getRenderControl();
        // Returned unchanged when the window has no render control.
        float applicableZoom = 0.25f;

        if (aRenderControl != null) {
            float aMinZoomValue = 0.25f;
            // Clamp to the range [0.25, 5.0]. For example, 6.0 becomes 5.0 and 0.1 becomes 0.25. A
            // zero zoom, left over from a press that found no cached params, also ends up as 0.25.
            applicableZoom = theZoom < aMinZoomValue ? aMinZoomValue: theZoom;

            float aMaxZoomValue = 5.0f;
            applicableZoom = applicableZoom > aMaxZoomValue ? aMaxZoomValue: applicableZoom;

            RENDER_PARAMS aRender_params = new RENDER_PARAMS();
            boolean isZoomSet = false;
            if (aRenderControl.getRenderContext() != null) {
                hdrcRenderControl aHdrcRenderControl = aRenderControl.asHdrcRenderControl();
                Dimension aWindowDimension = new Dimension(aHdrcRenderControl.getWidth(),
                        aHdrcRenderControl.getHeight());
                MATRIX44D aTransform = aRenderControl.transformationToBeApplied(ZoomType.FIXED,
                        applicableZoom, aWindowDimension);

                if (aTransform != null) {
                    aRender_params.setTransform(aTransform);
                    aRender_params.setZoom(applicableZoom);

                    // apply transformations and filter settings
                    aRender_params.Mask |= 0x7e;
                    isZoomSet = true;
                }
            }

            // Without a render context or a transform, only the zoom value and mask 64 are sent.
            if (!isZoomSet) {
                aRender_params.setZoom(applicableZoom);
                aRender_params.Mask = 64;
            }

            try {
                aRenderControl.setHdrcRenderParams(aRender_params);

                // Notify series window manager
                if (theParentAbstractSeries3DWindow.getOwner() instanceof Series3DWindowManager) {
                    // Any zoom applied here turns center-and-fill mode off. In a grouped viewport
                    // the manager clears it, and so does the linked 3D viewport. Otherwise only
                    // this window's render control clears it.
                    if (((Series3DWindowManager)theParentAbstractSeries3DWindow.getOwner()).isGroupedViewport()) {
                        ((Series3DWindowManager)theParentAbstractSeries3DWindow.getOwner()).setCenterAndFillMode(false,
                                aRenderControl);
                        Series3DWindow a3DViewport = ((Series3DWindowManager)theParentAbstractSeries3DWindow
                                .getOwner()).get3DViewport();
                        if (a3DViewport.isLinkTo3D()) {
                            a3DViewport.getRenderControl().setCenterAndFillMode(false);
                        }
                    }
                    else {
                        aRenderControl.setCenterAndFillMode(false);
                    }
                }
                else {
                    aRenderControl.setCenterAndFillMode(false);
                }

                aRenderControl.asHdrcRenderControl().renderFinal();
            }
            catch (IOException anException) {
                // If rendering fails, report the zoom still held in the cached params rather than
                // the requested one. Callers store the returned value as the current zoom.
                RENDER_PARAMS aCachedRenderParam = aRenderControl.getHdrcRenderParamsCached();
                if (aCachedRenderParam != null) {
                    applicableZoom = aCachedRenderParam.Zoom;
                }

                itsLogger.error("Error while applying zoom value.", anException);
            }
        }
        return applicableZoom;
    }

    /**
     * Apply the center and fill function on the given series window context.
     *
     * @param the3dWindow The series window
     */
    private static void applyCenterAndFill(AbstractSeries3DWindow the3dWindow) throws IOException {
        RenderControl aRenderControl = the3dWindow.getRenderControl();
        hdrcRenderControl aHdrcRenderControl = aRenderControl.asHdrcRenderControl();

        float centerAndFillZoomValue = Render3dUtils.getCenterAndFillZoomValue(aRenderControl);
        RENDER_PARAMS aRenderParams = aHdrcRenderControl.getRenderParamsCached().ourClone();
        // Center-and-fill mode is set below even when no cached params were available and nothing
        // was rendered.
        if (aRenderParams != null) {
            VOLUME_DATA_PARAMS aVolumeDataParamsCached = aRenderControl.getHdrcVolumeDataParamsCached();

            // Integer division. For example, a 513x400 window gives a center of (256, 200).
            Point aPoint = new Point(aHdrcRenderControl.getWidth() / 2, aHdrcRenderControl.getHeight() / 2);
            // Project the volume origin onto the screen using the current zoom and transform. This
            // happens before the fill zoom is set.
            VECTOR3D aV2PPlane = hdrc3DHelpers.volume2ProjectionPlane(0d, 0d, 0d, aRenderParams.Zoom,
                    aVolumeDataParamsCached.Spacing.x, aRenderParams.Transform, aRenderParams.RenderImageSize);
            Point a2DPoint = new Point((int)aV2PPlane.x, (int)aV2PPlane.y);

            // Simulate a pan drag from the projected origin to the window center, so the origin
            // ends up centered.
            hdrcPanAdapter aPanAdapter = new hdrcPanAdapter(aHdrcRenderControl);
            aPanAdapter.mousePressed(a2DPoint.x, a2DPoint.y);
            aPanAdapter.mouseDragged(aPoint.x, aPoint.y);
            aPanAdapter.mouseReleased(aPoint.x, aPoint.y);

            // Read the params again after the pan. The pan changes the render params, and the zoom
            // must be applied on top of that result.
            aRenderParams = aHdrcRenderControl.getRenderParamsCached();
            aRenderParams.setMask(64);
            aRenderParams.setZoom(centerAndFillZoomValue);
            aHdrcRenderControl.setRenderParams(aRenderParams);
            aHdrcRenderControl.renderFinal();
        }

        // Set center and fill on series window manager
        if (the3dWindow.getOwner() instanceof Series3DWindowManager) {
            ((Series3DWindowManager)the3dWindow.getOwner()).setCenterAndFillMode(true, aRenderControl);
        }
        else {
            aRenderControl.setCenterAndFillMode(true);
        }
    }

    /**
     * Get the cursor for this command
     */
    @Override
    public Cursor getCursor() {
        return itsCursor;
    }

    @Override
    public void mousePressed(MouseEvent e, Object source) {
        super.mousePressed(e, source);
        AbstractSeries3DWindow series3DWindow = findSeries3DWindow(source);
        if (series3DWindow != null) {
            RenderControl renderControl = series3DWindow.getRenderControl();
            itsCurrentRenderParams = renderControl.getHdrcRenderParamsCached();
            if (itsCurrentRenderParams != null) {
                // Snapshot the zoom at press time so the drag starts from it. If the params are
                // missing, the previous value is kept; it starts at 0.
                itsCurrentZoomValue = itsCurrentRenderParams.getZoom();
            }
            else {
                itsLogger.warn("Unable to retrieve the current zoom value.");
            }
        }
        itsStartPoint = new Point(e.getPoint());
    }

    @Override
    public void mouseReleased(MouseEvent e, Object source) {
        super.mouseReleased(e, source);
        AbstractSeries3DWindow series3DWindow = findSeries3DWindow(source);
        if (series3DWindow != null) {
            updateInPlaceMprSeriesViewports(series3DWindow);
        }
        itsStartPoint = null;
    }

    /**
     * Handles the mouse dragging.
     *
     * @param theEvent The MouseEvent
     * @param source   The object to which the user intends to apply this command, e.g., a volume that can
     *                 render and/or apply annotations.
     */
    @Override
    public void mouseDragged(MouseEvent theEvent, Object source) {
        super.mouseDragged(theEvent, source);
        AbstractSeries3DWindow series3DWindow = findSeries3DWindow(source);
        if (series3DWindow != null) {
            int deltaY = itsStartPoint.y - theEvent.getY();
            // dragging down, zoom out
            if (deltaY != 0) {
                // Scale factor per drag event: 0.5% per pixel of vertical movement since the last
                // event. Screen y grows downward, so dragging up gives a positive deltaY. For
                // example, 20 px up gives 1.1 and 20 px down gives 0.9.
                float zoomDelta = 1.0f + (0.005f * deltaY);
                // A drag of 200 px or more downward in a single event would make the factor zero
                // or negative. Flooring it at 0.1 keeps the zoom positive and shrinks it at most
                // tenfold per event.
                if (zoomDelta < itsMinZoomDelta) {
                    zoomDelta = itsMinZoomDelta;
                }
                float newZoom = itsCurrentZoomValue * zoomDelta;
                // Store the clamped value that applyZoom returned, not newZoom. The next event
                // then multiplies from the real zoom, so a long drag past a limit doesn't build up
                // a hidden overshoot.
                itsCurrentZoomValue = applyZoom(series3DWindow, newZoom);
                updateForDFOV(itsCurrentZoomValue, series3DWindow);
                updateInPlaceMprSeriesViewports(series3DWindow);
            }
            // Reset the start point after every event so each delta is measured from the previous
            // event. This makes the factors compound, for example 1.1 * 1.1 over two 20 px steps.
            itsStartPoint = new Point(theEvent.getPoint());
        }
    }

    /**
     * In this zoom mode (incremental) zoom out when you spin the mouse backwards (wheel away from you)
     *
     * @param theEvent The event
     */
    @Override
    public void mouseWheelMoved(MouseWheelEvent theEvent, Object theSource) {
        super.mouseWheelMoved(theEvent, theSource);
        AbstractSeries3DWindow series3Dwindow = findSeries3DWindow(theSource);
        if (series3Dwindow != null){
                RenderControl renderControl = series3Dwindow.getRenderControl();
                // Only unit scrolling is handled; block scroll events are ignored.
                if (renderControl != null && theEvent.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL) {
                    int delta = theEvent.getWheelRotation();
                    itsCurrentRenderParams = renderControl.getHdrcRenderParamsCached();
                    if (itsCurrentRenderParams != null) {
                        // Additive steps of 0.05 per wheel notch. Rotation toward the user is
                        // positive and zooms in. For example, 3 notches from 1.0 gives 1.15.
                        float currentZoomValue = itsCurrentRenderParams.getZoom() + (delta * 0.05f);
                        float updatedZoomValue = applyZoom(series3Dwindow, currentZoomValue);
                        updateForDFOV(updatedZoomValue, series3Dwindow);
                        updateInPlaceMprSeriesViewports(series3Dwindow);
                    }
                    else {
                        itsLogger.warn("Unable to get the current zoom value from 3D render control.");
                    }
                }
            }
    }

    private void updateForDFOV(float zoomApplied, AbstractSeries3DWindow series3DWindow) {
        // Walk up five owner levels to reach the display-FOV setting. Listeners are notified only
        // when that setting is on.
        if (series3DWindow.getOwner().getOwner().getOwner().getOwner().getOwner().getDisplayFov()) {
            series3DWindow.notifyListeners(new ZoomChangedSeriesWindowEvent(series3DWindow, true));
        }
    }

    /**
     * Updates in-place MPR windows related to the given zoomed window for the adjusted zoom.
     * @param theZoomedWindow the window whose zoom was changed
     */
    private void updateInPlaceMprSeriesViewports(AbstractSeries3DWindow theZoomedWindow) {
        // Propagate only from MPR windows that are not owned by a Series3DWindowManager. applyZoom
        // and applyCenterAndFill never call back into this method, so updating related windows
        // does not recurse.
        if (theZoomedWindow instanceof SeriesMPRWindow && !(theZoomedWindow.getOwner() instanceof Series3DWindowManager)) {
            SeriesMPRWindow aZoomedMprWindow = (SeriesMPRWindow)theZoomedWindow;
            VOLUME_DATA_PARAMS aVdpForZoomedWindow = aZoomedMprWindow.getRenderControl()
                    .getHdrcVolumeDataParamsCached();
            // Capture the zoomed window's mode and zoom once, before any related window is
            // changed.
            boolean aZoomedWindowIsCenterAndFill = aZoomedMprWindow.getRenderControl().getCenterAndFillMode();
            float aZoomForZoomedWindow = aZoomedMprWindow.getRenderControl().getHdrcRenderParamsCached().getZoom();

            InPlace3dWindowManager aWindowManager = theZoomedWindow.getOwner().getOwner().getOwner()
                    .getInPlace3dWindowManager();
            List<SeriesMPRWindow> aRelatedMprWindows = aWindowManager
                    .getRelatedSeriesMPRWindows(theZoomedWindow.getImageSet(), null);

            for (SeriesMPRWindow aRelatedMprWindow : aRelatedMprWindows) {
                if (aRelatedMprWindow != aZoomedMprWindow) {
                    // A related window from the same series, compared by SeriesInstanceUID, gets
                    // its own center-and-fill so that it fills its own viewport. Any missing first
                    // image or owner falls through to the zoom conversion instead.
                    if (aZoomedWindowIsCenterAndFill && aZoomedMprWindow.getImageSet().getFirstImage() != null
                            && aZoomedMprWindow.getImageSet().getFirstImage().getOwner() != null
                            && aRelatedMprWindow.getImageSet().getFirstImage() != null
                            && aRelatedMprWindow.getImageSet().getFirstImage().getOwner() != null
                            && aZoomedMprWindow.getImageSet().getFirstImage().getOwner().getSeriesInstanceUID()
                                    .equals(aRelatedMprWindow.getImageSet().getFirstImage().getOwner()
                                            .getSeriesInstanceUID())) {
                        try {
                            applyCenterAndFill(aRelatedMprWindow);
                        }
                        catch (IOException anException) {
                            // A failure on one related window is logged and the loop moves on to
                            // the rest.
                            itsLogger.warn("Problem applying center and zoom to related window.", anException);
                        }
                    }
                    else {
                        VOLUME_DATA_PARAMS aVdpForRelatedWindow = aRelatedMprWindow.getRenderControl()
                                .getHdrcVolumeDataParamsCached();
                        // Convert the zoom between the two windows' volume data params. applyZoom
                        // still clamps the result to [0.25, 5.0].
                        applyZoom(aRelatedMprWindow, hdrcMath.convertZoom(aZoomForZoomedWindow, aVdpForZoomedWindow,
                                aVdpForRelatedWindow));
                    }
                }
            }
        }
    }

    /**
     * Get the zoom amounts supported by this feature
     */
    public static List<Integer> getFixedZoomAmounts() {
        // Read-only view. The backing list from Arrays.asList is also fixed in size.
        return Collections.unmodifiableList(itsFixedZoomAmounts);
    }
}
