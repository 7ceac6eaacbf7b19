package com.torvodor.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;

public class StudyCacheManagerControlServiceClient {


  /**
   * Attempt to shutdown StudyCacheManager and return true if successful.
   */
    public static final boolean shutdownStudyCacheManager() {
        boolean anIsRunningFlag = false;
        boolean aDidShutdownFlag = false;
        try {
            // Up to 10 checks. Only the first sleeps before shutting down. Only the first four
            // sleep one second, so later checks re-ping without delay.
            for (int aCount = 0; aCount < 10; aCount++) {
                anIsRunningFlag = isStudyCacheManagerRunning();
                if (anIsRunningFlag == false) {
                    break;
                }
                //
                // Is this the first attempt? If so, try to shutdown.
                //
                if (aCount == 0) {
                    StudyCacheManagerControlService aServiceObject = getServiceObject();
                    if (aServiceObject != null) {
                        aServiceObject.shutdown();
                        aDidShutdownFlag = true;
                    }
                }
                //
                // Wait for a second during the first few attempts.
                //
                if (aCount < 4) {
                    try { Thread.sleep(1000); } catch (InterruptedException anException0) {
                    if (Thread.currentThread().isInterrupted()) { break; }
                    }
                }
            }
        } catch (ServerUnavailableException anException) {
            anIsRunningFlag = isStudyCacheManagerRunning();
        } catch (RemoteException anException) {
            anIsRunningFlag = isStudyCacheManagerRunning();
        }
        //
        // Force a lookup next time so the next caller will know about the current status.
        //
        synchronized (StudyCacheManagerControlServiceClient.class) {
            // Dropping the cached stub makes the next lookup read the port file again.
            itsServiceObject = null;
        }
        //
        // If we shut the Manager down, wait a little more and make one more check.
        //
        if (aDidShutdownFlag) {
            try { Thread.sleep(1000); } catch (InterruptedException anException1) { }
            if (anIsRunningFlag) {
                anIsRunningFlag = isStudyCacheManagerRunning();
            }
        }
        //
        // Return true to indicate that StudyCacheManagerControlService is not running;
        // false if it is or if we don't know. This is conservative.
        //
        return (!anIsRunningFlag);
    }


  /**
   * Returns true if StudyCacheManagerControlService is running, false if
   * it is not or if we're not sure.
   */
    public static final boolean isStudyCacheManagerRunning() {
        StudyCacheManagerControlService aServiceObject = getServiceObject();
        if (aServiceObject != null) {
            try {
                aServiceObject.ping();
                return (true);
            } catch (ServerUnavailableException anException) {
                synchronized (StudyCacheManagerControlServiceClient.class) {
                    itsServiceObject = null;
                }
            } catch (RemoteException anException) {
                synchronized (StudyCacheManagerControlServiceClient.class) {
                    itsServiceObject = null;
                }
            }
        }
        return (false);
    }


  /**
   * Lookup up and return service object. If retrieved, cache it for use by future clients.
   */
    private static final synchronized StudyCacheManagerControlService getServiceObject() {
        if (itsServiceObject == null) {
            try {
                StudyCacheManagerRMIPortNumberManager aManager = new StudyCacheManagerRMIPortNumberManager();
                // A forced lookup rereads the port file, since the service may have restarted on a
                // new port.
                int aPort = aManager.getPortNumber(true);
                itsServiceObject = (StudyCacheManagerControlService)Naming.lookup("//127.0.0.1:" + Integer.toString(aPort) + "/" + StudyCacheManagerControlService.SERVICE_NAME);
            } catch (NotBoundException anException) {
                anException.printStackTrace();
            } catch (RemoteException anException) {
                // Missing port file or refused connection are expected while the service is down,
                // so they are not printed.
                if ((anException.detail instanceof FileNotFoundException ) ||
                    (anException.detail instanceof ConnectException)) {
                } else {
                    anException.printStackTrace();
                }
            } catch (MalformedURLException anException) {
                anException.printStackTrace();
            } catch (IOException anException) {
                // getPortNumber wraps a missing port file as the cause of a new IOException, so
                // the cause is checked here.
                if ((anException.getCause() instanceof FileNotFoundException ) ||
                    (anException.getCause() instanceof ConnectException)) {
                } else {
                    anException.printStackTrace();
                }
            }
        }
        return (itsServiceObject);
    }


    private static StudyCacheManagerControlService itsServiceObject;
}
