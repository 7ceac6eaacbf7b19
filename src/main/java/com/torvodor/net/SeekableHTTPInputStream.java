package com.torvodor.net;

import com.torvodor.io.SeekableInputStream;
import com.torvodor.util.AuthenticationUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Random;

import org.apache.log4j.Logger;

/**
 * This class operates as a random access stream over a URL connection.
 */
public class SeekableHTTPInputStream implements SeekableInputStream {
    /** The I/O priority of the input stream operations. */
    private int itsIOPriority;

    /** Indicates whether the stream has been closed. */
    private boolean itsClosed;

    /** A random number generator. */
    private static final Random itsRandomNumberGenerator = new Random();

    /** The URL being read. */
    private URL itsURL;

    /** The Authorization header, or null */
    private String itsAuthorization;

    /**
     * The InputStream we were able to get from itsURL, starting at index
     * itsFilePointer.
     */
    private InputStream itsInputStream;

    /** Length of the entire document, or -1 if that is unknown. */
    private long itsContentLength;

    /**
     * Location within itsURL to which we've read/skipped. This may be beyond the
     * EOF.
     */
    private long itsFilePointer;

    /**
     * The upper bound of the wait on the first retry. Each additional retry
     * multiplies the bound by 1.2, and then a random amount of time less than
     * that is waited.
     */

    private static final int MAX_RETRY_WAIT = 464;

    private static final int MAX_ATTEMPT_COUNT = 5;

    /**
     * The constructor.
     *
     * @param theURL
     *            The URL to be read
     * @param theAuthorization
     *            The Authorization header. If null, the stored cookie (if any)
     *            will be used.
     */

    public SeekableHTTPInputStream(URL theURL, String theAuthorization) {
        // The default I/O priority is the constructing thread's priority at construction time, not
        // the priority of whichever thread later reads.
        this(theURL, theAuthorization, Thread.currentThread().getPriority());
    }

    /**
     * The constructor.
     *
     * @param theURL
     *            The URL to be read.
     * @param theAuthorization
     *            The Authorization header. If null, the stored cookie (if any)
     *            will be used.
     * @param theIOPriority
     *            The I/O priority of the current instance of this class.
     */

    public SeekableHTTPInputStream(URL theURL, String theAuthorization,
            int theIOPriority) {
        itsURL = theURL;
        itsAuthorization = theAuthorization;
        // -1 means the length is unknown until the first response supplies Content-Range or
        // Content-Length.
        itsContentLength = -1;
        itsIOPriority = theIOPriority;
    }

    /**
     * Close this input stream. Closing a closed stream has no effect.
     */

    @Override
    public synchronized void close() throws IOException {
        // The caller's priority is saved and restored in finally, so a blocking close runs at
        // itsIOPriority without leaving the caller's thread changed.
        int aCurrentPriority = Thread.currentThread().getPriority();

        try {
            if (itsInputStream != null) {
                Thread.currentThread().setPriority(itsIOPriority);
                itsInputStream.close();
            }
        } finally {
            Thread.currentThread().setPriority(aCurrentPriority);
            // The stream is marked closed even if the underlying close throws. getInputStream
            // checks this flag under the same lock, so a stream it opens concurrently is closed
            // rather than published.
            itsClosed = true;
            itsInputStream = null;
        }
    }

    /**
     * Returns the file pointer, which is the offset from the beginning of the
     * file.
     *
     * @return The file pointer.
     * @throws IOException
     *             If there is an I/O exception.
     */

    public long getFilePointer() throws IOException {
        checkClosed();
        return itsFilePointer;
    }

    /**
     * Get the length of the entire document.
     *
     * @return The length of the entire document.
     * @throws IOException
     *             If there is an I/O exception.
     */

    public long length() throws IOException {
        checkClosed();

        try {
            // Opening the stream is what learns the length. This can still return -1 if the server
            // sends neither Content-Range nor Content-Length.
            if (itsInputStream == null)
                getInputStream(-1, -1);
        } catch (IOException anException) {
            itsLogger.error("Caught exception: "
                    + "itsContentLength = " + itsContentLength, anException);
            throw anException;
        }

        return itsContentLength;
    }

    /**
     * Read the specified number of bytes into the specified buffer.
     * Any call is permitted to return fewer than theLength bytes.
     *
     * @param theBuffer The buffer to receive the bytes.
     * @param theOffset The offset within theBuffer at which to store the bytes.
     * @param theLength The number of bytes to read.
     * @return The number of bytes read.
     * @throws IOException If there is an I/O exception.
     */

    public int read(byte[] theBuffer, int theOffset, int theLength)
        throws IOException {

        checkClosed();

        int aBytesRead;
        int aCurrentPriority = Thread.currentThread().getPriority();

        try {
            // Every blocking network call in this class runs at itsIOPriority. The finally block
            // restores the caller's priority on both success and failure.
            Thread.currentThread().setPriority(itsIOPriority);

            if (itsInputStream == null)
                getInputStream(-1, -1);

            aBytesRead = itsInputStream.read(theBuffer, theOffset, theLength);
            // An end-of-stream result of -1 must not move the file pointer.
            if (aBytesRead > 0)
                itsFilePointer += aBytesRead;
            return aBytesRead;
        } catch (IOException anException) {
            itsLogger.error("Caught exception: "
                + "theBuffer.length = " + theBuffer.length + ", "
                + "theOffset = " + theOffset + ", "
                + "theLength = " + theLength, anException);
             throw anException;
        } finally {
            Thread.currentThread().setPriority(aCurrentPriority);
        }
    }

    /**
     * Seek to a specified offset within the stream.
     *
     * @param thePosition The offset to be sought.
     * @throws IOException If there is an I/O exception.
     */

    public void seek(long thePosition) throws IOException {
        checkClosed();

        if (thePosition == itsFilePointer) {
            return;
        }

        int aCurrentPriority = Thread.currentThread().getPriority();

        try {
            Thread.currentThread().setPriority(itsIOPriority);

            // Opening from offset 0 first makes itsFilePointer agree with a live stream before the
            // seek distance is measured. A failed earlier request may have left the pointer at its
            // requested start.
            if (itsInputStream == null) {
                getInputStream(-1, -1);
            }

            // Backward moves, and forward moves of more than SKIP_BYTES_TO_SEEK_LIMIT bytes, issue
            // a new ranged request. Shorter forward moves read and discard bytes on the current
            // connection, which is cheaper than reconnecting.
            if (thePosition < itsFilePointer
                || thePosition - itsFilePointer > SKIP_BYTES_TO_SEEK_LIMIT) {
                getInputStream(thePosition, -1);
            } else {
                skip((int)(thePosition - itsFilePointer));
            }
        } catch (IOException anException) {
            itsLogger.error("Caught exception: "
                + "thePosition = " + thePosition, anException);
            throw anException;
        } finally {
            Thread.currentThread().setPriority(aCurrentPriority);
        }
    }

    /**
     * Skips over and discards theCount bytes of data from the input stream.
     *
     * @param theCount The number of bytes to be skipped.
     * @return The actual number of bytes skipped, which may be less than
     *         theCount
     * @throws IOException If there is an I/O exception.
     */

    public int skip(int theCount) throws IOException {
        checkClosed();

        if (theCount == 0)
            return 0;

        int aCurrentPriority = Thread.currentThread().getPriority();

        try {
            try {
                Thread.currentThread().setPriority(itsIOPriority);

                if (itsInputStream == null)
                    getInputStream(-1, -1);

                // When the length is known, the skip is clamped to the bytes remaining. For
                // example, with length 5000 and pointer 4900, a skip of 300 becomes 100.
                if (itsContentLength >= 0
                    && theCount > itsContentLength - itsFilePointer)
                    theCount = (int)(itsContentLength - itsFilePointer);

                int aTotalBytesRead;

                // Large skips reopen the connection at the target offset. The full count is then
                // reported as skipped without reading any bytes.
                if (theCount > SKIP_BYTES_TO_SEEK_LIMIT) {
                    //
                    // Seek to the new location.
                    //
                    getInputStream(itsFilePointer + theCount, -1);
                    aTotalBytesRead = theCount;
                } else {
                    //
                    // Read in and discard small numbers of bytes.
                    //
                    byte[] aBuffer = new byte[theCount];
                    int aBytesToRead = theCount;
                    int aBytesRead;
                    aTotalBytesRead = 0;

                    while (aBytesToRead > 0) {
                        // read() advances itsFilePointer itself, so the pointer is not adjusted
                        // here.
                        aBytesRead = read(aBuffer, 0, aBytesToRead);
                        if (aBytesRead < 0)
                            break;
                        aBytesToRead -= aBytesRead;
                        aTotalBytesRead += aBytesRead;
                    }
                }

                theCount = aTotalBytesRead;
            } catch (IOException anException) {
                itsLogger.error("Caught exception: "
                    + "theCount = " + theCount, anException);
                throw anException;
            }
        } finally {
            Thread.currentThread().setPriority(aCurrentPriority);
        }

        return theCount;
    }

    /**
     * Creates an input stream, starting at the specified offset.
     *
     * @param theRangeStart The offset at which to start the input stream.
     * @param theRangeEnd The last offset to include in the input stream, or -1
     *                    if there is no upper bound.
     * @exception IOException If there is an I/O exception.
     */

    private void getInputStream(long theRangeStart, long theRangeEnd)
        throws IOException {

        InputStream aStream = null;

        try {
            URLConnection aConnection = null;
            //
            // Close any existing stream first.
            // Updates to itsInputStream must be performed atomically.
            //
            synchronized (this) {
                // The old stream is detached under the lock but closed outside it. A slow network
                // close therefore does not block close() or checkClosed(), which are both
                // synchronized.
                aStream = itsInputStream;
                itsInputStream = null;
            }
            if (aStream != null)
                aStream.close();
            //
            // The server may reject the request with a 403 Forbidden error.
            // In that case retry a limited number of times, waiting a random,
            // growing amount of time between attempts.
            //
            int anAttemptCount = 0;

            // With MAX_RETRY_WAIT 464, the first wait is 0 to 483 ms. The bound then grows to 556,
            // 667, 800 and 960.
            int aMaxRetryWait = MAX_RETRY_WAIT;
            StringBuffer aRangeRequest = null;

            do {
                aStream = null;
                //
                // Set up and open the connection, adding a Range header if a
                // start offset was given.
                //
                aConnection = itsURL.openConnection();
                aConnection.setUseCaches(false);
                aConnection.setDoOutput(false);
                aConnection.setDoInput(true);
                aConnection.setAllowUserInteraction(false);

                if (theRangeStart >= 0) {
                    // The pointer is set before the request is made. If every attempt fails, it
                    // still holds the requested start rather than the old position.
                    itsFilePointer = theRangeStart;
                    aRangeRequest = new StringBuffer(24);
                    aRangeRequest.append("bytes=");
                    aRangeRequest.append(theRangeStart);
                    aRangeRequest.append('-');

                    // Without an end offset the header reads "bytes=1000-", which requests
                    // everything from 1000 to the end.
                    if (theRangeEnd >= theRangeStart) {
                        aRangeRequest.append(theRangeEnd);
                    }

                    aConnection
                            .setRequestProperty("Range", aRangeRequest
                                    .toString());
                } else {
                    // With no Range header the server sends the whole document, so reading
                    // restarts at offset 0.
                    itsFilePointer = 0;
                }

                AuthenticationUtils.setBasicAuthIfNoCookie(itsAuthorization,
                        aConnection);
                try {
                    aStream = aConnection.getInputStream();
                } catch (IOException anException) {
                    // Only a 403 from an HTTP connection is retried. Any other failure propagates
                    // on the first attempt.
                    if (aConnection instanceof HttpURLConnection
                            && ((HttpURLConnection)aConnection)
                                    .getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN) {
                        //
                        // The request was rejected. Try again after a short
                        // wait.
                        //
                        aConnection = null;
                        anAttemptCount++;
                        // The first request plus five retries gives at most six requests before
                        // the 403 is rethrown.
                        if (anAttemptCount > MAX_ATTEMPT_COUNT) {
                            throw anException; // This session seems to be doomed.
                        }
                        int aRetryWait = itsRandomNumberGenerator
                                .nextInt(20 + aMaxRetryWait);
                        try {
                            Thread.sleep(aRetryWait);
                        } catch (InterruptedException anException2) {}
                        // Compound assignment truncates the float product back to int. For
                        // example, 464 * 1.2 = 556.8 becomes 556.
                        aMaxRetryWait *= 1.2f;
                    } else
                        throw anException;
                }
            } while (aConnection == null);
            //
            // Use the content-range header to learn the actual range and the
            // total length.
            //
            String aRangeSpec = aConnection.getHeaderField("content-range");
            long[] aRangeItemList = parseContentRangeSpec(aRangeSpec);

            if (aRangeItemList == null) {
                //
                // No usable content-range; take the content length from the
                // response if it isn't known yet.
                //
                if (aStream != null && itsContentLength < 0) {
                    // A length learned earlier is kept. getContentLength() yields -1 when the
                    // header is absent.
                    itsContentLength = aConnection.getContentLength();
                }

                // Without a content-range the body starts at offset 0, so discard bytes up to the
                // requested start to keep the stream in step with itsFilePointer.
                if (aStream != null && theRangeStart > 0) {
                    long aBytesToSkip = theRangeStart;
                    while (aBytesToSkip > 0) {
                        long aSkipped = aStream.skip(aBytesToSkip);
                        if (aSkipped <= 0) {
                            if (aStream.read() < 0)
                                break;
                            aSkipped = 1;
                        }
                        aBytesToSkip -= aSkipped;
                    }
                }
            } else {
                //
                // We have the actual range - make sure we got what we expected.
                //
                itsContentLength = aRangeItemList[2];

                if (theRangeStart >= 0 && aRangeRequest != null) {
                    //
                    // Warn if the range received differs from the one
                    // requested.
                    //
                    if (theRangeStart != aRangeItemList[0]) {
                        itsLogger.warn("Expected content-range: "
                            + aRangeRequest.toString() + "/"
                            + aRangeItemList[2]
                            + " but received: " + aRangeSpec);
                    }

                    // This check only applies when an explicit end was requested. Every call in
                    // this class passes -1, so only the start check above takes effect.
                    if (theRangeEnd >= theRangeStart
                        && theRangeEnd != aRangeItemList[1]) {
                        itsLogger.warn("Expected content-range: "
                            + aRangeRequest.toString() + "/"
                            + aRangeItemList[2]
                            + " but received: " + aRangeSpec);
                    }
                }
            }
        } catch (IOException anException) {
            //
            // Failure of any sort means that we're no longer valid.
            //
            if (aStream != null) {
                try {
                    aStream.close();
                } catch (Exception anException2) {}

                aStream = null;
            }

            throw anException;
        }
        if (aStream == null) {
            throw new IOException("getInputStream failed");
        }
        // Don't pass this to anyone unless we can close it. Updates to
        // itsInputStream are synchronized, reads are not.
        synchronized (this) {
            // close() may have run while the connection was being opened. The new stream is closed
            // here instead of being stored in a closed object.
            if (itsClosed) {
                // close() may have been called while this function was running.
                if (aStream != null) {
                    try {
                        aStream.close();
                    } catch (Exception anException2) {
                        // Ignore it. We're about to throw the other exception.
                    }
                }

                throw new IOException("The stream is closed");
            }
            itsInputStream = aStream;
       }
    }

    /**
     * Throws IOException if the stream is closed, so that the caller
     * needn't worry about copying itsInputStream.
     *
     * @throws IOException If the stream is closed.
     */
    private synchronized void checkClosed() throws IOException {
        // Being synchronized makes a close() from another thread visible here, since itsClosed is
        // not volatile.
        if (itsClosed) {
            IOException anException = new IOException("The stream is closed");

            itsLogger.debug("The stream is closed", anException);
            throw anException;
        }
    }

    /** The expected maximum number of bytes to skip to seek. */
    private static final int SKIP_BYTES_TO_SEEK_LIMIT = 512;

    /**
     * Gets information from the Content-Range header.
     *
     * @param theSpec The content of the Content-Range header, or null.
     * @return An array of three elements indicating the beginning, ending,
     *         and total length limits of this range, or null if the
     *         specification is invalid or unrecognized.
     */
    private long[] parseContentRangeSpec(String theSpec) {

        try {
            if (theSpec == null)
                return null;

            // Lower-casing accepts any case of the "bytes" unit. Trimming drops surrounding
            // whitespace.
            theSpec = theSpec.trim().toLowerCase();

            if (theSpec.length() == 0)
                return null;

            if (!theSpec.startsWith("bytes "))
                return null;

            // 6 is the length of "bytes ". For example, "bytes 1000-1999/5000" leaves
            // "1000-1999/5000".
            theSpec = theSpec.substring(6);

            int anIndex = theSpec.indexOf('/');

            if (anIndex == -1)
                return null;

            long[] aReturn = new long[3];
            aReturn[0] = 0;
            aReturn[1] = 0;
            aReturn[2] = 0;

            //
            // Get the total length from the last component of the spec.
            //
            String aString = theSpec.substring(anIndex + 1);
            // An unknown total such as "*" fails to parse, and the whole spec is rejected as null.
            aReturn[2] = Long.parseLong(aString);

            //
            // Split off the range part of the spec.
            //
            theSpec = theSpec.substring(0, anIndex).trim();
            anIndex = theSpec.indexOf("-");

            if (anIndex == -1)
                return null;

            //
            // Get the end range.
            //
            aString = theSpec.substring(anIndex + 1).trim();
            aReturn[1] = Long.parseLong(aString);

            //
            // Get the start range
            //
            aString = theSpec.substring(0, anIndex).trim();
            aReturn[0] = Long.parseLong(aString);

            return aReturn;
        } catch (Exception anException) {
            //
            // There was an error parsing the string, or the length is missing.
            // It's invalid.
            //
            return null;
        }
    }

    /**
     * Gets the I/O priority.
     *
     * @return The I/O priority.
     */
    public int getIOPriority() {
            return itsIOPriority;
    }
 
    /**
     * Sets the I/O priority.
     *
     * @param thePriority
     *            The I/O priority.
     */
    @Override
    public void setIOPriority(int thePriority) {
            itsIOPriority = thePriority;
    }

    /** The logger for this class. */
    private static final Logger itsLogger = Logger
            .getLogger(SeekableInputStream.class);
}
