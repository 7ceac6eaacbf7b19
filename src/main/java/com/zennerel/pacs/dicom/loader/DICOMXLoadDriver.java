/*
 * Declares one operation that loads non-image data from a T source between two DICOM instances.
 */
package com.zennerel.pacs.dicom.loader;

import com.torvodor.study.model.DICOMInstance;

public interface DICOMXLoadDriver<T> {

	boolean loadNonImageData(T fileInstance,
			DICOMInstance loadFromDICOMInstance,
			DICOMInstance loadToDICOMInstance) throws InterruptedException,
			Exception;

}
