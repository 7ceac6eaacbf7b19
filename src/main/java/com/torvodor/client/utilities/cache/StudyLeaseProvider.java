package com.torvodor.client.utilities.cache;

/**
 * Implemented by any agent capable of retrieving and returning studies from the
 * dicom network.  This interface only matters if there is a mechanism for
 * remotely preventing a study from being removed from a local cache (aka a "lease").
 */
public
interface StudyLeaseProvider
{
	/**
	 * getStudyLease
	 *
	 * @param theStudyInstanceUID String
	 * @return StudyLease
	 */
	public StudyLease getStudyLease(String theStudyInstanceUID);
}
