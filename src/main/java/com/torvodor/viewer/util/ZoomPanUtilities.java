package com.torvodor.viewer.util;

import com.torvodor.imageprocessor.IntelligentZoomHandler;
import com.torvodor.imageprocessor.QuadrantViewHandler;
import com.torvodor.presentation.ImageFrameIPS;
import com.torvodor.presentation.SeriesIPS;
import com.torvodor.presentation.StudyIPS;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.renderer.presentation.PresentationStateUtils;
import com.torvodor.study.model.Image;
import com.torvodor.viewer.command.image.ERMFBasedLengthMeasurement;
import com.torvodor.viewer.container.DragAndDropWindow;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.render3d.RenderContext;
import com.torvodor.viewer.render3d.RenderControl;
import com.fovia.hdrcsrv.RENDER_PARAMS;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import org.apache.log4j.Logger;

/**
 * This is the utility class which will find PAN and ZOOM values for the image.
 */
public class ZoomPanUtilities {

    private static Logger itsLogger = Logger.getLogger(ZoomPanUtilities.class);

    /**
     * This method will zoom/magnify the image within the given size, starting
     * from the current Zoom Pan value.
     *
     * @param theCurrentZoomPan
     * @param theZoom
     * @param theImageSize
     * @param theImageWindow
     * @param theRelative
     * @return
     */
    public static com.torvodor.viewer.util.ZoomPanUtilities.ZoomPanData getZoomPanMagnify(
            com.torvodor.viewer.util.ZoomPanUtilities.ZoomPanData theCurrentZoomPan, double theZoom, Dimension theImageSize, Rectangle theImageWindow,
            boolean theRelative) {

        double aCurrentZoom = theCurrentZoomPan.getZoom();
        // A zero current zoom is treated as 1 so the later divisions by aCurrentZoom cannot divide
        // by zero.
        if (aCurrentZoom == 0.0) {
            aCurrentZoom = 1.00;
        }
        int aCurrentPanX = theCurrentZoomPan.getPanX();
        int aCurrentPanY = theCurrentZoomPan.getPanY();

        double aZoomValue = theZoom;
        if (theRelative == true) {
            aZoomValue = aCurrentZoom + theZoom;
        }
        // Clamp to minimum zoom
        if (aZoomValue < 0.1) {
            aZoomValue = 0.1f;
        }

        int anImageWidth = theImageSize.width;
        int anImageHeight = theImageSize.height;
        int aWindowWidth = theImageWindow.width;
        int aWindowHeight = theImageWindow.height;
        // Scaled image size
        double newWidth = anImageWidth * aZoomValue;
        double newHeight = anImageHeight * aZoomValue;
        // update pan Y for windows coordinate system
        double topPanY = aWindowHeight - (anImageHeight * aCurrentZoom + theCurrentZoomPan.getPanY());
        // deltaX and deltaY are half the growth of the scaled image, so shifting the pan by them
        // keeps the image centre in place. A 100x100 image going from zoom 1 to 2 grows by 100,
        // giving deltas of 50 and a pan of -50 from 0.
        double deltaX = (newWidth / 2.0d) - ((anImageWidth * aCurrentZoom) / 2.0d);
        double deltaY = (newHeight / 2.0d) - ((anImageHeight * aCurrentZoom) / 2.0d);
        double aPanX = aCurrentPanX - deltaX;
        double aPanY = topPanY - deltaY;
        // convert back into image coordinate system
        aPanY = -aPanY + aWindowHeight - newHeight;

        // Pan values are rounded before the visibility check, so it tests the whole-pixel position
        // that gets stored.
        aPanY = Math.round(aPanY);
        aPanX = Math.round(aPanX);

        // When the image-centred pan still leaves the image visible, it is replaced by a pan that
        // keeps the window centre fixed instead; otherwise the image-centred pan is returned. For
        // a 200-pixel window, pan 0 and zoom 1 to 2, oldCenterX is 100, newCenterX is 200 and panX
        // becomes -100.
        if (isValidZoomPan(theImageWindow, aPanX, aPanY, aZoomValue, theImageSize)) {
            double oldCenterX = aWindowWidth / 2.0d - aCurrentPanX;
            double oldCenterY = aWindowHeight / 2.0d - aCurrentPanY;
            double newCenterX = oldCenterX * aZoomValue / aCurrentZoom;
            double newCenterY = oldCenterY * aZoomValue / aCurrentZoom;
            aPanX = -(newCenterX - aWindowWidth / 2.0d);
            aPanY = -(newCenterY - aWindowHeight / 2.0d);
        }

        ZoomPanData aData = new ZoomPanData();
        aData.setPanX((int) (aPanX));
        aData.setPanY((int) (aPanY));
        aData.setZoom(aZoomValue);

        return aData;
    }

    /**
     * Calculates the zoom and pan values that will fill the largest dimension
     * of the image, and center in the other dimension.
     *
     * @param theImageSize
     * @param theImageWindow
     * @return
     */
    public static ZoomPanData getZoomPanCenterAndFill(Dimension theImageSize,
            Rectangle theImageWindow) {
        int anImageWidth = theImageSize.width;
        int anImageHeight = theImageSize.height;
        int aWindowWidth = theImageWindow.width;
        int aWindowHeight = theImageWindow.height;
        // Calculate Image view size for given window size on both horizontal and vertical direction
        float widthRatio = ((float) aWindowWidth) / ((float) anImageWidth);
        float heightRatio = ((float) aWindowHeight) / ((float) anImageHeight);
        float optimalRatio = Math.min(widthRatio, heightRatio);
        // Optimized view size to fit in window frame
        // Calculate pan such that to show auto centred image in zoomed mode
        int aPanX = -(int) ((optimalRatio * anImageWidth - aWindowWidth) / 2.0f + 0.5f);
        int aPanY = -(int) ((optimalRatio * anImageHeight - aWindowHeight) / 2.0f + 0.5f);

        ZoomPanData aData = new ZoomPanData();
        aData.setPanX(aPanX);
        aData.setPanY(aPanY);
        aData.setZoom(optimalRatio);

        return aData;
    }

    public static ZoomPanData getZoomPanIntelligent(ZoomPanData theCurrentZoomPan,
            ImageWindow theImageWindow) {
        //Getting current pan value so that it can be maintain during intelligent Zooming
        Point aPoint;
        if (theCurrentZoomPan != null) {
            aPoint = new Point(theCurrentZoomPan.getPanX(), theCurrentZoomPan.getPanY());
        } else {
            aPoint = new Point();
        }
        // A zero factor means no intelligent zoom was found, and callers get null instead of
        // ZoomPanData.
        double aZoom = IntelligentZoomHandler.getBodyPartFullViewZoomFactor(theImageWindow);
        if (itsLogger.isDebugEnabled()) {
            itsLogger.debug("Intelligent Zoom:" + aZoom);
        }
        if (aZoom == 0.0d) {
            return null;
        }
        // aPoint is read back after this call, so whatever the handler leaves in it becomes the
        // pan; with no current zoom-pan it starts at (0,0).
        Rectangle aIntelligentZoomRegion = IntelligentZoomHandler.findIntelligentZoomPanoffset((float) (aZoom),
                theImageWindow, aPoint);
        ZoomPanData aData = new ZoomPanData();
        aData.setPanX((int) aPoint.getX());
        aData.setPanY((int) aPoint.getY());
        aData.setZoom(aZoom);
        aData.setCurrentQudrantRegion(aIntelligentZoomRegion);

        return aData;
    }

    public static ZoomPanData getZoomPanForQuadrant(int theQuadrant, ImageWindow theImageWindow) {
        //Calculate Zoom pan for Quadrangle
        Point aPoint = new Point();
        // The pan is read from aPoint after findQuadrantOffset returns; the zoom is always 1.0
        // whatever the quadrant.
        Rectangle aCurrentQuadrantRegion = QuadrantViewHandler.findQuadrantOffset(theImageWindow, theQuadrant,
                aPoint, theImageWindow.getQuadrantCount());
        ZoomPanData aData = new ZoomPanData();
        aData.setPanX((int) aPoint.getX());
        aData.setPanY((int) aPoint.getY());
        aData.setZoom(1.0d);
        aData.setCurrentQudrantRegion(aCurrentQuadrantRegion);
        return aData;
    }

    /**
     * This method will verify zooming
     *
     * @param theImageContainerBounds
     * @param theNewPanX
     * @param theNewPanY
     * @param theNewZoom
     * @param theImageSize
     * @return
     */
    public static boolean isValidZoomPan(Rectangle theImageContainerBounds, double theNewPanX, double theNewPanY, double theNewZoom, Dimension theImageSize) {
        Rectangle aRectangle = new Rectangle(theImageContainerBounds);
        // Only the container size matters here; the copy is moved to the origin so the pan is
        // measured from the container's own corner, and the caller's rectangle is left unchanged.
        aRectangle.setLocation(0, 0);
        // convert to windows coordinate system, by flipping Y axis
        int topPanY = (int) (aRectangle.height - (theImageSize.height * theNewZoom + theNewPanY));
        Rectangle newImageBounds = new Rectangle((int) theNewPanX, topPanY, (int) (theImageSize.width * theNewZoom),
                (int) (theImageSize.height * theNewZoom));
        Rectangle aCrossRectangle = aRectangle.intersection(newImageBounds); // This returns crossed rectangle area in integer values
        // Rectangle.intersection returns an empty rectangle rather than null when there is no
        // overlap; its width or height is then zero or negative, so the size test below rejects
        // it.
        if (aCrossRectangle != null) {
            // if 20 pixels or less of the image remain visible in either direction, it is treated as invalid
            return ((aCrossRectangle.width > 20) && (aCrossRectangle.height > 20));
        } else {
            return false;
        }
    }

    /**
     * Returns image size with width and height swapped for 90 and 270 degree rotation
     *
     * @param theWidth
     * @param theHeight
     * @param theRotation
     * @return
     */
    public static Dimension getImageSize(int theWidth, int theHeight, int theRotation) {
        int aWidth = theWidth;
        int aHeight = theHeight;
        // If rotation in 90deg or 270deg, then interchage Width and Height
        if ((theRotation == 90) || (theRotation == 270)) {
            aWidth = theHeight;
            aHeight = theWidth;
        }
        return new Dimension(aWidth, aHeight);
    }

    /**
     * Mutable holder for one zoom factor, an integer pan and an optional region. Only the
     * intelligent and quadrant methods set the region; the other methods in this class leave it
     * null.
     */
    public static class ZoomPanData {

        private double zoom;
        private int panX;
        private int panY;
        private Rectangle itsCurrentQudrantRegion;

        public ZoomPanData() {
        }

        public ZoomPanData(double zoom, int panX, int panY, Rectangle theQudrantRegion) {
            super();
            this.zoom = zoom;
            this.panX = panX;
            this.panY = panY;
            this.itsCurrentQudrantRegion = theQudrantRegion;
        }

        public int getPanX() {
            return panX;
        }

        public void setPanX(int panX) {
            this.panX = panX;
        }

        public int getPanY() {
            return panY;
        }

        public void setPanY(int panY) {
            this.panY = panY;
        }

        public double getZoom() {
            return zoom;
        }

        public void setZoom(double zoom) {
            this.zoom = zoom;
        }

        /**
         * @return Rectangle
         */
        public Rectangle getCurrentQuadrantRegion() {
            return itsCurrentQudrantRegion;
        }

        /**
         * Sets itsCurrentQudrantRegion to the given region.
         *
         * @param theQudrantRegion Rectangle
         */
        public void setCurrentQudrantRegion(Rectangle theQudrantRegion) {
            this.itsCurrentQudrantRegion = theQudrantRegion;
        }
    }

    /**
     *
     * Returns the Synchronized Zoom-Pan with maximum windows region within applicable
     * Series in Context
     *
     * @param theCurrentZoomPan
     * @param theImageWindow
     * @return ZoomPanData
     */
    public static ZoomPanData getSynchronizedZoomPanIntelligent(ZoomPanData theCurrentZoomPan,
            ImageWindow theImageWindow) {
        //Getting current pan value so that it can be maintain during intelligent Zooming
        Point aPoint;
        if (theCurrentZoomPan != null) {
            aPoint = new Point(theCurrentZoomPan.getPanX(), theCurrentZoomPan.getPanY());
        } else {
            aPoint = new Point();
        }
        // The factor comes from the synchronized handler instead of the single-window one; a zero
        // factor again yields null.
        double aZoom = IntelligentZoomHandler.getSynchronizedIntelligentZoomFactor(theImageWindow);
        if (itsLogger.isDebugEnabled()) {
            itsLogger.debug("Intelligent Zoom:" + aZoom);
        }
        if (aZoom == 0.0d) {
            return null;
        }
        Rectangle aIntelligentZoomRegion = IntelligentZoomHandler.findIntelligentZoomPanoffset((float) (aZoom),
                theImageWindow, aPoint);
        ZoomPanData aData = new ZoomPanData();
        aData.setPanX((int) aPoint.getX());
        aData.setPanY((int) aPoint.getY());
        aData.setZoom(aZoom);
        aData.setCurrentQudrantRegion(aIntelligentZoomRegion);

        return aData;
    }

    /**
     * This method returns the ZoomPanDAta value corresponding to TLHC point of an
     * displayed Image
     *
     * @param theTLHC TLHC point of Image
     * @param thePS PresentationState of the container Image window
     * @param theViewportSize ViewportSize of the container window
     * @return ZoomPanData
     */
    public static ZoomPanData getPanXYFromTLHC(Point theTLHC,
            PresentationState thePS,
            Dimension theViewportSize) {
        // get rotation
        int angle = thePS.getRotation();
        // Get Horizontal Mode
        boolean isFliped = thePS.isFlipHorizontal();
        // get size of the original image
        Dimension imageDimension = thePS.getImageSize();
        // Swap height and widht as per rotation
        if (angle == 90 || angle == 270) {
            imageDimension = new Dimension(imageDimension.height, imageDimension.width);
        } else {
            imageDimension = new Dimension(imageDimension.width, imageDimension.height);
        }

        // In scale-to-fit mode the TLHC point is ignored and the whole image is centred and
        // filled.
        if (thePS.getPresentationMode() == PresentationState.PresentationMode.SCALE_TO_FIT) {
            return ZoomPanUtilities.getZoomPanCenterAndFill(imageDimension, new Rectangle(theViewportSize));
        }
        // get size of the displayed area (Size of ROI)
        int anImageWidth = Math.abs(thePS.getBottomRightHandCorner().x - thePS.getTopLeftHandCorner().x);
        int anImageHeight = Math.abs(thePS.getBottomRightHandCorner().y - thePS.getTopLeftHandCorner().y);
        // Swap height and width as per rotation
        if (angle == 90 || angle == 270) {
            int aOriginalImageWidth = anImageWidth;
            anImageWidth = anImageHeight;
            anImageHeight = aOriginalImageWidth;
        }
        int aWindowWidth = theViewportSize.width;
        int aWindowHeight = theViewportSize.height;
        // Calculate Image view size for given window size on both horizontal and vertical direction
        float aWidthRatio = ((float) aWindowWidth) / ((float) anImageWidth);
        float aHeightRatio = ((float) aWindowHeight) / ((float) anImageHeight);
        // Optimum view size to fit in window frame
        double newZoomFactor = Math.min(aWidthRatio, aHeightRatio);
        // Reorient the top left hand corner by rotation and horizontal flip
        Point aTLHCRotated = PresentationStateUtils.reOrientPoint(theTLHC, imageDimension, angle, isFliped);

        // Calculate panY from current zoom pan and TLHC point of displayed area
        double aZoomedY = -1 * aTLHCRotated.y * newZoomFactor;
        // add distance by which Panned image exists from the bottom of the window
        int aCalculatedPanY = (int) (theViewportSize.height - aZoomedY - (imageDimension.height * newZoomFactor));
        // Calculate panX from current zoom pan and TLHC point of displayed area
        int aZoomedX = -1 * (int) (aTLHCRotated.x * newZoomFactor);
        ZoomPanData aZoomPanData = new ZoomPanData();
        aZoomPanData.setPanX(aZoomedX);
        aZoomPanData.setPanY(aCalculatedPanY);
        aZoomPanData.setZoom(newZoomFactor);
        return aZoomPanData;
    }

    /**
     * Calculate Zoom Pan value on zoom factor from actual size and zoom pan value
     * for given window size
     *
     * @param theTLHC Top Left Hand Corner point
     * @param theBRHC Bottom Right Hand Corner point
     * @param thePS PresentationState Object
     * @param theViewportSize ImageWindow size
     */
    public static ZoomPanData getZoomPanCenterAndFill(Point theTLHC,
            Point theBRHC,
            PresentationState thePS,
            Dimension theViewportSize) {
        // get Zoom factor
        double zoomFactor = thePS.getZoomFactor();
        // get rotation
        int angle = thePS.getRotation();
        // get presentationmode
        PresentationState.PresentationMode presentationMode = thePS.getPresentationMode();
        // get size of the original image
        Rectangle anImageAreaRect = new Rectangle(thePS.getImageSize());
        Rectangle2D.Double aDisplayAreaRect = new Rectangle2D.Double();
        aDisplayAreaRect.setFrameFromDiagonal(theTLHC, theBRHC);
        Rectangle anImageDisaplyArea = new Rectangle();
        // The requested corners are clipped to the image bounds, so only the part of the display
        // area that overlaps the image counts.
        Rectangle2D.intersect(aDisplayAreaRect, anImageAreaRect, anImageDisaplyArea);
        // Swap height and widht as per rotation
        Dimension anImageSize = anImageDisaplyArea.getSize();
        // The rotation swap only affects the size used for the scale-to-fit zoom; the pan below
        // uses the unrotated clipped origin and the full image height.
        if (angle == 90 || angle == 270) {
            anImageSize = new Dimension(anImageSize.height, anImageSize.width);
        } else {
            anImageSize = new Dimension(anImageSize.width, anImageSize.height);
        }
        Rectangle aViewportSize = new Rectangle(theViewportSize);
        double aZoomValue = zoomFactor;
        if (presentationMode == PresentationState.PresentationMode.SCALE_TO_FIT) {
            ZoomPanData zoomPanCenterAndFill = ZoomPanUtilities.getZoomPanCenterAndFill(anImageSize, aViewportSize);
            aZoomValue = zoomPanCenterAndFill.getZoom();
        }
        ZoomPanData aZoomPanData = new ZoomPanData();
        aZoomPanData.setPanX(-(int) (anImageDisaplyArea.x * aZoomValue));
        // Pan Y is the viewport height minus the scaled image height below the clipped top edge. A
        // 512-pixel-high image at zoom 1 with y 0 in a 512-pixel viewport gives 0.
        aZoomPanData.setPanY(-(int) (anImageAreaRect.height * aZoomValue - anImageDisaplyArea.y * aZoomValue - aViewportSize.getHeight()));
        aZoomPanData.setZoom(aZoomValue);
        return aZoomPanData;
    }

    /**
     * Gets pixel spacing and zoom for the current image being viewed in window.
     *
     * @param window Current 2d or 3d Image or Series window.
     * @return Pixel spacing and zoom for current image in window, or null if not available
     */
    public static double[] getPixelSpacingAndZoomFromWindow(DragAndDropWindow window) {
        double[] pixelSpacingAndZoom = null;
        Image image = null;
        int imageFrame = 0;
        PresentationState presentationState = null;
        double zoom = 0.0;
        // A Series2DWindow is measured through its first image window.
        if ((window instanceof Series2DWindow) || (window instanceof ImageWindow)) {
            ImageWindow imageWindow = (window instanceof Series2DWindow) ? ((Series2DWindow) window).getFirstImageWindow() : (ImageWindow) window;
            if (imageWindow != null) {
                image = imageWindow.getImageModel();
                if (image != null) {
                    imageFrame = imageWindow.getImageFrameNumber();
                    presentationState = imageWindow.getPresentationState();
                    if (presentationState != null) {
                        zoom = presentationState.getZoomFactor();
                    }
                }
            }
        } else if (window instanceof AbstractSeries3DWindow) {
            AbstractSeries3DWindow series3dWindow = (AbstractSeries3DWindow) window;
            RenderControl renderControl = series3dWindow.getRenderControl();
            if (renderControl != null) {
                RenderContext renderContext = renderControl.getRenderContext();
                if (renderContext != null) {
                    ReadOnlyImageSet imageSet = renderContext.getImageSet();
                    if (imageSet != null) {
                        // Only the first image of the set is measured, always at frame 0.
                        if (imageSet.getImageList() != null && !imageSet.getImageList().isEmpty()) {
                            image = imageSet.getImageList().get(0);
                            StudyIPS studyIps = series3dWindow.getStudyManager().getStudyIPS(image.getOwner().getOwner().getStudyInstanceUID());
                            if (studyIps != null) {
                                SeriesIPS seriesIps = studyIps.getSeriesIps(image.getOwner().getSeriesInstanceUID());
                                if (seriesIps != null) {
                                    ImageFrameIPS imageFrameIps = seriesIps.getImageFrameIps(image.getServerIndependentSOPInstanceUID(), 0);
                                    if (imageFrameIps != null) {
                                        presentationState = imageFrameIps.getPresentationState();
                                        // The 3D zoom comes from the cached render parameters, not
                                        // the presentation state; if none are cached, zoom stays
                                        // 0.0 while the spacing is still returned.
                                        RENDER_PARAMS renderParams = renderControl.getHdrcRenderParamsCached();
                                        if (renderParams != null) {
                                            zoom = renderParams.getZoom();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        if (presentationState != null) {
            try {
                // Measuring the one-pixel segment from (0,0) to (1,0) gives the millimetre length
                // of a single pixel along x.
                ERMFBasedLengthMeasurement ermf = AnnotationUtils.getERMFBasedMeasurementLabel(image, imageFrame, presentationState, new Point(0, 0), new Point(1, 0));
                // Any unit other than mm leaves the result null, so callers get either a
                // millimetre spacing or nothing.
                if (ermf != null && ermf.getMeasurementunits().equals("mm")) {
                    pixelSpacingAndZoom = new double[]{ermf.getMeasurementValue(), zoom};
                }
            } catch (Exception e) {
                itsLogger.warn("getPixelSpacingAndZoomFromWindow(): Problem calculating pixel spacing.");
            }
        }
        return pixelSpacingAndZoom;
    }
}
