/*
 * Holds the state of one spherical region analysis in a 3D window: its center and radius, overall
 * pixel statistics, a list of per-region Measurements, and the annotations that display it.
 * Annotations register through addRegionAnalysisAnnotation and are told of changes through
 * notifyViews. createViewerFileRendererMap builds a renderer for every image of the image set,
 * keyed by image number, and records each one in a set shared by all instances.
 * cleanUpViewerFileRendererMap frees those renderers, and finalize calls it. getLabelString turns
 * the measurements into multi-line text, and getCenterPoint maps a patient-space point to pixel
 * coordinates on one image.
 */
package com.torvodor.viewer.render3d;

import com.torvodor.presentation.SpineLabeling.ParseUtilities;
import com.torvodor.presentation.StudyIPS;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.renderer.presentation.PresentationStateUtils;
import com.torvodor.renderer.viewer.ViewerFileRenderer;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.model.ImageSetElement;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.render3d.annotations.RegionAnalysisAnnotation;
import com.torvodor.viewer.render3d.annotations.RegionAnalysisVolumeAnnotation;
import com.torvodor.viewer.util.PETUtils;
import com.torvodor.viewer.util.RegionAnalysisUtils;

import java.awt.Point;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.apache.log4j.Logger;

public class RegionAnalysisModel {

	private static final Logger itsLogger = Logger.getLogger(RegionAnalysisModel.class);

	/**
	 * One entry per measured region, in the order added; getLabelString writes one text block per
	 * entry in this same order.
	 */
	protected List<Measurements> itsMeasurementsList;

	/**
	 * Statistics for one region; when itsIsValid is false, getLabelString prints NA instead of the
	 * values.
	 */
	public class Measurements {
		public double itsMin = Double.MAX_VALUE;

		public double itsMax = Double.MIN_VALUE;

		public double itsMean = 0;

		public double itsStdDev = 0;

		public double itsArea = 0;

		public double itsVolume = 0;

		public boolean itsIsBase = false;

		public boolean itsIsValid = true;
	}

	/**
	 * Static, so it gathers renderers from every model instance; each renderer made in
	 * createViewerFileRendererMap is added here and removed again when
	 * cleanUpViewerFileRendererMap frees it.
	 */
	protected static final Set<ViewerFileRenderer> itsViewerFileRendererSet = new HashSet<ViewerFileRenderer>();

	/**
	 * One map per image set, each from image number to renderer, and index-aligned with
	 * isViewerFileRenderingMapAscendingList. It stays null until createViewerFileRendererMap runs.
	 */
	protected List<Map<Integer, ViewerFileRenderer>> itsNewViewerFileRendererMapList;

	/**
	 * True at an index when the z of the image position rises from the first image to the second
	 * in the map at the same index.
	 */
	protected List<Boolean> isViewerFileRenderingMapAscendingList;

	public boolean itsIsFusion = false;

	private double itsMin = Double.MAX_VALUE;

	private double itsMax = Double.MIN_VALUE;

	private double itsMean = 0;

	private double itsStdDev = 0;

	private double itsArea = 0;

	private double itsVolume = 0;

	protected boolean itsIsVolumeClipped = false;

	protected Point3d itsCenterPoint;

	protected double itsRadius;

	protected AbstractSeries3DWindow itsSeries3DWindow;

	private ArrayList<RegionAnalysisAnnotation> itsAnnotationList;

	protected ReadOnlyImageSet itsImageSet;

	/**
	 * Where the sphere cuts one image: the circle's center in pixel coordinates and its radius,
	 * together with that image.
	 */
	public class IntersectionInfo {
		public Point centerPoint;

		public double circleRadius;

		public Image image;
	}

	/**
	 * Holder for a plane given by a normal vector, its normalized form and a distance; the setters
	 * store the given vector objects as they are.
	 */
	public class PlaneEquation {
		public double distance;

		public Vector3d normalVector3d;

		public Vector3d normalizedNormalVector3d;

		/**
		 * @return the distance
		 */
		public double getDistance() {
			return distance;
		}

		/**
		 * @param distance
		 *            the distance to set
		 */
		public void setDistance(double distance) {
			this.distance = distance;
		}

		/**
		 * @return the normalVector3d
		 */
		public Vector3d getNormalVector3d() {
			return normalVector3d;
		}

		/**
		 * @param normalVector3d
		 *            the normalVector3d to set
		 */
		public void setNormalVector3d(Vector3d normalVector3d) {
			this.normalVector3d = normalVector3d;
		}

		/**
		 * @return the normalizedNormalVector3d
		 */
		public Vector3d getNormalizedNormalVector3d() {
			return normalizedNormalVector3d;
		}

		/**
		 * @param normalizedNormalVector3d
		 *            the normalizedNormalVector3d to set
		 */
		public void setNormalizedNormalVector3d(Vector3d normalizedNormalVector3d) {
			this.normalizedNormalVector3d = normalizedNormalVector3d;
		}
	}

	public RegionAnalysisModel(Point3d theCenterPoint, double theRadius,
			AbstractSeries3DWindow series3DWindow, ReadOnlyImageSet imageSet) {
		itsCenterPoint = theCenterPoint;
		itsRadius = theRadius;
		itsAnnotationList = new ArrayList<RegionAnalysisAnnotation>();
		itsSeries3DWindow = series3DWindow;
		itsMeasurementsList = new ArrayList<Measurements>();
		itsImageSet = imageSet;
	}

	@Override
	protected void finalize() throws Throwable {
		// Frees the renderers if createViewerFileRendererMap ran; if it never ran, the list is
		// null and cleanUpViewerFileRendererMap does nothing.
		cleanUpViewerFileRendererMap(itsNewViewerFileRendererMapList);
	}

	public Point3d getCenterPoint() {
		return itsCenterPoint;
	}

	public double getRadius() {
		return itsRadius;
	}

	public void setRadius(double radius) {
		itsRadius = radius;
	}

	public void addRegionAnalysisAnnotation(RegionAnalysisAnnotation theAnnotation) {
		itsAnnotationList.add(theAnnotation);
	}

	/**
	 * The annotation that caused the change is skipped, so only the other views refresh; passing
	 * null refreshes all of them, since equals against null is false.
	 */
	protected void notifyViews(RegionAnalysisVolumeAnnotation baseAnnotation) {
		for (RegionAnalysisAnnotation annotation : itsAnnotationList) {
			if (!annotation.equals(baseAnnotation)) {
				annotation.regionAnalysisAnnotationModelUpdated();
			}
		}
	}

	public double getMin() {
		return itsMin;
	}

	public void setMin(double min) {
		this.itsMin = min;
	}

	public double getMax() {
		return itsMax;
	}

	public void setMax(double max) {
		this.itsMax = max;
	}

	public double getMean() {
		return itsMean;
	}

	public void setMean(double mean) {
		this.itsMean = mean;
	}

	public double getStdDev() {
		return itsStdDev;
	}

	public void setStdDev(double stdDev) {
		this.itsStdDev = stdDev;
	}

	public double getArea() {
		return itsArea;
	}

	public void setArea(double area) {
		this.itsArea = area;
	}

	public double getVolume() {
		return itsVolume;
	}

	public void setVolume(double itsVolume) {
		this.itsVolume = itsVolume;
	}

	public boolean getIsClipped() {
		return itsIsVolumeClipped;
	}

	public void setIsClipped(boolean isClipped) {
		this.itsIsVolumeClipped = isClipped;
	}

	// create maps between image number and image renderer
	protected void createViewerFileRendererMap() {
		// Both lists are replaced on each call.
		itsNewViewerFileRendererMapList = new ArrayList<Map<Integer, ViewerFileRenderer>>();

		isViewerFileRenderingMapAscendingList = new ArrayList<Boolean>();

		// The loop runs over a one-element array holding itsImageSet, so exactly one map and one
		// direction flag are added.
		ReadOnlyImageSet[] anImageSetArray = new ReadOnlyImageSet[1];
		anImageSetArray[0] = itsImageSet;

		int imageFrameNumber = 0;

		int counter = 0;

		for (int i = 0; i < anImageSetArray.length; i++) {
			imageFrameNumber = 0;
			counter = 0;
			Map<Integer, ViewerFileRenderer> viewerFileRendererMap = new HashMap<Integer, ViewerFileRenderer>();

			List<Image> imagearray = anImageSetArray[i].getImageList();

			// For a multiframe set, the images are taken from the set's elements through
			// getImageList rather than from the set's own image list.
			if (anImageSetArray[i].isBTOMultiframeSet()) {
				imagearray = getImageList(anImageSetArray[i].toArray());
			}
			for (Image anImage : imagearray) {
				String seriesInstanceUID = anImage.getOwner().getSeriesInstanceUID();
				
				PresentationState presentationState = null;

				// The presentation state is looked up by study UID, then series UID, then SOP
				// instance UID and frame number; imageFrameNumber stays 0 here, so frame 0 of each
				// image is used.
				StudyIPS studyIPS = itsSeries3DWindow.getStudyManager().getStudyIPS(
						anImage.getOwner().getOwner().getStudyInstanceUID());
				presentationState = studyIPS.getSeriesIps(seriesInstanceUID)
						.getImageFrameIps(anImage.getServerIndependentSOPInstanceUID(),
								imageFrameNumber).getPresentationState();

				ViewerFileRenderer aFileRenderer = new ViewerFileRenderer(anImage, anImage
						.getImageFrame(imageFrameNumber), presentationState, false);
				// The key is the image number parsed as an int, so a non-numeric number throws
				// NumberFormatException. Two images with the same number leave only the later
				// renderer in the map, while the earlier one remains in the static set.
				viewerFileRendererMap.put(Integer.parseInt(anImage.getImageNumber()), aFileRenderer);

				itsViewerFileRendererSet.add(aFileRenderer);

				counter++;
			}

			// get the image position array
			double[] imagePositionPt1 = ParseUtilities.parse1DArray(imagearray.get(0)
					.getImagePositionPt(0));
			// At least two images are needed, since both the first and the second are read; with
			// fewer, get(1) throws.
			double[] imagePositionPt2 = ParseUtilities.parse1DArray(imagearray.get(1)
					.getImagePositionPt(0));

			// determine the scanning direction from image1 and image2
			Boolean isAscending = (imagePositionPt2[2] - imagePositionPt1[2] > 0);

			// Only the z coordinate is compared: a z of 10.0 followed by 12.5 gives true, while an
			// equal or falling z gives false.
			isViewerFileRenderingMapAscendingList.add(isAscending);

			itsNewViewerFileRendererMapList.add(viewerFileRendererMap);
		}
	}

	/**
	 * Frees each renderer, drops it from the shared static set, then empties each map and finally
	 * the list itself, so the caller's list ends up empty rather than null. A null list is
	 * ignored.
	 */
	protected void cleanUpViewerFileRendererMap(
			List<Map<Integer, ViewerFileRenderer>> viewerFileRendererMapList) {
		if (viewerFileRendererMapList != null) {
			for (Map<Integer, ViewerFileRenderer> viewerFileRenderMap : viewerFileRendererMapList) {
				for (ViewerFileRenderer viewerFileRenderer : viewerFileRenderMap.values()) {
					if (viewerFileRenderer != null) {
						viewerFileRenderer.freeInstance();
						itsViewerFileRendererSet.remove(viewerFileRenderer);
					}
				}
				viewerFileRenderMap.clear();
			}
			viewerFileRendererMapList.clear();
		}
	}

	/**
	 * Collects each element's image in element order; createViewerFileRendererMap uses it for
	 * multiframe sets.
	 */
	public synchronized List<Image> getImageList(ImageSetElement[] imageElements) {
		List<Image> imageList = new ArrayList<Image>();
		for (ImageSetElement anElement : imageElements) {
			Image image = anElement.getImage();

			imageList.add(image);
		}
		return imageList;
	}
	
	public void addMeasurements(Measurements newMeasurements) {
		itsMeasurementsList.add(newMeasurements);
	}

	public List<Measurements> getMeasurements() {
		return itsMeasurementsList;
	}

	/**
	 * Builds one text block per measurement, each ending with a newline. If any step throws, the
	 * error is logged and an empty string is returned: aLabel is only assigned after the loop
	 * finishes, so partial text is discarded.
	 */
	public String getLabelString() {

		// Build series label
		String aLabel = "";

		StringBuilder value = new StringBuilder();

		try {

			for (Measurements measurement : getMeasurements()) {
				if (measurement.itsIsValid) {

					String prefix = "";

					// The array order is min, max, mean, SD. The non-PET branch prints indexes 1,
					// 0, 2, 3 so that Max comes first, and PETUtils.getSUVMeas receives the array
					// in this order.
					double[] aPixelStatistics = { measurement.itsMin, measurement.itsMax,
							measurement.itsMean, measurement.itsStdDev };

					// The series and image come from the set's first image for every measurement,
					// not from the measurement itself.
					Series series = itsImageSet.getFirstImage().getOwner();

					Image image = itsImageSet.getFirstImage();

					// Add pixel stats in this order: MaxPixel, Min, Avg, SD
					String aRescaleType;

					// PET images get their lines from PETUtils.getSUVMeas. The first four entries
					// are read, null entries are skipped, and a newline goes before each non-null
					// entry after index 0.
					if ((image != null) && (image.isPETImage())) {

						String[] meas = PETUtils.getSUVMeas(series, aPixelStatistics);

						for (int i = 0; i < 4; i++) {
							if (meas[i] != null) {
								if (i > 0) {
									value.append("\n");
								}
								value.append(prefix).append(meas[i]);
							}
						}

					} else {

						aRescaleType = "";

						if (image != null) {
							aRescaleType = image.getRescaleType();

							// A CT image with no rescale type is labeled in HU. Otherwise the
							// image's own rescale type is used, and nothing is appended when it is
							// empty.
							if (StringUtils.isNullOrEmpty(aRescaleType) && (image.isCTImage())) {
								aRescaleType = "HU";
							}
						}

						value.append(prefix).append("Max=").append(
								RegionAnalysisUtils.DECIMAL_FORMAT.format(aPixelStatistics[1]))
								.append("\n");
						value.append(prefix).append("Min=").append(
								RegionAnalysisUtils.DECIMAL_FORMAT.format(aPixelStatistics[0]))
								.append("\n");
						value.append(prefix).append("Ave=").append(
								RegionAnalysisUtils.DECIMAL_FORMAT.format(aPixelStatistics[2]))
								.append("\n");
						value.append(prefix).append("SD=").append(
								RegionAnalysisUtils.DECIMAL_FORMAT.format(aPixelStatistics[3]));

						// The unit goes only after the SD value, on the last line of the block.
						if (!StringUtils.isNullOrEmpty(aRescaleType)) {
							value.append(" ");
							value.append(aRescaleType);
						}
					}
				} else {
					// An invalid measurement shows NA in place of all four statistics.
					value.append("NA");
				}

				value.append("\n");
			}
			aLabel = value.toString();

		} catch (Exception x) {
			itsLogger.error("Error getting the label string", x);
		}

		return aLabel;
	}

	/**
	 * Projects a patient-space point onto the image plane. The offset from the image position is
	 * dotted with the first and second orientation rows, divided by the first and second pixel
	 * spacing values, and truncated to int. For position (0,0,0), rows (1,0,0) and (0,1,0),
	 * spacing 0.5 and 0.5, and point (10,5,3), the result is (20,10), and z drops out.
	 */
	protected Point getCenterPoint(Image image, Point3d circleCenter) {
		// get the center point of the intersectionImage
		Point imagePoint = new Point();

		double[] pixelSpacing = null;

		// parse the image position and orientation arrays
		double[] imagePositionPt = ParseUtilities.parse1DArray(image.getImagePositionPt(0));
		double[][] anImageOrientationPts = ParseUtilities.parse2DArray(image
				.getImageOrientPt(0));

		pixelSpacing = PresentationStateUtils.getPixelSpacing(image, 0);

		if (pixelSpacing != null) {
			imagePoint.x = (int) ((anImageOrientationPts[0][0]
					* (circleCenter.x - imagePositionPt[0]) + anImageOrientationPts[0][1]
					* (circleCenter.y - imagePositionPt[1]) + anImageOrientationPts[0][2]
					* (circleCenter.z - imagePositionPt[2])) / pixelSpacing[0]);
			imagePoint.y = (int) ((anImageOrientationPts[1][0]
					* (circleCenter.x - imagePositionPt[0]) + anImageOrientationPts[1][1]
					* (circleCenter.y - imagePositionPt[1]) + anImageOrientationPts[1][2]
					* (circleCenter.z - imagePositionPt[2])) / pixelSpacing[1]);
		} else {
			// Without pixel spacing, the point is left at (0,0) and returned as is.
			itsLogger.error("pixel spacing is null");
		}

		return imagePoint;
	}
}
