package com.torvodor.viewer.container.threed;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.DicomOverlayItem;
import com.torvodor.preferences.model.DicomOverlayPreference;
import com.torvodor.preferences.model.ToolBarButton;
import com.torvodor.preferences.model.ToolBarPreferences;
import com.torvodor.renderer.AMBufferRenderer;
import com.torvodor.renderer.presentation.ImageOrientationUtils;
import com.torvodor.util.FontUtils;
import com.torvodor.viewer.command.CommandAdapter;
import com.torvodor.viewer.command.CommandMenu;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.container.FoviaWindowEventHandler;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.Menu;
import com.torvodor.viewer.container.MenuSettings;
import com.torvodor.viewer.dnd.TorvodorDropTarget;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.render3d.Render3dUtils;
import com.torvodor.viewer.render3d.RenderContext;
import com.torvodor.viewer.render3d.RenderControl;
import com.torvodor.viewer.render3d.RenderControlFusion;
import com.torvodor.viewer.render3d.RenderControlSingle;
import com.torvodor.viewer.render3d.ThreeDServer;
import com.torvodor.viewer.synth.preferences.DICOMOverlaysPanel;
import com.torvodor.viewer.ui.TitleButtonBar;
import com.torvodor.viewer.util.DicomOverlayUtilities;
import com.torvodor.viewer.util.StudyUtils;
import com.fovia.hdrc.hdrcDrawListener;
import com.fovia.hdrc.hdrcRenderControl;
import com.fovia.hdrcsrv.RENDER_PARAMS;
import com.fovia.hdrcsrv.VECTOR3D;
import com.zennerel.util.PatientIDPair;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import javax.swing.border.Border;
import javax.vecmath.Vector3d;

import org.apache.log4j.Logger;

/**
 * Base for 3D series windows drawn through an hdrc render control. It listens for draw events,
 * drops, render context changes and 3D server state changes. Subclasses decide the MPR flag, the
 * orientation cube, the toolbar preference key, the viewport and the right-click menu.
 */
public abstract class AbstractSeries3DWindow extends AbstractSeriesWindow implements hdrcDrawListener,
		TorvodorDropTarget.DropActionHandler, RenderContext.RenderContextListener,
		ThreeDServer.ThreeDServerStateChangeListener {
	/**
	 * Where the left-hand overlay block is drawn on a tomosynthesis window. UNKNOWN keeps the
	 * standard quadrant layout and shows no view code.
	 */
	private static enum DicomOverlayPosition {
		LEFT, RIGHT, UPPER, LOWER, UNKNOWN
	}
    private TitleButtonBar itsTitleButtonBar;
    private RenderControl itsRenderControl;
    private RenderControlMouseListener itsRenderControlMouseListener;
    private boolean itsIsDicomOverlayVisible = false;
    private boolean itsIsAnnotationVisible = true;
    private FoviaWindowEventHandler itsRenderWindowEventHandler;
    protected static Logger itsLogger = Logger.getLogger(AbstractSeries3DWindow.class);

    abstract public boolean isMprWindow();

    abstract protected boolean isOrientationCubeNeeded();

    abstract protected String getTitleButtonBarPreferenceString(boolean tag);

    abstract protected String getViewPort();

    abstract protected Menu getMouseRightClickPreferenceMenu();

	/**
	 * This method will uninitialise the render control.
	 */
	protected void unInitializeRenderControl() {
		// When the render control is set, both the event handler and the mouse listener must also
		// be set, because both are dereferenced without checks. Both are nulled here, so this can
		// run only once per initialization.
		if (itsRenderControl != null) {
			hdrcRenderControl aRenderControl = itsRenderControl
					.asHdrcRenderControl();
			this.removeMouseListener(getSuperClassMouseListener());
			aRenderControl.removeMouseListener(getSuperClassMouseListener());
			itsRenderWindowEventHandler.dispose();
			itsRenderWindowEventHandler = null;

			aRenderControl.removeDrawListener(this);
			aRenderControl.removeMouseListener(itsRenderControlMouseListener);
			itsRenderControlMouseListener.dispose();
			itsRenderControlMouseListener = null;

			// Strips every remaining mouse, motion and wheel listener from the control, including
			// ones this class did not add.
			removeAllMouseListeners(itsRenderControl);
		}
	}
	
	/**
	 * This method will dispose the render control and its derived objects.
	 */
	protected void disposeRenderControl(RenderControl theRenderControl,boolean removeAll) {
		// Other RenderControl types are left undisposed.
		if (theRenderControl instanceof RenderControlSingle) {
			((RenderControlSingle) theRenderControl).dispose(this,removeAll);
		} else if (theRenderControl instanceof RenderControlFusion) {
			((RenderControlFusion) theRenderControl).dispose(this,removeAll);
		}
		// This clears only the parameter, so the caller still holds its reference.
		theRenderControl = null;
	}
	
	/***
	 * This method will return the border color for the window type(icons orientation)
	 * 
	 * @return Color
	 */
	private Color getBorderColor(RenderControl.Orientation3D theBaseOrientation) {
		Color aColor = Render3dUtils.getColorForWindowType(theBaseOrientation);
		if (aColor == null) {
			aColor = Color.LIGHT_GRAY;
		}
		return aColor;
	}
	
	private void removeAllMouseListeners(RenderControl theRenderControl) {
		if (theRenderControl != null) {
			hdrcRenderControl aRenderControl = theRenderControl.asHdrcRenderControl();
			MouseListener[] aMouseListeners = aRenderControl
					.getMouseListeners();
			MouseMotionListener[] aMouseMotionListeners = aRenderControl
					.getMouseMotionListeners();
			MouseWheelListener[] aMouseWheelListener = aRenderControl
					.getMouseWheelListeners();
			// The listener arrays are snapshots, so removing entries while looping over them skips
			// nothing.
			for (int j = 0; j < aMouseMotionListeners.length; j++) {
				aRenderControl.removeMouseMotionListener(aMouseMotionListeners[j]);
			}
			for (int j = 0; j < aMouseListeners.length; j++) {
				aRenderControl.removeMouseListener(aMouseListeners[j]);
			}
			for (int j = 0; j < aMouseWheelListener.length; j++) {
				aRenderControl.removeMouseWheelListener(aMouseWheelListener[j]);
			}
		} else {
			itsLogger.warn("Invalid render control,unable to remove the listeners ");
		}

	}

    /**
     * Right click menu
     *
     * @return CommandAdapter
     */
    public CommandAdapter getRightClickMenu() {
    	Menu aMenu = getMouseRightClickPreferenceMenu();
        return new CommandMenu(aMenu);
    }

    public CommandAdapter getAnnotationRightClickMenu() {
        Menu aMenu = MenuSettings.getAnnotationMenu();
        return new CommandMenu(aMenu);
    }

    protected int applyToImageWindows(int theStartingWindowIndex, int theEndingWindowIndex, ImageWindowProcessor theProcessor) {

        return 0;
    }

    protected int getImageWindowCount() {

        return 0;
    }

    protected ImageWindow getSelectedImageWindow() {

        return null;
    }

    public TitleButtonBar getTitleButtonBar() {
        return this.itsTitleButtonBar;
    }

    public boolean isDICOMOverlayVisible() {
        return itsIsDicomOverlayVisible;
    }

    public void setAnnotationVisible(boolean theIsVisible) {
        itsIsAnnotationVisible = theIsVisible;
        this.repaint();
    }

    public boolean isInMarkerMode() {
        return false;
    }

    public boolean isAnnotationsVisible() {
        return itsIsAnnotationVisible;
    }

    public void setUSRegionsVisible(boolean isVisible) {
    }

    public void updateCADMarkings() {
        // nothing to do
    }

  
    public void updateWindowTitle() {
        getTitleButtonBar().setTitleText(Render3dUtils.get3dWindowDescription(this));
    }

    public void purgeData() {
    }

    public void replaceWindow(InputStream theXmlInputStream) {
    }

    public void setDICOMOverlayVisible(boolean isVisible) {
        itsIsDicomOverlayVisible = isVisible;
        this.repaint();

    }

    public OutputStream writeXML() {

        return null;
    }

    protected void setSelectedState(boolean theSelectedState) {
    	// The toolbar preference key differs for floatable study windows.
    	String theKey = getTitleButtonBarPreferenceString(itsSeriesWindowManager.getOwner().isFloatableStudyWindow());
    	ToolBarButton anAppToolbar = PreferenceManager.getInstance().getPreferenceAsToolBarButton(theKey);
        if (anAppToolbar == null) {
            anAppToolbar = ToolBarPreferences.getDefaultToolBarButton(theKey);
        }
    	// "Never" and "always" (case-insensitive) override the requested state. Any other behavior
    	// keeps it.
    	String aDisplayVisibilityMode = anAppToolbar.getDefaultToolbarBehavior();
        if (aDisplayVisibilityMode.equalsIgnoreCase("Never")) {
            theSelectedState = false;
        } else if (aDisplayVisibilityMode.equalsIgnoreCase("always")) {
            theSelectedState = true;
        }
        if (this.getTitleButtonBar() != null) {
            this.getTitleButtonBar().setSelected(theSelectedState);
        }
        Border aBorder = this.getBorder();
        // The selection highlight is repainted only for the 3D border type.
        if (aBorder instanceof Series3DWindowBorder) {
            Series3DWindowBorder a3DWindowBorder = (Series3DWindowBorder) aBorder;
            a3DWindowBorder.setSelectedState(theSelectedState);
            this.repaint();
        }
    }

    public String toString() {

        return null;
    }

    /**
     * The cursor goes on the render control, not on this window. It is ignored until a control
     * exists.
     */
    public void setCursor(Cursor theCursor) {
        if (itsRenderControl != null) {
            itsRenderControl.asHdrcRenderControl().setCursor(theCursor);
        }
    }

    /**
     * Inserts a "MammoViewCode" item at line 0 of the upper-left or lower-left array and pushes
     * the other items down one line. Each array needs an unused last slot. Any exception is logged
     * and the overlay is drawn without the view code.
     */
    private void addMammoViewCodeToDicomOverlayItems(ReadOnlyImageSet theImageSet, DicomOverlayItem[] theUpperLeftFields,
    		DicomOverlayItem[] theLowerLeftFields, DicomOverlayPosition overlayPosition) {
    	try
    	{
    		String aLaterality = getImageLaterality(theImageSet);
    		if (aLaterality == null) {
    			return;
    		}    	
    		String[] aViewCodeACRBI_RADSEquivalents = theImageSet.getFirstImage() == null ? null : theImageSet.getFirstImage().getViewCodeACRBI_RADSEquivalents();    	
    		// The view code is read from index 2 of the equivalents. The method returns without a
    		// change when that entry is missing.
    		if (aViewCodeACRBI_RADSEquivalents == null || (aViewCodeACRBI_RADSEquivalents[2] == null)) {
    			return;
    		}    	
    		int aQuadrant = 1;
    		int aVerticalPos = 0;
    		DicomOverlayItem[] anArrayToModify = theUpperLeftFields;
    		RenderControl.Orientation3D baseOrientation = this.getBaseOrientation();
    		// Only the aligned, inferior and superior orientations place the code by axilla
    		// position. All others use quadrant 1 in the upper-left array.
    		if (RenderControl.Orientation3D.ALIGNED.equals(baseOrientation) || RenderControl.Orientation3D.INFERIOR.equals(baseOrientation) || RenderControl.Orientation3D.SUPERIOR.equals(baseOrientation)) {
    			String aOrigViewCode = aViewCodeACRBI_RADSEquivalents[2];

    			// View codes R-10242 and R-10244 mark a vertical x-ray.
    			boolean aIsVerticalXRay = (aOrigViewCode.contains("R-10242") ||
    					aOrigViewCode.contains("R-10244"));
    			
    			VECTOR3D aYVec = getRenderControl().asHdrcRenderControl().getRenderParamsCached().Transform.getYVector();
    			aVerticalPos = ImageOrientationUtils.getPatientAxillaOnScreen(Boolean.valueOf(aIsVerticalXRay), aLaterality, new Vector3d(aYVec.x, aYVec.y, aYVec.z));

    			// Quadrants follow the getQuadrantOverlays numbering: 1 is upper-left, 2 is
    			// lower-left, 3 is upper-right and 4 is lower-right.
    			aQuadrant = aVerticalPos == 0 ? 1 : 2;
    			// These four cases invert the default choice: L/UPPER/2 and R/LOWER/2 go to the
    			// upper array, L/LOWER/0 and R/UPPER/0 go to the lower array. Otherwise position 0
    			// goes to the upper array and any other position to the lower array.
    			if (aLaterality.contains("L") && ((overlayPosition == DicomOverlayPosition.UPPER && aVerticalPos == 2) || (overlayPosition == DicomOverlayPosition.LOWER  && aVerticalPos == 0))
    					|| aLaterality.contains("R") && ((overlayPosition == DicomOverlayPosition.LOWER && aVerticalPos == 2) || (overlayPosition == DicomOverlayPosition.UPPER && aVerticalPos == 0))) {
    				anArrayToModify = aVerticalPos != 0 ? theUpperLeftFields : theLowerLeftFields;
    			} else {
    				anArrayToModify = aVerticalPos == 0 ? theUpperLeftFields : theLowerLeftFields;
    			}

    		}    	
    		// shift the lines over.
    		for (int i = anArrayToModify.length - 1; i > 0; i--) {
    			anArrayToModify[i] = anArrayToModify[i - 1];
    			anArrayToModify[i].setLineNumber(anArrayToModify[i].getLineNumber() + 1);
    		}	  	
    		anArrayToModify[0] = new DicomOverlayItem(aQuadrant, 0, "", "", "MammoViewCode", "MammoViewCode", "BOLDWHITELG_");
    	} catch (Exception ex) {
    		itsLogger.error("Exception occured while adding the mammo view code.", ex);
    	}
    }

    /**
     * This method will draw the DICOM Overlay informations on the screen
     * 
     */
    public void renderDICOMOverlay(Graphics theGraphics, boolean theFullOverlay, Color theColor, ReadOnlyImageSet theImageSet) {
        try {
            // The arrays start empty, so a minimal overlay draws only the upper-left quadrant.
            DicomOverlayItem[] aUpperLeftFields = new DicomOverlayItem[0];
            DicomOverlayItem[] aUpperRightFields = new DicomOverlayItem[0];
            DicomOverlayItem[] aLowerLeftFields = new DicomOverlayItem[0];
            DicomOverlayItem[] aLowerRightFields = new DicomOverlayItem[0];

            if (theImageSet != null) {
                String modality = null;
                // BTO image sets use the "MG_TOMO" overlay preference instead of the study's first
                // modality.
                if (StudyUtils.isBTOImageSet(theImageSet)) {
                    modality = "MG_TOMO";
                }
                else {
                    modality = StudyUtils.getFirstImagingModality(theImageSet.getStudy());
                }
                
                DicomOverlayPreference aDicomOverlayPref = PreferenceManager.getInstance().getDicomOverlay(modality);
                if (aDicomOverlayPref == null) {
                    aDicomOverlayPref = DicomOverlayPreference.getDefaultDicomOverlay(modality);
                }

                ThreeDFontRender aThreeDFontRender = ThreeDFontRender.getInstance();
                
                if (theFullOverlay) {
                    aUpperLeftFields = DICOMOverlaysPanel.getQuadrantOverlays(1, aDicomOverlayPref.getDicomOverlays());
                    aUpperRightFields = DICOMOverlaysPanel.getQuadrantOverlays(3, aDicomOverlayPref.getDicomOverlays());
                    aLowerLeftFields = DICOMOverlaysPanel.getQuadrantOverlays(2, aDicomOverlayPref.getDicomOverlays());
                    aLowerRightFields = DICOMOverlaysPanel.getQuadrantOverlays(4, aDicomOverlayPref.getDicomOverlays());
                } else {
                    aUpperLeftFields = DICOMOverlaysPanel.getQuadrantOverlays(1, aDicomOverlayPref.getMinimalOverlays());
                }
                // One extra slot is added, so the mammo view code can be inserted by shifting.
                // When nothing is inserted, the last slot stays null.
                DicomOverlayItem[] aTempU = Arrays.<DicomOverlayItem> copyOf(aUpperLeftFields, aUpperLeftFields.length + 1);
                DicomOverlayItem[] aTempL = Arrays.<DicomOverlayItem> copyOf(aLowerLeftFields, aLowerLeftFields.length + 1);
                DicomOverlayItem[] aTempEmpty = new DicomOverlayItem[0];
                // Tomo handling needs the render control, because the view code placement reads
                // its cached render parameters.
                boolean isMG_TOMO = StudyUtils.isBTOImageSet(theImageSet) && getRenderControl() != null;
                DicomOverlayPosition overlayPostion = DicomOverlayPosition.UNKNOWN;
				if (isMG_TOMO) {
					overlayPostion = getCurrentDicomOverlayPosition(theImageSet);
					addMammoViewCodeToDicomOverlayItems(theImageSet, aTempU, aTempL, overlayPostion);
					// The upper and lower left blocks are relocated together. RIGHT, LOWER and
					// UPPER replace whatever those quadrants held from the preferences. In the
					// default case the copies carrying the view code are discarded.
					switch (overlayPostion) {					
					case LEFT:
						// LEFT STAYS THE SAME.
						aUpperLeftFields = aTempU;
						aLowerLeftFields = aTempL;
						break;
					case RIGHT:
						// Left moves to right.
						aUpperLeftFields = aTempEmpty;
						aUpperRightFields = aTempU;
						aLowerLeftFields = aTempEmpty;
						aLowerRightFields = aTempL;
						break;
					case LOWER:
						// Left moves to bottom.
						aUpperLeftFields = aTempEmpty;
						aUpperRightFields = aTempEmpty;
						aLowerLeftFields = aTempU;
						aLowerRightFields = aTempL;
						break;
					case UPPER:
						// Left moves to top
						aUpperLeftFields = aTempU;
						aUpperRightFields = aTempL;
						aLowerLeftFields = aTempEmpty;
						aLowerRightFields = aTempEmpty;
						break;
					default:
						
					}
					
				}
                Map<Integer, Font> aFonts = new HashMap<Integer, Font>();
                String aName = aDicomOverlayPref.getFontName();
                int screenHeight = getCurrentScreenHeight();
                // BOLD
                aFonts.put(Font.BOLD, FontUtils.getFontToFitViewport(aName, Font.BOLD, screenHeight, null));
                // Regular
                aFonts.put(Font.PLAIN, FontUtils.getFontToFitViewport(aName, Font.PLAIN, screenHeight, null));

                String[] aFontStyleItems = AMBufferRenderer.getSupportedFontStyles();
                // "BOLD_" is appended to the supported styles. Size offsets are SM -5, REG 0, LG
                // +5 and 0 otherwise, checked in that order, so a name containing both SM and LG
                // gets -5.
                aFontStyleItems = Arrays.<String> copyOf(aFontStyleItems, aFontStyleItems.length + 1);
                aFontStyleItems[aFontStyleItems.length - 1] = "BOLD_";
                Map<String, Integer> aStyleCollection = new HashMap<String, Integer>();
                for (String aFont : aFontStyleItems) {
                    if (aFont.contains("SM"))
                        aStyleCollection.put(aFont, -5);
                    else if (aFont.contains("REG"))
                        aStyleCollection.put(aFont, 0);
                    else if (aFont.contains("LG"))
                        aStyleCollection.put(aFont, 5);
                    else
                        aStyleCollection.put(aFont, 0);
                }
                // Fusion windows replace these values below with per-volume parameters: index 0
                // for the base, index 1 for the overlay.
                long[] aWindowLevelValuesBase = getRenderContext().getWindowLevelValues(getRenderParams().getRenderRangeMin(),
                        getRenderParams().getRenderRangeMax());
                ReadOnlyImageSet aBaseImage = null;
                ReadOnlyImageSet anOverlayImage = null;
                long[] aWindowLevelValuesOverlay = null;
                if (this instanceof SeriesMprFusionWindow) {
                    SeriesMprFusionWindow aSeriesMprFusionWindow = (SeriesMprFusionWindow) this;
                    aBaseImage = aSeriesMprFusionWindow.getImageSetBase();
                    anOverlayImage = aSeriesMprFusionWindow.getImageSetOverlay();
                    RENDER_PARAMS hdrcRenderParamsCached = null;
                    hdrcRenderParamsCached = ((RenderControlFusion) aSeriesMprFusionWindow.getRenderControl()).getRenderParamsSpecific(
                            1, false);

                    RenderContext renderContextOverlay = aSeriesMprFusionWindow.getRenderContextOverlay();
                    aWindowLevelValuesOverlay = renderContextOverlay.getWindowLevelValues(hdrcRenderParamsCached.getRenderRangeMin(),
                            hdrcRenderParamsCached.getRenderRangeMax());
                    hdrcRenderParamsCached = ((RenderControlFusion) aSeriesMprFusionWindow.getRenderControl()).getRenderParamsSpecific(
                            0, false);
                    RenderContext renderContextBase = aSeriesMprFusionWindow.getRenderContextBase();
                    aWindowLevelValuesBase = renderContextBase.getWindowLevelValues(hdrcRenderParamsCached.getRenderRangeMin(),
                            hdrcRenderParamsCached.getRenderRangeMax());
                }
              
                ThreeDOverlayValues aThreeDOverlayValues = new ThreeDOverlayValues(aWindowLevelValuesBase, aWindowLevelValuesOverlay);
                aThreeDOverlayValues.setBaseImage(aBaseImage);
                aThreeDOverlayValues.setOverlayImage(anOverlayImage);

                PatientIDPair masterID = getMasterID(theImageSet.getStudy());
                
                if (aUpperLeftFields != null) {
                    ArrayList<String> anAnnotations = new ArrayList<String>();
                    // Annotation values come from the first element of the image set only.
                    DicomOverlayUtilities.addAnnotations(theImageSet.getStudy(), theImageSet, null, aUpperLeftFields, anAnnotations,
                            theImageSet.getImageSetElement(0).getImage(), theImageSet.getImageSetElement(0).getImageFrameNumber(), null,
                            aThreeDOverlayValues, this, masterID);
                    aThreeDFontRender.renderer(aFonts, aStyleCollection, anAnnotations, theGraphics, "UpperLeft", this, getHeight(), getWidth(), 0);
                }
                if (aUpperRightFields != null) {
                    ArrayList<String> anAnnotations = new ArrayList<String>();
                    DicomOverlayUtilities.addAnnotations(theImageSet.getStudy(), theImageSet, null, aUpperRightFields, anAnnotations,
                            theImageSet.getImageSetElement(0).getImage(), theImageSet.getImageSetElement(0).getImageFrameNumber(), null,
                            aThreeDOverlayValues, this, masterID);
                    // The slab thickness follows the lower-left block. In the UPPER layout it
                    // moves to the upper-right.
                    if (isMG_TOMO && overlayPostion == DicomOverlayPosition.UPPER) {
                    	addSlabThicknessToAnnotation(anAnnotations);
                    }
                    aThreeDFontRender.renderer(aFonts, aStyleCollection, anAnnotations, theGraphics, "UpperRight", this, getHeight(), getWidth(),
                            0);
                }
                if (aLowerLeftFields != null) {
                    ArrayList<String> anAnnotations = new ArrayList<String>();
                    DicomOverlayUtilities.addAnnotations(theImageSet.getStudy(), theImageSet, null, aLowerLeftFields, anAnnotations,
                            theImageSet.getImageSetElement(0).getImage(), theImageSet.getImageSetElement(0).getImageFrameNumber(), null,
                            aThreeDOverlayValues, this, masterID);
                    // && binds tighter than ||, so the thickness is also added whenever the
                    // position is UNKNOWN, which covers every non-tomo window.
                    if (isMG_TOMO && overlayPostion == DicomOverlayPosition.LEFT || overlayPostion == DicomOverlayPosition.UNKNOWN) {
                    	addSlabThicknessToAnnotation(anAnnotations);
                    }
                    aThreeDFontRender.renderer(aFonts, aStyleCollection, anAnnotations, theGraphics, "LowerLeft", this, getHeight(), getWidth(), 0);
                }
                if (aLowerRightFields != null) {
                    ArrayList<String> anAnnotations = new ArrayList<String>();
                    DicomOverlayUtilities.addAnnotations(theImageSet.getStudy(), theImageSet, null, aLowerRightFields, anAnnotations,
                            theImageSet.getImageSetElement(0).getImage(), theImageSet.getImageSetElement(0).getImageFrameNumber(), null,
                            aThreeDOverlayValues, this, masterID);
                    // In the LOWER and RIGHT layouts the lower-left block sits in the lower-right,
                    // so the thickness goes there.
                    if (isMG_TOMO && overlayPostion == DicomOverlayPosition.LOWER || (isMG_TOMO && overlayPostion == DicomOverlayPosition.RIGHT)) {
                    	addSlabThicknessToAnnotation(anAnnotations);
                    }
                    aThreeDFontRender.renderer(aFonts, aStyleCollection, anAnnotations, theGraphics, "LowerRight", this, getHeight(), getWidth(),
                            0);
                }
                aThreeDOverlayValues = null;
            }
        } catch (Exception theException) {
            itsLogger.error("Exception occured while rendering DICOM overlay. ", theException);
        }

    }


	
}
