package com.torvodor.study.loader;

/**
 *  A unit of work executed by a Worker through the doWork method.
 */
public interface WorkRequest
{
   public void doWork();

   /**
    * Notify the WorkRequest that it has been interrupted by a termination request.  The
    * WorkRequest should interrupt itself gracefully by terminating any outstanding operations
    * and/or queuing / submitting asynchronous work as necessary.
    */
   public void requestTermination();

   public boolean isTerminationRequested();

   /**
    * Status and throwable are slots set and read by whoever runs or collects the request; the byte
    * values are not defined here.
    */
   public byte getStatus();

   public void setStatus(byte theStatus);

   public Throwable getThrowable();

   public void setThrowable(Throwable theThrowable);

}
