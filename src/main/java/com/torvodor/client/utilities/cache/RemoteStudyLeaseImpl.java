package com.torvodor.client.utilities.cache;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.rmi.server.Unreferenced;

/**
 * This class is an implementation of a remote class for use with Java RMI.
 * It is used internally by the RemoteStudyCacheManager/StudyCacheManager system.
 */
public class RemoteStudyLeaseImpl extends UnicastRemoteObject implements RemoteStudyLease, Unreferenced, StudyLease {
    /**
     * Create a new lease
     *
     * @param theStudyInstanceUID the study for which the lease is to be created
     * @throws RemoteException Any RMI error which occurs
     */
    public RemoteStudyLeaseImpl(final String theStudyInstanceUID) throws RemoteException {
        // UnicastRemoteObject's constructor exports this object on an anonymous port, so it can be
        // called remotely before the constructor returns.
        super();

        itsStudyInstanceUID = theStudyInstanceUID;
        itsValid = true;
        // The flag starts true because super() has already exported the object.
        itsExported = true;

        itsStudyCacheManager = StudyCacheManager.getInstance();
        // This study reference is balanced by at most one removeStudyReference, made in
        // unreferenced().
        itsStudyCacheManager.addStudyReference(itsStudyInstanceUID);
    }

    /**
     * Notify this object that no remote references exist
     * for this object.  This method is called when the object
     * has been released by all clients.  Since clients are
     * ending, we take this opportunity to unexport the
     * remote object
     */
    @Override
    public synchronized void unreferenced() {
        // itsValid is false after the first run, so the RMI callback, relinquishLease and finalize
        // together release the study reference at most once.
        if (itsValid) {
            itsStudyCacheManager.removeStudyReference(itsStudyInstanceUID);
        }

        if (itsExported) {
            itsExported = false;

            try {
                // Passing true unexports even while calls are in progress, including the
                // relinquishLease call that led here.
                UnicastRemoteObject.unexportObject(this, true);
            } catch (Exception anException) {
                // Failure to unexport is ignored
            }
        }

        itsValid = false;
    }

    /**
     * Release the lease on the study in the cache
     */
    @Override
    public synchronized void relinquishLease() {
        // The lock is reentrant, so calling the synchronized unreferenced() while holding the same
        // lock is allowed.
        unreferenced();
    }

    /**
     * If this object is being finalized and has not
     * had unreferenced() called then unreferenced
     * should be called now.
     *
     * @throws Throwable
     */
    @Override
    public void finalize() throws Throwable {
        // This covers leases that were never relinquished or unreferenced. After an earlier
        // release it does nothing.
        unreferenced();
        super.finalize();
    }

    private transient boolean itsValid;

    private transient boolean itsExported;

    private transient String itsStudyInstanceUID;

    private StudyCacheManager itsStudyCacheManager = null;
}
