package com.torvodor.viewer.command.threed;

import com.torvodor.viewer.command.ThreeDWindowCommandAdapter;
import com.torvodor.viewer.container.SeriesWindowManager;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.container.threed.Series3DWindowManager;
import com.torvodor.viewer.render3d.RenderControl;
import com.fovia.hdrc.hdrcRenderControl;
import com.fovia.hdrcsrv.RENDER_PARAMS;

import java.io.IOException;

/**
 * Sets the slab thickness for the MPR window.
 */
public class SetMPRSlabThickness extends ThreeDWindowCommandAdapter {

	private float m_slabAmount = 0.0f;

	public SetMPRSlabThickness() {
		// Used when no thickness is given.
		m_slabAmount = 5.0f;
	}

	public SetMPRSlabThickness(float slabAmount) {
		m_slabAmount = slabAmount;
	}

	/**
	 * Applies the configured slab thickness to the selected MPR window and
	 * updates the slab lines of the other windows.
	 * 
	 * @param source
	 *            of the button click.
	 */
	@Override
	public void execute(Object source) {
		AbstractSeries3DWindow series3DWindow = findSeries3DWindow(source);
		RenderControl renderControl = series3DWindow.getRenderControl();
		hdrcRenderControl hdrcrc = renderControl.asHdrcRenderControl();
		RENDER_PARAMS renderParams;
		try {
			// A fresh parameter object is used, carrying only the fields set here.
			renderParams = new RENDER_PARAMS();
			renderParams.setMask(16384);
			renderParams.setSlabThickness(m_slabAmount);
			renderParams.setRenderType(4096);
			hdrcrc.setRenderParams(renderParams);
			// Rendered before the other windows redraw their slab lines.
			hdrcrc.renderFinal();

			SeriesWindowManager owner = series3DWindow.getOwner();
			// Only a Series3DWindowManager owner has slab lines to update.
			if(owner instanceof Series3DWindowManager){
				((Series3DWindowManager)owner).updateAllMPRSlabeLine();
			}
			series3DWindow.repaint();
		} catch (IOException ex) {
			// On failure the error is only printed, and the other windows are not updated.
			ex.printStackTrace();
		}
	}
}
