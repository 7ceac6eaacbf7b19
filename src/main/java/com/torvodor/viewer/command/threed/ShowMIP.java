/*
 * Switches a 3D series window to the render type chosen at construction and adjusts the cached
 * engine render type to match. The menu listener calls showMIP(Object), which resolves a
 * Series3DWindow from the source and hands it to showMIP(Series3DWindow). That method stores the
 * type on the window, clears full-volume MIP state, rewrites the cached RenderType when slab mode
 * is off or the slab is thicker than 50, pushes the params back, then refreshes cross-reference
 * lines and repaints the manager.
 */
package com.torvodor.viewer.command.threed;

import com.torvodor.viewer.command.ThreeDWindowCommandAdapter;
import com.torvodor.viewer.container.SeriesWindowManager;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.container.threed.Series3DWindow;
import com.torvodor.viewer.container.threed.Series3DWindowManager;
import com.torvodor.viewer.render3d.RenderControl;
import com.fovia.hdrcsrv.RENDER_PARAMS;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.apache.log4j.Logger;

/**
 * This class changes render params to Thin MIP/MIP render types
 * 
 *
 */
public class ShowMIP extends ThreeDWindowCommandAdapter
{
	private static Logger itsLogger = Logger.getLogger(ShowMIP.class);

	/**
	 * Stays -1 with the default constructor and is then passed to setRenderType as is.
	 */
	private int itsRenderType = -1;
	
	/**
	 * Default Constructor
	 */
	public ShowMIP(){
	}

	/**
	 * Constructor
	 * 
	 * @param theType MIP or ThinMIP
	 */
	public ShowMIP(String theType){
		// Case-insensitive match: "MIP" or "mip" gives 2048; any other string, including null,
		// gives 128.
		if ("MIP".equalsIgnoreCase(theType))
			itsRenderType = 2048;
		else
			itsRenderType = 128;
	}
	
	/**
	 * Constructor
	 * 
	 * @param theType Predefined render types
	 */
	public ShowMIP(int theType){
		itsRenderType = theType;
	}
	
	
	/*
	 * @see com.torvodor.viewer.command.ThreeDWindowCommandAdapter#createActionListenerWithSource(java.lang.Object)
	 */
	@Override
	public ActionListener createActionListenerWithSource(final Object realSource)
	{
		// The listener ignores the event and uses the source captured here, so each menu item acts
		// on the window it was built for.
		return new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showMIP(realSource);
			}
		};
	}
	
	/**
	 * Helper method
	 * @param theRealSource
	 */
	private void showMIP(Object theRealSource){
		AbstractSeries3DWindow anAbstractSeries3DWindow = findSeries3DWindow(theRealSource);
		Series3DWindow aSeries3DWindow = null;
		// Other window kinds and a null result are ignored without logging.
		if (anAbstractSeries3DWindow instanceof Series3DWindow)
		{
			aSeries3DWindow = (Series3DWindow) anAbstractSeries3DWindow;
			if (aSeries3DWindow != null)
				showMIP(aSeries3DWindow);
		}
	}
	
	/**
	 * Helper method to change render types
	 * 
	 * @param theSeries3DWindow
	 */
	private void showMIP(Series3DWindow theSeries3DWindow) {
		try
		{
			Series3DWindow aSeries3DWindow = theSeries3DWindow;
			aSeries3DWindow.setRenderType(itsRenderType);

			if ( aSeries3DWindow.getFullVolumeMIPState() != false ) 
			{
				aSeries3DWindow.setFullVolumeMIPState( false );
			}

			RenderControl aRenderControl = aSeries3DWindow.getRenderControl();
			if (aRenderControl != null)
			{
				RENDER_PARAMS aRenderParamsCached = aRenderControl.getHdrcRenderParamsCached();
				// Example: slab mode on with thickness 30 keeps the cached type; thickness 60, or
				// slab mode off, rewrites it, turning 4096 into 1024 and any other value into 512.
				if ( (aSeries3DWindow.getSlabMode() == false) || ( aSeries3DWindow.getSlabThickness() > 50 ) )
				{
					if ( aRenderParamsCached.RenderType == 4096 )
						aRenderParamsCached.RenderType = 1024;
					else
						aRenderParamsCached.RenderType = 512;
				}
				// The cached params are sent back even when RenderType was not rewritten.
				aRenderControl.setHdrcRenderParams(aRenderParamsCached);
			}
			
			SeriesWindowManager anOwner = aSeries3DWindow.getOwner();
			if(anOwner instanceof Series3DWindowManager){
				((Series3DWindowManager)anOwner).updateAllCrossReferenceLine();
				((Series3DWindowManager)anOwner).repaint();
			}
		}
		catch( Exception anException )
		{
			// Any failure is only logged as a warning, and the steps after it, such as the
			// cross-reference refresh and repaint, are skipped.
			itsLogger.warn( "Unable to change the render type ", anException );
		}
	}
}
