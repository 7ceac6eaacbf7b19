package com.torvodor.util;

/**
 * Interface guaranteeing the ability to get statistics about the copying of files.
 */
public interface FileCopyStatistics {

  /**
   * Get the total number of bytes transferred.
   * @return long Total number of bytes transferred.
   */
  public long getTransferredByteCount();

  /**
   * Set the total number of bytes transferred.
   * @param theCount Total number of bytes transferred.
   */
  public void setTransferredByteCount(long theCount);

  /**
   * Add to the total number of bytes transferred.
   * @param theIncrement Number of bytes to add.
   */
  public void incrementTransferredByteCount(long theIncrement);

  /**
   * Get the number of transfer retries.
   * @return long Number of transfer retries.
   */
  public long getTransferRetryCount();

  /**
   * Set the number of transfer retries.
   * @param theCount Number of transfer retries.
   */
  public void setTransferRetryCount(int theCount);

  /**
   * Increment the number of transfer retries by one.
   */
  public void incrementTransferRetryCount();

  /**
   * Get the number of microseconds spent reading from HTTP connections.
   * @return long Number of microseconds.
   */
  public long getHTTPTransferMicrosecondsElapsed();

  /**
   * Set the number of microseconds spent reading from HTTP connections.
   * @param theMicros Number of microseconds.
   */
  public void setHTTPTransferMicrosecondsElapsed(long theMicros);

  /**
   * Add to the number of microseconds spent reading from HTTP connections.
   * @param theIncrement Number of microseconds to add.
   */
  public void incrementHTTPTransferMicrosecondsElapsed(long theIncrement);

  /**
   * Get the number of microseconds spent writing to disk.
   * @return long Number of microseconds.
   */
  public long getDiskTransferMicrosecondsElapsed();

  /**
   * Set the number of microseconds spent writing to disk.
   * @param theMicros Number of microseconds.
   */
  public void setDiskTransferMicrosecondsElapsed(long theMicros);

  /**
   * Add to the number of microseconds spent writing to disk.
   * @param theIncrement Number of microseconds to add.
   */
  public void incrementDiskTransferMicrosecondsElapsed(long theIncrement);

  /**
   * Get the file copy statistics as text.
   * @param theLineLeader Text put before each line, or null.
   * @return String The statistics.
   */
  public String getFormattedFileCopyStatistics(String theLineLeader);
}
