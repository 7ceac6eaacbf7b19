package com.zennerel.pacs.dicom.loader;

import com.torvodor.study.model.DICOMInstance;
import com.torvodor.study.util.InputSource;

import java.io.IOException;
import java.util.Map;

/**
 * Fetches parts of a DICOM instance from a source described by T into a target of type V. Each
 * call carries a session UUID that implementations put in their log and error messages.
 */
public interface DICOMXDownloadDriver<T, V> {
	/**
	 * Retrieve DICOM header!
	 */
	public boolean downloadDicomHeader(String sessionUUID,
			DICOMInstance loadFromDICOMInstance, T sourcelocator,
			V targetInstance, boolean synthesizedDemo,
			Map<String, Object> requestContext)
			throws InterruptedException, Exception;

	/**
	 * Retrieve full DICOM file!
	 */
	boolean downloadFullDicom(String sessionUUID,
			DICOMInstance loadFromDICOMInstance, T sourcelocator,
			V targetInstance, Map<String, Object> requestContext)
			throws InterruptedException, Exception;

	/**
	 * Retrieve full lossless image file!
	 */
	public InputSource downloadLosslessImage(String sessionUUID,
			DICOMInstance loadFromDICOMInstance, T sourcelocator,
			V targetInstance) throws InterruptedException, IOException,
			Exception;

	/**
	 * Retrieve full lossy image file!
	 */
	public InputSource downloadLossyImage(String sessionUUID,
			DICOMInstance loadFromDICOMInstance, T sourcelocator,
			V targetInstance) throws InterruptedException, IOException,
			Exception;

	/**
	 * Retrieve full image file!
	 */
	public InputSource downloadFullImage(String sessionUUID,
			DICOMInstance loadFromDICOMInstance, T sourcelocator,
			V targetInstance) throws InterruptedException, IOException,
			Exception;

	/**
	 * Retrieve a frame!
	 */
	public InputSource downloadFrame(String sessionUUID,
			DICOMInstance loadFromDICOMInstance, T sourcelocator,
			V targetInstance) throws InterruptedException, IOException,
			Exception;

	/**
	 * Check if driver is in good operational state (e.g. able to connect to
	 * server)
	 * 
	 * @return best effort status
	 */
	boolean isDriverStateOK();
}
