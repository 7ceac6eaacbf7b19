/*
 * Mouse command that moves the slice shown in a 3D or MPR window by the vertical drag distance. A
 * press records the start Y. Each drag takes the delta from the last handled Y, picks a cursor for
 * the direction, and possibly flips the sign for reversed or BTO image sets. It then multiplies a
 * translation onto the window's cached render transform and moves the start Y forward, so every
 * drag step applies only its own increment. After a valid move, cross-reference lines are
 * refreshed and linked viewports follow, depending on the owner and window type. A release clears
 * skim mode and resets the state.
 */
package com.torvodor.viewer.command.threed;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.CursorManager;
import com.torvodor.viewer.container.SeriesWindowManager;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.container.threed.InPlace3dWindowManager;
import com.torvodor.viewer.container.threed.Series3DWindow;
import com.torvodor.viewer.container.threed.Series3DWindowManager;
import com.torvodor.viewer.container.threed.SeriesMPRWindow;
import com.torvodor.viewer.container.threed.hdrcMath;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.render3d.RenderControl;
import com.torvodor.viewer.render3d.RenderControlFusion;
import com.fovia.hdrcsrv.MATRIX44D;
import com.fovia.hdrcsrv.RENDER_PARAMS;
import com.fovia.hdrcsrv.VECTOR3D;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

public class AutoSkimming extends Common3DCommand {
    private static final Logger itsLogger = org.apache.log4j.Logger.getLogger(AutoSkimming.class);
    /**
     * Cursors are loaded once per class, all with the hotspot at 15,15.
     */
    private static final Cursor SKIM_DEFAULT_CURSOR = CursorManager.getCustomCursor("cursors/SkimCursor.png", 15, 15);
    private static final Cursor SKIM_UP_CURSOR = CursorManager.getCustomCursor("cursors/SkimMinusUpCursor.png", 15, 15);
    private static final Cursor SKIM_DOWN_CURSOR = CursorManager.getCustomCursor("cursors/SkimPlusDownCursor.png", 15, 15);

    /**
     * Null until the first drag or release, in which case getCursor falls back to the default skim
     * cursor.
     */
    private Cursor itsCursor;

    /**
     * Y of the last handled mouse point, not necessarily the press point.
     */
    private int itsStartY = 0;

    @Override
    public Cursor getCursor() {
        if (itsCursor != null) return itsCursor;
        return SKIM_DEFAULT_CURSOR;
    }

    @Override
    public void mousePressed(MouseEvent theEvent, Object theSource) {
        super.mousePressed(theEvent, theSource);
        if (theEvent.isConsumed()) ;
        // The start Y is recorded whether or not the superclass consumed the press.
        itsStartY = theEvent.getY();
    }

    @Override
    public void mouseDragged(MouseEvent theEvent, Object theSource) {
        super.mouseDragged(theEvent, theSource);
        // When the superclass handles the drag, skimming is skipped and the start Y is not
        // advanced.
        if (theEvent.isConsumed()) return;
        assert theSource != null;
        AbstractSeries3DWindow aSeries3DWindow = findSeries3DWindow(theSource);
        assert aSeries3DWindow != null;

        int aDelta = 0;
        int aPointY = theEvent.getPoint().y;

        // Skim mode is set on every drag and cleared only in mouseReleased.
        aSeries3DWindow.setSkimMode(true);

        // For example, start Y 100 with the pointer at 112 gives +12 and the down cursor.
        aDelta = getSkimAmount(aSeries3DWindow, aDelta, aPointY);
        boolean oppositeDirectionDelta = false;
        ReadOnlyImageSet imageSet = aSeries3DWindow.getImageSet();
        if (imageSet != null) {
            // The two conditions each toggle the direction, so a reversed BTO set with the MG
            // preference on (the default is true) ends up not flipped.
            oppositeDirectionDelta = imageSet.isImageIndexReversed();
            if (imageSet.isBTOImageSet()
                    && PreferenceManager.getInstance().getPreferenceForModalityAsBoolean("IHETomoScrolling", "MG", true)) {
                oppositeDirectionDelta = !oppositeDirectionDelta;
            }
        }
        skimThroughVolume(aSeries3DWindow, aDelta, oppositeDirectionDelta);
        // Advancing the start makes a drag 100→112→115 apply +12 and then +3, rather than +12 and
        // then +15.
        itsStartY = aPointY;
        theEvent.consume();
    }

    /**
     * Every branch assigns the delta, so the incoming value is never returned. When Y is
     * unchanged, only the field reverts to the default cursor; setCursor is not called, so the
     * window keeps its last cursor.
     */
    private int getSkimAmount(AbstractSeries3DWindow theSeries3DWindow, int theDelta, int thePointY) {
        if (thePointY > itsStartY) {
            itsCursor = SKIM_DOWN_CURSOR;
            theSeries3DWindow.setCursor(itsCursor);
            theDelta = thePointY - itsStartY;
        } else if (thePointY < itsStartY) {
            itsCursor = SKIM_UP_CURSOR;
            theSeries3DWindow.setCursor(itsCursor);
            theDelta = thePointY - itsStartY;
        } else if (thePointY == itsStartY) {
            itsCursor = SKIM_DEFAULT_CURSOR;
            theDelta = 0;
        }
        return theDelta;
    }

    @Override
    public void mouseReleased(MouseEvent theEvent, Object theSource) {
        super.mouseReleased(theEvent, theSource);
        assert theSource != null;
        AbstractSeries3DWindow aSeries3DWindow = findSeries3DWindow(theSource);
        assert aSeries3DWindow != null;
        // Release does not check whether the event was consumed, so skim mode is always cleared.
        aSeries3DWindow.setSkimMode(false);
        aSeries3DWindow.repaint();
        itsStartY = 0;
        itsCursor = SKIM_DEFAULT_CURSOR;
    }

    /**
     * Applies the same translation scheme as auto-scroll: an identity matrix with m34 set to
     * ±delta, multiplied on the right of the cached transform. If the result is not a valid
     * transformation, nothing is applied and no linked viewport is touched.
     */
    private void skimThroughVolume(AbstractSeries3DWindow theSeries3DWindow, int theDelta, boolean theOppositeDirectionDelta) {
        int deltaY = theDelta;

        if (theSeries3DWindow != null) {
            RENDER_PARAMS aRenderParameter = new RENDER_PARAMS();
            MATRIX44D mnew = null;
            MATRIX44D mtra = null;

            assert theSeries3DWindow.getRenderControl() != null;
            RenderControl aRenderControl = theSeries3DWindow.getRenderControl();

            mtra = new MATRIX44D();
            mtra.setIdentity();
            // For example, a delta of 12 with the direction flipped gives m34 = -12.
            mtra.m34 = theOppositeDirectionDelta ? -deltaY : deltaY;

            RENDER_PARAMS singleRP = null;
            assert aRenderControl.getHdrcRenderParamsCached() != null;
            singleRP = aRenderControl.getHdrcRenderParamsCached();
            MATRIX44D transformMatrix = singleRP.Transform;
            mnew = transformMatrix.mul(mtra);
            aRenderParameter.setMask(65598);
            aRenderParameter.setTransform(mnew);

            if (aRenderControl.isValidTransformation(aRenderParameter.Transform)) {
                try {
                    aRenderControl.setHdrcRenderParams(aRenderParameter);
                    // An IOException here is only logged; linked viewports below are still
                    // updated.
                    updateCrossReferenceLine(theSeries3DWindow);
                } catch (IOException anException) {
                    itsLogger.warn("error in setting render parameters during skimming.", anException);
                }

                // Grouped viewports under a Series3DWindowManager sync the paired 3D or slab view.
                // Under any other owner, only MPR windows push their offset to related in-place
                // MPR windows.
                if (theSeries3DWindow.getOwner() instanceof Series3DWindowManager) {
                    if (theSeries3DWindow.isGroupedViewPort()) {
                        if (theSeries3DWindow instanceof SeriesMPRWindow) {
                            updateLinked3DViewport(theSeries3DWindow);
                        } else if (theSeries3DWindow instanceof Series3DWindow) {
                            this.updateLinkedMPRViewport(theSeries3DWindow, theDelta, theOppositeDirectionDelta);
                        }
                    }
                } else if (theSeries3DWindow instanceof SeriesMPRWindow) {
                    // Fusion controls in registration mode skip the in-place sync.
                    if (!(aRenderControl instanceof RenderControlFusion) || !((RenderControlFusion) aRenderControl).isInRegistrationMode()) {
                        updateInPlaceMprViewports(theSeries3DWindow);
                    }
                }
            }
        }
    }

    /**
     * Finds the MPR windows that share the image set and base orientation through the owner chain
     * three levels up. It excludes the source so its own transform is not reset. Each remaining
     * window gets an identity transform carrying the source's offset vector, with one params
     * object reused for all. A failure on one window is logged and the loop continues.
     */
    private void updateInPlaceMprViewports(AbstractSeries3DWindow thePagedSeries3DWindow) {
        InPlace3dWindowManager aWindowManager = thePagedSeries3DWindow.getOwner().getOwner().getOwner().getInPlace3dWindowManager();
        List<SeriesMPRWindow> aRelatedMprWindows = aWindowManager.getRelatedSeriesMPRWindows(
                thePagedSeries3DWindow.getImageSet(),
                new RenderControl.Orientation3D[]{thePagedSeries3DWindow.getRenderControl().getBaseOrientation()}
        );
        if (aRelatedMprWindows.contains(thePagedSeries3DWindow)) {
            aRelatedMprWindows.remove(thePagedSeries3DWindow);
        }
        RENDER_PARAMS aRenderParams = new RENDER_PARAMS();
        aRenderParams.setMask(14);
        aRenderParams.Transform = new MATRIX44D(hdrcMath.IDENTITY_MATRIX);
        aRenderParams.Transform.setOffsetVector(thePagedSeries3DWindow.getRenderControl().getHdrcRenderParamsCached().getTransform().getOffsetVector());
        for (AbstractSeries3DWindow aRelatedMprWindow : aRelatedMprWindows) {
            RenderControl aRenderControl = aRelatedMprWindow.getRenderControl();
            try {
                aRenderControl.setHdrcRenderParams(aRenderParams);
            } catch (IOException anException) {
                itsLogger.warn("Problem setting params for related window.", anException);
            }
        }
    }

    /**
     * Moves the linked 3D viewport's offset to the manager's point of intersection. Nothing
     * happens when there is no 3D viewport or no intersection point.
     */
    private void updateLinked3DViewport(AbstractSeries3DWindow theSeries3DWindow) {
        Series3DWindow aGet3DViewport = null;
        RENDER_PARAMS a3DRenderParams = new RENDER_PARAMS();

        if (theSeries3DWindow.getOwner() instanceof Series3DWindowManager) {
            Series3DWindowManager aSeries3DWindowManager = (Series3DWindowManager) theSeries3DWindow.getOwner();
            aGet3DViewport = aSeries3DWindowManager.get3DViewport();
            if (aGet3DViewport != null) {
                VECTOR3D aPointOfIntersection = aSeries3DWindowManager.getPointOfIntersection();
                if (aPointOfIntersection != null) {

                    a3DRenderParams.Transform.setOffsetVector(aPointOfIntersection);
                    a3DRenderParams.setMask(14);

                    try {
                        aGet3DViewport.getRenderControl().setHdrcRenderParams(a3DRenderParams, false);
                    } catch (IOException anException) {
                        itsLogger.warn("Error while setting the render parameters.", anException);
                    }
                }
            }
        }
    }

    /**
     * Applies the same delta and direction to the active slab window's transform. An invalid
     * result is dropped silently, and no cross-reference refresh happens here.
     */
    private void updateLinkedMPRViewport(AbstractSeries3DWindow theSeries3DWindow, double theDelta, boolean theOppositeDirectionDelta) {
        if (theSeries3DWindow.getOwner() instanceof Series3DWindowManager) {
            Series3DWindowManager aSeries3DWindowManager = (Series3DWindowManager) theSeries3DWindow.getOwner();
            RENDER_PARAMS aRenderParameter = new RENDER_PARAMS();
            MATRIX44D mnew = null;
            MATRIX44D mtra = null;

            SlabControl aSlabControl = aSeries3DWindowManager.getSlabControl();
            if (aSlabControl != null) {
                AbstractSeries3DWindow anActiveSlabControl = aSlabControl.getActiveSlabControl();
                if (anActiveSlabControl != null) {
                    mtra = new MATRIX44D();
                    mtra.setIdentity();
                    mtra.m34 = theOppositeDirectionDelta ? -theDelta : theDelta;

                    RenderControl aRenderControl = anActiveSlabControl.getRenderControl();
                    RENDER_PARAMS singleRP = null;
                    assert aRenderControl.getHdrcRenderParamsCached() != null;
                    singleRP = aRenderControl.getHdrcRenderParamsCached();
                    MATRIX44D transformMatrix = singleRP.Transform;
                    mnew = transformMatrix.mul(mtra);
                    aRenderParameter.setMask(65598);
                    aRenderParameter.setTransform(mnew);

                    if (aRenderControl.isValidTransformation(aRenderParameter.Transform)) {
                        try {
                            aRenderControl.setHdrcRenderParams(aRenderParameter);
                        } catch (IOException anException) {
                            itsLogger.warn("error in setting render parameters during skimming.", anException);
                        }
                    }
                }
            }
        }
    }

    /**
     * A Series3DWindowManager owner updates its own lines; any other owner delegates to the
     * in-place manager three owners up. The owner is repainted in both cases.
     */
    private void updateCrossReferenceLine(AbstractSeries3DWindow series3DWindow) throws IOException {
        SeriesWindowManager owner = series3DWindow.getOwner();
        if (owner instanceof Series3DWindowManager) {
            ((Series3DWindowManager) owner).updateAllCrossReferenceLine();
        } else {
            owner.getOwner().getOwner().getInPlace3dWindowManager().updateCrossReferences();
        }
        owner.repaint();
    }
}
