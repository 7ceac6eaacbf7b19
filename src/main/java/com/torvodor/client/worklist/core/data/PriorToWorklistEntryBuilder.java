/*
 * Converts lists of StudySummary or Study objects into WorklistEntry arrays of the same length and
 * order, building each element with a WorklistEntry constructor and the given dictionary. The
 * two-argument overload passes true for patient name formatting, and a failure in any element
 * makes the whole call log the exception and return an empty array rather than a partly filled
 * one.
 */
package com.torvodor.client.worklist.core.data;

import com.torvodor.models.Study;
import com.torvodor.viewer.remote.client.StudySummary;
import com.zennerel.worklist.definition.WorklistDictionary;

import java.util.List;

import org.apache.log4j.Logger;

public class PriorToWorklistEntryBuilder
{
    private static final Logger itsLogger = Logger.getLogger(PriorToWorklistEntryBuilder.class);

    /**
     * This will transform a selected group of studies to the corresponding WorklistEntry[] to be used in a worklist table or otherwise.
     *
     * @param aPriorslist
     * @param aDictionary
     * @return
     */
    public static WorklistEntry[] transform(List<StudySummary> aPriorslist, WorklistDictionary aDictionary)
    {
        // Defaults formatPatientName to true, so callers that pass nothing get formatted patient
        // names.
        return transform(aPriorslist, aDictionary, true);
    }

    public static WorklistEntry[] transform(List<StudySummary> aPriorslist, WorklistDictionary aDictionary, boolean formatPatientName)
    {
        try
        {
            int len = aPriorslist.size();
            // The array is sized from the list up front and i advances once per element, so
            // entries[k] always comes from the k-th element of the list.
            WorklistEntry[] entries = new WorklistEntry[len];
            int i = 0;
            for (StudySummary ss : aPriorslist)
            {
                entries[i] = new WorklistEntry(ss, aDictionary, formatPatientName);
                i++;
            }
            return entries;
        }
        catch (Exception e)
        {
            itsLogger.error("Caught exception while transforming priors list", e);
            // Entries already built are dropped; a null list also ends here, because size() throws
            // and the exception is caught.
            return new WorklistEntry[0];
        }
    }

    /**
     * Transforms the list of Study to WorklistEntries.
     */
    public static WorklistEntry[] transform(List<Study> aStudies, WorklistDictionary aDictionary, boolean isPriors, boolean formatPatientName)
    {
        try
        {
            int len = aStudies.size();
            WorklistEntry[] entries = new WorklistEntry[len];
            int i = 0;
            for (Study ss : aStudies)
            {
                // Unlike the StudySummary overload, this one passes the caller's isPriors flag
                // through to each entry.
                entries[i] = new WorklistEntry(ss, aDictionary, isPriors, formatPatientName);
                i++;
            }
            return entries;
        }
        catch (Exception e)
        {
            itsLogger.error("Caught exception while transforming studies", e);
            return new WorklistEntry[0];
        }
    }
}
