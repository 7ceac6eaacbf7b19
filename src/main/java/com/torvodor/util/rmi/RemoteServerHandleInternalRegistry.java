package com.torvodor.util.rmi;

import com.torvodor.util.PortNumberProvider;
import com.torvodor.util.ServerUnavailableException;

import java.io.FileNotFoundException;
import java.io.IOException;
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
 * Handle for uniquely naming a remote server and its stub; the registry port is
 * obtained from a port number provider.
 */
public class RemoteServerHandleInternalRegistry extends RemoteServerHandle {
    /**
     * Create the remote server handle.
     *
     * @param theServerMachine name of the machine on which the remote server is running (can be DNS name)
     * @param theServerName name that uniquely identifies the server on its machine
     * @param thePortNumberProvider interface to provide the port number where the remote RMI server is listening.
     * @param theServerLauncher interface to explicitly launch the server on the given machine
     */
    public RemoteServerHandleInternalRegistry(String theServerMachine, String theServerName,
                                              PortNumberProvider thePortNumberProvider, ServerLauncher theServerLauncher) {
        // Always uses a fixed-wait factory with its defaults: 3 attempts, 3000 ms apart.
        super(theServerMachine, theServerName, theServerLauncher, new FixedWaitRetryStrategyFactory());
        itsPortNumberProvider = thePortNumberProvider;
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
        RetryStrategy aRetryStrategy = itsRetryStrategyFactory.createStrategy();
        // Starts false so the first attempt may use the cached port. Any failure sets it, so every
        // later attempt forces a fresh port lookup.
        boolean aForceLookupFlag = false;
        // -1 means no port has been obtained yet; this is checked after the loop.
        int aPortNumber = -1;
        String aHost = itsServerMachine;
        IOException aPortNumberLookupException = null;
        while(aRetryStrategy.shouldAttempt()) {
            // the outer handlers also cover exceptions raised while handling a lookup failure
            try {
                try {
                    // get the latest port number, using cached copy only unless forced not to
                    try {
                        aPortNumber = itsPortNumberProvider.getPortNumber(aForceLookupFlag);
                    }
                    catch(FileNotFoundException anException) {
                        // the cache file is missing, bail immediately
                        throw anException;
                    }
                    catch(IOException anIOException) {
                        // if forced not to use the cache, retrying won't help, throw the exception now
                        // otherwise a fresh lookup is forced below
                        if (aForceLookupFlag) {
                            throw anIOException;
                        }
                    }
                    // now attempt to get a port number, forcing it to be refreshed if none was found
                    if (!aForceLookupFlag && aPortNumber == -1) {
                        aForceLookupFlag = true;
                        // An IOException from this forced lookup is handled by the IOException
                        // catch below as a failed attempt.
                        aPortNumber = itsPortNumberProvider.getPortNumber(aForceLookupFlag);
                    }
                    itsLogger.info("getRemoteStub the port#=" +aPortNumber +",itsServerMachine=" +itsServerMachine+",itsServerName="+itsServerName);
                    // aHost is always itsServerMachine.
                    Registry aRegistry = LocateRegistry.getRegistry(aHost, aPortNumber);
                    return (RemoteStub) aRegistry.lookup(itsServerName);
                } catch (NotBoundException aRemoteException) {
                    // Any failure makes later attempts bypass the cached port, which may be stale.
                    aForceLookupFlag = true;
                    if (aFirstException == null) {
                        aFirstException = aRemoteException;
                    }
                    aRetryStrategy.handleRemoteException();
                } catch (ServerException aRemoteException) {
                    // ServerException and AccessException must precede RemoteException, and
                    // RemoteException must precede IOException, because each is a subclass of the
                    // next. Reordering would route RMI failures to the port lookup branch.
                    aForceLookupFlag = true;
                    if (aFirstException == null) {
                        aFirstException = aRemoteException;
                    }
                    aRetryStrategy.handleRemoteException();
                } catch (AccessException aRemoteException) {
                    aForceLookupFlag = true;
                    if (aFirstException == null) {
                        aFirstException = aRemoteException;
                    }
                    aRetryStrategy.handleRemoteException();
                } catch (RemoteException aRemoteException) {
                    aForceLookupFlag = true;
                    if (aFirstException == null) {
                        aFirstException = aRemoteException;
                    }
                    aRetryStrategy.handleRemoteException();
                    // Here the launch follows the wait and repeats on every RMI failure except the
                    // last, whose handleRemoteException throws first.
                    if (aRetryStrategy.mayLaunchServer()) {
                        itsServerLauncher.launchServer();
                    }
                } catch (IOException anIOException) {
                    aForceLookupFlag = true;
                    if (aPortNumberLookupException == null) {
                        // Only the first port lookup failure is kept, separate from
                        // aFirstException, so it is reported only when no RMI failure occurred.
                        aPortNumberLookupException = anIOException;
                    }
                    // this exception could result from a failure in port number lookup
                    itsLogger.warn("IOException:" +anIOException);
                    aRetryStrategy.handleRemoteException();
                    if (aRetryStrategy.mayLaunchServer()) {
                        itsServerLauncher.launchServer();
                    }
                }
            } catch (RetryException aRetryException) {
                break;
            } catch(Exception anException) {
                if (aFirstException == null) {
                    aFirstException = anException;
                }
                break;
            }
        }
        // A recorded RMI failure takes precedence over a port lookup failure.
        if (aFirstException != null) {
            throw new ServerUnavailableException("Unable to contact server " + itsKey, aFirstException);
        }
        // Also reached, with a null cause, when the strategy allows no attempt.
        if (aPortNumber == -1) {
            // the port number could not be found after the retries
            throw new ServerUnavailableException("Unable to get port number for server " + itsKey, aPortNumberLookupException);
        }
        // Reached when a port was found but every failure was an IOException other than a
        // RemoteException.
        return null;
    }

    private static final Log itsLogger = LogFactory.getLog(RemoteServerHandleInternalRegistry.class);

    private PortNumberProvider itsPortNumberProvider;
}
