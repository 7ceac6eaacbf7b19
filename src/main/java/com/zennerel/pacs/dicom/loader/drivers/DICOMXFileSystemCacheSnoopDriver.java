/*
 * Answers download requests only from files already in the local cache, with no network transfer.
 * Each method except downloadFrame checks only the target file: it must exist, and
 * CacheFileLockManager must report that a shared lock can be taken on it. The header and
 * full-DICOM calls turn that check into true or false, and the three image calls into an
 * InputSource over the file or null. Session, locator and request context are ignored. A null
 * target file raises NullPointerException.
 */
package com.zennerel.pacs.dicom.loader.drivers;

import com.torvodor.study.model.DICOMInstance;
import com.torvodor.study.util.CacheFileLockManager;
import com.torvodor.study.util.FileLocator;
import com.torvodor.study.util.InputSource;
import com.zennerel.pacs.dicom.loader.DICOMXDownloadDriver;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class DICOMXFileSystemCacheSnoopDriver 
    implements DICOMXDownloadDriver<FileLocator, File> {
    
    public DICOMXFileSystemCacheSnoopDriver() {
        
    }
    
    @Override
    public boolean downloadDicomHeader(String sessionUUID,
        DICOMInstance loadFromDICOMInstance, FileLocator sourcelocator,
        File targetInstance, boolean synthesizedDemo,
        Map<String, Object> requestContext)
        throws InterruptedException {
        
        // Both conditions must hold; a file that exists but cannot be shared-locked is treated the
        // same as a missing one.
        if (true == targetInstance.exists()) {       
            if (true == CacheFileLockManager.canLockBeShared(targetInstance)) {
                return true;                
            }
        }
                      
        return false;
    }

    @Override
    public boolean downloadFullDicom(String sessionUUID,
        DICOMInstance loadFromDICOMInstance, FileLocator sourcelocator,
        File targetInstance, Map<String, Object> requestContext)
        throws InterruptedException {

        if (true == targetInstance.exists()) {       
            if (true == CacheFileLockManager.canLockBeShared(targetInstance)) {
                return true;                
            }
        }
                      
        return false;
    }

    @Override
    public InputSource downloadLosslessImage(String sessionUUID,
        DICOMInstance loadFromDICOMInstance, FileLocator sourcelocator,
        File targetInstance) throws InterruptedException, IOException {

        if (true == targetInstance.exists()) {       
            if (true == CacheFileLockManager.canLockBeShared(targetInstance)) {
                // The lossless, lossy and full image calls all return the same whole file; nothing
                // distinguishes the three.
                return new InputSource(targetInstance);                
            }
        }
                      
        return null;
    }

    @Override
    public InputSource downloadLossyImage(String sessionUUID,
        DICOMInstance loadFromDICOMInstance, FileLocator sourcelocator,
        File targetInstance) throws InterruptedException, IOException {

        if (true == targetInstance.exists()) {       
            if (true == CacheFileLockManager.canLockBeShared(targetInstance)) {
                return new InputSource(targetInstance);                
            }
        }
                      
        return null;
    }

    @Override
    public InputSource downloadFullImage(String sessionUUID,
        DICOMInstance loadFromDICOMInstance, FileLocator sourcelocator,
        File targetInstance) throws InterruptedException, IOException, Exception {
        
        if (true == targetInstance.exists()) {       
            if (true == CacheFileLockManager.canLockBeShared(targetInstance)) {
                return new InputSource(targetInstance);                
            }
        }
                      
        return null;
    }
    
    @Override
    public InputSource downloadFrame(String sessionUUID,
        DICOMInstance loadFromDICOMInstance, FileLocator sourcelocator,
        File targetInstance) throws InterruptedException, IOException, Exception {
        
        // Frames are never served by this driver, whatever the state of the file.
        return null;
    }
    
    @Override
    public boolean isDriverStateOK() {
        // Always true, as there is no connection or other state that could fail.
        boolean driverStatusIsFine = true;
        //No state to check
        return driverStatusIsFine;
    }

}
