package com.torvodor.viewer.util;

import com.torvodor.decompression.Renderable;
import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.dicomproxy.ReadWritableDICOMDataObjectProxy;
import com.torvodor.dicomproxy.VRProxy;
import com.torvodor.study.model.Study;
import com.torvodor.util.DICOMDateFormat;
import com.torvodor.util.DICOMTimeFormat;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Builds a Secondary Capture DICOM object from a Study and a BufferedImage. Each instance lives
 * only for one createDCM call.
 */
public class BufferedImageToDCM
{
	private Study itsStudy;
	private BufferedImage itsBufferedImage;

	private static Logger itsLogger = Logger.getLogger(BufferedImageToDCM.class);
	
	/**
     * Constructor for this class 
     */
	private BufferedImageToDCM(Study theStudy,BufferedImage theImage)
	{
		itsStudy = theStudy;
		itsBufferedImage = theImage;
	}

	/**
	 * method to create the dicom data object information from the given information
	 * @param theStudy the study supplying patient and study information
	 * @param theImage the image supplying the pixel data
	 * @param theSOPInsUID sop instance id for the object
	 * @param theSeriesInsUID the series instance id
	 * @param theModality modality 
	 * @param theSeriesDescription series description
	 * @return {@link DICOMDataObjectProxy}
	 */
	public static ReadWritableDICOMDataObjectProxy createDCM(Study theStudy, BufferedImage theImage,String theSOPInsUID,String theSeriesInsUID,String theModality,String theSeriesDescription) throws Exception
	{
		BufferedImageToDCM bufferedImageToDCM = new BufferedImageToDCM(theStudy,theImage);
		ReadWritableDICOMDataObjectProxy aDDO = new ReadWritableDICOMDataObjectProxy();
		
		// Pixel data goes first, so an unsupported image type throws before any patient or study
		// tags are written.
		bufferedImageToDCM.addPixelDataToDDO(aDDO, bufferedImageToDCM.getImage());
		bufferedImageToDCM.addPatientInformation(aDDO, bufferedImageToDCM.getStudy());
		bufferedImageToDCM.addStudyInformation(aDDO, bufferedImageToDCM.getStudy());
		bufferedImageToDCM.addContentCreationModule(aDDO);
		bufferedImageToDCM.addGeneralInformation(aDDO,theSOPInsUID,theSeriesInsUID,theSeriesDescription,theModality);
		// This only clears this helper's references. The returned object belongs to the caller;
		// saveDICOMFile releases it with freeInstance.
		bufferedImageToDCM.dispose();
		return aDDO;
	}

	/**
	 * @return the study used for the dicom object
	 */
	private Study getStudy()
	{
		return itsStudy;
	}

	/**
	 * Converts the image into 8 bit pixel data (RGB or MONOCHROME2) and adds it to the dicom object
	 * @param theDDO the dicom object to update
	 * @param theCapturedImage the image to convert
	 */
	private void addPixelDataToDDO(ReadWritableDICOMDataObjectProxy theDDO,BufferedImage theCapturedImage)  throws Exception
	{
		ByteBuffer bufferData = null;
		int type = theCapturedImage.getType();
		int width = theCapturedImage.getWidth();
		int height = theCapturedImage.getHeight();
		
		switch (type)
		{
		case BufferedImage.TYPE_INT_RGB:
		case BufferedImage.TYPE_INT_BGR:
		case BufferedImage.TYPE_3BYTE_BGR:
		case BufferedImage.TYPE_USHORT_565_RGB:
		case BufferedImage.TYPE_USHORT_555_RGB:
		{
			// Three bytes per pixel, interleaved R,G,B, row by row. For example, 640x480 gives
			// 921600 bytes.
			bufferData = ByteBuffer.allocate(width * height * 3);
			for (int y = 0; y < height; y++)
			{
				for (int x = 0; x < width; x++)
				{
					// getRGB always returns packed 8-bit ARGB in the default color model, whatever
					// the storage layout is. This is why the BGR, 565 and 555 types can share this
					// loop.
					int rgb = theCapturedImage.getRGB(x, y);
					int red = (rgb >> 16) & 0xff;
					bufferData.put((byte) red);
					int green = (rgb >> 8) & 0xff;
					bufferData.put((byte) green);
					int blue = rgb & 0xff;
					bufferData.put((byte) blue);
				}
			}
			bufferData.flip();
			addPixelRelatedInformation(theDDO,bufferData,(short)height,(short)width,Renderable.PhotometricInterpretationType.RGB.toString(),(short)8,(short)8,(short)3);
			break;
		}
		case BufferedImage.TYPE_INT_ARGB:
		case BufferedImage.TYPE_INT_ARGB_PRE:
		case BufferedImage.TYPE_4BYTE_ABGR:
		case BufferedImage.TYPE_4BYTE_ABGR_PRE:
		{
			// Alpha is dropped: only the low 24 bits of each pixel are written. The buffer size
			// and byte order match the opaque branch.
			bufferData = ByteBuffer.allocate( width*height*3);
			// Here x counts rows and y counts columns. getRGB(y, x) therefore still walks row by
			// row.
			for(int x=0;x<height;x++)
			{
				for(int y=0;y<width;y++)
				{
					int rgb = theCapturedImage.getRGB(y, x);
					int red = (rgb >> 16) & 0xff;
					bufferData.put((byte)red);
					int green = (rgb >> 8) & 0xff;
					bufferData.put((byte)green); 
					int blue = rgb & 0xff;
					bufferData.put((byte)blue);
				}
			}
			bufferData.flip();
			addPixelRelatedInformation(theDDO,bufferData,(short)height,(short)width,Renderable.PhotometricInterpretationType.RGB.toString(),(short)8,(short)8,(short)3);
			break;
		}
		case BufferedImage.TYPE_BYTE_GRAY:
		{
			// getData copies the raster, and its bytes are used as they are: one unsigned byte per
			// pixel, one sample, MONOCHROME2.
			byte[] aByteArray = ((DataBufferByte) theCapturedImage.getData().getDataBuffer()).getData();
			bufferData = ByteBuffer.allocate(aByteArray.length);
			bufferData.put(aByteArray);
			bufferData.flip();
			addPixelRelatedInformation(theDDO,bufferData,(short)height,(short)width,Renderable.PhotometricInterpretationType.MONOCHROME2.toString(),(short)8,(short)8,(short)1);
			break;
		}
		default:
			// Types not listed here are rejected. Examples are indexed, binary and 16-bit gray.
			// saveDICOMFile turns this into a logged false return.
			throw new Exception("Unsupported image type "+type);
		} 
	}

	/**
	 * TODO add the other fields if needed
	 * @param theDDO
	 * @param theBuffer
	 * @param theRows
	 * @param theColumns
	 */
	private void addPixelRelatedInformation(ReadWritableDICOMDataObjectProxy theDDO, ByteBuffer theBuffer, short theRows,short theColumns, String thePhotometricValue, short theBitsStored,short theBitsAllocated, short theSamplePerPixel)  throws DICOMProxyException
	{
		theDDO.replaceVR(VRProxy.getVR(theDDO, 0x00280010, theRows)); // Rows
		theDDO.replaceVR(VRProxy.getVR(theDDO, 0x00280011, theColumns)); // Columns
		theDDO.replaceVR(VRProxy.getVR(theDDO, 0x7FE00010, theBuffer)); // Pixel Data
		// Planar Configuration 0 means color-by-pixel, which matches the R,G,B interleave written
		// above.
		theDDO.replaceVR(VRProxy.getVR(theDDO, 0x00280006, (short)0)); // Planar Configuration
		// Pixel Representation 0 marks the samples as unsigned.
		theDDO.replaceVR(VRProxy.getVR(theDDO, 0x00280103, (short)0)); // Pixel Representation
		theDDO.replaceVR(VRProxy.getVR(theDDO, 0x00280004, thePhotometricValue)); // Photometric Interpretation
		theDDO.replaceVR(VRProxy.getVR(theDDO, 0x00280101, theBitsStored)); // Bits Stored
		theDDO.replaceVR(VRProxy.getVR(theDDO, 0x00280100, theBitsAllocated)); // Bits Allocated
		// High Bit is one below Bits Allocated, for example 8 gives 7.
		theDDO.replaceVR(VRProxy.getVR(theDDO, 0x00280102, (short)(theBitsAllocated-1))); // High Bit
		theDDO.replaceVR(VRProxy.getVR(theDDO, 0x00280002, theSamplePerPixel)); // Samples per Pixel
	}

	/**
	 * @param theDDO
	 * @param theStudy 
	 */
	private void addPatientInformation(ReadWritableDICOMDataObjectProxy theDDO, Study theStudy)  throws Exception
	{
		// Each add method rejects a null or invalid object before writing any tag.
		if(theDDO!=null && theDDO.isValid())
		{
			theDDO.replaceVR(VRProxy.getVR(theDDO, 0x00100010, theStudy.getPatientName())); // Patient's Name
			theDDO.replaceVR(VRProxy.getVR(theDDO, 0x00100021, theStudy.getPtIDIssuer())); // Issuer of Patient ID
			theDDO.replaceVR(VRProxy.getVR(theDDO, 0x00100020, theStudy.getPatientID())); // Patient ID
			theDDO.replaceVR(VRProxy.getVR(theDDO, 0x00100030, theStudy.getPatientBirthDate())); // Patient's Birth Date
			theDDO.replaceVR(VRProxy.getVR(theDDO, 0x00100040, theStudy.getPatientSex())); // Patient's Sex
		}
		else
		{
			throw new Exception("Failed to add study information to the dicom data object. Invalid DICOm object  found ");
		}
		
	}

	/**
	 * @param theDDO
	 * @param theStudy 
	 */
	private void addStudyInformation(ReadWritableDICOMDataObjectProxy theDDO, Study theStudy)  throws Exception
	{
		if(theDDO!=null && theDDO.isValid())
		{
			theDDO.replaceVR(VRProxy.getVR(theDDO, 0x0020000D, theStudy.getStudyInstanceUID())); // Study Instance UID
			theDDO.replaceVR(VRProxy.getVR(theDDO, 0x00080020, theStudy.getStudyDate())); // Study Date
			theDDO.replaceVR(VRProxy.getVR(theDDO, 0x00080030, theStudy.getStudyTime())); // Study Time
			theDDO.replaceVR(VRProxy.getVR(theDDO, 0x00200010, theStudy.getStudyID())); // Study ID
			theDDO.replaceVR(VRProxy.getVR(theDDO, 0x00080050, theStudy.getAccessionNumber())); // Accession Number
		}
		else
		{
			throw new Exception("Failed to add study information to the dicom data object. Invalid DICOm object  found ");
		}
		
	}

	/**
	 * @param theDDO
	 */
	private void addContentCreationModule(ReadWritableDICOMDataObjectProxy theDDO)  throws Exception
	{
		// Each date and time below takes its own new Date(). Values taken across a second or
		// midnight boundary can therefore differ slightly.
		if(theDDO!=null && theDDO.isValid())
		{
			//		(0008,0023 )		Content Date ( DA )
			theDDO.replaceVR(VRProxy.getVR(theDDO, 0x00080023, DICOMDateFormat.format(new Date())));
			//		(0008,0033 )		Content Time ( TM )
			theDDO.replaceVR(VRProxy.getVR(theDDO, 0x00080033, DICOMTimeFormat.format(new Date())));
			//		(0008,0070 )		Manufacturer ( LO )
			theDDO.replaceVR(VRProxy.getVR(theDDO, 0x00080070, "TORVODOR-NSC"));
			//		(0018,1012 )		Date of Secondary Capture ( DA )
			theDDO.replaceVR(VRProxy.getVR(theDDO, 0x00181012, DICOMDateFormat.format(new Date())));
			//		(0018,1014 )		Time of Secondary Capture ( TM )
			theDDO.replaceVR(VRProxy.getVR(theDDO, 0x00181014, DICOMTimeFormat.format(new Date())));
		}
		else
		{
			throw new Exception("Failed to add general information to the dicom data object. Invalid DICOm object  found ");
		}
		
	}

	/**
	 * @param theDDO
	 * @param theSOPInstanceUID
	 * @param theSeriesInstanceUID
	 * @param theSeriesDescription
	 * @param theModality
	 */
	private void addGeneralInformation(ReadWritableDICOMDataObjectProxy theDDO, String theSOPInstanceUID, String theSeriesInstanceUID, String theSeriesDescription, String theModality)  throws Exception
	{
		// The SOP class is always Secondary Capture. Series Number and Instance Number are written
		// as empty values. In Image Type, the backslash separates the two values.
		if(theDDO!=null && theDDO.isValid())
		{
//			(0008,0016)		SOP Class UID	UI	Secondary Capture Image Storage
			theDDO.replaceVR(VRProxy.getVR(theDDO, 0x00080016, "1.2.840.10008.5.1.4.1.1.7"));
//			(0008,0018)		SOP Instance UID	UI
			theDDO.replaceVR(VRProxy.getVR(theDDO, 0x00080018, theSOPInstanceUID));
//			(0020,000E)		Series Instance UID	UI	1	Unique identifier of the Series.
			theDDO.replaceVR(VRProxy.getVR(theDDO, 0x0020000E, theSeriesInstanceUID));
//			(0008,103E)		Series Description	LO	1C	Description of the Series.  Required if a Series Description is available.
			theDDO.replaceVR(VRProxy.getVR(theDDO, 0x0008103E, theSeriesDescription));
//			(0008,0008)		Image Type	CS	1C	Image identification characteristics.
			theDDO.replaceVR(VRProxy.getVR(theDDO, 0x00080008, "DERIVED\\SECONDARY"));
//			(0008,2111)		Derivation Description	ST
			theDDO.replaceVR(VRProxy.getVR(theDDO, 0x00082111, theSeriesDescription));	
//			(0020,0011)		Series Number	IS
			theDDO.replaceVR(VRProxy.getVR(theDDO, 0x00200011, ""));
//			(0020,0013)		Instance Number	IS
			theDDO.replaceVR(VRProxy.getVR(theDDO, 0x00200013, ""));
//			(0008,0060)		Modality	CS	1	Type of equipment that originally acquired the data used to create the images in this Series.
			theDDO.replaceVR(VRProxy.getVR(theDDO, 0x00080060, theModality));
		}
		else
		{
			throw new Exception("Failed to add general information to the dicom data object. Invalid DICOm object  found ");
		}
		
	}

	/**
	 * method to dispose off the object and make way for gc
	 */
	private void dispose()
	{
		itsStudy = null;
		itsBufferedImage = null;
	}

	/**
	 * method that returns the buffered image to be used
	 * @return bufferered image
	 */
	private BufferedImage getImage()
	{
		return itsBufferedImage;
	}

	/**
	 * method to save the dicom file in the specified location
	 * @param theStudy the study object
	 * @param theImage the image to be saved
	 * @param theSOPInsUID the unique id for the sop instance
	 * @param theSeriesInsUID  the unique id for the series instance
	 * @param theModality the modality to be used
	 * @param theSeriesDescription the description for the series
	 * @param theFile the file where the system should be saved
	 * @return true if the save operation is successful else false
	 */
	public static boolean saveDICOMFile(Study theStudy, BufferedImage theImage,String theSOPInsUID,String theSeriesInsUID,String theModality,String theSeriesDescription, File theFile)
	{
		// This is declared outside the try so the finally block can free the object. If createDCM
		// throws, it stays null and there is nothing to free.
		DICOMDataObjectProxy createDCM = null;
		boolean isSaved = false;
		try 
		{
			createDCM = createDCM(theStudy,theImage,theSOPInsUID,theSeriesInsUID,theModality,theSeriesDescription);
			// This writes a Part 10 file with explicit VR little endian transfer syntax.
			createDCM.saveToFile(theFile.getAbsolutePath(), "TORVODOR3DCREATOR", "DICOM_CHAPTER_10_EXPLICIT_LITTLE_ENDIAN");		
			isSaved=true;
		} 
		catch (Exception theException) 
		{
			// Every failure ends here, so this method never throws and reports failure only by
			// returning false.
			itsLogger.error("Failed to save the DICOM object ",theException);
		}
		finally
		{
			if(createDCM!=null)
			{
				createDCM.freeInstance();
			}
		}
		return isSaved;
	}
}
