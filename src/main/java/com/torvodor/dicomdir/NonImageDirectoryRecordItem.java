/*
 * Describes one DICOMDIR directory record item whose attributes come from a study-model
 * DICOMInstance or, when that is absent, from a DICOM data object read by attribute name. The
 * constructor needs at least one of the two sources and derives the referenced file ID by
 * stripping the DICOMDIR location from the full file path. Most getters try the instance first and
 * fall back to the data object. A DICOMProxyException is printed and the getter returns null.
 */
package com.torvodor.dicomdir;

import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.study.model.DICOMInstance;

/**
 * Class to get attributes of various type of directory items
 * such as IMAGE, PRESENTATION, SRDOC etc
 *
 */
public class NonImageDirectoryRecordItem extends DirectoryRecordSequenceItem
{
    //Relative path from the DICOMDIR file
    private String  itsReferencedFileID;

    //DICOMObject used to extract info when there is no DICOMInstance
    private DICOMDataObjectProxy itsDicomObject;

    //Full Path to the DICOM iamge file;
    private String  itsDicomImageFilePath;

    //DICOMInstance object to be used in case of images
    private DICOMInstance itsDicomInstance;

    /**
     * Constructor accepting various parameters
     *
     * @param theType - Type of the object
     * @param theDICOMInstance - DICOMIsntance object for images
     * @param theDICOMObject - DICOM object
     * @param theDicomImageFilePath - File path tomage
     * @param theDDRLocation - DICOMDIR location
     */
    public NonImageDirectoryRecordItem(String theType, DICOMInstance theDICOMInstance, DICOMDataObjectProxy theDICOMObject,
            String theDicomImageFilePath, String theDDRLocation)
    throws NullPointerException
    {

        super(theType);
        // Either source alone is enough; the exception is thrown only when both are null.
        if(theDICOMInstance == null && theDICOMObject == null)
        {
            throw new NullPointerException("DICOM instance and the object is empty");
        }
        
        // An empty DDR location is rejected here; a null one throws NullPointerException from the
        // length() call itself.
        if(theDDRLocation.length() == 0)
        {
            throw new NullPointerException("Referenced file ID is empty");
        }

        itsDicomInstance = theDICOMInstance;

        itsDicomImageFilePath = theDicomImageFilePath;

        // Every literal occurrence of the location followed by a backslash is removed, so location
        // C:\Export and path C:\Export\DICOM\IM0001 give the ID DICOM\IM0001. A path that does not
        // contain that text is kept unchanged.
        String aDDRLocation = theDDRLocation+"\\";
        itsReferencedFileID = theDicomImageFilePath.replace(aDDRLocation, "");

        itsDicomObject = theDICOMObject;
    }

    public String getReferencedFileID()
    {
        return itsReferencedFileID;
    }

    /**
     * Uses the instance's server-independent SOP instance UID, or else the data object's
     * SOPInstanceUID attribute. It returns null when the read fails or no source is set.
     */
    public String getReferencedSOPInstanceUIDInFile()
    {
        String aValue = null;
        if(itsDicomInstance != null)
        {
            aValue = itsDicomInstance.getServerIndependentSOPInstanceUID();
        }
        else
        {
            try
            {
                if(itsDicomObject != null)
                {
                    aValue = itsDicomObject.getString("SOPInstanceUID");
                }
            }
            catch(DICOMProxyException theE)
            {
                // Only the stack trace is printed; aValue stays null and is returned, so callers
                // see null rather than an exception.
                theE.printStackTrace();
            }
        }
        return aValue;
    }

    /**
     * The instance's SOP class UID wins when an instance is present; only otherwise is the
     * SOPClassUID attribute read.
     */
    public String getReferencedSOPClassUIDInFile()
    {
        String aValue = null;
        if(itsDicomInstance != null)
        {
            aValue = itsDicomInstance.getSOPClassUID();
        }
        else
        {
            try
            {
                if(itsDicomObject != null)
                {
                    aValue = itsDicomObject.getString("SOPClassUID");
                }
            }
            catch(DICOMProxyException theE)
            {
                theE.printStackTrace();
            }
        }

        return aValue;
    }

    public String getDicomImageFilePath()
    {
        return itsDicomImageFilePath;
    }

    /**
     * An instance gives its own image number; the ImageNumber attribute is read only when no
     * instance was supplied.
     */
    public String getImageNumber()
    {
        String aValue = null;
        if(itsDicomInstance != null)
        {
           aValue = itsDicomInstance.getImageNumber();
        }
        else
        {
            try
            {
                if(itsDicomObject != null)
                {
                    aValue = itsDicomObject.getString("ImageNumber");
                }
            }
            catch(DICOMProxyException theE)
            {
                theE.printStackTrace();
            }
        }
        return aValue;
    }

    /**
     * Same sources and result as getReferencedSOPInstanceUIDInFile.
     */
    public String getImageSOPInstanceUID()
    {
        String aValue = null;
        if(itsDicomInstance != null)
        {
          aValue = itsDicomInstance.getServerIndependentSOPInstanceUID();
        }
        else
        {
            try
            {
                if(itsDicomObject != null)
                {
                    aValue = itsDicomObject.getString("SOPInstanceUID");
                }
            }
            catch(DICOMProxyException theE)
            {
                theE.printStackTrace();
            }
        }
        return aValue;
    }

    /**
     * There is no instance branch, so an item built from an instance alone always returns null
     * here.
     */
    public String getImageType()
    {
        String aValue = null;
        try
        {
            if(itsDicomObject != null)
            {
                aValue = itsDicomObject.getString("ImageType");
            }
        }
        catch(DICOMProxyException theE)
        {
            theE.printStackTrace();
        }
        return aValue;
    }

    /**
     * With an instance present, its image date is returned as the content date; the ContentDate
     * attribute is read only without one.
     */
    public String getContentDate()
    {
        String aValue = null;
        if(itsDicomInstance != null)
        {
           aValue = itsDicomInstance.getImageDate();
        }
        else
        {
            try
            {
                if(itsDicomObject != null)
                {
                    aValue = itsDicomObject.getString("ContentDate");
                }
            }
            catch(DICOMProxyException theE)
            {
                theE.printStackTrace();
            }
        }
        return aValue;
    }

    /**
     * Mirrors getContentDate: the instance's image time, otherwise the ContentTime attribute.
     */
    public String getContentTime()
    {
        String aValue = null;
        if(itsDicomInstance != null)
        {
           aValue = itsDicomInstance.getImageTime();
        }
        else
        {
            try
            {
                if(itsDicomObject != null)
                {
                    aValue = itsDicomObject.getString("ContentTime");
                }
            }
            catch(DICOMProxyException theE)
            {
                theE.printStackTrace();
            }
        }
        return aValue;
    }
}
