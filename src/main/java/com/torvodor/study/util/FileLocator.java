package com.torvodor.study.util;

import com.torvodor.study.model.DICOMInstance;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.log4j.Logger;

/********************************************************************************************************************
 * A class that knows how to locate image files for the StudyTable model, given
 * a DICOMInstance object and some root URL information.
 * <p>
 * A DICOMInstance knows nothing about where the data is actually located; it just describes the
 * data elements associated with a single DICOM instance (image).
 * This class translates a DICOMInstance model object into a local file URL or a server URL,
 * and into the paths of the corresponding files in the local cache.
 * </p>
 * <p>
 * When the instance has no device name, the root URL must be a "file:/" URL; otherwise it
 * must be an "http:" or "https:" URL.
 * </p>
 *******************************************************************************************************************/
public class FileLocator
{
    /**
     * Only constructor failures, negative frame numbers and cache path errors are logged at error
     * level; URL details go to debug only when enabled.
     */
    private static final Logger itsLogger = Logger.getLogger(FileLocator.class);

    /** The absolute pathname of the local file system root directory where cached image files are stored */
    private final String itsCacheRootDir;

    /**
     * The root URL of the image files.
     * <p>
     * For a local file system this must start with "file:/"; for a server it must
     * start with "http:" or "https:".
     * </p>
     */
    private final String itsRootURL;

    /**
     * The HTTP Authorization header, or null if there is none.
     */
    private final String itsAuthorization;

    /**
     * The StudyInstanceUID of the study this instance owns.
     */
    private final String itsStudyInstanceUID;

    /**
     * Whether the lossless file is requested.
     */
    private final boolean itsLossless;

    private final DICOMInstance itsDICOMInstance;

    /** The 0-based number of the frame this locator was constructed for. */
    private final int itsFrameNumber;

    /**
     * Goes between the SOP instance UID and the extension of cached lossless files, e.g.
     * "3.4_ll.jp2". InputSource.isLosslessURL tests for the same three characters before the last
     * dot, ignoring case.
     */
    public static final String LOSSLESS_SUFFIX = "_ll";

    /** The URL for this locator's image file. */
    private final URL itsImageFileURL;

    /** The URL for this locator's demo file. */
    private final URL itsDemoFileURL;

    /** The URL for this locator's frame request, or null if it could not be built. */
    private final URL itsFrameURL;

    /**
     * holds true when the owning study specifies a virtual location;
     * in that case no image, demo or frame URLs are computed.
     */
    private boolean isVirtualLocationsSpecified = false;

    /**
     * The ctor generates the URLs from the available data.
     *
     * @param theDICOMInstance a DICOMInstance object instance from the StudyTableNode
     * that identifies essential information for this instance (image)
     * @param theCacheDir the absolute path of the local cache root directory
     * @param theRootURL the root URL of the image files
     * @param theAuthorization the HTTP Authorization header, or null
     * @param theLosslessFlag true if the lossless file is requested
     *
     * @see #getCachedImageFile
     * @see #getRootUrl
     */
    public FileLocator(
            DICOMInstance theDICOMInstance,
            String theCacheDir,
            String theRootURL,
            String theAuthorization,
            boolean theLosslessFlag)
    {
        // Delegates with frame 0, so a locator built this way has a frame URL ending in
        // "?frame=0".
        this(theDICOMInstance, theCacheDir, theRootURL, theAuthorization, theLosslessFlag, 0);
    }

    /**
     * theDICOMInstance must not be null, since its owner is read at once. theFrameNumber is
     * 0-based and is used only for the frame URL and the renderable cache file name; a negative
     * value is not rejected here.
     */
    public FileLocator(
            DICOMInstance theDICOMInstance,
            String theCacheRootDir,
            String theRootURL,
            String theAuthorization,
            boolean theLosslessFlag,
            int theFrameNumber)
    {
        itsDICOMInstance = theDICOMInstance;
        itsCacheRootDir = theCacheRootDir;
        itsRootURL = theRootURL;
        itsAuthorization = theAuthorization;
        itsFrameNumber = theFrameNumber;

        // The study UID comes from the owner series and then that series' owner study. If either
        // link is missing it stays null, and the getCached... and getCacheDirectory methods then
        // throw NullPointerException when they read its length.
        Series aSeries = theDICOMInstance.getOwner();
        if (aSeries != null)
        {
            Study aStudy = aSeries.getOwner();
            if (aStudy != null)
            {
                itsStudyInstanceUID = aStudy.getStudyInstanceUID();
            }
            else
            {
                itsStudyInstanceUID = null;
            }
        }
        else
        {
            itsStudyInstanceUID = null;
        }

        itsLossless = theLosslessFlag;

        Study aOwnerStudy = (aSeries == null) ? null : aSeries.getOwner();
        // A virtual location counts only when the owner study exists and its virtual location is
        // neither null nor empty.
        isVirtualLocationsSpecified = aOwnerStudy != null && ! StringUtils.isNullOrEmpty(aOwnerStudy.getVirtualLocation());

        // Note: If virtualLocations are specified then we use the virtualLocations.
        // Therefore we do not want to construct or even compute the imageFile or demoFile URL.
        // Hence we are setting those to null.

        if (! isVirtualLocationsSpecified)
        {
            // Each URL is built in its own try block, so a failure leaves only that URL null. The
            // constructor never throws for a bad root URL or file name; it logs instead.
            URL aURL;
            try
            {
                // Only the non-null argument matters here: it keeps a stored ".demo" extension,
                // whereas the image requests below replace it.
                aURL = getLocalFileOrServerURL("demo", false);
            }
            catch (Exception anException)
            {
                itsLogger.error("Caught exception from getLocalFileOrServerURL(\"demo\") - demo file URL is now null",
                        anException);
                aURL = null;
            }
            itsDemoFileURL = aURL;

            try
            {
                aURL = getLocalFileOrServerURL(null, false);
            }
            catch (Exception anException)
            {
                itsLogger.error("Caught exception from getLocalFileOrServerURL(\"null\") image file URL is now null",
                        anException);
                aURL = null;
            }
            itsImageFileURL = aURL;

            try
            {
                // This is the image file URL plus "?frame=N" when the frame number is
                // non-negative.
                aURL = getLocalFileOrServerURL(null, true);
            }
            catch (Exception anException)
            {
                itsLogger.error("Caught exception from getLocalFileOrServerURL(\"null\", true) image file URL is now null",
                        anException);
                aURL = null;
            }
            itsFrameURL = aURL;
        }
        else
        {
            // Each final URL field must be assigned on both branches for the constructor to
            // compile, hence the explicit nulls.
            itsDemoFileURL = null;
            itsImageFileURL = null;
            itsFrameURL = null;
        }
    }

    /**
     * Returns an InputSource containing the URL of the image source.
     *
     * @return the InputSource instance for this caller's request, or null if there is no image file URL
     * @throws IOException if an error occurs while creating a URI from the image file URL
     *
     * @see #getImageFileURL
     * @see #getDemoFileURL
     */
    public InputSource getImageFileInputSource()
            throws IOException
    {
        URL aURL = getImageFileURL();
        if (aURL == null)
        {
            return null;
        }

        try
        {
            return new InputSource(aURL, itsAuthorization);
        }
        catch (URISyntaxException anException)
        {
            throw (IOException)
                    new IOException("Invalid image file URL: " + aURL).initCause(anException);
        }
    }

    /**
     *
     * @return InputSource from the frame source, or null if there is no frame URL.
     * @throws IOException if an error occurs while creating a URI from the frame URL
     */
    public InputSource getFrameInputSource()
            throws IOException
    {
        URL aURL = getFrameURL();
        if (aURL == null)
        {
            return null;
        }

        try
        {
            return new InputSource(aURL, itsAuthorization);
        }
        catch (URISyntaxException anException)
        {
            throw (IOException)
                    new IOException("Invalid frame request URL: " + aURL).initCause(anException);
        }
    }

    /**
     * Returns the URL of the demo file for this target, or null
     * if it could not be built or a virtual location is specified.
     *
     * @return a URL instance constructed from the root URL of this target and the Instance's file name
     *
     * @see #getImageFileInputSource
     * @see #getImageFileURL
     */
    public URL getDemoFileURL()
    {
        return itsDemoFileURL;
    }

    /**
     * Returns the URL of the image file for this target, or null
     * if it could not be built or a virtual location is specified.
     *
     * @return a URL instance constructed from the root URL of this target and the Instance's file name
     *
     * @see #getImageFileInputSource
     * @see #getDemoFileURL
     */
    public URL getImageFileURL()
    {
        return itsImageFileURL;
    }

    /**
     *
     * @return URL of frame
     */
    public URL getFrameURL()
    {
        return itsFrameURL;
    }

    /**
     * Returns the URL to access either the image or the demo file.
     *
     * For a frame request the URL gets the frame number as a parameter:
     * <our URL>?frame=<frame number>.
     *
     * @param theMimeType is not null when a demo file is requested.
     * If theMimeType is null, then the image file is requested.
     * @param isFrameRequest true when the application transfering the data wants only one frame.
     *
     * @return a URL instance constructed from the root URL of this target and the Instance's file name
     * @throws IOException if an error occurs while creating a URL from this instance
     *
     * @see #getRootUrl
     */
    private URL getLocalFileOrServerURL(String theMimeType, boolean isFrameRequest)
            throws IOException
    {
        if (itsLogger.isDebugEnabled())
        {
            itsLogger.debug("Caller specified theMimeType = " + theMimeType);
        }

        // A null device means a local file under a "file:/" root. Any non-null device, even an
        // empty one, means a server under an http or https root.
        String aDevice = null;
        String aFile = null;
        String aFileBase = null;
        String anExtension = null;

        try
        {
            boolean aUseLossless = false;
            if (itsLossless)
            {
                aDevice = itsDICOMInstance.getLLDeviceName();
                aFile = itsDICOMInstance.getLLObjectFile();

                // Lossless is used only when both the lossless device name and the lossless object
                // file are non-empty. Otherwise the lossy fields below are read instead, even
                // though lossless was requested.
                aUseLossless = (aDevice != null && aDevice.length() != 0 && aFile != null && aFile.length() != 0);

                if (!aUseLossless)
                {
                    aUseLossless = false;
                    if (itsLogger.isDebugEnabled())
                    {
                        // This is not an error; some images simply have no lossless bits.
                        itsLogger.debug("Caller wants lossless reference, but only lossy is available.");
                    }
                }
            }

            if (aUseLossless)
            {
                // The lossless file name must contain a dot. With none, lastIndexOf returns -1 and
                // substring throws StringIndexOutOfBoundsException, which the constructor catches
                // as a null URL.
                int aDotIndex = aFile.lastIndexOf('.');
                aFileBase = aFile.substring(0, aDotIndex);
                anExtension = aFile.substring(aDotIndex);

                // Only the image request swaps a ".demo" extension; the demo request keeps
                // ".demo".
                if (theMimeType == null && anExtension.equalsIgnoreCase(".demo"))
                {
                    // remote demo with lossless reference
                    anExtension = ".jp2";   // usual lossless extension
                }
            }
            else
            {
                aDevice = itsDICOMInstance.getDeviceName();
                aFile = itsDICOMInstance.getObjectFile();

                // Unlike the lossless branch, an empty lossy object file is an error rather than a
                // fallback.
                if (aFile == null || aFile.length() == 0)
                {
                    throw new MalformedURLException("aFile is null or empty for lossy images. " +
                                                    "This should not happen for Forever Priors.");
                }

                // Split off everything after the last dot as the extension;
                // ddr files keep their whole name.
                int aDotIndex = aFile.lastIndexOf('.');
                // getMIMEType() is dereferenced whenever the name contains a dot, so it must not
                // return null for such files.
                if (aDotIndex < 0 || itsDICOMInstance.getMIMEType().equals("ddr"))
                {
                    aFileBase = aFile;
                    anExtension = "";
                }
                else
                {
                    aFileBase = aFile.substring(0, aDotIndex);
                    anExtension = aFile.substring(aDotIndex);
                }

                // Example: object file "x\img.demo" with MIME type "JP2" gives "x\img.jp2" for the
                // image URL and stays "x\img.demo" for the demo URL.
                if (theMimeType == null && anExtension.equalsIgnoreCase(".demo"))
                {
                    String aMIMEType = itsDICOMInstance.getMIMEType();
                    if (aMIMEType == null)
                    {
                        throw new MalformedURLException("MIMEType is null.");
                    }

                    anExtension = "." + aMIMEType.toLowerCase();
                }
            }

            aFile = aFileBase + anExtension;

            if (aDevice != null)
            {
                // Both kinds of separator become '*' because URLEncoder leaves '*' unencoded, and
                // every '*' is turned back into '/' after encoding. A literal '*' in a name
                // therefore also ends up as '/'.
                aDevice = StringUtils.replace(StringUtils.replace(aDevice, "\\", "*"), "/", "*");

                // Don't convert an empty string (which indicates local file with absolute path)
                // to null (which indicates file relative to a UNC path). aDevice is only
                // a directory so leave its case alone.
            }

            // aFile might be more than just a file name; it may contain path separators
            aFile = StringUtils.replace(StringUtils.replace(aFile, "\\", "*"), "/", "*");

            String aRootURL = itsRootURL;

            if (aDevice == null) // local file system
            {
                // This check is case-sensitive, unlike the server branch, which ignores case in
                // its scheme test.
                if (aRootURL == null || !aRootURL.startsWith("file:/"))
                {
                    throw new MalformedURLException("Local file system root URL must start with \"file:/\"");
                }
            }
            else // remote file system
            {
                if (aRootURL == null)
                {
                    throw new MalformedURLException("Server root URL is null");
                }

                // Only a lower-cased copy is tested, so the scheme test accepts any case while
                // the root itself, path included, keeps its case.
                String aLowerRootURL = aRootURL.toLowerCase();

                if (!aLowerRootURL.startsWith("http:") && !aLowerRootURL.startsWith("https:"))
                {
                    throw new MalformedURLException("Server root URL must start with \"http:\" or \"https:\"");
                }
            }

            StringBuilder aFilePartStringBuilder = new StringBuilder(((aDevice == null) ? 0 : aDevice.length()) +
                    aFile.length() + 64);

            // A non-null device, even an empty one, is followed by a separator, so device and file
            // stay separate path segments.
            if (aDevice != null)
            {
                aFilePartStringBuilder.append(aDevice);
                aFilePartStringBuilder.append("*"); // prevent encoding (UTF-8) of the '\\' or '/'
            }

            aFilePartStringBuilder.append(aFile);

            // Example: device "\\srv\share" and file "dir\x y.dcm" become "**srv*share*dir*x
            // y.dcm", are encoded to "**srv*share*dir*x+y.dcm", and end as
            // "//srv/share/dir/x%20y.dcm".
            String aFilePartString = URLEncoder.encode(aFilePartStringBuilder.toString(), "UTF-8");
            aFilePartString = StringUtils.replace(aFilePartString, "*", "/");
            // URLEncoder writes spaces as '+', which is a literal plus in a URL path, so it is
            // rewritten as "%20". A real '+' was already encoded as "%2B" and is untouched.
            aFilePartString = StringUtils.replace(aFilePartString, "+", "%20");

            // create the root URL
            StringBuilder aURLStringBuilder = new StringBuilder(aRootURL.length() + aFilePartString.length() + 2);
            aURLStringBuilder.append(aRootURL);

            if (!aRootURL.endsWith("/")) // need a path separator
            {
                if (!aFilePartString.startsWith("/")) // ... which isn't at the beginning of the string
                {
                    aURLStringBuilder.append("/");
                }
            }
            else // the URL string has a trailing path separator...
            {
                if (aFilePartString.startsWith("/")) // ... though our string is inappropriately beginning with a separator
                {
                    aFilePartString = aFilePartString.substring(1);
                }
            }

            aURLStringBuilder.append(aFilePartString);
            if (isFrameRequest)
            {
                // A negative frame number only logs an error; the result is then the plain image
                // URL without a frame parameter.
                if (itsFrameNumber < 0)
                {
                    itsLogger.error("Invalid frame request");
                }
                else
                {
                    aURLStringBuilder.append("?frame=");
                    aURLStringBuilder.append(itsFrameNumber);
                }
            }

            // The URL constructor throws MalformedURLException, an IOException, for an unknown
            // protocol; the constructor above catches it.
            return new URL(aURLStringBuilder.toString());
        }
        catch (UnsupportedEncodingException anException) // should never happen for UTF-8
        {
            // Every Java platform must support UTF-8. The exception is rewrapped with its cause so
            // the method declares only IOException.
            throw (MalformedURLException)
                            new MalformedURLException("Unable to encode URL in UTF-8").initCause(anException);
        }
    }

    /**
     * Returns the File instance for the cached image file,
     * based on itsCacheRootDir and relative path to the cached image file.
     * <p>
     * The path to the cached file will be:
     *
     *   itsCacheRootDir/studyInstanceUID/sopInstanceUID.mimeType
     *
     * For a LOSSLESS image reference, the path is:
     *
     *   itsCacheRootDir/studyInstanceUID/sopInstanceUID_ll.mimeType
     * </p>
     * @return the File instance for the cached file
     * @throws NullPointerException if the studyInstanceUID and/or DICOM instance are null or empty (length == 0)
     *
     * @see #getCachedFilename
     */
    public File getCachedImageFile()
            throws NullPointerException
    {
        // The capacity is only an initial size; StringBuilder grows if the name is longer. A null
        // cache root or study UID throws NullPointerException right here, before
        // getCachedFilename's own check, which is what rejects an empty UID.
        StringBuilder aCacheFilename = new StringBuilder(itsCacheRootDir.length() +
                itsStudyInstanceUID.length() +
                2 + 72 +
                (itsLossless ? LOSSLESS_SUFFIX.length() : 0));

        getCachedFilename(aCacheFilename, false); // throws NullPointerException

        return new File(aCacheFilename.toString());
    }

    /**
     * Returns the File instance for the cached demo file,
     * based on itsCacheRootDir and the SOP instance UID of this target.
     *
     * @see #getCachedImageFile
     */
    public File getCachedDemoFile()
            throws NullPointerException
    {
        // Same path as the image file, except that the extension becomes "demo" unless the MIME
        // type is dcm or ddr.
        StringBuilder aCacheFilename = new StringBuilder(itsCacheRootDir.length() +
                itsStudyInstanceUID.length() +
                2 + 72 +
                (itsLossless ? LOSSLESS_SUFFIX.length() : 0));

        getCachedFilename(aCacheFilename, true); // throws NullPointerException

        return new File(aCacheFilename.toString());
    }

    /**
     * Returns the File instance to be retrieved from the local cached directory.
     * The frame number is appended to the filename.
     *
     * @see #getCachedImageFile
     */
    public File getCachedRenderableFile()
            throws NullPointerException
    {
        StringBuilder aCacheFilename = new StringBuilder(itsCacheRootDir.length() +
                itsStudyInstanceUID.length() +
                2 + 64 + 10 + ".ren".length() +
                (itsLossless ? LOSSLESS_SUFFIX.length() : 0));

        getCachedFilename(aCacheFilename, false);
        // The frame suffix follows the full cached name, extension included, e.g.
        // "<root>/1.2/3.4.dcm-F2.ren" for frame 2 of a dcm file.
        aCacheFilename.append("-F");
        aCacheFilename.append(itsFrameNumber);
        aCacheFilename.append(".ren");

        return new File(aCacheFilename.toString());
    }

    /**
     * Static version of getCachedRenderableFile() that takes all values as parameters.
     *
     * @see #getCachedImageFile
     */
    public static File getCachedRenderableFile(
            String theCacheRootDir,
            String theStudyInstanceUID,
            DICOMInstance theDICOMInstance,
            int theFrameNumber,
            boolean theLosslessRequested)
            throws NullPointerException
    {
        // This is the same name as the instance method, built from the given values without a
        // FileLocator. theCacheRootDir and theStudyInstanceUID must be non-null for this capacity
        // computation.
        StringBuilder aCacheFilename = new StringBuilder(theCacheRootDir.length() +
                theStudyInstanceUID.length() +
                2 + 64 + 10 + ".ren".length() +
                (theLosslessRequested ? LOSSLESS_SUFFIX.length() : 0));

        getCachedFilename(aCacheFilename, false,
                theCacheRootDir,
                theStudyInstanceUID,
                theDICOMInstance,
                theLosslessRequested);

        aCacheFilename.append("-F");
        aCacheFilename.append(theFrameNumber);
        aCacheFilename.append(".ren");

        return new File(aCacheFilename.toString());
    }

    /**
     * Returns the path to the file in the image cache, or null on error
     *
     * @see #getCachedImageFile
     */
    public static String getCachedFilePath(
            String theStudyInstanceUID,
            DICOMInstance anInstance,
            boolean theRetrieveLosslessFlag)
    {
        String aFilePath = null;
        try
        {
            // The root is always the application's image cache directory, not a locator's cache
            // root. Any failure, including a null or empty study UID, is logged and yields null
            // instead of an exception.
            String aCacheRoot = TorvodorApplicationDirectoryLocator.getImageCachePathFile().getAbsolutePath();
            StringBuilder aCacheFilename = new StringBuilder(aCacheRoot.length() + 1 +
                    theStudyInstanceUID.length() + 1 +
                    anInstance.getSOPInstanceUID().length() +
                    (theRetrieveLosslessFlag ? LOSSLESS_SUFFIX.length() : 0) + 1 +
                    6);

            getCachedFilename(aCacheFilename, false,
                    aCacheRoot,
                    theStudyInstanceUID,
                    anInstance,
                    theRetrieveLosslessFlag);

            aFilePath = aCacheFilename.toString();
        }
        catch (Exception anException)
        {
            itsLogger.error("Error while getting cache file path", anException);
        }

        return aFilePath;
    }

    public static String getLocalFilePath(
            String theStudyInstanceUID,
            DICOMInstance anInstance,
            boolean theRetrieveLosslessFlag,
            String theFileRootPath)
    {
        // Returns null for a null or empty root path. A non-empty object file gets a leading
        // backslash if it lacks one, e.g. "D:\img" and "a\b.dcm" give "D:\img\a\b.dcm".
        if (!StringUtils.isNullOrEmpty(theFileRootPath))
        {
            String aFilePath = anInstance.getObjectFile();
            if (!StringUtils.isNullOrEmpty(aFilePath))
            {
                if (!aFilePath.startsWith("\\"))
                {
                    aFilePath = "\\" + aFilePath;
                }
            }

            return theFileRootPath + aFilePath;
        }
        return null;
    }

    /**
     * Shortcut for the static builder, using this locator's cache root, study UID, instance and
     * lossless flag.
     */
    private void getCachedFilename(StringBuilder theBuffer, boolean theGetDemoFlag)
            throws NullPointerException
    {
        getCachedFilename(theBuffer,
                theGetDemoFlag,
                itsCacheRootDir,
                itsStudyInstanceUID,
                itsDICOMInstance,
                itsLossless);
    }

    /**
     * Appends to theBuffer without clearing it. Callers pass an empty buffer, so the separator
     * check below sees the root's last character; an empty root then makes charAt throw. On a '/'
     * platform, root "/cache", study "1.2", SOP "3.4" with lossless jp2 give
     * "/cache/1.2/3.4_ll.jp2".
     */
    public static void getCachedFilename(StringBuilder theBuffer, boolean theGetDemoFlag,
                                         String theCacheRootDir, String theStudyInstanceUID, DICOMInstance theDICOMInstance,
                                         boolean theLosslessRequested)
            throws NullPointerException
    {
        if (theStudyInstanceUID == null || theStudyInstanceUID.length() == 0 || theDICOMInstance == null)
        {
            throw new NullPointerException("Parameter theStudyInstanceUID (" +
                    theStudyInstanceUID +
                    "), or itsDICOMInstance (" +
                    theDICOMInstance + ") is null or empty");
        }

        // The original SOP instance UID takes precedence; the current one is used only when the
        // original is null or empty. An empty current UID is not rejected.
        String aSOPInstanceUID = theDICOMInstance.getOrigSOPInstanceUID();
        if (aSOPInstanceUID == null || aSOPInstanceUID.length() == 0)
        {
            aSOPInstanceUID = theDICOMInstance.getSOPInstanceUID();
        }

        if (aSOPInstanceUID == null)
        {
            throw new NullPointerException("SOPInstanceUID is null");
        }

        MimeTypeUtil.MIMETypeInfo mineTypeInfo = MimeTypeUtil.getMIMETypeInfo(theDICOMInstance, theLosslessRequested, theGetDemoFlag);
        String aMIMEType = mineTypeInfo.getMimeType();
        // The "_ll" suffix follows MimeTypeUtil's isUseLossless result, not theLosslessRequested
        // itself.
        boolean aUseLossless = mineTypeInfo.isUseLossless();

        theBuffer.append(theCacheRootDir);
        if (theBuffer.charAt(theBuffer.length() - 1) != File.separatorChar)
        {
            theBuffer.append(File.separatorChar);
        }

        theBuffer.append(theStudyInstanceUID);
        theBuffer.append(File.separatorChar);
        theBuffer.append(aSOPInstanceUID);

        if (aUseLossless)
        {
            theBuffer.append(LOSSLESS_SUFFIX);
        }

        theBuffer.append('.');

        // For demo files the extension is "demo", except for the dcm and ddr MIME types, compared
        // ignoring case, which keep their own.
        if (theGetDemoFlag)
        {
            if (!"dcm".equalsIgnoreCase(aMIMEType))
            {
                // ddr files keep their own extension rather than becoming demo files
                if(!"ddr".equalsIgnoreCase(aMIMEType)){
                    aMIMEType = "demo";
                }
            }
        }

        theBuffer.append(aMIMEType);
    }

    /**
     * Returns an InputSource instance that wraps the cached image file.
     *
     * @return a InputSource instance
     * @throws IOException never thrown here; declared for callers
     * @throws NullPointerException if there is not enough data (blank StudyInstanceUID or Instance)
     *
     * @see #getCachedImageFile
     */
    public InputSource getCachedImageInputSource()
            throws IOException
    {
        // The cached file need not exist. The source is in file mode and nothing is opened until a
        // stream is requested.
        return new InputSource(getCachedImageFile());
    }

    /**
     *
     * @return File object for this specific
     * study at the root directory
     */
    public File getCacheDirectory()
    {
        // This is the study's directory under the cache root, the same parent getCachedFilename
        // uses for this study's files. The cache root must be non-empty for the charAt check.
        StringBuilder aCacheFilename = new StringBuilder(itsCacheRootDir.length() + 1 + itsStudyInstanceUID.length());

        aCacheFilename.append(itsCacheRootDir);

        if (itsCacheRootDir.charAt(itsCacheRootDir.length() - 1) != File.separatorChar)
        {
            aCacheFilename.append(File.separatorChar);
        }

        aCacheFilename.append(itsStudyInstanceUID);

        return new File(aCacheFilename.toString());
    }

    /**
     * @return the final String itsRootURL;
     */
    public final String getRootUrl()
    {
        return itsRootURL;
    }

    /** @return the final String itsAuthorization; */
    public final String getAuthorization()
    {
        return itsAuthorization;
    }

    /** @return true if itsRootURL starts with "http:" or "https:"; false otherwise */
    public final boolean isServerLocation()
    {
        // This test is case-sensitive, unlike URL building, which ignores the scheme's case, so
        // an "HTTP:" root gives false here.
        return itsRootURL != null && (itsRootURL.startsWith("http:") || itsRootURL.startsWith("https:"));
    }

    public boolean isLossless()
    {
        return itsLossless;
    }

    public boolean isVirtualLocationsSpecified()
    {
        return this.isVirtualLocationsSpecified;
    }

    @Override
    public String toString()
    {
        StringBuilder aBuilder = new StringBuilder();

        aBuilder.append(super.toString());
        aBuilder.append("[");
        aBuilder.append("\nitsCacheRootDir =     "); aBuilder.append(itsCacheRootDir);
        aBuilder.append("\nitsRootURL =          "); aBuilder.append(itsRootURL);
        // The authorization value is never written out; only whether one is set shows.
        aBuilder.append("\nitsAuthorization =    "); aBuilder.append((itsAuthorization == null ? "" : "*** NOT SHOWN ***"));
        aBuilder.append("\nitsStudyInstanceUID = "); aBuilder.append(itsStudyInstanceUID);
        aBuilder.append("\nitsLossless =         "); aBuilder.append(itsLossless);
        aBuilder.append("\nitsDICOMInstance =    "); aBuilder.append(itsDICOMInstance);
        aBuilder.append("\nitsFrameNumber =      "); aBuilder.append(itsFrameNumber);
        aBuilder.append("\nitsDemoFileURL =      "); aBuilder.append(itsDemoFileURL);
        aBuilder.append("\nitsImageFileURL =     "); aBuilder.append(itsImageFileURL);
        aBuilder.append("\n]");

        return aBuilder.toString();
    }
}
