package com.torvodor.renderer;

import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.renderer.presentation.ColorPresentationState;
import com.torvodor.renderer.presentation.GrayscalePresentationState;
import com.torvodor.renderer.presentation.PresentationState;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

import org.apache.log4j.Logger;

/**
 * Renderer that can be used to create thumbnail images.
 */
public class AMThumbnailRenderer extends AMBufferRenderer
{
    // ======================================================================
    // Constructors
    // ======================================================================

    public AMThumbnailRenderer(long theDDOHandle, int theFrameNumber, long theRenderable, double theRescaleSlopeNormalizer) throws RendererException 
    {
        // The native renderer is built from the data object handle, the frame and the renderable;
        // the returned value goes to the base class constructor.
        super(TorvodorNativeRenderer.createThumbnailRendererWithModel(theDDOHandle, theFrameNumber, theRenderable, theRescaleSlopeNormalizer));
    }


    // ======================================================================
    // Class Fields
    // ======================================================================

    private static Logger itsLogger = Logger.getLogger(AMThumbnailRenderer.class);


    // ======================================================================
    // Public Methods
    // ======================================================================

    /**
     * Generates a BufferedImage rendered with the given PresentationState:
     * an 8 bit gray image for grayscale states, a 24 bit BGR image for color states.
     *
     * @param theThumbnailWidth The thumbnail image width.
     * @param theThumbnailHeight The thumbnail image height.
     * @param thePresentationState The PresentationState that needs to be applied to the thumbnail image
     * 
     * @return The BufferedImage, or null if the state is unsupported or rendering failed
     * 
     * @throws RendererException if there was error in rendering
     */
    public BufferedImage getBufferedImage(int theThumbnailWidth, int theThumbnailHeight, PresentationState thePresentationState) throws RendererException
    {
        // Render in Buffer
        if (itsNativePtr == 0)
        {
            throw new RendererException("itsNativePtr is null");
        }

        // The presentation state is pushed to the native renderer before any pixels are read, so
        // the copied data reflects it; no overlay interface is passed.
        setPresentationState(thePresentationState, null);

        BufferedImage aBufferedImage = null;

        // The image type sets the byte layout that the native call must fill: one byte per pixel
        // for gray, three bytes in B, G, R order for color. For example, 64 x 64 is 4096 bytes
        // gray and 12288 bytes color.
        if (thePresentationState instanceof GrayscalePresentationState)
        {
            //create a GRAY8 image
            aBufferedImage = new BufferedImage(theThumbnailWidth, theThumbnailHeight, BufferedImage.TYPE_BYTE_GRAY);
        }
        else if (thePresentationState instanceof ColorPresentationState)
        {
            //create RGB. BGR order
            aBufferedImage = new BufferedImage(theThumbnailWidth, theThumbnailHeight, BufferedImage.TYPE_3BYTE_BGR);
        }
        else
        {
            // log and return null
            itsLogger.error("Error rendering in thumbnail image: Unsupported Presentation State");
        }

        if (aBufferedImage != null)
        {
            // Both image types used here are backed by a DataBufferByte, so the cast holds, and
            // the native call writes straight into the image's own array with no copy back.
            DataBufferByte aDataBuffer = (DataBufferByte)aBufferedImage.getRaster().getDataBuffer();
            byte[] aPixelData = aDataBuffer.getData();
            // A false result from the native side gives null, not an exception.
            if (getRenderedPixelData(theThumbnailWidth, theThumbnailHeight, aPixelData))
            {
                return aBufferedImage;
            }
        }

        return null;
    }

    /**
     * Generates a BufferedImage from the Icon Image Sequence Item of the current Frame.
     *
     * @param theIconImageSequenceItem The Icon Image Sequence Item
     * @param theThumbnailSize The thumbnail image size. The first element of this array will be returned with the thumbnail image width,
     * the second element with the thumbnail image height.
     * 
     * @return The BufferedImage
     *
     */
    public static BufferedImage getIconImageSequenceBufferedImage(DICOMDataObjectProxy theIconImageSequenceItem, int[] theThumbnailSize)
    {
        int aThumbnailHeight = 0;
        int aThumbnailWidth = 0;

        //  only the standard 128 x 128 icon is supported

        String aPhotometricInterpretation = "MONOCHROME2";

        BufferedImage aBufferedImage = null;

        //TODO: Add support if one of these photometric values is present :
        //MONOCHROME2 / RGB / HSV / ARGB / CMYK / YBR_FULL

        // get the attributes from the Item corresponding to the current frame
        try
        {
            // One-element out-parameter reused by every getUINT16 call; result[0] means something
            // only when the call returns true. 0x0008 is 8 and 0x0080 is 128, so only an 8-bit 128
            // x 128 icon passes, and any missing tag or other value returns null.
            int[] result = new int[1];

            // check group "0x0028", number "0x0100" 
            // the only supported value for this tag is 0x0008
            if ((!theIconImageSequenceItem.getUINT16(0x0028, 0x0100, result)) || (result[0] != 0x0008))
            {
                return null;
            }

            // check group "0x0028", number "0x0010" 
            // the only supported values for this tag is 0x0080
            if ((!theIconImageSequenceItem.getUINT16(0x0028, 0x0010, result)) || (result[0] != 0x0080))
            {
                return null;
            }
            // (0028,0010) is taken as the height and (0028,0011) as the width; both must be 128,
            // so they cannot end up swapped.
            aThumbnailHeight = result[0];

            // check group "0x0028", number "0x0011" 
            // the only supported values for this tag is 0x0080
            if ((!theIconImageSequenceItem.getUINT16(0x0028, 0x0011, result)) || (result[0] != 0x0080))
            {
                return null;
            }
            aThumbnailWidth = result[0];

            // get the photometric interpretation
            aPhotometricInterpretation = theIconImageSequenceItem.getString("PhotometricInterpretation");

        }
        catch (DICOMProxyException anException)
        {
            itsLogger.error("Failed to get the Icon Image Sequence Item data", anException);
            if (aThumbnailWidth == 0 || aThumbnailHeight == 0)
            {
                return null;
            }
            // continue
        }

        // Create a new Buffered Image.
        if ("PALETTE COLOR".compareToIgnoreCase(aPhotometricInterpretation) == 0) 
        {
            // create color image
            // create RGB. BGR order
            aBufferedImage = new BufferedImage(aThumbnailWidth, aThumbnailHeight, BufferedImage.TYPE_3BYTE_BGR);
        }
        else
        {
            // create greyscale image
            // create GRAY8 order
            aBufferedImage = new BufferedImage(aThumbnailWidth, aThumbnailHeight, BufferedImage.TYPE_BYTE_GRAY);
        }

        if (aBufferedImage != null)
        {
            // The item handle is held locked while native code reads it, and the finally block
            // releases it on every path: success, a null return or an exception.
            long anIconImageSequenceItemHandle = theIconImageSequenceItem.lockHandle();
            try
            {
                DataBufferByte aDataBuffer = (DataBufferByte)aBufferedImage.getRaster().getDataBuffer();
                byte[] aPixelData = aDataBuffer.getData();
                if (!TorvodorNativeRenderer.getIconImageSequencePixelData(anIconImageSequenceItemHandle, aThumbnailWidth, aThumbnailHeight, aPixelData))
                {
                    return null;
                }

                // theThumbnailSize must have at least two elements, and it is written only when an
                // image is returned.
                theThumbnailSize[0] = aThumbnailWidth;
                theThumbnailSize[1] = aThumbnailHeight;
                return aBufferedImage;
            }
            catch (RendererException anException)
            {
                itsLogger.error("Failed to get the Icon Image Sequence Pixel Data", anException);
            }
            finally
            {
                // A zero handle counts as not locked, so unlockHandle is skipped for it.
                if (anIconImageSequenceItemHandle != 0)
                {
                    theIconImageSequenceItem.unlockHandle();
                    anIconImageSequenceItemHandle = 0;
                }
            }
        }

        return null;
    }

    // ======================================================================
    // Private Methods
    // ======================================================================

    private boolean getRenderedPixelData(int theThumbnailWidth, int theThumbnailHeight, byte[] thePixelData) throws RendererException
    {
        return TorvodorNativeRenderer.getRenderedPixelData(itsNativePtr, theThumbnailWidth, theThumbnailHeight, thePixelData);
    }
}
