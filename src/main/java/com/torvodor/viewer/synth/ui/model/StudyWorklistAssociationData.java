package com.torvodor.viewer.synth.ui.model;

/**
 * Represents data about association of a study with worklist.
 */
public class StudyWorklistAssociationData {

	private String itsWorklistName;
	private boolean itsAssociated;
	private String itsReason;
	/**
	 * The worklist id and association type have no setters and keep their constructor values.
	 */
	private long itsWorkListId;
	private String itsAssociationType;

	/**
	 * @param theWorklistName
	 * @param theAssociated
	 * @param theReason
	 * @param theWorkListId
	 * @param theAssociationType
	 */
	public StudyWorklistAssociationData(String theWorklistName,
			boolean theAssociated, String theReason, long theWorkListId,String theAssociationType) {
		itsWorklistName = theWorklistName;
		itsAssociated = theAssociated;
		itsReason = theReason;
		itsWorkListId = theWorkListId;
		itsAssociationType = theAssociationType;
	}

	/**
	 * @return true if either worklist has been associated already or needs to
	 *         be associated as part of an operation.
	 */
	public boolean isAssociated() {
		return itsAssociated;
	}

	/**
	 * @param theAssociated
	 *            true if will be associated, false if will not be associated.
	 */
	public void setItsAssociated(boolean theAssociated) {
		// Named setItsAssociated, so it does not pair with isAssociated as one bean property.
		itsAssociated = theAssociated;
	}

	/**
	 * @return reason for (a) whether worklist is currently/will be associated
	 *         to study or (b) why worklist cannot be associated to study.
	 */
	public String getItsReason() {
		return itsReason;
	}

	/**
	 * @param theReason
	 *            the reason to set
	 */
	public void setItsReason(String theReason) {
		itsReason = theReason;
	}

	/**
	 * worklist name.
	 * 
	 * @return worklist name.
	 */
	public String getItsWorklistName() {
		return itsWorklistName;
	}

	/**
	 * Worklist name.
	 * 
	 * @param theWorklistName
	 *            worklist name.
	 */
	public void setItsWorklistName(String theWorklistName) {
		itsWorklistName = theWorklistName;
	}

	/**
	 * @return id of associated worklist.
	 */
	public long getWorkListId() {
		return itsWorkListId;
	}

	/**
	 * Returned exactly as passed to the constructor, which may be null; nothing here checks it.
	 */
	public String getAssociationType() {
		return itsAssociationType;
	}

}
