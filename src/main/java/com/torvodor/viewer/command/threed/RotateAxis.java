/*
 * Rotates a 3D or MPR viewport about its viewing axis while the mouse drags. A press records the
 * window and the start point only when its 3D server is running. Each drag, and the release, then
 * call updateViewports, which turns the mouse movement since the previous point into an in-plane
 * rotation of the transform. The result goes to that window and, outside registration mode, to its
 * related MPR windows. Release also asks for a final render and clears the shared state.
 */
package com.torvodor.viewer.command.threed;

import com.torvodor.util.CursorManager;
import com.torvodor.viewer.container.SeriesWindowManager;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.container.threed.InPlace3dWindowManager;
import com.torvodor.viewer.container.threed.Series3DWindowManager;
import com.torvodor.viewer.container.threed.SeriesMPRWindow;
import com.torvodor.viewer.container.threed.hdrcMath;
import com.torvodor.viewer.render3d.RenderControl;
import com.torvodor.viewer.render3d.RenderControlFusion;
import com.fovia.hdrc.utils.hdrc3DHelpers;
import com.fovia.hdrcsrv.MATRIX44D;
import com.fovia.hdrcsrv.POINT;
import com.fovia.hdrcsrv.RENDER_PARAMS;
import com.fovia.hdrcsrv.VECTOR3D;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class RotateAxis extends Common3DCommand
{
	private static final Logger itsLogger = Logger.getLogger(RotateAxis.class);
	/**
	 * The hotspot sits at pixel 15,15 of the cursor image.
	 */
	private static final Cursor itsRotateAxisCursor = CursorManager.getCustomCursor(
			"cursors/RotateAxisCursor.png", 15, 15);

	/* 
	 * The viewport on which the rotation is performed
	 */
	private AbstractSeries3DWindow its3dWindow = null;
	/**
	 * This is the last mouse position already applied; the next drag measures its movement from
	 * here.
	 */
	private POINT itsPreviousPoint = null;

	@Override
	public Cursor getCursor()
	{
		return itsRotateAxisCursor;
	}

	@Override
	public void mousePressed(MouseEvent theEvent, Object theSource)
	{
		super.mousePressed(theEvent, theSource);
		its3dWindow = findSeries3DWindow(theSource);
		RenderControl aRenderControl = its3dWindow.getRenderControl();
		if(aRenderControl != null && aRenderControl.getRenderContext() != null && aRenderControl.getRenderContext().is3DServerRunning() == true)
		{
			// The press only records the start point; no rotation happens until the first drag.
			itsPreviousPoint = new POINT(theEvent.getX(), theEvent.getY());
		}
		else
		{
			// A null window makes later drags and the release do nothing.
			its3dWindow = null;
		}
	}

	@Override
	public void mouseDragged(MouseEvent theEvent, Object theSource)
	{
		super.mouseDragged(theEvent, theSource);
		try
		{
			updateViewports(theEvent);
		}
		catch (IOException e)
		{
			itsLogger.error("An error occurred while performing the rotate operation.", e);
		}
		// This is updated after every drag so that each update applies only the new movement.
		itsPreviousPoint = new POINT(theEvent.getX(), theEvent.getY());
	}

	@Override
	public void mouseReleased(MouseEvent theEvent, Object theSource)
	{
		super.mouseReleased(theEvent, theSource);
		try
		{
			// The release applies any movement made since the last drag before the final render.
			updateViewports(theEvent);
		}
		catch (IOException e)
		{
			itsLogger.error("An error occurred while updating viewports.", e);
		}
        if(its3dWindow != null)
        {
        	try
			{
                its3dWindow.getRenderControl().asHdrcRenderControl().renderFinal(true, 62);
			}
			catch (IOException anException)
			{
				itsLogger.warn("Problem rendering final image after performing a rotation around an axis.", anException);
			}
			its3dWindow = null;
			// Clearing both fields ends the gesture; a drag without a new press is ignored.
			itsPreviousPoint = null;
        }
	}

	/**
	 * Rotates the viewport (and its related MPR viewports) around the view axis
	 * according to the mouse movement since the previous point.
	 * 
	 * @param theEvent
	 * @throws IOException 
	 */
	private void updateViewports(MouseEvent theEvent) throws IOException
	{
        if(its3dWindow == null)
            return;
        
		// Both differences are previous minus current, so a move right or down gives a negative
		// value.
		double aDiffX = itsPreviousPoint.x - theEvent.getX();
		double aDiffY = itsPreviousPoint.y - theEvent.getY();
		RenderControl aRenderControl = its3dWindow.getRenderControl();
		// A fusion control in registration mode edits render parameter set 1 instead of the cached
		// parameters.
		boolean inRegistrationMode = (aRenderControl instanceof RenderControlFusion) && ((RenderControlFusion)aRenderControl).isInRegistrationMode();
		RENDER_PARAMS aRenderParams = null;
		if (inRegistrationMode)
			aRenderParams = ((RenderControlFusion)aRenderControl).getRenderParamsSpecific(1, true);
		else
			aRenderParams = aRenderControl.getHdrcRenderParamsCached();
		//Position relative to the middle of the view port, used to pick the rotation direction
		int aX = theEvent.getX() - (aRenderParams.RenderImageSize.cx >> 1);
		int aY = theEvent.getY() - (aRenderParams.RenderImageSize.cy >> 1);
		// The diagonals through the middle split the view into four sectors. Each sector picks one
		// signed axis of movement. For example, a point 50 below the middle gives aY=50 and aX=0,
		// so the horizontal movement -aDiffX is used. A point 50 to the right gives aX=50 and
		// aY=0, so aDiffY is used.
		double aDiff = 0;
		if( aY > aX )
		{
			if( -aY > aX )
				aDiff = -aDiffY;
			else
				aDiff = -aDiffX;
		}
		else
		{
			if( -aY > aX )
				aDiff = aDiffX;
			else
				aDiff = aDiffY;
		}
		RenderControl.Orientation3D anOrientation3d = aRenderControl.getBaseOrientation();
		MATRIX44D aTransform = aRenderParams.getTransform();
		// This is the first column of the transform, and the third column serves as the rotation
		// axis.
		VECTOR3D aRow = new VECTOR3D(aTransform.m11, aTransform.m21, aTransform.m31);
		VECTOR3D anAxis = new VECTOR3D(aTransform.m13, aTransform.m23, aTransform.m33);
		// The angle is aDiff/180 radians, so a 90-pixel movement turns the row by 0.5.
		hdrc3DHelpers.rotatePointAroundVector(aRow, anAxis, aDiff / 180.00);
		// The column is rebuilt from the rotated row and the unchanged axis, with the offset
		// zeroed.
		VECTOR3D aCol = aRow.cross(anAxis).scale(-1.0);
		MATRIX44D anInferiorTransform = new MATRIX44D(aRow, aCol, anAxis, hdrcMath.EMPTY_VECTOR);

		// Multiplying by the transpose of the window's base transformation strips that
		// orientation. Each target viewport's own base transformation is applied back later in the
		// loop.
		anInferiorTransform = anInferiorTransform.mul(hdrcMath.getBaseTransformation(anOrientation3d).getTranspose());

		List<AbstractSeries3DWindow> viewportsToUpdate = new LinkedList<AbstractSeries3DWindow>();
		if (!inRegistrationMode && (its3dWindow instanceof SeriesMPRWindow))
		{
			InPlace3dWindowManager aWindowManager = its3dWindow.getOwner().getOwner().getOwner().getInPlace3dWindowManager();
			viewportsToUpdate.addAll(aWindowManager.getRelatedSeriesMPRWindows(its3dWindow.getImageSet(), null));
		}
		// The contains check keeps the source window from being updated twice when it is among the
		// related windows.
		if (!viewportsToUpdate.contains(its3dWindow))
			viewportsToUpdate.add(its3dWindow);
		for (AbstractSeries3DWindow viewportToUpdate : viewportsToUpdate)
		{
			aRenderControl = viewportToUpdate.getRenderControl();
			if (aRenderControl != null)
			{
				anOrientation3d = aRenderControl.getBaseOrientation();
				//Assign the transform to the RENDER_PARAMS and push it to the 3d server
				aRenderParams.FlagsMask =0;
				aRenderParams.Mask = 16;
				aTransform = anInferiorTransform.mul(hdrcMath.getBaseTransformation(anOrientation3d));
				aRenderParams.Transform = aTransform;
				// In registration mode only the source window gets parameter set 1.
				if (inRegistrationMode && viewportToUpdate.equals(its3dWindow))
					((RenderControlFusion)aRenderControl).setRenderParamsSpecific(1, aRenderParams, true);
				else
					aRenderControl.setHdrcRenderParams(aRenderParams);
			}
		}

		SeriesWindowManager aWindowManager = its3dWindow.getOwner();
		// After the rotation, the cross-reference lines are refreshed through whichever manager
		// owns the window.
		if (aWindowManager instanceof Series3DWindowManager)
			((Series3DWindowManager)aWindowManager).updateAllCrossReferenceLine();
		else
			aWindowManager.getOwner().getOwner().getInPlace3dWindowManager().updateCrossReferences();
		aWindowManager.repaint();
    }

	@Override
	public void mouseMoved(MouseEvent theEvent, Object theSource)
	{
		super.mouseMoved(theEvent, theSource);
		// Focus is requested only while a rotation is in progress.
		if(its3dWindow != null) 
		  its3dWindow.getRenderControl().asHdrcRenderControl().requestFocusInWindow();
	}
}
