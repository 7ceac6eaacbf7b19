/*
 * Turns a 3D series view to the posterior orientation, either from a context menu entry or by
 * direct execution. getMenuItem builds a single "Posterior" item whose listener carries the
 * resolved window, and execute then picks one of two paths. When the owning manager is a
 * Series3DWindowManager linked to 3D, it reorients its coronal, sagittal and axial viewports and
 * links the coronal one to 3D. Otherwise it sets only the chosen window's base orientation and its
 * related viewport's.
 */
package com.torvodor.viewer.command.threed;

import com.torvodor.viewer.container.SeriesWindowManager;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.container.threed.Series3DWindowManager;
import com.torvodor.viewer.render3d.RenderControl;

import java.io.IOException;

import javax.swing.JMenuItem;

import org.apache.log4j.Logger;

public class PosteriorOrientation extends Orientation
{
	private static Logger itsLogger = Logger.getLogger( PosteriorOrientation.class );

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torvodor.viewer.command.Command#getMenuItem()
	 */
	@Override
	public JMenuItem[] getMenuItem(Object theSource)
	{
		assert theSource != null;
		AbstractSeries3DWindow aSeries3DWindow = findSeries3DWindow(theSource);

		JMenuItem[] aMenuItem = new JMenuItem[1];
		aMenuItem[0] = new JMenuItem("Posterior");
		// The listener is bound to the resolved window rather than to theSource.
		aMenuItem[0].addActionListener(createActionListenerWithSource(aSeries3DWindow));
		return aMenuItem;
    }

	@Override
    public void execute(Object theSource)
	{
		if (theSource != null)
		{
			AbstractSeries3DWindow aSeries3DWindow = findSeries3DWindow(theSource);

			if (aSeries3DWindow != null)
			{
				SeriesWindowManager anOwner = aSeries3DWindow.getOwner();
				try
				{
					// These asserts are checked only when assertions are enabled; otherwise a null
					// render control fails at its first use.
					assert aSeries3DWindow.getRenderControl() != null;
					// Stays false unless the linked path runs, which makes the final block the
					// fallback.
					boolean aIsSetOrientation = false;
					if (anOwner instanceof Series3DWindowManager)
					{
						Series3DWindowManager owner = (Series3DWindowManager) anOwner;
						if (owner.isLinkedTo3D())
						{
							aIsSetOrientation = true;
							
							assert owner.getCoronalViewport() != null;
							assert owner.getCoronalViewport().getRenderControl() != null;
							// Only the coronal viewport gets a reversed orientation; the sagittal
							// and axial ones are set to their standard orientations.
							owner.getCoronalViewport().getRenderControl().asHdrcRenderControl().setAntiCoronal();
							
							assert owner.getSagittalViewport() != null;
							assert owner.getSagittalViewport().getRenderControl() != null;
							owner.getSagittalViewport().getRenderControl().asHdrcRenderControl().setSagittal();
							
							assert owner.getAxialViewport() != null;
							assert owner.getAxialViewport().getRenderControl() != null;
							owner.getAxialViewport().getRenderControl().asHdrcRenderControl().setAxial();

							assert owner.getCoronalViewport() != null;
							AbstractSeries3DWindow aCoronalViewport = owner.getCoronalViewport();
							try
							{
								// A linking failure is logged here, so the orientations already
								// applied stay in place and the outer catch is not reached.
								aCoronalViewport.linkToThreeD(true);
							}
							catch (IOException theException)
							{
								itsLogger.error("Error while linking the viewport with 3D"
								        + theException.getMessage(), theException);
							}
						}
					}
					
					if (!aIsSetOrientation)
					{
						aSeries3DWindow.setBaseOrientation(RenderControl.Orientation3D.POSTERIOR);
						setOrientationFromRelatedViewport(aSeries3DWindow, RenderControl.Orientation3D.POSTERIOR);
                    }
				}
				catch (IOException theException)
				{
					itsLogger.error("Error in setting the orientation."+theException.getMessage(), theException);
                }
			}
		}
	}

}
