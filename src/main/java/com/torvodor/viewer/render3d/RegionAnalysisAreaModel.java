/*
 * Measures pixel values under a screen-space ellipse, or at a single screen point, in a 3D series
 * window by shooting rays through the render engine. Each ray stop is rotated by the volume
 * orientation matrix and scaled to voxel indices. The z index picks a slice renderer from each map
 * in itsNewViewerFileRendererMapList, and that renderer supplies the scaled pixel value.
 * calculateAreaMeasurements turns each map's values into one Measurements entry, while
 * getPixelForPoint formats a single value, as SUV text for PET images. The render and volume
 * contexts come from the constructor or are fetched lazily from the window.
 */
package com.torvodor.viewer.render3d;

import com.torvodor.renderer.viewer.ViewerFileRenderer;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.container.threed.SeriesMprFusionWindow;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.util.PETUtils;
import com.fovia.hdrc.hdrcRenderEngineContext;
import com.fovia.hdrc.hdrcVolumeDataContext;
import com.fovia.hdrcsrv.MATRIX44D;
import com.fovia.hdrcsrv.POINT;
import com.fovia.hdrcsrv.RAYSTOPINFO;
import com.fovia.hdrcsrv.VECTOR3D;
import com.fovia.hdrcsrv.VERTEX3D;
import com.fovia.hdrcsrv.VOLUME_DATA_PARAMS;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;

import org.apache.log4j.Logger;

/**
 * Uses pixel approach in calculating area statistics and looking at a slice
 *
 */
public class RegionAnalysisAreaModel extends RegionAnalysisModel {
	private static final Logger itsLogger = Logger.getLogger(RegionAnalysisAreaModel.class);
	private hdrcRenderEngineContext itsRenderEngineContext;
	private hdrcVolumeDataContext itsVolumeDataContext;
	
	
	/**
	 * The renderer map list starts empty, so the first measurement or pixel query calls
	 * createViewerFileRendererMap; null contexts are fetched later by the getters.
	 */
	public RegionAnalysisAreaModel(Point3d theCenterPoint, double theRadius, ReadOnlyImageSet imageSet, StudyManager studyManager, AbstractSeries3DWindow series3DWindow, hdrcRenderEngineContext renderEngineContext, hdrcVolumeDataContext volumeDataContext) {
		super(theCenterPoint, theRadius, series3DWindow, imageSet);
        this.itsImageSet = imageSet;
        this.itsCenterPoint = theCenterPoint;
        this.itsRadius = theRadius;
        this.itsSeries3DWindow = series3DWindow;
        // With a fusion window, getPixelsInEllipse flags the first map's measurement as the base
        // one.
        if(itsSeries3DWindow instanceof SeriesMprFusionWindow){
        	itsIsFusion = true;
        }
        
        itsNewViewerFileRendererMapList = new ArrayList<Map<Integer,ViewerFileRenderer>>();
  
        itsRenderEngineContext = renderEngineContext;
        itsVolumeDataContext = volumeDataContext;
	}
	
	@Override
	protected void finalize() throws Throwable{
		super.finalize();
		
	}
	
	
	/**
	 * Accepts the two corners in any order: (50,80) and (10,20) give x=10, y=20, width 40, height
	 * 60.
	 */
	public List<Measurements> calculateAreaMeasurements(Point boundingBoxUpperLeftPoint, Point boundingBoxLowerRightPoint, AbstractSeries3DWindow theSeries3DWindow){
		int aWidth = Math.abs(boundingBoxLowerRightPoint.x-boundingBoxUpperLeftPoint.x);
		int aHeight = Math.abs(boundingBoxLowerRightPoint.y-boundingBoxUpperLeftPoint.y);
		int aX = Math.min(boundingBoxUpperLeftPoint.x,boundingBoxLowerRightPoint.x);
		int aY = Math.min(boundingBoxUpperLeftPoint.y,boundingBoxLowerRightPoint.y);
		return calculateAreaMeasurements(aX, aY, aWidth, aHeight, theSeries3DWindow);
	}
	
	public List<Measurements> calculateAreaMeasurements(int aX, int aY, int aWidth, int aHeight, AbstractSeries3DWindow theSeries3DWindow){
		// Reset on each call; aggregateMeasurements passes one result per renderer map to
		// addMeasurements, and this list is returned afterwards.
		itsMeasurementsList=new ArrayList<Measurements>();
		
		if(itsNewViewerFileRendererMapList == null || itsNewViewerFileRendererMapList.size() == 0){
			createViewerFileRendererMap();
		}
		
		getPixelsInEllipse(aX, aY, aWidth, aHeight, theSeries3DWindow);
		
		return itsMeasurementsList;
	}
	
	/**
	 * Appends the value text for each map in turn to one string. Returns "N/A" if a slice renderer
	 * is missing or anything throws, and an empty string if the ray misses for every map.
	 */
	public String getPixelForPoint(Point pixelPoint){
		StringBuilder value = new StringBuilder();
		boolean pixelValuesValid = true;
		try{
			if(itsNewViewerFileRendererMapList == null || itsNewViewerFileRendererMapList.size() == 0){
				createViewerFileRendererMap();
			}
			
			VOLUME_DATA_PARAMS vdp = getVolumeDataContext().getVolumeDataParams();
			
			
			for(int i = 0; i < itsNewViewerFileRendererMapList.size(); i++){		
				//trace a ray from the given point into the volume
				POINT[] aPoints = new POINT[1];
				aPoints[0] = new POINT(pixelPoint.x,pixelPoint.y);
				
				RAYSTOPINFO aRayStopInfo[] = new RAYSTOPINFO[1];
				aRayStopInfo[0] = new RAYSTOPINFO();
				VECTOR3D center = new VECTOR3D();
				// A nonzero return skips this map without marking the result invalid.
				if (getRenderEngineContext().shootRay(aPoints, aRayStopInfo, 1) == 0)
				{							
					VERTEX3D tempVector = aRayStopInfo[0].vtx;
					MATRIX44D myMatrix = vdp.getOrientation();
					VECTOR3D tempVector3D;
					tempVector3D = new VECTOR3D(tempVector.getX(),tempVector.getY(),tempVector.getZ());
					
					// The z axis of the orientation is normalized before the ray stop point is
					// rotated into volume axes.
					myMatrix.setM44(1);
					VECTOR3D newZ = myMatrix.getZVector();
					newZ.normalize();
					myMatrix.setZVector(newZ);
				
					//multiply tempVector3D by the orientation matrix
					VECTOR3D transformedVector = multVectorByMatrix(tempVector3D, myMatrix);

					// Converts the position to a voxel index with rounding: x=-12.5, spacing 0.5
					// and dimension 512 give -25+256+0.5=231.5, truncated to 231.
					center.x = (int)((transformedVector.x / vdp.Spacing.x) + (vdp.Dimension.x/2)+.5);
					center.y = (int)((transformedVector.y / vdp.Spacing.y) + (vdp.Dimension.y/2)+.5);
					center.z = (int)((transformedVector.z / vdp.Spacing.z) + (vdp.Dimension.z/2)+.5);

					ViewerFileRenderer viewerFileRenderer = null;
					int count = 0;
					int target = (int)(center.getZ());

					// A descending map is indexed from the end. With 100 entries and z=30 the
					// target is 69.
					if(isViewerFileRenderingMapAscendingList.get(i) == false){
						target = itsNewViewerFileRendererMapList.get(i).size() - 1 - (int)(center.getZ());
					}
					
					// The map's iteration order defines slice order; a target below zero or past
					// the end matches no entry and leaves the renderer null.
					for(Map.Entry<Integer, ViewerFileRenderer> entry : itsNewViewerFileRendererMapList.get(i).entrySet() ){	
						if(count == target){
							viewerFileRenderer = entry.getValue();
							break;
						}
						count++;
					}
					
					if(viewerFileRenderer != null){
						double voxelValue = viewerFileRenderer.getScaledPixelValue((int)center.x, (int)center.y);
						
						Image image = itsImageSet.getFirstImage();
						Series series = itsImageSet.getFirstImage().getOwner();
						
						// Up to four SUV strings are appended, and each non-null entry after index
						// 0 is preceded by a newline.
						if (image != null && image.isPETImage()) {
							// append the SUV measurements
							String[] meas = PETUtils.getSUVMeas(series, new double[] { voxelValue });
							for (int i1 = 0; i1 < 4; i1++) {
								if (meas[i1] != null) {
									if (i1 > 0) value.append("\n");
									value.append(meas[i1]);
								}
							}
						} else {
							String aRescaleType = "";
							if(image!=null){
								aRescaleType = image.getRescaleType();
								// CT images with no rescale type are labelled HU, giving text such
								// as "40.0 HU".
								if(StringUtils.isNullOrEmpty(aRescaleType) && image.isCTImage())
									aRescaleType = "HU";
							}
							value.append(voxelValue);
							if (!StringUtils.isNullOrEmpty(aRescaleType)){
								value.append(" ");
								value.append(aRescaleType);
							}
						}
					}
					else{
						pixelValuesValid = false;
					}
				}
			}
		} 
		catch(Exception x) {
			pixelValuesValid = false;
			itsLogger.error("Problem querying for pixel at point " + pixelPoint.x + " " + pixelPoint.y, x);
		}
		
		if(pixelValuesValid)
			return value.toString();
		else
			 return "N/A";
	}

	/**
	 * Multiplies the vector (as a row vector) by the upper 3x3 part of the matrix.
	 * @param inVector
	 * @param myMatrix
	 * @return VECTOR3D
	 */
	private VECTOR3D multVectorByMatrix(VECTOR3D inVector, MATRIX44D myMatrix) {
		VECTOR3D tempVector = new VECTOR3D();
		// Each output coordinate is the dot product of the input with one matrix column, e.g. x =
		// vx*M11 + vy*M21 + vz*M31; the fourth row and column are not read.
		tempVector.setX((inVector.getX()* myMatrix.getM11())+(inVector.getY()*myMatrix.getM21())+(inVector.getZ()*myMatrix.getM31()));
		tempVector.setY((inVector.getX()* myMatrix.getM12())+(inVector.getY()*myMatrix.getM22())+(inVector.getZ()*myMatrix.getM32()));	    
		tempVector.setZ((inVector.getX()* myMatrix.getM13())+(inVector.getY()*myMatrix.getM23())+(inVector.getZ()*myMatrix.getM33()));
		return tempVector;
	}
	
	/**
	 * Collects the integer pixels inside the ellipse inscribed in the box. Then, for each renderer
	 * map, it samples every pixel through a ray and aggregates the values into one Measurements
	 * entry.
	 */
	public void getPixelsInEllipse(int theX, int theY, int theWidth, int theHeight,
			AbstractSeries3DWindow theSeries3DWindow){
		
		ArrayList<Point> pixelPositionList = new ArrayList<Point>();
		ArrayList<Double> pixelValues = new ArrayList<Double>(); 
		boolean pixelValuesValid = true;
		
		try{
			// Integer halving: a box at x=10 with width 41 has center 30 and radius 20.
			int aCenterX = theX + (theWidth / 2);
			int aCenterY = theY + (theHeight / 2);
			int aAxisRadiusX = theWidth / 2;
			int aAxisRadiusY = theHeight / 2;
			
			int aSlopeMN = 0;
			int aSlopeMD = 0;
			int aPositionMN = 0;
			int aPositionMD = 0;
			int aPositionX = 0;
			int aPositionY = 0;
			int aBalance = 0;
			int aCntX = 0;
			int aCntY = 0;

			aSlopeMD = aAxisRadiusY * aAxisRadiusY;
			aSlopeMN = aAxisRadiusX * aAxisRadiusX;
			// These int products assume small radii; with equal radii, rx*rx*ry overflows int
			// above 1290.
			aPositionMN = aAxisRadiusX * aAxisRadiusX * aAxisRadiusY;
			aPositionX = 0;
			aPositionY = aAxisRadiusY;
			aBalance = 0;

			// The walk starts at the top of the ellipse. Each pass either moves one row toward the
			// center, emitting that row's mirrored pair, or widens the half-width by one, steered
			// by aBalance, until y reaches 0 and x reaches rx. For a 4x2 box the rows at ±1 get
			// three pixels each and the center row gets five, 11 in all; a 0x0 box yields only its
			// center.
			while ((aPositionY > 0) || (aPositionX < aAxisRadiusX)) {
				// Step one row towards the center
				if (aBalance < 0) {
					aBalance += aPositionMN;
					aPositionMN -= aSlopeMN;

					// Scan across row at upper and lower half
					// with vertical offset in component
					int[] aRows = {aCenterY - aPositionY, aCenterY + aPositionY};
					for (aCntX = aCenterX - aPositionX; aCntX <= aCenterX+aPositionX; aCntX++) {
						for (int aYi=0; aYi<2; aYi++) {
							aCntY = aRows[aYi];
							pixelPositionList.add(new Point(aCntX, aCntY));
						}
					}
					aPositionY--;
				}

				// Step horizontally
				if (aBalance >= 0) {
					aPositionMD += aSlopeMD;
					aBalance -= aPositionMD;
					aPositionX++;
				}
			}

			// Scan across the center row
			for (aCntX = aCenterX - aPositionX; aCntX <= aCenterX + aPositionX; aCntX++) {
				aCntY = aCenterY;
				pixelPositionList.add(new Point(aCntX, aCntY));
			}

			// Fetched once, so the same spacing and dimensions serve every pixel and map.
			VOLUME_DATA_PARAMS vdp = getVolumeDataContext().getVolumeDataParams();
			
			for(int i = 0; i < itsNewViewerFileRendererMapList.size(); i++){
				pixelValues = new ArrayList<Double>();
				// Values and validity are reset per map, so one map failing does not affect the
				// others.
				pixelValuesValid = true;
				for(Point pixelPoint : pixelPositionList)
				{
					//trace a ray from the pixel into the volume
					POINT[] aPoints = new POINT[1];
					aPoints[0] = new POINT(pixelPoint.x,pixelPoint.y);
						
					RAYSTOPINFO aRayStopInfo[] = new RAYSTOPINFO[1];
					aRayStopInfo[0] = new RAYSTOPINFO();
					VECTOR3D center = new VECTOR3D();
					
					
					if (getRenderEngineContext().shootRay(aPoints, aRayStopInfo, 1) == 0)
					{
						VERTEX3D tempVector = aRayStopInfo[0].vtx;
						MATRIX44D myMatrix = vdp.getOrientation();
						VECTOR3D tempVector3D;
						tempVector3D = new VECTOR3D(tempVector.getX(),tempVector.getY(),tempVector.getZ());
						
						myMatrix.setM44(1);
						VECTOR3D newZ = myMatrix.getZVector();
						newZ.normalize();
						myMatrix.setZVector(newZ);
					
						//multiply tempVector3D by the orientation matrix
						VECTOR3D transformedVector = multVectorByMatrix(tempVector3D, myMatrix);

						center.x = (int)((transformedVector.x / vdp.Spacing.x) + (vdp.Dimension.x/2)+.5);
						center.y = (int)((transformedVector.y / vdp.Spacing.y) + (vdp.Dimension.y/2)+.5);
						center.z = (int)((transformedVector.z / vdp.Spacing.z) + (vdp.Dimension.z/2)+.5);
						
						double value = 0.0;
						
						Map<Integer, ViewerFileRenderer> rendererMap = itsNewViewerFileRendererMapList.get(i);
						if(rendererMap != null){
							
							ViewerFileRenderer viewerFileRenderer = null;
							int count = 0;
							int target = (int)(center.getZ());
	
							//descending maps are indexed from the end
							if(isViewerFileRenderingMapAscendingList.get(i) == false){
								
								target = itsNewViewerFileRendererMapList.get(i).size() - 1 - (int)(center.getZ());
							}
							
							for(Map.Entry<Integer, ViewerFileRenderer> entry : itsNewViewerFileRendererMapList.get(i).entrySet() ){	
								if(count == target){
									viewerFileRenderer = entry.getValue();
									break;
								}
								count++;
							}
							
							// A missing slice renderer or a null map voids this map's values,
							// which yields an invalid Measurements entry.
							if(viewerFileRenderer != null){
								value = viewerFileRenderer.getScaledPixelValue((int)center.x, (int)center.y);
								pixelValues.add(value);
							}
							else{
								pixelValuesValid = false;
								break;
							}
						}
						else{
							pixelValuesValid = false;
							break;
						}
					}
					else{
						// A missed ray stops sampling for this map but keeps the values already
						// collected as valid.
						break;
					}
				}
				if(pixelValuesValid == false){
					pixelValues = null;
				}
				
				// In a fusion window only the first map is flagged as the base measurement.
				if(itsIsFusion && i ==0){
					aggregateMeasurements(pixelValues, true);
				}
				else{
					aggregateMeasurements(pixelValues, false);	
				}
			}
		}
		catch(Exception x){
			itsLogger.error("error getting pixels", x);
		}	
	}
	
	/**
	 * Computes min, max, mean and population standard deviation over the values truncated to int;
	 * e.g. 1, 2, 3 give mean 2 and a deviation of sqrt(14/3 - 4) ≈ 0.816.
	 */
	private void aggregateMeasurements(ArrayList<Double> pixelValueList, boolean baseFlag){
		int min = Integer.MAX_VALUE;
		int max = Integer.MIN_VALUE;
		long aSum = 0;
		double aSum2 = 0;
		int aPixelCount = 0;
		double aMean = 0;
		double aStd = 0;
		if(pixelValueList != null){
			for(Double aPixelDouble : pixelValueList)
			{
				int aPixelValue = aPixelDouble.intValue();
				if (aPixelValue < min) min = aPixelValue;
				if (aPixelValue > max) max = aPixelValue;
				aSum += aPixelValue;
				// Squares are summed as double, so large values do not overflow int.
				aSum2 += ((double) aPixelValue * aPixelValue);
				aPixelCount++;
			}
			if (aPixelCount > 0) {
				aMean = ((double)aSum/(double)aPixelCount);
				// Clamped at zero because floating-point rounding can make the variance slightly
				// negative.
				aStd = Math.max(0.0, ( (aSum2 / (double)aPixelCount) -(aMean*aMean) ) );
				aStd = Math.sqrt(aStd);
			}
		}
		// A null list gives an invalid entry with mean and deviation 0, and min and max left at
		// Integer.MAX_VALUE and Integer.MIN_VALUE; an empty list gives the same values but stays
		// valid.
		Measurements measurement = new Measurements();
		measurement.itsMin = min;
		measurement.itsMax = max;
		measurement.itsMean = aMean;
		measurement.itsStdDev = aStd;
		measurement.itsIsBase = baseFlag;
		measurement.itsIsValid = pixelValueList != null;

		this.addMeasurements(measurement);
	}
	
	

	/**
	 * Uses the context passed to the constructor; if that was null, it fetches the context once
	 * from the window's render control and caches it.
	 */
	private hdrcRenderEngineContext getRenderEngineContext()
	{
		if(itsRenderEngineContext == null)
		{
			RenderControl aRenderControl = itsSeries3DWindow.getRenderControl();
			itsRenderEngineContext = aRenderControl.asHdrcRenderControl().getRenderEngineContext();
		}
		return itsRenderEngineContext;
	}
	
	/**
	 * Same lazy lookup as getRenderEngineContext, for the volume data context.
	 */
	private hdrcVolumeDataContext getVolumeDataContext()
	{
		if(itsVolumeDataContext == null)
		{
			RenderControl aRenderControl = itsSeries3DWindow.getRenderControl();
			itsVolumeDataContext = aRenderControl.asHdrcRenderControl().getVolumeDataContext();
		}
		return itsVolumeDataContext;
	}

}
