/*
 * Decodes one encoded image frame, read from an InputBufferQueue, into a Renderable using the
 * native decompressor. It stores the result on the request and, when a cache file is set, writes
 * it there. doWork takes a reference on the DICOM object and locks its native handle only for the
 * decode, releasing both before any file I/O. Failure paths set status 5 with a throwable, and
 * status 2 follows only a successful decode that yields a non-null Renderable. The decoder-failure
 * and exception paths, as well as requestTermination, switch the input queue to auto-flush.
 */
package com.torvodor.study.loader;

import com.torvodor.decompression.NDecompressor;
import com.torvodor.decompression.Renderable;
import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.study.model.ImageFrameDiskCacheWriter;
import com.torvodor.study.util.CacheFileLockManager;
import com.torvodor.util.InputBufferQueue;
import com.torvodor.util.NativeLibraryLoader;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Worker request specifically used to process single-frame or multi-frame
 * encoded images where the encoded input data is obtained from an
 * InputBufferQueue of available data and the decoded image is produced as a
 * Renderable.
 */

public class CompressedImageDecodingWorkRequest extends DecodingWorkRequest {

	private final InputBufferQueue itsInputQueue;
	private final boolean itsLosslessRequest;

	public CompressedImageDecodingWorkRequest(ImageFrameLoadingRequest theImageFrameLoadingRequest, InputBufferQueue theInputQueue, DICOMDataObjectProxy theDicomObject, String theMimeType, File theRenderableCacheFile, int theScaleFactor, boolean theLosslessRequest) {
		super(theImageFrameLoadingRequest, theDicomObject, theMimeType, theRenderableCacheFile, theScaleFactor);
		itsInputQueue = theInputQueue;
		itsLosslessRequest = theLosslessRequest;
	}

	/**
	 * Decodes the queued input into a Renderable, optionally writing it to the cache file.
	 */
	public void doWork() {
		// Tracks whether grabInstance has run so freeInstance is called once: the inner finally
		// frees the reference and clears the flag, and the outer finally frees it only if the
		// inner one never ran.
		boolean aDicomObjectReferenceHeld = false;
		DICOMDataObjectProxy aDicomObject = getDicomObject();
		if (aDicomObject == null) {
			setStatus((byte) 5);
			setThrowable(new RuntimeException("Decompression failed: getDicomObject() returned null."));
			return;
		}

		try {
			aDicomObject.grabInstance();
			aDicomObjectReferenceHeld = true;
			NDecompressor aDecoder = new NDecompressor(getScaleFactor());
			NDecompressor.DecomprResult aResult = new NDecompressor.DecomprResult();
			Renderable aRenderable = null;

			int aCurrentPriority = Thread.currentThread().getPriority();
			// A zero handle means the native object is gone; returning here still runs the inner
			// finally, which releases the reference.
			long aDdoHandle = aDicomObject.lockHandle();
			try {
				if (aDdoHandle == 0) {
					setStatus((byte) 5);
					setThrowable(new RuntimeException("DicomDataObject no longer available for decompressor"));
					return;
				}
				int anImageType = NDecompressor.mimeTypeToImageType(getMimeType());
				// Decoding runs at the lowest worker priority; the inner finally restores the
				// saved priority even if decoding throws.
				Thread.currentThread().setPriority(Worker.THREAD_PRIORITY_LOWEST);
				long aStartTime = System.currentTimeMillis();
				aRenderable = aDecoder.decodeInputBufferQueueToMemory(itsInputQueue, aDdoHandle, anImageType, isLosslessRequest(), aDecoder.getScaleFactor(), aResult);
				if (itsLogger.isDebugEnabled()) {
					long totalTime = System.currentTimeMillis() - aStartTime;
					itsLogger.debug("PROFILE: Decompressing " + getImageFrameLoadingRequest().getImage().getServerIndependentSOPInstanceUID() + ": " + totalTime + "ms");
				}
			} finally {
				if (aDdoHandle != 0) {
					aDicomObject.unlockHandle();
					aDdoHandle = 0;
				}
				if (aDicomObjectReferenceHeld) {
					aDicomObject.freeInstance();
					aDicomObjectReferenceHeld = false;
				}
				Thread.currentThread().setPriority(aCurrentPriority);
			}
			// Only result code 0 together with a non-null Renderable counts as success.
			if (aResult.DLResultCode == 0) {
				if (aRenderable != null) {
					if (getRenderableCacheFile() != null) {

						getRenderableCacheFile().getParentFile().mkdirs();
						CacheFileLockManager.CacheFileLock aLock = null;
						try {
							aLock = CacheFileLockManager.lockExclusiveInterThreadOnly(getRenderableCacheFile());

							String aPath = getRenderableCacheFile().getAbsolutePath();
							// When the flag is set, the write runs at time-critical priority, and
							// the finally block restores the saved priority.
							if (ImageFrameDiskCacheWriter.USE_HIGH_PRIORITY_IO) {
								Thread.currentThread().setPriority(Worker.THREAD_PRIORITY_TIME_CRITICAL);
							}
							aRenderable.saveToFileLocked(aPath);
						} catch (IOException anException) {
							if (ImageFrameDiskCacheWriter.USE_HIGH_PRIORITY_IO) {
								Thread.currentThread().setPriority(aCurrentPriority);
							}
							itsLogger.error("Error writing Renderable to cache", anException);
							getRenderableCacheFile().delete();
						} finally {
							if (ImageFrameDiskCacheWriter.USE_HIGH_PRIORITY_IO) {
								Thread.currentThread().setPriority(aCurrentPriority);
							}
							if (aLock != null) {
								aLock.release();
								aLock = null;
							}
						}
					}

					setRenderable(aRenderable);
					setStatus((byte) 2);
					return;
				}
				setStatus((byte) 5);
				setThrowable(new RuntimeException("Decompression failed:  result was OK but returned null Renderable"));
				itsInputQueue.setAutoFlush(true);
				return;
			} else {
				// On a decoder error, any partial Renderable is deleted before the failure is
				// recorded.
				if (aRenderable != null) {
					if (itsLogger.isDebugEnabled()) {
						StringBuilder aBuilder = new StringBuilder("CompressedImageDecodingWorkRequest.doWork(): delete renderable: ");
						aBuilder.append(" File = ");
						aBuilder.append(getRenderableCacheFile());
						aBuilder.append("; Renderable = ");
						aBuilder.append(aRenderable.toString());
						aBuilder.append("; error returned by decompressor");
						itsLogger.debug(aBuilder.toString());
					}
					aRenderable.delete();
					itsLogger.info(getRenderableCacheFile() + " deleted");
				}
				setStatus((byte) 5);
				setThrowable(new RuntimeException("Decompression failed: " + aResult.toString()));
				itsInputQueue.setAutoFlush(true);
				return;
			}
		} catch (Throwable anException) {
			setStatus((byte) 5);
			setThrowable(anException);
			itsInputQueue.setAutoFlush(true);
			if (anException instanceof ThreadDeath) {
				throw (ThreadDeath) anException;
			}
			return;
		} finally {
			if (aDicomObjectReferenceHeld) {
				aDicomObject.freeInstance();
			}
		}

	}

	public synchronized void requestTermination() {
		super.requestTermination();
		// Terminating also switches the input queue to auto-flush, as the failure paths in doWork
		// do.
		itsInputQueue.setAutoFlush(true);
	}

	public boolean isEOF() {
		return itsInputQueue.isEOF();
	}

	public boolean isLosslessRequest() {
		return itsLosslessRequest;
	}

	private static final Logger itsLogger = Logger.getLogger(CompressedImageDecodingWorkRequest.class);

	static {
		NativeLibraryLoader.loadLibrary("TorvodorDecompLib");
		NativeLibraryLoader.loadLibrary("DICOMLib");
	}

}
