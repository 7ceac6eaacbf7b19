/*
 * Applies the left view orientation to a 3D window. When the owner is a Series3DWindowManager
 * linked to 3D, the coronal, sagittal and axial viewports are reset to their standard orientations
 * and the sagittal viewport is linked to 3D. Otherwise LEFT is set on the window itself, passed on
 * to the related viewport, and the view's center and fill mode are kept. IOExceptions are logged,
 * not thrown.
 */
package com.torvodor.viewer.command.threed;

import com.torvodor.viewer.container.SeriesWindowManager;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.container.threed.Series3DWindowManager;
import com.torvodor.viewer.render3d.RenderControl;

import java.io.IOException;

import javax.swing.JMenuItem;

import org.apache.log4j.Logger;

public class LeftOrientation extends Orientation {

	private static Logger itsLogger = Logger.getLogger(LeftOrientation.class);
	
    public JMenuItem [] getMenuItem(Object theSource) {

        assert(theSource != null);
        AbstractSeries3DWindow aSeries3DWindow = findSeries3DWindow(theSource); 
        JMenuItem aMenuItem[]= new JMenuItem[1]; 

        aMenuItem[0] = new JMenuItem("Left");
        aMenuItem[0].addActionListener(createActionListenerWithSource(aSeries3DWindow));

        return aMenuItem;

    }
    
    public void execute(Object theSource) {
    	
        if(theSource == null)
        	return;

        AbstractSeries3DWindow aSeries3DWindow = findSeries3DWindow(theSource); 
        if(aSeries3DWindow == null)
        	return;
        
        SeriesWindowManager anOwner = aSeries3DWindow.getOwner();
        
        try {
        	
        	assert(aSeries3DWindow.getRenderControl() != null);
        	
        	boolean aIsSetOrientation = false;
        	// Only an owner that is a Series3DWindowManager and reports isLinkedTo3D takes this
        	// branch. The flag set inside it skips the single-window orientation below.
        	if(anOwner instanceof Series3DWindowManager) {
        		Series3DWindowManager owner = (Series3DWindowManager) anOwner;
        		if(owner.isLinkedTo3D() == true) {

        			aIsSetOrientation = true;
        			
        			assert(owner.getCoronalViewport() != null);
        			assert(owner.getCoronalViewport().getRenderControl() != null);
        			owner.getCoronalViewport().getRenderControl().asHdrcRenderControl().setCoronal();

        			assert(owner.getSagittalViewport() != null);
        			assert(owner.getSagittalViewport().getRenderControl() != null);
                    // These resets are the same ones InferiorOrientation performs. The difference
                    // is the next step, which links the sagittal viewport, not the axial one, to
                    // 3D.
                    owner.getSagittalViewport().getRenderControl().asHdrcRenderControl().setAntiSagittal();        		

        			assert(owner.getAxialViewport() != null);
        			assert(owner.getAxialViewport().getRenderControl() != null);
                    owner.getAxialViewport().getRenderControl().asHdrcRenderControl().setAxial();
        			
            		assert(owner.getSagittalViewport() != null);
            		AbstractSeries3DWindow aSagittalViewport = owner.getSagittalViewport();
                    // A linking failure is logged locally, so the resets already applied stay in
                    // place and no outer error is reported.
                    try {
                        aSagittalViewport.linkToThreeD(true);
                    } catch (IOException anException){
                        itsLogger.warn("Error while linking the viewport with 3D", anException);
                        
                    }
        		}        		
        	}
        	
        	if(aIsSetOrientation == false) {
        		
        		//Set orientation and retain center and fill mode
        		aSeries3DWindow.setBaseOrientation(RenderControl.Orientation3D.LEFT);
        		// Unlike InferiorOrientation, this path leaves the slice position indicator's
        		// hidden state as it is.
        		setOrientationFromRelatedViewport(aSeries3DWindow, RenderControl.Orientation3D.LEFT);
        		retainCenterAndFillMode(aSeries3DWindow);        		

        	}
        }
        catch(IOException anException){
        	//Log if there is any problem in setting the orientation
        	itsLogger.warn("Error in setting the orientation.", anException);
        }
          
    }
}
