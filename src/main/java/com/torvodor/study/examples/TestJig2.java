/*
 * Benchmarks loading study images from a study server over HTTP and prints timings to standard
 * output. getStudyInfo runs a ServerStudyInfoQuery for one study. main, like main2, passes that
 * result to testImageLoaderFromStudyInfo, which queues one image loading request for a pool of
 * ImageLoader threads and times how long it takes until a completed request can be taken. test9
 * and test9Native fetch a text list of file paths and then request every listed file, either
 * through copyUrlToFile or through ServerFileSource connections. testImageFrameLoader starts a
 * pool of ImageFrameLoader threads over a shared request list and reports each request's status,
 * and each test method catches and prints any Exception itself.
 */
package com.torvodor.study.examples;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.loader.DefaultImageFrameLoadingRequest;
import com.torvodor.study.loader.DefaultImageLoadingRequest;
import com.torvodor.study.loader.ImageFrameLoader;
import com.torvodor.study.loader.ImageLoader;
import com.torvodor.study.loader.ImageLoadingRequest;
import com.torvodor.study.model.StudyInfo;
import com.torvodor.study.query.ServerStudyInfoQuery;
import com.torvodor.study.util.ServerFileSource;
import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.util.MultisiteAuthenticator;
import com.torvodor.util.ServerInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.LinkedList;

public class TestJig2
{

    /**
     * Times one pass of testImageLoaderFromStudyInfo for each loader count in [aMinLoaderCount,
     * aMaxLoaderCount), with aMaxRuns runs per count; the study is queried once beforehand and
     * shared by all runs.
     */
    public static void main(String[] theArgs)
        {
        try
            {
            // With min 1 and max 2 the aTime array has length 1 and the outer loop runs once with
            // a single loader; raising aMaxLoaderCount to 5 would time 1, 2, 3 and 4 loaders into
            // slots 0 to 3.
            int aMinLoaderCount = 1;
            int aMaxLoaderCount = 2;
            int aMaxRuns = 1;
            long[] aTime = new long[aMaxLoaderCount - aMinLoaderCount];
        	// A null result is passed on as is; testImageLoaderFromStudyInfo then throws on
        	// getStudy and prints that exception in its own catch.
        	StudyInfo aStudyInfo = getStudyInfo("http://study-server.example/", "1.2.840.113837.3167734125.20051110123744.4", "USERNAME:PASSWORD");
            for(int anIndex = aMinLoaderCount; anIndex < aMaxLoaderCount; anIndex++)
                {
                // Each slot first holds the start time and is then overwritten with the elapsed
                // time, so the slot index is the loader count minus aMinLoaderCount.
                aTime[anIndex - aMinLoaderCount] = System.currentTimeMillis();
                for(int anIndex2 = 0; anIndex2 < aMaxRuns; anIndex2++)
                    {
                    // The 5 second pause between runs of the same loader count falls inside the
                    // timed span, so the total includes (aMaxRuns - 1) * 5000 ms of sleeping.
                    if(anIndex2 > 0)
                        { Thread.sleep(5000L); }
                    System.out.println("Test: read demo files (via ImageFrameLoader - " + anIndex + " ImageLoaders) to memory");
                    testImageLoaderFromStudyInfo(theArgs, aStudyInfo, "http://study-server.example/", "USERNAME", "PASSWORD", anIndex);
                    }
                aTime[anIndex - aMinLoaderCount] = System.currentTimeMillis() - aTime[anIndex - aMinLoaderCount];
                }
            for(int anIndex = aMinLoaderCount; anIndex < aMaxLoaderCount; anIndex++)
	            {
	            // Per-run time uses integer division by aMaxRuns, e.g. 12345 ms over 2 runs prints
	            // 6172.
	            System.out.println(anIndex + " threads = " + aTime[anIndex - aMinLoaderCount] + " ms (" + (aTime[anIndex - aMinLoaderCount] / aMaxRuns) + " ms per run)");
	            }
            }
        catch(Exception anException)
            {
            anException.printStackTrace();
            }
        }

    /**
     * Runs the same sequence as main, with the counters named as thread counts; main does not call
     * it.
     */
    public static void main2(String[] theArgs)
        {
        try
            {
            int aMinThreadCount = 1;
            int aMaxThreadCount = 2;
            int aMaxRuns = 1;
            long[] aTime = new long[aMaxThreadCount - aMinThreadCount];
        	StudyInfo aStudyInfo = getStudyInfo("http://study-server.example/", "1.2.840.113837.3167734125.20051110123744.4", "USERNAME:PASSWORD");
            for(int anIndex = aMinThreadCount; anIndex < aMaxThreadCount; anIndex++)
                {
                aTime[anIndex - aMinThreadCount] = System.currentTimeMillis();
                for(int anIndex2 = 0; anIndex2 < aMaxRuns; anIndex2++)
                    {
                    if(anIndex2 > 0)
                        { Thread.sleep(5000L); }
                    System.out.println("Test: read demo files (via ImageFrameLoader - " + anIndex + " ImageLoaders) to memory");
                    testImageLoaderFromStudyInfo(theArgs, aStudyInfo, "http://study-server.example/", "USERNAME", "PASSWORD", anIndex);
                    }
                aTime[anIndex - aMinThreadCount] = System.currentTimeMillis() - aTime[anIndex - aMinThreadCount];
                }
            for(int anIndex = aMinThreadCount; anIndex < aMaxThreadCount; anIndex++)
	            {
	            System.out.println(anIndex + " threads = " + aTime[anIndex - aMinThreadCount] + " ms (" + (aTime[anIndex - aMinThreadCount] / aMaxRuns) + " ms per run)");
	            }
            }
        catch(Exception anException)
            {
            anException.printStackTrace();
            }
        }

    /**
     * Queries the server for one study and returns its StudyInfo, or null when the query returns
     * null or anything in the method throws; a null server URL or study UID is replaced by a
     * built-in default, and a null authorization falls back to the default user:password string.
     */
    static StudyInfo getStudyInfo(String theServerURL, String theStudyInstanceUID, String theAuthorization)
        {
        try
        {
            // Each get/set pair keeps a value already set for the property and otherwise installs
            // the named implementation class, then writes it back, so later JAXP and SAX factory
            // lookups that read these system properties resolve to a fixed implementation unless
            // the caller chose one.
            String aProperty = System.getProperty("javax.xml.parsers.DocumentBuilderFactory",
                                                  "org.apache.xerces.jaxp.DocumentBuilderFactoryImpl");
            System.setProperty("javax.xml.parsers.DocumentBuilderFactory", aProperty);
            aProperty = System.getProperty("javax.xml.parsers.SAXParserFactory",
                                           "org.apache.xerces.jaxp.SAXParserFactoryImpl");
            System.setProperty("javax.xml.parsers.SAXParserFactory", aProperty);
            aProperty = System.getProperty("org.xml.sax.driver", "org.apache.xerces.parsers.SAXParser");
            System.setProperty("org.xml.sax.driver", aProperty);
            aProperty = System.getProperty("org.apache.xerces.xni.parser.XMLParserConfiguration",
                                           "org.apache.xerces.parsers.IntegratedParserConfiguration");
            System.setProperty("org.apache.xerces.xni.parser.XMLParserConfiguration", aProperty);
            aProperty = System.getProperty("org.apache.xml.dtm.DTMManager",
                                           "org.apache.xml.dtm.ref.DTMManagerDefault");
            System.setProperty("org.apache.xml.dtm.DTMManager", aProperty);
            aProperty = System.getProperty("javax.xml.transform.TransformerFactory",
                                           "org.apache.xalan.processor.TransformerFactoryImpl");
            System.setProperty("javax.xml.transform.TransformerFactory", aProperty);
        if(theServerURL == null)
            { theServerURL = "http://study-server.example/"; }
        if(theStudyInstanceUID == null)
            { theStudyInstanceUID = "1.2.840.113837.3167734125.20051110123744.4"; }
        String            aRootURL = theServerURL;
        String            aStudyInstanceUID = theStudyInstanceUID;
        // The authorization string is user, colon, password; a non-null theAuthorization replaces
        // it whole rather than being appended.
        StringBuffer      aBuffer = new StringBuffer("USERNAME");
        aBuffer.append(":");
        aBuffer.append("PASSWORD");
        if(theAuthorization != null)
            { aBuffer = new StringBuffer(theAuthorization); }
        // theServerURL and theStudyInstanceUID, defaulted above if null, are passed directly,
        // along with the image cache directory from TorvodorApplicationDirectoryLocator.
        ServerStudyInfoQuery aQuery = new ServerStudyInfoQuery(theServerURL, aBuffer.toString(), theStudyInstanceUID,
        		TorvodorApplicationDirectoryLocator.getImageCachePathFile(), true, true);
        // Only execute is timed, so the printed figure leaves out the property setup and query
        // construction.
        long aTime = System.currentTimeMillis();
        StudyInfo aStudyInfo = aQuery.execute();
        aTime = System.currentTimeMillis() - aTime;
        // The patient line is printed only for a non-null result, while the timing line is printed
        // in both cases.
        if(aStudyInfo != null)
            { System.out.println("Patient: " + aStudyInfo.getPatient().getDisplayName()); }
        System.out.println("Read/Query/parse study XML took " + aTime + " millisec");
        return aStudyInfo;
        }
    catch(Exception anException)
        {
        anException.printStackTrace();
        }
        // Reached only after an exception has been printed.
        return null;
        }


    /**
     * Fetches a text list of file paths from the server and then transfers each listed file in
     * turn through copyUrlToFile without saving it, printing the time taken for the list and for
     * the transfers.
     */
    public static void test9(String[] theArgs) throws Exception
        {
        try
            {
            String            aRootURL = "http://study-server.example/";
            StringBuffer      aBuffer = new StringBuffer("USERNAME");
            aBuffer.append(":");
            aBuffer.append("PASSWORD");
            String            anAuthorization = aBuffer.toString();
            String aURLString = null;
            URL aURL = null;
            // The list file holds one path per line, each relative to aRootURL.
            aURLString = aRootURL + "/demo-patients/RAD1773334870/s1.txt";
            aURL = new URL(aURLString);
            long aTime = System.currentTimeMillis();
            URLConnection    aConnection = aURL.openConnection();
            aConnection.setUseCaches(false);
            aConnection.setDoOutput(false);
            aConnection.setDoInput(true);
            // Authorization is set before getInputStream because request headers must be in place
            // before the connection sends its request.
            AuthenticationUtils.setBasicAuthIfNoCookie(anAuthorization, aConnection);
            InputStream aStream = null;
            String[] aFileList = null;
            try
                {
                aStream = aConnection.getInputStream();
                BufferedReader aReader = new BufferedReader(new InputStreamReader(aStream));
                LinkedList aList = new LinkedList();
                String aLine = null;
                // Each line becomes one path, with backslashes turned into forward slashes so they
                // form URL paths, e.g. a\b.dcm becomes a/b.dcm.
                while((aLine = aReader.readLine()) != null)
                    { aList.add(aLine.replace('\\', '/')); }
                // toArray with a pre-sized array fills and returns that same array, giving a
                // String[] of the list's size.
                aFileList = new String[aList.size()];
                aFileList = (String[])aList.toArray(aFileList);
                aTime = System.currentTimeMillis() - aTime;
	            System.out.println("Read/parse file list took " + aTime + " millisec");
                }
            finally
                {
                // Closing happens in finally so the stream is released even when reading throws;
                // close failures are ignored.
                if(aStream != null)
                    { try { aStream.close(); } catch(Exception e) {} }
                }

            aTime = System.currentTimeMillis();
            // Each path is appended directly to aRootURL; copyUrlToFile throws once a transfer
            // fails for good, which ends the loop and jumps to the catch below.
            for(int anIndex = 0; anIndex < aFileList.length; anIndex++)
                {
                String aFilename = aFileList[anIndex];
                aURLString = aRootURL + aFilename;
                aURL = new URL(aURLString);
                // A null destination makes copyUrlToFile read the whole body into its buffer
                // without writing a file.
                copyUrlToFile(aURL, anAuthorization, null);
                }
            aTime = System.currentTimeMillis() - aTime;
            // msec/file is aTime / count as a float, and files/second is count / (aTime / 1000.0)
            // truncated to int, e.g. 200 files in 4000 ms print 20.0 msec/file and 50
            // files/second.
            System.out.println("Read (via http) to memory (no parse) " + aFileList.length + " demo files took " +
                    aTime + " millisec (" + ((float)aTime / aFileList.length) + " msec/file " + (int)(aFileList.length /
                    (aTime / 1000.0)) + " files/second)");
            }
        catch(Exception anException)
            {
            anException.printStackTrace();
            }
        }

    /**
     * Downloads the same list as test9, but then fetches each listed file through
     * ServerFileSource.getServerFileURLConnection and opens and closes its input stream at once,
     * so the timing covers getting each response rather than copying its body.
     */
    public static void test9Native(String[] theArgs) throws Exception
        {
        try
            {
            String            aRootURL = "http://study-server.example/";
            StringBuffer      aBuffer = new StringBuffer("USERNAME");
            aBuffer.append(":");
            aBuffer.append("PASSWORD");
            String            anAuthorization = aBuffer.toString();
            String aURLString = null;
            URL aURL = null;
            aURLString = aRootURL + "/demo-patients/RAD1773334870/s1.txt";
            aURL = new URL(aURLString);
            long aTime = System.currentTimeMillis();
	        HttpURLConnection aConnection = (HttpURLConnection)aURL.openConnection();
            aConnection.setUseCaches(false);
            aConnection.setDoOutput(false);
            aConnection.setDoInput(true);
            AuthenticationUtils.setBasicAuthIfNoCookie(anAuthorization, aConnection);
            InputStream aStream = null;
            String[] aFileList = null;
            try
                {
                aStream = aConnection.getInputStream();
                BufferedReader aReader = new BufferedReader(new InputStreamReader(aStream));
                LinkedList aList = new LinkedList();
                String aLine = null;
                while((aLine = aReader.readLine()) != null)
                    { aList.add(aLine.replace('\\', '/')); }
                aFileList = new String[aList.size()];
                aFileList = (String[])aList.toArray(aFileList);
                aTime = System.currentTimeMillis() - aTime;
	            System.out.println("Read/parse file list took " + aTime + " millisec");
                }
            finally
                {
                if(aStream != null)
                    { try { aStream.close(); } catch(Exception e) {} }
                // Unlike test9, the list connection is also disconnected here.
                if(aConnection != null)
                    { try { aConnection.disconnect(); } catch(Exception e) {} }
                }

            TestJig2 aTestJig = new TestJig2();
            byte[] aByteBuffer = new byte[16384];
            aTime = System.currentTimeMillis();
            for(int anIndex = 0; anIndex < aFileList.length; anIndex++)
                {
                String aFilename = aFileList[anIndex];
                aURLString = aRootURL + aFilename;
                aURL = new URL(aURLString);
                // No finally guards these per-file calls; an exception from getInputStream ends
                // the loop and goes to the outer catch.
                aConnection = ServerFileSource.getServerFileURLConnection(aURL.toExternalForm(), anAuthorization);
                aStream = aConnection.getInputStream();
                aStream.close();
                aConnection.disconnect();
                }
            aTime = System.currentTimeMillis() - aTime;
            System.out.println("Read (via http) to memory (no parse) " + aFileList.length + " demo files took " + aTime +
            		" millisec (" + ((float)aTime / aFileList.length) + " msec/file " + (int)(aFileList.length /
                    (aTime / 1000.0)) + " files/second (native))");
            }
        catch(Exception anException)
            {
            anException.printStackTrace();
            }
        }

    /**
     * Reads the server's path list, then runs theThreadCount ImageFrameLoader threads over a
     * shared request list and reports the status of each request; the root URL and credentials for
     * the list are fixed inside, and theServerRootURL only builds the ServerInfo array.
     */
    public static void testImageFrameLoader(String[] theArgs, StudyInfo theStudyInfo, String theServerRootURL,
                                  String theUsername, String thePassword, int theThreadCount) throws Exception
        {
        try
            {
            ImageFrameLoader[] aLoaderList = new ImageFrameLoader[theThreadCount];
            String            aRootURL = "http://study-server.example/";
            StringBuffer      aBuffer = new StringBuffer("USERNAME");
            aBuffer.append(":");
            aBuffer.append("PASSWORD");
            String            anAuthorization = aBuffer.toString();
            String aURLString = null;
            URL aURL = null;
            aURLString = aRootURL + "/demo-patients/RAD1773334870/s1.txt";
            aURL = new URL(aURLString);
            // The list-read time includes opening the connection as well as reading every line.
            long aTime = System.currentTimeMillis();
            HttpURLConnection    aConnection = (HttpURLConnection)aURL.openConnection();

            aConnection.setUseCaches(false);
            aConnection.setDoOutput(false);
            aConnection.setDoInput(true);
            AuthenticationUtils.setBasicAuthIfNoCookie(anAuthorization, aConnection);
            InputStream aStream = null;
            LinkedList aFileList = new LinkedList();
            try
                {
                aStream = aConnection.getInputStream();
                BufferedReader aReader = new BufferedReader(new InputStreamReader(aStream));
                // The ServerInfo array names theServerRootURL as the only server for the requests
                // built in the loop below.
                ServerInfo[] aServerList = { new ServerInfo(theServerRootURL) };
                synchronized(aFileList)
                    {
                    String aLine = null;
                    while((aLine = aReader.readLine()) != null)
                        {
                        new DefaultImageLoadingRequest(
                            theStudyInfo.getStudy(), aServerList, false, 1, PreferenceManager.getInstance().hasPrivilege(
                            "vw.canviewlosslessbydefault"), true, true, true, true, true);
                        }
                    }
                aTime = System.currentTimeMillis() - aTime;
	            System.out.println("Read/parse file list took " + aTime + " millisec");
                }
            finally
                {
                if(aStream != null)
                    { try { aStream.close(); } catch(Exception e) {} }
                if(aConnection != null)
                    { try { aConnection.disconnect(); } catch(Exception e) {} }
                }

            try
                {
                // aSize is taken before the loaders start, so the rate reflects the list as it
                // stood at that moment.
                int aSize = aFileList.size();
                // The clone is taken before any loader runs, so the report below walks every
                // queued request, whatever the loaders do to the shared list.
                LinkedList aRequestList = (LinkedList)aFileList.clone();
                ArrayDeque aCompletedList = new ArrayDeque();
                for(int anIndex = 0; anIndex < aLoaderList.length; anIndex++)
                    { aLoaderList[anIndex] = new ImageFrameLoader(0, aFileList, aCompletedList); }
                aTime = System.currentTimeMillis();
                // If a start throws, the method returns at once; the finally below still asks
                // every constructed loader to terminate, including those already started.
                for(int anIndex = 0; anIndex < aLoaderList.length; anIndex++)
                    {
                    try
                        { aLoaderList[anIndex].start(); }
                    catch(Exception anException)
                        {
                        anException.printStackTrace();
                        return;
                        }
                    }
                // notifyAll on the aFileList monitor wakes any thread waiting on that list, and it
                // is called only after all loaders have been started.
                synchronized(aFileList)
                    { aFileList.notifyAll(); }
                // Waiting on each loader in turn means the clock stops only after the last one
                // reports inactive.
                for(int anIndex = 0; anIndex < aLoaderList.length; anIndex++)
                    { aLoaderList[anIndex].waitForInactive(); }
                aTime = System.currentTimeMillis() - aTime;
                // The figures use float, e.g. 500 files in 2000 ms give 4.0 msec/file and 250.0
                // files/second.
                System.out.println("Read " + aSize + " files took " + aTime + " millisec (" + ((float)aTime / aSize) + " msec/file " +
                        ((float)(aSize / (aTime / 1000.0))) + " files/second (threaded - " + theThreadCount + " threads))");
                Iterator aCompletionList = aRequestList.iterator();
                int anIndex = 0;
                int aCompletedCount = 0;
                while(aCompletionList.hasNext())
                    {
                    DefaultImageFrameLoadingRequest aRequest = (DefaultImageFrameLoadingRequest)aCompletionList.next();
                    // Status 2 is the only status counted as completed; any other request is
                    // printed with its index, its status and its servers.
                    if(aRequest.getStatus() != 2)
                        {
                        System.out.print(anIndex + " " + aRequest + " Status: " + aRequest.getStatus());
                        ServerInfo[] aList = aRequest.getServerInfo();
                        if(aList == null)
                            { System.out.print(" ServerInfo: none present"); }
                        else
                            {
                            for(int aServerIndex = 0; aServerIndex < aList.length; aServerIndex++)
                                { System.out.print(" Server[" + aServerIndex + "] = " + aList[aServerIndex].toString()); }
                            }
                        System.out.println();
                        // A stored throwable's stack trace is printed only when the status is 5.
                        if(aRequest.getStatus() == 5 &&
                                aRequest.getThrowable() != null)
                            {
                            System.out.println("Error: ");
                            aRequest.getThrowable().printStackTrace();
                            }
                        }
                    else
                        { aCompletedCount++; }
                    anIndex++;
                    }
                System.out.println("Successfully completed " + aCompletedCount + " of " + aRequestList.size());
                }
            catch(Throwable aThrowable)
                { throw aThrowable; }
            finally
                {
                // This finally also runs after the catch above rethrows, so loaders shut down
                // before the failure reaches the outer catch; termination is requested from every
                // loader before any is waited on, so all wind down together, and null slots for
                // loaders never constructed are skipped.
                for(int anIndex = 0; anIndex < aLoaderList.length; anIndex++)
                    {
                    if(aLoaderList[anIndex] != null)
                        { aLoaderList[anIndex].requestTermination(); }
                    }
                for(int anIndex = 0; anIndex < aLoaderList.length; anIndex++)
                    {
                    if(aLoaderList[anIndex] != null)
                        { aLoaderList[anIndex].waitForTermination(); }
                    }
                System.out.println("All ImageFrameLoaders have terminated. Exiting");
                }
            }
        catch(Exception anException)
            {
            anException.printStackTrace();
            }
        }

    /**
     * Runs theThreadCount ImageLoader threads against one DefaultImageLoadingRequest for the whole
     * study, times how long it takes until a request can be taken from the completed list, then
     * prints that request's frame count, rate and toString.
     */
    public static void testImageLoaderFromStudyInfo(String[] theArgs, StudyInfo theStudyInfo,
            String theServerRootURL, String theUsername, String thePassword, int theThreadCount) throws Exception
        {
        try
            {
            // the image fetches authenticate with the user and password given
            Authenticator.setDefault(MultisiteAuthenticator.getInstance());
            // The credentials are registered with null, -1, null and null as the other arguments;
            // a null thePassword throws here, and the outer catch prints it.
            MultisiteAuthenticator.getInstance().addPasswordAuthentication(
                    null, -1, null, null, new PasswordAuthentication(theUsername, thePassword.toCharArray()));
            LinkedList aFileList = new LinkedList();
            ArrayDeque aCompletedList = new ArrayDeque();
            ServerInfo[] aServerList = { new ServerInfo(theServerRootURL) };
            // The request is added while holding the aFileList monitor, the same object the
            // loaders receive as their queue.
            synchronized(aFileList)
                {
                // After the ServerInfo array the arguments are false, 1, the user's
                // vw.canviewlosslessbydefault privilege from PreferenceManager, and then five true
                // values.
                DefaultImageLoadingRequest aRequest = new DefaultImageLoadingRequest( theStudyInfo.getStudy(),
                        aServerList, false, 1, PreferenceManager.getInstance().hasPrivilege(
                        "vw.canviewlosslessbydefault"), true, true, true, true, true);
                aFileList.add(aRequest);
                }
            ImageLoader[] aLoaderList = new ImageLoader[theThreadCount];
            for(int anIndex = 0; anIndex < aLoaderList.length; anIndex++)
                { aLoaderList[anIndex] = new ImageLoader(0, aFileList, aCompletedList); }

            try
                {
                long aTime = 0;
                // aSize starts at 1 for the single queued request and is replaced below by the
                // completed request's frame count.
                int aSize = aFileList.size();
                for(int anIndex = 0; anIndex < aLoaderList.length; anIndex++)
                    {
                    try
                        { aLoaderList[anIndex].start(); }
                    catch(Exception anException)
                        {
                        anException.printStackTrace();
                        return;
                        }
                    }
                synchronized(aFileList)
                    { aFileList.notifyAll(); }
                // Unlike in testImageFrameLoader, the clock starts only after the loaders have
                // been started and notified.
                aTime = System.currentTimeMillis();
                for(int anIndex = 0; anIndex < aLoaderList.length; anIndex++)
                    { aLoaderList[anIndex].waitForInactive(); }
                ImageLoadingRequest aCompletedRequest = null;
                // wait has no timeout and sits in a loop that rechecks the size, so the method
                // goes on only once an entry is present, even after a spurious wake-up;
                // removeFirst runs under the same monitor.
                synchronized(aCompletedList)
                    {
                    while(aCompletedList.size() == 0)
                        { aCompletedList.wait(); }
                    aCompletedRequest = (ImageLoadingRequest)aCompletedList.removeFirst();
                    }
                aTime = System.currentTimeMillis() - aTime;
                // The rate is in frames, not files, e.g. 120 frames in 3000 ms print 25.0
                // msec/frames and 40.0 frames/second.
                aSize = aCompletedRequest.getFrameRequestCount();
                System.out.println("Read " + aSize + " frames took " + aTime + " millisec (" + ((float)aTime / aSize) + " msec/frames " +
                        ((float)(aSize / (aTime / 1000.0))) + " frames/second (threaded - " + theThreadCount + " threads))");
                System.out.println(aCompletedRequest.toString());
                }
            catch(Throwable aThrowable)
                { throw aThrowable; }
            finally
                {
                // As in testImageFrameLoader, termination is requested from all loaders first and
                // then awaited; this also runs when a start fails and the method returns early.
                for(int anIndex = 0; anIndex < aLoaderList.length; anIndex++)
                    {
                    if(aLoaderList[anIndex] != null)
                        { aLoaderList[anIndex].requestTermination(); }
                    }
                for(int anIndex = 0; anIndex < aLoaderList.length; anIndex++)
                    {
                    if(aLoaderList[anIndex] != null)
                        { aLoaderList[anIndex].waitForTermination(); }
                    }
                System.out.println("All ImageFrameLoaders have terminated. Exiting");
                }
            }
        catch(Exception anException)
            {
            anException.printStackTrace();
            }
        }

    /**
     * Copies the contents of the specified source <code>URL</code> to the specified destination
     * file.<br>
     * <p>
     *
     * @param    theSourceURL              source <code>URL</code>
     * @param    theAuthorization          authorization string or null
     * @param    theDestinationFile        destination file or null to just transfer
     * @return   true if completed normally, false if canceled
     */
    static public boolean copyUrlToFile(URL theSourceURL, String theAuthorization, File theDestinationFile) throws Exception
        {
        // Each pass of the loop is one attempt, up to aMaxAttemptCount of them; aTryAgainFlag
        // starts true and is cleared only on success or by catches that then lead to a throw, so
        // catches that leave it alone cause another attempt.
        boolean           aTryAgainFlag = true;
        int               anAttemptCount = 0;
        int               aMaxAttemptCount = 5;
        Exception         aLastException = null;
        // The 16384-byte buffer is allocated once and reused across attempts.
        byte[] aBuffer = new byte[16384];
        boolean           anInterruptReceived = false;
        while(aTryAgainFlag && ++anAttemptCount <= aMaxAttemptCount)
            {
            // The delete flag starts true on every attempt and is cleared only when the byte count
            // checks out, so any failure removes a partly written destination file.
            boolean           aDeleteOutputFileFlag = true;
            InputStream       aSourceInputStream = null;
            FileOutputStream  aDestinationFileOutputStream = null;
            URLConnection     aSourceURLConnection = null;
            try
                {
                aSourceURLConnection = theSourceURL.openConnection();
                aSourceURLConnection.setUseCaches(false);
                aSourceURLConnection.setDoOutput(false);
                // Authorization is applied before getInputStream, which sends the request.
                AuthenticationUtils.setBasicAuthIfNoCookie(theAuthorization, aSourceURLConnection);
                aSourceInputStream = aSourceURLConnection.getInputStream();
                // getContentLength returns -1 when the length is unknown; reads then run until end
                // of stream, and the length check below is skipped.
                int aContentLength = aSourceURLConnection.getContentLength();
                if(theDestinationFile != null)
                    {
                    // Parent directories are created before the file is opened for writing.
                    theDestinationFile.getParentFile().mkdirs();
                    aDestinationFileOutputStream = new FileOutputStream(theDestinationFile);
                    }
                int aTotalBytesRead = 0;
                int aBytesRead = 0;
                int aBytesInBuffer = 0;
                int aBytesToRead = aBuffer.length;
                long aTotalReadTime = 0;
                long aTotalWriteTime = 0;
                // Each read is capped at the bytes still expected, so the loop stops at exactly
                // the content length without waiting for end of stream, e.g. a 10000-byte body
                // gives a first read size of 10000 instead of 16384.
                if(aContentLength > 0 && aBytesToRead > (aContentLength - aTotalBytesRead))
                    { aBytesToRead = aContentLength - aTotalBytesRead; }
                long aReadTime = System.currentTimeMillis();
                // aBytesInBuffer is the fill level: reads append at that offset until more than
                // half the buffer (8192 bytes) is filled, then the buffer is written to the file,
                // if there is one, and refilled from the start.
                while(aBytesToRead > 0 && (aBytesRead = aSourceInputStream.read(aBuffer, aBytesInBuffer, aBytesToRead)) != -1)
                    {
	                // Read time runs from the end of the previous pass to the return of read, so
	                // it covers time spent blocked in read.
	                aReadTime = System.currentTimeMillis() - aReadTime;
	                aTotalReadTime += aReadTime;
                    aBytesInBuffer += aBytesRead;
                    aTotalBytesRead += aBytesRead;
                    // With 10000 bytes arriving in one read, 10000 > 8192, so the buffer is
                    // written and reset; aBytesToRead becomes 16384, then the cap below makes it
                    // 10000 - 10000 = 0 and the loop ends.
                    if(aBytesInBuffer > (aBuffer.length / 2))
                        {
                        long aWriteTime = System.currentTimeMillis();
                        if(aDestinationFileOutputStream != null)
                            {
                            aDestinationFileOutputStream.write(aBuffer, 0, aBytesInBuffer);
                            aTotalWriteTime += System.currentTimeMillis() - aWriteTime;
                            }
                        aBytesToRead = aBuffer.length;
                        aBytesInBuffer = 0;
                        }
                    else
                        { aBytesToRead = aBuffer.length - aBytesInBuffer; }
                    if(aContentLength > 0 && aBytesToRead > (aContentLength - aTotalBytesRead))
                        { aBytesToRead = aContentLength - aTotalBytesRead; }
	                aReadTime = System.currentTimeMillis();
                    }
                // Bytes still held after the loop, at most half a buffer, are written here.
                if(aBytesInBuffer > 0)
                    {
                    long aWriteTime = System.currentTimeMillis();
                    if(aDestinationFileOutputStream != null)
                        {
                        aDestinationFileOutputStream.write(aBuffer, 0, aBytesInBuffer);
                        aTotalWriteTime += System.currentTimeMillis() - aWriteTime;
                        }
                    aBytesInBuffer = 0;
                    }
                // A known length that differs from the bytes received counts as a failed attempt
                // without any exception, so a new connection is tried; a content length of 0 with
                // data received also ends up here.
                if(aContentLength >= 0 && aContentLength != aTotalBytesRead)
                    {
                    aLastException = new IOException("CONTENT-LENGTH (" + aContentLength + ") != bytes transferred before " +
                                "EOF (" + aTotalBytesRead + ")");
                    aTryAgainFlag = true; // no exception but incomplete transfer - try again
                    }
                else
                    {
                    aDeleteOutputFileFlag = false; // transfer completed normally, don't delete
                    aTryAgainFlag = false; // all done
                    }
                }
            catch(ConnectException anException)
                {
                // Subclasses of IOException must be caught before IOException itself, as Java
                // requires; ConnectException, NoRouteToHostException, MalformedURLException,
                // ProtocolException, SocketException, UnknownHostException and
                // FileNotFoundException all leave aTryAgainFlag true and so lead to another
                // attempt.
                aTryAgainFlag = true;
                aLastException = anException;
                }
            catch(MalformedURLException anException)
                {
                aLastException = anException;
                }
            catch(NoRouteToHostException anException)
                {
                aTryAgainFlag = true;
                aLastException = anException;
                }
            catch(ProtocolException anException)
                { aLastException = anException; }
            catch(SocketException anException)
                {
                aLastException = anException;
                }
            catch(UnknownHostException anException)
                { aLastException = anException; }
            catch(UnknownServiceException anException)
                {
                // UnknownServiceException, like the IOException, SecurityException and Exception
                // cases below, clears the flag, so the check after finally throws at once.
                aTryAgainFlag = false;
                aLastException = anException;
                }
            catch(FileNotFoundException anException)
                {
                aLastException = anException;
                }
            catch(IOException anException)
                {
                aTryAgainFlag = false;
                aLastException = anException;
                }
            catch(SecurityException anException)
                {
                aTryAgainFlag = false;
                aLastException = anException;
                }
            catch(Exception anException)
                {
                aTryAgainFlag = false;
                aLastException = anException;
                }
            finally
                {
                // Streams are closed and nulled on every attempt, so a retry never reuses them.
                if(aSourceInputStream != null)
                    { try { aSourceInputStream.close(); } catch(Exception e) {} aSourceInputStream = null; }
                if(aDestinationFileOutputStream != null)
                    {
                    // A failed close of the destination counts as a failed transfer even after all
                    // bytes were read: the file is deleted and, since aTryAgainFlag was cleared on
                    // success, the check below throws.
                    try { aDestinationFileOutputStream.close(); } catch(Exception anException) { aDeleteOutputFileFlag = true; aLastException = anException; }
                    aDestinationFileOutputStream = null;
                    }
                // The destination is deleted after any failed attempt, including one that will be
                // retried, so only a fully transferred file remains.
                try { if(aDeleteOutputFileFlag && theDestinationFile != null) { theDestinationFile.delete(); } } catch(Exception e) {}
                }
            // A failed attempt throws a RuntimeException wrapping aLastException when no retry is
            // wanted or the fifth attempt has failed; otherwise the loop opens a new connection.
            if(aDeleteOutputFileFlag == true)
                {
                if(aTryAgainFlag == false)
                    { throw new RuntimeException("Transfer failed", aLastException); }
                if(anAttemptCount >= aMaxAttemptCount)
                    { throw new RuntimeException("Transfer failed", aLastException); }
                }
            }
        // anInterruptReceived is never set in this method, so any call that returns without
        // throwing returns true.
        return !anInterruptReceived;
        }

}
