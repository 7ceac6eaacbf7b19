package com.torvodor.client.worklist.core.threadpool;

/**
* The IThreadPool interface provides the service of a thread pool, which allows users to queue their ITasks for execution by any of 
* a list of available worker threads managed by the thread pool. Note that the worker threads are shared by all users of the thread 
* pool.
*/
public interface IThreadPool
{
    /**
    * Executes theCommand at some time in the future.
    *
    * @param theCommand the command to run
    * 
    * @throws InterruptedException if current Thread is interrupted during wait
    */
    void execute(ITask theCommand) throws InterruptedException;
    
    
    /**
     * Executes theRunnable at some time in the future.
     *
     * @param theCommand the runnable to run
     * 
     * @throws InterruptedException if current Thread is interrupted during wait
     */
     void execute(Runnable theCommand) throws InterruptedException;

    /**
    * Return the Id/Name of this IThreadPool.
    * 
    * @return a String representing its name
    */
    String getName();

    /**
    * Stop asynchronous workers. All waiting and active tasks are killed as soon as possible. 
    */
    void shutdown();
}
