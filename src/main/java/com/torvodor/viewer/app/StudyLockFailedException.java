package com.torvodor.viewer.app;

import com.torvodor.viewer.remote.client.LockStatus;

/**
 * Exception class for locking failed study.
 */
public class StudyLockFailedException extends Exception
{
  private static final long serialVersionUID = 1L;

  private LockStatus lockStatus;
  private String studyInstanceUID;
  private String studyDescription;
  private String accessionNumber;
  private boolean isStudyLockedInCurrentSession;
  private boolean isPermitedExistingLocks;

  /**
   * Instantiates a new lock failed exception.
   * 
   * @param message
   *          the message
   * @param studyInstanceUID
   *          the study instance uid
   * @param lockStatus
   *          the status
   */
  public StudyLockFailedException(String message, String studyInstanceUID, LockStatus lockStatus)
  {
    this(message, studyInstanceUID, "", "", lockStatus, false, false);
  }

  /**
   * Instantiates a new study lock failed exception.
   * 
   * @param message
   *          the error message
   * @param studyInstanceUID
   *          the study instance uid
   * @param studyDescription
   *          the study description
   * @param accessionNumber
   *          the accession number
   * @param lockStatus
   *          the status
   * @param isStudyLockedInCurrentSession
   *          the is study locked in current session
   * @param isPermitedExistingLocks
   *          the is permited existing locks
   */
  public StudyLockFailedException(String message, String studyInstanceUID, String studyDescription,
      String accessionNumber, LockStatus lockStatus, boolean isStudyLockedInCurrentSession,
      boolean isPermitedExistingLocks)
  {
    super(message);
    this.studyInstanceUID = studyInstanceUID;
    this.studyDescription = studyDescription;
    this.accessionNumber = (accessionNumber == null) ? "" : accessionNumber;
    this.lockStatus = lockStatus;
    this.isStudyLockedInCurrentSession = isStudyLockedInCurrentSession;
    this.isPermitedExistingLocks = isPermitedExistingLocks;
  }

  /**
   * Gets the lock status.
   * 
   * @return the status
   */
  public LockStatus getLockStatus()
  {
    return lockStatus;
  }

  /**
   * Gets the study instance uid.
   * 
   * @return the study instance uid
   */
  public String getStudyInstanceUID()
  {
    return studyInstanceUID;
  }

  /**
   * Gets the study description.
   * 
   * @return the study description
   */
  public String getStudyDescription()
  {
    return studyDescription;
  }

  /**
   * Gets the accession number.
   * 
   * @return the accession number
   */
  public String getAccessionNumber()
  {
    return accessionNumber;
  }

  /**
   * Checks if this participant has locked the study in the current session.
   * 
   * @return true, if this session is the lock-holder for the study
   */
  public boolean isStudyLockedInCurrentSession()
  {
    return (isStudyLockedInCurrentSession);
  }

  /**
   * Returns if this study allows overwriting of existing locks.
   * 
   * @return the lock mode
   */
  public boolean isPermitExistingLocks()
  {
    return isPermitedExistingLocks;
  }
}
