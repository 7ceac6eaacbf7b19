package com.torvodor.viewer.command.threed;

import com.torvodor.renderer.AbstractFileRenderer;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.render3d.annotations.ThreeDAnnotation;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * This is a file renderer for writing the contents of the 3D
 * viewport to an image file in the format given by the file extension.
 */

public class ViewerParamsRenderer extends AbstractFileRenderer {

    /**
     * Serial version UID for this class.
     */
    private static final long serialVersionUID = -1963979672160512943L;

    /**
     * Constructs an object
     * 
     * @param theNewWindow
     *            the new instance of AbstractSeries3DWindow whose properties will be
     *            used to format the image
     * @param theSelectedFile
     *            the file the image is written to
     * @exception java.io.IOException
     *                if the image cannot be written.
     */
    public ViewerParamsRenderer(AbstractSeries3DWindow theNewWindow, 
                                File theSelectedFile)
            throws IOException {
        BufferedImage aBufferedImage = null;
        String formatName;

        // The two branches differ only in the third flag. With the overlay visible, the overlay is
        // drawn onto the returned image afterwards so it appears in the written file.
        if (theNewWindow.isDICOMOverlayVisible()) {
            aBufferedImage = theNewWindow.getOffScreenRenderedImage(true,
                                                                    true,
                                                                    false,
                                                                    true);
            theNewWindow.renderDICOMOverlay(aBufferedImage.getGraphics(),
                                            theNewWindow.isDICOMOverlayVisible(),
                                            AbstractSeries3DWindow.DICOMOVERLAYCOLOR,
                                            theNewWindow.getImageSet());
        } // end if
        else {
            aBufferedImage = theNewWindow.getOffScreenRenderedImage(true,
                                                                    true,
                                                                    true,
                                                                    true);
        } // end else
        // The format name comes from the file extension. If it is null, nothing is written and no
        // error is raised.
        formatName = getFileExtension(theSelectedFile);
        if (formatName != null) {
            Iterator<ImageWriter> writersForFormat = ImageIO.getImageWritersByFormatName(formatName);
            // The loop runs at most once. It only confirms that some writer exists for the format,
            // and if none exists nothing is written.
            while (writersForFormat.hasNext()) {
                // Only these three spellings take the explicit-quality path. Other JPEG spellings
                // go through ImageIO.write with the writer's default quality.
                if ((formatName.equals("JPG")) || 
                        (formatName.equals("JPEG")) ||
                        (formatName.equals("jpg"))) {
                    Iterator<ImageWriter> iter = ImageIO.getImageWritersByFormatName(formatName);
                    if (iter.hasNext()) {
                        ImageWriter writer = iter.next();
                        ImageOutputStream ios = ImageIO.createImageOutputStream(theSelectedFile);
                        writer.setOutput(ios);
                        // Set the quality to the lowest value
                        ImageWriteParam iwparam = writer.getDefaultWriteParam();
                        iwparam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                        // On the ImageWriteParam scale, 0.0 is the lowest quality and the highest
                        // compression.
                        iwparam.setCompressionQuality(0); 
                        writer.write(aBufferedImage);
                        ios.close();
                    } // end if
                } // end if
                else {
                    ImageIO.write(aBufferedImage, formatName, theSelectedFile);
                } // end else
                break;
            } // end while
        } // end if
    }

    /**
     * Constructs an object
     * 
     * @param theWindow
     *            the instance of AbstractSeries3DWindow whose annotations will
     *            be used to format the image
     * @param theNewWindow
     *            the new instance of AbstractSeries3DWindow whose properties
     *            will be used to format the image
     * @param theSelectedFile
     *            the file the image is written to
     * @exception java.io.IOException
     *                if the image cannot be written.
     */
    public ViewerParamsRenderer(AbstractSeries3DWindow theWindow,
                                AbstractSeries3DWindow theNewWindow, 
                                File theSelectedFile)
            throws IOException {
        BufferedImage theBufferedImage = null;
        String formatName;

        // Annotations are copied to the new window only when they are visible in the source
        // window.
        if (theWindow.isAnnotationsVisible()) {
            ArrayList<ThreeDAnnotation> anAnnotation = theWindow.getAnnotation();
            theNewWindow.setAnnotation(anAnnotation);
        } // end if
        // The window is sized to the render image size so that the off-screen image comes out at
        // that resolution.
        int width = theNewWindow.getRenderParams().RenderImageSize.cx;
        int height = theNewWindow.getRenderParams().RenderImageSize.cy;
        theNewWindow.setBounds(0, 0, width, height);
        // Overlay visibility and the image set are read from the source window, but rendering
        // happens in the new window.
        if (theWindow.isDICOMOverlayVisible()) {
            theBufferedImage = theNewWindow.getOffScreenRenderedImage(true,
                                                                      true,
                                                                      false,
                                                                      false);
            theNewWindow.renderDICOMOverlay(theBufferedImage.getGraphics(),
                                            theWindow.isDICOMOverlayVisible(),
                                            AbstractSeries3DWindow.DICOMOVERLAYCOLOR,
                                            theWindow.getImageSet());
        } // end if
        else {
            theBufferedImage = theNewWindow.getOffScreenRenderedImage(true,
                                                                      true,
                                                                      true,
                                                                      false);
        } // end else
        // This uses the same format selection and write rules as the single-window constructor.
        formatName = getFileExtension(theSelectedFile);
        if (formatName != null) {
            Iterator<ImageWriter> writersForFormat = ImageIO.getImageWritersByFormatName(formatName);
            while (writersForFormat.hasNext()) {
                if ((formatName.equals("JPG")) || 
                        (formatName.equals("JPEG")) ||
                        (formatName.equals("jpg"))) {
                    Iterator<ImageWriter> iter = ImageIO.getImageWritersByFormatName(formatName);
                    if (iter.hasNext()) {
                        ImageWriter writer = iter.next();
                        ImageOutputStream ios = ImageIO.createImageOutputStream(theSelectedFile);
                        writer.setOutput(ios);
                        // Set the quality to the lowest value
                        ImageWriteParam iwparam = writer.getDefaultWriteParam();
                        iwparam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                        iwparam.setCompressionQuality(0); 
                        writer.write(theBufferedImage);
                        ios.close();
                    } // end if
                } // end if
                else {
                    ImageIO.write(theBufferedImage, formatName, theSelectedFile);
                } // end else
                break;
            } // end while
        } // end if
    }

    /**
     * Disposes of resources associated with this renderer. Does nothing.
     */
    @Override
    public void dispose() {
    }

    /**
     * Returns the color map. Always returns null.
     */
    @Override
    public short[] getColorMap() {
        return null;
    }

    /**
     * Returns the image frame number. Always returns 0.
     */
    @Override
    public int getImageFrameNumber() {
        return 0;
    }

    /**
     * Returns the MinMax window/level range. Always returns null.
     */
    @Override
    public int[] getMinMaxWindowLevel() {
        return null;
    }
}
