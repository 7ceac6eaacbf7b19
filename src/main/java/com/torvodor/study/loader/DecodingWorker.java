package com.torvodor.study.loader;

/**
 * Daemon worker thread for decoding requests.
 *
 */
public class DecodingWorker extends Worker
{
  /** Create a new Worker */
  public DecodingWorker( int theOwnerNumber )
  {
    super( "DecodingWorker-" + theOwnerNumber );
    // These are daemon threads, so they never keep the JVM from exiting.
    setDaemon( true );
  }
  
  /** Create a new Worker */
  public DecodingWorker( String theName, boolean theWaitForCompletion )
  {
    super( theName, theWaitForCompletion );
    setDaemon( true );
  }
  
  /** Implement the public interface for starting a new work request.
   * @param theRequest the DecodingWorkRequest to start work for
   */
  public void startWork( DecodingWorkRequest theRequest ) throws InterruptedException
  {
    // Restricts this worker to DecodingWorkRequest; the base class does the work.
    super.startWork(theRequest);
  }
}
