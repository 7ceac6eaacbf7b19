/*
 * Wraps one comparison study, given either as a full synopsis or as a lighter summary, and sorts
 * such holders newest first by study date. The synopsis is fetched on demand from the summary and
 * held only through a weak reference, so it can be reclaimed and fetched again later. The holder
 * also records a prior sequence number and the window model chosen for it.
 */
package com.torvodor.client.worklist.core.util;

import com.torvodor.models.StudySynopsis;
import com.torvodor.viewer.remote.client.StudySummary;
import com.torvodor.viewer.remote.client.WebServiceClientUtils;
import com.torvodor.viewer.ui.CompoundWindowModel;

import java.lang.ref.WeakReference;
import java.util.Date;

import org.apache.log4j.Logger;

public class ComparisonStudyHolder implements Comparable<ComparisonStudyHolder>
{
    /**
     * Strong reference that keeps the weakly held synopsis alive for a holder built from a
     * synopsis; setSummary clears it.
     */
    private StudySynopsis itsSynopsis;
    private StudySummary itsSummary;
    private WeakReference<StudySynopsis> itsWeakSynopsis;
    private CompoundWindowModel itsWindowModel = null;
    private int priorSequenceNumber;
    private static final Logger itsLogger = Logger.getLogger(ComparisonStudyHolder.class);

    public ComparisonStudyHolder(StudySynopsis theSynopsis)
    {
        this.itsSynopsis = theSynopsis;
        this.itsSummary = null;
        this.itsWeakSynopsis = new WeakReference<StudySynopsis>(itsSynopsis);
    }

    public ComparisonStudyHolder(StudySummary theSummary)
    {
        this.itsSynopsis = null;
        this.itsSummary = theSummary;
        this.itsWeakSynopsis = new WeakReference<StudySynopsis>(null);
    }

    public StudySynopsis getSynopsis()
    {
        StudySynopsis aSynopsis = this.itsWeakSynopsis.get();

        // Reached when the weak reference is empty, as for a holder built from a summary or one
        // whose synopsis was released after setSummary; the fetch works from itsSummary.
        if (aSynopsis == null)
        {
            aSynopsis = WebServiceClientUtils.getStudySynopsis(itsSummary);
            itsWeakSynopsis = new WeakReference<StudySynopsis>(aSynopsis);
        }

        return aSynopsis;
    }

    public StudySummary getSummary()
    {
        return itsSummary;
    }

    /**
     * The counter is 1-based: with three models, 2 picks index 1 and 5 picks the last one, while a
     * counter below 1 throws ArrayIndexOutOfBoundsException.
     */
    public void assignWindowModel(final int windowModelCtr, CompoundWindowModel[] compoundWindowModels)
    {
        priorSequenceNumber = windowModelCtr;
        if (priorSequenceNumber >= compoundWindowModels.length)
        {
            itsWindowModel = compoundWindowModels[compoundWindowModels.length - 1];
        }
        else
        {
            itsWindowModel = compoundWindowModels[priorSequenceNumber - 1];
        }
    }

    public int getPriorSequenceNumber()
    {
        return priorSequenceNumber;
    }

    public void setPriorSequenceNumber(final int sequenceNumber)
    {
        priorSequenceNumber = sequenceNumber;
    }

    public void setWindowModel(final CompoundWindowModel windowModel)
    {
        itsWindowModel = windowModel;
    }
    
    public CompoundWindowModel getWindowModel()
    {
        return itsWindowModel;
    }
    
    /**
     * The strongly held synopsis is preferred; after setSummary the summary supplies the UID.
     */
    public String getStudyInstanceUid()
    {
        if (itsSynopsis != null)
        {
            return itsSynopsis.getStudyInstanceUid();
        }
        return itsSummary.getStudyInstanceUid();
    }
    
    public void setSummary(final StudySummary theSummary)
    {
        if (theSummary == null)
        {
            throw new IllegalArgumentException("theSummary cannot be null.");
        }
        itsSummary = theSummary;
        itsSynopsis = null;
    }
    
	private Date getStudyDatetime() 
	{
	    // The synopsis date wins; otherwise the summary's date is converted, and if neither has
	    // one, null is logged and returned.
	    if (itsSynopsis != null && itsSynopsis.getStudyDateTime() != null)
	    {
	        return itsSynopsis.getStudyDateTime();
	    }
	    else if (itsSummary != null && itsSummary.getStudyDateTime() != null)
        {
            return WebServiceClientUtils.convertToDate(itsSummary.getStudyDateTime());
        }
        else
        {
            itsLogger.error("Comparison object does not have neither Synopsis nor Summary set! "
                + "return null for studyDateTime request.");
            return null;
        }
	}	

	@Override
	public int compareTo(final ComparisonStudyHolder prior)
	{
		// A null prior orders this holder after it.
		if (prior == null)
		{
			return 1;
		}
		// A missing date on either side makes the pair compare as equal instead of failing.
		if (getStudyDatetime() == null || prior.getStudyDatetime() == null)
	    {
	        return 0;
	    }
		// The arguments are reversed to sort in descending order: a later study compares lower and
		// so comes first.
		return prior.getStudyDatetime().compareTo(getStudyDatetime());
	}	
}
