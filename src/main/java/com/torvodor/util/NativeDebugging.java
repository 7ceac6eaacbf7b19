package com.torvodor.util;

import com.torvodor.dicomproxy.DICOMLibProxy;

import org.apache.log4j.Logger;

/**
 * This class aids in debugging of native code.
 */

public class NativeDebugging
{
    /**
     * The Logger instance for this class.
     */
    private static final Logger itsLogger = Logger.getLogger(NativeDebugging.class);

    /**
     * Is debugging enabled for this class.
     * @return true if debugging is enabled for this class otherwise false.
     */
    public static boolean isNativeDebuggingEnabled()
    {
        // Native debugging follows the debug level of this class's log4j logger, so it is switched
        // on through logging configuration.
        return itsLogger.isDebugEnabled();
    }

    /**
     * Validate all memory heaps that the underlying native code is using at the
     * time this method is called.
     * @param theThrowException If true then an exception may be thrown if a heap
     * has been detected as corrupted.
     * @return True if the heaps are all valid, otherwise false.
     */
    public static boolean validateAllHeaps(boolean theThrowException)
    {
        // Delegates directly to the native proxy. Whether a corrupted heap throws or returns false
        // depends on theThrowException.
        return DICOMLibProxy.validateAllHeaps(theThrowException);
    }

    /**
     * Get the handles for various native heaps that are in use by the underlying
     * code at the time this method is called.
     * <p>
     * Here is a list of the heap handles:
     * <ul>
     * <li>DefaultHeap - the default Windows heap</li>
     * <li>CRTHeap     - the C run time heap</li>
     * </ul>
     *
     * @return The heap handles in a string. If the native code provides none,
     * "DefaultHeap=0x0; CRTHeap=0x0" is returned.
     */
    public static String getHeapHandles()
    {
        // Despite its name, this variable holds the whole handle string returned by the native
        // code.
        String aDefaultHeapHandle = DICOMLibProxy.getNativeHeaphandles();

        if (aDefaultHeapHandle == null)
        {
            // Callers never receive null. A missing result becomes the zeroed default string.
            aDefaultHeapHandle = "DefaultHeap=0x0; CRTHeap=0x0";
        }

        return aDefaultHeapHandle;
    }
}
