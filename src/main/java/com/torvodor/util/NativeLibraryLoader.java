package com.torvodor.util;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Loads the native libraries of the viewer, each once: from the native library directory of
 * the installation where the library is there, else from the library path of the JVM.
 * A library found in neither place is logged and skipped, so that classes whose native
 * work is also done in Java still initialize; a native method of a skipped library throws
 * UnsatisfiedLinkError when it is called.
 */
public class NativeLibraryLoader
{
    private static final Logger itsLogger = Logger.getLogger(NativeLibraryLoader.class);

    /** The names of the libraries already asked for, guarded by the class monitor. */
    private static final Set<String> itsRequestedLibraries = new HashSet<String>();

    private NativeLibraryLoader()
    {
    }

    /**
     * Loads the named library, e.g. "DICOMLib" for DICOMLib.dll or libDICOMLib.so.
     */
    public static synchronized void loadLibrary(String theLibraryName)
    {
        if (!itsRequestedLibraries.add(theLibraryName))
        {
            return;
        }
        File aFile = new File(TorvodorApplicationDirectoryLocator.getNativeLibraryDirectory(),
            System.mapLibraryName(theLibraryName));
        try
        {
            if (aFile.isFile())
            {
                System.load(aFile.getAbsolutePath());
            }
            else
            {
                System.loadLibrary(theLibraryName);
            }
            itsLogger.debug("Loaded native library " + theLibraryName);
        }
        catch (UnsatisfiedLinkError anError)
        {
            itsLogger.warn("Native library " + theLibraryName + " is not available: " + anError.getMessage());
        }
    }
}
