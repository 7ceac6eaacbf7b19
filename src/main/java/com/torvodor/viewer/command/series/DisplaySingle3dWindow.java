/*
 * Builds a 3D view of a series, either replacing an existing series window in place or opening it
 * in a separate floating study window. Callers set the orientation, render type, in-place flag and
 * an optional template or XML parameter node first. execute then checks that the needed source and
 * parameters are present before handing over to the superclass. build3d routes to the in-place or
 * floating builder. The in-place builder seeds render parameters from the related 2D or 3D window
 * and from sibling MPR viewports. The floating builder configures its viewport from a template XML
 * string, a parameter node, or defaults, in that order of preference.
 */
package com.torvodor.viewer.command.series;

import com.torvodor.preferences.EnumPreferenceTypes;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.presentation.xml.XMLPrintStream;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.viewer.command.threed.SpinningMipToggle;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.SeparateContainerWindow;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.container.SeriesWindowManager;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.container.threed.InPlace3dWindowManager;
import com.torvodor.viewer.container.threed.Series3DWindow;
import com.torvodor.viewer.container.threed.Series3DWindowManager;
import com.torvodor.viewer.container.threed.SeriesMPRWindow;
import com.torvodor.viewer.render3d.RenderContext;
import com.torvodor.viewer.render3d.RenderControl;
import com.torvodor.viewer.render3d.RenderControlFusion;
import com.fovia.hdrc.hdrcRenderControl;
import com.fovia.hdrcsrv.RENDER_PARAMS;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DisplaySingle3dWindow extends Display3dWindow {
	
	/**
	 * Shared by all instances; every build failure in this class is logged as a warning here
	 * rather than thrown.
	 */
	private static final Logger itsLogger = Logger.getLogger(DisplaySingle3dWindow.class);
	
	/**
	 * Stays null until set; get3dOperation and execute treat null as "no orientation chosen".
	 */
	protected RenderControl.Orientation3D itsBaseOrientation = null;
	/**
	 * -1 means unset. execute refuses to build from orientation alone while it is -1. The builders
	 * test the values 0, 128, 256, 512 and 2048 directly.
	 */
	protected int itsRenderType = -1;
	/**
	 * Parsed window settings that readXML applies. configureFromRenderParams also overwrites it
	 * with the node it finds.
	 */
	protected Node itsViewerParametersNode = null;
	/**
	 * XML text captured by setTemplateWindow. When present, it takes precedence over
	 * itsViewerParametersNode in the floating build.
	 */
	protected String itsRenderParams = null;
	/**
	 * Selects buildInPlace3d when true and buildFloating3d when false. It also decides which
	 * related object execute requires.
	 */
	protected boolean itsInPlace = false;
	/**
	 * Read only by the floating build, which also forces it to true when itsRenderType is 0.
	 */
	protected boolean itsIsMPR = false;
	/**
	 * Nothing in this class sets it. When true, it makes get3dOperation report "Spinning", and the
	 * in-place MIP build starts the spin.
	 */
	protected boolean itsStartInSpinningMipMode = false;

	
	/**
	 * Constructs a new DisplaySingle3dWindow instance.
	 */
	public DisplaySingle3dWindow()
	{
	}
	
	/**
	 * Constructs a new DisplaySingle3dWindow instance.
	 * @param theInPlace Set to 0 for non-in-place, set (any other value than 0) for in-place.
	 */
	public DisplaySingle3dWindow(int theInPlace)
	{
		// Any nonzero value means in-place, so both 1 and -1 give true.
		this();
		itsInPlace = (theInPlace != 0);
	}
	
	@Override
	protected String get3dOperation()
	{
		// The label is built as orientation word, a space, then render-type word. For example, an
		// axial orientation with type 2048 gives "Axial MIP". A type not listed leaves just "Axial
		// " with a trailing space.
		String anOperation = "";
		// Spinning mode wins over any orientation. Each later branch needs a non-null orientation,
		// so null falls through to "3D".
		if (itsStartInSpinningMipMode) {
			anOperation += "Spinning";
		} else if (itsBaseOrientation != null && itsBaseOrientation.isInSamePlane(RenderControl.AXIAL_ORIENTATION)) {
			anOperation += "Axial";
		} else if (itsBaseOrientation != null && itsBaseOrientation.isInSamePlane(RenderControl.CORONAL_ORIENTATION)) {
			anOperation += "Coronal";
		} else if (itsBaseOrientation != null && itsBaseOrientation.isInSamePlane(RenderControl.SAGITTAL_ORIENTATION)) {
			anOperation += "Sagittal";
		} else if (itsBaseOrientation != null && itsBaseOrientation == RenderControl.Orientation3D.ALIGNED) {
			anOperation += "Aligned";
		} else {
			anOperation += "3D";
		}
		
		anOperation += ( " " );
		if (itsRenderType == 0) {
			anOperation += "MPR";
		} else if ((itsRenderType == 2048)
				|| (itsRenderType == 512)) {
			anOperation += "MIP";
		} else if (itsRenderType == 128) {
			anOperation += "Volume";
		}
		
		return anOperation;
	}
	
	@Override
	public void execute(Object theSource)
	{
		// parseSource runs first so that the related window and manager fields checked below are
		// filled from the source.
		parseSource(theSource);
		
		// In-place replacement needs a window to replace; floating mode instead needs a study
		// window manager to create the new study window.
		if (itsInPlace && itsRelatedSeriesWindow == null) {
			itsLogger.warn("Display In-Place 3D requires a source series window.");
		} else if (itsInPlace == false && itsRelatedStudyWindowManager == null) {
			itsLogger.warn("Display Floating 3D requires a source study window manager.");
		} else if (itsViewerParametersNode != null || itsRenderParams != null
				|| itsBaseOrientation != null && itsRenderType != -1) {
			super.execute(theSource);
		} else {
			itsLogger.warn("Display 3D requires render parameters.");
		}
	}
	
	/**
	 * Sets the base orientation value for the command.
	 */
	public void setBaseOrientation(RenderControl.Orientation3D theBaseOrientation)
	{
		itsBaseOrientation = theBaseOrientation;
	}
	
	/**
	 * Sets the render type value for the command.
	 */
	public void setRenderType(int theRenderType)
	{
		itsRenderType = theRenderType;
	}
	
	public boolean getIsMPR() {
		return itsIsMPR;
	}
	
	public void setIsMPR(boolean theIsMPR) {
		itsIsMPR = theIsMPR;
	}
	
	/**
	 * Sets the viewer parameters node for the command. This node is an Xml-node
	 * created from the method {@link AbstractSeries3DWindow#writeXML(XMLPrintStream)}
	 */
	public void setViewerParametersNode(Node theViewerParametersNode)
	{
		itsViewerParametersNode = theViewerParametersNode;
	}
	
	/**
	 * This method allows the user to set a template 3D window from which the rendering settings
	 * 		are derived.
	 * @param theTemplateWindow The 3d Window from which to derive the rendering settings.
	 */
	public void setTemplateWindow(AbstractSeries3DWindow theTemplateWindow)
	{
		// On any failure, itsRenderParams keeps its previous value, which is null if never set,
		// and execute may then reject the command.
		try {
			// Convert the template window's settings into a string
			ByteArrayOutputStream aByteArrayOutputStream = new ByteArrayOutputStream();
			// This changes the template window itself before writing, so the XML is written with
			// grouped-viewport mode off.
			theTemplateWindow.setIsGroupedViewPort(false);
			theTemplateWindow.writeXML(new XMLPrintStream(aByteArrayOutputStream));
			// Uses the platform default charset, the same one configureFromRenderParams uses when
			// it turns the string back into bytes.
			itsRenderParams = aByteArrayOutputStream.toString();
		} catch (Exception anException) {
			itsLogger.warn("Error while creating rendering parameters from template window.", anException);
		}
	}
	
	/**
	 * This method sets whether or not the 3D window will be rendered in-place or separately.
	 */
	public void setInPlace(boolean theInPlace)
	{
		itsInPlace = theInPlace;
	}
	
	@Override
	protected void build3d(List<RenderContext> theRenderContexts)
	{
		if (itsInPlace) {
			// Only the first render context and the first image set bounds are used by either
			// builder.
			buildInPlace3d(theRenderContexts);
		} else {
			buildFloating3d(theRenderContexts);
		}
	}
	
	protected void buildInPlace3d(List<RenderContext> theRenderContexts)
	{
		try {
			SeriesWindowManager aSeriesWindowManager = itsRelatedSeriesWindow.getOwner();
			
			// Types 128 and 256 count as volume and 2048 as MIP. Every other type, including 512
			// and 0, produces an MPR window here.
			boolean anIsVolume = ((itsRenderType == 128) ||
					(itsRenderType == 256));
			boolean anIsMip = (itsRenderType == 2048);
			
			Rectangle aBounds = itsRelatedSeriesWindow.getBounds();
			// The new window is shorter than the one it replaces by the title bar height. For
			// example, a 600-pixel window with the SMALL icon size gets 575.
			aBounds.height -= getTitleBarInsetHeight();
			
			AbstractSeries3DWindow aSeries3dWindow = null;
			
			if(anIsVolume || anIsMip) {
				aSeries3dWindow = new Series3DWindow(theRenderContexts.get(0), aSeriesWindowManager, getImageSet(), itsBaseOrientation, aBounds, false, false);
			} else {
				aSeries3dWindow = new SeriesMPRWindow(theRenderContexts.get(0), aSeriesWindowManager, getImageSet(), itsBaseOrientation, aBounds, false, false);
			}
			
			// Crop limits come from the first image set's bounds and must be set before render
			// parameters are gathered below.
			aSeries3dWindow.setCropStartIndex(itsImageSetBounds.get(0).itsStartIndex);
			aSeries3dWindow.setCropEndIndex(itsImageSetBounds.get(0).itsEndIndex);
			
			if (anIsMip) {
				// Only MIP windows get the render type pushed to them; volume and MPR windows keep
				// the type their constructor gives.
				aSeries3dWindow.setRenderType(itsRenderType);
			}
			
			RenderControl aRenderControl = aSeries3dWindow.getRenderControl();
			RENDER_PARAMS aRenderParams = new RENDER_PARAMS();
			
			// This fills aRenderParams from the related window and also decides whether the view
			// should start in center-and-fill zoom.
			boolean anIsZoomInCenterAndFillMode = getInitialRenderParams(aRenderParams, theRenderContexts.get(0), aSeries3dWindow);
			
			// Non-volume views render as slabs with view mode 0; volume views turn slab mode off
			// and use view mode 1.
			aSeries3dWindow.setSlabMode(anIsVolume == false);
			aRenderControl.asHdrcRenderControl().setViewMode(anIsVolume ? 1 : 0);
			aRenderControl.setCenterAndFillMode(anIsZoomInCenterAndFillMode);
			aRenderControl.setHdrcRenderParams(aRenderParams);
			aSeries3dWindow.setBaseOrientation(itsBaseOrientation);
			
			String aModality = aSeries3dWindow.getImageSet().getImageSetElement(0).getImage().getOwner().getModality();
			// PT and NM series shown as MPR get a reversed greyscale colour map; volume and MIP
			// windows keep their default.
			if ((aModality.equalsIgnoreCase("PT") || aModality.equalsIgnoreCase("NM")) && aSeries3dWindow instanceof SeriesMPRWindow) {
				aSeries3dWindow.setColourMap("Reverse Greyscale", 0);
			}
			
			if(itsRelatedSeriesWindow instanceof Series2DWindow) {
				// A snapshot of the 2D window this view replaces is kept by the new 3D window.
				aSeries3dWindow.retainParentSeries2DWindowBlob(new Series2DWindow.Series2DWindowBlob((Series2DWindow)itsRelatedSeriesWindow));
			}
			
			if (itsStartInSpinningMipMode && anIsMip) {
				// Start spinning the mip
				new SpinningMipToggle().execute(aSeries3dWindow);
			}
			
			// Swapping happens last so the window is fully configured before it becomes visible.
			// If anything above throws, the related window is left in place.
			replaceRelatedWindowWithNewWindow(aSeries3dWindow);
		} catch (Exception anException) {
			itsLogger.warn("Error building the in-place 3d pipeline.", anException);
		}	
	}
	
	protected void buildFloating3d(List<RenderContext> theRenderContexts)
	{
		try {
			// Render type 0 always opens the floating window in MPR layout, even if setIsMPR was
			// never called.
			if (itsIsMPR == false && itsRenderType == 0) {
				itsIsMPR = true;
			}
			
			StudyWindow a3dStudyWindow = itsRelatedStudyWindowManager.createFloatable3DStudyWindow(theRenderContexts.get(0), itsImageSets.get(0), itsBaseOrientation, itsIsMPR, false);
			Series3DWindowManager aSeries3dWindowManager = (Series3DWindowManager) a3dStudyWindow.getSeriesWindowManager();
			// Prefers the manager's 3D viewport and falls back to its single viewport when there
			// is none.
			AbstractSeries3DWindow aSeries3dWindow = aSeries3dWindowManager.get3DViewport();
			
			if (aSeries3dWindow == null) {
				aSeries3dWindow = aSeries3dWindowManager.getSingleViewport();
			}
			
			// Precedence is template string, then parameter node, then defaults. The string path
			// also replaces itsViewerParametersNode.
			if (itsRenderParams != null) {
				configureFromRenderParams(aSeries3dWindow);
			} else if (itsViewerParametersNode != null) {
				configureFromParametersNode(aSeries3dWindow);
			} else {
				configureFromDefaults(aSeries3dWindow);
			}
			
			String aModality = aSeries3dWindow.getImageSet().getImageSetElement(0).getImage().getOwner().getModality();
			if ((aModality.equalsIgnoreCase("PT") || aModality.equalsIgnoreCase("NM")) && aSeries3dWindow instanceof SeriesMPRWindow) {
				aSeries3dWindow.setColourMap("Reverse Greyscale", 0);
			}
			
			// The floating container starts at 512 by 512 at screen origin with an empty title
			// that is filled in just below.
			SeparateContainerWindow container = new SeparateContainerWindow(a3dStudyWindow, new Dimension(512, 512), new Point(0, 0), false, "");
			// The title lookup is also given container::setTitle as a callback; the returned
			// string is applied right away.
			String title = a3dStudyWindow.getStudyManager().getTitleBarStudyString(itsImageSets.get(0).getStudy(), container::setTitle);
			container.setTitle(title);
		} catch (Exception anException) {
			itsLogger.warn("Error building the floating 3d pipeline.", anException);
		}	
	}
	
	/**
	 * Returns true when the new view should start in center-and-fill zoom; theRenderParams is
	 * filled in place. The source is the related 2D window's first presentation state, or the
	 * related 3D window's cached parameters. Afterwards, slab settings are applied according to
	 * itsRenderType.
	 */
	protected boolean getInitialRenderParams(RENDER_PARAMS theRenderParams, RenderContext theRenderContext, AbstractSeries3DWindow theSeries3DWindow)
	{
		boolean anIsZoomInCenterAndFillMode = false;
		
		if (itsRelatedSeriesWindow instanceof Series2DWindow) {
			Series2DWindow aRelatedSeries2dWindow = (Series2DWindow) itsRelatedSeriesWindow;
			ImageWindow aFirstImageWindow = aRelatedSeries2dWindow.getFirstImageWindow();
			if (aFirstImageWindow != null && aFirstImageWindow.getPresentationState() != null) {
				PresentationState aRelatedPresentationState = aFirstImageWindow.getPresentationState();

				// Whether the presentation state's own window/level is used depends on
				// canUsePresentationWindowLevel, given the image's system-generated window/level.
				theRenderContext.updateRenderParamsFromPresentationState(theRenderParams, aRelatedPresentationState, canUsePresentationWindowLevel(aRelatedPresentationState, aFirstImageWindow.getSystemGenertedWindowLevel(aFirstImageWindow)));
				
				//If the presentation state also contains the system generated WL, set initial WL for PET
				try {
					int aSystemWinLevelValues[] = new int[2];
					if (aFirstImageWindow.getRenderer() != null
							&& aFirstImageWindow.getRenderer().getSystemGeneratedWindowLevel(aSystemWinLevelValues)) {
						// Both values must be within 2 of the system ones. For example, width 400
						// against 401 and center 40 against 40 both pass, so the PET initial
						// window/level is applied.
						if (Math.abs(aRelatedPresentationState.getWindowWidth() - aSystemWinLevelValues[0]) < 2.0
								&& Math.abs(aRelatedPresentationState.getWindowCenter() - aSystemWinLevelValues[1]) < 2.0) {
							theRenderContext.setInitialWindowLevelForPET(theRenderParams);
						}
					}
				} catch (Exception anException) {
					// A failure here only skips the PET window/level step; the rest of the method
					// still runs.
					itsLogger.warn("Could not obtain system generated window/level values.", anException);
				}

				if (theSeries3DWindow != null) {
					// Set slice position indicator location without repainting the window
					theSeries3DWindow.setSlicePositionIndicatorVisible(itsRelatedSeriesWindow.isSlicePositionIndicatorVisible());
					theSeries3DWindow.setSlicePositionIndicatorLocation(
							itsRelatedSeriesWindow.getSlicePositionIndicatorLocation(), false);
				}

				// Order matters: the transform and render range are copied from sibling MPR
				// windows before the zoom decision, which also sets the zoom mask bit.
				if (theSeries3DWindow instanceof SeriesMPRWindow) {
					
					// Change the transform parameters for MPR windows but for MIP or VOLUME windows just read presentation state for slab data
					updateTransformForMpr(theSeries3DWindow, theRenderParams);
					updateWLForMpr(theSeries3DWindow, theRenderParams);
					anIsZoomInCenterAndFillMode = updateZoomForMpr(theSeries3DWindow, theRenderParams);
				} else {
					// Non-MPR views start center-and-fill only when the 2D presentation mode was
					// SCALE_TO_FIT.
					anIsZoomInCenterAndFillMode = (aRelatedPresentationState.getPresentationMode() == PresentationState.PresentationMode.SCALE_TO_FIT);
				}
			} else {
				itsLogger.debug("Could not find an initial presentation state.");
			}
		} else if (itsRelatedSeriesWindow instanceof AbstractSeries3DWindow) {
			AbstractSeries3DWindow aRelatedSeries3dWindow = (AbstractSeries3DWindow) itsRelatedSeriesWindow;
			theRenderParams.combineWith(aRelatedSeries3dWindow.getRenderControl().getHdrcRenderParamsCached());
			RenderControl aRelatedRenderControl = aRelatedSeries3dWindow.getRenderControl();
			if (aRelatedRenderControl != null) {
				anIsZoomInCenterAndFillMode = aRelatedRenderControl.getCenterAndFillMode();
			}
			// 2110 is 0x83E, which keeps the 0x800 and 0x3e bits that the MPR helpers set. When
			// center-and-fill is off, 0x40 is added as well, giving 0x87E. Every other bit of the
			// combined mask is cleared.
			int aMask = 2110;
			if (anIsZoomInCenterAndFillMode == false) {
				aMask |= 0x40;
			}
			theRenderParams.setMask(theRenderParams.getMask() & aMask);
		}
		
		// Volume types get a 4000 slab thickness and mask bit 0x4000. All others get bit 32 in
		// both Flags and FlagsMask. This overrides whatever the related window supplied.
		if (itsRenderType == 128 || itsRenderType == 256 ) {
			theRenderParams.SlabThickness = 4000f;
			theRenderParams.Mask |= 0x4000;
		} else {
			theRenderParams.FlagsMask = 32;
			theRenderParams.Flags     = 32;
		}
		
		return anIsZoomInCenterAndFillMode;
	}
	
	/**
	 * Copies the render range min and max from the first other MPR window showing the same image
	 * set, in any orientation. If there is none, nothing changes.
	 */
	private void updateWLForMpr(AbstractSeries3DWindow theSeries3DWindow, RENDER_PARAMS theRenderParams)
	{
		//get related MPR viewports showing the same image set
		InPlace3dWindowManager aWindowManager = ((theSeries3DWindow.getOwner().getOwner()).getOwner()).getInPlace3dWindowManager();
		List<SeriesMPRWindow> aRelatedMprWindows = aWindowManager.getRelatedSeriesMPRWindows(theSeries3DWindow.getImageSet(), null);
		if (aRelatedMprWindows.contains(theSeries3DWindow)) {
			// Excludes the window being built so it does not copy from itself.
			aRelatedMprWindows.remove(theSeries3DWindow);
		}
		// only the first related window is used
		Iterator<SeriesMPRWindow> anIterator = aRelatedMprWindows.iterator();
		if (anIterator.hasNext()) {
			AbstractSeries3DWindow aWindow = anIterator.next();
			RenderControl aRenderControl = aWindow.getRenderControl();
			RENDER_PARAMS aParams = null;
			if (aRenderControl instanceof RenderControlFusion) {
				// we're only interested in updating from a source that has a base image render
				String anOurSeriesUid = (theSeries3DWindow.getImageSet().getFirstImage() == null || theSeries3DWindow.getImageSet().getFirstImage().getOwner() == null ? null : theSeries3DWindow.getImageSet().getFirstImage().getOwner().getSeriesInstanceUID());
				String anTheirSeriesUid = (aWindow.getImageSet().getFirstImage() == null || aWindow.getImageSet().getFirstImage().getOwner() == null ? null : aWindow.getImageSet().getFirstImage().getOwner().getSeriesInstanceUID());
				// Objects.equals lets two windows with missing series UIDs count as the same
				// series.
				if (Objects.equals(anOurSeriesUid, anTheirSeriesUid)) {
					// get params for base image (index 0) only
					aParams = aRenderControl.getHdrcRenderParamsCached();
				} else {
					// get params for top (first) overlay image (index 1) only
					try {
						// A different series in a fusion renderer means this series is its
						// overlay, so overlay index 1 supplies the values.
						aParams = ((RenderControlFusion) aRenderControl).getRenderParamsSpecific(1, true);
					} catch (IOException anException) {
						itsLogger.warn("Could not obtain render parameters for overlay image.", anException);
					}
				}
			} else {
				// not a fusion renderer, use its cached parameters
				aParams = aRenderControl.getHdrcRenderParamsCached();
			}
			if (aParams != null) {
				theRenderParams.setRenderRangeMax( aParams.getRenderRangeMax() );
				theRenderParams.setRenderRangeMin( aParams.getRenderRangeMin() );
				// 0x800 is set only when values were actually copied; a failed overlay lookup
				// leaves aParams null and the mask untouched.
				theRenderParams.setMask( theRenderParams.getMask() | 0x800 );
			}
		}
	}
	
	/**
	 * Same lookup as updateWLForMpr, but limited to MPR windows in the new window's base
	 * orientation. The copied value is the transform, and the mask gains 0x3e.
	 */
	private void updateTransformForMpr(AbstractSeries3DWindow theSeries3DWindow, RENDER_PARAMS theRenderParams)
	{
		//get related MPR viewports showing the same image set in the same base orientation
		InPlace3dWindowManager aWindowManager = ((theSeries3DWindow.getOwner().getOwner()).getOwner()).getInPlace3dWindowManager();
		List<SeriesMPRWindow> aRelatedMprWindows = aWindowManager.getRelatedSeriesMPRWindows(theSeries3DWindow.getImageSet(), new RenderControl.Orientation3D[]{theSeries3DWindow.getRenderControl().getBaseOrientation()});
		if (aRelatedMprWindows.contains(theSeries3DWindow)) {
			aRelatedMprWindows.remove(theSeries3DWindow);
		}
		// only the first related window is used
		Iterator<SeriesMPRWindow> anIterator = aRelatedMprWindows.iterator();
		if (anIterator.hasNext()) {
			AbstractSeries3DWindow aWindow = anIterator.next();
			RenderControl aRenderControl = aWindow.getRenderControl();
			RENDER_PARAMS aParams = null;
			if (aRenderControl instanceof RenderControlFusion) {
				// we're only interested in updating from a source that has a base image render
				String anOurSeriesUid = (theSeries3DWindow.getImageSet().getFirstImage() == null || theSeries3DWindow.getImageSet().getFirstImage().getOwner() == null ? null : theSeries3DWindow.getImageSet().getFirstImage().getOwner().getSeriesInstanceUID());
				String anTheirSeriesUid = (aWindow.getImageSet().getFirstImage() == null || aWindow.getImageSet().getFirstImage().getOwner() == null ? null : aWindow.getImageSet().getFirstImage().getOwner().getSeriesInstanceUID());
				if (Objects.equals(anOurSeriesUid, anTheirSeriesUid)) {
					// get params for base image (index 0) only
					aParams = aRenderControl.getHdrcRenderParamsCached();
				} else {
					// get params for top (first) overlay image (index 1) only
					try {
						aParams = ((RenderControlFusion) aRenderControl).getRenderParamsSpecific(1, true);
					} catch (IOException anException) {
						itsLogger.warn("Could not obtain render parameters for overlay image.", anException);
					}
				}
			} else {
				// not a fusion renderer, use its cached parameters
				aParams = aRenderControl.getHdrcRenderParamsCached();
			}
			if (aParams != null) {
				theRenderParams.setTransform( aParams.getTransform() );
				theRenderParams.setMask( theRenderParams.getMask() | 0x3e );
			}
		}
	}
	
	/**
	 * Returns true when no usable zoom was found, so the caller starts the view in center-and-fill
	 * mode instead.
	 */
	private boolean updateZoomForMpr(AbstractSeries3DWindow theSeries3DWindow, RENDER_PARAMS theRenderParams)
	{
		boolean anIsZoomInCenterAndFillMode = false;
		
		//get related MPR viewports showing the same image set
		InPlace3dWindowManager aWindowManager = ((theSeries3DWindow.getOwner().getOwner()).getOwner()).getInPlace3dWindowManager();
		List<SeriesMPRWindow> aRelatedMprWindows = aWindowManager.getRelatedSeriesMPRWindows(theSeries3DWindow.getImageSet(), null);
		if (aRelatedMprWindows.contains(theSeries3DWindow)) {
			aRelatedMprWindows.remove(theSeries3DWindow);
		}
		// Stays 0 when there is no sibling or the sibling is ruled out below. Only a positive zoom
		// is applied.
		float aZoom = 0;
		// only the first related window is used
		Iterator<SeriesMPRWindow> anIterator = aRelatedMprWindows.iterator();
		if (anIterator.hasNext()) {
			AbstractSeries3DWindow aWindow = anIterator.next();
			// take the zoom from the related window if it is not in center-and-fill mode
			// or if it shows a different series than ours
			if (!aWindow.getRenderControl().getCenterAndFillMode()
					|| (aWindow.getImageSet().getFirstImage() != null && aWindow.getImageSet().getFirstImage().getOwner() != null
							&& !aWindow.getImageSet().getFirstImage().getOwner().getSeriesInstanceUID().equals(theSeries3DWindow.getImageSet().getFirstImage().getOwner().getSeriesInstanceUID()))) {
				RenderControl aRenderControl = aWindow.getRenderControl();
				RENDER_PARAMS aParams = null;
				if (aRenderControl instanceof RenderControlFusion) {
					// we're only interested in updating from a source that has a base image render
					String anOurSeriesUid = theSeries3DWindow.getImageSet().getFirstImage().getOwner().getSeriesInstanceUID();
					String anTheirSeriesUid = aWindow.getImageSet().getFirstImage().getOwner().getSeriesInstanceUID();
					// Unlike the two helpers above, this comparison uses equals directly rather
					// than Objects.equals.
					if (anOurSeriesUid.equals(anTheirSeriesUid)) {
						// get params for base image (index 0) only
						aParams = aRenderControl.getHdrcRenderParamsCached();
					} else {
						// get params for top (first) overlay image (index 1) only
						try {
							aParams = ((RenderControlFusion) aRenderControl).getRenderParamsSpecific(1, true);
						} catch (IOException anException) {
							itsLogger.warn("Could not obtain render parameters for overlay image.", anException);
						}
					}
				} else {
					// not a fusion renderer, use its cached parameters
					aParams = aRenderControl.getHdrcRenderParamsCached();
				}
				if (aParams != null) {
					aZoom = aParams.getZoom();
				}
			}
		}
		
		// A zoom of 0 or less is treated as "none found", so the view falls back to
		// center-and-fill.
		if (aZoom > 0) {
			theRenderParams.setZoom(aZoom);
			theRenderParams.setMask( theRenderParams.getMask() | 0x40 );
		} else {
			anIsZoomInCenterAndFillMode = true;
		}
		
		return anIsZoomInCenterAndFillMode;
	}
	
	/**
	 * Used when the floating build has neither a template string nor a parameter node. It applies
	 * crop, orientation and render type from the command's fields and picks slab or volume mode
	 * from the type.
	 */
	protected void configureFromDefaults(AbstractSeries3DWindow theSeries3dWindow)
	{
		try {
			theSeries3dWindow.setCropStartIndex(itsImageSetBounds.get(0).itsStartIndex);
			theSeries3dWindow.setCropEndIndex(itsImageSetBounds.get(0).itsEndIndex);
			theSeries3dWindow.setBaseOrientation(itsBaseOrientation);
			theSeries3dWindow.setRenderType(itsRenderType);
			
			hdrcRenderControl aRenderControl = theSeries3dWindow.getRenderControl().asHdrcRenderControl();
			RENDER_PARAMS aRenderParams = aRenderControl.getRenderParamsCached();
			// Unlike getInitialRenderParams, this path sets 0x4000 for every render type, not only
			// volume ones.
			aRenderParams.Mask |= 0x4000;
			if ((itsRenderType == 128) ||
					(itsRenderType == 256)) {
				theSeries3dWindow.setSlabMode(false);
				aRenderParams.SlabThickness = 4000f;
				// The parameters are pushed before the view mode is switched in both branches.
				aRenderControl.setRenderParams(aRenderParams);
				aRenderControl.setViewMode(1);
			} else {
				aRenderParams.FlagsMask = 32;
				aRenderParams.Flags     = 32;
				theSeries3dWindow.setSlabMode(true);
				aRenderControl.setRenderParams(aRenderParams);
				aRenderControl.setViewMode(0);
			}
		} catch (Exception anException) {
			itsLogger.warn("Error encountered while configuring 3D renderer.", anException);
		}
	}
	
	/**
	 * Parses the template XML string back into a DOM and applies the settings for this window's
	 * class.
	 */
	protected void configureFromRenderParams(AbstractSeries3DWindow theSeries3dWindow)
	{
		try {
			DocumentBuilderFactory aFactory = DocumentBuilderFactory.newInstance();
			aFactory.setValidating(false);
			aFactory.setNamespaceAware(true);
			// do not resolve external entities or DTDs
			aFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			aFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			aFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			aFactory.setExpandEntityReferences(false);
			
			DocumentBuilder aBuilder = aFactory.newDocumentBuilder();
			
			ByteArrayInputStream anInputStream = new ByteArrayInputStream(itsRenderParams.getBytes());
			
			Document aDocument = aBuilder.parse(anInputStream);
			anInputStream.close();
			// Looks for elements whose tag is the window's fully qualified class name. If none
			// matches, item(0) is null and configureFromParametersNode skips readXML but still
			// adjusts the slab settings.
			NodeList aNodeList = aDocument.getElementsByTagName(theSeries3dWindow.getClass().getName());
			
			if (aNodeList != null) {
				itsViewerParametersNode = aNodeList.item(0);
				configureFromParametersNode(theSeries3dWindow);
			}
		} catch (Exception anException) {
			itsLogger.warn("Error encountered while configuring 3D render from render parameters.", anException);
		}
	}
	
	
	/**
	 * Applies the stored XML node, then derives the display mode from the slab thickness the
	 * window ends up with.
	 */
	protected void configureFromParametersNode(AbstractSeries3DWindow theSeries3dWindow)
	{
		try {
			if (itsViewerParametersNode != null) {
				theSeries3dWindow.readXML(itsViewerParametersNode);
			}
			
			if (theSeries3dWindow.getRenderControl() != null) {
				hdrcRenderControl aRenderControl = theSeries3dWindow.getRenderControl().asHdrcRenderControl();
				RENDER_PARAMS aRenderParams = aRenderControl.getRenderParamsCached();
				float aSlabThickness = aRenderParams.getSlabThickness();
	
				// A thickness below the window's maximum means slab rendering at that thickness
				// with view mode 0. Anything at or above the maximum switches to volume mode,
				// resets thickness to the minimum, and uses view mode 1.
				if (aSlabThickness < theSeries3dWindow.getMaximumSlabthickness()) {
						aRenderParams.FlagsMask = 32;
						aRenderParams.Flags     = 32;
						theSeries3dWindow.setSlabMode(true);
						theSeries3dWindow.setSlabThickness(aSlabThickness);
						aRenderControl.setViewMode(0);
						aRenderControl.setRenderParams(aRenderParams);
				} else {
					theSeries3dWindow.setSlabMode(false);
					theSeries3dWindow.setSlabThickness((float) theSeries3dWindow.getMinimumSlabThickness());
					aRenderControl.setViewMode(1);
					aRenderControl.setRenderParams(aRenderParams);
				}
			}
		} catch (Exception anException) {
			itsLogger.warn("Error encountered while configuring 3D renderer from parameters node.", anException);
		}
	}
	
	/**
	 * Swaps the new window into the related window's slot in the same manager. Then it shows every
	 * component of the manager's owner and revalidates the manager so the layout picks up the
	 * change.
	 */
	protected void replaceRelatedWindowWithNewWindow(AbstractSeriesWindow theNewWindow)
	{
		SeriesWindowManager aSeriesWindowManager = itsRelatedSeriesWindow.getOwner();
		aSeriesWindowManager.replaceComponent(itsRelatedSeriesWindow, theNewWindow);
		Component[] aComponents = aSeriesWindowManager.getOwner().getComponents();
		
		for (Component aComponent : aComponents) {
			if (aComponent != null) {
				aComponent.setVisible(true);
			}
		}
		aSeriesWindowManager.revalidate();
	}
	
	protected static int getTitleBarInsetHeight()
	{
		PreferenceManager instance = PreferenceManager.getInstance();
		// Enum.valueOf throws if the stored preference is null or not a constant name. In the
		// in-place build, that exception is caught and logged, and the build stops.
		EnumPreferenceTypes.IconSize anIconSize = EnumPreferenceTypes.IconSize.valueOf(instance.getLocalPreference("iconSize"));
		int aHeight;
		if (anIconSize.equals(EnumPreferenceTypes.IconSize.SMALLEST)) {
			aHeight = 20;
		} else if (anIconSize.equals(EnumPreferenceTypes.IconSize.SMALL)) {
			aHeight = 25;
		} else if (anIconSize.equals(EnumPreferenceTypes.IconSize.LARGE)) {
			aHeight = 28;
		} else if (anIconSize.equals(EnumPreferenceTypes.IconSize.LARGEST)) {
			aHeight = 40;
		} else {
			// Any other icon size gets 24 pixels.
			aHeight = 24;
		}
		
		return aHeight;
	}
	
	/**
	 * Matches by first letter, ignoring case. For example, "cor" gives coronal, "Sag" gives
	 * sagittal, and "aligned" gives aligned. Null, "Axial", or any other text gives axial.
	 */
	protected static RenderControl.Orientation3D stringToOrientation(String theOrientation)
	{
		RenderControl.Orientation3D anOrientation = RenderControl.AXIAL_ORIENTATION;
		
		if (theOrientation != null) {
			// Coronal and sagittal are tested before "ALIGNED", but no text starting with
			// "ALIGNED" can also start with C or S, so the order does not change any result.
			if (theOrientation.toUpperCase().startsWith("C")) {
				anOrientation = RenderControl.CORONAL_ORIENTATION;
			} else if (theOrientation.toUpperCase().startsWith("S")) {
				anOrientation = RenderControl.SAGITTAL_ORIENTATION;
			} else if (theOrientation.toUpperCase().startsWith("ALIGNED")) {
				anOrientation = RenderControl.ALIGNED_ORIENTATION;
			}
		}
		
		return anOrientation;
	}
}
