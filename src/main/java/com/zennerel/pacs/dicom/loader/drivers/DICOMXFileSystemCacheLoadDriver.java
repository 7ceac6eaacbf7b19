/*
 * Attaches a parsed DICOM data object to DICOMInstance records from a cached file. The single
 * method validates its arguments and takes a shared cache-file lock. It then reuses the source
 * instance's existing object or opens the file read-only, and stores that object on both
 * instances. On every path after the lock is taken, it releases the lock and calls freeInstance on
 * a non-null object before returning or throwing.
 */
package com.zennerel.pacs.dicom.loader.drivers;

import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.dicomproxy.ReadOnlyDICOMDataObjectProxy;
import com.torvodor.study.model.DICOMInstance;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.study.util.CacheFileLockManager;
import com.zennerel.pacs.dicom.loader.DICOMXLoadDriver;

import java.io.File;

import org.apache.log4j.Logger;

public final class DICOMXFileSystemCacheLoadDriver implements
		DICOMXLoadDriver<File> {

	private static final Logger itsLogger = Logger
			.getLogger(DICOMXFileSystemCacheLoadDriver.class);

	public DICOMXFileSystemCacheLoadDriver() {

	}

	@Override
	public final boolean loadNonImageData(File fileInstance,
			DICOMInstance loadFromDICOMInstance,
			DICOMInstance loadToDICOMInstance) throws Exception {

		// A null or nonexistent file and the null instances checked below are all rejected with
		// InterruptedException, before any lock is taken.
		if ((fileInstance == null) || (!fileInstance.exists())) {
			throw new InterruptedException("newInstance cannot be null ");
		}

		if (loadFromDICOMInstance == null) {
			throw new InterruptedException("loadFromDICOMInstance cannot be null ");
		}

		if (loadToDICOMInstance == null) {
			throw new InterruptedException("loadToDICOMInstance cannot be null ");
		}

		CacheFileLockManager.SharedCacheFileLock aLock = CacheFileLockManager
				.lockShared(fileInstance);

		Study study = null;
		// The study is reached through the owning series and supplies the cluster for a newly
		// opened proxy; with no series, the proxy gets a null cluster.
		Series series = loadFromDICOMInstance.getOwner();
		if (series != null) {
			study = series.getOwner();
		}

		final int length = 32736;

		DICOMDataObjectProxy dicomObject = null;
		String studyInstanceUID = null;
		String seriesInstanceUID = null;
		try {
			dicomObject = loadFromDICOMInstance.getDICOMObject();
			if (dicomObject == null) {
				// Load the full header if it is not yet loaded...
				dicomObject = new ReadOnlyDICOMDataObjectProxy(fileInstance
						.getAbsolutePath(), length,
						1,
						DICOMDataObjectProxy.areUnknownPrivateTagsAlwaysIgnored(),
						study == null ? null : study.getCluster(), true);
			
			}

			// When both arguments are equal by equals, setting the object once on the target is
			// enough.
			if (!loadFromDICOMInstance.equals(loadToDICOMInstance)) {
				loadFromDICOMInstance.setDICOMObject(dicomObject);
			}
			loadToDICOMInstance.setDICOMObject(dicomObject);

		} catch (DICOMProxyException anException) {
			Exception toThrow = null;
			toThrow = new Exception("Error reading DICOM file "
					+ fileInstance.getAbsolutePath() + " (file skipped)",
					anException);
			itsLogger.error(toThrow);
			throw toThrow;
		} finally {
			// Runs on success and failure alike; an exception other than DICOMProxyException skips
			// the wrapping and logging above but still passes through here.
			aLock.release();
			aLock = null;

			if (dicomObject != null) {
				dicomObject.freeInstance();
			}
		}

		return true;
	}

}
