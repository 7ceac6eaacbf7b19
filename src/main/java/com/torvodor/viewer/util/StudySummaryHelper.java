package com.torvodor.viewer.util;

import com.torvodor.models.StudySynopsis;
import com.torvodor.util.DICOMInstanceClassifier;
import com.torvodor.util.StringUtils;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Helpers that derive the modalities of a study from its comma-separated
 * modality string.
 */
public class StudySummaryHelper
{
    /**
     * Returns comma separated string of all the distinct imaging modalities
     * of the given study.
     */
    public static String getSeriesModalitiesString(StudySynopsis theStudy)
    {
        // <ModalitiesInStudy>CT,DX,PR,KO</ModalitiesInStudy>
        return getSeriesModalitiesString(getImagingSeriesModalities(theStudy));
    }

    /** Return comma-separated list of the given modalities, leaving out
     * "OT" unless it is the only one.
     */
    private static String getSeriesModalitiesString(Set<String> theModalities)
    {
        // Four characters per entry covers a two-letter code plus a comma; the builder grows if
        // more is needed.
        StringBuilder aBuffer = new StringBuilder(theModalities.size()*4);
        
        // Don't include "OT" in list unless its the only modality
        boolean anElideOTFlag = false;
        // With {"CT","OT"} the result is "CT", and with only {"OT"} it is "OT". An empty set gives
        // "".
        if ( theModalities.size() > 1 )
        {
            anElideOTFlag = true;
        }
        for ( String aModality : theModalities )
        {
            if ( anElideOTFlag && "OT".equals(aModality) )
            {
                continue;
            }
            
            if ( aBuffer.length() > 0 )
            {
                aBuffer.append(',');
            }
            
            aBuffer.append(aModality);
        }
        
        return aBuffer.toString();
    }
    
    /**
     * Return ordered Set containing all the distinct modalities in
     * the study's modality string.
     */
    public static Set<String> getSeriesModalities( StudySynopsis theStudy )
    {
        // Order follows the modality string, and a repeated code keeps its first position.
        LinkedHashSet<String> aSet = new LinkedHashSet<String>();
        String aModalityString = theStudy.getModality();
        // A null or empty modality string gives an empty set.
        if (!StringUtils.isNullOrEmpty(aModalityString))
        {
            // Tokens are not trimmed, so "CT, MR" yields "CT" and " MR". Empty tokens, as from
            // ",,", are skipped.
            String [] aModalityArray = aModalityString.split(",");
            for (String aModality : aModalityArray)
            {
                if (!StringUtils.isNullOrEmpty(aModality) && !aSet.contains(aModality))
                {
                    aSet.add(aModality);
                }
            }
        }
        return aSet;
    }
    
    /**
     * Return ordered Set containing all the distinct modalities in the study's
     * modality string, excluding non-image modalities.
     */
    public static Set<String> getImagingSeriesModalities( StudySynopsis theStudy )
    {
        Set<String> aSet = new LinkedHashSet<String>();
        String aModalityString = theStudy.getModality();
        if (!StringUtils.isNullOrEmpty(aModalityString))
        {
            String [] aModalityArray = aModalityString.split(",");
            for (String aModality : aModalityArray)
            {
                // Same as getSeriesModalities, minus the codes DICOMInstanceClassifier reports as
                // non-image.
                if (!StringUtils.isNullOrEmpty(aModality) &&
                            !DICOMInstanceClassifier.isNonImageModality(aModality) &&
                            !aSet.contains(aModality))
                {
                    aSet.add(aModality);
                }
            }
        }
        return aSet;
    }
}
