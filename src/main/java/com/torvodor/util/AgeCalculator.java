package com.torvodor.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Implements methods used to calculate the age of a subject
 * (typically a patient) given a reference date (typically a
 * study date) and a birth date. There are versions of the
 * methods where the age thresholds are passed in and others
 * that use global default thresholds set via the setters.
 * These methods return an age in days, weeks,
 * months and years. All methods support and operate over
 * "date-only" values, i.e., hours, minutes, etc. are ignored.
 * All arithmetic is done in the context of a "default" time
 * zone so Daylight Saving Time transitions won't be able to
 * mess things up if the client is running in a time zone that
 * observes Daylight Saving Time and that's what people are
 * looking at.
 */
public class AgeCalculator
{    
    /**
     * Calculates an age in days.
     *
     * @param theReferenceDate The reference, normally study date.
     * @param theBirthdate The birth date.
     * @return The age in days of the patient as of the reference date.
     */
    public static final int getAgeInDays(Date theReferenceDate, Date theBirthdate)
    {
        int aResult = 0;
        boolean aNegativeResult = false;
        
        Calendar aReferenceCalendar = Calendar.getInstance();
        aReferenceCalendar.setTime(theReferenceDate);

        Calendar aBirthCalendar = Calendar.getInstance();
        aBirthCalendar.setTime(theBirthdate);

        long aReferenceMillis = theReferenceDate.getTime() + aReferenceCalendar.get(Calendar.ZONE_OFFSET) + aReferenceCalendar.get(Calendar.DST_OFFSET);
        long aBirthMillis = theBirthdate.getTime() + aBirthCalendar.get(Calendar.ZONE_OFFSET) + aBirthCalendar.get(Calendar.DST_OFFSET);
        
        if (aReferenceMillis < aBirthMillis)
        {
            long aTempMillis = aReferenceMillis;
            aReferenceMillis = aBirthMillis;
            aBirthMillis = aTempMillis;
            
            aNegativeResult = true;
        }
        
        aResult = (int)((aReferenceMillis / MILLISECONDS_PER_DAY) - (aBirthMillis / MILLISECONDS_PER_DAY));
        
        return aNegativeResult ? -aResult : aResult;
    }

    /**
     * Calculates an age in weeks.
     *
     * @param theReferenceDate The reference, normally study date.
     * @param theBirthdate The birth date.
     * @return The age in weeks of the patient as of the reference date.
     */
    public static final int getAgeInWeeks(Date theReferenceDate, Date theBirthdate)
    {
        return getAgeInDays(theReferenceDate, theBirthdate) / 7;
    }

    /**
     * Calculates an age in months.
     *
     * @param theReferenceDate The reference, normally study date.
     * @param theBirthdate The birth date.
     * @return The age in months of the patient as of the reference date.
     */
    public static final int getAgeInMonths(Date theReferenceDate, Date theBirthdate)
    {
        int aResult = 0;
        boolean aNegativeResult = false;
        
        if (theReferenceDate.getTime() < theBirthdate.getTime())
        {
            Date aTempDate = theReferenceDate;
            theReferenceDate = theBirthdate;
            theBirthdate = aTempDate;
            
            aNegativeResult = true;
        }

        // Use a Calendar object to help with date arithmetic.
        Calendar aReferenceDateCalendar = Calendar.getInstance();
        aReferenceDateCalendar.setTime(theReferenceDate);
        setToMidnight(aReferenceDateCalendar);

        // Use a Calendar object to help with date arithmetic.
        Calendar aBirthdateCalendar = Calendar.getInstance();
        aBirthdateCalendar.setTime(theBirthdate);
        setToMidnight(aBirthdateCalendar);

        int aYearDifference = aReferenceDateCalendar.get(Calendar.YEAR) - aBirthdateCalendar.get(Calendar.YEAR);
        int aMonthDifference = aReferenceDateCalendar.get(Calendar.MONTH) - aBirthdateCalendar.get(Calendar.MONTH);
        
        // The Java 'month' field ranges from [0-11] so see if the difference algorithm has to be adjusted.
        if (aMonthDifference < 0)
        {
            aYearDifference--;
            aMonthDifference += 12;
        }
        
        // If the Java day of the month 'field' of 'theReferenceDateCalendar' is less than the 
        // day of the month 'field' of 'aBirthDateCalendar' the monthDifference algorithm has to be adjusted.
        // This won't be true if we are on the birthdate, so really an age in months of 0 doesn't make sense.
        if (aReferenceDateCalendar.get(Calendar.DAY_OF_MONTH) < aBirthdateCalendar.get(Calendar.DAY_OF_MONTH))
        {
            aMonthDifference--;
        }
        
        aResult = (aYearDifference * 12) + aMonthDifference;
        
        return aNegativeResult ? -aResult : aResult;
    }
    
    /**
     * Calculates an age in years.
     *
     * @param theReferenceDate The reference, normally study date.
     * @param theBirthdate The birth date.
     * @return The age in years of the patient as of the reference date.
     */
    public static final int getAgeInYears(Date theReferenceDate, Date theBirthdate)
    {
        int aResult = 0;
        boolean aNegativeResult = false;
        
        if (theReferenceDate.getTime() < theBirthdate.getTime())
        {
            Date aTempDate = theReferenceDate;
            theReferenceDate = theBirthdate;
            theBirthdate = aTempDate;
            
            aNegativeResult = true;
        }

        Calendar aReferenceDateCalendar = Calendar.getInstance();
        aReferenceDateCalendar.setTime(theReferenceDate);
        setToMidnight(aReferenceDateCalendar);

        Calendar aBirthdateCalendar = Calendar.getInstance();
        aBirthdateCalendar.setTime(theBirthdate);
        setToMidnight(aBirthdateCalendar);

        aResult = aReferenceDateCalendar.get(Calendar.YEAR) - aBirthdateCalendar.get(Calendar.YEAR);
        
        // If the month and day of 'theReferenceDateCalendar' come before the month and day
        // of 'aBirthDateCalendar' the birthday has not been reached yet in that year, so
        // the age calculation has to be adjusted. On the birthdate exactly an age of 0 is
        // allowed [e.g., people really do use the birthdate in the study date field]
        int aReferenceMonth = aReferenceDateCalendar.get(Calendar.MONTH);
        int aBirthMonth = aBirthdateCalendar.get(Calendar.MONTH);
        if (aReferenceMonth < aBirthMonth
                || (aReferenceMonth == aBirthMonth
                    && aReferenceDateCalendar.get(Calendar.DAY_OF_MONTH) < aBirthdateCalendar.get(Calendar.DAY_OF_MONTH)))
        {
            aResult--;
        }
        
        return aNegativeResult ? -aResult : aResult;
    }
    
    /**
     * Provides for calculation of the age given a time window specified by the age threshold values.
     * The method compares a Date value representing the study date during which the age of the patient
     * is captured against a second date, the date of birth of the patient. As with a patient's age we are 
     * often less interested in the exact age down to the year, month, week, day but rather the range in which 
     * the age falls.
     * <p>
     * Based on this determination, the method returns a string encoding of the age within this range. The last
     * character indicates this range as follows:- D, the age in days is at most DaysToWeeksThreshold; 
     * W, the age in weeks is at most WeeksToMonthsThreshold; M, the age in months is at most 
     * MonthsToYearsThreshold; Y otherwise. 
     * <p>
     * The factory defaults for the thresholds are 21 days, 12 weeks and 24 months.
     * 
     * @param theReferenceDate The reference, normally study date.
     * @param theBirthdate The birth date.
     * @return The age of the patient as of the reference date in years, months, weeks, days
     *         including the range specifier as described above.
     */
    public static final String getAge(Date theReferenceDate, Date theBirthdate)
    {
        int aDaysToWeeksThreshold;
        int aWeeksToMonthsThreshold;
        int aMonthsToYearsThreshold;
        
    	synchronized (AgeCalculator.class)
    	{
    		aDaysToWeeksThreshold = itsDaysToWeeksThreshold;
    		aWeeksToMonthsThreshold = itsWeeksToMonthsThreshold;
    		aMonthsToYearsThreshold = itsMonthsToYearsThreshold;
    	}
    	
    	return getAge(theReferenceDate, theBirthdate, aDaysToWeeksThreshold, aWeeksToMonthsThreshold, aMonthsToYearsThreshold);
    }
    
    /**
     * This overloaded version of the getAge method provides more control over the return value of the method
     * by allowing the caller to specify exact values for the three thresholds instead of using factory 
     * defaults or the values set by calls to setXXXThreshold() methods.
     * 
     * @param theReferenceDate The reference, normally study date.
     * @param theBirthdate The birth date.
     * @param theDaysToWeeksThreshold number of days at or below which age is reported in days.
     * @param theWeeksToMonthsThreshold number of weeks at or below which age is reported in weeks.
     * @param theMonthsToYearsThreshold number of months at or below which age is reported in months.
     * @return The age of the patient as of the reference date in years, months, weeks, days
     *         including the range specifier as described in the overloaded version of this method.
     */
    public static final String getAge(Date theReferenceDate, Date theBirthdate, int theDaysToWeeksThreshold, int theWeeksToMonthsThreshold, int theMonthsToYearsThreshold)
    {
        int anAge = 0;
        char aSuffix = 'Y';
        
        if ((anAge = getAgeInDays(theReferenceDate, theBirthdate)) > theDaysToWeeksThreshold)
        {
            if ((anAge = getAgeInWeeks(theReferenceDate, theBirthdate)) > theWeeksToMonthsThreshold)
            {
                if ((anAge = getAgeInMonths(theReferenceDate, theBirthdate)) > theMonthsToYearsThreshold)
                {
                    anAge = getAgeInYears(theReferenceDate, theBirthdate);
                    aSuffix = 'Y';
                }
                else
                {
                    aSuffix = 'M';
                }
            }
            else
            {
                aSuffix = 'W';
            }
        }
        else
        {
            aSuffix = 'D';
        }
        
        StringBuffer aBuffer = new StringBuffer();
        
        aBuffer.append(anAge);
        aBuffer.append(aSuffix);
        
        return aBuffer.toString();
    }

    /**
     * Sets the passed-in calendar to midnight.
     * @param theCalendar the calendar to be set to midnight.
     * @return theCalendar, which has been changed.
     */
    public static final Calendar setToMidnight(Calendar theCalendar)
    {
        // Start at beginning of day
        theCalendar.set(Calendar.MILLISECOND, 0);
        theCalendar.set(Calendar.SECOND, 0);
        theCalendar.set(Calendar.MINUTE, 0);
        theCalendar.set(Calendar.HOUR_OF_DAY, 0);
        
        return theCalendar;
    }
    
    /**
     * Returns a Date that is midnight of the passed in date.
     * @param theDate the date for which midnight is being requested.
     * @return A Date object that represents midnight of 'theDate'
     */
    public static final Date getMidnight(Date theDate)
    {
        if (theDate == null)
        {
            throw new IllegalArgumentException("required parameter theDate is null");
        }

        Calendar aCalendar = Calendar.getInstance();
        aCalendar.setTime(theDate);

        return setToMidnight(aCalendar).getTime();
    }
        
    /**
     * Get the age threshold, number of days weeks boundary.
     * @return The time dividing between ages in days vs. weeks
     */
    public static final synchronized int getDaysToWeeksThreshold()
    {
        return itsDaysToWeeksThreshold;
    }
    
    /**
     * Set the age threshold, number of days weeks boundary.
     * @param theDaysToWeeksThreshold The time dividing between ages in days vs. weeks
     */
    public static final synchronized void setDaysToWeeksThreshold(int theDaysToWeeksThreshold)
    {
        itsDaysToWeeksThreshold = theDaysToWeeksThreshold;
    }
    
    /**
     * Get the age threshold, number of months years boundary.
     * @return The time dividing between ages in months vs. years
     */
    public static final synchronized int getMonthsToYearsThreshold()
    {
        return itsMonthsToYearsThreshold;
    }
    
    /**
     * Set the age threshold, number of months years boundary.
     * @param theMonthsToYearsThreshold The number of months boundary between ages in months and years
     */
    public static final synchronized void setMonthsToYearsThreshold(int theMonthsToYearsThreshold)
    {
        itsMonthsToYearsThreshold = theMonthsToYearsThreshold;
    }
    
    /**
     * Get the age threshold, number of weeks months boundary.
     * @return The time dividing between ages in weeks vs. months
     */
    public static final synchronized int getWeeksToMonthsThreshold()
    {
        return itsWeeksToMonthsThreshold;
    }
    
    /**
     * Set the age threshold, number of weeks months boundary.
     * @param theWeeksToMonthsThreshold The number of weeks boundary between ages in weeks and months
     */ 
    public static final synchronized void setWeeksToMonthsThreshold(int theWeeksToMonthsThreshold)
    {
        itsWeeksToMonthsThreshold = theWeeksToMonthsThreshold;
    }
    
    private static int itsDaysToWeeksThreshold = 21;
    private static int itsWeeksToMonthsThreshold = 12;
    private static int itsMonthsToYearsThreshold = 24;
    
    public static long MILLISECONDS_PER_DAY = 1000L * 60L * 60L * 24L;
}
