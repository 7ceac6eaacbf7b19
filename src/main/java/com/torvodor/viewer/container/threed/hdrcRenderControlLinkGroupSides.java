/*
 * Extends the link group so each control also carries a view kind (front, side or top), stored in
 * m_sides at the same index as its entry in m_controls. Forwarded render parameters are masked as
 * in the parent. For side and top receivers, the transform is then rebuilt from the sender's axis
 * vectors, permuted and negated according to the base orientation of the owner's active slab
 * control, and the offset vector is kept. Front receivers, and cases where no active slab control
 * is found, get the masked parameters unchanged.
 */
package com.torvodor.viewer.container.threed;

import com.torvodor.viewer.container.SeriesWindowManager;
import com.torvodor.viewer.render3d.RenderControl;
import com.fovia.hdrc.hdrcRenderControl;
import com.fovia.hdrcsrv.MATRIX44D;
import com.fovia.hdrcsrv.RENDER_PARAMS;
import com.fovia.hdrcsrv.VECTOR3D;
import com.fovia.hdrcsrv.hdrcDefines;

import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

public class hdrcRenderControlLinkGroupSides extends hdrcRenderControlLinkGroup implements hdrcDefines {
	public final static int VIEW_FRONT				= 0;
	public final static int VIEW_SIDE               = 1;
	public final static int VIEW_TOP                = 2;
	
	protected Vector<Integer> m_sides = new Vector<Integer>();
	
	/**
	 * Set by the window overload of addControl and replaced on each such call. It is read to find
	 * the owning window manager when a transform is re-oriented.
	 */
	private AbstractSeries3DWindow itsWindow;
	
	@Override
	public void addControl(hdrcRenderControl control, boolean bReceiveParams, boolean bSendParams) {
		addControl(control, bReceiveParams, bSendParams, VIEW_FRONT);
	}
	
	/**
	 * Appending the side before the super call keeps m_sides aligned with m_controls. Calling
	 * super.addControl directly, rather than the overridden three-argument method, stops a second
	 * side from being appended.
	 */
	public void addControl(hdrcRenderControl control, boolean bReceiveParams, boolean bSendParams, int view) {
		Integer side = Integer.valueOf(view);
		m_sides.add(side);
		super.addControl(control, bReceiveParams, bSendParams);
	}
	
	public void addControl(AbstractSeries3DWindow theWindow, boolean bReceiveParams, boolean bSendParams, int view) {
		itsWindow = theWindow;
		RenderControl control = theWindow.getRenderControl();
		Integer side = Integer.valueOf(view);
		m_sides.add(side);
		super.addControl(control.asHdrcRenderControl(), bReceiveParams, bSendParams);
	}
	
	@Override
	public void renderParamsChanged(hdrcRenderControl rc, RENDER_PARAMS rp) {
		if (m_rp == null) {
			throw new IllegalStateException("You must call setParamsToLink() before linking any controls!");
		}

		Iterator iter = m_controls.iterator();
		Iterator iter2 = m_sides.iterator();
		
		while ( iter.hasNext() ) {
			ControlEntry cur = (ControlEntry)iter.next();
			// The two iterators advance together, so the side read here belongs to the current
			// control entry.
			Integer side = (Integer)iter2.next();
			if ( !cur.m_bReceiveParams || rc == cur.m_control ) { continue; }
			
			// limit the parameters to those that we link
			RENDER_PARAMS rp2 = rp.ourClone();
			rp2.Mask = m_rp.Mask & rp.Mask;
			rp2.FlagsMask = m_rp.FlagsMask & rp.FlagsMask;

			// re-orient the transform for side and top views relative to the active slab control
			if ( (rp2.Mask & 0x10) != 0 ) {
				SeriesWindowManager anOwner = itsWindow.getOwner();
				if ( anOwner instanceof Series3DWindowManager ) {
					Series3DWindowManager aSeries3DWindowManager = (Series3DWindowManager)anOwner;
					if ( aSeries3DWindowManager.getSlabControl() != null && aSeries3DWindowManager.getSlabControl().getActiveSlabControl() != null ) {
						AbstractSeries3DWindow anActiveSlabControl = aSeries3DWindowManager.getSlabControl().getActiveSlabControl();
						VECTOR3D xVec, yVec, zVec, pos;
						
						// A base orientation other than the three tested leaves the transform as
						// cloned, and VIEW_FRONT falls to the default case untouched.
						switch(side) {
							case VIEW_SIDE:
							xVec = rp2.Transform.getXVector();
							yVec = rp2.Transform.getYVector();
							zVec = rp2.Transform.getZVector();
							pos = rp2.Transform.getOffsetVector();
							
							if ( anActiveSlabControl.getBaseOrientation() == RenderControl.SAGITTAL_ORIENTATION ) {
								// For a sagittal active slab, the new matrix is built from (-z, x,
								// -y), in the constructor's argument order, plus the sender's
								// unchanged offset.
								rp2.Transform = new MATRIX44D(zVec.scale(-1.0), xVec, yVec.scale(-1.0), pos);
							} else if ( anActiveSlabControl.getBaseOrientation() == RenderControl.CORONAL_ORIENTATION ) {
								rp2.Transform = new MATRIX44D(zVec, yVec, xVec.scale(-1.0), pos);
							} else if ( anActiveSlabControl.getBaseOrientation() == RenderControl.AXIAL_ORIENTATION ) {
								rp2.Transform = new MATRIX44D(yVec, zVec.scale(-1.0), xVec.scale(-1.0), pos);
							}
							break;
							
							case VIEW_TOP:
							xVec = rp2.Transform.getXVector();
							yVec = rp2.Transform.getYVector();
							zVec = rp2.Transform.getZVector();
							pos = rp2.Transform.getOffsetVector();
							
							if ( anActiveSlabControl.getBaseOrientation() == RenderControl.CORONAL_ORIENTATION ) {
								rp2.Transform = new MATRIX44D(xVec, zVec, yVec.scale(-1.0), pos);
							} else if ( anActiveSlabControl.getBaseOrientation() == RenderControl.AXIAL_ORIENTATION ) {
								rp2.Transform = new MATRIX44D(xVec, zVec.scale(-1.0), yVec, pos);
							} else if ( anActiveSlabControl.getBaseOrientation() == RenderControl.SAGITTAL_ORIENTATION ) {
								rp2.Transform = new MATRIX44D(zVec.scale(-1.0), yVec, xVec, pos);
							}
							break;
							
							default:
							break;
						}//switch
					}
				}
			}

			if (rp2.Mask != 0 || rp2.FlagsMask != 0) {
				try {
					m_bSentLinkedParams = true;
					cur.m_control.setRenderParams(rp2, false);
				} catch (IOException ex) {
				}
			}
		}
    }
}
