package com.torvodor.util.rmi;

import com.torvodor.util.ServerUnavailableException;

import java.rmi.AccessException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.ServerException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RemoteStub;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handle for uniquely naming a remote server and its stub; server registry is not
 * part of the this process.
 */
public class RemoteServerHandleExternalRegistry extends RemoteServerHandle {
    /**
     * Create the remote server handle.
     *
     * @param theServerMachine name of the machine on which the remote server is running (can be DNS name)
     * @param theServerName name that uniquely identifies the server on its machine
     * @param theServerLauncher interface to explicitly launch the server on the given machine
     * @param theRetryStrategyFactory factory used to create retry strategies used to make remote method calls to this server
     */
    public RemoteServerHandleExternalRegistry(String theServerMachine, String theServerName,
                                              ServerLauncher theServerLauncher, RetryStrategyFactory theRetryStrategyFactory) {
        super(theServerMachine, theServerName, theServerLauncher, theRetryStrategyFactory);
    }

    /**
     * Retrieve or locate the remote server's stub.
     * <p>
     * First tries to locate the server, failing that, it tries to launch the server,
     * waits, tries to relocate the server, iterating as long as the retry strategy allows before
     * failing communication with the remote server.
     * </p>
     *
     * @return stub for the remote server
     * @throws com.torvodor.util.ServerUnavailableException    if the remote server is not available and cannot be located
     */
    protected RemoteStub getRemoteStub() throws ServerUnavailableException {
        Exception aFirstException = null;
        // A new strategy is made per lookup, independent of the strategy used by the method call
        // itself.
        RetryStrategy aRetryStrategy = itsRetryStrategyFactory.createStrategy();
        // The registry port is fixed here rather than obtained from a provider.
        int aPortNumber = 2109; // fixed registry port
        while(aRetryStrategy.shouldAttempt()) {
            // the outer handlers also cover exceptions raised while handling a lookup failure
            try {
                try {
                    itsLogger.info("getRemoteStub the port#=" +aPortNumber +",itsServerMachine=" +itsServerMachine+",itsServerName="+itsServerName);

                    Registry aRegistry = LocateRegistry.getRegistry(itsServerMachine,aPortNumber);
                    // The bound object must be a RemoteStub for this cast to succeed.
                    return (RemoteStub) aRegistry.lookup(itsServerName);
                } catch (NotBoundException aRemoteException) {
                    // The server is launched only on the first failure; later failures only wait.
                    if (aFirstException == null) {
                        aFirstException = aRemoteException;
                        if (!aRetryStrategy.mayLaunchServer()) {
                            // A non-launching strategy gives up at once without an exception.
                            // RemoteStubCache turns the null into a ServerUnavailableException.
                            return null;
                        }
                        itsServerLauncher.launchServer();
                    }
                    // Waits before the next attempt, or throws RetryException once attempts run
                    // out.
                    aRetryStrategy.handleRemoteException();
                } catch (ServerException aRemoteException) {
                    // ServerException and AccessException are caught ahead of their superclass
                    // RemoteException, so they retry without ever launching the server.
                    if (aFirstException == null) {
                        aFirstException = aRemoteException;
                    }
                    aRetryStrategy.handleRemoteException();
                } catch (AccessException aRemoteException) {
                    if (aFirstException == null) {
                        aFirstException = aRemoteException;
                    }
                    aRetryStrategy.handleRemoteException();
                } catch (RemoteException aRemoteException) {
                    if (aFirstException == null) {
                        aFirstException = aRemoteException;
                        if (!aRetryStrategy.mayLaunchServer()) {
                            return null;
                        }
                        itsServerLauncher.launchServer();
                    }
                    aRetryStrategy.handleRemoteException();
                }
            } catch (RetryException aRetryException) {
                // The attempts are used up; the first recorded failure is reported below.
                break;
            } catch(Exception anException) {
                if (aFirstException == null) {
                    aFirstException = anException;
                }
                break;
            }
        }
        // The first failure, not the last, is reported as the cause.
        if (aFirstException != null) {
            throw new ServerUnavailableException("Unable to contact server " + itsKey, aFirstException);
        }
        // Reached only if the strategy allowed no attempt.
        return null;
    }

    private static final Log itsLogger = LogFactory.getLog(RemoteServerHandleExternalRegistry.class);
}
