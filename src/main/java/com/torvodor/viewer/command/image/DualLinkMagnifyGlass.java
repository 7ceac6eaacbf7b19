/*
 * Pairs a magnifying glass on an active image window with one on its linked window, so that one
 * mouse point drives both. createLinkedMagnifyGlasses builds a glass for each non-null window,
 * sized from the smaller visible image area of the two windows and zoomed by the shared
 * MagnificationMode singleton. updateMagnifyingGlassTool moves the left glass and then the right
 * one. For supported mammography modalities, the right glass's point is first re-oriented using
 * the combined rotation and flip of both windows. destroyLinkedMagnifyGlasses detaches the glasses
 * and nulls both window fields, so a later create or update on the same instance does nothing.
 */
package com.torvodor.viewer.command.image;

import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.renderer.presentation.MagnifyGlass;
import com.torvodor.renderer.presentation.PresentationStateUtils;
import com.torvodor.study.model.Image;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.util.MammoUtils;

import java.awt.Point;
import java.awt.Rectangle;

import org.apache.log4j.Logger;

/**
 * This class add the capability to show the Dual Link Magnifying glasses
 * for linked Series.
 */
public class DualLinkMagnifyGlass
{
    //~ Instance fields ********************************************************

    /** itsLogger */
    private static final Logger itsLogger = Logger.getLogger(DualLinkMagnifyGlass.class);

    /**  Image windows. */
    private ImageWindow itsActiveImageWindow;
    /**
     * May be null; creation and updates then skip the right glass entirely.
     */
    private ImageWindow itsLinkedImageWindow;

    /**  Magnify glasses. */
    private MagnifyGlass itsLeftMagnifyGlass;
    /**
     * The left glass belongs to the active window and the right glass to the linked window.
     */
    private MagnifyGlass itsRightMagnifyGlass;

    //~ Constructors ***********************************************************

    /**
     * Constructor
     *
     * @param theActiveImageWindow theActiveImageWindow
     * @param theLinkedImageWindow theLinkedImageWindow
     */
    public DualLinkMagnifyGlass(ImageWindow theActiveImageWindow,
        ImageWindow theLinkedImageWindow)
    {
        // Only stores the windows; no glass exists until createLinkedMagnifyGlasses is called.
        itsActiveImageWindow  = theActiveImageWindow;
        itsLinkedImageWindow  = theLinkedImageWindow;
    }

    //~ Methods ****************************************************************

    public void createLinkedMagnifyGlasses() {
        // Each glass is installed on its own window; a null window leaves its glass field null,
        // which makes updateMagnifyingGlassTool skip that side.
        if (itsActiveImageWindow != null) {
            itsLeftMagnifyGlass = getMagnifyGlass(itsActiveImageWindow);
            itsActiveImageWindow.setMagnifyGlass(itsLeftMagnifyGlass);
        }

        if (itsLinkedImageWindow != null) {
            itsRightMagnifyGlass = getMagnifyGlass(itsLinkedImageWindow);
            itsLinkedImageWindow.setMagnifyGlass(itsRightMagnifyGlass);
        }

    }

    /**
     * If getPreferredMagnifyGlassSize throws (no active window, or an empty visible area), the
     * error is logged and the glass falls back to a size of 100.
     */
    private MagnifyGlass getMagnifyGlass(ImageWindow theImageWindow) {
        int aPreferredSize = 100;
        try {
            aPreferredSize = getPreferredMagnifyGlassSize() ;
        } catch (Exception anException) {
            itsLogger.error("Error while getting the Preferred size for the Magnify glass." + anException.getMessage());
        }

        // Both glasses read the same singleton zoom at creation time, so they start with equal
        // magnification.
        double aZoomFactor = MagnificationMode.getInstance().getZoomFactor();
        return new MagnifyGlass(aZoomFactor, aPreferredSize);
    }

    /**
     * After this both window fields are null, so a later updateMagnifyingGlassTool only logs at
     * debug level and moves nothing.
     */
    public void destroyLinkedMagnifyGlasses() {
        itsRightMagnifyGlass = null;
        if (itsLinkedImageWindow != null) {
            itsLinkedImageWindow.setMagnifyGlass(null);
            itsLinkedImageWindow = null;
        } else {
            itsLogger.warn("itsLinkedImageWindow not available.");
        }

        if (itsActiveImageWindow != null) {
            itsActiveImageWindow.setMagnifyGlass(null);

            itsLeftMagnifyGlass  = null;
            itsActiveImageWindow = null;
        }else {
            itsLogger.warn("itsActiveImageWindow not available.");
        }
    }

    public void updateMagnifyingGlassTool(Point theMousePoint)
    {
        // The right glass is moved only inside this branch, so it never moves unless the left
        // glass and active window are present.
        if (itsLeftMagnifyGlass != null && itsActiveImageWindow != null) {
            moveLeftGlassToCurrentMousePoint(theMousePoint);
            if (itsRightMagnifyGlass != null && itsLinkedImageWindow != null) {
                moveRightMagnifyingGlassToCurrentMousePoint(theMousePoint);
            }else {
                itsLogger.debug("itsRightMagnifyGlass or itsLinkedImageWindow not available.");
            }
        }else {
            itsLogger.debug("itsLeftMagnifyGlass or itsActiveImageWindow not available.");
        }
    }

    private void moveLeftGlassToCurrentMousePoint(Point theMousePoint) {
        // Shifts the mouse point to the glass's top-left corner before it is converted to image
        // coordinates.
        Point aPointInSc = getActualMagnifyGlassPoint(theMousePoint, itsLeftMagnifyGlass);
        setGlassToImageWindow(aPointInSc, itsActiveImageWindow, itsLeftMagnifyGlass);
    }

    private void setGlassToImageWindow(Point theMousePoint,
                                       ImageWindow theImageWindow,
                                       MagnifyGlass theMagnifyGlass
                                       ) {
        // The screen point is converted through this window's own presentation state, so each
        // glass is located in its own image's coordinates.
        Point aPointInIC = PresentationStateUtils.getPointInImageCoordinates(theImageWindow, theMousePoint);
        theMagnifyGlass.setLocation(aPointInIC);
        // Invert mode is re-applied on every move, so a right-click toggle of the magnification
        // mode takes effect on the next update. Mode 1 turns inversion on and any other value
        // turns it off.
        if (MagnificationMode.getInstance().getMagnificationMode() == 1) {
            theMagnifyGlass.setInvertMode(true);
        } else {
            theMagnifyGlass.setInvertMode(false);
        }
    }

    private void moveRightMagnifyingGlassToCurrentMousePoint(Point theMousePoint) {
        Point aActualMagGlassPointInSc = getActualMagnifyGlassPoint(theMousePoint, itsRightMagnifyGlass);
        // By default the linked glass uses the same top-left point as the active glass; it is
        // re-oriented only when the check below says so.
        Point aMousePointInLinkedViewport = aActualMagGlassPointInSc;

        boolean isReOrientPointsNecessary = isReOrientPointsNecessary();

        if (isReOrientPointsNecessary) {
            aMousePointInLinkedViewport = getReOrientPointsBasedOnLaterality(aActualMagGlassPointInSc);
        }

        setGlassToImageWindow(aMousePointInLinkedViewport, itsLinkedImageWindow, itsRightMagnifyGlass);
    }

    /**
     * Returns false when the linked window has no series or its modality is not an MG-workflow
     * modality. For a supported modality it returns true, unless the horizontal flip value is YES
     * (case-insensitive). In that case it returns true only when both frames have the same
     * non-null laterality. A failed tag read leaves the flip value not equal to YES, so the result
     * is true.
     */
    private boolean isReOrientPointsNecessary() {
        boolean isReOrientPointsNecessary = false;
        // itsLinkedImageWindow is dereferenced without a null check; this method is reached only
        // through updateMagnifyingGlassTool's check that the window is non-null.
        if (itsLinkedImageWindow.getSeries() != null) {
            String  aModality             = itsLinkedImageWindow.getSeries().getModality();
            boolean isMgWorkflowSupported = MammoUtils.isMGWorkflowSupported(aModality);
            if (isMgWorkflowSupported) {
                Image   anImage            = itsLinkedImageWindow.getImageModel();
                int     aFrameNumber       = itsLinkedImageWindow.getImageFrameNumber();

                Image   anActiveImage      = itsActiveImageWindow.getImageModel();
                int     anActiveFrameNumber= itsActiveImageWindow.getImageFrameNumber();

                String aHorizontalFlip = "";

                try {
                    // DICOM tag (0018,7034), Field of View Horizontal Flip
                    aHorizontalFlip = anImage.getDICOMObject().getString(1601588);
                }catch(DICOMProxyException anException)
                {
                    itsLogger.warn("Error while getting the DICOM tag for Flip.");
                }

                if ("YES".equalsIgnoreCase(aHorizontalFlip))
                {
                    // Example: linked L and active L gives true; linked L and active R gives
                    // false; a null linked laterality gives false.
                    String aLaterality  = anImage.getLaterality(aFrameNumber);
                    return (aLaterality != null) && aLaterality.equalsIgnoreCase(anActiveImage.getLaterality(anActiveFrameNumber));
                }
                return true;
            }
        }
        return isReOrientPointsNecessary;
    }

    private Point getReOrientPointsBasedOnLaterality(Point theMagGlassPointInSc) {
        // The two rotations are added as shorts and passed on unnormalised; for example, 90 and
        // 180 give 270, and 270 and 180 give 450.
        short aRotation       = itsLinkedImageWindow.getPresentationState().getRotation();
        short anActiveWindowRotation = itsActiveImageWindow.getPresentationState().getRotation();

        aRotation += anActiveWindowRotation;

        boolean isFlipImage = PresentationStateUtils.isFlipGlassPosition(itsActiveImageWindow, itsLinkedImageWindow);

        // A null image model keeps isBTO false, so the point goes through the regular inverse
        // re-orientation.
        boolean isBTO = false;
        Image image =  itsLinkedImageWindow.getImageModel();
        if (image != null) {
            isBTO =  image.isBreastTomoImage();
        }

        if(isBTO){
            // Both branches receive the top-left point and the right glass size, so the glass box
            // can be re-oriented as a whole.
            return PresentationStateUtils.inverseReOrientPointInBTO(theMagGlassPointInSc, 
                                                                    itsLinkedImageWindow, 
                                                                    itsRightMagnifyGlass.getSize(), 
                                                                    aRotation, //combined rotation of both windows
                                                                    isFlipImage);
        }
        return PresentationStateUtils.inverseReOrientPoint(theMagGlassPointInSc, 
                                                           itsLinkedImageWindow, 
                                                           itsRightMagnifyGlass.getSize(), 
                                                           aRotation, //combined rotation of both windows
                                                           isFlipImage);
    }

    /**
     * Within the rectangle surronding this glasses, the mouse point will be the center of the rectangle
     * This function will convert the mouse point based on the glasses current size.
     *
     * @param theMousePoint theMousePoint
     * @param theMagnifyGlass theMagnifyGlass
     * @return Point
     */
    private Point getActualMagnifyGlassPoint(Point theMousePoint, MagnifyGlass theMagnifyGlass)
    {
        // Example: mouse (300, 200) with a glass size of 80 gives (260, 160). A null glass returns
        // an unchanged copy of the point.
        if (theMagnifyGlass != null) {
            return  new Point(theMousePoint.x - theMagnifyGlass.getSize() / 2,
                              theMousePoint.y - theMagnifyGlass.getSize() / 2);
        }
        return new Point(theMousePoint.x, theMousePoint.y);
    }

    private int getPreferredMagnifyGlassSize() throws Exception
    {
        // The explicit exception is caught in getMagnifyGlass, which then uses the default size of
        // 100.
        if (itsActiveImageWindow == null) {
            throw new NullPointerException("itsActiveImageWindow == null");
        }
        // The visible area is the window's rectangle at the origin clipped to the rendered image
        // bounds; its shorter side limits the glass.
        Rectangle aVisibleImageBounds = new Rectangle(itsActiveImageWindow.getSize()).intersection(itsActiveImageWindow.getRenderedImageBounds());
        int aPreferredSize = Math.min(aVisibleImageBounds.width, aVisibleImageBounds.height);

        if (itsLinkedImageWindow != null) {
            Rectangle aLinkedVisibleImageBounds = new Rectangle(itsLinkedImageWindow.getSize()).intersection(itsLinkedImageWindow.getRenderedImageBounds());
            // The glass must fit both windows, so the smaller of the two shorter sides wins.
            int aSize = Math.min(aLinkedVisibleImageBounds.width, aLinkedVisibleImageBounds.height);
            aPreferredSize = Math.min(aSize, aPreferredSize);
        } else {
            itsLogger.info("No active Linked Image window.");
        }
        // An empty intersection gives a zero or negative width or height, which ends up here and
        // triggers the fallback size.
        if (aPreferredSize <= 0) {
            throw new Exception("PreferredSize must be greater than zero");
        }
        // Trims 5% with integer division: 400 becomes 400 - 20 = 380, while 19 stays 19 because 19
        // / 20 is 0.
        aPreferredSize = aPreferredSize - aPreferredSize / 20;
        return aPreferredSize;
    }
}
