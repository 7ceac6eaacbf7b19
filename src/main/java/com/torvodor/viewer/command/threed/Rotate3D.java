package com.torvodor.viewer.command.threed;

import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.container.threed.Series3DWindow;
import com.torvodor.viewer.render3d.Render3dUtils;
import com.torvodor.viewer.render3d.RenderControl;
import com.fovia.hdrcsrv.MATRIX44D;
import com.fovia.hdrcsrv.RENDER_PARAMS;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Rotates the displayed 3D image for the specified axis and angle.
 * 
 */
public class Rotate3D extends Common3DCommand {

	private static Logger itsLogger = Logger.getLogger(Rotate.class);
	private int itsRotAngle = 1;
	private String itsAxis;
	
	/**
	 * Create the command.
	 * @param theAxis Specifies the axis X or Y or Z
	 * @param theRotAngle Specifies the degree to which Rotation should happen to the 3D image.
	 */
	public Rotate3D(String theAxis, int theRotAngle) {
		itsRotAngle = theRotAngle;
		itsAxis = theAxis;
	}

	/**
	 * {@inheritDoc}
	 */
	/*
	 * The execute method runs other method which basically manages to
	 * perform the actual rotation of the model image.
	 */
	@Override
	public void execute(Object theSource) {
		try { 
			AbstractSeries3DWindow series3DWindow = findSeries3DWindow(theSource);
			// Only Series3DWindow instances are rotated; other 3D windows are logged and skipped.
			if (series3DWindow != null  && series3DWindow instanceof Series3DWindow) {
				RenderControl aRenderControl = series3DWindow.getRenderControl();
				rotateAroundAxis(aRenderControl);
			} else {
				itsLogger.warn("Unable to perform requested rotation operation Axis:"+itsAxis+" Rotation Angle: "+itsRotAngle+". Invalid 3D view port");
			}
		} 
		catch (Exception theException) {
			itsLogger.error("Unable to perform requested rotation operation Axis:"+itsAxis+" Rotation Angle: "+itsRotAngle+". Reasons: " +theException.getLocalizedMessage(), theException);
		}							
	}
	
	/**
	 * Rotates the model around the configured axis by the configured angle.
	 */
	public void  rotateAroundAxis(RenderControl theRenderControl) {

		RENDER_PARAMS aRenderParamsCached = theRenderControl.getHdrcRenderParamsCached();
		// The angle is negated as in Rotate: 30 becomes about -0.5236 rad around itsAxis.
		MATRIX44D aRotationMatrix = Render3dUtils.getRotationMatrix(theRenderControl, Math.toRadians(-itsRotAngle), itsAxis);
		// The cached params also receive the new transform.
		aRenderParamsCached.Transform = aRotationMatrix;
		RENDER_PARAMS res = new RENDER_PARAMS();
		// RenderType 256 gets mask 16; every other type gets 62.
		if (aRenderParamsCached.RenderType == 256) {
			res.Mask = 16;
		} else {
			res.Mask = 62;
		}
		res.FlagsMask = 0;
		res.Transform = aRotationMatrix;
		try {
			theRenderControl.setHdrcRenderParams(res, false);
		} catch (IOException ex) {
			// The exception is dropped after this warning, so the caller sees no failure.
			itsLogger.warn("Error while setting the Render Params.");
		}		
	}
}
