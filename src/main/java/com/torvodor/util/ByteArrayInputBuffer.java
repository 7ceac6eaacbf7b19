package com.torvodor.util;

/**
 * An InputBuffer whose data are the first getBytesAvailable() bytes of a byte array.
 */
public class ByteArrayInputBuffer implements InputBuffer
{
    private final byte[] itsArray;

    private int itsBytesAvailable;

    private long itsID;

    /**
     * Creates an empty buffer with an array of the given size.
     */
    public ByteArrayInputBuffer(int theSize)
    {
        itsArray = new byte[theSize];
    }

    public byte[] getArray()
    {
        return itsArray;
    }

    public int getBytesAvailable()
    {
        return itsBytesAvailable;
    }

    public void setBytesAvailable(int theBytesAvailable)
    {
        itsBytesAvailable = theBytesAvailable;
    }

    public long getID()
    {
        return itsID;
    }

    public void setID(long theID)
    {
        itsID = theID;
    }
}
