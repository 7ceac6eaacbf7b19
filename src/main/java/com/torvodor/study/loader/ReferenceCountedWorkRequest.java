package com.torvodor.study.loader;

import com.torvodor.util.ReferenceCounted;

/**
 * Reference-counted implementation of the WorkRequest interface
 * <p>
 *
 */
public abstract class ReferenceCountedWorkRequest extends ReferenceCounted implements WorkRequest
{
	/*== Class Property Fields ======================================================================*/

	/*== Class Member Fields ========================================================================*/

	/*== Instance Member Fields =====================================================================*/

    /** Whether or not termination has been requested for this work request */
    private boolean itsTerminationRequested;

    /** Status of this work request */
    private byte itsStatus;

    /** Error of this work request (if it failed) */
    private Throwable itsThrowable;

	/*== Constructors ===============================================================================*/

	/*== Instance Methods ===========================================================================*/
	
	/*-- Method from WorkRequest interface -------------------------------------------------------------*/
	
	/**
	 * Requests the work that needs to be done by this work request. This is a blocking method
	 *   but may be terminated by calling the requestTermination method, hence the (typical) "while" loop
	 *   and "isTerminationRequested" check rather than just a "while(true)" or "for(;;)".
	 */
	public abstract void doWork();

	/**
	 * Requests the termination of this WorkRequest so that resources may be freed and processing
	 *   terminated.
	 */
	public synchronized void requestTermination()
    {
        // If termination has already been requested, return right away
        if(itsTerminationRequested)
        {
            // Repeated calls do nothing. A status set after the first call is not reset to
            // COMPLETED_TERMINATED.
            return;
        }
        // Set the terminated status.
        itsStatus = RequestStatus.COMPLETED_TERMINATED;
        // Set termination requested to stop doWork's
        // main loop (if it honors it)
        itsTerminationRequested = true;
    }
        
    /**
     * Get whether or not this work request has requested termination.
     *
     * @return the termination requested value for this work request
     */
    public synchronized boolean isTerminationRequested()
    {
        // Synchronized so that a flag set from another thread is seen by the doWork loop.
        return itsTerminationRequested;
    }

    /**
     * Get the status of this work request.
     *
     * @return the status of this work request
     */
    public synchronized byte getStatus()
    {
        // Before any setStatus or requestTermination, the status is 0, which is RequestStatus.NEW.
        return itsStatus;
    }

    /**
     * Set the status of this work request.
     *
     * @param theStatus - the status of this work request
     */
    public synchronized void setStatus(byte theStatus)
    {
        // No check is made against termination. A doWork that sets its status after
        // requestTermination replaces COMPLETED_TERMINATED.
        itsStatus = theStatus;
    }

    /**
     * Get the error (throwable) of this work request (which should be null if no failure).
     *
     * @return the error of this work request
     */
    public synchronized Throwable getThrowable()
    {
        return itsThrowable;
    }

    /**
     * Set the error (throwable) of this work request.
     *
     * @param theThrowable - the error of this work request
     */
    public synchronized void setThrowable(Throwable theThrowable)
    {
        // No link to the status is enforced. toString prints the throwable only for
        // COMPLETED_ERROR and COMPLETED_PARTIAL_ERROR.
        itsThrowable = theThrowable;
    }

	/*-- Method from Object class -------------------------------------------------------------*/

	/**
	 * Gets a String representation of this object for debugging purposes.
	 *
	 * @return a String representation of this object for debugging purposes.
	 * @see Object
	 */
    public synchronized String toString()
	{
        // 64 is only an initial capacity; the buffer grows if needed.
        StringBuffer aBuffer = new StringBuffer(64);
        aBuffer.append(super.toString());
        aBuffer.append("[Status = ");
        aBuffer.append(RequestStatus.statusToString(itsStatus));
        aBuffer.append(" TerminationRequested = ");
        aBuffer.append(itsTerminationRequested);
        // A throwable stored alongside any other status is left out of the string.
        if(itsStatus == RequestStatus.COMPLETED_ERROR || itsStatus == RequestStatus.COMPLETED_PARTIAL_ERROR)
        {
            aBuffer.append(" Throwable = ");
            aBuffer.append(itsThrowable);
        }
        aBuffer.append("]");
        return aBuffer.toString();
	}
} // ReferenceCountedWorkRequest
