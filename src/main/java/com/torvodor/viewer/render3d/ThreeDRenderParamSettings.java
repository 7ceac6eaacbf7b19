/*
 * Captures the values of a RENDER_PARAMS into serializable fields and later rebuilds a new
 * RENDER_PARAMS from them. The constructor clones its input and copies each scalar value. The
 * transform and image size are stored as comma-separated strings by the nested TransformMatrix and
 * RenderImageSize. Crop box, cut planes and render ranges are wrapped only when their flag is
 * true. getRenderParam walks the same path in reverse, then adds each optional group only when its
 * field is non-null. setZoom and setSlabTickness can change stored values between capture and
 * rebuild.
 */
package com.torvodor.viewer.render3d;

import com.fovia.hdrcsrv.CUT_PLANE_PARAMS;
import com.fovia.hdrcsrv.MATRIX44D;
import com.fovia.hdrcsrv.RENDER_PARAMS;
import com.fovia.hdrcsrv.RENDER_RANGE_PARAMS;
import com.fovia.hdrcsrv.SIZE;

import java.io.Serializable;

public class ThreeDRenderParamSettings implements Serializable{

	private static final long serialVersionUID = 1L;
	private String itsVersion; // current version is 2300
	private int itsMask;
	private int itsFlags;
	private int itsFlagsMask;
	private int itsRenderType;
	private TransformMatrix itsTransform; // Used 4x4 transformation
											// matrix
	private float itsZoom;
	private int itsColorModel;
	private int itsQuality;
	private int itsLightModel;
	private int itsDesiredFPS;
	private int itsRenderRangeMin;
	private int itsRenderRangeMax;
	/**
	 * Null when ranges were not requested, which also decides the mask in getRenderParam;
	 * otherwise entries whose IPnt was not positive are null.
	 */
	private RenderRangeParamsSettings itsRenderRanges[]; //Used array of RENDER_RANGE_PARAMS 
	private float itsViewAngle;
	private float itsSlabThickness;
	private int itsGradInsenSlab;
	/**
	 * Null when the crop box was not requested; getRenderParam then leaves the crop box unset.
	 */
	private CropBoxSettings itsCropBox;
	private int itsBackColor;
	private int itsShininess;
	private int itsReflection; 
	private int itsRaycastingPrecision; 
	private int itsRenderSamples; 
	private int itsCutPlanesMode;
	/**
	 * Null when cut planes were not requested; getRenderParam then leaves cut planes unset.
	 */
	private CutPlaneParamSettings itsCutPlanes[]; //  Used array of CUT_PLANE_PARAMS 
	private RenderImageSize itsRenderImageSize;
	private int itsBrightness;
	
	public ThreeDRenderParamSettings (RENDER_PARAMS theRender_params){
		// Copies all three optional groups.
		this(theRender_params, true,true,true);
	}
	
	public ThreeDRenderParamSettings (RENDER_PARAMS theRender_params, boolean isRenderRangesRequired, 
			boolean isCutPlanesRequired, boolean isCropBoxRequired){
		
			
		// Every value is read from a clone of the argument rather than from the argument itself; a
		// null argument fails here with a NullPointerException.
		RENDER_PARAMS anRP = theRender_params.ourClone();
		itsVersion = "2300";
		itsMask = anRP.getMask();
		itsFlags = anRP.getFlags();
		itsFlagsMask = anRP.getFlagsMask();
		itsRenderType = anRP.getRenderType();
		itsTransform = new TransformMatrix(anRP.getTransform());
		itsZoom = anRP.getZoom();
		itsColorModel = anRP.getColorModel();
		itsQuality = anRP.getQuality();
		itsLightModel = anRP.getLightModel();
		itsDesiredFPS = anRP.getDesiredFPS();
		itsRenderRangeMin = anRP.getRenderRangeMin();
		itsRenderRangeMax = anRP.getRenderRangeMax();
		itsViewAngle = anRP.getViewAngle();
		itsSlabThickness = anRP.getSlabThickness();
		itsGradInsenSlab = anRP.getGradInsenSlab();
		itsBackColor = anRP.getBackColor();
		itsShininess = anRP.getShininess();
		itsReflection = anRP.getReflection();
		itsRaycastingPrecision = anRP.getRaycastingPrecision();
		itsRenderSamples = anRP.getRenderSamples();
		itsCutPlanesMode = anRP.getCutPlanesMode();
		itsRenderImageSize = new RenderImageSize(anRP.getRenderImageSize());
		itsBrightness = anRP.getBrightness();
		// A false flag leaves the matching field null, so the rebuilt parameters omit that group.
		if(isCropBoxRequired)
			itsCropBox = new CropBoxSettings(anRP.getCropBox());
		if(isCutPlanesRequired)
			itsCutPlanes = initCutPlaneParamSettings(anRP.getCutPlanes());
		if(isRenderRangesRequired)
			itsRenderRanges = initRenderRangeParam(anRP.getRenderRanges());
	}
	
	private CutPlaneParamSettings[] initCutPlaneParamSettings(
			CUT_PLANE_PARAMS[] theCutPlanes) {
		// Builds one wrapper per entry, in the same order. An empty input gives an empty but
		// non-null array, so getRenderParam still sets an empty cut plane array.
		int aLength = theCutPlanes.length;
		CutPlaneParamSettings[] aCutPlaneParamSettings = new CutPlaneParamSettings[theCutPlanes.length];
		for (int anIndex = 0; anIndex < aLength; anIndex++) {
			aCutPlaneParamSettings[anIndex] = new CutPlaneParamSettings(theCutPlanes[anIndex]);
		}
		return aCutPlaneParamSettings;
	}

	private RenderRangeParamsSettings[] initRenderRangeParam(RENDER_RANGE_PARAMS theRenderRangeParams[]) {
		// Only ranges with a positive IPnt are kept; the other entries stay null.
		int aLength = theRenderRangeParams.length;
		RenderRangeParamsSettings aRangeParamsSettings[] = new RenderRangeParamsSettings[theRenderRangeParams.length];
		for (int anIndex = 0; anIndex < aLength; anIndex++) {
			RENDER_RANGE_PARAMS aRenderRangeParams = theRenderRangeParams[anIndex];
			// Example: entries with IPnt 3, 0 and 5 give a wrapper, a null and a wrapper, keeping
			// each range at its original index.
			if (aRenderRangeParams.getIPnt() > 0) {
				aRangeParamsSettings[anIndex] = new RenderRangeParamsSettings(aRenderRangeParams);
			}
		}
		return aRangeParamsSettings;
	}
	
	public RENDER_PARAMS getRenderParam() {
		
		// Builds a new RENDER_PARAMS on every call and fills it from the stored fields.
		RENDER_PARAMS aNewRenderParams = new RENDER_PARAMS();
		aNewRenderParams.setMask(itsMask); 
		aNewRenderParams.setFlags(itsFlags);
		aNewRenderParams.setFlagsMask(itsFlagsMask);
		aNewRenderParams.setRenderType(itsRenderType);
		aNewRenderParams.setTransform(itsTransform.getTransformMatrix());
		aNewRenderParams.setZoom(itsZoom);
		aNewRenderParams.setColorModel(itsColorModel);
		aNewRenderParams.setQuality(itsQuality);
		aNewRenderParams.setLightModel(itsLightModel);
		aNewRenderParams.setDesiredFPS(itsDesiredFPS);
		aNewRenderParams.setRenderRangeMin(itsRenderRangeMin);
		aNewRenderParams.setRenderRangeMax(itsRenderRangeMax);
		aNewRenderParams.setViewAngle(itsViewAngle);
		aNewRenderParams.setSlabThickness(itsSlabThickness);
		aNewRenderParams.setGradInsenSlab(itsGradInsenSlab);
		aNewRenderParams.setBackColor(itsBackColor);
		aNewRenderParams.setShininess(itsShininess);
		aNewRenderParams.setReflection(itsReflection);
		aNewRenderParams.setRaycastingPrecision(itsRaycastingPrecision);
		aNewRenderParams.setRenderSamples(itsRenderSamples);
		aNewRenderParams.setCutPlanesMode(itsCutPlanesMode);
		aNewRenderParams.setRenderImageSize(itsRenderImageSize.getSIZE());
		aNewRenderParams.setBrightness(itsBrightness);
		// The mask differs only in the render ranges bit
		if(isRenderRangesAvailable())
			aNewRenderParams.Mask = 17193343;
		else
			aNewRenderParams.Mask = 17189247;
		
		if (itsCropBox != null)
		aNewRenderParams.setCropBox(itsCropBox.getCROP_BOX_PARAMS());

		if (itsCutPlanes != null) {
			int aCutPlanesLength = itsCutPlanes.length;
			CUT_PLANE_PARAMS aCutPlaneParams[] = new CUT_PLANE_PARAMS[aCutPlanesLength];
			for (int anIndex = 0; anIndex < aCutPlanesLength; anIndex++) {
				CutPlaneParamSettings aCutPlaneParamSettings = itsCutPlanes[anIndex];
				CUT_PLANE_PARAMS aCutPlaneParam = aCutPlaneParamSettings.getCutPlaneParam();
				aCutPlaneParams[anIndex] = aCutPlaneParam;
			}
			aNewRenderParams.setCutPlanes(aCutPlaneParams);
		}

		if (itsRenderRanges != null) {
			int aRenderRangesLength = itsRenderRanges.length;
			RENDER_RANGE_PARAMS aRenderRangeParams[] = new RENDER_RANGE_PARAMS[aRenderRangesLength];
			
			for (int anIndex = 0; anIndex < aRenderRangesLength; anIndex++) {
				RenderRangeParamsSettings aRenderRangeParamsSettings = itsRenderRanges[anIndex];
				RENDER_RANGE_PARAMS aRenderRangeParam;
				// Null slots left by initRenderRangeParam become default RENDER_RANGE_PARAMS. The
				// array therefore keeps its original length and positions; for example, wrapper,
				// null, wrapper becomes param, default, param.
				if(aRenderRangeParamsSettings!=null)
					aRenderRangeParam = aRenderRangeParamsSettings.getRenderRangeParam();
				else
					aRenderRangeParam = new RENDER_RANGE_PARAMS();
				
				aRenderRangeParams[anIndex] = aRenderRangeParam;
			}
			aNewRenderParams.setRenderRanges(aRenderRangeParams);
		}

		return aNewRenderParams;
	}
	
	/**
	 * Stores the 16 matrix elements row by row, m11 through m44, as one comma-joined string.
	 * Java's Double text form parses back to the same double, so the round trip keeps every value
	 * exactly. A null matrix leaves the string empty.
	 */
	static class TransformMatrix implements Serializable{
		private static final long serialVersionUID = 1L;
		String itsMatrix44D = "";
		public TransformMatrix(MATRIX44D theTransform) {
			if (theTransform != null) {
				itsMatrix44D = theTransform.m11+ ",";
				itsMatrix44D = itsMatrix44D + theTransform.m12 + ",";
				itsMatrix44D = itsMatrix44D + theTransform.m13 + ",";
				itsMatrix44D = itsMatrix44D + theTransform.m14 + ",";
				itsMatrix44D = itsMatrix44D + theTransform.m21 + ",";
				itsMatrix44D = itsMatrix44D + theTransform.m22 + ",";
				itsMatrix44D = itsMatrix44D + theTransform.m23 + ",";
				itsMatrix44D = itsMatrix44D + theTransform.m24 + ",";
				itsMatrix44D = itsMatrix44D + theTransform.m31 + ",";
				itsMatrix44D = itsMatrix44D + theTransform.m32 + ",";
				itsMatrix44D = itsMatrix44D + theTransform.m33 + ",";
				itsMatrix44D = itsMatrix44D + theTransform.m34 + ",";
				itsMatrix44D = itsMatrix44D + theTransform.m41 + ",";
				itsMatrix44D = itsMatrix44D + theTransform.m42 + ",";
				itsMatrix44D = itsMatrix44D + theTransform.m43 + ",";
				itsMatrix44D = itsMatrix44D + theTransform.m44 + "";
			}
		}
		public MATRIX44D getTransformMatrix(){
			MATRIX44D aMatrix44d = new MATRIX44D();
			String aSplit[] = itsMatrix44D.split(",");
			// At least 16 parts are needed. The empty string splits into a single element, so a
			// matrix captured as null comes back as a default MATRIX44D.
			if(aSplit.length > 15){
				aMatrix44d.m11 = new Double(aSplit[0]);
				aMatrix44d.m12 = new Double(aSplit[1]);
				aMatrix44d.m13 = new Double(aSplit[2]);
				aMatrix44d.m14 = new Double(aSplit[3]);
				aMatrix44d.m21 = new Double(aSplit[4]);
				aMatrix44d.m22 = new Double(aSplit[5]);
				aMatrix44d.m23 = new Double(aSplit[6]);
				aMatrix44d.m24 = new Double(aSplit[7]);
				aMatrix44d.m31 = new Double(aSplit[8]);
				aMatrix44d.m32 = new Double(aSplit[9]);
				aMatrix44d.m33 = new Double(aSplit[10]);
				aMatrix44d.m34 = new Double(aSplit[11]);
				aMatrix44d.m41 = new Double(aSplit[12]);
				aMatrix44d.m42 = new Double(aSplit[13]);
				aMatrix44d.m43 = new Double(aSplit[14]);
				aMatrix44d.m44 = new Double(aSplit[15]);
			}
			return aMatrix44d;
		}
	}
	
	/**
	 * Stores a SIZE as the text "cx,cy", so a 512 by 512 size is kept as "512,512".
	 */
	static class RenderImageSize implements Serializable{
		private static final long serialVersionUID = 1L;
		private String itsDimension = "";
		private RenderImageSize(){
			itsDimension = "";
		}
		private RenderImageSize(SIZE theSize){
			if(theSize != null){
				itsDimension = theSize.cx + "," + theSize.cy;
			}
		}
		public SIZE getSIZE(){
			String aSplit [] = itsDimension.split(",");
			SIZE aSize = new SIZE();
			// An empty dimension splits into one element, so a size captured as null rebuilds as a
			// default SIZE.
			if(aSplit.length>1){
				aSize.cx = Integer.parseInt(aSplit[0]);				
				aSize.cy = Integer.parseInt(aSplit[1]);
			}
			return aSize;
		}			 
	}
	
	/**
	 * True whenever the constructor was asked for render ranges, even if every entry was filtered
	 * to null.
	 */
	private boolean isRenderRangesAvailable() {
		return itsRenderRanges != null;
	}

	/**
	 * A value set here is used by the next call to getRenderParam; objects already returned are
	 * not changed.
	 */
	public void setSlabTickness(float slabTickness){
		itsSlabThickness = slabTickness;
	}

	public void setZoom(float zoom){
		itsZoom = zoom;
	}
}
