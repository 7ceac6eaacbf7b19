/*
 * Background thread that downloads each application's listed files from a server REST endpoint
 * into a per-user folder, checks each file's MD5 against the definition, and reports progress to
 * listeners. run walks the applications; downloadShimApplication walks one application's files;
 * downloadShimFile checks that the target path is contained, fetches the file, writes it and
 * raises progress; getMD5Checksum hashes the written file. The two file counters are shared
 * between the per-application and per-file methods and are reset for each application.
 * cancelDownload sets a flag that the copy loop checks.
 */
package com.torvodor.viewer.app;

import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.util.StopWatch;
import com.torvodor.util.StringUtils;
import com.torvodor.util.URLEncoderUTF8;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ShimDownloader extends Thread
{
  private static final Logger itsLogger = Logger.getLogger(ShimDownloader.class);
  /**
   * Appended to the installation directory with backslash separators; the application name and
   * file name follow in the same style.
   */
  private final static String SHIM_APP_BASE_PATH = "\\Phoenix\\ShimCode";
  /**
   * serverURL is prepended, and the encoded shim name is followed by "&fileName=" and the encoded
   * file name.
   */
  private static final String DOWNLOAD_SHIM_URL = "/restservices/shimDownloader/getShimBinary?shimName=";
  /**
   * Stays null if the locator throws; new File(null, child) then resolves the child path on its
   * own.
   */
  private File shimAppInstallationDirectory = null;
  private final String serverURL;
  /**
   * Never reset once set, so after a cancel every later file download fails immediately; run still
   * goes through the remaining applications and sends downloadComplete.
   */
  private boolean terminate;
  private static final int defaultBufferSize = 8 * 8 * 1024; // 65536

  /**
   * List of {@link ShimDownloadProgressListener}'s.
   */
  List<ShimDownloadProgressListener> listeners = null;
  /**
   * Downloaded one after another, in list order, by run.
   */
  List<ShimCodeApplicationDefinition> apps = null;
  /**
   * Denominator for progress: with 4 files, the third success reports 3*100/4 = 75.
   */
  private long totalFilesCount = 0;
  /**
   * Counts only successful downloads, so a failure or cancel never raises the reported percentage.
   */
  private long copiedFilesCount = 0;

  /**
   * @param apps
   *          the {@link ShimCodeApplicationDefinition}s to be downloaded.
   * @param serverURL
   *          the server URL.
   */
  public ShimDownloader(final List<ShimCodeApplicationDefinition> apps, final String serverURL)
  {
    this.apps = apps;
    this.serverURL = serverURL;
    this.listeners = new ArrayList<ShimDownloadProgressListener>();
    this.terminate = false;
    try
    {
      this.shimAppInstallationDirectory = TorvodorApplicationDirectoryLocator
        .getUserSpecificElevatedLocalSettingsPathFile();
    }
    catch (FileNotFoundException exception)
    {
      itsLogger
        .error(
          "Exception occurred while trying to access the user specific local setting directory",
          exception);
    }
  }

  /**
   * 
   * Subscribe to receive the notification for updating download progress.
   * 
   * @param listener
   *          the client to be notified.
   */
  public void addShimDownloadProgressListener(final ShimDownloadProgressListener listener)
  {
    // Not synchronized; listeners must be added before start, because run iterates this list.
    this.listeners.add(listener);
  }

  @Override
  public void run()
  {
    // A listener hears downloadCompleted only for applications that fully succeeded; failed ones
    // get no per-application call, but downloadComplete is always sent once at the end.
    for (ShimCodeApplicationDefinition app : apps)
    {
      boolean flag = downloadShimApplication(app);
      for (ShimDownloadProgressListener listener : listeners)
      {
        if (flag)
        {
          listener.downloadCompleted(app);
        }
      }
    }
    for (ShimDownloadProgressListener listener : listeners)
    {
      listener.downloadComplete();
    }
  }

  /**
   * Downloads the shim application.
   * 
   * @return true if the download is successful; false otherwise.
   */
  public boolean downloadShimApplication(final ShimCodeApplicationDefinition app)
  {
    boolean result = false;
    StopWatch aStopWatch = new StopWatch("PROFILE:  Integrity check of new version application: "
      + app.getName());
    aStopWatch.start();
    final List<String> files = app.getFiles();
    // Resets the counters that downloadShimFile uses for percentages before this application's
    // first file.
    totalFilesCount = files.size();
    copiedFilesCount = 0;
    if (totalFilesCount > 0)
    {
      for (String file : files)
      {
        result = downloadShimFile(app, file);
        if (result)
        {
          // Built the same way as in downloadShimFile, so it points at the file just written.
          File targetFile = new File(shimAppInstallationDirectory, SHIM_APP_BASE_PATH + "\\"
            + app.getName() + "\\" + file);
          // If valid file check the check sum.
          if (targetFile != null && targetFile.exists())
          {
            String md5Checksum = getMD5Checksum(targetFile.getAbsolutePath());
            // A checksum mismatch means the downloaded file is corrupted.
            if (!md5Checksum.equals(app.getCheckSum(file)) || StringUtils.isNullOrEmpty(md5Checksum))
            {
              itsLogger.debug(aStopWatch
                .formatLapTime("making copy of Integrity check of new version application: " + file));
              itsLogger.error("Integrity check failed for the downloaded file : " + file);
              return false;
            }
            itsLogger.debug(aStopWatch
              .formatLapTime("making copy of Integrity check of new version application: " + file));
            itsLogger.info("Completed downloading the Shim component : " + file);
          }
        }
        else
        {
          itsLogger
            .debug(aStopWatch
              .formatLapTime("Exception occurred while downloading the shim.Please check with viewer log for more details: "
                + file));
          // The first file that fails to download ends the whole application with false.
          return false;
        }

      }
      itsLogger.debug(aStopWatch.formatLapTime("Total time of Integrity check of : " + app.getName()));
      // Reached only when every file downloaded and passed its checksum check; an empty file list
      // leaves result false.
      result = true;
    }
    else
    {
      itsLogger.error("No file selected to download for the shim application: " + app.getName());
    }
    return result;
  }

  public void cancelDownload()
  {
    // May be called from another thread; it takes effect at the copy loop's next check.
    terminate = true;
  }

  /**
   * Downloads the shim file from the server.
   * 
   * @param fileName
   *          the file name to be downloaded.
   * @return true if the download is successful; false otherwise.
   */
  private boolean downloadShimFile(final ShimCodeApplicationDefinition application,
    final String fileName)
  {
    StopWatch aStopWatch = new StopWatch("PROFILE:  notifyOfDownloadShimfile: "
      + application.getName());
    aStopWatch.start();
    URL url = null;
    URLConnection connection = null;
    InputStream inputStream = null;
    BufferedInputStream bufferedStream = null;
    FileOutputStream outputStream = null;

    File targetFilePath = new File(shimAppInstallationDirectory, SHIM_APP_BASE_PATH + "\\"
      + application.getName() + "\\" + fileName);
    // Checked before anything is deleted or written, so a name such as "..\\x" cannot reach
    // outside the application folder.
    if (!isWithinShimDirectory(application.getName(), targetFilePath))
    {
      itsLogger.error("The shim file '" + fileName + "' of application '" + application.getName()
        + "' does not resolve to a location inside the shim installation directory.");
      return false;
    }
    StringBuilder targetURL = new StringBuilder();
    targetURL.append(serverURL + DOWNLOAD_SHIM_URL);
    targetURL.append(URLEncoderUTF8.encode(application.getName()));
    targetURL.append("&fileName=");
    targetURL.append(URLEncoderUTF8.encode(fileName));
    try
    {
      // An existing file is deleted so it is replaced; otherwise missing parent folders are
      // created before the output stream opens.
      if (targetFilePath.exists() && targetFilePath.isFile())
      {
        targetFilePath.delete();
      }
      else if (!targetFilePath.getParentFile().exists())
      {
        targetFilePath.getParentFile().mkdirs();
      }
      url = new URL(targetURL.toString());
      connection = url.openConnection();
      inputStream = connection.getInputStream();
      bufferedStream = new BufferedInputStream(inputStream);
      outputStream = new FileOutputStream(targetFilePath);
      byte aBuffer[] = new byte[defaultBufferSize];
      int aBytesRead = 0;
      // The flag is checked before each read, so a cancel stops within one buffer of 65536 bytes;
      // read returns -1 at end of stream, which also ends the loop.
      while (!terminate && (aBytesRead = bufferedStream.read(aBuffer)) > 0)
      {
        outputStream.write(aBuffer, 0, aBytesRead);
      }
      outputStream.flush();
      // A cancelled download leaves a partial file, returns false and sends no progress update.
      if (terminate)
      {
        itsLogger.debug(aStopWatch.formatLapTime("making copy of User cancelled Shim download/install: " + fileName));
        itsLogger.info("User cancelled Shim download/install.");
        return false;
      }

      // Only a fully copied file counts toward progress; the integer division rounds down, so 2 of
      // 3 files reports 66.
      copiedFilesCount++;
      for (ShimDownloadProgressListener listener : listeners)
      {
        listener.updateStatus(application, (int) ((copiedFilesCount * 100) / totalFilesCount));
      }
      itsLogger.debug(aStopWatch.formatLapTime("making copy of download of shim file: " + fileName));
      return true;
    }
    catch (FileNotFoundException exception)
    {
      itsLogger.error("Exception occurred while writing the downloaded file to '"
        + targetFilePath.toString() + "'", exception);
      return false;
    }
    catch (IOException exception)
    {
      itsLogger
        .error("Exception occurred while downloading the file '" + targetFilePath.toString() + "'",
          exception);
      return false;
    }
    finally
    {
      // Each close has its own try, so a failure closing one stream does not skip closing the
      // others.
      if (outputStream != null)
      {
        try
        {
          outputStream.close();
        }
        catch (IOException exception)
        {
          itsLogger.error("Exception occurred while closing the streams after downloading '"
            + targetFilePath.toString() + "'", exception);
        }
      }
      if (bufferedStream != null)
      {
        try
        {
          bufferedStream.close();
        }
        catch (IOException exception)
        {
          itsLogger.error("Exception occurred while closing the streams after downloading '"
            + targetFilePath.toString() + "'", exception);
        }
      }
      if (inputStream != null)
      {
        try
        {
          inputStream.close();
        }
        catch (IOException exception)
        {
          itsLogger.error("Exception occurred while closing the streams after downloading '"
            + targetFilePath.toString() + "'", exception);
        }
      }
    }
  }

  /**
   * Checks that the application folder lies inside the shim base folder and that the given file
   * lies inside the application folder.
   */
  private boolean isWithinShimDirectory(final String appName, final File target)
  {
    try
    {
      // Canonical forms resolve ".." and links, so the comparisons use real locations rather than
      // how the strings are spelled.
      File baseDir = new File(shimAppInstallationDirectory, SHIM_APP_BASE_PATH).getCanonicalFile();
      File appDir = new File(shimAppInstallationDirectory, SHIM_APP_BASE_PATH + "\\" + appName)
        .getCanonicalFile();
      File canonicalTarget = target.getCanonicalFile();
      // Path.startsWith compares whole name elements, and the equality checks require strict
      // nesting. For example, an application name of ".." resolves above the base folder and is
      // rejected, and so is an empty file name.
      return appDir.toPath().startsWith(baseDir.toPath()) && !appDir.equals(baseDir)
        && canonicalTarget.toPath().startsWith(appDir.toPath()) && !canonicalTarget.equals(appDir);
    }
    catch (IOException exception)
    {
      // A path that cannot be resolved is treated as outside the folder.
      itsLogger.error("Unable to resolve the path '" + target.toString() + "'", exception);
      return false;
    }
  }

  /**
   * Returns the MD5 checksum value of a given file.
   * 
   * @param shimFilename
   *          the file name.
   * @return the MD5 checksum value.
   */
  private String getMD5Checksum(final String shimFilename)
  {
    // Returns null for a missing name or file; the caller compares this result with the expected
    // checksum.
    if (StringUtils.isNullOrEmpty(shimFilename))
    {
      return null;
    }

    final File fileTobeProcessed = new File(shimFilename);
    // Log an error and return if the file doesn't exist in the system.
    if (!fileTobeProcessed.exists())
    {
      itsLogger.error("Unable to find the given file '" + shimFilename + "' for checksum calculation.");
      return null;
    }

    InputStream inputStream = null;
    MessageDigest md5 = null;

    try
    {
      inputStream = new FileInputStream(shimFilename);
      md5 = MessageDigest.getInstance("MD5");
      final byte[] bufferSize = new byte[1024];
      int count;
      do
      {
        // Reads 1024-byte blocks; a zero count is skipped, and the loop ends only at -1.
        count = inputStream.read(bufferSize);
        if (count > 0)
        {
          md5.update(bufferSize, 0, count);
        }
      } while (count != -1);

      final byte messageDigest[] = md5.digest();

      final StringBuilder hash = new StringBuilder();
      for (int index = 0; index < messageDigest.length; index++)
      {
        // Adding 0x100 forces three hex digits, and substring(1) keeps the last two, zero-padded.
        // For example, byte 0x0a gives 266, which becomes "10a" and then "0a". A 16-byte MD5
        // yields 32 lowercase characters.
        hash.append(Integer.toString((messageDigest[index] & 0xff) + 0x100, 16).substring(1));
      }
      itsLogger.debug("Calculated the Hashcode '" + hash.toString() + "' for the file '"
        + shimFilename + "'");
      return hash.toString();
    }
    catch (final IOException exception)
    {
      itsLogger.error("Unable to calculate the message digest for the given file '" + shimFilename
        + "'", exception);
    }
    catch (final NoSuchAlgorithmException exception)
    {
      itsLogger.error("Exception occurred while trying to calculate MD5 hash: ", exception);
    }
    finally
    {
      try
      {
        if (inputStream != null)
        {
          inputStream.close();
        }
      }
      catch (final IOException exception)
      {
        itsLogger.error(
          "Exception occurred while closing the streams after checking the integrity of the application '"
            + shimFilename + "'", exception);
      }
    }

    // Reached only after an exception was logged, so null means the digest could not be computed.
    return null;
  }
}
