package com.torvodor.client.utilities.cache;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

/**
 * This class is the stub file for RemoteStudyLeaseImpl.
 */
public final class RemoteStudyLeaseImpl_Stub extends RemoteStub implements RemoteStudyLease, Remote {

    /***************************************************************
    *                   R E M O T E   O B J E C T S 
    * 
    * 
    ***************************************************************/
    
        /** The serialVersionUID. */
        private static final long serialVersionUID = 2L;

        /** The Constant relinquishLeaseMethod. */
        private static final Method relinquishLeaseMethod;
        static {
            try {
                // The Method is looked up once, on the RemoteStudyLease interface, and reused for
                // every call. The class is cached in a static field.
                relinquishLeaseMethod =
                    (RemoteStudyLeaseImpl_Stub.remoteStudyLeaseClass == null ? (remoteStudyLeaseClass = classForName("com.torvodor.client.utilities.cache.RemoteStudyLease")) : RemoteStudyLeaseImpl_Stub.remoteStudyLeaseClass).getMethod("relinquishLease");
            } catch (java.lang.NoSuchMethodException e) {
                // Static initializers cannot throw checked exceptions. A missing relinquishLease
                // therefore fails when the class loads, not at the first call.
                throw new java.lang.NoSuchMethodError("stub class initialization failed");
            }
        }

        // constructors

        /**
         * Instantiates a new remote study lease impl_ stub.
         *
         * @param ref the ref
         */
        public RemoteStudyLeaseImpl_Stub(final RemoteRef ref) {
            // ref carries the endpoint and object identity of the exported lease that every call
            // is sent to.
            super(ref);
        }

        /**
         * Class for name.
         *
         * @param className the class name
         * @return the class
         */
        private static Class classForName(final String className) {
            try {
                return (Class.forName(className));
            } catch (final ClassNotFoundException anException) {
                // This is turned into an Error for the same reason: it is used from the static
                // initializer.
                throw (new NoClassDefFoundError(anException.getMessage()));
            }
        }

        /**
         * Relinquish lease.
         *
         * @throws RemoteException the remote exception
         */
        public void relinquishLease() throws RemoteException {
            try {
                // No arguments are sent. The long is the method hash that the server side uses to
                // pick relinquishLease, and it must match the hash for that signature.
                ref.invoke(this, relinquishLeaseMethod, null, -8904355492633279679L);
            } catch (RuntimeException e) {
                throw e;
            } catch (RemoteException e) {
                throw e;
            } catch (Exception e) {
                // invoke() declares Exception. Checked exceptions other than RemoteException are
                // wrapped because relinquishLease may only throw RemoteException.
                throw new UnexpectedException("undeclared checked exception", e);
            }
        }
    
    /***************************************************************
    *                   M E M B E R   V A R I A B L E S 
    * 
    * 
    ***************************************************************/

        /** The remote study lease class. */
        static Class remoteStudyLeaseClass;
}
