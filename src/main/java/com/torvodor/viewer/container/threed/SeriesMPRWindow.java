/*
 * Specialises the 3D series window for multiplanar reconstruction views. It chooses MPR-specific
 * viewport, right-click menu and toolbar preference keys, handles slab thickness and colour maps,
 * and builds a title showing orientation, position in the volume, window/level and zoom. A
 * constructor can restore a saved blob at once, keep it in itsBlobToRestore to restore later, or
 * copy another window. The nested blob class writes the window's state to XML and leaves out the
 * per-series info when the window is part of a multi-MPR layout. The title and the oblique check
 * both read the render control's cached render parameters.
 */
package com.torvodor.viewer.container.threed;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.presentation.StudyPresentationStep;
import com.torvodor.presentation.xml.XMLPrintStream;
import com.torvodor.viewer.command.threed.SetMPRSlabThickness;
import com.torvodor.viewer.command.util.WindowLevelUtils;
import com.torvodor.viewer.container.Menu;
import com.torvodor.viewer.container.MenuSettings;
import com.torvodor.viewer.container.SeriesWindowManager;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.render3d.Render3dUtils;
import com.torvodor.viewer.render3d.RenderContext;
import com.torvodor.viewer.render3d.RenderControl;
import com.torvodor.viewer.synth.ui.common.MathUtils;
import com.torvodor.viewer.util.StudyUtils;
import com.fovia.hdrc.hdrcVolumeDataContext;
import com.fovia.hdrc.utils.hdrc3DHelpers;
import com.fovia.hdrcsrv.MATRIX44D;
import com.fovia.hdrcsrv.RENDER_PARAMS;
import com.fovia.hdrcsrv.VECTOR3D;
import com.fovia.hdrcsrv.VOLUME_DATA_PARAMS;

import java.awt.Rectangle;
import java.io.IOException;
import java.util.ArrayList;

public class SeriesMPRWindow extends AbstractSeries3DWindow
{
	private static final long serialVersionUID = 1L;

	/**
	 * Saved state for an MPR window, identified in XML by its own node name and linked back to
	 * this window class by its fully qualified class name.
	 */
	public static class SeriesMPRWindowBlob extends AbstractSeries3DWindowBlob
	{
		public final static String SERIES_MPR_WINDOW_BLOB_NODE_NAME = "SeriesMPRWindowBlob";

		public void initialize(SeriesMPRWindow theSeriesMprWindow) throws Exception
		{
			super.initialize(theSeriesMprWindow);
		}

		@Override
		public String getWindowClassName()
		{
			return SeriesMPRWindow.class.getName();
		}

		@Override
		public String getNodeName()
		{
			return SERIES_MPR_WINDOW_BLOB_NODE_NAME;
		}

		@Override
		public void writeXML(XMLPrintStream thePrintStream, StudyPresentationStep.PRSeriesInfo theSeriesInfo )
		{
			// A window inside a multi-MPR layout is written without the per-series info; a
			// standalone window includes it.
			if ( itsIsPartOfMultiMpr )
			{
				super.writeXML(thePrintStream);
			}
			else
			{
				super.writeXML(thePrintStream, theSeriesInfo);
			}

		}
	}

	/**
	 * Constructor for SeriesMPRWindow
	 * 
	 * @param theRenderContext
	 *            of series3DWindow
	 * @param theSeriesContainer
	 *            of the series3DWindow
	 * @param theReadOnlyImageSet
	 *            of the series3DWindow
	 * @param theBaseOrientation
	 *            base orientation of the series3dWindow
	 * @param theInitialViewPortSize
	 *            of this Series3DWindow
	 * @param isGroupViewPort
	 *            is this Series3DWindow part of a group
	 */
	public SeriesMPRWindow( RenderContext theRenderContext, SeriesWindowManager theSeriesContainer,
			ReadOnlyImageSet theReadOnlyImageSet, RenderControl.Orientation3D theBaseOrientation,
			Rectangle theInitialViewPortSize, boolean isGroupViewPort )
	{
		super( theRenderContext, theSeriesContainer, theReadOnlyImageSet, theBaseOrientation,
				theInitialViewPortSize, isGroupViewPort );
	}

	/**
	 * Copy constructor
	 * 
	 * @param theSeriesMPRWindow
	 *            another SeriesMPRWindow
	 */
	public SeriesMPRWindow( SeriesMPRWindow theSeriesMPRWindow )
	{
		super( theSeriesMPRWindow );
	}

	/**
	 * Constructor for SeriesMPRWindow
	 * 
	 * @param theRenderContext
	 *            of series3DWindow
	 * @param theSeriesContainer
	 *            of the series3DWindow
	 * @param theReadOnlyImageSet
	 *            of the series3DWindow
	 * @param theBaseOrientation
	 *            base orientation of the series3dWindow
	 * @param theInitialViewPortSize
	 *            of this Series3DWindow
	 * @param isGroupViewPort
	 *            is this Series3DWindow part of a group
	 * @param isDrawBorder
	 *            whether a border is drawn
	 */
	public SeriesMPRWindow( RenderContext theRenderContext, SeriesWindowManager theSeriesContainer,
			ReadOnlyImageSet theReadOnlyImageSet, RenderControl.Orientation3D theBaseOrientation,
			Rectangle theInitialViewPortSize, boolean isGroupViewPort, boolean isDrawBorder)
	{
		super( theRenderContext, theSeriesContainer, theReadOnlyImageSet, theBaseOrientation,
				theInitialViewPortSize, isGroupViewPort, isDrawBorder );
	}

	/*
	 * Constructor if just want to restore from blob just once.
	 */
	public SeriesMPRWindow( RenderContext theRenderContext, SeriesWindowManager theSeriesContainer,
			ReadOnlyImageSet theReadOnlyImageSet, RenderControl.Orientation3D theBaseOrthogonalView, Rectangle theInitialViewPortSize,
			boolean isGroupViewPort, boolean isDrawBorder, SeriesMPRWindowBlob theSeries3DWindowBlob )
	{
		super( theRenderContext, theSeriesContainer, theReadOnlyImageSet, theBaseOrthogonalView,
				theInitialViewPortSize, isGroupViewPort, isDrawBorder );
		// A null blob means nothing is restored. Hanging-protocol settings take priority, and the
		// study-presentation settings are used only when the blob has none.
		if (theSeries3DWindowBlob != null )
		{
			if ( theSeries3DWindowBlob.getHangingProtocolSettings() != null )
			{
				restoreHpSettings(theSeries3DWindowBlob);
			}
			else
			{
				restoreSPSettings(theSeries3DWindowBlob);
			}
		}
	}

	/*
	 * Constructor that keeps the blob to be restored later.
	 */
	public SeriesMPRWindow( SeriesWindowManager theSeriesContainer,
			ReadOnlyImageSet theReadOnlyImageSet, RenderControl.Orientation3D theBaseOrthogonalView, 
			Rectangle theInitialViewPortSize, boolean isGroupViewPort, boolean isDrawBorder,
			SeriesMPRWindowBlob theSeriesMPRWindowBlob,	boolean buildRenderContext )
	{
		super( theSeriesContainer, theReadOnlyImageSet, theBaseOrthogonalView,
				theInitialViewPortSize, isGroupViewPort, isDrawBorder, buildRenderContext );
		// The blob is only stored here, so none of its settings apply until a later restore step
		// reads itsBlobToRestore.
		itsBlobToRestore = theSeriesMPRWindowBlob;
	}
	
    protected SeriesMPRWindow(SeriesWindowManager theSeriesWindowManager, ReadOnlyImageSet theImageSet,
        RenderControl theRenderControl)
    {
        super(theSeriesWindowManager, theImageSet, theRenderControl);
    }
	
    @Override
    public double getMinimumSlabThickness()
    {
        // A floor of zero lets the slab thickness go down to nothing, unlike windows that enforce
        // a positive minimum.
        return 0.0;
    }
    
	@Override
	protected String getViewPort()
	{
		// The returned key depends only on whether the window is grouped, so grouped and single
		// MPR windows read separate viewport preferences.
		if ( isGroupedViewPort() ) {return "3DMprGroupSeries";}
		return "3DMprSingleSeries";
	}

	@Override
	protected Menu getMouseRightClickPreferenceMenu()
	{
		final PreferenceManager aPreferenceManager = PreferenceManager.getInstance();
		// The basic-menu preference defaults to false, so the MPR-specific menus are used unless a
		// user turns it on, and it overrides the grouped/single choice below.
		if (aPreferenceManager.getPreferenceAsBoolean(
			"showBasicRightClickMenu",
			false))
		{
			return MenuSettings.getBasicImageMenu();
		}

		if ( isGroupedViewPort() ) { return MenuSettings.getThreedMprGroupSeriesMenu(); }
		return MenuSettings.getThreedMprSingleSeriesMenu();
	}
	
	@Override
	protected String getTitleButtonBarPreferenceString(boolean isFloatableWindow)
	{
		// Floatable windows get the grouped-MPR toolbar layout and all others get the single-MPR
		// layout.
		if ( isFloatableWindow ) {return "seriesToolBar3DGroupedMPRWindow"; }
		return "seriesToolBar3DSingleMPRWindow";
	}

	@Override
	public void clearPreset() throws IOException
	{
		// Builds a fixed set of render parameters with one two-point render range, each point
		// carrying the same colour, and pushes it to the render control.
		RENDER_PARAMS aRenderParams = new RENDER_PARAMS();
		aRenderParams.RenderType = 4096;
		aRenderParams.RenderRanges[0].iPnt = 2;
		aRenderParams.RenderRanges[0].aPnt[0].x = 20000;
		aRenderParams.RenderRanges[0].aPnt[0].y = 4096;
		aRenderParams.RenderRanges[0].aPnt[0].c = 0x00ffffff;
		aRenderParams.RenderRanges[0].aPnt[1].x = 60000;
		aRenderParams.RenderRanges[0].aPnt[1].y = 4096;
		aRenderParams.RenderRanges[0].aPnt[1].c = 0x00ffffff;
		aRenderParams.Mask = 0x141;
		aRenderParams.Zoom = 1.0f;
		aRenderParams.Quality = 0x002;
		getRenderControl().setHdrcRenderParams(aRenderParams);
		// The parameters are only stored by the previous call, so a final-quality render is
		// requested here to show the reset image.
		getRenderControl().asHdrcRenderControl().renderFinal();
	}

	@Override
	public AbstractSeries3DWindow getCloned3DWindow()
	{
		return new SeriesMPRWindow( this );
	}
    
    
    /**
     * setCurrentSlabThickness - In slab mode sets the new slab thickness;
     * otherwise turns slab mode on.
     * 
     * @param theSlabThickness
     *            new slab thickness
     * @throws IOException
     */
    @Override
	public void setCurrentSlabThickness(float theSlabThickness) throws IOException
    {
       // Outside slab mode the passed thickness is not applied. That branch only switches slab
       // mode on, and its log line reports the thickness already held by getSlabThickness.
       if (getSlabMode())
       {
           setSlabThickness(theSlabThickness);
           itsLogger.info( "smaller slab thickness: for " + Render3dUtils.get3dWindowDescription(this) + " is "
					+ getCurrentSlabThickness() );
           // The command is given the value read back from getSlabThickness, not the argument, so
           // any adjustment made by setSlabThickness carries through.
           new SetMPRSlabThickness(getSlabThickness()).execute(this);
       } 
       else 
       {
    	   itsLogger.info( "toggling on slab thickness for  " + Render3dUtils.get3dWindowDescription(this)
					+ " is 0 going to " + getSlabThickness() );
           setSlabMode(true);
       }
    }

    @Override
    public void setSlabMode(float theSlabThickness, boolean theMode)
    {
    	super.setSlabMode(theSlabThickness, theMode);
    }
    
    @Override
    public void setSlabMode(boolean theMode)
    {
    	super.setSlabMode(theMode);
    }
    
	@Override
	public boolean isLinkTo3D()
	{
		boolean isLinkedTo3D = false;
		SeriesWindowManager anOwner = this.getOwner();
		// Only a Series3DWindowManager owner can report a 3D link; any other owner, or none, gives
		// false.
		if ( anOwner instanceof Series3DWindowManager )
		{
			isLinkedTo3D = ((Series3DWindowManager) anOwner).isLinkedTo3D(this);
		}

		return isLinkedTo3D;
	}
	
    /**
     * Computes the title string of the window. This overrides the parent
     * implementation so that we can add VOL percentage and current window/level
     * numbers.
     */
    @Override
    public void updateWindowTitle()
    {
    	// Don't do this at the wrong time...
    	if (getRenderControl() == null || getRenderContext() == null || getRenderContext().isRenderContextUpdating())
    	{
    		return;
    	}
    	
        ArrayList<String> theTitleString = new ArrayList<String>();
        // An oblique plane gets a generic label instead of the orthogonal orientation description.
        if (!isOblique())
        {
        	theTitleString.add(com.torvodor.viewer.render3d.Render3dUtils.get3dWindowDescription(this));
        }
        else
        {
        	theTitleString.add("MPR Oblique");
        }

        // With no cached render parameters the title has only the orientation label, without VOL,
        // window/level or zoom.
        RENDER_PARAMS aRenderParams = getRenderControl().getHdrcRenderParamsCached();
        if (aRenderParams != null)
        {
            // add vol percentage
            MATRIX44D aTransform = aRenderParams.Transform;
            hdrcVolumeDataContext aVolumeDataContext = getRenderControl().asHdrcRenderControl().getVolumeDataContext();
            if (aVolumeDataContext != null)
            {
                try
                {
                    VOLUME_DATA_PARAMS aVolumeDataParams = aVolumeDataContext.getVolumeDataParams();
                    VECTOR3D[] aVolumeBoxPoints = hdrc3DHelpers.getVolumeBoxPoints(aVolumeDataParams);
                    double aPercentageIntoVolume = hdrc3DHelpers.getPercentageIntoVolume(aTransform, aVolumeBoxPoints);
                    // Rounded to two decimals, so for example 37.4567 appears as VOL=37.46%. If
                    // any step throws, the VOL entry is simply left out.
                    aPercentageIntoVolume = MathUtils.roundDouble(aPercentageIntoVolume, 2);
                    theTitleString.add("VOL=" + aPercentageIntoVolume + "%");
                }
                catch (Exception e)
                {
                    // do nothing
                }
            }            

            // add current window/level of MPR
            long[] aWindowLevelValues = getRenderContext().getWindowLevelValues(aRenderParams.getRenderRangeMin(), aRenderParams.getRenderRangeMax());
            // In range mode the title shows lower and upper bounds worked out from the pair, where
            // index 0 is the width and index 1 the level. For example, W=400 and L=40 give L=-160
            // and U=240, and the halving uses long division, so an odd width such as 401 also
            // halves to 200.
            if (WindowLevelUtils.windowUsesRange(this))
            {
            	theTitleString.add("[L=" + String.valueOf(aWindowLevelValues[1] - aWindowLevelValues[0] / 2) + ", U=" + String.valueOf(aWindowLevelValues[1] + aWindowLevelValues[0] / 2) + "]");
            }
            else
            {
            	theTitleString.add("[W=" + String.valueOf(aWindowLevelValues[0]) + ", L=" + String.valueOf(aWindowLevelValues[1]) + "]");
            }
            
            // add current zoom
            theTitleString.add("Zoom=" + (int) (aRenderParams.getZoom() * 100.0f + 0.5) + "%");

        }

        getTitleButtonBar().setTitleText(theTitleString, false);
    }
    
	private boolean isOblique()
	{
		boolean anIsOblique = false;
		// BTO image sets, and windows without a render control or cached transform, are never
		// counted as oblique.
		if (!StudyUtils.isBTOImageSet(getImageSet()) && getRenderControl() != null)
		{
			RENDER_PARAMS aRenderParamsCached = getRenderControl().getHdrcRenderParamsCached();
			if (aRenderParamsCached != null && aRenderParamsCached.Transform != null)
			{
				RenderControl.Orientation3D aBaseOrthogonalView = getBaseOrientation();
				// Each base orientation checks one transform element: m33 for axial, m23 for
				// coronal and m13 for sagittal. The view counts as orthogonal only while that
				// element stays at 1.0 (or at -1.0 for sagittal); any other value marks it as
				// oblique.
				anIsOblique = 
						(aBaseOrthogonalView == RenderControl.AXIAL_ORIENTATION &&
						 aRenderParamsCached.Transform.m33 < 1.0) 
						|| 
						(aBaseOrthogonalView == RenderControl.CORONAL_ORIENTATION &&
						 aRenderParamsCached.Transform.m23 < 1.0)
						||
						(aBaseOrthogonalView == RenderControl.SAGITTAL_ORIENTATION &&
						 aRenderParamsCached.Transform.m13 > -1.0);
			}
		}

		return anIsOblique;
	}

	@Override
	public boolean isMprWindow()
	{
		return true;
	}

	@Override
	protected boolean isOrientationCubeNeeded()
	{
		// The orientation cube is shown only for oblique planes.
		return isOblique();
	}

    /**
     * Method to remove any applied lut
     */
    @Override
	public void removeColourMaps()
    {
    	// Defaults to "None" unless the first image's modality is PT or NM in a single-series
    	// window, which gets "Reverse Greyscale". Any exception while reading the modality leaves
    	// "None" in place.
    	String aDefaultColourMap = "None";
    	try
    	{
    		// Set the default colour map name for PETNM.
    		String aModality = getImageSet().getImageSetElement(0).getImage().getOwner().getModality();
    		if (!isGroupedViewPort() &&
    			(aModality.equalsIgnoreCase("PT") || aModality.equalsIgnoreCase("NM")) )
    		{
    			aDefaultColourMap = "Reverse Greyscale";
    		}
    	}
    	catch (Exception e)
    	{
    		// Ignore
    	}
       // Applied with index 0 in every case, so a colour map is always set even when the modality
       // lookup fails.
       setColourMap(aDefaultColourMap,0);
    }
    
}
