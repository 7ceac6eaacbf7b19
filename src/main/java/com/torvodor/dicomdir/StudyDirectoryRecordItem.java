package com.torvodor.dicomdir;

import com.torvodor.study.model.Study;

/**
 * DICOMDIR Study Directory Record<br><br><br>
 */
public class StudyDirectoryRecordItem extends DirectoryRecordSequenceItem
{
	/**
	 * Never null after construction, so the getters can delegate without checks. Values are not
	 * cached and reflect the Study at call time.
	 */
	private Study itsStudy;		// The study object
	/**
	 * Constructor<br>
	 * @param theStudy - the study object
	 * @throws NullPointerException when Study object is empty
	 */
	public StudyDirectoryRecordItem( Study theStudy ) throws NullPointerException
	{
		// "STUDY" is the directory record type passed to the parent.
		super( "STUDY" );
		
		// The null check follows super, which must run first. A null study fails here instead of
		// in a later getter.
		if ( theStudy == null )
			throw new NullPointerException( "Study object is empty" );
		
		itsStudy = theStudy;
	}
	
	/**
	 * Retrieves the study date
	 * @return String - the study date
	 */
	public String getStudyDate()
	{
		return itsStudy.getStudyDate();
	}
	
	/**
	 * Retrieves the study time
	 * @return String - the study time
	 */
	public String getStudyTime()
	{
		return itsStudy.getStudyTime();
	}
	
	/**
	 * Retrieves the accession number
	 * @return String - the accession number
	 */
	public String getAccessionNumber()
	{
		return itsStudy.getAccessionNumber();
	}
	
	/**
	 * Retrieves the study description
	 * @return String - the study description
	 */
	public String getStudyDescription()
	{
		return itsStudy.getStudyDescription();
	}
	
	/**
	 * Retrieves the referring physician
	 * @return String - the referring physician
	 */
	public String getReferPhysician()
	{
		return itsStudy.getReferPhysician();
	}
	
	/**
	 * Retrieves the patient's age
	 * @return String - the patient's age
	 */
	public String getPatientAge()
	{
		return itsStudy.getPatientAge();
	}
	
	/**
	 * Retrieves the study instance unique id
	 * @return String - the study instance UID
	 */
	public String getStudyInstanceUID()
	{
		return itsStudy.getStudyInstanceUID();
	}
	
	/**
	 * Retrieves the study ID
	 * @return String - the StudyID
	 */
	public String getStudyID()
	{
		return itsStudy.getStudyID();
	}
}
