/*
 * Runs WorkRequests one at a time on its own thread, passing them through three single-slot
 * hand-offs. The pending slot is filled by startWork and taken by run, the in-progress slot holds
 * the request being executed, and the completed slot is filled by run and taken by getResult. Each
 * slot has its own lock object, and every wait times out after 500 ms so the termination flag is
 * rechecked even without a notify. requestTermination sets that flag under the Worker's monitor,
 * wakes the waiters and asks the current request to stop, after which run returns and the thread
 * ends.
 */
package com.torvodor.study.loader;

import org.apache.log4j.Logger;

public class Worker extends Thread
{
   Worker(String theName)
   {
      super(theName);
      itsWaitForWorkLock = new Object();
      itsWaitForCompletionLock = new Object();
      itsWaitWhileInProgressLock = new Object();
   }

   public Worker(String theName, boolean theWaitForCompletion)
   {
      this(theName);
      // With false, run never fills the completed slot, so getResult only returns null once
      // nothing is pending or in progress, or throws on termination.
      itsWaitForCompletion = theWaitForCompletion;
   }

   /**
    * Only one request can be pending, so a second caller blocks until run has taken the first. It
    * throws InterruptedException if termination was requested before or during the wait.
    */
   protected void startWork(WorkRequest theRequest) throws InterruptedException
   {
      synchronized (this)
      {
         if (itsTerminationRequested)
         {
            throw new InterruptedException("The Worker has already terminated - cannot queue a request");
         }
      }

      synchronized (itsWaitForWorkLock)
      {
         // Wait for the pending work request to be accepted by the run loop.
         while (itsPendingRequest != null)
         {
            itsWaitForWorkLock.wait(500);
            if (itsTerminationRequested)
            {
               throw new InterruptedException("The Worker has already terminated - cannot queue a request");
            }
         }

         // Queue a new work request and notify the run loop.
         itsPendingRequest = theRequest;
         // Wakes the run loop if it is waiting for work.
         itsWaitForWorkLock.notifyAll();
      }
   }

   /**
    * Returns the next completed request and empties the slot so run can publish the following one.
    * It returns null when nothing is completed, pending or in progress, and throws once
    * termination is requested.
    */
   public WorkRequest getResult() throws InterruptedException
   {
      synchronized (itsWaitForCompletionLock)
      {
         while (itsCompletedRequest == null)
         {
            // Check for an interrupt or an empty work queue.
            synchronized (this)
            {
               if (itsTerminationRequested)
               {
                  throw new InterruptedException("Worker terminated");
               }
            }

            // Locks nest in the order completion, in-progress, Worker monitor, then work
            // everywhere in this class, and new code must keep that order. run moves a request
            // from pending to in-progress while holding both of those locks, and it clears
            // in-progress inside the completion lock held here, so this check cannot miss a
            // request in transit.
            synchronized (itsWaitWhileInProgressLock)
            {
               if (itsInProgressRequest == null)
               {
                  synchronized (itsWaitForWorkLock)
                  {
                     if (itsPendingRequest == null)
                     {
                        return null;
                     }
                  }
               }
            }

            try
            {
               // Waiting releases the completion lock so that run can publish a result. An
               // interrupt of the calling thread is ignored and the loop checks again.
               itsWaitForCompletionLock.wait(500);
            }
            catch (final InterruptedException anException)
            { // Allow continuing - we want to finish off the current request.
            }
         }

         // Return the completed request.
         final WorkRequest aResult = itsCompletedRequest;
         itsCompletedRequest = null;
         // Wakes run if it is blocked waiting for the completed slot to empty.
         itsWaitForCompletionLock.notifyAll();
         return aResult;
      }
   }

   @Override
   public void run()
   {
      // After any unexpected Throwable other than ThreadDeath is logged, the outer loop restarts
      // the inner one. The thread ends only through the returns taken on termination.
      for (;;)
      {
         try
         {
            for (;;)
            {
               WorkRequest aRequest = null;

               synchronized (itsWaitWhileInProgressLock)
               {
                  try
                  {
                     // Wait for any previous in-progress request to complete
                     while (itsInProgressRequest != null)
                     {
                        synchronized (this)
                        {
                           // On termination the in-progress and pending requests are both asked to
                           // stop before the thread exits.
                           if (itsTerminationRequested)
                           {
                              if (itsInProgressRequest != null)
                              {
                                 itsInProgressRequest.requestTermination();
                              }
                              synchronized (itsWaitForWorkLock)
                              {
                                 if (itsPendingRequest != null)
                                 {
                                    itsPendingRequest.requestTermination();
                                 }
                              }
                              return;
                           }
                        }
                        itsWaitWhileInProgressLock.wait(500);
                     }

                     synchronized (itsWaitForWorkLock)
                     {
                        // Wait for a new work request.
                        while (itsPendingRequest == null)
                        {
                           synchronized (this)
                           {
                              if (itsTerminationRequested)
                              {
                                 return;
                              }
                           }
                           itsWaitForWorkLock.wait(500);
                        }

                        // Remove and start the work request.
                        aRequest = itsPendingRequest;
                        itsPendingRequest = null;
                        itsInProgressRequest = aRequest;
                        itsWaitForWorkLock.notifyAll();

                        synchronized (this)
                        {
                           // If termination arrived just after the hand-off, the request is told
                           // to stop and doWork is never called.
                           if (itsTerminationRequested)
                           {
                              aRequest.requestTermination();
                              return;
                           }
                        }
                     }
                  }
                  catch (final InterruptedException anException)
                  { // Allow continuing - we want to finish off the
                     // current request.
                  }
                  catch (final ThreadDeath aThrowable)
                  {
                     throw aThrowable;
                  }
                  catch (final Throwable aThrowable)
                  { // Allow continuing.
                  }
               }

               // aRequest is still null if the wait was interrupted or a Throwable was swallowed
               // before a request was taken. The loop then goes back to waiting.
               if (aRequest == null)
               { // Interrupted while waiting to become available.
                  continue;
               }

               try
               {

                  // Do the work.
                  synchronized (this)
                  {
                     if (itsTerminationRequested)
                     {
                        aRequest.requestTermination();
                        synchronized (itsWaitForWorkLock)
                        {
                           if (itsPendingRequest != null)
                           {
                              itsPendingRequest.requestTermination();
                           }
                        }
                        return;
                     }
                  }
                  // doWork runs outside every lock, so startWork can queue the next request and
                  // getResult can wait in the meantime.
                  aRequest.doWork();

               }
               catch (final ThreadDeath aThreadDeath)
               {
                  throw aThreadDeath;
               }
               catch (final Throwable anException)
               {
                  // A failure is only printed. The request still goes on to the completed slot as
                  // if it had finished.
                  anException.printStackTrace();
                  if (anException.getCause() != null)
                  {
                     anException.getCause().printStackTrace();
                  }
               }

               synchronized (itsWaitForCompletionLock)
               {
                  // The Worker stays in lock-step with getResult: it waits until the previous
                  // result has been collected. If termination arrives during this wait, this
                  // request and any pending one are asked to stop, and the thread returns without
                  // publishing.
                  if (itsWaitForCompletion)
                  {
                     // Wait for completed request to be accepted.
                     while (itsCompletedRequest != null)
                     {
                        try
                        {
                           synchronized (this)
                           {
                              if (itsTerminationRequested)
                              {
                                 aRequest.requestTermination();
                                 synchronized (itsWaitForWorkLock)
                                 {
                                    if (itsPendingRequest != null)
                                    {
                                       itsPendingRequest.requestTermination();
                                    }
                                 }
                                 return;
                              }
                           }
                           itsWaitForCompletionLock.wait(500);
                        }
                        catch (final InterruptedException anException)
                        { // Allow continuing - we want to finish off the
                           // current request.
                        }
                     }

                     // Complete the request.
                     itsCompletedRequest = aRequest;
                  }

                  // The notify happens even without waiting for completion, so getResult rechecks
                  // and can return null once no work remains.
                  itsWaitForCompletionLock.notifyAll();

                  synchronized (itsWaitWhileInProgressLock)
                  {
                     itsInProgressRequest = null;
                     itsWaitWhileInProgressLock.notifyAll();
                  }
               } // synchronized (completion lock)
            }
         }
         catch (final ThreadDeath aThreadDeath)
         {
            throw aThreadDeath;
         }
         catch (final Throwable aThrowable)
         {
            // Protect against improper exceptions causing Worker threads to die
            itsLogger.error("Caught unhandler exception in Worker run() loop", aThrowable);
         }
      } // for (ever)
   }

   /**
    * Stop the thread gracefully
    */
   public void requestTermination()
   {
      // Further calls return at once. The in-progress lock is not notified, but run's wait on it
      // times out after 500 ms and sees the flag.
      synchronized (this)
      {
         if (itsTerminationRequested)
         {
            return;
         }
         itsTerminationRequested = true;
      }

      // Interrupt any wait states
      synchronized (itsWaitForWorkLock)
      {
         itsWaitForWorkLock.notifyAll();
      }

      synchronized (itsWaitWhileInProgressLock)
      {
         if (itsInProgressRequest != null)
         {
            itsInProgressRequest.requestTermination();
         }
      }

      synchronized (itsWaitForCompletionLock)
      {
         itsWaitForCompletionLock.notifyAll();
      }
   }

   /**
    * A result that is completed but not yet collected does not count.
    */
   public boolean hasRequest()
   {
      return (itsPendingRequest != null) || (itsInProgressRequest != null);
   }

   /**
    * Returns null between requests.
    */
   public WorkRequest getInProgressRequest()
   {
      return itsInProgressRequest;
   }

   private final Object itsWaitForWorkLock;
   private final Object itsWaitForCompletionLock;
   private final Object itsWaitWhileInProgressLock;
   private WorkRequest itsPendingRequest;
   private WorkRequest itsInProgressRequest;
   private WorkRequest itsCompletedRequest;
   private boolean itsTerminationRequested;
   private boolean itsWaitForCompletion = true;

   private static final Logger itsLogger = Logger.getLogger(Worker.class);
   /**
    * These use Java's thread priority range of 1 to 10: 1 matches Thread.MIN_PRIORITY, 5
    * NORM_PRIORITY and 10 MAX_PRIORITY.
    */
   public static int THREAD_PRIORITY_LOWEST = 1;
   public static int THREAD_PRIORITY_BELOW_NORMAL = 3;
   public static int THREAD_PRIORITY_NORMAL = 5;
   public static int THREAD_PRIORITY_ABOVE_NORMAL = 7;
   public static int THREAD_PRIORITY_HIGHEST = 9;
   public static int THREAD_PRIORITY_TIME_CRITICAL = 10;
}
