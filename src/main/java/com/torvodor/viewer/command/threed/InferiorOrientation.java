/*
 * Applies the inferior view orientation to a 3D window. When the window's owner is a
 * Series3DWindowManager linked to 3D, it instead resets the coronal, sagittal and axial viewports
 * to their standard orientations and links the axial viewport to 3D. Otherwise it sets INFERIOR on
 * the window itself, shows its slice position indicator, passes the orientation to the related
 * viewport and keeps the view's center and fill mode. IOExceptions from either path are logged,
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

public class InferiorOrientation  extends Orientation {

	private static Logger itsLogger = Logger.getLogger(InferiorOrientation.class);

	public JMenuItem [] getMenuItem(Object theSource) {
	
		assert(theSource != null); //We assert if the source is null
		AbstractSeries3DWindow aSeries3DWindow = findSeries3DWindow(theSource);
	
		JMenuItem aMenuItem[]= new JMenuItem[1];
		aMenuItem[0] = new JMenuItem("Inferior");
	
		aMenuItem[0].addActionListener(createActionListenerWithSource(aSeries3DWindow));
	
		return aMenuItem;
	}

	public void execute(Object theSource) {
	
		//check if source is not null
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
			// branch. The flag set inside it then keeps the single-window path below from also
			// running.
			if(anOwner instanceof Series3DWindowManager) {
				Series3DWindowManager owner = (Series3DWindowManager) anOwner;
				if(owner.isLinkedTo3D() == true) {
	
					aIsSetOrientation = true;
	
					assert(owner.getCoronalViewport() != null);
					assert(owner.getCoronalViewport().getRenderControl() != null);
					// All three viewports are reset to coronal, anti-sagittal and axial before the
					// axial viewport is linked to 3D.
					owner.getCoronalViewport().getRenderControl().asHdrcRenderControl().setCoronal();
	
					assert(owner.getSagittalViewport() != null);
					assert(owner.getSagittalViewport().getRenderControl() != null);
					owner.getSagittalViewport().getRenderControl().asHdrcRenderControl().setAntiSagittal();        		
	
					assert(owner.getAxialViewport() != null);
					assert(owner.getAxialViewport().getRenderControl() != null);
					owner.getAxialViewport().getRenderControl().asHdrcRenderControl().setAxial();
	
					assert(owner.getAxialViewport() != null);
					AbstractSeries3DWindow aAxialViewport = owner.getAxialViewport();
					// A linking failure is logged here rather than reaching the outer handler, and
					// the viewport resets above stay applied.
					try {
						aAxialViewport.linkToThreeD(true);
					} catch (IOException anException){
						itsLogger.warn("Error while linking the viewport with 3D", anException);
					}    
					
				} //if(owner.isLinkedTo3D() == true)        		
			} //if(anOwner instanceof Series3DWindowManager)
	
			if(aIsSetOrientation == false) {							
							
				//Set orientation and retain center and fill mode
				aSeries3DWindow.setBaseOrientation(RenderControl.Orientation3D.INFERIOR);
				// Clears any temporary hiding, so the slice position indicator shows in the new
				// orientation.
				aSeries3DWindow.setSlicePositionIndicatorTemporarilyHidden(false);
				setOrientationFromRelatedViewport(aSeries3DWindow, RenderControl.Orientation3D.INFERIOR);
				retainCenterAndFillMode(aSeries3DWindow);
			}
		}
		catch(IOException anException){
			//Log if there is any problem in setting the orientation
			itsLogger.warn("Error in setting the orientation.", anException);
		}
	
	} 
}
