/*
 * Creates, removes, resizes and positions the "Binocular" and "Hotlight" mask overlays on an
 * active image window and, in dual-link mode, on the linked window of its Series2DWindow. The
 * constructor resolves both windows once. Each later call passes the work to the DualLinkBinocular
 * or HotLightManager singleton. updateMaskPosition then centres the glass on the mouse point,
 * converts that point to image coordinates and stores it on each window's MaskROI. For the linked
 * window, the point is first reoriented when the mammography workflow applies. For a Hotlight, the
 * active mask also gets its location in original image coordinates and its size scaled by the zoom
 * factor.
 */
package com.torvodor.renderer.presentation;

import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.study.model.Image;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.util.MammoUtils;

import java.awt.Dimension;
import java.awt.Point;

import org.apache.log4j.Logger;

public class MaskFactory {
    
    public enum MaskProperty { SIZE, INTENSITY };
    private static final Logger itsLogger = Logger
        .getLogger(MaskFactory.class);

    private ImageWindow itsActiveImageWindow;
    private ImageWindow itsLinkedImageWindow;
    private boolean isDualLinkMask;

    /**
     * The active window is kept only when it has a presentation state; otherwise it stays null and
     * updateMaskPosition skips the active mask with a debug message. The linked window is looked
     * up only in dual-link mode and only from a Series2DWindow. In every other case it stays null,
     * so all linked-window steps are skipped.
     */
    public MaskFactory(ImageWindow theActiveImageWindow, boolean theDualLinkMask) {

        this.isDualLinkMask = theDualLinkMask;

        if ((theActiveImageWindow != null)
            && (theActiveImageWindow.getPresentationState() != null)) {
            itsActiveImageWindow = theActiveImageWindow;
            if (isDualLinkMask) {
                if (itsActiveImageWindow.getSeriesWindow() instanceof Series2DWindow) {
                    Series2DWindow aSeries2dWindow = (Series2DWindow) itsActiveImageWindow
                        .getSeriesWindow();
                    ImageWindow aLinkedImageWindow = aSeries2dWindow
                        .getLinkedImageWindow();

                    if (aLinkedImageWindow != null) {
                        itsLinkedImageWindow = aLinkedImageWindow;
                    } else {
                        itsLogger.warn("Linked window un available");
                    }
                } else {
                    itsLogger
                        .warn("Image window not an instance of Series2DWindow");
                }
            }

        }

    }

    /**
     * Glass names are matched exactly and case-sensitively. An unknown name creates nothing but
     * still goes on to updateMaskPosition. A new Hotlight gets an intensity update with a delta of
     * 0 before it is positioned at the mouse point.
     */
    public void createMask(String theGlassName, Point theMousePoint) {

        if (theGlassName.equals("Binocular")) {
            DualLinkBinocular aDualLinkBinocular = DualLinkBinocular
                .getInstance();
            aDualLinkBinocular.createBinocular(itsActiveImageWindow,
                itsLinkedImageWindow);

        } else if (theGlassName.equals("Hotlight")) {

           HotLightManager aHotLightManagerInstance = HotLightManager
                .getInstance();
            aHotLightManagerInstance.createHotlight(itsActiveImageWindow); 
            aHotLightManagerInstance.updateIntensity(itsActiveImageWindow, 0);                     
            
        }
        updateMaskPosition(theMousePoint, theGlassName);
    }

    public void destroyMask(String theGlassName) {

        if (theGlassName.equals("Binocular")) {
            DualLinkBinocular aDualLinkBinocular = DualLinkBinocular
                .getInstance();
            aDualLinkBinocular.destroyBinocular(itsActiveImageWindow,
                itsLinkedImageWindow);
        } else if (theGlassName.equals("Hotlight")) {
            
            HotLightManager aHotLightManagerInstance = HotLightManager
                .getInstance();
            aHotLightManagerInstance.destroyHotlight(itsActiveImageWindow);
        }

    }

    /**
     * A change applies only when the property suits the glass: SIZE for "Binocular" and INTENSITY
     * for "Hotlight". Any other pairing, such as INTENSITY for "Binocular", does nothing. For enum
     * constants, compareTo returning 0 means the two are the same constant.
     */
    public void updateMaskProperty(int thedelta, String theGlassName,     MaskProperty theProperty) {
            
            if (theGlassName.equals("Binocular") &&
            	theProperty.compareTo(MaskProperty.SIZE) == 0){
                DualLinkBinocular aDualLinkBinocular = DualLinkBinocular.getInstance();
                aDualLinkBinocular.updateBinocularSize(itsActiveImageWindow,itsLinkedImageWindow,thedelta);
            }
            else if (theGlassName.equals("Hotlight") &&
                    theProperty.compareTo(MaskProperty.INTENSITY) == 0){
                    
                    HotLightManager aHotLightManagerInstance = HotLightManager
                        .getInstance();
                    aHotLightManagerInstance.updateIntensity(itsActiveImageWindow,thedelta);
            }      
               
    }

    public void updateMaskPosition(Point theMousePoint, String theGlassName) {

        Point anActiveMaskPointInIC = null;
        Point aLinkedMaskPointInIC = null;

        MaskROI anActiveMask = null;
        MaskROI aLinkedMask = null;

        if (itsActiveImageWindow != null) {

            anActiveMask = itsActiveImageWindow.getActiveMask(theGlassName);

            // Moves the mouse point up and left by half the mask size so the glass is centred on
            // the cursor. For example, mouse (300,200) with a 100x80 mask gives (250,160).
            Point anActiveMaskMousePoint = getActualGlassPoint(theMousePoint,
                anActiveMask);
            anActiveMaskPointInIC = PresentationStateUtils
                .getPointInImageCoordinates(itsActiveImageWindow,
                    anActiveMaskMousePoint);

            Dimension aMaskSize = anActiveMask.getMaskSize();
            
            // Unlike createMask, this check ignores case, so "hotlight" also gets the
            // original-image-coordinate properties.
            if (theGlassName.equalsIgnoreCase("Hotlight")){
                setMaskPropertyBasedonOriginalImageCoord(anActiveMaskPointInIC,anActiveMask,aMaskSize);
            }
            anActiveMask.setLocation(anActiveMaskPointInIC);
        } else {
            itsLogger
                .debug("The Mask is null, and unable to set location for the Active window");
        }

        if (isDualLinkMask && itsLinkedImageWindow != null) {

            aLinkedMask = itsLinkedImageWindow.getActiveMask(theGlassName);
            // The linked point is centred using the linked mask's own size, which can differ from
            // the active mask's size.
            Point anActualGlassPointInSc = getActualGlassPoint(theMousePoint,
                aLinkedMask);
            Point aLinkedMaskMousePoint = anActualGlassPointInSc;

            // When no reorientation is needed, the centred screen point is converted directly in
            // the linked window's coordinates.
            boolean isReOrientPointsNecessary = isReOrientPointsNecessary();

            if (isReOrientPointsNecessary) {
                aLinkedMaskMousePoint = getLinkedWindowMousePoint(
                    anActualGlassPointInSc, aLinkedMask);
            }

            aLinkedMaskPointInIC = PresentationStateUtils
                .getPointInImageCoordinates(itsLinkedImageWindow,
                    aLinkedMaskMousePoint);

            aLinkedMask.setLocation(aLinkedMaskPointInIC);           
        }

    }

    /**
     * checks if reorienting the points is required. Only series whose modality
     * supports the mammo workflow are reoriented; if the horizontal flip tag
     * of the linked frame is set to YES, the points are reoriented only when
     * both frames have the same laterality.
     * 
     * @return true if the linked mask point must be reoriented
     */
    private boolean isReOrientPointsNecessary() {

        // Returns false when the linked window has no series or its modality does not support the
        // mammo workflow, so the linked point is used without reorientation.
        if (itsLinkedImageWindow.getSeries() != null) {

            String aModality = itsLinkedImageWindow.getSeries().getModality();

            boolean isMgWorkflowSupported = MammoUtils
                .isMGWorkflowSupported(aModality);

            if (isMgWorkflowSupported) {

                Image anImage = itsLinkedImageWindow.getImageModel();
                int aFrameNumber = itsLinkedImageWindow.getImageFrameNumber();

                Image anActiveImage = itsActiveImageWindow.getImageModel();
                int anActiveFrameNumber = itsActiveImageWindow
                    .getImageFrameNumber();

                // Starts empty so that a failed DICOM read is treated as "not flipped", which
                // leads to reorientation.
                String aHorizontalFlip = "";

                try {
                    // (0018,7034) Field of View Horizontal Flip
                    aHorizontalFlip = anImage.getDICOMObject().getString(
                        1601588);
                } catch (DICOMProxyException anException) {
                    itsLogger
                        .warn("Error while getting the DICOM tag for Flip.");

                }

                // With the flip set, the laterality of the linked frame must equal that of the
                // active frame, compared ignoring case. A null linked laterality gives false.
                if ("YES".equalsIgnoreCase(aHorizontalFlip)) {

                    String laterality = anImage.getLaterality(aFrameNumber);
                    return (laterality != null && laterality
                        .equalsIgnoreCase(anActiveImage
                            .getLaterality(anActiveFrameNumber)));

                }

                return true;
            }

        }

        return false;
    }

    /**
     * Set The Location,Active mask coordinates, Size in Image coordinates for the hotlight    
     *
     * @param theActualActiveMaskPoint
     * @param theActiveMask
     * @param theMaskSize
     */
    private void setMaskPropertyBasedonOriginalImageCoord(Point theActualActiveMaskPoint,
                                                       MaskROI theActiveMask,
                                                       Dimension theMaskSize) {

        PresentationState anImageFrameIPS = itsActiveImageWindow
            .getPresentationState();

        double aZoomFactor = anImageFrameIPS.getZoomFactor();

        // Converts the on-screen mask size to image pixels by dividing by the zoom factor, with
        // truncation. For example, 200x200 at zoom 2.0 gives 100x100, and 150x150 at zoom 2.0
        // gives 75x75.
        Dimension aMaskSizeInImageCord = new Dimension((int)(theMaskSize
            .getWidth() / aZoomFactor), (int)(theMaskSize.getHeight() / aZoomFactor));
        Point aLocationInOriginalIC = getPointInOriginalImageCoord(theActualActiveMaskPoint,
           anImageFrameIPS, aMaskSizeInImageCord);
        
        theActiveMask.setLocationInOriginalIC(aLocationInOriginalIC);
        theActiveMask.setMaskSizeInImageCoordinates(aMaskSizeInImageCord);
        
    }
    
    private Point getPointInOriginalImageCoord(Point theImageCoordPoint,
                                                PresentationState theImageFrameIPS,
                                                Dimension theMaskSizeInImageCord) {
    
        Point aLocationInOriginalIC = theImageCoordPoint;
        
        // Because && binds tighter than ||, each branch tests two flip/rotation pairs. The pairs
        // (flip, 0) and (no flip, 270) shift left by the mask width. The pairs (flip, 180) and (no
        // flip, 90) shift up by the mask height. The pairs (flip, 270) and (no flip, 180) shift by
        // both. Any other combination, such as (no flip, 0) or (flip, 90), keeps the point
        // unchanged.
        if (theImageFrameIPS.isFlipHorizontal() &&
            theImageFrameIPS.getRotation() == 0 ||
            !theImageFrameIPS.isFlipHorizontal() &&
            theImageFrameIPS.getRotation() == 270) {

            aLocationInOriginalIC =  new
                Point(theImageCoordPoint.x - theMaskSizeInImageCord.width, theImageCoordPoint.y);

        } else if (theImageFrameIPS.isFlipHorizontal() &&
            theImageFrameIPS.getRotation() == 180 ||
            !theImageFrameIPS.isFlipHorizontal() &&
            theImageFrameIPS.getRotation() == 90) {
            
            aLocationInOriginalIC =  new
                 Point(theImageCoordPoint.x, theImageCoordPoint.y - theMaskSizeInImageCord.height);
            
        } else if(theImageFrameIPS.isFlipHorizontal() &&
            theImageFrameIPS.getRotation() == 270 ||
            !theImageFrameIPS.isFlipHorizontal() &&
            theImageFrameIPS.getRotation() == 180) {
            
            // For example, point (500,400) with a 100x100 image-space mask, no flip and rotation
            // 180 gives (400,300).
            aLocationInOriginalIC =  new
            Point(theImageCoordPoint.x - theMaskSizeInImageCord.width, theImageCoordPoint.y - theMaskSizeInImageCord.height);                
        }
        
        return aLocationInOriginalIC;
        
    }

    /**
     * if the linked Mask needs to be re-oriented, then get the linked mask
     * mouse point
     * 
     * @param theMousePoint
     * @param theLinkedMask
     * @return the reoriented mouse point
     */
    private Point getLinkedWindowMousePoint(Point theMousePoint,
                                            MaskROI theLinkedMask) {

        Point theReorientedMousePoint;

        short aRotation = itsLinkedImageWindow
            .getPresentationState().getRotation();
        short anActiveWindowRotation = itsActiveImageWindow
            .getPresentationState().getRotation();

        // The two rotations are summed with no normalisation and passed on as they are; for
        // example, 270 and 180 give 450.
        aRotation += anActiveWindowRotation;

        boolean isFlipImage = PresentationStateUtils.isFlipGlassPosition(
            itsActiveImageWindow, itsLinkedImageWindow);
        // Only the mask width is passed as the glass size, so the reorientation treats the glass
        // as square.
        int aGlassSize = theLinkedMask.getMaskSize().width;
        boolean isBTO = false;

        // Breast tomosynthesis images use the BTO variant of the inverse reorientation. A null
        // image model falls back to the standard variant.
        Image image = itsLinkedImageWindow.getImageModel();
        if (image != null) {
            isBTO = image.isBreastTomoImage();
        }
        if (isBTO) {
            theReorientedMousePoint = PresentationStateUtils
                .inverseReOrientPointInBTO(theMousePoint,
                    itsLinkedImageWindow, aGlassSize, aRotation,
                    isFlipImage);
        } else {
            theReorientedMousePoint = PresentationStateUtils
                .inverseReOrientPoint(theMousePoint,
                    itsLinkedImageWindow, aGlassSize, aRotation,
                    isFlipImage);
        }

        return theReorientedMousePoint;
    }

    private Point getActualGlassPoint(Point theMousePoint, MaskROI theMask) {
        Point aLocation = new Point(theMousePoint.x - theMask.getMaskSize().width
            / 2, theMousePoint.y - theMask.getMaskSize().height / 2);
        return aLocation;
    }

}
