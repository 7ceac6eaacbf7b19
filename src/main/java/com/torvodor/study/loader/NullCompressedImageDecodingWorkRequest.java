package com.torvodor.study.loader;

import com.torvodor.util.InputBuffer;
import com.torvodor.util.InputBufferQueue;

import java.io.InterruptedIOException;

/**
 * Null compressed image decoding work request: drains its input queue without decoding.
 * <p>
 *
 */
public class NullCompressedImageDecodingWorkRequest extends BasicWorkRequest
{
	/*== Class Property Fields ======================================================================*/

	/*== Class Member Fields ========================================================================*/

	/*== Instance Member Fields =====================================================================*/

    /** Input queue */
    private final InputBufferQueue itsInputQueue;

	/*== Constructors ===============================================================================*/

	/**
	 * Constructor
	 *
     * @param theInputQueue - the input queue
     */
	public NullCompressedImageDecodingWorkRequest(InputBufferQueue theInputQueue)
	{
        super();
        itsInputQueue = theInputQueue;
	} // NullCompressedImageDecodingWorkRequest

	/*== Instance Methods ===========================================================================*/

	
	/*-- Method from WorkRequest interface -------------------------------------------------------------*/
	
	/**
	 * Requests the work that needs to be done by this work request. This is a blocking method
	 *   that consumes every buffer from the input queue until it is exhausted or interrupted.
	 */
	public void doWork()
	{
	    try
	    {
            InputBuffer aBuffer = null;
            try
            {
                // Each buffer is marked completed without being decoded. A null from get() marks
                // the end of input, and only then is the status set to COMPLETED_OK.
                while((aBuffer = itsInputQueue.get()) != null)
                {
                    itsInputQueue.completed(aBuffer);
                }
                setStatus(RequestStatus.COMPLETED_OK);
            }
            catch (InterruptedIOException anException)
            {
                // This should mean that we've been terminated
                // but we still need to recover our resources
                setStatus(RequestStatus.COMPLETED_INTERRUPT);
                // Auto-flush is switched on at every exit that is not normal: interruption, any
                // other exception, and requestTermination.
                itsInputQueue.setAutoFlush(true);
            }
            // We're done.  Tell our input queue that we're finished
            itsInputQueue.completed(null);
        }
        catch (Exception anException)
        {
            // This also catches a failure from completed(null) after the loop. In that case
            // COMPLETED_OK or COMPLETED_INTERRUPT is overwritten with COMPLETED_ERROR.
            setStatus(RequestStatus.COMPLETED_ERROR);
            setThrowable(anException);
            itsInputQueue.setAutoFlush(true);
        }
	}

	/**
	 * Requests the termination of this WorkRequest so that resources may be freed and processing
	 *   terminated.
	 */
	public synchronized void requestTermination()
    {
        super.requestTermination();
        // doWork never polls isTerminationRequested. Its loop ends only when the queue returns
        // null or throws InterruptedIOException.
        itsInputQueue.setAutoFlush(true);
    }
        
    /**
     * Determines if this work request has received all of the input it has been asked to work on.
     *
     * @return true if this work request has received all of the input it has been asked to work on,
     *  false otherwise
     */
    public boolean isEOF()
    {
        // EOF comes from the input queue, not from this request's status.
        return itsInputQueue.isEOF();
    }
} // NullCompressedImageDecodingWorkRequest
