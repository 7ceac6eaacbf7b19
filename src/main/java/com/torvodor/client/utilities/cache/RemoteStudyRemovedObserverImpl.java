package com.torvodor.client.utilities.cache;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.rmi.server.Unreferenced;

/**
 * This class implements RemoteStudyRemovedObserver to allow remote clients to
 * register to receive notifications when StudyCacheManager removes cache entries.
 */
public class RemoteStudyRemovedObserverImpl extends UnicastRemoteObject implements Unreferenced,
        RemoteStudyRemovedObserver {

    /**
     * This wraps a local observer so the cache manager can call it over RMI. super() exports it
     * right away.
     */
    public RemoteStudyRemovedObserverImpl(final StudyRemovedObserver theLocalObserver) throws RemoteException {
        super();

        itsLocalObserver = theLocalObserver;
        // The flag matches the export already done by super().
        itsExported = true;
        int aPort = 0;
    }

    @Override
    public synchronized void unreferenced() {
        unexport();
    }

    /**
     * The guard avoids exporting an object that is already exported. Port 0 lets RMI choose an
     * anonymous port.
     */
    public synchronized void export() throws RemoteException {
        if (!itsExported) {
            exportObject(this, 0);
            itsExported = true;
        }
    }

    public synchronized void unexport() {
        if (itsExported) {
            // The flag is cleared before unexporting, so a failed unexport is not tried again.
            itsExported = false;

            try {
                UnicastRemoteObject.unexportObject(this, true);
            } catch (Exception anException) {
                // Failure to unexport is ignored
            }
        }
    }

    @Override
    public void finalize() throws Throwable {
        // After an earlier unexport this does nothing.
        unreferenced();
        super.finalize();
    }

    /**
     * Called from the StudyCacheManager when a study is removed from the cache
     * 
     * @param theStudyInstanceUID the study which has been removed
     * @throws RemoteException Any RMI error which occurs
     */
     @Override
     public void notifyStudyRemoved(final String theStudyInstanceUID) throws RemoteException {
        // Any failure of the local observer, including runtime exceptions, reaches the remote
        // caller as a RemoteException with the original cause attached.
        try {
            itsLocalObserver.notifyStudyRemoved(theStudyInstanceUID);
        } catch (Exception anException) {
            throw (RemoteException) new RemoteException("itsLocalObserver.notifyStudyRemoved failed")
                    .initCause(anException);
        }
    }

    private transient boolean itsExported;
    private transient StudyRemovedObserver itsLocalObserver;
}
