package com.torvodor.client.utilities.cache;

/**
 * This interface represents a remote lease on a retrieved image set.
 * The purpose of this lease is to prevent either active or pending 
 * studies from being deleted from the local cache.
 */
public
interface  StudyLease
{
	/**
	 * Whenever a study lease is no longer needed, the current lease should be relinquished.
	 */
	public void
	relinquishLease ();
}
