package com.torvodor.client.worklist.core.threadpool;

/**
* Implementers of this interface will encapsulate an particular action to be performed. A worker thread will 
* call the runnable's run() method and “this” will be the action performed.
*/
public interface ITask extends Runnable
{
    /**
    * Return the Id/Name of this ITask.
    * 
    * @return a String representing its name
    */
    String getName();
}
