package com.torvodor.client.worklist.core.cache;

/**
 * Interface for objects which would like to be notified when the cached study sizes change.
 * 
 * 
 */
public interface StudyCachingObserver
{
	/**
	 * Called whenever the caching progress for a particular study changes due to images being read and cached.
	 * 
	 * @param updateRequest
	 *            request that was just communicated with
	 */
	void notifyProgress(StudyCachingRequest updateRequest);
}
