package com.torvodor.client.utilities.cache;

import java.rmi.NoSuchObjectException;

/**
 * This irreducibly small class is introduced here as a convenience.
 * Its purpose is to adapt between the following two interfaces:
 * <ul>
 * <li> {@link com.torvodor.client.utilities.cache.StudyLease} </li>
 * <li> {@link com.torvodor.client.utilities.cache.RemoteStudyLease} </li>
 * </ul>
 * This only works because both interfaces declare the <tt>relinquishLease()</tt> method.
 */
public
class  StudyLeaseAdapter
implements  StudyLease
{
	// Life cycle
    public  StudyLeaseAdapter (RemoteStudyLease  aRemoteStudyLease)
    {
	    itsRemoteStudyLease = aRemoteStudyLease;
    }

	// Operations
	public  void
	relinquishLease()
	{
		RemoteStudyLease  aLease    = null;
		int               aTryCount = 0;

		// Synchronize
		synchronized (this)
		{
			// Taking and clearing the reference under the lock means only the first call
			// relinquishes the remote lease; later calls find null and return.
			aLease    = itsRemoteStudyLease;		// Take the reference
			itsRemoteStudyLease
			          = null;						// Erase persistent data
			aTryCount = REMOVE_RETRIES_DEFAULT;		// Local data
		}

		// Remove our safety lock
		while (aLease != null && aTryCount-- > 0)
			try {
				// Runs outside the lock so a slow remote call does not block other callers; at
				// most three attempts are made.
				aLease.relinquishLease ();
				break;
			} catch (NoSuchObjectException anException) {
				// If the study lease could not be found,
				// we act as if the lease was
				// successfully removed.
				break;
			} catch (Exception anException) {
				// Waits only between attempts, not after the last; an interrupt during the wait is
				// swallowed.
				if (aTryCount > 0)
					// sleep 2 seconds if an error occured
					try { Thread.sleep (2000L); } catch (InterruptedException anException2) {}
			}
	}

	// Private data
	private RemoteStudyLease  itsRemoteStudyLease;

	// Constants
	private static final int  REMOVE_RETRIES_DEFAULT = 3;
}
