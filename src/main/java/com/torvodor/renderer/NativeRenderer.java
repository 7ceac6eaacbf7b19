package com.torvodor.renderer;

import com.torvodor.decompression.Renderable;
import com.torvodor.dicomproxy.DICOMDataObjectProxy;

import java.nio.ByteBuffer;

/**
 * These calls take no instance handle, so clearData and disposeTestRendererLib act on native state
 * shared by every caller.
 */
public class NativeRenderer
{
    /**
     * This method saves the image data to be rendered in native library
     * @param a_dcmObjProxy
     * @param a_renderable Renderable object
     * @param imageData ImageData to be rendered
     * @return error code
     */
    public static short setImageData(DICOMDataObjectProxy a_dcmObjProxy,
            Renderable a_renderable, byte[] imageData)
    {
        //Call native method
        return setData(a_dcmObjProxy, a_renderable.getNativePtr(), imageData);
    }

    /**
     * Free up resources for this native library
     */
    public static void clearNativeData()
    {
        clearData();
    }

    /**
     * Hands the image data to the native library
     * @param dcmObjProxy
     * @param nativePtr pointer of the image frame being rendered
     * @param imageData Image data to be rendered
     * @return error code
     */
    public static native short setData(DICOMDataObjectProxy dcmObjProxy, long nativePtr, byte[] imageData);

    /**
     * Must run only after the TestRenderer library has been loaded, as the panel and canvas static
     * blocks do.
     */
    public static native void initTestRendererLib();

    public static native void disposeTestRendererLib();

    public static native void clearData();

    /**
     * This method will get the image data from the native library
     * @param dcmObjProxy
     * @param nativePtr pointer of the image frame being rendered
     * @return the image data
     */
    public static native ByteBuffer getImageData(DICOMDataObjectProxy dcmObjProxy, long nativePtr);

}
