/*
 * Copies bytes from an input stream to an output stream, meant to run on its own thread. The
 * output is closed when the input ends or a read or write throws. The done flag is then set and
 * waiters are woken. isDone, waitForCompletion and the end of run all use the object's monitor, so
 * the flag is read and written under one lock.
 */
package com.torvodor.util;

import java.io.InputStream;
import java.io.OutputStream;

public class StreamCopier implements Runnable {  
  
  public StreamCopier(InputStream theInputStream, OutputStream theOutputStream) {
    this.itsInputStream = theInputStream;
    this.itsOutputStream = theOutputStream;
  }  
  
  @Override
  public void run() {
    synchronized(this) {
      itsDone = false;
    }
    
    byte[] aBuffer = new byte[COPY_BUFFER_SIZE];
    try {
      // Ends when read returns -1 at end of stream, and any exception ends the copy without being
      // reported.
      for (int aBytesRead; (aBytesRead = itsInputStream.read(aBuffer)) > 0; ) {
        itsOutputStream.write(aBuffer, 0, aBytesRead);
      }
    }
    catch (Exception e) {
    }
    finally {
      // Only the output is closed, and it is closed whether the copy finished or failed.
      try { itsOutputStream.close(); } catch (Exception e) { }
    }
    synchronized(this) {
      itsDone = true;
      notifyAll();
    }
  }
  
  
  public synchronized boolean isDone() {
    return itsDone;
  }
  
  
  public synchronized void waitForCompletion() throws InterruptedException {
    // Looping rechecks the flag after spurious wakeups.
    while (itsDone == false) {
      this.wait();
    }
  }
  
  
  public static Thread createStreamCopierThread(InputStream theInputStream, OutputStream theOutputStream, String theName) {
    if (theName == null) theName = "StreamCopier";
    Thread aThread = new Thread(new StreamCopier(theInputStream, theOutputStream));
    // A daemon thread does not keep the JVM alive if the copy never finishes.
    aThread.setDaemon(true);
    aThread.setName(theName);
    return aThread;
  }
  
  
  private InputStream     itsInputStream;
  private OutputStream    itsOutputStream;
  private boolean         itsDone = false;
  
  
  
  /**
   * Read each time run allocates its buffer.
   */
  public static int COPY_BUFFER_SIZE = 256;
}
