/*
 * Opens one MPR viewport that fuses a base image set with an overlay image set, either in place of
 * the related series window or in a new floating container. execute first looks for an overlay. It
 * splits the current image set into two parts that FusionUtils allows to fuse, or else picks
 * another series of the same study. Only once an overlay exists does it hand over to the parent's
 * two-argument execute. The build methods take two render contexts, base at index 0 and overlay at
 * index 1, and pair them with image set bounds 0 and 1.
 */
package com.torvodor.viewer.command.series;

import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.container.SeparateContainerWindow;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.container.SeriesWindowManager;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.container.threed.SeriesMPRWindow;
import com.torvodor.viewer.container.threed.SeriesMprFusionWindow;
import com.torvodor.viewer.fusion.FusionUtils;
import com.torvodor.viewer.model.ImageSet;
import com.torvodor.viewer.model.ImageSetElement;
import com.torvodor.viewer.model.ImageSetUtils;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.render3d.RenderContext;
import com.torvodor.viewer.render3d.RenderControl;
import com.torvodor.viewer.render3d.RenderControlFusion;
import com.fovia.hdrc.hdrcRenderControl;
import com.fovia.hdrcsrv.RENDER_PARAMS;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;
import java.util.Objects;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * A 3D display command which opens and displays a single fused MPR viewport in 3D.
 *
 * @see Display3dWindow
 */
public class DisplaySingleMprFusionWindow extends DisplaySingleMprWindow {

	private static Logger itsLogger = Logger.getLogger(DisplaySingleMprFusionWindow.class);

	/**
	 * Constructs a 3d MPR with default settings.
	 *
	 * @see SeriesMPRWindow
	 * @see Display3dWindow
	 */
	public DisplaySingleMprFusionWindow() {

	}

	/**
	 * Constructs a 3d MPR with the specified string defining the orientation of the operation.
	 *
	 * @param theOrientation - the orientation of the MPR display
	 */
	public DisplaySingleMprFusionWindow(String theOrientation) {
		super(theOrientation);
	}

	/**
	 * Constructs a 3d MPR with the specified parameters.
	 *
	 * @param theInPlace - nonzero if the operation will replace the selected series/view;
	 *           zero otherwise
	 * @see SeriesMPRWindow
	 * @see Display3dWindow
	 */
	public DisplaySingleMprFusionWindow(int theInPlace) {
		super(theInPlace);
	}

	@Override
	public boolean isSupported(StudyManager theStudyManager, Study theStudy,
			ReadOnlyImageSet theImageSet, int theElementIndex) {
		boolean anIsSupported = false;
		// Returns false for a null image set, a failed split or any count other than two; unlike
		// execute, it does not search other series for an overlay.
		if (theImageSet != null) {
			final List<ImageSet> anImageSetList = ImageSetUtils.splitImageSet(theImageSet, true);
			if (anImageSetList != null && anImageSetList.size() == 2) {
				anIsSupported = FusionUtils.isFusionAllowed(anImageSetList.get(0), anImageSetList.get(1));
			}
		}
		return anIsSupported;
	}

	@Override
	protected String get3dOperation() {
		return super.get3dOperation() + " (Fused)";
	}

	@Override
	public void execute(Object theSource) {
		parseSource(theSource);

		// A related MPR window passes on its base orientation when no orientation was given at
		// construction.
		if (itsBaseOrientation == null && (itsRelatedSeriesWindow instanceof SeriesMPRWindow)) {
			itsBaseOrientation = ((SeriesMPRWindow) itsRelatedSeriesWindow).getBaseOrientation();
		}
		// Overlay search runs only when no overlay is set yet. It tries the split first, and
		// searches the study's other series only if the split did not produce an allowed pair.
		if (getOverlayImageSet() == null && getImageSet() != null) {
			// Check if the current image set can be split
			final List<ImageSet> anImageSetList = ImageSetUtils.splitImageSet(getImageSet(), true);
			if (anImageSetList != null && anImageSetList.size() == 2) {
				if (FusionUtils.isFusionAllowed(anImageSetList.get(0), anImageSetList.get(1))) {
					setImageSet(anImageSetList.get(0));
					setOverlayImageSet(anImageSetList.get(1));
				}
			}
			// Check for a series that can be fused with the current image set
			if (getOverlayImageSet() == null) {
				final ImageSetElement aBaseImageSetElement = getImageSet().getImageSetElement(0);
				if (aBaseImageSetElement != null) {
					Image aBaseImage = aBaseImageSetElement.getImage();
					Series aBaseSeries = aBaseImage.getOwner();
					Study aBaseStudy = aBaseSeries.getOwner();

					if (FusionUtils.isSupportedImageSet(getImageSet())) {
						// The loop does not stop at a match, so when several series qualify, the
						// last allowed one in the study's series list becomes the overlay.
						for (final Series anOverlaySeries : aBaseStudy.getSeriesList()) {
							// Attempt to fuse with Series other than the current image set's parent series
							if (Objects.equals(anOverlaySeries, aBaseSeries)
									|| !FusionUtils.isSupportedSeries(anOverlaySeries)) {
								continue;
							}
							final ReadOnlyImageSet anOverlayImageSet = new ImageSet(anOverlaySeries);
							if (FusionUtils.isFusionAllowed(getImageSet(), anOverlayImageSet)) {
								setOverlayImageSet(anOverlayImageSet);
							}
						}
					}
				}
			}
		}
		// Without an overlay the command logs an error and builds nothing.
		if (getOverlayImageSet() == null) {
			itsLogger.error("In-Place Fusion has no overlay image set to operate on.");
		} else {
			super.execute(theSource, true);
		}
	}

	@Override
	protected void buildInPlace3d(List<RenderContext> theRenderContexts) {
		try {
			SeriesMprFusionWindow aSeriesMprFusionWindow;
			SeriesWindowManager aSeriesWindowManager = itsRelatedSeriesWindow.getOwner();
			Rectangle aBounds = itsRelatedSeriesWindow.getBounds();
			// The fused window takes the related window's bounds minus the title bar inset.
			aBounds.height -= getTitleBarInsetHeight();
			aSeriesMprFusionWindow = new SeriesMprFusionWindow(aSeriesWindowManager, getImageSet(),
					getOverlayImageSet(), theRenderContexts.get(0), theRenderContexts.get(1),
					itsBaseOrientation, aBounds);
			aSeriesMprFusionWindow.setBaseCropIndexRange(itsImageSetBounds.get(0).itsStartIndex,
					itsImageSetBounds.get(0).itsEndIndex);
			aSeriesMprFusionWindow.setOverlayCropIndexRange(itsImageSetBounds.get(1).itsStartIndex,
					itsImageSetBounds.get(1).itsEndIndex);
			RenderControl aRenderControl = aSeriesMprFusionWindow.getRenderControl();
			// One RENDER_PARAMS object serves both layers in turn. It is first filled for the base
			// from getInitialRenderParams and context 0's PET window/level. It is then overwritten
			// with mask 2048, the overlay's system generated min/max and context 1's PET
			// window/level for layer 1.
			RENDER_PARAMS aRenderParams = new RENDER_PARAMS();
			final boolean anIsZoomInCenterAndFillMode = getInitialRenderParams(aRenderParams,
					theRenderContexts.get(0), aSeriesMprFusionWindow);
			theRenderContexts.get(0).setInitialWindowLevelForPET(aRenderParams);
			aRenderControl.setCenterAndFillMode(anIsZoomInCenterAndFillMode);
			aRenderControl.setHdrcRenderParams(aRenderParams);
			long[] aRenderRangeMinAndMax = aSeriesMprFusionWindow.getRenderContextOverlay()
					.getSystemGeneratedMinMax();
			aRenderParams.setMask(2048);
			// The min/max arrive as long and are narrowed to int.
			aRenderParams.setRenderRangeMin((int) aRenderRangeMinAndMax[0]);
			aRenderParams.setRenderRangeMax((int) aRenderRangeMinAndMax[1]);
			theRenderContexts.get(1).setInitialWindowLevelForPET(aRenderParams);
			((RenderControlFusion) aRenderControl).setRenderParamsSpecific(1, aRenderParams, true);
			String aOverModality = aSeriesMprFusionWindow.getImageSetOverlay().getImageSetElement(0)
					.getImage().getOwner().getModality();
			final int aIndex;
			// Selects the layer that gets the Hot Iron colour map: the overlay (1) if its modality
			// is PT or NM, else the base (0) if it is, else none (-1). Example: a CT base with a
			// PT overlay gives 1, and MR with CT gives -1.
			if (aOverModality.equalsIgnoreCase("PT")
					|| aOverModality.equalsIgnoreCase("NM")) {
				aIndex = 1;
			} else {
				String aBaseModality = aSeriesMprFusionWindow.getImageSetBase().getImageSetElement(0)
						.getImage().getOwner().getModality();
				if (aBaseModality.equalsIgnoreCase("PT")
						|| aBaseModality.equalsIgnoreCase("NM")) {
					aIndex = 0;
				} else {
					aIndex = -1;
				}
			}
			if (aIndex >= 0) {
				int aImageIndex = aIndex;
				SeriesMprFusionWindow aWindowToSetColourMap = aSeriesMprFusionWindow;
				// The colour map is applied on the Swing event thread after this method has
				// returned.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						aWindowToSetColourMap.setColourMap("Hot Iron", aImageIndex);
					}
				});
			}
			// Now copy the parent series window state to the 3d window, and replace it
			if (itsRelatedSeriesWindow instanceof Series2DWindow) {
				aSeriesMprFusionWindow.retainParentSeries2DWindowBlob(
						new Series2DWindow.Series2DWindowBlob((Series2DWindow) itsRelatedSeriesWindow));
			} else if (itsRelatedSeriesWindow instanceof AbstractSeries3DWindow) {
				// The parent 2D state moves from the old 3D window to the new one and is cleared
				// on the old, so only the replacement holds it.
				aSeriesMprFusionWindow.retainParentSeries2DWindowBlob(
						((AbstractSeries3DWindow) itsRelatedSeriesWindow).getParentSeries2DWindowBlob());
				((AbstractSeries3DWindow) itsRelatedSeriesWindow).retainParentSeries2DWindowBlob(null);
			}
			replaceRelatedWindowWithNewWindow(aSeriesMprFusionWindow);
		} catch (Exception anException) {
			itsLogger.warn("Error building the in-place 3d pipeline.", anException);
		}
	}

	@Override
	protected void buildFloating3d(List<RenderContext> theRenderContexts) {
		try {
			StudyWindow a3dStudyWindow = itsRelatedStudyWindowManager.createEmptyFloatableStudyWindow(
					itsRelatedStudyWindowManager.getPrimaryStudyWindow(), itsImageSets.get(0).getStudy(),
					null);
			SeriesWindowManager aSeriesWindowManager = a3dStudyWindow.getSeriesWindowManager();
			// The empty study window's first series window becomes itsRelatedSeriesWindow. The
			// bounds and the replacement therefore refer to that placeholder, and the field stays
			// overwritten afterwards.
			itsRelatedSeriesWindow = (AbstractSeriesWindow) aSeriesWindowManager.getWindows()[0];
			Rectangle aBounds = itsRelatedSeriesWindow.getBounds();
			aBounds.height -= getTitleBarInsetHeight();
			SeriesMprFusionWindow aSeriesMprFusionWindow = new SeriesMprFusionWindow(aSeriesWindowManager,
					getImageSet(), getOverlayImageSet(), theRenderContexts.get(0), theRenderContexts.get(1),
					itsBaseOrientation, aBounds);
			// Precedence: explicit itsRenderParams, then the stored XML node, then defaults; only
			// one source is applied.
			if (itsRenderParams != null) {
				configureFromRenderParams(aSeriesMprFusionWindow);
			} else {
				if (itsViewerParametersNode != null) {
					configureFromParametersNode(aSeriesMprFusionWindow);
				} else {
					configureFromDefaults(aSeriesMprFusionWindow);
				}
			}
			replaceRelatedWindowWithNewWindow(aSeriesMprFusionWindow);
			// The container starts at 512x512 at (0, 0) with an empty title. It then takes the
			// study title string, with container::setTitle passed as the callback argument.
			SeparateContainerWindow container = new SeparateContainerWindow(a3dStudyWindow,
					new Dimension(512, 512), new Point(0, 0), false, "");
			final String title = a3dStudyWindow.getStudyManager().getTitleBarStudyString(
					itsImageSets.get(0).getStudy(), container::setTitle);
			container.setTitle(title);
		} catch (Exception anException) {
			itsLogger.warn("Error building the floating 3d pipeline.", anException);
		}
	}

	@Override
	protected void configureFromDefaults(AbstractSeries3DWindow theSeries3dWindow) {
		try {
			theSeries3dWindow.setCropStartIndex(itsImageSetBounds.get(0).itsStartIndex);
			theSeries3dWindow.setCropEndIndex(itsImageSetBounds.get(0).itsEndIndex);
			theSeries3dWindow.setBaseOrientation(itsBaseOrientation);
			theSeries3dWindow.setRenderType(itsRenderType);
			hdrcRenderControl aRenderControl = theSeries3dWindow.getRenderControl().asHdrcRenderControl();
			RENDER_PARAMS aRenderParams = aRenderControl.getRenderParamsCached();
			aRenderParams.Mask |= 0x4000;
			if ((itsRenderType == 128) || (itsRenderType == 256)) {
				theSeries3dWindow.setSlabMode(false);
				aRenderParams.SlabThickness = 4000.0F;
				if (aRenderControl != null) {
					aRenderControl.setRenderParams(aRenderParams);
					aRenderControl.setViewMode(1);
				}
			} else {
				// Default for MPR
				aRenderParams.FlagsMask = 32;
				aRenderParams.Flags = 32;
				theSeries3dWindow.setSlabMode(true);
				if (aRenderControl != null) {
					aRenderControl.setRenderParams(aRenderParams);
					aRenderControl.setViewMode(0);
				}
			}
		} catch (Exception anException) {
			itsLogger.warn("Error encountered while configuring 3D renderer.", anException);
		}
	}

	@Override
	protected void configureFromParametersNode(AbstractSeries3DWindow theSeries3dWindow) {
		try {
			theSeries3dWindow.readXML(itsViewerParametersNode);
		} catch (Exception anException) {
			itsLogger.warn("Error encountered while configuring 3D renderer from parameters node.",
					anException);
		}
	}
}
