/*
 * Client-side singleton that forwards study-cache requests to a local RMI service and runs every
 * request as a queued task on one worker thread, so calls run one at a time in submission order.
 * Each public method wraps its arguments, plus a lazily created server handle, in a command
 * object; it then either blocks on the task's result or queues it and returns, optionally with a
 * FinishedListener for the result. When the service cannot be reached, an error flag makes later
 * calls return null without queuing, and tasks still waiting are cancelled. launchServer clears
 * that flag after a successful relaunch, re-exports and re-adds every registered study-removed
 * observer, and reconnects the watchdog socket.
 */
package com.torvodor.client.utilities.cache;

import com.torvodor.client.utilities.cache.studycachemanagercommand.AddStudyRemovedObserver;
import com.torvodor.client.utilities.cache.studycachemanagercommand.GetCacheDirectoryName;
import com.torvodor.client.utilities.cache.studycachemanagercommand.GetID;
import com.torvodor.client.utilities.cache.studycachemanagercommand.GetLosslessFileCount;
import com.torvodor.client.utilities.cache.studycachemanagercommand.GetLossyFileCount;
import com.torvodor.client.utilities.cache.studycachemanagercommand.GetStudyLease;
import com.torvodor.client.utilities.cache.studycachemanagercommand.GetWatchdogServiceSocketAddress;
import com.torvodor.client.utilities.cache.studycachemanagercommand.IsCacheFull;
import com.torvodor.client.utilities.cache.studycachemanagercommand.MkdirsAndSetStatusAutocaching;
import com.torvodor.client.utilities.cache.studycachemanagercommand.Ping;
import com.torvodor.client.utilities.cache.studycachemanagercommand.ReloadCachingProperties;
import com.torvodor.client.utilities.cache.studycachemanagercommand.RemoveStudyRemovedObserver;
import com.torvodor.client.utilities.cache.studycachemanagercommand.RequestAndWaitForDeleteOfStudy;
import com.torvodor.client.utilities.cache.studycachemanagercommand.RequestAndWaitForDeletion;
import com.torvodor.client.utilities.cache.studycachemanagercommand.RequestDeletionNoWait;
import com.torvodor.client.utilities.cache.studycachemanagercommand.ResetAutoCachingStatuses;
import com.torvodor.client.utilities.cache.studycachemanagercommand.ResetViewingStatus;
import com.torvodor.client.utilities.cache.studycachemanagercommand.SetDeleteOnExit;
import com.torvodor.client.utilities.cache.studycachemanagercommand.SetStatusAutocachedComputeSize;
import com.torvodor.client.utilities.cache.studycachemanagercommand.SetStatusUnusedIfAutocached;
import com.torvodor.client.utilities.cache.studycachemanagercommand.SetStudySizeAndFileCounts;
import com.torvodor.client.utilities.cache.studycachemanagercommand.SetStudySizeAndLosslessFileCount;
import com.torvodor.client.utilities.cache.studycachemanagercommand.SetStudySizeAndLossyFileCount;
import com.torvodor.client.utilities.cache.studycachemanagercommand.Shutdown;
import com.torvodor.util.ServerUnavailableException;
import com.torvodor.util.StudyCacheManagerControlService;
import com.torvodor.util.StudyCacheManagerRMIPortNumberManager;
import com.torvodor.util.rmi.RemoteServerHandle;
import com.torvodor.util.rmi.RemoteServerHandleInternalRegistry;
import com.torvodor.util.rmi.RetryStrategyFactory;
import com.torvodor.util.rmi.ServerLauncher;
import com.torvodor.util.rmi.StubCachingRemoteMethodCall;

import java.net.Socket;
import java.net.SocketAddress;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * One instance acts as service facade, lease provider, control service and launcher; the
 * constructor is private, so getInstance is the only way to obtain it, and the server handle is
 * given this same object as its ServerLauncher.
 */
public class StudyCacheManagerServiceInvoker implements StudyCacheManagerService, StudyLeaseProvider,
                                                        StudyCacheManagerControlService, ServerLauncher
{
    // we use lazy initialization in getServerHandle()
    private RemoteServerHandle itsServerHandle;

    /**
     * Dedicated monitor for the lazy creation of itsServerHandle, kept apart from the class lock
     * that getInstance holds.
     */
    private final Object itsServerHandleLock = new Object();
    /**
     * Set while launchServer is running so that a concurrent launch request returns at once
     * instead of starting the application twice; cleared in launchServer's finally block.
     */
    private final AtomicBoolean itsLaunching = new AtomicBoolean(false);

    /**
     * Maps each local observer to the remote wrapper exported for it, so a relaunch can re-export
     * and re-add the same wrapper and a removal can find the wrapper to unexport; a duplicate add
     * reuses the stored wrapper rather than creating a second one.
     */
    private final HashMap< StudyRemovedObserver, RemoteStudyRemovedObserver> itsRemoteStudyRemovedObservers = new HashMap< StudyRemovedObserver, RemoteStudyRemovedObserver>();

    /**
     * Replaced by each watchdog connection attempt from within the listener, which runs on the
     * executor's worker thread; null after a failed connect.
     */
    private Socket itsWatchdogServiceClientSocket;
    /**
     * Keeps a second connectToWatchdogService call from starting while an address request is still
     * pending; the listener clears it once a returned address has been handled.
     */
    private final AtomicBoolean itsConnectingWatchdog = new AtomicBoolean(false);

    /**
     * Guarded by the class monitor in getInstance.
     */
    private static StudyCacheManagerServiceInvoker itsInstance;

    static
    {
        // The property is read once, when the class initializes; any value other than "true" in
        // any letter case, or no value at all, leaves RMI logging unchanged.
        boolean aDebugRequest = "true".equalsIgnoreCase( System.getProperty( "com.torvodor.client.utilities.cache.StudyCacheManagerServiceInvoker.rmiDebug", "false"));
        if (aDebugRequest)
        {
            System.setProperty( "java.rmi.server.logCalls", "true");
            System.setProperty( "sun.rmi.client.logCalls", "true");
            System.setProperty( "sun.rmi.loader.logLevel", "VERBOSE");
            System.setProperty( "sun.rmi.server.logLevel", "VERBOSE");

            // One console handler is attached to both the "sun.rmi" and "java.rmi" loggers, each
            // raised to FINEST.
            ConsoleHandler aHandler = new ConsoleHandler();
            Logger aLogger = Logger.getLogger("sun.rmi");
            aLogger.addHandler( aHandler);
            aLogger.setLevel( Level.FINEST);

            aLogger = Logger.getLogger("java.rmi");
            aLogger.addHandler( aHandler);
            aLogger.setLevel( Level.FINEST);
        }
    }

    /**
     * Only the thread that creates the instance starts the watchdog connection, and it does so
     * after releasing the class lock; because that connection is queued, getInstance returns
     * without waiting for the socket, so callers can see the instance before the watchdog is
     * connected.
     */
    public static StudyCacheManagerServiceInvoker getInstance()
    {
        StudyCacheManagerServiceInvoker anInstance = null;
        boolean aNewInstance = false;
        synchronized( StudyCacheManagerServiceInvoker.class)
        {
            anInstance = itsInstance;
            if (anInstance == null)
            {
                itsInstance = new StudyCacheManagerServiceInvoker();
                anInstance = itsInstance;
                aNewInstance = true;
            }
        }

        if (aNewInstance)
        {
            // connect outside of the synchronized block
            anInstance.connectToWatchdogService();
        }

        return anInstance;
    }

    private static final Log itsLogger = LogFactory.getLog( StudyCacheManagerServiceInvoker.class );

    // flag that defines the state of communication with the Study Cache Manager
    private final AtomicBoolean itsCommunicationErrorState = new AtomicBoolean( false );

    // Queue definition for thread pool executor
    private final BlockingQueue<Runnable> itsThreadBlockingQueue = new LinkedBlockingQueue<Runnable>();

    // Single thread pool executor for all calls
    private final ThreadPoolExecutor itsSingleThreadPoolExecutor =
        new ThreadPoolExecutor( 1, 1, 10, TimeUnit.SECONDS, itsThreadBlockingQueue );
    // Note that StudyCacheManagerServiceInvoker is a singleton

    private StudyCacheManagerServiceInvoker()
    {
    }

    /**
     * The command is queued without waiting, so a remote failure is only logged on the worker
     * thread; nothing from the remote call reaches this caller through the throws clause.
     */
    public void setDeleteOnExit( boolean theDeleteOnExitFlag)
    throws ServerUnavailableException,RemoteException
    {
        MakeCallWithoutResult( new SetDeleteOnExit( getServerHandle(), theDeleteOnExitFlag));
    }

    /**
     * Waits for completion though the result is ignored, so the caller blocks until every earlier
     * queued task and this one have finished, or returns at once when the error flag is set.
     */
    public void requestAndWaitForDeletion()
    {
        MakeCallWithResult( new RequestAndWaitForDeletion( getServerHandle()));
    }

    /**
     * Returns immediately; the request runs after whatever is already queued.
     */
    public void requestDeletionNoWait()
    {
        MakeCallWithoutResult( new RequestDeletionNoWait( getServerHandle()));
    }

    /**
     * Blocks until the deletion request for this study UID has been made on the worker thread or
     * has failed.
     */
    public void requestAndWaitForDeleteOfStudy( String theStudyInstanceUID)
    {
        MakeCallWithResult( new RequestAndWaitForDeleteOfStudy(getServerHandle(), theStudyInstanceUID));
    }

    /**
     * Null when the error flag is set, the call failed, or the result is not a String.
     */
    public String getCacheDirectoryName()
    {
        Object result = MakeCallWithResult( new GetCacheDirectoryName( getServerHandle()));
        if ( result instanceof String )
        {
            return ( String )result;
        }
        return null;
    }

    /**
     * Queued without waiting; since a single thread runs the queue, any call issued later by this
     * client sees the update already applied.
     */
    public void setStudySizeAndFileCounts( String theStudyInstanceUID, long theCachedSize, int theLosslessFileCount, int theLossyFileCount)
    {
        MakeCallWithoutResult( new SetStudySizeAndFileCounts( getServerHandle(), theStudyInstanceUID, theCachedSize, theLosslessFileCount, theLossyFileCount));
    }

    public void resetViewingStatus()
    {
        MakeCallWithoutResult( new ResetViewingStatus( getServerHandle()));
    }

    /**
     * Queued without waiting; the study UID, path and last-use time are passed through unchanged.
     */
    public void mkdirsAndSetStatusAutocaching( String theStudyInstanceUID, String thePath, long theLastUseTime)
    {
        MakeCallWithoutResult( new MkdirsAndSetStatusAutocaching( getServerHandle(), theStudyInstanceUID, thePath, theLastUseTime));
    }

    public void setStudySizeAndLosslessFileCount( String theStudyInstanceUID, long theCachedSize, int theLosslessFileCount)
    {
        MakeCallWithoutResult( new SetStudySizeAndLosslessFileCount( getServerHandle(), theStudyInstanceUID, theCachedSize, theLosslessFileCount));
    }

    public void setStudySizeAndLossyFileCount( String theStudyInstanceUID, long theCachedSize, int theLossyFileCount)
    {
        MakeCallWithoutResult( new SetStudySizeAndLossyFileCount( getServerHandle(), theStudyInstanceUID, theCachedSize, theLossyFileCount));
    }

    public void setStatusAutocachedComputeSize( String theStudyInstanceUID)
    {
         MakeCallWithoutResult( new SetStatusAutocachedComputeSize( getServerHandle(), theStudyInstanceUID));
    }

    /**
     * The wrapper is stored in the map before the add is queued, so a later relaunch will replay
     * it; if the wrapper could not be created, the map is left without an entry.
     */
    public void addStudyRemovedObserver( StudyRemovedObserver theObserver)
    {
        RemoteStudyRemovedObserverImpl aRemoteObserver = getRemoteStudyRemovedObserver( theObserver);
        MakeCallWithoutResult( new AddStudyRemovedObserver( getServerHandle(), aRemoteObserver));
    }

    /**
     * The wrapper leaves the map first, so a relaunch will no longer re-add it; an observer that
     * was never added, or was already removed, sends nothing.
     */
    public void removeStudyRemovedObserver( StudyRemovedObserver theObserver)
    {
        RemoteStudyRemovedObserverImpl aRemoteObserver = removeRemoteStudyRemovedObserver( theObserver);
        if (aRemoteObserver != null)
        {
            MakeCallWithResult( new RemoveStudyRemovedObserver( getServerHandle(), aRemoteObserver));
            // The removal call is waited for, so this unexport runs after the server has
            // processed it.
            aRemoteObserver.unexport();
        }
    }

    /*****************************************************************************************************/
    //  Private Methods
    /*****************************************************************************************************/

    /**
     * Make a remote method call without having to wait for the return value
     * @param theStubCachingRemote   The object to execute the remote call on
     */
    private void MakeCallWithoutResult(StubCachingRemoteMethodCall theStubCachingRemote)
    {
        // The Future that invokeMakeCall returns is discarded, and no listener is attached.
        invokeMakeCall( theStubCachingRemote, false, null );
    }

    /**
     * Make a remote method call and wait for the return value
     * @param theStubCachingRemote   The object to execute the remote call on
     * @return Object   The return Object.  The object must be  cast to the corresponding class of the stub method,
     *                  or null if the call failed.
     */
    private Object MakeCallWithResult(StubCachingRemoteMethodCall theStubCachingRemote)
    {
        // Null covers three cases the caller cannot tell apart: the error flag was set, the call
        // failed, or the remote method returned null.
        return invokeMakeCall( theStubCachingRemote, true, null );
    }

    /**
     * This method assigns a thread to the task and makes the remote call
     * @param theStubCachingRemote    The object to execute the remote call on
     * @param theWaitFlag   True if must wait for the remote call to complete
     * @param theFinishedListener    if not null, this is called with the return value (used when a wait is not required)
     * @return Object
     */
    private Object invokeMakeCall( final StubCachingRemoteMethodCall theStubCachingRemote, boolean theWaitFlag, final FinishedListener theFinishedListener )
    {
        // Once the flag is set, every call returns null without queuing until launchServer clears
        // it; for a no-wait call this means null instead of a Future.
        if ( itsCommunicationErrorState.get())
        {
            return null;
        }

        // Runs on the single worker thread; the listener is invoked only after a successful
        // makeCall, before the Future completes, so it sees the same value a waiting caller would
        // receive.
        Callable<Object> callable = new Callable<Object>()
        {
            public Object call()
            {
                try
                {
                    Object aReturnValue = theStubCachingRemote.makeCall();
                    if ( theFinishedListener != null )
                    {
                        theFinishedListener.finished( aReturnValue );
                    }
                    return aReturnValue;
                }
                catch ( RemoteException anException )
                {
                    // A RemoteException counts as a failure of this call only: it is logged, the
                    // flag stays clear, and null is returned so queued calls still run.
                    itsLogger.error( "Encountered remote error (" + theStubCachingRemote.getClass().getName() + ")", anException );
                }
                catch ( ServerUnavailableException anException )
                {
                	// An unreachable service is treated as fatal for everything queued: the flag
                	// stops new submissions and the queued tasks are cancelled.
                	itsLogger.error( "Unable to contact StudyCacheManager service (" + theStubCachingRemote.getClass().getName() + "): ", anException );
                    itsCommunicationErrorState.set(true);
                    // Need to remove all the other tasks from the queue (if any)
                    for (Runnable runnable : itsThreadBlockingQueue) {
                        // submit wraps each Callable in a FutureTask, so queued entries are
                        // cancelled through that type; a caller blocked in future.get on a
                        // cancelled task then gets a CancellationException and a null result.
                        if (runnable instanceof FutureTask) {
                            ((FutureTask<?>) runnable).cancel( true );
                        }
                    }
                    // Cleanup the executor
                    itsSingleThreadPoolExecutor.purge();
                    // purge drops the cancelled tasks and clear then removes anything left, so the
                    // queue is empty when the worker finishes this task.
                    itsThreadBlockingQueue.clear();
                }
                return null;
            }
        };

        // With one core and one maximum thread and an unbounded queue, tasks run strictly one
        // after another in FIFO order; the 10-second keep-alive affects only threads above the
        // core size, of which there are none.
        Future<Object> future = itsSingleThreadPoolExecutor.submit( callable );
        // Waiting calls must not be made from the worker thread, for example inside a
        // FinishedListener, because the only thread would then wait on a task queued behind
        // itself.
        if( theWaitFlag )
        {
            try
            {
                return future.get();
            }
            catch ( Exception anException )
            {
                // With our own Callable, we shouldn't ever get an exception but just in case log it
                itsLogger.error( "Encountered remote error during submit (" + theStubCachingRemote.getClass().getName() + ")", anException );
            }
            // Reached after get throws, for example a CancellationException when an earlier
            // failing task flushed this one, or an ExecutionException wrapping an unchecked
            // exception from makeCall or the listener.
            return null;
        }
        else // don't wait; the task will call theFinishedListener when makeCall() has finished
        {
            // The caller receives the Future itself; the result arrives through the listener, if
            // one was given.
            return future;
        }
    }

    /**
     * False is also returned when the service could not be asked, so a failure reads as "not
     * full".
     */
    public boolean isCacheFull()
    {
        Object result = MakeCallWithResult( new IsCacheFull( getServerHandle()));
        if ( result instanceof Boolean )
        {
            return ( Boolean ) result;
        }
        return false;
    }

    public void setStatusUnusedIfAutocached( String theStudyInstanceUID )
    {
        MakeCallWithoutResult( new SetStatusUnusedIfAutocached( getServerHandle(), theStudyInstanceUID ));
    }
    
    public void reloadCachingProperties()
    {
        MakeCallWithoutResult( new ReloadCachingProperties( getServerHandle() ) );
    }
    
    public void resetAutoCachingStatuses()
    {
        MakeCallWithoutResult( new ResetAutoCachingStatuses( getServerHandle() ) );
    }
    
    /**
     * -1 signals that no count was obtained, whether because of the error flag, a failed call or a
     * non-Integer result.
     */
    public int getLossyFileCount( String theStudyInstanceUID )
    {
        Object result = MakeCallWithResult( new GetLossyFileCount( getServerHandle(), theStudyInstanceUID )); 
        if ( result instanceof Integer )
        {
            return ( ( Integer )result ).intValue();
        }
        return -1;
    }
    
    /**
     * Same -1 sentinel as getLossyFileCount.
     */
    public int getLosslessFileCount( String theStudyInstanceUID )
    {
        Object result = MakeCallWithResult( new GetLosslessFileCount( getServerHandle(), theStudyInstanceUID )); 
        if ( result instanceof Integer )
        {
            return ( ( Integer )result ).intValue();
        }
        return -1;
    }
    
    /**
     * Null when no String identifier came back.
     */
    public String getID()
    {
        Object result = MakeCallWithResult( new GetID( getServerHandle() ) );
        if ( result instanceof String )
        {
            return ( String )result;
        }
        return null;
    }
    
    /**
     * The remote lease is wrapped in a StudyLeaseAdapter so callers get a StudyLease; any other
     * result gives null.
     */
    public StudyLease getStudyLease( String theStudyInstanceUID )
    {
        Object result = MakeCallWithResult( new GetStudyLease( getServerHandle(), theStudyInstanceUID ));
        if ( result instanceof RemoteStudyLease )
        {
            return new StudyLeaseAdapter( ( RemoteStudyLease )result );
        }
        return null;
    }

    /**
     * Unlike the blocking variant, the listener receives the raw return value, not a
     * StudyLeaseAdapter, and it is called on the worker thread only if the call succeeds.
     */
    public void getStudyLease( String theStudyInstanceUID, final FinishedListener theFinishedListener)
    {
        this.invokeMakeCall( new GetStudyLease( getServerHandle(), theStudyInstanceUID ), false, theFinishedListener);
    }

    public void ping()
    throws ServerUnavailableException, RemoteException
    {
        // Made here rather than queued, so that a service that can't be reached throws to the caller.
        new Ping( getServerHandle()).makeCall();
    }

    /**
     * Null when the result is not a SocketAddress.
     */
    public SocketAddress getWatchdogServiceSocketAddress()
    {
        Object result = MakeCallWithResult( new GetWatchdogServiceSocketAddress( getServerHandle()));
        if ( result instanceof SocketAddress )
        {
            return (SocketAddress) result;
        }
        return null;
    }

    /**
     * Used by connectToWatchdogService, so the socket is opened on the worker thread instead of
     * blocking the caller.
     */
    public void getWatchdogServiceSocketAddress( final FinishedListener theFinishedListener)
    {
        this.invokeMakeCall( new GetWatchdogServiceSocketAddress( getServerHandle()), false, theFinishedListener);
    }

    /**
     * The address is fetched asynchronously, and the connection is made inside the listener on the
     * worker thread; getAndSet lets only one attempt be pending at a time.
     */
    private void connectToWatchdogService()
    {
        if ( itsConnectingWatchdog.getAndSet(true))
        {
            // already connecting, so just return
            return;
        }
        
        getWatchdogServiceSocketAddress( new FinishedListener()
        {
            public void finished( Object theReturnValue)
            {
                if ( (theReturnValue != null) && (theReturnValue instanceof SocketAddress))
                {
                    // The previous socket is kept aside and closed in the finally block only after
                    // the new socket has been assigned, whether or not the new connection
                    // succeeds.
                    Socket anOldSocket = itsWatchdogServiceClientSocket;
                    try
                    {
                        // connect to the watchdog service; connection failures are logged and ignored
                        SocketAddress anAddress = (SocketAddress) theReturnValue;
                        if ( anAddress != null )
                        {
                            itsWatchdogServiceClientSocket = new Socket();
                            try
                            {
                                // A 10,000 ms timeout bounds how long the worker thread, and every
                                // task queued behind it, can be held up by an unresponsive
                                // watchdog.
                                itsWatchdogServiceClientSocket.connect( anAddress, 10000);
                            }
                            catch (Exception anException)
                            {
                                itsLogger.error( "Unable to connect to StudyCacheManager watchdog service", anException);
                                try
                                {
                                    // On failure the field is reset to null, so it never holds a
                                    // socket that did not connect.
                                    itsWatchdogServiceClientSocket.close();
                                    itsWatchdogServiceClientSocket = null;
                                }
                                catch (Exception anException2) {; }
                            }
                        }
                    }
                    finally
                    {
                        if ( anOldSocket != null )
                        {
                            try
                            {
                                anOldSocket.close();
                            }
                            catch (Exception anException) {; }
                        }
                        // Cleared last so that a later connectToWatchdogService call, such as the
                        // one after a relaunch, can start a new attempt.
                        itsConnectingWatchdog.set(false);
                    }
                }
                else
                {
                    itsLogger.error( "Problems connecting to StudyCacheManager watchdog service.");
                }
            }
        });
    }

    /**
     * Like ping(), made directly on the caller's thread, with the given factory passed to the
     * command as its retry strategy.
     */
    public void ping( RetryStrategyFactory theRetryStrategyFactory)
    throws ServerUnavailableException, RemoteException
    {
        new Ping(getServerHandle(), theRetryStrategyFactory).makeCall();
    }

    /**
     * Queued without waiting; when the error flag is set the shutdown request is dropped without
     * notice.
     */
    public void shutdown()
    throws ServerUnavailableException, RemoteException
    {
        MakeCallWithoutResult( new Shutdown( getServerHandle() ) );
    }

    /**
     * Every command is built with this handle, so the first request of any kind creates it:
     * loopback host, the service name, a port number manager for the RMI port, and this object as
     * launcher.
     */
    private RemoteServerHandle getServerHandle()
    {
        synchronized( itsServerHandleLock)
        {
            if (itsServerHandle == null)
            {
               itsServerHandle = new RemoteServerHandleInternalRegistry( "127.0.0.1", "StudyCacheManagerService", new StudyCacheManagerRMIPortNumberManager(), this );
            }
            return itsServerHandle;
        }
    }
    
    /**
     * A stored wrapper is exported again before reuse; if constructing a new wrapper throws, the
     * error is logged, null is returned and nothing is stored, so a later add tries again.
     */
    private RemoteStudyRemovedObserverImpl getRemoteStudyRemovedObserver( StudyRemovedObserver theObserver)
    {
        synchronized (itsRemoteStudyRemovedObservers)
        {
            RemoteStudyRemovedObserverImpl aRemoteObserver = (RemoteStudyRemovedObserverImpl) itsRemoteStudyRemovedObservers.get( theObserver);
            if (aRemoteObserver == null)
            {
                try
                {
                    itsRemoteStudyRemovedObservers.put( theObserver, aRemoteObserver = new RemoteStudyRemovedObserverImpl( theObserver));
                }
                catch (RemoteException anException)
                {
                    itsLogger.error( "Encountered remote error", anException);
                }
            }
            else
            {
                try
                {
                    aRemoteObserver.export();
                }
                catch (RemoteException anException)
                {
                    itsLogger.error( "Encountered remote error", anException);
                }
            }
            return aRemoteObserver;
        }
    }

    /**
     * Returns null when the observer is not in the map.
     */
    private RemoteStudyRemovedObserverImpl removeRemoteStudyRemovedObserver( StudyRemovedObserver theObserver)
    {
        synchronized (itsRemoteStudyRemovedObservers)
        {
            return (RemoteStudyRemovedObserverImpl) itsRemoteStudyRemovedObservers.remove( theObserver);
        }
    }

    /**
     * Called after a relaunch: each stored wrapper is re-exported and its add is queued; a failure
     * for one entry is logged and the loop moves on to the next, and the method returns true in
     * every case.
     */
    private boolean reRegisterRemoteStudyRemovedObservers()
    {
        synchronized( itsRemoteStudyRemovedObservers )
        {
            Iterator< Map.Entry< StudyRemovedObserver, RemoteStudyRemovedObserver>> aList = itsRemoteStudyRemovedObservers.entrySet().iterator();
            while( aList.hasNext() )
            {
                Map.Entry< StudyRemovedObserver, RemoteStudyRemovedObserver> anEntry = aList.next();
                RemoteStudyRemovedObserverImpl aRemoteObserver = (RemoteStudyRemovedObserverImpl)anEntry.getValue();
                try
                {
                    aRemoteObserver.export();
                    // Queuing does not wait, so holding the map lock here cannot block on the
                    // worker thread.
                    MakeCallWithoutResult( new AddStudyRemovedObserver( getServerHandle(), aRemoteObserver ) );
                }
                catch ( RemoteException anException )
                {
                    itsLogger.error( "Encountered remote error", anException );
                }
            }
        }
        return true;
    }

    /**
     * The log line is written even by a call that then returns because another launch is already
     * running; that second caller does not wait for the launch to finish.
     */
    public void launchServer()
    {
        itsLogger.info( "Launching StudyCacheManager" );
        if( itsLaunching.getAndSet(true) )
        {
            return;
        }
        try
        {
            // The error flag is cleared before re-registration and the watchdog connect, because
            // invokeMakeCall would otherwise refuse the calls that both of them queue; if the
            // launch reports false, the flag stays set.
            if( StudyCacheManagerLauncher.launchStudyCacheManagerApplication() )
            {
                // the server has been relaunched, so remote calls are enabled again
                itsCommunicationErrorState.set(false);
                try
                {
                    // reRegisterRemoteStudyRemovedObservers returns true in every case, so the
                    // watchdog connection is attempted after each successful launch.
                    if (reRegisterRemoteStudyRemovedObservers())
                    {
                        connectToWatchdogService();
                    }
                }
                catch( Exception anException )
                {
                    // catch any exception here to ensure that we set itsLaunching to false in a 'finally'
                    itsLogger.warn( "Exception while launching Study Cache Manager. " + anException.toString());
                }
            }
        }
        catch ( InterruptedException e )
        {
            //passthrough; we were interrupted while waiting for the server to launch
        } finally {
            // Cleared even after an interrupt or a failed launch, so the next request can try to
            // launch again.
            itsLaunching.set(false);
        }
    }

    /**
     * Interface that allows an object to notify the caller that they have finished processing
     */
    public static interface FinishedListener
    {
        /**
         * Callback method informing the caller that they have finished
         * @param theReturnValue   the return value of the remote call
         */
        public void finished( Object theReturnValue);
    }
}
