/*
 * Command-line demo that drives the study loading stack end to end. main sets a tracing property
 * and calls mainBody, which sets up JAXP XML factory properties and log4j, runs a patient query
 * and prints each result, then returns. The study path fetches a StudyInfo with getStudyInfo and
 * passes it to testImageLoaderFromStudyInfo. That method hands loading requests to an ImageLoader
 * through a LinkedList guarded by its own monitor, then waits on an ArrayDeque for the finished
 * requests, while an event listener prints each loaded frame. When main ends it forces garbage
 * collection and finalization with pauses, and only then closes the log appenders.
 */
package com.torvodor.study.examples;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.loader.DefaultImageLoadingRequest;
import com.torvodor.study.loader.ImageLoader;
import com.torvodor.study.loader.PrioritizedImageLoadingRequest;
import com.torvodor.study.model.DICOMInstance;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.ImageFrame;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.study.model.StudyEvent;
import com.torvodor.study.model.StudyEventListener;
import com.torvodor.study.model.StudyInfo;
import com.torvodor.study.query.ServerStudyInfoQuery;
import com.torvodor.study.query.patient.ServerPatientInfoQuery;
import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.util.ServerInfo;
import com.torvodor.util.SortableArrayList;
import com.torvodor.util.StringUtils;
import com.torvodor.util.ThrowableFormatter;
import com.torvodor.util.URLInfo;
import com.torvodor.viewer.synth.osc.ui.MultivariantSearchCriteria;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * Demo application that queries patient and study info from a server
 * and loads the images of a study.
 */
public class A___StudyImageLoadingDemoApplication {
    /*---------------------------------------------------------------*/
    /*- Main entrypoint                                             -*/
    /*---------------------------------------------------------------*/

    /**
     * Main method
     *
     * @param theArgs Command-line arguments (and Java -D properties)
     */
    public static void main(String[] theArgs) {
        // Set before any other work, so that the code created afterwards sees reference-count
        // tracing switched on.
        System.setProperty("com.torvodor.util.ReferenceCounted.tracing", "true");
        // Starts as null so the finally block below can reach the instance that mainBody ran on.
        A___StudyImageLoadingDemoApplication anApplication = null;
        try {
            anApplication = new A___StudyImageLoadingDemoApplication();
            anApplication.mainBody(theArgs);
        } catch (Exception anException) {
            anException.printStackTrace();
        } finally {
            // Two rounds of gc plus runFinalization, each followed by a pause, give finalizers of
            // freed objects time to run and their trace output time to be written before the
            // appenders are closed.
            System.gc();
            System.runFinalization();
            // Give last finalizer time to run:
            try {
                Thread.sleep(1000);
            } catch (InterruptedException anException) {
                anException.printStackTrace();
            }
            System.gc();
            System.runFinalization();
            // Give final ImageLoader trace message more time to spool...
            try {
                Thread.sleep(2000);
            } catch (InterruptedException anException) {
                anException.printStackTrace();
            }

            // Appenders are closed last, so that messages logged during the finalization rounds
            // above still reach the log.
            anApplication.closeLogAppenders();
        }
    }

    /*---------------------------------------------------------------*/
    /*- Main body                                                   -*/
    /*---------------------------------------------------------------*/

    /**
     * Main body.
     *
     * @param theArgs Command-line arguments (and Java -D properties)
     */
    public void mainBody(String[] theArgs) {
        boolean aTest;
        StudyInfo aStudyInfo = null;
        try {
            // This has to come before initLogging, because the log4j configuration is an XML file
            // and is parsed through the JAXP factories chosen here.
            initXMLHandling();
            // false means no test messages are written at each level.
            initLogging(false);
            //-----------------------------------------------------
            // Patient query test; returns before the image loading test
            aTest = true;
            if (aTest) {
                String theServerURL = "http://imaging-server.example/";
                String theServerUsername = "USERNAME";
                String thePassword = "PASSWORD";

                // Study-type search criteria narrowed to a single patient ID.
                MultivariantSearchCriteria aMVSearchCriteria = new MultivariantSearchCriteria(MultivariantSearchCriteria.SearchType.STUDYCRITERIA);
                aMVSearchCriteria.setPatientID("P-71575215734786");
                // The query takes its credentials as a single "username:password" string.
                ServerPatientInfoQuery aQuery = new ServerPatientInfoQuery(theServerURL, theServerUsername + ":" + thePassword, aMVSearchCriteria);

                // A null result prints nothing; otherwise each entry prints under a numbered
                // header such as "*** Patient 2/3:".
                ArrayList aPatientList = aQuery.execute();
                if (aPatientList != null) {
                    for (int anIndex = 0; anIndex < aPatientList.size(); anIndex ++) {
                        // Blank lines go only between patients, never before the first one.
                        if (anIndex > 0) {
                            System.out.println("\n");
                        }
                        System.out.println("*** Patient " + (anIndex+1) +"/" + aPatientList.size()+":");
                        // Each entry is printed through its own toString.
                        System.out.print(aPatientList.get(anIndex));
                    }
                }
                return;
            }
            //-----------------------------------------------------
            aStudyInfo = getStudyInfo("http://imaging-server.example/", "1.2.124.113532.132.183.36.32.20000502.122528.3211796", "USERNAME:PASSWORD");
            testImageLoaderFromStudyInfo(theArgs, aStudyInfo, "http://imaging-server.example/", "USERNAME", "PASSWORD");
        } catch (Exception anException) {
            // The whole cause chain is formatted and sent to stderr, not just the top exception.
            String aString = ThrowableFormatter.formatThrowableChain(anException);
            System.err.print(aString);
        } finally {
            // aStudyInfo is still null here if the query failed or the patient branch returned, so
            // the release is skipped in those cases.
            if (aStudyInfo != null) {
                aStudyInfo.freeInstance();
            }
        }
    }

    
    
    
    
    
    /*---------------------------------------------------------------*/
    /*- Get Study Info                                              -*/
    /*---------------------------------------------------------------*/

    /**
     * Query the study info of a study from a server.
     *
     * @param theServerURL String, root URL of the server, or null for the default
     * @param theStudyInstanceUID String, study instance UID, or null for the default
     * @param theAuthorization String, "username:password", or null for the default
     * @return the StudyInfo, or null on error
     */
    static StudyInfo getStudyInfo(String theServerURL, String theStudyInstanceUID, String theAuthorization) {
        try {
            // theServerURL should be the ROOT of the host ONLY

            // pick a server to connect to:
            if (theServerURL == null) {
                // A null argument falls back to a fixed default, and the same holds for the UID
                // and the authorization below.
                theServerURL = "http://imaging-server.example/";
            }
            if (theStudyInstanceUID == null) {
                theStudyInstanceUID = "1.2.840.113837.3167734125.20051110123744.4";
            }

            // pick the credentials to connect with:
            StringBuffer aBuffer = new StringBuffer("USERNAME");
            aBuffer.append(":");
            aBuffer.append("PASSWORD");
            // A supplied authorization replaces the default buffer completely; the two are not
            // merged.
            if (theAuthorization != null) {
                aBuffer = new StringBuffer(theAuthorization);
            }

            // create and run the query:
            ServerStudyInfoQuery aQuery = new ServerStudyInfoQuery(theServerURL, aBuffer.toString(),
                    theStudyInstanceUID,
                    TorvodorApplicationDirectoryLocator.getImageCachePathFile(),
                    true, true);
            // The timing covers only execute, i.e. reading, querying and parsing the study XML,
            // and not building the query object.
            long aTime = System.currentTimeMillis();
            StudyInfo aStudyInfo = aQuery.execute();
            aTime = System.currentTimeMillis() - aTime;
            // The patient line is printed only on success, but the timing line is printed either
            // way.
            if (aStudyInfo != null) {
                System.out.println("Patient: " + aStudyInfo.getPatient().getDisplayName());
            }
            System.out.println("Read/Query/parse study XML took " + aTime + " millisec");
            return aStudyInfo;

        } catch (Exception anException) {
            anException.printStackTrace();
        }
        // Reached only after an exception, which has already been printed; callers see null.
        return null;
    }


    /**
     * Method to test simple image loading.
     *
     * @param theArgs         Command-line arguments, straight from main
     * @param theStudyInfo    StudyInfo, queried previously
     * @param theServerRootURL String, "http://xx.xx.xx.xx/" of server you want to fetch from
     * @param theUsername     String, username to use to login to the server
     * @param thePassword     String, password to use to login to the server
     * @throws Exception
     */
    public static void testImageLoaderFromStudyInfo(String[] theArgs, StudyInfo theStudyInfo, String theServerRootURL,
                                                    String theUsername, String thePassword) throws Exception {
        try {

            // create loader request:

            LinkedList aFileList = new LinkedList();
            // Requests are put into aFileList and finished requests are taken from aCompletedList.
            // The loader receives both lists, so each is touched only while its own monitor is
            // held.
            ArrayDeque aCompletedList = new ArrayDeque();
            ImageLoader aLoader = new ImageLoader(
                    0,
                    aFileList,
                    aCompletedList
            );
            // Frames collected in this list are freed in the finally block before the loader is
            // asked to terminate.
            final LinkedList aReferencedImageList = new LinkedList();
            // One-element arrays let the anonymous listener below update values through captured
            // final locals. aStartTime also serves as the lock for its own slot.
            final boolean[] aYouWereWarned = new boolean[1];
            aYouWereWarned[0] = false;
            final long[] aStartTime = new long[1];
            // aStartTime = 0 until we create loader request.
            synchronized (aStartTime) {
                aStartTime[0] = 0L;
            }
            // Listen to loading events

            StudyEventListener aListener = new StudyEventListener() {
                /**
                 * Study data has been updated
                 *
                 * @param theEvent Event data
                 */

                synchronized public void updated(StudyEvent theEvent) {
                    // Elapsed time is measured from the moment the requests were released. For
                    // example, a start of 1000 ms and an event at 1350 ms give 350 ms.
                    long anElapsedTime = System.currentTimeMillis();
                    synchronized (aStartTime) {
                        anElapsedTime -= aStartTime[0];
                    }
                    // frame loaded event
                    if (theEvent.getType() == 1) {
                        // see if frame is available:
                        ImageFrame anImageFrame = theEvent.getImageFrame();
                        if (anImageFrame != null) {
                            DICOMInstance anInstance = theEvent.getDICOMInstance();
                            // Only an Image has the Series/Study owner chain, so events for any
                            // other DICOMInstance, or with a missing owner, print nothing.
                            Image anImage = (anInstance instanceof Image ? (Image) anInstance : null);
                            Series aSeries = (anImage == null ? null : anImage.getOwner());
                            Study aStudy = (aSeries == null ? null : aSeries.getOwner());
                            if ((anImage != null) && (aSeries != null) && (aStudy != null)) {
                                String aStudyID = aStudy.getStudyID();
                                String aSeriesNumber = aSeries.getSeriesNumber();

                                String anImageNumber = anImage.getImageNumber();
                                int anImageCount = aSeries.getImageCount();
                                SortableArrayList anImageList = aSeries.getImageList();
                                // The index stays -1 if the series has no image list. If the image
                                // is not found, the loop ends at the list size: an image missing
                                // from a 5-entry list prints as 5/count.
                                int anImageIndex = -1;
                                if ((anImage != null) && (anImageList != null)) {
                                    for (anImageIndex = 0; anImageIndex < anImageList.size(); anImageIndex++) {
                                        if (anImage == anImageList.get(anImageIndex)) {
                                            break;
                                        }
                                    }
                                }
                                int aFrameNumber = anImageFrame.getFrameNumber();
                                // -1 marks a frame with no Renderable, and the columns and rows
                                // then print as 0. The scale factor is truncated by the int cast,
                                // so 2.7 prints as 2.
                                int aResolution = (anImageFrame.getRenderable() == null ? -1 : (int) anImageFrame.getRenderable().getScaleFactor());
                                int anX = (aResolution == -1 ? 0 : anImageFrame.getRenderable().getColumns());
                                int aY = (aResolution == -1 ? 0 : anImageFrame.getRenderable().getRows());
                                // The banner prints once for each listener. updated is
                                // synchronized, so the check and set of the flag cannot interleave
                                // between two event threads.
                                if (!aYouWereWarned[0]) {
                                    aYouWereWarned[0] = true;
                                    System.out.println("***************************************************************");
                                    System.out.println("*********    WARNING - First 3 images loaded          *********");
                                    System.out.println("*********    can appear \"out of order\" later          *********");
                                    System.out.println("*********    when loaded at full resolution           *********");
                                    System.out.println("*********    due to notification from a different     *********");
                                    System.out.println("*********    thread. It's OK. This can occur when     *********");
                                    System.out.println("*********    an image frame to be loaded is found to  *********");
                                    System.out.println("*********    already be loaded at an acceptable       *********");
                                    System.out.println("*********    resolution (e.g. thumbnail pass loaded   *********");
                                    System.out.println("*********    a full resolution image found in the     *********");
                                    System.out.println("*********    Renderable cache instead of decoding     *********");
                                    System.out.println("*********    source at thumbnail resolution.)         *********");
                                    System.out.println("***************************************************************");
                                }
                                System.out.println("Loaded Image: Study = " + aStudyID + " Series = " + aSeriesNumber + " Image = " + anImageIndex + "/" + anImageCount + " (DICOM ImageNumber = " + anImageNumber + ") Frame = " + aFrameNumber +
                                        (aResolution == -1 ? "Resolution = Renderable not available" : " Resolution = " + String.valueOf(aResolution)) + " (X = " + anX + " Y = " + aY + ")" + " Elapsed time = " + anElapsedTime + " Msec");
                            }
                        }
                    }
                }

            };
            // The listener is registered before the loader starts or gets any request, so no frame
            // event is missed.
            theStudyInfo.addStudyEventListener(aListener);

            // request loading:

            int aTotalFrameCount = 0;
            // Per-request summaries are collected here and printed together only after the loader
            // has terminated, so they are not mixed into the per-frame lines.
            StringWriter aStringWriter = new StringWriter(1024);
            PrintWriter aWriter = new PrintWriter(aStringWriter);

            try {
                // Requests are queued only after the loader has been started and waitForInactive
                // has returned.
                aLoader.start();

                aLoader.waitForInactive();
                DefaultImageLoadingRequest aRequest;

                int aRequestCount = 0;

                // A malformed URL leaves this false, so the !isFileURL argument passed to each
                // request is true. A "file" URL such as file:/data/ makes that argument false.
                boolean isFileURL = false;
                try {
                    URLInfo aURLInfo = new URLInfo(theServerRootURL);
                    isFileURL = "file".equals(aURLInfo.getProtocol());
                } catch (MalformedURLException anException) {
                    // NO CODE: Not a URL
                }
                // The first two requests share this single-server array; the third request builds
                // its own.
                ServerInfo[] aServerList = new ServerInfo[]{new ServerInfo(theServerRootURL)};

                // Up to three requests are queued: a prioritized one for the whole study, a
                // default one for the whole study, and a prioritized one limited to the series at
                // index 2.
                aRequest = new PrioritizedImageLoadingRequest(
                        theStudyInfo.getStudy(),        // study to load
                        aServerList,                    // servers to load from
                        1,
                        64,
                        PreferenceManager.getInstance().hasPrivilege("vw.canviewlosslessbydefault"),
                        true,
                        !isFileURL,
                        true,
                        true,
                        true,
                        false);

                // The list is shared with the loader, so each add is made under its monitor.
                synchronized (aFileList) {
                    aFileList.add(aRequest);
                }
                // aRequestCount must equal the number of requests actually queued. The completion
                // loop below waits for exactly that many, so an extra count would block it
                // forever.
                aRequestCount++;
                aRequest = new DefaultImageLoadingRequest(
                        theStudyInfo.getStudy(),         // study to load
                        aServerList,                     // servers to load from
                        false,
                        1,
                        PreferenceManager.getInstance().hasPrivilege("vw.canviewlosslessbydefault"),
                        true,
                        !isFileURL,
                        true,
                        true,
                        true);

                synchronized (aFileList) {
                    aFileList.add(aRequest);
                }

                aRequestCount++;
                // The third request is built only when the study reports more than two series, the
                // only case in which index 2 is asked for.
                if (theStudyInfo.getStudy().getNumStudySeries() > 2) {
                    ArrayList aSeriesList = new ArrayList(1);
                    aSeriesList.add(theStudyInfo.getStudy().getSeries(2));
                    aRequest = new PrioritizedImageLoadingRequest(
                            theStudyInfo.getStudy(),  // study to load
                            aSeriesList,              // series to load
                            new ServerInfo[]{new ServerInfo(theServerRootURL)},
                            1,
                            64,
                            PreferenceManager.getInstance().hasPrivilege("vw.canviewlosslessbydefault"),
                            true,
                            !isFileURL,
                            true,
                            true,
                            true,
                            false);
                    synchronized (aFileList) {
                        aFileList.add(aRequest);
                        aRequestCount++;
                    }
                }
                // The start time is set after every request is queued but before the notify, so
                // the elapsed times count from the moment the queue is released.
                synchronized (aStartTime) {
                    aStartTime[0] = System.currentTimeMillis();
                }
                // A single notifyAll after all adds wakes every thread waiting on the request
                // list's monitor, at which point all requests are already present.
                synchronized (aFileList) {
                    aFileList.notifyAll();
                }

                // One finished request is taken for each queued request. The inner while loop
                // re-checks emptiness after each wake-up, so a wake-up with nothing queued just
                // waits again.
                for (int anIndex = 0; anIndex < aRequestCount; anIndex++) {
                    synchronized (aCompletedList) {
                        while (aCompletedList.size() == 0) {
                            aCompletedList.wait();
                        }
                        // PrioritizedImageLoadingRequest objects are assigned to this
                        // DefaultImageLoadingRequest variable, so the cast covers all three
                        // request kinds.
                        aRequest = (DefaultImageLoadingRequest) aCompletedList.removeFirst();
                    }
                    aRequest.freeInstance();

                    // Each summary goes to the buffer, and the request's OK count is added to the
                    // total that the finally block compares against.
                    aWriter.println("Request # " + anIndex + " completed:");
                    aWriter.println(aRequest.toString());
                    aTotalFrameCount += aRequest.getOKCount();
                }

            } catch (Exception anException) {
                // The exception is only printed; the finally block below still removes the
                // listener and shuts the loader down.
                anException.printStackTrace();
            } finally {
                // The listener is removed first, so no more frame lines print while things are
                // torn down.
                theStudyInfo.removeStudyEventListener(aListener);

                // Release all referenced images before telling the ImageLoader to terminate.
                if (aReferencedImageList.size() != aTotalFrameCount) {
                    System.out.println("TotalFrameCount (" + aTotalFrameCount + ") != ReferencedImageList size (" + aReferencedImageList.size() + ")");
                }
                Iterator aList = aReferencedImageList.iterator();
                while (aList.hasNext()) {
                    ImageFrame anImageFrame = (ImageFrame) aList.next();
                    anImageFrame.freeInstance();
                }
                // Termination is requested first, and then the method blocks until the loader has
                // actually stopped, before the summaries are printed.
                aLoader.requestTermination();

                aLoader.waitForTermination();

                System.out.println(aStringWriter.toString());

                System.out.println("All ImageLoaders have terminated. Exiting");
            }
        } catch (Exception anException) {
            anException.printStackTrace();
        }
    }

    /*---------------------------------------------------------------*/
    /*- JAXP XML initialization                                     -*/
    /*---------------------------------------------------------------*/

    /**
     * Initialize the JAXP XML default handler properties to Xerces/Xalan,
     * keeping any value that is already set.
     */
    private void initXMLHandling() {
        String aProperty;

        // getProperty with a default returns any value already set, for example by a -D option, so
        // only missing properties get the default. Writing the result back makes every property
        // explicitly set.
        aProperty = System.getProperty("javax.xml.parsers.DocumentBuilderFactory",
                "org.apache.xerces.jaxp.DocumentBuilderFactoryImpl");
        System.setProperty("javax.xml.parsers.DocumentBuilderFactory", aProperty);

        aProperty = System.getProperty("javax.xml.parsers.SAXParserFactory",
                "org.apache.xerces.jaxp.SAXParserFactoryImpl");
        System.setProperty("javax.xml.parsers.SAXParserFactory", aProperty);

        aProperty = System.getProperty("org.xml.sax.driver",
                "org.apache.xerces.parsers.SAXParser");
        System.setProperty("org.xml.sax.driver", aProperty);

        // Xerces parser configuration; the last two pairs below do the same for the Xalan DTM
        // manager and the XSLT transformer factory.
        aProperty = System.getProperty("org.apache.xerces.xni.parser.XMLParserConfiguration",
                "org.apache.xerces.parsers.IntegratedParserConfiguration");
        System.setProperty("org.apache.xerces.xni.parser.XMLParserConfiguration", aProperty);

        aProperty = System.getProperty("org.apache.xml.dtm.DTMManager",
                "org.apache.xml.dtm.ref.DTMManagerDefault");
        System.setProperty("org.apache.xml.dtm.DTMManager", aProperty);

        aProperty = System.getProperty("javax.xml.transform.TransformerFactory",
                "org.apache.xalan.processor.TransformerFactoryImpl");
        System.setProperty("javax.xml.transform.TransformerFactory", aProperty);
    }

    /*---------------------------------------------------------------*/
    /*- Logging                                                     -*/
    /*---------------------------------------------------------------*/

    /**
     * Initialize log4j from an XML configuration file, writing a
     * default one first if none exists.
     *
     * @param theTestLoggingFlag <code>boolean</code> true to log test messages
     *                           at every level, false to do nothing of the kind.
     */
    private void initLogging(boolean theTestLoggingFlag) {
        // Used in the outer catch to delete a configuration file that was written here, so that a
        // bad default is not picked up on the next run.
        boolean aLogConfigWritten = false;
        File aLog4jConfigFile = null;
        try {
            // Get name of configuration file to use:
            File aConfigDirectory = TorvodorApplicationDirectoryLocator.getUserSpecificLocalConfigPathFile();
            // The file is named after the class, for example
            // com.torvodor.study.examples.A___StudyImageLoadingDemoApplication.xml in the user's
            // local config directory.
            aLog4jConfigFile = new File(aConfigDirectory, this.getClass().getName() + ".xml");
            String aConfigFilePath;
            try {
                // If canonical resolution throws, the absolute path is used instead.
                aConfigFilePath = aLog4jConfigFile.getCanonicalPath();
            } catch (Exception anException) {
                aConfigFilePath = aLog4jConfigFile.getAbsolutePath();
            }
            // The log file goes to the log directory as the class name plus "-log.html".
            String aLogFilePath = TorvodorApplicationDirectoryLocator.getLogPathFile() + File.separator + this.getClass().getName() + "-log.html";
            // If no old config file available, default one:
            if (!aLog4jConfigFile.exists()) {
                // The default setup is a rolling HTML file log (2500KB per file, 10 backups) plus
                // a console appender at INFO and above. org.apache is limited to WARN and
                // com.torvodor is set to DEBUG. Backslashes in the log path are doubled in the
                // written value, so C:\logs is written as C:\\logs.
                String aDefaultConfig = "<?xml version='1.0' encoding='UTF-8'?>\n" +
                        "<!DOCTYPE log4j:configuration SYSTEM 'log4j.dtd'>\n" +
                        "<log4j:configuration xmlns:log4j='http://jakarta.apache.org/log4j/' debug='false'>\n" +
                        "\n" +
                        "    <!-- define our appender - a size based file rolling appender -->\n" +
                        "    <appender name='FILE' class='org.apache.log4j.RollingFileAppender'>\n" +
                        "        <errorHandler class='org.apache.log4j.helpers.OnlyOnceErrorHandler'/>\n" +
                        "\n" +
                        "        <!-- name of log file -->\n" +
                        "        <param name='File' value='" + StringUtils.replace(aLogFilePath, "\\", "\\\\") + "'/>\n" +
                        "        <param name='Append' value='true'/>\n" +
                        "\n" +
                        "        <!-- maximum size of a log file prior to occurrence of rollover -->\n" +
                        "        <param name='MaxFileSize' value='2500KB'/>\n" +
                        "\n" +
                        "        <!-- number of old files retained -->\n" +
                        "        <param name='MaxBackupIndex' value='10'/>\n" +
                        "\n" +
                        "        <layout class='com.torvodor.util.TorvodorHTMLLayout'>\n" +
                        "            <param name='Title' value='" + this.getClass().getName() + " Log'/>\n" +
                        "        </layout>\n" +
                        "    </appender>\n" +
                        "   <appender name='CONSOLE' class='org.apache.log4j.ConsoleAppender'>" +
                        "      <errorHandler class='org.apache.log4j.helpers.OnlyOnceErrorHandler'/>" +
                        "      <param name='Target' value='System.out'/>" +
                        "      <param name='Threshold' value='INFO'/>" +
                        "      <layout class='org.apache.log4j.PatternLayout'>" +
                        "         <!-- The default pattern: Date Priority [Category] Message\n -->" +
                        "         <param name='ConversionPattern' value='%d{ABSOLUTE} %-5p [%c{1}] %m%n'/>" +
                        "      </layout>" +
                        "   </appender>" +
                        "    <!-- Limit categories: valid priorities are: OFF , FATAL , ERROR , WARN , INFO, DEBUG -->\n" +
                        "    <category name='org.apache'>\n" +
                        "        <priority value='WARN'/>\n" +
                        "    </category>\n" +
                        "\n" +
                        "    <category name='com.torvodor'>\n" +
                        "        <priority value='DEBUG'/>\n" +
                        "    </category>\n" +
                        "\n" +
                        "    <!-- Setup the Root category -->\n" +
                        "    <root>\n" +
                        "        <appender-ref ref='FILE'/>\n" +
                        "        <appender-ref ref='CONSOLE'/>\n" +
                        "    </root>\n" +
                        "\n" +
                        "</log4j:configuration>\n";
                FileOutputStream aStream = null;
                try {
                    // The stream is set to null after a normal close, so the finally block closes
                    // it only when writing failed partway.
                    aStream = new FileOutputStream(aLog4jConfigFile);
                    PrintWriter aWriter = new PrintWriter(aStream);
                    aWriter.print(aDefaultConfig);
                    aWriter.flush();
                    aWriter.close();
                    aStream = null;
                } catch (Exception anException) {
                    // A partly written file is removed so that it is not parsed below or on the
                    // next run.
                    aLog4jConfigFile.delete();
                    aLogConfigWritten = false;
                    anException.printStackTrace();
                } finally {
                    aLogConfigWritten = true;
                    if (aStream != null) {
                        try {
                            aStream.close();
                        } catch (Exception anException) {
                            anException.printStackTrace();
                        }
                    }
                }
            }
            // read new config file (if it was available previously
            // or created by us just now)
            new DOMConfigurator().doConfigure(aConfigFilePath, LogManager.getLoggerRepository());
            // After configuration, every RollingFileAppender on the root logger is rolled over, so
            // each run starts a fresh log file and the previous one becomes a numbered backup.
            Logger aLogger = LogManager.getRootLogger();
            Enumeration anAppenderList = aLogger.getAllAppenders();
            while (anAppenderList.hasMoreElements()) {
                Appender anAppender = (Appender) anAppenderList.nextElement();
                if (anAppender instanceof RollingFileAppender) {
                    ((RollingFileAppender) anAppender).rollOver();
                }
            }
            // The loggers listed here do not include the root logger, which is why the root was
            // handled separately above.
            Enumeration aLoggerList = LogManager.getCurrentLoggers();
            if (aLoggerList != null) {
                while (aLoggerList.hasMoreElements()) {
                    aLogger = (Logger) aLoggerList.nextElement();
                    anAppenderList = aLogger.getAllAppenders();
                    while (anAppenderList.hasMoreElements()) {
                        Appender anAppender = (Appender) anAppenderList.nextElement();
                        if (anAppender instanceof RollingFileAppender) {
                            ((RollingFileAppender) anAppender).rollOver();
                        }
                    }
                }
            }
            // Each level is logged once plain and once with a throwable. Under the default
            // configuration the DEBUG lines go only to the file, because the console threshold is
            // INFO.
            if (theTestLoggingFlag) {
                aLogger = Logger.getLogger(A___StudyImageLoadingDemoApplication.class);
                aLogger.fatal("Testing fatal level");
                aLogger.error("Testing error level");
                aLogger.warn("Testing warn level");
                aLogger.info("Testing info level");
                aLogger.debug("Testing debug level");
                aLogger.log(Level.ALL, "Testing all level");
                Throwable anException = new Throwable("Test throwable (test only - not a real exception)");
                aLogger.fatal("Testing fatal level with Throwable", anException);
                aLogger.error("Testing error level with Throwable", anException);
                aLogger.warn("Testing warn level with Throwable", anException);
                aLogger.info("Testing info level with Throwable", anException);
                aLogger.debug("Testing debug level with Throwable", anException);
                aLogger.log(Level.ALL, "Testing all level with Throwable", anException);
            }
        } catch (Exception anException) {
            // Any failure during setup ends up here, and a configuration file written by this call
            // is deleted.
            System.err.println("Caught exception while initializing logging");
            anException.printStackTrace();
            if (aLogConfigWritten && (aLog4jConfigFile != null)) {
                aLog4jConfigFile.delete();
            }
        }
    }

    /*---------------------------------------------------------------*/
    /*- Close Log Appenders                                         -*/
    /*---------------------------------------------------------------*/

    /**
     * Close all log appenders.
     */
    public void closeLogAppenders() {
        // The root logger's appenders are closed first, then those attached to every other current
        // logger, which flushes and releases their files.
        Logger aLogger = LogManager.getRootLogger();
        Enumeration anAppenderList = aLogger.getAllAppenders();
        while (anAppenderList.hasMoreElements()) {
            Appender anAppender = (Appender) anAppenderList.nextElement();
            anAppender.close();
        }
        Enumeration aLoggerList = LogManager.getCurrentLoggers();
        if (aLoggerList != null) {
            while (aLoggerList.hasMoreElements()) {
                aLogger = (Logger) aLoggerList.nextElement();
                anAppenderList = aLogger.getAllAppenders();
                while (anAppenderList.hasMoreElements()) {
                    Appender anAppender = (Appender) anAppenderList.nextElement();
                    anAppender.close();
                }
            }
        }
    }

}
