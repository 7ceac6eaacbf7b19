package com.torvodor.client.utilities.cache;

/**
 * Implementations may throw any Exception, so whoever notifies observers must be ready to handle
 * it.
 */
public interface StudyRemovedObserver
{
    /**
     * notifyStudyRemoved notifies listeners that a study has been removed from the cache.
     *
     * @param theStudyInstanceUID String representing the DICOM (0x20, 0x0D) tag
     * @throws Exception caused by the listener
     */
    public void
    notifyStudyRemoved( String theStudyInstanceUID )
    throws Exception;

} // StudyRemovedObserver
