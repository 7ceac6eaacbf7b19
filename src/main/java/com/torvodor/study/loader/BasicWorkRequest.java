package com.torvodor.study.loader;

import com.torvodor.util.ThrowableFormatter;

/**
 * Manages the common work (i.e., request termination and tracking status)
 * for work request types.
 */
public abstract class BasicWorkRequest implements WorkRequest {

    /**
     * All fields are read and written only under this object's monitor.
     */
    private boolean itsTerminationRequested;
    private byte itsStatus;
    private Throwable itsThrowable;

    /**
     * Signals a request to terminate.
     */
    public synchronized void requestTermination() {
        // Only the first call has effect. A status set after termination is not overwritten by
        // later calls.
        if (itsTerminationRequested) {
            return;
        }
        // Status 4 marks termination. BasicImageLoader.flushQueue uses the same value for flushed
        // requests.
        itsStatus = 4;
        itsTerminationRequested = true;

    }

    /**
     * Returns true when a request to terminate has been received.
     *
     * @return <code>true</code> when termination has been requested.
     */
    public synchronized boolean isTerminationRequested() {
        return itsTerminationRequested;
    }

    /**
     * Returns request status.
     *
     * @return the request status.
     */
    public synchronized byte getStatus() {
        return itsStatus;
    }

    /**
     * Sets the request status.
     *
     * @param theStatus the request status to set.
     */
    public synchronized void setStatus(byte theStatus) {
        itsStatus = theStatus;
    }

    /**
     * Returns the throwable object associated with this request.  This method is intended
     * to be used to retrieve the throwable object when the request has failed.
     *
     * @return the throwable object associated with this request.
     */
    public synchronized Throwable getThrowable() {
        return itsThrowable;
    }

    /**
     * Sets the throwable object associated with this request.  This method should
     * be called when the request has failed.
     *
     * @param theThrowable the throwable object to associate with this request.
     */
    public synchronized void setThrowable(Throwable theThrowable) {
        itsThrowable = theThrowable;
    }

    public synchronized String toString() {
        StringBuffer aBuffer = new StringBuffer(64);
        aBuffer.append(super.toString());
        aBuffer.append("[Status = ");
        aBuffer.append(RequestStatus.statusToString(itsStatus));
        aBuffer.append(" TerminationRequested = ");
        aBuffer.append(itsTerminationRequested);
        // The throwable chain is printed only for statuses 5 and 6. Status 5 is what the decoding
        // failure paths set.
        if (itsStatus == 5 || itsStatus == 6) {
            aBuffer.append(" Throwable = ");
            aBuffer.append(ThrowableFormatter.formatThrowableChain(itsThrowable));
        }
        aBuffer.append("]");
        return aBuffer.toString();
    }
}
