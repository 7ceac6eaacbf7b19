/*
 * Builds the DICOM file for one image at a destination path, and rewrites SOP instance references
 * inside DICOM objects. constructDicomFileWithPixelData finds the image in the destination cache,
 * or fetches it from the source cache or the remote loader when it is absent. It then hands the
 * image to copyImage, which merges a demo header with compressed pixel data, edits or copies an
 * existing DICOM file, or decompresses through NDecompressor. The public fixSequence reads a file
 * with readP10File and walks six fixed tag hierarchies with the recursive private overload,
 * replacing ReferencedSOPInstanceUID values found in the map.
 */
package com.torvodor.dicomdir;

import com.torvodor.decompression.NDecompressor;
import com.torvodor.dicomproxy.DICOMAttributeModification;
import com.torvodor.dicomproxy.DICOMDataObjectEditor;
import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.dicomproxy.DICOMUtils;
import com.torvodor.dicomproxy.TransferSyntaxType;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.DICOMInstance;
import com.torvodor.study.model.Image;
import com.torvodor.study.util.FileLocator;
import com.torvodor.study.util.MimeTypeUtil;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.util.FileUtils;
import com.zennerel.mcw.MCattributeSet;
import com.zennerel.mcw.MCfile;
import com.zennerel.mcw.MCitem;
import com.zennerel.pacs.dicom.loader.RemoteDicomLoaderManager;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * 
 * The class <code>DicomDirUtil</code> is a helper class to assist in DICOM_DIR
 * generation and extraction.
 * 
 */
public class DicomDirUtil {
	
	private static Logger itsLogger = Logger.getLogger(DicomDirUtil.class);

	/**
	 * Create/Setup the entire DICOM file 
	 * 
	 * @return True or False if this construct was successful
	 * @throws Exception
	 */
	public static boolean constructDicomFileWithPixelData(boolean theSaveImagesInJ2K, boolean isLocalStudy, boolean isLossless, Image theImage, String theFilePath, String theAuthorization, FileLocator theFromCacheLocator, FileLocator theToCacheLocator, DICOMAttributeModification[] theModification)
		throws Exception {
		
		// Set only for a local study whose MIME type is ddr and whose file name has fewer than 9
		// characters and no dot; for example, DICOMDIR (8 characters) qualifies. Such a file is
		// then copied as is rather than merged with a demo header.
		boolean isDICOMDir = false;

		File anImageFile;
		// A local study locates its file through the destination locator's URL; any other study
		// uses the locator's cached-file path.
		if (isLocalStudy) {
			try {
				anImageFile = new File(theToCacheLocator.getImageFileURL().toURI().getPath());
			} catch (URISyntaxException anException) {
				itsLogger.warn(anException.getMessage());
				throw anException;
			}
			if ("ddr".equals(theImage.getMIMEType())) {
				String aFileName = anImageFile.getName();
				if (aFileName.length() < 9 && !aFileName.contains("."))
					isDICOMDir = true;
			}
		} else {
			// With a virtual location and a loaded DICOM object, the MIME type is rederived from
			// the object's TransferSyntaxUID and stored on the image, so the dcm checks below see
			// the new value.
			boolean isUsingVirtualLocation = !StringUtils.isNullOrEmpty(theImage.getOwner().getOwner().getVirtualLocation());		
			
			if (isUsingVirtualLocation && theImage.getDICOMObject() != null) {
				String aTransferSyntax = theImage.getDICOMObject().getString("TransferSyntaxUID");
	
				String aMIMEType = MimeTypeUtil.getMimeType(aTransferSyntax, theImage);
	
				theImage.setMIMEType(aMIMEType);
				itsLogger.debug("constructDicomFileWithPixelData(): Set the MIME type to the Image sopInstanceuID:" + theImage.getSOPInstanceUID() + " and MIME type: " + aMIMEType);
			}
			anImageFile = theToCacheLocator.getCachedImageFile().getAbsoluteFile();
		}
		String anImageFilename = anImageFile.getAbsolutePath();

		boolean isFileCreated = false;

		// An existing file decides between merging and copying, and a missing file is fetched only
		// for non-local studies. For a local study with no file, nothing is written and false is
		// returned.
		if (anImageFile.exists()) {
			// check if the original file is in another format: jpeg, jpeg2000, etc
			// if it's already in dicom format - skip unnecessary steps 
			if (!anImageFilename.toLowerCase().endsWith(".dcm") && !isDICOMDir && !"dcm".equals(theImage.getMIMEType())) {				
				File aDemoFile;
				if (isLocalStudy) {
					try {
						aDemoFile = new File(theToCacheLocator.getDemoFileURL().toURI().getPath());
					} catch (URISyntaxException anException) {
						itsLogger.warn(anException.getMessage());
						throw anException;
					}
				} else {
					aDemoFile = theToCacheLocator.getCachedDemoFile().getAbsoluteFile();
				}
				String aDemoFileName = aDemoFile.getAbsolutePath();

				// The pixel file is only usable together with an existing file whose name ends in
				// .demo; without one, a warning is logged and false is returned.
				if (aDemoFile.exists() && aDemoFileName.toLowerCase().endsWith(".demo")) {
					try {
						copyImage(theSaveImagesInJ2K, aDemoFileName, anImageFilename, theFilePath, isLossless, theModification);
						isFileCreated = true;
					} catch (Exception anException) {
						itsLogger.warn(anException.getMessage());
						throw anException;
					}
				} else {
					itsLogger.warn("Failed to construct DICOM File. No demo file or Invalid file extension." + aDemoFileName);
				}
				
			} else {
				// try to copy the file
				try {
					// A null demo name makes copyImage treat the source as an already complete
					// DICOM file.
					copyImage(theSaveImagesInJ2K, null, anImageFilename, theFilePath, isLossless, theModification);					
					isFileCreated = true;
				} catch (Exception anException) {
					itsLogger.warn(anException.getMessage());
					throw anException;
				}						
			}
		} else if (!isLocalStudy) {
			String aMIMEType = null;

			// The MIME type picks the fetch path: with a virtual location the image's stored value
			// is used, otherwise MimeTypeUtil computes it for the requested lossless or lossy
			// form.
			boolean hasVituralLocation = !StringUtils.isNullOrEmpty(theImage.getOwner().getOwner().getVirtualLocation());
			if (hasVituralLocation) {
				aMIMEType = theImage.getMIMEType();
			} else {
				MimeTypeUtil.MIMETypeInfo mimeTypeInfo = MimeTypeUtil.getMIMETypeInfo(theImage, isLossless, false);
				aMIMEType = mimeTypeInfo.getMimeType();
			}
			
			// Empty, dcm or ddr types are handled as whole DICOM files. Multi-frame images with a
			// virtual location are downloaded in full, single-frame dcm images go through
			// copyOrDownloadFullDICOMFile, and the rest go through copyOrDownloadImageFile. For
			// example, a 3-frame dcm image without a virtual location takes the last path.
			if (StringUtils.isNullOrEmpty(aMIMEType) || "dcm".equals(aMIMEType) ||"ddr".equals(aMIMEType))
			{
				try {
					if (hasVituralLocation && theImage.getNumberOfFrames() > 1)
					{
						isFileCreated = (RemoteDicomLoaderManager.getInstance().downloadFullDICOMFile(theImage, theToCacheLocator.getRootUrl(), theAuthorization, isLossless, true, null) != null);
					}
					else if ("dcm".equals(aMIMEType) && theImage.getNumberOfFrames() == 1)
					{
						isFileCreated = copyOrDownloadFullDICOMFile(isLossless, theImage, theAuthorization, theFromCacheLocator, theToCacheLocator);
					}
					else
					{
						isFileCreated = copyOrDownloadImageFile(theImage, theAuthorization, isLossless, true, theFromCacheLocator, theToCacheLocator);						
					}
					if (isFileCreated) {
						// copy the retrieved file to the destination
						copyImage(theSaveImagesInJ2K, null, theToCacheLocator.getCachedImageFile().getAbsolutePath(), theFilePath, isLossless, theModification);
					}
				} catch (Exception anException) {
					itsLogger.error("Unrecoverable error while retrieving DICOM file from cache or server. Cache = " + theFromCacheLocator.getCachedImageFile().getAbsolutePath() + ". URL = " + getQueryURL(theToCacheLocator, false), anException);
					throw anException;
				}	
			} else {
			
				// Other types are handled as a pixel file plus a demo header; only an image name
				// ending in .jp2, or one ending in .jpg with a demo name ending in .demo, is
				// accepted.
				File aDemoFile = theToCacheLocator.getCachedDemoFile().getAbsoluteFile();
				String aDemoFileName = aDemoFile.getAbsolutePath();

				if (anImageFilename.toLowerCase().endsWith(".jp2") || (anImageFilename.toLowerCase().endsWith(".jpg") && aDemoFileName.toLowerCase().endsWith(".demo"))) {

					// Retrieve image file
					try {
						// Success here is judged afterwards by whether the image file exists, not
						// by the returned value.
						copyOrDownloadImageFile(theImage, theAuthorization, isLossless, true, theFromCacheLocator, theToCacheLocator);
					} catch (Exception anException) {
						itsLogger.error("Unrecoverable error while retrieving DICOM Image file from cache or server. Cache = " + theFromCacheLocator.getCachedImageFile().getAbsolutePath() + ". URL = " + getQueryURL(theToCacheLocator, false), anException);
						throw anException;
					}
					
					// Retrieve header file
					if (anImageFile.exists()) {
						try {
							copyOrDownloadHeaderFile(theImage, theAuthorization, true, theFromCacheLocator, theToCacheLocator);
						} catch (Exception anException) {
							itsLogger.error("Unrecoverable error while retrieving DICOM header file from cache or server. Cache = " + theFromCacheLocator.getCachedImageFile().getAbsolutePath() + ". URL = " + getQueryURL(theToCacheLocator, true), anException);
							throw anException;
						}
					}
					
					// Create the DICOM file
					if (aDemoFile.exists()) {
						try {
							copyImage(theSaveImagesInJ2K, aDemoFileName, anImageFilename, theFilePath, isLossless, theModification);
							isFileCreated = true;
						} catch (DICOMProxyException anException) {
							itsLogger.warn(anException.getMessage());
							throw anException;
						}
					}
				} else {
					itsLogger.warn("Failed to construct DICOM File. Compression type not supported or Invalid demo file extension." + anImageFilename + aDemoFileName);
				}
			}
		}
		
		return isFileCreated;
	}
	
	

	/**
	 * Asks the remote loader for the full file using the destination locator's root URL, and
	 * counts a non-null result as success. When the two locators differ, the source cache's image
	 * file is then copied to the destination, and the copy's result becomes the return value.
	 */
	private static boolean copyOrDownloadFullDICOMFile(boolean isLossless, Image theImage, String theAuthorization, FileLocator theFromCacheLocator, FileLocator theToCacheLocator) throws InterruptedException,
			Exception, IOException {
		boolean isFileCreated;
		isFileCreated = (RemoteDicomLoaderManager.getInstance().downloadFullDICOMFile(theImage, theToCacheLocator.getRootUrl(), theAuthorization, isLossless, true, null) != null);
		if (isFileCreated && !theFromCacheLocator.equals(theToCacheLocator)) {
			isFileCreated = FileUtils.copy(theFromCacheLocator.getCachedImageFile(), theToCacheLocator.getCachedImageFile());
		}
		return isFileCreated;
	}

	/**
	 * Downloads into the source cache only when it has no cached image yet, so an existing cached
	 * copy is reused. The file is then copied to the destination when the locators are not equal;
	 * a failed download skips the copy and returns false.
	 */
	private static boolean copyOrDownloadImageFile(DICOMInstance dicomInstance, String authorization, boolean isLossless, boolean isUseCache, FileLocator fromCacheLocator, FileLocator toCacheLocator) throws InterruptedException,
			NullPointerException, IOException {
		boolean success = true;
		if (!fromCacheLocator.getCachedImageFile().exists()) {
			success = RemoteDicomLoaderManager.getInstance().downloadImageFileToDisk(dicomInstance, fromCacheLocator.getRootUrl(), authorization, isLossless, isUseCache);			
		}
		if (success && !fromCacheLocator.equals(toCacheLocator)) {
			success = FileUtils.copy(fromCacheLocator.getCachedImageFile(), toCacheLocator.getCachedImageFile());
		}

		return success;
	}
	
	/**
	 * Follows the same pattern for the demo header: it is downloaded only when the source cache
	 * lacks it, using the destination locator's root URL, then copied across when the locators
	 * differ.
	 */
	private static boolean copyOrDownloadHeaderFile(DICOMInstance dicomInstance, String authorization, boolean isUseCache, FileLocator fromCache, FileLocator toCache) throws InterruptedException, Exception {
		boolean success = true;
		if (!fromCache.getCachedDemoFile().exists()) {
			success = RemoteDicomLoaderManager.getInstance().downloadDICOMHeader(dicomInstance, toCache.getRootUrl(), authorization, isUseCache, true, null);			
		}
		if (success && !fromCache.equals(toCache)) {
			success = FileUtils.copy(fromCache.getCachedDemoFile(), toCache.getCachedDemoFile());
		}
		return success;
	}

	/**
	 * Writes theDestFileName in one of four ways. With J2K saving and a demo name, header and
	 * pixels are combined under a transfer syntax chosen from the extension and the lossless flag.
	 * With J2K saving and no demo, the existing file is edited with the modifications or copied
	 * unchanged. Without J2K saving, NDecompressor.decompressImage receives the same arguments.
	 */
	private static void copyImage(boolean theSaveImagesInJ2K, String theDemoFileName, String theImageFileName, String theDestFileName, boolean isLossless, DICOMAttributeModification[] theModifications) throws Exception {		
		if (theSaveImagesInJ2K) {
			if (theDemoFileName != null && theDemoFileName.length() != 0) {
				TransferSyntaxType.ImageType imageType = TransferSyntaxType.ImageType.JPEG2000;
				// Names ending in neither .jp2 nor .jpg keep the JPEG2000 default.
				if (theImageFileName.toLowerCase().endsWith(".jp2"))
					imageType = TransferSyntaxType.ImageType.JPEG2000;
				else if (theImageFileName.toLowerCase().endsWith(".jpg"))
					imageType = TransferSyntaxType.ImageType.JPEG;

				String ts = TransferSyntaxType.getTransferSyntaxUID(imageType, isLossless?TransferSyntaxType.CompressionType.LOSSLESS:TransferSyntaxType.CompressionType.LOSSY);
								
				// The tile-part correction runs only in integrated mode, for the one transfer
				// syntax UID tested, and while the preference (default true) is on. It works on a
				// .fix.jp2 copy so the cached image itself is left unchanged.
				if (PreferenceManager.getInstance().getServerConfiguration().isIntegratedMode() &&
					ts.equals("1.2.840.10008.1.2.4.91") && 
					PreferenceManager.getInstance().getServerConfiguration().getBooleanPref("Pacs.Viewer.CDBurn.CorrectSOTMarkerSegmentDataLength", true)) {
					String tempImageFileName = theImageFileName.replace(".jp2", ".fix.jp2");
					boolean modifiedJp2File = false;
					try {
						// An existing .fix.jp2 from an earlier call is reused instead of copied
						// again; a copy failure is logged and the correction is skipped.
						modifiedJp2File = new File(tempImageFileName).exists() || FileUtils.copy(theImageFileName, tempImageFileName);
					}
					catch (Exception ex) {
						itsLogger.error("File " + theImageFileName + " cannot be copied to " + tempImageFileName);
					}
					if (modifiedJp2File) {
						NDecompressor aDecoder = new NDecompressor(1);
						NDecompressor.JP2TilePartHandler handler = aDecoder.new JP2TilePartHandler();
						// checkTilePartHeader fills the handler. A write happens only when a
						// change is needed and the position is positive; otherwise the temporary
						// copy is deleted and the original name is kept.
						if (aDecoder.checkTilePartHeader(tempImageFileName, handler) && handler.hasToBeModified() && handler.getPosition() > 0) {
							try {
								// Mode rws writes content and metadata synchronously. Four bytes
								// from the handler's value are written at its position, after
								// which the corrected copy replaces the input name.
								RandomAccessFile accessor = new RandomAccessFile(tempImageFileName, "rws");
								accessor.seek(handler.getPosition());
								byte[] byteValue = handler.getValue();
								for (int i = 0; i < 4; ++i) {
									accessor.writeByte(byteValue[i]);
								}
								accessor.close();
								theImageFileName = tempImageFileName;
							}
							catch (Exception ex) {
								itsLogger.error("The jp2 file was not corrected", ex);						
							}
						}
						else {
							try {
								// A failed delete is ignored; the original file is used either
								// way.
								FileUtils.delete(tempImageFileName);
							}
							catch (Exception ex2) {}
						}
					}
				}
				DICOMUtils.constructDICOMFile(theDemoFileName, theImageFileName, theDestFileName, ts, theModifications);
			} else if (theModifications != null && theModifications.length > 0){
				// no demo info: means existing DICOM file
				DICOMDataObjectEditor anEditor = new DICOMDataObjectEditor();
				anEditor.setModifications(theModifications);
				anEditor.applyChanges(new File(theImageFileName), new File(theDestFileName));
			} else if (!FileUtils.copy(theImageFileName, theDestFileName)) {
				// just copy
				throw new IOException("Failed to copy image file " + theImageFileName + " to " + theDestFileName);
			}
		} else {
			// The demo name may be null here, as when an existing DICOM file is copied, and is
			// passed on as given.
			NDecompressor.decompressImage(theDemoFileName, theImageFileName, theDestFileName, theModifications);
		}
	}

	/**
	 * Used only in error log messages. With virtual locations it returns the root URL; otherwise
	 * it returns the demo or image file URL in external form, or null when that URL is null.
	 */
	private static String getQueryURL(FileLocator theFileLocator, boolean isDemoFile) {
		String aQueryURL = null;
		if (theFileLocator.isVirtualLocationsSpecified()) {
			aQueryURL = theFileLocator.getRootUrl();
		} else {
			URL aFileURL = null;

			if (isDemoFile) {
				aFileURL = theFileLocator.getDemoFileURL();
			} else {
				aFileURL = theFileLocator.getImageFileURL();
			}

			if (aFileURL != null) {
				aQueryURL = aFileURL.toExternalForm();
			}
		}

		return aQueryURL;
	}
	
    
    // DICOM tags: ReferencedSeriesSequence, ReferencedImageSequence
    private static final int[] REFERENCED_SERIES_SEQUENCE_HIERARCHY = new int[] {0x00081115, 0x00081140};
    // DICOM tags: CurrentRequestedProcedureEvidenceSequence, ReferencedSeriesSequence, ReferencedSOPSequence
    private static final int[] CURRENT_REQUESTED_PROCEDURE_EVIDENCE_SEQUENCE_HIERARCHY = new int[] {0x0040A375, 0x00081115, 0x00081199};
    // DICOM tags: ContentSequence, ReferencedSOPSequence, ReferencedSOPSequence
    private static final int[] CONTENT_SEQUENCE_HIERARCHY = new int[] {0x0040A730, 0x00081199, 0x00081199};
    // DICOM tags: SoftcopyVOILUTSequence, ReferencedImageSequence
    private static final int[] SOFTCOPY_VOI_LUT_SEQUENCE_HIERARCHY = new int[] {0x00283110, 0x00081140};
    // DICOM tags: GraphicAnnotationSequence, ReferencedImageSequence
    private static final int[] GRAPHIC_ANNOTATION_SEQUENCE_HIERARCHY = new int[] {0x00700001, 0x00081140};
    // DICOM tags: DisplayedAreaSelectionSequence, ReferencedImageSequence
    private static final int[] DISPLAYED_AREA_SELECTION_SEQUENCE_HIERARCHY = new int[] {0x0070005A, 0x00081140};
	
	/**
	 * Returns the modified in-memory file only when at least one reference was replaced. An empty
	 * map, any exception, or no change yields null, and nothing is written to disk here.
	 */
	public static MCfile fixSequence(File file, HashMap<String, String> originalToLossySOPUIDMap) {
		MCfile p10File = null;
        boolean isFixed = false;
        try {
        	if (originalToLossySOPUIDMap.isEmpty()) {
        		return null;
        	}
        	
        	p10File = new MCfile();
        	p10File.readP10File(file.getCanonicalPath());
        	
            isFixed = fixSequence(p10File, REFERENCED_SERIES_SEQUENCE_HIERARCHY, originalToLossySOPUIDMap);
        	// Each hierarchy result is kept in its own variable so every hierarchy is processed;
        	// writing isFixed || fixSequence(...) would short-circuit and skip the remaining
        	// hierarchies once one had changed.
        	boolean isEvidenceSeqFixed = fixSequence(p10File, CURRENT_REQUESTED_PROCEDURE_EVIDENCE_SEQUENCE_HIERARCHY, originalToLossySOPUIDMap);
        	isFixed = isFixed || isEvidenceSeqFixed;
        	boolean isContentSeqFixed = fixSequence(p10File, CONTENT_SEQUENCE_HIERARCHY, originalToLossySOPUIDMap);
        	isFixed = isFixed || isContentSeqFixed;
        	boolean isVOILUTFixed = fixSequence(p10File, SOFTCOPY_VOI_LUT_SEQUENCE_HIERARCHY, originalToLossySOPUIDMap);
        	isFixed = isFixed || isVOILUTFixed;
        	boolean isGASeqFixed = fixSequence(p10File, GRAPHIC_ANNOTATION_SEQUENCE_HIERARCHY, originalToLossySOPUIDMap);
        	isFixed = isFixed || isGASeqFixed;
        	boolean isDisplayAreaSeqFixed = fixSequence(p10File, DISPLAYED_AREA_SELECTION_SEQUENCE_HIERARCHY, originalToLossySOPUIDMap);
        	isFixed = isFixed || isDisplayAreaSeqFixed;
        } catch (Exception theException) {
        	p10File = null;
        	itsLogger.error("Error while modifying sequecne", theException); 
        }
        
        if (!isFixed) {
        	p10File = null;
        }
        return p10File;
	}

	// 0x00081155 is the DICOM tag ReferencedSOPInstanceUID
	private static boolean fixSequence(MCattributeSet item, int[] sequenceHierarchy, HashMap<String, String> originalToAcualSOPuidMap) {
    	boolean isFixed = false;
    	// At every level the item's own ReferencedSOPInstanceUID is replaced when the map gives a
    	// different value; an unmapped or identical UID is left alone.
    	if (item != null && item.contains(0x00081155)) {
    		String referencedSopInstanceUid = item.getStringValue(0x00081155, 0);
    		String actualSopUID = originalToAcualSOPuidMap.get(referencedSopInstanceUid);
    		if (actualSopUID != null && !actualSopUID.equals(referencedSopInstanceUid)) {
    			isFixed = true;
    			item.setValue(0x00081155, actualSopUID);
    		}
    	}
    	
    	// The first tag is then read as a sequence, and each of its items is visited with the
    	// remaining tags. For CONTENT_SEQUENCE_HIERARCHY, the root, the ContentSequence items and
    	// two nested levels of ReferencedSOPSequence items are each checked; an empty hierarchy
    	// ends the recursion.
    	if (sequenceHierarchy.length > 0) {
    		int tag = sequenceHierarchy[0];
    		int[] nextSequenceHierarchy = new int[sequenceHierarchy.length - 1];
    		if (nextSequenceHierarchy.length > 0) {
    			System.arraycopy(sequenceHierarchy, 1, nextSequenceHierarchy, 0, nextSequenceHierarchy.length);
    		}
			// A null item counts as having zero items, so the loop is skipped.
			int itemCount = item == null ? 0 : item.getValueCount(tag);
	    	for (int i = 0; i < itemCount; i++) {
	    		MCitem sequenceItem = (MCitem) item.getValue(tag, i);
	        	if (sequenceItem != null) {
	        		// The recursive call comes before the OR so every item is visited even after
	        		// an earlier change.
	        		boolean isSeqFixed = fixSequence(sequenceItem, nextSequenceHierarchy, originalToAcualSOPuidMap);
	        		isFixed = isFixed || isSeqFixed;
	        	}
	    	}
	    }
        return isFixed;
    }	
	
}
