/*
 * Exposes the study cache manager over RMI by forwarding nearly every remote call to the
 * StudyCacheManager singleton. It also runs a watchdog server on loopback that clients connect to
 * and keep open. Each accepted connection gets its own thread that waits for that connection to
 * end. The client count is shared between the accepting thread and these per-client threads and is
 * guarded by this outer instance's lock. When the last open connection ends without an interrupt,
 * cache deletion is requested without waiting, which only happens after startWatchdogService has
 * started the acceptor.
 */
package com.torvodor.client.utilities.cache;

import com.torvodor.util.ServerUnavailableException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.Random;

import org.apache.log4j.Logger;

public class StudyCacheManagerServiceImpl
  extends UnicastRemoteObject
  implements RemoteStudyCacheManagerService
{
  /**
   * Seeded from the clock times 57 and read only by createID. It adds a random part so two IDs
   * made for the same port, host and millisecond still differ.
   */
  static private transient Random itsRandomNumberSource = new Random(System.currentTimeMillis() * 57);

  /**
   * Created with the service but not started until startWatchdogService runs. A Java Thread can be
   * started once, so a second call throws IllegalThreadStateException.
   */
  private transient WatchdogServiceThread itsWatchdogServiceThread = new WatchdogServiceThread();
  private transient StudyCacheManager     itsManager               = StudyCacheManager.getInstance();
  private transient String                itsID;
  /**
   * Number of watchdog connections currently open. It is raised by the acceptor and lowered by
   * each client thread, always under the lock on this outer instance.
   */
  private transient int                   itsClientCount           = 0;

  public
  StudyCacheManagerServiceImpl (int                    thePort,
                                RMIClientSocketFactory theClientSF,
                                RMIServerSocketFactory theServerSF,
                                boolean                theDeleteOnExitFlag)
    throws RemoteException
  {
    // Exports this object through the given socket factories before the ID is built from the same
    // port. With port 0, RMI picks an anonymous port, and the ID still records 0.
    super(thePort, theClientSF, theServerSF);
    itsID = createID(thePort);
    itsManager.setDeleteOnExit(theDeleteOnExitFlag);
  }
  public void
  startWatchdogService ()
  {
    itsWatchdogServiceThread.start();
  }
  public void
  setDeleteOnExit (boolean theDeleteOnExitFlag)
    throws ServerUnavailableException,
           RemoteException
  {
    itsManager.setDeleteOnExit(theDeleteOnExitFlag);
  }
  public void
  requestAndWaitForDeletion ()
    throws ServerUnavailableException,
           RemoteException
  {
    itsManager.requestAndWaitForDeletion();
  }
  public void
  requestDeletionNoWait ()
    throws ServerUnavailableException,
           RemoteException
  {
    // Passes false, while the watchdog's last-client path passes true to the same manager call.
    itsManager.requestDeletionNoWait(false);
  }
  public void
  requestAndWaitForDeleteOfStudy (String theStudyInstanceUID)
    throws ServerUnavailableException,
           RemoteException
  {
    itsManager.remove(theStudyInstanceUID);
  }
  public String
  getCacheDirectoryName ()
    throws ServerUnavailableException,
           RemoteException
  {
    return itsManager.getCacheDirectoryName();
  }
  public void
  setStudySizeAndFileCounts (String theStudyInstanceUID,
                             long   theCachedSize,
                             int    theLosslessFileCount,
                             int    theLossyFileCount)
    throws ServerUnavailableException,
           RemoteException
  {
    itsManager.setStudySizeAndFileCounts(theStudyInstanceUID, theCachedSize, theLosslessFileCount, theLossyFileCount);
  }
  public void
  resetViewingStatus ()
    throws ServerUnavailableException,
           RemoteException
  {
    itsManager.resetViewingStatus();
  }
  public void
  mkdirsAndSetStatusAutocaching (String theStudyInstanceUID, String thePath, long theLastUseTime)
    throws ServerUnavailableException,
           RemoteException
  {
    itsManager.mkdirsAndSetStatusAutocaching(theStudyInstanceUID, thePath, theLastUseTime);
  }
  public void
  setStudySizeAndLosslessFileCount (String theStudyInstanceUID, long theSize, int theLosslessFileCount)
    throws ServerUnavailableException,
           RemoteException
  {
    itsManager.setStudySizeAndLosslessFileCount(theStudyInstanceUID, theSize, theLosslessFileCount);
  }
  public void
  setStudySizeAndLossyFileCount (String theStudyInstanceUID, long theSize, int theLossyFileCount)
    throws ServerUnavailableException,
           RemoteException
  {
    itsManager.setStudySizeAndLossyFileCount(theStudyInstanceUID, theSize, theLossyFileCount);
  }
  public void
  setStatusAutocachedComputeSize (String theStudyInstanceUID)
    throws ServerUnavailableException,
           RemoteException
  {
    itsManager.setStatusAutocachedComputeSize(theStudyInstanceUID);
  }
  public void
  addStudyRemovedObserver (RemoteStudyRemovedObserver theObserver)
    throws ServerUnavailableException,
           RemoteException
  {
    // Wraps the remote stub so the manager sees a local StudyRemovedObserver. Failures when
    // calling back over the network are then handled by the adapter's retry loop.
    itsManager.addStudyRemovedObserver(new RemoteStudyRemovedObserverAdapter(theObserver));
  }
  public void
  removeStudyRemovedObserver (RemoteStudyRemovedObserver theObserver)
    throws ServerUnavailableException,
           RemoteException
  {
    System.out.println("removeStudyRemovedObserver(theObserver = " + theObserver + ")");
    // A fresh adapter still finds the registered one because the adapter's equals and hashCode
    // delegate to the wrapped observer.
    itsManager.removeStudyRemovedObserver(new RemoteStudyRemovedObserverAdapter(theObserver));
  }
  public boolean
  isCacheFull ()
    throws ServerUnavailableException,
           RemoteException
  {
    return itsManager.isCacheFull();
  }
  public void
  setStatusUnusedIfAutocached (String theStudyInstanceUID)
    throws ServerUnavailableException,
           RemoteException
  {
    itsManager.setStatusUnusedIfAutocached(theStudyInstanceUID);
  }
  public void
  reloadCachingProperties ()
    throws ServerUnavailableException,
           RemoteException
  {
    itsManager.reloadCachingProperties();
  }
  public void
  resetAutoCachingStatuses ()
    throws ServerUnavailableException,
           RemoteException
  {
    itsManager.resetAutoCachingStatuses();
  }
  public int
  getLossyFileCount (String theStudyInstanceUID)
    throws ServerUnavailableException,
           RemoteException
  {
    return itsManager.getLossyFileCount(theStudyInstanceUID);
  }
  public int
  getLosslessFileCount (String theStudyInstanceUID)
    throws ServerUnavailableException,
           RemoteException
  {
    return itsManager.getLosslessFileCount(theStudyInstanceUID);
  }
  /**
   * Deliberately empty, so a normal return only shows that the exported object can be reached.
   */
  public void
  ping ()
    throws ServerUnavailableException,
           RemoteException
  {
  }
  public void
  shutdown ()
    throws ServerUnavailableException,
           RemoteException
  {
    itsManager.shutdown();
  }
  public String
  getID ()
    throws ServerUnavailableException,
           RemoteException
  {
    return itsID;
  }
  public RemoteStudyLease
  getStudyLease (String theStudyInstanceUID)
    throws ServerUnavailableException,
           RemoteException
  {
    // Each call makes and returns a new lease object for the given study UID.
    return new RemoteStudyLeaseImpl(theStudyInstanceUID);
  }
  /**
   * Builds "StudyCacheManager[random/port/hostname/hostaddress/millis]", for example with port
   * 1099 the second segment is 1099. A segment is left empty when the host name or address is
   * null. If the local host cannot be resolved, it prints the stack trace and returns null, so the
   * constructor stores a null ID.
   */
  static public String
  createID (long thePort)
  {
    try {
      StringBuffer anID = new StringBuffer("StudyCacheManager");

      anID.append('[');
      anID.append(itsRandomNumberSource.nextLong());
      anID.append('/');
      anID.append(thePort);
      anID.append('/');

      InetAddress aLocalAddress = InetAddress.getLocalHost();
      String      aHostIdentifier;

      if ((aHostIdentifier = aLocalAddress.getHostName()) != null) {
        anID.append(aHostIdentifier);
      }
      anID.append('/');
      if ((aHostIdentifier = aLocalAddress.getHostAddress()) != null) {
        anID.append(aHostIdentifier);
      }
      anID.append('/').append(System.currentTimeMillis());
      anID.append(']');
      return anID.toString();
    }
    catch (UnknownHostException anException) {
      anException.printStackTrace();
      return null;
    }
  }
  public SocketAddress
  getWatchdogServiceSocketAddress ()
    throws ServerUnavailableException,
           RemoteException
  {
    // The address is null until the watchdog has bound its socket, and again while it is rebinding
    // after a failure.
    if (itsWatchdogServiceThread == null) {
      return null;
    }
    return itsWatchdogServiceThread.getServiceSocketAddress();
  }
  static private final long serialVersionUID = 7849987614954839395L;

  /**
   * Daemon thread, so an idle acceptor does not keep the JVM running.
   */
  private class WatchdogServiceThread
    extends Thread
  {
    private SocketAddress itsServiceSocketAddress;

    WatchdogServiceThread ()
    {
      super("DeleteOnExitWatchdogService");
      setDaemon(true);
    }
    public void
    run ()
    {
      while (true) {
        // Port 0 binds an ephemeral port on loopback only, and a backlog of 0 means the default
        // queue length. The outer loop binds again whenever the socket fails, so the published
        // port can change over time.
        try (ServerSocket aServerSocket = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"))) {
          // Published under this thread's own lock to match the synchronized getter.
          synchronized (this) { itsServiceSocketAddress = aServerSocket.getLocalSocketAddress(); }
          while (true) {
            Socket aClientSocket = aServerSocket.accept();
            ClientWatchdogThread aThread = new ClientWatchdogThread(aClientSocket);

            // The count is raised before the thread starts, so that thread's decrement can never
            // run before its increment.
            synchronized (StudyCacheManagerServiceImpl.this) { itsClientCount++; }
            aThread.start();
          }
        }
        catch (IOException anIOException) {
          synchronized (this) { itsServiceSocketAddress = null; }
        }
        finally {
          // Cleared on every exit from the try, so callers never receive an address whose socket
          // is already closed.
          synchronized (this) { itsServiceSocketAddress = null; }
        }
      }
    }
    public synchronized SocketAddress
    getServiceSocketAddress ()
    {
      return itsServiceSocketAddress;
    }
  }

  /**
   * One thread per accepted connection. It lives exactly as long as the client keeps its end open.
   */
  private class ClientWatchdogThread
    extends Thread
  {
    private transient Socket itsSocket;

    public
    ClientWatchdogThread (Socket theSocket)
    {
      super("ClientWatchdogThread");
      setDaemon(true);
      itsSocket = theSocket;
    }
    public void
    run ()
    {
      InputStream aStream = null;
      boolean     anInterrupt = false;

      try {
        // Blocks until the client closes its end of the connection
        aStream = itsSocket.getInputStream();
        // read also returns if the client sends a single byte, and throws on a reset. Each of
        // these outcomes reaches the finally block the same way as a close does.
        aStream.read();
      }
      catch (InterruptedIOException anException) {
        // An interrupted wait is marked so that it cannot trigger deletion, even if it brings the
        // count to zero.
        anInterrupt = true;
      }
      catch (IOException anIOException) {
        // Nothing to do
      }
      finally {
        boolean aFinalClient = false;

        synchronized (StudyCacheManagerServiceImpl.this) {
          // The count is clamped at zero. For example, with two clients, the first close leaves 1
          // and nothing happens, and the second close reaches 0 and requests deletion. An
          // interrupted last client also resets the count to 0 but requests nothing.
          if (--itsClientCount <= 0) {
            itsClientCount = 0;
            if (!anInterrupt) {
              aFinalClient = true;
            }
          }
        }
        if (aFinalClient) {
          // Called outside the synchronized block, so the manager runs without holding the
          // service's lock.
          itsManager.requestDeletionNoWait(true);
        }
      }
    }

    /**
     * A separate reference to the same singleton that shadows the outer field inside this thread.
     */
    private final transient StudyCacheManager itsManager = StudyCacheManager.getInstance();
  }


  static class RemoteStudyRemovedObserverAdapter
    implements  StudyRemovedObserver
  {
    static private final Logger itsLogger = Logger.getLogger("com.torvodor.client.utilities.cache.StudyCacheManager");

    public
    RemoteStudyRemovedObserverAdapter (RemoteStudyRemovedObserver theObserver)
    {
      itsObserver = theObserver;
    }
    public boolean
    equals (Object theObject)
    {
      // Two adapters are equal when they wrap the same observer instance or observers that are
      // equal.
      return theObject instanceof RemoteStudyRemovedObserverAdapter
             &&  (((RemoteStudyRemovedObserverAdapter)theObject).itsObserver == itsObserver
                  ||  ((RemoteStudyRemovedObserverAdapter)theObject).itsObserver.equals(itsObserver));
    }
    public int
    hashCode ()
    {
      return itsObserver == null ? 0 : itsObserver.hashCode();
    }
    public void
    notifyStudyRemoved (String theKey)
      throws Exception
    {
      // Allows up to four calls to the remote observer.
      int anAttemptCount = 4;

      while (anAttemptCount-- > 0) {
        try {
          itsObserver.notifyStudyRemoved(theKey);
          break;
        }
        catch (Exception anException) {
          if (itsLogger.isDebugEnabled()) {
            itsLogger.debug("notifyStudyRemoved(): an exception occured");
          }
          // Only connection-level causes sleep and rethrow. For example, if every attempt fails
          // with a ConnectException, the counter reaches 3, 2 and 1 with a one-second sleep each
          // time, and the fourth failure logs a warning and throws. Any other exception retries
          // immediately, and after four such failures the method returns without throwing.
          if (anException.getCause() instanceof ConnectException || anException.getCause() instanceof SocketException || anException.getCause() instanceof SocketTimeoutException) {
            if (anAttemptCount > 0) {
              Thread.sleep(1000);
            }
            else {
              itsLogger.warn("Unable to notify RemoteStudyRemovedObserver. It will be unregistered", anException);
              throw anException;
            }
          }
        }
      }
    }

    /**
     * The remote stub that every notification is forwarded to, and the only state used by equals
     * and hashCode.
     */
    private final RemoteStudyRemovedObserver itsObserver;
  }
}
