/*
 * Wraps a single shutdown request to the viewer control service, together with the retry strategy
 * factory that the class hands back through its getRetryStrategyFactory override. The one-argument
 * constructor defaults to an additive-wait factory; the two-argument one lets the caller choose
 * it.
 */
package com.torvodor.viewer.invoker.command;

import com.torvodor.util.ServerUnavailableException;
import com.torvodor.util.ViewerControlService;
import com.torvodor.util.rmi.AdditiveWaitRetryStrategyFactory;
import com.torvodor.util.rmi.RemoteServerHandle;
import com.torvodor.util.rmi.RetryStrategyFactory;
import com.torvodor.util.rmi.StubCachingRemoteMethodCall;

import java.rmi.Remote;
import java.rmi.RemoteException;

public class Shutdown extends StubCachingRemoteMethodCall {
    
    private RetryStrategyFactory itsRetryStrategyFactory;

    
    public Shutdown(RemoteServerHandle theServerHandle) {
        super(theServerHandle);
        itsRetryStrategyFactory = new AdditiveWaitRetryStrategyFactory();
    }

    /**
     * The given factory is stored without any check, so a null passed here is what
     * getRetryStrategyFactory returns.
     */
    public Shutdown(RemoteServerHandle theServerHandle, RetryStrategyFactory theRetryStrategyFactory) {
        super(theServerHandle);
        itsRetryStrategyFactory = theRetryStrategyFactory;

    }

    protected RetryStrategyFactory getRetryStrategyFactory() {
        return itsRetryStrategyFactory;
    }

    /**
     * Unlike Close and Ping, this passes the remote method's return value back to the caller as
     * the command's result.
     */
    protected Object performRemoteCall( Remote theRemoteObject ) throws ServerUnavailableException, RemoteException {
        return ((ViewerControlService) theRemoteObject).shutdown(); 
    }
}
