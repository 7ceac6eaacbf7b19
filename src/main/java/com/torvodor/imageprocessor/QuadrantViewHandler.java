/*
 * Splits an image's body-part region into viewport-sized tiles so the quadrant view can step
 * through them. findQuadrants rotates the region bounds to the window's orientation and stores
 * tile counts on the ImageWindow. findOptimalQuadrantCount runs it for the first image window of
 * each showing 2D series window, keeps the largest count, and copies that window's X and Y counts
 * as sync counts to each showing one. findQuadrantOffset then turns a 1-based step into the
 * visible rectangle and a pan offset, placing tiles by the laterality from getLaterality and
 * isOriginalAlignment. Body-part bounds must already be on the Image; without them counts stay
 * unchanged and offsets are null.
 */
package com.torvodor.imageprocessor;

import com.torvodor.decompression.Renderable;
import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.renderer.presentation.Orientation;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.ImageFrame;
import com.torvodor.viewer.command.image.OrientationMenu;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.container.DragAndDropWindow;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.ImageWindowManager;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.container.SeriesWindowManager;

import java.awt.Point;
import java.awt.Rectangle;

import org.apache.log4j.Logger;

/**
 * Computes quadrant counts and quadrant offsets for the quadrant view of images.
 *
 */
public class QuadrantViewHandler {

    private static final Logger m_logger = Logger.getLogger( QuadrantViewHandler.class );
    /**
     * Get the number of the quadrants in which this image has to be divided to display at the given zoom
     * @param imageWindow - ImageWindow whose quadrant count has to be determined
     */
    private static void findQuadrants( ImageWindow imageWindow ) {
        Image image = null;
        Rectangle bodyPartRegion = null;
        int quadrantCountX = 1;
        int quadrantCountY = 1;

        if (imageWindow != null) {
            image = imageWindow.getImageModel ();
            if ((image != null) && (image.getBodyPartRegionBounds () != null)) {
                // Copied so that rotating it does not alter the bounds stored on the image.
                bodyPartRegion = new Rectangle (image.getBodyPartRegionBounds ());

                // Maps the region into the window's displayed orientation, so width and height are
                // compared with the window as shown.
                IntelligentZoomHandler.rotateImageRegionCoordinates (imageWindow, bodyPartRegion);

                if (bodyPartRegion.getWidth () > imageWindow.getWidth ()) {
                    // Rounds the ratio up by adding 0.99 before truncating: a 2500 wide region in
                    // a 1000 wide window gives 2.5 + 0.99 = 3.49, so 3 tiles across. A region no
                    // wider than the window keeps 1.
                    quadrantCountX = (int) ( ( bodyPartRegion.getWidth () / imageWindow.getWidth () ) + 0.99f );
                }

                if (bodyPartRegion.getHeight () > imageWindow.getHeight ()) {
                    quadrantCountY = (int) ( ( bodyPartRegion.getHeight () / imageWindow.getHeight () ) + 0.99f );
                }

                // Set only when bounds exist; without them the window keeps its earlier counts.
                imageWindow.setQuadrantCountX( quadrantCountX );
                imageWindow.setQuadrantCountY( quadrantCountY );
            }
        }
    }
    /**
     * Finds the maximum quadrant count for all visible tabs in the image window manager.
     * @param imageWindow The image window whose image window manager would be used and
     * will possibly be set of max quadrant count
     * @return an maximum quadrant count for visible images
     */
    public static int findOptimalQuadrantCount( ImageWindow imageWindow ) {
        int aQuadrantCountMax = 0;
        int aQuadrantCountNew = 0;
        int anIndex = 0;
        DragAndDropWindow[] seriesWindows = null;
        Series2DWindow series2DWindow = null;
        ImageWindow firstImageWindow = null;
        ImageWindowManager imageWindowManager = null;
        AbstractSeriesWindow abstractSeriesWindow = null;
        SeriesWindowManager seriesWindowManager = null;
        ImageWindow aMaxQuadrantImageWindow = null;

        // Walks window, image window manager, series window and series window manager to reach
        // every series window of the tab; a missing link leaves the array null and 0 is returned.
        if (imageWindow != null) {
            imageWindowManager = imageWindow.getOwner ();
            if (imageWindowManager != null) {
                abstractSeriesWindow = imageWindowManager.getOwner();
                if (abstractSeriesWindow != null) {
                    seriesWindowManager = abstractSeriesWindow.getOwner();
                    if (seriesWindowManager != null) {
                        seriesWindows = seriesWindowManager.getWindows();
                    }
                }
            }

            if (seriesWindows != null) {
                for (anIndex = 0; anIndex < seriesWindows.length; anIndex++) {
                    // Only showing 2D series windows count, and only their first image window,
                    // which must also pass isValidForIZandQV.
                    if (seriesWindows[anIndex] instanceof Series2DWindow) {
                        series2DWindow = (Series2DWindow) seriesWindows[anIndex];
                        if (series2DWindow != null && series2DWindow.isShowing()) {
                            firstImageWindow = series2DWindow.getFirstImageWindow();
                            if (firstImageWindow != null && firstImageWindow.isValidForIZandQV()) {
                                // Recomputed here so the comparison uses counts for the current
                                // window sizes.
                                findQuadrants (firstImageWindow);

                                aQuadrantCountNew = firstImageWindow.getQuadrantCount();
                                // Strictly greater, so on a tie the earlier window stays the
                                // reference; its X and Y counts, not the largest of each axis,
                                // become the sync counts.
                                if (aQuadrantCountNew > aQuadrantCountMax ) {
                                    aQuadrantCountMax = aQuadrantCountNew;
                                    aMaxQuadrantImageWindow = firstImageWindow;
                                }
                            }
                        }
                    }
                }

                if( aMaxQuadrantImageWindow != null ) {
                    // Second pass: every showing first image window gets the sync counts,
                    // including ones the first pass skipped for isValidForIZandQV.
                    for ( anIndex = 0; anIndex < seriesWindows.length; anIndex++ ) {
                        if ( seriesWindows[anIndex] instanceof Series2DWindow ) {
                            series2DWindow = (Series2DWindow) seriesWindows[anIndex];
                            if (series2DWindow != null && series2DWindow.isShowing()) {
                                firstImageWindow = series2DWindow.getFirstImageWindow();
                                if ( firstImageWindow != null ) {
                                    firstImageWindow.setSyncQuadrantCountX( aMaxQuadrantImageWindow.getQuadrantCountX() );
                                    firstImageWindow.setSyncQuadrantCountY( aMaxQuadrantImageWindow.getQuadrantCountY() );
                                }
                            }
                        }
                    }
                }
            }
        }

        return aQuadrantCountMax;
    }

    /**
     * On each invocation this method returns the required quadrant offset in a rectangle
     * @param theImageWindow - Image Window for which the quadrant offset needs to be found
     * @param theQuadrantStep - Quadrant to be shown in the image window.
     * @param thePanOffset - Point to indicate the pan offset.
     * @param theMaxQuandrantCount - For the most quadrants of the image tab.
     * @return a Rectangle object representing the quadrant viewable region.
     */
    public static Rectangle findQuadrantOffset ( ImageWindow theImageWindow, int theQuadrantStep, Point thePanOffset, int theMaxQuandrantCount ) {
        Renderable renderable = null;
        int aQuadrantCount = 1;
        int quadrantCountY = 1;
        String aHorizontalFlip = null;
        // Returns null when there is no window, renderable, image or body-part bounds, leaving the
        // caller with no quadrant to show.
        if(theImageWindow == null)
            return null;

        // A null pan offset is replaced by a local Point, so the computed pan does not reach the
        // caller.
        if(thePanOffset == null)
            thePanOffset = new Point ();

        ImageFrame imageFrameModel = theImageWindow.getImageFrameModel();
        if (imageFrameModel != null) {
            renderable = imageFrameModel.getRenderable();
        }

        if(renderable == null)
            return null;

        Image anImage = theImageWindow.getImageModel ();
        if( (anImage == null) || anImage.getBodyPartRegionBounds () == null) {
            return null;
        } else {
            Rectangle bodyPartRegion = new Rectangle (anImage.getBodyPartRegionBounds ());

            int imageWidth = renderable.getColumns();
            int imageHeight = renderable.getRows ();
            aQuadrantCount = theImageWindow.getQuadrantCount();

            // Number of quadrants along x direction will not be same for all the
            //images in case stitched images. Need to be careful here.
            if ( theMaxQuandrantCount == aQuadrantCount ) {
                // The window holding the maximum count uses its own Y count; every other window
                // uses the Y count synced from that window.
                quadrantCountY = theImageWindow.getQuadrantCountY ();
            } else {
                quadrantCountY = theImageWindow.getSyncQuadrantCountY ();
            }

            // Steps are 1-based and go down a column first: with 2 rows, step 3 gives column 1 row
            // 0 and step 4 gives column 1 row 1.
            int tilePositionX = ( theQuadrantStep - 1 ) / quadrantCountY;
            int tilePositionY = theQuadrantStep - 1 - ( quadrantCountY * tilePositionX );

            // Rotates the copy in place and returns the rotation in degrees; 90 and 270 are
            // checked below to swap image width and height.
            int currentRotation = IntelligentZoomHandler.rotateImageRegionCoordinates( theImageWindow, bodyPartRegion);

            int bodyPartRegionTop = (int) bodyPartRegion.getY();
            int bodyPartRegionLeft = (int) bodyPartRegion.getX();
            int bodyPartRegionBottom = bodyPartRegionTop + bodyPartRegion.height;
            int bodyPartRegionRight = bodyPartRegionLeft + bodyPartRegion.width;

            int viewportWidth = theImageWindow.getWidth();
            int viewportHeight = theImageWindow.getHeight();

            int aFrameNumber = theImageWindow.getImageFrameNumber();
            String aLaterality = anImage.getLaterality(aFrameNumber);

            PresentationState anImageFrameIPS = theImageWindow.getPresentationState ();

            // Get Horizontal flip tag
            try {
                // A failed read leaves the flip value null, which the checks below treat as not
                // flipped.
                aHorizontalFlip = anImage.getDICOMObject ().getString( "FieldOfViewHorizontalFlip" );
            }
            catch ( DICOMProxyException anException ) {
                m_logger.warn("Error while getting the DICOM tag for Flip.");
            }

            // The frame's laterality is replaced by one that reflects the wall-to-wall orientation
            // and flip.
            aLaterality = getLaterality(aLaterality, anImageFrameIPS, aHorizontalFlip);

            Rectangle aQuadrantBound = new Rectangle();

            //Laterality with respect to IPS
            if( "L".equals(aLaterality) || "B".equals(aLaterality)) {
                if(bodyPartRegion.width > viewportWidth) {
                    aQuadrantBound.x = bodyPartRegionLeft + (viewportWidth * tilePositionX);
                    if((aQuadrantBound.x + viewportWidth) > bodyPartRegionRight) {
                        aQuadrantBound.x = bodyPartRegionRight - viewportWidth;
                    }
                } else {
                    // A region narrower than the viewport aligns to its left edge, or to its right
                    // edge when the image is flipped horizontally and the orientation is original.
                    if( "YES".equalsIgnoreCase(aHorizontalFlip) && isOriginalAlignment ( anImageFrameIPS ) ) {
                        aQuadrantBound.x = bodyPartRegionRight - viewportWidth;
                    }
                    else {
                        aQuadrantBound.x = bodyPartRegionLeft;
                    }
                }
            } else {
                // Any other laterality, including null, mirrors this: tiles start at the right
                // edge, move left and are clamped to the left edge.
                if(bodyPartRegion.width > viewportWidth) {
                    aQuadrantBound.x = bodyPartRegionRight - (viewportWidth * (tilePositionX + 1));
                    if(aQuadrantBound.x < bodyPartRegionLeft) {
                        aQuadrantBound.x = bodyPartRegionLeft;
                    }
                } else {
                    if ( "YES".equalsIgnoreCase(aHorizontalFlip) && isOriginalAlignment ( anImageFrameIPS ) ) {
                        aQuadrantBound.x = bodyPartRegionLeft;
                    }
                    else {
                        aQuadrantBound.x = bodyPartRegionRight - viewportWidth;
                    }
                }
            }

            // The pan is the negated tile origin, so the tile's left edge lands at the viewport's
            // left.
            thePanOffset.x = -aQuadrantBound.x;

            if(bodyPartRegion.height > viewportHeight) {
                // Even columns run top to bottom and odd ones bottom to top, so each next step
                // moves to a neighbouring tile instead of jumping back to the top.
                if( (tilePositionX % 2) == 0) {
                    aQuadrantBound.y = bodyPartRegionTop + (viewportHeight * tilePositionY);
                    if((aQuadrantBound.y + viewportHeight) > bodyPartRegionBottom) {
                        aQuadrantBound.y = bodyPartRegionBottom - viewportHeight;
                    }
                }
                else {
                    aQuadrantBound.y = bodyPartRegionBottom - ( (tilePositionY + 1 ) * viewportHeight );
                    if(aQuadrantBound.y < bodyPartRegionTop) {
                        aQuadrantBound.y = bodyPartRegionTop;
                    }
                }

                // Pan y counts from the bottom of the displayed image, whose height is the image
                // width when rotated by 90 or 270. Example: height 3000, y 500, viewport 1000
                // gives -(3000 - 500 - 1000) = -1500.
                if((currentRotation == 90) || (currentRotation == 270)) {
                    thePanOffset.y = -(imageWidth - aQuadrantBound.y - viewportHeight);
                } else {
                    thePanOffset.y = -(imageHeight - aQuadrantBound.y - viewportHeight);
                }
            } else {
                int displayedHeight = ((currentRotation == 90) || (currentRotation == 270)) ? imageWidth : imageHeight;
                // A tall image starts the tile at the region top; a short one is centred, so
                // displayed height 800 in a 1000 viewport gives pan y -((800 - 1000) / 2) = 100.
                if(displayedHeight > viewportHeight) {
                    aQuadrantBound.y = bodyPartRegionTop;
                    thePanOffset.y = bodyPartRegionTop+(bodyPartRegion.height - viewportHeight)/2;
                } else {
                    aQuadrantBound.y = 0;
                    thePanOffset.y = -(( displayedHeight - viewportHeight ) / 2);
                }
            }

            // The rectangle always has the viewport's size; only its origin depends on the step.
            aQuadrantBound.height = viewportHeight;
            aQuadrantBound.width = viewportWidth;
            return aQuadrantBound;
        }
    }

    /**
     * Return effective laterality for the present image.
     * @return effective laterality
     */
    private static String getLaterality(String aLaterality, PresentationState anImageFrameIPS, String aHorizontalFlip) {
        // Keeps the frame's value so the swap below reads it after aLaterality may be reassigned.
        String aLatralityTemp = aLaterality;

        Orientation anOrientation = anImageFrameIPS.getOrientation ();

        // No orientation means no wall-to-wall change, so the frame's laterality stands.
        if (anOrientation == null) {
            return aLaterality;
        }

        OrientationMenu.WallToWallFlip aWallAlignmentDirection = anOrientation.getWallToWallFlipDirection ();

        // An explicit left or right wall alignment overrides the frame's value.
        if (aWallAlignmentDirection == OrientationMenu.WallToWallFlip.LEFT) {
            aLaterality = "L";
        } else if (aWallAlignmentDirection == OrientationMenu.WallToWallFlip.RIGHT) {
            aLaterality = "R";
        } else if ((aWallAlignmentDirection == OrientationMenu.WallToWallFlip.ORIGINAL)
                && (( "YES".equalsIgnoreCase(aHorizontalFlip) ) || anOrientation.isWallToWallFlipped ())) {

            // With the original alignment but a flip from the DICOM tag or the orientation, sides
            // swap: L or B becomes R and R becomes L; any other value is kept.
            if ( ("L".equals(aLatralityTemp)) || ("B".equals(aLatralityTemp)) ) {
                aLaterality = "R";
            } else if ("R".equals(aLatralityTemp)) {
                aLaterality = "L";
            }
        }

        return aLaterality;
    }

    /**
     * @param presentationState presentation state whose orientation is checked
     * @return true if the wall to wall alignment is the original one
     */
    private static boolean isOriginalAlignment (PresentationState presentationState) {
        Orientation anOrientation = presentationState.getOrientation ();

        // No orientation counts as not original, so findQuadrantOffset uses its unflipped edge
        // alignment.
        if (anOrientation == null) {
            return false;
        }

        OrientationMenu.WallToWallFlip aWallAlignmentDirection = anOrientation.getWallToWallFlipDirection ();

        return aWallAlignmentDirection == OrientationMenu.WallToWallFlip.ORIGINAL;
    }
}
