package com.torvodor.client.worklist.core.threadpool;

/**
* The IThreadPoolFactory is a thread pool factory. It can be used to create 
* a set of uniquely Id/Name'd thread pools for use by client objects.
*/
public interface IThreadPoolFactory
{
    /**
    * Create a thread pool Identified/Named by the IThreadPoolName theId 
    * with the number of worker threads 
    * 
    * @param theId the IThreadPoolName id that identifies the
    *                thread pool. There can only be one thread pool Named name, if one
    *                already exists return the name thread pool.
    * @param theNumberOfThreads the number of threads that the name executor should spawn.
    * 
    * @return newly created pool, if theId already 
    * 			associated with thread pool then existing one is returned, never null.
    */
    IThreadPool createIThreadPool( String theId, int theNumberOfThreads);

    /**
    * Get a pooled IThreadPool executor IDentified/Named theId.
    * 
    * @param theId the IThreadPoolName id that identifies the
    *                thread pool. If none exists return null.
    * @return requested thread pool, or null if none matching
    */
    IThreadPool getIThreadPool(String theId);

    /**
    * Return all the IThreadPool names.
    * @return String[] of all names
    */
    String[] getIThreadPoolNames();

    /**
    * Stop an IThreadPool, killing all outstanding work, terminating
    * all workers.
    * @param theId the name of the IThreadPool
    */
    void shutdownIThreadPool(String theId);

    /**
    * Stop all outstanding IThreadPool workers.
    */
    void shutdownAllIThreadPools();
}
