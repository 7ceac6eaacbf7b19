/*
 * Turns a mouse click in a 3D series window into a point in the volume, then moves the axial,
 * coronal and sagittal viewports of the owning manager to that point. get3DPoints casts a single
 * ray through the clicked pixel and returns the vertex where it stops, or null when the render
 * engine reports failure. updateViewport projects that vertex into each viewport and shifts the
 * viewport's transform by the projected depth before a final render. Cross-reference lines are
 * refreshed only after all three viewports have been handled.
 */
package com.torvodor.viewer.command.threed;

import com.torvodor.viewer.container.SeriesWindowManager;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.container.threed.Series3DWindow;
import com.torvodor.viewer.container.threed.Series3DWindowManager;
import com.torvodor.viewer.render3d.RenderControl;
import com.fovia.hdrc.hdrcRenderEngineContext;
import com.fovia.hdrc.utils.hdrc3DHelpers;
import com.fovia.hdrcsrv.MATRIX44D;
import com.fovia.hdrcsrv.POINT;
import com.fovia.hdrcsrv.RAYSTOPINFO;
import com.fovia.hdrcsrv.RENDER_PARAMS;
import com.fovia.hdrcsrv.VECTOR3D;
import com.fovia.hdrcsrv.VOLUME_DATA_PARAMS;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * This class controls 3D shoot ray command implementation
 * 
 *
 */
public class ShootRay extends Common3DCommand
{
	private static Logger itsLogger = Logger.getLogger(ShootRay.class);


	/**
	 * Default Constructor
	 */
	public ShootRay(){
	}

	/*
	 * @see com.torvodor.viewer.command.ThreeDWindowCommandAdapter#mouseClicked(java.awt.event.MouseEvent, java.lang.Object)
	 */
	@Override
	public void mouseClicked(MouseEvent anEvent, Object source)
	{
		super.mouseClicked(anEvent, source);
		
		AbstractSeries3DWindow series3DWindow = findSeries3DWindow(source);
		// Only Series3DWindow instances are handled; a null result or any other subclass gets
		// nothing beyond the parent handling.
		if(series3DWindow instanceof Series3DWindow)
		{
			try {
				VECTOR3D vector3D = get3DPoints(series3DWindow, anEvent.getPoint());
				// A null vector means the ray failed, so it is logged with the click point and no
				// viewport is moved.
				if(vector3D != null)
				{
					SeriesWindowManager owner = series3DWindow.getOwner();
					if(owner instanceof Series3DWindowManager)
					{
						Series3DWindowManager series3DWindowManager = (Series3DWindowManager)owner;
						AbstractSeries3DWindow axialViewport = series3DWindowManager.getAxialViewport();
						// Each viewport is optional and is skipped when it or its render control
						// is absent, so a manager with only some views still updates those it has.
						if(axialViewport != null && axialViewport.getRenderControl() != null)
						{
							updateViewport(axialViewport.getRenderControl(),vector3D);
						}

						AbstractSeries3DWindow coronalViewport = series3DWindowManager.getCoronalViewport();
						if(coronalViewport != null && coronalViewport.getRenderControl() != null)
						{
							updateViewport(coronalViewport.getRenderControl(),vector3D);
						}

						AbstractSeries3DWindow sagittalViewPort = series3DWindowManager.getSagittalViewport();
						if(sagittalViewPort != null && sagittalViewPort.getRenderControl() != null)
						{
							updateViewport(sagittalViewPort.getRenderControl(),vector3D);
						}
						// Runs once after all viewports are moved, so the lines reflect every new
						// position.
						series3DWindowManager.updateAllCrossReferenceLine();
					} else
						itsLogger.error("Inavlid parent container ");
				} else
					itsLogger.error("Shoot Ray failed. Point:  " + anEvent.getPoint());
			} catch (IOException theException) {
				// An IOException from one viewport update stops the remaining updates and the
				// cross-reference refresh.
				itsLogger.error("Shoot Ray failed. ", theException);
			}
		}
	}

	/**
	 * Helper to update necessary render params
	 * 
	 * @param theRenderControl
	 * @param theVector3D
	 * @throws IOException
	 */
	private void updateViewport(RenderControl theRenderControl,
			VECTOR3D theVector3D) throws IOException
	{
		RENDER_PARAMS renderParams = theRenderControl.getHdrcRenderParamsCached();
		VOLUME_DATA_PARAMS volumeDataParam = theRenderControl.getHdrcVolumeDataParamsCached();
		// Maps the volume point into this viewport's projection space using its zoom, the volume's
		// x spacing, its transform and image size; only the z of the result is used below.
		VECTOR3D volume2ProjectionPlane = hdrc3DHelpers.volume2ProjectionPlane(theVector3D.x, theVector3D.y, theVector3D.z, renderParams.Zoom, volumeDataParam.Spacing.x, renderParams.getTransform(), renderParams.RenderImageSize);
		RENDER_PARAMS renderParamsNew = new RENDER_PARAMS();
		MATRIX44D mnew = null;

		MATRIX44D mtra = new MATRIX44D();
		mtra.setIdentity();
		// Only m34 differs from identity, so in the product only the fourth column changes, by the
		// projected depth times the current transform's third column.
		mtra.m34 = volume2ProjectionPlane.z;
		mnew = renderParams.getTransform().mul(mtra);

		// mask flags selecting which render params get applied
		renderParamsNew.setMask(65598);
		renderParamsNew.setTransform(mnew);
		theRenderControl.setHdrcRenderParams(renderParamsNew);
		// Renders each viewport separately, so a click can trigger up to three final renders.
		theRenderControl.asHdrcRenderControl().renderFinal();
	}

	/**
	 * Helper to get 3D points
	 * 
	 * @param theSeries3DWindow
	 * @param thePoint
	 * @return
	 * @throws IOException
	 */
	private VECTOR3D get3DPoints(AbstractSeries3DWindow theSeries3DWindow,
			Point thePoint) throws IOException 
	{
		RenderControl renderControl = theSeries3DWindow.getRenderControl();
		hdrcRenderEngineContext rc = renderControl.getHdrcRenderEngineContext();
		// The engine call takes arrays and a count, so one-element arrays carry the single click
		// point and its result; the count 1 matches their length.
		POINT[] pnts = new POINT[1];
		pnts[0] = new POINT();
		pnts[0].x = thePoint.x;
		pnts[0].y = thePoint.y;

		RAYSTOPINFO[] rsis = new RAYSTOPINFO[1];
		rsis[0] = new RAYSTOPINFO();
		// A positive return code is treated as failure and yields null; zero or below returns the
		// ray's stop vertex.
		if (rc.shootRayFast(pnts, rsis, 1) > 0)
			return null;
		else
			return new VECTOR3D(rsis[0].vtx.x, rsis[0].vtx.y, rsis[0].vtx.z);
	}
}
