package com.torvodor.util;

import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A blocking queue of InputBuffers from a producer to a consumer. A null buffer put on the
 * queue marks the end of the data (EOF), after which get() returns null once the queue is
 * empty. The consumer hands each buffer it is done with back through completed(), which
 * puts it on the next queue, typically the pool of free buffers the producer takes from.
 * <p>
 * With auto-flush on (when the consumer has gone away), the queued buffers and every buffer
 * put afterwards go straight on to the next queue, so the producer never waits for a consumer.
 * Put observers see each buffer put on the queue, for example to copy its data to a file.
 */
public class InputBufferQueue
{
    /**
     * Sees each buffer put on a queue, and the null that marks the end of the data.
     */
    public interface PutObserver
    {
        void put(InputBuffer theBuffer);
    }

    private final InputBufferQueue itsNextQueue;

    private final LinkedList<InputBuffer> itsBuffers = new LinkedList<InputBuffer>();

    private final List<PutObserver> itsPutObservers = new ArrayList<PutObserver>();

    private boolean itsEOF;

    private boolean itsInterrupted;

    private boolean itsAutoFlush;

    private boolean itsFlushable = true;

    private boolean itsNoEOFMarkers;

    /**
     * @param theNextQueue the queue that completed buffers go to; null to drop them.
     */
    public InputBufferQueue(InputBufferQueue theNextQueue)
    {
        itsNextQueue = theNextQueue;
    }

    /**
     * Puts a buffer on the queue, or marks the end of the data with null.
     */
    public void put(InputBuffer theBuffer)
    {
        PutObserver[] anObservers;
        synchronized (this)
        {
            anObservers = itsPutObservers.toArray(new PutObserver[itsPutObservers.size()]);
        }
        for (PutObserver anObserver : anObservers)
        {
            anObserver.put(theBuffer);
        }
        boolean aForward = false;
        synchronized (this)
        {
            if (theBuffer == null)
            {
                if (!itsNoEOFMarkers)
                {
                    itsEOF = true;
                }
            }
            else if (itsAutoFlush && itsFlushable && itsNextQueue != null)
            {
                aForward = true;
            }
            else
            {
                itsBuffers.add(theBuffer);
            }
            notifyAll();
        }
        if (aForward)
        {
            itsNextQueue.put(theBuffer);
        }
    }

    /**
     * Takes the next buffer, waiting until there is one.
     *
     * @return the buffer, or null at the end of the data.
     * @throws InterruptedIOException if the queue is interrupted.
     * @throws InterruptedException if the thread is interrupted while waiting.
     */
    public synchronized InputBuffer get() throws InterruptedIOException, InterruptedException
    {
        while (true)
        {
            if (itsInterrupted)
            {
                throw new InterruptedIOException("The input buffer queue was interrupted");
            }
            if (!itsBuffers.isEmpty())
            {
                return itsBuffers.removeFirst();
            }
            if (itsEOF)
            {
                return null;
            }
            wait();
        }
    }

    /**
     * Hands a buffer the consumer is done with, or the null the consumer got at the end of the
     * data, on to the next queue.
     */
    public void completed(InputBuffer theBuffer)
    {
        if (itsNextQueue != null)
        {
            itsNextQueue.put(theBuffer);
        }
    }

    /**
     * With auto-flush on, hands the queued buffers and every buffer put from now on straight to
     * the next queue; a queue that isn't flushable, or has no next queue, keeps its buffers.
     */
    public void setAutoFlush(boolean theAutoFlush)
    {
        List<InputBuffer> aFlushed = new ArrayList<InputBuffer>();
        synchronized (this)
        {
            itsAutoFlush = theAutoFlush;
            if (theAutoFlush && itsFlushable && itsNextQueue != null)
            {
                aFlushed.addAll(itsBuffers);
                itsBuffers.clear();
            }
        }
        for (InputBuffer aBuffer : aFlushed)
        {
            itsNextQueue.put(aBuffer);
        }
    }

    public synchronized void setFlushable(boolean theFlushable)
    {
        itsFlushable = theFlushable;
    }

    /**
     * With no EOF markers, a null put on the queue only goes to the put observers.
     */
    public synchronized void setNoEOFMarkers(boolean theNoEOFMarkers)
    {
        itsNoEOFMarkers = theNoEOFMarkers;
    }

    /**
     * Makes every waiting and later get() throw InterruptedIOException, until reset().
     */
    public synchronized void interrupt()
    {
        itsInterrupted = true;
        notifyAll();
    }

    /**
     * Readies the queue for a new stream: clears the end of data, the interrupt and auto-flush,
     * and hands the buffers still queued on to the next queue (a queue without one keeps them).
     */
    public void reset()
    {
        List<InputBuffer> aFlushed = new ArrayList<InputBuffer>();
        synchronized (this)
        {
            itsEOF = false;
            itsInterrupted = false;
            itsAutoFlush = false;
            if (itsNextQueue != null)
            {
                aFlushed.addAll(itsBuffers);
                itsBuffers.clear();
            }
        }
        for (InputBuffer aBuffer : aFlushed)
        {
            itsNextQueue.put(aBuffer);
        }
    }

    /**
     * @return whether the end of the data has been put and every buffer taken.
     */
    public synchronized boolean isEOF()
    {
        return itsEOF && itsBuffers.isEmpty();
    }

    /**
     * @return the number of buffers queued.
     */
    public synchronized int size()
    {
        return itsBuffers.size();
    }

    public synchronized void addPutObserver(PutObserver theObserver)
    {
        itsPutObservers.add(theObserver);
    }

    public synchronized void removePutObservers()
    {
        itsPutObservers.clear();
    }
}
