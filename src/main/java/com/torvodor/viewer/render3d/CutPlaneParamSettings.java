package com.torvodor.viewer.render3d;

import com.fovia.hdrcsrv.CUT_PLANE_PARAMS;
import com.fovia.hdrcsrv.PLANEEQF;

public class CutPlaneParamSettings {

	public int Type;
	public int Status;
	public PLANEEQF Plane = new PLANEEQF();

	/**
	 * theCutPlaneParams must not be null. Its plane replaces the initial PLANEEQF.
	 */
	public CutPlaneParamSettings(CUT_PLANE_PARAMS theCutPlaneParams)
	{
		setPlane(theCutPlaneParams.getPlane());
		setStatus(theCutPlaneParams.getStatus());
		setType(theCutPlaneParams.getType());
	}
	
	/**
	 * This class makes no copy of the plane. The object it holds is handed to the new
	 * CUT_PLANE_PARAMS as is.
	 */
	public CUT_PLANE_PARAMS getCutPlaneParam() {
		CUT_PLANE_PARAMS aCutPlaneParams = new CUT_PLANE_PARAMS();
		aCutPlaneParams.setPlane(getPlane());
		aCutPlaneParams.setStatus(getStatus());
		aCutPlaneParams.setType(getType());
		return aCutPlaneParams;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(int type) {
		Type = type;
	}

	/**
	 * @return the type
	 */
	public int getType() {
		return Type;
	}

	/**
	 * @param status the status to set
	 */
	public void setStatus(int status) {
		Status = status;
	}

	/**
	 * @return the status
	 */
	public int getStatus() {
		return Status;
	}

	/**
	 * @param plane the plane to set
	 */
	public void setPlane(PLANEEQF plane) {
		Plane = plane;
	}

	/**
	 * @return the plane
	 */
	public PLANEEQF getPlane() {
		return Plane;
	}
	
	
}
