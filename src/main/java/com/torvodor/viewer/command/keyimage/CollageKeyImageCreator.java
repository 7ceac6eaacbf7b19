/*
 * Builds one secondary capture key image that tiles the key images of the viewer's current page
 * into a single grid picture. It reads the window's key image manager and rows-by-columns layout,
 * renders the key images, and picks slots starting at the window's current frame. It draws those
 * tiles onto a black canvas and wraps the canvas as a DICOM object marked with a private text
 * element. The returned list holds at most one key image and is empty when the page has nothing to
 * draw.
 */
package com.torvodor.viewer.command.keyimage;

import com.torvodor.dicomproxy.PrivateVR;
import com.torvodor.dicomproxy.ReadWritableDICOMDataObjectProxy;
import com.torvodor.viewer.app.KeyImageManager;
import com.torvodor.viewer.command.util.SecondaryCaptureKeyImageCreator;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.container.SeriesKeyImageWindow;
import com.torvodor.viewer.synth.ui.SynthDialog;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;

/**
 * Create a Collage keyImage 
 */

public class CollageKeyImageCreator extends SecondaryCaptureKeyImageCreator {
    /**
     * Width in pixels of the black gap around and between tiles; it is counted once per tile plus
     * once at the outer edge, both in the canvas size and in the tile offsets.
     */
    private static final int COLLAGE_BORDER_SIZE = 2;

    public CollageKeyImageCreator(SeriesKeyImageWindow sourceWindow) {
        super(true, sourceWindow);
    }

    /**
     * Throws when the manager reports no frames, or when the DICOM object or key image cannot be
     * built, but returns an empty list after a warning dialog when nothing drawable is found.
     */
    protected List<SecondaryCaptureKeyImage> getSecondaryCaptureKeyImages(AbstractSeriesWindow sourceWindow) throws Exception {
        List<SecondaryCaptureKeyImage> secondaryCaptureKeyImages = new ArrayList<SecondaryCaptureKeyImage>();
        SeriesKeyImageWindow keyImageWindow = (SeriesKeyImageWindow)sourceWindow;
        KeyImageManager keyImageManager = keyImageWindow.getKeyImageManager();
        int numKeyImages = keyImageManager.getImageFrameCount();
        if (numKeyImages <= 0)
            throw new Exception("No key images available to create collage from.");
        int rows = keyImageWindow.getLayoutModel().getRows();
        int cols = keyImageWindow.getLayoutModel().getCols();
        int numImagesPerCollage = rows * cols;
        List<Integer> collageIndicesForCurrentViewerPage = new ArrayList<Integer>(numImagesPerCollage);
        
        // Create a key image to hold all of the key images in the current viewer page.
        Map<Integer, BufferedImage> keyImages = keyImageManager.generateKeyImages(keyImageWindow, false);
        // Becomes false only when a rendered image lands in one of the first numImagesPerCollage
        // slots, the only slots drawn later.
        boolean collageIsEmpty = true;
        int currentImageIndex = keyImageWindow.getCurrentImageFrameIndex();
        // Appends slots in batches of a full page until the index passes the last frame. For a 2x2
        // layout with 5 frames, starting at 0 gives 0,1,2,3,4,null,null,null and starting at 2
        // gives 2,3,4,null.
        while (currentImageIndex < numKeyImages) {
            for (int i=0; i<numImagesPerCollage; i++) {
                // Indices outside the frame range, and frames with no rendered image, become null
                // slots so each viewport keeps its grid position and stays black.
                if (currentImageIndex < 0) {
                    collageIndicesForCurrentViewerPage.add(null);
                    
                }
                else if (currentImageIndex >= numKeyImages) {
                    collageIndicesForCurrentViewerPage.add(null);
                }
                else {
                    BufferedImage src = keyImages.get(currentImageIndex);
                    if (src != null) {
                        collageIndicesForCurrentViewerPage.add(currentImageIndex);
                        if (collageIndicesForCurrentViewerPage.size() <= numImagesPerCollage)
                            collageIsEmpty = false;
                    }
                    else {
                        collageIndicesForCurrentViewerPage.add(null);
                    }
                }
                
                currentImageIndex++;
            }
        }
       
        if (collageIsEmpty || collageIndicesForCurrentViewerPage.isEmpty()) {
            SynthDialog.showMessageDialogInEventThread("There are no non-collage key images on the current page.  No collage will be created.", 
                    "Key Image Collage Warning",
                    JOptionPane.WARNING_MESSAGE, true);
            return secondaryCaptureKeyImages;
        }
        
        // Locate a valid existing BufferedImage.  Some may not exist right now. 
        // Need one for the image type.  We will assume all are the same size and type though each
        // may have a different bit depth.
        BufferedImage anyImage = null;
        // The first non-null rendered image sets the tile size and pixel type, and every tile is
        // drawn scaled to that size.
        for (BufferedImage candidateImage : keyImages.values()) {
            if (candidateImage != null) {
                anyImage = candidateImage;
                break;
            }
        }
        if (anyImage == null) {
            SynthDialog.showMessageDialogInEventThread("There was a problem creating the collage.  No collage will be created.", 
                    "Key Image Collage Warning",
                    JOptionPane.WARNING_MESSAGE, true);
            return secondaryCaptureKeyImages;
        }        
        int srcWidth = anyImage.getWidth();
        int srcHeight = anyImage.getHeight();
        // Each row or column adds its tile plus one border, and a final border closes the edge; 2
        // columns of 512-pixel tiles give 2*(512+2)+2 = 1030 pixels of width.
        int collageHeight = (rows*(srcHeight+COLLAGE_BORDER_SIZE))+COLLAGE_BORDER_SIZE;
        int collageWidth = (cols*(srcWidth+COLLAGE_BORDER_SIZE))+COLLAGE_BORDER_SIZE;
        BufferedImage collage = new BufferedImage(collageWidth, collageHeight, anyImage.getType());
        Graphics2D graphics = collage.createGraphics();
        graphics.setPaint(Color.black);
        // Filling first leaves borders and empty slots black.
        graphics.fillRect ( 0, 0, collage.getWidth(), collage.getHeight() );
        for (int r=0; r<rows; r++) {
            for (int c=0; c<cols; c++) {
                // Row-major order matches the fill order above, so slot 0 is top left and slot
                // cols starts the second row.
                int viewportIndex = r*cols + c;
                Integer keyImageIndex = collageIndicesForCurrentViewerPage.get(viewportIndex);
                if (keyImageIndex != null) {
                    BufferedImage src = keyImages.get(keyImageIndex);
                    if (src != null) {
                        // With 512-pixel tiles, column 1 starts at x = 1*(2+512)+2 = 516.
                        graphics.drawImage(src, 
                                c*(COLLAGE_BORDER_SIZE+srcWidth) + COLLAGE_BORDER_SIZE, // x
                                r*(COLLAGE_BORDER_SIZE+srcHeight) + COLLAGE_BORDER_SIZE, // y
                                srcWidth, // width 
                                srcHeight, // height
                                null); // no ImageObserver since the image should be available at this point
                    }
                }
            }
        }
        graphics.dispose();
        graphics = null;
        
        //  Create secondary capture image as DICOM.
        ReadWritableDICOMDataObjectProxy secondaryCaptureDdo = createDdo(collage, null);
        if (secondaryCaptureDdo == null) {
            throw new Exception("Could not create DDO.");
        }

        // Add some private information to set this apart
        PrivateVR privateVR = new PrivateVR("TORVODOR0", secondaryCaptureDdo.getEndian());
        privateVR.setGroup(0x0023);
        privateVR.setElement(0x72);
        privateVR.setData("Key Image Collage");
        secondaryCaptureDdo.replaceVR(privateVR);        
        
        SecondaryCaptureKeyImage secondaryCaptureKeyImage = createSecondaryCaptureKeyImageAndDisposeOfDdo(secondaryCaptureDdo, collage);
        if (secondaryCaptureKeyImage == null) {
            throw new Exception("Could not create secondary capture key image.");
        }
        secondaryCaptureKeyImages.add(secondaryCaptureKeyImage);
        
        return secondaryCaptureKeyImages;
    }
}
