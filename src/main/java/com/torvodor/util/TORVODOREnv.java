package com.torvodor.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.log4j.Logger;

/**
 * The operating system's environment as the viewer needs it: environment variables, the
 * processes of the user, the user session that runs a process or holds a local TCP connection,
 * the Windows registry and the signature of installers. On Windows the system's own commands
 * (reg, tasklist, netstat, PowerShell) do the work; on Linux the /proc file system gives
 * processes and sessions. Registry results follow the Win32 error codes: 0 for success, 2 for
 * a key that isn't there.
 */
public class TORVODOREnv
{
    /** The Win32 code of success. */
    public static final int ERROR_SUCCESS = 0;

    /** The Win32 code of a registry key or value that isn't there. */
    public static final int ERROR_FILE_NOT_FOUND = 2;

    /** The Win32 code of an operation the system doesn't support, such as the registry off Windows. */
    public static final int ERROR_NOT_SUPPORTED = 50;

    private static final Logger itsLogger = Logger.getLogger(TORVODOREnv.class);

    private static final boolean itsWindows = System.getProperty("os.name", "").toLowerCase().startsWith("windows");

    /** Variables set by putEnv, which a running JVM can't write to its own environment. */
    private static final Map<String, String> itsEnvironment = new HashMap<String, String>();

    private TORVODOREnv()
    {
    }

    /**
     * @return the value of the environment variable, as putEnv last set it, or null.
     */
    public static synchronized String getEnv(String theName)
    {
        return itsEnvironment.containsKey(theName) ? itsEnvironment.get(theName) : System.getenv(theName);
    }

    /**
     * Sets an environment variable, given as "NAME=value", for getEnv and the processes the
     * viewer starts through it.
     */
    public static synchronized void putEnv(String theAssignment)
    {
        int anEquals = theAssignment.indexOf('=');
        if (anEquals > 0)
        {
            itsEnvironment.put(theAssignment.substring(0, anEquals), theAssignment.substring(anEquals + 1));
        }
    }

    /**
     * @return the number of the current user's processes whose executable has the name, e.g.
     *         "aViewerLaunchService.exe", the case ignored.
     */
    public static int getUserProcessCount(String theProcessName)
    {
        Optional<String> aUser = ProcessHandle.current().info().user();
        int aCount = 0;
        for (ProcessHandle aProcess : (Iterable<ProcessHandle>) ProcessHandle.allProcesses()::iterator)
        {
            ProcessHandle.Info anInfo = aProcess.info();
            if (anInfo.command().isPresent() && anInfo.user().equals(aUser)
                && Paths.get(anInfo.command().get()).getFileName().toString().equalsIgnoreCase(theProcessName))
            {
                aCount++;
            }
        }
        return aCount;
    }

    /**
     * @return the user session of the viewer's process, or -1 if it can't be found.
     */
    public static long getWSessionID()
    {
        return getSessionIDOfProcess(ProcessHandle.current().pid());
    }

    /**
     * Finds the user session of the process at the other end of a local TCP connection.
     *
     * @param theRemotePort the port of the connecting process.
     * @param theLocalPort the port the viewer accepted the connection on.
     * @return the session, or -1 if it can't be found.
     */
    public static long getSessionIDByConnection(int theRemotePort, int theLocalPort)
    {
        long aPid = itsWindows ? getWindowsConnectionPid(theRemotePort, theLocalPort) : getLinuxConnectionPid(theRemotePort, theLocalPort);
        return aPid < 0 ? -1 : getSessionIDOfProcess(aPid);
    }

    /**
     * @return the data of the registry value ("" names the key's default value), or null if
     *         it isn't there.
     */
    public static String getRegistryValue(String theRoot, String theKey, String theName)
    {
        if (!itsWindows)
        {
            return null;
        }
        Result aResult = run("reg", "query", theRoot + "\\" + theKey, theName.isEmpty() ? "/ve" : "/v", theName.isEmpty() ? null : theName);
        if (aResult.itsExitCode != 0)
        {
            return null;
        }
        for (String aLine : aResult.itsOutput.split("\\r?\\n"))
        {
            String[] aFields = aLine.trim().split("\\s{2,}|\\t", 3);
            if (aFields.length >= 2 && aFields[1].startsWith("REG_"))
            {
                return aFields.length > 2 ? aFields[2] : "";
            }
        }
        return null;
    }

    /**
     * @return the names of the subkeys of the key, or null if it isn't there.
     */
    public static String[] getRegistrySubKeys(String theRoot, String theKey)
    {
        if (!itsWindows)
        {
            return null;
        }
        String aKey = theRoot + "\\" + theKey;
        Result aResult = run("reg", "query", aKey);
        if (aResult.itsExitCode != 0)
        {
            return null;
        }
        List<String> aSubKeys = new ArrayList<String>();
        for (String aLine : aResult.itsOutput.split("\\r?\\n"))
        {
            if (aLine.regionMatches(true, 0, aKey + "\\", 0, aKey.length() + 1))
            {
                aSubKeys.add(aLine.substring(aKey.length() + 1).trim());
            }
        }
        return aSubKeys.toArray(new String[aSubKeys.size()]);
    }

    /**
     * @return ERROR_SUCCESS if the key is there, else ERROR_FILE_NOT_FOUND.
     */
    public static int isRegistryKeyExists(String theRoot, String theKey)
    {
        return itsWindows && run("reg", "query", theRoot + "\\" + theKey).itsExitCode == 0 ? ERROR_SUCCESS : ERROR_FILE_NOT_FOUND;
    }

    /**
     * Creates the key.
     * @return ERROR_SUCCESS, or the error.
     */
    public static int createRegistryKey(String theRoot, String theKey)
    {
        if (!itsWindows)
        {
            return ERROR_NOT_SUPPORTED;
        }
        return run("reg", "add", theRoot + "\\" + theKey, "/f").itsExitCode;
    }

    /**
     * Sets a string value of the key ("" names the key's default value).
     * @return ERROR_SUCCESS, or the error.
     */
    public static int createRegistryValue(String theRoot, String theKey, String theName, String theValue)
    {
        if (!itsWindows)
        {
            return ERROR_NOT_SUPPORTED;
        }
        return run("reg", "add", theRoot + "\\" + theKey, theName.isEmpty() ? "/ve" : "/v", theName.isEmpty() ? null : theName,
            "/t", "REG_SZ", "/d", theValue, "/f").itsExitCode;
    }

    /**
     * Verifies that the file carries a valid Authenticode signature of the vendor.
     * @throws SecurityException if it doesn't, or the signature can't be verified here.
     */
    public static void verifyExecutableSignature(String theFile, String theVendor)
    {
        if (!itsWindows)
        {
            throw new SecurityException("The signature of " + theFile + " can only be verified on Windows");
        }
        String aPath = theFile.replace("'", "''");
        Result aResult = run("powershell", "-NoProfile", "-Command", "$s = Get-AuthenticodeSignature -LiteralPath '" + aPath
            + "'; $s.Status; $s.SignerCertificate.GetNameInfo('SimpleName', $false)");
        String[] aLines = aResult.itsOutput.trim().split("\\r?\\n");
        if (aResult.itsExitCode != 0 || aLines.length < 2 || !"Valid".equals(aLines[0].trim()) || !theVendor.equals(aLines[1].trim()))
        {
            throw new SecurityException("The file " + theFile + " is not validly signed by " + theVendor);
        }
    }

    private static long getSessionIDOfProcess(long thePid)
    {
        if (itsWindows)
        {
            // tasklist's CSV: "Image Name","PID","Session Name","Session#","Mem Usage"
            Result aResult = run("tasklist", "/FI", "PID eq " + thePid, "/FO", "CSV", "/NH");
            String[] aFields = aResult.itsOutput.trim().split("\",\"");
            return aResult.itsExitCode == 0 && aFields.length >= 4 ? parseLong(aFields[3]) : -1;
        }
        try
        {
            return parseLong(new String(Files.readAllBytes(Paths.get("/proc", Long.toString(thePid), "sessionid"))));
        }
        catch (IOException anException)
        {
            return -1;
        }
    }

    private static long getWindowsConnectionPid(int theRemotePort, int theLocalPort)
    {
        // netstat lines: "TCP  127.0.0.1:50000  127.0.0.1:8080  ESTABLISHED  1234"
        for (String aLine : run("netstat", "-ano", "-p", "TCP").itsOutput.split("\\r?\\n"))
        {
            String[] aFields = aLine.trim().split("\\s+");
            if (aFields.length == 5 && aFields[1].endsWith(":" + theRemotePort) && aFields[2].endsWith(":" + theLocalPort))
            {
                return parseLong(aFields[4]);
            }
        }
        return -1;
    }

    private static long getLinuxConnectionPid(int theRemotePort, int theLocalPort)
    {
        String anInode = null;
        for (String aTable : new String[] {"/proc/net/tcp", "/proc/net/tcp6"})
        {
            try
            {
                // The fields: number, local address:port, remote address:port, state, ..., inode (10th)
                for (String aLine : Files.readAllLines(Paths.get(aTable)))
                {
                    String[] aFields = aLine.trim().split("\\s+");
                    if (aFields.length > 9 && aFields[1].endsWith(String.format(":%04X", theRemotePort))
                        && aFields[2].endsWith(String.format(":%04X", theLocalPort)))
                    {
                        anInode = aFields[9];
                    }
                }
            }
            catch (IOException anException)
            {
                // The table isn't there, e.g. without IPv6.
            }
        }
        if (anInode == null)
        {
            return -1;
        }
        String aSocket = "socket:[" + anInode + "]";
        try (DirectoryStream<Path> aProcesses = Files.newDirectoryStream(Paths.get("/proc"), "[0-9]*"))
        {
            for (Path aProcess : aProcesses)
            {
                try (DirectoryStream<Path> aDescriptors = Files.newDirectoryStream(aProcess.resolve("fd")))
                {
                    for (Path aDescriptor : aDescriptors)
                    {
                        if (aSocket.equals(Files.readSymbolicLink(aDescriptor).toString()))
                        {
                            return Long.parseLong(aProcess.getFileName().toString());
                        }
                    }
                }
                catch (IOException | SecurityException anException)
                {
                    // Another user's process, or one that ended meanwhile.
                }
            }
        }
        catch (IOException anException)
        {
            itsLogger.warn("Unable to list the processes", anException);
        }
        return -1;
    }

    private static long parseLong(String theText)
    {
        try
        {
            return Long.parseLong(theText.replace("\"", "").trim());
        }
        catch (NumberFormatException anException)
        {
            return -1;
        }
    }

    /**
     * The exit code and output of a command.
     */
    private static class Result
    {
        private final int itsExitCode;
        private final String itsOutput;

        Result(int theExitCode, String theOutput)
        {
            itsExitCode = theExitCode;
            itsOutput = theOutput;
        }
    }

    /**
     * Runs a command, leaving out null arguments.
     */
    private static Result run(String... theCommand)
    {
        List<String> aCommand = new ArrayList<String>();
        for (String anArgument : theCommand)
        {
            if (anArgument != null)
            {
                aCommand.add(anArgument);
            }
        }
        try
        {
            Process aProcess = new ProcessBuilder(aCommand).redirectErrorStream(true).start();
            aProcess.getOutputStream().close();
            ByteArrayOutputStream anOutput = new ByteArrayOutputStream();
            try (InputStream anInput = aProcess.getInputStream())
            {
                anInput.transferTo(anOutput);
            }
            return new Result(aProcess.waitFor(), anOutput.toString(Charset.defaultCharset().name()));
        }
        catch (IOException anException)
        {
            itsLogger.warn("Unable to run " + aCommand.get(0), anException);
            return new Result(-1, "");
        }
        catch (InterruptedException anException)
        {
            Thread.currentThread().interrupt();
            return new Result(-1, "");
        }
    }
}
