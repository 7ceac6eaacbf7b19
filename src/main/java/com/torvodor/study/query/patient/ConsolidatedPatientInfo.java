package com.torvodor.study.query.patient;

import java.io.Serializable;

/**
 * A model POJO holding consolidated patient information.
 * 
 * 
 */
public class ConsolidatedPatientInfo implements Serializable
{

	private static final long serialVersionUID = -7704116503486297228L;

	/**
	 * Leaves every String null and consolidationRequired at false.
	 */
	public ConsolidatedPatientInfo()
	{
		// default constructor.
	}

	/**
	 * @param displayName
	 * @param dateOfBirth
	 * @param id
	 * @param ptidIssuer
	 * @param patientID
	 * @param patientName
	 * @param sex
	 * @param creationDate
	 * @param consolidationRequired
	 */
	public ConsolidatedPatientInfo(String displayName, String dateOfBirth, String id, String ptidIssuer,
			String patientID, String patientName, String sex, String creationDate, Boolean consolidationRequired)
	{
		// Passing null for consolidationRequired replaces the false default, so
		// isConsolidationRequired() can then return null.
		super();
		this.displayName = displayName;
		this.dateOfBirth = dateOfBirth;
		this.id = id;
		this.ptidIssuer = ptidIssuer;
		this.patientID = patientID;
		this.patientName = patientName;
		this.sex = sex;
		this.creationDate = creationDate;
		this.consolidationRequired = consolidationRequired;
	}

	private String displayName;
	private String dateOfBirth;
	private String id;
	private String ptidIssuer;
	private String patientID;
	private String patientName;
	private String sex;
	private String creationDate;
	/**
	 * A Boolean rather than a boolean, so it can hold null. Unboxing the getter's result in a
	 * condition would then throw a NullPointerException.
	 */
	private Boolean consolidationRequired = false;

	// Master IDs only; not serialized.
	private transient String itsMasterIPID;
	/**
	 * Both read null after deserialization. Unlike the other fields, their accessors are not
	 * synchronized and they are left out of toString().
	 */
	private transient String itsMasterPID;

	/**
	 * @return the displayName
	 */
	public synchronized final String getDisplayName()
	{
		// All getters and setters here lock on the instance, so single reads and writes from
		// different threads do not interleave; reading two fields in a row is still not atomic.
		// Being final, they cannot be overridden to drop the lock.
		return displayName;
	}

	/**
	 * @param displayName
	 *            the displayName to set
	 */
	public synchronized final void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}

	/**
	 * @return the dateOfBirth
	 */
	public synchronized final String getDateOfBirth()
	{
		return dateOfBirth;
	}

	/**
	 * @param dateOfBirth
	 *            the dateOfBirth to set
	 */
	public synchronized final void setDateOfBirth(String dateOfBirth)
	{
		this.dateOfBirth = dateOfBirth;
	}

	/**
	 * @return the id
	 */
	public synchronized final String getID()
	{
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public synchronized final void setID(String id)
	{
		this.id = id;
	}

	/**
	 * @return the ptidIssuer
	 */
	public synchronized final String getPtidIssuer()
	{
		return ptidIssuer;
	}

	/**
	 * @param ptidIssuer
	 *            the ptidIssuer to set
	 */
	public synchronized final void setPtidIssuer(String ptidIssuer)
	{
		this.ptidIssuer = ptidIssuer;
	}

	/**
	 * @return the patientID
	 */
	public synchronized final String getPatientID()
	{
		return patientID;
	}

	/**
	 * @param patientID
	 *            the patientID to set
	 */
	public synchronized final void setPatientID(String patientID)
	{
		this.patientID = patientID;
	}

	/**
	 * @return the patientName
	 */
	public synchronized final String getPatientName()
	{
		return patientName;
	}

	/**
	 * @param patientName
	 *            the patientName to set
	 */
	public synchronized final void setPatientName(String patientName)
	{
		this.patientName = patientName;
	}

	/**
	 * @return the sex
	 */
	public synchronized final String getSex()
	{
		return sex;
	}

	/**
	 * @param sex
	 *            the sex to set
	 */
	public synchronized final void setSex(String sex)
	{
		this.sex = sex;
	}

	/**
	 * @return the serialversionuid
	 */
	public static synchronized final long getSerialversionuid()
	{
		// Being static, this locks on the class object, not on an instance.
		return serialVersionUID;
	}

	/**
	 * @return the creationDate
	 */
	public synchronized final String getCreationDate()
	{
		return creationDate;
	}

	/**
	 * @param creationDate
	 *            the creationDate to set
	 */
	public synchronized final void setCreationDate(String creationDate)
	{
		this.creationDate = creationDate;
	}

	/**
	 * @return the consolidationRequired
	 */
	public synchronized final Boolean isConsolidationRequired()
	{
		return consolidationRequired;
	}

	/**
	 * @param consolidationRequired
	 *            the consolidationRequired to set
	 */
	public synchronized final void setConsolidationRequired(Boolean consolidationRequired)
	{
		this.consolidationRequired = consolidationRequired;
	}

	@Override
	public String toString()
	{
		// Omits creationDate, consolidationRequired and the master IDs.
		return "ConsolidatedPatientInfo [displayName=" + displayName + ", dateOfBirth=" + dateOfBirth + ", id=" + id
				+ ", ptidIssuer=" + ptidIssuer + ", patientID=" + patientID + ", patientName=" + patientName + ", sex="
				+ sex + "]";
	}

	public String getMasterIPID()
	{
		return itsMasterIPID;
	}

	public void setMasterIPID(String itsMasterIPID)
	{
		this.itsMasterIPID = itsMasterIPID;
	}

	public String getMasterPID()
	{
		return itsMasterPID;
	}

	public void setMasterPID(String itsMasterPID)
	{
		this.itsMasterPID = itsMasterPID;
	}
}
