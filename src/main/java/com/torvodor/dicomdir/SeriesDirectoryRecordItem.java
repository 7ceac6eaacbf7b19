package com.torvodor.dicomdir;

import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.study.model.Series;

/**
 * DICOMDIR Series Directory Record<br><br><br>
 */
public class SeriesDirectoryRecordItem extends DirectoryRecordSequenceItem
{
	private Series itsSeries;							//	The series object
	private DICOMDataObjectProxy itsDicomObject;		//	series DICOMdata object
	private String itsInstitutionAddress;				//	Institution address
	private String itsPerformingPhysiciansName;			//	Performing physician's name
	
	/**
	 * Constructor
	 * @param theSeries - the series to save to disk
	 * @throws NullPointerException when the Series object is empty
	 */
	public SeriesDirectoryRecordItem( Series theSeries ) throws NullPointerException
	{
		super( "SERIES" );
		
		// The check can only follow super, which must be the first statement.
		if ( theSeries == null )
			throw new NullPointerException( "Series object is empty" );
		
		itsSeries = theSeries;
		itsDicomObject = theSeries.getDICOMObject();
		try {
			// Address and physician name are read once, from the DICOM object even when a Series
			// exists. The getters return these cached values.
			itsInstitutionAddress = itsDicomObject.getString("InstitutionAddress");
			itsPerformingPhysiciansName = itsDicomObject.getString("PerformingPhysicianName");
		} catch (DICOMProxyException e) {
			// On failure both fields stay null and construction continues.
			e.printStackTrace();
		}
	}
	
	/**
	 * Constructor
	 * @param theDicomDataObjectProxy - the DicomData object
	 * @throws NullPointerException
	 */
	public SeriesDirectoryRecordItem( DICOMDataObjectProxy theDicomDataObjectProxy ) throws NullPointerException
	{
		super( "SERIES" );
		// No null check here. A null proxy throws NullPointerException at the first getString, and
		// the catch below does not stop it.
		itsDicomObject = theDicomDataObjectProxy;
		try {
			itsInstitutionAddress = itsDicomObject.getString("InstitutionAddress");
			itsPerformingPhysiciansName = itsDicomObject.getString("PerformingPhysicianName");
		} catch (DICOMProxyException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Retrieves the series date
	 * @return String - the series date
	 */
	public String getSeriesDate()
	{
		// When a Series is present it takes precedence. Otherwise the named DICOM attribute is
		// read, and null is returned if reading fails. The getters below follow the same rule.
		String aValue = null;
		if ( itsSeries != null )
			aValue = itsSeries.getSeriesDate();
		else
		{
			try {
				aValue = itsDicomObject.getString("SeriesDate");
			} catch (DICOMProxyException e) {
				e.printStackTrace();
			}
		}
		
		return aValue;
	}
	
	/**
	 * Retrieves the series time
	 * @return String - the series time
	 */
	public String getSeriesTime()
	{
		String aValue = null;
		if ( itsSeries != null )
			aValue = itsSeries.getSeriesTime();
		else
		{
			try {
				aValue = itsDicomObject.getString("SeriesTime");
			} catch (DICOMProxyException e) {
				e.printStackTrace();
			}
		}
		
		return aValue;
	}
	
	/**
	 * Retrieves the modality
	 * @return String - the modality
	 */
	public String getModality()
	{
		String aValue = null;
		if ( itsSeries != null )
			aValue = itsSeries.getModality();
		else
		{
			try {
				aValue = itsDicomObject.getString("Modality");
			} catch (DICOMProxyException e) {
				e.printStackTrace();
			}
		}
		
		return aValue;
	}
	
	/**
	 * Retrieves the manufacturer
	 * @return String - the manufacturer
	 */
	public String getManufacturer()
	{
		String aValue = null;
		if ( itsSeries != null )
			aValue = itsSeries.getManufacturer();
		else
		{
			try {
				aValue = itsDicomObject.getString("Manufacturer");
			} catch (DICOMProxyException e) {
				e.printStackTrace();
			}
		}
		
		return aValue;
	}
	
	/**
	 * Retrieves the institution name
	 * @return String - the institution name
	 */
	public String getInstitutionName()
	{
		String aValue = null;
		if ( itsSeries != null )
			aValue = itsSeries.getInstitutionName();
		else
		{
			try {
				aValue = itsDicomObject.getString("InstitutionName");
			} catch (DICOMProxyException e) {
				e.printStackTrace();
			}
		}
		
		return aValue;
	}
	
	/**
	 * Retrieves the institution address
	 * @return String - the institution address
	 */
	public String getInstitutionAddress()
	{
		// Fixed at construction, not re-read from the Series or the DICOM object.
		return itsInstitutionAddress;
	}
	
	/**
	 * Retrieves the series description
	 * @return String - the series description
	 */
	public String getSeriesDescription()
	{
		String aValue = null;
		if ( itsSeries != null )
			aValue = itsSeries.getSeriesDescription();
		else
		{
			try {
				aValue = itsDicomObject.getString("SeriesDescription");
			} catch (DICOMProxyException e) {
				e.printStackTrace();
			}
		}
		
		return aValue;
	}
	
	/**
	 * Retrieves the performing physicians name
	 * @return String - the performing physicians name
	 */
	public String getPerformingPhysiciansName()
	{
		// Fixed at construction, like the institution address.
		return itsPerformingPhysiciansName;
	}
	
	/**
	 * Retrieves the series level unique identifier for this series
	 * @return String - the series instance unique identifier for this series
	 */
	public String getSeriesInstanceUID()
	{
		String aValue = null;
		if ( itsSeries != null )
			aValue = itsSeries.getSeriesInstanceUID();
		else
		{
			try {
				aValue = itsDicomObject.getString("SeriesInstanceUID");
			} catch (DICOMProxyException e) {
				e.printStackTrace();
			}
		}
		
		return aValue;
	}
	
	/**
	 * Retrieves the series number
	 * @return String - the series number
	 */
	public String getSeriesNumber()
	{
		String aValue = null;
		if ( itsSeries != null )
			aValue = itsSeries.getSeriesNumber();
		else
		{
			try {
				aValue = itsDicomObject.getString("SeriesNumber");
			} catch (DICOMProxyException e) {
				e.printStackTrace();
			}
		}
		
		return aValue;
	}
}
