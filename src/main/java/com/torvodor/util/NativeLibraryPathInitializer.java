/*
 * Rewrites the process PATH once so that the native library directory comes first, then a JRE bin
 * directory, then the earlier PATH entries. Entries that duplicate either of the first two
 * directories are dropped. The static flag and the synchronized method turn later calls into
 * no-ops after one successful run.
 */
package com.torvodor.util;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 *
 * Attempts to make sure JNI loaded libraries are on PATH.
 */
public class NativeLibraryPathInitializer
{
    private static boolean itsPathInitialized = false;
    public final static synchronized void initializeNativeLibraryPath()
    {
        if (!itsPathInitialized)
        {
            File aNativeLibraryFile = TorvodorApplicationDirectoryLocator.getNativeLibraryDirectory();
            String aNativeLibraryPath = null;
            try
            {
                // The canonical form resolves links and relative parts so the comparisons below
                // match; the absolute path is the fallback when that lookup fails.
                aNativeLibraryPath = aNativeLibraryFile.getCanonicalPath();
            }
            catch (IOException anException)
            {
                aNativeLibraryPath = aNativeLibraryFile.getAbsolutePath();
            }

            // A private JRE next to the viewer jar is preferred; otherwise the running JVM's own
            // bin directory is used.
            File aJREFile = new File(TorvodorApplicationDirectoryLocator.getViewerJarPath()+File.separator+"privatejre"+
                                     File.separator+"bin");
            if (!aJREFile.exists())
            {
                aJREFile = new File(System.getProperty("java.home") + File.separator + "bin");
            }
            String aJREPath = null;
            try
            {
                aJREPath = aJREFile.getCanonicalPath();
            }
            catch (IOException anException)
            {
                aJREPath = aJREFile.getAbsolutePath();
            }

            String aJVMPath = TORVODOREnv.getEnv("PATH");

            StringBuffer aNewPath = new StringBuffer(aJVMPath.length()+aNativeLibraryPath.length()+aJREPath.length()+8);
            aNewPath.append("PATH=");
            aNewPath.append(aNativeLibraryPath);
            aNewPath.append(File.pathSeparatorChar);
            aNewPath.append(aJREPath);

            // Entries are compared in canonical form but appended as written, so with native
            // directory N and JRE directory J, a Windows PATH of A;N becomes PATH=N;J;A.
            StringTokenizer aPathList = new StringTokenizer(aJVMPath, File.pathSeparator);
            while (aPathList.hasMoreTokens())
            {
                String aPathString = aPathList.nextToken();
                File aPath = new File(aPathString);
                String aPathComponent = null;
                try
                {
                    aPathComponent = aPath.getCanonicalPath();
                }
                catch(IOException anException)
                {
                    aPathComponent = aPath.getAbsolutePath();
                }
                if (!aNativeLibraryPath.equals(aPathComponent) &&
                    !aJREPath.equals(aPathComponent))
                {
                    if (aNewPath.length()>0)
                    {
                        aNewPath.append(File.pathSeparatorChar);
                    }
                    aNewPath.append(aPathString);
                }
            }
            // Passes putEnv the whole assignment string, including the leading "PATH=".
            TORVODOREnv.putEnv(aNewPath.toString());
            // Set only after putEnv returns, so an exception anywhere above leaves the flag false
            // and the next call tries again.
            itsPathInitialized = true;
        }

    }


}
