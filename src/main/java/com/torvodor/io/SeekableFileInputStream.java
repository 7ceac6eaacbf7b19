package com.torvodor.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A SeekableInputStream reading a file.
 */
public class SeekableFileInputStream implements SeekableInputStream
{
    private final RandomAccessFile itsFile;

    private int itsIOPriority;

    /**
     * @throws FileNotFoundException if the file can't be opened for reading.
     */
    public SeekableFileInputStream(File theFile) throws FileNotFoundException
    {
        this(theFile, Thread.NORM_PRIORITY);
    }

    /**
     * @param theIOPriority the priority of the thread doing the input and output.
     * @throws FileNotFoundException if the file can't be opened for reading.
     */
    public SeekableFileInputStream(File theFile, int theIOPriority) throws FileNotFoundException
    {
        itsFile = new RandomAccessFile(theFile, "r");
        itsIOPriority = theIOPriority;
    }

    public int read(byte[] theBuffer, int theOffset, int theLength) throws IOException
    {
        return itsFile.read(theBuffer, theOffset, theLength);
    }

    public void seek(long thePosition) throws IOException
    {
        itsFile.seek(thePosition);
    }

    public int skip(int theCount) throws IOException
    {
        return itsFile.skipBytes(theCount);
    }

    public long getFilePointer() throws IOException
    {
        return itsFile.getFilePointer();
    }

    public long length() throws IOException
    {
        return itsFile.length();
    }

    public int getIOPriority()
    {
        return itsIOPriority;
    }

    public void setIOPriority(int thePriority)
    {
        itsIOPriority = thePriority;
    }

    public void close() throws IOException
    {
        itsFile.close();
    }
}
