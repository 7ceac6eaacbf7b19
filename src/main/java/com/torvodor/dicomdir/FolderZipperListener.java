package com.torvodor.dicomdir;

/*
 * A interface to implement a listener for the FolderZipper
 */
public interface FolderZipperListener
{
    /**
     * FolderZipper sends STARTED at 0%, PROGRESS after each file, and COMPLETED at 100%.
     */
    public static enum FolderZipperEvent 
    {
        STARTED, 
        PROGRESS,
        COMPLETED,
    };
    
    public void updateProgress(FolderZipperEvent theEventTag, String theMessage, int thePercentage);
}
