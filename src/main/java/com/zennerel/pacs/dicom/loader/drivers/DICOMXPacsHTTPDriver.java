/*
 * Fetches DICOM data over HTTP using URLs and authorization supplied by a FileLocator. The two
 * file-producing calls, downloadDicomHeader and downloadFullDicom, copy a remote resource into the
 * target file with FileCopier. They make up to three attempts, pause three seconds after every
 * failed attempt, and either return true or throw. The image and frame calls write nothing
 * locally; they hand back an InputSource from the locator and ignore the cache file argument. The
 * driver keeps no mutable fields, only its static logger.
 */
package com.zennerel.pacs.dicom.loader.drivers;

import com.torvodor.study.model.DICOMInstance;
import com.torvodor.study.util.FileLocator;
import com.torvodor.study.util.InputSource;
import com.torvodor.util.FatalFileTransferException;
import com.torvodor.util.FileCopier;
import com.torvodor.util.FileTransferException;
import com.zennerel.pacs.dicom.loader.DICOMXDownloadDriver;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Map;

import org.apache.log4j.Logger;

public class DICOMXPacsHTTPDriver 
    implements DICOMXDownloadDriver<FileLocator, File> {
	
	
	private static final Logger LOGGER = Logger.getLogger(DICOMXPacsHTTPDriver.class);

    public DICOMXPacsHTTPDriver() {
    	LOGGER.info("PACS HTTP driver initialized");
    }

    @Override
    public boolean downloadDicomHeader(String sessionUUID,
        DICOMInstance loadFromDICOMInstance, FileLocator sourcelocator,
        File targetInstance, boolean synthesizedDemo,
        Map<String, Object> requestContext) throws InterruptedException, Exception {
        
        boolean downloadedFile = false;
        URL fileURL = null;
        
        // A failure to build the URL is logged and swallowed here; it surfaces only through the
        // null check below, which throws a plain Exception rather than InterruptedException.
        try {
            fileURL = sourcelocator.getDemoFileURL();
        } catch (Exception anException) {
        	LOGGER.error(anException);
        }
        
        if (fileURL == null) {
        	throw new Exception(sessionUUID 
                    + " : Failed to construct DICOM Header URL with locator : "
                    + sourcelocator.toString());
        }  
        
        
        // The post-decrement test lets the body run for counts 3, 2 and 1, so there are at most
        // three attempts. The loop also stops as soon as one attempt finishes without throwing,
        // even if the copier reported false.
        int aRemainingAttemptCount = 3;
        boolean operationWithoutException = false;
        InterruptedException lastException = null;
        while ((aRemainingAttemptCount-- > 0) && (false == operationWithoutException)) {
            try {
            	// synthesizedDemo picks the copier: copyDicomHeaderUrlToFile for synthesized
            	// headers, otherwise plain copyUrlToFile into the target.
            	if (true == synthesizedDemo) {
                    if (LOGGER.isDebugEnabled()) {
                    	LOGGER.debug(sessionUUID + " : Downloading synthesized DICOM header : "
                            + fileURL);
                    }
            	
            		downloadedFile = FileCopier.copyDicomHeaderUrlToFile(
            				fileURL, 
            				sourcelocator.getAuthorization(), 
            				targetInstance,
            				null,
            				null);
            		// Reaching here means no exception was thrown, which ends the loop;
            		// downloadedFile still holds whatever the copier returned.
            		operationWithoutException = true;
                        
                } else {
                	   
                    //Read full header!
                    
                	if (LOGGER.isDebugEnabled()) {
                    	LOGGER.debug(sessionUUID + " : Downloading DICOM header file : "
                            + fileURL);
                    }
                
                	downloadedFile = FileCopier.copyUrlToFile(
                			fileURL, 
                			sourcelocator.getAuthorization(), 
                			targetInstance,
                        null,
                        null);
                
                    operationWithoutException = true;
                    
                    
                    if (LOGGER.isDebugEnabled()) {
                    	LOGGER.debug(sessionUUID + " : Successfully downloaded DICOM header :"
                            + loadFromDICOMInstance.getServerIndependentSOPInstanceUID());
                    }
                }
            	
            } catch (FatalFileTransferException anException) {
                // All three catches build the same InterruptedException and drop the original
                // cause. A fatal transfer error is therefore retried like any other, and only the
                // message of the last failure is kept.
                lastException = new InterruptedException(
                    sessionUUID + " : Unrecoverable error while retrieving file from server : " 
                    + fileURL);
            } catch (FileTransferException anException) {
                lastException = new InterruptedException(
                    sessionUUID + " : Unrecoverable error while retrieving file from server : " 
                    + fileURL);    
            } catch (Exception anException) {
                lastException = new InterruptedException(
                    sessionUUID + " : Unrecoverable error while retrieving file from server : " 
                    + fileURL);
            }
            
            // The pause follows every failed attempt, the third included, so three failures cost
            // about nine seconds of sleep before the method throws. An interrupt during the sleep
            // is swallowed and the loop carries on.
            if (false == operationWithoutException) {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {                    
                }
            }
        }
        
        
        // Worked outcomes: if attempt 1 throws and attempt 2 returns true, lastException is set
        // but downloadedFile is true, so the method returns true. If attempt 1 throws and attempt
        // 2 returns false, lastException is thrown. If all three throw, the last one is thrown.
        if (null != lastException) {
            if (false == downloadedFile) {
                throw lastException; 
            }
        }
        
        // Reached when an attempt completed without exception but the copier returned false, with
        // no earlier exception recorded.
        if (false == downloadedFile) {
            throw new InterruptedException(
                sessionUUID + " : Download failed for DICOM header :   " 
                + targetInstance);              
        }
        
        return true;
    }


    @Override
    public boolean downloadFullDicom(String sessionUUID,
        DICOMInstance loadFromDICOMInstance, FileLocator sourcelocator,
        File targetInstance, Map<String, Object> requestContext)
        throws InterruptedException, Exception {
        
        boolean downloadedFile = false;
        URL fileURL = null;
        
        // URL failures are handled the same way as in the header call, but here the image-file URL
        // is used and only copyUrlToFile is tried.
        try {
            fileURL = sourcelocator.getImageFileURL();
            
        } catch (Exception anException) {
        	LOGGER.error(anException);
        }
        
        if (fileURL == null) {
        	throw new Exception(sessionUUID 
                    + " : Failed to construct demo file URL with locator : "
                    + sourcelocator.toString());
        }
        
        if (LOGGER.isDebugEnabled()) {
        	LOGGER.debug(sessionUUID + " : Downloading file : "
                    + fileURL);
        }
            
        // Same three-attempt loop, three-second pauses and exception handling as
        // downloadDicomHeader.
        int aRemainingAttemptCount = 3;
        boolean operationWithoutException = false;
        InterruptedException lastException = null;
        while ((aRemainingAttemptCount-- > 0) && (false == operationWithoutException)) {
            try {
            	downloadedFile = FileCopier.copyUrlToFile(
                		fileURL, 
                		sourcelocator.getAuthorization(), 
                		targetInstance,
                        null,
                        null);
            	
                operationWithoutException = true;
                
                if (LOGGER.isDebugEnabled()) {
                	LOGGER.debug(sessionUUID + " : Successfully downloaded full DICOM file :"
                    + fileURL);
                }
            } catch (FatalFileTransferException anException) {
                lastException = new InterruptedException(
                    sessionUUID + " : Unrecoverable error while retrieving file from server : " 
                    + fileURL);
            } catch (FileTransferException anException) {
                lastException = new InterruptedException(
                    sessionUUID + " : Unrecoverable error while retrieving file from server : " 
                    + fileURL);    
            } catch (Exception anException) {
                lastException = new InterruptedException(
                    sessionUUID + " : Unrecoverable error while retrieving file from server : " 
                    + fileURL);
            }
            
            if (false == operationWithoutException) {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {                    
                }
            }
        }
        
        // As in the header call, an earlier exception is thrown only when the final copier result
        // is still false.
        if (null != lastException) {
            if (false == downloadedFile) {
                throw lastException; 
            }
        }
        
        if (false == downloadedFile) {
            throw new InterruptedException(
                sessionUUID + " : Download failed for full DICOM file : " 
                + targetInstance.getAbsolutePath());
        }
        
        return true;
    }



    @Override
    public InputSource downloadLosslessImage(String sessionUUID,
        DICOMInstance loadFromDICOMInstance, FileLocator fileLocator,
        File instanceCacheFile) throws InterruptedException,
        IOException, Exception {
        
        if (LOGGER.isDebugEnabled()) {
        	LOGGER.debug(sessionUUID + " : Getting HTTP stream for Lossless image : "
                + loadFromDICOMInstance.getServerIndependentSOPInstanceUID());
        }
        // No local copy is made; the stream comes straight from the locator, and instanceCacheFile
        // is unused.
        return fileLocator.getImageFileInputSource();
    }


    @Override
    public InputSource downloadLossyImage(String sessionUUID,
        DICOMInstance loadFromDICOMInstance, FileLocator fileLocator,
        File instanceCacheFile) throws InterruptedException, IOException, Exception {
        
        if (LOGGER.isDebugEnabled()) {
        	LOGGER.debug(sessionUUID + " : Getting HTTP stream for Lossy image : "
                + loadFromDICOMInstance.getServerIndependentSOPInstanceUID());
        }
        
        // Identical to the lossless call: both use the locator's image-file source.
        return fileLocator.getImageFileInputSource();
    }


    @Override
    public InputSource downloadFullImage(String sessionUUID,
        DICOMInstance loadFromDICOMInstance, FileLocator fileLocator,
        File instanceCacheFile) throws InterruptedException, IOException, Exception {
        
        if (LOGGER.isDebugEnabled()) {
        	LOGGER.debug(sessionUUID + " : Getting HTTP stream for the full file : "
                + loadFromDICOMInstance.getServerIndependentSOPInstanceUID());
        }
        
        // Uses the same locator method as the lossless and lossy calls.
        return fileLocator.getImageFileInputSource();
    }
    
    @Override
    public InputSource downloadFrame(String sessionUUID,
        DICOMInstance loadFromDICOMInstance, FileLocator fileLocator,
        File instanceCacheFile) throws InterruptedException, IOException, Exception {
        
        if (LOGGER.isDebugEnabled()) {
        	LOGGER.debug(sessionUUID + " : Getting HTTP stream for the full file : "
                + loadFromDICOMInstance.getServerIndependentSOPInstanceUID());
        }
        
        // Only frames use a different locator method.
        return fileLocator.getFrameInputSource();
    }

    @Override
    public boolean isDriverStateOK() {
        //No state for now
        boolean driverStatusIsFine = true;
        
        return driverStatusIsFine;
    }

}
