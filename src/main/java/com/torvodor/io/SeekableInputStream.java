package com.torvodor.io;

import java.io.Closeable;
import java.io.IOException;

/**
 * A stream of bytes that can be read from any position, like a RandomAccessFile, whatever its
 * source: a file, an HTTP resource or a web service.
 */
public interface SeekableInputStream extends Closeable
{
    /**
     * Reads up to theLength bytes into theBuffer at theOffset.
     * @return the number of bytes read, or -1 at the end of the stream.
     */
    int read(byte[] theBuffer, int theOffset, int theLength) throws IOException;

    /**
     * Moves the position to thePosition bytes from the start.
     */
    void seek(long thePosition) throws IOException;

    /**
     * Skips up to theCount bytes.
     * @return the number of bytes skipped.
     */
    int skip(int theCount) throws IOException;

    /**
     * @return the position, in bytes from the start.
     */
    long getFilePointer() throws IOException;

    /**
     * @return the length of the stream in bytes.
     */
    long length() throws IOException;

    /**
     * @return the priority of the thread doing the stream's input and output.
     */
    int getIOPriority();

    void setIOPriority(int thePriority);

    /**
     * Reads the rest of the stream, from the position to the end.
     */
    default byte[] readAllBytes() throws IOException
    {
        java.io.ByteArrayOutputStream aBytes = new java.io.ByteArrayOutputStream();
        byte[] aBuffer = new byte[16384];
        int aRead;
        while ((aRead = read(aBuffer, 0, aBuffer.length)) >= 0)
        {
            aBytes.write(aBuffer, 0, aRead);
        }
        return aBytes.toByteArray();
    }
}
