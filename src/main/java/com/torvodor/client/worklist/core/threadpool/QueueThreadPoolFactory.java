package com.torvodor.client.worklist.core.threadpool;

import EDU.oswego.cs.dl.util.concurrent.Channel;
import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;
import EDU.oswego.cs.dl.util.concurrent.PooledExecutor;
import EDU.oswego.cs.dl.util.concurrent.ThreadFactoryUser;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.Closure;
import org.apache.commons.collections.CollectionUtils;

/**
 * Pools are kept per factory instance, but every method locks on the class, so all factories
 * serialise against one another.
 */
public class QueueThreadPoolFactory implements IThreadPoolFactory
{

    /**
    * Contains all IThreadPools created using this factory.
    * Leave this map open to subclass tinkering, but prevent subclass overriding.
    */
    private final Map fIThreadPools = new HashMap();
    /**
     * Subclasses reach the map through this accessor. Every method here touches the map only while
     * holding the QueueThreadPoolFactory.class lock.
     */
    protected final Map getIThreadPools()
    {
        return fIThreadPools;
    }

    /**
    * Create a thread pool identified by the IThreadPoolName theId 
    * Named theId and using theNumberOfThreads worker threads to actually do the work.
    * 
    * @param theId the IThreadPool id that identifies the
    *                thread pool. There can only be one thread pool with the 
    *                same Id, if one already exists with theId return the 
    *                already existing thread pool.
    * @param theNumberOfThreads the number of threads that the theId executor should spawn.
    * 
    * @return newly created thread pool, if theId already 
    * 			associated with thread pool then existing one is returned, never null.
    */
    @Override
    public IThreadPool createIThreadPool(String theId, int theNumberOfThreads)
    {
        synchronized (QueueThreadPoolFactory.class) {
            final Map m = getIThreadPools();
            IThreadPool itp = (IThreadPool) m.get(theId);
            if ( itp == null ) {
                // The pool is registered under its name, which is theId. A later call with the
                // same id returns this pool and ignores theNumberOfThreads.
                itp = new QueueThreadPool(theId, theNumberOfThreads);
                m.put(itp.getName(), itp);
            }
            return itp;
        }
    }

    /**
    * Get a named IThreadPool executor
    * @param theId the IThreadPool Name that identifies the
    *                requested thread pool. 
    * @return the named thread pool, if not exists null
    */
    @Override
    public IThreadPool getIThreadPool(String theId)
    {
        synchronized (QueueThreadPoolFactory.class) {
            return (IThreadPool) getIThreadPools().get(theId);
        }
    }

    /**
    * @return String[] of all IThreadPool Names in the factory
    */
    @Override
    public String[] getIThreadPoolNames()
    {
        synchronized (QueueThreadPoolFactory.class) {
            final Set s = getIThreadPools().keySet();
            final String[] ret = new String[s.size()];
            CollectionUtils.forAllDo(s, new Closure() 
            {
                int i = 0;
                public void execute(Object input)
                {
                    // getIThreadPool takes the same class lock again; Java monitors are reentrant,
                    // so this does not block. The index lives in the closure so that it advances
                    // across calls.
                    ret[i++] = getIThreadPool((String) input).getName();
                }
            }
            );
            return ret;
        }
    }

    /**
    * Stop an IThreadPool, killing all outstanding work, terminating
    * all workers.
    * @param theId identifying the IThreadPool, must be a IThreadPool Name
    */
    @Override
    public void shutdownIThreadPool(String theId)
    {
        synchronized (QueueThreadPoolFactory.class) {
            // The pool stays in the map after shutdown, so a later createIThreadPool with this id
            // returns the stopped pool.
            final IThreadPool itp = getIThreadPool(theId);
            if ( itp != null ) {
                itp.shutdown();
            }
        }
    }

    /**
    * Stop all outstanding IThreadPool workers.
    * @see #shutdownIThreadPool(String)
    */
    @Override
    public void shutdownAllIThreadPools()
    {
        synchronized (QueueThreadPoolFactory.class) {
            final Set s = getIThreadPools().keySet();
            CollectionUtils.forAllDo(s, new Closure() 
            {
                public void execute(Object input)
                {
                    final IThreadPool itp = getIThreadPool((String) input);
                    itp.shutdown();
                }
            }
            );
        }
    }


    /*
    * Nested helper classes
    */

    /**
    * This PooledExecutor allows for the naming of its Threads.
    */
    private static final class MyPooledExecutor extends PooledExecutor
    {
        /*
        * ThreadFactory that allows user to set the name of
        * the produced Threads.
        */
        protected static class MyDefaultThreadFactory extends ThreadFactoryUser.DefaultThreadFactory
        {
            private final String itsBaseName;
            private long itsThreadCount;

            // Initialize this tool with theName to use
            public MyDefaultThreadFactory(String theName)
            {
                itsBaseName = theName;
            }

            /*
            * Return a daemon Thread named with the base name and an appended index.
            *
            * @see EDU.oswego.cs.dl.util.concurrent.ThreadFactoryUser.DefaultThreadFactory#newThread(java.lang.Runnable)
            */
            public Thread newThread(Runnable command)
            {
                Thread aThread = new Thread(command);
                // Daemon workers do not keep the JVM running once all other threads have ended.
                aThread.setDaemon(true);
                final long aCount;
                // The lock guards the counter so thread names stay unique when threads are created
                // concurrently, for example "Loader-0", "Loader-1".
                synchronized (this) {
                    aCount = itsThreadCount++;
                }
                aThread.setName(itsBaseName + "-" + aCount);
                return aThread;
            }
        };

        /**
        * Create a MyPooledExecutor 
        * @param theChannel passed to super
        * @param theBaseName string identifying baseName for naming threads
        */
        public MyPooledExecutor(Channel theChannel, String theBaseName)
        {
            super(theChannel);
            // threadFactory_ is replaced after super(), so threads created from here on get these
            // names.
            threadFactory_ = new MyDefaultThreadFactory(theBaseName);
        }

        /**
        * Create a MyPooledExecutor 
        */
        public MyPooledExecutor()
        {
            threadFactory_ = new MyDefaultThreadFactory("PooledExecutor");
        }
    }

    /**
    * This class implements the IThreadPool interface via a PooledExecutor.
    * 
    */
    private static class QueueThreadPool implements IThreadPool 
    {
        /**
        * Each QueueThreadPool has its own PooledExecutor to do its work.
        */
        private final PooledExecutor fPooledExecutor;

        /**
        * Remember the Id/Name with which this instance was created.
        */
        private final String fName;

        /**
        * Passed theName to create this instance and number of async workers
        * to have around.
        * @param theName the thread pool Id/name
        * @param theNumberOfWorkers how many slaves to put to work
        */
        public QueueThreadPool(String theName, int theNumberOfWorkers)
        {
            // LinkedQueue is unbounded, so submitted tasks queue up for the fixed set of workers.
            fPooledExecutor = new MyPooledExecutor( new LinkedQueue(), theName);
            // pooled threads never time out
            fPooledExecutor.setKeepAliveTime(-1);
            // create the workers
            fPooledExecutor.createThreads(theNumberOfWorkers);
            fName = theName;
        }

        /* (non-Javadoc)
        * @see com.torvodor.client.worklist.core.threadpool.IThreadPool#execute(com.torvodor.client.worklist.core.threadpool.ITask)
        */
        @Override
        public void execute(ITask t) throws InterruptedException
        {
            fPooledExecutor.execute(t);
        }
        
        
        /*
        * (non-Javadoc)
        * @see com.torvodor.client.worklist.core.threadpool.IThreadPool#execute(java.lang.Runnable)
        */
        @Override
        public void execute( Runnable r) throws InterruptedException
        {
            fPooledExecutor.execute(r);
        }


        /* (non-Javadoc)
        * @see com.torvodor.client.worklist.core.threadpool.IThreadPool#getName()
        */
        @Override
        public final String getName()
        {
            return fName;
        }

        /* (non-Javadoc)
        * @see com.torvodor.client.worklist.core.threadpool.IThreadPool#shutdown()
        */
        @Override
        public void shutdown()
        {
            // Running tasks are interrupted first, and then the queued tasks are removed. Drained
            // tasks are discarded and never run, while tasks that ignore interruption keep running
            // until they finish.
            fPooledExecutor.interruptAll();
            fPooledExecutor.drain();
        }
    }


}
