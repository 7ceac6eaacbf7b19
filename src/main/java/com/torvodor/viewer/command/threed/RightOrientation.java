/*
 * Offers a single "Right" menu item and, when executed, turns the 3D model to face right. If the
 * window's owner is a Series3DWindowManager linked to 3D, this window's base orientation is left
 * alone. Instead the coronal, sagittal and axial viewports are set to anti-coronal, sagittal and
 * axial views, and the sagittal viewport is linked to 3D again. Otherwise the window's base
 * orientation becomes RIGHT and is passed on through setOrientationFromRelatedViewport.
 * IOExceptions are logged and not rethrown.
 */
package com.torvodor.viewer.command.threed;

import com.torvodor.viewer.container.SeriesWindowManager;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.container.threed.Series3DWindowManager;
import com.torvodor.viewer.render3d.RenderControl;

import java.io.IOException;

import javax.swing.JMenuItem;

import org.apache.log4j.Logger;

/**
 * Orientation of the model to the right.
 */ 
public class RightOrientation
	extends Orientation
{
	/** logger for this class. */
    private static Logger itsLogger = Logger.getLogger(RightOrientation.class);
	
    /**{@inheritDoc}
     */
    @Override
    public JMenuItem[] getMenuItem(Object theSource)
    {
        // This check runs only when assertions are enabled.
        assert theSource != null;
        AbstractSeries3DWindow aSeries3DWindow = findSeries3DWindow(theSource);
        
        JMenuItem[] aMenuItem = new JMenuItem[1]; 
        aMenuItem[0] = new JMenuItem("Right");
        // The listener carries the resolved 3D window rather than theSource, so execute later
        // looks the window up from that window.
        aMenuItem[0].addActionListener(createActionListenerWithSource(aSeries3DWindow));
        return aMenuItem;  
    }
    
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void execute(Object theSource)
	{
	    // A null source makes the command do nothing.
	    if (theSource == null)
        {
            return;
        }
	    AbstractSeries3DWindow aSeries3DWindow = this.findSeries3DWindow(theSource);
		if (aSeries3DWindow != null)
		{
		    SeriesWindowManager anOwner = aSeries3DWindow.getOwner();
			
			try
	        {
	            //set base orientation
	            assert aSeries3DWindow.getRenderControl() != null;
	            //When linked to 3D, have the other viewport use the default orientation
	            //so that the rotation is consistent
	            boolean aIsSetOrientation = false;
	            // The linked path applies only to a Series3DWindowManager owner whose isLinkedTo3D
	            // is true.
	            if (anOwner instanceof Series3DWindowManager)
	            {
	                Series3DWindowManager owner=(Series3DWindowManager)anOwner;
	                if (owner.isLinkedTo3D())
	                {
	                    // Setting this flag skips the RIGHT base orientation below, so in linked
	                    // mode this window's own base orientation is not changed here.
	                    aIsSetOrientation = true;
	                    //Right for the parent, up for the 2 other viewports
	                    assert owner.getCoronalViewport() != null;
	                    assert owner.getCoronalViewport().getRenderControl() != null;
	                    owner.getCoronalViewport().getRenderControl().asHdrcRenderControl().setAntiCoronal();
	                    assert owner.getSagittalViewport() != null;
	                    assert owner.getSagittalViewport().getRenderControl() != null;
	                    owner.getSagittalViewport().getRenderControl().asHdrcRenderControl().setSagittal();
	                    assert owner.getAxialViewport() != null;
	                    assert owner.getAxialViewport().getRenderControl() != null;
	                    owner.getAxialViewport().getRenderControl().asHdrcRenderControl().setAxial();
	                    
	                    //Sync for the projection
	                    assert owner.getSagittalViewport() != null;
	                    AbstractSeries3DWindow aSagittalViewport = owner.getSagittalViewport();
	                    try
	                    {
	                        // A failure to link is logged here and does not stop the rest of
	                        // execute.
	                        aSagittalViewport.linkToThreeD(true);
	                    }
	                    catch (IOException theException)
	                    {
	                        itsLogger.error("Error while linking the viewport with 3D" + theException.getMessage(), theException);
	                    }
	                    
	                }
	            }
	  
	            if (!aIsSetOrientation)
	            {
	                aSeries3DWindow.setBaseOrientation(RenderControl.Orientation3D.RIGHT);
	            	setOrientationFromRelatedViewport(aSeries3DWindow, RenderControl.Orientation3D.RIGHT);
	            }
	        }
	        catch (IOException theException)
	        {
	            // Catches an IOException from the viewport orientation calls or from
	            // setBaseOrientation and setOrientationFromRelatedViewport.
	            itsLogger.error("Error in setting the orientation." + theException.getMessage(), theException);
	        }
        }
	}
}
