package com.torvodor.client.utilities.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * StudyReferenceCountManager is a singleton whose purpose is to hold reference
 * counters for studies.  It basically provides a mechanism for keeping a study
 * open if it is in use.  It also helps to track the view status of studies.
 *  
 */
public class StudyReferenceCountManager
{

    /**
     * getInstance provides access to the singleton instance
     *
     * @return StudyReferenceCountManager the singleton instance
     */
    public final synchronized static
    StudyReferenceCountManager getInstance()
    {
        // The instance is built during class initialization, so this never returns null once the
        // class is loaded.
        return itsInstance;
    }

    /**
     * StudyReferenceCountManager is a zero arg constructor
     */
    private
    StudyReferenceCountManager()
    {
        // Obtain a reference to the StudyCacheManager for use
        // in this and any other method for the lifetime of this class.
        itsStudyCacheManager = StudyCacheManager.getInstance();
    }

    /**
     * addReference adds a reference to the specified study key
     *
     * @param theKey String representing the study to add a reference for
     * @throws NullPointerException if argument theKey is null
     */
    public final synchronized void
    addReference( String theKey )
    {
        if ( theKey == null )
        {
            throw new NullPointerException( "argument theKey is null" );
        }

        StudyReferenceCounter aCounter = (StudyReferenceCounter)itsStudyReferenceCounters.get( theKey );

        // If there is no existing counter for this study,
        // then create a new study counter and place in the collection.
        if ( aCounter == null )
        {
            aCounter = new StudyReferenceCounter( theKey );
            itsStudyReferenceCounters.put( theKey, aCounter );
        }

        // If the count was zero and we've incremented it,
        // then mark the study as viewing
        if ( aCounter.incrementAndGetReferenceCount() == 1 )
        {
            // Only the first reference (count 0 to 1) marks the study as viewing; later references
            // just raise the count.
            itsStudyCacheManager.setStatusViewing( theKey );
        }
    }

    /**
     * removeReference removes a reference for the specified study
     *
     * @param theKey String representing the study to remove a reference for
     */
    public final void
    removeReference( String theKey )
    {
        removeReferences( theKey, false );
    }

    /**
     * removeAllReferences
     * 
     * @param theKey String
     */
    public final void
    removeAllReferences( String theKey )
    {
        removeReferences( theKey, true );
    }

    /**
     * Not synchronized as a whole: the lock covers only the map update, so the size computation
     * thread is started outside it.
     */
    private final void
    removeReferences( final String theKey, boolean theRemoveAllFlag )
    {
        if ( theKey == null )
        {
            throw new NullPointerException( "argument theKey is null" );
        }

        StudyReferenceCounter aCounter; 

        // Guards the counter lookup, decrement and removal as one step.
        synchronized ( this )
        {
            aCounter = (StudyReferenceCounter)itsStudyReferenceCounters.get( theKey );
            if ( aCounter == null )
            {
                // Removing more references than were added, or removing all from a study with
                // none, throws here.
                throw new RuntimeException( "called to remove reference to study " + theKey + " which has no references" );
            }

            // decrement and reference, if it goes to zero, then remove this counter from the map.
            if ( theRemoveAllFlag || ( aCounter.decrementAndGetReferenceCount() == 0 ) )
            {
                // With theRemoveAllFlag the decrement is skipped and the counter is dropped
                // whatever its count; either way the study becomes viewed.
                itsStudyReferenceCounters.remove( theKey );
                itsStudyCacheManager.setStatusViewed( theKey );
                // A null counter tells the code below that the last reference went and the size
                // must be recomputed.
                aCounter = null;
            }
        }

        // The countdown to zero has completed, and we wish to determine the total
        // space used by this study.  Since this is an expensive operation, we'll
        // spawn a thread to run a computation to determine the study size.
        if ( aCounter == null )
        {
            Thread aThread = new Thread()
            {
                public void
                run()
                {
                    // The lock is static, so at most one size computation runs at a time across
                    // all studies.
                    synchronized ( itsComputeThreadLock )
                    {
                        int [] aCounts = new int [ 2 ];
                        long   aSize   = itsStudyCacheManager.computeSpaceUsedAndFileCounts( theKey, itsStudyCacheManager,
                                                                                             aCounts );

                        // As long as we received data, and it was valid data, we'll
                        // update the study size and file counts.
                        if ( ( aSize >= 0 ) && ( aCounts[ 0 ] >= 0 ) && ( aCounts[ 1 ] >= 0 ) )
                        {
                            itsStudyCacheManager.setStudySizeAndFileCounts( theKey, aSize, aCounts[ 0 ], aCounts[ 1 ] );
                        }
                    }
                }
            };
            aThread.setName("ComputeStudySize-" + theKey);
            // A daemon thread does not keep the JVM alive, so a computation in progress may be
            // abandoned at exit.
            aThread.setDaemon( true );

            // Set the priority one level below during the methods
            // execution. (If you try to go below the lowest one,
            // then an exception is thrown.)
            if ( aThread.getPriority() > Thread.MIN_PRIORITY )
            {
                try
                {
                    // setPriority may throw, for example a SecurityException; the thread then runs
                    // at the inherited priority.
                    aThread.setPriority( aThread.getPriority() - 1 );
                }
                catch ( Exception anException )
                {
                }
            }

            // start the thread
            try
            {
                aThread.start();
            }
            catch ( Exception anException )
            {
                // If the thread cannot start, the study keeps its previous size and counts.
                anException.printStackTrace();
            }
        }
    }

    /**
     * getReferences provides a list of the studies for which at least one reference exists
     * 
     * @return List of referenced Study id strings
     */
    public synchronized List
    getReferences()
    {
        // Returns a copy, so callers may change or keep it without affecting the live counters.
        ArrayList aList = new ArrayList( itsStudyReferenceCounters.size() );
        aList.addAll( itsStudyReferenceCounters.keySet() );

        return aList;
    }

    /**
     * clear
     */
    public final synchronized void
    clear()
    {
        // Drops every count at once without any size recomputation, unlike removeAllReferences.
        itsStudyReferenceCounters.clear();

        itsStudyCacheManager.resetViewingStatus();
    }

    /**
     * StudyReferenceCounter class
     *
     */
    private final static class StudyReferenceCounter
    {

        /**
         * StudyReferenceCounter standard constructor
         *
         * @param theKey String representing a Study of interest
         */
        public
        StudyReferenceCounter( String theKey )
        {
            itsKey = theKey;

            // The count is only changed while the manager's lock is held, in addReference and
            // removeReferences.
            itsReferenceCount = 0;
        }

        /**
         * incrementAndGetReferenceCount
         *
         * @return int the resulting value of the reference count
         */
        public final synchronized int
        incrementAndGetReferenceCount()
        {
            return ++itsReferenceCount;
        }

        /**
         * decrementAndGetReferenceCount
         * 
         * @return int the resulting value of the reference count
         */
        public final synchronized int
        decrementAndGetReferenceCount()
        {
            return --itsReferenceCount;
        }

        /**
         * equals
         * 
         * @param theObject Object
         * @return boolean TRUE when both counters have the same key, FALSE otherwise
         */
        public final synchronized boolean
        equals( Object theObject )
        {
            return ( theObject instanceof StudyReferenceCounter ?
                     ( itsKey.equals( ( (StudyReferenceCounter)theObject ).itsKey ) ) :
                     false );
        }

        /**
         * hashCode
         * 
         * @return int hash code
         */
        public final synchronized int
        hashCode()
        {
            // Hash and equality both use only the key, so they stay consistent.
            return itsKey.hashCode();
        }

        /**
         * toString
         *
         * @return String the String representation of this class
         */
        public final synchronized String
        toString()
        {
            StringBuffer aBuffer = new StringBuffer( super.toString() );
            aBuffer.append( "[" );
            aBuffer.append( "StudyInstanceUID = " );
            aBuffer.append( itsKey );
            aBuffer.append( "; count = " );
            aBuffer.append( itsReferenceCount );
            aBuffer.append( "]" );

            return aBuffer.toString();
        }

        // Instance data
        private String itsKey;
        private int itsReferenceCount;
    }

    private final HashMap itsStudyReferenceCounters = new HashMap();
    private StudyCacheManager itsStudyCacheManager = null;

    /*
     * This lock is used to serialize the operation which computes the amount of
     * space required to cache a study, following the time at which all references
     * are given back to the system.
     */
    private static final Object itsComputeThreadLock = new Object();

    /**
     * Created eagerly at class initialization; the constructor fetches
     * StudyCacheManager.getInstance() at that moment.
     */
    private final static
    StudyReferenceCountManager itsInstance = new StudyReferenceCountManager();

} // StudyReferenceCountManager
