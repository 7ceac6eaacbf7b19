package com.torvodor.renderer;

import com.torvodor.decompression.Renderable;
import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.ImageFrame;
import com.torvodor.util.NativeLibraryLoader;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;

import java.awt.Canvas;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JOptionPane;

public class ImageCanvas extends Canvas
{
    private static final long serialVersionUID = 1L;

    /**
     * The native libraries are loaded before initTestRendererLib runs, because it and the other
     * native methods of this class are bound from them.
     */
    static
    {
        NativeLibraryLoader.loadLibrary("DICOMLibProxy");
        NativeLibraryLoader.loadLibrary("TorvodorDecompLib");
        NativeLibraryLoader.loadLibrary("TestRenderer");

        initTestRendererLib();
    }

    /** data element used as bitmap */
    protected java.awt.image.BufferedImage m_bufImage;

    /** current image frame */
    private ImageFrame m_imgFrame;

    /** original DICOM image datasets */
    private com.torvodor.study.model.Image m_image;

    /** <code>true</code> if has first painted */
    boolean m_bfirst = true;

    /** number of canvases not yet finalized */
    private static int s_nLiveCanvases = 0;

    /** <code>true</code> once the shared renderer library has been torn down */
    private static boolean s_bLibDisposed = false;

    {
        synchronized (ImageCanvas.class)
        {
            if (s_bLibDisposed)
            {
                initTestRendererLib();
                s_bLibDisposed = false;
            }
            s_nLiveCanvases++;
        }
    }

    /**
     * set data elements to this class
     * for initialize or update
     */
    public void setModel(com.torvodor.study.model.Image a_image, ImageFrame a_imgFrame)
    {
        // A null image or frame leaves the current model and native data as they are; clear() is
        // not called.
        if (a_image == null || a_imgFrame == null)
        {
            return;
        }

        // clear the previous data
        clear();

        // set input arguments
        m_imgFrame = a_imgFrame;
        // Both fields are set before the bit-depth check; a frame whose depth is rejected is
        // removed from the model again below.
        m_image = a_image;

        // get the bit depth of input image
        int nBitdepth = m_imgFrame.getRenderable().getBitsAllocated();

        /* only bit depth 8 and 16 can be handled */
        if (nBitdepth != 8 && nBitdepth != 16)
        {
            LookAndFeelManager.setSynthLookAndFeel();
            JOptionPane.showMessageDialog(this,
                    "Bit depth " + nBitdepth + " cannot be handled");
            m_image = null;
            m_imgFrame = null;
            return;
        }

        // render data into the buffer
        repaint();
    }

    @Override
    public void update(Graphics g)
    {
        // Calls paint directly instead of the default update, which would clear the canvas
        // background first and flicker between frames.
        paint(g);
    }

    @Override
    public void paint(Graphics g)
    {
        // Nothing is drawn until setModel has stored both an image and a frame.
        if (m_image == null || m_imgFrame == null)
            return;

        Renderable aRenderable = m_imgFrame.getRenderable();

        if (aRenderable != null)
        {
            paint(g, m_image.getDICOMObject(), aRenderable.getNativePtr());
        }

    }

    /**
     * Render the image onto the graphics context
     * @param g
     * @param dcmObjProxy
     * @param nativePtr Pointer to the Image frame being rendered
     */
    public native void paint(Graphics g, DICOMDataObjectProxy dcmObjProxy, long nativePtr);

    /** clear the data elements */
    public void clear()
    {
        // disposeCanvasData runs even when no model was ever set.
        if (m_image != null && m_imgFrame != null)
        {
            m_image = null;
            m_imgFrame = null;
        }
        disposeCanvasData();
    }

    @Override
    protected void finalize() throws Throwable
    {
        // Static native teardown runs only when the last live canvas is garbage collected.
        synchronized (ImageCanvas.class)
        {
            if (--s_nLiveCanvases == 0)
            {
                disposeTestRendererLib();
                s_bLibDisposed = true;
            }
        }
        super.finalize();
    }

    private static native void initTestRendererLib();

    private static native void disposeTestRendererLib();

    private native void disposeCanvasData();

}
