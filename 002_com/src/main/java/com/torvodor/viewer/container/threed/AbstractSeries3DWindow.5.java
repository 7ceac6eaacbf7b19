package com.torvodor.viewer.container.threed;

import com.torvodor.util.EventListener;
import com.torvodor.util.FontUtils;
import com.torvodor.viewer.app.KeyImageManager;
import com.torvodor.viewer.command.abstractseries.OpenKeyImageSeries;
import com.torvodor.viewer.command.image.TextGlassPane;
import com.torvodor.viewer.command.threed.AutoScrollController;
import com.torvodor.viewer.command.threed.CiniController;
import com.torvodor.viewer.command.threed.CrossReferenceLineControl;
import com.torvodor.viewer.command.threed.MPRMovieRecorderDialog;
import com.torvodor.viewer.command.threed.MPRSeriesCreationHandlerDialog;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.container.MouseModeSet;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.container.SeriesWindowEvent;
import com.torvodor.viewer.container.SeriesWindowManager;
import com.torvodor.viewer.dnd.TorvodorDragSource;
import com.torvodor.viewer.dnd.TorvodorDropTarget;
import com.torvodor.viewer.dnd.SeriesDropTarget;
import com.torvodor.viewer.model.ImageSet;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.render3d.RenderContext;
import com.torvodor.viewer.render3d.RenderControl;
import com.torvodor.viewer.render3d.ThreeDServer;
import com.torvodor.viewer.render3d.annotations.AngleAnnotation;
import com.torvodor.viewer.render3d.annotations.ArrowAnnotation;
import com.torvodor.viewer.render3d.annotations.BTOSlicePositionIndicator;
import com.torvodor.viewer.render3d.annotations.CobbAngleAnnotation;
import com.torvodor.viewer.render3d.annotations.CrossReferenceLine;
import com.torvodor.viewer.render3d.annotations.MPRSlabAnnotation;
import com.torvodor.viewer.render3d.annotations.MeasurementAnnotation;
import com.torvodor.viewer.render3d.annotations.ProbeAnnotation;
import com.torvodor.viewer.render3d.annotations.ROIAnnotation;
import com.torvodor.viewer.render3d.annotations.RegionAnalysisAreaAnnotation;
import com.torvodor.viewer.render3d.annotations.RegionAnalysisVolumeAnnotation;
import com.torvodor.viewer.render3d.annotations.TextAnnotation;
import com.torvodor.viewer.render3d.annotations.ThreeDAnnotation;
import com.torvodor.viewer.ui.TitleButtonBar;
import com.torvodor.viewer.util.StudyUtils;
import com.fovia.hdrc.hdrcDrawListener;
import com.fovia.hdrc.utils.hdrc3DHelpers;
import com.fovia.hdrcsrv.RENDER_PARAMS;
import com.fovia.hdrcsrv.VECTOR3D;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.io.InputStream;
import java.util.ArrayList;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;

import org.apache.log4j.Logger;

/**
 * Base window for 3D series views. It draws annotations, orientation labels and warnings over the
 * render control, and handles drops and teardown of the 3D resources.
 */
public abstract class AbstractSeries3DWindow extends AbstractSeriesWindow implements hdrcDrawListener,
		TorvodorDropTarget.DropActionHandler, RenderContext.RenderContextListener,
		ThreeDServer.ThreeDServerStateChangeListener {

	protected static Logger itsLogger = Logger.getLogger(AbstractSeries3DWindow.class);

	public static final Color DICOMOVERLAYCOLOR = Color.WHITE;

	// Plane orientation.
	public static final String[] BIAS_NAMES_MEDICAL_LABEL = { "R", "L", "A", "P", "F", "H" };

	private static final Color PRIMARYBIASLABELCOLOR = Color.YELLOW;

	private boolean itsIsGroupedViewPort = false;

	private TitleButtonBar itsTitleButtonBar;

	private MouseModeSet itsMouseModeHandler;

	private SeriesDropTarget itsSeriesDropTarget = null;

	private TorvodorDragSource itsSeriesDragSource = null;

	private RenderContext itsRenderContext;

	private RenderControl itsRenderControl;

	/**
	 * Each annotation list is guarded by its own monitor. Painting works on a copy taken under
	 * that lock.
	 */
	private ArrayList<ThreeDAnnotation> itsAnnotations = new ArrayList<ThreeDAnnotation>();

	private ArrayList<CrossReferenceLine> itsCrossReferenceLines = new ArrayList<CrossReferenceLine>();

	private ArrayList<MPRSlabAnnotation> itsMPRSlabAnnotations = new ArrayList<MPRSlabAnnotation>();

	private BTOSlicePositionIndicator itsSlicePositionIndicator = null;

	private CrossReferenceLineControl itsXRefController;

	private MPRMovieRecorderDialog.Mode itsMPRMovieRecording = MPRMovieRecorderDialog.Mode.NO_MODE;

	private CiniController itsCineController = new CiniController(this);

	private AutoScrollController itsAutoScrollController = new AutoScrollController(this);

	private MPRMovieRecorderDialog itsMovieRecorderDialog;

	private MPRSeriesCreationHandlerDialog itsSeriesCreationDialog;

	protected BackgroundRenderContextBuilder itsBackgroundRenderContextBuilder;

	private String itsPresetPath;

	private Series2DWindow.Series2DWindowBlob itsParentSeries2DWindowBlob;

	private boolean itsIsDisposing = false;

	private EventListener<SeriesWindowEvent> itsEventListener = null;

	private void renderMovieRecordingIndicator(Graphics theGraphics) {

		// Any mode other than RECORD_MODE shows the playback text.
		if (itsMPRMovieRecording == MPRMovieRecorderDialog.Mode.RECORD_MODE) {
			theGraphics.setColor(Color.RED);
			theGraphics.drawString("Movie Recording in Progress...", 10, 50);
		} else {
			theGraphics.setColor(Color.RED);
			theGraphics.drawString("Playing the Recorded sequence...", 10, 50);
		}
	}

	protected void renderWarnings(Graphics theGraphics) {
		if (itsRenderContext.isHighResolutionDataLoaded() == false) {
			Font oldFont = theGraphics.getFont();
			// Drawn bold at 15 points on the baseline at y=20, above the movie indicator at y=50.
			// The original font is restored afterwards.
			Font newFont = new Font(oldFont.getName(), Font.BOLD, 15);
			theGraphics.setFont(newFont);
			theGraphics.setColor(Color.YELLOW);
			theGraphics.drawString(
					"LOW RESOLUTION VOLUME DATA (" + itsRenderContext.getLowResolutionPercentage() + ")", 10, 20);
			theGraphics.setFont(oldFont);
		}
	}

	/**
	 * Slab annotations are copied under the list's own lock and rendered outside it, so the lock
	 * is held only for the copy and lines added from another thread cannot disturb the loop.
	 */
	private void renderMPRSlabAnnotation(Graphics theGraphics, VECTOR3D thePointOfIntersection) {
		ArrayList<MPRSlabAnnotation> anAnnotations = new ArrayList<MPRSlabAnnotation>();

		synchronized (itsMPRSlabAnnotations) {
			anAnnotations.addAll(itsMPRSlabAnnotations);
		}

		for (int i = 0; i < anAnnotations.size(); i++) {
			anAnnotations.get(i).render(theGraphics, thePointOfIntersection, this);
		}
		anAnnotations.clear();
	}

	private void renderCrossReferenceLine(Graphics theGraphics, VECTOR3D thePointOfIntersection) {
		ArrayList<CrossReferenceLine> anAnnotations = new ArrayList<CrossReferenceLine>();

		synchronized (itsCrossReferenceLines) {
			anAnnotations.addAll(itsCrossReferenceLines);
		}

		for (int i = 0; i < anAnnotations.size(); i++) {
			CrossReferenceLine aCrossReferenceLine = anAnnotations.get(i);
			aCrossReferenceLine.render(theGraphics, thePointOfIntersection);
		}
		anAnnotations.clear();
	}

	public void renderAnnotations(Graphics theGraphics) {
		// Same copy-then-render pattern as the slab and cross-reference lists. Annotation types
		// with their own render method receive the render control. Any other type falls through to
		// the plain render(Graphics).
		ArrayList<ThreeDAnnotation> anAnnotations = new ArrayList<ThreeDAnnotation>();

		synchronized (itsAnnotations) {
			anAnnotations.addAll(itsAnnotations);
		}

		for (int i = 0; i < anAnnotations.size(); i++) {
			ThreeDAnnotation aThreeDAnnotation = anAnnotations.get(i);
			if (aThreeDAnnotation instanceof MeasurementAnnotation) {
				((MeasurementAnnotation) aThreeDAnnotation).render(theGraphics, getRenderControl());
			} else if (aThreeDAnnotation instanceof AngleAnnotation) {
				((AngleAnnotation) aThreeDAnnotation).render(theGraphics, getRenderControl());
			} else if (aThreeDAnnotation instanceof CobbAngleAnnotation) {
				((CobbAngleAnnotation) aThreeDAnnotation).render(theGraphics, getRenderControl());
			} else if (aThreeDAnnotation instanceof ROIAnnotation) {
				((ROIAnnotation) aThreeDAnnotation).render(theGraphics, getRenderControl());
            } else if (aThreeDAnnotation instanceof RegionAnalysisVolumeAnnotation) {
                ((RegionAnalysisVolumeAnnotation) aThreeDAnnotation).render(theGraphics, getRenderControl());
            } else if (aThreeDAnnotation instanceof RegionAnalysisAreaAnnotation) {
                ((RegionAnalysisAreaAnnotation) aThreeDAnnotation).render(theGraphics, getRenderControl()); 
			} else if (aThreeDAnnotation instanceof TextAnnotation) {
				((TextAnnotation) aThreeDAnnotation).render(theGraphics, getRenderControl());
			} else if (aThreeDAnnotation instanceof ArrowAnnotation) {
				((ArrowAnnotation) aThreeDAnnotation).render(theGraphics, getRenderControl());
			} else if (aThreeDAnnotation instanceof ProbeAnnotation) {
				((ProbeAnnotation) aThreeDAnnotation).render(theGraphics, getRenderControl());
			} else {
				aThreeDAnnotation.render(theGraphics);
			}

		}

		anAnnotations.clear();

	}

	protected void renderPrimaryBiasLabel(Graphics theGraphics, boolean adjustFont) {

		if (itsRenderControl != null) {
			Font aOldFont = theGraphics.getFont();
			Color aOldColor = theGraphics.getColor();

			Font aNewFont = null;
			if (adjustFont) {
				aNewFont = FontUtils.getFontToFitDicomPrint(aOldFont.getName(), Font.PLAIN, (int) getBounds()
						.getWidth(), null);
			} else {
				// BTO image sets use a 14 point font and others 30, unless adjustFont scales the
				// font to the window width.
				aNewFont = new Font(aOldFont.getName(), Font.PLAIN, (StudyUtils.isBTOImageSet(getImageSet()) ? 14 : 30));
			}
			theGraphics.setFont(aNewFont);
			theGraphics.setColor(PRIMARYBIASLABELCOLOR);

			RENDER_PARAMS aCurrentRenderingParam = itsRenderControl.getHdrcRenderParamsCached();

			if (aCurrentRenderingParam != null) {
				VECTOR3D aNegX = aCurrentRenderingParam.getTransform().getXVector();
				aNegX.x = -aNegX.x;
				aNegX.y = -aNegX.y;
				aNegX.z = -aNegX.z;

				VECTOR3D aNegY = aCurrentRenderingParam.getTransform().getYVector();
				aNegY.x = -aNegY.x;
				aNegY.y = -aNegY.y;
				aNegY.z = -aNegY.z;

				String aLabel = getPrimaryBiasLabel(aCurrentRenderingParam.getTransform().getXVector());
				FontMetrics aFontMetrics = theGraphics.getFontMetrics();
				Rectangle2D aStringBounds = aFontMetrics.getStringBounds(aLabel, theGraphics);
				Rectangle aViewPortBounds = getRenderControl().asHdrcRenderControl().getBounds();
				// The +X label sits on the left edge, vertically centred. Its baseline is half the
				// viewport height plus half the text height. Example: height 400 and text height
				// 30 give y=215.
				theGraphics.drawString(aLabel, 3, (int) (aViewPortBounds.height / 2 + aStringBounds.getHeight() / 2.0));

				aLabel = getPrimaryBiasLabel(aNegX);
				aStringBounds = aFontMetrics.getStringBounds(aLabel, theGraphics);
				// The -X label is right-aligned with a 12 pixel margin from the right edge.
				theGraphics.drawString(getPrimaryBiasLabel(aNegX),
						(int) (aViewPortBounds.width - aStringBounds.getWidth() - 12),
						(int) (aViewPortBounds.height / 2 + aStringBounds.getHeight() / 2.0));

				aLabel = getPrimaryBiasLabel(aCurrentRenderingParam.getTransform().getYVector());
				aStringBounds = aFontMetrics.getStringBounds(aLabel, theGraphics);
				// The +Y label is centred at the top, with its baseline one text height plus 3
				// pixels down.
				theGraphics.drawString(aLabel, aViewPortBounds.width / 2 - (int) aStringBounds.getWidth() / 2,
						(int) aStringBounds.getHeight() + 3);

				aLabel = getPrimaryBiasLabel(aNegY);
				aStringBounds = aFontMetrics.getStringBounds(aLabel, theGraphics);
				// The -Y label is centred at the bottom, with its baseline 12 pixels above the
				// edge.
				theGraphics.drawString(aLabel, aViewPortBounds.width / 2 - (int) aStringBounds.getWidth() / 2,
						aViewPortBounds.height - 12);

				theGraphics.setFont(aOldFont);
				theGraphics.setColor(aOldColor);
			}
		} else {
			itsLogger.warn("Failed to render primary bias labels. No valid render control found. ");
		}
	}

	@Override
	public void exchangeComponents(Object theObject) {
		// Remove color maps
		removeColourMaps();

		SeriesWindowManager anOwner = getOwner();

		if (theObject instanceof AbstractSeries3DWindow) {
			AbstractSeries3DWindow anAbstractSeries3DWindow = (AbstractSeries3DWindow) theObject;

			// Verify this is the same owner.
			if ((anAbstractSeries3DWindow.getOwner() == anOwner) && anAbstractSeries3DWindow.isGroupedViewPort()) {
				if (anOwner instanceof Series3DWindowManager) {
					((Series3DWindowManager) anOwner).swapComponents(this, (AbstractSeries3DWindow) theObject);
				}
			}
		}

		// A dropped image set replaces a non-grouped 3D window with a new 2D window showing it.
		if ((theObject instanceof ImageSet) && !isGroupedViewPort()) {
			Series2DWindow aSeries2DWindow = new Series2DWindow(anOwner, (ReadOnlyImageSet) theObject);

			anOwner.replaceComponent(this, aSeries2DWindow);
		}

		if (theObject instanceof Series2DWindow) {
			Series2DWindow aSeries2DWindow = (Series2DWindow) theObject;

			// Verify this is the same owner.
			if ((aSeries2DWindow.getOwner() == anOwner) && !isGroupedViewPort()) {
				if (anOwner instanceof SeriesWindowManager) {

					anOwner.swapComponents(this, (Series2DWindow) theObject);
				}
			}
		}

		if (theObject instanceof KeyImageManager) {

			OpenKeyImageSeries openKeyImageSeriesCommand = new OpenKeyImageSeries();
			openKeyImageSeriesCommand.execute(this, (KeyImageManager) theObject);

		}
	}

	/**
	 * Streams are ignored by 3D windows.
	 * 
	 * @param inputStream
	 */
	@Override
	public void processStream(InputStream inputStream) {
	}

	@Override
	public void dispose() {
		// Set first, before anything is torn down.
		itsIsDisposing = true;
		TextGlassPane.disposeActiveInstance();

		disposeColourMaps();

		if (itsTitleButtonBar != null) {
			itsTitleButtonBar.freeInstance();
		}
		itsXRefController = null;

		itsAnnotations = null;
		itsCrossReferenceLines = null;

		if (!itsMPRSlabAnnotations.isEmpty()) {
			itsMPRSlabAnnotations.clear();
		}

		// Running cine and auto-scroll timers are stopped before their controllers are dropped.
		if (itsCineController.isRunning()) {
			itsCineController.stopCini();
		}
		itsCineController = null;

		if (itsAutoScrollController.isRunning()) {
			itsAutoScrollController.stopScroll();
		}
		itsAutoScrollController = null;

		if (itsMovieRecorderDialog != null) {
			itsMovieRecorderDialog.dispose();
		}
		itsMovieRecorderDialog = null;
		if (itsSeriesCreationDialog != null) {
			itsSeriesCreationDialog.dispose();
		}
		itsSeriesCreationDialog = null;

		if (itsSeriesDragSource != null) {
			itsSeriesDragSource.freeInstance();
			itsSeriesDragSource = null;
		}

		if (itsSeriesDropTarget != null) {
			itsSeriesDropTarget.dispose();
			itsSeriesDropTarget = null;
		}

		setBackground(Color.BLACK);
		setBorder(new EtchedBorder(Color.LIGHT_GRAY, Color.DARK_GRAY));

		if (itsMouseModeHandler != null) {
			itsMouseModeHandler.dispose();
			itsMouseModeHandler = null;
		}

		// The render control is uninitialised before it is disposed. The render context is cleared
		// only after that.
		unInitializeRenderControl();
		disposeRenderControl(itsRenderControl,true);
		itsRenderControl = null;

		setRenderContext(null);

		if (itsBackgroundRenderContextBuilder != null) {
			itsBackgroundRenderContextBuilder.dispose();
			itsBackgroundRenderContextBuilder = null;
		}

		// Stops ThreeDServer state changes from reaching this window after it is disposed.
		if ((getImageViewerContainer() != null) && (getImageViewerContainer().getThreeDServer() != null)) {
			getImageViewerContainer().getThreeDServer().removeThreeDServerStateChangeListener(this);

		}

		if (itsParentSeries2DWindowBlob != null) {
			itsParentSeries2DWindowBlob.dispose();
			itsParentSeries2DWindowBlob = null;
		}
		
		if(itsEventListener  != null ){
			getOwner().removeListener(itsEventListener);
			itsEventListener = null;
		}
		
		if( itsEventListener  != null){
			getOwner().removeListener(itsEventListener);
			itsEventListener = null;
		}
		// The superclass is disposed last, after all 3D resources are released.
		super.dispose();
	}

	@Override
	public void clearWindow() {
		removeColourMaps();

		// Clearing replaces this window with an empty 2D window in the same owner.
		Series2DWindow newSeriesWindow = new Series2DWindow(getOwner(), (ReadOnlyImageSet) null);
		getOwner().replaceComponent(this, newSeriesWindow);
	}

	public static String getPrimaryBiasLabel(VECTOR3D theDirection) {

		// The primary bias is used to index the six names, which pair opposite directions on each
		// axis. 0.6 is passed as the threshold for adding a secondary bias, giving labels such as
		// "R" or "R/A".
		VECTOR3D aContrib = hdrc3DHelpers.getContributions((theDirection));
		int aPrimary = hdrc3DHelpers.getPrimaryBias(aContrib);
		String aRet = BIAS_NAMES_MEDICAL_LABEL[aPrimary];
		if (hdrc3DHelpers.getHasSecondaryBias(0.6, aPrimary, aContrib)) {
			int aSecondary = hdrc3DHelpers.getSecondaryBias(aPrimary, aContrib);
			aRet += "/" + BIAS_NAMES_MEDICAL_LABEL[aSecondary];
		}

		return aRet;
	}

	public String getSelectedPreset() {
		return itsPresetPath;
	}

	public void setSelectedPreset(String thePresetPath) {
		this.itsPresetPath = thePresetPath;
	}

	static class Series3DWindowBorder extends LineBorder {
		private static final long serialVersionUID = 1L;

		private Color itsSelectedColor;

		private boolean isSelectionBorderRequired = false;

		public Series3DWindowBorder() {
			super(DICOMOVERLAYCOLOR, 1);
		}

		/**
		 * Sets the selection colour to magenta when selected, clears it otherwise.
		 * 
		 * @param theSelectedState
		 */
		public void setSelectedState(boolean theSelectedState) {
			if (theSelectedState) {
				itsSelectedColor = Color.magenta;
			} else {
				itsSelectedColor = null;
			}
		}

		public Series3DWindowBorder(Color theLineColor, int theThickness, Color theSelectedColor) {
			super(theLineColor, theThickness);
			itsSelectedColor = theSelectedColor;
		}

		public Series3DWindowBorder(Color theLineColor, int theThickness) {
			super(theLineColor, theThickness);
		}

		@Override
		public void paintBorder(Component theC, Graphics theGraphics, int theX, int theY, int theWidth, int theHeight) {
			super.paintBorder(theC, theGraphics, theX, theY, theWidth, theHeight);

			// Drawn only when a selected colour is set and isSelectionBorderRequired is true.
			if ((itsSelectedColor != null) && isSelectionBorderRequired == true) {
				Color anOldColor = theGraphics.getColor();

				// The selection outline is inset 3 pixels from the component origin, whatever
				// origin was passed in. It is drawn as thickness - 3 nested rectangles, so a
				// thickness of 3 or less draws nothing. Example: thickness 5 and width 100 give
				// rectangles 93 wide at x=3 and 91 wide at x=4.
				theX = 3;
				theY = 3;
				theWidth -= 6;
				theHeight -= 6;

				theGraphics.setColor(itsSelectedColor);
				for (int anIndex = 0; anIndex < (thickness - 3); anIndex++) {
					if (!roundedCorners) {
						theGraphics.drawRect(theX + anIndex, theY + anIndex, theWidth - anIndex - anIndex - 1, theHeight
								- anIndex - anIndex - 1);
					} else {
						theGraphics.drawRoundRect(theX + anIndex, theY + anIndex, theWidth - anIndex - anIndex - 1,
								theHeight - anIndex - anIndex - 1, thickness, thickness);
					}
				}
				theGraphics.setColor(anOldColor);
			}
		}
	}

	static class RenderControlMouseListener extends MouseAdapter {
		private RenderControl itsRenderControl;

		public RenderControlMouseListener(RenderControl theRenderControl) {
			itsRenderControl = theRenderControl;
		}

		@Override
		public void mouseEntered(MouseEvent e) {
			// Focus moves to the render control as soon as the mouse enters, so key input reaches
			// it without a click.
			itsRenderControl.asHdrcRenderControl().requestFocusInWindow();
		}

		public void dispose() {

		}
	}

	public boolean isGroupedViewPort() {
		return itsIsGroupedViewPort;
	}

	@Override
	public MouseModeSet getMouseModeHandler() {

		return itsMouseModeHandler;
	}

	public void updateRenderWindow() {

		// Does nothing once the render control has been disposed.
		if (itsRenderControl != null) {
			itsRenderControl.asHdrcRenderControl().repaint();
		}
		
	}

	public RenderControl getRenderControl() {
		return itsRenderControl;
	}

	public RenderControl.Orientation3D getBaseOrientation() {
		// Reports UNKNOWN when no render control exists.
		RenderControl.Orientation3D aBaseOrientation = RenderControl.Orientation3D.UNKNOWN;

		if (itsRenderControl != null) {
			aBaseOrientation = itsRenderControl.getBaseOrientation();
		}

		return aBaseOrientation;

	}

	public void setBaseOrientation(RenderControl.Orientation3D theBaseOrientation) {
		// Any failure, including a missing render control, is logged rather than thrown.
		try {
			itsRenderControl.setBaseOrientation(theBaseOrientation, true);

			if (itsSlicePositionIndicator != null) {
				BTOSlicePositionIndicator.Orientation aOrientation = BTOSlicePositionIndicator.Orientation.AXIAL;
				// LEFT and RIGHT map to sagittal, and ANTERIOR and POSTERIOR to coronal. All other
				// orientations leave the indicator axial.
				switch (theBaseOrientation) {
				case LEFT:
				case RIGHT:
					aOrientation = BTOSlicePositionIndicator.Orientation.SAGITTAL;
					break;
				case ANTERIOR:
				case POSTERIOR:
					aOrientation = BTOSlicePositionIndicator.Orientation.CORONAL;
					break;
				default:
					break;
				}
				itsSlicePositionIndicator.setOrientation(aOrientation);
			}
		} catch (Exception anException) {
			itsLogger.warn("Unable to set the base orthogonal view.", anException);
		}
	}

	public void addCrossReferenceLine(CrossReferenceLine theLine) {
		// Lines that report themselves invalid are logged and never stored.
		if (theLine.isValid())
		{
			// dispose() sets this list to null, so lines added after disposal are dropped.
			if (itsCrossReferenceLines != null) {
				synchronized (itsCrossReferenceLines) {
					itsCrossReferenceLines.add(theLine);
				}
			}
		}else{
			itsLogger.warn("Invalid Cross Reference Line added to 3D window.");
		}

	}

}
