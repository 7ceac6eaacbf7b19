package com.torvodor.viewer.integration.terarecon;

import com.torvodor.util.NativeLibraryLoader;

import java.awt.Component;

/**
 * This class wraps the native Terarecon library.
 */
public class TerareconComponentNative
{
    /**
     * Adds the specified listener
     * @param aListener the listener
     */
    public static native void listen(TerareconListener aListener);


    /**
     * Removes the specified listener.
     * @param aListener the listener to remove.
     */
    public static native void unlisten(TerareconListener aListener);


    /**
     * Returns the window handle for the specified parent
     * @param aParent the parent whose hwnd we're interested in
     * @return the resulting hwnd
     */
    public static native long getHwnd(Component aParent);

    public static native long getTerareconHwnd(long anHwnd);

    public static native void setContext(long anhWnd, String aJson);

    public static native void update(long anhWnd, long aTerareconHwnd, int aWidth, int aHeight);

    public static native void setWindowLevel(long aTerareconHwnd, int aWindowCenter, int aWindowWidth);

    public static native void setInvert(long aTerareconHwnd, boolean anInvert);

    public static native void setVisibility(long aTerareconHwnd, int aVisibility, boolean aVisible);

    public static native void setMouseMode(long aTerareconHwnd, int aMouseMode);

    public static native void quit(long aTerareconHwnd);


    /**
     * A listener of native messages.
     */
    public interface TerareconListener
    {
        public Component getParent();

        /**
         * Handles the vendor message.
         *
         * @param aMessage input message.
         */
        public void handle(String aMessage);
    }


    /**
     * Loads the native library when the class is first initialised, before any native method can
     * be called.
     */
    static
    {
        try
        {
            NativeLibraryLoader.loadLibrary("TerareconComponent");
        }
        catch (UnsatisfiedLinkError anException)
        {
            // Printed here so the link failure shows on the console even if a caller swallows it.
            anException.printStackTrace();
            // Rethrown so class initialisation fails and no native method is left unlinked.
            throw anException;
        }
    }
}
