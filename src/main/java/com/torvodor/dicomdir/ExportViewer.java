package com.torvodor.dicomdir;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;

/**
 * Abstract base class for exporting the viewer with a DICOMDIR
 *
 */
public abstract class ExportViewer
{
    // The request instance of the DICOMDIR.
    protected DicomDirRequest itsDicomDirRequest;
    // The instance of the request result
    protected DicomDirResult itsDicomDirResult;

    // An instance of the DICOMDIR.
    protected DicomDir itsDicomDir;

    // The message used by the update progress of the DICOMDIR selected files size.
    public static String PROGRESS_MSG;
    // Used to notify when the file coping thread completes
    protected CountDownLatch itsFileCopyWatcher;

    // It is used any exceptions raised during file copy process to be re-thrown at top level.
    protected Exception itsFileCopyException;

    // Flag indicates that the copy should stop immediately.  Used when the user cancels the process.
    protected boolean itsStopCopy;

    /**
     * Logger for the download and cancel paths of this class.
     */
    private static final Logger itsLogger = Logger.getLogger(ExportViewer.class);


    /**
     * Constructs the class and sets the different values that are needed for the creation
     * of a DICOMDIR.
     *
     * @param theRequest  The request values for the result creation.
     * @param theResult   The result of the request.
     * @param theDicomDir The DICOMDIR to notify about the progress.
     */
    public ExportViewer(DicomDirRequest theRequest, DicomDirResult theResult, DicomDir theDicomDir)
    {
        itsDicomDirRequest = theRequest;
        itsDicomDirResult = theResult;
        itsDicomDir = theDicomDir;
        itsStopCopy = false;
    }

    /** Helper Method to return the DICOMDIR Locaiton */
    protected String getDICOMDIRLocation()
    {
        // When writing directly to a burner, the local cache path serves as the DICOMDIR location.
        // The viewer and help files are then produced in the cache itself.
        String aLocation;
        //If the storage is directly to a burner then use the locally cached location of the DICOMDIR.
        if(itsDicomDirResult.isLocationBurner())
        {
            aLocation = itsDicomDirResult.getCDViewerCachePath();
        }
        else
        {
            aLocation = itsDicomDirRequest.getDDRLocation();
        }
        return aLocation;
    }

    /**
     * This is used to check the copy/download thread is complete or not
     * if it is not completed, it will block until the thread complete
     * @throws Exception If there are any error occurs during copy/download
     */
    public void waitThreadToComplete() throws Exception
    {
        // No thread was started, so there is nothing to wait for.
        if(itsFileCopyWatcher == null)
        {
            return;
        }
        // Wait for the file copy to be completed.
        itsFileCopyWatcher.await();

        if (itsFileCopyException != null)
        {
            // The worker thread's exception is rethrown here, on the calling thread.
            throw itsFileCopyException;
        }
    }

    /**
     * Downloads the file from the server.
     * @param theFileURL file url.
     * @param theFile output file.
     * @return instance of true or false.
     * @throws IOException Throws exception if the file url is malformed.
     */
    public boolean downloadFileFromServer(String theFileURL, File theFile) throws IOException
    {
        boolean aResult = true;
        // A malformed URL throws here, before the try. Failures while opening, reading or writing
        // are logged and reported as false, and may leave a partial file.
        URL aUrl = new URL(theFileURL);
        try(InputStream anURLStream = aUrl.openStream();
            FileOutputStream aFileOutputStream = new FileOutputStream(theFile))
        {
            int aLength = 2048;
            byte[] aData = new byte[aLength];
            int aNumberOfBytes = -1;

            // read from the URI Input Stream and write bytes to the FileOutputStream
            while ((aNumberOfBytes = anURLStream.read(aData)) != -1)
            {
                // A full buffer is written at once. A shorter read writes only the bytes actually
                // returned, so stale buffer content is never written.
                if(aLength == aNumberOfBytes)
                {
                    aFileOutputStream.write(aData);
                }
                else
                {
                    // If there is less data read than expected amount, loop through and
                    // save only what was fetched from the stream
                    for(int anIndex = 0; anIndex < aNumberOfBytes; anIndex++)
                    {
                        aFileOutputStream.write(aData[anIndex]);
                    }
                }
            }

        }
        catch (Exception theException)
        {
            aResult = false;
            itsLogger.error("Exception while performing download process from server", theException);
        }

        return aResult;
    }

     /**
     * Stop Copying the different files.  This is used when the user is trying to cancel the operation.
     */
    protected void stopCopy()
    {
        if(itsFileCopyWatcher == null)
        {
            return;
        }

        // All threads have already finished, so there is nothing to cancel.
        if(itsFileCopyWatcher.getCount() <= 0)
        {
            return;
        }
        //This will stop the file copy recursion.
        itsStopCopy = true;

        //Wait till all threads are stopped before starting execution again.
        try{
            // Blocks the caller until every thread has counted down. A thread in the middle of a
            // file finishes that file first.
            itsFileCopyWatcher.await();
        }catch(Exception anException)
        {
            itsLogger.error("Caught Exception " + anException.getMessage(), anException);
        }
    }

    /**
     * Check this viewer at cache location is the latest version or not
     * @return  true if the viewer is latest, otherwise false
     */
    protected abstract boolean isLatestViewerCached();

    /**
     * Start the file copy/download thread from the cache location or internet
     * @param isCDViewerCacheUpdateRequired is required to update cache or not
     */
    protected abstract void startCopyViewerThread(boolean isCDViewerCacheUpdateRequired);

    /** Release the resources and objects allocated. */
    protected void dispose()
    {
        //Stop any cache update if started.
        stopCopy();
        // stopCopy runs first, so the threads have finished before the latch and references are
        // dropped. Later calls that use the request or result fail.
        itsFileCopyWatcher = null;

        // Release the objects
        itsDicomDirRequest = null;
        itsDicomDirResult = null;
        itsDicomDir = null;
    }

}
