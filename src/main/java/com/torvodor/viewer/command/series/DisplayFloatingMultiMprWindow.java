/*
 * Opens a floating container that holds a grouped set of 3D viewports built from the source's
 * first image set. execute parses the source and goes on to the inherited 3D pipeline only when a
 * related study window manager exists. build3d creates the grouped 3D study window and configures
 * its viewports. It restores them from XML nodes if setViewerParametersNodes was called first;
 * otherwise it copies the related series window's current display. It then wraps the study window
 * in a SeparateContainerWindow whose bounds come from local preferences. Build and configuration
 * failures are logged as warnings, not thrown.
 */
package com.torvodor.viewer.command.series;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.viewer.command.threed.SlabControl;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.SeparateContainerWindow;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.container.threed.Series3DWindow;
import com.torvodor.viewer.container.threed.Series3DWindowManager;
import com.torvodor.viewer.render3d.RenderContext;
import com.torvodor.viewer.render3d.RenderControl;
import com.torvodor.viewer.util.StudyUtils;
import com.fovia.hdrc.hdrcRenderControl;
import com.fovia.hdrcsrv.RENDER_PARAMS;

import java.awt.Rectangle;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

public class DisplayFloatingMultiMprWindow extends Display3dWindow {
	
    private static Logger itsLogger = Logger.getLogger(DisplayFloatingMultiMprWindow.class);
    /**
     * Serves both as the value compared with the restored 3D viewport's slab thickness and as the
     * thickness written to the active slab window.
     */
    private static final int DEFAULT_SLAB_THICKNESS = 4000;

    /**
     * Optional XML nodes in the order coronal, sagittal, axial, 3D; when null, build3d derives the
     * settings from the related series window instead.
     */
    protected Node[] itsViewerParametersNodes = null;

    /**
     * Assigned only once build3d has constructed the container; until then updateContainerTitle
     * ignores titles.
     */
    private SeparateContainerWindow itsContainerWindow;

    @Override
	protected String get3dOperation() {
		return "MPR Viewport";
	}

	@Override
	public void execute(Object theSource) {
		// parseSource runs before the check so that source-derived fields, such as
		// itsRelatedStudyWindowManager, are set; without a manager there is nowhere to create the
		// floating study window.
		parseSource(theSource);		
		if (itsRelatedStudyWindowManager == null) {
			itsLogger.warn("Display Floating Multi MPR requires a source study window manager.");
		} else {
			super.execute(theSource);
		}
	}

    /**
     * Must be called before execute to take effect; the array reference is stored as given and
     * needs at least four entries.
     */
    public void setViewerParametersNodes(Node[] theViewerParametersNodes) {
        itsViewerParametersNodes = theViewerParametersNodes;
    }
	
    @Override
    protected void build3d(List<RenderContext> theRenderContexts) {
        try {
            // Only the first render context and image set are used. If the manager is not a
            // Series3DWindowManager, the cast throws and the build is only logged.
            StudyWindow a3dStudyWindow = itsRelatedStudyWindowManager.createGroupedFloatable3DStudyWindow(
                    theRenderContexts.get(0), itsImageSets.get(0));

            Series3DWindowManager aSeries3dWindowManager
                    = (Series3DWindowManager) a3dStudyWindow.getSeriesWindowManager();
            if (itsViewerParametersNodes != null) {
                configureFromParametersNodes(aSeries3dWindowManager);
            } else {
                configure(aSeries3dWindowManager, theRenderContexts.get(0));
            }

            // Uses the same preference key that is passed to the container, falling back to
            // 1024x1024 at (0, 0) when nothing is stored.
            Rectangle aContainerRectangle = PreferenceManager.getInstance().getLocalPreferencesAsRectangle(
                    "separateMprWindow", new Rectangle(0, 0, 1024, 1024));

            itsContainerWindow = new SeparateContainerWindow(a3dStudyWindow,
                    aContainerRectangle.getSize(), aContainerRectangle.getLocation(), false, true,
                        itsRelatedStudyWindowManager.getStudyManager().getTitleBarStudyString(
                                itsImageSets.get(0).getStudy(), this::updateContainerTitle),
                        "separateMprWindow");

        } catch (Exception anException) {
            itsLogger.warn("Error building the floating multi-mpr 3d pipelines.", anException);
        }
    }

    private void updateContainerTitle(String title) {
        // Drops null titles and any call made while the container is still unassigned, for example
        // during its own construction.
        if (itsContainerWindow != null && title != null) {
            itsContainerWindow.setTitle(title);
        }
    }


    /**
     * Derives one RENDER_PARAMS and a centre-and-fill flag from the related window. A 2D source
     * supplies its first image's presentation state; a 3D source supplies its cached render range
     * and, in centre-and-fill mode, its zoom. These are applied to every viewport together with
     * the crop range and slice indicator settings. If nothing yields parameters, only the crop and
     * indicator settings are applied.
     */
    private void configure(Series3DWindowManager theSeries3dWindowManager, RenderContext theRenderContext) {
        try {
            RENDER_PARAMS aRenderParams = null;
            boolean anIsZoomInCenterAndFillMode = false;
            if (itsRelatedSeriesWindow instanceof Series2DWindow) {
                Series2DWindow aRelatedSeries2dWindow = (Series2DWindow) itsRelatedSeriesWindow;
                ImageWindow aFirstImageWindow = aRelatedSeries2dWindow.getFirstImageWindow();
                if ((aFirstImageWindow != null) && (aFirstImageWindow.getPresentationState() != null)) {
                    PresentationState aRelatedPresentationState = aFirstImageWindow.getPresentationState();

                    aRenderParams = new RENDER_PARAMS();

                    theRenderContext.updateRenderParamsFromPresentationState(aRenderParams,
                            aRelatedPresentationState,
                            canUsePresentationWindowLevel(aRelatedPresentationState,
                                    aFirstImageWindow.getSystemGenertedWindowLevel(aFirstImageWindow)));
                    // Nested try, so a failure here loses only the PET window/level step and not
                    // the zoom mode or viewport setup that follow.
                    try {
                        int[] aSystemWinLevelValues = new int[2];
                        // Both width and centre must be within 2 of the system values. Example:
                        // width 400 against 401 and centre 40 against 40 give differences 1 and 0,
                        // so the PET initial window/level is applied.
                        if (aFirstImageWindow.getRenderer() != null
                                && aFirstImageWindow.getRenderer().getSystemGeneratedWindowLevel(aSystemWinLevelValues)
                                && Math.abs(aRelatedPresentationState.getWindowWidth() - aSystemWinLevelValues[0]) < 2.0
                                && Math.abs(aRelatedPresentationState.getWindowCenter() - aSystemWinLevelValues[1]) < 2.0) {
                            theRenderContext.setInitialWindowLevelForPET(aRenderParams);
                        }
                    } catch (Exception anException) {
                        //This should not be a problem in the most cases...
                        itsLogger.warn("Could not obtain system generated window/level values.", anException);
                    }

                    // Scale-to-fit in the 2D presentation becomes centre-and-fill in the 3D
                    // viewports.
                    anIsZoomInCenterAndFillMode = (aRelatedPresentationState.getPresentationMode()
                            == PresentationState.PresentationMode.SCALE_TO_FIT);
                } else {
                    itsLogger.debug("Could not find an initial presentation state.");
                }
            } else if (itsRelatedSeriesWindow instanceof AbstractSeries3DWindow) {
                AbstractSeries3DWindow aRelatedSeries3dWindow = (AbstractSeries3DWindow) itsRelatedSeriesWindow;
                RenderControl aRelatedRenderControl = aRelatedSeries3dWindow.getRenderControl();
                if (aRelatedRenderControl != null) {
                    anIsZoomInCenterAndFillMode = aRelatedRenderControl.getCenterAndFillMode();
                    RENDER_PARAMS aRelatedRenderParams = aRelatedRenderControl.getHdrcRenderParamsCached();
                    if (aRelatedRenderParams != null) {
                        // Only the render range and, for centre-and-fill, the zoom are copied;
                        // Mask starts at 2048 and gains 0x40 with the zoom, giving 2048 | 0x40 =
                        // 2112.
                        aRenderParams = new RENDER_PARAMS();
                        aRenderParams.RenderRangeMin = aRelatedRenderParams.RenderRangeMin;
                        aRenderParams.RenderRangeMax = aRelatedRenderParams.RenderRangeMax;
                        aRenderParams.Mask = 2048;
                        if (anIsZoomInCenterAndFillMode) {
                            aRenderParams.Zoom = aRelatedRenderParams.Zoom;
                            aRenderParams.Mask |= 0x40;
                        }
                    }
                }
            }
            // Crop indices always come from the first image set's bounds. The same aRenderParams
            // instance goes to each viewport for which StudyUtils.isBTOImageSet is false.
            for (AbstractSeries3DWindow anAbstractSeries3dWindow : theSeries3dWindowManager.getAbstract3DWindows()) {
                anAbstractSeries3dWindow.setCropStartIndex(itsImageSetBounds.get(0).itsStartIndex);
                anAbstractSeries3dWindow.setCropEndIndex(itsImageSetBounds.get(0).itsEndIndex);
                if ((aRenderParams != null) && !StudyUtils.isBTOImageSet(anAbstractSeries3dWindow.getImageSet())) {
                    anAbstractSeries3dWindow.getRenderControl().setCenterAndFillMode(anIsZoomInCenterAndFillMode);
                    anAbstractSeries3dWindow.getRenderControl().setHdrcRenderParams(aRenderParams);
                }
                // The indicator settings follow the related window even when no render parameters
                // were derived.
                if (itsRelatedSeriesWindow != null) {
                    anAbstractSeries3dWindow
                            .setSlicePositionIndicatorVisible(itsRelatedSeriesWindow.isSlicePositionIndicatorVisible());
                    anAbstractSeries3dWindow.setSlicePositionIndicatorLocation(
                            itsRelatedSeriesWindow.getSlicePositionIndicatorLocation(), false);
                }
            }

        } catch (Exception anException) {
            itsLogger.warn("Error encountered while configuring 3D renderer.", anException);
        }
    }

    /**
     * Reads each viewport from its node in the fixed order. For render type 128 or 256, with the
     * 3D viewport linked and at the default thickness, it moves that thickness onto the active
     * slab window. With fewer than four nodes, the exception is thrown after the earlier viewports
     * are already read, and it is only logged.
     */
    private void configureFromParametersNodes(Series3DWindowManager theSeries3dWindowManager) {
        try {
            theSeries3dWindowManager.getCoronalViewport().readXML(itsViewerParametersNodes[0]);
            theSeries3dWindowManager.getSagittalViewport().readXML(itsViewerParametersNodes[1]);
            theSeries3dWindowManager.getAxialViewport().readXML(itsViewerParametersNodes[2]);
            theSeries3dWindowManager.get3DViewport().readXML(itsViewerParametersNodes[3]);


            //Now check if the 3D viewport is "linked" to 3D and has our default slab thickness.
            //In that situation we also need to set the 3D viewport to the active slab control
            Series3DWindow aSeries3dWindow = theSeries3dWindowManager.get3DViewport();
            int aRenderType = aSeries3dWindow.getRenderType();
            if ((aRenderType == 128)
                    || (aRenderType == 256)) {
                if (aSeries3dWindow.isLinkTo3D()
                        && (aSeries3dWindow.getRenderParams().getSlabThickness() == DEFAULT_SLAB_THICKNESS)) {
                    SlabControl aSlabControl = theSeries3dWindowManager.getSlabControl();
                    if (aSlabControl != null) {
                        AbstractSeries3DWindow aWindowForActiveSlabControl = aSlabControl.getActiveSlabControl();
                        if (aWindowForActiveSlabControl != null) {
                            //Make sure the window is not trying to update the 3D slab controls
                            //Just set the parameters on the 3D window directly
                            aWindowForActiveSlabControl.linkToThreeD(false);
                            RENDER_PARAMS aRenderParams = aWindowForActiveSlabControl.getRenderParams();
                            // Mask gains 0x4000 with the thickness before the parameters are
                            // pushed to the hdrcRenderControl in view mode 1.
                            aRenderParams.SlabThickness = DEFAULT_SLAB_THICKNESS;
                            aRenderParams.Mask |= 0x4000;
                            hdrcRenderControl aRenderControl = aWindowForActiveSlabControl.getRenderControl()
                                    .asHdrcRenderControl();
                            aRenderControl.setViewMode(1);
                            aRenderControl.setRenderParams(aRenderParams);
                        }
                    }
                }

            }
        } catch (Exception anException) {
            itsLogger.warn("Error encountered while configuring 3D renderer from parameters node.", anException);
        }
    }
}
