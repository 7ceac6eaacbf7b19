package com.torvodor.viewer.synth.osc.model;

import com.torvodor.study.model.Series;

/**
 * Represents a meta-data that's displayed in the series list in the
 * DICOM viewer application.
 */
public class SeriesSummary {

	private String seriesDesc = null;
	private String seriesNumber = null;
	private String seriesInsUID = null;
	private OSCStudySummary parent;
	private int imageCount;
	/**
	 * Non-zero only for a placeholder row built by the remaining-count constructor.
	 * getSeriesDescription then returns a count message instead of seriesDesc.
	 */
	private int seriesCount;

	/**
	 * Creates a new instance of the <code>SeriesSummary</code> class.
	 * @param theParent - Not null.
	 */
	public SeriesSummary(OSCStudySummary theParent) {
		if(theParent == null)
			throw new IllegalArgumentException("Study summary cannot be null.");
		parent = theParent;
	}

	/**
	 * Creates a new instance of the <code>SeriesSummary</code> class.
	 * @param theParent - Not null.
	 * @param theSeriesInsUID
	 * @param theImageCount
	 */
    public SeriesSummary(OSCStudySummary theParent, String theSeriesInsUID, int theImageCount)
    {
        // Delegating first applies the null-parent check to every constructor.
        this(theParent);
        seriesInsUID = theSeriesInsUID;
        imageCount = theImageCount;
    }
	/**
	 * Creates a new instance of the <code>SeriesSummary</code> class.
	 * @param theParent - Not null.
	 * @param theRemainingSeriesCount - Total remaining series not accounted for.
	 */
	public SeriesSummary(OSCStudySummary theParent, int theRemainingSeriesCount)
	{
		// Builds a placeholder row. It has no series instance UID, its image count is 0, and its
		// description is replaced by the remaining-count message.
		this(theParent);
		seriesCount = theRemainingSeriesCount;
	}

	/**
	 * Returns the series description.
	 * @return the series description
	 */
	public String getSeriesDescription() {
		// For example, seriesCount 3 gives "3 more series not shown.", and any description set
		// earlier is ignored. A negative count also takes the message branch.
		return (seriesCount == 0) ? seriesDesc : String.valueOf(seriesCount) +" more series not shown.";
	}

	/**
	 * @param desc the series description to set
	 */
	public void setSeriesDescription(String desc) {
		this.seriesDesc = desc;
	}

	/**
	 * @return the SeriesNumber
	 */
	public String getSeriesNumber() {
		return seriesNumber;
	}

	/**
	 * @param number the SeriesNumber to set
	 */
	public void setSeriesNumber(String number) {
		this.seriesNumber = number;
	}

	/**
	 * @return the seriesInstanceUID
	 */
	public String getSeriesInstanceUID() {
		return seriesInsUID;
	}

	public int getImageCount(){
		return imageCount;
	}

    public void setImageCount( int theImageCount )
    {
        imageCount = theImageCount;
    }


	/**
	 * @return the parent
	 */
	public OSCStudySummary getParent() {
		return parent;
	}

    /**
     * Plain value holder that does not depend on an enclosing instance. Unlike SeriesSummary, it
     * also carries the modality.
     */
    public static class SeriesSummaryInformation
    {
        private String itsSeriesInstanceUID;
        private int itsImageCount;
        private String itsSeriesDescription;
        private String itsSeriesNumber;
        private String itsModality;


        public SeriesSummaryInformation()
        {

        }

        public SeriesSummaryInformation( String theSeriesInstanceUID,
                                         int theImageCount )
        {
            itsSeriesInstanceUID = theSeriesInstanceUID;
            itsImageCount = theImageCount;
        }

        public String getSeriesInstanceUID()
        {
            return itsSeriesInstanceUID;
        }

        public void setSeriesInstanceUID( String theSeriesInstanceUID )
        {
            itsSeriesInstanceUID = theSeriesInstanceUID;
        }

        public int getImageCount()
        {
            return itsImageCount;
        }

        public void setImageCount( int theImageCount )
        {
            itsImageCount = theImageCount;
        }

        public String getSeriesDescription()
        {
            return itsSeriesDescription;
        }

        public void setSeriesDescription( String theSeriesDescription )
        {
            itsSeriesDescription = theSeriesDescription;
        }

        public String getSeriesNumber()
        {
            return itsSeriesNumber;
        }

        public void setSeriesNumber( String theSeriesNumber )
        {
            itsSeriesNumber = theSeriesNumber;
        }

        public void setModality( String theModality )
        {
            itsModality = theModality;
        }

        public String getModality()
        {
            return itsModality;
        }

        public static SeriesSummaryInformation createSeriesSummaryInformation( Series theSeries )
        {
            // Copies the series values once, so later changes to theSeries are not reflected.
            // theSeries must not be null.
            SeriesSummaryInformation aSummary = new SeriesSummaryInformation( theSeries.getSeriesInstanceUID(),
                theSeries.getImageCount() );
            aSummary.setSeriesDescription( theSeries.getSeriesDescription() );
            aSummary.setSeriesNumber( theSeries.getSeriesNumber() );
            aSummary.setModality( theSeries.getModality() );
            return aSummary;
        }
    }

}
