/*
 * Relays rendering changes between a group of render controls. Controls added as senders get this
 * object as their event listener. When one of them reports new render parameters, every other
 * control marked to receive gets an ourClone of them, with Mask and FlagsMask ANDed against the
 * template given to setParamsToLink; that call must come before any event, or an
 * IllegalStateException is thrown. Polygon changes pass on unmasked, a discarded frame re-sends
 * its revert parameters, and final renders are forwarded only once some parameters have been sent.
 */
package com.torvodor.viewer.container.threed;

import com.fovia.hdrc.hdrcRCEventListener;
import com.fovia.hdrc.hdrcRenderControl;
import com.fovia.hdrcsrv.POLYGON_PARAMS;
import com.fovia.hdrcsrv.RENDER_PARAMS;

import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

public class hdrcRenderControlLinkGroup implements hdrcRCEventListener
{
	protected class ControlEntry
	{
		public ControlEntry(hdrcRenderControl control, boolean bReceiveParams, boolean bSendParams)
		{
			m_control = control;
			m_bReceiveParams = bReceiveParams;
			m_bSendParams = bSendParams;
		}
		hdrcRenderControl m_control;
		boolean m_bReceiveParams;
		boolean m_bSendParams;
	}

	protected Vector<ControlEntry> m_controls = new Vector<ControlEntry>();
	protected RENDER_PARAMS m_rp;
	protected boolean m_bSentLinkedParams = false;


	public void addControl(hdrcRenderControl control, boolean bReceiveParams, boolean bSendParams)
	{
		m_controls.add(new ControlEntry(control, bReceiveParams, bSendParams));

		if (bSendParams) {
			control.addEventListener(this);
		}
	}

	public void stopLinking()
	{
			while (m_controls.size() > 0) {
				ControlEntry cur = m_controls.remove(0);
				if (cur.m_bSendParams) {
					cur.m_control.removeEventListener(this);
				}
			}
	}

	public void setParamsToLink(RENDER_PARAMS rp)
	{
		m_rp = rp;
	}

	public void renderParamsChanged(hdrcRenderControl rc, RENDER_PARAMS rp) {

		if (m_rp == null) {
			throw new IllegalStateException("You must call setParamsToLink() before linking any controls!");
		}

		Iterator iter = m_controls.iterator();
		while (iter.hasNext()) {
			ControlEntry cur = (ControlEntry)iter.next();

			if (!cur.m_bReceiveParams || rc == cur.m_control) {
				continue;
			}

				// limit the parameters to those that we link
			RENDER_PARAMS rp2 = rp.ourClone();
			// Example: a template Mask of 0b0110 and an incoming Mask of 0b0011 leave 0b0010, so
			// only the shared bit is applied. When both ANDed masks are 0, the receiver is
			// skipped.
			rp2.Mask = m_rp.Mask & rp.Mask;
			rp2.FlagsMask = m_rp.FlagsMask & rp.FlagsMask;

			if (rp2.Mask != 0 || rp2.FlagsMask != 0) {
				// An IOException from one control is dropped, and the loop goes on with the next
				// receiver.
				try {
					m_bSentLinkedParams = true;
					cur.m_control.setRenderParams(rp2, false);
				} catch (IOException ex) {
				}
			}
		}
	}
	public void polygonParamsChanged(hdrcRenderControl rc, POLYGON_PARAMS pp) {
		if (m_rp == null) {
			throw new IllegalStateException("You must call setParamsToLink() before linking any controls!");
		}
		Iterator iter = m_controls.iterator();
		while (iter.hasNext()) {
			ControlEntry cur = (ControlEntry)iter.next();
			if (!cur.m_bReceiveParams || rc == cur.m_control) {
				continue;
			}

			try {
				m_bSentLinkedParams = true;
				cur.m_control.setRenderParams(null, pp, false);
			} catch (IOException ex) {
			}
		}
	}
	/**
	 * Matches by reference and returns the position of the first matching entry. It returns -1
	 * when the control was never added or stopLinking has removed it.
	 */
	public int getControlIndex(hdrcRenderControl rc)
	{
		Iterator iter = m_controls.iterator();
		int idx = 0;
		while (iter.hasNext()) {
			ControlEntry cur = (ControlEntry)iter.next();
			if (cur.m_control == rc) {
				return idx;
			}
			idx++;
		}
		return -1;
	}

	public void finalRenderRequested(hdrcRenderControl rc)
	{
		if (!m_bSentLinkedParams) { return; }

		Iterator iter = m_controls.iterator();
		while (iter.hasNext()) {
			ControlEntry cur = (ControlEntry)iter.next();
			if (!cur.m_bReceiveParams || rc == cur.m_control) {
				continue;
			}

			try {
				cur.m_control.renderFinal(false);
			} catch (IOException ex) {
			}
		}
	}

	public void frameRendered(hdrcRenderControl rc, RENDER_PARAMS rp) {
	}

	public void frameDiscarded(hdrcRenderControl rc, RENDER_PARAMS revertToThese) {
		renderParamsChanged(rc, revertToThese);
	}

	public hdrcRenderControlLinkGroup() {
	}
}
