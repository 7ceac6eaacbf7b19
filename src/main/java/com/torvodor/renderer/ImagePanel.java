package com.torvodor.renderer;

import com.torvodor.decompression.Renderable;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.ImageFrame;
import com.torvodor.util.NativeLibraryLoader;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.nio.ByteBuffer;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class ImagePanel extends JPanel
{
    /**
     * The native libraries are loaded first, because NativeRenderer.initTestRendererLib is bound
     * from them.
     */
    static
    {
        NativeLibraryLoader.loadLibrary("DICOMLibProxy");
        NativeLibraryLoader.loadLibrary("TorvodorDecompLib");
        NativeLibraryLoader.loadLibrary("TestRenderer");

        NativeRenderer.initTestRendererLib();
    }

    /** data element used as bitmap */
    protected java.awt.image.BufferedImage m_bufImage;

    /** current image frame */
    private ImageFrame m_imgFrame;

    /** original DICOM image datasets */
    private Image m_image;

    /** <code>true</code> if has first painted */
    boolean m_bfirst = true;

    /** number of panels not yet finalized */
    private static int s_nLivePanels = 0;

    /** <code>true</code> once the shared renderer library has been torn down */
    private static boolean s_bLibDisposed = false;

    {
        synchronized (ImagePanel.class)
        {
            if (s_bLibDisposed)
            {
                NativeRenderer.initTestRendererLib();
                s_bLibDisposed = false;
            }
            s_nLivePanels++;
        }
    }

    /**
     * set data elements to this class
     * for initialize or update
     */
    public void setModel(Image theImage, ImageFrame theImageFrame)
    {
        // A null image or frame leaves the current model, bitmap and native data unchanged.
        if (theImage == null || theImageFrame == null)
        {
            return;
        }

        // clear the previous data
        clear();

        // set input arguments
        m_imgFrame = theImageFrame;
        m_image = theImage;

        Renderable aRenderable = m_imgFrame.getRenderable();
        // get the bit depth of input image
        int nBitdepth = aRenderable.getBitsAllocated();

        // get image width and height
        int nWidth = aRenderable.getColumns();
        int nHeight = aRenderable.getRows();

        /* only bit depth 8 and 16 can be handled */
        if (nBitdepth != 8 && nBitdepth != 16)
        {
            LookAndFeelManager.setSynthLookAndFeel();
            JOptionPane.showMessageDialog(this,
                    "Bit depth " + nBitdepth + " cannot be handled");
            repaint();
            return;
        }
        // clear() resets m_bufImage, so after a failed render or a rejected depth, paint
        // draws no bitmap.
        try
        {
            // render data into the buffer
            renderImage(aRenderable, nWidth, nHeight, nBitdepth);
        } catch (Exception e)
        {
            LookAndFeelManager.setSynthLookAndFeel();
            JOptionPane.showMessageDialog(this, "Error in PRenderer" + e);

        }
        repaint();
    }

    /**
     *
     * @param theRenderable
     * @param a_nWidth
     * @param a_nHeight
     * @param a_nBitDepth
     */
    private void renderImage(Renderable theRenderable, int a_nWidth,
                             int a_nHeight, int a_nBitDepth)
    {
        /* case for 8 bit */

        if (a_nBitDepth == 8)
        {
            // The returned buffer must hold at least width*height bytes, e.g. 262,144 for a
            // 512x512 frame. If fewer remain, get throws BufferUnderflowException, which setModel
            // catches and shows.
            ByteBuffer byteBuffer = NativeRenderer.getImageData(m_image.getDICOMObject(),theRenderable.getNativePtr());

            // extract the original image data from model
			byte retPixelData[] = new byte[a_nWidth * a_nHeight];

			// Reads from the buffer's current position and advances it.
			byteBuffer.get(retPixelData);


            // create a new BufferedImage with model data
            m_bufImage = new BufferedImage(a_nWidth, a_nHeight,
                                        BufferedImage.TYPE_BYTE_GRAY);
            // set data elements to buffered image
            WritableRaster wr = m_bufImage.getRaster();
            // A TYPE_BYTE_GRAY raster takes one byte per pixel, so the array length must be
            // exactly width*height.
            wr.setDataElements(0, 0, a_nWidth, a_nHeight, retPixelData);
        }

        /* case for 16 bit */
        else if (a_nBitDepth == 16)
        {
            // 16-bit frames are also read as one byte per pixel and shown as 8-bit gray.
            ByteBuffer byteBuffer = NativeRenderer.getImageData(m_image.getDICOMObject(),theRenderable.getNativePtr());

            // extract the original image data from model
			byte retPixelData[] = new byte[a_nWidth * a_nHeight];

			byteBuffer.get(retPixelData);


            // create a new BufferedImage with model data
             m_bufImage = new BufferedImage(a_nWidth, a_nHeight,

                         BufferedImage.TYPE_BYTE_GRAY);
            // set data elements to buffered image
            WritableRaster wr = m_bufImage.getRaster();
            wr.setDataElements(0, 0, a_nWidth, a_nHeight, retPixelData);
        }

    }

    /* each time repaint() called, this method will get called automatically */
    @Override
    public void paint(Graphics g)
    {
        // super.paint clears the background first; the bitmap is then drawn unscaled at the
        // origin.
        super.paint(g);

        if (m_bufImage != null)
            g.drawImage(m_bufImage, 0, 0, null);
    }

    /** clear the data elements */
    public void clear()
    {
        if (m_image != null && m_imgFrame != null)
        {
            m_image = null;
            m_imgFrame = null;
        }

        m_bufImage = null;

        // Native data is cleared even when no model was set.
        NativeRenderer.clearNativeData();
    }

    @Override
    protected void finalize() throws Throwable
    {
        // Static native teardown runs only when the last live panel is garbage collected.
        synchronized (ImagePanel.class)
        {
            if (--s_nLivePanels == 0)
            {
                NativeRenderer.disposeTestRendererLib();
                s_bLibDisposed = true;
            }
        }
        super.finalize();
    }
}
