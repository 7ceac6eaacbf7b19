package com.torvodor.viewer.command.threed;

import com.torvodor.util.CursorManager;
import com.torvodor.viewer.container.SeriesWindowManager;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.container.threed.InPlace3dWindowManager;
import com.torvodor.viewer.container.threed.Series3DWindow;
import com.torvodor.viewer.container.threed.Series3DWindowManager;
import com.torvodor.viewer.container.threed.SeriesMPRWindow;
import com.torvodor.viewer.render3d.RenderControl;
import com.torvodor.viewer.render3d.RenderControlFusion;
import com.fovia.hdrc.hdrcRenderEngineContext;
import com.fovia.hdrcsrv.MATRIX44D;
import com.fovia.hdrcsrv.POINT;
import com.fovia.hdrcsrv.RAYSTOPINFO;
import com.fovia.hdrcsrv.RENDER_PARAMS;
import com.fovia.hdrcsrv.VECTOR3D;
import com.fovia.hdrcsrv.VOLUME_DATA_PARAMS;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Pan command.
 * 
 */
public class Pan extends Common3DCommand
{
	/** Logger. */
	private static final Logger itsLogger = Logger.getLogger( Pan.class );

	/** Cursor. */
	private static final Cursor itsCursor = CursorManager.getCustomCursor("cursors/PanCursor.png", 15, 15);

	/** Render control for the current window. */
	private RenderControl itsRenderControl;
	/** Starting point. */
	private Point itsStartPoint = null;
	/** Render parameters. */
	private RENDER_PARAMS itsRenderParams;
	/** Flag indicating that the series is in registration mode. */
	private boolean itsInRegistration;
	/** Magic pixel mm estimate for scaling distance per pixel dragging. */
	private double itsDistancePerPixel;
	/** Magic pixel per mm estimate for scaling distance per pixel dragging. */
	private double itsPixelPerMillimeter = 1.0;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.torvodor.viewer.command.threed.Common3DCommand#getCursor()
	 */
	@Override
	public Cursor getCursor()
	{
		return itsCursor;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.torvodor.viewer.command.threed.Common3DCommand#mousePressed(java.awt
	 * .event.MouseEvent, java.lang.Object)
	 */
	@Override
	public void mousePressed(MouseEvent theEvent, Object theSource)
	{
		super.mousePressed(theEvent, theSource);

		// Get the correct viewport, and render control.
		AbstractSeries3DWindow aSeries3DWindow = findSeries3DWindow(theSource);

		if (aSeries3DWindow != null)
		{
			if (aSeries3DWindow instanceof Series3DWindow)
			{
				((Series3DWindow) aSeries3DWindow).setCenterReferenceLineVisible(true);
			}
			itsRenderControl = aSeries3DWindow.getRenderControl();

			// Get and verify parameters for correctness.
			if (itsRenderControl != null)
			{
				try
				{
					VOLUME_DATA_PARAMS vdp = null;
					hdrcRenderEngineContext rec = null;

					// In registration mode, volume 1 of the fusion control is read and later
					// panned, instead of the cached combined parameters.
					itsInRegistration = itsRenderControl instanceof RenderControlFusion
							&& ((RenderControlFusion) itsRenderControl).isInRegistrationMode();
					if (itsInRegistration)
					{
						vdp = ((RenderControlFusion) itsRenderControl).getVolumeDataParamsSpecific(1, true);
						itsRenderParams = ((RenderControlFusion) itsRenderControl).getRenderParamsSpecific(1, true).ourClone();
						rec = ((RenderControlFusion) itsRenderControl).getRenderEngineContextSpecific(1);
					}
					else
					{
						vdp = itsRenderControl.getHdrcVolumeDataParamsCached();
						itsRenderParams = itsRenderControl.getHdrcRenderParamsCached().ourClone();
						rec = itsRenderControl.getHdrcRenderEngineContext();
					}

					// Converts x spacing to pixels per millimetre; for example, a spacing of 0.5
					// gives 2.0, so drag offsets are halved before scaling.
					itsPixelPerMillimeter = (1.0 / vdp.Spacing.x);
					// Fallback scale. For example, zoom 2 gives 0.5. It stays in effect whenever
					// the ray-based estimate below is skipped or rejected.
					itsDistancePerPixel = 1.0 / itsRenderParams.Zoom;

					// Record the starting point for pixel distance
					// calculations.
					itsStartPoint = theEvent.getPoint();

					// Validate parameters and state.
					if (itsRenderParams.RenderType != 256)
					{
						return;
					}
					if (rec == null)
					{
						return;
					}

					// Shoot rays through two x-adjacent pixels.
					POINT[] pnts = new POINT[2];
					pnts[0] = new POINT(theEvent.getX(), theEvent.getY());
					pnts[1] = new POINT(theEvent.getX() + 1, theEvent.getY());
					RAYSTOPINFO[] rsi = new RAYSTOPINFO[2];
					rsi[0] = new RAYSTOPINFO();
					rsi[1] = new RAYSTOPINFO();
					// A negative status leaves the fallback scale in place.
					int status = rec.shootRay(pnts, rsi, 2);
					if (status < 0)
					{
						return;
					}
					// If either of the two ray stop infos has voxel = 0, stop.
					if ((rsi[0].VoxelValue == 0) || (rsi[1].VoxelValue == 0))
					{
						return;
					}

					// Scale the dragging of the scene according to
					// the ray going through two x-adjacent pixels.
					VECTOR3D eye = new VECTOR3D(itsRenderParams.Transform.m14, itsRenderParams.Transform.m24,
							itsRenderParams.Transform.m34);
					VECTOR3D stop = new VECTOR3D(rsi[0].vtx.x, rsi[0].vtx.y, rsi[0].vtx.z);
					VECTOR3D stop2 = new VECTOR3D(rsi[1].vtx.x, rsi[1].vtx.y, rsi[1].vtx.z);

					VECTOR3D ray1 = stop.sub(eye);
					VECTOR3D ray2 = stop2.sub(eye);

					// Extend one ray to the other.
					double ray1Len = ray1.length();
					double ray2Len = ray2.length();
					// Rescales the second ray to the first ray's length so the difference measures
					// sideways separation at one depth rather than a difference in depth.
					ray2 = ray2.scale(ray1Len / ray2Len);

					// Here we determine how far apart the pixels are in 3d
					// space.
					VECTOR3D diff = ray2.sub(ray1);
					double dist = diff.length();
					// Estimates of 10 or more are ignored. Smaller ones are clamped to at least
					// 0.025; for example, 0.01 becomes 0.025.
					if (dist < 10.0)
					{
						itsDistancePerPixel = dist;
						itsDistancePerPixel = Math.max(.025, itsDistancePerPixel);
					}
				}
				catch (Exception theException)
				{
					// Fields assigned before a failure keep their values. If itsRenderParams was
					// set, later drags still pan.
					itsLogger.error("Error while performing the  pan operation. ", theException);
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.torvodor.viewer.command.threed.Common3DCommand#mouseReleased(java.
	 * awt.event.MouseEvent, java.lang.Object)
	 */
	@Override
	public void mouseReleased(MouseEvent theEvent, Object theSource)
	{
		super.mouseReleased(theEvent, theSource);

		AbstractSeries3DWindow aSeries3DWindow = this.findSeries3DWindow(theSource);
		RenderControl renderControl = aSeries3DWindow.getRenderControl();

		if (aSeries3DWindow instanceof Series3DWindow)
		{
			((Series3DWindow) aSeries3DWindow).setCenterReferenceLineVisible(false);
		}

		try
		{
			// Must run before the reset below, because updateViewports reads itsRenderParams and
			// itsInRegistration. On IOException the reset is skipped.
			this.updateViewports(aSeries3DWindow);
			renderControl.asHdrcRenderControl().renderFinal();

			// Reset all state variables.
			itsInRegistration = false;
			itsRenderControl = null;
			itsStartPoint = null;
			itsRenderParams = null;
		}
		catch (IOException theException)
		{
			itsLogger.error("Error while performing pan operation.", theException);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.torvodor.viewer.command.threed.Common3DCommand#mouseDragged(java.
	 * awt.event.MouseEvent, java.lang.Object)
	 */
	@Override
	public void mouseDragged(MouseEvent theEvent, Object theSource)
	{
		super.mouseDragged(theEvent, theSource);

		// Get the correct viewport, and render control.
		AbstractSeries3DWindow aSeries3DWindow = findSeries3DWindow(theSource);

		// Get and verify parameters for correctness.
		if (itsRenderControl == null || itsRenderParams == null || itsStartPoint == null)
		{
			return;
		}

		// Start minus current, so dragging right gives a negative diffX. For example, with 2
		// pixels per mm and 0.5 distance per pixel, a 10-pixel drag right moves the translation by
		// -2.5 along the screen X axis.
		double diffX = itsStartPoint.getX() - theEvent.getX();
		double diffY = itsStartPoint.getY() - theEvent.getY();

		diffX = diffX / itsPixelPerMillimeter;
		diffY = diffY / itsPixelPerMillimeter;

		MATRIX44D mat = itsRenderParams.Transform;

		// Columns 1 and 2 hold the screen axes and column 4 holds the translation. Only the
		// translation is changed.
		VECTOR3D screenX = new VECTOR3D(mat.m11, mat.m21, mat.m31);
		screenX = screenX.scale(diffX * itsDistancePerPixel);

		VECTOR3D screenY = new VECTOR3D(mat.m12, mat.m22, mat.m32);
		screenY = screenY.scale(diffY * itsDistancePerPixel);

		VECTOR3D offset = new VECTOR3D(mat.m14, mat.m24, mat.m34);
		offset = offset.add(screenX);
		offset = offset.add(screenY);

		mat.m14 = offset.x;
		mat.m24 = offset.y;
		mat.m34 = offset.z;

		itsRenderParams.Mask = 14;
		itsRenderParams.Transform = mat;
		try
		{
			// Send the parameters to the appropriate render
			// control, then perform a render.
			if (itsInRegistration)
			{
				((RenderControlFusion) itsRenderControl).setRenderParamsSpecific(1, itsRenderParams, true);
			}
			else
			{
				itsRenderControl.setHdrcRenderParams(itsRenderParams);
			}
			itsRenderControl.asHdrcRenderControl().render();
			// The start point is reset after every render because the transform accumulates. Each
			// event must apply only the delta since the previous event.
			itsStartPoint = theEvent.getPoint();

			// A manual pan ends center-and-fill mode. Series3DWindowManager handles this for its
			// whole group.
			SeriesWindowManager owner = findSeries3DWindow(theSource).getOwner();
			if (owner instanceof Series3DWindowManager)
			{
				((Series3DWindowManager) owner).setCenterAndFillMode(false, itsRenderControl);
			}
			else
			{
				itsRenderControl.setCenterAndFillMode(false);
			}

			this.updateViewports(aSeries3DWindow);
		}
		catch (IOException theException)
		{
			itsLogger.error("Error while performing pan operation.", theException);
		}
	}

	/**
	 * Update the linked or in-place MPR viewports related to the given viewport.
	 * 
	 * @param series3DWindow
	 *            the current viewport.
	 */
	private void updateViewports(AbstractSeries3DWindow series3DWindow) throws IOException
	{
		SeriesWindowManager owner = series3DWindow.getOwner();
		// Linked MPR viewports are updated only for grouped 3D viewports under a
		// Series3DWindowManager.
		if (owner instanceof Series3DWindowManager)
		{
			if (series3DWindow instanceof Series3DWindow)
			{
				// Only update linked MPR if this is a 3d viewport.
				if (series3DWindow.isGroupedViewPort())
				{
					this.updateLinkedMPRViewports(series3DWindow, owner);
				}
			}
		}
		else
		{
			// In-place MPR windows receive the panned parameters, but not in registration mode,
			// where those parameters belong to volume 1.
			if (series3DWindow instanceof SeriesMPRWindow && !this.itsInRegistration)
			{
				this.updateInPlaceMprViewports(series3DWindow, this.itsRenderParams);
			}
		}

	}

	/**
	 * Applies the render parameters to the related in-place MPR windows and
	 * renders them.
	 * 
	 * @param thePannedSeries3DWindow
	 *            the viewport being panned
	 * @param theRenderParams
	 *            the render parameters to apply
	 * @throws IOException
	 */
	private void updateInPlaceMprViewports(AbstractSeries3DWindow thePannedSeries3DWindow, RENDER_PARAMS theRenderParams)
			throws IOException
	{
		// The in-place manager is reached three owner levels above the window.
		InPlace3dWindowManager aWindowManager = thePannedSeries3DWindow.getOwner().getOwner().getOwner().getInPlace3dWindowManager();
		List<SeriesMPRWindow> aRelatedMprWindows = aWindowManager.getRelatedSeriesMPRWindows(thePannedSeries3DWindow.getImageSet(),
				new RenderControl.Orientation3D[] { thePannedSeries3DWindow.getRenderControl().getBaseOrientation() });

		//	filter out the viewport that is actively being panned.		
		if(aRelatedMprWindows.contains(thePannedSeries3DWindow))
		{
			aRelatedMprWindows.remove(thePannedSeries3DWindow);
		}

		for (AbstractSeries3DWindow aRelatedMprWindow : aRelatedMprWindows)
		{
			RenderControl aRenderControl = aRelatedMprWindow.getRenderControl();
			if (aRenderControl != null)
			{
				try
				{
					// Every related window gets the same parameters object. A failure in one is
					// logged and the rest are still updated.
					aRenderControl.setHdrcRenderParams(theRenderParams);
					aRenderControl.asHdrcRenderControl().render();
				}
				catch (IOException anException)
				{
					itsLogger.warn("Problem setting render params for related window.", anException);
				}
			}
		}

	}

	/**
	 * Updates the linked MPR viewports, except the one matching the active
	 * slab control's orientation.
	 * 
	 * @param theSeries3DWindow
	 *            the panned 3D viewport
	 * @param theOwner
	 *            the owning window manager
	 * @throws IOException
	 */
	private void updateLinkedMPRViewports(AbstractSeries3DWindow theSeries3DWindow, SeriesWindowManager theOwner)
			throws IOException
	{
		Series3DWindowManager aSeries3DWindowManager = (Series3DWindowManager) theOwner;
		SlabControl aSlabControl = aSeries3DWindowManager.getSlabControl();
		if (aSlabControl != null)
		{
			// Get the active slab control.
			AbstractSeries3DWindow anActiveSlabControl = aSlabControl.getActiveSlabControl();
			if (anActiveSlabControl != null)
			{
				AbstractSeries3DWindow[] anAbstract3DWindows = aSeries3DWindowManager.getAbstract3DWindows();
				VECTOR3D a3DCenterPoint = theSeries3DWindow.get3DCenterPoint();
				// The loop stops one short, so the last window in the array is never updated here.
				for (int anIndex = 0; anIndex < anAbstract3DWindows.length - 1; anIndex++)
				{
					// skip the currently active slab control.
					if (anActiveSlabControl.getBaseOrientation() == anAbstract3DWindows[anIndex].getBaseOrientation())
					{
						continue;
					}
					this.updateIndividualMPRViewport(aSeries3DWindowManager, anAbstract3DWindows, a3DCenterPoint, anIndex);

				}
			}
		}

	}

	/**
	 * Moves a single MPR viewport so that it passes through the given 3D
	 * center point.
	 * 
	 * @param aSeries3DWindowManager
	 *            the owning window manager
	 * @param anAbstract3DWindows
	 *            the manager's viewports
	 * @param a3DCenterPoint
	 *            the 3D center point
	 * @param anIndex
	 *            the index of the viewport to update
	 * @throws IOException
	 */
	private void updateIndividualMPRViewport(Series3DWindowManager aSeries3DWindowManager,
			AbstractSeries3DWindow[] anAbstract3DWindows, VECTOR3D a3DCenterPoint, int anIndex) throws IOException
	{
		RENDER_PARAMS aRenderParamsCached = anAbstract3DWindows[anIndex].getRenderControl().getHdrcRenderParamsCached();
		// The center point's projected z is the depth that the viewport's plane must shift to.
		VECTOR3D volume2ProjectionPlane = CrossReferenceLineControl.volume2ProjectionPlane(a3DCenterPoint.x, a3DCenterPoint.y,
				a3DCenterPoint.z, aRenderParamsCached.getTransform(), aRenderParamsCached.RenderImageSize);
		MATRIX44D aTransformMatrix = aRenderParamsCached.Transform;
		MATRIX44D aMnew = null;
		MATRIX44D aMtra = new MATRIX44D();
		aMtra.setIdentity();
		aMtra.m34 = volume2ProjectionPlane.z;

		if (aTransformMatrix != null)
		{
			// Right-multiplying applies the z shift along the viewport's own viewing axis.
			aMnew = aTransformMatrix.mul(aMtra);
			RENDER_PARAMS aSecondaryRenderParams = new RENDER_PARAMS();
			aSecondaryRenderParams.setMask(65598);
			aSecondaryRenderParams.setTransform(aMnew);
			RenderControl aRenderControl = anAbstract3DWindows[anIndex].getRenderControl();
			// An invalid transform is not applied. Cross-reference lines are still updated and
			// repainted.
			if (aRenderControl.isValidTransformation(aSecondaryRenderParams.Transform))
			{
				aRenderControl.setHdrcRenderParams(aSecondaryRenderParams);
			}
			
			// The render matrix changed, so notify the cross reference lines.
			aSeries3DWindowManager.updateAllCrossReferenceLine();
			aSeries3DWindowManager.repaint();
						
		}
	}

}
