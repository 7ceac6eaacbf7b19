package com.torvodor.study.loader;

/**
 * Callback for a finished cache request. Implementations may throw any Exception.
 */
public interface CacheRequestCompletedObserver {

	/**
	 * Service the specified CacheImageLoadingRequest
	 * @param req The completed CacheImageLoadingRequest
	 * @throws Exception
	 */
	public void notifyCacheRequestCompleted(CacheImageLoadingRequest req) throws Exception;
}
