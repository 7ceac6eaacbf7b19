package com.torvodor.util;

/**
 * A buffer of input data passed between the threads of a pipeline through InputBufferQueues.
 */
public interface InputBuffer
{
    /**
     * @return the number of bytes of data the buffer holds.
     */
    int getBytesAvailable();

    void setBytesAvailable(int theBytesAvailable);

    /**
     * @return the sequence number of the buffer within its stream.
     */
    long getID();

    void setID(long theID);
}
