/*
 * Computes statistics for an elliptical region: the minimum, maximum, mean and standard deviation
 * of the pixel values inside the ellipse inscribed in a bounding box. It also computes the
 * ellipse's area in mm² and a sphere volume from the stored radius. Results are kept in fields
 * that hold their initial values until calculateAreaMeasurements completes without an exception.
 * Annotations are only ever appended to the list.
 */
package com.torvodor.renderer.presentation;

import com.torvodor.renderer.AMBufferRenderer;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.util.ZoomPanUtilities;

import java.awt.Point;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Stores statistics of an analyzed region and handles calculation of stats.
 */
public class RegionAnalysisModel {
    private final static Logger itsLogger = Logger.getLogger(RegionAnalysisModel.class);

    /**
     * These initial values remain until a calculation succeeds.
     */
    private double itsMin = Double.MAX_VALUE;
    private double itsMax = Double.MIN_VALUE;
    private double itsMean = 0.0;
    private double itsStdDev = 0.0;
    private double itsVolume = 0.0;
    private double itsArea = 0.0;
    private double itsRadius;
    private ArrayList<RegionAnalysisAnnotation> itsAnnotationList = new ArrayList<RegionAnalysisAnnotation>();

    public RegionAnalysisModel(double radius){
       itsRadius = radius;
    }

    public void calculateAreaMeasurements(ImageWindow imageWindow, Point boundingBoxUpperLeftPoint,
    		Point boundingBoxLowerRightPoint) {

        int aCount = 0;
        int aMin = Integer.MAX_VALUE;
        int aMax = Integer.MIN_VALUE;
        long aSum = 0;
        double aSumSquares = 0.0;
        double aMean = 0.0;
        double aStd = 0.0;

        AMBufferRenderer aBufferRenderer = imageWindow.getRenderer();

        Point aFirstPointIC = boundingBoxUpperLeftPoint;
        Point aSecondPointIC = boundingBoxLowerRightPoint;

        // Absolute differences and the minimum corner make the result independent of which two
        // opposite corners are passed.
        int aWidth = Math.abs(aSecondPointIC.x - aFirstPointIC.x);
        int aHeight = Math.abs(aSecondPointIC.y - aFirstPointIC.y);

        //calculate top left of bounding box
        int aX = Math.min(aFirstPointIC.x, aSecondPointIC.x);
        int aY = Math.min(aFirstPointIC.y, aSecondPointIC.y);

        try {

        	// the renderer takes the ellipse's centre in pixels and its radii in mm
        	double aPixelSpacing = ZoomPanUtilities.getPixelSpacingAndZoomFromWindow(imageWindow)[0];
        	// The centre is the top-left plus half the size, and each radius is half the size
        	// times the spacing, rounded. Width 20, height 10 and spacing 0.5 give centre (aX+10,
        	// aY+5) and radii 5 and 3, since 2.5 rounds up.
        	int [] pixelValues = aBufferRenderer.getPixelValuesInEllipse(aX + aWidth / 2, aY + aHeight / 2,
        			(int) Math.round(aWidth / 2.0 * aPixelSpacing), (int) Math.round(aHeight / 2.0 * aPixelSpacing));
            for (int aPixelValue : pixelValues) {
                if (aPixelValue < aMin) {
                    aMin = aPixelValue;
                }

                if (aPixelValue > aMax) {
                    aMax = aPixelValue;
                }

                aSum = aSum + aPixelValue;
                aSumSquares = aSumSquares + ((double) aPixelValue * aPixelValue);
                aCount++;
            }


            // With no pixels, mean and deviation stay 0 and min and max are stored as
            // Integer.MAX_VALUE and Integer.MIN_VALUE.
            if (aCount > 0) {
                aMean = (double) aSum / aCount;
                // Variance is the mean of squares minus the squared mean, clamped at zero because
                // floating-point rounding can push it slightly negative. Values 2 and 4 give 10 −
                // 9 = 1, so the deviation is 1.
                aStd = Math.max(0.0, (aSumSquares / aCount) - (aMean * aMean));
                aStd = Math.sqrt(aStd);
            }




            // The volume depends only on itsRadius; the area is that of the ellipse drawn, in mm².
            double vol = 4.0 / 3.0 * Math.PI * itsRadius * itsRadius * itsRadius;
            // This is π times both semi-axes times the squared spacing: width 20, height 10 and
            // spacing 0.5 give about 39.27 mm².
            double area = Math.PI * aWidth * aHeight / 4 * aPixelSpacing * aPixelSpacing;
            
            setArea(area);
            setVolume(vol);

            setMin(aMin);
            setMax(aMax);
            setMean(aMean);
            setStdDev(aStd);

        }
        catch (Exception x) {
            // Any failure is logged; since all setters run after the pixel loop, a failure leaves
            // every stored statistic unchanged.
            itsLogger.error("Problem calculating 2D Area Measurement", x);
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

    public double getVolume() {
        return itsVolume;
    }

    public void setVolume(double volume) {
        this.itsVolume = volume;
    }

    public double getArea() {
        return itsArea;
    }

    public void setArea(double area) {
        this.itsArea = area;
	}

    public double getRadius() {
        return itsRadius;
    }

    public void setRadius(double radius) {
        this.itsRadius = radius;
    }

    public void addRegionAnalysisAnnotation(RegionAnalysisAnnotation theAnnotation) {
        itsAnnotationList.add(theAnnotation);

    }


}
