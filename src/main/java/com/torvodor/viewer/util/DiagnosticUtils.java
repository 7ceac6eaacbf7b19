package com.torvodor.viewer.util;

import com.torvodor.util.AuthenticationUtils;
import com.torvodor.util.RunLock;
import com.torvodor.util.SimpleTimer;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.service.ViewerApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.management.JMX;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import openj9.lang.management.OpenJ9DiagnosticsMXBean;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Utility methods to collect diagnostic data and push to server automatically.
 */
public class DiagnosticUtils {
  static private final Logger logger = Logger.getLogger(DiagnosticUtils.class);

  /**
   * Computed once when the class loads and reused in every temp file name, so a later host name
   * change is not seen.
   */
  static private String hostName = getLocalIPAddress();
  private static String getLocalIPAddress() {
    String name = null;
    try {
      name = InetAddress.getLocalHost().getHostName();
    } catch (UnknownHostException ignore) {
    }
    
    if (StringUtils.isNullOrEmpty(name)) {
      try {
        // The name == null test stops the outer loop once the inner loop has found an address,
        // because that break leaves only the inner loop.
        for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements() && name == null; ) {
          NetworkInterface n = (NetworkInterface) en.nextElement();
          for (Enumeration ee = n.getInetAddresses(); ee.hasMoreElements(); ) {
            InetAddress i = (InetAddress) ee.nextElement();
            if (!i.isLoopbackAddress() && !i.isLinkLocalAddress()) {
              name = i.getHostName();
              break;
            }
          }
        }
      } catch (SocketException e) {
        // If no interface has a usable address, name stays null and the temp file names below
        // contain the text "null".
        name = "unknown";
      }
    }
    return name;
  }

  /**
   * Sets the log level for a Logger class
   * @param loggerClass Fully-qualified logger class name. If null or "root", root logger is modified.
   * @param level Log level. Should match one of the case insensitive
   *              values of org.apache.log4j.Level enums.
   */
  public static void setLogLevel(String loggerClass, String level){
    // Passing null as the default makes unknown or null level names return null, so they are
    // rejected instead of quietly becoming DEBUG.
    Level l = Level.toLevel(level, null);
    if (l == null) {
      logger.warn("Unknown log level: "+ level);
      return;
    }
    
    Logger lg;
    if (loggerClass == null || "root".equals(loggerClass)){
       lg = Logger.getRootLogger();
    }else {
       lg = Logger.getLogger(loggerClass);
    }
    if (lg != null) {
      lg.setLevel(l);
      logger.info("Log level successfully set to "+ l.toString() +
              " for logger " + lg.getName());
    } else {
      logger.info("Unknown log class: "+ loggerClass);
    }
  }

  /**
   * Starts the thread dump and arranges for the file to be transferred to server.
   * Note that this method returns prior to the dump being completed.
   * The thread dump file is deleted once it has been archived.
   * 
   * @param filePrefix File prefix for the log file name. If not provided defaults to "Threads_"
   */
  public static void startThreadDumpUpload(String filePrefix) {
      // Both flags are true: each thread dump file is deleted once it is zipped, and the zip is
      // deleted after the upload attempt.
      DiagnosticUploader uploader = new DiagnosticUploader(null,
              DiagnosticUtils::dumpAllThreads,
              filePrefix == null? "Threads_" : filePrefix,
              true,
              true);
      uploader.start();
  }
  
  /**
   * Create and upload a ZIP archive of all the diagnostic files in the background
   * and invoke the handler methods for progress reporting.
   * 
   * @param handler Handler for progress and status updates. May be null for headless background upload.
   * @param filePrefix Prefix to be given to the archive file for grouping and identification. e.g. uchar_
   * @return File path of the ZIP archive that will be uploaded
   */
  public static File startLogUpload(UploadProgressHandler handler, String filePrefix) {
      // The supplier runs on the uploader thread, so the log directories are scanned off the
      // caller's thread and only when the upload starts.
      DiagnosticUploader uploader = new DiagnosticUploader(handler, () -> getFilteredFiles(getLogDirectoryPaths()), filePrefix);
      uploader.start();
      // The path is known before the archive exists, and it is deleted after the upload attempt,
      // so it may not exist when the caller looks at it.
      return uploader.archiveFile;
  }
  
  public static class DiagnosticUploader {
    private final File archiveFile; //This will be created
    private final UploadProgressHandler handler;

    private final Supplier<List<File>> uploadFileSupplier; // List of files to be uploaded
    private final boolean doUpload;
    private final boolean removeSourceFiles;
    private boolean archiveFailed; // Set on the uploader thread when createArchive fails

    public DiagnosticUploader(UploadProgressHandler handler, Supplier<List<File>> uploadFileSupplier, String zipFilePrefix) {
        this(handler, uploadFileSupplier, zipFilePrefix, true, false);
    }
    
    public DiagnosticUploader(UploadProgressHandler handler, Supplier<List<File>> uploadFileSupplier, 
            String zipFilePrefix, boolean doUpload, boolean removeSourceFiles) {
        this.handler = handler;
        this.uploadFileSupplier = uploadFileSupplier;
        this.doUpload = doUpload;
        this.removeSourceFiles = removeSourceFiles;
        // The name is fixed here so that start() can name the thread and callers get the path
        // before any file is written.
        this.archiveFile = getArchiveFile(zipFilePrefix);
    }
    
    private static File getArchiveFile(String zipFilePrefix) {
        String userName;

        try {
            // Any failure to get the user name, runtime ones included, falls back to the fixed
            // text.
            userName = AuthenticationUtils.getAuthenticatedUserName(ViewerApplication.getServerRootURL());
        } catch (Exception ignore) {
            userName = "UnknownUser";
        }

        return getTempFile(zipFilePrefix, userName, "zip");
    }

    public void start() {
      Thread thread = new Thread(this::doUpload, "Diagnostic Uploader " + this.archiveFile.getName());
      // Daemon thread: an archive or upload still running does not keep the JVM alive and is cut
      // off at exit.
      thread.setDaemon(true);
      thread.start();
    }

    private boolean isCancelled() {
        return handler != null && handler.isCancelled();
    }

    private void doUpload() {
        try {
            List<File> filesToArchive;
            filesToArchive = uploadFileSupplier.get();
            // A null list (e.g. the thread dump could not be written) ends the task with no
            // archive, no upload and no handler call.
            if (filesToArchive == null) {
                return;
            }

            if (!isCancelled()) {
                // createArchive does not throw on I/O errors; it reports through the log and the
                // handler, and the upload below is then skipped.
                createArchive(filesToArchive, archiveFile);
            }

            // When doUpload is false the archive stays in the temp folder; only the source files
            // may be removed.
            if (doUpload) {
                if (!isCancelled() && !archiveFailed) {
                    uploadArchive(archiveFile);
                }

                // Runs whether the upload succeeded, failed or was cancelled.
                if (!archiveFile.delete()) {
                    logger.error(String.format("Unable to delete archive file %s. Tagged for delete on exit.", archiveFile.getAbsolutePath()));
                    archiveFile.deleteOnExit();
                } else {
                    logger.info(String.format("Archive file %s deleted.", archiveFile.getAbsolutePath()));
                }
            }

        } catch (Exception ex) {
            // Runtime failures from the supplier, such as a failed heap dump, end up here and are
            // only logged; the handler is not told.
            logger.error("Upload failed.", ex);
        }
    }

    private void uploadArchive(File archiveToUpload) {
        String UPLOAD_URL = ViewerApplication.getServerRootURL()+"servlet/UploadViewerDiagnosticFile";
        int BUFFER_SIZE = 4096;
        // creates a HTTP connection
        HttpURLConnection httpConn = null;

        try {
            URL url = new URL(UPLOAD_URL);
            httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setUseCaches(false);
            httpConn.setDoOutput(true);
            httpConn.setRequestMethod("POST");
            httpConn.setRequestProperty("Content-Type", "application/octet-stream");
            // The archive name travels in a custom request header; the body is the raw ZIP bytes.
            httpConn.setRequestProperty("fileName", archiveToUpload.getName());

            // With no streaming mode set, HttpURLConnection buffers the body, so the progress
            // below counts bytes handed to the buffer; the request is sent when the response code
            // is read.
            OutputStream outputStream = httpConn.getOutputStream();
            logger.info(String.format("Opened connection with %s for upload of file %s", url.toExternalForm(), archiveToUpload.getAbsolutePath()));

            FileInputStream inputStream = new FileInputStream(archiveToUpload);
            byte[] buffer = new byte[BUFFER_SIZE];

            int bytesRead;
            long bytesWritten = 0;

            logger.info(String.format("Started writing data to %s", url.toExternalForm()));

            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
                bytesWritten += bytesRead;

                // Checked after each write, so the current block is always written; on cancel the
                // partial body is closed but no response is read.
                if (isCancelled()) {
                    logger.info("Background task has been cancelled.");
                    break;
                }

                if (handler != null) {
                    handler.updateUploadProgress(bytesWritten, archiveToUpload.length());
                }
            }

            logger.info(String.format("Completed writing data to %s", url.toExternalForm()));

            // finish upload
            outputStream.close();
            inputStream.close();

            // After a cancel neither completion callback is called; the handler must treat its own
            // cancel as the end.
            if (!isCancelled()) {
                // check response code
                int responseCode = httpConn.getResponseCode();
                // Only 200 counts as success; any other status, other 2xx included, is reported as
                // a failure.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // Pick the response sent from the server.
                    BufferedReader reader = new BufferedReader(
                        new InputStreamReader(httpConn.getInputStream()));
                    // Only the first line of the response body is read, and it is only logged.
                    String response = reader.readLine();// only logged
                    if (logger.isDebugEnabled()) {
                        logger.debug("Completed writing data to " + url.toExternalForm() + " and with response " + response);
                    }

                    if(handler != null) {
                        handler.completeForSuccess();
                    }
                } else {
                    logger.error(String.format("Uploaded failed with server response code : %s", responseCode));
                    if(handler != null) {
                        handler.completeForFailure("Diagnostic logs upload failed. Please check client and server logs.");
                    }
                }
            }

        } catch (IOException e) {
            logger.error("Uploading failed", e);
            if(handler != null) {
                 handler.completeForFailure("Unable to upload ZIP archive of diagnostic files.");
            }
        }
        finally {
            if (httpConn != null) {
                httpConn.disconnect();
            }
        }
    }

    private void createArchive(List<File> filesToArchive, File archiveFile) {
        int BUFFER_LENGTH = 1024;
        FileOutputStream archiveFos = null;
        ZipOutputStream archiveZos = null;
        FileInputStream fis = null;

        try {
            archiveFos = new FileOutputStream(archiveFile);
            archiveZos = new ZipOutputStream(archiveFos);

            logger.info(String.format("Stated writing data to ZIP archive %s", archiveFile.getAbsolutePath()));

            byte[] bytes = new byte[BUFFER_LENGTH];
            int length, count = 0;
            File fileToArchive;
            long totalLength = 0;

            for (Iterator<File> iterator = filesToArchive.iterator(); iterator.hasNext();) {
                fileToArchive = iterator.next();

                if (isCancelled()) {
                    logger.debug("Background task has been cancelled.");
                    break;
                }

                // Missing files still advance the count so that filesArchived reaches totalFiles
                // at the end.
                if (!fileToArchive.exists()) {
                    if (handler != null) {
                        handler.updateCompressionProgress(++count, filesToArchive.size(), totalLength); // 1 based index.
                    }

                    continue;
                }

                fis = new FileInputStream(fileToArchive);
                // Entries use the bare file name, so files with the same name from two directories
                // clash; ZipOutputStream throws on a duplicate entry and the archive fails.
                ZipEntry zEntry = new ZipEntry(fileToArchive.getName());

                archiveZos.putNextEntry(zEntry);

                if (logger.isDebugEnabled()) {
                    logger.debug("Adding file " + fileToArchive.getAbsolutePath() + " to ZIP archive " + archiveFile.getAbsolutePath());
                }

                // read returns -1 at end of file; 0 cannot come back with this non-empty buffer.
                while ((length = fis.read(bytes)) >= 0) {
                    archiveZos.write(bytes, 0, length);
                    totalLength += length;

                    // Cancelling mid-file leaves a truncated entry; the entry is still closed and
                    // the check at the top of the loop then stops it.
                    if (isCancelled()) {
                        logger.debug("Background task has been cancelled.");
                        break;
                    }
                }

                // No progress is reported once the task has been cancelled.
                if (!isCancelled() && handler != null) {
                    handler.updateCompressionProgress(++count, filesToArchive.size(), totalLength);
                }

                // close the zip entry to write to zip file
                archiveZos.closeEntry();
                fis.close();

                if (removeSourceFiles) {
                    // delete the file being added to zip file
                    if (!fileToArchive.delete()) {
                        logger.error("Failed to delete archived file: "+ fileToArchive.getAbsolutePath());
                    }
                }
            }

            logger.info(String.format("Completed writing data to ZIP archive %s", archiveFile.getAbsolutePath()));
        } catch (IOException e) {
            logger.error(e, e.fillInStackTrace());
            archiveFailed = true;

            if (this.handler != null) {
                this.handler.completeForFailure("Unable to create ZIP archive of diagnostic files for upload.");
            }
        }
        finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }

            if (archiveZos != null) {
                try {
                    // finish writes the ZIP central directory; without it the archive cannot be
                    // read.
                    archiveZos.finish();
                    archiveZos.flush();
                    archiveZos.close();
                } catch (IOException e) {
                }
            }

            // Closing archiveZos already closes this stream; this covers the case where the
            // ZipOutputStream was never created.
            if (archiveFos != null) {
                try {
                    archiveFos.flush();
                    archiveFos.close();
                } catch (IOException e) {
                }
            }
        }
    }
  }


  /**
   * Accepts only readable, non-hidden regular files whose path does not end in "lck";
   * subdirectories are rejected, so each scan is one level deep.
   */
  static private FileFilter diagnosticFileFilter;
  static {
    // Create a filter for which the caller uses
    diagnosticFileFilter = (File pathname) -> {
        // Files must be readable, not hidden and not locked
        if (pathname.canRead() && pathname.isFile()
                && !pathname.isHidden() && !pathname.getAbsolutePath().endsWith("lck")) {
            logger.debug("File meets filter criteria. Accepted: " + pathname.getAbsolutePath());
            return true;
        }
        logger.debug("File is rejected because its either not readable OR not a file OR its hidden."+pathname.getAbsolutePath());
        return false;
    };
  }


  /**
   * Returns the files in the directory after applying common filters
   * @param directories to scan
   * @return Filtered files
   */
  private static List<File> getFilteredFiles(Set<String> directories) {
      List<File> diagnosticFiles = new ArrayList<>();
      
      for (String directoryName : directories) {
          final File directory  = new File(directoryName);

          // listFiles returns null when the path is not a readable directory; such directories add
          // nothing.
          File[] fileList = directory.listFiles(diagnosticFileFilter);
          
          if (fileList != null ) {
              Collections.addAll(diagnosticFiles, fileList);
          }
      }
      
      // Never null; an empty list still produces and uploads an empty archive.
      return diagnosticFiles;
  }

  /**
   * Takes the root logger's appenders and collects the directories of those that are FileAppenders.
   *
   * @return Distinct directory paths where the log files reside
   */
  private static Set<String> getLogDirectoryPaths() {
      // Only appenders on the root logger are looked at; file appenders on named loggers are not
      // scanned.
      Set<String> directories = new HashSet<>(2); // Set so that we ignore duplicates

      Enumeration<Appender> e = Logger.getRootLogger().getAllAppenders();

      while(e.hasMoreElements()) {
          Appender app = e.nextElement();

          // is an appender that logs to file
          if (app instanceof FileAppender) {
              if (logger.isDebugEnabled()) {
                  logger.debug("Evaluating file appender: " + app.getName());
              }

              File currentLogAppender = new File(((FileAppender) app).getFile());

              // if underlying log file exists - maybe log rotate deleted it?
              if (currentLogAppender.exists()) {
                  File parent = currentLogAppender.getParentFile(); //Get directory containing log file

                  if (parent.isDirectory() && parent.canRead()) { //Is a valid directory and we can read from it
                      if (logger.isDebugEnabled()) {
                          logger.debug("Adding directory for log files to scrape: " + parent.getAbsolutePath());
                      }

                      // Stored as absolute paths so that two appenders in the same directory
                      // collapse to one entry.
                      directories.add(parent.getAbsolutePath());
                  } else {
                      if (logger.isDebugEnabled()) {
                          logger.debug("Not directory OR is not readable." + parent.getAbsolutePath());
                      }
                  }
              }
          }
      }

      if (logger.isDebugEnabled()) {
          logger.debug("Final count of log directories is " + Integer.toString(directories.size()));
      }

      return directories;
  }

  /**
   * Generate a new unique file name
   * 
   * @param namePrefix Initial part of the name
   * @param userName Optional user name to be appended to the name
   * @param extension File name's extension
   * @return Unique file name with full path
   */
  private static File getTempFile(String namePrefix, String userName, String extension) {
      // Use the system temp folder
      File sysTempDir= new File(System.getProperty("java.io.tmpdir"));

      // Example: prefix "HeapDump_", host "pc1", empty user and extension "hprof" give
      // "<tmpdir>/HeapDump_pc1--<timestamp>.hprof". Uniqueness rests on the millisecond timestamp;
      // two calls in the same millisecond with the same prefix and user get the same name.
      String name = String.format("%s%s%s%s-%s-%s.%s", sysTempDir.getAbsoluteFile(), File.separatorChar,
              (namePrefix == null) ? "" : namePrefix,
              hostName,
              userName,
              new SimpleDateFormat("yyyy_MM_dd_HHmmss_SSS").format(new Date()),
              extension);

      return new File(name);
  }

  
  /**
   * Writes a thread dump file to the system temp folder.
   * File name will contain host name and current time.
   * 
   * @return List of 1 file, or null if the file could not be written
   */
  private static List<File> dumpAllThreads() {
      StringBuilder sb = new StringBuilder();
      
      MemoryMXBean mmxb = ManagementFactory.getMemoryMXBean();
      MemoryUsage heapMem = mmxb.getHeapMemoryUsage();
      MemoryUsage nhmem = mmxb.getNonHeapMemoryUsage();
      // Used adds heap and non-heap memory while Max is the heap maximum only, so used can exceed
      // Max.
      sb.append("Memory usage: used=").append(heapMem.getUsed()+nhmem.getUsed()).append(" Max=").append(heapMem.getMax()).append("\n");

      // Walk up to the root thread group
      ThreadGroup tg;
      // Empty loop body: climbs to the root group so that printGroupInfo covers every thread in
      // the JVM.
      for(tg=Thread.currentThread().getThreadGroup(); tg.getParent() != null; tg=tg.getParent());
      ArrayList<Thread> threadList = new ArrayList<>();
      sb.append("Thread list:\n");
      sb.append("----------------------------------------------------------------------\n");
      printGroupInfo(sb, tg, threadList);

      sb.append("\n\nCall Stacks\n-----------------------------------------\n");
      printCallStacks(sb);
      sb.append("\n");
      
      // Named apart from the zip: prefix "ThreadDump_" and an empty user, giving two dashes in a
      // row.
      File threadFile = getTempFile("ThreadDump_","","txt");
      try {
        FileOutputStream fos = new FileOutputStream(threadFile);
        // The threadList must not be used here as it might have been updated by concurrent use, and the thread
        // index numbers (first column) would then not match the threadList entries.
        fos.write(sb.toString().getBytes("UTF-8"));
        fos.close();
      } catch (IOException ex) {
        logger.error("Failed to write thread dump file: "+threadFile.getAbsolutePath(), ex);
        // Returning null makes the uploader stop without creating an archive.
        return null;
      }
      ArrayList<File> files = new ArrayList<>(1);
      files.add(threadFile);
      return files;
  }

  private static void printGroupInfo(StringBuilder out, ThreadGroup g, ArrayList<Thread> threadList) {
    // activeCount is an estimate: threads started after it are missed, and unused slots stay null
    // and are skipped below.
    int numThreads = g.activeCount();
    int numGroups = g.activeGroupCount();
    Thread[] threads = new Thread[numThreads];
    ThreadGroup[] groups = new ThreadGroup[numGroups];

    // Non-recursive enumeration; subgroups are walked by the recursion below, so each thread is
    // listed once.
    g.enumerate(threads, false);
    g.enumerate(groups, false);

    for(Thread th : threads) {
      if(th == null) continue;
      threadList.add(th);
      // The first column is a 1-based running number across all groups, taken from threadList.
      out.append((threadList.size())).append(".\t").append(th.getId()).append("\t").append(th.getName()).append("\n");
      out.append("   ").append(th.getState()).append("\n");
      out.append("   Priority ").append(th.getPriority()).append("\n");
      out.append("   ").append(th.isDaemon() ? "Daemon" : "No Daemon").append("\t");
      String location = "unknown";
      StackTraceElement[] ste = th.getStackTrace();
      // A thread that has not started or has ended gives an empty stack, shown as "unknown".
      if (ste.length > 0) {
        location = ste[0].toString();
      }
      out.append("   Location: ").append(location).append("\n");
    }
    for(ThreadGroup tg : groups) {
      if (tg == null) {
        continue;
      }
      printGroupInfo(out, tg, threadList);
    }
  }

   /**
   * Prints call stacks for all the still-alive threads
   */
  private static void printCallStacks(StringBuilder sb) {
    // A separate snapshot from the list above, so the two sections can differ in which threads
    // they show.
    Map<Thread, StackTraceElement[]> allThreads = Thread.getAllStackTraces();

    for (Map.Entry<Thread, StackTraceElement[]> entry : allThreads.entrySet()) {
      Thread th = entry.getKey();
      sb.append("\n").append(th.getId()).append(" - ").append(th.getName()).append(" (").append(th.getState()).append(")");

      for(StackTraceElement s : entry.getValue()){
        sb.append("\n  ").append(s);
      }
    }
    sb.append("\n");
  }


  /**
   * Starts the heap dump in a separate thread and dumps it into a file
   *
   * @param upload If true, the heapdump file will be uploaded to server
   */
  public static void startHeapDump(boolean upload) {
    logger.info("Starting heap dump "+(upload?"with upload":"local"));
    // No need to handle progress since the platform does not report it
    DiagnosticUploader uploader = new DiagnosticUploader(null, DiagnosticUtils::heapDump, "HeapDump_", upload, true);
    uploader.start();
  }

  private static OpenJ9DiagnosticsMXBean openJ9DmxBean = null;
  
  /**
   * Create heap dumps using the OpenJ9 Diagnostics API class
   * @return File list for cleanup and, if needed, upload to server
   */
  private static List<File> heapDump() {
    File dumpFile = getTempFile("HeapDump_","", "hprof");
    
    // This call can take time, so synchronize
    OpenJ9DiagnosticsMXBean oJ9DmxBean;
    // Only the bean lookup holds the class lock; the dump itself runs outside it. A failed lookup
    // leaves the field null, so the next call tries again.
    synchronized (DiagnosticUtils.class) {
      if (openJ9DmxBean == null) {
        try {
          ObjectName mxbeanName;
          try {
            mxbeanName = new ObjectName("openj9.lang.management:type=OpenJ9Diagnostics");
          } catch (MalformedObjectNameException e) {
            logger.error("Failed to create management bean name", e);
            // These runtime exceptions end the uploader task, which only logs them.
            throw new RuntimeException("Dump failed");
          }
          MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
          if (!mbeanServer.isRegistered(mxbeanName)) {
            throw new RuntimeException("OpenJ9DiagnosticsMXBean not registered");
          }
          openJ9DmxBean = JMX.newMXBeanProxy(mbeanServer, mxbeanName, OpenJ9DiagnosticsMXBean.class);
        } catch (Exception ex) {
          logger.error("Failed to obtain management bean.", ex);
          throw new RuntimeException("Failed to obtain management bean. See the process log file for more details.");
        }
      }
      oJ9DmxBean = openJ9DmxBean;
    }
    
    if (oJ9DmxBean == null) {
      throw new RuntimeException("Failed to obtain management bean.");
    }

    try {
      // Run the gc twice, pausing after each run, before taking the dump
      Runtime.getRuntime().gc();
      // The pauses give each gc request time to take effect before the next step.
      Thread.sleep(1000);
      Runtime.getRuntime().gc();
      Thread.sleep(1000);

      oJ9DmxBean.triggerDumpToFile("heap", dumpFile.getAbsolutePath());
    } catch (Throwable ex) {
      logger.error("Failed to create heap dump.", ex);
      throw new RuntimeException("Failed to create heap dump. See the process log file for more details.", ex);
    }
    ArrayList<File> files = new ArrayList<>(1);
    files.add(dumpFile);
    return files;
  }

  /**
   * Object used for sync to keep things clean.
   * If a polling thread already exists, retire it and then start the new one.
   */
  final private static Object pollingThreadSync = new Object();
  private static DumperThread memoryPollingThread = null;

  /**
   * Start the memory usage polling thread.
   * It will only take one heap dump after which it will exit.
   * If you intend to get many heap dumps on a timer based, you need to implement your own loop.
   *
   * @param upload If true, the heap dump file will be uploaded to server for download.
   *               Otherwise it is kept on the local machine.
   * @param thresholdMB Threshold that triggers the dump.
   *                    If this value is greater than 100, it specifies an absolute amount of used memory in MB (2^20 bytes).
   *                    If thresholdMB is > 0 and <= 100 it specifies the percent of total memory used and a dump
   *                    will be taken if the used memory exceeds this value.
   *                    If the value is <= 0 and >= -100, it specifies the percent of total memory
   *                    that is free meaning that a dump will be triggered if the amount of free memory falls below
   *                    this percentage.
   *                    If thresholdMB is < -100 then it specifies a minimum amount of free memory in MB, and a
   *                    dump is done if the free memory drops below this amount.
   * @param pollIntervalSecs Poller will wake up after this many seconds. The actual
   *        used memory is monitored.
   */
  public static void dumpOnMemoryUsage(boolean upload, int thresholdMB, int pollIntervalSecs) {
    logger.info("Starting memory usage monitor with following parameters: "
            +(upload?"Upload, ":"Local, ")
            +"Threshold="+thresholdMB
            +", PollSeconds="+pollIntervalSecs);
    synchronized(pollingThreadSync) {
      // stopPolling joins only a RUNNABLE poller, so one that is sleeping is not awaited and may
      // run briefly beside the new one. The join happens while holding pollingThreadSync.
      if (memoryPollingThread != null && memoryPollingThread.isAlive()) {
        memoryPollingThread.stopPolling();
      }
      memoryPollingThread = new DumperThread(upload, thresholdMB, pollIntervalSecs);
      memoryPollingThread.start();
    }
  }

  private static class DumperThread extends Thread {
    /**
     * 1 MB here is 1,048,576 bytes.
     */
    final private static long MEGABYTES = 1024*1024;
    final private long thresholdMB;
    final private long pollingIntervalSecs;
    final private boolean upload;
    final private RunLock runLock = new RunLock();
    
    public DumperThread(boolean upload, int thresholdMB, int pollIntervalSecs) {
      super("HeapDumper for "+thresholdMB+" usage");
      setDaemon(true);
      this.pollingIntervalSecs = pollIntervalSecs;
      this.thresholdMB = thresholdMB;
      this.upload = upload;
    }

    public void stopPolling() {
      this.runLock.stop();
      
      if (this.getState() == Thread.State.RUNNABLE) {
        try {
          this.join();
        } catch (InterruptedException ignore) {
        }
      }
    }
    
    public void run() {
      logger.info("Memory polling thread started: "+this.getName());
      SimpleTimer timer = new SimpleTimer();

      while(this.runLock.isActive()) {
        // Sleeping in 100 ms steps lets stopPolling take effect quickly. The first poll comes
        // after one full interval; with an interval of 0 or less it polls on every pass with no
        // sleep.
        if (timer.getElapsedSeconds() < this.pollingIntervalSecs) {
          this.runLock.sleep(100);
        }
        else {
          if (pollAndDump()) {
            // One dump per poller: the thread ends after triggering it.
            break;
          }
          timer.reset();
        }
      }
      logger.info("Memory polling thread ended: "+this.getName());
    }


    private boolean pollAndDump() {
      MemoryMXBean mmxb = ManagementFactory.getMemoryMXBean();
      MemoryUsage heapMem = mmxb.getHeapMemoryUsage();
      MemoryUsage nhmem = mmxb.getNonHeapMemoryUsage();

      // Non-heap is included in used while max is heap only, so the used percentage can pass 100
      // and free can go negative.
      long used = heapMem.getUsed()+nhmem.getUsed();
      long max = heapMem.getMax();
      long free = max-used;

      // The sign and size of the threshold select between absolute MB and percentage checks
      // on either the used or the free memory.
      boolean needDump;

      if (thresholdMB > 100) { // absolute amount of used memory in MB
        // Example: 500 gives a dump once used exceeds 524,288,000 bytes.
        needDump = (used > thresholdMB * MEGABYTES);
      } else if (thresholdMB > 0) { // percentage of memory used, 1 to 100
        // Integer division: with 80, a usage of 80.9% gives 80 and does not trigger; 81% does. A
        // threshold of 100 triggers only when used exceeds max.
        needDump = (used * 100 / max) > thresholdMB;
      } else if (thresholdMB >= -100) { // percentage of memory free, 0 to -100
        // Example: -10 dumps when less than 10% is free; 0 dumps only when free is negative.
        needDump = (free * 100 / max) < (-thresholdMB);
      } else { // absolute minimum amount of free memory in MB
        // Example: -200 dumps when free drops below 209,715,200 bytes.
        needDump = (free < -thresholdMB * MEGABYTES);
      }

      if (needDump) {
        // The dump runs on its own thread; the poller returns at once and ends without waiting for
        // it.
        DiagnosticUtils.startHeapDump(this.upload);
      }
      return needDump;
    }
  }

  /**
   * Handler for getting upload progress status updates.
   * 
   * Instance of this interface can be passed to the {@link DiagnosticUtils#startLogUpload(UploadProgressHandler, String)} method.
   * 
   * The method {@link UploadProgressHandler#isCancelled} will be called on every loop iteration to check
   * for cancellation by the admin. If you want to support cancellation, just return true from this method.
   * The update methods will be called for every block of bytes written. 
   * These methods can be used to display progress on a status bar in the UI, for example.
   */
  public interface UploadProgressHandler {
    /**
     * Called to check if the user has cancelled after which operation will not be
     * performed. Only operations that are reading or writing data can be 
     * cancelled.
     * @return true if the operation is to be cancelled
     */
    boolean isCancelled();
    /**
     * Provides byte length updates to the handler
     * @param bytesWritten Bytes written so far
     * @param totalBytes Total bytes to be written
     */
    void updateUploadProgress(long bytesWritten, long totalBytes);
    /**
     * All handler methods are called on the uploader thread, not the caller's.
     */
    void completeForSuccess();
    void completeForFailure(String mesg);
    /**
     * Provides updates of the compression progress
     * @param filesArchived Files processed so far
     * @param totalFiles Total files to be processed
     * @param bytesArchived Bytes archived so far
     */
    void updateCompressionProgress(int filesArchived, int totalFiles, long bytesArchived);
  }
}
