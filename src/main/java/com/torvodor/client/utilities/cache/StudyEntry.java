package com.torvodor.client.utilities.cache;

import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

/**
 * StudyEntry is a class that tracks the last access time and status of a study.
 *
 *
 */
public final class StudyEntry
{
    /**
     * StudyEntry
     *
     * @param theKey  a key for the study entry
     * @param theStatus  status of the study entry
     * @param theLastUseTime  the last access to the study in System.currentTimeMillis() time
     * @param theStudySize  the total space taken by the study (in bytes)
     * @param theLosslessFileCount  the number of losless files associated with the study
     * @param theLossyFileCount  the number of lossy files associated with the study
     */
    public StudyEntry( String theKey, StudyStatus theStatus, long theLastUseTime, long theStudySize,
                       int theLosslessFileCount, int theLossyFileCount )
    {
        // The constructor stores the status as given, without the transition check that setStatus
        // applies.
        itsKey = theKey;
        itsStatus = theStatus;
        itsLastUseTime = theLastUseTime;
        itsStudySize = theStudySize;
        itsLosslessFileCount = theLosslessFileCount;
        itsLossyFileCount = theLossyFileCount;

        if ( itsLogger.isDebugEnabled() )
            itsLogger.debug( "New study entry " + itsKey + " status " + itsStatus );
    }

    /**
     * getKey
     * 
     * @return String the key of the study entry
     */
    public final synchronized String getKey()
    {
        // All reads and writes go through this object's monitor, so a value set on one thread is
        // seen by the next call on another; only the final key is read by equals without it.
        return itsKey;
    }

    /**
     * getLastUseTime
     * 
     * @return long the last access to the study in System.currentTimeMillis() time
     */
    public final synchronized long getLastUseTime()
    {
        return itsLastUseTime;
    }

    /**
     * getStatus
     *
     * @return StudyStatus the status of the study entry
     */
    public final synchronized StudyStatus getStatus()
    {
        return itsStatus;
    }

    /**
     * getStudySize
     *
     * @return long the study size
     */
    public final synchronized long getStudySize()
    {
        return itsStudySize;
    }

    /**
     * getLosslessFileCount
     *
     * @return int the number of lossless files
     */
    public final synchronized int getLosslessFileCount()
    {
        return itsLosslessFileCount;
    }

    /**
     * setLosslessFileCount
     *
     * @param theCount int
     */
    final synchronized void
    setLosslessFileCount( int theCount )
    {
        // Setters are package-private, so only classes in this cache package can change an entry.
        itsLosslessFileCount = theCount;
    }

    /**
     * getLossyFileCount
     * 
     * @return int the number of lossy files
     */
    public final synchronized int getLossyFileCount()
    {
        return itsLossyFileCount;
    }

    /**
     * setLossyFileCount
     *
     * @param theCount int
     */
    final synchronized void
    setLossyFileCount( int theCount )
    {
        itsLossyFileCount = theCount;
    }

    /**
     * setLastUseTime
     *
     * @param theLastUseTime long
     */
    final synchronized void
    setLastUseTime( long theLastUseTime )
    {
        itsLastUseTime = theLastUseTime;
    }

    /**
     * setStatus
     *
     * @param theStatus StudyStatus
     */
    final synchronized void
    setStatus( StudyStatus theStatus )
    {
        // A rejected status is dropped with only a debug message and no return value or exception,
        // so call isNewStatusValid first when the outcome matters.
        if ( isNewStatusValid( theStatus ) )
        {
            // If we're actually transsitioning to a different status,
            // then log the change.
            if ( ! itsStatus.equals( theStatus ) && itsLogger.isDebugEnabled() )
                itsLogger.debug( "Status changed for " + itsKey + " to status " + theStatus );

            itsStatus = theStatus;
        }
        else if ( itsLogger.isDebugEnabled() )
        {
            itsLogger.debug( "The new status " + theStatus + " for " + itsKey + " is not valid" );
        }
    }

    /**
     * isNewStatusValid
     *
     * @param theStatus StudyStatus
     * @return boolean TRUE if the new status is valid and can be assigned, FALSE
     *         if the study cannot be assigned the specified status.
     */
    public final synchronized boolean
    isNewStatusValid( StudyStatus theStatus )
    {
        // Any status may follow itself or UNUSED, and AUTOCACHED or AUTOCACHING may move to any
        // status.
        if ( itsStatus.equals( theStatus ) || itsStatus.equals( StudyStatus.UNUSED ) )
        {
            return true;
        }
        else if ( itsStatus.equals( StudyStatus.AUTOCACHED ) || itsStatus.equals( StudyStatus.AUTOCACHING ) )
        {
            return true;
        }
        else if ( itsStatus.equals( StudyStatus.VIEWING ) && ( theStatus == StudyStatus.VIEWED ) )
        {
            return true;
        }

        // Everything else is refused: VIEWED accepts only VIEWED, and VIEWING accepts only VIEWING
        // or VIEWED.
        return false;
    }

    /**
     * setStudySize
     *
     * @param theSize long
     */
    final synchronized void
    setStudySize( long theSize )
    {
        itsStudySize = theSize;
    }

    /**
     * isInUse
     * 
     * @return boolean TRUE if the cached study is currently in user by the viewer, FALSE
     * otherwise.
     */
    public final synchronized boolean isInUse()
    {
        // Only these two states count as in use; VIEWED, AUTOCACHED and UNUSED entries do not.
        return ( ( itsStatus == StudyStatus.AUTOCACHING ) || ( itsStatus == StudyStatus.VIEWING ) );
    }

    /**
     * equals
     * 
     * @param theObject Object
     * @return boolean
     */
    public final synchronized boolean
    equals( Object theObject )
    {
        // Equality is by key alone, and an entry also equals a String holding its key; an entry
        // with a null key equals nothing.
        if ( theObject instanceof StudyEntry && itsKey != null )
            return itsKey.equals( ( (StudyEntry)theObject ).itsKey );

        else if ( theObject instanceof String && itsKey != null )
            return itsKey.equals( (String)theObject );

        return false;
    }

    /**
     * hashCode
     * 
     * @return int the hash of the key, so that equal entries hash alike
     */
    public final synchronized int
    hashCode()
    {
        return ( itsKey == null ) ? 0 : itsKey.hashCode();
    }

    /**
     * toString
     * 
     * @return String
     */
    public final synchronized String
    toString()
    {
        StringBuffer aBuffer = new StringBuffer( 128 );
        aBuffer.append( super.toString() );
        aBuffer.append( "[itsKey = " );
        aBuffer.append( itsKey );

        aBuffer.append( ", itsStatus = " );
        aBuffer.append( itsStatus );

        String aLastUseTime = null;
        // UNKNOWN (-1) marks a last-use time that was never recorded.
        if ( itsLastUseTime == StudyEntry.UNKNOWN )
        {
            aLastUseTime = "unknown";
        }
        else
        {
            long aDeltaTime = System.currentTimeMillis() - itsLastUseTime;
            if ( aDeltaTime > 0 )
            {
                StringBuffer aLastUseBuffer = new StringBuffer();

                // Splits the elapsed time into units; e.g. 90061001 ms gives 1 day, 1 h, 1 min, 1
                // s and 1 ms, printed "1d,01:01:01.1 ago".
                long aDayCount = aDeltaTime / DAY_IN_MILLIS;
                aDeltaTime %= DAY_IN_MILLIS;

                long anHourCount = aDeltaTime / HOUR_IN_MILLIS;
                aDeltaTime %= HOUR_IN_MILLIS;

                long anMinuteCount = aDeltaTime / MINUTE_IN_MILLIS;
                aDeltaTime %= MINUTE_IN_MILLIS;

                long aSecondCount = aDeltaTime / SECOND_IN_MILLIS;
                aDeltaTime %= SECOND_IN_MILLIS;

                // The day part is left out when under one day; hours, minutes and seconds are
                // always two digits.
                if ( aDayCount > 0 )
                {
                    aLastUseBuffer.append( aDayCount );
                    aLastUseBuffer.append( "d," );
                }

                if ( anHourCount < 10 )
                    aLastUseBuffer.append( "0" );
                aLastUseBuffer.append( anHourCount );
                aLastUseBuffer.append( ":" );

                if ( anMinuteCount < 10 )
                    aLastUseBuffer.append( "0" );
                aLastUseBuffer.append( anMinuteCount );
                aLastUseBuffer.append( ":" );

                if ( aSecondCount < 10 )
                    aLastUseBuffer.append( "0" );
                aLastUseBuffer.append( aSecondCount );
                aLastUseBuffer.append( "." );
                // The remaining milliseconds are not zero-padded, so 5 ms prints as ".5".
                aLastUseBuffer.append( aDeltaTime );

                aLastUseBuffer.append( " ago" );

                aLastUseTime = aLastUseBuffer.toString();
            }
            else if ( aDeltaTime == 0 )
            {
                aLastUseTime = "now";
            }
            else
            {
                StringBuffer aLastUseBuffer = new StringBuffer();
                aLastUseBuffer.append( -aDeltaTime );
                aLastUseBuffer.append( " millis in the future" );

                aLastUseTime = aLastUseBuffer.toString();
            }
        }
        aBuffer.append( ", itsLastUseTime = " );
        aBuffer.append( aLastUseTime );

        // The calendar's current time is overwritten at once; only itsLastUseTime is shown, so
        // UNKNOWN prints as one millisecond before the epoch.
        Date d = GregorianCalendar.getInstance().getTime();
        d.setTime( itsLastUseTime );
        aBuffer.append( ", LastUseDate = " );
        aBuffer.append( d.toString() );

        aBuffer.append( ", itsStudySize = " );
        // Size uses the same UNKNOWN (-1) marker as the last-use time.
        if ( itsStudySize == StudyEntry.UNKNOWN )
            aBuffer.append( "unknown" );
        else
        {
            aBuffer.append( itsStudySize );
            aBuffer.append( " Bytes" );
        }
        aBuffer.append( "]" );

        return aBuffer.toString();
    }

    private static final Logger itsLogger = Logger.getLogger( StudyEntry.class );

    // Instance data
    private final String itsKey; // key
    private StudyStatus itsStatus; // status of the study entry
    private long itsLastUseTime; // last access time of study in System.currentTimeMillis() time
    private long itsStudySize; // study size in bytes;
    private int itsLossyFileCount; // number of files in lossy dir
    private int itsLosslessFileCount; // number of files in lossless dir

    // Constants
    private static final long UNKNOWN = -1L;

    /**
     * Divisors for toString, from largest to smallest unit; each step keeps the remainder for the
     * next.
     */
    private static final long DAY_IN_MILLIS = 1000L * 60 * 60 * 24;
    private static final long HOUR_IN_MILLIS = 1000L * 60 * 60;
    private static final long MINUTE_IN_MILLIS = 1000L * 60;
    private static final long SECOND_IN_MILLIS = 1000L;

}
