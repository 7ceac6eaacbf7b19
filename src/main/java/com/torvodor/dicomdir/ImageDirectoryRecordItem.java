package com.torvodor.dicomdir;

import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.study.model.Image;
import com.torvodor.util.StringUtils;

/**
 * Image/frame (or single value multiframe image) in a DICOMDIR
 */
public class ImageDirectoryRecordItem extends DirectoryRecordSequenceItem {
    private Image itsImage;
    private String itsReferencedFileID;
    private DICOMDataObjectProxy itsDicomObject;
    private String itsDicomImageFilePath;
    private String itsImageType;
    private String itsReferencedSopInstanceUID;

    
    /**
     * Create a new image record based on data from an image in a study.
     * @param theImage
     * @param theDicomImageFilePath
     * @param theDDRLocation 
     * @throws NullPointerException if Image object is null or referenced file ID is empty
     */
    public ImageDirectoryRecordItem(Image theImage, String theDicomImageFilePath, String theDDRLocation) 
        throws NullPointerException
    {
        // Records an IMAGE directory record.
        super("IMAGE");
        
        if (theImage == null)
            throw new NullPointerException("Image object is empty");
        // An empty location is rejected with NullPointerException. A null location also throws it,
        // from length().
        if (theDDRLocation.length() == 0)
            throw new NullPointerException("Referenced file ID is empty");
        
        itsImage = theImage;
        itsDicomImageFilePath = theDicomImageFilePath;
        
        // The referenced file ID is the image path relative to the DICOMDIR location
        String aDDRLocation = theDDRLocation + "\\";
        // For example, "D:\out\IMAGES\I1" with location "D:\out" gives "IMAGES\I1". replace
        // removes every occurrence, not only a leading one.
        itsReferencedFileID = theDicomImageFilePath.replace(aDDRLocation, "");
                
        itsDicomObject = theImage.getDICOMObject();
        
        // A DICOMProxyException, or a missing DICOM object, leaves image type and SOP instance UID
        // null. The UID getters then fall back to the Image.
        try {
            if(itsDicomObject!=null) {            
                itsImageType = itsDicomObject.getString("ImageType");
                // (0008,0018) SOP Instance UID
                itsReferencedSopInstanceUID =  itsDicomObject.getString(524312);
            }
        } catch (DICOMProxyException e) {
            e.printStackTrace();
        }
        
        
    }
    
    public String getReferencedFileID() { return itsReferencedFileID; }
    
    public String getReferencedSOPInstanceUIDInFile() { 
        // If the file has no UID, the image's server-independent SOP instance UID is used instead.
        return StringUtils.isNullOrEmpty(itsReferencedSopInstanceUID)==true?itsImage.getServerIndependentSOPInstanceUID():itsReferencedSopInstanceUID; 
    }
    
    public String getReferencedSOPClassUIDInFile() { return itsImage.getSOPClassUID(); }
    
    public String getDicomImageFilePath() { return itsDicomImageFilePath; }
    
    public String getImageNumber() { return itsImage.getImageNumber(); }

    public String getImageSOPInstanceUID() { return StringUtils.isNullOrEmpty(itsReferencedSopInstanceUID )==true?itsImage.getServerIndependentSOPInstanceUID():itsReferencedSopInstanceUID; }

    public String getImageType() { return itsImageType; }
    public String getContentDate() { return itsImage.getImageDate(); }
    public String getContentTime() { return itsImage.getImageTime(); }
}
