package com.torvodor.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies the content of URLs to files, with the basic authorization of the caller, retrying
 * transfers that fail on the way.
 */
public class FileCopier
{
    /** The number of attempts at a transfer. */
    private static final int MAX_ATTEMPT_COUNT = 3;

    /**
     * The tag of the Pixel Data element, (7FE0,0010), as its bytes appear in an explicit or
     * implicit little endian data set.
     */
    private static final byte[] PIXEL_DATA_TAG = {(byte) 0xE0, (byte) 0x7F, (byte) 0x10, (byte) 0x00};

    private FileCopier()
    {
    }

    /**
     * Copies the content of the URL to the file.
     *
     * @param theSourceURL the source.
     * @param theAuthorization the basic authorization, or null.
     * @param theDestinationFile the destination; its missing folders are created.
     * @param theStatistics the statistics to add the transfer to, or null.
     * @param theCancelable checked between reads; once it is cancelled the copy stops. May be null.
     * @return true if the copy completed, false if it was cancelled.
     * @throws FatalFileTransferException if the server refuses the request or the file can't be written.
     * @throws FileTransferException if each attempt failed on the way.
     */
    public static boolean copyUrlToFile(URL theSourceURL, String theAuthorization, File theDestinationFile,
        FileCopyStatistics theStatistics, Cancelable<?> theCancelable) throws FileTransferException
    {
        return copy(theSourceURL, theAuthorization, theDestinationFile, theStatistics, theCancelable, false);
    }

    /**
     * Copies the DICOM data set that the URL serves to the file, up to its Pixel Data element:
     * the header of the image without its pixels.
     *
     * @see #copyUrlToFile(URL, String, File, FileCopyStatistics, Cancelable)
     */
    public static boolean copyDicomHeaderUrlToFile(URL theSourceURL, String theAuthorization, File theDestinationFile,
        FileCopyStatistics theStatistics, Cancelable<?> theCancelable) throws FileTransferException
    {
        return copy(theSourceURL, theAuthorization, theDestinationFile, theStatistics, theCancelable, true);
    }

    private static boolean copy(URL theSourceURL, String theAuthorization, File theDestinationFile,
        FileCopyStatistics theStatistics, Cancelable<?> theCancelable, boolean theHeaderOnly) throws FileTransferException
    {
        IOException aLastException = null;
        for (int anAttempt = 1; anAttempt <= MAX_ATTEMPT_COUNT; anAttempt++)
        {
            if (anAttempt > 1 && theStatistics != null)
            {
                theStatistics.incrementTransferRetryCount();
            }
            boolean aCompleted = false;
            try
            {
                URLConnection aConnection = theSourceURL.openConnection();
                aConnection.setUseCaches(false);
                AuthenticationUtils.setBasicAuthIfNoCookie(theAuthorization, aConnection);
                if (aConnection instanceof HttpURLConnection)
                {
                    int aResponseCode = ((HttpURLConnection) aConnection).getResponseCode();
                    if (aResponseCode >= 400 && aResponseCode < 500)
                    {
                        throw new FatalFileTransferException("The server refused " + theSourceURL + " with HTTP status "
                            + aResponseCode, anAttempt, null);
                    }
                }
                File aParent = theDestinationFile.getAbsoluteFile().getParentFile();
                if (aParent != null)
                {
                    aParent.mkdirs();
                }
                try (InputStream anInput = aConnection.getInputStream())
                {
                    OutputStream anOutput;
                    try
                    {
                        anOutput = new FileOutputStream(theDestinationFile);
                    }
                    catch (IOException anException)
                    {
                        throw new FatalFileTransferException("Unable to write " + theDestinationFile, anAttempt, anException);
                    }
                    try
                    {
                        long aContentLength = aConnection.getContentLengthLong();
                        long aCount = transfer(anInput, anOutput, theStatistics, theCancelable, theHeaderOnly);
                        if (aCount < 0)
                        {
                            return false;
                        }
                        if (!theHeaderOnly && aContentLength >= 0 && aContentLength != aCount)
                        {
                            throw new IOException("CONTENT-LENGTH (" + aContentLength + ") != bytes transferred before EOF ("
                                + aCount + ")");
                        }
                    }
                    finally
                    {
                        anOutput.close();
                    }
                }
                aCompleted = true;
                return true;
            }
            catch (FatalFileTransferException anException)
            {
                throw anException;
            }
            catch (IOException anException)
            {
                // Connection, transfer and length failures are tried again.
                aLastException = anException;
            }
            finally
            {
                if (!aCompleted)
                {
                    theDestinationFile.delete();
                }
            }
        }
        throw new FileTransferException("Transfer of " + theSourceURL + " failed", MAX_ATTEMPT_COUNT, aLastException);
    }

    /**
     * @return the number of bytes written, or -1 if cancelled.
     */
    private static long transfer(InputStream theInput, OutputStream theOutput, FileCopyStatistics theStatistics,
        Cancelable<?> theCancelable, boolean theHeaderOnly) throws IOException
    {
        byte[] aBuffer = new byte[16384];
        long aCount = 0;
        int aMatched = 0;
        while (true)
        {
            if (theCancelable != null && theCancelable.isCancelled())
            {
                return -1;
            }
            long aReadStart = System.nanoTime();
            int aRead = theInput.read(aBuffer);
            long aWriteStart = System.nanoTime();
            if (theStatistics != null)
            {
                theStatistics.incrementHTTPTransferMicrosecondsElapsed((aWriteStart - aReadStart) / 1000L);
            }
            if (aRead < 0)
            {
                return aCount;
            }
            int aLength = aRead;
            boolean aDone = false;
            if (theHeaderOnly)
            {
                // The bytes of a tag may be split between two reads, so the match carries over.
                for (int i = 0; i < aRead; i++)
                {
                    aMatched = aBuffer[i] == PIXEL_DATA_TAG[aMatched] ? aMatched + 1
                        : (aBuffer[i] == PIXEL_DATA_TAG[0] ? 1 : 0);
                    if (aMatched == PIXEL_DATA_TAG.length)
                    {
                        // Only the bytes before the tag are written; earlier bytes of the tag
                        // from a previous read have already gone out and are cut off below.
                        aLength = i + 1 - PIXEL_DATA_TAG.length;
                        aDone = true;
                        break;
                    }
                }
            }
            if (aLength > 0)
            {
                theOutput.write(aBuffer, 0, aLength);
                aCount += aLength;
            }
            if (theStatistics != null)
            {
                theStatistics.incrementDiskTransferMicrosecondsElapsed((System.nanoTime() - aWriteStart) / 1000L);
                theStatistics.incrementTransferredByteCount(aRead);
            }
            if (aDone)
            {
                if (aLength < 0 && theOutput instanceof FileOutputStream)
                {
                    ((FileOutputStream) theOutput).getChannel().truncate(aCount + aLength);
                }
                return aCount + Math.min(aLength, 0);
            }
        }
    }
}
