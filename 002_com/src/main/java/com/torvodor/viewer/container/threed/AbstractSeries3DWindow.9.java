package com.torvodor.viewer.container.threed;
import com.torvodor.presentation.hangingprotocol.model.SeriesSettings;
import com.torvodor.presentation.xml.XMLUtility;
import com.torvodor.util.FontUtils;
import com.torvodor.viewer.command.threed.AutoScrollController;
import com.torvodor.viewer.command.threed.CiniController;
import com.torvodor.viewer.command.threed.SlabControl;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.container.SeriesWindowManager;
import com.torvodor.viewer.dnd.TorvodorDropTarget;
import com.torvodor.viewer.render3d.Render3dUtils;
import com.torvodor.viewer.render3d.RenderContext;
import com.torvodor.viewer.render3d.RenderControl;
import com.torvodor.viewer.render3d.ThreeDAnimator;
import com.torvodor.viewer.render3d.ThreeDRenderParamSettings;
import com.torvodor.viewer.render3d.ThreeDServer;
import com.torvodor.viewer.render3d.annotations.AngleAnnotation;
import com.torvodor.viewer.render3d.annotations.ArrowAnnotation;
import com.torvodor.viewer.render3d.annotations.CobbAngleAnnotation;
import com.torvodor.viewer.render3d.annotations.MeasurementAnnotation;
import com.torvodor.viewer.render3d.annotations.ROIAnnotation;
import com.torvodor.viewer.render3d.annotations.RegionAnalysisAnnotation;
import com.torvodor.viewer.render3d.annotations.TextAnnotation;
import com.torvodor.viewer.render3d.annotations.ThreeDAnnotation;
import com.torvodor.viewer.synth.ui.model.WindowLevelPresetManager;
import com.fovia.hdrc.hdrcDrawListener;
import com.fovia.hdrc.utils.hdrc3DHelpers;
import com.fovia.hdrc.utils.hdrcDICOMImageDesc;
import com.fovia.hdrcsrv.RENDER_PARAMS;
import com.fovia.hdrcsrv.VECTOR3D;
import com.fovia.hdrcsrv.VOLUME_DATA_PARAMS;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.NodeList;

public abstract class AbstractSeries3DWindow extends AbstractSeriesWindow implements hdrcDrawListener, 
		TorvodorDropTarget.DropActionHandler, RenderContext.RenderContextListener, ThreeDServer.ThreeDServerStateChangeListener
{
	protected static Logger itsLogger= Logger.getLogger(AbstractSeries3DWindow.class);

	private RenderContext itsRenderContext;
	private RenderControl itsRenderControl;
	private String itsWindowLevelPreset;
	
    private ArrayList<ThreeDAnnotation> itsAnnotations = new ArrayList<ThreeDAnnotation>();
    private boolean itsIsDicomOverlayVisible = false;
    private boolean itsIsAnnotationVisible = true;
    private CiniController itsCineController = new CiniController(this);
    private AutoScrollController itsAutoScrollController = new AutoScrollController(this);
    private boolean itsIsSkimMode = false;
    private boolean itsIsAllAnnotationSelected;
    private boolean itsHPLinkTo3D;
	protected AbstractSeries3DWindowBlob itsBlobToRestore = null;

	/**
	 * @return The imageOrientationPatient string representing the x cosine and y cosine vectors of the 
	 * first row and the first column with respect to the patient. 
	 * @throws IOException
	 */
	public String getImageOrientationPatient() throws IOException {

		// Returns the six direction cosines as "xx\xy\xz\yx\yy\yz". The format keeps at most six
		// decimals and drops trailing zeros, so 1.0 becomes "1" and 0.70710678 becomes "0.707107".
		hdrcDICOMImageDesc aDICOMImageDesc  = gethdrcDICOMImageDesc();
		DecimalFormat         aDecimalFormat = new DecimalFormat("#.######");
		String               aImageOrientationPatient =  aDecimalFormat.format(aDICOMImageDesc.m_xDir.x) + "\\" + aDecimalFormat.format(aDICOMImageDesc.m_xDir.y)+ "\\" + aDecimalFormat.format(aDICOMImageDesc.m_xDir.z) + "\\" +
				aDecimalFormat.format(aDICOMImageDesc.m_yDir.x) + "\\" + aDecimalFormat.format(aDICOMImageDesc.m_yDir.y)+ "\\" + aDecimalFormat.format(aDICOMImageDesc.m_yDir.z); 
		return aImageOrientationPatient;
	}


	/**
	 * @return The pixel Spacing string representing the physical distance in the patient between the center of each 2D pixel, specified by a numeric pair - 
	 * adjacent row spacing (delimiter) adjacent column spacing in mm
	 * @throws IOException
	 */
	public String getPixelSpacing() throws IOException {
		hdrcDICOMImageDesc aDICOMImageDesc  = gethdrcDICOMImageDesc();
		DecimalFormat         aDecimalFormat = new DecimalFormat("#.######");
		
		// Gives "spacingX\spacingY" in the same six-decimal form, for example 0.5 and 0.5 become
		// "0.5\0.5".
		String    aPixelSpacing = aDecimalFormat.format(aDICOMImageDesc.m_spacingX) + "\\" + aDecimalFormat.format(aDICOMImageDesc.m_spacingY);
		
		return  aPixelSpacing;
	}
	
	/**
	 * @return THe <code>hdrcDICOMImageDesc</code> object.
	 * @throws IOException
	 */
	public hdrcDICOMImageDesc gethdrcDICOMImageDesc() throws IOException {
		 // Stays null unless there is a render control with cached render and volume parameters, a
		 // volume offset and a frame of reference UID. The UID is only checked for presence and is
		 // not passed to the conversion.
		 hdrcDICOMImageDesc aFoviaRefToDICOM = null;
		 RenderControl aRenderControl        = getRenderControl();
		 if (aRenderControl != null) {
			 RENDER_PARAMS aRenderParams            = aRenderControl.getHdrcRenderParamsCached();
			 VOLUME_DATA_PARAMS aVolumeDataParams   = aRenderControl.getHdrcVolumeDataParamsCached();
			 if (aRenderParams != null && aVolumeDataParams != null) {
				 VECTOR3D aVolumeoffSet = getVolumeoffSet();
				 if (aVolumeoffSet != null) {
					 String aFrameOfRefUID       = getFrameOfRefUID();
					 if (aFrameOfRefUID != null) {
						 aFoviaRefToDICOM = hdrc3DHelpers.foviaRefToDICOM(aRenderParams, aVolumeDataParams.Spacing.x,aVolumeoffSet);
					 } else {
						 itsLogger.warn("Failed to generated FOR information");
					 }
					 
				 } else {
					 itsLogger.warn("Failed to get Frame Of Reference UID ");
				 }
			 } else {
				 itsLogger.warn("Invalid rendering parameters");
			 }
		 }
		 return aFoviaRefToDICOM;
	}

	/**
	 * returns an offscreen rendered image
	 */
	public BufferedImage getOffScreenRenderedImage() throws IOException {
		return getOffScreenRenderedImage(false, false, false,false);
	}

	/**
	 * returns an offscreen rendered image
	 */
	public BufferedImage getOffScreenRenderedImage(boolean renderOrientationCube, boolean renderPrimaryBiasLabel, boolean renderSlabThickness, boolean renderXRefLine) throws IOException 
	{
		// The orientation cube is dropped whenever the slice position indicator is drawn, whatever
		// the caller asked for.
		if (shouldRenderSlicePositionIndicator()) {
			renderOrientationCube = false;
		}
		BufferedImage aOffScreenRenderedImage = itsRenderControl.getOffScreenRenderedImage(renderOrientationCube);
		if (aOffScreenRenderedImage != null) {
			// Overlays are drawn straight onto the returned image in this order: annotations, bias
			// label, slab thickness, slice indicator, cross reference. Later ones paint over
			// earlier ones.
			Graphics aGraphics = aOffScreenRenderedImage.getGraphics();
			renderAnnotations(aGraphics);
			if (renderPrimaryBiasLabel) {
				renderPrimaryBiasLabel(aGraphics, true);
			}
			if (renderSlabThickness) {
				if (this instanceof Series3DWindow) {
					Font aFont = aGraphics.getFont();
					String aName = aFont.getName();
                    // The fonts are sized from this window's on-screen width rather than the image
                    // size, so the slab text matches what a print of the window would show.
                    int aWidth = (int) getBounds().getWidth();
					Font anOverrideOverlayBoldFont = FontUtils.getFontToFitDicomPrint(aName, Font.BOLD, aWidth, null);
					Font anOverrideOverlayFont = FontUtils.getFontToFitDicomPrint(aName, Font.PLAIN, aWidth, null);
					Map<Integer, Font> aFonts = new HashMap<Integer, Font>();
					aFonts.put(Font.BOLD,anOverrideOverlayBoldFont);
					aFonts.put(Font.PLAIN,anOverrideOverlayFont);
					((Series3DWindow)this).renderSlabThickness(aGraphics, aFonts);
				}
			}
			if (shouldRenderSlicePositionIndicator()) {
				renderSlicePositionIndicator(aGraphics);
			}
			if (renderXRefLine) {
				// This stays null when the owner is not a Series3DWindowManager. Both cross
				// reference renderers are then called with a null point.
				VECTOR3D aPointOfIntersection = null;
				if (getOwner() instanceof Series3DWindowManager) {
					Series3DWindowManager anOwner = (Series3DWindowManager)getOwner();
					aPointOfIntersection = anOwner.getPointOfIntersection();
				}
				renderCrossReferenceLine(aGraphics, aPointOfIntersection);
				renderMPRSlabAnnotation(aGraphics, aPointOfIntersection);
			}
		}

		return aOffScreenRenderedImage;
	}

	/*
	 * If the blob to restore holds hanging protocol settings then restore those; otherwise restore the
	 * station properties settings.
	 */
	public void restoreSettings() {
		// Hanging protocol settings take precedence over station properties. The blob is cleared
		// afterwards so the restore runs at most once per blob.
		if (itsBlobToRestore != null) {
			if (itsBlobToRestore.getHangingProtocolSettings() != null) {
				restoreHpSettings(itsBlobToRestore);
			} else {
				restoreSPSettings(itsBlobToRestore);
			}
			itsBlobToRestore = null;
		}
	}

	public void restoreHpSettings(AbstractSeriesWindowBlob theSeriesWindowBlob) {
		SeriesSettings aHPSettings = theSeriesWindowBlob.getHangingProtocolSettings();
		try {
			// Starts from blank render parameters. A 3D window with a preset replaces them with
			// the preset's values, and the hanging protocol's own parameters are then combined on
			// top.
			RENDER_PARAMS aRenderParams = new RENDER_PARAMS();

			if (this instanceof Series3DWindow) {
				String aPresetPath = aHPSettings.getColorMapFile();
				if (aPresetPath != null) {
					aRenderParams = Render3dUtils.getRenderParamFromPreset(aPresetPath, 
							itsRenderContext.getRenderRangeMinMaxValues(), false);
					setSelectedPreset(aPresetPath);
				}
			} else if (this instanceof SeriesMPRWindow) {
				String aColorMap = aHPSettings.getBaseColorMap();
				if (aColorMap != null) {
					setColourMapName(0, aColorMap);
				}
			}

			ThreeDRenderParamSettings a3DRenderParams = aHPSettings.getRenderParams();
			if (a3DRenderParams != null) {
                // For BTO image sets, center-and-fill is turned off and the view is reset to the
                // base orientation. An UNKNOWN orientation falls back to ALIGNED.
                aRenderParams.combineWith(a3DRenderParams.getRenderParam());
				// Do not use the zoom settings specified by HP - instead use default zoom or center and fill based on 
				// HP settings.

				if (getImageSet() != null && getImageSet().isBTOImageSet()) {
					RenderControl.Orientation3D aBaseOrientation = getRenderControl().getBaseOrientation();

					getRenderControl().setCenterAndFillMode(false, aHPSettings.getFillModeOrientation());

					// restore depending on current view, then set current view
					if (aBaseOrientation == RenderControl.Orientation3D.UNKNOWN) {
						aBaseOrientation = RenderControl.Orientation3D.ALIGNED;
					}
					getRenderControl().setCurrentOrientation(aBaseOrientation);
				} else {

                    // Only the exact string "FIT_TO_SCREEN" enables center-and-fill. In that case
                    // the zoom is computed from the current render control, not taken from the
                    // hanging protocol.
                    boolean anIsCenterAndFill = aHPSettings.getZoomMode().equals("FIT_TO_SCREEN");
                    getRenderControl().setCenterAndFillMode(anIsCenterAndFill, aHPSettings.getFillModeOrientation());
                    if (anIsCenterAndFill) {
                        aRenderParams.Zoom = Render3dUtils.getCenterAndFillZoomValue(getRenderControl());
                        // The bit is OR'ed in, so any bits already set by the preset or the
                        // combined parameters are kept.
                        aRenderParams.Mask |= 0x40;
                    }

                    // Auto-adjust is switched off so that the zoom chosen here is not recalculated
                    // later.
                    getRenderControl().asHdrcRenderControl().setAutoAdjustZoom(false);
				}
			}
			setSlabThickness(aHPSettings.getSlabThickness3D());
			// Slab mode is always switched on, whatever thickness the hanging protocol gives.
			setSlabMode(true);



			String aWindowLevelPresetName = aHPSettings.getWindowLevelPreset();
			if (aWindowLevelPresetName != null) {
				double[] aWLValues = WindowLevelPresetManager.getWindowLevel(aWindowLevelPresetName, getImageSet());
				if (aWLValues != null) {
					// The preset's window/level is converted into a render range. The preset name,
					// mask bit and range are applied only when both the lookup and the conversion
					// succeed.
					long[] aMinMax = getRenderContext().getMinMaxValues((int)aWLValues[0], (int)aWLValues[1]);
					if (aMinMax != null) {
						setSelectedWindowLevelPreset(aWindowLevelPresetName);
						aRenderParams.Mask |= 0x800;
						aRenderParams.setRenderRangeMin((int)aMinMax[0]);
						aRenderParams.setRenderRangeMax((int)aMinMax[1]);
						itsLogger.info("Setting preset:" + aMinMax[0] + "-" + aMinMax[1] + "-" + aWindowLevelPresetName);
					}
				}
			}

			// This must come after every change to aRenderParams above. Anything set on them later
			// is not applied by this call.
			itsRenderControl.setHdrcRenderParams(aRenderParams,false);

			itsIsDicomOverlayVisible = aHPSettings.isDICOMOverlayVisibility();
			itsIsAnnotationVisible = aHPSettings.isShowAnnotationsVisibilityMpr();

			setSlicePositionIndicatorVisible(aHPSettings.isSlicePositionIndicatorVisible());
			setSlicePositionIndicatorLocation(aHPSettings.getSlicePositionIndicatorLocation(), false);

			if (this instanceof Series3DWindow) {
				ThreeDAnimator.ThreeDAnimatorBlob anAnimatorBlob = aHPSettings.getThreeDAnimatorBlob();
				if (anAnimatorBlob != null) {
					((Series3DWindow)this).getAnimator().initializefromBlob(anAnimatorBlob);
				}
			} 
			SeriesWindowManager anOwner = getOwner();
			if(anOwner instanceof Series3DWindowManager){
				if(aHPSettings.isLinkTo3D()){
					// This only ever sets the flag to true. A hanging protocol without link-to-3D
					// leaves an earlier true value in place.
					itsHPLinkTo3D = aHPSettings.isLinkTo3D();
				}
				// The window is always ungrouped first and then regrouped only when the settings
				// say grouped, so it never ends up in a group the hanging protocol did not ask
				// for.
				if(aHPSettings.isGrouped()){
					((Series3DWindowManager) anOwner).unGroup(this);
					((Series3DWindowManager) anOwner).group(this);
				} else {
					((Series3DWindowManager) anOwner).unGroup(this);
				}
				if(itsHPLinkTo3D){
					linkToThreeD(itsHPLinkTo3D);
				}
			}
		} catch (IOException anException) {
			// An IOException at any step skips all the steps after it, so settings can be left
			// partly restored.
			itsLogger.warn("Unable to restore HP parameters ", anException);
		}

	}


	public boolean isCiniRunning() {
		return  itsCineController.isRunning();
	}

	public CiniController getCiniController() {
		return itsCineController;
	}
	
	public boolean isAutoScrollRunning() {
		return  itsAutoScrollController.isRunning();
	}

	public AutoScrollController getAutoScrollController() {
		return itsAutoScrollController;
	}

	public String getSelectedWindowLevelPreset() {
		return itsWindowLevelPreset;
	}

	public void setSelectedWindowLevelPreset(String theWindowLevelPreset) {
		itsWindowLevelPreset = theWindowLevelPreset;
	}

	public void linkToThreeD(boolean theLinkTo3D) throws IOException{
		Color aBorderColor;
		SeriesWindowManager anOwner = getOwner();
		if(anOwner instanceof Series3DWindowManager){
			Series3DWindowManager aSeries3DWindowManager= (Series3DWindowManager)anOwner;
			SlabControl aSlabControl= aSeries3DWindowManager.getSlabControl();
			// When linking, the 3D viewport's border colour follows the active slab control's
			// orientation. When unlinking, it follows the 3D viewport's own orientation. The
			// border width is 4 in both cases.
			if(theLinkTo3D){
				if(aSlabControl!=null){
					Series3DWindow a3DViewport= aSeries3DWindowManager.get3DViewport();
					aSlabControl.linkMPRWindow(this);
					AbstractSeries3DWindow aActiveSlabControl= aSlabControl.getActiveSlabControl();
					if(aActiveSlabControl!=null&&a3DViewport!=null){
						aBorderColor = getBorderColor(aActiveSlabControl.getBaseOrientation());
						a3DViewport.setBorder(new Series3DWindowBorder(aBorderColor, 4)); 
					}
				}
			} else {
				if(aSlabControl!=null) aSlabControl.unlinkMPRWindow(this);
				Series3DWindow a3DViewport= aSeries3DWindowManager.get3DViewport();
				if(a3DViewport !=null){
					aBorderColor = getBorderColor(a3DViewport.getBaseOrientation());
					a3DViewport.setBorder(new Series3DWindowBorder(aBorderColor, 4));
				}
			}
		}
	}

	
	public void restoreSPSettings(AbstractSeriesWindowBlob theSeriesWindowBlob) {
		String aXMLData = null;
		// Blobs that are not 3D blobs are logged and ignored.
		if (theSeriesWindowBlob instanceof AbstractSeries3DWindowBlob) {
			aXMLData = ((AbstractSeries3DWindowBlob) theSeriesWindowBlob).getXMLData();
		} else {
			itsLogger.warn("Invalid blobtype found  " + theSeriesWindowBlob);
			aXMLData = null;
		}
		if (aXMLData != null) {
			try {
				// The XML is read as UTF-8. It is restored only when exactly one node matches this
				// window's class name, and any other count is silently ignored.
				NodeList aNodeFromStream =  XMLUtility.getNodeFromStream(new ByteArrayInputStream(aXMLData.getBytes("UTF-8")), this.getClass().getName());
				if (aNodeFromStream.getLength()  == 1) {
					readXML(aNodeFromStream.item(0));
				}
			} catch(UnsupportedEncodingException ue) {
				itsLogger.error("Error occurred while reading the Xml data "+ ue);
			} catch (Exception anException) {
				itsLogger.warn("Error while restoring 3D view port", anException);	
			}
		}
	}

	public boolean isRenderContextUpdating() {
		return (itsRenderContext != null && itsRenderContext.isRenderContextUpdating());
	}

	public RenderContext getRenderContext() {
		return itsRenderContext;
	}
    public double getMaximumSlabthickness() throws IOException{
	    // Falls back to 1 when there is no render control, no cached volume data, or a window type
	    // that is not handled.
	    double aMaximumSlab=1;

        if(itsRenderControl!=null) {
            VOLUME_DATA_PARAMS aVolumeDataParams = itsRenderControl.getHdrcVolumeDataParamsCached();
            if (aVolumeDataParams != null) {
                if(getOwner() instanceof Series3DWindowManager){
                    // A grouped viewport is limited by the active slab control's orientation, or
                    // by the matching MPR viewport's orientation when no slab control is active.
                    // An ungrouped viewport inside a 3D manager gets a computed value only if it
                    // is a Series3DWindow.
                    if(isGroupedViewPort()) {
                        SlabControl aSlabControl = ((Series3DWindowManager) getOwner()).getSlabControl();
                        if (aSlabControl != null) {
                            AbstractSeries3DWindow anActiveSlabControl = aSlabControl.getActiveSlabControl();
                            if (anActiveSlabControl != null) {
                                aMaximumSlab = getMaximumSlabThickness(aVolumeDataParams, anActiveSlabControl);
                            } else {
                                AbstractSeries3DWindow aMatchingMPRViewport = ((Series3DWindowManager) getOwner()).getMatchingMPRViewport();
                                aMaximumSlab = getMaximumSlabThickness(aVolumeDataParams, aMatchingMPRViewport);
                            }
                        }
                    } else {
                        if(this instanceof Series3DWindow){
                            aMaximumSlab = getMaximumSlabThickness(aVolumeDataParams, this);
                        }
                    }
                } else{
                    if(this instanceof Series3DWindow || this instanceof SeriesMPRWindow ){
                        aMaximumSlab = getMaximumSlabThickness(aVolumeDataParams,this);
                    }
                }
            }
        }
        return    aMaximumSlab;
    }

    private double getMaximumSlabThickness(VOLUME_DATA_PARAMS aVolumeDataParams,AbstractSeries3DWindow theWindow){
        double aMaximumSlab=1;
        // The thickness is the volume extent along the viewing axis, spacing times dimension. For
        // example, an axial view with z spacing 0.625 mm and 320 slices gives 200 mm. Unknown
        // orientations use the x extent.
        if(theWindow.getBaseOrientation() == RenderControl.AXIAL_ORIENTATION || theWindow.getBaseOrientation() == RenderControl.ALIGNED_ORIENTATION )  {
                aMaximumSlab =  aVolumeDataParams.Spacing.z * aVolumeDataParams.Dimension.z;
            }  else if(theWindow.getBaseOrientation() == RenderControl.SAGITTAL_ORIENTATION ) {
                aMaximumSlab =  aVolumeDataParams.Spacing.x * aVolumeDataParams.Dimension.x;
            } else if(theWindow.getBaseOrientation() == RenderControl.CORONAL_ORIENTATION) {
                aMaximumSlab = aVolumeDataParams.Spacing.y * aVolumeDataParams.Dimension.y;
            } else {
                aMaximumSlab = aVolumeDataParams.Spacing.x * aVolumeDataParams.Dimension.x;
            }
        return aMaximumSlab;
    }

	

public void selectAllAnnotations(boolean isSelectAllAnnotation) {
		// With an empty list the loop never runs, so the select-all flag keeps its previous value.
		for (int i = 0; i < itsAnnotations.size(); i++) {

			ThreeDAnnotation threeDAnnotation = itsAnnotations.get(i);
			if (threeDAnnotation instanceof MeasurementAnnotation) {
				MeasurementAnnotation aMeasurementAnnotation = (MeasurementAnnotation)threeDAnnotation;
				aMeasurementAnnotation.selectAllAnnotation(isSelectAllAnnotation);
			}
			if (threeDAnnotation instanceof AngleAnnotation) {
				AngleAnnotation anAngleAnnotation = (AngleAnnotation)threeDAnnotation;
				anAngleAnnotation.selectAllAnnotation(isSelectAllAnnotation);
			}
			if (threeDAnnotation instanceof CobbAngleAnnotation) {
				CobbAngleAnnotation aCobbAngleAnnotation = (CobbAngleAnnotation)threeDAnnotation;
				aCobbAngleAnnotation.selectAllAnnotation(isSelectAllAnnotation);
			}
			if (threeDAnnotation instanceof ROIAnnotation) {
				ROIAnnotation aROIAnnotation = (ROIAnnotation)threeDAnnotation;
				aROIAnnotation.selectAllAnnotation(isSelectAllAnnotation);
			}
			if (threeDAnnotation instanceof TextAnnotation) {
				TextAnnotation aTextAnnotation = (TextAnnotation)threeDAnnotation;
				aTextAnnotation.selectAllAnnotation(isSelectAllAnnotation);
			}
			if (threeDAnnotation instanceof ArrowAnnotation) {
				ArrowAnnotation anArrowTextAnnotation = (ArrowAnnotation)threeDAnnotation;
				anArrowTextAnnotation.selectAllAnnotation(isSelectAllAnnotation);
			}
			this.itsIsAllAnnotationSelected = isSelectAllAnnotation;
		}
		this.repaint();
	}

	public boolean isAllAnnotationSelected(){
		return this.itsIsAllAnnotationSelected;
	}
	
	public void removeAllAnnotation() {
		ArrayList<ThreeDAnnotation> annotations = new ArrayList<ThreeDAnnotation>();
		synchronized (itsAnnotations) {
			// The list is copied under the lock because removeAnnotation can change itsAnnotations
			// while the copy is being walked.
			annotations.addAll(itsAnnotations);
		}
		for (int i = 0; i < annotations.size(); i++) {
			ThreeDAnnotation threeDAnnotation = annotations.get(i);
			removeAnnotation(threeDAnnotation);
		}
		annotations.clear();
		repaint();
	}
	public void removeAllRegionAnalysisAnnotations() {
		ArrayList<ThreeDAnnotation> annotations = new ArrayList<ThreeDAnnotation>();
		synchronized (itsAnnotations) {
			annotations.addAll(itsAnnotations);
		}
		for (int i = 0; i < annotations.size(); i++) {
			ThreeDAnnotation threeDAnnotation = annotations.get(i);
			// Only region analysis annotations are removed; all other annotations are kept.
			if(threeDAnnotation instanceof RegionAnalysisAnnotation){
				removeAnnotation(threeDAnnotation);
			}
		}
		annotations.clear();
		repaint();
	}

	public void setSkimMode(boolean theSkimMode){
		this.itsIsSkimMode = theSkimMode;
	}
}
