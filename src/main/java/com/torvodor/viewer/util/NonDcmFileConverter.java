package com.torvodor.viewer.util;

import com.torvodor.decompression.NDecompressor;
import com.torvodor.dicomproxy.DICOMLibProxy;
import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.dicomproxy.MUIDFactoryProxy;
import com.torvodor.dicomproxy.ReadWritableDICOMDataObjectProxy;
import com.torvodor.dicomproxy.TransferSyntaxType;
import com.torvodor.dicomproxy.VRProxy;
import com.torvodor.io.SeekableInputStream;
import com.torvodor.study.model.StudyInfo;
import com.torvodor.study.query.FileStudyInfoQuery;
import com.torvodor.study.util.InputSource;
import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.util.DICOMDateFormat;
import com.torvodor.util.DICOMTimeFormat;
import com.torvodor.viewer.command.util.SecondaryCaptureUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Date;
import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * <code>NonDcmFileConverter</code> is used to convert JPEG2000 and JPEG
 * files to DICOM secondary capture files.
 */
public class NonDcmFileConverter {

    private static final Logger logger = Logger.getLogger(NonDcmFileConverter.class);
    
    private File nonDcmTempDir;


    /**
     * Constructor.
     */
    public NonDcmFileConverter() {
        // On failure nonDcmTempDir may stay null; convertJpegsToDcmStudy then fails at first use
        // and returns null.
        try {
            nonDcmTempDir = TorvodorApplicationDirectoryLocator.getNonDcmTempFolder();
            DICOMLibProxy.initializeDICOMLib(TorvodorApplicationDirectoryLocator.getViewerJarPath());
        } catch (FileNotFoundException e) {
            logger.error("Could not create temporary directory for image conversion", e);
        } catch (DICOMProxyException e) {
            logger.error("Could not initialize the DICOM library", e);
        }
    }

    public File getNonDcmFileTempFolder() {
        return nonDcmTempDir;
    }

    /**
     * Empty the temporary directory and copy a list of JPEG or JPEG2000 files
     * into it.  This function then converts all the images into DICOM secondary
     * capture files of one new study and returns the <code>StudyInfo</code>
     * queried from those files.
     * 
     * @param jpegFiles A list of JPEG and JPEG2000 files to process.
     * @return the new study, or null if the conversion failed
     */
    public StudyInfo convertJpegsToDcmStudy(LinkedList<File> jpegFiles) {
    	StudyInfo newStudyInfo = null;
    	ReadWritableDICOMDataObjectProxy ddo = null;
        File tempFile = null;
        try {
            // One study UID is shared by all converted files; each file gets its own series and
            // SOP instance UIDs.
            String studyInstanceUID = MUIDFactoryProxy.getUID();

            // list() returns null when the path is not a directory or cannot be read; clearing the
            // folder first leaves only this call's output for the query.
            if(nonDcmTempDir.list() != null){
            	File[] filelist=nonDcmTempDir.listFiles();
            	for(int i=0;i<filelist.length;i++){
            		filelist[i].delete();
            	}
            }
        	
        	for (File currentFile : jpegFiles) {
	            // Create UIDs to be used for each DICOM file
	            String seriesInstanceUID = MUIDFactoryProxy.getUID();
	            String sopInstanceUID = MUIDFactoryProxy.getUID();
	            
	            // Generate a name for the file in the temporary directory
	            String baseFilePath = nonDcmTempDir.getAbsolutePath()+File.separator;
	            String fullFileName = currentFile.getName();
	            // A name without a dot makes lastIndexOf return -1 and substring throw, which ends
	            // the whole conversion with a null result.
	            String fileName = fullFileName.substring(0, fullFileName.lastIndexOf('.'));
	            tempFile = new File(baseFilePath + fullFileName);
	            
	            // Copy the original file to the temp directory
	            FileUtils.copy(currentFile, tempFile);
	            
	            // Prepare the DICOM attributes of the secondary capture file
	            if (ddo != null) {
	                ddo.freeInstance();
	                ddo = null;
	            }
	            ddo = new ReadWritableDICOMDataObjectProxy();
	                        
	            // One timestamp feeds both Study Date and Study Time so they agree.
	            Date currentDateTime = new Date();
	            ddo.replaceVR(VRProxy.getVR(ddo, 0x0020000D /* Study Instance UID */, studyInstanceUID));
	            ddo.replaceVR(VRProxy.getVR(ddo, 0x00080020 /* Study Date */, DICOMDateFormat.format(currentDateTime)));
	            ddo.replaceVR(VRProxy.getVR(ddo, 0x00080030 /* Study Time */, DICOMTimeFormat.format(currentDateTime)));
	            // These attributes are written with empty values rather than left out.
	            ddo.replaceVR(VRProxy.getVR(ddo, 0x00200010 /* Study ID */, ""));
	            ddo.replaceVR(VRProxy.getVR(ddo, 0x00080050 /* Accession Number */, ""));
	            ddo.replaceVR(VRProxy.getVR(ddo, 0x0020000E /* Series Instance UID */, seriesInstanceUID));
	            ddo.replaceVR(VRProxy.getVR(ddo, 0x0008103E /* Series Description */, ""));
	            ddo.replaceVR(VRProxy.getVR(ddo, 0x00082111 /* Derivation Description */, ""));
	            ddo.replaceVR(VRProxy.getVR(ddo, 0x00080060 /* Modality */, "OT"));
	            ddo.replaceVR(VRProxy.getVR(ddo, 0x00080018 /* SOP Instance UID */, sopInstanceUID));
	                                 
	            // Decode the pixel data using the transfer syntax matching the file type;
	            // files that are neither JPEG nor JPEG2000 are skipped.
	            TransferSyntaxType.ImageType imageType = null;
	            if (FileUtils.isJPEG(tempFile)) {
	                imageType = TransferSyntaxType.ImageType.JPEG;
	            } else if (FileUtils.isJP2(tempFile)) {
	                imageType = TransferSyntaxType.ImageType.JPEG2000;
	        	} else {
	        		logger.error("File " + tempFile.toString() + " is not a valid JPEG and will be skipped.");
	        		// A skipped file produces no DICOM output, so the study may hold fewer
	        		// instances than files given.
	        		continue;
	        	}

                // The decoder writes into the native handle; unlocking in finally releases it even
                // if decoding throws.
                long ddoHandle = ddo.lockHandle();
                try {
                	retrievePixelData(tempFile, ddoHandle, imageType);
                }
                finally {
                    if (ddoHandle != 0) {
                        ddo.unlockHandle();

                        ddoHandle = 0L;
                    }
                }

	            SecondaryCaptureUtils.addMiscellaneousInformation(ddo);
	            
	            // Ensure that the filename to be used for this DICOM file is unique
	            StringBuilder uniqueDCMFilePath = new StringBuilder();
	            String suffixToMakeUnique = "";
	            int suffix = 0;
	            File destDCMFile;
	            // Tries name.dcm, then name(0).dcm, name(1).dcm, and so on until no existing file
	            // has the name.
	            while (true) {
		            uniqueDCMFilePath.append(baseFilePath);
		            uniqueDCMFilePath.append(fileName);
		            uniqueDCMFilePath.append(suffixToMakeUnique);
		            uniqueDCMFilePath.append(".dcm");
		            destDCMFile = new File(uniqueDCMFilePath.toString());
		            if (!destDCMFile.exists()) {
			            break;
		            }
		            suffixToMakeUnique = "("+suffix+")";
		            suffix++;
		            uniqueDCMFilePath = new StringBuilder();
	            }
	            
	            // Save the DICOM file to the unique location setup earlier.
	            ddo.saveToFile(destDCMFile.getAbsolutePath());
        	}
            
            // Query the converted files for the new study.
            FileStudyInfoQuery aQuery = new FileStudyInfoQuery(nonDcmTempDir, studyInstanceUID);
            // The query reads back only files carrying this call's study UID.
            newStudyInfo = aQuery.execute();

        } catch (Exception e) {
            logger.error("Could not convert JPEGs to a DICOM study", e);
        } finally {
        	if (tempFile != null) {
        		tempFile.delete();
        	}
        	
        	if(ddo != null) {
        	    ddo.freeInstance();
        	}
        }
    	
        return newStudyInfo;
    }
	
	/**
	 * Decode the pixel data of an image file into a DICOM data object using the
	 * appropriate transfer syntax depending on whether the image type is JPEG or JPEG 2000.
	 *  
	 * @param jpegFile The file to load the compressed pixel data from.
	 * @param ddoHandle This <code>DICOMDataObject</code> handle to insert the pixel data into.
	 * @param imageType The ImageType to determine the transfer syntax for decompression.
	 * @throws Exception
	 */
	private void retrievePixelData(File jpegFile, long ddoHandle, TransferSyntaxType.ImageType imageType) throws Exception {
		try {
			SeekableInputStream sis = new InputSource(jpegFile).getSeekableInputStream();
			NDecompressor nd = new NDecompressor(1);
			NDecompressor.DecomprResult dr = new NDecompressor.DecomprResult();
			nd.decodeOrtho(sis, (imageType.equals(TransferSyntaxType.ImageType.JPEG) ? 1 : 2), false, ddoHandle, null, 1, dr);
			sis.close();
			logger.debug("Decompression of file "+ jpegFile.toString() + ": " + dr.Message);
		} catch (Exception e) {
			logger.error("Conversion of file "+jpegFile.toString()+"failed.");
			// Rethrown so the caller's catch ends the conversion and returns null.
			throw e;
		}
	}
}
