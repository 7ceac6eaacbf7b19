package com.torvodor.viewer.command.threed;

import com.torvodor.viewer.render3d.RenderControl;
import com.torvodor.viewer.container.threed.hdrcRenderControlLinkGroup;

import org.apache.log4j.Logger;

/**
 * RenderControlLinkGroup enables multiple HDRC render controls to be interlinked.
 * For example, this is used to grouped the 3D windows of the base and overlay 
 * images in the fusion case
 *
 */
public class RenderControlLinkGroup extends hdrcRenderControlLinkGroup
{
	private static Logger itsLogger = Logger.getLogger(RenderControlLinkGroup.class);

    /**
	 * Removes a {@link RenderControl } from a group.
	 * 
	 * @param theControl
	 *            the render control to remove from the link group.
	 */
	public void ungroup(RenderControl theControl) {
		// Membership is tested on the underlying HDRC control; -1 means the control is not in this
		// group, which only logs a warning.
		int controlIndex = this.getControlIndex(theControl.asHdrcRenderControl());
		if (controlIndex != -1) {
			this.m_controls.remove(controlIndex);
			// The group also stops listening to the removed control's events.
			theControl.asHdrcRenderControl().removeEventListener(this);
		} else {
			itsLogger.warn("Group Link has already bean established");
		}
	}

	/**
	 * group renderControl
	 * 
	 * @param theControl
	 * @param bReceiveParams
	 * @param bSendParams
	 */
	public void group(RenderControl theControl, boolean bReceiveParams, boolean bSendParams) {
		// A control is added only once; a repeated group call only logs a warning and keeps the
		// original send/receive flags.
		if (this.getControlIndex(theControl.asHdrcRenderControl()) == -1) {
			this.addControl(theControl.asHdrcRenderControl(), bReceiveParams, bSendParams);
		} else {
			itsLogger.warn("Group Link has already bean established");
		}
	}
	
	/**
	 * Check if renderControl has been grouped.
	 * 
	 * @param theRenderControl
	 * @return true if the render control is part of this group
	 */
	public boolean hasGrouped(RenderControl theRenderControl)
    {
        return getControlIndex(theRenderControl.asHdrcRenderControl())!= -1;
    }

	/**
	 * cleanup
	 */
	public void dispose() {
		// Stops linking but leaves the controls in the group.
		this.stopLinking();
	}
}
