package com.torvodor.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.util.Properties;

/**
 * Retrieves Windows directory paths without using JNI (DLL loads) by running an external command.  All directory
 * locations are retrieved once during static initialization and cached.  Any error that occurred while retrieving
 * the directory paths is kept in itsConstructionException and rethrown by the accessors.
 */
public class NoDLLWindowsDirectoryLocator implements OSDirectoryLocator 
{
    /**
     * Because the static initializer catches every Exception, the class still loads when the
     * command fails. These fields then keep whatever was read before the failure, and the rest
     * stay null or false.
     */
    public static final String itsUserSpecificRoamingSettingsPath;
    public static final String itsUserSpecificLocalSettingsPath;
    public static final String itsUserSpecificLocalLowSettingsPath;
    public static final String itsSharedLocalSettingsPath;
    public static final String itsUserSpecificDocumentPath;
    public static final String itsSharedLocalDocumentPath;
    public static final String itsUserJpiProfilePath;
    public static final String itsProgramFilesPath;
    public static final String itsX86ProgramFilesPath;
    public static final String itsX64ProgramFilesPath;
    public static final boolean its64BitOS;
    public static final boolean itsWow64Process;
    public static final boolean itsIsVs2008CrtInstalled;
    /**
     * Non-null only when static initialization failed. Every accessor checks it first, so a
     * failure surfaces on first use rather than at class load.
     */
    private static final Exception itsConstructionException;

    /**
     * Values go into locals first and are copied to the final fields in the finally block. A blank
     * final static must be assigned exactly once on every path, including the exception path.
     */
    static
    {
        Exception aConstructionException = null;
        String aUserSpecificRoamingSettingsPath = null;
        String aUserSpecificLocalSettingsPath = null;
        String aUserSpecificLocalLowSettingsPath = null;
        String aSharedLocalSettingsPath = null;
        String aUserSpecificDocumentPath = null;
        String aSharedLocalDocumentPath = null;
        String aUserJpiProfilePath = null;
        String aProgramFilesPath = null;
        String anX86ProgramFilesPath = null;
        String anX64ProgramFilesPath = null;
        boolean a64BitOS = false;
        boolean aWow64Process = false;
        boolean aIsVs2008CrtInstalled = false;
        File aFile = null;
        try
        {
            Properties aPropertySet = new Properties();
            ByteArrayOutputStream anOutputCapture = new ByteArrayOutputStream();
            ByteArrayOutputStream anErrorCapture = new ByteArrayOutputStream();
            // The helper executable is located in the native library subdirectory of the
            // application installation directory.
            String aName = DirectoryLocator.getApplicationInstallationDirectory() + File.separator + TorvodorApplicationDirectoryLocator.getNativeLibrarySubDirectory() + File.separator + "WindowsDirectoryLocatorCommand.exe";
            Process aProcess = Runtime.getRuntime().exec(aName);
            // Standard output and standard error are each drained on their own thread. If either
            // pipe filled up unread, the child process could block and neither join would return.
            Thread anOutputCopier = StreamCopier.createStreamCopierThread (aProcess.getInputStream(), anOutputCapture, "CommandOutputCopier");
            Thread anErrorCopier = StreamCopier.createStreamCopierThread (aProcess.getErrorStream(), anErrorCapture, "CommandErrorOutputCopier");
            anErrorCopier.start();
            anOutputCopier.start();
            // An interrupt during either join is swallowed, so parsing can then run on whatever
            // output was captured up to that point.
            try 
            {
                anOutputCopier.join();
            } 
            catch (InterruptedException e) { }
            try 
            {
                anErrorCopier.join();
            } 
            catch (InterruptedException e) { }
            // toString decodes the captured bytes with the platform default charset.
            BufferedReader aCommandResult = new BufferedReader(new StringReader(anOutputCapture.toString()));
            String aCommandErrorResult = anErrorCapture.toString();
            // Any text at all on standard error counts as failure, even when standard output holds
            // usable properties.
            if (aCommandErrorResult != null && aCommandErrorResult.length() > 0)
            {
                throw new RuntimeException ("WidnowsDirectoryLocatorCommand failed: " + aCommandErrorResult);
            }
            String aLine = null;
            // parsePropertyLine drops lines without '=' and lines with an empty key or value, so
            // such entries read back as null below.
            while ((aLine = aCommandResult.readLine()) != null)
            {
                // Each line is of the form key=value
                parsePropertyLine(aPropertySet, aLine);
            }
            
            // If the roaming path is missing, a NullPointerException is thrown. The catch below
            // stores it as the construction exception, and every accessor then fails.
            aUserSpecificRoamingSettingsPath = aPropertySet.getProperty("UserSpecificRoamingSettingsPath");
            if (aUserSpecificRoamingSettingsPath == null)
            {
                throw new NullPointerException("Unable to retrieve UserSpecificRoamingSettingsPath");
            }
            System.out.println("UserSpecificRoamingSettingsPath:" + aUserSpecificRoamingSettingsPath);
            
            aUserSpecificLocalSettingsPath = aPropertySet.getProperty("UserSpecificLocalSettingsPath");
            if (aUserSpecificLocalSettingsPath == null)
            {
                throw new NullPointerException("Unable to retrieve UserSpecificLocalSettingsPath");
            }
            System.out.println("UserSpecificLocalSettingsPath:" + aUserSpecificLocalSettingsPath);
            
            // Optional: stays null when the command does not report it, and no exception is
            // raised.
            aUserSpecificLocalLowSettingsPath = aPropertySet.getProperty("UserSpecificLocalLowSettingsPath");
            if (aUserSpecificLocalLowSettingsPath != null)
            {
                System.out.println("UserSpecificLocalLowSettingsPath:" + aUserSpecificLocalLowSettingsPath);
            }
            
            aSharedLocalSettingsPath = aPropertySet.getProperty("SharedLocalSettingsPath");
            if (aSharedLocalSettingsPath == null)
            {
                throw new NullPointerException("Unable to retrieve SharedLocalSettingsPath");
            }
            System.out.println("SharedLocalSettingsPath:" + aSharedLocalSettingsPath);
            
            aUserSpecificDocumentPath = aPropertySet.getProperty("UserSpecificDocumentPath");
            if (aUserSpecificDocumentPath == null)
            {
                throw new NullPointerException("Unable to retrieve UserSpecificDocumentPath");
            }
            System.out.println("UserSpecificDocumentPath:" + aUserSpecificDocumentPath);
            
            aSharedLocalDocumentPath = aPropertySet.getProperty("SharedLocalDocumentPath");
            if (aSharedLocalDocumentPath == null)
            {
                throw new NullPointerException("Unable to retrieve SharedLocalDocumentPath");
            }
            System.out.println("SharedLocalDocumentPath:" + aSharedLocalDocumentPath);
            
            // Required. If it is absent, the NullPointerException ends parsing, and the fields
            // after it keep their null or false defaults.
            aProgramFilesPath = aPropertySet.getProperty("ProgramFilesPath");
            if (aProgramFilesPath == null)
            {
                throw new NullPointerException("Unable to retrieve ProgramFilesPath");
            }
            System.out.println("ProgramFilesPath:" + aProgramFilesPath);
            
            // Optional, like the x64 path and USER_JPI_PROFILE below. Each stays null when not
            // reported.
            anX86ProgramFilesPath = aPropertySet.getProperty("SharedProgramFilesX86Path");
            if (anX86ProgramFilesPath != null)
            {
                System.out.println("SharedProgramFilesX86Path:" + anX86ProgramFilesPath);
            }
            
            anX64ProgramFilesPath = aPropertySet.getProperty("SharedProgramFilesX64Path");
            if (anX64ProgramFilesPath != null)
            {
                System.out.println("SharedProgramFilesX64Path:" + anX64ProgramFilesPath);
            }
            
            aUserJpiProfilePath = aPropertySet.getProperty("USER_JPI_PROFILE");
            if (aUserJpiProfilePath != null)
            {
                System.out.println("USER_JPI_PROFILE:" + aUserJpiProfilePath);
            }
            
            // True only for the text "true" in any letter case. A missing key or any other value
            // gives false.
            a64BitOS = "true".equalsIgnoreCase(aPropertySet.getProperty("Is64BitOS"));    
            aWow64Process = "true".equalsIgnoreCase(aPropertySet.getProperty("IsWow64Process"));
            aIsVs2008CrtInstalled = "true".equalsIgnoreCase(aPropertySet.getProperty("IsVs2008CrtInstalled"));
        }
        catch (Exception anException)
        {
            // Catching Exception here keeps class initialization from failing with
            // ExceptionInInitializerError. The failure is reported by each accessor instead.
            aConstructionException = anException;
        }
        finally
        {
            if (aFile != null)
            {
                aFile.delete();
            }
            // These assignments run in finally, so every final field is set on both the success
            // path and the failure path.
            itsConstructionException = aConstructionException;
            itsUserSpecificRoamingSettingsPath = aUserSpecificRoamingSettingsPath;
            itsUserSpecificLocalSettingsPath = aUserSpecificLocalSettingsPath;
            itsUserSpecificLocalLowSettingsPath = aUserSpecificLocalLowSettingsPath;
            itsSharedLocalSettingsPath = aSharedLocalSettingsPath;
            itsUserSpecificDocumentPath = aUserSpecificDocumentPath;
            itsSharedLocalDocumentPath = aSharedLocalDocumentPath;
            itsUserJpiProfilePath = aUserJpiProfilePath;
            itsProgramFilesPath = aProgramFilesPath;
            itsX86ProgramFilesPath = anX86ProgramFilesPath;
            itsX64ProgramFilesPath = anX64ProgramFilesPath;
            its64BitOS = a64BitOS;
            itsWow64Process = aWow64Process;
            itsIsVs2008CrtInstalled = aIsVs2008CrtInstalled;
        }
    }        

    /**
     * Get the source directory for user roaming data, equivalent to CSIDL_APPDATA in prior versions of Windows...
     *
     * @return the local directory associated with a user profile, typically /Documents and Settings/<UserName>/Application Data/
     */
    public String getUserSpecificRoamingSettingsPath()
    {
        // Throws on every call if static initialization failed. Otherwise it returns the value
        // cached at class load, so every instance sees the same values.
        checkConstructionException();
        return itsUserSpecificRoamingSettingsPath;
    }

    /**
     * Get the source directory for user local data, equivalent to CSIDL_LOCAL_APPDATA in prior versions of Windows...
     *
     * @return the local directory associated with a user profile, typically /Documents and Settings/<UserName>/Local Settings/Application Data/
     */
    public String getUserSpecificLocalSettingsPath()
    {
        checkConstructionException();
        return itsUserSpecificLocalSettingsPath;
    }

    /**
     * Get the source directory for user local data that is not peristed to the server, equivalent to FOLDERID_LocalAppDataLow in 
     * current versions of Windows...
     *
     * @return the local directory associated with a user profile, typically <UserName>/AppData/LocalLow/
     */
    public String getUserSpecificLocalLowSettingsPath()
    {
        checkConstructionException();
        return itsUserSpecificLocalLowSettingsPath;
    }

    /**
     * Returns the same path as {@link #getUserSpecificLocalSettingsPath()}.
     * 
     * @return the local directory associated with a user profile, typically /Documents and Settings/<UserName>/Local Settings/Application Data/
     */
    public String getUserSpecificLocalDocumentsPath()
    {
        checkConstructionException();
        return itsUserSpecificLocalSettingsPath; 
    }

    /**
     * Get the local directory associated with a common profile
     *
     * @return the local directory path associated with a common profile, typically /Documents and Settings/All Users/Application Data/ 
     */
    public String getSharedLocalSettingsPath()
    {
        checkConstructionException();
        return itsSharedLocalSettingsPath;
    }

    /**
     * Get the directory associated with user document data.
     *
     * @return directory associated with user document data
     */
    public String getUserSpecificDocumentPath()
    {
        checkConstructionException();
        return itsUserSpecificDocumentPath;
    }
    
    /**
     * Get the directory associated with user document data that is shared
     * 
     * @return the directory associated with user document data that is shared, typically C:\Users\Public
     */
    public String getSharedLocalDocumentPath()
    {
        checkConstructionException();
        return itsSharedLocalDocumentPath;
    }

    /**
     * Get the user java plugin executable profile path
     * 
     * @return the user java plugin executable profile path, typically <UserName>/.jpi_profile
     */
    public String getUserJpiProfilePath()
    {
        checkConstructionException();
        return itsUserJpiProfilePath;
    }

    /**
     * Get the program files path
     * 
     * @return the program files path, typically c:/Program Files
     */
    public String getProgramFilesPath()
    {
        checkConstructionException();
        return itsProgramFilesPath;
    }

    /**
     * Get the X86 program files path
     * 
     * @return the X86 program files path, typically c:/Program Files (x86)
     */
    public String getX86ProgramFilesPath()
    {
        checkConstructionException();
        return itsX86ProgramFilesPath;
    }

    /**
     * Get the X64 program files path
     * 
     * @return the X64 program files path, typically c:/Program Files (x64)
     */
    
    public String getX64ProgramFilesPath()
    {
        checkConstructionException();
        return itsX64ProgramFilesPath;
    }
    
    /**
     * Is this a 64 bit OS.
     * 
     * @return is 64 bit OS
     */
    public boolean is64BitOS()
    {
        checkConstructionException();
        return its64BitOS;
    }
    
    /**
     * Is this process a Wow64 process.
     * 
     * @return is WOW64 process
     */
    public boolean isWow64Process()
    {
        checkConstructionException();
        return itsWow64Process;
    }
    
    /**
     * Is the VC2008 run time installed on this machine.
     * 
     * @return whether the VS2008 CRT is installed
     */
    public boolean isVs2008CrtInstalled()
    {
        checkConstructionException();
        return itsIsVs2008CrtInstalled;
    }
    
    /**
     * Rethrows the exception from static initialization when a public accessor is called.
     * 
     * @throws RuntimeException if exception occurred during construction
     */
    private void checkConstructionException() throws RuntimeException
    {
        if (itsConstructionException != null)
        {
            // The stored exception is attached as the cause. A new wrapper is created on each
            // call.
            throw new RuntimeException ("Exception occurred during initialization", itsConstructionException);
        }
    }

    /**
     * Parse the line and set the property.
     * The line must be of the following format:
     *   key=value
     *   
     * @param theProperties the set of properties to be set
     * @param theLine       the line to be parsed.
     */
    private static void parsePropertyLine(Properties theProperties, String theLine)
    {
        // Only the first '=' splits the line, so the value may itself contain '='. For example,
        // "A=b=c" gives key "A" and value "b=c".
        int anIndex = theLine.indexOf('=');
        if (anIndex != -1)
        {
            String aKey = theLine.substring(0, anIndex).trim();
            if (aKey.length() > 0)
            {
                String aValue = null;
                // indexOf never returns an index past the last character, so this holds whenever
                // '=' was found. A line such as "Key=" gives an empty substring.
                if (anIndex < theLine.length())
                {
                    aValue = theLine.substring(anIndex + 1).trim();
                    if (aValue.length() == 0)
                    {
                        // An empty or whitespace-only value is not stored, so getProperty returns
                        // null for it, the same as for an absent key.
                        aValue = null; 
                    }
                }
                if (aValue != null)
                {
                    // If a key appears on several lines, the last one wins.
                    theProperties.setProperty(aKey, aValue);
                }
            }
        }
    }
}
