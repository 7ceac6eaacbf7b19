/*
 * Decodes one frame of a DICOM image from a seekable stream with the native decompressor, then
 * hands the result to the base request and can also write it to a disk cache file. While decoding,
 * doWork holds a reference on the DICOM object proxy and a locked native handle. Its finally
 * blocks release both and close the stream on every path, including early returns and exceptions.
 * It sets status 2 with the renderable when decoding yields one, and status 5 with a throwable
 * otherwise. requestTermination closes the stream as well as running the base termination.
 */
package com.torvodor.study.loader;

import com.torvodor.decompression.NDecompressor;
import com.torvodor.decompression.Renderable;
import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.io.SeekableInputStream;
import com.torvodor.study.model.ImageFrameDiskCacheWriter;
import com.torvodor.study.util.CacheFileLockManager;
import com.torvodor.util.NativeLibraryLoader;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Subclass of the generic Decoding Work Request that is DICOM-specific
 */
public class DICOMImageDecodingWorkRequest extends DecodingWorkRequest {

    static {
        // These run once, at class initialization, so both native libraries are loaded before any
        // instance can reach the native decompressor.
        NativeLibraryLoader.loadLibrary("TorvodorDecompLib");
        NativeLibraryLoader.loadLibrary("DICOMLib");
    }

    /**
     * An input stream to a file containing a DICOM dataset or image
     */
    private final SeekableInputStream itsInputStream;

    /**
     * Frame index inside the dataset, passed unchanged to the decoder.
     */
    private int itsFrameNumber;

    private static final Logger itsLogger = Logger.getLogger(DICOMImageDecodingWorkRequest.class);

    public DICOMImageDecodingWorkRequest(ImageFrameLoadingRequest theImageFrameLoadingRequest,
            SeekableInputStream theInputStream, DICOMDataObjectProxy theDicomObject, String theMimeType,
            File theRenderableCacheFile, int theScaleFactor, int theFrameNumber) {
        super(theImageFrameLoadingRequest, theDicomObject, theMimeType, theRenderableCacheFile, theScaleFactor);
        this.itsInputStream = theInputStream;
        itsFrameNumber = theFrameNumber;
    }

    @Override
    public void doWork() {
        // These three locals record what is currently held. The nested finally blocks release only
        // what is still marked, so nothing is unlocked, freed or closed twice.
        boolean aDicomObjectReferenceHeld = false;
        long aDdoHandle = 0;
        boolean aStreamClosed = false;
        DICOMDataObjectProxy aDicomObject = getDicomObject();
        if (aDicomObject == null) {
            setStatus((byte) 5);
            setThrowable(new RuntimeException("Decompression failed: getDicomObject() returned null."));
        } else {
            try {
                // Each grabInstance must be matched by exactly one freeInstance. The inner finally
                // frees it first and clears the flag, so the outer finally skips it.
                aDicomObject.grabInstance();
                aDicomObjectReferenceHeld = true;
                NDecompressor aDecoder = new NDecompressor(getScaleFactor());
                NDecompressor.DecomprResult aResult = new NDecompressor.DecomprResult();
                // A zero handle means the native object is gone. The early return still passes
                // through the outer finally, which frees the instance and closes the stream.
                aDdoHandle = aDicomObject.lockHandle();
                if (aDdoHandle == 0) {
                    setStatus((byte) 5);
                    setThrowable(new RuntimeException("DicomDataObject no longer available for decompressor"));
                    return;
                }
                // The first lock only checks that the object is available. Resetting the handle to
                // 0 keeps the finally blocks from unlocking a handle that is no longer held.
                aDicomObject.unlockHandle();
                aDdoHandle = 0;


                com.torvodor.decompression.Renderable aRenderable = null;
                // Saved so the finally below can restore the worker's priority after it is lowered
                // for the decode.
                int aCurrentPriority = Thread.currentThread().getPriority();
                try {
                    // grab another handle
                    aDdoHandle = aDicomObject.lockHandle();
                    if (aDdoHandle == 0) {
                        setStatus((byte) 5);
                        setThrowable(new RuntimeException("DicomDataObject no longer available for decompressor"));
                        return;
                    }
                    int anImageType = 3;
                    long aStartTime = System.currentTimeMillis();
                    // With the flag set, the stream's own I/O priority is raised while the
                    // thread's CPU priority is lowered.
                    if (ImageFrameDiskCacheWriter.USE_HIGH_PRIORITY_IO) {
                        itsInputStream.setIOPriority(Worker.THREAD_PRIORITY_TIME_CRITICAL);
                    }
                    // Give up priorities, we're optimizing for disk I/O now
                    Thread.currentThread().setPriority(Worker.THREAD_PRIORITY_LOWEST);
                    // The decoder reports its status in aResult.DLResultCode. The returned
                    // renderable is checked separately below, since it may be null even when the
                    // code is 0.
                    aRenderable = aDecoder.decodeSeekableInputStreamToMemory(itsInputStream, aDdoHandle, false, anImageType,
                            itsFrameNumber, aDecoder.getScaleFactor(), aResult);
                    if (itsLogger.isDebugEnabled()) {
                        long totalTime = System.currentTimeMillis() - aStartTime;
                        itsLogger.debug("PROFILE: Decompressing " + getImageFrameLoadingRequest().getImage().getServerIndependentSOPInstanceUID() + ": " + totalTime + "ms");
                    }
                    if (itsInputStream != null) {
                        itsInputStream.close();
                    }

                    // Set only after close returns normally. If close throws, the flag stays false
                    // and the outer finally tries to close the stream again, ignoring any error.
                    aStreamClosed = true;
                } finally {
                    // Priority, handle and instance are all released here, before the cache write.
                    // The disk I/O below therefore runs without holding the native object.
                    Thread.currentThread().setPriority(aCurrentPriority);
                    if (aDdoHandle != 0) {
                        aDicomObject.unlockHandle();
                        aDdoHandle = 0;
                    }
                    if (aDicomObjectReferenceHeld) {
                        aDicomObject.freeInstance();
                        aDicomObjectReferenceHeld = false;
                    }
                }
                if (aResult.DLResultCode == 0) {
                    if (aRenderable != null) {
                        if (getRenderableCacheFile() != null) {
                            // Creates any missing cache directories, so the save does not fail on
                            // an absent parent folder.
                            getRenderableCacheFile().getParentFile().mkdirs();
                            CacheFileLockManager.CacheFileLock aLock = null;
                            try {
                                // Disk cache writing is I/O intensive 
                                // we want to block others from writing to the same
                                // file we are writing to
                                aLock = CacheFileLockManager.lockExclusiveInterThreadOnly(getRenderableCacheFile());
                                // The exclusive lock only keeps other threads of this process off
                                // the same cache file. The finally releases it even when the save
                                // fails.
                                aRenderable.saveToFileLocked(getRenderableCacheFile().getAbsolutePath());
                            } catch (IOException anException) {
                                itsLogger.error("Error writing Renderable to cache", anException);
                                // Remove malformed/incomplete file from cache
                                getRenderableCacheFile().delete();
                            } finally {
                                if (aLock != null) {
                                    aLock.release();
                                }
                            }
                        }
                        // Reached even after a failed cache write. That catch only logs the error
                        // and deletes the file, so the in-memory result is still delivered with
                        // status 2.
                        setRenderable(aRenderable);
                        setStatus((byte) 2);
                    } else {
                        // A zero result code with a null renderable is still treated as a failure.
                        // The stream is closed here unless it was already closed.
                        setStatus((byte) 5);
                        setThrowable(new RuntimeException("Decompression failed:  result was OK but returned null Renderable"));
                        if (itsInputStream != null) {
                            if (!aStreamClosed) {
                                try {
                                    itsInputStream.close();
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                } else {
                    // The decompressor returned an error
                    if (aRenderable != null) {
                        if (itsLogger.isDebugEnabled()) {
                            StringBuilder aBuilder = new StringBuilder();
                            aBuilder.append("DICOMImageDecodingWorkRequest.doWork(): delete renderable: ");
                            aBuilder.append(" File = ");
                            aBuilder.append(getRenderableCacheFile());
                            aBuilder.append("; Renderable = ");
                            aBuilder.append(aRenderable.toString());
                            aBuilder.append("; error returned by decompressor");
                            itsLogger.debug(aBuilder.toString());
                        }
                        // On a nonzero result code, a partially produced renderable is deleted
                        // before the request is marked failed with the decoder's result text.
                        aRenderable.delete();
                        itsLogger.info(getRenderableCacheFile() + " deleted");
                    }
                    setStatus((byte) 5);
                    setThrowable(new RuntimeException("Decompression failed: " + aResult.toString()));
                }
            } catch (Exception anException) {
                // Covers failures from the decoder, from close and from lock handling. The lock
                // manager dump is logged to help trace contention on cache files.
                setStatus((byte) 5);
                setThrowable(anException);
                itsLogger.error("Error while decoding DICOM image. CacheFileLockManager dump:\n" + CacheFileLockManager.asString(), anException);
            } finally {
                // Releases only what an early return or exception left held; the inner finally has
                // already cleared whatever it released.
                if (aDdoHandle != 0) {
                    aDicomObject.unlockHandle();
                    aDdoHandle = 0;
                }
                if (aDicomObjectReferenceHeld) {
                    aDicomObject.freeInstance();
                    aDicomObjectReferenceHeld = false;
                }
                if (itsInputStream != null) {
                    if (!aStreamClosed) {
                        try {
                            itsInputStream.close();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
    }

    @Override
    public synchronized void requestTermination() {
        super.requestTermination();
        try {
            if (itsInputStream != null) {
                itsInputStream.close();
            }
        } catch (Exception anException) {
        }
    }

}
